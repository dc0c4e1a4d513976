/*
 * Shows a full-screen interstitial ad, then forwards to the activity described by its own intent
 * extras and finishes itself. The ad is skipped when PrefUtilities reports the last ad as
 * rewarded. Otherwise the forward happens when the ad fails to load or is closed.
 */
package com.renrolor.diafilms.ad;

import android.app.Activity;
import android.os.Bundle;

import com.common.utility.PrefUtilities;
import com.common.utility.ViaAdActivityRunner;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.renrolor.diafilms.R;

public class AdxActivity extends Activity {
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrefUtilities.adNotShowBecauseLastAdRewarded(this)) {
            runTargetActivity();
            return;
        }
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad is shown as soon as loading completes, with isLoaded guarding the show
                // call.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                runTargetActivity();
            }

            @Override
            public void onAdClosed() {
                runTargetActivity();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    void runTargetActivity() {
        // The extras of this intent carry the real target; finish keeps this ad screen out of the
        // back stack.
        ViaAdActivityRunner.runActivityByBundle(this, getIntent().getExtras());
        finish();
    }
}
