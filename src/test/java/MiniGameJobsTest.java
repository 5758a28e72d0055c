/*
 * End-to-end tests for job 15 that start a new game, set the progress and stage fields, walk to a
 * character through the scene exits, answer yes to the prompt and play each mini-game from its
 * visible state with real key events. The static canvas, map and mini-game fields are filled by
 * start(), which each test calls first. The helpers poll the live game loop until a condition
 * holds, and each test fails if that takes too long. After the result dialog (state 32) and the
 * return to the map (state 30), each test checks the reward, the stage field and that the hero
 * stands where he was before the game. The stones test puts Player2.maxMpByLevel back in a finally
 * block, since winning raises it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15, the mini-games, played with keys on the real MIDlet from their prompts (MapJobsTest's helpers). */
public class MiniGameJobsTest {
    /**
     * These are the key codes, copied from GameRun.
     */
    static final int U = GameRun.U, D = GameRun.D, L = GameRun.L, R = GameRun.R, FIRE = GameRun.FIRE;
    static GameCanvas2 c;
    static MapScene m;
    static MiniGame g;

    /** Polls every millisecond: the clock's hand moves every frame. */
    static void spin(GameRun.Check check) throws Exception {
        // The poll allows 15 seconds and fails by assertion if the check has not passed by then.
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    /**
     * This walks through the exit at the given cell and waits for the target scene's arrival
     * dialog (state 35), then closes that dialog.
     */
    static void enter(final int scene, int col, int row, int key) throws Exception {
        MapJobsTest.place(col, row);
        MapJobsTest.hold(key, 150);
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return c.game == m && MapScene.currentScene == scene && m.state == 35; } });
        MapJobsTest.closeDialog();
        m.encounterCountdown = -1; // no battle on the way to the prompt
    }

    /** Talks to whoever stands above the cell, checks the dialog, closes it: the prompt stays until answered. */
    static void talk(int col, int row, String dialog) throws Exception {
        MapJobsTest.place(col, row);
        MapJobsTest.hold(U, 150);
        MapJobsTest.untilState(35);
        assertTrue(MapScene.currentDialog[1][1].indexOf(dialog) >= 0);
        MapJobsTest.closeDialog();
        // After the dialog closes, the map must still be on screen and in state 50, the yes/no
        // prompt.
        Thread.sleep(300);
        assertSame(m, c.game);
        assertEquals(50, m.state);
    }

    static void yes() throws Exception {
        // Choice 0 is yes, and LEFT moves the choice there.
        if (m.menuChoice != 0) {
            GameRun.press(L);
        }
        GameRun.press(FIRE);
    }

    static void dialog(String text) throws Exception {
        // This waits for a dialog on the map and checks its text on page [1][1] before closing it.
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return c.game == m && m.state == 35; } });
        assertTrue(MapScene.currentDialog[1][1].indexOf(text) >= 0);
        MapJobsTest.closeDialog();
    }

    static void untilMiniGame(final int type) throws Exception {
        // This waits until the canvas shows the mini-game of the given type in its state 0.
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return c.game == g && g.gameType == type && g.state == 0; } });
    }

    static void start() throws Exception {
        MapJobsTest.newGame();
        c = MapJobsTest.c;
        m = MapJobsTest.m;
        g = c.miniGame;
    }

    @Test
    public void job15StonesAtTheInnWonRaisesMaxMp() throws Exception {
        start();
        // A copy is kept so the finally block can undo the raise.
        short[] mp = (short[]) Player2.maxMpByLevel.clone();
        try {
            // ready is cleared, so the assert after the game shows that winning set it.
            MapScene.player.ready = false;
            MapScene.progress = 1;
            enter(2, 25, 20, D);
            talk(17, 8, "[Inn 1]");
            // The hero's place is saved, to check that he returns there after the game.
            short x = MapScene.player.posX, y = MapScene.player.posY;
            yes();
            dialog("[Inn 3]");
            untilMiniGame(1);
            int[] keys = {U, D, L, R}; // the stones at indexes 0-3
            for (int n = 0; n < 12 && g.matchCount < 3; n++) { // pick the stone picked last, wherever it lies now
                spin(new GameRun.Check() { public boolean ok() { return g.phase == 0; } });
                Thread.sleep(250);
                int i = 0;
                // While no stone has been picked yet (lastStone -1), i stays 0, so the first pick
                // takes the stone at index 0.
                while (g.lastStone != -1 && g.stoneOrder[i] != g.lastStone) {
                    i++;
                }
                c.keyPressed(keys[i]);
                c.keyReleased(keys[i]);
            }
            dialog("[Inn 4]"); // won
            MapJobsTest.untilState(32);
            assertTrue(MapScene.player.ready);
            GameRun.press(FIRE);
            MapJobsTest.untilState(30);
            assertEquals(x, MapScene.player.posX);
            assertEquals(y, MapScene.player.posY);
            assertEquals(1, m.innStage);
            // Level 0's max MP rises by 10 per stone number plus one; for example, last stone 2
            // gives 30.
            assertEquals(mp[0] + (g.lastStone + 1) * 10, Player2.maxMpByLevel[0]);
        } finally {
            System.arraycopy(mp, 0, Player2.maxMpByLevel, 0, mp.length);
        }
    }

    @Test
    public void job15ClockAtTheMineWonGivesItem11() throws Exception {
        start();
        // locked is cleared, so the assert below shows that the win set it.
        MapScene.player.locked = false;
        MapScene.progress = 5;
        m.townStage = 2; // as the cellar leaves it
        enter(4, 1, 9, L);
        talk(9, 7, "[Mine 3]");
        short x = MapScene.player.posX, y = MapScene.player.posY;
        yes();
        dialog("[Mine 4]");
        untilMiniGame(0);
        for (int n = 0; n < 5; n++) { // FIRE while the hand shows the card's number
            // The hit number is the target modulo 9 plus 1; for example, a target of 9 needs the
            // hand at 1, and a target of 3 needs it at 4.
            spin(new GameRun.Check() { public boolean ok() { return g.phase == 1 && g.targetNumber > 0 && g.currentNumber == g.targetNumber % 9 + 1; } });
            c.keyPressed(FIRE);
            c.keyReleased(FIRE);
            assertEquals(2, g.phase); // a hit
            // This waits for the next round, or for the fifth win, which ends the game.
            spin(new GameRun.Check() { public boolean ok() { return g.phase == 0 || g.wins == 5; } });
        }
        dialog("[Mine 5]");
        MapJobsTest.untilState(32);
        // Item 11 is not given yet while the result is shown; it comes after FIRE.
        assertFalse(MapScene.player.itemIds.contains(new Byte((byte) 11)));
        GameRun.press(FIRE);
        MapJobsTest.untilState(30);
        assertTrue(MapScene.player.itemIds.contains(new Byte((byte) 11)));
        assertTrue(MapScene.player.locked);
        assertEquals(1, m.townStage);
        assertEquals(x, MapScene.player.posX);
        assertEquals(y, MapScene.player.posY);
    }

    @Test
    public void job15DragonAtTheBridgeLostThriceTakesItem12() throws Exception {
        start();
        g.failCount = 0; // a fresh session: no try lost yet
        // Each lost try raises the affinity by one, so it starts at 0.
        m.affinity = 0;
        MapScene.progress = 5;
        m.bridgeStage = 2; // as the forge leaves it
        // The bag holds item 12 here, so the test can see the loss take it.
        MapScene.player.addItem((byte) 12, (byte) 1);
        enter(6, 18, 1, U);
        enter(7, 20, 8, R);
        talk(28, 9, "[Bridge 3]");
        short x = MapScene.player.posX, y = MapScene.player.posY;
        yes();
        dialog("[Bridge 4]");
        for (int n = 1; n <= 3; n++) {
            untilMiniGame(2); // no key: the dragon falls into the flames
            // The first two losses show [Bridge 6] and the third shows [Bridge 7].
            dialog(n < 3 ? "[Bridge 6]" : "[Bridge 7]");
            assertEquals(n, m.affinity);
            // After the first two losses the prompt comes back, and yes starts another try.
            if (n < 3) {
                MapJobsTest.untilState(50); // try again
                yes();
            }
        }
        MapJobsTest.untilState(32);
        GameRun.press(FIRE);
        MapJobsTest.untilState(30);
        assertFalse(MapScene.player.itemIds.contains(new Byte((byte) 12)));
        assertFalse(MapScene.player.busy);
        assertEquals(1, m.bridgeStage);
        assertEquals(x, MapScene.player.posX);
        assertEquals(y, MapScene.player.posY);
    }
}
