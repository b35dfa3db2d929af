import java.lang.reflect.Method;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts SamMidlet in MicroEmulator's headless device, in-process, and drives its
 * canvas through the canvas's own key and command handlers, as a user of the phone would.
 */
public class Phone {
	// Record stores live in files under a fresh home, so they outlive a restart within one test.
	static { System.setProperty("user.home", "target/phone-" + System.nanoTime()); }

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public SamMidlet midlet;
	public SamCanvas canvas;

	public interface Cond { boolean ok() throws Exception; }

	/** Removes every record store, as on a phone the game was never run on. */
	public static void wipe() throws Exception {
		java.nio.file.Path home = java.nio.file.Paths.get(System.getProperty("user.home"), ".microemulator");
		if (java.nio.file.Files.exists(home))
			java.nio.file.Files.walk(home).sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
	}

	/** Starts the MIDlet as the phone does. */
	public static Phone start() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"SamMidlet", "--propertiesjad", "src/main/jad/Sam.jad" });
		Phone p = new Phone();
		p.midlet = (SamMidlet) MIDletBridge.getCurrentMIDlet();
		p.canvas = p.midlet.canvas;
		return p;
	}

	/** Starts the MIDlet and gets past the splash screen to the main menu. */
	public static Phone startToMenu() throws Exception {
		Phone p = start();
		p.waitFor("splash", () -> p.canvas.gameState == 8);
		p.tap(FIRE);
		p.waitForMenu();
		return p;
	}

	/** Starts the MIDlet and picks New Game from a menu that does not ask first. */
	public static Phone newGame() throws Exception {
		Phone p = startToMenu();
		p.choose("New Game");
		p.waitForPlay();
		return p;
	}

	/**
	 * Starts with the game the SAVE record holds (its own 25-byte layout: episode and level,
	 * lives, keys, respawn point; level not yet unpacked) and picks Continue. x, y -1 use the
	 * level's start.
	 */
	public static Phone continueFrom(int epiCode, int lives, int keys, int x, int y) throws Exception {
		Phone first = startToMenu();
		byte[] b = new byte[25];
		b[0] = (byte) epiCode; b[1] = (byte) lives; b[2] = 9; b[7] = (byte) keys;
		for (int i = 0; i < 4; i++) { b[9 + i] = (byte) (x >> (8 * i)); b[13 + i] = (byte) (y >> (8 * i)); }
		b[20] = (byte) 255;
		RecordStore rs = RecordStore.openRecordStore("SAVE", true);
		rs.addRecord(b, 0, b.length);
		rs.closeRecordStore();
		return first.exitAndContinue();
	}

	/** Picks Exit in the menu shown now, starts the MIDlet again and picks Continue. */
	public Phone exitAndContinue() throws Exception {
		choose("Exit");
		waitFor("exit", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		Phone p = startToMenu();
		p.choose("Continue");
		p.waitForPlay();
		return p;
	}

	public void waitForPlay() throws Exception {
		waitFor("play", () -> canvas.gameState == 9 && canvas.tickActors);
	}

	/** The hero: [0] hit points, [1],[2] bottom-centre pixel, [11] state. */
	public int[] hero() { return canvas.actors[0]; }

	/** The first live actor of the given type, or null. */
	public int[] actor(int type) {
		for (int i = 1; i < 100; i++) if (canvas.actors[i][0] != -1 && canvas.actors[i][13] == type) return canvas.actors[i];
		return null;
	}

	/** Holds LEFT or RIGHT until the hero reaches pixel column x. */
	public void walkTo(int x) throws Exception {
		boolean right = hero()[1] < x;
		press(right ? RIGHT : LEFT);
		waitFor("hero at x " + x, () -> right ? hero()[1] >= x : hero()[1] <= x);
		release(right ? RIGHT : LEFT);
		ticks(2);
	}

	/** Presses LEFT or RIGHT just long enough for the hero to turn that way. */
	public void turn(int key) throws Exception {
		press(key);
		waitFor("a turn", () -> hero()[5] == (key == RIGHT ? 1 : 0));
		release(key);
	}

	/** Presses the Menu soft key during play, once the game takes it (1 s after the level start). */
	public void openMenu() throws Exception {
		waitFor("1 s of play", () -> System.currentTimeMillis() - canvas.gameRestarted > 1100);
		canvas.commandAction(canvas.menuCommand, canvas);
		waitForMenu();
	}

	/** Holds a key for n ticks. */
	public void hold(int key, int n) throws Exception { press(key); ticks(n); release(key); ticks(2); }

	public void waitFor(String what, Cond c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) Assert.fail("timed out waiting for " + what + " (state " + canvas.gameState + ")");
			Thread.sleep(10);
		}
	}

	public void waitForMenu() throws Exception {
		waitFor("menu", () -> canvas.gameState == 11 && canvas.menu != null && canvas.display.getCurrent() == canvas.menu);
	}

	/** Sleeps for about n ticks of the game loop. */
	public void ticks(int n) throws Exception { Thread.sleep(75L * n); }

	public void press(int key) { canvas.keyPressed(key); }

	public void release(int key) { canvas.keyReleased(key); }

	/** Holds a key for a few ticks, then releases it. */
	public void tap(int key) throws Exception { press(key); ticks(3); release(key); ticks(3); }

	public java.util.List<String> menuItems() {
		java.util.List<String> items = new java.util.ArrayList<String>();
		for (int i = 0; i < canvas.menu.size(); i++) items.add(canvas.menu.getString(i));
		return items;
	}

	/** Picks an entry of the list shown now (main menu or the New Game question). */
	public void choose(String item) throws Exception {
		waitFor("a list with " + item, () -> canvas.menu != null && canvas.menuResult == -1 && menuItems().contains(item));
		List list = canvas.menu;
		list.setSelectedIndex(menuItems().indexOf(item), true);
		canvas.commandAction(List.SELECT_COMMAND, list);
	}

	/** The alert shown now, once it has been on screen for a few ticks. */
	public Alert shownAlert() throws Exception {
		waitFor("an alert", () -> canvas.display.getCurrent() instanceof Alert);
		ticks(5);
		Assert.assertTrue("alert still shown", canvas.display.getCurrent() instanceof Alert);
		return (Alert) canvas.display.getCurrent();
	}

	/** Closes an alert through its own dismiss command, as its soft key does. */
	public void closeAlert(Alert alert) throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommandListener");
		m.setAccessible(true);
		((CommandListener) m.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
	}
}
