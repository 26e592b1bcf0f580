package com.alroza.learnstation.util;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.concurrent.CountDownLatch;

/**
 * Reads one child of a node and waits for it: for background threads only, since the answer
 * arrives on the main thread (called there, it would wait for itself).
 */
public class ObjectGetter {
    private final Firebase fireBase;

    public ObjectGetter(Firebase fireBase) {
        this.fireBase = fireBase;
    }

    /**
     * The child stored under key, as an object of objClass; null when there is none.
     */
    public Object getFireBaseObj(String key, final Class<?> objClass) {
        final Object[] result = new Object[1];
        final CountDownLatch answered = new CountDownLatch(1);
        fireBase.child(key).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    result[0] = snapshot.getValue(objClass);
                } finally {
                    answered.countDown();
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                answered.countDown();
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return result[0];
    }
}
