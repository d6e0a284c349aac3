package im.memori.hidely.data;

import java.util.Comparator;

/**
 * One album made of several (the image and the video album of one bucket).
 */
public class LocalMergeAlbum extends MediaSet {
    private final MediaSet[] mSources;
    private final int mBucketId;
    private final long[] mSourceVersions;

    public LocalMergeAlbum(Path path, Comparator<MediaItem> comparator, MediaSet[] mediaSets,
            int bucketId) {
        super(path, nextVersionNumber());
        mSources = mediaSets;
        mBucketId = bucketId;
        // 0 is no version: the first reload always gives a new one.
        mSourceVersions = new long[mediaSets.length];
    }

    /** The name of the first source that has one (the bucket's name). */
    @Override
    public String getName() {
        for (MediaSet set : mSources) {
            String name = set.getName();
            if (name != null && name.length() > 0) return name;
        }
        return String.valueOf(mBucketId);
    }

    /** Reloads every source; a new version when any source's version changed. */
    @Override
    public synchronized long reload() {
        boolean changed = false;
        for (int i = 0; i < mSources.length; i++) {
            long version = mSources[i].reload();
            if (version != mSourceVersions[i]) {
                mSourceVersions[i] = version;
                changed = true;
            }
        }
        if (changed) mDataVersion = nextVersionNumber();
        return mDataVersion;
    }
}
