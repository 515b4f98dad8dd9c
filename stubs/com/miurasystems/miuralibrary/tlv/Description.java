// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.tlv;

/** Named templates of the reader's protocol, with their tags. */
public enum Description {
    /** Template holding the data objects a command sends to the reader (e.g. the issuer response). */
    Command_Data(0xE0);

    private final int mTag;

    Description(int tag) {
        mTag = tag;
    }

    public int getTag() {
        return mTag;
    }
}
