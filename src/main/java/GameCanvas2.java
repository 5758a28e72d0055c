/*
 * Runs the game on a full-screen canvas: a thread calls render about every 50 ms, which steps the
 * active screen into an off-screen buffer and copies it to the display rotated. The canvas also
 * holds the shared screens, a fixed pool of 30 image slots, text wrapping for dialog tables, key
 * remapping and bar transitions. Key events are remapped and passed to the active screen, and hide
 * and show notices record whether music should resume.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

final class GameCanvas2 extends GameCanvas implements Runnable {

    public SpriteLoader spriteLoader;
    static final Font font = Font.getFont(0, 0, 8);
    static {
        Font.getFont(0, 0, 0);
    }
    static final Font largeFont = Font.getFont(0, 0, 16);
    static boolean cheatMode = false;
    public boolean soundOn = true;
    Vector wrapped;
    Thread gameThread = null;
    GameAppBase app;
    public Image backBuffer = null;

    public static final String musicNames[] = {
        "/gamebegin.mid", "/gamefight.mid", "/gameover.mid", "/laser.wav", "/laser.wav"
    };
    public static MusicPlayer music = null;
    public Graphics graphics = null;
    byte savedCompanionLevel = 1;
    /**
     * Number of 16-pixel bands covering the longer screen side, plus one, used by drawTransition;
     * at 320x240 it is 320/16+1 = 21.
     */
    private int gridCount;
    /**
     * Count of image slots loadImage has filled since the last clearImages, which is also the
     * index of the next slot to fill.
     */
    short usedImages = 0;
    /**
     * Position for nextImage, counted from 1 so the slot used is cursorPos-1; 0 means it has not
     * started.
     */
    short cursorPos = 0;
    static int SCREEN_HEIGHT;
    static int SCREEN_WIDTH;
    public GameBase game = null;
    FightScreen fightScreen = null;
    TitleScreen titleScreen = null;
    MapScene mapScene = null;
    MapScreen mapScreen = null;
    MiniGame miniGame = null;
    static Random random = new Random();

    /**
     * Sets the screen size before any screen object is built, then makes the back buffer and the
     * image pool, creates every screen, binds the map screen to this canvas and opens with the
     * title screen.
     */
    protected GameCanvas2(GameAppBase app) {
        super(false);
        this.game = null;
        this.fightScreen = null;
        this.titleScreen = null;
        this.mapScene = null;
        this.mapScreen = null;
        this.miniGame = null;
        this.musicWasPlaying = false;
        this.resumePending = false;
        this.quitRequested = false;
        this.gridCount = 0;
        this.wrapped = null;
        this.app = app;
        SCREEN_HEIGHT = 240;
        SCREEN_WIDTH = 320;
        this.setFullScreenMode(true);
        this.gridCount = Math.max(SCREEN_WIDTH, SCREEN_HEIGHT) / 16 + 1;
        // All drawing goes to this off-screen image, and render copies it to the display each
        // frame.
        this.backBuffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        this.graphics = this.backBuffer.getGraphics();
        this.images = new LoadedImage[30];
        // Each slot gets an empty LoadedImage up front, so loadImage and clearImages can use slots
        // without null checks.
        int n = this.images.length - 1;
        while (n >= 0) {
            this.images[n] = new LoadedImage();
            --n;
        }
        this.fightScreen = new FightScreen();
        this.titleScreen = new TitleScreen();
        this.mapScene = new MapScene();
        this.mapScreen = new MapScreen();
        this.miniGame = new MiniGame();
        this.mapScreen.setScreen(this);
        this.spriteLoader = new SpriteLoader();
        music = new MusicPlayer();
        this.titleScreen.start(this.spriteLoader);
        this.mapScreen.switchTo(null, this.titleScreen);
    }

    /**
     * When the canvas is hidden, clears the map scene's step request. If music is playing, closes
     * the player and sets musicWasPlaying for showNotify. Exceptions are printed rather than
     * thrown.
     */
    protected final void hideNotify() {
        try {
            if (this.mapScene != null) {
                this.mapScene.stepRequested = false;
            }
            if (music.player != null && music.player.getState() == Player.STARTED) {
                music.closePlayer();
                this.musicWasPlaying = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies a size x size2 part of li from (sx, sy) to (dx, dy) on the back buffer with no
     * transform and anchor TOP|LEFT (20). Instead of clipping, it draws nothing when the source
     * rectangle leaves the image or dx is left of -16; a 16-wide tile at sx 32 of a 40-wide image
     * is skipped, since 32+16 > 40.
     */
    public final void drawRegion(int dx, int dy, int size, int size2, int sx, int sy, LoadedImage li) {
        if (li.image == null || this.graphics == null) {
            return;
        }
        try {
            if (dx < -16) {
                return;
            }
            if (sx < 0) {
                return;
            }
            if (sy < 0) {
                return;
            }
            if (sx + size > li.image.getWidth()) {
                return;
            }
            if (sy + size2 > li.image.getHeight()) {
                return;
            }
            this.graphics.drawRegion(li.image, sx, sy, size, size2, 0, dx, dy, 20);
            return;
        }
        catch (Exception ex) {
            // A failed draw is logged with source, destination and image size, then swallowed.
            System.out.println(new StringBuffer().append("XSrc, YSrc, Width, Height : ").append(sx).append(" , ").append(sy).append(" , ").append(size).append(" , ").append(size2).toString());
            System.out.println(new StringBuffer().append("XDest, YDest : ").append(dx).append(" , ").append(dy).toString());
            System.out.println(new StringBuffer().append("Width, Height : ").append(li.image.getWidth()).append(" , ").append(li.image.getHeight()).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Both labels sit at the right edge: leftLabel at bottom-right with anchor BOTTOM|RIGHT (40),
     * rightLabel at top-right with TOP|RIGHT (24). A null label draws as empty text.
     */
    public final void drawSoftKeys(final String leftLabel, final String rightLabel, final int color) {
        this.graphics.setFont(GameCanvas2.font);
        this.graphics.setColor(color);
        this.graphics.drawString((leftLabel == null) ? "" : leftLabel, GameCanvas2.SCREEN_WIDTH - 2, GameCanvas2.SCREEN_HEIGHT - 2, 40);
        this.graphics.drawString((rightLabel == null) ? "" : rightLabel, GameCanvas2.SCREEN_WIDTH - 2, 2, 24);
    }

    /**
     * Gives a value from min to max inclusive by making a random int non-negative and taking it
     * modulo the span. For min 1 and max 6 the span is 6 and results run 1 to 6. max must be at
     * least min.
     */
    public static int randomInt(int min, int max) {
        int rand = random.nextInt();
        if (rand < 0) {
            rand = -rand;
        }
        rand = rand % (max + 1 - min) + min;
        return rand;
    }

    /**
     * Wraps each non-null entry with wrapCjk at n pixels after eight full-width spaces of indent.
     * Each entry replaces the row's result, so a row keeps the lines of its last non-null entry,
     * and a row with none stays null. If wrapping throws, the earlier contents of wrapped are
     * reused.
     */
    public final String[][] wrapDialogIndented(final String[][] array, final int n) {
        final String[][] array2 = new String[array.length][];
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array[i].length; ++j) {
                if (array[i][j] != null) {
                    try {
                        this.wrapped = wrapCjk(new StringBuffer().append("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000").append(array[i][j]).toString(), n, font);
                    }
                    catch (Exception ex) {}
                    array2[i] = new String[this.wrapped.size()];
                    for (int k = 0; k < this.wrapped.size(); ++k) {
                        array2[i][k] = (String) this.wrapped.elementAt(k);
                    }
                }
            }
        }
        return array2;
    }

    /**
     * Works like wrapDialogIndented but indents with one ASCII space, wraps with wrapWords and
     * does not skip null entries.
     */
    public final String[][] wrapDialog(final String[][] array, final int n) {
        final String[][] array2 = new String[array.length][];
        for (int i = 0; i < array.length; ++i) {
            for (int j = 0; j < array[i].length; ++j) {
                try {
                    this.wrapped = wrapWords(new StringBuffer().append(" ").append(array[i][j]).toString(), n, font);
                }
                catch (Exception ex) {}
                array2[i] = new String[this.wrapped.size()];
                for (int k = 0; k < this.wrapped.size(); ++k) {
                    array2[i][k] = (String) this.wrapped.elementAt(k);
                }
            }
        }
        return array2;
    }

    /**
     * A one-character entry becomes a one-element row. A longer entry becomes the row's first
     * entry followed by its lines, wrapped with wrapCjk at 120 pixels after eight full-width
     * spaces; {"A", "long text"} gives {"A", line1, line2, ...}.
     */
    public final String[][] wrapRows(final String[][] array) {
        final String[][] array2 = new String[array.length][];
        for (int i = 0; i < array.length; ++i) {
            int n2 = 0;
            for (int j = 0; j < array[i].length; ++j) {
                if (array[i][j].length() == 1) {
                    array2[i] = new String[1];
                    array2[i][j + n2] = array[i][j];
                    ++n2;
                }
                else {
                    try {
                        this.wrapped = wrapCjk(new StringBuffer().append("\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000").append(array[i][j]).toString(), 120, font);
                    }
                    catch (Exception ex) {}
                    array2[i] = new String[this.wrapped.size() + 1];
                    array2[i][0] = array[i][0];
                    for (int k = 0; k < this.wrapped.size(); ++k) {
                        array2[i][k + 1] = (String) this.wrapped.elementAt(k);
                    }
                }
            }
        }
        return array2;
    }

    /**
     * Works like wrapRows but indents with two full-width spaces and wraps with wrapWords at n
     * pixels.
     */
    public final String[][] wrapRowsWith(final String[][] array, final int n) {
        final String[][] array2 = new String[array.length][];
        for (int i = 0; i < array.length; ++i) {
            int n3 = 0;
            for (int j = 0; j < array[i].length; ++j) {
                if (array[i][j].length() == 1) {
                    array2[i] = new String[1];
                    array2[i][j + n3] = array[i][j];
                    ++n3;
                }
                else {
                    try {
                        this.wrapped = wrapWords(new StringBuffer().append("\u3000\u3000").append(array[i][j]).toString(), n, font);
                    }
                    catch (Exception ex) {}
                    array2[i] = new String[this.wrapped.size() + 1];
                    array2[i][0] = array[i][0];
                    for (int k = 0; k < this.wrapped.size(); ++k) {
                        array2[i][k + 1] = (String) this.wrapped.elementAt(k);
                    }
                }
            }
        }
        return array2;
    }

    /**
     * Splits s into lines no wider than size pixels, for text without word spaces. It guesses a
     * start length from the width of the four-character sample, so size 120 and a 48-pixel sample
     * give 120*4/48 = 10 characters. Then it grows the line one character at a time until it
     * overflows.
     */
    private static Vector wrapCjk(final String s, final int size, final Font font) throws Exception {
        final Vector<String> vector = new Vector<String>();
        final int n = Math.min(4, "\u4e2d\u6587\u793a\u4f8b".length());
        int n2 = size * n / font.stringWidth("\u4e2d\u6587\u793a\u4f8b".substring(0, n));
        final int length = s.length();
        final StringBuffer stringBuffer = new StringBuffer();
        int step = 0;
        for (int i = 0; i < s.length() - 1; i += step) {
            int n4 = n2;
            if (i + n4 >= length) {
                vector.addElement(s.substring(i));
                break;
            }
            stringBuffer.setLength(0);
            // The buffer holds one more character than n4, so once the loop has run, the first n4
            // characters are the longest prefix tried that still fits.
            stringBuffer.append(s.substring(i, i + n4 + 1));
            while (font.stringWidth(stringBuffer.toString()) <= size) {
                ++n4;
                if (i + n4 >= length) {
                    vector.addElement(s.substring(i));
                    return vector;
                }
                stringBuffer.append(s.substring(i + n4, i + n4 + 1));
            }
            if (i + n4 >= length) {
                break;
            }
            stringBuffer.setLength(n4);
            // If the character that would start the next line is in the first set, the line gives
            // up its last character so that character moves down with it.
            if ("\uff0c\u3002\u201d\uff01\uff1a\uff1f\u2019".indexOf(s.charAt(i + n4)) != -1) {
                --n4;
                stringBuffer.setLength(n4);
            }
            // If the line would end on a character from the second set, that character moves to
            // the next line instead.
            if ("\u201c\u2018".indexOf(s.charAt(i + n4 - 1)) != -1) {
                --n4;
                stringBuffer.setLength(n4);
            }
            // '|' forces a line break
            final int index;
            // Text before the bar is emitted unless empty, and the next line starts just after the
            // bar, so the bar itself is dropped.
            if ((index = stringBuffer.toString().indexOf(124)) != -1) {
                if (index > 0) {
                    stringBuffer.setLength(index);
                    vector.addElement(stringBuffer.toString());
                }
                step = index + 1;
            }
            else {
                vector.addElement(stringBuffer.toString());
                step = n4;
            }
        }
        return vector;
    }

    /**
     * Word-wrapping version for space-separated text. The start length comes from the width of up
     * to the first 50 characters: size 120 and 50 characters measuring 300 pixels give
     * 120*50/300+1 = 21.
     */
    private static Vector wrapWords(final String s, final int size, final Font font) throws Exception {
        final Vector<String> vector = new Vector<String>();
        final int n = Math.min(50, s.length());
        int n2 = size * n / font.stringWidth(s.substring(0, n)) + 1;
        final int length = s.length();
        int step = 0;
        for (int i = 0; i < s.length() - 1; i += step) {
            int n4 = n2;
            if (i + n4 >= length) {
                vector.addElement(s.substring(i));
                break;
            }
            String line = s.substring(i, i + n4);
            // A slice with a space is cut back to end at a space, then shortened word by word
            // until it fits. A slice with no space keeps the estimated length.
            if (line.indexOf(32) != -1) {
                while (line.charAt(n4 - 1) != ' ') {
                    --n4;
                }
                while (true) {
                    line = s.substring(i, i + n4);
                    if (font.stringWidth(line) <= size) {
                        break;
                    }
                    --n4;
                    while (line.charAt(n4 - 1) != ' ') {
                        --n4;
                    }
                }
            }
            // '|' forces a line break
            if (line.indexOf(124) != -1) {
                final int index;
                if ((index = line.indexOf(124)) > 0) {
                    vector.addElement(s.substring(i, i + index));
                }
                step = index + 1;
            }
            else {
                vector.addElement(line);
                step = n4;
            }
        }
        return vector;
    }

    /**
     * Fills the next free slot and returns it. At most 30 loads fit between calls to clearImages,
     * since the slot index is not checked.
     */
    protected final LoadedImage loadImage(final String name) {
        this.images[this.usedImages].load(name);
        ++this.usedImages;
        return this.images[this.usedImages - 1];
    }

    protected final void clearImages() {
        int n = this.images.length - 1;
        while (n >= 0) {
            this.images[n].unload();
            --n;
        }
        this.usedImages = 0;
        this.cursorPos = 0;
    }

    /**
     * Cycles cursorPos through 1 to usedImages+1 and returns slot cursorPos-1; with two images
     * loaded it returns slots 0, 1, 2, then 0 again.
     */
    protected final LoadedImage nextImage() {
        if (++this.cursorPos > this.usedImages + 1) {
            this.cursorPos = 1;
        }
        return this.images[this.cursorPos - 1];
    }

    /**
     * Loops only while this thread is still gameThread, so pauseLoop stops it by clearing that
     * field. Each frame is padded to 50 ms: a 30 ms render waits 20 ms, and a slower one just
     * yields. Render exceptions are printed so the loop goes on; an interrupt ends it.
     */
    public final void run() {
        final Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == this.gameThread) {
                final long currentTimeMillis = System.currentTimeMillis();
                try {
                    this.render();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                final long n;
                if ((n = System.currentTimeMillis() - currentTimeMillis) < 50L) {
                    synchronized (this) {
                        this.wait(50L - n);
                    }
                }
                else {
                    Thread.yield();
                }
            }
        }
        catch (InterruptedException ex2) {}
    }

    /**
     * Screens draw through GameBase.graphics, which points at the back buffer before step runs.
     * The buffer is then copied with transform 5, the MIDP rotate-by-90 constant, so the 320x240
     * buffer appears 240 wide and 320 high.
     */
    private void render() {
        GameBase.graphics = this.graphics;
        this.game.step();
        this.getGraphics().drawRegion(this.backBuffer, 0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight(), 5, 0, 0, 20);
        // A quit request stops the loop before the app is asked to close.
        if (this.quitRequested) {
            this.pauseLoop();
            this.app.notifyDestroyed();
        }
        this.flushGraphics();
    }

    /**
     * momTime is set so that startOffset, the running time saved by pauseLoop, carries over: a
     * pause after 5000 ms and a restart at time T give momTime = T - 5000.
     */
    public final void startLoop() {
        this.momTime = System.currentTimeMillis() - this.startOffset;
        (this.gameThread = new Thread(this)).start();
    }

    private void pauseLoop() {
        this.startOffset = System.currentTimeMillis() - this.momTime;
        this.gameThread = null;
    }

    public boolean musicWasPlaying = false;
    public boolean resumePending = false;
    private long startOffset;
    private long momTime;
    public boolean quitRequested = false;
    LoadedImage[] images;

    /**
     * Codes are normalized by mapKey before they reach the active screen, which must already be
     * set.
     */
    protected final void keyPressed(int keyCode) {
        keyCode = mapKey(keyCode);
        this.game.keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        keyCode = mapKey(keyCode);
        this.game.keyReleased(keyCode);
    }

    // Normalizes device key codes and game actions to the game's own key codes
    private static int mapKey(int keyCode) {
        // -6 and -7 pass through, and each other listed pair maps to one game code; -4 and 5 both
        // become -1. Cases 1, 2, 5, 6 and 8 equal the Canvas game actions UP, LEFT, RIGHT, DOWN
        // and FIRE. Any unlisted code is returned unchanged.
        switch (keyCode) {
            case -7:
                keyCode = -7;
                break;
            case -6:
                keyCode = -6;
                break;
            case -4:
            case 5:
                keyCode = -1;
                break;
            case -3:
            case 2:
                keyCode = -2;
                break;
            case -2:
            case 6:
                keyCode = -4;
                break;
            case -1:
            case 1:
                keyCode = -3;
                break;
            case 8:
            case 20:
                keyCode = -5;
                break;
        }
        return keyCode;
    }

    /**
     * Only raises resumePending; restarting the music is left to code that reads that flag.
     */
    protected final void showNotify() {
        if (this.musicWasPlaying) {
            this.resumePending = true;
            this.musicWasPlaying = false;
        }
    }

    /**
     * Draws black bars, one per 16-pixel band, each (16/n2)*n pixels thick. With n2 4 the bars
     * grow by 4 pixels per step and close the bands at n 4. A b of 0 gives vertical bars across
     * the width, any other value horizontal bars down the height, and a negative n draws nothing.
     */
    public final void drawTransition(final int n, final int n2, final byte b) {
        if (n < 0) {
            return;
        }
        this.graphics.setColor(0);
        final int n3 = 16 / n2;
        int n4;
        switch (b) {
            default: {
                n4 = this.gridCount;
                while (n4 >= 0) {
                    this.graphics.fillRect(0, n4 * 16, GameCanvas2.SCREEN_WIDTH, n3 * n);
                    --n4;
                }
                break;
            }
            case 0: {
                n4 = this.gridCount;
                while (n4 >= 0) {
                    this.graphics.fillRect(n4 * 16, 0, n3 * n, GameCanvas2.SCREEN_HEIGHT);
                    --n4;
                }
                break;
            }
        }
    }
}
