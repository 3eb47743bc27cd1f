/*
 * Maps key events onto six KeyState objects. setKeyState records a press or release, and updateAll
 * moves every key into its next frame.
 */
import javax.microedition.lcdui.Canvas;

public class KeyPad {
    public KeyState start, down, left, right, fire, up;

    public KeyPad(){
        start = new KeyState();
        down  = new KeyState();
        left  = new KeyState();
        right = new KeyState();
        fire  = new KeyState();
        up    = new KeyState();
    }

    /**
     * Call once per game tick so that wasHeld and the last press count of each key describe the
     * tick just ended.
     */
    public void updateAll() {
        up.update();
        down.update();
        left.update();
        right.update();
        fire.update();
        start.update();
    }

    /**
     * The Canvas game action is checked first, so a key that maps to a direction or fire never
     * reaches the key-code switch. Events that match no case are ignored.
     */
    public void setKeyState(int keyCode, int gameAction, boolean pressed){
        switch(gameAction){
            case Canvas.UP: {
                up.setHeld(pressed);
                return;
            }
            case Canvas.DOWN:   {
                down.setHeld(pressed);
                return;
            }
            case Canvas.LEFT:   {
                left.setHeld(pressed);
                return;
            }
            case Canvas.RIGHT:  {
                right.setHeld(pressed);
                return;
            }
            case Canvas.FIRE:   {
                fire.setHeld(pressed);
                return;
            }
        }
        // This switch is reached only when the game action is none of the five handled ones. The
        // '#' key is the only way to set start.
        switch(keyCode){
            case '2': {
                up.setHeld(pressed);
                return;
            }
            case '8': {
                down.setHeld(pressed);
                return;
            }
            case '4': {
                left.setHeld(pressed);
                return;
            }
            case '6': {
                right.setHeld(pressed);
                return;
            }
            case '5': {
                fire.setHeld(pressed);
                return;
            }
            case '#': {
                start.setHeld(pressed);
                return;
            }
        }
    }
}
