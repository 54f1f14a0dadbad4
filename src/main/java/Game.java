/*
 * Runs a full-screen MIDP game in which spawned squirrels walk a tile level and the player moves a
 * selector to pick one and spend a limited ability on it. A game thread started from run ticks at
 * most every 40 ms and advances the splash, menu or game logic chosen by the static mode. Key
 * callbacks update shared flags, and paint draws the layers for the current mode. Levels, text,
 * images and saves come from resources and record stores, and packed tile data is turned into
 * images by building PNG bytes in memory. Squirrels, actions, bonuses and particles live in
 * parallel static arrays that mark a free slot with -1979.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Per-squirrel data lives in parallel static arrays indexed by slot, and a slot is free when
 * squirrelPosX holds -1979. Positions are kept in eighths of a pixel (pixel = value >> 3), and the
 * collision grid uses 20 px tiles.
 *
 * Nearly all game state is static, so only one game exists at a time. levelDoneDelay is the only
 * per-instance field.
 */
class Game extends GameCanvas implements Runnable
{
  // Anchor points

  static final int ANCHOR_LEFTTOP     = Graphics.LEFT  | Graphics.TOP;
  static final int ANCHOR_LEFTBOTTOM  = Graphics.LEFT  | Graphics.BOTTOM;
  static final int ANCHOR_LEFTCENTER = Graphics.LEFT | Graphics.VCENTER;
  static final int ANCHOR_CENTER = Graphics.HCENTER | Graphics.VCENTER;
  static final int ANCHOR_CENTERBOTTOM = Graphics.HCENTER | Graphics.BOTTOM;
  static final int ANCHOR_CENTERTOP = Graphics.HCENTER | Graphics.TOP;
  static final int ANCHOR_RIGHTTOP    = Graphics.RIGHT | Graphics.TOP;
  static final int ANCHOR_RIGHTBOTTOM = Graphics.RIGHT | Graphics.BOTTOM;

  /**
   * img holds the splash and menu background, reloaded from /s.png by loadMenuResources. imgEnding
   * is loaded only when the last level is finished and is dropped again when the end screen is
   * left.
   */
  static Image img, imgEnding;

  static Enumeration e;

  /** String Builder. **/
  static final StringBuffer stringBuffer = new StringBuffer();

  /**
   * Images indexed by resource id and loaded from resources named by that id. Packed squirrel
   * images (ids 2 to 16) are held here only until they are wrapped in sprites, then nulled. Ids
   * 50, 33, 37, 38 and 39 stay loaded and are drawn directly as the digit strip, the selector and
   * the status-bar pieces.
   */
  static Image[] resImage = new Image[52];    // Array for resource images
  /**
   * Sprites indexed by the same ids, created by initSprites with 52 slots. setActionSpr uses an
   * action's type character directly as an index here, so every action type code must be an id
   * that initSprites or the squirrel loaders filled.
   */
  static Sprite[] sprites = null;

  static Sprite sprMenuItems = null;
  static Sprite sprMenuItemsSelected = null;
  static int sprMenuItemWidth, sprMenuItemHeight;

  static Sprite sprOptionsItems = null;
  static int sprOptionsItemWidth, sprOptionsItemHeight;

  /**
   * Two-frame arrow strip loaded in loadInitialResources. The menus paint frame 0 on the left of a
   * bar and frame 1 on the right; the continue prompt uses them the other way round.
   */
  static Sprite sprMenuArrows = null;
  static int sprMenuArrowsWidth, sprMenuArrowsHeight;

  /**
   * Two-frame cap sprite loaded in the constructor. Its width and height size every bar, button
   * and header, and sprMenuBordersHeight2, half the height, enters the height of the instructions
   * and credits pages.
   */
  static Sprite sprMenuBorders = null;
  static int sprMenuBordersWidth, sprMenuBordersHeight, sprMenuBordersHeight2;

  /**
   * Fixed 26 by 26 selector size, set in loadGameResources. It bounds selector movement, sets the
   * pick radius in getSquirrelAtPos and gives the offsets in selectorToSelectedSquirrel.
   */
  static int imgSelectorWidth, imgSelectorHeight;

  static int foregroundTiles = -1;
  static int backgroundTiles = -1;

  /**
   * Tile sheet loaded from resource /0 and handed to the tile layer in loadLevel with 20 by 20
   * cells, the same size as a collision-grid cell.
   */
  static Image imgTilesForeground;
  static int imgTilesForegroundTileW, imgTilesForegroundTileH;

  static Image imgBackground;

  /**
   * Loading progress counters. Each createImage and createSprite call adds one to iResLoadCur,
   * loadInitialResources sets the expected total to 75, and the loading screen shows cur as a
   * percentage of max.
   */
  static int iResLoadMax = 0;
  static int iResLoadCur = 0;

  /**
   * Set from the digit strip resImage[50] in loadInitialResources: numberWidth is a tenth of its
   * width and numberHeight is its height.
   */
  static int numberWidth, numberHeight;

  /**
   * String ids for getString and getHashedString. They are matched as text against the ids stored
   * in /s.b, so each value must equal its key in that file exactly.
   */
  static final String IDS_MENU           = "0";
  static final String IDS_PAUSED         = "1";
  static final String IDS_NEW_GAME       = "2";
  static final String IDS_CONTINUE       = "3";
  static final String IDS_OPTIONS        = "4";
  static final String IDS_INSTRUCTIONS   = "5";
  static final String IDS_CREDITS        = "6";
  static final String IDS_HIGHSCORE      = "7";
  static final String IDS_QUIT           = "8";
  static final String IDS_TUTORIAL       = "9";
  static final String IDS_RESTART        = "10";
  static final String IDS_MAIN_MENU      = "11";
  static final String IDS_VIBRATION      = "12";
  static final String IDS_MUSIC          = "13";
  static final String IDS_MUSIC_VOL      = "14";
  static final String IDS_SOUNDS         = "15";
  static final String IDS_SOUNDS_VOL     = "16";
  static final String IDS_SAVE           = "17";
  static final String IDS_BACK           = "18";
  static final String IDS_OPT_ON         = "19";
  static final String IDS_OPT_OFF        = "20";
  static final String IDS_TOPSCORE       = "21";
  static final String IDS_LOADING        = "22";
  static final String IDS_PRESS5TOCONT   = "23";
  static final String IDS_LEVEL          = "24";
  static final String IDS_COMPLETED      = "25";
  static final String IDS_FAILED         = "26";
  static final String IDS_GAMEOVER       = "27";
  static final String IDS_GAMECOMPLETED  = "28";
  static final String IDS_ASKMUSIC       = "29";
  static final String IDS_YES            = "30";
  static final String IDS_NO             = "31";
  static final String IDS_PLAY           = "32";
  
  /**
   * Per-instance cache from string id to text, filled on first lookup by getHashedString so that
   * /s.b is scanned only once per id.
   */
  Hashtable hashedStrings;

  static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * The font last passed to setFont. All string widths are measured with it, so it must match the
   * font set on the Graphics being drawn to, or centred and right-aligned text lands in the wrong
   * place.
   */
  static Font selectedFont = smallFont;

  /**
   * Line height in pixels: the small font's baseline position plus 2, set in the constructor. Hint
   * pages, option rows and button labels are spaced by it.
   */
  int FONT_HEIGHT;
  
  static final boolean useShadowedFont = true;

  /**
   * Glyph order of the digit strip resImage[50]. A character's index here is the glyph column that
   * drawNumbers shows, so '/' is column 10 and ':' is column 11.
   */
  static final String NUMBERS = "0123456789/:";
  
  // Game modes
  
  static int mode;
  /**
   * Milliseconds left before a timed mode moves on. run subtracts 40 per tick in modes 1 and 17,
   * so 3000 lasts 75 ticks; pressing fire in those modes sets it to 0.
   */
  static int modeDelay = 3000;

  /**
   * Time of the last completed tick. run skips iterations until 40 ms have passed since it, which
   * allows at most 25 logic ticks per second.
   */
  private static long lastRun = 0L;
  
  /**
   * The loop in run keeps going only while this field refers to the thread running it, so
   * replacing or clearing the field ends the old loop.
   */
  Thread mainThread;
  
  /**
   * Game action of the current key, or 9999 for none. The soft keys -6 and -7 are never converted,
   * so they cannot also count as a direction or fire.
   */
  static int gameKey = 9999;
  /**
   * Direction and fire bits from GameCanvas. keyPressed_Game sets them during play and keyReleased
   * clears them one key at a time; updateSelector reads them every tick, so a held direction keeps
   * the selector moving.
   */
  static int keyStates = 0;
  /**
   * Copy of keyStates taken at the start of every key release.
   */
  static int lastKeyStates = 0;
  /**
   * True from a press until any key is released. While it is false, updateKeys reports no key at
   * all.
   */
  static boolean keyDown = false;
  static int actualKeyCode = 0;

  /**
   * Per-key flags recomputed by updateKeys on each press and release. They persist across ticks
   * until the next key event or invalidateKeys, so a handler that must act only once has to clear
   * them.
   */
  static boolean key_fn1, key_fn2;
  static boolean key_fire;
  static boolean key_left;
  static boolean key_right;
  static boolean key_up;
  static boolean key_down;
  static boolean key_num0;
  static boolean key_num1;
  static boolean key_num2, key_num3, key_num4, key_num5, key_num6, key_num7, key_num8, key_num9;
  static boolean key_pound;
  static boolean key_star;
  
  /**
   * Goes 1, 2, 3, -3, -2, -1, 0 and round again on each call of updateMenuArrowsBounce. Its
   * absolute value swings between 0 and 3 and moves the continue-prompt arrows in and out.
   */
  static int menuArrowsBounce = 0;

  /**
   * Arrow nudge after a menu move. keyPressed_Menu sets it to -3 and run counts it up by one per
   * tick in modes 3 and 4 until it reaches 0. Painting uses the absolute value, so an arrow shifts
   * 3 px and slides back over three ticks.
   */
  int leftArrowOfs;
  int rightArrowOfs;

  int MAP_WIDTH;
  int MAP_HEIGHT;
  int WIDTH_MODULO;
  int MAP_DSP_LINE;

  /**
   * Transition phase: 0 is none, 1 closes the black bars while transitionCounter counts from 0 to
   * 10, and 2 opens them while it counts back to 0. Only paint_Transition advances the phase, one
   * step per paint.
   */
  static int transitionMode = 0;
  static int transitionCounter = 0;
  
  boolean semafor;

  // Record stores

  static final String RS_SETTINGS = "A";
  /**
   * RS_LOADSAVE holds the resumable game. saveGame writes it when play starts and when the player
   * leaves through the in-game menu, loadGame reads it, and while it exists the Continue item is
   * offered.
   */
  static final String RS_LOADSAVE = "B";
  static final String RS_TMPSAVE  = "C";

  /**
   * Shared handles reopened by each settings or save operation. The methods close them again
   * before returning or in their error handling.
   */
  static RecordStore rsobj_settings = null;
  static RecordStore rsobj_loadsave = null;

  // PNG building

  static int[] crc_table;
  /**
   * Scratch state of pngcreate. data is the image buffer, dataptr the write position that writeInt
   * advances, crcfrom the start of the chunk whose CRC is written next, and pngsize the buffer
   * length. Because these are static, one image must be finished before the next one is started.
   */
  static int dataptr;
  static int crcfrom;
  static int pngsize;
  static byte[] data;
  /**
   * Template copied to the front of every built image. pngcreate overwrites indexes 19 and 23 with
   * the low bytes of the width and height, then writes a CRC over the 17 bytes from index 12, so
   * the template must stay 29 bytes long.
   */
  static byte[] PNG_header = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
      8, 3, 0, 0, 0};
  /**
   * Bytes appended after the last chunk of every built image.
   */
  static byte[] PNG_End = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

  // CRC-32 lookup table
  static
  {
    // Table-driven CRC-32. Entry n is byte n shifted through eight steps, folding in the reflected
    // polynomial 0xedb88320 each time the bit shifted out is 1.
    crc_table = new int[256];
    for (int n = 0; n < 256; n++)
    {
      int c = n;
      for (int k = 0; k < 8; k++)
      {
        if ((c & 1) != 0)
          c = 0xedb88320 ^ (c >>> 1);
        else
          c >>>= 1;
      }
      crc_table[n] = c;
    }
  }

  /**
   * Shared generator behind getRandomInt, getRandomUInt and getRandomByte.
   */
  static final Random randGenerator = new Random();

  // Music

  static boolean musicOn;
  /**
   * Music volume from 0 to 100 in steps of 5, set on the options screen. It is stored as a byte in
   * the settings record and passed to VolumeControl.setLevel.
   */
  static byte musicVol;
  /**
   * Loop count of the last song started: 1 plays it once and -1 repeats it until it is stopped.
   */
  private static int iMusicLoop;
  /**
   * Current player, or null when no song is loaded. stopMusic deallocates and clears it, and
   * musicPlaying and setMusicVol do nothing without it.
   */
  private Player musicPlayer;

  // Collisions

  static int collisionsWidth, collisionsHeight;
  /**
   * Collision code for each 20 px tile, indexed [x][y]. 0 is empty and passable. 1 and 2 are
   * ground that stops falling and walking, and only 1 can be dug. 3 is written by
   * updateClifCollisions beside ledges. 4 is track laid by a moving platform; it carries squirrels
   * but does not block walking. getCollision returns 10 for any cell outside the grid.
   */
  static byte[][] collisions = null;
  /**
   * Cell numbers (y * collisionsWidth + x) of every cell changed by modifyCollision, with -1979
   * marking free slots. Only these cells are saved, and a load replays them over the freshly
   * loaded level. addIntToArray adds nothing once every slot is taken.
   */
  static int[] modifiedCollisions = null;

  /** FTL object **/
  FTL ftl;

  // Hints

  static Vector hintLines;
  /**
   * Hint paging: hintLinesOnPage lines fit in one frame, hintPage is the page shown (counted from
   * 0) and hintPages is the total.
   */
  static int hintLinesOnPage;
  static int hintPage;
  static int hintPages;
  /**
   * While this is true, processGame does nothing and keyPressed_Game only pages or closes the
   * hint, so the level is paused behind it.
   */
  static boolean hintVisible = false;
  /**
   * Hint column geometry for a 240 px screen: 220 px wide, so hintLeft is 10 and hintRight is 230.
   * hintHeight, hintTop and hintBottom are recomputed by paintHintFrame on each paint.
   */
  static int hintWidth = 220;
  static int hintHeight = 0;
  static int hintLeft = (240 - hintWidth) / 2;
  static int hintRight = hintLeft + hintWidth;
  static int hintTop = 0;
  static int hintBottom = 0;

  static int[] poiX = new int[30];
  static int[] poiY = new int[30];

  // Actions

  static int[] actionX = new int[80]; //x position of object
  /**
   * Top-left position of each action in level pixels; actionX also marks a free slot with -1979.
   */
  static int[] actionY = new int[80];
  /**
   * Start point of an action, copied from its position when it is created. A moving platform
   * resets actionX1 when it starts and draws its track from there.
   */
  static int[] actionX1 = new int[80]; // refers to the special actions
  static int[] actionY1 = new int[80];
  static int[] actionX2 = new int[80];
  /** Action bottom Y positions **/
  static int[] actionY2 = new int[80];
  static byte[] actionDir = new byte[80]; // 0-left, 1-right
  /**
   * Type character of each action, which is also its sprite id. The octal escapes '\24' to '\33'
   * are codes 20 to 27, and '"', '#' and '$' are 34, 35 and 36.
   */
  static char[] actionType = new char[80];
  static byte[] actionFrame = new byte[80];
  /**
   * Animated types swing this counter between -3 and 3 (the nut between -5 and 5), and
   * paintActions shows frame abs(value / 2).
   */
  static byte[] actionSwitch = new byte[80]; // animation counter
  static byte[] actionObject = new byte[80];
  /**
   * 0 means just created or re-arming, 2 means running, and 1 means finished and armed.
   * interactWithActions reacts only to actions in state 1, apart from the bash effect '$'.
   */
  static byte[] actionState = new byte[80]; // general action switch
  /**
   * Sprite and size cached by setActionSpr. The sizes are stored as bytes, so they are correct
   * only for sprites smaller than 128 px.
   */
  static Sprite[] sprAction = new Sprite[80];
  static byte[] sprActionWidth = new byte[80];
  static byte[] sprActionHeight = new byte[80];

  // Squirrels

  // -- Squirrel attributes --
  /** Squirrel's X/Y position **/
  static int[] squirrelPosX = new int[30]; //fixed point global position
  /**
   * Together with squirrelPosX this is the squirrel's bottom-centre point: paintSquirrels draws
   * the sprite from x minus half its width and y minus its height.
   */
  static int[] squirrelPosY = new int[30];
  // "Real" x,y positions. Used only for drawing and collision detection
  /** Squirrel's X/Y position, in pixels **/
  static int[] squirrelPosXPx = new int[30];
  /**
   * Pixel copies of the fixed-point position (value >> 3). Code that changes one form must refresh
   * the other, as setSquirrelPos does at its end.
   */
  static int[] squirrelPosYPx = new int[30];
  /** Squirrel's X/Y speed **/
  static byte[] squirrelSpdX = new byte[30]; //horizontal speed
  /**
   * Added to x only in the falling branch of updateSquirrels and set to 0 on landing, so the ±16 a
   * climb leaves acts as a single 2 px push.
   */
  static byte[] squirrelVelX = new byte[30]; //temporary variable for acceleration/deceleration
  /**
   * Fall speed in eighths of a pixel. Gravity adds 4 per tick up to 20, and landing resets it to 1
   * so the next tick still probes one eighth below the feet.
   */
  static byte[] squirrelSpdY = new byte[30]; //vertical speed
  /** Squirrel's animation offset **/
  static int[] squirrelAnimOffs = new int[30]; //animation state offset
  /** Squirrel's direction **/
  static byte[] squirrelDir = new byte[30]; // 0-left, 1-right
  /** Squirrel's object/action index **/
  static int[] squirrelObject = new int[30]; //interactive object squirrel is in contact with
  /** Squirrel's state **/
  static byte[] squirrelState = new byte[30]; //general squirrel state
  /** Squirrel's previous state **/
  static byte[] squirrelPState = new byte[30]; //previous state
  /** Selection flag of each squirrel **/
  static byte[] squirrelSelected = new byte[30]; // squirrel is selected on the screen with the pointing tool
  /** Flag that indicates whether a squirrel is colliding on the X axis **/
  static boolean[] squirrelCollX = new boolean[30];
  /** Flag that indicates whether a squirrel is colliding on the Y axis **/
  static boolean[] squirrelCollY = new boolean[30];
  /**
   * Sprite size cached by setSquirrelSpr as bytes; sprSquirrelWidth2 is the half width used to
   * centre the sprite on the squirrel's x.
   */
  static byte[] sprSquirrelWidth = new byte[30];
  /** Sprite width offset of a squirrel **/
  static byte[] sprSquirrelWidth2 = new byte[30];
  /** Height of a squirrel **/
  static byte[] sprSquirrelHeight = new byte[30];
  /**
   * Current sprite of each squirrel, taken from the shared sprites array by state. Because those
   * sprites are shared, paintSquirrels sets transform, frame and position just before each paint.
   */
  static Sprite[] sprSquirrel = new Sprite[30];
  // selected squirrel
  /** Selected squirrel index **/
  static int selectedSquirrel; //-1 if none
  /** Spawn X position **/
  /** Spawn Y position **/
  static int spawnPosX, spawnPosY;
  /** Squirrel spawn delay **/
  static int spawnDelay;
  /** Spawn frame **/
  static int spawnFrame;
  /** The number of squirrels left to create **/
  static int squirrelsToCreate;
  /** The number of squirrels that need to be saved **/
  static int squirrelsToSave;
  /**
   * Uses left for each ability key, 1 to 6. -1979 means the ability is absent from the level and
   * hides its icon. loadLevel sets the counts, bonuses add to them and updateSelector spends them.
   */
  static int[] squirrelAbility = new int[6];

  // Bonuses

  static int[] bonusX = new int[100];
  static int[] bonusY = new int[100];
  /**
   * A bonus's type is both the squirrelAbility index it refills and the frame of sprites[43] it
   * shows; bonusCount is the number of uses it adds.
   */
  static char[] bonusType = new char[100];
  static char[] bonusCount = new char[100];
  /**
   * Bob offset cycling from -4 to 4. It is painted as its absolute value and starts at a random
   * value, so bonuses do not move in step.
   */
  static byte[] bonusBounce = new byte[100];

  // Particles

  static int[] partX = new int[200];
  static int[] partY = new int[200];
  static int[] partY2 = new int[200];
  /**
   * Particle velocity in tenths of a pixel per tick and the acceleration added to it each tick.
   * Colour and size are used only for particles drawn as squares.
   */
  static int[] partVelX = new int[200];
  static int[] partVelY = new int[200];
  static int[] partAccX = new int[200];
  static int[] partAccY = new int[200];
  static int[] partCol = new int[200];
  static int[] partSize = new int[200];
  static int[] partLife = new int[200]; //life time into frames
  static Image[] partImage = new Image[200];
  /**
   * Frame counter for sprite particles, cycling 0 to 3 and shown as frame partFrame / 2.
   */
  static int[] partFrame = new int[200];
  static Sprite[] partSprite = new Sprite[200]; //particle sprite

  /**
   * Palettes from which the dig, sparkle and ash effects pick a random colour for each particle.
   */
  static final int[] digColors = {5847596, 12877883, 7490089};
  static final int[] sparklesColors = {589311, 6355455, 1486512};

  /**
   * Set once loadInitialResources finishes. Mode 17 in run loads only while this is false, so
   * returning to the menu does not reload everything.
   */
  static boolean resourcesLoaded = false;
  /**
   * True when a saved game exists. The main menu then includes item 0, Continue, and starts on it.
   */
  static boolean gameStarted;

  // Selector

  static boolean selectorMovingLeft;
  static boolean selectorMovingRight;
  static boolean selectorMovingUp;
  static boolean selectorMovingDown;
  static boolean selectorActivating;
  // selector
  static int selectorPosX, selectorPosY; //selector position
  /**
   * Selector velocity in pixels per tick. It grows by 2 per tick while a direction is held and
   * decays by 1 toward 0 every tick.
   */
  static int selectorSpdX, selectorSpdY;

  /**
   * Toggled by the star key. processGame then runs the world update twice per tick, and the camera
   * follows twice as fast.
   */
  static boolean fastTime;

  /**
   * Reset by restartGame and kept in the save record.
   */
  static int playerScore;

  // Level

  static int level;
  /**
   * Milliseconds left in the level, shown as m:ss. updateLevel subtracts 40 per tick and fails the
   * level once the value drops below zero.
   */
  static int levelTime;
  /**
   * Level size in 20 px tiles as read from the level file; levelWidthPx and levelHeightPx hold the
   * same size in pixels.
   */
  static int levelWidth, levelHeight;
  /** Level height, in pixels **/
  static int levelWidthPx, levelHeightPx;

  /** Refresh status flag **/
  static boolean refreshStatus;

  /** Game screen graphics offset. **/
  static int scrollX, scrollY;

  /**
   * Colour passed to the tile layer's viewport; initLevel sets it before each level load.
   */
  static int backgroundColor;

  // Menus

  static int selectedMenuItem;
  static int prevSelectedMenuItem;
  /**
   * Highlighted row of the options screen: 0 for music on or off, 1 for volume.
   */
  static int selectedOptionsMenuItem;
  /**
   * Localised labels of the main and in-game menus, filled in the constructor. The index of a
   * label is the item number that enterMenuItem or enterIngameMenuItem handles.
   */
  private Vector menuItems;
  private Vector ingameMenuItems;
  static int menuItemsCount;
  static int ingameMenuItemsCount;

  /**
   * Countdown for the sliding level-done and level-failed banner. updateLevel sets it to 250 and
   * every paint subtracts 40, so it falls to zero or below after seven paints.
   */
  int levelDoneDelay;
  
  /**
   * Advances the progress counter and paints at once, so the loading percentage updates even while
   * the calling thread is busy loading.
   */
  final void updateLoadingProgress(int amount)
  {
    iResLoadCur += amount;
    repaint();
    serviceRepaints();
  }

  // Graphics
  final void loadResources(int[] ids)
  {
    // Loads each listed id as resource '/' + id into resImage. Every id advances progress twice,
    // once here and once inside createImage, so the six ids loaded at start-up count 12 of the 75
    // steps.
    int max = ids.length;
    
    for (int i = 0; i < max; i++)
    {
      updateLoadingProgress(1);

      garbageCollect();

      resImage[ids[i]] = createImage("/" + ids[i]);
    }
  }

  // Resources loading / releasing

  final void loadPackedResources(int[] ids, String filename, byte[] palette)
  {
    // Loads a packed image file only once: if the first id already has an image, nothing is read.
    // Images from the file are assigned to the ids in order, so the id list must follow the file's
    // image order. When the file cannot be read, the slots stay null.
    int max = ids.length;
    int i; 
    if (resImage[ids[0]] != null)
      return;

    Image img[] = loadTilesFromBin(filename, palette);
    if (img != null)
    {
      for (i = 0; i < max; i++)
        resImage[ids[i]] = img[i];
    }
    updateLoadingProgress();
  }
  
  final void loadMenuResources()
  {
    // The old image is dropped before the new one is loaded, so both are never held at the same
    // time.
    img = null;
    garbageCollect();
    img = createImage("/s.png");
  }

  final void releaseMenuResources()
  {
    
  }

  final void loadGameResources()
  {
    // The squirrel loaders write into the sprites array, so loadGameResources must run after
    // initSprites has created it.
    loadSquirrelsRes();
    loadSquirrelsDeathsRes();
    
    imgTilesForeground = createImage("/0");
    imgTilesForegroundTileW = 20;
    imgTilesForegroundTileH = 20;
    
    imgBackground = createImage("/b.png");
    
    imgSelectorWidth = 26;
    imgSelectorHeight = 26;    
  }

  final void releaseGameResources()
  {
    // Only the modified-cell list is released here; the grid itself is replaced by the next
    // initCollisions.
    resetCollisions();
  }

  final void loadSquirrelsRes()
  {
    // 75 palette bytes give 25 three-byte colours for the packed squirrel images.
    byte[] squirrelsPalette = readFile("s.pal", 0, 75);
    loadPackedResources(new int[]{2, 3, 4, 5, 6, 7, 8}, "/s.p", squirrelsPalette);
    
    // Frame counts are the columns of single-row strips: id 2 has four frames, id 6 one, and the
    // others two.
    sprites[2] = createSprite(resImage[2], 4, 1);
    sprites[3] = createSprite(resImage[3], 2, 1);
    sprites[4] = createSprite(resImage[4], 2, 1);
    sprites[5] = createSprite(resImage[5], 2, 1);
    sprites[6] = createSprite(resImage[6], 1, 1);
    sprites[7] = createSprite(resImage[7], 2, 1);
    sprites[8] = createSprite(resImage[8], 2, 1);

    // The sprites keep their images, so these slots are cleared to drop the second reference. A
    // later call to loadPackedResources then finds them empty and reloads them.
    resImage[2] = null;
    resImage[3] = null;
    resImage[4] = null;
    resImage[5] = null;
    resImage[6] = null;
    resImage[7] = null;
    resImage[8] = null;

    garbageCollect();
  }
  
  final void loadSquirrelsDeathsRes()
  {
    // 45 palette bytes give 15 colours for the death animations.
    byte[] deathsPalette = readFile("sd.pal", 0, 3 * 15);
    loadPackedResources(new int[]{9, 10, 11, 12, 13, 14, 15, 16}, "/sd.p", deathsPalette);
           
    sprites[9] = createSprite(resImage[9], 2, 1);
    sprites[10] = createSprite(resImage[10], 2, 1);
    sprites[11] = createSprite(resImage[11], 2, 1);
    sprites[12] = createSprite(resImage[12], 1, 1);
    sprites[13] = createSprite(resImage[13], 3, 1);
    sprites[14] = createSprite(resImage[14], 2, 1);
    sprites[15] = createSprite(resImage[15], 2, 1);
    sprites[16] = createSprite(resImage[16], 3, 1);

    resImage[9] = null;
    resImage[10] = null;
    resImage[11] = null;
    resImage[12] = null;
    resImage[13] = null;
    resImage[14] = null;
    resImage[15] = null;
    resImage[16] = null;

    garbageCollect();
  }
  
  // Functions for loading graphics

  final void loadInitialResources()
  {
    // Expected total of progress steps for the loading percentage.
    iResLoadMax = 75;
    // Start menu music
    playMusic_MainMenu();

    // Load Graphics  

    loadResources(new int[]{50, 51, 33, 37, 38, 39});

    // Creates the sprites array. loadGameResources below fills more of its slots, so this call has
    // to come first.
    initSprites();

    // The digit strip, id 50, must already be loaded at this point.
    numberWidth = resImage[50].getWidth() / 10;
    numberHeight = resImage[50].getHeight();
    sprMenuArrows = createSprite("/sma.png", 2, 1);
    sprMenuArrowsWidth  = sprMenuArrows.getWidth();
    sprMenuArrowsHeight = sprMenuArrows.getHeight();

    loadGameResources();
    
    resourcesLoaded = true;
  }

  final void initSprites()
  {
    // Replaces the whole array, so any sprite created earlier is dropped. Each resource is a
    // single-row strip cut into the stated number of frames.
    sprites = new Sprite[52];
    
    sprites[35] = createSprite("/35", 2, 1);
    sprites[36] = createSprite("/36", 4, 1);
    sprites[34] = createSprite("/34", 2, 1);
    sprites[42] = createSprite("/42", 7, 1);
    sprites[40] = createSprite("/40", 7, 1);
    sprites[41] = createSprite("/41", 2, 1);
    sprites[44] = createSprite("/44", 6, 1);
    sprites[45] = createSprite("/45", 2, 1);
    sprites[43] = createSprite("/43", 6, 1);
    sprites[32] = createSprite("/32", 4, 1);
    sprites[20] = createSprite("/20", 2, 1);
    sprites[21] = createSprite("/21", 2, 1);
    sprites[22] = createSprite("/22", 2, 1);
    sprites[23] = createSprite("/23", 2, 1);
    sprites[24] = createSprite("/24", 1, 1);
    sprites[25] = createSprite("/25", 3, 1);
    sprites[26] = createSprite("/26", 2, 1);
    sprites[27] = createSprite("/27", 1, 1);

    // The speed icon never moves, so its position is set once here.
    sprites[45].setPosition(204, 1);

    garbageCollect();
  }  
  
  /**
   * Linear lookup in /s.b, which holds an int count followed by that many pairs of UTF id and
   * text. Each call reopens the resource and reads pairs until an id matches, then returns that
   * text trimmed. A missing id or any read error returns null.
   */
  final String getString(String id)
  {
    InputStream istream = null;
    DataInputStream dis = null;
    String txt;
    int i;
    try
    {
      istream = getClass().getResourceAsStream("/s.b");
      dis = new DataInputStream(istream);
      i = dis.readInt();
      while (i > 0)
      {
        String current = dis.readUTF();
        txt = dis.readUTF();
        if (current.equals(id))
          return txt.trim();
        --i;
      }
    }
    catch (Throwable t)
    {
    }
    finally
    {
      if (istream != null)
        try { istream.close(); } catch (Throwable t) {}
    }
    return null;        
  }

  /**
   * Returns the cached text when there is one; otherwise it looks the text up once and stores the
   * result.
   */
  final String getHashedString(String id)
  {
    if (hashedStrings.containsKey(id))
      return (String) hashedStrings.get(id);

    String txt = getString(id);
    hashedStrings.put(id, txt);
    return txt;
  }
  
  // Music and sound

  void playSoundTest()
  {
    stopMusic();
  }

  void playMusic_LevelCompleted()
  {
    // Loop count 1 plays the jingle once; the main-menu song uses -1 to repeat.
    playSong("/mlc.mid", 1);
  }

  void playMusic_LevelStarted()
  {
    playSong("/mls.mid", 1);
  }

  void playMusic_LevelFailed()
  {
    playSong("/mlf.mid", 1);
  }

  void playMusic_MainMenu()
  {
    // Any song still in the STARTED state, whether the menu song or a jingle, keeps the menu song
    // from being started.
    if (!musicPlaying())
      playSong("/mm.mid", -1);
  }
   
  static final void initFont()
  {
  }
  
  static final void setFont(Graphics g, Font f)
  {
    selectedFont = f;
    g.setFont(selectedFont);    
  }
  
  /**
   * Draws a shadow one pixel lower in a fixed dark colour first, then restores the caller's colour
   * for the text, so callers only set the text colour.
   */
  static final void drawString(String string, int x, int y, Graphics g)
  {
    // Shadow one pixel below, then the text itself
    int color = g.getColor();
    g.setColor(0x770B2C);
    g.drawString(string, x, y + 1, ANCHOR_LEFTTOP);
    g.setColor(color);
    g.drawString(string, x, y, ANCHOR_LEFTTOP);
  }
  
  final void drawCenterString(String string, int y, Graphics g, Canvas c)
  {
    // Centres the text within the current clip. With a clip from 0 to 240 and a 100 px string, x
    // is 70.
    final int x = g.getClipX() + (g.getClipWidth() - selectedFont.stringWidth(string)) / 2;
    drawString(string, x, y, g);
  }

  final void drawCenterString2(String string, int y, Graphics g, Canvas c)
  {
    // Averages the clip's x with the canvas width, which gives the same result as drawCenterString
    // only when the clip starts at 0.
    final int x = (g.getClipX() + c.getWidth() - selectedFont.stringWidth(string)) / 2;
    drawString(string, x, y, g);
  }
  
  final void drawLeftString(String string, int y, Graphics g, Canvas c)
  {
    // Left-aligned 3 px inside the clip, so callers narrow the clip to position the text.
    final int x = g.getClipX() + 3;
    drawString(string, x, y, g);
  }

  final void drawLeftButton(String string, Graphics g, Canvas c)
  {
    // Bottom-left text line, FONT_HEIGHT plus 3 px above the 320 px screen bottom.
    drawLeftString(string, 320 - FONT_HEIGHT - 3, g, c);
  }
  
  final void drawRightString(String string, int y, Graphics g, Canvas c)
  {
    // Right edge 3 px inside the clip. With a clip from 0 to 240 and a 60 px string, x is 177.
    final int x = g.getClipX() + (g.getClipWidth() - selectedFont.stringWidth(string) - 3);
    drawString(string, x, y, g);
  }

  final void drawRightButton(String string, Graphics g, Canvas c)
  {
    drawRightString(string, 320 - FONT_HEIGHT - 3, g, c);
  }

    /**
     * Draws text from the glyph strip resImage[50], cut into 12 equal cells in NUMBERS order. For
     * each character the clip is narrowed to one cell and the whole strip is drawn shifted left by
     * the glyph index times the cell width, so only that glyph shows. Characters not in NUMBERS
     * only advance x by 3. The clip is left on the last glyph, so callers reset it before other
     * drawing.
     */
    final void drawNumbers(String text, int x, int y, Graphics g) {
        final Image img = resImage[50];
        final int w = resImage[50].getWidth() / 12;
        final int h = resImage[50].getHeight();
        for (int t = 0; t < text.length(); t++) {
            final int idx = NUMBERS.indexOf(text.charAt(t));
            if (idx < 0) {
                x += 3;
            } else {
                g.setClip(x, y, w, h);
                // Example with 8 px cells: ':' has index 11, so the strip is drawn at x - 88.
                g.drawImage(img, x - idx * w, y, Graphics.TOP | Graphics.LEFT);
                // One pixel of spacing follows each glyph.
                x += w + 1;
            }
        }
    }

    /**
     * Decodes UTF-8 bytes into a String. A lead byte whose top nibble is 0 to 7 is taken as it is,
     * 8 to 13 starts a two-byte sequence and 14 or 15 a three-byte one, so every result fits in 16
     * bits. The byte order mark U+FEFF is dropped. A sequence cut off at the end of the array
     * throws ArrayIndexOutOfBoundsException.
     */
    String fromUTF8(final byte[] b) {
        int i, ic, ib;
        final int length = b.length;
        final char[] c = new char[length];
        int ic_count = 0;
        for (i = 0; i < length; i++) {
            ic = b[i] & 0xff;
            switch (ic >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9.
                    ic = ((ic & 0x1f) << 6) | (b[++i] & 0x3f);
                    break;
                case 14:
                case 15:
                    ic = ((ic & 0xf) << 12);
                    ic |= ((b[++i] & 0x3f) << 6);
                    ib = (b[++i] & 0x3f);
                    ic |= ib;
                    // skip the byte order mark
                    switch (ic) {
                        case 0xfeff:
                            continue;
                    }
                    break;
            }
            c[ic_count++] = (char) ic;
        }
        // The char buffer is as long as the byte count, the most characters possible, and only the
        // filled part becomes the string.
        return new String(c, 0, ic_count);
    }

    /**
     * Tick loop of the game thread. It yields until 40 ms have passed and idles while another
     * displayable is current, then advances the current mode once. At start-up, mode 1 counts 3000
     * ms down, switches to 17 and loads the menu image. Mode 17 then loads all resources on its
     * first tick and, with modeDelay already 0, calls mainMenu straight away.
     */
    public void run()
    {
        while (mainThread == Thread.currentThread()) {
            Thread.yield();
            if (System.currentTimeMillis() - lastRun < 40) {
                continue;
            }
            // Nothing advances while another screen is shown, so timers and animations are frozen.
            if (Display.getDisplay(X.singleton).getCurrent() != this) {
                continue;
            }
            switch (mode) {
                case 1:
                    if (modeDelay > 0) {
                        modeDelay -= 40;
                    } else {
                        mode = 17;
                        loadMenuResources();
                        modeDelay = 0;
                        repaint();
                    }
                    break;

                case 2:
                    updateParticles();
                    if (activeParticles() == 0) {
                        mode = 17;
                    }
                    repaint();
                    break;

                case 3:
                    // Main menu: repaints only while an arrow nudge is still sliding back.
                    if (leftArrowOfs != 0 || rightArrowOfs != 0) {
                        if (leftArrowOfs != 0) {
                            leftArrowOfs++;
                        }
                        if (rightArrowOfs != 0) {
                            rightArrowOfs++;
                        }
                        repaint();
                    }
                    break;

                case 4:
                    // In-game menu: repaints every tick, since the level is drawn underneath it.
                    if (leftArrowOfs != 0) {
                        leftArrowOfs++;
                    }
                    if (rightArrowOfs != 0) {
                        rightArrowOfs++;
                    }
                    repaint();
                    break;

                case 5:
                    // Play: after the game update, control falls through to the shared repaint
                    // below.
                    processGame();

                case 6:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                    repaint();
                    break;

                case 17:
                    // Loads on the first visit only; later visits to mode 17 go straight to the
                    // delay.
                    if (!resourcesLoaded) {
                        playMusic_MainMenu();
                        loadInitialResources();
                    }

                    if (modeDelay > 0) {
                        modeDelay -= 40;
                    } else {
                        mainMenu();
                        // continue skips the lastRun update, so the next iteration is not held
                        // back by the 40 ms check.
                        continue;
                    }
                    break;
            }

            lastRun = System.currentTimeMillis();
        }
    }

    /**
     * Derives every key flag from the key code and gameKey, gated on keyDown. Directions and fire
     * accept either the keypad digit or the game action, and the soft keys are matched by absolute
     * value, so -6 and 6 count alike.
     */
    static final void updateKeys(final int keyCode) {
        key_fn1 = (keyDown && (Math.abs(keyCode) == Math.abs(-6)));
        key_fn2 = (keyDown && (Math.abs(keyCode) == Math.abs(-7)));
        key_fire = (keyDown && ((keyCode == Canvas.KEY_NUM5) || (gameKey == Canvas.FIRE)));
        key_left = (keyDown && ((keyCode == Canvas.KEY_NUM4) || (gameKey == Canvas.LEFT)));
        key_right = (keyDown && ((keyCode == Canvas.KEY_NUM6) || (gameKey == Canvas.RIGHT)));
        key_up = (keyDown && ((keyCode == Canvas.KEY_NUM2) || (gameKey == Canvas.UP)));
        key_down = (keyDown && ((keyCode == Canvas.KEY_NUM8) || (gameKey == Canvas.DOWN)));
        key_num0 = (keyDown && (keyCode == Canvas.KEY_NUM0));
        key_num1 = (keyDown && (keyCode == Canvas.KEY_NUM1));
        key_num2 = (keyDown && (keyCode == Canvas.KEY_NUM2));
        key_num3 = (keyDown && (keyCode == Canvas.KEY_NUM3));
        key_num4 = (keyDown && (keyCode == Canvas.KEY_NUM4));
        key_num5 = (keyDown && (keyCode == Canvas.KEY_NUM5));
        key_num6 = (keyDown && (keyCode == Canvas.KEY_NUM6));
        key_num7 = (keyDown && (keyCode == Canvas.KEY_NUM7));
        key_num8 = (keyDown && (keyCode == Canvas.KEY_NUM8));
        key_num9 = (keyDown && (keyCode == Canvas.KEY_NUM9));
    }

    /**
     * Clears gameKey and the stored key code and recomputes the flags from the unused code 9999,
     * so every flag ends false even while a key is still held.
     */
    static final void invalidateKeys() {
        actualKeyCode = (gameKey = 9999);
        updateKeys(9999);
    }

    /**
     * Called after a handler acts on a press so the press is not acted on again. keyPressed still
     * passes the original code to the handlers after the current one, and they recompute the flags
     * from it.
     */
    final void keyReleasedHandled() {
        invalidateKeys();
        repaint();
    }

    /**
     * Game-mode key handling, the last of the three handlers run for each press. While a hint is
     * up it only pages or closes it. Otherwise keypad digits and game actions set keyStates bits
     * for the selector, star toggles fast time, and either soft key opens the in-game menu.
     */
    void keyPressed_Game(final int actualKeyCode) {
        updateKeys(actualKeyCode);
        switch (mode) {
            case 5:
                if (hintVisible) {
                    if (key_down) {
                        if (hintPage < hintPages - 1) {
                            hintPage++;
                            keyReleasedHandled();
                        }
                    } else if (key_up) {
                        if (hintPage > 0) {
                            hintPage--;
                            keyReleasedHandled();
                        }
                    } else if (key_fire) {
                        // Closing the hint releases its text and forces the status bar to be
                        // redrawn, since the hint covered it.
                        releaseHintData();
                        hintVisible = false;
                        refreshStatus = true;
                    }
                    return;
                }
                // diagonal keys set two direction bits and clear the opposite ones
                if (actualKeyCode == Canvas.KEY_NUM9) {
                    keyStates |= (DOWN_PRESSED | RIGHT_PRESSED);
                    keyStates &= (UP_PRESSED | LEFT_PRESSED) ^ 0xffffffff;
                } else if (actualKeyCode == Canvas.KEY_NUM3) {
                    keyStates |= (UP_PRESSED | RIGHT_PRESSED);
                    keyStates &= (DOWN_PRESSED | LEFT_PRESSED) ^ 0xffffffff;
                } else if (actualKeyCode == Canvas.KEY_NUM7) {
                    keyStates |= (DOWN_PRESSED | LEFT_PRESSED);
                    keyStates &= (UP_PRESSED | RIGHT_PRESSED) ^ 0xffffffff;
                } else if (actualKeyCode == Canvas.KEY_NUM1) {
                    keyStates |= (UP_PRESSED | LEFT_PRESSED);
                    keyStates &= (DOWN_PRESSED | RIGHT_PRESSED) ^ 0xffffffff;
                } else if ((actualKeyCode == Canvas.KEY_NUM8) || (gameKey == Canvas.DOWN)) {
                    keyStates |= DOWN_PRESSED;
                } else if ((actualKeyCode == Canvas.KEY_NUM2) || (gameKey == Canvas.UP)) {
                    keyStates |= UP_PRESSED;
                } else if ((actualKeyCode == Canvas.KEY_NUM4) || (gameKey == Canvas.LEFT)) {
                    // The opposite horizontal bit is cleared, so the selector never sees left and
                    // right together.
                    keyStates |= LEFT_PRESSED;
                    keyStates &= (RIGHT_PRESSED) ^ 0xffffffff;
                } else if ((actualKeyCode == Canvas.KEY_NUM6) || (gameKey == Canvas.RIGHT)) {
                    keyStates |= RIGHT_PRESSED;
                    keyStates &= (LEFT_PRESSED) ^ 0xffffffff;
                } else if ((actualKeyCode == Canvas.KEY_NUM5) || (gameKey == Canvas.FIRE)) {
                    keyStates |= FIRE_PRESSED;
                }
                // Star is tested after the direction chain; it sets no bits there because KEY_STAR
                // matches none of the branches.
                if (actualKeyCode == Canvas.KEY_STAR) {
                    fastTime = !fastTime;
                    refreshStatus = true;
                    return;
                }
                if (key_fn1 || key_fn2) {
                    ingameMenu();
                    return;
                }
                break;

            // Level done (6) or failed (16): fire or the right soft key continues. Completion has
            // already raised level, so prepareGame loads the next level; failure left level
            // unchanged, so the same level is replayed. Once level reaches 24, both saves are
            // deleted and the ending text is laid out below the ending image.
            case 6:
            case 16:
                if (key_fn2 || key_fire) {
                    if (level < 24) {
                        prepareGame();
                    } else {
                        deleteSavedGame(RS_LOADSAVE);
                        deleteSavedGame(RS_TMPSAVE);
                        imgEnding = createImage("/e.png");
                        // The text area is the screen height minus the ending image and one bar
                        // height.
                        prepareHintFromFile("/cng.d", 320 - imgEnding.getHeight() - sprMenuBordersHeight);
                        mode = 15;
                    }
                    repaint();
                }
                return;

            // Ending screen: up and down page through the text, and the left soft key or fire
            // frees the image and returns to the main menu.
            case 15:
                if (key_down) {
                    if (hintPage < hintPages - 1) {
                        hintPage++;
                        keyReleasedHandled();
                    }
                } else if (key_up) {
                    if (hintPage > 0) {
                        hintPage--;
                        keyReleasedHandled();
                    }
                }
                if (key_fn1 || key_fire) {
                    imgEnding = null;
                    garbageCollect();
                    mainMenu();
                    selectedMenuItem = gameStarted ? 0 : 1;
                }
                break;

            // Press-5 screen: fire starts play and saves straight away, so Continue later resumes
            // from the start of this level.
            case 14:
                if (key_fire) {
                    refreshStatus = true;
                    mode = 5;
                    saveGame(RS_LOADSAVE);
                    keyReleasedHandled();
                }
                break;
        }
    }

    void keyReleased_Game(final int keyCode) {
        updateKeys(keyCode);
    }

    /**
     * Records the press, converts it to a game action unless it is soft key -6 or -7, and runs the
     * splash, menu and game handlers in that order. Each handler checks mode itself, so a handler
     * that changes mode can pass the same press on to the next one.
     */
    protected void keyPressed(final int keyCode) {
        keyDown = true;
        actualKeyCode = keyCode;
        gameKey = 9999;
        if ((Math.abs(actualKeyCode) != Math.abs(-6)) && (Math.abs(actualKeyCode) != Math.abs(-7))) gameKey = getGameAction(actualKeyCode);
        keyPressed_Splash(actualKeyCode);
        keyPressed_Menu(actualKeyCode);
        keyPressed_Game(actualKeyCode);
    }

    /**
     * Splash-mode key handling. During the timed splash and loading, fire ends the wait; on the
     * music prompt, the soft keys give the answer.
     */
    void keyPressed_Splash(final int actualKeyCode) {
        switch (mode) {
            case 1:
            case 17:
                updateKeys(actualKeyCode);
                if (key_fire) {
                    modeDelay = 0;
                }
                break;
            case 20:
                // music on/off prompt
                if (Math.abs(actualKeyCode) == Math.abs(-6)) {
                    musicOn = true;
                    saveSettings();

                    mode = 1;
                    modeDelay = 3000;
                    playMusic_MainMenu();
                }
                // Right soft key: music is switched off and saved. The synchronous repaint shows
                // the splash at once, because the game thread is not running yet.
                if (Math.abs(actualKeyCode) == Math.abs(-7)) {
                    musicOn = false;
                    saveSettings();

                    mode = 1;
                    modeDelay = 3000;

                    repaint();
                    serviceRepaints();
                }

                keyReleasedHandled();

                // The constructor ends in mode 20 without starting the game thread, so the thread
                // is started here once the prompt is answered. Any other key leaves the prompt up.
                if (mode == 1) {
                    mainThread = new Thread(this);
                    mainThread.start();
                }
                break;
        }
    }

    /**
     * Runs the highlighted main-menu item. Indexes follow menuItems: 0 Continue, 1 New Game, 2
     * Instructions, 3 Credits, 4 Options, 5 Quit. Continue and New Game first close the fade bars;
     * these reopen over the following paints, because paint_Transition steps them on every paint.
     */
    protected void enterMenuItem() {
        if (selectedMenuItem == 0) {
            // resume

            transitionFadeIn();
            mode = 0;

            // loadGame rebuilds the saved level through prepareGame, so the mode ends as the
            // press-5 screen.
            loadGame(RS_LOADSAVE);
        }

        // This is a separate if rather than else-if, but item 0 does not match it.
        if (selectedMenuItem == 1) {
            // new game
            transitionFadeIn();
            mode = 0;

            newGame();
        } else if (selectedMenuItem == 2) {
            // instructions
            prepareHintFromFile("/ins.d", 320 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2));
            mode = 11;
        } else if (selectedMenuItem == 3) {
            // Credits are built in code rather than read from a file. A page holds as many lines
            // as fit the instructions area, less one.
            hintLines = null;
            garbageCollect();
            hintLines = new Vector();
            final int hintHeight = 320 - (2 * sprMenuBordersHeight + sprMenuBordersHeight2);
            final int hintLineHeight = FONT_HEIGHT + 1;
            hintLinesOnPage = hintHeight / hintLineHeight - 1;
            hintLines.addElement("Easter Nightmare");
            hintLines.addElement("(c)" + "2009");
            hintLines.addElement("");
            hintLines.addElement("Developed by");
            hintLines.addElement("Northwind Studio");
            hintLines.addElement("www.northwind.example");
            // Rounds up: 6 lines with 9 per page give 1 page, and 10 lines give 2.
            hintPages = (hintLines.size() / hintLinesOnPage) + (hintLines.size() % hintLinesOnPage > 0 ? 1 : 0);
            hintPage = 0;
            mode = 12;
        } else if (selectedMenuItem == 4) {
            // options
            mode = 8;
        } else if (selectedMenuItem == 5) {
            // quit
            mode = 0;
            X.quitApp();
        }
    }

    /**
     * Runs the highlighted in-game item: 0 resumes play, 1 restarts the current level through
     * prepareGame, 2 opens the options over the level, and 3 saves and returns to the main menu.
     */
    protected void enterIngameMenuItem() {
        if (selectedMenuItem == 0) {
            mode = 5;
        }
        if (selectedMenuItem == 1) {
            // new game
            prepareGame();
        }
        if (selectedMenuItem == 2) {
            // options
            mode = 19;
        }
        if (selectedMenuItem == 3) {
            transitionFadeIn();
            saveGame(RS_LOADSAVE);
            stopMusic();
            mainMenu();
        }
    }

    /**
     * Menu-mode key handling for the instructions and credits pages (11 and 12), the main menu
     * (3), the in-game menu (4) and both options screens (8 and 19).
     */
    void keyPressed_Menu(final int actualKeyCode) {
        updateKeys(actualKeyCode);
        switch (mode) {
            case 11:
            case 12:
                if (key_down) {
                    if (hintPage < hintPages - 1) {
                        hintPage++;
                        keyReleasedHandled();
                    }
                } else if (key_up) {
                    if (hintPage > 0) {
                        hintPage--;
                        keyReleasedHandled();
                    }
                } else if (key_fire || key_fn1) {
                    releaseHintData();
                    // Returns to the main menu with the item just left highlighted.
                    selectedMenuItem = ((mode == 11) ? 2 : 3);
                    mainMenu();
                    keyReleasedHandled();
                }
                break;

            case 3:
                if (key_left) {
                    leftArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    // Continue (item 0) can be reached only when a save exists. Without a save,
                    // left from item 1 wraps to item 5, and right from 5 wraps back to 1.
                    if (selectedMenuItem > (gameStarted ? 0 : 1)) {
                        selectedMenuItem--;
                    } else {
                        selectedMenuItem = menuItemsCount - 1;
                    }
                    keyReleasedHandled();
                } else if (key_right) {
                    rightArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    if (selectedMenuItem < menuItemsCount - 1) {
                        selectedMenuItem++;
                    } else {
                        selectedMenuItem = gameStarted ? 0 : 1;
                    }
                    keyReleasedHandled();
                } else if (key_fire) {
                    enterMenuItem();
                    // Only Quit leaves mode at 0, so the final repaint is skipped while the
                    // application exits.
                    if (mode != 0) {
                        keyReleasedHandled();
                    }
                }
                break;

            case 4:
                if (key_left) {
                    leftArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    if (selectedMenuItem > 0) {
                        selectedMenuItem--;
                    } else {
                        selectedMenuItem = ingameMenuItemsCount - 1;
                    }
                    keyReleasedHandled();
                } else if (key_right) {
                    rightArrowOfs = -3;
                    prevSelectedMenuItem = selectedMenuItem;
                    if (selectedMenuItem < ingameMenuItemsCount - 1) {
                        selectedMenuItem++;
                    } else {
                        selectedMenuItem = 0;
                    }
                    keyReleasedHandled();
                } else if (key_fire) {
                    enterIngameMenuItem();
                    if (mode != 0) {
                        keyReleasedHandled();
                    }
                }
                break;

            case 8: // main
            case 19: // ingame
                // Option rows are numbered in order starting from menuMusic; the entries set to -1
                // are not shown. With music and volume enabled, menuVol is 1 and optionCount is 2.
                final byte optionCount;

                final int menuMusic = 0;
                final int menuContact = -1;
                final int menuRMS = -1;
                final int menuInfo = -1;
                final int menuAds = -1;
                final int menuPurchase = -1;
                final int menuVolume = -1;
                byte spareMenuItem = (byte) (menuMusic + 1);
                final byte menuVol = (byte) (spareMenuItem++);

                optionCount = (spareMenuItem);

                if (key_up) {
                    if (selectedOptionsMenuItem > 0) {
                        selectedOptionsMenuItem--;
                    } else {
                        selectedOptionsMenuItem = optionCount - 1;
                    }
                    keyReleasedHandled();
                }

                if (key_down) {
                    if (selectedOptionsMenuItem < optionCount - 1) {
                        selectedOptionsMenuItem++;
                    } else {
                        selectedOptionsMenuItem = 0;
                    }
                    keyReleasedHandled();
                }

                if (key_right) {
                    if (selectedOptionsMenuItem == menuMusic) {
                        // In the main-menu options (mode 8), switching music on restarts the menu
                        // song at once; in the in-game options the game stays silent until the
                        // next song starts.
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }
                    if (selectedOptionsMenuItem == menuVol) {
                        // Volume moves in steps of 5 within 0 to 100 and is applied to the current
                        // player at once.
                        if (musicVol < 100) {
                            musicVol += 5;
                        }
                        setMusicVol(musicVol);
                    }

                    keyReleasedHandled();
                }
                if (key_left) {
                    if (selectedOptionsMenuItem == menuMusic) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }
                    if (selectedOptionsMenuItem == menuVol) {
                        if (musicVol > 0) {
                            musicVol -= 5;
                        }
                        setMusicVol(musicVol);
                    }

                    keyReleasedHandled();
                }
                if (key_fire) {
                    // Fire toggles music like left and right, but does not change the volume.
                    if (selectedOptionsMenuItem == menuMusic) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                            stopMusic();
                        } else if (mode == 8) {
                            playMusic_MainMenu();
                        }
                    }

                    keyReleasedHandled();
                }
                // cancel: restore the stored settings
                if (key_fn1) {
                    stopMusic();

                    // Restores musicOn and musicVol from the stored record, discarding unsaved
                    // changes.
                    loadSettings();

                    if (mode == 8) {
                        // Back to the main menu with Options highlighted.
                        selectedMenuItem = 4;
                        mainMenu();
                    }
                    if (mode == 19) {
                        ingameMenu();
                    }
                    keyReleasedHandled();
                }
                // The right soft key keeps the changes by writing the settings record.
                if (key_fn2) {
                    saveSettings();

                    if (mode == 8) {
                        selectedMenuItem = 4;
                        mainMenu();
                    }
                    if (mode == 19) {
                        ingameMenu();
                    }
                }
                break;
        }
    }

    /**
     * Clears only the keyStates bits of the released key; a diagonal clears both of its bits. Any
     * release also clears keyDown, so every key flag ends false even if another key is still held.
     */
    protected void keyReleased(final int keyCode) {
        gameKey = 9999;
        lastKeyStates = keyStates;

        if ((Math.abs(keyCode) != Math.abs(-6)) && (Math.abs(keyCode) != Math.abs(-7))) gameKey = getGameAction(keyCode);

        if (keyCode == Canvas.KEY_NUM9) {
            keyStates &= ((DOWN_PRESSED | RIGHT_PRESSED) ^ 0xffffffff);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyStates &= ((UP_PRESSED | RIGHT_PRESSED) ^ 0xffffffff);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyStates &= ((DOWN_PRESSED | LEFT_PRESSED) ^ 0xffffffff);
            keyDown = false;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyStates &= ((UP_PRESSED | LEFT_PRESSED) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM8) || (gameKey == Canvas.DOWN)) {
            keyStates &= ((DOWN_PRESSED) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM2) || (gameKey == Canvas.UP)) {
            keyStates &= ((UP_PRESSED) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM4) || (gameKey == Canvas.LEFT)) {
            keyStates &= ((LEFT_PRESSED) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM6) || (gameKey == Canvas.RIGHT)) {
            keyStates &= ((RIGHT_PRESSED) ^ 0xffffffff);
            keyDown = false;
        } else if ((keyCode == Canvas.KEY_NUM5) || (gameKey == Canvas.FIRE)) {
            keyStates &= ((FIRE_PRESSED) ^ 0xffffffff);
            keyDown = false;
        } else {
            keyDown = false;
        }

        keyReleased_Game(keyCode);
    }

    /**
     * Paints the splash-related modes: the splash image (1), the particle effect over the image
     * (2), the loading screen with its percentage (17) and the music prompt (20).
     */
    void paint_Splash(final Graphics g) {
        switch (mode) {
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, (240), (320));
                if (img != null) g.drawImage(img, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, (240), (320));
                if (img != null) g.drawImage(img, 240, 0, Graphics.RIGHT | Graphics.TOP);
                paintParticles(g);
                break;
            case 17:
                g.setColor(0);
                g.fillRect(0, 0, (240), (320));
                if (img != null) g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
                {
                    // The bar sits one cap width plus its height above the screen bottom.
                    final int y = 320 - sprMenuBordersHeight - sprMenuBordersWidth;
                    paintMenuDesk(g, y);

                    if (iResLoadMax != 0) {
                        stringBuffer.setLength(0);
                        // loading progress in percent, computed in fixed point
                        stringBuffer.append((((((iResLoadCur << 8) << 8) / (iResLoadMax << 8)) * 25600) >> 8) >> 8);
                        stringBuffer.append("%");

                        g.setColor(0xffffff);
                        drawCenterString(stringBuffer.toString(), y + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
                    }
                }
                break;
            case 20:
                g.setColor(0);
                g.fillRect(0, 0, (240), (320));

                g.setColor(0xffffff);
                drawCenterString(this.getString(IDS_ASKMUSIC), (320 - FONT_HEIGHT) / 2, g, this);

                paintLeftButton(g, this.getHashedString(IDS_YES));
                paintRightButton(g, this.getHashedString(IDS_NO));
                break;
        }
    }
	
	/**
	 * Paints the main menu, the options screen and the instructions or credits pages over the menu
	 * background.
	 */
	void paint_Menu( Graphics g ) {
        switch( mode ) {
	        case 3:
		        paintMenuBackground( g );
		        paintMainMenu( g );
		    break;
	
	        case 8:
		        paintMenuBackground( g );
		        paintOptions( g );
	        break;
			
	        case 11:
	        case 12:
		        paintMenuBackground( g );
				paintInstructions( g );
			break;
        }
	}
	
	/**
	 * Draws a 102 px soft-key button at the bottom left: a white band with a red inner fill that
	 * leaves white edges, and the right cap sprite (frame 1) at its end. The label is centred
	 * within the button.
	 */
	void paintLeftButton( Graphics g, String loc ) {
		final int FONT_MARGIN = 2;

		final int width = 102;
		final int height = sprMenuBordersHeight;

		final int x = -2;
		final int y = 320 - height;

		// Resets the clip, which earlier drawing such as drawNumbers may have narrowed.
		g.setClip( 0, 0, 240, 320 );

		// Fill button area
		g.setColor( 0xffffff );
		g.fillRect( x, y, width, height );
		g.setColor( 0xd4003b );
		g.fillRect( x, y + 2, width, height - 5 );

		g.setColor( 0xd4003b );
		g.drawRect( x, y + 2, width, height - 5 );
		sprMenuBorders.setFrame( 1 );
		sprMenuBorders.setPosition( width - 2, y );
		sprMenuBorders.paint( g );

		// Left text
		int FONT_WIDTH = selectedFont.stringWidth( loc );
		g.setColor( 0xffffff );
		drawString( loc, ( width - FONT_WIDTH ) / 2,
				y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g );
	}
	
	/**
	 * Mirror of paintLeftButton: the button starts at x 138, and the left cap sprite (frame 0) is
	 * drawn just before it.
	 */
	void paintRightButton( Graphics g, String loc ) {
		final int FONT_MARGIN = 2;

		final int width = 102;
		final int height = sprMenuBordersHeight;

		final int x = 240 - width;
		final int y = 320 - height;

		g.setClip( 0, 0, 240, 320 );

		// Fill button area
		g.setColor( 0xffffff );
		g.fillRect( x , y, width, height );
		g.setColor( 0xd4003b );
		g.fillRect( x , y + 2, width, height - 5 );

		g.setColor( 0xd4003b );
		g.drawRect( x , y + 2, width,  height - 5 );
		sprMenuBorders.setFrame( 0 );
		sprMenuBorders.setPosition( x - sprMenuBordersWidth + 2, y );
		sprMenuBorders.paint( g );

		// Right text
		int FONT_WIDTH = selectedFont.stringWidth( loc );
		g.setColor( 0xffffff );
		// 240 - (102 + w) / 2 centres the label over the button; a 40 px label starts at 169.
		drawString( loc,
					240 - ( width + FONT_WIDTH ) / 2,
					y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g );
	}

	static final void updateMenuArrowsBounce()
	{
		if ( menuArrowsBounce < 3)
			menuArrowsBounce += 1;
		else
			menuArrowsBounce = -3;
	}

	void paintBackButton (Graphics g) {
		paintLeftButton( g, getString( IDS_BACK ) );
	}

	/**
	 * Draws the press-5 bar, centred vertically, with an arrow on each side that bobs by the
	 * bounce amount; each call advances the bounce.
	 */
	void paintFiveToContinue( Graphics g )
	{
		g.setClip( 0, 0, 240, 320 );

		updateMenuArrowsBounce();
		
		g.setClip( 0, 0, 240, 320 );
		final int BOX_Y = ( 320 - sprMenuBordersHeight ) / 2;
		final int BOX_X = sprMenuBordersWidth + sprMenuBordersWidth;

		paintMenuDesk( g, BOX_Y );

		g.setColor( 0xffffff );
		drawCenterString( getHashedString( IDS_PRESS5TOCONT ), BOX_Y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g, this );
		
		sprMenuArrows.setFrame( 1 );
		sprMenuArrows.setPosition( BOX_X - Math.abs( menuArrowsBounce ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
		
		sprMenuArrows.setFrame( 0 );
		sprMenuArrows.setPosition( 240 - sprMenuBordersWidth - sprMenuBordersWidth * 2 + Math.abs( menuArrowsBounce ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
	}

	/**
	 * Fills a full-width band with the current colour, draws the lower-cased message centred on
	 * it, and frames the band in black.
	 */
	void paintCenteredMessage( Graphics g, String msg ) {
		g.setClip( 0, 0, 240, 320 );

		g.fillRect( 0, ( 320 - FONT_HEIGHT ) / 2 - 1, 240, FONT_HEIGHT + 2 );

		drawCenterString( msg.toLowerCase(), ( 320 - FONT_HEIGHT ) / 2, g, this );

		g.setColor( 0x000000 );
		g.drawRect( 0, ( 320 - FONT_HEIGHT ) / 2 - 1, 240 - 1, FONT_HEIGHT + 2 );
	}
	
	void paintMenuBackground( Graphics g )
	{
		g.setClip( 0, 0, 240, 320 );
		g.setColor( 0x000000 );
		g.fillRect( 0, 0, 240, 320 );
		if ( img != null ) {
			g.drawImage( img, 0, 0, Graphics.TOP | Graphics.LEFT );
		}
	}

	/**
	 * Draws a full menu bar at y: a white band between two cap sprites, with a red inner fill 2 px
	 * down and 5 px shorter that leaves thin white edges. With 10 px caps the band starts at x 19
	 * and is 201 px wide, and the caps sit at x 10 and 220.
	 */
	void paintMenuDesk( Graphics g, int y )
	{
		final int xOfs = sprMenuBordersWidth + sprMenuBordersWidth;
		g.setColor( 0xffffff );
		g.fillRect( xOfs - 1, y , 240 - xOfs * 2 + 1, sprMenuBordersHeight );

		g.setColor( 0xd4003b );
		g.fillRect( xOfs - 1, y + 2, 240 - xOfs * 2 + 1, sprMenuBordersHeight - 5 );

		g.setColor( 0xd4003b );
		g.drawRect( xOfs - 1, y + 2, 240 - xOfs * 2 + 1, sprMenuBordersHeight - 5 );
		
		sprMenuBorders.setFrame(0);
		sprMenuBorders.setPosition( sprMenuBordersWidth, y );
		sprMenuBorders.paint(g);

		sprMenuBorders.setFrame(1);
		sprMenuBorders.setPosition( 240 - xOfs, y );
		sprMenuBorders.paint(g);
	}

	/**
	 * Only the highlighted item is drawn, between a left and a right arrow, on a bar near the
	 * screen bottom.
	 */
	void paintMainMenu( Graphics g ) {
        final int menuHeight = menuItemsCount * sprMenuItemHeight + sprMenuItemHeight;

		g.setClip( 0, 0, 240, 320 );
		final int BOX_Y = 320 - sprMenuBordersHeight - sprMenuBordersWidth;
		final int BOX_X = sprMenuBordersWidth + sprMenuBordersWidth;
		paintMenuDesk( g, BOX_Y );
		
		g.setColor( 0xffffff );
		
		drawCenterString( menuItems.elementAt( selectedMenuItem ).toString(),
				BOX_Y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g, this );
	
		sprMenuArrows.setFrame( 0 );
		sprMenuArrows.setPosition( BOX_X + Math.abs( leftArrowOfs ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
		
		sprMenuArrows.setFrame( 1 );
		sprMenuArrows.setPosition( 240 - sprMenuBordersWidth - sprMenuBordersWidth * 2 + Math.abs( rightArrowOfs ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
	}

	/**
	 * Same layout as paintMainMenu for the in-game items, with the bar centred vertically over the
	 * level.
	 */
	void paintGameMenu( Graphics g ) {
        final int menuHeight = ingameMenuItemsCount * sprMenuItemHeight + sprMenuItemHeight;

		g.setClip( 0, 0, 240, 320 );
		final int BOX_Y = ( 320 - sprMenuBordersHeight ) / 2;
		final int BOX_X = sprMenuBordersWidth + sprMenuBordersWidth;
		paintMenuDesk( g, BOX_Y );
		
		g.setColor( 0xffffff );
		
		drawCenterString( ingameMenuItems.elementAt( selectedMenuItem ).toString(),
				BOX_Y + ( sprMenuBordersHeight - FONT_HEIGHT ) / 2, g, this );
	
		sprMenuArrows.setFrame( 0 );
		sprMenuArrows.setPosition( BOX_X + Math.abs( leftArrowOfs ), BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
		
		sprMenuArrows.setFrame( 1 );
		sprMenuArrows.setPosition( 240 - sprMenuBordersWidth - sprMenuBordersWidth * 2 + Math.abs( rightArrowOfs ),
				BOX_Y + ( sprMenuBordersHeight - sprMenuArrowsHeight ) / 2 );
		sprMenuArrows.paint( g );
	}

	void paintInstructions( Graphics g ) {
		paintHint( g );
		g.setClip( 0, 0, 240, 320 );
		paintBackButton( g );
	}
	
	/**
	 * Draws a filled box coloured by on, an inner border that changes colour when selected, and an
	 * outer border.
	 */
	void paintVolumeBar( Graphics g, boolean selected, boolean on, int x, int y, int w, int h ){
		// Fill square
		if ( on )
			g.setColor( 0xfc9032 );
		else
			g.setColor( 0x04adec );
		g.fillRect( x, y, w, h );
		
		// Draw borders
		if ( selected )
			g.setColor( 0xfcbd59 );
		else
			g.setColor( 0xffffff );
		g.drawRect( x + 1, y + 1, w - 2, h - 2 );
		
		g.setColor( 0x0061a2 );
		g.drawRect( x, y, w, h );
	}

	/**
	 * Draws a right-aligned header tab in the medium font. It is 102 px wide unless the text width
	 * plus 10, plus the cap width and 2 more, needs more room; it then widens to the left. The
	 * small font is set again at the end so later widths are measured with it.
	 */
	void paintMenuHeader( Graphics g, int y, String s )
	{
		
		setFont( g, mediumFont );
		
		final int FONT_MARGIN = 2;
		final int width		= 102;
		final int height	= sprMenuBordersHeight;

		int x = 240 - width;
		int w = width;


		final int TEXT_WIDTH = selectedFont.stringWidth( s ) + 10;
		if ( width < TEXT_WIDTH + sprMenuBordersWidth + 2 )
		{
			w = TEXT_WIDTH + sprMenuBordersWidth + 2;
			x = 240 - w;
		}

		g.setClip( 0, 0, 240, 320 );

		// Fill header area
		g.setColor( 0xffffff );
		g.fillRect( x , y, w, height );
		g.setColor( 0xd4003b );
		g.fillRect( x , y + 2, w, height - 5 );

		g.setColor( 0xd4003b );
		g.drawRect( x , y + 2, w,  height - 5 );
		sprMenuBorders.setFrame( 0 );
		sprMenuBorders.setPosition( x - sprMenuBordersWidth + 2, y );
		sprMenuBorders.paint( g );

		// Header text
		int FONT_WIDTH = selectedFont.stringWidth( s );
		g.setColor( 0xffffff );
		drawString( s,
					240 - ( w + FONT_WIDTH ) / 2,
					y + ( sprMenuBordersHeight - ( FONT_HEIGHT + FONT_MARGIN ) ) / 2, g );

		setFont( g, smallFont );
	}

	/**
	 * Paints one option row: a dark full-width band when selected, then the lower-cased label and
	 * value. The clip is narrowed to 10 px inside the hint column, so drawLeftString puts the
	 * label at x 23 and drawRightString ends the value at x 217.
	 */
	void paintMenuLine2( Graphics g, String left, String right, int y, boolean select ) {

		g.setClip( 0, 0, 240, 320 );
		
		g.setColor( 0xffffff );

		if ( select ) {
			g.setColor( 0x6c0c29 );
			g.fillRect( 2, y - 1, 240 - 4,  FONT_HEIGHT + 1 );
			
			g.setColor( 0xffffff );
		}
		
		g.setClip( hintLeft + 10, 0, hintWidth - 20, 320 );

		drawLeftString( left.toLowerCase(), y, g, this );
		drawRightString( right.toLowerCase(), y, g, this );
	}
	
	/**
	 * Paints the options screen: back and save buttons, a header above a framed block, and the
	 * music and volume rows. A row is highlighted when its y lies between clipY and clipY +
	 * MARGIN. With MARGIN 15, selecting row 1 puts clipY 14 below the first row, so only row 1, at
	 * 15 below, qualifies.
	 */
	void paintOptions( Graphics g )
	{
		final int MARGIN = FONT_HEIGHT + 1;
		final int MENU_LINES = 2;

		paintBackButton( g );
		paintRightButton( g, getString( IDS_SAVE ) );
		
		g.setClip( 0, 0, 240, 320 );

		final int menuHeight = MENU_LINES * MARGIN + MARGIN;

		// The frame is centred vertically; its height holds the rows plus one extra margin.
		int frameY = ( 320 - menuHeight ) / 2;

		// Paint menu header
		paintMenuHeader( g, frameY - sprMenuBordersHeight - 2, getHashedString( IDS_OPTIONS ) );

		// Paint options menu frame
		paintFrame( g, frameY, menuHeight );

		frameY += MARGIN / 2;
		g.setColor( 0xf000 );
		final int BAR_WIDTH = 100;

		final int barsStart = ( getWidth() - BAR_WIDTH ) / 2;
		final int barsEnd = getWidth() - barsStart;

		final int clipY = frameY + selectedOptionsMenuItem * MARGIN - 1;
		g.setColor( 0xffffff );
		// Music
		paintMenuLine2( g, getString( IDS_MUSIC ), musicOn ? getString( IDS_OPT_ON ) : getString( IDS_OPT_OFF ),
				frameY, frameY >= clipY && frameY <= clipY + MARGIN );
		frameY += MARGIN;
		// Volume
		String s = musicVol + "%";
		paintMenuLine2( g, getString( IDS_MUSIC_VOL ), s,
				frameY, frameY >= clipY && frameY <= clipY + MARGIN );
		frameY += MARGIN;
	}

	/**
	 * Paints the modes drawn over the level: play with an optional hint (5), the in-game menu (4),
	 * the level-done (6) and level-failed (16) banners, the in-game options (19) and the press-5
	 * prompt (14). It also paints the ending (15) and a plain loading text (21).
	 */
	void paint_Game( Graphics g )
	{
		switch( mode )
		{
			case 5:
				paintGame( g );

				if ( hintVisible )
					paintHint( g );
			break;

			case 4:
				paintGame( g );
				paintGameMenu( g );
			break;
			case 6:
				paintGame( g );
				paintLevelDone( g );
			break;

			case 15:
				paintGameEnd( g );
			break;

			case 16:
				paintGame( g );
				paintLevelFailed( g );
			break;

			case 21:
				g.setColor( 0x000000 );
				g.fillRect( 0, 0, 240, 320 );

				g.setColor( 0xffffff );
				drawCenterString( getHashedString( IDS_LOADING ), 320 - 2 * FONT_HEIGHT, g, this );
			break;

			case 19:
				paintGame( g );
				paintOptions( g );
			break;

			case 14:
				paintGame( g );
				g.setClip( 0, 0, 240, 320 );
				paintFiveToContinue( g );
			break;
		}
	}

	/** Controls if resource is visible on screen.
	 * @param x Resource horizontal position.
	 * @param y Resource vertical position.
	 * @param w Resource width.
	 * @param h Resource height.
	 * @return true if resource is visible, otherwise false.
	 */
	static final boolean isVisible( int x, int y, int w, int h )
	{
		// Boxes that only touch a screen edge count as visible. The test uses the full 320 px
		// height, not the 286 px playfield.
		if ( x > scrollX + 240 )
			return false;

		if ( x + w < scrollX )
			return false;

		if ( y > scrollY + 320 )
			return false;

		if ( y + h < scrollY )
			return false;

		return true;
	}

	void paintTime( Graphics g )
	{
	}

	/**
	 * Paints the playfield clipped to its top 286 px: the tile layer, bonuses, actions, squirrels
	 * and particles from back to front. Then it draws the selector when no squirrel is selected,
	 * the top counters and, when needed, the bottom status bar.
	 */
	void paintGame( Graphics g ) {
		final int HALF_NUMBER_HEIGHT = numberHeight / 2;
		// The tile layer is offset by the negated scroll, the same shift every other layer applies
		// to level coordinates.
		ftl.iX = -scrollX;
		ftl.iY = -scrollY;
    
		g.setClip( 0, 0, 240, 286 );
		
		ftl.paintFastLayer( g );
		paintBonuses( g );
		paintActions( g );
		paintSquirrels( g );
		paintParticles( g );
		
		g.setClip( 0, 0, 240, 286 );
		
		// Without the selector image, a plain 26 px square is drawn instead.
		if ( selectedSquirrel == -1 )
		{
			if ( resImage[ 33 ] != null )
			{
				g.drawImage( resImage[ 33 ], selectorPosX - scrollX, selectorPosY - scrollY, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				g.setColor( 0x00ffff );
				g.drawRect( selectorPosX - scrollX, selectorPosY - scrollY, 26, 26 );
			}
		}

		// Paint stats area
		g.drawImage( resImage[38], 0, 0, Graphics.TOP | Graphics.LEFT );
		g.drawImage( resImage[39], 240, 0, Graphics.TOP | Graphics.RIGHT );

		// Speed
		sprites[45].setFrame( fastTime ? 0 : 1 );
		sprites[45].paint( g );

		// Number of active squirrels
		stringBuffer.setLength( 0 );
		stringBuffer.append( getActiveSquirrels() );
		// Centres the count near x 25 at about 4 px per character, so two digits start at 17.
		drawNumbers( stringBuffer.toString(), 25 - stringBuffer.length() * 4, 4, g );

		// Time
		final int seconds = levelTime / 1000;
		final int minutes = seconds / 60;
		final int TIME_SEC = seconds % 60;

		stringBuffer.setLength( 0 );
		stringBuffer.append( minutes ).append( ':' );
    if ( TIME_SEC < 10 ) {
			stringBuffer.append( '0' );
		}
		stringBuffer.append( TIME_SEC );
		final int TIME_X = 240 - stringBuffer.length() * 4 - 5;
  	drawNumbers( stringBuffer.toString(), TIME_X, 4, g );

		// Refresh status area
		if ( refreshStatus || ( mode != 5 ) )
		{

			// The bottom bar is redrawn only when refreshStatus is set, or outside plain play,
			// where a menu or banner is painted over the level.
			int posY =  286;
          g.setClip( 0, 0, 240, 320 );
			if ( resImage[ 37 ] != null )
			{
				g.drawImage( resImage[ 37 ], 0, posY, Graphics.TOP | Graphics.LEFT );
			}
			else
			{
				g.setColor( 0x0a4885 );
				g.fillRect( 0, 286, 240, 34 );
				g.setColor( 0x000000 );
				g.fillRect( 0, 286, 240, 1 );
			}
			
			int posX = 2;

			posY = 289;

			// Paint remaining abilities
			for( int i = 0; i < 6; ++i ) {
				// Absent abilities leave no gap: the icons pack to the left in 18 px steps.
				if ( squirrelAbility[ i ] == -1979 ) {
					continue;
				}

				sprites[42].setFrame( i );
				sprites[42].setPosition( posX, posY );
				sprites[42].paint( g );

				posX += 18;
			}

			// With a squirrel selected, an extra icon (frame 6) follows the abilities. If that
			// squirrel is walking with nothing pending, the sprites[40] versions are drawn over
			// the ability icons, again starting at x 2.
			if ( selectedSquirrel != -1 ) {
				sprites[42].setPosition( posX, posY );
				sprites[42].setFrame( 6 );
				sprites[42].paint( g );

				if ( squirrelState[ selectedSquirrel ] == 0 
					&& squirrelPState[ selectedSquirrel ] == 0 ) {
					int selectedGUIOffset = 2;
					for( int i = 0; i < 6; i++ ) {
						if ( squirrelAbility[ i ] == -1979 ) {
							continue;
						}

						sprites[40].setFrame( i );
						sprites[40].setPosition( selectedGUIOffset, posY );
						sprites[40].paint( g );

						selectedGUIOffset += 18;
					}
				}

			}

			// Speed indicator
			sprites[41].setFrame( fastTime ? 1 : 0 );
			sprites[41].setPosition( 221, posY );
			sprites[41].paint( g );

			// Paint remaining ability counts
			posX = 8;

			// The counts go 10 px below the icons, starting 6 px further right.
			posY = 289 + 10;

			for( int i = 0; i < 6; ++i )
			{
				if ( squirrelAbility[ i ] == -1979 ) {
					continue;
				}

				stringBuffer.setLength( 0 );
				stringBuffer.append( squirrelAbility[ i ] );
				drawNumbers( stringBuffer.toString(), posX, posY, g );

				posX += 18;
			}

			refreshStatus = false;
		}
	}

	/**
	 * Draws a 5 px bar of width w, filled in proportion to tickStart over tickTotal; both are
	 * taken in whole seconds and divided in 16.16 fixed point. Example: 30000 of 60000 ms with w
	 * 100 gives (30 << 16) / (60 << 8) = 128, and 128 * 25600 >> 16 gives 50. clBar needs five
	 * colours, and a tickTotal under 1000 divides by zero.
	 */
	void drawBar( Graphics g, int[] clBar, int x, int y, int w, int tickStart, int tickTotal )
	{
		final int fill = ( ( tickStart / 1000 ) << 8 << 8 ) / ( ( tickTotal / 1000 ) << 8 ) * ( w << 8 ) >> 8 >> 8;

		g.setColor( clBar[0] );
		g.fillRect( x, y, w, 5 );

		g.setColor( clBar[1] );
		g.fillRect( x, y, w, 2 );
		
		g.setColor( clBar[2] );
		g.fillRect( x, y, fill, 4 );
		
		g.setColor( clBar[3] );
		g.fillRect( x, y, fill, 2 );
		
		g.setColor( clBar[4] );
		g.fillRect( x, y + 4, fill, 1 );

		g.setColor( 0x000000 );
		g.drawRect( x, y, w - 1, 5 );
	}
	
	/**
	 * Draws a white box with a black outline and a black shadow 2 px down and right, with the text
	 * 20 px in and 3 px down.
	 */
	void paintMessageWindow( Graphics g, int x, int y, int w, int h, String s )
	{
		g.setColor( 0x000000 );
		g.fillRect( x + 2, y + 2, w, h );

		g.setColor( 0xffffff );
		g.fillRect( x, y, w, h );

		g.setColor( 0x000000 );
		g.drawRect( x, y, w, h );

		drawString( s, x + 20, y + 3, g );
	}

	/**
	 * Sizes the box to the text plus 20 px on each side and centres it on the screen.
	 */
	void paintCenteredMessageWindow( Graphics g, String msg )
	{
		final int W = selectedFont.stringWidth( msg ) + 40;
		final int H = FONT_HEIGHT + 6;
		paintMessageWindow( g, ( 240 - W ) / 2, ( 320 - H ) / 2, W, H, msg );
	}


  /**
   * Draws the level-done banner sliding down to the screen centre. The offset is about 0.68 times
   * levelDoneDelay in 16.16 fixed point: 250 gives 170 px above centre and 210 gives 142. Each
   * paint lowers levelDoneDelay by 40. updateLevel has already raised level, so printing level
   * shows the finished level counted from 1.
   */
  void paintLevelDone(Graphics g) {
    g.setClip(0, 0, 240, 320);
    int desky = (320 - sprMenuBordersHeight) / 2;
    if (levelDoneDelay > 0) {
      desky -= ((((((levelDoneDelay << 8) << 8) / (320 * 200)) * (43520)) >> 8) >> 8);
    }
    paintMenuDesk(g, desky);
    g.setColor(0xFFFFFF);
    stringBuffer.setLength(0);
    stringBuffer.append(getHashedString(IDS_LEVEL));
    stringBuffer.append(" ");
    stringBuffer.append((level));
    stringBuffer.append(" ");
    stringBuffer.append(getHashedString(IDS_COMPLETED));
    g.setColor(0xFFFFFF);
    drawCenterString(stringBuffer.toString(), desky + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
    levelDoneDelay -= 40;
  }

  /**
   * The same banner for a failed level; level was not raised, so level + 1 is shown.
   */
  void paintLevelFailed(Graphics g) {
    g.setClip(0, 0, 240, 320);
    int desky = (320 - sprMenuBordersHeight) / 2;
    if (levelDoneDelay > 0) {
      desky -= ((((((levelDoneDelay << 8) << 8) / (320 * 200)) * (43520)) >> 8) >> 8);
    }
    paintMenuDesk(g, desky);
    g.setColor(0xFFFFFF);
    stringBuffer.setLength(0);
    stringBuffer.append(getHashedString(IDS_LEVEL));
    stringBuffer.append(" ");
    stringBuffer.append((level + 1));
    stringBuffer.append(" ");
    stringBuffer.append(getHashedString(IDS_FAILED));
    g.setColor(0xFFFFFF);
    drawCenterString(stringBuffer.toString(), desky + (sprMenuBordersHeight - FONT_HEIGHT) / 2, g, this);
    levelDoneDelay -= 40;
  }

  /**
   * Shows the ending image at the top and the ending text below it. The hint frame is not painted,
   * and passing the image height minus hintTop makes the first line start at the image's bottom
   * whatever hintTop holds.
   */
  void paintGameEnd(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.drawImage(imgEnding, 240 / 2, 0, Graphics.HCENTER | Graphics.TOP);
    paintHintLines(g, (imgEnding.getHeight() - hintTop));
    paintHintPageNumbers(g);
    paintLeftButton(g, getString(IDS_CONTINUE));
  }


  static final void startTransition() {
    transitionMode = 1;
    transitionCounter = 0;
  }

  /**
   * Closes the black bars on the calling thread. It repaints synchronously until paint_Transition
   * switches to the opening phase, eleven paints from counter 0, and returns with the screen
   * covered. The bars then open over later paints, or at once through transitionFadeOut.
   */
  final void transitionFadeIn() {
    for (startTransition(); ; ) {
      repaint();
      serviceRepaints();
      if (transitionMode == 0) {
        return;
      }
      if (transitionMode == 1) {
        continue;
      } else {
        break;
      }
    }
  }

  /**
   * Opens the bars only if a fade-in left them closed, repainting synchronously until
   * transitionMode is 0 again; otherwise it returns at once.
   */
  final void transitionFadeOut() {
    if (transitionMode == 2) {
      for (; ; ) {
        repaint();
        serviceRepaints();
        if (transitionMode == 0) {
          return;
        }
      }
    }
  }

  /**
   * Steps the transition once per paint and draws four black bars from the edges. At counter c the
   * side bars are about c * 12 px wide and the top and bottom bars about c * 16 px tall. At 10
   * they reach 120 and 160, half of 240 and 320, and cover the screen.
   */
  void paint_Transition(Graphics g) {
    if (transitionMode != 0) {
      if (transitionMode == 1) {
        if (transitionCounter < 10) {
          transitionCounter++;
        } else {
          transitionMode = 2;
        }
      } else {
        if (transitionCounter > 0) {
          transitionCounter--;
        } else {
          transitionMode = 0;
        }
      }

      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      int s1 = (((((((transitionCounter << 8) << 8) / (10 * 2 * 128)) * (128 * 3 * 80)) >> 8) >> 8));
      int s2 = (((((((transitionCounter << 8) << 8) / (10 * 2 * 128)) * (128 * 4 * 80)) >> 8) >> 8));
      g.fillRect(0, 0, 240, s2);
      g.fillRect(0, 320 - s2, 240, s2);
      g.fillRect(0, 0, s1, 320);
      g.fillRect(240 - s1, 0, s1, 320);
    }
  }



  /**
   * Each painter switches on mode and draws nothing for modes it does not handle. The transition
   * bars are painted last, so they cover everything else.
   */
  public void paint(Graphics g) {
    setFont(g, smallFont);
    paint_Game(g);
    paint_Menu(g);
    paint_Splash(g);
    paint_Transition(g);
  }


  /**
   * Used before the first load and whenever the settings record cannot be read.
   */
  private final void defaultSettings() {
    musicOn = true;
    musicVol = 40;
  }

  /**
   * Creates the settings store and, if it is empty, writes one record holding a boolean and a
   * byte. As the first record of a new store it gets id 1, which is the record saveSettings
   * overwrites.
   */
  private final void createSettings() {
    try {
      rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, true);
      if (rsobj_settings.getNumRecords() == 0) {
        ByteArrayOutputStream baos;
        DataOutputStream data = new DataOutputStream(baos = new ByteArrayOutputStream());
        data.writeBoolean(musicOn);
        data.writeByte(musicVol);
        rsobj_settings.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
      }
      rsobj_settings.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Reads musicOn and musicVol from the first record of the settings store, in the order
   * createSettings and saveSettings write them.
   */
  final void loadSettings() {
    boolean loaded = true;
    try {
      rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, false);
      // Any failure sets the flag false, including a missing store, an empty store or a short
      // record. False then writes defaults.
      DataInputStream data = new DataInputStream(new ByteArrayInputStream(rsobj_settings.getRecord(rsobj_settings.enumerateRecords(null, null, false).nextRecordId())));
      musicOn = data.readBoolean();
      musicVol = data.readByte();
      rsobj_settings.closeRecordStore();
    } catch (Exception e) {
      loaded = false;
    }

    if (loaded == false) {
      defaultSettings();
      createSettings();
    }
  }

  /**
   * Overwrites record 1 with the current music flag and volume. Errors, such as a missing store,
   * are ignored.
   */
  static final void saveSettings() {
    try {
      rsobj_settings = RecordStore.openRecordStore(RS_SETTINGS, false);
      ByteArrayOutputStream baos;
      DataOutputStream dos = new DataOutputStream(baos = new ByteArrayOutputStream());
      dos.writeBoolean(musicOn);
      dos.writeByte(musicVol);
      rsobj_settings.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
      rsobj_settings.closeRecordStore();
      baos = null;
      dos = null;
    } catch (Exception e3) {
    }
  }


  /**
   * Writes the save record: level as a byte, then the time left, the selector position and speed,
   * the score and the scroll as ints, followed by squirrels, actions, bonuses and modified
   * collision cells. loadGame reads in the same order.
   */
  private void saveGame(DataOutputStream s) throws IOException {
    s.writeByte(level);
    s.writeInt(levelTime);

    s.writeInt(selectorPosX);
    s.writeInt(selectorPosY);
    s.writeInt(selectorSpdX);
    s.writeInt(selectorSpdY);
    s.writeInt(playerScore);

    s.writeInt(scrollX);
    s.writeInt(scrollY);

    saveSquirrels(s);
    saveActions(s);
    saveBonuses(s);
    saveCollisions(s);
  }

  /**
   * Replaces the named store with a single record holding the whole game state. On any error, the
   * default save store is deleted.
   */
  public void saveGame(String filename) {
    deleteSavedGame(filename);


    try {
      rsobj_loadsave = RecordStore.openRecordStore(filename, true);
      ByteArrayOutputStream baos;
      DataOutputStream data = new DataOutputStream(baos = new ByteArrayOutputStream());
      saveGame(data);
      rsobj_loadsave.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);

      rsobj_loadsave.closeRecordStore();

    } catch (Exception e) {

      deleteSavedGame();

    } finally {
      if (rsobj_loadsave != null) {
        try {
          rsobj_loadsave.closeRecordStore();
        } catch (Exception e1) {
        }
      }
    }
  }

  /**
   * Deletes a store; a missing store is ignored.
   */
  public void deleteSavedGame(String filename) {
    try {
      RecordStore.deleteRecordStore(filename);
    } catch (Exception e2) {
    }
  }

  public void deleteSavedGame() {
    deleteSavedGame(RS_LOADSAVE);
  }


  /**
   * Reads a save record. The time left is held aside because prepareGame reloads the level from
   * its file, which resets levelTime and the world and enters the press-5 screen. The saved state
   * is then written over the fresh level.
   */
  private void loadGame(DataInputStream s) throws IOException {
    level = s.readByte();
    int savedLevelTime = s.readInt();
    prepareGame();
    levelTime = savedLevelTime;


    selectorPosX = s.readInt();
    selectorPosY = s.readInt();
    selectorSpdX = s.readInt();
    selectorSpdY = s.readInt();
    playerScore = s.readInt();

    scrollX = s.readInt();
    scrollY = s.readInt();

    loadSquirrels(s);
    loadActions(s);
    loadBonuses(s);
    // Replays the changed cells onto the collision grid that prepareGame just loaded.
    loadCollisions(s);
  }

  /**
   * Opens the named store, reads its first record and restores the game from it. Any error leaves
   * whatever was loaded up to that point.
   */
  public void loadGame(String filename) {
    try {
      rsobj_loadsave = RecordStore.openRecordStore(filename, false);
      DataInputStream s = new DataInputStream(new ByteArrayInputStream(rsobj_loadsave.getRecord(rsobj_loadsave.enumerateRecords(null, null, false).nextRecordId())));
      loadGame(s);
      rsobj_loadsave.closeRecordStore();
    } catch (Exception e) {
    } finally {
      if (rsobj_loadsave != null) {
        try {
          rsobj_loadsave.closeRecordStore();
        } catch (Exception e1) {
        }
      }
    }
  }

  /**
   * True only if the store exists and holds at least one record. Opening without create throws for
   * a missing store, which gives false.
   */
  public boolean canLoadGame(String filename) {
    boolean result = false;
    try {
      rsobj_loadsave = RecordStore.openRecordStore(filename, false);
      result = rsobj_loadsave.enumerateRecords(null, null, false).numRecords() > 0;
      rsobj_loadsave.closeRecordStore();
      rsobj_loadsave = null;
      garbageCollect();
    } catch (Exception e) {
    }

    if (rsobj_loadsave != null) {
      try {
        rsobj_loadsave.closeRecordStore();
      } catch (Exception e1) {
      }
    }
    rsobj_loadsave = null;
    garbageCollect();

    return result;
  }

  public static void garbageCollect() {
    System.gc();
  }

  /**
   * Returns null on any failure, and counts one progress step either way.
   */
  final Image createImage(String path) {
    Image img = null;
    garbageCollect();
    try {
      img = Image.createImage(path);
    } catch (Throwable e) {
    }
    updateLoadingProgress(1);
    garbageCollect();
    return img;
  }

  /**
   * Loads an image and cuts it into cols by rows equal frames. A failure returns null. The call
   * counts two progress steps: one in createImage and one here.
   */
  final Sprite createSprite(String path, int cols, int rows) {
    Image img = null;
    Sprite spr = null;
    try {
      img = createImage(path);
      int frameWidth = img.getWidth() / cols;
      int frameHeight = img.getHeight() / rows;
      spr = new Sprite(img, frameWidth, frameHeight);
    } catch (Exception e) {
    }
    updateLoadingProgress(1);
    img = null;
    garbageCollect();
    return spr;
  }

  /**
   * Same as the path version, for an image already loaded; a null image gives a null sprite.
   */
  final Sprite createSprite(Image img, int cols, int rows) {
    Sprite spr = null;
    try {
      int frameWidth = img.getWidth() / cols;
      int frameHeight = img.getHeight() / rows;
      spr = new Sprite(img, frameWidth, frameHeight);
    } catch (Exception e) {
    }
    updateLoadingProgress(1);
    return spr;
  }

  /**
   * With null, every resource slot is cleared; otherwise only the listed ids are.
   */
  final void releaseResources(byte[] skiplist) {
    if (skiplist == null) {
      for (int i = 0; i < 52; i++) {
        resImage[i] = null;
      }
      garbageCollect();
    } else {
      for (int i = 0; i < skiplist.length; i++) {
        resImage[skiplist[i]] = null;
      }
      garbageCollect();
    }
  }




  int getCharsCount(String s, char ch) {
    int result = 0;
    for (int i = 0, l = s.length(); i < l; i++) {
      if (s.charAt(i) == ch) {
        result++;
      }
    }

    return result;
  }

  /**
   * Widens a line by inserting extra spaces before its first n spaces, one or two each depending
   * on n divided by the number of spaces. Example: "a b c" with n 3 has two spaces, so k is 1 and
   * the result is "a  b  c". A string without spaces divides by zero.
   */
  String addSpaces(String s, int n) {
    int k = n / getCharsCount(s, ' ');
    String sp = " ";
    if (k < 1) {
      k = 1;
    }
    if (k > 2) {
      k = 2;
    }
    if (k == 2) {
      sp = "  ";
    }
    stringBuffer.setLength(0);
    stringBuffer.append(s);
    int l = stringBuffer.length();
    for (int i = 0; (i < l) && (n > 0); i++) {
      if (stringBuffer.charAt(i) == ' ') {
        stringBuffer.insert(i, sp);
        // Skips the inserted spaces so the same gap is not widened twice.
        i += k;
        l = stringBuffer.length();
        n--;
      }
    }

    return stringBuffer.toString();
  }

  /**
   * Word-wraps s into lines no wider than maxWidth, measured with selectedFont plus a fixed 7 px
   * per gap. A newline inside the pending text ends a line there, and a single word wider than
   * maxWidth gets a line of its own. Lines ended by width are padded through addSpaces toward
   * hintWidth. The space appended first makes the last word end with a space like all the others.
   */
  Vector separateText(String s, int maxWidth) {
    Vector result = new Vector();
    s += " ";
    int w = 0;
    int wordBegin = 0;
    int cursor = 0;
    int wordEnd;

    while ((wordEnd = s.indexOf(" ", cursor)) != -1) {
      int wordWidth = selectedFont.stringWidth(s.substring(cursor, wordEnd));
      int nnPos = s.substring(wordBegin, cursor).indexOf('\n');

      // The word fits and no newline is pending, so it joins the current line.
      if ((w + wordWidth <= maxWidth) && (nnPos == -1)) {
        w += (wordWidth + 7);
        cursor = wordEnd + 1;
      } else {
        w = 0;
        // Emits the text before the newline, or an empty line for a blank one, and restarts after
        // the newline.
        if (nnPos != -1) {
          if (nnPos > 0) {
            result.addElement(s.substring(wordBegin, wordBegin + nnPos));
          } else {
            result.addElement("");
          }
          cursor = wordBegin + nnPos + 1;
          wordBegin = cursor;
        } else {
          // A single word too wide for a whole line is emitted on its own.
          if (wordBegin == cursor) {
            result.addElement(s.substring(cursor, wordEnd));
            cursor = wordEnd;
          } else if (!s.substring(wordBegin, cursor).trim().equals("")) {
            String ts = s.substring(wordBegin, cursor);
            result.addElement(addSpaces(ts, (hintWidth - selectedFont.stringWidth(ts)) / selectedFont.stringWidth(" ")));
          }
          wordBegin = cursor;
        }
      }
    }

    // Whatever remains after the last break becomes the final line, unpadded.
    if (!s.substring(wordBegin, cursor).trim().equals("")) {
      result.addElement(s.substring(wordBegin, cursor));
    }

    return result;
  }

  /**
   * Reads a text resource into the shared stringBuffer, where prepareHint picks it up. The
   * characters pass through InputStreamReader, back to bytes with getBytes, and then through
   * fromUTF8. It returns false if reading failed; the buffer then holds whatever was read,
   * possibly nothing.
   */
  final boolean loadTextResource(String filename) {
    boolean loaded = false;
    stringBuffer.setLength(0);

    try {
      InputStream is = getClass().getResourceAsStream(filename);
      InputStreamReader isr = new InputStreamReader(is);

      int ch;
      for (ch = isr.read(); ch != -1; ch = isr.read()) {
        stringBuffer.append((char) ch);
      }
      isr.close();
      is = null;
      isr = null;
      loaded = true;
      garbageCollect();
    } catch (Exception e) {
    }

    String str_converted = fromUTF8(stringBuffer.toString().getBytes());
    stringBuffer.setLength(0);
    stringBuffer.append(str_converted);
    str_converted = null;
    garbageCollect();

    return loaded;
  }

  /*
   * Builds an indexed-colour PNG in memory from pixel and palette data,
   * rotating or flipping the pixels according to imgAngle.
   */
  public static final Image pngcreate(int ImageW, int ImageH, int palsize, byte[] colordata, byte[] palcolors, int transpcolor, int imgAngle, int dataOffset, int palOffset) {
    // Angles 4 and 5 transpose the pixels, so width and height swap.
    if (imgAngle > 3) {
      int t = ImageW;
      ImageW = ImageH;
      ImageH = t;
    }
    // Buffer size: three bytes per palette entry, one filter byte plus ImageW bytes per row, and
    // 80 bytes for the fixed parts. A 20 by 20 tile with 25 colours needs 75 + 420 + 80 = 575
    // bytes, plus 13 + transpcolor when transparency is written.
    pngsize = palsize * 3 + ((ImageW + 1) * ImageH) + 80;

    if (transpcolor > -1) {
      pngsize += (13 + transpcolor);
    }
    data = new byte[pngsize];
    for (int i = 0; i < PNG_header.length; i++) {
      data[i] = PNG_header[i];
    }

    // Only the low byte of each size is written, and the template holds zeros above it, so width
    // and height must be under 256.
    data[19] = (byte) ImageW;
    data[23] = (byte) ImageH;

    // Writing continues after the 29-byte template. The first CRC covers the 17 bytes from index
    // 12 through 28.
    dataptr = 29;
    writeInt(calc_crc(data, 12, 17));
    writeInt(palsize * 3); //palette
    // Each CRC span starts after the chunk's 4-byte length, because PNG chunk CRCs cover only the
    // type and the data.
    crcfrom = dataptr;
    writeInt(0x504C5445);
    for (int i = 0; i < palsize * 3; i++) {
      // palOffset selects where in palcolors to start, counted in three-byte colours.
      data[dataptr++] = palcolors[i + palOffset * 3];
    }
    writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));

    // Transparency is written for palette entries 0 to transpcolor: every entry before transpcolor
    // is opaque (0xFF) and transpcolor itself is fully transparent. loadTilesFromBin passes 0, so
    // palette index 0 becomes transparent.
    if (transpcolor > -1) {
      writeInt(transpcolor + 1); //transparent
      crcfrom = dataptr;
      writeInt(0x74524E53);
      for (int i = 0; i < transpcolor; i++) {
        data[dataptr++] = (byte) 0xFF;
      }
      data[dataptr++] = 0;
      writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
    }

    // raw scanlines: one filter byte plus ImageW pixels per row
    int blocksize = ((ImageW + 1) * ImageH);
    // Chunk length: the raw block plus 2 zlib header bytes, 5 stored-block header bytes and the
    // 4-byte Adler-32.
    writeInt(blocksize + 6 + 5); //idat
    crcfrom = dataptr;
    writeInt(0x49444154);

    // zlib header followed by a single uncompressed deflate block
    data[dataptr++] = 0x78;
    data[dataptr++] = (byte) 0xDA;
    // A stored block holds at most 65535 bytes, so (ImageW + 1) * ImageH must stay within that;
    // 255 by 255 gives 65280.
    data[dataptr++] = 0x01;
    // The block length is written low byte first, followed by its one's complement.
    data[dataptr++] = (byte) (blocksize & 0xFF);
    data[dataptr++] = (byte) (blocksize >>> 8 & 0xFF);
    // Each complement byte is the bitwise NOT of the length byte two positions back.
    data[dataptr] = (byte) (~data[dataptr - 2]);
    dataptr++;
    data[dataptr] = (byte) (~data[dataptr - 2]);
    dataptr++;

    // Start of the raw scanlines, kept for the Adler-32 below.
    int dataptrT = dataptr;
    switch (imgAngle) {
      // Angle 0 copies the rows as stored. Each row starts with filter byte 0, so no PNG filter
      // applies.
      case 0:
        int pos = dataOffset;
        for (int y = 0; y < ImageH; y++) {
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos++];
          }
        }
        break;
      // Angle 1 reverses each row, a horizontal mirror.
      case 1:
        for (int y = 0; y < ImageH; y++) {
          int pos2 = dataOffset + (ImageW * (y + 1)) - 1;
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2--];
          }
        }
        break;

      // Angle 2 takes the rows bottom first, a vertical flip.
      case 2:
        for (int y = 0; y < ImageH; y++) {
          int pos2 = dataOffset + (ImageW * (ImageH - y - 1));
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2++];
          }
        }
        break;

      // Angle 3 reads the source backwards from its last byte, which applies both flips at once.
      case 3:
        for (int y = 0; y < ImageH; y++) {
          int pos2 = dataOffset + (ImageW * (ImageH - y)) - 1;
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2--];
          }
        }
        break;

      // After the swap a source row holds ImageH bytes. Output row y walks source column y from
      // the last source row upward, stepping back ImageH bytes per pixel.
      case 4:
        int psx = dataOffset + ((ImageW - 1) * ImageH);
        for (int y = 0; y < ImageH; y++) {
          int pos2 = psx + y;
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2];
            pos2 -= ImageH;
          }
        }
        break;

      // Output row y walks source column ImageH - 1 - y from the first source row downward.
      case 5:
        int psy = dataOffset + ImageH - 1;
        for (int y = 0; y < ImageH; y++) {
          int pos2 = psy - y;
          data[dataptr++] = 0;
          for (int x = 0; x < ImageW; x++) {
            data[dataptr++] = colordata[pos2];
            pos2 += ImageH;
          }
        }
        break;

    }

    // Adler-32 of the uncompressed scanlines
    long checksum1 = 1;
    int checksum2 = 0;

    // Both sums are reduced modulo 65521 after every byte, so they never overflow.
    for (int i = 0; i < blocksize; i++) {
      checksum1 = (checksum1 + (data[dataptrT + i] & 0x000000000000FF));
      checksum2 += checksum1;
      checksum1 %= 65521;
      checksum2 %= 65521;
    }
    // The high half is the running sum of sums; the low half is one plus the byte sum.
    writeInt((int) checksum2 << 16 | (int) checksum1);

    // The data chunk's CRC covers its type, the zlib stream and the checksum.
    writeInt(calc_crc(data, crcfrom, dataptr - crcfrom));
    for (int i = 0; i < PNG_End.length; i++) {
      data[dataptr++] = PNG_End[i];
    }

    garbageCollect();
    // Image.createImage decodes the bytes; if decoding fails, the exception reaches the caller.
    Image img = Image.createImage(data, 0, dataptr);
    garbageCollect();
    data = null;
    garbageCollect();
    return img;
  }

	//--------------------------------------------------------------------------------------------
	public static final void writeInt(long l) {
	    // Writes the low 32 bits of l big-endian at dataptr and advances it by 4.
	    data[dataptr++] = (byte)((l >>> 24) & 0xFF);
	    data[dataptr++] = (byte)((l >>> 16) & 0xFF);
	    data[dataptr++] = (byte)((l >>> 8 ) & 0xFF);
	    data[dataptr++] = (byte)((l       ) & 0xFF);
	}
	//--------------------------------------------------------------------------------------------
	public static final long calc_crc(byte[] b, int off, int len) {
	    // Starts from all ones, folds in one byte per table lookup and inverts at the end; the
	    // mask returns the result as an unsigned value in a long.
	    int crc = 0xffffffff;
	    
	    while(--len >= 0) {
	        crc = crc_table[(crc ^ b[off++]) & 0xff] ^ (crc >>> 8);
	    }
	    return (crc ^ 0xffffffff) & 0xffffffffL;
	}
	//--------------------------------------------------------------------------------------------
	public byte[] readFile(String name, int offset, int size)
	{
	    // Reads size bytes of resource '/' + name after skipping offset bytes. A size of 0 means
	    // the file supplies its own length in a 4-byte big-endian prefix. Reading stops when the
	    // buffer is full or the stream ends, which leaves zeros after a short file. Any error
	    // returns null.
	    InputStream is = null;
	    try
	    {
	        is = getClass().getResourceAsStream("/" + name);

			is.skip(offset);

	        if (size == 0)
	            size = (is.read() & 0xFF) << 24 | (is.read() & 0xFF) << 16 | (is.read() & 0xFF) << 8 | (is.read() & 0xFF);

			byte[] buffer = new byte[size];
			int bytesR = 0, bytesT = 0;
			while ((bytesT = is.read(buffer, bytesR, buffer.length - bytesR)) > 0)
				bytesR += bytesT;

	        is.close();
			is = null;
			garbageCollect();
	        return buffer;
	    }
	    catch(Exception e)
	    {
			try { is.close(); } catch (Throwable t) {}
			is = null;
			e.printStackTrace();
			garbageCollect();
	        return null;
	    }
	}
	//--------------------------------------------------------------------------------------------
	public final Image[] loadTilesFromBin(String name, byte[] palette)
	{
	    // Reads a packed image file: one unsigned count byte, then for each image a width byte, a
	    // height byte and width times height palette indexes, each turned into an image with
	    // palette index 0 transparent. An image that fails to build stays null; a read error
	    // returns null for the whole file.
	    DataInputStream dis = null;
	    try
	    {
	        dis = new DataInputStream(this.getClass().getResourceAsStream(name));
			
	        char count = (char)dis.readUnsignedByte();
			Image[] tiles = new Image[count];
	        char w, h;
			byte[] gfx;
			Image img;
	        for (int i = 0; i < count; i++)
	        {
	            w = (char)dis.readUnsignedByte();
	            h = (char)dis.readUnsignedByte();
				int size = w * h;
	            gfx = new byte[size];
	            dis.readFully(gfx, 0, gfx.length);

				try {
					img = pngcreate(w, h, palette.length / 3, gfx, palette, 0, 0, 0, 0);
				} catch (Exception e) { img = null; }

				tiles[i] = img;
				img = null;
				gfx = null;
				garbageCollect();
	        }
	        dis.close();
	        return tiles;
	    }
	    catch (Exception ex)
	    {
			try { dis.close(); } catch (Throwable t) {}
	        return null;
	    }
	}
	//--------------------------------------------------------------------------------------------
	static final int getRandomInt(int max) {
		return randGenerator.nextInt() % max;
	}
	//--------------------------------------------------------------------------------------------
	static final int getRandomUInt(int max) {
		return Math.abs(randGenerator.nextInt() % max);
	}
	//--------------------------------------------------------------------------------------------
	static final byte getRandomByte(int max) {
		return (byte)Math.abs(getRandomInt(max));
	}

	//--------------------------------------------------------------------------------------------
	public void playSong(String name, int loop)
	{
		if (!musicOn) return;
        stopMusic();
		{
			try
			{
				musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
				setMusicVol(musicVol);
				iMusicLoop = loop;
				musicPlayer.setLoopCount(loop);
				musicPlayer.start();
			}
			catch (Exception e) { }
		}
	}
	//--------------------------------------------------------------------------------------------
	public void setMusicVol(int a) {
		if (musicPlayer == null) return;
		VolumeControl vc = (VolumeControl)musicPlayer.getControl("VolumeControl");
		vc.setLevel(a);
	}
	//--------------------------------------------------------------------------------------------
	public boolean musicPlaying() {
		// True only while the player is in the STARTED state.
		if (musicPlayer == null) return false;
		return (musicPlayer.getState() & Player.STARTED) == Player.STARTED;
	}
	//--------------------------------------------------------------------------------------------
	static void vibrate(int a)
	{
	}
	//--------------------------------------------------------------------------------------------
	final void stopMusic()
	{
		try
		{
			if (musicPlayer != null)
			{
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer = null;
			}
		}
		catch (Throwable e) { }
	}

	static final void resetCollisions() {
		modifiedCollisions = null;
		garbageCollect();
	}
	//--------------------------------------------------------------------------------------------
	static final void initCollisions(int levelWidth, int levelHeight) {
		levelWidthPx = levelWidth;
		levelHeightPx = levelHeight;
		collisionsWidth = (levelWidth + 10) / 20;
		collisionsHeight = (levelHeight + 10) / 20;

		Game.resetCollisions();
		
		collisions = new byte[collisionsWidth][collisionsHeight];
		modifiedCollisions = new int[collisionsWidth * collisionsHeight / 3];
		resetIntsArray(modifiedCollisions);
	}
	//--------------------------------------------------------------------------------------------
	static final void setCollision(int x, int y, byte state) {
		if (x < 0) return;
		if (y < 0) return;
		if (x >= collisionsWidth) return;
		if (y >= collisionsHeight) return;

		collisions[x][y] = state;
	}
	//--------------------------------------------------------------------------------------------
	static final void modifyCollision(int x, int y, byte state) {
		if (x < 0) return;
		if (y < 0) return;
		if (x >= collisionsWidth) return;
		if (y >= collisionsHeight) return;

		collisions[x][y] = state;
		//add coordinates to collision buffer to keep track of modified terrain cells
		addUniqueIntToArray(modifiedCollisions, y * collisionsWidth + x);	
	}

	/**
	 * Clears a cell and re-runs the whole-grid cliff scan, since a new hole can leave a new ledge.
	 */
	final void removeCollision(int x, int y) {
		modifyCollision(x, y, (byte)0);
		updateClifCollisions();
	}
	//--------------------------------------------------------------------------------------------
	static final byte getCollision(int x, int y) {
		if (x < 0) return 10;
		if (y < 0) return 10;
		if (x >= collisionsWidth) return 10;
		if (y >= collisionsHeight) return 10;
		
		return collisions[x][y];
	}
	//--------------------------------------------------------------------------------------------
	final boolean isPit(int x, int y) {
		int empty = 0;
	
		if (x < 0) return false;
		if (x > collisionsWidth - 1) return false;
	
		for (int i = y; i < collisionsHeight && empty < 2; i++) {
			if (collisions[x][i] != 0) break;
			empty++;
		}
		
		return empty >= 2;
	}
	//--------------------------------------------------------------------------------------------
	final void updateClifCollisions() {
		int x, y, i;
				
		for (x = 0; x < collisionsWidth; x++)
		for (y = 1; y < collisionsHeight - 2; y++)
		{
			if (collisions[x][y - 1] != 0) continue;
			if (collisions[x][y] != 1 && collisions[x][y] != 2) continue;

			if (x > 0 && collisions[x - 1][y] == 0)
			{
				boolean hillEdge = false;

				for (i = 1; i <= 3 && y + i < collisionsHeight && !hillEdge; i++) {
					byte s = collisions[x - 1][y + i];
					if (s == 1 || s == 2 || s == 4) hillEdge = true;
				}
				if (!hillEdge && collisions[x - 1][y - 1] == 0)
					collisions[x - 1][y - 1] = 3;
			}

			if (x < collisionsWidth - 1 && collisions[x + 1][y] == 0)
			{
				boolean hillEdge = false;

				for (i = 1; i <= 3 && y + i < collisionsHeight && !hillEdge; i++) {
					byte s = collisions[x + 1][y + i];
					if (s == 1 || s == 2 || s == 4) hillEdge = true;
				}
				if (hillEdge) continue;
				if (collisions[x + 1][y - 1] != 0) continue;

				collisions[x + 1][y - 1] = 3;
			}
		}
	}
	//--------------------------------------------------------------------------------------------
	static final void saveCollisions(DataOutputStream dos) {
		try
		{
			int size = intsInArray(modifiedCollisions);

			dos.writeInt(size);
		
			int x, y;
			for (int i = 0; i < size; i++) {
				// intInArray finds the i-th used slot by scanning the list, so this loop is
				// quadratic in the list size.
				int n = intInArray(modifiedCollisions, i);
				dos.writeInt(n);

				y = n / collisionsWidth;
				x = n % collisionsWidth;
				
				byte c = collisions[x][y];
				dos.writeByte(c);
			}
		}
		catch (Exception e) {}
	}
	//--------------------------------------------------------------------------------------------
	final void loadCollisions(DataInputStream dis) {
		try
		{
			int n = dis.readInt();

			int x, y, cell;
			byte c;
			for (int i = 0; i < n; i++) {
				cell = dis.readInt();
				y = cell / collisionsWidth;
				x = cell % collisionsWidth;
				c = dis.readByte();

				modifyCollision(x, y, c);

				// re-initialize the terrain cell in FTL
				if (collisions[x][y] == 0) resetTile(x, y);
			}
		}
		catch (Exception e) {}
	}
	//--------------------------------------------------------------------------------------------
	final void releaseLevel()
	{
		if (ftl != null) ftl.release(false);
		ftl = null;
		garbageCollect();
	}
	//--------------------------------------------------------------------------------------------
	final void updateLoadingProgress()
	{
	}
	//--------------------------------------------------------------------------------------------
	final void loadLevel(int level)
	{
		try
		{
			releaseLevel();
			
			InputStream is = getClass().getResourceAsStream("/" + level + ".b");
			DataInputStream dis = new DataInputStream(is);

			int layers = dis.readChar();
			int layer = 0;

			levelWidth = dis.readChar();
			levelHeight = dis.readChar();

			// Sizes the collision grid to whole tiles, so levelWidthPx becomes the width times 20.
			Game.initCollisions(levelWidth * 20, levelHeight * 20);
			int n1 = -1, n2 = -1, n3 = -1, n4 = -1, n5 = -1;
			
			ftl = new FTL();
			ftl.setTileSet(0, imgTilesForeground, 20, 20);
			ftl.setCellMap(levelWidth, levelHeight);
			ftl.setViewPort(240, 286, backgroundColor);

			for (layer = 0; layer < layers; layer++)
			{
				updateLoadingProgress();
				dis.readChar();

				switch (layer) {
					case 0:
						{
							dis.readChar();
							for (int x = 0; x < levelWidth; x++)
							for (int y = 0; y < levelHeight; y++)
							{
								char cell = dis.readChar();
								ftl.setCell(0, x, y, cell);
							}
						}
						break;
					case 1:
						{
							// Collision bytes are stored row by row, y outer.
							for (int y = 0; y < levelHeight; y++)
							for (int x = 0; x < levelWidth; x++)
							{
								// updateLoadingProgress without an argument does nothing.
								if ((x * y) % 20 == 0) updateLoadingProgress();

								byte c = dis.readByte();
								Game.setCollision(x, y, c);
							}
						}
						break;
					case 2:
						{
							short n;

							n = dis.readShort();
							// With several spawn records, the last one wins.
							for (int i = 0; i < n; i++) {
								squirrelsToCreate = (byte)dis.readChar();
								squirrelsToSave = (byte)dis.readChar();
								levelTime = dis.readChar() * 1000;
								spawnPosX = dis.readInt();
								spawnPosY = dis.readInt();
							}

							n = dis.readShort(); // bonuses
							for (int i = 0; i < n; i++) {
								n1 = dis.readChar();
								n2 = dis.readChar();
								n3 = dis.readInt();
								n4 = dis.readInt();
								createBonus(n3, n4, n1, n2);
							}

							n = dis.readShort(); //abilities
							for (int i = 0; i < n; i++) {
								n1 = dis.readChar();
								n2 = dis.readChar();
								// Ability counts go through a byte cast, so values above 127 turn
								// negative.
								squirrelAbility[n1] = (byte)n2;
							}
							
							n = dis.readShort(); //actions
							for (int i = 0; i < n; i++) {
								n1 = dis.readChar();
								n2 = dis.readInt();
								n3 = dis.readInt();
								// Level actions are created facing right and set to armed (state
								// 1) at once.
								int k = createAction(n2, n3, (char)n1, (byte)1);
								actionState[k] = 1;
							}
						}
						break;
				}
			}
			dis.close();
		}
		catch (Exception e)	{ }
    }
	/**
	 * Wraps the text in stringBuffer to the hint width less 6 and splits it into pages. With
	 * FONT_HEIGHT 14, lines are 15 px apart, so a 160 px hint holds 160 / 15 - 1 = 9 lines per
	 * page, and 20 lines make 3 pages.
	 */
	final void prepareHint(int hintHeight)
	{
		hintLines = null;
		garbageCollect();

		int spacer = FONT_HEIGHT + 1;
		hintLinesOnPage = hintHeight / spacer - 1;
		hintLines = separateText(stringBuffer.toString(), hintWidth - 6);
		hintPages = hintLines.size() / hintLinesOnPage +
					(hintLines.size() % hintLinesOnPage > 0 ? 1 : 0);
		hintPage = 0;
	}
	//--------------------------------------------------------------------------------------------
	final void releaseHintData()
	{
		// Also clears the shared stringBuffer that held the hint text.
		stringBuffer.setLength(0);
		hintLines = null;

		garbageCollect();
	}
	//--------------------------------------------------------------------------------------------
	final void prepareHintFromFile(String file, int hintHeight) {
		loadTextResource(file);
		prepareHint(hintHeight);
	}
	//--------------------------------------------------------------------------------------------
	void paintFrame(Graphics g, int y, int height) {
		g.setColor(0xFFFFFF);
		g.fillRect(-2, y, 242, height);
		g.setColor(0xD4003B);
		g.fillRect(-2, y + 2, 242, height - 5);
		g.setColor(0xD4003B);
		g.drawRect(-2, y + 2, 242, height - 5);
	}
	//--------------------------------------------------------------------------------------------
	void paintHintFrame(Graphics g, int hintHeight)
	{
		Game.hintHeight = hintHeight;
		hintTop = (320 - Game.hintHeight) / 2;

		g.setClip(0, 0, 240, 320);

		int hintOffsetY = (-FONT_HEIGHT) / 2;
		int y = hintTop + hintOffsetY;
		hintBottom = y + Game.hintHeight;

		paintFrame(g, y, Game.hintHeight);
	}
	//--------------------------------------------------------------------------------------------
	void paintHintLines(Graphics g, int offsetY)
	{
		int l1 = hintPage * hintLinesOnPage;
		int h1 = hintLines.size();
		int spacerY = FONT_HEIGHT + 1;

		// number of lines to paint
		int lCount = h1 - l1;
		
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFF<<16 | 0xFF<<8 | 0xFF); 
		
		int w1 = 0;
		for (int i = l1; i < h1 && i < l1 + hintLinesOnPage; i++)
		{
			stringBuffer.setLength(0);
			stringBuffer.append((String)hintLines.elementAt(i));
			w1 = selectedFont.stringWidth(stringBuffer.toString());
			int xP = 0;
			if (stringBuffer.length() != 0) {
				int offset = 0;

				if (stringBuffer.charAt(0) == '#') {
					char ch = stringBuffer.charAt(1);
					stringBuffer.delete(0, 2);
					g.setColor(0x510F25);
					g.fillRect(0, hintTop + offsetY +
						(i - l1) * spacerY - 1,	240, spacerY);
					g.setColor(0xFF<<16 | 0xFF<<8 | 0xFF);
					sprites[43].setFrame(ch - 48);
					sprites[43].setPosition(hintLeft + (hintWidth - w1) / 2,
						hintTop + offsetY + (i - l1) * spacerY - (16 - spacerY));
					sprites[43].paint(g);
					xP += 17;
				}

				drawString(stringBuffer.toString(),
					hintLeft + (hintWidth - w1) / 2 + xP,
					hintTop + offsetY + (i - l1) * spacerY, g);

				offsetY += offset;
			}
		}
	}
	//--------------------------------------------------------------------------------------------
	void paintHintPageNumbers(Graphics g)
	{
		if (hintPages > 1) {
			stringBuffer.setLength(0);
			stringBuffer.append(hintPage + 1); stringBuffer.append("/"); stringBuffer.append(hintPages);
			paintRightButton(g, stringBuffer.toString());
		}
	}
	//--------------------------------------------------------------------------------------------
	void paintHint(Graphics g)
	{
		int spacerY = FONT_HEIGHT + 1;

		paintHintFrame(g, hintLinesOnPage * spacerY + 2 + spacerY / 2);
		paintHintLines(g, 0);
		paintHintPageNumbers(g);
		if (mode == 5) paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString(IDS_TUTORIAL));
		else if (mode == 12) paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString(IDS_CREDITS));
		else paintMenuHeader(g, hintTop - sprMenuBordersHeight - 8, getHashedString(IDS_INSTRUCTIONS));
	}

	/**
	 * Caches the sprite and size for an action; the type must be an index of a filled sprites
	 * slot.
	 */
	static final void setActionSpr(int index) {
		sprAction[index] = sprites[actionType[index]];
		sprActionWidth[index] = (byte)sprAction[index].getWidth();
		sprActionHeight[index] = (byte)sprAction[index].getHeight();
	}
	//--------------------------------------------------------------------------------------------
	static final int getFreeActionIdx() {
		for (int i = actionX.length - 1; i >= 0; i--) {
			if (actionX[i] == -1979) return i;
		}
		return -1;
	}
	//--------------------------------------------------------------------------------------------
	static final int createAction(int x, int y, char type, byte dir) {
		int i = Game.getFreeActionIdx();
		if (i == -1) return -1;

		actionX[i] = x;
		actionY[i] = y;
		actionX1[i] = actionX[i];
		actionY1[i] = actionY[i];
		actionX2[i] = 0;
		actionY2[i] = 0;
		actionDir[i] = dir;
		actionType[i] = type;
		actionFrame[i] = 0;
		actionSwitch[i] = 0;
		actionState[i] = 0;
		actionObject[i] = 0;

		setActionSpr(i);
		
		return i;
	}
	//--------------------------------------------------------------------------------------------
	static final void saveActions(DataOutputStream dos) {
		try
		{
			// Per used slot: its index, six ints, dir byte, type char, then frame, switch and state
			// bytes; actionObject is not written.
			dos.writeInt(Game.intsInArray(actionX));
			// The count written above and the records below use the same -1979 test, so they
			// always agree.
			for (int i = 0; i < 80; i++) {
				if (actionX[i] != -1979) {
					dos.writeInt(i);
					dos.writeInt(actionX[i]);
					dos.writeInt(actionY[i]);
					dos.writeInt(actionX1[i]);
					dos.writeInt(actionY1[i]);
					dos.writeInt(actionX2[i]);
					dos.writeInt(actionY2[i]);
					dos.writeByte(actionDir[i]);
					dos.writeChar(actionType[i]);
					dos.writeByte(actionFrame[i]);
					dos.writeByte(actionSwitch[i]);
					dos.writeByte(actionState[i]);
				}
			}		
		}
		catch (Exception e) {}
	}
	//--------------------------------------------------------------------------------------------
	static final void loadActions(DataInputStream dis) {
		try
		{
			// Clears all slots first, including the actions just created by reloading the level,
			// so only the saved actions remain.
			Game.resetIntsArray(actionX);
			int n = dis.readInt();

			for (int i = 0; i < n; i++) {
				// Each action goes back to the slot it was saved from, which squirrelObject names.
				int k = dis.readInt();
				actionX[k] = dis.readInt();
				actionY[k] = dis.readInt();
				actionX1[k] = dis.readInt();
				actionY1[k] = dis.readInt();
				actionX2[k] = dis.readInt();
				actionY2[k] = dis.readInt();
				actionDir[k] = dis.readByte();
				actionType[k] = (char)dis.readChar();
				actionFrame[k] = dis.readByte();
				actionSwitch[k] = dis.readByte();
				actionState[k] = dis.readByte();

				// Sprites are not saved; they are rebuilt from the type.
				setActionSpr(k);
			}
		}
		catch (Exception e) {}
	}
	
	
	/**
	 * Checks one squirrel against every live action and changes its state on contact; it always
	 * returns -1979. diffX runs from 0, when the squirrel's right edge reaches the action's left
	 * side, to the sum of both widths, when the squirrel has passed it. diffY does the same for
	 * the bottom edges.
	 */
	final int interactWithActions(int squirrelIdx)
	{
		int squirrelX=squirrelPosXPx[squirrelIdx]-sprSquirrelWidth2[squirrelIdx];
		int squirrelY=squirrelPosYPx[squirrelIdx]-sprSquirrelHeight[squirrelIdx];
		
		int sqWidth=sprSquirrelWidth[squirrelIdx];
		int sqHeight=sprSquirrelHeight[squirrelIdx];
		
		int maxDistance=sqWidth/3;
		
		for (int i=actionX.length-1; i>=0; i--)
		{
			if (actionX[i]==-1979) continue;
            
			// x position check, horizontally we have to check 
			// whether the distance is between 0 and sprite width
			
			int diffX=squirrelX+sqWidth-actionX[i]; 
  	  	  
		  	if (diffX<0)  continue;
		  	if  (diffX>sprActionWidth[i]+sqWidth) continue;
		  		
		  	// y position check
		  	int diffY=squirrelY+sqHeight-actionY[i];
		  	
		  	if (diffY<0) continue;
		  	if (diffY>sprActionHeight[i]+(sqHeight)) continue;
	  	  
		  	int actionType0=actionType[i];
		  	int actionState0=actionState[i];
		  	
		  	// The bash effect '$' pushes any touching squirrel 1 px away from its left edge and
		  	// turns it to face away, whatever the squirrel's state.
		  	if (actionType0=='$' )
		  	{ 
		  		if (squirrelPosXPx[squirrelIdx]<actionX[i])
		  		{
		  			if (squirrelDir[squirrelIdx]==1) changeSquirrelDirection(squirrelIdx);
		  			squirrelPosXPx[squirrelIdx]--;
		  			squirrelPosX[squirrelIdx]=squirrelPosXPx[squirrelIdx]<<3;		  			
		  		}
		  		
		  		if (squirrelPosXPx[squirrelIdx]>=actionX[i])
		  		{
		  			if (squirrelDir[squirrelIdx]==0) changeSquirrelDirection(squirrelIdx);
		  			squirrelPosXPx[squirrelIdx]++;
		  			squirrelPosX[squirrelIdx]=squirrelPosXPx[squirrelIdx]<<3;		  			
		  		}
		  		
		  		continue;	
		  	}
		  		  	
		  	
		  	// Other actions act only when armed (state 1); the moving platform '"' never acts
		  	// here.
		  	if (actionState0==1) // only actions in state 1 interact with the squirrel
		  	{
		  		if (actionType0=='"') continue;
		  	}
		  	else continue; // otherwise skip to next action		  		  	
		  		  			  								
		  	// if control passed, it means we found an action which is active
		  	// Now lets change the squirrel state according to that action		  		  			
		  			  			  
		  	if (actionType0=='\24')
		  	{
		  		 //right side press
		  		if (squirrelDir[squirrelIdx]!=1) continue;

		  		// Squirrels in state 9 or above are removed when their animation ends, so they are
		  		// not caught a second time.
		  		if (squirrelState[squirrelIdx]>=9) continue;
		  		
		  		 //if squirrel hit the handle from its bottom part
		  		if (squirrelPosXPx[squirrelIdx]-(actionX[i]+9)>=0)
		  		{
  	               actionState[i]=0;
  	               actionSwitch[i]=0;
                   squirrelState[squirrelIdx]=9;
	   	  		   squirrelAnimOffs[squirrelIdx]=0;
                   setSquirrelSpr(squirrelIdx);
		  		}	  		  			  			 
		  	}
			  	 
		  	else if(actionType0=='\25')
		  	{
		  		// button press
		  		if (squirrelState[squirrelIdx]>=9) continue;
		  		// Triggered within 2 px of the action's centre: a 20 px wide action at x 100
		  		// triggers for a squirrel x of 108 to 112.
		  		if (squirrelPosXPx[squirrelIdx]-(actionX[i]+sprActionWidth[i]/2)>=-2
		  				&& squirrelPosXPx[squirrelIdx]-(actionX[i]+sprActionWidth[i]/2)<=2)
		  		{
                   squirrelState[squirrelIdx]=10;
	   	  		   squirrelAnimOffs[squirrelIdx]=0;
	   	  		   setSquirrelSpr(squirrelIdx);
		  		}
             } 
		  	else if(actionType0=='\26')
		  	{
		  		// machine press
		  		if (squirrelState[squirrelIdx]>=9) continue;
		  		
		  		// Spawns one sprite particle above the head, reclaiming a plain particle when all
		  		// slots are used, and sets its life to 14 to 18 ticks.
		  		int offSet=Game.getRandomInt(5);
		  		int widthRand=getRandomUInt(10);
		  		
		  		int particle=createParticle(squirrelPosXPx[squirrelIdx], squirrelPosYPx[squirrelIdx]-sprSquirrelHeight[squirrelIdx]
		  			 , offSet*(widthRand/3), -60, (offSet<=0?-1:1)*getRandomUInt(2), 10, 2+getRandomUInt(3), 0); 
		  		
                if (particle==-1) particle=forceParticleIdx();
                partLife[particle]=14+getRandomUInt(5);
                partSprite[particle]=sprites[10];	                
		  		
                squirrelState[squirrelIdx]=11;
   	  		    squirrelAnimOffs[squirrelIdx]=0;
   	  		    setSquirrelSpr(squirrelIdx);
             }
   	  	     else if(actionType0=='\27')
   	  	     {
   	  	    	 if (squirrelState[squirrelIdx]>=9) continue;
   	  	    	 
		  		 //bees
		  		if (diffY<=sprActionHeight[i]/3*2)
		  		{
                   squirrelState[squirrelIdx]=12;
                   squirrelAnimOffs[squirrelIdx]=0;
                   setSquirrelSpr(squirrelIdx);  				
		  		}
		  				
   	  	     }
   	  	    else if(actionType0=='\30')
   	  	    {
   	  	    	// child press
   	  	    	 if (squirrelState[squirrelIdx]>=9) continue;
   	  	    	 
		  		 int offSet;
		  		// Triggered within 2 px of the point 25 px right of the action's left edge.
		  		if ((offSet=squirrelPosXPx[squirrelIdx]-(actionX[i]+25))>=-2 &&
		  		    offSet<=2)
		  		{
                   squirrelState[squirrelIdx]=13;
                   squirrelAnimOffs[squirrelIdx]=0;
	   	  		   setSquirrelSpr(squirrelIdx);
		  		}		  				
   	  	    }
            else if(actionType0=='\31')
            {
		  		//nut
   	  	    	if (squirrelState[squirrelIdx]>=9) continue;

		  		// Triggered only when the squirrel is inside the nut by a third of its width on
		  		// both sides. With a squirrel 12 px wide and a nut 40 px wide, diffX must be 16 to
		  		// 36.
		  		if (diffX>=sqWidth+maxDistance &&
		  			diffX<=sprActionWidth[i]-maxDistance)
		  		{
		  	        actionState[i]=0;
		  	        actionSwitch[i]=2;
                    squirrelState[squirrelIdx]=14;
                    squirrelAnimOffs[squirrelIdx]=0;
                    setSquirrelSpr(squirrelIdx);
		   	  }
            	
            }
  	        else if(actionType0==26)
            {
		  		//lamp
                if (squirrelDir[squirrelIdx]!=1) continue;

                if (squirrelState[squirrelIdx]>=9) continue;

                if (diffX>=7)
                {                    
                   squirrelState[squirrelIdx]=15;
                   squirrelAnimOffs[squirrelIdx]=0;
                   setSquirrelSpr(squirrelIdx);
		   	  }
            	
            }
            else if(actionType0=='\33')
            {
                if (squirrelState[squirrelIdx]>=9) continue;	
            	//bird nest
		  		if (diffY<=sprActionHeight[i]/3*2)
		  		{                	 
                   squirrelState[squirrelIdx]=16;
                   squirrelAnimOffs[squirrelIdx]=0;
                   setSquirrelSpr(squirrelIdx);
		   	  }

            }
            else if(actionType0=='#' )
            {
            	// side hit protrusion
            		squirrelPosXPx[squirrelIdx]= actionX[i]+sprActionWidth[i]+5;
            		if (actionDir[i]==0) squirrelPosXPx[squirrelIdx]= actionX[i]-5;
            		
            		squirrelPosX[squirrelIdx]=squirrelPosXPx[squirrelIdx]<<3;
            		
	                squirrelState[squirrelIdx]=7;
	                squirrelObject[squirrelIdx]=i;
	                setSquirrelSpr(squirrelIdx);

            }
  	  	      		  	
	    }
		
		return -1979;
	}
	
	
	
	
	/**
	 * Advances every live action by one tick: swing counters for the animated types, the bash
	 * effect's short animation, the moving platform's travel and track, the protrusion's growth,
	 * and the re-arming of the handle and nut.
	 */
	final void updateActions()
	{
		int actionType0;
		
		for (int i=actionX.length-1; i>=0; i--)
		{
			if (actionX[i]==-1979) continue;
			
			actionType0=actionType[i];
			
			// Looping animations swing actionSwitch from -3 up to 3 and jump back.
			if (actionType0=='\25')
			{
	    		if (actionSwitch[i]<3) actionSwitch[i]++;
	    		else
                {
                	actionSwitch[i]=-3;
                }
			}
			if (actionType0=='\26')
			{
	    		if (actionSwitch[i]<3) actionSwitch[i]++;
	    		else
                {
                	actionSwitch[i]=-3;
                }
			}
			if (actionType0=='\27')
			{
	    		if (actionSwitch[i]<3) actionSwitch[i]++;
	    		else
                {
                	actionSwitch[i]=-3;
                }
			}
       	 
			if (actionType0==26)
			{
	    		if (actionSwitch[i]<3) actionSwitch[i]++;
	    		else
                {
                	actionSwitch[i]=-3;
                }
			}

			
			if (actionType0=='$' )
			{ 
				// The bash effect plays counts 0 to 7, then stays in state 1.
				if (actionSwitch[i]<7) actionSwitch[i]++; // make animation
				else actionState[i]=1; 		
				continue;	
			}
			
		  		
		  	if (actionType0=='"' )
		  	{ 
		  		//moving platfrom		  			  		
		  	   	if (actionState[i]==0) // initialize the special action
		  		{
		  			actionX1[i]=actionX[i];
		  			actionState[i]=2; // start the action
		  		}
		  	   	else if (actionState[i]==2)
		  		{
		  			int movingPlatformDir = actionDir[i];
		  			// Probes the cell at the platform's top-left point; the platform moves 6 px
		  			// per tick while that cell is empty.
		  			byte collision=getCollision(actionX[i]/20, actionY[i]/20);
		  				  			
		  			if (collision==0) // make platform to move
		  			{
		  				if (movingPlatformDir==1) actionX[i]+=6;
		  				else actionX[i]-=6;
		  			}
		  			else // stop action on collision
		  			{
		  			    if (collision==10) // if the collision was water
		  			    {
		  			    	// An off-grid cell reads 10: the platform is removed, and the return
		  			    	// ends this tick's update for the remaining slots.
		  			    	actionX[i]=-1979;
		  			    	return;
		  			    }
		  			    
		  			  // make track in the collision map 
		  				if (movingPlatformDir==1)
		  				{		  				
		  				    // Lays track (4) every 10 px from the start to the stop point along
		  				    // the row just below the platform's top, skipping cells that are
		  				    // already 2. It then marks both ends 2 and clears the cells above the
		  				    // end points.
		  				    for (int x=actionX1[i];x<actionX[i];x+=10)
		  					   if (getCollision(x/20,(actionY[i]+2)/20)!=2) 
		  					   modifyCollision(x/20,(actionY[i]+2)/20, (byte)4);
		  				
		  				   modifyCollision(actionX[i]/20,(actionY[i]+2)/20, (byte)2);	  				
		  				 modifyCollision((actionX1[i]-6)/20,(actionY[i]+2)/20, (byte)2);
		  			    
                           removeCollision((actionX[i]-6)/20,(actionY[i]-2)/20);
		  				}
		  			   if (movingPlatformDir==0)
		  			   {
		  				    for (int x=actionX1[i];x>actionX[i];x-=10)
		  					 if (getCollision(x/20,(actionY[i]+2)/20)!=2) 
		  					   modifyCollision(x/20,(actionY[i]+2)/20, (byte)4);
		  	    		   
		  				   modifyCollision(actionX[i]/20,(actionY[i]+2)/20, (byte)2);	  				
		  				 modifyCollision((actionX1[i]+6)/20,(actionY[i]+2)/20, (byte)2);
		  			   
		  				 removeCollision((actionX[i]+6)/20,(actionY[i]-2)/20);
		  				 
		  			   }		  			   
	
		  			 removeCollision((actionX1[i]/20),(actionY[i]-2)/20);
		  			 
		  		     actionState[i]=1;	// finish action
	
		  			}
		  		}
		  	}
		  		
            // Protrusion '#' (35): when it starts, its bottom is the sprite bottom; it then grows
            // 6 px per tick down the edge column until that cell is not empty. With y 100 and
            // height 10, the bottom goes 110, 116, 122.
            if (actionType0==35) 
            {
            	// protrusion
            	if (actionState[i]==0)
            	{
            		actionState[i]=2; // start the action
            		actionY2[i]=actionY[i]+sprActionHeight[i];
	  			}
            	else if (actionState[i]==2)
		  		{
            		// The edge column is 2 px inside the right side, or inside the left side when
            		// the protrusion faces left.
            		int xT=actionX[i]+sprActionWidth[i]-2;
            		if (actionDir[i]==0) xT=actionX[i]+2;
            		
            		int yT=actionY[i]+sprActionHeight[i];
            		
            		if (getCollision(xT/20,actionY2[i]/20)==0) // make platform to move
                    {
            			//move downwards
            			actionY2[i]+=6;
                    }
		  			else //stop the action
                    {
		  				actionState[i]=1;	// finish action                	
                    }
	  	        }
	  	    }
                
		  		
		  	// Handle after a trigger: the counter goes 0 to 3, jumps to -3 and counts back to 0,
		  	// and the handle is armed again, eight ticks in all.
		  	if (actionType0=='\24')
		  	{
		  		//handle
		  		if (actionState[i]==0 ) 
		  		{
	  			      if (actionSwitch[i]<3) actionSwitch[i]++;
	  			      else 
	  			      {
	  			    	actionSwitch[i]=-3;
	  			    	actionState[i]=2;
	  			      }
		  		}
	  			else if (actionState[i]==2)
		  		{
	  				if (actionSwitch[i]<0) actionSwitch[i]++;
	  				else actionState[i]=1;
		  		}

		  		
                	
            }
            // Nut: the same pattern over -5 to 5. A trigger sets the counter to 2, so the nut
            // re-arms ten ticks later.
            if (actionType0=='\31')
            {
               //nut
            	if (actionState[i]==0)
            	{
	  			      if (actionSwitch[i]<5) actionSwitch[i]++;
	  			      else 
	  			      {
	  			    	actionSwitch[i]=-5;
	  			    	actionState[i]=2;
	  			      }
            	}
            	else if (actionState[i]==2)
	  			{
            		if (actionSwitch[i]<0) actionSwitch[i]++;
            		else actionState[i]=1;
            		
	  			}
            } 
   	  	}
	}
			
   /**
    * Paints live actions, with the frame chosen from actionSwitch. Platforms and protrusions are
    * painted even off screen so their track and line are still drawn. abs(actionSwitch / 2) rounds
    * toward zero, so a swing from -3 to 3 shows frames 1, 1, 0, 0, 0, 1, 1.
    */
   final void paintActions(Graphics g)
   {
		Graphics g0=null;
		
		
		
		for (int i=actionX.length-1; i>=0; i--)
	      {
			if (actionX[i]==-1979) continue;
			int x0=actionX[i];
			int y0=actionY[i];
			
			int type0=actionType[i];
			
			if (type0=='#' || type0=='"' || isVisible(x0,y0,sprActionWidth[i],sprActionHeight[i]))
			{
				 sprAction[i].setPosition(x0-scrollX,y0-scrollY);
			
			// The bash effect shows frames 0 to 3 over its counts 0 to 7.
			if (type0=='$') 
		  		sprAction[i].setFrame(actionSwitch[i]/2);
				
			if (type0=='\24')
			   sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
			
			if (type0=='\25')
				   sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
			
			if (type0=='\26')
				   sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
				
				
			if (type0=='\27')
			   sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
				
            if (type0=='\31')
                	  sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
            
            if (type0==26)
          	  sprAction[i].setFrame(Math.abs(actionSwitch[i]/2));
            
			if (type0=='"' )
			{	
			    // A platform draws its track from its start x to its current x along its top row;
			    // its frame follows its direction.
			    if (actionState[i]==2 || actionState[i]==1)
			    {
			    	int yl=actionY[i]-scrollY;
			    	g.setColor(0x653C13);
			    	g.drawLine(actionX1[i]-scrollX,yl,
				    				   actionX[i]-scrollX, yl);			    					    	
			    }
			    sprAction[i].setFrame(actionDir[i]);
			}
		 	 	
		 	sprAction[i].paint(g);
		 	 
		 	// A protrusion draws its line from the sprite's bottom down to actionY2 in the edge
		 	// column.
		 	if (type0=='#')
		 	{
		 		if (actionState[i]==2 || actionState[i]==1)
		 	    {
		 			int x1=actionX[i]+sprActionWidth[i]-2-scrollX;
	            	if (actionDir[i]==0) x1=actionX[i]+2-scrollX;            		
	            		
	            	int y1=actionY[i]+sprActionHeight[i]-scrollY;
	            		  		
	    	     	int y2=actionY2[i]-scrollY;            		
		    	
		    	
	            	g.setColor(0x653C13);
	            	g.drawLine(x1,y1,x1,y2);
	            	g.fillRect(x1,y1,2,y2-y1);	            		
		 	    }
			}
			}
		 	 
	}

}
	
	/**
	 * Get index of a free squirrel. Returns -1 if no free slots found.
	 */
	static final int getFreeSquirrelIdx()
	{
		// Scans from the highest index; returns -1 when all 30 slots are used.
		for (int i=squirrelPosX.length-1; i>=0; i--)
		{ 
			if (squirrelPosX[i]==-1979) return i;
		} 
		
		return -1;
	}
	
	
	static final void invalidateSquirrelSelection()
	{
	  // Clears the selected index and the flag of every live squirrel, and asks for the status bar
	  // to be redrawn.
	  selectedSquirrel=-1;
	  for (int i=squirrelPosX.length-1; i>=0; i--)
      	if (squirrelPosX[i]!=-1979)  squirrelSelected[i]=0;
  	  
	  refreshStatus=true;
	}
	
	static final int getActiveSquirrels()
	{	
		// Number of live squirrels, shown in the top bar; the level completes only when it is 0.
		return intsInArray(squirrelPosX);	  
	}
	
	/**
	 * returns the index of the squirrel "under" the specified screen
	 * coordinate or -1 if not found.
	 */
	static final int getSquirrelAtPos(int x0, int y0)
	{  
		// A squirrel qualifies when its x is within the selector width of x0 and its mid-height
		// within the selector height of y0. The smallest sum of both distances wins, and on a tie
		// the higher index, found first, stays. The start value is above the largest sum allowed,
		// so the first squirrel in range is always taken.
		int closestX=imgSelectorWidth+1;
		int closestY=imgSelectorWidth+1;
		
		int idx=-1;
		for (int i=squirrelPosX.length-1; i>=0; i--)
		{
		  if (squirrelPosX[i]==-1979) continue;
		  
		  // horizontal position
		  int diff0=Math.abs(x0-squirrelPosXPx[i]);
		  if (diff0> imgSelectorWidth) continue;
		  
		  // vertical position
		  int diff1=Math.abs(y0-(squirrelPosYPx[i]-sprSquirrelHeight[i]/2));
		  if (diff1> imgSelectorHeight) continue;
		  
		  // better try to find a squirrel which is as close as possible to the target
		  if (diff0+diff1<closestX+closestY)
		  {
			  closestX=diff0;
			  closestY=diff1;
			  idx=i;
		  }
		}
	
		return idx;
	}
	
	/**
	 * Returns the squirrel under the centre of the selector or -1 if none.
	 */
	static final int getSquirrelAtCursor()
	{
		// Tests the centre of the selector box, 13 px in from its top-left corner.
		return getSquirrelAtPos(selectorPosX+Game.imgSelectorWidth/2 ,selectorPosY+Game.imgSelectorHeight/2);
	}	

	
	/**
	 * Set the squirrel sprite matching its state and also update the sprite's width and height.
	 * @param idx Squirrel array index.
	 */
	static final int setSquirrelSpr(int idx)
	{		
		// Picks the sprite strip for the state and caches its size. States 1 and 3 have no case
		// and keep the previous sprite. It also zeroes the animation offset, so a caller that sets
		// a state restarts that state's animation. It returns -1 in every case.
		switch (squirrelState[idx])
    	{
    	    case 0:
   	           sprSquirrel[idx]=sprites[2];
  	        break;
  	    	case 2:
      	    	sprSquirrel[idx]=sprites[7];
      	    break;
          	case 4:
          		sprSquirrel[idx]=sprites[3];
          	break;
          	case 5:
          		sprSquirrel[idx]=sprites[8];
          	break;
          	case 6:
          		sprSquirrel[idx]=sprites[5];
          	break;	
          	case 7:
          		sprSquirrel[idx]=sprites[4];
          	break;
          	case 8:
          		sprSquirrel[idx]=sprites[6];
          	break;
          	case 9:
          		sprSquirrel[idx]=sprites[15];
          	break;
          	case 10:
          		sprSquirrel[idx]=sprites[11];
          	break;
          	case 11:
          		sprSquirrel[idx]=sprites[12];
          	break;
          	case 12:
          		sprSquirrel[idx]=sprites[13];
          	break;
          	case 13:
          		sprSquirrel[idx]=sprites[9];
          	break;
          	case 14:
          		sprSquirrel[idx]=sprites[15];
          	break;
          	case 15:
          		sprSquirrel[idx]=sprites[16];
          	break;
          	case 16:
          		sprSquirrel[idx]=sprites[14];
          	break;
    	}
    
		
		sprSquirrelWidth[idx]=(byte)sprSquirrel[idx].getWidth();
		sprSquirrelWidth2[idx]=(byte)(sprSquirrelWidth[idx]/2);
		sprSquirrelHeight[idx]=(byte)sprSquirrel[idx].getHeight();
		
		squirrelAnimOffs[idx]=0;
		
		return -1;
	}
	
	static final void createSquirrel(int idx,int x, int y)
	{
		// Starts a squirrel walking right at 1 px per tick (8 eighths), not falling and with
		// nothing pending.
		squirrelPosXPx[idx]=x;
		squirrelPosYPx[idx]=y;
		
		squirrelPosX[idx]=x<<3;
		squirrelPosY[idx]=y<<3;
		
		squirrelSpdX[idx]=8;
		squirrelVelX[idx]=0;
		squirrelSpdY[idx]=0;
		squirrelState[idx]=0;
		squirrelPState[idx]=0;
		squirrelSelected[idx]=0;
		squirrelDir[idx]=1;
	    setSquirrelSpr(idx);
	}
	
	
	final void changeSquirrelDirection(int idx)
	{		
		if (squirrelDir[idx]==1){
			squirrelDir[idx]=0;
			squirrelSpdX[idx]=-8;
		}
		else{
			squirrelDir[idx]=1;
			squirrelSpdX[idx]=8;
		}
	}
	
	final void setSquirrelPos(int idx,int x,int y)
	{
		// Moves without the pit check.
		setSquirrelPos(idx,x,y,false);
	}

    
    
    /** Sets squirrel's position **/
    final void setSquirrelPos(int idx, int x, int y, boolean checkBlocksBelow)
    {
        // Moves a squirrel to fixed-point (x, y) unless the terrain stops it, and starts pending
        // abilities at the right spot. The horizontal probe is 10 px ahead of the new x in the
        // current row; the vertical probe is the new y in the current column. Ground below is
        // handled first, then a pit ahead when checkBlocksBelow is set, then walls and ledges
        // ahead.
        squirrelCollX[idx] = false;

        // Collisions
        int collX = x >> 3;
        int collY = y >> 3;
        if(squirrelDir[idx] == 1)
            collX += 10;
        else
            collX -= 10;

        // A probe left of column 0 is passed as -1, so getCollision reports the off-grid 10.
        byte spikesX = getCollision(collX > 0? (collX / 20) : -1, squirrelPosYPx[idx] / 20);
        byte spikesY = getCollision(squirrelPosXPx[idx] / 20, collY > 0? (collY / 20) : -1);

        boolean pitX = isPit(collX > 0? (collX / 20) : -1, squirrelPosYPx[idx] / 20);
        
        // Y collision
        if(spikesY == 1 || spikesY == 2 || spikesY == 4)
        {
            // Hits to the ground
            squirrelSpdY[idx] = 0;
            // Only downward movement is blocked. If the feet are in the upper half of their tile
            // they are lifted to 1 px above it: y 203 is 3 into its tile and becomes 199.
            if(y > squirrelPosY[idx])
            {
                squirrelCollY[idx] = true;
                
                // Reset Y position
                int modY = squirrelPosYPx[idx] % 20;
                if(modY < 10)
                {
                    squirrelPosYPx[idx] -= modY + 1;
                    squirrelPosY[idx] = squirrelPosYPx[idx] << 3;
                }
                
                y = squirrelPosY[idx]; // Y not changed
            }
        }
        else
            squirrelCollY[idx] = false;

        // Falls in a pit
        if(!squirrelCollY[idx] && checkBlocksBelow && pitX)
        {
            if(squirrelPState[idx] == 2)
            {
                squirrelPState[idx] = 0;
                squirrelState[idx]  = 2;
                        
                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr(idx);
                return;
            }
        }
        
        // X collision
        if(spikesX == 3)
        {
            if(squirrelPState[idx] == 1)
            {
                squirrelPState[idx] = 0;
                squirrelState[idx]  = 1;

                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr(idx);
    
                return;
            }
            
            if(squirrelPState[idx] == 2)
            {
                squirrelPState[idx] = 0;
                squirrelState[idx]  = 2;
                        
                squirrelAnimOffs[idx] = 0;
                setSquirrelSpr(idx);
                
                return;
            }
            
            // Change direction
            changeSquirrelDirection(idx);
            x = squirrelPosX[idx];
            
            squirrelCollX[idx] = true;
        }
        else if(spikesX == 10)
        {
            // Change direction
            changeSquirrelDirection(idx);
            x = squirrelPosX[idx];
            
            squirrelCollX[idx] = true;
        }
        else if(spikesX == 1 || spikesX == 2)
        {
            if(squirrelPState[idx] == 6)
            {
                squirrelPState[idx] = 0;
                squirrelState[idx]  = 6;
                setSquirrelSpr(idx);
                
                // Adjust X position
                if(squirrelDir[idx] == 0)
                    squirrelPosX[idx] -= 2;
                else
                    squirrelPosX[idx] += 2;
                
                squirrelCollX[idx] = false;
            }
            else if(squirrelPState[idx] == 4)
            {
                // Climb
                squirrelPState[idx] = 0;
                squirrelState[idx] = 4;
                setSquirrelSpr(idx);
                
                squirrelCollX[idx] = false;
            }
            else
            {
                // Change direction
                changeSquirrelDirection(idx);
                x = squirrelPosX[idx];
                
                squirrelCollX[idx] = true;
            }
        }
        
        // Store positions
        squirrelPosX[idx] = x;
        squirrelPosY[idx] = y;
        
        // Convert to pixel coords
        squirrelPosXPx[idx] = squirrelPosX[idx] >> 3;
        squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
    }
    
    /** Saves squirrels **/
    static final void saveSquirrels(DataOutputStream o)
    {
        try
        {
            // Selected squirrel
            o.writeInt(selectedSquirrel);
            
            // Squirrels to create
            o.writeInt(squirrelsToCreate);
            
            // Squirrels to save
            o.writeInt(squirrelsToSave);
            
            // Squirrel abilities
            for(int i = 0; i < squirrelAbility.length; i++)
                o.writeInt(squirrelAbility[i]);
            
            // Number of squirrels
            final int nSquirrels = intsInArray(squirrelPosX);
            o.writeInt(nSquirrels);
            
            // Save specific info about each squirrel
            for(int i = 0; i < 30; i++)
            {
                // Position
                o.writeInt(squirrelPosX[i]);
                o.writeInt(squirrelPosY[i]);
                
                // Speed
                o.writeByte(squirrelSpdX[i]);
                o.writeByte(squirrelVelX[i]);
                o.writeByte(squirrelSpdY[i]);
                
                // Animation offset
                o.writeByte(squirrelAnimOffs[i]);
                
                // Direction
                o.writeByte(squirrelDir[i]);
                
                // Object index
                o.writeInt(squirrelObject[i]);
                
                // State, previous state
                o.writeByte(squirrelState[i]);
                o.writeByte(squirrelPState[i]);
            }
        }
        catch(Exception e)
        {}
    }
    
    /** Loads squirrels **/
    static final void loadSquirrels(DataInputStream i)
    {
        try
        {
            // Selected squirrel
            selectedSquirrel = i.readInt();
            
            // Squirrels to create
            squirrelsToCreate = i.readInt();
            
            // Squirrels to save
            squirrelsToSave = i.readInt();
            
            // Restores the highlight of the selected squirrel.
            if(selectedSquirrel != -1)
                squirrelSelected[selectedSquirrel] = 1;
            
            // Squirrel abilities
            for(int ii = 0; ii < squirrelAbility.length; ii++)
                squirrelAbility[ii] = i.readInt();
            
            // Clean array
            resetIntsArray(squirrelPosX);
            
            // Number of squirrels (not used)
            i.readInt();
            
            // Load specific info about each squirrel
            for(int idx = 0; idx < 30; idx++)
            {
                // Position
                squirrelPosX[idx] = i.readInt();
                squirrelPosY[idx] = i.readInt();
                
                squirrelPosXPx[idx] = squirrelPosX[idx] >> 3;
                squirrelPosYPx[idx] = squirrelPosY[idx] >> 3;
                
                // Speed
                squirrelSpdX[idx] = i.readByte();
                squirrelVelX[idx] = i.readByte();
                squirrelSpdY[idx] = i.readByte();
                
                // Animation offset
                squirrelAnimOffs[idx] = i.readByte();
                
                // Direction
                squirrelDir[idx] = i.readByte();
                
                // Object index
                squirrelObject[idx] = i.readInt();
                
                // State, previous state
                squirrelState[idx]  = i.readByte();
                // setSquirrelSpr, called right after, zeroes the animation offset just read, so
                // animations restart after a load.
                squirrelPState[idx] = i.readByte();
                
                // Set squirrel sprite based on state
                setSquirrelSpr(idx);
            }
        }
        catch(Exception e)
        {}
    }

    /**
     * Clears the tile at a cell so a dug block is no longer drawn; the collision grid is changed
     * separately.
     */
    final void resetTile(int x, int y)
    {
        // Reset tile
        ftl.setCell(0, x, y, 0);
        
        // Invalidate screen image
        ftl.iBufReady = false;
    }

    /**
     * Advances all squirrels by one tick. It spawns squirrels that are due and lets each squirrel
     * touch actions and bonuses. It then runs the squirrel's animation and the effect of its end,
     * and finally moves it according to its state.
     */
    final void updateSquirrels()
    {
        // Update spawn frame
        if(spawnFrame < 6)
            spawnFrame++;
        else
            spawnFrame = 0;
        
        // Create squirrels
        if(squirrelsToCreate > 0)
        {
            // A new squirrel appears every 1000 to 2500 ms, 13 px right of and 27 px below the
            // spawn point.
            if(spawnDelay <= 0)
            {
                int x = spawnPosX + 13;
                int y = spawnPosY + 27;
                
                // Create squirrel
                int idx = getFreeSquirrelIdx();
                createSquirrel(idx, x, y);
                
                // Create effect
                createExplosion(x, y, 0xFFE559, 20);
                
                // Update squirrels to create
                squirrelsToCreate--;
                
                // Reset spawn delay
                spawnDelay = 1000 + getRandomUInt(4) * 500;
            }
            else
                spawnDelay -= 40;
        }
        
        // Update each squirrel
        for(int i = squirrelPosX.length - 1; i >= 0; i--)
        {
            if(squirrelPosX[i] != -1979)
            {
                final byte prevState = squirrelState[i];
                
                // Interact with actions
                interactWithActions(i);
    
                // Interact with bonuses
                interactWithBonuses(i);
                
                // State after the interactions, so a contact made this tick starts its animation
                // straight away.
                final byte state = squirrelState[i];
                
                // ANIMATION
                {
                    final byte width2 = sprSquirrelWidth2[i];
                    int animLength = 0;
                    
                    // Animation length in ticks for each state. States 1 and 3 have no case, so
                    // they keep 0 and finish at once.
                    switch(state)
                    {
                        case 0:
                            animLength = 8;
                            break;
                        
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 10:
                        case 14:
                            animLength = 4;
                            break;
                        
                        case 8:
                        case 13:
                            animLength = 8;
                            break;
                        
                        case 11:
                        case 12:
                            animLength = 12;
                            break;
                        
                        case 15:
                            animLength = 9;
                            break;
                            
                        case 16:
                            animLength = 8;
                    }
                    
                    // Animation iterations
                    if(squirrelAnimOffs[i] < animLength - 1)
                    {
                        // Dying states emit their particles on every animation tick.
                        squirrelAnimOffs[i]++;
                        
                        // Blood
                        if(squirrelState[i] == 9)
                            createBlood(squirrelPosXPx[i], squirrelPosYPx[i], 0xFF0000, 20);
                        
                        // Ash
                        if(squirrelState[i] == 10)
                            createAsh(squirrelPosXPx[i], squirrelPosYPx[i], 20);
                        
                        // Headless
                        if(squirrelState[i] == 11)
                            createBlood(squirrelPosXPx[i] + sprSquirrelWidth2[i] - 2, squirrelPosYPx[i] - sprSquirrelHeight[i] + 1, 0xFF0000, 5);
                        
                        // Acid
                        if(squirrelState[i] == 12)
                            createAcidSplash(squirrelPosXPx[i], squirrelPosYPx[i] + 2, 8);
                        
                        // Electrocution
                        if(squirrelState[i] == 13)
                            createElectricAsh(squirrelPosXPx[i], squirrelPosYPx[i], 10);
                        
                        // Blood splash
                        if(squirrelState[i] == 14)
                            createBloodSplash(squirrelPosXPx[i], squirrelPosYPx[i], 0xFF0000, 20);
                        
                        // Squirrel blood
                        if(squirrelState[i] == 15)
                            createBlood(squirrelPosXPx[i], squirrelPosYPx[i], 0xFF0000, 10);
                        
                        // Spiked
                        if(squirrelState[i] == 16)
                            createSpikesBlood(squirrelPosXPx[i], squirrelPosYPx[i], 0xFF0000, 5);
                    }
                    else
                    {
                        if(squirrelState[i] >= 9)
                        {
                            // Set out of bounds
                            squirrelPosX[i] = -1979;
                            
                            // Was selected, select another
                            if(squirrelSelected[i] == 1)
                            {
                                selectorToSelectedSquirrel();
                                invalidateSquirrelSelection();
                            }
                            
                            continue;
                        }
                        
                        // Reset animation
                        squirrelAnimOffs[i] = 0;
                        
                        // Bash
                        if(state == 8)
                        {
                            int x = squirrelPosXPx[i];
                            
                            if(squirrelDir[i] == 1)
                                x += 15;
                            
                            if(squirrelDir[i] == 0)
                                x -= 15;
                            
                            // Only when there is a block in front
                            byte blockBash = getCollision(x / 20, (squirrelPosYPx[i] + 2) / 20);
                            if(blockBash == 1 || blockBash == 2)
                                // Add bash effect
                                createAction(x, squirrelPosYPx[i] - 17, '$', squirrelDir[i]);
                            
                            // Change state
                            squirrelPState[i] = 0;
                            squirrelState[i]  = 0;
                            
                            // Set animation offset
                            squirrelAnimOffs[i] = 0;
                            
                            setSquirrelSpr(i);
                            
                            // Refresh status
                            if(selectedSquirrel == i)
                                refreshStatus = true;
                            
                            continue;
                        }
                        else if(state == 1)
                        {
                            int x = squirrelPosXPx[i] + 4;
                            
                            if(squirrelDir[i] == 0)
                                x = squirrelPosXPx[i] - 16;
                            
                            createAction(x, squirrelPosYPx[i] - 6, '#', squirrelDir[i]);
                            
                            // Change state
                            squirrelPState[i] = 0;
                            squirrelState[i]  = 0;
                            
                            // Set animation offset
                            squirrelAnimOffs[i] = 0;
                            
                            setSquirrelSpr(i);
                            
                            // Refresh status
                            if(selectedSquirrel == i)
                                refreshStatus = true;
                            
                            continue;
                        }
                        else if(state == 2)
                        {
                            int x = squirrelPosXPx[i] + 10 + 1;
                            
                            if(squirrelDir[i] == 0)
                                x = squirrelPosXPx[i] - 10 - 1;
                            
                            createAction(x, squirrelPosYPx[i] + 1, '\"', squirrelDir[i]);
                            
                            // Change state
                            squirrelPState[i] = 0;
                            squirrelState[i]  = 0;
                            
                            // Set animation offset
                            squirrelAnimOffs[i] = 0;
                            
                            changeSquirrelDirection(i);
                            setSquirrelSpr(i);
                            
                            // Refresh status
                            if(selectedSquirrel == i)
                                refreshStatus = true;
                            
                            continue;
                        }
                    }
                }
                
                if(squirrelState[i] == 9 || squirrelState[i] == 10 || squirrelState[i] == 14)
                    continue; // Dying squirrels don't move
                
                if(squirrelState[i] == 15)
                    squirrelSpdX[i] = 12;
                
                if(squirrelState[i] == 12)
                    squirrelSpdY[i] = 4;
                
                if(state == 8 || state == 2)
                    continue;
                
                // Horizontal digging through blocks
                if(state == 6)
                {
                    // Create sparkles effect
                    if(squirrelAnimOffs[i] == 0)
                        createSparkles(squirrelPosXPx[i] + (squirrelDir[i] == 1 ? sprSquirrelWidth2[i] : -sprSquirrelWidth2[i]), squirrelPosYPx[i], squirrelDir[i], 5);
                    
                    // Move forward
                    if(squirrelDir[i] == 0)
                        squirrelPosX[i]--;
                    else
                        squirrelPosX[i]++;
                    
                    // Convert to pixel coords
                    squirrelPosXPx[i] = squirrelPosX[i] >> 3;
                    
                    int x = squirrelPosXPx[i];
                    if(squirrelDir[i] == 1)
                        x += 10;
                    else
                        x -= 10;
                    
                    byte collX = getCollision(x / 20, squirrelPosYPx[i] / 20);
                    
                    // Stop digging
                    if(collX != 1)
                    {
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        // Step back
                        if(collX != 0)
                        {
                            if(squirrelDir[i] == 0)
                                squirrelPosXPx[i] += 24;
                            else
                                squirrelPosXPx[i] -= 24;
                            
                            squirrelPosX[i] = squirrelPosXPx[i] << 3;
                        }
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                    // Dig out block at its edge
                    else if(squirrelDir[i] == 0 && x % 20 == 0 || squirrelDir[i] == 1 && x % 20 == 19)
                    {
                        removeCollision(x / 20, squirrelPosYPx[i] / 20);
                        resetTile(x / 20, squirrelPosYPx[i] / 20);
                        
                        if(squirrelDir[i] == 0)
                        {
                            if(getCollision((x - 1) / 20, squirrelPosYPx[i] / 20) == 1)
                                squirrelPosXPx[i]--;
                        }
                        else if(getCollision((x + 1) / 20, squirrelPosYPx[i] / 20) == 1)
                            squirrelPosXPx[i]++;
                        
                        squirrelPosX[i] = squirrelPosXPx[i] << 3;
                    }
                }
                // DIG
                else if(state == 5)
                {
                    // Create dig effect
                    if(squirrelAnimOffs[i] == 0)
                        createDig(squirrelPosXPx[i], squirrelPosYPx[i] + sprSquirrelHeight[i] / 2, 5);
                    
                    // Move down
                    squirrelPosY[i] += 2;
                    
                    // Convert to pixel coords
                    squirrelPosYPx[i] = squirrelPosY[i] >> 3;
                    
                    if(squirrelPosYPx[i] > levelHeightPx)
                    {
                        // Remove squirrel
                        squirrelPosX[i] = -1979;
                    }
                    else
                    {
                        byte collY = getCollision(squirrelPosXPx[i] / 20, squirrelPosYPx[i] / 20);
                        
                        // Stop digging
                        if(collY != 1)
                        {
                            squirrelState[i] = 0;
                            setSquirrelSpr(i);
                            
                            // Refresh status
                            if(selectedSquirrel == i)
                                refreshStatus = true;
                        }
                        else
                        {
                            // Dig out block
                            if(squirrelPosYPx[i] % 20 == 19)
                            {
                                removeCollision(squirrelPosXPx[i] / 20, squirrelPosYPx[i] / 20);
                                resetTile(squirrelPosXPx[i] / 20, squirrelPosYPx[i] / 20);
                                
                                // Reset position
                                squirrelPosYPx[i] += 2;
                                squirrelPosY[i] = squirrelPosYPx[i] << 3;
                            }
                        }
                    }
                }
                // CLIMB
                else if(state == 4)
                {
                    squirrelPosY[i] -= 10;
                    
                    // Convert to pixel coords
                    squirrelPosYPx[i] = squirrelPosY[i] >> 3;
                    
                    byte collXUp = getCollision(squirrelPosXPx[i] / 20, (squirrelPosYPx[i] - sprSquirrelHeight[i]) / 20);
                    byte collXL	 = getCollision((squirrelPosXPx[i] - 20) / 20, (squirrelPosYPx[i] + sprSquirrelHeight[i] / 3) / 20);
                    byte collXR  = getCollision((squirrelPosXPx[i] + 20) / 20, (squirrelPosYPx[i] + sprSquirrelHeight[i] / 3) / 20);
                    
                    // Block above
                    if(collXUp == 1 || collXUp == 2)
                    {
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        squirrelVelX[i] = 16;
                        if(squirrelDir[i] == 0)
                            squirrelVelX[i] = -16;
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                    
                    // Left side is free
                    if(squirrelDir[i] == 0 && collXL == 0)
                    {
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        squirrelVelX[i] = -16;
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                    
                    // Right side is free
                    if(squirrelDir[i] == 1 && collXR == 0)
                    {
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        squirrelVelX[i] = 16;
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                }
                // CLIMB 2
                else if(state == 7)
                {
                    // Move down until the action's bottom
                    if(squirrelPosYPx[i] + 2 < actionY2[squirrelObject[i]])
                    {
                        squirrelPosY[i] += 10;
                        
                        // Convert to pixel coords
                        squirrelPosYPx[i] = squirrelPosY[i] >> 3;
                    }
                    else
                    {
                        // Back to normal
                        squirrelState[i] = 0;
                        setSquirrelSpr(i);
                        
                        // Refresh status
                        if(selectedSquirrel == i)
                            refreshStatus = true;
                    }
                }
                // Everything else
                else
                {
                    // Check if out of bounds
                    if( ((squirrelPosY[i] + squirrelSpdY[i]) >> 3) >= levelHeightPx)
                    {
                        // A step that lands on levelHeightPx or falls past it frees the slot.
                        squirrelPosX[i] = -1979;
                        continue;
                    }
                    
                    // Update position, checking collisions
                    setSquirrelPos(i, squirrelPosX[i] + squirrelVelX[i], squirrelPosY[i] + squirrelSpdY[i]);
                    
                    // Apply gravity while falling
                    if(!squirrelCollY[i])
                    {
                        if(squirrelSpdY[i] < 20)
                            squirrelSpdY[i] += 4;
                    }
                    // Squirrel collided, reset Y velocity
                    else
                    {
                        // Reset Y velocity, set Y position
                        squirrelSpdY[i] = 1;
                        squirrelVelX[i] = 0;
                        
                        setSquirrelPos(i, squirrelPosX[i] + squirrelSpdX[i], squirrelPosY[i], true);
                    }
                }
            }
        }
    }

    static final void paintSquirrels(Graphics g) {
        sprites[32].setFrame(spawnFrame / 2);
        sprites[32].setPosition(spawnPosX - scrollX, spawnPosY - scrollY);
        sprites[32].paint(g);
        for (int squirrel = squirrelPosX.length - 1; squirrel >= 0; squirrel--) {
            if (squirrelPosX[squirrel] != -1979) {
                int sx = squirrelPosXPx[squirrel] - sprSquirrelWidth2[squirrel], sy = squirrelPosYPx[squirrel]
                        - sprSquirrelHeight[squirrel];
                if (isVisible(sx, sy, sprSquirrelWidth[squirrel], sprSquirrelHeight[squirrel])) {

                    sx -= scrollX;
                    sy -= scrollY;
                    if (squirrelDir[squirrel] == 1) {
                        sprSquirrel[squirrel].setTransform(Sprite.TRANS_NONE);
                    } else {
                        sprSquirrel[squirrel].setTransform(Sprite.TRANS_MIRROR);
                    }
                    if (squirrelState[squirrel] == 2) {
                        sy += 9;
                    }
                    // animation frame rate depends on the squirrel's state
                    int param = squirrelAnimOffs[squirrel];
                    switch (squirrelState[squirrel]) {
                        case 11:
                            param /= 12;
                            break;
                        case 8:
                            param = 0;
                            break;
                        case 15:
                            param /= 3;
                            break;
                        case 10:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 2:
                        case 9:
                        case 14:
                        case 0:
                            param /= 2;
                            break;
                        case 12:
                            param /= 6;
                            break;
                        case 13:
                        case 16:
                            param /= 4;
                            break;
                    }
                    sprSquirrel[squirrel].setFrame(param);
                    sprSquirrel[squirrel].setPosition(sx, sy + 1);
                    sprSquirrel[squirrel].paint(g);
                    if (squirrelPState[squirrel] != 0) {
                        int px = squirrelPosXPx[squirrel] - scrollX, py = squirrelPosYPx[squirrel] - sprSquirrelHeight[squirrel]
                                - scrollY;
                        sprites[44].setFrame((int) squirrelPState[squirrel] - 1);
                        sprites[44].setPosition(px - 8, py - 16 - 2);
                        sprites[44].paint(g);
                    }
                    if (squirrelSelected[squirrel] == 1) {
                        g.setColor(0xFFFF00);
                        g.drawRect(
                                squirrelPosXPx[squirrel] - sprSquirrelWidth2[squirrel] - scrollX - 2,
                                squirrelPosYPx[squirrel] - sprSquirrelHeight[squirrel] - scrollY
                                        - 2,
                                sprSquirrelWidth[squirrel] + 4,
                                sprSquirrelHeight[squirrel] + 4);
                    }
                }
            }
        }
    }

    // a slot holding -1979 is unused
    static final int getFreeBonusIdx() {
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    static final int createBonus(int x, int y, int type, int count) {
        int idx = getFreeBonusIdx();
        if (idx == -1) {
            return -1;
        }
        bonusX[idx] = x;
        bonusY[idx] = y;
        bonusType[idx] = (char) type;
        bonusCount[idx] = (char) count;
        bonusBounce[idx] = getRandomByte(4);
        return idx;
    }


    /**
     * Record layout is a live-bonus count, then for each live bonus int x, int y, char type, byte
     * bounce, char count. loadBonuses reads in this same order.
     */
    static final void saveBonuses(DataOutputStream dos) {
        try {
            dos.writeInt(intsInArray(bonusX));
            for (int i = 0; i < 100; i++) {
                if (bonusX[i] != -1979) {
                    dos.writeInt(bonusX[i]);
                    dos.writeInt(bonusY[i]);
                    dos.writeChar(bonusType[i]);
                    dos.writeByte(bonusBounce[i]);
                    dos.writeChar(bonusCount[i]);
                }
            }
        } catch (Exception e) {
        }
    }

    static final void loadBonuses(DataInputStream dis) {
        try {
            resetIntsArray(bonusX);
            int count = dis.readInt();
            for (int i = 0; i < count; i++) {
                int idx = getFreeBonusIdx();
                bonusX[idx] = dis.readInt();
                bonusY[idx] = dis.readInt();
                bonusType[idx] = dis.readChar();
                bonusBounce[idx] = dis.readByte();
                bonusCount[idx] = dis.readChar();
            }
        } catch (Exception e) {
        }
    }

    final void interactWithBonuses(int squirrel) {
        int x = squirrelPosXPx[squirrel] - sprSquirrelWidth2[squirrel],
                y = squirrelPosYPx[squirrel] - sprSquirrelHeight[squirrel],
                w = sprSquirrelWidth[squirrel],
                h = sprSquirrelHeight[squirrel];
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] != -1979) {
                int dx = x + w - bonusX[i];
                if (dx < 0 || dx > w + 17) {
                    continue;
                }
                int dy = y + h - bonusY[i];
                if (dy < 0 || dy > h + 17) {
                    continue;
                }
                if (squirrelAbility[(int) bonusType[i]] < 0) {
                    squirrelAbility[(int) bonusType[i]] = 0;
                }
                squirrelAbility[(int) bonusType[i]] += bonusCount[i];
                refreshStatus = true;
                createExplosion(bonusX[i], bonusY[i], 0xF3E35D, 10);
                bonusX[i] = -1979;
            }
        }
    }

    final void updateBonuses() {
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] != -1979) {
                if (bonusBounce[i] < 4) {
                    bonusBounce[i]++;
                } else {
                    bonusBounce[i] = -4;
                }
            }
        }
    }

    static final void paintBonuses(Graphics g) {
        for (int i = bonusX.length - 1; i >= 0; i--) {
            if (bonusX[i] != -1979) {
                int yOfs = Math.abs(bonusBounce[i]), x = bonusX[i], y = bonusY[i] + yOfs;
                if (isVisible(x, y, 17, 16)) {
                    x -= scrollX;
                    y -= scrollY;
                    sprites[43].setFrame((int) bonusType[i]);
                    sprites[43].setPosition(x, y);
                    sprites[43].paint(g);
                }
            }
        }
    }

    static final void resetParticles() {
        resetIntsArray(partX);
        resetObjectsArray(partImage);
        garbageCollect();
    }

    static final int forceParticleIdx() {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] != -1979 && partSprite[i] == null) {
                partX[i] = -1979;
                return i;
            }
        }
        return -1;
    }

    static final int createParticle(int x, int y, int velX, int velY, int accX, int accY,
                                    int size, int col) {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] == -1979) {
                partX[i] = x;
                partY[i] = y;
                partVelX[i] = velX;
                partVelY[i] = velY;
                partAccX[i] = accX;
                partAccY[i] = accY;
                partSize[i] = size;
                partCol[i] = col;
                partLife[i] = 5 + getRandomUInt(5);
                partImage[i] = null;
                partSprite[i] = null;
                return i;
            }
        }
        return -1;
    }

    static final void updateParticles() {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] != -1979) {
                if (partLife[i] <= 0) {
                    partX[i] = -1979;
                    continue;
                }
                partLife[i]--;
                partX[i] += partVelX[i] / 10;
                partY[i] += partVelY[i] / 10;
                partVelX[i] += partAccX[i];
                partVelY[i] += partAccY[i];
            }
        }
    }

    static final void paintParticles(Graphics g) {
        for (int i = partX.length - 1; i >= 0; i--) {
            if (partX[i] != -1979) {
                int rS = partSize[i] / 2, yS = partY[i] - scrollY;
                if (partSprite[i] != null) {
                    partSprite[i].setPosition(partX[i] + rS - scrollX, yS + rS);
                    partSprite[i].setFrame(partFrame[i] / 2);
                    if (partFrame[i] < 3) {
                        partFrame[i]++;
                    } else {
                        partFrame[i] = 0;
                    }
                    partSprite[i].paint(g);
                } else if (partImage[i] != null) {
                    g.drawImage(partImage[i], partX[i] + rS - scrollX, yS + rS,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.setColor(partCol[i]);
                    g.fillRect(partX[i] - rS - scrollX, yS - rS, partSize[i], partSize[i]);
                }
            }
        }
    }

    static final int activeParticles() {
        return intsInArray(partX);
    }

    static final void createExplosion(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(4) * 8, velY = getRandomInt(4) * 8;
            createParticle(x, y, velX, velY, velX <= 0 ? -1 : 1, velY <= 0 ? -1 : 1,
                    2 + getRandomUInt(3), col);
        }
    }

    static final void createMineExplosion(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(4) * 5, velY = (getRandomInt(3) + 4) * 10,
                    idx = createParticle(x, y, velX, -velY, velX == 0 ? -1 : 0, 10,
                            2 + getRandomUInt(3), col);
            if (idx != -1) {
                partLife[idx] = 15 + getRandomUInt(5);
            }
        }
    }

    static final void createDig(int x, int y, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(20),
                    idx = createParticle(x, y - velY, velX * (velY / 3), -50,
                            velX <= 0 ? -getRandomUInt(2) : getRandomUInt(2), 10, 2 + getRandomUInt(3),
                            digColors[getRandomUInt(3)]);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final void createSparkles(int x, int y, int dir, int count) {
        for (; count > 0; --count) {
            int velX = getRandomUInt(5) * (dir == 0 ? 1 : -1), velY = getRandomUInt(20),
                    idx = createParticle(x, y - velY, velX * (velY / 3), -30,
                            velX <= 0 ? -getRandomUInt(2) : getRandomUInt(2), 7, 2 + getRandomUInt(3),
                            sparklesColors[getRandomUInt(3)]);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final void createBlood(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x, y - velY, velX * (velY / 4), -50, velX <= 0 ? -1 : 1, 10,
                            2 + getRandomUInt(3), col);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final void createBloodSplash(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x, y - velY, velX * (velY / 2), -20,
                            velX <= 0 ? -getRandomUInt(2) : getRandomUInt(2), 5, 2 + getRandomUInt(3),
                            col);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final void createAcidSplash(int x, int y, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x + getRandomInt(10), y - 2, velX * (velY / 2), -20,
                            velX <= 0 ? -getRandomUInt(2) : getRandomUInt(2), 5, 2 + getRandomUInt(3),
                            0x911F38);
            if (idx != -1) {
                partLife[idx] = 8 + getRandomUInt(5);
            }
        }
    }

    static final void createAsh(int x, int y, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x, y - velY, velX * (velY / 4), -50, velX <= 0 ? -1 : 1, 10,
                            2 + getRandomUInt(3), sparklesColors[getRandomUInt(3)]);
            if (idx != -1) {
                partLife[idx] = 10 + getRandomUInt(5);
            }
        }
    }

    static final void createElectricAsh(int x, int y, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x, y - velY, velX * (velY / 4), -30, velX <= 0 ? -1 : 1, 10,
                            2 + getRandomUInt(3), 0);
            if (idx != -1) {
                partLife[idx] = 8 + getRandomUInt(5);
            }
        }
    }

    static final void createSpikesBlood(int x, int y, int col, int count) {
        for (; count > 0; --count) {
            int velX = getRandomInt(5), velY = getRandomUInt(10),
                    idx = createParticle(x + velX, y - velY, velX * (velY / 4), -30, velX <= 0 ? -1 : 1,
                            10, 2 + getRandomUInt(3), col);
            if (idx != -1) {
                partLife[idx] = 7 + getRandomUInt(5);
            }
        }
    }

    public Game() {
        super(false);
        k.a(this);
        hashedStrings = new Hashtable();
        FONT_HEIGHT = selectedFont.getBaselinePosition() + 2;
        leftArrowOfs = 0;
        rightArrowOfs = 0;
        MAP_WIDTH = 240;
        MAP_HEIGHT = 106;
        WIDTH_MODULO = (240 - MAP_WIDTH) / 2;
        MAP_DSP_LINE = 0;
        semafor = true;
        musicPlayer = null;
        ftl = null;
        menuItems = null;
        ingameMenuItems = null;

        setFullScreenMode(true);
        initFont();
        selectedMenuItem = 1;
        prevSelectedMenuItem = 1;
        selectedOptionsMenuItem = 0;
        defaultSettings();
        loadSettings();

        sprMenuBorders = createSprite("/smb.png", 2, 1);
        sprMenuBordersWidth = sprMenuBorders.getWidth();
        sprMenuBordersHeight = sprMenuBorders.getHeight();
        sprMenuBordersHeight2 = sprMenuBordersHeight / 2;
        menuItems = new Vector();

        menuItems.addElement(getString(IDS_CONTINUE));
        menuItems.addElement(getString(IDS_NEW_GAME));
        menuItems.addElement(getString(IDS_INSTRUCTIONS));
        menuItems.addElement(getString(IDS_CREDITS));
        menuItems.addElement(getString(IDS_OPTIONS));

        menuItems.addElement(getString(IDS_QUIT));

        menuItemsCount = menuItems.size();
        ingameMenuItems = new Vector();
        ingameMenuItems.addElement(getString(IDS_CONTINUE));
        ingameMenuItems.addElement(getString(IDS_RESTART));
        ingameMenuItems.addElement(getString(IDS_OPTIONS));
        ingameMenuItems.addElement(getString(IDS_MAIN_MENU));
        ingameMenuItemsCount = ingameMenuItems.size();
        mode = 1;
        mode = 20;
        if (mode == 1) {
            mainThread = new Thread(this);
            mainThread.start();
        }
    }

    protected void showNotify() {
        repaint();
        serviceRepaints();
    }

    protected void hideNotify() {
        if (mode == 5) {
            ingameMenu();
        }
    }

    final void freeArray(Object[] array) {
        if (array == null) {
            return;
        }

        int arrayLength = array.length;

        for (int i = 0; i < arrayLength; ++i) {
            array[i] = null;
        }
    }

    final void newGame() {
        deleteSavedGame(RS_LOADSAVE);
        deleteSavedGame(RS_TMPSAVE);
        restartGame();
    }

    final void restartGame() {
        stopMusic();
        level = 0;
        playerScore = 0;
        refreshStatus = true;
        prepareGame();
    }

    final void prepareGame() {
        stopMusic();
        initGame();
        mode = 14;
        repaint();
        serviceRepaints();
        playMusic_LevelStarted();
        if (level < 6) {
            stringBuffer.setLength(0);
            stringBuffer.append("/");
            stringBuffer.append(level);
            stringBuffer.append(".d");
            prepareHintFromFile((stringBuffer.toString()), 160);
            hintVisible = true;
        }
    }

    final void mainMenu() {
        mode = 0;

        releaseLevel();
        releaseGameResources();
        gameStarted = canLoadGame(RS_LOADSAVE);
        selectedMenuItem = 0;
        if (selectedMenuItem == 0 && !gameStarted) {
            selectedMenuItem = 1;
        }

        playMusic_MainMenu();
        mode = 3;
        transitionFadeOut();
        repaint();
        serviceRepaints();
    }

    final void ingameMenu() {
        selectedMenuItem = 0;
        mode = 4;
    }

    public final Object[] resizeArray(Object[] array, int newSize) {
        Object[] tmp_array = new Object[newSize];
        System.arraycopy(array, 0, tmp_array, 0, array.length);
        array = tmp_array;
        tmp_array = null;
        return array;
    }

    static final int objectsInArray(Object[] array) {
        int count = 0, i, max = array.length;
        for (i = 0; i < max; i++) {
            if (array[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Retrieves a specific Object from an Object-array. It ignores slots with
     * nulls when going through the array.
     *
     * @param array  Object array to parse.
     * @param active object number to find.
     * @return object number object number in array.
     */
    static final Object objectInArray(Object array[], int active) {
        int activeCount = 0;
        for (int a = 0; a < array.length; a++) {
            if (array[a] != null) {
                if (activeCount == active) {
                    return array[a];
                }
                activeCount++;
            }
        }
        return null;
    }

    /**
     * Clears out an object array
     * Sets all values to null to signify an empty array.
     */
    static final void resetObjectsArray(Object[] array) {
        for (int a = 0; a < array.length; a++) {
            array[a] = null;
        }
    }

    /**
     * Adds an object to an array. Function goes through the array until it
     * encounters a null value and adds the new object there.
     *
     * @param array  Object array to add to.
     * @param object object to add to the array
     */
    static final void addObjectToArray(Object[] array, Object object) {
        for (int a = 0; a < array.length; a++) {
            if (array[a] == null) {
                array[a] = object;
                return;
            }
        }
    }

    /**
     * Checks if an object exists in an object array.
     *
     * @param array  Object array to check from.
     * @param object object to find.
     */
    static final boolean arrayContainsObject(Object[] array, Object object) {
        for (int a = 0; a < array.length; a++) {
            if (array[a] == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears out an int array.
     * Instead of using zeros we use -1979 as a sign of an empty slot.
     *
     * @param array int array to reset.
     */
    static final void resetIntsArray(int[] array) {
        for (int a = 0, l = array.length; a < l; a++) {
            array[a] = -1979;
        }
    }

    /**
     * Adds a value to an int array.
     * Inserts the value into the first position that has the value of -1979.
     *
     * @param array int array to add to.
     * @param value to be inserted into the array as a free slot is found.
     */
    static final void addIntToArray(int[] array, int value) {
        for (int a = 0, l = array.length; a < l; a++) {
            if (array[a] == -1979) {
                array[a] = value;
                return;
            }
        }
    }

    /**
     * Retrieves a specific integer from an int-array. It ignores slots with
     * nonqualifiers (-1979) when going through the array.
     *
     * @param array  int array to search from.
     * @param active indexed int to find.
     * @return integer value in array, or -1979 if not found.
     */
    static final int intInArray(int array[], int active) {
        int activeCount = 0;
        for (int a = 0, l = array.length; a < l; a++) {
            if (array[a] != -1979) {
                if (activeCount == active) {
                    return array[a];
                }
                activeCount++;
            }
        }
        return -1979;
    }

    /**
     * returns a number of valid integers in an array.
     *
     * @param array of ints to go through.
     */
    static final int intsInArray(int[] array) {
        int arrayCount = 0;
        for (int element : array) {
            if (element != -1979) {
                arrayCount++;
            }
        }
        return arrayCount;
    }

    /**
     * returns the number of specific array value occurences in a given array.
     *
     * @param array int array to go through.
     * @param val   int to find.
     */
    static final int countIntInArray(int[] array, int val) {
        int intCount = 0;
        for (int element : array) {
            if (element == val) {
                intCount++;
            }
        }
        return intCount;
    }

    /**
     * Looks for a value in a given array.
     *
     * @param array int array to search from.
     * @param val   integer to find in the array.
     * @return boolean
     */
    static final boolean arrayContainsInt(int[] array, int val) {
        for (int intValue : array) {
            if (intValue == val) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an int to an int array. Like addIntToArray, but skips values
     * already in the array.
     *
     * @param array  integer array to search from.
     * @param active to be added to the array, if not found already.
     */
    static final void addUniqueIntToArray(int[] array, int active) {
        if (!arrayContainsInt(array, active)) {
            addIntToArray(array, active);
        }
    }

    /**
     * Adds multiple integers to an array, skipping values already in it.
     *
     * @param activeArray  array to add to.
     * @param scrapedArray array of values to add.
     */
    static final void addUniqueIntsToArray(int[] activeArray, int[] scrapedArray) {
        int activeVar;
        for (int a = 0; a < scrapedArray.length; a++) {
            activeVar = scrapedArray[a];
            addUniqueIntToArray(activeArray, activeVar);
        }
    }

    /**
     * Swaps two values in an int array.
     *
     * @param array Int array to change
     * @param x  index of the first value.
     * @param y  index of the second value.
     */
    static final void swapIntArrayVals(int[] array, int x, int y) {
        int temp = array[x];
        array[x] = array[y];
        array[y] = temp;
    }

    /**
     * Prints the valid integers of an array, comma separated.
     *
     * @param array int array to print.
     */
    static final void printIntArray(int[] array) {
        int count = intsInArray(array);
        for (int a = 0; a < count; a++) {
            System.out.print(intInArray(array, a) + ",");
        }
        System.out.println("");
    }

    /**
     * Removes the last occurrence of a value from an int array by marking its
     * slot as empty (-1979).
     *
     * @param array int array to remove from.
     * @param val   value to remove.
     */
    static final void removeIntFromArray(int[] array, int val) {
        for (int a = array.length - 1; a >= 0; a--) {
            if (array[a] == val) {
                array[a] = -1979;
                return;
            }
        }
    }

    final void initLevel() {
        resetIntsArray(squirrelPosX);
        resetIntsArray(squirrelAbility);
        resetIntsArray(actionX);
        resetIntsArray(bonusX);
        selectedSquirrel = -1;

        resetParticles();

// Default background color, set before the level is loaded.

        backgroundColor = 0x021232;
        loadLevel(level);
// Default level time when the level defines none.
        if (levelTime == 0) {
            levelTime = (60 * 50) * 60;
        }
        fastTime = false;

        updateClifCollisions();

        selectorPosX = spawnPosX;
        selectorPosY = spawnPosY;

        scrollX = selectorPosX - (240 / 2);
        scrollY = selectorPosY - (320 / 2);

        checkLimitScrollValues();
        refreshStatus = true;
    }

    final void initGame() {
        initLevel();
        refreshStatus = true;
    }

    final void checkLimitScrollValues() {
        if (scrollX < 0){ 
            scrollX = 0; 
        }
        if (scrollY < 0){ 
            scrollY = 0; 
        }
        if ((scrollX + 240) > levelWidthPx) {
            scrollX = levelWidthPx - 240;
        }
        if ((scrollY + 286) > levelHeightPx) {
            scrollY = levelHeightPx - 286;
        }
    }

    final void checkLimitSelectorValues() {
        if (selectorPosX < 0){ 
            selectorPosX = 0; 
        }
        if (selectorPosY < 0){ 
            selectorPosY = 0; 
        }
        if (selectorPosX > levelWidthPx - imgSelectorWidth){ 
            selectorPosX = levelWidthPx - imgSelectorWidth; 
        }
        if (selectorPosY > levelHeightPx - imgSelectorHeight){ 
            selectorPosY = levelHeightPx - imgSelectorHeight; 
        }

        if (selectorPosX < scrollX) {
            scrollX = selectorPosX;
        }
        if (selectorPosX + imgSelectorWidth > scrollX + 240) {
            scrollX = (selectorPosX + imgSelectorWidth) - 240;
        }
        if (selectorPosY < scrollY) {
            scrollY = selectorPosY;
        }
        if (selectorPosY + imgSelectorHeight > scrollY + 286) {
            scrollY = (selectorPosY + imgSelectorHeight) - 286;
        }
    }

    final void updateLevel() {
        if (mode != 5) {
            return;
        }

        levelTime -= 40;
        if (levelTime < 0) {
            levelTime = 0;
            mode = 16; // Time ran out.
            levelDoneDelay = 250;
            playMusic_LevelFailed();
            repaint();
            return;
        }

        if ((getActiveSquirrels() == 0) && (squirrelsToCreate == 0) && (activeParticles() == 0)) {
            level++;
            mode = 6;
            levelDoneDelay = 250;
            playMusic_LevelCompleted();
            repaint();
            return;
        }
    }

    final void selectorToSelectedSquirrel() {
        selectorPosX = squirrelPosXPx[selectedSquirrel] - 13;
        selectorPosY = squirrelPosYPx[selectedSquirrel] - 26;
        checkLimitSelectorValues();
    }

    final void updateSelector() {
        if (mode != 5) {
            return;
        }

        selectorMovingLeft = (keyStates & LEFT_PRESSED) != 0;
        selectorMovingRight = (keyStates & RIGHT_PRESSED) != 0;
        selectorMovingUp = (keyStates & UP_PRESSED) != 0;
        selectorMovingDown = (keyStates & DOWN_PRESSED) != 0;
        selectorActivating = (keyStates & FIRE_PRESSED) != 0;

        if (selectedSquirrel != -1) {// A squirrel has been selected, check keys.

// Scroll the screen to follow the selected squirrel
            int screenEdgeStepRef = 120;  // horizontal distance kept around the squirrel
            int screenEdgeStepRefY = 160; // vertical distance kept around the squirrel

            int tc = 1;

            if (fastTime) {
                tc++;
            }

            if ((squirrelPosXPx[selectedSquirrel] - screenEdgeStepRef) < scrollX) {
                scrollX -= tc;
                if (squirrelDir[selectedSquirrel] == 0) {
                    if ((squirrelPosXPx[selectedSquirrel] - screenEdgeStepRef) < scrollX) {
                        scrollX--;
                    }
                }
            }
            if ((squirrelPosXPx[selectedSquirrel] + screenEdgeStepRef) > (scrollX + 240)) {
                scrollX += tc;
                if (squirrelDir[selectedSquirrel] == 1) {
                    if ((squirrelPosXPx[selectedSquirrel] + screenEdgeStepRef) > (scrollX + 240)) {
                        scrollX++;
                    }
                }
            }
            if ((squirrelPosYPx[selectedSquirrel] - screenEdgeStepRefY) < scrollY) {
                scrollY -= tc;
            }
            if (((squirrelPosYPx[selectedSquirrel] + sprSquirrelHeight[selectedSquirrel]
                    + (screenEdgeStepRefY)) > (scrollY + 320))) {
                scrollY += tc;
            }
            checkLimitScrollValues();

            if (key_num0) { // deselect, leaving the selector at the squirrel
                selectorToSelectedSquirrel();
                invalidateSquirrelSelection();
                invalidateKeys();
                return;
            }
            if (squirrelState[selectedSquirrel] != 0) {
                return;
            }
            if (squirrelPState[selectedSquirrel] != 0) {
                return;
            }

            if (key_num1) {
                if (squirrelAbility[0] > 0) {
                    squirrelAbility[0]--;
                    squirrelPState[selectedSquirrel] = 1;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num2) {
                if (squirrelAbility[1] > 0) {
                    squirrelAbility[1]--;
                    squirrelPState[selectedSquirrel] = 2;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num3) {
                if (squirrelAbility[2] > 0) {
                    squirrelAbility[2]--;
                    squirrelState[selectedSquirrel] = 8;
                    setSquirrelSpr(selectedSquirrel);
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num4) {
                if (squirrelAbility[3] > 0) {
                    squirrelAbility[3]--;
                    squirrelPState[selectedSquirrel] = 4;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num5) {
                if (squirrelAbility[4] > 0) {
                    squirrelAbility[4]--;
                    int tx = squirrelPosXPx[selectedSquirrel];

                    // Snap to the 20 pixel grid, then move half a cell
                    squirrelPosXPx[selectedSquirrel] = tx / 20;
                    squirrelPosXPx[selectedSquirrel] *= 20;
                    if (tx < squirrelPosXPx[selectedSquirrel]) {
                        squirrelPosXPx[selectedSquirrel] -= 10;
                    } else {
                        squirrelPosXPx[selectedSquirrel] += 10;
                    }

                    squirrelPosX[selectedSquirrel] = (squirrelPosXPx[selectedSquirrel]) << 3;

                    squirrelPosYPx[selectedSquirrel] += 2;
                    squirrelPosY[selectedSquirrel] = (squirrelPosYPx[selectedSquirrel]) << 3;

                    squirrelState[selectedSquirrel] = 5;

                    setSquirrelSpr(selectedSquirrel);

                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();

                    keyStates = 0;

                } else {
                    return;
                }
            }
            if (key_num6) {
                if (squirrelAbility[5] > 0) {
                    squirrelAbility[5]--;
                    squirrelPState[selectedSquirrel] = 6;
                    selectorToSelectedSquirrel();
                    invalidateSquirrelSelection();
                    keyStates = 0;

                } else {
                    return;
                }
            }
            invalidateKeys();
            return;
        }

// Move selector:
        checkLimitSelectorValues();

        if (selectorSpdX != 0) {
            selectorPosX += selectorSpdX;
            if (selectorPosX < 0) {
                selectorPosX = 0;
            }

            if (selectorPosX + imgSelectorWidth > levelWidthPx) {
                selectorPosX = levelWidthPx - imgSelectorWidth;
            }

            if (selectorSpdX < 0) {
                selectorSpdX++;
            } else {
                selectorSpdX--;
            }
        }
        if (selectorSpdY != 0) {
            selectorPosY += selectorSpdY;
            if (selectorPosY < 0) {
                selectorPosY = 0;
            }
            if (selectorPosY + imgSelectorHeight > levelHeightPx) {
                selectorPosY = levelHeightPx - imgSelectorHeight;
            }

            if (selectorSpdY < 0) {
                selectorSpdY++;
            } else {
                selectorSpdY--;
            }
        }

        int amplitude = 2;
        if (selectorMovingLeft && selectorSpdX > -6) {
            selectorSpdX -= amplitude;
        }
        if (selectorMovingRight && selectorSpdX < 6) {
            selectorSpdX += amplitude;
        }
        if (selectorMovingUp && selectorSpdY > -6) {
            selectorSpdY -= amplitude;
        }
        if (selectorMovingDown && selectorSpdY < 6) {
            selectorSpdY += amplitude;
        }
        if (selectorActivating) {
            int tmp = getSquirrelAtCursor();
            if (tmp != -1) {
                invalidateSquirrelSelection();
                squirrelSelected[tmp] = 1;
                refreshStatus = true;
                selectedSquirrel = tmp;
            }
            keyStates = 0;
            invalidateKeys();
        }
    }

    final void processGame() {
        if (hintVisible) {
            return; // the game is paused while a hint is visible
        }
        if (mode == 4) {
            return;
        }
        if (mode == 19) {
            return;
        }

        updateSelector();
        updateSquirrels();
        updateBonuses();
        updateActions();
        updateParticles();

        updateLevel();

        // Fast time runs the simulation twice per tick
        if (fastTime) {
            updateSquirrels();
            updateBonuses();
            updateActions();
            updateParticles();
            updateLevel();
        }
    }

}
