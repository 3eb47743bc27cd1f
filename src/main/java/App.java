/*
 * Runs the game's MIDlet lifecycle. The first start builds a GameCanvas, shows an initializing
 * form and runs the canvas on its own thread. Pause and later starts send sleep and wake commands
 * to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class App extends MIDlet {
    private GameCanvas game;

    protected void destroyApp(boolean unconditional) {
        if(game != null) {
            game.stop();
            game = null;
        }
        Display.getDisplay(this).setCurrent(null);
    }

    protected void pauseApp() {
        game.commandAction(game.sleepCommand, game);
    }

    protected void startApp() {
        if(game == null) {
            game = new GameCanvas(this);
            game.form = new Form("Space Gunner");
            game.form.append(new StringItem(null, "\n\n\n  Initializing..."));
            Display.getDisplay(this).setCurrent(game.form);
            try {
                // If starting the thread throws an Error, the MIDlet shuts itself down.
                new Thread(game).start();
            } catch(Error e) {
                destroyApp(false);
                notifyDestroyed();
            }
        } else {
            game.commandAction(game.wakeCommand, game);
        }
    }
}
