// Placeholder art, data and silent music for the game: writes every resource the code loads into
// src/main/resources (the jar root) -- flat-colour PNGs with a 1-px border, sprite, map and text
// .dat files in the formats of /work/shared/RESOURCES.md, and three silent MIDI files.
// Run from the repository root: java tools/GenResources.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

public class GenResources {
    static final File OUT = new File("src/main/resources");

    // Plain images: "name[,name...] width height [columns rows]"; a grid gets one bordered cell each.
    static final String[] IMAGES = {
        "cover,dragonBG,starBG 320 240", "DialogFrame 234 270", "SceneBattle3,SceneBattle9 192 112",
        "MenuEN,MenuCN,MenuTW 120 120 1 6", "MenuIcon 120 16", "SelLan 160 60 2 3",
        "MenuitemEN,MenuitemCN,MenuitemTW 64 192 2 6", "ItemIcons 256 16 16 1", "NPC 288 32 9 1",
        "girl 192 32 12 1", "InfoTipFrame 200 24", "littlemap 240 160", "MonsterBlood 36 13",
        "HeroBlood 36 21", "FightMenuBase 100 100", "house 48 32", "roadIcon 16 16", "arrow 12 12",
        "scrollbar 8 60", "scrollball 8 8", "battlefieldSky 320 80", "battlefieldDune 32 16",
        "battlefieldBlock 16 16", "Begin1,Begin2,Begin3,GameResult1,GameResult2,GameResult3,GameResult4 150 120",
        "covertitleen,covertitlecn,covertitletw 200 40", "PressAnyKeyEN,PressAnyKeyCN,PressAnyKeyTW 120 16",
        "card 60 80", "dragonBall 24 24", "fireBall 16 24", "en_c,cn_c,tw_c,en_f,cn_f,tw_f 160 60",
        "small3,totem,cave,SceneMenuItemSel,menubase 32 32", "Scene3,Scene5,Scene7,Scene9,DesertMap 16 16"
    };

    // Sprites: "dat png cellWidth cellHeight actions"; actions "NxC" = N actions of C cells each.
    // Frame i is region i (one bordered cell of the PNG, drawn centred); cell j of an action shows frame j.
    static final String[] SPRITES = {
        "heads heads 32 32 11x1", "campstove campstove 32 32 1x1", "windmill windmill 48 48 1x1",
        "door door 32 32 2x1", "pray pray 32 32 1x1", "lake lake 48 32 1x1", "Npc0Update Npc0Update 32 32 1x1",
        "hero hero 32 48 12x1", "Dragon Dragon 64 64 7x1", "DragonMirror Dragon 64 64 9x1",
        "lizard lizard 48 48 7x1", "skeleton skeleton 48 48 7x1", "cattle cattle 48 48 7x1",
        "snake snake 48 48 7x1", "boss Boss 64 64 7x1", "HeroEffect HeroEffect 32 32 8x1",
        "enemyeffect enemyeffect 32 32 3x1", "clock clock 48 48 1x1,1x9,2x1,1x9,9x8,9x6",
        "explode explode 32 32 1x9", "stones stones 24 24 1x4", "number numbers 16 16 1x10",
        "flameBig flameBig 32 48 2x3", "flameSmall flameSmall 16 24 1x6"
    };

    // Per scene: ground/layer columns, rows, then the entry points (column, row) in entry order.
    // Ground cells are tile 0 (walkable) inside a ring of empty ground (-1: blocked, outside the camera);
    // the exits of MapScene.tileOverrides lie on that ring. At least 22x17: the screen (20x15) plus the ring.
    static final int[][] MAPS = {
        {37, 22, 20, 17, 35, 9, 25, 19, 1, 7, 18, 1}, {22, 17, 1, 7}, {22, 17, 15, 1, 20, 7}, {22, 17, 1, 8},
        {32, 25, 30, 22, 17, 1}, {23, 32, 18, 29}, {22, 21, 11, 18, 20, 7}, {37, 28, 1, 8, 35, 25},
        {22, 18, 1, 7}, {22, 17, 10, 7}
    };

    // Text per language (English, Simplified, Traditional): 0 label format, 1-2 page texts, 3 battle,
    // 4 ending, 5-14 scene names, 15-17 help topics, 18-20 story pages, 21-32 SceneDialog sets,
    // 33 the help table's last row.
    static final String[][] TEXT = {
        {"[%s] %s", "Placeholder text.", "End of this talk.", "Battle", "Ending",
         "Aidulong Town", "Feld", "Sek Lands", "Sek Icefield", "Wol Forest Edge", "Wol Forest", "Old Aidulong",
         "Chiru Maze", "Maze of Truth", "Druid",
         "Hold the phone sideways. The arrows move the hero on the map and choose in the menus. FIRE talks"
         + " to people and confirms. The left soft key opens the field menu: items, skills, status and save."
         + " The right soft key goes back, or quits to the title from the map.",
         "In battle: up attack, left skill, right item, down escape. Win to gain experience and items.",
         "Red potions restore HP, blue ones MP, green ones heal the dragon. Use them from the field menu or in battle.",
         "Long ago a dragon fell asleep under the desert.", "A girl sets out from her small town.",
         "Her journey begins now. ",
         "Elder", "Villager", "Shop", "Inn", "Mine", "Cellar", "Forge", "Bridge", "Quest", "Credits",
         "Shrine", "Notice", "Good luck on your journey!"},
        {"\u3010%s\u3011%s", "\u5360\u4f4d\u6587\u5b57\u3002", "\u5bf9\u8bdd\u7ed3\u675f\u3002", "\u6218\u6597", "\u7ed3\u5c40",
         "\u827e\u90fd\u9686\u9547", "\u8d39\u5c14\u5f97", "\u585e\u514b\u5730\u57df", "\u585e\u514b\u6781\u5730", "\u6c83\u5c14\u68ee\u6797\u8fb9\u7f18", "\u6c83\u5c14\u68ee\u6797", "\u8001\u827e\u90fd\u9686\u9547",
         "\u5947\u9c81\u8ff7\u5bab", "\u771f\u77e5\u8ff7\u5883", "\u5fb7\u9c81\u4f9d",
         "\u8bf7\u6a2a\u5411\u63e1\u6301\u624b\u673a\u3002\u65b9\u5411\u952e\u5728\u5730\u56fe\u4e0a\u79fb\u52a8\u52c7\u8005\uff0c\u5728\u83dc\u5355\u4e2d\u9009\u62e9\u3002\u786e\u8ba4\u952e\u4e0e\u4eba\u5bf9\u8bdd\u5e76\u786e\u8ba4\u9009\u62e9\u3002\u5de6\u8f6f\u952e\u6253\u5f00\u83dc\u5355\uff1a\u7269\u54c1\u3001\u6280\u80fd\u3001\u72b6\u6001\u548c\u4fdd\u5b58\u3002"
         + "\u53f3\u8f6f\u952e\u8fd4\u56de\uff0c\u5728\u5730\u56fe\u4e0a\u5219\u56de\u5230\u6807\u9898\u753b\u9762\u3002\u5728\u6807\u9898\u753b\u9762\u53ef\u4ee5\u5f00\u59cb\u65b0\u6e38\u620f\u3001\u8bfb\u53d6\u8fdb\u5ea6\u3001\u5f00\u5173\u58f0\u97f3\u3002",
         "\u6218\u6597\u4e2d\uff1a\u4e0a\u952e\u653b\u51fb\uff0c\u5de6\u952e\u6280\u80fd\uff0c\u53f3\u952e\u7269\u54c1\uff0c\u4e0b\u952e\u9003\u8dd1\u3002\u80dc\u5229\u540e\u83b7\u5f97\u7ecf\u9a8c\u548c\u7269\u54c1\u3002",
         "\u7ea2\u836f\u6c34\u6062\u590d\u751f\u547d\uff0c\u84dd\u836f\u6c34\u6062\u590d\u9b54\u6cd5\uff0c\u7eff\u836f\u6c34\u4e3a\u9f99\u6062\u590d\u751f\u547d\u3002\u53ef\u5728\u83dc\u5355\u6216\u6218\u6597\u4e2d\u4f7f\u7528\u3002",
         "\u5f88\u4e45\u4ee5\u524d\uff0c\u4e00\u6761\u5de8\u9f99\u5728\u6c99\u6f20\u4e0b\u6c89\u7761\u3002", "\u4e00\u4e2a\u5c11\u5973\u4ece\u5c0f\u9547\u51fa\u53d1\u3002", "\u5979\u7684\u65c5\u7a0b\u5c31\u6b64\u5f00\u59cb\u3002",
         "\u957f\u8001", "\u6751\u6c11", "\u5546\u5e97", "\u65c5\u5e97", "\u77ff\u5c71", "\u5730\u7a96", "\u94c1\u5320\u94fa", "\u6865", "\u4efb\u52a1", "\u5236\u4f5c", "\u795e\u6bbf", "\u63d0\u793a", "\u795d\u4f60\u65c5\u9014\u6109\u5feb\uff01"},
        {"\u3010%s\u3011%s", "\u4f54\u4f4d\u6587\u5b57\u3002", "\u5c0d\u8a71\u7d50\u675f\u3002", "\u6230\u9b25", "\u7d50\u5c40",
         "\u827e\u90fd\u9686\u93ae", "\u8cbb\u723e\u5f97", "\u585e\u514b\u5730\u57df", "\u585e\u514b\u6975\u5730", "\u6c83\u723e\u68ee\u6797\u908a\u7de3", "\u6c83\u723e\u68ee\u6797", "\u8001\u827e\u90fd\u9686\u93ae",
         "\u5947\u9b6f\u8ff7\u5bae", "\u771f\u77e5\u8ff7\u5883", "\u5fb7\u9b6f\u4f9d",
         "\u8acb\u6a6b\u5411\u63e1\u6301\u624b\u6a5f\u3002\u65b9\u5411\u9375\u5728\u5730\u5716\u4e0a\u79fb\u52d5\u52c7\u8005\uff0c\u5728\u9078\u55ae\u4e2d\u9078\u64c7\u3002\u78ba\u8a8d\u9375\u8207\u4eba\u5c0d\u8a71\u4e26\u78ba\u8a8d\u9078\u64c7\u3002\u5de6\u8edf\u9375\u6253\u958b\u9078\u55ae\uff1a\u7269\u54c1\u3001\u6280\u80fd\u3001\u72c0\u614b\u548c\u4fdd\u5b58\u3002"
         + "\u53f3\u8edf\u9375\u8fd4\u56de\uff0c\u5728\u5730\u5716\u4e0a\u5247\u56de\u5230\u6a19\u984c\u756b\u9762\u3002\u5728\u6a19\u984c\u756b\u9762\u53ef\u4ee5\u958b\u59cb\u65b0\u904a\u6232\u3001\u8b80\u53d6\u9032\u5ea6\u3001\u958b\u95dc\u8072\u97f3\u3002",
         "\u6230\u9b25\u4e2d\uff1a\u4e0a\u9375\u653b\u64ca\uff0c\u5de6\u9375\u6280\u80fd\uff0c\u53f3\u9375\u7269\u54c1\uff0c\u4e0b\u9375\u9003\u8dd1\u3002\u52dd\u5229\u5f8c\u7372\u5f97\u7d93\u9a57\u548c\u7269\u54c1\u3002",
         "\u7d05\u85e5\u6c34\u6062\u5fa9\u751f\u547d\uff0c\u85cd\u85e5\u6c34\u6062\u5fa9\u9b54\u6cd5\uff0c\u7da0\u85e5\u6c34\u70ba\u9f8d\u6062\u5fa9\u751f\u547d\u3002\u53ef\u5728\u9078\u55ae\u6216\u6230\u9b25\u4e2d\u4f7f\u7528\u3002",
         "\u5f88\u4e45\u4ee5\u524d\uff0c\u4e00\u689d\u5de8\u9f8d\u5728\u6c99\u6f20\u4e0b\u6c89\u7761\u3002", "\u4e00\u500b\u5c11\u5973\u5f9e\u5c0f\u93ae\u51fa\u767c\u3002", "\u5979\u7684\u65c5\u7a0b\u5c31\u6b64\u958b\u59cb\u3002",
         "\u9577\u8001", "\u6751\u6c11", "\u5546\u5e97", "\u65c5\u5e97", "\u7926\u5c71", "\u5730\u7a96", "\u9435\u5320\u92ea", "\u6a4b", "\u4efb\u52d9", "\u88fd\u4f5c", "\u795e\u6bbf", "\u63d0\u793a", "\u795d\u4f60\u65c5\u9014\u6109\u5feb\uff01"}
    };
    // Dialogs per SceneDialog set: elder, villager, shop, inn, mine, cellar, forge, bridge, side quest,
    // the set read and dropped, shrine, common (0 default, 1 blocked); the results set follows.
    static final int[] SET_SIZES = {3, 2, 2, 5, 6, 2, 2, 7, 3, 1, 1, 2};

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        for (String spec : IMAGES) {
            String[] p = spec.split(" ");
            int w = Integer.parseInt(p[1]), h = Integer.parseInt(p[2]);
            // Without columns and rows the image is one cell. "SelLan 160 60 2 3" gives six 80x20
            // cells; a size that does not divide loses the remainder.
            int c = p.length > 3 ? Integer.parseInt(p[3]) : 1, r = p.length > 3 ? Integer.parseInt(p[4]) : 1;
            for (String name : p[0].split(",")) png(name, w / c, h / r, c, c * r);
        }
        for (String spec : SPRITES) sprite(spec.split(" "));
        for (int s = 0; s < MAPS.length; s++) maps(s, MAPS[s]);
        String[] suffix = {"EN", "CN", "TW", "HK"};
        // HK reuses the Traditional text (min(3, 2) = 2). Only Simplified drops the suffix for
        // BeginDialog and SceneEnterDialog, e.g. "BeginDialog.dat" next to "BeginDialogEN.dat".
        for (int f = 0; f < 4; f++) texts(Math.min(f, 2), suffix[f], f == 1 ? "" : suffix[f]);
        // Silent standard MIDI file: format 0, one track, a tempo event and the end of track 2 s later.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, (byte) 0x86, 0, (byte) 0xFF, 0x2F, 0};
        // The same bytes are written to all three files.
        for (String name : new String[] {"gamebegin", "gamefight", "gameover"}) {
            try (FileOutputStream o = new FileOutputStream(new File(OUT, name + ".mid"))) { o.write(midi); }
        }
    }

    // A flat-colour image of count cells (cw x ch, cols per row), each with a 1-px border and a label.
    static void png(String name, int cw, int ch, int cols, int count) throws IOException {
        // Rounds up: 7 cells in 3 columns take 3 rows.
        int rows = (count + cols - 1) / cols;
        BufferedImage img = new BufferedImage(cw * cols, ch * rows, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The & 255 keeps the hue in 0..255/256 even for a negative hashCode, and the same name
        // always gets the same colour.
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 255) / 256f, 0.45f, 0.9f)));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < count; i++) {
            int x = i % cols * cw, y = i / cols * ch;
            g.setColor(Color.DARK_GRAY);
            // The - 1 keeps the border inside the cell's own cw x ch pixels.
            g.drawRect(x, y, cw - 1, ch - 1);
            try { // a label helps a screenshot; skipped where no font is available
                String label = count > 1 ? String.valueOf(i) : name;
                g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10));
                // The label's baseline is at y + 11, so cells under 12 px tall, or too narrow for
                // the text plus margin, stay unlabelled.
                if (ch >= 12 && g.getFontMetrics().stringWidth(label) < cw - 3) g.drawString(label, x + 2, y + 11);
            } catch (Throwable ignored) {
            }
        }
        g.dispose();
        ImageIO.write(img, "png", new File(OUT, name + ".png"));
    }

    // Sprite .dat (SpriteFrames.load) and its atlas PNG.
    static void sprite(String[] p) throws IOException {
        int w = Integer.parseInt(p[2]), h = Integer.parseInt(p[3]);
        List<Integer> cells = new ArrayList<>();
        for (String a : p[4].split(",")) {
            String[] nc = a.split("x");
            for (int i = Integer.parseInt(nc[0]); i > 0; i--) cells.add(Integer.parseInt(nc[1]));
        }
        // Regions equal the longest action, not the sum, because cell j of every action shows
        // frame j. At most 256 / w columns keep each x under 256 to fit a byte. For "clock" (48
        // px, longest 9), that is 5 columns in 2 rows.
        int regions = Collections.max(cells), cols = Math.min(regions, 256 / w);
        png(p[1], w, h, cols, regions);
        try (DataOutputStream o = out(p[0])) {
            o.writeShort(0);
            o.writeShort(0);
            o.writeShort(regions);
            for (int i = 0; i < regions; i++) {
                o.writeByte(i % cols * w); o.writeByte(i / cols * h); o.writeByte(w); o.writeByte(h);
            }
            o.writeShort(regions); // frames: frame i = region i, centred; origins 0
            for (int i = 0; i < regions; i++) {
                // The offsets are single bytes, so -w / 2 and -h / 2 must stay within -128; "hero"
                // 32x48 gives -16 and -24.
                o.write(new byte[] {0, 1, (byte) i, 0, (byte) (-w / 2), (byte) (-h / 2)});
                o.writeInt(0);
                o.writeInt(0);
            }
            o.writeShort(cells.size());
            for (int c : cells) {
                // The size byte counts the bytes after it: one count, c (frame, ticks) pairs and
                // one flags byte. For c = 9 that is 20.
                o.writeByte(2 * c + 2);
                o.writeByte(c);
                for (int j = 0; j < c; j++) { o.writeByte(j); o.writeByte(3); } // frame j for 3 ticks
                o.writeByte(0); // flags: no extras
            }
        }
    }

    // Ground map (loadMapWithTypes) and upper layer (loadMapCells) of one scene.
    static void maps(int scene, int[] m) throws IOException {
        int cols = m[0], rows = m[1];
        try (DataOutputStream o = out("Map" + scene)) {
            // Sizes are single bytes, so each stays under 256.
            o.writeByte(cols); o.writeByte(rows);
            // The first pair is the size. Scene 0's 12 values give 12 / 2 - 1 = 5 entry points.
            o.writeByte(m.length / 2 - 1);
            for (int i = 2; i < m.length; i++) o.writeByte(m[i]);
            o.writeByte(0); // no second list
            byte[] ground = new byte[cols * rows]; // tile 0, the edge cells -1
            for (int i = 0; i < ground.length; i++) {
                // Top row, bottom row, left and right columns. A 22x17 map keeps a walkable 20x15
                // inside.
                if (i < cols || i >= ground.length - cols || i % cols == 0 || i % cols == cols - 1) ground[i] = -1;
            }
            o.write(ground);
        }
        try (DataOutputStream o = out("Layer" + scene)) {
            o.writeByte(cols); o.writeByte(rows);
            byte[] cells = new byte[cols * rows];
            Arrays.fill(cells, (byte) -1); // empty
            o.write(cells);
        }
    }

    // All text tables of one language: l indexes TEXT, sfx names the file, sfx0 the CN-unsuffixed ones.
    static void texts(int l, String sfx, String sfx0) throws IOException {
        String[] t = TEXT[l];
        // one row per help topic (GameText.helpTitles), then one more: TitleScreen pages all rows but the last
        write("help" + sfx, new String[][][] {{{t[15]}, {t[16]}, {t[17]}, {t[33]}}});
        write("BeginDialog" + sfx0, column(t, 18, 3));
        String[][][] fight = new String[5][][];
        for (int k = 0; k < 5; k++) fight[k] = dialog(t, t[3] + " " + (k + 1), "G"); // battle dialogs: all "G"
        write("FightDialog" + sfx, fight);
        String[][][][] enter = new String[10][][][];
        for (int s = 0; s < 10; s++) enter[s] = new String[][][] {dialog(t, t[5 + s], "A")};
        write("SceneEnterDialog" + sfx0, enter);
        // One set more than SET_SIZES for the results set: 13 sets, with t[21..32] as the labels
        // of the first 12.
        String[][][][] sets = new String[SET_SIZES.length + 1][][][];
        for (int s = 0; s < SET_SIZES.length; s++) {
            sets[s] = new String[SET_SIZES[s]][][];
            for (int k = 0; k < SET_SIZES[s]; k++) sets[s][k] = dialog(t, t[21 + s] + " " + (k + 1), "A");
        }
        String[][] results = new String[4][];
        // With "[%s] %s" the English results read "[Ending 1] Placeholder text." and so on.
        for (int k = 0; k < 4; k++) results[k] = new String[] {String.format(t[0], t[4] + " " + (k + 1), t[1])};
        sets[SET_SIZES.length] = new String[][][] {results};
        write("SceneDialog" + sfx, sets);
    }

    // A dialog table: header row ("S": pages in order), a "G" page, then a page by speaker last.
    // Map dialogs end on a non-"G" speaker so MapScene acts on dialogOffset when they close.
    static String[][] dialog(String[] t, String label, String last) {
        return new String[][] {{"S"}, {"G", String.format(t[0], label, t[1])}, {last, String.format(t[0], label, t[2])}};
    }

    // One set holding one table of n one-column rows: t[from..from+n-1].
    static String[][][] column(String[] t, int from, int n) {
        String[][] rows = new String[n][];
        for (int i = 0; i < n; i++) rows[i] = new String[] {t[from + i]};
        return new String[][][] {rows};
    }

    /**
     * Each argument is one set, in order. Every count is written as one byte and must stay under
     * 256.
     */
    static void write(String name, String[][][]... sets) throws IOException {
        try (DataOutputStream o = out(name)) {
            for (String[][][] set : sets) {
                o.writeByte(set.length);
                for (String[][] table : set) {
                    o.writeByte(table.length);
                    for (String[] row : table) {
                        o.writeByte(row.length);
                        for (String cell : row) o.writeUTF(cell);
                    }
                }
            }
        }
    }

    static DataOutputStream out(String name) throws IOException {
        // Buffered; the try-with-resources in each caller flushes and closes it.
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(OUT, name + ".dat"))));
    }
}
