import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one Game and makes it current.
 */
public class X extends MIDlet
{
  static X singleton;

  Game game;

  public X()
  {
    // quitApp relies on this field, so it works only once the MIDlet has been constructed.
    singleton = this;
  }

  protected void startApp()
  {
    // The Game is made once; a later startApp only shows it again.
    if (game == null)
    {
      // The emulator runs a displayable's first showNotify before it records it as current, and
      // Game.showNotify calls serviceRepaints, so an empty form is made current first.
      Display.getDisplay(this).setCurrent(new Form(""));
      game = new Game();
    }
    Display.getDisplay(this).setCurrent(game);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  static void quitApp()
  {
    singleton.destroyApp(true);
    singleton.notifyDestroyed();
  }
}
