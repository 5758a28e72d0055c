/*
 * Base for screens the canvas drives: subclasses take key events, bind to a canvas, advance a
 * frame in step and redraw in refresh. Static fields share the screen size, its center and the
 * last key among all screens, copied once from the canvas constants at class initialization.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class GameBase {

    public abstract void keyPressed(int keyCode);
    public abstract void setScreen(GameCanvas2 gameCanvas);
    public abstract void step();
    public abstract void refresh();
    public void keyReleased(int keyCode) {
    }
    static GameCanvas2 canvas;
    byte state = 0;
    static Graphics graphics;
    byte transition;
    int stateTicks;
    byte screenState;
    int frameTick;
    int screenStateCounter;
    int lineIndex;
    static int screenHeight;

    static {
        screenHeight = GameCanvas2.SCREEN_HEIGHT;
        screenWidth = GameCanvas2.SCREEN_WIDTH;
        centerX = GameBase.screenWidth / 2;
        centerY = GameBase.screenHeight / 2;
        lastKey = 0;
    }
    static int screenWidth;
    Vector imageNames;

    static int lastKey = 0;
    static int centerX;
    static int centerY;

    /**
     * Hands back the stored key and resets it to 0, so each press is read once and 0 means no key.
     */
    protected final int pollKey() {
        int key = lastKey;
        lastKey = 0;
        return key;
    }
}
