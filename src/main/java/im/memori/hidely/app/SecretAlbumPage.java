/*
 * Shows one media set as a four-column thumbnail grid, with a full-size photo view layered above
 * it in a FrameLayout that is the GL root's content pane. Album reads, thumbnail decodes and the
 * photo decode all run on the app's thread pool. Each result is posted back through a main-looper
 * Handler, so mItems, the thumbnail maps and the views are changed on the main thread. A stale
 * album read or photo decode is dropped by comparing its future with the latest one kept in
 * mLoadTask or mPhotoTask.
 */
package im.memori.hidely.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import im.memori.hidely.common.BitmapUtils;
import im.memori.hidely.data.ContentListener;
import im.memori.hidely.data.HidelyBitmapRegionDecoder;
import im.memori.hidely.data.LocalHidelyImage;
import im.memori.hidely.data.MediaItem;
import im.memori.hidely.data.MediaSet;
import im.memori.hidely.data.Path;
import im.memori.hidely.util.Future;
import im.memori.hidely.util.FutureListener;
import im.memori.hidely.util.ThreadPool.Job;
import im.memori.hidely.util.ThreadPool.JobContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The album of hidden photos: its items as a grid of thumbnails, newest first, in the gallery's
 * GL root. A tap shows one photo at its own size over the grid; Back closes it again. The album
 * is read on the app's thread pool, and read again whenever its content turns dirty.
 */
public class SecretAlbumPage extends ActivityState {
    private static final String TAG = "SecretAlbumPage";
    public static final String KEY_MEDIA_PATH = "media-path";

    private static final int COLUMNS = 4;

    private MediaSet mMediaSet;
    private Handler mHandler;

    private FrameLayout mRootPane;
    private GridView mGridView;
    private ImageView mPhotoView;
    private ThumbnailAdapter mAdapter;

    private ArrayList<MediaItem> mItems = new ArrayList<MediaItem>();
    private Future<ArrayList<MediaItem>> mLoadTask;
    /**
     * Decoded thumbnails by item path; entries stay once made, so a cell scrolled back into view
     * is filled without a new decode.
     */
    private final HashMap<Path, Bitmap> mThumbs = new HashMap<Path, Bitmap>();
    /**
     * Paths whose thumbnail decode is in flight, so repeated getView calls for one cell submit one
     * job. A path leaves the set when its job ends, success or not, so a failed decode is tried
     * again the next time the cell is bound.
     */
    private final HashSet<Path> mThumbsLoading = new HashSet<Path>();
    private Future<Bitmap> mPhotoTask;

    /**
     * Posting to the main handler keeps reload, and the mLoadTask it sets, on the main thread
     * whatever thread reports the change.
     */
    private final ContentListener mContentListener = new ContentListener() {
        @Override
        public void onContentDirty() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    reload();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle data, Bundle storedState) {
        // data must carry KEY_MEDIA_PATH, and the cast in getMediaSet requires that path to name a
        // MediaSet.
        mMediaSet = mActivity.getDataManager().getMediaSet(data.getString(KEY_MEDIA_PATH));
        mHandler = new Handler(mActivity.getMainLooper());

        Context context = mActivity.getAndroidContext();
        mRootPane = new FrameLayout(context);

        mGridView = new GridView(context);
        mGridView.setNumColumns(COLUMNS);
        mAdapter = new ThumbnailAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast requires each item of this set to be a LocalHidelyImage.
                showPhoto((LocalHidelyImage) mItems.get(position));
            }
        });
        mRootPane.addView(mGridView);

        // Added after the grid, so it draws above it; it stays GONE until a tap.
        mPhotoView = new ImageView(context);
        mPhotoView.setBackgroundColor(Color.BLACK);
        // the photo covers the grid: taps on it must not reach the thumbnails below
        mPhotoView.setClickable(true);
        mPhotoView.setVisibility(View.GONE);
        mRootPane.addView(mPhotoView);
    }

    @Override
    protected void onResume() {
        mActivity.getGLRoot().setContentPane(mRootPane);
        // The listener is registered only between resume and pause; the reload on each resume
        // picks up changes made while paused.
        mMediaSet.addContentListener(mContentListener);
        reload();
    }

    @Override
    protected void onPause() {
        mMediaSet.removeContentListener(mContentListener);
    }

    @Override
    protected void onDestroy() {
        mActivity.getGLRoot().setContentPane(null);
    }

    @Override
    protected void onBackPressed() {
        if (mPhotoView.getVisibility() == View.VISIBLE) {
            // Clearing mPhotoTask makes a decode still in flight drop its result, so a closed
            // photo does not come back.
            mPhotoTask = null;
            mPhotoView.setVisibility(View.GONE);
            mPhotoView.setImageBitmap(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        // the manifest keeps the activities in portrait: the grid stays as it is
    }

    /**
     * Reads the album again off the main thread; only the latest read is shown.
     */
    private void reload() {
        final MediaSet set = mMediaSet;
        // Each call replaces mLoadTask; an earlier read that finishes later fails the identity
        // check below and is discarded.
        mLoadTask = mActivity.getThreadPool().submit(new Job<ArrayList<MediaItem>>() {
            @Override
            public ArrayList<MediaItem> run(JobContext jc) {
                // one read at a time, so that none sees the count another is changing
                synchronized (set) {
                    set.reload();
                    return set.getMediaItem(0, set.getMediaItemCount());
                }
            }
        }, new FutureListener<ArrayList<MediaItem>>() {
            @Override
            public void onFutureDone(final Future<ArrayList<MediaItem>> future) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null result leaves the current grid and empty flag as they were.
                        if (future == mLoadTask && future.get() != null) {
                            mItems = future.get();
                            mAdapter.notifyDataSetChanged();
                            ((GalleryFragment) mActivity).setEmptyGallery(mItems.isEmpty());
                        }
                    }
                });
            }
        });
    }

    private void requestThumbnail(MediaItem item) {
        final Path path = item.getPath();
        // add returns false when the path is already pending, so a second request returns at once.
        if (!mThumbsLoading.add(path)) {
            return;
        }
        mActivity.getThreadPool().submit(item.requestImage(MediaItem.TYPE_MICROTHUMBNAIL),
                new FutureListener<Bitmap>() {
                    @Override
                    public void onFutureDone(final Future<Bitmap> future) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mThumbsLoading.remove(path);
                                // A failed decode only logs; the cell keeps its dark gray
                                // background.
                                if (future.get() == null) {
                                    Log.w(TAG, "cannot decode the thumbnail of " + path);
                                    return;
                                }
                                mThumbs.put(path, future.get());
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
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
            // The image is set on every bind, to null when not cached, so a reused cell never
            // shows another item's picture.
            ImageView view = (ImageView) convertView;
            if (view == null) {
                view = new SquareImageView(parent.getContext());
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setBackgroundColor(Color.DKGRAY);
            }
            MediaItem item = mItems.get(position);
            Bitmap bitmap = mThumbs.get(item.getPath());
            view.setImageBitmap(bitmap);
            if (bitmap == null) {
                requestThumbnail(item);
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
            // Passing the width spec as the height makes each cell as tall as its column is wide.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    private void showPhoto(final LocalHidelyImage image) {
        // The black view appears at once and covers the grid while the decode runs.
        mPhotoView.setVisibility(View.VISIBLE);
        mPhotoTask = mActivity.getThreadPool().submit(new Job<Bitmap>() {
            @Override
            public Bitmap run(JobContext jc) {
                return decodeOriginal(image, jc);
            }
        }, new FutureListener<Bitmap>() {
            @Override
            public void onFutureDone(final Future<Bitmap> future) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (future != mPhotoTask) {
                            return;
                        }
                        // A null result still reaches setImageBitmap, leaving only the black
                        // background.
                        if (future.get() == null) {
                            Log.w(TAG, "cannot decode the photo " + image.getPath());
                        }
                        mPhotoView.setImageBitmap(future.get());
                    }
                });
            }
        });
    }

    /**
     * Decodes a photo's original whole, at its own size, turned upright.
     */
    private static Bitmap decodeOriginal(LocalHidelyImage image, JobContext jc) {
        // Runs the large-image job inline on the pool thread; null from it, or no region decoder,
        // means no bitmap.
        HidelyBitmapRegionDecoder hidelyDecoder = image.requestHidelyLargeImage().run(jc);
        BitmapRegionDecoder decoder = hidelyDecoder == null ? null : hidelyDecoder.getBitmapRegionDecoder();
        if (decoder == null) {
            return null;
        }
        try {
            // The region is the whole image at full size: a 4000x3000 photo decoded with default
            // options takes 4000 × 3000 × 4 = 48,000,000 bytes.
            Bitmap bitmap = decoder.decodeRegion(
                    new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), null);
            // With recycle set, the unrotated decode is recycled when a turned copy is made; at 0
            // degrees the decode itself is returned.
            return BitmapUtils.rotateBitmap(bitmap, hidelyDecoder.getRotation(), true);
        } finally {
            // Recycled in finally, whether or not decodeRegion throws.
            decoder.recycle();
        }
    }
}
