/*
 * Loads sprite sheets for a level into two shared static tables and drives the Animator objects
 * that draw scenery, the hero, up to three combat units and their effects. loadLevel first empties
 * the image and frame tables. For level 20 it then fills scenery slots 0–6 plus the hero in slot
 * 10; for level 30 it fills the heads slot, the hero, enemy sheets 11–16, an optional mirror sheet
 * 17 and effect sheets 18–19. The player, world and units references must be set through the
 * setters before loadLevel, because it copies them into the animators it creates. The per-frame
 * draw methods then position and animate those animators from the state fields of the units and
 * the world.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    /**
     * Vitals whose position seeds the mirror sprite in level 30 when Player2.hasCompanion is set;
     * assigned only through setPlayer.
     */
    Vitals player;
    /**
     * Vertical lift per Vitals.element, used to place the state-10 effect above a unit; the six
     * entries cover elements 0–5, matching the six enemy sheets in slots 11–16.
     */
    byte[] yOffsets = {25, 30, 30, 45, 40, 70};
    /**
     * Added to each unit's posX when loadLevel creates its sprite; public and static, so one value
     * serves every instance.
     */
    public static int xOffset = 30;
    Animator mirrorSprite;
    Animator enemyEffect;
    /**
     * Stays null until setWorld is called; loadLevel falls back to fixed hero coordinates when it
     * is null, but the draw methods read it directly.
     */
    Player2 world = null;
    Animator heroEffect;
    /**
     * Every filled entry refers to the single heroEffect animator rather than a separate one, so
     * configuring one slot reconfigures them all.
     */
    Animator[] effectSlots = new Animator[3];
    /**
     * Replaced wholesale by setUnits; the draw methods index it with their count argument, so it
     * must hold at least three entries, any of which may be null.
     */
    Vitals[] units = new Vitals[3];
    Animator unitSprite0;
    Animator unitSprite1;
    Animator unitSprite2;
    Animator npcSprite;
    Animator campstoveSprite;
    Animator doorSprite;
    Animator headsSprite;
    Animator heroSprite;
    Animator lakeSprite;
    Animator praySprite;
    Animator windmillSprite;
    /**
     * Indexed in step with images: slot n holds the frames parsed for images[n], and
     * Animator.setGroup(n) is called with the same n. Static, so a loadLevel call on any instance
     * clears it for all.
     */
    static SpriteFrames[] spriteData = new SpriteFrames[30];
    static Graphics graphics;
    /**
     * Slot map: 0–6 level-20 scenery, 10 hero, 11–16 enemy sheets, 17 mirror, 18 hero effects, 19
     * enemy effects; the remaining slots stay null.
     */
    static Image[] images = new Image[30];

    public SpriteLoader() {
    }

    /**
     * Rebuilds the sprite tables for level 20 or 30; any other value only clears them. Animator
     * fields are not reset, so animators from an earlier call stay referenced even though their
     * tables are emptied. Any exception from image creation or frame parsing is caught and
     * printed, leaving the slots filled before the failure in place and the later ones null.
     */
    public final void loadLevel(int level) {
        try {
            // Clear existing data
            for (int i = 29; i >= 0; i--) {
                images[i] = null;
            }
            for (int i = 29; i >= 0; i--) {
                spriteData[i] = null;
            }

            InputStream datFile = null;

            // Load level-specific sprite data
            switch (level) {
                // Each level-20 scenery sheet is a PNG plus a .dat stream parsed by
                // SpriteFrames.load, then bound to a new Animator through setGroup with the same
                // slot index.
                case 20:
                    images[0] = Image.createImage("/heads.png");
                    datFile = this.getClass().getResourceAsStream("/heads.dat");
                    DataInputStream dataStream = new DataInputStream(datFile);
                    spriteData[0] = new SpriteFrames();
                    spriteData[0].load(dataStream);
                    headsSprite = new Animator();
                    headsSprite.hero = this.world;
                    headsSprite.setGroup(0);
                    // Animator.finished is static and shared by every animator; it is reset before
                    // each setAction call in this method.
                    Animator.finished = false;
                    headsSprite.animState = -1;
                    headsSprite.setAction(0);
                    headsSprite.savedX = 88;
                    headsSprite.offsetX = 200;

                    images[1] = Image.createImage("/campstove.png");
                    datFile = this.getClass().getResourceAsStream("/campstove.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[1] = new SpriteFrames();
                    spriteData[1].load(dataStream);
                    campstoveSprite = new Animator();
                    campstoveSprite.hero = this.world;
                    campstoveSprite.setGroup(1);
                    campstoveSprite.savedX = 475;
                    campstoveSprite.offsetX = 100;

                    images[2] = Image.createImage("/windmill.png");
                    datFile = this.getClass().getResourceAsStream("/windmill.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[2] = new SpriteFrames();
                    spriteData[2].load(dataStream);
                    windmillSprite = new Animator();
                    windmillSprite.hero = this.world;
                    windmillSprite.setGroup(2);
                    windmillSprite.savedX = 100;
                    windmillSprite.offsetX = 200;

                    images[3] = Image.createImage("/door.png");
                    datFile = this.getClass().getResourceAsStream("/door.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[3] = new SpriteFrames();
                    spriteData[3].load(dataStream);
                    this.doorSprite = new Animator();
                    this.doorSprite.hero = this.world;
                    this.doorSprite.setGroup(3);
                    this.doorSprite.setAction(0);
                    this.doorSprite.savedX = 100;
                    this.doorSprite.offsetX = 100;

                    images[4] = Image.createImage("/pray.png");
                    datFile = this.getClass().getResourceAsStream("/pray.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[4] = new SpriteFrames();
                    spriteData[4].load(dataStream);
                    this.praySprite = new Animator();
                    this.praySprite.hero = this.world;
                    this.praySprite.setGroup(4);
                    this.praySprite.savedX = 40;
                    this.praySprite.offsetX = 100;

                    images[5] = Image.createImage("/lake.png");
                    datFile = this.getClass().getResourceAsStream("/lake.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[5] = new SpriteFrames();
                    spriteData[5].load(dataStream);
                    this.lakeSprite = new Animator();
                    this.lakeSprite.hero = this.world;
                    Animator.finished = false;
                    this.lakeSprite.animState = -1;
                    this.lakeSprite.setAction(0);
                    this.lakeSprite.setGroup(5);
                    this.lakeSprite.savedX = 40;
                    this.lakeSprite.offsetX = 100;

                    images[6] = Image.createImage("/Npc0Update.png");
                    datFile = this.getClass().getResourceAsStream("/Npc0Update.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[6] = new SpriteFrames();
                    spriteData[6].load(dataStream);
                    this.npcSprite = new Animator();
                    this.npcSprite.hero = this.world;
                    Animator.finished = false;
                    this.npcSprite.animState = -1;
                    this.npcSprite.setAction(0);
                    this.npcSprite.setGroup(6);
                    this.npcSprite.savedX = 30;
                    this.npcSprite.offsetX = 50;

                    // Slot 10 was nulled by the clearing loop, so this branch runs on every
                    // level-20 load and reloads the hero; the return inside it ends loadLevel
                    // right after the hero is set up.
                    if (images[10] == null) {
                        // First load: load hero sprite
                        images[10] = Image.createImage("/hero.png");
                        datFile = this.getClass().getResourceAsStream("/hero.dat");
                        dataStream = new DataInputStream(datFile);
                        spriteData[10] = new SpriteFrames();
                        spriteData[10].load(dataStream);
                        this.heroSprite = new Animator();

                        // With no world set, the hero's hero field is left unassigned and it is
                        // placed at 100, 200; otherwise it starts at the world's posX and posY.
                        if (this.world != null) {
                            this.heroSprite.hero = this.world;
                        }

                        this.heroSprite.setGroup(10);
                        Animator.finished = false;
                        this.heroSprite.animState = -1;
                        this.heroSprite.setAction(0);

                        if (this.world == null) {
                            this.heroSprite.savedX = 100;
                            this.heroSprite.offsetX = 200;
                        } else {
                            this.heroSprite.savedX = this.world.posX;
                            this.heroSprite.offsetX = this.world.posY;
                        }
                        return;
                    }
                    break;

                // Level 30 loads the heads sheet, the hero and all six enemy sheets; level 20
                // loads no enemy sheets.
                case 30:
                    images[0] = Image.createImage("/heads.png");
                    datFile = this.getClass().getResourceAsStream("/heads.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[0] = new SpriteFrames();
                    spriteData[0].load(dataStream);
                    headsSprite = new Animator();
                    headsSprite.hero = this.world;
                    headsSprite.setGroup(0);
                    Animator.finished = false;
                    headsSprite.animState = -1;
                    headsSprite.setAction(0);
                    headsSprite.savedX = 90;
                    headsSprite.offsetX = 200;

                    if (images[10] == null) {
                        // First load: load hero sprite
                        images[10] = Image.createImage("/hero.png");
                        datFile = this.getClass().getResourceAsStream("/hero.dat");
                        dataStream = new DataInputStream(datFile);
                        spriteData[10] = new SpriteFrames();
                        spriteData[10].load(dataStream);
                        this.heroSprite = new Animator();

                        if (this.world != null) {
                            this.heroSprite.hero = this.world;
                        }

                        this.heroSprite.setGroup(10);
                        Animator.finished = false;
                        this.heroSprite.animState = -1;
                        this.heroSprite.setAction(0);

                        if (this.world == null) {
                            this.heroSprite.savedX = 100;
                            this.heroSprite.offsetX = 200;
                        } else {
                            this.heroSprite.savedX = this.world.posX;
                            this.heroSprite.offsetX = this.world.posY;
                        }
                    }

                    // Load all enemy sprites
                    images[11] = Image.createImage("/Dragon.png");
                    datFile = this.getClass().getResourceAsStream("/Dragon.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[11] = new SpriteFrames();
                    spriteData[11].load(dataStream);

                    images[12] = Image.createImage("/lizard.png");
                    datFile = this.getClass().getResourceAsStream("/lizard.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[12] = new SpriteFrames();
                    spriteData[12].load(dataStream);

                    images[15] = Image.createImage("/snake.png");
                    datFile = this.getClass().getResourceAsStream("/snake.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[15] = new SpriteFrames();
                    spriteData[15].load(dataStream);

                    images[13] = Image.createImage("/skeleton.png");
                    datFile = this.getClass().getResourceAsStream("/skeleton.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[13] = new SpriteFrames();
                    spriteData[13].load(dataStream);

                    images[14] = Image.createImage("/cattle.png");
                    datFile = this.getClass().getResourceAsStream("/cattle.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[14] = new SpriteFrames();
                    spriteData[14].load(dataStream);

                    images[16] = Image.createImage("/Boss.png");
                    datFile = this.getClass().getResourceAsStream("/boss.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[16] = new SpriteFrames();
                    spriteData[16].load(dataStream);

                    // The mirror reuses Dragon.png but with DragonMirror.dat frames in its own
                    // slot 17. It reads player.posX and posY, so setPlayer must have been called
                    // when hasCompanion is true. Otherwise the NullPointerException is caught and
                    // ends the load, skipping the unit sprites and effect sheets.
                    if (Player2.hasCompanion) {
                        images[17] = Image.createImage("/Dragon.png");
                        datFile = this.getClass().getResourceAsStream("/DragonMirror.dat");
                        dataStream = new DataInputStream(datFile);
                        spriteData[17] = new SpriteFrames();
                        spriteData[17].load(dataStream);
                        this.mirrorSprite = new Animator();
                        this.mirrorSprite.stats = this.player;
                        this.mirrorSprite.setGroup(17);
                        Animator.finished = false;
                        this.mirrorSprite.animState = -1;
                        this.mirrorSprite.setAction(0);
                        this.mirrorSprite.savedX = this.player.posX;
                        this.mirrorSprite.offsetX = this.player.posY;
                        this.mirrorSprite.hero = this.world;
                        this.mirrorSprite.savedY = -1;
                        this.mirrorSprite.offsetY = -1;
                    }

                    // A unit slot gets an animator only when it is non-null; a null entry leaves
                    // the matching unitSprite field as it was. Example: a unit with element 2 at
                    // posX 50 gets group 13 and savedX 80.
                    if (this.units[0] != null) {
                        this.unitSprite0 = new Animator();
                        this.unitSprite0.stats = this.units[0];
                        this.unitSprite0.setGroup(this.units[0].element + 11);
                        Animator.finished = false;
                        this.unitSprite0.animState = -1;
                        this.unitSprite0.setAction(0);
                        this.unitSprite0.savedX = this.units[0].posX + xOffset;
                        this.unitSprite0.offsetX = this.units[0].posY;
                        this.unitSprite0.hero = this.world;
                        this.unitSprite0.savedY = -1;
                        this.unitSprite0.offsetY = -1;
                    }

                    if (this.units[1] != null) {
                        this.unitSprite1 = new Animator();
                        this.unitSprite1.stats = this.units[1];
                        this.unitSprite1.setGroup(this.units[1].element + 11);
                        Animator.finished = false;
                        this.unitSprite1.animState = -1;
                        this.unitSprite1.setAction(0);
                        this.unitSprite1.savedX = this.units[1].posX + xOffset;
                        this.unitSprite1.offsetX = this.units[1].posY;
                        this.unitSprite1.hero = this.world;
                        this.unitSprite1.savedY = -1;
                        this.unitSprite1.offsetY = -1;
                    }

                    if (this.units[2] != null) {
                        this.unitSprite2 = new Animator();
                        this.unitSprite2.stats = this.units[2];
                        this.unitSprite2.setGroup(this.units[2].element + 11);
                        Animator.finished = false;
                        this.unitSprite2.animState = -1;
                        this.unitSprite2.setAction(0);
                        this.unitSprite2.savedX = this.units[2].posX + xOffset;
                        this.unitSprite2.offsetX = this.units[2].posY;
                        this.unitSprite2.hero = this.world;
                        this.unitSprite2.savedY = -1;
                        this.unitSprite2.offsetY = -1;
                    }

                    // Both effect animators get no world or stats link and start at -1
                    // coordinates; the draw methods write savedX and offsetX each time before
                    // animating them.
                    images[18] = Image.createImage("/HeroEffect.png");
                    datFile = this.getClass().getResourceAsStream("/HeroEffect.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[18] = new SpriteFrames();
                    spriteData[18].load(dataStream);
                    this.heroEffect = new Animator();
                    this.heroEffect.setGroup(18);
                    Animator.finished = false;
                    this.heroEffect.animState = -1;
                    this.heroEffect.setAction(4);
                    this.heroEffect.savedX = -1;
                    this.heroEffect.offsetX = -1;
                    this.heroEffect.savedY = -1;
                    this.heroEffect.offsetY = -1;

                    images[19] = Image.createImage("/enemyeffect.png");
                    datFile = this.getClass().getResourceAsStream("/enemyeffect.dat");
                    dataStream = new DataInputStream(datFile);
                    spriteData[19] = new SpriteFrames();
                    spriteData[19].load(dataStream);
                    this.enemyEffect = new Animator();
                    this.enemyEffect.setGroup(19);
                    Animator.finished = false;
                    this.enemyEffect.animState = -1;
                    this.enemyEffect.setAction(0);
                    this.enemyEffect.savedX = -1;
                    this.enemyEffect.offsetX = -1;
                    this.enemyEffect.savedY = -1;
                    this.enemyEffect.offsetY = -1;
                    break;
            }

        } catch (Exception ex) {
            // Failures are only printed, so callers get no signal that a slot was left null.
            ex.printStackTrace();
        }
    }

    /**
     * mirrorSprite exists only after a level-30 load with hasCompanion set; without one it is null
     * or left over from an earlier load. handleHit is called before the sprite is drawn at x, y.
     */
    public final void moveMirrorSprite(int x, int y) {
        this.mirrorSprite.handleHit();
        this.mirrorSprite.animateAt(x, y);
    }

    /**
     * Valid only after a level-20 load; update runs before each draw.
     */
    public final void moveCampstoveSprite(int x, int y) {
        this.campstoveSprite.update();
        this.campstoveSprite.animateAt(x, y);
    }

    /**
     * setAction is called only when animState differs from headIndex. The first argument is passed
     * to animateAt as the x coordinate.
     */
    public final void placeHeads(int direction, int y, int headIndex) {
        if (this.headsSprite.animState != headIndex) {
            this.headsSprite.setAction(headIndex);
        }
        this.headsSprite.animateAt(direction, y);
    }

    /**
     * Scenery draw only; no update step, so only animateAt runs per call.
     */
    public final void placeDoor(int x, int y) {
        this.doorSprite.animateAt(x, y);
    }

    /**
     * Needs world to be set. The world position is copied into savedX and offsetX after animateAt,
     * so each call stores values that the following call's draw sees.
     */
    public final void placeHero(int x, int y) {
        this.heroSprite.update();
        this.heroSprite.animateAt(x, y);
        this.heroSprite.savedX = this.world.posX;
        this.heroSprite.offsetX = this.world.posY;
    }

    /**
     * count selects the unit for the first block and must be 0–2; the loop afterwards covers all
     * three units. world is read only when the indexed unit is non-null.
     */
    public final void drawUnitEffects(int x, int yOffset, int count) {
        if (this.units[count] != null && this.world.state == 0 &&
                this.units[count].state == 3 && this.units[count].state != 11) {

            // nextState 5 to 8 select heroEffect actions 0, 2, 3 and 4, with a vertical shift of
            // 0, +50, +50 and -40 from posY; x is always posX + 30. Example: a unit at (60, 120)
            // with nextState 8 gives action 4 with savedX 90 and offsetX 80.
            if (this.world.nextState == 5) {
                this.heroEffect.setAction(0);
                this.heroEffect.savedX = this.units[count].posX + 30;
                this.heroEffect.offsetX = this.units[count].posY;
                this.heroEffect.animateAt(x, yOffset);
            }

            if (this.world.nextState == 6) {
                this.heroEffect.setAction(2);
                this.heroEffect.savedX = this.units[count].posX + 30;
                this.heroEffect.offsetX = this.units[count].posY + 50;
                this.heroEffect.animateAt(x, yOffset);
            }

            if (this.world.nextState == 7) {
                this.heroEffect.setAction(3);
                this.heroEffect.savedX = this.units[count].posX + 30;
                this.heroEffect.offsetX = this.units[count].posY + 50;
                this.heroEffect.animateAt(x, yOffset);
            }

            if (this.world.nextState == 8) {
                this.heroEffect.setAction(4);
                this.heroEffect.savedX = this.units[count].posX + 30;
                this.heroEffect.offsetX = this.units[count].posY - 40;
                this.heroEffect.animateAt(x, yOffset);
            }
        }

        // The loop repeats the nextState 5 case for every unit, so the unit at count can be drawn
        // twice in one call.
        for (int i = 0; i < 3; i++) {
            if (this.units[i] != null) {
                if (this.world.state == 0 && this.units[i].state == 3 &&
                        this.units[i].state != 11 && this.world.nextState == 5) {
                    // effectSlots[i] aliases heroEffect, so the settings written here overwrite
                    // those from the block above and from earlier loop iterations.
                    this.effectSlots[i] = this.heroEffect;
                    this.effectSlots[i].setAction(0);
                    this.effectSlots[i].savedX = this.units[i].posX + 30;
                    this.effectSlots[i].offsetX = this.units[i].posY;
                    this.effectSlots[i].animateAt(x, yOffset);
                }

                // State 10 selects action poisonTurns + 4 and lifts the effect by
                // yOffsets[element] plus 5. Example: poisonTurns 1, element 3, posY 200 gives
                // action 5 and offsetX 200 - 45 - 5 = 150. An element outside 0–5 makes the
                // yOffsets index throw.
                if (this.units[i].state == 10 && this.units[i].state != 11) {
                    this.effectSlots[i] = this.heroEffect;
                    this.effectSlots[i].setAction(this.units[i].poisonTurns + 4);
                    this.effectSlots[i].savedX = this.units[i].posX + 30;
                    this.effectSlots[i].offsetX = (this.units[i].posY - this.yOffsets[this.units[i].element]) - 5;
                    this.effectSlots[i].animateAt(x, yOffset);
                }
            }
        }
    }

    /**
     * count selects one of the three unit animators; a count outside 0–2 or a sprite never created
     * draws nothing. Units in state 11 or 12 are skipped. Element 5, whose sheet is slot 16, uses
     * handleIdle, and every other element uses handleWalk before drawing.
     */
    public final void drawUnitSprites(int x, int yOffset, int count) {
        if (count == 0 && this.unitSprite0 != null) {
            if (this.unitSprite0.stats.element == 5) {
                if (this.unitSprite0.stats.state != 11 && this.unitSprite0.stats.state != 12) {
                    this.unitSprite0.handleIdle();
                    this.unitSprite0.animateAt(x, yOffset);
                }
            } else if (this.unitSprite0.stats.state != 11 && this.unitSprite0.stats.state != 12) {
                this.unitSprite0.handleWalk();
                this.unitSprite0.animateAt(x, yOffset);
            }

        } else if (count == 1 && this.unitSprite1 != null) {
            if (this.unitSprite1.stats.element == 5) {
                if (this.unitSprite1.stats.state != 11 && this.unitSprite1.stats.state != 12) {
                    this.unitSprite1.handleIdle();
                    this.unitSprite1.animateAt(x, yOffset);
                }
            } else if (this.unitSprite1.stats.state != 11 && this.unitSprite1.stats.state != 12) {
                this.unitSprite1.handleWalk();
                this.unitSprite1.animateAt(x, yOffset);
            }

        } else if (count == 2 && this.unitSprite2 != null) {
            if (this.unitSprite2.stats.element == 5) {
                if (this.unitSprite2.stats.state != 11 && this.unitSprite2.stats.state != 12) {
                    this.unitSprite2.handleIdle();
                    this.unitSprite2.animateAt(x, yOffset);
                }
            } else if (this.unitSprite2.stats.state != 11 && this.unitSprite2.stats.state != 12) {
                this.unitSprite2.handleWalk();
                this.unitSprite2.animateAt(x, yOffset);
            }
        }
    }

    /**
     * The enemy effect is placed at the world's position, not the unit's. Variants 0–2 select
     * actions 0–2; any other variant still draws, using whichever action was last set.
     */
    public final void drawUnitStatusEffects(int x, int yOffset, int count) {
        if (this.units[count] == null) {
            return;
        }

        if (this.units[count].state == 4 && this.world.state == 3) {
            if (this.units[count].variant == 0) {
                this.enemyEffect.setAction(0);
                this.enemyEffect.savedX = this.world.posX;
                this.enemyEffect.offsetX = this.world.posY;
            }

            if (this.units[count].variant == 1) {
                this.enemyEffect.setAction(1);
                this.enemyEffect.savedX = this.world.posX;
                this.enemyEffect.offsetX = this.world.posY;
            }

            if (this.units[count].variant == 2) {
                this.enemyEffect.setAction(2);
                this.enemyEffect.savedX = this.world.posX;
                this.enemyEffect.offsetX = this.world.posY;
            }
            this.enemyEffect.animateAt(x, yOffset);
        }

        // Element 5 in state 4 or 2 draws action 2 again, so an element-5 unit in state 4 while
        // the world is in state 3 can be drawn twice in one call.
        if (this.units[count].element == 5 &&
                (this.units[count].state == 4 || this.units[count].state == 2)) {
            this.enemyEffect.setAction(2);
            this.enemyEffect.savedX = this.world.posX;
            this.enemyEffect.offsetX = this.world.posY;
            this.enemyEffect.animateAt(x, yOffset);
        }
    }

    /**
     * These scenery animators are created only by a level-20 load, so the four place methods need
     * one first or they read a null field.
     */
    public final void placeNpc(int x, int y) {
        this.npcSprite.animateAt(x, y);
    }

    public final void placePraySprite(int x, int y) {
        this.praySprite.animateAt(x, y);
    }

    public final void placeWindmill(int x, int y) {
        this.windmillSprite.animateAt(x, y);
    }

    public final void placeLake(int x, int y) {
        this.lakeSprite.animateAt(x, y);
    }

    // Setters
    public final void setPlayer(Vitals player) {
        // Must precede loadLevel(30) when hasCompanion is set, since the mirror sprite reads this
        // player's position.
        this.player = player;
    }

    /**
     * Must precede loadLevel so new animators get the world link and the hero starts at the world
     * position instead of 100, 200.
     */
    public final void setWorld(Player2 world) {
        this.world = world;
    }

    /**
     * Stored in a static field, so one Graphics is shared by every instance.
     */
    public static void setGraphics(Graphics gc) {
        graphics = gc;
    }

    /**
     * The array is kept by reference, so later writes by the caller are seen by the draw methods.
     * loadLevel, however, only builds sprites for entries that are non-null at the time it runs.
     */
    public final void setUnits(Vitals[] units) {
        this.units = units;
    }
}
