/*
 * Holds an in-memory copy of one shared-preferences file, with values typed as long, boolean or
 * string. The constructor loads every stored entry, the setters change only the map, and nothing
 * is persisted until save(Context) runs, which clears the file and rewrites it from the map.
 * Because the map is a ConcurrentHashMap, threads can read and write it without locking.
 */
package com.calrevex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's saved settings. saveProperty changes the values held in memory; save(Context) writes
 * them all to the shared preferences they were read from, and cleanProperties(Context) forgets them.
 */
public final class VpnChatPropertiesController {

    private static final String PREFERENCES = "vpnchat_properties";

    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public VpnChatPropertiesController(Context context) {
        // Entries keep the type the preferences return, so a value of another type stays in the
        // map but the typed getters return their defaults for it.
        properties.putAll(getPreferences(context).getAll());
    }

    public void saveProperty(String key, long value) {
        properties.put(key, value);
    }

    public void saveProperty(String key, boolean value) {
        properties.put(key, value);
    }

    /**
     * A null value removes the key.
     */
    public void saveProperty(String key, String value) {
        // ConcurrentHashMap rejects null values with a NullPointerException, so a null here turns
        // into a removal.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /**
     * -1 when the key holds no long.
     */
    public long getLongProperty(String key) {
        return getLongProperty(key, -1L);
    }

    public long getLongProperty(String key, long defValue) {
        Object value = properties.get(key);
        // A missing key or a value of another type, such as a Boolean, gives defValue rather than
        // a cast error.
        return value instanceof Long ? (Long) value : defValue;
    }

    public String getStringProperty(String key) {
        Object value = properties.get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean getBooleanProperty(String key) {
        // A missing key or a non-Boolean value reads as false.
        return Boolean.TRUE.equals(properties.get(key));
    }

    public void save(Context context) {
        // The file is cleared first, so keys removed from the map since loading also disappear
        // from it, and apply() writes in the background.
        SharedPreferences.Editor editor = getPreferences(context).edit().clear();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                // Any other type, strings included, is written as its toString() text.
                editor.putString(entry.getKey(), value.toString());
            }
        }
        editor.apply();
    }

    public void cleanProperties(Context context) {
        properties.clear();
        // With the map empty, save leaves the preferences file with no entries.
        save(context);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
