package im.memori.hidely;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import im.memori.hidely.app.Gallery;
import im.memori.hidely.camera.CameraPreview;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;

import java.io.File;
import java.util.concurrent.Callable;

import me.galvitix.DecryptPicParam;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraImportTest.ShotCamera.class)
public class CameraImportTest {
    static byte[] sShot;

    @Implements(Camera.class)
    public static class ShotCamera extends ShadowCamera {
        @RealObject Camera mReal;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(sShot, mReal);
        }
    }

    @Before
    public void cameras() {
        ShadowCamera.clearCameraInfo();
        for (int i = 0; i < 2; i++) {
            CameraInfo info = new CameraInfo();
            info.facing = i;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(i, info);
        }
    }

    private static CameraPreview open(Gallery g) {
        CameraPreview preview = (CameraPreview) g.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        return preview;
    }

    private static File[] vault() {
        return new File(HidelyProperties.FILE_CACHE_PATH).listFiles();
    }

    @Test
    public void explore() throws Exception {
        long ts = System.currentTimeMillis(); final Gallery g = TestSupport.firstRun(TestSupport.PASSCODE).get(); System.out.println("firstRun ms " + (System.currentTimeMillis() - ts));
        CameraPreview preview = open(g);
        System.out.println("camera " + preview.getCamera() + " id " + preview.getCameraId() + " vault " + vault().length);
        sShot = TestSupport.jpeg(1600, 1200, 0);
        g.findViewById(R.id.shutter).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                File[] f = vault();
                return f.length == 1 && SecretLib.GetDecPic(f[0].getPath(), true, false, false, new DecryptPicParam());
            }
        });
        File f = vault()[0]; System.out.println("shot ms " + (System.currentTimeMillis() - ts));
        System.out.println("file " + f.getName());
        byte[] fb = java.nio.file.Files.readAllBytes(f.toPath()); long t0 = System.currentTimeMillis(); Bitmap fake = BitmapFactory.decodeByteArray(fb, 0, fb.length);
        System.out.println("fake " + fake.getWidth() + "x" + fake.getHeight());
        for (int y = 0; y < fake.getHeight(); y += 8) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < fake.getWidth(); x += 5) {
                int c = fake.getPixel(x, y);
                sb.append(String.format("%02x%02x%02x ", Color.red(c), Color.green(c), Color.blue(c)));
            }
            System.out.println(sb);
        }
        Bitmap wm = BitmapFactory.decodeResource(g.getResources(), R.drawable.elem_watermark_thumbnail);
        for (int y = 0; y < 64; y += 4) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < 64; x += 2) sb.append(Integer.toHexString(Color.alpha(wm.getPixel(x, y)) >> 4));
            sb.append(' ');
            for (int x = 0; x < 64; x += 4) sb.append(Integer.toHexString(Color.red(wm.getPixel(x, y)) >> 4));
            System.out.println(sb);
        }
        Bitmap mask = BitmapFactory.decodeResource(g.getResources(), R.drawable.elm_camera_preview_mask);
        for (int y = 0; y < 64; y += 4) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < 64; x += 2) sb.append(Integer.toHexString(Color.alpha(mask.getPixel(x, y)) >> 4));
            System.out.println(sb);
        }
        ImageView thumb = (ImageView) g.findViewById(R.id.thumb);
        System.out.println("thumb " + thumb.getDrawable());
        DecryptPicParam p = new DecryptPicParam();
        System.out.println("dec " + SecretLib.GetDecPic(f.getPath(), true, true, true, p) + " orig eq " + java.util.Arrays.equals(p.originalJpeg, sShot));
        Bitmap pv = BitmapFactory.decodeByteArray(p.previewJpeg, 0, p.previewJpeg.length);
        System.out.println("preview " + pv.getWidth() + "x" + pv.getHeight());
        Camera.Parameters params = preview.getCamera().getParameters();
        System.out.println("flash " + params.getFlashMode() + " focus " + params.getFocusMode() + " lp " + preview.getLayoutParams().width + "x" + preview.getLayoutParams().height + " measured " + preview.getWidth());
    }
}
