/*
 * Seeds a list whose lowest score is 10000 and plays a game. The game must return to the title
 * canvas with no initials form and the list unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LowScoreTest {
  @Test
  public void aScoreThatDoesNotBeatTheFifthEntryAsksNothing() throws Exception {
    Phone.startWithList("AAABBBCCCDDDEEE", 50000, 40000, 30000, 20000, 10000);
    Phone.startGame();
    Phone.waitForGameOver();
    Phone.waitForCanvas("Title");
    Phone.sleep(1000);
    assertSame(Phone.canvas, Phone.current());
    assertArrayEquals(new int[] {50000, 40000, 30000, 20000, 10000}, Phone.canvas.highScores);
  }
}
