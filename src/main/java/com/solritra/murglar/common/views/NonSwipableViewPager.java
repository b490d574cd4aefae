/*
 * Switching paging off blocks both the intercept and the touch handling, so a drag neither starts
 * a page change nor gets eaten by the pager.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be switched off; pages still change through setCurrentItem.
 */
public class NonSwipableViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public NonSwipableViewPager(Context context) {
        super(context);
    }

    public NonSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves touches to the child views instead of taking them for a swipe.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // False reports the event as not handled, so the pager never scrolls by touch while paging
        // is disabled.
        return pagingEnabled && super.onTouchEvent(event);
    }
}
