import javax.microedition.lcdui.Graphics;

/**
 * One drawable element made of sprite sheets plus a small layout array passed to GameCanvas for
 * composite drawing.
 */
public final class SpriteFrame {
   byte[] frameIds;
   byte[] frameFlags;
   byte[] frameTypes;
   byte[] frameData;
   int[] frameSizes;
   int[] frameOffsets;
   BarRenderer imageSet = null;
   BarRenderer altSprite = null;
   BarRenderer labelSprite = null;
   int currentFrame;
   byte[] layout;
   byte[] extraData;
   String label = "";
   String hint = "";
   public int keyCode;
   public int lastKeyCode;
   int counter = 0;
   int selectedIndex = 0;
   int flags = 0;
   public boolean visible = true;
   public boolean enabled = false;

   /**
    * Array sizes are fixed here; callers are expected to fill them and must stay within these
    * lengths.
    */
   SpriteFrame() {
      this.frameIds = new byte[4];
      this.frameFlags = new byte[5];
      this.frameTypes = new byte[4];
      this.frameData = new byte[5];
      this.layout = new byte[4];
      this.extraData = new byte[4];
      this.frameSizes = new int[4];
      this.frameOffsets = new int[4];
   }

   /**
    * Without the layout, the background image index is frameSizes[1] * 13; the label sheet then
    * draws frame frameSizes[1] in the style given by currentFrame.
    */
   final void drawFrame(Graphics graphics, int x, int y, int anchor, boolean useLayout) {
      if(!useLayout) {
         this.altSprite.paintFrame(graphics, this.frameSizes[1] * 13, x, y, 0);
      } else {
         GameCanvas.drawSlot(graphics, this.altSprite, this.layout, x, y, 0);
      }

      this.labelSprite.setPalette(this.currentFrame);
      this.labelSprite.paintFrame(graphics, this.frameSizes[1], x, y, 0);
   }

   /**
    * The anchor argument is ignored; drawing always uses anchor 0.
    */
   final void drawWithOffset(Graphics graphics, int x, int y, int anchor, boolean useLayout) {
      this.drawSprite(graphics, x, y, 0, useLayout);
   }

   /**
    * The layout cursor is stepped one tick on imageSet before it is drawn; drawImage alone draws
    * the current frame without stepping it.
    */
   final void drawSprite(Graphics graphics, int x, int y, int anchor, boolean useLayout) {
      GameCanvas.advanceCursor(this.imageSet, this.layout);
      this.drawImage(graphics, x, y, useLayout);
   }

   final void drawImage(Graphics graphics, int x, int y, boolean useLayout) {
      GameCanvas.drawSlot(graphics, this.imageSet, this.layout, x, y, 0);
   }
}
