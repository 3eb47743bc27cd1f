import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Test helper: starts App in MicroEmulator headless and drives it as the user and the phone do. */
class Phone {
  static MIDlet midlet;
  static MIDletAccess host;
  static GameCanvas canvas;

  static void start() {
    // Loads App through the system class loader, so its GameCanvas is the same class the tests
    // cast to and read.
    Headless.main(new String[] {"--usesystemclassloader", "App"});
    midlet = MIDletBridge.getCurrentMIDlet();
    host = MIDletBridge.getMIDletAccess(midlet);
  }

  /** The phone ends App and starts it anew, as a user who leaves and comes back; the store stays. */
  static void relaunch() throws Exception {
    // Only the MIDlet is ended; the record store is kept, so the next launch reads what was stored
    // before.
    host.destroyApp(true);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    midlet = MIDletBridge.getCurrentMIDlet();
    host = MIDletBridge.getMIDletAccess(midlet);
  }

  /** Starts App, stores this high score list, and starts App again to the title menu. */
  static void startWithList(String initials, int... scores) throws Exception {
    start();
    toMenu();
    // The store can be opened only while a MIDlet runs, and the game reads the list at launch.
    // That is why the list is written between two launches.
    store(initials, scores);
    relaunch();
    toMenu();
  }

  /** Waits for the logo and skips it with a key press. */
  static void toMenu() {
    waitFor("logo", 10, () -> current() instanceof GameCanvas);
    canvas = (GameCanvas) current();
    // Waits before the press, as waitForCanvas does, so the canvas is ready to take the key.
    sleep(200);
    key(Canvas.FIRE);
    waitForMenu();
  }

  /** From the title menu, where Start is selected, starts a game. */
  static void startGame() {
    // Fire works here only because Start is the selection the title menu starts with.
    key(Canvas.FIRE);
    waitForCanvas("Pause");
    waitForPainted("Mission 1", 5);
  }

  /** Plays on without a key until enemy fire ends the game. */
  static void waitForGameOver() {
    // With no keys pressed, a game lasts until enemy fire ends it, so this allows up to 3 minutes.
    waitFor("game over", 180, () -> canvas.gameOver);
  }

  /** Writes the 30-byte high score record as the game keeps it, into the still empty store. */
  static void store(String initials, int... scores) throws Exception {
    byte[] b = new byte[30];
    // initials must be at least 15 bytes long, or arraycopy throws; only the first 15 are used.
    System.arraycopy(initials.getBytes(), 0, b, 0, 15);
    for (int i = 0; i < 5; i++) {
      // Each score keeps only its low 24 bits, for example 70000 = 0x011170 becomes 1, 17, 112.
      b[15 + i * 3] = (byte) (scores[i] >> 16);
      b[16 + i * 3] = (byte) (scores[i] >> 8);
      b[17 + i * 3] = (byte) scores[i];
    }
    // In an empty store the first record added gets id 1, the one the game reads.
    RecordStore rs = RecordStore.openRecordStore("spacex", true);
    rs.addRecord(b, 0, 30);
    rs.closeRecordStore();
  }

  /** Leaves one record in the store, but not record 1, which the game reads and writes; returns it. */
  static byte[] breakStore() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("spacex", true);
    // In an empty store these become records 1 and 2. Deleting 1 leaves only the kept record 2.
    rs.addRecord(new byte[30], 0, 30);
    byte[] kept = "AAABBBCCCDDDEEE012345678901234".getBytes();
    rs.addRecord(kept, 0, 30);
    rs.deleteRecord(1);
    rs.closeRecordStore();
    return kept;
  }

  /** Asserts the store still holds just the record breakStore left. */
  static void assertStoreKept(byte[] kept) throws Exception {
    RecordStore rs = RecordStore.openRecordStore("spacex", false);
    Assert.assertEquals(1, rs.getNumRecords());
    // Record 2 must be exactly as breakStore left it.
    Assert.assertArrayEquals(kept, rs.getRecord(2));
    rs.closeRecordStore();
  }

  static byte[] record() throws Exception {
    RecordStore rs = RecordStore.openRecordStore("spacex", false);
    try {
      // Record 1 is the one the game writes.
      return rs.getRecord(1);
    } finally {
      rs.closeRecordStore();
    }
  }

  /** True if the canvas draws the same picture for half a second: the game loop stands still. */
  static boolean standsStill() {
    List<String> before = painted();
    sleep(500);
    // Image and box positions are compared too, so movement shows up even when the strings stay
    // the same.
    return before.equals(painted());
  }

  static Displayable current() {
    return Display.getDisplay(midlet).getCurrent();
  }

  static DisplayAccess display() {
    return host.getDisplayAccess();
  }

  static void waitFor(String what, int seconds, BooleanSupplier done) {
    // Multiplying by 1000L keeps the deadline arithmetic in long.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      // Polls every 20 ms until done holds or the time runs out.
      sleep(20);
    }
  }

  /**
   * Waits until the game canvas is on screen and offers the command with this label, then as long
   * as a user would: the game adds a command just before it clears that command's request flag.
   */
  static void waitForCanvas(String label) {
    waitFor("canvas with " + label, 10, () -> current() instanceof GameCanvas && command(label) != null);
    canvas = (GameCanvas) current();
    sleep(200);
  }

  static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void waitForMenu() {
    // The title menu is recognized by its Exit command.
    waitForCanvas("Exit");
  }

  /** Presses and releases the key of a game action. */
  static void key(int gameAction) {
    // The key code comes from the canvas's own mapping. Press and release are sent back to back,
    // so the whole press falls inside one frame.
    int keyCode = canvas.getKeyCode(gameAction);
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
  }

  static Command command(String label) {
    // Nothing is shown yet, so there are no commands to search.
    if (display().getCurrentUI() == null) {
      return null;
    }
    for (Object o : display().getCurrentUI().getCommandsUI()) {
      Command c = ((CommandUI) o).getCommand();
      if (c.getLabel().equals(label)) {
        return c;
      }
    }
    return null;
  }

  static void choose(String label) {
    Command c = command(label);
    if (c == null) {
      throw new AssertionError("no command " + label + " on " + current());
    }
    // Fires the command at the screen now shown, as a soft key press would.
    display().commandAction(c, current());
  }

  /** Waits for a screen other than the canvas that has this title, and returns it as a user would. */
  static Displayable waitForScreen(String title) {
    waitFor("screen " + title, 10, () -> current() != null && title.equals(current().getTitle()));
    // Gives the screen the time a user would take before acting on it.
    sleep(200);
    return current();
  }

  /** The text an alert or a form shows, its labels and string items one a line. */
  static String text(Displayable d) {
    if (d instanceof Alert) {
      return ((Alert) d).getString();
    }
    StringBuilder sb = new StringBuilder();
    // Anything that is not an Alert must be a Form, or the cast throws.
    Form f = (Form) d;
    for (int i = 0; i < f.size(); i++) {
      Item item = f.get(i);
      if (item.getLabel() != null) {
        sb.append(item.getLabel());
      }
      if (item instanceof StringItem && ((StringItem) item).getText() != null) {
        sb.append(((StringItem) item).getText());
      }
      // Every item ends a line, even one with no label or text.
      sb.append('\n');
    }
    return sb.toString();
  }

  static TextField textField(Form f) {
    for (int i = 0; i < f.size(); i++) {
      if (f.get(i) instanceof TextField) {
        return (TextField) f.get(i);
      }
    }
    throw new AssertionError("no text field");
  }

  /** What the canvas draws now: its strings, and where it puts images and filled boxes. */
  static List<String> painted() {
    List<String> texts = new ArrayList<>();
    // Paints into a Graphics that records strings, image positions and filled-box positions, and
    // drops colors, outlines and clips.
    canvas.paint(new Graphics() {
      public void drawString(String s, int x, int y, int anchor) {
        texts.add(s);
      }
      public Font getFont() {
        return Font.getDefaultFont();
      }
      public void drawImage(Image img, int x, int y, int anchor) {
        texts.add("image " + x + "," + y);
      }
      public void drawRect(int x, int y, int w, int h) {
      }
      public void fillRect(int x, int y, int w, int h) {
        texts.add("box " + x + "," + y);
      }
      public void setClip(int x, int y, int w, int h) {
      }
      public void setColor(int rgb) {
      }
    });
    return texts;
  }

  static void waitForPainted(String text, int seconds) {
    waitFor("painted " + text, seconds, () -> painted().contains(text));
  }
}
