package im.memori.hidely.data;

import android.database.Cursor;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

import im.memori.hidely.app.GalleryApp;

/**
 * A photo in the device's MediaStore, filled from its row.
 */
public class LocalImage extends LocalMediaItem {
    public static final Path ITEM_PATH = Path.fromString("/local/image/item");

    static final String[] PROJECTION = {
            ImageColumns._ID,           // 0
            ImageColumns.MIME_TYPE,     // 1
            ImageColumns.LATITUDE,      // 2
            ImageColumns.LONGITUDE,     // 3
            ImageColumns.DATE_TAKEN,    // 4
            ImageColumns.DATA,          // 5
            ImageColumns.ORIENTATION,   // 6
            ImageColumns.BUCKET_ID,     // 7
            ImageColumns.SIZE,          // 8
            ImageColumns.WIDTH,         // 9
            ImageColumns.HEIGHT,        // 10
    };

    private static final int INDEX_ID = 0;
    private static final int INDEX_MIME_TYPE = 1;
    private static final int INDEX_LATITUDE = 2;
    private static final int INDEX_LONGITUDE = 3;
    private static final int INDEX_DATE_TAKEN = 4;
    private static final int INDEX_DATA = 5;
    private static final int INDEX_ORIENTATION = 6;
    private static final int INDEX_BUCKET_ID = 7;
    private static final int INDEX_SIZE = 8;
    private static final int INDEX_WIDTH = 9;
    private static final int INDEX_HEIGHT = 10;

    private int rotation;

    /** An item from a MediaStore row; with a null cursor the caller fills the fields. */
    public LocalImage(Path path, GalleryApp application, Cursor cursor) {
        super(path, nextVersionNumber());
        if (cursor != null) loadFromCursor(cursor);
    }

    /** The item for MediaStore image row id; throws when there is no such row. */
    public LocalImage(Path path, GalleryApp application, int id) {
        super(path, nextVersionNumber());
        loadRow(application, Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, id);
    }

    private void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(INDEX_ID);
        mimeType = cursor.getString(INDEX_MIME_TYPE);
        latitude = cursor.getDouble(INDEX_LATITUDE);
        longitude = cursor.getDouble(INDEX_LONGITUDE);
        dateTakenInMs = cursor.getLong(INDEX_DATE_TAKEN);
        filePath = cursor.getString(INDEX_DATA);
        rotation = cursor.getInt(INDEX_ORIENTATION);
        bucketId = cursor.getInt(INDEX_BUCKET_ID);
        fileSize = cursor.getLong(INDEX_SIZE);
        width = cursor.getInt(INDEX_WIDTH);
        height = cursor.getInt(INDEX_HEIGHT);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        int oldId = id;
        String oldMime = mimeType;
        double oldLat = latitude;
        double oldLng = longitude;
        long oldDate = dateTakenInMs;
        String oldPath = filePath;
        int oldRotation = rotation;
        int oldBucket = bucketId;
        long oldSize = fileSize;
        int oldWidth = width;
        int oldHeight = height;
        loadFromCursor(cursor);
        return oldId != id || !equal(oldMime, mimeType) || oldLat != latitude
                || oldLng != longitude || oldDate != dateTakenInMs || !equal(oldPath, filePath)
                || oldRotation != rotation || oldBucket != bucketId || oldSize != fileSize
                || oldWidth != width || oldHeight != height;
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
