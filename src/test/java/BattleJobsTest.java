import static org.junit.Assert.*;

import org.junit.Test;

/** The fight and story jobs (JOBS.md 13, 14, 16), played with keys on the real MIDlet. */
public class BattleJobsTest {
    static final int U = GameRun.U, D = GameRun.D, R = GameRun.R, FIRE = GameRun.FIRE;
    static GameCanvas2 c;
    static MapScene m;
    static FightScreen f;

    /** A new game from the title, scene 0's enter dialog closed. */
    static void newGame() throws Exception {
        MapJobsTest.newGame();
        c = MapJobsTest.c;
        m = MapJobsTest.m;
        f = c.fightScreen;
    }

    /** A new game, then a random encounter in the given scene (entered at its first entry point). */
    static void encounter(int scene) throws Exception {
        newGame();
        enter(scene);
        // A countdown of 0 makes the next map step start a random encounter.
        m.encounterCountdown = 0;
        untilCommand();
    }

    static void enter(int scene) throws Exception {
        m.startScene((byte) scene, (byte) 2, (byte) 0); // as a scene exit does
        c.mapScreen.switchTo(m, m);
        // && binds tighter than ||. This waits until the map is current and has left state 30, or
        // a fight has begun.
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return c.game == m && m.state != 30 || c.game == c.fightScreen; } });
        // Only a scene whose enter dialog opened (state 35) needs it closed.
        if (m.state == 35) {
            MapJobsTest.closeDialog();
        }
    }

    /** Waits for the command menu, paging the opening dialog if one comes. */
    static void untilCommand() throws Exception {
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return c.game == f && (f.screenState == 11 || f.screenState == 20); } });
        // While the dialog has more text, D pages it; otherwise FIRE closes it.
        while (f.screenState == 20) {
            GameRun.press(MapScene.dialogActive ? D : FIRE);
        }
        assertEquals(11, f.screenState);
    }

    /** Attacks the first monster each turn and pages every dialog and result page, until the map is in the state. */
    static void fightToTheMap(int state) throws Exception {
        // The 400-press bound keeps a stuck fight from hanging the test; untilState then fails it.
        for (int i = 0; i < 400 && !(c.game == m && m.state == state); i++) {
            int s = f.screenState;
            // In these screen states FIRE confirms the attack or moves past a result page.
            if (c.game == f && (s == 11 || s == 15 || s == 34 || s == 35 || s == 37 || s == 38)) {
                GameRun.press(FIRE);
            } else if (c.game == f && (s == 20 || s == 21)) {
                GameRun.press(MapScene.dialogActive ? D : FIRE);
            } else {
                Thread.sleep(50);
            }
        }
        MapJobsTest.untilState(state);
    }

    /** Opens the item list (R, FIRE) and moves down to the given item. */
    static void toItem(int item) throws Exception {
        GameRun.press(R);
        GameRun.press(FIRE);
        // The hero must hold the item: the loop stops only when the cursor reaches it.
        while (f.heroState.getItemId(f.selectedIndex) != item) {
            GameRun.press(D);
        }
    }

    static void chooseItem(int item) throws Exception {
        toItem(item);
        GameRun.press(FIRE); // the item, then its target
        GameRun.press(FIRE);
    }

    @Test
    public void job13BattlePotionSkillVictoryLevelUpAndNewSkill() throws Exception {
        encounter(1);
        Player2 hero = MapScene.player;
        hero.addItem((byte) 11, (byte) 1);
        toItem(11);
        GameRun.press(FIRE); // no boss here: the list stays, no target is offered
        Thread.sleep(200);
        // Screen 12 is the item list, still open because the seal has no target here.
        assertEquals(12, f.screenState);
        GameRun.press(GameRun.RIGHT_SOFT);
        untilCommand();
        GameRun.press(U); // the cursor back on attack
        hero.hp = 5;
        chooseItem(0); // the small potion (20 hp) on the hero
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return f.screenState != 13; } });
        assertTrue(hero.hp > 10);
        // The hero starts with four small potions, so one use leaves three.
        assertEquals(Byte.valueOf((byte) 3), hero.itemCounts.elementAt(0)); // four at the start
        untilCommand();
        hero.skillUnlocked[0] = true; // the heal, as level 2 teaches it
        hero.addMp(0);
        GameRun.press(GameRun.L);
        GameRun.press(FIRE, 3); // the skill list, the heal, the hero
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return f.screenState != 13; } });
        // The heal costs skillCost[0] from a level-1 hero's full MP.
        assertEquals(Player2.maxMpByLevel[0] - Player2.skillCost[0], hero.mp);
        untilCommand();
        hero.level = 5; // strong enough for three monsters, one point short of level 6
        hero.hp = Player2.maxHpByLevel[4];
        // The exp is one short of level 6, so any victory levels the hero up.
        hero.exp = (short) (Player2.expToLevel[4] - 1);
        fightToTheMap(30);
        assertEquals(6, hero.level);
        assertEquals(Player2.maxHpByLevel[5], hero.hp);
        assertTrue(hero.skillUnlocked[4]); // learned at level 6
        assertEquals(1, MapScene.currentScene);
        // After the fight the hero is put back at the position saved before it.
        assertEquals(m.savedX, hero.posX);
    }

    @Test
    public void job13DefeatShowsGameOverThenTitle() throws Exception {
        encounter(1);
        MapScene.player.hp = 1;
        GameRun.press(FIRE);
        GameRun.press(FIRE);
        // State 46 is the map's result screen.
        MapJobsTest.untilState(46);
        resultThenTitle(3); // GameResult4
    }

    @Test
    public void job14CompanionJoinsFightsAndFalls() throws Exception {
        newGame();
        MapScene.player.addItem((byte) 10, (byte) 1); // the fairy powder from the lake
        enter(1);
        m.specialBattleRequested = true; // as the desert's event tile 145 sets
        m.encounterCountdown = 0;
        untilCommand();
        // A special battle runs with battleMode 2.
        assertEquals(2, f.battleMode);
        chooseItem(10);
        fightToTheMap(30);
        assertTrue(Player2.hasCompanion);
        assertEquals(3, MapScene.progress);
        final Vitals dragon = MapScene.player.vitals;
        assertEquals(Vitals.maxHpTable[0], dragon.hp);

        m.encounterCountdown = 0;
        untilCommand();
        assertSame(dragon, f.heroUnit);
        GameRun.press(FIRE);
        GameRun.press(FIRE);
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return f.screenState == 14 || f.screenState == 31; } });
        dragon.hp = 1;
        for (int i = 0; i < f.enemyUnits.length; i++) {
            if (f.enemyUnits[i] != null) {
                // Enemies at 120 HP keep the dragon in the fight long enough to be hit.
                f.enemyUnits[i].hp = 120; // the dragon alone must not fell them all before one hits it
            }
        }
        MapScene.player.level = 10; // and the hero outlasts the monsters' turns, with potions to spare
        MapScene.player.hp = Player2.maxHpByLevel[9];
        MapScene.player.addItem((byte) 1, (byte) 30);
        // The 600-pass bound ends the loop if the companion never falls.
        for (int i = 0; i < 600 && Player2.hasCompanion && c.game == f; i++) { // potions keep the monsters up until one hits it
            if (f.screenState == 11) {
                chooseItem(1);
            } else {
                Thread.sleep(50);
            }
        }
        assertFalse(Player2.hasCompanion);
        assertNull(MapScene.player.vitals);
    }

    @Test
    public void job16EndingChosenByTheMiniGamesWon() throws Exception {
        newGame();
        MapScene.player.addItem((byte) 11, (byte) 1); // the clock game's prize
        MapScene.player.locked = true; // the clock game won, the dragon game not
        bossEncounter();
        chooseItem(11); // the seal, on the boss
        fightToTheMap(46);
        resultThenTitle(0); // GameResult1
        newGame(); // the credits: scene mode 3 at progress 9
        MapScene.progress = 9;
        m.startScene((byte) 9, (byte) 3, (byte) 0);
        c.mapScreen.switchTo(m, m);
        // This waits for the credits state to reach tick 20, when the credit text is set.
        MapJobsTest.until(new GameRun.Check() { public boolean ok() { return m.state == 45 && m.stateTicks == 20; } });
        assertTrue(m.creditLines[1][1].indexOf("[Credits 1]") >= 0);
        GameRun.press(GameRun.RIGHT_SOFT);
        MapJobsTest.untilTitle();
    }

    @Test
    public void job16EndingWithTheClockGameLostAndTheDragonGameWon() throws Exception {
        newGame();
        MapScene.player.busy = true; // the dragon game won, the clock game not
        MapScene.player.level = 10;
        MapScene.player.hp = Player2.maxHpByLevel[9];
        bossEncounter();
        for (int i = 0; i < f.enemyUnits.length; i++) {
            if (f.enemyUnits[i] != null) {
                f.enemyUnits[i].hp = 1; // the boss and its escort fall to one plain attack each
            }
        }
        fightToTheMap(46);
        resultThenTitle(2); // GameResult3
    }

    /** Checks the result screen shown, then FIRE leaves it for the title. */
    static void resultThenTitle(int result) throws Exception {
        assertEquals(result, m.resultIndex);
        Thread.sleep(500);
        GameRun.press(FIRE);
        MapJobsTest.untilTitle();
    }

    /** Enters the ruins and escapes encounters until the boss's. */
    static void bossEncounter() throws Exception {
        enter(9);
        // escapeChance is a static array shared by every test in this JVM. The finally block puts
        // the old value back even when the loop fails.
        final byte chance = GameText.escapeChance[9];
        GameText.escapeChance[9] = 100;
        try {
            // After 30 encounters without the boss, the assert below fails.
            for (int i = 0; i < 30; i++) { // the ruins' boss comes in most encounters
                m.encounterCountdown = 0;
                untilCommand();
                // battleMode 4 marks the boss fight.
                if (f.battleMode == 4) {
                    break;
                }
                GameRun.press(D);
                GameRun.press(FIRE); // escape
                MapJobsTest.untilState(30);
            }
        } finally {
            GameText.escapeChance[9] = chance;
        }
        assertEquals(4, f.battleMode);
    }
}
