package lormezo.feng.gao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TerminalParserTest {
	@Test
	public void commandModeKeepsTheLineAndDropsEscapesAndLeadingBlanks() {
		assertEquals("ls -l\n", TerminalParser.Parser("\r\n \t\u001b[1;32mls\u0007 -l\u0008\r\n", true));
		assertEquals("\t", TerminalParser.Parser("\t", true));
		assertEquals("a\tb c", TerminalParser.Parser("a\tb c\u001b[K", true));
	}

	@Test
	public void displayModeTurnsColoursAndBlanksIntoHtml() {
		assertEquals("<B><font color='red'>a&nbsp;b</font></B>",
			TerminalParser.Parser("\u001b[1;31ma b\u001b[0m"));
		assertEquals("&nbsp;&nbsp;<br/><br/>x<br/>", TerminalParser.Parser("\t\r\n\nx\u001b[K"));
	}

	@Test
	public void modeAndCharacterSetSequencesKeepTheTextAfterThem() {
		assertEquals("$&nbsp;", TerminalParser.Parser("\u001b[?2004h$ "));
		assertEquals("ab", TerminalParser.Parser("\u001b(Ba\u001b)0b"));
	}

	@Test
	public void homeSetsBeginOfLineForThatMessageOnly() {
		TerminalParser.Parser("\u001b[Hprompt");
		assertTrue(TerminalParser.BeginOfLine);
		TerminalParser.Parser("prompt");
		assertFalse(TerminalParser.BeginOfLine);
	}
}
