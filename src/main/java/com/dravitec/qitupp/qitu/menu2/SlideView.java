/*
 * Makes a list row that slides left to reveal a delete area, driven by touches fed in from outside
 * through onRequireTouchEvent rather than by its own onTouchEvent. A MOVE scrolls the row within
 * zero and the holder's width. On UP or CANCEL a Scroller animates it to fully open or fully
 * closed, stepped frame by frame in computeScroll. The listener hears START_SCROLL on DOWN and ON
 * or OFF on release.
 */
package com.dravitec.qitupp.qitu.menu2;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.dravitec.qitupp.qitu.R;

/**
 * A list row that slides left under the finger to show its delete area (R.id.holder) on the right.
 * Myfolderslistview hands it the touches that start on it.
 */
public class SlideView extends LinearLayout {

    public interface OnSlideListener {
        int SLIDE_STATUS_OFF = 0;
        int SLIDE_STATUS_START_SCROLL = 1;
        int SLIDE_STATUS_ON = 2;

        void onSlide(View view, int status);
    }

    private LinearLayout mViewContent;
    private View mHolder;
    private Scroller mScroller;
    private OnSlideListener mOnSlideListener;
    /**
     * These hold the previous event's coordinates. They are updated after every event, including
     * DOWN, so the first MOVE is measured from the press point.
     */
    private int mLastX = 0;
    private int mLastY = 0;

    public SlideView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mScroller = new Scroller(getContext());
        setOrientation(LinearLayout.HORIZONTAL);
        View.inflate(getContext(), R.layout.slide_view_merge, this);
        mViewContent = (LinearLayout) findViewById(R.id.view_content);
        mHolder = findViewById(R.id.holder);
    }

    public void setContentView(View view) {
        mViewContent.addView(view, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        mOnSlideListener = onSlideListener;
    }

    /** Slides back so the delete area is hidden. */
    public void shrink() {
        if (getScrollX() != 0) {
            smoothScrollTo(0);
        }
    }

    /** Follows one touch gesture: horizontal moves slide the row, the release opens or closes it. */
    public void onRequireTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int holderWidth = mHolder.getWidth();
        int scrollX = getScrollX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new press stops any slide still animating, so the finger takes over from the
                // row's current position.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                if (mOnSlideListener != null) {
                    mOnSlideListener.onSlide(this, OnSlideListener.SLIDE_STATUS_START_SCROLL);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = x - mLastX;
                int deltaY = y - mLastY;
                // only a mostly horizontal move slides the row
                if (Math.abs(deltaX) >= Math.abs(deltaY) * 2) {
                    // Clamped so the row never scrolls right of rest or past the holder. With a
                    // holder 200 wide, scrollX 150 and a finger moving 80 left, the new value 230
                    // becomes 200.
                    int newScrollX = Math.max(0, Math.min(holderWidth, scrollX - deltaX));
                    scrollTo(newScrollX, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The row settles by the halfway point. With a holder 200 wide, a release at 120
                // opens the row to 200, and a release at 80 closes it to 0.
                int newScrollX = scrollX > holderWidth / 2 ? holderWidth : 0;
                smoothScrollTo(newScrollX);
                if (mOnSlideListener != null) {
                    mOnSlideListener.onSlide(this, newScrollX == 0
                            ? OnSlideListener.SLIDE_STATUS_OFF : OnSlideListener.SLIDE_STATUS_ON);
                }
                break;
        }
        mLastX = x;
        mLastY = y;
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        // The duration is 3 ms per pixel, so closing from 200 takes 600 ms.
        mScroller.startScroll(scrollX, 0, destX - scrollX, 0, Math.abs(destX - scrollX) * 3);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // The system calls this on each redraw; while the Scroller still runs, it moves the row
        // and asks for another frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
