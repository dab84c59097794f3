/*
 * Routes telnet output to the terminal screen on the main thread, and intercepts replies to Tab,
 * Clear and arrow-key requests so that they fill the command box instead of being printed. A
 * caller sets the pending request with setRequestedCommand before sending the key. handleMessage
 * first offers each message to processSpecialCommandMessage. If that does not consume it,
 * handleMessage switches the input field into or out of password mode, parses the text and appends
 * it to the view. The pending request, the history command and the streaming flag are shared
 * between the two methods.
 */
package lormezo.feng.gao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import mobiletelnetsdk.feng.gao.TelnetAPIs;

public class UIHandler extends Handler {
	final private TextView m_messageView;
	final private EditText m_commandView;
	final private MainActivity m_context; 
	final private ScrollView m_scrollView;
	/**
	 * True means the command field may still be in password mode. It starts true so that the first
	 * ordinary output sets plain-text input.
	 */
	private boolean m_UpdateInputType;
	final private String EMPTSTR = "";
	final private String PASSWD = "password: ";
	final private String NEWLINE = "\r";
	/**
	 * Only messages with this what value are handled here; all others go to the base Handler.
	 */
	final public int TelnetMsg 	= 0xFE;
	/**
	 * Set once a reply to the current Tab or arrow request has filled the command box; a later
	 * piece is then appended rather than replacing it.
	 */
	private boolean m_streamingStarted;
	private String m_historyCommand;
	/**
	 * Holds the screen text while output that starts a line replaces the view; it is restored by
	 * the next output that does not.
	 */
	private CharSequence m_cachedMessage;
	private ECommands m_requestedCommand;
	private InputMethodManager m_inputMethodManger;
	
	public UIHandler(TextView messageView, EditText commandView, Context context) {	
		// The main looper makes every view update run on the UI thread, whichever thread posts the
		// message.
		super(Looper.getMainLooper());
		
		m_messageView = messageView;
		m_commandView = commandView;
		m_context = (MainActivity)context;
        // Requires the message view to sit two levels inside a ScrollView; any other layout throws
        // ClassCastException here.
        m_scrollView = (ScrollView)m_messageView.getParent().getParent();
        m_UpdateInputType = true;
        m_streamingStarted = false;
        m_historyCommand = EMPTSTR;
        m_cachedMessage = null;
        m_requestedCommand = ECommands.ECmd_Normal;
        m_inputMethodManger = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}		

	/**
	 * Resetting the streaming flag makes the first reply to the new request replace the history
	 * text instead of appending to it.
	 */
	public void setRequestedCommand(ECommands command) {
		m_requestedCommand = command;
		m_streamingStarted = false;
	}
	
	public ECommands getRequestedCommand() {
		return m_requestedCommand;
	}
	
	public void setHistoryCommand(String command) {
		m_historyCommand = command;
	}
	
	public String getHistoryCommand() {
		return m_historyCommand;
	}	
	
	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what == TelnetMsg) {
			if (processSpecialCommandMessage(msg)) {
				return;
			}
			
			String message = msg.obj.toString();
	        // Compares the last ten characters in lower case, so output ending in "Password: "
	        // turns on masked input. The length check keeps the substring index from going
	        // negative.
	        if (message.length() >= PASSWD.length() && message.substring(message.length()-PASSWD.length()).toLowerCase(Locale.US).contains(PASSWD)) {
	    		m_UpdateInputType = true;
	    		m_commandView.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
	    		m_commandView.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    		message += NEWLINE;    		
	        }
	        else if (m_UpdateInputType) {
	        	m_commandView.setInputType(EditorInfo.TYPE_CLASS_TEXT);
	        	m_commandView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	        	m_UpdateInputType = false;
	        }

	        // Any output that is shown ends the pending request and drops the collected command.
	        m_historyCommand = EMPTSTR;
	        m_requestedCommand = ECommands.ECmd_Normal;
	        message = TerminalParser.Parser(message);
        	if (TerminalParser.BeginOfLine) {
        		// The saved text is only taken once, so repeated start-of-line output does not
        		// overwrite the first saved copy.
        		if (m_cachedMessage == null)
        			m_cachedMessage = m_messageView.getText();
        		m_messageView.setText(EMPTSTR);
        	}
        	else {
        		// After a sent command produces output, the typed text is cleared from the input
        		// box.
        		if (m_context.gCommandSent)
        			m_commandView.setText(EMPTSTR);
        		if (m_cachedMessage != null) {
        			m_messageView.setText(m_cachedMessage);
        			m_cachedMessage = null;
        		}
        	}
        	m_context.gCommandSent = false;
        	m_messageView.append(Html.fromHtml(message));

    		// Posting defers the scroll until the appended text has been laid out; the scroll is
    		// skipped while screen text is saved or when not connected.
    		if (m_cachedMessage == null && m_context.getConnectionStatus()) {
        		m_scrollView.post(new Runnable() {
        	          @Override
        	          public void run() {
        					m_scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        					if (!m_context.getStickyKeyboardStatus()) {
        						m_commandView.requestFocus();
        						m_commandView.setSelection(0);
        					}
        	          }
        		});
        		if (m_context.getStickyKeyboardStatus())
        			m_inputMethodManger.hideSoftInputFromWindow(m_messageView.getWindowToken(), 0);
        	}
		}
		else {
			super.handleMessage(msg);
		}
	}

	/**
	 * Returns true when the message was consumed and must not be shown. It never consumes anything
	 * when disconnected or when the parser reports start of line.
	 */
	private boolean processSpecialCommandMessage(Message msg) {
		boolean result = false;
		String collectedStr;
		String message = msg.obj.toString().trim();
		int len = message.length();
		if (!m_context.getConnectionStatus() || TerminalParser.BeginOfLine)
    		return result;
    	
		switch (m_requestedCommand) {
		case ECmd_Tab:
			// Each request applies to one reply only; later messages fall through as normal unless
			// a new request is set.
			m_requestedCommand = ECommands.ECmd_Normal;
			message = msg.obj.toString();
			collectedStr = TerminalParser.Parser(message, true);
			// A reply that collects to nothing is swallowed silently.
			if (collectedStr.length() == 0) {
				result = true;
			}
			else if (m_streamingStarted && message.length() == 1 && message.charAt(0) == 0x07) {
	    		// Do nothing here
			}
			else if (m_historyCommand.contentEquals(collectedStr)) {
				// When the reply equals the current command, another tab is sent. Marking the
				// command as sent clears the input box once output arrives.
				TelnetAPIs.TelnetSend("\t");
	    		m_streamingStarted = true;
	    		m_context.gCommandSent = true;	    		
				result = true;
			}
			else if (collectedStr.contains("\n") || collectedStr.contains("\r")) {
				// Restore the command line and let the output be shown normally
				m_commandView.setText(m_historyCommand);
		    	// Output spanning lines leaves result false, so it prints normally while the
		    	// command box gets back its text with the cursor at the end.
		    	m_commandView.setSelection(m_historyCommand.length());
			}
			else {
				// With history "sh", a reply of "show" replaces it; once streaming, a reply " ip"
				// that is not an extension is appended, giving "show ip".
				if (collectedStr.startsWith(m_historyCommand))
					m_historyCommand = collectedStr;
				else if (!m_streamingStarted)
					m_historyCommand = collectedStr;
				else
					m_historyCommand += collectedStr;
	    		m_streamingStarted = true;
	    		m_commandView.setText(m_historyCommand);
		    	m_commandView.setSelection(m_historyCommand.length());
				result = true;
			}
			break;
		case ECmd_Clear:
			m_requestedCommand = ECommands.ECmd_Normal;
			// The reply to a Clear request is swallowed.
			result = true;
			break;
        case ECmd_Arrow_Up:
        case ECmd_Arrow_Dn:
			m_requestedCommand = ECommands.ECmd_Normal;
			if (len > 0) {
				// Echoed arrow key in caret notation, e.g. "^[[A"
				if (len == 4 && message.charAt(0) == '^' && message.charAt(1) == '[' && message.charAt(2) == '[' && 
					(message.charAt(3) == 'A' || message.charAt(3) == 'B' || message.charAt(3) == 'C' || message.charAt(3) == 'D')) {
					// An echoed escape such as "^[[A" is left unconsumed, so it is printed like
					// normal output.
					result = false;
				}
				else {
					collectedStr = TerminalParser.Parser(msg.obj.toString(), true);
					if (collectedStr.length() > 0) {
						if (!m_streamingStarted)
							m_historyCommand = collectedStr;
						else
							m_historyCommand += collectedStr;
										
						m_streamingStarted = true;
						m_commandView.setText(m_historyCommand);
				    	m_commandView.setSelection(m_historyCommand.length());
					}
					result = true;
				}
			}
			else {
				// A reply that is empty after trimming is swallowed.
				result = true;
			}
			break;
		case ECmd_Normal:
		default:
			break;
    	}
		
		return result;
	}
}
