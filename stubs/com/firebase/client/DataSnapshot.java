// Stands in for com.firebase.client.DataSnapshot of the legacy Firebase realtime database client:
// an unchanging view of one node of the local database (see LocalDatabase) at the time of an event.
package com.firebase.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node; // a tree node of LocalDatabase: sorted map, String, Long, Double, Boolean or null

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    /** Plain values: String, Long, Double, Boolean, a Map, or a List when all keys are indexes 0..n; null when absent. */
    public Object getValue() {
        return plain(node);
    }

    public <T> T getValue(Class<T> type) {
        return node == null ? null : LocalDatabase.MAPPER.convertValue(plain(node), type);
    }

    public <T> T getValue(GenericTypeIndicator<T> indicator) {
        return node == null ? null : LocalDatabase.MAPPER.convertValue(plain(node),
                LocalDatabase.MAPPER.getTypeFactory().constructType(indicator.type()));
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(key, children().get(key));
    }

    public long getChildrenCount() {
        return children().size();
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : children().entrySet()) list.add(new DataSnapshot(e.getKey(), e.getValue()));
        return list;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> children() {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        int max = -1;
        for (String k : map.keySet()) {
            Long index = LocalDatabase.index(k);
            if (index == null || index < 0 || index > Integer.MAX_VALUE) { max = -2; break; }
            max = Math.max(max, index.intValue());
        }
        if (max >= 0 && max < 2 * map.size()) { // keys 0..n, dense enough: a list, gaps as null
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> e : map.entrySet()) list.set(Integer.parseInt(e.getKey()), plain(e.getValue()));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }
}
