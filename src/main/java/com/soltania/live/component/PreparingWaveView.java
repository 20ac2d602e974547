/*
 * Pulsing indicator: a filled dot with two stroked rings that grow and fade as progress goes from
 * 0 to 1 and back. The ValueAnimator started in init drives progress and invalidates on each
 * frame, and onDraw derives every radius from the measured width. Detaching cancels the animator
 * for good, because it is created only in the constructors.
 */
package com.soltania.live.component;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class PreparingWaveView extends View {

    private Paint strokePaint;
    private Paint fillPaint;

    private ValueAnimator animator;
    private float progress;

    public PreparingWaveView(Context context) {
        super(context);
        init();
    }

    public PreparingWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PreparingWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#f5622f"));

        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#f5622f"));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dipToPixels(2));

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(400L);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        // Each run lasts 400 ms and reverses, so 10001 runs last about 4000 s before the pulse
        // stops.
        animator.setRepeatCount(10000);
        animator.setInterpolator(new DecelerateInterpolator(0.8f));
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });

        animator.start();
    }

    public float dipToPixels(float dip) {
        // For example, 2 dp becomes 4 px at a density of 2.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = this.getMeasuredWidth();
        float height = this.getMeasuredHeight();
        // max is half the width and min a tenth, so at width 200 max is 100 and min is 20. Height
        // is used only to centre the circles.
        float max = this.getMeasuredWidth() / 2;
        float min = width / 10;

        strokePaint.setAlpha((int) ((min / max) * 255));
        float cx = width / 2;
        float cy = height / 2;

        canvas.drawCircle(cx, cy, min, fillPaint);

        float innerRadius = min + min * progress;
        // Alpha falls linearly as a ring nears max. At progress 1 the inner ring has radius 40 and
        // alpha 153, and the outer ring radius 60 and alpha 102. At progress 0 both rings sit at
        // radius 20 with alpha 204.
        strokePaint.setAlpha((int) ((1 - innerRadius / max) * 255));
        canvas.drawCircle(cx, cy, min + min * progress, strokePaint);

        float outerRadius = innerRadius + min * progress;
        strokePaint.setAlpha((int) ((1 - outerRadius / max) * 255));
        canvas.drawCircle(cx, cy, outerRadius, strokePaint);
    }
}
