package im.memori.hidely.lib;

import android.content.Context;

import im.memori.hidely.app.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import me.galvitix.DecryptPicParam;
import me.galvitix.ShareFileKey;

/**
 * The vault's crypto.
 *
 * Keys: one RSA 2048 key pair per install, generated once in the background. The public key is
 * kept in the clear in the app's private storage; the private key is kept there encrypted with
 * AES/GCM under a key derived from the passcode (PBKDF2, random salt). setupKeyByPassword and a
 * right verifyPassword unlock the private key for the running process.
 *
 * Vault file (photos are encrypted to the public key, so saving needs no passcode):
 * <pre>
 *   fake JPEG (clear)
 *   wrapped AES-128 file key (RSA/OAEP with the public key)
 *   preview IV (12) | preview  (AES/GCM)
 *   original IV (12) | original (AES/GCM)
 *   trailer: fakeLen, wrappedKeyLen, ivLen, previewLen, originalLen, version (ints, big-endian),
 *            magic "HIDELYVF"
 * </pre>
 *
 * Shared photo: 16-byte IV followed by AES/CBC/PKCS5Padding ciphertext; the key is SHA-256 of
 * the share link's secret (common.Utils.getSharedKeyHashedByteArray).
 */
public class SecretLib {
    private static final String TAG = "SecretLib";

    private static final String PUBLIC_KEY_FILE = "hidely_public.key";
    private static final String PRIVATE_KEY_FILE = "hidely_private.key";

    private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String GCM_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String SHARE_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";

    private static final int RSA_KEY_BITS = 2048;
    private static final int FILE_KEY_BITS = 128;
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;
    private static final int SHARE_IV_LENGTH = 16;

    private static final int PRIVATE_KEY_BLOB_MAGIC = 0x48504b31; // "HPK1"
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final int PBKDF2_KEY_BITS = 256;
    private static final int SALT_LENGTH = 16;

    private static final byte[] FILE_MAGIC = {'H', 'I', 'D', 'E', 'L', 'Y', 'V', 'F'};
    private static final int FILE_VERSION = 1;
    private static final int TRAILER_LENGTH = 6 * 4 + 8;

    private static final SecureRandom sRandom = new SecureRandom();

    private static File sKeyDir;
    private static PublicKey sPublicKey;
    /** Generated, not yet kept: waits for setupKeyByPassword. */
    private static PrivateKey sPendingPrivateKey;
    /** Unlocked for this process. */
    private static PrivateKey sPrivateKey;
    /** Bumped by init, so a generation started before it does not land afterwards. */
    private static int sInitCount;

    /**
     * Keys are kept in the app's private storage; loads the public key kept there. The vault
     * starts locked.
     */
    public static synchronized void init(Context context) {
        sInitCount++;
        sKeyDir = context.getFilesDir();
        sPendingPrivateKey = null;
        sPrivateKey = null;
        sPublicKey = null;
        File pubFile = new File(sKeyDir, PUBLIC_KEY_FILE);
        File priFile = new File(sKeyDir, PRIVATE_KEY_FILE);
        if (pubFile.isFile() && priFile.isFile()) {
            try {
                sPublicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(readFile(pubFile)));
            } catch (Exception e) {
                Log.w(TAG, "stored public key unreadable", e);
            }
        }
    }

    /** True once a key pair exists, kept or still waiting for its passcode. */
    public static synchronized boolean isKeyGenerated() {
        return sPublicKey != null;
    }

    /**
     * Generates the key pair (blocking). It stays in memory until setupKeyByPassword keeps it.
     * Does nothing when a key pair exists already.
     */
    public static void generateKey() {
        int initCount;
        synchronized (SecretLib.class) {
            if (sPublicKey != null) {
                return;
            }
            initCount = sInitCount;
        }
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(RSA_KEY_BITS, sRandom);
            pair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA key generation failed", e);
        }
        synchronized (SecretLib.class) {
            if (sPublicKey == null && initCount == sInitCount) {
                sPublicKey = pair.getPublic();
                sPendingPrivateKey = pair.getPrivate();
            }
        }
    }

    /**
     * Keeps the key pair, the private key encrypted under the passcode, and unlocks it. Needs a
     * private key at hand: the one just generated, or the unlocked one.
     */
    public static synchronized boolean setupKeyByPassword(String password) {
        if (password == null || password.length() == 0 || sKeyDir == null || sPublicKey == null) {
            return false;
        }
        PrivateKey privateKey = sPendingPrivateKey != null ? sPendingPrivateKey : sPrivateKey;
        if (privateKey == null) {
            Log.w(TAG, "setupKeyByPassword: the kept private key is locked");
            return false;
        }
        try {
            writeFileAtomic(new File(sKeyDir, PUBLIC_KEY_FILE), sPublicKey.getEncoded());
            writeFileAtomic(new File(sKeyDir, PRIVATE_KEY_FILE), encryptPrivateKey(privateKey, password));
        } catch (Exception e) {
            Log.w(TAG, "setupKeyByPassword failed", e);
            return false;
        }
        sPendingPrivateKey = null;
        sPrivateKey = privateKey;
        return true;
    }

    /** True for the kept passcode alone; unlocks the private key. */
    public static synchronized boolean verifyPassword(String password) {
        PrivateKey privateKey = unlockStoredPrivateKey(password);
        if (privateKey == null) {
            return false;
        }
        sPrivateKey = privateKey;
        return true;
    }

    /**
     * Re-encrypts the kept private key under the new passcode; photos keep their keys. False when
     * the old passcode is wrong or the new one empty.
     */
    public static synchronized boolean changePassword(String oldPassword, String newPassword) {
        if (newPassword == null || newPassword.length() == 0) {
            return false;
        }
        PrivateKey privateKey = unlockStoredPrivateKey(oldPassword);
        if (privateKey == null) {
            return false;
        }
        try {
            writeFileAtomic(new File(sKeyDir, PRIVATE_KEY_FILE), encryptPrivateKey(privateKey, newPassword));
        } catch (Exception e) {
            Log.w(TAG, "changePassword failed", e);
            return false;
        }
        sPrivateKey = privateKey;
        return true;
    }

    /**
     * Writes a vault file: the fake in the clear, then preview and original encrypted under a
     * fresh AES key wrapped with the public key. The last argument is not used (photos are
     * encrypted to the public key). False when there is no key pair yet or writing fails.
     */
    public static boolean SaveEncryptPicture(byte[] fake, byte[] preview, byte[] original,
            String filename, String unused) {
        PublicKey publicKey;
        synchronized (SecretLib.class) {
            publicKey = sPublicKey;
        }
        if (publicKey == null || original == null || filename == null) {
            Log.w(TAG, "SaveEncryptPicture: nothing to save or no key: " + filename);
            return false;
        }
        if (fake == null) {
            fake = new byte[0];
        }
        if (preview == null) {
            preview = new byte[0];
        }
        File file = new File(filename);
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(FILE_KEY_BITS, sRandom);
            SecretKey fileKey = keyGenerator.generateKey();

            Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] wrappedKey = rsa.doFinal(fileKey.getEncoded());

            byte[] previewIv = randomBytes(GCM_IV_LENGTH);
            byte[] encPreview = gcm(Cipher.ENCRYPT_MODE, fileKey.getEncoded(), previewIv, preview);
            byte[] originalIv = randomBytes(GCM_IV_LENGTH);
            byte[] encOriginal = gcm(Cipher.ENCRYPT_MODE, fileKey.getEncoded(), originalIv, original);

            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            try {
                out.write(fake);
                out.write(wrappedKey);
                out.write(previewIv);
                out.write(encPreview);
                out.write(originalIv);
                out.write(encOriginal);
                out.writeInt(fake.length);
                out.writeInt(wrappedKey.length);
                out.writeInt(GCM_IV_LENGTH);
                out.writeInt(encPreview.length);
                out.writeInt(encOriginal.length);
                out.writeInt(FILE_VERSION);
                out.write(FILE_MAGIC);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "SaveEncryptPicture failed: " + filename, e);
            file.delete();
            return false;
        }
    }

    /**
     * Fills the asked parts of a vault file into out. False when the file is no vault file, when
     * preview or original is asked while the vault is locked, or when a part does not decrypt.
     */
    public static boolean GetDecPic(String path, boolean fake, boolean preview, boolean original,
            DecryptPicParam out) {
        if (path == null || out == null) {
            return false;
        }
        PrivateKey privateKey;
        synchronized (SecretLib.class) {
            privateKey = sPrivateKey;
        }
        boolean needKey = preview || original;
        if (needKey && privateKey == null) {
            Log.i(TAG, "GetDecPic: vault locked");
            return false;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            long length = file.length();
            if (length < TRAILER_LENGTH) {
                return false;
            }
            byte[] trailer = new byte[TRAILER_LENGTH];
            file.seek(length - TRAILER_LENGTH);
            file.readFully(trailer);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(trailer));
            int fakeLen = in.readInt();
            int keyLen = in.readInt();
            int ivLen = in.readInt();
            int previewLen = in.readInt();
            int originalLen = in.readInt();
            int version = in.readInt();
            byte[] magic = new byte[FILE_MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, FILE_MAGIC) || version != FILE_VERSION
                    || fakeLen < 0 || keyLen <= 0 || ivLen <= 0 || previewLen < 0 || originalLen < 0) {
                return false;
            }
            long body = (long) fakeLen + keyLen + 2L * ivLen + previewLen + originalLen;
            if (body != length - TRAILER_LENGTH) {
                return false;
            }

            byte[] fakeBytes = null;
            byte[] previewBytes = null;
            byte[] originalBytes = null;
            if (fake) {
                fakeBytes = readAt(file, 0, fakeLen);
            }
            if (needKey) {
                byte[] wrappedKey = readAt(file, fakeLen, keyLen);
                Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] fileKey = rsa.doFinal(wrappedKey);
                long previewStart = (long) fakeLen + keyLen;
                if (preview) {
                    byte[] iv = readAt(file, previewStart, ivLen);
                    previewBytes = gcm(Cipher.DECRYPT_MODE, fileKey, iv,
                            readAt(file, previewStart + ivLen, previewLen));
                    if (previewBytes.length == 0) {
                        return false;
                    }
                }
                if (original) {
                    long originalStart = previewStart + ivLen + previewLen;
                    byte[] iv = readAt(file, originalStart, ivLen);
                    originalBytes = gcm(Cipher.DECRYPT_MODE, fileKey, iv,
                            readAt(file, originalStart + ivLen, originalLen));
                }
            }
            if (fake) {
                out.fakeJpeg = fakeBytes;
            }
            if (preview) {
                out.previewJpeg = previewBytes;
            }
            if (original) {
                out.originalJpeg = originalBytes;
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "GetDecPic failed: " + path, e);
            return false;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    // nothing left to do
                }
            }
        }
    }

    /** The secret of a share link's key part (a base64 ShareFileKey); null when it isn't one. */
    public static byte[] parseSharedUrl(String keyPart) {
        ShareFileKey fileKey = new ShareFileKey();
        if (keyPart != null && fileKey.fromBytesBase64Encoded(keyPart)) {
            return fileKey.secretKey;
        }
        return null;
    }

    /**
     * A shared photo: 16-byte IV, then AES/CBC/PKCS5Padding ciphertext under key. The photo bytes,
     * or null when it does not decrypt.
     */
    public static byte[] decryptSharePhoto(byte[] data, byte[] key) {
        if (data == null || key == null || data.length <= SHARE_IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(SHARE_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(data, 0, SHARE_IV_LENGTH));
            return cipher.doFinal(data, SHARE_IV_LENGTH, data.length - SHARE_IV_LENGTH);
        } catch (Exception e) {
            Log.w(TAG, "decryptSharePhoto failed", e);
            return null;
        }
    }

    //=================================
    // private key blob: magic, iterations, salt, IV, AES/GCM(PKCS#8 private key)
    //=================================

    private static byte[] encryptPrivateKey(PrivateKey privateKey, String password)
            throws GeneralSecurityException, IOException {
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] iv = randomBytes(GCM_IV_LENGTH);
        byte[] key = deriveKey(password, salt, PBKDF2_ITERATIONS);
        byte[] encrypted = gcm(Cipher.ENCRYPT_MODE, key, iv, privateKey.getEncoded());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(PRIVATE_KEY_BLOB_MAGIC);
        out.writeInt(PBKDF2_ITERATIONS);
        out.writeByte(salt.length);
        out.write(salt);
        out.writeByte(iv.length);
        out.write(iv);
        out.write(encrypted);
        out.close();
        return bytes.toByteArray();
    }

    /** The kept private key decrypted with password, or null (wrong passcode, nothing kept). */
    private static PrivateKey unlockStoredPrivateKey(String password) {
        if (password == null || password.length() == 0 || sKeyDir == null) {
            return null;
        }
        File priFile = new File(sKeyDir, PRIVATE_KEY_FILE);
        if (!priFile.isFile()) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(readFile(priFile)));
            if (in.readInt() != PRIVATE_KEY_BLOB_MAGIC) {
                return null;
            }
            int iterations = in.readInt();
            byte[] salt = new byte[in.readUnsignedByte()];
            in.readFully(salt);
            byte[] iv = new byte[in.readUnsignedByte()];
            in.readFully(iv);
            byte[] encrypted = new byte[in.available()];
            in.readFully(encrypted);
            byte[] encoded = gcm(Cipher.DECRYPT_MODE, deriveKey(password, salt, iterations), iv, encrypted);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException e) {
            // the tag does not match: another passcode
            return null;
        } catch (IOException e) {
            Log.w(TAG, "private key unreadable", e);
            return null;
        }
    }

    private static byte[] deriveKey(String password, byte[] salt, int iterations)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, PBKDF2_KEY_BITS);
        try {
            return SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(GCM_TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        return cipher.doFinal(data);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        sRandom.nextBytes(bytes);
        return bytes;
    }

    private static byte[] readAt(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return bytes;
    }

    private static byte[] readFile(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            byte[] bytes = new byte[(int) file.length()];
            in.readFully(bytes);
            return bytes;
        } finally {
            in.close();
        }
    }

    /** Writes beside the target and renames, so a kept key is never left half written. */
    private static void writeFileAtomic(File file, byte[] data) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot replace " + file);
        }
    }
}
