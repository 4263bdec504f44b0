package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;

/**
 * Plain stand-in for the ad SDK (not served by any registry here). It fetches nothing and shows
 * no real ad.
 */
public final class a_2 {

    /** Hands the SDK its delegate. With nothing to fetch, the stand-in's ad is ready at once. */
    public static void a(b_2 delegate) {
        delegate.a();
    }

    /** Shows an ad over the activity: the stand-in has none to show. */
    public static void a(Activity activity) {
    }
}
