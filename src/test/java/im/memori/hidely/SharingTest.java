package im.memori.hidely;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ProgressBar;

import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.common.Utils;
import im.memori.hidely.extras.HidelyDataManager;
import im.memori.hidely.extras.HidelyViewImageActivity;
import im.memori.hidely.extras.ShareLocalImage;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.galvitix.DecryptPicParam;
import me.galvitix.ShareFileKey;
import me.galvitix.network.ShareFileUploadListener;
import me.galvitix.network.ShareFileUploader;
import me.galvitix.network.UserEncryptionPublicDownloadListener;
import me.galvitix.network.UserEncryptionPublicDownloader;
import me.galvitix.network.UserEncryptionPublicUploadListener;
import me.galvitix.network.UserEncryptionPublicUploader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Every expected link starts with this prefix, read once from a JVM system property, so the
     * build running the tests must supply it.
     */
    private static final String PREFIX = System.getProperty("hidely.share.prefix");
    /**
     * Four encrypt-key bytes, used both in ShareFileKey.generate and as a raw upload key; the
     * fixed check string below also parses to a 4-byte encryptKey.
     */
    private static final byte[] EK = {1, 2, 3, 4};

    /**
     * Uploads, downloads and the viewer all talk to port 18080, so the server starts before every
     * test; the After method stops it again.
     */
    @Before
    public void startServer() throws Exception {
        server.StandInServer.start(18080);
    }

    @After
    public void stopServer() {
        server.StandInServer.stop();
    }

    @Test
    public void sharedLinkIsDownloadedShownAndKept() throws Exception {
        TestSupport.firstRun(TestSupport.PASSCODE);
        byte[] photo = TestSupport.jpeg(64, 48, 0);
        // The key pairs a generated secretKey with EK and the photo length; shareFile encrypts
        // under secretKey, and the link must end in the Base64 form of the toBytes handed to the
        // uploader.
        ShareFileKey key = ShareFileKey.generate(EK, photo.length);
        String link = upload(shareFile(photo, key.secretKey), key.toBytes());
        assertEquals(PREFIX + key.toBytesBase64Encoded(), link);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("hidely://view?url=" + link));
        assertEquals(HidelyViewImageActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // open builds the viewer on the link, and show blocks until the downloaded photo is on
        // screen.
        Bitmap shown = show(open(link));
        assertEquals(64, shown.getWidth());
        // The test photo is red on its left half and blue on its right, so for width 64 pixel x=8
        // (below 32) must be red and x=56 must be blue.
        assertTrue(Color.red(shown.getPixel(8, 24)) > 200 && Color.blue(shown.getPixel(56, 24)) > 200);
        HttpURLConnection get = (HttpURLConnection) new URL(link).openConnection();
        // After the viewer has fetched the file, a plain GET on the same link gets 404, so a link
        // serves one download.
        assertEquals(404, get.getResponseCode());

        List<File> vault = vault();
        assertEquals(1, vault.size());
        assertEquals(1, HidelyDataManager.getInstance().getData().size());
        DecryptPicParam out = new DecryptPicParam();
        // The flags here ask for the original only; it must equal the uploaded bytes exactly, so
        // the photo is kept as received and not re-encoded.
        assertTrue(SecretLib.GetDecPic(vault.get(0).getPath(), false, false, true, out));
        assertArrayEquals(photo, out.originalJpeg);

        // a later link to a smaller photo lands as well; the first link, now gone, adds nothing
        byte[] small = TestSupport.jpeg(16, 12, 0);
        // A second photo with its own key; the 16-pixel width shows the viewer displays the new
        // download and not the first photo.
        ShareFileKey smallKey = ShareFileKey.generate(EK, small.length);
        assertEquals(16, show(open(upload(shareFile(small, smallKey.secretKey), smallKey.toBytes()))).getWidth());
        assertEquals(2, vault().size());
        // Reopening the spent link must end in the Parse Failed toast, and waiting for it makes
        // sure that failed attempt is over before the counts are checked.
        open(link);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Parse Failed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(2, vault().size());
        assertEquals(2, HidelyDataManager.getInstance().getData().size());
    }

    /** The photo the activity shows once its download is done (the progress then at 100). */
    private static Bitmap show(final HidelyViewImageActivity activity) throws Exception {
        // Download and decoding happen off the main thread, so the image view stays empty until
        // waitFor has idled the looper enough times; no drawable within 60 s fails the test.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) activity.findViewById(R.id.image)).getDrawable() != null;
            }
        });
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.downloadProg)).getProgress());
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
    }

    @Test
    public void foreignOrMismatchedLinkAddsNothing() throws Exception {
        TestSupport.firstRun(TestSupport.PASSCODE);
        byte[] photo = TestSupport.jpeg(32, 32, 0);
        ShareFileKey key = ShareFileKey.generate(EK, photo.length);
        ShareFileKey other = ShareFileKey.generate(EK, photo.length);

        // Nothing is started on port 18081, so the download fails and the download failed toast is
        // already there when setup returns.
        open("http://127.0.0.1:18081/sharefile/" + key.toBytesBase64Encoded());
        assertEquals("download failed", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record makes the next check prove that the second activity toasted on
        // its own.
        ShadowToast.reset();
        // An intent with no url parameter fails the same way.
        Robolectric.buildActivity(HidelyViewImageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("hidely://view"))).setup();
        assertEquals("download failed", ShadowToast.getTextOfLatestToast());

        // The file is encrypted under key's secret but uploaded with other's bytes, so the link
        // carries the wrong secret; this shows up as Parse Failed, not as download failed, and
        // nothing is stored.
        open(upload(shareFile(photo, key.secretKey), other.toBytes()));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Parse Failed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(vault().isEmpty());
        assertTrue(HidelyDataManager.getInstance().getData().isEmpty());
    }

    @Test
    public void uploadGivesLinkOrError() throws Exception {
        // Three bytes pad to one 16-byte AES block, so this file is 32 bytes including its IV.
        File file = shareFile(new byte[] {9, 8, 7}, new byte[16]);
        assertEquals(PREFIX + "AQIDBA==", upload(file, EK));
        // A successful upload deletes the local file.
        assertFalse(file.exists());
        // An empty key is refused, and upload returns the failure callback's message.
        assertEquals("error code=1", upload(shareFile(new byte[] {9}, new byte[16]), new byte[0]));
        // With the server stopped, the failure message is invalid response.
        server.StandInServer.stop();
        assertEquals("invalid response", upload(shareFile(new byte[] {9}, new byte[16]), EK));
    }

    @Test
    public void authCodeHandsKeysOver() throws Exception {
        // Slot 0 takes the auth code or the upload failure; download writes the public key or its
        // error to slot 1 and the encrypted private key to slot 2.
        final String[] got = new String[3];
        // Both strings contain +, /, & and =, characters with meaning in URLs and form bodies; the
        // equality checks below prove they come back unchanged.
        new UserEncryptionPublicUploader().setListener(new UserEncryptionPublicUploadListener() {
            public void onUserEncryptionPublicUploadSuccess(UserEncryptionPublicUploader u, String ac) {
                got[0] = ac;
            }

            public void onUserEncryptionPublicUploadFailed(UserEncryptionPublicUploader u, String error) {
                got[0] = "failed " + error;
            }
        }).start("MIIB+pub/key==", "enc+pri&k=ey");
        waitSet(got, 0);
        // The auth code must be all digits; the assertion message shows what came back otherwise.
        assertTrue(got[0], got[0].matches("\\d+"));
        download(got[0], got);
        assertEquals("MIIB+pub/key==", got[1]);
        assertEquals("enc+pri&k=ey", got[2]);
        // Code 0 matches no upload and gives error code=2; download clears slot 1 first, so this
        // wait sees the new result and not the keys from the call above.
        download("0", got);
        assertEquals("error code=2", got[1]);
    }

    @Test
    public void shareFileKeyAndByteOrderRules() {
        ShareFileKey key = ShareFileKey.generate(EK, 100);
        ShareFileKey back = new ShareFileKey();
        // The Base64 round trip must keep the version, the generated secret and EK.
        assertTrue(back.fromBytesBase64Encoded(key.toBytesBase64Encoded()));
        assertEquals(1, back.version);
        assertArrayEquals(key.secretKey, back.secretKey);
        assertArrayEquals(EK, back.encryptKey);

        // A fixed encoded key must parse to a 16-byte secret and a 4-byte encrypt key and
        // re-encode to the same text.
        String check = "AAEeCZJyEMF67ySME40YieORfGtdd3QEHRZeGA==";
        ShareFileKey fixed = new ShareFileKey();
        assertTrue(fixed.fromBytesBase64Encoded(check));
        assertEquals(16, fixed.secretKey.length);
        assertEquals(4, fixed.encryptKey.length);
        assertEquals(check, fixed.toBytesBase64Encoded());
        byte[] bytes = fixed.toBytes();
        // Flipping the lowest bit of byte 10 must make fromBytes refuse the bytes, so a damaged
        // key is not silently accepted.
        bytes[10] ^= 1;
        assertFalse(new ShareFileKey().fromBytes(bytes));

        // These helpers are big-endian: 0x01020304 becomes 1, 2, 3, 4, most significant byte
        // first.
        assertArrayEquals(new byte[] {1, 2, 3, 4}, me.galvitix.Utils.int2bytes(0x01020304));
        assertArrayEquals(new byte[] {(byte) 0xfe, 1}, me.galvitix.Utils.short2bytes((short) 0xfe01));
        // Offset 2 reads bytes 3 and 4, giving 0x0304.
        assertEquals(0x0304, me.galvitix.Utils.bytes2short(new byte[] {1, 2, 3, 4}, 2));
        // Offset 1 reads fe, 01, 02, 03; 0xfe010203 is a negative int literal, which matches the
        // signed result.
        assertEquals(0xfe010203, me.galvitix.Utils.bytes2int(new byte[] {0, (byte) 0xfe, 1, 2, 3}, 1));
    }

    @Test
    public void shareLocalImageOpensItsOwnFile() throws Exception {
        // ShareLocalImage gets the hashed form of this random secret, the same key shareFile
        // encrypts under, and the path of the file itself.
        byte[] secret = new byte[16];
        new SecureRandom().nextBytes(secret);
        File file = shareFile(TestSupport.jpeg(40, 30, 0), secret);
        GalleryApp app = (GalleryApp) RuntimeEnvironment.getApplication();
        ShareLocalImage image = new ShareLocalImage(app, file.getPath(),
                Utils.getSharedKeyHashedByteArray(secret), "image/jpeg");
        // requestLargeImage yields a pool job, and get blocks until it has run; the 40 by 30 size
        // proves the file was decrypted and decoded.
        BitmapRegionDecoder decoder = app.getThreadPool().submit(image.requestLargeImage()).get();
        assertEquals(40, decoder.getWidth());
        assertEquals(30, decoder.getHeight());
    }

    /** The sharer's side: 16-byte IV + AES/CBC/PKCS5 under SHA-256(secret), in a temp file. */
    private static File shareFile(byte[] photo, byte[] secret) throws Exception {
        // A random IV per file, written in the clear ahead of the ciphertext.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Utils.getSharedKeyHashedByteArray(secret), "AES"),
                new IvParameterSpec(iv));
        File file = File.createTempFile("share", ".bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write(iv);
        out.write(cipher.doFinal(photo));
        out.close();
        return file;
    }

    /** The link, or the error message. */
    private static String upload(File file, byte[] fek) throws Exception {
        // The one-slot array lets the listener pass its result out; waitSet spins until either
        // callback fills it and fails after 60 s if neither does.
        final String[] got = new String[1];
        ShareFileUploader.uploadShareFile(file.getPath(), fek, new ShareFileUploadListener() {
            public void onShareFileUploadSuccess(ShareFileUploader uploader, String link) {
                got[0] = link;
            }

            public void onShareFileUploadFailed(ShareFileUploader uploader, String error) {
                got[0] = error;
            }
        });
        waitSet(got, 0);
        return got[0];
    }

    private static void download(String ac, final String[] got) throws Exception {
        // Clearing slot 1 keeps waitSet from returning on a result left by an earlier call; slot 2
        // is not cleared.
        got[1] = null;
        new UserEncryptionPublicDownloader().setListener(new UserEncryptionPublicDownloadListener() {
            public void onUserEncryptionPublicDownloadSuccess(UserEncryptionPublicDownloader d, String pubk, String enprik) {
                got[1] = pubk;
                got[2] = enprik;
            }

            public void onUserEncryptionPublicDownloadFailed(UserEncryptionPublicDownloader d, String error) {
                got[1] = error;
            }
        }).start(ac);
        waitSet(got, 1);
    }

    /**
     * waitFor runs the main looper between checks, so work posted to the main thread can progress
     * while this waits.
     */
    private static void waitSet(final String[] got, final int index) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return got[index] != null;
            }
        });
    }

    /**
     * setup takes the activity through create, start and resume, so whatever it starts in those
     * steps is under way when this returns.
     */
    private static HidelyViewImageActivity open(String link) {
        return Robolectric.buildActivity(HidelyViewImageActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("hidely://view?url=" + link))).setup().get();
    }

    /**
     * Vault photos are the .jpg files directly inside FILE_CACHE_PATH; folders and other files are
     * not counted.
     */
    private static List<File> vault() {
        List<File> files = new ArrayList<File>();
        for (File file : new File(HidelyProperties.FILE_CACHE_PATH).listFiles()) {
            if (file.isFile() && file.getName().endsWith(".jpg")) {
                files.add(file);
            }
        }
        return files;
    }
}
