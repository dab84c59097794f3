package lormezo.feng.gao;

import static lormezo.feng.gao.TelnetPeer.screen;
import static lormezo.feng.gao.TelnetPeer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private TelnetPeer peer;

	@Before
	public void startPeer() throws Exception {
		peer = new TelnetPeer();
	}

	@After
	public void stopPeer() throws Exception {
		peer.close();
	}

	@Test
	public void connectClearsTheScreenAndShowsTheGreeting() throws Exception {
		MainActivity activity = peer.start().get();
		((TextView) activity.findViewById(R.id.text1)).setText("old text");
		shadowOf(activity).clickMenuItem(R.id.connect_menu_item);
		waitFor(() -> screen(activity).contains("Welcome"));
		assertFalse(screen(activity).contains("old text"));
		assertTrue(activity.getConnectionStatus());
		// the client accepted the server's WILL ECHO
		waitFor(() -> peer.received.indexOf("\u00ff\u00fd\u0001") >= 0);
	}

	@Test
	public void connectWithABlankHostAsksForOne() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.connect_menu_item);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.need_ip), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getConnectionStatus());
	}

	@Test
	public void aFailedConnectShowsTheReason() throws Exception {
		MainActivity activity = peer.start().get();
		peer.close();
		shadowOf(activity).clickMenuItem(R.id.connect_menu_item);
		waitFor(() -> screen(activity).contains("Connection refused"));
		assertFalse(activity.getConnectionStatus());
	}

	@Test
	public void outputShowsColoursAndAPasswordPromptHidesTheInput() throws Exception {
		MainActivity activity = peer.connect();
		Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.text1)).getText();
		assertEquals(Typeface.BOLD, text.getSpans(0, text.length(), StyleSpan.class)[0].getStyle());
		assertEquals(1, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);

		EditText input = activity.findViewById(R.id.msg2send);
		send(activity, "login");
		waitFor(() -> screen(activity).endsWith("Password: \n"));
		assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
		send(activity, "secret");
		waitFor(() -> screen(activity).contains("secret: command not found"));
		assertTrue(input.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		send(activity, "echo <b> & c");
		waitFor(() -> screen(activity).contains("\n<b> & c\n"));
	}

	@Test
	public void linesGoByButtonDoneAndEnterButNotShiftEnter() throws Exception {
		MainActivity activity = peer.connect();
		EditText input = activity.findViewById(R.id.msg2send);
		send(activity, "echo one");
		input.setText("echo two");
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		input.setText("echo three");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		input.setText("echo four");
		input.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, KeyEvent.META_SHIFT_ON));
		send(activity, "");
		waitFor(() -> peer.lines.size() == 4);
		assertEquals("[echo one, echo two, echo three, ]", peer.lines.toString());

		waitFor(() -> screen(activity).contains("three"));
		send(activity, "clear");
		assertFalse(screen(activity).contains("Welcome"));
		waitFor(() -> peer.lines.contains("clear"));
	}

	@Test
	public void interruptSendsControlC() throws Exception {
		MainActivity activity = peer.connect();
		shadowOf(activity).clickMenuItem(R.id.interupt_menu_item);
		waitFor(() -> screen(activity).endsWith("^C\n$ "));
	}

	@Test
	public void disconnectErasesThePendingTabAndEndsTheSession() throws Exception {
		MainActivity activity = peer.connect();
		EditText input = activity.findViewById(R.id.msg2send);
		input.setText("ech");
		activity.findViewById(R.id.tabButton).performClick();
		waitFor(() -> input.getText().toString().equals("echo"));

		shadowOf(activity).clickMenuItem(R.id.disconnect_menu_item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getConnectionStatus());

		shadowOf(activity).clickMenuItem(R.id.disconnect_menu_item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !activity.getConnectionStatus());
		waitFor(() -> peer.received.toString().endsWith("ech\t\u007f\u007f\u007f\u007f"));
	}

	static void send(MainActivity activity, String line) {
		((EditText) activity.findViewById(R.id.msg2send)).setText(line);
		activity.findViewById(R.id.sendButton).performClick();
	}
}
