/*
 * Tests tab completion and history recall against the TelnetPeer shell, checking the input box,
 * the screen and the exact bytes the client sent.
 */
package lormezo.feng.gao;

import static lormezo.feng.gao.SessionTest.send;
import static lormezo.feng.gao.TelnetPeer.screen;
import static lormezo.feng.gao.TelnetPeer.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompletionTest {
	@Test
	public void tabCompletesIntoTheInputBoxAndSendOnlyEntersIt() throws Exception {
		try (TelnetPeer peer = new TelnetPeer()) {
			MainActivity activity = peer.connect();
			EditText input = activity.findViewById(R.id.msg2send);
			input.setText("ech");
			activity.findViewById(R.id.tabButton).performClick();
			waitFor(() -> input.getText().toString().equals("echo"));
			// The peer's completion reply goes into the input box, not onto the transcript.
			assertFalse(screen(activity).contains("echo"));

			send(activity, "echo");
			waitFor(() -> screen(activity).endsWith("echo\n\n$ "));
			// The peer already holds "echo" in its line buffer, so sending the unchanged completed
			// line adds only the line end after "ech\t".
			assertTrue(peer.received.toString().endsWith("ech\t\r\n"));

			input.setText("ech");
			activity.findViewById(R.id.tabButton).performClick();
			waitFor(() -> input.getText().toString().equals("echo"));
			send(activity, "echo other");
			waitFor(() -> peer.lines.contains("echo other"));
			// Changing the completed text makes the client send four DELs, one per char of "echo",
			// which empties the peer's buffer before the whole new line goes.
			assertTrue(peer.received.toString().endsWith("ech\t\u007f\u007f\u007f\u007fecho other\r\n"));
		}
	}

	@Test
	public void upAndDownRecallThroughTheRemoteHistory() throws Exception {
		try (TelnetPeer peer = new TelnetPeer()) {
			MainActivity activity = peer.connect();
			EditText input = activity.findViewById(R.id.msg2send);
			activity.findViewById(R.id.upButton).performClick();
			// With no line entered yet, the peer has nothing to recall and prints the escape as
			// text.
			waitFor(() -> screen(activity).endsWith("^[[A"));

			send(activity, "echo hi");
			waitFor(() -> screen(activity).endsWith("hi\n$ "));
			activity.findViewById(R.id.upButton).performClick();
			waitFor(() -> input.getText().toString().equals("echo hi"));
			waitFor(() -> peer.received.toString().endsWith("\u001b[A"));

			activity.findViewById(R.id.downButton).performClick();
			waitFor(() -> peer.received.toString().endsWith("\u001b[B"));
			// The peer acts only on ESC [ A, so the down key comes back printed as text.
			waitFor(() -> screen(activity).endsWith("^[[B"));
		}
	}
}
