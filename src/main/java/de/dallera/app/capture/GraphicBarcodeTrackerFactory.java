/*
 * Draws a box over each barcode that a Mobile Vision MultiProcessor tracks, and reports barcodes
 * with longer values to a callback. The processor calls create once per new barcode, and each
 * resulting tracker owns its own box graphic on the shared GraphicOverlay. Every update adds that
 * graphic to the overlay, hands it the latest barcode and requests a redraw. If the barcode is
 * missing or tracking ends, the graphic is removed. A later update can add it back.
 */
package de.dallera.app.capture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import de.dallera.app.R;
import de.dallera.app.widgets.camera.GraphicOverlay;

public final class GraphicBarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {
    /**
     * Callback interface for detected barcodes.
     */
    public interface BarcodeCallback {

        /**
         * Called when a barcode has been detected.
         *
         * @param barcode barcode instance
         */
        void barcodeDetected(Barcode barcode);

    }

    private static final class BarcodeGraphic extends GraphicOverlay.Graphic {

        public static final class Companion {
            private Companion() {
            }
        }

        private int barcodeId;

        /**
         * Written in updateBarcode and read in draw, which can run on different threads; volatile
         * makes the latest reference visible to draw.
         */
        private volatile Barcode barcode;

        public static final GraphicBarcodeTrackerFactory.BarcodeGraphic.Companion Companion = new GraphicBarcodeTrackerFactory.BarcodeGraphic.Companion();
        private static final float BOX_STROKE_WIDTH = 5.0F;
        private final Paint boxPaint = new Paint();

        public final void setBarcodeId(int barcodeId) {
            this.barcodeId = barcodeId;
        }

        @Override
        public void draw(Canvas canvas) {
            // Reads the field once, so the null check and the drawing use the same barcode even if
            // an update replaces it in between.
            Barcode barcode = this.barcode;
            if(barcode != null) {
                // Copies the integer bounding box into a float rect, then converts each edge with
                // translateX/translateY so the stroke is drawn in overlay coordinates rather than
                // the raw box coordinates.
                RectF box = new RectF(barcode.getBoundingBox());
                box.left = this.translateX(box.left);
                box.top = this.translateY(box.top);
                box.right = this.translateX(box.right);
                box.bottom = this.translateY(box.bottom);
                canvas.drawRect(box, this.boxPaint);
            }
        }

        public final void updateBarcode$Hermes_v7_0_2__275_productionRelease(Barcode barcode) {
            this.barcode = barcode;
            // Asks for a redraw so draw picks up the barcode just stored.
            this.postInvalidate();
        }

        public BarcodeGraphic(GraphicOverlay overlay) {
            super(overlay);
            // The paint is configured once: outline only, a 5-pixel stroke, in the app's primary
            // colour.
            this.boxPaint.setColor(ContextCompat.getColor(overlay.getContext(), R.color.primary));
            this.boxPaint.setStyle(Paint.Style.STROKE);
            this.boxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
        }
    }

    private static final class GraphicBarcodeTracker extends Tracker<Barcode> {
        private final GraphicOverlay overlay;
        private final GraphicBarcodeTrackerFactory.BarcodeCallback barcodeCallback;
        private final GraphicBarcodeTrackerFactory.BarcodeGraphic barcodeGraphic;

        @Override
        public void onDone() {
            // Tracking has ended for this barcode, so its box leaves the overlay.
            this.overlay.remove(this.barcodeGraphic);
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detectionResults) {
            // A missed frame removes the box; a later onUpdate for the same barcode adds it back.
            this.overlay.remove(this.barcodeGraphic);
        }

        @Override
        public void onNewItem(int id, Barcode barcode) {
            // Only records the id; the graphic is not put on the overlay until the first onUpdate.
            this.barcodeGraphic.setBarcodeId(id);
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detectionResults, Barcode barcode) {
            // Added on every update, because onMissing may have removed the graphic since the last
            // one.
            this.overlay.add(this.barcodeGraphic);
            this.barcodeGraphic.updateBarcode$Hermes_v7_0_2__275_productionRelease(barcode);

            // Only barcodes whose displayValue is at least 10 characters reach the callback; shorter ones are
            // still boxed. This runs on every update, so the callback can fire many times for one
            // barcode.
            if(barcode.displayValue.length() >= 10) {
                this.barcodeCallback.barcodeDetected(barcode);
            }

        }

        public GraphicBarcodeTracker(GraphicOverlay overlay, BarcodeCallback barcodeCallback) {
            super();
            this.overlay = overlay;
            this.barcodeCallback = barcodeCallback;
            // Each tracker builds its own graphic, so several barcodes can be boxed at once on the
            // shared overlay.
            this.barcodeGraphic = new GraphicBarcodeTrackerFactory.BarcodeGraphic(this.overlay);
        }
    }
    private final BarcodeCallback barcodeCallback;
    private final GraphicOverlay graphicOverlay;

    /**
     * The barcode argument is not used; every tracker gets the same overlay and callback passed to
     * the factory constructor.
     */
    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new GraphicBarcodeTracker(this.graphicOverlay, this.barcodeCallback);
    }

    public GraphicBarcodeTrackerFactory(de.dallera.app.capture.GraphicBarcodeTrackerFactory.BarcodeCallback barcodeCallback, GraphicOverlay graphicOverlay) {
        super();
        this.barcodeCallback = barcodeCallback;
        this.graphicOverlay = graphicOverlay;
    }
}
