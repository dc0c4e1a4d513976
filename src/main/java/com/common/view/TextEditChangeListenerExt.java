/*
 * An EditText that mirrors every TextWatcher added through it in its own list, so
 * clearTextChangedListeners can detach all of them at once. Add and remove update the list first
 * and then forward to the base widget.
 */
package com.common.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.ArrayList;

public class TextEditChangeListenerExt extends AppCompatEditText {

    public TextEditChangeListenerExt(Context context) {
        super(context);
    }

    public TextEditChangeListenerExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextEditChangeListenerExt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //Listeners list. Sync with Main Listeners list
    private ArrayList<TextWatcher> mListeners = null;

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        // The list is created on the first add and set back to null by clearTextChangedListeners.
        if (mListeners == null)
            mListeners = new ArrayList<TextWatcher>();

        mListeners.add(watcher);

        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (mListeners != null) {
            // Only the first equal entry is taken out, so a watcher added twice needs two
            // removals.
            int i = mListeners.indexOf(watcher);
            if (i >= 0) {
                mListeners.remove(i);
            }
        }

        super.removeTextChangedListener(watcher);
    }

    public void clearTextChangedListeners() {
        if (mListeners != null) {
            for (TextWatcher watcher : mListeners) {
                // Calling super directly, not the override, keeps the loop from removing entries
                // from the list it is iterating, which would throw
                // ConcurrentModificationException.
                super.removeTextChangedListener(watcher);
            }

            mListeners.clear();
            mListeners = null;
        }
    }
}
