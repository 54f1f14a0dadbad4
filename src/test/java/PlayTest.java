import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new game, and playing a level. */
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
    // The class shares one game: the first test starts level 0 from the main menu, and later tests
    // restart it from play.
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
    final int x = Game.selectorPosX;
    final int y = Game.selectorPosY;
    Emulator.holdUntil(Emulator.RIGHT, () -> Game.scrollX > 0);
    // once the selector stops, the view has it at its right edge
    Emulator.waitFor(() -> Game.selectorSpdX == 0 && Game.selectorPosX + Game.imgSelectorWidth == Game.scrollX + 240);
    assertTrue(Game.selectorPosX > x + 150);
    final int right = Game.selectorPosX;
    // Key 7 must move the selector left and down at once.
    Emulator.holdUntil(Canvas.KEY_NUM7, () -> Game.selectorPosX < right && Game.selectorPosY > y);
  }

  @Test
  public void fireSelectsTheSquirrelUnderTheSelectorOnlyAndZeroDeselects() throws Exception
  {
    // of two squirrels in its reach, the one nearer the selector's centre is selected, though the
    // other stands right of it
    final int[] two = new int[2];
    // Needs two standing squirrels. They are then moved while the menu holds the game.
    Emulator.waitFor(() -> {
      int n = 0;
      for (int s = 0; s < 30 && n < 2; s++)
        if (Game.squirrelPosX[s] != -1979 && Game.squirrelState[s] == 0 && Game.squirrelSpdY[s] == 1)
          two[n++] = s;
      return n == 2;
    }, 10000);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    for (int n = 0; n < 2; n++)
    {
      // Placed at 60 and 68. The fine x is the pixel x times 8, so 60 gives 480.
      Game.squirrelPosXPx[two[n]] = 60 + 8 * n;
      Game.squirrelPosX[two[n]] = Game.squirrelPosXPx[two[n]] << 3;
    }
    // The selector's centre is at 60, on the first squirrel; the second, 8 px away, is within
    // reach too.
    Game.selectorPosX = 60 - 13;
    Game.selectorPosY = Game.squirrelPosYPx[two[0]] - 26;
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 5);
    Emulator.holdUntil(Emulator.FIRE, () -> Game.selectedSquirrel != -1);
    assertEquals(two[0], Game.selectedSquirrel);
    Emulator.holdUntil(Canvas.KEY_NUM0, () -> Game.selectedSquirrel == -1);

    final int i = Emulator.selectWalkingSquirrel();
    assertEquals(1, Game.squirrelSelected[i]);
    // The selected squirrel's x must lie within 34 px of the selector's centre.
    assertTrue(Math.abs(Game.selectorPosX + 13 - Game.squirrelPosXPx[i]) <= 26 + 8);
    Emulator.holdUntil(Canvas.KEY_NUM0, () -> Game.selectedSquirrel == -1);
    assertEquals(0, Game.squirrelSelected[i]);
    // the selector was left on the squirrel; moved away from it, fire selects nothing
    Game.selectorPosY -= 100;
    // Fire is meant to change nothing here, so a plain wait could pass before the game ever read
    // the key.
    Emulator.holdThroughATick(Emulator.FIRE);
    assertEquals(-1, Game.selectedSquirrel);
  }

  @Test
  public void bashMakesItsActionAheadOfTheSquirrelWhichTurnsItBack() throws Exception
  {
    int charges = Game.squirrelAbility[2];
    final int i = Emulator.selectWalkingSquirrel();
    Emulator.give(Canvas.KEY_NUM3);
    // The charge is spent as soon as the ability is given.
    assertEquals(charges - 1, Game.squirrelAbility[2]);
    Emulator.waitFor(() -> Emulator.action('$') != -1);
    int bash = Emulator.action('$');
    assertTrue(Game.actionX[bash] > Game.squirrelPosXPx[i]);
    // walking right, the squirrel meets the action before the trap and turns back
    Emulator.waitFor(() -> Game.squirrelState[i] == 0 && Game.squirrelDir[i] == 0);
    assertTrue(Game.squirrelPosXPx[i] < Game.actionX[bash]);
  }

  @Test
  public void anAbilityWithoutChargesLeavesTheSquirrelAsItIs() throws Exception
  {
    // With no charges, key 1 must neither queue the ability nor let the squirrel go.
    Game.squirrelAbility[0] = 0;
    int i = Emulator.selectWalkingSquirrel();
    Emulator.holdThroughATick(Canvas.KEY_NUM1);
    assertEquals(0, Game.squirrelAbility[0]);
    assertEquals(0, Game.squirrelPState[i]);
    assertEquals(i, Game.selectedSquirrel);
  }

  @Test
  public void diggingDownRemovesTheDiggableGroundUnderTheSquirrel() throws Exception
  {
    Emulator.press('*');
    final int i = Emulator.selectWalkingSquirrel();
    Emulator.give(Canvas.KEY_NUM5);
    // The column is the pixel x over 20 px cells: x 65 is column 3.
    int x = Game.squirrelPosXPx[i] / 20;
    assertEquals(1, Game.collisions[x][15]);
    Emulator.waitFor(() -> Game.squirrelState[i] == 0, 10000);
    assertEquals(0, Game.collisions[x][15]);
    assertEquals(0, Game.collisions[x][16]);
    // solid ground stops it
    assertEquals(2, Game.collisions[x][17]);
  }

  @Test
  public void aSquirrelThatFallsThroughTheBottomOfTheLevelLeavesIt() throws Exception
  {
    // the floor steps down into a trench at columns 6-7, with a shaft open at the level's bottom
    // at column 8; the ground right of the shaft lies lower; the cliff marks are laid as at load
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    // Clears rows 15-17 of columns 6-7, rows 15-19 of column 8 and rows 15-16 of column 9.
    for (int y = 15; y < 20; y++)
    {
      if (y < 18)
        Game.collisions[6][y] = Game.collisions[7][y] = 0;
      Game.collisions[8][y] = 0;
      if (y < 17)
        Game.collisions[9][y] = 0;
    }
    // The cliff marks are worked out from the collisions, so they are laid again after the edit.
    X.singleton.game.updateClifCollisions();
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 5);
    final int[] walker = {-1};
    Emulator.waitFor(() -> (walker[0] = Emulator.walkingSquirrel()) != -1, 10000);
    // it drops into the trench, walks into the shaft and falls out of the level, freeing its slot
    Emulator.waitFor(() -> Game.squirrelPosX[walker[0]] == -1979, 10000);
  }

  @Test
  public void aSquirrelWalkingOverABonusAddsItsCharges() throws Exception
  {
    int charges = Game.squirrelAbility[0];
    Emulator.press('*');
    // The level's own bonus gives 2 charges to ability 0, and it is gone once taken.
    Emulator.waitFor(() -> Game.intsInArray(Game.bonusX) == 0, 20000);
    assertEquals(charges + 2, Game.squirrelAbility[0]);
  }

  @Test
  public void starTogglesFastTimeWhichRunsTheClockTwiceAsFast() throws Exception
  {
    int before = Game.levelTime;
    Thread.sleep(1000);
    int normal = before - Game.levelTime;
    Emulator.press('*');
    Emulator.waitFor(() -> Game.fastTime);
    before = Game.levelTime;
    Thread.sleep(1000);
    int fast = before - Game.levelTime;
    // Fast time runs the clock twice as fast, but 3/2 leaves slack for late ticks: a normal drop
    // of 1000 needs a fast drop above 1500.
    assertTrue(normal + " then " + fast, fast > normal * 3 / 2);
    Emulator.press('*');
    Emulator.waitFor(() -> !Game.fastTime);
  }
}
