import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The tunes play while music is on, and nothing plays when it is off. There is no sound
 * device here, so a player that cannot open its line still counts as playing.
 */
public class MusicTest
{
  @Test
  public void tunesPlayWhileMusicIsOnAndNothingPlaysOnceItIsTurnedOff() throws Exception
  {
    Emulator.start();
    // The left soft key answers Yes, and the answer is saved at once as the first boolean of "A".
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 1);
    assertTrue(Emulator.record("A").readBoolean());
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 3, 10000);
    assertTrue(X.singleton.game.musicPlaying());
    Emulator.newGame();
    // the level start tune begins once the level shows
    Emulator.waitFor(() -> X.singleton.game.musicPlaying());
    Emulator.play();
    // in-game options: music off stops the tune
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    // Two lefts from Continue go from 0 to 3 to 2, which is Options.
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.LEFT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 2);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 19);
    Emulator.press(Emulator.FIRE);
    // Fire toggles the music row, and turning music off stops the tune at once, before anything is
    // saved.
    Emulator.waitFor(() -> !Game.musicOn && !X.singleton.game.musicPlaying());
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    // restarting the level plays no start tune; the hint shows once the level is prepared
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 1);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14 && Game.hintVisible, 10000);
    // This is checked after the hint shows, by which time a start tune would already be playing.
    assertFalse(X.singleton.game.musicPlaying());
  }
}
