/*
 * One touch sequence is tracked at a time, in fields that onDown fills and reset clears: the
 * touched row, its position, the raw start point and a VelocityTracker. onTouch dispatches by
 * action. Down picks a row that canDismiss allows, move decides whether the gesture is a
 * horizontal swipe and then shifts and fades the row, and up decides between sliding it out and
 * sliding it back. Once a swipe starts, the list gets a synthetic cancel and may not intercept, so
 * it does not also scroll or click. The position is reported only after the slide-out animation
 * ends.
 */
package de.dallera.app.widgets;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a list row sideways to dismiss it. A row follows the finger horizontally;
 * released beyond a third of its width, or flung fast enough, it slides out and the callbacks get
 * its position. Otherwise it slides back. Swiping is paused while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /** Decides which rows may be swiped away and receives the dismissed positions. */
    public interface DismissCallbacks {
        /**
         * Called on each down for the row under the finger. False leaves the gesture entirely to
         * the list.
         */
        boolean canDismiss(int position);

        /** Positions are sorted in descending order, so they can be removed one after another. */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Touch slop in pixels. Horizontal movement must exceed it before a swipe starts.
     */
    private final int slop;
    /**
     * Sixteen times the system minimum. For a minimum of 50 px/s, a fling needs 800 px/s.
     */
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationTime;

    /**
     * Checked on down and move but not on up, so a swipe already under way still settles on
     * release.
     */
    private boolean paused;
    private float downX;
    private float downY;
    private boolean swiping;
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        this.slop = configuration.getScaledTouchSlop();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        this.animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    public void setEnabled(boolean enabled) {
        paused = !enabled;
    }

    /** A scroll listener for the list that pauses swiping while it scrolls. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Swiping is disabled only while the finger drags the list. The fling and idle
                // states enable it again.
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(event);
            case MotionEvent.ACTION_MOVE:
                return onMove(event);
            case MotionEvent.ACTION_UP:
                onUp(event);
                return false;
            case MotionEvent.ACTION_CANCEL:
                // The row only needs animating back if it was moved. The state is cleared either
                // way.
                if (downView != null && swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
                }
                reset();
                return false;
            default:
                return false;
        }
    }

    private boolean onDown(MotionEvent event) {
        if (paused) {
            return false;
        }
        // Child hit rects are in list coordinates and are compared with the event's local x and y.
        Rect rect = new Rect();
        int x = (int) event.getX();
        int y = (int) event.getY();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                int position = listView.getPositionForView(child);
                // A row that may not be dismissed still ends the search, but no state is set, so
                // move and up ignore the gesture.
                if (callbacks.canDismiss(position)) {
                    downView = child;
                    downPosition = position;
                    // Raw screen coordinates keep the deltas independent of view offsets.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                break;
            }
        }
        // Returns false so the list still handles the down for clicks and scrolling.
        return false;
    }

    private boolean onMove(MotionEvent event) {
        if (velocityTracker == null || paused || downView == null) {
            return false;
        }
        velocityTracker.addMovement(event);
        float deltaX = event.getRawX() - downX;
        float deltaY = event.getRawY() - downY;
        // Horizontal travel must pass the slop while vertical travel stays under half of it. With
        // a slop of 16, dx 30 and dy 14 start a swipe, but dy 16 does not.
        if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
            swiping = true;
            // Keeps parents from stealing the gesture. The cancel then makes the list drop its own
            // press or scroll handling.
            listView.requestDisallowInterceptTouchEvent(true);
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            listView.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (swiping) {
            downView.setTranslationX(deltaX);
            // Alpha falls linearly and reaches 0 at half the width. With a width of 1000, dx 250
            // gives 0.5. Using max(1, width) avoids dividing by zero before layout.
            downView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / Math.max(1, listView.getWidth()))));
            return true;
        }
        return false;
    }

    private void onUp(MotionEvent event) {
        if (velocityTracker == null || downView == null) {
            reset();
            return;
        }
        velocityTracker.addMovement(event);
        // Velocity is in px/s, capped at the system maximum.
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        float deltaX = event.getRawX() - downX;
        float velocityX = velocityTracker.getXVelocity();
        float velocityY = Math.abs(velocityTracker.getYVelocity());
        int width = Math.max(1, listView.getWidth());
        boolean dismiss = false;
        boolean toRight = false;
        // Distance rule. With a width of 900, moving past 300 px dismisses at any speed.
        if (swiping && Math.abs(deltaX) > width / 3f) {
            dismiss = true;
            toRight = deltaX > 0;
        } else if (swiping && Math.abs(velocityX) >= minFlingVelocity && velocityY < Math.abs(velocityX)
                && (velocityX < 0) == (deltaX < 0)) {
            dismiss = true;
            toRight = velocityX > 0;
        }
        // Copied because reset clears the fields before the animation ends.
        final View dismissView = downView;
        final int dismissPosition = downPosition;
        if (dismiss && dismissPosition != ListView.INVALID_POSITION) {
            dismissView.animate()
                    .translationX(toRight ? width : -width)
                    .alpha(0)
                    .setDuration(animationTime)
                    .withEndAction(() -> {
                        // After the callback, translation and alpha are restored so a reused row
                        // view appears normally.
                        callbacks.onDismiss(listView, new int[]{dismissPosition});
                        dismissView.setTranslationX(0);
                        dismissView.setAlpha(1);
                    });
        } else if (swiping) {
            // Not dismissed, so the swiped row slides back into place.
            dismissView.animate().translationX(0).alpha(1).setDuration(animationTime);
        }
        reset();
    }

    private void reset() {
        // Recycling returns the tracker to its pool. With it null, move and up do nothing until
        // the next accepted down.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }
}
