/*
 * Lets a WebView act as a nested scrolling child, so vertical drags are offered to a scrolling
 * parent before and after the WebView scrolls itself. Every NestedScrollingChild method here
 * delegates to one NestedScrollingChildHelper, and each constructor creates that helper.
 * onTouchEvent starts a nested scroll on ACTION_DOWN and splits each ACTION_MOVE between the
 * parent and the WebView. It stops the nested scroll on pointer changes, up or cancel, and it
 * shifts touch coordinates by how far the parent has moved the view in the window.
 */
package com.mivorio.dev260045.app438101;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public final static String TAG = NestedScrollWebView.class.getSimpleName();

    private NestedScrollingChildHelper childHelper;
    /**
     * Y of the previous event in view coordinates, corrected for any window shift so the next
     * delta is measured against where the view now sits.
     */
    private int lastTouchY;
    /**
     * Filled by the helper during dispatch; index 1 is how far the view moved vertically in the
     * window during that call.
     */
    private final int[] offsetInWindow = new int[2];
    /**
     * Running total of window shifts since ACTION_DOWN, added to each incoming event so the
     * gesture keeps a steady frame while the parent moves the view.
     */
    private int nestedOffsetY;
    /**
     * Index 1 receives how much of the offered distance the parent took in the pre-scroll.
     */
    private final int[] consumed = new int[2];

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context) {
        super(context);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildHelper();
    }

    private void initChildHelper() {
        // Must exist before setNestedScrollingEnabled, which delegates to it.
        childHelper = new NestedScrollingChildHelper(this);

        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY,
                                       boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean defaultReturn = false;

        // Copy taken before event is shifted, so during ACTION_MOVE only this move's window shifts
        // are applied before WebView sees it.
        final MotionEvent trackedEvent = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);

        if (action == MotionEvent.ACTION_DOWN) {

            nestedOffsetY = 0;
        }

        // Read before the shift, so deltas use the raw position.
        int eventY = (int) event.getY();
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                lastTouchY = eventY;

                // start NestedScroll
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);

                defaultReturn = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:

                // Positive when the finger moves up; a previous Y of 500 and a current Y of 470
                // give 30.
                int deltaY = lastTouchY - eventY;

                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {

                    // The parent went first; if it consumed 10, a delta of 30 leaves 20 for the
                    // WebView.
                    deltaY -= consumed[1];
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }

                int oldY = getScrollY();
                lastTouchY = eventY - offsetInWindow[1];
                // Clamped at the top. From scroll 5 with delta 20 the target is 25 and nothing is
                // left over. From 0 with delta -20 the target stays 0 and -20 remains unconsumed
                // for the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                deltaY -= newScrollY - oldY;

                // NestedScroll
                if (dispatchNestedScroll(0, newScrollY - deltaY, 0, deltaY, offsetInWindow)) {

                    // If the parent moved the view for the remainder, the last touch point and the
                    // tracked event shift by the same amount.
                    lastTouchY -= offsetInWindow[1];
                    trackedEvent.offsetLocation(0, offsetInWindow[1]);
                    nestedOffsetY += offsetInWindow[1];
                }

                // WebView does its own scrolling from the adjusted copy; getScrollY is only read
                // above, not changed.
                defaultReturn = super.onTouchEvent(trackedEvent);

                trackedEvent.recycle();
                break;

            // A second finger going down also ends the nested scroll.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // stop NestedScroll
                stopNestedScroll();

                defaultReturn = super.onTouchEvent(event);
                break;

            // Other actions reach neither WebView nor the parent, and the method returns false for
            // them.
            default:
                break;
        }

        return defaultReturn;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
