package im.memori.hidely.data;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of everything a Path can name. mDataVersion changes whenever the object's content does, so
 * callers can tell whether to reload.
 */
public abstract class MediaObject {
    public static final int MEDIA_TYPE_UNKNOWN = 1;

    private static final AtomicLong sVersionSerial = new AtomicLong(0);

    protected final Path mPath;
    protected long mDataVersion;

    public MediaObject(Path path, long version) {
        mPath = path;
        mDataVersion = version;
    }

    public static long nextVersionNumber() {
        return sVersionSerial.incrementAndGet();
    }

    public Path getPath() {
        return mPath;
    }

    /** A bit set of the operations the object allows; the base object allows none. */
    public int getSupportedOperations() {
        return 0;
    }

    public void delete() {
        throw new UnsupportedOperationException("delete: " + mPath);
    }

    public void rotate(int degrees) {
        throw new UnsupportedOperationException("rotate: " + mPath);
    }

    public Uri getContentUri() {
        throw new UnsupportedOperationException("getContentUri: " + mPath);
    }

    public int getMediaType() {
        return MEDIA_TYPE_UNKNOWN;
    }

    public MediaDetails getDetails() {
        MediaDetails details = new MediaDetails();
        details.addDetail(MediaDetails.INDEX_PATH, mPath.toString());
        return details;
    }
}
