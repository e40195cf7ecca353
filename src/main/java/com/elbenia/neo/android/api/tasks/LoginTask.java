package com.elbenia.neo.android.api.tasks;

import android.app.ProgressDialog;
import android.util.Log;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.tracking.Track;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.PreferencesStore;

import org.json.JSONObject;

/**
 * Logs in with an email and password: a progress dialog is shown, the credential request is sent
 * in the background, and the UI-thread callback either stores the returned credentials and
 * finishes the activity with result 258, or clears stored credentials and shows the error.
 */
public class LoginTask extends BaseCrApiTask<Void, Void, Void> {
    private static final String TAG = LoginTask.class.getCanonicalName();

    /**
     * Written by doInBackground and read by onPostExecute; it is set only once dispatch returns.
     */
    private Either<ErrorResult, JSONObject> apiResponse;

    protected final BaseCrunchyrollActivity hostActivity;
    protected final String login;
    protected final String password;

    public LoginTask(BaseCrunchyrollActivity hostActivity, String email, String password) {
        super(hostActivity.getHTTPHelper());
        this.hostActivity = hostActivity;
        this.login = email;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        ProgressDialog progressDialog = new ProgressDialog(hostActivity, R.style.CrunchyTheme_ProgressDialog);
        hostActivity.setProgressDialog(progressDialog);
        progressDialog.setMessage(hostActivity.getString(R.string.dialog_progress_logging_in));
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        passwordLogin(login, password);
        apiResponse = dispatch();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        ProgressDialog progressDialog = hostActivity.getProgressDialog();
        if (progressDialog != null) {
            progressDialog.dismiss();
            hostActivity.setProgressDialog(null);
        }

        // On failure stored credentials are cleared so a rejected login leaves none behind, and
        // showError is passed false, unlike the series tasks.
        if (apiResponse.isLeft) {
            Log.e(TAG, "Error logging in: " + apiResponse.left.toString());

            Track.logInFailed();
            PreferencesStore.clearCredentials();

            showError(hostActivity, apiResponse.left, false);
        } else {
            Log.i(TAG, "Login Success");

            // Credentials are parsed from the response and saved before finish, so they are in
            // place when the caller receives result 258.
            UserCredentials credentials = parseLoginAuth(apiResponse.right);
            Track.logInSuccess();
            PreferencesStore.setCredentials(credentials);

            hostActivity.setResult(258);
            hostActivity.finish();
        }
    }
}
