import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The title's jobs (JOBS.md 1-6), each in the three languages, by keys on the real MIDlet. */
// Exit ends the MIDlet for good (its frame loop then blocks in flushGraphics): that test runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleJobsTest {
    /**
     * Static because the anonymous checks read them and TitleRulesTest reaches them through
     * toMenu, waitState and field. Each restart reassigns both.
     */
    static GameCanvas2 c;
    static TitleScreen t;

    /**
     * Counts only when the canvas is running this title as its game, so a state left on a title
     * that is not current does not satisfy the wait.
     */
    static boolean waitState(final int s) throws Exception {
        return GameRun.waitFor(new GameRun.Check() { public boolean ok() { return t.screenState == s && c.game == t; } }, 10);
    }

    /** Stops the frame loop, once the loader is done, so that the test can act between frames. */
    static void stopLoop() throws Exception {
        // The loader (mapScreen) must have handed over first; stopping during the switch would
        // freeze the game on the loader.
        GameRun.waitFor(new GameRun.Check() { public boolean ok() { return c.game != c.mapScreen; } }, 10);
        // Precondition: the loop is running. If gameThread is already null, loop.join() throws a
        // NullPointerException.
        Thread loop = c.gameThread;
        // gameThread is cleared before join so that join waits for a loop that has been told to
        // stop. Once join returns, no frame runs while the test changes state.
        c.gameThread = null;
        loop.join();
    }

    /** Starts the title as GameCanvas2's constructor does (opening, state 7); the list as a fresh start has it. */
    static void restartTitle() throws Exception {
        c = GameRun.start();
        t = c.titleScreen;
        stopLoop();
        // The loop is stopped while these are reset, so no frame sees a half-reset title.
        // languageIndex is static and would otherwise carry the last test's choice.
        t.logoAnimFrame = 0;
        t.listViewHeld = false;
        t.optionOffsets = new int[4];
        TitleScreen.languageIndex = 0;
        t.start(c.spriteLoader);
        // Goes through mapScreen from whatever game is current to the title. stopLoop's wait on
        // c.game != mapScreen relies on this path.
        c.mapScreen.switchTo(c.game, t);
        c.startLoop();
    }

    /** The language list by keys (D to Simplified, U round to Traditional, FIRE): "press any key" (8). */
    static void chooseLanguage(int lang) throws Exception {
        restartTitle();
        // No key is pressed until the list is up and the logo animation is past frame 21.
        assertTrue(GameRun.waitFor(new GameRun.Check() { public boolean ok() { return t.screenState == 2 && t.logoAnimFrame > 21; } }, 10));
        // lang 0 presses nothing (English), 1 presses D once (Simplified), and 2 presses U once,
        // wrapping from English round to Traditional.
        GameRun.press(lang == 2 ? GameRun.U : GameRun.D, lang == 2 ? 1 : lang);
        GameRun.press(GameRun.FIRE);
        assertTrue(waitState(8));
    }

    /**
     * Language list, then any key (FIRE) from "press any key" (state 8) to the menu (state 3).
     */
    static void toMenu(int lang) throws Exception {
        chooseLanguage(lang);
        GameRun.press(GameRun.FIRE);
        assertTrue(waitState(3));
    }

    /**
     * Reads a private TitleScreen field of t by name. Going through Number lets byte, short and
     * int fields all be read; a renamed field throws NoSuchFieldException.
     */
    static int field(String name) throws Exception {
        java.lang.reflect.Field f = TitleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(t)).intValue();
    }

    @Test
    public void job1StartOpeningLanguage() throws Exception {
        // The first start waits for the list before chooseLanguage restarts the title on the same
        // running canvas.
        c = GameRun.start();
        assertTrue(GameRun.waitFor(new GameRun.Check() { public boolean ok() { return c.titleScreen.screenState == 2; } }, 10));
        String[] help = {"Controls", "\u64cd\u4f5c\u8bf4\u660e", "\u64cd\u4f5c\u8aaa\u660e"};
        String[] press = {"/PressAnyKeyEN.png", "/PressAnyKeyCN.png", "/PressAnyKeyTW.png"};
        for (int lang = 0; lang < 3; lang++) {
            chooseLanguage(lang);
            assertTrue(t.scene.heroSprite.savedX > GameBase.screenWidth - 30); // the hero ran across
            assertEquals(lang, TitleScreen.languageIndex);
            assertEquals(help[lang], GameText.helpTitles[0]); // GameText.reset()
            assertTrue(t.imageNames.contains(press[lang]));
        }
    }

    @Test
    public void job2MenuAndSound() throws Exception {
        for (int lang = 0; lang < 3; lang++) {
            toMenu(lang);
            // Menu order: new game 0, load 1, sound 2, help 3, about 4, exit 5. Sound off is
            // stored as limit 1 and on as 0.
            GameRun.press(GameRun.D, 2); // new game, load, sound
            GameRun.press(GameRun.FIRE);
            assertFalse(c.soundOn);
            assertEquals(1, c.app.limit);
            // Six presses of U on six items come back to the same index, 2.
            GameRun.press(GameRun.U, 6); // six items: round to the sound again
            assertEquals(2, field("menuCursor"));
            GameRun.press(5); // a Motorola's RIGHT gives U, as -4 does; its LEFT gives D
            assertEquals(1, field("menuCursor"));
            GameRun.press(2);
            assertEquals(2, field("menuCursor"));
            GameRun.press(GameRun.FIRE);
            assertTrue(c.soundOn);
            assertEquals(0, c.app.limit);
        }
        GameRun.press(GameRun.FIRE); // sound off: a start of the title takes soundOn from GameAppBase.limit
        c.soundOn = true; // as the canvas has it at first
        // toMenu restarts the title, so this checks that a start reads limit 1 and turns soundOn
        // off.
        toMenu(1);
        assertFalse(c.soundOn);
        GameRun.press(GameRun.D, 2);
        GameRun.press(GameRun.FIRE);
        assertTrue(c.soundOn);
    }

    @Test
    public void job3Help() throws Exception {
        String[] word = {"sideways", "\u6a2a\u5411", "\u6a6b\u5411"};
        for (int lang = 0; lang < 3; lang++) {
            toMenu(lang);
            GameRun.press(GameRun.D, 3);
            GameRun.press(GameRun.FIRE);
            assertTrue(waitState(4));
            assertTrue(t.helpContent[0][0].indexOf(word[lang]) > 0);
            assertEquals(4, t.helpPageSpan); // Controls has two pages, Battle and Items one each
            GameRun.press(GameRun.FIRE);
            assertEquals(5, t.helpPageMax);
            GameRun.press(GameRun.U);
            assertEquals(0, t.helpPageMax);
            GameRun.press(GameRun.RIGHT_SOFT);
            assertTrue(waitState(3));
        }
    }

    @Test
    public void job4About() throws Exception {
        String[] info = {"Thanks for playing!", "\u611f\u8c22\u60a8\u7684\u6e38\u73a9\uff01", "\u611f\u8b1d\u60a8\u7684\u904a\u73a9\uff01"};
        for (int lang = 0; lang < 3; lang++) {
            toMenu(lang);
            GameRun.press(GameRun.D, 4);
            GameRun.press(GameRun.FIRE);
            assertTrue(waitState(9));
            // the page is drawn once, at frameTick 0: a throw there (drawString(null)) keeps it at 0
            assertTrue(GameRun.waitFor(new GameRun.Check() { public boolean ok() { return t.frameTick > 2; } }, 2));
            assertEquals(info[lang], GameText.infoLine3);
            TitleScreen.savedLevels[0] = 1; // a slot holds a save: FIRE shows no Load here
            GameRun.press(GameRun.FIRE);
            assertTrue(waitState(9));
            GameRun.press(GameRun.RIGHT_SOFT);
            assertTrue(waitState(3));
        }
        assertEquals("Digired 1.0 Digired", c.app.getAppProperty("MIDlet-Name") + " " + c.app.getAppProperty("MIDlet-Version")
                + " " + c.app.getAppProperty("MIDlet-Vendor"));
    }

    @Test
    public void job6NewGame() throws Exception {
        String[] story = {"dragon", "\u5de8\u9f99", "\u5de8\u9f8d"};
        for (int lang = 0; lang < 3; lang++) {
            toMenu(lang);
            if (MapScene.player != null) {
                MapScene.player.level = 5; // the new game must reset it
            }
            GameRun.press(GameRun.FIRE);
            assertTrue(waitState(6));
            assertTrue(java.util.Arrays.toString(t.contentPages[0]).indexOf(story[lang]) > 0);
            GameRun.press(GameRun.FIRE, 3); // Begin1-3
            assertTrue(GameRun.waitFor(new GameRun.Check() { public boolean ok() { return c.game == c.mapScene; } }, 10));
            Player2 p = MapScene.player;
            assertEquals(0, MapScene.currentScene);
            assertEquals(1, p.level);
            // Compared through toString, so both lists must print as "[a, b, ...]".
            assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8] [4, 5, 2, 3, 5, 2, 2, 3, 2]", p.itemIds + " " + p.itemCounts);
            assertEquals(c.mapScene.groundMap.keysX[0] * 16, p.posX);
            assertEquals(0, GameCanvas2.music.currentTrack); // the begin music
        }
    }

    /** Exit: in two languages one frame is run by hand (the MIDlet must live on), in the third for real. */
    @Test
    public void lastJob5Exit() throws Exception {
        for (int lang = 0; lang < 3; lang++) {
            toMenu(lang);
            GameRun.press(GameRun.D, 2); // sound off, on, off
            GameRun.press(GameRun.FIRE);
            // From sound (2), three presses up wrap to exit: (2 - 3 + 6) % 6 = 5.
            GameRun.press(GameRun.U, 3); // exit
            // In the first two languages the frame is stepped by hand so that quitRequested can be
            // seen and cleared before the loop resumes. Only the third language ends the MIDlet.
            if (lang < 2) {
                stopLoop();
                GameRun.press(GameRun.FIRE);
                t.step();
                assertTrue(c.quitRequested);
                c.quitRequested = false;
                c.startLoop();
            } else {
                GameRun.press(GameRun.FIRE);
                // The MIDlet context disappears only once the MIDlet is destroyed. After that,
                // gameThread is null and the loop is gone.
                assertTrue(GameRun.waitFor(new GameRun.Check() { public boolean ok() { return MIDletBridge.getMIDletContext(c.app) == null; } }, 2));
                assertNull(c.gameThread);
            }
            RecordStore rs = RecordStore.openRecordStore("DIGIRED_EVA_LIMIT", false);
            // The record is two bytes, 0 then the limit. The limit alternates 1, 0, 1 because each
            // language toggles the sound once more.
            assertArrayEquals(new byte[] {0, (byte) (1 - lang % 2)}, rs.getRecord(1));
            rs.closeRecordStore();
            assertEquals(1 - lang % 2, c.app.loadLimit()); // as startApp reads it
        }
    }
}
