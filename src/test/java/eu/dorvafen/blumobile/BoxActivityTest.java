/*
 * Runs BoxActivity under Robolectric against a local DevicesService that serves stubs/devices.xml,
 * with a fresh server for each test, and checks the tiles it shows. Each test calls start() to
 * write the preferences and build the activity. It then polls the main looper through boxes()
 * until enough tiles appear, reading each tile's shown texts as one string. tearDown cancels the
 * activity's timer before stopping the server, so every test must call start() at least once, or
 * activity stays null there.
 */
package eu.dorvafen.blumobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.DevicesService;

@RunWith(RobolectricTestRunner.class)
public class BoxActivityTest {
	HttpServer server;
	ActivityController<BoxActivity> controller;
	BoxActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which start() reads back to build the server
		// URL.
		server = DevicesService.start(new File("stubs/devices.xml"), 0);
		// nodelist is static and outlives each activity, so it is cleared here to keep one test's
		// readings out of the next, such as the empty PDF check.
		BoxActivity.nodelist = null;
	}

	@After
	public void tearDown() {
		activity.timer.cancel();
		server.stop(0);
	}

	// start BoxActivity as demo with these settings
	private void start(boolean showNotActive, String... settings) {
		// When start() runs twice in one test, this stops the earlier activity's timer from
		// continuing to download.
		if (activity != null) {
			activity.timer.cancel();
		}
		SharedPreferences.Editor editor = preferences().edit().clear()
				.putString("server", "http://127.0.0.1:" + server.getAddress().getPort())
				.putString("login", "demo").putString("password", "secret")
				.putBoolean("showNotActive", showNotActive);
		// Extra settings come as key, value pairs and overwrite the defaults above; for example
		// ("password", "wrong") replaces secret.
		for (int i = 0; i < settings.length; i += 2) {
			editor.putString(settings[i], settings[i + 1]);
		}
		editor.commit();
		controller = Robolectric.buildActivity(BoxActivity.class).setup();
		activity = controller.get();
	}

	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("bluMobilePrefsFile", 0);
	}

	// the texts of each box, once the expected number show or after five seconds
	private List<String> boxes(int expected) throws Exception {
		// Up to 500 rounds of about 10 ms each, so roughly five seconds. An expected count of 0
		// never ends the wait early, which suits tests where no box should appear.
		for (int i = 0; i < 500 && (expected == 0 || activity.mainGrid.getChildCount() < expected); i++) {
			Start.idle(10);
		}
		// The extra 300 ms gives boxes beyond the expected count time to arrive, so the callers'
		// size checks can catch too many.
		Start.idle(300);
		List<String> boxes = new ArrayList<String>();
		for (int i = 0; i < activity.mainGrid.getChildCount(); i++) {
			boxes.add(Start.texts((ViewGroup) activity.mainGrid.getChildAt(i)));
		}
		return boxes;
	}

	// the one box shown starts with this label
	private void showsOnly(String label) throws Exception {
		List<String> boxes = boxes(1);
		assertEquals(1, boxes.size());
		assertTrue(boxes.get(0), boxes.get(0).startsWith(label + " | "));
	}

	@Test
	public void turnsToLandscape() {
		start(false);
		// Robolectric starts in portrait, where the grid has two columns.
		assertEquals(2, activity.mainGrid.getColumnCount());
		assertTrue(activity.pdfButton.isShown() && activity.settingsButton.isShown());
		float width = BoxActivity.boxWidth;

		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(3, activity.mainGrid.getColumnCount());
		// boxWidth is static and recomputed on the change, and the delta of 1 demands a real
		// change rather than rounding.
		assertNotEquals(width, BoxActivity.boxWidth, 1);
	}

	@Test
	public void showsFreshReadings() throws Exception {
		start(true);
		// the next download updates Old van, which has no t
		activity.doAsynchronousTask.run();
		List<String> boxes = boxes(3);
		assertEquals(3, boxes.size());
		assertTrue(boxes.get(1), boxes.get(1).matches("Old van \\| .+ \\| -- \\| min 0.0 \\| max 10.0 \\| "));

		// 6 hours before each download, not before the start
		Thread.sleep(1000);
		// With showNotActive false the inactive Old van is hidden, leaving two boxes.
		start(false);
		boxes = boxes(2);
		assertEquals(2, boxes.size());
		// Freezer has no humidity, so its text ends right after max.
		assertTrue(boxes.get(0), boxes.get(0).matches("Freezer \\| \\d\\d:\\d\\d:\\d\\d \\| -18.5 °C \\| min -25.0 \\| max -15.0 \\| "));
		assertTrue(boxes.get(1), boxes.get(1).matches("Cooler \\| \\d\\d:\\d\\d:\\d\\d \\| 4.5 °C \\| min 2.0 \\| max 8.0 \\| 55.0 % \\| "));
	}

	@Test
	public void filtersByOrganizationAndHub() throws Exception {
		// Each start() clears all settings, so only one filter is active at a time, and each one
		// must leave a single hub.
		start(false, "organization", "Bolt");
		showsOnly("Cooler");
		start(false, "carPlate", "#h2");
		showsOnly("Cooler");
		start(false, "carPlate", "ab123cd");
		showsOnly("Freezer");
	}

	@Test
	public void wrongPasswordShowsNoBoxes() throws Exception {
		Throwable[] crash = {null};
		// A crash on a background thread would not fail the test by itself, so the handler records
		// it for the assertNull below.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		start(false, "password", "wrong");
		assertEquals(0, boxes(0).size());
		assertNull(crash[0]);
	}

	@Test
	public void settingsAreSavedAndUsed() throws Exception {
		start(false, "organization", "Acme");
		showsOnly("Freezer");
		activity.settingsButton.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// cancel() returns false when the task has no runs pending, which shows that pausing
		// already stopped it.
		controller.pause();
		assertFalse(activity.doAsynchronousTask.cancel());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// the time a user takes to type: the download that onPause started ends
		Start.idle(1000);
		EditText organization = settings.findViewById(R.id.organization);
		assertEquals("Acme", organization.getText().toString());
		organization.setText("");
		((EditText) settings.findViewById(R.id.login)).setText("fleet");
		((EditText) settings.findViewById(R.id.password)).setText("trucks");
		settings.findViewById(R.id.saveButton).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("fleet", preferences().getString("login", null));
		assertFalse(preferences().contains("organization"));

		// On resume the activity must read the preferences again; with the new login the stub
		// serves another account, whose single box is Truck.
		controller.resume();
		showsOnly("Truck");
	}

	@Test
	public void pdfOfLoadedReadings() throws Exception {
		// Built before any start(), while setUp has left nodelist null.
		PdfActivity empty = Robolectric.buildActivity(PdfActivity.class).setup().get();
		File file = new File(empty.getExternalFilesDir(null), "report.pdf");
		assertFalse(file.exists());
		assertEquals("No readings loaded yet", empty.message.getText().toString());

		start(false);
		boxes(2);
		activity.pdfButton.performClick();
		PdfActivity pdf = Robolectric.buildActivity(PdfActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Saved to " + file, pdf.message.getText().toString());
		String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(content.startsWith("%PDF"));
		// The ° sign survives because the file is read back as Latin-1, the charset it was written
		// in.
		assertTrue(content, content.contains("(Freezer  ") && content.contains("  -18.5 °C") && content.contains("(Cooler  ") && content.contains("  4.5 °C"));
		// each xref entry points at its object
		int xref = content.indexOf("xref\n0 6\n");
		assertTrue(content.endsWith("startxref\n" + xref + "\n%%EOF\n"));
		for (int i = 1; i < 6; i++) {
			// xref + 9 skips "xref\n0 6\n", and entries are 20 bytes each, so entry i begins at
			// xref + 9 + 20i and its first 10 characters are the offset, which must land on "i 0
			// obj".
			assertTrue(content.startsWith(i + " 0 obj", Integer.parseInt(content.substring(xref + 9 + 20 * i, xref + 19 + 20 * i))));
		}
	}
}
