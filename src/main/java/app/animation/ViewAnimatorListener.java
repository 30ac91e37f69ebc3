/*
 * Forwards only the end of an animation to the static FloatingController.handleAnimationEnd,
 * passing the controller given at construction; the start, repeat and cancel callbacks do nothing.
 */
package app.animation;

import android.animation.Animator;

import org.jetbrains.annotations.Nullable;

public final class ViewAnimatorListener implements Animator.AnimatorListener {
    public final FloatingController target;

    public ViewAnimatorListener(FloatingController floatingController) {
        this.target = floatingController;
    }

    public final void onAnimationRepeat(@Nullable Animator animator) {
    }

    public final void onAnimationEnd(@Nullable Animator animator) {
        // The stored controller goes to a static handler rather than to an instance method on it.
        FloatingController.handleAnimationEnd(this.target);
    }

    public final void onAnimationCancel(@Nullable Animator animator) {
    }

    public final void onAnimationStart(@Nullable Animator animator) {
    }
}
