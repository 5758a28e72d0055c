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
    byte mode = 0;
    static Graphics graphics;
    byte phase;
    int frameCounter;
    static int SCREEN_HEIGHT;

    static {
        SCREEN_HEIGHT = GameCanvas2.SCREEN_HEIGHT;
        screenWidth = GameCanvas2.SCREEN_WIDTH;
        centerX = GameBase.screenWidth / 2;
        centerY = GameBase.SCREEN_HEIGHT / 2;
        pendingTicks = 0;
    }
    static int screenWidth;
    Vector entries;

    static int pendingTicks = 0;
    static int centerX;
    static int centerY;

    protected final int takeTicks() {
        this.ticks = pendingTicks;
        pendingTicks = 0;
        return this.ticks;
    }

    public GameBase() {
        this.ticks = 0;
    }
}
