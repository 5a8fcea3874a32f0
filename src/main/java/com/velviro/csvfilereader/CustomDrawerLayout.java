/*
 * A DrawerLayout that treats an ArrayIndexOutOfBoundsException thrown during touch interception as
 * "do not intercept".
 */
package com.velviro.csvfilereader;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomDrawerLayout extends DrawerLayout {
    public CustomDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Returning false passes the event on to the child views instead of letting the
            // exception crash the app.
            return false;
        }
    }
}
