/*
 * Base for overlay shapes: it records where the highlighted view sits on screen and how much of it
 * is visible, and subclasses read these values in drawOnCanvas to place their outline.
 * initViewInfo fills them from the view and folds in the margins, status bar height and the dialog
 * and tablet flags. Those setters therefore only take effect on the next initViewInfo call,
 * through viewToHighlight(View) or a subclass that re-reads the view. Conversions between dp and
 * pixels fall back to the raw value while no context is known.
 */
package de.dallera.app.widgets.tutorial.shapes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import de.dallera.app.util.LayoutUtil;

/**
 * Base class for shapes drawn over a highlighted view
 */
public abstract class OverlayShape {

	/**
	 * Scale 1.0 means no growth; subclasses compare the current scale against it.
	 */
	private final float defaultScale = 1.0f;
	private Context context;
	private View viewToHighlight;
	// view information
	private int viewWidth;
	private int viewHeight;
	private int viewXPosition;
	private int viewYPosition;
	private int statusBarHeight;
	// margin
	private boolean isDialog;
	private int marginLeft;
	private int marginTop;
	private int marginRight;
	private int marginBottom;
	// scale
	private float scale = defaultScale;
	private boolean isTabletMode;
	// default movement
	private int defaultMovement = 0;
	private int moveX = defaultMovement;
	private int moveY = defaultMovement;

	/**
	 * Captures the view before any margin or flag can be set, so this first pass uses zero margins
	 * and both flags false.
	 */
	public OverlayShape(View viewToHighlight) {
		initViewInfo(viewToHighlight);
		scale = defaultScale;
		// reset movement
		moveX = defaultMovement;
		moveY = defaultMovement;
	}

	public abstract void drawOnCanvas(Canvas canvas, Paint painter);

	/**
	 * Use this method to convert an integer as dp value to pixels.
	 * The calculated value will be returned. If no context is available it will return the input value.
	 *
	 * @return the input value as pixel
	 */
	protected final int dpToPixel(int input) {
		// Context comes from the highlighted view, so a null view leaves values unconverted.
		if (context != null) {
			input = LayoutUtil.INSTANCE.convertDPToPixel(context, input);
		}
		return input;
	}

	protected final Context getContext() {
		return context;
	}

	protected final float getDefaultScale() {
		return defaultScale;
	}

	public final int getMarginBottom() {
		return marginBottom;
	}

	public final int getMarginLeft() {
		return marginLeft;
	}

	public final int getMarginRight() {
		return marginRight;
	}

	public final int getMarginTop() {
		return marginTop;
	}

	protected final float getScale() {
		return scale;
	}

	public final int getStatusBarHeight() {
		return statusBarHeight;
	}

	protected final int getViewHeight() {
		return viewHeight;
	}

	public final View getViewToHighlight() {
		return viewToHighlight;
	}

	protected final int getViewWidth() {
		return viewWidth;
	}

	protected final int getViewXPosition() {
		return viewXPosition;
	}

	protected final int getViewYPosition() {
		return viewYPosition;
	}

	protected final void initViewInfo(View viewToHighlight) {
		this.viewToHighlight = viewToHighlight;
		// A null view leaves the coordinates at 0 and the rect empty, giving zero size and a
		// position built from margins alone.
		context = this.viewToHighlight != null ? this.viewToHighlight.getContext() : null;
		int[] invertedCords = new int[2];
		// get children view cords
		if (this.viewToHighlight != null) {
			this.viewToHighlight.getLocationOnScreen(invertedCords);
		}
		Rect visibleViewRect = new Rect();
		// get view rect for child view, top could be outside of visible area because of listview and alike
		if (this.viewToHighlight != null) {
			this.viewToHighlight.getGlobalVisibleRect(visibleViewRect);
		}
		// When the visible top plus the status bar height is still above the view's on-screen top,
		// the on-screen top is used instead.
		if (visibleViewRect.top + statusBarHeight < invertedCords[1]) { // if this view is partly visible
			visibleViewRect.top = invertedCords[1];
		}
		// set needed information
		viewXPosition = invertedCords[0];
		// Example with visible top 300, marginTop 50 and status bar 24: tablet mode gives 326,
		// dialog mode 274, otherwise 250.
		viewYPosition = visibleViewRect.top + (isTabletMode ? (marginTop - statusBarHeight) : (isDialog ? (statusBarHeight - marginTop) : -marginTop));
		// This overwrites the stored bottom margin, so in tablet mode each call starts from the
		// value the previous call left; outside tablet mode it becomes 0.
		marginBottom = isTabletMode ? statusBarHeight - marginBottom : 0;
		// set view dimension information
		viewWidth = visibleViewRect.width();
		// Like the width above, the height comes from the visible rect, so only the on-screen part
		// of a clipped view counts.
		viewHeight = visibleViewRect.height();
	}

	public final boolean isDialog() {
		return isDialog;
	}

	public final boolean isTabletMode() {
		return isTabletMode;
	}

	/**
	 * Offsets are stored as given and converted through dpToPixel on every read.
	 */
	public final int moveX() {
		return dpToPixel(moveX);
	}

	public final int moveY() {
		return dpToPixel(moveY);
	}

	protected final int pixelToDP(int pixel) {
		if (context != null) {
			pixel = LayoutUtil.INSTANCE.convertPixelToDP(context, pixel);
		}
		return pixel;
	}

	public final float scale() {
		return scale;
	}

	protected final void setContext(Context context) {
		this.context = context;
	}

	public final void setDialog(boolean dialog) {
		isDialog = dialog;
	}

	public final void setMarginBottom(int marginBottom) {
		this.marginBottom = marginBottom;
	}

	public final void setMarginLeft(int marginLeft) {
		this.marginLeft = marginLeft;
	}

	public final void setMarginRight(int marginRight) {
		this.marginRight = marginRight;
	}

	public final void setMarginTop(int marginTop) {
		this.marginTop = marginTop;
	}

	protected final void setScale(float scale) {
		this.scale = scale;
	}

	public final void setStatusBarHeight(int statusBarHeight) {
		this.statusBarHeight = statusBarHeight;
	}

	public final void setTabletMode(boolean tabletMode) {
		isTabletMode = tabletMode;
	}

	protected final void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	protected final void setViewToHighlight(View viewToHighlight) {
		this.viewToHighlight = viewToHighlight;
	}

	protected final void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	protected final void setViewXPosition(int viewXPosition) {
		this.viewXPosition = viewXPosition;
	}

	protected final void setViewYPosition(int viewYPosition) {
		this.viewYPosition = viewYPosition;
	}

	public final OverlayShape viewToHighlight(View viewToHighlight) {
		initViewInfo(viewToHighlight);
		return this;
	}

}
