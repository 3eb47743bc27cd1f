import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoadErrorTest {
  @Test
  public void anUnreadableStoreShowsLoadErrorThenTheGameRunsAndKeepsNoList() throws Exception {
    Phone.start();
    Phone.toMenu();
    // One record, but not record 1, which the game reads.
    RecordStore rs = RecordStore.openRecordStore("spacex", true);
    rs.addRecord(new byte[30], 0, 30);
    byte[] kept = "AAABBBCCCDDDEEE012345678901234".getBytes();
    rs.addRecord(kept, 0, 30);
    rs.deleteRecord(1);
    rs.closeRecordStore();
    Phone.relaunch();

    String text = Phone.text(Phone.waitForScreen("Load Error"));
    assertEquals("Error loading high score list. The list will not be kept between sessions", text);
    Phone.choose("OK");
    Phone.toMenu();
    Phone.startGame();
    Phone.waitForGameOver();
    Phone.waitForScreen("Congratulations!");
    Phone.choose("Done");
    assertTrue(Phone.text(Phone.waitForScreen("High Scores")).contains(" - \n"));

    rs = RecordStore.openRecordStore("spacex", false);
    assertEquals(1, rs.getNumRecords());
    assertArrayEquals(kept, rs.getRecord(2));
    rs.closeRecordStore();
  }
}
