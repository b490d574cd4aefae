/*
 * Draws three bars whose heights are fractions of the view's height. While animating is set, each
 * onDraw computes new heights from the clock and asks for another frame, so the loop runs only as
 * long as the view is drawn. play starts that loop, pause ends it and keeps the last heights, and
 * stop ends it and resets them.
 */
package com.solritra.murglar.common.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.solritra.murglar.R;

import java.util.Arrays;

/**
 * The "now playing" mark of a track row: three bars that rise and fall while playing, stand still
 * when paused and drop low when stopped.
 */
public class EqualizerView extends View {
    private static final float STOPPED_HEIGHT = 0.2f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each value is the part of the view's height a bar fills, from 0 to 1.
     */
    private final float[] heights = {STOPPED_HEIGHT, STOPPED_HEIGHT, STOPPED_HEIGHT};
    private boolean animating;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.light_accent));
    }

    public void play() {
        animating = true;
        invalidate();
    }

    public void pause() {
        animating = false;
        invalidate();
    }

    public void stop() {
        animating = false;
        Arrays.fill(heights, STOPPED_HEIGHT);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animating) {
            long now = SystemClock.uptimeMillis();
            for (int i = 0; i < heights.length; i++) {
                // The sine runs from -1 to 1, so heights stay between 0.10 and 1.0. Bar i takes
                // about 2π(150 + 50i) ms per cycle, near 0.94 s for the first bar, and the added i
                // shifts each bar's phase.
                heights[i] = 0.55f + 0.45f * (float) Math.sin(now / (150.0 + 50 * i) + i);
            }
            // Drawing the next frame keeps the animation going; once animating is false, this call
            // stops and the bars freeze.
            postInvalidateOnAnimation();
        }
        // The width is split into five equal slots, with bars in slots 0, 2 and 4; a 50-pixel view
        // gets 10-pixel bars at 0, 20 and 40.
        float barWidth = getWidth() / (heights.length * 2f - 1);
        for (int i = 0; i < heights.length; i++) {
            float left = 2 * i * barWidth;
            // Bars grow up from the bottom edge: the top is the height times (1 - fraction).
            canvas.drawRect(left, getHeight() * (1 - heights[i]), left + barWidth, getHeight(), paint);
        }
    }
}
