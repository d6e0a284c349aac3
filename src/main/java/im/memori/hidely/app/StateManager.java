package im.memori.hidely.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Stack;

/**
 * Keeps the stack of gallery pages (ActivityState). Only the page on top is resumed, and only
 * while the StateManager itself is resumed by its activity.
 */
public class StateManager {
    private static final String KEY_MAIN = "activity-state";
    private static final String KEY_DATA = "data";
    private static final String KEY_CLASS = "class";

    private final GalleryActivity mActivity;
    private final Stack<ActivityState> mStack = new Stack<ActivityState>();
    private boolean mIsResumed = false;

    public StateManager(GalleryActivity activity) {
        mActivity = activity;
    }

    public void startState(Class<? extends ActivityState> klass, Bundle data) {
        ActivityState state;
        try {
            state = klass.newInstance();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (!mStack.isEmpty()) {
            mStack.peek().pause();
        }
        state.initialize(mActivity, data);
        mStack.push(state);
        state.onCreate(data, null);
        if (mIsResumed) {
            state.resume();
        }
    }

    /**
     * Ends the page on top. The last page ends the activity that holds the gallery.
     */
    void finishState() {
        if (mStack.size() == 1) {
            finishActivity();
            return;
        }
        mStack.pop().destroy();
        if (mIsResumed) {
            mStack.peek().resume();
        }
    }

    public int getStateCount() {
        return mStack.size();
    }

    public void resume() {
        mIsResumed = true;
        if (!mStack.isEmpty()) {
            mStack.peek().resume();
        }
    }

    public void pause() {
        mIsResumed = false;
        if (!mStack.isEmpty()) {
            mStack.peek().pause();
        }
    }

    public void destroy() {
        while (!mStack.isEmpty()) {
            mStack.pop().destroy();
        }
    }

    /**
     * Back goes to the page on top; with no page at all it ends the activity.
     */
    public void onBackPressed() {
        if (!mStack.isEmpty()) {
            mStack.peek().onBackPressed();
        } else {
            finishActivity();
        }
    }

    private void finishActivity() {
        ((Activity) mActivity.getAndroidContext()).finish();
    }

    public void onConfigurationChange(Configuration config) {
        for (ActivityState state : mStack) {
            state.onConfigurationChanged(config);
        }
    }

    /**
     * Writes every page's class and start data, bottom first.
     */
    public void saveState(Bundle outState) {
        Parcelable[] list = new Parcelable[mStack.size()];
        for (int i = 0; i < list.length; i++) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_CLASS, mStack.get(i).getClass());
            bundle.putBundle(KEY_DATA, mStack.get(i).getData());
            list[i] = bundle;
        }
        outState.putParcelableArray(KEY_MAIN, list);
    }
}
