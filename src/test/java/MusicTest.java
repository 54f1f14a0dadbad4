import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 13: the tunes play while music is on, and nothing plays when it is off. There is no sound
 * device here, so a player that cannot open its line still counts as playing.
 */
public class MusicTest
{
  @Test
  public void tunesPlayWhileMusicIsOnAndNothingPlaysOnceItIsTurnedOff() throws Exception
  {
    Emulator.start();
    Emulator.press(Emulator.LEFT_SOFT);
    assertTrue(Emulator.record("A").readBoolean());
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 3, 10000);
    assertTrue(X.singleton.game.musicPlaying());
    Emulator.newGame();
    assertTrue(X.singleton.game.musicPlaying());
    Emulator.play();
    // in-game options: music off stops the tune
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.FIRE);
    Emulator.press(Emulator.FIRE);
    assertFalse(Game.musicOn);
    assertFalse(X.singleton.game.musicPlaying());
    Emulator.press(Emulator.RIGHT_SOFT);
    // restarting the level plays no start tune
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14, 5000);
    assertFalse(X.singleton.game.musicPlaying());
  }
}
