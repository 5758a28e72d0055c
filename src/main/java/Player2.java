/*
 * Holds the hero's stats, inventory and map position. Level-indexed tables give max HP and MP, the
 * inventory is kept as two parallel Vectors of boxed Bytes, and every MP change recomputes which
 * unlocked skills are affordable. draw and updateCamera turn the world position into screen
 * coordinates in the shared static cameraX and cameraY, offset by an animation frame; in state 3,
 * draw also advances that frame and ends the state. getTileAt probes the tile ahead on three
 * TileMap layers and returns 1, an object cell or a terrain type.
 */
import java.util.Vector;

public final class Player2 {
   public Vector itemCounts;
   byte direction;
   /**
    * Shared by all instances and overwritten by each draw or updateCamera call, so they hold the
    * last position computed.
    */
   public static short cameraX;
   public static short cameraY;
   private static short drawAngle;
   short frame;
   short hp;
   short mp;
   short spriteId;
   short spriteIndex;
   short posX;
   short posY;
   short exp;
   byte itemCount;
   boolean busy;
   boolean locked;
   byte frameCount;
   boolean ready = false;
   public Vector itemIds;
   boolean[] skillUnlocked;
   boolean[] skillActive;
   int spriteWidth;
   int spriteHeight;
   Vitals vitals;
   int offsetX;
   int offsetY;
   LoadedImage spriteSheet;
   public static boolean hasCompanion = false;
   /**
    * Horizontal pixel shift for each of the four frames of state 3.
    */
   static final byte[] frameOffsets = new byte[]{6, 4, 5, 2};
   byte state;
   byte nextState;
   byte level;
   /**
    * Cell column added per frame of state 1, giving columns 0, 1, 2, 1.
    */
   private static final byte[] attackOffsets;
   static final short[] expToLevel;
   static final byte[] attackByLevel;
   static final short[] maxHpByLevel;
   static final byte[] defenseByLevel;
   static final byte[] skillCost;
   static final short[] maxMpByLevel;
   static final byte[] itemValue;
   static final byte[] skillPower;
   static boolean[] itemEnabled;
   static final boolean[] itemUnlocked;

   public Player2() {
      this.locked = this.busy = false;
      this.spriteSheet = null;
      this.skillUnlocked = this.skillActive = null;
      this.vitals = null;
      this.offsetX = this.offsetY = 8;
      this.spriteWidth = this.spriteHeight = 16;
      this.state = -1;
      this.skillUnlocked = new boolean[GameText.skillCount];
      this.skillActive = new boolean[GameText.skillCount];
      this.frameCount = 4;
      this.itemCount = 0;
      this.itemIds = new Vector();
      this.itemCounts = new Vector();
   }

   /**
    * Adds the amount and caps the result at the current level's max HP; for example, hp 18 + 5 at
    * level 1 gives 20.
    */
   public final void heal(int amount) {
      amount = (byte)Math.min(this.hp + amount, maxHpByLevel[this.getLevelIndex()]);
      this.hp = (short)amount;
   }

   /**
    * Adds amount to the stack for itemId, creating the stack when new and removing it when the
    * count reaches 0 or below. Returns false only when a new item would go past 14 distinct
    * entries. itemCount is then refreshed to the number of distinct items.
    */
   public final boolean addItem(byte itemId, byte amount) {
      Byte key = new Byte(itemId);
      int index = this.itemIds.indexOf(key);
      int count = 0;
      if(index == -1) {
         // A new item with a zero or negative amount adds nothing but still returns true.
         if((count = (byte)(count + amount)) > 0) {
            // the inventory holds at most 14 different items
            if(this.itemIds.size() >= 14) {
               return false;
            }

            this.itemIds.addElement(key);
            this.itemCounts.addElement(new Byte((byte)count));
         }
      } else {
         // Existing stacks are changed at the same index in both Vectors, which keeps ids and
         // counts aligned.
         count = (byte)(amount + ((Byte)this.itemCounts.elementAt(index)).byteValue());
         if(count > 0) {
            this.itemCounts.setElementAt(new Byte((byte)count), index);
         } else {
            this.itemIds.removeElementAt(index);
            this.itemCounts.removeElementAt(index);
         }
      }

      this.itemCount = (byte)this.itemIds.size();
      return true;
   }

   /**
    * Clamps the new MP between 0 and the level's maximum, then marks a skill active only when it
    * is unlocked and costs no more than the current MP. With 12 MP, the skills costing 5 and 10
    * are active, but the one costing 25 is not.
    */
   public final void addMp(int amount) {
      if((amount += this.mp) < 0) {
         amount = 0;
      }

      if(amount > maxMpByLevel[this.getLevelIndex()]) {
         amount = maxMpByLevel[this.getLevelIndex()];
      }

      this.mp = (short)amount;

      for(int i = 0; i < GameText.skillCount; ++i) {
         this.skillActive[i] = this.skillUnlocked[i] && this.mp >= skillCost[i];
      }

   }

   /**
    * Starts state 3 at frame 0; draw then steps through frameOffsets and switches to nextState
    * after four frames.
    */
   public final void resetAnim(byte kind) {
      this.frame = 0;
      this.state = 3;
   }

   /**
    * Empties the inventory and rebuilds a starting one, then fills HP and MP to the level's
    * maximum and clears all skills. Cheat mode starts at level 9 with larger stacks; otherwise the
    * hero starts at level 1, on hero row 1, with no companion.
    */
   public final void reset() {
      this.itemCount = 0;
      this.itemIds.removeAllElements();
      this.itemCounts.removeAllElements();
      this.exp = 0;
      this.vitals = null;
      if(GameCanvas2.cheatMode) {
         this.addItem((byte)0, (byte)10);
         this.addItem((byte)1, (byte)10);
         this.addItem((byte)2, (byte)1);
         this.addItem((byte)3, (byte)22);
         this.addItem((byte)4, (byte)12);
         this.addItem((byte)5, (byte)32);
         this.addItem((byte)6, (byte)12);
         this.addItem((byte)7, (byte)22);
         this.addItem((byte)8, (byte)12);
         // Item 8 is added a second time, giving a stack of 13.
         this.addItem((byte)8, (byte)1);
         this.level = 9;
         this.exp = 100;
      } else {
         this.addItem((byte)0, (byte)4);
         this.addItem((byte)1, (byte)5);
         this.addItem((byte)2, (byte)2);
         this.addItem((byte)3, (byte)3);
         this.addItem((byte)4, (byte)5);
         this.addItem((byte)5, (byte)2);
         this.addItem((byte)6, (byte)2);
         this.addItem((byte)7, (byte)3);
         this.addItem((byte)8, (byte)2);
         FightScreen.heroRow = 1;
         this.level = 1;
         hasCompanion = false;
      }

      // Runs after level is set, so the maximum matches the chosen level.
      this.hp = maxHpByLevel[this.getLevelIndex()];
      this.mp = maxMpByLevel[this.getLevelIndex()];

      for(int i = 0; i < GameText.skillCount; ++i) {
         this.skillUnlocked[i] = false;
         this.skillActive[i] = false;
      }

      this.locked = false;
      this.busy = false;
   }

   /**
    * Maps level to a 0-based table index: levels of 0 and below give 0, levels 1 to 10 give 0 to
    * 9, and anything above 10 is capped at 9.
    */
   public final int getLevelIndex() {
      if(this.level <= 0) {
         return 0;
      } else {
         return this.level > 10?9:this.level - 1;
      }
   }

   /**
    * Computes the screen position without drawing. x is shifted 2 pixels, and states 2 and 3 move
    * it left 4 or right 2 per frame; other states leave the camera unchanged.
    */
   public final void updateCamera(int viewX, int viewY) {
      switch(this.state) {
      case 0:
         cameraX = (short)(this.posX - viewX + 2);
         cameraY = (short)(this.posY - viewY);
         return;
      case 1:
         cameraX = (short)(this.posX - viewX + 2);
         cameraY = (short)(this.posY - viewY);
         return;
      case 2:
         cameraX = (short)(this.posX - viewX + 2 - 4 * this.frame);
         cameraY = (short)(this.posY - viewY);
         return;
      case 3:
         cameraX = (short)(this.posX - viewX + 2 + 2 * this.frame);
         cameraY = (short)(this.posY - viewY);
         return;
      default:
         return;
      }
   }

   /**
    * Converts world to screen coordinates and picks a sprite cell as a multiple of 16. State 0
    * uses the middle column of the direction's group of three, so direction 2 gives (6+1)*16 =
    * 112. State 1 walks attackOffsets, state 2 uses cells from 12 on, and state 3 shifts x by
    * frameOffsets.
    */
   public final void draw(int viewX, int viewY, GameCanvas2 canvas) {
      switch(this.state) {
      case 0:
         cameraX = (short)(this.posX - viewX + 2);
         cameraY = (short)(this.posY - viewY);
         drawAngle = (short)((3 * this.direction + 1) * 16);
         break;
      case 1:
         cameraX = (short)(this.posX - viewX + 2);
         cameraY = (short)(this.posY - viewY);
         drawAngle = (short)((3 * this.direction + attackOffsets[this.frame]) * 16);
         break;
      case 2:
         cameraX = (short)(this.posX - viewX + 2 - 8 * this.frame);
         cameraY = (short)(this.posY - viewY);
         // frame/2 makes two frames share each cell: frames 0 and 1 give 192, and frames 2 and 3
         // give 208.
         drawAngle = (short)((12 + this.frame / 2) * 16);
         break;
      case 3:
         cameraX = (short)(this.posX - viewX + 2 + frameOffsets[this.frame]);
         cameraY = (short)(this.posY - viewY);
         drawAngle = (short)((3 * this.direction + 1) * 16);
         ++this.frame;
         // After four frames, state 3 ends and the hero takes the state queued in nextState.
         if(this.frame == 4) {
            this.frame = 0;
            this.state = this.nextState;
         }
      }

      canvas.drawRegion(cameraX, cameraY, 16, this.spriteIndex, drawAngle, 0, this.spriteSheet);
      // state 2 draws an extra layer during its first frames
      if(this.state == 2 && this.frame <= 2) {
         canvas.drawRegion(cameraX, cameraY, 16, this.spriteIndex, 180, 0, this.spriteSheet);
      }
   }

   /**
    * Picks a probe point one step ahead in the facing direction and reads the three layers there.
    * Points outside the map, negative ground cells and an overlay cell of -2 up and to the left of
    * the point all return 1; a positive object cell is returned as is.
    */
   public final short getTileAt(TileMap ground, TileMap overlay, TileMap objects) {
      this.spriteWidth = ground.tileWidth;
      this.spriteHeight = ground.tileHeight;
      int col;
      int row;
      switch(this.direction) {
      case 0:
         this.offsetX = 0;
         this.offsetY = 8;
         col = (this.posX + this.offsetX) / ground.tileWidth;
         row = (this.posY - this.offsetY + this.spriteHeight) / ground.tileHeight;
         break;
      case 1:
         this.offsetX = 8;
         this.offsetY = 0;
         // Direction 1 probes to the right: with posX 32 and 16-pixel tiles, the column is
         // (32+8+16)/16 = 3.
         col = (this.posX + this.offsetX + this.spriteWidth) / ground.tileWidth;
         row = (this.posY + this.offsetY + this.spriteHeight) / ground.tileHeight;
         break;
      case 2:
         this.offsetX = 0;
         this.offsetY = 16;
         col = (this.posX + this.offsetX) / ground.tileWidth;
         row = (this.posY + this.offsetY + this.spriteHeight) / ground.tileHeight;
         break;
      case 3:
         this.offsetX = 8;
         this.offsetY = 0;
         col = (this.posX - this.offsetX) / ground.tileWidth;
         row = (this.posY + this.offsetY + this.spriteHeight) / ground.tileHeight;
         break;
      default:
         col = 0;
         row = 0;
      }

      // Bounds are checked against the ground layer only, and the objects layer is indexed with
      // the same row and column.
      if(col >= 0 && col < ground.cols && row >= 0 && row < ground.rows) {
         int leftCol = col - 1;
         int upperRow = row - 1;
         short result;
         if((result = objects.cells[row][col]) > 0) {
            return result;
         } else if(ground.cells[row][col] < 0) {
            return 1;
         } else if(upperRow >= 0 && leftCol >= 0 && upperRow < overlay.cells.length && leftCol < overlay.cells[0].length && overlay.cells[upperRow][leftCol] == -2) {
            return 1;
         } else {
            short tileType = GameText.tileTypes[MapScene.currentScene][ground.cells[row][col]];
            // A zero object cell is returned as 0; only a negative one is replaced by the scene's
            // type for the ground tile.
            if(result < 0) {
               result = tileType;
            }

            return result;
         }
      } else {
         return 1;
      }
   }

   /**
    * index is a position in the inventory list, not an item id.
    */
   public final byte getItemId(int index) {
      return ((Byte)this.itemIds.elementAt(index)).byteValue();
   }

   public final void move(short dx, short dy) {
      this.posX += dx;
      this.posY += dy;
   }

   public final void setPosition(short x, short y) {
      this.posX = x;
      this.posY = y;
   }

   public final void setSprite(LoadedImage image, short id, short index) {
      this.spriteSheet = image;
      this.spriteId = id;
      this.spriteIndex = index;
   }

   static {
      // Each level-indexed table has 10 entries, matching the 0 to 9 range of getLevelIndex. The
      // skill tables have 5 entries, and the item tables have 9 or 14.
      byte[] attack = new byte[]{0, 1, 2, 1};
      attackOffsets = attack;
      short[] prices = new short[10];
      prices[0] = 100;
      prices[1] = 150;
      prices[2] = 200;
      prices[3] = 250;
      prices[4] = 300;
      prices[5] = 350;
      prices[6] = 400;
      prices[7] = 450;
      prices[8] = 500;
      prices[9] = 550;
      expToLevel = prices;
      byte[] rewards = new byte[10];
      rewards[0] = 5;
      rewards[1] = 10;
      rewards[2] = 15;
      rewards[3] = 20;
      rewards[4] = 25;
      rewards[5] = 30;
      rewards[6] = 35;
      rewards[7] = 40;
      rewards[8] = 45;
      rewards[9] = 50;
      attackByLevel = rewards;
      byte[] gold = new byte[10];
      gold[0] = 5;
      gold[1] = 10;
      gold[2] = 10;
      gold[3] = 20;
      gold[4] = 25;
      gold[5] = 30;
      gold[6] = 35;
      gold[7] = 40;
      gold[8] = 45;
      gold[9] = 50;
      defenseByLevel = gold;
      short[] maxHp = new short[10];
      maxHp[0] = 20;
      maxHp[1] = 30;
      maxHp[2] = 40;
      maxHp[3] = 50;
      maxHp[4] = 60;
      maxHp[5] = 70;
      maxHp[6] = 80;
      maxHp[7] = 90;
      maxHp[8] = 100;
      maxHp[9] = 110;
      maxHpByLevel = maxHp;
      short[] maxMp = new short[10];
      maxMp[0] = 20;
      maxMp[1] = 30;
      maxMp[2] = 40;
      maxMp[3] = 50;
      maxMp[4] = 60;
      maxMp[5] = 70;
      maxMp[6] = 80;
      maxMp[7] = 90;
      maxMp[8] = 100;
      maxMp[9] = 110;
      maxMpByLevel = maxMp;
      byte[] requirements = new byte[5];
      requirements[0] = 5;
      requirements[1] = 25;
      requirements[2] = 10;
      requirements[3] = 20;
      requirements[4] = 30;
      skillCost = requirements;
      byte[] thresholds = new byte[5];
      // Entries 0 and 1 stay 0.
      thresholds[2] = 10;
      thresholds[3] = 25;
      thresholds[4] = 40;
      skillPower = thresholds;
      byte[] costs = new byte[9];
      costs[0] = 20;
      costs[1] = 30;
      costs[2] = Byte.MAX_VALUE;
      costs[3] = 20;
      costs[4] = 30;
      costs[5] = Byte.MAX_VALUE;
      costs[6] = 20;
      costs[7] = 30;
      costs[8] = 50;
      itemValue = costs;
      boolean[] enabled = new boolean[14];
      enabled[0] = true;
      enabled[1] = true;
      enabled[2] = true;
      enabled[3] = true;
      enabled[4] = true;
      enabled[5] = true;
      enabled[6] = true;
      enabled[7] = true;
      enabled[8] = true;
      enabled[11] = true;
      itemEnabled = enabled;
      boolean[] unlocked = new boolean[14];
      unlocked[0] = true;
      unlocked[1] = true;
      unlocked[2] = true;
      unlocked[3] = true;
      unlocked[4] = true;
      unlocked[5] = true;
      unlocked[9] = true;
      itemUnlocked = unlocked;
   }

}
