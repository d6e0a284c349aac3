package im.memori.hidely.data;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Makes the media objects for the paths under one prefix ("/local/..." for prefix "local").
 */
public abstract class MediaSource {
    private final String mPrefix;

    public MediaSource(String prefix) {
        mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    public abstract MediaObject createMediaObject(Path path);

    /** The path of the object a content URI names, or null when this source has none. */
    public Path findPathByUri(Uri uri, String type) {
        return null;
    }

    /** The path of the set an item belongs to by default, or null when this source has none. */
    public Path getDefaultSetOf(Path item) {
        return null;
    }

    /**
     * Hands each listed path's item to the consumer with its id, making objects that are not
     * cached yet. Paths that name no item are skipped.
     */
    public void mapMediaItems(ArrayList<PathId> list, MediaSet.ItemConsumer consumer) {
        int n = list.size();
        for (int i = 0; i < n; i++) {
            PathId pid = list.get(i);
            MediaObject obj;
            synchronized (DataManager.LOCK) {
                obj = pid.path.getObject();
                if (obj == null) {
                    obj = createMediaObject(pid.path);
                    pid.path.setObject(obj);
                }
            }
            if (obj instanceof MediaItem) {
                consumer.consume(pid.id, (MediaItem) obj);
            }
        }
    }

    /** The source starts being used (the gallery is shown). */
    public abstract void resume();

    /** The source stops being used until the next resume. */
    public abstract void pause();

    public static class PathId {
        public PathId(Path path, int id) {
            this.path = path;
            this.id = id;
        }

        public Path path;
        public int id;
    }
}
