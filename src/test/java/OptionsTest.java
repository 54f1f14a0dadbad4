/*
 * Exercises the options screen from the main menu and from the in-game menu. Left, right and fire
 * toggle music on row 0 and step the volume by 5 on row 1. The right soft key writes both to store
 * A as a boolean then a byte, while the left soft key puts back the stored values. All tests share
 * one start, so each reads the current values instead of assuming defaults.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The options, from the main menu and in play. */
public class OptionsTest
{
  @BeforeClass
  public static void startUpToTheMainMenu() throws Exception
  {
    Emulator.toMainMenu();
  }

  static void openFromTheMainMenu() throws Exception
  {
    Emulator.menuItem(4);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 8);
  }

  /** Picks the row: 0 music, 1 volume; the options remember the last one picked. */
  static void row(final int row) throws Exception
  {
    // A single down press is enough because down wraps between the two rows, moving from either
    // row to the other.
    if (Game.selectedOptionsMenuItem != row)
      Emulator.press(Emulator.DOWN);
    Emulator.waitFor(() -> Game.selectedOptionsMenuItem == row);
  }

  @Test
  public void leftRightAndFireChangeMusicAndVolumeAndTheRightSoftKeySavesThem() throws Exception
  {
    openFromTheMainMenu();
    row(0);
    // The values are captured rather than assumed, since an earlier test may have changed and
    // saved them.
    final boolean music = Game.musicOn;
    final int volume = Game.musicVol;
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Game.musicOn == !music);
    // Fire toggles music just as left and right do, so the three presses end at the opposite of
    // the start.
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.musicOn == music);
    Emulator.press(Emulator.LEFT);
    Emulator.waitFor(() -> Game.musicOn == !music);
    row(1);
    Emulator.press(Emulator.RIGHT);
    // This relies on the starting volume being at least 5 from both 0 and 100, so neither step is
    // clamped.
    Emulator.waitFor(() -> Game.musicVol == volume + 5);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    Emulator.waitFor(() -> Game.musicVol == volume - 5);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor(() -> Game.mode == 3);
    DataInputStream settings = Emulator.record("A");
    assertEquals(!music, settings.readBoolean());
    assertEquals(volume - 5, settings.readByte());
  }

  @Test
  public void upAndDownWrapAndTheVolumeStaysWithin0And100() throws Exception
  {
    openFromTheMainMenu();
    row(0);
    Emulator.press(Emulator.UP);
    Emulator.waitFor(() -> Game.selectedOptionsMenuItem == 1);
    // right stays at 100, so left then gives 95; left stays at 0, so right then gives 5
    Game.musicVol = 100;
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.LEFT);
    Emulator.waitFor(() -> Game.musicVol == 95);
    Game.musicVol = 0;
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Game.musicVol == 5);
    Emulator.press(Emulator.DOWN);
    Emulator.waitFor(() -> Game.selectedOptionsMenuItem == 0);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 3);
  }

  @Test
  public void theLeftSoftKeyRestoresWhatAHoldsFromBothMenus() throws Exception
  {
    openFromTheMainMenu();
    // The stored values, not the current fields, are the reference, because the left soft key
    // restores from A.
    DataInputStream settings = Emulator.record("A");
    final boolean music = settings.readBoolean();
    final int volume = settings.readByte();
    row(0);
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Game.musicOn == !music);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 3);
    assertEquals(music, Game.musicOn);

    // The game is now in play, so options are reached as in-game item 2, two steps right from
    // Continue.
    Emulator.newGame();
    Emulator.play();
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 2);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 19);
    row(1);
    Emulator.press(Emulator.LEFT);
    Emulator.waitFor(() -> Game.musicVol == volume - 5);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    assertEquals(volume, Game.musicVol);

    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 5);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    // Two presses left from Continue also land on item 2, since the in-game items wrap over four
    // entries.
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 2);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 19);
    row(0);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.musicOn == !music);
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    // The right soft key saves to A from the in-game options as well.
    assertEquals(!music, Emulator.record("A").readBoolean());
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 5);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    // One press left from Continue reaches item 3, leaving the shared start back at the main menu.
    Emulator.press(Emulator.LEFT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 3);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 3);
  }
}
