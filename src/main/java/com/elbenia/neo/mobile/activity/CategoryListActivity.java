/*
 * Lists categories for the anime or drama type carried in the launching intent. onCreate sets the
 * title, builds an adapter with no cursor yet and starts a loader. The loader queries the category
 * content URI filtered by the type's stored value. When rows arrive, the list gets a "view all"
 * header plus one row per category label. Clicking a row opens the series list for that category
 * id, and clicking the header opens it for the whole type.
 */
package com.elbenia.neo.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.types.MediaType;

public class CategoryListActivity extends BaseCrunchyrollMobileActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	protected static final String EXTRA_MEDIA_TYPE = "mediaType";
	
	protected ListView listView;
	protected SimpleCursorAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final MediaType mediaType = getMediaType();
		if (mediaType == MediaType.ANIME) {
			setTitle(getString(R.string.media_type_anime));
		} else if (mediaType == MediaType.DRAMA) {
			setTitle(getString(R.string.media_type_drama));
		}
		setContentView(R.layout.mobile_screen_category_list);
		String[] from = new String[] { CrunchyrollProvider.Category.LABEL.getName() };
		int[] to = new int[] { R.id.category_row_label };
		adapter = new SimpleCursorAdapter(this, R.layout.mobile_list_item_category, null, from, to, 0);
		// The adapter stays empty until onLoadFinished supplies the cursor and builds the list.
		getSupportLoaderManager().initLoader(514, null, this);
	}

	private MediaType getMediaType() {
		// Relies on start having put the type into the intent extras.
		return (MediaType) getIntent().getExtras().getSerializable(EXTRA_MEDIA_TYPE);
	}

	public static void start(Context context, MediaType mediaType) {
		// Only these two values pass, which keeps onCreate's title branches and the query's type
		// filter in step with what callers send.
		if (mediaType != MediaType.ANIME && mediaType != MediaType.DRAMA) {
			throw new IllegalArgumentException("Anime or drama are the only permitted types");
		}
		Intent intent = new Intent(context, CategoryListActivity.class);
		intent.putExtra(EXTRA_MEDIA_TYPE, mediaType);
		context.startActivity(intent);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = { CrunchyrollProvider.Category.ID.getName(), CrunchyrollProvider.Category.LABEL.getName(),
				CrunchyrollProvider.Category.TAG.getName() };
		String selection = CrunchyrollProvider.Category.TYPE.getName() + "=?";
		// The type's stored value is bound as the parameter of the TYPE=? selection.
		String[] selectionArgs = new String[] { getMediaType().getDbValueAsString() };
		return new CursorLoader(this, CrunchyrollProvider.ContentUri.CATEGORY, projection, selection, selectionArgs, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
		populateLayout();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
	
	private void populateLayout() {
		// Runs on every finished load, so a reload re-registers the click listener and sets the
		// adapter again on the same list.
		listView = (ListView) findViewById(R.id.category_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id is the row id that the adapter reports for the clicked category; the header
				// uses its own click listener below.
				SeriesListActivity.start(CategoryListActivity.this, getMediaType(), id);
			}
		});
		// Loads can repeat, and this check keeps them from adding a second "view all" header.
		if (listView.getHeaderViewsCount() == 0) {
			View headerView = getLayoutInflater().inflate(R.layout.mobile_list_item_category, null);
			TextView viewAllTextView = (TextView) headerView.findViewById(R.id.category_row_label);
			viewAllTextView.setText(R.string.view_all);
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SeriesListActivity.start(CategoryListActivity.this, getMediaType());
				}
			});
			// On the first load the header is added before setAdapter, an order older ListView
			// versions require.
			listView.addHeaderView(headerView, null, true);
		}
		listView.setAdapter(adapter);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem refreshItem = menu.findItem(R.id.main_menu_refresh);
		// The shared menu's refresh item is hidden because this screen does not handle it.
		refreshItem.setVisible(false);
		return true;
	}
}
