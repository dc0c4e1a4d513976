/*
 * A FrameLayout whose clearFocus is skipped while the layout has no parent; everything else, key
 * handling included, is FrameLayout's own behaviour.
 */
package com.common.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;

public class FocusFixFrameLayout extends FrameLayout {
    public FocusFixFrameLayout(@NonNull Context context) {
        super(context);
    }

    public FocusFixFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusFixFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21 (Lollipop), hence the
     * annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FocusFixFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void clearFocus() {
        // A detached layout has a null parent, so the call returns without changing focus; once
        // attached, focus is cleared as usual.
        if (getParent() != null) {
            super.clearFocus();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
