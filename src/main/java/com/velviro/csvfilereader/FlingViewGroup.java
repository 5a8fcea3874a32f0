package com.velviro.csvfilereader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its child pages side by side, each the group's size, and pages between them by a
 * horizontal drag or fling that snaps to a page through the scroller.
 */
public class FlingViewGroup extends ViewGroup {
    /**
     * onPageSelected fires when a swipe lands on another page; onBackRequested when the first page
     * is swiped to the right.
     */
    public interface OnViewSwitchedListener {
        void onBackRequested();
        void onPageSelected(int page);
    }

    int currentPage = 0;
    Scroller scroller;
    private OnViewSwitchedListener listener;
    private VelocityTracker velocityTracker;
    private float downX;
    private float lastX;
    private final int touchSlop;
    private final int minFlingVelocity;

    public FlingViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setOnViewSwitchedListener(OnViewSwitchedListener listener) {
        this.listener = listener;
    }

    public void showPage(int page) {
        currentPage = page;
        scrollTo(page * getWidth(), 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        // Keeps the current page in view when the size changes, unless a snap is under way.
        if (scroller.isFinished()) {
            scrollTo(currentPage * width, 0);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * Taps stay with the pages; a horizontal move past the touch slop is taken over as a swipe.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = ev.getX();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                downX = lastX = x;
                break;
            case MotionEvent.ACTION_MOVE:
                int maxScrollX = (getChildCount() - 1) * getWidth();
                scrollTo(Math.max(0, Math.min(maxScrollX, getScrollX() + (int) (lastX - x))), 0);
                lastX = x;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (currentPage == 0 && x - downX > touchSlop) {
                    snapToPage(0);
                    if (listener != null) {
                        listener.onBackRequested();
                    }
                    break;
                }
                // A fling moves one page its way; a slow drag settles on the page most in view.
                int page = velocityX > minFlingVelocity ? currentPage - 1
                        : velocityX < -minFlingVelocity ? currentPage + 1
                        : (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
                snapToPage(Math.max(0, Math.min(getChildCount() - 1, page)));
                break;
        }
        return true;
    }

    private void snapToPage(int page) {
        scroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0, 200);
        invalidate();
        if (page != currentPage) {
            currentPage = page;
            if (listener != null) {
                listener.onPageSelected(page);
            }
        }
    }
}
