/*
 * Drives LoginActivity, SignupActivity and LogoutActivity by filling in fields and clicking
 * buttons, then waits with waitFor until the background request finishes the screen. Success is
 * read from the result code and from what PreferencesStore and CookieJar hold afterwards. A
 * refusal shows up as alertMessage text with the screen left open. Each test makes its own account
 * with StandIn.newAccount, so no two tests share an email.
 */
package com.elbenia.neo.mobile.activity;

import static com.elbenia.neo.android.StandIn.alertMessage;
import static com.elbenia.neo.android.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elbenia.android.naruto.R;
import com.elbenia.neo.android.StandIn;
import com.elbenia.neo.android.api.tasks.GetAuthTokenTask;
import com.elbenia.neo.android.types.AuthToken;
import com.elbenia.neo.android.types.UserCredentials;
import com.elbenia.neo.android.util.CookieJar;
import com.elbenia.neo.android.util.PreferencesStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Log in, sign up and log out, through the screens and tasks against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The login and sign-up screens use the same field and button ids, so one helper fills in and
	 * submits either one.
	 */
	private static void submit(Activity screen, String email, String password) {
		((EditText) screen.findViewById(R.id.login_field)).setText(email);
		((EditText) screen.findViewById(R.id.password_field)).setText(password);
		// The click only starts the request, so callers must wait before reading any results.
		screen.findViewById(R.id.okay_button).performClick();
	}

	@Test
	public void goodPasswordStoresCredentialsAndReturns258() {
		String email = StandIn.newAccount("secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(login, email, "secret");
		// The screen finishes only after the reply has been handled, so the result code is read
		// after waiting.
		waitFor(login::isFinishing);
		assertEquals(258, shadowOf(login).getResultCode());
		UserCredentials credentials = PreferencesStore.getCredentials();
		assertEquals(email, credentials.getUserName());
		// A freshly created account has no membership bits, so bit 2 is clear.
		assertFalse(credentials.hasUserMembership(2));
	}

	@Test
	public void refusedLoginClearsCredentialsAndShowsServerMessageAndTheServerLogsOut() {
		String email = StandIn.newAccount("secret");
		// Logs in first, so there is a live session for the refused attempt to end.
		StandIn.logIn(email, "secret");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(login, email, "wrong");
		// The refusal text comes from the server reply and is shown unchanged. The screen stays
		// open, and the stored credentials are cleared.
		assertEquals("Incorrect email or password.", alertMessage());
		assertFalse(PreferencesStore.isLoggedIn());
		assertFalse(login.isFinishing());

		// A one-slot array lets the listener lambda hand back the token, and waitFor polls until
		// that slot is set.
		AuthToken[] token = new AuthToken[1];
		GetAuthTokenTask task = new GetAuthTokenTask(login);
		task.setOnCompleteListener((t, authToken) -> token[0] = authToken);
		task.execute();
		waitFor(() -> token[0] != null);
		// The token is invalid, which shows that the refused login also ended the earlier session
		// on the server.
		assertFalse(token[0].isValid());
	}

	@Test
	public void emptyFieldsReachTheServerWhichRefuses() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Empty strings are not caught on the client: they are sent, and the refusal comes from
		// the reply.
		submit(login, "", "");
		assertEquals("Incorrect email or password.", alertMessage());
		assertFalse(login.isFinishing());
	}

	@Test
	public void signUpFromLogInCreatesUnpaidAccountAndPassesResultBack() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.sign_up_button).performClick();
		// Sign-up is started for a result, so LoginActivity can pass its outcome on.
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(SignupActivity.class.getName(), started.getComponent().getClassName());

		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, started).setup().get();
		String email = StandIn.newEmail();
		submit(signup, email, "pw");
		waitFor(signup::isFinishing);
		assertEquals(258, shadowOf(signup).getResultCode());
		assertEquals(email, PreferencesStore.getCredentials().getUserName());
		// New accounts are stored with membership 0.
		assertEquals(0, PreferencesStore.getCredentials().getUserMembership());

		// Delivering 258 to LoginActivity makes it finish with the same code, so a caller of login
		// treats a sign-up like a login.
		shadowOf(login).receiveResult(started, 258, null);
		assertTrue(login.isFinishing());
		assertEquals(258, shadowOf(login).getResultCode());
	}

	@Test
	public void refusedSignUpShowsServerMessage() {
		String email = StandIn.newAccount("pw");
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		submit(signup, email, "pw");
		// Reusing an existing email is refused, the server's text is shown, and the screen stays
		// open.
		assertEquals("An account with this email already exists.", alertMessage());
		assertFalse(signup.isFinishing());
	}

	@Test
	public void logOutClearsCredentialsAndCookiesAndReturns259() {
		String email = StandIn.newAccount("pw");
		StandIn.logIn(email, "pw");
		// Precondition: logIn leaves session cookies in the jar, so their removal below means
		// something.
		assertFalse(CookieJar.get().getCookieManager().getCookieStore().getCookies().isEmpty());

		LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		logout.findViewById(R.id.okay_button).performClick();
		waitFor(logout::isFinishing);
		// 259 is the logout result, and both the stored credentials and the cookies must be gone
		// by then.
		assertEquals(259, shadowOf(logout).getResultCode());
		assertFalse(PreferencesStore.isLoggedIn());
		assertTrue(CookieJar.get().getCookieManager().getCookieStore().getCookies().isEmpty());
	}
}
