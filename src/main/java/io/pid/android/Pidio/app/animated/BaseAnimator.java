package io.pid.android.Pidio.app.animated;

import android.view.View;

import com.nineoldandroids.animation.AnimatorSet;

/**
 * An animation on one view: prepare fills the AnimatorSet with the animators for the target, start
 * plays them over the duration.
 */
public abstract class BaseAnimator {

    private AnimatorSet mAnimatorSet = new AnimatorSet();
    private long mDuration = 1000;

    public abstract void prepare(View target);

    public AnimatorSet getAnimatorAgent() {
        return mAnimatorSet;
    }

    /**
     * Only stores the value; start applies it, so this may come before or after prepare.
     */
    public BaseAnimator setDuration(long duration) {
        mDuration = duration;
        return this;
    }

    public void start() {
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.start();
    }
}
