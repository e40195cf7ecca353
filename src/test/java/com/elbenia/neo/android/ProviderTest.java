/*
 * Exercises the content provider through ContentResolver against real SQLite. It covers which URIs
 * allow which operations, how duplicate ids and failing rows behave in bulk inserts, the
 * category-series join, the per-locale database file and what a schema upgrade wipes. The helpers
 * build rows keyed by the provider's column names; a media row points at a collection, and a
 * collection points at a series.
 */
package com.elbenia.neo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.elbenia.neo.android.CrunchyrollProvider.Category;
import com.elbenia.neo.android.CrunchyrollProvider.Collection;
import com.elbenia.neo.android.CrunchyrollProvider.ContentUri;
import com.elbenia.neo.android.CrunchyrollProvider.Media;
import com.elbenia.neo.android.CrunchyrollProvider.Series;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.util.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * Fills the series columns these tests need for an insert to succeed.
	 */
	private static ContentValues series(long id, String name) {
		ContentValues v = new ContentValues();
		v.put(Series.ID.getName(), id);
		v.put(Series.NAME.getName(), name);
		v.put(Series.MEDIA_TYPE.getName(), 1);
		v.put(Series.IS_SIMULCAST.getName(), false);
		return v;
	}

	/**
	 * collectionId ties the media row to a collection, which media-by-series queries follow up to
	 * its series.
	 */
	private static ContentValues media(long id, long collectionId) {
		ContentValues v = new ContentValues();
		v.put(Media.ID.getName(), id);
		v.put(Media.COLLECTION_ID.getName(), collectionId);
		v.put(Media.NAME.getName(), "Episode " + id);
		v.put(Media.ORDERING.getName(), 1);
		v.put(Media.HAS_VIDEO.getName(), true);
		v.put(Media.ACL_CHECK.getName(), true);
		v.put(Media.TYPE.getName(), 1);
		v.put(Media.PUBLISHER.getName(), "p");
		v.put(Media.PREMIUM_AVAILABLE_TIME.getName(), 0);
		v.put(Media.GENERALLY_AVAILABLE_TIME.getName(), 0);
		return v;
	}

	private static ContentValues collection(long id, long seriesId) {
		ContentValues v = new ContentValues();
		v.put(Collection.ID.getName(), id);
		v.put(Collection.SERIES_ID.getName(), seriesId);
		v.put(Collection.SERIES_ORDERING.getName(), 1);
		return v;
	}

	private int count(Uri uri) {
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void singleRowUrisQueryUpdateAndTableUrisInsertDelete() {
		// Insert returns the table URI with the row id appended, here 7.
		Uri uri = resolver.insert(ContentUri.SERIES, series(7, "B"));
		assertEquals(ContentUris.withAppendedId(ContentUri.SERIES, 7), uri);
		// Inserting id 7 again does not add a row, so the count stays at two. The test expects "A"
		// (id 8) first, so the default order is not by id.
		resolver.bulkInsert(ContentUri.SERIES, new ContentValues[] { series(8, "A"), series(7, "C") });
		try (Cursor c = resolver.query(ContentUri.SERIES, null, null, null, null)) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("A", c.getString(c.getColumnIndexOrThrow(Series.NAME.getName())));
		}

		ContentValues rename = new ContentValues();
		rename.put(Series.NAME.getName(), "D");
		// A selection on a single-row URI narrows it further. No row has the name X, so 0 rows are
		// updated.
		assertEquals(0, resolver.update(uri, rename, Series.NAME.getName() + "=?", new String[] { "X" }));
		assertEquals(1, resolver.update(uri, rename, null, null));
		try (Cursor c = resolver.query(uri, null, null, null, null)) {
			c.moveToFirst();
			assertEquals("D", c.getString(c.getColumnIndexOrThrow(Series.NAME.getName())));
		}
		// Table URIs refuse update, single-row URIs refuse delete, and media-by-series needs an
		// id.
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(ContentUri.SERIES, rename, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(uri, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(ContentUri.MEDIA_VIEW_BY_SERIES, null, null, null, null));

		// Delete works on the table URI with a selection, leaving only series 7.
		assertEquals(1, resolver.delete(ContentUri.SERIES, Series.ID.getName() + "=?", new String[] { "8" }));
		assertEquals(1, count(ContentUri.SERIES));
	}

	@Test
	public void bulkInsertIsOneTransaction() {
		ContentValues bad = series(9, "bad");
		bad.remove(Series.NAME.getName());
		// The second row lacks a name and fails. A count of 0 shows the first row was rolled back
		// with it.
		assertThrows(Exception.class, () -> resolver.bulkInsert(ContentUri.SERIES, new ContentValues[] { series(1, "ok"), bad }));
		assertEquals(0, count(ContentUri.SERIES));
	}

	@Test
	public void categorySeriesJoinAndMediaBySeries() {
		ContentValues category = new ContentValues();
		category.put(Category.TYPE.getName(), 1);
		category.put(Category.CATEGORY_TYPE.getName(), 2);
		category.put(Category.ORDERING.getName(), 0);
		category.put(Category.TAG.getName(), "action");
		category.put(Category.LABEL.getName(), "Action");
		category.put(Category.LAST_UPDATED.getName(), -1);
		// The provider assigns the category's id, which is read back from the returned URI with
		// parseId.
		long categoryId = ContentUris.parseId(resolver.insert(ContentUri.CATEGORY, category));
		// Inserting through category/id/series writes the series into the series table and links
		// it to this category.
		Uri inCategory = Uri.withAppendedPath(ContentUris.withAppendedId(ContentUri.CATEGORY, categoryId), "series");

		resolver.insert(ContentUri.SERIES, series(3, "outside"));
		assertEquals(2, resolver.bulkInsert(inCategory, new ContentValues[] { series(1, "one"), series(2, "two") }));
		// Series 2 is already linked, so this insert leaves the category at two series.
		resolver.insert(inCategory, series(2, "two again"));
		assertEquals(2, count(inCategory));
		// Series 3 was inserted outside the category, so the table holds three rows while the
		// category shows two.
		assertEquals(3, count(ContentUri.SERIES));

		resolver.bulkInsert(ContentUri.COLLECTION, new ContentValues[] { collection(10, 1), collection(20, 2) });
		resolver.bulkInsert(ContentUri.MEDIA, new ContentValues[] { media(100, 10), media(101, 10), media(200, 20) });
		// Series 1 owns collection 10, which holds media 100 and 101. Media 200 belongs to series
		// 2 and is left out.
		try (Cursor c = resolver.query(ContentUris.withAppendedId(ContentUri.MEDIA_VIEW_BY_SERIES, 1),
				new String[] { Media.ID.getName(), Collection.SERIES_ID.getName() }, null, null, null)) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals(100, c.getLong(0));
			assertEquals(1, c.getLong(1));
		}
	}

	@Test
	public void eachLocaleHasItsOwnDatabase() {
		resolver.insert(ContentUri.SERIES, series(1, "en"));
		// The file name is "data-" followed by the default locale's string form.
		assertTrue(context.getDatabasePath("data-" + Locale.getDefault() + ".db").exists());

		Configuration french = new Configuration();
		french.locale = Locale.FRANCE;
		// A configuration change to France makes the provider open data-fr_FR.db, which starts
		// empty.
		Robolectric.setupContentProvider(CrunchyrollProvider.class, CrunchyrollProvider.AUTHORITY).onConfigurationChanged(french);
		assertEquals(0, count(ContentUri.SERIES));
		assertTrue(context.getDatabasePath("data-fr_FR.db").exists());
	}

	@Test
	public void upgradeDropsTablesAndClearsCredentialsAndRefreshes() {
		// Builds a database one version behind, holding a series row, before the provider first
		// opens it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
				context.getDatabasePath("data-" + Locale.getDefault() + ".db"), null);
		old.execSQL("create table series (_id integer primary key, name text)");
		old.execSQL("insert into series values (1, 'old')");
		old.setVersion(CrunchyrollProvider.DATABASE_VERSION - 1);
		old.close();
		PreferencesStore.setCredentials(new UserCredentials.Builder().userName("a").userToken("t").build());
		PreferencesStore.setSeriesLastUpdated(1, 5);

		// The first query triggers the upgrade: old tables are dropped, credentials removed, and
		// series last-updated times reset to 0.
		assertEquals(0, count(ContentUri.SERIES));
		assertFalse(PreferencesStore.isLoggedIn());
		assertEquals(0, PreferencesStore.getSeriesLastUpdated(1));
	}
}
