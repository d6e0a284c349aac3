package im.memori.hidely.extras;

import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.data.MediaSet;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tells a MediaSet when the vault's files change (HidelyDataManager.fireDataChanged): marks itself
 * dirty and notifies the set's content listeners. isDirty answers true once per change.
 */
public class HidelyChangeNotifier implements HidelyDataManager.DataChangeListener {
    private final MediaSet mMediaSet;
    private final AtomicBoolean mContentDirty = new AtomicBoolean(false);

    public HidelyChangeNotifier(MediaSet set, GalleryApp app) {
        mMediaSet = set;
        HidelyDataManager.getInstance().addDataChangeListener(this);
    }

    /**
     * True once after a change, then false until the next one.
     */
    public boolean isDirty() {
        return mContentDirty.compareAndSet(true, false);
    }

    @Override
    public void onDataChanged() {
        if (mContentDirty.compareAndSet(false, true)) {
            mMediaSet.notifyContentChanged();
        }
    }
}
