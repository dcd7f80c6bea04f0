/*
 * Frame that clips its children to a rounded rectangle and reports horizontal drags to an
 * OnDragListener. onSizeChanged rebuilds the clip path for each new size, and dispatchDraw applies
 * that path around the drawing of the children. dispatchTouchEvent records the touch-down point
 * and passes positions to the listener on down, move and up. It also keeps mostly horizontal moves
 * from reaching the children.
 */
package io.pid.android.Pidio.custome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import io.pid.android.Pidio.library.LibFunction;

public class FrameFloatingVideo extends FrameLayout {

    private OnDragListener mOnDragListener;

    // touch-down position inside the view
    int orgX, orgY;

    private Path path = new Path();
    private RectF rect = new RectF();
    /**
     * Corner radius. Only the two-argument constructor sets it, to 8dp; with the other
     * constructors it stays 0 and the clip has square corners.
     */
    private float radius;

    public FrameFloatingVideo(Context context) {
        super(context);
    }

    public boolean allowDragView = true;
    public int p = 0;

    public FrameFloatingVideo(Context context, AttributeSet attrs) {
        super(context, attrs);

        radius = LibFunction.dpToPx(8);
    }

    public FrameFloatingVideo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path is reset first because addRoundRect appends; without the reset, every resize
        // would add one more rectangle.
        path.reset();
        rect.set(0, 0, w, h);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        path.close();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save and restoreToCount limit the clip to the children's drawing, so the canvas state
        // after this call is the same as before it.
        int c = canvas.save();
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(c);
    }

    public interface OnDragListener {
        public void onPrepare(int orgX, int orgY);
        public void onDragToLeft(int offsetX);
        public void onDragToLeftFinish();
    }
    public void setOnDragListener(OnDragListener listener) {
        this.mOnDragListener = listener;
    }

    /**
     * Screen position of the view at touch-down: the raw coordinate minus the coordinate inside
     * the view.
     */
    int offsetOrgX, offsetOrgY;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                orgX = (int) ev.getX();
                orgY = (int) ev.getY();
                offsetOrgX = (int) ev.getRawX() - orgX;
                offsetOrgY = (int) ev.getRawY() - orgY;

                if (mOnDragListener != null) {
                    mOnDragListener.onPrepare(orgX, orgY);
                }
            } break;
            case MotionEvent.ACTION_MOVE: {
                int x = (int) ev.getX();
                int y = (int) ev.getY();

                // offsetX is where the view's left edge would sit if it followed the finger, and
                // it is the value onDragToLeft receives.
                int offsetX = (int) ev.getRawX() - orgX;
                int offsetY = (int) ev.getRawY() - orgY;

                if (mOnDragListener != null) {
                    mOnDragListener.onDragToLeft(offsetX);
                }

                // offsetX - offsetOrgX reduces to the raw X now minus the raw X at touch-down. For
                // example, a touch-down at x=50 with raw X 250 gives offsetOrgX 200; a move to raw
                // X 265 gives offsetX 215 and xDelta 15.
                float xDelta = Math.abs(offsetX - offsetOrgX);
                float yDelta = Math.abs(offsetY - offsetOrgY);

                // swallow mostly horizontal drags
                if (xDelta > 10 && yDelta < 10) {
                    // Returning true here skips super.dispatchTouchEvent, so the children get no
                    // move event. Moves with xDelta of 10 or less, or yDelta of 10 or more, go
                    // through to the children as usual.
                    return true;
                }
            } break;
            case MotionEvent.ACTION_UP: {
                if (mOnDragListener != null) {
                    mOnDragListener.onDragToLeftFinish();
                }
            }break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
