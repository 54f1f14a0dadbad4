import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: the options, from the main menu and in play. */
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
    assertEquals(8, Game.mode);
  }

  /** Picks the row: 0 music, 1 volume; the options remember the last one picked. */
  static void row(int row) throws Exception
  {
    if (Game.selectedOptionsMenuItem != row)
      Emulator.press(Emulator.DOWN);
    assertEquals(row, Game.selectedOptionsMenuItem);
  }

  @Test
  public void leftRightAndFireChangeMusicAndVolumeAndTheRightSoftKeySavesThem() throws Exception
  {
    openFromTheMainMenu();
    row(0);
    boolean music = Game.musicOn;
    int volume = Game.musicVol;
    Emulator.press(Emulator.RIGHT);
    assertEquals(!music, Game.musicOn);
    Emulator.press(Emulator.FIRE);
    assertEquals(music, Game.musicOn);
    Emulator.press(Emulator.LEFT);
    assertEquals(!music, Game.musicOn);
    row(1);
    Emulator.press(Emulator.RIGHT);
    assertEquals(volume + 5, Game.musicVol);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    assertEquals(volume - 5, Game.musicVol);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(3, Game.mode);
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
    assertEquals(1, Game.selectedOptionsMenuItem);
    Game.musicVol = 100;
    Emulator.press(Emulator.RIGHT);
    assertEquals(100, Game.musicVol);
    Game.musicVol = 0;
    Emulator.press(Emulator.LEFT);
    assertEquals(0, Game.musicVol);
    Emulator.press(Emulator.DOWN);
    assertEquals(0, Game.selectedOptionsMenuItem);
    Emulator.press(Emulator.LEFT_SOFT);
  }

  @Test
  public void theLeftSoftKeyRestoresWhatAHoldsFromBothMenus() throws Exception
  {
    openFromTheMainMenu();
    DataInputStream settings = Emulator.record("A");
    boolean music = settings.readBoolean();
    int volume = settings.readByte();
    row(0);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(3, Game.mode);
    assertEquals(music, Game.musicOn);

    Emulator.newGame();
    Emulator.play();
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.FIRE);
    assertEquals(19, Game.mode);
    row(1);
    Emulator.press(Emulator.LEFT);
    assertEquals(volume - 5, Game.musicVol);
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(4, Game.mode);
    assertEquals(volume, Game.musicVol);

    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.FIRE);
    assertEquals(19, Game.mode);
    row(0);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.RIGHT_SOFT);
    assertEquals(4, Game.mode);
    assertEquals(!music, Emulator.record("A").readBoolean());
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 3, 5000);
  }
}
