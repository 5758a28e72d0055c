/**
 * Drives one sprite animation over the SpriteLoader atlases. setGroup picks an atlas and base
 * frame, setAction starts a sequence, and animateAt draws the current cell and then advances a
 * per-cell timer on each tick. When a sequence wraps, it raises the shared static finished flag.
 * The handle methods do nothing until that flag is set; they then read the state of a Vitals or
 * Player2 and choose the next action. update dispatches on actionId: 10 runs handleMapEvents, 11
 * runs handleWalk, and any other value does nothing.
 */
public final class Animator {
   /**
    * Static, so it is shared by every Animator. Any instance that finishes a loop sets it, and any
    * setAction call with a new action clears it.
    */
   public static boolean finished;
   int actionId;
   int savedX;
   /**
    * savedY and offsetY hold the position saved when a handler jumps to the Vitals target, so that
    * position can be restored later; both are -1 until the first jump.
    */
   int savedY = -1;
   int offsetX;
   int offsetY = -1;
   int baseFrame;
   int frameSet;
   int frameData;
   int frameIndex;
   int animState;
   /**
    * Ticks spent on the current cell, compared in advanceFrame against that cell's duration.
    */
   byte frameTimer;
   /**
    * Filled by updateVelocity; it stays 0 when the action's movement bit is clear.
    */
   int velocity;
   public Player2 hero;
   public Vitals stats;
   /**
    * Only flags[0] is read here; when it is true, the velocity sign is flipped.
    */
   boolean[] flags;
   /**
    * Two entries per group: index 2g is the base frame and 2g+1 the atlas index, both read by
    * setGroup. The 40 entries cover groups 0 to 19.
    */
   static final int[] animTable = new int[]{0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, -1, -1, -1, -1, -1, -1, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18, 19, 19};

   public Animator() {
      this.flags = new boolean[4];
   }

   /**
    * Restarts only when the action changes, so calling this every tick with the same value lets
    * the current sequence keep running. A new action rewinds to cell 0, clears finished, and
    * refreshes frameData and velocity for the new sequence.
    */
   final void setAction(int action) {
      if(action != this.animState) {
         finished = false;
         this.animState = action;
         this.frameIndex = 0;
         this.frameTimer = 0;
         this.frameData = SpriteLoader.spriteData[this.frameSet].getCellIndex(this.animState, this.frameIndex);
         this.updateVelocity();
      }
   }

   private void drawFrame(int viewX, int viewY) {
      try {
         // savedX gives the horizontal world position and offsetX the vertical one; subtracting
         // the view origin turns them into screen coordinates.
         int x = this.savedX - viewX;
         int y = this.offsetX - viewY;
         SpriteLoader.spriteData[this.frameSet].drawFrameFromAtlas(SpriteLoader.graphics, this.baseFrame, x, y, false, false, this.frameData);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void updateVelocity() {
      this.velocity = 0;
      byte spriteFlag = SpriteLoader.spriteData[this.frameSet].spriteFlags[this.animState];
      // Bit 0 of the per-action flag byte marks an action that moves. Its speed is the first of
      // four extras stored per action, hence the shift by two.
      if((spriteFlag & 1) != 0) {
         this.velocity = SpriteLoader.spriteData[this.frameSet].spriteExtras[this.animState << 2];
         if(this.flags[0]) {
            this.velocity = -this.velocity;
         }
      }

   }

   private void advanceFrame() {
      ++this.frameTimer;
      // Each cell takes two entries in cellData, the second being how many ticks it lasts. With a
      // duration of 3, the third call moves to the next cell and resets the timer.
      if(this.frameTimer >= SpriteLoader.spriteData[this.frameSet].cellData[this.animState][(this.frameIndex << 1) + 1]) {
         ++this.frameIndex;
         // Passing the last cell wraps back to 0 and reports the loop as complete through the
         // shared finished flag, which the handle methods wait for.
         if(this.frameIndex > SpriteLoader.spriteData[this.frameSet].cellCounts[this.animState] - 1) {
            this.frameIndex = 0;
            finished = true;
         }

         this.frameData = SpriteLoader.spriteData[this.frameSet].getCellIndex(this.animState, this.frameIndex);
         this.frameTimer = 0;
      }
   }

   final void setGroup(int group) {
      this.actionId = group;
      // Both world coordinates restart at 0 for the new group.
      this.offsetX = this.savedX = 0;
      // For group 10 this reads indices 20 and 21, giving base frame 10 in atlas 10.
      this.baseFrame = animTable[group << 1];
      this.frameSet = animTable[(group << 1) + 1];
   }

   final void animateAt(int viewX, int viewY) {
      // Drawing before advancing means the cell shown on this tick is the one chosen at the end of
      // the previous tick.
      this.drawFrame(viewX, viewY);
      this.advanceFrame();
   }

   final void update() {
      // The nested switches fall through. handleMapEvents leaves actionId unchanged, so 10 ends
      // after handleMapEvents, 11 reaches only handleWalk, and any other value returns at the
      // inner default.
      switch(this.actionId) {
      case 10:
         this.handleMapEvents();
         switch(this.actionId) {
         default:
            return;
         case 11:
         }
      case 11:
         this.handleWalk();
      default:
         switch(this.actionId) {
         default:
            return;
         case 10:
         }
      }
   }

   /**
    * Acts only once the shared finished flag is set, mapping animState plus stats.state to the
    * next action. Several checks in one case may each call setAction, but they test different
    * values of the same state, so at most one matches.
    */
   final void handleIdle() {
      if(finished) {
         int action;
         Animator target;
         switch(this.animState) {
         case 0:
            if(this.stats.state == 3) {
               this.setAction(4);
            }

            if(this.stats.state == 4) {
               this.setAction(6);
            }

            if(this.stats.state != 2) {
               return;
            }

            target = this;
            action = 3;
            break;
         case 1:
         case 2:
         case 5:
         case 7:
         case 8:
         default:
            return;
         case 3:
            if(this.stats.state == 1) {
               target = this;
               action = 0;
               break;
            }

            return;
         case 4:
            if(this.stats.state == 0 || this.stats.state == 10) {
               this.setAction(0);
            }

            if(this.stats.state == 11) {
               target = this;
               action = 5;
               break;
            }

            return;
         case 6:
            if(this.stats.state == 0) {
               target = this;
               action = 0;
               break;
            }

            return;
         }

         // Every break path ends here and applies the chosen action; paths that need no change
         // have already returned.
         target.setAction(action);
      }
   }

   /**
    * Follows the same pattern as handleIdle but can also move the sprite. From action 1 with
    * direction 3, it switches to action 2 at the Vitals target. From action 2 with direction 1, it
    * returns to action 1 at the saved spot.
    */
   final void handleHit() {
      if(finished) {
         int action;
         Animator target;
         switch(this.animState) {
         case 0:
            if(this.stats.state == 1) {
               target = this;
               action = 1;
               break;
            }

            if(this.stats.state == 3) {
               target = this;
               action = 4;
               break;
            }

            if(this.stats.state == 4) {
               target = this;
               action = 6;
               break;
            }

            if(this.stats.state == 5) {
               target = this;
               action = 8;
               break;
            }

            return;
         case 1:
            if(this.stats.state == 1) {
               if(this.stats.direction == 3) {
                  this.setAction(2);
                  // The current position is kept in savedY and offsetY before the sprite jumps to
                  // targetX and targetY, so case 2 can put it back.
                  this.savedY = this.savedX;
                  this.offsetY = this.offsetX;
                  this.savedX = this.stats.targetX;
                  this.offsetX = this.stats.targetY;
                  return;
               }

               if(this.stats.direction == 1) {
                  this.setAction(0);
               }

               return;
            }

            if(this.stats.state != 0) {
               return;
            }

            target = this;
            action = 0;
            break;
         case 2:
            if(this.stats.state == 2) {
               this.setAction(3);
            }

            if(this.stats.state == 1) {
               if(this.stats.direction == 1) {
                  this.setAction(1);
                  this.savedX = this.savedY;
                  this.offsetX = this.offsetY;
               }

               return;
            }

            return;
         case 3:
            if(this.stats.state == 1) {
               this.setAction(2);
               // Setting direction 1 means that once action 2 finishes with state still 1, the
               // case 2 branch restores the saved position and returns to action 1.
               this.stats.direction = 1;
               return;
            }

            return;
         case 4:
            if(this.stats.state == 0 || this.stats.state == 10) {
               this.setAction(0);
            }

            if(this.stats.state != 11) {
               return;
            }

            target = this;
            action = 5;
            break;
         case 8:
            if(this.stats.state == 0) {
               target = this;
               action = 0;
               break;
            }

            return;
         default:
            return;
         }

         target.setAction(action);
      }
   }

   /**
    * Reads the Player2 state instead of Vitals. From action 0, hero states 1, 3, 4, 5, 6, 7 and 8
    * select actions 1, 4, 6, 7, 10, 9 and 10. Action 1 moves to 3 on state 2, action 3 moves to 2
    * on state 1, and actions 2, 4 and 6 to 10 fall back to 0 once the hero state is 0.
    */
   private void handleMapEvents() {
      if(finished) {
         int action;
         Animator target;
         switch(this.animState) {
         case 0:
            if(this.hero.state == 1) {
               target = this;
               action = 1;
               break;
            }

            if(this.hero.state == 3) {
               target = this;
               action = 4;
               break;
            }

            if(this.hero.state == 4) {
               target = this;
               action = 6;
               break;
            }

            if(this.hero.state == 5) {
               target = this;
               action = 7;
               break;
            }

            if(this.hero.state == 6) {
               target = this;
               action = 10;
               break;
            }

            if(this.hero.state == 7) {
               target = this;
               action = 9;
               break;
            }

            if(this.hero.state != 8) {
               return;
            }

            target = this;
            action = 10;
            break;
         case 1:
            if(this.hero.state != 2) {
               return;
            }

            target = this;
            action = 3;
            break;
         case 2:
            if(this.hero.state != 0) {
               return;
            }

            target = this;
            action = 0;
            break;
         case 3:
            if(this.hero.state != 1) {
               return;
            }

            target = this;
            action = 2;
            break;
         case 4:
            if(this.hero.state != 0) {
               return;
            }

            target = this;
            action = 0;
            break;
         case 5:
         default:
            return;
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
            if(this.hero.state != 0) {
               return;
            }

            target = this;
            action = 0;
            break;
         }

         target.setAction(action);
      }
   }

   /**
    * Mirrors handleHit with the directions swapped. Direction 1 sends action 1 to the target as
    * action 2, and direction 3 brings action 2 back to action 1 at the saved spot. Case 3 sets
    * direction 3 to prepare that return, and case 0 has no branch for state 5.
    */
   final void handleWalk() {
      if(finished) {
         int action;
         Animator target;
         switch(this.animState) {
         case 0:
            if(this.stats.state == 1) {
               // These calls do not stop the later checks, but each check tests a different state,
               // so only one applies.
               this.setAction(1);
            }

            if(this.stats.state == 3) {
               this.setAction(4);
            }

            if(this.stats.state != 4) {
               return;
            }

            target = this;
            action = 6;
            break;
         case 1:
            if(this.stats.state == 1) {
               if(this.stats.direction == 1) {
                  this.setAction(2);
                  this.savedY = this.savedX;
                  this.offsetY = this.offsetX;
                  this.savedX = this.stats.targetX;
                  this.offsetX = this.stats.targetY;
                  return;
               }

               if(this.stats.direction == 3) {
                  this.setAction(0);
               }

               return;
            }

            if(this.stats.state != 0) {
               return;
            }

            target = this;
            action = 0;
            break;
         case 2:
            if(this.stats.state == 2) {
               this.setAction(3);
            }

            if(this.stats.state == 1) {
               if(this.stats.direction == 3) {
                  this.setAction(1);
                  this.savedX = this.savedY;
                  this.offsetX = this.offsetY;
               }

               return;
            }

            return;
         case 3:
            if(this.stats.state == 1) {
               this.setAction(2);
               this.stats.direction = 3;
               return;
            }

            return;
         case 4:
            if(this.stats.state == 0 || this.stats.state == 10) {
               this.setAction(0);
            }

            if(this.stats.state != 11) {
               return;
            }

            target = this;
            action = 5;
            break;
         case 6:
            if(this.stats.state == 0) {
               target = this;
               action = 0;
               break;
            }

            return;
         case 7:
         case 8:
         case 9:
         default:
            return;
         }

         target.setAction(action);
      }
   }
}
