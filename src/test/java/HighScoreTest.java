/*
 * Plays real games against a seeded high score list. It checks both the list held on the canvas
 * and the 30-byte record in the store. The record holds 15 bytes of initials, three per rank,
 * followed by five scores stored as 3-byte numbers, high byte first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HighScoreTest {
  /** Plays a game that ends with a top-5 score, enters the initials and returns the score. */
  private static int playAndEnter(String initials) {
    Phone.startGame();
    Phone.waitForGameOver();
    Form form = (Form) Phone.waitForScreen("Congratulations!");
    String[] lines = Phone.text(form).split("\n");
    // The form's last line reads like "Score: 420", so cutting the prefix leaves just the number.
    int score = Integer.parseInt(lines[lines.length - 1].substring("Score: ".length()));
    Phone.textField(form).setString(initials);
    Phone.choose("Done");
    String list = Phone.text(Phone.waitForScreen("High Scores"));
    // The list shows at most three initials, so "abcd" is expected as "abc".
    assertTrue(list, list.contains(score + " - " + initials.substring(0, Math.min(3, initials.length())) + "\n"));
    Phone.choose("OK");
    Phone.waitForCanvas("Title");
    return score;
  }

  private static void assertSaved(String initials, int... scores) throws Exception {
    byte[] r = Phone.record();
    assertEquals(30, r.length);
    assertEquals(initials, new String(r, 0, 15));
    for (int i = 0; i < 5; i++) {
      // Each score is rebuilt from its three bytes, and masking with 0xff stops bytes above 127
      // from sign-extending.
      assertEquals(scores[i], (r[15 + i * 3] & 0xff) << 16 | (r[16 + i * 3] & 0xff) << 8 | r[17 + i * 3] & 0xff);
    }
  }

  @Test
  public void aTopFiveScoreIsEnteredInRankOrderAndSaved() throws Exception {
    Phone.startWithList("AAABBBCCCDDDEEE", 2000, 1000, 100, 90, 80);
    assertArrayEquals(new int[] {2000, 1000, 100, 90, 80}, Phone.canvas.highScores);
    assertArrayEquals(new String[] {"AAA", "BBB", "CCC", "DDD", "EEE"}, Phone.canvas.initials);

    int first = playAndEnter("abcd");
    // A score between 100 and 1000 ranks third, pushing 100 and 90 down and dropping 80.
    assertTrue("score " + first, first > 100 && first < 1000);
    assertArrayEquals(new int[] {2000, 1000, first, 100, 90}, Phone.canvas.highScores);
    assertSaved("AAABBBabcCCCDDD", 2000, 1000, first, 100, 90);

    GameCanvas game = Phone.canvas;
    Phone.choose("Start");
    int second = playAndEnter("");
    assertSame(game, Phone.canvas);
    int[] scores = Phone.canvas.highScores;
    // The empty initials mark the new entry, so their index is its rank.
    int rank = Arrays.asList(Phone.canvas.initials).indexOf("");
    assertEquals(second, scores[rank]);
    String saved = "";
    for (int i = 0; i < 5; i++) {
      assertTrue(i == 0 || scores[i - 1] >= scores[i]);
      // Each entry is padded to three characters, the width of its slot in the record.
      saved += String.format("%-3s", Phone.canvas.initials[i]);
    }
    assertSaved(saved, scores);
  }
}
