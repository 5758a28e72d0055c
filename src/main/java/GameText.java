/**
 * GameText: the game's fixed text and small rule tables, all static.
 * The text is in three languages (TitleScreen.languageIndex: 0 English,
 * 1 Simplified Chinese, 2 Traditional Chinese, 3 reads like 2); reset()
 * fills it again after the language choice. The map and rule data at the
 * end do not depend on the language.
 */
public final class GameText {

    // language of the strings now held (0 English, 1 Simplified, 2 Traditional)
    private static int lang;

    // Items, skills, monsters, places
    static String[] itemNames;
    /**
     * Item descriptions matched index for index with itemNames: entry i describes itemNames[i], so
     * both arrays hold fourteen entries and must change together.
     */
    static String[] itemDescriptions;
    static String[] skillNames;
    static String[] skillDescriptions;
    /**
     * Not a list of its own: reset() points it at the skillDescriptions array, so it holds five
     * skill texts, not one per item.
     */
    static String[] itemDescs;
    static String[] monsterNames;
    static String[] locationNames;
    static String[] helpTitles;
    static String[][] promptLines;

    // Battle soft keys
    static String softSelect;
    static String softMenu;
    static String softBack;
    static String softOk;
    /**
     * Set by reset() to the same string as softBack, so it follows softBack's language.
     */
    static String softReturn;

    // Map soft keys
    static String menuBgA;
    static String menuBgB;
    static String panelA;
    static String panelB;
    static String panelC;
    static String panelD;
    static String panelE;
    static String panelF;

    // Title screen
    static String helpFooter;
    static String menuFooter;
    static String aboutFooter;
    static String footerY;
    static String gameTitle;
    static String infoLine1;
    static String infoLine2;
    static String infoLine3;
    static String saveTitle;
    static String slotPrefix;
    static String emptySlot;
    static String slotSuffix;

    // Loading screen
    static String mapCaption;

    // Map screen
    static String saveSlotPrefix;
    static String saveEmpty;
    static String saveSuffix;
    static String titleSave;
    static String msgResult1;
    static String msgResult2;
    static String msgResult3;
    static String msgResult4;
    static String titleLoading;
    static String titleSelect;
    static String titleConfirm;
    static String labelYes;
    static String labelNo;
    static String msgUseA;
    static String msgUseB;
    static String msgUseC;
    static String msgFail;
    static String msgDefault;
    static String msgAlt;
    static String msgNoItems;
    static String titleStats;
    static String titleStatus;
    static String labelLevel;
    static String labelHp;
    static String labelExp;
    static String labelMp;
    static String labelAttack;
    static String labelDefense;

    // Battle screen
    static String levelLabel;
    static String hpLabel;
    static String mpLabel;
    static String attackLabel;
    static String defenseLabel;
    static String levelUpTitle;
    static String heroName;
    static String companionName;
    static String learnedSkillLabel;
    static String rewardTitle;
    static String gotItemLabel;
    static String expGainLabel;
    static String poisonPrefix;
    static String poisonSuffix;
    static String escapeFailText;
    static String noItemsText;

    // Message box text, written by MapScene
    static String currentMessage = "";

    // Map and rule data (no language)
    static final String[] tilesetNames = {
        "/Map0.dat", "/Map1.dat", "/Map2.dat", "/Map3.dat", "/Map4.dat",
        "/Map5.dat", "/Map6.dat", "/Map7.dat", "/Map8.dat", "/Map9.dat"
    };
    /**
     * Ten paths, one per scene, matched index for index with tilesetNames and with the other
     * per-scene tables here (randomEncounter, escapeChance and the colour arrays).
     */
    static final String[] overlayNames = {
        "/Layer0.dat", "/Layer1.dat", "/Layer2.dat", "/Layer3.dat", "/Layer4.dat",
        "/Layer5.dat", "/Layer6.dat", "/Layer7.dat", "/Layer8.dat", "/Layer9.dat"
    };
    // per scene, per ground tile index: 0 walkable, 1 blocked
    static final short[][] tileTypes = new short[10][128];
    // scene 0 has no encounter table in MapScene.prepareEncounter
    static final boolean[] randomEncounter = {
        false, true, true, true, true, true, true, true, true, true
    };
    // step for facing 0 up, 1 right, 2 down, 3 left
    static final byte[] dirDx = {0, 1, 0, -1};
    /**
     * Screen rows grow downward, so up is -1. For example, facing 1 (right) steps by (dirDx[1],
     * dirDy[1]) = (1, 0), and facing 2 (down) steps by (0, 1).
     */
    static final byte[] dirDy = {-1, 0, 1, 0};
    static final int lineHeight = 18;
    // percent chance that Escape succeeds, by battle stage (= scene)
    static final byte[] escapeChance = {50, 50, 50, 45, 45, 40, 40, 35, 30, 25};
    /**
     * Equals the length of the skillNames and skillDescriptions arrays that reset() builds.
     */
    static final int skillCount = 5;
    static final int menuRowCount = 5;
    /**
     * One record store name per save slot; slot n uses recordNames[n - 1], as the save test opens
     * recordNames[1] for slot 2.
     */
    static final String[] recordNames = {"DIGIRED_SAVE_0", "DIGIRED_SAVE_1", "DIGIRED_SAVE_2"};
    // soft-key label colour per scene
    static final int[] overlayOffsets = {
        0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d,
        0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d
    };
    /**
     * Indexed by scene like overlayOffsets; all ten entries hold the same value.
     */
    static final int[] stageColors = {
        0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d,
        0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d
    };
    /**
     * Indexed by scene as well; all ten entries hold the same value.
     */
    static final int[] stageAltColors = {
        0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d,
        0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d, 0xfffe8d
    };

    static {
        // Every scene's table starts all 0 (walkable); here only ground tile index 1 is marked
        // blocked, in each of the ten scenes.
        for (int i = 0; i < tileTypes.length; i++) {
            tileTypes[i][1] = 1;
        }
        // Runs reset() at class load so the text exists before any screen reads it. It reads
        // TitleScreen.languageIndex as that field stands at this moment, which first initializes
        // TitleScreen if it has not been initialized yet.
        reset();
    }

    // picks the text for the current language
    private static String t(String en, String cn, String tw) {
        // Chooses by the lang field, which reset() sets before its first call. Any value other
        // than 0 or 1 returns the Traditional text, though reset() already limits lang to 0-2.
        if (lang == 0) {
            return en;
        }
        return lang == 1 ? cn : tw;
    }

    /** Fills every language-dependent string for TitleScreen.languageIndex. */
    static void reset() {
        // Set first because every t() call below reads it.
        lang = TitleScreen.languageIndex;
        // Out-of-range choices fall to Traditional: 3 or -1 both become 2.
        if (lang < 0 || lang > 2) {
            lang = 2;
        }

        // The order is fixed: entries 0-8 are the potions, and reset() itself reads entries 9, 11,
        // 12 and 13 for the messages below, so adding or moving an item shifts those messages.
        itemNames = new String[] {
            t("S.Red Potion", "小瓶红药水", "小瓶紅藥水"),
            t("M.Red Potion", "中瓶红药水", "中瓶紅藥水"),
            t("L.Red Potion", "大瓶红药水", "大瓶紅藥水"),
            t("S.Blue Potion", "小瓶蓝药水", "小瓶藍藥水"),
            t("M.Blue Potion", "中瓶蓝药水", "中瓶藍藥水"),
            t("L.Blue Potion", "大瓶蓝药水", "大瓶藍藥水"),
            t("S.Green Potion", "小瓶绿药水", "小瓶綠藥水"),
            t("M.Green Potion", "中瓶绿药水", "中瓶綠藥水"),
            t("L.Green Potion", "大瓶绿药水", "大瓶綠藥水"),
            t("Little Map", "小地图", "小地圖"),
            t("Fairy Dust", "妖精粉", "妖精粉"),
            t("Ward Breaker", "解除魔障牌", "解除魔障牌"),
            t("Dragon Saliva", "龙涎", "龍涎"),
            t("Magic Orb", "魔法球", "魔法球")
        };
        itemDescriptions = new String[] {
            t("Restores 20 HP.", "恢复20点生命。", "恢復20點生命。"),
            t("Restores 30 HP.", "恢复30点生命。", "恢復30點生命。"),
            t("Fully restores HP.", "生命全部恢复。", "生命全部恢復。"),
            t("Restores 20 MP.", "恢复20点魔法。", "恢復20點魔法。"),
            t("Restores 30 MP.", "恢复30点魔法。", "恢復30點魔法。"),
            t("Fully restores MP.", "魔法全部恢复。", "魔法全部恢復。"),
            t("Dragon regains 20 HP.", "龙恢复20点生命。", "龍恢復20點生命。"),
            t("Dragon regains 30 HP.", "龙恢复30点生命。", "龍恢復30點生命。"),
            t("Dragon regains 50 HP.", "龙恢复50点生命。", "龍恢復50點生命。"),
            t("Shows a map of the land.", "查看这片大陆的地图。", "查看這片大陸的地圖。"),
            t("Fairy powder. Calms a dragon.", "妖精的粉末，能安抚龙。", "妖精的粉末，能安撫龍。"),
            t("Breaks a demon's barrier.", "能破除魔王的魔障。", "能破除魔王的魔障。"),
            t("Rare saliva of a dragon.", "珍贵的龙的唾液。", "珍貴的龍的唾液。"),
            t("An orb full of magic.", "蕴含魔力的宝球。", "蘊含魔力的寶球。")
        };
        // Five skills, matched index for index with skillDescriptions; the battle tests unlock
        // skill 0 as the heal and skill 1 as the poison that reaches every monster.
        skillNames = new String[] {
            t("Heal", "治疗术", "治療術"),
            t("Poison Mist", "毒雾", "毒霧"),
            t("Fireball", "火球术", "火球術"),
            t("Thunder", "雷击", "雷擊"),
            t("Meteor", "陨石术", "隕石術")
        };
        skillDescriptions = new String[] {
            t("Restores 20 HP.", "恢复20点生命。", "恢復20點生命。"),
            t("Poisons all foes.", "令所有敌人中毒。", "令所有敵人中毒。"),
            t("Fire attack on one foe.", "用火焰攻击一个敌人。", "用火焰攻擊一個敵人。"),
            t("Lightning on one foe.", "用雷电攻击一个敌人。", "用雷電攻擊一個敵人。"),
            t("The strongest attack.", "威力最强的攻击。", "威力最強的攻擊。")
        };
        // Assigns the reference, not a copy, so a write through itemDescs changes
        // skillDescriptions too.
        itemDescs = skillDescriptions;
        // Index 0 must stay the dragon, because companionName below is taken from monsterNames[0].
        monsterNames = new String[] {
            t("Dragon", "龙", "龍"),
            t("Lizard", "蜥蜴", "蜥蜴"),
            t("Skeleton", "骷髅", "骷髏"),
            t("Wild Ox", "野牛", "野牛"),
            t("Snake", "毒蛇", "毒蛇"),
            t("Demon King", "魔王", "魔王")
        };
        // Ten places, indexed by scene; the walk test expects locationNames[1] in the message box
        // after entering scene 1.
        locationNames = new String[] {
            t("Aidulong Town", "\u827E\u90FD\u9686\u9547", "艾都隆鎮"),
            t("Feld", "\u8D39\u5C14\u5F97", "費爾得"),
            t("Sek Lands", "\u585E\u514B\u5730\u57DF", "塞克地域"),
            t("Sek Icefield", "\u585E\u514B\u6781\u5730", "塞克極地"),
            t("Wol Forest Edge", "\u6C83\u5C14\u68EE\u6797\u8FB9\u7F18", "沃爾森林邊緣"),
            t("Wol Forest", "\u6C83\u5C14\u68EE\u6797", "沃爾森林"),
            t("Old Aidulong", "\u8001\u827E\u90FD\u9686\u9547", "老艾都隆鎮"),
            t("Chiru Maze", "\u5947\u9C81\u8FF7\u5BAB", "奇魯迷宮"),
            t("Maze of Truth", "\u771F\u77E5\u8FF7\u5883", "真知迷境"),
            t("Druid", "\u5FB7\u9C81\u4F9D", "德魯依")
        };
        helpTitles = new String[] {
            t("Controls", "操作说明", "操作說明"),
            t("Battle", "战斗", "戰鬥"),
            t("Items", "物品", "物品")
        };
        // the dragon-totem hint: header row, then {speaker, text}
        promptLines = new String[][] {
            new String[] {
                "G"
            }, new String[] {
                "", t("It seems I can't just call the dragon to be my friend. I must keep looking...",
                        "\u770B\u6837\u5B50\u60F3\u8981\u8BA9\u9F99\u6210\u4E3A" + "\u6211\u7684\u4F19\u4F34\uFF0C\u662F\u4E0D\u53EF\u4EE5"
                        + "\u76F4\u63A5\u53EC\u5524\u7684\u554A\u3002\u6211\u8FD8" + "\u5F97\u7EE7\u7EED\u6478\u7D22\u2026\u2026",
                        "看樣子想要讓龍成為我的夥伴，是不可以直接召喚的啊。我還得繼續摸索……")
            }
        };

        // These soft-key words are built once and reused below for panelA, panelC, panelF, footerY
        // and softReturn, so those fields change with them.
        softSelect = t("Select", "选择", "選擇");
        softMenu = t("Status", "状态", "狀態");
        softBack = t("Back", "返回", "返回");
        softOk = t("OK", "确定", "確定");
        softReturn = softBack;

        menuBgA = t("Menu", "菜单", "選單");
        menuBgB = t("Exit", "退出", "退出");
        panelA = softOk;
        panelB = "";
        panelC = softBack;
        panelD = t("Quit", "不保存", "不保存");
        panelE = t("Save", "保存", "保存");
        panelF = softSelect;

        helpFooter = t("Next", "下一页", "下一頁");
        menuFooter = t("Load", "读取", "讀取");
        aboutFooter = "";
        footerY = softBack;
        gameTitle = t("About", "关于游戏", "關於遊戲");
        infoLine1 = t("A phone role-playing game", "一款手机角色扮演游戏", "一款手機角色扮演遊戲");
        infoLine2 = t("Hold the phone sideways", "请横向握持手机", "請橫向握持手機");
        infoLine3 = t("Thanks for playing!", "感谢您的游玩！", "感謝您的遊玩！");
        saveTitle = t("Load Game", "读取进度", "讀取進度");
        slotPrefix = t("Slot ", "存档", "存檔");
        emptySlot = t("Empty", "无存档", "無存檔");
        slotSuffix = t(" Lv", "级", "級");

        mapCaption = t("Loading...", "载入中……", "載入中……");

        // The map's save list reuses the title's slot words, so both screens show the same labels.
        saveSlotPrefix = slotPrefix;
        saveEmpty = emptySlot;
        saveSuffix = slotSuffix;
        titleSave = t("Save Game", "保存进度", "保存進度");
        // Four save outcomes; the save test expects msgResult4 in the message box after saving to
        // slot 2.
        msgResult1 = t("Storage error.", "存储出错。", "儲存出錯。");
        msgResult2 = t("Storage is full.", "存储空间已满。", "儲存空間已滿。");
        msgResult3 = t("Save failed.", "保存失败。", "保存失敗。");
        msgResult4 = t("Game saved.", "保存成功。", "保存成功。");
        titleLoading = t("Quit to the title?", "返回主菜单吗？", "返回主選單嗎？");
        titleSelect = t("Save before quitting?", "退出前要保存吗？", "退出前要保存嗎？");
        titleConfirm = t("Take the challenge?", "接受挑战吗？", "接受挑戰嗎？");
        labelYes = t("Yes", "是", "是");
        labelNo = t("No", "否", "否");
        // Pieces for the "got" messages. In English, msgDefault = "Got " + itemNames[9] + "!"
        // gives "Got Little Map!".
        String got = t("Got ", "得到了", "得到了");
        String gotEnd = t("!", "！", "！");
        msgUseA = t("Max MP raised!", "魔法上限提高了！", "魔法上限提高了！");
        // Needs itemNames already built: msgUseB names item 11 and msgUseC names item 13.
        msgUseB = got + itemNames[11] + gotEnd;
        msgUseC = got + itemNames[13] + gotEnd;
        msgFail = t("Challenge failed.", "挑战失败了。", "挑戰失敗了。");
        // msgDefault names item 9 and msgAlt names item 12; the shop test expects msgDefault once
        // item 9 is given.
        msgDefault = got + itemNames[9] + gotEnd;
        msgAlt = got + itemNames[12] + gotEnd;
        msgNoItems = t("No items.", "没有物品。", "沒有物品。");
        titleStats = t("Hero Status", "勇者状态", "勇者狀態");
        titleStatus = t("Dragon Status", "龙的状态", "龍的狀態");
        labelLevel = t("Lv: ", "等级：", "等級：");
        labelHp = t("HP: ", "生命：", "生命：");
        labelExp = t("Exp: ", "经验：", "經驗：");
        labelMp = t("MP: ", "魔法：", "魔法：");
        labelAttack = t("Atk: ", "攻击：", "攻擊：");
        labelDefense = t("Def: ", "防御：", "防禦：");

        // The battle labels are the same strings as the map's status labels, so both screens
        // always show matching words.
        levelLabel = labelLevel;
        hpLabel = labelHp;
        mpLabel = labelMp;
        attackLabel = labelAttack;
        defenseLabel = labelDefense;
        levelUpTitle = t("Level Up!", "升级了！", "升級了！");
        heroName = t("Hero", "勇者", "勇者");
        // The companion takes the first monster name, so it reads as the dragon in each language.
        companionName = monsterNames[0];
        learnedSkillLabel = t("Learned ", "学会了", "學會了");
        rewardTitle = t("Victory!", "战斗胜利", "戰鬥勝利");
        gotItemLabel = t("Got item:", "获得物品：", "獲得物品：");
        expGainLabel = t("EXP +", "经验+", "經驗+");
        poisonPrefix = t("Poisoned, ", "中毒，还剩", "中毒，還剩");
        poisonSuffix = t(" turns left", "回合", "回合");
        escapeFailText = t("Escape failed!", "逃跑失败！", "逃跑失敗！");
        // The same string as msgNoItems.
        noItemsText = msgNoItems;
    }
}
