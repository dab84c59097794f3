/*
 * Forwards the native telnet library's callbacks to the UI. Each received text is kept as the last
 * message and posted as a TelnetMsg message to a UIHandler, which holds the requested and history
 * command state that MainActivity reads and writes through these delegates. A nonzero connection
 * status means connected.
 */
package lormezo.feng.gao;

import android.app.Activity;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import mobiletelnetsdk.feng.gao.TelnetNotification;

public class TelnetMessage implements TelnetNotification {
	private final Activity m_activity;
	private final UIHandler m_UIHandler;
	private String m_lastMessage;

	public TelnetMessage(TextView msgView, EditText msg2send, Activity activity) {
		m_activity = activity;
		m_lastMessage = "";
		m_UIHandler = new UIHandler(msgView, msg2send, activity);
	}

    public void setRequestedCommand(ECommands cmd) {
    	m_UIHandler.setRequestedCommand(cmd);
    }

    public ECommands getRequestedCommand() {
    	return m_UIHandler.getRequestedCommand();
    }

    public void setHistoryCommand(String cmd) {
    	m_UIHandler.setHistoryCommand(cmd);
    }

    public String getHistoryCommand() {
    	return m_UIHandler.getHistoryCommand();
    }

    public String getLastMessage() {
    	return m_lastMessage;
    }

    @Override
	public void notificationHandler(String message) {
    	m_lastMessage = message;
		Message telnetMsg = m_UIHandler.obtainMessage(m_UIHandler.TelnetMsg, message);
		telnetMsg.sendToTarget();
	}

    /**
     * m_activity must be a MainActivity, or this cast throws ClassCastException.
     */
    @Override
	public void notificationConnectionStatus(int connected) {
		((MainActivity)m_activity).updateConnectionStatus((connected != 0));
	}
}
