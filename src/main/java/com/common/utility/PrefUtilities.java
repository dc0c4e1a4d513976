/*
 * Stores the app's settings in private SharedPreferences files: general flags and ad-reward
 * timestamps in one file, the last page per book (keyed by book id) in a second, and the big-icon
 * flag in a third. Each getter opens its file and reads with a fixed default, and each setter
 * writes one key and commits it at once. The big-icon flag is also held in a static field after
 * its first read. Rewarding an ad stores an expiry time and the current time, and
 * adNotShowBecauseLastAdRewarded compares both with the clock, clearing them if the clock has gone
 * backwards.
 */
package com.common.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PrefUtilities
{
    /**
     * Name of the preferences file shared by the flags, the cache version code and both ad
     * timestamps.
     */
    static final String PREF_COMMON_SETTINGS                  = "pref_common_settings";
    static final String PREF_SECTION_COMMON                   = "pref_section_common";
    static final String HAD_TUTOR_OPENED                      = "pref_had_tutor_opened";
    static final String PREF_SECTION_FOR_SAVE_LASTPAGES       = "pref_section_for_save_lastpages";
    static final String USE_BUTTONS_SCROLLING_IN_BOOKVIEW     = "use_buttons_scrolling_in_bookview";
    static final String USE_SMOTH_SCROLLING_IN_BOOKVIEW       = "use_smoth_scrolling_in_bookview";
    static final String FORCE_USE_ANDROID_TV_INTEFACE         = "use_android_tv_inteface_bookview";
    static final String PREF_LASTSAVED_CACHE_VERSIONCODE      = "pref_lastsaved_cache_versioncode";
    static final String LAST_AD_REWARD_ON                     = "last_ad_reward_time";
    static final String LAST_AD_CHECK_CURRENT_TIME            = "last_ad_current_time";
    
    /**
     * Cached big-icon flag, null until the first getShowBigIconsInList or setShowBigIconsInList
     * call in this process; volatile so other threads see the stored value.
     */
    static volatile  Boolean showBigIconsInList;
    
    public static boolean hadTutorOpened(Context context)
    {
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        // Defaults to false, so this stays false until setHadTutorOpened has been called once.
        return settings.getBoolean(HAD_TUTOR_OPENED, false);
    }
    
    public static void setHadTutorOpened(Context context)
    {
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        Editor edit = settings.edit();
        edit.putBoolean(HAD_TUTOR_OPENED, true);
        // commit writes synchronously, so the flag is on disk before this method returns.
        edit.commit();
    }
    
    public static boolean betterScrollingInBookView(Context context){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean(USE_SMOTH_SCROLLING_IN_BOOKVIEW, false);
    }
    public static void setBetterScrollingInBookView(Context context, boolean use){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        Editor edit = settings.edit();
        edit.putBoolean(USE_SMOTH_SCROLLING_IN_BOOKVIEW, use);
        edit.commit();
    }
    public static boolean getForceAndroidTVInterface(Context context){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        return settings.getBoolean(FORCE_USE_ANDROID_TV_INTEFACE, false);
    }
    public static void setForceAndroidTVInterface(Context context, boolean use){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        Editor edit = settings.edit();
        edit.putBoolean(FORCE_USE_ANDROID_TV_INTEFACE, use);
        edit.commit();
    }
    
    public static boolean showScrollingButtonsInBookView(Context context){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        // Unlike the other flags this defaults to true, so the buttons show until explicitly
        // turned off.
        return settings.getBoolean(USE_BUTTONS_SCROLLING_IN_BOOKVIEW, true);
    }
    public static void setshowScrollingButtonsInBookView(Context context, boolean use){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        Editor edit = settings.edit();
        edit.putBoolean(USE_BUTTONS_SCROLLING_IN_BOOKVIEW, use);
        edit.commit();
    }
    
    public static int getLastOpenedPageForBook(Context context, String id){
        SharedPreferences settings = context.getSharedPreferences(PREF_SECTION_FOR_SAVE_LASTPAGES, Context.MODE_PRIVATE);
        // Book ids are the keys in their own file, so they cannot clash with setting names; a book
        // with no saved page returns 0.
        return settings.getInt(id, 0);
    }
    
    public static void saveLastOpenedPageForBook(Context context, String id, int page){
        SharedPreferences settings =  context.getSharedPreferences(PREF_SECTION_FOR_SAVE_LASTPAGES, Context.MODE_PRIVATE);
        Editor edit = settings.edit();
        edit.putInt(id, page);
        edit.commit();
    }
    public static boolean getShowBigIconsInList(Context context){
        if (showBigIconsInList == null)
        {
            SharedPreferences settings =  context.getSharedPreferences(PREF_SECTION_COMMON, Context.MODE_PRIVATE);
            // Read from disk only once per process, defaulting to true; later calls return the
            // cached value.
            showBigIconsInList = settings.getBoolean("BigIconsInList", true) ;
        }
        return showBigIconsInList;
    }
    public static void setShowBigIconsInList(Context context, boolean showBigIcons){
        // Updates the cache first so the getter returns the new value without rereading the file.
        showBigIconsInList = showBigIcons;
        SharedPreferences settings =  context.getSharedPreferences(PREF_SECTION_COMMON, Context.MODE_PRIVATE);
        Editor edit = settings.edit();
        edit.putBoolean("BigIconsInList", showBigIcons);
        edit.commit();
    }
    
    public static boolean isNeedUpdateCache(Context context){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        // True while the stored code is below 17025, including when none was ever saved (default
        // 0); saveLastCacheUpdateVersionCode stores exactly 17025, after which this returns false.
        return 17025 > settings.getInt(PREF_LASTSAVED_CACHE_VERSIONCODE, 0);
    }
    public static void saveLastCacheUpdateVersionCode(Context context) {
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, Context.MODE_PRIVATE);
        Editor edit = settings.edit();
        edit.putInt(PREF_LASTSAVED_CACHE_VERSIONCODE, 17025);
        edit.commit();
    }
    
    public static void setLastAdRewarded(Context context){
        // Mode 0 is the value of Context.MODE_PRIVATE, so this is the same file the other methods
        // use.
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, 0);
        Editor edit = settings.edit();
        // Stores the expiry time, not the reward time: rewarding at T gives T + 3,600,000 ms.
        edit.putLong(LAST_AD_REWARD_ON, System.currentTimeMillis() + oneHour);
        edit.commit();
        // Records the current time as the latest check so a later backwards clock change can be
        // detected.
        saveCheckCurrentTime(context);
    }
    public static void setLastAdRewarded24(Context context){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, 0);
        Editor edit = settings.edit();
        edit.putLong(LAST_AD_REWARD_ON, System.currentTimeMillis() + oneDay);
        edit.commit();
        saveCheckCurrentTime(context);
    }

    public static int secondsBeforeADWillOn(Context context) {
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, 0);
        // 0 means no reward was ever stored or it was cleared.
        long rewarted = settings.getLong(LAST_AD_REWARD_ON, 0);
        if (rewarted == 0)
            return 0;
        // Remaining whole seconds until expiry, e.g. an expiry 90,500 ms ahead gives 90; it turns
        // negative once the expiry has passed.
        return (int) ((rewarted - System.currentTimeMillis())/1000);
    }
    
    static void saveCheckCurrentTime(Context context){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, 0);
        Editor edit = settings.edit();
        edit.putLong(LAST_AD_CHECK_CURRENT_TIME, System.currentTimeMillis());
        edit.commit();
    }
    
    static boolean checkCorrectCurrentTime(Context context){
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, 0);
        long rewarted = settings.getLong(LAST_AD_CHECK_CURRENT_TIME, 0);
        // False when the clock now reads at or before the last recorded check; with no stored
        // check the default 0 makes this true.
        return rewarted < System.currentTimeMillis();
    }

    public static boolean adNotShowBecauseLastAdRewarded(Context context) {
        
        // The clock went backwards since the last check, so the reward is wiped and ads are
        // allowed rather than trusting an expiry measured on the old clock.
        if (!checkCorrectCurrentTime(context))
        {
            //clear all
            SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, 0);
            Editor edit = settings.edit();
            edit.putLong(LAST_AD_REWARD_ON, 0);
            edit.putLong(LAST_AD_CHECK_CURRENT_TIME, 0);
            edit.commit();
            return false;
        }
        // Moves the check time forward on every call so each later call compares against the
        // newest reading.
        saveCheckCurrentTime(context);
        
        SharedPreferences settings =  context.getSharedPreferences(PREF_COMMON_SETTINGS, 0);
        long rewarted = settings.getLong(LAST_AD_REWARD_ON, 0);
        if (rewarted == 0)
            return false;
        // Ads stay suppressed only while the stored expiry is still in the future.
        return rewarted > System.currentTimeMillis();
    }

    /**
     * Milliseconds; oneDay is 86,400,000.
     */
    public static final long oneHour = 3600000;
    public static final long oneDay = oneHour * 24;
}
