package im.memori.hidely.app;

import android.app.Activity;
import android.content.Context;
import android.view.OrientationEventListener;
import android.view.Surface;

import im.memori.hidely.ui.OrientationSource;

/**
 * Follows how the device is held (rounded to 90 degrees) while resumed and tells the display
 * rotation of its activity.
 */
public class OrientationManager implements OrientationSource {
    private static final String TAG = "OrientationManager";
    // How far past a 45-degree boundary the device must turn before the rounded orientation
    // changes, so that it does not flicker near the boundary.
    private static final int ORIENTATION_HYSTERESIS = 5;

    private final Activity mActivity;
    private final MyOrientationEventListener mOrientationListener;
    // The device orientation in degrees, clockwise from its natural orientation.
    private int mOrientation = 0;

    public OrientationManager(Activity activity) {
        mActivity = activity;
        mOrientationListener = new MyOrientationEventListener(activity);
    }

    public void resume() {
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    public void pause() {
        mOrientationListener.disable();
    }

    private class MyOrientationEventListener extends OrientationEventListener {
        public MyOrientationEventListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            mOrientation = roundOrientation(orientation, mOrientation);
        }
    }

    static int roundOrientation(int orientation, int orientationHistory) {
        int dist = Math.abs(orientation - orientationHistory);
        dist = Math.min(dist, 360 - dist);
        if (dist >= 45 + ORIENTATION_HYSTERESIS) {
            return ((orientation + 45) / 90 * 90) % 360;
        }
        return orientationHistory;
    }

    @Override
    public int getDisplayRotation() {
        int rotation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The degrees (clockwise) by which the device is turned beyond what the display follows: 0
     * when the display has rotated with the device.
     */
    @Override
    public int getCompensation() {
        return (mOrientation + getDisplayRotation()) % 360;
    }
}
