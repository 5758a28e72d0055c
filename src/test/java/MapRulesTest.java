/*
 * JUnit tests that check the rules under the map jobs against the running MIDlet, mostly by
 * calling the game classes directly. TileMap's three loaders are checked on the ground, upper and
 * blank maps and on resources that hold no map. Player2.getTileAt is checked for the blocking it
 * reads from the ground, upper and event layers, and Player2 for its bag and MP limits. MapScene's
 * saveGame is checked through RecordStore and loadGame. The tests share static state such as
 * GameRun.canvas and MapScene's statics, so start() has to run before any test.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the map jobs: blocking, the inventory, MP and skills, the save record, the map loaders. */
public class MapRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameRun.start(); // the game's classes need the MIDlet's display
    }

    @Test
    public void loadersReadGroundUpperAndBlankMaps() {
        // Cells are indexed [row][col], so cells[1][1] is inside the map and cells[0][5] is on row
        // 0, in the outer ring.
        TileMap t = new TileMap();
        t.loadMapWithTypes("/Map0.dat");
        assertEquals(37, t.cols);
        assertEquals(22, t.rows);
        // There are five key positions, and index 4 is the last of them.
        assertEquals(5, t.keyCount);
        assertEquals(18, t.keysX[4]);
        assertEquals(1, t.keysY[4]);
        assertEquals(0, t.cells[1][1]);
        assertEquals(-1, t.cells[0][5]);
        // With 37 columns and 22 rows, the edges are 1 and 37 - 2 = 35 across, and 1 and 22 - 2 =
        // 20 down.
        assertEquals(1, t.leftEdge); // the ring of empty ground lies outside the camera's bounds
        assertEquals(1, t.topEdge);
        assertEquals(35, t.rightEdge);
        assertEquals(20, t.bottomEdge);
        // The upper layer replaces the size and cells with its own, which match the ground map's
        // 37 columns.
        t.loadMapCells("/Layer0.dat");
        assertEquals(37, t.cols);
        assertEquals(-1, t.cells[10][10]);
        t.loadBlankMap("/Map0.dat"); // the ground map's size, every cell empty
        assertEquals(22, t.rows);
        assertEquals(-1, t.cells[1][1]);
        // A missing resource leaves no cells and a zero size instead of keeping the last map.
        t.loadMapWithTypes("/none.dat");
        assertNull(t.cells);
        assertEquals(0, t.cols);
        t.loadMapCells("/arrow.png"); // no map: a negative size
        assertNull(t.cells);
        assertEquals(0, t.rows);
    }

    @Test
    public void spriteDataReadsTheSameFromAStreamThatGivesAByteAtATime() throws Exception {
        // The same resource is loaded twice. The second stream hands over one byte per bulk read,
        // so the arrays match only if the loader keeps reading until each block is full.
        SpriteFrames whole = new SpriteFrames(), bytewise = new SpriteFrames();
        whole.load(new DataInputStream(getClass().getResourceAsStream("/hero.dat")));
        bytewise.load(new DataInputStream(new FilterInputStream(getClass().getResourceAsStream("/hero.dat")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1)); // as a stream may: fewer bytes than asked
            }
        }));
        assertArrayEquals(whole.regions, bytewise.regions);
        assertArrayEquals(whole.frames, bytewise.frames);
        assertArrayEquals(whole.frameOriginX, bytewise.frameOriginX);
        assertArrayEquals(whole.cellData, bytewise.cellData);
        assertArrayEquals(whole.spriteFlags, bytewise.spriteFlags);
    }

    @Test
    public void stepsAreBlockedByEdgeEmptyGroundTileKindAndUpperLayer() {
        TileMap ground = new TileMap(), upper = new TileMap(), events = new TileMap();
        ground.loadMapWithTypes("/Map0.dat");
        upper.loadMapCells("/Layer0.dat");
        events.loadBlankMap("/Map0.dat");
        ground.tileWidth = ground.tileHeight = 16; // as MapScene sets the tileset
        MapScene.currentScene = 0;
        Player2 p = new Player2();
        p.setPosition((short) 32, (short) 16); // feet on (2, 2): up (2, 1), right (3, 2), down (2, 3), left (1, 2)
        // On the unchanged maps, all four neighbours of (2, 2) are free and read as 0.
        short[] free = {0, 0, 0, 0};
        for (byte dir = 0; dir < 4; dir++) {
            p.direction = dir;
            assertEquals(free[dir], p.getTileAt(ground, upper, events));
        }
        ground.cells[1][2] = 1; // a tile of kind 1
        events.cells[2][3] = 150; // an exit
        ground.cells[3][2] = -1; // no ground
        upper.cells[1][0] = -2; // the upper layer blocks the ground cell one down and one right of it
        // A tile of kind 1 reads as 1, the event layer's exit reads as its own value 150, and both
        // missing ground and an upper-layer block read as 1.
        short[] blocked = {1, 150, 1, 1};
        for (byte dir = 0; dir < 4; dir++) {
            p.direction = dir;
            assertEquals(blocked[dir], p.getTileAt(ground, upper, events));
        }
        p.setPosition((short) (36 * 16), (short) (20 * 16)); // feet on the last column and row
        // Facing right from column 36 looks at column 37, which is past the map's edge and reads
        // as blocked, 1.
        p.direction = 1;
        assertEquals(1, p.getTileAt(ground, upper, events));
        // Facing down from the last row, 21, looks at row 22, also past the edge.
        p.direction = 2;
        assertEquals(1, p.getTileAt(ground, upper, events));
    }

    @Test
    public void inventoryHoldsFourteenKindsAndDropsUsedUpOnes() {
        Player2 p = new Player2();
        // Fourteen different kinds fill the bag.
        for (byte i = 0; i < 14; i++) {
            assertTrue(p.addItem(i, (byte) 1));
        }
        // A fifteenth kind is refused once the bag is full.
        assertFalse(p.addItem((byte) 14, (byte) 1));
        // A kind that is already held still stacks, so item 3 goes from 1 to 1 + 2 = 3 at index 3,
        // since the kinds were added in order.
        assertTrue(p.addItem((byte) 3, (byte) 2));
        assertEquals(14, p.itemCount);
        assertEquals(3, ((Byte) p.itemCounts.elementAt(3)).byteValue());
        // Taking 3 brings item 3's count to 0, which removes the kind and drops itemCount to 13.
        p.addItem((byte) 3, (byte) -3);
        assertEquals(13, p.itemCount);
        assertFalse(p.itemIds.contains(new Byte((byte) 3)));
        p.addItem((byte) 3, (byte) -1); // none held: nothing is added
        assertEquals(13, p.itemCount);
    }

    @Test
    public void mpStaysInRangeAndActivatesUnlockedSkillsItPays() {
        Player2 p = new Player2();
        p.level = 1; // max MP 20
        p.skillUnlocked[0] = true; // costs 5
        p.skillUnlocked[2] = true; // costs 10
        // With 7 MP, skill 0 (cost 5) can be paid and turns active, but skill 2 (cost 10) cannot.
        p.addMp(7);
        assertEquals(7, p.mp);
        assertTrue(p.skillActive[0]);
        assertFalse(p.skillActive[2]);
        assertFalse(p.skillActive[1]); // locked
        // 100 is clamped to the maximum of 20, which now pays for skill 2; skill 3 stays off
        // because it is locked.
        p.addMp(100);
        assertEquals(20, p.mp);
        assertTrue(p.skillActive[2]);
        assertFalse(p.skillActive[3]);
        // -100 is clamped to 0, and skill 0 is switched off once it can no longer be paid.
        p.addMp(-100);
        assertEquals(0, p.mp);
        assertFalse(p.skillActive[0]);
    }

    @Test
    public void saveRecordRoundTripsEveryField() throws Exception {
        MapScene m = GameRun.canvas.mapScene;
        if (GameRun.canvas.game == m) {
            MapJobsTest.quitWithoutSaving(); // the map's hero must stand still
        }
        // saveGame is reached by reflection, with its access check turned off.
        Method save = MapScene.class.getDeclaredMethod("saveGame", int.class);
        save.setAccessible(true);
        Player2 p = MapScene.player = new Player2();
        p.reset();
        p.level = 5;
        MapScene.progress = 6;
        MapScene.itemLevel = -3; // stored as -1
        MapScene.gold = 9;
        MapScene.itemCount = 2;
        MapScene.questFlags = new boolean[] {true, false, true};
        MapScene.visitedFlags = 0x155;
        MapScene.currentScene = 7;
        p.setPosition((short) 123, (short) 456);
        p.direction = 3;
        p.hp = 44;
        p.mp = 33;
        p.exp = 210;
        Player2.hasCompanion = true;
        p.vitals = new Vitals();
        p.vitals.setElement((byte) 0);
        p.vitals.hp = 50;
        p.vitals.level = 3;
        p.vitals.exp = 777;
        p.skillUnlocked[1] = p.skillActive[1] = p.skillUnlocked[4] = true;
        // Item 0 is taken out of the bag that reset() gives, and item 12 is added.
        p.addItem((byte) 0, (byte) -4);
        p.addItem((byte) 12, (byte) 1);
        int[] stages = {1, 1, 1, 2, 3, 4, 1, 1, 5, 2};
        setStages(m, stages);
        p.ready = p.busy = true;
        m.affinity = 3;
        // saveGame returns 0 here when the save succeeds, and it records the level 5 for the title
        // screen's slot 0.
        assertEquals(0, save.invoke(m, 0));
        assertEquals(5, TitleScreen.savedLevels[0]);
        // The record is read straight from slot 0's store to check its first byte and its length.
        RecordStore store = RecordStore.openRecordStore(GameText.recordNames[0], false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(5, record[0]);
        assertEquals(74, record.length); // JOBS.md's layout with a companion and 9 kinds of items

        // Every field is cleared before loading, so each assert below shows a loaded value and not
        // a leftover.
        Player2.hasCompanion = false;
        p.reset();
        MapScene.progress = MapScene.itemLevel = MapScene.gold = MapScene.itemCount = 0;
        MapScene.questFlags = new boolean[3];
        MapScene.visitedFlags = MapScene.currentScene = 0;
        setStages(m, new int[10]);
        m.affinity = 0;
        assertTrue(m.loadGame(0));
        assertEquals(5, p.level);
        assertEquals(6, MapScene.progress);
        assertEquals(-1, MapScene.itemLevel);
        assertEquals(9, MapScene.gold);
        assertEquals(2, MapScene.itemCount);
        assertTrue(MapScene.questFlags[0] && !MapScene.questFlags[1] && MapScene.questFlags[2]);
        assertEquals(0x155, MapScene.visitedFlags);
        assertEquals(7, MapScene.currentScene);
        assertEquals(123, p.posX);
        assertEquals(456, p.posY);
        assertEquals(3, p.direction);
        assertEquals(44, p.hp);
        assertEquals(33, p.mp);
        assertEquals(210, p.exp);
        assertTrue(Player2.hasCompanion);
        assertEquals(50, p.vitals.hp);
        assertEquals(3, p.vitals.level);
        assertEquals(777, p.vitals.exp);
        // The skill flags come back exactly as they were saved: unlocked 1 and 4, active only 1.
        assertTrue(p.skillUnlocked[1] && p.skillActive[1] && p.skillUnlocked[4] && !p.skillActive[4] && !p.skillUnlocked[0]);
        // The bag comes back in its saved order, with the counts matching index by index.
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 12]", p.itemIds.toString());
        assertEquals("[5, 2, 3, 5, 2, 2, 3, 2, 1]", p.itemCounts.toString());
        assertArrayEquals(stages, getStages(m));
        // locked was never set, so it comes back false, while ready and busy come back true.
        assertTrue(p.ready && !p.locked && p.busy);
        assertEquals(3, m.affinity);
        assertEquals(1, m.sceneMode); // the map then keeps the loaded place

        Player2.hasCompanion = false; // without a companion the record stops after the affinity
        while (p.itemCount > 0) {
            p.addItem(p.getItemId(0), (byte) -100); // and an empty bag stays empty
        }
        assertEquals(0, save.invoke(m, 0));
        p.reset();
        assertTrue(m.loadGame(0));
        // Loading a record without a companion gives no vitals.
        assertNull(p.vitals);
        assertEquals(0, p.itemCount);
        assertFalse(m.loadGame(2)); // a slot holding only the title's blank record
    }

    /**
     * This sets the ten stage fields in a fixed order, which getStages reads back in the same
     * order so that the two arrays can be compared directly.
     */
    static void setStages(MapScene m, int[] s) {
        m.dialogProgress = s[0];
        m.subStage = s[1];
        m.villageStage = s[2];
        m.innStage = s[3];
        m.storyStageF = s[4];
        m.townStage = s[5];
        m.cellarStage = s[6];
        m.workshopStage = s[7];
        m.bridgeStage = s[8];
        m.sideQuestStage = s[9];
    }

    static int[] getStages(MapScene m) {
        return new int[] {m.dialogProgress, m.subStage, m.villageStage, m.innStage, m.storyStageF, m.townStage,
            m.cellarStage, m.workshopStage, m.bridgeStage, m.sideQuestStage};
    }

    @Test
    public void mapRefusesExitsAndQuitsUntilAsked() throws Exception {
        // A new game is started on the map through MapJobsTest.
        MapJobsTest.newGame();
        MapScene m = MapJobsTest.m;
        assertEquals(-1, m.encounterCountdown); // no random battles in the town
        m.dialogProgress = 0; // the elder has not spoken yet
        // Holding RIGHT for 150 ms from (35, 10) walks the hero into the town's exit.
        MapJobsTest.place(35, 10);
        MapJobsTest.hold(GameRun.R, 150);
        MapJobsTest.untilState(35);
        assertTrue(MapScene.currentDialog[1][1].indexOf("[Notice 2]") >= 0); // the blocked-way dialog
        GameRun.press(GameRun.FIRE); // FIRE closes a dialog only on its last page
        assertEquals(35, m.state);
        // After the dialog closes, the scene is still 0, so the exit was refused.
        MapJobsTest.closeDialog();
        assertEquals(0, MapScene.currentScene);
        // RIGHT_SOFT opens the quit prompt, state 42.
        GameRun.press(GameRun.RIGHT_SOFT);
        MapJobsTest.untilState(42);
        GameRun.press(GameRun.RIGHT_SOFT); // do not quit
        MapJobsTest.untilState(30);
    }
}
