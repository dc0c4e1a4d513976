// Stand-in for the Google Cast SDK device: a route carries one in its extras (putInBundle).
package com.google.android.gms.cast;

import android.os.Bundle;

import java.io.Serializable;

public class CastDevice implements Serializable {
    private static final String EXTRA = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    public void putInBundle(Bundle bundle) {
        bundle.putSerializable(EXTRA, this);
    }

    public static CastDevice getFromBundle(Bundle bundle) {
        return bundle == null ? null : (CastDevice) bundle.getSerializable(EXTRA);
    }
}
