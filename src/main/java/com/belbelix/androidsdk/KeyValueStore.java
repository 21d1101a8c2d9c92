/*
 * Maps string keys to string values and also holds two separate ValueList instances created along
 * with the store.
 */
package com.belbelix.androidsdk;

import java.util.HashMap;

public class KeyValueStore {

    private HashMap<String, String> values;
    private ValueList primaryList;
    private ValueList secondaryList;

    public KeyValueStore() {
        values = new HashMap<String, String>();
        primaryList = new ValueList();
        secondaryList = new ValueList();
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        // A missing key returns the key itself; for example, get("title") with no entry gives
        // "title", while a key mapped to null returns null.
        String value = key;
        if (values.containsKey(key)) {
            value = values.get(key);
        }

        return value;
    }

    public ValueList getPrimary() {
        return primaryList;
    }

    public ValueList getSecondary() {
        return secondaryList;
    }
}
