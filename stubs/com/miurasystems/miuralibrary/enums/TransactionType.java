// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.enums;

/** EMV transaction type; the value is what goes into tag 9C. */
public enum TransactionType {
    Purchase((byte) 0x00);

    private final byte mValue;

    TransactionType(byte value) {
        mValue = value;
    }

    public byte getValue() {
        return mValue;
    }
}
