import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts X in MicroEmulator's Headless host inside the test JVM and drives it the way the
 * emulator does: keys go through the display, so the game handles them in the event thread.
 */
class Emulator
{
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = Canvas.KEY_NUM5;
  static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;

  interface Condition
  {
    boolean holds() throws Exception;
  }

  /** Starts the MIDlet and waits for the music question. */
  static void start() throws Exception
  {
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "X"});
    waitFor(() -> Game.mode == 20, 10000);
  }

  /** Answers the music question with No and skips the splash, up to the main menu. */
  static void toMainMenu() throws Exception
  {
    start();
    press(RIGHT_SOFT);
    waitFor(() -> Game.mode == 1, 2000);
    press(FIRE);
    waitFor(() -> Game.mode == 3, 10000);
  }

  /** In the main menu, moves right to the given item. */
  static void menuItem(int item) throws Exception
  {
    for (int presses = 0; Game.selectedMenuItem != item; presses++)
    {
      if (presses == 6 || Game.mode != 3)
        throw new AssertionError("no item " + item + " in mode " + Game.mode);
      press(RIGHT);
    }
  }

  /** From the main menu, New game: waits for level 0 on "Press 5 to continue". */
  static void newGame() throws Exception
  {
    menuItem(1);
    press(FIRE);
    waitFor(() -> Game.mode == 14, 5000);
  }

  /** From "Press 5 to continue": starts play and closes the level's hint, if it has one. */
  static void play() throws Exception
  {
    press(FIRE);
    waitFor(() -> Game.mode == 5, 2000);
    if (Game.hintVisible)
      press(FIRE);
  }

  /** During play: Restart in the in-game menu, then play. */
  static void restart() throws Exception
  {
    press(LEFT_SOFT);
    press(RIGHT);
    press(FIRE);
    waitFor(() -> Game.mode == 14, 5000);
    play();
  }

  /**
   * Puts the selector over a squirrel walking on the floor and presses fire; returns the squirrel
   * selected, which may be a neighbour under the selector too, but one walking as well.
   */
  static int selectWalkingSquirrel() throws Exception
  {
    for (int tries = 0; tries < 5; tries++)
    {
      final int[] found = {-1};
      waitFor(() -> (found[0] = walkingSquirrel()) != -1, 5000);
      // among the squirrels in reach the game picks the one furthest right, so the selector aims
      // 10 pixels behind this one, out of reach of one walking ahead
      Game.selectorPosX = Game.squirrelPosXPx[found[0]] - 13 - 10;
      Game.selectorPosY = Game.squirrelPosYPx[found[0]] - 26;
      press(FIRE);
      int i = Game.selectedSquirrel;
      if (i != -1 && Game.squirrelState[i] == 0 && Game.squirrelPState[i] == 0)
        return i;
      if (i != -1)
        press(Canvas.KEY_NUM0);
    }
    throw new AssertionError("no walking squirrel selected");
  }

  /** A squirrel that stands on the floor with no ability started or queued, or -1. */
  static int walkingSquirrel()
  {
    for (int i = 0; i < 30; i++)
      if (Game.squirrelPosX[i] != -1979 && Game.squirrelState[i] == 0 && Game.squirrelPState[i] == 0
          && Game.squirrelSpdY[i] == 1 && Game.squirrelPosXPx[i] < 150)
        return i;
    return -1;
  }

  static void press(int key) throws Exception
  {
    hold(key, 120);
  }

  /** Holds a key for the given time; the game reads held keys on its 40 ms ticks. */
  static void hold(int key, long millis) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    Thread.sleep(millis);
    display.keyReleased(key);
    Thread.sleep(80);
  }

  static void waitFor(Condition condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** The first record of a store, or null when the store does not exist. */
  static DataInputStream record(String name) throws Exception
  {
    String[] names = RecordStore.listRecordStores();
    if (names == null || !java.util.Arrays.asList(names).contains(name))
      return null;
    RecordStore store = RecordStore.openRecordStore(name, false);
    try
    {
      return new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
    }
    finally
    {
      store.closeRecordStore();
    }
  }
}
