/*
 * All three loaders ignore their arguments and return at once.
 */
package com.talrera.freeplayer.videoplayer;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad service's native and banner ads, which are not rebuilt here: it loads no ad
 * and leaves the given layout as it is.
 */
public class NativeAds {

    public static void loadAd(Activity activity, RelativeLayout adsLayout) {
    }

    public static void loadNativeBanner(Activity activity, RelativeLayout adsLayout) {
    }

    public static void loadAdmobNative(Activity activity, RelativeLayout adsLayout) {
    }
}
