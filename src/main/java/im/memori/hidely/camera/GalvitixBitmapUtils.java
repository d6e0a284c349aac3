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
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers of the camera and the vault: the RenderScript blur of the fake image, the masked
 * thumbnail beside the shutter, the preview JPEG of a shot and its EXIF orientation.
 */
public class GalvitixBitmapUtils {
    private static final String TAG = "GalvitixBitmapUtils";

    /** RenderScript's intrinsic blur accepts radii in (0, 25]. */
    private static final int MAX_BLUR_RADIUS = 25;
    /** The longer side of a preview (MINI_KIND) JPEG is at most this many pixels. */
    private static final int PREVIEW_MAX_SIDE = 1024;
    /** The longer side of a micro (MICRO_KIND) JPEG is at most this many pixels. */
    private static final int MICRO_MAX_SIDE = 96;
    private static final int PREVIEW_JPEG_QUALITY = 90;

    private static RenderScript sRenderScript;
    private static ScriptIntrinsicBlur sBlurScript;

    /**
     * Creates the RenderScript context and the blur script once; later calls keep the first ones.
     */
    public static synchronized void initRenderScript(Context context) {
        if (sRenderScript == null) {
            sRenderScript = RenderScript.create(context.getApplicationContext());
            sBlurScript = ScriptIntrinsicBlur.create(sRenderScript, Element.U8_4(sRenderScript));
        }
    }

    /**
     * Blurs an ARGB_8888 bitmap in place with RenderScript's intrinsic Gaussian blur. The radius is
     * clamped to RenderScript's maximum of 25; a radius of 0 or less leaves the bitmap as it is.
     */
    public static synchronized void rsBlur(Bitmap bitmap, int radius) {
        if (bitmap == null || radius <= 0) {
            return;
        }
        if (sRenderScript == null) {
            throw new IllegalStateException("initRenderScript was not called");
        }
        Allocation input = Allocation.createFromBitmap(sRenderScript, bitmap);
        Allocation output = Allocation.createTyped(sRenderScript, input.getType());
        try {
            sBlurScript.setRadius(Math.min(radius, MAX_BLUR_RADIUS));
            sBlurScript.setInput(input);
            sBlurScript.forEach(output);
            output.copyTo(bitmap);
        } finally {
            input.destroy();
            output.destroy();
        }
    }

    /**
     * Returns a new bitmap of the mask's size: src scaled and center-cropped to fill it, kept only
     * where the mask is opaque. src itself is left untouched.
     */
    public static Bitmap createMaskBitmap(Bitmap src, Resources res, int maskId) {
        if (src == null) {
            return null;
        }
        Bitmap mask = BitmapFactory.decodeResource(res, maskId);
        if (mask == null) {
            Log.w(TAG, "mask resource not decodable: " + maskId);
            return src;
        }
        int w = mask.getWidth();
        int h = mask.getHeight();
        int srcW = src.getWidth();
        int srcH = src.getHeight();

        // center crop: the part of src with the mask's aspect ratio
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
        // DST_IN keeps the drawn photo only where the mask has alpha
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        mask.recycle();
        return result;
    }

    /**
     * Returns the preview JPEG of a shot, or null when the bytes do not decode. kind is the
     * thumbnail kind of MediaStore.Images.Thumbnails: MINI_KIND (1, what the callers pass) gives a
     * longer side of at most 1024 px, MICRO_KIND at most 96 px. The picture is decoded with a
     * power-of-two inSampleSize and turned upright by its EXIF orientation; the result carries no
     * EXIF, so getOrientation of it is 0.
     */
    public static byte[] createImageThumbnail(byte[] jpeg, int kind) {
        int maxSide;
        if (kind == MediaStore.Images.Thumbnails.MINI_KIND) {
            maxSide = PREVIEW_MAX_SIDE;
        } else if (kind == MediaStore.Images.Thumbnails.MICRO_KIND) {
            maxSide = MICRO_MAX_SIDE;
        } else {
            throw new IllegalArgumentException("unsupported thumbnail kind: " + kind);
        }
        if (jpeg == null || jpeg.length == 0) {
            return null;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        int longer = Math.max(opts.outWidth, opts.outHeight);
        int sampleSize = 1;
        // the decoder may round up, so the check uses the rounded-up size
        while ((longer + sampleSize - 1) / sampleSize > maxSide) {
            sampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sampleSize;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
        if (bitmap == null) {
            return null;
        }

        int rotation = getOrientation(jpeg);
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.setRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] retArray = null;
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, PREVIEW_JPEG_QUALITY, stream)) {
            retArray = stream.toByteArray();
        }
        bitmap.recycle();
        return retArray;
    }

    /**
     * Returns the EXIF orientation of a JPEG in degrees (0, 90, 180 or 270); 0 when it is untagged
     * or unreadable.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0) {
            return 0;
        }
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpeg));
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.w(TAG, "cannot read exif: " + e);
            return 0;
        } catch (RuntimeException e) {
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

    /**
     * Returns the bytes of the file at path, or null when it cannot be read.
     */
    public static byte[] getJepgByteArray(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int readSize;
            while ((readSize = is.read(buffer)) != -1) {
                out.write(buffer, 0, readSize);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + path + ": " + e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // the bytes are already read or the failure is reported above
                }
            }
        }
    }
}
