/*
 * Draws a circular gauge of 15 dots spread over a 270-degree arc, lighting dots in proportion to
 * progress over max. setMax and setProgress store their values and call invalidate, and onDraw
 * then recolours every dot. The circle's geometry is worked out inside onDraw from the view's size
 * rather than in onMeasure. setProgress clamps against the max stored at that moment.
 */
package com.bravevel.rk_r810s.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bravevel.rk_r810s.util.DebugLog;

public class ProgressBarView extends View {
    private Paint basePaint;
    private Paint highlightPaint;
    private Paint dotPaint;
    private RectF arcBounds;
    private float sweepAngle;
    private int centerX;
    private int centerY;
    private int radius;
    private int viewWidth;
    private int viewHeight;
    private int unitSize;
    private int dotSize;
    private float progress;
    private float max;

    public ProgressBarView(Context context) {
        super(context);
        initPaints();
    }

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ProgressBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Bounds the value to 0..max; with max 100, 130 becomes 100 and -5 becomes 0.
     */
    private float clamp(float value) {
        float result = value;
        if (value < 0) {
            result = 0;
        } else if (value > this.max) {
            result = this.max;
        }
        return result;
    }

    private void initPaints() {
        this.basePaint = new Paint();
        this.basePaint.setAntiAlias(true);
        this.highlightPaint = new Paint();
        this.highlightPaint.setAntiAlias(true);
        this.dotPaint = new Paint();
        this.dotPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Geometry is computed only while a stored dimension is zero, so once both are nonzero a
        // later size change keeps the old values.
        if (this.viewWidth == 0 || this.viewHeight == 0) {
            this.viewWidth = this.getWidth();
            this.viewHeight = this.getHeight();
            DebugLog.logInfo("ProgressBarView", "width: " + this.viewWidth);
            DebugLog.logInfo("ProgressBarView", "height: " + this.viewHeight);
            this.centerX = this.viewWidth / 2;
            this.centerY = this.viewHeight / 2;
            // For a 260x200 view the radius is 100 and dotSize is 7 by integer division; shrinking
            // the radius to 93 keeps whole dots inside the view.
            this.radius = Math.min(this.viewWidth, this.viewHeight) / 2;
            this.dotSize = this.radius / 13;
            this.radius -= this.dotSize;

            this.arcBounds = new RectF();
            this.arcBounds.left = this.centerX - this.radius;
            this.arcBounds.top = this.centerY - this.radius;
            this.arcBounds.right = this.centerX + this.radius;
            this.arcBounds.bottom = this.centerY + this.radius;

            this.unitSize = this.radius / 13;
        }

        // Progress 50 of max 100 gives a sweep of 135 degrees.
        float sweepAngle = 270f * (this.progress / this.max);
        float remainingAngle = 270f - sweepAngle;

        // 画底圈
        int i = 0;
        // Fourteen gaps of 19.2857143 degrees span exactly 270 degrees, so the 15 dots reach both
        // ends of the arc.
        for (i = 0; i < 15; i++) {
            float cAngle = 19.2857143f * i;
            // The 45-degree offset puts dot 0 at lower left, dot 7 at the top and dot 14 at lower
            // right, leaving the gap at the bottom.
            float radians = (float) ((45 + cAngle) / 180 * Math.PI);
            float x = Math.abs(this.centerX - (this.radius * (float) Math.sin(radians)));
            float y = Math.abs(this.centerY + (this.radius * (float) Math.cos(radians)));
            // A dot lights once the sweep reaches its angle; a sweep of 100 lights dots 0 to 5.
            // Dot 0 sits at angle 0, so the sweep < 2 check keeps it grey at near-zero progress.
            if (sweepAngle >= cAngle) {
                if (sweepAngle < 2) {
                    this.dotPaint.setColor(Color.parseColor("#C0808080"));
                    canvas.drawCircle(x, y, this.dotSize / 2, this.dotPaint);
                } else {
                    this.dotPaint.setColor(Color.parseColor("#FFf9b82c"));
                    canvas.drawCircle(x, y, this.dotSize / 2, this.dotPaint);
                }

            } else {
                this.dotPaint.setColor(Color.parseColor("#C0808080"));
                canvas.drawCircle(x, y, this.dotSize / 2, this.dotPaint);
            }

        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Changes the scale without re-clamping the stored progress.
     */
    public void setMax(int max) {
        this.max = max;
        this.invalidate();
    }

    public void setProgress(float p) {
        float clamped = clamp(p);
        this.sweepAngle = clamped / max * 270f;
        this.progress = clamped;
        this.invalidate();
    }
}
