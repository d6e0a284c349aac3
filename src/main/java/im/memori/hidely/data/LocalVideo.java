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

    // the columns LocalMediaItem reads
    static final String[] PROJECTION = {
            VideoColumns._ID,
            VideoColumns.MIME_TYPE,
            VideoColumns.LATITUDE,
            VideoColumns.LONGITUDE,
            VideoColumns.DATE_TAKEN,
            VideoColumns.DATA,
            VideoColumns.BUCKET_ID,
            VideoColumns.SIZE,
            VideoColumns.WIDTH,
            VideoColumns.HEIGHT,
    };

    /** An item from a MediaStore row. */
    LocalVideo(Path path, GalleryApp application, Cursor cursor) {
        super(path, nextVersionNumber());
        updateFromCursor(cursor);
    }

    /** The item for MediaStore video row id; throws when there is no such row. */
    public LocalVideo(Path path, GalleryApp application, int id) {
        super(path, nextVersionNumber());
        loadRow(application, Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, id);
    }
}
