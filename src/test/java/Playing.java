import org.junit.Before;
import org.junit.BeforeClass;

/** Tests that start a new game and begin each test in play. */
public abstract class Playing
{
  /**
   * Runs once per subclass, so its tests share one game and its state.
   */
  @BeforeClass
  public static void startANewGame() throws Exception
  {
    Emulator.toMainMenu();
    Emulator.newGame();
  }

  @Before
  public void play() throws Exception
  {
    if (Game.mode == 14)
      Emulator.play();
  }
}
