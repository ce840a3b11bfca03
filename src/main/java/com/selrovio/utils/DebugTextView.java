/*
 * A text view that scrolls vertically through up to 100 lines and hides itself whenever it is
 * attached to a window.
 */
package com.selrovio.utils;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class DebugTextView extends TextView
{
    public DebugTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureScrolling();
    }

    void configureScrolling() {
        setMaxLines(100);
        setVerticalScrollBarEnabled(true);
        setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, so the view starts GONE even if the layout marks it visible.
        setVisibility(View.GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
