/*
 * Holds the key material for a shared file and converts it to and from a compact versioned byte
 * layout, optionally Base64 wrapped. generate builds a ready record with a fresh random secret
 * key. toBytes writes the version, leaves a CRC32 slot, appends length-prefixed secret and encrypt
 * keys, and fills in the CRC last. fromBytes checks the version and CRC before delegating to the
 * per-version parser.
 */
package me.galvitix;

import java.security.SecureRandom;
import java.util.Date;
import java.util.zip.CRC32;

public class ShareFileKey {

    /**
     * Size in bytes of the random secret that generate allocates.
     */
    public static final int SECRET_KEY_LENGTH = 16;

    public static final int STATUS_INVALID = 0;
    public static final int STATUS_READY = 1;
    /**
     * user removed this file record
     */
    public static final int STATUS_REMOVED = 2;

    public static final int CURRENT_VERSION = 1;
    public short version;
    /**
     * Seconds since the epoch, set by generate; neither this nor fileSize is part of the byte
     * layout.
     */
    public int createTime;
    public int fileSize;
    /**
     * Starts invalid and becomes READY only through generate or a successful version 1 parse.
     */
    public int status = STATUS_INVALID;

    public static final String JSON_TAG_ID = "_id";
    public static final String JSON_TAG_CREATE_TIME = "ctm";
    public static final String JSON_TAG_FILE_SIZE = "fsz";
    public static final String JSON_TAG_STATUS = "st";



    public byte[] encryptKey;
    public static final String JSON_TAG_ENCRYPT_KEY = "ek";

    public byte[] secretKey;


    public ShareFileKey() {

    }


    /**
     * Returns null unless encryptKey is non-empty and dataSize is positive. The encryptKey array
     * is stored as passed, not copied.
     */
    public static ShareFileKey generate(byte[] encryptKey, int dataSize) {
        ShareFileKey fileKey = null;
        if ((encryptKey != null) && (encryptKey.length > 0) && (dataSize > 0)) {
            fileKey = new ShareFileKey();
            fileKey.version = CURRENT_VERSION;
            fileKey.encryptKey = encryptKey;
            fileKey.secretKey = new byte[SECRET_KEY_LENGTH];
            fileKey.createTime = (int) (new Date().getTime() / 1000);
            fileKey.fileSize = dataSize;
            fileKey.status = STATUS_READY;
            fileKey.refreshSecretKey();

        }
        return fileKey;
    }

    /**
     * Fills the existing secretKey array in place, so its current length sets how many random
     * bytes are drawn; the array must already be allocated.
     */
    public void refreshSecretKey() {
        SecureRandom generator = new SecureRandom();
        generator.nextBytes(secretKey);
    }

    /**
     * If Utils.decodeBase64 yields null, fromBytes rejects it and this returns false.
     */
    public boolean fromBytesBase64Encoded(String data) {
        byte[] bytes = Utils.decodeBase64(data);
        return fromBytes(bytes);
    }

    /**
     * Layout: bytes 0-1 hold the version, bytes 2-5 the CRC32 of everything from byte 6 on, then
     * the payload. Returns false for input under 8 bytes, a CRC mismatch, or any version other
     * than 1. The version field is already overwritten even when false is returned.
     */
    public boolean fromBytes(byte[] bytes) {
        boolean bResult = false;
        if ((bytes != null) && (bytes.length >= 8)) {
            int index = 0;
            this.version = Utils.bytes2short(bytes, index);
            index += 2;
            int itemCrc = Utils.bytes2int(bytes, index);
            index += 4;
            CRC32 crc32 = new CRC32();
            // Covers exactly the bytes after the 6-byte header, matching the range toBytes
            // checksums.
            crc32.update(bytes, index, bytes.length - 6);
            int currentCrc = (int) crc32.getValue();
            if (currentCrc == itemCrc) {
                switch (this.version) {
                    case 1: {
                        bResult = fromBytes_v1(bytes);
                        break;
                    }
                }
            }
        }

        return bResult;
    }

    protected boolean fromBytes_v1(byte[] bytes) {
        boolean bResult = false;

        // Reads a one-byte length and that many secret-key bytes, then a one-byte length and the
        // encrypt-key bytes. Lengths are signed bytes, so a length above 127 reads as negative and
        // the parse returns false. createTime and fileSize are not restored.
        if ((this.version == 1) && (bytes.length > 22)) {
            int index = 6;
            byte itemByte = bytes[index];
            ++index;
            if (itemByte > 0) {
                this.secretKey = new byte[itemByte];
                System.arraycopy(bytes, index, this.secretKey, 0, itemByte);
                index += itemByte;
                itemByte = bytes[index];
                ++index;
                if (itemByte > 0) {
                    this.encryptKey = new byte[itemByte];
                    System.arraycopy(bytes, index, this.encryptKey, 0, itemByte);
                    index += itemByte;
                    this.status = STATUS_READY;
                    bResult = true;
                }
            }
        }

        return bResult;
    }

    /**
     * Returns null if either key is missing or empty. The size is 6 header bytes plus 2 length
     * bytes plus both keys; a 16-byte secret and a 32-byte encrypt key give 56 bytes. The CRC is
     * computed only after the payload is written, because it covers the payload.
     */
    public byte[] toBytes() {
        byte[] bytes = null;
        if ((encryptKey != null) && (encryptKey.length != 0) && (secretKey != null) && (secretKey.length != 0)) {
            int dataSize = 6 + 2 + encryptKey.length + secretKey.length;
            bytes = new byte[dataSize];

            int index = 0;
            byte[] buf = Utils.short2bytes(this.version);
            System.arraycopy(buf, 0, bytes, index, 2);
            // Skips bytes 2-5, which are filled with the CRC at the end.
            index += 2 + 4;
            bytes[index] = (byte) secretKey.length;
            ++index;
            System.arraycopy(this.secretKey, 0, bytes, index, this.secretKey.length);
            index += this.secretKey.length;
            bytes[index] = (byte) this.encryptKey.length;
            ++index;
            System.arraycopy(this.encryptKey, 0, bytes, index, this.encryptKey.length);
            index += this.encryptKey.length;
            CRC32 crc32 = new CRC32();
            crc32.update(bytes, 6, bytes.length - 6);
            buf = Utils.int2bytes((int)crc32.getValue());
            System.arraycopy(buf, 0, bytes, 2, 4);
        }
        return bytes;
    }

    public String toBytesBase64Encoded() {
        byte[] bytes = toBytes();
        return Utils.encodeBase64(bytes);
    }

}
