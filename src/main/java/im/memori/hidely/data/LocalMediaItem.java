package im.memori.hidely.data;

import android.database.Cursor;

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

    /** Takes the row's values; true when any of them differed from the item's. */
    protected abstract boolean updateFromCursor(Cursor cursor);
}
