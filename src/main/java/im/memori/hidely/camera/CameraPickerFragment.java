/*
 * A camera screen that shows a live preview, takes pictures and hands each shot to a background
 * job, which builds three JPEG variants and saves them through SecretLib. onCreateView wires the
 * views and click handling, starts orientation tracking and restores the flash choice from the
 * default shared preferences. A shutter click calls takePicture with MyPictureCallback, which
 * restarts the preview, adds the shot's size to a byte budget and submits a job to the
 * application's thread pool. The job makes a preview JPEG, shows a masked thumbnail on the UI
 * thread, then makes a blurred, watermarked copy and saves all three; its listener returns the
 * bytes to the budget and fires a data-changed event. Tab changes resume the preview at once or
 * stop it after a delay.
 */
package im.memori.hidely.camera;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import im.memori.hidely.R;
import im.memori.hidely.app.GalleryApp;
import im.memori.hidely.extras.HidelyAnalyticsDefine;
import im.memori.hidely.extras.HidelyAnalyticsTracker;
import im.memori.hidely.extras.HidelyDataManager;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;
import im.memori.hidely.util.Future;
import im.memori.hidely.util.FutureListener;
import im.memori.hidely.util.ThreadPool;
import im.memori.hidely.util.ThreadPool.Job;
import im.memori.hidely.util.ThreadPool.JobContext;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CameraPickerFragment extends Fragment implements CameraPreview.CameraPreviewLayoutDelegate {
    public static final String TAG = "cpa";
    /**
     * Shared by both createFakeJpeg overloads and loaded lazily by the first save job; while it is
     * null, both skip drawing the watermark.
     */
    public static Bitmap WATER_MARK;
    public static String PARAMETER_FILENAME = "filename";
    public static final int CROP_REQUEST_CODE = 0;
    
    private static final String SF_KEY_CAMERA_FLASH_STATE = "camera_flash_state";
    private static final String SF_KEY_HAS_ASKED_FOR_GPS_PERMISSION = "has_asked_for_gps_permission";   
    public static final String SF_KEY_CAMERA_CURRENT_MODE = "camera_current_mode"; 
    private static final boolean SAVE_ORIGINAL_JPEG = false;
    /**
     * Both flags are compile-time true, so the blur and watermark branches of the two-argument
     * createFakeJpeg always run.
     */
    private static final boolean FAKE_NEED_WATERMARK = true;
    private static final boolean FAKE_NEED_BLUR = true;

    private Bitmap mLastThumb = null;

    private Handler mHandler;
    /**
     * Posted by onTabChanged when the tab is left; it stops only the preview and keeps the camera
     * open, so startPreview can resume it later.
     */
    private Runnable stopCameraRunnable = new Runnable() {

        @Override
        public void run() {
            if (mPreview != null && mPreview.getCamera() != null) {
                mPreview.getCamera().stopPreview();
            }
        }
    };

    /**
     * Milliseconds to wait after the tab is left; coming back within 5000 ms cancels the stop, so
     * quick tab flips don't restart the camera.
     */
    private static final int STOP_CAMERA_PREVIEW_DELAY = 5000;
    private View mSwitch_camera_view;
    private View mCameraController;
    private CameraPreview mPreview;
    private ImageView mShutter_img;
    private ImageView mFlashLight_img;
    private View mBackHome_view;
    private ImageView mShutterEffectMask;
    private AnimatorSet mShutterEffectAnimation;
    private ImageView mThumb_img;
    private boolean mFlashState = false;
    boolean mHasAskedUserForGPSPermission = false;
    LocationManager mLocationManager = null;

    /**
     * Set after takePicture returns and cleared in onPictureTaken, so a second shutter press is
     * ignored while a capture is still pending.
     */
    private boolean mIsTakingPicture = false;

    /**
     * Bytes of captured JPEG data whose save jobs haven't finished: raised in onPictureTaken and
     * lowered in the job listener's UI runnable.
     */
    private int mUsingMemoryByImageBuffer = 0;
    /**
     * 20 MiB cap on that total. With 8 MB shots, two pending give 16 MB, so a third is allowed (24
     * MB); a fourth is refused until a job finishes.
     */
    private static final int MAX_IMAGE_DATA_BUFFER_SIZE = 20 * 1024 * 1024;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_camerapicker, container, false);
        // Created on the UI thread here, so the delayed stopCameraRunnable runs on the main
        // looper.
        mHandler = new Handler();

        mFlashState = readCurrentFlashStateFromPreference();
        mHasAskedUserForGPSPermission = readAskedGPSPermissionFromPreference();

        mPreview = (CameraPreview) rootView.findViewById(R.id.camera_preview);
        mShutter_img = (ImageView) rootView.findViewById(R.id.shutter);
        mBackHome_view = rootView.findViewById(R.id.home);
        mSwitch_camera_view = rootView.findViewById(R.id.switchcamera);
        mCameraController = rootView.findViewById(R.id.cameraController);

        // The switch button only gets a listener with more than one camera; INVISIBLE still keeps
        // its space in the layout.
        if (Camera.getNumberOfCameras() > 1) {
            mSwitch_camera_view.setOnClickListener(mClickListener);
        } else {
            mSwitch_camera_view.setVisibility(View.INVISIBLE);
        }

        mShutterEffectMask = (ImageView) rootView.findViewById(R.id.shutter_effect_mask);
        // Loaded once and bound to the mask view; startShutterAnimation replays this same set for
        // each shot.
        mShutterEffectAnimation = (AnimatorSet) AnimatorInflater.loadAnimator(getActivity(), R.anim.camera_shutter_effect);
        mShutterEffectAnimation.setTarget(mShutterEffectMask);
        mFlashLight_img = (ImageView) rootView.findViewById(R.id.flashlight);

        mThumb_img = (ImageView) rootView.findViewById(R.id.thumb);

        mShutter_img.setOnClickListener(mClickListener);

        // Home and thumbnail clicks go to the host activity, which must implement
        // View.OnClickListener or these casts throw ClassCastException.
        mBackHome_view.setOnClickListener((View.OnClickListener) getActivity());
        mFlashLight_img.setOnClickListener(mClickListener);
        mThumb_img.setOnClickListener((View.OnClickListener) getActivity());

        // The preview asks this fragment for its bottom padding and available size through the
        // delegate methods at the end of the class.
        mPreview.setLayoutDelegate(this);
        // The preview's own callback, added first, opens the camera; the flash choice is applied
        // to it then, since no camera is open yet when updateFlashMode runs below.
        mPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                updateFlashMode();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // the preview restarts the camera itself
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // the preview releases the camera itself
            }
        });

        // Passes the raw sensor angle and the display's current rotation to the preview; the
        // getActivity check skips events that arrive after the fragment is detached.
        mOrientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (getActivity() != null) {
                    int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
                    mPreview.listenOrientationChanged(orientation, rotation);
                }
            }
        };

        // Enabled only when the device can report orientation; onDestroyView disables it.
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }

        updateFlashMode();
        GalvitixBitmapUtils.initRenderScript(getActivity());

        return rootView;
    }

    /**
     * Selecting the tab cancels any pending stop, restarts the preview, raises the controls above
     * the preview surface and logs a page view; deselecting schedules the stop 5000 ms later.
     */
    public void onTabChanged(boolean isSelected) {
        if (isSelected) {
            mHandler.removeCallbacks(stopCameraRunnable);
            if (mPreview != null && mPreview.getCamera() != null) {
                mPreview.getCamera().startPreview();
                mCameraController.bringToFront();
                HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_CAMERA);
            }
        } else {
            mHandler.postDelayed(stopCameraRunnable, STOP_CAMERA_PREVIEW_DELAY);
        }
    }

    /**
     * Defaults to flash off when nothing is stored yet.
     */
    private boolean readCurrentFlashStateFromPreference() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sp.getBoolean(SF_KEY_CAMERA_FLASH_STATE, false);

    }

    private void writeCurrentFlashStateToPreference() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.edit().putBoolean(SF_KEY_CAMERA_FLASH_STATE, mFlashState).apply();
    }

    private boolean readAskedGPSPermissionFromPreference() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return sp.getBoolean(SF_KEY_HAS_ASKED_FOR_GPS_PERMISSION, false);
    }

    /**
     * Called on the UI thread by the save job with the preview JPEG bytes; it decodes them and
     * shows them through the preview mask drawable.
     */
    public void updateThumbnailArea(byte[] thumb) {
        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);

        mThumb_img.setImageBitmap(GalvitixBitmapUtils.createMaskBitmap(thumbnail, mThumb_img.getResources(),
                R.drawable.elm_camera_preview_mask));
    }

    public void updateThumbnailArea(Bitmap thumb) {
        mThumb_img.setImageBitmap(GalvitixBitmapUtils.createMaskBitmap(thumb, getResources(),
                R.drawable.elm_camera_preview_mask));
    }

    /**
     * Cancelling first lets rapid presses restart the flash effect from its beginning instead of
     * being ignored.
     */
    private void startShutterAnimation() {
        if (mShutterEffectAnimation.isRunning()) {
            mShutterEffectAnimation.cancel();
        }

        mShutterEffectAnimation.start();
    }

    /**
     * Does nothing until the preview holds a camera, so the icon is only updated when a camera is
     * open. setParameters can throw, which toggleFlashLight relies on to roll back.
     */
    public void updateFlashMode() {
        if (mPreview != null && mPreview.getCamera() != null) {
            Parameters p = mPreview.getCamera().getParameters();

            if (p != null) {
                // switch the torch off first, then re-read the parameters before applying the new mode
                if (p.getFlashMode() != null && p.getFlashMode().equals(Parameters.FLASH_MODE_TORCH)) {
                    p.setFlashMode(Parameters.FLASH_MODE_OFF);
                    mPreview.getCamera().setParameters(p);
                    p = mPreview.getCamera().getParameters();
                }

                if (mFlashState) {
                    p.setFlashMode(Parameters.FLASH_MODE_ON);
                    mFlashLight_img.setImageResource(R.drawable.elem_camera_flash_on);
                } else {
                    p.setFlashMode(Parameters.FLASH_MODE_OFF);
                    mFlashLight_img.setImageResource(R.drawable.elem_camera_flash_off);
                }
                mPreview.getCamera().setParameters(p);
            }
        }
    }

    
    /**
     * Used by the save job on the preview JPEG: decode, blur with radius 20, stretch the watermark
     * over it, and recompress at quality 70. It returns null when compression fails.
     */
    public static byte[] createFakeJpeg(byte[] thumbdata) {
        byte[] retArray = null;

        Bitmap thumbnail = BitmapFactory.decodeByteArray(thumbdata, 0, thumbdata.length);

        // Canvas needs a mutable bitmap, so the decoded image is copied to a mutable ARGB_8888 one
        // before blurring and drawing.
        thumbnail = thumbnail.copy(Config.ARGB_8888, true);
        GalvitixBitmapUtils.rsBlur(thumbnail, 20);

        Rect rcSrc = new Rect();
        Rect rcDst = new Rect();
        rcDst.set(0, 0, thumbnail.getWidth(), thumbnail.getHeight());
        Canvas canvas = new Canvas(thumbnail);
        // stretch the watermark over the whole image
        if (WATER_MARK != null) {
            rcSrc.set(0, 0, WATER_MARK.getWidth(), WATER_MARK.getHeight());
            canvas.drawBitmap(WATER_MARK, rcSrc, rcDst, null);
        }

        Log.i("map", "createFakeJpeg : width: " + thumbnail.getWidth() + " height: " + thumbnail.getHeight());
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, stream)) {
            retArray = stream.toByteArray();
        }

        // The returned bytes are separate from the bitmap, so its pixels can be freed here.
        thumbnail.recycle();
        return retArray;
    }

    /**
     * Reads only the bounds first, then decodes at about 1/8 size and scales to at most 150 px
     * wide, keeping the aspect ratio. For 4000x3000: width 150, height 150/4000*3000 = 112.5, cast
     * to 112. Widths of 150 or less keep the original size.
     */
    public static byte[] createFakeJpeg(byte[] jpegOriginal, CameraPickerFragment cameraPicker) {
        int size = 150;
        long nTimeStart;
        byte[] retArray = null;

        BitmapFactory.Options opts = new BitmapFactory.Options();

        opts.inJustDecodeBounds = true;
        opts.inSampleSize = 1;
        BitmapFactory.decodeByteArray(jpegOriginal, 0, jpegOriginal.length, opts);
        int w = opts.outWidth;
        int h = opts.outHeight;

        opts.inJustDecodeBounds = false;
        // Decoding at 1/8 of each dimension keeps memory low before the final scale; 4000x3000
        // decodes to about 500x375.
        opts.inSampleSize = 8;
        opts.inMutable = true;
        Bitmap bmpSmall = BitmapFactory.decodeByteArray(jpegOriginal, 0, jpegOriginal.length, opts);

        if (FAKE_NEED_BLUR) {
            int nWidthSmall = w > size ? size : w;
            // The ratio is computed in float; integer division would give 0 for any w above
            // nWidthSmall.
            int nHeightSmall = (int) ((float) nWidthSmall / w * h);
            Bitmap bmpFakeSmall = Bitmap.createScaledBitmap(bmpSmall, nWidthSmall, nHeightSmall, false);

            GalvitixBitmapUtils.rsBlur(bmpFakeSmall, 20);

            if (FAKE_NEED_WATERMARK) {
                Rect rcSrc = new Rect();
                Rect rcDst = new Rect();
                rcDst.set(0, 0, bmpFakeSmall.getWidth(), bmpFakeSmall.getHeight());
                Canvas canvas = new Canvas(bmpFakeSmall);
                // stretch the watermark over the whole image
                if (WATER_MARK != null) {
                    rcSrc.set(0, 0, WATER_MARK.getWidth(), WATER_MARK.getHeight());
                    canvas.drawBitmap(WATER_MARK, rcSrc, rcDst, null);
                }
            }

            nTimeStart = SystemClock.elapsedRealtime();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (bmpFakeSmall.compress(Bitmap.CompressFormat.JPEG, 70, stream)) {
                retArray = stream.toByteArray();
            }
            Log.i("blur", "compress to jpeg cost " + (SystemClock.elapsedRealtime() - nTimeStart));

            // The thumbnail is handed over as a bitmap created from bmpFakeSmall before that
            // bitmap is recycled below.
            if (cameraPicker != null) {
                cameraPicker.updateThumbnail(Bitmap.createBitmap(bmpFakeSmall));
            }

            bmpFakeSmall.recycle();
        }
        return retArray;
    }

    public void updateThumbnail(Bitmap thumb) {
        mLastThumb = thumb;
    }

    /**
     * Wraps createImageThumbnail and logs how many milliseconds it took; its result feeds both the
     * on-screen thumbnail and createFakeJpeg.
     */
    public static byte[] createPreviewJpeg(byte[] data) {
        long nTimeStart = SystemClock.elapsedRealtime();
        byte[] retArray = GalvitixBitmapUtils.createImageThumbnail(data, 1);
        long nTimeEnd = SystemClock.elapsedRealtime();
        Log.i("blur", "create true preview image cost " + (nTimeEnd - nTimeStart));
        return retArray;
    }

    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.flashlight:
                    toggleFlashLight();
                    break;
                case R.id.shutter:

                    // A shot needs both no capture in progress and the pending byte total below
                    // the cap.
                    if (!mIsTakingPicture && mUsingMemoryByImageBuffer < MAX_IMAGE_DATA_BUFFER_SIZE) {
                        try {
                            // Only the JPEG callback is passed. If this throws, the flag below is
                            // never set, so the shutter stays usable.
                            mPreview.getCamera().takePicture(null, null, new MyPictureCallback());
                            HidelyAnalyticsTracker.getInstance().trackEvent(HidelyAnalyticsDefine.EVENT_CAT_CAMERA, HidelyAnalyticsDefine.EVENT_ACTION_TAKE_PHOTO_BTN_CLICKED, HidelyAnalyticsDefine.EVENT_LABEL_TAKE_PHOTO);
                            startShutterAnimation();
                            mIsTakingPicture = true;

                        } catch (Exception exception) {

                        }
                    }

                    break;
                case R.id.switchcamera:
                    // The preview handles closing and reopening the camera for the other lens.
                    mPreview.switchToAnotherCamera();
                    break;
                default:
                    break;
            }
        }

        // Flips, applies and persists the state. If applying fails, it flips back and stores the
        // old value, then retries applying it and ignores a second failure. Example: off, press,
        // on; if setParameters throws, the state returns to off and off is stored.
        private void toggleFlashLight() {
            mFlashState = !mFlashState;
            try {
                updateFlashMode();
                writeCurrentFlashStateToPreference();
            } catch (Exception e) {
                mFlashState = !mFlashState;
                writeCurrentFlashStateToPreference();
                try {
                    updateFlashMode();
                } catch (Exception exception) {
                }
            }
        }
    };


    private class MyPictureCallback implements PictureCallback {

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            // The camera stops its preview after a capture, so it is restarted before anything
            // else.
            camera.startPreview();

            mIsTakingPicture = false;

            // Counted before the job runs, so the budget covers every shot still held in memory.
            mUsingMemoryByImageBuffer += data.length;

            // the save job may end after the fragment is detached
            final Activity activity = getActivity();
            // The activity is held for the whole job, and its Application must be a GalleryApp for
            // the cast to succeed.
            GalleryApp galleryapp = (GalleryApp) activity.getApplication();
            ThreadPool tp = galleryapp.getThreadPool();
            tp.submit(new Job<Integer>() {

                @Override
                public Integer run(JobContext jc) {
                    // The file name comes from the current time in milliseconds, placed under the
                    // cache path.
                    String time = "" + System.currentTimeMillis();
                    final String filename = HidelyProperties.FILE_CACHE_PATH + time + ".jpg";

                    // The first job decodes the watermark from resources, and later jobs reuse it.
                    if (WATER_MARK == null) {
                        WATER_MARK = BitmapFactory.decodeResource(activity.getResources(), R.drawable.elem_watermark_thumbnail);
                    }

                    final byte[] previewBuffer = createPreviewJpeg(data);
                    // The UI runnable gets its own copy, while the worker keeps previewBuffer for
                    // createFakeJpeg and the save call.
                    final byte[] copybuffer = Arrays.copyOf(previewBuffer, previewBuffer.length);

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateThumbnailArea(copybuffer);
                        }
                    });

                    byte[] fakeBuffer = createFakeJpeg(previewBuffer);
                    byte[] originalBuffer = data;

                    // Saves the blurred watermarked image, the preview and the full capture
                    // together under one file name.
                    SecretLib.SaveEncryptPicture(fakeBuffer, previewBuffer, originalBuffer, filename, "ENCRYPTION_PASSWORD_PLACEHOLDER");
                    return null;
                }

            }, new FutureListener<Integer>() {

                @Override
                public void onFutureDone(Future<Integer> future) {
                    // Runs when the job completes, moving the bookkeeping back to the UI thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // This releases the bytes counted when the shot arrived, on the UI
                            // thread that counts them, so the shutter opens again once the total
                            // drops below the cap.
                            mUsingMemoryByImageBuffer -= data.length;
                            // Tells HidelyDataManager's listeners that stored pictures changed.
                            HidelyDataManager.getInstance().fireDataChanged();
                        }
                    });
                }
            });

        }

    }

    @Override
    public int getBottomPadding() {
        // Each delegate getter returns 0 until its view exists; measured sizes stay 0 until layout
        // has run.
        return (mCameraController != null) ? mCameraController.getMeasuredHeight() : 0;
    }

    @Override
    public int getAvailableHeight() {
        // The mask view's measured height is used as the height available to the preview.
        return (mShutterEffectMask != null) ? mShutterEffectMask.getMeasuredHeight() : 0;
    }

    @Override
    public int getAvailableWidth() {
        return (mCameraController != null) ? mCameraController.getMeasuredWidth() : 0;
    }

    private OrientationEventListener mOrientationEventListener;

    /**
     * Disabling stops sensor callbacks from reaching a preview whose view is gone, and clearing
     * the field stops a later call from disabling it twice.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
            mOrientationEventListener = null;
        }
    }

}
