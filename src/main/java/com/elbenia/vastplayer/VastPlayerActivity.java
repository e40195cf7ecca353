package com.elbenia.vastplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.elbenia.android.naruto.R;

/**
 * Full-screen host for one VastPlayer; the ad URL arrives in the EXTRA_VAST_URL extra that start()
 * sets.
 */
public class VastPlayerActivity extends Activity {
	/**
	 * Any result carrying this request code closes the activity in onActivityResult.
	 */
	private static final int CLICKTHROUGH_REQUEST = 1;
	static final String EXTRA_VAST_URL = "vastUrl";
	private static final String INVALID_VAST_URL = "";

    
	private VastPlayer player;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Programmatically define the VAST surface, then perform some configuration on it:
        player = new VastPlayer(this);
        
        // Configure screen so it doesn't fall asleep on us.
        player.setKeepScreenOn(true);
        
        // Configure how the player functions.
        player.setCloseText(R.string.close_clickthrough);
        
        // Make the surface view the primary layout.
        setContentView(player, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // Prepared, completed and error cases all happen through listeners.
        player.setOnPreparedListener(new VastPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(VastPlayer player) {
				Toast.makeText(VastPlayerActivity.this, getString(R.string.vast_test_prepared), Toast.LENGTH_SHORT).show();
			}
		});
        player.setOnCompletionListener(new VastPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(VastPlayer player) {
				
				Toast.makeText(VastPlayerActivity.this, 
						String.format(getString(R.string.vast_test_completed), player.getNumLinearAdsShown(), player.getNumLinearAdsErrored()),
						Toast.LENGTH_SHORT
				).show();
				// The toast reports the linear ads shown and errored, and then the activity closes
				// itself.
				VastPlayerActivity.this.finish();
			}
		});
        player.setOnErrorListener(new VastPlayer.OnErrorListener() {
			@Override
			public void onError(VastPlayer player) {
				// An error only shows a toast; the activity stays open.
				Toast.makeText(VastPlayerActivity.this, getString(R.string.vast_test_error), Toast.LENGTH_SHORT).show();
			}
		});
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vast_player, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.vast_test_load: // Load option
				// Gets an empty string rather than null when the extra is missing.
				player.load(getVastUrl());
				break;
			case R.id.vast_test_start: // Start option
				player.start();
				break;
			default: // Fall back.
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CLICKTHROUGH_REQUEST: // Returning from the click-through closes the VAST activity.
			finish();
			break;
		default: // Fall through to let system handle any other requests.
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
    
    private String getVastUrl() {
		// Expects the intent to carry extras, which start() always provides; getExtras() returns
		// null otherwise.
		String url = getIntent().getExtras().getString(EXTRA_VAST_URL);
		if (url == null) {
			url = INVALID_VAST_URL;
		}
		return url;
	}
    
    /**
     * This is the only place that puts EXTRA_VAST_URL; a non-Activity context would also need
     * FLAG_ACTIVITY_NEW_TASK, which is not added here.
     */
    static void start(Context context, String vastUrl) {
    	Intent intent = new Intent(context, VastPlayerActivity.class);
    	intent.putExtra(EXTRA_VAST_URL, vastUrl);
    	context.startActivity(intent);
    }
}
