/*
 * Drives pause, resume and quit during a game. While paused, the canvas offers Resume and draws a
 * fixed picture, and Resume sets it moving again. No on the quit question leaves the game paused,
 * and Yes ends it with a nonzero score and returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseQuitTest {
  private static void askToQuit() {
    Phone.choose("Quit");
    Phone.waitFor("quit question", 5, () -> Phone.command("Yes") != null);
    // The question text carries its own line break, and trim keeps it.
    assertEquals("Are you sure you\nwant to quit?", Phone.text(Phone.current()).trim());
  }

  @Test
  public void pauseStopsResumeGoesOnAndQuitAsks() throws Exception {
    // Any score beats this list, so only Quit can be what skips the initials.
    Phone.startWithList("AAABBBCCCDDDEEE", 0, 0, 0, 0, 0);
    Phone.startGame();
    Phone.waitFor("play", 10, () -> !Phone.painted().contains("Mission 1"));
    Phone.sleep(1000);

    Phone.choose("Pause");
    Phone.waitForPainted("Paused ", 5);
    assertTrue(Phone.command("Resume") != null);
    assertTrue(Phone.standsStill());

    Phone.choose("Resume");
    Phone.waitForCanvas("Pause");
    assertFalse(Phone.standsStill());

    Phone.choose("Pause");
    Phone.waitForPainted("Paused ", 5);
    askToQuit();
    Phone.choose("No");
    Phone.waitForCanvas("Resume");
    assertTrue(Phone.canvas.paused);
    assertTrue(Phone.standsStill());

    // Quit is still offered while paused, so it can be asked again straight away.
    askToQuit();
    Phone.choose("Yes");
    Phone.waitForPainted("Game Over", 5);
    Phone.waitForCanvas("Title");
    assertNotNull(Phone.command("Start"));
    String score = Phone.painted().get(Phone.painted().indexOf("Game Over") + 1);
    assertTrue(score, score.matches("Score: [1-9][0-9]*"));
    Phone.sleep(1000);
    // The canvas is still current a second later, so no initials form followed the quit.
    assertTrue(Phone.current() == Phone.canvas);
  }
}
