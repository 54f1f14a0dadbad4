import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2, 9 and 10: the main menu, the instructions and the credits. */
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
    Emulator.menuItem(3);
    Emulator.press(Emulator.FIRE);
    assertEquals(12, Game.mode);
    assertTrue(Game.hintLines.contains("Developed by"));
    Emulator.press(Emulator.LEFT_SOFT);
    assertEquals(3, Game.mode);
  }

  @Test
  public void instructionsShowInsDInPagesAndFireReturns() throws Exception
  {
    Emulator.menuItem(2);
    Emulator.press(Emulator.FIRE);
    assertEquals(11, Game.mode);
    assertTrue(Game.hintLines.contains("#0 1: build a ledge"));
    assertEquals(2, Game.hintPages);
    Emulator.press(Emulator.DOWN);
    assertEquals(1, Game.hintPage);
    Emulator.press(Emulator.UP);
    assertEquals(0, Game.hintPage);
    Emulator.press(Emulator.FIRE);
    assertEquals(3, Game.mode);
  }
}
