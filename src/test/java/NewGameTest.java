import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** New game deletes the saves and opens level 0, whose hint shows first. */
public class NewGameTest
{
  @Test
  public void newGameDeletesTheSavesAndOpensLevelZeroWithItsHint() throws Exception
  {
    Emulator.toMainMenu();
    for (String name : new String[] {"B", "C"})
    {
      // Both saves are made with one record each, so their deletion by New game can be seen.
      RecordStore store = RecordStore.openRecordStore(name, true);
      store.addRecord(new byte[] {1}, 0, 1);
      store.closeRecordStore();
    }
    Emulator.newGame();
    assertNull(Emulator.record("B"));
    assertNull(Emulator.record("C"));
    // New game opens level 0 whatever the saves held.
    assertEquals(0, Game.level);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> Game.mode == 5);
    assertTrue(Game.hintVisible);
    assertEquals(2, Game.hintPages);
    Emulator.press(Emulator.DOWN);
    Emulator.waitFor(() -> Game.hintPage == 1);
    // on the last page down stays, and up still turns back
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.UP);
    Emulator.waitFor(() -> Game.hintPage == 0);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> !Game.hintVisible);
  }
}
