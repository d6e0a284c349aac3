package im.memori.hidely.app;

import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Base of the pages that the StateManager stacks inside the gallery. The StateManager creates a
 * page, hands it the activity and its data, and drives it through resume, pause and destroy.
 */
public abstract class ActivityState {

    protected GalleryActivity mActivity;
    private Bundle mData;
    private boolean mIsResumed = false;

    void initialize(GalleryActivity activity, Bundle data) {
        mActivity = activity;
        mData = data;
    }

    Bundle getData() {
        return mData;
    }

    void resume() {
        if (!mIsResumed) {
            mIsResumed = true;
            onResume();
        }
    }

    void pause() {
        if (mIsResumed) {
            mIsResumed = false;
            onPause();
        }
    }

    void destroy() {
        pause();
        onDestroy();
    }

    /**
     * Back on a page that has nothing of its own to close finishes the page.
     */
    protected void onBackPressed() {
        mActivity.getStateManager().finishState();
    }

    protected abstract void onCreate(Bundle data, Bundle storedState);

    protected abstract void onResume();

    protected abstract void onPause();

    protected abstract void onDestroy();

    protected abstract void onConfigurationChanged(Configuration config);
}
