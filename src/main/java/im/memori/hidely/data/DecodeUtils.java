package im.memori.hidely.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;

import im.memori.hidely.app.Log;
import im.memori.hidely.util.ThreadPool.JobContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes images in memory at about the size a media item type needs. Decoded pixels stay in
 * memory only; nothing here writes to disk.
 */
public class DecodeUtils {
    private static final String TAG = "DecodeUtils";

    /**
     * Decodes JPEG (or other image) bytes for the given item type, power-of-two sampled down
     * towards targetSize: for a micro thumbnail the shorter side, for other types the longer one.
     * Null when the bytes are not an image.
     */
    public static Bitmap decodeThumbnail(JobContext jc, byte[] data,
            BitmapFactory.Options options, int targetSize, int type) {
        if (data == null) return null;
        return decodeThumbnail(jc, data, data.length, options, targetSize, type);
    }

    /** As the byte variant, for an image file, which is read into a pooled buffer first. */
    public static Bitmap decodeThumbnail(JobContext jc, String filePath,
            BitmapFactory.Options options, int targetSize, int type) {
        File file = new File(filePath);
        int length = (int) file.length();
        byte[] buffer = MediaItem.getBytesBufferPool().get(length);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            in.readFully(buffer, 0, length);
            return decodeThumbnail(jc, buffer, length, options, targetSize, type);
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + filePath, e);
            return null;
        } finally {
            MediaItem.getBytesBufferPool().recycle(buffer);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w(TAG, "cannot close " + filePath, e);
                }
            }
        }
    }

    public static BitmapRegionDecoder createBitmapRegionDecoder(JobContext jc,
            byte[] bytes, int offset, int length, boolean shareable) {
        try {
            return BitmapRegionDecoder.newInstance(bytes, offset, length, shareable);
        } catch (IOException e) {
            Log.w(TAG, "cannot make a region decoder from bytes", e);
            return null;
        }
    }

    public static BitmapRegionDecoder createBitmapRegionDecoder(JobContext jc,
            String filePath, boolean shareable) {
        try {
            return BitmapRegionDecoder.newInstance(filePath, shareable);
        } catch (IOException e) {
            Log.w(TAG, "cannot make a region decoder from " + filePath, e);
            return null;
        }
    }

    private static Bitmap decodeThumbnail(JobContext jc, byte[] data, int length,
            BitmapFactory.Options options, int targetSize, int type) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, length, options);
        options.inJustDecodeBounds = false;
        int w = options.outWidth;
        int h = options.outHeight;
        if (w <= 0 || h <= 0) return null;

        int side = type == MediaItem.TYPE_MICROTHUMBNAIL ? Math.min(w, h) : Math.max(w, h);
        int sample = 1;
        while (side / (sample * 2) >= targetSize) sample *= 2;
        options.inSampleSize = sample;
        options.inMutable = true;

        // Decodes into a pooled bitmap of the sampled size when the pool has one.
        options.inBitmap = MediaItem.getThumbPool().getBitmap(
                (w + sample - 1) / sample, (h + sample - 1) / sample);
        try {
            return BitmapFactory.decodeByteArray(data, 0, length, options);
        } catch (IllegalArgumentException e) {
            // the pooled bitmap did not fit this image
            options.inBitmap = null;
            return BitmapFactory.decodeByteArray(data, 0, length, options);
        } finally {
            options.inBitmap = null;
        }
    }

    /**
     * Returns a square bitmap of size a side: the source scaled to cover it and cut at the
     * center. The target comes from the micro thumbnail pool when it has one.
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
        Canvas canvas = new Canvas(target);
        canvas.translate((size - Math.round(scale * w)) / 2f, (size - Math.round(scale * h)) / 2f);
        canvas.scale(scale, scale);
        canvas.drawBitmap(source, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        return target;
    }

    /** The bitmap scaled down so its longer side is at most maxLength; itself when it fits. */
    static Bitmap resizeDownBySideLength(Bitmap bitmap, int maxLength) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxLength) return bitmap;
        float scale = (float) maxLength / side;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
