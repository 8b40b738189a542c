// Stand-in for the Google Mobile Ads SDK's InterstitialAd. There is no ad network here:
// every load reports a network error on the main thread, and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The request argument is ignored, and a missing ad unit ID is only logged as null, where the
     * real SDK throws IllegalStateException if loadAd runs before setAdUnitId.
     */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i("InterstitialAd", "No ad for " + adUnitId + ": no ad network in this build");
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
            }
        });
    }

    public void show() {
        Log.i("InterstitialAd", "No ad loaded, nothing to show");
    }
}
