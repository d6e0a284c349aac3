package me.galvitix;

import android.util.Base64;

/**
 * Byte helpers of the share-file key and the network classes: base64 both ways,
 * big-endian short / int to and from bytes, and lower-case hex.
 */
public class Utils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /** Standard base64; null when the input is not base64. */
    public static byte[] decodeBase64(String data) {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static short bytes2short(byte[] bytes, int offset) {
        return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
    }

    public static int bytes2int(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24)
                | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8)
                | (bytes[offset + 3] & 0xff);
    }

    public static byte[] short2bytes(short value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    public static byte[] int2bytes(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static String bin2hex(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0x0f];
            out[i * 2 + 1] = HEX_DIGITS[data[i] & 0x0f];
        }
        return new String(out);
    }
}
