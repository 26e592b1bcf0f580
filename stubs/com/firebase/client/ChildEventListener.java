// Stands in for com.firebase.client.ChildEventListener of the legacy Firebase realtime database client.
package com.firebase.client;

/** Called on the main thread; previousChildKey is the key of the sibling before, null for the first. */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildKey);

    void onChildChanged(DataSnapshot snapshot, String previousChildKey);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildKey);

    void onCancelled(FirebaseError error);
}
