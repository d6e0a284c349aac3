package im.memori.hidely.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;

import im.memori.hidely.app.Log;
import im.memori.hidely.util.ThreadPool.JobContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images in memory at about the size a media item type needs. Decoded pixels stay in
 * memory only; nothing here writes to disk.
 */
public class DecodeUtils {
    private static final String TAG = "DecodeUtils";

    /**
     * Decodes JPEG (or other image) bytes for the given item type: a micro thumbnail gets its
     * shorter side scaled to targetSize, other types their longer side scaled to at most
     * targetSize. Null when the bytes are not an image or the job was cancelled.
     */
    public static Bitmap decodeThumbnail(JobContext jc, byte[] data,
            BitmapFactory.Options options, int targetSize, int type) {
        if (data == null) return null;
        return decodeThumbnail(jc, data, 0, data.length, options, targetSize, type);
    }

    /** As the byte variant, for an image file, which is read into a pooled buffer first. */
    public static Bitmap decodeThumbnail(JobContext jc, String filePath,
            BitmapFactory.Options options, int targetSize, int type) {
        if (filePath == null) return null;
        MediaItem.BytesBufferPool pool = MediaItem.getBytesBufferPool();
        MediaItem.BytesBuffer buffer = pool.get();
        try {
            if (!readFile(jc, filePath, buffer)) return null;
            return decodeThumbnail(jc, buffer.data, buffer.offset, buffer.length,
                    options, targetSize, type);
        } finally {
            pool.recycle(buffer);
        }
    }

    public static BitmapRegionDecoder createBitmapRegionDecoder(JobContext jc,
            byte[] bytes, int offset, int length, boolean shareable) {
        if (bytes == null || jc.isCancelled()) return null;
        try {
            return BitmapRegionDecoder.newInstance(bytes, offset, length, shareable);
        } catch (IOException e) {
            Log.w(TAG, "cannot make a region decoder from bytes", e);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot make a region decoder from bytes", e);
        }
        return null;
    }

    public static BitmapRegionDecoder createBitmapRegionDecoder(JobContext jc,
            String filePath, boolean shareable) {
        if (filePath == null || jc.isCancelled()) return null;
        try {
            return BitmapRegionDecoder.newInstance(filePath, shareable);
        } catch (IOException e) {
            Log.w(TAG, "cannot make a region decoder from " + filePath, e);
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot make a region decoder from " + filePath, e);
        }
        return null;
    }

    private static Bitmap decodeThumbnail(JobContext jc, byte[] data, int offset, int length,
            BitmapFactory.Options options, int targetSize, int type) {
        if (options == null) options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, offset, length, options);
        options.inJustDecodeBounds = false;
        int w = options.outWidth;
        int h = options.outHeight;
        if (jc.isCancelled() || w <= 0 || h <= 0) return null;

        float scale = scaleFor(w, h, targetSize, type);
        options.inSampleSize = computeSampleSize(scale);
        Bitmap result = decodeWithPool(data, offset, length, options);
        if (result == null || jc.isCancelled()) {
            MediaItem.getThumbPool().recycle(result);
            return null;
        }

        // Power-of-two sampling leaves the bitmap up to twice the wanted size: scale the rest.
        scale = scaleFor(result.getWidth(), result.getHeight(), targetSize, type);
        if (scale < 1f) {
            Bitmap scaled = resizeBitmapByScale(result, scale);
            if (scaled != result) MediaItem.getThumbPool().recycle(result);
            result = scaled;
        }
        return result;
    }

    /**
     * Decodes into a pooled bitmap of the sampled size when the pool has one, else into a new
     * (mutable, so it can be pooled later) bitmap.
     */
    private static Bitmap decodeWithPool(byte[] data, int offset, int length,
            BitmapFactory.Options options) {
        options.inMutable = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int sample = options.inSampleSize;
            int w = (options.outWidth + sample - 1) / sample;
            int h = (options.outHeight + sample - 1) / sample;
            Bitmap inBitmap = MediaItem.getThumbPool().getBitmap(w, h);
            if (inBitmap != null) {
                options.inBitmap = inBitmap;
                try {
                    Bitmap b = BitmapFactory.decodeByteArray(data, offset, length, options);
                    if (b != null) return b;
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "cannot reuse a pooled bitmap", e);
                } finally {
                    options.inBitmap = null;
                }
                MediaItem.getThumbPool().recycle(inBitmap);
            }
        }
        return BitmapFactory.decodeByteArray(data, offset, length, options);
    }

    private static float scaleFor(int w, int h, int targetSize, int type) {
        int side = type == MediaItem.TYPE_MICROTHUMBNAIL ? Math.min(w, h) : Math.max(w, h);
        return (float) targetSize / side;
    }

    /** The largest power of two not above 1 / scale (1 when no shrinking is needed). */
    private static int computeSampleSize(float scale) {
        int initialSize = scale >= 1f ? 1 : (int) Math.floor(1f / scale);
        int sample = 1;
        while (sample * 2 <= initialSize) sample *= 2;
        return sample;
    }

    private static Bitmap resizeBitmapByScale(Bitmap bitmap, float scale) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Returns a square bitmap of size a side: the source scaled to cover it and cut at the
     * center. The target comes from the micro thumbnail pool when size fits it.
     */
    static Bitmap resizeAndCropCenter(Bitmap source, int size) {
        int w = source.getWidth();
        int h = source.getHeight();
        if (w == size && h == size) return source;

        Bitmap target = MediaItem.getMicroThumbPool().getBitmap(size, size);
        if (target == null) {
            target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } else {
            target.eraseColor(0);
        }
        float scale = (float) size / Math.min(w, h);
        int width = Math.round(scale * w);
        int height = Math.round(scale * h);
        Canvas canvas = new Canvas(target);
        canvas.translate((size - width) / 2f, (size - height) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        return target;
    }

    /** The bitmap scaled down so its longer side is at most maxLength; itself when it fits. */
    static Bitmap resizeDownBySideLength(Bitmap bitmap, int maxLength) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxLength) return bitmap;
        return resizeBitmapByScale(bitmap, (float) maxLength / side);
    }

    private static boolean readFile(JobContext jc, String filePath, MediaItem.BytesBuffer buffer) {
        InputStream is = null;
        try {
            is = new FileInputStream(filePath);
            buffer.offset = 0;
            buffer.length = 0;
            while (!jc.isCancelled()) {
                if (buffer.length == buffer.data.length) {
                    byte[] bigger = new byte[buffer.data.length * 2];
                    System.arraycopy(buffer.data, 0, bigger, 0, buffer.length);
                    buffer.data = bigger;
                }
                int n = is.read(buffer.data, buffer.length, buffer.data.length - buffer.length);
                if (n < 0) return true;
                buffer.length += n;
            }
            return false;
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + filePath, e);
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.w(TAG, "cannot close " + filePath, e);
                }
            }
        }
    }
}
