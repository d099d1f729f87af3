/*
 * One shared instance whose showAd returns at once.
 */
package com.talrera.freeplayer.videoplayer;

/**
 * Stand-in for the ad service's interstitial ads, which are not rebuilt here: it shows no ad and
 * lets the calling code go on.
 */
public class InterstitialAds {
    private static final InterstitialAds instance = new InterstitialAds();

    public static InterstitialAds getInstance() {
        return instance;
    }

    public void showAd() {
    }
}
