/*
 * Refreshes the local series and category tables from the series-and-categories API call while
 * showing a horizontal progress dialog. onPreExecute creates the dialog and stores it on the host
 * activity, and the other callbacks fetch it back from there. doInBackground configures and
 * dispatches the call, clears the stored anime and drama categories, then bulk-inserts the series
 * and five category groups, publishing progress for each row. onPostExecute dismisses the dialog
 * and either reports a version-obsolete error or records a tracking event. The progress and max
 * counters are shared by insertSeries and parseCategories, so max must be set before either runs.
 */
package com.elbenia.neo.android.api.tasks;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.util.Log;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.CrunchyrollProvider.Category;
import com.elbenia.neo.android.CrunchyrollProvider.Series;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.ContentValueHelper;
import com.elbenia.neo.android.util.PreferencesStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSeriesAndCategoriesTask extends BaseCrApiTask<Void, Integer, Void> {
	private static final String TAG = GetSeriesAndCategoriesTask.class.getCanonicalName();

	/**
	 * Values stored in Category.CATEGORY_TYPE to tell apart the view-by, genre and season groups
	 * of one media type.
	 */
	final static int VIEW_BY_SORT_ORDER = 1;
	final static int GENRE_SORT_ORDER = 2;
	final static int SEASON_SORT_ORDER = 3;

	/**
	 * Set by dispatch in doInBackground and read on the UI thread in onPostExecute.
	 */
	private Either<ErrorResult, JSONObject> apiResponse;

	/**
	 * Running row number starting at 1, and total rows across the series and all five label
	 * arrays; they are passed to publishProgress as (current, max).
	 */
	private int progress;
	private int max;

	/**
	 * Reference to the host activity.
	 */
	protected final BaseCrunchyrollActivity hostActivity;

	/**
	 * Default constructor
	 *
	 * @param hostActivity The host activity that is dispatching
	 *                     this task.
	 */
	public GetSeriesAndCategoriesTask(BaseCrunchyrollActivity hostActivity) {
		super(hostActivity.getHTTPHelper());
		this.hostActivity = hostActivity;
	}

	@Override
	protected void onPreExecute() {
		ProgressDialog pd = new ProgressDialog(this.hostActivity, R.style.CrunchyTheme_ProgressDialog);
		this.hostActivity.setProgressDialog(pd);
		pd.setMessage(this.hostActivity.getString(R.string.async_loading));
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setCancelable(true);
		// Cancelling the dialog cancels the task with interruption; AsyncTask then calls
		// onCancelled instead of onPostExecute, so the error handling there is skipped.
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		});

		pd.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		this.getSeriesAndCategories();
		this.apiResponse = this.dispatch();

		// Categories are deleted only after a successful call, so a failed call keeps the old
		// rows; because the delete comes before parsing, a parse failure below leaves no
		// categories for either type.
		if (!this.apiResponse.isLeft) {
			// delete categories from the database
			this.hostActivity.getContentResolver().delete(CrunchyrollProvider.ContentUri.CATEGORY,
			                                              Category.TYPE.getName() + "=?",
			                                              new String[] {MediaType.ANIME.getDbValueAsString()});

			this.hostActivity.getContentResolver().delete(CrunchyrollProvider.ContentUri.CATEGORY,
			                                              Category.TYPE.getName() + "=?",
			                                              new String[] {MediaType.DRAMA.getDbValueAsString()});

			try {
				JSONObject json = this.apiResponse.right;
				JSONObject data = json.getJSONObject("data");

				JSONArray seriesArray = data.getJSONArray("series");
				JSONObject categories = data.getJSONObject("categories");
				JSONObject anime = categories.getJSONObject("anime");
				JSONObject drama = categories.getJSONObject("drama");
				JSONObject animeViewBy = anime.getJSONObject("view_by");
				JSONObject animeGenre = anime.getJSONObject("genre");
				JSONObject animeSeason = anime.getJSONObject("season");
				JSONObject dramaViewBy = drama.getJSONObject("view_by");
				JSONObject dramaGenre = drama.getJSONObject("genre");

				// Example: 100 series and five label arrays of 10 each give max 150, and progress
				// runs from 1 to 150.
				this.progress = 1;
				this.max = seriesArray.length() + animeViewBy.getJSONArray("labels").length()
						+ animeGenre.getJSONArray("labels").length() + animeSeason.getJSONArray("labels").length()
						+ dramaViewBy.getJSONArray("labels").length() + dramaGenre.getJSONArray("labels").length();

				this.insertSeries(seriesArray);
				this.parseCategories(MediaType.ANIME, animeViewBy.getJSONArray("labels"), animeViewBy.getJSONArray("tags"), VIEW_BY_SORT_ORDER);
				this.parseCategories(MediaType.ANIME, animeGenre.getJSONArray("labels"), animeGenre.getJSONArray("tags"), GENRE_SORT_ORDER);
				this.parseCategories(MediaType.ANIME, animeSeason.getJSONArray("labels"), animeSeason.getJSONArray("tags"), SEASON_SORT_ORDER);
				this.parseCategories(MediaType.DRAMA, dramaViewBy.getJSONArray("labels"), dramaViewBy.getJSONArray("tags"), VIEW_BY_SORT_ORDER);
				this.parseCategories(MediaType.DRAMA, dramaGenre.getJSONArray("labels"), dramaGenre.getJSONArray("tags"), GENRE_SORT_ORDER);
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (NullPointerException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		ProgressDialog pd = this.hostActivity.getProgressDialog();

		if (pd != null) {
			pd.dismiss();
		}

		this.hostActivity.setProgressDialog(null);

		// showError is called with versionErrorsOnly true, so only AUTHORIZATION_VERSION_OBSOLETED
		// produces a dialog; any other error is only logged.
		if (this.apiResponse.isLeft) {
			Log.e(TAG, "Error getting series and categories: " + apiResponse.left.toString());
			super.showError(this.hostActivity, apiResponse.left, true);
		} else {
			Track.refreshSeriesList();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		ProgressDialog pd = this.hostActivity.getProgressDialog();

		if (pd != null) {
			// values[0] is the current row and values[1] the total, matching the
			// publishProgress(progress, max) calls.
			int current = values[0];
			int max = values[1];

			pd.setMax(max);
			pd.setProgress(current);
		}
	}

	private void insertSeries(JSONArray seriesArray) throws JSONException {
		int numSeries = seriesArray.length();
		long now = System.currentTimeMillis();

		ContentValues[] allValues = new ContentValues[numSeries];

		for (int i = 0; i < numSeries; i++) {
			JSONObject seriesObject = seriesArray.getJSONObject(i);
			// Defaults to opaque black; a "#rrggbb" string is read as hex and ORed with 0xFF000000
			// for full alpha, so "#1A2B3C" becomes 0xFF1A2B3C. The \w pattern also admits strings
			// such as "#zzzzzz", which throw NumberFormatException and keep the default.
			int bannerBgColor = 0xFF000000;

			try {
				String bannerBgColorString = seriesObject.getString("banner_bg_color");

				if (bannerBgColorString.matches("^#\\w{6}$")) {
					bannerBgColor = (Integer.valueOf(bannerBgColorString.substring(1), 16).intValue() | 0xFF000000);
				}
			} catch (NumberFormatException e) {
				// No-op
			}

			ContentValues series = new ContentValues();

			// Each getter throws JSONException when its key is missing, which ends the whole
			// refresh before anything is inserted.
			ContentValueHelper.putIfNotNull(series, Series.ID.getName(), seriesObject.getLong("id"));
			ContentValueHelper.putIfNotNull(series, Series.NAME.getName(), seriesObject.getString("name"));
			ContentValueHelper.putIfNotNull(series, Series.MEDIA_TYPE.getName(), seriesObject.getInt("media_type"));
			ContentValueHelper.putIfNotNull(series, Series.IS_SIMULCAST.getName(), seriesObject.getBoolean("is_simulcast"));
			ContentValueHelper.putIfNotNull(series, Series.DESCRIPTION.getName(), seriesObject.getString("description"));
			ContentValueHelper.putIfNotNull(series, Series.LANDSCAPE.getName(), seriesObject.getString("landscape_full"));
			ContentValueHelper.putIfNotNull(series, Series.PORTRAIT.getName(), seriesObject.getString("portrait_medium"));
			ContentValueHelper.putIfNotNull(series, Series.BANNER.getName(), seriesObject.getString("banner"));
			ContentValueHelper.putIfNotNull(series, Series.LAST_REFRESH.getName(), now);
			ContentValueHelper.putIfNotNull(series, Series.BANNER_BG_COLOR.getName(), bannerBgColor);

			allValues[i] = series;

			this.publishProgress(this.progress, this.max);
			this.progress++;
		}

		// All series go in through one bulkInsert after the loop, so an exception inside the loop
		// inserts none of them.
		this.hostActivity.getContentResolver().bulkInsert(CrunchyrollProvider.ContentUri.SERIES, allValues);

		// With no series, the timestamp is set to now plus 10 seconds minus the refresh threshold;
		// with a 3600000 ms threshold it becomes now minus 3590000 ms, so an age check against
		// that threshold passes again after 10 seconds.
		if(numSeries == 0) {
			Log.i(TAG, "No results; lying about last updated time");
			PreferencesStore.setAllSeriesLastUpdated(System.currentTimeMillis() + 10000L - PreferencesStore.getSeriesListRefreshThreshold());
		} else {
			Log.i(TAG, "Setting last updated time");
			PreferencesStore.setAllSeriesLastUpdated(System.currentTimeMillis());
		}
	}

	/**
	 * labels and tags are parallel arrays read by the same index; if tags is shorter, getString
	 * throws JSONException. ORDERING keeps the server's order and LAST_UPDATED starts at -1.
	 */
	private void parseCategories(MediaType type, JSONArray labels, JSONArray tags, int categoryType) throws JSONException {
		int length = labels.length();
		ContentValues[] allValues = new ContentValues[length];

		for (int i = 0; i < length; i++) {
			ContentValues values = new ContentValues();
			ContentValueHelper.putIfNotNull(values, Category.TYPE.getName(), type.getDbValue());
			ContentValueHelper.putIfNotNull(values, Category.CATEGORY_TYPE.getName(), categoryType);
			ContentValueHelper.putIfNotNull(values, Category.ORDERING.getName(), i);
			ContentValueHelper.putIfNotNull(values, Category.TAG.getName(), tags.getString(i));
			ContentValueHelper.putIfNotNull(values, Category.LABEL.getName(), labels.getString(i));
			ContentValueHelper.putIfNotNull(values, Category.LAST_UPDATED.getName(), -1);

			allValues[i] = values;

			this.publishProgress(this.progress, this.max);
			this.progress++;
		}

		this.hostActivity.getContentResolver().bulkInsert(CrunchyrollProvider.ContentUri.CATEGORY, allValues);
	}
}
