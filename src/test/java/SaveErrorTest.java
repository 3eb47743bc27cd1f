/*
 * Breaks the store after launch so that saving the entered initials fails. The save error alert
 * must come first, then the high score list must still show the entry, and then the title must
 * return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SaveErrorTest {
  @Test
  public void okOnSaveErrorGoesOnToTheHighScoresThenGameOver() throws Exception {
    Phone.start();
    Phone.toMenu();
    byte[] kept = Phone.breakStore();
    Phone.startGame();
    Phone.waitForGameOver();
    Form form = (Form) Phone.waitForScreen("Congratulations!");
    Phone.textField(form).setString("abc");
    Phone.choose("Done");
    String text = Phone.text(Phone.waitForScreen("Save Error"));
    assertEquals("Error saving high score list. The list will not be kept between sessions", text);
    Phone.choose("OK");
    assertTrue(Phone.text(Phone.waitForScreen("High Scores")).contains(" - abc\n"));
    Phone.choose("OK");
    Phone.waitForCanvas("Title");
    assertNotNull(Phone.command("Start"));
    // The failed save must not have written record 1 or changed the record that breakStore left.
    Phone.assertStoreKept(kept);
  }
}
