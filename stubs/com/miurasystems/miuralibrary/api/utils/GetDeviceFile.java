// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.api.utils;

import com.miurasystems.miuralibrary.MpiClient;
import com.miurasystems.miuralibrary.enums.InterfaceType;

import java.io.ByteArrayOutputStream;

/** Reads a whole file from the reader in blocks, reporting progress. */
public final class GetDeviceFile {

    public interface ProgressCallback {
        /** Fraction read so far, 0..1. */
        void onProgress(float progress);
    }

    private static final int BLOCK_SIZE = 256;

    private GetDeviceFile() {
    }

    /** The file's bytes, or null if the reader has no such file or the link fails. */
    public static byte[] getDeviceFile(MpiClient client, InterfaceType interfaceType, String fileName, ProgressCallback progressCallback) {
        int size = client.fileSize(interfaceType, fileName);
        if (size < 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        while (out.size() < size) {
            byte[] block = client.readBinary(interfaceType, fileName, out.size(), BLOCK_SIZE);
            if (block == null || block.length == 0) {
                return null;
            }
            out.write(block, 0, block.length);
            if (progressCallback != null) {
                progressCallback.onProgress(out.size() / (float) size);
            }
        }
        if (size == 0 && progressCallback != null) {
            progressCallback.onProgress(1f);
        }
        return out.toByteArray();
    }
}
