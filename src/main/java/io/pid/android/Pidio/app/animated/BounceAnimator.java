package io.pid.android.Pidio.app.animated;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Seven values give six evenly spaced keyframes; the first and last parts hold still.
 */
public class BounceAnimator extends BaseAnimator {
    @Override
    public void prepare(View target) {
        // The view jumps up 30 px, falls back, hops 15 px and lands where it started.
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "translationY", 0, 0, -30, 0, -15, 0, 0)
        );
    }
}
