// Stand-in for the Google Mobile Ads SDK rewarded video, acting as a test ad unit: loadAd reports
// loaded; show opens, starts, completes, rewards one item and closes. Callbacks run on the main looper.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        handler.post(() -> {
            loaded = true;
            if (listener != null) listener.onRewardedVideoAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        handler.post(() -> {
            RewardedVideoAdListener l = listener;
            if (l == null) return;
            l.onRewardedVideoAdOpened();
            l.onRewardedVideoStarted();
            l.onRewardedVideoCompleted();
            l.onRewarded(new RewardItem());
            l.onRewardedVideoAdClosed();
        });
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
    }
}
