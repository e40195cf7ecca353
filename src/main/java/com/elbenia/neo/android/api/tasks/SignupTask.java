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
 * Creates an account with an email and password and, on success, treats the response as a login:
 * the parsed credentials are stored, a login success is tracked, and the activity finishes with
 * result 258, the same code LoginTask sets. A failure only logs and shows the error, leaving any
 * stored credentials untouched.
 */
public class SignupTask extends BaseCrApiTask<Void, Void, Void> {
    private static final String TAG = SignupTask.class.getCanonicalName();

    /**
     * Set in doInBackground from dispatch and read on the UI thread in onPostExecute.
     */
    private Either<ErrorResult, JSONObject> apiResponse;

    protected final BaseCrunchyrollActivity hostActivity;
    protected final String login;
    protected final String password;

    public SignupTask(BaseCrunchyrollActivity hostActivity, String email, String password) {
        super(hostActivity.getHTTPHelper());
        this.hostActivity = hostActivity;
        this.login = email;
        this.password = password;
    }

    @Override
    protected void onPreExecute() {
        ProgressDialog progressDialog = new ProgressDialog(hostActivity, R.style.CrunchyTheme_ProgressDialog);
        hostActivity.setProgressDialog(progressDialog);
        progressDialog.setMessage(hostActivity.getString(R.string.signup_rpc_loading));
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // signUp sets up the request and dispatch sends it; no progress is published, so the
        // dialog shows only its message.
        signUp(login, password);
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

        if (apiResponse.isLeft) {
            Log.e(TAG, "Error signing up: " + apiResponse.left.toString());

            // Passing false to showError matches LoginTask's failure path; unlike login, no
            // failure is tracked and credentials are not cleared.
            showError(hostActivity, apiResponse.left, false);
        } else {
            Log.i(TAG, "Signup Success");

            UserCredentials credentials = parseLoginAuth(apiResponse.right);
            Track.logInSuccess();
            PreferencesStore.setCredentials(credentials);

            hostActivity.setResult(258);
            hostActivity.finish();
        }
    }
}
