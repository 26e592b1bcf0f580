// Stands in for com.firebase.client.FirebaseError of the legacy Firebase realtime database client.
// The local database never cancels a listener, so nothing creates one yet.
package com.firebase.client;

public class FirebaseError {
    private final String message;

    public FirebaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
