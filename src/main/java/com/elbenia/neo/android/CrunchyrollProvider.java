/*
 * Keeps a catalog of series, collections, media and categories in a per-locale SQLite database and
 * serves it through content URIs. The static UriMatcher turns each incoming URI into a Code value,
 * and Segment gives the index of the numeric id within the URI path. Each ContentProvider method
 * then switches on that code to choose a table, join, id filter and default sort. Column names
 * come from the nested enums, which also build the CREATE statements. Inserts use replace
 * semantics, so a row with an existing primary key is overwritten. Writes call notifyChange, and
 * query cursors register on their URI, so observers are told to re-query; Android calls onCreate,
 * which builds the helper every other method uses, before any of them.
 */
package com.elbenia.neo.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.elbenia.neo.android.util.PreferencesStore;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrunchyrollProvider extends ContentProvider {
	public static final String SERIES_TABLE_NAME = "series";
	public static final String COLLECTION_TABLE_NAME = "collection";
	public static final String MEDIA_TABLE_NAME = "media";
	public static final String CATEGORY_TABLE_NAME = "category"; // category
	public static final String SERIES_CATEGORY_JOIN_TABLE_NAME = "category_series"; // many
																						// series
																						// to
																						// one
																						// category
	public static final String AUTHORITY = "com.elbenia.android.naruto.provider";

	public static final String KEY_USER_NAME = "user_name";
	public static final String KEY_USER_TOKEN = "user_token";
	public static final String KEY_USER_MEMBERSHIP = "user_membership";

	/**
	 * onUpgrade runs these; "if exists" keeps each one from failing when its table is absent.
	 */
	public static final String SQL_DROP_SERIES = "drop table if exists " + SERIES_TABLE_NAME;
	public static final String SQL_DROP_COLLECTION = "drop table if exists " + COLLECTION_TABLE_NAME;
	public static final String SQL_DROP_MEDIA = "drop table if exists " + MEDIA_TABLE_NAME;
	public static final String SQL_DROP_CATEGORY = "drop table if exists " + CATEGORY_TABLE_NAME;
	public static final String SQL_DROP_SERIES_CATEGORY_JOIN = "drop table if exists "
			+ SERIES_CATEGORY_JOIN_TABLE_NAME;

	/**
	 * Base URIs for callers; MEDIA_VIEW_BY_SERIES only matches once a numeric series id is
	 * appended, as in .../media/series/7.
	 */
	public static final class ContentUri {
		public static final Uri SERIES = Uri.parse("content://" + AUTHORITY + "/series");
		public static final Uri COLLECTION = Uri.parse("content://" + AUTHORITY + "/collection");
		public static final Uri MEDIA = Uri.parse("content://" + AUTHORITY + "/media");
		public static final Uri MEDIA_VIEW_BY_SERIES = Uri.parse("content://" + AUTHORITY + "/media/series");
		public static final Uri CATEGORY = Uri.parse("content://" + AUTHORITY + "/category");

	}

	/**
	 * Values returned by uriMatcher.match; a URI that fits no pattern yields UriMatcher.NO_MATCH
	 * and lands in each switch's default branch.
	 */
	static final class Code {
		public static final int SERIES = 1000;
		public static final int SERIES_ID = 1001;
		public static final int SERIES_VIEW_BY_CATEGORY_ID = 5000;
		public static final int SERIES_IN_CATEGORY = 5001;

		public static final int COLLECTION = 2000;
		public static final int COLLECTION_ID = 2001;

		public static final int MEDIA = 3000;
		public static final int MEDIA_ID = 3001;
		public static final int MEDIA_VIEW_BY_SERIES_ID = 3002;

		public static final int CATEGORY = 4000;
		public static final int CATEGORY_ID = 4001;

	}

	/**
	 * Indexes into uri.getPathSegments(), which excludes the authority: "category/3/series" gives
	 * [category, 3, series], so index 1 is "3"; "media/series/7" gives index 2 as "7".
	 */
	static final class Segment {
		// segment index to use
		public static final int SERIES_ID = 1;

		public static final int COLLECTION_ID = 1;

		public static final int MEDIA_ID = 1;
		public static final int MEDIA_SERIES_ID = 2;

		public static final int CATEGORY_ID = 1;
		public static final int SERIES_CATEGORY_ID = 2;

	}

	/**
	 * Used by query when the caller passes a null or empty sortOrder.
	 */
	static final class DefaultSort {

		public static final String SERIES = Series.NAME.getName() + " ASC";
		public static final String COLLECTION = Collection.SERIES_ORDERING.getName() + " ASC";
		public static final String MEDIA = Media.ORDERING.getName() + " ASC";
		public static final String CATEGORY = Category.TYPE.getName() + " ASC, " + Category.CATEGORY_TYPE.getName()
				+ " ASC, " + Category.ORDERING.getName() + " ASC";
	}

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing file, which drops every
	 * table and its data.
	 */
	public static final int DATABASE_VERSION = 20;

	/**
	 * An "integer primary key" column aliases SQLite's rowid, so the row id returned by
	 * replaceOrThrow equals the _id given in the values; lastRefresh becomes 0 when omitted.
	 */
	public static final String SQL_CREATE_SERIES = "create table " + SERIES_TABLE_NAME + " ("
			+ Series.ID.getName() + " integer primary key," + Series.NAME.getName() + " text not null,"
			+ Series.MEDIA_TYPE.getName() + " integer not null," + Series.IS_SIMULCAST.getName() + " boolean not null,"
			+ Series.DESCRIPTION.getName() + " text," + Series.LANDSCAPE.getName() + " text,"
			+ Series.PORTRAIT.getName() + " text," + Series.BANNER.getName() + " text,"
			+ Series.BANNER_BG_COLOR.getName() + " text," + Series.LAST_REFRESH.getName() + " integer not null default 0)";

	public static final String SQL_CREATE_COLLECTION = "create table " + COLLECTION_TABLE_NAME + " ("
			+ Collection.ID.getName() + " integer primary key," + Collection.SERIES_ID.getName()
			+ " integer key not null," + Collection.SERIES_ORDERING.getName() + " integer not null)";

	public static final String SQL_CREATE_MEDIA = "create table " + MEDIA_TABLE_NAME + " (" + Media.ID.getName()
			+ " integer primary key," + Media.COLLECTION_ID.getName() + " integer key not null,"
			+ Media.NAME.getName() + " text not null, " + Media.ORDERING.getName() + " integer not null,"
			+ Media.DESCRIPTION.getName() + " text," + Media.THUMBNAIL.getName() + " text,"
			+ Media.HAS_VIDEO.getName() + " boolean not null," + Media.ACL_CHECK.getName() + " boolean not null,"
			+ Media.TYPE.getName() + " integer not null," + Media.PUBLISHER.getName() + " text not null,"
			+ Media.PREMIUM_AVAILABLE_TIME.getName() + " integer not null,"
			+ Media.GENERALLY_AVAILABLE_TIME.getName() + " integer not null)";

	/**
	 * Unlike the other tables, category _id is autoincrement, so inserts may omit it and SQLite
	 * assigns an id that is not reused.
	 */
	public static final String SQL_CREATE_CATEGORY = "create table " + CATEGORY_TABLE_NAME + " ("
			+ Category.ID.getName() + " integer primary key autoincrement not null,"
			+ Category.TYPE.getName() + " integer not null," + Category.CATEGORY_TYPE.getName()
			+ " integer not null, " + Category.ORDERING.getName() + " integer not null,"
			+ Category.TAG.getName() + " text not null," + Category.LABEL.getName() + " text not null,"
			+ Category.LAST_UPDATED.getName() + " integer not null)";

	/**
	 * The composite primary key means replacing an existing (category, series) pair overwrites it
	 * instead of adding a duplicate, so linking the same series twice leaves one row.
	 */
	public static final String SQL_CREATE_SERIES_CATEGORY_JOIN = "create table " + SERIES_CATEGORY_JOIN_TABLE_NAME
			+ " (" + SeriesCategory.CATEGORY_JOIN_ID.getName() + " integer not null,"
			+ SeriesCategory.SERIES_JOIN_ID.getName() + " integer not null,PRIMARY KEY ("
			+ SeriesCategory.CATEGORY_JOIN_ID.getName() + ", " + SeriesCategory.SERIES_JOIN_ID.getName() + "))";

	/**
	 * Each constant carries its SQL column name; "_id" is the key column name Android cursor
	 * adapters look for.
	 */
	public enum Category {
		ID("_id"), TYPE("type"), CATEGORY_TYPE("categoryType"), ORDERING("ordering"), TAG("tag"), LABEL("label"), LAST_UPDATED("lastUpdated");

		final String columnName;

		private Category(String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
	}

	public enum Series {
		ID("_id"), NAME("name"), MEDIA_TYPE("mediaType"), IS_SIMULCAST("isSimulcast"), DESCRIPTION("description"), LANDSCAPE(
				"landscape"), PORTRAIT("portrait"), BANNER("banner"), BANNER_BG_COLOR("bannerBgColor"), LAST_REFRESH(
				"lastRefresh");

		final String columnName;

		private Series(String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
	}

	public enum Collection {
		ID("_id"), SERIES_ID("seriesId"), SERIES_ORDERING("seriesOrdering");

		final String columnName;

		private Collection(String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}

	}

	/**
	 * Media and Collection both name their key "_id", which is why the series join in query
	 * qualifies these columns through a projection map.
	 */
	public enum Media {
		ID("_id"), COLLECTION_ID("collectionId"), NAME("name"), ORDERING("ordering"), DESCRIPTION("description"), THUMBNAIL(
				"thumbnail"), HAS_VIDEO("hasVideo"), ACL_CHECK("aclCheck"), TYPE("type"), PUBLISHER("publisher"), PREMIUM_AVAILABLE_TIME(
				"premiumAvailableTime"), GENERALLY_AVAILABLE_TIME("generallyAvailableTime");

		final String columnName;

		private Media(String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
	}

	public enum SeriesCategory {
		CATEGORY_JOIN_ID("categoryJoinId"), SERIES_JOIN_ID("seriesJoinId");

		final String columnName;

		private SeriesCategory(String columnName) {
			this.columnName = columnName;
		}

		public String getName() {
			return columnName;
		}
	}

	private DatabaseOpenHelper openHelper;

	/**
	 * Static and shared by every instance; the static block fills it once when the class loads.
	 */
	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// add patterns
		uriMatcher.addURI(AUTHORITY, SERIES_TABLE_NAME + "/#", Code.SERIES_ID);
		uriMatcher.addURI(AUTHORITY, SERIES_TABLE_NAME, Code.SERIES);

		uriMatcher.addURI(AUTHORITY, COLLECTION_TABLE_NAME + "/#", Code.COLLECTION_ID);
		uriMatcher.addURI(AUTHORITY, COLLECTION_TABLE_NAME, Code.COLLECTION);

		// "series" is not digits, so media/series/7 cannot match media/#; media/series with no id
		// matches nothing.
		uriMatcher.addURI(AUTHORITY, MEDIA_TABLE_NAME + "/series/#", Code.MEDIA_VIEW_BY_SERIES_ID);
		uriMatcher.addURI(AUTHORITY, MEDIA_TABLE_NAME + "/#", Code.MEDIA_ID);
		uriMatcher.addURI(AUTHORITY, MEDIA_TABLE_NAME, Code.MEDIA);

		uriMatcher.addURI(AUTHORITY, CATEGORY_TABLE_NAME, Code.CATEGORY);
		uriMatcher.addURI(AUTHORITY, CATEGORY_TABLE_NAME + "/#", Code.CATEGORY_ID);
		// Routes to the series-in-category join for insert, bulkInsert and query; delete and
		// update reject it.
		uriMatcher.addURI(AUTHORITY, CATEGORY_TABLE_NAME + "/#/series", Code.SERIES_IN_CATEGORY);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted;

		SQLiteDatabase db = openHelper.getWritableDatabase();

		// Only whole-table codes are handled; id URIs throw, so removing one row means passing an
		// _id selection on the table URI.
		switch (uriMatcher.match(uri)) {
		case Code.SERIES:
			rowsDeleted = db.delete(SERIES_TABLE_NAME, selection, selectionArgs);
			break;
		case Code.COLLECTION:
			rowsDeleted = db.delete(COLLECTION_TABLE_NAME, selection, selectionArgs);
			break;
		case Code.MEDIA:
			rowsDeleted = db.delete(MEDIA_TABLE_NAME, selection, selectionArgs);
			break;
		case Code.CATEGORY:
			rowsDeleted = db.delete(CATEGORY_TABLE_NAME, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);

		return rowsDeleted;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int numInserted;

		int uriType = uriMatcher.match(uri);
		String table;

		switch (uriType) {
		case Code.SERIES:
			table = SERIES_TABLE_NAME;
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		case Code.COLLECTION:
			table = COLLECTION_TABLE_NAME;
			break;
		case Code.MEDIA:
			table = MEDIA_TABLE_NAME;
			break;
		case Code.CATEGORY:
			table = CATEGORY_TABLE_NAME;
			break;
		case Code.SERIES_IN_CATEGORY:
			// The segment was matched by "#" and is therefore digits, but a digit string beyond
			// the long range makes Long.valueOf throw NumberFormatException.
			long categoryId = Long.valueOf(uri.getPathSegments().get(Segment.CATEGORY_ID));
			numInserted = bulkInsertSeriesInCategory(categoryId, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return numInserted;
		default:
			// The base implementation calls insert once per value, which throws
			// IllegalArgumentException for an unknown URI whenever values is non-empty.
			return super.bulkInsert(uri, values);
		}

		numInserted = 0;
		// The whole batch shares one transaction, which is faster than one implicit transaction
		// per row and makes the batch all-or-nothing.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// A failing replaceOrThrow throws out of the loop before setTransactionSuccessful, so
			// endTransaction rolls back every row of the batch and the exception reaches the
			// caller; on success the count equals values.length.
			for (ContentValues v : values) {
				db.replaceOrThrow(table, null, v);
				numInserted++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// Observers are notified once for the whole batch, not once per row.
		getContext().getContentResolver().notifyChange(uri, null);
		return numInserted;
	}

	/**
	 * Writes each series row and then its join row linking it to categoryId, all in one
	 * transaction. For example, categoryId 3 with series ids 10 and 11 yields series rows 10 and
	 * 11, join rows (3,10) and (3,11), and a return value of 2.
	 */
	private int bulkInsertSeriesInCategory(long categoryId, ContentValues[] allValues) {
		int numInserted = 0;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {

			// Insert series into that category.
			ContentValues categorySeriesvalue = new ContentValues();
			// One ContentValues object is reused for the join rows and cleared at the end of each
			// pass so no column carries over.
			for (ContentValues values : allValues) {
				// create a new record on series table.
				db.replaceOrThrow(SERIES_TABLE_NAME, null, values);

				categorySeriesvalue.put(SeriesCategory.CATEGORY_JOIN_ID.getName(), categoryId);
				// The series id is read from the caller's values; if it is absent, null goes into
				// a not-null column, replaceOrThrow throws, and the whole batch rolls back.
				categorySeriesvalue.put(SeriesCategory.SERIES_JOIN_ID.getName(),
						values.getAsLong(Series.ID.getName()));
				db.replaceOrThrow(SERIES_CATEGORY_JOIN_TABLE_NAME, null, categorySeriesvalue);
				categorySeriesvalue.clear();
				numInserted++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return numInserted;
	}

	@SuppressWarnings("resource")
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		String table;
		Uri baseUri;

		// Only whole-table URIs and the category/#/series URI accept inserts; id URIs such as
		// series/5 throw.
		switch (uriMatcher.match(uri)) {
		case Code.SERIES:
			table = SERIES_TABLE_NAME;
			baseUri = ContentUri.SERIES;
			break;
		case Code.COLLECTION:
			table = COLLECTION_TABLE_NAME;
			baseUri = ContentUri.COLLECTION;
			break;
		case Code.MEDIA:
			table = MEDIA_TABLE_NAME;
			baseUri = ContentUri.MEDIA;
			break;
		case Code.CATEGORY:
			table = CATEGORY_TABLE_NAME;
			baseUri = ContentUri.CATEGORY;
			break;
		case Code.SERIES_IN_CATEGORY:
			long categoryId = Long.valueOf(uri.getPathSegments().get(Segment.CATEGORY_ID));
			long seriesId = insertSeriesInCategory(categoryId, values);
			getContext().getContentResolver().notifyChange(uri, null);
			// The result points at the series row, not at the join row.
			return ContentUris.withAppendedId(ContentUri.SERIES, seriesId);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = openHelper.getWritableDatabase();
		// Replace deletes any row with the same primary key before inserting; the returned rowid
		// equals _id for these tables. For example, a series with _id 42 yields .../series/42.
		long id = db.replaceOrThrow(table, null, values);

		Uri newUri = ContentUris.withAppendedId(baseUri, id);
		getContext().getContentResolver().notifyChange(newUri, null);
		return newUri;
	}

	/**
	 * Same two writes as the bulk path, for one value; a failing write throws.
	 */
	private long insertSeriesInCategory(long categoryId, ContentValues values) {

		// create a new record on series table.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// These two writes are not wrapped in a transaction, so the series row written here stays
		// if the join write below throws.
		long id = db.replaceOrThrow(SERIES_TABLE_NAME, null, values);

		// Insert series into that category.
		ContentValues categorySeriesvalue = new ContentValues();
		categorySeriesvalue.put(SeriesCategory.CATEGORY_JOIN_ID.getName(), categoryId);
		categorySeriesvalue.put(SeriesCategory.SERIES_JOIN_ID.getName(),
				values.getAsLong(Series.ID.getName()));
		db.replaceOrThrow(SERIES_CATEGORY_JOIN_TABLE_NAME, null, categorySeriesvalue);

		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Each case sets the tables, any id filter and the default order; the single query call at
		// the end runs them.
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();

		String orderBy = sortOrder;

		switch (uriMatcher.match(uri)) {
		case Code.SERIES:
			// SELECT * FROM series ORDER BY name ASC;
			sqlBuilder.setTables(SERIES_TABLE_NAME);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DefaultSort.SERIES;
			}
			break;
		case Code.SERIES_ID:
			sqlBuilder.setTables(SERIES_TABLE_NAME);
			// The id segment passed "#" matching and is all digits, so the WHERE text appended
			// here is a plain number.
			sqlBuilder.appendWhere(Series.ID.getName() + "=" + uri.getPathSegments().get(Segment.SERIES_ID));
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DefaultSort.SERIES;
			}
			break;
		case Code.COLLECTION:
			sqlBuilder.setTables(COLLECTION_TABLE_NAME);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DefaultSort.COLLECTION;
			}
			break;
		case Code.COLLECTION_ID:
			sqlBuilder.setTables(COLLECTION_TABLE_NAME);
			sqlBuilder.appendWhere(Collection.ID.getName() + "=" + uri.getPathSegments().get(Segment.COLLECTION_ID));
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DefaultSort.COLLECTION;
			}
			break;
		case Code.MEDIA:
			sqlBuilder.setTables(MEDIA_TABLE_NAME);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DefaultSort.MEDIA;
			}
			break;
		case Code.MEDIA_ID:
			sqlBuilder.setTables(MEDIA_TABLE_NAME);
			sqlBuilder.appendWhere(Media.ID.getName() + "=" + uri.getPathSegments().get(Segment.MEDIA_ID));
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DefaultSort.MEDIA;
			}
			break;
		case Code.MEDIA_VIEW_BY_SERIES_ID:
			// Builds "media INNER JOIN collection ON media.collectionId = collection._id".
			String join = String.format("%s INNER JOIN %s ON %s.%s = %s.%s", MEDIA_TABLE_NAME,
					COLLECTION_TABLE_NAME, MEDIA_TABLE_NAME, Media.COLLECTION_ID.getName(), COLLECTION_TABLE_NAME,
					Collection.ID.getName());

			sqlBuilder.setTables(join);

			// columns
			Map<String, String> columns = new HashMap<String, String>();
			for (Media mediaEnum : EnumSet.allOf(Media.class)) {
				columns.put(mediaEnum.getName(), MEDIA_TABLE_NAME + "." + mediaEnum.getName());
			}
			columns.put(COLLECTION_TABLE_NAME + "_" + Collection.ID.getName(), COLLECTION_TABLE_NAME + "."
					+ Collection.ID.getName());
			columns.put(Collection.SERIES_ORDERING.getName(), COLLECTION_TABLE_NAME + "."
					+ Collection.SERIES_ORDERING.getName());
			columns.put(Collection.SERIES_ID.getName(),
					COLLECTION_TABLE_NAME + "." + Collection.SERIES_ID.getName());
			sqlBuilder.setProjectionMap(columns);

			// seriesId exists only in collection, so the unqualified name is unambiguous in the
			// join.
			sqlBuilder.appendWhere(Collection.SERIES_ID.getName() + "="
					+ uri.getPathSegments().get(Segment.MEDIA_SERIES_ID));

			if (TextUtils.isEmpty(sortOrder)) {
				// Orders by collection, then position within the series, then media id and media
				// ordering; the ids are table-qualified because both tables have _id.
				orderBy = COLLECTION_TABLE_NAME + "." + Collection.ID.getName() + " ASC, " + Collection.SERIES_ORDERING.getName() + " ASC, "
						+ MEDIA_TABLE_NAME + "." + Media.ID.getName() + " ASC, " + Media.ORDERING.getName() + " ASC";
			}
			break;
		case Code.CATEGORY:
			sqlBuilder.setTables(CATEGORY_TABLE_NAME);
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DefaultSort.CATEGORY;
			}
			break;
		case Code.CATEGORY_ID:
			sqlBuilder.setTables(CATEGORY_TABLE_NAME);
			sqlBuilder.appendWhere(Category.ID.getName() + "=" + uri.getPathSegments().get(Segment.CATEGORY_ID));
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DefaultSort.CATEGORY;
			}
			break;
		case Code.SERIES_IN_CATEGORY:
			// No projection map is set, so the caller's projection is used as given; an
			// unqualified _id resolves to series because category_series has no _id column.
			sqlBuilder.setTables("series join category_series on (series._id = category_series.seriesJoinId)");

			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = DefaultSort.SERIES;
			}
			sqlBuilder.appendWhere("category_series.categoryJoinId = " + uri.getPathSegments().get(Segment.CATEGORY_ID));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = openHelper.getReadableDatabase();
		// Grouping and having are not used; selection is combined with any WHERE text added by
		// appendWhere.
		Cursor c = sqlBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// A later notifyChange on this URI tells the cursor's observers that the data changed.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		int count;
		// Only single-row id URIs are updatable. For example, series/5 with selection "name=?"
		// updates WHERE "_id=5 AND (name=?)"; the parentheses keep an OR in the caller's selection
		// from widening the match beyond that id.
		switch (uriMatcher.match(uri)) {
		case Code.SERIES_ID:
			count = db.update(SERIES_TABLE_NAME, values,
					Series.ID.getName() + "=" + uri.getPathSegments().get(Segment.SERIES_ID)
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		case Code.MEDIA_ID:
			count = db.update(MEDIA_TABLE_NAME, values,
					Media.ID.getName() + "=" + uri.getPathSegments().get(Segment.MEDIA_ID)
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		case Code.CATEGORY_ID:
			count = db.update(CATEGORY_TABLE_NAME, values,
					Category.ID.getName() + "=" + uri.getPathSegments().get(Segment.CATEGORY_ID)
							+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
					selectionArgs);
			break;
		default:
			// Whole-table URIs, collection/# and category/#/series all end up here.
			throw new UnsupportedOperationException("update is not supported");
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public boolean onCreate() {
		// Each locale gets its own file, for example "data-en_US.db" for an en_US default locale;
		// SQLiteOpenHelper does not open or create the file until the first get...Database call.
		openHelper = new DatabaseOpenHelper(getContext(), String.format("data-%s.db", Locale.getDefault()
				.toString()));
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Later calls read and write the new locale's file, and data stored under other locales
		// stays in their own files.
		if (newConfig.locale != null) {
			openHelper = new DatabaseOpenHelper(getContext(), String.format("data-%s.db", newConfig.locale
					.toString()));
		}
	}

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseOpenHelper extends SQLiteOpenHelper {

		public DatabaseOpenHelper(Context context, String databaseName) {
			super(context, databaseName, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_SERIES);
			db.execSQL(SQL_CREATE_COLLECTION);
			db.execSQL(SQL_CREATE_MEDIA);
			db.execSQL(SQL_CREATE_CATEGORY);
			db.execSQL(SQL_CREATE_SERIES_CATEGORY_JOIN);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Applies to every version change: no migration happens; the tables are dropped and
			// rebuilt.
			Log.w(getClass().getCanonicalName(),
					"Upgrading database from version " + oldVersion + " to " + newVersion
							+ ", which will destroy all old data.");
			db.execSQL(CrunchyrollProvider.SQL_DROP_SERIES);
			db.execSQL(CrunchyrollProvider.SQL_DROP_COLLECTION);
			db.execSQL(CrunchyrollProvider.SQL_DROP_MEDIA);
			db.execSQL(CrunchyrollProvider.SQL_DROP_CATEGORY);
			db.execSQL(CrunchyrollProvider.SQL_DROP_SERIES_CATEGORY_JOIN);

			// The credentials and refresh records kept through PreferencesStore are cleared
			// together with the tables.
			PreferencesStore.clearCredentials();
			PreferencesStore.clearRefreshes();

			// Reuses onCreate so the rebuilt schema matches a fresh install exactly.
			onCreate(db);
		}

	}

}
