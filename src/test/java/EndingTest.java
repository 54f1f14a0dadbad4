/*
 * Plays the last two levels, starting from level 22, and checks that completing the final one
 * deletes save stores B and C, loads the ending image and text, and returns to the main menu on
 * fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Completing the last level deletes the saves and shows the ending. */
public class EndingTest extends Playing
{
  @Test
  public void completingLevel23DeletesTheSavesAndShowsTheEndingUntilFire() throws Exception
  {
    // the level after this one is the last
    Game.level = 22;
    // The level is changed during play, so completing this level moves on to 23.
    Emulator.leadIntoTheTrap();
    Emulator.waitFor(() -> Game.mode == 6, 60000);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14);
    assertEquals(23, Game.level);
    Emulator.play();
    // The wait for save B makes its deletion below meaningful.
    Emulator.waitFor(() -> Emulator.record("B") != null);
    Emulator.leadIntoTheTrap();
    Emulator.waitFor(() -> Game.mode == 6, 60000);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 15);
    assertNull(Emulator.record("B"));
    assertNull(Emulator.record("C"));
    assertEquals(240, Game.imgEnding.getWidth());
    assertTrue(Game.hintLines.contains("Well done!"));
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 3);
    assertEquals(1, Game.selectedMenuItem);
  }
}
