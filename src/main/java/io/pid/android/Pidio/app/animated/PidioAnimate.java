/*
 * Runs one animation in steps: with picks the kind, duration sets its length in milliseconds (1000
 * if never called), and playOn gets an animator from the AnimateList entry, gives it the duration,
 * fills it for the view and starts it.
 */
package io.pid.android.Pidio.app.animated;

import android.view.View;

/**
 * Plays one of the animations of AnimateList on a view:
 * PidioAnimate.with(AnimateList.Pulse).duration(500).playOn(view).
 */
public class PidioAnimate {

    private AnimateList animate;
    private long duration = 1000;

    private PidioAnimate(AnimateList animate) {
        this.animate = animate;
    }

    public static PidioAnimate with(AnimateList animate) {
        return new PidioAnimate(animate);
    }

    public PidioAnimate duration(long duration) {
        this.duration = duration;
        return this;
    }

    public void playOn(View target) {
        BaseAnimator animator = animate.getAnimator();
        animator.setDuration(duration);
        animator.prepare(target);
        animator.start();
    }
}
