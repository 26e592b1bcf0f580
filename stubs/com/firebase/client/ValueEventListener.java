// Stands in for com.firebase.client.ValueEventListener of the legacy Firebase realtime database client.
package com.firebase.client;

public interface ValueEventListener {
    /** Called on the main thread with the node's current value (a snapshot of null when absent). */
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
