/*
 * Builds a blinking fade animation that highlights a view: the view is made visible when the
 * animation starts and invisible when it ends. The caller starts the returned animator.
 */
package com.soltania.live.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Views animations
 */
public class Animations {
    public static ObjectAnimator getHighLightShareAnimator(final View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0,1);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        objectAnimator.setDuration(450);
        // With five repeats the animation runs six times in all, and REVERSE alternates the
        // direction: 0→1, 1→0, and so on. At 450 ms a run, the whole blink takes 2700 ms and
        // finishes at alpha 0.
        objectAnimator.setRepeatCount(5);
        objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        return objectAnimator;
    }
}
