package im.memori.hidely.data;

import java.util.Comparator;

/**
 * One album made of several (the image and the video album of one bucket).
 */
public class LocalMergeAlbum extends MediaSet {

    public LocalMergeAlbum(Path path, Comparator<MediaItem> comparator, MediaSet[] mediaSets,
            int bucketId) {
        super(path, nextVersionNumber());
    }
}
