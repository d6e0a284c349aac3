package im.memori.hidely;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.EditText;

import im.memori.hidely.app.Gallery;
import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Shared steps of the tests: the first run as a user does it, waiting, and test photos. */
public final class TestSupport {
    public static final String PASSCODE = "Hidden#2024";

    private TestSupport() {
    }

    /** Runs the main looper and sleeps until the condition holds (60 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * The first run from the app's start: the passcode typed twice, Create, OK, then the camera
     * page once the key exists. Returns the running Gallery.
     */
    public static ActivityController<Gallery> firstRun(String passcode) throws Exception {
        ActivityController<Gallery> controller = Robolectric.buildActivity(Gallery.class).setup();
        final Gallery gallery = controller.get();
        ((EditText) gallery.findViewById(R.id.hidely_new_passcode)).setText(passcode);
        ((EditText) gallery.findViewById(R.id.hidely_new_passcode_confirm)).setText(passcode);
        gallery.findViewById(R.id.hidely_create_new_passcode_btn).performClick();
        gallery.findViewById(R.id.hidely_new_passcode_ok).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gallery.findViewById(R.id.pager) != null;
            }
        });
        assertTrue(SecretLib.verifyPassword(passcode));
        return controller;
    }

    /** Keeps the app's four pool threads busy until the latch is counted down; later jobs wait. */
    public static CountDownLatch holdPool() {
        final CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) {
            ((GalleryApp) RuntimeEnvironment.getApplication()).getThreadPool().submit(new ThreadPool.Job<Void>() {
                public Void run(ThreadPool.JobContext jc) {
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                }
            });
        }
        return release;
    }

    /** A JPEG of w x h: left half red, right half blue, with the EXIF orientation given (0 = none). */
    public static byte[] jpeg(int w, int h, int exifOrientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, w / 2, h, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(w / 2, 0, w, h, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        if (exifOrientation == 0) {
            return out.toByteArray();
        }
        File file = File.createTempFile("exif", ".jpg");
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(out.toByteArray());
        fos.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        return java.nio.file.Files.readAllBytes(file.toPath());
    }
}
