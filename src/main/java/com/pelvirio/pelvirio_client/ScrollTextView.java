package com.pelvirio.pelvirio_client;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * Single-line TextView whose text scrolls from right to left, entering at the right edge and
 * starting again once it has left on the left.
 */
public class ScrollTextView extends TextView {

    /**
     * Duration is 10 ms per pixel: with a 400 px wide view and 600 px of text, 1000 px take 10 s.
     */
    private static final int MILLIS_PER_PIXEL = 10;

    private Scroller scroller;
    private boolean scrolling = false;

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        // Without ellipsis and with horizontal scrolling the text runs past the edge rather than
        // being cut.
        setEllipsize(null);
        setHorizontallyScrolling(true);
        scroller = new Scroller(context, new LinearInterpolator());
        setScroller(scroller);
    }

    /**
     * Scrolls the text in from the right edge.
     */
    public void startScroll() {
        scroller.abortAnimation();
        scrolling = false;
        // A scroll of minus the width puts the start of the text at the right edge.
        scrollTo(-getWidth(), 0);
        resumeScroll();
    }

    /**
     * Scrolls on from where the text stands; does nothing while it is already scrolling.
     */
    public void resumeScroll() {
        if (scrolling) {
            return;
        }
        int distance = (int) getPaint().measureText(getText().toString()) - getScrollX();
        // The text has already left; scrolling stays false, so computeScroll will not restart it.
        if (distance <= 0) {
            return;
        }
        scroller.startScroll(getScrollX(), 0, distance, 0, distance * MILLIS_PER_PIXEL);
        scrolling = true;
        invalidate();
    }

    /**
     * Stops scrolling and shows the text from its start.
     */
    public void reset() {
        scroller.abortAnimation();
        scrolling = false;
        scrollTo(0, 0);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scrolling && scroller.isFinished()) {
            startScroll();
        }
    }
}
