// Part of the stand-in for the legacy Firebase realtime database client (com.firebase.client): the database
// itself. One JSON tree per process, saved to a file after each write; listeners of this process hear every
// write, on the main thread. Objects map through Jackson: public fields and getters, unknown fields ignored,
// Calendar as epoch millis, lists as index-keyed children.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

final class LocalDatabase {
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .addHandler(new DeserializationProblemHandler() {
                /** Children keyed 1, 2.. read as a list, like the original; a Map field takes them back by index. */
                @Override
                public Object handleUnexpectedToken(DeserializationContext ctxt, JavaType type, JsonToken token,
                                                    JsonParser p, String msg) throws IOException {
                    if (token != JsonToken.START_ARRAY || !type.isMapLikeType()) return NOT_HANDLED;
                    List<?> list = p.readValueAs(List.class);
                    Map<String, Object> byIndex = new TreeMap<>(KEY_ORDER);
                    for (int i = 0; i < list.size(); i++) if (list.get(i) != null) byIndex.put("" + i, list.get(i));
                    return MAPPER.convertValue(byIndex, type);
                }
            });

    private static final Pattern INDEX = Pattern.compile("-?(0|[1-9][0-9]{0,9})");
    /** Keys that are whole numbers come first, by value; then the others as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        public int compare(String a, String b) {
            Long x = index(a), y = index(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };
    /** Ascending in ASCII, so push keys compare like the numbers they encode. */
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final Object LOCK = new Object();
    // The tree: a node is a TreeMap (KEY_ORDER) of children, or a String, Long, Double or Boolean; null when
    // empty. Writes copy the maps along their path and never change a published map, so snapshots stay fixed.
    private static Object root;
    private static File file;
    private static final List<Registration> registrations = new ArrayList<>();
    private static long pushCount;

    static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private LocalDatabase() {}

    /** Loads the tree kept in this file, unless it is the one in use already. */
    static void open(File newFile) {
        synchronized (LOCK) {
            if (newFile.equals(file)) return;
            file = newFile;
            root = null;
            for (Registration r : registrations) r.active = false;
            registrations.clear();
            if (!file.exists()) return;
            try {
                root = tree(MAPPER.readTree(file));
            } catch (IOException e) {
                Log.w("LocalDatabase", "unreadable " + file + ", starting empty", e);
            }
        }
    }

    static void listen(Query query, Object listener, boolean once) {
        synchronized (LOCK) {
            Registration r = new Registration(query, listener);
            if (!once) registrations.add(r);
            Object node = query.view(at(root, query.path));
            if (listener instanceof ValueEventListener) valueEvent(r, node);
            else childEvents(r, null, node);
        }
    }

    static void unlisten(List<String> path, Object listener) {
        synchronized (LOCK) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if (r.listener == listener && r.query.path.equals(path)) {
                    r.active = false; // events already posted for it are dropped
                    it.remove();
                }
            }
        }
    }

    static void set(List<String> path, Object value) {
        Object node = value == null ? null : tree(MAPPER.valueToTree(value));
        synchronized (LOCK) {
            Object before = root;
            root = with(root, path, 0, node);
            if (Objects.equals(before, root)) return;
            for (Registration r : registrations) {
                List<String> at = r.query.path;
                int n = Math.min(at.size(), path.size());
                if (!at.subList(0, n).equals(path.subList(0, n))) continue; // neither place holds the other
                Object old = r.query.view(at(before, at)), now = r.query.view(at(root, at));
                if (Objects.equals(old, now)) continue;
                if (r.listener instanceof ValueEventListener) valueEvent(r, now);
                else childEvents(r, old, now);
            }
            save();
        }
    }

    /** Runs the event on the main thread, unless its registration has been removed by then. */
    static void post(final Registration r, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (r == null || r.active) event.run();
            }
        });
    }

    /** 8 characters of time, 4 of a counter (keys of one millisecond keep their order), 8 random. */
    static String pushKey() {
        StringBuilder key = new StringBuilder();
        synchronized (LOCK) {
            encode(key, System.currentTimeMillis(), 8);
            encode(key, pushCount++, 4);
        }
        encode(key, RANDOM.nextLong(), 8);
        return key.toString();
    }

    static Long index(String key) {
        return INDEX.matcher(key).matches() ? Long.valueOf(key) : null;
    }

    private static void valueEvent(final Registration r, final Object node) {
        post(r, new Runnable() {
            public void run() {
                ((ValueEventListener) r.listener).onDataChange(new DataSnapshot(r.query.key(), node));
            }
        });
    }

    private static void childEvents(final Registration r, Object old, Object now) {
        final ChildEventListener listener = (ChildEventListener) r.listener;
        final Map<String, Object> before = children(old), after = children(now);
        for (final Map.Entry<String, Object> e : before.entrySet()) {
            if (after.containsKey(e.getKey())) continue;
            post(r, new Runnable() {
                public void run() {
                    listener.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                }
            });
        }
        String previous = null;
        for (final Map.Entry<String, Object> e : after.entrySet()) {
            final String prev = previous;
            final boolean added = !before.containsKey(e.getKey());
            if (added || !Objects.equals(before.get(e.getKey()), e.getValue())) {
                post(r, new Runnable() {
                    public void run() {
                        DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                        if (added) listener.onChildAdded(snapshot, prev);
                        else listener.onChildChanged(snapshot, prev);
                    }
                });
            }
            previous = e.getKey();
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    private static Object at(Object node, List<String> path) {
        for (String key : path) node = children(node).get(key);
        return node;
    }

    /** A copy of node with the value put at path (removed when null); maps left empty disappear. */
    @SuppressWarnings("unchecked")
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = node instanceof SortedMap
                ? new TreeMap<>((SortedMap<String, Object>) node) : new TreeMap<String, Object>(KEY_ORDER);
        put(copy, path.get(i), with(copy.get(path.get(i)), path, i + 1, value));
        return copy.isEmpty() ? null : copy;
    }

    /** JSON to a tree node: arrays become index-keyed children, whole numbers Long, nulls and empties vanish. */
    private static Object tree(JsonNode json) {
        if (json.isContainerNode()) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            if (json.isArray()) {
                for (int i = 0; i < json.size(); i++) put(map, String.valueOf(i), tree(json.get(i)));
            } else {
                for (Iterator<Map.Entry<String, JsonNode>> it = json.fields(); it.hasNext(); ) {
                    Map.Entry<String, JsonNode> e = it.next();
                    put(map, e.getKey(), tree(e.getValue()));
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isIntegralNumber()) return json.longValue();
        if (json.isNumber()) {
            double d = json.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        if (json.isBoolean()) return json.booleanValue();
        return json.isTextual() ? json.textValue() : null;
    }

    private static void put(Map<String, Object> map, String key, Object value) {
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    private static void save() {
        if (file == null) return; // no context given yet: the tree lives in memory only
        File tmp = new File(file.getPath() + ".tmp");
        try {
            MAPPER.writeValue(tmp, root == null ? Collections.emptyMap() : root);
            if (!tmp.renameTo(file)) throw new IOException("cannot replace " + file);
        } catch (IOException e) {
            Log.w("LocalDatabase", "not saved", e);
        }
    }

    private static void encode(StringBuilder into, long value, int chars) {
        for (int i = chars - 1; i >= 0; i--) into.append(PUSH_CHARS.charAt((int) (value >>> (6 * i)) & 63));
    }
}
