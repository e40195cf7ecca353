/*
 * Lists series either for one media type (anime or drama) or for one category, read through a
 * single CursorLoader from the content provider. start stores the media type, and optionally a
 * category id, in the intent; every later step reads them back from there. onCreateLoader picks
 * the query according to whether a category id is present. onLoadFinished binds the cursor,
 * refreshes stale category data through GetSeriesInCategoryTask and swaps the media-type title for
 * the category's label. Tapping a row opens SeriesDetailActivity with that row's id.
 */
package com.elbenia.neo.mobile.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider.Category;
import com.elbenia.neo.android.CrunchyrollProvider.ContentUri;
import com.elbenia.neo.android.CrunchyrollProvider.Series;
import com.elbenia.neo.android.api.tasks.GetSeriesAndCategoriesTask;
import com.elbenia.neo.android.api.tasks.GetSeriesInCategoryTask;
import com.elbenia.neo.android.binders.SeriesListItemBinder;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.util.Misc;
import com.elbenia.neo.android.util.PreferencesStore;

public class SeriesListActivity extends BaseCrunchyrollMobileActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	protected static final String EXTRA_MEDIA_TYPE = "mediaType";
	protected final static String EXTRA_CATEGORY_ID = "categoryId";
	protected ListView listView;
	protected SimpleCursorAdapter adapter;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mobile_screen_series_list);

		// The media type must be ANIME or DRAMA. start enforces this, and any other value fails
		// here.
		if (getMediaType() == MediaType.ANIME) {
			setTitle(R.string.featured_anime_tab);
		} else if (getMediaType() == MediaType.DRAMA) {
			setTitle(R.string.featured_drama_tab);
		} else {
			throw new IllegalStateException("Shouldn't be possible");
		}

		// Populate the series list view with data from the database

		String[] from = { Series.NAME.getName(), Series.LANDSCAPE.getName() };

		int[] to = { R.id.series_row_name, R.id.series_row_thumbnail };

		// Starts without a cursor; the view binder is set later, in onLoadFinished.
		adapter = new SimpleCursorAdapter(this, R.layout.mobile_list_item_series, null, from, to, 0);

		listView = (ListView) findViewById(R.id.series_list);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id is the adapter's row id for the tapped series and is used as the series id.
				SeriesDetailActivity.start(SeriesListActivity.this, id);
			}
		});

		getSupportLoaderManager().initLoader(0, null, this);
	}

	public static void start(Context context, MediaType mediaType) {
		if (mediaType != MediaType.ANIME && mediaType != MediaType.DRAMA) {
			throw new IllegalArgumentException("Anime or drama are the only permitted types");
		}

		Intent intent = new Intent(context, SeriesListActivity.class);
		intent.putExtra(EXTRA_MEDIA_TYPE, mediaType);
		context.startActivity(intent);
	}

	/**
	 * Also carries a category id, which switches the list to that category's series and enables
	 * the category refresh path.
	 */
	public static void start(Context context, MediaType mediaType, long categoryId) {
		if (mediaType != MediaType.ANIME && mediaType != MediaType.DRAMA) {
			throw new IllegalArgumentException("Anime or drama are the only permitted types");
		}

		Intent intent = new Intent(context, SeriesListActivity.class);
		intent.putExtra(EXTRA_MEDIA_TYPE, mediaType);
		intent.putExtra(EXTRA_CATEGORY_ID, categoryId);
		context.startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> result;

		String[] projection = { Series.ID.getName(), Series.NAME.getName(), Series.LANDSCAPE.getName() };

		if (hasCategory()) {
			result = new CursorLoader(this, Uri.withAppendedPath(ContentUris.withAppendedId(
					ContentUri.CATEGORY, getCategoryId()), "series"), projection, null,
					null, null);
		} else {
			result = new CursorLoader(this, ContentUri.SERIES, projection,
					Series.MEDIA_TYPE.getName() + " = ?", new String[] { getMediaType().getDbValueAsString() }, null);
		}

		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);

		// A new binder is installed on every delivery, pointing at the thumbnail view and its
		// placeholder drawable.
		adapter.setViewBinder(new SeriesListItemBinder(adapter, R.id.series_row_thumbnail, R.drawable.mobile_list_thumbnail_placeholder));

		if (hasCategory()) {
			// Only category lists check staleness here; a media-type list refreshes only from the
			// menu.
			long seriesUpdatedTime = PreferencesStore.getCategoryLastUpdated(getCategoryId());
			if (Misc.shouldRefreshCategorySeries(seriesUpdatedTime)) {
				Log.i(getClass().getSimpleName(), "Data stale; refreshing series media for category");
				new GetSeriesInCategoryTask(SeriesListActivity.this, getMediaType(), getCategoryId()).execute();
			} else {
				Log.i(getClass().getSimpleName(), "Data too recent; skipping series media refresh for category");
			}
			
			// Replaces the media-type title with the category label, which is null when no
			// category row exists.
			setTitle(getCategoryLabel());
		}
		
		// The adapter is reattached on every delivery.
		listView.setAdapter(adapter);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;

		switch (item.getItemId()) {
		case R.id.main_menu_refresh:
			// A manual refresh skips the staleness check. Category lists reload that category's
			// series, while other lists reload series and categories.
			if (hasCategory()) {
				new GetSeriesInCategoryTask(this, getMediaType(), getCategoryId()).execute();
			} else {
				new GetSeriesAndCategoriesTask(this).execute();
			}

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

	private boolean hasCategory() {
		// Uses containsKey, so a category id of 0 still counts as present.
		return getIntent().getExtras().containsKey(EXTRA_CATEGORY_ID);
	}

	private long getCategoryId() {
		// Returns 0 when the extra is absent; callers check hasCategory first.
		return getIntent().getExtras().getLong(EXTRA_CATEGORY_ID);
	}

	private String getCategoryLabel() {
		String label = null;

		// Queried synchronously on the calling thread, and the cursor is closed before returning.
		Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(
				ContentUri.CATEGORY, getCategoryId()),
				new String[] { Category.LABEL.getName() }, null, null, null);

		if (cursor.moveToFirst()) {
			int labelIndex = cursor.getColumnIndex(Category.LABEL.getName());
			label = cursor.getString(labelIndex);
		}
		cursor.close();

		return label;
	}

	private MediaType getMediaType() {
		return (MediaType) getIntent().getExtras().getSerializable(
				EXTRA_MEDIA_TYPE);
	}
}
