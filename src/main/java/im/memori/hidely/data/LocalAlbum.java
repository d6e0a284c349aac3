package im.memori.hidely.data;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;

import im.memori.hidely.app.GalleryApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The photos (or videos) of one MediaStore bucket; bucket id -1 stands for all of them.
 */
public class LocalAlbum extends MediaSet {
    private static final int ALL_BUCKETS = -1;

    private final GalleryApp mApplication;
    private final int mBucketId;
    private final Uri mBaseUri;
    private final MediaStoreNotifier mNotifier;
    private String mName;

    public LocalAlbum(Path path, GalleryApp application, int bucketId, boolean isImage) {
        super(path, nextVersionNumber());
        mApplication = application;
        mBucketId = bucketId;
        mBaseUri = isImage ? Images.Media.EXTERNAL_CONTENT_URI : Video.Media.EXTERNAL_CONTENT_URI;
        mNotifier = new MediaStoreNotifier(this, mBaseUri, application);
    }

    /**
     * The bucket's display name from MediaStore; for all buckets, or a bucket with no rows, the
     * path's last segment.
     */
    @Override
    public synchronized String getName() {
        if (mName == null) {
            String name = null;
            if (mBucketId != ALL_BUCKETS) {
                Cursor cursor = mApplication.getContentResolver().query(mBaseUri,
                        new String[] {ImageColumns.BUCKET_DISPLAY_NAME},
                        ImageColumns.BUCKET_ID + "=?",
                        new String[] {String.valueOf(mBucketId)}, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) name = cursor.getString(0);
                    } finally {
                        cursor.close();
                    }
                }
            }
            mName = name != null ? name : mPath.getSuffix();
        }
        return mName;
    }

    /** A new version (and name) once MediaStore reported a change since the last reload. */
    @Override
    public synchronized long reload() {
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mName = null;
        }
        return mDataVersion;
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    /**
     * The items for the given MediaStore ids, in the same order; null where an id has no row.
     * Items already made for a path are updated from their row rather than made again.
     */
    public static MediaItem[] getMediaItemById(GalleryApp application, boolean isImage,
            ArrayList<Integer> ids) {
        MediaItem[] result = new MediaItem[ids.size()];
        if (ids.isEmpty()) return result;

        HashMap<Integer, Integer> positions = new HashMap<Integer, Integer>();
        int minId = Integer.MAX_VALUE;
        int maxId = Integer.MIN_VALUE;
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            positions.put(id, i);
            minId = Math.min(minId, id);
            maxId = Math.max(maxId, id);
        }

        Uri baseUri;
        String[] projection;
        Path itemPath;
        if (isImage) {
            baseUri = Images.Media.EXTERNAL_CONTENT_URI;
            projection = LocalImage.PROJECTION;
            itemPath = LocalImage.ITEM_PATH;
        } else {
            baseUri = Video.Media.EXTERNAL_CONTENT_URI;
            projection = LocalVideo.PROJECTION;
            itemPath = LocalVideo.ITEM_PATH;
        }

        ContentResolver resolver = application.getContentResolver();
        Cursor cursor = resolver.query(baseUri, projection, "_id BETWEEN ? AND ?",
                new String[] {String.valueOf(minId), String.valueOf(maxId)}, "_id");
        if (cursor == null) return result;
        try {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                Integer position = positions.get(id);
                if (position == null) continue;
                Path childPath = itemPath.getChild(id);
                result[position] = loadOrUpdateItem(childPath, cursor, application, isImage);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static MediaItem loadOrUpdateItem(Path path, Cursor cursor, GalleryApp app,
            boolean isImage) {
        synchronized (DataManager.LOCK) {
            LocalMediaItem item = (LocalMediaItem) path.getObject();
            if (item == null) {
                if (isImage) {
                    item = new LocalImage(path, app, cursor);
                } else {
                    item = new LocalVideo(path, app, cursor);
                }
                path.setObject(item);
            } else {
                item.updateContent(cursor);
            }
            return item;
        }
    }

    /**
     * Watches a MediaStore URI: dirty from the start and after every change it reports, and
     * tells its set that the content changed.
     */
    static class MediaStoreNotifier extends ContentObserver {
        private final AtomicBoolean mContentDirty = new AtomicBoolean(true);
        private final MediaSet mSet;

        MediaStoreNotifier(MediaSet set, Uri uri, GalleryApp application) {
            super(null);
            mSet = set;
            application.getContentResolver().registerContentObserver(uri, true, this);
        }

        /** True once after each change. */
        boolean isDirty() {
            return mContentDirty.compareAndSet(true, false);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mContentDirty.compareAndSet(false, true)) {
                mSet.notifyContentChanged();
            }
        }
    }
}
