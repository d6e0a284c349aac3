package im.memori.hidely.data;

import im.memori.hidely.app.GalleryApp;

/**
 * The set of the device's local albums: "/local/image" (photo buckets), "/local/video" (video
 * buckets) or "/local/all" (both).
 */
public class LocalAlbumSet extends MediaSet {
    public static final Path PATH_IMAGE = Path.fromString("/local/image");
    public static final Path PATH_VIDEO = Path.fromString("/local/video");

    public LocalAlbumSet(Path path, GalleryApp application) {
        super(path, nextVersionNumber());
    }
}
