// Stand-in for the Miura reader SDK (com.miurasystems.miuralibrary; not served here): only what this app calls, backed by a simulated reader in memory.
package com.miurasystems.miuralibrary.api.utils;

import com.miurasystems.miuralibrary.MpiClient;
import com.miurasystems.miuralibrary.enums.InterfaceType;
import com.miurasystems.miuralibrary.enums.SelectFileMode;

import java.io.IOException;
import java.io.InputStream;

/** Writes a stream to a file on the reader in blocks, reporting progress. */
public final class StreamBinaryFile {

    public interface ProgressCallback {
        /** Bytes written so far. */
        void onProgress(int bytesWritten);
    }

    private static final int BLOCK_SIZE = 1024;

    private StreamBinaryFile() {
    }

    /** True when the whole stream was written; false if the file can't be selected, the stream fails or a write fails. */
    public static boolean streamBinaryFile(MpiClient client, InterfaceType interfaceType, String fileName,
                                           InputStream inputStream, ProgressCallback progressCallback) {
        if (client.selectFile(interfaceType, SelectFileMode.Truncate, fileName) < 0) {
            return false;
        }
        byte[] buffer = new byte[BLOCK_SIZE];
        int written = 0;
        try {
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                if (!client.streamBinary(interfaceType, false, buffer, written, read, 100)) {
                    return false;
                }
                written += read;
                if (progressCallback != null) {
                    progressCallback.onProgress(written);
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
