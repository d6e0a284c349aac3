package im.memori.hidely.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers of the camera and the vault: the RenderScript blur of the fake image, the masked
 * thumbnail beside the shutter, the preview JPEG of a shot and its EXIF orientation.
 */
public class GalvitixBitmapUtils {
    private static final String TAG = "GalvitixBitmapUtils";

    /** The longer side of a preview (MINI_KIND) JPEG is at most this many pixels. */
    private static final int PREVIEW_MAX_SIDE = 1024;

    private static RenderScript sRenderScript;
    private static ScriptIntrinsicBlur sBlurScript;

    /** Creates the RenderScript context and the blur script once. */
    public static synchronized void initRenderScript(Context context) {
        if (sRenderScript == null) {
            sRenderScript = RenderScript.create(context.getApplicationContext());
            sBlurScript = ScriptIntrinsicBlur.create(sRenderScript, Element.U8_4(sRenderScript));
        }
    }

    /** Blurs an ARGB_8888 bitmap in place with RenderScript's intrinsic blur (radius up to 25). */
    public static synchronized void rsBlur(Bitmap bitmap, int radius) {
        Allocation input = Allocation.createFromBitmap(sRenderScript, bitmap);
        Allocation output = Allocation.createTyped(sRenderScript, input.getType());
        sBlurScript.setRadius(radius);
        sBlurScript.setInput(input);
        sBlurScript.forEach(output);
        output.copyTo(bitmap);
        input.destroy();
        output.destroy();
    }

    /**
     * A new bitmap of the mask's size: src scaled and center-cropped to fill it, kept only where
     * the mask is opaque.
     */
    public static Bitmap createMaskBitmap(Bitmap src, Resources res, int maskId) {
        Bitmap mask = BitmapFactory.decodeResource(res, maskId);
        int w = mask.getWidth();
        int h = mask.getHeight();
        int srcW = src.getWidth();
        int srcH = src.getHeight();

        Rect rcSrc = new Rect();
        if ((long) srcW * h > (long) srcH * w) {
            int cropW = (int) ((long) srcH * w / h);
            int left = (srcW - cropW) / 2;
            rcSrc.set(left, 0, left + cropW, srcH);
        } else {
            int cropH = (int) ((long) srcW * h / w);
            int top = (srcH - cropH) / 2;
            rcSrc.set(0, top, srcW, top + cropH);
        }

        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(src, rcSrc, new Rect(0, 0, w, h), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        mask.recycle();
        return result;
    }

    /**
     * The preview JPEG of a shot (kind MINI_KIND, the only one the callers pass): longer side at
     * most 1024 px, turned upright by its EXIF orientation (so it carries none). Null when the
     * bytes do not decode.
     */
    public static byte[] createImageThumbnail(byte[] jpeg, int kind) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int longer = Math.max(opts.outWidth, opts.outHeight);
        int sampleSize = 1;
        // the decoder may round up
        while ((longer + sampleSize - 1) / sampleSize > PREVIEW_MAX_SIDE) {
            sampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);

        int rotation = getOrientation(jpeg);
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.setRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        bitmap.recycle();
        return stream.toByteArray();
    }

    /** The EXIF orientation of a JPEG in degrees (0, 90, 180 or 270); 0 when untagged or unreadable. */
    public static int getOrientation(byte[] jpeg) {
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            Log.w(TAG, "cannot read exif: " + e);
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /** The bytes of the file at path, or null when it cannot be read. */
    public static byte[] getJepgByteArray(String path) {
        try {
            InputStream is = new FileInputStream(path);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int readSize;
                while ((readSize = is.read(buffer)) != -1) {
                    out.write(buffer, 0, readSize);
                }
                return out.toByteArray();
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + path + ": " + e);
            return null;
        }
    }
}
