package com.elbenia.neo.android.api.tasks;

import android.app.ProgressDialog;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.util.CookieJar;
import com.elbenia.neo.android.util.PreferencesStore;

/**
 * Logs the user out: stored credentials are cleared before the server call, the logout request's
 * result is ignored, and the cookie store is emptied after it returns; the activity then finishes
 * with result 259 whatever the outcome.
 */
public class LogoutTask extends BaseCrApiTask<Void, Void, Void> {

    protected final BaseCrunchyrollActivity hostActivity;

    public LogoutTask(BaseCrunchyrollActivity hostActivity) {
        super(hostActivity.getHTTPHelper());
        this.hostActivity = hostActivity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Track.logOut();

        // Credentials are removed locally first, so the device is logged out even if the request
        // fails.
        PreferencesStore.clearCredentials();

        logout();
        dispatch();

        // Cookies are cleared only after dispatch has returned.
        CookieJar.get().clearCookieStore();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ProgressDialog progressDialog = hostActivity.getProgressDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
            hostActivity.setProgressDialog(null);
        }

        // all logouts should be considered successful
        hostActivity.setResult(259);

        hostActivity.finish();

        super.onPostExecute(result);
    }

    /**
     * The dialog is a spinner because this task publishes no progress values.
     */
    @Override
    protected void onPreExecute() {
        ProgressDialog progressDialog = new ProgressDialog(hostActivity, R.style.CrunchyTheme_ProgressDialog);
        hostActivity.setProgressDialog(progressDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(hostActivity.getString(R.string.dialog_progress_logging_out));
        progressDialog.setCancelable(true);
        progressDialog.show();
    }
}
