// Stand-in support: the card cryptography that the simulated readers (Miura and QPOS stand-ins) and
// the API stand-in's switch share: triple DES, its MAC, ISO PIN blocks and key check values.
package stubs.card;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CardCrypto {

    private CardCrypto() {
    }

    /** ISO 9797-1 MAC algorithm 1 with padding method 2, over triple DES CBC: the last block. */
    public static byte[] tdesMac(byte[] key16, byte[] data) {
        int padded = (data.length / 8 + 1) * 8;
        byte[] block = Arrays.copyOf(data, padded);
        block[data.length] = (byte) 0x80;
        byte[] out = tdes(key16, block, true, true);
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    /** Triple DES with a double-length key, ECB or CBC (zero IV), no padding. */
    public static byte[] tdes(byte[] key16, byte[] data, boolean encrypt, boolean cbc) {
        try {
            byte[] key24 = new byte[24];
            System.arraycopy(key16, 0, key24, 0, 16);
            System.arraycopy(key16, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            if (cbc) {
                cipher.init(mode, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
            } else {
                cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key check value: the first three bytes of the key encrypting zeros, as 6 upper-case hex digits. */
    public static String kcv(byte[] key16) {
        byte[] out = tdes(key16, new byte[8], true, false);
        return String.format("%02X%02X%02X", out[0] & 0xFF, out[1] & 0xFF, out[2] & 0xFF);
    }

    /** ISO 9564 format 0 PIN block: the PIN field XOR the 12 rightmost PAN digits before the check digit. */
    public static byte[] pinBlock(String pin, String pan) {
        StringBuilder pinField = new StringBuilder(String.format("0%d%s", pin.length(), pin));
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        String digits = pan.replaceAll("[^0-9]", "");
        String panField = "0000" + digits.substring(digits.length() - 13, digits.length() - 1);
        byte[] out = new byte[8];
        for (int i = 0; i < 8; i++) {
            int a = Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16);
            int b = Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16);
            out[i] = (byte) (a ^ b);
        }
        return out;
    }
}
