/*
 * Checks the telnet settings dialog: what it saves to the preferences and hostnames files and
 * when, how a fresh start reads them back, and how remembered hosts are offered and removed. Each
 * test opens the dialog from the menu and finds the host and port fields by their position among
 * the dialog view's children.
 */
package lormezo.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private MainActivity activity;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void hostAndPortAreSavedOnOkOnlyAndReadBackOnAFreshStart() throws Exception {
		AlertDialog dialog = openSettings();
		assertEquals("", host(dialog).getText().toString());
		// A fresh start with nothing saved shows an empty host and port 23.
		assertEquals("23", port(dialog).getText().toString());
		host(dialog).setText("example.org");
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		// Cancel writes nothing, so no preferences file exists yet.
		assertFalse(new File(activity.getFilesDir(), "preferences").exists());

		save("example.org", "0");
		// A port of 0 is not kept: the dialog falls back to 23.
		assertEquals("23", port(openSettings()).getText().toString());
		save("example.org", "not a port");
		// A port that is not a number is saved as 23; the file holds the host and the port, each
		// followed by $.
		assertEquals("example.org$23$", read("preferences"));
		save("example.org", "2323");
		assertEquals("example.org$2323$", read("preferences"));

		// A new activity reads the saved values back from the file.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		dialog = openSettings();
		assertEquals("example.org", host(dialog).getText().toString());
		assertEquals("2323", port(dialog).getText().toString());
	}

	@Test
	public void theDropDownOffersTheRememberedHosts() throws Exception {
		save("first.example", "23");
		save("second.example", "23");
		// Hosts are remembered one per line, newest first.
		assertEquals("second.example\nfirst.example\n", read("hostnames"));

		CComboBox host = host(openSettings());
		// Tapping the field shows every remembered host, not just those matching its text.
		host.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.isPopupShowing());
		assertEquals("[second.example, first.example]", entries(host.getAdapter()));
	}

	@Test
	public void removeAsksFirstThenDropsTheHost() throws Exception {
		save("first.example", "23");
		save("second.example", "23");
		AlertDialog settings = openSettings();
		CComboBox host = host(settings);
		click(settings, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_remove), shadowOf(confirm).getMessage());
		// Remove opens a confirmation on top and leaves the settings dialog open.
		assertTrue(settings.isShowing());

		click(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals("", host.getText().toString());
		// Confirming empties the field and drops the host it showed, the one saved last, from the
		// list.
		assertEquals("[first.example]", entries(host.getAdapter()));
		click(settings, AlertDialog.BUTTON_POSITIVE);
		// The hostnames file reflects the removal once the settings are confirmed with OK.
		assertEquals("first.example\n", read("hostnames"));
	}

	private AlertDialog openSettings() {
		shadowOf(activity).clickMenuItem(R.id.telnet_menu_item);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void save(String host, String port) {
		AlertDialog dialog = openSettings();
		host(dialog).setText(host);
		port(dialog).setText(port);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static CComboBox host(AlertDialog dialog) {
		return (CComboBox) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
	}

	private static EditText port(AlertDialog dialog) {
		return (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(3);
	}

	private String read(String file) throws Exception {
		return new String(Files.readAllBytes(new File(activity.getFilesDir(), file).toPath()), "UTF-8");
	}

	/**
	 * Formats the entries as List.toString does, giving "[]" for an empty adapter.
	 */
	static String entries(ListAdapter adapter) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			text.append(i == 0 ? "" : ", ").append(adapter.getItem(i));
		return "[" + text + "]";
	}
}
