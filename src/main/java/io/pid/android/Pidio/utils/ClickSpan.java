/*
 * Clickable text span that draws in a given colour, optionally bold and never underlined, and
 * passes taps to a parameterless listener.
 */
package io.pid.android.Pidio.utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import io.pid.android.Pidio.listener.OnClickListener;

public class ClickSpan extends ClickableSpan {
    private int mColor;
    private OnClickListener mListener;
    private boolean bold = false;

    private TextPaint textpaint;

    public ClickSpan(OnClickListener listener, int color) {
        mListener = listener;
        mColor = color;
    }

    public ClickSpan(OnClickListener listener, int color, boolean isBold) {
        mListener = listener;
        mColor = color;
        bold = isBold;
    }

    @Override
    public void onClick(View widget) {
        // A null listener is allowed. The tap is then only logged.
        if (mListener != null) mListener.onClick();
        Log.i("spann", "clicked");
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Android calls this whenever the span is drawn, so the colour and style are applied on
        // every redraw.
        textpaint = ds;

        ds.setColor(mColor);
        if (bold) ds.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        // This turns off the underline that ClickableSpan draws by default, leaving colour as the
        // only link cue.
        ds.setUnderlineText(false);
    }
}
