package im.memori.hidely.data;

import android.graphics.Bitmap;

import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.app.Log;
import im.memori.hidely.util.ThreadPool.Job;
import im.memori.hidely.util.ThreadPool.JobContext;

/**
 * Decodes one item's image for a type through onDecodeOriginal and brings it to the type's size:
 * a micro thumbnail becomes a square of targetSize cut at the center, other types are scaled down
 * to fit targetSize. Everything stays in memory; no decoded image is cached on disk (the vault's
 * photos must never lie decrypted there).
 */
public abstract class ImageCacheRequest implements Job<Bitmap> {
    private static final String TAG = "ImageCacheRequest";

    private final Path mPath;
    private final int mType;
    private final int mTargetSize;

    public ImageCacheRequest(GalleryApp application, Path path, int type, int targetSize) {
        mPath = path;
        mType = type;
        mTargetSize = targetSize;
    }

    @Override
    public Bitmap run(JobContext jc) {
        Bitmap bitmap = onDecodeOriginal(jc, mType);
        if (bitmap == null) {
            Log.w(TAG, "decode orig failed " + mPath + ", type " + mType);
            return null;
        }
        Bitmap result;
        if (mType == MediaItem.TYPE_MICROTHUMBNAIL) {
            result = DecodeUtils.resizeAndCropCenter(bitmap, mTargetSize);
        } else {
            result = DecodeUtils.resizeDownBySideLength(bitmap, mTargetSize);
        }
        if (result != bitmap) MediaItem.getThumbPool().recycle(bitmap);
        return result;
    }

    public abstract Bitmap onDecodeOriginal(JobContext jc, int type);
}
