/*
 * Settings screen with two checkboxes. Each is initialised from a PrefUtilities getter and written
 * back through the matching setter on every toggle, so changes are saved at once with no separate
 * save step.
 */
package com.renrolor.diafilms;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.common.utility.PrefUtilities;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The checked state is set before the listener is attached, so loading the stored value
        // does not write it straight back.
        CheckBox checkBox = (CheckBox) findViewById(R.id.betterScrollingCheckBox);
        checkBox.setChecked(PrefUtilities.betterScrollingInBookView(this));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PrefUtilities.setBetterScrollingInBookView(SettingsActivity.this, b);
            }
        });

        CheckBox showButtonsPagesCheckBox = (CheckBox) findViewById(R.id.showButtonsPagesCheckBox);
        showButtonsPagesCheckBox.setChecked(PrefUtilities.showScrollingButtonsInBookView(this));
        showButtonsPagesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                PrefUtilities.setshowScrollingButtonsInBookView(SettingsActivity.this, b);
            }
        });

    }
}
