/*
 * Drives levels 1-1 and 2-1 through Phone: each test writes a SAVE record with continueFrom to put
 * the hero at a chosen pixel with chosen lives and keys. It then presses keys and polls the
 * canvas's actor arrays until a labelled condition holds. Actors are looked up by type, so a null
 * result means no live actor of that type is left.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** Enemies of level 1-1 and 2-1, the hero's attack, darkness and dying. */
public class FightTest {

	@Before
	public void freshPhone() throws Exception { Phone.wipe(); }

	@Test
	public void anAttackKillsAnEnemyForItsPointsAndAnEnemyHurtsTheHero() throws Exception {
		Phone p = Phone.continueFrom(0x11, 3, 0, 276, 295);
		p.turn(Phone.RIGHT);
		// Waits until the walker is at most 14 px right of the hero, close enough for the tapped
		// attack to reach it.
		p.waitFor("the type 3 walker near", () -> p.actor(3)[1] - p.hero()[1] <= 14);
		p.tap(Phone.FIRE);
		p.waitFor("the walker dead", () -> p.actor(3) == null);
		assertEquals(1, p.canvas.hudPoints);

		p.waitFor("the type 4 walker hits", () -> p.hero()[0] < 9);
		// Each poll taps FIRE for about six ticks, so attacks repeat until the type 4 walker is
		// gone; its kill raises the points from 1 to 3.
		p.waitFor("two hits kill it", () -> {
			p.tap(Phone.FIRE);
			return p.actor(4) == null;
		});
		assertEquals(3, p.canvas.hudPoints);
	}

	@Test
	public void walkersDoNotAttackAHeroInTheDark() throws Exception {
		Phone p = Phone.continueFrom(0x11, 3, 0, 300, 295);
		p.waitFor("the walker passes him", () -> p.actor(3)[1] < 290);
		assertEquals(9, p.hero()[0]);
	}

	@Test
	public void dyingRespawnsAtTheCheckpointAndTheLastLifeEndsInGameOver() throws Exception {
		Phone p = Phone.continueFrom(0x11, 1, 0, 290, 295);
		p.walkTo(268);
		assertEquals(268, p.canvas.levelStartX);
		RecordStore rs = RecordStore.openRecordStore("SAVE", false);
		// The respawn x is kept little-endian in SAVE bytes 9 and 10: 268 is 0x10C, so byte 9
		// holds 0x0C and byte 10 holds 0x01.
		assertEquals("saved at once", 268, (rs.getRecord(1)[9] & 0xff) | (rs.getRecord(1)[10] & 0xff) << 8);
		rs.closeRecordStore();

		p.hero()[0] = 0;
		p.press(Phone.RIGHT);
		p.waitFor("hit and dying", () -> p.hero()[11] == 8);
		p.release(Phone.RIGHT);
		p.waitFor("back at the checkpoint", () -> p.canvas.tickActors && p.hero()[11] == 0);
		// 268 >> 3 is 33, the column of 8-px tiles spanning pixels 264 to 271.
		assertEquals("the checkpoint's column", 33, p.canvas.levelStartX >> 3);
		assertArrayEquals(new int[] { 0, 9, p.canvas.levelStartX, 295 }, new int[] { p.canvas.hudLives, p.hero()[0], p.hero()[1], p.hero()[2] });

		p.hero()[0] = 0;
		p.press(Phone.RIGHT);
		p.waitFor("Game Over", () -> p.canvas.gameState == 32);
		p.release(Phone.RIGHT);
		p.tap(Phone.FIRE);
		p.waitForMenu();
		assertFalse(p.menuItems().contains("Continue"));
	}

	@Test
	public void turretsShootDartsThatHurt() throws Exception {
		Phone p = Phone.continueFrom(0x11, 3, 0, 60, 143);
		p.waitFor("a dart flying right", () -> p.actor(13) != null);
		p.waitFor("the hero hit", () -> p.hero()[0] < 9);
	}

	@Test
	public void aTurretKilledWhileItsCountdownIsLowSinksAndStaysDead() throws Exception {
		Phone p = Phone.continueFrom(0x11, 3, 0, 34, 143);
		int[] turret = p.actor(1);
		// Sets field 0, hit points as for the hero, to 1 so that one attack kills the turret.
		turret[0] = 1;
		p.waitFor("a low dart countdown", () -> turret[5] <= 8 && turret[5] > 5);
		p.press(Phone.FIRE);
		p.waitFor("the turret sinking", () -> turret[11] == 8 && turret[4] > 0);
		p.release(Phone.FIRE);
		assertTrue("killed at a low countdown", turret[5] <= 8);
		p.waitFor("the turret removed", () -> p.actor(1) == null);

		p.openMenu();
		assertNull("not back after Continue", p.exitAndContinue().actor(1));
	}

	@Test
	public void ledgeWalkersOfLevelTwoOneFallOffTheirLedges() throws Exception {
		// Coordinates of -1 use the level's start; both ledge walkers begin at y 111 and must drop
		// 32 px to the floor at 143.
		Phone p = Phone.continueFrom(0x21, 3, 0, -1, -1);
		assertEquals(111, p.actor(5)[2]);
		assertEquals(111, p.actor(6)[2]);
		p.waitFor("both on the floor", () -> p.actor(5)[2] == 143 && p.actor(6)[2] == 143);
	}
}
