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
    public abstract Path findPathByUri(Uri uri, String type);

    /** The path of the set an item belongs to by default, or null when this source has none. */
    public abstract Path getDefaultSetOf(Path item);

    /** Hands each listed path's item to the consumer with its id. */
    public abstract void mapMediaItems(ArrayList<PathId> list, MediaSet.ItemConsumer consumer);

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
