// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One BER-TLV data object: a primitive value, or a template holding other objects. */
public class TLVObject {

    private final int mTag;
    private final byte[] mData;
    private final List<TLVObject> mConstructed;

    public TLVObject(Description description, List<TLVObject> constructed) {
        this(description.getTag(), constructed);
    }

    public TLVObject(int tag, List<TLVObject> constructed) {
        mTag = tag;
        mConstructed = Collections.unmodifiableList(new ArrayList<>(constructed));
        mData = null;
    }

    public TLVObject(int tag, byte[] data) {
        mTag = tag;
        mData = data.clone();
        mConstructed = null;
    }

    public int getTag() {
        return mTag;
    }

    public boolean isConstructed() {
        return mConstructed != null;
    }

    /** The value bytes; for a template, its encoded content. */
    public byte[] getData() {
        return mConstructed != null ? TLVParser.encode(mConstructed) : mData.clone();
    }

    /** The objects inside a template (empty for a primitive). */
    public List<TLVObject> getConstructedTLV() {
        return mConstructed != null ? mConstructed : Collections.<TLVObject>emptyList();
    }

    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] value = getData();
        writeTag(out, mTag);
        writeLength(out, value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** First object with this tag, searching templates depth-first; null if none. */
    public static TLVObject find(List<TLVObject> objects, int tag) {
        for (TLVObject o : objects) {
            if (o.mTag == tag) {
                return o;
            }
            TLVObject inner = find(o.getConstructedTLV(), tag);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static void writeTag(ByteArrayOutputStream out, int tag) {
        if (tag > 0xFFFF) {
            out.write((tag >> 16) & 0xFF);
        }
        if (tag > 0xFF) {
            out.write((tag >> 8) & 0xFF);
        }
        out.write(tag & 0xFF);
    }

    private static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
        } else if (length <= 0xFF) {
            out.write(0x81);
            out.write(length);
        } else {
            out.write(0x82);
            out.write((length >> 8) & 0xFF);
            out.write(length & 0xFF);
        }
    }

    @Override
    public String toString() {
        return String.format("%X", mTag) + (isConstructed() ? getConstructedTLV().toString() : "=" + BinaryUtil.toHex(mData));
    }
}
