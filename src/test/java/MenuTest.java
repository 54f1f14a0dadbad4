import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 and 10: the main menu and the credits. */
public class MenuTest
{
  @BeforeClass
  public static void startUpToTheMainMenu() throws Exception
  {
    Emulator.toMainMenu();
  }

  @Test
  public void leftAndRightCycleTheItemsWrappingPastContinueWithoutASave() throws Exception
  {
    assertEquals(1, Game.selectedMenuItem);
    for (int item = 2; item <= 5; item++)
    {
      Emulator.press(Emulator.RIGHT);
      assertEquals(item, Game.selectedMenuItem);
    }
    Emulator.press(Emulator.RIGHT);
    assertEquals(1, Game.selectedMenuItem);
    Emulator.press(Emulator.LEFT);
    assertEquals(5, Game.selectedMenuItem);
    Emulator.press(Emulator.RIGHT);
    assertEquals(3, Game.mode);
  }

  @Test
  public void creditsShowTheirLinesAndTheLeftSoftKeyReturns() throws Exception
  {
    while (Game.selectedMenuItem != 3)
      Emulator.press(Emulator.RIGHT);
    Emulator.press(Emulator.FIRE);
    assertEquals(12, Game.mode);
    assertTrue(Game.hintLines.contains("Developed by"));
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(3, Game.mode);
  }
}
