/*
 * Checks how BaseCrApiTask turns raw reply text into an Either, with an ErrorResult on the left
 * and the parsed JSON object on the right, and how a task built on an activity's HTTP helper sends
 * real calls. The first test calls the static parse directly. The second sets up Call objects with
 * a request method and calls dispatch synchronously on the test thread. It then hands the
 * resulting errors to showError to see when an alert dialog appears.
 */
package com.elbenia.neo.android.api.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.elbenia.neo.android.StandIn;
import com.elbenia.neo.android.activity.BaseCrunchyrollActivity;
import com.elbenia.neo.android.types.ErrorResult;
import com.elbenia.neo.android.types.ErrorResult.ErrorType;
import com.elbenia.neo.android.types.functional.Either;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	/**
	 * Formatted with an exception class for %s and an error code for %d. A result_code of 0 marks
	 * the reply as a failure, and the first message_body ("Refused") becomes the ErrorResult
	 * message.
	 */
	private static final String FAILURE = "{\"result_code\":0,\"exception_class\":\"%s\",\"exception_error_code\":%d,"
			+ "\"message_list\":[{\"message_body\":\"Refused\"}]}";

	/** A task configured and dispatched by the test itself. */
	private static class Call extends BaseCrApiTask<Void, Void, Void> {
		Call(BaseCrunchyrollActivity host) {
			// Uses the host activity's HTTP helper, so the call goes through the same helper the
			// screens use.
			super(host.getHTTPHelper());
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}
	}

	@Test
	public void parseReadsSuccessAndMapsServerErrors() {
		// A null reply maps to NULL_RESPONSE before any JSON parsing is tried.
		assertEquals(ErrorType.NULL_RESPONSE, BaseCrApiTask.parse(null).left.getError());
		// result_code 1 is success. The right side holds the whole reply object, so the payload is
		// read from its data member.
		assertEquals(7, BaseCrApiTask.parse("{\"result_code\":1,\"data\":{\"x\":7}}").right.optJSONObject("data").optInt("x"));

		ErrorResult refused = BaseCrApiTask.parse(String.format(FAILURE, "AuthorizationException", 1)).left;
		assertEquals(ErrorType.AUTHORIZATION, refused.getError());
		assertEquals("Refused", refused.getMessage());
		// The mapping reads both fields. AuthorizationException with code 1 gives AUTHORIZATION
		// and with code 5 gives AUTHORIZATION_VERSION_OBSOLETED, while ValidationException with
		// code 5 gives OTHER.
		assertEquals(ErrorType.AUTHORIZATION_VERSION_OBSOLETED,
				BaseCrApiTask.parse(String.format(FAILURE, "AuthorizationException", 5)).left.getError());
		assertEquals(ErrorType.OTHER, BaseCrApiTask.parse(String.format(FAILURE, "ValidationException", 5)).left.getError());

		// A failure reply without the exception fields counts as PARSE, as does text that is not
		// JSON. Any result_code other than 0 or 1, such as 7, is OTHER.
		assertEquals(ErrorType.PARSE, BaseCrApiTask.parse("{\"result_code\":0}").left.getError());
		assertEquals(ErrorType.PARSE, BaseCrApiTask.parse("not json").left.getError());
		assertEquals(ErrorType.OTHER, BaseCrApiTask.parse("{\"result_code\":7}").left.getError());
	}

	@Test
	public void dispatchSendsGetAndPostCallsAndUnwrapsTheSecureReply() throws Exception {
		// setup() takes the activity through create, start and resume, so its HTTP helper exists
		// before Call reads it.
		BaseCrunchyrollActivity host = Robolectric.buildActivity(BaseCrunchyrollActivity.class).setup().get();
		Call get = new Call(host);
		// getSeriesDetails only sets up the request, and dispatch sends it and returns the parsed
		// reply. Series 1001's reply lists four medias.
		get.getSeriesDetails(1001);
		Either<ErrorResult, JSONObject> details = get.dispatch();
		assertFalse(details.isLeft);
		assertEquals(4, details.right.getJSONObject("data").getJSONArray("medias").length());

		// newAccount returns the email of a fresh account with this password, so the POST login
		// succeeds and the reply echoes that email.
		String email = StandIn.newAccount("pw");
		Call post = new Call(host);
		post.passwordLogin(email, "pw");
		Either<ErrorResult, JSONObject> login = post.dispatch();
		assertEquals(email, login.right.getJSONObject("data").getJSONObject("user").getString("email"));

		Call unknown = new Call(host);
		// An unknown series id comes back as a failure, and the text from its message list becomes
		// the ErrorResult message.
		unknown.getSeriesDetails(999);
		ErrorResult error = unknown.dispatch().left;
		assertEquals("No such series.", error.getMessage());

		// With the third argument true, this error shows no dialog, and with false it shows the
		// server's message. An obsoleted-version error still shows a dialog when the argument is
		// true, with its own wording.
		unknown.showError(host, error, true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		unknown.showError(host, error, false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No such series.", shadowOf(dialog).getMessage().toString());

		unknown.showError(host, BaseCrApiTask.parse(String.format(FAILURE, "AuthorizationException", 5)).left, true);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("no longer supported"));
	}
}
