import javax.microedition.lcdui.Graphics;

/**
 * One contestant: the balls and claims of both rounds, name, occupation, speech and the sprite
 * sheets that draw the character.
 */
public final class SpriteFrame {
   byte[] roundOneBalls;
   byte[] roundTwoBalls;
   byte[] roundOneClaims;
   byte[] roundTwoClaims;
   int[] looks;
   int[] frameOffsets;
   BarRenderer imageSet = null;
   BarRenderer bodySprite = null;
   BarRenderer labelSprite = null;
   int labelPalette;
   byte[] animCursor;
   byte[] extraData;
   String label = "";
   String occupation = "";
   public int speechId;
   public int characterId;
   int counter = 0;
   int selectedIndex = 0;
   int flags = 0;
   public boolean inPlay = true;
   public boolean hasLied = false;

   /**
    * Array sizes are fixed here; callers are expected to fill them and must stay within these
    * lengths.
    */
   SpriteFrame() {
      this.roundOneBalls = new byte[4];
      this.roundTwoBalls = new byte[5];
      this.roundOneClaims = new byte[4];
      this.roundTwoClaims = new byte[5];
      this.animCursor = new byte[4];
      this.extraData = new byte[4];
      this.looks = new int[4];
      this.frameOffsets = new int[4];
   }

   /**
    * Without the animation cursor, the body index is looks[1] * 13; the label sheet then
    * draws frame looks[1] in the style given by labelPalette.
    */
   final void drawCharacter(Graphics graphics, int x, int y, int anchor, boolean useLayout) {
      if(!useLayout) {
         this.bodySprite.paintFrame(graphics, this.looks[1] * 13, x, y, 0);
      } else {
         GameCanvas.drawSlot(graphics, this.bodySprite, this.animCursor, x, y, 0);
      }

      this.labelSprite.setPalette(this.labelPalette);
      this.labelSprite.paintFrame(graphics, this.looks[1], x, y, 0);
   }

   /**
    * The anchor argument is ignored; drawing always uses anchor 0.
    */
   final void drawWithOffset(Graphics graphics, int x, int y, int anchor, boolean useLayout) {
      this.drawSprite(graphics, x, y, 0, useLayout);
   }

   /**
    * The animation cursor is stepped one tick on imageSet before it is drawn; drawImage alone draws
    * the current frame without stepping it.
    */
   final void drawSprite(Graphics graphics, int x, int y, int anchor, boolean useLayout) {
      GameCanvas.advanceCursor(this.imageSet, this.animCursor);
      this.drawImage(graphics, x, y, useLayout);
   }

   final void drawImage(Graphics graphics, int x, int y, boolean useLayout) {
      GameCanvas.drawSlot(graphics, this.imageSet, this.animCursor, x, y, 0);
   }
}
