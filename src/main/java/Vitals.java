public final class Vitals {
   byte mode = 0;
   static byte maxLevel;
   byte level = 1;
   byte nextState;
   int tickCount = 0;
   byte status;
   byte bleed;
   public int hp = 0;
   byte element = 0;
   int prevState = -1;
   int prevFrame = -1;
   short animTick;
   short statusTimer;
   short timer;
   short cooldown;
   byte flag = 0;
   short animFrame;
   byte animState;
   static final byte[] costTable = new byte[]{5, 5, 5, 10, 10, 20};
   static final byte[] elementTable;
   static final byte[] speedTable = new byte[]{10, 15, 15, 15, 25, 30};
   static final byte[] rangeTable = new byte[]{10, 20, 20, 25, 30, 50};

   public Vitals() {
      new SpriteLoader();
   }

   public final void heal(int amount) {
      amount = (byte)Math.min(this.hp + amount, maxHpTable[this.getLevelIndex()]);
      this.hp = amount;
   }

   public final void takeHit(byte hitType, byte damage) {
      this.hp -= damage;
      this.animState = 3;
      this.animTick = 0;
      Vitals target;
      if(this.hp <= 0) {
         target = this;
         hitType = 11;
      } else if(hitType == 10) {
         this.bleed = 3;
         target = this;
      } else {
         if(this.bleed > 0) {
            return;
         }

         target = this;
      }

      target.nextState = hitType;
   }

   public final int getLevelIndex() {
      if(this.level <= 0) {
         return 0;
      } else {
         return this.level > maxLevel?maxLevel - 1:this.level - 1;
      }
   }

   public final void updateAnimation() {
      switch(this.animState) {
      case 3:
         ++this.animTick;
         if(this.animTick == 5) {
            this.animTick = 0;
            this.animState = this.nextState;
         }
      default:
         switch(this.animState) {
         case -1:
         case 11:
            return;
         }
      }
   }

   public final void setElement(byte element) {
      this.element = element;
      if(this.element >= 0 && this.element < 6) {
         this.mode = elementTable[element];
         this.hp = this.mode;
      }
   }

   static {
      byte[] offsets = new byte[]{6, 4, 5, 2};
      byte[] weightsA = new byte[]{0, 0, 100, 50, 50};
      byte[] weightsB = new byte[]{0, 0, 50, 50, 100};
      byte[] weightsC = new byte[]{0, 0, 50, 100, 50};
      byte[] weightsD = new byte[]{0, 0, 100, 50, 50};
      byte[] hpByElement = new byte[6];
      hpByElement[0] = 15;
      hpByElement[1] = 15;
      hpByElement[2] = 23;
      hpByElement[3] = 30;
      hpByElement[4] = 30;
      hpByElement[5] = 40;
      elementTable = hpByElement;
      byte[][] weights = new byte[][]{weightsA, weightsB, weightsB, weightsB, weightsD, weightsC};
      byte[] extra = new byte[]{24, 24, 0, 24};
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
