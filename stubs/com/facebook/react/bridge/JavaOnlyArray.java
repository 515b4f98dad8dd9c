// Stand-in for React Native (host program, not served in a form that runs here): only what this app calls.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** A JS array kept as plain Java values (see JavaOnlyMap). */
public class JavaOnlyArray implements WritableArray {
    private final List<Object> backingList = new ArrayList<>();

    public JavaOnlyArray() {
    }

    /** An array of the given values, as JS would pass it. */
    public static JavaOnlyArray of(Object... values) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object value : values) {
            // Every Number is stored as a double here, so of(1) holds 1.0 and equals an array
            // built with pushInt(1); React Native's JavaOnlyArray.of keeps the values as they are
            // passed.
            array.backingList.add(value instanceof Number ? (Object) ((Number) value).doubleValue() : value);
        }
        return array;
    }

    @Override
    public int size() {
        return backingList.size();
    }

    @Override
    public boolean isNull(int index) {
        return backingList.get(index) == null;
    }

    @Override
    public boolean getBoolean(int index) {
        return (Boolean) backingList.get(index);
    }

    @Override
    public double getDouble(int index) {
        return ((Number) backingList.get(index)).doubleValue();
    }

    @Override
    public int getInt(int index) {
        return ((Number) backingList.get(index)).intValue();
    }

    @Nullable
    @Override
    public String getString(int index) {
        return (String) backingList.get(index);
    }

    @Nullable
    @Override
    public ReadableArray getArray(int index) {
        return (ReadableArray) backingList.get(index);
    }

    @Nullable
    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) backingList.get(index);
    }

    @Override
    public ReadableType getType(int index) {
        return JavaOnlyMap.typeOf(backingList.get(index));
    }

    @Override
    public void pushNull() {
        backingList.add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        backingList.add(value);
    }

    @Override
    public void pushDouble(double value) {
        backingList.add(value);
    }

    @Override
    public void pushInt(int value) {
        backingList.add((double) value);
    }

    @Override
    public void pushString(@Nullable String value) {
        backingList.add(value);
    }

    @Override
    public void pushArray(@Nullable ReadableArray array) {
        backingList.add(array);
    }

    @Override
    public void pushMap(@Nullable ReadableMap map) {
        backingList.add(map);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof JavaOnlyArray && backingList.equals(((JavaOnlyArray) other).backingList);
    }

    @Override
    public int hashCode() {
        return backingList.hashCode();
    }

    @Override
    public String toString() {
        return backingList.toString();
    }
}
