/*
 * Sets up a tab bounce: starting at 1.24, both axes drop to 1 and rebound twice with smaller
 * peaks, 1.25 then 1.08, ending at 1.
 */
package io.pid.android.Pidio.app.animated;

import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;

public class BounceInTabAnimator extends BaseAnimator {
    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", 1.24f, 1f, 1.25f, 1f, 1.08f, 1f),
                ObjectAnimator.ofFloat(target, "scaleY", 1.24f, 1f, 1.25f, 1f, 1.08f, 1f)
        );
    }
}
