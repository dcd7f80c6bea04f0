/*
 * Sets up a bounce-in entrance: the view fades in while both axes scale from 0.3 up to 1.05, back
 * to 0.9, and settle at 1.
 */
package io.pid.android.Pidio.app.animated;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class BounceInAnimator extends BaseAnimator {
    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0f, 1f, 1f, 1f),
                ObjectAnimator.ofFloat(target, "scaleX", 0.3f, 1.05f, 0.9f, 1f),
                ObjectAnimator.ofFloat(target, "scaleY", 0.3f, 1.05f, 0.9f, 1f)
        );
    }
}
