/*
 * Opens the catalogue screens, which find their data stale, fetch it into CrunchyrollProvider and
 * show it in cursor-backed lists. Each test waits for the fetch to finish (last-updated timestamp
 * above 0 and no progress dialog). It then waits for the list adapter to reach an exact row count,
 * reads columns from the row cursors and taps rows to check the intent that follows. fetchCatalog
 * runs first wherever a screen reads series or categories stored by the featured list's fetch.
 */
package com.elbenia.neo.mobile.activity;

import static com.elbenia.neo.android.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.util.PreferencesStore;
import com.elbenia.neo.mobile.branded.activity.BrandedSeriesDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The catalogue screens, filled from the stand-in server when their data is stale. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
	/**
	 * The adapter may be set or swapped after loading, so this waits for a non-null adapter with
	 * exactly the given count. If the count never matches, it goes on waiting.
	 */
	private static ListView waitForRows(Activity activity, int listId, int rows) {
		ListView list = activity.findViewById(listId);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
		return list;
	}

	private static String rowText(ListView list, int position, String column) {
		// Each item is a cursor moved to that row, so columns are read by name, and
		// getColumnIndexOrThrow fails at once if a column is renamed.
		Cursor row = (Cursor) list.getItemAtPosition(position);
		return row.getString(row.getColumnIndexOrThrow(column));
	}

	private static Intent tap(Activity activity, ListView list, int position) {
		// Passes the row id as the id argument, as a real tap would. It returns the next started
		// intent, or null if the tap started nothing.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		return shadowOf(activity).getNextStartedActivity();
	}

	private static FeaturedListActivity fetchCatalog() {
		FeaturedListActivity featured = Robolectric.buildActivity(FeaturedListActivity.class).setup().get();
		// Both conditions are needed: the timestamp is set once the data is stored, and the dialog
		// is null once the screen is done, so waiting on only one could catch a half-finished
		// screen.
		waitFor(() -> PreferencesStore.getAllSeriesLastUpdated() > 0 && featured.getProgressDialog() == null);
		return featured;
	}

	@Test
	public void brandedEpisodeListFetchesEpisodesAndShowsAvailabilityNotes() {
		BrandedSeriesDetailActivity screen = Robolectric.buildActivity(BrandedSeriesDetailActivity.class).setup().get();
		// This screen needs no intent and loads series 1001 itself.
		waitFor(() -> PreferencesStore.getSeriesLastUpdated(1001) > 0 && screen.getProgressDialog() == null);
		// Android tells observers of media/series/1001 about the change to media; Robolectric's
		// resolver only tells observers of the changed URI and its ancestors, so the test does.
		screen.getContentResolver().notifyChange(
				ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.MEDIA_VIEW_BY_SERIES, 1001), null);
		// Series 1001 shows five rows: row 1 is "Episode 4", and row 4 opens media 3001.
		ListView list = waitForRows(screen, R.id.series_detail_episodes, 5);
		TextView header = screen.findViewById(R.id.series_availability_header_description);
		assertEquals("New episodes every Thursday; free one week later.", header.getText().toString());
		assertEquals("Episode 4", rowText(list, 1, CrunchyrollProvider.Media.NAME.getName()));

		Intent detail = tap(screen, list, 4);
		assertEquals(MediaDetailActivity.class.getName(), detail.getComponent().getClassName());
		// A tapped episode passes its media id and the series title to MediaDetailActivity.
		assertEquals(3001L, detail.getLongExtra(MediaDetailActivity.EXTRA_MEDIA_ID, -1));
		assertEquals("Lantern Road", detail.getStringExtra(MediaDetailActivity.EXTRA_SERIES_TITLE));
	}

	@Test
	public void featuredListFetchesCatalogAndShowsSimulcastSeries() {
		FeaturedListActivity featured = fetchCatalog();
		// The featured list holds two series, in the order given.
		ListView list = waitForRows(featured, R.id.featured_series_list, 2);
		assertEquals("Lantern Road", rowText(list, 0, CrunchyrollProvider.Series.NAME.getName()));
		assertEquals("Seoul Hearts", rowText(list, 1, CrunchyrollProvider.Series.NAME.getName()));

		// The drama button opens CategoryListActivity with MediaType.DRAMA as a serializable
		// extra.
		featured.findViewById(R.id.drama_button).performClick();
		Intent categories = shadowOf(featured).getNextStartedActivity();
		assertEquals(CategoryListActivity.class.getName(), categories.getComponent().getClassName());
		assertEquals(MediaType.DRAMA, categories.getSerializableExtra(CategoryListActivity.EXTRA_MEDIA_TYPE));
		// Row 1 passes its series id, 1003, under the "seriesId" extra.
		assertEquals(1003L, tap(featured, list, 1).getLongExtra("seriesId", -1));

		long fetched = PreferencesStore.getAllSeriesLastUpdated();
		// Refresh fetches again even though the data is fresh, so the test waits until the
		// timestamp moves past the saved one.
		featured.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_refresh));
		waitFor(() -> PreferencesStore.getAllSeriesLastUpdated() > fetched && featured.getProgressDialog() == null);
	}

	@Test
	public void categoryListShowsViewAllAndCategoriesOfTheType() {
		fetchCatalog();
		Intent intent = new Intent().putExtra(CategoryListActivity.EXTRA_MEDIA_TYPE, MediaType.ANIME);
		CategoryListActivity screen = Robolectric.buildActivity(CategoryListActivity.class, intent).setup().get();
		// Six rows. Row 0 is a view-all entry with its own click handler, so it is clicked through
		// its view, and it opens SeriesListActivity without a category extra.
		ListView list = waitForRows(screen, R.id.category_list, 6);
		assertEquals("Simulcasts", rowText(list, 1, CrunchyrollProvider.Category.LABEL.getName()));

		list.getAdapter().getView(0, null, list).performClick();
		Intent all = shadowOf(screen).getNextStartedActivity();
		assertEquals(SeriesListActivity.class.getName(), all.getComponent().getClassName());
		assertEquals(false, all.hasExtra(SeriesListActivity.EXTRA_CATEGORY_ID));
		Intent one = tap(screen, list, 1);
		// A category row passes its row id as EXTRA_CATEGORY_ID.
		assertEquals(list.getItemIdAtPosition(1), one.getLongExtra(SeriesListActivity.EXTRA_CATEGORY_ID, -1));
	}

	@Test
	public void seriesListShowsTheTypeOrFetchesTheCategoryTitledWithItsLabel() {
		fetchCatalog();
		Intent dramas = new Intent().putExtra(SeriesListActivity.EXTRA_MEDIA_TYPE, MediaType.DRAMA);
		SeriesListActivity byType = Robolectric.buildActivity(SeriesListActivity.class, dramas).setup().get();
		waitForRows(byType, R.id.series_list, 2);
		// With no category, the list shows the type's series and takes the type's label as the
		// title.
		assertEquals("Drama", byType.getTitle().toString());

		long comedy;
		// The comedy category's id is read back from the provider rather than assumed.
		try (Cursor c = byType.getContentResolver().query(CrunchyrollProvider.ContentUri.CATEGORY, null,
				"tag = ? AND type = ?", new String[] { "comedy", MediaType.ANIME.getDbValueAsString() }, null)) {
			c.moveToFirst();
			comedy = c.getLong(c.getColumnIndexOrThrow("_id"));
		}
		Intent intent = new Intent().putExtra(SeriesListActivity.EXTRA_MEDIA_TYPE, MediaType.ANIME)
				.putExtra(SeriesListActivity.EXTRA_CATEGORY_ID, comedy);
		SeriesListActivity inCategory = Robolectric.buildActivity(SeriesListActivity.class, intent).setup().get();
		// One series matches that category, and the title becomes the category's label.
		ListView list = waitForRows(inCategory, R.id.series_list, 1);
		assertEquals("Robot Comedy Club", rowText(list, 0, CrunchyrollProvider.Series.NAME.getName()));
		assertEquals("Comedy", inCategory.getTitle().toString());
	}

	@Test
	public void seriesDetailOrdersEpisodesBySimulcast() {
		fetchCatalog();
		SeriesDetailActivity simulcast = Robolectric.buildActivity(SeriesDetailActivity.class,
				new Intent().putExtra("seriesId", 1001L)).setup().get();
		// Series 1001 shows five rows with "Episode 4" in row 1, while series 1002 below has
		// "Episode 1" there, so the episode order depends on the series.
		ListView episodes = waitForRows(simulcast, R.id.series_detail_episodes, 5);
		assertEquals("Lantern Road", simulcast.getTitle().toString());
		TextView description = simulcast.findViewById(R.id.series_detail_header_description);
		assertEquals("A lamplighter walks the night road from town to town.", description.getText().toString());
		assertEquals("Episode 4", rowText(episodes, 1, CrunchyrollProvider.Media.NAME.getName()));

		SeriesDetailActivity other = Robolectric.buildActivity(SeriesDetailActivity.class,
				new Intent().putExtra("seriesId", 1002L)).setup().get();
		ListView otherEpisodes = waitForRows(other, R.id.series_detail_episodes, 3);
		assertEquals("Episode 1", rowText(otherEpisodes, 1, CrunchyrollProvider.Media.NAME.getName()));
		// Row 1 of series 1002 opens media 3101.
		Intent detail = tap(other, otherEpisodes, 1);
		assertEquals(3101L, detail.getLongExtra(MediaDetailActivity.EXTRA_MEDIA_ID, -1));
	}
}
