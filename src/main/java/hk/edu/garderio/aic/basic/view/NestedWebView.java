/*
 * A WebView that acts as a nested-scrolling child, so an enclosing scrolling parent can share
 * vertical drags. onTouchEvent starts a nested scroll on down, offers each move to the parent
 * before and after the WebView handles it, and stops on up or cancel. The nested-scrolling methods
 * forward to one NestedScrollingChildHelper, which must exist before setNestedScrollingEnabled
 * runs. lastMotionY and nestedOffsetY carry state across the events of one gesture.
 */
package hk.edu.garderio.aic.basic.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

public class NestedWebView extends WebView implements NestedScrollingChild {

    public NestedScrollingChildHelper childHelper;
    public int lastMotionY;
    /**
     * The helper writes how far this view moved in the window during a dispatch; index 1 is the
     * vertical shift.
     */
    public final int[] scrollOffset = new int[2];
    /**
     * The parent writes the part of a pre-scroll it consumed; index 1 is vertical.
     */
    public final int[] scrollConsumed = new int[2];
    /**
     * Total vertical window shift since the last down, added to each event so positions stay in
     * one frame while the parent moves the view.
     */
    public int nestedOffsetY;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean value = false;

        // Offsets go onto a copy, so the caller's event is left unchanged.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        final int action = MotionEventCompat.getActionMasked(trackedEvent);

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        int y = (int) trackedEvent.getY();
        trackedEvent.offsetLocation(0, nestedOffsetY);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: last 500, now 480 gives dy 20; if
                // the parent consumes 15 and shifts the view by -15, dy becomes 5 and lastMotionY
                // becomes 495.
                int dy = lastMotionY - y;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, dy, scrollConsumed, scrollOffset)) {
                    dy -= scrollConsumed[1];
                    lastMotionY = y - scrollOffset[1];
                    trackedEvent.offsetLocation(0, -scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                value = super.onTouchEvent(trackedEvent);

                // NestedScroll
                if (dispatchNestedScroll(0, scrollOffset[1], 0, dy, scrollOffset)) {
                    // If the parent scrolled after the WebView, the same shift is folded into the
                    // event, the running offset and lastMotionY.
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                    lastMotionY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_DOWN:
                value = super.onTouchEvent(trackedEvent);
                lastMotionY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            // Cancel falls through to up, so both end the nested scroll.
            case MotionEvent.ACTION_CANCEL:

            case MotionEvent.ACTION_UP:
                value = super.onTouchEvent(trackedEvent);
                stopNestedScroll();
                break;
            default:
                break;
        }

        // The copy came from the pool, so it goes back to it.
        trackedEvent.recycle();
        return value;
    }


    // Nested Scroll implements

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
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
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }


    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed,
                                           int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed,
                                        int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
                dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY,
                                       boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }
}
