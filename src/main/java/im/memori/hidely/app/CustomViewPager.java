package im.memori.hidely.app;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The camera / gallery pager: it follows a swipe only while mCamScroll is set
 * (Gallery.toggleViewPagerScrollable); setCurrentItem works either way.
 */
public class CustomViewPager extends ViewPager {
    public boolean mCamScroll = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mCamScroll && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mCamScroll && super.onTouchEvent(event);
    }
}
