// Stand-in for com.baasbox.android.BaasDocument (BaasBox client, a sign-in and backend service that
// cannot be had here): a document of a collection on the server. It can be filled here, but fetching
// and saving fail (see NoServer).
package com.baasbox.android;

import com.baasbox.android.json.JsonArray;
import com.baasbox.android.json.JsonObject;

public class BaasDocument {
    private final String collection;
    private final JsonObject data = new JsonObject();
    private String id;

    private BaasDocument(String collection) {
        this.collection = collection;
    }

    public static BaasDocument create(String collection) {
        return new BaasDocument(collection);
    }

    public static BaasResult<BaasDocument> fetchSync(String collection, String id) {
        return NoServer.result();
    }

    public BaasDocument put(String name, Object value) {
        data.put(name, value);
        return this;
    }

    public String getString(String name) {
        return data.getString(name);
    }

    public JsonArray getArray(String name) {
        return data.getArray(name);
    }

    /** The id the server gave; null until saved. */
    public String getId() {
        return id;
    }

    public BaasResult<BaasDocument> saveSync() {
        return NoServer.result();
    }

    public BaasResult<Void> grantAllSync(Grant grant, String role) {
        return NoServer.result();
    }
}
