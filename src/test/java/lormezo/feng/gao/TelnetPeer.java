package lormezo.feng.gao;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A telnet peer on 127.0.0.1 that answers as a shell would: it asks to echo, echoes what it gets,
 * completes "ech" to "echo" on a tab, recalls the last line on ESC [ A, asks for a password on
 * "login", and answers "echo WORDS" with the words.
 */
class TelnetPeer implements Closeable {
	static final String GREETING = "\u001b[1;32mWelcome\u001b[0m\r\n$ ";

	/** Every byte the client sent, one char each. */
	final StringBuffer received = new StringBuffer();
	/** Each line the client entered. */
	final List<String> lines = new CopyOnWriteArrayList<String>();
	private final ServerSocket server;
	private final Thread thread;
	private volatile Socket client;

	TelnetPeer() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		thread = new Thread(this::serve, "peer");
		thread.setDaemon(true);
		thread.start();
	}

	int port() {
		return server.getLocalPort();
	}

	/** Sets this peer as the host in the preferences file and starts the activity. */
	ActivityController<MainActivity> start() throws IOException {
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("preferences", Context.MODE_PRIVATE)) {
			out.write(("127.0.0.1$" + port() + "$").getBytes(StandardCharsets.UTF_8));
		}
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Starts the activity and connects it through its menu. */
	MainActivity connect() throws IOException {
		return connect(start().get());
	}

	static MainActivity connect(MainActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.connect_menu_item);
		waitFor(() -> screen(activity).contains("Welcome"));
		return activity;
	}

	static String screen(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.text1)).getText().toString().replace('\u00a0', ' ');
	}

	static void waitFor(BooleanSupplier condition) {
		// Robolectric's clock stands still here, so the time is counted in steps of 20 ms
		for (int step = 0; !condition.getAsBoolean(); step++) {
			if (step == 250)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
		if (client != null)
			client.close();
		// the listening socket is closed for good once the thread has left accept
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void serve() {
		try (Socket socket = server.accept()) {
			client = socket;
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			out.write(new byte[] {(byte) 255, (byte) 251, 1}); // IAC WILL ECHO
			send(out, GREETING);
			StringBuilder line = new StringBuilder();
			int b;
			while ((b = in.read()) >= 0) {
				received.append((char) b);
				if (b == '\n') {
					send(out, "\r\n" + answer(line.toString()));
					lines.add(line.toString());
					line.setLength(0);
				} else if (b == '\t') {
					String completion = "echo".startsWith(line.toString()) ? "echo".substring(line.length()) : "\u0007";
					line.append(completion.replace("\u0007", ""));
					send(out, completion);
				} else if (b == 0x7f) {
					line.setLength(Math.max(0, line.length() - 1));
					send(out, "\b \b");
				} else if (b == 0x1b) {
					received.append((char) in.read()).append((char) (b = in.read()));
					String last = lines.isEmpty() ? "" : lines.get(lines.size() - 1);
					if (b == 'A' && !last.isEmpty()) {
						line.setLength(0);
						line.append(last);
						send(out, last);
					} else {
						send(out, "^[[" + (char) b);
					}
				} else if (b == 3) {
					line.setLength(0);
					out.write(255); // IAC, then DM as urgent data, as telnetd does
					socket.sendUrgentData(242);
					send(out, "^C\r\n$ ");
				} else if (b == 255) {
					received.append((char) in.read()).append((char) in.read());
				} else if (b != '\r') {
					line.append((char) b);
					send(out, String.valueOf((char) b));
				}
			}
		} catch (IOException e) {
		}
	}

	private static String answer(String line) {
		if (line.equals("login"))
			return "Password: ";
		if (line.startsWith("echo"))
			return line.substring(4).trim() + "\r\n$ ";
		return line.isEmpty() || line.equals("clear") ? "$ " : line + ": command not found\r\n$ ";
	}

	private static void send(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}
}
