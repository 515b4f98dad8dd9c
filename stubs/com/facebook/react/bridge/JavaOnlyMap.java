// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JS object kept as plain Java values: null, Boolean, Number, String, ReadableMap, ReadableArray.
 * Numbers are kept as JS keeps them, as doubles.
 */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> backingMap = new LinkedHashMap<>();

    public JavaOnlyMap() {
    }

    /** A map from alternating keys and values, e.g. of("message", "hi", "duration", 0), as JS would pass it. */
    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // The loop stops at the last full pair, so a trailing key with no value is dropped without
        // error, whereas React Native's JavaOnlyMap.of throws when the count of keys and values is
        // odd.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            // Each Number is stored as a double here, so of("duration", 0) holds 0.0 and equals a
            // map built with putInt("duration", 0); React Native's JavaOnlyMap.of keeps the value
            // as it is passed.
            map.backingMap.put((String) keysAndValues[i], value instanceof Number ? (Object) ((Number) value).doubleValue() : value);
        }
        return map;
    }

    @Override
    public boolean hasKey(String name) {
        return backingMap.containsKey(name);
    }

    @Override
    public boolean isNull(String name) {
        return backingMap.get(name) == null;
    }

    @Override
    public boolean getBoolean(String name) {
        return (Boolean) backingMap.get(name);
    }

    @Override
    public double getDouble(String name) {
        return ((Number) backingMap.get(name)).doubleValue();
    }

    @Override
    public int getInt(String name) {
        return ((Number) backingMap.get(name)).intValue();
    }

    @Nullable
    @Override
    public String getString(String name) {
        return (String) backingMap.get(name);
    }

    @Nullable
    @Override
    public ReadableArray getArray(String name) {
        return (ReadableArray) backingMap.get(name);
    }

    @Nullable
    @Override
    public ReadableMap getMap(String name) {
        return (ReadableMap) backingMap.get(name);
    }

    @Override
    public ReadableType getType(String name) {
        return typeOf(backingMap.get(name));
    }

    @Override
    public ReadableMapKeySetIterator keySetIterator() {
        final Iterator<String> keys = new ArrayList<>(backingMap.keySet()).iterator();
        return new ReadableMapKeySetIterator() {
            @Override
            public boolean hasNextKey() {
                return keys.hasNext();
            }

            @Override
            public String nextKey() {
                return keys.next();
            }
        };
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<String, Object> entry : backingMap.entrySet()) {
            result.put(entry.getKey(), toJava(entry.getValue()));
        }
        return result;
    }

    @Override
    public void putNull(String key) {
        backingMap.put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        backingMap.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        backingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        backingMap.put(key, (double) value);
    }

    @Override
    public void putString(String key, @Nullable String value) {
        backingMap.put(key, value);
    }

    @Override
    public void putArray(String key, @Nullable ReadableArray value) {
        backingMap.put(key, value);
    }

    @Override
    public void putMap(String key, @Nullable ReadableMap value) {
        backingMap.put(key, value);
    }

    static ReadableType typeOf(@Nullable Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableMap) {
            return ReadableType.Map;
        } else if (value instanceof ReadableArray) {
            return ReadableType.Array;
        }
        throw new IllegalArgumentException("Not a JS value: " + value.getClass().getName());
    }

    /** Nested maps and arrays as HashMap and ArrayList; other values as they are. */
    @Nullable
    static Object toJava(@Nullable Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        } else if (value instanceof ReadableArray) {
            ReadableArray array = (ReadableArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                list.add(toJava(valueAt(array, i)));
            }
            return list;
        }
        return value;
    }

    @Nullable
    static Object valueAt(ReadableArray array, int index) {
        switch (array.getType(index)) {
            case Boolean:
                return array.getBoolean(index);
            case Number:
                return array.getDouble(index);
            case String:
                return array.getString(index);
            case Map:
                return array.getMap(index);
            case Array:
                return array.getArray(index);
            default:
                return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaOnlyMap && backingMap.equals(((JavaOnlyMap) other).backingMap);
    }

    @Override
    public int hashCode() {
        return backingMap.hashCode();
    }

    @Override
    public String toString() {
        return backingMap.toString();
    }
}
