package im.memori.hidely.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;

import im.memori.hidely.app.GalleryApp;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The photos (or videos) of one MediaStore bucket; bucket id -1 stands for all of them.
 */
public class LocalAlbum extends MediaSet {

    public LocalAlbum(Path path, GalleryApp application, int bucketId, boolean isImage) {
        super(path, nextVersionNumber());
    }

    /**
     * The items for the given MediaStore ids, in the same order; null where an id has no row.
     * Items already made for a path are updated from their row rather than made again.
     */
    public static MediaItem[] getMediaItemById(GalleryApp application, boolean isImage,
            ArrayList<Integer> ids) {
        // LocalSource hands the ids in ascending order: the first and last bound the query.
        MediaItem[] result = new MediaItem[ids.size()];
        HashMap<Integer, Integer> positions = new HashMap<Integer, Integer>();
        for (int i = 0; i < ids.size(); i++) {
            positions.put(ids.get(i), i);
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
                new String[] {String.valueOf(ids.get(0)), String.valueOf(ids.get(ids.size() - 1))},
                null);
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
            } else if (item.updateFromCursor(cursor)) {
                item.mDataVersion = nextVersionNumber();
            }
            return item;
        }
    }
}
