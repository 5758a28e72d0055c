/*
 * Checks FightScreen's battle arithmetic and turn rules, along with those of Vitals and Player2.
 * The damage test builds a FightScreen by hand and calls its private compute…Damage methods
 * through reflection. The other tests run the real MIDlet. hero() starts a new game; fight()
 * writes MapScene's private encounter arrays and sets map state 43 so a battle opens. The tests
 * then press keys and wait for screenState values. The static fields f, s and p carry the screen
 * and hero between helpers, so hero() must run before fight().
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Test;

/** The rules under the battle jobs: damage, poison, escape, exp and level-up, units leaving the fight. */
public class BattleRulesTest {
    static final int FIRE = GameRun.FIRE;
    static FightScreen f, s;
    static Player2 p;

    /**
     * Calls FightScreen.compute<name>Damage on s. "Skill" takes two bytes and every other name
     * takes one, so a second argument is dropped for those: d("Hero", 0, 4) passes only 0. The
     * boxed byte result is returned as an int.
     */
    static int d(String name, int... a) throws Exception {
        Class<?>[] t = {byte.class, byte.class};
        boolean two = name.equals("Skill");
        Method m = FightScreen.class.getDeclaredMethod("compute" + name + "Damage", two ? t : new Class<?>[] {byte.class});
        m.setAccessible(true);
        return (Byte) (two ? m.invoke(s, (byte) a[0], (byte) a[1]) : m.invoke(s, (byte) a[0]));
    }

    /**
     * Starts a fresh game first, then adds 200 HP and 200 MP before exp is set; in the poison test
     * this leaves a level 4 hero at 50 HP.
     */
    static void hero(int level, int exp) throws Exception {
        MapJobsTest.newGame();
        p = MapScene.player;
        p.level = (byte) level;
        p.heal(200);
        p.addMp(200);
        p.exp = (short) exp;
    }

    /**
     * Field.get returns the array object itself, so writes into it change MapScene's own static
     * data.
     */
    static byte[] bytes(String name) throws Exception {
        Field fl = MapScene.class.getDeclaredField(name);
        fl.setAccessible(true);
        return (byte[]) fl.get(null);
    }

    /** Entered as an encounter does (map state 43), no drop; waits for the command menu. */
    static void fight(int... e) throws Exception {
        byte[] ids = bytes("enemyIds"), drops = bytes("itemDrops"), looks = bytes("extraDrops");
        // Needs at least three values in e, one per monster slot; -1 is passed for an unused slot,
        // as in fight(0, -1, -1).
        for (int i = 0; i < 3; i++) {
            ids[i] = (byte) e[i];
            drops[i] = -1;
            looks[i] = 0;
        }
        MapScene m = GameRun.canvas.mapScene;
        m.messageTimer = 0;
        m.state = 43;
        f = GameRun.canvas.fightScreen;
        f.setCritChance((byte) 0, (byte) 0);
        screen(11);
    }

    static void screen(final int s) throws Exception {
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return GameRun.canvas.game == f && f.screenState == s; } });
    }

    /** Escape (D, FIRE) with this roll of 1-100. */
    static void escape(final int roll) throws Exception {
        // nextInt() returns roll - 1, so a roll of 1-100 reads as 0-99. In the escape test, roll
        // 25 escapes at chance 25 and roll 26 fails, so an escape needs roll ≤ chance.
        GameCanvas2.random = new Random() { public int nextInt() { return roll - 1; } };
        GameRun.press(GameRun.D);
        GameRun.press(FIRE);
        // The pause lets the game loop take its roll before a fresh Random replaces the fixed one.
        Thread.sleep(300);
        GameCanvas2.random = new Random();
    }

    @Test
    public void damageFollowsLevelElementAndMinimums() throws Exception {
        GameRun.start();
        s = new FightScreen();
        s.messageBuffer = new StringBuffer();
        s.heroState = new Player2();
        s.heroUnit = new Vitals();
        s.heroUnit.setElement((byte) 0);
        s.enemyUnits = new Vitals[] {new Vitals(), new Vitals()};
        s.enemyUnits[1].setElement((byte) 5);
        s.heroState.level = 1;
        s.heroState.hp = 50;
        assertEquals(6, d("Skill", 0, 5)); // attack: hero's 5 / defence 10 + 6
        assertEquals(22, d("Hero", 1)); // on the hero: 30 - defence 5 / 5 - 7
        assertEquals(3, d("Hero", 0)); // 10 - 1 - 7, at least 3
        // Each computeHeroDamage call also takes the hit off heroState.hp: 50 - 22 - 3 = 25, and
        // the level 10 hit of 13 later leaves 25 - 13 = 12.
        assertEquals(25, s.heroState.hp);
        s.heroState.level = 10;
        assertEquals(11, d("Skill", 0, 5));
        assertEquals(7, d("Skill", 1, 5));
        assertEquals(13, d("Hero", 1));
        assertEquals(12, d("Skill", 0, 2)); // skill: (power 10 / defence 10 + 5) x 2
        assertEquals(36, d("Skill", 0, 4));
        assertEquals(20, d("Skill", 1, 4));
        assertEquals(22, d("Hit", 1)); // on the companion: 30 - 10 / 5 - 6
        assertEquals(3, d("Hit", 0));
        assertEquals(3, d("Counter", 0)); // by the companion: (10 / 10 + 3) x level index, at least 3
        s.heroUnit.level = 3;
        assertEquals(8, d("Counter", 0));
        assertEquals(6, d("Counter", 1));
        s.battleMode = 2; // leaves a monster 1 HP
        s.enemyUnits[0].hp = 5;
        // At level 10 this attack did 11, but the cap keeps it to hp - 1 = 4; at hp 1 it does 0.
        assertEquals(4, d("Skill", 0, 5));
        s.enemyUnits[0].hp = 1;
        assertEquals(0, d("Skill", 0, 4));
        s.enemyUnits[0].state = 11; // fallen: 1
        s.enemyUnits[1].state = -1;
        for (String n : new String[] {"Skill", "Counter", "Hit", "Hero"}) {
            assertEquals(1, d(n, 0, 4));
            assertEquals(1, d(n, 1, 4));
        }
        // Still 12: the Hero calls on fallen targets returned 1 yet left hp unchanged.
        assertEquals(12, s.heroState.hp);
    }

    @Test
    public void hitsShowFiveFramesKeepPoisonAndLeaveAtZeroHp() {
        Vitals v = new Vitals();
        v.setElement((byte) 3); // 30 HP
        int[][] hits = {{0, 5, 25, 0}, {10, 0, 25, 10}, {0, 5, 20, 10}, {0, 20, 0, 11}}; // kind, damage; HP, state after
        // Each takeHit shows state 3 for exactly five updateAnimation calls, then the row's final
        // state. The last row's 20 damage takes HP from 20 to 0 and the unit to state 11, and
        // poisonTurns reads 3 after all four rows.
        for (int[] h : hits) {
            v.takeHit((byte) h[0], (byte) h[1]);
            assertEquals(h[2], v.hp);
            for (int i = 0; i < 5; i++) {
                assertEquals(3, v.state);
                v.updateAnimation();
            }
            assertEquals(h[3], v.state);
        }
        assertEquals(3, v.poisonTurns);
    }

    @Test
    public void poisonSparesElementFiveAndPoisonedMonstersSkipTurns() throws Exception {
        hero(4, 0);
        p.skillUnlocked[1] = true;
        p.addMp(0);
        fight(0, 2, 5);
        GameRun.press(GameRun.L); // skills
        GameRun.press(FIRE);
        screen(12);
        GameRun.press(GameRun.D);
        GameRun.press(FIRE); // skill 1 poisons every monster
        screen(1); // the monsters' turns
        f.enemyUnits[1].poisonTurns = 1; // its last turn
        screen(11);
        assertEquals(10, f.enemyUnits[0].state);
        assertEquals(2, f.enemyUnits[0].poisonTurns);
        assertEquals(0, f.enemyUnits[1].state); // it acts again next round
        assertEquals(0, f.enemyUnits[2].poisonTurns);
        assertEquals(50 - 19, p.hp); // only element 5 hit: 30 - 20 / 5 - 7
        // Roll 1 lies inside every stage's chance (the lowest is 25), so this escape always
        // succeeds and ends the fight.
        escape(1);
        MapJobsTest.untilState(30);
    }

    @Test
    public void escapeSucceedsWithinTheStageChance() throws Exception {
        hero(1, 0);
        fight(0, -1, -1);
        f.stageIndex = 9; // chance 25
        escape(26);
        screen(1); // failed: the monster acts
        screen(11);
        // Level 1's 20 HP less one monster hit of 3, the floor that d("Hero", 0) returned in the
        // damage test.
        assertEquals(20 - 3, p.hp);
        escape(25);
        MapJobsTest.untilState(30);
    }

    @Test
    public void victoryGivesExpLevelUpRefillAndSkill() throws Exception {
        hero(1, 95);
        p.hp = p.mp = 5;
        fight(0, -1, -1);
        f.enemyUnits[0].hp = 1;
        GameRun.press(FIRE);
        GameRun.press(FIRE);
        // The victory pages come in the order 38, 34, 35, and FIRE leaves each one.
        screen(38);
        GameRun.press(FIRE);
        screen(34);
        assertEquals(2, p.level); // 95 + 5 reaches 100
        assertEquals(0, p.exp);
        assertEquals(30, p.hp); // refilled
        assertEquals(30, p.mp);
        GameRun.press(FIRE);
        screen(35);
        GameRun.press(FIRE);
        MapJobsTest.untilState(30);
        assertTrue(p.skillUnlocked[0] && p.skillActive[0]);
    }

    @Test
    public void companionGetsHalfTheExpAndNewSkillNeedsMp() throws Exception {
        hero(2, 148);
        // Set before fight() so the companion joins the battle with element 0 and 28 exp.
        Player2.hasCompanion = true;
        Vitals d = p.vitals = new Vitals();
        d.setElement((byte) 0);
        d.exp = 28;
        fight(0, 0, -1);
        // Both monsters at 1 HP, so the two attacks end the fight and give 10 exp in all.
        f.enemyUnits[0].hp = f.enemyUnits[1].hp = 1;
        GameRun.press(FIRE);
        GameRun.press(FIRE); // the companion takes the other
        screen(38);
        GameRun.press(FIRE);
        screen(34);
        assertEquals(3, p.level); // 148 + 10 - 150
        assertEquals(8, p.exp);
        assertEquals(2, d.level); // 28 + 10 x 50%
        assertEquals(3, d.exp);
        assertEquals(25, d.hp);
        GameRun.press(FIRE); // the companion's page
        GameRun.press(FIRE);
        screen(35);
        p.mp = 20; // skill 1 costs 25
        GameRun.press(FIRE);
        MapJobsTest.untilState(30);
        // The skill is learned but not active, since 20 MP is below its cost.
        assertTrue(p.skillUnlocked[1] && !p.skillActive[1]);
    }
}
