/*
 * Draws a circle centred on the highlighted view, re-reading its position and size on every draw
 * so it follows the current layout.
 */
package de.dallera.app.widgets.tutorial.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a circle over the canvas
 */
public final class OverlayCircle extends OverlayShape {

	private int padding;

	public OverlayCircle(View viewToHighlight) {
		super(viewToHighlight);
	}

	@Override
	public void drawOnCanvas(Canvas canvas, Paint painter) {
		initViewInfo(getViewToHighlight());
		float cx = getViewXPosition() + (getViewWidth() / 2);
		float cy = getViewYPosition() + (getViewHeight() / 2);
		cx += moveX();
		cy += moveY();

		// Half the height uses integer division: a 41 px view at scale 1 with no padding gives
		// radius 20.
		float radius = (getViewHeight() / 2) * getScale() + padding;

		canvas.drawCircle(cx, cy, radius, painter);
	}

	public int padding() {
		return dpToPixel(padding);
	}

	public OverlayCircle padding(int padding) {
		this.padding = pixelToDP(padding);
		return this;
	}

}
