package io.pid.android.Pidio.custome;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager that pages up and down: pages are drawn one below the other and touches are turned a
 * quarter, so a vertical swipe pages and a sideways one is left to the pager around it.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Cancels the pager's own sideways slide and shifts the page by its height
                // instead: position 1 sits one page below, -1 one page above.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
    }

    private MotionEvent swapXY(MotionEvent ev) {
        // Each coordinate is scaled to the other axis, keeping its fraction of the view, so a
        // vertical drag reads as a horizontal one. The event is changed in place.
        float x = ev.getX() / getWidth() * getHeight();
        ev.setLocation(ev.getY() / getHeight() * getWidth(), x);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swapping a second time restores the original coordinates, so the children still get the
        // event as it was.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting no sideways scrolling lets an enclosing horizontal pager take the sideways
        // swipes.
        return false;
    }
}
