// Replacement for the maker's native telnet SDK, which can't be had: a small telnet client over a
// java.net.Socket, with only the calls that the app makes.
package mobiletelnetsdk.feng.gao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class TelnetAPIs {
	// telnet commands and options (RFC 854, 857, 858)
	private static final int IAC = 255;
	private static final int DONT = 254;
	private static final int DO = 253;
	private static final int WONT = 252;
	private static final int WILL = 251;
	private static final int SB = 250;
	private static final int SE = 240;
	private static final int ECHO = 1;
	private static final int SUPPRESS_GO_AHEAD = 3;

	// internal commands, as the app numbers them
	private static final int LOGOUT = 1;
	private static final int INTERUPT = 2;
	private static final int ARROW_UP = 3;
	private static final int ARROW_DN = 4;
	private static final int CONSOLE_CLS = 5;
	private static final int CMD_TAB = 6;

	// where the reader stands in the peer's byte stream
	private static final int IN_DATA = 0;
	private static final int IN_COMMAND = 1;
	private static final int IN_OPTION = 2;
	private static final int IN_SUBNEGOTIATION = 3;
	private static final int IN_SUBNEGOTIATION_COMMAND = 4;

	private static final int CONNECT_TIMEOUT = 10000;
	// a reply goes on for as long as more bytes come within this pause (ms)
	private static final int REPLY_PAUSE = 100;
	private static final int MAX_REPLY = 65536;

	private static volatile TelnetNotification s_handler;
	private static volatile Socket s_socket;
	private static int s_state;
	private static int s_command;

	public static void TelnetSetDataHandler(TelnetNotification handler) {
		s_handler = handler;
	}

	public static void TelnetInit(String host, int port) {
		Socket old = s_socket;
		s_socket = null;
		close(old);
		s_state = IN_DATA;
		Socket socket = new Socket();
		try {
			// the IAC before a server's urgent DM (after Ctrl-C) then stays in the stream
			socket.setOOBInline(true);
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			s_socket = socket;
			s_handler.notificationConnectionStatus(1);
		} catch (IOException e) {
			s_socket = null;
			s_handler.notificationHandler(host + ":" + port + ": " + e.getMessage());
			s_handler.notificationConnectionStatus(0);
		}
	}

	// reads until the connection ends, handing on each reply as one text
	public static void TelnetPumpMessage() {
		Socket socket = s_socket;
		if (socket == null)
			return;
		try {
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[4096];
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			int n;
			while ((n = in.read(buffer)) > 0) {
				filter(buffer, n, text);
				socket.setSoTimeout(REPLY_PAUSE);
				try {
					while (text.size() < MAX_REPLY && (n = in.read(buffer)) > 0)
						filter(buffer, n, text);
				} catch (SocketTimeoutException e) {
				}
				socket.setSoTimeout(0);
				if (text.size() > 0)
					s_handler.notificationHandler(new String(text.toByteArray(), StandardCharsets.UTF_8));
				text.reset();
				if (n < 0)
					break;
			}
		} catch (IOException e) {
		}
		close(socket);
		// a session that a newer TelnetInit replaced ends silently
		if (socket == s_socket) {
			s_socket = null;
			s_handler.notificationConnectionStatus(0);
		}
	}

	// sends a line; a text that ends in a tab asks for completion and goes as it is
	public static void TelnetSend(String text) {
		send(text.endsWith("\t") ? text : text + "\r\n");
	}

	public static void TelnetInternalCmd(int cmd, String data) {
		switch (cmd) {
		case LOGOUT:
			close(s_socket);
			break;
		case INTERUPT:
			send("\u0003");
			break;
		case ARROW_UP:
			send("\u001b[A");
			break;
		case ARROW_DN:
			send("\u001b[B");
			break;
		case CONSOLE_CLS:
			send(new String(new char[data.length()]).replace('\0', '\u007f'));
			break;
		case CMD_TAB:
			send(data);
			break;
		default:
			break;
		}
	}

	// leaves the telnet commands out of the text and answers the peer's option negotiation
	private static void filter(byte[] data, int length, ByteArrayOutputStream text) {
		for (int i = 0; i < length; i++) {
			int b = data[i] & 0xff;
			switch (s_state) {
			case IN_DATA:
				if (b == IAC)
					s_state = IN_COMMAND;
				else
					text.write(b);
				break;
			case IN_COMMAND:
				s_command = b;
				if (b == IAC)
					text.write(b);
				s_state = (b >= WILL && b <= DONT) ? IN_OPTION : (b == SB) ? IN_SUBNEGOTIATION : IN_DATA;
				break;
			case IN_OPTION:
				if (s_command == WILL)
					write(new byte[] {(byte) IAC, (byte) ((b == ECHO || b == SUPPRESS_GO_AHEAD) ? DO : DONT), (byte) b});
				else if (s_command == DO)
					write(new byte[] {(byte) IAC, (byte) WONT, (byte) b});
				s_state = IN_DATA;
				break;
			case IN_SUBNEGOTIATION:
				if (b == IAC)
					s_state = IN_SUBNEGOTIATION_COMMAND;
				break;
			default:
				s_state = (b == SE) ? IN_DATA : IN_SUBNEGOTIATION;
				break;
			}
		}
	}

	private static void send(String text) {
		write(text.getBytes(StandardCharsets.UTF_8));
	}

	private static synchronized void write(byte[] bytes) {
		Socket socket = s_socket;
		if (socket == null)
			return;
		try {
			socket.getOutputStream().write(bytes);
			socket.getOutputStream().flush();
		} catch (IOException e) {
		}
	}

	private static void close(Socket socket) {
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
}
