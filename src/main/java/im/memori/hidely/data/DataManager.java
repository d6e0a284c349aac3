package im.memori.hidely.data;

import android.net.Uri;

import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.app.Log;
import im.memori.hidely.extras.HidelyDataManager;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Turns paths and content URIs into media objects through the registered MediaSources, and keeps
 * each object made on its Path so the same path gives the same object while it is in use.
 */
public class DataManager {
    private static final String TAG = "DataManager";

    // Guards object creation and the path cache.
    public static final Object LOCK = new Object();

    /** Newest first by date taken. */
    public static final Comparator<MediaItem> sDateTakenComparator = new DateTakenComparator();

    private static class DateTakenComparator implements Comparator<MediaItem> {
        @Override
        public int compare(MediaItem item1, MediaItem item2) {
            long t1 = item1.getDateInMs();
            long t2 = item2.getDateInMs();
            return t1 < t2 ? 1 : (t1 == t2 ? 0 : -1);
        }
    }

    private final GalleryApp mApplication;
    private final HashMap<String, MediaSource> mSourceMap = new HashMap<String, MediaSource>();
    private int mActiveCount = 0;

    public DataManager(GalleryApp application) {
        mApplication = application;
    }

    public synchronized void initializeSourceMap() {
        MediaSource source = new LocalSource(mApplication);
        mSourceMap.put(source.getPrefix(), source);
    }

    /**
     * The object for the path, made by the source of the path's prefix. Null when no source has
     * that prefix; a source's own error for a path it can't make (LocalSource throws) is passed on.
     */
    public MediaObject getMediaObject(Path path) {
        synchronized (LOCK) {
            MediaObject obj = path.getObject();
            if (obj != null) return obj;

            MediaSource source;
            synchronized (this) {
                source = mSourceMap.get(path.getPrefix());
            }
            if (source == null) {
                Log.w(TAG, "cannot find media source for path: " + path);
                return null;
            }
            obj = source.createMediaObject(path);
            path.setObject(obj);
            return obj;
        }
    }

    public MediaObject getMediaObject(String s) {
        return getMediaObject(Path.fromString(s));
    }

    public MediaSet getMediaSet(String s) {
        return (MediaSet) getMediaObject(s);
    }

    /** The path for a content URI, from the first source that knows it; null when none does. */
    public synchronized Path findPathByUri(Uri uri, String type) {
        for (MediaSource source : mSourceMap.values()) {
            Path path = source.findPathByUri(uri, type);
            if (path != null) return path;
        }
        return null;
    }

    /** Tells the vault's listeners that something was deleted. */
    public void broadcastLocalDeletion() {
        HidelyDataManager.getInstance().fireDataChanged();
    }

    /** Resumes the sources on the first resume; pairs with pause. */
    public synchronized void resume() {
        if (++mActiveCount == 1) {
            for (MediaSource source : mSourceMap.values()) {
                source.resume();
            }
        }
    }

    /** Pauses the sources when the last resume is paired. */
    public synchronized void pause() {
        if (--mActiveCount == 0) {
            for (MediaSource source : mSourceMap.values()) {
                source.pause();
            }
        }
    }
}
