/*
 * Resolves the app's launcher activities from its manifest and opens the matching one with
 * Robolectric. It then lets queued main-thread and background work settle before reading the
 * screen. A recursive walk prints the view tree, naming each kind of widget, and the window is
 * drawn into a bitmap sized from the decor view.
 */
package com.elbenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric is this app's host here, and this class does the host's part. It starts
 * the program whose launcher's label or class holds -Dstart.program (the app when empty) through
 * its manifest, follows a launcher that hands on to another screen, prints what the user sees and
 * writes a picture of the window to target/start-SCREEN.png. Run it with ./start.sh; it is no test
 * and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Lowercased, like the class and label text it is matched against, so the match ignores
		// case.
		String program = System.getProperty("start.program", "").toLowerCase();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		Intent launch = null;
		for (ResolveInfo info : pm.queryIntentActivities(main, 0)) {
			// The class name and label are joined, so the property can match either one.
			String name = info.activityInfo.name + " " + info.loadLabel(pm);
			// The first match wins; the null check skips any later matches.
			if (launch == null && name.toLowerCase().contains(program)) {
				launch = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
			}
		}
		Activity screen = open(launch);
		// A launcher that starts another screen and finishes is followed once; a screen that stays
		// open is kept as it is.
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (screen.isFinishing() && next != null) {
			screen = open(next);
		}
		// 100 rounds of idling the main looper with a 20 ms sleep, about two seconds, so posts
		// from background threads get run.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
		// Printing starts at the content view, which leaves out the system decor around it.
		print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
		View decor = screen.getWindow().getDecorView();
		// Drawn at the decor's laid-out size, which setup gave it.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		File file = new File("target/start-" + screen.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: " + file.getAbsolutePath());
	}

	/**
	 * setup takes the activity through create, start and resume with the given intent.
	 */
	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void print(View view, String indent) {
		// An invisible view also hides its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Order matters: EditText and Button are TextViews, so they are tested before the plain
		// TextView case. An empty TextView prints nothing.
		if (view instanceof ImageButton) {
			System.out.println(indent + "[image button: " + view.getContentDescription() + "]");
		} else if (view instanceof EditText) {
			System.out.println(indent + "[field: " + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
		} else if (view instanceof Button) {
			System.out.println(indent + "[button: " + ((Button) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof Spinner) {
			System.out.println(indent + "[dropdown: " + ((Spinner) view).getSelectedItem() + "]");
		} else if (view instanceof WebView) {
			System.out.println(indent + "[web page: " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
		} else if (view instanceof ViewGroup) {
			// Only groups that no case above matched are walked into.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
