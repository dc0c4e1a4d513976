// Stand-in for the Google Cast SDK: builds the route control category of a receiver app.
package com.google.android.gms.cast;

public class CastMediaControlIntent {
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
