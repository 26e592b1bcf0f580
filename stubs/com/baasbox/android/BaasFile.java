// Stand-in for com.baasbox.android.BaasFile (BaasBox client, a sign-in and backend service that cannot
// be had here): a file on the server with its attached data. Uploading and fetching fail (see NoServer).
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

import java.io.File;

public class BaasFile {
    private final JsonObject attachedData;
    private String id;

    public BaasFile(JsonObject attachedData) {
        this.attachedData = attachedData;
    }

    public static BaasResult<BaasFile> fetchSync(String id) {
        return NoServer.result();
    }

    /** The id the server gave; null until uploaded. */
    public String getId() {
        return id;
    }

    public BaasResult<BaasFile> uploadSync(File file) {
        return NoServer.result();
    }

    public BaasResult<Void> deleteSync() {
        return NoServer.result();
    }

    public BaasResult<Void> grantAllSync(Grant grant, String role) {
        return NoServer.result();
    }
}
