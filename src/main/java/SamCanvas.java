/*
 * Runs a side-scrolling platform game on a 128x128 MIDP canvas. A single thread, started by
 * start(), loops every 75 ms through a gameState switch that drives menus, loading, play, level
 * transitions and the online score upload, then repaints; paint() draws according to the same
 * state. Levels are unpacked from episode resources into record stores of 20x20-tile segments. Up
 * to four segments sit in slots, and updateBg() swaps them in as the view follows the hero and
 * paints newly exposed tiles into a wrapping 144x144 backbuffer. Actors live in a table of 100 int
 * rows with slot 0 as the hero, are moved by tickHero()/tickActors() using the collision points in
 * COL_DECT, and are animated by tickAnims() through ANIM. add() reports wrap-around through the
 * shared overflow field, which many callers read straight after the call, so nothing may call
 * add() in between.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class SamCanvas extends Canvas implements Runnable, CommandListener
{	
	// Input state
	public int key = 0;
	/**
	 * Raw key code of the last released key; the end-of-game screens (states 36 and 37) test it
	 * for FIRE and reset it to 0 once they have used it.
	 */
	public int keyReleased = 0;		
	/**
	 * Game action of the key held now, or 0 after any release; only one key is tracked at a time,
	 * so pressing a second key replaces the first.
	 */
	public int gameKey = 0;
	public long gameRestarted; // Time when game had been restarted last time - used to prevent doubled menu keypresses
	// Horizontal and vertical step of each jump phase, in pairs
	public static final int[] JUMP_TABLE = { 2,-7, 4,-7, 6,-3, 4,-2, 4,2, 2,2 };

	// Per sprite file: [0] left wall points, [1] right wall points, [2] head points, [3] floor points (x,y pairs),
	// [4] and [5] hit boxes (sX, sY, eX, eY), further entries are extra hit boxes
	public static final int[][][] COL_DECT = {
		{ {6,2, 6,7, 6,11, 6,15, 6,19, 6,23}, {16,2, 16,7, 16,11, 16,15, 16,19, 16,23}, {8,1, 11,1, 15,1}, {6,24, 8,24, 13,24, 16,24}, {8,2, 22,23}, {1,2, 15,23} },
		{ {6,2, 6,7, 6,11, 6,15, 6,19, 6,23}, {16,2, 16,7, 16,11, 16,15, 16,19, 16,23}, {8,1, 11,1, 15,1}, {7,24, 8,24, 13,24, 16,24}, {0,0, 11,16}, {12,0, 23,16} },
		{ {6,2, 6,7, 6,11, 6,15, 6,19, 6,23}, {16,2, 16,7, 16,11, 16,15, 16,19, 16,23}, {8,1, 11,1, 15,1}, {6,24, 8,24, 13,24, 16,24}, {2,10, 21,23}, {2,10, 21,23} },
		{ {1,4, 1,8, 1,13, 1,18, 1,22}, {14,4, 14,8, 14,13, 14,18, 14,22}, {}, {7,24, 8,24}, {4,1, 11,23}, {4,1, 11,23} },
		{ {1,4, 1,8, 1,13, 1,18, 1,22}, {14,4, 14,8, 14,13, 14,18, 14,22}, {}, {7,24, 8,24}, {4,1, 11,23}, {4,1, 11,23} },
		{ {0,3, 0,4}, {4,3, 4,4}, {3,0, 4,0}, {}, {0,3, 7,4}, {2,0, 4,4} },
		{ {8,1, 8,6, 8,11, 8,16, 8,20, 8,23}, {19,1, 19,6, 19,11, 19,16, 19,20, 16,23}, {}, {}, {8,1, 19,23}, {8,1, 19,23} },
		{ {}, {}, {}, {}, {0,9, 9,23}, {0,9, 9,23} },
		{ {7,3, 7,8, 7,12, 7,17, 7,23}, {16,3, 16,8, 16,12, 16,17, 16,23}, {}, {8,24, 12,24, 16,24}, {8,2, 19,23}, {4,2, 15,23} },
		{ {}, {}, {}, {}, {}, {} },
		{ {7,3, 7,8, 7,12, 7,17, 7,23}, {16,3, 16,8, 16,12, 16,17, 16,23}, {}, {8,24, 12,24, 16,24}, {8,2, 19,23}, {4,2, 15,23} },
		{ {}, {}, {}, {}, {}, {} },
		{ {7,3, 7,8, 7,12, 7,17, 7,23}, {16,3, 16,8, 16,12, 16,17, 16,23}, {}, {8,24, 12,24, 16,24}, {8,2, 19,23}, {4,2, 15,23}, {-45,0, 0,23}, {0,0, 45,23} },
		{ {}, {}, {}, {}, {}, {}, {}, {} },
		{ {7,3, 7,8, 7,12, 7,17, 7,23}, {16,3, 16,8, 16,12, 16,17, 16,23}, {}, {8,24, 12,24, 16,24}, {8,2, 19,23}, {4,2, 15,23} },
		{ {}, {}, {}, {}, {}, {} },
		{ {7,1, 7,8, 7,17, 7,23}, {16,1, 16,8, 16,17, 16,23}, {8,1, 11,1, 15,1}, {8,24, 12,24, 17,24}, {3,1, 13,21}, {10,1, 20,21} },
		{ {6,2, 6,7, 6,11, 6,15, 6,19, 6,23}, {16,2, 16,7, 16,11, 16,15, 16,19, 16,23}, {8,1, 11,1, 15,1}, {6,24, 8,24, 13,24, 16,24}, {8,2, 22,23}, {1,2, 15,23} },
		{ {6,2, 6,7, 6,11, 6,15, 6,19, 6,23}, {16,2, 16,7, 16,11, 16,15, 16,19, 16,23}, {8,1, 11,1, 15,1}, {7,24, 8,24, 13,24, 16,24}, {0,0, 11,16}, {12,0, 23,16} },
		{ {6,2, 6,7, 6,11, 6,15, 6,19, 6,23}, {16,2, 16,7, 16,11, 16,15, 16,19, 16,23}, {8,1, 11,1, 15,1}, {6,24, 8,24, 13,24, 16,24}, {2,10, 21,23}, {2,10, 21,23} },
		{ {1,4, 1,8, 1,13, 1,18, 1,22}, {14,4, 14,8, 14,13, 14,18, 14,22}, {}, {7,24, 8,24}, {4,1, 11,23}, {4,1, 11,23} },
		{ {1,4, 1,8, 1,13, 1,18, 1,22}, {14,4, 14,8, 14,13, 14,18, 14,22}, {}, {7,24, 8,24}, {4,1, 11,23}, {4,1, 11,23} },
		{ {0,3, 0,4}, {4,3, 4,4}, {3,0, 4,0}, {}, {0,3, 7,4}, {2,0, 4,4} },
		{ {}, {}, {}, {}, {}, {} },
		{ {}, {}, {}, {}, {}, {} },
		{ {7,3, 7,8, 7,12, 7,17, 7,23}, {16,3, 16,8, 16,12, 16,17, 16,23}, {}, {8,24, 12,24, 16,24}, {8,2, 19,23}, {4,2, 15,23} },
		{ {}, {}, {}, {}, {}, {} },
		{ {7,3, 7,8, 7,12, 7,17, 7,23}, {16,3, 16,8, 16,12, 16,17, 16,23}, {}, {8,24, 12,24, 16,24}, {8,2, 19,23}, {4,2, 15,23} },
		{ {}, {}, {}, {}, {}, {} },
		{ {7,3, 7,8, 7,12, 7,17, 7,23}, {16,3, 16,8, 16,12, 16,17, 16,23}, {}, {8,24, 12,24, 16,24}, {8,2, 19,23}, {4,2, 15,23}, {-45,0, 0,23}, {0,0, 45,23} },
		{ {}, {}, {}, {}, {}, {} },
		{ {7,3, 7,8, 7,12, 7,17, 7,23}, {16,3, 16,8, 16,12, 16,17, 16,23}, {}, {8,24, 12,24, 16,24}, {8,2, 19,23}, {4,2, 15,23} }
	};
								  
	// Width and height (in tiles) of each sprite size class
	public static final int[] SIZES = { 3,3, 2,3, 1,1 };
	// Sprite files used by each level
	public static final int[][][]	SPRITES = { { {0,1,2,3,4,5,17,18,19,20,21,22}, 	   // First episode 
								                  {0,1,2,3,4,5,17,18,19,20,21,22},
											      {0,1,2,3,4,5,17,18,19,20,21,22},
											      {0,1,2,5,6,7,17,18,19,22}				  },
                                                { {0,1,2,5,8,10,17,18,19,22,25,27},            // Second episode
								                  {0,1,2,5,8,10,17,18,19,22,25,27},
											      {0,1,2,5,8,10,17,18,19,22,25,27},
											      {0,1,2,5,16,17,18,19,22}					  },
												{ {0,1,2,5,12,14,17,18,19,22,29,31},          // Third episode
								                  {0,1,2,5,12,14,17,18,19,22,29,31},
											      {0,1,2,5,12,14,17,18,19,22,29,31},
											      {0,1,2,5,16,17,18,19,22}					  }  };
	/**
	 * Indexed by sprite file number (bits 10-17 of an ANIM frame); loadSprites() fills the entries
	 * listed for the current level and clears the others.
	 */
	public Image[] sprites;

	// Animations: pairs of frame and duration in ticks. A frame holds the image number (bits 0-4),
	// size class (bits 5-9), sprite file (bits 10-17) and mirroring (bit 18). A pair -2,n switches to animation n.
	public static final int[][] ANIM = { {0,100}, {279552,100},
										{3,1, 0,1, 1,1, 2,1},
										{279555,1, 279552,1, 279553,1, 279554,1},
										{2049,3, 281601,3},
										{281601,3, 2049,3},
										{1027,1},
										{280579,1},
										{1025,1, 1026,2, -2,0},
										{280577,1, 280578,2, -2,1},
										{1024,1, 1027,1, 1026,2, -2,0},
										{280576,1, 280579,1, 280578,2, -2,1},
										{2048,100},
										{281600,100},
										{2049,5, -2,0},
										{281601,5, -2,1},
										{3104,2, 3105,2, 3106,2, 3105,2},
										{282656,2, 282657,2, 282658,2, 282657,2},
										{3107,2, 3108,4},
										{282659,2, 282660,4},
										{4128,2, 4129,2, 4130,2, 4129,2},
										{283680,2, 283681,2, 283682,2, 283681,2},
										{4131,2, 4132,4},
										{283683,2, 283684,4},
										{5186,1000},
										{5185,1000},
										{5184,1000},
										{284736,1000},
										{284739,1000},
										{6144,3, 6145,3, 6146,3, 6147,3},
										{6147,3, 6146,3, 6145,3, 6144,3},
										{7168,2, 7169,2, 7170,2, 7171,6},
										{8192,2, 8193,2, 8194,2, 8195,2},
										{287744,2, 287745,2, 287746,2, 287747,2},
										{8192,1, 8193,1, 8194,1, 8195,3},
										{287744,1, 287745,1, 287746,1, 287747,3},
										{8192,1000},
										{287744,1000},
										{10240,2, 10241,2, 10242,2, 10243,2},
										{289792,2, 289793,2, 289794,2, 289795,2},
										{10240,2, 10241,2, 10242,2, 10243,4},
										{289792,2, 289793,2, 289794,2, 289795,4},
										{10240,1000},
										{289792,1000},
										{12288,2, 12289,2, 12290,2, 12291,2},
										{291840,2, 291841,2, 291842,2, 291843,2},
										{12288,4, 12289,2, 12290,15},
										{274432,4, 274433,2, 274434,15},
										{12288,1000},
										{291840,1000},
										{14336,2, 14337,2, 14338,2, 14339,2},
										{293888,2, 293889,2, 293890,2, 293891,2},
										{14336,2, 14337,2, 14338,2, 14339,4},
										{276480,2, 276481,2, 276482,2, 276483,4},
										{14336,1000},
										{276480,1000},
										{16384,1000},
										{16385,100} };

	// Per actor type: hit points (also points for killing it), damage dealt, initial animation
	public static final int[][] NME_CHAR = { {99, 1, 24},
	                                          {20, 1, 28},
											  {2, 1, 25},
											  {1, 1, 16},
											  {2, 1, 20},
											  {2, 2, 32},
											  {3, 2, 38},
											  {7, 3, 44},
											  {7, 3, 50},
											  {10, 5, 29},
											  {10, 4, 56},
											  {10, 5, 57},
											  {1, 1, 26},
											  {1, 1, 27},
											  {20, 1, 28} };

	public int[][] actors = null;   // [0] hit points (-1 = free slot) [1] [2] - X/Y (bottom center)
									// [3] blink cooldown [4] vertical draw offset [5] facing (or timer)
									// [6] blinking, -1 = no blink [7] visible [8] animation [9] position in animation
									// [10] ticks left of current frame [11] state (walk, attack, fall, dying etc.)
									// [12] flags: bit 0 = animation frozen, bits 6+ = fall counter
									// [13] actor type, -1 = hero
									// [14] lifetime, -1 = unlimited
	public int numActors;

	// Scrolling control things
	public int scrollLevelX, scrollLevelY;		// Absolute X and Y of last updated position
	public int scrollLevelTileX, scrollLevelTileY; // Absolute tile X Y of last updated position
	/**
	 * Pixel in the 144x144 backbuffer that shows level pixel (scrollLevelX, scrollLevelY). Both
	 * move by the same deltas modulo 144, so scrollBufferX stays congruent to scrollLevelX modulo
	 * 8, which lets the strip painters mask it to a tile boundary.
	 */
	public int scrollBufferX, scrollBufferY;       // Rotating X and Y for backbuffer

	// Loaded segment data, see loadSegment()
	public int[][] segmentInfo;
	/**
	 * Tile numbers of each loaded slot, indexed [slot][x][y] relative to the segment origin held
	 * in segmentInfo[slot][1..2].
	 */
	public byte[][][] segments;
	public int[][][] attribs;  // [segment][attribute slot][x,y,type]
	/**
	 * Number of live attribute triples per slot; free triples have x set to -1, so loops count
	 * live entries up to this number instead of relying on positions.
	 */
	public int[] attrCnt;
	/**
	 * One bit per tile of each slot (index y*20+x), set where an attribute exists, so getAttr()
	 * and checkCollisionWithAttribs() can skip the linear triple search for empty tiles.
	 */
	public byte[][] attrMap;
	/**
	 * Output of checkCollisionWithAttribs(): pixel x, pixel y and attribute value for each hit, 25
	 * hits at most.
	 */
	public int[] attrCols;
	
	/**
	 * Strip of 8x8 item images; the low five bits of an attribute value select the column, and the
	 * HUD draws keys from its first two columns.
	 */
	public Image attrImg;	
	
	/**
	 * Tile x, y pairs of the linked objects whose counter wrapped in the last changeAggr() call;
	 * 10 ints hold five objects.
	 */
	public int[] triggeredAggr;
	// Numbers of segments covering the view
	public int[] segs;

	// Backbuffer for background
	public Image backBuffer = null;
	/**
	 * Graphics of backBuffer; every tile painter draws through it with an 8x8 clip.
	 */
	public Graphics bgGr;

	// Loaded tile set
	public Image[] tiles = null;
	/**
	 * Tile blocks written by setTiles(). Lever blocks are one tile; door blocks are 2 wide and 4
	 * rows high (8 entries); trapdoor blocks are 2 wide and one row.
	 */
	public static final int[] BACK_BLOCK_LEVER_UP = { 45 };
	public static final int[] BACK_BLOCK_LEVER_DOWN = { 46 };
	public static final int[] BACK_BLOCK_DOOR_OPEN = { 37,38,39,40,39,40,41,42 };
	public static final int[] BACK_BLOCK_DOOR_CLOSED = { 26,0,27,1,27,0,28,1 };
	public static final int[] BACK_BLOCK_TRAPDOOR_OPEN = { 35,36 };
	public static final int[] BACK_BLOCK_TRAPDOOR_CLOSED = { 24,25 };
	
	// Level variables (see loadLevel())
	public int levelTileW, levelTileH;
	/**
	 * Level size in pixels (tiles * 8); used to clamp scrolling and collision probes.
	 */
	public int levelPixelW, levelPixelH;
	/**
	 * Respawn point in pixels, as bottom-center of the hero; -1 makes loadLevel() take the start
	 * tile from the level file. Checkpoints overwrite it and save() stores it.
	 */
	public int levelStartX, levelStartY;
	
	/**
	 * Number of 20-tile segments per level row, rounded up; used to turn segment column/row into a
	 * segment number.
	 */
	public int levelSegmentW;
	public int levelSegmentH;

	// Heads Up Display part
	public Image hud;
	/**
	 * Score and the last score turned into text; drawHud() rebuilds the text when they differ, and
	 * -1 in the old value forces a rebuild.
	 */
	public int hudPoints, hudOldPoints;
	/**
	 * Big keys open doors and small keys open chests; pickups stop at 3 of each.
	 */
	public int hudKeys, hudSmallKeys;
	public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Font font2 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public String score;
	public int hudLives, hudOldLives;
	public String lives;	
	public boolean heroDead;	
	/**
	 * Frames left to show the score and lives; KEY_STAR and level start set 75, and -1 hides them.
	 */
	public int hudCD;

	// Game texts
	public static final String[] TEXT = { "EN", "Continue", "New Game", "Sound On", "Sound Off", "Vibra On", "Vibra Off",
			"Help", "Web Scores", "About", "Exit", "Loading...", "Press FIRE to continue", "The Tower of Doom", "Ok",
			"Cancel", "New Game?", "Go ahead", "No", "Loading Level...", "Connection Error", "Warning",
			"Your score could not be uploaded. Please try again later.", "Web Scores",
			"Error communicating with server!", "Registering player", "Exchanging data", "TOP 5", "Top 5:",
			"Your rank:", "Rank", "Score", "score", "enter your nickname",
			"Nickname must be 3 - 10 characters long. Only letters A-Z and numbers may be used.",
			"http://scores.example/midp6/samnb.php", "Game Over", "This one's for you Marek. Cheat mode now active.",
			"Rolland - the only hope of mankind in a bitter and almost lost war against Evil - has been captured by Orcs. So poor Garos, Rolland\u2019s not so brave and not so strong but still good-hearted companion,  sets out on a dangerous mission with only a single thought on his mind: to rescue Rolland and get some good themes for his bardic songs, or to die trying. Controls: 2 (joystick up) - jump/hop on ladder, 4 (joystick left) - left, 6 (joystick right) - right, 8 (joystick down) - crouch/hop on ladder, 5 (joystick fire) - attack. On ladder: 2 (joystick up) - climb up, 4 (joystick left) or 6 (joystick right) - hop off ladder. * - show score. To trigger switches, Garos has to stand below them and reach up.",
			"The Tower of Doom. Developed by ACME GAMES (c) 2004. More information on the game at http://games.example/ttd",
			"Episode", "Level", "Rolland is rescued!", "complete!", "Congratulations!", "Menu" };
	
	// Progress bar vars
	public int pgY, pgTextY;
	/**
	 * Progress bar caption, colors and step counters; drawProgressBar() fills 128*pgProgress/pgMax
	 * pixels.
	 */
	public String pgText;
	public int pgColor;
	public int pgTextColor;
	public int pgProgress;
	public int pgMax;

	// Splashscreen
	public Image splashImg1;
	public int splashX;

	// GUI (Menu) Handling
	public int gameState = 0;	
	// Menu items: pairs of text index and the game state they lead to
	public static final int[] MAIN_MENU = { 1, 12,	// Continue
										    2, 26,	// New Game
										    4, 15,	// Sound Off
										    3, 14,	// Sound On
										    6, 17,	// Vibra Off
										    5, 16,	// Vibra On
										    7, 18,	// Help
										    8, 20,	// Web Scores
										    9, 24,	// About
										    10, 2 };	// Exit
	/**
	 * Bit i enables MAIN_MENU pair i; the List shows only enabled items in bit order, and
	 * gameStateFromMenu() maps a list index back through the same bits.
	 */
	public int menuEnabledItems;	
	public List menu;
	public Command okCommand, cancelCommand, menuCommand;
	/**
	 * -1 while waiting for a choice, -2 after Cancel, otherwise the selected list index.
	 */
	public int menuResult;
	/**
	 * State that the run loop returns to once the alert opened by alert() has been closed.
	 */
	public int alertState;
	/**
	 * Set on the first frame the alert is seen not shown; the return happens only on a second such
	 * frame, so one check made before the alert appears does not end the wait.
	 */
	public boolean alertWasHidden;

	// Set by add() when the value wrapped around
	public boolean overflow=false;
	
	public boolean playing;
	/**
	 * True once a SAVE record was read or written; together with playing it enables Continue, the
	 * New Game confirmation and save().
	 */
	public boolean saveExists;
	
	public boolean prefVibraOn;
	public boolean prefSoundOn;
	public boolean prefCheatActive;

	public String userName; 			// Used in highscores connection - user's name
	public int userId;					// user's ID, too
	public boolean webScore;

	/**
	 * Episode/level code whose segments are already in record stores; state 27 skips loadLevel()
	 * when it equals epiCode, and -1 forces a reload.
	 */
	public int loadedLevel;			// Used to prevent reloading current level twice	
	/**
	 * Hit points given to the hero when state 27 recreates it; 9 for a new game, or the value read
	 * by load().
	 */
	public int loadHP;
	public SamMidlet midlet;
	public Display display;
	public Displayable currDisplay;
		
	public Thread samThread;
	public Alert alert;
	/**
	 * Milliseconds spent on the last loop pass; the loop waits for the rest of its 75 ms.
	 */
	public long timeTaken = -1;
	public long startTime;

	/**
	 * False freezes enemy and hero updates, during level exit, game over and the respawn wait;
	 * updateBg() sets it back once the view has reached the respawned hero.
	 */
	public boolean tickActors;
	/**
	 * Level numbers run 1 to 4 in the low nibble, episodes 1 to 3 in the high nibble.
	 */
	public int epiCode; // Examples: 0x11 - 1st episode, 1st level 0x23 - 2nd episode 3rd level

	// Play time vars
	public long startupTime;
	/**
	 * Play time in whole seconds; save() adds the time since startupTime and restarts that clock.
	 */
	public int totalTime;

	public Runtime runtime = Runtime.getRuntime();

	// HTTP connect
	public Form scr;
	public Gauge gauge;
	public TextField textField;
	/**
	 * Answer to the OK/Cancel form: 1 OK, 0 Cancel, -1 still open.
	 */
	public int reqResult;
	/**
	 * States entered after OK or Cancel on the form shown in state 28.
	 */
	public int stateOk, stateCancel; 
	public List scr2;
	/**
	 * Screen to restore after the requester form is answered, captured by requester().
	 */
	public Displayable lastDisplayable;

	// Sound vars
	public int lastPri = 0;
	/**
	 * Time and priority of the last sound change; sndPlay() drops a new sound within 200 ms of it
	 * unless the new priority is higher.
	 */
	public long lastTime = 0;
	public int lastSound = -1;
	public Player player = null;
	
	/**
	 * Keeps the midlet and display; all other set-up happens on the game thread in run(), while
	 * gameState is still 0.
	 */
	public SamCanvas(SamMidlet sam, Display dis) {
		midlet = sam;
		display = dis;
    }

    public void hideNotify() {
    }
  		
    public void showNotify() {
    }

    /**
     * Runs on the UI thread and only records the answer in fields that the run loop reads on its
     * next pass. In state 28 the form buttons set reqResult and move to state 29. Otherwise
     * Cancel, Select/OK and the Menu command feed menuResult or open the menu.
     */
    public void commandAction(Command c, Displayable displayable) {

		if (gameState == 28) { // Requester is shown
			if (c == okCommand) {
				gameState = 29;
				reqResult = 1; // OK
			} else if (c == cancelCommand) {
				gameState = 29;
				reqResult = 0; // Cancel
			}		
			return;
		}	
			
		// Game handling menu listening
		if (c == cancelCommand) {
			menuResult = -2;
		} else if (c == List.SELECT_COMMAND || c == okCommand) {
			if (menu != null) {
				menuResult = menu.getSelectedIndex();
		    }
		} else if (c == menuCommand) {
			// Ignores the Menu command within one second of a level start, which state 27 stamps
			// in gameRestarted, so a key press carried over from the menu does not reopen it at
			// once.
			if (System.currentTimeMillis() - gameRestarted > 1000) gameState = 10;
		}
	}

	/** Starts the game thread. */
	public synchronized void start() {
        // Only one game thread is created; stop() clears samThread, which also ends the old loop
        // because run() compares its own thread with this field.
        if (samThread == null) {
			samThread = new Thread(this);
			samThread.start();
		}
    }


    /** Saves the game and releases resources. */
    public synchronized void stop() {
		// Saves progress, writes all four slots back to their record stores, then drops the large
		// images. Clearing samThread makes the running loop exit at its next check; state 5 has no
		// handler in run(), so a loop still running until then does nothing.
		save();
		gameState=5;
		for (int i=0; i<4; i++) { saveSegment(i); } // Save loaded segments
		backBuffer = null;
		bgGr = null;
		tiles = null;
		hud = null;		
		samThread = null;
    }

	/**
	 * Records the raw code and its game action for the next tick; KEY_STAR also shows the score
	 * and lives for 75 frames.
	 */
	public void keyPressed(int key) {
		this.key = key; 
		gameKey = getGameAction(key);
		if (key == Canvas.KEY_STAR) hudCD = 75; // Show score
	}

	/**
	 * Any release clears the held action, even if another key is still down.
	 */
	public void keyReleased(int key) {
		this.key = 0;
		keyReleased = key;
		gameKey = 0;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Screen redraw methods
	//
	public void paint(Graphics g) {
		String s;
		int tmpW;

    	// Chooses what to draw from gameState. Play screens draw the hero before the items and the
    	// other actors, so enemies and items cover the hero; the end-of-level, game-over and
    	// end-of-game screens draw their text boxes on top.
    	switch(gameState)
		{
			case 4:
			case 9: // Normal game
				drawBackbuffer(g);
				drawActors(g,true); // Hero first
				drawAttribs(g); // then all pickable items
				drawActors(g,false); // then all other actors
				// Restores a full-screen clip after the sprite clips; drawHud() sets its own clip
				// before drawing.
				g.setClip(0, 128, 128, 127); g.setColor(0);
				drawHud(g);
			break;

			case 6: // Loading
				g.setColor(0);
				g.fillRect(0, 0, 128, 127);
				drawProgressBar(g);
			break;

			case 8: // Intro splashscreen		
				if (splashImg1 == null) break;
				g.drawImage(splashImg1, 0, 0, Graphics.TOP|Graphics.LEFT);
				// Moves a value around 0..127 on each splash frame; nothing in this class reads
				// splashX.
				splashX = add(splashX,0,127,1);
			break;

			case 27: // Loading a level
				g.setClip(0, 0, 128, 127);
				g.setColor(0); g.fillRect(0, 0,128, 127);				
				drawProgressBar(g);
				g.setFont(font); g.setColor(0xffffff);	
				
				// The high nibble of epiCode is the episode and the low nibble the level, e.g.
				// 0x23 shows episode 2 and level 3.
				s = TEXT[40]+" "+(epiCode>>4) ;
				tmpW = font.stringWidth(s); g.drawString(s, (128 - tmpW)>>1, 1, Graphics.TOP|Graphics.LEFT);
				s = TEXT[41]+" "+(epiCode&0xf) ;
				tmpW = font.stringWidth(s); g.drawString(s, (128 - tmpW)>>1, 16, Graphics.TOP|Graphics.LEFT);				
			break;

			case 32: // Game over
				drawBackbuffer(g);
				drawActors(g,true);
				drawAttribs(g);
				drawActors(g,false);			
				drawHud(g);			

				g.setFont(font); g.setClip(0, 0, 128, 127);
				g.setColor(0xffffff);
				g.drawRoundRect(16, 31, 96, 64, 3, 3);
				g.setColor(0); g.fillRoundRect(17, 32, 94, 62, 2, 2);
				g.setColor(0xffffff);
				s = TEXT[36];
				tmpW = font.stringWidth(s); g.drawString(s, (128 - tmpW)>>1, 63, Graphics.TOP|Graphics.LEFT);				
			break;

			case 34: // Level complete
				drawBackbuffer(g);
				drawActors(g,true);
				drawAttribs(g);
				drawActors(g,false);			
				drawHud(g);

				g.setClip(0, 0, 128, 127);
				g.setColor(0xffffff);				
				g.drawRoundRect(10, 10, 100, 110, 5, 5);
				g.setColor(0); g.fillRoundRect(11, 11, 98, 108, 4, 4);
				g.setColor(0xffffff);				
				g.setFont(font); 
				
				s = TEXT[40]+" "+(epiCode>>4) ;
				tmpW = font.stringWidth(s); g.drawString(s, (128 - tmpW)>>1, 16, Graphics.TOP|Graphics.LEFT);
				s = TEXT[41]+" "+(epiCode&0xf) ;
				tmpW = font.stringWidth(s); g.drawString(s, (128 - tmpW)>>1, 31, Graphics.TOP|Graphics.LEFT);
				
				s = TEXT[43] ; 
				tmpW = font.stringWidth(s); g.drawString(s, (128 - tmpW)>>1, 46, Graphics.TOP|Graphics.LEFT);				
				
				s = TEXT[31] + ": " + hudPoints ;
				tmpW = font.stringWidth(s); g.drawString(s, (128 - tmpW)>>1, 71, Graphics.TOP|Graphics.LEFT);								 
			break;

			case 36: // Game complete picture
				g.setClip(0, 0, 128, 127);
				g.setColor(0); g.fillRect(0, 0, 128, 127);
				if (splashImg1 != null) g.drawImage(splashImg1, (128-splashImg1.getWidth())>>1, (127-splashImg1.getHeight())>>1, Graphics.LEFT|Graphics.TOP);				
			break;
			case 37: // Rolland is rescued / Congratulations page
				g.setClip(0, 0, 128, 127);
				g.setColor(0); g.fillRect(0, 0, 128, 127);
				if (splashImg1 != null) g.drawImage(splashImg1, (128-splashImg1.getWidth())>>1, (127-splashImg1.getHeight())>>1, Graphics.LEFT|Graphics.TOP);				
				g.setFont(font); g.setColor(0xffffff);
				g.drawRoundRect(10, 10, 100, 110, 5, 5); g.setColor(0);
				g.fillRoundRect(11, 11, 98, 108, 4, 4);
				g.setColor(0xffffff);				
				s = TEXT[42] ;
				tmpW = font.stringWidth(s); g.drawString(s, (128 - tmpW)>>1, 47, Graphics.TOP|Graphics.LEFT);
				s = TEXT[44] ;
				tmpW = font.stringWidth(s); g.drawString(s, (128 - tmpW)>>1, 80, Graphics.TOP|Graphics.LEFT);				 
			break;

    	}		
    }

	// Draws the rotating backbuffer in four parts
	public void drawBackbuffer(Graphics g) {
		// The backbuffer wraps in both directions, so the view starting at (scrollBufferX,
		// scrollBufferY) can run past its right and bottom edges. The image is drawn four times,
		// shifted so that the part below and right of that point lands at the screen origin, and
		// the wrapped parts land to its right, below and diagonally.
		int x = 144, y = 144; // Window size
		int sx = scrollBufferX, sy = scrollBufferY; // Source position
		int dst_x = 0, dst_y = 0;	// Location to draw	

		// Draws the image shifted up and left by the buffer position, so buffer pixel (sx, sy)
		// lands at screen (0, 0).
		g.drawImage(backBuffer, dst_x-sx, dst_y-sy, Graphics.TOP|Graphics.LEFT);			
	
		sx = 0; sy = scrollBufferY;
		dst_x = x-scrollBufferX; dst_y = 0;	
		g.drawImage(backBuffer, dst_x-sx, dst_y-sy, Graphics.TOP|Graphics.LEFT);			

		sx = 0; sy = 0;
		dst_x = x-scrollBufferX; dst_y = y-scrollBufferY;	
		g.drawImage(backBuffer, dst_x-sx, dst_y-sy, Graphics.TOP|Graphics.LEFT);			

		sx = scrollBufferX; sy = 0;
		dst_x = 0; dst_y = y-scrollBufferY;	
		g.drawImage(backBuffer, dst_x-sx, dst_y-sy, Graphics.TOP|Graphics.LEFT);			
	}
	//
	// Screen redraw methods
	//////////////////////////////////////////////////////////////////////////////////////////////////////	

	//////////////////////////////////////////////////////////////////////////////////////////////////////
	// Main game loop
	//	
		public void run() {
    		// Kept so the loop can tell when stop() or start() has replaced the thread; then
    		// samThread no longer matches and the loop ends.
    		Thread currentThread = Thread.currentThread();
			boolean keyAlreadyProcessed = false;

			try {
			    // State 0 means first start: allocate the slot, actor and attribute tables, read
			    // preferences and the save, build the commands, load the splash, and end in state
			    // 6. A later start only reopens the menu.
			    if (gameState == 0) {
					segmentInfo = new int[4][7];
					for (int i=0; i<4; i++) segmentInfo[i][0] = -1; // 4 segments max, everything empty
					segments = new byte[4][][];
					attribs = new int[4][][];
					attrMap = new byte[4][];
					segs = new int[4];
					sprites = new Image[32];
					// One row of 15 ints per actor; deleteAllActors() marks every row free before
					// anything uses the table.
					actors = new int[100][15];
					deleteAllActors();
					attribs = new int[4][150][3];
					attrCnt = new int[4];
					// 75 ints, room for 25 hits of x, y and value from
					// checkCollisionWithAttribs().
					attrCols = new int[25*3]; // Room for 25 attribute hits (x, y, value)
					triggeredAggr = new int[10];
					loadPrefs();
					okCommand = new Command(TEXT[14], Command.OK, 1);
					cancelCommand = new Command(TEXT[15], Command.CANCEL, 2);
					menuCommand = new Command(TEXT[45], Command.OK, 2);
			
					setCommandListener(this);
					addCommand(menuCommand);					
	
					// The WebScore application property must be exactly "yes" to offer the Web
					// Scores menu item.
					if ("yes".equals(midlet.getAppProperty("WebScore"))) webScore = true;
					else webScore = false;				
	
					// Prepare startup time
					startupTime = System.currentTimeMillis();
					totalTime = 0;
					playing = false;
					load(); // Loading saves				
					initProgressBar(TEXT[11], 0x900000,0xffffff, 4);
					forceRedraw();
					pgProgress++;
					forceRedraw();					
					loadSplash();
					pgProgress++;
					forceRedraw();
					gameState = 6;
			    } else {
					initProgressBar(TEXT[11], 0x900000,0xffffff, 3);
					forceRedraw();
					gameState = 10;
				}

				// Loading the HUD and item images advances the same progress bar; state 6 becomes
				// 7, which starts the splash screen.
				swordBlinkingCD = 1; swordBlinkingState = 1;
				hudOldPoints = -1;
				hudOldLives = -1;
				loadHud();
				pgProgress++; forceRedraw();
				loadAttribs();
				pgProgress++; forceRedraw();
				if (gameState == 6) gameState = 7;

	    		// Each pass handles one state, repaints and waits out the rest of 75 ms; a state
	    		// that finishes with continue skips the repaint and runs the next state at once.
	    		while(currentThread == samThread) {
				startTime = System.currentTimeMillis();

				currDisplay = display.getCurrent();

				// Low memory check
				if (runtime.freeMemory() < 2048) { System.gc(); Runtime.getRuntime().gc(); }
   
				// Many states fall through into the next case on purpose (7 into 8, 22 into 23, 26
				// into 13, 31 into 32, 33 into 34, 35 into 36) so their set-up runs only once
				// before the waiting part.
				switch (gameState)
				{
					// Waits for the Alert that alert() put up; once two checks have seen it
					// hidden, returns to alertState.
					case 1:	// Waiting for the alert to be closed
						if (!alert.isShown() ) {
							if (alertWasHidden) {
								alertWasHidden = false;
								alert = null;
								gameState = alertState; // Return from alert
								continue;
							}
							else alertWasHidden = true;
						}
					break;
					
					case 2: // Exiting
						midlet.exitRequested();
						samThread = null;
			    		return;						
					
					// Requires FIRE to be pressed and then released: the first pass sees FIRE held
					// and sets the flag, and a later pass with FIRE no longer held leaves the
					// splash.
					case 7: keyAlreadyProcessed = false; gameState = 8;
					case 8:	// Splashscreen							
							if (!keyAlreadyProcessed) {
								if (gameKey == Canvas.FIRE) keyAlreadyProcessed = true;
							} else {
								if (gameKey != Canvas.FIRE) {
									swordBlinkingCD = 1;	swordBlinkingState = 1;
									splashImg1 = null; brutalGc();
									gameState = 10;									
								}							
							}
					break;	
					case 9: // Game
						tickAnims();
						tickActors();
						updateBg();
					break;
					// Builds the menu list and saves a running game before showing it, so Exit or
					// a crash from the menu keeps the progress.
					case 10: // Show menu
						initMenu();
						if (playing) save();
						menuResult = -1;
						gameState = 11;
					break;
					case 11: // Waiting for menu choice
						// menuResult is filled by commandAction() on the UI thread; -2 from Cancel
						// maps to -1 in gameStateFromMenu(), which no case handles.
						if( menuResult != -1) {
							gameState = gameStateFromMenu(menuResult);
							display.setCurrent(this);
							menu = null;
							continue;
						}
					break;
					case 12: // On "Continue"
						// Continuing after a game over restores a living hero; the level itself is
						// rebuilt by state 27, using the values that load() read.
						if (!playing) { heroDead = false; tickActors = true; }

						hudOldLives = -1;
						hudOldPoints = -1;

						menu=null;
						display.setCurrent(this);
						playing = true;
						brutalGc();
						
						gameState = 27;
					continue;
					
					case 26: // On "New Game": ask for confirmation if there is a game to lose
						if (playing || saveExists) {
							menu=null;
							menu = new List(TEXT[16], List.IMPLICIT);
							menu.setCommandListener(this);
							menu.append(TEXT[17], null);							
							menu.append(TEXT[18], null);
							
							display.setCurrent(menu); tickActors = true;
							
							menuResult = -1;
							gameState = 13;
						}
						else menuResult = 0; // Nothing to lose, start right away
					// Reached by falling through from state 26 with menuResult 0 when there is
					// nothing to lose, or from the confirmation list, where index 0 is Go ahead
					// and 1 is No.
					case 13: // New game confirmation
						if (menuResult == 0) {
							menu = null;
							display.setCurrent(this);

							hudKeys = 0;
							hudSmallKeys = 0;
							hudLives = 3;
							hudOldLives = -1;
							hudPoints = 0;
							hudOldPoints = -1;
							// Starts at episode 1, level 1. unloadLevel() and the -1 start point
							// make state 27 load the level and take its start tile.
							epiCode = 0x11;	// 1st episode, 1st level
							loadHP = 9;
							unloadLevel();
							levelStartX=-1; levelStartY=-1;
							heroDead = false;
							playing = true;
							tickActors = true;
							
							gameState=27;
							continue;
						} else if (menuResult == 1) {
							gameState = 10; // Back in menu
						} break;
					case 14: // On "Sound ON", return to menu	
						prefSoundOn = true;
						savePrefs();
						gameState = 10;	continue;
					case 15: // On "Sound OFF", return to menu	
						prefSoundOn = false;
						savePrefs();
						gameState = 10; continue;
					case 16: // On "Vibra ON", return to menu	
						prefVibraOn = true;
						savePrefs();
						gameState = 10; continue;
					case 17: // On "Vibra OFF", return to menu	
						prefVibraOn = false;
						savePrefs();
						gameState = 10; continue;
					case 18: // On "Help"
						alert(TEXT[7], TEXT[38], 10); break;
					case 24: // On "About"
						alert(TEXT[9], TEXT[39], 10); break;
					case 20: // On "Web Scores": ask for nickname if not registered
						// A registered player skips the nickname form and goes straight to the
						// upload in state 22.
						if ((userName != null) && (userId != -1)) { gameState = 22; continue; }
						scr = new Form(TEXT[23]);
						textField = new TextField(TEXT[33], userName, 12, TextField.ANY);
						scr.append(textField);
						scr.setCommandListener(this);
						scr.addCommand(okCommand);
						scr.addCommand(cancelCommand);
						// Both answers lead to state 30, which reads reqResult to tell OK from
						// Cancel.
						stateOk = 30;
						stateCancel = 30;
						gameState = 28;
						display.setCurrent(scr);
					break;					
					case 22: // Upload
						if (!playing) load();
						if (userName == null) { gameState = 20; continue; }
						gameState = 23;
					// Builds the query "?b=" followed by comma-separated fields: user id, language
					// code, score, epiCode, lives, dead flag, play seconds, cheat flag, encoded
					// platform name and midlet version.
					case 23: // Send score and show the ranking
							String r = "";							
							r += "?b="+userId+
								",";
								
							r += TEXT[0]+
								",";
								
							r += hudPoints+
								",";
							r += epiCode+
								",";
							r += hudLives+
								",";
							r += (heroDead ? "1" : "0")+
								",";
							r += totalTime+
								",";
							r += (prefCheatActive ? "1" : "0")+
								",";
								
							r += mkUrlText(System.getProperty("microedition.platform"))+
								",";
								
							r += midlet.getAppProperty("MIDlet-Version");
							    
			    try {
								// httpRequest() returns a text starting with "~|" when the
								// connection fails, so the branch below shows the error text after
								// the first '|'.
								String responseString = httpRequest(TEXT[35], r, TEXT[26]);
								// Replies starting with '~' or '!' are errors whose message
								// follows the first '|'. Any other reply is "|rank|score|" and
								// then five name|score pairs, each field ending with '|'.
								if( responseString.startsWith("~") || responseString.startsWith("!") ) {
									int pos = responseString.indexOf("|",0);
									alert( TEXT[21], responseString.substring(pos+1, responseString.length()), 10);
								} else {
									// Response: |rank|score|name|score|... for top 5
									int pos = 0, pos2 = 0;
									String ts = "";
									
									// Each step takes the text between the current position and
									// the next '|' and moves past it; a missing '|' makes
									// substring throw, which the catch below turns into the
									// server-error alert.
									pos2 = responseString.indexOf("|",pos); 
									pos = pos2+1;
									pos2 = responseString.indexOf("|",pos); 
									ts = responseString.substring( pos, pos2);
									int myRank = Integer.parseInt( ts );
									
									pos = pos2+1;
									pos2 = responseString.indexOf("|",pos); 
									ts = responseString.substring( pos, pos2 );
									int myScore = Integer.parseInt( ts );
									
									pos = pos2+1;
									String[] top5Names = new String[5];
									int[] top5Scores = new int[5];									
									for (int i=0;i<5;i++) {
										pos2 = responseString.indexOf("|",pos); 
										top5Names[i] = responseString.substring( pos, pos2 );
										
										pos = pos2+1;
										pos2 = responseString.indexOf("|",pos); 
										ts = responseString.substring( pos, pos2 );
										// A top-5 score that is not a number is shown as -1 and
										// does not stop the rest of the list.
										try {
											top5Scores[i] = Integer.parseInt( ts );
										} catch (Exception e) { top5Scores[i] = -1; }
										pos = pos2+1;
									} 
									gauge = null;
									scr = new Form(TEXT[23]);
									scr.append(new StringItem(TEXT[29], null));
									scr.append(new StringItem(TEXT[30]+" "+myRank+", "+TEXT[31]+" "+myScore, userName));
									scr.append(new StringItem("\n"+TEXT[28], null));
									for (int i=0;i<=4;i++) {
										scr.append(new StringItem(TEXT[30]+" "+(i+1)+", "+TEXT[31]+" "+top5Scores[i], top5Names[i]));
									}
									scr.setCommandListener(this);								
									scr.addCommand(cancelCommand);
									display.setCurrent(scr); 
									// The ranking form shows only Cancel, which leads through
									// state 29 back to the menu.
									stateCancel = 10;
									gameState = 28;
								}
							} catch (Exception e) {
								alert(TEXT[21], TEXT[24], 10);
							}
					break;	
					//
					// Start of game
					//	
					case 27: // Load a new episode and level
						// Stamps the level start so commandAction() ignores the Menu command for
						// one second.
						gameRestarted = System.currentTimeMillis(); // Restart the counter, prevent getting to menu 						

						initProgressBar(TEXT[11], 144,0xffffff, 4);
						forceRedraw();
						// Tiles are reloaded only when the level changed or the images were
						// released by stop(); sprites are always refreshed, because loadSprites()
						// loads only missing files.
						if (loadedLevel != epiCode || tiles == null) loadTiles(epiCode);
						pgProgress++; forceRedraw();
						pgProgress++; forceRedraw();					
						brutalGc();
						loadSprites(epiCode);
						pgProgress++; forceRedraw();
						brutalGc();
						if (loadedLevel != epiCode) {
							loadLevel(epiCode);
							brutalGc();
							deleteAllActors();
						}
						// Slot 0 free means no hero exists; addActor() takes the first free slot,
						// so the hero goes into slot 0 at the respawn point with loadHP hit
						// points.
						if (actors[0][0] == -1) addActor(-1, loadHP, levelStartX, levelStartY, 0, true, 0, 0, -1);
						
						// With backBuffer null, updateBg() jumps the view to the hero and paints
						// the whole buffer before play starts.
						updateBg(); // Also fills the backbuffer
						pgProgress++;
						tickActors = true;
						hudCD = 75;
						addCommand(menuCommand);						
						gameState = 9;
					break;

					// Marks the game as finished and dead, so the menu hides Continue, then shows
					// the final picture until FIRE is released twice: once to leave the picture
					// and once to leave the message.
					case 35: // Game complete
						playing = false;
						heroDead = true;
						save();

						loadGameCompleteImage();
						keyAlreadyProcessed = false;
						keyReleased = 0;						
						sndPlay(6,500);
						gameState = 36;
					case 36:
						if (!keyAlreadyProcessed){
							if (keyReleased != 0 && getGameAction(keyReleased) == Canvas.FIRE) keyAlreadyProcessed = true;
						} else {
							keyAlreadyProcessed = false;
							keyReleased = 0;		
							gameState = 37;
						} break;
					case 37: // Congratulations message				
						if (!keyAlreadyProcessed){
							if (keyReleased != 0 && getGameAction(keyReleased) == Canvas.FIRE) keyAlreadyProcessed = true;
						} else {
							gameState = 10;
							keyReleased = 0;
						} break;
						
					// Out of lives: forgets the loaded level so the next game reloads it from the
					// episode file, and saves the dead state so Continue is no longer offered.
					case 31: // Hero is out of lives
						keyAlreadyProcessed = false;
						gameState = 32;
						sndPlay(5,100);
						hudCD = -1; // Hide Score
						heroDead = true;
						loadedLevel = -1;
						save();
					case 32: // Game over
						if (!keyAlreadyProcessed){
							if (gameKey == Canvas.FIRE) keyAlreadyProcessed = true;
						} else {
							if (gameKey != Canvas.FIRE) {
								swordBlinkingCD = 1;	swordBlinkingState = 1;
								splashImg1 = null;
								gameState = 10;
							}							
						} break;

					// Level exit reached: keys do not carry over. After FIRE is pressed and
					// released, the next level is chosen and loaded.
					case 33: // Level complete
						keyAlreadyProcessed = false;
						gameState = 34;
						hudCD = -1; // Hide Score
						hudKeys = 0;
					case 34:
						if (!keyAlreadyProcessed){
							if (gameKey == Canvas.FIRE) keyAlreadyProcessed = true;
						} else {
							if (gameKey != Canvas.FIRE) {
								swordBlinkingCD = 1;	swordBlinkingState = 1;
								actors[0][0] = 9;
								unloadLevel();
								backBuffer = null;
								// Steps to the next level. Past level 4 it moves to level 1 of the
								// next episode, e.g. 0x14 becomes 0x15, then 0x25, 0x20 and
								// finally 0x21. 0x34 ends as 0x41, which is at least 0x40, so the
								// game is complete.
								epiCode++;
								if ((epiCode & 0xf) > 4) { // Next episode
									epiCode += 0x10;
									epiCode &= 0xf0;
									epiCode |= 1;
									if (epiCode >= 0x40) { gameState = 35; continue; }
								}
								save();
								gameState = 27;
							}
						} break;

					// Restores the screen that was current when the requester opened, then goes to
					// the state chosen for OK or Cancel.
					case 29: // Requester answered
						if( lastDisplayable!=null ) {							
							display.setCurrent(lastDisplayable);
						}
						gameState = (reqResult==1 ? stateOk : stateCancel);
					continue;
					case 30: // Nickname entered
						// The nickname form has just been answered; Cancel returns to the menu
						// without registering.
						String s = textField.getString(); s = s.trim(); textField = null;
						if (scr2 != null)  display.setCurrent(scr2);
						if (reqResult == 0) {  gameState=10; textField = null; scr = null; continue; }
						if (s.equals("TEN PINTS")) { // Cheat code
							prefCheatActive = true; savePrefs(); alert(TEXT[21], TEXT[37], 10);
							break;
						}		
						// An invalid name shows the rule text; OK reopens the nickname form (state
						// 20) and Cancel goes to the menu.
						if( !isValidUsername(s) ) {
							requester(TEXT[21],TEXT[34], 20, 10); continue;
						}

						try {
						// Registers with "?a=" and the encoded name, language code, encoded
						// platform name and midlet version; a plain reply is the new numeric user
						// id.
						String responseStr = httpRequest(TEXT[35], "?a="+
																				mkUrlText(s)+
																				","+																				
																				TEXT[0]+
																				","+
																				mkUrlText(System.getProperty("microedition.platform"))+
																				","+
																				midlet.getAppProperty("MIDlet-Version"), TEXT[25]);

							if( responseStr.startsWith("~") ) { // Error, let the user try again
								requester(TEXT[21], responseStr.substring(responseStr.indexOf("|",0)+1, responseStr.length()), 20, 10);
							} else if( responseStr.startsWith("!") ) {
								// A ! reply gives no retry: OK and cancel go to the menu.
								requester(TEXT[21], responseStr.substring(responseStr.indexOf("|",0)+1, responseStr.length()), 10, 10);
							} else {
								// The id is kept only after it parses; a reply that is not a
								// number throws into the catch below and shows the server-error
								// alert.
								userId = Integer.parseInt(responseStr);
								userName = s;
								savePrefs();
								gameState = 22;
							}
						} catch (Exception e) {
							alert(TEXT[21], TEXT[24], 10);
						} 
						break;

					}
				
				repaint();
				serviceRepaints();
	
				// The time taken this pass decides the wait, which keeps about 13 frames per
				// second whenever a pass takes less than 75 ms.
				timeTaken = System.currentTimeMillis() - startTime;
				// Keep a steady frame rate
				if (timeTaken < 75) {
					synchronized (this) {
						this.wait(75 - timeTaken);
					}
				} 
			}

		}
		catch(Exception ex) {
			// A game thread that stop() has not replaced shows what ended it.
			if (currentThread == samThread) display.setCurrent(new Alert(TEXT[21], ex.toString(), null, AlertType.ERROR));
		}
	}
		        	
	//
	// Main game loop
	//////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	//
	// Scroll the view towards the hero and draw the newly exposed tiles
	public void updateBg() {
		// Moves the view one step towards a target that puts the hero 64 px from the left and 76
		// px from the top, clamped to the level, and redraws only what the move uncovers. The
		// first call after backBuffer was cleared places the view on the target and paints the
		// whole buffer.
		int nextScrollX, nextScrollY;

		// Target for the view's left edge. Near the right edge it is clamped to levelPixelW - 128,
		// so a level narrower than 128 px would give a negative value.
		nextScrollX = actors[0][1] - 64; // We have to make next scroll movement
		if (nextScrollX < 0) nextScrollX = 0; // No scrolling if level boundaries are hit...
	        else if (nextScrollX+128 >= levelPixelW) nextScrollX = levelPixelW - 128;

		nextScrollY = actors[0][2] - 76; // We have to make next scroll movement
		if (nextScrollY < 0) nextScrollY = 0; // No scrolling if level boundaries are hit...
	        else if (nextScrollY+128 >= levelPixelH) nextScrollY = levelPixelH - 128;
		
		int deltaX = 0, deltaY = 0;

		// With a buffer present the view moves at most 3 px per axis per tick, so the camera
		// follows smoothly instead of jumping.
		if (backBuffer != null) {
			deltaX = nextScrollX - scrollLevelX; // How much we change
			deltaY = nextScrollY - scrollLevelY; 
			// The respawn froze all updates; once the view has caught up with the hero, updates
			// resume and the hero's sinking offset, state and facing are reset.
			if (!tickActors && deltaX == 0 && deltaY == 0) { // View has caught up with the respawned hero
				tickActors = true; actors[0][12] = 0; actors[0][4] = -1;
				actors[0][11] = 0; 	actors[0][5] = 0; 
			}
			
			if (deltaX == 0 && deltaY == 0) return;
			
			// Speed depends on the distance: under 21 px moves 1 px, under 64 moves 2, farther
			// moves 3; e.g. a target 30 px to the right gives deltaX 2.
			if (deltaX != 0) {
				if (deltaX > 0) {
					if (deltaX < 21) deltaX = 1; // Slow			
					else if (deltaX < 64) deltaX = 2; // Middle
					else if (deltaX != 0) deltaX = 3; // Fast
				} else {
					if (deltaX > -21) deltaX = -1; // Slow			
					else if (deltaX > -64) deltaX = -2; // Middle
					else if (deltaX != 0) deltaX = -3; // Fast
				}
			}
			if (deltaY != 0) {
				if (deltaY > 0) {
					if (deltaY < 21) deltaY = 1; // Slow			
					else if (deltaY < 64) deltaY = 2; // Middle
					else if (deltaY != 0) deltaY = 3; // Fast
				} else {
					if (deltaY > -21) deltaY = -1; // Slow			
					else if (deltaY > -64) deltaY = -2; // Middle
					else if (deltaY != 0) deltaY = -3; // Fast
				}
			}
		} else { // No backbuffer yet: jump right to the tile aligned position
			// Rounds the start down to a tile edge, e.g. 37 becomes 32, so the first full paint
			// lines the tiles up with the buffer.
			nextScrollX &= 0xfffffff8;
			nextScrollY &= 0xfffffff8;
			scrollLevelX = nextScrollX;	scrollLevelY = nextScrollY;	
			scrollLevelTileX = nextScrollX >> 3; scrollLevelTileY = nextScrollY >> 3;
		}
		
		int oldScrollLevelTileX = scrollLevelTileX;
		int oldScrollLevelTileY = scrollLevelTileY;

		scrollLevelX += deltaX;
		scrollLevelY += deltaY;

		scrollLevelTileX = scrollLevelX >> 3;
		scrollLevelTileY = scrollLevelY >> 3;

		// Moves the buffer origin by the same delta, wrapping inside 0..143, e.g. 142 + 3 becomes
		// 1.
		scrollBufferX = add(scrollBufferX,0,143,deltaX); // Rotate the backbuffer position
		scrollBufferY = add(scrollBufferY,0,143,deltaY);		
		
		// Tiles are only redrawn when the view crosses into another tile row or column, or when
		// there is no buffer yet.
		if (
		    (scrollLevelTileX != oldScrollLevelTileX ||
		    scrollLevelTileY != oldScrollLevelTileY) || backBuffer == null
	           ) 
		{
			int t5, t6, t7, t8, t, t2, t3, t4;

			// The area that must be loaded runs from one tile before the view to 16 tiles past its
			// first tile, clamped to the level.
			t5 = scrollLevelTileX+16; if (t5 >= levelTileW) t5 = levelTileW-1;		// Get widest and highest possible tile position
			t6 = scrollLevelTileY+16; if (t6 >= levelTileH) t6 = levelTileH-1;
			t7 = scrollLevelTileX-1; if (t7 < 0) t7 = 0;
			t8 = scrollLevelTileY-1; if (t8 < 0) t8 = 0;

			// Segments covering the four corners of the view
			t = t7/20; t2 = t5/20; // Segment X
			t3 = (t8/20)*levelSegmentW; t4 = (t6/20)*levelSegmentW; // Segment Y multiplied by segment row size
			// segs[0..3] are the segments under the top-left, top-right, bottom-left and
			// bottom-right corners of that area; when the area fits in one segment, several
			// entries hold the same number, e.g. tiles 5 to 19 in x give segment column 0 for both
			// sides.
			segs[0] = t + t3; // Register top left segment
			segs[1] = t2 + t3; // Register top right segment
			segs[2] = t  + t4; // Register bottom left segment
			segs[3] = t2 + t4; // Register bottom right segment

			for(int i=0; i<4; i++) {
				
				t4 = segs[i]; // Already loaded?
				// A needed segment already in some slot is kept; otherwise a slot holding a
				// segment not among segs is reused.
				if (segmentInfo[0][0] != t4 && segmentInfo[1][0] != t4 && segmentInfo[2][0] != t4 && segmentInfo[3][0] != t4) {
					// If no slot is free of the needed segments the search ends with t = 4; with
					// only four corners and four slots, a missing segment leaves at least one slot
					// holding a segment outside segs.
					for (t=0; t<4; t++) { // Find a slot not needed for the view
						t2 = segmentInfo[t][0];
						if (t2 != segs[0] && t2 != segs[1] && t2 != segs[2] && t2 != segs[3]) break;
					}
					loadSegment(t4, t); // Load the new segment, unload another
				}					
			}
			
			if (backBuffer == null) {
				// 144 = 18 tiles: the 16 visible tiles plus one spare column or row on each side
				// for partly visible tiles.
				backBuffer = Image.createImage(144,144); // Image of window, plus space around
				bgGr = backBuffer.getGraphics();

				scrollBufferX = 0; scrollBufferY = 0;

				int bgX = scrollBufferX, bgY = scrollBufferY;
				// Paints the area row by row from one tile above and left of the view, starting in
				// the top-left segment and moving to segs[1] when a row crosses into the next
				// segment column, and to segs[2]/segs[3] when rows cross into the next segment
				// row.
				int currBufPos = 0, currBuf = getSegmentIndex(segs[currBufPos]), visibleW;
				int currStartX = segmentInfo[currBuf][1], currStartY = segmentInfo[currBuf][2], 
				    currEndX = segmentInfo[currBuf][3], currEndY = segmentInfo[currBuf][4];
				byte[][] currData = segments[currBuf];
										
				// Number of columns to paint: 16, or fewer near the right edge, e.g. view tile 40
				// in a 50-tile level gives 16 - 56 + 50 - 1 = 9.
				visibleW = (scrollLevelTileX + 16 < levelTileW) ? 16 : 16 - (scrollLevelTileX + 16) + levelTileW -1;
				t2 = (scrollLevelTileY + 16 < levelTileH) ? 16 : 16 - (scrollLevelTileY + 16) + levelTileH -1;
        		
				t5 = visibleW;

				for(int y=0; y<=t2+1; y++) {

					int tileY = y+scrollLevelTileY-1;
					// At the top of the level the tile row -1 does not exist; t2 is raised so the
					// row count is kept, and bgY is not advanced, so the first real row lands at
					// buffer row 0.
					if (tileY < 0) { t2++; continue; } // Skip negative ones
					else if (tileY < currStartY || tileY > currEndY) { 
						// Moving down by two corner positions goes from the top pair of segments
						// to the bottom pair.
						currBufPos += 2;
						if (currBufPos > 3) break;
						currBuf = getSegmentIndex(segs[currBufPos]);
						currStartX = segmentInfo[currBuf][1]; currStartY = segmentInfo[currBuf][2]; 
						currEndX = segmentInfo[currBuf][3]; currEndY = segmentInfo[currBuf][4];
						currData = segments[currBuf];
					}						
					
					t4 = currBufPos;
					t = t5;
					for(int x=0; x<=t+1; x++){
						int tileX = x+scrollLevelTileX-1;
						if (tileX < 0) { t++; continue; } // Skip negative ones
						else if (tileX < currStartX || tileX > currEndX) {
							// Moves right to the next corner segment when the column leaves the
							// current one.
							currBuf = getSegmentIndex(segs[++currBufPos]);
							currStartX = segmentInfo[currBuf][1]; currStartY = segmentInfo[currBuf][2]; 
							currEndX = segmentInfo[currBuf][3]; currEndY = segmentInfo[currBuf][4];
							currData = segments[currBuf];
						}

						// A tile number selects a 10-tile row image (tile/10) and a column in it
						// (tile%10); e.g. tile 27 draws row image 2 shifted left by 56 px, and the
						// 8x8 clip keeps only that tile.
						int tile = currData[tileX-currStartX][tileY-currStartY];
						bgGr.setClip(bgX, bgY, 8, 8);
						bgGr.drawImage(tiles[tile/10],
							       bgX-((tile%10)<<3),
							       bgY, Graphics.TOP|Graphics.LEFT);
						bgX+=8;	
					}

					// Each row starts again in the left-hand segment of the current pair.
					if (currBufPos != t4) {
						currBuf = getSegmentIndex(segs[currBufPos = t4]);
						currStartX = segmentInfo[currBuf][1]; currStartY = segmentInfo[currBuf][2]; 
						currEndX = segmentInfo[currBuf][3]; currEndY = segmentInfo[currBuf][4];
						currData = segments[currBuf];
					}
					
					bgY+=8;
					bgX = scrollBufferX; // Back to the start of the row
				}
				
				// Buffer position 0 holds the tile left of (or above) the view, so the origin
				// moves 8 px onto the first visible tile, except at the level edge where no such
				// tile was painted.
				if (scrollLevelTileX > 0) { scrollBufferX = add(scrollBufferX,0,143,8); }
				if (scrollLevelTileY > 0) { scrollBufferY = add(scrollBufferY,0,143,8); }
				
			} else {
				// A new tile column on the right goes 128 px ahead of the origin, and one on the
				// left goes 8 px behind it, both wrapped in the 144 px buffer.
				if (scrollLevelTileX != oldScrollLevelTileX) {
					if (deltaX > 0) {
						drawVertStrip(scrollLevelTileX+16,add(scrollBufferX,0,143,128),1);
					} else {
						drawVertStrip(scrollLevelTileX-1,add(scrollBufferX,0,143,-8),0);
					}
				}
				if (scrollLevelTileY != oldScrollLevelTileY) {
					if (deltaY > 0) {
						drawHorizStrip(scrollLevelTileY+16,add(scrollBufferY,0,143,128),2);
					} else {
						drawHorizStrip(scrollLevelTileY-1,add(scrollBufferY,0,143,-8),0);
					}
				}

			}
		}
	} 	

	//
	// Draws one column of tiles into the backbuffer
	public void drawVertStrip(int tileX, int bgX, int currBufPos) {
		// Paints one level column into the wrapping buffer, from one row above the view (or from
		// the top at the level edge) down to 16 rows below, switching from the given corner
		// segment to the one below it when the column crosses a segment row.
		int currBuf = getSegmentIndex(segs[currBufPos]), bgY;
		int currStartX = segmentInfo[currBuf][1], currStartY = segmentInfo[currBuf][2],
		    currEndX = segmentInfo[currBuf][3], currEndY = segmentInfo[currBuf][4];
		byte[][] currData = segments[currBuf];
		int tileY = scrollLevelTileY;	
		bgY = scrollBufferY;		

		// The column lies 20 or more tiles past the segment's start, so it is outside the segment
		// and nothing is drawn.
		if (tileX-currStartX >= 20) return;

		// Masking to 8 lines the position up with the tile grid, because the buffer origin stays
		// congruent to the level scroll position modulo 8.
		bgX &= 0xfffffff8;
		int startY, endY;

		// At the top edge there is no row above the view; otherwise drawing starts one tile above
		// it, 8 px earlier in the wrapped buffer.
		if (scrollLevelTileY == 0) {
			startY = 0;
		} else {
			startY = -1;
			bgY = add(bgY,0,143,-8);
		}
		bgY &= 0xfffffff8;

		endY = 16;		

		// Near the bottom edge endY is cut so the last row drawn is the last level row.
		if (endY + scrollLevelTileY >= levelTileH) endY = levelTileH - scrollLevelTileY - 1;

		if( endY < 0 ) return;
		for (int y=startY; y<endY+1; y++) {
			tileY = y+scrollLevelTileY;
			
			// When the column leaves the segment vertically, the segment below is used; past the
			// bottom pair the method stops.
			if (tileY < currStartY || tileY > currEndY) { 
				if (currBufPos+2 > 3) return;
				currBufPos += 2;
				currBuf = getSegmentIndex(segs[currBufPos]);
				currStartX = segmentInfo[currBuf][1]; currStartY = segmentInfo[currBuf][2];
				currEndX = segmentInfo[currBuf][3]; currEndY = segmentInfo[currBuf][4];
				currData = segments[currBuf];
			}

			int tileXr = tileX-currStartX, tileYr = tileY-currStartY; 
			if (tileXr >= 0 && tileYr >= 0) {
				int tile = currData[tileXr][tileYr];
				bgGr.setClip(bgX, bgY, 8, 8);
				bgGr.drawImage(tiles[tile/10],
						       bgX-((tile%10)<<3),
						       bgY, Graphics.TOP|Graphics.LEFT);		
			}
			bgY = add(bgY,0,143,8);
		}

	}
	
	//
	// Draws one row of tiles into the backbuffer
	public void drawHorizStrip(int tileY, int bgY, int currBufPos) {
		// Paints one level row into the wrapping buffer, from one tile before the view (or from
		// the left edge) to 16 tiles after it, switching to the next corner segment to the right
		// when the row crosses a segment column.
		int currBuf = getSegmentIndex(segs[currBufPos]), bgX;
		int currStartX = segmentInfo[currBuf][1], currStartY = segmentInfo[currBuf][2],
		    currEndX = segmentInfo[currBuf][3], currEndY = segmentInfo[currBuf][4];
		byte[][] currData = segments[currBuf];
		int tileX = scrollLevelTileX;		
		bgX = scrollBufferX;
	
		// The row lies 20 or more tiles past the segment's start, so it is outside the segment and
		// nothing is drawn.
		if (tileY-currStartY >= 20) return;

		bgX &= 0xfffffff8;
		int startX, endX;

		if (scrollLevelTileX == 0) {
			startX = 0;
		} else {
			startX = -1;
			bgX = add(bgX,0,143,-8);
		}
		bgY &= 0xfffffff8;

		endX = 16;		

		if (endX + scrollLevelTileX >= levelTileW) endX = levelTileW - scrollLevelTileX - 1;
		
		for (int x=startX; x<endX+1; x++) {
			tileX = x+scrollLevelTileX;
			
			if (tileX < currStartX || tileX > currEndX) { 
				// Moving to the next corner position goes to the right-hand neighbour; past
				// position 3 the row stops.
				if (++currBufPos > 3) break;
				currBuf = getSegmentIndex(segs[currBufPos]);
				currStartX = segmentInfo[currBuf][1]; currStartY = segmentInfo[currBuf][2];
				currEndX = segmentInfo[currBuf][3]; currEndY = segmentInfo[currBuf][4];
				currData = segments[currBuf];
			}

			int tileXr = tileX-currStartX, tileYr = tileY-currStartY; 
			if (tileXr >= 0 && tileYr >= 0) {
				int tile = currData[tileXr][tileYr];
				bgGr.setClip(bgX, bgY, 8, 8);
				bgGr.drawImage(tiles[tile/10],
						       bgX-((tile%10)<<3),
						       bgY, Graphics.TOP|Graphics.LEFT);		
			}
			bgX = add(bgX,0,143,8);
		}

	}	

	//
	// Slot of a loaded segment, -1 if not loaded
	public final int getSegmentIndex(int num) {
		// Linear search of the four slots; callers pass numbers from segs, which updateBg() has
		// just made sure are loaded.
		if (segmentInfo[0][0] == num) return 0;
		if (segmentInfo[1][0] == num) return 1;
		if (segmentInfo[2][0] == num) return 2;
		if (segmentInfo[3][0] == num) return 3;
		
		return -1;
	}

	//
	// Load set of tiles, cut into rows of 10 tiles
	public void loadTiles(int epiCode) {

		// Reads /T<episode>.png and cuts it into 80x8 images, one per row of ten 8x8 tiles, so a
		// tile is drawn from image tile/10 at column tile%10. Room is made for 8 rows (80 tiles);
		// a failed load leaves tiles as it is.
		int epi = (epiCode>>4);

		Image img = null;
		try {
			img = Image.createImage("/T"+epi+".png");

			int h = img.getHeight();			
			tiles = new Image[8];
			int i=0;
			// Each slice is copied by drawing the sheet shifted up by y into a fresh 80x8 image.
			for(int y=0; y<h; y+=8) {
				Image t = Image.createImage(80, 8);
				t.getGraphics().drawImage(img, 0, -y, Graphics.TOP|Graphics.LEFT);
				tiles[i++] = t;
			}
		} catch (Exception e) {
		}
				
	}

	public void loadHud() {
		try {
			hud = Image.createImage("/HUD.png");
		} catch (Exception o) {
		}
	}

	/**
	 * Walks file numbers 0..31 together with the level's sorted SPRITES list, e.g. epiCode 0x12
	 * uses SPRITES[0][1]. Listed files are loaded only if not already present, so files shared
	 * between levels stay loaded; unlisted numbers below the last listed one are released, and
	 * numbers above it keep their images.
	 */
	public void loadSprites(int levelCode) {
		int epi = (levelCode>>4), lev = (levelCode&0xf);

		epi--; lev--;

	try {		
		int pos = 0;
		for (int i=0; i<32; i++) {
			if (pos >= SPRITES[epi][lev].length) break;
			
			// The list is ascending, so pos only moves forward when the current file number
			// matches the next listed one.
			if (i == SPRITES[epi][lev][pos]) {
				if (sprites[i] == null) sprites[i] = Image.createImage("/S"+i+".png");
				pos++;
			} else {
				sprites[i] = null;
			}
		}
	} catch (Exception e) {
	}
	}
	
	/**
	 * Writes the slot's current segment back to its store first, then fills the slot from record 1
	 * of store "S<segment>". Enemy triples in the record become actors; all other triples become
	 * attributes of the slot.
	 */
	public void loadSegment(int segment, int slot) {

		// Saving first keeps changed tiles, used items and surviving enemies of the segment being
		// evicted; saveSegment() does nothing for an empty slot.
		saveSegment(slot);
		byte[] b = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("S"+(segment),false);
			segments[slot] = null;
			b = rs.getRecord(1); // format: startX, startY, W, H, MASK, W*H*[TILE], then [X, Y, ATTRIBUTE] triples
			rs.closeRecordStore();
		} catch (Exception e) {
		}

		// Header bytes are read as signed, so start coordinates and sizes go up to 127.
		int w = b[2];
		int h = b[3];

		segmentInfo[slot][0] = segment;
		segmentInfo[slot][1] = b[0]; segmentInfo[slot][2] = b[1];
		// End coordinates are inclusive, e.g. start 20 and width 20 give last tile 39.
		segmentInfo[slot][3] = b[0] + w - 1; segmentInfo[slot][4] = b[1] + h - 1;
	
		segmentInfo[slot][5] = b[4]; // Segment mask			
		
		segments[slot] = new byte[w][h];
	
		int t = 0, t3 = 0, i = 5; 

		for (int y=0; y<h; y++) {
			for (int x=0; x<w; x++) {
				byte t2 = b[i++];

				segments[slot][x][y] = t2;				
			}
		}

		attribs[slot] = new int[150][3];

		t = 0;
		
		while (i < b.length) {
			int attrX = b[i++] & 0xff;
			int attrY = b[i++] & 0xff;
			int attrV = b[i++] & 0xff;

			if (attrV >= 238 && attrV <= 253) {
				// Enemy placed in the segment
				attrV -= 238;
				// Values 238..253 place enemy type value-238 on that tile, with its reference
				// point at the tile's bottom center: x*8+4, y*8+7. Types 2, 12 and 13 get a
				// lifetime of 53 ticks; the others live until killed.
				attrX += segmentInfo[slot][1]; attrY += segmentInfo[slot][2];
				addActor(attrV, NME_CHAR[attrV][0], (attrX << 3) + 4, (attrY << 3) + 8 - 1, 0, false, NME_CHAR[attrV][2],
						 1, (attrV==2 || attrV==12 || attrV==13) ? 53 : -1);
			} else {
				attribs[slot][t][0] = attrX;
				attribs[slot][t][1] = attrY;
				attribs[slot][t][2] = attrV;
				
				t++;
			}
		}
		attrCnt[slot] = t; t3 = t;
		// Unused attribute entries get x -1 so the free-slot searches in addAttrib() and the skips
		// in the other loops recognise them.
		for (; t<150; t++) attribs[slot][t][0] = -1;

		// The bitmap needs one bit per tile, rounded up to whole bytes, e.g. 20x20 = 400 tiles
		// gives 50 bytes.
		i = w * h; 		
		t = i >> 3;
		if ((i&7) != 0) t++;

		attrMap[slot] = new byte[t];
		// Bitmap of tiles having an attribute
		for (i=0; i<t3; i++) {
			// Bit index is y*w+x, e.g. tile (3,1) of a 20-wide segment is bit 23: byte 2, bit 7.
			t = attribs[slot][i][1]*w + attribs[slot][i][0];
			attrMap[slot][t >> 3] |= 1 << (t & 7);
		}

	}

	//
	// Writes a segment back to its record store, together with the enemies standing in it
	public void saveSegment(int slot) {
		// Serialises the slot in loadSegment()'s record format, then empties the slot. Enemies
		// standing inside the segment are written as 238+type triples and removed from the actor
		// table, so they come back when the segment is loaded again.
		if (segmentInfo[slot][0] == -1) return;
		// 405 bytes are the 5-byte header plus 20x20 tiles, then 3 bytes per attribute and per
		// actor other than the hero.
		byte[] b = new byte[405+attrCnt[slot]*3 + numActors*3 - 3];		
		int t=0, count=0;

		int sX = segmentInfo[slot][1], sY = segmentInfo[slot][2];
		// The segment's pixel bounds, used to find the actors standing in it; a full 20x20 segment
		// is assumed here and in the header written below.
		int eX = 20*8-1, eY = 20*8-1;
		// Save segment data
		b[t++] = (byte)(sX);
		b[t++] = (byte)(sY);
		b[t++] = (byte)20;
		b[t++] = (byte)20;
		b[t++] = (byte)segmentInfo[slot][5]; // Segment mask

		// Converts the tile origin to pixels, e.g. tile 20 becomes pixel 160, and the end to 160 +
		// 159 = 319.
		sX <<= 3; sY <<= 3;		
		eX += sX; eY += sY;

		for(int y=0; y<20; y++) {
			for(int x=0; x<20; x++) {
				b[t++] = segments[slot][x][y];
			}
		}

		// The tile data is now in the record buffer, so the slot's array is released.
		segments[slot] = null;
				
		int i=0;
		// Save attribute data
		while (count < attrCnt[slot]) {
			if (attribs[slot][i][0] != -1) {				
				b[t++] = (byte)attribs[slot][i][0];
				b[t++] = (byte)attribs[slot][i][1];
				b[t++] = (byte)attribs[slot][i][2];				
				count++;
			}
			i++;
		}

		// Save actor data
		count = 1;
		// count starts at 1 to account for the hero, so the loop can stop once all live actors
		// have been seen.
		int actorCnt = numActors;
		for (int k=1; k<100 && count<actorCnt; k++) {
			if (actors[k][0] == -1) continue;
			int[] actor = actors[k];
			int x = actor[1], y = actor[2];
			count++;
			// Actors are matched by their bottom-center point; the position is stored in whole
			// tiles, so loading puts the actor back at its tile's center.
			if ( x >= sX && x <= eX && y >= sY && y <= eY ) {
				b[t++] = (byte) ((x - sX) >> 3);
				b[t++] = (byte) ((y - sY) >> 3);
				b[t++] = (byte) (238 + actor[13]);
				actor[0] = -1;
				numActors--;
			}
		}
		// Write file
		try {
			String name = "S"+(segmentInfo[slot][0]);
			// The store is recreated so the segment occupies record 1, which loadSegment() reads.
			RecordStore.deleteRecordStore(name);
			RecordStore rs = RecordStore.openRecordStore(name,true);
			rs.addRecord(b, 0, t);
			rs.closeRecordStore();			
		} catch (Exception e) {
			displayError(e,"saveSegment()");
		}
		// Marks the slot empty; getTile(), getAttr() and the collision code skip slots holding -1.
		segmentInfo[slot][0] = -1;
		
	}


	/**
	 * Forgets all slots without writing them back, so the next load reads the segment stores as
	 * loadLevel() creates them.
	 */
	public void unloadLevel() {
		segmentInfo[0][0] = -1; 
		segmentInfo[1][0] = -1; 
		segmentInfo[2][0] = -1; 
		segmentInfo[3][0] = -1;
		segments[0] = null; segments[1] = null; segments[2] = null; segments[3] = null;
		levelStartX = -1; levelStartY = -1;
		loadedLevel = -1;
	}

	
	//
	// Unpacks the level's segments from the episode file into record stores
	public void loadLevel(int epiCode) {
		// Clears the backbuffer and all actors, deletes every record store whose name starts with
		// "S", then copies each segment of the level from /E<episode>.EPI into its own store
		// "S<index>". Also sets the level size fields and, when none is set, the start point.
		backBuffer = null;
		deleteAllActors();		
		loadedLevel = epiCode;

		String[] stores = RecordStore.listRecordStores();

		int epi = (epiCode>>4), lev = (epiCode&0xf);
	
		// Segments saved for a previous level or visit are discarded, so every enemy and item
		// starts again.
		if (stores != null)	{    // Delete all previously loaded segments.
			for (int i = 0; i < stores.length; i++) {
				if (stores[i].startsWith("S")) {
					try {	RecordStore.deleteRecordStore(stores[i]); } catch (Exception e) { displayError(e,"loadLevel() #1");}
				}
			}
		}

		InputStream in = this.getClass().getResourceAsStream("/E" + epi + ".EPI");

		try {			
			// The file begins with a table of 2-byte offsets, one per level, starting at byte 1 (3
			// - 2); e.g. level 2 reads its entry at byte 5.
			int tablePos = 3 + (lev<<1) - 2; // Entry of this level in the offset table
			in.skip(tablePos);
			byte[] b = new byte[5];

			// The offset is little-endian and counts from the start of the file.
			in.read(b, 0, 2); int datalen = ((b[1] & 0xff) <<8 | (b[0] & 0xff)); // Offset of level data
			// tablePos + 2 bytes have been read already, so the rest of the offset is skipped to
			// reach the level data.
			datalen -= tablePos + 2;
			in.skip(datalen);
			in.read(b); // Segment count, width, height, start X, start Y
			levelTileW = b[1];
			levelTileH = b[2];
			
			// Segments per row and column, rounded up, e.g. 45 tiles wide gives 3 segment columns.
			levelSegmentW = (levelTileW/20);
			if (levelTileW%20 != 0) levelSegmentW++;
			levelSegmentH = (levelTileH/20);
			if (levelTileH%20 != 0) levelSegmentH++;

			levelPixelW = levelTileW*8;
			levelPixelH = levelTileH*8;

			// A start point from a save or checkpoint is kept; otherwise the start tile from the
			// header becomes the bottom-center pixel of that tile (x*8+4, y*8+7).
			if (levelStartX == -1) {
				levelStartX = b[3]; levelStartY = b[4]; 
				levelStartX <<= 3; levelStartY <<= 3;
				levelStartX += 4; levelStartY += 8 - 1; // Right ground position
			}
			
			int segments = b[0]; 
			initProgressBar(TEXT[19],0x009000,0xffffff, segments); forceRedraw();
			
			// segments + 1 offsets are read; the length of segment i is the difference between
			// offsets i+1 and i.
			byte[] offsets = new byte[(segments<<1)+2];
			
			in.read(offsets);

			for(int i=0; i<segments; i++) {
				int pos = i<<1;
				// Both offsets are little-endian 16-bit values; b grows when a segment is longer
				// than any before it.
				datalen = ((offsets[pos+3] & 0xff) <<8 | (offsets[pos+2] & 0xff))
						- ((offsets[pos+1] & 0xff) <<8 | (offsets[pos] & 0xff)); 

				if (b.length < datalen) b = new byte[datalen];
				in.read(b, 0, datalen);

				// Segment numbers are row-major, which matches segs[] in updateBg(): column + row
				// * levelSegmentW.
				RecordStore rs = RecordStore.openRecordStore("S"+i,true);
				rs.addRecord(b, 0, datalen);
				rs.closeRecordStore();
				pgProgress++;
				forceRedraw();
			}

			in.close();			
		} catch (Exception e) {
		}	

	}

	//
	// Ticks the animation
	public void tickAnims() {
		// Advances the animation of every live, unfrozen actor by one tick and runs the blink
		// timers. actor[10] counts down and wraps from 0 to the top of its range, which sets
		// overflow and moves to the next frame pair, so a frame given n ticks stays up for n + 1
		// ticks.
		for(int i=0; i<100; i++) {
			int[] actor = actors[i];
			if (actor[0] != -1 && ((actor[12] & 1) == 0)) {
			// A dying actor does not animate; it sinks 4 px per tick through its draw offset until
			// the actor logic removes it.
			if (actor[11] == 8) { // Dying: sink down
				actor[4] += 4;
				continue;
			}
			// Counts the ticks left on the current frame; the countdown wraps after 0, which sets
			// overflow.
			actor[10] = add(actor[10],0,1000*100,-1);

			if (overflow) {
				// Moves to the next frame/duration pair and wraps to the first pair after the
				// last, e.g. in a 4-pair animation position 6 + 2 = 8 becomes 8 - 7 - 1 = 0.
				actor[9] = add(actor[9],0,ANIM[actor[8]].length-1,2);
				int t = ANIM[actor[8]][actor[9]], t2 = ANIM[actor[8]][actor[9] + 1];
				switch (t) {
					case -3:
						actor[10] = -1;
					break;
					case -2: // Change animation
						actor[8] = t2;
						actor[9] = 0;
						actor[10] = ANIM[t2][1];
					break;
					case -1: // Jump to position							
						actor[9] = t2;
						actor[10] = ANIM[actor[8]][t2 + 1];					
					break;
					default:
						actor[10] = t2;
					break;
	
				}
			}
			}

			// actor[6] != -1 means blinking: actor[3] counts down the blink time, and when it
			// wraps the actor becomes solid and visible again.
			if (actor[6] != -1) {
				actor[3] = add(actor[3],0,1000*100,-1);

				if (overflow) {
					actor[6] = -1;
					actor[7] = 1; // Set on
				} else {
					// With both limits 0 this always wraps back to 0 and sets overflow, so the
					// visible flag flips on every tick while blinking lasts.
					actor[6] = add(actor[6],0,0,-1);
					if (overflow) actor[7] = actor[7] ^ 0x1; // Blink
				}			

			}

		}

	}

	//
	// Add new actor into the first free slot
	public void addActor(int actorType, int hp, int x, int y, int facing, boolean blink,
						  int animID, int walkState, int lifeCD) {
		// Fills the first row whose hit points are -1. The hero is created first after
		// deleteAllActors(), so it lands in slot 0, which the rest of the code relies on.
		int i = -1;
		for(i=0; i<100; i++) {
			if (actors[i][0] == -1) break; 
		}
		
		actors[i][0] = hp;
		actors[i][1] = x;
		actors[i][2] = y;
		actors[i][3] = -1;
		actors[i][4] = 0;
		actors[i][5] = facing; 
		if (blink) actors[i][6] = 0x0; else actors[i][6] = -1; 
		actors[i][7] = 1; // Set on
		actors[i][8] = animID;
		actors[i][9] = 0;
		// The first frame runs for the duration stored in the animation's first pair.
		actors[i][10] = ANIM[animID][1];
		actors[i][11] = walkState;
		actors[i][12] = 0;
		actors[i][13] = actorType;		
		actors[i][14] = lifeCD;

		numActors++;
	}

	/**
	 * Marks the row free and resets the draw offset, visibility and lifetime, so a later
	 * addActor() finds clean values; numActors drives the early exits of the actor loops.
	 */
	public final void deleteActor(int id) {
		actors[id][0] = -1;
		actors[id][4] = 0;
		actors[id][7] = 1; 
		actors[id][14] = -1; 
		numActors--;
	}

	/**
	 * Resets all 100 rows, including the hero slot, so numActors becomes 0.
	 */
	public final void deleteAllActors() {
		for (int i=0; i<100; i++) {
			actors[i][0] = -1;
			actors[i][4] = 0;
			actors[i][7] = 1;
			actors[i][14] = -1;
			numActors = 0;
		}
	}

	//
	// Draws the hero or all the other actors
	public void drawActors(Graphics g, boolean hero) {
		// Draws the hero (slot 0) or every other live actor, with the bottom-center reference
		// point turned into a top-left corner. Sprite files are horizontal strips of equal images,
		// and the mirror bit reads image n from the right end of the strip. For the hero it may
		// also draw the sword glow line.
		int[] actor;
		int file = 0, imageNum = 0, frame = 0;		
		int x=0, y=0;
		int start, end, cnt;
		
		// cnt starts at 1 for the non-hero pass because the hero is already counted, so the loop
		// can stop once numActors live actors have been seen.
		if (hero) { start = 0; end = 0; cnt = 0; } 
		else { start = 1; end = 99; cnt = 1; }		

		for(int i=start; i<=end && cnt<numActors; i++) {
			actor = actors[i];
			if (actor[0] != -1) {
				cnt++;
				x = actor[1]; y = actor[2]; 
				// Splits the packed frame into sprite file, size class and image number as laid
				// out in the ANIM comment.
				frame = ANIM[actor[8]][actor[9]];

				file = (frame>>10) & 0xff;
				int sizeID = (frame>>5) & 0x1f;
					sizeID <<= 1;
				imageNum = frame & 0x1f;
							
				// Size classes are in tiles, e.g. class 1 is 2x3 tiles, which is 16x24 px.
				int w = SIZES[sizeID]; w <<= 3; int h = SIZES[sizeID + 1]; h <<= 3;

				int manipulation = (frame >> 18) & 3; // Non-zero = mirrored image
				
				x -= w >> 1; y -= h - 1 ; // Reference point = bottom center

				// Skip actors out of view or blinked off
				if ( x+w < scrollLevelX || x >= scrollLevelX+128 ||
					    y+h < scrollLevelY || y >= scrollLevelY+127 ||
					    actor[7] == 0 )
					continue;
					
				g.setClip(x-scrollLevelX , y-scrollLevelY , w, h);
				// Shifting the strip left by imageNum*w and clipping to w x h shows that one
				// image; actor[4] pushes it down for sinking enemies.
				if (manipulation == 0) g.drawImage(sprites[file], (x-scrollLevelX) - (imageNum*w), (y-scrollLevelY)+actor[4], Graphics.TOP|Graphics.LEFT);
				else { Image img = sprites[file]; g.drawImage(img, (x-scrollLevelX) - (img.getWidth() - imageNum*w - w), (y-scrollLevelY)+actor[4], Graphics.TOP|Graphics.LEFT); }
			}
			
		}
		
		// Uses file, frame, imageNum and the top-left x/y left over from the hero pass above, so
		// it only makes sense when that pass drew the hero.
		if (hero && swordBlinking && swordBlinkingState == 0) {			
			int ofs = (imageNum<<2);
			// Hero files 0..2 and 17..19 share the same glow lines, so the second set is folded
			// onto the first.
			if (file > 16) file -= 17;
			int sX = SWORD_BLINK[file][ofs], sY = SWORD_BLINK[file][1+ofs];
			int eX = SWORD_BLINK[file][2+ofs], eY = SWORD_BLINK[file][3+ofs];
			
			// Mirrored frames reflect the line inside the 24 px wide hero image.
			if (((frame >> 18) & 1) == 1) { sX = 24 - sX; eX = 24 - eX; } // Flip the line
			g.setColor(0x408195);
			g.drawLine(sX+x-scrollLevelX,sY+y-scrollLevelY,eX+x-scrollLevelX,eY+y-scrollLevelY);
		}
		
	}

	// Sword glow line (sX, sY, eX, eY) for each hero image
	public static final int[][] SWORD_BLINK = {
												{9, 11, 3, 7, 12, 13, 8, 13, 13, 13, 11, 13, 12, 12, 7, 11},
												{18, 2, 22, 5, -1, -1, -1, -1, 7, 13, 1, 13, 9, 7, 12, 2},
												{7, 23, 1, 23, -1, -1, -1, -1}
											   };

	//
	// Sword glow blinking
	public boolean swordBlinking;
	/**
	 * Countdown and on/off state of the sword glow; with limits 0..1 the countdown wraps every
	 * second tick, so the glow flips every other tick while many enemies are around.
	 */
	public int swordBlinkingCD;
	public int swordBlinkingState;

	/**
	 * One counter shared by all actors of type 11; it wraps every 51 calls, and each wrap spawns a
	 * projectile.
	 */
	public int shagratCounter = 0;
	
	/**
	 * Updates the hero, then each other live actor standing in a loaded segment, by its type
	 * (actor[13]) and state (actor[11]). Walkers move 1 px along floors, turn at walls or edges
	 * and switch to attack when the hero enters their box. Projectile spawners count down their
	 * fire timers. Contact with the hero calls damageActor() with the damage from NME_CHAR.
	 */
	public void tickActors() {		
		int cnt = 1;
		if (!tickActors) return;

		tickHero();

		int[] actor;
		int colWall, movePower, step, t4, side, gap, distY;
		boolean collidedWithHero;
		int x, y, w, h, frame, sizeID;

		int heroX = actors[0][1], heroY = actors[0][2];
		// The hero stands in darkness when the tile at body height holds attribute 0xe9; walkers
		// then neither notice nor hit him.
		boolean heroInDarkness = getAttr(heroX >> 3, (heroY >> 3) - 1) == (0x80 | 0x60 | 0x20 | 0x9);
		frame = ANIM[actors[0][8]][actors[0][9]];
		sizeID = (frame>>5) & 0x1f;
		sizeID <<= 1;
		int heroW = SIZES[sizeID]; heroW <<= 3; int heroH = SIZES[sizeID + 1]; heroH <<= 3;
		// Hero box in top-left form, plus its right edge, used by the type 9 approach check.
		heroX -= heroW >> 1; heroY -= heroH - 1 ; // Reference point = bottom center
		int heroEpX = heroX + heroW - 1;
		
		// cnt starts at 1 for the hero, so the loop stops after the last live actor instead of
		// scanning all 100 rows.
		for(int i=1; i<100 && cnt<numActors; i++) {
			if (actors[i][0] == -1) continue;
			actor = actors[i];
			x = actor[1]; y = actor[2];
			
			frame = ANIM[actor[8]][actor[9]];
			sizeID = (frame>>5) & 0x1f;
				sizeID <<= 1;
			w = SIZES[sizeID]; w <<= 3; h = SIZES[sizeID + 1]; h <<= 3;

			x -= w >> 1; y -= h - 1 ;
			int epX = x + w - 1;

			cnt++;				
			
			// Limited lifetime
			if (actor[14] != -1) {
				actor[14] = add(actor[14],0,1000*100,-1);
				if (overflow) {
					deleteActor(i); continue;
				}
			}				

			// Actors whose point 8 px below the box top is outside all loaded slots are frozen, so
			// their collision lookups never read an unloaded segment.
			if (findSegmentPx(x,y+8) == -1) continue; // not in a loaded segment			
			switch (actor[13])
			{
				case -1:
					tickHero();
				break;
				case 0: // Moves up and down
					if (actor[11] == 8 && actor[4] > h) {
						deleteActor(i); break;
					}

					// Type 0 does not move; it swings its draw offset actor[4] between 0 and h+3,
					// and the same offset shifts its hit box so the hit follows the drawing.
					collidedWithHero = checkCollisionWithSprite(i,5,actor[4],0,actors[0][5] == 0 ? 4 : 5);			
					if (collidedWithHero) damageActor(0, NME_CHAR[actor[13]][1]); // Attack!

					// actor[5] holds the direction of the swing here: 0 moves down until h+3, then
					// 1 moves back up to 0.
					if (actor[5] == 0) {
						if (actor[4] >= h+3) actor[5] = 1;
						else actor[4]++;
					} else {
						if (actor[4] < 1) actor[5] = 0;
						else actor[4]--;
					}
				break;
				case 1: // Shoots to the right
					if (actor[11] == 8) {
						if (actor[4] > h) deleteActor(i);
						break;
					}
					// The fire timer wraps from 0 to 60 and sets overflow, so a dart is spawned
					// every 61 ticks, 8 px right of the box corner.
					actor[5] = add(actor[5],0,60,-1); // Fire cooldown
					if (overflow) { 
						addActor(13, NME_CHAR[13][0], x+8, y+8, 1, false, NME_CHAR[13][2], 1, 53);
					}
				break;

				case 2: // Flies up
					if (actor[11] == 8 && actor[4] > h) {
						deleteActor(i); break;
					}
					
					colWall = checkCollisionWithWalls(i,4,0,3);						
					if( colWall != 0 ) { deleteActor(i); break; }

					collidedWithHero = checkCollisionWithSprite(i,5,0,0,actors[0][5] == 0 ? 4 : 5);
					
					if (collidedWithHero) damageActor(0, NME_CHAR[actor[13]][1]); // Attack!

					// Moves up 3 px per tick and is removed as soon as its head touches a wall
					// tile.
					actor[2] -= 3;
				break;
				case 3:
					switch(actor[11]) {
						case 1: // Walk
							// Facing 0 walks left: it probes the left wall points one pixel ahead
							// and the floor; facing 1 probes the right side.
							if (actor[5] == 0) { movePower = 1; step = -1; } else { movePower = 2; step = 1; }
							colWall = checkCollisionWithWalls(i,8 | movePower,step,0);

							// Only floor contact and no wall gives exactly 8; a wall, or a missing
							// floor, turns the actor around.
							if (colWall == 8) { // Floor below, no wall ahead
								actor[1] += step;
								if (!heroInDarkness) {
									collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);									
									if( collidedWithHero ) 
									{ 
										changeAnim(i, actor[5] == 0 ? 18 : 19, false);
										actor[11] = 5; 
									}
								}
							} else { // Turn around
								changeAnim(i, actor[5] == 0 ? 17 : 16, false);
								actor[5] = (actor[5] == 0 ? 1 : 0);
								// Steps back two pixels to undo the probe direction, so the turned
								// actor is clear of the wall.
								actor[1] -= step; actor[1] -= step;
							}
						break;

						case 5: // Attack
							if (!heroInDarkness && checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5)) {
								damageActor(0, NME_CHAR[actor[13]][1]);
							} else {
								changeAnim(i, actor[5] == 0 ? 16 : 17, false);
								actor[11] = 1;
							}
						break;
						case 8: // Dying
							if (actor[4] > h) deleteActor(i);
						break;
					}
				break;
				case 4:
					switch(actor[11]) {
						case 1: // Walk
							if (actor[5] == 0) { movePower = 1; step = -1; } else { movePower = 2; step = 1; }
							colWall = checkCollisionWithWalls(i,8 | movePower,step,0);

							if (colWall == 8) { // Floor below, no wall ahead
								actor[1] += step;
								if (!heroInDarkness) {
									collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);									
									if( collidedWithHero ) { 
										changeAnim(i, actor[5] == 0 ? 22 : 23, false);
										actor[11] = 5;									
									}
								}
							} else { // Turn around
								changeAnim(i, actor[5] == 0 ? 21 : 20, false);
								actor[5] = (actor[5] == 0 ? 1 : 0);
								actor[1] -= step; actor[1] -= step;
							}
						break;
						case 5: // Attack
							if (!heroInDarkness && checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5)) {
								damageActor(0, NME_CHAR[actor[4]][1]);
							} else {
								changeAnim(i, actor[5] == 0 ? 20 : 21, false);
								actor[11] = 1;
							}
						break;
						case 8: // Dying
							if (actor[4] > h) deleteActor(i);
						break;
					}
				break;

				case 5:
					switch(actor[11]) {
						case 1: // Walk
							if (actor[5] == 0) { movePower = 1; step = -1; } else { movePower = 2; step = 1; }
							colWall = checkCollisionWithWalls(i,8 | movePower,step,0);
							if (colWall == 8) { // Floor below, no wall ahead
								actor[1] += step;
								if (!heroInDarkness) {
									collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);
									if( collidedWithHero ) { 
										changeAnim(i, actor[5] == 0 ? 34 : 35, false);
										actor[11] = 5;									
									}
								}
							} else {
								// Types 5, 6 and 8 fall from edges instead of turning; the fall
								// counter in actor[12] bits 6 and up makes them speed up.
								if ((colWall&8) == 0) { // No floor: fall
									changeAnim(i, actor[5] == 0 ? 36 : 37, false);
									actor[11] = 3;										
								} else { // Turn around
									changeAnim(i, actor[5] == 0 ? 33 : 32, false);
									actor[5] = (actor[5] == 0 ? 1 : 0);
									actor[1] -= step; actor[1] -= step;
								}
							}
						break;
						case 3: // Falling, speed grows with the fall counter
							colWall = checkCollisionWithWalls(i,8,0,0);
							// Fall speed grows with the counter: 1 px per tick while it is 2 or
							// less, then 2 px, and 3 px once it passes 8; floor contact is checked
							// before each extra pixel.
							t4 = actor[12] >> 6;
							
							if (colWall != 0) {
								actor[11] = 1;
								changeAnim(i, actor[5] == 0 ? 32 : 33, false);
							} else {
								actor[2]++;
								t4++;
								if (t4>2) {
									colWall = checkCollisionWithWalls(i,8,0,0);
									if (colWall != 0) {
										actor[11] = 1;
										changeAnim(i, actor[5] == 0 ? 32 : 33, false);
									} else {
										actor[2]++; t4++;
										if (t4>8) {
											colWall = checkCollisionWithWalls(i,8,0,0);
											if (colWall != 0) {
												actor[11] = 1;
												changeAnim(i, actor[5] == 0 ? 32 : 33, false);
											} else {
												actor[2]++; t4++;
												if (t4>16) {
													colWall = checkCollisionWithWalls(i,8,0,0);
													if (colWall != 0) {
														actor[11] = 1;
														changeAnim(i, actor[5] == 0 ? 32 : 33, false);
													}
												}
											}
										}
									}
								}
							}

							// Keeps the low flag bits and stores the new counter above bit 5.
							actor[12] &= 0x3f;
							actor[12] |= t4 << 6;
						break;						
						case 5: // Attack, hits on the sixth animation step
							collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);								
							// Damage only lands while animation position 6 (the fourth frame) is
							// showing; when the hero is not hit, the attack ends on that frame's
							// last tick.
							if (actor[9] == 6) {
								if (collidedWithHero && !heroInDarkness) {
									damageActor(0, NME_CHAR[actor[13]][1]);
								} else {
									if (actor[10] < 1) { changeAnim(i, actor[5] == 0 ? 32 : 33, false); actor[11] = 1; }			
								}
							}
						break;
						case 8: // Dying
							if (actor[4] > h) deleteActor(i);
						break;
					}
				break;
				case 6:
					switch(actor[11]) {
						case 1: // Walk
							if (actor[5] == 0) { movePower = 1; step = -1; } else { movePower = 2; step = 1; }
							colWall = checkCollisionWithWalls(i,8 | movePower,step,0);
							if (colWall == 8) { // Floor below, no wall ahead
								actor[1] += step;
								if (!heroInDarkness) {
									collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);
									if( collidedWithHero ) { 
										changeAnim(i, actor[5] == 0 ? 40 : 41, false);
										actor[11] = 5;									
									}															
								}
							} else {
								if ((colWall&8) == 0) { // No floor: fall
									changeAnim(i, actor[5] == 0 ? 42 : 43, false);
									actor[11] = 3;										
								} else { // Turn around
									changeAnim(i, actor[5] == 0 ? 39 : 38, false);
									actor[5] = (actor[5] == 0 ? 1 : 0);
									actor[1] -= step; actor[1] -= step;
								}
							}
						break;
						case 3: // Falling
							colWall = checkCollisionWithWalls(i,8,0,0);
							t4 = actor[12] >> 6;
							
							if (colWall != 0) {
								actor[11] = 1;
								changeAnim(i, actor[5] == 0 ? 38 : 39, false);									
							} else {
								actor[2]++;
								t4++;
								if (t4>2) {
									colWall = checkCollisionWithWalls(i,8,0,0);
									if (colWall != 0) {
										actor[11] = 1;
										changeAnim(i, actor[5] == 0 ? 38 : 39, false);
									} else {
										actor[2]++; t4++;
										if (t4>8) {
											colWall = checkCollisionWithWalls(i,8,0,0);
											if (colWall != 0) {
												actor[11] = 1;
												changeAnim(i, actor[5] == 0 ? 38 : 39, false);
											} else {
												actor[2]++; t4++;
												if (t4>16) {
													colWall = checkCollisionWithWalls(i,8,0,0);
													if (colWall != 0) {
														actor[11] = 1;
														changeAnim(i, actor[5] == 0 ? 38 : 39, false);
													}
												}
											}
										}
									}
								}
							}

							actor[12] &= 0x3f;
							actor[12] |= t4 << 6;
						break;						
						case 5: // Attack
							collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);
							if (actor[9] == 6) {
								if (collidedWithHero && !heroInDarkness) {
									damageActor(0, NME_CHAR[actor[13]][1]); 
								} else {
									if (actor[10] < 1) { changeAnim(i, actor[5] == 0 ? 38 : 39, false); actor[11] = 1; }
								}
							}
						break;
						case 8: // Dying
							if (actor[4] > h) deleteActor(i);
						break;
					}
				break;
				case 7: // Shooter
					switch(actor[11]) {
						case 1: // Walk
							if (actor[5] == 0) { movePower = 1; step = -1; } else { movePower = 2; step = 1; }
							colWall = checkCollisionWithWalls(i,8 | movePower,step,0);

							if (colWall == 8) { // Floor below, no wall ahead
								actor[1] += step;
								if (!heroInDarkness) {
									// Uses the extra boxes 6 or 7, which reach 45 px to the left
									// or right, so this enemy starts attacking from a distance.
									collidedWithHero = checkCollisionWithSprite(i,actor[5] == 0 ? 6 : 7,0,0, actors[0][5] == 0 ? 4 : 5);																		
									if (collidedWithHero) { 
										changeAnim(i, actor[5] == 0 ? 46 : 47, false);
										actor[11] = 5;									
									}
								}
							} else { // Turn around
								changeAnim(i, actor[5] == 0 ? 45 : 44, false);
								actor[5] = (actor[5] == 0 ? 1 : 0);
								actor[1] -= step; actor[1] -= step;
							}
						break;
						case 5: // Shoot while the hero is in range
							collidedWithHero = checkCollisionWithSprite(i,actor[5] == 0 ? 6 : 7,0,0,actors[0][5] == 0 ? 4 : 5);								
							// Shoots once per pass of animation position 4, on the tick its
							// countdown reads 8; darts go right when facing right and left
							// otherwise.
							if (actor[9] == 4) {
								if (collidedWithHero && !heroInDarkness) {
									if (actor[10] == 8) {
										if (actor[5] == 1) { addActor(13, NME_CHAR[13][0], x+8, y+8, 1, false, NME_CHAR[13][2], 1, 53); }
										else { addActor(12, NME_CHAR[12][0], x, y+8, 1, false, NME_CHAR[12][2], 1, 53); }
									}
								}
								else { if (actor[10] < 1) { changeAnim(i, actor[5] == 0 ? 44 : 45, false); actor[11] = 1; }}
							}
						break;
						case 8: // Dying
							if (actor[4] > h) deleteActor(i);
						break;
					}
				break;
				case 8:
					switch(actor[11]) {
						case 1: // Walk
							if (actor[5] == 0) { movePower = 1; step = -1; } else { movePower = 2; step = 1; }
							colWall = checkCollisionWithWalls(i,8 | movePower,step,0);

							if (colWall == 8) { // Floor below, no wall ahead
								actor[1] += step;
								if (!heroInDarkness) {
									collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);									
									if( collidedWithHero ) { 
										changeAnim(i, actor[5] == 0 ? 52 : 53, false);
										actor[11] = 5;									
									}									
								}
							} else {
								if ((colWall&8) == 0) { // No floor: fall
									changeAnim(i, actor[5] == 0 ? 54 : 55, false);
									actor[11] = 3;										
									continue;
								}
								changeAnim(i, actor[5] == 0 ? 51 : 50, false);
								actor[5] = (actor[5] == 0 ? 1 : 0);
								actor[1] -= step; actor[1] -= step;
							}
						break;
						case 3: // Falling
							colWall = checkCollisionWithWalls(i,8,0,0);
							t4 = actor[12] >> 6;
							
							if (colWall != 0) {
								actor[11] = 1;
								changeAnim(i, actor[5] == 0 ? 50 : 51, false);									
							} else {
								actor[2]++;
								t4++;
								if (t4>2) {
									colWall = checkCollisionWithWalls(i,8,0,0);
									if (colWall != 0) {
										actor[11] = 1;
										changeAnim(i, actor[5] == 0 ? 50 : 51, false);
									} else {
										actor[2]++; t4++;
										if (t4>8) {
											colWall = checkCollisionWithWalls(i,8,0,0);
											if (colWall != 0) {
												actor[11] = 1;
												changeAnim(i, actor[5] == 0 ? 50 : 51, false);
											} else {
												actor[2]++; t4++;
												if (t4>16) {
													colWall = checkCollisionWithWalls(i,8,0,0);
													if (colWall != 0) {
														actor[11] = 1;
														changeAnim(i, actor[5] == 0 ? 50 : 51, false);
													}
												}
											}
										}
									}
								}
							}

							actor[12] &= 0x3f;
							actor[12] |= t4 << 6;
						break;						
						case 5: // Attack
							collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);								
							if (actor[9] == 6) {
								if (collidedWithHero && !heroInDarkness) {
									damageActor(0, NME_CHAR[actor[13]][1]);
								} else { if (actor[10] < 1) { changeAnim(i, actor[5] == 0 ? 50 : 51, false); actor[11] = 1; }}
							}
						break;
						case 8: // Dying
							if (actor[4] > h) deleteActor(i);
						break;
					}
				break;
				case 9: // Follows the hero and blocks his way
					switch(actor[11]) {
						case 1:
							// Type 9 turns towards the hero each tick and walks without checking
							// for a floor, stopping only at walls.
							if (actors[0][1] < actor[1]) { movePower = 1; step = -1; side = 0; } else { movePower = 2; step = 1; side = 1; }
							if (actor[5] != side) { actor[5] = side; changeAnim(i, side==0 ? 30 : 29, false); }
							colWall = checkCollisionWithWalls(i,movePower,step,0);
							if(colWall == 0) {  
								actor[1] += step;
								// Vertical distance between the box centers; only within 10 px
								// does it look at the horizontal gap.
								distY = heroY + (heroH>>1) - y - (h>>1);
								if (distY < 0) distY = -distY;
								if (distY < 10) {  
									if (actor[5] == 0) {
										// The gap between its facing edge and the hero's near edge
										// must be 1..9 px to start the attack.
										gap = x-heroEpX; 
										if (gap > 0 && gap < 10) { changeAnim(i, 31, false); actor[11] = 5; }
									} else {
										gap = heroX-epX; 
										if (gap > 0 && gap < 10) { changeAnim(i, 31, false); actor[11] = 5; }
									}
								}
							}
						break;

						case 5: // Attack
							collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);								
							// Keeps the hero from passing: while the boxes touch and the hero is
							// to its right, the hero is pushed back onto its x.
							if (collidedWithHero && (actors[0][1] > actor[1])) actors[0][1] = actor[1];								
							if (actor[9] == 6) {
								if (collidedWithHero) { damageActor(0, NME_CHAR[actor[13]][1]); }
								else { if (actor[10] < 1) { changeAnim(i, 29, false); actor[11] = 1; }}
							}
						break;
						case 8: // Dying
							if (actor[4] > h) deleteActor(i);
						break;
					}
				break;
				case 10: // Blocks the way
					switch(actor[11]) {
						case 8: // Dying
							if (actor[4] > h) deleteActor(i);
						break;
						default:
							collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);								
							if (collidedWithHero && (actors[0][1] > actor[1])) actors[0][1] = actor[1];								
						break;
					}
				break;
				case 11: // Blocks the way and keeps launching projectiles
					if (actor[11] == 8) {
						if (actor[4] > h) deleteActor(i);
						break;
					}
					collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);									
					if (collidedWithHero) { damageActor(0, NME_CHAR[actor[13]][1]); if (actors[0][1] > actor[1]) actors[0][1] = actor[1];}								
					
					// Spawns an upward flying projectile 8 px right of and 8 px above the box
					// corner each time the shared counter wraps.
					shagratCounter = add(shagratCounter,0,50,1);

					if (overflow) {
						addActor(2, NME_CHAR[2][0], x+8, y-8, 1, false, NME_CHAR[2][2], 1, 53);
					}
				break;
				case 12: // Dart flying left
					if (actor[11] == 8 && actor[4] > h) { deleteActor(i); break; }
						
					colWall = checkCollisionWithWalls(i,1,-3,0);
					if( colWall != 0 ) { deleteActor(i); break; }

					collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);
					if (collidedWithHero) damageActor(0, NME_CHAR[actor[13]][1]); // Attack!

					// Probes 3 px ahead but moves 6 px per tick.
					actor[1] -= 6;
				break;
				case 13: // Dart flying right
					if (actor[11] == 8 && actor[4] > h) { deleteActor(i); break; }
					
					colWall = checkCollisionWithWalls(i,2,3,0);
					if( colWall != 0 ) { deleteActor(i); break; }

					collidedWithHero = checkCollisionWithSprite(i,4,0,0,actors[0][5] == 0 ? 4 : 5);						
					if (collidedWithHero) damageActor(0, NME_CHAR[actor[13]][1]); // Attack!

					actor[1] += 3;
				break;

				case 14: // Shoots to the left
					if (actor[11] == 8) {
						if (actor[4] > h) deleteActor(i);
						break;
					}
					actor[5] = add(actor[5],0,60,-1); // Fire cooldown
					if (overflow) { 
						addActor(12, NME_CHAR[12][0], x, y+8, 1, false, NME_CHAR[12][2], 1, 53);
					}

				break;

			}
		}

	}
	
	/**
	 * Runs the hero's state machine from the held game key, then applies pickups under the hero.
	 * Some transitions set again so the new state also runs in the same tick, e.g. starting to
	 * walk moves at once. States: 0 standing, 1 walking, 2 jumping, 3 falling, 4 ladder, 5 attack,
	 * 6 crouch, 7 lever, 8 dying.
	 */
	public void tickHero() {
		int[] actor = actors[0];
		int t, t2, t3, t4;
		int colWall = 0;
		boolean again;

		// Sword glows when there are many enemies around
		swordBlinking = (numActors - 1) >= 10;
		// The sword glows when 10 or more other actors exist; glowing attacks use other animations
		// and deal 4 damage instead of 2.
		if (swordBlinking) {
			swordBlinkingCD = add(swordBlinkingCD,0,1,-1);
			if (overflow) swordBlinkingState = swordBlinkingState ^ 0x1; // Blink
		} else {
			swordBlinkingCD = 1;	swordBlinkingState = 1;			
		}

		// The loop repeats only when a branch sets again, and every such branch moves to another
		// state first, so the loop ends.
		do {
		again = false;
		switch(actor[11]) {
			case 0: // Standing
				switch(gameKey) {
					case Canvas.UP:
						t = getTile(actor[1],actor[2] - 32);
						// Levers 45 and 46 are looked for 32 px above the feet; if one is there,
						// UP reaches for it instead of jumping.
						if (t >= 45 && t <= 46) { // Lever above: reach up
							changeAnim(0, actor[5] == 0 ? 14 : 15, false);
							actor[11] = 7;
							break;
						}
						if (ladderCheckAndAdjust(0,true)) {
							changeAnim(0, 4, true);
							actor[11] = 4;
							break;
						}						
						 
						changeAnim(0, actor[5] == 1 ? 7 : 6, false);
						// Starts a jump: keeps only the freeze flag, which resets the jump step
						// stored in actor[12] above bit 0.
						actor[12] &= 1 ; actor[11] = 2; break;
					case Canvas.LEFT:
						if (actor[5] != 0) {
							changeAnim(0, 0, false);
							actor[5] = 0;
						} else { changeAnim(0, 2, false); actor[11] = 1; again = true;}
					break;
					case Canvas.RIGHT:
						if (actor[5] != 1) {
							changeAnim(0, 1, false);
							actor[5] = 1;
						} else { changeAnim(0, 3, false); actor[11] = 1; again = true; }
					break;					
					case Canvas.DOWN:
						if (ladderCheckAndAdjust(0,false)) {
							changeAnim(0, 5, true);
							actor[11] = 4;
							break;
						}

						changeAnim(0, actor[5] == 1 ? 13 : 12, false);
						actor[11] = 6;
					break;
					case Canvas.FIRE:
						if (swordBlinking) changeAnim(0, actor[5] == 1 ? 11 : 10, false);	
						else changeAnim(0, actor[5] == 1 ? 9 : 8, false);	
						actor[11] = 5;							
					break;
				}
			break;

			case 1: // Walking
				switch(gameKey) {
					case 0: // No key: stop
						changeAnim(0, actor[5] == 0 ? 0 : 1, false);
						actor[11] = 0;
					break;
					case Canvas.UP:
						changeAnim(0, actor[5] == 1 ? 7 : 6, false);
						actor[12] &= 1 ; actor[11] = 2; again = true; break;
					case Canvas.LEFT:
						if (actor[5] != 0) { actor[5]=0; changeAnim(0, 2, false); }
						// Probes the floor and the left wall 2 px ahead of the hero.
						colWall = checkCollisionWithWalls(0,8+1,-2,0);						
						
						if( (colWall&8) == 0 ) { changeAnim(0, 6, false); actor[11] = 3; actor[12] &= 0x3f; break; } // No floor: fall
						if( (colWall&1) == 0 ) {
							actor[1] -= 2;
							t = getAttr(actor[1]>>3,actor[2]>>3);
							// Walking onto attribute 0xea makes the hero's position the respawn
							// point and saves the game at once. Other attributes with bit 6 set
							// and bits 5 and 7 clear fire their trigger as the hero walks over
							// them.
							if (t == (0xc0 | 0x20 | 0xa)) { levelStartX=actor[1]; levelStartY=actor[2]; save(); } // Checkpoint
							else if ((t&(0x40+0x20+0x80)) == (0x40)) handleTrigger(t, -1);						
							break;
						}
						
						// Wall ahead: open a door with a key
						changeAnim(0, 0, false); actor[11] = 0;
						// Against a wall with a key in hand, a closed door top (tile 26) 24 px
						// above the feet is opened, unless an attribute sits on that tile.
						if (hudKeys > 0)
							if (getTile(actor[1] - 8, actor[2] - 8 - 8 - 8 ) == 26) {
								// The door's top tile: one column over and three rows above the
								// feet tile.
								t2 = (actor[1]>>3) - 1; t3 = (actor[2]>>3) - 3;
								if (getAttr(t2,t3) == -1) {
									setTiles(t2, t3, 2, BACK_BLOCK_DOOR_OPEN);
									hudKeys--;
								}
							} 
					break;
					case Canvas.RIGHT:
						if (actor[5] != 1) { actor[5]=1; changeAnim(0, 3, false); }
						colWall = checkCollisionWithWalls(0,8+2,2,0);						
						
						if( (colWall&2) == 0 ) { 
							if ( (colWall&8) == 0 ) { changeAnim(0, 7, false); actor[12] &= 0x3f; actor[11] = 3; break; } // No floor: fall

							actor[1] += 2;							
							t = getAttr(actor[1]>>3,actor[2]>>3);
							if (t == (0xc0 | 0x20 | 0xa)) { levelStartX=actor[1]; levelStartY=actor[2]; save(); } // Checkpoint
							else if ((t&(0x40+0x20+0x80)) == (0x40)) handleTrigger(t, -1);						
							break;
						}
						
						// Wall ahead: open a door with a key
						changeAnim(0, 1, false); actor[11] = 0;
						if (hudKeys > 0)
							if (getTile(actor[1] + 8, actor[2] - 8 - 8 - 8 ) == 26) {
								t2 = (actor[1]>>3) + 1; t3 = (actor[2]>>3) - 3;
								if (getAttr(t2,t3) == -1) {
									setTiles(t2, t3, 2, BACK_BLOCK_DOOR_OPEN);
									hudKeys--;
								}
							} 						
					break;
					case Canvas.DOWN: // Crouch
						changeAnim(0, actor[5] == 1 ? 13 : 12, false);
						actor[11] = 6;
					break;
					case Canvas.FIRE:
						if (swordBlinking) changeAnim(0, actor[5] == 1 ? 11 : 10, false);	
						else changeAnim(0, actor[5] == 1 ? 9 : 8, false);						
						actor[11] = 5;							
					break;
				}
			break;
			case 2: // Jump

				if (actor[5] == 1) t = checkCollisionWithWalls(0,4+2, 4,-4);
				else t = checkCollisionWithWalls(0,4+1,-4,-4);		
				
				// The jump step is kept in actor[12] above bit 0. The step is advanced before the
				// table is read, so a jump uses the pairs at indexes 2 to 10 and never the first
				// pair.
				t2 = actor[12] >> 1;
				
				t2+=2;

				// After the last pair the hero falls with counter 0x11, which puts him straight at
				// the 3 px per tick fall speed.
				if( t2 >= JUMP_TABLE.length ) { actor[11] = 3; actor[12] &= 0x3f; actor[12] &= 0x3f; actor[12] |= 0x11 << 6; again = true; }
				else {
					if( (t&3) == 0 ) {
						if (actor[5] == 1) actor[1] += JUMP_TABLE[t2];
						else actor[1] -= JUMP_TABLE[t2];
						
						// Hitting a ceiling keeps the horizontal step but ends the rise and starts
						// a fall.
						if( (t&4) == 4 ) { // Head hit the ceiling
							actor[11] = 3; actor[12] &= 0x3f; again = true;
						} else actor[2] += JUMP_TABLE[t2+1];
						
					} else { actor[11] = 3; actor[12] &= 0x3f; again = true; }
					actor[12] &= 1; actor[12] |= t2<<1;
				}
				// Landing on a floor ends the jump at any step; UP or DOWN during a jump can grab
				// a ladder.
				t = checkCollisionWithWalls(0, 8, 0, 0);
				if( (t&8) == 8 ) { actor[11] = 0; changeAnim(0, actor[5] == 0 ? 0 : 1, false); break; }					
				if (gameKey == Canvas.UP) {
					if ( ladderCheckAndAdjust(0,true) ) {
						changeAnim(0, 4, true);
						actor[11] = 4;
					}
					break;
				}
				else if (gameKey == Canvas.DOWN) {
					if ( ladderCheckAndAdjust(0,false) ) {
						changeAnim(0, 5, true);
						actor[11] = 4;
					}
					break;
				}				
			break;
			case 3: // Falling, speed grows with the fall counter
				t = checkCollisionWithWalls(0, 8, 0, 0); // Bottom collision check
				// Same fall speed scheme as the walkers: the counter in actor[12] bits 6 and up
				// raises the speed from 1 to 3 px per tick.
				t4 = actor[12] >> 6;
				if (t != 0) {
					actor[11] = 0;
					changeAnim(0, actor[5] == 0 ? 0 : 1, false);
				} else {
					actor[2]++;
					t4++;
					if (t4>2) {
						t = checkCollisionWithWalls(0, 8, 0, 0);
						
						if (t != 0) {
							actor[11] = 0;
							changeAnim(0, actor[5] == 0 ? 0 : 1, false);
						} else {
							actor[2]++; t4++;
							if (t4>8) {
								t = checkCollisionWithWalls(0, 8, 0, 0);
								if (t != 0) {
									actor[11] = 0;
									changeAnim(0, actor[5] == 0 ? 0 : 1, false);
								} else {
									actor[2]++; t4++;
									if (t4>16) {
										t = checkCollisionWithWalls(0, 8, 0, 0);
										if (t != 0) {
											actor[11] = 0;
											changeAnim(0, actor[5] == 0 ? 0 : 1, false);
										}
									}
								}
							}
						}
					}
				}
				actor[12] &= 0x3f; // Keep the low flags, store the fall counter above
				actor[12] |= t4 << 6;

			break;	
			case 4: // Ladder
				switch(gameKey) {					
					case 0: // No key: freeze animation
						actor[12] |= 1;
					break;
					case Canvas.UP:						
						t = checkCollisionWithWalls(0,4,0,0);
						// Climbing stops under a ceiling or where the tile above the feet is no
						// longer ladder tile 2 or 3; the animation freezes instead of moving.
						if (t == 4) { actor[12] |= 1; break; } // Ceiling above
						t = getTile(actor[1],actor[2] - 8);
						// Ladders are tiles 2 and 3; checking 8 px above the feet keeps the hero
						// on the ladder while climbing.
						if (t < 2 || t > 3) { actor[12] |= 1; break; } // No more ladder to go
						actor[2]--; actor[12] &= ~1; break;
					case Canvas.DOWN:
						t = checkCollisionWithWalls(0,8,0,0);
						if (t == 8) { actor[11] = 0; changeAnim(0, actor[5] == 0 ? 0 : 1, false); again = true; break; } // Reached the floor
						t = getTile(actor[1],actor[2] + 1);
						if (t < 2 || t > 3) { actor[12] |= 1; break; } // No more ladder to go
						actor[2]++; actor[12] &= ~1; break;
					case Canvas.RIGHT: // Jump off
						// Leaving a ladder sideways starts a jump in that direction.
						changeAnim(0, 7, false); actor[12] &= 1; actor[11] = 2; actor[5] = 1; again = true;
					break;
					case Canvas.LEFT: // Jump off
						changeAnim(0, 6, false); actor[12] &= 1; actor[11] = 2; actor[5] = 0; again = true;
					break;
				} 
			break;

			case 5: // Attack
				// The attack animations end by switching to the standing animation 0 or 1, which
				// is what ends the attack state.
				if (actor[8] == 0 || actor[8] == 1) actor[11] = 0; // Attack animation finished

				// Each tick of the attack can hit the first actor touching the hero's facing box.
				// A kill adds that type's hit points from NME_CHAR to the score.
				t = checkCollisionWithSprites(0,actor[5] == 0 ? 4 : 5);
				if (t != -1)
				if (damageActor(t, (swordBlinking ? 4 : 2))) 		hudPoints += NME_CHAR[ actors[t][13] ][0];								
			break;
			case 6: // Crouching
				if (gameKey != Canvas.DOWN) { changeAnim(0, actor[5] == 0 ? 0 : 1, false); actor[11] = 0; }
			break;
			case 7: // Reaching up to a lever
				// Waits until the reach animation has switched back to standing, then flips the
				// lever 32 px above the feet.
				if (actor[8] != 0 && actor[8] != 1) break;
				actor[11] = 0; 
				handleSwitch(actor[1], actor[2]-32);
			break;					
			case 8: // Dying
				// Once the hero has sunk more than 32 px, a life is lost, unless the cheat is
				// active. Below 0 lives it is game over; otherwise the hero returns blinking to
				// the respawn point, and updateBg() resumes updates when the view arrives.
				if (actor[4] > 32 ) {
					if (!prefCheatActive) hudLives--;
					if (hudLives < 0) {
						tickActors = false;
						gameState = 31;						
					}
					else { // Respawn at the last checkpoint
						// Respawn restores full health of 9; the hero is invisible and blinking
						// for 50 ticks, and damageActor() ignores blinking actors.
						actor[0] = 9;
						actor[1] = levelStartX;
						actor[2] = levelStartY;
						tickActors = false;
						actor[7] = 0;
						actor[6] = 0; // Blink for a while
						actor[3] = 50; // Blinking cooldown
						actor[5] = 0;
						actor[11] = 0;
						changeAnim(0, 0, false);
					}
				}
			break;
		}
		} while (again);

		// Pick up and use items the hero touches
		t = checkCollisionWithAttribs(0,8,8);
		// Items are reported as pixel x, y and value triples; each item is deleted only when it
		// can be taken, so a full inventory leaves it in place.
		t2 = 0;				
		for (int i=0; i<t; i++) {
			int x = attrCols[t2++], y = attrCols[t2++];
			// Values 0xe0..0xe6 are pickups, 0xe7 a closed chest that needs a small key, 0xed the
			// level exit.
			switch (attrCols[t2++]) {
				case 0xe0: // Key
					if (hudKeys < 3) {
						hudKeys++;
						deleteAttrib(x, y); sndPlay(0,10);
					}
				break;
				case 0xe1: // Small key
					if (hudSmallKeys < 3) {
						hudSmallKeys++;
						deleteAttrib(x, y); sndPlay(0,10);
					}
				break;
				case 0xe2: // Health
					// Health adds 5 hit points, capped at 9, and is only taken when the hero is
					// hurt.
					if (actors[0][0] < 9) {
						actors[0][0] += 5;
						if (actors[0][0] > 9) actors[0][0] = 9; 
						deleteAttrib(x, y); sndPlay(0,10);
					}
				break;
				case 0xe3: // Extra life
					if (hudLives < 5) {
						hudLives++;
						deleteAttrib(x, y); sndPlay(0,10);
					}
				break;
				case 0xe4:
					hudPoints += 10;
					deleteAttrib(x, y); sndPlay(0,10);
				break;
				case 0xe5:
					hudPoints += 50;
					deleteAttrib(x, y); sndPlay(0,10);
				break;
				case 0xe6:
					hudPoints += 100;
					deleteAttrib(x, y); sndPlay(0,10);
				break;
				case 0xe7: // Opened with a small key, drops some point items
					if (hudSmallKeys > 0) {
						hudSmallKeys--;
						changeAttrib(x,y,0xe8);
						// The number of dropped items comes from the buffer scroll position: bits
						// 4-5 plus one, capped at 3; e.g. scrollBufferX 48 gives 3 + 1 = 4, capped
						// to 3.
						int xdelta = scrollBufferX;
						int items = ((xdelta>>4)&3);
						items++; if (items>3) items=3;
						x = x&0xfffffff8;
						y = y&0xfffffff8;

						for (int j=0; j<items; j++) {
							// Mixes bits of the frame start time with the low bit of the scroll
							// position; results above 2 fall back to 0, so each drop is one of the
							// point items 0xe4..0xe6.
							int item = ((int)(startTime>>j) & 0x5); // Pseudo random item
							item |= (xdelta<<1) & 0x2;
							if (item > 2) item = 0;
							int itemX;
							if (actors[0][5] == 1) itemX = x+(j<<3)+8;
							else itemX = x-(j<<3)-8;
							addAttrib(itemX, y, item + 0xe4);
						}
						sndPlay(3,20);
					}
				break;
				case 0xed: // Level exit
					tickActors = false;							
					gameState = 33;
					hudCD = -1; // Hide Score							
					sndPlay(4,30);
				break;
			}
		}
	}
				
	//
	// Snaps the actor onto a ladder next to it, if any
	public boolean ladderCheckAndAdjust(int actorID, boolean up) {
		// Looks for ladder tile 2 or 3 at the hero's x - 4 and x, 8 px above the feet (going up)
		// or 1 px below them (going down). If found, it walks left in 8 px steps until tile 2 and
		// snaps x to that tile's right edge, e.g. x 37 with tile 2 at pixels 32..39 becomes 40.
		int[] actor = actors[actorID];		
		int x = actor[1], y = actor[2];	

		int offset = 0;
		int checkY = y + (up ? -8 : 1), t=0;

		int w = 2;
		int i;
		// Probes offsets -4 and 0 from the hero's x.
		for(i=0; i<w; i++) {	
			offset = i <<2;
			offset -= 4;
			t = getTile( x + offset , checkY);
			if ( t >= 2 && t <= 3) break;
		}

		if (i == w) return false; // No ladder is here

		// From tile 3 it steps left until tile 2.
		if (t != 2)
			do { offset-=8; t = getTile( x + offset , checkY);
			} while (t != 2);

		offset += x;

		// Rounds to the tile's left edge and adds 8.
		offset &= 0xfffffff8;
		offset += 8;

		actor[1] = offset;

		return true;
	}
		
	//
	// Sets an animation, or resumes it when it is already set and frozen
	public final void changeAnim(int actorID, int animID, boolean freeze) {
		// Passing the running animation again with freeze false restarts nothing: if it is frozen
		// it only resumes. Otherwise it starts at the first pair with that pair's duration and
		// sets or clears the freeze bit.
		int[] actor = actors[actorID];
		if ( !freeze && actor[8] == animID && (actor[12] & 1) == 1) {
			actor[12] &= ~1; // Continue animation
		} else {
			actor[8] = animID;
			actor[9] = 0;
			actor[10] = ANIM[animID][1];
			if (freeze) actor[12] |= 1; else actor[12] &= ~1;
		}
	}

	//
	// Returns bits of the checked sides (1 left, 2 right, 4 top, 8 floor) that touch a wall tile
	public int checkCollisionWithWalls(int actorID, int check, int deltaX, int deltaY)
	{
		// For each bit set in check (1 left, 2 right, 4 head, 8 floor) it probes the sprite file's
		// COL_DECT points of that side against the tile grid; bit n uses COL_DECT entry n. deltaX
		// shifts only the wall points and deltaY only the floor points. Tiles 10..28 are solid.
		// Points outside all loaded segments never count as walls.
		int[] actor = actors[actorID];
		int res = 0, i, bitNum = 0;
				
		int x = actor[1], y = actor[2];
		int frame = ANIM[actor[8]][actor[9]], file = (frame>>10) & 0xff;
		int sizeID = (frame>>5) & 0x1f;
		sizeID <<= 1;	
		int w = SIZES[sizeID]; w <<= 3; int h = SIZES[sizeID + 1]; h <<= 3;		
		x -= w >> 1; y -= h - 1;

		// Segment data for faster searching
		int currSeg = -1, sX = -1, sY = -1, eX = -1, eY = -1;

		while(check != 0) {			

			if( (check & 1) == 1 ) {

				// One solid point is enough for a side, so the search stops at the first hit.
				for (i=0; i<COL_DECT[file][bitNum].length; i+=2) {

					int checkX = x + COL_DECT[file][bitNum][i];
					int checkY = y + COL_DECT[file][bitNum][i+1];

					if (bitNum == 1 || bitNum == 0) checkX +=deltaX;
					else if ( bitNum == 3 ) checkY +=deltaY;
					// Keep inside the level
					if (checkX < 0) checkX = 0;
					else if (checkX >= levelPixelW) checkX = levelPixelW -1;
					if (checkY < 0) checkY = 0;
					else if (checkY >= levelPixelH) checkY = levelPixelH -1;
					// Look up the segment only when leaving the current one
					if( checkX < sX || checkX > eX || checkY < sY || checkY > eY ) {
						// The bounds of the last segment found are kept, so consecutive points
						// inside the same segment skip the slot search.
						for(currSeg = 0; currSeg < 4; currSeg++) {
							if (segmentInfo[currSeg][0] == -1) continue; // Skip inactive
							sX = segmentInfo[currSeg][1]; sY = segmentInfo[currSeg][2];
							eX = segmentInfo[currSeg][3]; eY = segmentInfo[currSeg][4];
							sX <<= 3; sY <<= 3;
							eX <<= 3; eX += 8 - 1;
							      eY <<= 3; eY += 8 - 1;
							
							if (checkX < sX || checkX > eX || checkY < sY || checkY > eY) continue; // It's not in this segment
							break;
						}
						// eX -1 marks "no segment", and the next point searches again because
						// every coordinate is then outside the cached range.
						if (currSeg == 4) { // Not in any loaded segment
							eX = -1;
						}
					}

					if( eX != -1) {
						int tX = (checkX - sX) >> 3, tY = (checkY - sY) >> 3;
						int tile = segments[currSeg][tX][tY];
						// Solid tiles are numbers 10..28; this includes the closed door tiles
						// 26..28.
						if( tile >= 10 && tile <= 28 ) {
							res |= 1 << bitNum;
							break;
						}
					}
				}
			}			
			check >>= 1; bitNum++;
		}

		return res;
	}
	
	//
	// Tile at a pixel position, -1 outside loaded segments
	public int getTile(int x, int y)
	{
		// Converts pixels to tiles and finds the slot containing them; -1 when no slot does, e.g.
		// beyond the loaded area.
		int sX = 0, sY = 0, eX = 0, eY = 0, currSeg;
		int tX = x >> 3, tY = y >> 3;					
		for(currSeg = 0; currSeg < 4; currSeg++) {
				if (segmentInfo[currSeg][0] == -1) continue; // Skip inactive
			
				sX = segmentInfo[currSeg][1]; sY = segmentInfo[currSeg][2];
				eX = segmentInfo[currSeg][3];
				eY = segmentInfo[currSeg][4];

				if (tX >= sX && tX <= eX && tY >= sY && tY <= eY) break;
			}
		if (currSeg > 3) { 
			return -1;
		} 
		return segments[currSeg][tX - sX][tY - sY];
	}
	
	//
	// Set up a tile
	public void setTile(int tX, int tY, int tile)
	{
		// Writes one tile and, if it lies before the view's right or bottom edge, repaints it in
		// the backbuffer at the wrapped position.
		int sX = -1, sY = -1, eX = -1, eY = -1, currSeg = -1;				
		for(currSeg = 0; currSeg < 4; currSeg++) {		
				if (segmentInfo[currSeg][0] == -1) continue; // Skip inactive
				
				sX = segmentInfo[currSeg][1]; sY = segmentInfo[currSeg][2];
				eX = segmentInfo[currSeg][3]; eY = segmentInfo[currSeg][4];

				if (tX >= sX && tX <= eX && tY >= sY && tY <= eY)
					break; 					
			}

		if (currSeg == 4) { // Not in any loaded segment
			return;
		} 

		segments[currSeg][tX - sX][tY - sY] = (byte)tile; 


		// Position relative to the view, in pixels; adding scrollBufferX with wrap gives the
		// buffer position.
		int t = tX<<3; t -= scrollLevelX;
		int t2 = tY<<3; t2 -= scrollLevelY;
		
		if (t < 128 && t2 < 128) { // Redraw if on screen
			t = add(t,0,143,scrollBufferX);
			t2 = add(t2,0,143,scrollBufferY);
			
			bgGr.setClip(t, t2, 8, 8);
			bgGr.drawImage(tiles[tile/10],
					       t-((tile%10)<<3),
					       t2, Graphics.TOP|Graphics.LEFT);
		}
	}
	
	//
	// First other actor whose box colS overlaps the box colS of the given actor, -1 if none
	public int checkCollisionWithSprites(int actorID, int colS) {
		// Returns the first live actor other than actorID whose box colS overlaps actorID's box
		// colS, both taken from COL_DECT for the frame's sprite file and placed at the top-left of
		// the sprite; -1 when none overlaps.
		int[] actor = actors[actorID];		
			
		// Source actor
		int i, x = actor[1], y = actor[2], frame = ANIM[actor[8]][actor[9]], file = (frame>>10) & 0xff;
		int sX = COL_DECT[file][colS][0], sY = COL_DECT[file][colS][1], eX = COL_DECT[file][colS][2], eY = COL_DECT[file][colS][3];

		int sXE2 = -1, sYE2 = -1, eXE2 = -1, eYE2 = -1;

		int sizeID = (frame>>5) & 0x1f;
		sizeID <<= 1;	
		int w = SIZES[sizeID]; w <<= 3; int h = SIZES[sizeID + 1]; h <<= 3;		
		x -= w >> 1; y -= h - 1;

		sX += x; sY += y; eX += x; eY += y;
		int cnt = 0;
		
		for(i=0; i<100; i++) {
			// Stops once all numActors live rows have been counted.
			if (cnt>=numActors) break;
			if (actors[i][0] == -1) continue; cnt++;
			if (i == actorID) continue;
			
			// Destination actor
			x = actors[i][1]; y = actors[i][2]; frame = ANIM[actors[i][8]][actors[i][9]]; file = (frame>>10) & 0xff;	
			sXE2 = COL_DECT[file][colS][0]; sYE2 = COL_DECT[file][colS][1];
			eXE2 = COL_DECT[file][colS][2]; eYE2 = COL_DECT[file][colS][3];

			sizeID = (frame>>5) & 0x1f;
			sizeID <<= 1;	
			w = SIZES[sizeID]; w <<= 3; h = SIZES[sizeID + 1]; h <<= 3;		
			x -= w >> 1; y -= h - 1;

			
			sXE2 += x; sYE2 += y; eXE2 += x; eYE2 += y;

			// Boxes use inclusive edges, so boxes that share just one pixel column still overlap.
			if( sX <= eXE2 && 
			    eX >= sXE2 && 
			    sY <= eYE2 &&
			    eY >= sYE2 ) {

				return i;
			}							
		}

		return -1;

	}
	
	//
	// Whether box colS of the source actor overlaps box colD of the destination actor
	public boolean checkCollisionWithSprite(int srcActorID, int colS, int vertDelta, int destActorID, int colD) {
		// Overlap test between box colS of one actor and box colD of another; vertDelta moves the
		// source box down, as the type 0 enemy does with its draw offset.
		int[] actor = actors[srcActorID];
			
		// Source actor
		int x = actor[1], y = actor[2], frame = ANIM[actor[8]][actor[9]], file = (frame>>10) & 0xff;
		int sX = COL_DECT[file][colS][0], sY = COL_DECT[file][colS][1], eX = COL_DECT[file][colS][2], eY = COL_DECT[file][colS][3];

		int sXE2 = -1, sYE2 = -1, eXE2 = -1, eYE2 = -1;

		int sizeID = (frame>>5) & 0x1f;
		sizeID <<= 1;	
		int w = SIZES[sizeID]; w <<= 3; int h = SIZES[sizeID + 1]; h <<= 3;		
		x -= w >> 1; y -= h - 1;

		// Moves the box corners from sprite-relative to level pixels.
		sX += x; sY += y + vertDelta; eX += x; eY += y + vertDelta;
		
			// Destination actor
			x = actors[destActorID][1]; y = actors[destActorID][2]; frame = ANIM[actors[destActorID][8]][actors[destActorID][9]]; file = (frame>>10) & 0xff;	
			sXE2 = COL_DECT[file][colD][0]; sYE2 = COL_DECT[file][colD][1];
			eXE2 = COL_DECT[file][colD][2]; eYE2 = COL_DECT[file][colD][3];

			sizeID = (frame>>5) & 0x1f;
			sizeID <<= 1;	
			w = SIZES[sizeID]; w <<= 3; h = SIZES[sizeID + 1]; h <<= 3;		
			x -= w >> 1; y -= h - 1;

			
			sXE2 += x; sYE2 += y; eXE2 += x; eYE2 += y;

			if( sX <= eXE2 && 
			    eX >= sXE2 && 
			    sY <= eYE2 &&
			    eY >= sYE2 ) {

				return true;
			}			

		return false;

	}

	//
	// Slot of the segment containing a pixel position, -1 if none
	public int findSegmentPx(int x, int y) {
		// Slot whose tile range contains the pixel position, -1 if none; used to skip actors
		// outside the loaded area.
		int sX = 0, sY = 0, eX = 0, eY = 0, currSeg;
	int tX = x >> 3, tY = y >> 3;					
	for(currSeg = 0; currSeg < 4; currSeg++) {
			if (segmentInfo[currSeg][0] == -1) continue; // Skip inactive
		
			sX = segmentInfo[currSeg][1]; sY = segmentInfo[currSeg][2];
			eX = segmentInfo[currSeg][3]; eY = segmentInfo[currSeg][4];
			
			if (tX < sX || tX > eX || tY < sY || tY > eY) continue; // It's not in this segment
			break;
		}
		if (currSeg > 3) { 
			return -1;
		} 
		return currSeg;
	}

	//
	// Slot of the segment containing a tile position, -1 if none
	public int findSegmentT(int tX, int tY) {
		int sX = 0, sY = 0, eX = 0, eY = 0,  currSeg;

	for(currSeg = 0; currSeg < 4; currSeg++) {
			if (segmentInfo[currSeg][0] == -1) continue; // Skip inactive
		
			sX = segmentInfo[currSeg][1]; sY = segmentInfo[currSeg][2];
			eX = segmentInfo[currSeg][3]; eY = segmentInfo[currSeg][4];
			
			if (tX < sX || tX > eX || tY < sY || tY > eY) continue; // It's not in this segment
			break;
		}
		if (currSeg > 3) { 
			return -1;
		} 
		return currSeg;
	}
			
	//
	// Add an attribute at a pixel position
	public void addAttrib(int x, int y, int attrib) {
		// Puts an attribute into the first free entry of the slot holding that tile, in
		// segment-relative coordinates, and sets its bitmap bit. The tile must be inside a loaded
		// segment, since findSegmentT() returns -1 otherwise.
		int tX = x >> 3, tY = y >> 3;
		
		int i, sX, sY;
		int seg = findSegmentT(tX, tY);
		for(i=0; i<150; i++) {
			// Free entries have x -1, which loadSegment() sets for every unused entry.
			if (attribs[seg][i][0] == -1) break; // First free slot
		}
		sX = segmentInfo[seg][1]; sY = segmentInfo[seg][2];
		attribs[seg][i][0] = tX - sX; attribs[seg][i][1] = tY - sY;
		attribs[seg][i][2] = attrib;
		attrCnt[seg]++;

		// Bitmap index for a 20-wide segment: row * 20 + column.
		int t = tX - sX + (tY-sY)*20;
		attrMap[seg][t >> 3] |= (1 << (t & 7));
	}
	
	public void deleteAttrib(int x, int y) {
		// Clears the first entry at that tile and its bitmap bit; the caller passes a pixel
		// position of an existing attribute.
		int tX = x >> 3, tY = y >> 3;
		
		int i, sX, sY;
		int seg = findSegmentT(tX, tY);		
		sX = segmentInfo[seg][1]; sY = segmentInfo[seg][2];		
		tX -= sX; tY -= sY;

		for(i=0; i<150; i++) {
			if (attribs[seg][i][0] != tX) continue;
			if (attribs[seg][i][1] != tY) continue;
			break;
		}
		attribs[seg][i][0] = -1;
		attrCnt[seg]--;

		int t = tX + (tY)*20;
		attrMap[seg][t >> 3] &= ~(1 << (t & 7));
	}
	
	public void changeAttrib(int x, int y, int attrib) {
		// Changes the value of the attribute at that tile, e.g. a chest 0xe7 becomes 0xe8 once
		// opened.
		int tX = x >> 3, tY = y >> 3;
		
		int i;
		int seg = findSegmentT(tX, tY);		
		tX -= segmentInfo[seg][1]; tY -= segmentInfo[seg][2];

		for(i=0; i<150; i++) {
			if (attribs[seg][i][0] != tX) continue;
			if (attribs[seg][i][1] != tY) continue;
			break;
		}
		attribs[seg][i][2] = attrib;
	}


	//
	// Collects attributes under the actor into attrCols, returns their count
	public int checkCollisionWithAttribs(int actorID, int leftGap, int rightGap) {
		// Collects every attribute whose tile origin lies inside the actor's box, with leftGap and
		// rightGap taken off its sides, into attrCols, and returns their count. Segments are
		// checked through the bitmap first, so the entries are only searched when at least one
		// tile under the actor holds an attribute.
		int [] actor = actors[actorID];
		int x = actor[1], y = actor[2];
		int frame = ANIM[actor[8]][actor[9]];
		int sizeID = (frame>>5) & 0x1f;
		sizeID <<= 1;	
		int w = SIZES[sizeID], h = SIZES[sizeID + 1], t2 = w <<3, t3 = h <<3;
		x -= t2 >> 1; y -= t3 - 1 ; // Reference point = bottom center
		int epX = x + t2, epY = y + t3;
		// The hero passes 8 on each side, so items are picked up only by the middle of the sprite.
		x += leftGap; epX -= rightGap;

		int tX = x >> 3, tY = y >> 3;
		// Tile range under the actor, one tile more than the box covers, since an item's origin
		// may lie in the next tile.
		int teX = (x + (w<<3)) >> 3, teY = (y + (h<<3)) >> 3;

		int i, cnt, sX, sY, eX, eY, k, t5, t4, resCnt = -1; 
		int resOfs = 0;

		for(i=0; i<4; i++) {
			if (segmentInfo[i][0] == -1) continue; // Skip inactive

			// Several slots can hold the same segment number; only the first is searched, so items
			// are not reported twice.
			for(k=0; k<i; k++) // Check for duplicated segments
				if (segmentInfo[k][0] == segmentInfo[i][0]) break;
			if (k != i) continue;

			sX = segmentInfo[i][1]; sY = segmentInfo[i][2];
			eX = segmentInfo[i][3]; eY = segmentInfo[i][4];
			if (tX > eX || teX < sX || tY > eY || teY < sY) continue; // It's not in this segment

			// Clamps the tile range to the segment's 20x20 area.
			t5 = tX - sX; if (t5 < 0) { t5 = 0;  }
			t3 = teX - sX; if (t3 > 20) t3 = 20;
			t4 = tY - sY; if (t4 < 0) { t4 = 0; }
			t2 = (teY - sY); if ( t2 > 20 ) t2 = 20;
			scan:
			for(int checkY=t4; checkY<t2; checkY++) {
				for(int checkX=t5; checkX<t3; checkX++) {
					int t = checkX + checkY*20;
					// The first tile with its bitmap bit set starts the full collection for this
					// segment; the labelled break ends the scan afterwards.
					if ((attrMap[i][t >> 3] & (1 << (t & 7))) == 0) continue;

					// Some attribute is under the actor: collect all of them in the area
					cnt = 0;
					// Only entries 0..24 are searched, matching the 25 hits that attrCols can
					// hold.
					for( int j=0; j < 25 && cnt <= attrCnt[i]; j++) {
						int cX = attribs[i][j][0]; if (cX == -1) continue; 

						cnt++;

						int cY = attribs[i][j][1];
						cX += sX; cY += sY;
						cX <<= 3; cY <<= 3;

						if( cX >= x && cX < epX && cY >= y && cY < epY) {
							attrCols[resOfs++] = cX; attrCols[resOfs++] = cY;
							attrCols[resOfs++] = attribs[i][j][2];
							resCnt++;						
						}
					}
					break scan;
				}
			}
		}
		// resCnt starts at -1, so adding 1 gives the number of triples written.
		return resCnt + 1;
	}


	/**
	 * Draws the item attributes (0xe0..0xe9) of each distinct loaded segment that lie within one
	 * tile of the view. The image column is the value's low five bits, e.g. 0xe3 uses the column
	 * at 24 px.
	 */
	public void drawAttribs(Graphics g) {
		int k;
		for(int i=0; i<4; i++) { 
			for(k=0; k<i; k++) if (segmentInfo[k][0] == segmentInfo[i][0]) break; // Check for duplicated segments
			if (k != i) continue;

			int sX = segmentInfo[i][1], sY = segmentInfo[i][2];
		
			int z = 0;
			for(int j=0; j<25 && z<=attrCnt[i]; j++){
				int cX = attribs[i][j][0]; if (cX == -1) continue;
				z++;

				int cY = attribs[i][j][1];
				int attr = attribs[i][j][2];

				// Other values are triggers, checkpoints or linked objects and stay invisible.
				if (attr < 0xe0 || attr > 0xe9) continue; // Not a visible item
				if (cX+sX < scrollLevelTileX-1 || cX+sX > scrollLevelTileX+16 || 
			        cY+sY < scrollLevelTileY-1 || cY+sY > scrollLevelTileY+16 ) continue;

				int x = (cX+sX), y = (cY+sY);
					x <<= 3; y <<= 3;
					x -= scrollLevelX; y -= scrollLevelY;

				// Column offset in the item strip: (attr & 31) * 8.
				int t = attr & 31; t <<= 3; // Item image position
										
				g.setClip(x, y, 8, 8);
				g.drawImage(attrImg, x-t, y, Graphics.TOP|Graphics.LEFT);
			}
		}		
	}
	
	/**
	 * The item image is needed by drawAttribs() and the key icons in drawHud(); a failed load
	 * leaves it null.
	 */
	public void loadAttribs() {
		try {
			attrImg = Image.createImage("/ATTR.png");			
		} catch (Exception o) {
		}
	}

	//
	// Flip the lever at the given position
	public void handleSwitch(int x, int y) {
		// Flips the lever at that pixel, fires its trigger and redraws the lever tile. Tile 45
		// turns to 46 with direction +1, and 46 back to 45 with direction -1. Attribute bit 0x20
		// swaps the two directions.
		int tX = x>>3, tY = y>>3, tile = getTile(x,y), attr = getAttr(tX,tY);

		sndPlay(2,20);
		
		int[] tiles;		
		// The lever's own attribute carries the trigger id in its low five bits, which
		// handleTrigger() uses.
		if (tile == 45) { tiles = BACK_BLOCK_LEVER_DOWN; handleTrigger(attr, (attr & 0x20) != 0 ? 1 : -1); } 
		else { tiles = BACK_BLOCK_LEVER_UP; handleTrigger(attr, (attr & 0x20) != 0 ? -1 : 1); }		
		setTiles(tX, tY, 1, tiles);
	}

	//
	// Operates the doors, trapdoors and hazards linked to a trigger
	public void handleTrigger(int attr, int delta) {
		// Steps the counters of all objects linked to this trigger id and acts on each one whose
		// counter wrapped, by the tile found there. Bit 0x40 of the trigger makes linked objects
		// that wrap downwards one-shot: their attribute is deleted.
		boolean cond = (attr & 0x40) != 0;
		int num = changeAggr(attr & 0x1f,delta,cond);
		int pos = 0;
		int cnt = 0;

		for (int i=0; i<num; i++) {
			int tX = triggeredAggr[pos++];
			int tY = triggeredAggr[pos++];

			int x = tX << 3, y = tY << 3, tile = getTile(x,y);
			int j;

			switch(tile) {						
				case 0:
				case 1:
				case 4:
				case 5: // Destroy the actor standing on this tile
					// Tiles 0, 1, 4 and 5 kill an actor of type 0, 1 or 14 standing one tile
					// lower, at that tile's bottom center plus 8 px, by dealing huge damage.
					cnt = 1;
					for(int k=1; k<100 && cnt<numActors; k++) {
						if (actors[k][0] == -1) continue; cnt++;
						// Position x+4, y+15 is the reference point of an actor placed on the tile
						// below, as loadSegment() places enemies.
						if ((actors[k][1] == x+4) && (actors[k][2] == y+8-1+8 ) && 
							( actors[k][13] == 0 || actors[k][13] == 14 || actors[k][13] == 1) ) {
							damageActor(k,100000);
							break;
						}
					}
				break;
				case 40: 
				// An open door's right-hand column is moved one column left, then falls through to
				// the search for the door's top tile 37.
				case 42: x -= 8; tX--; // Right part of the door
				case 39:
				// Searches at most four rows up for the top of the open door, then falls through
				// to close it; setTiles() writes the 2x4 closed block from that top-left tile.
				case 41: j=0; while (j > -4 && getTile(x,y) != 37) { j--; y -= 8; tY--; } // Find the top
				case 37: setTiles(tX, tY, 2, BACK_BLOCK_DOOR_CLOSED); break;
				case 26: setTiles(tX, tY, 2, BACK_BLOCK_DOOR_OPEN); break;
				case 27:
				case 28: j=0; while (j > -4 && getTile(x,y) != 26) { j--; y -= 8; tY--; } // Find the top
					 setTiles(tX, tY, 2, BACK_BLOCK_DOOR_OPEN); break;
				case 24: setTiles(tX, tY, 2, BACK_BLOCK_TRAPDOOR_OPEN); break;
				case 35: setTiles(tX, tY, 2, BACK_BLOCK_TRAPDOOR_CLOSED); break;
			}
		}

	}

	//
	// Attribute at a tile position, -1 if none
	public int getAttr(int tX, int tY) {
		// Value of the attribute on a level tile, -1 when the tile is outside the loaded slots or
		// holds none. The bitmap answers most lookups; only tiles with their bit set search
		// entries 0..24.
		int sX = -1;
		int sY = -1;

		int i, cnt, k;
		// Segment search
		for(i=0; i<4; i++) {
			if (segmentInfo[i][0] == -1) continue; // Skip inactive
			
			sX = segmentInfo[i][1]; sY = segmentInfo[i][2]; int eX = segmentInfo[i][3]; int eY = segmentInfo[i][4];
			if (tX >= sX && tX <= eX && tY >= sY && tY <= eY) break; 
		}		
		if (i==4) return -1;
		tX -= sX; tY -= sY;

		int t = tX + tY*20;
		// Bitmap index for a 20-wide segment; a clear bit means no attribute.
		if ((attrMap[i][t >> 3] & (1 << (t & 7))) == 0) return -1;

		cnt = 0; // Attribute search
		// Stops after attrCnt live entries or 25 entries, whichever comes first.
		for(k=0; k<25 && cnt<attrCnt[i]; k++) {									
			if (attribs[i][k][0] == -1) continue; cnt++;
			if( attribs[i][k][0] == tX && attribs[i][k][1] == tY ) return attribs[i][k][2];
		}
		return -1;
	}


	//
	// Steps the counters of all objects linked to trigger id, collects those that wrapped into triggeredAggr
	public int changeAggr(int id, int delta, boolean disposable) {
		// Linked objects are attributes with bit 7 set and the trigger id in bits 0-4; bits 5-6
		// hold a counter 0..2. Each call steps the counter of every linked object with that id by
		// delta and records the tile of each one that wrapped. It returns the number of tile pairs
		// written to triggeredAggr.
		int i, z, cnt, k;
		int res = 0;

		// Bit 7 is ORed in so the mask 159 (bits 0-4 and 7) below compares id and the link bit in
		// one step, ignoring the counter.
		id |= 128;

		for(i=0; i<4; i++) {
			for(z=0; z<i; z++) if (segmentInfo[z][0] == segmentInfo[i][0]) break; // Check for duplicated segments
			if (z != i) continue;
			
			cnt = 0;
			for(k=0; k<150 && cnt<attrCnt[i]; k++){
				if (attribs[i][k][0] == -1) continue; // Deleted
				cnt++;
								
				if( (attribs[i][k][2] & 159) != id ) continue;
				// Values with bits 5, 6 and 7 all set (0xe0 and above) are items, not linked
				// objects.
				if( (attribs[i][k][2] & 224) == 224 ) continue;

				if( delta > 0 ) {
					// Upward step wraps after 2, e.g. counter 2 + 1 becomes 0 with overflow, so
					// the object fires on every third step in that direction.
					int t = attribs[i][k][2] >> 5;
					t = add(t & 3, 0, 2, 1);
					if (overflow) {
						triggeredAggr[res++] = attribs[i][k][0]+segmentInfo[i][1];
						triggeredAggr[res++] = attribs[i][k][1]+segmentInfo[i][2];				
					}
					attribs[i][k][2] &= 159; attribs[i][k][2] |= (t<<5);
				} else {
					// Downward step wraps below 0 back to 2 and fires; with disposable set, the
					// object is also deleted at that moment.
					int t = attribs[i][k][2] >> 5;
					t = add(t & 3, 0, 2, -1);
					attribs[i][k][2] &= 159; attribs[i][k][2] |= t<<5;
					if (overflow) {
						int x=attribs[i][k][0],y=attribs[i][k][1];
						x+=segmentInfo[i][1]; y+=segmentInfo[i][2];
						triggeredAggr[res++] = x; triggeredAggr[res++] = y;
						// Deletion takes pixel coordinates, so the tile position is multiplied by
						// 8.
						if( disposable ) deleteAttrib(x << 3,y << 3);
					}
				}								
			}
		}
		return res>>1;
	}


	// Set up a block of tiles, w tiles per row, and update the backbuffer
	public void setTiles(int tX, int tY, int w, int[] tiles) {
		// Writes the tile array row by row, w tiles per row, starting at tile (tX, tY), and
		// redraws each written tile that is on screen in the backbuffer. Tiles outside all loaded
		// slots are skipped but still use up their array entry, so the block keeps its shape.
		int tPos = 0;
		int diY = tY, x, sX = -1, sY = -1, eX = -1, eY = -1, currSeg = -1;
		
		while(tPos < tiles.length) {																					
			for(x=tX; x<tX+w; x++) {
				if (tPos >= tiles.length) break;
		
				// Segment search
				if (x < sX || x > eX || diY < sY || diY > eY) {
					// The bounds of the last slot found are reused until a tile falls outside
					// them.
					for(currSeg = 0; currSeg < 4; currSeg++) {
						if (segmentInfo[currSeg][0] == -1) continue; // Skip inactive
				
						sX = segmentInfo[currSeg][1]; sY = segmentInfo[currSeg][2];
						eX = segmentInfo[currSeg][3]; eY = segmentInfo[currSeg][4];

						if (x >= sX && x <= eX && diY >= sY && diY <= eY) break;
					}					
					// eX -1 makes the next tile search again.
					if (currSeg == 4) {  eX = -1; tPos++; continue; } // Not in any loaded segment
				}

				segments[currSeg][x - sX][diY - sY] = (byte)tiles[tPos];				

				int t = x<<3; 
				int t2 = diY<<3;
				t -= scrollLevelX; t2 -= scrollLevelY;
				// The tile is changed in the segment even when off screen; only the drawing is
				// skipped, and updateBg() paints it once it scrolls into view.
				if (t >= 128 || t2 >= 128 || t < 0 || t2 < 0) { tPos++; continue; } // Off screen
				t = add(t,0,143,scrollBufferX);
				t2 = add(t2,0,143,scrollBufferY);
				
				int tile = tiles[tPos++];
				bgGr.setClip(t, t2, 8, 8);
				bgGr.drawImage(this.tiles[tile/10],
							   t-((tile%10)<<3),
							   t2, Graphics.TOP|Graphics.LEFT);
			} diY++;
		}										
	}

	//
	// Damage a character, returns true when it got killed
	public boolean damageActor(int actorID, int damage) {
		// Blinking actors and dying ones take no damage, so each hit gives a short time without
		// further hits. Damage that takes hit points below zero starts the dying state and returns
		// true; exactly 0 hit points still lives. Survivors blink for 50 ticks.
		boolean res = false;
		int [] actor = actors[actorID];
		if (actor[6] != -1 || actor[11] == 8) return false; // Blinking or already dying

		actor[0] -= damage;
		// Dying clears all flags, which also resets the fall counter and the freeze bit, and keeps
		// the actor visible while it sinks.
		if (actor[0] < 0) {
			res = true;
			actor[0] = 0;
			actor[11] = 8;
			actor[6] = -1;
			actor[7] = 1;
			actor[12] = 0x0;
			if (actor[13] == -1) sndPlay(5,100); else sndPlay(4,40);
		} else {
			res = false;
			// Hiding the actor and starting the blink at once makes the hit visible on the next
			// frame.
			actor[7] = 0;
			actor[6] = 0;
			actor[3] = 50;
			if (actor[13] == -1) sndPlay(1,90); else sndPlay(2,35);			
		}
		return res;
	}

	//
	// Draws heads up display
	public void drawHud(Graphics g) {
		// The hud image holds two rows of five 13x13 health icons; icon 9 - hp is chosen, e.g. 3
		// hit points gives icon 6: second row, column 1. Score and lives follow only while hudCD
		// is not negative.
		int x = 1, y = 114;
		g.setClip(x, y, 13, 13);
		int t = 9 - actors[0][0]; // Health icon
		if (t < 5) g.drawImage(hud, x-t*13, y, Graphics.TOP|Graphics.LEFT);
		else {
			t -= 5;
			g.drawImage(hud, x-t*13, y-13, Graphics.TOP|Graphics.LEFT);
		}

		// hudCD below 0 hides the texts; 75 shows them for 76 frames, about 5.7 seconds at 75 ms
		// per frame.
		if (hudCD < 0) return;
		// With -1 as the lower limit the count stops at -1 instead of wrapping.
		hudCD = add(hudCD,-1,10000,-1);
		g.setClip(0, 0, 128, 127);
		x = 83; y = 115;
		int x2 = 16, y2 = y;
		if (hudPoints != hudOldPoints) {
	 		score = String.valueOf(hudPoints);
			// Pads the score with zeros to six digits, e.g. 42 becomes 000042.
			if (hudPoints < 10) score = "00000"+score;
			else if (hudPoints < 100) score = "0000"+score;
			else if (hudPoints < 1000) score = "000"+score;
			else if (hudPoints < 10000) score = "00"+score;
			else if (hudPoints < 100000) score = "0"+score;
		}
		if (hudLives != hudOldLives) {
	 		 lives = String.valueOf(hudLives);
			if (hudLives < 10) lives = "0"+lives;
		}

		g.setFont(font); g.setColor(0);
		// Each text is drawn in black 2 px down and right first, then in light color on top, which
		// gives it a shadow.
		g.drawString(score, x+2, y+2, Graphics.TOP|Graphics.LEFT);
		g.drawString(lives, x2+2, y2+2, Graphics.TOP|Graphics.LEFT);
		g.setColor(0xf0fff0);
		g.drawString(score, x, y, Graphics.TOP|Graphics.LEFT);
		g.drawString(lives, x2, y2, Graphics.TOP|Graphics.LEFT);

		x = 1; y = 1;
		for(int i=0; i<hudKeys; i++) {
			g.setClip(x, y, 8, 8);
			// Big keys use the first 8 px column of the item strip, small keys the second; small
			// keys go one row lower when big keys are shown.
			g.drawImage(attrImg, x, y, Graphics.TOP|Graphics.LEFT);
			x += 9;
		}
		if (hudKeys != 0) y += 9;
		x = 1;
		for(int i=0; i<hudSmallKeys; i++) {
			g.setClip(x, y, 8, 8);
			g.drawImage(attrImg, x-8, y, Graphics.TOP|Graphics.LEFT);
			x += 9;
		}
	}

	//
	// Shows a message, then returns to the given state
	public void alert(String title, String text, int returnToState) {
		// Opens a modal alert and enters state 1, which returns to returnToState once the alert
		// has been closed.
		alertState = returnToState;

		alert = new Alert(title, text, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);

		alertWasHidden = false;
		display.setCurrent(alert);
		gameState = 1;
	}


	/**
	 * Only forgets the loaded level, so the next level start rebuilds its segment stores from the
	 * episode file.
	 */
	public void displayError(Exception e, String where) {
		loadedLevel = -1;
	}

	//
	// Adds step to val, wrapping around within min..max and setting overflow
	public final int add(int val, int min, int max, int step) {
		// Adds step and wraps within min..max by carrying the excess over, e.g. add(140, 0, 143,
		// 8) gives 148 - 143 - 1 = 4, and add(0, 0, 60, -1) gives 60. overflow tells whether it
		// wrapped and is overwritten by the next call. A step larger than the range would leave
		// the result outside it.
		val += step;
		if( val > max ) { val = (val-max+min-1); overflow = true; }
		else if( val < min ) { val = (val+max-min+1); overflow = true; }
		else overflow = false;

		return val;
	}

	public void initProgressBar(String text, int color, int textColor, int max) {
		pgText = text;		
		pgColor = color;
		pgTextColor = textColor;
		pgProgress = 0;
		pgMax = max;
		// pgY -1 makes the next draw compute the bar position from the font height.
		pgY = -1;
	}

	public void drawProgressBar(Graphics g) {		
		int t;
		// The bar sits on the bottom line, one font height above the 127 px screen height.
		if (pgY == -1) { 
			g.setClip(0, 0, 128, 127);
			pgY = 127-font2.getHeight()-1; pgTextY = pgY + 1; 
		}
		g.setFont(font2);
		g.setClip(0, 0, 128, 127);
		// Filled width, e.g. progress 2 of 4 gives 64 px; pgMax must not be 0.
		t = 128*pgProgress/pgMax;
		g.setColor(pgColor); g.fillRect(0, pgY, t, 127-pgY);
		g.setColor(0x101010); g.fillRect(t+1, pgY, 128-t, 127-pgY);
		g.setColor(pgTextColor);		
		t = font2.stringWidth(pgText); g.drawString(pgText, (128 - t)>>1, pgTextY, Graphics.TOP|Graphics.LEFT);		
	}

	/**
	 * repaint() and serviceRepaints() make paint() run before returning, so the progress bar
	 * updates during long loads on the game thread.
	 */
	public void forceRedraw() {
		repaint();
		serviceRepaints();
	}

	public void loadSplash() {			
		try {
			splashImg1 = Image.createImage("/SPLASH1.png");			
		} catch (Exception o) {
		}
	}

	//
	// Builds and shows the main menu
	public void initMenu() {
		// 834 sets bits 1, 6, 8 and 9 (New Game, Help, About, Exit). Continue (bit 0) needs a game
		// or save with a living hero, and Web Scores (bit 7) needs no cheat and the WebScore
		// property. Only one of Sound Off (bit 2) and Sound On (bit 3) is shown, depending on the
		// current setting.
		menuEnabledItems = 834; // New Game, Help, About, Exit
		removeCommand(menuCommand);

		if (playing || saveExists) {
			if (!heroDead) menuEnabledItems |= 1;
			if (!prefCheatActive && webScore) menuEnabledItems |= 128;
		}
		// Vibra items (bits 4 and 5) are never enabled here.
		if (prefSoundOn) menuEnabledItems |= 4; else menuEnabledItems |= 8;
	
		menu=null;
		menu = new List(TEXT[13], List.IMPLICIT);
		// Appends the text of each enabled pair in bit order, so the list index is the rank of the
		// bit among enabled bits.
		for(int ii=0; ii<32; ii++) {
			if ((menuEnabledItems & (1 << ii)) != 0) menu.append(TEXT[MAIN_MENU[ii<<1]], null);			
		}			

		menu.setCommandListener(this);
		menu.addCommand(List.SELECT_COMMAND);
		
		display.setCurrent(menu);
	}

	/**
	 * Maps a list index back to the state of its menu pair by counting enabled bits. E.g. with
	 * bits 0, 1, 2, 6, 8 and 9 set, index 2 is bit 2, giving state 15. An index not found, such as
	 * -2 from Cancel, gives -1.
	 */
	public int gameStateFromMenu(int userChoice) {
		int index = -1;
		for(int i=0; i<32; i++) {
			if ((menuEnabledItems & (1 << i)) != 0) {
				index++;
				if (index == userChoice) return MAIN_MENU[(i << 1) + 1];
			}
		}

		return -1;
	}


	// Loading preferences
	public void loadPrefs() {
		// Reads record 1 (flags and user id) and record 2 (user name) of PREFS. If the store or a
		// record is missing, defaults are written: sound and vibra on, no cheat, empty name and
		// user id -1.
		byte[] b = new byte[0], b2 = new byte[0];
		boolean recreate = false;

		try {
			RecordStore rs = RecordStore.openRecordStore("PREFS",false);
			b = rs.getRecord(1);
			b2 = rs.getRecord(2);
			rs.closeRecordStore();
		} catch (Exception e) { recreate = true; }

		if (recreate) {			
			prefCheatActive = false; prefSoundOn = true; prefVibraOn = true;
			userName = ""; userId = -1;			
			savePrefs();
		} else {
			int t, cnt = 0;
			// Flag bits: 1 cheat, 2 sound, 4 vibra.
			t = b[cnt++] & 0xff; prefCheatActive = (t&1) != 0; prefSoundOn = (t&2) != 0;
			prefVibraOn = (t&4) != 0;
			// The user id is stored little-endian in bytes 1..4.
			userId = b[cnt++] & 0xff;
			userId |= (b[cnt++] & 0xff) << 8;
			userId |= (b[cnt++] & 0xff) << 16;
			userId |= (b[cnt++] & 0xff) << 24;			
			if (b2 != null) userName = new String(b2); else userName = "";
		}
	}

	//
	// Preferences include the cheat mode as well
	public void savePrefs() {
		// Recreates PREFS from nothing so the flags are record 1 and the name record 2, as
		// loadPrefs() reads them.
		try {
			RecordStore.deleteRecordStore("PREFS");
		} catch (Exception e) {}

		if (userName == null) userName = "";
		
		// One flag byte and four bytes of user id, little-endian.
		byte[] b = new byte[5];			
		int t=0, cnt=0;
		if (prefCheatActive) t |= 1;
		if (prefSoundOn) t |= 2;
		if (prefVibraOn) t |= 4;
		b[cnt++] = (byte)t;
		b[cnt++] = (byte)((userId) & 0xff);
		b[cnt++] = (byte)((userId>>8) & 0xff);
		b[cnt++] = (byte)((userId>>16) & 0xff);
		b[cnt++] = (byte)((userId>>24) & 0xff);

		try {
			RecordStore rs = RecordStore.openRecordStore("PREFS",true);
			rs.addRecord(b, 0, cnt);
			rs.addRecord(userName.getBytes(), 0, userName.length());
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	//
	// Write game data
	public void save() {
		// Nothing is written before any game has been played or saved. The SAVE store is recreated
		// with one 25-byte record: epiCode, lives, hit points, score, keys, start point, dead
		// flag, level size, loaded level and play time. Multi-byte values are little-endian.
		if (!saveExists && !playing) return;

		try {
			RecordStore.deleteRecordStore("SAVE");
		} catch (Exception e) {}

		// Byte values are cut to 8 bits, so lives, hit points, level size and loaded level must
		// stay within 0..255.
		byte[] b = new byte[25];
		int cnt=0;

		b[cnt++] = (byte)epiCode;
		b[cnt++] = (byte)hudLives;
		b[cnt++] = (byte)actors[0][0];
		b[cnt++] = (byte)((hudPoints) & 0xff);
		b[cnt++] = (byte)((hudPoints>>8) & 0xff);
		b[cnt++] = (byte)((hudPoints>>16) & 0xff);
		b[cnt++] = (byte)((hudPoints>>24) & 0xff);
		b[cnt++] = (byte)hudKeys; b[cnt++] = (byte)hudSmallKeys;
		b[cnt++] = (byte)((levelStartX) & 0xff);
		b[cnt++] = (byte)((levelStartX>>8) & 0xff);
		b[cnt++] = (byte)((levelStartX>>16) & 0xff);
		b[cnt++] = (byte)((levelStartX>>24) & 0xff);
		b[cnt++] = (byte)((levelStartY) & 0xff);
		b[cnt++] = (byte)((levelStartY>>8) & 0xff);
		b[cnt++] = (byte)((levelStartY>>16) & 0xff);
		b[cnt++] = (byte)((levelStartY>>24) & 0xff);
		b[cnt++] = (byte)(heroDead ? 1 : 0);
		b[cnt++] = (byte)(levelTileW & 0xff);
		b[cnt++] = (byte)(levelTileH & 0xff);

		b[cnt++] = (byte)(loadedLevel & 0xff);
		// Adds the seconds since the last save to the play time and restarts the clock, so time is
		// not counted twice.
		totalTime += (System.currentTimeMillis() - startupTime) / 1000;
		startupTime = System.currentTimeMillis();
		b[cnt++] = (byte)(totalTime & 0xff);
		b[cnt++] = (byte)((totalTime>>8) & 0xff);
		b[cnt++] = (byte)((totalTime>>16) & 0xff);
		b[cnt++] = (byte)((totalTime>>24) & 0xff);

		try {
			RecordStore rs = RecordStore.openRecordStore("SAVE",true);
			rs.addRecord(b, 0, cnt);
			rs.closeRecordStore();

			// A failed write clears saveExists, which hides Continue unless a game is running.
			saveExists = true;
		} catch (Exception e) { saveExists = false; } 
	}

	//
	// Read game data
	public void load() {
		// Reads the SAVE record in save()'s byte order and rebuilds the derived level sizes.
		// Without a save, levelStartX -1 lets loadLevel() take the start tile. The hero's hit
		// points go to loadHP for state 27 to use.
		byte[] b = new byte[0];
		int cnt;

		try {
			RecordStore rs = RecordStore.openRecordStore("SAVE",false);
			b = rs.getRecord(1);			
			rs.closeRecordStore();
		} catch (Exception e) { levelStartX = -1; saveExists = false; return; }

		// A save exists, so the menu offers Continue and New Game asks for confirmation.
		saveExists = true;
		
		cnt = 0;

		epiCode = b[cnt++] & 0xff;
		hudLives = b[cnt++] & 0xff;
		loadHP = b[cnt++] & 0xff;
		hudPoints = b[cnt++] & 0xff;
		hudPoints |= (b[cnt++] & 0xff) << 8;
		hudPoints |= (b[cnt++] & 0xff) << 16;
		hudPoints |= (b[cnt++] & 0xff) << 24;
		hudKeys = b[cnt++] & 0xff; hudSmallKeys = b[cnt++] & 0xff;
		levelStartX = b[cnt++] & 0xff;
		levelStartX |= (b[cnt++] & 0xff) << 8;
		levelStartX |= (b[cnt++] & 0xff) << 16;
		levelStartX |= (b[cnt++] & 0xff) << 24;
		levelStartY = b[cnt++] & 0xff;
		levelStartY |= (b[cnt++] & 0xff) << 8;
		levelStartY |= (b[cnt++] & 0xff) << 16;
		levelStartY |= (b[cnt++] & 0xff) << 24;
		int t = b[cnt++] & 0xff;
		heroDead = t == 1;
		levelTileW = b[cnt++] & 0xff; 
		levelTileH = b[cnt++] & 0xff;

		loadedLevel = b[cnt++] & 0xff;
		totalTime = b[cnt++] & 0xff;
		totalTime |= (b[cnt++] & 0xff) << 8;
		totalTime |= (b[cnt++] & 0xff) << 16;
		totalTime |= (b[cnt++] & 0xff) << 24;
		
		// Same rounding up as in loadLevel(), so the scroll code has segment counts before the
		// level is reloaded.
		levelSegmentW = (levelTileW/20);
		if (levelTileW%20 != 0) levelSegmentW++;
		levelSegmentH = (levelTileH/20);
		if (levelTileH%20 != 0) levelSegmentH++;

		levelPixelW = levelTileW*8;
		levelPixelH = levelTileH*8;

		hudOldLives = -1;
		hudOldPoints = -1;
	}


	//
	// Sends a GET request and returns the response text
	public String httpRequest(String callURL, String request, String progressText) {
		// Shows a gauge from 0 to 3 while it connects, reads and finishes, and returns the whole
		// reply as text, one char per byte. On any failure it shows the upload warning alert and
		// returns "~|" plus the connection error text, which callers treat like a server error
		// reply.
		scr = new Form(progressText);
		gauge = new Gauge(progressText, false, 3, 0);
		scr.append(gauge);
		display.setCurrent(scr);
		// Default reply; the '~' prefix and '|' separator match the server's error format.
		String responseStr = "~|"+TEXT[20];
		HttpConnection conn = null;
		InputStream in = null;
		
		try {
			// The request is appended to the URL as a query string and sent as GET.
			conn = (HttpConnection) Connector.open(callURL+request);
			conn.setRequestMethod(HttpConnection.GET);
			gauge.setValue(1);
			in = conn.openInputStream();
			long length = conn.getLength();
			StringBuffer responseBuf;
			// Uses the reported length, when known, as the buffer's starting size.
			if( length > 0 ) responseBuf = new StringBuffer((int)length);
			else responseBuf = new StringBuffer();

			gauge.setValue(2);

			int ch;
			// Reads until end of stream; each byte becomes one char, so only single-byte text
			// comes through unchanged.
			while ((ch = in.read()) != -1) {
				responseBuf.append((char)ch);				
			}
			
			responseStr = responseBuf.toString();
			gauge.setValue(3);

			in.close();
			conn.close();
		} catch (Exception o) {
			// Closes what was opened before the failure.
			try { if (in != null) in.close(); if (conn != null) conn.close(); } catch (Exception e) { }
			// This alert sets gameState to 1 with a return to the menu, which the caller may
			// change again.
			alert(TEXT[21], TEXT[22], 10);
		}
		
		return responseStr;
	}

	//
	// Shows a message with OK/Cancel, the answer is handled in state 29
	public void requester(String title, String text, int stateOk, int stateCancel) {	
		// If a requester form is already open, the text is added to it instead of opening a second
		// one.
		if( gameState == 28 && scr != null ) {
			scr.append("");
			scr.append(text);
			return;
		}

		reqResult = -1;
		this.stateOk = stateOk;
		this.stateCancel = stateCancel;
		lastDisplayable = display.getCurrent();
		scr = new Form(title);
		scr.append(text);
		scr.setCommandListener(this);
		// A negative state hides its button, so a form can offer only OK or only Cancel.
		if( stateOk >= 0 ) scr.addCommand(okCommand);
		if( stateCancel >= 0 ) scr.addCommand(cancelCommand);
		display.setCurrent(scr);
		gameState = 28;
	}

	/**
	 * Checks if username is valid
	 */
	public boolean isValidUsername(String name) {
		// After trimming and uppercasing, a name must be 3 to 10 characters of A-Z, 0-9, space,
		// '-', '.' or '_'; e.g. "ab" fails on length and "max!" on the '!'.
		name = name.trim().toUpperCase();
		int t, t2 = name.length();
		if( t2 < 3 || t2 > 10 ) return false;
		for(int i=0; i<name.length(); i++) {
			t = name.charAt(i);
			if( t < 'A' || t > 'Z' )
				if( (t < '0' || t > '9') &&
					t != ' ' && t != '-' && t != '.' && t != '_') 
					return false;			
		}
		return true;
	}

	//
	// Encodes text for the URL: letters and digits stay, other characters become two lowercase letters
	public String mkUrlText(String text) {
		// Keeps at most 20 characters, uppercases them, and keeps letters and digits; any other
		// character becomes two letters 'a'..'p' from its high and low nibble. E.g. a space (0x20)
		// becomes "ca" and '.' (0x2E) becomes "co". Null gives an empty string.
		if (text == null) return "";
		if (text.length() > 20) text = text.substring(0, 20);
		text = text.toUpperCase();
		StringBuffer res = new StringBuffer();
		for(int i=0; i<text.length(); i++) {
			int t = text.charAt(i);
			if( (t >= 'A' && t <= 'Z') ||
			    (t >= '0' && t <= '9') ) res.append((char)t);
			else {
				// Only the low 8 bits of the character are encoded.
				res.append((char)('a'+((t >> 4) & 15)));
				res.append((char)('a'+(t & 15)));
			}
		}
		return res.toString();
	}
					
	//
	// Frees the sprites and loads the final picture
	public void loadGameCompleteImage() {

		// All sprite images are released first to make room for the large final picture; a failed
		// load leaves splashImg1 null, and paint() then draws only the black screen.
		for(int i=0; i<sprites.length; i++) sprites[i] = null;
		
		try {
			splashImg1 = Image.createImage("/WIN.png");
		} catch (Exception t) {
		}
	}
	
	/**
	 * Requests garbage collection twice through both entry points between loading steps, to free
	 * memory before the next large allocation.
	 */
	public void brutalGc() {
		System.gc();
		Runtime.getRuntime().gc();
		System.gc();
		Runtime.getRuntime().gc();
	}

  //
  // Play sound, unless a more important one has just started
	public void sndPlay(int sound, int pri) {
		// Plays /<sound>.mid when sound is enabled. A new sound is dropped within 200 ms of the
		// last change unless its priority is higher. Repeating the last sound restarts the
		// existing player instead of creating a new one. All errors are ignored.
		if (!prefSoundOn) return;
		
		long now = System.currentTimeMillis();
		try {
			// lastTime and lastPri change only when another sound starts, so repeating the same
			// sound does not extend the 200 ms window.
			if (System.currentTimeMillis() - lastTime < 200 && lastPri >= pri) return;
			// Switching sounds closes the old player first, freeing its resources before the next
			// MIDI file is opened.
			if (lastSound != sound)
			{
			  if (player!=null) player.close(); // Stops it and releases it
			  InputStream is=this.getClass().getResourceAsStream("/"+sound+".mid");
			  player=Manager.createPlayer(is, "audio/midi");
			  player.realize();
			  player.start();
			lastSound = sound;
			lastPri = pri; lastTime = now;		
			}
			else
			{
			  // The same sound restarts from where its player stopped; start() on a player that is
			  // already running has no effect.
			  player.start();
			}
			
		} catch (Exception e) { }
	}

}
