import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The map jobs (JOBS.md 7-12, 17), played with keys on the real MIDlet; each test starts a new game. */
public class MapJobsTest {
    static final int U = GameRun.U, D = GameRun.D, L = GameRun.L, R = GameRun.R, FIRE = GameRun.FIRE;
    static GameCanvas2 c;
    static MapScene m;

    static void until(GameRun.Check check) throws Exception {
        // Every wait allows 15 seconds before the test fails.
        assertTrue(GameRun.waitFor(check, 15));
    }

    static void untilState(final int state) throws Exception {
        until(new GameRun.Check() { public boolean ok() { return c.game == m && m.state == state; } });
    }

    static void untilTitle() throws Exception {
        until(new GameRun.Check() { public boolean ok() { return c.game == c.titleScreen && c.titleScreen.screenState == 3; } });
    }

    /** Holds a key for the given time (the hero walks while it is down), then waits for the step to end. */
    static void hold(int key, int ms) throws Exception {
        c.keyPressed(key);
        Thread.sleep(ms);
        c.keyReleased(key);
        Thread.sleep(300);
    }

    /** Puts the hero's feet on cell (col, row) (the 16x32 sprite's top is a row higher); a frame passes. */
    static void place(int col, int row) throws Exception {
        // Cells are 16 px. For example, place(5, 5) gives (80, 64).
        MapScene.player.setPosition((short) (col * 16), (short) ((row - 1) * 16));
        Thread.sleep(100);
    }

    /** Pages through the open dialog (D) and closes it (FIRE). */
    static void closeDialog() throws Exception {
        // The 20-press bound keeps a dialog that never closes from hanging the test.
        for (int i = 0; i < 20 && m.state == 35; i++) {
            GameRun.press(MapScene.dialogActive ? D : FIRE);
        }
        assertNotEquals(35, m.state);
    }

    /** Quits the map to the title without saving. */
    static void quitWithoutSaving() throws Exception {
        GameRun.press(GameRun.RIGHT_SOFT);
        GameRun.press(FIRE);
        // saveOption 0 is Yes, so R moves to No before confirming.
        if (m.saveOption == 0) {
            GameRun.press(R);
        }
        GameRun.press(FIRE);
        untilTitle();
    }

    /** From the language screen or the map: the title's new game, the three story pages, scene 0's enter dialog closed. */
    static void newGame() throws Exception {
        c = GameRun.start();
        m = c.mapScene;
        // The first test starts on the language screen, a later one may still be on the map, and
        // otherwise the title is already showing.
        if (c.game == m) {
            quitWithoutSaving();
        } else if (c.titleScreen.screenState != 3) {
            while (!c.titleScreen.listViewHeld) { // the language list takes FIRE once it has slid in
                GameRun.press(FIRE);
            }
            until(new GameRun.Check() { public boolean ok() { return c.game == c.titleScreen && c.titleScreen.screenState == 8; } });
            GameRun.press(FIRE);
            untilTitle();
        }
        GameRun.press(FIRE);
        // These three presses page the three story pages.
        GameRun.press(FIRE, 3);
        untilState(35);
        assertEquals(0, MapScene.currentScene);
        closeDialog();
    }

    @Test
    public void job07WalkBlockedAndSceneExit() throws Exception {
        newGame();
        assertEquals(320, MapScene.player.posX); // entry 0 of scene 0: cell (20, 17)
        assertEquals(272, MapScene.player.posY);
        // The key stays down without a release, so the hero keeps walking. hold() below releases
        // it.
        c.keyPressed(U); // up column 20 until the cellar at (20, 3) blocks the way
        until(new GameRun.Check() { public boolean ok() { return MapScene.player.posY == 48; } });
        hold(U, 400);
        assertEquals(320, MapScene.player.posX);
        assertEquals(48, MapScene.player.posY);
        hold(L, 300);
        assertEquals(3, MapScene.player.direction);
        assertTrue(MapScene.player.posX < 320 && MapScene.player.posX % 16 == 0); // whole steps of 4 frames x 4 px
        m.dialogProgress = 1; // the elder has spoken: the east road to Feld is open
        place(35, 10);
        hold(R, 150);
        until(new GameRun.Check() { public boolean ok() { return c.game == m && MapScene.currentScene == 1 && m.state == 35; } });
        assertEquals(16, MapScene.player.posX); // entry 0 of scene 1: cell (1, 7)
        assertEquals(112, MapScene.player.posY);
        assertTrue(MapScene.currentDialog[1][1].indexOf("[Feld]") >= 0); // the first visit's enter dialog
        assertEquals(3, MapScene.visitedFlags & 3);
        closeDialog();
        assertEquals(GameText.locationNames[1], m.messageBuffer.toString());
    }

    @Test
    public void job08TalkGivesItemsAndSetsFlags() throws Exception {
        newGame();
        place(9, 14);
        hold(U, 150); // the elder stands above
        untilState(35);
        assertTrue(MapScene.currentDialog[1][1].indexOf("[Elder 1]") >= 0);
        closeDialog();
        assertEquals(1, m.dialogProgress);
        MapScene.progress = 1; // the south road to the Sek Lands is open
        place(25, 20);
        hold(D, 150);
        until(new GameRun.Check() { public boolean ok() { return c.game == m && MapScene.currentScene == 2 && m.state == 35; } });
        closeDialog();
        place(12, 4);
        hold(U, 150); // the shop keeper
        untilState(35);
        assertTrue(MapScene.currentDialog[1][1].indexOf("[Shop 1]") >= 0);
        closeDialog();
        untilState(51);
        assertEquals(GameText.msgDefault, GameText.currentMessage);
        assertTrue(MapScene.player.itemIds.contains(new Byte((byte) 9)));
        assertEquals(1, m.villageStage);
        GameRun.press(FIRE);
        untilState(30);
    }

    @Test
    public void job09FieldMenu() throws Exception {
        newGame();
        MapScene.player.level = 2; // max HP 30
        MapScene.player.hp = 5;
        MapScene.player.addItem((byte) 9, (byte) 1); // the little map, as the shop gives it
        GameRun.press(GameRun.LEFT_SOFT);
        untilState(34);
        GameRun.press(FIRE);
        untilState(39);
        GameRun.press(FIRE); // a small red potion: 20 HP
        untilState(51);
        assertEquals(25, MapScene.player.hp);
        assertEquals(3, ((Byte) MapScene.player.itemCounts.elementAt(0)).byteValue());
        assertEquals(GameText.itemNames[0], GameText.currentMessage);
        GameRun.press(FIRE);
        untilState(39);
        GameRun.press(U); // round to the last item: the little map
        GameRun.press(FIRE);
        untilState(37);
        GameRun.press(GameRun.RIGHT_SOFT);
        untilState(30);
        int[][] icons = {{L, 40}, {R, 36}, {D, 41}};
        for (int i = 0; i < icons.length; i++) {
            GameRun.press(GameRun.LEFT_SOFT);
            GameRun.press(icons[i][0]);
            GameRun.press(FIRE);
            untilState(icons[i][1]);
            GameRun.press(GameRun.RIGHT_SOFT);
            untilState(34);
            GameRun.press(GameRun.RIGHT_SOFT);
            untilState(30);
        }
        m.startScene((byte) 9, (byte) 2, (byte) 0); // Druid: the little map has no point for it
        c.mapScreen.switchTo(m, m);
        untilState(35);
        closeDialog();
        untilState(30);
        GameRun.press(GameRun.LEFT_SOFT);
        GameRun.press(FIRE);
        untilState(39);
        GameRun.press(U); // the little map
        // Nulling gameThread and joining it leaves no frame running beside the one run by hand.
        // startLoop() resumes the game afterwards.
        Thread loop = c.gameThread; // FIRE on it in a frame run by hand, where a throw reaches the test
        c.gameThread = null;
        loop.join();
        c.keyPressed(FIRE);
        m.step();
        c.startLoop();
        assertEquals(39, m.state);
        GameRun.press(GameRun.RIGHT_SOFT, 2);
        untilState(30);
    }

    @Test
    public void job10SaveAndLoad() throws Exception {
        newGame();
        place(5, 5);
        MapScene.player.hp = 7;
        // A count of -4 removes all four starting potions.
        MapScene.player.addItem((byte) 0, (byte) -4); // no small red potions left
        MapScene.progress = 3;
        m.innStage = 2;
        GameRun.press(GameRun.LEFT_SOFT);
        GameRun.press(D);
        GameRun.press(FIRE);
        untilState(41);
        GameRun.press(D);
        GameRun.press(FIRE); // slot 2
        untilState(30);
        assertEquals(GameText.msgResult4, m.messageBuffer.toString());
        assertEquals(1, TitleScreen.savedLevels[1]); // the title's Load list shows level 1
        // Slot 2 is stored under recordNames[1].
        RecordStore store = RecordStore.openRecordStore(GameText.recordNames[1], false);
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
        place(9, 9);
        MapScene.player.hp = 20;
        MapScene.progress = 0;
        m.innStage = 0;
        quitWithoutSaving();
        GameRun.press(D); // Load
        GameRun.press(FIRE);
        GameRun.press(D);
        GameRun.press(FIRE); // slot 2
        untilState(30);
        // This is the saved position from place(5, 5): (80, 64).
        assertEquals(80, MapScene.player.posX);
        assertEquals(64, MapScene.player.posY);
        assertEquals(7, MapScene.player.hp);
        assertFalse(MapScene.player.itemIds.contains(new Byte((byte) 0)));
        assertEquals(8, MapScene.player.itemCount);
        assertEquals(3, MapScene.progress);
        assertEquals(2, m.innStage);
    }

    @Test
    public void job11QuitToTitleSavingFirst() throws Exception {
        newGame();
        MapScene.player.level = 4;
        GameRun.press(GameRun.RIGHT_SOFT);
        untilState(42);
        GameRun.press(FIRE);
        untilState(52);
        if (m.saveOption != 0) {
            GameRun.press(L); // yes
        }
        GameRun.press(FIRE);
        untilState(41);
        GameRun.press(D, 2);
        GameRun.press(FIRE); // slot 3
        untilTitle();
        assertEquals(4, TitleScreen.savedLevels[2]);
    }

    @Test
    public void job12RandomEncounter() throws Exception {
        newGame();
        m.dialogProgress = 1;
        place(35, 10);
        hold(R, 150);
        until(new GameRun.Check() { public boolean ok() { return c.game == m && MapScene.currentScene == 1 && m.state == 35; } });
        closeDialog();
        // On entering the scene the countdown is set between 6 and 10.
        assertTrue(m.encounterCountdown >= 6 && m.encounterCountdown <= 10);
        c.keyPressed(R); // east until the battle
        until(new GameRun.Check() { public boolean ok() { return c.game == c.fightScreen; } });
        c.keyReleased(R);
        assertEquals(1, c.fightScreen.stageIndex);
        assertTrue(c.fightScreen.enemyUnits[0] != null || c.fightScreen.enemyUnits[1] != null);
        assertEquals(1, GameCanvas2.music.currentTrack); // the fight music, started while the sound is on
        // 400 is the MMAPI Player.STARTED state.
        until(new GameRun.Check() { public boolean ok() { return GameCanvas2.music.player.getState() == 400; } });
        // The finally block puts the shared static chance back even when a wait fails.
        final byte chance = GameText.escapeChance[1];
        GameText.escapeChance[1] = 100; // leave the battle: it is another job
        try {
            until(new GameRun.Check() { public boolean ok() { return c.fightScreen.screenState == 11; } });
            GameRun.press(D);
            GameRun.press(FIRE); // escape
            untilState(30);
        } finally {
            GameText.escapeChance[1] = chance;
        }
        assertEquals(m.savedX, MapScene.player.posX);
    }

    @Test
    public void job17Music() throws Exception {
        newGame(); // sound on (the default)
        assertEquals(0, GameCanvas2.music.currentTrack);
        assertEquals(400, GameCanvas2.music.player.getState()); // started
        c.hideNotify();
        // hideNotify releases the player, and showNotify builds and starts it again.
        assertNull(GameCanvas2.music.player);
        c.showNotify();
        until(new GameRun.Check() { public boolean ok() { return GameCanvas2.music.player != null && GameCanvas2.music.player.getState() == 400; } });
        quitWithoutSaving();
        // The sound option is two rows below New Game.
        GameRun.press(D, 2);
        GameRun.press(FIRE); // sound off
        assertFalse(c.soundOn);
        GameRun.press(U, 2);
        GameRun.press(FIRE);
        GameRun.press(FIRE, 3);
        untilState(35);
        Thread.sleep(200);
        assertNotEquals(400, GameCanvas2.music.player.getState()); // the begin track is loaded, not started
        closeDialog();
        quitWithoutSaving();
        GameRun.press(D, 2);
        GameRun.press(FIRE); // sound on again
        GameRun.press(U, 2);
        assertTrue(c.soundOn);
    }
}
