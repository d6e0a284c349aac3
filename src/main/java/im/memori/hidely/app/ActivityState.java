package im.memori.hidely.app;

import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Base of the pages that the StateManager stacks inside the gallery. The StateManager creates a
 * page, hands it the activity and its data, and drives it through resume, pause and destroy.
 */
public abstract class ActivityState {

    protected GalleryActivity mActivity;
    protected Bundle mData;
    private boolean mIsResumed = false;
    private boolean mIsDestroyed = false;

    protected ActivityState() {
    }

    void initialize(GalleryActivity activity, Bundle data) {
        mActivity = activity;
        mData = data;
    }

    public Bundle getData() {
        return mData;
    }

    boolean isResumed() {
        return mIsResumed;
    }

    boolean isDestroyed() {
        return mIsDestroyed;
    }

    void resume() {
        if (mIsResumed || mIsDestroyed) {
            return;
        }
        mIsResumed = true;
        onResume();
    }

    void pause() {
        if (!mIsResumed) {
            return;
        }
        mIsResumed = false;
        onPause();
    }

    void destroy() {
        if (mIsDestroyed) {
            return;
        }
        pause();
        mIsDestroyed = true;
        onDestroy();
    }

    /**
     * Back on a page that has nothing of its own to close finishes the page.
     */
    protected void onBackPressed() {
        mActivity.getStateManager().finishState(this);
    }

    protected abstract void onCreate(Bundle data, Bundle storedState);

    protected abstract void onResume();

    protected abstract void onPause();

    protected abstract void onDestroy();

    protected abstract void onConfigurationChanged(Configuration config);
}
