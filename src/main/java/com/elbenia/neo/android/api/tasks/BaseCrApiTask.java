package com.elbenia.neo.android.api.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.MediaType;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.types.functional.Either;
import com.elbenia.neo.android.util.CRParseException;
import com.elbenia.neo.android.util.CookieJar;
import com.elbenia.neo.android.util.HttpHelper;
import com.elbenia.neo.android.util.InstallReferrer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract task AsyncTask to perform an RPC call to
 * the Crunchyroll API.
 */
public abstract class BaseCrApiTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private static final Pattern WRAPPED_JSON = Pattern.compile("^/\\*-secure-\\n(.*)\\n\\*/$", Pattern.DOTALL);
	private static final String TAG = BaseCrApiTask.class.getCanonicalName();

	/**
	 * Enum of all the supported API calls and their attributes.
	 */
	enum APIMethod {
		/**
		 * Arguments are (isPost, overSSL, serverMethod). Every entry passes overSSL true, so all
		 * calls share one https endpoint, and only the req parameter tells them apart.
		 */
		AUTHENTICATE(true, true, "RpcApiAndroid_Authenticate"),
		SIGN_UP(true, true, "RpcApiAndroid_Signup"),

		LOGOUT(false, true, "RpcApiAndroid_Logout"),
		GET_SERIES_AND_CATEGORIES(false, true, "RpcApiAndroid_GetSeriesAndCategories"),
		GET_SERIES_DETAILS(false, true, "RpcApiAndroid_GetSeriesDetails"),
		GET_VIDEO_WITH_ACL(false, true, "RpcApiAndroid_GetVideoWithAcl"),
		LOG_VIDEO_VIEW(true, true, "RpcApiAndroid_LogVideoView"),
		LOG_FIRST_LAUNCH(true, true, "RpcApiAndroid_LogFirstLaunch"),
		BROWSE_CATEGORIES(false, true, "RpcApiAndroid_BrowseCategories"),
		GET_SERIES_IN_CATEGORY(false, true, "RpcApiAndroid_GetSeriesInCategory"),
		GET_AUTH_TOKEN(false, true, "RpcApiAndroid_GetAuthToken");

		private final String url;
		private final boolean isPost;
		private final String serverMethod;

		APIMethod(boolean isPost, boolean overSSL, String serverMethod) {
			// overSSL only adds the "s" to the scheme; the host and path are the same for every
			// method.
			this.url = String.format("http%s://www.elbenia.com/android_rpc/", overSSL ? "s" : "");
			this.isPost = isPost;
			this.serverMethod = serverMethod;
		}

		public String getUrl() {
			return url;
		}

		public boolean isPost() {
			return isPost;
		}

		public String getServerMethod() {
			return serverMethod;
		}
	}

	/**
	 * These are the values of result_code in a response. parse treats any other value as
	 * ErrorType.OTHER.
	 */
	public static final int RPC_API_FAILURE = 0;
	public static final int RPC_API_SUCCESS = 1;

	/**
	 * The actual API method to dispatch
	 */
	protected APIMethod method;

	/**
	 * The parameters for this dispatch
	 */
	protected List<NameValuePair> params = null;

	/**
	 * The headers for this dispatch
	 */
	protected List<Header> headers = null;

	/**
	 * The HttpHelper which will actually execute the API call.
	 */
	protected final HttpHelper httpHelper;

	/**
	 * Default constructor
	 *
	 * @param httpHelper The HTTPHelper to bind to
	 */
	public BaseCrApiTask(HttpHelper httpHelper) {
		this.httpHelper = httpHelper;
	}

	/**
	 * Configures this task for a password-based
	 * login to the Crunchyroll API
	 *
	 * @param username The username for this user.
	 * @param password The password for this user.
	 */
	public void passwordLogin(String username, String password) {
		// AUTHENTICATE is a POST, so buildQueryString leaves these credentials out of the URL and
		// they travel only in the request body.
		this.method = APIMethod.AUTHENTICATE;

		params = new ArrayList<>();
		params.add(new BasicNameValuePair("name", username));
		params.add(new BasicNameValuePair("auth_token", password));
		params.add(new BasicNameValuePair("auth_type", "password"));
	}

	/**
	 * Configures this task for a non-password-based
	 * acquisition of a cookie-based token for the
	 * purpose of logging in.
	 *
	 * @param username The username for this user.
	 * @param token The token for this user.
	 */
	public void tokenLogin(String username, String token) {
		this.method = APIMethod.AUTHENTICATE;

		params = new ArrayList<>();
		params.add(new BasicNameValuePair("name", username));
		params.add(new BasicNameValuePair("auth_token", token));
		params.add(new BasicNameValuePair("auth_type", "cookie_token"));
	}

	/**
	 * Configures this task for the basic logout call
	 * to the Crunchyroll API
	 */
	public void logout() {
		// This does not reset params, so a list set by an earlier configure call on this task is
		// still sent.
		this.method = APIMethod.LOGOUT;
	}

	/**
	 * Configures this task for a basic call to get the
	 * series and categories from Crunchyroll.
	 */
	public void getSeriesAndCategories() {
		this.method = APIMethod.GET_SERIES_AND_CATEGORIES;
	}

	/**
	 * Configures this task for a basic call to get the
	 * details of a series
	 *
	 * @param seriesId The series ID to get details for
	 */
	public void getSeriesDetails(long seriesId) {
		this.method = APIMethod.GET_SERIES_DETAILS;

		params = new ArrayList<>();
		// This is a GET, so the id ends up URL-encoded in the query string.
		params.add(new BasicNameValuePair("series_id", String.valueOf(seriesId)));
	}

	/**
	 * Configures this task for a basic call to get a
	 * video with ACL
	 *
	 * @param mediaId The media ID to get the ACL/playlist for.
	 */
	public void getVideoWithAcl(long mediaId) {
		this.method = APIMethod.GET_VIDEO_WITH_ACL;

		params = new ArrayList<>();
		params.add(new BasicNameValuePair("media_id", String.valueOf(mediaId)));
	}

	public void getCategories() {
		this.method = APIMethod.BROWSE_CATEGORIES;
	}

	public void getSeriesInCategory(MediaType type, String category) {
		this.method = APIMethod.GET_SERIES_IN_CATEGORY;

		this.params = new ArrayList<>();
		this.params.add(new BasicNameValuePair("media_type", type.getDbValueAsString()));
		this.params.add(new BasicNameValuePair("category", category));
	}

	public void pingVideoView(Map<String, String> pingParameters) {
		this.method = APIMethod.LOG_VIDEO_VIEW;

		this.params = new ArrayList<>();
		// The map's iteration order decides the parameter order. LOG_VIDEO_VIEW is a POST, so
		// these go in the body.
		for (Map.Entry<String, String> entry : pingParameters.entrySet()) {
			this.params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
	}

	public void logFirstLaunch(InstallReferrer ir) {
		this.method = APIMethod.LOG_FIRST_LAUNCH;

		this.params = new ArrayList<>();
		this.params.add(new BasicNameValuePair("campaign_source", ir.campaignSource()));
		this.params.add(new BasicNameValuePair("campaign_medium", ir.campaignMedium()));
		this.params.add(new BasicNameValuePair("campaign_term", ir.campaignTerm()));
		this.params.add(new BasicNameValuePair("campaign_content", ir.campaignContent()));
		this.params.add(new BasicNameValuePair("campaign_name", ir.campaignName()));
	}

	public void signUp(String email, String password) {
	    this.method = APIMethod.SIGN_UP;
	    
	    this.params = new ArrayList<>();
	    this.params.add(new BasicNameValuePair("email", email));
	    this.params.add(new BasicNameValuePair("password", password));
	}

	public void getAuthToken() {
		this.method = APIMethod.GET_AUTH_TOKEN;
		// The empty list is immutable, so adding to params after this call throws.
		this.params = Collections.emptyList();
	}

	/**
	 * Actually dispatches the API call to Crunchyroll.
	 * <p/>
	 * Returns an ErrorResult, JSONObject Either.
	 *
	 * @return Either an ErrorResult if the call failed, or
	 * the JSONObject with the parsed response
	 */
	protected Either<ErrorResult, JSONObject> dispatch() {
		// The URL is the endpoint, then "?req=<server method>", then the parameters for GET only.
		// For example, getSeriesDetails(42) gives
		// "android_rpc/?req=RpcApiAndroid_GetSeriesDetails&series_id=42". A method must be
		// configured before this runs.
		String url = method.getUrl() + buildQueryString(method, params);
		String rawResponseBody = null;

		Log.i(TAG, "Calling " + method.name());

		// Transport failures are only logged. rawResponseBody then stays null, and parse reports
		// that as NULL_RESPONSE rather than throwing.
		try {
			if (method.isPost()) {
				rawResponseBody = httpHelper.doPost(url, headers, params);
			} else {
				rawResponseBody = httpHelper.doGet(url, headers);
			}
		} catch (ClientProtocolException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}

		// The wrapped body is not valid JSON, so it must be unwrapped before parse sees it.
		String unwrappedJson = unwrapSecureJson(rawResponseBody);
		return parse(unwrappedJson);
	}

	/**
	 * Parses a successful login from a JSONObject.
	 *
	 * @param jsonResultSuccess A result from dispatch() where there
	 * was no error.
	 *
	 * @return A UserCredentials with login details.
	 *
	 * @throws CRParseException In the event that the JSON couldn't be parsed.
	 */
	protected static UserCredentials parseLoginAuth(JSONObject jsonResultSuccess) {
		try {
			JSONObject data = jsonResultSuccess.getJSONObject("data");
			JSONObject user = data.getJSONObject("user");
			// The display name falls back to the email when name is JSON null.
			String userName = !user.isNull("name") ? user.getString("name") : user.getString("email");
			UserCredentials.Builder authResultBuilder = new UserCredentials.Builder();

			authResultBuilder.userMembership(user.getInt("premium"));
			authResultBuilder.userName(userName);
			authResultBuilder.userToken(data.getString("auth_token"));

			// This is reached only after every field parsed, so a malformed login response leaves
			// the cookie store unpersisted.
			CookieJar.get().persistCookieStore();

			return authResultBuilder.build();
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			// The method declares no throws, so CRParseException must be unchecked and will
			// propagate to the caller.
			throw new CRParseException("Error parsing login", e);
		}
	}
		
	/**
	 * Parses the result of any call to the Crunchyroll
	 * API
	 *
	 * @param jsonResult The raw JSON response.
	 *
	 * @return The parse result.  In the event of success, this is a
	 * JSONObject.  In the event of failure, this is an ErrorResult.
	 */
	protected static Either<ErrorResult, JSONObject> parse(String jsonResult) {
		JSONObject parseResult = null;
		int resultCode = 0;
		ErrorResult.Builder erb = new ErrorResult.Builder();

		try {
			if (jsonResult == null) {
				erb.error(ErrorResult.ErrorType.NULL_RESPONSE);
				erb.message("Server did not return a valid response.");
				return new Either<ErrorResult, JSONObject>(erb.build(), null);
			}

			parseResult =
			    new JSONObject(jsonResult);

			// A missing or non-integer result_code throws JSONException, which becomes a PARSE
			// error.
			resultCode = parseResult.getInt("result_code");

			if (resultCode == RPC_API_SUCCESS) {
				return new Either<ErrorResult, JSONObject>(null, parseResult);
			} else if (resultCode == RPC_API_FAILURE) {
				String exceptionClass = parseResult.getString("exception_class");
				int errorCode = parseResult.getInt("exception_error_code");
				// Only the first message is shown. An empty message_list, or a missing exception
				// field, throws and also ends as PARSE.
				String errorText = parseResult.getJSONArray("message_list").getJSONObject(0).getString("message_body");

				erb.error(ErrorResult.ErrorType.getError(exceptionClass, errorCode));
				erb.message(errorText);

				return
				    new Either<ErrorResult, JSONObject>(erb.build(), null);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			return
			    new Either<ErrorResult, JSONObject>(new ErrorResult.Builder().error(ErrorResult.ErrorType.PARSE).build(), null);
		}

		// This is reached only for a result_code other than RPC_API_SUCCESS or RPC_API_FAILURE.
		return
		    new Either<ErrorResult, JSONObject>(new ErrorResult.Builder().error(ErrorResult.ErrorType.OTHER).build(), null);
	}

	/**
	 * Shows an error dialog in the event that the API
	 * call didn't go smoothly.
	 *
	 * @param hostActivity The activity to open a dialog in.
	 * @param errorResult The error result to show.
	 * @param versionErrorsOnly True if we should only show upgrade errors, otherwise show all
	 */
	protected void showError(final BaseCrunchyrollActivity hostActivity, final ErrorResult errorResult, boolean versionErrorsOnly) {
		// With versionErrorsOnly set, every error except the obsolete-version one is silently
		// dropped.
		if (versionErrorsOnly && 
		    !ErrorResult.ErrorType.AUTHORIZATION_VERSION_OBSOLETED.equals(errorResult.getError())) {
			return;
		}

		AlertDialog.Builder d = new AlertDialog.Builder(hostActivity);

		if (ErrorResult.ErrorType.AUTHORIZATION_VERSION_OBSOLETED.equals(errorResult.getError())) {
			// The obsolete-version error shows a fixed local string instead of the server's
			// message.
			d.setMessage(R.string.error_version_obsoleted);
		} else {
			d.setMessage(errorResult.getMessage());
		}

		// The dialog can't be dismissed by back or outside touch; the user must press the button.
		d.setCancelable(false);

		d.setPositiveButton(R.string.back, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		d.show();
	}
	
	/**
	 * Unwraps the response from the API when secure mode is
	 * active.  When secure mode is active, the API does not
	 * return a valid JSON string, but wraps its return response
	 * in a secure comment block.
	 *
	 * @param jsonResult The raw response from the server.
	 *
	 * @return The unwrapped response from the server, or the
	 * response unchanged if it is not wrapped.
	 */
	private static String unwrapSecureJson(String jsonResult) {
		if (jsonResult == null) {
			return null;
		}

		Matcher m = WRAPPED_JSON.matcher(jsonResult);

		if (m.find()) {
			jsonResult = m.group(1);
		}

		return jsonResult;
	}

	/**
	 * Builds the query string from a method and params.
	 *
	 * @param method The APIMethod to build the query string for.
	 * @param params The parameters to build the query string for.
	 *
	 * @return A valid query string containing the method name and parameters from
	 * 'method' and 'params'.
	 */
	private static String buildQueryString(APIMethod method, List<NameValuePair> params) {
		// POST parameters go in the body, so the query carries only req.
		if (method.isPost()) {
			return "?req=" + method.getServerMethod();
		} else {
			StringBuffer queryString = new StringBuffer();

			queryString.append("?req=").append(method.getServerMethod());

			if (params != null) {
				for (NameValuePair p : params) {
					// add the parameters, encoded
					queryString.append("&");
					// Names are appended without encoding, so they must already be URL-safe; only
					// the values are encoded.
					queryString.append(p.getName());
					queryString.append("=");
					try {
						queryString.append(URLEncoder.encode(p.getValue(), "UTF-8"));
					} catch (UnsupportedEncodingException ex) {
						Log.e(TAG, "This shouldn't happen", ex);
					}
				}
			}

			return queryString.toString();
		}
	}
}
