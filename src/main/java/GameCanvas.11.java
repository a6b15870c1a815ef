import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
  implements Runnable
{
  private static boolean loaded = false;
  /**
   * The current state is stateStack[stateIndex]. menuStack, read at menuIndex, gives the current
   * menu. Both stacks are 8 deep.
   */
  static int[] stateStack = new int[8];
  static int stateIndex = 0;
  private static int frameCount;
  public static Graphics g;
  private static Image bufferImage;
  private static InputStream resourceStream;
  public static boolean running;
  public static byte menuMode = 1;
  private static int upArrowY = 0;
  private static int downArrowY = 0;
  private static int[] menuStack = new int[8];
  private static int menuIndex = 0;
  private static int gridColumn = 0;
  private static int gridRow = 0;
  private static byte[] choices = null;
  private static int selectedChoice = 0;
  private static boolean arrowsVisible;
  private static boolean gridVisible = false;
  private static boolean yesNoMode = false;
  private static boolean leftSelected = false;
  private static int scrollOffset = 0;
  private static int dragStartY = 0;
  private static boolean wasDragged = false;
  private static boolean mapEnabled = true;
  private static int mapRow = 1;
  private static int mapColumn = 1;
  private static int[] mapX = null;
  private static int[] mapY = null;
  /**
   * Rows of 4, 3 and 4 nodes make 11 entries, matching mapX and mapY indices 0..10.
   */
  private static boolean[][] mapLocked = { { false, false, false, false }, { false, false, false }, { false, false, false, false } };
  private static boolean autoConfirm = false;
  private static boolean toggleOn = true;
  public static BarRenderer listRenderer = null;
  private static BarRenderer toggleRenderer = null;
  private static BarRenderer confirmRenderer = null;
  private static long holdTime = 0L;
  private static Vector buttons = new Vector(10);
  private static HitRegion pressedButton = null;
  private static int touchX;
  private static int touchY;
  private static boolean pressPending = false;
  private static boolean dragEnabled = true;
  private static boolean dragging = false;
  private static boolean eventLocked = false;
  private static long dragStartTime = 0L;
  private static HitRegion eventTarget = null;
  public static boolean quitRequested;

  protected void pointerPressed(int x, int y)
  {
    pressPending = true;
    quitRequested = false;
    dragging = false;

    int s = menuStack[menuIndex];
    // Touches below y 233 are soft keys: the left 55 px sends -6 and x above 185 sends -7, except
    // in state 21. The middle of this strip does nothing.
    if (y > 233) {
      if (x < 55)
      {
        if (stateStack[stateIndex] != 21)
          sendKey(-6);
      }
      else if ((x > 185) && (stateStack[stateIndex] != 21))
        sendKey(-7);
      return;
    }
    if (dragging && dragEnabled && System.currentTimeMillis() - dragStartTime > 500L) {
      eventTarget = null;
      dragging = false;
      pressedButton = null;
      return;
    }
    touchX = x;
    touchY = y;

    // Screens other than the state 9 submenus resolve touches against the registered button list.
    // The same predicate appears in pointerDragged, pointerReleased and sendKey, so all four must
    // change together.
    if ((stateStack[stateIndex] != 9) || (menuStack[menuIndex] == 1) || (menuStack[menuIndex] == 27) || (menuStack[menuIndex] == 19)) {
      if (stateStack[stateIndex] == 21) {
        // In state 21 the two side bands (x < 32 or x > 208, y between 103 and 157) are ignored.
        // Other touches go to DeviceInfo only when touch is enabled.
        if (((x < 32) && (y < 157) && (y > 103)) || ((x > 208) && (y < 157) && (y > 103))) {
        } else if (DeviceInfo.touchEnabled)
          DeviceInfo.onTouch(touchX, touchY);
      }
      else if (stateStack[stateIndex] == 4)
      {
        pressPending = true;
      }
      else
      {
        // Walks the list from the last added to the first, so where regions overlap the one added
        // later wins.
        for (int i = buttons.size() - 1; i >= 0; i--) {
          HitRegion h1 = (HitRegion)buttons.elementAt(i);
          if (h1.contains(x, y)) {
            pressedButton = h1;
            eventTarget = h1;
            break;
          }
        }
      }
      return;
    }
    switch (s) {
    case 13:

      if (arrowsVisible) {
        if ((touchX > 100) && (touchX < 140) && (touchY > upArrowY - 15) && (touchY < upArrowY + 5))
          sendKey(50);
        if ((touchX > 100) && (touchX < 140) && (touchY > downArrowY - 5) && (touchY < downArrowY + 15))
          sendKey(56);
      }

      if (isConfirmVisible()) {
        int w = confirmRenderer.getWidth(0);
        int h = confirmRenderer.getHeight(0);
        // Confirm buttons are centred at x 70 and x 170 on row y 90. For example, w 60 and h 30
        // give a left box of x 40 to 100 and y 75 to 105.
        int y1 = 90 - (h >> 1);
        if ((touchY > y1) && (touchY < y1 + h)) {
          if ((touchX > 70 - (w >> 1)) && (touchX < 70 - (w >> 1) + w)) {
            // A tap on the unselected button sends a key to move the selection, and a tap on the
            // selected one only records the side. The confirm itself comes from pointerReleased.
            // eventLocked is true after touching the left button and false after the right.
            if (leftSelected) {
              eventLocked = true;
              return;
            }
            sendKey(54);
            eventLocked = true;
            return;
          }
          if ((touchX > 170 - (w >> 1)) && (touchX < 170 - (w >> 1) + w)) {
            if (!leftSelected) {
              eventLocked = false;
              return;
            }
            sendKey(52);
            eventLocked = false;
            return;
          }
        }
      }
      else if (!gridVisible)
      {
        if (!yesNoMode)
        {
          int count = choices.length;
          // choices must hold at least one entry, because a zero count divides by zero. Icons are
          // 36 px wide across a width of 240. For example, a count of 2 gives a gap of 84 and, in
          // menuMode 1, xOff 5.
          int gap = (240 - count * 36) / count;
          int xOff = (240 - (gap * count + count * 36)) / 2 + (menuMode == 1 ? 5 : 0);
          if (menuMode == 1) {
            if ((touchY > 152) && (touchY < 222)) {
              int x1 = xOff + 0;
              System.out.println(new StringBuffer().append("Xoff ").append(x1).toString());
              if ((touchX > x1) && (touchX < x1 + 36)) {
                // The first tap selects an icon and a second tap on the same icon sends fire. This
                // branch does not return, so the next icon's test still runs.
                if (selectedChoice != 0)
                  selectedChoice = 0;
                else
                  sendKey(53);
              }
              int x2 = xOff + gap * 3 + 108;
              if ((touchX > x2) && (touchX < x2 + 36)) {
                if (selectedChoice != 1) {
                  selectedChoice = 1;
                  return;
                }
                sendKey(53);
                return;
              }
            }
          }
          else if ((menuMode == 2) && (touchY > 152) && (touchY < 222))
          {
            int x1 = xOff + 0;
            if ((touchX > x1) && (touchX < x1 + 36)) {
              if (selectedChoice != 0)
                selectedChoice = 0;
              else
                sendKey(53);
            }
            int x2 = xOff + (gap << 1) + 72;
            if ((touchX > x2) && (touchX < x2 + 36)) {
              if (selectedChoice != 1)
                selectedChoice = 1;
              else
                sendKey(53);
            }
            int x3 = xOff + (gap << 2) + 144;
            if ((touchX > x3) && (touchX < x3 + 36)) {
              if (selectedChoice != 2) {
                selectedChoice = 2;
                return;
              }
              sendKey(53);
              return;
            }
          }
        } else {
          int w = confirmRenderer.getWidth(0);
          int h = confirmRenderer.getHeight(0);
          System.out.println("420");
          int y1 = 90 - (h >> 1);
          if ((touchY > y1) && (touchY < y1 + h)) {
            if ((touchX > 70 - (w >> 1)) && (touchX < 70 - (w >> 1) + w)) {
              if (leftSelected) {
                eventLocked = true;
              }
              else
              {
                sendKey(54);
                eventLocked = true;
              }
            }
            if ((touchX > 170 - (w >> 1)) && (touchX < 170 - (w >> 1) + w)) {
              if (!leftSelected) {
                eventLocked = false;
                return;
              }
              sendKey(52);
              eventLocked = false;
              return;
            }
          }
        }
      }
      else if (!isConfirmVisible())
      {
        System.out.println("468");
        // Two columns of five cells, each 70 by 22. Cells step 90 px across and 27 px down from a
        // corner placed so item 39 is centred at (66, 98).
        int x0 = 66 - (listRenderer.getWidth(39) >> 1);
        int y0 = 98 - (listRenderer.getHeight(39) >> 1);
        for (int ix = 0; ix < 2; ix++) {
          int x1 = x0 + ix * 90;
          // the scroll bar at the right edge moves the list instead of selecting
          if ((touchX > 200) && (touchX < 220)) {
            // Arrows at the top and bottom of the scroll bar move scrollOffset by one, clamped to
            // 0..10. At either limit gridRow snaps to the first or last row.
            if ((touchY > 75) && (touchY < 95))
            {
              scrollOffset -= 1;
              if (scrollOffset < 0) {
                scrollOffset = 0;
                gridRow = 0;
              }
            }
            if ((touchY > 205) && (touchY < 225))
            {
              scrollOffset += 1;
              if (scrollOffset > 10) {
                gridRow = 4;
                scrollOffset = 10;
              }
            }
            return;
          }
          if ((touchX > x1) && (touchX < x1 + 70)) {
            for (int iy = 0; iy < 5; iy++) {
              int y1 = y0 + iy * 27;
              if ((touchY > y1) && (touchY < y1 + 22)) {
                if ((gridColumn == ix) && (gridRow == iy)) {
                  sendKey(53);
                } else {
                  // The direction compares the tapped row with the old gridRow, so it must be
                  // worked out before gridRow is overwritten. It is -1 when moving down and 1
                  // otherwise.
                  int direction = 1;
                  if (gridRow < iy) direction = -1;
                  gridColumn = ix;
                  gridRow = iy;
                  moveCursor(direction);
                }
              }
            }
          }
        }
      }
      break;
    // In these submenus any touch counts as fire.
    case 2:
    case 4:
    case 5:
    case 6:
    case 9:
    case 12:
    case 16:
    case 18:
    case 20:
    case 21:
    case 23:
    case 25:
    case 26:
      sendKey(53);
      return;
    case 24:
    {
      int x2 = touchX;
      int y2 = touchY;
      // Two options sit at x 52 and x 146 on y 144. Tapping the active option confirms, and
      // tapping the other one flips toggleOn.
      if ((y2 > 144) && (y2 < 144 + toggleRenderer.getHeight(4))) {
        if ((x2 > 52) && (x2 < 52 + toggleRenderer.getWidth(4))) {
          if (toggleOn)
            sendKey(53);
          else
            toggleOn = !toggleOn;
        }
        if ((x2 > 146) && (x2 < 146 + toggleRenderer.getWidth(5))) {
          if (!toggleOn) {
            sendKey(53);
            return;
          }
          toggleOn = !toggleOn;
        }
      }
      break;
    }
    case 17:

      // Only touches above y 280 count. Between the arrows, with a 20 px margin on each side, a
      // touch confirms.
      if (touchY < 280) {
        if ((touchX > 100) && (touchX < 140) && (touchY > upArrowY - 15) && (touchY < upArrowY + 5))
          sendKey(50);
        else if ((touchX > 100) && (touchX < 140) && (touchY > downArrowY - 5) && (touchY < downArrowY + 15))
          sendKey(56);
        else if ((touchY > upArrowY + 20) && (touchY < downArrowY - 20))
          sendKey(53);
      }
      break;
    case 22:

      // mapX and mapY must hold at least 11 entries before this menu gets a touch. Index 0..10
      // runs row by row through mapLocked. Each box reaches from a fixed offset before its node to
      // a fixed right and bottom edge. Locked nodes cannot be selected, and tapping the current
      // node confirms. When boxes overlap, the later test wins.
      if (mapEnabled) {
        if ((touchY > mapY[0] - 16) && (touchY < 231) && (touchX > mapX[0] - 14) && (touchX < 60))
        {
          if ((mapRow == 0) && (mapColumn == 0))
            sendKey(53);
          else if (!mapLocked[0][0]) {
            mapRow = 0;
            mapColumn = 0;
          }
        }

        if ((touchY > mapY[1] - 16) && (touchY < 229) && (touchX > mapX[1] - 14) && (touchX < 107))
        {
          if ((mapRow == 0) && (mapColumn == 1))
            sendKey(53);
          else if (!mapLocked[0][1]) {
            mapRow = 0;
            mapColumn = 1;
          }
        }

        if ((touchY > mapY[2] - 16) && (touchY < 229) && (touchX > mapX[2] - 15) && (touchX < 159))
        {
          if ((mapRow == 0) && (mapColumn == 2))
            sendKey(53);
          else if (!mapLocked[0][2]) {
            mapRow = 0;
            mapColumn = 2;
          }
        }

        if ((touchY > mapY[3] - 16) && (touchY < 231) && (touchX > mapX[3] - 19) && (touchX < 205))
        {
          if ((mapRow == 0) && (mapColumn == 3))
            sendKey(53);
          else if (!mapLocked[0][3]) {
            mapRow = 0;
            mapColumn = 3;
          }
        }

        if ((touchY > mapY[4] - 11) && (touchY < 251) && (touchX > mapX[4] - 9) && (touchX < 84))
        {
          if ((mapRow == 1) && (mapColumn == 0))
            sendKey(53);
          else if (!mapLocked[1][0]) {
            mapRow = 1;
            mapColumn = 0;
          }
        }

        if ((touchY > mapY[5] - 11) && (touchY < 250) && (touchX > mapX[5] - 10) && (touchX < 131))
        {
          if ((mapRow == 1) && (mapColumn == 1))
            sendKey(53);
          else if (!mapLocked[1][1]) {
            mapRow = 1;
            mapColumn = 1;
          }
        }

        if ((touchY > mapY[6] - 12) && (touchY < 251) && (touchX > mapX[6] - 14) && (touchX < 189))
        {
          if ((mapRow == 1) && (mapColumn == 2))
            sendKey(53);
          else if (!mapLocked[1][2]) {
            mapRow = 1;
            mapColumn = 2;
          }
        }

        if ((touchY > mapY[7] - 16) && (touchY < 272) && (touchX > mapX[7] - 15) && (touchX < 53))
        {
          if ((mapRow == 2) && (mapColumn == 0))
            sendKey(53);
          else if (!mapLocked[2][0]) {
            mapRow = 2;
            mapColumn = 0;
          }
        }

        if ((touchY > mapY[8] - 11) && (touchY < 270) && (touchX > mapX[8] - 11) && (touchX < 110))
        {
          if ((mapRow == 2) && (mapColumn == 1))
            sendKey(53);
          else if (!mapLocked[2][1]) {
            mapRow = 2;
            mapColumn = 1;
          }
        }

        if ((touchY > mapY[9] - 11) && (touchY < 272) && (touchX > mapX[9] - 13) && (touchX < 167))
        {
          if ((mapRow == 2) && (mapColumn == 2))
            sendKey(53);
          else if (!mapLocked[2][2]) {
            mapRow = 2;
            mapColumn = 2;
          }
        }

        if ((touchY > mapY[10] - 15) && (touchY < 272) && (touchX > mapX[10] - 15) && (touchX < 220))
        {
          if ((mapRow == 2) && (mapColumn == 3))
            sendKey(53);
          else if (!mapLocked[2][3]) {
            mapRow = 2;
            mapColumn = 3;
          }
        }

        // With autoConfirm set, every tap on the map sends fire, whether or not it hit a node.
        if (autoConfirm)
          sendKey(53);
      } break;
    default:
      break;
    }
  }

  protected void pointerDragged(int x, int y)
  {
    // The drag start time and y are taken only on the first move of a gesture, because press and
    // release both clear dragging.
    if (!dragging) {
      dragStartTime = System.currentTimeMillis();
      dragStartY = y;
    }
    quitRequested = false;
    wasDragged = true;
    dragging = true;
    DeviceInfo.dragging = true;
    if (dragEnabled) {
      touchX = x;
      touchY = y;
      int s = menuStack[menuIndex];
      if (stateStack[stateIndex] == 21) {
        if (((x < 32) && (y < 157) && (y > 103)) || ((x > 208) && (y < 157) && (y > 103))) {
        } else if (DeviceInfo.touchEnabled)
          DeviceInfo.onTouch(touchX, touchY);
        return;
      }
      else if (stateStack[stateIndex] == 4)
      {
        return;
      }
      if ((stateStack[stateIndex] != 9) || (menuStack[menuIndex] == 1) || (menuStack[menuIndex] == 27) || (menuStack[menuIndex] == 19)) {
        for (int i = buttons.size() - 1; i >= 0; i--) {
          HitRegion h = (HitRegion)buttons.elementAt(i);
          // A drag retargets only when it enters a different region, so staying inside one region
          // never re-reports it.
          if ((h.contains(x, y)) && (h != eventTarget)) {
            pressedButton = h;
            eventTarget = h;
            return;
          }
        }
        return;
      }
      if (s == 13) {
        if (isConfirmVisible()) {
          int w = confirmRenderer.getWidth(0);
          int h = confirmRenderer.getHeight(0);
          int y0 = 90 - (h >> 1);
          if ((touchY > y0) && (touchY < y0 + h)) {
            if ((touchX > 70 - (w >> 1)) && (touchX < 70 - (w >> 1) + w))
            {
              // eventLocked keeps each drag move event over the same button from sending the key
              // again.
              if ((!leftSelected) && (!eventLocked))
              {
                sendKey(54);
                eventLocked = true;
              }
              return;
            }
            if ((touchX > 170 - (w >> 1)) && (touchX < 170 - (w >> 1) + w))
            {
              if ((leftSelected) && (eventLocked))
              {
                sendKey(54);
                eventLocked = false;
              }
              return;
            }
          }
        }
        else if ((!gridVisible) && (yesNoMode)) {
          int w = confirmRenderer.getWidth(0);
          int h = confirmRenderer.getHeight(0);
          int y1 = 90 - (h >> 1);
          int x0 = 70 - (w >> 1);
          int x2 = 170 - (w >> 1);
          if ((touchY > y1) && (touchY < y1 + h))
          {
            if ((touchX > x0) && (touchX < x0 + w)) {
              if ((!leftSelected) && (!eventLocked)) {
                sendKey(52);
                eventLocked = true;
                return;
              }
            }
            else if ((touchX > x2) && (touchX < x2 + w) && (leftSelected) && (eventLocked))
            {
              sendKey(54);
              eventLocked = false;
            }
          }
        }
      }
    }
  }

  protected void pointerReleased(int x, int y)
  {
    dragging = false;
    DeviceInfo.dragging = false;

    // A confirm (53) fires on release only when the finger lifts on the button that is already
    // selected. The hit test uses touchX and touchY from the last press or drag, not the release
    // point.
    if ((stateStack[stateIndex] == 9) && (menuStack[menuIndex] != 1) && (menuStack[menuIndex] != 27) && (menuStack[menuIndex] != 19)) {
      if (menuStack[menuIndex] == 13) {
        if (isConfirmVisible()) {
          int w = confirmRenderer.getWidth(0);
          int h = confirmRenderer.getHeight(0);
          int y1 = 90 - (h >> 1);
          if ((touchY > y1) && (touchY < y1 + h)) {
            if ((touchX > 70 - (w >> 1)) && (touchX < 70 - (w >> 1) + w))
            {
              if (leftSelected)
                sendKey(53);
              return;
            }
            if ((touchX > 170 - (w >> 1)) && (touchX < 170 - (w >> 1) + w))
            {
              if (!leftSelected)
                sendKey(53);
              return;
            }
          }
        }
        else if ((!gridVisible) && (yesNoMode)) {
          int w = confirmRenderer.getWidth(0);
          int h = confirmRenderer.getHeight(0);
          int y1 = 90 - (h >> 1);
          int x1 = 70 - (w >> 1);
          int x2 = 170 - (w >> 1);
          if ((touchY > y1) && (touchY < y1 + h)) {
            if ((touchX > x1) && (touchX < x1 + w))
            {
              if (leftSelected)
                sendKey(53);
            }
            else if ((touchX > x2) && (touchX < x2 + w) && (!leftSelected))
              sendKey(53);
          }
        }
      }
    }
    else if (pressPending)
    {
      // Button regions are matched again at the release point, so pressedButton names the region
      // under the lifted finger.
      if (stateStack[stateIndex] == 21) {
        DeviceInfo.onTouch(x, y);
      } else {
        for (int i = buttons.size() - 1; i >= 0; i--) {
          HitRegion h1 = (HitRegion)buttons.elementAt(i);
          if (h1.contains(x, y)) {
            pressedButton = h1;
            eventTarget = h1;
            break;
          }
        }
      }
    }
    // quitRequested stays true from a release until the next press or drag, and sendKey reads it
    // to tell a lifted finger from a held one.
    holdTime = 0L;
    quitRequested = true;
  }

  public static void clearButtons()
  {
    buttons.removeAllElements();
    System.gc();
  }

  public static void addButton(int id, int x, int y, int w, int h)
  {
    HitRegion h1 = new HitRegion(id, x, y, w, h);
    buttons.addElement(h1);
    // Any earlier press is dropped, so takePressedId cannot return an id matched against an older
    // layout.
    pressedButton = null;
  }

  /**
   * Returns the pressed id once and then clears it. It returns -1 when nothing is pending.
   */
  public static int takePressedId()
  {
    int r = -1;
    if (pressedButton != null) {
      r = pressedButton.id;
      pressedButton = null;
    }
    return r;
  }

  static void sendKey(int key)
  {
    if ((stateStack[stateIndex] == 9) && (menuStack[menuIndex] != 1) && (menuStack[menuIndex] != 27) && (menuStack[menuIndex] != 19)) {
      GloftGOBA.screen.keyPressed(key);
    } else if (!dragging)
    {
      // fire, left and right pass only once released; up and down only while pressed
      if (((key == 53) || (key == 52) || (key == 54)) ? quitRequested : (((key != 50) && (key != 56)) || (!quitRequested)))
        GloftGOBA.screen.keyPressed(key);

      // Up and down use up the pending press.
      if (((key == 50) || (key == 56)) && (pressPending))
        pressPending = false;
    }
    else
    {
      // While dragging, only up and down get through, so sliding a finger never fires a confirm.
      if ((key == 50) || (key == 56)) {
        GloftGOBA.screen.keyPressed(key);
        return;
      }
    }
  }
}
