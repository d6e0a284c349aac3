package im.memori.hidely.data;

import android.database.Cursor;
import android.net.Uri;

import im.memori.hidely.app.GalleryApp;

import java.util.Arrays;

/**
 * A media item stored on the device, with the values MediaStore keeps for it.
 */
public abstract class LocalMediaItem extends MediaItem {
    public int id;
    public String mimeType;
    public long fileSize;
    public double latitude;
    public double longitude;
    public long dateTakenInMs;
    public String filePath;
    public int bucketId;
    public int width;
    public int height;

    public LocalMediaItem(Path path, long version) {
        super(path, version);
    }

    @Override
    public long getDateInMs() {
        return dateTakenInMs;
    }

    public int getBucketId() {
        return bucketId;
    }

    /** Fills the item from MediaStore row id of baseUri; throws when there is no such row. */
    protected void loadRow(GalleryApp application, Uri baseUri, String[] projection, int id) {
        Cursor cursor = application.getContentResolver().query(baseUri, projection, "_id=?",
                new String[] {String.valueOf(id)}, null);
        if (cursor == null) {
            throw new RuntimeException("cannot get cursor for: " + mPath);
        }
        try {
            if (!cursor.moveToNext()) {
                throw new RuntimeException("cannot find data for: " + mPath);
            }
            updateFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Takes the row's values, in the column order that LocalImage and LocalVideo project (id,
     * mime type, latitude, longitude, date taken, data, bucket id, size, width, height); true when
     * any of them differed from the item's.
     */
    protected boolean updateFromCursor(Cursor cursor) {
        Object[] old = {id, mimeType, latitude, longitude, dateTakenInMs, filePath, bucketId,
                fileSize, width, height};
        id = cursor.getInt(0);
        mimeType = cursor.getString(1);
        latitude = cursor.getDouble(2);
        longitude = cursor.getDouble(3);
        dateTakenInMs = cursor.getLong(4);
        filePath = cursor.getString(5);
        bucketId = cursor.getInt(6);
        fileSize = cursor.getLong(7);
        width = cursor.getInt(8);
        height = cursor.getInt(9);
        return !Arrays.equals(old, new Object[] {id, mimeType, latitude, longitude, dateTakenInMs,
                filePath, bucketId, fileSize, width, height});
    }
}
