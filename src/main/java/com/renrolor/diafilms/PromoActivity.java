/*
 * Shows a promotional screen with links to the store listing, another app and community pages,
 * plus two rewarded-video buttons that switch off ads for a time. A button press shows a spinner,
 * records in oneHourAd which button was used, and starts loading a rewarded video.
 * onRewardedVideoAdLoaded plays the video as soon as it is ready, and the other ad callbacks
 * dismiss the spinner. onRewarded either grants the one-hour period or counts toward the five
 * videos the 24-hour period needs, loading the next video until the count reaches five.
 * updateAdButtons redraws the button state and counter text from PrefUtilities and the static
 * counter.
 */
package com.renrolor.diafilms;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.utility.PrefUtilities;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class PromoActivity extends AppCompatActivity implements RewardedVideoAdListener {


    /**
     * Tracks the 24-hour series: -1 means no series has started, 1 to 4 are the videos watched so
     * far, and 5 or more means the 24-hour grant was stored. Being static, it is shared by every
     * instance of this activity for the life of the process.
     */
    static int adRewards = -1;

    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Set by whichever button started the current load and read in onRewarded to choose between
     * the one-hour grant and the 24-hour count. The automatic reloads made in onRewarded leave it
     * unchanged.
     */
    boolean oneHourAd;
    Button runRewardedAD;
    Button runRewardedAD24;
    TextView remainADs;

    /**
     * Each button press replaces this with a new spinner, so closeProgressIfNeed dismisses only
     * the latest one.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);


        findViewById(R.id.rateApplicationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRate();
            }
        });

        findViewById(R.id.oldBookNote).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOldBookOnMarket();
            }
        });
        findViewById(R.id.oldBookNoteImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOldBookOnMarket();
            }
        });

        CheckBox tc = (CheckBox) findViewById(R.id.translaterMode);
        tc.setChecked(AppConfig.showTranslaterEditor);
        tc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.showTranslaterEditor = isChecked;
            }
        });

        Button bt = (Button) findViewById(R.id.runProcess);
        bt.setVisibility(AppConfig.showTranslaterRunProcess ? View.VISIBLE : View.GONE);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // The listener is attached before any load is started, so every callback below reaches
        // this activity.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        runRewardedAD = (Button) findViewById(R.id.runRewardedAD);
        runRewardedAD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PromoActivity.this.progressDialog = new ProgressDialog(PromoActivity.this);
                PromoActivity.this.progressDialog.setMessage(getString(R.string.show_ad));
                PromoActivity.this.progressDialog.setIndeterminate(true);
                PromoActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                PromoActivity.this.progressDialog.setCancelable(true);
                PromoActivity.this.progressDialog.show();
                oneHourAd = true;
                loadRewardedVideoAd();

            }
        });
        runRewardedAD24 = (Button) findViewById(R.id.runRewardedAD24);
        runRewardedAD24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                PromoActivity.this.progressDialog = new ProgressDialog(PromoActivity.this);
                PromoActivity.this.progressDialog.setMessage(getString(R.string.show_ad));
                PromoActivity.this.progressDialog.setIndeterminate(true);
                PromoActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                PromoActivity.this.progressDialog.setCancelable(true);
                PromoActivity.this.progressDialog.show();
                oneHourAd = false;
                // Starts or continues a series: -1 becomes 0, and a finished series (5 or more) is
                // reset to 0. A count of 1 to 4 carries on, so a count of 1 left by an earlier
                // one-hour reward needs only four more videos.
                if (adRewards == -1)
                    adRewards = 0;
                else if (adRewards >= 5) {
                    adRewards = 0;
                }
                loadRewardedVideoAd();
            }
        });

        remainADs = (TextView) findViewById(R.id.remainADs);
        // Sets the initial button state and counter text once the views have been found.
        updateAdButtons();
    }

    /**
     * Disables and whitens the one-hour button while PrefUtilities reports a positive number of
     * seconds left, and shows the 24-hour progress text. With a counter of 0 or -1, the text view
     * is left as it was.
     */
    private void updateAdButtons() {
        long secondsLeft = PrefUtilities.secondsBeforeADWillOn(this);
        if (secondsLeft > 0) {
            runRewardedAD.setEnabled(false);
            runRewardedAD.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            runRewardedAD.setEnabled(true);
            runRewardedAD.getBackground().clearColorFilter();
        }

        if (adRewards >= 5) {
            remainADs.setVisibility(View.VISIBLE);
            remainADs.setText("Реклама отключена");
        } else if (adRewards > 0) {
            remainADs.setVisibility(View.VISIBLE);
            // With adRewards 3, c is 2 and the second word form is used; c is 1 only when
            // adRewards is 4.
            int c = 5 - adRewards;
            remainADs.setText("До отключения рекламы на 24 часа осталось посмотреть " + c + (c == 1 ? " ролик" : " ролика"));
        }

    }

    /**
     * Posts the dismissal to the main thread so the ad callbacks can call this whatever thread
     * they run on. The field is not cleared, so later calls dismiss the same dialog again.
     */
    void closeProgressIfNeed() {
        if(progressDialog == null)
            return;

        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });

    }

    /**
     * Loads a rewarded video under the ad unit id held in a string resource. The result arrives
     * through the listener callbacks, not as a return value.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd(getString(R.string.rewarded_full_screen),
                new AdRequest.Builder().build());
    }

    /**
     * Opens this app's store page through the market scheme, falling back to the web page when no
     * app handles that scheme. Any other failure is only logged.
     */
    void openPackage() {
        String pack = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack)));
        } catch (android.content.ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack)));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    void showOldBookOnMarket() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renrolor.oldbooks")));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The flags keep the store page out of this task's back stack and open it as a separate
     * document task. Without a market handler, it retries with the web listing.
     */
    void showRate() {
        // Try Google play
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Try Google play
            try {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
            } catch (Throwable ez) {
                ez.printStackTrace();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // VK
    public void vk_communityClick(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/app_diafilms")));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // FB
    public void fb_communityClick(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/groups/app.diafilms")));
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onRewardedVideoAdLoaded() {
        closeProgressIfNeed();
        if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        closeProgressIfNeed();
    }

    @Override
    public void onRewardedVideoStarted() {
        closeProgressIfNeed();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        closeProgressIfNeed();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // A reward for the 1-hour button gives the 1-hour grant; with no series started it also sets
        // the count to 1. A reward for the 24-hour button counts toward the 5 needed for 24 hours.
        if (adRewards == -1 || oneHourAd) {
            // 1 показ
            Toast.makeText(this, "Реклама отключена на 1 час!", Toast.LENGTH_LONG).show();
            PrefUtilities.setLastAdRewarded(this);
            if (adRewards == -1)
                adRewards = 1;
        } else {
            // For example, after the 24-hour button resets the count to 0, rewards move it to 1,
            // 2, 3 and 4, each showing the remaining number and loading the next video. The fifth
            // reward stores the 24-hour grant instead of reloading.
            adRewards++;
            if (adRewards >= 5) {
                PrefUtilities.setLastAdRewarded24(this);
                Toast.makeText(this, "Реклама отключена на 24 часа !!!", Toast.LENGTH_LONG).show();

            } else {
                int c = 5 - adRewards;
                Toast.makeText(this, "Осталось посмотреть всего лишь " + c + (c == 1 ? " ролик" : " ролика"), Toast.LENGTH_LONG).show();
                loadRewardedVideoAd();
            }

        }
        // Refreshes the button and counter after every reward so a new grant or count shows at
        // once.
        updateAdButtons();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        closeProgressIfNeed();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        closeProgressIfNeed();
    }

    @Override
    public void onRewardedVideoCompleted() {
        closeProgressIfNeed();
    }

    @Override
    public void onResume() {
        // Refreshes the buttons before resuming the ad so the one-hour button reflects time that
        // passed while the screen was hidden.
        updateAdButtons();
        mRewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Closes the spinner before pausing so it does not stay over a paused screen.
        closeProgressIfNeed();
        mRewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Releases the ad instance before the activity goes away.
        mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

}
