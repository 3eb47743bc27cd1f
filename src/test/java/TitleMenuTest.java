/*
 * All tests share one title menu, started once. The selection is read from where the canvas draws
 * an image on row 68, at 28, 60 or 92 from left to right. Help and About open alerts whose text
 * must match resource files.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Scanner;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleMenuTest {
  @BeforeClass
  public static void start() {
    Phone.start();
    Phone.toMenu();
  }

  /**
   * Each test presses enough times to reach its entry from any position, since the tests share the
   * menu and run in no set order.
   */
  private static void select(int key, int presses, String marker) {
    for (int i = 0; i < presses; i++) {
      Phone.key(key);
    }
    Phone.waitForPainted(marker, 2);
  }

  private static String resource(String name) {
    InputStream in = TitleMenuTest.class.getResourceAsStream(name);
    // The \A delimiter makes next return the whole stream as one token.
    return new Scanner(in, "ISO-8859-1").useDelimiter("\\A").next();
  }

  /** Opens the entry with Fire, checks its alert shows the file's text, and dismisses it. */
  private static String open(String title, String file) {
    Phone.key(Canvas.FIRE);
    String text = Phone.text(Phone.waitForScreen(title));
    // Whitespace is dropped on both sides because the alert rewraps the lines.
    assertEquals(resource(file).replaceAll("\\s+", ""), text.replaceAll("\\s+", ""));
    Phone.choose("OK");
    Phone.waitForMenu();
    return text;
  }

  @Test
  public void leftAndRightMoveTheSelectionAndStopAtTheEnds() {
    select(Canvas.LEFT, 3, "image 28,68");
    select(Canvas.RIGHT, 1, "image 60,68");
    select(Canvas.RIGHT, 2, "image 92,68");
    // Waiting shows that the extra Right press did not move past the last entry.
    Phone.sleep(300);
    assertTrue(Phone.painted().contains("image 92,68"));
  }

  @Test
  public void helpShowsTheHelpTextWrappedToTheScreen() {
    select(Canvas.LEFT, 2, "image 28,68");
    String text = open("Space Gunner Help", "/txt/help.txt");
    int width = Phone.canvas.getWidth() * 95 / 100;
    for (String line : text.split("\n")) {
      assertTrue(line, Font.getDefaultFont().stringWidth(line) < width);
    }
    // Having more lines than the file shows the text was wrapped, not shown as written.
    assertTrue(text.split("\n").length > resource("/txt/help.txt").split("\n").length);
  }

  @Test
  public void aboutShowsTheAboutText() {
    select(Canvas.RIGHT, 2, "image 92,68");
    open("About Space Gunner", "/txt/about.txt");
  }
}
