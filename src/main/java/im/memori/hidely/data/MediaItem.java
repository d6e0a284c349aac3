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

    private static final int MICROTHUMB_POOL_CAPACITY = 16;
    private static final int THUMB_POOL_CAPACITY = 4;
    private static final int BYTESBUFFER_POOL_CAPACITY = 2;
    private static final int BYTESBUFFER_SIZE = 200 * 1024;
    private static final int BYTESBUFFER_MAX_KEPT_SIZE = 4 * 1024 * 1024;

    private static final BitmapPool sMicroThumbPool = new BitmapPool(
            MICROTHUMBNAIL_TARGET_SIZE, MICROTHUMBNAIL_TARGET_SIZE, MICROTHUMB_POOL_CAPACITY);
    private static final BitmapPool sThumbPool = new BitmapPool(THUMB_POOL_CAPACITY);
    private static final BytesBufferPool sBytesBufferPool = new BytesBufferPool(
            BYTESBUFFER_POOL_CAPACITY, BYTESBUFFER_SIZE, BYTESBUFFER_MAX_KEPT_SIZE);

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

    public abstract Job<Bitmap> requestImage(int type);

    public abstract Job<BitmapRegionDecoder> requestLargeImage();

    public abstract long getDateInMs();

    /** Degrees the stored image must be turned clockwise to be upright. */
    public int getRotation() {
        return 0;
    }

    public int getFullImageRotation() {
        return getRotation();
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract String getMimeType();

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

    /**
     * Keeps a few mutable bitmaps for reuse. A pool made with a width and height takes only
     * bitmaps of that size; one made with a capacity alone takes any size and hands back only an
     * exact size match.
     */
    public static class BitmapPool {
        private final ArrayList<Bitmap> mPool;
        private final int mWidth;
        private final int mHeight;
        private final int mCapacity;

        public BitmapPool(int width, int height, int capacity) {
            mWidth = width;
            mHeight = height;
            mCapacity = capacity;
            mPool = new ArrayList<Bitmap>(capacity);
        }

        public BitmapPool(int capacity) {
            this(-1, -1, capacity);
        }

        /** Takes a pooled bitmap of this size out of the pool, or null when there is none. */
        public synchronized Bitmap getBitmap(int width, int height) {
            for (int i = mPool.size() - 1; i >= 0; i--) {
                Bitmap b = mPool.get(i);
                if (b.getWidth() == width && b.getHeight() == height) {
                    return mPool.remove(i);
                }
            }
            return null;
        }

        /**
         * Hands a bitmap the caller no longer uses to the pool. One the pool can't keep (full,
         * immutable or of another size) is recycled.
         */
        public void recycle(Bitmap bitmap) {
            if (bitmap == null || bitmap.isRecycled()) return;
            synchronized (this) {
                boolean fits = mWidth == -1
                        || (bitmap.getWidth() == mWidth && bitmap.getHeight() == mHeight);
                if (fits && bitmap.isMutable() && mPool.size() < mCapacity
                        && !mPool.contains(bitmap)) {
                    mPool.add(bitmap);
                    return;
                }
            }
            bitmap.recycle();
        }

        /** Recycles and drops every pooled bitmap. */
        public synchronized void clear() {
            for (Bitmap b : mPool) {
                b.recycle();
            }
            mPool.clear();
        }
    }

    /** A byte array with the part of it that holds data. */
    public static class BytesBuffer {
        public byte[] data;
        public int offset;
        public int length;

        private BytesBuffer(int capacity) {
            data = new byte[capacity];
        }
    }

    /** Keeps a few byte buffers for reading files; very large ones are not kept. */
    public static class BytesBufferPool {
        private final ArrayList<BytesBuffer> mList;
        private final int mCapacity;
        private final int mBufferSize;
        private final int mMaxKeptSize;

        public BytesBufferPool(int capacity, int bufferSize, int maxKeptSize) {
            mList = new ArrayList<BytesBuffer>(capacity);
            mCapacity = capacity;
            mBufferSize = bufferSize;
            mMaxKeptSize = maxKeptSize;
        }

        public synchronized BytesBuffer get() {
            int n = mList.size();
            BytesBuffer buffer = n > 0 ? mList.remove(n - 1) : new BytesBuffer(mBufferSize);
            buffer.offset = 0;
            buffer.length = 0;
            return buffer;
        }

        public synchronized void recycle(BytesBuffer buffer) {
            if (buffer.data.length > mMaxKeptSize || mList.size() >= mCapacity) return;
            buffer.offset = 0;
            buffer.length = 0;
            mList.add(buffer);
        }

        public synchronized void clear() {
            mList.clear();
        }
    }
}
