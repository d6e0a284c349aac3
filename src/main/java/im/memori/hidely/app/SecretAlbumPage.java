package im.memori.hidely.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import im.memori.hidely.common.BitmapUtils;
import im.memori.hidely.data.ContentListener;
import im.memori.hidely.data.HidelyBitmapRegionDecoder;
import im.memori.hidely.data.LocalHidelyImage;
import im.memori.hidely.data.MediaItem;
import im.memori.hidely.data.MediaSet;
import im.memori.hidely.ui.GLRoot;
import im.memori.hidely.util.Future;
import im.memori.hidely.util.FutureListener;
import im.memori.hidely.util.ThreadPool.Job;
import im.memori.hidely.util.ThreadPool.JobContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The album of hidden photos: its items as a grid of thumbnails, newest first, in the gallery's
 * GL root. A tap shows one photo at its own size over the grid; Back closes it again. The album
 * is read on the app's thread pool, and read again whenever its content turns dirty.
 */
public class SecretAlbumPage extends ActivityState implements LoadingListener {
    private static final String TAG = "SecretAlbumPage";
    public static final String KEY_MEDIA_PATH = "media-path";

    private static final int COLUMNS_PORTRAIT = 4;
    private static final int COLUMNS_LANDSCAPE = 6;
    private static final int SPACING_DP = 2;
    // Canvas refuses to draw bitmaps above 100 MB.
    private static final long MAX_BITMAP_BYTES = 100L * 1024 * 1024;
    private static final long INVALID_VERSION = -1;

    private MediaSet mMediaSet;
    private Handler mHandler;

    private FrameLayout mRootPane;
    private GridView mGridView;
    private ImageView mPhotoView;
    private ProgressBar mProgress;
    private ThumbnailAdapter mAdapter;

    private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private long mLoadedVersion = INVALID_VERSION;
    private Future<LoadResult> mLoadTask;
    private boolean mReloadPending = false;

    private LruCache<String, Bitmap> mThumbCache;
    private final HashMap<String, Future<Bitmap>> mThumbTasks = new HashMap<String, Future<Bitmap>>();

    private MediaItem mViewingItem;
    private Future<Bitmap> mPhotoTask;

    private final ContentListener mContentListener = new ContentListener() {
        @Override
        public void onContentDirty() {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        reload();
                    }
                }
            });
        }
    };

    private static class LoadResult {
        final long version;
        final ArrayList<MediaItem> items;

        LoadResult(long version, ArrayList<MediaItem> items) {
            this.version = version;
            this.items = items;
        }
    }

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        String mediaPath = data.getString(KEY_MEDIA_PATH);
        mMediaSet = mActivity.getDataManager().getMediaSet(mediaPath);
        if (mMediaSet == null) {
            throw new IllegalArgumentException("no media set for " + mediaPath);
        }
        mHandler = new Handler(mActivity.getMainLooper());

        int cacheKb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, Integer.MAX_VALUE);
        mThumbCache = new LruCache<String, Bitmap>(cacheKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };

        Context context = mActivity.getAndroidContext();
        int spacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density + 0.5f);

        mRootPane = new FrameLayout(context);

        mGridView = new GridView(context);
        mGridView.setHorizontalSpacing(spacing);
        mGridView.setVerticalSpacing(spacing);
        mGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mGridView.setNumColumns(columnsFor(context.getResources().getConfiguration()));
        mAdapter = new ThumbnailAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mItems.size()) {
                    showPhoto(mItems.get(position));
                }
            }
        });
        mRootPane.addView(mGridView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mPhotoView = new ImageView(context);
        mPhotoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mPhotoView.setBackgroundColor(Color.BLACK);
        // the photo covers the grid: taps on it must not reach the thumbnails below
        mPhotoView.setClickable(true);
        mPhotoView.setVisibility(View.GONE);
        mRootPane.addView(mPhotoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mProgress = new ProgressBar(context);
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.GONE);
        mRootPane.addView(mProgress, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
    }

    @Override
    protected void onResume() {
        GLRoot root = mActivity.getGLRoot();
        if (root != null) {
            root.setContentPane(mRootPane);
        }
        mMediaSet.addContentListener(mContentListener);
        // thumbnails whose decoding a pause cancelled are asked for again
        mAdapter.notifyDataSetChanged();
        reload();
    }

    @Override
    protected void onPause() {
        mMediaSet.removeContentListener(mContentListener);
        if (mLoadTask != null) {
            mLoadTask.cancel();
            mLoadTask = null;
        }
        mReloadPending = false;
        for (Future<Bitmap> task : mThumbTasks.values()) {
            task.cancel();
        }
        mThumbTasks.clear();
        if (mPhotoTask != null) {
            mPhotoTask.cancel();
            mPhotoTask = null;
        }
        mProgress.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        GLRoot root = mActivity.getGLRoot();
        if (root != null && mRootPane.getParent() == root) {
            root.setContentPane(null);
        }
        mThumbCache.evictAll();
        mPhotoView.setImageBitmap(null);
    }

    @Override
    protected void onBackPressed() {
        if (mViewingItem != null) {
            hidePhoto();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        mGridView.setNumColumns(columnsFor(config));
    }

    private static int columnsFor(Configuration config) {
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? COLUMNS_LANDSCAPE : COLUMNS_PORTRAIT;
    }

    // Runs r on the main thread while holding the root's render lock.
    private void runOnUi(final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                GLRoot root = mActivity.getGLRoot();
                if (root != null) {
                    root.lockRenderThread();
                }
                try {
                    r.run();
                } finally {
                    if (root != null) {
                        root.unlockRenderThread();
                    }
                }
            }
        });
    }

    /**
     * Reads the album again off the main thread; a reload asked for while one runs follows it.
     */
    private void reload() {
        if (mLoadTask != null) {
            mReloadPending = true;
            return;
        }
        onLoadingStarted();
        final MediaSet set = mMediaSet;
        mLoadTask = mActivity.getThreadPool().submit(new Job<LoadResult>() {
            @Override
            public LoadResult run(JobContext jc) {
                long version = set.reload();
                int count = set.getMediaItemCount();
                ArrayList<MediaItem> items = count > 0
                        ? set.getMediaItem(0, count) : new ArrayList<MediaItem>();
                return new LoadResult(version, items);
            }
        }, new FutureListener<LoadResult>() {
            @Override
            public void onFutureDone(final Future<LoadResult> future) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        onLoadDone(future);
                    }
                });
            }
        });
    }

    private void onLoadDone(Future<LoadResult> future) {
        if (future != mLoadTask) {
            // cancelled by onPause
            return;
        }
        mLoadTask = null;
        LoadResult result = future.get();
        if (result == null) {
            Log.w(TAG, "cannot read the album " + mMediaSet.getPath());
        } else if (result.version != mLoadedVersion || result.items.size() != mItems.size()) {
            mLoadedVersion = result.version;
            mItems = result.items;
            mAdapter.notifyDataSetChanged();
        }
        onLoadingFinished();
        if (mReloadPending) {
            mReloadPending = false;
            reload();
        }
    }

    @Override
    public void onLoadingStarted() {
        // the spinner shows only while there is nothing else to look at
        if (mItems.isEmpty() && mViewingItem == null) {
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadingFinished() {
        if (mViewingItem == null) {
            mProgress.setVisibility(View.GONE);
        }
        if (mActivity instanceof GalleryFragment) {
            ((GalleryFragment) mActivity).setEmptyGallery(mItems.isEmpty());
        }
    }

    private static String keyOf(MediaItem item) {
        return item.getPath().toString() + "#" + item.getDataVersion();
    }

    private void requestThumbnail(MediaItem item, final String key) {
        if (mThumbTasks.containsKey(key) || !isResumed()) {
            return;
        }
        Future<Bitmap> task = mActivity.getThreadPool().submit(
                item.requestImage(MediaItem.TYPE_MICROTHUMBNAIL), new FutureListener<Bitmap>() {
                    @Override
                    public void onFutureDone(final Future<Bitmap> future) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                onThumbnailDone(key, future);
                            }
                        });
                    }
                });
        mThumbTasks.put(key, task);
    }

    private void onThumbnailDone(String key, Future<Bitmap> future) {
        if (mThumbTasks.get(key) != future) {
            return;
        }
        mThumbTasks.remove(key);
        Bitmap bitmap = future.get();
        if (bitmap == null) {
            Log.w(TAG, "cannot decode the thumbnail of " + key);
            return;
        }
        mThumbCache.put(key, bitmap);
        for (int i = 0; i < mGridView.getChildCount(); i++) {
            View child = mGridView.getChildAt(i);
            if (key.equals(child.getTag())) {
                ((ImageView) child).setImageBitmap(bitmap);
            }
        }
    }

    private class ThumbnailAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new SquareImageView(parent.getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setBackgroundColor(Color.DKGRAY);
            }
            MediaItem item = mItems.get(position);
            String key = keyOf(item);
            view.setTag(key);
            Bitmap bitmap = mThumbCache.get(key);
            view.setImageBitmap(bitmap);
            if (bitmap == null) {
                requestThumbnail(item, key);
            }
            return view;
        }
    }

    // A grid cell as high as it is wide.
    private static class SquareImageView extends ImageView {
        SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private void showPhoto(MediaItem item) {
        if (mPhotoTask != null) {
            mPhotoTask.cancel();
        }
        mViewingItem = item;
        // the thumbnail stands in until the original is decoded
        mPhotoView.setImageBitmap(mThumbCache.get(keyOf(item)));
        mPhotoView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        mPhotoTask = mActivity.getThreadPool().submit(new FullImageJob(item),
                new FutureListener<Bitmap>() {
                    @Override
                    public void onFutureDone(final Future<Bitmap> future) {
                        runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                onPhotoDone(future);
                            }
                        });
                    }
                });
    }

    private void onPhotoDone(Future<Bitmap> future) {
        if (future != mPhotoTask) {
            return;
        }
        mPhotoTask = null;
        mProgress.setVisibility(View.GONE);
        Bitmap bitmap = future.get();
        if (bitmap == null) {
            Log.w(TAG, "cannot decode the photo " + mViewingItem.getPath());
            return;
        }
        mPhotoView.setImageBitmap(bitmap);
    }

    private void hidePhoto() {
        if (mPhotoTask != null) {
            mPhotoTask.cancel();
            mPhotoTask = null;
        }
        mViewingItem = null;
        mPhotoView.setVisibility(View.GONE);
        mPhotoView.setImageBitmap(null);
        mProgress.setVisibility(View.GONE);
    }

    /**
     * The smallest power of two that keeps a w x h ARGB bitmap within what memory and Canvas
     * allow: 1 for any photo of a usual size.
     */
    static int sampleSizeFor(int width, int height) {
        long maxBytes = Math.min(Runtime.getRuntime().maxMemory() / 4, MAX_BITMAP_BYTES);
        int sample = 1;
        while ((long) (width / sample) * (height / sample) * 4 > maxBytes) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Decodes a photo's original whole, at its own size, turned upright.
     */
    private static class FullImageJob implements Job<Bitmap> {
        private final MediaItem mItem;

        FullImageJob(MediaItem item) {
            mItem = item;
        }

        @Override
        public Bitmap run(JobContext jc) {
            BitmapRegionDecoder decoder;
            int rotation;
            if (mItem instanceof LocalHidelyImage) {
                HidelyBitmapRegionDecoder hidelyDecoder =
                        ((LocalHidelyImage) mItem).requestHidelyLargeImage().run(jc);
                if (hidelyDecoder == null) {
                    return null;
                }
                decoder = hidelyDecoder.getBitmapRegionDecoder();
                rotation = hidelyDecoder.getRotation();
            } else {
                decoder = mItem.requestLargeImage().run(jc);
                rotation = mItem.getFullImageRotation();
            }
            if (decoder == null) {
                return null;
            }
            try {
                if (jc.isCancelled()) {
                    return null;
                }
                int width = decoder.getWidth();
                int height = decoder.getHeight();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inSampleSize = sampleSizeFor(width, height);
                Bitmap bitmap = decoder.decodeRegion(new Rect(0, 0, width, height), options);
                return BitmapUtils.rotateBitmap(bitmap, rotation, true);
            } finally {
                decoder.recycle();
            }
        }
    }
}
