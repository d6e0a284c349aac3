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

    // the columns LocalMediaItem reads, then the orientation
    static final String[] PROJECTION = {
            ImageColumns._ID,
            ImageColumns.MIME_TYPE,
            ImageColumns.LATITUDE,
            ImageColumns.LONGITUDE,
            ImageColumns.DATE_TAKEN,
            ImageColumns.DATA,
            ImageColumns.BUCKET_ID,
            ImageColumns.SIZE,
            ImageColumns.WIDTH,
            ImageColumns.HEIGHT,
            ImageColumns.ORIENTATION,
    };

    private static final int INDEX_ORIENTATION = 10;

    private int rotation;

    /** An item from a MediaStore row; with a null cursor the caller fills the fields. */
    public LocalImage(Path path, GalleryApp application, Cursor cursor) {
        super(path, nextVersionNumber());
        if (cursor != null) updateFromCursor(cursor);
    }

    /** The item for MediaStore image row id; throws when there is no such row. */
    public LocalImage(Path path, GalleryApp application, int id) {
        super(path, nextVersionNumber());
        loadRow(application, Images.Media.EXTERNAL_CONTENT_URI, PROJECTION, id);
    }

    @Override
    protected boolean updateFromCursor(Cursor cursor) {
        int oldRotation = rotation;
        boolean changed = super.updateFromCursor(cursor);
        rotation = cursor.getInt(INDEX_ORIENTATION);
        return changed || oldRotation != rotation;
    }
}
