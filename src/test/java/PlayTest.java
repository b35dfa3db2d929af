/*
 * Plays level 1-1, from New Game or from a SAVE record written by continueFrom. It checks the
 * hero's position fields [1] and [2], his state [11], the HUD counters, and the level through
 * getTile and getAttr. Several tests set the HUD counters directly before walking over items, to
 * place them at their limits or to give or take keys.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Level 1-1 from New Game: moving, the ladder and segments, items, door, lever and trigger. */
public class PlayTest {

	@Before
	public void freshPhone() throws Exception { Phone.wipe(); }

	@Test
	public void newGameStartsLevelOneWithTheQuestionOnlyWhenAGameWouldBeLost() throws Exception {
		Phone p = Phone.newGame();
		assertEquals(0x11, p.canvas.epiCode);
		assertArrayEquals(new int[] { 9, 20, 287 }, new int[] { p.hero()[0], p.hero()[1], p.hero()[2] });
		assertEquals(3, p.canvas.hudLives);
		assertTrue("score shown", p.canvas.hudCD > 0);
		// Menu sent at once is ignored; openMenu waits 1.1 s after gameRestarted for this reason.
		p.canvas.commandAction(p.canvas.menuCommand, p.canvas);
		assertEquals("Menu ignored just after the start", 9, p.canvas.gameState);

		p.walkTo(60);
		assertEquals(1, p.canvas.hudKeys);
		p.openMenu();
		// With a game under way New Game asks first: No keeps it and Continue is still offered,
		// while Go ahead restarts without the key.
		p.choose("New Game");
		p.choose("No");
		p.waitForMenu();
		assertTrue(p.menuItems().contains("Continue"));
		p.choose("New Game");
		p.choose("Go ahead");
		p.waitForPlay();
		assertArrayEquals(new int[] { 20, 287 }, new int[] { p.hero()[1], p.hero()[2] });
		assertEquals(0, p.canvas.hudKeys);
	}

	@Test
	public void heroWalksFallsJumpsCrouchesAndClimbsWhileTheViewAndSegmentsFollow() throws Exception {
		Phone p = Phone.newGame();
		p.turn(Phone.RIGHT);
		assertEquals("the first press only turns him", 20, p.hero()[1]);
		p.walkTo(50);
		p.waitFor("a fall off the ledge", () -> p.hero()[2] == 295 && p.hero()[11] == 0);
		p.press(Phone.UP);
		p.waitFor("a jump", () -> p.hero()[2] < 290);
		p.release(Phone.UP);
		p.waitFor("landing", () -> p.hero()[2] == 295 && p.hero()[11] == 0);
		p.press(Phone.DOWN);
		p.waitFor("crouching", () -> p.hero()[11] == 6);
		p.release(Phone.DOWN);

		p.walkTo(150);
		assertTrue("view follows", p.canvas.scrollLevelX > 60);
		p.press(Phone.UP);
		p.waitFor("the upper floor", () -> p.hero()[2] == 143);
		p.release(Phone.UP);
		assertEquals("on the ladder", 4, p.hero()[11]);
		p.press(Phone.RIGHT);
		p.waitFor("a hop off", () -> p.hero()[11] == 2);
		p.release(Phone.RIGHT);
		p.waitFor("the upper floor", () -> p.hero()[2] == 143 && p.hero()[11] == 0);
		assertTrue(p.canvas.scrollLevelY < 100);
		assertNotNull("the turret of segment 0 is loaded", p.actor(1));

		p.walkTo(280);
		// Walking to 280 unloads segment 0, so its turret leaves the actor list and is written
		// into record store S0.
		p.waitFor("the turret written back with its segment", () -> p.actor(1) == null);
		RecordStore rs = RecordStore.openRecordStore("S0", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		assertTrue("the turret stored as 238+1 at its tile", hasTriple(b, 2, 15, 239));
	}

	@Test
	public void itemsArePickedUpBelowTheirLimitsAndTheChestTakesASmallKey() throws Exception {
		Phone p = Phone.newGame();
		SamCanvas c = p.canvas;
		c.hudKeys = 3; c.hudSmallKeys = 3; c.hudLives = 5;
		p.walkTo(140);
		// Row 36 holds the key, small key, life and health at columns 6, 8, 10 and 12; at full
		// counters they stay. The points items up to column 16 (x 128 to 135, passed on the way to
		// 140) are taken.
		assertArrayEquals("all full: key, small key, life and health stay", new int[] { 3, 3, 5, 9, 0xE0, 0xE1, 0xE2, 0xE3 },
				new int[] { c.hudKeys, c.hudSmallKeys, c.hudLives, p.hero()[0], c.getAttr(6, 36), c.getAttr(8, 36), c.getAttr(10, 36), c.getAttr(12, 36) });
		assertEquals("10, 50 and 100 points", 160, c.hudPoints);
		assertEquals(-1, c.getAttr(16, 36));

		c.hudSmallKeys = 0;
		p.walkTo(230);
		assertEquals("no small key, chest shut", 0xE7, c.getAttr(24, 36));

		c.hudKeys = 0; c.hudSmallKeys = 0; c.hudLives = 0; p.hero()[0] = 3;
		// Walking left from 230 to 50 enters column 6 (50 >> 3 = 6), so all four items are taken
		// this time and health goes from 3 to 8.
		p.walkTo(50);
		assertArrayEquals(new int[] { 1, 1, 1, 8, -1, -1 }, new int[] { c.hudKeys, c.hudSmallKeys, c.hudLives, p.hero()[0], c.getAttr(6, 36), c.getAttr(12, 36) });

		p.walkTo(230);
		assertEquals("opened", 0xE8, c.getAttr(24, 36));
		assertEquals(0, c.hudSmallKeys);
		assertTrue("its points picked up", c.hudPoints >= 170);
		assertEquals(-1, c.getAttr(25, 36));
	}

	@Test
	public void aKeyOpensTheDoorAhead() throws Exception {
		Phone p = Phone.continueFrom(0x11, 3, 0, 228, 295);
		// Without a key, fifteen ticks of RIGHT leave the hero short of x 240, where tile 26 is
		// the shut door; after the key it becomes 37.
		p.hold(Phone.RIGHT, 15);
		assertTrue("no key, door shut", p.hero()[1] < 240);
		assertEquals(26, p.canvas.getTile(240, 264));
		p.canvas.hudKeys = 1;
		p.walkTo(262);
		assertEquals(37, p.canvas.getTile(240, 264));
		assertEquals(0, p.canvas.hudKeys);
	}

	@Test
	public void theTriggerDestroysItsEnemyAndTheLeverOpensItsDoorAndTrapdoor() throws Exception {
		Phone p = Phone.continueFrom(0x11, 3, 1, 180, 143);
		SamCanvas c = p.canvas;
		assertNotNull(p.actor(0));
		p.walkTo(200);
		p.waitFor("the enemy below the linked tile gone", () -> p.actor(0) == null);

		p.walkTo(300);
		p.hold(Phone.RIGHT, 15);
		// This door is linked to the lever, so the one key held stays unused.
		assertTrue("a key does not open a linked door", p.hero()[1] < 320);
		assertEquals(26, c.getTile(320, 112));
		assertEquals(1, c.hudKeys);

		p.walkTo(290);
		p.press(Phone.UP);
		// Reaching up (state 7) at x 290 pulls the lever at 288, 104; it turns to tile 46 and
		// opens the door and the trapdoor.
		p.waitFor("reaching up", () -> p.hero()[11] == 7);
		p.release(Phone.UP);
		p.waitFor("the lever down", () -> c.getTile(288, 104) == 46);
		assertEquals("door open", 37, c.getTile(320, 112));
		assertEquals("trapdoor open", 35, c.getTile(368, 144));
		p.walkTo(390);
		p.waitFor("a fall through the trapdoor", () -> p.hero()[2] == 295);
	}

	/** Whether a stored segment holds the (x, y, value) triple after its 405 header and tile bytes. */
	static boolean hasTriple(byte[] segment, int x, int y, int value) {
		// Stepping by 3 with i + 2 < length ignores a trailing partial triple; the mask reads
		// bytes as unsigned, so 239, stored as -17, compares as 239.
		for (int i = 405; i + 2 < segment.length; i += 3)
			if (segment[i] == x && segment[i + 1] == y && (segment[i + 2] & 0xff) == value) return true;
		return false;
	}
}
