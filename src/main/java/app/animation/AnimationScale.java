/*
 * Holds an update listener and a horizontal and vertical scale factor, both starting at 1.0
 * (unscaled); the factors are protected so subclasses can change them, and callers read them
 * through the getters.
 */
package app.animation;

import android.animation.ValueAnimator;

public class AnimationScale {
    private ValueAnimator.AnimatorUpdateListener updateListener;
    protected float scaleX = 1.0f;
    protected float scaleY = 1.0f;

    public AnimationScale(ValueAnimator.AnimatorUpdateListener listener) {
        this.updateListener = listener;
    }

    public float getScaleX() {
        return this.scaleX;
    }

    public float getScaleY() {
        return this.scaleY;
    }
}
