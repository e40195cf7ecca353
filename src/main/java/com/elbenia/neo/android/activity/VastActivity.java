/*
 * Plays one VAST ad full screen in a VastPlayer view and reports the outcome to the starting
 * activity. startForResult passes the ad URL as an Intent extra. onCreate builds the player,
 * registers one listener object for preparation, completion and error, and then loads that URL.
 * Preparation starts playback, completion finishes with RESULT_OK, and an error finishes with
 * result 2.
 */
package com.elbenia.neo.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.elbenia.android.naruto.R;
import com.elbenia.vastplayer.VastPlayer;

public class VastActivity extends BaseCrunchyrollActivity {

    private static final String EXTRA_VAST_URL = "vastUrl";

    private static final String INVALID_VAST_URL = "";

    private VastPlayer player;

    private VastPlayerListener vastPlayerListener;

    public static void startForResult(Activity activity, int requestCode, String vastUrl) {
        Intent intent = new Intent(activity, VastActivity.class);
        intent.putExtra(EXTRA_VAST_URL, vastUrl);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Keeping the screen on holds the display awake while the ad plays; the player becomes the
        // whole content view and is sized to fill the window.
        player = new VastPlayer(this);
        player.setKeepScreenOn(true);
        player.setCloseText(R.string.close_clickthrough);

        setContentView(player, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        vastPlayerListener = new VastPlayerListener();
        player.setOnPreparedListener(vastPlayerListener);
        player.setOnCompletionListener(vastPlayerListener);
        player.setOnErrorListener(vastPlayerListener);
        player.load(vastUrl());
	}

    /**
     * Substitutes INVALID_VAST_URL when the extra is absent, so load always gets a non-null
     * string.
     */
    private String vastUrl() {
        String vastUrl = getIntent().getStringExtra(EXTRA_VAST_URL);
        return (vastUrl != null) ? vastUrl : INVALID_VAST_URL;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onAdCompleted() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * One inner instance serves all three player callbacks and reaches the player field and finish
     * through the enclosing activity.
     */
    private class VastPlayerListener implements VastPlayer.OnPreparedListener, VastPlayer.OnCompletionListener, VastPlayer.OnErrorListener {

        @Override
        public void onPrepared(VastPlayer vastPlayer) {
            player.start();
        }

        @Override
        public void onCompletion(VastPlayer vastPlayer) {
            onAdCompleted();
        }

        @Override
        public void onError(VastPlayer vastPlayer) {
            setResult(2);
            finish();
        }
    }
}
