/*
 * Drives the main menu from one start that all three tests share. Selection wraps between items 1
 * and 5, and the Credits and Instructions items open their screens and return to the menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu, the instructions and the credits. */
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
    // With memory storage freshly started there is no save, so selection starts at item 1 and item
    // 0 is never reached in either direction.
    assertEquals(1, Game.selectedMenuItem);
    for (int item = 2; item <= 5; item++)
    {
      final int next = item;
      Emulator.press(Emulator.RIGHT);
      Emulator.waitFor(() -> Game.selectedMenuItem == next);
    }
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 1);
    Emulator.press(Emulator.LEFT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 5);
    Emulator.press(Emulator.RIGHT);
    Emulator.waitFor(() -> Game.selectedMenuItem == 1);
    assertEquals(3, Game.mode);
  }

  @Test
  public void creditsShowTheirLinesAndTheLeftSoftKeyReturns() throws Exception
  {
    // menuItem steps right from wherever an earlier test left the selection, since all tests share
    // the start.
    Emulator.menuItem(3);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 12);
    assertTrue(Game.hintLines.contains("Developed by"));
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 3);
  }

  @Test
  public void instructionsShowInsDInPagesAndFireReturns() throws Exception
  {
    Emulator.menuItem(2);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 11);
    assertTrue(Game.hintLines.contains("#0 1: build a ledge"));
    // With two pages, each down and up press below turns exactly one page.
    assertEquals(2, Game.hintPages);
    Emulator.press(Emulator.DOWN);
    Emulator.waitFor(() -> Game.hintPage == 1);
    Emulator.press(Emulator.UP);
    Emulator.waitFor(() -> Game.hintPage == 0);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 3);
  }
}
