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
    private int ticks = 0;
    byte state = 0;
    static Graphics graphics;
    byte transition;
    int stateTicks;
    byte screenState;
    int frameTick;
    int screenStateCounter;
    int lineIndex;
    static int SCREEN_HEIGHT;

    static {
        SCREEN_HEIGHT = GameCanvas2.SCREEN_HEIGHT;
        screenWidth = GameCanvas2.SCREEN_WIDTH;
        centerX = GameBase.screenWidth / 2;
        centerY = GameBase.SCREEN_HEIGHT / 2;
        lastKey = 0;
    }
    static int screenWidth;
    Vector imageNames;

    static int lastKey = 0;
    static int centerX;
    static int centerY;
    static final int screenHeight = SCREEN_HEIGHT, halfWidth = centerX, CENTER_X = centerX, halfHeight = centerY, SCREEN_WIDTH = screenWidth;

    protected final int pollKey() {
        this.ticks = lastKey;
        lastKey = 0;
        return this.ticks;
    }

    protected final int readKey() {
        return this.pollKey();
    }

    public GameBase() {
        this.ticks = 0;
    }
}
