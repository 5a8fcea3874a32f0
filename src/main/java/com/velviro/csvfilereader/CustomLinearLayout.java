/*
 * A LinearLayout that measures itself only once and then reports that same size on every later
 * pass, whatever specs it is given.
 */
package com.velviro.csvfilereader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomLinearLayout extends LinearLayout {
    int cachedHeight = 0;
    int cachedWidth = 0;
    boolean firstMeasure = true;

    public CustomLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the first pass the children are not measured again, so the first size stays even
        // if the parent's constraints change.
        if (firstMeasure) {
            firstMeasure = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            cachedWidth = getMeasuredWidth();
            cachedHeight = getMeasuredHeight();
        }
        setMeasuredDimension(cachedWidth, cachedHeight);
    }
}
