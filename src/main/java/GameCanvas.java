import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Main game view. 
 */
class GameCanvas extends Canvas implements Runnable, CommandListener {
  /**
   * True if the main thread has been asked to stop. No more animation is done.
   */
  private boolean stopped = false;
  /**
   * True if no game is in progress.
   */
  public boolean gameOver = true;
  /**
   * True if the game is paused.
   */
  public boolean paused = false;
  /**
   * True if the canvas is not visible.
   */
  private boolean hidden = false;
  /**
   * Current score.
   */
  private int score = 0;
  
  /**
   * Width of the device screen.
   */
  private int width;
  /**
   * Height of the device screen.
   */
  private int height;
  /**
   * Location of the 120x96 play area.
   */
  private int offsetX;
  /**
   * Location of the 120x96 play area.
   */
  private int offsetY;
  /**
   * The location of the viewport.
   */
  private int viewX;
  /**
   * The location of the viewport.
   */
  private int viewY;
  /**
   * X coordinate of the center of the player's ship.
   */
  private int gunnerX;
  /**
   * Y coordinate of the bottom of the player's ship.
   */
  private int gunnerY;  
  /**Column the gunner is in.*/
  private int gunnerColumn;
  
  /**Units per frame the gunner and the view advance in the y direction.*/
  private int scrollSpeed = 2;
  
  /**Heat from enemy hits; the game ends when it reaches 20.*/
  private int heat = 0;
  
  /**Bounds outside of which bullets and enemies are removed.*/
  private int minY, minX, maxY, maxX;
  
  /**
   * Offscreen buffer, or null if the device is double-buffered.
   */
  private Image buffer;
  /**
   * Graphics context for the offscreen buffer (null if not used). 
   */
  private Graphics bufferGraphics;
  
  /**
   * True if the whole screen needs to be drawn.
   */
  private boolean needsRepaint = true;
  
  /**
   * Target duration of one frame in milliseconds.
   */
  private int frameDelay = 100;
  
  /**
   * Handles keypad events and converts them to game actions.
   */
  private KeyPad keys = new KeyPad();
  
  /**Index of the current gunner image.*/
  private int gunnerFrame;
  
  /**Gunner images; [1] flashes as the ship nears destruction.*/
  private Image[] gunnerFrames = new Image[2];

  /**Animation frames for each enemy ship type.*/
  private Image [] shipFrames1 = new Image[7];
  private Image [] shipFrames2 = new Image[7];
  private Image [] shipFrames3 = new Image[7];
  private Image [] shipFrames0 = new Image[7]; //actual frames set in initialize()
  
  /**Frames of the bonus item.*/
  private Image [] missileFrames = new Image[7];
  
  /**Our explosion frames*/
  private Image[] explosionFrames = new Image[5];
  
  /**Our small explosion frames*/
  private Image[] smallExplosionFrames = new Image[3];
  
  /**
   * Gunner bullets, enemy bullets, spark effect, and logos.
   */
  private Image gunnerBullet, enemyBullet, hitSpark, titleImage, onIndicator;
  public Image logoImage;
  
  /**Index for which stage of game we're on in a mission. 0 for action, 1 for get ready, 2 for completion, and 3 for 
   * when all enemy ships have been accounted for.*/
  private int phase;
  /**
   * Counts down to advance to a new game phase.
   */
  private int phaseTimer;
  /**
   * Number of the current mission.
   */
  private int mission;
  /**
   * True within a bonus mission.
   */
  private boolean bonusMission = false;
  
  /**
   * Flash counters for the ammo and heat gauges.
   */
  private int ammoFlash, heatFlash;
  
  /**
   * Synchronization lock for the main thread.
   */
  public Object lock = new Object();
  
  /**
   * Normal small font for the game.
   */
  private Font font;
  
  /**The owning MIDlet.*/
  private App midlet;
  /**
   * The display of the MIDlet.
   */
  public Display display;
  
  /**
   * Text wrap setting for alerts.
   */
  private int wordWrapWidth;
  
  /**
   * Number of frames displayed since the game began.
   */
  private int frame = 0;
  
  /**
   * Fill color for blank screen space around the play area.
   */
  private int backgroundColor;
  
  /**
   * Current alert, or null if none.
   */
  private Alert alert;
  /**
   * Current form, or null if none.
   */
  public Form form;
  
  /**
   * Flag for what type of screen is currently being displayed.
   * 0 = blank 1 = logo 2 = menu 3 = game
   */
  private int screen = 0;
  
  /**
   * Toggled by the start key.
   */
  private boolean blink = true;
  
  /**
   * Initial values for each of the score entries.
   */
  public int[] highScores = new int[] { 500, 400, 300, 200, 100 };
  
  public final int lives = 3;
    
  /**
   * Initial values for each of the initials entries.
   */
  public String[] initials = new String[] { "ABC", "DEF", "GHI", "JKL", "MNO" };
  
  /**
   * Used for loading/saving the score records.
   */
  private byte[] recordBytes = new byte[30];
  /**
   * Persistent storage record store.
   */
  private RecordStore recordStore;
  /**
   * Set to true if a load or save error occurs so no further attempts to
   * access persistent storage are made.
   */
  boolean storageError = false;
  
  /**whether or not the bullet will continue to fire*/
  private boolean autoFire = false;
  /**Our current cooldown in between shots*/
  private int fireCooldown;
  
  /**Our first slot for bullets*/
  private int firstSlot = 0;
  
  /**Number of missiles left.*/
  private int ammo = 5;

  //****PARALEL ARRAYS FOR ENEMY BULLETS & PLAYER BULLETS*****
  
  /**Bullet kinds: 0 none, 1-2 gunner, 3-4 enemy, 5 spark.*/
  private int [] bulletKind = new int[6];//3*2
  
  /**
   * X locations of bullets.
   */
  private int[] bulletX = new int[6];//3*2
  /**
   * Y locations of bullets.
   */
  private int[] bulletY = new int[6];//3*2
  
  /**our bullet velocities. the method fireBullet() will determine if these are positive
   * or negative depending on if it is the player of the in game characters shooting */
  private int [] bulletVelY = new int[6];//3*2
  
  /**Number of target ships to destroy before the mission is completed*/
  private int targetKills;
  
  /**Number of target ships spawned in this mission*/
  private int spawnCount;
 
  /**Number of target ships destroyed in this mission*/
  private int destroyedCount;
  
  /**Spawn interval of the target ships*/
  private int targetSpawnInterval;
  
  /**
   * Total number of kills in the current mission.
   */
  private int kills;

  /**
   * The slot of the ship currently attacking the gunner, or -1 if none.
   * While it is set, no further attackers spawn.
   */
  private int lockedSlot;
  
  /**How often each ship appears*/
  private int [] spawnInterval = new int[5];
  /**Counter for spawning enemies*/
  private int [] spawnTimer = new int[5];
  
  /**Our flags for which column the ship has been spawned*/
  private boolean[] redOccupied = new boolean[7];
  private boolean[] blueOccupied = new boolean[7];
  
  /**what kind of ship is in our slot*/
  private int[] slotType = new int[4];
  private int[] slotState = new int[4];
  private int[] slotX = new int[4];
  private int[] slotY = new int[4];
  private int[] slotVelX = new int[4];
  private int[] slotVelY = new int[4];
  private int[] slotStartX = new int[4];
  /**Our X we go to*/
  private int[] slotTargetX = new int[4];
  private int[] slotTargetY = new int[4];
  private int[] slotHealth = new int[4];
  private int[] slotTimer = new int[4];
  private int[] slotFireTimer = new int[4];
  
  /**Column each enemy spawned in*/
  private int[] slotColumn = new int[4];
  private int[] slotLastDistance = new int[4];
  private int[] slotFrame = new int[4];
  private boolean[] slotAttacking = new boolean[4];
  private Image[][] slotFrames = new Image[4][];
  
  /**
   * The column of the most recent attacker spawn.
   */
  private int lastColumn;
  
  /**
   * Counts down after an attacker spawn; type 0 ships avoid lastColumn
   * until it runs out.
   */
  private int recentSpawnTimer;

  //----Background Stars
  
  private int[] starActive = new int[16];
  private int[] starX = new int[16];
  private int[] starY = new int[16];
  private int starSpawnTimer = 0;
  
  /**Lines of the current message, terminated by null*/
  private String[] messageLines = new String[5 + 1];
  /**Random number source with a fixed seed.*/
  private Random rng = new Random(0);

  /**
   * Flag set by the game canvas indicating the sleep command was detected.
   */
  private boolean sleepRequested = false;
  
  public Command sleepCommand = new Command("Sleep", Command.SCREEN, 1);
  public Command wakeCommand = new Command("Wake", Command.SCREEN, 1);
  
  private Command pauseCommand = new Command("Pause", Command.BACK, 1);
  private Command resumeCommand = new Command("Resume", Command.OK, 1);
  private Command startCommand = new Command("Start", Command.OK, 1);
  private Command exitCommand = new Command("Exit", Command.EXIT, 1);
  
  private Command quitCommand = new Command("Quit", Command.BACK, 1);
  private Command titleCommand = new Command("Title", Command.BACK, 1);
  
  private Command doneCommand = new Command("Done", Command.OK, 1);
  
  private Command yesCommand = new Command("Yes", Command.OK, 1);
  private Command noCommand = new Command("No", Command.CANCEL, 1);
  
  private boolean resumeRequested;
  private boolean startRequested;
  private boolean pauseRequested;
  private boolean exitRequested;
  private boolean quitRequested;
  private boolean titleRequested;
  private boolean yesRequested;
  private boolean noRequested;
  
  private static final int [] iconPositions = {28, 68, 60 , 68, 92, 68 };
  
  /**Current icon index for menus*/
  private int menuIndex;
  
  /**Creates the canvas for the given MIDlet.*/
  public GameCanvas(App m) {
    midlet = m;
  }

  /**
   * Initializes the application. Called only when the app is first run (not
   * each time it's un-paused).
   */
  private void initialize() {
    setCommandListener(this);
    display = Display.getDisplay(midlet);

    width = getWidth();
    height = getHeight();
    offsetX = (width - 120) / 2;
    offsetY = (height - 96) / 2;

    if (!isDoubleBuffered()) {
      // Drawing goes to this 120x96 image and paint() copies it to the screen; when the platform
      // already double-buffers, buffer stays null and paint() draws straight to the screen.
      buffer = Image.createImage(120, 96);
      bufferGraphics = buffer.getGraphics();
    }

    //always start in the center and at the 90th pixel
    gunnerX = 90;
    // The viewport trails the gunner by 96 units, so starting at 1000 keeps every world y in play
    // positive for a long time as gunnerY grows each frame.
    gunnerY = 1000;
    // Columns are 25 units wide, so x = 90 falls in column 3 of the 7 (0 to 6) that span the
    // 180-unit field.
    gunnerColumn = gunnerX / 25;
    updateViewport(2);
    
    for (int idx = 0; idx < 4; idx++) {
      // -1 marks a slot as empty; every enemy loop skips slots of that type.
      slotType[idx] = -1;
    }

    try {
      gunnerBullet = Image.createImage("/art/gbullet.png");
      enemyBullet = Image.createImage("/art/ebullet.png");
      hitSpark = Image.createImage("/art/pting.png");
      logoImage = Image.createImage("/art/logos.png");
      titleImage = Image.createImage("/art/title.png");
      onIndicator = Image.createImage("/art/on.png");
      
      //current frame of gunner
      gunnerFrames[0] = Image.createImage("/art/gunner0.png");
      gunnerFrames[1] = Image.createImage("/art/gunner1.png");

      //frame groups for each enemy type
      shipFrames0[0] = Image.createImage("/art/e0/e00.png");
      shipFrames0[1] = Image.createImage("/art/e0/e01.png");
      shipFrames0[2] = Image.createImage("/art/e0/e02.png");
      shipFrames0[3] = Image.createImage("/art/e0/e03.png");
      shipFrames0[4] = Image.createImage("/art/e0/e04.png");
      shipFrames0[5] = Image.createImage("/art/e0/e05.png");
      shipFrames0[6] = Image.createImage("/art/e0/e06.png");
      
      shipFrames1[0] = Image.createImage("/art/e1/e10.png");
      shipFrames1[1] = Image.createImage("/art/e1/e11.png");
      shipFrames1[2] = Image.createImage("/art/e1/e12.png");
      shipFrames1[3] = Image.createImage("/art/e1/e13.png");
      shipFrames1[4] = Image.createImage("/art/e1/e14.png");
      shipFrames1[5] = Image.createImage("/art/e1/e15.png");
      shipFrames1[6] = Image.createImage("/art/e1/e16.png");
      
      shipFrames2[0] = Image.createImage("/art/e2/e20.png");
      shipFrames2[1] = Image.createImage("/art/e2/e21.png");
      shipFrames2[2] = Image.createImage("/art/e2/e22.png");
      shipFrames2[3] = Image.createImage("/art/e2/e23.png");
      shipFrames2[4] = Image.createImage("/art/e2/e24.png");
      shipFrames2[5] = Image.createImage("/art/e2/e25.png");
      shipFrames2[6] = Image.createImage("/art/e2/e26.png");
      
      shipFrames3[0] = Image.createImage("/art/e3/e30.png");
      shipFrames3[1] = Image.createImage("/art/e3/e31.png");
      shipFrames3[2] = Image.createImage("/art/e3/e32.png");
      shipFrames3[3] = Image.createImage("/art/e3/e33.png");
      shipFrames3[4] = Image.createImage("/art/e3/e34.png");
      shipFrames3[5] = Image.createImage("/art/e3/e35.png");
      shipFrames3[6] = Image.createImage("/art/e3/e36.png");
      
      missileFrames[0] = Image.createImage("/art/a/a0.png");
      missileFrames[1] = Image.createImage("/art/a/a1.png");
      missileFrames[2] = Image.createImage("/art/a/a2.png");
      missileFrames[3] = Image.createImage("/art/a/a3.png");
      missileFrames[4] = Image.createImage("/art/a/a4.png");
      missileFrames[5] = Image.createImage("/art/a/a5.png");
      missileFrames[6] = Image.createImage("/art/a/a6.png");

      explosionFrames[0] = Image.createImage("/art/x/xe0.png");
      explosionFrames[1] = Image.createImage("/art/x/xe1.png");
      explosionFrames[2] = Image.createImage("/art/x/xe2.png");
      explosionFrames[3] = Image.createImage("/art/x/xe3.png");
      explosionFrames[4] = Image.createImage("/art/x/xe4.png");
    
      smallExplosionFrames[0] = Image.createImage("/art/x/xa0.png");
      smallExplosionFrames[1] = Image.createImage("/art/x/xa2.png");
      smallExplosionFrames[2] = Image.createImage("/art/x/xa3.png");
    } catch (IOException e) {
      // If any image fails to load, the images after it stay null and drawing them later will
      // throw.
      if (e.getMessage() != null) {
        System.out.println(e.getMessage());
      } else {
        System.out.println(" png file read failed");
      }
    }
    
    
    loadScores();
       
    // The wordwrap setting. Zero or less disables word wrapping.
    try {
      // A missing or non-numeric Word-Wrap property falls back to 95 percent of the screen width.
      wordWrapWidth = Integer.parseInt(midlet.getAppProperty("Word-Wrap"));
    } catch (NumberFormatException e) {
      wordWrapWidth = 95;
    }
  }

  public void stop() {
    stopped = true;
    // Notify any waiting sleeping to exit immediately.
    synchronized (lock) {
      // Wakes a sleepFor() wait so the loops see stopped and leave without waiting for a command.
      lock.notifyAll();
    }
  }

  /**
   * Loads a text resource.
   * 
   * @param filename
   *          The resource filename.
   * @param hint
   *          The expected length of the file.
   * @return The text stream as a byte array.
   * @throws IOException
   *          If the resource is missing or cannot be read.
   */
  private byte[] loadResource(String filename, int hint) throws IOException {
    InputStream in = getClass().getResourceAsStream(filename);
    if (in == null) {
      // getResourceAsStream returns null for a missing resource; throwing here lets callers show
      // their fallback text.
      throw new IOException();
    }
    int c = 0;
    byte bytes[] = null;
    Vector chunks = null;
    // A hint of 0 reads in 200-byte chunks. A nonzero hint sizes the first chunk, so a file
    // shorter than the hint is read in one pass.
    if (hint == 0) {
      chunks = new Vector(3, 2);
      bytes = new byte[200];
    } else {
      chunks = new Vector(1);
      bytes = new byte[hint];
    }

    try {
      do {
        int len = 0;
        do {
          c = in.read();
          if (c != -1) {
            bytes[len] = (byte)c;
            len++;
          }
        } while (c != -1 && len != bytes.length);
      
        if (c == -1) {
          int totalLength = len;
          for (int i = 0; i < chunks.size(); i++) {
            totalLength += ((byte[])chunks.elementAt(i)).length;
          }

          // Joins the queued full chunks and the final partial chunk into one array. For example,
          // hint 600 and a 700-byte file give 600 + 100.
          byte s[] = new byte[totalLength];
          int r = 0;
          for (int i = 0; i < chunks.size(); i++) {
            System.arraycopy(chunks.elementAt(i), 0, s, r, ((byte[])chunks
                .elementAt(i)).length);
            r += ((byte[])chunks.elementAt(i)).length;
            // Clears each chunk as soon as it is copied, so gc() can free it before the result is
            // returned.
            chunks.setElementAt(null, i);
          }
          System.arraycopy(bytes, 0, s, r, len);
          chunks.removeAllElements();
          System.gc();

          return s;
        }
      
        chunks.addElement(bytes);
        bytes = new byte[200];
      } while (true);
    } finally {
      in.close();
    }
  }

  /**
   * Pre-process text to perform word wrapping. Forced newlines are preserved.
   * Lines are broken at the last word-boundary that fits in the given width.
   * 
   * @param text
   *          Text to be wrapped.
   * @return Text with embedded newlines inserted.
   */
  private String wrapText(String text) {
    if (wordWrapWidth <= 0) {
      return text;
    }
    
    Font f = Font.getDefaultFont();
    // The wrap width is a percentage of the screen width; 95 on a 176-wide screen gives 167.
    int width = this.width * wordWrapWidth / 100;
    // Make character buffer with 30 bytes of insertion workspace at the
    // beginning.
    char[] in = new char[text.length() + 30];
    text.getChars(0, text.length(), in, 30);
    int out = 0;
    // Current character.
    int i = 30;
    // First character on the current line.
    int j = 30;
    // Current search character.
    int k = 30;
    
    while (i < in.length) {
      // Handle forced line break.
      if (in[i] == '\n') {
        in[out++] = in[i++];
        j = i;
        continue;
      }
      
      // Skip spaces up the next word.
      k = i;
      while (k < in.length && in[k] == ' ') {
        k++;
      }
      // Break the line if forced.
      if (k < in.length && in[k] == '\n') {
        i = k;
        continue;
      }
      
      // Move to the end of the word.
      int wordStart = k;
      while (k < in.length && in[k] != ' ' && in[k] != '\n') {
        k++;
      }
      
      // If the single word fits on the line.
      if (f.charsWidth(in, wordStart, k - wordStart) < width) {
        // If the line isn't full.
        if (f.charsWidth(in, j, k - j) < width) {
          // Copy word to end of line. Keep filling the line.
          while (i < k) {
            in[out++] = in[i++];
          }
        } else {
          // Insert a line break and continue with the next word.
          in[out++] = '\n';
          // Spaces after a break are dropped so the new line does not start with blanks.
          while (i < in.length && in[i] == ' ') {
            i++;
          }
          j = i;
        }
      } else {
        // Fill the line to the maximum and insert line break.
        while (f.charsWidth(in, j, i - j + 1) < width) {
          in[out++] = in[i++];
        }
        in[out++] = '\n';
        j = i;
      }
    }
    return new String(in, 0, out);
  }

  /**
   * Retrieves the high scores from persistant store and sets the highScores
   * array.
   */
  private void loadScores() {
    // If a previous error occured, don't reattempt it.
    if (storageError) {
      return;
    }
    // Open the record store, reading the previous score and initials.

    int cleanupState = 0;       // Cleanup handling flag.
    int errorType = 0;
    try {
      // Creates the store if it is missing, so an empty store just keeps the built-in defaults.
      recordStore = RecordStore.openRecordStore("spacex", true);
      // cleanupState above 0 means the store is open and the finally block must close it. 5 means
      // it was already closed normally.
      cleanupState = 1;
      if (recordStore.getNumRecords() != 0) {
        cleanupState = 2;
        // The record is 30 bytes: five 3-byte initials, then five 3-byte big-endian scores.
        recordBytes = recordStore.getRecord(1);
        int p = 0;
        for (int i = 0; i < 5; i++) {
          initials[i] = new String(recordBytes, p, 3);
          p += 3;
        }
        for (int i = 0; i < 5; i++) {
          highScores[i] = 0;
          for (int b = 0; b < 3; b++) {
            // Rebuilds a 24-bit score from 3 bytes; "& 0xff" stops sign extension. Bytes 0x00 0x01
            // 0xF4 give 500.
            highScores[i] = highScores[i] << 8 | recordBytes[p++] & 0xff;
          }
        }
      }
      cleanupState = 5;
      recordStore.closeRecordStore();
    } catch (RecordStoreFullException e) {
      errorType = 2;
    } catch (RecordStoreException e) {
      errorType = 1;
    } finally {
      if (cleanupState != 0 && cleanupState != 5) {
        try {
          recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
      }
    }
    if (errorType != 0) {
      // After one failure storageError stays set, so neither load nor save is tried again this
      // session.
      storageError = true;
      String msg;
      if (errorType == 1) {
        msg = "Error loading high score list. The list will not be kept between sessions";
      } else {
        msg = "Persistent storage is full. The list will not be kept between sessions";
      }
      alert = new Alert("Load Error", msg, null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      // Its dismiss command wakes the game thread, which then shows the canvas.
      alert.setCommandListener(this);
      display.setCurrent(alert);
      // Blocks the game thread until a command or show event notifies the lock, keeping the error
      // alert on screen.
      sleepFor(Integer.MAX_VALUE);
      alert = null;
    }
  }

  /**
   * Stores the high scores and initials in the persistent store.
   */
  private void saveScores() {
    if (storageError) {
      return;
    }
    int cleanupState = 0;
    int errorType = 0;
    int p = 0;
    for (int i = 0; i < 5; i++) {
      // Fills with spaces first, so initials shorter than 3 chars are padded and do not keep old
      // bytes.
      recordBytes[p+2] = recordBytes[p+1] = recordBytes[p] = ' ';
      // Copies length() bytes, which matches the byte count only for single-byte chars.
      // enterHighScore trims initials to 3 chars.
      System.arraycopy(initials[i].getBytes(), 0, recordBytes, p,
          initials[i].length());
      p += 3;
    }
    for (int i = 0; i < 5; i++) {
      for (int b = 16; b >= 0; b -= 8) {
        // Writes only the low 24 bits, so scores of 16777216 or more wrap on save.
        recordBytes[p++] = (byte)(highScores[i] >> b & 0xff);
      }
    }
    try {
      cleanupState = 0; // Cleanup handling flag.
      recordStore = RecordStore.openRecordStore("spacex", true);
      cleanupState = 1;
      if (recordStore.getNumRecords() == 0) {
        cleanupState = 3;
        // Record 1 is the only record; the first save adds it and later saves overwrite it.
        recordStore.addRecord(recordBytes, 0, recordBytes.length);
      } else {
        cleanupState = 4;
        recordStore.setRecord(1, recordBytes, 0, recordBytes.length);
      }
      cleanupState = 5;
      recordStore.closeRecordStore();
    } catch (RecordStoreFullException e) {
      errorType = 2;
    } catch (RecordStoreException e) {
      errorType = 1;
    } finally {
      if (cleanupState != 0 && cleanupState != 5) {
        try {
          recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
      }
    }
    if (errorType != 0) {
      storageError = true;
      String msg;
      if (errorType == 1) {
        msg = "Error saving high score list. The list will not be kept between sessions";
      } else {
        msg = "Persistent storage is full.  The list will not be kept between sessions";
      }
      alert = new Alert("Save Error", msg, null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      // Its dismiss command wakes the game thread, which then shows the high score list.
      alert.setCommandListener(this);
      display.setCurrent(alert);
      sleepFor(Integer.MAX_VALUE);
      alert = null;
    }
  }

  
  /**Applies keypad input and advances the gunner.*/
  private void handleInput() {
    
    //frame mask for the warning flicker
    int flickerMask;
    //---Make our gunner ship flicker if he is about to blow up***
    int heatLeft = 20-heat;
    
    // Heat of 20 or more ends the game at once; the damaged image is left showing.
    if(heatLeft <= 0){
        gameOver = true;
        gunnerFrame = 1;
        return;
    }
    
    if(heatLeft == 1){
        // The flicker masks make the damaged image show more often near death: mask 1 gives every
        // other frame, 3 one in four, and 7 one in eight.
        flickerMask = 1;
    }
    else if(heatLeft == 2){
        flickerMask = 3;
    }
    else if(heatLeft == 3){
        flickerMask = 7;
    }
    else 
        flickerMask = -1;
    
    //flicker the gunner image when close to destruction
    if(frame == 0){     //the 0 frame's alway our normal ship animation
        gunnerFrame = 0;
    }
    else
        gunnerFrame = (frame & flickerMask) == 0 ? 1 : 0;
    
    //3 points every 8 frames while in action
    if(phase == 0){
        if((frame & 7) == 0) 
            score += 3;
    }
 
    //gunner ship always moving forward at the scroll speed
    //note that our velocity will only be added to if in phase 0 or phase 3
    gunnerY += scrollSpeed;

    if(phase == 0 || phase == 3){
    
      // Respond to left movement.
      if(keys.left.wasHeld()){
        //our left movement defaults to 4
        gunnerX -= 4;

        // Verify horizontal position.
        if(gunnerX < gunnerFrames[0].getWidth() / 2) {
          // Keeps the ship fully inside the left edge. The right limit mirrors this against the
          // 180-unit field.
          gunnerX = gunnerFrames[0].getWidth() / 2;
        }

        // Update the gunner's column.
        gunnerColumn = gunnerX / 25;
      }

    if(keys.right.wasHeld()){
        //all right movement defaults to 4
        gunnerX += 4;

        // Verify horizontal position.
        if (gunnerX > 180 - gunnerFrames[0].getWidth() / 2) {
          gunnerX = 180 - gunnerFrames[0].getWidth() / 2;
        }

        // Update the gunner's column.
        gunnerColumn = gunnerX / 25;
    }

    //Fire a basic bullet of type 1 for each press of up
    int c = keys.up.getLastPressCount();
    while (c-- > 0) {
      // Each queued press fires one shot; presses are dropped once the three player bullet slots
      // are full.
      if(!fireBullet(1, gunnerX, gunnerY - 14))
        break;//the bullet buffer is full
    }

    c = keys.down.getLastPressCount();
    while (c-- > 0) {
        //toggle auto fire
        autoFire = !autoFire;
    }

    c = keys.fire.getLastPressCount();
    while (c-- > 0) {
      if (ammo > 0){
        //fire a missile if any are left
        if(fireBullet(2, gunnerX, gunnerY - 14))
          ammo--;
      }
    }

    // Auto fire a bullet every few frames.
    if(autoFire && phase == 0) {
      // With a cooldown of 3, auto fire shoots every fourth frame.
      if (--fireCooldown < 0) {
        fireBullet(1, gunnerX, gunnerY - 14);
        fireCooldown = 3;
      }
    }
    }
    
  }
  
  /**
   * Fires an enemy ship's shot or the player's gunner's shot at the specified location
   * if a bullet slot of that group is free.
   * @param type an int for the method to search for the specified type of bullet to fire
   * @param x The <b>middle</b> horizontal point of the new bullet. ( i.e. where the specific ship's gun is located)
   * @param y The vertical point of the new bullet
   * @return True if the bullet was fired.
   */
  private boolean fireBullet(int type, int x, int y) {
    int first;
    int last;
    int bulletVelocity;

    // Slots 0-2 belong to the gunner and move up 4 per frame; slots 3-5 belong to enemies and move
    // down 6. So each side has at most three shots in flight.
    if(type >= 3) {
      first = 3;
      last = 6;
      bulletVelocity = 6;
    } else {
      first = 0;
      last = 3;
      bulletVelocity = -4;
    }

    int i;// placed outside the for statement so we can test the value
    for(i = first; i < last; i++) {
      // Kind 0 marks a free slot; a spark (5) still holds its slot until the next update clears
      // it.
      if(bulletKind[i] == 0)
        break;
    }

    // Ignore the shot if the bullet buffer is full.
    if (i == last) {
      return false;
    }

    // Add the bullet to the free slot.
    bulletKind[i] = type;
    bulletX[i] = x;
    bulletY[i] = y;
    bulletVelY[i] = bulletVelocity;
    
    return true;
  }
  
  /**Moves the bullets and handles their collisions once per frame.*/
  private void updateBullets() {
    
    // Update object positions.
    for (int i = 0; i < 6; i++) {
      if(bulletKind[i] == 5){
        // A spark lasts exactly one drawn frame before its slot is freed.
        bulletKind[i] = 0;
      }
      if (bulletKind[i] != 0) {
        bulletY[i] += bulletVelY[i];

        //---CHECK FOR COLLISIONS
        // Cache bullet position
        int bx = bulletX[i];
        int by = bulletY[i];
        // Bullets only check for collisions while inside the bounds;
        // otherwise they are removed.
        
        if (bx >= minX && maxX >= bx && by >= minY && maxY >= by) {

          // For player's bullets, check enemies for collision and remove the
          // bullet if a collision occurs.
          if (bulletKind[i] < 3) {
            for (int ei = 0; ei < 4; ei++) {
              // Don't check for collisions with empty slots or dying enemies.
              if (slotType[ei] != -1 && slotState[ei] !=4) {

                // Bounding box collision logic (different for each enemy type).
                boolean collides = false;
                int top, xdiff;
                switch (slotType[ei]) {
                  case 1:
                    top = by - slotY[ei];
                    if (top <= 5 && top >= -5 && Math.abs(bx - slotX[ei]) < 9) {
                      collides = true;
                    }
                    break;
                  case 2:
                    top = by - slotY[ei];
                    if (top <= 6 && top >= -4) {
                      xdiff = Math.abs(bx - slotX[ei]);
                      if (xdiff < 9 && 6 - top > xdiff) {
                        collides = true;
                      }
                    }
                    break;
                  default:
                    if (by - slotY[ei] <= 6 && Math.abs(bx - slotX[ei]) < 6
                        && approxDistance(bx - slotX[ei], by - slotY[ei]) < 6) {
                      collides = true;
                    }
                    break;
                }
                if (collides) {
                  
                  // Add damage based on bullet type.
                  slotHealth[ei] -= (bulletKind[i] == 2) ? 6 : 1;
                  
                  // Turn the bullet into a spark.
                  bulletKind[i] = 5;
                  break;
                }
              }
            }
          } else {

            // Check against player position.
            int ydiff = gunnerY - by;
            if (ydiff < 14 && ydiff >= 0 && Math.abs(gunnerX - bx) < 21) {
              int xdiff = Math.abs(gunnerX - bx);
              // A triangle-shaped hit zone: 21 wide at the nose, narrowing to about 1 at ydiff 13.
              if (xdiff < 14 - ydiff + (14 - ydiff) / 2) {
                // An enemy missile (kind 4) adds 2 heat, a bullet adds 1.
                heat += (bulletKind[i] == 4) ? 2 : 1;
                bulletKind[i] = 5;
              }
            }
          }
        } else {
          bulletKind[i] = 0;
        }
      }
    }
  }

  /**
   * Counts down the spawn timers and spawns new enemy ships.
   */
  private void updateSpawns() {
    
    if (phaseTimer == 50) {
      // Every fifth mission (indices 4, 9, 14 and so on) is a bonus mission.
      bonusMission = mission % 5 == 4;
      resetMission();
    }

    // Advance phase of play if a preset time has elapsed.
    phaseTimer--;
    recentSpawnTimer--;
    if (phaseTimer < 0) {
      // Advance to active play.
      phase = 0;
    }  else if (phaseTimer <= 100) {
      if (phaseTimer <= 50) {
        // Starting a new level.
        phase = 1;
      }
      return;
    }

    // Advance to mission summary screen when the mission is completed
    if (phase == 3) {
      boolean fieldBusy = false;
      // A mission only completes once no bullets and no enemies are left on the field.
      for (int i = firstSlot; i < 6 && !fieldBusy; i++) {
        if (bulletKind[i] != 0) {
          fieldBusy = true;
        }
      }
      for (int i = 0; i < 4 && !fieldBusy; i++) {
        if (slotType[i] != -1) {
          fieldBusy = true;
        }
      }
      if (!fieldBusy) {
        mission++;
        score += 200;
        phaseTimer = 100;
        phase = 2;
        return;
      }
    }

    // Advance to board clear phase if a bonus mission is completed or a
    // normal mission is ending.
    if ((bonusMission && phaseTimer < -200) ||
        (!bonusMission && targetKills == destroyedCount)) {
      // Begin ending the mission.
      phaseTimer = 200;
      phase = 3;
      return;
    }

    // Handle a target ship spawn.
    int i = 3;
    // Target (type 3) spawns wait while another attacker holds lockedSlot.
    if (--spawnTimer[i] <= 0 && lockedSlot < 0) {
      int column = findFreeColumn();
      if (column >= 0) {
        spawnSlot(i, column);
        setSpawnTimer(i, 2);
        spawnCount++;
        lastColumn = column;
        recentSpawnTimer = 9;
      }
    }

    //bonus item spawn
    i = 4;
    if (--spawnTimer[i] <= 0 && (lockedSlot < 0 || slotType[lockedSlot]
        != 3)) {

      // The bonus item enters from column -1 or 7, just off either side, and drifts toward the
      // gunner.
      spawnSlot(i, rng.nextInt() < 0 ? -1 : 7);
      setSpawnTimer(i, 2);
    }

    //type 2 ship spawn
    i = 2;
    if (--spawnTimer[i] <= 0 && lockedSlot < 0) {
      int column = findFreeColumn();
      if (column >= 0) {
        spawnSlot(i, column);
        setSpawnTimer(i, 2);
        lastColumn = column;
        recentSpawnTimer = 9;
      }
    }

    //type 1 ship spawn
    i = 1;
    if (--spawnTimer[i] <= 0  && lockedSlot < 0) {
      int column = findBlueColumn();
      if (column >= 0) {
        spawnSlot(i, column);
        setSpawnTimer(i, 2);
        lastColumn = column;
        recentSpawnTimer = 9;
      }
    }

    //type 0 ship spawn
    i = 0;
    if (--spawnTimer[i] <= 0) {
      int column = findRedColumn();
      // A type 0 ship avoids the column of a recent attacker spawn until recentSpawnTimer runs out.
      if (recentSpawnTimer <= 0 || column < 0 || column != lastColumn) {
        if (column >= 0) {
          spawnSlot(i, column);
          setSpawnTimer(i, 2);
        }
      }
    }
  }


  /**
   * Places an enemy of the given type in the first free enemy slot.
   *<p>
   * @param sType an int used to descern between enemy ships
   * @param column The column to spawn the enemy in
   */
  private void spawnSlot(int sType, int column) {
    
    //Find first empty enemy slot or abort.
    int spawnSlot = 0;
    for (; spawnSlot < 4 && slotType[spawnSlot] != -1; spawnSlot++) {
    }
    if (spawnSlot == 4) {
      return;
    }

    // Initialize slot details.
    slotType[spawnSlot] = sType;
    slotState[spawnSlot] = 0;
    switch(sType){
    case 0:
      slotHealth[spawnSlot] = 4;
      slotFrames[spawnSlot] = shipFrames1;
      // Type 0 and type 1 ships reserve their column until they die or leave; other types do not.
      redOccupied[column] = true;
      break;
    case 1:
      slotHealth[spawnSlot] = 4;
      slotFrames[spawnSlot] = shipFrames2;
      blueOccupied[column] = true;
      break;
    case 2:
      slotHealth[spawnSlot] = 4;
      slotFrames[spawnSlot] = shipFrames3;
      break;
    case 3:
      slotHealth[spawnSlot] = 6;
      slotFrames[spawnSlot] = shipFrames0;
      break;
    case 4:
      slotHealth[spawnSlot] = 1;
      slotFrames[spawnSlot] = missileFrames;
      break;
    }
    // Starts on the middle frame, which is the straight-facing image in the 7-frame ship sets.
    slotFrame[spawnSlot] = slotFrames[spawnSlot].length / 2;
    slotX[spawnSlot] = column * 25 + 12;
    slotColumn[spawnSlot] = column;
    if (sType == 4) {
      slotY[spawnSlot] = gunnerY - 60;
      slotVelY[spawnSlot] = scrollSpeed;
      int sdiff = slotX[spawnSlot] > gunnerX ? -1  : 1;
      sdiff *= randomBelow(3) + 2;
      slotVelX[spawnSlot] = sdiff;
    } else {
      // Ships start 20 units above the view and close on the gunner at 2 units per frame relative
      // to it.
      slotY[spawnSlot] = viewY - 20;
      slotVelY[spawnSlot] = scrollSpeed + 2;
      slotVelX[spawnSlot] = 0;
    }

    // Initialize slot timer to activate the enemy at the specified point.
    switch (sType) {
      case 0:
        slotTimer[spawnSlot] = 120 - 25;
        break;
      case 1:
        slotTimer[spawnSlot] = 120 - 45;
        break;
      case 4:
        slotTimer[spawnSlot] = 30;
        // The bonus item holds lockedSlot too, which stops other attacker spawns while it is on
        // screen.
        lockedSlot = spawnSlot;
        break;
      default:
        // Shorten the approach distance when another ship lies between
        // this column and the gunner's column.
        int step = gunnerColumn > column ? 1 : -1;
        int slotRange = 0;
        int nearestInRange = 1;
        if (column != gunnerColumn) {
          for (int i = column + step; i != gunnerColumn + step; i += step) {
            if (blueOccupied[i]) {
              slotRange = 3;
              break;
            } else if (redOccupied[i]) {
              slotRange = 2;
              break;
            }
            nearestInRange++;
          }
        }
        // A ship blocking the path shortens the approach distance; a nearer blocker shortens it
        // more. A type 1 ship in the next column gives 120 - 54 = 66.
        slotTimer[spawnSlot] = 120 - 18 * slotRange / nearestInRange;
        lockedSlot = spawnSlot;
        break;
    }
    if (sType != 4) {
      // Turns the approach distance into frames. For example, (1000 - (904 - 20) - 95) / 2 gives
      // 10 frames for type 0.
      slotTimer[spawnSlot] = (gunnerY - slotY[spawnSlot]
          - slotTimer[spawnSlot])
          / (slotVelY[spawnSlot] - scrollSpeed);
    }
    slotAttacking[spawnSlot] = false;
  }

  /**
   * Forces an enemy to move to an "attacking" direction of motion and
   * speed. The enemy will still be vulnerable to player bullets.
   * 
   * @param si
   *          The index of the slot for the unit launching the attack.
   */
  private void beginAttack(int si) {
    // A dying ship keeps its death motion.
    if (slotState[si] == 4) {
      return;
    }
    slotAttacking[si] = true;
    slotState[si] = 3;
    switch (slotType[si]) {
      case 2:
      case 3:
        int xdiff = slotX[si] - gunnerX;
        if (Math.abs(xdiff) < 3) {
          slotVelX[si] = rng.nextInt() < 0 ? -3 : 3;
        } else {
          slotVelX[si] = xdiff < 0 ? -3 : 3;
        }
        break;
      default:
        slotVelX[si] = 0;
        // Moving slower than the scroll makes these ships drift back up past the gunner and out of
        // view.
        slotVelY[si] = scrollSpeed - 2;
    }
  }

  /**
   * Advances an enemy to its next state.
   * 
   * @param si
   *          The index of the slot to advance.
   */
  private void advanceSlot(int si) {
    switch (slotType[si]) {
      case 0:
        switch (slotState[si]) {
          case 5:
            beginAttack(si);
            break;
          case 0:
            // Cruise for a while before attacking.
            slotState[si] = 5;
            slotVelY[si] = scrollSpeed;
            slotTimer[si] = 100;
            break;
          case 4:
            slotType[si] = -1;
            redOccupied[slotColumn[si]] = false;
            kills++;
            score += 100;
            break;
        }
        break;
      case 2:
      case 3:
        switch (slotState[si]) {
          case 0:
            slotState[si] = 1;
            slotTargetX[si] = gunnerX;
            slotVelY[si] = scrollSpeed + 2;
            slotVelX[si] = 2 * (gunnerColumn - slotColumn[si]);
            if (slotVelX[si] == 0) {
              slotVelX[si] = gunnerX - slotX[si] < 0 ? -1 : 1;
            }
            break;
          case 1:
            slotState[si] = 2;
            slotTimer[si] = 10;
            break;
          case 2:
            beginAttack(si);
            break;
          case 4:
            if (slotType[si] == 3) {
              // Only type 3 kills count toward the mission target.
              destroyedCount++;
            }
            slotType[si] = -1;
            kills++;
            score += 100;
            break;
        }
        break;
      case 4:
        // Bonus item.
        switch (slotState[si]) {
          case 0:
            slotState[si] = 3;
            slotAttacking[si] = true;
            break;
          case 4:
            // Bonus item: refill missiles, or reduce heat if they are full.
            if (ammo == 5) {
              if (heat != 0) {
                // Heat drops only when missiles are already full; otherwise the item refills ammo.
                heat -= 5;
                if (heat < 0) {
                  heat = 0;
                }
                heatFlash = 2;
              }
            } else {
              ammo = 5;
              ammoFlash = 2;
            }
            slotType[si] = -1;
            kills++;
            break;
        }
        break;
      case 1:
        switch (slotState[si]) {
          case 5:
            int step = gunnerColumn > slotColumn[si] ? 1 : -1;
            boolean blocked = false;
            // Looks for a type 1 ship between this one and the gunner's column.
            for (int i = slotColumn[si] + step; i != gunnerColumn + step && !blocked; i += step) {
              if (blueOccupied[i]) {
                blocked = true;
              }
            }
            if (blocked) {
              if (Math.abs(gunnerColumn - slotColumn[si]) < 2) {
                slotState[si] = 2;
                slotTimer[si] = 20;
                slotStartX[si] = slotX[si];
                return;
              } else {
                beginAttack(si);
                return;
              }
            } else if (lockedSlot < 0 || slotType[lockedSlot] == 4) {
              // Only one ship may lock on at a time; the bonus item does not block the lock.
              lockedSlot = si;
              slotState[si] = 1;
              slotStartX[si] = slotX[si];
              slotTargetX[si] = gunnerColumn * 25 + 12;
              slotTargetY[si] = slotY[si];
              slotVelX[si] = slotTargetX[si] < slotX[si] ? -2 : 2;
            } else {
              return;
            }
            return;
          case 0:
            break;
          case 1:
            slotState[si] = 2;
            slotTimer[si] = 20;
            return;
          case 2:
            // Return to the starting column.
            slotState[si] = 6;
            slotTargetX[si] = slotStartX[si];
            slotTargetY[si] = slotY[si];
            slotVelX[si] = slotTargetX[si] < slotX[si] ? -2 : 2;
            return;
          case 6:
            // Returning to the start column frees the lock and goes back to cruising.
            lockedSlot = -1;
            break;
          case 4:
            slotType[si] = -1;
            blueOccupied[slotColumn[si]] = false;
            kills++;
            score += 100;
            return;
          default:
            return;
        }
        // Reached from states 0 and 6: cruise at scroll speed for 50 frames.
        slotState[si] = 5;
        slotVelY[si] = scrollSpeed;
        slotTimer[si] = 50;
        break;
    }
  }

  /**
   * Animates the enemies based on their current state.
   */
  private void updateSlots() {
    for (int idx = 0; idx < 4; idx++) {
      if (slotType[idx] != -1) {

        // Check if enemy should start dying.
        if (slotState[idx] != 4 && slotHealth[idx] <= 0) {
          slotState[idx] = 4;
          // The bonus item uses the 3-frame small explosion; ships use the 5-frame one.
          slotFrames[idx] = slotType[idx] == 4 ? smallExplosionFrames : explosionFrames;
          slotFrame[idx] = 0;
          slotVelX[idx] = 0;
          slotVelY[idx] = scrollSpeed;
          slotTimer[idx] = 1;
          if (idx == lockedSlot) {
            lockedSlot = -1;
          }
        }

        // Outside active play every enemy starts its attack run.
        if (phase != 0) {
          // Outside active play every ship is forced to attack and leave, so the field clears and
          // phase 3 can finish.
          beginAttack(idx);
        }

        // Move the enemies one frame per game frame.
        slotX[idx] += slotVelX[idx];
        slotY[idx] += slotVelY[idx];

        if (lockedSlot == idx && (slotType[idx] == 2 || slotType[idx] == 3)) {
          // The lock is released when a ship comes within 60 units of the gunner, so a new
          // attacker can spawn.
          if (gunnerY - slotY[idx] < 60) {
            lockedSlot = -1;
          }
        }

        // Keep each slot animated.
        if (slotState[idx] != 4) {
          switch (slotType[idx]) {
            case 0:
            case 4:
              slotFrame[idx]++;
              if (slotFrame[idx] >= slotFrames[idx].length) {
                slotFrame[idx] = 0;
              }
              break;
            case 1:
            case 2:
            case 3:
              // Find the appropriate frame for current facing.
              int facingFrame = slotFrames[idx].length / 2
                  + slotVelX[idx];
              if (facingFrame < 0) {
                facingFrame = 0;
              } else if (facingFrame >= slotFrames[idx].length) {
                facingFrame = slotFrames[idx].length - 1;
              }
              // Animate toward that frame.
              if (slotFrame[idx] != facingFrame) {
                // Turns one frame per tick instead of snapping to the new facing.
                slotFrame[idx] += (facingFrame > slotFrame[idx] ? 1 : -1);
              }
              break;
          }
        }
        
        switch (slotState[idx]) {
          case 0:
            slotTimer[idx]--;// approach for a short time, then advance
            if (slotTimer[idx] < 0) {
              advanceSlot(idx);
            }
            break;
          case 1:
            // Move toward the target column while firing.
            tickFire(idx, 256, 128);
            if (Math.abs(gunnerX - slotX[idx]) < 3) {
              slotVelX[idx] = 0;
              advanceSlot(idx);
            } else if (reachedTarget(idx)) {
              advanceSlot(idx);
            }
            break;
          case 2:
            // Pause before descending
            tickFire(idx, 64, 64);
            if (slotType[idx] == 2 || slotType[idx] == 3) {
              // Advance when the timer runs out near the gunner, or when
              // very close to the gunner.
              int ydiff = gunnerY - slotY[idx];
              slotTimer[idx]--;
              if ((slotTimer[idx] <= 0 && ydiff < 60) || ydiff < 30) {
                advanceSlot(idx);
              }
            } else {
              slotTimer[idx]--;
              if (slotTimer[idx] <= 0) {
                advanceSlot(idx);
              }
            }
            break;
          case 3:
            boolean outOfScreen = slotX[idx] < minX || maxX < slotX[idx]
                || slotY[idx] < minY || maxY < slotY[idx];
            if (outOfScreen) {
              if (slotType[idx] == 0) {
                redOccupied[slotColumn[idx]] = false;
              } else if (slotType[idx] == 1) {
                blueOccupied[slotColumn[idx]] = false;
              }
              if (lockedSlot == idx) {
                lockedSlot = -1;
              }
              // A ship leaving the bounds just disappears; no kill or score is counted.
              slotType[idx] = -1;
            }
            if (slotType[idx] == 2 || slotType[idx] == 3) {
              // Ease off close to the gunner, otherwise pursue at full speed.
              if (gunnerY - slotY[idx] < 30) {
                int distance = Math.abs(gunnerX - slotX[idx]);
                if (distance > 25) {
                  slotVelY[idx] = scrollSpeed + 2;
                } else if (distance > 13) {
                  slotVelY[idx] = scrollSpeed + 1;
                } else {
                  slotVelY[idx] = scrollSpeed;
                }
              } else {
                slotVelY[idx] = scrollSpeed + 2;
              }
            }
            break;
          case 4:
            slotTimer[idx]--;
            if (slotTimer[idx] <= 0) {
              // Animate dying ship.
              slotFrame[idx]++;
              if (slotFrame[idx] >= slotFrames[idx].length) {
                advanceSlot(idx);
              } else {
                slotTimer[idx] = 1;
              }
            }
            break;
          case 5:
            tickFire(idx, 256, 128);
            slotTimer[idx]--;
            if (slotTimer[idx] <= 0) {
              advanceSlot(idx);
            }
            break;
          case 6:
            if (reachedTarget(idx)) {
              advanceSlot(idx);
            }
            break;
        }
      }
    }
  }

  /**
   * Check if an enemy has reached past a target position.
   * 
   * @param si
   *          The index of the slot for the unit being checked.
   * @return True if position crossed a target.
   */
  private boolean reachedTarget(int si) {
    int xdiff = slotX[si] - slotTargetX[si];
    // Stops when the ship reaches or passes its target, or is within 2 units of it, then puts it
    // exactly on the target.
    if (xdiff > 0 && slotVelX[si] > 0 || xdiff < 0 && slotVelX[si] < 0 || Math.abs(xdiff) < 2) {
      // Enemy reached a target.
      slotVelX[si] = 0;
      slotX[si] = slotTargetX[si];
      return true;
    } else {
      return false;
    }
  }

  /**
   * Resets an enemy fire timer based on the distance between the
   * gunner and the enemy.
   * 
   * @param si
   *          The index of the slot for the unit to be fired.
   * @param origin
   *          Starting aimer number out of 256 for the firing slot.
   * @param spread
   *          How wide the aimer varies out of a 256 total.
   * @param force
   *          True if the timer should be reset without checking distance.
   */
  private void aimFire(int si, int origin, int spread, boolean force) {
    int distance = Math.abs(gunnerX - slotX[si]);
    // Occaisionally check if we're getting closer to fire.
    if (force || ((frame & 7) == 0 && distance < slotLastDistance[si])) {
      // Roll a 0-255 random number.
      int roll = rng.nextInt() >>> 24;
      // Enemy won't aim at gunner unless gunner is below the enemy.
      int ydiff = gunnerY - slotY[si];
      if (ydiff < 0) {
        // No fire is scheduled while the gunner is above the ship.
        return;
      }
      // Apply a randomizer to the range so there will be bursts.
      int alpha = spread * roll >>> 8;
      if (rng.nextInt() < 0) {
        alpha = -alpha;
      }
      // Calculate the number of frames to the target:
      //   [vertical movement] + [spatial movement to retarget].
      slotFireTimer[si] = (((distance >>> 1) + (ydiff >>> 2)) * (origin
          + alpha)) >>> 8;
      slotLastDistance[si] = distance;
    }
  }

  /**
   * Counts down an enemy's fire timer and shoots a bullet when it elapses.
   * 
   * @param si
   *          The index of the enemy slot that's firing.
   * @param origin
   *          Starting aimer number out of 256 for the firing slot.
   * @param spread
   *          How wide the aimer varies out of a 256 total.
   */
  private void tickFire(int si, int origin, int spread) {
    aimFire(si, origin, spread, false);
    slotFireTimer[si]--;
    if (slotFireTimer[si] <= 0) {
      // Type 3 ships fire missiles (kind 4); the others fire bullets (kind 3).
      fireBullet(slotType[si] == 3 ? 4 : 3, slotX[si], slotY[si] + 4);
      aimFire(si, origin, spread, true);
    }
  }

  /**
   * Finds a column to spawn a type 0 enemy in. There must be fewer than
   * two of them on screen.
   * 
   * @return A column index next to the gunner without a type 0 enemy,
   *         or -1 if none can spawn.
   */
  private int findRedColumn() {
    
    int gunnerXRemainder = gunnerX - gunnerColumn * 25;
    // Picks the neighbour on the side of the column the gunner leans toward; 12 is the column
    // middle.
    boolean searchRight = gunnerXRemainder >= 12;
    int occupied = 0;
    
    // These ships can only spawn if there's less than 2 already in the zone.
    for (int i = 0; i < 7; i++) {
      if (redOccupied[i]) {
        occupied++;
      }
    }
    if (occupied >= 2) {
      return -1;
    }

    // Try the gunner's column, then the neighbour on the side the gunner
    // leans toward.
    for (int i = 0; i < 2; i++) {
      // With i = 0 both tests check the gunner's own column first.
      int offset = searchRight ? i : -i;
      // When searchRight is false, offset is negative, so both tests check the same two columns
      // from opposite sides.
      if (gunnerColumn + offset >= 0 && gunnerColumn + offset < 7
          && !redOccupied[gunnerColumn + offset]) {
        return gunnerColumn + offset;
      }
      if (gunnerColumn - offset >= 0 && !redOccupied[gunnerColumn - offset]) {
        return gunnerColumn - offset;
      }
    }
    
    return -1;
  }

  /**
   * Finds a column to spawn a type 1 enemy in. There must be fewer than two
   * of them on screen, none in the gunner's column, and at most one on each
   * side of the gunner.
   * 
   * @return A free column index away from the gunner's column, or -1 if
   *         none can spawn.
   */
  private int findBlueColumn() {
    
    boolean obstaclesLeft = false;
    boolean obstaclesRight = false;
    int occupied = 0;
    for(int i = 0; i < 7; i++) {
      if(blueOccupied[i]) {
        occupied++;
        if(i < gunnerColumn) {
          obstaclesLeft = true;
        } else if (i > gunnerColumn) {
          obstaclesRight = true;
        } else if (i == gunnerColumn) {
          // A type 1 ship in the gunner's own column stops all further type 1 spawns.
          return -1;
        }
      }
    }
    if (occupied >= 2) {
      return -1;
    }

    // Search outward from the gunner's column.
    for (int i = 1; i < 6; i++) {
      if (!obstaclesRight && gunnerColumn + i < 7
          && !redOccupied[gunnerColumn + i]
          && !blueOccupied[gunnerColumn + i]) {
        return gunnerColumn + i;
      }
      if (!obstaclesLeft && gunnerColumn - i >= 0
          && !redOccupied[gunnerColumn - i]
          && !blueOccupied[gunnerColumn - i]) {
        return gunnerColumn - i;
      }
    }
    
    return -1;
  }

  /**
   * Finds a free column nearest to the gunner.
   * 
   * @return A column index not occupied by type 0 or type 1 enemies, or -1
   *         if there is none.
   */
  private int findFreeColumn() {
    
    for (int i = 0; i < 6; i++) {
      // Search outward from the gunner's column, right side first.
      if (gunnerColumn+i < 7 && !redOccupied[gunnerColumn+i]
                                           && !blueOccupied[gunnerColumn+i]) {
        return gunnerColumn + i;
      }
      if (gunnerColumn-i >= 0 && !redOccupied[gunnerColumn-i]
                                            && !blueOccupied[gunnerColumn-i]) {
        return gunnerColumn - i;
      }
    }
    return -1;
  }

  /**
   * Sets the spawn timer of an enemy type.
   * 
   * @param type
   *          The enemy type.
   * @param divisor
   *          The fixed part of the delay is interval - interval / divisor;
   *          a random part up to the interval is added.
   */
  private void setSpawnTimer(int type, int divisor) {
    if (type == 3 && !bonusMission) {
      if (spawnCount > destroyedCount) {
        spawnInterval[type] = 70;
      } else {
        spawnInterval[type] = targetSpawnInterval;
      }
    }
    spawnTimer[type] = spawnInterval[type] - spawnInterval[type] / divisor;
    // Adds a random part below the interval; two ">>> 16" steps scale a 16-bit random value by the
    // interval.
    spawnTimer[type] += spawnInterval[type] * (rng.nextInt() >>> 16) >>> 16;
    // Spawn a little more often each time, down to a limit.
    if (type != 3 && spawnInterval[type] > 30) {
      // Shortens each interval by one frame per spawn, down to 30 frames. Targets use their own
      // rule above.
      spawnInterval[type]--;
    }
  }

  /**
   * Resets the enemies and spawn rates for a new mission.
   * 
   */
  private void resetMission() {
    
    // Clear enemy slots.
    for (int i = 0; i < 4; i++) {
      slotType[i] = -1;
    }

    // Reset occupied columns.
    for(int i = 0; i < 7; i++) {
      redOccupied[i] = blueOccupied[i] = false;
    }

    spawnInterval[0] = bonusMission ? 140 : 70;
    spawnInterval[1] = bonusMission ? 200 : 100;
    spawnInterval[2] = bonusMission ? 240 : 120;
    // The target interval grows within each five-mission cycle. Mission 3 gives (20 + 12) * 10 =
    // 320.
    targetSpawnInterval = bonusMission ? 500 : (20 + mission % 5 * 4) * 10;
    spawnInterval[3] = targetSpawnInterval;
    spawnTimer[3] = spawnInterval[3];
    spawnInterval[4] = bonusMission ? 40 : 300;

    // Set the init spawn timers.
    setSpawnTimer(0, 1);
    setSpawnTimer(1, 1);
    setSpawnTimer(2, 1);
    setSpawnTimer(4, 1);
    lockedSlot = -1;
    // Reset mission objectives.
    targetKills = bonusMission ? 0 : mission / 5 + 1; // One more target every 5 missions
    spawnCount = 0;
    destroyedCount = 0;
    kills = 0;
  }

  /**
   * Checks background location of stars, advances them, and removes them if
   * off screen.
   */
  private void updateStars() {
    int top = viewY - 3;
    
    // Recycle stars that have gone off screen.
    int emptySlot = -1;
    for (int i = 0; i < 16; i++) {
      if(starActive[i] == 0 && emptySlot < 0) {
        emptySlot = i;
      } else if (starY[i] < top) {
        starActive[i] = 0;
        if (emptySlot < 0) {
          emptySlot = i;
        }
      }
    }
    
    // Wait until time to spawn a new star.
    if (--starSpawnTimer <= 0 && emptySlot >= 0) {
      starSpawnTimer = 5 + randomBelow(6);
      starActive[emptySlot] = 1;
      starX[emptySlot] = randomBelow(180);
      // New stars appear just below the view, and the view then moves down past them, so they seem
      // to rise.
      starY[emptySlot] = viewY + 96 + 3;
    }
  }

  /**
   * Passes a key release to the keypad handler.
   * 
   * @param keyCode
   *          The released key.
   */
  protected void keyReleased(int keyCode) {
    if (hidden) {
      return;
    }
    keys.setKeyState(keyCode, getGameAction(keyCode), false);
  }

  /**
   * Passes a key press to the keypad handler.
   * 
   * @param keyCode
   *          The pressed key.
   */
  protected void keyPressed(int keyCode) {
    if (hidden) {
      return;
    }
    keys.setKeyState(keyCode, getGameAction(keyCode), true);
  }

  /**
   * Calculates the viewport of the screen.
   */
  private void updateViewport(int horizontalFraction) {
    // The gunner is kept at least 120/fraction from either view edge: 60 units at the start, 40
    // during play.
    int remainder = 120 / horizontalFraction;
    viewY = gunnerY - 96;
    if (gunnerX < viewX + remainder) {
      viewX = gunnerX - remainder;
    } else if (gunnerX > viewX + 120 - remainder) {
      viewX = gunnerX - 120 + remainder;
    }
    if (viewX < 0) {
      viewX = 0;
    } else if (viewX > 70) {
      viewX = 70;
    }
    // Update location area to account for overdrawing.
    minY = viewY - 16;
    maxY = viewY + 96 + 16;
    minX = viewX - 16;
    maxX = viewX + 120 + 16;
  }

  /**
   * Draws a 1 - 5 line message on the screen surrounded by tiny box. The
   * box is the width of the longest line.
   * 
   * @param g
   *          The graphics context to draw into.
   * @param lines
   *          An array of strings. The first entry that is null signifies
   *          the end of text.
   */
  private void drawMessage(Graphics g, String[] lines) {
    int lineHeight = font.getHeight();
    int width = 0;
    int lineCount = 0;
    
    // How many lines? What's the maximum width of all lines?
    for (int i = 0; lines[i] != null; i++) {
      lineCount++;
      if (width < font.stringWidth(lines[i])) {
        width = font.stringWidth(lines[i]);
      }
    }
    
    // Centres the box in the 110-wide play field, leaving the 10-unit side panel clear.
    int left = (110 - width) / 2;
    int top = (96 - lineHeight * lineCount) / 2;

    g.setColor(0x000080);
    g.fillRect(left - 3, top, width + 6, lineCount * lineHeight);
    g.setColor(0xffff00);
    for (int k = 0; lines[k] != null; k++) {
      int movedRight = (width - font.stringWidth(lines[k])) / 2;
      g.drawString(lines[k], left + movedRight, top + k * lineHeight, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Clears the main screen area and draws the various game screens.
   * 
   * @param g
   *          Clipped graphics context encompassing the offscreen buffer or
   *          a 120x96 window in the center of the screen.
   */
  private void drawScreen(Graphics g) {
    int i;
    
    switch (screen) {
      case 1:
        g.setColor(0xffffff);
        g.fillRect(0, 0, 120, 96);
        
        g.drawImage(logoImage, 60, 48, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 2:
        
        //fill in the title
        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        //draw the selection
        g.drawImage(onIndicator, iconPositions[menuIndex * 2], iconPositions[menuIndex * 2 + 1], Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 3:
        if (font == null) {
          font = g.getFont();
        }
        
        // The side panel is redrawn every eighth frame or after a full repaint, because it sits
        // outside the play-field clip.
        if (needsRepaint || (frame & 7) == 0) {
          // Draw the side panel: ships left, heat and missile gauges.
          g.setColor(0);
          g.fillRect(110, 0, 10, 96);

          g.setColor(0xffff00);
          // One digit only; more than 9 remaining targets would show chars past '9'.
          g.drawChar((char)('0' + targetKills - destroyedCount), 113, 0, Graphics.TOP | Graphics.LEFT);
          
          if (heatFlash > 0) {
            g.setColor(0xffffff);
            g.fillRect(110, 49, 10, 44);
            heatFlash--;
          }
          if (heat != 0) {
            g.setColor(0x808080);
            // Each point of heat fills 2 units of the 40-unit gauge; each missile fills 4 units of
            // the 20-unit gauge.
            g.fillRect(112, 51, 6, heat * 2);
          }
          if (heat < 20) {
            g.setColor(0x00c000);
            g.fillRect(112, 51 + heat * 2, 6, (20 - heat) * 2);
          }
          g.setColor(0);
          g.drawRect(112, 51, 6, 40);
          
          if (ammoFlash > 0) {
            g.setColor(0xffffff);
            g.fillRect(110, 20, 10, 24);
            ammoFlash--;
          }
          if (ammo != 5) {
            g.setColor(0x808080);
            g.fillRect(112, 22, 6, (5 - ammo) * 4);
          }
          if (ammo != 0) {
            g.setColor(0xc00000);
            g.fillRect(112, 22 + (5 - ammo) * 4, 6, ammo * 4);
          }

          g.setColor(0);
          g.drawRect(112, 22, 6, 20);
        }

        // Clip to the play field.
        g.setClip(0, 0, 110, 96);

        g.setColor(0);
        g.fillRect(0, 0, 110, 96);

        // i and j move world coordinates into view coordinates.
        i = -viewX;
        int j = -viewY;
        
        // Draw the stars.
        for (int si = 0; si < 16; si++) {
          switch (starActive[si]) {
            case 0:
              break;
            case 1:
              g.setColor(0xffffff);
              g.fillRect(starX[si] + i, starY[si] + j, 1, 1);
              break;
          }
        }

        g.drawImage(gunnerFrames[gunnerFrame], gunnerX + i, gunnerY + j, Graphics.HCENTER | Graphics.BOTTOM);
        
        for (int k = 0; k < 4; k++) {
          if(slotType[k] != -1){
              g.drawImage(slotFrames[k][slotFrame[k]], slotX[k] + i,
                      slotY[k] + j, Graphics.HCENTER | Graphics.VCENTER);
          }
        }
        
        for (int index = 0; index < 6; index++) {
          switch (bulletKind[index]) {
            case 0:
              break;
            case 1:
              // Main player bullet
              g.setColor(0xff0000);
              g.fillRect(bulletX[index] + i, bulletY[index] + j, 2, 3);
              break;
              
            case 2:
              // Missile
              g.drawImage(gunnerBullet, bulletX[index] + i,
                  bulletY[index] + j, Graphics.HCENTER|Graphics.VCENTER);
              break;
            case 3:
              // Main enemy ship bullet
              g.setColor(0xffff00);
              g.fillRect(bulletX[index] + i, bulletY[index] + j - 1, 2, 3);
              break;
            case 4:
              // Enemy missile
              g.drawImage(enemyBullet, bulletX[index] + i,
                  bulletY[index] + j, Graphics.HCENTER|Graphics.VCENTER);
              break;
              
            case 5:
              // Spark
              g.drawImage(hitSpark, bulletX[index] + i, bulletY[index]
                  + j, Graphics.HCENTER | Graphics.VCENTER);
              break;
          }
        }

        g.setClip(0, 0, 120, 96);
        
        int messageIndex = 0;

        if (gameOver) {
          // Game over message: score.
          
          messageLines[messageIndex++] = "Game Over";
          messageLines[messageIndex++] = "Score: " + score;
          // messageLines must end with null because drawMessage stops at the first null.
          messageLines[messageIndex] = null;
          drawMessage(g, messageLines);
        } else if (paused) {
          // Pause message: Pause.
          messageLines[messageIndex++] = "Paused ";
          messageLines[messageIndex++] = "Score: " + score;
          messageLines[messageIndex++] = null;
          drawMessage(g, messageLines);
        } else if (phase == 2) {
          
          // Mission completed message: mission, score, kills.
          messageLines[messageIndex++] = "Mission " + mission;
          messageLines[messageIndex++] = "Completed";
          messageLines[messageIndex++] = "Score: " + score;
          messageLines[messageIndex++] = (kills == 1 ? "" + kills + " kill."
              : "" + kills + " kills.");
          messageLines[messageIndex] = null;
          drawMessage(g, messageLines);
        } else if (phase == 1) {
          // Get ready message.  New level, Destroy 5, Red Ships.
          messageLines[messageIndex++] = "Mission " + (mission + 1);
          if (bonusMission) {
            messageLines[messageIndex++] = "Bonus";
          } else {
            messageLines[messageIndex++] = "Destroy " + targetKills;
            if (targetKills == 1) {
              messageLines[messageIndex++] = "Red Ship";
            } else {
              messageLines[messageIndex++] = "Red Ships";
            }
          }
          messageLines[messageIndex] = null;
          drawMessage(g, messageLines);
        }
        break;
    }
  }

  /**
   * Repaints part or all of the canvas.
   * 
   * @param g
   *          The graphics context to paint into.
   */
  protected void paint(Graphics g) {
    // Draw nothing until a game screen is selected.
    if (screen == 0) {
      return;
    }
    
    // If indirect graphics, render into the internal image buffer.
    Graphics p;
    if (buffer == null) {
      // Defer the backgroud repaint till later if direct graphics.
      p = g;
      // Direct drawing is moved to the centred 120x96 area so drawScreen can use play-area
      // coordinates.
      p.translate(offsetX, offsetY);
      p.setClip(0, 0, 120, 96);
    } else {
      p = bufferGraphics;
    }
    
    drawScreen(p);
    
    // Undo the translation or copy the internal buffer to the screen.
    if (buffer == null) {
      p.translate(-offsetX, -offsetY);
    } else {
      g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }
    
    // Fill in the screen edges not covered by the 120x96 play area.
    if (needsRepaint) {
      // Clear the clip to repaint the whole background.
      if (buffer == null) {
        // Widens the clip set above so the border can be filled.
        g.setClip(0, 0, width, height);
      }
      g.setColor(backgroundColor);
      g.fillRect(0, 0, width, offsetY);
      g.fillRect(0, offsetY, offsetX, 96);
      g.fillRect(offsetX + 120, offsetY, width - (offsetX + 120), 96);
      g.fillRect(0, offsetY + 96, width, height - (offsetY + 96));
      needsRepaint = false;
    }
  }

  /**
   * Generates a random number less than a limit.
   * 
   * @param limit
   *          A positive integer.
   * @return A random number between 0 inclusive and limit-1. Not guaranteed
   *         to be uniformly random.
   */
  private int randomBelow(int limit) {
      // Scales the top 16 bits of a random int into 0 to limit-1. For limit 6, 0xFFFF gives 5.
      return (limit * (rng.nextInt() >>> 16)) >>> 16;
  }
  
  /**
   * Calculates an approximate distance between two 2D points.
   * 
   * @param xdiff
   *          A pixel difference between two X coordinates.
   * @param ydiff
   *          A pixel difference between two Y coordinates.
   * @return An approximation of the straight-line pixel distance between the
   *         points P<sub>1</sub>=(0,0) and P<sub>2</sub>=(xdiff, ydiff).
   */
  private int approxDistance(int xdiff, int ydiff) {
  
      int itemp;
      int a = Math.abs(xdiff);
      int b = Math.abs(ydiff);
      if (a < b) {
          itemp = a;
          a = b;
          b = itemp;
      }
      // Approximates a + 3b/8 for the shorter side b, with small corrections, to avoid a square
      // root.
      itemp = b + (b / 2);
      return a - (a / 32) - (a / 128) + (itemp / 4) + (itemp / 64);
  }
  
  protected void hideNotify() {
    hidden = true;
  }
  protected void showNotify() {
    needsRepaint = true;
    hidden = false;
    synchronized (lock) {
      // Coming back into view wakes the game loop, which sleeps while hidden.
      lock.notifyAll();
    }
  }

  /**
   * Received command action events from the canvas and its forms.
   * 
   * @param cmd
   *          Command that was received.
   * @param d
   *          The displayable the command came from.
   */
  public void commandAction(Command cmd, Displayable d) {
    if (cmd == resumeCommand) {
      resumeRequested = true;
    } else if (cmd == pauseCommand) {
      pauseRequested = true;
    } else if (cmd == exitCommand) {
      exitRequested = true;
    } else if (cmd == startCommand) {
      startRequested = true;
    } else if (cmd == quitCommand) {
      quitRequested = true;
    } else if (cmd == titleCommand) {
      titleRequested = true;
    } else if (cmd == yesCommand) {
      yesRequested = true;
    } else if (cmd == noCommand) {
      noRequested = true;
    } else if (cmd == sleepCommand) {
      sleepRequested = true;
    } else if (cmd == wakeCommand) {
      sleepRequested = false;
    }
    // Every command wakes the game thread, which then acts on the flag that was set.
    synchronized (lock) {
      lock.notifyAll();
    }
  }

  /**
   * Text of the high score list.
   */
  private String highScoreText;
  String padding = "                 ";
  
  /**
   * Constructs a newline-delimited string containing the high score data.
   * Each entry is right justified: " [score] - [initials]".
   */
  private void buildHighScoreText() {
    Font font = Font.getDefaultFont();
    int[] widths = new int[5];
    int charWidth = font.charWidth(' ');
    int w = 0;
    for (int i = 0; i < 5; i++) {
      widths[i] = font.stringWidth("" + highScores[i]);
      if (widths[i] > w) {
        w = widths[i];
      }
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < 5; i++) {
      // Right-aligns scores by adding spaces worth the width gap, plus a 5-space indent; the
      // padding string holds 17 spaces.
      int spaces = (w - widths[i] + charWidth / 2) / charWidth + 5;
      sb.append(padding.substring(0, spaces)).append(highScores[i])
          .append(" - ").append(initials[i]).append('\n');
    }
    highScoreText = sb.toString();
  }

  /**
   * Determines if the user received a high score and prompts to fill in
   * initials.
   */
  private void enterHighScore() {
    int i;
    // The score must beat the lowest entry; a tie does not make the list.
    if (score <= highScores[4]) {
      return;
    }
    
    // Create an initials title screen.
    form = new Form("Congratulations!");
    form.addCommand(doneCommand);
  
    form.append(new StringItem(wrapText(
      "Your score is in the Top 5! Please enter your initials:"), null));
    TextField entry = new TextField(null, null, 4, TextField.ANY);
    form.append(entry);
    
    // Format the score.
    form.append(new StringItem("Score: ", "" + score));

    form.setCommandListener(this);
    display.setCurrent(form);
    sleepFor(Integer.MAX_VALUE);
    String initial = entry.getString();
    if (initial.length() > 3) {
      initial = initial.substring(0, 3);
    }
    // Walks up from the bottom: each lower entry moves down one place and the new score takes its
    // spot, so the final write lands at the correct rank.
    for (i = 4; i >= 0; i--) {
      if (score > highScores[i]) {
        if (i != 4) {
          highScores[i + 1] = highScores[i];
          initials[i + 1] = initials[i];
        }
        highScores[i] = score;
        initials[i] = initial;
      }
    }
    saveScores();

    // Build the high score list text.
    buildHighScoreText();
    
    // Activate the display of the high scores.
    alert = new Alert("High Scores",
        highScoreText, null, null);
    alert.setTimeout(Alert.FOREVER);
    // Shows the canvas again once the alert is dismissed.
    display.setCurrent(alert, this);
    sleepFor(Integer.MAX_VALUE);

    // Disable the high score screen.
    alert = null;
  }

  /**
   * Runs the title menu until the user starts a game or leaves.
   */
  private void runMenu() {
    
    int actionIndex = -1;
    
    // Set up the title screen and commands.
    screen = 2;
    menuIndex = 1;
    backgroundColor = 0;
    needsRepaint = true;
    addCommand(exitCommand);
    exitRequested = false;

    // Display a title or loading screen until the user starts the game.
    // Loop terminates from the main thread's call to stop().
    while (!stopped) {
      long startTime = System.currentTimeMillis();

      // Read the keypad.
      keys.updateAll();
      
      // Allow some toggling of information.
      int i = keys.start.getLastPressCount();
      while (--i >= 0) {
        blink = !blink;
      }

      // Check key input.
      int c = keys.right.getLastPressCount();
      while (--c >= 0) {

        switch (menuIndex) {
          case 0:
            menuIndex = 1;
            break;
          case 1:
            menuIndex = 2;
            break;
        }
      }

      c = keys.left.getLastPressCount();
      while (--c >= 0) {
        switch (menuIndex) {
          case 2:
            menuIndex = 1;
            break;
          case 1:
            menuIndex = 0;
            break;
        }
      }
      
      
      // Select the current menu entry on fire.
      if (keys.fire.getLastPressCount() != 0) {
        actionIndex = menuIndex;
      }

      // Check if the user requested to quit the application.
      if (exitRequested) {
        exitRequested = false;
        form = new Form(null);
        form.addCommand(yesCommand);
        yesRequested = false;
        form.addCommand(noCommand);
        noRequested = false;
        form.append(new StringItem(null, wrapText(
            "Are you sure you want to exit the application?")));
        form.setCommandListener(this);
        display.setCurrent(form);
        sleepFor(Integer.MAX_VALUE);
        form = null;
        display.setCurrent(this);
        if (yesRequested) {
          // Leaving the loop after destroyApp ends the menu, and the thread then keeps going only
          // until stopped is set.
          midlet.destroyApp(false);
          midlet.notifyDestroyed();
          break;
        }
      }

      if (actionIndex == 1) {
        break;
      }

      // Preform helpscreen and about selection actions.
      switch (actionIndex) {
        case 0:
          String buf;
          try {
            buf = new String(loadResource("/txt/help.txt", 600));
          } catch (IOException e) {
            buf = "Couldn't read help text!";
          }
          buf = wrapText(buf);
          alert = new Alert("Space Gunner Help",
              buf, null, null);
          alert.setTimeout(Alert.FOREVER);
          display.setCurrent(alert);
          buf = null;
          sleepFor(Integer.MAX_VALUE);
          break;
        case 2:
          try {
            buf = new String(loadResource("/txt/about.txt", 200));
          } catch (IOException e) {
            buf = "Couldn't read about text!";
          }
          buf = wrapText(buf);
          alert = new Alert("About Space Gunner",
              buf, null, null);
          alert.setTimeout(Alert.FOREVER);
          display.setCurrent(alert);
          buf = null;
          sleepFor(Integer.MAX_VALUE);
          break;
      }
      actionIndex = -1;
      alert = null;

      repaint();
      // Sleeps for whatever is left of the 100 ms frame; a frame that overran gets no sleep.
      sleepFor((int)(frameDelay - (System.currentTimeMillis() - startTime)));
      frame++;
    }
    removeCommand(exitCommand);
  }

  private void runGame() {
    if (stopped) {
      return;
    }
    boolean recordedHighScore = true;
    gameOver = true;
    paused = false;
    screen = 3;
    backgroundColor = 0x000080;
    needsRepaint = true;
    addCommand(titleCommand);
    titleRequested = false;
    addCommand(startCommand);
    // Starts true, so a game begins as soon as the loop runs.
    startRequested = true;

    while (!stopped) {
      if (sleepRequested || hidden) {
        // Sleeps until Wake, showNotify or any command notifies the lock.
        sleepFor(Integer.MAX_VALUE);
        continue;
      }
      
      if (titleRequested) {
        // Allow user to navigate to the title screen only by command.
        break;
      }

      // Prompt for title if the user requested to quit the game.
      if (quitRequested) {
        quitRequested = false;
        form = new Form(null);
        form.addCommand(yesCommand);
        yesRequested = false;
        form.addCommand(noCommand);
        noRequested = false;
        form.append(new StringItem(null, "Are you sure you\nwant to quit?"));
        form.setCommandListener(this);
        display.setCurrent(form);
        sleepFor(Integer.MAX_VALUE);
        form = null;
        display.setCurrent(this);
        if (yesRequested) {
          removeCommand(quitCommand);
          quitRequested = false;
          removeCommand(resumeCommand);
          addCommand(titleCommand);
          titleRequested = false;
          addCommand(startCommand);
          startRequested = false;
          gameOver = true;
          paused = false;
          recordedHighScore = true;
        }
      }
      if (resumeRequested) {
        removeCommand(quitCommand);
        removeCommand(resumeCommand);
        resumeRequested = false;
        addCommand(pauseCommand);
        pauseRequested = false;
        paused = false;
        keys.fire.reset();
        keys.up.reset();
      }
      if (startRequested) {
        removeCommand(startCommand);
        startRequested = false;
        removeCommand(titleCommand);
        addCommand(pauseCommand);
        pauseRequested = false;
        heat = 0;
        frame = 0;
        score = 0;
        mission = 0;
        phaseTimer = 50;
        phase = 1;
        gameOver = false;
        recordedHighScore = false;
        autoFire = false;
        bonusMission = false;
        heatFlash = 0;
        ammoFlash = 0;
        ammo = 5;
        gunnerX = 90;
        gunnerY = 1000;
        gunnerColumn = gunnerX/25;
        updateViewport(2);
        // Clear bullets.
        for (int bi = 0; bi < 6; bi++) {
          bulletKind[bi] = 0;
        }
        keys.fire.reset();
        keys.up.reset();
      }
      if (pauseRequested) {
        removeCommand(pauseCommand);
        pauseRequested = false;
        addCommand(resumeCommand);
        resumeRequested = false;
        addCommand(quitCommand);
        quitRequested = false;
        paused = true;
      }

      // The initials prompt is shown once per finished game; recordedHighScore guards it.
      if (gameOver && !recordedHighScore) {
        recordedHighScore = true;
        // Ask for initials if the score made the list.
        enterHighScore();
      }

      // Between frames the loop sleeps until a command wakes it instead of animating.
      if (gameOver || paused) {
        // May have been changed during the prompt. Just repaint the screen.
        needsRepaint = true;
        repaint();
        sleepFor(Integer.MAX_VALUE);
        continue;
      }

      long startTime = System.currentTimeMillis();

      // Read the keypad.
      keys.updateAll();

      // Allow some toggling of information.
      int i = keys.start.getLastPressCount();
      while (--i >= 0) {
        blink = !blink;
      }
      
      // Cycle a frame in the game actions.
      handleInput();
      // The update order matters: input moves the gunner, then the view bounds are set, then
      // spawns, enemies and bullets use those bounds.
      updateViewport(3);
      updateSpawns();
      updateSlots();
      updateBullets();
      updateStars();

      repaint();
      sleepFor((int)(frameDelay - (System.currentTimeMillis() - startTime)));
      frame++;
      
      if (gameOver) {
        // Disable the paused command and enable the game command.
        removeCommand(pauseCommand);
        addCommand(startCommand);
        startRequested = false;
        removeCommand(quitCommand);
        addCommand(titleCommand);
        titleRequested = false;
      }
    }
    removeCommand(quitCommand);
    removeCommand(titleCommand);
    removeCommand(startCommand);
    removeCommand(pauseCommand);
  }
  
  /**
   * Pauses the animation for a specified time or until a notify event. Used
   * for synchronization. The lock object is not held so even while this is
   * active the main thread can handle events.
   * 
   * @param millis
   *          Milliseconds to sleep. If zero or negative, return
   *          immediately. If Integer.MAX_VALUE, sleep until a notify event.
   *          Else, return after that many millis.
   */
  private void sleepFor(int millis) {
    if (millis <= 0) {
      return;
    }
    try {
      synchronized (lock) {
        if (millis == Integer.MAX_VALUE) {
          lock.wait();
        } else {
          lock.wait(millis);
        }
      }
    } catch (InterruptedException ie) {
    }
  }

  /**
   * The main loop of the animation thread: shows the logo screen, then
   * alternates between the title menu and the game.
   */
  public void run() {
    // Lets the starting thread continue before the heavy image loading.
    Thread.yield();

    initialize();
    screen = 1;
    backgroundColor = 0xffffff;
    display.setCurrent(this);
    needsRepaint = true;
    repaint();
    keys.fire.reset();
    keys.up.reset();
    keys.down.reset();
    keys.left.reset();
    keys.right.reset();

    // The logo shows for up to 50 frames, about five seconds, or until a direction or fire press
    // skips it.
    int i = 50;
    while (--i >= 0) {
      keys.updateAll();
      int c = keys.start.getLastPressCount();
      while (--c >= 0) {
        blink = !blink;
      }
      if (keys.fire.getLastPressCount() != 0) {
        break;
      }
      if (keys.up.getLastPressCount() != 0) {
        break;
      }
      if (keys.down.getLastPressCount() != 0) {
        break;
      }
      if (keys.left.getLastPressCount() != 0) {
        break;
      }
      if (keys.right.getLastPressCount() != 0) {
        break;
      }
      sleepFor(frameDelay);
    }

    // Normal game loop.
    while (!stopped) {
      runMenu();
      runGame();
    }
  }
}
