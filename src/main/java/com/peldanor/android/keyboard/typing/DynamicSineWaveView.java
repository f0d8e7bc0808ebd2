/*
 * Draws every wave given to addWave as a sampled polyline across the view's full width, centred on
 * its middle. After startAnimation, each frame shifts all waves by the seconds elapsed and asks
 * for the next frame, so the motion runs without stopping. Before that, waves are drawn still, at
 * their own phase.
 */
package com.peldanor.android.keyboard.typing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the sine waves given by addWave across the view, and moves them once startAnimation has
 * been called.
 */
public class DynamicSineWaveView extends View {

    private static class Wave {
        final float amplitude;
        final float frequency;
        final float phase;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Wave(float amplitude, float frequency, float phase, int color, float strokeWidth) {
            this.amplitude = amplitude;
            this.frequency = frequency;
            this.phase = phase;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(strokeWidth);
        }
    }

    private final List<Wave> waves = new ArrayList<>();
    private final Path path = new Path();
    /**
     * -1 means not animating: onDraw then uses no shift and requests no further frames.
     */
    private long animationStart = -1;

    public DynamicSineWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * amplitude is a share of half the view's height, frequency the number of periods across its
     * width, phase a share of one period; strokeWidth is in pixels.
     */
    public void addWave(float amplitude, float frequency, float phase, int color, float strokeWidth) {
        // invalidate redraws with the new wave at once, even before any animation starts.
        waves.add(new Wave(amplitude, frequency, phase, color, strokeWidth));
        invalidate();
    }

    public void startAnimation() {
        animationStart = SystemClock.uptimeMillis();
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float middle = getHeight() / 2f;
        // One period a second once animated.
        float shift = animationStart < 0 ? 0 : (SystemClock.uptimeMillis() - animationStart) / 1000f;
        for (Wave wave : waves) {
            path.reset();
            // Samples every 4 px and joins the points with lines; x stops at the last multiple of
            // 4 that is not above the width.
            for (int x = 0; x <= width; x += 4) {
                // For example, frequency 2 and phase 0.25 at x = width/2 with no shift give
                // 2π·1.25; the sine is 1, so that point sits at the wave's top.
                double angle = 2 * Math.PI * (wave.frequency * x / width + wave.phase + shift);
                // Screen y grows downward, so subtracting puts positive sine above the middle;
                // amplitude 1 reaches the top and bottom edges.
                float y = (float) (middle - wave.amplitude * middle * Math.sin(angle));
                if (x == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, wave.paint);
        }
        // Each animated frame schedules the next, so the animation keeps going as long as the view
        // draws.
        if (animationStart >= 0) {
            postInvalidateOnAnimation();
        }
    }
}
