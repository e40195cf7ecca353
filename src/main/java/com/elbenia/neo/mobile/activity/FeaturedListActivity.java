/*
 * Shows the simulcast series list, with buttons leading to the anime and drama category screens.
 * onCreate starts a re-auth task, adds this screen to the analytics session count and starts
 * loader 0. Each finished load swaps in the cursor, starts a refresh of all series and categories
 * when the stored last-update time is stale, and attaches the adapter with a thumbnail binder.
 * onDestroy dispatches analytics and undoes the count. The refresh menu item forces the same
 * refresh task.
 */
package com.elbenia.neo.mobile.activity;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.api.tasks.GetSeriesAndCategoriesTask;
import com.elbenia.neo.android.api.tasks.ReauthTask;
import com.elbenia.neo.android.binders.SeriesListItemBinder;
import com.elbenia.neo.android.tracking.GASessionManager;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.util.Misc;
import com.elbenia.neo.android.util.PreferencesStore;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class FeaturedListActivity extends BaseCrunchyrollMobileActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	@SuppressWarnings("unused")
	protected static final String STATE_REFRESH_IN_PROGRESS = "refreshInProgress";

	protected ListView listView;
	protected SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ReauthTask(FeaturedListActivity.this).execute();
		// Paired with the decrement in onDestroy; without both, the session count drifts.
		GASessionManager.getInstance().incrementActivityCount();
		setContentView(R.layout.mobile_screen_featured_series_list);
		listView = (ListView) findViewById(R.id.featured_series_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id is the series row id of the clicked item.
				SeriesDetailActivity.start(FeaturedListActivity.this, id);
			}
		});
		final Button animeButton = (Button) findViewById(R.id.anime_button);
		animeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CategoryListActivity.start(FeaturedListActivity.this, MediaType.ANIME);
			}
		});
		final Button dramaButton = (Button) findViewById(R.id.drama_button);
		dramaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CategoryListActivity.start(FeaturedListActivity.this, MediaType.DRAMA);
			}
		});
		String[] from = new String[] { CrunchyrollProvider.Series.NAME.getName(), CrunchyrollProvider.Series.LANDSCAPE.getName() };
		int[] to = new int[] { R.id.series_row_name, R.id.series_row_thumbnail };
		// The name and landscape image columns map to the row's name text and thumbnail. The null
		// cursor is replaced in onLoadFinished.
		adapter = new SimpleCursorAdapter(this, R.layout.mobile_list_item_series, null, from, to, 0);
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onDestroy() {
		// Pending analytics hits are sent before this screen leaves the session count.
		GoogleAnalyticsTracker.getInstance().dispatch();
		GASessionManager.getInstance().decrementActivityCount();
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = { CrunchyrollProvider.Series.ID.getName(), CrunchyrollProvider.Series.NAME.getName(),
				CrunchyrollProvider.Series.LANDSCAPE.getName() };
		// Only series whose simulcast flag equals 1 appear here.
		String selection = CrunchyrollProvider.Series.IS_SIMULCAST.getName() + " = 1";
		return new CursorLoader(this, CrunchyrollProvider.ContentUri.SERIES, projection, selection, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		// Staleness is judged from the stored last-update time of the full series list, not from
		// this cursor, and it is checked again on every load.
		long last = PreferencesStore.getAllSeriesLastUpdated();
		if (Misc.shouldRefreshSeriesList(last)) {
			Log.i(getClass().getSimpleName(), "Data stale; refreshing universal series list");
			new GetSeriesAndCategoriesTask(this).execute();
		} else {
			Log.i(getClass().getSimpleName(), "Data too recent; skipping universal series list refresh");
		}
		// A new binder is created and the adapter set again on each load. The binder is given the
		// thumbnail view id and the placeholder drawable.
		adapter.setViewBinder(new SeriesListItemBinder(adapter, R.id.series_row_thumbnail, R.drawable.mobile_list_thumbnail_placeholder));
		listView.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			case R.id.main_menu_refresh:
				Track.forceRefreshSeriesList();
				// Unlike the check in onLoadFinished, this refresh ignores the last-update time.
				new GetSeriesAndCategoriesTask(this).execute();
				result = true;
				break;
			default:
				// Other items go to the shared mobile menu handling.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
}
