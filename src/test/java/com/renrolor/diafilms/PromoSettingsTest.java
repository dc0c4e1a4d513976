/*
 * Robolectric tests that drive the options-menu screens the way a user would. They cover settings
 * checkboxes that must outlast a process reset and change the viewer's page buttons and ViewPager
 * scroller. They cover the promo screen's rewarded-ad buttons, which suspend ads for an hour or,
 * after a series of five rewards, for a day, and its outbound links and translator checkbox.
 * fromMenu, tutor and watch open screens from the intents the app itself starts, and record UI
 * text while main-looper tasks run one at a time. PromoActivity.adRewards and
 * AppConfig.showTranslaterEditor are static and shared by all tests, so setUp and tearDown put
 * them back.
 */
package com.renrolor.diafilms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.common.utility.PrefUtilities;
import com.renrolor.diafilms.ad.AdxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromoSettingsTest {

    /**
     * Prefix of the countdown shown in remainADs during a reward series. The tests append the
     * remaining count to it, e.g. LEFT + "4 ролика" after the first reward.
     */
    static final String LEFT = "До отключения рекламы на 24 часа осталось посмотреть ";

    @Before
    public void setUp() {
        // The tests also call this in the middle of a test, to check that settings and ad state
        // outlast it.
        AppTestSupport.resetProcessState();
        // adRewards is static, so a count left over from one test would shift the countdown of the
        // next. -1 is the value both setUp and tearDown restore.
        PromoActivity.adRewards = -1;
    }

    @After
    public void tearDown() {
        PromoActivity.adRewards = -1;
        AppConfig.showTranslaterEditor = false;
    }

    /** Opens a screen of the main options menu the way the user does. */
    static <T extends Activity> T fromMenu(Class<T> type, int itemId) throws Exception {
        // Starts the list, clicks the menu item and asserts that the started intent targets the
        // expected class. It then builds that activity from the very same intent, so any extras
        // the list put in reach it.
        BookListActivityTabled list = AppTestSupport.startBookList();
        shadowOf(list).clickMenuItem(itemId);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Builds the viewer directly on the tutorial book id, skipping the list and the ad screen.
     */
    static ViewDiafilmActivity tutor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewDiafilmActivity.class)
                .putExtra(ViewDiafilmActivity.ARG_BOOK_ID, StaticMemory.BookIDTutor);
        return Robolectric.buildActivity(ViewDiafilmActivity.class, intent).setup().get();
    }

    static void assertViewer(boolean buttons, boolean fixedSpeed) throws Exception {
        ViewDiafilmActivity viewer = tutor();
        int shown = buttons ? View.VISIBLE : View.GONE;
        assertEquals(shown, viewer.findViewById(R.id.pageUPButton).getVisibility());
        assertEquals(shown, viewer.findViewById(R.id.pageDownButton).getVisibility());
        // mScroller is private in ViewPager, so reflection reads it. The smooth-scrolling setting
        // shows up as whether the viewer swapped in FixedSpeedScroller.
        Field f = ViewPager.class.getDeclaredField("mScroller");
        f.setAccessible(true);
        Object scroller = f.get(viewer.findViewById(R.id.container));
        assertEquals(fixedSpeed, scroller instanceof ViewDiafilmActivity.FixedSpeedScroller);
    }

    @Test
    public void settingsSurviveARestartAndChangeTheViewer() throws Exception {
        SettingsActivity settings = fromMenu(SettingsActivity.class, R.id.action_settings);
        CheckBox smooth = settings.findViewById(R.id.betterScrollingCheckBox);
        CheckBox buttons = settings.findViewById(R.id.showButtonsPagesCheckBox);
        // The defaults are smooth scrolling off and page buttons on, so the viewer shows both
        // buttons and keeps the stock scroller.
        assertFalse(smooth.isChecked());
        assertTrue(buttons.isChecked());
        assertViewer(true, false);

        // Each click toggles one setting. After the reset below, both new values must be read back
        // from the checkboxes and be applied by a freshly built viewer.
        smooth.performClick();
        buttons.performClick();

        AppTestSupport.resetProcessState();
        settings = fromMenu(SettingsActivity.class, R.id.action_settings);
        assertTrue(((CheckBox) settings.findViewById(R.id.betterScrollingCheckBox)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.showButtonsPagesCheckBox)).isChecked());
        assertViewer(false, true);
    }

    /** Opens the tutorial from the list and checks that the viewer opens, after an ad or without one. */
    static void assertOpensTheViewer(boolean withAnAd) throws Exception {
        BookListActivityTabled list = AppTestSupport.startBookList();
        while (shadowOf(list).getNextStartedActivity() != null) ;
        list.startViewBook(StaticMemory.createTutorBookInfo(list));
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The test expects every book opening to pass through AdxActivity. Whether its
        // interstitialAd field is set tells whether an ad was prepared.
        assertEquals(AdxActivity.class.getName(), intent.getComponent().getClassName());
        AdxActivity adx = Robolectric.buildActivity(AdxActivity.class, intent).setup().get();
        Field ad = AdxActivity.class.getDeclaredField("interstitialAd");
        ad.setAccessible(true);
        assertEquals(withAnAd, ad.get(adx) != null);
        // In both cases AdxActivity must go on to start the viewer and finish itself.
        assertEquals(ViewDiafilmActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(adx.isFinishing());
    }

    @Test
    public void oneRewardSwitchesAdsOffForAnHour() throws Exception {
        // Before any reward an ad is still prepared, which gives the baseline for the final check
        // after the reward.
        assertOpensTheViewer(true);
        PromoActivity promo = fromMenu(PromoActivity.class, R.id.action_promo);
        assertTrue(promo.runRewardedAD.isEnabled());

        promo.runRewardedAD.performClick();
        // Idling runs the posted reward callback, which shows the toast and disables the hour
        // button.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Реклама отключена на 1 час!", ShadowToast.getTextOfLatestToast());
        assertFalse(promo.runRewardedAD.isEnabled());
        int seconds = PrefUtilities.secondsBeforeADWillOn(promo);
        // The remaining time is read right after the reward, so it should be just under 3600 s.
        // The 10 s margin absorbs the time the test itself takes.
        assertTrue("" + seconds, seconds > 3590 && seconds <= 3600);
        // A freshly built PromoActivity must also show the button disabled, so the state cannot
        // live only in the first instance's fields.
        assertFalse(Robolectric.buildActivity(PromoActivity.class).setup().get().runRewardedAD.isEnabled());
        assertOpensTheViewer(false);
    }

    /** Presses a button and returns each text remainADs shows while the rewards arrive. */
    static ArrayList<String> watch(PromoActivity promo, View button) {
        ArrayList<String> texts = new ArrayList<>();
        String last = shown(promo);
        button.performClick();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (!shown(promo).equals(last)) {
                texts.add(last = shown(promo));
            }
        }
        return texts;
    }

    static String shown(PromoActivity promo) {
        return promo.remainADs.getVisibility() == View.VISIBLE ? promo.remainADs.getText().toString() : "";
    }

    @Test
    public void fiveRewardsInASeriesSwitchAdsOffForADay() throws Exception {
        PromoActivity promo = fromMenu(PromoActivity.class, R.id.action_promo);

        // A single press of the day button plays the whole series: the count goes 4, 3, 2, 1 and
        // ends with "Реклама отключена".
        assertEquals(Arrays.asList(LEFT + "4 ролика", LEFT + "3 ролика", LEFT + "2 ролика", LEFT + "1 ролик",
                "Реклама отключена"), watch(promo, promo.runRewardedAD24));
        assertEquals("Реклама отключена на 24 часа !!!", ShadowToast.getTextOfLatestToast());
        assertFalse(promo.runRewardedAD.isEnabled());
        int seconds = PrefUtilities.secondsBeforeADWillOn(promo);
        // 86400 s is one day, checked with the same 10 s margin as the hour check.
        assertTrue("" + seconds, seconds > 86390 && seconds <= 86400);
    }

    @Test
    public void aSeriesCountsTheHourRewardAndStartsOverWhenFinished() throws Exception {
        PromoActivity promo = fromMenu(PromoActivity.class, R.id.action_promo);
        // An hour reward also counts as the first step of a series, so the countdown already reads
        // 4.
        assertEquals(Arrays.asList(LEFT + "4 ролика"), watch(promo, promo.runRewardedAD));

        // The day button then needs only the four remaining rewards to finish the series.
        assertEquals(Arrays.asList(LEFT + "3 ролика", LEFT + "2 ролика", LEFT + "1 ролик", "Реклама отключена"),
                watch(promo, promo.runRewardedAD24));
        // Five toasts in total: one from the hour reward plus those from the four rewards that
        // finish the series.
        assertEquals(5, ShadowToast.shownToastCount());

        // Once a series has finished, the next press starts over, and the countdown again begins
        // at 4.
        assertEquals(LEFT + "4 ролика", watch(promo, promo.runRewardedAD24).get(0));
    }

    @Test
    public void aClockSetBackOrAnEndedTimeBringsAdsBack() throws Exception {
        PromoActivity promo = fromMenu(PromoActivity.class, R.id.action_promo);
        promo.runRewardedAD.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefUtilities.adNotShowBecauseLastAdRewarded(promo));

        // Stores a "current time" one day in the future, as if the device clock had since been set
        // back. The suspension must end, report 0 s left, and re-enable the hour button on a new
        // screen.
        promo.getSharedPreferences("pref_common_settings", 0).edit()
                .putLong("last_ad_current_time", System.currentTimeMillis() + PrefUtilities.oneDay).commit();
        assertFalse(PrefUtilities.adNotShowBecauseLastAdRewarded(promo));
        assertEquals(0, PrefUtilities.secondsBeforeADWillOn(promo));
        assertTrue(Robolectric.buildActivity(PromoActivity.class).setup().get().runRewardedAD.isEnabled());

        // Moves the reward time to one second ago while the stored current time stays a day ahead.
        // Ads must still count as on.
        promo.getSharedPreferences("pref_common_settings", 0).edit()
                .putLong("last_ad_reward_time", System.currentTimeMillis() - 1000).commit();
        assertFalse(PrefUtilities.adNotShowBecauseLastAdRewarded(promo));
        PromoActivity again = Robolectric.buildActivity(PromoActivity.class).setup().get();
        // On a new screen the hour button changes no remainADs text, yet the check below shows
        // that a new hour of suspension was granted.
        assertEquals("the hour button again", new ArrayList<String>(), watch(again, again.runRewardedAD));
        assertTrue(PrefUtilities.secondsBeforeADWillOn(promo) > 3590);
    }

    static String opened(Activity activity) {
        // Returns the data URI of the next activity the given one started, i.e. the link that was
        // opened.
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void promoLinksAndTranslatorMode() throws Exception {
        PromoActivity promo = fromMenu(PromoActivity.class, R.id.action_promo);
        String page = "play.google.com/store/apps/details?id=com.renrolor.diafilms";
        promo.findViewById(R.id.rateApplicationButton).performClick();
        // Before resolution checks are switched on, Robolectric accepts the market: URI as it is.
        assertEquals("market://details?id=com.renrolor.diafilms", opened(promo));

        // With checkActivities(true), starting an intent that nothing resolves fails. Only the
        // four web URIs below get a resolver, so the rate button must fall back to the http page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        for (String uri : new String[]{"http://" + page, "https://play.google.com/store/apps/details?id=com.renrolor.oldbooks",
                "https://vk.com/app_diafilms", "https://www.facebook.com/groups/app.diafilms"}) {
            shadowOf(promo.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), browser);
        }
        promo.findViewById(R.id.rateApplicationButton).performClick();
        assertEquals("http://" + page, opened(promo));
        promo.findViewById(R.id.oldBookNote).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.renrolor.oldbooks", opened(promo));
        // The VK and Facebook rows are reached as the first and second siblings after the row that
        // holds oldBookNote, because no id is looked up for them.
        View row = (View) promo.findViewById(R.id.oldBookNote).getParent();
        ViewGroup screen = (ViewGroup) row.getParent();
        screen.getChildAt(screen.indexOfChild(row) + 1).performClick();
        assertEquals("https://vk.com/app_diafilms", opened(promo));
        screen.getChildAt(screen.indexOfChild(row) + 2).performClick();
        assertEquals("https://www.facebook.com/groups/app.diafilms", opened(promo));

        ((CheckBox) promo.findViewById(R.id.translaterMode)).performClick();
        // The translator checkbox sets this static flag, which tearDown clears again.
        assertTrue(AppConfig.showTranslaterEditor);
    }
}
