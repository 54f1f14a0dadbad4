import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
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
    // Runs the host in this JVM with the system class loader, so the tests read the same Game
    // statics the MIDlet uses. The record stores are kept in memory, and the 240 by 320 screen is
    // the one the tests' pixel numbers assume.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320", "X"});
    waitFor(() -> Game.mode == 20, 10000);
  }

  /** Answers the music question with No and skips the splash, up to the main menu. */
  static void toMainMenu() throws Exception
  {
    start();
    // The right soft key answers No.
    press(RIGHT_SOFT);
    waitFor(() -> Game.mode == 1);
    press(FIRE);
    waitFor(() -> Game.mode == 3, 10000);
  }

  /** In the main menu, moves right to the given item. */
  static void menuItem(int item) throws Exception
  {
    for (int presses = 0; Game.selectedMenuItem != item; presses++)
    {
      // Six presses go round every item, so by then the item is not offered. Leaving mode 3 also
      // ends the search.
      if (presses == 6 || Game.mode != 3)
        throw new AssertionError("no item " + item + " in mode " + Game.mode);
      // Each press is waited on before the next one, so the count keeps pace with what the display
      // has handled.
      final int shown = Game.selectedMenuItem;
      press(RIGHT);
      waitFor(() -> Game.selectedMenuItem != shown);
    }
  }

  /** From the main menu, New game: waits for level 0 on "Press 5 to continue". */
  static void newGame() throws Exception
  {
    menuItem(1);
    press(FIRE);
    waitFor(() -> Game.mode == 14, 10000);
  }

  /** From "Press 5 to continue": starts play and closes the level's hint, if it has one. */
  static void play() throws Exception
  {
    press(FIRE);
    waitFor(() -> Game.mode == 5);
    // Not every level has a hint.
    if (Game.hintVisible)
    {
      press(FIRE);
      waitFor(() -> !Game.hintVisible);
    }
  }

  /** During play: Restart in the in-game menu, then play. */
  static void restart() throws Exception
  {
    press(LEFT_SOFT);
    waitFor(() -> Game.mode == 4);
    press(RIGHT);
    waitFor(() -> Game.selectedMenuItem == 1);
    press(FIRE);
    waitFor(() -> Game.mode == 14, 10000);
    play();
  }

  /**
   * Puts the selector over a squirrel that walks and selects it; returns the squirrel selected,
   * which may be a neighbour under the selector too, but one that walks as well.
   */
  static int selectWalkingSquirrel() throws Exception
  {
    // Another squirrel under the selector may be selected instead. If that one does not walk, key
    // 0 deselects it and another try is made.
    for (int tries = 0; tries < 5; tries++)
    {
      final int[] found = {-1};
      waitFor(() -> (found[0] = walkingSquirrel()) != -1, 5000);
      int i = select(found[0]);
      if (walks(i))
        return i;
      holdUntil(Canvas.KEY_NUM0, () -> Game.selectedSquirrel == -1);
    }
    throw new AssertionError("no walking squirrel selected");
  }

  /** Puts the selector over the squirrel and holds fire until a squirrel is selected; returns it. */
  static int select(int squirrel) throws Exception
  {
    // Places the selector so that x + 13 and y + 26 fall on the squirrel's pixel position.
    Game.selectorPosX = Game.squirrelPosXPx[squirrel] - 13;
    Game.selectorPosY = Game.squirrelPosYPx[squirrel] - 26;
    holdUntil(FIRE, () -> Game.selectedSquirrel != -1);
    return Game.selectedSquirrel;
  }

  /** Gives the selected squirrel the ability of the key (1-6), which lets the squirrel go. */
  static void give(int key) throws Exception
  {
    // The key is held because play reads held keys on its ticks. The squirrel being let go shows
    // the ability was taken.
    holdUntil(key, () -> Game.selectedSquirrel == -1);
  }

  /**
   * In play, turns on fast time and leads the squirrels into the trap: where a wall of soft ground
   * and a gap stand before it, one squirrel gets a moving platform for the gap and another digs
   * through the wall.
   */
  static void leadIntoTheTrap() throws Exception
  {
    press('*');
    waitFor(() -> Game.fastTime);
    // Only a level with the soft wall at column 8, row 14 needs the two abilities; other levels
    // get fast time only.
    if (Game.collisions[8][14] == 1)
    {
      selectWalkingSquirrel();
      give(Canvas.KEY_NUM2);
      selectWalkingSquirrel();
      give(Canvas.KEY_NUM6);
    }
  }

  /** The slot of the first action of the type, or -1. */
  static int action(int type)
  {
    for (int i = 0; i < Game.actionX.length; i++)
      if (Game.actionX[i] != -1979 && Game.actionType[i] == type)
        return i;
    return -1;
  }

  /** A squirrel that walks, or -1. */
  static int walkingSquirrel()
  {
    for (int i = 0; i < 30; i++)
      if (walks(i))
        return i;
    return -1;
  }

  /**
   * Whether the squirrel walks right on the floor, well before the wall of a level that has one,
   * with no ability started or queued.
   */
  static boolean walks(int i)
  {
    // The check x < 120 keeps the squirrel short of the wall in column 8, which starts at x 160.
    return Game.squirrelPosX[i] != -1979 && Game.squirrelState[i] == 0 && Game.squirrelPState[i] == 0
        && Game.squirrelSpdY[i] == 1 && Game.squirrelDir[i] == 1 && Game.squirrelPosXPx[i] < 120;
  }

  /** Presses a key for 120 ms, for keys the display handles as they come (menus, `*`). */
  static void press(int key) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    // The key goes through the display, so the game sees it in its event thread. It is held 120
    // ms, and the 80 ms pause keeps presses apart.
    display.keyPressed(key);
    Thread.sleep(120);
    display.keyReleased(key);
    Thread.sleep(80);
  }

  /**
   * Holds a key until its effect shows: in play the game reads held keys on its 40 ms ticks,
   * which a busy machine can hold back.
   */
  static void holdUntil(int key, Condition effect) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    try
    {
      // The key is released even when the wait times out, so a failing test leaves no key down.
      waitFor(effect);
    }
    finally
    {
      display.keyReleased(key);
    }
  }

  /**
   * Holds a key that is to change nothing in play until the display has handled it and the game
   * has run a tick with it held.
   */
  static void holdThroughATick(int key) throws Exception
  {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    final boolean[] handled = {false};
    // This runnable serves as a marker: it runs only after the display has dealt with the press
    // queued before it.
    Display.getDisplay(X.singleton).callSerially(() -> handled[0] = true);
    waitFor(() -> handled[0]);
    // the tick under way may have read the keys already; the clock drops 40 or 80 a tick
    final int time = Game.levelTime;
    // A drop of 120 needs at least two ticks at 80, or three at 40, so at least one whole tick ran
    // with the key down.
    waitFor(() -> Game.levelTime <= time - 120);
    display.keyReleased(key);
  }

  static void waitFor(Condition condition) throws Exception
  {
    waitFor(condition, 5000);
  }

  static void waitFor(Condition condition, long millis) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds())
    {
      // The deadline is checked only after the condition, so a condition that holds at the
      // deadline still passes. The condition is polled every 20 ms.
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  /** The first record of a store, or null when the store does not exist or holds none yet. */
  static DataInputStream record(String name) throws Exception
  {
    String[] names = RecordStore.listRecordStores();
    // Opening a missing store without create throws, so the store's name is looked up first.
    if (names == null || !java.util.Arrays.asList(names).contains(name))
      return null;
    RecordStore store = RecordStore.openRecordStore(name, false);
    try
    {
      if (store.getNumRecords() == 0)
        return null;
      // Reads the first record in enumeration order into memory, before the store is closed.
      return new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
    }
    finally
    {
      store.closeRecordStore();
    }
  }
}
