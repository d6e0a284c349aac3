package im.memori.hidely.data;

import android.database.Cursor;

import im.memori.hidely.util.GalleryUtils;

/**
 * A media item stored on the device, with the values MediaStore keeps for it.
 */
public abstract class LocalMediaItem extends MediaItem {
    public int id;
    public String mimeType;
    public long fileSize;
    public double latitude = 0;
    public double longitude = 0;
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

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public int getBucketId() {
        return bucketId;
    }

    @Override
    public MediaDetails getDetails() {
        MediaDetails details = super.getDetails();
        details.addDetail(MediaDetails.INDEX_PATH, filePath);
        if (mimeType != null) details.addDetail(MediaDetails.INDEX_MIMETYPE, mimeType);
        details.addDetail(MediaDetails.INDEX_DATETIME, Long.valueOf(dateTakenInMs));
        if (width != 0 && height != 0) {
            details.addDetail(MediaDetails.INDEX_WIDTH, Integer.valueOf(width));
            details.addDetail(MediaDetails.INDEX_HEIGHT, Integer.valueOf(height));
        }
        if (GalleryUtils.isValidLocation(latitude, longitude)) {
            details.addDetail(MediaDetails.INDEX_LOCATION, new double[] {latitude, longitude});
        }
        if (fileSize > 0) details.addDetail(MediaDetails.INDEX_SIZE, Long.valueOf(fileSize));
        return details;
    }

    /** Takes the row's values; true when any of them differed from the item's. */
    protected abstract boolean updateFromCursor(Cursor cursor);

    /** Updates the item from its MediaStore row and gives it a new version if anything changed. */
    void updateContent(Cursor cursor) {
        if (updateFromCursor(cursor)) {
            mDataVersion = nextVersionNumber();
        }
    }
}
