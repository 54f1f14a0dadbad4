import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 and 4: a new game, and playing a level. */
public class PlayTest
{
  @BeforeClass
  public static void startANewGame() throws Exception
  {
    Emulator.toMainMenu();
  }

  @Before
  public void playLevelZeroAfresh() throws Exception
  {
    if (Game.mode == 3)
      Emulator.newGame();
    if (Game.mode == 14)
      Emulator.play();
    else
      Emulator.restart();
  }

  @Test
  public void directionsMoveTheSelectorAndTheViewFollows() throws Exception
  {
    int x = Game.selectorPosX;
    int y = Game.selectorPosY;
    Emulator.hold(Emulator.RIGHT, 1500);
    Emulator.waitFor(() -> Game.selectorSpdX == 0, 1000);
    Thread.sleep(100);
    assertTrue(Game.selectorPosX > x + 150);
    assertTrue(Game.scrollX > 0);
    assertEquals(Game.selectorPosX + Game.imgSelectorWidth, Game.scrollX + 240);
    x = Game.selectorPosX;
    Emulator.hold(Canvas.KEY_NUM7, 300);
    assertTrue(Game.selectorPosX < x);
    assertTrue(Game.selectorPosY > y);
  }

  @Test
  public void fireSelectsTheSquirrelUnderTheSelectorOnlyAndZeroDeselects() throws Exception
  {
    final int i = Emulator.selectWalkingSquirrel();
    assertEquals(1, Game.squirrelSelected[i]);
    assertTrue(Math.abs(Game.selectorPosX + 13 - Game.squirrelPosXPx[i]) <= 26 + 8);
    Emulator.press(Canvas.KEY_NUM0);
    assertEquals(-1, Game.selectedSquirrel);
    assertEquals(0, Game.squirrelSelected[i]);
    // the selector was left on the squirrel; moved away from it, fire selects nothing
    Game.selectorPosY -= 100;
    Emulator.press(Emulator.FIRE);
    assertEquals(-1, Game.selectedSquirrel);
  }

  @Test
  public void eachAbilityKeySpendsAChargeAndStartsOrQueuesItsAbility() throws Exception
  {
    // key: state or queued state it gives a walking squirrel
    int[][] rounds = {{Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM4}, {Canvas.KEY_NUM6, Canvas.KEY_NUM3, Canvas.KEY_NUM5}};
    for (int[] keys : rounds)
    {
      for (int key : keys)
      {
        int ability = key - Canvas.KEY_NUM1;
        int charges = Game.squirrelAbility[ability];
        int i = Emulator.selectWalkingSquirrel();
        Emulator.press(key);
        assertEquals(charges - 1, Game.squirrelAbility[ability]);
        assertEquals(-1, Game.selectedSquirrel);
        if (key == Canvas.KEY_NUM3)
          assertEquals(8, Game.squirrelState[i]);
        else if (key == Canvas.KEY_NUM5)
          assertEquals(5, Game.squirrelState[i]);
        else
          assertEquals(ability + 1, Game.squirrelPState[i]);
      }
      Emulator.restart();
    }
  }

  @Test
  public void anAbilityWithoutChargesLeavesTheSquirrelAsItIs() throws Exception
  {
    Game.squirrelAbility[0] = 0;
    int i = Emulator.selectWalkingSquirrel();
    Emulator.press(Canvas.KEY_NUM1);
    assertEquals(0, Game.squirrelAbility[0]);
    assertEquals(0, Game.squirrelPState[i]);
    assertEquals(i, Game.selectedSquirrel);
  }

  @Test
  public void diggingDownRemovesTheDiggableGroundUnderTheSquirrel() throws Exception
  {
    Emulator.press('*');
    int i = Emulator.selectWalkingSquirrel();
    Emulator.press(Canvas.KEY_NUM5);
    int x = Game.squirrelPosXPx[i] / 20;
    assertEquals(1, Game.collisions[x][15]);
    Emulator.waitFor(() -> Game.squirrelState[i] == 0, 10000);
    assertEquals(0, Game.collisions[x][15]);
    assertEquals(0, Game.collisions[x][16]);
    // solid ground stops it
    assertEquals(2, Game.collisions[x][17]);
  }

  @Test
  public void aSquirrelWalkingOverABonusAddsItsCharges() throws Exception
  {
    int charges = Game.squirrelAbility[0];
    Emulator.press('*');
    Emulator.waitFor(() -> Game.intsInArray(Game.bonusX) == 0, 10000);
    assertEquals(charges + 2, Game.squirrelAbility[0]);
  }

  @Test
  public void starTogglesFastTimeWhichRunsTheClockTwiceAsFast() throws Exception
  {
    int before = Game.levelTime;
    Thread.sleep(1000);
    int normal = before - Game.levelTime;
    Emulator.press('*');
    assertTrue(Game.fastTime);
    before = Game.levelTime;
    Thread.sleep(1000);
    int fast = before - Game.levelTime;
    assertTrue(normal + " then " + fast, fast > normal * 3 / 2);
    Emulator.press('*');
    assertFalse(Game.fastTime);
  }
}
