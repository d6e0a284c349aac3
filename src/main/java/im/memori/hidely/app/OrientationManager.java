package im.memori.hidely.app;

import android.app.Activity;
import android.view.OrientationEventListener;
import android.view.Surface;

import im.memori.hidely.ui.OrientationSource;

/**
 * Follows how the device is held (rounded to 90 degrees) while resumed and tells the display
 * rotation of its activity.
 */
public class OrientationManager implements OrientationSource {
    private final Activity mActivity;
    private final OrientationEventListener mOrientationListener;
    // The device orientation in degrees, clockwise from its natural orientation.
    private int mOrientation = 0;

    public OrientationManager(Activity activity) {
        mActivity = activity;
        mOrientationListener = new OrientationEventListener(activity) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    mOrientation = (orientation + 45) / 90 * 90 % 360;
                }
            }
        };
    }

    public void resume() {
        mOrientationListener.enable();
    }

    public void pause() {
        mOrientationListener.disable();
    }

    @Override
    public int getDisplayRotation() {
        switch (mActivity.getWindowManager().getDefaultDisplay().getRotation()) {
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
