import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

/** The music question, the splash and the loading screen lead to the main menu. */
public class StartTest
{
  @Test
  public void theMusicAnswerIsStoredThenSplashAndLoadingLeadToTheMenu() throws Exception
  {
    Emulator.start();
    Emulator.press(Emulator.RIGHT_SOFT);
    Emulator.waitFor(() -> Game.mode == 1);
    // The right soft key answered the music question; record A stores that answer first, as false.
    DataInputStream settings = Emulator.record("A");
    assertFalse(settings.readBoolean());
    assertEquals(40, settings.readByte());
    Emulator.press(Emulator.FIRE);
    // fire skips the splash's three seconds
    Emulator.waitFor(() -> Game.mode == 3, 2900);
    assertTrue(Game.resourcesLoaded);
    assertTrue(Game.iResLoadCur > 0);
  }
}
