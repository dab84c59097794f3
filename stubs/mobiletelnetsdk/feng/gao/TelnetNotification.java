// Replacement for the maker's native telnet SDK, which can't be had: the callback that receives
// the session's text and connection status.
package mobiletelnetsdk.feng.gao;

public interface TelnetNotification {
	void notificationHandler(String message);

	void notificationConnectionStatus(int connected);
}
