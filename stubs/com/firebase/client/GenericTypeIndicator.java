// Stands in for com.firebase.client.GenericTypeIndicator of the legacy Firebase realtime database client:
// subclassed anonymously (new GenericTypeIndicator<HashMap<String, X>>() {}) to carry a generic type.
package com.firebase.client;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {
    Type type() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
