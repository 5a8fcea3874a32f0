/*
 * A HorizontalScrollView that tells a listener when scrolling starts and stops. The first scroll
 * change after an idle period calls onScrollStarted and schedules a poll. Every later change
 * refreshes lastScrollTime. Once a poll finds no change for longer than scrollTaskInterval, the
 * view goes back to idle and calls onScrollStopped. It also refuses to scroll itself to bring a
 * focused child into view.
 */
package com.velviro.csvfilereader;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    public interface ScrollListener {
        abstract void onScrollStarted();
        abstract void onScrollStopped();
    }
    public ScrollListener listener;
    private Runnable scrollTask;
    /**
     * A value of -1 means idle, meaning no scroll is in progress. It is cleared back to -1 when a
     * stop is reported.
     */
    private long lastScrollTime = -1;
    private int scrollTaskInterval = 100;

    public CustomHorizontalScrollView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        initView();
    }

    private CustomHorizontalScrollView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initView();
    }

    private void initView() {
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);

        scrollTask = new Runnable() {
            public final void run() {
                // Example with an interval of 100: the last change is at t=1000. A poll at 1050
                // sees 50 ms and polls again. A poll at 1150 sees 150 ms, which is over 100, so it
                // reports the stop.
                if (System.currentTimeMillis() - lastScrollTime > scrollTaskInterval) {
                    lastScrollTime = -1;
                    listener.onScrollStopped();
                } else {
                    postDelayed(this, scrollTaskInterval);
                }
            }
        };
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Returning 0 means focus changes never scroll the view to bring a child on screen.
        return 0;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null) {
            // Only the first change after idle starts the poll, so a single poll chain runs per
            // scroll gesture.
            if (lastScrollTime == -1) {
                listener.onScrollStarted();
                postDelayed(scrollTask, scrollTaskInterval);
            }

            lastScrollTime = System.currentTimeMillis();
        }
    }

    public void setOnScrollChangedListener(ScrollListener listener) {
        this.listener = listener;
    }

    /**
     * The new value takes effect from the next poll or comparison.
     */
    public void setScrollTaskInterval(int interval) {
        scrollTaskInterval = interval;
    }
}
