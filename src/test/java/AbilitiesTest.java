import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The abilities act on the terrain of levels 1-23, a wall of soft ground on the floor and
 * a gap four cells deep between the spawn and the trap.
 */
public class AbilitiesTest
{
  /**
   * Runs once for the class. Level 0 is completed, so the tests below play levels from 1 on.
   */
  @BeforeClass
  public static void completeLevelZero() throws Exception
  {
    Emulator.toMainMenu();
    Emulator.newGame();
    Emulator.play();
    Emulator.leadIntoTheTrap();
    Emulator.waitFor(() -> Game.mode == 6, 60000);
  }

  @Before
  public void playALevelWithAWallAndAGap() throws Exception
  {
    // A test that completed its level leaves mode 6, and fire opens the next level. Otherwise the
    // current level is replayed from its start.
    if (Game.mode == 6)
    {
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> Game.mode == 14);
    }
    if (Game.mode == 14)
      Emulator.play();
    else
      Emulator.restart();
    Emulator.press('*');
    Emulator.waitFor(() -> Game.fastTime);
    // The soft wall at column 8, row 14 must stand, or these tests have no terrain to act on.
    assertEquals(1, Game.collisions[8][14]);
  }

  @Test
  public void climbTakesASquirrelOverTheWallAPlatformCrossesTheGapAndDiggingSidewaysOpensTheWall() throws Exception
  {
    final int climber = Emulator.selectWalkingSquirrel();
    Emulator.give(Canvas.KEY_NUM4);
    Emulator.waitFor(() -> Game.squirrelState[climber] == 4, 10000);
    // Past x 180 and back on row 14 means it got over the wall.
    Emulator.waitFor(() -> Game.squirrelPosXPx[climber] > 180 && Game.squirrelPosYPx[climber] / 20 == 14, 10000);
    // alone between the wall and the gap, it builds a moving platform that runs to the far edge
    Emulator.select(climber);
    Emulator.give(Canvas.KEY_NUM2);
    Emulator.waitFor(() -> Emulator.action('"') != -1 && Game.actionState[Emulator.action('"')] == 1, 10000);
    // The platform runs to x 320, the far edge. Row 15 is marked 4 in columns 13-15 while it spans
    // the gap.
    assertEquals(320, Game.actionX[Emulator.action('"')]);
    for (int x = 13; x <= 15; x++)
      assertEquals(4, Game.collisions[x][15]);
    Emulator.waitFor(() -> Game.squirrelPosXPx[climber] > 330, 10000);
    // digging sideways clears the wall at the squirrel's feet, and the rest follow into the trap
    Emulator.selectWalkingSquirrel();
    Emulator.give(Canvas.KEY_NUM6);
    Emulator.waitFor(() -> Game.collisions[8][14] == 0, 15000);
    // Only the cell at the squirrel's feet is dug; the wall above it stays.
    assertEquals(1, Game.collisions[8][13]);
    Emulator.waitFor(() -> Game.mode == 6, 60000);
  }

  @Test
  public void aLedgeGrowsItsPoleDownTheGapAndSquirrelsClimbDownIt() throws Exception
  {
    Emulator.selectWalkingSquirrel();
    Emulator.give(Canvas.KEY_NUM1);
    Emulator.selectWalkingSquirrel();
    Emulator.give(Canvas.KEY_NUM6);
    Emulator.waitFor(() -> Emulator.action('#') != -1 && Game.actionState[Emulator.action('#')] == 1, 30000);
    // the pole reaches the bottom of the gap, solid ground in row 19
    assertEquals(19, Game.actionY2[Emulator.action('#')] / 20);
    // Holds the squirrel found in state 7. It is an array because the lambda cannot assign a
    // local.
    final int[] climbing = {-1};
    Emulator.waitFor(() -> {
      for (int i = 0; i < 30; i++)
        if (Game.squirrelPosX[i] != -1979 && Game.squirrelState[i] == 7)
          climbing[0] = i;
      return climbing[0] != -1;
    }, 10000);
    Emulator.waitFor(() -> Game.squirrelState[climbing[0]] == 0 && Game.squirrelPosYPx[climbing[0]] / 20 == 18, 10000);
    // It ends on row 18, just above the ground of row 19, in column 13.
    assertEquals(13, Game.squirrelPosXPx[climbing[0]] / 20);
  }
}
