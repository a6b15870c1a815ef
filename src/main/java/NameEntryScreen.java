/**
 * Runs a three-step name-entry screen: typing a name of up to seven characters, switching between
 * two avatars, then a final confirmation. handleInput runs once per frame, reads keys and touch
 * actions, updates the shared static fields and returns the current step. drawScreen paints from
 * those same fields. Text is entered multi-tap style: typedText is committedText plus one pending
 * character, which commitTimer counts down before it is fixed. Letters can also be tapped from a
 * five-letter page of the letters table.
 */
public final class NameEntryScreen extends GameCanvas {
   private static int arrowOffset = 0;
   private static int arrowStep = 1;
   /**
    * 0 while typing, 1 while choosing secondAvatar, 2 at the last step, 3 once finished;
    * drawScreen picks its layout from it.
    */
   static int entryStep = 0;
   static boolean secondAvatar = false;
   /**
    * Index in letters of the first of the five tappable slots; it moves in steps of 5.
    */
   static int pageStart = 0;
   static String committedText = "";
   /**
    * Equals committedText while nothing is pending, or committedText plus the pending character
    * while commitTimer is above 0.
    */
   static String typedText = "";
   /**
    * Digit key of the pending character; resetInput sets it to -1 so the next digit starts a new
    * character rather than cycling.
    */
   private static int lastKey;
   private static int keyCycleIndex;
   /**
    * Frames left before the pending character is committed; appendChar sets it to 5.
    */
   public static int commitTimer;
   private static char[] letters = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '.', ',', '-', '.', ',', '-', ' '};
   // Characters cycled through by each numeric key, multi-tap style.
   private static char[][] keyChars = new char[][]{{' '}, {'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'},
         {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
   /**
    * Animation cursor stepped every frame in handleInput and drawn in place of frame 63 at step 2.
    */
   static byte[] confirmAnim = newCursor();

   /**
    * Returns the step after this frame: 0 editing, 1 and 2 the following steps, 3 once the
    * last step is confirmed.
    */
   static int handleInput() {
      // With blank text, this key leaves the screen for state 5 and clears every field. Otherwise
      // it deletes the last character, pending or not: committed "Ann" with pending "e" becomes
      // "Ann".
      if(isKeyPressed(262144) && entryStep == 0) {
         if(typedText.trim().length() == 0) {
            clearKeyState();
            handleState(stateStack[stateIndex], 3);
            stateStack[stateIndex] = 5;
            handleState(5, 0);
            playSound(19);
            secondAvatar = false;
            committedText = "";
            typedText = "";
            lastKey = 0;
            keyCycleIndex = 0;
            commitTimer = 0;
            return entryStep;
         }

         if(typedText.length() > 1) {
            typedText = typedText.substring(0, typedText.length() - 1);
         } else {
            typedText = "";
         }

         committedText = typedText;
         resetInput();
      }

      advanceCursor(uiSprites, confirmAnim, true);
      int digitKey = -1;
      if(entryStep == 0) {
         // Each key bit maps to a digit from 2 to 9; if several are pressed in one frame, the
         // highest digit wins.
         if(isKeyPressed(4)) {
            digitKey = 2;
         }

         if(isKeyPressed(8)) {
            digitKey = 3;
         }

         if(isKeyPressed(16)) {
            digitKey = 4;
         }

         if(isKeyPressed(32)) {
            digitKey = 5;
         }

         if(isKeyPressed(64)) {
            digitKey = 6;
         }

         if(isKeyPressed(128)) {
            digitKey = 7;
         }

         if(isKeyPressed(256)) {
            digitKey = 8;
         }

         if(isKeyPressed(512)) {
            digitKey = 9;
         }

         if(digitKey >= 0) {
             // Repeating a digit replaces the pending character with the next one on that key.
             // Four presses of 7 give P, Q, R, S, and a fifth wraps back to P. A different digit
             // commits the pending character first.
             if(digitKey == lastKey) {
                keyCycleIndex = (keyCycleIndex + 1) % keyChars[lastKey].length;
             } else {
                 commitText();
                keyCycleIndex = 0;
             }

             lastKey = digitKey;
             appendChar(keyChars[lastKey][keyCycleIndex]);
         } else if(commitTimer > 0) {
             --commitTimer;
            if(commitTimer == 0 || isKeyPressed(8192)) {
                commitText();
            }
         }
      } else if(entryStep == 1 && (isKeyPressed(8256) || isKeyPressed(4112))) {
          secondAvatar = !secondAvatar;
      }

      // Back moves one step toward editing; it does nothing at step 0.
      if(isKeyPressed(16384) || isKeyPressed(262144)) {
         if(entryStep == 1) {
            entryStep = 0;
         } else if(entryStep == 2) {
            entryStep = 1;
         }
      }

      if(isKeyPressed(32768)) {
         // Confirming moves from editing to step 1 only when the text has a non-blank character;
         // from step 1 it goes to 2.
         if(typedText.trim().length() < 1 || entryStep != 0) {
            if(entryStep == 1) {
               entryStep = 2;
            }
         } else {
            commitText();
            entryStep = 1;
         }
      }

      // Touch action ids match the slots drawn in drawScreen: 0 and 7 page left and right, 1 to 5
      // the letter slots, 6 DEL. Ids 8 to 10 jump to step (id - 8) % 3, but only when the text is
      // not blank.
      int action = takePressedId();
      if(isKeyPressed(8192) && entryStep == 0) {
         action = 7;
      }

      if(isKeyPressed(4096) && entryStep == 0) {
         action = 0;
      }

      if(action != -1) {
         if(action >= 8 && action <= 10 && entryStep != (action - 8) % 3) {
            if(typedText.trim().length() != 0) {
               entryStep = (action - 8) % 3;
            }
         } else if(entryStep == 0) {
            if(action == 0 && pageStart > 4 && touchReleased) {
               pageStart -= 5;
            }

            // With 33 letters the bound is 33 - 3 - 1 = 29, so the page advances 0, 5 … 25, 30 and
            // then stops; page 30 holds only three letters.
            if(action == 7 && pageStart < letters.length - letters.length % 5 - 1 && pageStart != letters.length - 5 && touchReleased) {
               pageStart += 5;
            }

            if(action == 6 && touchReleased) {
               // DEL is handled by sending key code -7.
               sendKey(-7);
            }

            // On page 30, slots 4 and 5 index past the last letter, and the caught exception makes
            // those taps do nothing.
            try {
               if(action > 0 && action < 6 && touchReleased) {
                  // A tapped letter fixes the pending one first, as another digit key does.
                  commitText();
                  appendChar(letters[pageStart + (action - 1)]);
               }
            } catch (ArrayIndexOutOfBoundsException e) {
            }
         } else if(entryStep == 1) {
            if(action == 9 || action == 11 || action == 12) {
                sendKey(KEY_NUM4);
            }
         } else if(entryStep == 2) {
            if(action == 10) {
                sendKey(KEY_NUM5);
            }
         }
      }

      // Each confirm moves one step forward; leaving step 2 returns 3 at once, skipping the final
      // return.
      if(isKeyPressed(131072) && typedText.trim().length() >= 1 || isKeyPressed(196640) && entryStep == 1 || isKeyPressed(196640) && entryStep == 2) {
         if(entryStep == 0) {
            entryStep = 1;
            commitText();
         } else if(entryStep == 1) {
            entryStep = 2;
         } else if(entryStep == 2) {
            entryStep = 3;
            return 3;
         }
      }

      return entryStep;
   }

   static void drawCaptions() {
      drawTitleLabel(56);
      fontRenderer.setPalette(9);
      fontRenderer.drawText(screenGraphics, menuTexts[57], 117, 77, 17);
      fontRenderer.drawText(screenGraphics, menuTexts[58], 117, 115, 17);
   }

   static void drawScreen() {
      drawTab(screenGraphics, 75, 92, 90, entryStep == 0, true);
      drawButton(screenGraphics, 87, 130, 60, 50, entryStep == 1 ? 0 : 1);
      // Both frames are centred horizontally in a 240-pixel width.
      int imageX = (240 - uiSprites.getWidth(60)) / 2;
      int secondImageX = (240 - uiSprites.getWidth(63)) / 2;
      int secondImageY = 190 + uiSprites.getHeight(63) / 2;
      if(entryStep != 2) {
         uiSprites.paintFrame(screenGraphics, 60, imageX, 190, 0);
         uiSprites.paintFrame(screenGraphics, 63, secondImageX, secondImageY, 0);
      } else {
         uiSprites.paintFrame(screenGraphics, 61, imageX, 190, 0);
         drawSlot(screenGraphics, uiSprites, confirmAnim, secondImageX, secondImageY, 0);
      }

      fontRenderer.setPalette(0);
      if(entryStep == 0) {
         fontRenderer.measureText(typedText);
      } else {
         fontRenderer.measureText(committedText);
      }

      // measureText leaves its result in BarRenderer.measuredWidth, so the text is centered on x =
      // 118.
      int textWidth = BarRenderer.measuredWidth;
      int leftPos = 118 - textWidth / 2;
      int rightPos = 118 + textWidth / 2;
       // Only the committed part is drawn from the left edge; the pending character is drawn
       // right-aligned at rightPos below, and rightPos is measured from typedText.
       fontRenderer.drawText(screenGraphics, committedText, leftPos, 94, 20);
      if(entryStep == 0) {
         // The cursor blinks on even frames and is hidden once seven characters are committed.
         boolean showCursor = frameCounter % 2 == 0 && committedText.length() < 7;
         String cursor;
         int xPos;
         // With nothing pending, the cursor is a vertical line one dash width past the text. A
         // pending character instead gets a steady coloured box behind it.
         if(commitTimer == 0) {
            cursor = "-";
            fontRenderer.measureText("-");
            xPos = rightPos + BarRenderer.measuredWidth;
         } else {
            cursor = typedText.substring(typedText.length() - 1);
            xPos = rightPos;
            if(committedText.length() < 7) {
               showCursor = true;
            }
         }

         if(showCursor) {
            if(cursor == "-") {
               screenGraphics.setColor(0);
               screenGraphics.drawLine(xPos, 95, xPos, 102);
            } else {
               fontRenderer.measureText(cursor);
               int cursorWidth = BarRenderer.measuredWidth;
               screenGraphics.setColor(14991961);
                screenGraphics.fillRect(xPos - cursorWidth + 1, 95, cursorWidth, 9);
            }
         }

         if(cursor != "-") {
             fontRenderer.drawText(screenGraphics, cursor, xPos, 94, 24);
         }

         if(typedText.trim().length() >= 1) {
             iconSprites.paintFrame(screenGraphics, 15, 62 + arrowOffset, 92, 0);
             iconSprites.paintFrame(screenGraphics, 14, 170 - arrowOffset, 92, 0);
             drawMessages(47, 46 + 76);
         } else {
             iconSprites.paintFrame(screenGraphics, 15, 62 + arrowOffset, 92, 0);
             iconSprites.paintFrame(screenGraphics, 14, 170 - arrowOffset, 92, 0);
             drawMessages(-1, 46);
         }
      } else if(entryStep == 1) {
          iconSprites.paintFrame(screenGraphics, 15, 159 - arrowOffset, 145, 0);
          iconSprites.paintFrame(screenGraphics, 14, 67 + arrowOffset, 145, 0);
          drawMessages(47, 46);
      } else if(entryStep == 2) {
          drawMessages(47, 46);
      }

      if(secondAvatar) {
          avatarSprite.paintFrame(screenGraphics, 1, 118, 155, 0);
          avatarSprite.paintFrame(screenGraphics, 2, 118, 155, 0);
      } else {
          avatarSprite.paintFrame(screenGraphics, 0, 118, 155, 0);
          avatarSprite.paintFrame(screenGraphics, 3, 118, 155, 0);
      }

      // Every second frame arrowOffset moves by one; it rises 0→3, then falls back to 0, and
      // repeats.
      if(frameCounter % 2 == 0) {
         arrowOffset += arrowStep;
         if(arrowOffset < 1) {
            arrowStep = 1;
         } else if(arrowOffset > 2) {
            arrowStep = -1;
         }
      }

      screenGraphics.setColor(16777215);

      // Eight 22-pixel boxes spaced 28 pixels apart from x = 10: the end boxes hold the paging
      // arrows, 1 to 5 hold the page's letters, and 6 holds DEL.
      for(int slot = 0; slot < 8; ++slot) {
         screenGraphics.fillRect(slot * 28 + 10, 33, 22, 22);
         fontRenderer.setPalette(0);
         if(slot > 0 && slot < 6) {
            try {
                // Slots past the end of the last page are left empty by the caught exception.
                fontRenderer.drawText(String.valueOf(letters[pageStart + (slot - 1)]), slot * 28 + 18, 40, 17);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
         }

         if(slot == 6) {
             fontRenderer.drawText("DEL", slot * 28 + 20, 40, 17);
         }
      }

      iconSprites.paintFrame(screenGraphics, 15, 215 - frameCounter % 6, 35, 0);
      iconSprites.paintFrame(screenGraphics, 14, 13 + frameCounter % 6, 35, 0);
   }

   /**
    * Drops any pending character by restoring typedText to the committed text.
    */
   private static void resetInput() {
       commitTimer = 0;
      lastKey = -1;
      keyCycleIndex = 0;
      typedText = committedText;
   }

   /**
    * Keeps the pending character by copying typedText into committedText before the reset.
    */
   private static void commitText() {
      committedText = typedText;
      resetInput();
   }

   /**
    * Does nothing once seven characters are committed. Only the first character keeps its case;
    * later ones are lowercased. The character is appended to committedText, so cycling replaces
    * the pending one: committed "Jo" with key 6 pressed twice goes "Jom", then "Jon".
    */
   private static void appendChar(char c) {
      if(committedText.length() < 7) {
         if(committedText.length() != 0) {
            c = Character.toLowerCase(c);
         }

          commitTimer = 5;
         typedText = (new StringBuffer()).append(committedText).append(c).toString();
      }
   }
}
