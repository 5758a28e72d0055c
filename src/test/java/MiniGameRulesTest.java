import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The mini-games' win and loss rules and MapScene.applyChoiceEffect, stepped on their own (the game loop held). */
public class MiniGameRulesTest {
    static final int FIRE = -5;
    Thread holder;
    MiniGame g = new MiniGame();

    @BeforeClass
    public static void start() throws Exception {
        GameRun.start(); // the game's classes need the MIDlet's display
    }

    @Before
    public void holdTheGameLoop() throws Exception {
        // The loop waits on the canvas between frames. This thread holds the canvas's lock, so
        // only the test calls step.
        holder = new Thread() { // the loop waits on the canvas between frames
            public void run() {
                synchronized (GameRun.canvas) {
                    try {
                        Thread.sleep(600000);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        holder.start();
        // This gives the holder time to take the lock before the test starts.
        Thread.sleep(300);
        // step draws as well, so it needs a Graphics; here it is an off-screen 320 x 240 one.
        GameBase.graphics = Image.createImage(320, 240).getGraphics();
    }

    @After
    public void releaseTheGameLoop() throws Exception {
        // The interrupt ends the sleep and frees the lock; join makes sure the lock is free before
        // the next test.
        holder.interrupt();
        holder.join();
    }

    void play(byte type) {
        g.startGame((byte) 0, type, (byte) 0);
        g.step(); // loads
    }

    void untilPhase(int phase) {
        while (g.phase != phase) {
            g.step();
        }
    }

    /** FIRE while the hand shows the card's number, or (hit false) another one. */
    void fire(boolean hit) {
        untilPhase(1);
        while ((g.currentNumber == g.targetNumber % 9 + 1) != hit) {
            g.step();
        }
        g.keyPressed(FIRE);
    }

    @Test
    public void clockWinsAtFiveHitsLosesAtTwentyMovesOrThreeTimeouts() {
        play((byte) 0);
        g.keyPressed(FIRE); // before the hand turns: nothing
        fire(true);
        assertEquals(2, g.phase);
        // Every FIRE counts as a move, hit or miss, so after one hit and one miss wins is 1 and
        // moves is 2.
        fire(false);
        assertEquals(3, g.phase);
        assertEquals(1, g.wins);
        assertEquals(2, g.moves);
        untilPhase(1);
        // The third timeout loses the game.
        g.losses = 2;
        int frames = 0, first = g.currentNumber;
        while (g.losses == 2) { // ten turns of the hand without FIRE
            g.step();
            frames++;
        }
        // The hand steps once a frame. Starting at 4, for example, the tenth stop on 9 comes 87
        // frames later.
        assertEquals(91 - first, frames); // the tenth time it stands at 9
        // The loss is only shown in stage 3 one frame after the count changes.
        g.step();
        assertEquals(3, g.stage);
        assertFalse(g.results[0]);
        play((byte) 0);
        g.wins = 4;
        fire(true);
        g.step();
        assertEquals(3, g.stage);
        assertTrue(g.results[0]);
        play((byte) 0);
        // The twentieth move loses, even though it is a miss rather than a timeout.
        g.moves = 19;
        fire(false);
        g.step();
        assertEquals(3, g.stage);
        assertFalse(g.results[0]);
    }

    void pick(int stone) {
        int i = 0;
        while (g.stoneOrder[i] != stone) {
            i++;
        }
        g.keyPressed(-1 - i); // U D L R pick the stones at 0-3
    }

    @Test
    public void stonesWinAtThreeOfAKindLoseAtFifteenMovesOrTime() {
        // play must reset the moves, because the first pick below must count as 1.
        g.moves = 20; // as a lost clock game leaves it
        play((byte) 1);
        g.step(); // shuffled
        pick(2);
        assertEquals(1, g.phase);
        assertEquals(2, g.lastStone);
        g.keyPressed(-1); // keys wait for the blink
        assertEquals(1, g.moves);
        untilPhase(0);
        g.step();
        pick(3); // another stone starts the row again
        assertEquals(2, g.phase);
        assertEquals(1, g.matchCount);
        g.step();
        g.step();
        pick(3);
        untilPhase(0);
        g.step();
        pick(3);
        assertEquals(3, g.matchCount);
        untilPhase(0); // the blink ends: the fourth mark
        g.step();
        assertEquals(2, g.stage);
        assertTrue(g.results[1]);
        play((byte) 1); // fifteen picks, never twice the same
        for (int n = 0; n < 15; n++) {
            untilPhase(0);
            g.step();
            assertEquals(1, g.stage);
            // Adding 1 modulo 4 never picks the last stone again: after 3 comes 0.
            pick((g.lastStone + 1) % 4);
        }
        g.step();
        assertEquals(2, g.stage);
        assertFalse(g.results[1]);
        play((byte) 1);
        g.timeLeft = 1;
        // A second is counted every 100 frames, so this step takes the last second.
        g.tick = 99;
        g.step(); // the hundredth frame takes the last second
        g.step();
        assertEquals(2, g.stage);
        assertFalse(g.results[1]);
    }

    @Test
    public void dragonWinsAfter360TicksLosesOnAHit() {
        // play must reset the tick, or this try would start close to the 360 needed to win.
        g.tick = 340; // as an earlier try can leave it
        play((byte) 2);
        g.step();
        assertEquals(102, g.ballY); // it sinks 2 a tick
        // -4 is R, which moves the dragon right.
        g.keyPressed(-4);
        g.step();
        g.keyReleased(-4);
        assertEquals(147, g.ballX);
        g.keyPressed(-1); // held up: it stays aloft, above the flames
        for (int i = 0; i < 20; i++) {
            g.step();
        }
        g.keyReleased(-1);
        assertEquals(1, g.stage); // no clear yet: the try starts at tick 0
        assertFalse(g.hit);
        assertTrue(g.ballY < 0);
        while (g.stage == 1) {
            g.step();
        }
        assertFalse(g.results[2]);
        // Only a loss raises failCount; the win below leaves it at 1.
        assertEquals(1, g.failCount);
        play((byte) 2);
        // Two steps take the tick to 360, which clears the try.
        g.tick = 359;
        for (int i = 0; i < 7; i++) {
            // With every fireball far above, nothing can hit the dragon in those two steps.
            g.fireY[i] = -240; // no fireball near
        }
        g.step();
        g.step();
        assertEquals(2, g.stage);
        assertTrue(g.results[2]);
        assertEquals(1, g.failCount);
    }

    @Test
    public void choiceEffectRaisesMaxMpForTheStonesAndKeepsFlagsAndAffinity() {
        MapScene m = new MapScene();
        short[] mp = (short[]) Player2.maxMpByLevel.clone();
        int scene = MapScene.currentScene;
        try {
            // A stones win adds ten per place of the last stone to every level's maximum: stone 2
            // adds 30.
            m.applyChoiceEffect((byte) 2, (byte) 1, true, (byte) 0, (byte) 2); // stones won, the last stone 2
            for (int i = 0; i < mp.length; i++) {
                assertEquals(mp[i] + 30, Player2.maxMpByLevel[i]);
            }
            assertTrue(m.choiceFlags[1]);
            assertEquals(1, m.choiceIndex);
            assertEquals(31, m.state); // the result dialog
            assertEquals(4, m.sceneMode); // back where the game started
            assertEquals(2, MapScene.currentScene);
            // A loss still adds for the last stone: stone 3 adds 10, making 40 in all.
            m.applyChoiceEffect((byte) 2, (byte) 1, false, (byte) 0, (byte) 3); // lost: 10
            assertEquals(mp[0] + 40, Player2.maxMpByLevel[0]);
            assertFalse(m.choiceFlags[1]);
            // This does not touch the MP table; the tries lost (2) become the affinity.
            m.applyChoiceEffect((byte) 7, (byte) 2, false, (byte) 2, (byte) 3); // the dragon: the tries lost are the affinity
            // A clock win sets flag 0 and leaves the MP table and the affinity as they were.
            m.applyChoiceEffect((byte) 4, (byte) 0, true, (byte) 2, (byte) 3);
            assertEquals(mp[mp.length - 1] + 40, Player2.maxMpByLevel[mp.length - 1]);
            assertEquals(2, m.affinity);
            assertTrue(m.choiceFlags[0] && !m.choiceFlags[1] && !m.choiceFlags[2]);
            assertEquals(0, m.choiceIndex);
            // The scene is always set from the first argument.
            assertEquals(4, MapScene.currentScene);
        } finally {
            System.arraycopy(mp, 0, Player2.maxMpByLevel, 0, mp.length);
            MapScene.currentScene = scene;
        }
    }
}
