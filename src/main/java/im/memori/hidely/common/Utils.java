package im.memori.hidely.common;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /** The AES key of a shared photo: SHA-256 of the share link's secret; null for null (no secret). */
    public static byte[] getSharedKeyHashedByteArray(byte[] secret) {
        if (secret == null) {
            return null;
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(secret);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
