package com.renrolor.diafilms.ad;

import android.app.Activity;
import android.os.Bundle;

import com.common.utility.ViaAdActivityRunner;

public class AdxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViaAdActivityRunner.runActivityByBundle(this, getIntent().getExtras());
        finish();
    }
}
