/*
 * Panel that slides in horizontally from its own width to X 0 and back out, and is hidden while
 * collapsed. expand and collapse act only from the opposite state. transitionTo either animates
 * the X position over 280 ms or jumps there at once. Calls made while an animation runs are
 * dropped, and state changes only when the animation ends.
 */
package com.soltania.live.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

public class BottomSheetView extends RelativeLayout {

    public enum STATE {
        COLLAPSED, EXPANDED
    }

    private STATE state;

    private boolean animating;

    public BottomSheetView(Context context) {
        super(context);
        initView();
    }

    public BottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BottomSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Clickable, so touches on the panel are consumed instead of reaching views beneath it.
        setClickable(true);
        state = STATE.COLLAPSED;
        this.setVisibility(INVISIBLE);
    }

    public STATE getState() {
        return state;
    }

    public void expand(boolean animation) {
        if (state == STATE.COLLAPSED) {
            transitionTo(STATE.EXPANDED, animation);
        }
    }

    public void collapse(boolean animation) {
        if (state == STATE.EXPANDED) {
            transitionTo(STATE.COLLAPSED, animation);

        }
    }

    private void transitionTo(STATE target, boolean animation) {
        if (animating) {
            return;
        }

        // The expanded panel sits at X 0 and the collapsed panel at X equal to its own width. With
        // a width of 300, expanding animates X from 300 to 0. Before the first measure the width
        // is 0, so both ends are 0.
        int fromX = target == STATE.EXPANDED ? getMeasuredWidth() : 0;
        int toX = target == STATE.EXPANDED ? 0 : getMeasuredWidth();

        if (animation) {
            animating = true;

            ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.X, fromX, toX);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Shown at the start so the panel is visible while it slides in; collapsing
                    // hides it only at the end.
                    if (target == STATE.EXPANDED) {
                        setVisibility(VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (target == STATE.COLLAPSED) {
                        setVisibility(INVISIBLE);
                    }

                    animating = false;
                    state = target;
                }
            });
            animator.setInterpolator(new DecelerateInterpolator(1.7f));
            animator.setDuration(280L);
            animator.start();
        } else {
            // Without animation the view jumps to where the animation would end.
            this.setVisibility(target == STATE.EXPANDED ? VISIBLE : INVISIBLE);
            setX(toX);

            state = target;
        }
    }
}
