import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 6: the in-game menu. Its Main menu item is tested with Continue, Options with the options. */
public class InGameMenuTest extends Playing
{
  @Test
  public void eitherSoftKeyOpensTheMenuWhichHoldsTheGameUntilContinue() throws Exception
  {
    for (int key : new int[] {Emulator.LEFT_SOFT, Emulator.RIGHT_SOFT})
    {
      Emulator.press(key);
      assertEquals(4, Game.mode);
      assertEquals(0, Game.selectedMenuItem);
      int time = Game.levelTime;
      Thread.sleep(200);
      assertEquals(time, Game.levelTime);
      Emulator.press(Emulator.FIRE);
      assertEquals(5, Game.mode);
    }
  }

  @Test
  public void theMenuOpensWhenTheGameLosesTheScreen() throws Exception
  {
    Display display = Display.getDisplay(X.singleton);
    display.setCurrent(new Form(""));
    Emulator.waitFor(() -> Game.mode == 4, 2000);
    display.setCurrent(X.singleton.game);
    Emulator.waitFor(() -> display.getCurrent() == X.singleton.game, 2000);
    Emulator.press(Emulator.FIRE);
    assertEquals(5, Game.mode);
  }

  @Test
  public void theItemsWrapAndRestartPlaysTheLevelAgain() throws Exception
  {
    int level = Game.level;
    Thread.sleep(300);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.press(Emulator.LEFT);
    assertEquals(3, Game.selectedMenuItem);
    Emulator.press(Emulator.RIGHT);
    assertEquals(0, Game.selectedMenuItem);
    Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14, 5000);
    assertEquals(level, Game.level);
    assertEquals(120000, Game.levelTime);
    assertEquals(0, Game.getActiveSquirrels());
  }
}
