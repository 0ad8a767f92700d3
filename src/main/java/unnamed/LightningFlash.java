/*
 * Draws a red beam from a sprite origin, plus two text lines that scroll up the screen, all held
 * in static fields. loadLayout reads the per-player-type layout from asset table 86 and must run
 * before drawing. start turns on the labels and beam jitter, scroll moves the labels up, and
 * drawFrame chooses an animated, held or straight vertical beam. drawBeam switches the effect off
 * once the labels have scrolled a line height past the top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LightningFlash {
   private static int size;
   private static int length;
   private static int originX;
   private static int originY;
   private static int offsetX;
   private static int offsetY;
   private static boolean active;
   private static boolean jittering;
   private static int startX;
   private static int startY;
   private static int endX;
   private static int endY;
   private static int scrollY;
   private static int scrollLimit;
   private static int counter = 0;

   public static final void loadLayout() {
      counter = 0;
      // The sprite id passed to GameEngine.drawItem depends only on whether playerType is 0.
      int value = GameController.playerType == 0 ? 34 : 51;
      size = value;
      value = Assets.readValue(86, GameController.playerType, 0);
      length = value;
      value = Assets.readValue(86, GameController.playerType, 1);
      originX = value;
      value = Assets.readValue(86, GameController.playerType, 2);
      originY = value;
      value = Assets.readValue(86, GameController.playerType, 3);
      value = offsetX = value;
      value = Assets.readValue(86, GameController.playerType, 4);
      value = offsetY = value;
   }

   public static final void stop() {
      jittering = false;
      active = false;
   }

   public static final void start() {
      active = true;
      System.currentTimeMillis();
      jittering = true;
      // Places the lower label's baseline one pixel below the screen bottom, so scrolling starts
      // off-screen.
      scrollY = GameController.screenHeight + 1;
   }

   // Draws the two scrolling text lines centred horizontally
   public static final void drawLabels(Graphics graphics) {
      if (active) {
         String text = Assets.getText(87);
         int textWidth = BitmapFont.measureText(text);
         int baseY = BitmapFont.getLineHeight();
         // Caches the line height; drawBeam ends the effect once scrollY drops below its negative.
         scrollLimit = baseY;
         baseY = scrollY;
         // Centres the text: screen width 176 and text width 100 give x = 38. This upper line sits
         // one line height above the lower one.
         BitmapFont.drawText(graphics, Assets.getText(87), (GameController.screenWidth - textWidth) >> 1, baseY - BitmapFont.getLineHeight());
         text = Assets.getText(88);
         textWidth = BitmapFont.measureText(text);
         BitmapFont.drawText(graphics, Assets.getText(88), (GameController.screenWidth - textWidth) >> 1, baseY);
      }
   }

   public static final void scroll() {
      if (active) {
         scrollY -= 6;
      }
   }

   // Draws the rotating red beam; the end point comes from a fixed-point (>> 10) lookup table
   private static void drawBeam(Graphics graphics, boolean animate) {
      int jitter = 0;
      if (jittering) {
         // nextInt() % 3 lies in -2..2, its absolute value in 0..2, so the jitter is -1, 0 or 1.
         jitter = Math.abs(GameController.random.nextInt() % 3) - 1;
      }

      GameEngine.drawItem(size, offsetX + jitter, offsetY + jitter, 0);
      // When frozen or not animating, the previous start and end points are kept, so the beam is
      // redrawn where it last was.
      if (!GameController.isFrozen && animate) {
         int shift = jitter;
         int period = Assets.countOf(88);
         // The table index advances one step per 100 units of pauseOffset.
         int phase = (int)(GameController.pauseOffset / 100L);
         int sinValue = Assets.frameTable(88)[phase % period];
         // A quarter-period shift in the same table yields the cosine.
         int cosValue = Assets.frameTable(88)[(phase + period / 4) % period];
         int dx = length * sinValue;
         int dy = -length * cosValue;
         phase = originX;
         period = offsetX;
         startX = phase + period + shift;
         phase = originY;
         period = offsetY;
         startY = phase + period + shift;
         // >> 10 divides by 1024: length 40 and table value 512 give 20480 >> 10 = 20 pixels.
         endX = originX + offsetX + shift + (dx >> 10);
         endY = originY + offsetY + shift + (dy >> 10);
      }

      graphics.setColor(16711680);
      // Three offset lines thicken the beam.
      graphics.drawLine(startX, startY, endX, endY);
      graphics.drawLine(startX + 1, startY, endX + 1, endY);
      graphics.drawLine(startX, startY + 1, endX, endY + 1);
      if (active && scrollY < -scrollLimit) {
         active = false;
         jittering = false;
      }

   }

   public static final void drawFrame(Graphics graphics) {
      if (GameController.levelStarted) {
         drawBeam(graphics, true);
      } else if (PlayerController.getPosY() > GameController.screenHeight - PlayerController.labelHeight) {
         drawBeam(graphics, false);
      } else {
         GameEngine.drawItem(size, offsetX, offsetY, 0);
         graphics.setColor(16711680);
         // Vertical beam pointing straight up by length pixels, drawn twice for width.
         graphics.drawLine(originX + offsetX, originY + offsetY, originX + offsetX, originY + offsetY - length);
         graphics.drawLine(originX + 1 + offsetX, originY + offsetY, originX + 1 + offsetX, originY + offsetY - length);
      }
   }
}
