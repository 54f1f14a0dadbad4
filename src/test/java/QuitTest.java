/*
 * Drives the emulator to the main menu, presses left then fire, and waits until the current MIDlet
 * is no longer X.singleton.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit ends the MIDlet. */
public class QuitTest
{
  @Test
  public void quitInTheMainMenuEndsTheMIDlet() throws Exception
  {
    Emulator.toMainMenu();
    Emulator.press(Emulator.LEFT);
    Emulator.press(Emulator.FIRE);
    Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != X.singleton, 2000);
  }
}
