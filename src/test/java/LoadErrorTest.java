/*
 * Leaves the store without the record the game reads, then relaunches and expects a load error. A
 * full game must still reach the high score list afterwards, and the store must be left as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadErrorTest {
  @Test
  public void anUnreadableStoreShowsLoadErrorThenTheGameRunsAndKeepsNoList() throws Exception {
    Phone.start();
    Phone.toMenu();
    byte[] kept = Phone.breakStore();
    Phone.relaunch();

    String text = Phone.text(Phone.waitForScreen("Load Error"));
    assertEquals("Error loading high score list. The list will not be kept between sessions", text);
    Phone.choose("OK");
    Phone.toMenu();
    Phone.startGame();
    Phone.waitForGameOver();
    Phone.waitForScreen("Congratulations!");
    Phone.choose("Done");
    // " - \n" is an entry with empty initials, since Done was chosen without typing any.
    assertTrue(Phone.text(Phone.waitForScreen("High Scores")).contains(" - \n"));

    Phone.assertStoreKept(kept);
  }
}
