/*
 * Turns touch moves into drag callbacks. On the first touch the layout records the position and
 * calls onPrepare. Once the finger has moved more than one pixel from that point, allowDragView
 * decides whether the layout takes over the gesture from its children. Events the layout handles
 * itself report each move position through onDrag.
 */
package io.pid.android.Pidio.custome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutInterceptTouch extends RelativeLayout {


    private OnDragListener mOnDragListener;
    /**
     * Position of the last down event. Moves do not update it, so drag distance is always measured
     * from where the touch started.
     */
    private int mLastX;
    private int mLastY;
    /**
     * Public switch read on each move. When it is false, children keep every gesture and onDrag
     * fires only for touches the layout already receives directly.
     */
    public boolean allowDragView = false;

    public RelativeLayoutInterceptTouch(Context context) {
        super(context);
    }

    public RelativeLayoutInterceptTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutInterceptTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = (int) event.getX();
                mLastY = (int) event.getY();
                if (mOnDragListener != null) {
                    mOnDragListener.onPrepare(mLastX, mLastY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                float deltaX = Math.abs(x - mLastX);
                float deltaY = Math.abs(y - mLastY);
                // The threshold is strict, so a jitter of exactly 1 pixel on both axes still
                // leaves the event with the child.
                if (deltaX > 1F || deltaY > 1F) {
                    return allowDragView;
                }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = (int) event.getX();
                mLastY = (int) event.getY();
                if (mOnDragListener != null) {
                    mOnDragListener.onPrepare(mLastX, mLastY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();
                if (mOnDragListener != null) {
                    mOnDragListener.onDrag(x, y);
                }
                break;
        }
        // The down position and callbacks above run before normal RelativeLayout handling, and the
        // return value comes from the superclass.
        return super.onTouchEvent(event);
    }

    public interface OnDragListener {
        void onPrepare(int x, int y);
        void onDrag(int x, int y);
    }

}
