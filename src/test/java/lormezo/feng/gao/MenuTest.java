/*
 * Checks the options menu, the transcript's long-press menu and what survives an activity
 * recreation, clicking through Robolectric and idling the main looper so posted UI work runs
 * before each check. The menu helper reads the window's options menu by reflection, so titles and
 * visibility are checked as the activity last set them. TelnetPeer supplies a live host where a
 * session is needed; the other tests build the activity without one.
 */
package lormezo.feng.gao;

import static lormezo.feng.gao.SettingsTest.entries;
import static lormezo.feng.gao.TelnetPeer.screen;
import static lormezo.feng.gao.TelnetPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Test
	public void theMenuOffersConnectOrDisconnectByTheSessionStatus() throws Exception {
		try (TelnetPeer peer = new TelnetPeer()) {
			MainActivity activity = peer.start().get();
			shadowOf(Looper.getMainLooper()).idle();
			// Before connecting only Connect is visible; the string gives Connect's visibility,
			// then Disconnect's.
			assertEquals("true false", connectAndDisconnectShown(activity));
			TelnetPeer.connect(activity);
			waitFor(() -> connectAndDisconnectShown(activity).equals("false true"));
			peer.close();
			// Closing the peer ends the session from the far side, and the menu goes back to
			// offering Connect.
			waitFor(() -> connectAndDisconnectShown(activity).equals("true false"));
		}
	}

	@Test
	public void keysItemTogglesThePanelAndItsTitle() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View keys = activity.findViewById(R.id.keysLayout);
		clickMenuItem(activity, R.id.keys_menu_item);
		assertEquals(View.VISIBLE, keys.getVisibility());
		// The title names the next action, so with the panel shown it offers to hide it.
		assertEquals(activity.getString(R.string.keys_off), title(activity, R.id.keys_menu_item));
		clickMenuItem(activity, R.id.keys_menu_item);
		assertEquals(View.GONE, keys.getVisibility());
		assertEquals(activity.getString(R.string.keys_on), title(activity, R.id.keys_menu_item));
	}

	@Test
	public void stickyKeyboardItemFlipsWithAToastAndItsTitle() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickMenuItem(activity, R.id.stickykeyboard_menu_item);
		// Sticky keyboard starts on: the first click turns it off, and the toast and title follow.
		assertEquals(activity.getString(R.string.msg_sticky_off), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.stickykeyboard_on), title(activity, R.id.stickykeyboard_menu_item));
		clickMenuItem(activity, R.id.stickykeyboard_menu_item);
		assertEquals(activity.getString(R.string.msg_sticky_on), ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.stickykeyboard_off), title(activity, R.id.stickykeyboard_menu_item));
	}

	@Test
	public void transcriptContextMenuCopiesAndOffersTheOtherFontSize() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView transcript = activity.findViewById(R.id.text1);
		transcript.setText("hello");
		// The second entry names the font size not in use, so at the normal size it reads Big
		// font.
		assertEquals("[Copy, Big font]", longPress(transcript));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		// Item 1 switches the transcript to 20 and, picked again, back to 14.
		assertEquals(20f, transcript.getTextSize(), 0f);
		assertEquals("[Copy, Normal font]", longPress(transcript));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
		assertEquals(14f, transcript.getTextSize(), 0f);

		longPress(transcript);
		// Item 0 copies the transcript's text to the clipboard.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", clipboard.getText().toString());
	}

	@Test
	public void aboutShowsTheDetailsWithAClickableLink() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickMenuItem(activity, R.id.about_menu_item);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		TextView details = (TextView) ((ViewGroup) shadowOf(about).getView()).getChildAt(0);
		Spanned text = (Spanned) details.getText();
		// The about text holds exactly one link, and LinkMovementMethod is what makes it respond
		// to taps.
		assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
		assertTrue(details.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void premiumOpensTheStorePage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		clickMenuItem(activity, R.id.premium_menu_item);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store page is opened through a market: URI naming the premium package.
		assertEquals("market://details?id=lormezoPremium.feng.gao", intent.getDataString());
	}

	@Test
	public void rotationKeepsTheSessionAndTheScreenSettings() throws Exception {
		try (TelnetPeer peer = new TelnetPeer()) {
			ActivityController<MainActivity> controller = peer.start();
			MainActivity before = TelnetPeer.connect(controller.get());
			clickMenuItem(before, R.id.keys_menu_item);
			clickMenuItem(before, R.id.stickykeyboard_menu_item);
			longPress(before.findViewById(R.id.text1));
			ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
			File preferences = new File(before.getFilesDir(), "preferences");
			// With the file deleted, the one read below must have been written again while the
			// activity was recreated.
			assertTrue(preferences.delete());

			MainActivity after = controller.recreate().get();
			assertNotSame(before, after);
			// The rewritten file keeps the host$port$ form with the same host and port.
			assertEquals("127.0.0.1$" + peer.port() + "$", new String(Files.readAllBytes(preferences.toPath()), "UTF-8"));
			shadowOf(Looper.getMainLooper()).idle();
			// The session, the transcript, the keys panel, the big font and the sticky keyboard
			// setting all carry over to the new activity.
			assertTrue(after.getConnectionStatus());
			assertTrue(screen(after).contains("Welcome"));
			assertEquals(View.VISIBLE, after.findViewById(R.id.keysLayout).getVisibility());
			assertEquals(20f, ((TextView) after.findViewById(R.id.text1)).getTextSize(), 0f);
			assertEquals(after.getString(R.string.stickykeyboard_on), title(after, R.id.stickykeyboard_menu_item));
			assertEquals("false true", connectAndDisconnectShown(after));

			clickMenuItem(after, R.id.telnet_menu_item);
			ViewGroup settings = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			// The settings dialog's children at 1 and 3 are the host and port fields, filled from
			// the kept values.
			assertEquals("127.0.0.1", ((TextView) settings.getChildAt(1)).getText().toString());
			assertEquals("" + peer.port(), ((TextView) settings.getChildAt(3)).getText().toString());
		}
	}

	private static void clickMenuItem(MainActivity activity, int id) {
		// Idling runs whatever the click posted to the main looper before the caller checks the
		// result.
		shadowOf(activity).clickMenuItem(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String longPress(View view) {
		view.performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the entries of the list dialog the long press opened, as "[a, b]".
		return entries(ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter());
	}

	/** The options menu as the window last prepared it. */
	private static Menu menu(MainActivity activity) {
		// getPanelState is not public, so it is reached by reflection; the panel state's menu
		// field keeps the items with the titles and visibility last set on them.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
			ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	private static String title(MainActivity activity, int id) {
		return menu(activity).findItem(id).getTitle().toString();
	}

	private static String connectAndDisconnectShown(MainActivity activity) {
		Menu menu = menu(activity);
		// Yields "true false", "false true" and the like, with Connect first.
		return menu.findItem(R.id.connect_menu_item).isVisible() + " " + menu.findItem(R.id.disconnect_menu_item).isVisible();
	}
}
