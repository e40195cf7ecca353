package com.elbenia.neo.android.api.tasks;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.util.Log;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.CrunchyrollProvider;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.PreferencesStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that retrieves the series details from the Crunchyroll service and inserts or updates the
 * returned data into the database.
 */
public class GetSeriesDetailsTask extends BaseCrApiTask<Void, Integer, Void> {
    private static final String TAG = GetSeriesDetailsTask.class.getCanonicalName();

    /**
     * The host activity.
     */
    protected final BaseCrunchyrollActivity hostActivity;

    /**
     * The series ID to get details for.
     */
    protected final long seriesId;

    /**
     * The API response. Either contains the JSON result or an {@link ErrorResult}.
     */
    Either<ErrorResult, JSONObject> apiResponse;

    /**
     * Current progress value.
     */
    private int progress;

    /**
     * Maximum progress value.
     */
    private int max;

    /**
     * Constructor.
     *
     * @param hostActivity the host activity.
     * @param seriesId     the series ID to get details for.
     */
    public GetSeriesDetailsTask(BaseCrunchyrollActivity hostActivity, long seriesId) {
        super(hostActivity.getHTTPHelper());
        this.hostActivity = hostActivity;
        this.seriesId = seriesId;
    }

    /**
     * Sets up and shows a cancelable progress dialog; cancelling it cancels the task.
     */
    @Override
    protected void onPreExecute() {
        // The dialog is stored on the host activity so that onProgressUpdate and onPostExecute can
        // reach it. Both check it for null before using it.
        ProgressDialog progressDialog = new ProgressDialog(hostActivity,
                R.style.CrunchyTheme_ProgressDialog);

        hostActivity.setProgressDialog(progressDialog);
        progressDialog.setMessage(hostActivity.getString(R.string.async_loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        // Cancelling the dialog cancels the task and allows it to be interrupted. A cancelled
        // AsyncTask receives onCancelled instead of onPostExecute.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancel(true);
            }
        });
        progressDialog.show();
    }

    /**
     * Gets the series details and inserts or updates the returned data into the database.
     *
     * @param params no parameters are used.
     * @return returns null.
     */
    @Override
    protected Void doInBackground(Void... params) {
        getSeriesDetails(seriesId);

        // dispatch sends the request queued by getSeriesDetails just above, so these two calls
        // must stay in this order.
        apiResponse = dispatch();

        // On an error result nothing is written to the database, and onPostExecute shows the error
        // instead.
        if (!apiResponse.isLeft) {
            try {
                // A missing key here or in the insert helpers throws JSONException, which skips
                // every later step, including the last-refresh update. apiResponse still holds the
                // right side, so onPostExecute then tracks a refresh rather than showing an error.
                JSONObject data = apiResponse.right.getJSONObject("data");

                String availabilityNotes = data.getString("availability_notes");
                JSONArray collectionArray = data.getJSONArray("collections");
                JSONArray mediaArray = data.getJSONArray("medias");

                // One counter is shared across both arrays, and each insert helper bumps it once
                // per item. The media loop therefore continues from where the collection loop
                // stopped.
                progress = 0;
                max = collectionArray.length() + mediaArray.length();

                // Collections are written before media. The series last-refresh time is stamped
                // only after both have been written.
                insertAvailabilityNotes(availabilityNotes);
                insertCollections(collectionArray);
                insertMedias(mediaArray);

                updateSeriesLastRefresh();
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        return null;
    }

    /**
     * Updates the progress dialog's progress.
     *
     * @param values the new progress information. First element is the current value, second
     *               element is the max value.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // This runs on the UI thread. The dialog may already have been cleared, so a null dialog
        // is simply skipped.
        ProgressDialog progressDialog = hostActivity.getProgressDialog();
        if (progressDialog != null) {
            int p = values[0];
            int m = values[1];
            progressDialog.setMax(m);
            progressDialog.setProgress(p);
        }
    }

    /**
     * Dismisses the progress dialog and either displays an error or tracks the media list refresh.
     *
     * @param result the result. Unused and ignored.
     */
    @Override
    protected void onPostExecute(Void result) {
        ProgressDialog progressDialog = hostActivity.getProgressDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
            hostActivity.setProgressDialog(null);
        }

        if (apiResponse.isLeft) {
            Log.e(TAG, "Error getting series details: " + apiResponse.left.toString());
            showError(hostActivity, apiResponse.left, true);
        } else {
            Track.refreshSeriesMediaList(seriesId);
        }
    }

    /**
     * Hook for subclasses to store the availability notes; does nothing here.
     *
     * @param availabilityString string containing the availability information.
     */
    protected void insertAvailabilityNotes(String availabilityString) {
    }

    /**
     * Inserts the collection information into the database.
     *
     * @param collections the collection information to insert.
     * @throws JSONException if the provided JSON is not in the expected format.
     */
    private void insertCollections(JSONArray collections) throws JSONException {
        // Rows are collected first and written with one bulkInsert, so a malformed entry throws
        // before any collection row is stored. An empty array passes a zero-length array to
        // bulkInsert.
        int numCollections = collections.length();
        ContentValues[] allValues = new ContentValues[numCollections];

        for (int i = 0; i < numCollections; ++i) {
            JSONObject collection = collections.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put(CrunchyrollProvider.Collection.ID.getName(), collection.getLong("id"));
            values.put(CrunchyrollProvider.Collection.SERIES_ID.getName(), collection.getLong("series_id"));
            values.put(CrunchyrollProvider.Collection.SERIES_ORDERING.getName(), collection.getInt("ordering"));

            allValues[i] = values;
            progress++;
            publishProgress(progress, max);
        }

        hostActivity.getContentResolver().bulkInsert(CrunchyrollProvider.ContentUri.COLLECTION,
                allValues);
    }

    /**
     * Inserts the media information into the database.
     *
     * @param mediaList the media information to insert.
     * @throws JSONException if the provided JSON is not in the expected format.
     */
    private void insertMedias(JSONArray mediaList) throws JSONException {
        // As with collections, every media row must parse before any is written. A JSONException
        // here also skips the last-updated preference below.
        int numMedia = mediaList.length();
        ContentValues[] allValues = new ContentValues[numMedia];

        for (int i = 0; i < numMedia; i++) {
            JSONObject media = mediaList.getJSONObject(i);

            ContentValues values = new ContentValues();
            values.put(CrunchyrollProvider.Media.ID.getName(), media.getLong("id"));
            values.put(CrunchyrollProvider.Media.COLLECTION_ID.getName(), media.getLong("collection_id"));
            values.put(CrunchyrollProvider.Media.NAME.getName(), media.getString("name"));
            values.put(CrunchyrollProvider.Media.ORDERING.getName(), media.getInt("ordering"));
            values.put(CrunchyrollProvider.Media.DESCRIPTION.getName(), media.getString("description"));
            values.put(CrunchyrollProvider.Media.THUMBNAIL.getName(), media.getString("thumbnail"));
            values.put(CrunchyrollProvider.Media.HAS_VIDEO.getName(), media.getBoolean("has_video"));
            values.put(CrunchyrollProvider.Media.ACL_CHECK.getName(), media.getBoolean("acl_check"));
            values.put(CrunchyrollProvider.Media.TYPE.getName(), media.getInt("type"));
            values.put(CrunchyrollProvider.Media.PUBLISHER.getName(), media.getString("publisher"));
            values.put(CrunchyrollProvider.Media.PREMIUM_AVAILABLE_TIME.getName(), media.getLong("premium_available_time"));
            values.put(CrunchyrollProvider.Media.GENERALLY_AVAILABLE_TIME.getName(), media.getLong("generally_available_time"));

            allValues[i] = values;
            progress++;
            publishProgress(progress, max);
        }

        hostActivity.getContentResolver().bulkInsert(CrunchyrollProvider.ContentUri.MEDIA,
                allValues);

        // With no media, the stored time is one minute inside the refresh threshold: now + 60000 -
        // threshold. With a 3,600,000 ms threshold it is now - 3,540,000 ms, which reaches the
        // threshold age 60 s later.
        if (numMedia == 0) {
            Log.i(TAG, "No results; lying about last updated time");
            // no results, lie about the last updated time so we don't immediately go back to the
            // server to refresh this
            PreferencesStore.setSeriesLastUpdated(seriesId,
                    System.currentTimeMillis() + 60000L - PreferencesStore.getSeriesRefreshThreshold());
        } else {
            Log.i(TAG, "Setting last updated time");
            PreferencesStore.setSeriesLastUpdated(seriesId, System.currentTimeMillis());
        }
    }

    /**
     * Updates the series entry's last refresh time.
     */
    private void updateSeriesLastRefresh() {
        // This stamps the database row for the series. The preferences timestamp is set separately
        // in insertMedias, so the two values can differ by the time the inserts took.
        ContentValues values = new ContentValues();
        values.put(CrunchyrollProvider.Series.LAST_REFRESH.getName(), System.currentTimeMillis());

        hostActivity.getContentResolver().update(ContentUris.withAppendedId(CrunchyrollProvider.ContentUri.SERIES, seriesId),
                values, null, null);
    }
}
