// Stand-in for the Google Mobile Ads SDK reward item.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
