package im.memori.hidely.data;

import android.database.Cursor;
import android.provider.MediaStore.Video;
import android.provider.MediaStore.Video.VideoColumns;

import im.memori.hidely.app.GalleryApp;

/**
 * A video in the device's MediaStore, filled from its row.
 */
public class LocalVideo extends LocalMediaItem {
    public static final Path ITEM_PATH = Path.fromString("/local/video/item");

    static final String[] PROJECTION = {
            VideoColumns._ID,           // 0
            VideoColumns.MIME_TYPE,     // 1
            VideoColumns.LATITUDE,      // 2
            VideoColumns.LONGITUDE,     // 3
            VideoColumns.DATE_TAKEN,    // 4
            VideoColumns.DATA,          // 5
            VideoColumns.BUCKET_ID,     // 6
            VideoColumns.SIZE,          // 7
            VideoColumns.WIDTH,         // 8
            VideoColumns.HEIGHT,        // 9
    };

    private static final int INDEX_ID = 0;
    private static final int INDEX_MIME_TYPE = 1;
    private static final int INDEX_LATITUDE = 2;
    private static final int INDEX_LONGITUDE = 3;
    private static final int INDEX_DATE_TAKEN = 4;
    private static final int INDEX_DATA = 5;
    private static final int INDEX_BUCKET_ID = 6;
    private static final int INDEX_SIZE = 7;
    private static final int INDEX_WIDTH = 8;
    private static final int INDEX_HEIGHT = 9;

    /** An item from a MediaStore row. */
    LocalVideo(Path path, GalleryApp application, Cursor cursor) {
        super(path, nextVersionNumber());
        loadFromCursor(cursor);
    }

    /** The item for MediaStore video row id; throws when there is no such row. */
    public LocalVideo(Path path, GalleryApp application, int id) {
        super(path, nextVersionNumber());
        loadRow(application, Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, id);
    }

    private void loadFromCursor(Cursor cursor) {
        id = cursor.getInt(INDEX_ID);
        mimeType = cursor.getString(INDEX_MIME_TYPE);
        latitude = cursor.getDouble(INDEX_LATITUDE);
        longitude = cursor.getDouble(INDEX_LONGITUDE);
        dateTakenInMs = cursor.getLong(INDEX_DATE_TAKEN);
        filePath = cursor.getString(INDEX_DATA);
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
        int oldBucket = bucketId;
        long oldSize = fileSize;
        int oldWidth = width;
        int oldHeight = height;
        loadFromCursor(cursor);
        return oldId != id || !LocalImage.equal(oldMime, mimeType) || oldLat != latitude
                || oldLng != longitude || oldDate != dateTakenInMs
                || !LocalImage.equal(oldPath, filePath) || oldBucket != bucketId
                || oldSize != fileSize || oldWidth != width || oldHeight != height;
    }
}
