/*
 * Draws a rectangle around the highlighted view, with rounded corners when a corner radius is set,
 * using the position and size the base class last captured. The box is grown about its centre by
 * the scale, then by per-side padding, then shifted by the shared offset. Padding and radius
 * setters store their input through pixelToDP, and the padding getters convert back through
 * dpToPixel.
 */
package de.dallera.app.widgets.tutorial.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws a rectangle over the canvas
 */
public final class OverlayRectangle extends OverlayShape {

	private int paddingLeft;
	private int paddingRight;
	private int paddingTop;
	private int paddingBottom;

	private int cornerRadius;


	public OverlayRectangle(View viewToHighlight) {
		super(viewToHighlight);
	}

	public OverlayRectangle cornerRadius(int cornerRadius) {
		this.cornerRadius = pixelToDP(cornerRadius);
		return this;
	}

	@Override
	public void drawOnCanvas(Canvas canvas, Paint painter) {
		// In dialog mode the box is shifted up by the bottom margin and left by the left margin;
		// otherwise the captured view bounds are used as they are.
		float top = getViewYPosition() - (isDialog() ? getMarginBottom() : 0);
		float bottom = getViewYPosition()
				+ getViewHeight() - (isDialog() ? getMarginBottom() : 0);
		float left = getViewXPosition() - (isDialog() ? getMarginLeft() : 0);
		float right = getViewXPosition()
				+ getViewWidth() - (isDialog() ? getMarginLeft() : 0);

		if (getScale() != getDefaultScale()) {
			// Each side moves out by half the dimension times the excess scale: width 100 at scale
			// 1.2 moves left and right outward by 10 each.
			left -= (getViewWidth() / 2) * (getScale() - 1);
			top -= (getViewHeight() / 2) * (getScale() - 1);
			right += (getViewWidth() / 2) * (getScale() - 1);
			bottom += (getViewHeight() / 2) * (getScale() - 1);
		}

		left -= paddingLeft;
		top -= paddingTop;
		right += paddingRight;
		bottom += paddingBottom;

		left += moveX();
		top += moveY();
		right += moveX();
		bottom += moveY();

		if (cornerRadius == 0) {
			canvas.drawRect(left, top, right, bottom, painter);
		} else {
			RectF rectF = new RectF(left, top, right, bottom);
			canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, painter);
		}
	}

	/**
	 * Reports only the top padding, since padding(int) sets all four sides to the same value.
	 */
	public int padding() {
		return dpToPixel(paddingTop);
	}

	public OverlayRectangle padding(int padding) {
		paddingLeft(padding);
		paddingRight(padding);
		paddingTop(padding);
		paddingBottom(padding);
		return this;
	}

	public int paddingBottom() {
		return dpToPixel(paddingBottom);
	}

	public OverlayRectangle paddingBottom(int paddingBottom) {
		this.paddingBottom = pixelToDP(paddingBottom);
		return this;
	}

	public int paddingLeft() {
		return dpToPixel(paddingLeft);
	}

	public OverlayRectangle paddingLeft(int paddingLeft) {
		this.paddingLeft = pixelToDP(paddingLeft);
		return this;
	}

	public int paddingRight() {
		return dpToPixel(paddingRight);
	}

	public OverlayRectangle paddingRight(int paddingRight) {
		this.paddingRight = pixelToDP(paddingRight);
		return this;
	}

	public int paddingTop() {
		return dpToPixel(paddingTop);
	}

	public OverlayRectangle paddingTop(int paddingTop) {
		this.paddingTop = pixelToDP(paddingTop);
		return this;
	}
}
