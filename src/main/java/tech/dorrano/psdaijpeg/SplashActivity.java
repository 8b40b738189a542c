/*
 * Shows a bottom progress spinner while an interstitial ad loads, then opens MainActivity; premium
 * users skip the ad and go straight on. The ad listener callbacks and a 15-second Timer race to
 * navigate, and two Boolean fields shared between them decide which one acts. Whichever path wins
 * finishes this activity and starts the single-top main intent. onDestroy cancels the timer so a
 * tick still pending when the activity goes away is dropped.
 */
package tech.dorrano.psdaijpeg;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

import tech.dorrano.psdaijpeg.util.AppUtils;

public class SplashActivity extends AppCompatActivity {

    Activity activity;
    PsdAiJpeg app;
    InterstitialAd interstitialAd;
    ProgressDialog progressDialog;
    Intent mainIntent;
    Timer timer;
    /**
     * Cleared when the ad loads or fails before the timeout, which turns the later timer tick into
     * a no-op; the timer navigates only while this stays true.
     */
    Boolean proceedOnTimeout = true;
    /**
     * Set by the timer when it navigates, so ad callbacks that arrive afterwards do not start the
     * main activity a second time.
     */
    Boolean timerFired = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.getResources() == null) {
            Process.killProcess(Process.myPid());
        }

        // The isDrawerFixed resource picks the orientation: false locks portrait, true locks
        // landscape.
        if (!this.getResources().getBoolean(R.bool.isDrawerFixed)) {
            this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        app = (PsdAiJpeg)getApplication();
        mainIntent = new Intent(SplashActivity.this, MainActivity.class);
        // SINGLE_TOP stops a main activity that is already at the top of the task from being
        // created again when this intent arrives.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // For premium users nothing below runs, so timer stays null and onDestroy has nothing to
        // cancel.
        if (app.isPremium) {
            startActivity(mainIntent);
            finish();
        } else {
            activity = this;

            progressDialog = new ProgressDialog(this, R.style.SplashProgress);
            // Not cancelable, so back cannot dismiss the spinner while the ad is still loading.
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.BOTTOM);
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.show();

            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdLoaded() {
                    AppUtils.dismissSafely(progressDialog);
                    // A load after the timeout is ignored. Before it, the timer is disarmed and
                    // navigation is left to onAdClosed, or done here if the ad cannot be shown.
                    if (!timerFired)
                    {
                        proceedOnTimeout = false;

                        try
                        {
                            interstitialAd.show();
                        }
                        catch (Throwable throwable){
                            // If show throws, onAdClosed will not follow, so navigation happens
                            // here at once.
                            finish();
                            startActivity(mainIntent);
                        }
                    }
                }

                @Override
                public final void onAdClosed() {
                    AppUtils.dismissSafely(progressDialog);
                    finish();
                    startActivity(mainIntent);
                }

                @Override
                public final void onAdFailedToLoad(int i) {
                    AppUtils.dismissSafely(progressDialog);
                    if (!timerFired)
                    {
                        proceedOnTimeout = false;
                        finish();
                        startActivity(mainIntent);
                    }
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

            timer = new Timer();

            // Fallback: after 15000 ms the timer thread posts to the UI thread, and if no ad
            // callback has cleared proceedOnTimeout by then, the user moves on without the ad.
            timer.schedule(new TimerTask() {
                public void run() {
                    SplashActivity.this.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            if (proceedOnTimeout)
                            {
                                AppUtils.dismissSafely(progressDialog);
                                timerFired = true;
                                finish();
                                startActivity(mainIntent);
                            }
                        }
                    });
                }
            }, 15000);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a tick that has not run yet, but a Runnable already posted through
        // runOnUiThread still executes.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
