/*
 * Plays a game until the opening mission banner has gone, then checks that the paused score is no
 * longer zero and quits. After the game, Start must begin a fresh game that pauses at zero, and
 * Title must return to the menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AfterGameTest {
  private static String pausedScore() {
    Phone.choose("Pause");
    Phone.waitForPainted("Paused ", 5);
    // The score is the string the canvas draws right after the Paused label.
    return Phone.painted().get(Phone.painted().indexOf("Paused ") + 1);
  }

  private static void quit() {
    Phone.choose("Quit");
    Phone.waitFor("quit question", 5, () -> Phone.command("Yes") != null);
    Phone.choose("Yes");
    Phone.waitForCanvas("Title");
  }

  @Test
  public void startPlaysAgainFromZeroAndTitleGoesToTheMenu() {
    Phone.start();
    Phone.toMenu();
    Phone.startGame();
    Phone.waitFor("play", 10, () -> !Phone.painted().contains("Mission 1"));
    // A second of play gives the score time to leave zero, which the next check needs.
    Phone.sleep(1000);
    assertFalse(pausedScore().equals("Score: 0"));
    quit();

    Phone.choose("Start");
    Phone.waitForCanvas("Pause");
    assertFalse(Phone.canvas.gameOver);
    assertTrue(pausedScore().equals("Score: 0"));
    quit();

    Phone.choose("Title");
    Phone.waitForMenu();
  }
}
