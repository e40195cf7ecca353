/*
 * Fetches the series list for one category and media type in the background, writes it into the
 * content provider and records when the category was last refreshed. onPreExecute puts a progress
 * dialog into the host activity's shared dialog slot. doInBackground looks up the category's tag,
 * sends the request through the base task and bulk-inserts the parsed rows while publishing
 * progress. onPostExecute clears the slot and either shows the error or tracks the refresh. The
 * response is kept in a field so the UI-thread callback can read what the background step
 * received.
 */
package com.elbenia.neo.android.api.tasks;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider;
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

/**
 * Task that retrieves a list of series from the Crunchyroll service and inserts or updates the
 * returned data into the database. On success a {@link Track#refreshSeriesList()} call is made.
 */
public class GetSeriesInCategoryTask extends BaseCrApiTask<Void, Integer, Void> {
    private static final String TAG = GetSeriesInCategoryTask.class.getCanonicalName();

    /**
     * Activity that owns the progress dialog slot and supplies the content resolver and HTTP
     * helper; type and categoryId select which series list is requested.
     */
    protected final BaseCrunchyrollActivity hostActivity;
    protected final MediaType type;
    protected final long categoryId;

    /**
     * The API response. Either contains the JSON result or an {@link ErrorResult}.
     */
    Either<ErrorResult, JSONObject> apiResponse;

    /**
     * Constructor.
     *
     * @param hostActivity the host activity.
     * @param type         the media type to retrieve.
     * @param categoryId   the category ID to retrieve.
     */
    public GetSeriesInCategoryTask(BaseCrunchyrollActivity hostActivity, MediaType type, long categoryId) {
        super(hostActivity.getHTTPHelper());
        this.hostActivity = hostActivity;
        this.type = type;
        this.categoryId = categoryId;
    }

    /**
     * Sets up and shows a cancelable horizontal {@link ProgressDialog}.
     */
    @Override
    protected void onPreExecute() {
        // The dialog is stored on the activity rather than in this task, so onProgressUpdate and
        // onPostExecute fetch it back from there and must handle it being null.
        ProgressDialog progressDialog = new ProgressDialog(hostActivity,
                R.style.CrunchyTheme_ProgressDialog);
        hostActivity.setProgressDialog(progressDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Loading data...");
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * Gets the list of series in the category from the Crunchyroll service and inserts or updates
     * the result into the database.
     *
     * @param params no parameters are used.
     * @return returns null.
     */
    @Override
    protected Void doInBackground(Void... params) {
        // Reads the category's tag from the provider; if the category row is absent the tag stays
        // null and is still passed on to the request.
        Cursor c = hostActivity.getContentResolver().query(
                ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.CATEGORY, categoryId),
                new String[]{CrunchyrollProvider.Category.TAG.getName()},
                null,
                null,
                null);

        String tag = null;
        if (c.moveToFirst()) {
            tag = c.getString(c.getColumnIndex(CrunchyrollProvider.Category.TAG.getName()));
        }
        c.close();

        // The request is set up by getSeriesInCategory and sent by dispatch, whose Either result
        // holds the JSON body or an ErrorResult and is kept for onPostExecute.
        getSeriesInCategory(type, tag);
        apiResponse = dispatch();

        if (!apiResponse.isLeft) {
            try {
                JSONArray seriesData = apiResponse.right.getJSONObject("data").getJSONArray("series");

                int numSeries = seriesData.length();
                // Progress is published before it is incremented, so with 3 series the dialog sees
                // 1/3, 2/3, 3/3; an empty list publishes nothing.
                int progress = 1;
                int max = numSeries;

                // One timestamp is taken for the whole batch, so every row gets the same
                // last-refresh value.
                long now = System.currentTimeMillis();
                ContentValues[] allSeries = new ContentValues[numSeries];
                for (int i = 0; i < numSeries; ++i) {
                    JSONObject seriesObject = seriesData.getJSONObject(i);

                    ContentValues series = new ContentValues();
                    ContentValueHelper.putIfNotNull(series, CrunchyrollProvider.Series.ID.getName(), seriesObject.getLong("id"));
                    ContentValueHelper.putIfNotNull(series, CrunchyrollProvider.Series.NAME.getName(), seriesObject.getString("name"));
                    ContentValueHelper.putIfNotNull(series, CrunchyrollProvider.Series.MEDIA_TYPE.getName(), seriesObject.getInt("media_type"));
                    ContentValueHelper.putIfNotNull(series, CrunchyrollProvider.Series.IS_SIMULCAST.getName(), seriesObject.getBoolean("is_simulcast"));
                    ContentValueHelper.putIfNotNull(series, CrunchyrollProvider.Series.DESCRIPTION.getName(), seriesObject.getString("description"));
                    ContentValueHelper.putIfNotNull(series, CrunchyrollProvider.Series.LANDSCAPE.getName(), seriesObject.getString("landscape_full"));
                    ContentValueHelper.putIfNotNull(series, CrunchyrollProvider.Series.PORTRAIT.getName(), seriesObject.getString("portrait_medium"));
                    ContentValueHelper.putIfNotNull(series, CrunchyrollProvider.Series.BANNER.getName(), seriesObject.getString("banner"));
                    ContentValueHelper.putIfNotNull(series, CrunchyrollProvider.Series.LAST_REFRESH.getName(), now);

                    allSeries[i] = series;

                    publishProgress(progress, max);
                    ++progress;
                }

                // content://com.elbenia.android.naruto.provider/category/{id}/series
                Uri.Builder builder = new Uri.Builder();
                builder.scheme("content")
                        .authority(CrunchyrollProvider.AUTHORITY)
                        .appendPath("category")
                        .appendPath(Long.toString(categoryId))
                        .appendPath("series");

                // All rows go to the provider in one bulkInsert after the loop, so a JSONException
                // on any element leaves nothing inserted and skips the last-updated bookkeeping.
                hostActivity.getContentResolver().bulkInsert(builder.build(), allSeries);

                // An empty list stores a time 10 seconds short of the refresh threshold: with a
                // threshold of 3,600,000 ms the stored value is now minus 3,590,000.
                if (numSeries == 0) {
                    Log.i(TAG, "No results; lying about last updated time");
                    // no results, lie about the last updated time so we don't immediately go back to the
                    // server to refresh this
                    PreferencesStore.setCategoryLastUpdated(categoryId,
                            System.currentTimeMillis() + 10000L - PreferencesStore.getSeriesListRefreshThreshold());
                } else {
                    Log.i(TAG, "Setting last updated time");
                    PreferencesStore.setCategoryLastUpdated(categoryId, System.currentTimeMillis());
                }
            } catch (JSONException e) {
                // A parse failure is only logged; apiResponse still holds the right side, so
                // onPostExecute takes the success branch.
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Receives (current, max) pairs from doInBackground on the UI thread; both values are read
     * before the null check, so the array must hold two elements.
     */
    @Override
    protected void onProgressUpdate(Integer... seriesProgress) {
        ProgressDialog progressDialog = hostActivity.getProgressDialog();
        int p = seriesProgress[0];
        int max = seriesProgress[1];
        if (progressDialog != null) {
            progressDialog.setMax(max);
            progressDialog.setProgress(p);
        }
    }

    /**
     * AsyncTask runs this only for runs that were not cancelled; the error path hands the
     * ErrorResult to showError, while success only records a tracking event.
     */
    @Override
    protected void onPostExecute(Void result) {
        ProgressDialog progressDialog = hostActivity.getProgressDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
            hostActivity.setProgressDialog(null);
        }

        if (apiResponse.isLeft) {
            Log.e(TAG, "Error getting series in category: " + apiResponse.left.toString());
            showError(hostActivity, apiResponse.left, true);
        } else {
            Track.refreshSeriesList();
        }
    }
}
