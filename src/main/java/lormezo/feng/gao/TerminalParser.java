/*
 * Converts terminal output containing ANSI escape sequences either into HTML (spaces, tabs and
 * line breaks become entities and tags, SGR colour and style codes become nested tags) or, in
 * command mode, into plain text with the sequences stripped. Parser walks the characters once and
 * hands each CSI parameter list to Translate. Translate maps each number through GetCharCode and
 * opens tags whose closers AddHtmlTag keeps on the shared CloseTags stack. CloseHtmlTag pops that
 * stack to emit the closers in reverse order. The stack lives across calls, so tags opened by one
 * message are closed by a reset in a later one.
 */
package lormezo.feng.gao;

import java.util.Stack;

public class TerminalParser {
	private static final byte EscapeCharacter = 0x1b;
	private static final byte LeftBracketCharacter = 0x5b;  //[
	private static final byte RightBracketCharacter = 0x5d; //]
	private static final byte LeftParenthesCharacter = 0x28; //(
	private static final byte RightParenthesCharacter = 0x29; //)
	private static final char Tab = 9;
	private static final char NewLine = 0x0a;
	private static final char CarriageReturn = 0x0d;
	private static final byte Space = 0x20;
	private static final String HtmlNewLine = "<br/>";
	private static final String HtmlTab = "&nbsp;&nbsp;";
	private static final String HtmlSpace = "&nbsp;";
	private static final String EmptyStr = "";
	/**
	 * ParamStart..ParamStop is the ASCII digit range and ParamSep is ';'; together they make up a
	 * CSI parameter list.
	 */
	private static final byte ParamStart = 0x30;
	private static final byte ParamStop = 0x39;
	private static final byte ParamSep = 0x3b;
	
	/**
	 * Closing tags for every style still open, with the most recent on top; Parser never clears
	 * it, so it carries over between messages.
	 */
	private static Stack<String> CloseTags = new Stack<String>();
	
	/**
	 * Title text taken from the last ESC ] 0 ; sequence, reset to null at the start of each parse.
	 */
	private static String ChangeTitle = null;
	
	/**
	 * Set when the last parsed message contained ESC [ H, and cleared at the start of each parse.
	 */
	public static boolean BeginOfLine = false;
	
	public static String Parser(String msg)
	{
		return Parser(msg, false);
	}
	
	/**
	 * With command false the result is HTML; with command true, escape sequences are dropped, no
	 * tags are added and leading whitespace and line breaks are not kept.
	 */
	public static String Parser(String msg, boolean command)
	{
		char[] chars = msg.toCharArray();
		int totalLen = chars.length;
		int len = 0;
		StringBuilder html = new StringBuilder(msg.length()+256);
		int start = 0;
		ChangeTitle = null;
		BeginOfLine = false;
		
		for(int i=0; i<totalLen; i++)
		{
			try{
				//Escape character
				if(chars[i] == EscapeCharacter)
				{
					//Get a parameter
					if(( ++i < totalLen ) && ( chars[i] == LeftBracketCharacter))
					{
						// Private mode sequences such as ESC [ ? 2 5 h carry no styling, so their
						// digits, separators and final letter are skipped without output.
						if( (i+1 < totalLen ) && (chars[i+1] == '?'))
						{
							//ignore the mode parameters and their final character
							i++;
							while(++i < totalLen)
							{
								if(((chars[i] < ParamStart) || (chars[i] > ParamStop)) && (chars[i] != ParamSep))
								{
									break;
								}
							}
							
							//Don't lose one character
							if( i < totalLen)
							{
								// If the character that ended the parameters is itself an ESC,
								// stepping back lets the for loop's increment land on it, so the
								// next sequence is parsed instead of swallowed.
								if(chars[i] == EscapeCharacter)
								{
									i--;
								}
							}
						}
						else if(( i < totalLen) && (chars[i+1]=='H'))
						{
							// Cursor home is not rendered; it is only recorded for callers.
							BeginOfLine = true;
							i++;
						}
						else if(( i < totalLen) && (chars[i+1]=='K'))
						{
							// Erase in line is shown as a line break in HTML mode and produces
							// nothing in command mode.
							if(!command)
							{
								html.append(HtmlNewLine);
							}
							
							i++;
						}
						//skip a single digit that is not followed by a parameter separator
						else if((i<totalLen) &&
								(chars[i+1] >= ParamStart) && (chars[i+1] <= ParamStop) &&
								(i+3<totalLen) && (chars[i+2] != ParamSep) && (chars[i+3] != ParamSep) && //%d;
								( (chars[i+1] < ParamStart) || (chars[i+1] >ParamStop) ||
								(chars[i+2] < ParamStart) || (chars[i+2] >ParamStop)))
						{
							// A single digit followed by a final letter, as in ESC [ 2 J, is
							// skipped whole: i moves onto the letter and the loop's increment
							// passes it; the condition also needs two more characters after the
							// digit and no ';' among them.
							i+=2;
						}
						else
						{
							//find out the number %d; 
							start = len = i+1;
							// Collects the digits and ';' after '[' and counts them in len; for
							// ESC [ 1 ; 3 1 m X with '[' at index 1, spec becomes "1;31" and i
							// stops on 'm', which the for loop then skips.
							while((++i< totalLen) && (chars[i] <= ParamStop && chars[i] >= ParamStart) || (chars[i] == ParamSep))
							{
								len++;
							}
							
							// An empty spec, as from ESC [ m, still reaches Translate, where it
							// counts as code 0.
							String spec = msg.substring(start, len);
							html.append(Translate(spec, command));
						}
					}
					//set the title
					else if ( (i < totalLen) && (chars[i] == RightBracketCharacter))
					{
						// Only the OSC form ESC ] 0 ; text sets a title; the text runs up to the
						// next ESC or the end of the input and is trimmed.
						if( (++i < totalLen) && (chars[i] == 0x30))
						{
							if( (++i < totalLen) && (chars[i]  == ';'))
							{
								start = len = i + 1;
								while((++i < totalLen) && (chars[i] != EscapeCharacter))
								{
									len++;
								}
								
								ChangeTitle = msg.substring(start, len);
								
								if(ChangeTitle != null)
									ChangeTitle = ChangeTitle.trim();
								
								if(i < totalLen)
								{
									if(chars[i] == EscapeCharacter)
									{
										// Steps back so the ESC that ended the title is handled as
										// the start of a new sequence.
										i--;
									}
								}
							}
						}
					}
					else if( (i < totalLen) && ((chars[i] == LeftParenthesCharacter) || (chars[i] == RightParenthesCharacter)))
					{
						//skip the character set that it designates
						++i;
					
						//Don't lose one character
						if( i < totalLen)
						{
							// The designator character after '(' or ')' is consumed, unless it is
							// an ESC, which is kept for the next iteration.
							if(chars[i] == EscapeCharacter)
							{
								i--;
							}
						}
					}
					else
					{
						// Any other ESC pair is a two-character sequence; the character after ESC
						// is dropped.
						i++;
					}
				}
				else if(chars[i] == NewLine)
				{
					if(!command)
					{
						html.append(HtmlNewLine);
					}
					else
					{
						// In command mode a line feed is kept only once some output exists, so
						// leading blank lines vanish.
						if(html.length() > 0)
						{
							html.append(chars[i]);
						}
					}
					
				}
				else if(chars[i]==Tab)
				{
					if(!command)
					{
						html.append(HtmlTab);
					}
					else
					{
						// A tab or space is kept in command mode once output has started, or when
						// the whole message is that single character.
						if((html.length() > 0) || totalLen == 1)
						{
							html.append(chars[i]);
						}
					}
				}
				else if(chars[i] == Space)
				{
					if(!command)
					{
						html.append(HtmlSpace);
					}
					else if(html.length() > 0 || totalLen == 1)
					{
						html.append(chars[i]);
					}
				}
				else if(chars[i] == CarriageReturn)
				{
					// CR LF counts as one line break; in command mode the appended character is
					// then the LF, since i has already moved onto it.
					if((i+1) < chars.length)
					{
						if(chars[i+1] == NewLine)
						{
							i++;
						}
					}
					
					if(!command)
					{
						html.append(HtmlNewLine);
					}
					else if(html.length() > 0)
					{
						html.append(chars[i]);
					}
					
				}
				else if(!command && ((chars[i] == '<') || (chars[i] == '>') || (chars[i] == '&')))
				{
					//remote text is not markup
					html.append((chars[i] == '<') ? "&lt;" : ((chars[i] == '>') ? "&gt;" : "&amp;"));
				}
				else if((chars[i] != 8) && (chars[i] != 0x07) && (chars[i] != 0))
				{
					// Other characters pass through unchanged, apart from backspace, BEL and NUL,
					// which are dropped.
					html.append(chars[i]);
				}
			}
			catch(Exception exp)
			{
				
			}
		}
		
		
		// Any exception inside the loop body only ends work on the current position; characters
		// before it are already in html and the loop goes on.
		return html.toString();
	}
	
	
	/**
	 * SGR parameter numbers as they appear between ESC [ and m; Unknown (-1) stands for any number
	 * not listed.
	 */
	public enum charCode{
		Reset(0),
		Bold(1),
		Faint(2),
		Italic(3),
		Underline(4),
		BlinkSlow(5),
		BlinkRapid(6),
		Inverse(7),
		Conceal(8),
		Font1(10),
		UnderlineDouble(21),
		NormalIntensity(22),
		NoUnderline(24),
		NoBlink(25),
		Positive(27),
		Reveal(28),
		ForegroundNormalBlack(30),
		ForegroundNormalRed(31),
		ForegroundNormalGreen(32),
		ForegroundNormalYellow(33),
		ForegroundNormalBlue(34),
		ForegroundNormalMagenta(35),
		ForegroundNormalCyan(36),
		ForegroundNormalWhite(37),
		ForegroundNormalReset(39),
		BackgroundNormalBlack(40),
		BackgroundNormalRed(41),
		BackgroundNormalGreen(42),
		BackgroundNormalYellow(43),
		BackgroundNormalBlue(44),
		BackgroundNormalMagenta(45),
		BackgroundNormalCyan(46),
		BackgroundNormalWhite(47),
		BackgroundNormalReset(49),
		ForegroundBrightBlack(90),
		ForegroundBrightRed(91),
		ForegroundBrightGreen(92),
		ForegroundBrightYellow(93),
		ForegroundBrightBlue(94),
		ForegroundBrightMagenta(95),
		ForegroundBrightCyan(96),
		ForegroundBrightWhite(97),
		ForegroundBrightReset(99),
		BackgroundBrightBlack(100),
		BackgroundBrightRed(101),
		BackgroundBrightGreen(102),
		BackgroundBrightYellow(103),
		BackgroundBrightBlue(104),
		BackgroundBrightMagenta(105),
		BackgroundBrightCyan(106),
		BackgroundBrightWhite(107),
		BackgroundBrightReset(109),
		Unknown(-1);
		
		private final int value;
		charCode(int val)
		{
			value = val;
		}
		
		public int getValue()
		{
			return value;
		}
		
	}
	
	/**
	 * Linear search over the constants; a number with no match, such as 38, yields Unknown and
	 * Translate ignores it.
	 */
	private static charCode GetCharCode(int val)
	{
		charCode code = charCode.Unknown;
		for(int i=0; i<charCode.values().length; i++)
		{
			if (charCode.values()[i].getValue() == val)
			{
				code = charCode.values()[i];
				break;
			}
		}
		
		return code;
	}
	
	
	/**
	 * Returns markup only in HTML mode; in command mode the parameters are still parsed but "" is
	 * returned.
	 */
	private static String Translate(String spec, boolean command)
	{
		String html = EmptyStr;
		String[] specs = spec.split(Character.toString(';'));
		
		for(int i=0; i< specs.length; i++)
		{
			//an empty parameter stands for 0
			int code = specs[i].isEmpty() ? 0 : Integer.parseInt(specs[i]);
			
			if(!command)
			{
				// A number too large for an int makes parseInt throw, and Parser's catch then
				// drops the whole output for this sequence.
				switch(GetCharCode(code))
				{
					// Reset, and every foreground or background reset, closes all open tags, not
					// just the colour ones.
					case Reset:         html += CloseHtmlTag(); break;
					// Each style first registers its closer through AddHtmlTag, which may also
					// close earlier tags, then opens its own tag; for "1;31" on an empty stack the
					// output is <B><font color='red'> and a later 0 gives </font></B>.
					case Bold:          html += AddHtmlTag(i, "</B>"); html+="<B>"; break;
					case Faint: break;
					case Italic:        html += AddHtmlTag(i, "</I>"); html +="<I>"; break;
					case Underline:     html += AddHtmlTag(i, "</u>");html+="<u>"; break;
					case BlinkSlow: break;
					case BlinkRapid: break;
					case Inverse: break;
					case Conceal: break;
					case Font1: break;
					case UnderlineDouble: break;
					case NormalIntensity: break;
					case NoUnderline: break;
					case NoBlink: break;
					case Positive: break;
					case Reveal: break;
					case ForegroundNormalBlack: html+=AddHtmlTag(i, "</font>"); html+="<font color='black'>"; break;
					case ForegroundNormalRed:   html+=AddHtmlTag(i, "</font>"); html+="<font color='red'>"; break;
					case ForegroundNormalGreen: html+=AddHtmlTag(i, "</font>"); html+="<font color='green'>"; break;
					case ForegroundNormalYellow:html+=AddHtmlTag(i, "</font>");html+="<font color='yellow'>"; break;
					case ForegroundNormalBlue: html+=AddHtmlTag(i, "</font>"); html+="<font color='blue'>";break;
					case ForegroundNormalMagenta: html+=AddHtmlTag(i, "</font>");html+="<font color='magenta'>"; break;
					case ForegroundNormalCyan: html+=AddHtmlTag(i, "</font>");html+="<font color='cyan'>"; break;
					case ForegroundNormalWhite: html+=AddHtmlTag(i, "</font>");html+="<font color='white'>";break;
					case ForegroundNormalReset: html+=CloseHtmlTag(); break;
					
					case BackgroundNormalBlack: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: black;'>"; break;
					case BackgroundNormalRed: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: red;'>"; break;
					case BackgroundNormalGreen: html+=AddHtmlTag(i, "</font>"); html+="<font style='background-color: green;'>";break;
					case BackgroundNormalYellow: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: yellow;'>"; break;
					case BackgroundNormalBlue: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: blue;'>"; break;
					case BackgroundNormalMagenta: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: magenta;'>"; break;
					case BackgroundNormalCyan: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: cyan;'>"; break;
					case BackgroundNormalWhite: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: white;'>"; break;
					case BackgroundNormalReset: html+=CloseHtmlTag();break;
	
					case ForegroundBrightBlack: html+=AddHtmlTag(i, "</font>");html+="<font color='#696969'>"; break;
					case ForegroundBrightRed: html+=AddHtmlTag(i, "</font>");html+="<font color='#FF4500'>"; break;
					case ForegroundBrightGreen: html+=AddHtmlTag(i, "</font>");html+="<font color='#90EE90'>"; break;
					case ForegroundBrightYellow: html+=AddHtmlTag(i, "</font>");html+="<font color='#FFFFE0'>"; break;
					case ForegroundBrightBlue: html+=AddHtmlTag(i, "</font>");html+="<font color='#ADD8E6'>"; break;
					case ForegroundBrightMagenta: html+=AddHtmlTag(i, "</font>");html+="<font color='#BA55D3'>"; break;
					case ForegroundBrightCyan: html+=AddHtmlTag(i, "</font>");html+="<font color='#E0FFFF'>"; break;
					case ForegroundBrightWhite: html+=AddHtmlTag(i, "</font>");html+="<font color='#F5FFFA'>"; break;
					case ForegroundBrightReset: html+=CloseHtmlTag();break;

					case BackgroundBrightBlack: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: #696969;'>"; break;
					case BackgroundBrightRed: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: #FF4500;'>"; break;
					case BackgroundBrightGreen: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: #90EE90;'>"; break;
					case BackgroundBrightYellow: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: #FFFFE0;'>"; break;
					case BackgroundBrightBlue: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: #ADD8E6;'>"; break;
					case BackgroundBrightMagenta: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: #BA55D3;'>"; break;
					case BackgroundBrightCyan: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: #E0FFFF;'>"; break;
					case BackgroundBrightWhite: html+=AddHtmlTag(i, "</font>");html+="<font style='background-color: #F5FFFA;'>"; break;
					case BackgroundBrightReset: html+=CloseHtmlTag();break;

					default:
						break;
				}
	
			}
		}
		
		return html;
	}
	
	/**
	 * start is the parameter's position in its sequence: the first parameter of a new sequence
	 * closes everything still open, while later ones nest inside the tags opened earlier in the
	 * same sequence.
	 */
	private static String AddHtmlTag(int start, String str)
	{
		String tag = "";
		if(CloseTags.empty())
		{
			CloseTags.push(str);
		}
		else
		{
			if(start == 0)
			{
				tag = CloseHtmlTag();
			}
			CloseTags.push(str);	
		}
		
		return tag;
	}
	
	/**
	 * Popping yields closers in reverse order of opening, so the emitted tags nest correctly; on
	 * an empty stack it returns "".
	 */
	private static String CloseHtmlTag()
	{
		String tags = EmptyStr;
		//add tags to html
		while(!CloseTags.empty())
		{
			tags += CloseTags.pop();
		}
		return tags;
	}
}
