/*
 * View that keeps redrawing a tiny 5 by 5 px square in a new random colour about forty times a
 * second. A background thread posts colorUpdater to a Handler every 25 ms, and the runnable
 * changes the paint and invalidates. onDraw clears the canvas and paints the square at the top
 * left, and detaching stops the loop.
 */
package com.soltania.live.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class HeartbeatView extends View {
    private Handler handler;
    private boolean running;
    private Paint paint;
    private Runnable colorUpdater;
    private Random random;

    public HeartbeatView(Context context) {
        super(context);
        init();
    }

    public HeartbeatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeartbeatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Nearly invisible; it only has to keep redrawing
        setAlpha(0.01f);

        // Created on the constructing thread, normally the UI thread, so colorUpdater and
        // invalidate run there rather than on the worker thread.
        handler = new Handler();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);

        random = new Random(System.currentTimeMillis());

        colorUpdater = () -> {
            // Any int is accepted as a colour, so the alpha varies as well.
            paint.setColor(random.nextInt());
            invalidate();
        };

        running = true;
        new Thread(() -> {
            while (running) {
                handler.post(colorUpdater);
                try {
                    Thread.sleep(25);
                } catch (InterruptedException ex) {
                }
            }
        }).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        handler.removeCallbacks(colorUpdater);
        // The worker exits after its current sleep. init runs only from the constructors, so the
        // loop does not restart if the view is attached again.
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawRect(0, 0, 5, 5, paint);
    }
}
