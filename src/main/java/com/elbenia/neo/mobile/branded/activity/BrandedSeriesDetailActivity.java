/*
 * Lists the episodes of the single series whose id comes from a string resource. onCreate builds a
 * cursor adapter and starts a loader over the provider's media-by-series view. When the cursor
 * arrives, the series' last-update time in preferences decides between a network refresh through
 * BrandedGetSeriesDetailsTask and building the list at once. That task stores the availability
 * notes in the configuration, and its completion calls populateLayout, which adds those notes as a
 * list header and attaches the adapter. The refresh menu item runs the same task on demand.
 */
package com.elbenia.neo.mobile.branded.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.api.tasks.GetSeriesDetailsTask;
import com.elbenia.neo.android.binders.EpisodeListItemBinder;
import com.elbenia.neo.android.config.Configuration;
import com.elbenia.neo.android.config.NarutoConfiguration;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.util.Misc;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.mobile.activity.BaseCrunchyrollMobileActivity;
import com.elbenia.neo.mobile.activity.MediaDetailActivity;

import java.text.MessageFormat;

public class BrandedSeriesDetailActivity extends BaseCrunchyrollMobileActivity
	implements LoaderManager.LoaderCallbacks<Cursor>{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		setContentView(R.layout.mobile_screen_series_detail);
		
		// These columns map by position to the view ids passed next: name to the name text,
		// thumbnail to the image, and available time to the star view.
		final String[] from = new String[] { 
			CrunchyrollProvider.Media.NAME.getName(), 
			CrunchyrollProvider.Media.THUMBNAIL.getName(), 
			CrunchyrollProvider.Media.GENERALLY_AVAILABLE_TIME.getName()
		}; 
		
		adapter = new SimpleCursorAdapter(this, R.layout.mobile_list_item_media, null, from, new int[] { R.id.episode_list_item_name, R.id.episode_list_item_thumbnail, R.id.episode_list_item_star }, 0); 
		adapter.setViewBinder(new EpisodeListItemBinder(adapter));
		// initLoader reuses a loader already registered under this id, as after a configuration
		// change, and otherwise calls onCreateLoader.
		getSupportLoaderManager().initLoader(LOADER_MEDIA, null, this);
	}
	
	/**
	 * Can run many times, after each fresh load and after each finished refresh task. The listener
	 * and adapter are simply reassigned, and the header check below keeps a single header.
	 */
	private void populateLayout() {
		setTitle(getString(R.string.branded_crunchyroll_series_name));
		
		
		//availability notes
		final NarutoConfiguration config = (NarutoConfiguration) Configuration.getConfiguration();
		final String availabilityNotes = config.brandedGetAvailabilityNotes();
		
		listView = (ListView) findViewById(R.id.series_detail_episodes);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(
					AdapterView<?> parent,
					View view, 
					int position, 
					long id
			) {
				// id is the adapter's row id for the tapped episode. The header is added as not
				// selectable, so taps on it never reach here.
				MediaDetailActivity.start(
						BrandedSeriesDetailActivity.this, 
						getString(R.string.branded_crunchyroll_series_name),
						id
				);
			}
		});
		
		//availability notes
		if(listView.getHeaderViewsCount() == 0 && availabilityNotes != null && availabilityNotes.trim().length() != 0) {
			final View convertView = getLayoutInflater().inflate(R.layout.mobile_branded_series_availability_header, null);
			
			final TextView description = (TextView) convertView.findViewById(R.id.series_availability_header_description);
			description.setText(availabilityNotes);
			
			listView.addHeaderView(convertView, null, false);
		}
		
		// The header has to be added before this call, because ListView.addHeaderView throws once
		// an adapter is set on Android versions before 4.4.
		listView.setAdapter(adapter);
	}
	
	private long getSeriesId() {
		// A resource value that is not a plain number makes Long.parseLong throw
		// NumberFormatException.
		return Long.parseLong(getString(R.string.branded_crunchyroll_series_id));
	}
	
	/**
	 * Identifies this loader in the callbacks below; any other id gets a null loader from
	 * onCreateLoader.
	 */
	protected static final int LOADER_MEDIA = 514;
	
	
	protected SimpleCursorAdapter adapter;
	
	protected ListView listView;
	
	public static void start(Context context) {
		Intent intent = new Intent(context, BrandedSeriesDetailActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		Loader<Cursor> loader = null;
		if(loaderId == LOADER_MEDIA) {
			final String[] projection = new String[] {
				CrunchyrollProvider.Media.ID.getName(),
				CrunchyrollProvider.Media.NAME.getName(),
				CrunchyrollProvider.Media.THUMBNAIL.getName(),
				CrunchyrollProvider.Media.GENERALLY_AVAILABLE_TIME.getName(),
				CrunchyrollProvider.Collection.SERIES_ORDERING.getName()
			};
						
			// {0} is "DESC", so the result is "SERIES_ORDERING DESC, collection.ID DESC, ORDERING
			// DESC, media.ID DESC" with the column names filled in. The table prefixes keep the
			// two ID columns apart in the joined view.
			final String order = MessageFormat.format(
					"{1} {0}, {2} {0}, {3} {0}, {4} {0}",
					"DESC",
					CrunchyrollProvider.Collection.SERIES_ORDERING.getName(),
					"collection." + CrunchyrollProvider.Collection.ID.getName(),
					CrunchyrollProvider.Media.ORDERING.getName(),
					"media." + CrunchyrollProvider.Media.ID.getName());

			// The series id is appended to the by-series view URI as its last path segment, with
			// no selection, so every media row of that series comes back.
			loader = new CursorLoader(
					this,
					ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.MEDIA_VIEW_BY_SERIES, getSeriesId()), 
					projection,
					null,
					null,
					order);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		if(cursorLoader.getId() == LOADER_MEDIA) {
			
			// swapCursor does not close the previous cursor, because the loader owns and closes
			// its cursors.
			adapter.swapCursor(cursor);
			
			final long lastUpdate = PreferencesStore.getSeriesLastUpdated(getSeriesId());
			
			// When a refresh is chosen, populateLayout waits for the task to finish. Until then
			// the adapter is not attached to the list, so the swapped-in rows stay hidden.
			final boolean doRefresh = Misc.shouldRefreshSeries(lastUpdate);
			
			if(doRefresh) {
				Log.i(getClass().getSimpleName(), "Data stale; refreshing series media");
				new BrandedGetSeriesDetailsTask(this, getSeriesId()).execute();
			} else {
				Log.i(getClass().getSimpleName(), "Data too recent; skipping series media refresh");
				populateLayout();
			}	
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(loader.getId() == LOADER_MEDIA) {
			// Drops the adapter's reference to the cursor that the loader is about to close.
			adapter.swapCursor(null);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.main_menu_refresh:
			Track.forceRefreshSeriesMediaList(getSeriesId());
			new BrandedGetSeriesDetailsTask(this, getSeriesId()).execute();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	/**
	 * Non-static so that, after the parent fetch completes, it can call the enclosing activity's
	 * populateLayout. It also stores availability notes in the configuration, where populateLayout
	 * reads them back.
	 */
	private class BrandedGetSeriesDetailsTask extends GetSeriesDetailsTask {


		public BrandedGetSeriesDetailsTask(BaseCrunchyrollActivity hostActivity, long seriesId) {
			super(hostActivity, seriesId);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			populateLayout();
		}
		
		@Override
		protected void insertAvailabilityNotes(String availabilityString) {
			NarutoConfiguration config = (NarutoConfiguration) Configuration.getConfiguration();
			config.brandedSetAvailabilityNotes(availabilityString);			
		}
	}
}
