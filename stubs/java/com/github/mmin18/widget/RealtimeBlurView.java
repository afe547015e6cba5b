// Stand-in for the RealtimeBlurView widget: does not blur; while its blur radius is above zero it draws the library's default translucent white overlay.
package com.github.mmin18.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class RealtimeBlurView extends View {
    private static final int OVERLAY_COLOR = 0xAAFFFFFF;
    private float blurRadius = 10;

    public RealtimeBlurView(Context context, AttributeSet attrs) {
        // XML blur radius and overlay colour attributes are ignored, unlike the library.
        super(context, attrs);
    }

    public void setBlurRadius(float radius) {
        if (blurRadius != radius) {
            blurRadius = radius;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (blurRadius > 0) canvas.drawColor(OVERLAY_COLOR);
    }
}
