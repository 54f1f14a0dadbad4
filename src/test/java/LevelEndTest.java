/*
 * Covers the two ends of a level. Leading every squirrel into the trap completes it, and fire
 * opens the next level with the next trap kind. A clock run down fails it, and fire replays it
 * with a full clock. The trap test plays eight levels in a row, one per trap kind, and records the
 * death states reached.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** A level ends completed when no squirrel is left, or failed when the time runs out. */
public class LevelEndTest extends Playing
{
  @Test
  public void aLevelWithNoSquirrelLeftIsCompletedAndFireOpensTheNext() throws Exception
  {
    final int level = Game.level;
    Emulator.leadIntoTheTrap();
    Emulator.waitFor(() -> Game.mode == 6 && Game.level == level + 1, 60000);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14);
    assertEquals(level + 1, Game.level);
    // Trap kinds cycle over 20 to 27 by level; for example, level 9 gets 20 + 9 % 8 = 21.
    assertEquals(20 + (level + 1) % 8, Game.actionType[trap()]);
  }

  @Test
  public void aLevelWhoseTimeRunsOutFailsAndFireReplaysIt() throws Exception
  {
    int level = Game.level;
    // At 40 or 80 per tick, 400 runs out within five to ten ticks.
    Game.levelTime = 400;
    Emulator.waitFor(() -> Game.mode == 16);
    assertEquals(level, Game.level);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14);
    assertEquals(level, Game.level);
    assertEquals(120000, Game.levelTime);
  }

  @Test
  public void eachKindOfTrapKillsTheSquirrelsThatWalkIntoIt() throws Exception
  {
    // the death state each trap kind, 20 to 27, gives a squirrel
    int[] deathState = {9, 10, 11, 12, 13, 14, 15, 16};
    for (int n = 0; n < 8; n++)
    {
      final Set<Integer> seen = new HashSet<Integer>();
      int type = Game.actionType[trap()];
      Emulator.leadIntoTheTrap();
      Emulator.waitFor(() -> {
        for (int i = 0; i < 30; i++)
          if (Game.squirrelPosX[i] != -1979 && Game.squirrelState[i] >= 9)
            seen.add((int) Game.squirrelState[i]);
        return Game.mode == 6;
      }, 60000);
      // Each trap kind must give exactly one death state: the one at its index in deathState.
      assertEquals("trap " + type, java.util.Collections.singleton(deathState[type - 20]), seen);
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> Game.mode == 14);
      Emulator.play();
    }
  }

  /** The slot of the level's trap, the only action at its start. */
  static int trap()
  {
    for (int i = 0; i < Game.actionX.length; i++)
      if (Game.actionX[i] != -1979)
        return i;
    return -1;
  }
}
