/*
 * Tests KeyPad and KeyState without the emulator. The press helper builds a fresh pad, sets one
 * key down and calls updateAll. It then reads each key's last press count in the order up, down,
 * left, right, fire, start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeysTest {
  private static int[] counts(KeyPad pad) {
    pad.updateAll();
    return new int[] {pad.up.getLastPressCount(), pad.down.getLastPressCount(), pad.left.getLastPressCount(),
        pad.right.getLastPressCount(), pad.fire.getLastPressCount(), pad.start.getLastPressCount()};
  }

  private static String press(int keyCode, int gameAction) {
    KeyPad pad = new KeyPad();
    pad.setKeyState(keyCode, gameAction, true);
    return Arrays.toString(counts(pad));
  }

  @Test
  public void aGameActionWinsOverTheDigitOfItsKey() {
    // A key that reports a game action counts only for that action, so '2' with LEFT gives left,
    // not up.
    assertEquals("[0, 0, 1, 0, 0, 0]", press('2', Canvas.LEFT));
    assertEquals("[0, 0, 0, 0, 1, 0]", press('#', Canvas.FIRE));
  }

  @Test
  public void digitsReachTheKeysWhenTheKeyHasNoGameAction() {
    assertEquals("[1, 0, 0, 0, 0, 0]", press('2', 0));
    assertEquals("[0, 1, 0, 0, 0, 0]", press('8', 0));
    assertEquals("[0, 0, 1, 0, 0, 0]", press('4', 0));
    assertEquals("[0, 0, 0, 1, 0, 0]", press('6', 0));
    assertEquals("[0, 0, 0, 0, 1, 0]", press('5', 0));
    assertEquals("[0, 0, 0, 0, 0, 1]", press('#', 0));
    // Key '1' maps to none of the six keys, so every count stays zero.
    assertEquals("[0, 0, 0, 0, 0, 0]", press('1', 0));
  }

  @Test
  public void aPressShorterThanAFrameCountsOnceUpdated() {
    KeyState key = new KeyState();
    key.setHeld(true);
    key.setHeld(false);
    // The press and release both come before update, yet the update still records one press.
    key.update();
    assertEquals(1, key.getLastPressCount());
    assertFalse(key.wasHeld());
    key.update();
    // The count covers only the last update, so an update with no new press reads zero.
    assertEquals(0, key.getLastPressCount());
  }

  @Test
  public void resetClearsBothCounts() {
    KeyState key = new KeyState();
    key.setHeld(true);
    key.update();
    key.setHeld(true);
    key.reset();
    assertEquals(0, key.getLastPressCount());
    key.update();
    assertEquals(0, key.getLastPressCount());
  }
}
