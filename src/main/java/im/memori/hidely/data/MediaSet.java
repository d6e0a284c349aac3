package im.memori.hidely.data;

import java.util.ArrayList;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A set of media items (an album) or of other sets. Pages listen to it through ContentListener and
 * call reload() to learn whether the content changed (a new data version).
 */
public abstract class MediaSet extends MediaObject {

    public interface ItemConsumer {
        public void consume(int index, MediaItem item);
    }

    private final WeakHashMap<ContentListener, Object> mListeners =
            new WeakHashMap<ContentListener, Object>();

    public MediaSet(Path path, long version) {
        super(path, version);
    }

    /** The number of items directly in this set; a set of sets holds none. */
    public int getMediaItemCount() {
        return 0;
    }

    /** Up to count items from position start; a set of sets holds none. */
    public ArrayList<MediaItem> getMediaItem(int start, int count) {
        return new ArrayList<MediaItem>();
    }

    public String getName() {
        throw new UnsupportedOperationException("getName: " + mPath);
    }

    /** Brings the set up to date and returns its data version. */
    public long reload() {
        throw new UnsupportedOperationException("reload: " + mPath);
    }

    public boolean isLeafAlbum() {
        return false;
    }

    public void addContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }

    public void removeContentListener(ContentListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /** Tells every listener that the content is out of date. */
    public void notifyContentChanged() {
        ContentListener[] listeners;
        synchronized (mListeners) {
            Set<ContentListener> keys = mListeners.keySet();
            listeners = keys.toArray(new ContentListener[keys.size()]);
        }
        for (ContentListener listener : listeners) {
            listener.onContentDirty();
        }
    }
}
