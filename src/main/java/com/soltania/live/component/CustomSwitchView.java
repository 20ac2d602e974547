/*
 * Draws an on/off switch from two child views, a track and a square thumb. Each is backed by a
 * two-layer TransitionDrawable that cross-fades from its gray image to its orange image when
 * checked. Clicks toggle the state with a 200 ms animation and report the new value to the
 * listener, while setChecked changes it silently. The children are added only on the first usable
 * measure pass, so a delayed pendingLayout places the thumb again once sizes exist. Drawable
 * visibility follows the view through onVisibilityAggregated, or through setVisibility and
 * attach/detach on older targets.
 */
package com.soltania.live.component;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.soltania.live.R;

public class CustomSwitchView extends RelativeLayout {

    private TransitionDrawable backDrawable, frontDrawable;
    private View thumb, track;
    private OnCheckStateListener stateListener;
    private boolean checked;
    private boolean needsManualVisibility;
    private Runnable pendingLayout;

    public CustomSwitchView(Context context) {
        super(context);
        init();
    }

    public CustomSwitchView(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    public CustomSwitchView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        init();
    }

    private void init() {
        checked = false;
        // Apps targeting below N get no onVisibilityAggregated, so drawable visibility is updated by hand
        needsManualVisibility = getContext().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N;

        thumb = new View(getContext());
        track = new View(getContext());

        // Layer 0 is the off look and layer 1 the on look; startTransition fades toward layer 1
        // and reverseTransition fades back.
        backDrawable = new TransitionDrawable(new Drawable[]
                {
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_audio_switch_back_gray),
                        ContextCompat.getDrawable(getContext(), R.drawable.ic_audio_switch_back_orange)
                });
        backDrawable.setCrossFadeEnabled(true);

        frontDrawable = new TransitionDrawable(new Drawable[]{
                ContextCompat.getDrawable(getContext(), R.drawable.ic_audio_switch_front_gray),
                ContextCompat.getDrawable(getContext(), R.drawable.ic_audio_switch_front_orange)
        });
        frontDrawable.setCrossFadeEnabled(true);

        ViewCompat.setBackground(track, backDrawable);
        ViewCompat.setBackground(thumb, frontDrawable);

        setOnClickListener(v -> {
            // State is updated before the listener is called, so the listener receives the value
            // already applied.
            updateChecked(!checked, true);
            if (stateListener != null) {
                stateListener.onStateChanged(checked);
            }
        });

        // checked is already false here, so no fade runs; this call only places the thumb at X 0.
        updateChecked(checked, false);
        // Places the thumb again once the views are laid out, for a setChecked made before.
        pendingLayout = () -> moveThumb(this.checked, false);
    }

    public void setChecked(boolean checked) {
        // Changes state without animation and without notifying the listener.
        updateChecked(checked, false);
    }

    public void setStateChangeListener(OnCheckStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        if (frontDrawable != null && !needsManualVisibility) {
            frontDrawable.setVisible(isVisible, false);
        }
        if (backDrawable != null && !needsManualVisibility) {
            backDrawable.setVisible(isVisible, false);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (frontDrawable != null && needsManualVisibility) {
            frontDrawable.setVisible(visibility == View.VISIBLE, false);
        }
        if (backDrawable != null && needsManualVisibility) {
            backDrawable.setVisible(visibility == View.VISIBLE, false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (frontDrawable != null && needsManualVisibility) {
            frontDrawable.setVisible(getVisibility() == View.VISIBLE, false);
        }
        if (backDrawable != null && needsManualVisibility) {
            backDrawable.setVisible(getVisibility() == View.VISIBLE, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (frontDrawable != null && needsManualVisibility) {
            frontDrawable.setVisible(false, false);
        }
        if (backDrawable != null && needsManualVisibility) {
            backDrawable.setVisible(false, false);
        }

        // The listener is dropped on detach, so a view that is attached again needs it set again.
        if (stateListener != null) {
            stateListener = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Adds the children once, on the first pass where both raw spec values are positive and
        // the track has no parent yet. Removing any earlier post keeps pendingLayout from running
        // twice.
        if (widthMeasureSpec > 0 && heightMeasureSpec > 0) {
            if (track.getParent() == null) {
                addViews();

                removeCallbacks(pendingLayout);
                postDelayed(pendingLayout, 100);
            }
        }
    }

    private void addViews() {
        // The thumb is a square as tall as the switch. The track spans the full width at height /
        // 1.3 and is centred vertically; at 100 x 50 px the track is 100 x 38 and the thumb 50 x
        // 50.
        int thumbWidth = getMeasuredHeight();
        int thumbHeight = getMeasuredHeight();
        ViewGroup.LayoutParams thumbParams = new ViewGroup.LayoutParams(thumbWidth, thumbHeight);

        int trackWidth = getMeasuredWidth();
        int trackHeight = getMeasuredHeight();
        LayoutParams trackParams = new LayoutParams(trackWidth, (int) (trackHeight / 1.3d));
        trackParams.addRule(CENTER_VERTICAL);

        // The track is added first so the thumb is drawn above it.
        addView(track, trackParams);
        addView(thumb, thumbParams);
    }

    private void updateChecked(boolean checked, boolean animate) {
        int time = animate ? 200 : 0;

        // Fades only when the value changes, while the thumb move below runs in every case.
        if (checked != this.checked) {
            if (checked) {
                frontDrawable.startTransition(time);
                backDrawable.startTransition(time);
            } else {
                frontDrawable.reverseTransition(time);
                backDrawable.reverseTransition(time);
            }
        }

        moveThumb(checked, animate);

        this.checked = checked;
    }

    private void moveThumb(boolean checking, boolean animation) {
        int toX = 0;
        if (checking) {
            // At the right end the thumb's right edge meets the track's: with the sizes above, 100
            // - 50 = 50. Both widths are 0 before layout, which gives 0.
            toX = track.getMeasuredWidth() - thumb.getMeasuredWidth();
        }

        if (animation) {
            // Animates from the thumb's current X toward the target with the same 200 ms as the
            // colour fade.
            ObjectAnimator animator = ObjectAnimator.ofFloat(thumb, View.X, thumb.getX(), toX);
            animator.setDuration(200L);
            animator.setInterpolator(new DecelerateInterpolator(1.7f));
            animator.start();
        } else {
            thumb.setX(toX);
        }
    }

    public interface OnCheckStateListener {
        void onStateChanged(boolean checked);
    }
}
