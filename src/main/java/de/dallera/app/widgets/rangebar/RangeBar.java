/*
 * Every pin change goes through setPins(), which clamps both indices, keeps the right one at or
 * above the left one, redraws and calls the listener. Ticks map to screen positions through
 * xForIndex(), and touches map back to ticks through indexForX(). Both use the width left after
 * 16dp of padding on each side. onDraw() draws the line across that width and a circle at the
 * right pin.
 */
package de.dallera.app.widgets.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar of ticks with a left and a right pin. The pins sit on tick indices 0..tickCount-1
 * and show the values 1..tickCount. Dragging moves the right pin (the left one stays where it was
 * set); every change of a pin is reported to the listener with both indices and values.
 */
public class RangeBar extends View {
    /**
     * Gives indices 0..199 and reported values "1".."200".
     */
    private static final int DEFAULT_TICK_COUNT = 200;

    /** Told whenever a pin moves. */
    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int tickCount = DEFAULT_TICK_COUNT;
    private int leftIndex;
    private int rightIndex;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Pixels per dp, used for the stroke width, padding, pin radius and default height.
        density = getResources().getDisplayMetrics().density;
        barPaint.setColor(0xFFCCCCCC);
        barPaint.setStrokeWidth(4 * density);
        pinPaint.setColor(0xFF0091CD);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    /** Puts the right pin on index (clamped to the bar); the left pin stays. */
    public void setSeekPinByIndex(int index) {
        setPins(leftIndex, index);
    }

    public void setRangePinsByIndices(int leftPinIndex, int rightPinIndex) {
        setPins(leftPinIndex, rightPinIndex);
    }

    private void setPins(int left, int right) {
        leftIndex = clamp(left);
        // A right index below the left one is raised to it: setPins(50, 10) stores 50 and 50, and
        // setPins(-5, 300) stores 0 and 199.
        rightIndex = Math.max(leftIndex, clamp(right));
        invalidate();
        // Called on every setPins, even when nothing changed. onTouchEvent skips the call when the
        // touched index equals the current one.
        if (listener != null) {
            listener.onRangeChangeListener(this, leftIndex, rightIndex,
                    String.valueOf(leftIndex + 1), String.valueOf(rightIndex + 1));
        }
    }

    private int clamp(int index) {
        return Math.max(0, Math.min(tickCount - 1, index));
    }

    private float padding() {
        return 16 * density;
    }

    private float xForIndex(int index) {
        float usable = getWidth() - 2 * padding();
        // Float arithmetic: a width of 1000px at density 2 leaves 936px, so index 99 sits at 32 +
        // 936 * 99 / 199 ≈ 497.7. The max(1, …) keeps a one-tick bar from dividing by zero.
        return padding() + usable * index / Math.max(1, tickCount - 1);
    }

    private int indexForX(float x) {
        float usable = Math.max(1f, getWidth() - 2 * padding());
        // Inverse of xForIndex: x 500 gives (500 - 32) / 936 * 199 = 99.5, which rounds to 100. A
        // touch in the padding gives an index below 0 or above 199, which the caller clamps. The
        // max(1f, …) avoids dividing by zero on a view narrower than its padding.
        return Math.round((x - padding()) / usable * (tickCount - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48dp unless the parent's height spec fixes or caps it.
        int height = resolveSize((int) (48 * density), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        canvas.drawLine(padding(), y, getWidth() - padding(), y, barPaint);
        canvas.drawCircle(xForIndex(rightIndex), y, 10 * density, pinPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag. Falling through lets the
                // press itself move the pin.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
                int index = clamp(indexForX(event.getX()));
                if (index != rightIndex) {
                    setSeekPinByIndex(index);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Gives touch interception back to the parent. Only a real ACTION_UP counts as a
                // click, not a cancel.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
