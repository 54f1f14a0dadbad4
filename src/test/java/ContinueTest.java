import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Main menu saves the game in "B" and Continue puts the level back as it was left. */
public class ContinueTest extends Playing
{
  @Test
  public void continuePutsTheLevelBackAsItWasLeft() throws Exception
  {
    Emulator.press('*');
    // let the bonus be taken, dig a hole (squirrels behind fall in it), then leave with the view scrolled
    Emulator.waitFor(() -> Game.intsInArray(Game.bonusX) == 0, 10000);
    final int digger = Emulator.selectWalkingSquirrel();
    Emulator.give(Canvas.KEY_NUM5);
    Emulator.waitFor(() -> Game.squirrelState[digger] == 0, 10000);
    // The view is scrolled so that the snapshot also covers the view's position.
    Emulator.holdUntil(Emulator.RIGHT, () -> Game.scrollX > 0);
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    // Taken in the in-game menu, which holds the game, so nothing moves between this snapshot and
    // the save.
    String before = snapshot();
    toTheMainMenu();
    // Leaving through Main menu must have written the save.
    assertNotNull(Emulator.record("B"));
    // Continue is offered and shown first
    assertEquals(0, Game.selectedMenuItem);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14, 10000);
    // Continue stops on the start screen, so the level must match the snapshot exactly.
    assertEquals(before, snapshot());
  }

  @Test
  public void eachBonusKeepsItsOwnChargesAfterContinue() throws Exception
  {
    Emulator.restart();
    Emulator.press(Emulator.LEFT_SOFT);
    Emulator.waitFor(() -> Game.mode == 4);
    // a second bonus, of 5 charges, beside the level's own of 2
    Game.createBonus(160, 283, 1, 5);
    toTheMainMenu();
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 14, 10000);
    // The bonuses are told apart by x; the one at 160 is the one added here.
    assertEquals(2, Game.intsInArray(Game.bonusX));
    for (int i = 0; i < 100; i++)
      if (Game.bonusX[i] != -1979)
        assertEquals(Game.bonusX[i] == 160 ? 5 : 2, Game.bonusCount[i]);
  }

  /** From the in-game menu, its Main menu item, which saves the game. */
  static void toTheMainMenu() throws Exception
  {
    Emulator.press(Emulator.LEFT);
    // Left from Continue, item 0, wraps to item 3, Main menu.
    Emulator.waitFor(() -> Game.selectedMenuItem == 3);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 3);
  }

  /** The level's state, squirrels and actions slot by slot. */
  static String snapshot()
  {
    // Squirrels and actions are listed with their slots, so a restore into other slots shows as a
    // difference.
    List<String> squirrels = new ArrayList<String>();
    for (int i = 0; i < 30; i++)
      if (Game.squirrelPosX[i] != -1979)
        squirrels.add(i + ": " + Game.squirrelPosX[i] + "," + Game.squirrelPosY[i] + " px " + Game.squirrelPosXPx[i] + "," + Game.squirrelPosYPx[i]
            + " state " + Game.squirrelState[i] + "/" + Game.squirrelPState[i] + " dir " + Game.squirrelDir[i]);
    List<String> actions = new ArrayList<String>();
    for (int i = 0; i < 80; i++)
      if (Game.actionX[i] != -1979)
        actions.add(i + ": " + (int) Game.actionType[i] + " " + Game.actionX[i] + "," + Game.actionY[i] + " state " + Game.actionState[i]);
    StringBuilder ground = new StringBuilder();
    for (byte[] column : Game.collisions)
      ground.append(java.util.Arrays.toString(column));
    return "level " + Game.level + " time " + Game.levelTime + " selector " + Game.selectorPosX + "," + Game.selectorPosY
        + " view " + Game.scrollX + "," + Game.scrollY + " abilities " + java.util.Arrays.toString(Game.squirrelAbility)
        + " squirrels " + squirrels + " actions " + actions + " bonuses " + Game.intsInArray(Game.bonusX) + " ground " + ground;
  }
}
