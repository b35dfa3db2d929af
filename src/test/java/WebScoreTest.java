/*
 * Runs stubs/ScoreServer.java as a separate process for the whole class and sends the phone's HTTP
 * to it through the proxy properties. The tests then step through the nickname form, the result
 * form and the menu. The server keeps its players in memory across tests, while Phone.wipe clears
 * the phone's stores before each one, so a later phone can find a nickname already taken. Tests
 * that need no server, or a refusing one, point http.proxyPort elsewhere for their own run.
 */
import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Web Scores against the stand-in score server of stubs/, reached through the proxy setting, and cheat mode. */
public class WebScoreTest {
	static Process server;
	static int port;

	@BeforeClass
	public static void startScoreServer() throws Exception {
		port = freePort();
		// Launches the single-file source with the same Java runtime, then polls until the port
		// accepts a connection, giving up after 30 s.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port).inheritIO().start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) { break; } catch (Exception e) {
				if (System.currentTimeMillis() > end) throw e;
				Thread.sleep(100);
			}
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
	}

	@AfterClass
	public static void stopScoreServer() { server.destroy(); }

	@Before
	public void freshPhone() throws Exception {
		Phone.wipe();
		// The port is set again before each test because the failure tests change it.
		System.setProperty("http.proxyPort", "" + port);
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed and its number
		// returned.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** Starts a game with the given points and opens Web Scores from the menu. */
	static Phone webScoresWith(int points) throws Exception {
		Phone p = Phone.newGame();
		// Points are set after the start; openMenu saves the game before Web Scores is chosen.
		p.canvas.hudPoints = points;
		p.openMenu();
		p.choose("Web Scores");
		return p;
	}

	/** Enters a nickname in the form shown now and presses OK. */
	static void enter(Phone p, String nickname) throws Exception {
		// State 28 with a text field is the nickname form; shownForm waits for the same state with
		// no text field, which is the result form.
		p.waitFor("the nickname form", () -> p.canvas.gameState == 28 && p.canvas.textField != null && p.canvas.display.getCurrent() == p.canvas.scr);
		p.canvas.textField.setString(nickname);
		p.canvas.commandAction(p.canvas.okCommand, p.canvas.scr);
	}

	/** The texts of the form shown now, each item as label and text; the display takes a new screen a little later. */
	static String shownForm(Phone p) throws Exception {
		p.waitFor("a form", () -> p.canvas.gameState == 28 && p.canvas.textField == null && p.canvas.display.getCurrent() == p.canvas.scr);
		Form f = p.canvas.scr;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < f.size(); i++) {
			Item item = f.get(i);
			// Each item becomes label=text on its own line; an item that is not a StringItem gives
			// an empty text.
			s.append(item.getLabel()).append('=').append(item instanceof StringItem ? ((StringItem) item).getText() : "").append('\n');
		}
		return s.toString();
	}

	/** Registers SAM from a game with no points, checks that the form then shown holds text and cancels it to the menu. */
	static void registeringShowsThenCancelLeaves(String text) throws Exception {
		Phone p = webScoresWith(0);
		enter(p, "SAM");
		assertTrue(shownForm(p).contains(text));
		p.canvas.commandAction(p.canvas.cancelCommand, p.canvas.scr);
		p.waitForMenu();
	}

	@Test
	public void playersRegisterUploadAndRankAgainstEachOther() throws Exception {
		Phone p = webScoresWith(160);
		enter(p, "SAM");
		assertTrue(shownForm(p).contains("Rank 1, Score 160=SAM"));
		RecordStore rs = RecordStore.openRecordStore("PREFS", false);
		// As the first player, SAM gets id 1, kept in PREFS byte 1, with the nickname in record 2.
		assertEquals(1, rs.getRecord(1)[1]);
		assertEquals("SAM", new String(rs.getRecord(2)));
		rs.closeRecordStore();
		p.canvas.commandAction(p.canvas.cancelCommand, p.canvas.scr);
		p.choose("Web Scores");
		assertTrue("registered: straight to the upload", shownForm(p).contains("Rank 1, Score 160=SAM"));
		p.canvas.commandAction(p.canvas.cancelCommand, p.canvas.scr);
		p.choose("Exit");
		p.waitFor("exit", () -> p.canvas.samThread == null);

		// Only the phone's stores are cleared; the server still holds SAM with 160.
		Phone.wipe();
		Phone second = webScoresWith(100);
		enter(second, "SAM");
		assertTrue("taken", shownForm(second).contains("The nickname SAM is taken"));
		second.canvas.commandAction(second.canvas.okCommand, second.canvas.scr);
		enter(second, "BOB");
		String shown = shownForm(second);
		// The server sends empty fields for the missing places in the top five, and the form shows
		// them as a nameless score of -1. With two players, row 3 is the first such row.
		assertTrue(shown, shown.contains("Rank 2, Score 100=BOB\n") && shown.contains("Rank 1, Score 160=SAM\nRank 2, Score 100=BOB\nRank 3, Score -1=\n"));
	}

	@Test
	public void anInvalidNicknameShowsTheRulesThenOkRetriesAndCancelLeaves() throws Exception {
		Phone p = webScoresWith(0);
		enter(p, "AB");
		// Both "AB" and "A/B/C" get the rules text TEXT[34], and OK brings the nickname form back.
		assertTrue(shownForm(p).contains(SamCanvas.TEXT[34]));
		p.canvas.commandAction(p.canvas.okCommand, p.canvas.scr);
		enter(p, "A/B/C");
		assertTrue(shownForm(p).contains(SamCanvas.TEXT[34]));
		p.canvas.commandAction(p.canvas.cancelCommand, p.canvas.scr);
		p.waitForMenu();
	}

	@Test
	public void withNoServerThePlayerSeesConnectionErrorAndGetsBackToTheMenu() throws Exception {
		// Nothing listens on a port just found free, so the request cannot connect.
		System.setProperty("http.proxyPort", "" + freePort());
		registeringShowsThenCancelLeaves("Connection Error");
	}

	@Test
	public void aRefusedRegistrationShowsTheReplyAndCancelReturnsToTheMenu() throws Exception {
		try (ServerSocket refusing = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", "" + refusing.getLocalPort());
			new Thread(() -> {
				try (Socket s = refusing.accept()) {
					java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
					// Reads the request headers up to the blank line, then replies 200 with a body
					// starting with "!|", whose text the form then shows.
					while (!in.readLine().isEmpty()) { }
					s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n!|Registration is closed".getBytes());
				} catch (Exception e) { }
			}).start();
			registeringShowsThenCancelLeaves("Registration is closed");
		}
	}

	@Test
	public void tenPintsTurnsCheatModeOnSoDeathsCostNoLife() throws Exception {
		Phone p = Phone.continueFrom(0x11, 3, 0, 290, 295);
		p.openMenu();
		p.choose("Web Scores");
		enter(p, "TEN PINTS");
		Alert alert = p.shownAlert();
		assertEquals(SamCanvas.TEXT[37], alert.getString());
		p.closeAlert(alert);
		p.waitForMenu();
		assertFalse(p.menuItems().contains("Web Scores"));
		RecordStore rs = RecordStore.openRecordStore("PREFS", false);
		// Bit value 1 of PREFS byte 0 is the cheat flag, next to the sound flag at value 2.
		assertEquals(1, rs.getRecord(1)[0] & 1);
		rs.closeRecordStore();

		p.choose("Continue");
		p.waitForPlay();
		p.hero()[0] = 0;
		p.press(Phone.RIGHT);
		p.waitFor("hit and dying", () -> p.hero()[11] == 8);
		p.release(Phone.RIGHT);
		p.waitFor("back", () -> p.canvas.tickActors && p.hero()[11] == 0 && p.hero()[0] == 9);
		// With cheat mode on, a fatal hit brings the hero back with 9 hit points and the lives
		// stay at 3.
		assertEquals(3, p.canvas.hudLives);
	}
}
