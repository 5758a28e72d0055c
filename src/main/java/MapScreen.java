/*
 * Runs a loading screen between two GameBase screens. switchTo records both screens, picks a
 * transition style and installs this screen as the canvas game. Each step then draws the animation
 * and asks the canvas to load the next screen's next named image. Once every image is loaded,
 * goNext hands the canvas to the next screen; a next screen with no images is entered at once.
 */
import javax.microedition.lcdui.Image;

public final class MapScreen extends GameBase {
   GameBase nextScreen;
   GameBase previousScreen;
   Image girlImage = null;
   Image mapImage = null;
   /**
    * Cycles through 0, 1 and 2 for the walking sprite after the first draw.
    */
   int frameIndex = -1;
   int textX = 85;
   int textY = 83;
   int itemCount;
   int screenWidth;
   int screenHeight;

   public final void keyPressed(int value) {
   }

   public final void refresh() {
   }

   public final void setScreen(GameCanvas2 canvas) {
      GameBase.canvas = canvas;
      GameBase.graphics = GameBase.canvas.graphics;
      this.screenWidth = GameCanvas2.SCREEN_WIDTH;
      this.screenHeight = GameCanvas2.SCREEN_HEIGHT;

      try {
         this.girlImage = Image.createImage("/girl.png");
         this.mapImage = Image.createImage("/littlemap.png");
      } catch (Exception e) {
      }

   }

   /**
    * Styles 1 and 2 hand off to the canvas transition in mode 0 or 1, adding 1 to both counts, so
    * step 0 of 4 images is passed as 1 of 5. Any other style draws the map, the caption and the
    * walking girl.
    */
   private void drawAnimation(int progress, int total, byte style) {
      switch(style) {
      case 1:
         GameBase.graphics.setColor(0);
         GameBase.canvas.drawTransition(progress + 1, total + 1, (byte)0);
         break;
      case 2:
         GameBase.graphics.setColor(0);
         GameBase.canvas.drawTransition(progress + 1, total + 1, (byte)1);
         break;
      default:
         GameBase.graphics.setColor(0);
         GameBase.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         GameBase.canvas.graphics.drawRegion(this.mapImage, 0, 0, this.mapImage.getWidth(), this.mapImage.getHeight(), 0, GameBase.centerX, GameBase.centerY, 3);
         GameBase.canvas.graphics.setFont(GameCanvas2.font);
         GameBase.canvas.graphics.setColor(0);
         GameBase.canvas.graphics.drawString(GameText.mapCaption, this.textX, this.textY, 36);
         // the walking girl moves across the screen as the progress grows
         GameBase.canvas.graphics.drawRegion(this.girlImage, 48 + this.frameIndex * this.girlImage.getWidth() / 12, 0, this.girlImage.getWidth() / 12, this.girlImage.getHeight(), 0, this.screenWidth / 4 + this.screenWidth / 2 * progress / total, this.screenHeight - this.girlImage.getHeight(), 36);
         // The girl sheet is cut into 12 columns, and x runs from a quarter to three quarters of
         // the screen width. With width 240 and progress 2 of 4, x is 60 + 120*2/4 = 120.
         ++this.frameIndex;
         if(this.frameIndex == 3) {
            this.frameIndex = 0;
            return;
         }
      }

   }

   public final void step() {
      if(this.previousScreen != null) {
         // lineIndex doubles as the loading progress shown by the animation.
         this.drawAnimation(super.lineIndex, this.itemCount, super.transition);
         GameBase.canvas.drawSoftKeys(null, null, 16776845);
      }

      if(!this.showNextLine()) {
         this.goNext();
      }

   }

   public final boolean switchTo(GameBase previous, GameBase next) {
      if(next == null) {
         return false;
      } else {
         this.previousScreen = previous;
         this.nextScreen = next;
         if(this.previousScreen != null) {
            this.previousScreen.refresh();
         }

         this.itemCount = next.imageNames.size();
         switch(this.nextScreen.transition) {
         case 1:
            // A next screen asking for transition 1 gets style 1 or 2 at random; anything else
            // uses the map drawing.
            super.transition = (byte)GameCanvas2.randomInt(1, 2);
            break;
         default:
            super.transition = 0;
            break;
         }

         // With nothing to load, the next screen is entered directly and this screen never becomes
         // the canvas game.
         if(this.itemCount <= 0) {
            this.goNext();
         } else {
            GameBase.canvas.game = this;
         }

         super.lineIndex = 0;
         return true;
      }
   }

   private void goNext() {
      if(this.nextScreen != null) {
         this.nextScreen.setScreen(GameBase.canvas);
         GameBase.canvas.game = this.nextScreen;
      }

   }

   private boolean showNextLine() {
      if(super.lineIndex < this.itemCount) {
         // Each call loads one image, so loading is spread across steps and the animation can
         // redraw in between.
         GameBase.canvas.loadImage((String)this.nextScreen.imageNames.elementAt(super.lineIndex));
         ++super.lineIndex;
         return true;
      } else {
         return false;
      }
   }
}
