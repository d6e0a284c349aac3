package im.memori.hidely.data;

import android.net.Uri;
import android.provider.MediaStore;

import im.memori.hidely.app.GalleryApp;

/**
 * The set of the device's local albums: "/local/image" (photo buckets), "/local/video" (video
 * buckets) or "/local/all" (both).
 */
public class LocalAlbumSet extends MediaSet {
    public static final Path PATH_IMAGE = Path.fromString("/local/image");
    public static final Path PATH_VIDEO = Path.fromString("/local/video");

    private final LocalAlbum.MediaStoreNotifier mNotifier;

    public LocalAlbumSet(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
        Uri watched;
        if (path == PATH_IMAGE) {
            watched = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (path == PATH_VIDEO) {
            watched = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else {
            watched = MediaStore.Files.getContentUri("external");
        }
        mNotifier = new LocalAlbum.MediaStoreNotifier(watched, application);
    }

    /** The kind of media the set holds: "image", "video" or "all". */
    @Override
    public String getName() {
        return mPath.getSuffix();
    }

    /** A new version once MediaStore reported a change since the last reload. */
    @Override
    public synchronized long reload() {
        if (mNotifier.isDirty()) {
            mDataVersion = nextVersionNumber();
        }
        return mDataVersion;
    }
}
