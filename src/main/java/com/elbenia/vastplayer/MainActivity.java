/*
 * Shows a test screen where a dropdown picks a VAST URL from a string array resource and a button
 * opens the player with it. Selecting an item shows a toast with its position, label and resolved
 * URL. The button reads the spinner's current position again instead of keeping the last
 * selection. Both paths resolve URLs through getUrl.
 */
package com.elbenia.vastplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.elbenia.android.naruto.R;

public class MainActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vast_test_screen);
        
        // Set up the test dropdown.
        Spinner spinner = (Spinner) findViewById(R.id.vast_test_spinner);
        spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
        
        // Set up the 'Go' button.
        Button button = (Button) findViewById(R.id.vast_test_go);
        button.setOnClickListener(new MyOnClickListener());
    }
	
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			Context context = parent.getContext();
	        String url = getUrl(context, pos);
			// The format receives the position, the item label and the URL in that order, so the
			// resource's placeholders must match these three arguments.
			String msg = String.format(context.getString(R.string.vast_test_selected),
					pos, parent.getItemAtPosition(pos).toString(), url);
			Toast.makeText(parent.getContext(), msg, Toast.LENGTH_LONG).show();
	    }

	    public void onNothingSelected(AdapterView<?> parent) {
	      
	    }
	}
	
	public class MyOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Context context = v.getContext();
			Spinner spinner = (Spinner) findViewById(R.id.vast_test_spinner);
			// With no selection the position is -1 (INVALID_POSITION), which getUrl maps to the
			// default URL.
			String url = getUrl(context, spinner.getSelectedItemPosition());
			VastPlayerActivity.start(v.getContext(), url);
		}
	}
	
	// Looks up the VAST URL for a dropdown position, falling back to the default URL when out of range.
	private String getUrl(Context context, int position) {
		String[] items = context.getResources().getStringArray(R.array.vast_test_urls);
		// For a three-entry array, positions 0 to 2 index directly, while -1 or 3 return the
		// default.
		return position >= 0 && position < items.length ? items[position] : context.getString(R.string.vast_test_default_url);
	}
}
