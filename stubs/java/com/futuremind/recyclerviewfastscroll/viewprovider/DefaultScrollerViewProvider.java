// Replacement of the recyclerview-fastscroll library (com.futuremind): builds the scroller's
// handle (a coloured bar) and its bubble (a text view) in code.
package com.futuremind.recyclerviewfastscroll.viewprovider;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DefaultScrollerViewProvider {
    public View provideHandleView(ViewGroup container) {
        float dp = container.getResources().getDisplayMetrics().density;
        View handle = new View(container.getContext());
        // Colours are fixed here, whereas in the library the scroller applies the handle and
        // bubble colours from its own attributes.
        handle.setBackgroundColor(0xFF9E9E9E);
        handle.setLayoutParams(new FrameLayout.LayoutParams((int) (6 * dp), (int) (48 * dp), Gravity.END));
        return handle;
    }

    public TextView provideBubbleView(ViewGroup container) {
        float dp = container.getResources().getDisplayMetrics().density;
        TextView bubble = new TextView(container.getContext());
        bubble.setBackgroundColor(0xFF607D8B);
        bubble.setTextColor(Color.WHITE);
        bubble.setTextSize(20);
        bubble.setGravity(Gravity.CENTER);
        bubble.setMinWidth((int) (48 * dp));
        bubble.setPadding((int) (8 * dp), (int) (4 * dp), (int) (8 * dp), (int) (4 * dp));
        bubble.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END);
        params.rightMargin = (int) (12 * dp);
        bubble.setLayoutParams(params);
        return bubble;
    }
}
