/*
 * Checks the in-game menu. Either soft key opens it and stops the level clock until Continue. The
 * game losing the screen to another displayable also opens it. Its items wrap from first to last
 * and back, and Restart reloads the same level with a full clock and no active squirrels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The in-game menu. Its Main menu item is tested with Continue, Options with the options. */
public class InGameMenuTest extends Playing
{
  @Test
  public void eitherSoftKeyOpensTheMenuWhichHoldsTheGameUntilContinue() throws Exception
  {
    for (int key : new int[] {Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT})
    {
      Emulator.press(key);
      Emulator.waitFor(() -> Game.mode == 4);
      assertEquals(0, Game.selectedMenuItem);
      // A 200 ms sleep spans several 40 ms game ticks, so an unchanged clock shows the game is
      // held.
      int time = Game.levelTime;
      Thread.sleep(200);
      assertEquals(time, Game.levelTime);
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> Game.mode == 5);
    }
  }

  @Test
  public void theMenuOpensWhenTheGameLosesTheScreen() throws Exception
  {
    Display display = Display.getDisplay(X.singleton);
    display.setCurrent(new Form(""));
    Emulator.waitFor(() -> Game.mode == 4);
    display.setCurrent(X.singleton.game);
    // Fire is pressed only once the game is current again, so the key goes to the game rather than
    // to the form.
    Emulator.waitFor(() -> display.getCurrent() == X.singleton.game);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 5);
  }

  @Test
  public void theItemsWrapAndRestartPlaysTheLevelAgain() throws Exception
  {
    int level = Game.level;
    // The clock must first fall below its 120000 start, so the later equality proves that Restart
    // reset it.
    Emulator.waitFor(() -> Game.levelTime < 120000);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    Emulator.press(Emulator.LEFT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 3);
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 0);
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 1);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14, 10000);
    assertEquals(level, Game.level);
    assertEquals(120000, Game.levelTime);
    assertEquals(0, Game.getActiveSquirrels());
  }
}
