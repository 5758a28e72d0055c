/*
 * Runs a turn-based battle screen, one frame per call to step(), which dispatches on screenState.
 * start() builds the hero, an optional companion and up to three monsters, and setScreen() then
 * takes the images in imageNames order and loads the dialog table. The turn order is the command
 * menu (11), then a list (12) or target choice (15/16), then the hero's action (13), then the
 * companion's automatic attack (14) when it is idle, then each living monster in slot order (1),
 * and back to 11. Victory runs through states 31, 37, 38, 34 and 35 to 36, which calls
 * finishBattle() and returns to the map, and defeat goes through state 30. Shared counters pace
 * each animation frame by frame: subMode/subCounter for the hero, animPhase/animCounter for the
 * companion, attackStep/actionCount for monsters and moveStep for effects, while bannerTimer
 * drives the floating numbers and the static banner fields drive the tip box.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 战斗系统主界面
 * 负责处理回合制战斗流程、动画效果、战斗UI显示等
 */
public final class FightScreen extends GameBase {

    // ==================== 布局 ====================
    int panelX;                              // 状态条面板X坐标
    int panelY;                              // 状态条面板Y坐标
    /**
     * Indexed by monster slot 0 to 2. It gives the left edge of each monster's HP frame, and
     * selectTarget places the arrow just right of that frame.
     */
    int[] slotX;                             // 怪物血条X坐标
    /**
     * Used as a percentage of totalBonus: with the default 50, a battle worth 7 experience gives
     * the companion 7 * 50 / 100 = 3.
     */
    byte companionExpShare;                  // 伙伴获得经验的百分比
    boolean companionLeveledUp;              // 伙伴本场是否升级
    public static SpriteLoader battleSurface; // 战斗精灵渲染器
    /**
     * Passed to MapScene.showResultScreen when state 30 is reached.
     */
    static int defeatEvent;                  // 战败时传给地图的事件号
    boolean heroLeveledUp;                   // 英雄本场是否升级
    static int tipX;                         // 提示框X坐标
    static int tipY;                         // 提示框Y坐标
    static int scrollBallX;                  // 滚动球X坐标
    static int scrollBallY;                  // 滚动球Y坐标
    /**
     * Anchor for the right side of the list panel. Item counts are drawn right-aligned at
     * listTextX - 20, skill costs at - 15 and the scroll bar at - 5, and long descriptions start
     * scrolling from - 50.
     */
    static short listTextX = 237;            // 列表右侧文本X坐标
    static byte scrollBarY = 75;             // 滚动条Y坐标
    /**
     * Computed once in the static initializer from font widths. dialogRightX, derived from it,
     * sets the left edge of the clip used for scrolling descriptions.
     */
    static final short dialogTextX;
    static final byte charWidthPad;
    static final short dialogRightX;
    /**
     * Each entry is the icon-sheet row for the icon slot at the same index in iconXs/iconYs.
     * drawCommandMenu compares its remapped menu index against these rows to decide which icon is
     * highlighted.
     */
    int[] iconYOffsets;                      // 菜单图标帧号
    int[] iconXs;                            // 当前使用的菜单图标X坐标
    int[] iconXPositions;                    // 菜单图标X坐标（非英文界面）
    int[] iconXLayout;                       // 菜单图标X坐标（英文界面）
    int[] iconYs;                            // 当前使用的菜单图标Y坐标
    int[] iconYPositions;                    // 菜单图标Y坐标（非英文界面）
    int[] iconYLayout;                       // 菜单图标Y坐标（英文界面）
    /**
     * Indexed by monster element. The value is subtracted from posY to place that monster's HP bar
     * and the target arrow above its sprite.
     */
    byte[] unitOffsets;                      // 各类怪物血条的高度偏移
    public static int monsterXOffset;        // 上下两个怪物站位的X偏移
    /**
     * Added per slot to the base row height when start() positions the monsters.
     */
    int[] monsterYOffsets;                   // 各怪物站位的Y偏移
    boolean resumeMusic;                     // 下一帧需要恢复音乐
    /**
     * Also used as the hero's target id: monsters compare targetSide with it, and the hero stands
     * at y = 70 + heroRow * 56 - 10, which is 116 alone and 172 with a companion.
     */
    static byte heroRow;                     // 英雄所在行（1=无伙伴，2=有伙伴）
    String[][][] dialogLines;                // 战斗对话数据
    static final byte bannerWidthPad;
    static final short bannerMaxWidth;
    boolean bothLeveledUp;                   // 英雄和伙伴同时升级
    int statPage;                            // 升级界面显示页（0=英雄，1=伙伴）
    public byte statusPage;                  // 状态界面当前页
    int menuX;                               // 指令菜单X坐标
    int menuY;                               // 指令菜单Y坐标
    byte lastItem;                           // 最后使用的物品编号

    // ==================== 战斗单位 ====================
    Vitals heroUnit;                         // 伙伴战斗单位
    Player2 heroState;                       // 英雄
    Vitals[] enemyUnits;                     // 怪物战斗单位
    byte critChance;                         // 怪物暴击概率
    short arrowX;                            // 选择箭头X坐标
    short arrowY;                            // 选择箭头Y坐标
    byte animPhase;                          // 伙伴攻击阶段
    byte targetIndex;                        // 伙伴攻击目标
    byte animCounter;                        // 伙伴攻击计数器
    private byte totalBonus;                 // 本场获得的经验
    byte backdropIndex;                      // 开场过渡样式
    private byte pendingBanner;              // 待显示的对话（1=开场，2=伙伴倒下）
    public byte battleMode;                  // 特殊战斗模式
    byte menuIndex;                          // 指令菜单选项
    private byte[] rewardItems;              // 战斗奖励物品
    private byte returnState;                // 对话结束后返回的阶段
    byte effectType;                         // 当前特效类型
    byte moveStep;                           // 特效剩余帧数
    byte attackStep;                         // 怪物攻击阶段
    /**
     * Set once per monster turn and kept through the strike and the return, so the hit and the
     * reset at the end go to the same unit.
     */
    byte targetSide;                         // 怪物攻击对象（heroRow=英雄，1=伙伴）
    byte actionCount;                        // 怪物攻击计数器
    byte nextUnit;                           // 当前行动的怪物
    private byte monsterCount;               // 本场怪物数量
    int bannerColor;                         // 飘字颜色
    short bannerY2;                          // 飘字Y坐标
    short bannerX;                           // 飘字X坐标
    byte bannerTimer;                        // 飘字剩余帧数
    byte subMode;                            // 英雄行动阶段
    byte subCounter;                         // 英雄行动计数器
    byte lastAction;
    /**
     * Byte-sized: it holds 20 for the heal skill or the result of computeSkillDamage, which is
     * applied when the effect ends.
     */
    byte pendingDamage;                      // 待结算的数值
    byte stepX;                              // 英雄冲刺X步长
    byte stepY;                              // 英雄冲刺Y步长
    byte activeUnit;                         // 当前选中的目标
    byte stageIndex;                         // 战斗场景编号
    byte selectedIndex;                      // 列表选中项
    /**
     * Only changed by updateBanner, which lowers it by 4 per frame once the text is scrolling.
     */
    static short bannerHold;                 // 提示文字滚动偏移
    static short bannerLimit;                // 提示文字尾部位置
    static short bannerTextWidth;            // 提示文字宽度
    /**
     * -1 hides the tip. Stages 0 to 3 advance one per frame up to 4, and stage 5 means the text is
     * wider than bannerMaxWidth and is being scrolled.
     */
    static byte bannerStage;                 // 提示文字阶段（-1=不显示）
    boolean critFlag;                        // 本次怪物攻击是否暴击
    /**
     * Set when the battle reaches an outcome that finishBattle and the end-dialog state act on,
     * such as a win or item 10/11 taking effect. Each battleMode reads it differently.
     */
    boolean waitInput;                       // 战斗事件已触发
    boolean targetSwitchable;                // 目标是否可以左右切换
    StringBuffer messageBuffer;              // 飘字内容
    private StringBuffer textBuffer;         // 提示文字拼接缓冲区
    static StringBuffer bannerBuffer;        // 提示文字内容

    // ==================== 图像资源 ====================
    LoadedImage arrowImage;                  // 箭头
    LoadedImage floorImage;                  // 沙丘背景地块
    LoadedImage cornerImage;                 // 沙丘装饰
    LoadedImage backImage;                   // 天空
    LoadedImage dialogFrameImage;            // 对话框
    LoadedImage menuBaseImage;               // 指令菜单底图
    LoadedImage menuItemImage;               // 指令菜单图标
    LoadedImage portraitImage = null;        // 英雄头像（未加载）
    LoadedImage heroBarImage;                // 英雄血条框
    LoadedImage bannerImage;                 // 提示框
    LoadedImage itemListImage;               // 物品图标
    LoadedImage hpIconImage;                 // 怪物血条框
    LoadedImage battleBgImage;               // 场景3背景
    LoadedImage bgImage2;                    // 场景9背景
    LoadedImage scrollBallImage;             // 滚动球
    LoadedImage scrollBarImage;              // 滚动条

    static {
        // A static initializer runs when the class is loaded, so GameCanvas2.font and the GameText
        // arrays it reads must already exist by then.
        scrollBallX = 237;
        scrollBallY = 75;
        heroRow = 1;
        charWidthPad = (byte) GameCanvas2.font.stringWidth(new StringBuffer().append(GameText.skillNames[0])
                .append(Player2.skillCost[3]).append(4).toString());
        dialogTextX = (short) (12 + GameCanvas2.font.stringWidth(GameText.itemNames[0]));
        dialogRightX = (short) (dialogTextX + 10);
        // bannerMaxWidth is the screen width minus 8, and bannerWidthPad is half of that plus 4.
        // updateBanner compares the scrolled text position against both.
        bannerMaxWidth = (short) (GameCanvas2.SCREEN_WIDTH - 8);
        bannerWidthPad = (byte) (bannerMaxWidth / 2 + 4);
        monsterXOffset = 40;
        defeatEvent = 3;
        tipX = 90;
        tipY = 0;
    }

    /**
     * Puts every image reference in its unloaded state and registers the image paths. The order of
     * imageNames must match the sequence of nextImage() calls in setScreen, and entry 0 is
     * replaced per language by start().
     */
    public FightScreen() {
        arrowImage = null;
        backImage = null;
        cornerImage = null;
        floorImage = null;
        dialogFrameImage = null;
        menuBaseImage = null;
        menuItemImage = null;
        itemListImage = null;
        hpIconImage = null;
        heroBarImage = null;
        bannerImage = null;
        battleBgImage = null;
        bgImage2 = null;
        scrollBallImage = null;
        scrollBarImage = null;
        backdropIndex = 0;
        heroState = null;
        heroUnit = null;
        enemyUnits = null;
        menuIndex = 0;
        selectedIndex = -1;
        targetSwitchable = false;
        arrowX = 0;
        arrowY = 0;
        activeUnit = 0;
        stepX = 0;
        stepY = 0;
        moveStep = 0;
        totalBonus = 0;
        monsterCount = 0;
        pendingBanner = 0;
        returnState = 0;
        critChance = 0;
        critFlag = false;
        companionExpShare = 50;
        heroLeveledUp = false;
        companionLeveledUp = false;
        statPage = 0;
        bothLeveledUp = false;
        // Slot 0 sits 10 px lower and slot 2 sits 5 px higher than their base rows.
        monsterYOffsets = new int[] { 10, 0, -5 };
        textBuffer = new StringBuffer();
        dialogLines = null;
        resumeMusic = false;
        statusPage = 0;
        lastItem = 0;
        // Six entries, one per monster element 0 to 5. Elements 3 and 5 get the largest offsets,
        // so their bars sit higher.
        unitOffsets = new byte[] { 25, 30, 30, 45, 40, 70 };
        slotX = new int[] { 70, 30, 70 };
        panelX = 260;
        panelY = 70;
        // menuX works out to centerX - 19, and the four icon slots are placed around it: top,
        // right, bottom and left, in that index order.
        menuX = GameBase.centerX - 39 + 20;
        menuY = GameBase.centerY;
        iconXPositions = new int[] { menuX + 20, menuX + 55, menuX + 20, menuX - 15 };
        iconYPositions = new int[] { menuY - 10, menuY + 25, menuY + 60, menuY + 25 };
        // The English layout puts the same four icons slightly wider apart horizontally and lower,
        // matching the English menu art.
        iconXLayout = new int[] { menuX + 10, menuX + 50, menuX + 10, menuX - 30 };
        iconYLayout = new int[] { menuY - 5, menuY + 30, menuY + 60, menuY + 30 };
        iconXs = null;
        iconYs = null;
        // Slot rows: top icon row 4, right row 0, bottom row 5, left row 1. With the remapping in
        // drawCommandMenu, attack lights the top icon, items the right, escape the bottom and
        // skills the left.
        iconYOffsets = new int[] { 4, 0, 5, 1 };
        transition = 1;
        imageNames = new Vector();
        // Replaced in start() with the menu sheet for the chosen language. setScreen takes it as
        // menuItemImage.
        imageNames.addElement("/MenuitemEN.png");
        imageNames.addElement("/heads.png");
        imageNames.addElement("/arrow.png");
        imageNames.addElement("/battlefieldSky.png");
        imageNames.addElement("/battlefieldDune.png");
        imageNames.addElement("/battlefieldBlock.png");
        imageNames.addElement("/DialogFrame.png");
        imageNames.addElement("/FightMenuBase.png");
        imageNames.addElement("/ItemIcons.png");
        imageNames.addElement("/MonsterBlood.png");
        imageNames.addElement("/HeroBlood.png");
        imageNames.addElement("/InfoTipFrame.png");
        imageNames.addElement("/SceneBattle3.png");
        imageNames.addElement("/SceneBattle9.png");
        // Listed a second time so the position count matches setScreen, which takes this entry and
        // does not keep it.
        imageNames.addElement("/InfoTipFrame.png");
        imageNames.addElement("/scrollball.png");
        imageNames.addElement("/scrollbar.png");
        bannerBuffer = new StringBuffer();
        // Puts bannerStage at -1, so updateBanner and drawBanner do nothing until some text is
        // set.
        setBanner(null);
    }

    /**
     * 进入战斗屏幕：取出已加载的图像，设置物品可用状态，读取战斗对话
     *
     * @param parent 画布
     */
    public final void setScreen(GameCanvas2 parent) {
        // Must run after start(): it reads heroUnit, heroState, battleMode and enemyUnits, which
        // start() fills in.
        GameBase.canvas = parent;
        GameBase.graphics = GameBase.canvas.graphics;
        // 按 imageNames 的顺序取图
        menuItemImage = GameBase.canvas.nextImage();
        // The heads.png entry is taken so the order stays aligned, but it is not stored.
        GameBase.canvas.nextImage();
        arrowImage = GameBase.canvas.nextImage();
        backImage = GameBase.canvas.nextImage();
        cornerImage = GameBase.canvas.nextImage();
        floorImage = GameBase.canvas.nextImage();
        dialogFrameImage = GameBase.canvas.nextImage();
        menuBaseImage = GameBase.canvas.nextImage();
        itemListImage = GameBase.canvas.nextImage();
        hpIconImage = GameBase.canvas.nextImage();
        heroBarImage = GameBase.canvas.nextImage();
        bannerImage = GameBase.canvas.nextImage();
        battleBgImage = GameBase.canvas.nextImage();
        bgImage2 = GameBase.canvas.nextImage();
        // Takes the second InfoTipFrame entry to keep the order, and drops it.
        GameBase.canvas.nextImage();
        scrollBallImage = GameBase.canvas.nextImage();
        scrollBarImage = GameBase.canvas.nextImage();
        if (heroState != null) {
            heroState.setSprite(portraitImage, (short) 24, (short) 24);
        }

        // 伙伴专用物品（6~8）只有伙伴在场时可用
        if (heroUnit != null) {
            Player2.itemUnlocked[6] = true;
            Player2.itemUnlocked[7] = true;
            Player2.itemUnlocked[8] = true;
            Player2.itemEnabled[6] = true;
            Player2.itemEnabled[7] = true;
            Player2.itemEnabled[8] = true;
        } else {
            Player2.itemUnlocked[6] = false;
            Player2.itemUnlocked[7] = false;
            Player2.itemUnlocked[8] = false;
            Player2.itemEnabled[6] = false;
            Player2.itemEnabled[7] = false;
            Player2.itemEnabled[8] = false;
        }
        // Clears any leftover dialog request. step() only opens a dialog when this is above 0, and
        // the intro state sets it to 1 for battleMode 4.
        pendingBanner = -1;

        // Modes 1, 3, 4 and 5 disable item 10 and enable item 11, and mode 2 enables item 10. Any
        // other mode leaves both flags as they were.
        switch (battleMode) {
            case 1:
            case 3:
            case 4:
            case 5:
                Player2.itemEnabled[10] = false;
                Player2.itemEnabled[11] = true;
                break;
            case 2:
                Player2.itemEnabled[10] = true;
                break;
            default:
                break;
        }
        messageBuffer = new StringBuffer();

        DataInputStream dataInputStream;
        // languageIndex 0, 1 and 2 pick their own dialog file, and any other value falls through
        // to the fourth file.
        if (TitleScreen.languageIndex == 0) { // 英文
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/FightDialogEN.dat"));
        } else if (TitleScreen.languageIndex == 1) { // 简体中文
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/FightDialogCN.dat"));
        } else if (TitleScreen.languageIndex == 2) { // 繁体中文
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/FightDialogTW.dat"));
        } else {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/FightDialogHK.dat"));
        }
        // The table's entries 0 to 4 are used as separate dialogs: 0 ends a mode-2 fight after the
        // monsters' turn, 1 follows item 10 in mode 2, 2 is the opening, 3 is the companion
        // falling, and 4 is the mode-4 monster dialog.
        dialogLines = MapScene.readTextTable(dataInputStream);
        // A failure to close the stream is ignored, because the table has already been read.
        try {
            dataInputStream.close();
        } catch (Exception e) {
        }

        // From here on the canvas's sprite loader is the one used, so the loader passed to start()
        // only matters until this call. The companion is registered only when present.
        battleSurface = GameBase.canvas.spriteLoader;
        battleSurface.setUnits(enemyUnits);
        if (heroUnit != null) {
            battleSurface.setPlayer(heroUnit);
        }
        battleSurface.setWorld(heroState);
        SpriteLoader.setGraphics(GameBase.graphics);
        battleSurface.loadLevel(30);
        GameCanvas2.music.play(1, true);
    }

    /**
     * 根据战斗场景绘制背景
     */
    private void drawBackground() {
        // Each row holds the x and y of one dune decoration. Only stage 1 uses these.
        int[][] dunePositions = { { 100, 110 }, { 140, 190 } };
        // Stage 1 draws the sky, then 10 rows of 20 floor tiles below the sky image, then the two
        // dunes, and returns.
        if (stageIndex == 1) {
            GameBase.canvas.drawRegion(0, 0, backImage.width, backImage.height, 0, 0, backImage);
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 20; j++) {
                    GameBase.canvas.drawRegion(j * floorImage.width, i * floorImage.height + backImage.height,
                            floorImage.width, floorImage.height, 0, 0, floorImage);
                }
            }
            for (int i = 0; i < dunePositions.length; i++) {
                GameBase.canvas.drawRegion(dunePositions[i][0], dunePositions[i][1], cornerImage.width,
                        cornerImage.height, 0, 0, cornerImage);
            }
            return;
        }
        // Stages 2 and 3 draw the left 160-px strip of battleBgImage twice to cover 320 px. They
        // then add a 32x32 piece taken from x 160 and tile a 16x16 floor cell from (160, 48) under
        // the image.
        if (stageIndex == 2 || stageIndex == 3) {
            GameBase.canvas.drawRegion(0, 0, 160, battleBgImage.height, 0, 0, battleBgImage);
            GameBase.canvas.drawRegion(160, 0, 160, battleBgImage.height, 0, 0, battleBgImage);
            GameBase.canvas.drawRegion(110, 0, 32, 32, 160, 0, battleBgImage);
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 20; j++) {
                    GameBase.canvas.drawRegion(j * 16, i * 16 + battleBgImage.height, 16, 16, 160, 48, battleBgImage);
                }
            }
            // Three diagonal runs of 32x16 decorations, each step moving 20 or 30 px right and
            // down.
            for (int i = 0; i < 3; i++) {
                GameBase.canvas.drawRegion(160 + i * 20, 120 + i * 20, 32, 16, 160, 32, battleBgImage);
                GameBase.canvas.drawRegion(60 + i * 30, 180 + i * 30, 32, 16, 160, 64, battleBgImage);
                GameBase.canvas.drawRegion(76 + i * 30, 180 + i * 30, 32, 16, 160, 80, battleBgImage);
            }
        } else if (stageIndex == 9 || stageIndex == 4 || stageIndex == 5 || stageIndex == 6 || stageIndex == 7
                || stageIndex == 8) {
            GameBase.canvas.drawRegion(0, 0, 160, bgImage2.height, 0, 0, bgImage2);
            // Transform 2 is Sprite.TRANS_MIRROR and anchor 20 is TOP | LEFT, so the right half of
            // the screen is the left half mirrored.
            GameBase.canvas.graphics.drawRegion(bgImage2.image, 0, 0, 160, 112, 2, 160, 0, 20);
            GameBase.canvas.drawRegion(80, 96, 32, 16, 160, 48, bgImage2);
            GameBase.canvas.drawRegion(120, 96, 32, 16, 160, 16, bgImage2);
            GameBase.canvas.drawRegion(170, 96, 32, 16, 160, 0, bgImage2);
            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 20; j++) {
                    GameBase.canvas.drawRegion(j * 16, i * 16 + bgImage2.height, 16, 16, 176, 64, bgImage2);
                }
            }
        }
    }

    /**
     * 绘制指令菜单
     *
     * @param index 当前菜单选项
     * @param image 菜单底图
     * @param image2 菜单图标
     */
    private void drawCommandMenu(int index, LoadedImage image, LoadedImage image2) {
        // Chooses the English or the other icon layout each time the menu is drawn, so a language
        // change is picked up without recomputing positions.
        if (TitleScreen.languageIndex == 0) { // 英文
            iconXs = iconXLayout;
            iconYs = iconYLayout;
        } else {
            iconXs = iconXPositions;
            iconYs = iconYPositions;
        }
        GameBase.canvas.drawRegion(menuX, menuY, image.width, image.height, 0, 0, image);

        // 菜单选项换算成图标帧号
        switch (index) {
            case 0: index = 4; break;
            case 2: index = 0; break;
            case 3: index = 5; break;
            case 1: index = 1; break;
        }

        // The sheet has 2 columns and 6 rows. The slot whose row matches is drawn from the right
        // column, which is the highlighted version, and every other slot from the left column.
        for (int i = 0; i < iconXs.length; i++) {
            if (index == iconYOffsets[i]) {
                GameBase.canvas.drawRegion(iconXs[i], iconYs[i], image2.width / 2, image2.height / 6,
                        image2.width / 2, iconYOffsets[i] * image2.height / 6, image2);
            } else {
                GameBase.canvas.drawRegion(iconXs[i], iconYs[i], image2.width / 2, image2.height / 6,
                        0, iconYOffsets[i] * image2.height / 6, image2);
            }
        }
    }

    /**
     * 绘制飘字（伤害、恢复数值等）
     */
    private void drawStatusText() {
        GameBase.canvas.graphics.setFont(GameCanvas2.font);
        GameBase.canvas.graphics.setColor(bannerColor);
        // In the monster-turn state the number is drawn 15 px right of bannerX, and in the other
        // states 10 px left of it. HCENTER | BOTTOM puts the bottom centre of the text at that
        // point.
        if (screenState == 1) {
            if (messageBuffer.toString() == GameText.escapeFailText) {
                GameBase.canvas.graphics.drawString(messageBuffer.toString(), bannerX, bannerY2,
                        Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                GameBase.canvas.graphics.drawString(messageBuffer.toString(), bannerX + 15, bannerY2,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
            return;
        }
        GameBase.canvas.graphics.drawString(messageBuffer.toString(), bannerX - 10, bannerY2,
                Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * 绘制物品列表，一次显示三项
     *
     * @param selectedIndex 当前选中的物品索引
     * @param player 英雄
     * @param bArray 各物品是否可用
     * @param uSkillImg 物品图标
     */
    public static void drawItemList(int selectedIndex, Player2 player, boolean[] bArray, LoadedImage uSkillImg) {
        // Static and shared with other screens: it draws into GameBase.canvas and uses only its
        // arguments and statics.
        int x = GameBase.centerX;
        int y = GameBase.centerY + 10;
        GameBase.canvas.graphics.setFont(GameCanvas2.font);

        // 没有物品
        if (player.itemCount <= 0) {
            GameBase.canvas.graphics.setColor(6766141);
            GameBase.canvas.graphics.drawString(GameText.noItemsText, x, y, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }

        // 选中项尽量保持在中间一行
        int startIndex = 0;
        // With more than three items the window starts one above the selection, kept within [0,
        // itemCount - 3]. Example: 5 items with item 4 selected gives 3, clamped to 2, so rows 2,
        // 3 and 4 show with the selection at the bottom.
        if (player.itemCount > 3) {
            startIndex = selectedIndex - 1;
            if (startIndex < 0) {
                startIndex = 0;
            }
            if (startIndex > player.itemCount - 3) {
                startIndex = player.itemCount - 3;
            }
        }

        // Drawn from the bottom row upward. Rows past the end are skipped, which matters when
        // fewer than three items exist.
        for (int i = startIndex + 3 - 1; i >= startIndex; i--) {
            if (i < 0 || i >= player.itemCount) {
                continue;
            }
            byte itemType = ((Byte) player.itemIds.elementAt(i)).byteValue();

            // Colour precedence: the normal colour, then grey if the item is disabled, with the
            // selected highlight overriding both.
            GameBase.canvas.graphics.setColor(6766141);
            if (!bArray[player.getItemId(i)]) {
                GameBase.canvas.graphics.setColor(8947848);
            }
            if (i == selectedIndex) {
                GameBase.canvas.graphics.setColor(16724636);
            }

            // 根据物品类型与是否可用选择图标
            int iconIndex = -1;
            if (itemType < 3) {
                iconIndex = bArray[player.getItemId(i)] ? 0 : 5;
            } else if (itemType < 6) {
                iconIndex = bArray[player.getItemId(i)] ? 1 : 6;
            } else if (itemType < 9) {
                iconIndex = bArray[player.getItemId(i)] ? 2 : 7;
            } else if (itemType == 10) {
                iconIndex = bArray[player.getItemId(i)] ? 3 : 8;
            } else if (itemType == 11) {
                iconIndex = bArray[player.getItemId(i)] ? 13 : 10;
            } else if (itemType == 12) {
                iconIndex = 12;
            } else if (itemType == 13) {
                iconIndex = 11;
            } else if (itemType == 9) {
                iconIndex = bArray[player.getItemId(i)] ? 14 : 15;
            }

            // Each row is 22 px tall starting at y 75, so the window's three rows sit at 75, 97
            // and 119.
            GameBase.canvas.drawRegion(68, 75 + (i - startIndex) * 22, uSkillImg.width / 16, uSkillImg.height,
                    uSkillImg.width / 16 * iconIndex, 0, uSkillImg);

            // 物品名称及数量
            GameBase.canvas.graphics.drawString(GameText.itemNames[itemType], 68 + uSkillImg.width / 16 + 1,
                    75 + (i - startIndex) * 22, Graphics.TOP | Graphics.LEFT);
            // The count is right-aligned at listTextX - 20, which is 217 with the default anchor.
            GameBase.canvas.graphics.drawString(player.itemCounts.elementAt(i).toString(), listTextX - 20,
                    75 + (i - startIndex) * 22 - 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * 绘制技能列表，一次显示三项
     *
     * @param selectedIndex 当前选中的技能索引
     * @param bArray 各技能是否可用
     * @param uSkillImg 图标
     */
    public static void drawSkillList(int selectedIndex, boolean[] bArray, LoadedImage uSkillImg) {
        // Uses the same three-row window rule as drawItemList, but over GameText.skillCount.
        GameBase.canvas.graphics.setColor(6766141);
        GameBase.canvas.graphics.setFont(GameCanvas2.font);

        int startIndex = 0;
        if (GameText.skillCount > 3) {
            startIndex = selectedIndex - 1;
            if (startIndex < 0) {
                startIndex = 0;
            }
            if (startIndex > GameText.skillCount - 3) {
                startIndex = GameText.skillCount - 3;
            }
        }

        for (int i = startIndex + 3 - 1; i >= startIndex; i--) {
            GameBase.canvas.graphics.setColor(6766141);
            if (i == selectedIndex) {
                GameBase.canvas.graphics.setColor(16724636);
            }

            // Disabled skills use icon column 9 and grey text, enabled ones column 4. The selected
            // row is highlighted either way.
            if (!bArray[i]) { // 不可用时显示灰色图标
                GameBase.canvas.graphics.setColor(8947848);
                if (i == selectedIndex) {
                    GameBase.canvas.graphics.setColor(16724636);
                }
                GameBase.canvas.drawRegion(73, 75 + (i - startIndex) * 22, uSkillImg.width / 16, uSkillImg.height,
                        uSkillImg.width / 16 * 9, 0, uSkillImg);
            } else { // 可用时显示彩色图标
                GameBase.canvas.drawRegion(73, 75 + (i - startIndex) * 22, uSkillImg.width / 16, uSkillImg.height,
                        uSkillImg.width / 16 * 4, 0, uSkillImg);
            }

            // 技能名称及MP消耗
            GameBase.canvas.graphics.drawString(GameText.skillNames[i], 73 + uSkillImg.width / 16 + 3,
                    75 + (i - startIndex) * 22, Graphics.TOP | Graphics.LEFT);
            // Player2.skillCost is indexed by the same position as the skill name.
            GameBase.canvas.graphics.drawString(String.valueOf(Player2.skillCost[i]), listTextX - 15,
                    75 + (i - startIndex) * 22 - 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * 绘制整个战斗场景：背景、单位、血条与状态效果
     */
    private void drawFrame() {
        // Draw order sets the overlap: background, then companion, hero and monsters with their
        // bars, then the hero panels, then effects on top.
        drawBackground();

        int y = 85;
        // While the companion is in state 2 it is not drawn here; it is drawn after the monster
        // whose posY equals its targetY, so it appears in front of that monster.
        if (heroUnit != null && heroUnit.state != 2) {
            battleSurface.moveMirrorSprite(0, 0);
        }
        heroState.updateCamera(0, 0);
        battleSurface.placeHero(0, 0);

        for (int i = 0; i <= 2; i++) {
            // Slots that are empty, in state -1 or in state 11 are treated as gone throughout the
            // class and are not drawn.
            if (enemyUnits[i] != null && enemyUnits[i].state != -1 && enemyUnits[i].state != 11) {
                try {
                    battleSurface.drawUnitSprites(0, 0, i);
                    // 英雄冲到中间怪物前方时重画英雄，保持遮挡关系
                    if (enemyUnits[1] != null && i == 1 && battleSurface.world.posY > enemyUnits[1].posY - 20
                            && (heroState.state == 2 || heroState.state == 1)) {
                        battleSurface.placeHero(0, 0);
                    }
                    battleSurface.drawUnitStatusEffects(0, 0, i);
                    if (heroUnit != null && battleSurface.mirrorSprite.stats.targetY == enemyUnits[i].posY
                            && heroUnit.state == 2) {
                        battleSurface.moveMirrorSprite(0, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Advances the monster's animation once per drawn frame, so frames drawn only
                // once, such as menu states, do not animate monsters.
                enemyUnits[i].updateAnimation();

                // No bar while the monster is in state 11 or 12 or in the charge (1) or strike (2)
                // states set by updateMonster. The fill width is hp * 30 / maxHp, so 12 of 40 HP
                // gives 9 px.
                if (enemyUnits[i].state != 11 && enemyUnits[i].state != 12 && enemyUnits[i].state != 1
                        && enemyUnits[i].state != 2) {
                    GameBase.canvas.graphics.setColor(13421772);
                    GameBase.canvas.graphics.fillRect(slotX[i] + 3,
                            enemyUnits[i].posY - unitOffsets[enemyUnits[i].element] + 3,
                            30, 7);
                    GameBase.canvas.graphics.setColor(16728064);
                    GameBase.canvas.graphics.fillRect(slotX[i] + 3,
                            enemyUnits[i].posY - unitOffsets[enemyUnits[i].element] + 3,
                            enemyUnits[i].hp * 30 / enemyUnits[i].maxHp, 7);
                    GameBase.canvas.drawRegion(slotX[i], enemyUnits[i].posY - unitOffsets[enemyUnits[i].element],
                            hpIconImage.width, hpIconImage.height, 0, 0, hpIconImage);
                }

                // In the critical-strike state 4, elements 3 and 5 get a second copy of the bar 10
                // px higher.
                if (enemyUnits[i].state == 4 && (enemyUnits[i].element == 3 || enemyUnits[i].element == 5)) {
                    GameBase.canvas.graphics.setColor(13421772);
                    GameBase.canvas.graphics.fillRect(slotX[i] + 3,
                            enemyUnits[i].posY - unitOffsets[enemyUnits[i].element] - 10 + 3,
                            30, 7);
                    GameBase.canvas.graphics.setColor(16728064);
                    GameBase.canvas.graphics.fillRect(slotX[i] + 3,
                            enemyUnits[i].posY - unitOffsets[enemyUnits[i].element] - 10 + 3,
                            enemyUnits[i].hp * 30 / enemyUnits[i].maxHp, 7);
                    GameBase.canvas.drawRegion(slotX[i], enemyUnits[i].posY - unitOffsets[enemyUnits[i].element] - 10,
                            hpIconImage.width, hpIconImage.height, 0, 0, hpIconImage);
                }
            }
        }

        // 伙伴血条
        if (heroUnit != null) {
            // The companion's bar uses Vitals.maxHpTable for its level rather than its own maxHp
            // field.
            if (heroUnit.state != 1 && heroUnit.state != 2) {
                GameBase.canvas.graphics.setColor(13421772);
                GameBase.canvas.graphics.fillRect(panelX + 3, 63,
                        30, 7);
                GameBase.canvas.graphics.setColor(16728064);
                GameBase.canvas.graphics.fillRect(panelX + 3, 63,
                        heroUnit.hp * 30 / Vitals.maxHpTable[heroUnit.getLevelIndex()], 7);
                GameBase.canvas.drawRegion(panelX, 60, hpIconImage.width, hpIconImage.height, 0, 0, hpIconImage);
            }
            y = 140;
        }

        // heroRow decides the hero panel's height: panelY (70) alone and 140 with a companion,
        // overriding the value set above.
        if (heroRow == 1) {
            y = panelY;
        } else if (heroRow == 2) {
            y = 140;
        }

        // 英雄的HP与MP
        if (heroState.state != 1 && heroState.state != 2) {
            // Drawing also clamps MP and HP to the level maximum, so an overheal is trimmed the
            // next time the frame is drawn.
            if (heroState.mp > Player2.maxMpByLevel[heroState.getLevelIndex()]) {
                heroState.mp = Player2.maxMpByLevel[heroState.getLevelIndex()];
            }
            GameBase.canvas.graphics.setColor(32767);
            // The MP bar sits 8 px below the HP bar. Both are 30 px wide at full value.
            GameBase.canvas.graphics.fillRect(panelX + 3, y + 11,
                    heroState.mp * 30 / Player2.maxMpByLevel[heroState.getLevelIndex()], 7);

            GameBase.canvas.graphics.setColor(13421772);
            if (heroState.hp > Player2.maxHpByLevel[heroState.getLevelIndex()]) {
                heroState.hp = Player2.maxHpByLevel[heroState.getLevelIndex()];
            }
            GameBase.canvas.graphics.fillRect(panelX + 3, y + 3,
                    30, 7);
            GameBase.canvas.graphics.setColor(16728064);
            GameBase.canvas.graphics.fillRect(panelX + 3, y + 3,
                    heroState.hp * 30 / Player2.maxHpByLevel[heroState.getLevelIndex()], 7);
            GameBase.canvas.drawRegion(panelX, y, heroBarImage.width, heroBarImage.height, 0, 0, heroBarImage);
        }

        // The hero-action state shows the effect on the selected target, and poisoned monsters
        // (state 10) get their effect drawn every frame.
        if (screenState == 13) {
            battleSurface.drawUnitEffects(0, 0, activeUnit);
        }

        for (int i = 0; i <= 2; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].state == 10) {
                battleSurface.drawUnitEffects(0, 0, i);
            }
        }
    }

    /**
     * 战斗结束后按战斗模式更新剧情状态并返回地图
     */
    private void finishBattle() {
        // Each special mode changes story state only when waitInput is set. Without it, or in any
        // other mode, the battle just returns to the current map scene.
        switch (battleMode) {
            case 1:
                if (waitInput) {
                    // Sets bit tempFlag in MapScene.gold and lowers itemLevel by one.
                    MapScene.gold |= 1 << MapScene.tempFlag;
                    MapScene.itemLevel--;
                }
                break;

            case 2:
                if (waitInput) {
                    // 伙伴加入队伍
                    MapScene.player.vitals = new Vitals();
                    MapScene.player.vitals.exp = 0;
                    MapScene.player.vitals.setElement((byte) 0);
                    Player2.hasCompanion = true;
                    MapScene.player.vitals.level = GameBase.canvas.savedCompanionLevel;
                    MapScene.player.vitals.hp = Vitals.maxHpTable[MapScene.player.vitals.getLevelIndex()];
                    MapScene.player.vitals.maxHp = (byte) MapScene.player.vitals.hp;
                    MapScene.progress = 3;
                    GameBase.canvas.mapScene.layerOverrides[stageIndex][0][3] = 0;
                    Player2.itemUnlocked[6] = true;
                    Player2.itemUnlocked[7] = true;
                    Player2.itemUnlocked[8] = true;
                }
                break;

            case 4: {
                // The record shown depends on heroState.locked and busy: both set gives 1, only
                // locked gives 0, anything else gives 2. This path returns without restarting the
                // map scene.
                int recordIndex = -1;
                if (waitInput) {
                    if (heroState.locked && heroState.busy) {
                        recordIndex = 1;
                    } else if (heroState.locked && !heroState.busy) {
                        recordIndex = 0;
                    } else {
                        recordIndex = 2;
                    }
                    GameBase.canvas.mapScene.showResultScreen(recordIndex);
                    GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.mapScene);
                    return;
                }
                break;
            }

            case 5:
                // Raises itemLevel by one only while it is below -1.
                if (waitInput && MapScene.itemLevel < -1) {
                    MapScene.itemLevel++;
                }
                break;

            case 10:
                if (waitInput) {
                    MapScene.progress = 2;
                    GameBase.canvas.mapScene.layerOverrides[stageIndex][0][3] = 0;
                    GameBase.canvas.mapScene.layerOverrides[stageIndex][1][3] = 0;
                }
                break;

            default:
                break;
        }

        // Every path except mode 4 with waitInput ends here, restarting the current scene before
        // handing control back to the map screen.
        GameBase.canvas.mapScene.startScene((byte) MapScene.currentScene, (byte) 3, (byte) 0);
        GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.mapScene);
    }

    /**
     * 寻找生命值最低的存活怪物
     *
     * @return 怪物索引，若无存活怪物则返回-1
     */
    private byte findWeakestUnit() {
        // The first living monster is always taken, and later ones only replace it with strictly
        // lower HP, so ties keep the lower slot. Example: HP {20, 8, 8} returns 1.
        byte weakestIndex = -1;
        byte minHp = 0;
        byte len = (byte) enemyUnits.length;
        for (byte i = 0; i < len; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].state != -1 && enemyUnits[i].state != 11
                    && (weakestIndex == -1 || enemyUnits[i].hp < minHp)) {
                weakestIndex = i;
                minHp = (byte) enemyUnits[i].hp;
            }
        }
        return weakestIndex;
    }

    /**
     * 计算怪物对伙伴造成的伤害并显示
     *
     * @param targetIndex 出手的怪物
     * @return 伤害值，怪物无效时为1
     */
    private byte computeHitDamage(byte targetIndex) {
        // A missing attacker returns 1 without showing a number, so callers always get a positive
        // value.
        if (enemyUnits[targetIndex].state == -1) {
            return 1;
        }
        if (enemyUnits[targetIndex].state == 11) {
            return 1;
        }
        byte dmgReduction = Vitals.typeDefense[heroUnit.element];
        // Damage is the attacker's element attack minus a fifth of the companion's element
        // defense, minus 6, with a floor of 3. Attack 20 against defense 10 gives 20 - 2 - 6 = 12.
        byte hitDamage = (byte) (Vitals.typeAttack[enemyUnits[targetIndex].element] - dmgReduction / 5 - 6);
        if (hitDamage <= 3) {
            hitDamage = 3;
        }
        // Only shows the number; the caller applies it through the companion's takeHit.
        showDamage(-hitDamage, heroUnit.posX, (short) (heroUnit.posY + heroUnit.offsetY), 16728064);
        return hitDamage;
    }

    /**
     * 计算伙伴对怪物造成的伤害并显示
     *
     * @param targetIndex 目标怪物
     * @return 伤害值，目标无效时为1
     */
    private byte computeCounterDamage(byte targetIndex) {
        if (enemyUnits[targetIndex].state == -1) {
            return 1;
        }
        if (enemyUnits[targetIndex].state == 11) {
            return 1;
        }
        byte atkPower = Vitals.typeAttack[heroUnit.element];
        // Damage is (attack / defense + 3) multiplied by the companion's level index, with a floor
        // of 3. Attack 12, defense 4 and index 2 give (3 + 3) * 2 = 12, and level index 0 always
        // yields the floor.
        byte counterDamage = (byte) ((atkPower / Vitals.typeDefense[enemyUnits[targetIndex].element] + 3)
                * heroUnit.getLevelIndex());
        if (counterDamage <= 3) {
            counterDamage = 3;
        }
        if (counterDamage > 0) {
            showDamage(-counterDamage, (short) (enemyUnits[targetIndex].posX + enemyUnits[targetIndex].offsetX),
                    (short) (enemyUnits[targetIndex].posY + enemyUnits[targetIndex].offsetY), 16728064);
        }
        return counterDamage;
    }

    /**
     * 计算英雄普攻或技能对怪物造成的伤害并显示
     *
     * @param targetIndex 目标怪物
     * @param skillLevel 技能编号（2~4为技能，5为普攻）
     * @return 伤害值，目标无效时为1
     */
    private byte computeSkillDamage(byte targetIndex, byte skillLevel) {
        if (enemyUnits[targetIndex].state == -1) {
            return 1;
        }
        if (enemyUnits[targetIndex].state == 11) {
            return 1;
        }

        byte damage = 0;
        switch (skillLevel) {
            case 2:
            case 3:
            case 4:
                // Skills 2 to 4 deal (power / defense + 5) times the skill number, with a floor of
                // 10. Power 30 against defense 5 with skill 3 gives (6 + 5) * 3 = 33.
                damage = (byte) ((Player2.skillPower[skillLevel]
                        / Vitals.typeDefense[enemyUnits[targetIndex].element] + 5) * skillLevel);
                if (damage <= 10) {
                    damage = 10;
                }
                break;

            case 5:
                // A normal attack deals level attack / defense + 6, with a floor of 3. Any other
                // skillLevel leaves damage at 0.
                damage = (byte) (Player2.attackByLevel[heroState.getLevelIndex()]
                        / Vitals.typeDefense[enemyUnits[targetIndex].element] + 6);
                if (damage <= 3) {
                    damage = 3;
                }
                break;

            default:
                break;
        }

        // 该模式下怪物至少保留1点生命
        if (battleMode == 2) {
            // Mode 2 caps the damage at hp - 1, so the target is never killed. At 1 HP the damage
            // becomes 0 and no number is shown.
            damage = (byte) Math.min(damage, enemyUnits[targetIndex].hp - 1);
        }
        if (damage > 0) {
            showDamage(-damage, (short) (enemyUnits[targetIndex].posX + enemyUnits[targetIndex].offsetX),
                    (short) (enemyUnits[targetIndex].posY + enemyUnits[targetIndex].offsetY), 16728064);
        }
        return damage;
    }

    /**
     * 计算怪物对英雄造成的伤害，扣除生命并显示
     *
     * @param targetIndex 出手的怪物
     * @return 伤害值，怪物无效时为1
     */
    private byte computeHeroDamage(byte targetIndex) {
        if (enemyUnits[targetIndex].state == -1) {
            return 1;
        }
        if (enemyUnits[targetIndex].state == 11) {
            return 1;
        }
        // Like computeHitDamage but uses the hero's level defense and subtracts 7. This method
        // also removes the HP itself, while the companion's damage is applied by the caller.
        byte actualDamage = (byte) (Vitals.typeAttack[enemyUnits[targetIndex].element]
                - Player2.defenseByLevel[heroState.getLevelIndex()] / 5 - 7);
        if (actualDamage <= 3) {
            actualDamage = 3;
        }
        heroState.hp -= actualDamage;
        showDamage(-actualDamage, heroState.posX, (short) (heroState.posY + heroState.offsetY), 16728064);
        return actualDamage;
    }

    /**
     * 启动对话
     *
     * @param lines 对话内容
     * @param phase 对话开始后的屏幕阶段
     * @param textType 为0时从头显示，否则作为文本偏移
     */
    private void startDialog(String[][] lines, byte phase, int textType) {
        // English text is wrapped to 110 px, and the other languages use the canvas's default
        // wrapping. The dialog state then advances MapScene.currentDialog.
        MapScene.currentDialog = TitleScreen.languageIndex == 0 ? GameBase.canvas.wrapRowsWith(lines, 110)
                : GameBase.canvas.wrapRows(lines);
        MapScene.dialogIndex = -1;
        MapScene.dialogAtEnd = false;
        MapScene.dialogActive = true;
        // 0 restarts from the top, and any other value is stored as the text offset instead. The
        // opening dialog passes 4.
        if (textType == 0) {
            MapScene.dialogOffset = 0;
        } else {
            MapScene.dialogTextOffset = textType;
        }
        screenStateCounter = 0;
        // The phase given decides where the dialog leads: 20 returns to returnState when done, and
        // 21 ends the battle.
        screenState = phase;
    }

    /**
     * 准备一场战斗
     *
     * @param area 战斗场景编号
     * @param player 英雄
     * @param enemyTypes 三个站位的怪物类型（-1表示空位）
     * @param levelReq 战斗奖励物品
     * @param battleMode 特殊战斗模式
     * @param levelTiers 各怪物的外观
     * @param mapRef 精灵渲染器（尚未设置时使用）
     */
    public final void start(byte area, Player2 player, byte[] enemyTypes, byte[] levelReq, byte battleMode,
            byte[] levelTiers, SpriteLoader mapRef) {
        // Fills in every per-battle field. setScreen must follow it, and step must not run until
        // both have.
        stageIndex = area;
        // Picks which intro transition style drawTransition uses.
        backdropIndex = (byte) GameCanvas2.randomInt(0, 1);
        heroState = player;
        heroUnit = null;
        // heroRow becomes 2 whenever Player2.hasCompanion is set, but heroUnit is only assigned
        // when the hero also holds a Vitals.
        if (Player2.hasCompanion) {
            if (heroState.vitals != null) {
                heroUnit = heroState.vitals;
            }
            heroRow = 2;
        } else {
            heroRow = 1;
        }
        heroState.state = 0;
        heroState.posX = 280;
        // The hero stands at x 280, at y 116 alone or 172 with a companion. The companion is fixed
        // at y 86, above the hero.
        heroState.posY = (short) (70 + heroRow * 56 - 10);
        heroState.direction = 3;
        if (heroUnit != null) {
            heroUnit.posX = 280;
            heroUnit.posY = 86;
            heroUnit.direction = 3;
            heroUnit.state = 0;
            heroUnit.poisonTurns = 0;
        }

        enemyUnits = new Vitals[3];
        totalBonus = 0;
        monsterCount = 0;
        for (int i = 0; i < 3; i++) {
            if (enemyTypes[i] != -1) {
                // Experience from all monsters is summed up front, and state 38 grants it as a
                // single total.
                totalBonus += Vitals.typeExp[enemyTypes[i]];
                monsterCount++;
                enemyUnits[i] = new Vitals();
                enemyUnits[i].setElement(enemyTypes[i]);
                enemyUnits[i].variant = levelTiers[i];
                // The middle slot stands at x 20, while slots 0 and 2 stand at 20 + monsterXOffset
                // = 60, giving a staggered formation.
                if (i != 0 && i != 2) {
                    enemyUnits[i].posX = 20;
                } else {
                    enemyUnits[i].posX = (short) (20 + monsterXOffset);
                }
                // Uses +=, so the row height 70 + slot * 56 plus the slot offset is added to
                // whatever posY the new Vitals starts with.
                enemyUnits[i].posY += 70 + i * 56 + monsterYOffsets[i];
                enemyUnits[i].direction = 1;
                enemyUnits[i].state = 0;
            }
        }

        rewardItems = levelReq;
        bannerTimer = 0;
        moveStep = -1;
        this.battleMode = battleMode;
        waitInput = false;
        // The intro state counts this down from 8, drawing one transition frame each time.
        screenStateCounter = 8;
        screenState = 0;
        if (battleSurface == null) {
            battleSurface = mapRef;
        }

        // Chooses the menu sheet by language: 0 English, 1 simplified Chinese, and any other value
        // the traditional sheet. setScreen takes it as the first image.
        if (TitleScreen.languageIndex == 0) {
            imageNames.setElementAt("/MenuitemEN.png", 0);
        } else if (TitleScreen.languageIndex == 1) {
            imageNames.setElementAt("/MenuitemCN.png", 0);
        } else {
            imageNames.setElementAt("/MenuitemTW.png", 0);
        }
    }

    /**
     * 进入目标选择并显示目标生命
     *
     * @param unitIndex 初始目标
     * @param mode 15=选择怪物，16=选择英雄或伙伴
     * @param switchable 是否允许左右切换目标
     */
    private void selectTarget(byte unitIndex, byte mode, boolean switchable) {
        // Both modes finish by setting the tip text and arrow x and switching state. The per-frame
        // state then computes arrowY.
        targetSwitchable = switchable;
        activeUnit = unitIndex;
        switch (mode) {
            case 15:
                // 从当前位置开始找第一个存活的怪物
                for (int i = 0; i < 3; i++) {
                    int u = (activeUnit + i) % 3;
                    if (enemyUnits[u] != null && enemyUnits[u].state != -1 && enemyUnits[u].state != 11) {
                        activeUnit = (byte) u;
                        break;
                    }
                    if (i == 2) {
                        activeUnit = 0;
                    }
                }
                textBuffer.setLength(0);
                // The tip reads name, a full-width colon, then hp/maxHp of the chosen monster.
                textBuffer.append(GameText.monsterNames[enemyUnits[activeUnit].element]).append("：");
                textBuffer.append(enemyUnits[activeUnit].hp).append("/").append(enemyUnits[activeUnit].maxHp);
                setBanner(textBuffer.toString());
                arrowX = (short) (slotX[activeUnit] + hpIconImage.width + 2);
                screenStateCounter = 0;
                screenState = 15;
                return;

            case 16:
                textBuffer.setLength(0);
                // Unit 1 means the companion and any other value means the hero, matching the
                // activeUnit != heroRow test used by the heal skill.
                if (activeUnit == 1) {
                    if (heroUnit != null) {
                        textBuffer.append(GameText.monsterNames[heroUnit.element]).append("：");
                        textBuffer.append(heroUnit.hp).append("/").append(Vitals.maxHpTable[heroUnit.getLevelIndex()]);
                    }
                } else {
                    textBuffer.append(GameText.heroName).append("：");
                    textBuffer.append(heroState.hp).append("/").append(Player2.maxHpByLevel[heroState.getLevelIndex()]);
                }
                setBanner(textBuffer.toString());
                arrowX = (short) (panelX - 15);
                screenStateCounter = 0;
                screenState = 16;
                break;

            default:
                break;
        }
    }

    /**
     * 执行指令菜单的选择
     *
     * @param menuIndex2 选中的指令
     * @param itemIndex 列表初始选中项
     */
    private void selectCommand(byte menuIndex2, byte itemIndex) {
        // Branches on the current menuIndex field. menuIndex2 only sets the list opened by the
        // fall-through path below.
        switch (menuIndex) {
            case 0: // 攻击
                selectTarget((byte) 0, (byte) 15, true);
                return;

            case 3: { // 逃跑
                // Escape rolls 1 to 100 against the stage's escape chance. On success it goes
                // straight to the end state without the reward states.
                if (GameCanvas2.randomInt(1, 100) <= GameText.escapeChance[stageIndex]) {
                    screenState = 36;
                    return;
                }
                // On a failed escape, the failure text floats above the hero for 8 frames and the
                // hero's action state runs. That state just counts the timer down and then hands
                // the turn to the companion or the monsters.
                messageBuffer.setLength(0);
                messageBuffer.append(GameText.escapeFailText);
                bannerX = heroState.posX;
                bannerY2 = (short) (heroState.posY + heroState.offsetY);
                bannerColor = 16777215;
                bannerTimer = 8;
                subCounter = 0;
                subMode = 0;
                screenStateCounter = 0;
                screenState = 13;
                return;
            }

            default:
                break;
        }
        // Skills and items open the list state with the given selection. Going back from a target
        // choice re-enters here with the same selection.
        menuIndex = menuIndex2;
        selectedIndex = itemIndex;
        screenStateCounter = 0;
        screenState = 12;
    }

    public final void keyPressed(int sFlag) {
        // Only records the key. step() polls it once per frame, and setting lastKey to 0 on a
        // state change discards the recorded key.
        GameBase.lastKey = sFlag;
    }

    private void onCommandKey(int nKeyIdx) {
        switch (nKeyIdx) {
            // The right soft key opens party status, and both confirm keys act on the highlighted
            // option.
            case -7:
                screenStateCounter = 0;
                screenState = 17;
                break;
            case -6:
            case -5:
                selectCommand(menuIndex, (byte) 0);
                return;
            // The four direction codes each jump to their own option, and pressing the same one
            // again flips to its partner. -4 and -3 move between items and skills, and -2 and -1
            // between escape and attack.
            case -4:
                if (menuIndex != 2) {
                    menuIndex = 2;
                    return;
                }
                menuIndex = 1;
                return;
            case -3:
                if (menuIndex != 1) {
                    menuIndex = 1;
                    return;
                }
                menuIndex = 2;
                return;
            case -2:
                if (menuIndex != 3) {
                    menuIndex = 3;
                    return;
                }
                menuIndex = 0;
                return;
            case -1:
                if (menuIndex != 0) {
                    menuIndex = 0;
                    return;
                }
                menuIndex = 3;
                return;
            default:
                break;
        }
    }

    /**
     * 物品列表的按键处理
     */
    private void onItemKey(int n) {
        switch (n) {
            case -7: // 返回指令菜单
                screenStateCounter = 0;
                selectedIndex = -1;
                screenState = 11;
                GameBase.lastKey = 0;
                setBanner(null);
                break;

            case -6:
            case -5: {
                // Presses on disabled items are ignored. Otherwise the item's id chooses the kind
                // of target to pick.
                if (!Player2.itemEnabled[heroState.getItemId(selectedIndex)]) {
                    return;
                }
                switch (heroState.getItemId(selectedIndex)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    // Ids 0 to 5 act on the hero, with no target switching.
                    case 5: // 对英雄使用
                        selectTarget(heroRow, (byte) 16, false);
                        return;
                    case 6:
                    case 7:
                    // Ids 6 to 8 need the companion. Without one the press does nothing.
                    case 8: // 对伙伴使用
                        if (Player2.hasCompanion) {
                            selectTarget((byte) 1, (byte) 16, false);
                        }
                        return;
                    case 10: // 对第一个存活的怪物使用
                        // Picks the first living slot. If the loop reaches 3 with none alive,
                        // selectTarget starts from 3, and its own modulo search wraps back into
                        // range.
                        for (byte i = 0;; i++) {
                            if (i >= 3 || enemyUnits[i] != null && enemyUnits[i].state != -1
                                    && enemyUnits[i].state != 11) {
                                selectTarget(i, (byte) 15, false);
                                return;
                            }
                        }
                    // Only an element-5 monster can be targeted. With none alive, control falls
                    // into the default case and nothing happens.
                    case 11: // 只能对第5类怪物使用
                        for (byte i = 0; i < 3; i++) {
                            if (enemyUnits[i] != null && enemyUnits[i].state != -1
                                    && enemyUnits[i].state != 11 && enemyUnits[i].element == 5) {
                                selectTarget(i, (byte) 15, false);
                                return;
                            }
                        }
                    default:
                        return;
                }
            }

            case -2:
                // Down and up wrap around the list. The list state recomputes its three-row window
                // every frame, so nothing else has to change.
                if (++selectedIndex >= heroState.itemCount) {
                    selectedIndex = 0;
                    return;
                }
                break;

            case -1:
                if (--selectedIndex < 0) {
                    selectedIndex = (byte) (heroState.itemCount - 1);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 技能列表的按键处理
     */
    private void onSkillKey(int n) {
        switch (n) {
            case -7: // 返回指令菜单
                screenStateCounter = 0;
                selectedIndex = -1;
                screenState = 11;
                GameBase.lastKey = 0;
                break;

            case -6:
            case -5:
                // Skills not flagged in skillActive ignore the confirm key.
                if (!heroState.skillActive[selectedIndex]) {
                    return;
                }
                switch (selectedIndex) {
                    case 0: // 治疗
                        selectTarget(heroRow, (byte) 16, false);
                        return;
                    // Skill 1 needs no target and starts the hero's action directly.
                    case 1: // 无需选择目标
                        subCounter = 0;
                        subMode = 0;
                        screenStateCounter = 0;
                        screenState = 13;
                        return;
                    case 2:
                    case 3:
                    // Skills 2 to 4 pick a monster, with left/right switching allowed.
                    case 4:
                        selectTarget((byte) 0, (byte) 15, true);
                        return;
                    default:
                        return;
                }

            case -2:
                if (++selectedIndex >= GameText.skillCount) {
                    selectedIndex = 0;
                    return;
                }
                break;

            case -1:
                if (--selectedIndex < 0) {
                    selectedIndex = (byte) (GameText.skillCount - 1);
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * 选择怪物目标时的按键处理
     */
    private void onTargetKey(int n) {
        byte posIndex = activeUnit;
        switch (n) {
            case -7:
                // Backing out of an attack target returns to the command menu. For skills and
                // items it reopens the list at the same entry through selectCommand.
                switch (menuIndex) {
                    case 0:
                        screenStateCounter = 0;
                        selectedIndex = -1;
                        screenState = 11;
                        GameBase.lastKey = 0;
                        setBanner(null);
                        return;
                    case 1:
                    case 2: // 回到技能或物品列表
                        selectCommand(menuIndex, selectedIndex);
                        return;
                    default:
                        return;
                }

            case -6:
            case -5: // 确认目标
                // Confirming clears the tip and starts the hero's action at its first step.
                setBanner(null);
                subCounter = 0;
                subMode = 0;
                screenStateCounter = 0;
                screenState = 13;
                return;

            case -2: {
                if (!targetSwitchable) {
                    return;
                }
                // Steps to the next slot index, and selectTarget then skips forward past dead
                // slots.
                byte next = (byte) (posIndex + 1);
                if (next >= 3) {
                    next = 0;
                }
                selectTarget(next, (byte) 15, true);
                return;
            }

            case -1: {
                if (!targetSwitchable) {
                    return;
                }
                // 向前寻找存活的怪物
                int length = enemyUnits.length;
                // Searches offsets 2, 1 and 0, so the first living slot found is the previous one
                // modulo 3. From slot 0, with slot 2 dead and slot 1 alive, it lands on 1. With
                // none alive it stays on activeUnit.
                for (int i = length - 1; i >= 0; i--) {
                    posIndex = (byte) ((activeUnit + i) % length);
                    if (enemyUnits[posIndex] != null && enemyUnits[posIndex].state != -1
                            && enemyUnits[posIndex].state != 11) {
                        break;
                    }
                }
                selectTarget(posIndex, (byte) 15, true);
                return;
            }

            default:
                break;
        }
    }

    /**
     * 选择英雄或伙伴目标时的按键处理
     */
    private void onSelectKey(int n) {
        byte posIndex = activeUnit;
        switch (n) {
            case -7:
                switch (menuIndex) {
                    case 1:
                    case 2: // 回到技能或物品列表
                        selectCommand(menuIndex, selectedIndex);
                        return;
                    default:
                        return;
                }

            case -6:
            case -5: // 确认目标
                setBanner(null);
                subCounter = 0;
                subMode = 0;
                screenStateCounter = 0;
                screenState = 13;
                return;

            case -2: {
                if (!targetSwitchable) {
                    return;
                }
                byte next = (byte) (posIndex + 1);
                // The forward key always ends on 0, and the backward key turns 0 into 1 and any
                // higher value into one less.
                if (next >= 1) {
                    next = 0;
                }
                selectTarget(next, (byte) 16, true);
                return;
            }

            case -1: {
                if (!targetSwitchable) {
                    return;
                }
                byte next = (byte) (posIndex - 1);
                if (next < 0) {
                    next = 1;
                }
                selectTarget(next, (byte) 16, true);
                return;
            }

            default:
                break;
        }
    }

    // 释放战斗资源
    public final void refresh() {
        // Releases the canvas images and unit references. setScreen and start must run again
        // before the next step().
        if (GameBase.canvas != null) {
            GameBase.canvas.clearImages();
        }
        heroState = null;
        heroUnit = null;
        enemyUnits = null;
        messageBuffer = null;
    }

    /**
     * 开始一个特效，按特效类型设置持续帧数
     */
    private void startEffect(byte nStep, short dx, short dy) {
        // Sets how many frames the effect lasts: type 0 gives 6, 1 gives 0, 2 gives 8, 3 gives 6
        // and 4 gives 5. Unknown types keep the old moveStep. The action states count moveStep
        // down and apply the effect at 0.
        effectType = nStep;
        switch (effectType) {
            case 0:
                moveStep = 6;
                break;
            case 1:
                moveStep = 0;
                break;
            case 2:
                moveStep = 8;
                break;
            case 3:
                moveStep = 6;
                break;
            case 4:
                moveStep = 5;
                break;
            default:
                return;
        }
    }

    // 显示飘字数值
    private void showDamage(int attackDamage, short x, short y, int color) {
        // Positive values get a '+' and negative ones print their own '-', so -12 shows "-12" and
        // a heal of 20 shows "+20". Each call restarts the 8-frame float.
        messageBuffer.setLength(0);
        if (attackDamage > 0) {
            messageBuffer.append('+');
        }
        messageBuffer.append(attackDamage);
        bannerX = x;
        bannerY2 = y;
        bannerColor = color;
        bannerTimer = 8;
    }

    public final void setCritChance(byte tmpIndex, byte tmpIndex2) {
        // Only the first argument is stored. updateMonster rolls it each time a monster attacks.
        critChance = tmpIndex;
    }

    /**
     * 从指定位置起寻找下一个存活的怪物，作为下一个行动者
     */
    private boolean findAliveFrom(byte startIndex) {
        // Scans from startIndex upward only. It returns false when no living monster is at or
        // after that slot, which marks both a won battle (start 0) and the end of a monster round
        // (start nextUnit + 1).
        byte len = (byte) enemyUnits.length;
        for (byte i = startIndex; i < len; i++) {
            if (enemyUnits[i] != null && enemyUnits[i].state != -1 && enemyUnits[i].state != 11) {
                // Resets the monster counters so the next monster's turn starts from its first
                // step.
                nextUnit = i;
                actionCount = 0;
                attackStep = 0;
                return true;
            }
        }
        return false;
    }

    // 设置提示框文字，null 时隐藏
    private static void setBanner(String text) {
        // Called from the constructor before bannerBuffer may exist, so it creates the buffer on
        // demand.
        if (bannerBuffer == null) {
            bannerBuffer = new StringBuffer();
        }
        bannerBuffer.setLength(0);
        if (text == null) {
            bannerStage = -1;
        }
        if (text != null) {
            bannerBuffer.append(text);
            bannerTextWidth = (short) GameCanvas2.font.stringWidth(
                    new StringBuffer().append(bannerBuffer.toString()).append(20).toString());
            // New text restarts the count-in at stage 0, so a changed tip is shown from the
            // beginning.
            bannerStage = 0;
        }
    }

    /**
     * 每帧更新与绘制，按屏幕阶段分派
     */
    public final void step() {
        // A pending resume from the canvas sets resumeMusic, and the player is reopened at the
        // start of the next frame. Playback is resumed every frame and stopped in the end state.
        if (GameBase.canvas.soundOn) {
            if (resumeMusic) {
                GameCanvas2.music.reopen();
                resumeMusic = false;
            }
            if (GameBase.canvas.resumePending) {
                resumeMusic = true;
                GameBase.canvas.resumePending = false;
            }
            GameCanvas2.music.resume();
            if (screenState == 36) {
                GameCanvas2.music.stop();
            }
        }

        switch (screenState) {
            case 0: // 开场过渡
                drawBackground();
                GameBase.canvas.drawTransition(screenStateCounter, 8, backdropIndex);
                GameBase.canvas.drawSoftKeys(null, null, GameText.stageColors[stageIndex]);
                // When the countdown passes 0 the menu opens. In mode 4 the opening dialog is
                // queued, and the end of this step starts it with the menu as returnState.
                if (--screenStateCounter < 0) {
                    if (battleMode == 4) {
                        pendingBanner = 1;
                    }
                    menuIndex = 0;
                    selectedIndex = -1;
                    screenStateCounter = 0;
                    screenState = 11;
                    GameBase.lastKey = 0;
                }
                break;

            case 1: // 怪物行动
                drawFrame();
                if (bannerTimer > 0 && moveStep <= 0) {
                    drawStatusText();
                }
                updateMonster(nextUnit);
                GameBase.canvas.drawSoftKeys(null, null, GameText.stageColors[stageIndex]);
                break;

            case 11: { // 指令菜单
                // The scene is drawn only on the first menu frame; afterwards only the menu is
                // redrawn on top of it.
                if (screenStateCounter == 0) {
                    drawFrame();
                }
                GameBase.canvas.graphics.setColor(GameText.stageColors[stageIndex]);
                GameBase.canvas.drawSoftKeys(GameText.softSelect, GameText.softMenu, GameText.stageColors[stageIndex]);
                drawCommandMenu(menuIndex, menuBaseImage, menuItemImage);
                screenStateCounter++;
                int key;
                if ((key = pollKey()) != 0) {
                    onCommandKey(key);
                }
                break;
            }

            case 12: // 技能或物品列表
                if (screenStateCounter <= 0) {
                    drawFrame();
                }
                switch (menuIndex) {
                    case 1: { // 技能
                        GameBase.canvas.drawRegion(43, 35, 234, 170, 0, 0, dialogFrameImage);
                        drawSkillList(selectedIndex, heroState.skillActive, itemListImage);
                        GameBase.graphics.setColor(12499085);
                        GameBase.graphics.drawLine(GameBase.centerX - 40, 155, GameBase.centerX + 40, 155);
                        GameBase.canvas.graphics.setColor(0);
                        GameBase.canvas.graphics.setFont(GameCanvas2.font);
                        // 说明过长时滚动显示
                        if (GameCanvas2.font.stringWidth(GameText.skillDescriptions[selectedIndex]) > 160) {
                            if (++screenStateCounter * 2 > GameCanvas2.font
                                    .stringWidth(GameText.skillDescriptions[selectedIndex]) + 100) {
                                screenStateCounter = 0;
                            }
                            // Clips to a 175x22 strip so the scrolling text stays inside the
                            // description area.
                            GameBase.canvas.graphics.setClip(GameBase.centerX - dialogRightX / 2 - 35, 160, 175, 22);
                            GameBase.canvas.graphics.drawString(GameText.skillDescriptions[selectedIndex],
                                    listTextX - 50 - screenStateCounter * 2, 160, Graphics.TOP | Graphics.LEFT);
                            GameBase.canvas.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                        } else {
                            GameBase.canvas.graphics.drawString(GameText.skillDescriptions[selectedIndex],
                                    GameBase.centerX, 160, Graphics.TOP | Graphics.HCENTER);
                        }
                        GameBase.canvas.drawRegion(listTextX - 5, scrollBarY, scrollBarImage.width,
                                scrollBarImage.height, 0, 0, scrollBarImage);
                        // The ball's y offset is selectedIndex * 10 / skillCount, scaled by the
                        // bar height plus half the ball height over 10, in integer steps. With 5
                        // skills and entry 3 selected the first factor is 6.
                        GameBase.canvas.drawRegion(scrollBallX - scrollBallImage.width / 2,
                                scrollBallY - scrollBallImage.height / 2 + selectedIndex * 10 / GameText.skillCount
                                        * (scrollBarImage.height + scrollBallImage.height / 2) / 10 + 3,
                                scrollBallImage.width, scrollBallImage.height, 0, 0, scrollBallImage);
                        GameBase.canvas.drawSoftKeys(GameText.softSelect, GameText.softBack,
                                GameText.stageColors[stageIndex]);
                        // For short descriptions the counter stays at 1, so the scene is not
                        // redrawn again.
                        if (screenStateCounter <= 0) {
                            screenStateCounter++;
                        }
                        int key;
                        if ((key = pollKey()) != 0) {
                            onSkillKey(key);
                        }
                        break;
                    }

                    case 2: { // 物品
                        // With no items only a notice is shown, and a confirm key returns to the
                        // menu. The early return skips the banner update and any queued dialog for
                        // this frame.
                        if (heroState.itemCount <= 0) {
                            GameBase.canvas.drawRegion(43, GameBase.centerY - 50, 234, 100, 0, 170, dialogFrameImage);
                            GameBase.canvas.graphics.setColor(6766141);
                            GameBase.canvas.graphics.drawString(GameText.noItemsText, GameBase.centerX,
                                    GameBase.centerY, Graphics.TOP | Graphics.HCENTER);
                            GameBase.canvas.drawSoftKeys(GameText.softOk, GameText.softReturn,
                                    GameText.stageAltColors[stageIndex]);
                            switch (pollKey()) {
                                case -6:
                                case -5:
                                    screenStateCounter = 0;
                                    screenState = 11;
                                    GameBase.lastKey = 0;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }

                        GameBase.canvas.drawRegion(43, 35, 234, 170, 0, 0, dialogFrameImage);
                        drawItemList(selectedIndex, heroState, Player2.itemEnabled, itemListImage);
                        GameBase.graphics.setColor(12499085);
                        GameBase.graphics.drawLine(GameBase.centerX - 40, 155, GameBase.centerX + 40, 155);
                        GameBase.canvas.graphics.setColor(0);
                        GameBase.canvas.graphics.setFont(GameCanvas2.font);
                        // 说明过长时滚动显示
                        if (GameCanvas2.font.stringWidth(
                                GameText.itemDescriptions[heroState.getItemId(selectedIndex)]) > 175) {
                            if (++screenStateCounter * 2 > GameCanvas2.font.stringWidth(
                                    GameText.itemDescriptions[heroState.getItemId(selectedIndex)]) + 100) {
                                screenStateCounter = 0;
                            }
                            GameBase.canvas.graphics.setClip(GameBase.centerX - dialogRightX / 2 - 35, 160, 175, 22);
                            GameBase.canvas.graphics.drawString(
                                    GameText.itemDescriptions[heroState.getItemId(selectedIndex)],
                                    listTextX - 50 - screenStateCounter * 2, 160, Graphics.TOP | Graphics.LEFT);
                            GameBase.canvas.graphics.setClip(0, 0, GameBase.screenWidth, GameBase.screenHeight);
                        } else {
                            GameBase.canvas.graphics.drawString(
                                    GameText.itemDescriptions[heroState.getItemId(selectedIndex)], GameBase.centerX,
                                    160, Graphics.TOP | Graphics.HCENTER);
                        }
                        // The scroll bar appears only when the list needs scrolling.
                        if (heroState.itemCount > 3) {
                            GameBase.canvas.drawRegion(listTextX - 5, scrollBarY, scrollBarImage.width,
                                    scrollBarImage.height, 0, 0, scrollBarImage);
                            GameBase.canvas.drawRegion(scrollBallX - scrollBallImage.width / 2,
                                    scrollBallY - scrollBallImage.height / 2 + selectedIndex * 10
                                            / heroState.itemCount
                                            * (scrollBarImage.height + scrollBallImage.height / 2) / 10,
                                    scrollBallImage.width, scrollBallImage.height, 0, 0, scrollBallImage);
                        }
                        GameBase.canvas.drawSoftKeys(GameText.softSelect, GameText.softBack,
                                GameText.stageColors[stageIndex]);
                        if (screenStateCounter <= 0) {
                            screenStateCounter++;
                        }
                        int key;
                        if ((key = pollKey()) != 0) {
                            onItemKey(key);
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 13: // 英雄行动
                updateHero();
                GameBase.canvas.drawSoftKeys(null, null, GameText.stageColors[stageIndex]);
                break;

            case 14: // 伙伴行动
                updateCompanion();
                GameBase.canvas.drawSoftKeys(null, null, GameText.stageColors[stageIndex]);
                break;

            case 15: { // 选择怪物
                drawFrame();
                GameBase.canvas.graphics.setColor(GameText.stageColors[stageIndex]);
                GameBase.canvas.drawSoftKeys(GameText.softSelect, GameText.softBack, GameText.stageColors[stageIndex]);
                // The arrow follows the target's bar height. It is drawn with Sprite.TRANS_ROT90
                // (5) and shifts 2 px as the counter toggles between 0 and 1.
                arrowY = (short) (enemyUnits[activeUnit].posY - unitOffsets[enemyUnits[activeUnit].element]);
                GameBase.canvas.graphics.drawRegion(arrowImage.image, 0, 0, arrowImage.width, arrowImage.height, 5,
                        arrowX - screenStateCounter * 2, arrowY, Graphics.TOP | Graphics.LEFT);
                if (++screenStateCounter == 2) {
                    screenStateCounter = 0;
                }
                int key;
                if ((key = pollKey()) != 0) {
                    onTargetKey(key);
                }
                break;
            }

            case 16: { // 选择英雄或伙伴
                drawFrame();
                GameBase.canvas.graphics.setColor(GameText.stageColors[stageIndex]);
                GameBase.canvas.drawSoftKeys(GameText.softSelect, GameText.softBack, GameText.stageColors[stageIndex]);
                // With a companion, unit 1 points at y 60 and unit 2 at y 145. Alone, the arrow
                // points at the hero panel, and TRANS_ROT270 (6) turns it the other way.
                if (heroUnit != null) {
                    if (activeUnit == 1) {
                        arrowY = 60;
                    } else if (activeUnit == 2) {
                        arrowY = 145;
                    }
                } else {
                    arrowY = (short) panelY;
                }
                GameBase.canvas.graphics.drawRegion(arrowImage.image, 0, 0, arrowImage.width, arrowImage.height, 6,
                        arrowX - screenStateCounter * 2, arrowY, Graphics.TOP | Graphics.LEFT);
                if (++screenStateCounter == 2) {
                    screenStateCounter = 0;
                }
                int key;
                if ((key = pollKey()) != 0) {
                    onSelectKey(key);
                }
                break;
            }

            case 17: { // 队伍状态
                if (screenStateCounter == 0) {
                    drawFrame();
                }
                GameBase.canvas.drawRegion(43, 35, 234, 170, 0, 0, dialogFrameImage);
                // With no companion only the party stats are shown. Page arrows and paging appear
                // only while both the companion and the hero's vitals have HP above 0.
                if (heroUnit == null) {
                    MapScene.drawPartyStats(TitleScreen.languageIndex == 0 ? 30 : 0, 0);
                } else if (heroUnit != null && heroUnit.hp > 0 && heroState.vitals.hp > 0) {
                    GameBase.canvas.graphics.drawRegion(arrowImage.image, 0, 0, arrowImage.width, arrowImage.height,
                            5, GameBase.centerX - 33, 58, Graphics.TOP | Graphics.LEFT);
                    GameBase.canvas.graphics.drawRegion(arrowImage.image, 0, 0, arrowImage.width, arrowImage.height,
                            6, GameBase.centerX + 25, 58, Graphics.TOP | Graphics.LEFT);
                    if (statusPage == 0) { // 英雄
                        MapScene.drawPartyStats(TitleScreen.languageIndex == 0 ? 30 : 0, 0);
                    } else if (statusPage == 1) { // 伙伴
                        MapScene.drawHeroStats(TitleScreen.languageIndex == 0 ? 30 : 0);
                    }
                }
                GameBase.graphics.setColor(GameText.stageColors[stageIndex]);
                GameBase.canvas.drawSoftKeys(null, GameText.softBack, GameText.stageColors[stageIndex]);
                screenStateCounter++;
                int key = pollKey();
                // Without a companion Vitals only the back key works. Otherwise -4 and -3 flip
                // statusPage between 0 and 1.
                if (heroState.vitals == null) {
                    switch (key) {
                        case -7:
                            screenStateCounter = 0;
                            selectedIndex = -1;
                            screenState = 11;
                            GameBase.lastKey = 0;
                            setBanner(null);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                switch (key) {
                    case -7:
                        screenStateCounter = 0;
                        selectedIndex = -1;
                        screenState = 11;
                        GameBase.lastKey = 0;
                        setBanner(null);
                        break;
                    case -4:
                        if (++statusPage > 1) {
                            statusPage = 0;
                        }
                        break;
                    case -3:
                        if (--statusPage < 0) {
                            statusPage = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }

            case 20: { // 普通对话
                if (screenStateCounter == 0) {
                    drawFrame();
                    GameBase.canvas.drawSoftKeys(null, null, GameText.stageColors[stageIndex]);
                    // Clearing the request on the first frame stops step() from restarting the
                    // same dialog every frame.
                    pendingBanner = -1;
                }
                GameBase.canvas.drawRegion(43, 130, 234, 100, 0, 170, dialogFrameImage);
                int key = pollKey();
                // updateDialog returns true when the dialog is done, which returns to the state
                // saved in returnState.
                if (GameBase.canvas.mapScene.updateDialog(key, MapScene.currentDialog)) {
                    screenStateCounter = 0;
                    screenState = returnState;
                }
                if (MapScene.dialogActive) {
                    // While the dialog is active a small arrow bobs 2 px at the lower right.
                    GameBase.canvas.drawRegion(245, 200 - screenStateCounter * 2, arrowImage.width, arrowImage.height,
                            0, 0, arrowImage);
                    if (++screenStateCounter == 2) {
                        screenStateCounter = 0;
                    }
                    break;
                }
                GameBase.canvas.drawSoftKeys(GameText.softOk, GameText.softReturn, GameText.stageColors[stageIndex]);
                break;
            }

            case 21: { // 结束战斗的对话
                int key = pollKey();
                if (screenStateCounter == 0) {
                    drawFrame();
                    GameBase.canvas.drawSoftKeys(null, null, GameText.stageColors[stageIndex]);
                }
                GameBase.canvas.drawRegion(43, 130, 234, 100, 0, 170, dialogFrameImage);
                if (GameBase.canvas.mapScene.updateDialog(key, MapScene.currentDialog)) {
                    // At the end of this dialog, a battle with waitInput set goes to the victory
                    // states unless battleMode is 7. Otherwise it ends without rewards.
                    if (waitInput && battleMode != 7) {
                        screenStateCounter = 0;
                        screenState = 31;
                    } else {
                        screenStateCounter = 0;
                        screenState = 36;
                    }
                }
                if (MapScene.dialogActive) {
                    GameBase.canvas.drawRegion(245, 200 - screenStateCounter * 2, arrowImage.width, arrowImage.height,
                            0, 0, arrowImage);
                    if (++screenStateCounter == 2) {
                        screenStateCounter = 0;
                    }
                    break;
                }
                GameBase.canvas.drawSoftKeys(GameText.softOk, GameText.softReturn, GameText.stageColors[stageIndex]);
                break;
            }

            case 30: // 战败
                GameBase.canvas.mapScene.showResultScreen(defeatEvent);
                GameBase.canvas.mapScreen.switchTo(this, GameBase.canvas.mapScene);
                break;

            case 31: // 胜利结算
                // Victory order: a valid reward item (0 to 13) first, then experience while the
                // hero is below level 10 or the companion below its maximum level, otherwise
                // straight to the end.
                if (rewardItems[0] >= 0 && rewardItems[0] < 14) {
                    screenStateCounter = 0;
                    screenState = 37;
                    GameBase.lastKey = 0;
                    return;
                }
                if (heroState.level < 10) {
                    screenStateCounter = 0;
                    heroLeveledUp = false;
                    companionLeveledUp = false;
                    screenState = 38;
                    GameBase.lastKey = 0;
                    return;
                }
                if (heroUnit != null) {
                    if (heroUnit.level < Vitals.maxLevel) {
                        screenStateCounter = 0;
                        heroLeveledUp = false;
                        companionLeveledUp = false;
                        screenState = 38;
                        GameBase.lastKey = 0;
                        return;
                    }
                    screenStateCounter = 0;
                    screenState = 36;
                    return;
                }
                screenStateCounter = 0;
                screenState = 36;
                break;

            case 34: { // 升级属性
                drawFrame();
                int lineY = GameBase.centerY - 60 + 2;
                GameBase.canvas.drawRegion(GameBase.centerX - 110, GameBase.centerY - 85, 110, 100, 0, 0,
                        dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX, GameBase.centerY - 85, 80, 100, 154, 0, dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX - 110, GameBase.centerY - 85 + 100, 110, 20, 0, 100,
                        dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX, GameBase.centerY - 85 + 100, 80, 20, 154, 100,
                        dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX - 110, GameBase.centerY - 85 + 120, 110, 20, 0, 100,
                        dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX, GameBase.centerY - 85 + 120, 80, 20, 154, 100,
                        dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX - 110, GameBase.centerY - 85 + 140, 110, 48, 0, 120,
                        dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX, GameBase.centerY - 85 + 140, 80, 48, 154, 120,
                        dialogFrameImage);
                GameBase.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                GameBase.graphics.setColor(6766141);
                GameBase.graphics.drawString(GameText.levelUpTitle, GameBase.centerX - 10, lineY,
                        Graphics.TOP | Graphics.HCENTER);
                lineY += 18;
                GameBase.graphics.setColor(16576386);
                GameBase.graphics.drawLine(GameBase.centerX - 40 - 10, lineY, GameBase.centerX + 40 - 10, lineY);
                GameBase.graphics.setColor(6766141);

                // Page 0 shows the hero's new stats and page 1 the companion's. Each page is drawn
                // only when that unit actually leveled.
                if (heroLeveledUp && statPage == 0) { // 英雄属性
                    lineY += 4;
                    GameBase.graphics.drawString(GameText.heroName, GameBase.centerX + 18 - 10, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    lineY += 18;
                    GameBase.graphics.drawString(GameText.levelLabel, GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    GameBase.graphics.drawString(String.valueOf(heroState.level), GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.LEFT);
                    lineY += 18;
                    GameBase.graphics.drawString(GameText.hpLabel, GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    GameBase.graphics.drawString(String.valueOf(heroState.hp), GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.LEFT);
                    lineY += 18;
                    GameBase.graphics.drawString(GameText.mpLabel, GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    GameBase.graphics.drawString(String.valueOf(heroState.mp), GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.LEFT);
                    lineY += 18;
                    GameBase.graphics.drawString(GameText.attackLabel, GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    GameBase.graphics.drawString(String.valueOf(Player2.attackByLevel[heroState.getLevelIndex()]),
                            GameBase.centerX + 18, lineY, Graphics.TOP | Graphics.LEFT);
                    lineY += 18;
                    GameBase.graphics.drawString(GameText.defenseLabel, GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    GameBase.graphics.drawString(String.valueOf(Player2.defenseByLevel[heroState.getLevelIndex()]),
                            GameBase.centerX + 18, lineY, Graphics.TOP | Graphics.LEFT);
                    // Once the level-up animation finishes, the sprite is returned to action 0.
                    if (Animator.finished) {
                        battleSurface.heroSprite.setAction(0);
                    }
                } else if (companionLeveledUp && statPage == 1) { // 伙伴属性
                    lineY += 4;
                    GameBase.graphics.drawString(GameText.companionName, GameBase.centerX + 18 - 10, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    lineY += 18;
                    GameBase.graphics.drawString(GameText.levelLabel, GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    GameBase.graphics.drawString(String.valueOf(heroUnit.level), GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.LEFT);
                    lineY += 18;
                    GameBase.graphics.drawString(GameText.hpLabel, GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    GameBase.graphics.drawString(String.valueOf(heroUnit.hp), GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.LEFT);
                    lineY += 18;
                    GameBase.graphics.drawString(GameText.attackLabel, GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    GameBase.graphics.drawString(String.valueOf(Vitals.damageTable[heroUnit.getLevelIndex()]),
                            GameBase.centerX + 18, lineY, Graphics.TOP | Graphics.LEFT);
                    lineY += 18;
                    GameBase.graphics.drawString(GameText.defenseLabel, GameBase.centerX + 18, lineY,
                            Graphics.TOP | Graphics.RIGHT);
                    GameBase.graphics.drawString(String.valueOf(Vitals.defenseTable[heroUnit.getLevelIndex()]),
                            GameBase.centerX + 18, lineY, Graphics.TOP | Graphics.LEFT);
                    if (Animator.finished) {
                        battleSurface.mirrorSprite.setAction(0);
                    }
                }

                GameBase.graphics.setColor(GameText.stageColors[stageIndex]);
                GameBase.canvas.drawSoftKeys(GameText.softOk, null, GameText.stageColors[stageIndex]);
                int key;
                if ((key = pollKey()) == -6 || key == -5) {
                    // When both leveled, the first confirm swaps to the companion page and
                    // animation. The second goes to the new-skill state if the hero's level index
                    // is 1 to 5, and otherwise ends.
                    if (bothLeveledUp) { // 两页都要显示
                        if (statPage == 0) {
                            statPage = 1;
                            battleSurface.heroSprite.setAction(0);
                            battleSurface.mirrorSprite.setAction(7);
                        } else if (statPage == 1) {
                            if (heroState.getLevelIndex() >= 1 && heroState.getLevelIndex() <= 5 && heroLeveledUp) {
                                battleSurface.mirrorSprite.setAction(0);
                                screenState = 35;
                            } else {
                                battleSurface.mirrorSprite.setAction(0);
                                screenState = 36;
                            }
                        }
                    } else if (heroLeveledUp) {
                        // 这些等级会学到新技能
                        if (heroState.getLevelIndex() >= 1 && heroState.getLevelIndex() <= 5) {
                            screenState = 35;
                            if (heroUnit != null) {
                                battleSurface.mirrorSprite.setAction(0);
                            }
                            battleSurface.heroSprite.setAction(0);
                        } else {
                            screenStateCounter = 0;
                            screenState = 36;
                        }
                    } else if (companionLeveledUp) {
                        screenStateCounter = 0;
                        screenState = 36;
                    }
                }
                screenStateCounter++;
                break;
            }

            case 35: { // 学会新技能
                drawFrame();
                GameBase.canvas.drawRegion(GameBase.centerX - 117, GameBase.centerY - 50, 234, 100, 0, 170,
                        dialogFrameImage);
                GameBase.canvas.graphics.setColor(0);
                GameBase.canvas.graphics.setFont(GameCanvas2.font);
                // The skill learned is levelIndex - 1, so reaching index 3 teaches skill 2.
                GameBase.canvas.graphics.drawString(
                        GameText.learnedSkillLabel + GameText.skillNames[heroState.getLevelIndex() - 1],
                        GameBase.centerX, GameBase.centerY - 10, Graphics.TOP | Graphics.HCENTER);
                GameBase.canvas.drawSoftKeys(GameText.softOk, null, GameText.stageColors[stageIndex]);
                switch (pollKey()) {
                    case -6:
                    case -5:
                        // The skill is unlocked in any case, but marked usable now only if the
                        // current MP covers its cost.
                        heroState.skillUnlocked[heroState.getLevelIndex() - 1] = true;
                        // MP 足够时技能立即可用
                        if (heroState.mp >= Player2.skillCost[heroState.getLevelIndex() - 1]) {
                            heroState.skillActive[heroState.getLevelIndex() - 1] = true;
                        }
                        screenState = 36;
                        break;
                    default:
                        break;
                }
                break;
            }

            case 36: // 结束战斗
                finishBattle();
                break;

            case 37: { // 获得奖励物品
                // The scene behind the reward box is drawn once, then the box is redrawn every
                // frame.
                if (screenStateCounter == 0) {
                    drawFrame();
                }
                screenStateCounter++;
                int titleY = GameBase.centerY - 30;
                int textX = GameBase.centerX - 55 + 4 - 20;
                GameBase.canvas.drawRegion(GameBase.centerX - dialogFrameImage.width / 2, GameBase.centerY - 50, 234,
                        40, 0, 170, dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX - dialogFrameImage.width / 2, GameBase.centerY - 10, 234,
                        20, 0, 210, dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX - dialogFrameImage.width / 2, GameBase.centerY + 10, 234,
                        20, 0, 210, dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX - dialogFrameImage.width / 2, GameBase.centerY + 30, 234,
                        40, 0, 230, dialogFrameImage);
                GameBase.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                GameBase.graphics.setColor(6766141);
                GameBase.graphics.drawString(GameText.rewardTitle, GameBase.centerX, titleY,
                        Graphics.TOP | Graphics.HCENTER);
                int lineY = titleY + 18;
                GameBase.graphics.setColor(12499085);
                GameBase.graphics.drawLine(GameBase.centerX - 50, lineY, GameBase.centerX + 50, lineY);
                GameBase.graphics.setColor(6766141);
                lineY += 6;
                GameBase.graphics.drawString(GameText.gotItemLabel, textX, lineY, Graphics.TOP | Graphics.LEFT);
                GameBase.graphics.drawString(GameText.itemNames[rewardItems[0]], textX + 30, lineY + 18,
                        Graphics.TOP | Graphics.LEFT);
                GameBase.canvas.drawSoftKeys(GameText.softOk, null, GameText.stageColors[stageIndex]);
                int key;
                if ((key = pollKey()) != -6 && key != -5) {
                    break;
                }
                // The item is added only on confirm. The next step is experience for a hero below
                // level 10, or the end; the companion's experience is not checked here.
                if (rewardItems[0] >= 0 && rewardItems[0] < 14) {
                    heroState.addItem(rewardItems[0], (byte) 1);
                }
                if (heroState.level < 10) {
                    heroLeveledUp = false;
                    companionLeveledUp = false;
                    screenStateCounter = 0;
                    screenState = 38;
                    GameBase.lastKey = 0;
                    break;
                }
                screenStateCounter = 0;
                screenState = 36;
                break;
            }

            case 38: { // 获得经验
                if (screenStateCounter == 0) {
                    drawFrame();
                }
                screenStateCounter++;
                int titleY = GameBase.centerY - 30;
                int textX = GameBase.centerX - 55 + 4 - 20;
                GameBase.canvas.drawRegion(GameBase.centerX - dialogFrameImage.width / 2, GameBase.centerY - 50, 234,
                        40, 0, 170, dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX - dialogFrameImage.width / 2, GameBase.centerY - 10, 234,
                        20, 0, 210, dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX - dialogFrameImage.width / 2, GameBase.centerY + 10, 234,
                        20, 0, 210, dialogFrameImage);
                GameBase.canvas.drawRegion(GameBase.centerX - dialogFrameImage.width / 2, GameBase.centerY + 30, 234,
                        40, 0, 230, dialogFrameImage);
                GameBase.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                GameBase.graphics.setColor(6766141);
                GameBase.graphics.drawString(GameText.rewardTitle, GameBase.centerX, titleY,
                        Graphics.TOP | Graphics.HCENTER);
                int lineY = titleY + 18;
                GameBase.graphics.setColor(12499085);
                GameBase.graphics.drawLine(GameBase.centerX - 50, lineY, GameBase.centerX + 50, lineY);
                GameBase.graphics.setColor(6766141);

                // The hero's line is hidden at level 10. The companion's line moves up to take its
                // place in that case.
                if (heroState.level < 10) {
                    lineY += 6;
                    GameBase.graphics.drawString(GameText.heroName + " " + GameText.expGainLabel + totalBonus, textX,
                            lineY, Graphics.TOP | Graphics.LEFT);
                }
                if (heroUnit != null && heroUnit.level < Vitals.maxLevel) {
                    if (heroState.level >= 10) {
                        lineY += 6;
                    } else {
                        lineY += 18;
                    }
                    if (TitleScreen.languageIndex == 0) {
                        GameBase.graphics.drawString(GameText.companionName + " " + GameText.expGainLabel
                                + totalBonus * companionExpShare / 100, textX - 13, lineY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        GameBase.graphics.drawString(GameText.companionName + " " + GameText.expGainLabel
                                + totalBonus * companionExpShare / 100, textX + 30, lineY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                GameBase.graphics.setColor(16776845);
                GameBase.canvas.drawSoftKeys(GameText.softOk, null, GameText.stageColors[stageIndex]);

                int key;
                if ((key = pollKey()) != -6 && key != -5) {
                    break;
                }

                // 英雄获得经验，足够时升级
                if (heroState.level < 10) {
                    heroState.exp += totalBonus;
                    if (heroState.exp >= Player2.expToLevel[heroState.getLevelIndex()]) {
                        heroState.exp -= Player2.expToLevel[heroState.getLevelIndex()];
                        if (heroState.level < 10) {
                            heroState.level++;
                        }
                        heroState.hp = Player2.maxHpByLevel[heroState.getLevelIndex()];
                        heroState.addMp(Player2.maxMpByLevel[heroState.getLevelIndex()]);
                        heroLeveledUp = true;
                    }
                } else {
                    heroLeveledUp = false;
                }

                // 伙伴按比例获得经验，足够时升级
                if (heroUnit != null) {
                    if (heroUnit.level < Vitals.maxLevel) {
                        // The companion gets the shared percentage, but a companion at 0 HP gains
                        // no level.
                        heroUnit.exp += totalBonus * companionExpShare / 100;
                        if (heroUnit != null && heroUnit.hp > 0
                                && heroUnit.exp >= Vitals.expTable[heroUnit.getLevelIndex()]) {
                            heroUnit.exp -= Vitals.expTable[heroUnit.getLevelIndex()];
                            if (heroUnit.level < Vitals.maxLevel) {
                                heroUnit.level++;
                            }
                            heroUnit.hp = heroUnit.maxHp = Vitals.maxHpTable[heroUnit.getLevelIndex()];
                            companionLeveledUp = true;
                        }
                    }
                } else {
                    companionLeveledUp = false;
                }

                // Without any level-up the battle ends here. Otherwise the level-up page is chosen
                // and the matching sprite plays its level-up action.
                if (!heroLeveledUp && !companionLeveledUp) {
                    screenState = 36;
                    break;
                }
                Animator sprite;
                int action;
                if (heroLeveledUp && !companionLeveledUp) {
                    screenStateCounter = 0;
                    statPage = 0;
                    bothLeveledUp = false;
                    screenState = 34;
                    GameBase.lastKey = 0;
                    sprite = battleSurface.heroSprite;
                    action = 11;
                } else if (!heroLeveledUp && companionLeveledUp) {
                    screenStateCounter = 0;
                    statPage = 1;
                    bothLeveledUp = false;
                    screenState = 34;
                    GameBase.lastKey = 0;
                    sprite = battleSurface.mirrorSprite;
                    action = 7;
                } else {
                    screenStateCounter = 0;
                    statPage = 0;
                    bothLeveledUp = true;
                    screenState = 34;
                    GameBase.lastKey = 0;
                    sprite = battleSurface.heroSprite;
                    action = 11;
                }
                sprite.setAction(action);
                break;
            }

            default:
                break;
        }

        // Runs after every state that breaks rather than returns, so the tip box advances and is
        // drawn on top of the state's output.
        updateBanner();
        // 提示框底图，文字过长时拼接加宽
        if (bannerBuffer.length() != 0) {
            // A tip wider than the frame minus 30 px gets a longer box: a 50-px left cap, two
            // 60-px copies of the middle from x 40, then the rest of the image from x 100.
            if (GameCanvas2.font.stringWidth(bannerBuffer.toString()) > bannerImage.width - 30) {
                GameBase.canvas.drawRegion(tipX - 20, tipY, 50, bannerImage.height, 0, 0, bannerImage);
                GameBase.canvas.drawRegion(tipX - 20 + 30, tipY, 60, bannerImage.height, 40, 0, bannerImage);
                GameBase.canvas.drawRegion(tipX - 20 + 90, tipY, 60, bannerImage.height, 40, 0, bannerImage);
                GameBase.canvas.drawRegion(tipX - 20 + 150, tipY, bannerImage.width - 100, bannerImage.height, 100, 0,
                        bannerImage);
            } else {
                GameBase.canvas.drawRegion(tipX - 15, tipY, bannerImage.width, bannerImage.height, 0, 0, bannerImage);
            }
        }
        drawBanner(GameBase.canvas);

        // A queued dialog saves the current state as its return point and opens in the plain
        // dialog state, 20.
        if (pendingBanner > 0) {
            returnState = screenState;
            switch (pendingBanner) {
                case 1: // 开场对话
                    startDialog(dialogLines[2], (byte) 20, 4);
                    break;
                case 2: // 伙伴倒下
                    startDialog(dialogLines[3], (byte) 20, 0);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * 伙伴自动攻击生命最低的怪物
     */
    private void updateCompanion() {
        drawFrame();
        if (bannerTimer > 0) {
            drawStatusText();
        }

        boolean isFinished = false;
        switch (animPhase) {
            // The companion walks to 85 px right of the weakest monster for 8 frames, strikes for
            // 8 frames with the hit on the 4th, then turns back for 8 frames.
            case 0: // 移动到目标前方
                if (animCounter == 0) {
                    heroUnit.targetX = enemyUnits[targetIndex].posX + 85;
                    heroUnit.targetY = enemyUnits[targetIndex].posY;
                }
                heroUnit.state = 1;
                animCounter++;
                if (animCounter == 8) {
                    heroUnit.frame = 0;
                    heroUnit.state = 2;
                    animCounter = 0;
                    animPhase = 1;
                }
                break;

            case 1: // 攻击
                if (animCounter == 0) {
                    heroUnit.frame = animCounter;
                    heroUnit.state = 2;
                }
                animCounter++;
                if (animCounter == 4) {
                    // computeCounterDamage shows the number, and takeHit applies it to the
                    // monster.
                    enemyUnits[targetIndex].takeHit((byte) 0, computeCounterDamage(targetIndex));
                }
                if (animCounter == 8) {
                    animCounter = 0;
                    animPhase = 2;
                    heroUnit.frame = 0;
                    heroUnit.direction = 1;
                    heroUnit.state = 1;
                }
                break;

            case 2: // 返回原位
                // The floating number rises and counts down during the return.
                if (bannerTimer > 0) {
                    driftText();
                }
                animCounter++;
                if (bannerTimer > 0) {
                    bannerTimer--;
                }
                if (actionCount == 3) {
                    enemyUnits[targetIndex].state = 0;
                }
                if (animCounter == 8) {
                    heroUnit.direction = 3;
                    heroUnit.frame = 0;
                    heroUnit.state = 0;
                }
                if (animCounter >= 8) {
                    isFinished = true;
                }
                break;

            default:
                break;
        }

        // After the companion, the monsters act from slot 0. If the companion's hit killed the
        // last one, the battle is won instead.
        if (isFinished) {
            nextUnit = 0;
            if (findAliveFrom((byte) 0)) {
                screenStateCounter = 0;
                screenState = 1;
                return;
            }
            waitInput = true;
            screenStateCounter = 0;
            screenState = 31;
        }
    }

    /**
     * 怪物的行动
     *
     * @param targetIndex 行动的怪物
     */
    private void updateMonster(byte targetIndex) {
        if (targetIndex < 0 && targetIndex > 3) {
            return;
        }
        // Monsters already gone end the call, so a turn is never run for them.
        if (enemyUnits[targetIndex].state == -1) {
            return;
        }
        if (enemyUnits[targetIndex].state == 11) {
            return;
        }

        boolean mustEscape = false;
        boolean isFinished = false;
        switch (attackStep) {
            case 0:
                // In mode 2 a monster below 3 HP runs away instead of attacking: it turns round,
                // switches to state 12 after 4 frames and finishes after 10.
                if (battleMode == 2 && enemyUnits[targetIndex].hp < 3) {
                    mustEscape = true;
                }
                // In mode 4 an element-5 monster with HP between 11 and 39, while the hero is
                // locked, stops fighting and starts the end-of-battle dialog.
                if (battleMode == 4 && enemyUnits[targetIndex].element == 5 && enemyUnits[targetIndex].hp > 10
                        && enemyUnits[targetIndex].hp < 40 && heroState.locked) {
                    enemyUnits[targetIndex].state = 12;
                    startDialog(dialogLines[4], (byte) 21, 0);
                }

                if (mustEscape) { // 逃跑动画
                    if (actionCount == 0) {
                        enemyUnits[targetIndex].direction = 3;
                        enemyUnits[targetIndex].state = 1;
                    } else if (actionCount >= 4) {
                        enemyUnits[targetIndex].state = 12;
                    }
                    actionCount++;
                    if (actionCount >= 10) {
                        isFinished = true;
                    }
                    break;
                }

                // 中毒状态下跳过回合
                if (enemyUnits[targetIndex].state == 10) {
                    actionCount++;
                    if (actionCount == 4) {
                        textBuffer.setLength(0);
                        textBuffer.append(GameText.monsterNames[enemyUnits[targetIndex].element]).append("：");
                        textBuffer.append(GameText.poisonPrefix);
                        textBuffer.append(enemyUnits[targetIndex].poisonTurns);
                        textBuffer.append(GameText.poisonSuffix);
                        setBanner(textBuffer.toString());
                    } else if (actionCount == 22) {
                        enemyUnits[targetIndex].poisonTurns--;
                        if (enemyUnits[targetIndex].poisonTurns <= 0) {
                            enemyUnits[targetIndex].frame = 0;
                            enemyUnits[targetIndex].state = 0;
                        }
                        setBanner(null);
                        isFinished = true;
                    }
                    break;
                }

                // The first frame decides the attack. A critical is rolled only when critChance is
                // above 0, and critFlag is cleared when each turn ends.
                if (actionCount == 0) { // 决定是否暴击与攻击对象
                    if (critChance > 0) {
                        critFlag = GameCanvas2.randomInt(1, 100) < critChance;
                    }
                    // A companion that is neither idle (0) nor poisoned (10) cannot be chosen.
                    // Otherwise randomInt(1, heroRow) picks 1, the companion, or 2, the hero.
                    if (heroUnit != null) {
                        if (heroUnit.state != 0 && heroUnit.state != 10) {
                            targetSide = heroRow;
                        } else {
                            targetSide = (byte) GameCanvas2.randomInt(1, heroRow);
                        }
                    } else {
                        targetSide = heroRow;
                    }

                    if (targetSide == heroRow) {
                        enemyUnits[targetIndex].targetY = heroState.posY;
                    } else if (targetSide == 1) {
                        enemyUnits[targetIndex].targetY = heroUnit.posY;
                    }
                    enemyUnits[targetIndex].targetX = 230;

                    // The middle slot steps 25 px and slots 0 and 2 step (200 - 40) / 8 = 20 px.
                    // stepY is 7 times the row difference.
                    if (enemyUnits[targetIndex].direction == 1) {
                        if (targetIndex != 0 && targetIndex != 2) {
                            if (targetIndex == 1) {
                                stepX = 25;
                            }
                        } else {
                            stepX = (byte) ((200 - monsterXOffset) / 8);
                        }
                        stepY = (byte) ((targetSide - targetIndex) * 7);
                    }

                    // A critical skips the charge and strikes from where the monster stands.
                    if (critFlag) {
                        actionCount = 0;
                        attackStep = 1;
                        break;
                    }
                    actionCount++;
                    break;
                }

                // 冲向目标
                enemyUnits[targetIndex].state = 1;
                actionCount++;
                if (actionCount == 6) {
                    actionCount = 0;
                    attackStep = 1;
                }
                break;

            case 1: // 攻击并结算伤害
                // A critical uses the special-attack state 4, and elements 4, 2 and 1 switch to a
                // fixed variant for it.
                if (critFlag) {
                    enemyUnits[targetIndex].state = 4;
                    enemyUnits[targetIndex].frame = actionCount;
                    if (enemyUnits[targetIndex].element == 4) {
                        enemyUnits[targetIndex].variant = 0;
                    }
                    if (enemyUnits[targetIndex].element == 2) {
                        enemyUnits[targetIndex].variant = 1;
                    }
                    if (enemyUnits[targetIndex].element == 1) {
                        enemyUnits[targetIndex].variant = 2;
                    }
                } else {
                    enemyUnits[targetIndex].state = 2;
                    enemyUnits[targetIndex].frame = actionCount;
                }

                actionCount++;
                // On frame 4 the companion takes its hit, or the hero plays a hit reaction. The
                // hero's HP loss comes later, on frame 8.
                if (actionCount == 4) {
                    if (Player2.hasCompanion) {
                        if (targetSide == 1) {
                            heroUnit.takeHit((byte) 0, computeHitDamage(targetIndex));
                        } else {
                            heroState.resetAnim((byte) -1);
                        }
                    } else {
                        heroState.resetAnim((byte) -1);
                    }
                }

                // On frame 8 a normal attacker turns back to walk home, while a critical attacker
                // stays facing forward. Hero damage and any critical effect on the target are
                // applied here.
                if (actionCount == 8) {
                    actionCount = 0;
                    attackStep = 2;
                    enemyUnits[targetIndex].frame = 0;
                    enemyUnits[targetIndex].direction = 3;
                    enemyUnits[targetIndex].state = 1;
                    if (critFlag) {
                        enemyUnits[targetIndex].direction = 1;
                        enemyUnits[targetIndex].state = 0;
                    }
                    if (heroUnit != null) {
                        if (targetSide == 1) {
                            if (critFlag) {
                                startEffect((byte) 3, heroUnit.posX, heroUnit.posY);
                            }
                        } else {
                            computeHeroDamage(targetIndex);
                            if (critFlag) {
                                startEffect((byte) 3, heroState.posX, heroState.posY);
                            }
                        }
                    } else {
                        computeHeroDamage(targetIndex);
                        if (critFlag) {
                            startEffect((byte) 3, heroState.posX, heroState.posY);
                        }
                    }
                }
                break;

            case 2: // 返回原位
                // The return phase lasts at least 7 frames, since frame 6 resets the monster and
                // breaks. It then waits until both the floating number and the effect have
                // finished.
                if (bannerTimer > 0 && moveStep <= 0) {
                    driftText();
                }
                if (moveStep >= 0) {
                    moveStep--;
                }
                actionCount++;
                if (bannerTimer > 0) {
                    bannerTimer--;
                }
                if (actionCount == 3) {
                    if (Player2.hasCompanion) {
                        if (targetSide == 1) {
                            heroUnit.state = 0;
                        } else {
                            heroState.state = 0;
                        }
                    } else {
                        heroState.state = 0;
                    }
                }
                if (actionCount == 6) {
                    enemyUnits[targetIndex].direction = 1;
                    enemyUnits[targetIndex].frame = 0;
                    enemyUnits[targetIndex].state = 0;
                    break;
                }
                if (actionCount >= 6 && bannerTimer == 0 && moveStep <= 0) {
                    isFinished = true;
                }
                break;

            default:
                break;
        }

        if (isFinished) {
            critFlag = false;

            // 英雄倒下，战败
            if (heroState.hp <= 0) {
                screenStateCounter = 0;
                screenState = 30;
                return;
            }

            // 伙伴倒下，离开队伍
            if (heroUnit != null && heroUnit.hp <= 0) {
                pendingBanner = 2;
                MapScene.itemLevel = 0;
                MapScene.itemCount = 0;
                for (int i = MapScene.questFlags.length - 1; i >= 0; i--) {
                    MapScene.questFlags[i] = false;
                }
                GameBase.canvas.savedCompanionLevel = heroUnit.level;
                Player2.hasCompanion = false;
                heroUnit = null;
                heroState.vitals = null;
                Player2.itemEnabled[6] = false;
                Player2.itemEnabled[7] = false;
                Player2.itemEnabled[8] = false;
                GameBase.canvas.mapScene.layerOverrides[1][0][3] = 1;
                GameBase.canvas.mapScene.layerOverrides[3][0][3] = 1;
                GameBase.canvas.mapScene.layerOverrides[3][1][3] = 1;
            }

            // 所有怪物都行动过后回到指令菜单
            if (!findAliveFrom((byte) (nextUnit + 1))) {
                if (battleMode == 2 && enemyUnits[targetIndex].hp == 1) {
                    startDialog(dialogLines[0], (byte) 21, 0);
                    return;
                }
                menuIndex = 0;
                screenStateCounter = 0;
                screenState = 11;
                GameBase.lastKey = 0;
            }
        }
    }

    /**
     * 英雄执行选定的指令（攻击、技能、物品、逃跑）
     */
    private void updateHero() {
        drawFrame();
        if (bannerTimer > 0 && moveStep <= 0) {
            drawStatusText();
        }

        boolean isFinished = false;
        switchLabel:
        switch (subMode) {
            case 0:
                switch (menuIndex) {
                    case 0: // 冲向目标
                        // The step is computed on the first frame only. The middle slot is -25 px
                        // and slots 0 and 2 are -(180 - 40) / 8 = -17 px. Rows are 56 px apart, so
                        // with heroRow 1, targeting slot 2 gives stepY 7 and covers 56 px in 8
                        // frames.
                        if (subCounter == 0 && heroState.direction == 3) {
                            if (activeUnit != 0 && activeUnit != 2) {
                                if (activeUnit == 1) {
                                    stepX = -25;
                                }
                            } else {
                                stepX = (byte) (-(180 - monsterXOffset) / 8);
                            }
                            stepY = (byte) ((activeUnit - heroRow) * 7);
                        }
                        heroState.state = 1;
                        heroState.nextState = 0;
                        heroState.move(stepX, stepY);
                        subCounter++;
                        if (subCounter == 8) {
                            subCounter = 0;
                            subMode = 1;
                            heroState.frame = 0;
                            heroState.state = 2;
                        }
                        break;

                    // Skills and items start with no movement and go straight to their animation
                    // step.
                    case 1:
                    case 2:
                        heroState.nextState = 0;
                        subCounter = 0;
                        subMode = 1;
                        break;

                    case 3: // 逃跑失败
                        // The failed escape only waits out the floating text, then finishes the
                        // hero's turn.
                        if (--bannerTimer <= 0) {
                            isFinished = true;
                            break;
                        }
                        driftText();
                        break;

                    default:
                        break;
                }
                break;

            case 1: {
                switch (menuIndex) {
                    case 0: // 普攻
                        heroState.frame = subCounter;
                        subCounter++;
                        // A normal attack lasts 4 frames and deals damage on frame 2, then the
                        // hero turns back for the return walk.
                        if (subCounter == 2) {
                            enemyUnits[activeUnit].takeHit((byte) 0, computeSkillDamage(activeUnit, (byte) 5));
                        }
                        if (subCounter == 4) {
                            subCounter = 0;
                            subMode = 2;
                            heroState.frame = 0;
                            heroState.direction = 1;
                            heroState.state = 1;
                        }
                        break switchLabel;

                    case 1: { // 技能动画
                        // Each skill has its own hero animation state, held for 6 frames before it
                        // takes effect.
                        switch (selectedIndex) {
                            case 0:
                                heroState.state = 4;
                                break;
                            case 1:
                                heroState.state = 5;
                                break;
                            case 2:
                                heroState.state = 8;
                                break;
                            case 3:
                                heroState.state = 7;
                                break;
                            case 4:
                                heroState.state = 6;
                                break;
                            default:
                                break;
                        }
                        subCounter++;
                        // On frame 6 the MP is spent and the effect starts. The plain break that
                        // follows leaves only the menuIndex switch, which leads to the reset of
                        // subCounter and the move to subMode 2, while every other frame breaks out
                        // through switchLabel.
                        if (subCounter == 6) {
                            heroState.nextState = heroState.state;
                            heroState.state = 0;
                            heroState.direction = 3;
                            heroState.addMp(-Player2.skillCost[selectedIndex]);
                            switch (selectedIndex) {
                                case 0: { // 治疗
                                    pendingDamage = 20;
                                    short x;
                                    short y;
                                    // The heal goes to the companion unless activeUnit equals
                                    // heroRow, and always restores 20.
                                    if (activeUnit != heroRow) {
                                        startEffect((byte) 0, heroUnit.posX, heroUnit.posY);
                                        x = heroUnit.posX;
                                        y = (short) (heroUnit.posY + heroUnit.offsetY);
                                        heroUnit.heal(pendingDamage);
                                    } else {
                                        startEffect((byte) 0, heroState.posX, heroState.posY);
                                        x = heroState.posX;
                                        y = (short) (heroState.posY + heroState.offsetY);
                                        heroState.heal(pendingDamage);
                                    }
                                    showDamage(pendingDamage, x, y, 16728064);
                                    break;
                                }
                                // Skill 1 only plays its effect here. Poison is applied to the
                                // monsters when the effect ends, in subMode 2.
                                case 1:
                                    startEffect((byte) 1, heroState.posX, heroState.posY);
                                    break;
                                // Skill 2 computes its damage now but applies it when the effect
                                // ends. Skills 3 and 4 hit immediately and play an effect type
                                // equal to their skill number.
                                case 2:
                                    pendingDamage = computeSkillDamage(activeUnit, selectedIndex);
                                    startEffect((byte) 2, heroState.posX, heroState.posY);
                                    break;
                                case 3:
                                case 4:
                                    pendingDamage = computeSkillDamage(activeUnit, selectedIndex);
                                    enemyUnits[activeUnit].takeHit((byte) 0, pendingDamage);
                                    startEffect(selectedIndex, enemyUnits[activeUnit].posX,
                                            enemyUnits[activeUnit].posY);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        break switchLabel;
                    }

                    case 2: // 使用物品
                        // The hero turns through four directions, one per frame, before the item
                        // takes effect on frame 4.
                        heroState.direction = (byte) (subCounter % 4);
                        subCounter++;
                        if (subCounter == 4) {
                            lastItem = heroState.getItemId(selectedIndex);
                            // Items 10 and 11 are not used up.
                            if (lastItem != 11 && lastItem != 10) {
                                heroState.addItem(lastItem, (byte) -1);
                            }
                            switch (lastItem) {
                                case 0:
                                case 1: // 恢复英雄HP
                                    heroState.heal(Player2.itemValue[lastItem]);
                                    showDamage(Player2.itemValue[lastItem], heroState.posX,
                                            (short) (heroState.posY + heroState.offsetY), 16728064);
                                    startEffect((byte) 0, heroState.posX, heroState.posY);
                                    heroState.state = 4;
                                    break;
                                case 2: // 英雄HP全满
                                    // The full restore shows the HP actually gained, so it is
                                    // computed before HP is set.
                                    showDamage(Player2.maxHpByLevel[heroState.getLevelIndex()] - heroState.hp, heroState.posX,
                                            (short) (heroState.posY + heroState.offsetY), 16728064);
                                    heroState.hp = Player2.maxHpByLevel[heroState.getLevelIndex()];
                                    startEffect((byte) 0, heroState.posX, heroState.posY);
                                    heroState.state = 4;
                                    break;
                                case 3:
                                case 4: // 恢复英雄MP
                                    heroState.addMp(Player2.itemValue[lastItem]);
                                    showDamage(Player2.itemValue[lastItem], heroState.posX,
                                            (short) (heroState.posY + heroState.offsetY), 32767);
                                    startEffect((byte) 0, heroState.posX, heroState.posY);
                                    heroState.state = 4;
                                    break;
                                case 5: { // 英雄MP全满
                                    short compare = Player2.maxMpByLevel[heroState.getLevelIndex()];
                                    heroState.addMp(compare);
                                    showDamage(compare, heroState.posX, (short) (heroState.posY + heroState.offsetY),
                                            32767);
                                    startEffect((byte) 0, heroState.posX, heroState.posY);
                                    heroState.state = 4;
                                    break;
                                }
                                case 6:
                                case 7:
                                case 8: // 恢复伙伴HP
                                    heroUnit.heal(Player2.itemValue[lastItem]);
                                    showDamage(Player2.itemValue[lastItem], heroUnit.posX,
                                            (short) (heroUnit.posY + heroUnit.offsetY), 16728064);
                                    startEffect((byte) 0, heroUnit.posX, heroUnit.posY);
                                    heroUnit.state = 5;
                                    break;
                                // Item 10 only has an effect in mode 2, where it sets waitInput
                                // and puts the target in state 3. The later check then starts
                                // dialog 1.
                                case 10:
                                    if (battleMode == 2) {
                                        waitInput = true;
                                        enemyUnits[activeUnit].state = 3;
                                    }
                                    break;
                                // Item 11 ends the hero's turn at once. In mode 4, against an
                                // element-5 target, the check below goes straight to victory.
                                case 11:
                                    waitInput = true;
                                    isFinished = true;
                                    enemyUnits[activeUnit].state = 3;
                                    startEffect((byte) 0, enemyUnits[activeUnit].posX, enemyUnits[activeUnit].posY);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        break switchLabel;

                    default:
                        break switchLabel;
                }
                subCounter = 0;
                subMode = 2;
                break;
            }

            case 2:
                switch (menuIndex) {
                    case 0: // 普攻后返回原位
                        // The return reverses the charge step and moves for 8 frames, so the hero
                        // ends exactly where it started. The turn ends on frame 12.
                        if (subCounter == 0) {
                            stepX = (byte) -stepX;
                            stepY = (byte) -stepY;
                        }
                        if (subCounter < 8) {
                            heroState.move(stepX, stepY);
                        }
                        if (bannerTimer > 0) {
                            driftText();
                        }
                        subCounter++;
                        if (bannerTimer > 0) {
                            bannerTimer--;
                        }
                        if (subCounter >= 8) {
                            if (subCounter == 8) {
                                heroState.frame = 0;
                                heroState.direction = 3;
                                heroState.state = 0;
                            }
                            if (subCounter == 12) {
                                isFinished = true;
                            }
                        }
                        break;

                    case 1:
                    case 2: // 等待特效结束后结算
                        if (bannerTimer > 0 && moveStep <= 0) {
                            driftText();
                        }
                        subCounter++;
                        if (bannerTimer > 0 && moveStep <= 0) {
                            bannerTimer--;
                        }
                        if (moveStep > 0) {
                            moveStep--;
                        }
                        // When the effect countdown reaches 0, everyone returns to idle and
                        // delayed skills apply. moveStep is then set to -1 so this runs only once.
                        if (moveStep == 0) {
                            heroState.state = 0;
                            if (heroUnit != null) {
                                heroUnit.state = 0;
                            }
                            if (menuIndex == 1) {
                                switch (selectedIndex) {
                                    case 1: // 令所有怪物中毒
                                        for (int i = enemyUnits.length - 1; i >= 0; i--) {
                                            if (enemyUnits[i] != null && enemyUnits[i].state != -1
                                                    && enemyUnits[i].element != 5 && enemyUnits[i].hp > 0) {
                                                // Poison reaches every present, living monster
                                                // except element 5.
                                                enemyUnits[i].takeHit((byte) 10, (byte) 0);
                                            }
                                        }
                                        break;
                                    case 2:
                                        enemyUnits[activeUnit].takeHit((byte) 0, pendingDamage);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            moveStep = -1;
                        }
                        // After 4 frames, mode 2 with waitInput set leads into dialog 1. Otherwise
                        // the turn ends once the number and effect are done.
                        if (subCounter > 4) {
                            if (battleMode == 2 && waitInput) {
                                startDialog(dialogLines[1], (byte) 21, 0);
                                waitInput = true;
                            } else if (bannerTimer == 0 && moveStep == -1
                                    && (lastAction == 0 || lastAction == 6 || enemyUnits[activeUnit].state != 11)) {
                                isFinished = true;
                            }
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }

        if (isFinished) {
            // Checked first, so an item-11 success in mode 4 reaches the victory states even while
            // monsters are still alive.
            if (battleMode == 4 && lastItem == 11 && selectedIndex >= 0 && enemyUnits[activeUnit].element == 5
                    && waitInput) {
                screenStateCounter = 0;
                screenState = 31;
                return;
            }

            // 怪物全灭，胜利
            if (!findAliveFrom((byte) 0)) {
                waitInput = true;
                screenStateCounter = 0;
                screenState = 31;
                return;
            }

            // 伙伴空闲时轮到伙伴攻击
            if (heroUnit != null && (heroUnit.state == 0 || heroUnit.state == 10)) {
                targetIndex = findWeakestUnit();
                if (targetIndex != -1) {
                    animCounter = 0;
                    animPhase = 0;
                    screenStateCounter = 0;
                    screenState = 14;
                    return;
                }
            }

            // 轮到怪物行动
            nextUnit = 0;
            if (findAliveFrom((byte) 0)) {
                screenStateCounter = 0;
                screenState = 1;
                return;
            }
        }
    }

    /**
     * 绘制提示框文字
     */
    public static void drawBanner(GameCanvas2 lc) {
        // Hidden while bannerStage is -1 or lower. The text always starts at tipX, 10 px below
        // tipY.
        if (bannerStage <= -1) {
            return;
        }
        lc.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lc.graphics.setColor(16777215);
        lc.graphics.setFont(GameCanvas2.font);
        if (bannerStage > 4) {
            lc.graphics.drawString(bannerBuffer.toString(), tipX, tipY + 10, Graphics.TOP | Graphics.LEFT);
            if (bannerLimit >= GameBase.screenWidth) {
                return;
            }
        }
        lc.graphics.drawString(bannerBuffer.toString(), tipX, tipY + 10, Graphics.TOP | Graphics.LEFT);
    }

    // 飘字左右抖动并上升
    private void driftText() {
        // The x shift alternates with the timer: 8 gives -1 and 7 gives +1, so the number wobbles
        // by 1 px while it rises 2 px a frame.
        bannerX += bannerTimer % 2 * 2 - 1;
        bannerY2 -= 2;
    }

    /**
     * 推进提示框文字的显示阶段
     */
    public static void updateBanner() {
        if (bannerStage <= -1) {
            return;
        }
        // Stages 0 to 3 step once per frame, so a new tip holds still for four frames.
        if (bannerStage < 4) {
            bannerStage = (byte) (bannerStage + 1);
            return;
        }
        if (bannerStage == 4) {
            // 文字超出宽度时开始滚动
            if (bannerTextWidth > bannerMaxWidth) {
                bannerStage++;
                bannerHold = 4;
                bannerLimit = (short) GameBase.screenWidth;
            }
            return;
        }
        bannerHold -= 4;
        // If text is 400 px wide and bannerMaxWidth is 300, the pad is 154. The limit is set once
        // bannerHold drops below -246, and once the limit reaches 4 or less the cycle restarts at
        // stage 0.
        if (bannerHold + bannerTextWidth < bannerWidthPad) {
            bannerLimit = (short) (bannerHold + bannerTextWidth + bannerMaxWidth / 2);
            if (bannerLimit <= 4) {
                bannerStage = 0;
            }
        }
    }
}
