/*
 * Maps each named animation to a BaseAnimator subclass. getAnimator builds a new instance of that
 * class by reflection on every call, so no two callers get the same animator object.
 */
package io.pid.android.Pidio.app.animated;

public enum AnimateList {
    // =============================================================================================

    BounceInTab(BounceInTabAnimator.class),
    BounceIn(BounceInAnimator.class),
    Bounce(BounceAnimator.class),
    Pulse(PulseAnimator.class),
    ;

    // =============================================================================================

    private Class animatorClazz;

    // =============================================================================================

    AnimateList(Class clazz) {
        animatorClazz = clazz;
    }

    // =============================================================================================

    public BaseAnimator getAnimator() {
        try {
            // newInstance needs an accessible no-argument constructor, and any reflective failure
            // is rethrown as an Error rather than returning null.
            return (BaseAnimator) animatorClazz.newInstance();
        } catch (Exception e) {
            throw new Error("Can not init animatorClazz instance");
        }
    }
}
