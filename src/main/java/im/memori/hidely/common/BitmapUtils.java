package im.memori.hidely.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.Locale;

public class BitmapUtils {

    /** BitmapRegionDecoder reads JPEG, PNG and WebP. */
    public static boolean isSupportedByRegionDecoder(String mimeType) {
        if (mimeType == null) return false;
        mimeType = mimeType.toLowerCase(Locale.US);
        return mimeType.equals("image/jpeg") || mimeType.equals("image/png")
                || mimeType.equals("image/webp");
    }

    /** Only JPEG keeps its rotation in the file (the EXIF orientation). */
    public static boolean isRotationSupported(String mimeType) {
        if (mimeType == null) return false;
        return mimeType.toLowerCase(Locale.US).equals("image/jpeg");
    }

    /**
     * Returns the bitmap turned clockwise by rotation degrees; the source itself when there is
     * nothing to turn. With recycle, a replaced source is recycled.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotation, boolean recycle) {
        if (source == null) return null;
        if (rotation % 360 == 0) return source;
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, w, h, m, true);
        if (recycle && bitmap != source) source.recycle();
        return bitmap;
    }
}
