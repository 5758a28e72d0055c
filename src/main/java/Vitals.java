/**
 * Tracks a combatant's HP, level and hit animation. setElement sets max HP from a six-entry table.
 * takeHit subtracts damage, starts the five-frame hit state 3 and queues the state to enter
 * afterwards. updateAnimation counts those frames and then switches to the queued state, and
 * level-indexed tables are capped by the static maxLevel of 9.
 */
public final class Vitals {
   byte maxHp = 0;
   static byte maxLevel;
   byte level = 1;
   byte nextState;
   int exp = 0;
   byte direction;
   byte poisonTurns;
   public int hp = 0;
   byte element = 0;
   int targetX = -1;
   int targetY = -1;
   short frame;
   short statusTimer;
   short timer;
   short cooldown;
   byte variant = 0;
   short posY;
   byte state;
   short posX;
   short offsetX;
   short offsetY;
   static final byte[] typeExp = new byte[]{5, 5, 5, 10, 10, 20};
   static final byte[] elementTable;
   static final byte[] typeAttack = new byte[]{10, 15, 15, 15, 25, 30};
   static final byte[] typeDefense = new byte[]{10, 20, 20, 25, 30, 50};

   public Vitals() {
      new SpriteLoader();
   }

   /**
    * Caps the result at maxHpTable for the level; for example, hp 18 + 10 at level 1 gives 20.
    */
   public final void heal(int amount) {
      amount = (byte)Math.min(this.hp + amount, maxHpTable[this.getLevelIndex()]);
      this.hp = amount;
   }

   /**
    * A hit always enters state 3 at frame 0. The queued state is 11 when HP drops to 0 or below,
    * and 10 for hit type 10, which also starts three poison turns. Otherwise it is the hit type,
    * unless poison turns remain, in which case the earlier queued state is kept.
    */
   public final void takeHit(byte hitType, byte damage) {
      this.hp -= damage;
      this.state = 3;
      this.frame = 0;
      Vitals target;
      if(this.hp <= 0) {
         target = this;
         hitType = 11;
      } else if(hitType == 10) {
         this.poisonTurns = 3;
         target = this;
      } else {
         if(this.poisonTurns > 0) {
            return;
         }

         target = this;
      }

      target.nextState = hitType;
   }

   /**
    * Levels above maxLevel map to index 8, the last entry of the nine-entry tables.
    */
   public final int getLevelIndex() {
      if(this.level <= 0) {
         return 0;
      } else {
         return this.level > maxLevel?maxLevel - 1:this.level - 1;
      }
   }

   /**
    * On the fifth call in state 3, the frame resets and nextState takes over; other states are
    * left as they are.
    */
   public final void updateAnimation() {
      switch(this.state) {
      case 3:
         ++this.frame;
         if(this.frame == 5) {
            this.frame = 0;
            this.state = this.nextState;
         }
      default:
         switch(this.state) {
         case -1:
         case 11:
            return;
         }
      }
   }

   public final void setElement(byte element) {
      this.element = element;
      // Out-of-range elements are stored but leave maxHp and hp unchanged.
      if(this.element >= 0 && this.element < 6) {
         this.maxHp = elementTable[element];
         this.hp = this.maxHp;
      }
   }

   static {
      byte[] hpByElement = new byte[6];
      hpByElement[0] = 15;
      hpByElement[1] = 15;
      hpByElement[2] = 23;
      hpByElement[3] = 30;
      hpByElement[4] = 30;
      hpByElement[5] = 40;
      elementTable = hpByElement;
      Vitals.maxLevel = 9;
      short[] exp = new short[]{30, 60, 90, 120, 150, 180, 210, 240, 270};
      expTable = exp;
      byte[] damage = new byte[]{10, 15, 20, 25, 30, 30, 30, 30, 30};
      damageTable = damage;
      byte[] defense = new byte[]{10, 15, 20, 20, 30, 30, 40, 40, 40};
      defenseTable = defense;
      byte[] maxHp = new byte[]{20, 25, 30, 35, 40, 45, 50, 55, 60};
      maxHpTable = maxHp;
   }

   static final short[] expTable;
   static final byte[] damageTable;
   static final byte[] defenseTable;
   static final byte[] maxHpTable;
}
