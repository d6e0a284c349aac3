/*
 * Presents the hidden items held by HidelyDataManager as a single leaf album. Paging and counting
 * both read that manager's shared list, but the count is cached in mCachedCount. Only reload
 * clears that cache, and only when the HidelyChangeNotifier created in the constructor reports the
 * set dirty; reload then also issues a new data version. Callers should call reload before
 * getMediaItemCount to see changes made since the last count.
 */
package im.memori.hidely.data;

import android.net.Uri;
import android.util.Log;

import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.extras.HidelyChangeNotifier;
import im.memori.hidely.extras.HidelyDataManager;
import im.memori.hidely.util.GalleryUtils;

import java.util.ArrayList;
import java.util.Comparator;

public class LocalHidelyAlbum extends MediaSet {
    private static final String TAG = "LocalHidelyAlbum";
    private static final int INVALID_COUNT = -1;
    private final GalleryApp mApplication;
    private final HidelyChangeNotifier mNotifier;
    private final Uri mBaseUri;
    private final Path mItemPath;
    private final String mName;
    private final boolean mIsImage;
    private ArrayList<MediaItem> mData;
    /**
     * Holds INVALID_COUNT until getMediaItemCount fills it; reload resets it to INVALID_COUNT so
     * the next count rereads the manager's list.
     */
    private int mCachedCount = INVALID_COUNT;

    public LocalHidelyAlbum(Path path, GalleryApp application, boolean isImage, String name) {
        super(path, nextVersionNumber());
        mApplication = application;
        mIsImage = isImage;
        mName = name;

        // Only image albums expose a content URI, built from this bare file scheme base plus a
        // bucketId query parameter; when mIsImage is false getContentUri returns null.
        mBaseUri = Uri.parse("file://");
        mItemPath = LocalHidelyImage.ITEM_PATH;
        mNotifier = new HidelyChangeNotifier(this, application);
    }

    @Override
    public Uri getContentUri() {
        if (mIsImage)
            return mBaseUri.buildUpon().appendQueryParameter("bucketId", "hidely").build();
        else
            return null;
    }

    @Override
    public ArrayList<MediaItem> getMediaItem(int start, int count) {

        // Range example: start 10, count 20 on a 25-item list gives items 10 to 24. A negative
        // start is raised to 0, an end past the list is cut to its size, and a start past the
        // list gives an empty page.
        ArrayList<MediaItem> items = HidelyDataManager.getInstance().getData();
        int endIndex = start + count;
        if (start < 0) {
            start = 0;
        }
        if (endIndex > items.size()) {
            endIndex = items.size();
        }
        if (start > endIndex) {
            start = endIndex;
        }

        ArrayList<MediaItem> result = new ArrayList<MediaItem>(items.subList(start, endIndex)); // 查询一部分

        return result;
    }

    @Override
    public int getMediaItemCount() {
        // A null list from the manager counts as zero items, while a 25-item list gives 25; either
        // value stays cached until a dirty reload.
        if (mCachedCount == INVALID_COUNT) {
            mData = HidelyDataManager.getInstance().getData();
            mCachedCount = mData != null ? mData.size() : 0;
        }
        Log.i("huoniao", "getMediaItemCount: " + mCachedCount + " size: ");
        return mCachedCount;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public long reload() {
        // The notifier decides staleness; when it is not dirty the old version is returned
        // unchanged and the cached count survives.
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
            mCachedCount = INVALID_COUNT;
        }
        return mDataVersion;
    }

    @Override
    public int getSupportedOperations() {
        // Fixed operation mask for this album, the same whatever items it holds.
        return 1029;
    }

    @Override
    public void delete() {
        GalleryUtils.assertNotInRenderThread();
        // Only announces a local deletion through the data manager; no items are removed here.
        mApplication.getDataManager().broadcastLocalDeletion();
    }

    @Override
    public boolean isLeafAlbum() {
        return true;
    }

    /**
     * Sorts newest first: comparing dates 2000 and 1000 returns -1, so the item dated 2000 comes
     * first. A null on either side compares as equal.
     */
    private static class MediaItemComparator implements Comparator {
        public int compare(Object a, Object b) {
            if (a == null || b == null) return 0;
            MediaItem aa = (MediaItem) a;
            MediaItem bb = (MediaItem) b;
            if (aa.getDateInMs() <  bb.getDateInMs()) {
                return +1;
            } else if(aa.getDateInMs() > bb.getDateInMs()) {
                return -1;
            }
            return 0;
        }
    }

}
