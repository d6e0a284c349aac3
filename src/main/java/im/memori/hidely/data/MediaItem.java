package im.memori.hidely.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;

import im.memori.hidely.util.ThreadPool.Job;

import java.util.ArrayList;

/**
 * One photo or video. requestImage gives a job that decodes it at the size of the requested type;
 * the decode path keeps bitmaps and byte buffers it can use again in the pools below, which
 * GalleryFragment empties when the gallery is paused.
 */
public abstract class MediaItem extends MediaObject {
    public static final int TYPE_THUMBNAIL = 1;
    public static final int TYPE_MICROTHUMBNAIL = 2;

    private static final int THUMBNAIL_TARGET_SIZE = 640;
    private static final int MICROTHUMBNAIL_TARGET_SIZE = 200;
    // Any other type decodes the full image, bounded so one decode can't exhaust the heap.
    private static final int FULLIMAGE_TARGET_SIZE = 2048;

    private static final BitmapPool sMicroThumbPool = new BitmapPool(16);
    private static final BitmapPool sThumbPool = new BitmapPool(4);
    private static final BytesBufferPool sBytesBufferPool = new BytesBufferPool();

    public MediaItem(Path path, long version) {
        super(path, version);
    }

    public static int getTargetSize(int type) {
        switch (type) {
            case TYPE_THUMBNAIL:
                return THUMBNAIL_TARGET_SIZE;
            case TYPE_MICROTHUMBNAIL:
                return MICROTHUMBNAIL_TARGET_SIZE;
            default:
                return FULLIMAGE_TARGET_SIZE;
        }
    }

    public Job<Bitmap> requestImage(int type) {
        throw new UnsupportedOperationException("requestImage: " + mPath);
    }

    public Job<BitmapRegionDecoder> requestLargeImage() {
        throw new UnsupportedOperationException("requestLargeImage: " + mPath);
    }

    public abstract long getDateInMs();

    /** Degrees the stored image must be turned clockwise to be upright. */
    public int getRotation() {
        return 0;
    }

    public int getFullImageRotation() {
        return getRotation();
    }

    public int getWidth() {
        throw new UnsupportedOperationException("getWidth: " + mPath);
    }

    public int getHeight() {
        throw new UnsupportedOperationException("getHeight: " + mPath);
    }

    /** Square micro thumbnails of getTargetSize(TYPE_MICROTHUMBNAIL) a side. */
    public static BitmapPool getMicroThumbPool() {
        return sMicroThumbPool;
    }

    /** Intermediate bitmaps of any size left over while decoding, reused as decode targets. */
    public static BitmapPool getThumbPool() {
        return sThumbPool;
    }

    /** Buffers that files are read into before decoding. */
    public static BytesBufferPool getBytesBufferPool() {
        return sBytesBufferPool;
    }

    /** Keeps a few mutable bitmaps for reuse; hands back only an exact size match. */
    public static class BitmapPool {
        private final ArrayList<Bitmap> mPool = new ArrayList<Bitmap>();
        private final int mCapacity;

        BitmapPool(int capacity) {
            mCapacity = capacity;
        }

        /** Takes a pooled bitmap of this size out of the pool, or null when there is none. */
        synchronized Bitmap getBitmap(int width, int height) {
            for (int i = mPool.size() - 1; i >= 0; i--) {
                Bitmap b = mPool.get(i);
                if (b.getWidth() == width && b.getHeight() == height) {
                    return mPool.remove(i);
                }
            }
            return null;
        }

        /** Keeps a bitmap the caller no longer uses; one the pool can't keep is recycled. */
        synchronized void recycle(Bitmap bitmap) {
            if (bitmap == null) return;
            if (bitmap.isMutable() && mPool.size() < mCapacity) {
                mPool.add(bitmap);
            } else {
                bitmap.recycle();
            }
        }

        /** Recycles and drops every pooled bitmap. */
        public synchronized void clear() {
            for (Bitmap b : mPool) {
                b.recycle();
            }
            mPool.clear();
        }
    }

    /** Keeps the byte arrays that files were read into, for the next file. */
    public static class BytesBufferPool {
        private final ArrayList<byte[]> mList = new ArrayList<byte[]>();

        /** A pooled array of at least size bytes, taken out of the pool, or a new one. */
        synchronized byte[] get(int size) {
            for (int i = mList.size() - 1; i >= 0; i--) {
                if (mList.get(i).length >= size) return mList.remove(i);
            }
            return new byte[size];
        }

        synchronized void recycle(byte[] buffer) {
            mList.add(buffer);
        }

        public synchronized void clear() {
            mList.clear();
        }
    }
}
