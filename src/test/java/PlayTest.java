/*
 * Starts a game with no keys pressed and checks that the opening draws the mission goal and target
 * and offers Pause. Enemy fire must then end the game with a nonzero score drawn after Game Over.
 */
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class PlayTest {
  @Test
  public void startPlaysUntilEnemyFireEndsTheGame() {
    Phone.start();
    Phone.toMenu();
    Phone.startGame();
    List<String> shown = Phone.painted();
    assertTrue(shown.toString(), shown.contains("Destroy 1") && shown.contains("Red Ship"));
    assertTrue(Phone.command("Pause") != null);

    Phone.waitForGameOver();
    shown = Phone.painted();
    assertTrue(shown.contains("Game Over"));
    assertTrue(shown.toString(), shown.get(shown.indexOf("Game Over") + 1).matches("Score: [1-9][0-9]*"));
  }
}
