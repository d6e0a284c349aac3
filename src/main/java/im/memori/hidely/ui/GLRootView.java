package im.memori.hidely.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stands in for the gallery's GL root view: there is no OpenGL renderer here. It is a plain
 * FrameLayout that holds the views of the page on top of the StateManager. The render lock is a
 * ReentrantLock taken around page changes and around drawing, and drawing stops between onPause
 * and onResume as it would with a paused render thread.
 */
public class GLRootView extends FrameLayout implements GLRoot {

    private final ReentrantLock mRenderLock = new ReentrantLock();
    private boolean mPaused = false;

    public GLRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void lockRenderThread() {
        mRenderLock.lock();
    }

    @Override
    public void unlockRenderThread() {
        mRenderLock.unlock();
    }

    @Override
    public void setContentPane(View content) {
        removeAllViews();
        if (content != null) {
            addView(content);
        }
    }

    public void onResume() {
        mPaused = false;
        invalidate();
    }

    public void onPause() {
        mPaused = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mPaused) {
            return;
        }
        mRenderLock.lock();
        try {
            super.dispatchDraw(canvas);
        } finally {
            mRenderLock.unlock();
        }
    }
}
