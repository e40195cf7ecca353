/*
 * Two kinds of helper share this class. waitFor pumps the Robolectric main looper until a
 * condition holds, and logIn and alertMessage build on it. The others send plain HTTP requests to
 * HOST and turn any failure into an AssertionError, so a test fails at the call.
 */
package com.elbenia.neo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.app.ProgressDialog;
import android.widget.EditText;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.mobile.activity.LoginActivity;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: waiting for the app's background work, and the test's own calls to the stand-in
 * API server (making an account, giving it membership, reading what it recorded).
 */
public final class StandIn {
	private static final String HOST = "https://www.elbenia.com";

	private StandIn() {
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// 20000 ms is 20 seconds, counted from the first check.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			// Fails the test rather than looping forever.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep lets background threads make progress between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more idle runs anything posted by the step that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through the log-in screen, as a user would. */
	public static void logIn(String email, String password) {
		// A fresh login screen each call; setup runs it to resumed so the fields exist.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_field)).setText(email);
		((EditText) login.findViewById(R.id.password_field)).setText(password);
		login.findViewById(R.id.okay_button).performClick();
		// Returns only after the screen finishes.
		waitFor(login::isFinishing);
	}

	/** The message of the newest alert dialog, once one shows. */
	public static String alertMessage() {
		// Progress dialogs are alert dialogs too, so they are passed over until a real message
		// shows.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** A fresh email, so tests never share an account on the long-running stand-in. */
	public static String newEmail() {
		// nanoTime differs on each call, giving every caller a new address.
		return "user" + System.nanoTime() + "@example.com";
	}

	/** Makes an (unpaid) account on the stand-in and returns its email. */
	public static String newAccount(String password) {
		String email = newEmail();
		// Posts a form-encoded sign-up with the email and password.
		call("/android_rpc/?req=RpcApiAndroid_Signup", "email=" + encode(email) + "&password=" + encode(password));
		return email;
	}

	public static void setMembership(String email, int membership) {
		call("/stub/membership", "email=" + encode(email) + "&membership=" + membership);
	}

	public static JSONArray recorded() {
		try {
			// A null body makes this call a GET.
			return new JSONArray(call("/stub/log", null));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * UTF-8 is always supported, so the catch only satisfies the checked exception.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String call(String path, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
			if (body != null) {
				// setDoOutput turns the request into a POST; with no body, the request stays a
				// GET.
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// Reads the whole response and decodes it as UTF-8 text.
				in.transferTo(bytes);
				return bytes.toString(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
