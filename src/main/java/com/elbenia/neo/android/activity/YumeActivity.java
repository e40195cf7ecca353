/*
 * Plays a YuMe pre-roll ad in landscape and reports the outcome to the starting activity. onCreate
 * initializes the SDK with adParams and an AppInterfaceImpl, sizes the video view, attaches the
 * views and starts the pre-roll block. Every SDK call is wrapped, so an exception either finishes
 * the screen or is swallowed instead of crashing it. AppInterfaceImpl receives ad events: it
 * counts playing events and, on completion, finishes with RESULT_OK only if at least one ad
 * played, otherwise with result 2. onDestroy and the back key pass their event to the SDK before
 * the framework's own handling.
 */
package com.elbenia.neo.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.tracking.Track;
import com.yume.android.sdk.YuMeAPIInterface;
import com.yume.android.sdk.YuMeAPIInterfaceImpl;
import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeException;

public class YumeActivity extends BaseCrunchyrollActivity {

    private static final String TAG = YumeActivity.class.getCanonicalName();

    /**
     * Assigned in onCreate before any SDK call, so onDestroy and onBackPressed can call it even
     * when init failed.
     */
    private YuMeAPIInterface apiInterface = null;

    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, YumeActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player_yume);

        apiInterface = new YuMeAPIInterfaceImpl();
        // An init failure ends the screen with result 2, as no ad can play. Only YuMeException
        // is logged.
        try {
            apiInterface.YuMeSDK_Init(adParams(), new AppInterfaceImpl());
        } catch (Exception e) {
            if (e instanceof YuMeException) {
                Log.e(TAG, "onCreate() YuMeException", e);
            }
            setResult(2);
            finish();
            // Returning skips the view setup and StartAd for an SDK that failed to initialize.
            return;
        }

        VideoView videoView = (VideoView) findViewById(R.id.ad_video_view);
        Rect rect = new Rect();
        // The video view takes the size of the window's visible display frame and is centered; for
        // example, a 1280x720 frame gives a 1280x720 view.
        videoView.getWindowVisibleDisplayFrame(rect);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(rect.width(), rect.height(), Gravity.CENTER));

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ad_frame_layout);

        try {
            // Both calls share one catch, so a failure setting the parent view also skips StartAd,
            // and either ends the screen with result 2.
            apiInterface.YuMeSDK_SetParentView(frameLayout, videoView, null);
            apiInterface.YuMeSDK_StartAd(YuMeAdBlockType.YUME_ADBLOCKTYPE_PREROLL);
        } catch (Exception e) {
            if (e instanceof YuMeException) {
                Log.e(TAG, "onCreate() YuMeException", e);
            }
            setResult(2);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // DeInit runs on every destroy, including after an init failure; any exception is
            // swallowed so super.onDestroy still runs.
            apiInterface.YuMeSDK_DeInit();
        } catch (Exception exception) {
            if (exception instanceof YuMeException) {
                Log.e(TAG, "onDestroy() YuMeException", exception);
            }
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        try {
            // The SDK hears about the back key first; super then handles it as usual, so an SDK
            // exception never blocks leaving the screen.
            apiInterface.YuMeSDK_BackKeyPressed();
        } catch (Exception exception) {
            if (exception instanceof YuMeException) {
                Log.e(TAG, "onBackPressed() YuMeException", exception);
            }
        }

        super.onBackPressed();
    }

    @Override
    protected int getOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    private YuMeAdParams adParams() {
        String adServerUrl;
        String domainId;

        // Dev builds use the test server URL and domain ID; all other builds use the live ones.
        if (getApp().isDev()) {
           adServerUrl = getString(R.string.yume_server_url_test);
           domainId = getString(R.string.yume_domain_id_test);
        } else {
            adServerUrl = getString(R.string.yume_server_url_live);
            domainId = getString(R.string.yume_domain_id_live);
        }

        YuMeAdParams adParams = new YuMeAdParams();
        adParams.adServerUrl = adServerUrl;
        adParams.domainId = domainId;
        adParams.qsParams = null;

        adParams.adTimeout = 8;
        adParams.videoTimeout = 8;

        // Pre roll only.
        adParams.bSupportPreroll = true;
        adParams.bSupportMidroll = false;
        adParams.bSupportPostroll = false;

        // MP4 only.
        adParams.bSupportMP4 = true;
        adParams.bSupport3GPP = false;

        // No high bit rate version of the ad.
        adParams.bSupportHighBitRate = false;

        // No automatic network detection.
        adParams.bSupportAutoNetworkDetect = false;

        return adParams;
    }

    private class AppInterfaceImpl implements YuMeAppInterface {

        /**
         * Counts YUME_ADEVENT_ADPLAYING events over this screen's life; the completion case reads
         * it to choose the result code.
         */
        private int numAdsShown = 0;

        @Override
        public void YuMeSDK_EventListener(YuMeAdBlockType adBlockType, YuMeAdEvent adEvent, String adBlockInfo) {
            Log.i(TAG, "YuMeSDK_EventListener ad event: " + adEvent.name());
            switch (adEvent) {
                // Absent and error events are only tracked; the screen stays open until a
                // completion event or another exit.
                case YUME_ADEVENT_ADABSENT :
                    Track.yumeAdAbsent();
                    break;
                case YUME_ADEVENT_ADPRESENT:
                    // Do nothing
                    break;
                case YUME_ADEVENT_ADPLAYING:
                    numAdsShown++;
                    Track.yumeAdPlaying();
                    break;
                case YUME_ADEVENT_ADCOMPLETED:
                    // A completion with no prior playing event (numAdsShown 0) still finishes, but
                    // with result 2; one or more playing events give RESULT_OK.
                    if (numAdsShown > 0) {
                        setResult(RESULT_OK);
                    } else {
                        setResult(2);
                    }

                    finish();
                    break;
                case YUME_ADEVENT_ADERROR:
                    Track.yumeAdError();
                    break;
                default:
                    break;
            }
        }
        @Override
        public Context getActivityContext() {
            return YumeActivity.this;
        }

        @Override
        public Context getApplicationContext() {
            return YumeActivity.this.getApplicationContext();
        }

        @Override
        public int getStatusBarAndTitleBarHeight() {

            // Statusbar height.
            Rect rect = new Rect();
            Window window = YumeActivity.this.getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            int statusBarHeight = rect.top;

            // Titlebar (ActionBar) height = ContentView Top - Statusbar Height.
            int contentViewTop = window.findViewById(android.R.id.content).getTop();
            // The sum is rect.top plus (content top minus rect.top), which reduces to the content
            // view's top. For example, with rect.top 24 and content top 80, the title bar height
            // is 56 and the result is 80.
            int titleBarHeight = contentViewTop - statusBarHeight;

            return statusBarHeight + titleBarHeight;
        }
    }
}
