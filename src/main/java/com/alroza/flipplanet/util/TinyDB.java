/*
 * Reads and writes the package's default SharedPreferences. Primitives come back with fixed
 * defaults when a key is absent. Lists and objects go through one Gson instance as JSON strings,
 * while images skip preferences and are written as PNG files whose path the caller keeps. Every
 * write uses apply, so the in-memory value changes at once and the disk write follows later.
 */
package com.alroza.flipplanet.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's small key-value store: one SharedPreferences file for the whole app, objects kept as
 * JSON, and images kept as files under external storage.
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context appContext) {
        // Falls back to the given context when it has no application context. Either way the
        // package's default preferences file is opened, so every TinyDB instance sees the same
        // keys.
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext() != null
                ? appContext.getApplicationContext() : appContext);
    }

    public String getString(String key) {
        // An absent key and a stored empty string both give "", just as getInt gives 0 and
        // getBoolean gives false.
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public float getFloat(String key) {
        return preferences.getFloat(key, 0f);
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        // An absent key yields a null string, which Gson turns into null, so the result is an
        // empty list rather than null.
        ArrayList<String> list = gson.fromJson(preferences.getString(key, null),
                new TypeToken<ArrayList<String>>() { }.getType());
        return list == null ? new ArrayList<String>() : list;
    }

    public void putListString(String key, ArrayList<String> list) {
        preferences.edit().putString(key, gson.toJson(list)).apply();
    }

    public ArrayList<Integer> getListInt(String key) {
        ArrayList<Integer> list = gson.fromJson(preferences.getString(key, null),
                new TypeToken<ArrayList<Integer>>() { }.getType());
        return list == null ? new ArrayList<Integer>() : list;
    }

    public void putListInt(String key, ArrayList<Integer> list) {
        preferences.edit().putString(key, gson.toJson(list)).apply();
    }

    public Set<String> getStringSet(String key) {
        // Copied because callers must not modify the set that SharedPreferences returns.
        return new HashSet<String>(preferences.getStringSet(key, new HashSet<String>()));
    }

    public void putStringSet(String key, Set<String> set) {
        // Stores a copy, so later changes to the caller's set do not reach the saved value.
        preferences.edit().putStringSet(key, new HashSet<String>(set)).apply();
    }

    public <T> T getObject(String key, Class<T> classOfT) {
        String json = preferences.getString(key, null);
        // Null only when the key is absent; a stored JSON string is mapped onto the fields of
        // classOfT.
        return json == null ? null : gson.fromJson(json, classOfT);
    }

    public void putObject(String key, Object object) {
        preferences.edit().putString(key, gson.toJson(object)).apply();
    }

    public ArrayList<Object> getListObject(String key, Class<?> classOfT) {
        ArrayList<Object> objects = new ArrayList<Object>();
        // Each element is its own JSON string inside a JSON list of strings, the layout
        // putListObject writes, so only lists saved that way read back.
        for (String json : getListString(key)) {
            objects.add(gson.fromJson(json, classOfT));
        }
        return objects;
    }

    public void putListObject(String key, ArrayList<Object> objects) {
        ArrayList<String> jsons = new ArrayList<String>();
        for (Object object : objects) {
            jsons.add(gson.toJson(object));
        }
        putListString(key, jsons);
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public Bitmap getImage(String fullPath) {
        return BitmapFactory.decodeFile(fullPath);
    }

    /** Saves the bitmap as PNG in folder (relative to external storage) and returns its full path. */
    public String putImage(String folder, String fileName, Bitmap bitmap) {
        // The folder is taken relative to the external storage root. If mkdirs fails, the write
        // below fails and null is returned.
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        String fullPath = new File(dir, fileName).getAbsolutePath();
        return putImageWithFullPath(fullPath, bitmap) ? fullPath : null;
    }

    public boolean putImageWithFullPath(String fullPath, Bitmap bitmap) {
        if (fullPath == null || bitmap == null) {
            return false;
        }
        File file = new File(fullPath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // The stream is closed on every path, and any exception, such as a missing folder or
        // permission, reports false. PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        }
    }

    /** Deletes the file at fullPath, image or not. */
    public boolean deleteImage(String fullPath) {
        // False for a null path, or when the file could not be deleted, including when it does not
        // exist.
        return fullPath != null && new File(fullPath).delete();
    }
}
