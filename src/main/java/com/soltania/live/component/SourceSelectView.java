/*
 * A press-and-slide source switcher built on one button. Pressing shows the pressed image, and
 * holding for 400 ms, or sliding out of the button first, animates a camera icon and a screen icon
 * out from it. Sliding out picks LEFT or RIGHT by which side of the button's centre the finger is
 * on, and tints the matching icon. Lifting reports the choice, or MAIN when the menu is disabled,
 * and animates the icons back. The touch handler and the animation listeners share currentSource,
 * touchState and animating: a show animation that ends after the finger is lifted runs the hide
 * itself.
 */
package com.soltania.live.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.soltania.live.R;

public class SourceSelectView extends RelativeLayout {

    public SourceSelectView(Context context) {
        super(context);
        init();
    }

    /**
     * When disabled, icons never animate and a lift always reports MAIN.
     */
    public void enableMenu(boolean enable) {
        this.menuEnabled = enable;
    }

    public enum SWITCH_EVENT {
        MAIN,
        LEFT,
        RIGHT
    }

    public interface ISourceSelector {
        void onSourceSelected(SWITCH_EVENT source);
    }

    private boolean menuEnabled;
    /**
     * Reset to MAIN on each press; set to LEFT or RIGHT only while the finger is outside the
     * button.
     */
    private SWITCH_EVENT currentSource;
    private ISourceSelector sourceSelector;
    private ImageView switchButton, cameraIcon, screenIcon;
    /**
     * Set when any icon animation starts and cleared when any one ends; both icons animate
     * together.
     */
    private boolean animating;
    /**
     * Last of DOWN, MOVE or UP seen; -1 before the first touch. The show animation's end handler
     * reads it to decide whether to hide again.
     */
    private int touchState;
    private Handler handler;
    private Runnable pressDelayRunnable;

    public void setSourceSelectionListener(ISourceSelector selector) {
        this.sourceSelector = selector;
    }

    public SourceSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SourceSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The camera icon stands in for both icons, since they are always shown and hidden together.
     */
    private boolean isCameraVisible() {
        return cameraIcon.getVisibility() == VISIBLE;
    }

    /**
     * x and y are relative to the button, as they come from its own touch listener.
     */
    private void handleTouch(int action, float x, float y) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                currentSource = SWITCH_EVENT.MAIN;
                switchButton.setImageResource(R.drawable.ic_switch_camera_pressed);

                tintIcon(cameraIcon, false);
                tintIcon(screenIcon, false);

                touchState = MotionEvent.ACTION_DOWN;
                handler.removeCallbacks(pressDelayRunnable);
                // Any earlier pending reveal is removed first, so only one timer runs per press.
                handler.postDelayed(pressDelayRunnable, 400);
                break;
            case MotionEvent.ACTION_MOVE:
                // While inside the button the choice is left as it was, so sliding out to the
                // right and back in still reports RIGHT on lift.
                if (!isPointInside(switchButton, x, y)) {
                    handler.removeCallbacks(pressDelayRunnable);

                    // Example: a button 80 wide gives centreX 40; x of -15 picks LEFT and tints
                    // the camera, x of 95 picks RIGHT and tints the screen.
                    int centerX = switchButton.getMeasuredWidth() / 2;

                    tintIcon(screenIcon, x >= centerX);
                    tintIcon(cameraIcon, x < centerX);

                    // Leaving the button before the 400 ms delay reveals the icons at once, but
                    // only on the first exit (choice still MAIN) and when they are neither visible
                    // nor animating.
                    if (currentSource == SWITCH_EVENT.MAIN && !animating && !isCameraVisible()) {
                        playSwitchAnimation(true);
                    }

                    currentSource = x >= centerX ? SWITCH_EVENT.RIGHT : SWITCH_EVENT.LEFT;
                }

                touchState = MotionEvent.ACTION_MOVE;
                break;
            // A cancel (a parent took the gesture) resets like a lift but selects nothing.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(pressDelayRunnable);

                switchButton.setImageResource(R.drawable.ic_switch_camera);
                tintIcon(cameraIcon, false);
                tintIcon(screenIcon, false);

                // The callback fires only on a lift, never on a cancel.
                if (sourceSelector != null && action == MotionEvent.ACTION_UP) {
                    sourceSelector.onSourceSelected(menuEnabled ? currentSource : SWITCH_EVENT.MAIN);
                }

                touchState = MotionEvent.ACTION_UP;
                // If an animation is running, the hide is left to the show animation's end
                // handler, which sees touchState UP. After a short tap the icons are still
                // INVISIBLE, so this hide changes nothing on screen.
                if (!animating)
                    playSwitchAnimation(false);
                break;
        }
    }

    private void playSwitchAnimation(boolean show) {
        if (menuEnabled) {
            animateIcon(switchButton, screenIcon, show);
            animateIcon(switchButton, cameraIcon, show);
        }
    }

    /**
     * Bounds are strict, so a point exactly on the left or top edge counts as outside.
     */
    private static boolean isPointInside(View view, float x, float y) {
        return y > 0 && y < view.getMeasuredHeight() && x > 0 && view.getMeasuredWidth() > x;
    }

    private void init() {
        menuEnabled = false;
        // Bound to the looper of the thread that builds the view; the delayed reveal runs there.
        handler = new Handler();
        currentSource = SWITCH_EVENT.MAIN;
        animating = false;
        touchState = -1;

        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_cam_switcher, null);
        addView(root);

        switchButton = findViewById(R.id.switch_source);
        cameraIcon = findViewById(R.id.cam);
        screenIcon = findViewById(R.id.screen);

        // Icons start hidden; only the show animation makes them visible.
        cameraIcon.setVisibility(INVISIBLE);
        screenIcon.setVisibility(INVISIBLE);

        pressDelayRunnable = () -> {
            playSwitchAnimation(true);
        };

        // Returning true keeps the button receiving the rest of the gesture, so MOVE and UP events
        // arrive.
        switchButton.setOnTouchListener((view, motionEvent) -> {
            handleTouch(motionEvent.getAction(), motionEvent.getX(), motionEvent.getY());
            return true;
        });
    }

    private void tintIcon(ImageView icon, boolean tint) {

        if (tint) {
            icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.orange));
        } else {
            icon.clearColorFilter();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A reveal still pending after detach would animate views no longer on screen, so it is
        // removed.
        handler.removeCallbacks(pressDelayRunnable);
    }

    /**
     * show true moves the icon from the button's position to its own while fading in and
     * growing from 0.3 to full scale; false runs the reverse.
     */
    private void animateIcon(final View animatedStartingView, final View view, final boolean show) {

        AnimatorSet animatorSet = new AnimatorSet();

        final float startX, startY, endX, endY;

        // Positions are read when the animation starts. Show moves the icon from the button's
        // position to its own.
        if (show) {
            startX = animatedStartingView.getX();
            startY = animatedStartingView.getY();
            endX = view.getX();
            endY = view.getY();
        } else {

            // Hide runs from the icon's current position back to the button.
            endX = animatedStartingView.getX();
            endY = animatedStartingView.getY();
            startX = view.getX();
            startY = view.getY();
        }

        ObjectAnimator moveX = ObjectAnimator.ofFloat(view, View.X, startX, endX);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(view, View.Y, startY, endY);
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, show ? .3f : 1.0f, show ? 1.0f : .3f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, show ? .3f : 1.0f, show ? 1.0f : .3f);

        animatorSet.playTogether(moveX, moveY, fade, scaleX, scaleY);

        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        animatorSet.setDuration(200);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Each of the two icon sets writes this flag, so it drops to false as soon as
                // either one ends.
                animating = true;
                if (show) {
                    // The icon starts at alpha 0, so making it visible here shows no jump.
                    view.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (show) {
                    // A finger lifted during the show reverses straight away, so the icons do not
                    // stay out.
                    if (touchState == MotionEvent.ACTION_UP) {
                        animateIcon(animatedStartingView, view, false);
                    }
                } else {
                    view.setVisibility(INVISIBLE);
                    // startX and startY here are the icon's own position captured when the hide
                    // began, so restoring them puts the next show's end point back in place.
                    view.setX(startX);
                    view.setY(startY);
                }
            }
        });

        animatorSet.start();
    }
}
