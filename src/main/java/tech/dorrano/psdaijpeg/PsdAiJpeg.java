/*
 * Process-wide state read by the activities and the conversion service: launch counters kept in
 * the private "app" preferences, the output folder, the analytics handle and an interstitial ad.
 * onCreate loads the counters, derives adFree from isPremium and starts an ad load when the app is
 * not ad-free. saveLaunchState writes the counters back.
 */
package tech.dorrano.psdaijpeg;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Application state shared by the screens and ConvertService. There is no purchase or rewarded-ad
 * flow in the app, so the premium and reward flags stay false unless something sets them.
 */
public class PsdAiJpeg extends Application {

    public boolean isPremium = false;
    /**
     * Premium users see no ads.
     */
    public boolean adFree = false;
    public boolean rewarded = false;
    public boolean hasRewardedUnlock = false;
    public boolean hasPendingRewardFiles = false;
    public boolean hasPendingPremiumFiles = false;
    /**
     * Kept in the "app" preferences: read and counted in onCreate, stored by MainActivity.onStop.
     */
    public int launchCount;
    public boolean hasReviewed;
    public int convertedCount = 0;
    public String outputFolder;
    public FirebaseAnalytics analytics;
    public InterstitialAd interstitialAd;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences = getSharedPreferences("app", MODE_PRIVATE);
        // Each process start adds one, so the first launch reads 0 and stores 1 once saved. If the
        // process is killed before onStop runs, that increment is lost.
        launchCount = preferences.getInt("launchCount", 0) + 1;
        hasReviewed = preferences.getBoolean("hasReviewed", false);
        // Copied once at start, so setting isPremium later does not change adFree by itself.
        adFree = isPremium;
        outputFolder = Environment.getExternalStorageDirectory() + "/RawCr2Jpeg/";
        analytics = FirebaseAnalytics.getInstance(this);
        if (!adFree) {
            loadAd();
        }
    }

    public void saveLaunchState() {
        // apply writes asynchronously, so onStop does not wait on disk I/O.
        getSharedPreferences("app", MODE_PRIVATE).edit()
                .putInt("launchCount", launchCount)
                .putBoolean("hasReviewed", hasReviewed)
                .apply();
    }

    public void loadAd() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
