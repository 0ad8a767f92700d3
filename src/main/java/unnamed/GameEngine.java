/*
 * Runs the game's paced main loop and serves as the shared hub for key and pointer input, timing,
 * soft-key labels and clipped sprite drawing. A thread in run() snapshots input, ticks GameLoop
 * under the class lock, asks the canvas to repaint, then sleeps so each frame takes about 55 ms.
 * paint() draws the game through GameLoop.draw, then the soft-key labels, the optional frame-rate
 * readout and a toast, and clears frameDone so the next tick may run. Key and pointer handlers
 * write static bit masks that each tick copies into frameKeys for the consume methods to test.
 * start() must run first, since it creates the canvas and the soft-key rectangles.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import telvavio.Midlet;

public final class GameEngine implements Runnable
{
  /**
   * Set true when run() begins; once it becomes false the loop ends and the MIDlet is destroyed,
   * and volatile lets a write from another thread reach the loop.
   */
  protected static volatile boolean running;
  /**
   * Set by resizeScreen; from then on setScreenSize ignores its arguments.
   */
  private static boolean sizeLocked;
  /**
   * Count of consecutive cheat-sequence keys matched so far; at 4 the next key chooses a toggle.
   */
  private static int cheatIndex;
  private static PointerInput pointer = null;
  public static int screenWidth;
  public static int screenHeight;
  private static long lastFpsTime;
  private static long elapsedMillis;
  private static long lastTickTime;
  /**
   * One bit per debug toggle, bits 0 to 5; bit 1 turns on the frame-rate readout in paint.
   */
  private static int toggledKeys;
  /**
   * Paints left to show toastText; handleKey sets it to 100 and each paint counts it down.
   */
  private static int toastTimer;
  private static Random random = new Random();
  public static final Font smallFont = Font.getFont(64, 0, 8);
  public static final Font titleFont = Font.getFont(64, 1, 0);
  public static final Font bodyFont = Font.getFont(64, 1, 0);

  private static Canvas canvas;

  static
  {
    // The plain medium font is requested once; the result is not kept.
    Font.getFont(64, 0, 0);
  }

  public static final int titleFontHeight = Assets.fontHeight(titleFont);
  public static final int bodyFontHeight = Assets.fontHeight(bodyFont);
  public static final int smallFontHeight = Assets.fontHeight(smallFont);

  private static int frameCount;
  // Key sequence that unlocks the debug toggles.
  private static final int[] cheatSequence = new int[] {65536, 128, 32, 32};

  /**
   * Each row is x, y, width, height of a touch button relative to the offset handleMenuTouch
   * passes. Edges are inclusive in hitTestIndex, so a tap at x 120 with y in 49..98 hits button 0
   * before button 1.
   */
  public static final int[][] menuButtonRects = new int[][] {{0, 49, 120, 49}, {120, 49, 120, 49}, {75, 0, 90, 49}, {0, 0, 74, 49}, {165, 0, 74, 49}};

  /**
   * Filled by layoutGrid: cells 0 to 25 are letters, cell 26 leaves the text entry.
   */
  private static int[][] keyboardCells = new int[27][4];
  public static int lastKey = Integer.MAX_VALUE;
  /**
   * Index of a commandTable row or -1 for none; setSoftKeys has already applied swapSoftKeys.
   */
  public static int leftCommand = -1;
  public static boolean commandsHidden;

  /**
   * Each row holds a text id read as an int from byte 0, and at byte 2 an image id, or a negative
   * value when the command shows its text.
   */
  public static byte[][] commandTable;

  public static Font currentFont = smallFont;

  private static String toastText;
  /**
   * keyFlags collects flags from handleKey between ticks, frameKeys is the copy each tick reads,
   * pendingKeys collects flags from pressKey to be cleared from keyFlags after the next copy, and
   * heldKeys mirrors pendingKeys until clearHeld.
   */
  private static int heldKeys;
  public static int keyFlags;
  private static int frameKeys;
  /**
   * A letter tapped on the touch keyboard; '\0' means none, and takeTypedChar reads and clears it.
   */
  private static char typedChar;
  public static int menuSelection = 0;
  public static boolean menuOpen = false;

  private static int[] leftSoftRect;
  private static int[] rightSoftRect;

  /**
   * Saved clip rectangles for up to eight nested pushes; clipStackTop is -1 when empty, and a
   * ninth push runs past the array.
   */
  private static final int[][] clipStack = new int[8][4];

  private static int clipStackTop = -1;
  /**
   * True from the end of a tick until paint runs; while true the loop only repaints, so ticks
   * never get ahead of painted frames.
   */
  private static boolean frameDone;
  private static Graphics graphics;

  /**
   * Exchanges left and right both in setSoftKeys and in the soft-key events of handleKey.
   */
  public static boolean swapSoftKeys;

  private static int fpsCountdown = 16;
  private static String fpsText;

  private static int pendingKeys;

  private static long frameStart;

  private static long lastFrame;

  private static long sleepMs;
  public static int rightCommand = -1;

  /**
   * Milliseconds from the end of the previous sleep to the start of this one, i.e. the time spent
   * ticking and painting.
   */
  public static long frameDuration;

  /**
   * Static scratch rectangles overwritten by every intersectsClipOn call.
   */
  private static final int[] currentClip = new int[4];

  /**
   * Soft-key event bits, 131072 for left and 262144 for right, read and cleared by
   * takePendingEvents.
   */
  private static int pendingEvents;
  private static final int[] tmpClip = new int[4];

  /**
   * Only a real change is applied and locks the size; because setScreenSize checks the lock, a
   * later resize with other values changes nothing.
   */
  protected static final void resizeScreen(int width, int height)
  {
    if(width != screenWidth || height != screenHeight)
    {
      setScreenSize(width, height);
      sizeLocked = true;
    }
  }

  /**
   * Creates the canvas, both soft-key rectangles and the pointer state, then shows the canvas;
   * setSoftKeys, updateElapsed and repaintScreen rely on these objects.
   */
  public static final void start(MIDlet midlet)
  {
    canvas = new GameCanvas();
    leftSoftRect = new int[4];
    rightSoftRect = new int[4];
    pointer = new PointerInput();
    Display.getDisplay(midlet).setCurrent(canvas);
  }

  public final void run()
  {
    running = true;
    // All clocks start at one instant, so elapsedMillis begins at wall-clock time and afterwards
    // only falls behind it by the gaps updateElapsed skips.
    long now = System.currentTimeMillis();
    lastFrame = now;
    lastTickTime = now;
    elapsedMillis = now;

    while(running)
    {
      if(!frameDone)
      {
        // A tap on a scroll arrow ticks on the event thread, so the two ticks take turns.
        synchronized(GameEngine.class)
        {
          // Any Throwable from a tick is swallowed and frameDone is still set, so one failing tick
          // does not stop the loop.
          try
          {
            // Flags from pressKey are removed from keyFlags only after the copy, so a key that
            // came and went between two ticks still shows in frameKeys for one tick.
            PointerInput.update();
            frameKeys = keyFlags;
            keyFlags &= ~pendingKeys;
            pendingKeys = 0;
            GameLoop.tick();
          }
          catch(Throwable ignored)
          {
          }
        }

        frameDone = true;
      }

      if(frameDone)
      {
        repaintScreen();
      }

      // Sleep is 55 minus the work time, clamped to 2..55; 40 ms of work gives a 15 ms sleep,
      // while 70 ms gives 2 ms, so a slow frame is never fully compensated.
      frameDuration = Math.abs((frameStart = System.currentTimeMillis()) - lastFrame);
      long remaining = 55L - frameDuration;
      long maxSleep = 55L;
      long minSleep = 2L;
      sleepMs = remaining < minSleep ? minSleep : remaining > maxSleep ? maxSleep : remaining;

      try
      {
        Thread.sleep(sleepMs);
      }
      catch(InterruptedException ignored)
      {
      }

      lastFrame = System.currentTimeMillis();
    }

    // Reached only once running is false; the loop then ends the application.
    Midlet.instance.notifyDestroyed();
  }

  public static final void setScreenSize(int width, int height)
  {
    if(!sizeLocked)
    {
      screenWidth = width;
      screenHeight = height;
    }

  }

  /**
   * Holds the lock on g while painting, not the class lock that ticks use.
   */
  public static final void paint(Graphics g)
  {
    graphics = g;
    synchronized(g)
    {
      // Each paint starts from the full-screen clip, so a clip narrowed by earlier drawing does
      // not cut this frame.
      graphics.setClip(0, 0, screenWidth, screenHeight);
      try
      {
        GameLoop.draw(graphics);
      }
      catch(Throwable ignored)
      {
      }

      if(!commandsHidden)
      {
        if(leftCommand != -1)
        {
          // Anchor 36 is BOTTOM|LEFT and 40 below is BOTTOM|RIGHT, so the labels sit 3 pixels in
          // from the bottom corners and 1 pixel above the bottom edge.
          byte icon = commandTable[leftCommand][2];
          int y = screenHeight - 1;
          if(icon < 0)
          {
            String label = Assets.getText(Assets.readInt(commandTable[leftCommand], 0));
            graphics.setFont(currentFont);
            GameController.drawTextShadow(graphics, 3, y, label, 36);
          }
          else
          {
            drawItemAt(icon, 3, y, true, 36);
          }
        }

        if(rightCommand != -1)
        {
          byte icon = commandTable[rightCommand][2];
          int x = screenWidth - 3;
          int y = screenHeight - 1;
          if(icon < 0)
          {
            String label = Assets.getText(Assets.readInt(commandTable[rightCommand], 0));
            graphics.setFont(currentFont);
            GameController.drawTextShadow(graphics, x, y, label, 40);
          }
          else
          {
            drawItemAt(icon, x, y, true, 40);
          }
        }
      }

      long now = System.currentTimeMillis();
      // Every 16 paints the interval is divided by 16 to get ms per frame, and fps is computed in
      // 10-bit fixed point with rounding: 880 ms gives 55, 1024000 / 55 = 18618, (18618 + 512) >>
      // 10 = 18.
      if(isToggled(1))
      {
        if(--fpsCountdown == 0)
        {
          fpsCountdown = 16;
          int interval = (int)(now - lastFpsTime);
          lastFpsTime = now;
          int frameTime = interval >> 4;
          if(frameTime > 0)
          {
            fpsText = Integer.toString(1024000 / frameTime + 512 >> 10);
          }
        }

        if(fpsText != null)
        {
          graphics.setColor(-1);
          graphics.setFont(smallFont);
          graphics.drawString(fpsText, 20, 20, 20);
        }
      }

      // Elapsed game time advances once per paint, even when no tick ran.
      updateElapsed(now);
      if(toastTimer > 0)
      {
        // A black band across the middle of the screen, with white text anchored 17 (TOP|HCENTER)
        // at its center.
        graphics.setColor(-16777216);
        graphics.fillRect(0, (screenHeight >> 1) - 2, screenWidth, smallFontHeight + 4);
        graphics.setColor(-1);
        graphics.setFont(smallFont);
        graphics.drawString(toastText, screenWidth >> 1, screenHeight >> 1, 17);
        --toastTimer;
      }

      ++frameCount;
      // Lets the loop run the next tick.
      frameDone = false;
    }
  }

  private static final void updateElapsed(long now)
  {
    // Time is counted only while the canvas is shown; lastTickTime is not moved while hidden, so
    // the first gap after showing again is large and is dropped once it reaches 880 ms.
    if(canvas.isShown())
    {
      long delta;
      // Gaps of 880 ms or more (e.g. while paused) are not counted.
      if((delta = Math.abs(now - lastTickTime)) < 880L)
      {
        elapsedMillis += delta;
      }

      lastTickTime = now;
    }

  }

  public static final boolean isToggled(int bit)
  {
    return (toggledKeys & 1 << bit) != 0;
  }

  public static final long getElapsedTime()
  {
    return elapsedMillis;
  }

  /**
   * serviceRepaints blocks until the pending paint has run, so paint has finished when this
   * returns.
   */
  public static final void repaintScreen()
  {
    if(canvas != null)
    {
      canvas.repaint();
      canvas.serviceRepaints();
    }

  }

  public static final void updateTimer()
  {
    updateElapsed(System.currentTimeMillis());
  }

  /**
   * Records the key, advances the cheat matcher outside screen mode 0, then adds the key's flag to
   * keyFlags or, for a soft key, posts a soft-key event.
   */
  public static final void handleKey(int key)
  {
    lastKey = key;
    int flag = keyToFlag(key);
    if(GameLoop.getScreenMode() != 0)
    {
      if(cheatIndex == cheatSequence.length)
      {
        for(int bit = 0; bit < 6; ++bit)
        {
          // Column 0 of row bit in table 7 holds the key flag for that toggle and column 1 its
          // name; the toast reads name, a space, then text 91 when turned on or 92 when turned
          // off.
          if(flag == Assets.readValue(7, bit, 0))
          {
            int mask = 1 << bit;
            int textId;
            if((toggledKeys & mask) != 0)
            {
              toggledKeys &= ~mask;
              textId = 92;
            }
            else
            {
              toggledKeys |= mask;
              textId = 91;
            }

            toastText = new StringBuffer().append(Assets.getText(Assets.readValue(7, bit, 1))).append(" ").append(Assets.getText(textId)).toString();
            toastTimer = 100;
            repaintScreen();
            // Repainting and yielding shows the toast before onCheatToggled runs.
            Thread.yield();
            GameLoop.onCheatToggled();
            break;
          }
        }

        // After a full sequence the index resets whether or not a toggle matched, and the same key
        // is then tested as the start of a new sequence.
        cheatIndex = 0;
      }

      // Keys '#', '2', '0', '0' map to 65536, 128, 32, 32 and raise cheatIndex to 4; any other key
      // in between resets it to 0.
      if(cheatSequence[cheatIndex] == flag)
      {
        ++cheatIndex;
      }
      else
      {
        cheatIndex = 0;
      }
    }

    // Soft keys map to flag 0, so only they reach the event code below.
    if(flag != 0)
    {
      keyFlags |= flag;
      return;
    }

    if(key == -6)
    {
      // Key -6 posts the left event and -7 the right one, each reversed when swapSoftKeys is set.
      pendingEvents |= swapSoftKeys ? 262144 : 131072;
    }

    if(key == -7)
    {
      pendingEvents |= swapSoftKeys ? 131072 : 262144;
    }
  }

  public static final void pressKey(int key)
  {
    lastKey = Integer.MAX_VALUE;
    // pendingKeys accumulates until the next tick copies it, and heldKeys takes the same combined
    // value.
    heldKeys = pendingKeys |= keyToFlag(key);
  }

  public static final boolean isHeld(int mask)
  {
    return (heldKeys & mask) != 0;
  }

  public static final void clearKeys()
  {
    pendingEvents = 0;
    pendingKeys = 0;
    keyFlags = 0;
    frameKeys = 0;
  }

  public static final void clearHeld()
  {
    heldKeys = 0;
  }

  /**
   * A set key flag wipes all key state and reports true; otherwise the pending events are consumed
   * and reported, so either way input is taken away.
   */
  public static final boolean hasPendingInput()
  {
    if(keyFlags != 0)
    {
      clearKeys();
      return true;
    }

    return takePendingEvents() != 0;
  }

  public static final boolean isFrameKey(int mask)
  {
    return (frameKeys & mask) != 0;
  }

  /**
   * Tests the tick's copy but clears the live flags, so the key is gone from the next tick while
   * later checks in this tick still see it.
   */
  public static final boolean consumeKey(int mask)
  {
    if(isFrameKey(mask))
    {
      keyFlags &= ~mask;
      return true;
    }

    return false;
  }

  public static final boolean consumeUp()
  {
    // 0x81 joins the UP game-action flag with the '2' key flag; 0x2004 below joins DOWN with '8',
    // and 0x410 joins FIRE with '5'.
    if((0x81 & frameKeys) != 0)
    {
      keyFlags &= ~0x81;
      return true;
    }

    return false;
  }

  public static final boolean consumeDown()
  {
    if((0x2004 & frameKeys) != 0)
    {
      keyFlags &= ~0x2004;
      return true;
    }

    return false;
  }

  public static final boolean consumeFire()
  {
    if((0x410 & frameKeys) != 0)
    {
      keyFlags &= ~0x410;
      return true;
    }

    return false;
  }

  public static final char takeTypedChar()
  {
    char typed = typedChar;
    typedChar = '\0';
    return typed;
  }

  public static final int takePendingEvents()
  {
    int events = pendingEvents;
    pendingEvents = 0;
    return events;
  }

  public static final void saveState()
  {
    try
    {
      GameLoop.saveState();
    }
    catch(Exception ignored)
    {
    }

  }

  /**
   * Places each label rectangle with registerRect, or removes it with unregisterRect when its
   * command is -1; commandTable and screen size must be set first.
   */
  public static final void setSoftKeys(int left, int right)
  {
    boolean swap = swapSoftKeys;
    leftCommand = swap ? right : left;
    rightCommand = swap ? left : right;
    if(leftCommand != -1)
    {
      int width = Assets.stringWidth(Assets.getText(Assets.readInt(commandTable[leftCommand], 0)), currentFont);
      int height = Assets.fontHeight(currentFont);
      // Stored as left, top, right, bottom around the text, measured from the text even when the
      // command shows an icon.
      leftSoftRect[0] = 3;
      leftSoftRect[1] = screenHeight - 1 - height;
      leftSoftRect[2] = width + 3;
      leftSoftRect[3] = screenHeight - 1;
      Assets.registerRect(leftSoftRect, 5);
    }
    else
    {
      Assets.unregisterRect(leftSoftRect);
    }

    if(rightCommand != -1)
    {
      int width = Assets.stringWidth(Assets.getText(Assets.readInt(commandTable[rightCommand], 0)), currentFont);
      int height = Assets.fontHeight(currentFont);
      rightSoftRect[0] = screenWidth - 3 - width;
      rightSoftRect[1] = screenHeight - 1 - height;
      rightSoftRect[2] = screenWidth - 3;
      rightSoftRect[3] = screenHeight - 1;
      Assets.registerRect(rightSoftRect, 5);
    }
    else
    {
      Assets.unregisterRect(rightSoftRect);
    }
  }

  /**
   * Both draw on the Graphics saved by the latest paint, and drawItemAt passes true whatever its
   * flag argument.
   */
  public static final void drawItem(int id, int x, int y, int anchor)
  {
    drawEntry(graphics, id, x, y, true, anchor);
  }

  public static final void drawItemAt(int id, int x, int y, boolean flag, int anchor)
  {
    drawEntry(graphics, id, x, y, true, anchor);
  }

  /**
   * Type 1 entries draw as images, type 4 as raw pixels with the image width as scanline, and
   * types 5 and all others draw nothing.
   */
  public static final void drawEntry(Graphics g, int id, int x, int y, boolean flag, int anchor)
  {
    int type;
    if((type = Assets.getImageType(id)) == 1)
    {
      g.drawImage(Assets.getImage(id), x, y, anchor);
    }
    else if(type == 4)
    {
      int width = Assets.getImageWidth(id);
      ImageUtil.drawRgbClipped(g, Assets.getImagePixels(id), x, y, width, Assets.getImageHeight(id), width, flag, anchor);
    }
    else if(type == 5)
    {
      return;
    }

  }

  private static void handleDirectionalKeys()
  {
    // Acts only in screen mode 2; mode 1 on screen 31 or -1 passes the guard but matches nothing
    // below.
    if(GameLoop.getScreenMode() != 2)
    {
      if(GameLoop.getScreenMode() != 1)
      {
        return;
      }

      if(GameLoop.currentScreen != 31)
      {
        if(GameLoop.currentScreen != -1)
        {
          return;
        }
      }
    }

    if(GameLoop.getScreenMode() == 2)
    {
      // Only an exact mask set by handleMenuTouch matches; it moves into heldKeys, keyFlags is
      // cleared and the menu closes, so a button tap becomes a held key on the next call without a
      // new hit.
      if(keyFlags == 520)
      {
        heldKeys = 520;
        keyFlags = 0;
        menuOpen = false;
      }

      if(keyFlags == 2050)
      {
        heldKeys = 2050;
        keyFlags = 0;
        menuOpen = false;
      }

      if(keyFlags == 1040)
      {
        heldKeys = 1040;
        keyFlags = 0;
        menuOpen = false;
      }

      if(keyFlags == 64)
      {
        heldKeys = 64;
        keyFlags = 0;
        menuOpen = false;
      }

      if(keyFlags == 256)
      {
        heldKeys = 256;
        keyFlags = 0;
        menuOpen = false;
      }
    }

  }

  /**
   * Hit-tests visible menu rows and activates the row under the press; screen kinds 2 and 5 and
   * other display modes are ignored.
   */
  public static final void onPointerPressed(int x, int y)
  {
    PointerInput.press(x, y);
    int px = PointerInput.getX();
    int py = PointerInput.getY();
    int kind;
    if(GameLoop.displayMode == 1 && (kind = GameLoop.getScreenKind(GameLoop.currentScreen)) != 2 && kind != 5)
    {
      byte[][] items;
      int count = (items = GameLoop.menuTables[GameLoop.currentScreen]).length;
      // Row height comes from the first item, so the current menu table must not be empty.
      int rowHeight = GameLoop.getRowHeight(items[0]);
      // scrollY has 10 fractional bits and is rounded: -5120 gives (-4608) >> 10 = -5 pixels.
      int top = (GameLoop.scrollY + 512 >> 10) + GameLoop.menuTop;
      int row = 0;

      for(int index = 0; index < count; ++index)
      {
        if(GameLoop.isItemVisible(GameLoop.currentScreen, items, index))
        {
          int rowY = top + row * rowHeight;
          int halfWidth = GameLoop.getItemHalfWidth(index);
          int left = (screenWidth >> 1) - halfWidth;
          int right = (screenWidth >> 1) + halfWidth;
          int menuTop = GameLoop.menuTop;
          // Strict bounds, and the point must also lie inside the visible menu band, so a row
          // scrolled out of view cannot be hit.
          if(px > left && px < right && py > rowY && py < rowY + rowHeight && py > menuTop && py < menuTop + GameLoop.menuHeight)
          {
            GameLoop.selectedIndex = index;
            GameLoop.activateSelection();
          }

          ++row;
        }
      }
    }
  }

  /**
   * Same hit test as a press, but dragging only moves the selection without activating it.
   */
  public static final void onPointerDragged(int x, int y)
  {
    PointerInput.drag(x, y);
    int px = PointerInput.getX();
    int py = PointerInput.getY();
    int kind;
    if(GameLoop.displayMode == 1 && (kind = GameLoop.getScreenKind(GameLoop.currentScreen)) != 2 && kind != 5)
    {
      byte[][] items;
      int count = (items = GameLoop.menuTables[GameLoop.currentScreen]).length;
      int rowHeight = GameLoop.getRowHeight(items[0]);
      int top = (GameLoop.scrollY + 512 >> 10) + GameLoop.menuTop;
      int row = 0;

      for(int index = 0; index < count; ++index)
      {
        if(GameLoop.isItemVisible(GameLoop.currentScreen, items, index))
        {
          int rowY = top + row * rowHeight;
          int halfWidth = GameLoop.getItemHalfWidth(index);
          int left = (screenWidth >> 1) - halfWidth;
          int right = (screenWidth >> 1) + halfWidth;
          int menuTop = GameLoop.menuTop;
          if(px > left && px < right && py > rowY && py < rowY + rowHeight && py > menuTop && py < menuTop + GameLoop.menuHeight)
          {
            GameLoop.selectedIndex = index;
          }

          ++row;
        }
      }
    }
  }

  /**
   * Being synchronized on the class, this cannot run during the loop's tick.
   */
  public static final synchronized void onPointerReleased(int x, int y)
  {
    PointerInput.release(x, y);
    int px = PointerInput.getX();
    int py = PointerInput.getY();
    if(GameLoop.displayMode == 1)
    {
      HudOverlay.handleTouch(px, py, 15);
    }

    if(GameLoop.displayMode == 1 && GameLoop.currentScreen != 31)
    {
      // The arrow zones are arrowSize * 3 pixels tall, starting at scrollUpY and scrollDownY.
      if(py > GameLoop.scrollUpY && py < GameLoop.scrollUpY + GameLoop.arrowSize * 3)
      {
        // 129 is UP plus '2' and 8196 below is DOWN plus '8', the masks consumeUp and consumeDown
        // accept; each tap runs one extra tick, which sees them in its snapshot.
        frameKeys = keyFlags = 129;
        GameLoop.tick();
      }

      if(py > GameLoop.scrollDownY && py < GameLoop.scrollDownY + GameLoop.arrowSize * 3)
      {
        frameKeys = keyFlags = 8196;
        GameLoop.tick();
      }
    }

    // In display mode 2 the soft keys are measured from GameController's screen height instead.
    int height = screenHeight;
    if(GameLoop.displayMode == 2)
    {
      height = GameController.screenHeight;
    }

    int baseY = height - 1;
    if(leftCommand != -1)
    {
      byte icon;
      if((icon = commandTable[leftCommand][2]) < 0)
      {
        int textId = Assets.readInt(commandTable[leftCommand], 0);
        // Zones are three times the drawn label: a 20-pixel label in a 12-pixel font gives x in
        // (3, 63) and y in (baseY - 36, baseY).
        if(px > 3 && px < 3 + currentFont.stringWidth(Assets.getText(textId)) * 3 && py > baseY - currentFont.getHeight() * 3 && py < baseY)
        {
          pendingEvents = 131072;
          GameLoop.onSoftKeyTouched();
        }
      }
      else if(px > 3 && px < 3 + Assets.getImageWidth(icon) * 3 && py > height - 1 - Assets.getImageHeight(icon) * 3 && py < height - 1)
      {
        pendingEvents = 131072;
        GameLoop.onSoftKeyTouched();
      }
    }

    if(rightCommand != -1)
    {
      byte icon;
      if((icon = commandTable[rightCommand][2]) < 0)
      {
        int textId = Assets.readInt(commandTable[rightCommand], 0);
        if(px > screenWidth - 3 - currentFont.stringWidth(Assets.getText(textId)) * 3 && px < screenWidth - 3 && py > baseY - currentFont.getHeight() * 3 && py < baseY)
        {
          pendingEvents = 262144;
          GameLoop.onSoftKeyTouched();
        }
      }
      else
      {
        int width = screenWidth;
        if(px > width - 3 - Assets.getImageWidth(icon) * 3 && px < width - 3 && py > height - 1 - Assets.getImageHeight(icon) * 3 && py < height - 1)
        {
          pendingEvents = 262144;
          GameLoop.onSoftKeyTouched();
        }
      }
    }

    // The keyboard is handled only in screen mode 2, or mode 1 on screen 31 or -1.
    if(GameLoop.getScreenMode() != 2 && (GameLoop.getScreenMode() != 1 || GameLoop.currentScreen != 31 && GameLoop.currentScreen != -1))
    {
      return;
    }

    int cell;
    // The keyboard is tested only in mode 1, with cell rectangles offset by keyboardX and
    // keyboardY.
    if(GameLoop.getScreenMode() != 2 && (cell = hitTestIndex(px, py, GameLoop.keyboardX, GameLoop.keyboardY, keyboardCells)) != -1)
    {
      // The last cell of the on-screen keyboard leaves the text entry.
      if(cell == 26)
      {
        // Showing screen 39 and returning skips the letter handling.
        GameLoop.showScreen(39);
        return;
      }

      // Cell index equals letter index, so cell 0 is 'A' and cell 25 is 'Z'; keyFlags gets 128,
      // the same bit as the '2' key.
      char typed = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(cell);
      keyFlags = 128;
      typedChar = typed;
      GameLoop.onCharTyped();
    }
  }

  /**
   * Rects are x, y, width, height with inclusive edges; the first match wins and -1 means no hit.
   */
  private static int hitTestIndex(int x, int y, int offsetX, int offsetY, int[][] rects)
  {
    for(int index = 0; index < rects.length; ++index)
    {
      int[] rect = rects[index];
      if(x >= rect[0] + offsetX && x <= rect[0] + rect[2] + offsetX && y >= rect[1] + offsetY && y <= rect[1] + rect[3] + offsetY)
      {
        return index;
      }
    }

    return -1;
  }

  /**
   * Both use the Graphics from the latest paint, so they need a paint to have run.
   */
  public static final int measureText(String text)
  {
    return Assets.stringWidth(text, graphics.getFont());
  }

  public static final int getFontHeight()
  {
    return graphics.getFont().getHeight();
  }

  public static final int defaultState()
  {
    return 0;
  }

  public static final void drawItemClipped(int index, int x, int y, int frame)
  {
    drawClippedItem(graphics, index, x, y, frame);
  }

  /**
   * Rewrites table 72 in place, turning anchor codes into pixel offsets and storing each frame
   * height; drawClippedItem and getItemHeight read correct values only after this has run. Entries
   * with a negative image id are skipped.
   */
  public static final void layoutItems()
  {
    byte[] table = Assets.getTable(72);

    // Each entry: image id, frame count, anchor x, anchor y, frame height.
    for(int index = 0; index < 25; ++index)
    {
      int offset = index * 5;
      byte imageId;
      if((imageId = table[offset]) >= 0)
      {
        byte anchorX = table[offset + 2];
        byte anchorY = table[offset + 3];
        byte frames = table[offset + 1];
        int width = Assets.getImageWidth(imageId);
        // Anchor -2 centers, -3 takes the full width and -5 the full frame height: a 40x96 image
        // with 4 frames, anchors -2 and -5 gives frame height 24, x 20, y 24.
        int frameHeight = Assets.getImageHeight(imageId) / frames;
        int resolvedX;
        if(anchorX == -2)
        {
          resolvedX = width >> 1;
        }
        else if(anchorX == -3)
        {
          resolvedX = width;
        }
        else
        {
          resolvedX = anchorX;
        }

        int resolvedY;
        if(anchorY == -2)
        {
          resolvedY = frameHeight >> 1;
        }
        else if(anchorY == -5)
        {
          resolvedY = frameHeight;
        }
        else
        {
          resolvedY = anchorY;
        }

        // Results are stored as signed bytes, so they read back correctly only up to 127.
        table[offset + 4] = (byte)frameHeight;
        table[offset + 2] = (byte)resolvedX;
        table[offset + 3] = (byte)resolvedY;
      }
    }

  }

  /**
   * Draws one frame of a vertical strip: the image is shifted up by frame * frameHeight inside a
   * one-frame clip.
   */
  public static final void drawClippedItem(Graphics g, int index, int x, int y, int frame)
  {
    byte[] table = Assets.getTable(72);
    int offset = index * 5;
    byte imageId = table[offset];
    byte anchorX = table[offset + 2];
    byte anchorY = table[offset + 3];
    byte frameHeight = table[offset + 4];
    int width = Assets.getImageWidth(imageId);
    // With anchor (20, 24) at (100, 124) the frame box starts at (80, 100); frame 2 of height 24
    // draws the image at y 52, showing image rows 48 to 71.
    int left = x - anchorX;
    int top = y - anchorY;
    if(g != graphics)
    {
      // Another Graphics is narrowed with clipRect and restored afterwards, without the empty-area
      // check.
      pushClipOf(g);
      g.clipRect(left, top, width, frameHeight);
      drawEntry(g, imageId, left, top - frame * frameHeight, true, 20);
      popClipOf(g);
      return;
    }

    pushClipOf(graphics);
    // On the paint Graphics the clip becomes the intersection, and drawing is skipped when it is
    // empty.
    if(intersectsClip(left, top, width, frameHeight))
    {
      drawItem(imageId, left, top - frame * frameHeight, 20);
    }

    popClipOf(graphics);
  }

  public static final int getItemWidth(int index)
  {
    return Assets.getImageWidth(Assets.readValue(72, index, 0));
  }

  public static final int getItemHeight(int index)
  {
    // The frame height stored by layoutItems.
    return Assets.readValue(72, index, 4);
  }

  public static final int getItemFrames(int index)
  {
    return Assets.readValue(72, index, 1);
  }

  // Fixed-point arithmetic with 10 fractional bits.
  public static final int mulFixed(int a, int b)
  {
    // Example: 1536 (1.5) times 2048 (2.0) gives 3145728 >> 10 = 3072 (3.0); the long product
    // avoids int overflow.
    return (int)((long)a * (long)b >> 10);
  }

  public static final int divFixed(int a, int b)
  {
    // Example: (3072 << 10) / 2048 = 1536, i.e. 3.0 / 2.0 = 1.5; b of 0 throws
    // ArithmeticException.
    return (int)(((long)a << 10) / (long)b);
  }

  public static final int randomRange(int min, int max)
  {
    // Equal bounds return min without drawing a number.
    if(max == min)
    {
      return min;
    }

    int value;
    // The absolute value of a random int modulo the span, so min 3 and max 7 give 3 to 6.
    return min + ((value = random.nextInt()) < 0 ? -value : value) % (max - min);
  }

  public static final int secondsOfMinute(int millis)
  {
    // Example: 125000 ms gives 125000 % 60000 = 5000, then 5 seconds.
    return millis % 60000 / 1000;
  }

  public static final Canvas getCanvas()
  {
    return canvas;
  }

  public static final Graphics getGraphics()
  {
    return graphics;
  }

  public static final int getFrameCount()
  {
    return frameCount;
  }

  public static final int getScreenWidth()
  {
    return screenWidth;
  }

  public static final int getScreenHeight()
  {
    return screenHeight;
  }

  public static final void pushCurrentClip()
  {
    pushClipOf(graphics);
  }

  public static final void pushClipOf(Graphics g)
  {
    // Saves the clip as given by g; each push must be matched by a pop.
    Assets.setRect(clipStack[++clipStackTop], g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
  }

  public static final boolean intersectsClip(int x, int y, int width, int height)
  {
    return intersectsClipOn(graphics, x, y, width, height);
  }

  public static final boolean intersectsClipOn(Graphics g, int x, int y, int width, int height)
  {
    // Does not push: it sets g's clip to the intersection of the top saved clip and the rectangle,
    // so the caller pushes before and pops after.
    int[] saved = clipStack[clipStackTop];
    Assets.copyRect(currentClip, saved);
    Assets.setRect(tmpClip, x, y, width, height);
    Assets.intersectRect(currentClip, tmpClip);
    setClipFrom(g, currentClip);
    return !Assets.isRectEmpty(currentClip);
  }

  public static final void popClip()
  {
    popClipOf(graphics);
  }

  public static final void popClipOf(Graphics g)
  {
    // Restores the top saved clip and drops it.
    setClipFrom(g, clipStack[clipStackTop--]);
  }

  // The rect holds left, top, right, bottom.
  private static void setClipFrom(Graphics g, int[] rect)
  {
    int left = rect[0];
    int top = rect[1];
    setClipRect(g, left, top, rect[2] - left, rect[3] - top);
  }

  public static final void setClipRect(Graphics g, int x, int y, int width, int height)
  {
    g.setClip(x, y, width, height);
  }

  public static final void layoutGrid()
  {
    // Cell size is one ninth of image 32's width: 180 pixels gives 20, placing cell 26 (row 2,
    // column 8) at (160, 40).
    int cellSize = Assets.getImageWidth(32) / 9;

    for(int row = 0; row < 3; ++row)
    {
      for(int column = 0; column < 9; ++column)
      {
        int[] cell;
        (cell = keyboardCells[row * 9 + column])[0] = cellSize * column;
        cell[1] = cellSize * row;
        cell[2] = cellSize;
        cell[3] = cellSize;
      }
    }

  }

  /**
   * Acts only in screen mode 2: a tap on one of the five buttons sets its key mask, selection and
   * menuOpen; a miss or no touch calls handleDirectionalKeys instead.
   */
  public static void handleMenuTouch()
  {
    if(GameLoop.getScreenMode() == 2)
    {
      if(PointerInput.hasTouch())
      {
        // Subtraction binds before the shift, so x centers image 48 on GameController's screen
        // width; the buttons lie from its screen height downward.
        int x = GameController.screenWidth - Assets.getImageWidth(48) >> 1;
        int y = GameController.screenHeight;
        switch(hitTestIndex(PointerInput.getX(), PointerInput.getY(), x, y, menuButtonRects))
        {
          case -1:
            handleDirectionalKeys();
            break;
          case 0:
            keyFlags = 520;
            menuSelection = 0;
            menuOpen = true;
            return;
          case 1:
            keyFlags = 2050;
            menuSelection = 1;
            menuOpen = true;
            return;
          case 2:
            keyFlags = 1040;
            menuSelection = 2;
            menuOpen = true;
            return;
          case 3:
            keyFlags = 64;
            menuSelection = 3;
            menuOpen = true;
            return;
          case 4:
            keyFlags = 256;
            menuSelection = 4;
            menuOpen = true;
            return;
          default:
            break;
        }
        return;
      }

      handleDirectionalKeys();
    }
  }

  /**
   * Maps Canvas game actions UP, LEFT, RIGHT, DOWN and FIRE to flags 1, 8, 2, 4 and 16; a key code
   * getGameAction rejects yields 0.
   */
  private static int gameActionToFlag(int key)
  {
    int action = 0;

    try
    {
      action = canvas.getGameAction(key);
    }
    catch(Exception ignored)
    {
    }

    switch(action)
    {
      case 1:
        return 1;
      case 2:
        return 8;
      case 5:
        return 2;
      case 6:
        return 4;
      case 8:
        return 16;
      default:
        return 0;
    }
  }

  /**
   * Digits '0' to '9' map to 32 through 16384, '*' to 32768 and '#' to 65536.
   */
  private static int keyToFlag(int key)
  {
    boolean inMenu = GameLoop.currentMenu != null && GameLoop.getScreenKind(GameLoop.currentScreen) != 3;

    int flag;
    switch(key)
    {
      case 35:
        flag = 65536;
        break;
      case 42:
        flag = 32768;
        break;
      case 48:
        flag = 32;
        break;
      case 49:
        flag = 64;
        break;
      case 50:
        flag = 128;
        break;
      case 51:
        flag = 256;
        break;
      case 52:
        flag = 512;
        break;
      case 53:
        flag = 1024;
        break;
      case 54:
        flag = 2048;
        break;
      case 55:
        flag = 4096;
        break;
      case 56:
        flag = 8192;
        break;
      case 57:
        flag = 16384;
        break;
      default:
        flag = 0;
        break;
    }

    // A digit keeps its own flag and is never turned into a game action, which is why the consume
    // masks join both bits.
    if(flag != 0)
    {
      return flag;
    }

    // Soft keys are reported as events, not key flags.
    if(key != -6 && key != -7)
    {
      return gameActionToFlag(key);
    }

    return 0;
  }
}
