import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 3: New game deletes the saves and opens level 0, whose hint shows first. */
public class NewGameTest
{
  @Test
  public void newGameDeletesTheSavesAndOpensLevelZeroWithItsHint() throws Exception
  {
    Emulator.toMainMenu();
    for (String name : new String[] {"B", "C"})
    {
      RecordStore store = RecordStore.openRecordStore(name, true);
      store.addRecord(new byte[] {1}, 0, 1);
      store.closeRecordStore();
    }
    Emulator.newGame();
    assertNull(Emulator.record("B"));
    assertNull(Emulator.record("C"));
    assertEquals(0, Game.level);
    Emulator.press(Emulator.FIRE);
    assertEquals(5, Game.mode);
    assertTrue(Game.hintVisible);
    assertEquals(2, Game.hintPages);
    Emulator.press(Emulator.DOWN);
    assertEquals(1, Game.hintPage);
    Emulator.press(Emulator.DOWN);
    assertEquals(1, Game.hintPage);
    Emulator.press(Emulator.UP);
    assertEquals(0, Game.hintPage);
    Emulator.press(Emulator.FIRE);
    assertFalse(Game.hintVisible);
  }
}
