/*
 * Shows one pre-roll interstitial ad and returns to the caller with a result code. The caller
 * starts it through startForResult, and onCreate sets the publisher IDs and builds the ad with a
 * listener. Each onResume then either requests an ad or, once the ad screen has reported back,
 * finishes with RESULT_OK. The listener shows a received ad through showPreroll, or finishes with
 * result 2 if none arrives. The dismissed flag carries the report from onActivityResult to the
 * onResume that follows it.
 */
package com.elbenia.neo.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.InterstitialAd;
import com.admob.android.ads.InterstitialAdListener;
import com.elbenia.android.naruto.R;

public class AdmobActivity extends BaseCrunchyrollActivity {

    private static final String TAG = AdmobActivity.class.getCanonicalName();

    private InterstitialAd interstitialAd;

    /**
     * Set only by onActivityResult, when the returned Intent carries a true admob_activity extra;
     * onResume reads it to finish with RESULT_OK instead of requesting another ad.
     */
    private boolean dismissed;

    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AdmobActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Test devices are registered only in dev builds; release builds skip this call.
        if (getApp().isDev()) {
            AdManager.setTestDevices(new String[] {
                    "CF95DC53F383F9A836FD749F3EF439CD",
                    "EB59C4237F30EC0E8BD211CEBE172425"
            });
        }

        String publisherId = getString(R.string.admob_publisher_id);
        AdManager.setPublisherId(publisherId);
        AdManager.setInterstitialPublisherId(publisherId);

        interstitialAd = new InterstitialAd(InterstitialAd.Event.PRE_ROLL, new InterstitialAdListenerImpl());

        dismissed = false;
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener keeps a late SDK callback from calling setResult or finish on a
        // destroyed screen.
        if (interstitialAd != null) {
            interstitialAd.setListener(null);
            interstitialAd = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(): " + requestCode + ", " + resultCode);

        // Android delivers onActivityResult just before onResume, so a flag set here is seen by
        // the resume that follows.
        if (data != null && data.getBooleanExtra("admob_activity", false)) {
            Log.v(TAG, "ad was dismissed");

            dismissed = true;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.v(TAG, "onResume()");

        // Any resume without the flag, including the first one after onCreate, starts a new ad
        // request.
        if (dismissed) {
            setResult(RESULT_OK);
            finish();
        } else {
            interstitialAd.requestAd(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.v(TAG, "onPause()");
    }

    private void showPreroll(InterstitialAd ad) {
        // Only the ad this screen currently holds is shown; after onDestroy the field is null, so
        // a stale callback shows nothing.
        if (interstitialAd == ad) {
            interstitialAd.show(this);
        }
    }

    private class InterstitialAdListenerImpl implements InterstitialAdListener {
        @Override
        public void onFailedToReceiveInterstitial(InterstitialAd interstitialAd) {
            Log.v(TAG, "failed to receive interstitial");

            setResult(2);
            finish();
        }

        @Override
        public void onReceiveInterstitial(InterstitialAd interstitialAd) {
            Log.v(TAG, "on receive interstitial");

            showPreroll(interstitialAd);
        }
    }
}
