/*
 * Runs the overworld as a per-frame state machine. step switches on the inherited state to walk
 * the player over tile maps and draw scene objects. It also runs dialogs, menus, the world map,
 * save slots, credits and result screens, then hands off to the fight screen or mini game.
 * startScene, startSceneFade and loadGame only record the scene, entry mode and entry key.
 * setScreen then loads images, maps and dialog tables and stamps the event tables into the
 * collision and overlay maps. Event ids the player walks onto feed handleEvent, a step countdown
 * starts rollEncounter, and saveGame and loadGame share one field order in a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MapScene extends GameBase
{

    /**
     * The canvas's shared SpriteLoader, taken in setScreen. It places the animated campstove,
     * windmill, door, pray and lake sprites and the shrine cut-in NPC, receives the dialog id
     * through placeHeads, and is handed to the fight screen with each battle.
     */
    SpriteLoader sceneObjects;
    /**
     * Clip height of the dialog text box, three text lines. It is final but assigned in the static
     * block, so GameText.lineHeight must already hold its value when this class is initialised.
     */
    static final int dialogHeight;
    /**
     * Yes/no cursor of the confirm prompt in state 50: 0 highlights yes and 1 highlights no. Keys
     * -4 and -3 wrap it between the two, and nothing resets it between prompts, so the last answer
     * stays highlighted.
     */
    int menuChoice;

    // Encounter tables: cumulative roll threshold, three enemy ids, drop entry count, then chance/item pairs
    static byte[][] encountersRuins;
    /**
     * Each table serves one scene in prepareEncounter: desert for scene 1 and its rare table for
     * the forced battle there, forest 2, swamp 3, lake 3 when battleRequested is set, plains 4,
     * hills 5, mountain 6, cave 7, tundra 8 and ruins 9. Thresholds must rise row by row and end
     * at 100, because rollEncounter takes the first row whose threshold is at least the 1-100
     * roll; a roll above every threshold would leave all enemy slots at -1.
     */
    static byte[][] encountersDesert;
    static byte[][] encountersDesertRare;
    static byte[][] encountersForest;
    static byte[][] encountersSwamp;
    static byte[][] encountersLake;
    static byte[][] encountersPlains;
    static byte[][] encountersHills;
    static byte[][] encountersMountain;
    static byte[][] encountersCave;
    static byte[][] encountersTundra;

    /**
     * Row of the wrapped result text and index into resultImagePaths that state 46 shows. It stays
     * -1 until showResultScreen sets it, and it must be 0 to 3 to match the four image paths.
     */
    public int resultIndex;
    /**
     * Stage of the elder talk (event 131): 0 before the first talk, 1 after it, 2 once event 145
     * fires while progress is 0. Exit triggers 151 and 152 read it to decide whether the way is
     * still blocked.
     */
    int dialogProgress;
    /**
     * Set by event 144 so the next scene-3 encounter uses the lake table. prepareEncounter clears
     * it and also turns random encounters off for the rest of that visit.
     */
    boolean battleRequested;
    /**
     * Set by event 145 so the next scene-1 encounter uses the rare desert table. prepareEncounter
     * clears it on any scene-1 encounter, rare or not.
     */
    boolean specialBattleRequested;
    /**
     * World-map marker per scene, where mapPoints[scene][0] is the marker's x,y on the little map
     * image. Scene 9's list is empty, so every use of [0] either skips the last scene or checks
     * the length first.
     */
    int[][][] mapPoints;
    /**
     * Name of the map point under the cursor in state 37, copied from GameText.locationNames by
     * the point's index.
     */
    String locationName;
    /**
     * Page of villagerDialogs that event 130 shows. It becomes 1 after the first talk, so every
     * later talk repeats page 1.
     */
    int subStage;
    /**
     * Links each of the four portrait slots to its row in the icon sheet and to the subMenu value
     * that highlights it: slot 0 shows item 0, slot 1 item 2, slot 2 item 3 and slot 3 item 1.
     */
    int[] frameOrder;
    /**
     * Points at either frameXNormal or frameXAlt and is reassigned on every drawPartyPortraits
     * call; it is null until the first one.
     */
    int[] frameX;
    /**
     * Portrait positions for every language but 0, laid out as a diamond around frameBaseX: slot 0
     * on top, 1 on the right, 2 at the bottom, 3 on the left.
     */
    int[] frameXNormal;
    /**
     * Portrait positions for language 0. The diamond is the same, but the side slots sit 80 px
     * apart instead of 70.
     */
    int[] frameXAlt;
    int[] frameY;
    int[] frameYNormal;
    int[] frameYAlt;
    /**
     * Quest stage counters. Each one picks which page of its dialog table an NPC shows, each is
     * reset for a new game, and each is saved as a single byte, so values must stay within -128 to
     * 127.
     */
    int sideQuestStage;
    int villageStage;
    /**
     * Inn stage: 0 on the first talk leads to the confirm prompt, 2 is the page shown when the
     * player accepts, 3 and 4 are the success and failure pages after the mini game, and 1 is the
     * idle page.
     */
    int innStage;
    int storyStageF;
    /**
     * Mine stage: the cellar event raises it to 2, and 2 or 3 leads to the confirm prompt. 4 and 5
     * are the success and failure pages after the mini game, and 1 is the idle page.
     */
    int townStage;
    /**
     * Cellar stage: 0 before the first cellar talk, which raises it to 1 along with the mine stage
     * and the story progress.
     */
    int cellarStage;
    /**
     * Forge stage: 0 until the forge first speaks. Event 136 then hands over item 12, and step
     * raises this to 1 after the follow-up message.
     */
    int workshopStage;
    /**
     * Bridge stage: the first forge talk sets 2 (offer), accepting sets 3, 4 is the success page,
     * 5 and 6 are failure pages chosen by affinity, and 1 is idle.
     */
    int bridgeStage;
    /**
     * Dialog id passed to startDialog. updateDialog copies it into dialogOffset for every page not
     * marked "G". setScreen sets both to -100, so an id left from an earlier scene cannot match
     * any id that step checks.
     */
    public static int dialogTextOffset;
    /**
     * Set when the canvas reports a pending resume; on the next frame step reopens the music and
     * clears it.
     */
    boolean soundPaused;
    String[] resultImagePaths;
    /**
     * Last table read from the dialog file. Only resultTexts[0] is used: showResultScreen wraps it
     * into resultLines.
     */
    String resultTexts[][][];
    /**
     * Page set that exit triggers show while an exit is still locked; it is the second entry of
     * the common table.
     */
    String blockedDialog[][];
    String elderDialogs[][][];
    String villagerDialogs[][][];
    String sideQuestDialogs[][][];
    String shopDialogs[][][];
    String innDialogs[][][];
    String mineDialogs[][][];
    String cellarDialogs[][][];
    String forgeDialogs[][][];
    String bridgeDialogs[][][];
    /**
     * Page set that updateDialog substitutes when a dialog table has no pages; it is the first
     * entry of the common table.
     */
    String defaultDialog[][];
    /**
     * resultTexts[0] wrapped to 120 px. Each row holds the lines for one result index.
     */
    String resultLines[][];
    /**
     * First dialog of the credits table. State 45 scrolls creditLines[1] starting from its second
     * element.
     */
    String creditLines[][];
    String shrineDialogs[][][];
    /**
     * Yes/no cursor of the quit prompt in state 52: 0 opens the save menu before leaving, 1 leaves
     * straight to the title.
     */
    int saveOption;
    /**
     * Per-scene object list; the constructor shows its layout. setScreen stamps it into the maps,
     * and drawSceneObjects draws the entries that are near the view.
     */
    int mapEvents[][][];
    /**
     * Per-scene column,row,tile entries that setScreen always writes into overlayMap. Tiles 150 to
     * 158 are the exit ids that handleTrigger turns into scene changes.
     */
    short tileOverrides[][][];
    /**
     * Single pseudo-object of type 10 that drawSceneObjects inserts into its draw list to mark
     * where the player is drawn.
     */
    int[][] sentinelEvent;
    /**
     * Per-scene column,row,tile,enabled entries. setScreen writes the tile into overlayMap only
     * when the fourth value is 1. The field is public so the copy reached through
     * GameBase.canvas.mapScene can be switched after loading.
     */
    public short layerOverrides[][][];
    /**
     * True from startDialog until the last page's final lines are on screen. After that, key -2 no
     * longer advances and only keys -6 or -5 close the dialog.
     */
    static boolean dialogActive;
    /**
     * Id of the dialog being shown, or 0 while a page marked "G" is shown. placeHeads receives it,
     * and state 35 compares it with 1, 5, 6, 8 and 9 to choose what follows when the dialog
     * closes.
     */
    public static int dialogOffset;
    /**
     * Score passed in by applyChoiceEffect and saved. Bridge outcomes compare it with 3 and 4, and
     * a value of 0 makes accepting the bridge offer show a dialog first.
     */
    byte affinity;
    /**
     * Offer that the confirm prompt, outcome dialog and reward panel handle: 0 for the mineDialogs
     * offer, 1 for the inn, 2 for the bridge; -1 before any offer.
     */
    int choiceIndex;
    /**
     * Outcome flag per choiceIndex, set by applyChoiceEffect. True selects the success pages and
     * rewards.
     */
    boolean[] choiceFlags;
    /**
     * Status page shown in state 36: 0 for the player, 1 for the companion. It wraps between the
     * two.
     */
    public byte menuCursor;
    /**
     * Anchor of the portrait menu; its background is drawn here and the slot positions are offsets
     * from it.
     */
    int frameBaseX;
    /**
     * First row of the current page on screen. Row 0 of each page is its marker, so this restarts
     * at 1 and advances by 3.
     */
    int dialogLine;
    /**
     * Top y of the first dialog text line, inside the clip box that starts at y 150.
     */
    int dialogY;
    int frameBaseY;
    /**
     * Single player shared by every MapScene and kept across scene loads. setScreen and loadGame
     * create it if it is still null.
     */
    static Player2 player = null;
    /**
     * Saved byte counters; this class only resets, saves and loads them.
     */
    static byte gold;
    /**
     * Current page of currentDialog. A value of -1 tells updateDialog to choose the first page on
     * its next call.
     */
    static byte dialogIndex;
    static byte itemCount;
    static byte tempFlag;
    /**
     * Set to 10 on a new game, saved as at least -1, and restored by loadGame; this class only
     * stores it.
     */
    static byte itemLevel = 0;
    /**
     * Event id returned by the latest movement frame. State 30 clears it each frame before
     * updateFrame can refill it.
     */
    short pendingAction;
    /**
     * Steps left before a random battle. It counts down once per completed step, a battle starts
     * when it reaches 0, and -1 turns encounters off.
     */
    byte encounterCountdown;
    /**
     * Battle kind handed to the fight screen: 0 normal, 1 desert, 2 rare desert, 10 lake, 4 a
     * ruins fight with enemy 5. It is reset to 0 after each hand-off.
     */
    private static byte encounterType;
    /**
     * Drop, extra drop and enemy slots filled by prepareEncounter and rollEncounter, with -1
     * marking an empty slot. They are shared statics, so they hold only the latest roll.
     */
    private static byte[] itemDrops;
    private static byte[] extraDrops;
    private static byte[] enemyIds;
    /**
     * Frames left for the banner message. A negative value means the message is armed but not yet
     * shown.
     */
    byte messageTimer;
    /**
     * Key point of the ground map where the player enters. setScreen looks it up in
     * groundMap.keysX and keysY.
     */
    byte entryIndex;
    /**
     * How setScreen sets up the player: 0 new game, 1 loaded save, 2 arrival through an exit, 3
     * and 4 restore the saved position. showResultScreen sets 3 and applyChoiceEffect sets 4.
     */
    byte sceneMode;
    private int menuResult;
    /**
     * Holds 52 while the save menu was opened from the quit prompt, so saving or backing out then
     * goes to the title. Otherwise it is -1.
     */
    int returnState;
    /**
     * State saved by startDialog, the shrine cut-in and the map item, so that the overlay can
     * return to it when it ends.
     */
    byte previousState;
    /**
     * Tick count saved alongside previousState and restored with it.
     */
    int savedCounter;
    /**
     * Cursor position on the little map image in pixels; it moves 2 px per frame while a key is
     * held.
     */
    int cursorX;
    int cursorY;
    /**
     * Last map point whose box the cursor entered; it is kept when the cursor moves away.
     */
    int selectedPoint;
    /**
     * Main story stage shared by all scenes. Exits open at 1, 3 and 5, the door and shrine react
     * to 7, a return at 9 starts the ending, and the layer overrides enabled after loading depend
     * on it.
     */
    static byte progress;
    /**
     * Facing asked for by the last direction key; updateFrame copies it to the player when turning
     * is allowed.
     */
    int playerFacing;
    /**
     * Target scene of the running exit walk; state 33 hands it to startScene when the walk ends.
     */
    int nextScene;
    /**
     * Position and facing saved before a battle or mini game, and put back when setScreen runs
     * with sceneMode 3 or 4.
     */
    byte savedFacing;
    short savedX;
    short savedY;
    /**
     * Bit n is set once scene n's entry dialog has played; the mask is saved as an int.
     */
    static int visitedFlags;
    /**
     * Scene being shown. It indexes every per-scene table and is static so other screens can read
     * it.
     */
    public static int currentScene;
    /**
     * Highlighted portrait item in state 34: 0 items, 1 skills, 2 status, 3 save.
     */
    byte subMenu;
    int textScroll;
    /**
     * Cursor row shared by the item list, skill list and save slots. Opening any of them from the
     * portrait menu resets it to 0.
     */
    byte selectedItem;
    /**
     * Player's screen position while the camera is not clamped; setScreen computes it.
     */
    private short cameraOffsetX;
    private short cameraOffsetY;
    /**
     * World pixel at the top-left of the view; followPlayer keeps it between cameraMinX and
     * cameraMaxX.
     */
    int cameraX;
    private int cameraMaxX;
    private int cameraMinX;
    int cameraY;
    private int cameraMaxY;
    private int cameraMinY;
    /**
     * True once the lines left on the current page fit on screen.
     */
    static boolean dialogAtEnd;
    /**
     * Set while a direction or right soft key is held on the world map; state 37 repeats that
     * key's action every frame.
     */
    boolean cursorHeld;
    byte heldKey;
    /**
     * True while a direction key is held in the walking state, or until a step hits an event cell.
     */
    boolean stepRequested;
    /**
     * False for dialogs marked "R", which show one random page instead of all pages in order.
     */
    static boolean sequentialDialog;
    /**
     * Saved flags; this class only resets, saves and loads them.
     */
    static boolean[] questFlags;
    /**
     * Event layer. It is never drawn here; it only holds the event and exit ids that
     * player.getTileAt reads.
     */
    TileMap overlayMap;
    /**
     * Base tile layer, drawn first each frame; its key points and used edges set the entry
     * positions and camera bounds.
     */
    TileMap groundMap;
    /**
     * Tile layer drawn after the objects with the camera moved one tile. setScreen marks the cells
     * covered by objects as -2.
     */
    TileMap collisionMap;
    StringBuffer messageBuffer;
    /**
     * Wrapped copy of the dialog being shown, built by startDialog. Page 0 is the header that
     * carries an optional "R" marker.
     */
    static String[][] currentDialog;
    /**
     * Images that setScreen takes in imageNames order: cursorImage from arrow.png, panelImage from
     * DialogFrame.png, subMenuIcon from FightMenuBase.png, itemIcons from ItemIcons.png,
     * doorSprite from house.png, messageFrame from InfoTipFrame.png, fadeSprite from NPC.png,
     * mapBackground from littlemap.png, selectionRing from MenuIcon.png, cellarSprite from
     * roadIcon.png, arrowSprite from scrollball.png and highlightSprite from scrollbar.png.
     */
    LoadedImage cursorImage;
    LoadedImage panelImage;
    LoadedImage subMenuIcon;
    LoadedImage playerSheet;
    LoadedImage doorSprite;
    LoadedImage messageFrame;
    LoadedImage itemIcons;
    LoadedImage selectionRing;
    LoadedImage weaponIcon;
    LoadedImage fadeSprite;
    LoadedImage resultImage;
    LoadedImage cellarSprite;
    LoadedImage tilesetImage = null;
    LoadedImage arrowSprite;
    LoadedImage highlightSprite;
    LoadedImage mapBackground;
    /**
     * Per-frame draw list built by drawSceneObjects and emptied at its end.
     */
    private Vector pendingDrawables;
    /**
     * Set when music should resume: at construction, after the sound is reopened and by
     * showResultScreen. step calls music.resume while sound is on and clears it.
     */
    boolean needsRedraw;
    /**
     * Scratch reference to the draw-list entry being handled by drawSceneObjects.
     */
    int[] currentEvent;

    /**
     * Sets the shared defaults once, when the class loads. Later resets of these statics happen
     * only when setScreen starts a new game or loadGame overwrites them.
     */
    static 
    {
        gold = 0;
        itemCount = 0;
        questFlags = new boolean[3];
        tempFlag = 0;
        visitedFlags = 0;
        dialogIndex = 0;
        currentDialog = null;
        dialogOffset = -30;
        dialogTextOffset = -20;
        // The dialog clip is exactly three text lines high.
        dialogHeight = 3 * GameText.lineHeight;
        dialogActive = false;
        itemDrops = new byte[3];
        enemyIds = new byte[3];
        extraDrops = new byte[3];
        encounterType = 0;
        // Roll 1-30 picks row 0, 31-70 row 1, 71-100 row 2. Row 0 fights enemies -1,0,-1 and has
        // one drop entry: item 2 when the treasure roll is 50 or less.
        encountersDesert = (new byte[][] {
            new byte[] {
                30, -1, 0, -1, 1, 50, 2, 0
            }, new byte[] {
                70, -1, 0, 0, 1, 40, 1, 0
            }, new byte[] {
                100, 0, 0, 0, 1, 10, 6, 0
            }
        });
        // The single row has threshold 100, so it is always chosen. Its drop count is 0, so
        // nothing drops, and its last value 0 leaves the crit chance at the zero prepareEncounter
        // set.
        encountersDesertRare = (new byte[][] {
            new byte[] {
                100, -1, 0, -1, 0, 0, 0
            }
        });
        // Example: a roll of 35 skips rows 10 and 20 and takes row 40, giving enemies -1,0,0; a
        // treasure roll of 15 is at most 20, so item 0 drops.
        encountersForest = (new byte[][] {
            new byte[] {
                10, -1, 1, -1, 1, 20, 0, 0
            }, new byte[] {
                20, -1, 0, -1, 1, 20, 3, 0
            }, new byte[] {
                40, -1, 0, 0, 1, 20, 0, 0
            }, new byte[] {
                60, -1, 1, 1, 1, 20, 2, 0
            }, new byte[] {
                90, -1, 0, 1, 1, 20, 2, 0
            }, new byte[] {
                100, 0, 0, 1, 1, 100, 2, 0
            }
        });
        encountersSwamp = (new byte[][] {
            new byte[] {
                20, -1, 2, -1, 1, 20, 1, 0
            }, new byte[] {
                70, -1, 2, 2, 1, 50, 4, 0
            }, new byte[] {
                100, 2, 2, 2, 1, 20, 5, 0
            }
        });
        encountersLake = (new byte[][] {
            new byte[] {
                100, -1, 2, -1, 1, 100, 10, 0
            }
        });
        encountersPlains = (new byte[][] {
            new byte[] {
                20, -1, 2, 1, 1, 50, 1, 0
            }, new byte[] {
                40, 1, -1, 3, 0, 30, 1, 0
            }, new byte[] {
                60, 1, 2, 2, 0, 30, 8, 0
            }, new byte[] {
                80, 1, 1, 1, 0, 30, 7, 0
            }, new byte[] {
                100, 1, 2, 2, 1, 50, 2, 0
            }
        });
        encountersHills = (new byte[][] {
            new byte[] {
                20, -1, 2, 1, 1, 50, 1, 0
            }, new byte[] {
                40, 1, -1, 3, 0, 30, 1, 0
            }, new byte[] {
                60, 1, 2, 2, 0, 30, 8, 0
            }, new byte[] {
                80, 1, 1, 1, 0, 30, 7, 0
            }, new byte[] {
                100, 1, 2, 2, 1, 50, 2, 0
            }
        });
        encountersMountain = (new byte[][] {
            new byte[] {
                20, 4, -1, 4, 0, 20, 1, 0
            }, new byte[] {
                60, 4, -1, 3, 2, 20, 2, 0
            }, new byte[] {
                90, 3, -1, 3, 2, 30, 2, 0
            }, new byte[] {
                100, 4, -1, 4, 1, 30, 7, 0
            }
        });
        encountersCave = (new byte[][] {
            new byte[] {
                30, 2, -1, 4, 0, 20, 1, 0
            }, new byte[] {
                60, 4, -1, 3, 2, 20, 8, 0
            }, new byte[] {
                90, 3, -1, 3, 2, 30, 2, 0
            }, new byte[] {
                100, 4, -1, 4, 1, 30, 7, 0
            }
        });
        encountersTundra = (new byte[][] {
            new byte[] {
                30, 2, -1, 4, 0, 20, 1, 0
            }, new byte[] {
                70, 4, -1, 3, 2, 20, 8, 0
            }, new byte[] {
                80, 3, -1, 3, 2, 30, 2, 0
            }, new byte[] {
                100, 4, -1, 4, 1, 30, 7, 0
            }
        });
        // The last row covers rolls 41-100. It includes enemy 5, which makes prepareEncounter use
        // encounterType 4, and its drop count is 0.
        encountersRuins = (new byte[][] {
            new byte[] {
                15, 2, -1, 4, 0, 100, 7, 0
            }, new byte[] {
                30, 4, -1, 4, 0, 100, 2, 0
            }, new byte[] {
                40, 4, -1, 4, 0, 100, 5, 0
            }, new byte[] {
                100, 2, -1, 5, 0, 0
            }
        });
    }

    /**
     * Fills the per-instance tables and the image name list. Nothing is loaded or drawn until
     * setScreen runs.
     */
    public MapScene()
    {
        playerSheet = null;
        cursorImage = null;
        panelImage = null;
        subMenuIcon = null;
        itemIcons = null;
        doorSprite = null;
        messageFrame = null;
        fadeSprite = null;
        mapBackground = null;
        selectionRing = null;
        cellarSprite = null;
        highlightSprite = null;
        arrowSprite = null;
        weaponIcon = null;
        resultImage = null;
        groundMap = null;
        collisionMap = null;
        overlayMap = null;
        cameraMinX = 0;
        cameraMinY = 0;
        subMenu = 0;
        pendingAction = 0;
        encounterCountdown = 0;
        messageTimer = 0;
        messageBuffer = null;
        dialogProgress = 0;
        subStage = 0;
        villageStage = 0;
        innStage = 0;
        storyStageF = 0;
        townStage = 0;
        cellarStage = 0;
        workshopStage = 0;
        bridgeStage = 0;
        sideQuestStage = 0;
        shopDialogs = null;
        innDialogs = null;
        mineDialogs = null;
        cellarDialogs = null;
        forgeDialogs = null;
        bridgeDialogs = null;
        sideQuestDialogs = null;
        elderDialogs = null;
        villagerDialogs = null;
        shrineDialogs = null;
        resultTexts = null;
        defaultDialog = null;
        blockedDialog = null;
        creditLines = null;
        String dragonHint[][] = {
            new String[] {
                "G"
            }, new String[] {
                "", "\u770B\u6837\u5B50\u60F3\u8981\u8BA9\u9F99\u6210\u4E3A", "\u6211\u7684\u4F19\u4F34\uFF0C\u662F\u4E0D\u53EF\u4EE5", "\u76F4\u63A5\u53EC\u5524\u7684\u554A\u3002\u6211\u8FD8", "\u5F97\u7EE7\u7EED\u6478\u7D22\u2026\u2026"
            }
        };
        menuCursor = 0;
        resultIndex = -1;
        resultLines = null;
        choiceIndex = -1;
        affinity = 0;
        choiceFlags = (new boolean[] {
            false, false, false, false
        });
        cursorHeld = false;
        heldKey = -1;
        short entryTiles[][][] = {
            new short[][] {
                new short[] {
                    35, 10, 151
                }, new short[] {
                    18, 1, 156
                }, new short[] {
                    1, 8, 154
                }, new short[] {
                    25, 20, 152
                }
            }, new short[][] {
                new short[] {
                    1, 7
                }
            }, new short[][] {
                new short[] {
                    15, 1
                }, new short[] {
                    20, 8
                }
            }, new short[][] {
                new short[] {
                    1, 9
                }
            }, new short[][] {
                new short[] {
                    17, 1
                }, new short[] {
                    30, 23
                }
            }, new short[][] {
                new short[] {
                    30, 16
                }
            }, new short[][] {
                new short[] {
                    1, 8, 157
                }, new short[] {
                    20, 11, 150
                }, new short[] {
                    20, 12, 150
                }
            }, new short[][] {
                new short[] {
                    1, 9
                }, new short[] {
                    35, 26
                }
            }, new short[][] {
                new short[] {
                    1, 10
                }
            }, new short[0][]
        };
        // Scene 5 puts tile 141 on six cells at columns 20-22, rows 7-8. Scene 3 puts 144 on two
        // cells, scene 1 puts 145 and scene 6 puts 142. Every enabled flag starts at 1.
        layerOverrides = (new short[][][] {
            new short[0][], new short[][] {
                new short[] {
                    16, 2, 145, 1
                }
            }, new short[0][], new short[][] {
                new short[] {
                    14, 10, 144, 1
                }, new short[] {
                    14, 11, 144, 1
                }
            }, new short[0][], new short[][] {
                new short[] {
                    20, 7, 141, 1
                }, new short[] {
                    20, 8, 141, 1
                }, new short[] {
                    21, 7, 141, 1
                }, new short[] {
                    21, 8, 141, 1
                }, new short[] {
                    22, 7, 141, 1
                }, new short[] {
                    22, 8, 141, 1
                }
            }, new short[][] {
                new short[] {
                    18, 4, 142, 1
                }, new short[] {
                    19, 4, 142, 1
                }
            }, new short[0][], new short[0][], new short[0][]
        });
        // Scene 0's exits: 151 at columns 36, rows 10-11; 156 at columns 18-19, row 0; 154 at
        // column 0, rows 8-9; 152 at columns 25-26, row 21. Stepping on one runs handleTrigger for
        // that id; for example 150 in scene 1 fades to scene 0 at entry key 1.
        tileOverrides = (new short[][][] {
            new short[][] {
                new short[] {
                    36, 10, 151
                }, new short[] {
                    36, 11, 151
                }, new short[] {
                    18, 0, 156
                }, new short[] {
                    19, 0, 156
                }, new short[] {
                    0, 8, 154
                }, new short[] {
                    0, 9, 154
                }, new short[] {
                    25, 21, 152
                }, new short[] {
                    26, 21, 152
                }
            }, new short[][] {
                new short[] {
                    0, 7, 150
                }, new short[] {
                    0, 8, 150
                }
            }, new short[][] {
                new short[] {
                    15, 0, 150
                }, new short[] {
                    16, 0, 150
                }, new short[] {
                    21, 8, 153
                }
            }, new short[][] {
                new short[] {
                    0, 9, 152
                }, new short[] {
                    0, 10, 152
                }
            }, new short[][] {
                new short[] {
                    17, 0, 155
                }, new short[] {
                    18, 0, 155
                }, new short[] {
                    31, 23, 150
                }, new short[] {
                    31, 24, 150
                }
            }, new short[][] {
                new short[] {
                    16, 31, 154
                }, new short[] {
                    17, 31, 154
                }, new short[] {
                    18, 31, 154
                }, new short[] {
                    19, 31, 154
                }, new short[] {
                    20, 31, 154
                }
            }, new short[][] {
                new short[] {
                    21, 8, 157
                }, new short[] {
                    21, 9, 157
                }, new short[] {
                    11, 20, 150
                }, new short[] {
                    12, 20, 150
                }
            }, new short[][] {
                new short[] {
                    0, 9, 156
                }, new short[] {
                    0, 10, 156
                }, new short[] {
                    36, 26, 158
                }, new short[] {
                    36, 27, 158
                }
            }, new short[][] {
                new short[] {
                    0, 8, 157
                }, new short[] {
                    0, 9, 157
                }
            }, new short[0][]
        });
        // Columns and rows of -1 keep this entry off every map cell; only its type 10 matters.
        sentinelEvent = (new int[][] {
            new int[] {
                -1, -1, 10
            }
        });
        // Per scene: column, row, object type, then type-specific data
        mapEvents = (new int[][][] {
            new int[][] {
                new int[] {
                    22, 3, 0
                }, new int[] {
                    20, 3, 7
                }, new int[] {
                    29, 3, 1, 2, 130
                }, new int[] {
                    31, 4, 2, 2
                }, new int[] {
                    3, 7, 7
                }, new int[] {
                    13, 9, 0
                }, new int[] {
                    33, 9, 7
                }, new int[] {
                    9, 12, 1, 1, 131
                }, new int[] {
                    17, 13, 0
                }, new int[] {
                    26, 16, 3
                }, new int[] {
                    26, 20, 7
                }
            }, new int[][] {
                new int[] {
                    1, 6, 7
                }
            }, new int[][] {
                new int[] {
                    12, 2, 1, 3, 132
                }, new int[] {
                    16, 1, 7
                }, new int[] {
                    17, 6, 1, 4, 133
                }, new int[] {
                    19, 9, 7
                }
            }, new int[][] {
                new int[] {
                    1, 10, 7
                }
            }, new int[][] {
                new int[] {
                    9, 5, 1, 5, 134
                }, new int[] {
                    15, 5, 7
                }, new int[] {
                    11, 13, 5, 144
                }, new int[] {
                    29, 23, 7
                }
            }, new int[][] {
                new int[] {
                    21, 7, 4, 141
                }, new int[] {
                    3, 19, 1, 6, 135
                }, new int[] {
                    20, 30, 7
                }
            }, new int[][] {
                new int[] {
                    3, 6, 0
                }, new int[] {
                    19, 7, 7
                }, new int[] {
                    6, 15, 3
                }, new int[] {
                    10, 19, 7
                }
            }, new int[][] {
                new int[] {
                    28, 7, 1, 8, 137
                }, new int[] {
                    3, 8, 7
                }, new int[] {
                    11, 25, 1, 7, 136
                }, new int[] {
                    33, 25, 7
                }
            }, new int[][] {
                new int[] {
                    2, 7, 7
                }, new int[] {
                    10, 16, 1, 9, 138
                }, new int[] {
                    16, 17, 6
                }
            }, new int[0][]
        });
        // Placeholder until drawSceneObjects assigns real entries.
        currentEvent = (new int[] {
            -1, -1, -1
        });
        String sceneNames[][] = {
            new String[] {
                "\u827E\u90FD\u9686\u9547"
            }, new String[] {
                "\u8D39\u5C14\u5F97"
            }, new String[] {
                "\u585E\u514B\u5730\u57DF"
            }, new String[] {
                "\u585E\u514B\u6781\u5730"
            }, new String[] {
                "\u6C83\u5C14\u68EE\u6797\u8FB9\u7F18"
            }, new String[] {
                "\u6C83\u5C14\u68EE\u6797"
            }, new String[] {
                "\u8001\u827E\u90FD\u9686\u9547"
            }, new String[] {
                "\u5947\u9C81\u8FF7\u5BAB"
            }, new String[] {
                "\u771F\u77E5\u8FF7\u5883"
            }, new String[] {
                "\u5FB7\u9C81\u4F9D"
            }
        };
        // Marker coordinates are in pixels of the little map image, which state 37 centres on
        // screen.
        mapPoints = (new int[][][] {
            new int[][] {
                new int[] {
                    110, 80
                }
            }, new int[][] {
                new int[] {
                    160, 90
                }
            }, new int[][] {
                new int[] {
                    110, 120
                }
            }, new int[][] {
                new int[] {
                    150, 120
                }
            }, new int[][] {
                new int[] {
                    50, 100
                }
            }, new int[][] {
                new int[] {
                    50, 70
                }
            }, new int[][] {
                new int[] {
                    110, 50
                }
            }, new int[][] {
                new int[] {
                    150, 30
                }
            }, new int[][] {
                new int[] {
                    190, 60
                }
            }, new int[0][]
        });
        selectedPoint = 0;
        cursorX = 0;
        cursorY = 0;
        locationName = null;
        textScroll = 0;
        resultImagePaths = (new String[] {
            "/GameResult1.png", "/GameResult2.png", "/GameResult3.png", "/GameResult4.png"
        });
        menuChoice = 0;
        saveOption = 0;
        returnState = -1;
        soundPaused = false;
        needsRedraw = true;
        dialogLine = 1;
        dialogY = 150;
        battleRequested = false;
        specialBattleRequested = false;
        // Portrait group anchor: 39 px left of the screen centre, at the vertical centre.
        frameBaseX = GameBase.centerX - 39;
        frameBaseY = GameBase.centerY;
        // x offsets of slots 0-3; the matching frameYNormal values complete the diamond.
        frameXNormal = (new int[] {
            frameBaseX + 20, frameBaseX + 55, frameBaseX + 20, frameBaseX - 15
        });
        frameYNormal = (new int[] {
            frameBaseY - 10, frameBaseY + 25, frameBaseY + 60, frameBaseY + 25
        });
        frameXAlt = (new int[] {
            frameBaseX + 10, frameBaseX + 50, frameBaseX + 10, frameBaseX - 30
        });
        frameYAlt = (new int[] {
            frameBaseY - 5, frameBaseY + 30, frameBaseY + 60, frameBaseY + 30
        });
        frameX = null;
        frameY = null;
        // Icon row per slot, also read as the subMenu value that highlights that slot.
        frameOrder = new int[] {
            0, 2, 3, 1
        };
        // Order here must match the nextImage calls in setScreen. Slot 0 is replaced by the
        // scene's tileset and slot 1 by the language's menu sheet before loading.
        imageNames = new Vector();
        imageNames.addElement("/Scene5.png");
        imageNames.addElement("/MenuitemCN.png");
        imageNames.addElement("/girl.png");
        imageNames.addElement("/small3.png");
        imageNames.addElement("/arrow.png");
        imageNames.addElement("/DialogFrame.png");
        imageNames.addElement("/FightMenuBase.png");
        imageNames.addElement("/ItemIcons.png");
        imageNames.addElement("/totem.png");
        imageNames.addElement("/cave.png");
        imageNames.addElement("/house.png");
        imageNames.addElement("/SceneMenuItemSel.png");
        imageNames.addElement("/InfoTipFrame.png");
        imageNames.addElement("/MonsterBlood.png");
        imageNames.addElement("/HeroBlood.png");
        imageNames.addElement("/NPC.png");
        imageNames.addElement("/littlemap.png");
        imageNames.addElement("/MenuIcon.png");
        imageNames.addElement("/roadIcon.png");
        imageNames.addElement("/scrollball.png");
        imageNames.addElement("/scrollbar.png");
        imageNames.addElement("/menubase.png");
        messageBuffer = new StringBuffer();
    }

    /**
     * Places the camera so the hero sits at cameraOffset on screen, then clamps it to the map
     * bounds. Example with a 320 px wide screen, offset 152 and bounds 0 to 320: hero x 100 gives
     * -52, clamped to 0; hero x 600 gives 448, clamped to 320. setScreen must have set the offsets
     * and bounds first.
     */
    private void followPlayer(Player2 hero)
    {
        cameraX = hero.posX - cameraOffsetX;
        cameraY = hero.posY - cameraOffsetY;
        if(cameraX < cameraMinX)
            cameraX = cameraMinX;
        else
        if(cameraX > cameraMaxX)
            cameraX = cameraMaxX;
        if(cameraY < cameraMinY)
            cameraY = cameraMinY;
        else
        if(cameraY > cameraMaxY)
            cameraY = cameraMaxY;
    }

    /**
     * Switches to state 46 to show result index. setScreen must have loaded resultTexts first.
     * Language 0 wraps the text plainly and other languages with an indent, both at 120 px.
     * sceneMode 3 makes a later setScreen restore the saved position.
     */
    public final void showResultScreen(int index)
    {
        resultIndex = index;
        stateTicks = 0;
        state = 46;
        GameBase.lastKey = 0;
        needsRedraw = true;
        GameCanvas2.music.play(2, false);
        sceneMode = 3;
        if(TitleScreen.languageIndex == 0)
            resultLines = GameBase.canvas.wrapDialog(resultTexts[0], 120);
        else
            resultLines = GameBase.canvas.wrapDialogIndented(resultTexts[0], 120);
        menuResult = 0;
    }

    /**
     * Entry point for a mini-game outcome. It records the choice and its success flag, moves to
     * state 31 so step opens the outcome dialog, and sets sceneMode 4 so setScreen restores the
     * saved position. For choice 1 it raises every level's maximum MP in the shared table: by
     * (bonus+1)*10 on success, so bonus 2 adds 30, otherwise by 10. The raise accumulates over
     * repeated calls.
     */
    public final void applyChoiceEffect(byte scene, byte choice, boolean flag, byte affinityArg, byte bonus)
    {
        currentScene = scene;
        choiceIndex = choice;
        choiceFlags[choice] = flag;
        stateTicks = 0;
        state = 31;
        sceneMode = 4;
        affinity = affinityArg;
        if(choice == 1)
            if(choiceFlags[choice])
            {
                for(int i = 0; i < Player2.maxMpByLevel.length; i++)
                    Player2.maxMpByLevel[i] += (bonus + 1) * 10;

            } else
            {
                for(int i = 0; i < Player2.maxMpByLevel.length; i++)
                    Player2.maxMpByLevel[i] += 10;

            }
    }

    /**
     * Builds the scene from currentScene, sceneMode and entryIndex, as set by startScene,
     * startSceneFade or loadGame. Steps run in a fixed order: images, then maps, then event
     * stamping and overrides on the fresh maps, then player placement, camera bounds and dialog
     * tables. The entry dialog or ending comes last because it needs the camera and tables in
     * place.
     */
    public final void setScreen(GameCanvas2 newCanvas)
    {
        GameBase.canvas = newCanvas;
        resultImage = new LoadedImage();
        stateTicks = 0;
        // States 31 and 46 survive the reload so the outcome dialog and the result screen still
        // run; any other state returns to walking.
        if(state != 31 && state != 46)
            state = 30;
        switch(currentScene)
        {
        case 0:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 1:
            imageNames.setElementAt("/DesertMap.png", 0);
            break;

        case 2:
            imageNames.setElementAt("/Scene3.png", 0);
            break;

        case 3:
            imageNames.setElementAt("/Scene3.png", 0);
            break;

        case 4:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 5:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 6:
            imageNames.setElementAt("/Scene7.png", 0);
            break;

        case 7:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 8:
            imageNames.setElementAt("/Scene9.png", 0);
            break;

        case 9:
            imageNames.setElementAt("/Scene9.png", 0);
            break;
        }
        pendingDrawables = new Vector();
        // -100 matches no dialog id that step checks, so a leftover id cannot trigger a follow-up.
        dialogOffset = -100;
        dialogTextOffset = -100;
        GameBase.graphics = GameBase.canvas.graphics;
        // Images are handed out in the order of imageNames; unused ones are skipped
        tilesetImage = GameBase.canvas.nextImage();
        weaponIcon = GameBase.canvas.nextImage();
        playerSheet = GameBase.canvas.nextImage();
        GameBase.canvas.nextImage();
        cursorImage = GameBase.canvas.nextImage();
        panelImage = GameBase.canvas.nextImage();
        subMenuIcon = GameBase.canvas.nextImage();
        itemIcons = GameBase.canvas.nextImage();
        GameBase.canvas.nextImage();
        GameBase.canvas.nextImage();
        doorSprite = GameBase.canvas.nextImage();
        GameBase.canvas.nextImage();
        messageFrame = GameBase.canvas.nextImage();
        GameBase.canvas.nextImage();
        GameBase.canvas.nextImage();
        fadeSprite = GameBase.canvas.nextImage();
        mapBackground = GameBase.canvas.nextImage();
        selectionRing = GameBase.canvas.nextImage();
        cellarSprite = GameBase.canvas.nextImage();
        arrowSprite = GameBase.canvas.nextImage();
        highlightSprite = GameBase.canvas.nextImage();
        GameBase.canvas.nextImage();
        // The three maps are created once and reloaded in place for each scene.
        if(groundMap == null)
            groundMap = new TileMap();
        if(collisionMap == null)
            collisionMap = new TileMap();
        if(overlayMap == null)
            overlayMap = new TileMap();
        // Only the two drawn layers get a tileset and view size; overlayMap is read for event ids
        // only.
        groundMap.setTileset(tilesetImage, 16, 16);
        groundMap.setViewSize(GameBase.screenWidth, GameBase.screenHeight);
        collisionMap.setTileset(tilesetImage, 16, 16);
        collisionMap.setViewSize(GameBase.screenWidth, GameBase.screenHeight);
        // The player becomes the loader's world before loadLevel is called.
        sceneObjects = GameBase.canvas.spriteLoader;
        sceneObjects.setWorld(player);
        SpriteLoader.setGraphics(GameBase.graphics);
        sceneObjects.loadLevel(20);
        // A countdown of 6-10 steps where the scene allows random battles, -1 elsewhere; every
        // reload restarts it.
        if(GameText.randomEncounter[currentScene])
            encounterCountdown = (byte)GameCanvas2.randomInt(6, 10);
        else
            encounterCountdown = -1;
        // Map loads are skipped for scene numbers outside the name tables.
        if(currentScene >= 0 && currentScene < GameText.tilesetNames.length)
            groundMap.loadMapWithTypes(GameText.tilesetNames[currentScene]);
        if(currentScene >= 0 && currentScene < GameText.overlayNames.length)
            collisionMap.loadMapCells(GameText.overlayNames[currentScene]);
        if(currentScene >= 0 && currentScene < GameText.overlayNames.length)
            overlayMap.loadBlankMap(GameText.tilesetNames[currentScene]);
        // Block the cells covered by each object, or place its trigger tiles
        for(int i = 0; i < mapEvents[currentScene].length; i++)
            if(mapEvents[currentScene][i][2] == 0)
            {
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0] - 1] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0]] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0] + 1] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] + 1][mapEvents[currentScene][i][0] - 1] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] + 1][mapEvents[currentScene][i][0]] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] + 1][mapEvents[currentScene][i][0] + 1] = -2;
            } else
            if(mapEvents[currentScene][i][2] == 1)
            {
                overlayMap.cells[mapEvents[currentScene][i][1] + 1][mapEvents[currentScene][i][0]] = (short)mapEvents[currentScene][i][4];
                overlayMap.cells[mapEvents[currentScene][i][1] + 1][mapEvents[currentScene][i][0] + 1] = (short)mapEvents[currentScene][i][4];
            } else
            if(mapEvents[currentScene][i][2] == 2)
            {
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0] - 1] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0]] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0] - 1] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0]] = -2;
            } else
            if(mapEvents[currentScene][i][2] == 3)
            {
                collisionMap.cells[mapEvents[currentScene][i][1] - 2][mapEvents[currentScene][i][0] - 3] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 2][mapEvents[currentScene][i][0] - 2] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 2][mapEvents[currentScene][i][0] - 1] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 2][mapEvents[currentScene][i][0]] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0] - 3] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0] - 2] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0] - 1] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0]] = -2;
            } else
            if(mapEvents[currentScene][i][2] == 4)
            {
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0] - 3] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0] - 2] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0] - 1] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0]] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0] - 3] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0] - 2] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0] - 1] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0]] = -2;
            } else
            if(mapEvents[currentScene][i][2] == 5)
            {
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0] - 2] = -2;
                collisionMap.cells[mapEvents[currentScene][i][1]][mapEvents[currentScene][i][0] - 1] = -2;
            } else
            if(mapEvents[currentScene][i][2] == 7)
                collisionMap.cells[mapEvents[currentScene][i][1] - 1][mapEvents[currentScene][i][0] - 1] = -2;

        // Cells are indexed row first, so entry (36,10,151) writes cells[10][36].
        for(int i = 0; i < tileOverrides[currentScene].length; i++)
            overlayMap.cells[tileOverrides[currentScene][i][1]][tileOverrides[currentScene][i][0]] = tileOverrides[currentScene][i][2];

        // Only entries whose flag is 1 are written; the flags are set in the constructor and after
        // loading.
        for(int i = 0; i < layerOverrides[currentScene].length; i++)
            if(layerOverrides[currentScene][i][3] == 1)
                overlayMap.cells[layerOverrides[currentScene][i][1]][layerOverrides[currentScene][i][0]] = layerOverrides[currentScene][i][2];

        // Created here as well as in loadGame, since the first scene can be built before any save
        // is read.
        if(player == null)
            player = new Player2();
        player.setSprite(playerSheet, (short)16, (short)32);
        switch(sceneMode)
        {
        // New game: full reset of player, story stage, quest stages, counters, flags and visited
        // bits, then placement at the entry key facing direction 2.
        case 0:
            player.reset();
            // Key points are in tiles, so multiplying by the tile size gives pixels; with 16x16
            // tiles, key (5,3) places the player at (80,48).
            player.setPosition((short)(groundMap.keysX[entryIndex] * groundMap.tileWidth), (short)(groundMap.keysY[entryIndex] * groundMap.tileHeight));
            player.direction = 2;
            progress = 0;
            itemLevel = 10;
            dialogProgress = 0;
            subStage = 0;
            villageStage = 0;
            innStage = 0;
            storyStageF = 0;
            townStage = 0;
            cellarStage = 0;
            workshopStage = 0;
            bridgeStage = 0;
            sideQuestStage = 0;
            gold = 0;
            itemCount = 0;
            for(int i = questFlags.length - 1; i >= 0; i--)
                questFlags[i] = false;

            visitedFlags = 0;
            GameCanvas2.music.preload(0, false);
            needsRedraw = true;
            break;

        // After loading, the saved position is kept. Below progress 2 this enables the overrides
        // in scenes 1 and 3, and below 3 only scene 1's.
        case 1:
            if(progress < 2)
            {
                GameBase.canvas.mapScene.layerOverrides[1][0][3] = 1;
                GameBase.canvas.mapScene.layerOverrides[3][0][3] = 1;
                GameBase.canvas.mapScene.layerOverrides[3][1][3] = 1;
            } else
            if(progress < 3)
                GameBase.canvas.mapScene.layerOverrides[1][0][3] = 1;
            break;

        // An out-of-range entry key falls back to key 0 instead of indexing outside the key
        // arrays.
        case 2:
            if(entryIndex < 0 || entryIndex >= groundMap.keyCount)
                entryIndex = 0;
            player.setPosition((short)(groundMap.keysX[entryIndex] * groundMap.tileWidth), (short)(groundMap.keysY[entryIndex] * groundMap.tileHeight));
            break;

        // Back from a battle, result or mini game: restores what prepareEncounter or state 50
        // saved.
        case 3:
        case 4:
            player.direction = savedFacing;
            player.posX = savedX;
            player.posY = savedY;
            break;
        }
        player.frame = 0;
        player.state = 0;
        // Items 6 to 8 are unlocked only while player.vitals exists. State 39 refuses locked
        // items, so they cannot be used without a companion.
        if(player.vitals != null)
        {
            Player2.itemUnlocked[6] = true;
            Player2.itemUnlocked[7] = true;
            Player2.itemUnlocked[8] = true;
            Player2.itemEnabled[6] = true;
            Player2.itemEnabled[7] = true;
            Player2.itemEnabled[8] = true;
        } else
        {
            Player2.itemUnlocked[6] = false;
            Player2.itemUnlocked[7] = false;
            Player2.itemUnlocked[8] = false;
            Player2.itemEnabled[6] = false;
            Player2.itemEnabled[7] = false;
            Player2.itemEnabled[8] = false;
        }
        playerFacing = player.direction;
        if(pendingAction != 98)
            pendingAction = 0;
        // Bounds come from the map's used edges. Example: leftEdge 0, rightEdge 39, 16 px tiles
        // and a 320 px screen give x from 0 to 40*16-320 = 320.
        cameraMinX = groundMap.leftEdge * groundMap.tileWidth;
        cameraMinY = groundMap.topEdge * groundMap.tileHeight;
        cameraMaxX = (groundMap.rightEdge + 1) * groundMap.tileWidth - GameBase.screenWidth;
        cameraMaxY = (groundMap.bottomEdge + 1) * groundMap.tileHeight - GameBase.screenHeight;
        // Half the free width beside player.spriteId, rounded down to a multiple of frameCount.
        // With width 320, spriteId 16 and frameCount 4: 304/4 = 76, /2 = 38, *4 = 152.
        cameraOffsetX = (short)((GameBase.screenWidth - player.spriteId) / player.frameCount / 2 * player.frameCount);
        cameraOffsetY = (short)((GameBase.screenHeight - player.spriteIndex) / player.frameCount / 2 * player.frameCount);
        DataInputStream enterStream;
        DataInputStream dialogStream;
        // Language 0 reads the EN files, 1 the CN files, 2 the TW files and anything else the HK
        // files.
        if(TitleScreen.languageIndex == 0)
        {
            enterStream = new DataInputStream(getClass().getResourceAsStream("/SceneEnterDialogEN.dat"));
            dialogStream = new DataInputStream(getClass().getResourceAsStream("/SceneDialogEN.dat"));
        } else
        if(TitleScreen.languageIndex == 1)
        {
            enterStream = new DataInputStream(getClass().getResourceAsStream("/SceneEnterDialog.dat"));
            dialogStream = new DataInputStream(getClass().getResourceAsStream("/SceneDialogCN.dat"));
        } else
        if(TitleScreen.languageIndex == 2)
        {
            enterStream = new DataInputStream(getClass().getResourceAsStream("/SceneEnterDialogTW.dat"));
            dialogStream = new DataInputStream(getClass().getResourceAsStream("/SceneDialogTW.dat"));
        } else
        {
            enterStream = new DataInputStream(getClass().getResourceAsStream("/SceneEnterDialogHK.dat"));
            dialogStream = new DataInputStream(getClass().getResourceAsStream("/SceneDialogHK.dat"));
        }
        // The entry file holds one table per scene in order. Reading currentScene+1 tables and
        // keeping the first dialog of the last one selects this scene's; scene 2, for example,
        // reads three tables.
        for(int i = 0; i < currentScene; i++)
            groundMap.enterDialog = readTextTable(enterStream)[0];

        groundMap.enterDialog = readTextTable(enterStream)[0];
        // The dialog file is read strictly in this sequence, which must match the file: elder,
        // villager, shop, inn, mine, cellar, forge, bridge, side quest, credits, shrine, common
        // pair, results.
        elderDialogs = readTextTable(dialogStream);
        villagerDialogs = readTextTable(dialogStream);
        shopDialogs = readTextTable(dialogStream);
        innDialogs = readTextTable(dialogStream);
        mineDialogs = readTextTable(dialogStream);
        cellarDialogs = readTextTable(dialogStream);
        forgeDialogs = readTextTable(dialogStream);
        bridgeDialogs = readTextTable(dialogStream);
        sideQuestDialogs = readTextTable(dialogStream);
        creditLines = readTextTable(dialogStream)[0];
        shrineDialogs = readTextTable(dialogStream);
        String commonDialogs[][][] = readTextTable(dialogStream);
        defaultDialog = commonDialogs[0];
        blockedDialog = commonDialogs[1];
        resultTexts = readTextTable(dialogStream);
        try
        {
            enterStream.close();
            dialogStream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Only fresh arrivals (new game or through an exit) get the entry dialog and the location
        // banner. A return with sceneMode 3 starts the ending once progress is 9.
        switch(sceneMode)
        {
        case 0:
        case 2:
            // The entry dialog plays only on the first visit of each scene
            if(groundMap.enterDialog != null && (visitedFlags >> currentScene) % 2 == 0)
            {
                // The camera is placed first because state 35 redraws the map with the current
                // camera and never moves it.
                followPlayer(player);
                startDialog(groundMap.enterDialog, 0);
                visitedFlags |= 1 << currentScene;
            }
            // Scenes beyond the name list use a fixed fallback name; the banner lasts 14 frames.
            if(currentScene < GameText.locationNames.length)
                showMessage(GameText.locationNames[currentScene], 14);
            else
                showMessage("\u6751\u95F4\u5C0F\u9053", 14);
            break;

        case 3:
            if(progress == 9)
            {
                followPlayer(player);
                stateTicks = 0;
                state = 45;
            }
            break;
        }
    }

    /**
     * Draws the companion's status page from player.vitals: level, HP, exp against the next
     * threshold, and attack and defense looked up by level index. Labels use anchor 24 (top-right)
     * and values anchor 20 (top-left) at the same x, so each pair meets at centerX+offsetX; rows
     * are 19 px apart from y 74. player.vitals must not be null.
     */
    public static void drawHeroStats(int offsetX)
    {
        GameBase.canvas.graphics.setColor(0);
        GameBase.canvas.graphics.setFont(GameCanvas2.font);
        GameBase.graphics.drawString(GameText.titleStatus, GameBase.centerX, 55, 17);
        GameBase.graphics.drawString(GameText.labelLevel, GameBase.centerX + offsetX, 74, 24);
        GameBase.graphics.drawString(String.valueOf(player.vitals.level), GameBase.centerX + offsetX, 74, 20);
        GameBase.graphics.drawString(GameText.labelHp, GameBase.centerX + offsetX, 93, 24);
        GameBase.graphics.drawString(String.valueOf(player.vitals.hp), GameBase.centerX + offsetX, 93, 20);
        GameBase.graphics.drawString(GameText.labelExp, GameBase.centerX + offsetX, 112, 24);
        GameBase.graphics.drawString((new StringBuffer()).append(String.valueOf(player.vitals.exp)).append("/").append(String.valueOf(Vitals.expTable[player.vitals.getLevelIndex()])).toString(), GameBase.centerX + offsetX, 112, 20);
        GameBase.graphics.drawString(GameText.labelAttack, GameBase.centerX + offsetX, 131, 24);
        GameBase.graphics.drawString(String.valueOf(Vitals.damageTable[player.vitals.getLevelIndex()]), GameBase.centerX + offsetX, 131, 20);
        GameBase.graphics.drawString(GameText.labelDefense, GameBase.centerX + offsetX, 150, 24);
        GameBase.graphics.drawString(String.valueOf(Vitals.defenseTable[player.vitals.getLevelIndex()]), GameBase.centerX + offsetX, 150, 20);
    }

    /**
     * Draws the visible rows of the current page and handles key -2; returns true when the dialog
     * should close. Example: a page of 8 rows (marker plus 7 lines) shows from row 1, then 4, then
     * 7, and 7+3 >= 8 puts it at its end. Callers reset dialogIndex to -1 before each new dialog,
     * as startDialog does.
     */
    public final boolean updateDialog(int key, String[][] lines)
    {
        if(dialogIndex == -1)
        {
            if(lines.length == 0)
                lines = defaultDialog;
            // A dialog marked "R" shows one random page instead of all pages in order
            sequentialDialog = !lines[0][0].equals("R");
            // Random mode picks one page between 1 and length-1, since page 0 is the header.
            dialogIndex = sequentialDialog ? (byte)1 : (byte)GameCanvas2.randomInt(1, currentDialog.length - 1);
        }
        GameBase.graphics.setFont(GameCanvas2.font);
        // Text is clipped to the 234 px wide box at y 150, three lines tall.
        GameBase.graphics.setClip(43, 150, 234, dialogHeight);
        // A page whose first cell is "G" is drawn in the other colour and reports id 0 to
        // placeHeads and step.
        if(lines[dialogIndex][0].equals("G"))
        {
            GameBase.graphics.setColor(0xb51100);
            dialogOffset = 0;
        } else
        {
            GameBase.graphics.setColor(0);
            dialogOffset = dialogTextOffset;
        }
        // Up to four rows are drawn from dialogLine, stopping at the page's last row.
        for(int i = 0; i <= 3 && dialogLine + i <= currentDialog[dialogIndex].length - 1; i++)
            GameBase.graphics.drawString(currentDialog[dialogIndex][dialogLine + i], 123, dialogY + i * GameText.lineHeight, 20);

        sceneObjects.placeHeads(0, 0, dialogOffset);
        GameBase.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
        // The dialog stops being active only on its last page, which changes the key handling
        // below.
        if(dialogLine + 3 >= currentDialog[dialogIndex].length && dialogIndex >= currentDialog.length - 1)
            dialogActive = false;
        dialogAtEnd = dialogLine + 3 >= currentDialog[dialogIndex].length;
        // -2 scrolls three rows within a page. At a page's end it moves to the next page in
        // sequential mode, or closes a random dialog.
        if(!dialogAtEnd)
        {
            if(key == -2)
                dialogLine += 3;
        } else
        if(key == -2 && dialogActive)
            if(!sequentialDialog)
            {
                dialogLine = 1;
                return true;
            } else
            {
                dialogIndex++;
                if(dialogIndex >= currentDialog.length)
                {
                    dialogLine = 1;
                    return true;
                }
                dialogLine = 1;
            }
        if(!dialogActive && (key == -6 || key == -5))
        {
            dialogLine = 1;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Player's status page. It uses the same two-column layout as drawHeroStats plus an MP row,
     * and baseOffset moves the whole block down. The header sits at 55+baseOffset and six rows
     * follow 19 px apart; with base 0 they sit at y 74 through 169. Exp shows current exp over
     * expToLevel for the level index.
     */
    public static void drawPartyStats(int labelOffset, int baseOffset)
    {
        int headerY = 55 + baseOffset;
        GameBase.canvas.graphics.setColor(0);
        GameBase.canvas.graphics.setFont(GameCanvas2.font);
        GameBase.graphics.drawString(GameText.titleStats, GameBase.centerX, headerY, 17);
        int leftLabelX = GameBase.centerX;
        int leftLabelY = headerY + 19;
        GameBase.graphics.drawString(GameText.labelLevel, leftLabelX + labelOffset, leftLabelY, 24);
        GameBase.graphics.drawString(String.valueOf(player.level), leftLabelX + labelOffset, leftLabelY, 20);
        leftLabelY += 19;
        GameBase.graphics.drawString(GameText.labelHp, leftLabelX + labelOffset, leftLabelY, 24);
        GameBase.graphics.drawString(String.valueOf(player.hp), leftLabelX + labelOffset, leftLabelY, 20);
        leftLabelY += 19;
        GameBase.graphics.drawString(GameText.labelExp, leftLabelX + labelOffset, leftLabelY, 24);
        GameBase.graphics.drawString((new StringBuffer()).append(String.valueOf(player.exp)).append("/").append(String.valueOf(Player2.expToLevel[player.getLevelIndex()])).toString(), leftLabelX + labelOffset, leftLabelY, 20);
        leftLabelY += 19;
        GameBase.graphics.drawString(GameText.labelMp, leftLabelX + labelOffset, leftLabelY, 24);
        GameBase.graphics.drawString(String.valueOf(player.mp), leftLabelX + labelOffset, leftLabelY, 20);
        leftLabelY += 19;
        GameBase.graphics.drawString(GameText.labelAttack, leftLabelX + labelOffset, leftLabelY, 24);
        GameBase.graphics.drawString(String.valueOf(Player2.attackByLevel[player.getLevelIndex()]), leftLabelX + labelOffset, leftLabelY, 20);
        leftLabelY += 19;
        GameBase.graphics.drawString(GameText.labelDefense, leftLabelX + labelOffset, leftLabelY, 24);
        GameBase.graphics.drawString(String.valueOf(Player2.defenseByLevel[player.getLevelIndex()]), leftLabelX + labelOffset, leftLabelY, 20);
    }

    /**
     * Collects the objects near the view, places the player among them, draws each entry by type
     * and empties the list for the next frame. An object is kept if its top-left pixel lies from
     * 50 px above to 50 px below the screen, and from 10 px left of it to 16 px short of its right
     * edge.
     */
    private void drawSceneObjects()
    {
        for(int i = 0; i < mapEvents[currentScene].length; i++)
            if(mapEvents[currentScene][i][1] * 16 - cameraY > -50 && mapEvents[currentScene][i][0] * 16 - cameraX > -10 && mapEvents[currentScene][i][1] * 16 - cameraY < GameBase.screenHeight + 50 && mapEvents[currentScene][i][0] * 16 - cameraX < GameBase.screenWidth - 16)
                pendingDrawables.addElement(mapEvents[currentScene][i]);

        // With no object nearby, only the player is drawn.
        if(pendingDrawables.size() == 0)
        {
            player.draw(cameraX, cameraY, GameBase.canvas);
            return;
        }
        // Insert the player marker so objects below the player are drawn after it
        for(int i = 0; i < pendingDrawables.size(); i++)
        {
            currentEvent = (int[])pendingDrawables.elementAt(i);
            if(player.posY < currentEvent[1] * 16)
            {
                // Entries are drawn in list order, so the player covers the objects before the
                // marker and is covered by those after it. Example: objects on rows 3 and 9 with
                // the player at y 100: row 3 (48 px) is not lower, row 9 (144 px) is, so the
                // marker goes between them. If no object is lower, the marker is appended last.
                pendingDrawables.insertElementAt(sentinelEvent[0], i);
                break;
            }
            if(i == pendingDrawables.size() - 1)
            {
                pendingDrawables.addElement(sentinelEvent[0]);
                break;
            }
        }

        for(int i = 0; i < pendingDrawables.size(); i++)
        {
            currentEvent = (int[])pendingDrawables.elementAt(i);
            // Type 0 draws the whole house image. Type 1 draws one frame, width/9 wide, from
            // source x (data[3]-1)*32 of the NPC sheet. Types 2 to 6 place the loader's animated
            // sprites with per-type pixel shifts, and type 7 draws the roadIcon image.
            if(currentEvent[2] == 0)
                GameBase.canvas.drawRegion(currentEvent[0] * 16 - cameraX, currentEvent[1] * 16 - cameraY, doorSprite.width, doorSprite.height, 0, 0, doorSprite);
            else
            if(currentEvent[2] == 1)
                GameBase.canvas.drawRegion(currentEvent[0] * 16 - cameraX, currentEvent[1] * 16 - cameraY, fadeSprite.width / 9, fadeSprite.height, (currentEvent[3] - 1) * 32, 0, fadeSprite);
            else
            if(currentEvent[2] == 2)
            {
                // savedX receives the pixel x and offsetX the pixel y, here shifted by 5 and 3 px.
                sceneObjects.campstoveSprite.savedX = currentEvent[0] * 16 + 5;
                sceneObjects.campstoveSprite.offsetX = currentEvent[1] * 16 + 3;
                sceneObjects.moveCampstoveSprite(cameraX, cameraY);
            } else
            if(currentEvent[2] == 3)
            {
                sceneObjects.windmillSprite.savedX = currentEvent[0] * 16;
                sceneObjects.windmillSprite.offsetX = currentEvent[1] * 16;
                sceneObjects.placeWindmill(cameraX, cameraY);
            } else
            if(currentEvent[2] == 4)
            {
                sceneObjects.doorSprite.savedX = currentEvent[0] * 16;
                sceneObjects.doorSprite.offsetX = currentEvent[1] * 16;
                // At progress 7 the door is set to action 1 on every frame it is drawn.
                if(progress == 7)
                    sceneObjects.doorSprite.setAction(1);
                sceneObjects.placeDoor(cameraX, cameraY);
            } else
            if(currentEvent[2] == 5)
            {
                sceneObjects.praySprite.savedX = currentEvent[0] * 16;
                sceneObjects.praySprite.offsetX = currentEvent[1] * 16;
                sceneObjects.placePraySprite(cameraX, cameraY);
            } else
            if(currentEvent[2] == 6)
            {
                sceneObjects.lakeSprite.savedX = currentEvent[0] * 16 + 6;
                sceneObjects.lakeSprite.offsetX = currentEvent[1] * 16 - 4;
                sceneObjects.placeLake(cameraX, cameraY);
            } else
            if(currentEvent[2] == 7)
                GameBase.canvas.drawRegion(currentEvent[0] * 16 - cameraX, currentEvent[1] * 16 - cameraY, cellarSprite.width, cellarSprite.height, 0, 0, cellarSprite);
            // The sentinel (type 10) is tested on its own so the player is drawn at its place in
            // the list.
            if(currentEvent[2] == 10)
                player.draw(cameraX, cameraY, GameBase.canvas);
        }

        // Emptied so the next frame rebuilds the list from scratch.
        pendingDrawables.removeAllElements();
    }

    /**
     * Draws the four-item portrait ring. The background goes at the anchor, then each slot gets an
     * icon cell icons.width/2 by icons.height/6 from row frameOrder[j]: right half if selected,
     * left half otherwise. Example: selected 3 matches slot 2, drawn at (frameBaseX+20,
     * frameBaseY+60) from the right column, row 3. Language 0 uses the wider alternate positions.
     */
    private void drawPartyPortraits(int selected, LoadedImage background, LoadedImage icons)
    {
        if(TitleScreen.languageIndex == 0)
        {
            frameX = frameXAlt;
            frameY = frameYAlt;
        } else
        {
            frameX = frameXNormal;
            frameY = frameYNormal;
        }
        GameBase.canvas.drawRegion(frameBaseX, frameBaseY, background.width, background.height, 0, 0, background);
        for(int j = 0; j < frameX.length; j++)
            if(selected == frameOrder[j])
                GameBase.canvas.drawRegion(frameX[j], frameY[j], icons.width / 2, icons.height / 6, icons.width / 2, frameOrder[j] * icons.height / 6, icons);
            else
                GameBase.canvas.drawRegion(frameX[j], frameY[j], icons.width / 2, icons.height / 6, 0, frameOrder[j] * icons.height / 6, icons);

    }

    /**
     * Advances the walk by one frame. At a step's first frame, when isMoving, it asks
     * player.getTileAt for a tile id; a positive id stops the player, clears the step request and
     * is returned as the event to run. Otherwise the player moves frameCount pixels in its facing,
     * and after four frames the step is complete. With isMoving false, as in the exit walk, no
     * tile is checked.
     */
    private short updatePlayerMovement(boolean isMoving)
    {
        if(player.frame == 0 && isMoving)
        {
            short tile = player.getTileAt(groundMap, collisionMap, overlayMap);
            if(tile > 0)
            {
                stepRequested = false;
                player.state = 0;
                return tile;
            }
        }
        // Four frames of frameCount pixels make one step; with frameCount 4 that is 16 px, one
        // tile.
        player.posX += GameText.dirDx[player.direction] * player.frameCount;
        player.posY += GameText.dirDy[player.direction] * player.frameCount;
        player.state = 1;
        if(++player.frame == 4)
        {
            // Only positive counts tick down, so -1 keeps encounters off and 0 waits for step to
            // start the battle.
            if(encounterCountdown > 0)
                encounterCountdown--;
            player.frame = 0;
        }
        return 0;
    }

    /**
     * Records the scene to build and switches to state 30; setScreen reads these fields when it
     * builds the scene. Image slot 1 gets the menu sheet for the language, with the TW sheet for
     * languages 2 and above. Slot 0 gets the scene image, using the same scene mapping as
     * setScreen and loadGame.
     */
    public final void startScene(byte scene, byte mode, byte entry)
    {
        currentScene = scene;
        sceneMode = mode;
        entryIndex = entry;
        stateTicks = 0;
        state = 30;
        if(TitleScreen.languageIndex == 0)
            imageNames.setElementAt("/MenuitemEN.png", 1);
        else
        if(TitleScreen.languageIndex == 1)
            imageNames.setElementAt("/MenuitemCN.png", 1);
        else
            imageNames.setElementAt("/MenuitemTW.png", 1);
        switch(currentScene)
        {
        case 0:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 1:
            imageNames.setElementAt("/DesertMap.png", 0);
            break;

        case 2:
            imageNames.setElementAt("/Scene3.png", 0);
            break;

        case 3:
            imageNames.setElementAt("/Scene3.png", 0);
            break;

        case 4:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 5:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 6:
            imageNames.setElementAt("/Scene7.png", 0);
            break;

        case 7:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 8:
            imageNames.setElementAt("/Scene9.png", 0);
            break;

        case 9:
            imageNames.setElementAt("/Scene9.png", 0);
            break;
        }
    }

    /**
     * Starts the 9-frame exit walk of state 33. The scene switch happens only at its end, through
     * startScene, so the target is held in nextScene, sceneMode and entryIndex until then.
     */
    private void startSceneFade(byte scene, byte mode, byte entry)
    {
        nextScene = scene;
        sceneMode = mode;
        entryIndex = entry;
        stateTicks = 0;
        state = 33;
    }

    /**
     * Routes an overlay event id by its tens: 130s are NPC talks, 140s special cells and 150s
     * scene exits through handleTrigger. Each NPC passes a dialog id to startDialog, and state 35
     * uses that id to pick the follow-up once the dialog closes.
     */
    private void handleEvent(int eventId)
    {
        if(eventId < 1)
            return;
        switch(eventId / 10)
        {
        case 13:
            switch(eventId)
            {
            case 130:
                // The stage is raised after the dialog starts, so the first talk shows page 0 and
                // later talks show page 1.
                startDialog(villagerDialogs[subStage], 2);
                subStage = 1;
                break;

            case 131:
                // Elder: page 0 once, then page 1 until event 145 sets stage 2. Page 2 then raises
                // progress to 1, which opens exit 152 in scene 0, and returns the elder to stage
                // 1.
                if(dialogProgress == 0)
                {
                    startDialog(elderDialogs[0], 3);
                    dialogProgress = 1;
                } else
                if(dialogProgress == 1)
                    startDialog(elderDialogs[1], 3);
                else
                if(dialogProgress == 2)
                {
                    startDialog(elderDialogs[2], 3);
                    progress = 1;
                    dialogProgress = 1;
                }
                break;

            case 132:
                startDialog(shopDialogs[villageStage], 1);
                break;

            case 133:
                startDialog(innDialogs[innStage], 9);
                break;

            case 134:
                startDialog(mineDialogs[townStage], 8);
                break;

            case 135:
                startDialog(cellarDialogs[cellarStage], 7);
                // The first cellar talk advances three counters: the cellar to its idle page, the
                // mine NPC to its offer (townStage 2), and progress to 5, which opens exit 156.
                if(cellarStage == 0)
                {
                    cellarStage = 1;
                    townStage = 2;
                    progress = 5;
                }
                break;

            case 136:
                startDialog(forgeDialogs[workshopStage], 6);
                // The first forge talk hands over one item 12 and moves the bridge NPC to its
                // offer; workshopStage rises in step once the dialog closes.
                if(workshopStage == 0)
                {
                    bridgeStage = 2;
                    player.addItem((byte)12, (byte)1);
                }
                break;

            case 137:
                startDialog(bridgeDialogs[bridgeStage], 5);
                break;

            case 138:
                // Side quest: the first talk moves to stage 1. Talking again after the shrine
                // (stage 2) sets progress 7, opens the door sprite and returns to stage 1. The
                // page shown is the one for the stage before these changes.
                startDialog(sideQuestDialogs[sideQuestStage], 10);
                if(sideQuestStage == 0)
                    sideQuestStage = 1;
                if(sideQuestStage == 2)
                {
                    progress = 7;
                    sceneObjects.doorSprite.setAction(1);
                    sideQuestStage = 1;
                }
                break;
            }
            break;

        case 14:
            switch(eventId)
            {
            // Before progress 7 this cell only shows a prompt; from progress 7 on it leads to
            // scene 9.
            case 141:
                if(progress < 7)
                    startDialog(GameText.promptLines, 10);
                else
                    startSceneFade((byte)9, (byte)2, (byte)0);
                break;

            case 142:
                // Shrine: before the side quest it only talks. During the quest, and before
                // progress 7, it sets stage 2 and plays the 41-frame cut-in of state 38, saving
                // the current state to return to.
                if(sideQuestStage == 0)
                    startDialog(shrineDialogs[0], 0);
                else
                if(sideQuestStage == 1 && progress < 7)
                {
                    sideQuestStage = 2;
                    savedCounter = stateTicks;
                    previousState = state;
                    stateTicks = 0;
                    state = 38;
                }
                break;

            case 143:
            default:
                break;

            // Zeroing the countdown makes step start a battle on the next walking frame, and the
            // flag selects the lake table.
            case 144:
                encounterCountdown = 0;
                battleRequested = true;
                break;

            // Same for the rare desert battle; it also moves the elder to stage 2 if the story has
            // not started.
            case 145:
                if(progress == 0)
                    dialogProgress = 2;
                encounterCountdown = 0;
                specialBattleRequested = true;
                break;
            }
            break;

        case 15:
            handleTrigger((byte)currentScene, (short)eventId);
            break;
        }
    }

    /**
     * Clears all enemy and drop slots and resets crit chance and type, then rolls the current
     * scene's table. It saves the player's position and facing for restoring after the battle and
     * moves to state 43, which hands the slots to the fight screen. extraDrops stays -1 here.
     */
    private void prepareEncounter()
    {
        for(int i = enemyIds.length - 1; i >= 0; i--)
            enemyIds[i] = -1;

        for(int i = extraDrops.length - 1; i >= 0; i--)
            extraDrops[i] = -1;

        for(int i = itemDrops.length - 1; i >= 0; i--)
            itemDrops[i] = -1;

        encounterType = 0;
        GameBase.canvas.fightScreen.setCritChance((byte)0, (byte)0);
        switch(currentScene)
        {
        case 1:
            if(specialBattleRequested)
            {
                // The rare battle also sets the countdown to -1, which ends random battles in this
                // scene until setScreen reloads it.
                rollEncounter(encountersDesertRare);
                encounterType = 2;
                encounterCountdown = -1;
                specialBattleRequested = false;
            } else
            {
                rollEncounter(encountersDesert);
                encounterType = 1;
                specialBattleRequested = false;
            }
            break;

        case 2:
            rollEncounter(encountersForest);
            break;

        case 3:
            if(battleRequested)
            {
                rollEncounter(encountersLake);
                encounterCountdown = -1;
                encounterType = 10;
                battleRequested = false;
            } else
            {
                rollEncounter(encountersSwamp);
            }
            break;

        case 4:
            rollEncounter(encountersPlains);
            break;

        case 5:
            rollEncounter(encountersHills);
            break;

        case 6:
            rollEncounter(encountersMountain);
            break;

        case 7:
            rollEncounter(encountersCave);
            break;

        case 8:
            rollEncounter(encountersTundra);
            break;

        case 9:
            rollEncounter(encountersRuins);
            // Any slot holding enemy 5 switches the battle type to 4.
            for(int i = 0; i < enemyIds.length; i++)
                if(enemyIds[i] == 5)
                    encounterType = 4;

            break;
        }
        // Saved before the state changes; setScreen reads these back with sceneMode 3 or 4.
        savedX = player.posX;
        savedY = player.posY;
        savedFacing = player.direction;
        stepRequested = false;
        stateTicks = 0;
        state = 43;
    }

    /**
     * Reads a three-level string table: a count byte, then a row count per table, then a column
     * count per row followed by that many readUTF strings. Example: 01, 02, 01 "R", 02 "a" "b"
     * gives one table with rows {"R"} and {"a","b"}. Counts are signed bytes, so each level holds
     * at most 127 entries. Any read or size error returns null with the stream left part-way
     * through.
     */
    public static String[][][] readTextTable(DataInputStream stream)
    {
        String table[][][];
        try
        {
            byte count = stream.readByte();
            table = new String[count][][];
            for(int i = 0; i < count; i++)
            {
                byte rows = stream.readByte();
                table[i] = new String[rows][];
                for(int j = 0; j < rows; j++)
                {
                    byte columns = stream.readByte();
                    table[i][j] = new String[columns];
                    for(int k = 0; k < columns; k++)
                        table[i][j][k] = stream.readUTF();

                }

            }

        }
        catch(Exception exception)
        {
            table = null;
        }
        return table;
    }

    /**
     * Reads the slot's single record and restores the game in the field order saveGame writes. It
     * returns false if the store is missing, empty or unreadable. Fields are assigned as they are
     * read, so an IOException part-way returns false with the earlier fields already changed. On
     * success, sceneMode 1 makes setScreen keep the saved position and enable layer overrides by
     * progress.
     */
    public final boolean loadGame(int slot)
    {
        byte record[];
        try
        {
            // Opening without create fails for a missing store, with a RecordStoreException
            // subclass caught below.
            RecordStore recordstore = RecordStore.openRecordStore(GameText.recordNames[slot], false);
            try
            {
                if(recordstore.getNumRecords() == 0)
                    return false;
                // saveGame recreates the store and adds exactly one record, which RMS numbers 1 in
                // a fresh store.
                record = recordstore.getRecord(1);
            }
            finally
            {
                recordstore.closeRecordStore();
            }
        }
        catch(RecordStoreException recordstoreexception)
        {
            return false;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream input = new DataInputStream(byteStream);
        try
        {
            if(player == null)
                player = new Player2();
            player.reset();
            player.level = input.readByte();
            progress = input.readByte();
            itemLevel = input.readByte();
            gold = input.readByte();
            itemCount = input.readByte();
            // Read in reverse index order, matching saveGame.
            for(int i = questFlags.length - 1; i >= 0; i--)
                questFlags[i] = input.readBoolean();

            visitedFlags = input.readInt();
            currentScene = input.readByte();
            player.setPosition(input.readShort(), input.readShort());
            player.direction = input.readByte();
            player.hp = input.readShort();
            player.mp = input.readShort();
            player.exp = input.readShort();
            Player2.hasCompanion = input.readBoolean();
            // Companion fields exist only when the flag was saved true; max HP is rebuilt from the
            // level table instead of being stored.
            if(Player2.hasCompanion)
            {
                if(player.vitals == null)
                    player.vitals = new Vitals();
                player.vitals.setElement((byte)0);
                player.vitals.hp = input.readByte();
                player.vitals.level = input.readByte();
                player.vitals.maxHp = Vitals.maxHpTable[player.vitals.getLevelIndex()];
            }
            for(int j = 0; j < player.skillUnlocked.length; j++)
            {
                player.skillUnlocked[j] = input.readBoolean();
                player.skillActive[j] = input.readBoolean();
            }

            byte storedItems = input.readByte();
            // The item lists are emptied first so addItem rebuilds them from the saved id and
            // count pairs.
            player.itemCounts.removeAllElements();
            player.itemIds.removeAllElements();
            player.itemCount = 0;
            for(int k = 0; k < storedItems; k++)
                player.addItem(input.readByte(), input.readByte());

            dialogProgress = input.readByte();
            subStage = input.readByte();
            villageStage = input.readByte();
            innStage = input.readByte();
            storyStageF = input.readByte();
            townStage = input.readByte();
            cellarStage = input.readByte();
            workshopStage = input.readByte();
            bridgeStage = input.readByte();
            sideQuestStage = input.readByte();
            player.ready = input.readBoolean();
            player.locked = input.readBoolean();
            player.busy = input.readBoolean();
            affinity = input.readByte();
            // Read only when vitals exists, the same condition under which saveGame writes it.
            if(player.vitals != null)
                player.vitals.exp = input.readInt();
            sceneMode = 1;
        }
        catch(IOException ioexception)
        {
            return false;
        }
        sceneMode = 1;
        stateTicks = 0;
        state = 30;
        if(TitleScreen.languageIndex == 0)
            imageNames.setElementAt("/MenuitemEN.png", 1);
        else
        if(TitleScreen.languageIndex == 1)
            imageNames.setElementAt("/MenuitemCN.png", 1);
        else
            imageNames.setElementAt("/MenuitemTW.png", 1);
        switch(currentScene)
        {
        case 0:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 1:
            imageNames.setElementAt("/DesertMap.png", 0);
            break;

        case 2:
            imageNames.setElementAt("/Scene3.png", 0);
            break;

        case 3:
            imageNames.setElementAt("/Scene3.png", 0);
            break;

        case 4:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 5:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 6:
            imageNames.setElementAt("/Scene7.png", 0);
            break;

        case 7:
            imageNames.setElementAt("/Scene5.png", 0);
            break;

        case 8:
            imageNames.setElementAt("/Scene9.png", 0);
            break;

        case 9:
            imageNames.setElementAt("/Scene9.png", 0);
            break;
        }
        return true;
    }

    /**
     * Wraps the pages to the box (120 px word wrap for language 0, the other routine otherwise),
     * saves the current state and tick count for the return, and enters state 35. offset is the
     * dialog id that step reads when the dialog closes, and dialogIndex -1 makes updateDialog
     * choose the first page.
     */
    private void startDialog(String[][] lines, int offset)
    {
        dialogTextOffset = offset;
        dialogOffset = offset;
        currentDialog = TitleScreen.languageIndex == 0 ? GameBase.canvas.wrapRowsWith(lines, 120) : GameBase.canvas.wrapRows(lines);
        dialogIndex = -1;
        dialogAtEnd = false;
        savedCounter = stateTicks;
        previousState = state;
        stateTicks = 0;
        state = 35;
        dialogActive = true;
    }

    /**
     * Turns exit tiles into fades to other scenes, with the scene the player is in choosing the
     * target's entry key. Some exits show blockedDialog until progress or the elder stage allows
     * them. Example: tile 150 in scene 4 fades to scene 0 at entry key 3; a tile in a scene not
     * listed under it does nothing.
     */
    private void handleTrigger(byte scene, short trigger)
    {
        switch(trigger)
        {
        case 156:
            // Exit 156 opens at progress 5; before that, any scene shows the blocked dialog.
            if(progress >= 5)
            {
                switch(scene)
                {
                case 0:
                    startSceneFade((byte)6, (byte)2, (byte)0);
                    break;

                case 7:
                    startSceneFade((byte)6, (byte)2, (byte)1);
                    break;
                }
                break;
            }
            startDialog(blockedDialog, 0);
            break;

        case 150:
            switch(scene)
            {
            case 2:
                startSceneFade((byte)0, (byte)2, (byte)2);
                break;

            case 1:
                startSceneFade((byte)0, (byte)2, (byte)1);
                break;

            case 4:
                startSceneFade((byte)0, (byte)2, (byte)3);
                break;

            case 6:
                startSceneFade((byte)0, (byte)2, (byte)4);
                break;
            }
            break;

        case 157:
            switch(scene)
            {
            case 6:
                startSceneFade((byte)7, (byte)2, (byte)0);
                break;

            case 8:
                startSceneFade((byte)7, (byte)2, (byte)1);
                break;
            }
            break;

        case 158:
            startSceneFade((byte)8, (byte)2, (byte)0);
            break;

        case 159:
            startSceneFade((byte)9, (byte)2, (byte)0);
            break;

        case 152:
            switch(scene)
            {
            case 3:
                startSceneFade((byte)2, (byte)2, (byte)1);
                break;

            case 0:
                if(progress >= 1)
                {
                    startSceneFade((byte)2, (byte)2, (byte)0);
                    break;
                }
                // Before progress 1, both remaining elder stages show the same blocked dialog.
                if(dialogProgress == 0 || dialogProgress == 1)
                    startDialog(blockedDialog, 0);
                else
                if(dialogProgress == 2)
                    startDialog(blockedDialog, 0);
                break;
            }
            break;

        case 153:
            startSceneFade((byte)3, (byte)2, (byte)0);
            break;

        case 154:
            switch(scene)
            {
            case 5:
                startSceneFade((byte)4, (byte)2, (byte)1);
                break;

            case 0:
                if(progress >= 3)
                    startSceneFade((byte)4, (byte)2, (byte)0);
                else
                    startDialog(blockedDialog, 0);
                break;
            }
            break;

        case 151:
            // Exit 151 opens once the elder has been spoken to.
            if(dialogProgress == 0)
                startDialog(blockedDialog, 0);
            else
                startSceneFade((byte)1, (byte)2, (byte)0);
            break;

        case 155:
            startSceneFade((byte)5, (byte)2, (byte)0);
            break;
        }
    }

    /**
     * Moves among the four portrait items and opens the chosen one. -7 returns to walking; -6 or
     * -5 opens item 0 as the item list (39), 1 skills (40), 2 status (36) and 3 save slots (41).
     * Each direction key jumps to one item and, pressed again, to its opposite: -1 goes to 0 then
     * 3, -2 to 3 then 0, -3 to 1 then 2, -4 to 2 then 1.
     */
    private void handleSubMenuKey(int key)
    {
        switch(key)
        {
        case -7: 
            stateTicks = 0;
            state = 30;
            break;

        case -6: 
        case -5: 
            // Every list opens at its first row.
            selectedItem = 0;
            stateTicks = 0;
            switch(subMenu)
            {
            case 0:
                state = 39;
                if(selectedItem >= player.itemIds.size())
                    selectedItem = 0;
                break;

            case 1:
                stateTicks = 0;
                state = 40;
                break;

            case 2:
                stateTicks = 0;
                state = 36;
                break;

            case 3:
                state = 41;
                stateTicks = 0;
                break;
            }
            break;

        case -4:
            if(subMenu != 2)
                subMenu = 2;
            else
                subMenu = 1;
            break;

        case -3:
            if(subMenu != 1)
                subMenu = 1;
            else
                subMenu = 2;
            break;

        case -2:
            if(subMenu != 3)
                subMenu = 3;
            else
                subMenu = 0;
            break;

        case -1:
            if(subMenu != 0)
                subMenu = 0;
            else
                subMenu = 3;
            break;
        }
    }

    /**
     * Called per key press. While walking, direction keys only set the wanted facing and a step
     * request, which updateFrame reads every frame, so holding a key keeps walking. On the world
     * map the key is latched in heldKey for continuous cursor movement. In every other state the
     * key goes to lastKey for pollKey.
     */
    public final void keyPressed(int key)
    {
        switch(state)
        {
        case 30:
            switch(key)
            {
            // Only the soft keys reach step's walking menu through lastKey; the fire key and
            // others are dropped while walking.
            case -7: 
            case -6: 
                GameBase.lastKey = key;
                break;

            case -1:
                playerFacing = 0;
                stepRequested = true;
                break;

            case -4:
                playerFacing = 1;
                stepRequested = true;
                break;

            case -2:
                playerFacing = 2;
                stepRequested = true;
                break;

            case -3:
                playerFacing = 3;
                stepRequested = true;
                break;
            }
            break;

        case 37:
            switch(key)
            {
            case -7: 
                heldKey = -7;
                cursorHeld = true;
                break;

            case -1:
                heldKey = -1;
                cursorHeld = true;
                break;

            case -4:
                heldKey = -4;
                cursorHeld = true;
                break;

            case -2:
                heldKey = -2;
                cursorHeld = true;
                break;

            case -3:
                heldKey = -3;
                cursorHeld = true;
                break;
            }
            break;

        default:
            GameBase.lastKey = key;
            break;
        }
    }

    /**
     * Releasing a direction key cancels the step request, but updateFrame still finishes a step
     * already under way. On the world map, release stops the held cursor movement.
     */
    public final void keyReleased(int key)
    {
        switch(state)
        {
        case 30:
            switch(key)
            {
            case -4:
            case -3:
            case -2:
            case -1:
                stepRequested = false;
                break;

            default:
                break;
            }
            break;

        case 37:
            switch(key)
            {
            case -7: 
            case -4:
            case -1:
            case -3:
            case -2:
                cursorHeld = false;
                break;
            }
            break;
        }
    }

    /**
     * Rolls 1-100 and takes the first row whose threshold is at least the roll, copying its three
     * enemy ids into the slots. A positive last value sets the crit chance from the row's last two
     * values. A second roll is then compared with each drop entry's chance in turn, and the first
     * entry it meets decides the drop and ends the search.
     */
    private static void rollEncounter(byte table[][])
    {
        int roll = GameCanvas2.randomInt(1, 100);
        for(int i = 0; i < table.length; i++)
        {
            if(roll > table[i][0])
                continue;
            for(int j = 0; j < enemyIds.length; j++)
                enemyIds[j] = table[i][j + 1];

            // Rows in these tables end with 0, so only a row with a positive last value changes
            // the crit chance.
            if(table[i][table[i].length - 1] > 0)
                GameBase.canvas.fightScreen.setCritChance(table[i][table[i].length - 1], table[i][table[i].length - 2]);
            int treasureRoll = GameCanvas2.randomInt(1, 100);
            // Only itemDrops[0] is filled, and a negative item id drops nothing.
            for(int k = 0; k < table[i][4]; k++)
            {
                if(treasureRoll <= table[i][5 + k * 2])
                {
                    // Drops from 14 upwards are skills, dropped only while not yet unlocked
                    if(table[i][6 + k * 2] >= 14)
                    {
                        if(!player.skillUnlocked[table[i][6 + k * 2] - 14])
                            itemDrops[0] = table[i][6 + k * 2];
                        break;
                    }
                    if(table[i][6 + k * 2] >= 0)
                    {
                        itemDrops[0] = table[i][6 + k * 2];
                        break;
                    }
                    break;
                }
            }

            break;
        }
    }

    /**
     * Releases the canvas images and some dialog tables; setScreen loads all of them again.
     */
    public final void refresh()
    {
        GameBase.canvas.clearImages();
        villagerDialogs = null;
        defaultDialog = null;
        blockedDialog = null;
        creditLines = null;
    }

    /**
     * Writes the game to one record in the slot's store, in the order loadGame reads, and returns
     * a code. 0 means success, -1 that writing to memory failed, -2 that the old store could not
     * be deleted, -3 that storage is full, and -4 any other store error. The store is deleted and
     * recreated, so the new record is record 1. Byte fields keep only their low 8 bits.
     */
    private int saveGame(int slot)
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteStream);
        try
        {
            output.writeByte(player.level);
            output.writeByte(progress);
            // Stored as at least -1.
            output.writeByte((byte)Math.max(itemLevel, -1));
            output.writeByte(gold);
            output.writeByte(itemCount);
            for(int i = questFlags.length - 1; i >= 0; i--)
                output.writeBoolean(questFlags[i]);

            output.writeInt(visitedFlags);
            output.writeByte(currentScene);
            output.writeShort(player.posX);
            output.writeShort(player.posY);
            output.writeByte(player.direction);
            output.writeShort(player.hp);
            output.writeShort(player.mp);
            output.writeShort(player.exp);
            output.writeBoolean(Player2.hasCompanion);
            // Companion HP and level are written only when a companion exists; max HP is
            // recomputed on load.
            if(Player2.hasCompanion)
            {
                output.writeByte(player.vitals.hp);
                output.writeByte(player.vitals.level);
            }
            for(int j = 0; j < player.skillUnlocked.length; j++)
            {
                output.writeBoolean(player.skillUnlocked[j]);
                output.writeBoolean(player.skillActive[j]);
            }

            output.writeByte(player.itemCount);
            for(int k = 0; k < player.itemCount; k++)
            {
                output.writeByte(((Byte)player.itemIds.elementAt(k)).byteValue());
                output.writeByte(((Byte)player.itemCounts.elementAt(k)).byteValue());
            }

            output.writeByte(dialogProgress);
            output.writeByte(subStage);
            output.writeByte(villageStage);
            output.writeByte(innStage);
            output.writeByte(storyStageF);
            output.writeByte(townStage);
            output.writeByte(cellarStage);
            output.writeByte(workshopStage);
            output.writeByte(bridgeStage);
            output.writeByte(sideQuestStage);
            output.writeBoolean(player.ready);
            output.writeBoolean(player.locked);
            output.writeBoolean(player.busy);
            output.writeByte(affinity);
            if(player.vitals != null)
                output.writeInt(player.vitals.exp);
        }
        catch(IOException ioexception)
        {
            return -1;
        }
        byte data[] = byteStream.toByteArray();
        try
        {
            // A missing store is expected on a first save; other failures stop before anything is
            // written.
            RecordStore.deleteRecordStore(GameText.recordNames[slot]);
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception) { }
        catch(RecordStoreException recordstoreexception)
        {
            return -2;
        }
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(GameText.recordNames[slot], true);
            try
            {
                recordstore.addRecord(data, 0, data.length);
            }
            finally
            {
                recordstore.closeRecordStore();
            }
            // Updates the slot list's level, so the save menu shows the new value without
            // reloading.
            TitleScreen.savedLevels[slot] = player.level;
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            return -3;
        }
        catch(RecordStoreException recordstoreexception1)
        {
            return -4;
        }
        return 0;
    }

    /**
     * Arms the banner that step's tail draws at FightScreen.tipY. With duration 14 it appears on
     * the 14 frames after the next one, and a new message replaces the old one.
     */
    private void showMessage(String text, int duration)
    {
        // Stored negated; it becomes positive, and so visible, on the next frame
        messageTimer = (byte)-duration;
        messageBuffer.setLength(0);
        messageBuffer.append(text);
    }

    /**
     * One frame: sound handling, then the current state's drawing and input, then the shared tail
     * that draws the fight-screen banner and the message and clears lastKey. A state that returns
     * early, such as 35, skips the tail for that frame.
     */
    public final void step()
    {
        if(GameBase.canvas.soundOn)
        {
            // A pause from the canvas takes two frames to undo: resumePending sets soundPaused,
            // and the next frame reopens the music and sets needsRedraw, which resumes it straight
            // away.
            if(soundPaused)
            {
                GameCanvas2.music.reopen();
                soundPaused = false;
                needsRedraw = true;
            }
            if(GameBase.canvas.resumePending)
            {
                soundPaused = true;
                GameBase.canvas.resumePending = false;
            }
            if(needsRedraw)
            {
                GameCanvas2.music.resume();
                needsRedraw = false;
            }
            // The exit walk and the quit prompt stop the music on every frame.
            if(state == 33 || state == 52)
                GameCanvas2.music.stop();
        }
        switch(state)
        {
        case 30:
            GameBase.canvas.graphics.setColor(0xffffff);
            GameBase.canvas.graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
            // Cleared first so that only an event found on this frame is handled.
            pendingAction = 0;
            updateFrame();
            followPlayer(player);
            groundMap.draw(cameraX, cameraY, GameBase.canvas);
            drawSceneObjects();
            // Drawn after the objects, so its tiles appear above the player and objects.
            collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            GameBase.canvas.drawSoftKeys(GameText.menuBgA, GameText.menuBgB, GameText.overlayOffsets[currentScene]);
            // Events are handled before the encounter check, so reaching an event cell never
            // starts a battle on the same frame.
            if(pendingAction > 1)
            {
                handleEvent(pendingAction);
                pendingAction = 0;
                break;
            }
            if(encounterCountdown == 0)
            {
                prepareEncounter();
                break;
            }
            menuResult = pollKey();
            if(menuResult != 0)
                switch(menuResult)
                {
                // -7 opens the quit prompt and -6 opens the portrait menu at its first item.
                case -7: 
                    stateTicks = 0;
                    state = 42;
                    break;

                case -6: 
                    subMenu = 0;
                    stateTicks = 0;
                    state = 34;
                    break;
                }
            break;

        // Outcome after a mini game: the map is drawn once, then the success or failure page for
        // the choice opens. startDialog leaves this state immediately.
        case 31:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            if(choiceIndex == 1)
            {
                innStage = !choiceFlags[choiceIndex] ? 4 : 3;
                startDialog(innDialogs[innStage], 9);
                break;
            }
            if(choiceIndex == 0)
            {
                townStage = !choiceFlags[choiceIndex] ? 5 : 4;
                startDialog(mineDialogs[townStage], 8);
                break;
            }
            if(choiceIndex == 2)
            {
                // Bridge success shows page 4; failure shows page 5 when affinity is below 3,
                // otherwise page 6.
                bridgeStage = choiceFlags[choiceIndex] ? 4 : affinity < 3 ? 5 : 6;
                startDialog(bridgeDialogs[bridgeStage], 5);
            }
            break;

        // Reward panel after the outcome dialog. The inn result always shows msgUseA and sets
        // ready; mine and bridge show their message and flag only on success. Confirming gives
        // item 11 for a mine success or item 13 for a bridge success, takes one item 12 on a
        // bridge failure, then returns to walking.
        case 32:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
                GameBase.canvas.drawRegion(GameBase.centerX - 117, GameBase.centerY - 50, 234, 100, 0, 170, panelImage);
            }
            String s = null;
            if(choiceIndex == 1)
            {
                s = GameText.msgUseA;
                player.ready = true;
            } else
            if(choiceIndex == 0)
            {
                if(choiceFlags[choiceIndex])
                {
                    s = GameText.msgUseB;
                    player.locked = true;
                } else
                {
                    s = GameText.msgFail;
                }
            } else
            if(choiceIndex == 2)
                if(choiceFlags[choiceIndex])
                {
                    s = GameText.msgUseC;
                    player.busy = true;
                } else
                {
                    s = GameText.msgFail;
                }
            GameBase.canvas.graphics.setColor(0);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            GameBase.canvas.graphics.drawString(s, GameBase.centerX, GameBase.centerY - 10, 17);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            menuResult = pollKey();
            GameBase.canvas.drawSoftKeys(GameText.panelA, GameText.panelB, GameText.overlayOffsets[currentScene]);
            if(menuResult != 0)
                switch(menuResult)
                {
                case -6: 
                case -5: 
                    if(choiceIndex == 0)
                    {
                        if(choiceFlags[choiceIndex])
                            player.addItem((byte)11, (byte)1);
                    } else
                    if(choiceIndex == 2)
                    {
                        if(choiceFlags[choiceIndex])
                            player.addItem((byte)13, (byte)1);
                        else
                            player.addItem((byte)12, (byte)-1);
                    }
                    stateTicks = 0;
                    state = 30;
                    break;
                }
            break;

        // Exit walk over 9 frames. Tick 0 moves the player back two frames' distance against its
        // facing, ticks 1-4 hold, and ticks 5-8 run the four frames of one step without tile
        // checks. After tick 8, startScene records the target and mapScreen.switchTo is called.
        case 33:
            if(stateTicks == 0)
            {
                player.posX -= GameText.dirDx[player.direction] * player.frameCount * 2;
                player.posY -= GameText.dirDy[player.direction] * player.frameCount * 2;
            } else
            if(stateTicks >= 5)
                updatePlayerMovement(false);
            groundMap.draw(cameraX, cameraY, GameBase.canvas);
            drawSceneObjects();
            collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            GameBase.canvas.drawSoftKeys(null, null, 0xfffe8d);
            if(++stateTicks > 8)
            {
                stateTicks = 0;
                state = 30;
                currentScene = nextScene;
                startScene((byte)currentScene, sceneMode, entryIndex);
                GameBase.canvas.mapScreen.switchTo(this, this);
            }
            break;

        // Portrait menu: the map is redrawn only on the first frame, and the ring and soft keys
        // every frame.
        case 34:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            drawPartyPortraits(subMenu, subMenuIcon, weaponIcon);
            GameBase.canvas.graphics.setColor(0xfffe8d);
            GameBase.canvas.drawSoftKeys(GameText.panelF, GameText.panelC, GameText.overlayOffsets[currentScene]);
            stateTicks++;
            menuResult = pollKey();
            if(menuResult != 0)
                handleSubMenuKey(menuResult);
            break;

        // Dialog state: draws the panel, lets updateDialog run the text, and when it closes
        // chooses the follow-up from the dialog id and quest stages.
        case 35:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            GameBase.canvas.drawRegion(43, 130, 234, 100, 0, 170, panelImage);
            menuResult = pollKey();
            // A closed dialog is routed by its id; each branch either moves to a prompt, panel or
            // message state or returns to the saved state.
            if(updateDialog(menuResult, currentDialog))
            {
                // The first shop dialog (id 1) hands over item 9, the item that opens the world
                // map, and shows msgDefault in state 51, which then returns to walking.
                if(dialogOffset == 1 && villageStage == 0)
                {
                    villageStage = 1;
                    stateTicks = 0;
                    player.addItem((byte)9, (byte)1);
                    GameText.currentMessage = GameText.msgDefault;
                    previousState = 35;
                    state = 51;
                    return;
                }
                // The inn's first talk leads to the yes/no prompt. After the mini-game outcome
                // (page 3 or 4) it goes to the reward panel and idles at stage 1.
                if(dialogOffset == 9 && innStage == 0)
                {
                    choiceIndex = 1;
                    state = 50;
                    return;
                }
                if(dialogOffset == 9 && (innStage == 3 || innStage == 4))
                {
                    stateTicks = 0;
                    state = 32;
                    innStage = 1;
                    return;
                }
                // Mine: stage 2 or 3 leads to the prompt, the outcome pages 4 and 5 lead to the
                // reward panel and the idle stage, and any other page returns to the saved state.
                if(dialogOffset == 8)
                {
                    if(townStage == 2 || townStage == 3)
                    {
                        choiceIndex = 0;
                        state = 50;
                    } else
                    if(townStage == 4 || townStage == 5)
                    {
                        stateTicks = 0;
                        state = 32;
                        townStage = 1;
                        return;
                    } else
                    {
                        state = previousState;
                    }
                } else
                if(dialogOffset == 6)
                {
                    // The first forge dialog ends with msgAlt in state 51 and marks the forge as
                    // done.
                    if(workshopStage == 0)
                    {
                        GameText.currentMessage = GameText.msgAlt;
                        previousState = 35;
                        stateTicks = 0;
                        state = 51;
                        workshopStage = 1;
                        return;
                    }
                    state = previousState;
                } else
                if(dialogOffset == 5)
                {
                    // Bridge: stage 2 leads to the prompt. Success (4) or the higher-affinity
                    // failure (6) goes to the reward panel, and page 5 with affinity below 4 leads
                    // to the prompt again.
                    if(bridgeStage == 2)
                    {
                        choiceIndex = 2;
                        stateTicks = 0;
                        state = 50;
                    } else
                    if(bridgeStage == 4 || bridgeStage == 6)
                    {
                        bridgeStage = 1;
                        stateTicks = 0;
                        state = 32;
                        return;
                    } else
                    if(bridgeStage == 5 && affinity < 4)
                    {
                        choiceIndex = 2;
                        stateTicks = 0;
                        state = 50;
                    } else
                    {
                        state = previousState;
                    }
                } else
                {
                    // Any other dialog returns to the state and tick count that startDialog saved.
                    stateTicks = savedCounter;
                    state = previousState;
                }
            }
            // The arrow alternates between y 200 and 198 as stateTicks toggles between 0 and 1,
            // which also redraws the map every second frame.
            if(dialogActive)
                GameBase.canvas.drawRegion(245, 200 - stateTicks * 2, cursorImage.width, cursorImage.height, 0, 0, cursorImage);
            else
                GameBase.canvas.drawSoftKeys(GameText.panelA, GameText.panelB, GameText.overlayOffsets[currentScene]);
            if(++stateTicks == 2)
                stateTicks = 0;
            // Returning skips the shared tail: the message timer does not count down and lastKey
            // is not cleared while a dialog is open.
            return;

        // Status pages. Without a companion only the player page is shown and -7 goes back.
        // Language 0 shifts the columns 30 px right.
        case 36:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            GameBase.canvas.drawRegion(43, 35, 234, 170, 0, 0, panelImage);
            if(player.vitals == null)
            {
                drawPartyStats(TitleScreen.languageIndex != 0 ? 0 : 30, 0);
            } else
            if(player.vitals.hp > 0)
            {
                // Two arrows, rotated by the MIDP transforms 5 (90 degrees) and 6 (270 degrees),
                // show that -4 and -3 switch pages. With the companion at 0 HP, no page or arrow
                // is drawn, though the keys still switch.
                GameBase.canvas.graphics.drawRegion(cursorImage.image, 0, 0, cursorImage.width, cursorImage.height, 5, GameBase.centerX - 30, 58, 20);
                GameBase.canvas.graphics.drawRegion(cursorImage.image, 0, 0, cursorImage.width, cursorImage.height, 6, GameBase.centerX + 25, 58, 20);
                if(menuCursor == 0)
                    drawPartyStats(TitleScreen.languageIndex != 0 ? 0 : 30, 0);
                else if(menuCursor == 1)
                    drawHeroStats(TitleScreen.languageIndex != 0 ? 0 : 30);
            }
            GameBase.canvas.drawSoftKeys(GameText.panelB, GameText.panelC, GameText.overlayOffsets[currentScene]);
            menuResult = pollKey();
            if(player.vitals == null)
            {
                switch(menuResult)
                {
                case -7: 
                    menuResult = 0;
                    stateTicks = 0;
                    state = 34;
                    break;
                }
                break;
            }
            switch(menuResult)
            {
            case -7: 
                menuResult = 0;
                stateTicks = 0;
                state = 34;
                break;

            case -4:
                menuCursor = ++menuCursor <= 1 ? menuCursor : 0;
                break;

            case -3:
                menuCursor = --menuCursor >= 0 ? menuCursor : 1;
                break;
            }
            break;

        // World map opened by item 9: finds the point under the cursor, draws the map, the current
        // scene's ring and the cursor, shows the point's name, and moves the cursor while a key is
        // held.
        case 37:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            // Finds the first point, scene 9's empty list excluded, whose 20x20 box strictly
            // contains the cursor.
            for(int i = 0; i < mapPoints.length - 1; i++)
            {
                if(cursorX <= mapPoints[i][0][0] - 10 || cursorX >= mapPoints[i][0][0] + 10 || cursorY <= mapPoints[i][0][1] - 10 || cursorY >= mapPoints[i][0][1] + 10)
                    continue;
                selectedPoint = i;
                break;
            }

            GameBase.canvas.drawRegion((GameBase.screenWidth - mapBackground.width) / 2, (GameBase.screenHeight - mapBackground.height) / 2, mapBackground.width, mapBackground.height, 0, 0, mapBackground);
            // The ring marks the current scene's point, drawn 5 px up and left of it.
            GameBase.canvas.drawRegion((GameBase.screenWidth - mapBackground.width) / 2 + mapPoints[currentScene][0][0] - 5, (GameBase.screenHeight - mapBackground.height) / 2 + mapPoints[currentScene][0][1] - 5, selectionRing.width, selectionRing.height, 0, 0, selectionRing);
            GameBase.canvas.drawRegion((GameBase.screenWidth - mapBackground.width) / 2 + cursorX, (GameBase.screenHeight - mapBackground.height) / 2 + cursorY, cursorImage.width, cursorImage.height, 0, 0, cursorImage);
            if(cursorX > mapPoints[selectedPoint][0][0] - 10 && cursorX < mapPoints[selectedPoint][0][0] + 10 && cursorY > mapPoints[selectedPoint][0][1] - 10 && cursorY < mapPoints[selectedPoint][0][1] + 10)
            {
                locationName = GameText.locationNames[selectedPoint];
                GameBase.canvas.graphics.setClip(GameBase.centerX - 95, GameBase.centerY - 55, 115, 19);
                // Font.getFont(0, 0, 8) is the system face, plain style, small size.
                GameBase.canvas.graphics.setFont(Font.getFont(0, 0, 8));
                GameBase.canvas.graphics.setColor(0x673e3d);
                if(GameCanvas2.font.stringWidth(locationName) <= 110)
                    GameBase.canvas.graphics.drawString(locationName.toString(), GameBase.centerX - 95, GameBase.centerY - 55, 20);
                else
                {
                    GameBase.canvas.graphics.drawString(locationName.toString(), GameBase.centerX + 25 - textScroll * 2, GameBase.centerY - 55, 20);
                    if(GameBase.centerX + 25 - textScroll * 2 < 115 + GameCanvas2.font.stringWidth(locationName) / 2)
                        textScroll = 0;
                }
                GameBase.canvas.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
            }
            GameBase.canvas.drawSoftKeys(GameText.panelB, GameText.panelC, GameText.overlayOffsets[currentScene]);
            // Movement repeats 2 px per frame while the key is held and stops at the map image's
            // edges; -7 closes the map.
            if(cursorHeld)
                switch(heldKey)
                {
                case -7: 
                    stateTicks = 0;
                    state = 30;
                    break;

                case -4:
                    if(cursorX < mapBackground.width)
                        cursorX += 2;
                    break;

                case -3:
                    if(cursorX > 0)
                        cursorX -= 2;
                    break;

                case -2:
                    if(cursorY < mapBackground.height)
                        cursorY += 2;
                    break;

                case -1:
                    if(cursorY > 0)
                        cursorY -= 2;
                    break;
                }
            break;

        // Shrine cut-in: black over the left half with an NPC frame and the loader's NPC on top.
        // It returns to the saved state after 41 frames, since stateTicks must pass 40.
        case 38:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            GameBase.canvas.graphics.setColor(0);
            GameBase.canvas.graphics.fillRect(0, 0, GameBase.centerX, GameBase.screenHeight);
            // Frame 8, the last of the NPC sheet's nine, centred in a 60 px wide strip.
            GameBase.canvas.drawRegion((60 - fadeSprite.width / 9) / 2, (GameBase.centerY - fadeSprite.height) / 2, fadeSprite.width / 9, fadeSprite.height, fadeSprite.width / 9 * 8, 0, fadeSprite);
            sceneObjects.placeNpc(0, GameBase.centerY);
            stateTicks++;
            if(stateTicks > 40)
            {
                stateTicks = savedCounter;
                state = previousState;
            }
            break;

        // Item list. An empty inventory shows a message until confirmed; otherwise the list, the
        // selected name and, above three items, a scroll marker are drawn, and confirming uses the
        // item.
        case 39:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            if(player.itemCount <= 0)
            {
                GameBase.canvas.drawRegion(43, GameBase.centerY - 50, 234, 100, 0, 170, panelImage);
                GameBase.canvas.graphics.setColor(0x673e3d);
                GameBase.canvas.graphics.drawString(GameText.msgNoItems, GameBase.centerX, GameBase.centerY, 17);
                menuResult = pollKey();
                GameBase.canvas.drawSoftKeys(GameText.panelA, GameText.panelB, GameText.overlayOffsets[currentScene]);
                switch(menuResult)
                {
                case -6: 
                case -5: 
                    stateTicks = 0;
                    state = 34;
                    break;
                }
                return;
            }
            GameBase.canvas.drawSoftKeys(GameText.panelF, GameText.panelC, GameText.overlayOffsets[currentScene]);
            GameBase.canvas.drawRegion(43, 35, 234, 170, 0, 0, panelImage);
            FightScreen.drawItemList(selectedItem, player, Player2.itemUnlocked, itemIcons);
            GameBase.graphics.setColor(0xbeb88d);
            GameBase.graphics.drawLine(GameBase.centerX - 40, 155, GameBase.centerX + 40, 155);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            GameBase.canvas.graphics.setColor(0);
            // Names wider than 175 px scroll left 2 px a frame inside a clip, and restart once
            // shifted by their width plus 100.
            if(GameCanvas2.font.stringWidth(GameText.itemNames[player.getItemId(selectedItem)]) > 175)
            {
                stateTicks++;
                if(stateTicks * 2 > GameCanvas2.font.stringWidth(GameText.itemNames[player.getItemId(selectedItem)]) + 100)
                    stateTicks = 0;
                GameBase.canvas.graphics.setClip(GameBase.centerX - FightScreen.dialogRightX / 2 - 35, 160, 175, 22);
                GameBase.canvas.graphics.drawString(GameText.itemNames[player.getItemId(selectedItem)], FightScreen.listTextX - 50 - stateTicks * 2, 160, 20);
                GameBase.canvas.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
            } else
            {
                GameBase.canvas.graphics.drawString(GameText.itemNames[player.getItemId(selectedItem)], GameBase.centerX, 160, 17);
            }
            // The marker moves in tenths to keep integer precision. Example with item 2 of 5, a 60
            // px bar and a 10 px ball: (20/5)*(60+5)/10 = 26 px below the base.
            if(player.itemCount > 3)
            {
                GameBase.canvas.drawRegion(FightScreen.listTextX - 5, FightScreen.scrollBarY, highlightSprite.width, highlightSprite.height, 0, 0, highlightSprite);
                GameBase.canvas.drawRegion(FightScreen.scrollBallX - arrowSprite.width / 2, (FightScreen.scrollBallY - arrowSprite.height / 2) + ((selectedItem * 10) / player.itemCount * (highlightSprite.height + arrowSprite.height / 2)) / 10, arrowSprite.width, arrowSprite.height, 0, 0, arrowSprite);
            }
            menuResult = pollKey();
            if(menuResult != 0)
                switch(menuResult)
                {
                case -7: 
                    stateTicks = 0;
                    state = 34;
                    break;

                case -1:
                    if(player.itemCount <= 0)
                        break;
                    stateTicks = 0;
                    selectedItem--;
                    if(selectedItem < 0)
                        selectedItem = (byte)(player.itemCount - 1);
                    break;

                case -2:
                    if(player.itemCount <= 0)
                        break;
                    stateTicks = 0;
                    selectedItem++;
                    if(selectedItem >= player.itemCount)
                        selectedItem = 0;
                    break;

                case -6: 
                case -5: 
                    if(player.itemCount <= 0)
                    {
                        stateTicks = 0;
                        state = 34;
                        break;
                    }
                    byte itemId = ((Byte)player.itemIds.elementAt(selectedItem)).byteValue();
                    // Locked items do nothing; setScreen locks items 6 to 8 when there is no
                    // companion.
                    if(!Player2.itemUnlocked[itemId])
                        return;
                    // Ids 0-1 heal by itemValue, 2 restores full HP, 3-4 add MP by itemValue, 5
                    // adds the level's maximum MP, and 6-8 heal the companion.
                    if(itemId < 2)
                        player.heal(Player2.itemValue[itemId]);
                    else
                    if(itemId == 2)
                        player.hp = Player2.maxHpByLevel[player.getLevelIndex()];
                    else
                    if(itemId < 5)
                        player.addMp(Player2.itemValue[itemId]);
                    else
                    if(itemId == 5)
                        player.addMp(Player2.maxMpByLevel[player.getLevelIndex()]);
                    else
                    if(itemId <= 8 && Player2.hasCompanion)
                        player.vitals.heal(Player2.itemValue[itemId]);
                    // Items up to 8 are consumed. The name is read before addItem(-1), which may
                    // remove the entry.
                    if(itemId <= 8)
                    {
                        stateTicks = 0;
                        GameText.currentMessage = GameText.itemNames[player.getItemId(selectedItem)];
                        previousState = state;
                        state = 51;
                        player.addItem(itemId, (byte)-1);
                    } else
                    if(itemId == 9 && mapPoints[currentScene].length > 0)
                    {
                        // Item 9 opens the world map at the current scene's point and is not
                        // consumed. Scene 9 has no point, so there, as for ids above 9, nothing
                        // happens.
                        selectedPoint = currentScene;
                        cursorX = mapPoints[selectedPoint][0][0];
                        cursorY = mapPoints[selectedPoint][0][1];
                        savedCounter = stateTicks;
                        previousState = state;
                        stateTicks = 0;
                        state = 37;
                        cursorHeld = false;
                    }
                    break;
                }
            break;

        // Skill list with five fixed rows. Up and down wrap between 0 and 4, -7 goes back, and
        // descriptions wider than 160 px scroll like item names.
        case 40:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            GameBase.canvas.drawRegion(43, 35, 234, 170, 0, 0, panelImage);
            FightScreen.drawSkillList(selectedItem, player.skillUnlocked, itemIcons);
            GameBase.canvas.drawRegion(FightScreen.listTextX - 5, FightScreen.scrollBarY, highlightSprite.width, highlightSprite.height, 0, 0, highlightSprite);
            // The ball position uses the same tenths arithmetic as the item list, but divides by
            // GameText.menuRowCount.
            GameBase.canvas.drawRegion(FightScreen.scrollBallX - arrowSprite.width / 2, (FightScreen.scrollBallY - arrowSprite.height / 2) + ((selectedItem * 10) / GameText.menuRowCount * (highlightSprite.height + arrowSprite.height / 2)) / 10, arrowSprite.width, arrowSprite.height, 0, 0, arrowSprite);
            GameBase.graphics.setColor(0xbeb88d);
            GameBase.graphics.drawLine(GameBase.centerX - 40, 155, GameBase.centerX + 40, 155);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            GameBase.canvas.graphics.setColor(0);
            if(GameCanvas2.font.stringWidth(GameText.itemDescs[selectedItem]) > 160)
            {
                stateTicks++;
                if(stateTicks * 2 > GameCanvas2.font.stringWidth(GameText.itemDescs[selectedItem]) + 100)
                    stateTicks = 0;
                GameBase.canvas.graphics.setClip(GameBase.centerX - FightScreen.dialogRightX / 2 - 35, 160, 175, 22);
                GameBase.canvas.graphics.drawString(GameText.itemDescs[selectedItem], FightScreen.listTextX - 50 - stateTicks * 2, 160, 20);
                GameBase.canvas.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
            } else
            {
                GameBase.canvas.graphics.drawString(GameText.itemDescs[selectedItem], GameBase.centerX, 160, 17);
            }
            GameBase.canvas.drawSoftKeys(GameText.panelB, GameText.panelC, GameText.overlayOffsets[currentScene]);
            menuResult = pollKey();
            if(menuResult != 0)
                switch(menuResult)
                {
                case -7: 
                    stateTicks = 0;
                    state = 34;
                    break;

                case -1:
                    stateTicks = 0;
                    selectedItem--;
                    if(selectedItem < 0)
                        selectedItem = 4;
                    break;

                case -2:
                    stateTicks = 0;
                    selectedItem++;
                    if(selectedItem >= 5)
                        selectedItem = 0;
                    break;
                }
            break;

        // Save slots: three rows with the stored level or an empty label. Up and down wrap,
        // confirm saves, and the soft keys depend on whether the menu came from the quit prompt.
        case 41:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            GameBase.canvas.drawRegion(43, 35, 234, 170, 0, 0, panelImage);
            GameBase.canvas.graphics.setColor(0);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            GameBase.canvas.graphics.drawString(GameText.titleSave, GameBase.centerX, 75, 33);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            GameBase.canvas.graphics.setColor(0xbeb88d);
            GameBase.canvas.graphics.drawLine(GameBase.centerX - 40, 80, GameBase.centerX + 40, 80);
            for(int i = 0; i < 3; i++)
            {
                if(i == selectedItem)
                    GameBase.canvas.graphics.setColor(0xff0000);
                else
                    GameBase.canvas.graphics.setColor(0);
                GameBase.canvas.graphics.drawString((new StringBuffer()).append(GameText.saveSlotPrefix).append(i + 1).toString(), GameBase.centerX - 15, 90 + i * 25, 24);
                // savedLevels of 0 means an empty slot; otherwise the saved player level is shown.
                if(TitleScreen.savedLevels[i] == 0)
                    GameBase.canvas.graphics.drawString(GameText.saveEmpty, GameBase.centerX + 7, 90 + i * 25, 20);
                else
                    GameBase.canvas.graphics.drawString((new StringBuffer()).append(TitleScreen.savedLevels[i]).append(GameText.saveSuffix).toString(), GameBase.centerX + 7, 90 + i * 25, 20);
            }

            GameBase.canvas.drawRegion(FightScreen.listTextX - 5, FightScreen.scrollBarY + 20, highlightSprite.width, highlightSprite.height, 0, 0, highlightSprite);
            // Ball offset for slot n is ((n*10)/3 * (bar+ball/2+10))/10; with a 60 px bar and a 10
            // px ball, slot 1 lands 3*75/10 = 22 px down.
            GameBase.canvas.drawRegion(FightScreen.scrollBallX - arrowSprite.width / 2, (20 + FightScreen.scrollBallY) - arrowSprite.height / 2 + ((selectedItem * 10) / 3 * (highlightSprite.height + arrowSprite.height / 2 + 10)) / 10, arrowSprite.width, arrowSprite.height, 0, 0, arrowSprite);
            if(returnState == 52)
                GameBase.canvas.drawSoftKeys(GameText.panelE, GameText.panelD, GameText.overlayOffsets[currentScene]);
            else
                GameBase.canvas.drawSoftKeys(GameText.panelE, GameText.panelC, GameText.overlayOffsets[currentScene]);
            menuResult = pollKey();
            if(menuResult != 0)
                switch(menuResult)
                {
                case -1: 
                    stateTicks = 0;
                    selectedItem--;
                    if(selectedItem < 0)
                        selectedItem = 2;
                    break;

                case -2: 
                    stateTicks = 0;
                    selectedItem++;
                    if(selectedItem >= 3)
                        selectedItem = 0;
                    break;

                case -6: 
                case -5: 
                    // Saves first. From the quit prompt the game then goes to the title whatever
                    // the result; otherwise it returns to walking with a banner for the result
                    // code.
                    int result = saveGame(selectedItem);
                    if(returnState == 52)
                    {
                        GameBase.canvas.titleScreen.enterMenu((byte)0);
                        GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.titleScreen);
                        returnState = -1;
                        return;
                    }
                    stateTicks = 0;
                    state = 30;
                    switch(result)
                    {
                    case 0:
                        showMessage(GameText.msgResult4, 12);
                        break;

                    case -4: 
                        showMessage(GameText.msgResult1, 12);
                        break;

                    case -1: 
                    case -2: 
                        showMessage(GameText.msgResult3, 12);
                        break;

                    case -3: 
                        showMessage(GameText.msgResult2, 12);
                        break;
                    }
                    break;

                case -7: 
                    if(returnState == 52)
                    {
                        GameBase.canvas.titleScreen.enterMenu((byte)0);
                        GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.titleScreen);
                        returnState = -1;
                        break;
                    }
                    stateTicks = 0;
                    state = 34;
                    break;
                }
            break;

        // Quit prompt: drawn once. -6 or -5 moves to the save-before-quit question (52) and -7
        // returns to walking.
        case 42:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
                GameBase.canvas.drawRegion(GameBase.centerX - 117, GameBase.centerY - 50, 234, 100, 0, 170, panelImage);
                GameBase.canvas.graphics.setColor(0);
                GameBase.canvas.graphics.setFont(GameCanvas2.font);
                GameBase.canvas.graphics.drawString(GameText.titleLoading, GameBase.centerX, GameBase.centerY - 6, 17);
                GameBase.canvas.graphics.setFont(GameCanvas2.font);
                GameBase.canvas.drawSoftKeys(GameText.panelA, GameText.panelC, GameText.overlayOffsets[currentScene]);
            }
            stateTicks++;
            menuResult = pollKey();
            if(menuResult != 0)
            {
                if(menuResult == -6 || menuResult == -5)
                {
                    stateTicks = 0;
                    state = 52;
                } else
                if(menuResult == -7)
                {
                    stateTicks = 0;
                    state = 30;
                }
            }
            break;

        // Battle hand-off: draws once, then starts the fight with the rolled slots as soon as no
        // message is counting down, and switches to the fight screen.
        case 43:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
                GameBase.canvas.drawSoftKeys(null, null, 0xfffe8d);
            }
            stateTicks++;
            if(messageTimer <= 0)
            {
                GameBase.canvas.fightScreen.start((byte)currentScene, player, enemyIds, itemDrops, encounterType, extraDrops, sceneObjects);
                encounterType = 0;
                GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.fightScreen);
            }
            break;

        // Ending credits, reached from setScreen when progress is 9.
        case 45:
            // Ending: black bars close in, then the credit lines scroll upwards
            int barStep = (GameBase.screenHeight - 60) / 16;
            // Example with a 240 px high screen: barStep = 180/16 = 11, so the bars grow 11 px a
            // frame for ticks 0-6 and stay at 88 px from tick 7.
            int barHeight = barStep * 8;
            groundMap.draw(cameraX, cameraY, GameBase.canvas);
            drawSceneObjects();
            collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            if(stateTicks >= 7)
            {
                GameBase.canvas.graphics.setColor(0);
                GameBase.canvas.graphics.fillRect(0, 0, GameBase.screenWidth, barHeight);
                GameBase.canvas.graphics.fillRect(0, GameBase.screenHeight - barHeight, GameBase.screenWidth, barHeight);
                GameBase.canvas.graphics.setClip(0, barHeight, GameBase.screenWidth, GameBase.screenHeight - 120);
                GameBase.canvas.graphics.setFont(Font.getFont(0, 0, 8));
                // Line n sits at y = screenHeight-60-stateTicks+20*(n-1) and is drawn twice,
                // offset 1 px, for a shadow. The loop stops at the first line still below
                // screenHeight-60, and lines above y 20 are skipped.
                for(int line = 1; line < creditLines[1].length; line++)
                {
                    if(GameBase.screenHeight - 60 - stateTicks + 20 * line >= 40)
                    {
                        if(GameBase.screenHeight - 60 - stateTicks + 20 * (line - 1) > GameBase.screenHeight - 60)
                            break;
                        GameBase.canvas.graphics.setColor(0);
                        GameBase.canvas.graphics.drawString(creditLines[1][line], 43, GameBase.screenHeight - 60 - stateTicks + 20 * (line - 1), 20);
                        GameBase.canvas.graphics.setColor(0xffc23e);
                        GameBase.canvas.graphics.drawString(creditLines[1][line], 42, GameBase.screenHeight - 60 - stateTicks + 20 * (line - 1) + 1, 20);
                    }
                }

                GameBase.canvas.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
            } else
            {
                GameBase.canvas.graphics.setColor(0);
                GameBase.canvas.graphics.fillRect(0, 0, GameBase.screenWidth, stateTicks * barStep);
                GameBase.canvas.graphics.setColor(0);
                GameBase.canvas.graphics.fillRect(0, GameBase.screenHeight - stateTicks * barStep, GameBase.screenWidth, stateTicks * barStep);
            }
            menuResult = pollKey();
            // stateTicks counts only until the last line reaches screenHeight-60. With
            // creditLines[1] of 11 entries that takes 200 frames; after that the scroll stops and
            // -7 leads to the title.
            if(GameBase.screenHeight - 60 - stateTicks + 20 * (creditLines[1].length - 1) > GameBase.screenHeight - 60)
            {
                GameBase.canvas.drawSoftKeys(null, null, 0xfffe8d);
                stateTicks++;
                break;
            }
            GameBase.canvas.graphics.setColor(0xfffe8d);
            GameBase.canvas.graphics.setFont(Font.getFont(0, 0, 8));
            GameBase.canvas.drawSoftKeys(null, GameText.menuBgB, 0xfffe8d);
            if(menuResult == -7)
            {
                GameBase.canvas.titleScreen.enterMenu((byte)0);
                GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.titleScreen);
                return;
            }
            break;

        // Result screen: black background, the result image at (10,60) and the wrapped lines drawn
        // at x 170 with anchor 36 (bottom-left).
        case 46:
            resultImage.load(resultImagePaths[resultIndex]);
            GameBase.canvas.graphics.setColor(0);
            GameBase.canvas.graphics.fillRect(0, 0, GameBase.screenWidth, GameBase.screenHeight);
            GameBase.canvas.drawRegion(10, 60, resultImage.width, resultImage.height, 0, 0, resultImage);
            GameBase.canvas.graphics.setColor(0xffffff);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            // Text taller than the image plus 30 px scrolls up 1 px a frame and leaves for the
            // title once it has moved past its height plus 30. Shorter text stays still. Any key
            // leaves at once.
            if(resultLines[resultIndex].length * (GameCanvas2.font.getHeight() + 2) > resultImage.height + 30)
            {
                if(stateTicks * 1 > resultLines[resultIndex].length * (GameCanvas2.font.getHeight() + 2) + 30)
                {
                    GameBase.canvas.titleScreen.enterMenu((byte)0);
                    GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.titleScreen);
                }
                GameBase.canvas.graphics.setClip(170, 60, GameBase.screenWidth - 170, resultImage.height + 30);
                for(int i = 0; i < resultLines[resultIndex].length; i++)
                    GameBase.canvas.graphics.drawString(resultLines[resultIndex][i], 170, 60 + resultImage.height - 20 + i * (GameCanvas2.font.getHeight() + 2) - stateTicks * 1, 36);

                GameBase.canvas.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
            } else
            {
                for(int i = 0; i < resultLines[resultIndex].length; i++)
                    GameBase.canvas.graphics.drawString(resultLines[resultIndex][i], 170, 60 + i * (GameCanvas2.font.getHeight() + 2), 36);

            }
            stateTicks++;
            menuResult = pollKey();
            if(menuResult != 0)
            {
                GameCanvas2.music.stop();
                GameBase.canvas.titleScreen.enterMenu((byte)0);
                GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.titleScreen);
            }
            break;

        // Yes/no prompt for an offer. Accepting sets the stage, sometimes with a dialog that comes
        // back here, and the check at the top then starts the mini game.
        case 50:
            try
            {
                // Example for the inn: yes sets stage 2, shows page 2 and drops to stage 1. When
                // that dialog closes, state 35 returns here, innStage is 1, and the mini game
                // starts with the position saved for sceneMode 4.
                if(choiceIndex == 1 && innStage == 1 || choiceIndex == 0 && townStage == 3 || choiceIndex == 2 && bridgeStage == 3 && affinity < 4)
                {
                    GameBase.canvas.miniGame.startGame((byte)currentScene, (byte)choiceIndex, (byte)TitleScreen.languageIndex);
                    savedX = player.posX;
                    savedY = player.posY;
                    savedFacing = player.direction;
                    GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.miniGame);
                }
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
                GameBase.canvas.drawRegion(GameBase.centerX - 117, GameBase.centerY - 50, 234, 100, 0, 170, panelImage);
                GameBase.canvas.graphics.setColor(0);
                GameBase.canvas.graphics.setFont(GameCanvas2.font);
                GameBase.canvas.graphics.drawString(GameText.titleConfirm, GameBase.centerX, GameBase.centerY - 20, 17);
                if(menuChoice == 0)
                {
                    GameBase.canvas.graphics.setColor(0xb51100);
                    GameBase.canvas.graphics.drawString(GameText.labelYes, GameBase.centerX - 10, GameBase.centerY, 24);
                    GameBase.canvas.graphics.setColor(0);
                } else
                {
                    GameBase.canvas.graphics.setColor(0);
                    GameBase.canvas.graphics.drawString(GameText.labelYes, GameBase.centerX - 10, GameBase.centerY, 24);
                    GameBase.canvas.graphics.setColor(0xb51100);
                }
                GameBase.canvas.graphics.drawString(GameText.labelNo, GameBase.centerX + 10, GameBase.centerY, 20);
                GameBase.canvas.drawSoftKeys(GameText.panelA, GameText.panelB, GameText.overlayOffsets[currentScene]);
                menuResult = pollKey();
                if(menuResult != 0)
                    switch(menuResult)
                    {
                    case -6: 
                    case -5: 
                        if(menuChoice == 0)
                        {
                            // The inn shows page 2, but the stage is left at 1 so the check above
                            // matches once the dialog returns here.
                            if(choiceIndex == 1)
                            {
                                innStage = 2;
                                startDialog(innDialogs[innStage], 9);
                                innStage = 1;
                                break;
                            }
                            if(choiceIndex == 0)
                            {
                                townStage = 3;
                                startDialog(mineDialogs[townStage], 8);
                                break;
                            }
                            // With affinity 0 the bridge shows page 3 first; otherwise stage 3
                            // starts the mini game on the next frame.
                            if(choiceIndex == 2)
                                if(affinity == 0)
                                {
                                    bridgeStage = 3;
                                    startDialog(bridgeDialogs[bridgeStage], 5);
                                    break;
                                } else
                                {
                                    bridgeStage = 3;
                                }
                        } else
                        {
                            stateTicks = 0;
                            state = 30;
                        }
                        break;

                    case -4:
                        menuChoice = ++menuChoice <= 1 ? menuChoice : 0;
                        break;

                    case -3:
                        menuChoice = --menuChoice >= 0 ? menuChoice : 1;
                        break;
                    }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;

        // Message panel for GameText.currentMessage. Confirming returns to walking after a dialog
        // reward, or to the item list after using an item.
        case 51:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
                GameBase.canvas.drawRegion(GameBase.centerX - 117, GameBase.centerY - 50, 234, 100, 0, 170, panelImage);
            }
            GameBase.canvas.graphics.setColor(0);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            GameBase.canvas.graphics.drawString(GameText.currentMessage, GameBase.centerX, GameBase.centerY - 10, 17);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            GameBase.canvas.drawSoftKeys(GameText.panelA, GameText.panelB, GameText.overlayOffsets[currentScene]);
            menuResult = pollKey();
            if(menuResult != 0)
                switch(menuResult)
                {
                case -6: 
                case -5: 
                    if(previousState == 35)
                    {
                        stateTicks = 0;
                        state = 30;
                    } else
                    {
                        stateTicks = 0;
                        state = 39;
                    }
                    // A consumed item can shrink the list, so the cursor goes back to 0 if it now
                    // points past the end.
                    if(selectedItem >= player.itemIds.size())
                        selectedItem = 0;
                    break;
                }
            break;

        // Save-before-quit question: yes opens the save slots with returnState 52, no stops the
        // music and goes to the title.
        case 52:
            if(stateTicks == 0)
            {
                groundMap.draw(cameraX, cameraY, GameBase.canvas);
                drawSceneObjects();
                collisionMap.draw(cameraX - 16, cameraY - 16, GameBase.canvas);
            }
            GameBase.canvas.drawRegion(GameBase.centerX - 117, GameBase.centerY - 50, 234, 100, 0, 170, panelImage);
            GameBase.canvas.graphics.setColor(0);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            GameBase.canvas.graphics.drawString(GameText.titleSelect, GameBase.centerX + 5, GameBase.centerY - 20, 17);
            if(saveOption == 0)
            {
                GameBase.canvas.graphics.setColor(0xb51100);
                GameBase.canvas.graphics.drawString(GameText.labelYes, GameBase.centerX - 10, GameBase.centerY, 24);
                GameBase.canvas.graphics.setColor(0);
            } else
            {
                GameBase.canvas.graphics.setColor(0);
                GameBase.canvas.graphics.drawString(GameText.labelYes, GameBase.centerX - 10, GameBase.centerY, 24);
                GameBase.canvas.graphics.setColor(0xb51100);
            }
            GameBase.canvas.graphics.drawString(GameText.labelNo, GameBase.centerX + 10, GameBase.centerY, 20);
            menuResult = pollKey();
            GameBase.canvas.drawSoftKeys(GameText.panelA, GameText.panelB, GameText.overlayOffsets[currentScene]);
            if(menuResult != 0)
                switch(menuResult)
                {
                case -6: 
                case -5: 
                    // returnState 52 makes the save menu leave for the title after saving or
                    // backing out.
                    if(saveOption == 0)
                    {
                        stateTicks = 0;
                        returnState = 52;
                        state = 41;
                        stateTicks = 0;
                        saveOption = 0;
                    } else
                    {
                        GameCanvas2.music.stop();
                        GameBase.canvas.titleScreen.enterMenu((byte)0);
                        GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.titleScreen);
                    }
                    break;

                case -4:
                    saveOption = ++saveOption <= 1 ? saveOption : 0;
                    break;

                case -3:
                    saveOption = --saveOption >= 0 ? saveOption : 1;
                    break;
                }
            break;
        }
        // Shared tail, reached by every state that does not return early.
        FightScreen.updateBanner();
        FightScreen.drawBanner(GameBase.canvas);
        if(messageTimer > 0)
        {
            // Long messages stretch the frame by repeating its middle part
            if(GameCanvas2.font.stringWidth(messageBuffer.toString()) > messageFrame.width - 20)
            {
                // Pieces: the left 40 px, the 60 px middle (source x 40) twice, then the right
                // part from source x 100. The total width is the frame width plus 60, starting 20
                // px left of the text.
                GameBase.canvas.drawRegion(GameBase.centerX - GameCanvas2.font.stringWidth(messageBuffer.toString()) / 2 - 20, FightScreen.tipY, 40, messageFrame.height, 0, 0, messageFrame);
                GameBase.canvas.drawRegion(GameBase.centerX - GameCanvas2.font.stringWidth(messageBuffer.toString()) / 2 - 20 + 40, FightScreen.tipY, 60, messageFrame.height, 40, 0, messageFrame);
                GameBase.canvas.drawRegion(GameBase.centerX - GameCanvas2.font.stringWidth(messageBuffer.toString()) / 2 - 20 + 100, FightScreen.tipY, 60, messageFrame.height, 40, 0, messageFrame);
                GameBase.canvas.drawRegion(GameBase.centerX - GameCanvas2.font.stringWidth(messageBuffer.toString()) / 2 - 20 + 160, FightScreen.tipY, messageFrame.width - 100, messageFrame.height, 100, 0, messageFrame);
            } else
            {
                GameBase.canvas.drawRegion(GameBase.centerX - messageFrame.width / 2, FightScreen.tipY, messageFrame.width, messageFrame.height, 0, 0, messageFrame);
            }
            GameBase.canvas.graphics.setColor(0xffffff);
            GameBase.canvas.graphics.setFont(GameCanvas2.font);
            GameBase.canvas.graphics.drawString(messageBuffer.toString(), GameBase.centerX, FightScreen.tipY + 10, 17);
            messageTimer--;
        } else
        if(messageTimer < 0)
            messageTimer = (byte)-messageTimer;
        // Cleared after every completed frame so a key is handled only once.
        GameBase.lastKey = 0;
    }

    /**
     * Turns the requested input into player state each walking frame, with state 0 standing and 1
     * walking. A request starts a step. Releasing the key stops the player only at frame 0, so a
     * step already under way finishes first. The returned event id becomes pendingAction.
     */
    private void updateFrame()
    {
        // The player may only turn while standing or at the start of a step
        boolean canTurn = player.state == 0 || player.state == 1 && player.frame == 0;
        if(canTurn && playerFacing != player.direction)
            player.direction = (byte)playerFacing;
        if(player.state == 0 && stepRequested)
        {
            player.frame = 0;
            player.state = 1;
        }
        if(player.state == 1)
        {
            if(!stepRequested && player.frame == 0)
            {
                player.state = 0;
                return;
            }
            pendingAction = updatePlayerMovement(true);
        }
    }

}
