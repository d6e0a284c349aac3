package im.memori.hidely.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    /** BitmapRegionDecoder reads JPEG, PNG and WebP. */
    public static boolean isSupportedByRegionDecoder(String mimeType) {
        return "image/jpeg".equals(mimeType) || "image/png".equals(mimeType)
                || "image/webp".equals(mimeType);
    }

    /** Only JPEG keeps its rotation in the file (the EXIF orientation). */
    public static boolean isRotationSupported(String mimeType) {
        return "image/jpeg".equals(mimeType);
    }

    /**
     * Returns the bitmap turned clockwise by rotation degrees; the source itself when there is
     * nothing to turn. With recycle, a replaced source is recycled.
     */
    public static Bitmap rotateBitmap(Bitmap source, int rotation, boolean recycle) {
        if (source == null || rotation % 360 == 0) return source;
        Matrix m = new Matrix();
        m.postRotate(rotation);
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                m, true);
        if (recycle && bitmap != source) source.recycle();
        return bitmap;
    }
}
