/*
 * Checks the launch screens. The logo canvas comes with an Initializing form titled Space Gunner
 * and no Exit command. Any key, here LEFT, must bring the title menu within two seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
  @Test
  public void showsLogoUntilAKeySkipsItToTheTitleMenu() {
    Phone.start();
    Phone.waitFor("canvas", 10, () -> Phone.current() instanceof GameCanvas);
    Phone.canvas = (GameCanvas) Phone.current();
    assertEquals("Space Gunner", Phone.canvas.form.getTitle());
    assertTrue(Phone.text(Phone.canvas.form).contains("Initializing..."));
    assertTrue(Phone.painted().contains("image 60,48"));
    assertNull(Phone.command("Exit"));

    Phone.sleep(200);
    long pressed = System.currentTimeMillis();
    Phone.key(Canvas.LEFT);
    Phone.waitForMenu();
    assertTrue(System.currentTimeMillis() - pressed < 2000);
    // The image drawn at 60,48 on the logo screen is now drawn at 60,68, which tells the menu
    // apart from the logo.
    assertTrue(Phone.painted().contains("image 60,68"));
  }
}
