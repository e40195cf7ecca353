/*
 * Shows one series' details and its episode list, loaded from the content provider through two
 * CursorLoaders that run in a fixed order. onCreate builds an episode adapter with no cursor and
 * starts loader 513, which reads the series row. When that row arrives, onLoadFinished fills the
 * title, header and banner, attaches the adapter, and starts or restarts loader 514 with the
 * series' simulcast flag, which sets the episode sort direction. Each episode cursor is swapped
 * into the adapter and may trigger a GetSeriesDetailsTask when the series' last-updated time is
 * stale. Every query, refresh and click relies on the series id carried in the launching intent.
 */
package com.elbenia.neo.mobile.activity;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.CrunchyrollProvider.Collection;
import com.elbenia.neo.android.CrunchyrollProvider.ContentUri;
import com.elbenia.neo.android.CrunchyrollProvider.Media;
import com.elbenia.neo.android.CrunchyrollProvider.Series;
import com.elbenia.neo.android.api.tasks.GetSeriesDetailsTask;
import com.elbenia.neo.android.binders.EpisodeListItemBinder;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.util.Misc;
import com.elbenia.neo.android.util.PreferencesStore;
import com.google.android.imageloader.ImageLoader;

import java.text.MessageFormat;

public class SeriesDetailActivity extends BaseCrunchyrollMobileActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	protected ListView listView;
	protected SimpleCursorAdapter adapter;
	private static final String EXTRA_SERIES_ID = "seriesId";
	/**
	 * Returned by getSeriesId when the launching intent carries no series id; both queries then
	 * use -1 as the row id.
	 */
	private static final long INVALID_SERIES_ID = -1;
	/**
	 * Bundle key that carries the simulcast flag from the 513 result into loader 514, where it
	 * picks the sort direction.
	 */
	private static final String BUNDLE_IS_SIMULCAST = "isSimulcast";

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_screen_series_detail);

		// Populate the list of episodes
		String[] columns = { Media.NAME.getName(), Media.THUMBNAIL.getName(), Media.GENERALLY_AVAILABLE_TIME.getName() };
		int[] views = { R.id.episode_list_item_name, R.id.episode_list_item_thumbnail, R.id.episode_list_item_star };
		// Created with no cursor and not yet attached to the list; populateLayout attaches it and
		// loader 514 supplies its cursor.
		adapter = new SimpleCursorAdapter(this, R.layout.mobile_list_item_media, null, columns, views, 0);
		adapter.setViewBinder(new EpisodeListItemBinder(adapter));

		// Everything else is set up once the series detail loader (513) has finished
		getSupportLoaderManager().initLoader(513, null, this);
	}

	/**
	 * Runs each time loader 513 delivers, so it can run more than once per activity; steps that
	 * must happen only once are guarded.
	 */
	private void populateLayout(final String name, String description, String landscapeImageUrl, int bannerBackgroundColor) {

		setTitle(name);

		listView = ((ListView) findViewById(R.id.series_detail_episodes));

		// Open details for a media item on click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id is the adapter's row id for the clicked episode; the series name is passed
				// along with it.
				MediaDetailActivity.start(SeriesDetailActivity.this, name, id);
			}
		});

		// Keeps a second header from being stacked when the series row is delivered again, so the
		// description is only written when the header is first built. The header is added before
		// setAdapter below, which older ListView versions require.
		if (listView.getHeaderViewsCount() == 0) {
			View listHeader = getLayoutInflater().inflate(R.layout.mobile_series_detail_header, null);
			TextView descriptionView = (TextView) listHeader.findViewById(R.id.series_detail_header_description);
			descriptionView.setText(description);

			// Passing false makes the header unselectable, so taps on it never open an episode.
			listView.addHeaderView(listHeader, null, false);
		}

		ImageView image = (ImageView) findViewById(R.id.series_detail_header_thumbnail);

		// With no banner URL the image is hidden entirely; otherwise the opaque background colour
		// shows until the image loads, or alone when image loading is off.
		if (landscapeImageUrl == null) {
			image.setVisibility(View.GONE);
		} else {
			image.setBackgroundColor(bannerBackgroundColor);

			image.setVisibility(View.VISIBLE);

			// Load the banner only if image loading is enabled
			if (PreferencesStore.isImageLoadingEnabled()) {
				ImageLoader imageLoader = new ImageLoader();
				imageLoader.bind(image, landscapeImageUrl, null);
			}
		}

		listView.setAdapter(adapter);
	}

	/**
	 * Falls back to INVALID_SERIES_ID when the extra is absent.
	 */
	private long getSeriesId() {
		Bundle extras = getIntent().getExtras();
		return extras.getLong(EXTRA_SERIES_ID, INVALID_SERIES_ID);
	}

	public static void start(Context context, long seriesId) {
		Intent intent = new Intent(context, SeriesDetailActivity.class);
		intent.putExtra(EXTRA_SERIES_ID, seriesId);

		context.startActivity(intent);
	}

	// LoaderCallbacks for the ContentProvider
	// Begin with a query for the series metadata (513).
	// Once that's back, query for the episodes (514), then
	// update them from the server if the data is stale.

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;

		// Loader 514 is only started from onLoadFinished for 513, which always supplies the
		// bundle, so args is non-null here.
		if (id == 514) {
			String[] projection = { Media.ID.getName(), Media.NAME.getName(), Media.THUMBNAIL.getName(),
					Media.GENERALLY_AVAILABLE_TIME.getName(), CrunchyrollProvider.Collection.SERIES_ORDERING.getName() };

			boolean isSimulcast = args.getBoolean(BUNDLE_IS_SIMULCAST);

			// Argument {0} sets the direction for every key. For a simulcast series this yields
			// '<series ordering> DESC, collection.<id> DESC, <media ordering> DESC, media.<id>
			// DESC'; otherwise every key is ASC. The two ID columns are qualified with their table
			// names.
			String sortOrder = MessageFormat.format("{1} {0}, {2} {0}, {3} {0}, {4} {0}", isSimulcast ? "DESC" : "ASC",
					CrunchyrollProvider.Collection.SERIES_ORDERING.getName(),
					"collection." + Collection.ID.getName(),
					Media.ORDERING.getName(),
					"media." + Media.ID.getName());

			loader = new CursorLoader(this, ContentUris.withAppendedId(ContentUri.MEDIA_VIEW_BY_SERIES, getSeriesId()),
					projection, null, null, sortOrder);
		} else if (id == 513) {
			String[] projection = { Series.NAME.getName(), Series.DESCRIPTION.getName(), Series.BANNER.getName(),
					Series.BANNER_BG_COLOR.getName(), Series.IS_SIMULCAST.getName() };
			loader = new CursorLoader(this, ContentUris.withAppendedId(ContentUri.SERIES, getSeriesId()),
					projection, null, null, null);
		}

		// Any other loader id yields null.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == 514) {
			adapter.swapCursor(data);
			
			// Each delivery of the episode cursor rechecks the series' last-updated time. A
			// GetSeriesDetailsTask starts only when Misc.shouldRefreshSeries reports the data as
			// stale.
			long seriesUpdatedTime = PreferencesStore.getSeriesLastUpdated(getSeriesId());
			if (Misc.shouldRefreshSeries(seriesUpdatedTime)) {
				Log.i(getClass().getSimpleName(), "Data stale; refreshing series media");
				new GetSeriesDetailsTask(this, getSeriesId()).execute();
			} else {
				Log.i(getClass().getSimpleName(), "Data too recent; skipping series media refresh");
			}
		} else if (loader.getId() == 513) {
			// An empty cursor means there is no row for this series id, which includes the
			// INVALID_SERIES_ID case. It is treated as fatal.
			if (data.moveToFirst() == false) {
				throw new IllegalStateException("Series row should exist");
			}

			int name_column = data.getColumnIndex(Series.NAME.getName());
			int desc_column = data.getColumnIndex(Series.DESCRIPTION.getName());
			int banner_column = data.getColumnIndex(Series.BANNER.getName());
			int banner_bg_color_column = data.getColumnIndex(Series.BANNER_BG_COLOR.getName());
			int is_simulcast_column = data.getColumnIndex(Series.IS_SIMULCAST.getName());

			final String name = data.getString(name_column);
			String description = data.getString(desc_column);
			String landscapeUrl = data.getString(banner_column);
			int bannerBackgroundColor = data.getInt(banner_bg_color_column);
			// Forces full alpha so a stored RGB value draws opaque; for example, 0x336699 becomes
			// 0xFF336699.
			bannerBackgroundColor |= 0xFF000000;
			// Any stored value other than 1 counts as not simulcast.
			final boolean isSimulcast = data.getInt(is_simulcast_column) == 1;

			populateLayout(name, description, landscapeUrl, bannerBackgroundColor);
			
			Bundle bundle = new Bundle(1);
			bundle.putBoolean(BUNDLE_IS_SIMULCAST, isSimulcast);

			// initLoader would reuse an existing 514 loader and ignore the new bundle. A
			// re-delivered series row therefore restarts it, so the current simulcast flag reaches
			// the sort order.
			if (getSupportLoaderManager().getLoader(514) != null) {
				getSupportLoaderManager().restartLoader(514, bundle, this);
			} else {
				getSupportLoaderManager().initLoader(514, bundle, this);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 514) {
			// Only the episode cursor is held by the adapter; the series cursor is read in
			// onLoadFinished and kept nowhere.
			adapter.swapCursor(null);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;

		switch (item.getItemId()) {
		case R.id.main_menu_refresh:
			// A manual refresh skips the staleness check that onLoadFinished applies, and the
			// forced refresh is recorded first.
			Track.forceRefreshSeriesMediaList(getSeriesId());

			new GetSeriesDetailsTask(this, getSeriesId()).execute();

			res = true;

			break;
		default:
			// If we didn't care about the click, pass it back to the
			// superclass so it can try to handle it.
			res = super.onOptionsItemSelected(item);
			break;
		}

		return res;
	}
}
