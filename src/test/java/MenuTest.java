/*
 * Checks the screens around play: the splash that waits for FIRE to be released, the main list and
 * its alerts, and Exit. It also checks the sound preference, which is written to the PREFS store
 * and read back after a restart, and a pause and resume that drops the HUD and then rebuilds it.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, main menu, Help, About, Sound, Exit, pause and resume. */
public class MenuTest {

	@Before
	public void freshPhone() throws Exception { Phone.wipe(); }

	@Test
	public void startShowsSplashThenMenuOnFireReleased() throws Exception {
		Phone p = Phone.start();
		p.waitFor("splash", () -> p.canvas.gameState == 8);
		assertNotNull(p.canvas.splashImg1);
		p.press(Phone.FIRE);
		// FIRE is still held for four ticks; the menu comes only on the release.
		p.ticks(4);
		assertEquals("FIRE held keeps the splash", 8, p.canvas.gameState);
		p.release(Phone.FIRE);
		p.waitForMenu();
		assertEquals(Arrays.asList("New Game", "Sound Off", "Help", "About", "Exit"), p.menuItems());
	}

	@Test
	public void helpAndAboutStayUntilClosed() throws Exception {
		Phone p = Phone.startToMenu();
		String[][] entries = { { "Help", SamCanvas.TEXT[38] }, { "About", SamCanvas.TEXT[39] } };
		for (String[] entry : entries) {
			p.choose(entry[0]);
			Alert alert = p.shownAlert();
			// shownAlert has already waited five ticks, so these alerts stay until they are
			// dismissed.
			assertEquals(entry[1], alert.getString());
			p.closeAlert(alert);
			p.waitForMenu();
		}
	}

	@Test
	public void soundOffIsStoredAndSurvivesRestart() throws Exception {
		Phone p = Phone.startToMenu();
		p.choose("Sound Off");
		p.waitFor("Sound On offered", () -> p.canvas.menu != null && p.menuItems().contains("Sound On"));
		assertFalse(p.canvas.prefSoundOn);
		RecordStore rs = RecordStore.openRecordStore("PREFS", false);
		// Bit value 2 of PREFS byte 0 is the sound flag, and Sound Off clears it.
		assertEquals(0, rs.getRecord(1)[0] & 2);
		rs.closeRecordStore();
		p.choose("Exit");
		p.waitFor("exit", () -> MIDletBridge.getCurrentMIDlet() != p.midlet);

		// With no wipe in between, the second start reads the stored preference and offers Sound
		// On.
		Phone again = Phone.startToMenu();
		assertEquals(Arrays.asList("New Game", "Sound On", "Help", "About", "Exit"), again.menuItems());
		again.choose("Sound On");
		again.waitFor("Sound Off offered", () -> again.canvas.menu != null && again.menuItems().contains("Sound Off"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone p = Phone.startToMenu();
		p.choose("Exit");
		p.waitFor("exit", () -> MIDletBridge.getCurrentMIDlet() != p.midlet);
		assertNull(p.canvas.samThread);
	}

	@Test
	public void pauseThenResumeBringsBackTheMenu() throws Exception {
		Phone p = Phone.startToMenu();
		// pauseApp stops the canvas; startApp reuses that same canvas and starts it again.
		MIDletBridge.getMIDletAccess(p.midlet).pauseApp();
		assertEquals(5, p.canvas.gameState);
		assertNull(p.canvas.hud);
		MIDletBridge.getMIDletAccess(p.midlet).startApp();
		p.waitForMenu();
		assertNotNull(p.canvas.hud);
	}
}
