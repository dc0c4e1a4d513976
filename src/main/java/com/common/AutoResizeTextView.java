package com.common;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks a TextView's text size until the wrapped text fits the view's inner height, never going
 * above the size it was created with. Every text change and size change reruns the fit from that
 * starting size, so the text can grow back when it gets shorter.
 */
public class AutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 8f;
    /**
     * Upper bound for every fit, in pixels, read once in the constructor from the styled text
     * size.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText(w, h);
    }

    private void resizeText(int width, int height) {
        int textWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int textHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        // maxTextSize is still 0 while the superclass constructor runs, so text set from there
        // returns here; a view that has not been laid out, or has empty text, is skipped too.
        if (maxTextSize == 0 || textWidth <= 0 || textHeight <= 0 || text == null || text.length() == 0) {
            return;
        }
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // Steps down 1 px at a time, for example from 48 px, until a StaticLayout at the inner
        // width is no taller than the inner height. Because the test is size > min, it can stop up
        // to 1 px under the 8 sp floor.
        while (size > minTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            if (layout.getHeight() <= textHeight) {
                break;
            }
            size -= 1;
        }
        // Skips the set when the size is unchanged, avoiding a needless relayout.
        if (size != getTextSize()) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
