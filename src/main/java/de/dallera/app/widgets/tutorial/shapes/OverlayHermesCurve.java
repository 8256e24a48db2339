package de.dallera.app.widgets.tutorial.shapes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import de.dallera.app.widgets.tutorial.util.AnchorPoint;

/**
 * Draws a curved shape pointing to the highlighted view over the canvas
 */
public final class OverlayHermesCurve extends OverlayShape {

	private AnchorPoint anchorPoint = AnchorPoint.DEFAULT;

	public OverlayHermesCurve(View viewToHighlight) {
		super(viewToHighlight);
	}

	/**
	 *
	 * @param canvas mutable Canvas to draw on
	 * @param painter to use to paint path
	 */
	@Override
	public void drawOnCanvas(Canvas canvas, Paint painter) {

		// get the size of the canvas
		int width = canvas.getWidth();
		// Base outline for left alignment, mirrored against the right margin when anchored right.
		// Unlike OverlayCircle, the view position is not re-read here; it is the one from
		// construction or the last viewToHighlight call.
		final Point p0 = new Point(255f, 45f);
		final Point p1 = new Point(0f, 0f);
		final Point p2 = new Point(0f, 155f);
		// prepare needed steps
		Point start0;
		float offset;
		float rangeEnd;
		float rangeStart;
		// draw from side left to right aligned
		boolean drawFromRight = anchorPoint == AnchorPoint.RIGHT;
		// if right aligned
		if (drawFromRight) {
			// Mirror as x' = width - marginRight - x. For example, width 1080 and margin 0 turn
			// p0's 255 into 825.
			p0.setX((width - getMarginRight()) - p0.getX());
			p1.setX((width - getMarginRight()) - p1.getX());
			p2.setX((width - getMarginRight()) - p2.getX());
			start0 = new Point(getViewXPosition(), getViewYPosition());
			// Moves the start left by (scale - 1) * x. For example, x 400 at scale 1.5 moves it by
			// 200.
			start0.setX(start0.getX() - (start0.getX() * getScale() - start0.getX()));
			start0.setX(start0.getX() + moveX());
			start0.setY(start0.getY() + moveY());
			offset = canvas.getWidth() - getMarginRight() - start0.getX();
			rangeEnd = canvas.getWidth() - getMarginRight();
			rangeStart = p0.getX();
		} else {// left aligned
			p0.setX(p0.getX() + getMarginLeft());
			p1.setX(p1.getX() + getMarginLeft());
			p2.setX(p2.getX() + getMarginLeft());
			start0 = new Point(getViewXPosition() + getViewWidth(), getViewYPosition());
			// When left aligned, the start is the view's right edge multiplied by the scale.
			start0.setX(start0.getX() * getScale());
			start0.setX(start0.getX() + moveX());
			start0.setY(start0.getY() + moveY());
			offset = start0.getX() - getMarginLeft();
			rangeEnd = p0.getX();
			rangeStart = getMarginLeft();
		}
		// ratio of the view's offset to the default width of the curve
		float factor0 = offset / (rangeEnd - rangeStart);

		Point p3 = new Point(p1.getX(), p1.getY() + start0.getY() - p0.getY() * factor0);
		Point p5 = new Point(p2.getX(), start0.getY() + p2.getY() * factor0);

		// offsets of the bezier control points, scaled by the factor
		float control0Y = -17 * factor0;
		// The horizontal control offsets point toward the view, so their sign flips with the side.
		float control1X = (drawFromRight ? -25 : 25) * factor0;
		float control2X = (drawFromRight ? -100 : 100) * factor0;
		float control3Y = factor0 * 37;
		// create control points
		Point control0 = new Point(start0.getX(),
				(start0.getY() + control0Y));
		Point control1 = new Point(p3.getX() + control1X,
				p3.getY());
		Point control2 = new Point(p5.getX() + control2X,
				p5.getY());
		Point control3 = new Point(start0.getX(),
				(start0.getY() + control3Y));
		// create new path
		Path bezier = new Path();
		// Top curve from the view to p3, straight edge down to p5, bottom curve back to the start,
		// then closed into a filled shape.
		bezier.moveTo(start0.getX(), start0.getY()); // begin to from point
		bezier.cubicTo(control0.getX(), control0.getY(), control1.getX(), control1.getY(), p3.getX(),p3.getY()); // draw bezier curve of top border
		bezier.lineTo(p5.getX(), p5.getY()); // line from end of first bezier to begin of second bezier
		bezier.cubicTo(control2.getX(), control2.getY(), control3.getX(), control3.getY(), start0.getX(), start0.getY()); // draw second bezier to the point we started to draw before
		bezier.close();

		canvas.drawPath(bezier, painter);
	}

	/**
	 * Mutable point with x and y coordinates
	 */
	public final class Point {

		private float x;
		private float y;

		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public float getX() {
			return x;
		}

		public void setX(float x) {
			this.x = x;
		}

		public float getY() {
			return y;
		}

		public void setY(float y) {
			this.y = y;
		}
	}
}
