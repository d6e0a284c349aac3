/*
 * Robolectric tests of taking photos into the vault, importing picked images, camera switching and
 * touch focus, EXIF orientation, and the vault's file naming and path lookup. A Camera shadow
 * returns sShot as the jpeg and refuses to open while sBusy is set; the before-method resets it
 * and registers two cameras. Tests drive Gallery through clicks and wait with TestSupport.waitFor
 * until background work has written files. They then read the files back through SecretLib to
 * check the blurred fake, the preview and the original.
 */
package im.memori.hidely;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import im.memori.hidely.app.Gallery;
import im.memori.hidely.camera.CameraPreview;
import im.memori.hidely.camera.GalvitixBitmapUtils;
import im.memori.hidely.data.MediaItem;
import im.memori.hidely.extras.HidelyDataManager;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import me.galvitix.DecryptPicParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraImportTest.ShotCamera.class)
public class CameraImportTest {
    /**
     * Static so the shadow, which Robolectric instantiates, can read it; tests assign it before
     * each shutter press.
     */
    static byte[] sShot;
    /**
     * While true, Camera.open throws; it is reset to false before each test and by the mid-test
     * restart.
     */
    static boolean sBusy;

    /**
     * The camera stand-in's shutter: hands the jpeg callback the shot the test made, later on the
     * main thread. As on a
     * device, autofocus needs a running preview, and a busy camera does not open.
     */
    @Implements(Camera.class)
    public static class ShotCamera extends ShadowCamera {
        @RealObject
        Camera mReal;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            // Posting instead of calling directly keeps the callback asynchronous: the app's code
            // after takePicture runs first, and the shot arrives only when the main looper is
            // idled.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    jpeg.onPictureTaken(sShot, mReal);
                }
            });
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            if (!isPreviewing()) throw new RuntimeException("autoFocus failed");
            super.autoFocus(callback);
        }

        @Implementation
        protected static Camera open(int cameraId) {
            if (sBusy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }
    }

    /**
     * Runs before each test and again mid-test to mimic a new process: clears the busy flag and
     * registers cameras 0 and 1, with facing equal to the id (back, then front).
     */
    @Before
    public void twoCameras() {
        sBusy = false;
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < 2; i++) {
            CameraInfo info = new CameraInfo();
            info.facing = i;
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    private static CameraPreview open(Gallery g) {
        CameraPreview preview = (CameraPreview) g.findViewById(R.id.camera_preview);
        // Robolectric never creates a surface itself, so surfaceCreated is fired by hand on the
        // view's FakeSurfaceHolder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview).getFakeSurfaceHolder();
        // in the order a device calls them: the preview's own callback was added first
        preview.surfaceCreated(holder);
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            // Skipping the preview keeps its surfaceCreated from running twice.
            if (cb != preview) cb.surfaceCreated(holder);
        }
        return preview;
    }

    /** The vault's files once there are n, all written out (their fake readable). */
    private static File[] vault(final int n) throws Exception {
        final File dir = new File(HidelyProperties.FILE_CACHE_PATH);
        // A file that cannot be read yet makes the poll retry rather than fail, and the count must
        // equal n exactly, so an extra file keeps it waiting.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                File[] files = dir.listFiles();
                for (File f : files) {
                    if (!SecretLib.GetDecPic(f.getPath(), true, false, false, new DecryptPicParam())) return false;
                }
                return files.length == n;
            }
        });
        return dir.listFiles();
    }

    private static DecryptPicParam decrypt(File f) {
        DecryptPicParam p = new DecryptPicParam();
        // Asserts the full read succeeds and returns p with previewJpeg and originalJpeg filled
        // in.
        assertTrue(SecretLib.GetDecPic(f.getPath(), true, true, true, p));
        return p;
    }

    /**
     * Loose thresholds, because JPEG compression shifts channel values: red needs red above 200
     * and blue below 60.
     */
    private static boolean red(int c) {
        return Color.red(c) > 200 && Color.blue(c) < 60;
    }

    private static boolean blue(int c) {
        return Color.blue(c) > 200 && Color.red(c) < 60;
    }

    /**
     * The vault file of a w x h red|blue shot: blurred watermarked fake first, then preview and
     * original. Returns the fake and the preview.
     */
    private static Bitmap[] assertStored(File f, byte[] shot, int w, int h) throws Exception {
        byte[] bytes = Files.readAllBytes(f.toPath());
        Bitmap fake = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The fake keeps the shot's aspect ratio: a 1200x800 shot with a 150 px wide fake needs a
        // height of 800*150/1200 = 100.
        assertEquals(h * fake.getWidth() / w, fake.getHeight());
        // Five pixels left of the centre on the top row sits near the red/blue boundary, so
        // blurring mixes both colours above 40; a sharp image would be pure red there.
        int edge = fake.getPixel(fake.getWidth() / 2 - 5, 0);
        assertTrue("blurred", Color.red(edge) > 40 && Color.blue(edge) > 40);
        // Green at the centre but not at the corner shows the watermark is drawn in the middle.
        assertTrue("watermarked", Color.green(fake.getPixel(fake.getWidth() / 2, fake.getHeight() / 2)) > 90
                && Color.green(fake.getPixel(0, 0)) < 30);
        DecryptPicParam p = decrypt(f);
        assertArrayEquals(shot, p.originalJpeg);
        Bitmap preview = BitmapFactory.decodeByteArray(p.previewJpeg, 0, p.previewJpeg.length);
        // Compares the aspect ratio by cross-multiplying to avoid integer division: for 1600x1200,
        // width*1200 must equal height*1600.
        assertEquals(w * preview.getHeight(), h * preview.getWidth());
        assertTrue(red(preview.getPixel(10, 10)) && blue(preview.getPixel(preview.getWidth() - 10, 10)));
        return new Bitmap[] {fake, preview};
    }

    @Test
    public void shutterStoresShotInVaultAndShowsThumbnail() throws Exception {
        ActivityController<Gallery> controller = TestSupport.firstRun(TestSupport.PASSCODE);
        final Gallery g = controller.get();
        open(g);
        // The third argument is the EXIF orientation value, 0 here, so the shot is stored as it
        // is.
        sShot = TestSupport.jpeg(1600, 1200, 0);
        g.findViewById(R.id.shutter).performClick();
        Bitmap[] stored = assertStored(vault(1)[0], sShot, 1600, 1200);
        // the fake is made from the preview, at its size
        assertEquals(stored[1].getWidth(), stored[0].getWidth());
        // The thumbnail is set asynchronously after saving, so the test polls for a drawable
        // before reading pixels.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) g.findViewById(R.id.thumb)).getDrawable() != null;
            }
        });
        Bitmap thumb = ((BitmapDrawable) ((ImageView) g.findViewById(R.id.thumb)).getDrawable()).getBitmap();
        // A point on the left must be red and one on the right blue, so the thumbnail keeps the
        // shot's layout.
        assertTrue(red(thumb.getPixel(16, 32)) && blue(thumb.getPixel(48, 32)));

        // a shot still being saved when the user leaves is kept
        CountDownLatch hold = TestSupport.holdPool();
        g.findViewById(R.id.shutter).performClick();
        // Idling delivers the posted jpeg callback before destruction, so the save has been
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        hold.countDown();
        vault(2);
    }

    @Test
    public void flashSurvivesRestartLockedVaultSavesSwitchAndFocus() throws Exception {
        ActivityController<Gallery> first = TestSupport.firstRun(TestSupport.PASSCODE);
        CameraPreview preview = open(first.get());
        first.get().findViewById(R.id.flashlight).performClick();
        // One click on the flashlight sets FLASH_MODE_ON in the live camera's parameters.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, preview.getCamera().getParameters().getFlashMode());
        first.pause().stop().destroy();

        // a new process: fresh cameras, the vault locked as the app starts it, no passcode entered
        twoCameras();
        SecretLib.init(RuntimeEnvironment.getApplication());
        Gallery g = Robolectric.buildActivity(Gallery.class).setup().get();
        preview = open(g);
        Camera back = preview.getCamera();
        // The flash mode chosen before the restart comes back on the new camera and the button
        // shows the on icon, so the setting outlives the activity.
        assertEquals(Camera.Parameters.FLASH_MODE_ON, back.getParameters().getFlashMode());
        ImageView flash = (ImageView) g.findViewById(R.id.flashlight);
        assertEquals(R.drawable.elem_camera_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());

        sShot = TestSupport.jpeg(640, 480, 0);
        g.findViewById(R.id.shutter).performClick();
        File f = vault(1)[0];
        // Before the passcode is verified this read fails; after verifyPassword the full read
        // returns the exact shot bytes, so saving works while locked.
        assertFalse(SecretLib.GetDecPic(f.getPath(), false, true, true, new DecryptPicParam()));
        assertTrue(SecretLib.verifyPassword(TestSupport.PASSCODE));
        assertArrayEquals(sShot, decrypt(f).originalJpeg);

        // Switching from camera 0 opens camera 1 and releases the old Camera object.
        g.findViewById(R.id.switchcamera).performClick();
        assertEquals(1, preview.getCameraId());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        // A centre touch sets one focus area containing (0,0), the centre of the camera's
        // -1000..1000 area space, and switches to auto focus.
        touchCenter(preview);
        Camera.Parameters p = preview.getCamera().getParameters();
        assertEquals(1, p.getFocusAreas().size());
        assertTrue(p.getFocusAreas().get(0).rect.contains(0, 0));
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());

        // the back camera offers no focus areas: a touch meters there but sets no focus area
        Shadow.<ShadowCamera.ShadowParameters>extract(back.getParameters()).setMaxNumFocusAreas(0);
        g.findViewById(R.id.switchcamera).performClick();
        assertEquals(0, preview.getCameraId());
        touchCenter(preview);
        p = preview.getCamera().getParameters();
        assertNull(p.getFocusAreas());
        assertEquals(1, p.getMeteringAreas().size());

        // the next camera is busy: no camera is left, and a touch does nothing
        sBusy = true;
        g.findViewById(R.id.switchcamera).performClick();
        assertNull(preview.getCamera());
        assertFalse(preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }

    private static void touchCenter(CameraPreview preview) {
        // The touch lands at the centre of the layout size; true from dispatchTouchEvent means the
        // preview consumed it.
        float x = preview.getLayoutParams().width / 2f;
        float y = preview.getLayoutParams().height / 2f;
        assertTrue(preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
    }

    private static Intent pick(Gallery g) {
        g.findViewById(R.id.gallery_import_btn).performClick();
        Intent intent = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        assertEquals("image/*", intent.getType());
        return intent;
    }

    @Test
    public void importAddsFileOnceAndGalleryShowsIt() throws Exception {
        ActivityController<Gallery> controller = TestSupport.firstRun(TestSupport.PASSCODE);
        final Gallery g = controller.get();
        // The thumbnail opens the passcode screen, and entering the passcode unlocks the gallery
        // so the imported file can appear in the grid.
        g.findViewById(R.id.thumb).performClick();
        ((EditText) g.findViewById(R.id.hidely_verify_passcode)).setText(TestSupport.PASSCODE);
        g.findViewById(R.id.hidely_verify_passcode_btn).performClick();

        // 1/8 of 1200 is already the fake's 150 px
        byte[] photo = TestSupport.jpeg(1200, 800, 0);
        File file = new File(g.getCacheDir(), "holiday.jpg");
        Files.write(file.toPath(), photo);
        Intent picked = new Intent().setData(Uri.fromFile(file));
        shadowOf(g).receiveResult(pick(g), Activity.RESULT_OK, picked);
        File f = vault(1)[0];
        // Expected name: the source path with every slash and dot removed, then IMPORT_SEPARATOR,
        // then digits and .jpg; holiday.jpg contributes holidayjpg at the end of that prefix.
        String oldName = file.getPath().replace("/", "").replace(".", "");
        assertEquals(oldName + HidelyDataManager.IMPORT_SEPARATOR, f.getName().replaceAll("\\d+\\.jpg$", ""));
        assertEquals(150, assertStored(f, photo, 1200, 800)[0].getWidth());
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return HidelyDataManager.getInstance().getData().size() == 1 && gridCount(g) == 1;
            }
        });

        // Picking the same file again is refused with a toast, and a cancelled pick adds nothing,
        // so the vault still holds one file.
        shadowOf(g).receiveResult(pick(g), Activity.RESULT_OK, picked);
        assertEquals("Picture has been imported ", ShadowToast.getTextOfLatestToast());
        shadowOf(g).receiveResult(pick(g), Activity.RESULT_CANCELED, null);
        assertEquals(1, vault(1).length);

        // an import still running when the user leaves lands all the same
        File trip = new File(g.getCacheDir(), "trip.jpg");
        Files.write(trip.toPath(), TestSupport.jpeg(640, 480, 0));
        // Same hold pattern as the camera test: the import is still queued when the activity is
        // destroyed, yet the second file appears.
        CountDownLatch hold = TestSupport.holdPool();
        shadowOf(g).receiveResult(pick(g), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(trip)));
        controller.pause().stop().destroy();
        hold.countDown();
        vault(2);
    }

    private static int gridCount(Gallery g) {
        ViewGroup root = (ViewGroup) g.findViewById(R.id.gl_root_view);
        // -1 while the gallery pane is not attached lets waitFor keep polling instead of failing
        // on a missing child.
        if (root.getChildCount() == 0) return -1;
        return ((GridView) ((ViewGroup) root.getChildAt(0)).getChildAt(0)).getCount();
    }

    @Test
    public void orientationFromExif() throws Exception {
        // Only the three rotate values map to degrees; 0, a flip and bytes that are not a JPEG all
        // give 0.
        assertEquals(0, GalvitixBitmapUtils.getOrientation(TestSupport.jpeg(8, 8, 0)));
        assertEquals(90, GalvitixBitmapUtils.getOrientation(TestSupport.jpeg(8, 8, ExifInterface.ORIENTATION_ROTATE_90)));
        assertEquals(180, GalvitixBitmapUtils.getOrientation(TestSupport.jpeg(8, 8, ExifInterface.ORIENTATION_ROTATE_180)));
        assertEquals(270, GalvitixBitmapUtils.getOrientation(TestSupport.jpeg(8, 8, ExifInterface.ORIENTATION_ROTATE_270)));
        assertEquals(0, GalvitixBitmapUtils.getOrientation(TestSupport.jpeg(8, 8, ExifInterface.ORIENTATION_FLIP_HORIZONTAL)));
        assertEquals(0, GalvitixBitmapUtils.getOrientation(new byte[] {1, 2, 3}));
    }

    @Test
    public void vaultNamesTimesImportsAndPaths() throws Exception {
        File dir = new File(HidelyProperties.FILE_CACHE_PATH);
        // Files made directly in the vault: a plain time stamp, an import name whose time follows
        // the marker, a non-jpg, and an import whose suffix is not a number.
        for (String name : new String[] {"1000.jpg", "storageDCIMajpg@#import#@3000.jpg", "notes.txt", "x@#import#@later.jpg"}) {
            assertTrue(new File(dir, name).createNewFile());
        }
        HidelyDataManager dm = HidelyDataManager.getInstance();
        dm.fireDataChanged();
        ArrayList<MediaItem> data = dm.getData();
        // Only the two jpg names with numeric times count, newest first: 3000 before 1000.
        assertEquals(2, data.size());
        assertEquals(3000, data.get(0).getDateInMs());
        assertEquals(1000, data.get(1).getDateInMs());
        // isExist matches an imported source by the prefix before the marker, so a plain camera
        // name like 1000 or a different source name is not found.
        assertTrue(dm.isExist("storageDCIMajpg"));
        assertFalse(dm.isExist("1000"));
        assertFalse(dm.isExist("storageDCIMbjpg"));

        Context app = RuntimeEnvironment.getApplication();
        // A file URI resolves to its path directly, and a MediaStore row to a b*.jpg file under
        // external DCIM, matched by pattern; an unknown row id and an http URI give null.
        assertEquals("/storage/DCIM/a.jpg", HidelyDataManager.getPath(app, Uri.parse("file:///storage/DCIM/a.jpg")));
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "b.jpg");
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        String dcim = new File(Environment.getExternalStorageDirectory(), "DCIM").getPath();
        assertTrue(HidelyDataManager.getPath(app, uri).matches(Pattern.quote(dcim) + "/b.*\\.jpg"));
        assertNull(HidelyDataManager.getPath(app, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999")));
        assertNull(HidelyDataManager.getPath(app, Uri.parse("http://127.0.0.1/a.jpg")));
    }
}
