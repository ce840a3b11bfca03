/*
 * Transition that animates a view's rotation between two scenes. The framework records getRotation
 * under one key in both capture methods. createAnimator then compares the two angles and builds an
 * ObjectAnimator on View.ROTATION only when they differ. Its listener sets the end angle on both
 * end and cancel, so the view never stays at an in-between angle.
 */
package com.selrovio.utils.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class Rotate extends Transition {

    /**
     * Both captures store the angle under this key, and createAnimator reads it back from each
     * map.
     */
    private static final String PROPNAME_ROTATION = "android:rotate:rotation";

    public Rotate() {
        super();
    }

    /**
     * Used when the transition is inflated from XML attributes.
     */
    public Rotate(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        transitionValues.values.put(PROPNAME_ROTATION, transitionValues.view.getRotation());
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        transitionValues.values.put(PROPNAME_ROTATION, transitionValues.view.getRotation());
    }

    @Override
    public Animator createAnimator(final ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        // A view present in only one scene has a null side and gets no animation.
        if (startValues == null || endValues == null) {
            return null;
        }
        final View view = endValues.view;
        // getRotation was autoboxed to Float when stored; the cast unboxes it.
        float startRotation = (float)startValues.values.get(PROPNAME_ROTATION);
        final float endRotation = (float)endValues.values.get(PROPNAME_ROTATION);
        if (startRotation != endRotation) {
            // By now the view already shows its end angle, so it is reset to the start angle to
            // avoid a jump on the first frame.
            view.setRotation(startRotation);
            Animator rotAnim = ObjectAnimator.ofFloat(view, View.ROTATION, startRotation, endRotation);
            rotAnim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setRotation(endRotation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Even if anim is cancelled, we still have to set the rotation to its
                    // final value so it stays in the correct position
                    view.setRotation(endRotation);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            return rotAnim;
        } else {
            // Equal angles, such as 0 and 0, need no animator; null tells the framework there is
            // nothing to run.
            return null;
        }
    }

}
