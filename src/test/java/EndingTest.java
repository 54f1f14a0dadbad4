import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: completing the last level deletes the saves and shows the ending. */
public class EndingTest extends Playing
{
  @Test
  public void completingLevel23DeletesTheSavesAndShowsTheEndingUntilFire() throws Exception
  {
    // the level after this one is the last
    Game.level = 22;
    Emulator.press('*');
    Emulator.waitFor(() -> Game.mode == 6, 30000);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14, 5000);
    assertEquals(23, Game.level);
    Emulator.play();
    assertNotNull(Emulator.record("B"));
    Emulator.press('*');
    Emulator.waitFor(() -> Game.mode == 6, 30000);
    Emulator.press(Emulator.FIRE);
    assertEquals(15, Game.mode);
    assertNull(Emulator.record("B"));
    assertNull(Emulator.record("C"));
    assertEquals(240, Game.imgEnding.getWidth());
    assertTrue(Game.hintLines.contains("Well done!"));
    Emulator.press(Emulator.FIRE);
    assertEquals(3, Game.mode);
    assertEquals(1, Game.selectedMenuItem);
  }
}
