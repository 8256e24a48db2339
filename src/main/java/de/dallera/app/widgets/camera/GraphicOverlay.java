/*
 * Holds graphics that may be added, removed or resized from other threads. Each change is made
 * under one lock and then requests a redraw with postInvalidate(). onDraw() takes the same lock,
 * recomputes the scale factors from the current view size and asks each graphic to draw. The
 * graphics' translateX/translateY read those factors.
 */
package de.dallera.app.widgets.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view drawn over the camera preview. Each added graphic draws itself in preview coordinates,
 * scaled to this view by translateX/translateY.
 */
public class GraphicOverlay extends View {
    /**
     * Guards the graphics set and the preview size against onDraw, which iterates the set while
     * holding it.
     */
    private final Object lock = new Object();
    private final Set<Graphic> graphics = new HashSet<>();
    private int previewWidth;
    private int previewHeight;
    /**
     * Both stay 1.0 until a non-zero preview size is set, so graphics drawn before that are not
     * scaled.
     */
    private float widthScaleFactor = 1.0f;
    private float heightScaleFactor = 1.0f;

    public GraphicOverlay(Context context) {
        this(context, null);
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            // Called from draw() inside onDraw's lock, so it uses the factor computed just before.
            // For example, x 240 of a 480-wide preview on a 1080-wide view gives 540.
            return x * overlay.widthScaleFactor;
        }

        public float translateY(float y) {
            return y * overlay.heightScaleFactor;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            // Because this is a set, adding the same graphic twice keeps one copy, and the draw
            // order is not fixed.
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /** The size of the camera frames the graphics' coordinates refer to. */
    public void setPreviewSize(int width, int height) {
        synchronized (lock) {
            previewWidth = width;
            previewHeight = height;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            if (previewWidth != 0 && previewHeight != 0) {
                // Float division: a view 1080 wide over a 480-wide preview gives 2.25. If either
                // preview size is 0, the previous factors remain.
                widthScaleFactor = (float) getWidth() / previewWidth;
                heightScaleFactor = (float) getHeight() / previewHeight;
            }
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
