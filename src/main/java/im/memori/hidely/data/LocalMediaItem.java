package im.memori.hidely.data;

import android.database.Cursor;
import android.net.Uri;

import im.memori.hidely.app.GalleryApp;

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

    /** Takes the row's values; true when any of them differed from the item's. */
    protected abstract boolean updateFromCursor(Cursor cursor);
}
