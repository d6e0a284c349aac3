/*
 * A SurfaceView that owns an android.hardware.Camera and shows its preview, with the camera's
 * lifecycle driven by the surface callbacks. surfaceCreated opens the camera and installs
 * tap-to-focus, surfaceChanged restarts the preview, and surfaceDestroyed stops and releases it.
 * startPreview takes the widest picture size and a preview size of nearly the same aspect ratio,
 * then resizes the view to cover the space the layout delegate reports, chooses a focus mode and
 * starts the preview. The orientation methods turn device orientation or screen rotation into the
 * camera's JPEG rotation and display orientation. mCamera is the shared state and is null whenever
 * no camera is open.
 */
package im.memori.hidely.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String LOG_TAG = "CameraPreviewSample";
    private static final String TAG = "CameraPreview";
    private SurfaceHolder mHolder;
    private Camera mCamera;
    /**
     * Last quarter-turn index (0 to 3) written by updateOrientation; -1 means none yet, so the
     * first call with an open camera always writes parameters.
     */
    private int mCurrentRotation = -1;
    /**
     * Device orientation in degrees from the last updateOrientation or listenOrientationChanged
     * call; getCameraDisplayOrientation reads it.
     */
    private int mCurrentOrientation = 0;
    /**
     * Focus and metering areas use a camera space from -1000 to 1000 on each axis; this is that
     * bound.
     */
    private static final int CAMERA_BOUNDARY_LIMIT = 1000;
    /**
     * Half the side of the tap-focus square, in view pixels measured against the view width,
     * before it is scaled into camera space.
     */
    private static final int CLICK_TO_FOCUS_PRECISION = 25;
    /**
     * Weight of the single tap area; Camera.Area weights range from 1 to 1000.
     */
    private static final int CLICK_TO_FOCUS_WEIGHT = 1000;
    /**
     * Set by getBestCameraSize, or null when no supported preview size has a positive area.
     */
    private Size mCurrentCameraSize;
    /**
     * Passed to Camera.open and getCameraInfo; it starts at CAMERA_FACING_BACK (0) when any camera
     * exists, else -1.
     */
    private int mCurrentCameraId;
    private static class PrivateLayoutParams {
        public int left;
        public int width;
        public int height;
        public int top;
    }
    private PrivateLayoutParams mPrivateLayoutParams;
    private CameraPreviewLayoutDelegate mLayoutDelegate;
    private boolean mSurfaceChangedIsWorking = false;

    /**
     * Reports the space the preview may fill; surfaceChanged and switchToAnotherCamera pass its
     * width, and its height minus the bottom padding, to startPreview.
     */
    public interface CameraPreviewLayoutDelegate {
        public int getAvailableHeight();
        public int getAvailableWidth();
        public int getBottomPadding();
    }

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }
    /**
     * Registers this view for its own surface callbacks, so the camera opens and closes with the
     * surface. The push-buffers type is needed for camera preview on early Android releases and is
     * ignored on later ones.
     */
    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (Camera.getNumberOfCameras() > 0) {
            mCurrentCameraId = CameraInfo.CAMERA_FACING_BACK;
        } else {
            mCurrentCameraId = -1;
        }

        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void setLayoutDelegate(CameraPreviewLayoutDelegate delegate) {
        mLayoutDelegate = delegate;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public int getCameraId() {
        return mCurrentCameraId;
    }

    /**
     * Opens a camera only when none is held, so a repeated callback keeps the current one. If
     * opening fails, mCamera stays null and no touch listener is installed. The preview itself
     * starts later, in surfaceChanged.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera == null) {
            try {
                mCamera = Camera.open(mCurrentCameraId);
                setOnTouchListener(onTouchListener);
                setCameraDisplayOrientation(Surface.ROTATION_0);
            } catch (Exception e) {
                Log.e("CAMERA", "open camera exception: " + e.getMessage());
                return;
            }
        }

        if (mCamera == null) {
            return;
        }
    }

    /**
     * The touch listener is removed first because its handler reads mCamera. Setting mCamera to
     * null marks the camera closed for every later call.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            setOnTouchListener(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The preview is stopped before it is reconfigured, and a failure to stop is ignored because
     * the preview may not be running yet. The layout delegate must be set before this runs, since
     * it is read without a null check.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (mCamera != null) {
            Log.i(TAG, "surfaceChanged is working");
            if (mHolder.getSurface() != null) {
                try {
                    mCamera.stopPreview();
                } catch (Exception e) {}

                startPreview(holder, mLayoutDelegate.getAvailableWidth(), mLayoutDelegate.getAvailableHeight()
                        - mLayoutDelegate.getBottomPadding());
            }
        }
    }

    /**
     * Finds the supported preview size with the largest area and stores it with the shorter side
     * as width, so 1920x1080 becomes 1080x1920.
     */
    private Size getBestCameraSize(int maxWidth, int maxHeight) {
        Parameters parameters = mCamera.getParameters();
        List<Size> supportedSizes = parameters.getSupportedPreviewSizes();
        int bestWidth = 0;
        int bestHeight = 0;
        if (bestWidth <= 0 || bestHeight <= 0) {
            bestWidth = 0;
            bestHeight = 0;

            for (int i = 0; i < supportedSizes.size(); ++i) {
                Size temp = supportedSizes.get(i);
                int tempWidth = 0;
                int tempHeight = 0;

                if (temp.width < temp.height) {
                    tempWidth = temp.width;
                    tempHeight = temp.height;
                } else {
                    tempWidth = temp.height;
                    tempHeight = temp.width;
                }

                // A strict comparison keeps the first listed of several sizes with equal area.
                if (tempWidth * tempHeight > bestWidth * bestHeight) {
                    bestWidth = tempWidth;
                    bestHeight = tempHeight;
                }
            }
        }

        if (bestWidth > 0 && bestHeight > 0) {
            mCurrentCameraSize = mCamera.new Size(bestWidth, bestHeight);
        } else {
            mCurrentCameraSize = null;
        }

        return mCurrentCameraSize;
    }

    /**
     * Returns the widest supported video size, or null when the camera has no separate video
     * sizes; a camera must be open.
     */
    public Size getCurrentCameraSize() {
        return this.getBiggestVideoSize(mCamera.getParameters());
    }

    /**
     * With no camera, the view falls back to filling its FrameLayout parent. In both branches the
     * view's layout params must be FrameLayout.LayoutParams.
     */
    public void startPreview(SurfaceHolder holder, int width, int height) {
        Log.i("camera", "startPreview is working");

        if (mCamera == null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.width = LayoutParams.MATCH_PARENT;
            params.height = LayoutParams.MATCH_PARENT;
            params.topMargin = 0;
            setLayoutParams(params);
        } else {
            Parameters parameters = mCamera.getParameters();

            // The picture size is chosen first because the preview size is matched to its aspect
            // ratio.
            Size pictureSize = getBiggestPictureSize(parameters);

            Size previewSize = getBestPreviewSize(parameters, pictureSize);

            parameters.setPreviewSize(previewSize.width, previewSize.height);
            parameters.setPictureSize(pictureSize.width, pictureSize.height);

            // Resizes the view so the preview keeps its aspect ratio while covering width by
            // height.
            this.adjustSurfaceLayoutSize(previewSize, true, width, height);

            // A fixed 90-degree display rotation, which replaces the value
            // setCameraDisplayOrientation set in surfaceCreated.
            mCamera.setDisplayOrientation(90);
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                // If the surface cannot be attached, the camera is released and cleared, so later
                // calls see no camera and taps are no longer handled.
                e.printStackTrace();
                setOnTouchListener(null);
                mCamera.release();
                mCamera = null;
                return;
            }

            // 设置聚焦模式, 必须在startPreview之前设置
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Preference order is continuous picture, then extended depth of field, then auto; if
            // none is supported, the camera's current mode is kept.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // A rejected parameter set is only logged, and the preview still starts with the
            // camera's previous settings.
            try {
                mCamera.setParameters(parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mCamera.startPreview();

            // This reads the local parameter object. Only AUTO needs a manual trigger, once the
            // preview runs; the other modes focus by themselves.
            if (parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                mCamera.autoFocus(null);
            }
        }
    }

    /**
     * 获取可支持的最大的输出尺寸
     * 
     */
    private Size getBiggestPictureSize(Parameters parameters) {
        // Sorts the supported list in place, widest first, and takes its head. Collections.sort is
        // stable, so among equal widths the one listed first wins: with 4000x3000 listed before
        // 4000x2250, 4000x3000 is returned.
        Size result = null;
        List<Size> sizes = parameters.getSupportedPictureSizes();

        CameraSizeComparator sizeComparator = new CameraSizeComparator();
        Collections.sort(sizes, sizeComparator);

        result = sizes.get(0);
        return result;
    }

    /**
     * 获取可支持的最大视频尺寸
     */
    private Size getBiggestVideoSize(Parameters parameters) {
        // getSupportedVideoSizes returns null when video uses the preview sizes, and the method
        // then returns null as well.
        Size result = null;
        List<Size> sizes = parameters.getSupportedVideoSizes();
        if (sizes != null) {
            CameraSizeComparator sizeComparator = new CameraSizeComparator();
            Collections.sort(sizes, sizeComparator);

            result = sizes.get(0);
        }
        return result;
    }

    /**
     * 获取与输出尺寸大小最合适的预览尺寸
     * 
     */
    private Size getBestPreviewSize(Parameters parameters, Size pictureSize) {
        // Walks the preview sizes widest first and returns the first whose ratio is within 0.1 of
        // the picture's ratio, else the widest. For a 4000x3000 picture (1.333), 1920x1080 (1.778)
        // is skipped and 1440x1080 (1.333) is taken.
        Size result = null;
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        float idealRate = (float) pictureSize.width / pictureSize.height;

        CameraSizeComparator sizeComparator = new CameraSizeComparator();
        Collections.sort(sizes, sizeComparator);

        for (Size size : sizes) {
            if (this.equalRate(size, idealRate)) {
                result = size;
                break;
            }
        }

        result = (result == null ? sizes.get(0) : result);
        return result;
    }

    /**
     * Applies the same ratio matching as getBestPreviewSize to the JPEG thumbnail sizes.
     */
    private Size getBestThumbnailSize(Parameters parameters, Size pictureSize) {
        Size result = null;
        List<Size> sizes = parameters.getSupportedJpegThumbnailSizes();
        float idealRate = (float) pictureSize.width / pictureSize.height;

        CameraSizeComparator sizeComparator = new CameraSizeComparator();
        Collections.sort(sizes, sizeComparator);

        for (Size size : sizes) {
            if (this.equalRate(size, idealRate)) {
                result = size;
                break;
            }
        }

        result = (result == null ? sizes.get(0) : result);
        return result;
    }

    /**
     * Logs each supported picture size with its aspect ratio and changes no camera state; the next
     * three methods do the same for video, thumbnail and preview sizes.
     */
    private void testGetPictureSize() {
        Parameters parameters = mCamera.getParameters();
        List<Size> sizes = parameters.getSupportedPictureSizes();
        for (Size size : sizes) {
            Log.i("camera", " picture size: width: " + size.width + " height: " + size.height + " rate: "
                    + (float) size.width / (float) size.height);
        }
    }

    private void testGetVideoSize() {
        Parameters parameters = mCamera.getParameters();
        List<Size> sizes = parameters.getSupportedVideoSizes();
        for (Size size : sizes) {
            Log.i("camera", " video size: width: " + size.width + " height: " + size.height + " rate: "
                    + (float) size.width / (float) size.height);
        }
    }

    private void testGetThumbnialsSize() {
        Parameters parameters = mCamera.getParameters();
        List<Size> sizes = parameters.getSupportedJpegThumbnailSizes();
        for (Size size : sizes) {
            Log.i("camera", " size: width: " + size.width + " height: " + size.height + " rate: "
                    + (float) size.width / (float) size.height);
        }
    }

    private void testGetPreviewSize() {
        Parameters parameters = mCamera.getParameters();
        List<Size> sizes = parameters.getSupportedPreviewSizes();
        for (Size size : sizes) {
            Log.i("camera", " preview size: width: " + size.width + " height: " + size.height + " rate: "
                    + (float) size.width / (float) size.height);
        }
    }

    /**
     * Negative input, such as an unknown orientation, is clamped to 0. The value is rounded to the
     * nearest quarter turn plus one more: 100 gives (100+45+90)/90 = 2, and 0 gives 1. An odd
     * index is tagged portrait; an even index is tagged landscape and, for a front camera, is
     * shifted by a half turn. The "rotation" key receives the index times 90.
     */
    public void updateOrientation(int newOrientation) {
        CameraInfo camInfo = new CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, camInfo);

        if (newOrientation < 0) {
            newOrientation = 0;
        }
        mCurrentOrientation = newOrientation;

        if (mCamera != null) {
            newOrientation += 45;
            newOrientation += 90;

            newOrientation = newOrientation / 90;

            newOrientation %= 4;

            // 要重新设置相机方向
            if (newOrientation != mCurrentRotation) {
                mCurrentRotation = newOrientation;

                try {
                    Camera.Parameters parameters = mCamera.getParameters();
                    String str;
                    if (mCurrentRotation % 2 == 1)
                        str = "portrait";
                    else {
                        str = "landscape";
                        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            mCurrentRotation += 2;
                        }
                        mCurrentRotation %= 4;
                    }
                    parameters.set("Orientation", str);
                    parameters.set("rotation", Integer.toString(mCurrentRotation * 90));
                    mCamera.setParameters(parameters);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rounds mCurrentOrientation to the nearest quarter turn and adds the sensor mounting angle,
     * modulo 360. With a sensor at 90 and orientation 300, (345/90)%4 = 3 gives 270, and
     * (90+270)%360 = 0.
     */
    public int getCameraDisplayOrientation() {
        CameraInfo camInfo = new CameraInfo();
        Camera.getCameraInfo(mCurrentCameraId, camInfo);
        int degrees = (mCurrentOrientation + 45) / 90 % 4;
        int result = degrees * 90;

        if (camInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation + result) % 360;
        } else { // back-facing
            result = (camInfo.orientation + result) % 360;
        }
        return result;
    }

    /**
     * Orders sizes widest first and compares width only, so sizes of equal width tie and keep
     * their list order.
     */
    class CameraSizeComparator implements Comparator<Size> {

        public int compare(Size lhs, Size rhs) {
            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Installed only while a camera is open. It returns true, consuming the touch, when the camera
     * supports any focus or metering area, and false otherwise so the touch passes on.
     */
    private OnTouchListener onTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Parameters parameters = mCamera.getParameters();

            int maxNumFocusAreas = parameters.getMaxNumFocusAreas();
            int maxNumMeteringAreas = parameters.getMaxNumMeteringAreas();

            if ((maxNumFocusAreas > 0) || (maxNumMeteringAreas > 0)) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Camera.Area area = getCameraAreaFromRect(event.getX(), event.getY());
                    if (area != null) {
                        mCamera.cancelAutoFocus();
                        // The parameters are read again after cancelAutoFocus, so the edit starts
                        // from the camera's current settings.
                        parameters = mCamera.getParameters();

                        List<Camera.Area> areas = new LinkedList<Camera.Area>();
                        areas.add(area);
                        if (parameters.getMaxNumFocusAreas() > 0) {
                            // Tap focus switches the camera to auto mode, which remains until
                            // startPreview picks a mode again.
                            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                            parameters.setFocusAreas(areas);
                        }
                        if (parameters.getMaxNumMeteringAreas() > 0) {
                            parameters.setMeteringAreas(areas);
                        }
                        mCamera.setParameters(parameters);
                        try {
                            mCamera.autoFocus(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
            return false;
        }

        // Maps a tap in view pixels to camera space, using the width and height that
        // adjustSurfaceLayoutSize stored in the layout params. The axes are swapped and the new Y
        // negated to match the 90-degree display rotation. For a 1080x1920 view and a tap at (810,
        // 480): halfSize = 25/1080*2000 = 46, x maps to 500 and y to -500; after the swap and
        // negation the centre is (-500, -500), giving Rect(-546, -546, -454, -454).
        private Camera.Area getCameraAreaFromRect(float x, float y) {
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) getLayoutParams();
            int width = param.width;
            int height = param.height;

            int halfSize = (int) (CLICK_TO_FOCUS_PRECISION / (float) width
                    * (CAMERA_BOUNDARY_LIMIT * 2));
            int realX = (int) ((x / (float) width - 0.5) * (CAMERA_BOUNDARY_LIMIT * 2));
            int realY = (int) ((y / (float) height - 0.5) * (CAMERA_BOUNDARY_LIMIT * 2));
            int temp = realX;
            realX = realY;
            realY = temp;
            realY = -realY;
            int l = limitintoCameraBoundary(realX - halfSize);
            int r = limitintoCameraBoundary(realX + halfSize);
            int t = limitintoCameraBoundary(realY - halfSize);
            int b = limitintoCameraBoundary(realY + halfSize);

            // Clamping can shrink a side to nothing when a tap lies outside the mapped range; such
            // taps give null, and onTouch then changes nothing.
            if ((r > l) && (b > t))
                return new Camera.Area(new Rect(l, t, r, b), CLICK_TO_FOCUS_WEIGHT);
            return null;
        }

        // Clamps a coordinate into [-1000, 1000].
        private int limitintoCameraBoundary(int value) {
            if (value < (CAMERA_BOUNDARY_LIMIT * -1)) {
                value = CAMERA_BOUNDARY_LIMIT * -1;
            } else if (value > CAMERA_BOUNDARY_LIMIT) {
                value = CAMERA_BOUNDARY_LIMIT;
            }
            return value;
        }
    };

    /**
     * The height starts at the available height and the width follows from the ratio. If that
     * width is too narrow, the width is set to the available width and the height follows instead,
     * so the view covers the area and may overflow one side. For a 1920x1080 preview (1.778) in
     * 1080x1700: the width 1700/1.778 = 956 is under 1080, so the view becomes 1080x1920 and the
     * top margin becomes 1700-1920 = -220. The layout params change only when the computed size
     * differs from the current one, and the return value says whether they did.
     */
    protected boolean adjustSurfaceLayoutSize(Size previewSize, boolean portrait, int availableWidth,
            int availableHeight) {
        float tmpLayoutHeight, tmpLayoutWidth;
        float rate = ((float) previewSize.width) / previewSize.height;

        tmpLayoutHeight = availableHeight;
        tmpLayoutWidth = tmpLayoutHeight / rate;
        if (tmpLayoutWidth < availableWidth) {
            tmpLayoutWidth = availableWidth;
            tmpLayoutHeight = tmpLayoutWidth * rate;
        }

        boolean layoutChanged = false;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if ((((int) tmpLayoutWidth) != getWidth()) || ((int) tmpLayoutHeight) != getHeight()) {
            layoutChanged = true;

            if (((int) tmpLayoutHeight) > availableHeight) {
                layoutParams.topMargin = availableHeight - (int) tmpLayoutHeight;
                layoutParams.leftMargin = 0;
            }

            if (((int) tmpLayoutWidth) > availableWidth) {
                layoutParams.leftMargin = availableWidth - (int) tmpLayoutWidth;
                layoutParams.topMargin = 0;
            }
            layoutParams.leftMargin = layoutParams.leftMargin - 1;
            layoutParams.height = (int) tmpLayoutHeight;
            layoutParams.width = (int) tmpLayoutWidth;
            setLayoutParams(layoutParams);
        }

        return layoutChanged;
    }
    
    /**
     * Records the orientation, then updates the JPEG rotation from it and the display orientation
     * from the screen rotation constant.
     */
    public void listenOrientationChanged(int orientation, int rotation) {
        mCurrentOrientation = orientation;
        this.onOrientationChanged(orientation);
        this.setCameraDisplayOrientation(rotation);
    }

    /**
     * Rounds to the nearest multiple of 90, so 100 gives 90 and 350 gives 360. A front camera
     * subtracts this from its mounting angle because its image is mirrored; a back camera adds it.
     * With a back sensor at 90 and orientation 90 the rotation is 180; with a front sensor at 270
     * it is (270-90+360)%360 = 180.
     */
    public void onOrientationChanged(int orientation) {
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mCurrentCameraId, info);
        orientation = (orientation + 45) / 90 * 90;
        int rotation = 0;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation - orientation + 360) % 360;
        } else { // back-facing camera
            rotation = (info.orientation + orientation) % 360;
        }
        try {
            if (mCamera != null) {
                Camera.Parameters parameters = mCamera.getParameters();
                parameters.setRotation(rotation);
                mCamera.setParameters(parameters);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts a Surface.ROTATION_* constant to degrees, and any other value counts as 0. The
     * front branch adds the degrees, then negates the sum to undo the mirror: with a sensor at 270
     * and ROTATION_0, 270 becomes 90. A back sensor at 90 with ROTATION_90 gives 0. Without an
     * open camera nothing is applied.
     */
    public void setCameraDisplayOrientation(int rotation) {
        int result = 0;
        int degrees = 0;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(mCurrentCameraId, info);
        switch (rotation)
        {
        case android.view.Surface.ROTATION_0:
            degrees = 0;
            break;
        case android.view.Surface.ROTATION_90:
            degrees = 90;
            break;
        case android.view.Surface.ROTATION_180:
            degrees = 180;
            break;
        case android.view.Surface.ROTATION_270:
            degrees = 270;
            break;
        }
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        }
        else
        {  // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        if ((mCamera != null)) {
            try {
                mCamera.setDisplayOrientation(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 切换摄像头
     * 
     */
    public void switchToAnotherCamera() {
        // Cycles the id through 0 to n-1 and wraps back to 0. With a single camera the id stays
        // the same and nothing changes. With no camera open, only the id advances, and the next
        // surfaceCreated opens that camera.
        int oldOne = mCurrentCameraId;
        mCurrentCameraId = oldOne + 1;
        if (mCurrentCameraId >= Camera.getNumberOfCameras()) {
            mCurrentCameraId = CameraInfo.CAMERA_FACING_BACK;
        }

        if (oldOne != mCurrentCameraId && mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mPrivateLayoutParams = null;
            try {
                // The old camera is already released here. If opening fails, mCamera stays null
                // and taps stop being handled; on success the preview restarts on the existing
                // holder.
                mCamera = Camera.open(mCurrentCameraId);

            } catch (Exception e) {
                Log.e("CAMERA", "open camera exception: " + e.getMessage());
                setOnTouchListener(null);
                return;
            }

            if (mCamera != null) {
                startPreview(mHolder, mLayoutDelegate.getAvailableWidth(), mLayoutDelegate.getAvailableHeight()
                        - mLayoutDelegate.getBottomPadding());
            }
        }
    }

    /**
     * 判断指定的分辨率与客户指定的宽高比是否相等
     * 
     */
    private boolean equalRate(Size s, float rate) {
        // Compares within an absolute tolerance of 0.1: 1.333 matches 1.25 (a difference of 0.083)
        // but not 1.5 (a difference of 0.167).
        float r = (float) (s.width) / (float) (s.height);
        if (Math.abs(r - rate) <= 0.1) {// 浮点数不能直接比较
            return true;
        } else {
            return false;
      }
    }
}
