import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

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

  static Image img, imgEnding;

  static Enumeration e;

  static final StringBuffer stringBuffer = new StringBuffer();

  static Image[] resImage = new Image[52];    // Array for resource images
  static Sprite[] sprites = null;

  static Sprite sprMenuItems = null;
  static Sprite sprMenuItemsSelected = null;
  static int sprMenuItemWidth, sprMenuItemHeight;

  static Sprite sprOptionsItems = null;
  static int sprOptionsItemWidth, sprOptionsItemHeight;

  static Sprite sprMenuArrows = null;
  static int sprMenuArrowsWidth, sprMenuArrowsHeight;

  static Sprite sprMenuBorders = null;
  static int sprMenuBordersWidth, sprMenuBordersHeight, sprMenuBordersHeight2;

  static int imgSelectorWidth, imgSelectorHeight;

  static int foregroundTiles = -1;
  static int backgroundTiles = -1;

  static Image imgTilesForeground;
  static int imgTilesForegroundTileW, imgTilesForegroundTileH;

  static Image imgBackground;

  static int iResLoadMax = 0;
  static int iResLoadCur = 0;

  static int numberWidth, numberHeight;

  /**
   * Ids used as keys into the "/s.b" string file.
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
  
  Hashtable hashedStrings;

  static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * This only works because smallFont is declared above it; moved earlier, it would be null.
   */
  static Font selectedFont = smallFont;

  int FONT_HEIGHT;
  
  static final boolean useShadowedFont = true;

  static final String NUMBERS = "0123456789/:";
  
  // Game modes
  
  static int mode;
  static int modeDelay = 3000;

  private static long lastRun = 0L;
  
  Thread mainThread;
  
  static int gameKey = 9999;
  static int keyStates = 0;
  static int lastKeyStates = 0;
  static boolean keyDown = false;
  static int actualKeyCode = 0;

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
  
  static int menuArrowsBounce = 0;

  int leftArrowOfs;
  int rightArrowOfs;

  int MAP_WIDTH;
  int MAP_HEIGHT;
  int WIDTH_MODULO;
  int MAP_DSP_LINE;

  static int transitionMode = 0;
  static int transitionCounter = 0;
  
  boolean semafor;

  // Record stores

  static final String RS_SETTINGS = "A";
  static final String RS_LOADSAVE = "B";
  static final String RS_TMPSAVE  = "C";

  static RecordStore rsobj_settings = null;
  static RecordStore rsobj_loadsave = null;

  // PNG building

  static int[] crc_table;
  static int dataptr;
  static int crcfrom;
  static int pngsize;
  static byte[] data;
  static byte[] PNG_header = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0,
      8, 3, 0, 0, 0};
  static byte[] PNG_End = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};

  // CRC-32 lookup table
  static
  {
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

  static final Random randGenerator = new Random();

  // Music

  static boolean musicOn;
  static byte musicVol;
  private static int iMusicLoop;
  private Player musicPlayer;

  // Collisions

  static int collisionsWidth, collisionsHeight;
  static byte[][] collisions = null;
  static int[] modifiedCollisions = null;

  FTL ftl;

  // Hints

  static Vector hintLines;
  static int hintLinesOnPage;
  static int hintPage;
  static int hintPages;
  static boolean hintVisible = false;
  static int hintWidth = 220;
  static int hintHeight = 0;
  /**
   * Static fields initialise in text order, so hintWidth must stay declared above this line. With
   * a 240 px width this gives left 10 and right 230.
   */
  static int hintLeft = (240 - hintWidth) / 2;
  static int hintRight = hintLeft + hintWidth;
  static int hintTop = 0;
  static int hintBottom = 0;

  static int[] poiX = new int[30];
  static int[] poiY = new int[30];

  // Actions

  static int[] actionX = new int[80];
  static int[] actionY = new int[80];
  static int[] actionX1 = new int[80];
  static int[] actionY1 = new int[80];
  static int[] actionX2 = new int[80];
  static int[] actionY2 = new int[80];
  static byte[] actionDir = new byte[80];
  static char[] actionType = new char[80];
  static byte[] actionFrame = new byte[80];
  static byte[] actionSwitch = new byte[80];
  static byte[] actionObject = new byte[80];
  static byte[] actionState = new byte[80];
  static Sprite[] sprAction = new Sprite[80];
  static byte[] sprActionWidth = new byte[80];
  static byte[] sprActionHeight = new byte[80];

  // Squirrels

  static int[] squirrelPosX = new int[30];
  static int[] squirrelPosY = new int[30];
  static int[] squirrelPosXPx = new int[30];
  static int[] squirrelPosYPx = new int[30];
  static byte[] squirrelSpdX = new byte[30];
  static byte[] squirrelVelX = new byte[30];
  static byte[] squirrelSpdY = new byte[30];
  static int[] squirrelAnimOffs = new int[30];
  static byte[] squirrelDir = new byte[30];
  static int[] squirrelObject = new int[30];
  static byte[] squirrelState = new byte[30];
  static byte[] squirrelPState = new byte[30];
  static byte[] squirrelSelected = new byte[30];
  static boolean[] squirrelCollX = new boolean[30];
  static boolean[] squirrelCollY = new boolean[30];
  static byte[] sprSquirrelWidth = new byte[30];
  static byte[] sprSquirrelWidth2 = new byte[30];
  static byte[] sprSquirrelHeight = new byte[30];
  static Sprite[] sprSquirrel = new Sprite[30];
  static int selectedSquirrel;
  static int spawnPosX, spawnPosY;
  static int spawnDelay;
  static int spawnFrame;
  static int squirrelsToCreate;
  static int squirrelsToSave;
  /**
   * Six ability slots.
   */
  static int[] squirrelAbility = new int[6];

  // Bonuses

  static int[] bonusX = new int[100];
  static int[] bonusY = new int[100];
  static char[] bonusType = new char[100];
  static char[] bonusCount = new char[100];
  static byte[] bonusBounce = new byte[100];

  // Particles

  static int[] partX = new int[200];
  static int[] partY = new int[200];
  static int[] partY2 = new int[200];
  static int[] partVelX = new int[200];
  static int[] partVelY = new int[200];
  static int[] partAccX = new int[200];
  static int[] partAccY = new int[200];
  static int[] partCol = new int[200];
  static int[] partSize = new int[200];
  static int[] partLife = new int[200];
  static Image[] partImage = new Image[200];
  static int[] partFrame = new int[200];
  static Sprite[] partSprite = new Sprite[200];

  static final int[] digColors = {5847596, 12877883, 7490089};
  static final int[] sparklesColors = {589311, 6355455, 1486512};

  static boolean resourcesLoaded = false;
  static boolean gameStarted;

  // Selector

  static boolean selectorMovingLeft;
  static boolean selectorMovingRight;
  static boolean selectorMovingUp;
  static boolean selectorMovingDown;
  static boolean selectorActivating;
  static int selectorPosX, selectorPosY;
  static int selectorSpdX, selectorSpdY;

  static boolean fastTime;

  static int playerScore;

  // Level

  static int level;
  static int levelTime;
  static int levelWidth, levelHeight;
  static int levelWidthPx, levelHeightPx;

  static boolean refreshStatus;

  static int scrollX, scrollY;

  static int backgroundColor;

  // Menus

  static int selectedMenuItem;
  static int prevSelectedMenuItem;
  static int selectedOptionsMenuItem;
  private Vector menuItems;
  private Vector ingameMenuItems;
  static int menuItemsCount;
  static int ingameMenuItemsCount;

  int levelDoneDelay;
  
  /**
   * Repaints at once so the loading screen updates while the loading code is still running.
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
    // Drops the old image and collects first, so the old and new images are never held at the same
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
    loadSquirrelsRes();
    loadSquirrelsDeathsRes();
    
    // Foreground tiles are cut at 20 x 20 px.
    imgTilesForeground = createImage("/0");
    imgTilesForegroundTileW = 20;
    imgTilesForegroundTileH = 20;
    
    imgBackground = createImage("/b.png");
    
    imgSelectorWidth = 26;
    imgSelectorHeight = 26;    
  }

  final void releaseGameResources()
  {
    resetCollisions();
  }

  /**
   * sprites must already exist, so initSprites has to run before this. The raw images are nulled
   * once they are wrapped in sprites, so the Sprite holds the only reference. Because those slots
   * end up empty again, a second call re-reads "/s.p" instead of being skipped.
   */
  final void loadSquirrelsRes()
  {
    byte[] squirrelsPalette = readFile("s.pal", 0, 75);
    loadPackedResources(new int[]{2, 3, 4, 5, 6, 7, 8}, "/s.p", squirrelsPalette);
    
    sprites[2] = createSprite(resImage[2], 4, 1);
    sprites[3] = createSprite(resImage[3], 2, 1);
    sprites[4] = createSprite(resImage[4], 2, 1);
    sprites[5] = createSprite(resImage[5], 2, 1);
    sprites[6] = createSprite(resImage[6], 1, 1);
    sprites[7] = createSprite(resImage[7], 2, 1);
    sprites[8] = createSprite(resImage[8], 2, 1);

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
    byte[] deathsPalette = readFile("sd.pal", 0, 3 * 15);
    // The palette is read as 3 * 15 bytes; its length has to match what "/sd.p" expects.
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
    // Upper bound for the loading bar. loadResources adds 1 per image and loadPackedResources adds
    // its own step.
    iResLoadMax = 75;
    // Start menu music
    playMusic_MainMenu();

    // Load Graphics  

    loadResources(new int[]{50, 51, 33, 37, 38, 39});

    initSprites();

    // Treats image 50 as ten equal-width glyphs side by side. For example, an 80 px wide strip
    // gives 8 px per digit.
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
    // Sized to match resImage, so indices 0 to 51 are valid. Slots that are not filled here stay
    // null until the squirrel loaders fill them.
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

    // Fixed screen position for sprite 45; it assumes the 240 px wide layout used elsewhere.
    sprites[45].setPosition(204, 1);

    garbageCollect();
  }  
  
  /**
   * Looks up a text by its id in "/s.b". The file holds an int count followed by that many pairs
   * of UTF strings (id, then text). The scan is linear and reopens the file on every call. Returns
   * null when the id is absent or any read fails, because every Throwable is swallowed.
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
   * Reads each id from the resource file only once; later calls are served from the table.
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
    // Keeps the menu tune from restarting when it is already playing.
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
   * Draws a one-pixel shadow and then the text, and puts the caller's colour back afterwards. The
   * anchor is always left-top, whatever the caller's x and y mean.
   */
  static final void drawString(String string, int x, int y, Graphics g)
  {
    // Shadow one pixel below, then the text itself
    int color = 0;
    color = g.getColor();
    g.setColor(0x770B2C);
    g.drawString(string, x, y + 1, ANCHOR_LEFTTOP);
    g.setColor(color);
    g.drawString(string, x, y, ANCHOR_LEFTTOP);
  }
  
  final void drawCenterString(String string, int y, Graphics g, Canvas c)
  {
    // Centres the text inside the clip rectangle. For example, clip x 0, clip width 240 and a 100
    // px string give x = 70.
    final int x = g.getClipX() + (g.getClipWidth() - selectedFont.stringWidth(string)) / 2;
    drawString(string, x, y, g);
  }

  final void drawCenterString2(String string, int y, Graphics g, Canvas c)
  {
    // Centres between the clip's left edge and the canvas's right edge. With clip x 20, a 240 px
    // canvas and a 100 px string, x = 80.
    final int x = (g.getClipX() + c.getWidth() - selectedFont.stringWidth(string)) / 2;
    drawString(string, x, y, g);
  }
  
  final void drawLeftString(String string, int y, Graphics g, Canvas c)
  {
    final int x = g.getClipX() + 3;
    drawString(string, x, y, g);
  }

  final void drawLeftButton(String string, Graphics g, Canvas c)
  {
    // Places the label 3 px above the bottom of a 320 px tall screen. FONT_HEIGHT must be set
    // before this is called.
    drawLeftString(string, 320 - FONT_HEIGHT - 3, g, c);
  }
  
  final void drawRightString(String string, int y, Graphics g, Canvas c)
  {
    // Leaves a 3 px margin on the right edge of the clip.
    final int x = g.getClipX() + (g.getClipWidth() - selectedFont.stringWidth(string) - 3);
    drawString(string, x, y, g);
  }

  final void drawRightButton(String string, Graphics g, Canvas c)
  {
    drawRightString(string, 320 - FONT_HEIGHT - 3, g, c);
  }
}
