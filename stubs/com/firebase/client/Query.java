// Stands in for com.firebase.client.Query of the legacy Firebase realtime database client:
// a place in the local database (see LocalDatabase), optionally limited to its first or last children.
package com.firebase.client;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Query {
    final List<String> path;
    private final int limit; // 0: all children
    private final boolean fromLast;

    Query(List<String> path, int limit, boolean fromLast) {
        this.path = path;
        this.limit = limit;
        this.fromLast = fromLast;
    }

    public Query limitToLast(int limit) {
        return new Query(path, limit, true);
    }

    public Query limitToFirst(int limit) {
        return new Query(path, limit, false);
    }

    /** Fires at once with the current value, then on every change at or below this place. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        LocalDatabase.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        LocalDatabase.listen(this, listener, true);
    }

    /** Replays the existing children in key order as added, then reports changes. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        LocalDatabase.listen(this, listener, false);
        return listener;
    }

    /** Matched by place and listener, so a reference rebuilt with child() removes it too. */
    public void removeEventListener(ValueEventListener listener) {
        LocalDatabase.unlisten(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        LocalDatabase.unlisten(path, listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The node as this query sees it: only the first or last children when limited. */
    @SuppressWarnings("unchecked")
    Object view(Object node) {
        if (limit <= 0 || !(node instanceof SortedMap)) return node;
        SortedMap<String, Object> all = (SortedMap<String, Object>) node;
        TreeMap<String, Object> kept = new TreeMap<>(all.comparator());
        int skip = fromLast ? Math.max(0, all.size() - limit) : 0, i = 0;
        for (Map.Entry<String, Object> e : all.entrySet()) {
            if (i++ >= skip && kept.size() < limit) kept.put(e.getKey(), e.getValue());
        }
        return kept.isEmpty() ? null : kept;
    }
}
