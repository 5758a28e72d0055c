/*
 * Runs the game's front end as one state machine: step() draws and handles input for the current
 * screenState. The flow goes from the hero intro (7) to language choice (2), then the blinking
 * press-any-key cover (8), then the main menu (3). From the menu it branches to help (4),
 * save-slot loading (5), the opening story (6) or the about panel (9). start() enters state 7 and
 * queues only the language image; after a language is chosen the menu image set is queued, and
 * setScreen pulls those images and builds the localized help and story text. keyPressed only
 * records a code, which step polls and clears each frame, and the three save-slot levels are read
 * into a static array when the object is built.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TitleScreen extends GameBase {

    /**
     * Three story pictures, indexed by cursor in state 6; cursor also indexes contentPages, so the
     * story table needs at least as many pages.
     */
    private static final String[] BEGIN_IMAGE_FILES = {"/Begin1.png", "/Begin2.png", "/Begin3.png"};
    /**
     * Only the length is used, as the wrap limit for languageIndex during selection, which keeps
     * that index in 0 to 2.
     */
    private static final String[] LANGUAGE_LABELS = {"English", "简体中文", "繁体中文"};

    /**
     * Number of main-menu items; menuCursor wraps within it and the menu label image is cut into
     * this many equal strips.
     */
    private static final int MAIN_MENU_COUNT = 6;
    /**
     * Lines shown per help page; helpPageMax is reset to 0 or moved by this amount, so it stays a
     * multiple of it.
     */
    private static final int HELP_PAGE_SIZE = 5;

    /**
     * Chosen language: 0 selects the English files and plain wrapping, 1 and 2 select the CN and
     * TW sets; being static, the choice outlives this screen object.
     */
    public static int languageIndex = 0;
    /**
     * Level byte read from each of three record stores; 0 shows the slot as empty and blocks
     * loading it.
     */
    static byte[] savedLevels = new byte[3];

    String[] coverFiles;
    SpriteLoader scene;
    /**
     * Index of the first help line on the current page within helpContent[helpTopic]: 0, 5, 10 and
     * so on.
     */
    int helpPageMax;
    /**
     * Page number, counted from 0 across all topics, at which each topic begins; used only for the
     * page counter.
     */
    int[] helpTopicPageStart;
    /**
     * Total help pages summed in setScreen; the right side of the page counter.
     */
    int helpPageSpan;
    /**
     * Scratch value in setScreen: the page count of the topic just measured, added to its start to
     * give the next topic's start.
     */
    int helpRowsPerTopic;
    int menuCount;
    /**
     * Wrapped opening-story lines, one page per story picture, indexed [cursor][line].
     */
    String[][] contentPages;
    String[] languageLabels;
    /**
     * Wrapped help text indexed [topic][line]; null after refresh until setScreen rebuilds it.
     */
    String[][] helpContent;
    /**
     * Set when a language is confirmed; it stops input and switches the language screen to its
     * exit slide.
     */
    boolean listViewHeld;
    /**
     * Language-screen frame counter; row x positions there are this value times 40 pixels.
     */
    int logoAnimFrame;
    /**
     * Per-row count of steps a language row has moved right during the exit slide, 40 pixels each.
     */
    int[] optionOffsets;
    /**
     * Entry start x for each language row; the 150-pixel spacing staggers their arrival at the
     * centre.
     */
    int[] optionStartX;
    /**
     * Exit thresholds: row r starts leaving once logoAnimFrame*40 passes optionEndX[r], so rows
     * leave one after another.
     */
    int[] optionEndX;
    int[] optionRowY;
    /**
     * Current opening-story page, 0 to 2, shared by coverFiles and contentPages.
     */
    int cursor;
    /**
     * Main-menu item, 0 to menuCount-1; it survives the sub-screens, so enterMenu can return to
     * the same item.
     */
    private byte menuCursor;
    /**
     * Shared index: help topic in state 4 and save slot 0 to 2 in state 5; it is reset to 0
     * whenever a menu item is confirmed.
     */
    private byte helpTopic;

    private LoadedImage imgBegin;
    private LoadedImage imgCover;
    private LoadedImage imgFrame;
    private LoadedImage imgMenu;
    private LoadedImage imgMenuIcon;
    private LoadedImage imgScrollBar_h;
    private LoadedImage imgSplash;
    private LoadedImage imgThumb;
    private LoadedImage imgUI;
    private LoadedImage imgLanguage = null;

    /**
     * Sets defaults, reads the three save slots from record storage, and creates a placeholder
     * SpriteLoader that start replaces.
     */
    public TitleScreen() {
        this.imgCover = null;
        this.imgUI = null;
        this.imgThumb = null;
        this.imgFrame = null;
        this.imgSplash = null;
        this.imgMenuIcon = null;
        this.imgScrollBar_h = null;
        this.imgMenu = null;
        this.imgBegin = null;
        this.helpRowsPerTopic = 0;
        this.helpPageSpan = 0;
        this.helpContent = null;
        this.helpTopicPageStart = null;
        this.contentPages = null;
        this.languageLabels = LANGUAGE_LABELS;
        this.menuCount = MAIN_MENU_COUNT;
        GameCanvas2.font.getHeight();
        this.optionStartX = new int[]{-200, -350, -500, -650};
        this.optionEndX = new int[]{1200, 1350, 1500, 1650};
        this.optionRowY = new int[]{50, 85, 120, 155};
        this.logoAnimFrame = 0;
        // One exit offset per language row, all starting at 0.
        this.optionOffsets = new int[optionStartX.length];
        this.listViewHeld = false;
        this.cursor = 0;
        this.coverFiles = BEGIN_IMAGE_FILES;
        this.helpPageMax = 0;
        imageNames = new Vector<>();
        // Runs before any screen is shown, so the load-game list already knows which slots hold a
        // level.
        loadRecords();
        transition = 0;
        this.scene = new SpriteLoader();
    }

    /**
     * Returns to the main menu on the given item; zeroing frameTick replays the scroll-bar
     * opening, and cursor goes back to the first story page.
     */
    public final void enterMenu(byte cursor) {
        this.frameTick = 0;
        this.menuCursor = cursor;
        this.screenState = 3;
        this.cursor = 0;
    }

    /**
     * Binds the canvas and takes images from it. The eight nextImage calls outside state 7 match
     * the eight names loadMenuImages queues there, and the single call in state 7 matches its one
     * name. Outside state 7 it also reads and wraps the localized help and story text. Sound is
     * switched on when app.limit is 0.
     */
    public final void setScreen(GameCanvas2 canvas) {
        this.canvas = canvas;
        this.graphics = this.canvas.graphics;
        if (this.screenState != 7) {
            this.imgCover = this.canvas.nextImage();
            this.imgUI = this.canvas.nextImage();
            this.imgThumb = this.canvas.nextImage();
            this.imgFrame = this.canvas.nextImage();
            this.imgSplash = this.canvas.nextImage();
            this.imgMenuIcon = this.canvas.nextImage();
            this.imgScrollBar_h = this.canvas.nextImage();
            this.imgMenu = this.canvas.nextImage();
            this.imgBegin = new LoadedImage();
            this.imgBegin.load(this.coverFiles[this.cursor]);
            DataInputStream helpIn = null;
            // English text goes through wrapDialog and the other languages through
            // wrapDialogIndented, both at width 190; only table 0 of the file is used.
            if (languageIndex == 0) {
                helpIn = new DataInputStream(getClass().getResourceAsStream("/helpEN.dat"));
                this.helpContent = this.canvas.wrapDialog(MapScene.readTextTable(helpIn)[0], 190);
            } else {
                helpIn = languageIndex == 1 ? new DataInputStream(getClass().getResourceAsStream("/helpCN.dat"))
                        : languageIndex == 2 ? new DataInputStream(getClass().getResourceAsStream("/helpTW.dat"))
                        : new DataInputStream(getClass().getResourceAsStream("/helpHK.dat"));
                this.helpContent = this.canvas.wrapDialogIndented(MapScene.readTextTable(helpIn)[0], 190);
            }
            String[][] beginDialogTable = null;
            DataInputStream beginDialogIn = null;
            // Story text uses the same language split but a width of 120, for the text column that
            // state 6 draws from x 170.
            if (languageIndex == 0) {
                beginDialogIn = new DataInputStream(getClass().getResourceAsStream("/BeginDialogEN.dat"));
                beginDialogTable = MapScene.readTextTable(beginDialogIn)[0];
            } else {
                beginDialogIn = languageIndex == 1 ? new DataInputStream(getClass().getResourceAsStream("/BeginDialog.dat"))
                        : languageIndex == 2 ? new DataInputStream(getClass().getResourceAsStream("/BeginDialogTW.dat"))
                        : new DataInputStream(getClass().getResourceAsStream("/BeginDialogHK.dat"));
                beginDialogTable = MapScene.readTextTable(beginDialogIn)[0];
            }
            // the version is appended to the last row of the raw table
            beginDialogTable[beginDialogTable.length - 1][0] += "Ver " + this.canvas.app.getAppProperty("MIDlet-Version");
            // The version is appended before wrapping, so it is split into lines like the rest of
            // the page.
            this.contentPages = languageIndex == 0 ? this.canvas.wrapDialog(beginDialogTable, 120) : this.canvas.wrapDialogIndented(beginDialogTable, 120);
            // Close failures are ignored because both tables have already been read.
            try {
                helpIn.close();
                beginDialogIn.close();
            } catch (Exception ignored) {
            }
            // Each topic's start is the previous start plus the previous topic's page count.
            // Topics of up to five lines count as one page, longer ones as ceil(lines/5). With
            // topics of 3 and 12 lines, topic 0 starts at 0 and adds 1 page, and topic 1 starts at
            // 1 and adds 3, so the span reaches 4. The loop stops before the last topic, whose
            // start stays 0.
            this.helpRowsPerTopic = 0;
            this.helpPageSpan = 0;
            this.helpTopicPageStart = new int[this.helpContent.length];
            for (int i = 0; i < this.helpContent.length - 1; i++) {
                this.helpTopicPageStart[i] = i == 0 ? this.helpRowsPerTopic : this.helpRowsPerTopic + this.helpTopicPageStart[i - 1];
                if (this.helpContent[i].length <= HELP_PAGE_SIZE) {
                    this.helpPageSpan++;
                    this.helpRowsPerTopic = 1;
                } else {
                    // Ceiling division in integers: 12 lines give 12/5+1 = 3 pages, while 10 lines
                    // give exactly 2.
                    this.helpRowsPerTopic = this.helpContent[i].length % HELP_PAGE_SIZE == 0 ? this.helpContent[i].length / HELP_PAGE_SIZE : this.helpContent[i].length / HELP_PAGE_SIZE + 1;
                    this.helpPageSpan += this.helpRowsPerTopic;
                }
            }
        } else {
            // The language screen needs only the selection sheet.
            this.imgLanguage = this.canvas.nextImage();
        }
        // limit 0 means sound on; handleKey stores the same mapping when the option is toggled.
        this.canvas.soundOn = this.canvas.app.limit == 0;
    }

    private void drawAboutInfo() {
        this.canvas.drawRegion(0, 45, 80, 165, 0, 0, this.imgMenu);
        this.canvas.drawRegion(80, 45, 80, 165, 80, 0, this.imgMenu);
        this.canvas.drawRegion(160, 45, 80, 165, 80, 0, this.imgMenu);
        this.canvas.drawRegion(240, 45, 74, 165, 160, 0, this.imgMenu);
        this.canvas.graphics.setColor(0);
        this.canvas.graphics.setFont(GameCanvas2.font);
        String appName = this.canvas.app.getAppProperty("MIDlet-Name");
        String appVersion = "Ver " + this.canvas.app.getAppProperty("MIDlet-Version");
        String author = this.canvas.app.getAppProperty("MIDlet-Vendor");
        // Anchor 33 is BOTTOM|HCENTER: y is the bottom edge of the text, centred on centerX.
        this.graphics.drawString(GameText.gameTitle, centerX, 80, 33);
        this.graphics.setColor(12499085);
        this.graphics.drawLine(centerX - 40, 81, centerX + 40, 81);
        this.canvas.graphics.setColor(0);
        this.graphics.drawString(appName, centerX, 99, 33);
        this.graphics.drawString(appVersion, centerX, 118, 33);
        this.graphics.drawString(author, centerX, 137, 33);
        this.graphics.drawString(GameText.infoLine1, centerX, 156, 33);
        this.graphics.drawString(GameText.infoLine2, centerX, 175, 33);
        this.graphics.drawString(GameText.infoLine3, centerX, 194, 33);
    }

    /**
     * Draws the panel, the current topic title, up to five lines starting at helpPageMax, an
     * n/total page counter, and the soft-key footer.
     */
    private void drawHelpPage() {
        this.canvas.drawRegion(20, 45, 80, 170, 0, 0, this.imgMenu);
        this.canvas.drawRegion(100, 45, 60, 170, 80, 0, this.imgMenu);
        this.canvas.drawRegion(150, 45, 80, 170, 80, 0, this.imgMenu);
        this.canvas.drawRegion(230, 45, 74, 170, 160, 0, this.imgMenu);
        this.graphics.setFont(GameCanvas2.font);
        byte pageIdx = this.helpTopic;
        this.graphics.setColor(0);
        this.graphics.setFont(GameCanvas2.font);
        this.graphics.drawString(GameText.helpTitles[pageIdx], centerX, 80, 33);
        this.graphics.setColor(12499085);
        this.graphics.drawLine(centerX - 40, 81, centerX + 40, 81);
        this.graphics.setColor(0);
        this.graphics.setFont(GameCanvas2.font);
        for (int offset = 0; offset < HELP_PAGE_SIZE; offset++) {
            if (this.helpPageMax + offset > this.helpContent[pageIdx].length - 1) break;
            this.graphics.drawString(
                    this.helpContent[pageIdx][this.helpPageMax + offset],
                    70,
                    85 + (18 * offset),
                    20
            );
        }
        this.graphics.setColor(0);
        // The counter is the topic start plus the pages into the topic plus one: topic 1 starting
        // at page 1 with helpPageMax 5 shows 3/total.
        this.graphics.drawString(
                (this.helpTopicPageStart[pageIdx] + this.helpPageMax / HELP_PAGE_SIZE + 1) + "/" + this.helpPageSpan,
                centerX,
                175,
                17
        );
        this.canvas.drawSoftKeys(GameText.helpFooter, GameText.footerY, 16776845);
    }

    /**
     * Draws the load screen's slot list. Each of the three rows shows a slot label left of centre
     * and, right of centre, either the empty text or the stored level plus a suffix. The
     * highlighted row is drawn in red.
     */
    private void drawOptionList(String header, byte highlighted) {
        this.canvas.drawRegion(20, 45, 80, 170, 0, 0, this.imgMenu);
        this.canvas.drawRegion(100, 45, 60, 170, 80, 0, this.imgMenu);
        this.canvas.drawRegion(150, 45, 80, 170, 80, 0, this.imgMenu);
        this.canvas.drawRegion(230, 45, 74, 170, 160, 0, this.imgMenu);
        this.canvas.graphics.setColor(0);
        this.canvas.graphics.setFont(GameCanvas2.font);
        this.canvas.graphics.drawString(header, centerX, 81, 33);
        this.canvas.graphics.setFont(GameCanvas2.font);
        this.canvas.graphics.setColor(12499085);
        this.canvas.graphics.drawLine(centerX - 40, 85, centerX + 40, 85);
        for (int slot = 0; slot < 3; slot++) {
            this.canvas.graphics.setColor(slot == highlighted ? 16711680 : 0);
            // Rows are 28 pixels apart, at y 109, 137 and 165. Anchor 24 is TOP|RIGHT and 20 is
            // TOP|LEFT, so the two strings sit on either side of a 40-pixel gap around centerX.
            this.canvas.graphics.drawString(GameText.slotPrefix + (slot + 1), centerX - 20, 109 + (slot * 28), 24);
            this.canvas.graphics.drawString(
                    savedLevels[slot] == 0 ? GameText.emptySlot : "" + savedLevels[slot] + GameText.slotSuffix,
                    centerX + 20,
                    109 + (slot * 28),
                    20
            );
        }
    }

    /**
     * Starts the title flow: places the hero from loader level 20 at the screen centre with action
     * 3, which state 7 waits on, and queues the language image.
     */
    public final void start(SpriteLoader scene) {
        this.scene = scene;
        SpriteLoader.setGraphics(this.graphics);
        this.scene.loadLevel(20);
        this.scene.heroSprite.savedX = centerX;
        this.scene.heroSprite.offsetX = centerY;
        this.scene.heroSprite.setAction(3);
        this.frameTick = 0;
        this.menuCursor = 0;
        // Must be set before loadMenuImages, which picks its image list from screenState.
        this.screenState = 7;
        this.frameTick = 0;
        this.cursor = 0;
        loadMenuImages();
    }

    /**
     * Rebuilds the image-name queue. State 7 gets only the language sheet; any other state gets
     * the cover set plus language-specific title, prompt and menu images, with 0 for English, 1
     * for CN and every other index for TW.
     */
    private void loadMenuImages() {
        if (this.screenState == 7) {
            this.imageNames.removeAllElements();
            this.imageNames.addElement("/SelLan.png");
        } else {
            this.imageNames.removeAllElements();
            this.imageNames.addElement("/cover.png");
            this.imageNames.addElement("/scrollbar.png");
            this.imageNames.addElement("/scrollball.png");
            if (languageIndex == 0) {
                this.imageNames.addElement("/covertitleen.png");
                this.imageNames.addElement("/PressAnyKeyEN.png");
                this.imageNames.addElement("/MenuEN.png");
            } else if (languageIndex == 1) {
                this.imageNames.addElement("/covertitlecn.png");
                this.imageNames.addElement("/PressAnyKeyCN.png");
                this.imageNames.addElement("/MenuCN.png");
            } else {
                this.imageNames.addElement("/covertitletw.png");
                this.imageNames.addElement("/PressAnyKeyTW.png");
                this.imageNames.addElement("/MenuTW.png");
            }
            this.imageNames.addElement("/MenuIcon.png");
            this.imageNames.addElement("/DialogFrame.png");
        }
    }

    /**
     * Main-menu input: -5 and -6 act on menuCursor, while -2 and -1 move it forward and back with
     * wrap-around. helpTopic is cleared first, so help and the save list open on their first
     * entry.
     */
    private void handleKey(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
                this.helpTopic = 0;
                this.frameTick = 0;
                switch (this.menuCursor) {
                    case 0:
                        this.screenState = 6;
                        this.cursor = 0;
                        break;
                    case 1:
                        this.frameTick = 0;
                        this.screenState = 5;
                        break;
                    case 2:
                        // Sound toggles in place; limit mirrors it as 0 for on and 1 for off, and
                        // item 5 saves it before quitting.
                        this.canvas.soundOn = !this.canvas.soundOn;
                        this.canvas.app.limit = (short)(this.canvas.soundOn ? 0 : 1);
                        break;
                    case 3:
                        this.frameTick = 0;
                        this.helpPageMax = 0;
                        this.helpTopic = 0;
                        this.screenState = 4;
                        break;
                    case 4:
                        this.frameTick = 0;
                        this.screenState = 9;
                        break;
                    case 5:
                        GameAppBase.saveLimit(this.canvas.app.limit);
                        this.canvas.quitRequested = true;
                        break;
                    default:
                        break;
                }
                break;
            case -2:
                // Pre-increment then wrap: from 5 the cursor becomes 6, fails the bound and
                // becomes 0.
                this.menuCursor = ++this.menuCursor > this.menuCount - 1 ? 0 : this.menuCursor;
                break;
            case -1:
                // From 0 the byte goes to -1 and wraps to menuCount-1, which is 5.
                this.menuCursor = (byte)(--this.menuCursor < 0 ? this.menuCount - 1 : this.menuCursor);
                break;
            default:
                break;
        }
    }

    /**
     * Only records the key; step acts on it during its next frame.
     */
    public final void keyPressed(int keyCode) {
        this.lastKey = keyCode;
    }

    /**
     * Reads one save slot's level from the store named GameText.recordNames[index], creating the
     * store if needed. A new, empty store gets a single zero byte as record 1 and reports 0;
     * otherwise the first byte of record 1 is returned. Storage failures yield 0, which the load
     * screen shows as an empty slot.
     */
    private static byte readRecord(int index) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(GameText.recordNames[index], true);
            if (store.getNumRecords() == 0) {
                byte[] blank = new byte[1];
                blank[0] = 0;
                // Seeding the record means later reads of this store find a record 1.
                store.addRecord(blank, 0, blank.length);
                store.closeRecordStore();
                return 0;
            }
            try {
                byte savedModel = store.getRecord(1)[0];
                store.closeRecordStore();
                return savedModel;
            } catch (Exception e2) {
                return 0;
            }
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    /**
     * Fills all three entries of the static savedLevels; called from the constructor.
     */
    private void loadRecords() {
        for (int i = 0; i < 3; i++) {
            savedLevels[i] = readRecord(i);
        }
    }

    /**
     * Drops canvas images and the wrapped help text; setScreen must run again outside state 7
     * before the help screen can draw.
     */
    public final void refresh() {
        if (this.canvas != null) {
            this.canvas.clearImages();
        }
        this.helpContent = null;
    }

    /**
     * Draws one frame of the current screenState, acts on the polled key at most once, and finally
     * clears lastKey.
     */
    public final void step() {
        String langVer;
        switch (this.screenState) {
            // The language screen runs in three phases by logoAnimFrame: rows slide in while
            // frame*40 < 810 (frames 0 to 20), input is taken from frame 21 until a choice is
            // made, and then the exit slide runs until frame 55.
            case 2: { // 语言选择
                this.canvas.graphics.setColor(0);
                this.canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (this.logoAnimFrame * 40 < 810) {
                    for (int row = 0; row < 4; row++) {
                        // Row x is optionStartX plus 40 per frame, capped at centerX - width/4 so
                        // the half-width strip ends up centred. For a target of 140, row 0 from
                        // -200 arrives at frame 9 and row 3 from -650 at frame 20.
                        this.canvas.drawRegion(
                                this.optionStartX[row] + 40 * this.logoAnimFrame < centerX - this.imgLanguage.width / 4
                                        ? this.optionStartX[row] + 40 * this.logoAnimFrame
                                        : centerX - this.imgLanguage.width / 4,
                                this.optionRowY[row],
                                this.imgLanguage.width / 2,
                                this.imgLanguage.height / 3,
                                this.imgLanguage.width / 2,
                                row * this.imgLanguage.height / 3,
                                this.imgLanguage
                        );
                    }
                }
                // 810 is not a multiple of 40, so no frame falls between the slide-in and input
                // phases.
                if (this.logoAnimFrame * 40 > 810 && !this.listViewHeld) {
                    for (int row = 0; row < 4; row++) {
                        this.canvas.drawRegion(
                                centerX - this.imgLanguage.width / 4,
                                this.optionRowY[row],
                                this.imgLanguage.width / 2,
                                this.imgLanguage.height / 3,
                                this.imgLanguage.width / 2,
                                row * this.imgLanguage.height / 3,
                                this.imgLanguage
                        );
                    }
                    // Redraws the chosen row from source column 0, the other half of the sheet,
                    // over its plain version to mark it.
                    this.canvas.drawRegion(
                            centerX - this.imgLanguage.width / 4,
                            this.optionRowY[languageIndex],
                            this.imgLanguage.width / 2,
                            this.imgLanguage.height / 3,
                            0,
                            languageIndex * this.imgLanguage.height / 3,
                            this.imgLanguage
                    );
                    switch (this.pollKey()) {
                        case -6:
                        case -5:
                            // Frame 30 gives 1200, exactly row 0's threshold, so row 0 starts
                            // leaving after this step's increment.
                            this.logoAnimFrame = 30;
                            this.listViewHeld = true;
                            break;
                        case -2:
                            // Wraps over the three labels: 2 goes to 0 here, and 0 goes back to 2
                            // below.
                            languageIndex = ++languageIndex > this.languageLabels.length - 1 ? 0 : languageIndex;
                            break;
                        case -1:
                            languageIndex = --languageIndex < 0 ? this.languageLabels.length - 1 : languageIndex;
                            break;
                        default:
                            break;
                    }
                }
                ++this.logoAnimFrame;
                // During the exit the counter advances twice per step, here and at the end of this
                // block.
                if (this.listViewHeld) {
                    for (int row = 0; row < 4; row++) {
                        // Rows past their threshold slide right 40 pixels per step, and the others
                        // stay centred. Because the checked frames are 31, 33, 35 and so on, row 0
                        // leaves at once and row 3 (threshold 1650) leaves at frame 43, six steps
                        // later.
                        if (this.logoAnimFrame * 40 > this.optionEndX[row]) {
                            if (row == languageIndex) {
                                // The chosen row keeps its highlight until it passes screenWidth;
                                // the other rows stop being drawn once they would come within half
                                // a strip plus 5 pixels of the edge.
                                if (centerX - this.imgLanguage.width / 4 + this.optionOffsets[row] * 40 < screenWidth) {
                                    this.canvas.drawRegion(
                                            centerX - this.imgLanguage.width / 4 + this.optionOffsets[row] * 40,
                                            this.optionRowY[row],
                                            this.imgLanguage.width / 2,
                                            this.imgLanguage.height / 3,
                                            0,
                                            languageIndex * this.imgLanguage.height / 3,
                                            this.imgLanguage
                                    );
                                }
                            } else if (centerX - this.imgLanguage.width / 4
                                    + this.optionOffsets[row] * 40 < screenWidth - this.imgLanguage.width / 2 - 5) {
                                this.canvas.drawRegion(
                                        centerX - this.imgLanguage.width / 4 + this.optionOffsets[row] * 40,
                                        this.optionRowY[row],
                                        this.imgLanguage.width / 2,
                                        this.imgLanguage.height / 3,
                                        this.imgLanguage.width / 2,
                                        row * this.imgLanguage.height / 3,
                                        this.imgLanguage
                                );
                            }
                            // Keeps counting steps even after the row is no longer drawn.
                            this.optionOffsets[row]++;
                            continue;
                        }
                        this.canvas.drawRegion(
                                centerX - this.imgLanguage.width / 4,
                                this.optionRowY[row],
                                this.imgLanguage.width / 2,
                                this.imgLanguage.height / 3,
                                this.imgLanguage.width / 2,
                                row * this.imgLanguage.height / 3,
                                this.imgLanguage
                        );
                    }
                    // 2200 corresponds to frame 55. screenState becomes 8 before loadMenuImages so
                    // that the cover set is queued, and GameText.reset runs before the screen
                    // switch.
                    if (this.logoAnimFrame * 40 >= 2200) {
                        this.screenState = 8;
                        this.frameTick = 0;
                        this.loadMenuImages();
                        GameText.reset();
                        this.canvas.mapScreen.switchTo(null, this.canvas.titleScreen);
                    }
                    ++this.logoAnimFrame;
                }
                break;
            }
            // Each step redraws the cover and version; the scroll bar opens from y 178 over the
            // first frames before the current item label appears.
            case 3: { // 主菜单
                this.canvas.drawRegion(0, 0, this.imgCover.width, this.imgCover.height, 0, 0, this.imgCover);
                this.canvas.drawRegion(14, 128, this.imgFrame.width, this.imgFrame.height, 0, 0, this.imgFrame);
                langVer = "Ver " + this.canvas.app.getAppProperty("MIDlet-Version");
                this.graphics.setColor(16576386);
                this.graphics.setFont(GameCanvas2.font);
                // Anchor 40 is BOTTOM|RIGHT, pinning the version to the bottom-right corner.
                this.graphics.drawString(langVer, screenWidth, screenHeight, 40);
                int textStartX = (languageIndex == 0) ? 60 : 56;
                // The top half rises 4 pixels per frame from 178 and is held at 165 from frame 4
                // (frame 3 gives 166).
                this.canvas.drawRegion(
                        90,
                        (178 - this.frameTick * 4 > 165) ? 178 - this.frameTick * 4 : 165,
                        this.imgScrollBar_h.width,
                        10,
                        0,
                        0,
                        this.imgScrollBar_h
                );
                // The bottom half drops while above 195: at frame 4 it is at 194, and from frame 5
                // it sits at 205 and the label is drawn.
                if (178 + this.frameTick * 4 < 195) {
                    this.canvas.drawRegion(
                            90,
                            178 + this.frameTick * 4,
                            this.imgScrollBar_h.width,
                            11,
                            0,
                            5,
                            this.imgScrollBar_h
                    );
                } else {
                    this.canvas.drawRegion(90, 205, this.imgScrollBar_h.width, 11, 0, 5, this.imgScrollBar_h);
                    if (this.menuCursor == 2) {
                        // 声音选项：关闭时分两段绘制
                        if (this.canvas.soundOn) {
                            // imgMenuIcon is cut into menuCount equal horizontal strips; strip
                            // menuCursor is the current item's label.
                            this.canvas.drawRegion(
                                    textStartX,
                                    178,
                                    languageIndex == 0 ? 86 : 82,
                                    this.imgMenuIcon.height / this.menuCount,
                                    0,
                                    (this.imgMenuIcon.height / this.menuCount) * this.menuCursor,
                                    this.imgMenuIcon
                            );
                        } else {
                            // With sound off, the label is drawn in two pieces that skip source
                            // columns 54 to 86 in English, or 60 to 82 otherwise, with the second
                            // piece placed 60 pixels right of textStartX.
                            if (languageIndex == 0) {
                                this.canvas.drawRegion(
                                        textStartX,
                                        178,
                                        54,
                                        this.imgMenuIcon.height / this.menuCount,
                                        0,
                                        (this.imgMenuIcon.height / this.menuCount) * this.menuCursor,
                                        this.imgMenuIcon
                                );
                                this.canvas.drawRegion(
                                        textStartX + 60,
                                        178,
                                        33,
                                        this.imgMenuIcon.height / this.menuCount,
                                        86,
                                        (this.imgMenuIcon.height / this.menuCount) * this.menuCursor,
                                        this.imgMenuIcon
                                );
                            } else {
                                this.canvas.drawRegion(
                                        textStartX,
                                        178,
                                        60,
                                        this.imgMenuIcon.height / this.menuCount,
                                        0,
                                        (this.imgMenuIcon.height / this.menuCount) * this.menuCursor,
                                        this.imgMenuIcon
                                );
                                this.canvas.drawRegion(
                                        textStartX + 60,
                                        178,
                                        this.imgMenuIcon.width - 82,
                                        this.imgMenuIcon.height / this.menuCount,
                                        82,
                                        (this.imgMenuIcon.height / this.menuCount) * this.menuCursor,
                                        this.imgMenuIcon
                                );
                            }
                        }
                    } else {
                        // English labels shift 5 pixels left of textStartX; other languages use
                        // textStartX itself.
                        if (languageIndex == 0) {
                            this.canvas.drawRegion(
                                    textStartX - 5,
                                    178,
                                    86,
                                    this.imgMenuIcon.height / this.menuCount,
                                    0,
                                    (this.imgMenuIcon.height / this.menuCount) * this.menuCursor,
                                    this.imgMenuIcon
                            );
                        } else {
                            this.canvas.drawRegion(
                                    textStartX,
                                    178,
                                    82,
                                    this.imgMenuIcon.height / this.menuCount,
                                    0,
                                    (this.imgMenuIcon.height / this.menuCount) * this.menuCursor,
                                    this.imgMenuIcon
                            );
                        }
                    }
                }
                this.frameTick++;
                // Keys are handled after drawing, so a change of screenState shows on the next
                // step.
                this.handleKey(this.pollKey());
                break;
            }
            // The help panel and text are drawn every step, over a cover painted only when
            // frameTick is 0, which each page turn resets.
            case 4: { // 帮助
                if (this.frameTick == 0) {
                    this.canvas.drawRegion(0, 0, this.imgCover.width, this.imgCover.height, 0, 0, this.imgCover);
                }
                this.drawHelpPage();
                this.frameTick++;
                switch (this.pollKey()) {
                    case -7:
                        this.enterMenu(this.menuCursor);
                        break;
                    case -6:
                    case -5:
                    case -2:
                        this.frameTick = 0;
                        // Forward: if no line exists past the current page, move to page 0 of the
                        // next topic, wrapping after the last title; 12 lines go 0, 5, 10 and then
                        // on.
                        if (this.helpPageMax + HELP_PAGE_SIZE > this.helpContent[this.helpTopic].length - 1) {
                            this.helpPageMax = 0;
                            if (++this.helpTopic >= GameText.helpTitles.length) {
                                this.helpTopic = 0;
                            }
                            break;
                        }
                        this.helpPageMax += HELP_PAGE_SIZE;
                        break;
                    case -1:
                        this.frameTick = 0;
                        // Going back from a topic's first page lands on the previous topic's last
                        // page start: 12 lines give 12 - 2 = 10, and 10 lines give 10 - 5 = 5.
                        if (this.helpPageMax == 0) {
                            // helpTopic is a byte, so decrementing from 0 gives -1, which wraps to
                            // the last title.
                            if (--this.helpTopic < 0) {
                                this.helpTopic = (byte)(GameText.helpTitles.length - 1);
                            }
                            this.helpPageMax = this.helpContent[this.helpTopic].length % HELP_PAGE_SIZE == 0 ? this.helpContent[this.helpTopic].length - HELP_PAGE_SIZE
                                    : this.helpContent[this.helpTopic].length - this.helpContent[this.helpTopic].length % HELP_PAGE_SIZE;
                            break;
                        }
                        this.helpPageMax -= HELP_PAGE_SIZE;
                        break;
                    default:
                        break;
                }
                break;
            }
            // On the load screen, helpTopic is the slot, 0 to 2. The list and footer are drawn
            // when frameTick is 0, which each move resets, while the scroll bar and thumb are
            // redrawn every step.
            case 5: { // 存档
                if (this.frameTick == 0) {
                    this.canvas.drawRegion(0, 0, this.imgCover.width, this.imgCover.height, 0, 0, this.imgCover);
                    this.drawOptionList(GameText.saveTitle, this.helpTopic);
                    this.canvas.graphics.setColor(16776845);
                    this.canvas.drawSoftKeys(GameText.menuFooter, GameText.footerY, 16776845);
                }
                this.canvas.drawRegion(FightScreen.listTextX + 10, 115, this.imgUI.width, this.imgUI.height, 0, 0, this.imgUI);
                // The thumb moves down by slot*10*(track + half thumb + 10)/30 in integer steps:
                // with a 60-pixel track and a 10-pixel thumb, slots 0, 1 and 2 sit 0, 25 and 50
                // pixels down.
                this.canvas.drawRegion(
                        FightScreen.scrollBallX - this.imgThumb.width / 2 + 10 + 5,
                        115 - this.imgThumb.height / 2 + (this.helpTopic * 10) * (this.imgUI.height + this.imgThumb.height / 2 + 10) / 30,
                        this.imgThumb.width,
                        this.imgThumb.height,
                        0,
                        0,
                        this.imgThumb
                );
                this.frameTick++;
                switch (this.pollKey()) {
                    case -7:
                        this.enterMenu(this.menuCursor);
                        break;
                    case -6:
                    case -5:
                        // Only a slot holding a level above 0 loads; an empty slot ignores the
                        // key.
                        if (savedLevels[this.helpTopic] > 0) {
                            this.canvas.mapScene.loadGame(this.helpTopic);
                            this.canvas.mapScreen.switchTo(this, this.canvas.mapScene);
                        }
                        break;
                    case -2:
                        this.frameTick = 0;
                        this.helpTopic = ++this.helpTopic >= 3 ? 0 : this.helpTopic;
                        break;
                    case -1:
                        this.frameTick = 0;
                        this.helpTopic = --this.helpTopic < 0 ? 2 : this.helpTopic;
                        break;
                    default:
                        break;
                }
                break;
            }
            // Each story page shows a picture at x 10 and its text in a column from x 170; any key
            // moves to the next page, and after page 2 the first map scene starts.
            case 6: { // 开场对话
                if (this.frameTick == 0) {
                    this.canvas.graphics.setColor(0);
                    this.canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.canvas.graphics.setFont(GameCanvas2.font);
                    this.canvas.drawRegion(10, 60, this.imgBegin.width, this.imgBegin.height, 0, 0, this.imgBegin);
                }
                this.canvas.graphics.setColor(0);
                // Only the text column is cleared each step, so the picture drawn at frameTick 0
                // stays on screen.
                this.canvas.graphics.fillRect(170, 0, screenWidth - 170, screenHeight);
                this.canvas.graphics.setFont(GameCanvas2.font);
                this.canvas.graphics.setColor(0xFFFFFF);
                // Text taller than the picture plus 20 scrolls up one pixel per step through a
                // clip of the picture's height, then restarts. For example, 12 lines in a 14-pixel
                // font take 12*16 = 192 pixels, which exceeds 170 for a 150-pixel picture, so the
                // text scrolls and restarts after frame 212.
                if (this.contentPages[this.cursor].length * (GameCanvas2.font.getHeight() + 2) > this.imgBegin.height + 20) {
                    // 文字超出图片高度时向上滚动
                    if (this.frameTick > this.contentPages[this.cursor].length * (GameCanvas2.font.getHeight() + 2) + 20) {
                        this.frameTick = 0;
                    }
                    this.canvas.graphics.setClip(170, 60, screenWidth - 170, this.imgBegin.height);
                    for (int i = 0; i < this.contentPages[this.cursor].length; i++) {
                        this.canvas.graphics.drawString(
                                this.contentPages[this.cursor][i],
                                170,
                                60 + this.imgBegin.height - 20 + i * (GameCanvas2.font.getHeight() + 2) - this.frameTick,
                                36
                        );
                    }
                    this.canvas.graphics.setClip(0, 0, screenWidth, screenHeight);
                } else {
                    for (int i = 0; i < this.contentPages[this.cursor].length; i++) {
                        this.canvas.graphics.drawString(
                                this.contentPages[this.cursor][i],
                                170,
                                70 + i * (GameCanvas2.font.getHeight() + 2),
                                36
                        );
                    }
                }
                this.frameTick++;
                // Any non-zero key advances; cursor 3 means all three pictures have been shown.
                if (this.pollKey() != 0) {
                    this.cursor++;
                    this.frameTick = 0;
                    if (this.cursor <= 2) {
                        this.imgBegin.load(this.coverFiles[this.cursor]);
                    } else {
                        // Errors from starting the scene are caught and printed here.
                        try {
                            this.canvas.mapScene.startScene((byte)0, (byte)0, (byte)0);
                            this.canvas.mapScreen.switchTo(this, this.canvas.mapScene);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            // Once action 3's animation finishes, the hero switches to action 2 and moves right 20
            // pixels per step; passing screenWidth - 30 opens the language screen.
            case 7: { // 开场动画
                this.canvas.graphics.setColor(0);
                this.canvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (Animator.finished && this.scene.heroSprite.animState == 3) {
                    this.scene.heroSprite.setAction(2);
                } else if (this.scene.heroSprite.animState == 2 && this.scene.heroSprite.savedX < screenWidth - 30) {
                    this.scene.heroSprite.savedX += 20;
                    if (this.scene.heroSprite.savedX > screenWidth - 30) {
                        this.frameTick = 0;
                        this.screenState = 2;
                    }
                }
                this.scene.heroSprite.animateAt(0, 0);
                break;
            }
            case 8: { // 按任意键
                this.canvas.drawRegion(0, 0, this.imgCover.width, this.imgCover.height, 0, 0, this.imgCover);
                this.canvas.drawRegion(14, 128, this.imgFrame.width, this.imgFrame.height, 0, 0, this.imgFrame);
                langVer = "Ver " + this.canvas.app.getAppProperty("MIDlet-Version");
                this.graphics.setColor(16576386);
                this.graphics.setFont(GameCanvas2.font);
                this.graphics.drawString(langVer, screenWidth, screenHeight, 40);
                // The prompt shows when frameTick % 10 is 1 to 6 and is hidden at 0, 7, 8 and 9, a
                // six-in-ten blink.
                if (this.frameTick % 10 < 7 && this.frameTick % 10 > 0) {
                    this.canvas.drawRegion(
                            (screenWidth - this.imgSplash.width) / 2,
                            screenHeight - this.imgSplash.height - 20,
                            this.imgSplash.width,
                            this.imgSplash.height,
                            0,
                            0,
                            this.imgSplash
                    );
                }
                this.frameTick++;
                // Any key goes to the main menu with frameTick 0, so its scroll bar opens from the
                // start.
                if (this.pollKey() != 0) {
                    this.screenState = 3;
                    this.frameTick = 0;
                }
                break;
            }
            case 9: { // 关于
                // The about panel is painted only at frameTick 0; -2 and -1 reset frameTick, which
                // repaints it, and -7 returns to the main menu on the same item.
                if (this.frameTick == 0) {
                    this.canvas.drawRegion(0, 0, this.imgCover.width, this.imgCover.height, 0, 0, this.imgCover);
                    this.drawAboutInfo();
                    this.canvas.drawSoftKeys(GameText.aboutFooter, GameText.footerY, 16776845);
                }
                this.frameTick++;
                switch (this.pollKey()) {
                    case -7:
                        this.enterMenu(this.menuCursor);
                        break;
                    case -2:
                        this.frameTick = 0;
                        this.helpTopic = ++this.helpTopic >= 3 ? 0 : this.helpTopic;
                        break;
                    case -1:
                        this.frameTick = 0;
                        this.helpTopic = --this.helpTopic < 0 ? 2 : this.helpTopic;
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // lastKey, which keyPressed sets, is cleared after every step whatever the state, so a
        // press not acted on in that step is dropped.
        GameBase.lastKey = 0;
    }
}
