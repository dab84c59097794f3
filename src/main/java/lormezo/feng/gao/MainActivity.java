/*
 * Runs a telnet client screen on top of the native TelnetAPIs library: onCreate loads the JNI
 * library, initGui builds the views and registers a TelnetMessage as the data handler, and
 * connecting starts a background thread that pumps incoming telnet data. Text from the input field
 * or the Tab, Up and Down buttons goes through the pending history command kept in TelnetMessage
 * before it reaches the remote. The last host and port persist in a private preferences file, and
 * recently used hosts persist in a hostnames file. Font size, key visibility, sticky keyboard,
 * connection flag and the last received text survive recreation through the saved instance bundle.
 * Connection changes come back through updateConnectionStatus and decide whether the menu offers
 * connect or disconnect.
 */
package lormezo.feng.gao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import mobiletelnetsdk.feng.gao.TelnetAPIs;

public class MainActivity extends Activity {

	/**
	 * Typed input equal to this word clears the local display in processHistoryCommand, but only
	 * while connected; the word is still sent to the remote afterwards.
	 */
	public static final String CMD_CLEAR = "clear";
	/**
	 * Set to true after each send from onClick_Send or from a history-command send in
	 * processHistoryCommand; it is public, so code outside this class can read it.
	 */
	public boolean gCommandSent = false;

	// online settings
	private TextView         	m_displayMessage;
	private RelativeLayout		m_keysLayout;
	private EditText         	m_mesg2send;
	private TelnetMessage    	m_receivedMessage;
	private String			 	m_telnet_ip;

	// telnet constants
	private final int LOGOUT = 1;
	/**
	 * Like LOGOUT, these are the codes passed as the first argument of
	 * TelnetAPIs.TelnetInternalCmd; CONSOLE_CLS and CMD_TAB also carry text as the second
	 * argument.
	 */
	private final int INTERUPT = 2;
	private final int ARROW_UP = 3;
	private final int ARROW_DN = 4;
	private final int CONSOLE_CLS = 5;
	private final int CMD_TAB = 6;

	// file settings
	private final String USERSETTINGS = "preferences";
	private final String HOSTNAMES = "hostnames";
	private final String GLUE  = "$";
	private final String EmptyStr = "";

	// misc
	private final String PUMP = "pumper";
	private final int DEFFONT = 14;
	private final int BIGFONT = 20;
	private final char RETURN = 0x0D;

	/**
	 * Falls back to 23 whenever a stored or typed port cannot be parsed or is 0.
	 */
	private int     m_telnet_port      = 23;
	private boolean m_use_default      = true;
	/**
	 * True means the key button layout is hidden; the menu title then offers to turn keys on.
	 */
	private boolean m_keys_off         = true;
	private boolean m_stickykeyboard_off = false;
	private boolean m_connected		   = false;
	private AdView adview = null;
	private final String PREMIUMVER = "market://details?id=lormezoPremium.feng.gao";
	
	/**
	 * setContentView has to run before initGui, which looks up views, and the native library is
	 * loaded before initGui registers the data handler with TelnetAPIs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// startup the jni library
        System.loadLibrary("mobiletelnetsdkjni");
		initGui(savedInstanceState);
		
		// The ad view starts hidden, and only the listener below makes it visible, once an ad
		// loads or opens.
		adview = findViewById(R.id.adView);
		adview.setVisibility(View.GONE);

		// register a lister for ad
		adview.setAdListener(new AdListener(){
			@Override
			public void onAdClosed() {
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				adview.setVisibility(View.GONE);
			}

			@Override
			public void onAdLeftApplication() {
			}

			@Override
			public void onAdOpened() {
				adview.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdLoaded() {
				adview.setVisibility(View.VISIBLE);
			}});
		
		// load the ad - if fail, ad listener will hide the view once we get time to execute the listener
		AdRequest adRequest = new AdRequest.Builder().build();
		adview.loadAd(adRequest);

	}

    @Override
    protected void onDestroy() {
    	showAd(false);
    	super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// The bundle gets "" and 23 in place of a null ip or a zero port; the settings file is
    	// also rewritten, so a fresh start without a bundle still restores the last host.
    	outState.putString(getString(R.string.target_ip), (m_telnet_ip == null) ? "" : m_telnet_ip);
    	outState.putInt(getString(R.string.target_port), (m_telnet_port == 0) ? 23 : m_telnet_port);
		if(m_telnet_ip != null && m_telnet_port != 0) {
			userSettings(false, new String []{m_telnet_ip, ""+m_telnet_port});
		}

    	// These keys must match the ones initGui reads back when it restores state.
    	outState.putBoolean("use_default", m_use_default);
    	outState.putBoolean("keys_off", m_keys_off);
    	outState.putBoolean("stickykeyboard_off", m_stickykeyboard_off);
    	outState.putBoolean("connected", m_connected);

    	// The last received text is saved so that initGui can replay it and redraw the screen
    	// after recreation.
    	if(m_receivedMessage != null) {
        	outState.putString("lastMessage", m_receivedMessage.getLastMessage());
    	} else {
    		outState.putString("lastMessage", "");
    	}

    	super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if(menu != null) {
        	MenuItem keys = menu.findItem(R.id.keys_menu_item); 
        	// Each title names the action the item will take, so while keys are off the item reads
        	// keys_on.
        	keys.setTitle((m_keys_off) ? getString(R.string.keys_on) : getString(R.string.keys_off));

        	MenuItem stickykeyboard = menu.findItem(R.id.stickykeyboard_menu_item); 
        	stickykeyboard.setTitle((m_stickykeyboard_off) ? getString(R.string.stickykeyboard_on) : getString(R.string.stickykeyboard_off));

    		MenuItem conn = menu.findItem(R.id.connect_menu_item); 
    		// Exactly one of connect and disconnect is visible, chosen by m_connected.
    		conn.setVisible(!m_connected);
    		MenuItem disconn = menu.findItem(R.id.disconnect_menu_item); 
    		disconn.setVisible(m_connected);
    	}
        return true;
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.context_menu, menu);
    	
        // Only the font option that switches away from the current size is shown.
        menu.findItem(R.id.context_menu_big_font).setVisible(m_use_default);
        menu.findItem(R.id.context_menu_normal_font).setVisible(!m_use_default);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if(item.getItemId() == R.id.telnet_menu_item) {
			ShowTelnetSettingDialog(getString(R.string.telnet_setting), 0);
    	} else if(item.getItemId() == R.id.connect_menu_item) {
    		// start session
    		startTelnet();
    	} else if(item.getItemId() == R.id.disconnect_menu_item) {
			ShowConfirmDialog(getString(R.string.confirm_title), getString(R.string.confirm_disconnect));
    	} else if(item.getItemId() == R.id.interupt_menu_item) {
    		TelnetAPIs.TelnetInternalCmd(INTERUPT, "");
    	} else if(item.getItemId() == R.id.keys_menu_item) {
    		// toggleKeys gets the value before it is flipped: with keys off (true) the layout
    		// becomes VISIBLE, and the flag then becomes false.
    		toggleKeys(m_keys_off);
    		m_keys_off = !m_keys_off;
    	} else if(item.getItemId() == R.id.stickykeyboard_menu_item) {
    		m_stickykeyboard_off = !m_stickykeyboard_off;
    		if(m_stickykeyboard_off){
    			Toast.makeText(this, getString(R.string.msg_sticky_off), Toast.LENGTH_SHORT).show();
    		} else {
    			Toast.makeText(this, getString(R.string.msg_sticky_on), Toast.LENGTH_SHORT).show();
    		}
    	} else if(item.getItemId() == R.id.about_menu_item) {
			ShowTelnetSettingDialog(getString(R.string.about), 1);
    	} else if(item.getItemId() == R.id.premium_menu_item) {
    		gotoPremium();
    	}
    	// Rebuilding the menu makes onPrepareOptionsMenu refresh the titles and the connect or
    	// disconnect item after any choice.
    	invalidateOptionsMenu();
        return true;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case R.id.context_menu_copy:
        	ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE); 
        	// Copies the whole display text, not a selection.
        	clipboard.setText(m_displayMessage.getText()); 
        	break;
        case R.id.context_menu_big_font:
        	// m_use_default is saved in the bundle, so the chosen font size is reapplied by
        	// initGui after recreation.
        	m_use_default = false;
			m_displayMessage.setTextSize(BIGFONT);
        	break;
        case R.id.context_menu_normal_font:
        	m_use_default = true;
			m_displayMessage.setTextSize(DEFFONT);
        	break;
        default:
            break;
        }
    	return true;
	}

    /**
     * Returns true when the sticky keyboard is off, which is the inverse of what the name
     * suggests.
     */
    public boolean getStickyKeyboardStatus() {
    	return m_stickykeyboard_off;
    }
    /**
     * Reached from the send button and from the editor action listener. When processHistoryCommand
     * returns true it has already sent an Enter itself, so nothing more is sent here. The input
     * field is not cleared by this method.
     */
    public void onClick_Send(View v) {
    	if((m_mesg2send != null) && (m_mesg2send.getText() != null)){
    		//////////////////////////////////////////
    		// check if we need to process this cmd //
    		//////////////////////////////////////////
    		// Trimmed text is checked for history and clear commands first; if the trimmed text is
    		// empty the raw text is sent instead, so a line of spaces or a bare enter still
    		// reaches the remote.
    		String msg = m_mesg2send.getText().toString().trim();
    		boolean processed = processHistoryCommand(msg);
        	if(!processed) {
        		if(msg.length() > 0) {
    				TelnetAPIs.TelnetSend(msg);
        		} else {
    				TelnetAPIs.TelnetSend(m_mesg2send.getText().toString());
        		}
    			gCommandSent = true;
        	}
    	}
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	//////                             INTERNAL FUNCTIONS                                   ////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	
   	// initialize the view
	private void initGui(Bundle savedInstanceState) {
    	// Restores state from the bundle when the activity is recreated, and otherwise from the
    	// preferences file.
    	String lastmessage = "";

    	if(savedInstanceState != null) {
    		m_telnet_ip    = savedInstanceState.getString(getString(R.string.target_ip));
        	m_telnet_port  = savedInstanceState.getInt(getString(R.string.target_port));
        	m_use_default  = savedInstanceState.getBoolean("use_default");
        	m_keys_off     = savedInstanceState.getBoolean("keys_off");
        	m_stickykeyboard_off = savedInstanceState.getBoolean("stickykeyboard_off");
        	m_connected    = savedInstanceState.getBoolean("connected");
    		lastmessage    = savedInstanceState.getString("lastMessage");
    	} else {
    		String[] settings = {"", ""};
    		// retrieve user settings
    		userSettings(true, settings);
    		if(settings != null) {
        		// When the file is missing, userSettings catches the error and leaves both slots
        		// as "", so the ip becomes "" and parseInt("") throws, which sets the port to 23.
        		try {
        			if(settings.length == 2) {
        				m_telnet_ip   = settings[0];
        				m_telnet_port = Integer.parseInt(settings[1]);
        			}
        		} catch (Exception e) {
        			m_telnet_port = 23;
        		}
    		}
    	}


		// instantiate edit fields
		m_mesg2send    = findViewById(R.id.msg2send);
		addEdit2SendListener(m_mesg2send);

		// instantiate fields
		m_displayMessage  = findViewById(R.id.text1);
		// The context menu on the display offers copy and the font size switch.
		registerForContextMenu(m_displayMessage);
		
		// make key button invisible at start
		m_keysLayout = findViewById(R.id.keysLayout);
		// Hidden first, then shown below only if the restored flag says keys are on.
		m_keysLayout.setVisibility(View.GONE);

		// set screen to use big font if user sets it
		if(!m_use_default) {
			m_displayMessage.setTextSize(BIGFONT);
		}

		// set screen to display keys if user sets it
		if(!m_keys_off) {
			m_keysLayout.setVisibility(View.VISIBLE);
		}

		// instantiate a message for delegated printing of received text
		m_receivedMessage = new TelnetMessage(m_displayMessage, m_mesg2send, this);
		
		// register with telnet sdk so we can have callback to process telnet messages
		TelnetAPIs.TelnetSetDataHandler(m_receivedMessage);
		
		// Replaying the saved text through notificationHandler redraws it by the same path as live
		// data, and it also becomes the new last message.
		if(lastmessage.length() > 0 && m_receivedMessage != null) {
			m_receivedMessage.notificationHandler(lastmessage);
		}
    }

	/**
	 * IME Done always sends. A hardware Enter sends only without Shift; Shift+Enter is left
	 * unhandled, so the EditText's own handling applies.
	 */
	private void addEdit2SendListener(EditText mesg2send) {
		mesg2send.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		            onClick_Send(m_mesg2send);
		            handled = true;
		        } else if (event!=null&&event.getAction()==KeyEvent.ACTION_DOWN
		                &&event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
		        	if(!event.isShiftPressed()) {
		        		onClick_Send(m_mesg2send);
		        		handled = true;
		        	}
		        }
		        return handled;
		    }
		});
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// forward the start of telnet session to the native telnet core
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void startTelnet() {
		// A blank or null ip only shows a toast. Otherwise the display and the requested command
		// are reset, TelnetInit opens the session, and only then does the pump thread start.
		if(m_telnet_ip != null && m_telnet_ip.trim().length() != 0) {
	    	m_displayMessage.setText("");
	    	m_receivedMessage.setRequestedCommand(ECommands.ECmd_Normal);
	    	
			// jni entry to telnet core and connect to socket etc...
			TelnetAPIs.TelnetInit(m_telnet_ip, m_telnet_port);

			startPumpingTelnetMessages();
		} else {
			Toast.makeText(this, getString(R.string.need_ip), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each call starts a new thread named pumper that runs TelnetPumpMessage; any exception is
	 * swallowed and the thread just ends.
	 */
	private void startPumpingTelnetMessages() {
	    // start pumping telnet messages
		Runnable task = new Runnable() {
			public void run() {
				try {
					TelnetAPIs.TelnetPumpMessage();
				} catch (Exception e) {}
			}
		};
		new Thread(task, PUMP).start();
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// a modal dialog for the telnet host and port settings, or for the about text
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void ShowTelnetSettingDialog(String title, final int about) {
		// about == 1 shows the HTML about text; any other value shows the host and port editor.
		// All widgets are created in both modes, because the code after show() refers to them.
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.BLACK);
		dlg.setTitle(title);
		
		TextView about_details = new TextView(this);
		TextView ipLabel = new TextView(this);
		final CComboBox ip = new CComboBox(this);
		TextView portLabel = new TextView(this);
		final EditText port  = new EditText(this);
		
		if(about == 1) {
			layout.addView(about_details);
			about_details.setTextColor(Color.WHITE);
			about_details.setText(Html.fromHtml(getString(R.string.about_details)));
		} else {
			port.setSingleLine();
			ip.setBackgroundColor(Color.WHITE);
			port.setBackgroundColor(Color.WHITE);
			ip.setTextColor(Color.BLACK);
			port.setTextColor(Color.BLACK);
			ipLabel.setTextColor(Color.WHITE);
			ipLabel.setPadding(5, 5, 5, 5);
			portLabel.setTextColor(Color.WHITE);
			portLabel.setPadding(5, 5, 5, 5);
			port.setInputType(InputType.TYPE_CLASS_NUMBER);
			ipLabel.setText(getString(R.string.target_ip));
			portLabel.setText(getString(R.string.target_port));
	    	
			layout.addView(ipLabel);
	    	layout.addView(ip);
	    	layout.addView(portLabel);
	    	layout.addView(port);
			if((m_telnet_ip != null) && (m_telnet_ip.length() > 0)){
		    	ip.setText(m_telnet_ip);
		    	ip.setSelection(m_telnet_ip.length());
			} else {
				ip.setText(EmptyStr);
			}
	    	// The list holds the current ip first, followed by the saved hosts other than it.
	    	ArrayList <String> items = hostNames(true, null);
	    	ip.setSuggestionSource(items);

	    	// A zero port is replaced by 23 before it is shown, and the field is updated too.
	    	if(m_telnet_port == 0) {
	    		m_telnet_port = 23;
	    	}
	    	port.setText(""+m_telnet_port);
		}
		
		dlg.setView(layout);

	    // In settings mode, OK saves the trimmed ip and the port, where an empty or bad port
	    // becomes 23, and then rewrites both files from the combo box items.
	    dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
				if(about == 0) {
					m_telnet_ip = ip.getText().toString().trim();
					try {
						m_telnet_port = Integer.parseInt(port.getText().toString());
					} catch (Exception e) {
						m_telnet_port = 23;
					}
		    		// pass down user setting to file
		    		userSettings(false, new String []{m_telnet_ip, ""+m_telnet_port});
			    	hostNames(false, ip.getItems());
				}
	        }
	    });
		if(about == 0) {
		    dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        }
		    });
		    // The builder needs a listener, but it is replaced after show(), so this one never
		    // runs.
		    dlg.setNeutralButton(getString(R.string.remove_ip), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        }
		    });
		}

		AlertDialog dialog = dlg.create();
		dialog.show();

		// Buttons exist only after show(). Setting a View listener here replaces the dialog's own,
		// so pressing Remove opens the confirmation without dismissing this dialog.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				ShowRemoveConfirmDialog(ip, getString(R.string.confirm_remove));
		    }
		});
		// Makes links in the about HTML clickable.
		about_details.setMovementMethod(LinkMovementMethod.getInstance());
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// a modal dialog that confirms the user's disconnect
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void ShowConfirmDialog(String title, String msg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
	    dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });
	    dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// The pending history text is cleared on the remote and the requested command is
	        	// reset before LOGOUT is sent.
	        	clearRemoteConsole(m_receivedMessage.getHistoryCommand());
	        	m_receivedMessage.setRequestedCommand(ECommands.ECmd_Normal);
	    		TelnetAPIs.TelnetInternalCmd(LOGOUT, "");
	    		showAd(true);
	        }
	    });
	    dlg.show();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// reads or writes user's last seen ip and port
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void userSettings(boolean load, String [] usersettings) {
		// Save deletes the file, then writes both values trimmed as ip$port$ in UTF-8. Load makes
		// one read into a 256-byte buffer, and any content past one read is ignored.
		try{
			if(!load) {
				if((usersettings != null) && (usersettings.length == 2)) {
					getBaseContext().deleteFile(USERSETTINGS);
		        	FileOutputStream outputStream = getBaseContext().openFileOutput(USERSETTINGS, Context.MODE_PRIVATE);
		        	String settings = usersettings[0].trim().concat(GLUE);
		        	settings = settings.concat(usersettings[1].trim()).concat(GLUE);
		        	outputStream.write(settings.getBytes("UTF-8"));
		        	outputStream.close();
				}
			} else {
	            byte [] buffer = new byte[256];
	            FileInputStream inputStream = getBaseContext().openFileInput(USERSETTINGS);
	            if ( inputStream != null ) {
	            	inputStream.read(buffer);
	            	inputStream.close();
	            	String settings = new String(buffer, "UTF-8");
	            	if((settings != null) && settings.contains(GLUE)) {
	            		int idx = settings.indexOf(GLUE);
	            		int idx2  = settings.lastIndexOf(GLUE);
	            		// Needs two separate separators; with only one, idx equals idx2 and the
	            		// array keeps its input values.
	            		if( (idx < idx2) && (idx2 < settings.length())) { 
	            			usersettings[0] = settings.substring( 0,idx );
	            			usersettings[1] = settings.substring( idx + 1,idx2 );
	            		}
	            	}
	            }
			}
		} catch(IOException e){
			e.printStackTrace();
		}
	}
	
    private void showAd(boolean showtoast) {
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// show or hide the keys layout
	////////////////////////////////////////////////////////////////////////////////////////////////
    private void toggleKeys(boolean keys_off) {
		// true shows the keys, so callers pass the state from before the toggle.
		m_keysLayout.setVisibility((keys_off) ? View.VISIBLE : View.GONE);
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// clears the screen on the remote peer
	////////////////////////////////////////////////////////////////////////////////////////////////
    private void clearRemoteConsole(String message) {
    	// Only non-empty text is sent with CONSOLE_CLS; null or "" does nothing.
    	if((message != null) && (message.length() > 0)) {
      		TelnetAPIs.TelnetInternalCmd(CONSOLE_CLS, message);
    	}
    }

	////////////////////////////////////////////////////////////////////////////////////////////////
	// a modal dialog that confirms removal of the selected host
	////////////////////////////////////////////////////////////////////////////////////////////////
	private void ShowRemoveConfirmDialog(final CComboBox host, String msg) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.confirm_title));
		dlg.setMessage(msg);
	    dlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        }
	    });
	    dlg.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// This changes only the combo box; the hostnames file is rewritten only when OK is
	        	// pressed in the settings dialog.
	        	host.removeSelectedItem();
	        }
	    });
	    dlg.show();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// reads or writes last visited ip's (misc)
	////////////////////////////////////////////////////////////////////////////////////////////////
	private ArrayList <String> hostNames(boolean load, String [] hostnames) {
		// Both modes use the same file in the app's files directory; deleteFile removes it by name
		// before it is rewritten. On load, a missing file gives a list holding only the current
		// ip.
		ArrayList <String> vals = new ArrayList <String>();

		try{
			String path = getFilesDir().getAbsolutePath();
			if(!path.endsWith("/"))
				path = path + "/";
			if(!load) {
				// An empty or null list returns early and leaves the file untouched.
				if((hostnames == null) || hostnames.length == 0)
					return vals;
				getBaseContext().deleteFile(HOSTNAMES);
	        	FileWriter fos = new FileWriter(path + HOSTNAMES);
	        	// The current ip is written first, then each non-blank entry that differs from it,
	        	// so it appears once. For example, items [a, b] with current ip b give the lines b
	        	// and a.
	        	if((m_telnet_ip != null) && (m_telnet_ip.length() > 0))
	        		fos.write(m_telnet_ip + "\n");
        		for(int i = 0; i < hostnames.length; i++) {
        			if((hostnames[i] == null) || (hostnames[i].trim().length() == 0))
        				continue;
    	        	if((m_telnet_ip != null) && (!hostnames[i].contentEquals(m_telnet_ip)))
    	        		fos.write(hostnames[i] + "\n");
        		}
	        	fos.close();
			} else {
				try {
		        	if((m_telnet_ip != null) && (m_telnet_ip.length() > 0))
		        		vals.add(m_telnet_ip);
		    		String line = "";
		            BufferedReader bufferedReader = new BufferedReader(new FileReader(path + HOSTNAMES)); 
		            while((line = bufferedReader.readLine()) != null){
				    	if(!line.contentEquals(m_telnet_ip))
				    		vals.add(line);
		            }
		            bufferedReader.close();
				} catch (FileNotFoundException e) {
				}
			}
		} catch(IOException e){
			e.printStackTrace();
		}
		return vals;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// checks user input for commands that affect at a higher level remotely
	////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean processHistoryCommand(String msg) {
		// The requested command is reset to normal on every call. When no history command is
		// pending the method returns false, and the caller sends the text.
		m_receivedMessage.setRequestedCommand(ECommands.ECmd_Normal);

		// handle clearing of our screen if we're connected
		if(m_connected && msg.contentEquals(CMD_CLEAR))
			m_displayMessage.setText("");
		
		if((m_receivedMessage.getHistoryCommand() == null) || (m_receivedMessage.getHistoryCommand().length() <= 0)) 
			return false;

		// After a Tab, the remote already holds the text, so when the input matches it only an
		// empty line is sent as Enter. For example, "ls" then Tab, then send with "ls", sends just
		// Enter.
		if(msg.contentEquals(m_receivedMessage.getHistoryCommand())) {
			// treat as we pressed enter
			m_receivedMessage.notificationHandler(m_receivedMessage.getHistoryCommand());
			TelnetAPIs.TelnetSend(EmptyStr);
			gCommandSent = true;
			return true;
		}

		// input differs from the pending history command - clear it on the remote
    	clearRemoteConsole(m_receivedMessage.getHistoryCommand());
		return false;
	}

    /**
     * Moves the trimmed input into the history command and clears the field. If it matches the
     * previous history, only "\t" is sent, because the remote already has the text. Otherwise the
     * old text is cleared remotely and msg+"\t" is sent, as in "cd /u" becoming "cd /u\t". Blank
     * input does nothing.
     */
    public void onClick_Tab(View v) {
    	String msg = m_mesg2send.getText().toString().trim();
    	m_mesg2send.setText(EmptyStr);
    	if(msg.length() > 0) {
    		String history = m_receivedMessage.getHistoryCommand();
    		m_receivedMessage.setHistoryCommand(msg);
    		m_receivedMessage.setRequestedCommand(ECommands.ECmd_Tab);
			if(!history.contentEquals(msg)) {
				// a different command is pending - clear the previous one on the remote first
				if(history.length() > 0){
					clearRemoteConsole(history);
				}
				TelnetAPIs.TelnetInternalCmd(CMD_TAB, msg+"\t");
			} else {
				TelnetAPIs.TelnetInternalCmd(CMD_TAB, "\t");
			}
    	}
    }

    public void onClick_Up(View v) {
    	// The mode is set before the command is sent, so any reply that arrives afterwards finds
    	// it in place.
    	m_receivedMessage.setRequestedCommand(ECommands.ECmd_Arrow_Up);
		TelnetAPIs.TelnetInternalCmd(ARROW_UP, "");
    }
    
    public void onClick_Down(View v) {
    	m_receivedMessage.setRequestedCommand(ECommands.ECmd_Arrow_Dn);
		TelnetAPIs.TelnetInternalCmd(ARROW_DN, "");
    }
    
	public boolean getConnectionStatus() { return m_connected; }
	
	/**
	 * m_connected is assigned on the calling thread, and only the menu refresh is posted to the UI
	 * thread.
	 */
	public void updateConnectionStatus(boolean connected) {
		m_connected = connected;
		// called on the pumper thread; the menu shows connect or disconnect from m_connected
		runOnUiThread(new Runnable() {
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	// show the premium version in the market
	private void gotoPremium() {
		// Opens the market: URI with the VIEW action, which the store app on the device resolves.
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(Uri.parse(PREMIUMVER));
		startActivity(intent);
	}
}
