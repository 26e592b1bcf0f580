// Stand-in for com.baasbox.android.BaasUser (BaasBox client, a sign-in and backend service that cannot
// be had here). Nobody is signed in to the server (current() is null), and every request to it fails
// (see NoServer).
package com.baasbox.android;

import com.baasbox.android.json.JsonObject;

public class BaasUser {
    public enum Scope {PRIVATE, PUBLIC}

    private final String name;
    private String password;
    private final JsonObject[] scopes = new JsonObject[Scope.values().length];

    private BaasUser(String name) {
        this.name = name;
    }

    /** The user signed in to the server: none, there is no server. */
    public static BaasUser current() {
        return null;
    }

    public static BaasUser withUserName(String name) {
        return new BaasUser(name);
    }

    public static void fetch(String name, BaasHandler<BaasUser> handler) {
        NoServer.fail(handler);
    }

    public String getName() {
        return name;
    }

    public BaasUser setPassword(String password) {
        this.password = password;
        return this;
    }

    /** This user's data visible in scope; kept in the object until save(). */
    public JsonObject getScope(Scope scope) {
        if (scopes[scope.ordinal()] == null) scopes[scope.ordinal()] = new JsonObject();
        return scopes[scope.ordinal()];
    }

    public void signup(BaasHandler<BaasUser> handler) {
        NoServer.fail(handler);
    }

    public void login(BaasHandler<BaasUser> handler) {
        NoServer.fail(handler);
    }

    public void logout(BaasHandler<Void> handler) {
        NoServer.fail(handler);
    }

    public void save(BaasHandler<BaasUser> handler) {
        NoServer.fail(handler);
    }

    public void follow(BaasHandler<BaasUser> handler) {
        NoServer.fail(handler);
    }

    public void unfollow(BaasHandler<BaasUser> handler) {
        NoServer.fail(handler);
    }
}
