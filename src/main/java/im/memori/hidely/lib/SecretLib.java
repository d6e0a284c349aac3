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
    private static final int GCM_IV_LENGTH = 12;
    private static final int SHARE_IV_LENGTH = 16;

    private static final int PRIVATE_KEY_BLOB_MAGIC = 0x48504b31; // "HPK1"
    private static final int PBKDF2_ITERATIONS = 10000;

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

    /** Loads the public key kept in the app's private storage; the vault starts locked. */
    public static synchronized void init(Context context) {
        sKeyDir = context.getFilesDir();
        sPendingPrivateKey = null;
        sPrivateKey = null;
        sPublicKey = null;
        if (new File(sKeyDir, PRIVATE_KEY_FILE).isFile()) {
            try {
                sPublicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(readFile(new File(sKeyDir, PUBLIC_KEY_FILE))));
            } catch (Exception e) {
                Log.w(TAG, "stored public key unreadable", e);
            }
        }
    }

    /** True once a key pair exists, kept or still waiting for its passcode. */
    public static synchronized boolean isKeyGenerated() {
        return sPublicKey != null;
    }

    /** Generates the key pair (blocking); it stays in memory until setupKeyByPassword keeps it. */
    public static void generateKey() {
        KeyPair pair;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, sRandom);
            pair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA key generation failed", e);
        }
        synchronized (SecretLib.class) {
            if (sPublicKey == null) {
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
        PrivateKey privateKey = sPendingPrivateKey != null ? sPendingPrivateKey : sPrivateKey;
        if (privateKey == null) {
            return false;
        }
        try {
            writeFile(new File(sKeyDir, PUBLIC_KEY_FILE), sPublicKey.getEncoded());
            writeFile(new File(sKeyDir, PRIVATE_KEY_FILE), encryptPrivateKey(privateKey, password));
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

    /** Re-encrypts the kept private key under the new passcode; false when the old one is wrong. */
    public static synchronized boolean changePassword(String oldPassword, String newPassword) {
        PrivateKey privateKey = unlockStoredPrivateKey(oldPassword);
        if (privateKey == null) {
            return false;
        }
        try {
            writeFile(new File(sKeyDir, PRIVATE_KEY_FILE), encryptPrivateKey(privateKey, newPassword));
        } catch (Exception e) {
            Log.w(TAG, "changePassword failed", e);
            return false;
        }
        sPrivateKey = privateKey;
        return true;
    }

    /**
     * Writes a vault file: the fake in the clear, then preview and original encrypted under a
     * fresh AES key wrapped with the public key. The last argument is not used. False when there
     * is no key pair yet or writing fails.
     */
    public static boolean SaveEncryptPicture(byte[] fake, byte[] preview, byte[] original,
            String filename, String unused) {
        PublicKey publicKey;
        synchronized (SecretLib.class) {
            publicKey = sPublicKey;
        }
        File file = new File(filename);
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(128, sRandom);
            byte[] fileKey = keyGenerator.generateKey().getEncoded();

            Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] wrappedKey = rsa.doFinal(fileKey);

            byte[] previewIv = randomBytes(GCM_IV_LENGTH);
            byte[] encPreview = gcm(Cipher.ENCRYPT_MODE, fileKey, previewIv, preview);
            byte[] originalIv = randomBytes(GCM_IV_LENGTH);
            byte[] encOriginal = gcm(Cipher.ENCRYPT_MODE, fileKey, originalIv, original);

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
        PrivateKey privateKey;
        synchronized (SecretLib.class) {
            privateKey = sPrivateKey;
        }
        if ((preview || original) && privateKey == null) {
            return false;
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    readAt(file, file.length() - TRAILER_LENGTH, TRAILER_LENGTH)));
            int fakeLen = in.readInt();
            int keyLen = in.readInt();
            int ivLen = in.readInt();
            int previewLen = in.readInt();
            int originalLen = in.readInt();
            int version = in.readInt();
            byte[] magic = new byte[FILE_MAGIC.length];
            in.readFully(magic);
            if (!Arrays.equals(magic, FILE_MAGIC) || version != FILE_VERSION) {
                return false;
            }

            byte[] fileKey = null;
            if (preview || original) {
                Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                fileKey = rsa.doFinal(readAt(file, fakeLen, keyLen));
            }
            long previewStart = (long) fakeLen + keyLen;
            long originalStart = previewStart + ivLen + previewLen;
            byte[] previewBytes = !preview ? null : gcm(Cipher.DECRYPT_MODE, fileKey,
                    readAt(file, previewStart, ivLen), readAt(file, previewStart + ivLen, previewLen));
            byte[] originalBytes = !original ? null : gcm(Cipher.DECRYPT_MODE, fileKey,
                    readAt(file, originalStart, ivLen), readAt(file, originalStart + ivLen, originalLen));
            if (fake) {
                out.fakeJpeg = readAt(file, 0, fakeLen);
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
        return fileKey.fromBytesBase64Encoded(keyPart) ? fileKey.secretKey : null;
    }

    /** A shared photo (16-byte IV, then AES/CBC/PKCS5Padding under key); null when it does not decrypt. */
    public static byte[] decryptSharePhoto(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(data, 0, SHARE_IV_LENGTH));
            return cipher.doFinal(data, SHARE_IV_LENGTH, data.length - SHARE_IV_LENGTH);
        } catch (Exception e) {
            Log.w(TAG, "decryptSharePhoto failed", e);
            return null;
        }
    }

    // private key blob: magic, iterations, salt length, salt, IV length, IV, AES/GCM(PKCS#8 private key)
    private static byte[] encryptPrivateKey(PrivateKey privateKey, String password)
            throws GeneralSecurityException, IOException {
        byte[] salt = randomBytes(16);
        byte[] iv = randomBytes(GCM_IV_LENGTH);
        byte[] encrypted = gcm(Cipher.ENCRYPT_MODE, deriveKey(password, salt, PBKDF2_ITERATIONS), iv,
                privateKey.getEncoded());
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

    /** The kept private key decrypted with password, or null (wrong or empty passcode, nothing kept). */
    private static PrivateKey unlockStoredPrivateKey(String password) {
        if (password.length() == 0) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    readFile(new File(sKeyDir, PRIVATE_KEY_FILE))));
            in.readInt(); // PRIVATE_KEY_BLOB_MAGIC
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
            return null; // the tag does not match: another passcode
        } catch (IOException e) {
            return null; // nothing kept
        }
    }

    private static byte[] deriveKey(String password, byte[] salt, int iterations)
            throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    private static byte[] gcm(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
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

    private static void writeFile(File file, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
