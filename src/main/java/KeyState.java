/**
 * Tracks one key across frames: setHeld stores the current state and counts presses, and update
 * copies them into wasHeld and lastPressCount, then clears the count.
 */
public class KeyState {
    boolean held;
    boolean wasHeld;
    int pressCount;
    int lastPressCount;

    public void setHeld(boolean held){
        this.held = held;
        if(held) pressCount++;
    }

    public boolean wasHeld() {
        return this.wasHeld;
    }
    public int getLastPressCount(){
        return lastPressCount;
    }

    public void reset(){
        lastPressCount = 0;
        pressCount = 0;
    }
    public void update() {
        wasHeld = held;
        lastPressCount = pressCount;
        pressCount = 0;
    }
}
