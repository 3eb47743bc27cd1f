/*
 * Calls the MIDlet's pauseApp and startApp as the phone would. While asleep the canvas draws a
 * fixed picture, and after startApp the same canvas returns with Pause offered and moving.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SleepWakeTest {
  @Test
  public void pauseAppSleepsTheGameAndStartAppWakesTheSameCanvas() throws Exception {
    Phone.start();
    Phone.toMenu();
    Phone.startGame();
    GameCanvas game = Phone.canvas;

    Phone.host.pauseApp();
    Phone.sleep(200);
    assertTrue(Phone.standsStill());

    Phone.host.startApp();
    Phone.waitForCanvas("Pause");
    assertSame(game, Phone.canvas);
    assertFalse(Phone.standsStill());
  }
}
