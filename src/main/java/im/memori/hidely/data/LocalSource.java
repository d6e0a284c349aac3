/*
 * Resolves local-source paths and media content URIs to gallery media objects, and fetches local
 * images and videos in batches. A PathMatcher maps path strings and a UriMatcher maps content URIs
 * onto one shared set of integer codes. findPathByUri turns a URI into a path, and
 * createMediaObject turns a path into an album set, album, merged album or single item.
 * mapMediaItems splits requested items by type and fetches each type in id-sorted batches. resume
 * must run before pause, since pause releases the provider client that resume acquires.
 */
package im.memori.hidely.data;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.UriMatcher;
import android.net.Uri;

import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.app.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalSource extends MediaSource {
    private static final String TAG = "LocalSource";
    private static final int NO_MATCH = -1;

    //以下通过path匹配到对应路径的数据
    private static final int LOCAL_IMAGE_ALBUMSET = 0;
    private static final int LOCAL_VIDEO_ALBUMSET = 1;
    private static final int LOCAL_IMAGE_ALBUM = 2;
    private static final int LOCAL_VIDEO_ALBUM = 3;
    private static final int LOCAL_IMAGE_ITEM = 4;
    private static final int LOCAL_VIDEO_ITEM = 5;
    private static final int LOCAL_ALL_ALBUMSET = 6;
    private static final int LOCAL_ALL_ALBUM = 7;
    private static final int LOCAL_ALL_MEDIAS = 8;
    private static final int LOCAL_HIDELY_IMAGE_ONLY = 9;

    //uri中mediaTypes参数对应的媒体类型
    private static final int MEDIA_TYPE_ALL = 0;
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 4;
    public static final String KEY_BUCKET_ID = "bucketId";

    /**
     * Returns NO_MATCH for URIs that fit no registered pattern, and findPathByUri then leaves its
     * result null.
     */
    private final UriMatcher mUriMatcher = new UriMatcher(NO_MATCH);

    private GalleryApp mApplication;
    private PathMatcher mMatcher;
    private ContentProviderClient mClient;

    public LocalSource(GalleryApp context) {
        super("local");
        mApplication = context;
        mMatcher = new PathMatcher();

        // Wildcard segments in these patterns are read back as an int through getIntVar(0) in
        // createMediaObject, as the bucket id for albums and the row id for items.
        mMatcher.add("/local/image", LOCAL_IMAGE_ALBUMSET);
        mMatcher.add("/local/video", LOCAL_VIDEO_ALBUMSET);
        mMatcher.add("/local/all", LOCAL_ALL_ALBUMSET);
        mMatcher.add("/local/image/*", LOCAL_IMAGE_ALBUM);
        mMatcher.add("/local/video/*", LOCAL_VIDEO_ALBUM);
        mMatcher.add("/local/all/*", LOCAL_ALL_ALBUM);
        mMatcher.add("/local/all/medias", LOCAL_ALL_MEDIAS);

        //根据ID找对应的图片、视频
        mMatcher.add("/local/image/item/*", LOCAL_IMAGE_ITEM);
        mMatcher.add("/local/video/item/*", LOCAL_VIDEO_ITEM);

        //hidely目录
        mMatcher.add("/local/hidely/image", LOCAL_HIDELY_IMAGE_ONLY);

        // The # wildcard matches only numeric segments, so an item URI that reaches findPathByUri
        // ends in a number.
        mUriMatcher.addURI("media", "external/images/media/#", LOCAL_IMAGE_ITEM);
        mUriMatcher.addURI("media", "external/video/media/#", LOCAL_VIDEO_ITEM);

        // Album-level URIs carry no id in their path; getAlbumPath reads the bucket and media type
        // from query parameters instead.
        mUriMatcher.addURI("media", "external/images/media", LOCAL_IMAGE_ALBUM);
        mUriMatcher.addURI("media", "external/video/media", LOCAL_VIDEO_ALBUM);
        mUriMatcher.addURI("media", "external/file", LOCAL_ALL_ALBUM);

        //hidely目录
        // file URIs have an empty authority
        mUriMatcher.addURI("", "/sdcard/Hidely/filecache/*", LOCAL_HIDELY_IMAGE_ONLY);
    }

    @Override
    public MediaObject createMediaObject(Path path) {
        GalleryApp app = mApplication;

        // A path that matches none of the registered patterns falls through to the exception at
        // the end.
        switch (mMatcher.match(path)) {
            case LOCAL_ALL_MEDIAS:
                // The all-medias path gets bucket id -1 with the image flag set.
                return new LocalAlbum(path, app, -1, true);
            case LOCAL_ALL_ALBUMSET:
            case LOCAL_IMAGE_ALBUMSET:
            case LOCAL_VIDEO_ALBUMSET:
                return new LocalAlbumSet(path, mApplication);
            case LOCAL_IMAGE_ALBUM: {
                int bucketId = mMatcher.getIntVar(0);
                return new LocalAlbum(path, mApplication, bucketId, true);
            }
            case LOCAL_VIDEO_ALBUM: {
                int bucketId = mMatcher.getIntVar(0);
                return new LocalAlbum(path, mApplication, bucketId, false);
            }
            case LOCAL_ALL_ALBUM: {
                // Merges the image album and the video album of one bucket, ordered by date taken;
                // for bucket 42 it combines the child 42 of LocalAlbumSet.PATH_IMAGE with the
                // child 42 of LocalAlbumSet.PATH_VIDEO, both fetched through the DataManager.
                int bucketId = mMatcher.getIntVar(0);
                DataManager dataManager = app.getDataManager();
                Path p1 = LocalAlbumSet.PATH_IMAGE.getChild(bucketId);
                Path p2 = LocalAlbumSet.PATH_VIDEO.getChild(bucketId);
                MediaSet set1 = (MediaSet)dataManager.getMediaObject(p1);
                MediaSet set2 = (MediaSet)dataManager.getMediaObject(p2);
                Comparator<MediaItem> comp = DataManager.sDateTakenComparator;
                return new LocalMergeAlbum(path, comp, new MediaSet[] {set1, set2}, bucketId);
            }
            case LOCAL_IMAGE_ITEM: {
                int id = mMatcher.getIntVar(0);
                return new LocalImage(path, mApplication, id);
            }
            case LOCAL_VIDEO_ITEM: {
                int id = mMatcher.getIntVar(0);
                return new LocalVideo(path, mApplication, id);
            }
            case LOCAL_HIDELY_IMAGE_ONLY: {
                return new LocalHidelyAlbum(path, mApplication, true, "Hidely_hdev");
            }

        }
        throw new RuntimeException("bad path: " + path);
    }

    /**
     * Keeps a parsed value only if it has the image bit (1) or the video bit (4) set, and
     * otherwise returns defaultType. For example, "5" returns 5, while "2" and "abc" return the
     * default; null also returns the default, without logging.
     */
    private static int getMediaType(String type, int defaultType) {
        if (type != null) {
            try {
                int value = Integer.parseInt(type);
                if ((value & (MEDIA_TYPE_IMAGE | MEDIA_TYPE_VIDEO)) != 0) return value;
            } catch (NumberFormatException e) {
                Log.w(TAG, "invalid type: " + type, e);
            }
        }
        return defaultType;
    }

    //从Uri的query中通过mediaTypes,bucketId参数获取Path
    private Path getAlbumPath(Uri uri, int defaultMediaType) {
        Log.i("hdev", "getAlbumPath: " + uri.toString() + " defaultType: " + defaultMediaType + " class: " + getClass().getName());
        String mediaTypes = uri.getQueryParameter("mediaTypes");
        int type = getMediaType(mediaTypes, defaultMediaType);

        // A missing bucketId arrives as null, and Integer.parseInt throws NumberFormatException
        // for it, so albums without a numeric bucket id resolve to null.
        String parameter = uri.getQueryParameter(KEY_BUCKET_ID);
        int bucketId;
        try {
            bucketId = Integer.parseInt(parameter);
        } catch (NumberFormatException e) {
            Log.w(TAG, "invalid bucket id: " + parameter, e);
            return null;
        }

        // For example, mediaTypes=4&bucketId=7 gives child 7 of /local/video. A combined value
        // such as 5 matches neither case and gives /local/all/7.
        switch (type) {
            case MEDIA_TYPE_IMAGE:
                return Path.fromString("/local/image").getChild(bucketId);
            case MEDIA_TYPE_VIDEO:
                return Path.fromString("/local/video").getChild(bucketId);
            default:
                return Path.fromString("/local/all").getChild(bucketId);
        }
    }

    @Override
    public Path findPathByUri(Uri uri, String type) {
        // Stays null for unmatched URIs, negative ids, and albums without a usable bucket id.
        Path result = null;
        Log.i("hdev", "findPathByUri uri: " + uri.toString() + " type: " + type);
        try {
            switch (mUriMatcher.match(uri)) {
                case LOCAL_IMAGE_ITEM:
                    // parseId reads the last path segment as a long.
                    long id = ContentUris.parseId(uri);
                    if (id >= 0) result = LocalImage.ITEM_PATH.getChild(id);
                    break;
                case LOCAL_VIDEO_ITEM:
                    id = ContentUris.parseId(uri);
                    if (id >= 0) result = LocalVideo.ITEM_PATH.getChild(id);
                    break;
                case LOCAL_IMAGE_ALBUM:
                    result = getAlbumPath(uri, MEDIA_TYPE_IMAGE);
                    break;
                case LOCAL_VIDEO_ALBUM:
                    result = getAlbumPath(uri, MEDIA_TYPE_VIDEO);
                    break;
                case LOCAL_ALL_ALBUM:
                    result = getAlbumPath(uri, MEDIA_TYPE_ALL);
                    break;
                // The Hidely file-cache pattern resolves like an image album, so it yields a path
                // only when the URI also carries a bucketId query parameter.
                case LOCAL_HIDELY_IMAGE_ONLY:
                    result = getAlbumPath(uri, MEDIA_TYPE_IMAGE);
                    break;
            }
        } catch (NumberFormatException e) {
            // Covers a NumberFormatException from any of the branches, turning it into a null
            // result instead of an exception.
            Log.w(TAG, "uri: " + uri.toString(), e);
        }
        return result;
    }

    @Override
    public Path getDefaultSetOf(Path item) {
        DataManager dataManager = mApplication.getDataManager();
        MediaObject object = dataManager.getMediaObject(item);
        // Only LocalMediaItem objects have a default set: the /local/all album of their bucket.
        // Any other object, or a path that resolves to none, gives null.
        if (object instanceof LocalMediaItem) {
            LocalMediaItem localItem = (LocalMediaItem) object;
            Path parentSetPath = Path.fromString("/local/all");
            return parentSetPath.getChild(String.valueOf(localItem.getBucketId()));
        }
        return null;
    }

    @Override
    public void mapMediaItems(ArrayList<PathId> list,
            MediaSet.ItemConsumer consumer) {
        ArrayList<PathId> imageList = new ArrayList<PathId>();
        ArrayList<PathId> videoList = new ArrayList<PathId>();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            PathId pid = list.get(i);
            // Parents are compared by reference against the two item roots; items under any other
            // parent are dropped and never reach the consumer.
            Path parent = pid.path.getParent();
            if (parent == LocalImage.ITEM_PATH) {
                imageList.add(pid);
            } else if (parent == LocalVideo.ITEM_PATH) {
                videoList.add(pid);
            }
        }
        //将本地的image、video分别加入到consumer中
        processMapMediaItems(imageList, consumer, true);
        processMapMediaItems(videoList, consumer, false);
    }

    /*
   * 从数据库中查询id为中连续的图片或视频
   * */
    private void processMapMediaItems(
            ArrayList<PathId> list, MediaSet.ItemConsumer consumer, boolean isImage) {
        // Sorting by numeric id puts nearby ids next to each other, so each batch below covers a
        // narrow id range.
        Collections.sort(list, sIdComparator);
        int n = list.size();
        int i =0;
        while (i <n ){
            PathId pid = list.get(i);
            ArrayList<Integer> ids = new ArrayList<Integer>();
            // A suffix that is not a decimal int throws NumberFormatException out of this method.
            int startId = Integer.parseInt(pid.path.getSuffix());
            ids.add(startId);
            ++i;
            for (; i < n; ++i) {
                PathId pid2 = list.get(i);

                int nextId = Integer.parseInt(pid2.path.getSuffix());
                // A batch takes ids less than 500 above its first id. For example, 10, 300, 509,
                // 600 give the batches [10, 300, 509] and [600], since 600 - 10 = 590.
                if (nextId - startId < 500) {
                    ids.add(nextId);
                } else {
                    break;
                }
            }

            MediaItem items[] = LocalAlbum.getMediaItemById(
                    mApplication, isImage, ids);
            // j runs over this batch's list indexes, and j - i + ids.size() maps them to 0 ..
            // ids.size()-1, pairing each PathId with the item at the same position as its id in
            // ids.
            for (int j = i - ids.size(); j < i; j++) {
                PathId pid2 = list.get(j);
                consumer.consume(pid2.id, items[j - i + ids.size()]);
            }
        }
    }

    /**
     * Orders suffixes numerically without parsing them. A shorter string sorts first, so "9" comes
     * before "10"; strings of equal length compare character by character, which matches numeric
     * order for non-negative decimal ids without leading zeros.
     */
    private static class IdComparator implements Comparator<PathId> {
        /*
        * 判断两个path的从小到大
        * */
        @Override
        public int compare(PathId pid1, PathId pid2) {
            String s1 = pid1.path.getSuffix();
            String s2 = pid2.path.getSuffix();
            int len1 = s1.length();
            int len2 = s2.length();
            if(len1 < len2) return -1;
            if(len1 > len2) return 1;
            return s1.compareTo(s2);
        }
    }

    public static final Comparator<PathId> sIdComparator = new IdComparator();

    @Override
    public void resume() {
        // Acquires a client for the media authority. pause releases it, so each pause needs a
        // resume before it.
        mClient = mApplication.getContentResolver()
                .acquireContentProviderClient("media");
    }

    @Override
    public void pause() {
        mClient.release();
        // Cleared so that the released client is no longer referenced.
        mClient = null;
    }
}
