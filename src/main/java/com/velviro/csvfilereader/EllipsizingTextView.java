/*
 * Draws one line of monospace text as a custom View, cutting it to fit the width passed to
 * setWidth and ending it with an ellipsis string resource when it is too long. setWidth and
 * setTextSize derive a character count from the width left after horizontal padding divided by the
 * width of one measured glyph. setText and setWidth use that count to build the string that is
 * drawn. onMeasure computes the baseline and height from font metrics only on its first pass, and
 * onDraw paints the prepared string at the left padding and that baseline. Several TextView-style
 * setters have empty bodies.
 */
package com.velviro.csvfilereader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

/**
 * A lightweight TextView replacement that only ellipsizes when the text is too wide and only at
 * the end of the string. Everything else is ignored as this is designed to be used in conjunction
 * with a horiz. scroll view.
 */
public final class EllipsizingTextView extends View {

    /**
     * Display density, used by setTextSizeDp to turn dp into pixels.
     */
    private float density;

    private String ellipsis    = "";
    /**
     * Number of characters that fit inside the width after padding.
     */
    private int    maxChars    = 0;
    private String text        = "";
    /**
     * String actually drawn: either text or its truncated form ending in the ellipsis.
     */
    private String visibleText = "";
    private int    viewWidth   = 0;
    private float  baseline;
    private int    ascent;

    int paddingLeft        = 0;
    int paddingTop         = 0;
    int paddingRight       = 0;
    int paddingBottom      = 0;
    int horizontalPadding  = 0;
    int verticalPadding    = 0;
    int charWidth          = 0;
    /**
     * True until the first onMeasure, the only pass that recomputes baseline and height.
     */
    boolean needsMeasure   = true;
    boolean ellipsizeAtEnd = false;

    private Paint paint;

    public EllipsizingTextView(Context context) {
        super(context);

        paint = new Paint();
        // A monospace font lets one glyph's width stand for every character in the maxChars count.
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        density = context.getResources().getDisplayMetrics().density;
        ellipsis = context.getString(R.string.ellipsis);
    }

    public final String getText() {
        return text;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawText(visibleText, paddingLeft, baseline, paint);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (needsMeasure) {
            needsMeasure = false;
            int widthSize = viewWidth;
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            ascent = (int)paint.ascent();

            // ascent is negative, so the baseline sits that far below the top padding; paddingTop
            // 4 and ascent -12 give baseline 16.
            baseline = paddingTop - ascent;

            // With ascent -12, descent 3 and vertical padding 8 the wanted height is 23; AT_MOST
            // 20 yields 20, UNSPECIFIED yields 23, EXACTLY keeps the spec size.
            if (heightMode != MeasureSpec.EXACTLY) {
                int desiredHeight = (int)(-ascent + paint.descent()) + verticalPadding;
                if (heightMode == MeasureSpec.AT_MOST) {
                    heightSize = Math.min(desiredHeight, heightSize);
                }
                else {
                    heightSize = desiredHeight;
                }
            }

            // Width is always the one set through setWidth
            setMeasuredDimension(widthSize, heightSize);
        }
        else {
            // A later pass keeps the measured height and takes the width from setWidth.
            setMeasuredDimension(viewWidth, getMeasuredHeight());
        }
    }

    public final void setEllipsize(Object ellipsize) {
        if (ellipsize.equals(TextUtils.TruncateAt.END)) {
            ellipsizeAtEnd = true;
        }
    }

    public final void setMarqueeRepeatLimit(int repeatLimit) {}

    @Override
    public final void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);

        paddingLeft   = left;
        paddingTop    = top;
        paddingRight  = right;
        paddingBottom = bottom;

        horizontalPadding = paddingLeft + paddingRight;
        verticalPadding   = paddingTop  + paddingBottom;
    }

    public final void setSingleLine(boolean singleLine) {}

    public final void setText(String text) {
        if (text == null) {
            visibleText = "";
            this.text = "";
        }
        else {
            this.text = text;

            // Keeps maxChars-1 characters, leaving one slot for the ellipsis.
            if (maxChars < this.text.length())
                visibleText = this.text.substring(0, maxChars - 1) + ellipsis;
            else
                visibleText = this.text;
        }
        invalidate();
    }

    public final void setTextColor(int color) {
        paint.setColor(color);
    }

    public final void setTextIsSelectable(boolean isSelectable) {}

    public final void setTextSize(int size) {
        paint.setTextSize(size);
        // Measuring one "T" gives the per-character width that maxChars divides by.
        charWidth = (int)paint.measureText("T");
        maxChars = (viewWidth - horizontalPadding) / charWidth;
        requestLayout();
    }

    public final void setTextSizeDp(int size) {
        // Rounds to the nearest pixel: 14 dp at density 2.75 is 38.5, plus 0.5 truncates to 39.
        setTextSize((int)(size * density + 0.5f));
    }

    public final void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public final void setWidth(int width) {
        viewWidth = width;
        // Writes into the existing layout params, so the view must already have them.
        getLayoutParams().width = width;
        charWidth = (int)paint.measureText("T");
        maxChars = (viewWidth - horizontalPadding) / charWidth;
        // Width 200, padding 20 and charWidth 9 give maxChars 20, so a 25-character text draws its
        // first 19 characters plus the ellipsis.
        visibleText = maxChars < text.length() ? text.substring(0, maxChars - 1) + ellipsis : text;
        requestLayout();
    }
}
