/*
 * Lets outside code watch the raw touch events that reach this layout's own handler, without
 * changing how they are handled.
 */
package com.soltania.live.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that passes every touch event to an optional listener
 * before handling it as usual.
 */
public class CrossTouchRelativeView extends RelativeLayout {

    private TouchListener touchListener;

    public CrossTouchRelativeView(Context context) {
        super(context);
    }

    public CrossTouchRelativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CrossTouchRelativeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            // The listener's reaction can't change the result; only the return value of super
            // decides whether the gesture is consumed. Events consumed by child views never reach
            // this method.
            touchListener.onTouchEvent(ev);
        }

        return super.onTouchEvent(ev);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface TouchListener {
        void onTouchEvent(MotionEvent event);
    }
}
