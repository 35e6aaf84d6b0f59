/*
 * Serves both as a command-line tool and as a one-test Robolectric class. main runs start()
 * through JUnit and exits with 0 or 1. start() fills the preferences, launches BoxActivity and
 * lets it run for three seconds, then prints each box's shown texts and saves the window as
 * target/screen.png. BoxActivityTest reuses idle() and texts().
 */
package eu.dorvafen.blumobile;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// starts BoxActivity under Robolectric with the settings given as system properties
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("bluMobilePrefsFile", 0).edit();
		for (String key : new String[] {"server", "login", "password", "organization", "carPlate"}) {
			// Only properties that are set are written; an unset one leaves its key untouched.
			if (System.getProperty(key) != null) {
				editor.putString(key, System.getProperty(key));
			}
		}
		// Boolean.getBoolean is true only when the property equals "true", ignoring case, so an
		// absent property gives false.
		editor.putBoolean("showNotActive", Boolean.getBoolean("showNotActive")).commit();

		BoxActivity activity = Robolectric.buildActivity(BoxActivity.class).setup().get();
		// Three seconds of looper time for the first download to finish and the grid to fill.
		idle(3000);
		for (int i = 0; i < activity.mainGrid.getChildCount(); i++) {
			System.out.println(texts((ViewGroup) activity.mainGrid.getChildAt(i)));
		}
		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		// The native graphics mode on the class is what makes draw() put real pixels into the
		// bitmap.
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// let the main looper run
	static void idle(long millis) throws InterruptedException {
		// Runs queued main-thread work again and again until the time is up, because background
		// work keeps posting results. A single idle() would run only what is queued at that
		// moment.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	// the shown texts of a box
	static String texts(ViewGroup box) {
		String texts = "";
		for (int i = 0; i < box.getChildCount(); i++) {
			if (box.getChildAt(i).isShown()) {
				// Every child is cast to TextView and hidden ones, such as a GONE humidity line,
				// are skipped. Each kept text ends with " | ", which is why the tests match
				// patterns like "Freezer | ... | ".
				texts += ((TextView) box.getChildAt(i)).getText() + " | ";
			}
		}
		return texts;
	}
}
