package im.memori.hidely.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Stack;

/**
 * Keeps the stack of gallery pages (ActivityState). Only the page on top is resumed, and only
 * while the StateManager itself is resumed by its activity.
 */
public class StateManager {
    private static final String TAG = "StateManager";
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
        Log.i(TAG, "startState " + klass);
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
     * Ends the given page. The last page ends the activity that holds the gallery.
     */
    void finishState(ActivityState state) {
        if (mStack.isEmpty() || mStack.peek() != state) {
            Log.w(TAG, "finishState: not the top state " + state);
            return;
        }
        if (mStack.size() == 1) {
            Log.i(TAG, "finish the activity with the last state");
            finishActivity();
            return;
        }
        mStack.pop();
        state.destroy();
        if (mIsResumed) {
            mStack.peek().resume();
        }
    }

    public int getStateCount() {
        return mStack.size();
    }

    public void resume() {
        if (mIsResumed) {
            return;
        }
        mIsResumed = true;
        if (!mStack.isEmpty()) {
            mStack.peek().resume();
        }
    }

    public void pause() {
        if (!mIsResumed) {
            return;
        }
        mIsResumed = false;
        if (!mStack.isEmpty()) {
            mStack.peek().pause();
        }
    }

    public void destroy() {
        Log.i(TAG, "destroy");
        while (!mStack.isEmpty()) {
            mStack.pop().destroy();
        }
        mIsResumed = false;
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
        Context context = mActivity.getAndroidContext();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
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
        int i = 0;
        for (ActivityState state : mStack) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(KEY_CLASS, state.getClass());
            bundle.putBundle(KEY_DATA, state.getData());
            list[i++] = bundle;
        }
        outState.putParcelableArray(KEY_MAIN, list);
    }
}
