/*
 * Stand-in for the equaliser view library (not served by any registry): a View usable from XML
 * that draws a few bars; animateBars() moves them and stopBars() stops them.
 */
package eu.gsottbauer.equalizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class EqualizerView extends View {
    private static final int BARS = 3;
    private static final long FRAME_MS = 120;

    private final Paint paint = new Paint();
    private final float[] heights = {0.3f, 0.6f, 0.45f};
    private final Random random = new Random();
    private boolean animating;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BARS; i++) {
                heights[i] = 0.2f + random.nextFloat() * 0.8f;
            }
            invalidate();
            if (animating) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public EqualizerView(Context context) {
        this(context, null);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EqualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
    }

    public void animateBars() {
        if (!animating) {
            animating = true;
            post(step);
        }
    }

    public void stopBars() {
        animating = false;
        removeCallbacks(step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1 - heights[i]), left + barWidth, getHeight(), paint);
        }
    }
}
