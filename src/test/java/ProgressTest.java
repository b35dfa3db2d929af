/*
 * Tests moving between levels and keeping a game. walkIntoTheExit continues a level from a SAVE
 * record and holds RIGHT until the level-complete state; FIRE then loads the next level or, after
 * the last one, the ending screens. Other tests check what the Menu command saves and what
 * Continue restores, both in the same run and after a restart. Another checks that a pickup plays
 * a sound only while sound is on.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Level exits, the end of the game, saving through the menu and across restarts, sound. */
public class ProgressTest {

	@Before
	public void freshPhone() throws Exception { Phone.wipe(); }

	/** Continues the level from x, y (-1: its start) with 3 lives and walks right until the level-complete box. */
	static Phone walkIntoTheExit(int epiCode, int keys, int x, int y) throws Exception {
		Phone p = Phone.continueFrom(epiCode, 3, keys, x, y);
		p.press(Phone.RIGHT);
		p.waitFor("level complete", () -> p.canvas.gameState == 34);
		p.release(Phone.RIGHT);
		return p;
	}

	@Test
	public void theExitShowsLevelCompleteThenTheNextLevel() throws Exception {
		// The single key carried in is gone once the level is complete.
		Phone p = walkIntoTheExit(0x11, 1, 440, 295);
		assertEquals(0, p.canvas.hudKeys);
		p.tap(Phone.FIRE);
		p.waitForPlay();
		assertEquals(0x12, p.canvas.epiCode);
		assertArrayEquals(new int[] { 9, 100, 143 }, new int[] { p.hero()[0], p.hero()[1], p.hero()[2] });
	}

	@Test
	public void theNextEpisodeIsDrawnWithItsOwnTiles() throws Exception {
		Phone p = walkIntoTheExit(0x14, 0, -1, -1);
		p.tap(Phone.FIRE);
		p.waitForPlay();
		assertEquals(0x21, p.canvas.epiCode);
		int[] pixel = new int[1];
		p.canvas.tiles[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Alpha is masked off, so only the RGB of the first pixel of tiles[0] is compared.
		assertEquals("the background tile of /T2.png", 0x301010, pixel[0] & 0xffffff);
	}

	@Test
	public void theLastExitShowsTheGameCompleteScreensThenTheMenu() throws Exception {
		Phone p = walkIntoTheExit(0x34, 0, -1, -1);
		p.tap(Phone.FIRE);
		p.waitFor("the picture", () -> p.canvas.gameState == 36 && p.canvas.splashImg1 != null);
		p.tap(Phone.FIRE);
		p.waitFor("congratulations", () -> p.canvas.gameState == 37);
		p.tap(Phone.FIRE);
		p.waitForMenu();
		assertFalse(p.menuItems().contains("Continue"));
	}

	@Test
	public void theMenuCommandSavesAndContinueReturnsToTheSamePlace() throws Exception {
		Phone p = Phone.newGame();
		p.walkTo(60);
		// Ten idle ticks let the hero settle, so the place saved by Menu matches the one read
		// here.
		p.ticks(10);
		int[] at = { p.hero()[1], p.hero()[2] };
		p.openMenu();
		RecordStore rs = RecordStore.openRecordStore("SAVE", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		// Byte 2 is the hit points; continueFrom also writes 9 there.
		assertArrayEquals(new byte[] { 0x11, 3, 9 }, new byte[] { b[0], b[1], b[2] });
		assertEquals("the key", 1, b[7]);
		p.choose("Continue");
		p.waitForPlay();
		assertArrayEquals(at, new int[] { p.hero()[1], p.hero()[2] });
		assertEquals(1, p.canvas.hudKeys);
	}

	@Test
	public void aNewStartAfterExitOffersContinueAndResumes() throws Exception {
		Phone p = Phone.newGame();
		p.walkTo(110);
		p.openMenu();
		Phone again = p.exitAndContinue();
		SamCanvas c = again.canvas;
		// Walking to 110 passed columns 6 to 12 of row 36, so the key, small key and a life were
		// taken and lives went from 3 to 4. Column 16 at x 128 was never reached and still holds
		// 0xE6.
		assertArrayEquals("level, keys, lives, start point", new int[] { 0x11, 1, 1, 4, 20, 287 },
				new int[] { c.epiCode, c.hudKeys, c.hudSmallKeys, c.hudLives, again.hero()[1], again.hero()[2] });
		assertEquals("the key is gone from the level", -1, c.getAttr(6, 36));
		assertEquals(0xE6, c.getAttr(16, 36));
	}

	@Test
	public void aPickUpPlaysItsSoundOnlyWithSoundOn() throws Exception {
		Phone p = Phone.newGame();
		p.walkTo(60);
		assertEquals(0, p.canvas.lastSound);
		assertNotNull(p.canvas.player);
		p.openMenu();
		p.choose("Exit");
		p.waitFor("exit", () -> MIDletBridge.getCurrentMIDlet() != p.midlet);

		// Wiping removes PREFS too, so this start begins with sound on until Sound Off is chosen.
		Phone.wipe();
		Phone off = Phone.startToMenu();
		off.choose("Sound Off");
		off.choose("New Game");
		off.waitForPlay();
		off.walkTo(60);
		assertEquals(1, off.canvas.hudKeys);
		assertNull(off.canvas.player);
	}
}
