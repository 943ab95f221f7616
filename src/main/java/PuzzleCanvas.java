/*
 * Runs a tile puzzle game on one full-screen canvas: updateScreen advances a numbered screen
 * machine one tick at a time, switching screens through nextScreen and loading only the images
 * each screen needs, while paint draws the current screen with a bitmap font read from a single
 * image. During play a 13-column board of tiles and wall flags, decoded from a run-length map
 * resource, steers up to 100 moving mice and cats, and the player (and in one mode a scripted
 * rival) places arrows that turn them. The board is rendered into an offscreen image that drawCell
 * patches cell by cell, and drawPlayfield copies it each frame before drawing pieces and panels.
 * Key events only set bits; each tick reads the newly pressed ones and ends with latchInput, so
 * input is polled once per tick between those points. Settings, solve times and challenge progress
 * live in saveData, which is passed to GameLoop for loading and saving, and loadAssets must run
 * before the first tick.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in fields of this one canvas; the public fields (screen ids, key bits,
 * option counts, vibration values) are the ones other classes can read or set.
 */
public final class PuzzleCanvas
  extends Canvas
{
  /**
   * Zero hides the vibration toggle on the options screen; any other value adds it and shifts the
   * later option indices by this amount. It is public and only read here.
   */
  public int vibrationOptionCount;

  /**
   * Same role as vibrationOptionCount for the sound toggle, which then comes first on the options
   * screen and third in the in-game menu.
   */
  public int soundOptionCount;

  /**
   * 0 means no language has been chosen yet; 1 to 5 selects the resource /langN.txt. It is stored
   * in saveData[3] and is static, so every instance shares it.
   */
  public static int languageIndex;

  /**
   * Entries 0 to 82 come from the language file and entries 83 to 182 from /levs.txt, read as two
   * batches of 50 during the splash screens. Entries not loaded yet are null, which drawText skips
   * and the soft-key code replaces with OK.
   */
  public String[] texts = new String[183];

  /**
   * Wrapped lines for the screen in view. After paginate, every (linesPerPage + 1)th element is a
   * page title followed by that page's lines.
   */
  private Vector lines;

  /**
   * Scratch vectors used to build paged text; they are set back to null once paginate has consumed
   * them. Some screens reuse items to hold their own wrapped strings.
   */
  private Vector labels;

  private Vector items;

  /**
   * Pixel width of the widest line from the last wrapText call; several screens then overwrite or
   * enlarge it to size their framed boxes, so it only holds until the next wrap.
   */
  private int maxLineWidth;

  /**
   * Set when any of texts 36 to 41 holds accent or control characters, which makes the
   * level-select title panel 5 pixels taller; loadText clears it.
   */
  private boolean hasWideText;

  /**
   * Checkerboard colours picked by pickBoardColors; drawCell uses evenColor where col + row is
   * even.
   */
  private int oddColor;

  private int evenColor;

  /**
   * Vertical offset into the font image that selects a glyph style; 0, 48, 76 and 104 are used,
   * and most drawing code sets it back to 0 when done.
   */
  private int fontRow = 0;

  /**
   * Id of the screen being run. A change is requested by writing nextScreen; updateScreen applies
   * it at the start of the next tick and paint draws nothing while the two differ. Starting at 3
   * opens language selection unless loadAssets finds a saved language and moves to 10.
   */
  public int screen = 0;

  public int nextScreen = 3;

  /**
   * Screen that confirmation screen 22 goes to when its second option is chosen: 4 or 5 for level
   * select, 2 for the main menu.
   */
  private int returnScreen = 2;

  /**
   * Highlighted option per screen, indexed by screen id, so 23 entries cover ids 0 to 22. They are
   * bytes, which navigateMenu relies on when a decrement from 0 is compared with -1.
   */
  private byte[] optionValues = new byte[23];

  /**
   * Set by navigateMenu on every call: -1 unless select was pressed this tick, otherwise the
   * highlighted index.
   */
  private int selectedOption;

  /**
   * Splash countdown; each tick subtracts 8, so 280 lasts 35 ticks and 240 lasts 30.
   */
  public int animTimer = 280;

  /**
   * Text lines of 24 pixels that fit on a page, from sizeChanged. On a 320-pixel-high screen
   * menuTop is 16, so (320 - 16 - 60) / 24 gives 10.
   */
  private int linesPerPage;

  /**
   * Widest of texts 36 to 41 in pixels, measured in loadText once index 41 is read, so the
   * level-select panel keeps one width while the selection moves.
   */
  private int maxTextWidth = 0;

  /**
   * True only while a language file is loaded synchronously, so the forced repaint shows the
   * loading line.
   */
  private static boolean loadingFlag;

  /**
   * Bits of keys held now: 1 up, 2 down, 4 left, 8 right, 16 select, 32 key 1, 64 key 3, 128 back,
   * 256 star, 512 pound.
   */
  public int keyBits;

  /**
   * keyBits as left by the previous latchInput; newKeyPresses compares against it to find keys
   * that are newly down.
   */
  private int prevKeyBits;

  /**
   * Bits released during this tick, applied only by latchInput so a press and release between two
   * ticks is still seen once.
   */
  private int releasedKeyBits;

  /**
   * Keys newly pressed this tick, recomputed in updateScreen before the screen handler runs; every
   * handler reads this rather than keyBits.
   */
  public int pressedKeys;

  /**
   * True on the first tick of a screen. Each handler runs its setup block once and clears it; some
   * handlers set it again to rerun setup, for example on a page turn or a stage change.
   */
  private boolean screenEntered = true;

  private Random random;

  /**
   * Public vibration request, set to 32 for light events and 160 for failures and cat hits.
   */
  public int vibrationTime = 0;

  public boolean vibrationOn = true;

  /**
   * Screen images are loaded when a screen that needs them is entered and set to null by screens
   * that do not, so only one group of large images is held at a time.
   */
  private Image titleImage = null;

  private Image phoneImage = null;

  private Image segaImage = null;

  private Image stImage = null;

  private Image menuBackground = null;

  private Image pcatImage = null;

  private Image spriteSheet = null;

  private Image backgroundImage = null;

  private Image fontImage = null;

  /**
   * 240 by 180 buffer holding the 12 by 9 board of 20-pixel cells; drawCell repaints single cells
   * into it and drawPlayfield copies it to the screen each frame.
   */
  private Image offscreenImage = null;

  /**
   * Strip of three 37 by 26 frames drawn to the left of the selected menu item.
   */
  private Image fireImage;

  /**
   * Counts 0 to 5; halving it picks the frame, so each frame is shown for two draws.
   */
  private int fireFrame = 0;

  private Graphics offscreenGraphics;

  /**
   * Graphics of the paint call in progress. Every drawing helper except the board-buffer ones uses
   * it, so they may only run inside paint.
   */
  private Graphics canvasGraphics;

  public int screenWidth;

  public int screenHeight;

  /**
   * Top of the prompt text on the title screen, 72 percent of the screen height.
   */
  private int listTop = 0;

  /**
   * Frame counter bumped by the drawing code. Bit 2 drives the blinking highlights, on for four
   * frames and off for four; navigateMenu zeroes it so a newly highlighted item shows at once.
   */
  private int animFrame;

  /**
   * Running y position; draw helpers draw at it and advance it, for example 24 pixels per menu
   * item and 22 per framed text.
   */
  private int drawY;

  /**
   * 13 columns by 10 rows indexed row * 13 + col. Pieces move on columns 0 to 11 and rows 0 to 8;
   * the extra column and row only carry wall flags for the right and bottom edges. After
   * setupLevel, 0 is floor, 1 to 4 come from tileBaseTable, 5 marks a cleared score tile, 6 to 9
   * are player arrows, 10 to 13 their worn form, 14 to 17 rival arrows and 18 to 21 their worn
   * form.
   */
  private byte[] board = new byte[130];

  /**
   * Per cell: bit 0 is a wall on the west edge, bit 1 on the north edge. East and south walls are
   * read from the neighbour one column right or one row down, which is why the array has the extra
   * column and row.
   */
  private byte[] wallFlags = new byte[130];

  /**
   * The piece arrays are parallel: slot i is one piece in every array, and the sort in updateGame
   * swaps whole slots.
   */
  private byte[] pieceX = new byte[100];

  private byte[] pieceY = new byte[100];

  /**
   * -1 marks a free slot, 0 a walking mouse, 1 a walking cat, 2 a spawner; 3 to 6 are short
   * animations that count pieceDir up to 8, and 7 counts it up by 2 to 12, after which the slot is
   * freed. This array and pieceSortKey have a 101st entry that stays free with key 99999 as the
   * sort's end marker.
   */
  private byte[] pieceState = new byte[101];

  /**
   * Heading 0 up, 1 right, 2 down, 3 left for walking pieces; in the animation states it is reused
   * as the frame counter.
   */
  private byte[] pieceDir = new byte[100];

  /**
   * Draw-order key: row * 16 for live pieces (plus 16 once a mouse is caught), 99999 for free
   * slots. No key exceeds 99999, so the sort never moves the end marker.
   */
  private int[] pieceSortKey = new int[101];

  /**
   * Progress through the current cell in 1/256 steps; a piece moves to the next cell when it
   * reaches 252. In state 6 it instead holds the number shown in the popup.
   */
  private int[] pieceProgress = new int[100];

  /**
   * Source rectangles for the 32 cat frames (23 by 29), filled in loadAssets; drawPlayfield picks
   * index = frame group * 4 + heading.
   */
  private int[] spriteSrcX = new int[32];

  private int[] spriteSrcY = new int[32];

  private int[] spriteOffsetX = new int[32];

  /**
   * Source corners for the 20 mouse frames (20 by 20), indexed the same way.
   */
  private int[] frameSrcX = new int[20];

  private int[] frameSrcY = new int[20];

  private int cheatIndex = 0;

  /**
   * Key sequence matched one key per press in keyPressed; the first 0 ends it, so only the first
   * 14 entries are compared.
   */
  private static int[] cheatCode = {KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM6, KEY_NUM9, KEY_NUM8, KEY_NUM7, KEY_NUM4, KEY_NUM1, KEY_NUM2, KEY_NUM3,
    KEY_NUM1, KEY_NUM2, KEY_NUM3, 0, 0};

  /**
   * [0] shows the extra main-menu entry, [1] stops the level timer, [2] is the progress preset
   * step, [3] lets the star key cycle languages, [4] lets the pound key clear a level at once.
   */
  private int[] cheatFlags = {0, 0, 0, 0, 0};

  /**
   * Ticks until the next timer second; it is reloaded with 40 and fires below 0, so one second
   * lasts 41 ticks.
   */
  private int secondTicks;

  /**
   * Seconds left on the level timer, 30 at the start.
   */
  private int secondsLeft;

  /**
   * 1 to 25 for puzzles (1 + selCol + selRow * 5) and 26 to 125 for challenges, 25 more per stage.
   */
  private int levelNumber;

  /**
   * Maps a map value reduced to 0 to 14 onto a board tile: 5, 6, 7 and 13 give tiles 1, 2, 3 and
   * 4, every other value gives 0. Only the first 15 entries are reached after the reduction in
   * setupLevel.
   */
  private static final byte[] tileBaseTable = {0, 0, 0, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 1, 2, 3, 0, 0, 0, 0,
    0, 4, 0, 0, 0, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 1, 2, 3, 0, 0, 0, 0, 0, 4};

  /**
   * Indexed by the raw map value: 0 to 14 give no walls, 15 to 28 a west wall, 29 to 42 a north
   * wall, 43 to 56 both, matching the 15, 29 and 43 subtracted in setupLevel.
   */
  private static final byte[] tileFlagTable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
    1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};

  /**
   * Start of each level in /map.bin by levelNumber. The values restart from 38 at levels 51 and
   * 101, and loadLevelMap adds 4525 or 8819 for those blocks; level 52, for example, skips 85 +
   * 4525 = 4610 bytes.
   */
  private static final short[] levelOffsets = {0, 38, 129, 222, 292, 357, 447, 566, 666, 758, 858, 928, 1035, 1146, 1260,
    1370, 1462, 1557, 1673, 1772, 1873, 1952, 2035, 2148, 2264, 2370, 2435, 2502, 2577, 2688, 2783, 2853, 2961,
    3051, 3123, 3242, 3297, 3416, 3485, 3575, 3638, 3689, 3752, 3827, 3911, 4025, 4106, 4219, 4296, 4387, 4465,
    38, 85, 153, 212, 311, 383, 499, 547, 624, 695, 764, 883, 966, 1053, 1135, 1235, 1336, 1412, 1507, 1590,
    1681, 1781, 1856, 1947, 2007, 2109, 2167, 2270, 2339, 2429, 2516, 2611, 2691, 2780, 2885, 2982, 3074, 3149,
    3241, 3328, 3414, 3493, 3572, 3624, 3734, 3833, 3940, 4006, 4110, 4190, 38, 127, 218, 302, 397, 456, 557,
    664, 753, 833, 934, 1047, 1118, 1236, 1313, 1405, 1473, 1559, 1659, 1770, 1849, 1950, 2066, 2161, 2269};

  /**
   * 0 to 4 is the puzzle column and picks the rule set; 5 is a challenge level.
   */
  private byte gameMode;

  /**
   * 0 while playing, 1 for the win animation (ends on screen 14), 2 for the failure flash (ends on
   * screen 6), 3 for an explosion that then turns into phase 2.
   */
  private int phase;

  /**
   * Ticks left in phase 1 or 2, started at 40.
   */
  private int phaseTimer;

  /**
   * Board-relative pixel position of the failure box corner, or of the explosion centre in phase
   * 3; -1 in markerX means no box.
   */
  private int markerX;

  private int markerY;

  /**
   * Which block of 25 challenge levels is shown, 0 to 3.
   */
  private int challengeStage = 0;

  /**
   * Screen to go back to when the pause screen is left.
   */
  private int pausedScreen;

  private int savedLeftSoftKey;

  private int savedRightSoftKey;

  /**
   * Copy of the public selectedIndex at pause time; 0 makes resuming restart music track 0.
   */
  private int savedIndex;

  public int selectedIndex = 0;

  public int leftSoftKey;

  public int rightSoftKey;

  /**
   * Set once the title screen has been passed; the language screen then shows a back soft key,
   * uses the loaded loading text, and returns to options after loading instead of going on to the
   * sound prompt.
   */
  private boolean fromTitle = false;

  /**
   * Main-menu ticks since the last navigation key; past 200 the title screen returns.
   */
  private int idleTicks;

  /**
   * Player cursor cell, kept within columns 0 to 11 and rows 0 to 8.
   */
  private int cursorCol;

  private int cursorRow;

  /**
   * Cell of the rival's cursor in mode 4, stepped one cell per tick toward its target.
   */
  private int rivalCursorX;

  private int rivalCursorY;

  private static final String[] columnLabels = {"A", "B", "C", "D", "E"};

  /**
   * Level-grid selection; the level is 1 + selCol + selRow * 5, and for puzzles selCol also
   * becomes gameMode.
   */
  private int selCol = 0;

  private int selRow = 0;

  /**
   * Layout rows from sizeChanged: elevenths of the screen height shifted down by half of the
   * leftover eleventh.
   */
  private int menuTop;

  private int row1Y;

  private int row2Y;

  private int row3Y;

  private int row6Y;

  private int row8Y;

  private int row9Y;

  private int panelWidth;

  private int panelX;

  /**
   * Gap between grid rows, one unshifted eleventh of the screen height.
   */
  private int rowSpacing;

  /**
   * Challenge flow: 0 while placing arrows, 1 for the tick after key 1, 2 running, 3 running two
   * simulation ticks per frame. Other modes start at 2 so pieces move at once.
   */
  private int challengeStep;

  /**
   * Player and rival totals; in mode 4 below level 25 both start at 20 and a cat reaching a score
   * tile takes one off.
   */
  private int playerScore;

  private int rivalScore;

  /**
   * Live mice and cats, kept in step by addPiece and updatePiece; isNearCat stops scanning after
   * catCount cats.
   */
  private int mouseCount;

  private int catCount;

  /**
   * completedCount is recounted on grid and clear screens; completedBefore is the count before the
   * level just won was saved, so 24 followed by 25 means the set has just been finished.
   */
  private int completedCount;

  private int completedBefore;

  /**
   * totalTime is the sum of the 25 saved puzzle times in seconds; levelTime is the one just saved.
   */
  private int totalTime;

  private int levelTime;

  /**
   * Rival steps in mode 4: 0 picks a target, 1 walks the cursor, 2 places an arrow, 3 waits
   * enemyWait ticks, 4 is the opening 30-tick delay.
   */
  private int enemyState;

  private int enemyWait;

  private int enemyTargetX;

  private int enemyTargetY;

  private int enemyTargetDir;

  /**
   * Rival targets come from triples enemyPathStart to enemyPathStart + enemyRange - 1 of
   * enemyPathTable; setupLevel picks a different slice for levels 10, 15, 20 and 25.
   */
  private int enemyPathStart;

  private int enemyRange;

  // triples of column, row and arrow direction for the rival's arrow placement
  private static final byte[] enemyPathTable = {5, 0, 2, 6, 0, 2, 4, 1, 3, 4, 1, 2, 5, 1, 3, 5, 1, 2, 6, 1, 2, 6, 1, 1, 7, 1, 2,
    7, 1, 1, 4, 2, 3, 4, 2, 2, 5, 2, 3, 5, 2, 2, 6, 2, 2, 6, 2, 1, 7, 2, 2, 7, 2, 1, 3, 6, 1, 4, 6, 2, 5, 6, 2,
    6, 6, 2, 7, 6, 2, 8, 6, 3, 2, 7, 1, 3, 7, 1, 4, 7, 2, 5, 7, 2, 6, 7, 2, 7, 7, 2, 8, 7, 3, 9, 7, 3, 5, 8, 3,
    6, 8, 1, 5, 0, 2, 6, 0, 2, 4, 1, 2, 5, 1, 2, 5, 1, 2, 7, 1, 2, 5, 2, 2, 0, 3, 1, 1, 3, 1, 1, 3, 1, 4, 3, 1,
    6, 3, 3, 6, 3, 3, 7, 3, 3, 10, 3, 3, 11, 3, 3, 4, 4, 0, 4, 4, 2, 7, 4, 0, 7, 4, 2, 1, 5, 1, 4, 5, 1, 5, 5,
    1, 5, 5, 1, 7, 5, 3, 10, 5, 3, 10, 5, 3, 11, 5, 3, 5, 6, 1, 6, 6, 0, 4, 7, 0, 6, 7, 0, 6, 7, 0, 5, 8, 0, 6,
    8, 0, 4, 0, 2, 4, 0, 2, 2, 1, 1, 4, 1, 2, 5, 1, 1, 5, 1, 1, 7, 1, 2, 9, 1, 3, 1, 2, 1, 10, 2, 2, 7, 3, 1, 7,
    3, 1, 0, 4, 1, 0, 4, 1, 1, 4, 1, 4, 4, 0, 4, 4, 1, 5, 4, 1, 8, 4, 0, 8, 4, 0, 9, 4, 3, 1, 5, 2, 1, 5, 2, 7,
    5, 1, 10, 5, 2, 7, 6, 0, 10, 6, 1, 10, 6, 1, 0, 7, 1, 2, 7, 1, 4, 7, 1, 5, 7, 1, 8, 7, 1, 11, 7, 0, 11, 7,
    0, 1, 8, 1, 0, 0, 0, 0, 0, 0, 1, 0, 3, 3, 0, 0, 11, 0, 1, 0, 1, 0, 4, 1, 2, 4, 1, 2, 4, 2, 1, 4, 2, 1, 5, 3,
    0, 5, 3, 0, 6, 3, 3, 7, 0, 2, 7, 3, 3, 10, 3, 0, 3, 4, 1, 4, 4, 0, 5, 4, 0, 9, 4, 0, 9, 4, 2, 0, 5, 2, 9, 5,
    2, 10, 5, 1, 10, 5, 3, 11, 5, 1, 3, 6, 0, 3, 6, 2, 8, 6, 3, 4, 7, 2, 4, 7, 2, 11, 7, 2, 1, 8, 2, 3, 8, 3, 4,
    8, 2, 11, 8, 1, 11, 8, 1, 3, 0, 2, 3, 1, 2, 3, 1, 2, 6, 1, 3, 8, 1, 3, 8, 1, 3, 0, 2, 1, 0, 2, 1, 2, 2, 1,
    2, 2, 1, 4, 2, 3, 5, 2, 3, 5, 2, 3, 6, 2, 3, 6, 2, 3, 7, 2, 3, 9, 2, 0, 9, 2, 2, 11, 2, 2, 3, 3, 0, 3, 3, 0,
    4, 3, 3, 7, 3, 3, 7, 3, 3, 8, 3, 3, 8, 3, 3, 9, 3, 3, 3, 4, 0, 3, 4, 2, 5, 4, 3, 5, 4, 3, 6, 4, 3, 6, 4, 3,
    3, 5, 2, 3, 5, 2, 4, 5, 3, 8, 5, 3, 8, 5, 1, 9, 5, 3, 0, 6, 1, 2, 6, 1, 2, 6, 1, 4, 6, 3, 4, 6, 3, 5, 6, 3,
    5, 6, 3, 6, 6, 3, 7, 6, 3, 7, 6, 3, 9, 6, 0, 9, 6, 2, 11, 6, 0, 3, 7, 0, 3, 7, 0, 6, 7, 3, 8, 7, 3, 8, 7, 3,
    3, 8, 0, 8, 8, 3};

  /**
   * Layout from setupLevel: boardTop is the board's y, and the panel fields place the info, timer
   * and score boxes above the board, or the hand panel below it in challenges.
   */
  private int boardTop;

  private int infoHeight;

  private int panelTop;

  private int panelBottom;

  private int barWidth;

  private int barHeight;

  private int sidePanelWidth;

  private int sidePanelX;

  private int sidePanelHeight;

  private int columnSpacing;

  private int leftPanelWidth;

  /**
   * scrollX and scrollY step by 8 each playfield frame and wrap at 128, giving the animation frame
   * for mice and cats; scrollLoop counts scrollY wraps modulo 4 and changes the cat frame order.
   */
  private int scrollX = 0;

  private int scrollY = 0;

  private int scrollLoop = 0;

  /**
   * Set when a screen is entered. Grid and board-overlay screens draw their full background only
   * while it is set and then clear it, leaving earlier pixels on screen and redrawing just the
   * changing parts.
   */
  private boolean needsRedraw;

  /**
   * 0 moves the cursor, 1 waits for a direction to place an arrow, 2 lasts one tick and returns to
   * 0.
   */
  private int cursorMode;

  /**
   * Challenge inventory: arrow tiles 6 to 9 in any slot order, 0 for an empty slot.
   */
  private byte[] arrowsOnHand = new byte[12];

  /**
   * True when a level starts afresh: setupLevel then refills the hand and clears placed arrows.
   * False on a challenge retry, so the placed arrows are written back onto the reloaded board.
   */
  private boolean freshBoard;

  /**
   * Up to 12 placed arrows: position, tile, owner (0 player, 1 rival) and age. An age of 0 frees
   * the slot; outside challenges the age rises each tick, the arrow blinks after 150 and goes at
   * 200.
   */
  private int[] arrowX = new int[12];

  private int[] arrowY = new int[12];

  private int[] arrowTile = new int[12];

  private int[] arrowTimer = new int[12];

  private int[] arrowOwner = new int[12];

  /**
   * Placed arrows per owner; at 3, the next placement outside challenges removes that owner's
   * oldest.
   */
  private int[] arrowCount = new int[2];

  private String levelName;

  // four arrow counts per challenge level
  private static final byte[] challengePieceCounts = {1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0,
    0, 0, 1, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0, 0,
    1, 0, 0, 0, 2, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 1, 0, 1, 0, 1, 1, 0, 0, 2, 0, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0,
    0, 0, 3, 1, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 1, 1,
    1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 2, 0, 0, 0, 0, 1, 1, 0, 1, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1,
    0, 0, 1, 1, 0, 1, 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 1, 1, 0, 2, 3, 1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 1,
    1, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, 1, 2, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0,
    1, 1, 0, 0, 1, 0, 2, 1, 0, 0, 0, 0, 2, 0, 0, 1, 0, 1, 2, 0, 0, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 0, 2, 1,
    0, 0, 0, 2, 0, 1, 1, 0, 0, 0, 1, 0, 2, 0, 1, 0, 2, 1, 0, 0, 2, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 0, 1, 1, 1, 1,
    1, 9, 0, 0, 0, 4, 3, 3, 2, 1, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 0, 0, 7, 0, 0, 1, 2, 0, 4, 0, 1, 0, 2, 3, 0, 0,
    0, 1, 2, 1, 0, 0, 0, 1, 1, 0, 0, 6, 0, 1, 1, 1, 2, 2, 3, 1, 1, 1, 1, 0, 1, 0, 1, 0, 2, 1, 1, 0, 0, 4, 3, 3,
    0, 6, 0, 0, 0, 0, 1, 2, 0, 4, 3, 2, 1};

  /**
   * Phase counter: in phase 1 it grows from 150 by 4 up to 256 and scales the rings; in phase 3 it
   * counts explosion ticks from 0 to 12.
   */
  private int zoom = 128;

  /**
   * Ring piece sizes for the win animation, recomputed from zoom each frame as size * zoom / 256;
   * at zoom 128 a 20-pixel piece is 10.
   */
  private int ringSmall;

  private int ringCorner;

  private int ringEdge;

  private int ringOffsetA;

  private int ringOffsetB;

  /**
   * Extra upward drift of the rings, growing by 20 per tick once zoom reaches 256.
   */
  private int ringScroll;

  /**
   * Current page and index of the last page on the paged text screen.
   */
  private int pageIndex;

  private int pageCount;

  /**
   * First text index of the paged content; 23 to 27 hide the back key and 66 adds the help
   * diagrams.
   */
  private int titleIndex;

  /**
   * While set, each main-menu item is drawn 7 pixels further right than the one above, starting
   * from slideFrame -3.
   */
  private boolean slideActive;

  private int slideFrame;

  /**
   * Left edge of the menu bars; each screen centres it from its widest text.
   */
  private int textX;

  /**
   * Frames left to highlight the player's or rival's score tiles after a mouse reaches one.
   */
  private int playerFlashTimer;

  private int rivalFlashTimer;

  /**
   * Persistent record: [0] sound mode, [1] vibration, [3] language, [10..34] solve time in seconds
   * per puzzle (0 unsolved), [35..134] one done flag per challenge, 25 per stage.
   */
  private byte[] saveData = new byte[135];

  /**
   * Replaces the % in texts[81]; N/A when null.
   */
  private String version;

  private int animCounter = 1;

  /**
   * Kept open across loadText calls so /levs.txt can be read in two halves on two splash screens.
   */
  private DataInputStream dataStream = null;

  /**
   * Drops held keys, so the current tick sees no presses; a key still held only registers again
   * after a new keyPressed event.
   */
  private void clearKeys()
  {
    keyBits = 0;
  }

  /**
   * hideNotify calls this. Splash and title screens only silence sound; otherwise the game
   * switches to pause screen 7 at once, remembering the screen to return to and the soft keys.
   */
  public final void pauseGame()
  {
    if (screen == 10 || screen == 11 || screen == 19 || screen == 0)
    {
      SoundPlayer.setMode(0);
      return;
    }
    if (screen == 7)
    {
      return;
    }
    // nextScreen rather than screen is saved so a switch already requested resumes at its target;
    // a pending request for 7 is not stored, so resuming never lands on the pause screen itself.
    if (nextScreen != 7)
    {
      pausedScreen = nextScreen;
    }
    savedLeftSoftKey = leftSoftKey;
    savedRightSoftKey = rightSoftKey;
    savedIndex = selectedIndex;
    // Setting screen directly skips updateScreen's image switch, so the paused screen's images
    // stay loaded for the return; screenEntered makes the pause handler run its setup.
    nextScreen = 7;
    screen = 7;
    screenEntered = true;
    SoundPlayer.stopPlayback(false);
    clearKeys();
  }

  public final void hideNotify()
  {
    pauseGame();
  }

  public final void showNotify()
  {
  }

  /**
   * Recomputes the layout; called from the constructor and by the platform on resize. For a
   * 320-pixel height the rows are 29, 58, 87, 174, 232 and 261, the leftover (320 - 290) >> 1 = 15
   * moves them to 44, 73, 102, 189, 247 and 276, and menuTop becomes 16.
   */
  public final void sizeChanged(int width, int height)
  {
    screenWidth = width;
    screenHeight = height;
    listTop = 72 * screenHeight / 100;
    menuTop = 1;
    row1Y = screenHeight * 1 / 11;
    row2Y = screenHeight * 2 / 11;
    row3Y = screenHeight * 3 / 11;
    row6Y = screenHeight * 6 / 11;
    row8Y = screenHeight * 8 / 11;
    row9Y = screenHeight * 9 / 11;
    // Spacing keeps the unshifted eleventh, since it is a gap and not a position.
    rowSpacing = row1Y;
    int bottom = screenHeight * 10 / 11;
    int offset = screenHeight - bottom >> 1;
    menuTop += offset;
    row1Y += offset;
    row2Y += offset;
    row3Y += offset;
    row6Y += offset;
    row8Y += offset;
    row9Y += offset;
    // Subtracts the top margin, 12 pixels of padding and two more 24-pixel rows before dividing.
    linesPerPage = screenHeight - menuTop - 12 - 48;
    linesPerPage /= 24;
  }

  /**
   * Takes the version shown on the about page and lays out for the current size; loadAssets must
   * still run before the first tick.
   */
  public PuzzleCanvas(String version)
  {
    this.version = version;
    setFullScreenMode(true);
    sizeChanged(getWidth(), getHeight());
  }

  /**
   * Loads the font, creates the random source and the offscreen board buffer, fills saveData with
   * defaults and lets GameLoop.loadRecord replace them, then applies the saved sound, vibration
   * and language and builds the sprite rectangle tables.
   */
  public final void loadAssets()
  {
    try
    {
      fontImage = Image.createImage("/font.png");
    }
    catch (IOException ioexception)
    {

    }
    random = new Random();
    saveData[0] = 0;
    saveData[1] = 0;
    saveData[3] = 0;
    saveData[4] = 1;
    for (int levelIndex = 0; levelIndex < 25; levelIndex++)
    {
      saveData[10 + levelIndex] = 0;
    }
    for (int recordIndex = 0; recordIndex < 100; recordIndex++)
    {
      saveData[35 + recordIndex] = 0;
    }
    GameLoop.loadRecord(saveData);
    // A nonzero saved sound mode turns sound on at mode 1.
    if (saveData[0] != 0)
    {
      SoundPlayer.setMode(1);
    }
    vibrationOn = saveData[1] == 1;
    languageIndex = saveData[3];
    // A saved language skips language selection: its texts are loaded now and the game starts at
    // splash screen 10.
    if (languageIndex != 0)
    {
      loadText("/lang" + languageIndex + ".txt", 83, 0, true, true);
      nextScreen = 10;
    }
    try
    {
      fireImage = Image.createImage("/fire.png");
    }
    catch (Exception exception)
    {

    }
    catch (OutOfMemoryError outofmemoryerror)
    {

    }
    try
    {
      offscreenImage = Image.createImage(240, 180);
    }
    catch (Exception ok)
    {

    }
    offscreenGraphics = offscreenImage.getGraphics();
    // Cat frames 0 to 11 and 20 to 23: four 23-pixel-wide frames per 49-pixel sprite row, with row
    // 3 stored at 20. Mouse frames 0 to 15 sit 29 pixels below each row, 20 pixels apart, and 16
    // to 19 on the row at y 308.
    for (int row = 0; row < 4; row++)
    {
      int base = row * 4;
      if (row == 3)
      {
        base = 20;
      }
      spriteSrcX[base] = 0;
      spriteSrcX[base + 1] = 23;
      spriteSrcX[base + 2] = 46;
      spriteSrcX[base + 3] = 69;
      spriteSrcY[base] = row * 49;
      spriteSrcY[base + 1] = row * 49;
      spriteSrcY[base + 2] = row * 49;
      spriteSrcY[base + 3] = row * 49;
      spriteOffsetX[base] = -11;
      spriteOffsetX[base + 1] = -12;
      spriteOffsetX[base + 2] = -11;
      spriteOffsetX[base + 3] = -11;
      for (int col = 0; col < 4; col++)
      {
        frameSrcX[row * 4 + col] = col * 20;
        frameSrcY[row * 4 + col] = row * 49 + 29;
      }
      frameSrcX[16 + row] = row * 20;
      frameSrcY[16 + row] = 308;
    }
    // Cat frames 24 to 31 use two columns at x 92 and 115 over four sprite rows, and 12 to 19 use
    // the 29-pixel rows from y 250.
    for (int row = 0; row < 2; row++)
    {
      int base = row * 4 + 24;
      spriteSrcX[base] = 92;
      spriteSrcX[base + 1] = 115;
      spriteSrcX[base + 2] = 92;
      spriteSrcX[base + 3] = 115;
      spriteSrcY[base] = row * 49 * 2;
      spriteSrcY[base + 1] = row * 49 * 2;
      spriteSrcY[base + 2] = row * 49 * 2 + 49;
      spriteSrcY[base + 3] = row * 49 * 2 + 49;
      spriteOffsetX[base] = -11;
      spriteOffsetX[base + 1] = -11;
      spriteOffsetX[base + 2] = -11;
      spriteOffsetX[base + 3] = -11;
      for (int col = 0; col < 4; col++)
      {
        spriteSrcX[row * 4 + 12 + col] = col * 23;
        spriteSrcY[row * 4 + 12 + col] = 250 + row * 29;
        spriteOffsetX[row * 4 + 12 + col] = -11;
      }
    }
    // -1 hides a soft key label.
    rightSoftKey = -1;
    leftSoftKey = -1;
  }

  /**
   * One game tick: applies a pending screen change (swapping images), computes newly pressed keys,
   * runs the current screen's handler, then latches input. Handlers only write nextScreen, so a
   * change they request takes effect on the next tick.
   */
  public final void updateScreen()
  {
    if (screen != nextScreen)
    {
      // Clearing keyBits here means the first tick of a new screen sees no presses, so the key
      // that chose this screen cannot also act on it.
      clearKeys();
      screen = nextScreen;
      screenEntered = true;
      needsRedraw = true;
      slideActive = false;
      switch (screen)
      {
      // Screens that show the board need the board tiles and the sprite sheet; if either fails to
      // load the game falls back to the main menu or the title.
      case 1:
      case 6:
      case 9:
      case 14:
        menuBackground = null;
        pcatImage = null;
        titleImage = null;
        if (backgroundImage == null)
        {
          try
          {
            backgroundImage = Image.createImage("/bgr.png");
          }
          catch (IOException ioexception)
          {
            nextScreen = 2;
            return;
          }
        }
        if (spriteSheet == null)
        {
          try
          {
            spriteSheet = Image.createImage("/sprites.png");
          }
          catch (IOException ioexception)
          {
            nextScreen = 12;
            return;
          }
        }
        break;
      // Splash screens load their own images in their handlers.
      case 10:
      case 11:
      case 19:
        menuBackground = null;
        break;
      // The title needs only its picture; the board and menu images are released first to free
      // memory.
      case 12:
        menuBackground = null;
        pcatImage = null;
        spriteSheet = null;
        backgroundImage = null;
        if (titleImage == null)
        {
          try
          {
            titleImage = Image.createImage("/title.png");
          }
          catch (IOException ioexception)
          {
            nextScreen = 2;
            return;
          }
        }
        break;
      case 13:
        titleImage = null;
        spriteSheet = null;
        backgroundImage = null;
        menuBackground = null;
        if (pcatImage == null)
        {
          try
          {
            pcatImage = Image.createImage("/pcat.png");
          }
          catch (IOException ioexception)
          {
            nextScreen = 2;
            return;
          }
        }
        break;
      default:
        titleImage = null;
        spriteSheet = null;
        backgroundImage = null;
        pcatImage = null;
        if (menuBackground == null)
        {
          try
          {
            menuBackground = Image.createImage("/menubgr.png");
          }
          catch (IOException ioexception)
          {
            nextScreen = 12;
            return;
          }
        }
        break;
      }
    }
    // Must run after the switch above, which may have cleared keyBits.
    pressedKeys = newKeyPresses();
    switch (screen)
    {
    case 1:
      updateGame();
      break;
    // Main menu. Options match paint's order: 0 challenges, 1 puzzles, 2 options, 3, 4 and 5 build
    // paged text (4 is the about page, 5 the help pages), 6 quit, 7 cheats when shown.
    case 2:
      if (screenEntered)
      {
        textX = screenWidth - 154 >> 1;
        screenEntered = false;
        if (SoundPlayer.getMode() != 0)
        {
          SoundPlayer.setMode(1);
        }
        SoundPlayer.playTrack(0);
        setSoftKeys(0, -1);
        slideActive = true;
        idleTicks = 0;
      }
      // The cheat entry adds an eighth option only while cheatFlags[0] is 1.
      navigateMenu(2, 7 + cheatFlags[0]);
      switch (selectedOption)
      {
      case 0:
        nextScreen = 5;
        break;
      case 1:
        nextScreen = 4;
        break;
      case 2:
        nextScreen = 15;
        break;
      case 3:
      {
        titleIndex = 75;
        items = new Vector();
        labels = new Vector();
        items.addElement(texts[75]);
        labels.addElement(texts[76]);
        items.addElement(texts[77]);
        labels.addElement(texts[78]);
        items.addElement(texts[79]);
        labels.addElement(texts[80]);
        lines = paginate(labels, items);
        // Each page takes linesPerPage + 1 entries, so this is the index of the last page; with 10
        // lines per page and 33 entries it is 2.
        pageCount = lines.size() / (linesPerPage + 1) - 1;
        pageIndex = 0;
        nextScreen = 16;
        labels = null;
        items = null;
      }
      break;
      case 4:
      {
        titleIndex = 7;
        items = new Vector();
        labels = new Vector();
        items.addElement(texts[7]);
        labels.addElement(texts[81]);
        lines = paginate(labels, items);
        pageCount = lines.size() / (linesPerPage + 1) - 1;
        pageIndex = 0;
        nextScreen = 16;
        labels = null;
        items = null;
      }
      break;
      case 5:
      {
        titleIndex = 66;
        items = new Vector();
        labels = new Vector();
        items.addElement(texts[66]);
        labels.addElement(texts[67]);
        items.addElement(texts[66]);
        labels.addElement(texts[68]);
        items.addElement(texts[66]);
        labels.addElement(texts[69]);
        items.addElement(texts[66]);
        labels.addElement(texts[70]);
        items.addElement(texts[71]);
        labels.addElement(texts[72]);
        items.addElement(texts[73]);
        labels.addElement(texts[74]);
        lines = paginate(labels, items);
        pageCount = lines.size() / (linesPerPage + 1) - 1;
        nextScreen = 16;
        pageIndex = 0;
        labels = null;
        items = null;
      }
      break;
      case 7:
        nextScreen = 18;
        break;
      case 6:
        nextScreen = 8;
      }
      // navigateMenu resets idleTicks on any navigation key, so 200 untouched ticks return to the
      // title.
      idleTicks++;
      if (idleTicks > 200)
      {
        nextScreen = 12;
      }
      break;
    // Last splash: 280 / 8 = 35 ticks, then the title.
    case 19:
      if (screenEntered)
      {
        screenEntered = false;
        animTimer = 280;
        try
        {
          stImage = Image.createImage("/st.png");
        }
        catch (IOException ioexception)
        {

        }
        setSoftKeys(-1, -1);
      }
      animTimer -= 8;
      if (animTimer <= 0)
      {
        nextScreen = 12;
      }
      break;
    // Cheat screen. Entry resets the preset step to 0 so the menu reads as unchanged until option
    // 1 is chosen.
    case 18:
      if (screenEntered)
      {
        screenEntered = false;
        setSoftKeys(0, 2);
        cheatFlags[2] = 0;
      }
      navigateMenu(18, 4);
      if (selectedOption == 0)
      {
        cheatFlags[1] = 1 - cheatFlags[1];
      }
      // Option 1 cycles presets 1 to 6, wrapping after 6. setCompletedLevels(n) clears progress
      // and marks the first n of the 125 entries done, puzzles first: 24 marks every puzzle but
      // E5, and 49 marks all puzzles plus 24 challenges of stage 0.
      if (selectedOption == 1)
      {
        cheatFlags[2]++;
        if (cheatFlags[2] != 7)
        {
          if (cheatFlags[2] == 1)
          {
            setCompletedLevels(0);
          }
          else if (cheatFlags[2] == 2)
          {
            setCompletedLevels(24);
          }
          else if (cheatFlags[2] == 3)
          {
            setCompletedLevels(49);
          }
          else if (cheatFlags[2] == 4)
          {
            setCompletedLevels(74);
          }
          else if (cheatFlags[2] == 5)
          {
            setCompletedLevels(99);
          }
          else if (cheatFlags[2] == 6)
          {
            setCompletedLevels(124);
          }
        }
        else
        {
          cheatFlags[2] = 1;
          setCompletedLevels(0);
        }
      }
      else if (selectedOption == 2)
      {
        cheatFlags[3] = 1 - cheatFlags[3];
      }
      else if (selectedOption == 3)
      {
        cheatFlags[4] = 1 - cheatFlags[4];
      }
      // Back bit 128 only comes from the right soft key while it shows label 2.
      if ((pressedKeys & 0x80) != 0)
      {
        nextScreen = 2;
      }
      break;
    // Pause screen: its one option resumes pausedScreen and restores the saved soft keys.
    case 7:
      if (screenEntered)
      {
        screenEntered = false;
        setSoftKeys(0, -1);
        optionValues[7] = 0;
        textX = screenWidth - (texts[4].length() + 2) * 14 >> 1;
        slideActive = false;
        needsRedraw = true;
      }
      navigateMenu(7, 1);
      if (selectedOption == 0)
      {
        clearKeys();
        nextScreen = pausedScreen;
        if (savedIndex == 0)
        {
          SoundPlayer.playTrack(0);
        }
        setSoftKeys(savedLeftSoftKey, savedRightSoftKey);
      }
      break;
    // In-game menu: 0 resumes, 1 restarts the level afresh, an optional sound toggle at 2, then
    // exits to level select and to the main menu, both through confirmation screen 22.
    case 13:
      if (screenEntered)
      {
        textX = screenWidth - 196 >> 1;
        screenEntered = false;
        setSoftKeys(0, 4);
        optionValues[13] = 0;
      }
      navigateMenu(13, 4 + soundOptionCount);
      if (selectedOption == 0)
      {
        nextScreen = 1;
      }
      else if (selectedOption == 1)
      {
        freshBoard = true;
        nextScreen = 9;
      }
      if (soundOptionCount != 0 && selectedOption == 2)
      {
        // Turning sound on here uses mode 2 and plays an effect, while the options screen uses
        // mode 1 and starts music.
        if (SoundPlayer.getMode() != 0)
        {
          SoundPlayer.setMode(0);
          saveData[0] = (byte) SoundPlayer.getMode();
        }
        else
        {
          SoundPlayer.setMode(2);
          saveData[0] = (byte) SoundPlayer.getMode();
          SoundPlayer.requestSound(0);
        }
        GameLoop.saveRecord(saveData);
        clearKeys();
      }
      if (selectedOption == 2 + soundOptionCount)
      {
        returnScreen = gameMode != 5 ? 4 : 5;
        nextScreen = 22;
      }
      else if (selectedOption == 3 + soundOptionCount)
      {
        returnScreen = 2;
        nextScreen = 22;
      }
      break;
    // Confirmation: option 0 or back returns to the in-game menu, option 1 leaves to returnScreen.
    case 22:
      if (screenEntered)
      {
        textX = screenWidth - 140 >> 1;
        screenEntered = false;
        setSoftKeys(0, 2);
        optionValues[22] = 0;
        lines = wrapText(texts[20], 30);
        // Widens the box beyond the widest line: 7 pixels here, 14 on the quit screen.
        maxLineWidth += 7;
      }
      navigateMenu(22, 2);
      if (selectedOption == 0 || selectedOption != 1 && (pressedKeys & 0x80) != 0)
      {
        nextScreen = 13;
      }
      else if (selectedOption == 1)
      {
        nextScreen = returnScreen;
      }
      break;
    // Language selection: rows 0 to 4 choose languages 1 to 5; row 5, offered only once a language
    // exists, returns to options.
    case 3:
      if (screenEntered)
      {
        screenEntered = false;
        optionValues[3] = 0;
        if (languageIndex > 0)
        {
          optionValues[3] = (byte) (languageIndex - 1);
        }
        setSoftKeys(0, fromTitle ? 2 : -1);
        // Before any language is loaded texts[82] is null, so a fixed English string sizes the
        // bars.
        textX = screenWidth - (textWidth(fromTitle ? texts[82] : "NOW LOADING...") + 14) >> 1;
      }
      int backOption = 0;
      if (languageIndex > 0)
      {
        backOption = 1;
      }
      navigateMenu(3, 5 + backOption);
      if (selectedOption == 5)
      {
        nextScreen = 15;
      }
      else if (selectedOption >= 0 && selectedOption <= 4)
      {
        // repaint and serviceRepaints draw the loading line before the blocking load starts;
        // loadingFlag is cleared again after it.
        loadingFlag = true;
        repaint();
        serviceRepaints();
        languageIndex = optionValues[3] + 1;
        saveData[3] = (byte) languageIndex;
        GameLoop.saveRecord(saveData);
        loadText("/lang" + languageIndex + ".txt", 83, 0, true, true);
        // On first run the sound prompt follows; when reached from options, options follows.
        nextScreen = !fromTitle ? 17 : 15;
        loadingFlag = false;
      }
      else if ((pressedKeys & 0x80) != 0)
      {
        nextScreen = 15;
      }
      break;
    // Sound prompt on first run: option 0 saves sound off, 1 turns it on and starts music, then
    // the splash screens follow.
    case 17:
      if (screenEntered)
      {
        textX = screenWidth - 140 >> 1;
        screenEntered = false;
        optionValues[17] = 0;
        setSoftKeys(0, -1);
      }
      navigateMenu(17, 2);
      if (selectedOption != -1)
      {
        if (selectedOption == 0)
        {
          SoundPlayer.setMode(0);
        }
        else
        {
          SoundPlayer.setMode(1);
          SoundPlayer.playTrack(0);
        }
        saveData[0] = (byte) SoundPlayer.getMode();
        GameLoop.saveRecord(saveData);
        nextScreen = 10;
      }
      break;
    // Paged text: select turns the page or leaves after the last one; back, not offered for titles
    // 23 to 27, goes to the previous page or the main menu.
    case 16:
      if (screenEntered)
      {
        screenEntered = false;
        if (titleIndex >= 23 && titleIndex <= 27)
        {
          setSoftKeys(pageIndex != pageCount ? 1 : 0, -1);
        }
        else
        {
          setSoftKeys(pageIndex != pageCount ? 1 : 0, 2);
        }
      }
      navigateMenu(16, 1);
      if ((titleIndex < 23 || titleIndex > 27) && (pressedKeys & 0x80) != 0)
      {
        // Marking the key released makes latchInput drop it, so it has to be pressed again for the
        // next page.
        setInputBit(128, false);
        if (pageIndex == 0)
        {
          nextScreen = 2;
        }
        else
        {
          pageIndex--;
          screenEntered = true;
        }
      }
      if (selectedOption == 0)
      {
        if (pageIndex == pageCount)
        {
          nextScreen = 2;
        }
        else
        {
          setInputBit(16, false);
          pageIndex++;
          screenEntered = true;
        }
      }
      break;
    // Level grids for puzzles (4) and challenges (5). The puzzle cell E5 (column 4, row 4) stays
    // hidden until 24 puzzles are done, and every move below skips it then.
    case 5:
    case 4:
      if (screenEntered)
      {
        if (SoundPlayer.getMode() != 0)
        {
          SoundPlayer.setMode(1);
        }
        SoundPlayer.playTrack(0);
        screenEntered = false;
        setSoftKeys(0, 2);
        // Five columns of three 14-pixel glyphs each.
        panelWidth = 14 * 14;
        panelX = (screenWidth - panelWidth) / 2;
        updateTotalTime();
        if (screen == 5)
        {
          completedCount = countCompleted(challengeStage + 1);
        }
        else
        {
          completedCount = countCompleted(0);
          // Box width fits the longer of the level-time and total-time lines, plus 28.
          maxLineWidth = textWidth(texts[42] + " l" + formatTime(saveData[10 + selCol + selRow * 5]));
          if (textWidth(texts[43] + " l" + formatTime(totalTime)) > maxLineWidth)
          {
            maxLineWidth = textWidth(texts[43] + " l" + formatTime(totalTime));
          }
          maxLineWidth += 28;
          for (int textIndex = 36; textIndex <= 41 && !hasWideText; textIndex++)
          {
            if (containsSpecialChar(texts[textIndex]))
            {
              hasWideText = true;
            }
          }
          if (selRow == 4 && selCol == 4 && completedCount < 24)
          {
            selCol = 0;
            selRow = 0;
          }
        }
        items = null;
        needsRedraw = true;
      }
      // Up from row 0 wraps to row 4, or to row 3 when E5 is locked in column 4.
      if ((pressedKeys & 0x1) != 0)
      {
        SoundPlayer.requestSound(1);
        selRow--;
        if (selRow < 0)
        {
          selRow = 4;
          if (screen == 4 && selCol == 4 && completedCount < 24)
          {
            selRow = 3;
          }
        }
        if (screen == 5)
        {
          needsRedraw = true;
        }
        animFrame = 0;
      }
      else if ((pressedKeys & 0x2) != 0)
      {
        // Down wraps from row 4 to row 0, and stepping onto a locked E5 also lands on row 0.
        SoundPlayer.requestSound(1);
        selRow++;
        if (selRow > 4)
        {
          selRow = 0;
        }
        if (screen == 4 && selRow == 4 && selCol == 4 && completedCount < 24)
        {
          selRow = 0;
        }
        if (screen == 5)
        {
          needsRedraw = true;
        }
        animFrame = 0;
      }
      else if ((pressedKeys & 0x4) != 0)
      {
        // Left from column 0 wraps to column 4 of the row above; from A1 it wraps to E5, or to D5
        // when E5 is locked.
        SoundPlayer.requestSound(1);
        selCol--;
        if (selCol < 0)
        {
          selCol = 4;
          selRow--;
          if (selRow < 0)
          {
            selRow = 4;
            if (screen == 4 && completedCount < 24)
            {
              selCol = 3;
            }
          }
        }
        if (screen == 5)
        {
          needsRedraw = true;
        }
        animFrame = 0;
      }
      else if ((pressedKeys & 0x8) != 0)
      {
        // Right past column 4 wraps to column 0 of the next row; stepping onto a locked E5 goes
        // back to A1.
        SoundPlayer.requestSound(1);
        selCol++;
        if (selCol > 4)
        {
          selCol = 0;
          selRow++;
          if (selRow > 4)
          {
            selRow = 0;
          }
        }
        if (screen == 4 && selRow == 4 && selCol == 4 && completedCount < 24)
        {
          selCol = 0;
          selRow = 0;
        }
        if (screen == 5)
        {
          needsRedraw = true;
        }
        animFrame = 0;
      }
      else if ((pressedKeys & 0x10) != 0)
      {
        // Select keeps the puzzle column as gameMode, so column A plays rule set 0 and so on;
        // challenges use mode 5. pickBoardColors also marks the board as fresh.
        SoundPlayer.requestSound(0);
        pickBoardColors();
        if (screen == 4)
        {
          gameMode = (byte) selCol;
          nextScreen = 9;
        }
        else
        {
          gameMode = 5;
          nextScreen = 9;
        }
      }
      else if ((pressedKeys & 0x80) != 0)
      {
        nextScreen = 2;
      }
      // Keys 1 and 3 change challenge stage; the next stage opens only when all 25 levels of this
      // one are done.
      if (screen == 5)
      {
        if ((pressedKeys & 0x20) != 0 && challengeStage > 0)
        {
          challengeStage--;
          screenEntered = true;
        }
        if (completedCount == 25 && (pressedKeys & 0x40) != 0 && challengeStage < 3)
        {
          challengeStage++;
          screenEntered = true;
        }
      }
      break;
    // Failure screen: retry keeps placed arrows (freshBoard false); the other option returns to
    // the grid.
    case 6:
      if (screenEntered)
      {
        textX = screenWidth - 196 >> 1;
        screenEntered = false;
        setSoftKeys(0, -1);
        optionValues[6] = 0;
        needsRedraw = true;
      }
      navigateMenu(6, 2);
      if (selectedOption == 0)
      {
        freshBoard = false;
        nextScreen = 9;
      }
      else if (selectedOption == 1)
      {
        nextScreen = gameMode != 5 ? 4 : 5;
      }
      break;
    // Quit confirmation: option 0 or back returns to the main menu, option 1 stops sound and
    // requests screen 23.
    case 8:
      if (screenEntered)
      {
        textX = screenWidth - 140 >> 1;
        screenEntered = false;
        setSoftKeys(0, 2);
        optionValues[8] = 0;
        lines = wrapText(texts[20], 30);
        maxLineWidth += 14;
      }
      navigateMenu(8, 2);
      if (selectedOption == 0)
      {
        nextScreen = 2;
      }
      else if (selectedOption == 1)
      {
        SoundPlayer.stopPlayback(false);
        nextScreen = 23;
      }
      else if ((pressedKeys & 0x80) != 0)
      {
        nextScreen = 2;
      }
      break;
    // Level intro. Challenge levels start at 26: stage 2, column 3, row 1 gives 25 + 50 + 1 + 3 +
    // 5 = 84. Puzzles show the rule name and wrapped rule text, with E5 using its own pair.
    case 9:
      if (screenEntered)
      {
        screenEntered = false;
        optionValues[9] = 0;
        setSoftKeys(0, 2);
        levelNumber = 1 + selCol + selRow * 5;
        if (gameMode == 5)
        {
          levelNumber = 25 + challengeStage * 25 + 1 + selCol + selRow * 5;
        }
        else
        {
          items = new Vector(1);
          if (gameMode == 0)
          {
            items.addElement(texts[36]);
            lines = wrapText(texts[46], 16);
          }
          else if (gameMode == 1)
          {
            items.addElement(texts[37]);
            lines = wrapText(texts[47], 16);
          }
          else if (gameMode == 2)
          {
            items.addElement(texts[38]);
            lines = wrapText(texts[48], 16);
          }
          else if (gameMode == 3)
          {
            items.addElement(texts[39]);
            lines = wrapText(texts[49], 16);
          }
          else if (gameMode == 4)
          {
            if (levelNumber == 25)
            {
              items.addElement(texts[41]);
              lines = wrapText(texts[51], 16);
            }
            else
            {
              items.addElement(texts[40]);
              lines = wrapText(texts[50], 16);
            }
          }
        }
        // setupLevel fills board and wallFlags before redrawBoard paints them into the offscreen
        // buffer; the other order would paint the previous level.
        setupLevel();
        redrawBoard();
        needsRedraw = true;
        if (SoundPlayer.getMode() != 0)
        {
          SoundPlayer.setMode(2);
        }
      }
      // Select starts play; back returns to the grid.
      if ((pressedKeys & 0x10) != 0)
      {
        SoundPlayer.requestSound(0);
        nextScreen = 1;
      }
      else if ((pressedKeys & 0x80) != 0)
      {
        nextScreen = gameMode != 5 ? 4 : 5;
      }
      break;
    // Level clear: records progress, builds the result texts and saves once on entry.
    case 14:
      if (screenEntered)
      {
        textX = screenWidth - 196 >> 1;
        screenEntered = false;
        setSoftKeys(0, -1);
        optionValues[14] = 0;
        needsRedraw = true;
        if (gameMode == 5)
        {
          completedBefore = countCompleted(challengeStage + 1);
          saveData[levelNumber - 1 + 10] = 1;
          levelName = texts[44] + " " + (1 + selCol + selRow * 5);
          completedCount = countCompleted(challengeStage + 1);
        }
        else
        {
          // A saved time of 0 means unsolved, so a clear with all 30 seconds left is stored as 1
          // second; otherwise 30 - secondsLeft is stored, replacing any earlier time.
          if (secondsLeft == 30)
          {
            secondsLeft--;
          }
          completedBefore = countCompleted(0);
          saveData[levelNumber - 1 + 10] = (byte) (30 - secondsLeft);
          levelName = texts[29] + " " + columnLabels[selCol] + (selRow + 1);
          updateTotalTime();
          levelTime = saveData[10 + selCol + selRow * 5];
          maxLineWidth = textWidth(texts[42] + " l" + formatTime(levelTime));
          if (textWidth(texts[57] + " l" + formatTime(totalTime - levelTime)) > maxLineWidth)
          {
            maxLineWidth = textWidth(texts[57] + " l" + formatTime(totalTime - levelTime));
          }
          else if (textWidth(texts[43] + " l" + formatTime(totalTime)) > maxLineWidth)
          {
            maxLineWidth = textWidth(texts[43] + " l" + formatTime(totalTime));
          }
          maxLineWidth += 28;
          completedCount = countCompleted(0);
        }
        GameLoop.saveRecord(saveData);
      }
      navigateMenu(14, 2);
      // Finishing the 25th level of a set (24 before, 25 now) opens the ending pages instead: the
      // about text, plus for challenge stages 0 to 2 a message whose % is replaced by the next
      // stage's name.
      if (completedBefore == 24 && completedCount == 25)
      {
        items = new Vector();
        labels = new Vector();
        items.addElement(texts[7]);
        labels.addElement(texts[81]);
        if (gameMode == 5 && challengeStage != 3)
        {
          titleIndex = 23 + challengeStage + 1;
          items.addElement(texts[64]);
          int placeholderIndex = texts[65].indexOf("%");
          String string = texts[65].substring(0, placeholderIndex) + texts[titleIndex] + texts[65].substring(placeholderIndex + 1);
          labels.addElement(string);
        }
        else
        {
          titleIndex = 27;
        }
        lines = paginate(labels, items);
        pageCount = lines.size() / (linesPerPage + 1) - 1;
        pageIndex = 0;
        nextScreen = 16;
        labels = null;
        items = null;
      }
      else if (selectedOption == 0)
      {
        // Next level: moves one cell on, wrapping E5 to A1 and skipping a locked E5 for puzzles,
        // whose mode again follows the column.
        selCol++;
        if (selCol == 5)
        {
          selCol = 0;
          selRow++;
          if (selRow == 5)
          {
            selRow = 0;
          }
        }
        if (gameMode != 5)
        {
          if (selCol == 4 && selRow == 4 && completedCount < 24)
          {
            selCol = 0;
            selRow = 0;
          }
          gameMode = (byte) selCol;
        }
        pickBoardColors();
        nextScreen = 9;
      }
      else if (selectedOption == 1)
      {
        nextScreen = gameMode != 5 ? 4 : 5;
      }
      break;
    // Statistics: challenge levels done over all four stages, and the puzzle total time. The
    // singular text 44 is used for 1, and for 0 when languageIndex is 2; '|' in the text forces
    // line breaks in wrapText.
    case 20:
      if (screenEntered)
      {
        screenEntered = false;
        optionValues[20] = 0;
        setSoftKeys(0, 2);
        completedCount = countCompleted(1) + countCompleted(2) + countCompleted(3) + countCompleted(4);
        updateTotalTime();
        lines = wrapText(texts[32] + "|" + completedCount + " " + (completedCount != 1 && (completedCount != 0 || languageIndex != 2) ? texts[33] : texts[44]) + "| |" + texts[45] + " " + texts[34] + "|" + formatTime(totalTime) + "| ", 16);
        items = wrapText(texts[35] + " " + texts[31], 38);
      }
      navigateMenu(20, 2);
      if (selectedOption == 0)
      {
        nextScreen = 15;
      }
      else if (selectedOption == 1)
      {
        nextScreen = 21;
      }
      if ((pressedKeys & 0x80) != 0)
      {
        nextScreen = 15;
      }
      break;
    // Reset confirmation: option 1 clears all solve times and challenge flags, saves, and resets
    // the grid position.
    case 21:
      if (screenEntered)
      {
        screenEntered = false;
        optionValues[21] = 0;
        setSoftKeys(0, 2);
        items = wrapText(texts[35] + " " + texts[31] + ".|" + texts[20], 20);
      }
      navigateMenu(21, 2);
      if (selectedOption == 0)
      {
        nextScreen = 20;
      }
      else if (selectedOption == 1)
      {
        setCompletedLevels(0);
        GameLoop.saveRecord(saveData);
        challengeStage = 0;
        selCol = 0;
        selRow = 0;
        nextScreen = 20;
      }
      if ((pressedKeys & 0x80) != 0)
      {
        nextScreen = 20;
      }
      break;
    // Options: optional sound and vibration toggles first, then language, statistics and back; the
    // indices after the toggles shift by the two counts.
    case 15:
      if (screenEntered)
      {
        screenEntered = false;
        setSoftKeys(0, 2);
        items = null;
      }
      navigateMenu(15, 2 + soundOptionCount + vibrationOptionCount + 1);
      if (soundOptionCount != 0 && selectedOption == 0)
      {
        if (SoundPlayer.getMode() != 0)
        {
          SoundPlayer.setMode(0);
          saveData[0] = (byte) SoundPlayer.getMode();
        }
        else
        {
          SoundPlayer.setMode(1);
          saveData[0] = (byte) SoundPlayer.getMode();
          SoundPlayer.playTrack(0);
        }
        GameLoop.saveRecord(saveData);
        clearKeys();
      }
      if (vibrationOptionCount != 0 && selectedOption == soundOptionCount)
      {
        vibrationOn = !vibrationOn;
        // A short vibration confirms the new setting.
        vibrationTime = 32;
        saveData[1] = (byte) (vibrationOn ? 1 : 0);
        GameLoop.saveRecord(saveData);
        clearKeys();
      }
      if (selectedOption == soundOptionCount + vibrationOptionCount)
      {
        nextScreen = 3;
      }
      if (selectedOption == soundOptionCount + vibrationOptionCount + 1)
      {
        nextScreen = 20;
      }
      else if (selectedOption == 1 + soundOptionCount + vibrationOptionCount + 1)
      {
        nextScreen = 2;
      }
      if ((pressedKeys & 0x80) != 0)
      {
        nextScreen = 2;
      }
      break;
    case 10:
      if (screenEntered)
      {
        screenEntered = false;
        animTimer = 280;
        try
        {
          segaImage = Image.createImage("/sega.png");
        }
        catch (IOException ioexception)
        {

        }
        SoundPlayer.playTrack(0);
        setSoftKeys(-1, -1);
      }
      animTimer -= 8;
      if (animTimer <= 0)
      {
        // Reads the first 50 level titles into texts[83] onwards and leaves the stream open for
        // screen 11.
        loadText("/levs.txt", 50, 83, true, false);
        nextScreen = 11;
      }
      break;
    case 11:
      if (screenEntered)
      {
        screenEntered = false;
        animTimer = 240;
        segaImage = null;
        try
        {
          phoneImage = Image.createImage("/ifone.png");
        }
        catch (IOException ioexception)
        {

        }
      }
      animTimer -= 8;
      if (animTimer <= 0)
      {
        nextScreen = 19;
        // Reads the remaining 50 titles into texts[133] onwards and closes the stream.
        loadText("/levs.txt", 50, 133, false, true);
      }
      break;
    case 12:
      if (screenEntered)
      {
        screenEntered = false;
        setSoftKeys(-1, -1);
        SoundPlayer.playTrack(0);
        // The margin of screenWidth - 115 limits prompt lines to under 115 pixels; select then
        // opens the main menu and records that the title was passed.
        lines = wrapText(texts[27], screenWidth - 115);
      }
      if ((pressedKeys & 0x10) != 0)
      {
        fromTitle = true;
        nextScreen = 2;
        SoundPlayer.requestSound(0);
      }
      break;
    default:
      break;
    }
    // Must stay last: clears bits released during the tick and records the held set for the next
    // newKeyPresses.
    latchInput();
  }

  /**
   * Draws the current screen into the given Graphics, then the soft key labels. Several screens
   * redraw only what changes, relying on the previous frame's pixels staying on the screen.
   */
  public final void paint(Graphics canvasGraphics)
  {
    this.canvasGraphics = canvasGraphics;
    this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    // While a switch is pending the new screen's images and texts are not set up yet, so nothing
    // is drawn.
    if (nextScreen != screen)
    {
      return;
    }
    switch (screen)
    {
    case 0:
      return;
    case 1:
      drawPlayfield(canvasGraphics);
      break;
    case 2:
      drawBackdrop();
      // Starting at -3 puts the first item 21 pixels left of centre and each later one 7 pixels
      // further right.
      if (slideActive)
      {
        slideFrame = -3;
      }
      drawTitledPanel(texts[28], 10485760, false);
      drawY = row2Y;
      drawMenuItem(optionValues[2] == 0, texts[30]);
      drawMenuItem(optionValues[2] == 1, texts[29]);
      drawMenuItem(optionValues[2] == 2, texts[5]);
      drawMenuItem(optionValues[2] == 3, texts[6]);
      drawMenuItem(optionValues[2] == 4, texts[7]);
      drawMenuItem(optionValues[2] == 5, texts[8]);
      drawY += 4;
      drawMenuItem(optionValues[2] == 6, texts[9]);
      if (cheatFlags[0] == 1)
      {
        drawMenuItem(optionValues[2] == 7, "CHEATS");
      }
      break;
    case 3:
      drawHeader();
      drawY += 24;
      drawOptionItem(optionValues[3] == 0, "ENGLISH");
      drawOptionItem(optionValues[3] == 1, "FRANCkAIS");
      drawOptionItem(optionValues[3] == 2, "ITALIANO");
      drawOptionItem(optionValues[3] == 3, "DEUTSCH");
      drawOptionItem(optionValues[3] == 4, "ESPANfOL");
      drawY += 24;
      if (languageIndex > 0)
      {
        drawOptionItem(optionValues[3] == 5, texts[2]);
      }
      if (loadingFlag)
      {
        drawY = screenHeight >> 1;
        animFrame = 0;
        drawMenuItem(true, fromTitle ? texts[82] : "NOW LOADING...");
      }
      break;
    case 4:
    {
      // Full background only on entry; later frames redraw the grid cells and the selection with
      // drawY back at menuTop.
      if (needsRedraw)
      {
        drawBackdrop();
      }
      else
      {
        drawY = menuTop;
        animFrame++;
      }
      this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
      if (needsRedraw)
      {
        this.canvasGraphics.setColor(4139135);
        fillFrame(panelX - 6, row3Y - 2, panelWidth + 12, 4 * rowSpacing + 14 + 12);
        this.canvasGraphics.fillRect(2, drawY, screenWidth - 4, 22);
        this.canvasGraphics.setColor(15702048);
        this.canvasGraphics.fillRect(4, drawY + 2, screenWidth - 8, 18);
        this.canvasGraphics.setColor(15790320);
        fillFrame(panelX - 4, row3Y, panelWidth + 8, 4 * rowSpacing + 14 + 8);
      }
      this.canvasGraphics.setColor(4139135);
      for (int row = 0; row < 5; row++)
      {
        for (int col = 0; col < 5; col++)
        {
          // E5 is drawn only when more than 23 puzzles are done.
          if (col < 4 || row < 4 || completedCount > 23)
          {
            fillFrame(panelX - 2 + col * 3 * 14, row3Y + 2 + row * rowSpacing, 32, 18);
          }
        }
      }
      if ((animFrame & 0x4) == 0)
      {
        this.canvasGraphics.setColor(15702048);
        fillFrame(panelX - 2 + selCol * 3 * 14, row3Y + 2 + selRow * rowSpacing, 32, 18);
      }
      for (int row = 0; row < 5; row++)
      {
        for (int col = 0; col < 5; col++)
        {
          if (col < 4 || row < 4 || completedCount > 23)
          {
            drawText(panelX + col * 3 * 14, row3Y + 4 + row * rowSpacing, columnLabels[col] + (row + 1), 0);
            // A nonzero saved time puts the 28 by 14 mark from the font image's corner over the
            // cell.
            if (saveData[col + row * 5 + 10] > 0)
            {
              drawImageRegion(fontImage, panelX + col * 3 * 14, row3Y + 4 + row * rowSpacing, 28, 14, 0, 0);
            }
          }
        }
      }
      if (needsRedraw)
      {
        drawText(0, drawY + 4, texts[45], 1);
      }
      drawY = row3Y - 2 - 28;
      if (selCol == 0)
      {
        drawTitledPanelSized(texts[36], 4139135, maxTextWidth, hasWideText);
      }
      else if (selCol == 1)
      {
        drawTitledPanelSized(texts[37], 4139135, maxTextWidth, hasWideText);
      }
      else if (selCol == 2)
      {
        drawTitledPanelSized(texts[38], 4139135, maxTextWidth, hasWideText);
      }
      else if (selCol == 3)
      {
        drawTitledPanelSized(texts[39], 4139135, maxTextWidth, hasWideText);
      }
      else if (selCol == 4)
      {
        drawTitledPanelSized(selRow != 4 ? texts[40] : texts[41], 4139135, maxTextWidth, hasWideText);
      }
      drawImageRegion(fontImage, screenWidth >> 1, row3Y - 2 - 14, 28, 14, 266, 28);
      drawY = row8Y + 2;
      drawFramedText(texts[42] + " l" + formatTime(saveData[10 + selCol + selRow * 5]), 4139135, 2, maxLineWidth);
      if (needsRedraw)
      {
        drawY = row9Y + 2;
        drawFramedText(texts[43] + " l" + formatTime(totalTime), 4139135, 2, maxLineWidth);
      }
      needsRedraw = false;
      break;
    }
    case 5:
    {
      if (needsRedraw)
      {
        drawBackdrop();
      }
      else
      {
        drawY = menuTop;
        animFrame++;
      }
      this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
      if (needsRedraw)
      {
        this.canvasGraphics.setColor(4139135);
        fillFrame(panelX - 6, row3Y - 2, panelWidth + 12, 4 * rowSpacing + 14 + 12);
        this.canvasGraphics.fillRect(2, drawY, screenWidth - 4, 22);
        this.canvasGraphics.setColor(15724320);
        this.canvasGraphics.fillRect(4, drawY + 2, screenWidth - 8, 18);
        this.canvasGraphics.setColor(15790320);
        fillFrame(panelX - 4, row3Y, panelWidth + 8, 4 * rowSpacing + 14 + 8);
      }
      this.canvasGraphics.setColor(4139135);
      for (int row = 0; row < 5; row++)
      {
        for (int col = 0; col < 5; col++)
        {
          fillFrame(panelX - 2 + col * 3 * 14, row3Y + 2 + row * rowSpacing, 32, 18);
        }
      }
      if ((animFrame & 0x4) == 0)
      {
        this.canvasGraphics.setColor(15702048);
        fillFrame(panelX - 2 + selCol * 3 * 14, row3Y + 2 + selRow * rowSpacing, 32, 18);
      }
      for (int row = 0; row < 5; row++)
      {
        for (int col = 0; col < 5; col++)
        {
          // Challenges are numbered 1 to 25; single digits shift 7 pixels to stay centred in the
          // two-glyph cell.
          int value = row * 5 + col + 1;
          int shift = 0;
          if (value < 10)
          {
            shift = 7;
          }
          drawText(panelX + col * 3 * 14 + shift, row3Y + 4 + row * rowSpacing, "" + value, 0);
          if (saveData[value - 1 + 35 + 25 * challengeStage] != 0)
          {
            drawImageRegion(fontImage, panelX + col * 3 * 14, row3Y + 4 + row * rowSpacing, 28, 14, 0, 0);
          }
        }
      }
      if (needsRedraw)
      {
        fontRow = 48;
        drawText(0, drawY + 4, texts[30], 1);
        fontRow = 0;
        drawY = row3Y - 2 - 28;
        // Level title for the selected cell: texts 83 onwards hold 25 titles per stage.
        drawTitledPanel(texts[83 + challengeStage * 25 + selCol + selRow * 5], 4139135, false);
        drawImageRegion(fontImage, screenWidth >> 1, row3Y - 2 - 14, 28, 14, 266, 28);
        drawY = row9Y;
        drawTitledPanel(texts[23 + challengeStage], 4139135, false);
        // Stage arrows: previous when past stage 0, next when this stage is complete and another
        // follows.
        if (challengeStage > 0)
        {
          drawImageRegion(fontImage, panelX - 6 - 8, row8Y - 2, 22, 20, 328, 28);
        }
        if (completedCount == 25 && challengeStage < 3)
        {
          drawImageRegion(fontImage, screenWidth - (panelX - 6 - 8) - 22, row8Y - 2, 22, 20, 350, 28);
        }
        needsRedraw = false;
      }
      break;
    }
    case 6:
      if (needsRedraw)
      {
        drawPlayfield(canvasGraphics);
        needsRedraw = false;
      }
      else
      {
        animFrame++;
      }
      drawY = row3Y;
      this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
      this.canvasGraphics.setColor(4139135);
      fillFrame(6, drawY - 2, screenWidth - 12, 90);
      this.canvasGraphics.setColor(16777215);
      fillFrame(8, drawY, screenWidth - 16, 86);
      this.canvasGraphics.setColor(12114152);
      fillFrame(8, drawY + 24 - 7, screenWidth - 16, 52);
      fontRow = 48;
      drawY += 24;
      drawLine(gameMode != 5 ? texts[29] + " " + columnLabels[selCol] + (selRow + 1) : texts[44] + " " + (1 + selCol + selRow * 5));
      drawLine(texts[53]);
      drawY = row8Y;
      fontRow = 0;
      drawMenuItem(optionValues[6] == 0, texts[54]);
      drawMenuItem(optionValues[6] == 1, texts[55]);
      break;
    case 7:
      animFrame++;
      this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
      this.canvasGraphics.setColor(3278960);
      this.canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
      drawY = menuTop;
      drawTitledPanel(texts[19], 10485760, containsSpecialChar(texts[19]));
      drawY = row2Y;
      drawMenuItem(true, texts[4]);
      break;
    case 8:
      drawBackdrop();
      drawDialogBox(texts[9], lines.size(), 0, maxLineWidth + 16);
      drawLinesRange(0, lines.size());
      drawY += 24;
      drawMenuItem(optionValues[8] == 0, texts[17]);
      drawY += 4;
      drawMenuItem(optionValues[8] == 1, texts[18]);
      break;
    case 9:
    {
      if (needsRedraw)
      {
        drawPlayfield(this.canvasGraphics);
        needsRedraw = false;
      }
      else
      {
        animFrame++;
      }
      // Challenges show stage, number and title; puzzles show a framed card with the rule name and
      // the wrapped rule text.
      if (gameMode == 5)
      {
        drawY = boardTop + 120 - 48;
        drawTitledPanel(texts[23 + challengeStage], 4139135, containsSpecialChar(texts[23 + challengeStage]));
        drawY += 4;
        drawTitledPanel(texts[44] + " " + (1 + selCol + selRow * 5), 4139135, containsSpecialChar(texts[44]));
        drawY += 4;
        drawTitledPanel(texts[83 + challengeStage * 25 + selCol + selRow * 5], 4139135, containsSpecialChar(texts[83 + challengeStage * 25 + selCol + selRow * 5]));
      }
      else
      {
        drawY = screenHeight - 192 - 8 >> 1;
        this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        this.canvasGraphics.setColor(4139135);
        fillFrame(4, drawY - 6, screenWidth - 8, 184);
        this.canvasGraphics.setColor(16777215);
        fillFrame(6, drawY - 4, screenWidth - 12, 180);
        drawTitledPanel("n" + texts[45], 16711680, containsSpecialChar(texts[45]));
        drawY += 4;
        drawLine("m" + texts[29] + " n" + columnLabels[selCol] + (selRow + 1));
        fontRow = 48;
        drawY += 4;
        drawLine((String) items.elementAt(0));
        drawY += 16;
        drawScrolledLines(0, lines.size());
        fontRow = 0;
      }
      drawY = row9Y;
      // The prompt blinks; the blank string has one space per glyph so the panel keeps its width
      // while the text is hidden.
      if ((animFrame & 0x4) == 0)
      {
        drawTitledPanel(texts[27], 4139135, containsSpecialChar(texts[27]));
      }
      else
      {
        String blank = "";
        for (int blankIndex = 0; blankIndex < countGlyphs(texts[27]); blankIndex++)
        {
          blank = blank + " ";
        }
        drawTitledPanel(blank, 4139135, containsSpecialChar(texts[27]));
      }
      break;
    }
    case 10:
      // The splash picture is drawn once and dropped; later frames redraw only the bar, leaving
      // the picture on screen.
      if (segaImage != null)
      {
        fillScreen(16777215);
        this.canvasGraphics.drawImage(segaImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        segaImage = null;
      }
      // The three splash screens share one bar: 0 to 35 here, 35 to 65 on screen 11 and 65 to 100
      // on screen 19.
      drawProgressBar(35 - animTimer / 8);
      break;
    case 11:
      if (phoneImage != null)
      {
        fillScreen(16777215);
        this.canvasGraphics.drawImage(phoneImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        phoneImage = null;
      }
      drawProgressBar(65 - animTimer / 8);
      break;
    case 12:
      if (titleImage != null)
      {
        animFrame++;
        fillScreen(16777215);
        this.canvasGraphics.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        fontRow = 48;
        // The prompt blinks with animFrame bit 2.
        if ((animFrame & 0x4) == 0)
        {
          drawY = listTop;
          for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++)
          {
            drawText(3, drawY, (String) lines.elementAt(lineIndex), 0);
            drawY += 16;
          }
        }
        fontRow = 0;
      }
      break;
    case 13:
      animFrame++;
      fillScreen(1629951);
      canvasGraphics.drawImage(pcatImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      drawY = menuTop;
      drawTitledPanel(texts[19], 10485760, containsSpecialChar(texts[19]));
      drawY = row2Y;
      drawMenuItem(optionValues[13] == 0, texts[4]);
      drawY += 4;
      drawMenuItem(optionValues[13] == 1, texts[54]);
      drawY += 4;
      if (soundOptionCount != 0)
      {
        drawMenuItem(optionValues[13] == 2, SoundPlayer.getMode() == 0 ? texts[10] : texts[11]);
        drawY += 4;
      }
      drawMenuItem(optionValues[13] == 2 + soundOptionCount, texts[21]);
      drawY += 4;
      drawMenuItem(optionValues[13] == 3 + soundOptionCount, texts[22]);
      break;
    case 14:
      if (needsRedraw)
      {
        drawPlayfield(canvasGraphics);
        needsRedraw = false;
      }
      else
      {
        animFrame++;
      }
      if (gameMode == 5)
      {
        drawY = menuTop + 24;
        drawTitledPanel(texts[23 + challengeStage], 4139135, false);
        drawY = row3Y;
        this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        this.canvasGraphics.setColor(4139135);
        fillFrame(6, drawY - 2, screenWidth - 12, 90);
        this.canvasGraphics.setColor(16777215);
        fillFrame(8, drawY, screenWidth - 16, 86);
        this.canvasGraphics.setColor(12114152);
        fillFrame(8, drawY + 24 - 7, screenWidth - 16, 52);
        fontRow = 48;
        drawY += 24;
        drawLine(levelName);
        drawLine(texts[56]);
        fontRow = 0;
      }
      else
      {
        drawY = menuTop;
        this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        this.canvasGraphics.setColor(4139135);
        fillFrame(6, drawY - 2, screenWidth - 12, 90);
        this.canvasGraphics.setColor(16777215);
        fillFrame(8, drawY, screenWidth - 16, 86);
        this.canvasGraphics.setColor(12114152);
        fillFrame(8, drawY + 24 - 7, screenWidth - 16, 52);
        fontRow = 48;
        drawY += 24;
        drawLine(levelName);
        drawLine(texts[56]);
        drawY += 26;
        fontRow = 0;
        this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawFramedText(texts[42] + " l" + formatTime(levelTime), 4139135, 2, maxLineWidth);
        drawFramedText(texts[57] + " l" + formatTime(totalTime - levelTime), 4139135, 2, maxLineWidth);
        drawFramedText(texts[43] + " l" + formatTime(totalTime), 15702048, 2, maxLineWidth);
      }
      // The menu is left out when the ending pages are about to open.
      if (completedBefore != 24 || completedCount != 25)
      {
        drawY = row8Y;
        drawMenuItem(optionValues[14] == 0, texts[1]);
        drawMenuItem(optionValues[14] == 1, texts[55]);
      }
      break;
    case 15:
    {
      drawAltBackdrop();
      drawTitledPanel(texts[5], 41008, false);
      this.canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
      this.canvasGraphics.setColor(2127416);
      fillFrame(8, drawY, screenWidth - 16, linesPerPage * 24);
      drawY += 24;
      if (soundOptionCount != 0)
      {
        drawOptionItem(optionValues[15] == 0, SoundPlayer.getMode() == 0 ? texts[10] : texts[11]);
      }
      if (vibrationOptionCount != 0)
      {
        drawOptionItem(optionValues[15] == soundOptionCount, !vibrationOn ? texts[12] : texts[13]);
      }
      drawOptionItem(optionValues[15] == soundOptionCount + vibrationOptionCount, texts[14]);
      drawOptionItem(optionValues[15] == soundOptionCount + vibrationOptionCount + 1, texts[31]);
      drawY += 4;
      drawOptionItem(optionValues[15] == soundOptionCount + vibrationOptionCount + 1 + 1, texts[2]);
      break;
    }
    case 16:
      drawPageList(canvasGraphics);
      break;
    case 17:
      drawBackdrop();
      drawTitledPanel(texts[16], 128, false);
      drawY = row2Y;
      drawMenuItem(optionValues[17] == 0, texts[17]);
      drawY += 4;
      drawMenuItem(optionValues[17] == 1, texts[18]);
      break;
    case 18:
      drawCheatsMenu();
      break;
    case 19:
      if (stImage != null)
      {
        fillScreen(2718719);
        this.canvasGraphics.drawImage(stImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        stImage = null;
      }
      drawProgressBar(100 - animTimer / 8);
      break;
    case 20:
      drawHeader();
      drawY += 5;
      for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++)
      {
        // A line followed by a blank line is right-aligned, which puts the count line and the time
        // line against the right edge under their labels.
        if (lineIndex + 1 < lines.size() && ((String) lines.elementAt(lineIndex + 1)).trim().length() == 0)
        {
          drawText(10, drawY, (String) lines.elementAt(lineIndex), 2);
        }
        else
        {
          drawText(10, drawY, (String) lines.elementAt(lineIndex), 0);
        }
        drawY += 16;
      }
      drawOptionItem(optionValues[20] == 0, texts[2]);
      drawOptionItem(optionValues[20] == 1, (String) items.elementAt(0));
      // Later lines of a wrapped option are drawn 4 pixels closer so they read as one entry.
      for (int itemIndex = 1; itemIndex < items.size(); itemIndex++)
      {
        drawY -= 4;
        drawOptionItem(false, (String) items.elementAt(itemIndex));
      }
      break;
    case 21:
      drawHeader();
      drawY += 24;
      for (int itemIndex = 0; itemIndex < items.size(); itemIndex++)
      {
        drawText(0, drawY, (String) items.elementAt(itemIndex), 1);
        drawY += 16;
      }
      drawY += 24;
      drawOptionItem(optionValues[21] == 0, texts[17]);
      drawOptionItem(optionValues[21] == 1, texts[18]);
      break;
    case 22:
      drawBackdrop();
      drawDialogBox(texts[21], lines.size(), 0, maxLineWidth + 16);
      drawLinesRange(0, lines.size());
      drawY += 24;
      drawMenuItem(optionValues[22] == 0, texts[17]);
      drawY += 4;
      drawMenuItem(optionValues[22] == 1, texts[18]);
      break;
    default:
      break;
    }
    // Soft key labels use glyph row 48 except on the board screens.
    if (screen != 1 && screen != 9 && screen != 6 && screen != 14)
    {
      fontRow = 48;
    }
    // A null text means no language is loaded yet; the right label uses align 2 to sit against the
    // right edge.
    if (leftSoftKey != -1)
    {
      drawText(1, screenHeight - 14, texts[leftSoftKey] == null ? "OK" : texts[leftSoftKey], 0);
    }
    if (rightSoftKey != -1)
    {
      drawText(1, screenHeight - 14, texts[rightSoftKey] == null ? "OK" : texts[rightSoftKey], 2);
    }
    fontRow = 0;
  }

  /**
   * Draws a string with the 14-pixel bitmap font. Align 0 starts at x, 1 centres on the screen
   * with x as an offset, 2 ends the text x pixels from the right edge, 4 centres on x. Spaces and
   * other codes up to 32 only advance.
   */
  private void drawText(int x, int y, String text, int align)
  {
    if (text == null)
    {
      return;
    }
    int length = text.length();
    char[] chars = text.toCharArray();
    int width = textWidth(text);
    if (align == 1)
    {
      x += screenWidth - width >> 1;
    }
    else if (align == 2)
    {
      x = screenWidth - x - width;
    }
    else if (align == 4)
    {
      x -= width >> 1;
    }
    for (int index = 0; index < length; index++)
    {
      int code;
      // Glyph column: code - 13, minus 5 more above 49, then minus 28, and columns from 28 on move
      // to the second 14-pixel row. 'A' (65) gives 52, then 47, then column 19 of row 0; '0' (48)
      // gives column 7.
      if ((code = chars[index]) > 32)
      {
        if (code < 102)
        {
          code++;
          code -= 14;
          if (code > 49)
          {
            code -= 5;
          }
          int tileY = fontRow;
          code -= 28;
          if (code >= 28)
          {
            code -= 28;
            tileY += 14;
          }
          canvasGraphics.setClip(x, y, 14, 14);
          canvasGraphics.drawImage(fontImage, x - code * 14, y - tileY, Graphics.TOP | Graphics.LEFT);
          // '.' and ',' advance only 6 pixels, matching measureText.
          if (chars[index] == '.' || chars[index] == ',')
          {
            x -= 8;
          }
        }
        else
        {
          // codes from 102 are accents and control marks, drawn without advancing
          x -= 14;
          // Codes 102 to 106 draw a mark above the previous glyph and 107 one below it.
          if (code == 102)
          {
            drawImageRegion(fontImage, x + 3, y - 4, 10, 4, 394, fontRow);
          }
          else if (code == 103)
          {
            drawImageRegion(fontImage, x + 3, y - 2, 10, 2, 394, 4 + fontRow);
          }
          else if (code == 104)
          {
            drawImageRegion(fontImage, x + 2, y - 4, 10, 4, 394, 8 + fontRow);
          }
          else if (code == 105)
          {
            drawImageRegion(fontImage, x + 2, y - 4, 10, 4, 394, 12 + fontRow);
          }
          else if (code == 106)
          {
            drawImageRegion(fontImage, x, y - 4, 10, 4, 394, 16 + fontRow);
          }
          else if (code == 107)
          {
            drawImageRegion(fontImage, x + 2, y + 12, 10, 6, 394, 20 + fontRow);
          }
          // 108 paints a 70-pixel black strip from the current position, five glyphs wide, behind
          // what follows; 109 to 111 change the glyph row for the rest of the string; 112 pulls
          // later glyphs 21 pixels back.
          if (code == 108)
          {
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            canvasGraphics.setColor(0, 0, 0);
            canvasGraphics.fillRect(x + 14, y, 70, 14);
          }
          else if (code == 109)
          {
            fontRow = 76;
          }
          else if (code == 110)
          {
            fontRow = 104;
          }
          else if (code == 111)
          {
            fontRow = 104;
          }
          else if (code == 112)
          {
            x -= 7 * 3;
          }
        }
      }
      x += 14;
    }
  }

  /**
   * Draws digits from the large 14 by 20 row at y 28; ':' becomes glyph 10 and advances 6 pixels
   * less.
   */
  private void drawDigits(Graphics canvasGraphics, int x, int y, String digits)
  {
    int length = digits.length();
    char[] chars = digits.toCharArray();
    for (int index = 0; index < length; index++)
    {
      int value = chars[index];
      value -= 48;
      canvasGraphics.setClip(x, y, 14, 20);
      canvasGraphics.drawImage(fontImage, x - value * 14, y - 28, Graphics.TOP | Graphics.LEFT);
      x += 14;
      if (value == 10)
      {
        x -= 8;
      }
    }
  }

  private void fillScreen(int color)
  {
    canvasGraphics.setColor(color);
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Menu picture over a solid fill, with drawY reset to menuTop; it also advances animFrame.
   */
  private void drawBackdrop()
  {
    animFrame++;
    fillScreen(9226460);
    drawImageRegion(menuBackground, 0, 0, screenWidth, screenHeight, 0, 0);
    drawY = menuTop;
  }

  /**
   * Same as drawBackdrop with a different fill behind the picture.
   */
  private void drawAltBackdrop()
  {
    animFrame++;
    fillScreen(10017169);
    drawImageRegion(menuBackground, 0, 0, screenWidth, screenHeight, 0, 0);
    drawY = menuTop;
  }

  /**
   * A 220-pixel bar centred near the bottom; percent 50 fills 110 pixels.
   */
  private void drawProgressBar(int percent)
  {
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    canvasGraphics.setColor(128);
    canvasGraphics.fillRect((screenWidth >> 1) - 110 - 2, screenHeight - 2 - 4 - 4, 224, 6);
    canvasGraphics.setColor(4139135);
    canvasGraphics.fillRect((screenWidth >> 1) - 110, screenHeight - 2 - 2 - 4, 220, 2);
    canvasGraphics.setColor(15702048);
    canvasGraphics.fillRect((screenWidth >> 1) - 110, screenHeight - 2 - 2 - 4, percent * 220 / 100, 2);
  }

  /**
   * Draws one menu bar at drawY with end pieces from the font image, highlighted and blinking when
   * selected, plus the fire animation beside it except on the clear and failure screens, then
   * moves drawY down 24.
   */
  private void drawMenuItem(boolean selected, String text)
  {
    int offset = 0;
    if (slideActive)
    {
      offset = slideFrame * 14 >> 1;
      slideFrame++;
    }
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    fontRow = 0;
    if (selected && (animFrame & 0x4) == 0)
    {
      canvasGraphics.setColor(15702048);
      canvasGraphics.fillRect(offset + textX + 4, drawY - 4, screenWidth - (textX << 1) - 4 - 12, 21);
      drawImageRegion(fontImage, offset + textX, drawY - 4, 4, 21, 376, 27);
      drawImageRegion(fontImage, offset + screenWidth - textX - 12, drawY - 4, 12, 21, 380, 27);
    }
    else
    {
      canvasGraphics.setColor(4139135);
      canvasGraphics.fillRect(offset + textX + 4, drawY - 4, screenWidth - (textX << 1) - 4 - 12, 21);
      drawImageRegion(fontImage, offset + textX, drawY - 4, 4, 21, 392, 27);
      drawImageRegion(fontImage, offset + screenWidth - textX - 12, drawY - 4, 12, 21, 396, 27);
    }
    drawText(offset, drawY, text, 1);
    if (selected && screen != 14 && screen != 6)
    {
      fireFrame++;
      if (fireFrame >= 6)
      {
        fireFrame = 0;
      }
      drawImageRegion(fireImage, offset + textX - 37, drawY - 4 + 10 - 13, 37, 26, 0, 26 * (fireFrame >> 1));
    }
    drawY += 24;
  }

  private void drawLine(String line)
  {
    drawText(0, drawY, line, 1);
    drawY += 24;
  }

  /**
   * Draws up to count lines from start, skipping indices past the end.
   */
  private void drawLinesRange(int start, int count)
  {
    for (int offset = 0; offset < count; offset++)
    {
      if (start + offset < lines.size())
      {
        drawLine((String) lines.elementAt(start + offset));
      }
    }
  }

  /**
   * Like drawLinesRange with 16-pixel spacing and glyph row 76, which it leaves set.
   */
  private void drawScrolledLines(int start, int count)
  {
    fontRow = 76;
    for (int offset = 0; offset < count; offset++)
    {
      if (start + offset < lines.size())
      {
        drawText(0, drawY, (String) lines.elementAt(start + offset), 1);
        drawY += 16;
      }
    }
  }

  /**
   * Splits text into lines narrower than screenWidth - margin by measureText. Breaks fall at
   * spaces; '~' forces a line end and '|' ends a line when the text up to it fits; the break
   * character is dropped. A word wider than the limit stays whole on its own line. With a
   * 240-pixel screen and margin 30, lines stay under 210 pixels, at most 14 glyphs. maxLineWidth
   * ends as the widest line.
   */
  private Vector wrapText(String text, int margin)
  {
    int startIndex = 0;
    Vector result = new Vector();
    for (maxLineWidth = 0; startIndex < text.length();)
    {
      String substring = text.substring(startIndex);
      int breakPos = 0;
      int lastSpace = 0;
      int width = measureText(substring, breakPos);
      while (width < screenWidth - margin)
      {
        // lastSpace keeps the last break that still fitted; 0 means cut at breakPos instead.
        lastSpace = breakPos;
        breakPos = findWordBreak(substring, breakPos + 1);
        width = measureText(substring, breakPos);
        // No further break: take the rest when it is one word or fits, otherwise fall back to
        // lastSpace.
        if (breakPos == -1)
        {
          breakPos = substring.length();
          width = measureText(substring, breakPos);
          if (lastSpace == 0)
          {
            break;
          }
          if (width >= screenWidth - margin)
          {
            continue;
          }
        }
        else if (substring.charAt(breakPos) != '~')
        {
          if (substring.charAt(breakPos) != '|')
          {
            continue;
          }
          if (width >= screenWidth - margin)
          {
            break;
          }
        }
        // Reached for '~', for a '|' that fits and for a remainder that fits.
        lastSpace = 0;
        break;
      }
      int lineWidth;
      if (lastSpace == 0)
      {
        lineWidth = textWidth(substring.substring(0, breakPos));
        result.addElement(substring.substring(0, breakPos));
        // Adding 1 skips the break character.
        startIndex += breakPos + 1;
      }
      else
      {
        lineWidth = textWidth(substring.substring(0, lastSpace));
        result.addElement(substring.substring(0, lastSpace));
        startIndex += lastSpace + 1;
      }
      if (lineWidth > maxLineWidth)
      {
        maxLineWidth = lineWidth;
      }
    }
    return result;
  }

  /**
   * Pixel width of the first length characters: 14 per glyph below 'f', 6 for '.' and ',', nothing
   * for marks and control codes, plus 1. "A.B" gives 14 + 6 + 14 + 1 = 35.
   */
  private static int measureText(String text, int length)
  {
    char[] chars = text.toCharArray();
    int width = 0;
    for (int index = 0; index < length; index++)
    {
      if (chars[index] < 'f')
      {
        width += 14;
        if (chars[index] == '.' || chars[index] == ',')
        {
          width -= 8;
        }
      }
    }
    width++;
    return width;
  }

  /**
   * Counts glyph characters (those below 'f') without the narrow-punctuation rule.
   */
  private static int countGlyphs(String text)
  {
    int count = 0;
    for (int index = 0; index < text.length(); index++)
    {
      if (text.charAt(index) < 'f')
      {
        count++;
      }
    }
    return count;
  }

  private int textWidth(String text)
  {
    return measureText(text, text.length());
  }

  /**
   * True for the mark codes 'f' to 'k' and for codes above 'n'; 'l', 'm' and 'n' do not count.
   * Panels grow 5 pixels upward for these.
   */
  private static boolean containsSpecialChar(String text)
  {
    int length = text.length();
    char[] chars = text.toCharArray();
    for (int index = 0; index < length; index++)
    {
      if (chars[index] > 'e' && chars[index] < 'l' || chars[index] > 'n')
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Index of the next space, '~' or '|' from start, or -1.
   */
  private static int findWordBreak(String text, int start)
  {
    for (; start < text.length(); start++)
    {
      char ch;
      if ((ch = text.charAt(start)) == ' ' || ch == '~' || ch == '|')
      {
        return start;
      }
    }
    return -1;
  }

  /**
   * Builds paged content: each body is wrapped, tidied, padded to whole pages, and its title is
   * inserted before every page, so pages start linesPerPage + 1 entries apart.
   */
  private Vector paginate(Vector bodies, Vector titles)
  {
    Vector result = new Vector();
    for (int bodyIndex = 0; bodyIndex < bodies.size(); bodyIndex++)
    {
      Vector wrapped = wrapText((String) bodies.elementAt(bodyIndex), 20);
      int changed = 1;
      while (changed == 1)
      {
        changed = 0;
        int lineIndex = 0;
        while (lineIndex < wrapped.size() && changed != 1)
        {
          // Blank lines at the top of a page are dropped.
          while (((String) wrapped.elementAt(lineIndex)).trim().length() == 0)
          {
            wrapped.removeElementAt(lineIndex);
            changed = 1;
          }
          // If a page would end with a blank line followed by one text line, a blank is inserted
          // so that line starts the next page with its paragraph. Any change restarts the scan
          // from the top.
          if (changed != 1 && wrapped.size() > lineIndex + linesPerPage && ((String) wrapped.elementAt(lineIndex + linesPerPage - 2)).trim().length() == 0 && ((String) wrapped.elementAt(lineIndex + linesPerPage - 1)).trim().length() != 0)
          {
            wrapped.insertElementAt("", lineIndex + linesPerPage - 1);
            changed = 1;
          }
          lineIndex += linesPerPage;
        }
      }
      int remainder;
      // Pads the last page with empty lines; with 10 lines per page, 23 lines get 7 more.
      if ((remainder = wrapped.size() % linesPerPage) != 0)
      {
        for (int padding = 0; padding < linesPerPage - remainder; padding++)
        {
          wrapped.addElement("");
        }
      }
      for (int index = 0; index < wrapped.size(); index++)
      {
        if (index % linesPerPage == 0)
        {
          result.addElement(titles.elementAt(bodyIndex));
        }
        result.addElement(wrapped.elementAt(index));
      }
    }
    return result;
  }

  /**
   * Pointer glyph at x 14 when selected, text from x 28, then 24 pixels down.
   */
  private void drawOptionItem(boolean selected, String text)
  {
    if (selected)
    {
      drawImageRegion(fontImage, 14, drawY - 2, 14, 20, 154, 28);
    }
    drawText(28, drawY, text, 0);
    drawY += 24;
  }

  private void drawTitledPanel(String text, int color, boolean hasSpecial)
  {
    drawTitledPanelSized(text, color, measureText(text, text.length()), hasSpecial);
  }

  /**
   * Coloured panel textWidth + 28 wide, centred and clamped to the screen, with a white inner area
   * of textWidth + 12, then the text in glyph row 48. drawY moves down 24.
   */
  private void drawTitledPanelSized(String text, int color, int textWidth, boolean hasSpecial)
  {
    int extraHeight = 0;
    if (containsSpecialChar(text) || hasSpecial)
    {
      extraHeight = 5;
    }
    int panelWidth = textWidth + 28;
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    canvasGraphics.setColor(color);
    if (screenWidth - panelWidth < 0)
    {
      fillFrame(0, drawY - 2 - extraHeight, screenWidth, 18 + extraHeight);
    }
    else
    {
      fillFrame(screenWidth - panelWidth >> 1, drawY - 2 - extraHeight, panelWidth, 18 + extraHeight);
    }
    canvasGraphics.setColor(16777215);
    int innerX;
    if ((innerX = (screenWidth - textWidth >> 1) - 6) < 0)
    {
      fillFrame(4, drawY - extraHeight, screenWidth - 8, 14 + extraHeight);
    }
    else
    {
      fillFrame(innerX, drawY - extraHeight, textWidth + 12, 14 + extraHeight);
    }
    fontRow = 48;
    drawText(0, drawY, text, 1);
    fontRow = 0;
    drawY += 24;
  }

  /**
   * Reads count lines into texts[startIndex] onwards. open starts a new stream and close ends it,
   * so a file can be read over several calls through dataStream. Any exception ends the read
   * silently, leaving later entries as they were.
   */
  private void loadText(String resourcePath, int count, int startIndex, boolean open, boolean close)
  {
    hasWideText = false;
    try
    {
      if (open)
      {
        InputStream inputStream = getClass().getResourceAsStream(resourcePath);
        dataStream = new DataInputStream(inputStream);
      }
      for (int index = 0; index < count; index++)
      {
        texts[index + startIndex] = readLine(dataStream);
        // texts[81] gets the version in place of '%'.
        if (index + startIndex == 81)
        {
          if (version == null)
          {
            version = "N/A";
          }
          int placeholderIndex = texts[81].indexOf("%");
          texts[81] = texts[81].substring(0, placeholderIndex) + version + texts[81].substring(placeholderIndex + 1);
          // On screens narrower than this 17-character sample needs (223 pixels plus 20, so under
          // 243), the four characters starting at the second WWW are cut from the about text.
          if (textWidth("WWW.GAMES.EXAMPLE") > screenWidth - 20)
          {
            int wwwIndex;
            if ((wwwIndex = texts[81].indexOf("WWW", texts[81].indexOf("WWW") + 3)) != -1)
            {
              texts[81] = texts[81].substring(0, wwwIndex) + texts[81].substring(wwwIndex + 4);
            }
          }
        }
        else if (index + startIndex == 41)
        {
          // Once texts 36 to 41 exist, their greatest width is recorded for the level-select
          // panel.
          for (int textIndex = 36; textIndex <= 41; textIndex++)
          {
            int width;
            if ((width = measureText(texts[textIndex], texts[textIndex].length())) > maxTextWidth)
            {
              maxTextWidth = width;
            }
          }
        }
      }
      if (close)
      {
        dataStream.close();
      }
    }
    catch (Exception ok)
    {

    }
  }

  /**
   * Two frames, white and then colour, sized to textWidth (-1 measures the text plus 28).
   * alignMode 2 right-aligns the text in the box, since drawText's align 2 mirrors the box's left
   * edge onto its right. drawY moves down 22.
   */
  private void drawFramedText(String text, int color, int alignMode, int textWidth)
  {
    if (textWidth == -1)
    {
      textWidth = measureText(text, text.length()) + 28;
    }
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    canvasGraphics.setColor(16777215);
    fillFrame((screenWidth - textWidth >> 1) - 8, drawY - 6, textWidth + 16, 26);
    canvasGraphics.setColor(color);
    fillFrame((screenWidth - textWidth >> 1) - 4, drawY - 2, textWidth + 8, 18);
    if (alignMode == 2)
    {
      drawText(screenWidth - textWidth >> 1, drawY, text, 2);
    }
    else
    {
      drawText(0, drawY, text, 1);
    }
    drawY += 22;
  }

  /**
   * Option 1 is drawn as three bars that highlight together and describe the current preset.
   */
  private void drawCheatsMenu()
  {
    drawBackdrop();
    drawY = menuTop;
    drawTitledPanel("CHEATS", 10485760, false);
    drawY = row2Y;
    drawMenuItem(optionValues[18] == 0, cheatFlags[1] == 0 ? "TIMER ON" : "TIMER OFF");
    drawY += 4;
    if (cheatFlags[2] == 0)
    {
      drawMenuItem(optionValues[18] == 1, "ALL");
      drawMenuItem(optionValues[18] == 1, "PROGRESS");
      drawMenuItem(optionValues[18] == 1, "UNCHANGED");
    }
    else if (cheatFlags[2] == 1)
    {
      drawMenuItem(optionValues[18] == 1, "ALL");
      drawMenuItem(optionValues[18] == 1, "LEVELS");
      drawMenuItem(optionValues[18] == 1, "UNPLAYED");
    }
    else if (cheatFlags[2] == 2)
    {
      drawMenuItem(optionValues[18] == 1, "24");
      drawMenuItem(optionValues[18] == 1, "CHALLENGES");
      drawMenuItem(optionValues[18] == 1, "COMPLETED");
    }
    else if (cheatFlags[2] == 3)
    {
      drawMenuItem(optionValues[18] == 1, "24 NORMAL");
      drawMenuItem(optionValues[18] == 1, "PUZZLES");
      drawMenuItem(optionValues[18] == 1, "COMPLETED");
    }
    else if (cheatFlags[2] == 4)
    {
      drawMenuItem(optionValues[18] == 1, "24 HARD");
      drawMenuItem(optionValues[18] == 1, "PUZZLES");
      drawMenuItem(optionValues[18] == 1, "COMPLETED");
    }
    else if (cheatFlags[2] == 5)
    {
      drawMenuItem(optionValues[18] == 1, "24 SPECIAL");
      drawMenuItem(optionValues[18] == 1, "PUZZLES");
      drawMenuItem(optionValues[18] == 1, "COMPLETED");
    }
    else if (cheatFlags[2] == 6)
    {
      drawMenuItem(optionValues[18] == 1, "24 MANIA");
      drawMenuItem(optionValues[18] == 1, "PUZZLES");
      drawMenuItem(optionValues[18] == 1, "COMPLETED");
    }
    drawY += 4;
    drawMenuItem(optionValues[18] == 2, cheatFlags[3] == 0 ? "\\ KEY OFF" : "\\ EFIGS");
    drawY += 4;
    drawMenuItem(optionValues[18] == 3, cheatFlags[4] == 0 ? "` KEY OFF" : "` SKIP");
  }

  /**
   * Options-style backdrop with a panel tall enough for linesPerPage + 1 rows.
   */
  private void drawHeader()
  {
    drawAltBackdrop();
    canvasGraphics.setColor(2127416);
    fillFrame(8, drawY, screenWidth - 16, (linesPerPage + 1) * 24);
  }

  /**
   * MMeSS with two digits each; 75 gives "01e15". readLine turns ':' in the text files into 'e',
   * so this uses the same glyph.
   */
  private static String formatTime(int seconds)
  {
    int minutes = seconds / 60;
    int rest = seconds - minutes * 60;
    int minuteTens = minutes / 10;
    int minuteUnits = minutes - minuteTens * 10;
    int secondTens = rest / 10;
    return minuteTens + "" + minuteUnits + "e" + secondTens + (rest - secondTens * 10);
  }

  private void showMessage(String text, int lineCount, int gapCount)
  {
    drawDialogBox(text, lineCount, gapCount, screenWidth);
  }

  /**
   * Title panel, then a box for lineCount lines of 24 pixels plus gapCount gaps of 4, (lines - 1)
   * * 24 + gaps * 4 + 19 high, centred and about boxWidth wide. drawY ends at the first line and
   * glyph row 48 stays set.
   */
  private void drawDialogBox(String text, int lineCount, int gapCount, int boxWidth)
  {
    drawY += 4;
    drawTitledPanel(text, 128, false);
    fontRow = 48;
    drawY += 4;
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    int dialogHeight = (lineCount - 1) * 24 + gapCount * 4 + 14 + 5;
    int paddingXTotal;
    if ((paddingXTotal = screenWidth - boxWidth) < 0)
    {
      paddingXTotal = 0;
    }
    canvasGraphics.setColor(128);
    fillFrame(paddingXTotal / 2 + 6, drawY - 2, screenWidth - 12 - paddingXTotal, dialogHeight + 8);
    canvasGraphics.setColor(16775103);
    fillFrame(paddingXTotal / 2 + 8, drawY, screenWidth - 16 - paddingXTotal, dialogHeight + 4);
    drawY += 5;
  }

  /**
   * Draws the page's title entry and its lines; help pages 0 to 2 (titleIndex 66) add a small
   * diagram of an icon and arrows drawn with lines.
   */
  private void drawPageList(Graphics canvasGraphics)
  {
    drawBackdrop();
    showMessage((String) lines.elementAt(pageIndex * (linesPerPage + 1)), linesPerPage, 0);
    drawLinesRange(pageIndex * (linesPerPage + 1) + 1, linesPerPage);
    if (titleIndex == 66)
    {
      switch (pageIndex)
      {
      case 0:
        drawY = menuTop + 8 + (linesPerPage - 1) * 24 + 14;
        drawImageRegion(fontImage, screenWidth / 4, drawY, 20, 20, 408, 0);
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(128);
        for (int lineOffset = 0; lineOffset < 2; lineOffset++)
        {
          canvasGraphics.drawLine(screenWidth / 4 + 20, drawY + 10 - lineOffset, 3 * screenWidth / 4, drawY + 10 - lineOffset);
          canvasGraphics.drawLine(3 * screenWidth / 4 - 10, drawY - lineOffset, 3 * screenWidth / 4, drawY + 10 - lineOffset);
          canvasGraphics.drawLine(3 * screenWidth / 4 - 10, drawY + 20 - lineOffset, 3 * screenWidth / 4, drawY + 10 - lineOffset);
        }
        break;
      case 1:
        drawY = menuTop + 8 + (linesPerPage - 1) * 24 + 14 - 10;
        drawImageRegion(fontImage, screenWidth / 4, drawY, 20, 20, 408, 0);
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(128);
        for (int lineOffset = 0; lineOffset < 2; lineOffset++)
        {
          canvasGraphics.drawLine(screenWidth / 4 + 20, drawY + 10 - lineOffset, 3 * screenWidth / 4 - 20, drawY + 10 - lineOffset);
          canvasGraphics.drawLine(3 * screenWidth / 4 + lineOffset, drawY, 3 * screenWidth / 4 + lineOffset, drawY + 20);
          canvasGraphics.drawLine(3 * screenWidth / 4 - 20 + lineOffset, drawY + 10, 3 * screenWidth / 4 - 20 + lineOffset, drawY + 10 + 20);
          canvasGraphics.drawLine(3 * screenWidth / 4 - 20 - 10 + lineOffset, drawY + 20, 3 * screenWidth / 4 - 20 + lineOffset, drawY + 10 + 20);
          canvasGraphics.drawLine(3 * screenWidth / 4 - 10 + lineOffset, drawY + 20, 3 * screenWidth / 4 - 20 + lineOffset, drawY + 10 + 20);
        }
        break;
      case 2:
        drawY = menuTop + 8 + (linesPerPage - 1) * 24 + 14 - 10;
        drawImageRegion(fontImage, screenWidth / 4, drawY, 20, 20, 408, 0);
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(128);
        for (int lineOffset = 0; lineOffset < 2; lineOffset++)
        {
          canvasGraphics.drawLine(screenWidth / 4 + 20, drawY + 10 - lineOffset, 3 * screenWidth / 4 - 20, drawY + 10 - lineOffset);
          canvasGraphics.drawLine(3 * screenWidth / 4 - 20 + lineOffset, drawY + 10, 3 * screenWidth / 4 - 20 + lineOffset, drawY + 10 + 20);
          canvasGraphics.drawLine(3 * screenWidth / 4 - 20 - 10 + lineOffset, drawY + 20, 3 * screenWidth / 4 - 20 + lineOffset, drawY + 10 + 20);
          canvasGraphics.drawLine(3 * screenWidth / 4 - 10 + lineOffset, drawY + 20, 3 * screenWidth / 4 - 20 + lineOffset, drawY + 10 + 20);
        }
        drawImageRegion(fontImage, 3 * screenWidth / 4 - 20 - 6, drawY + 2, 20, 20, 408, 20);
        break;
      default:
        break;
      }
    }
    fontRow = 0;
  }

  /**
   * Two overlapping rectangles give a box with 2-pixel notched corners.
   */
  private void fillFrame(int x, int y, int w, int h)
  {
    canvasGraphics.fillRect(x + 2, y, w - 4, h);
    canvasGraphics.fillRect(x, y + 2, w, h - 4);
  }

  /**
   * Filled notched box with a 1-pixel edge on the top and left.
   */
  private void drawBorderedRect(int x, int y, int w, int h, int fillColor, int borderColor)
  {
    canvasGraphics.setColor(fillColor);
    fillFrame(x, y, w, h);
    canvasGraphics.setColor(borderColor);
    canvasGraphics.fillRect(x + 2, y, w - 4 + 1, 1);
    canvasGraphics.fillRect(x, y + 2, 1, h - 4 + 1);
  }

  /**
   * Filled notched box with a 1-pixel edge on the bottom and right and a corner dot, the opposite
   * shading to drawBorderedRect.
   */
  private void drawBoxOutline(int x, int y, int w, int h, int fillColor, int borderColor)
  {
    canvasGraphics.setColor(fillColor);
    fillFrame(x, y, w, h);
    canvasGraphics.setColor(borderColor);
    canvasGraphics.fillRect(x + 2, y + h, w - 4, 1);
    canvasGraphics.fillRect(x + w, y + 2, 1, h - 4);
    canvasGraphics.fillRect(x + w - 2, y + h - 2, 1, 1);
  }

  /**
   * Draws one ring from seven background-image pieces scaled by the ring sizes, shifted by
   * ringScroll half as far right as up.
   */
  private void drawRings(int cellX, int offsetX, int cellY, int offsetY)
  {
    int baseX = cellX + offsetX;
    int baseY = cellY - offsetY;
    int ringX = baseX + (ringScroll >> 1);
    int ringY = baseY - ringScroll;
    drawImageRegion(backgroundImage, ringX - ringOffsetB, ringY - ringOffsetA, ringCorner, ringCorner, 264, 0);
    drawImageRegion(backgroundImage, ringX - ringOffsetB, ringY + ringEdge, ringCorner, ringCorner, 264, 28 - ringCorner);
    drawImageRegion(backgroundImage, ringX + ringOffsetA, ringY + ringEdge, ringCorner, ringCorner, 278, 28 - ringCorner);
    drawImageRegion(backgroundImage, ringX - ringSmall, ringY - ringSmall, ringSmall, ringSmall, 224, 0);
    drawImageRegion(backgroundImage, ringX, ringY - ringSmall, ringSmall, ringSmall, 264 - ringSmall, 0);
    drawImageRegion(backgroundImage, ringX - ringSmall, ringY, ringSmall, ringSmall, 224, 40 - ringSmall);
    drawImageRegion(backgroundImage, ringX, ringY, ringSmall, ringSmall, 264 - ringSmall, 40 - ringSmall);
  }

  /**
   * Draws the board screen: copies the offscreen board, draws the mode's panels, score-tile
   * flashes, every piece in slot order (sorted by row so lower pieces overlap upper ones), the
   * cursors and the phase effect.
   */
  private void drawPlayfield(Graphics canvasGraphics)
  {
    animFrame++;
    scrollX += 8;
    if (scrollX == 128)
    {
      scrollX = 0;
    }
    scrollY += 8;
    if (scrollY == 128)
    {
      scrollY = 0;
      scrollLoop++;
      scrollLoop &= 3;
    }
    // scrollX >> 4 runs 0 to 7 and 5, 6, 7 fold to 3, 2, 1, a 0-1-2-3-4-3-2-1 cycle; scrollX 96
    // gives 6, folded to 2.
    int tileX;
    if ((tileX = scrollX >> 4) >= 5)
    {
      tileX = 8 - tileX;
    }
    int tileY = scrollY >> 4;
    // Cat frame rows: on the first two scrollY loops 1, 2, 3 become 7, 6, 5 and 5 to 7 fold to 3
    // to 1; on the other two only the folding applies.
    if (scrollLoop <= 1)
    {
      if (tileY < 5)
      {
        if (tileY == 1)
        {
          tileY = 7;
        }
        if (tileY == 2)
        {
          tileY = 6;
        }
        if (tileY == 3)
        {
          tileY = 5;
        }
      }
      else
      {
        tileY = 8 - tileY;
      }
    }
    else if (tileY >= 5)
    {
      tileY = 8 - tileY;
    }
    int tileOffsetX = tileX * 4;
    int tileOffsetY = tileY * 4;
    // The 240-pixel board is centred horizontally.
    int boardLeft = screenWidth - 240 >> 1;
    int boardY = boardTop;
    canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
    canvasGraphics.setColor(0);
    canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
    canvasGraphics.drawImage(offscreenImage, boardLeft, boardY, Graphics.TOP | Graphics.LEFT);
    if (gameMode == 5)
    {
      leftPanelWidth = 126;
      drawBorderedRect(0, panelTop, leftPanelWidth, infoHeight, 255, 8421631);
      drawBoxOutline(2, panelTop + 2, leftPanelWidth - 4, infoHeight - 4, 16777215, 8421631);
      drawBorderedRect(leftPanelWidth, panelTop, screenWidth - leftPanelWidth, infoHeight, 255, 8421631);
      drawBoxOutline(leftPanelWidth + 2, panelTop + 2, screenWidth - (leftPanelWidth + 4), infoHeight - 4, 15702048, 8421631);
      fontRow = 48;
      drawY = panelTop;
      if (challengeStep == 0)
      {
        drawImageRegion(fontImage, 3, panelTop + 2 + 2, 14, 20, 336, 28);
        drawText(17, panelTop + 2 + 5, texts[58], 0);
      }
      else if (challengeStep == 2)
      {
        drawImageRegion(fontImage, 3, panelTop + 2 + 2, 14, 20, 336, 28);
        drawText(17, panelTop + 2 + 5, texts[59], 0);
      }
      if (panelTop + 2 + 2 + 30 + 20 < screenHeight - 14)
      {
        if (challengeStep >= 2)
        {
          if (challengeStep == 2)
          {
            canvasGraphics.setColor(16711680);
            canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
            canvasGraphics.fillRect(14, panelTop + 2 + 2 + 22, 84, 2);
          }
          drawImageRegion(fontImage, 3, panelTop + 2 + 2 + 30, 14, 20, 350, 28);
          drawText(17, panelTop + 2 + 30 + 5, texts[15], 0);
        }
      }
      else if (challengeStep > 2)
      {
        drawImageRegion(fontImage, 3, panelTop + 2 + 2, 14, 20, 350, 28);
        drawText(17, panelTop + 2 + 5, texts[15], 0);
      }
      fontRow = 0;
      int cellX = leftPanelWidth + 2 + 1;
      int cellY = panelTop + 2 + 2;
      int count = 0;
      // Hand arrows are drawn five per row from the tile images in the background image's top row.
      for (int handIndex = 0; handIndex < 12; handIndex++)
      {
        byte tileType;
        if ((tileType = arrowsOnHand[handIndex]) != 0)
        {
          drawImageRegion(backgroundImage, cellX, cellY, 20, 20, (tileType - 1) * 20, 0);
          cellX += 20;
          if (++count == 5)
          {
            cellX = leftPanelWidth + 2 + 1;
            cellY += 20;
            count = 0;
          }
        }
      }
    }
    else
    {
      drawBorderedRect(sidePanelX - 11, panelTop - 2, 11 + sidePanelWidth + 2, panelBottom - panelTop + 2, 10574295, 10574295);
      drawBorderedRect(sidePanelX, panelTop, sidePanelWidth, sidePanelHeight, 15702048, 16305039);
      drawBoxOutline(sidePanelX + 2, panelTop + 2, sidePanelWidth - 4, sidePanelHeight - 4, 0, 16305039);
      drawBorderedRect(0, panelBottom - 2, screenWidth, 19, 10574295, 10574295);
      drawBoxOutline(2, panelBottom, screenWidth - 4, 15, 4194304, 13806832);
      if (gameMode == 3)
      {
        int topOffset = barHeight < panelBottom ? 0 : -14;
        drawBorderedRect(2, panelTop + topOffset, barWidth, barHeight, 255, 8421631);
        drawBoxOutline(3, panelTop + 2 + 14 + 2 + topOffset, barWidth - 6, 14, 0, 8421631);
        if (topOffset >= 0)
        {
          drawText(3, panelTop + 2, texts[60], 0);
        }
        int scoreX = 17;
        if (playerScore < 10)
        {
          scoreX++;
        }
        if (playerScore > 99)
        {
          scoreX -= 7;
        }
        drawText(scoreX, panelTop + 2 + 14 + 2 + topOffset, Integer.toString(playerScore), 0);
      }
      else if (gameMode == 4)
      {
        int topOffset = barHeight < panelBottom ? 0 : -14;
        drawBorderedRect(2, panelTop + topOffset, barWidth, barHeight, 255, 8421631);
        drawBoxOutline(3, panelTop + 2 + 14 + 2 + topOffset, barWidth - 6, 14, 0, 8421631);
        drawBorderedRect(2 + barWidth + 4, panelTop + topOffset, barWidth, barHeight, 16711680, 16744576);
        drawBoxOutline(3 + barWidth + 4, panelTop + 2 + 14 + 2 + topOffset, barWidth - 6, 14, 0, 16744576);
        if (topOffset >= 0)
        {
          drawText(10, panelTop + 2, texts[61], 0);
        }
        int scoreX = 17;
        if (playerScore < 10)
        {
          scoreX += 7;
        }
        if (playerScore > 99)
        {
          scoreX -= 7;
        }
        drawText(scoreX, panelTop + 2 + 14 + 2 + topOffset, Integer.toString(playerScore), 0);
        if (topOffset >= 0)
        {
          drawText(3 + barWidth + 7 + 4, panelTop + 2, texts[62], 0);
        }
        int rivalX = 3 + barWidth + 14 + 4;
        if (rivalScore < 10)
        {
          rivalX += 7;
        }
        if (rivalScore > 99)
        {
          rivalX -= 7;
        }
        drawText(rivalX, panelTop + 2 + 14 + 2 + topOffset, Integer.toString(rivalScore), 0);
      }
      // Timer digits blink when time has run out during the failure phase.
      if (phase != 2 || secondsLeft > 0 || (animFrame & 0x4) == 0)
      {
        drawDigits(canvasGraphics, sidePanelX + 2 + 1, panelTop + 2 + 2, "0:" + secondsLeft / 10 + secondsLeft % 10);
      }
      // Seven segments: segment s dims when s * 30 / 7 exceeds secondsLeft; at 10 seconds segments
      // 0 to 2 stay lit and segment 3 (value 12) onwards dim. Segments 0 to 2 and 3 to 6 use
      // different image areas.
      for (int segment = 0; segment < 7; segment++)
      {
        int segmentSrcX = 168;
        if (segment > 2)
        {
          segmentSrcX += 22;
        }
        if (segment * 30 / 7 > secondsLeft)
        {
          segmentSrcX += 44;
        }
        drawImageRegion(fontImage, 4 + segment * columnSpacing, panelBottom + 2 + 0, 22, 14, segmentSrcX, 28);
      }
    }
    if (playerFlashTimer > 0)
    {
      playerFlashTimer--;
      int rowY = boardY;
      int boardIndex = 0;
      // Highlights every tile 2 during the player's flash; the rival flash below does the same for
      // tile 4. Each board row skips the unused 13th column.
      for (int rowIndex = 0; rowIndex < 9; rowIndex++)
      {
        int cellX = boardLeft;
        for (int colIndex = 0; colIndex < 12; colIndex++)
        {
          if (board[boardIndex] == 2)
          {
            drawImageRegion(spriteSheet, cellX + 10 - 10, rowY + 10 - 10, 20, 20, 80, 127);
          }
          boardIndex++;
          cellX += 20;
        }
        boardIndex++;
        rowY += 20;
      }
    }
    if (rivalFlashTimer > 0)
    {
      rivalFlashTimer--;
      int rowY = boardY;
      int boardIndex = 0;
      for (int rowIndex = 0; rowIndex < 9; rowIndex++)
      {
        int cellX = boardLeft;
        for (int colIndex = 0; colIndex < 12; colIndex++)
        {
          if (board[boardIndex] == 4)
          {
            drawImageRegion(spriteSheet, cellX + 10 - 10, rowY + 10 - 10, 20, 20, 80, 176);
          }
          boardIndex++;
          cellX += 20;
        }
        boardIndex++;
        rowY += 20;
      }
    }
    for (int pieceIndex = 0; pieceIndex < 100; pieceIndex++)
    {
      int direction;
      int left;
      int top;
      int frame;
      int srcY;
      switch (pieceState[pieceIndex])
      {
      // Mice are anchored at the cell's centre x and 16 pixels down, shifted by progress * 20 /
      // 256 pixels along the heading; progress 128 moves 10 pixels.
      case 0:
        direction = pieceDir[pieceIndex];
        left = pieceX[pieceIndex] * 20 + boardLeft + 10;
        top = pieceY[pieceIndex] * 20 + boardY + 16;
        pieceSortKey[pieceIndex] = pieceY[pieceIndex] * 16;
        frame = tileOffsetX + direction;
        switch (direction)
        {
        case 0:
          top -= pieceProgress[pieceIndex] * 20 >> 8;
          break;
        case 1:
          left += pieceProgress[pieceIndex] * 20 >> 8;
          break;
        case 2:
          top += pieceProgress[pieceIndex] * 20 >> 8;
          break;
        case 3:
          left -= pieceProgress[pieceIndex] * 20 >> 8;
          break;
        default:
          break;
        }
        drawImageRegion(spriteSheet, left - 10, top - 20, 20, 20, frameSrcX[frame], frameSrcY[frame]);
        break;
      // Cats use the 23 by 29 frames with their own x offsets.
      case 1:
        direction = pieceDir[pieceIndex];
        left = pieceX[pieceIndex] * 20 + boardLeft + 10;
        top = pieceY[pieceIndex] * 20 + boardY + 16;
        pieceSortKey[pieceIndex] = pieceY[pieceIndex] * 16;
        frame = tileOffsetY + direction;
        switch (direction)
        {
        case 0:
          top -= pieceProgress[pieceIndex] * 20 >> 8;
          break;
        case 1:
          left += pieceProgress[pieceIndex] * 20 >> 8;
          break;
        case 2:
          top += pieceProgress[pieceIndex] * 20 >> 8;
          break;
        case 3:
          left -= pieceProgress[pieceIndex] * 20 >> 8;
          break;
        default:
          break;
        }
        drawImageRegion(spriteSheet, left + spriteOffsetX[frame], top - 29, 23, 29, spriteSrcX[frame], spriteSrcY[frame]);
        break;
      // Caught mouse: rises 2 pixels per tick, with a new frame every two ticks.
      case 3:
        direction = pieceDir[pieceIndex];
        left = pieceX[pieceIndex] * 20 + boardLeft + 10;
        top = pieceY[pieceIndex] * 20 + boardY + 16;
        srcY = (direction >> 1) * 49;
        srcY += 29;
        top -= direction << 1;
        drawImageRegion(spriteSheet, left - 10, top - 20, 20, 20, 120, srcY);
        break;
      // Mouse lost on tile 1: the same frame steps from column 100, without rising.
      case 4:
        direction = pieceDir[pieceIndex];
        left = pieceX[pieceIndex] * 20 + boardLeft + 10;
        top = pieceY[pieceIndex] * 20 + boardY + 16;
        srcY = (direction >> 1) * 49;
        srcY += 29;
        drawImageRegion(spriteSheet, left - 10, top - 20, 20, 20, 100, srcY);
        break;
      // Cat lost on tile 1: a cat-sized frame from column 138 chosen the same way.
      case 5:
        direction = pieceDir[pieceIndex];
        left = pieceX[pieceIndex] * 20 + boardLeft + 10;
        top = pieceY[pieceIndex] * 20 + boardY + 16;
        srcY = (direction >> 1) * 49;
        drawImageRegion(spriteSheet, left - 11, top - 29, 23, 29, 138, srcY);
        break;
      // Popup of the score lost: texts[63] over '^' and the amount; readLine turns '-' in text
      // into '^'.
      case 6:
        direction = pieceDir[pieceIndex];
        left = pieceX[pieceIndex] * 20 + boardLeft + 10;
        top = pieceY[pieceIndex] * 20 + boardY;
        top -= direction << 1;
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        canvasGraphics.setColor(16711680);
        fillFrame(left - 49, top - 32, 98, 64);
        drawText(left, top - 16, texts[63], 4);
        drawText(left, top, "^" + pieceProgress[pieceIndex], 4);
        break;
      // Burst frames 0, 1, 2 as pieceDir climbs by 2 to 12.
      case 7:
        direction = pieceDir[pieceIndex];
        left = pieceX[pieceIndex] * 20 + boardLeft + 10;
        top = pieceY[pieceIndex] * 20 + boardY + 10;
        drawImageRegion(spriteSheet, left - 27, top - 27, 54, 54, (direction >> 2) * 54, 196);
        break;
      default:
        break;
      }
    }
    // Cursors are shown only while play is running and, in challenges, only while arrows are being
    // placed.
    if (phase == 0 && (gameMode != 5 || challengeStep == 0))
    {
      if (gameMode == 4)
      {
        int x = rivalCursorX * 20 + boardLeft;
        int y = rivalCursorY * 20 + boardY;
        drawImageRegion(spriteSheet, x + 10, y + 10, 20, 20, 80, 78);
      }
      int lx = cursorCol * 20 + boardLeft;
      int ly = cursorRow * 20 + boardY;
      // Mode 0 shows the cursor sprite, mode 1 four corner brackets while a direction is awaited.
      if (cursorMode == 0)
      {
        drawImageRegion(spriteSheet, lx + 10, ly + 10, 20, 20, 80, 29);
      }
      else if (cursorMode == 1)
      {
        drawImageRegion(fontImage, lx, ly, 10, 10, 308, 28);
        drawImageRegion(fontImage, lx + 20 - 10, ly, 10, 10, 318, 28);
        drawImageRegion(fontImage, lx, ly + 20 - 10, 10, 10, 308, 38);
        drawImageRegion(fontImage, lx + 20 - 10, ly + 20 - 10, 10, 10, 318, 38);
      }
    }
    // Win animation: rings spring from each cleared tile. rippleDelta is 0 at zoom 150 and 4240 at
    // 256, so rings spread right by column and up by rows from the bottom; column 11 moves 11 *
    // 4240 / 205 = 227 pixels.
    if (phase == 1)
    {
      ringSmall = 20 * zoom >> 8;
      ringCorner = 14 * zoom >> 8;
      ringEdge = 14 * zoom >> 8;
      ringOffsetA = 8 * zoom >> 8;
      ringOffsetB = 24 * zoom >> 8;
      int midX = screenWidth - 240 >> 1;
      midX += 10;
      int midY = boardTop;
      midY += 10;
      int cellIndex = 0;
      int rowsBelow = 9;
      for (int row = 0; row < 9; row++)
      {
        int xPos = midX;
        for (int col = 0; col < 12; col++)
        {
          if (board[cellIndex] == 5)
          {
            int rippleDelta = 40 * (zoom - 150);
            drawRings(xPos, col * rippleDelta / 205, midY, rowsBelow * rippleDelta / 205);
          }
          cellIndex++;
          xPos += 20;
        }
        rowsBelow--;
        cellIndex++;
        midY += 20;
      }
    }
    else if (phase == 2)
    {
      // Failure box 40 pixels square, blinking every four ticks of phaseTimer.
      if (markerX != -1)
      {
        canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
        if ((phaseTimer & 0x4) == 0)
        {
          canvasGraphics.setColor(16711680);
        }
        else
        {
          canvasGraphics.setColor(0);
        }
        canvasGraphics.fillRect(boardLeft + markerX, boardY + markerY, 40, 6);
        canvasGraphics.fillRect(boardLeft + markerX, boardY + markerY, 6, 40);
        canvasGraphics.fillRect(boardLeft + markerX + 40 - 6, boardY + markerY, 6, 40);
        canvasGraphics.fillRect(boardLeft + markerX, boardY + markerY + 40 - 6, 40, 6);
        return;
      }
    }
    else if (phase == 3)
    {
      // Explosion frame zoom >> 2: 0, 1 or 2 during the 12 ticks.
      drawImageRegion(spriteSheet, boardLeft + markerX - 27, boardY + markerY - 27, 54, 54, (zoom >> 2) * 54, 196);
    }
  }

  /**
   * Blits a width by height region from (srcX, srcY) of a sprite sheet to (destX, destY) by
   * clipping to the destination and offsetting the whole image. The clip stays set afterwards, so
   * callers reset it before fills.
   */
  private void drawImageRegion(Image image, int destX, int destY, int width, int height, int srcX, int srcY)
  {
    canvasGraphics.setClip(destX, destY, width, height);
    canvasGraphics.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Same blit into the offscreen board buffer.
   */
  private void drawImageRegionBuffered(Image image, int destX, int destY, int width, int height, int srcX, int srcY)
  {
    offscreenGraphics.setClip(destX, destY, width, height);
    offscreenGraphics.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Cheap distance: the larger axis plus half the smaller; dx 256 and dy 100 give 306.
   */
  private static int weightedDistance(int x1, int y1, int x2, int y2)
  {
    int distance;
    int dy;
    if ((distance = Math.abs(x1 - x2)) > (dy = Math.abs(y1 - y2)))
    {
      distance += (dy >> 1);
    }
    else
    {
      distance = (distance >> 1) + dy;
    }
    return distance;
  }

  /**
   * Remaps the two special codes to internal values, advances or resets the cheat sequence,
   * handles the star language cycle when enabled, then sets input bits. A wrong key restarts the
   * sequence without counting as its first key.
   */
  public final synchronized void keyPressed(int keyCode)
  {
    if (keyCode == -6)
    {
      keyCode = -1024;
    }
    else if (keyCode == -7)
    {
      keyCode = -2048;
    }
    if (keyCode == cheatCode[cheatIndex])
    {
      cheatIndex++;
      if (cheatCode[cheatIndex] == 0)
      {
        cheatIndex = 0;
        cheatFlags[0] = 1 - cheatFlags[0];
      }
    }
    else
    {
      cheatIndex = 0;
    }
    // Cycles languages 1 to 5 and reloads the texts at once.
    if (cheatFlags[3] > 0 && keyCode == KEY_STAR)
    {
      languageIndex++;
      if (languageIndex == 6)
      {
        languageIndex = 1;
      }
      loadText("/lang" + languageIndex + ".txt", 83, 0, true, true);
    }
    handleKeyAction(keyCode, true);
  }

  /**
   * Maps a key code to input bits both by number key and by game action, so either route can set
   * the same bit; pressed false records a release.
   */
  private void handleKeyAction(int keyCode, boolean pressed)
  {
    switch (keyCode)
    {
    case KEY_NUM1:
      setInputBit(32, pressed);
      break;
    case KEY_NUM2:
      setInputBit(1, pressed);
      break;
    case KEY_NUM3:
      setInputBit(64, pressed);
      break;
    case KEY_NUM4:
      setInputBit(4, pressed);
      break;
    case KEY_NUM5:
      setInputBit(16, pressed);
      break;
    case KEY_NUM6:
      setInputBit(8, pressed);
      break;
    case KEY_NUM8:
      setInputBit(2, pressed);
      break;
    // Queuing a release together with the press makes latchInput clear the bit after this tick
    // even while the key is held.
    case -1024:
      if (pressed)
      {
        setInputBit(16, false);
      }
      setInputBit(16, pressed);
      break;
    // The second special key acts on its label: back for 2, the in-game menu for 3, resume play
    // for 4.
    case -2048:
      if (rightSoftKey == 2)
      {
        if (pressed)
        {
          setInputBit(128, false);
        }
        setInputBit(128, pressed);
        break;
      }
      if (pressed && rightSoftKey == 3)
      {
        nextScreen = 13;
        break;
      }
      if (pressed && rightSoftKey == 4)
      {
        nextScreen = 1;
      }
      break;
    case KEY_POUND:
      setInputBit(512, pressed);
      break;
    case KEY_STAR:
      setInputBit(256, pressed);
      break;
    default:
      break;
    }
    // getGameAction may throw IllegalArgumentException for codes it does not recognise, such as
    // the internal -1024 and -2048.
    try
    {
      switch (getGameAction(keyCode))
      {
      case UP:
        setInputBit(1, pressed);
        break;
      case DOWN:
        setInputBit(2, pressed);
        break;
      case RIGHT:
        setInputBit(8, pressed);
        break;
      case LEFT:
        setInputBit(4, pressed);
        break;
      case FIRE:
        setInputBit(16, pressed);
        return;
      default:
        return;
      }
    }
    catch (Exception ok)
    {

    }
  }

  public final synchronized void keyReleased(int keyCode)
  {
    if (keyCode == -6)
    {
      keyCode = -1024;
    }
    else if (keyCode == -7)
    {
      keyCode = -2048;
    }
    handleKeyAction(keyCode, false);
  }

  /**
   * Presses set keyBits at once; releases wait in releasedKeyBits until latchInput, so a key
   * pressed and released between ticks is still seen as pressed for one tick.
   */
  private void setInputBit(int keyBit, boolean pressed)
  {
    if (pressed)
    {
      keyBits |= keyBit;
      return;
    }
    releasedKeyBits |= keyBit;
  }

  /**
   * Bits held now that were not held at the last latch.
   */
  private int newKeyPresses()
  {
    return keyBits & ~prevKeyBits;
  }

  /**
   * Applies queued releases, then records the held set; newKeyPresses on the next tick compares
   * against it.
   */
  private void latchInput()
  {
    keyBits &= ~releasedKeyBits;
    prevKeyBits = keyBits;
    releasedKeyBits = 0;
  }

  public final void keyRepeated(int keyCode)
  {
  }

  /**
   * Moves the highlight of screen optionIndex up or down with wrap-around, or reports the
   * highlighted index in selectedOption when select is pressed. Any handled key resets idleTicks;
   * other keys return early.
   */
  private void navigateMenu(int optionIndex, int totalOptions)
  {
    selectedOption = -1;
    if ((pressedKeys & 0x1) != 0)
    {
      SoundPlayer.requestSound(1);
      optionValues[optionIndex]--;
      if (optionValues[optionIndex] == -1)
      {
        optionValues[optionIndex] = (byte) (totalOptions - 1);
      }
      animFrame = 0;
    }
    else if ((pressedKeys & 0x2) != 0)
    {
      SoundPlayer.requestSound(1);
      optionValues[optionIndex]++;
      if (optionValues[optionIndex] == totalOptions)
      {
        optionValues[optionIndex] = 0;
      }
      animFrame = 0;
    }
    else
    {
      if ((pressedKeys & 0x10) == 0)
      {
        return;
      }
      SoundPlayer.requestSound(0);
      selectedOption = optionValues[optionIndex];
    }
    idleTicks = 0;
  }

  private void setSoftKeys(int leftLabel, int rightLabel)
  {
    leftSoftKey = leftLabel;
    rightSoftKey = rightLabel;
  }

  /**
   * Clears all 125 progress entries, then marks the first count done with value 1, puzzles first;
   * puzzle entries are times, so those read as solved in 1 second.
   */
  private void setCompletedLevels(int count)
  {
    for (int levelIndex = 0; levelIndex < 25; levelIndex++)
    {
      saveData[10 + levelIndex] = 0;
    }
    for (int recordIndex = 0; recordIndex < 100; recordIndex++)
    {
      saveData[35 + recordIndex] = 0;
    }
    for (int completedIndex = 0; completedIndex < count; completedIndex++)
    {
      saveData[10 + completedIndex] = 1;
    }
  }

  /**
   * Done entries in block stage: 0 is the puzzles, 1 to 4 the challenge stages.
   */
  private int countCompleted(int stage)
  {
    int count = 0;
    for (int levelIndex = 0; levelIndex < 25; levelIndex++)
    {
      if (saveData[10 + stage * 25 + levelIndex] != 0)
      {
        count++;
      }
    }
    return count;
  }

  /**
   * Sums the 25 puzzle times; unsolved ones add 0.
   */
  private void updateTotalTime()
  {
    totalTime = 0;
    for (int levelIndex = 0; levelIndex < 25; levelIndex++)
    {
      totalTime += saveData[10 + levelIndex];
    }
  }

  /**
   * Wall queries for the four edges of a cell, read from this cell or from the neighbour to the
   * east or south.
   */
  private boolean hasNorthWall(int col, int row)
  {
    if ((wallFlags[row * 13 + col] & 0x2) == 0)
    {
      return false;
    }
    return true;
  }

  private boolean hasEastWall(int col, int row)
  {
    if ((wallFlags[row * 13 + col + 1] & 0x1) == 0)
    {
      return false;
    }
    return true;
  }

  private boolean hasSouthWall(int col, int row)
  {
    if ((wallFlags[row * 13 + col + 13] & 0x2) == 0)
    {
      return false;
    }
    return true;
  }

  private boolean hasWestWall(int col, int row)
  {
    if ((wallFlags[row * 13 + col] & 0x1) == 0)
    {
      return false;
    }
    return true;
  }

  private byte getPieceTile(int col, int row)
  {
    return board[row * 13 + col];
  }

  /**
   * Wears an arrow a cat stands on: newTile 10 to 13 or 18 to 21 marks it worn, 0 removes it, back
   * to the hand in challenges. Only walking cats wear arrows, and in challenges only when pieceDir
   * equals direction, the heading opposite the arrow. Callers set the new heading after this call,
   * so the check sees the heading the cat arrived with.
   */
  private void wearArrow(int direction, int newTile, int pieceIndex, int arrowType)
  {
    if (pieceState[pieceIndex] != 1)
    {
      return;
    }
    if (gameMode == 5 && pieceDir[pieceIndex] != direction)
    {
      return;
    }
    if (newTile == 0)
    {
      if (gameMode == 5)
      {
        returnArrow(arrowType, pieceX[pieceIndex], pieceY[pieceIndex]);
      }
      else
      {
        removeArrowAt(pieceX[pieceIndex], pieceY[pieceIndex]);
      }
    }
    board[pieceX[pieceIndex] + pieceY[pieceIndex] * 13] = (byte) newTile;
    drawCell(pieceX[pieceIndex], pieceY[pieceIndex]);
  }

  /**
   * Advances one piece by speed. On entering a cell (progress 0) it applies the tile, turns until
   * a side is open, then adds speed and steps to the next cell at 252, wrapping at the board
   * edges. Mice use 63, so 1 + 4 * 63 = 253 crosses a cell in 4 ticks; cats use 42 and take 6.
   */
  private void updatePiece(int pieceIndex, int speed)
  {
    byte state = pieceState[pieceIndex];
    if (pieceProgress[pieceIndex] == 0)
    {
      switch (getPieceTile(pieceX[pieceIndex], pieceY[pieceIndex]))
      {
      // Tile 1: a mouse is lost, which fails the level except in mode 3; a cat is lost too, which
      // fails only mode 2.
      case 1:
        if (state == 0)
        {
          if (mouseCount > 0)
          {
            mouseCount--;
          }
          pieceState[pieceIndex] = 4;
          pieceDir[pieceIndex] = 0;
          if (gameMode != 3)
          {
            startFailure(pieceIndex);
          }
        }
        else if (state == 1)
        {
          catCount--;
          pieceState[pieceIndex] = 5;
          pieceDir[pieceIndex] = 0;
          if (gameMode == 2)
          {
            startFailure(pieceIndex);
          }
        }
        break;
      // Player score tile: a mouse scores. Modes 0, 1 and 5 win when no mice remain, mode 3 at 100
      // points, and level 25 when the player leads by 100.
      case 2:
        if (state == 0)
        {
          if (mouseCount > 0)
          {
            mouseCount--;
          }
          playerScore++;
          playerFlashTimer = 2;
          pieceState[pieceIndex] = -1;
          pieceSortKey[pieceIndex] = 99999;
          if (gameMode != 0 && gameMode != 1 && gameMode != 5 ? gameMode == 3 && playerScore == 100 : mouseCount == 0)
          {
            startClearAnim();
          }
          if (levelNumber == 25 && playerScore >= rivalScore + 100)
          {
            startClearAnim();
          }
          break;
        }
        // A cat on the player's tile: in mode 4 below level 25 it takes one point and explodes at
        // 0; elsewhere the player keeps two thirds, 30 becoming 20 with 10 shown, and the cat
        // explodes unless in mode 3 or level 25.
        if (state == 1)
        {
          catCount--;
          vibrationTime = 160;
          SoundPlayer.requestSound(3);
          if (gameMode == 4 && levelNumber < 25)
          {
            playerScore--;
            if (playerScore == 0)
            {
              startExplosion(pieceX[pieceIndex], pieceY[pieceIndex]);
              pieceState[pieceIndex] = -1;
              pieceSortKey[pieceIndex] = 99999;
              return;
            }
            pieceState[pieceIndex] = 7;
            pieceDir[pieceIndex] = 0;
            pieceSortKey[pieceIndex] = 99999;
            return;
          }
          int keptScore = playerScore * 2 / 3;
          if (gameMode != 3 && levelNumber != 25)
          {
            startExplosion(pieceX[pieceIndex], pieceY[pieceIndex]);
            pieceState[pieceIndex] = -1;
            pieceSortKey[pieceIndex] = 99999;
          }
          else
          {
            pieceState[pieceIndex] = 6;
            pieceProgress[pieceIndex] = playerScore - keptScore;
            pieceDir[pieceIndex] = 0;
          }
          playerScore = keptScore;
          return;
        }
        break;
      // Rival tile: mice score for the rival; a cat takes a rival point below level 25, winning
      // the level when it reaches 0, and two thirds of the rival score otherwise.
      case 4:
        if (state == 0)
        {
          if (mouseCount > 0)
          {
            mouseCount--;
          }
          rivalScore++;
          rivalFlashTimer = 2;
          pieceState[pieceIndex] = -1;
          pieceSortKey[pieceIndex] = 99999;
          break;
        }
        if (state == 1)
        {
          catCount--;
          vibrationTime = 160;
          SoundPlayer.requestSound(3);
          if (levelNumber < 25)
          {
            rivalScore--;
            if (rivalScore == 0)
            {
              startClearAnim();
              pieceState[pieceIndex] = -1;
            }
            else
            {
              pieceState[pieceIndex] = 7;
              pieceDir[pieceIndex] = 0;
            }
            pieceSortKey[pieceIndex] = 99999;
            return;
          }
          int keptScore = rivalScore * 2 / 3;
          pieceState[pieceIndex] = 6;
          pieceProgress[pieceIndex] = rivalScore - keptScore;
          pieceDir[pieceIndex] = 0;
          rivalScore = keptScore;
          return;
        }
        break;
      // Arrows set the heading: 6, 10, 14, 18 up; 7, 11, 15, 19 right; 8, 12, 16, 20 down; 9, 13,
      // 17, 21 left. Fresh arrows wear to the next form, worn ones vanish.
      case 6:
        wearArrow(2, 10, pieceIndex, 0);
        pieceDir[pieceIndex] = 0;
        break;
      case 7:
        wearArrow(3, 11, pieceIndex, 0);
        pieceDir[pieceIndex] = 1;
        break;
      case 8:
        wearArrow(0, 12, pieceIndex, 0);
        pieceDir[pieceIndex] = 2;
        break;
      case 9:
        wearArrow(1, 13, pieceIndex, 0);
        pieceDir[pieceIndex] = 3;
        break;
      case 10:
        wearArrow(2, 0, pieceIndex, 6);
        pieceDir[pieceIndex] = 0;
        break;
      case 11:
        wearArrow(3, 0, pieceIndex, 7);
        pieceDir[pieceIndex] = 1;
        break;
      case 12:
        wearArrow(0, 0, pieceIndex, 8);
        pieceDir[pieceIndex] = 2;
        break;
      case 13:
        wearArrow(1, 0, pieceIndex, 9);
        pieceDir[pieceIndex] = 3;
        break;
      case 14:
        wearArrow(2, 18, pieceIndex, 0);
        pieceDir[pieceIndex] = 0;
        break;
      case 15:
        wearArrow(3, 19, pieceIndex, 0);
        pieceDir[pieceIndex] = 1;
        break;
      case 16:
        wearArrow(0, 20, pieceIndex, 0);
        pieceDir[pieceIndex] = 2;
        break;
      case 17:
        wearArrow(1, 21, pieceIndex, 0);
        pieceDir[pieceIndex] = 3;
        break;
      case 18:
        wearArrow(2, 0, pieceIndex, 14);
        pieceDir[pieceIndex] = 0;
        break;
      case 19:
        wearArrow(3, 0, pieceIndex, 15);
        pieceDir[pieceIndex] = 1;
        break;
      case 20:
        wearArrow(0, 0, pieceIndex, 16);
        pieceDir[pieceIndex] = 2;
        break;
      case 21:
        wearArrow(1, 0, pieceIndex, 17);
        pieceDir[pieceIndex] = 3;
        break;
      default:
        break;
      }
      // turn at walls until a free direction is found
      while (pieceProgress[pieceIndex] == 0)
      {
        // Blocked ahead: try a right turn, else a left turn; a dead end becomes a reversal after
        // two passes.
        switch (pieceDir[pieceIndex])
        {
        case 0:
          if (!hasNorthWall(pieceX[pieceIndex], pieceY[pieceIndex]))
          {
            pieceProgress[pieceIndex] = 1;
          }
          else if (!hasEastWall(pieceX[pieceIndex], pieceY[pieceIndex]))
          {
            pieceDir[pieceIndex] = 1;
          }
          else
          {
            pieceDir[pieceIndex] = 3;
          }
          break;
        case 1:
          if (!hasEastWall(pieceX[pieceIndex], pieceY[pieceIndex]))
          {
            pieceProgress[pieceIndex] = 1;
          }
          else if (!hasSouthWall(pieceX[pieceIndex], pieceY[pieceIndex]))
          {
            pieceDir[pieceIndex] = 2;
          }
          else
          {
            pieceDir[pieceIndex] = 0;
          }
          break;
        case 2:
          if (!hasSouthWall(pieceX[pieceIndex], pieceY[pieceIndex]))
          {
            pieceProgress[pieceIndex] = 1;
          }
          else if (!hasWestWall(pieceX[pieceIndex], pieceY[pieceIndex]))
          {
            pieceDir[pieceIndex] = 3;
          }
          else
          {
            pieceDir[pieceIndex] = 1;
          }
          break;
        case 3:
          if (!hasWestWall(pieceX[pieceIndex], pieceY[pieceIndex]))
          {
            pieceProgress[pieceIndex] = 1;
          }
          else if (!hasNorthWall(pieceX[pieceIndex], pieceY[pieceIndex]))
          {
            pieceDir[pieceIndex] = 0;
          }
          else
          {
            pieceDir[pieceIndex] = 2;
          }
          break;
        default:
          break;
        }
      }
    }
    byte direction = pieceDir[pieceIndex];
    pieceProgress[pieceIndex] += speed;
    // Crossing into the next cell resets progress, so the tile there is handled on the next call.
    if (pieceProgress[pieceIndex] >= 252)
    {
      pieceProgress[pieceIndex] = 0;
      switch (direction)
      {
      case 0:
        pieceY[pieceIndex]--;
        // Leaving an edge re-enters on the opposite side.
        if (pieceY[pieceIndex] == -1)
        {
          pieceY[pieceIndex] = 8;
        }
        break;
      case 1:
        pieceX[pieceIndex]++;
        if (pieceX[pieceIndex] == 12)
        {
          pieceX[pieceIndex] = 0;
        }
        break;
      case 2:
        pieceY[pieceIndex]++;
        if (pieceY[pieceIndex] == 9)
        {
          pieceY[pieceIndex] = 0;
        }
        break;
      case 3:
        pieceX[pieceIndex]--;
        if (pieceX[pieceIndex] == -1)
        {
          pieceX[pieceIndex] = 11;
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Takes the first free slot with age 1; does nothing when all 12 are in use.
   */
  private void addArrow(int col, int row, int tile, int owner)
  {
    for (int slot = 0; slot < 12; slot++)
    {
      if (arrowTimer[slot] == 0)
      {
        arrowX[slot] = col;
        arrowY[slot] = row;
        arrowTile[slot] = tile;
        arrowTimer[slot] = 1;
        arrowOwner[slot] = owner;
        arrowCount[owner]++;
        SoundPlayer.requestSound(0);
        return;
      }
    }
  }

  /**
   * Removes the arrow record at a cell and clears the tile; a cell with no record is left alone.
   */
  private void removeArrowAt(int col, int row)
  {
    for (int slot = 0; slot < 12; slot++)
    {
      if (arrowTimer[slot] != 0 && arrowX[slot] == col && arrowY[slot] == row)
      {
        arrowTimer[slot] = 0;
        board[col + row * 13] = 0;
        drawCell(col, row);
        arrowCount[arrowOwner[slot]] -= 1;
        SoundPlayer.requestSound(1);
        return;
      }
    }
  }

  /**
   * Removes the owner's arrow with the greatest age, the oldest one.
   */
  private void removeOldestArrow(int owner)
  {
    int maxTimer = 0;
    int removeX = 0;
    int removeY = 0;
    for (int slot = 0; slot < 12; slot++)
    {
      if (arrowOwner[slot] == owner && arrowTimer[slot] > maxTimer)
      {
        removeX = arrowX[slot];
        removeY = arrowY[slot];
        maxTimer = arrowTimer[slot];
      }
    }
    removeArrowAt(removeX, removeY);
  }

  /**
   * Removes the placed arrow and, in challenges, puts its tile into the first empty hand slot.
   */
  private void returnArrow(int tile, int col, int row)
  {
    removeArrowAt(col, row);
    if (gameMode == 5)
    {
      for (int slot = 0; slot < 12; slot++)
      {
        if (arrowsOnHand[slot] == 0)
        {
          arrowsOnHand[slot] = (byte) tile;
          return;
        }
      }
    }
  }

  /**
   * Places, replaces or (tile -1) clears an arrow at a cell. Only empty cells and player arrows 6
   * to 9 can change; an old arrow is returned first, the 6 to 9 cases falling through to 0. In
   * challenges the tile must be in hand, else the cell stays empty. Elsewhere a third arrow
   * already down makes the oldest give way: with ages 120, 80 and 10 the 120 one goes.
   */
  private void placeArrow(int col, int row, int tile, int owner)
  {
    int cellIndex = col + row * 13;
    switch (board[cellIndex])
    {
    default:
      return;
    case 9:
    case 8:
    case 7:
    case 6:
      returnArrow(board[cellIndex], col, row);
    case 0:
      break;
    }
    board[cellIndex] = 0;
    if (tile == -1)
    {
      drawCell(col, row);
      return;
    }
    if (gameMode == 5)
    {
      int handIndex = -1;
      for (int slot = 0; slot < 12; slot++)
      {
        if (arrowsOnHand[slot] == tile)
        {
          handIndex = slot;
        }
      }
      if (handIndex == -1)
      {
        drawCell(col, row);
        return;
      }
      arrowsOnHand[handIndex] = 0;
    }
    else if (arrowCount[owner] == 3)
    {
      removeOldestArrow(owner);
    }
    addArrow(col, row, tile, owner);
    board[cellIndex] = (byte) tile;
    drawCell(col, row);
  }

  /**
   * True when any walking cat's interpolated position, in 1/256 cell units, is under 119 from (x,
   * y) by weightedDistance, a little under half a cell.
   */
  private boolean isNearCat(int x, int y)
  {
    if (catCount != 0)
    {
      int found = 0;
      for (int index = 0; index < 100 && found < catCount; index++)
      {
        if (pieceState[index] == 1)
        {
          found++;
          int catX = pieceX[index] << 8;
          int catY = pieceY[index] << 8;
          switch (pieceDir[index])
          {
          case 0:
            catY -= pieceProgress[index];
            break;
          case 1:
            catX += pieceProgress[index];
            break;
          case 2:
            catY += pieceProgress[index];
            break;
          case 3:
            catX -= pieceProgress[index];
            break;
          default:
            break;
          }
          if (weightedDistance(x, y, catX, catY) < 119)
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Starts the failure phase: 40 ticks, then screen 6. -1, used for timeouts, draws no box;
   * otherwise a 40-pixel box is centred on the piece's drawn position.
   */
  private void startFailure(int pieceIndex)
  {
    phase = 2;
    phaseTimer = 40;
    if (pieceIndex == -1)
    {
      markerX = -1;
      return;
    }
    markerX = (pieceX[pieceIndex] - 1) * 20 + 10;
    markerY = (pieceY[pieceIndex] - 1) * 20 + 16 - 10;
    switch (pieceDir[pieceIndex])
    {
    case 0:
      markerY -= pieceProgress[pieceIndex] * 20 >> 8;
      break;
    case 1:
      markerX += pieceProgress[pieceIndex] * 20 >> 8;
      break;
    case 2:
      markerY += pieceProgress[pieceIndex] * 20 >> 8;
      break;
    case 3:
      markerX -= pieceProgress[pieceIndex] * 20 >> 8;
      break;
    default:
      break;
    }
    vibrationTime = 160;
    SoundPlayer.requestSound(3);
  }

  /**
   * Marks the cell as tile 5 and starts phase 3 with zoom as a 12-tick frame counter; updateGame
   * then shifts the marker by 20 to the box corner and switches to the failure phase.
   */
  private void startExplosion(int col, int row)
  {
    board[col + row * 13] = 5;
    drawCell(col, row);
    phase = 3;
    phaseTimer = 40;
    zoom = 0;
    markerX = col * 20 + 10;
    markerY = row * 20 + 10;
    vibrationTime = 160;
    SoundPlayer.requestSound(3);
  }

  /**
   * Starts the win phase: every player score tile becomes tile 5, and rings grow from them as zoom
   * rises from 150.
   */
  private void startClearAnim()
  {
    phase = 1;
    phaseTimer = 40;
    zoom = 150;
    ringScroll = 0;
    SoundPlayer.requestSound(2);
    for (int rowY = 0; rowY < 9; rowY++)
    {
      for (int cellX = 0; cellX < 12; cellX++)
      {
        int cellIndex = cellX + rowY * 13;
        if (board[cellIndex] == 2)
        {
          board[cellIndex] = 5;
          drawCell(cellX, rowY);
        }
      }
    }
  }

  /**
   * Per-tick game logic: runs the piece simulation, the cursor and arrow input, the challenge flow
   * or the rival, arrow ageing and the timer, then the phase animations, then re-sorts pieces by
   * row.
   */
  private void updateGame()
  {
    if (screenEntered)
    {
      screenEntered = false;
      setSoftKeys(gameMode == 5 && (challengeStep == 2 || challengeStep == 3) ? -1 : 0, 3);
      cursorMode = 0;
      items = null;
    }
    if (phase == 0)
    {
      // Challenges simulate only at step 2 (one tick) and step 3 (two); other modes run at step 2.
      int updateCount = 0;
      if (challengeStep == 2)
      {
        updateCount = 1;
      }
      if (challengeStep == 3)
      {
        updateCount = 2;
      }
      // animCounter starts at 1 and only changes when it is not 1, so it stays 1; the net effect
      // is that a count of 0 becomes -1 and no tick runs.
      if (updateCount % 4 == 0 && animCounter == 1)
      {
        updateCount--;
        animCounter = 1;
      }
      else if (animCounter != 1)
      {
        animCounter++;
      }
      for (int tick = 0; tick < updateCount; tick++)
      {
        for (int index = 0; index < 100; index++)
        {
          switch (pieceState[index])
          {
          case 0:
          {
            // Interpolated position in 1/256 cells for the cat check.
            int detectX = pieceX[index] << 8;
            int detectY = pieceY[index] << 8;
            switch (pieceDir[index])
            {
            case 0:
              detectY -= pieceProgress[index];
              break;
            case 1:
              detectX += pieceProgress[index];
              break;
            case 2:
              detectY += pieceProgress[index];
              break;
            case 3:
              detectX -= pieceProgress[index];
              break;
            default:
              break;
            }
            if (isNearCat(detectX, detectY))
            {
              if (mouseCount > 0)
              {
                mouseCount--;
              }
              // Being caught fails modes 0, 1 and 5; in mode 2 catching the last mouse wins, and
              // otherwise it only requests vibration and a sound.
              if (gameMode != 0 && gameMode != 1 && gameMode != 5)
              {
                if (gameMode == 2 && mouseCount == 0)
                {
                  startClearAnim();
                }
                else
                {
                  vibrationTime = 32;
                  SoundPlayer.requestSound(3);
                }
              }
              else
              {
                startFailure(index);
              }
              pieceSortKey[index] += 16;
              pieceState[index] = 3;
              pieceDir[index] = 0;
            }
            else
            {
              updatePiece(index, 63);
            }
            break;
          }
          case 1:
            updatePiece(index, 42);
            break;
          case 2:
          {
            // Spawners act only in mode 3 and on level 25, except that in mode 4 they release a
            // cat with chance 5 in 256 per tick while fewer than 5 exist.
            if (gameMode != 3 && levelNumber != 25)
            {
              if (gameMode == 4 && (random.nextInt() & 0xff) < 5)
              {
                int direction = random.nextInt() & 0x3;
                if (catCount < 5)
                {
                  addPiece(pieceX[index], pieceY[index], 1, direction);
                }
              }
              break;
            }
            // A roll of 1 to 19 adds a mouse while under 60 exist; a roll of 0 adds a cat only
            // when none is walking.
            int roll;
            if ((roll = random.nextInt() & 0xff) < 20)
            {
              int direction = random.nextInt() & 0x3;
              if (roll == 0)
              {
                if (catCount == 0)
                {
                  addPiece(pieceX[index], pieceY[index], 1, direction);
                }
                break;
              }
              if (mouseCount < 60)
              {
                addPiece(pieceX[index], pieceY[index], 0, direction);
              }
            }
            break;
          }
          case 3:
          case 4:
          case 5:
          case 6:
            // Animation states free their slot when the counter reaches 8.
            if (++pieceDir[index] == 8)
            {
              pieceState[index] = -1;
              pieceSortKey[index] = 99999;
            }
            break;
          case 7:
            if ((pieceDir[index] += 2) == 12)
            {
              pieceState[index] = -1;
              pieceSortKey[index] = 99999;
            }
            break;
          default:
            break;
          }
        }
      }
      // Board input is taken outside challenges, and in a challenge only while arrows are being
      // placed.
      if (gameMode != 5 || challengeStep == 0)
      {
        // Cheat: pound wins the level at once.
        if (cheatFlags[4] != 0 && (pressedKeys & 0x200) != 0)
        {
          startClearAnim();
        }
        switch (cursorMode)
        {
        case 0:
          if ((pressedKeys & 0x4) != 0 && cursorCol > 0)
          {
            cursorCol--;
          }
          if ((pressedKeys & 0x8) != 0 && cursorCol < 11)
          {
            cursorCol++;
          }
          if ((pressedKeys & 0x1) != 0 && cursorRow > 0)
          {
            cursorRow--;
          }
          if ((pressedKeys & 0x2) != 0 && cursorRow < 8)
          {
            cursorRow++;
          }
          if ((pressedKeys & 0x10) != 0)
          {
            cursorMode = 1;
          }
          break;
        case 1:
          // Direction keys choose arrow tile 9 left, 7 right, 6 up, 8 down; select clears the
          // cell.
          if ((pressedKeys & 0x4) != 0)
          {
            placeArrow(cursorCol, cursorRow, 9, 0);
            cursorMode = 2;
          }
          else if ((pressedKeys & 0x8) != 0)
          {
            placeArrow(cursorCol, cursorRow, 7, 0);
            cursorMode = 2;
          }
          else if ((pressedKeys & 0x1) != 0)
          {
            placeArrow(cursorCol, cursorRow, 6, 0);
            cursorMode = 2;
          }
          else if ((pressedKeys & 0x2) != 0)
          {
            placeArrow(cursorCol, cursorRow, 8, 0);
            cursorMode = 2;
          }
          else if ((pressedKeys & 0x10) != 0)
          {
            placeArrow(cursorCol, cursorRow, -1, 0);
            cursorMode = 2;
          }
          break;
        case 2:
          cursorMode = 0;
          break;
        default:
          break;
        }
      }
      if (gameMode == 5)
      {
        // Key 1 starts the run on the next tick and, pressed again, doubles the speed; key 3
        // during the run restarts with the placed arrows restored and placement reopened.
        switch (challengeStep)
        {
        case 0:
          if ((pressedKeys & 0x20) != 0)
          {
            challengeStep = 1;
          }
          break;
        case 1:
          if ((pressedKeys & 0x20) == 0)
          {
            challengeStep = 2;
            setSoftKeys(-1, 3);
          }
          break;
        case 2:
          if ((pressedKeys & 0x20) != 0)
          {
            challengeStep = 3;
          }
          if ((pressedKeys & 0x40) != 0)
          {
            setSoftKeys(0, 3);
            setupLevel();
            redrawBoard();
          }
          // falls through: the restart check below runs for this step as well
        case 3:
          if ((pressedKeys & 0x40) != 0)
          {
            setSoftKeys(0, 3);
            setupLevel();
            redrawBoard();
          }
          break;
        default:
          break;
        }
      }
      else
      {
        if (gameMode == 4)
        {
          switch (enemyState)
          {
          case 0:
          {
            // Picks a random triple from the level's slice; a target that is not empty floor is
            // skipped and retried next tick.
            int entry = (Math.abs(random.nextInt() % enemyRange) + enemyPathStart) * 3;
            enemyTargetX = enemyPathTable[entry];
            enemyTargetY = enemyPathTable[entry + 1];
            if (board[enemyTargetX + enemyTargetY * 13] == 0)
            {
              enemyTargetDir = enemyPathTable[entry + 2];
              enemyState = 1;
            }
            break;
          }
          case 1:
            if (rivalCursorX > enemyTargetX)
            {
              rivalCursorX--;
            }
            else if (rivalCursorX < enemyTargetX)
            {
              rivalCursorX++;
            }
            else if (rivalCursorY > enemyTargetY)
            {
              rivalCursorY--;
            }
            else if (rivalCursorY < enemyTargetY)
            {
              rivalCursorY++;
            }
            else
            {
              enemyState = 2;
            }
            break;
          case 2:
            if (board[enemyTargetX + enemyTargetY * 13] == 0)
            {
              // Rival arrows are tiles 14 to 17.
              placeArrow(enemyTargetX, enemyTargetY, enemyTargetDir + 6 + 8, 1);
              drawCell(enemyTargetX, enemyTargetY);
            }
            // The rival's pause shortens with the level: (6 - levelNumber / 5) * 2 ticks, 10 at
            // level 7, four times as long while it has 3 arrows down.
            enemyWait = (6 - levelNumber / 5) * 2;
            if (arrowCount[1] == 3)
            {
              enemyWait *= 4;
            }
            enemyState = 3;
            break;
          case 3:
            enemyWait--;
            if (enemyWait == 0)
            {
              enemyState = 0;
            }
            break;
          case 4:
            enemyWait = 30;
            enemyState = 3;
            break;
          default:
            break;
          }
        }
        // Arrow ageing: after 150 ticks the arrow blinks by drawing the cell empty on alternate
        // pairs of frames, putting the tile back into the board array; at 200 it is removed.
        for (int markerIndex = 0; markerIndex < 12; markerIndex++)
        {
          if (arrowTimer[markerIndex] != 0)
          {
            arrowTimer[markerIndex]++;
            if (arrowTimer[markerIndex] > 150)
            {
              int cellIndex = arrowX[markerIndex] + arrowY[markerIndex] * 13;
              if (arrowTimer[markerIndex] == 200)
              {
                arrowTimer[markerIndex] = 0;
                board[cellIndex] = 0;
                drawCell(arrowX[markerIndex], arrowY[markerIndex]);
                arrowCount[arrowOwner[markerIndex]]--;
              }
              else if ((animFrame & 0x2) == 0)
              {
                byte previousTile = board[cellIndex];
                board[cellIndex] = 0;
                drawCell(arrowX[markerIndex], arrowY[markerIndex]);
                board[cellIndex] = previousTile;
              }
              else
              {
                drawCell(arrowX[markerIndex], arrowY[markerIndex]);
              }
            }
          }
        }
        // Timer: each second lasts 41 ticks; at 0 a mode 4 lead below level 25 wins, anything else
        // fails.
        if (cheatFlags[1] == 0)
        {
          secondTicks--;
          if (secondTicks < 0)
          {
            secondTicks = 40;
            if (secondsLeft == 0)
            {
              if (gameMode == 4 && levelNumber < 25 && playerScore > rivalScore)
              {
                startClearAnim();
              }
              else
              {
                startFailure(-1);
              }
            }
            else
            {
              secondsLeft--;
            }
          }
        }
      }
    }
    // Win phase: rings reach full size in 27 ticks, then drift up; screen 14 follows after 40
    // ticks.
    if (phase == 1)
    {
      zoom += 4;
      if (zoom > 256)
      {
        zoom = 256;
        ringScroll += 20;
      }
      phaseTimer--;
      if (phaseTimer == 0)
      {
        nextScreen = 14;
      }
    }
    else if (phase == 2)
    {
      phaseTimer--;
      if (phaseTimer == 0)
      {
        nextScreen = 6;
      }
    }
    else if (phase == 3)
    {
      zoom++;
      if (zoom == 12)
      {
        markerX -= 20;
        markerY -= 20;
        phase = 2;
      }
    }
    // keep pieces ordered by row so they overlap correctly
    boolean sorted;
    // Bubble sort on pieceSortKey moving whole slots; it repeats until a pass makes no swap.
    do
    {
      sorted = true;
      for (int index = 0; index < 100; index++)
      {
        if (pieceSortKey[index + 1] < pieceSortKey[index])
        {
          byte tempValue;
          tempValue = pieceX[index + 1];
          pieceX[index + 1] = pieceX[index];
          pieceX[index] = tempValue;
          tempValue = pieceY[index + 1];
          pieceY[index + 1] = pieceY[index];
          pieceY[index] = tempValue;
          tempValue = pieceState[index + 1];
          pieceState[index + 1] = pieceState[index];
          pieceState[index] = tempValue;
          tempValue = pieceDir[index + 1];
          pieceDir[index + 1] = pieceDir[index];
          pieceDir[index] = tempValue;
          int tempSortKey = pieceProgress[index + 1];
          pieceProgress[index + 1] = pieceProgress[index];
          pieceProgress[index] = tempSortKey;
          tempSortKey = pieceSortKey[index + 1];
          pieceSortKey[index + 1] = pieceSortKey[index];
          pieceSortKey[index] = tempSortKey;
          sorted = false;
        }
      }
    }
    while (sorted == false);
  }

  /**
   * Fills the first free slot and counts mice and cats; with all 100 slots in use the piece is
   * dropped.
   */
  private void addPiece(int col, int row, int pieceType, int direction)
  {
    for (int index = 0; index < 100; index++)
    {
      if (pieceState[index] == -1)
      {
        pieceX[index] = (byte) col;
        pieceY[index] = (byte) row;
        pieceState[index] = (byte) pieceType;
        pieceDir[index] = (byte) direction;
        pieceProgress[index] = 0;
        pieceSortKey[index] = row * 16;
        if (pieceType == 0)
        {
          mouseCount++;
          return;
        }
        if (pieceType == 1)
        {
          catCount++;
        }
        return;
      }
    }
  }

  /**
   * Picks one of three checkerboard schemes from a random byte: under 85, over 170, or between. It
   * also marks the next level start as fresh.
   */
  private void pickBoardColors()
  {
    freshBoard = true;
    int roll;
    if ((roll = random.nextInt() & 0xff) < 85)
    {
      oddColor = 16375451;
      evenColor = 15969733;
    }
    else if (roll > 170)
    {
      oddColor = 11505632;
      evenColor = 15782047;
    }
    else
    {
      oddColor = 9500927;
      evenColor = 16759039;
    }
  }

  /**
   * Sets up the level in levelNumber: layout for the mode, the challenge hand or the rival slice,
   * timer and scores, pieces from the map, then board tiles. Pieces and walls are read from
   * loadLevelMap's raw values before tileBaseTable overwrites the board.
   */
  private void setupLevel()
  {
    phase = 0;
    playerFlashTimer = 0;
    rivalFlashTimer = 0;
    // Space left after the 14-pixel soft key row and the 180-pixel board; 126 on a 320-pixel
    // screen. Challenges take 45 of it for the hand panel below the board; other modes keep 126 -
    // 77 - 28 = 21, a third of which (7) is infoHeight, putting the board at y 106.
    int height = screenHeight;
    height -= 14;
    int spare = height - 180;
    if (gameMode == 5)
    {
      challengeStep = 0;
      spare -= 45;
      infoHeight = spare;
      boardTop = 15;
      panelTop = boardTop + 180 + 15;
      if (freshBoard)
      {
        for (int slot = 0; slot < 12; slot++)
        {
          arrowTimer[slot] = 0;
        }
        for (int slot = 0; slot < 12; slot++)
        {
          arrowsOnHand[slot] = 0;
        }
        int slot = 0;
        // Counts for challenge level L start at (L - 26) * 4 and fill the hand in the order up,
        // right, down, left.
        int base = (levelNumber - 26) * 4;
        byte upCount = challengePieceCounts[base + 0];
        for (int count = 0; count < upCount; count++)
        {
          arrowsOnHand[slot] = 6;
          slot++;
        }
        byte rightCount = challengePieceCounts[base + 1];
        for (int count = 0; count < rightCount; count++)
        {
          arrowsOnHand[slot] = 7;
          slot++;
        }
        byte downCount = challengePieceCounts[base + 2];
        for (int count = 0; count < downCount; count++)
        {
          arrowsOnHand[slot] = 8;
          slot++;
        }
        byte leftCount = challengePieceCounts[base + 3];
        for (int count = 0; count < leftCount; count++)
        {
          arrowsOnHand[slot] = 9;
          slot++;
        }
      }
    }
    else
    {
      for (int slot = 0; slot < 12; slot++)
      {
        arrowTimer[slot] = 0;
      }
      challengeStep = 2;
      spare -= 60;
      spare -= 17;
      sidePanelWidth = 54;
      sidePanelX = screenWidth - (sidePanelWidth + 2);
      sidePanelHeight = 28;
      int rest = spare - sidePanelHeight;
      infoHeight = rest / 3;
      panelTop = 15;
      panelBottom = panelTop + infoHeight + sidePanelHeight + 15 + 2;
      boardTop = panelBottom + 17 + 15 + infoHeight;
      barHeight = 34;
      if (gameMode == 3)
      {
        barWidth = textWidth(texts[60]) + 4;
      }
      else
      {
        barWidth = 60;
      }
      // Spacing of the seven timer segments across the width.
      columnSpacing = (screenWidth - 16 - 22) / 6;
      arrowCount[0] = 0;
      arrowCount[1] = 0;
      enemyPathStart = 0;
      enemyRange = 34;
      if (levelNumber == 10)
      {
        enemyPathStart = 34;
        enemyRange = 35;
      }
      else if (levelNumber == 15)
      {
        enemyPathStart = 69;
        enemyRange = 36;
      }
      else if (levelNumber == 20)
      {
        enemyPathStart = 105;
        enemyRange = 37;
      }
      else if (levelNumber == 25)
      {
        enemyPathStart = 142;
        enemyRange = 59;
      }
    }
    // Both cursors start near the board centre; the rival first waits 30 ticks in state 4.
    cursorCol = 6;
    cursorRow = 4;
    rivalCursorX = 5;
    rivalCursorY = 4;
    enemyState = 4;
    secondTicks = 40;
    secondsLeft = 30;
    playerScore = 0;
    rivalScore = 0;
    if (gameMode == 4 && levelNumber < 25)
    {
      playerScore = 20;
      rivalScore = 20;
    }
    mouseCount = 0;
    catCount = 0;
    // Frees all 101 slots, including the sort's end marker.
    for (int index = 0; index < 101; index++)
    {
      pieceState[index] = -1;
      pieceSortKey[index] = 99999;
    }
    loadLevelMap();
    // Reads pieces and walls from the raw map values: wall bits from tileFlagTable, then the value
    // reduced below 15 selects a piece: 1 to 4 mice heading up, down, left, right, 7 a spawner, 8
    // to 11 cats with the same headings.
    for (int row = 0; row < 10; row++)
    {
      for (int col = 0; col < 13; col++)
      {
        int cellIndex = row * 13 + col;
        byte tile = board[cellIndex];
        wallFlags[cellIndex] = tileFlagTable[tile];
        if (tile >= 43)
        {
          tile -= 43;
        }
        if (tile >= 29)
        {
          tile -= 29;
        }
        if (tile >= 15)
        {
          tile -= 15;
        }
        switch (tile)
        {
        case 1:
          addPiece(col, row, 0, 0);
          break;
        case 2:
          addPiece(col, row, 0, 2);
          break;
        case 3:
          addPiece(col, row, 0, 3);
          break;
        case 4:
          addPiece(col, row, 0, 1);
          break;
        case 7:
          addPiece(col, row, 2, 0);
          break;
        case 8:
          addPiece(col, row, 1, 0);
          break;
        case 9:
          addPiece(col, row, 1, 2);
          break;
        case 10:
          addPiece(col, row, 1, 3);
          break;
        case 11:
          addPiece(col, row, 1, 1);
          break;
        default:
          break;
        }
      }
    }
    // The second pass turns every cell into its board tile, dropping the piece markers.
    for (int row = 0; row < 10; row++)
    {
      for (int col = 0; col < 13; col++)
      {
        int cellIndex = row * 13 + col;
        byte tile;
        if ((tile = board[cellIndex]) >= 43)
        {
          tile -= 43;
        }
        if (tile >= 29)
        {
          tile -= 29;
        }
        if (tile >= 15)
        {
          tile -= 15;
        }
        board[cellIndex] = tileBaseTable[tile];
      }
    }
    // Challenge retry: placed arrows are written back over the reloaded map.
    if (gameMode == 5 && !freshBoard)
    {
      for (int slot = 0; slot < 12; slot++)
      {
        if (arrowTimer[slot] != 0)
        {
          board[arrowX[slot] + arrowY[slot] * 13] = (byte) arrowTile[slot];
        }
      }
    }
    freshBoard = false;
  }

  /**
   * Repaints all 108 board cells into the offscreen buffer.
   */
  private void redrawBoard()
  {
    try
    {
      for (int row = 0; row < 9; row++)
      {
        for (int col = 0; col < 12; col++)
        {
          drawCell(col, row);
        }
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  /**
   * Paints one cell into the offscreen buffer: checker colour, tile image (tiles 1 to 11 on the
   * first image row, 12 to 21 on the second, 20 pixels each, so tile 14 is at x 40, y 20), then
   * walls.
   */
  private void drawCell(int col, int row)
  {
    int cellX = col * 20;
    int cellY = row * 20;
    byte tile = board[row * 13 + col];
    offscreenGraphics.setClip(cellX, cellY, 20, 20);
    if ((col + row & 1) == 0)
    {
      offscreenGraphics.setColor(evenColor);
    }
    else
    {
      offscreenGraphics.setColor(oddColor);
    }
    offscreenGraphics.fillRect(cellX, cellY, 20, 20);
    if (tile > 0)
    {
      int srcY = 0;
      int srcIndex;
      if ((srcIndex = tile - 1) >= 11)
      {
        srcIndex -= 11;
        srcY = 20;
      }
      drawImageRegionBuffered(backgroundImage, cellX, cellY, 20, 20, srcIndex * 20, srcY);
    }
    // Walls are 4 pixels thick and overlap neighbouring cells by 2, so the walls of all nine
    // surrounding cells are redrawn to restore strokes the fill covered.
    for (int dx = -1; dx < 2; dx++)
    {
      for (int dy = -1; dy < 2; dy++)
      {
        drawWalls(col - dx, row - dy);
      }
    }
  }

  /**
   * Draws the west and north wall strokes of a board cell; cells in column 11 and row 8 also draw
   * the east and south edges from the extra column and row. Cells off the board are ignored.
   */
  private void drawWalls(int col, int row)
  {
    if (col >= 0 && row >= 0 && col < 12 && row < 9)
    {
      int cellX = col * 20;
      int cellY = row * 20;
      int cellIndex = row * 13 + col;
      byte flags;
      if (((flags = wallFlags[cellIndex]) & 1) == 1)
      {
        drawImageRegionBuffered(backgroundImage, cellX - 2, cellY - 2, 4, 24, 220, 0);
      }
      if ((flags & 2) == 2)
      {
        drawImageRegionBuffered(backgroundImage, cellX - 2, cellY - 2, 24, 4, 200, 36);
      }
      if (col == 11 && (wallFlags[cellIndex + 1] & 1) == 1)
      {
        drawImageRegionBuffered(backgroundImage, cellX + 20 - 2, cellY - 2, 4, 24, 220, 0);
      }
      if (row == 8 && (wallFlags[cellIndex + 13] & 2) == 2)
      {
        drawImageRegionBuffered(backgroundImage, cellX - 2, cellY + 20 - 2, 24, 4, 200, 36);
      }
    }
  }

  // reads one line up to '\r' and maps the file's characters to font glyph codes
  private static String readLine(DataInputStream stream)
  {
    // Bytes are read one at a time and widened to char; the byte after '\r' is skipped. At end of
    // stream the partial line is returned.
    String line = "";
    try
    {
      char ch;
      while ((ch = (char) stream.readByte()) != '\r')
      {
        for (; ch == -1; ch = (char) stream.readByte())
        {
        }
        char mapped;
        // Turns punctuation in the text files into the character codes whose glyphs drawText shows
        // for it; for example ':' becomes 'e' and '-' becomes '^'.
        switch (ch)
        {
        case '!':
          mapped = '_';
          break;
        case '\'':
          mapped = 'a';
          break;
        case '(':
          mapped = 'b';
          break;
        case ')':
          mapped = 'c';
          break;
        case '-':
          mapped = '^';
          break;
        case ':':
          mapped = 'e';
          break;
        case '<':
          mapped = '4';
          break;
        case '>':
          mapped = '6';
          break;
        case '?':
          mapped = ':';
          break;
        case '^':
          mapped = '2';
          break;
        case 'v':
          mapped = '8';
          break;
        case 'z':
          mapped = '-';
          break;
        case '{':
          mapped = '1';
          break;
        case '}':
          mapped = '3';
          break;
        default:
          mapped = ch;
          break;
        }
        line = line + mapped;
      }
      stream.readByte();
    }
    catch (IOException ioexception)
    {

    }
    return line;
  }

  // run-length decoded: values from 120 up are a tile followed by a repeat count
  private void loadLevelMap()
  {
    int filled = 0;
    // Skips to the level's data; levels past 50 and past 100 add the size of the earlier blocks.
    int offset = levelOffsets[levelNumber];
    if (levelNumber > 100)
    {
      offset += 8819;
    }
    else if (levelNumber > 50)
    {
      offset += 4525;
    }
    try
    {
      InputStream inputStream = getClass().getResourceAsStream("/map.bin");
      DataInputStream stream = new DataInputStream(inputStream);
      stream.skip(offset);
      do
      {
        int value = stream.readByte();
        // Bytes carry a -127 bias, so -127 is 0. Bytes -120 then -124 give a 7 and a 3; byte -7
        // (120) then -117 gives ten cells of 0.
        value += 127;
        if (value < 120)
        {
          board[filled] = (byte) value;
          filled++;
        }
        else
        {
          value -= 120;
          int runLength = stream.readByte();
          runLength += 127;
          for (int run = 0; run < runLength; run++)
          {
            board[filled] = (byte) value;
            filled++;
          }
        }
      }
      while (filled != 130);
      stream.close();
    }
    catch (Exception exception)
    {
    }
  }
}
