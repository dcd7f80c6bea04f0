package io.pid.android.Pidio.custome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Play / pause button. In the play state it shows a play triangle (a tap should start the video);
 * in the pause state it shows two pause bars (a tap should pause). It starts in the pause state,
 * as the players start playing on their own.
 */
public class PlayPauseButton extends View {

    /**
     * False is the pause state, drawn as two bars; true is the play state, drawn as the triangle.
     */
    private boolean play = false;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();

    public PlayPauseButton(Context context) {
        super(context);
        init();
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayPauseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        // Clickable, so the view takes presses and clicks as a button would.
        setClickable(true);
    }

    public boolean isPlay() {
        return play;
    }

    /**
     * These setters only change the drawing; nothing here starts or pauses a player.
     */
    public void toggle() {
        play = !play;
        invalidate();
    }

    public void setPlay() {
        play = true;
        invalidate();
    }

    public void setPause() {
        play = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The icon is a centred square half the size of the space inside the padding.
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a space of 100 by 60 inside the padding gives size 30, offset 35 from the left
        // padding and 15 from the top.
        float size = Math.min(width, height) / 2;
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;

        if (play) {
            // The same path object is reused on every draw, so it is reset first or the triangles
            // would pile up.
            path.reset();
            // With size 40 at left 0 and top 0, the points are (8, 0), (40, 20) and (8, 40).
            path.moveTo(left + size * 0.2f, top);
            path.lineTo(left + size, top + size / 2);
            path.lineTo(left + size * 0.2f, top + size);
            path.close();
            canvas.drawPath(path, paint);
        } else {
            // Each bar is a third of the icon wide, inset a tenth from either side: with size 30
            // the bars span 3 to 13 and 17 to 27.
            float bar = size / 3;
            canvas.drawRect(left + size * 0.1f, top, left + size * 0.1f + bar, top + size, paint);
            canvas.drawRect(left + size * 0.9f - bar, top, left + size * 0.9f, top + size, paint);
        }
    }
}
