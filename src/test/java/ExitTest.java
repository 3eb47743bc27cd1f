/*
 * Opens the menu's exit question twice. No must bring back the title menu, and Yes must end the
 * MIDlet, which shows as the emulator no longer holding a context for it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  private static void askToExit() {
    Phone.choose("Exit");
    Phone.waitFor("exit question", 5, () -> Phone.command("Yes") != null);
    // Whitespace is collapsed so the check does not depend on how the alert wraps its text.
    assertEquals("Are you sure you want to exit the application?",
        Phone.text(Phone.current()).trim().replaceAll("\\s+", " "));
  }

  @Test
  public void exitAsksAndNoStaysAndYesLeaves() {
    Phone.start();
    Phone.toMenu();
    askToExit();
    Phone.choose("No");
    Phone.waitForMenu();
    askToExit();
    Phone.choose("Yes");
    Phone.waitFor("MIDlet destroyed", 5, () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
  }
}
