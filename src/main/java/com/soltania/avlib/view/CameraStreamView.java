package com.soltania.avlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Camera preview view: a TextureView for the camera and a progress stub shown while the streamer
 * initializes. A RelativeLayout, as the camera provider sizes the TextureView with
 * RelativeLayout.LayoutParams.
 */
public class CameraStreamView extends RelativeLayout {

    private TextureView surface;
    private ProgressBar initStub;

    public CameraStreamView(Context context) {
        this(context, null);
    }

    public CameraStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Added first, so the progress stub added later is drawn on top of the preview.
        surface = new TextureView(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        initStub = new ProgressBar(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centers the stub over the preview whatever the view's size.
        lp.addRule(CENTER_IN_PARENT);
        addView(initStub, lp);
    }

    public TextureView getSurface() {
        return surface;
    }

    public View getInitStub() {
        return initStub;
    }
}
