import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
	private static int pressedKeys = 0;
	private static long lastTickTime;
	private static int gameTimer;
	static int[] stateStack = new int[8];
	static int stateIndex = 0;
	private static boolean soundEnabled = false;
	private static int pendingState;
	private static int pendingParam;
	private static int redrawFrames = 0;
	static int frameCounter = 0;
	public static Graphics screenGraphics = null;
	private static int resumeCounter = 0;
	public static Image bufferImage;
	public static Graphics savedGraphics;
	static String[] labels2;
	public static int maxStepIndex = 0;
	static boolean useFirstSlot = false;
	private static int offsetX = -15;
	public static byte battleMode = 1;
	private static int savedScore = 0;
	private static int bonusScore = 0;
	private static int roundIndex = 0;
	private static int roundTimer = 0;
	private static int idleTimer = 0;
	private static String titleText = "";
	private static int STAGE_A_ID = 4;
	private static int STAGE_B_ID = 5;
	private static int[] subStateStack = new int[8];
	private static int subStateIndex = 0;
	static int totalScore = 0;
	private static byte[] levelStates = null;
	private static boolean allUnlocked = true;
	public static BarRenderer fontRenderer = null;
	private static BarRenderer cursorSprite = null;
	private static BarRenderer titleFont = null;
	public static BarRenderer iconSprites = null;
	private static BarRenderer badgeSprite = null;
	public static BarRenderer menuSprite = null;
	public static SpriteFrame[] characters = null;
	private static int firstVisibleItem;
	private static byte[] downArrowFrames = new byte[4];
	private static byte[] upArrowFrames = new byte[4];
	private static byte[] cursorFrames = new byte[4];
	private static int cursorIndex;
	private static int[] currentItemIds;
	private static int currentScreen;
	private static int scrollTop = 0;
	private static int scrollEnd = 0;
	private static int slideX = 0;
	private static int slideY = 0;
	private static boolean slidingIn = true;
	private static boolean slidingUp = false;
	private static int pageIndex = 0;
	private static String[] pageStrings = null;
	private static Player[] players;
	private static byte[][] soundData;
	private static int[] loopCounts;
	private static int[] soundPriorities;
	private static int activeSoundId = -1;
	private static int pausedSoundId = -1;
	private static boolean soundsLoaded = false;
	// key sequences checked one key at a time; entering one completely triggers its action
	private static int[][] cheatSequences = new int[][] { { 1024, 2, 8, 128, 512 }, { 1024, 4, 8, 128, 512 },
			{ 1024, 8, 8, 128, 512 } };
	private static int[] cheatProgress = new int[3];
	private static boolean[] cheatEntered = new boolean[3];

	/**
	 * Screens 1 and 3 shrink the list area to leave room for their headers, and each row below is
	 * 24 pixels tall.
	 */
	private static void drawMenuItems(Graphics gfx, int x, int y, int width, int height) {
		if (currentScreen == 1){
			y += 45;
			height -= 47;
		}
		if (currentScreen == 3){
			y += 13;
			height -= 34;
		}
		int visibleCount;
		if (currentScreen == 6){
			visibleCount = 4;
		} else if (currentScreen == 1 || currentScreen == 2){
			visibleCount = 3;
		} else {
			visibleCount = 4;
		}
		
		// Only screens 1 and 3 keep their scroll position between frames; every other screen
		// starts each draw from the top of the list.
		if (currentScreen != 1 && currentScreen != 3){
			GameCanvas.scrollTop = 0;
		}
		scrollEnd = currentItemIds.length < visibleCount ? currentItemIds.length : visibleCount;
		
		// This keeps the cursor inside the visible window. With 6 items, 4 visible and the cursor
		// at 5, scrollTop becomes 2 and rows 2 to 5 are drawn. Moving the cursor up to or above
		// scrollTop makes it the new top row.
		if (currentItemIds.length > visibleCount) {
			if (cursorIndex >= visibleCount + GameCanvas.scrollTop){
				GameCanvas.scrollTop = cursorIndex - visibleCount + 1;
			} else if (cursorIndex <= GameCanvas.scrollTop){
				GameCanvas.scrollTop = cursorIndex;
			}
			scrollEnd = GameCanvas.scrollTop + visibleCount;
		}
		
		int caIdx = y + 24;
		String text;
		if (10 == currentScreen) {
			caIdx = y + (height >> 1);
			fontRenderer.setPalette(7);
			text = labels2[106];
			fontRenderer.drawWrappedText(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, true);
		} else if (currentScreen != 5 && currentScreen != 4 && 13 != currentScreen) {
			if (currentScreen == 2) {
				titleFont.setPalette(1);
				titleFont.drawString(gfx, labels2[8], 120, y + 24, 3);
				caIdx = y + (height >> 1);
			} else if (currentScreen == 7) {
				caIdx = y + (height >> 1);
				fontRenderer.setPalette(3);
				text = labels2[91];
				fontRenderer.drawWrappedText(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, false);
			} else if (currentScreen == 11) {
				caIdx = y + (height >> 1);
				fontRenderer.setPalette(3);
				text = labels2[104];
				fontRenderer.drawWrappedText(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, false);
			} else if (currentScreen == 8) {
				caIdx = y + (height >> 1);
				titleFont.setPalette(1);
				titleFont.drawString(gfx, labels2[33], 120, y + 24, 3);
			} else if (currentScreen == 12) {
				caIdx = y + (height >> 1);
				fontRenderer.setPalette(3);
				text = labels2[111];
				fontRenderer.drawWrappedText(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, false);
			} else if (currentScreen == 9) {
				caIdx = y + (height >> 1);
				fontRenderer.setPalette(3);
				text = labels2[100];
				// The four-character tag "###*" is replaced by the text committed on the name
				// entry screen. Without the tag, the label is shown as it is.
				int tag = text.indexOf("###*");
				if (tag != -1) {
					text = new StringBuffer().append(text.substring(0, tag)).append(NameEntryScreen.committedText)
							.append(text.substring(tag + 4)).toString();
				}
				fontRenderer.drawWrappedText(text, fontRenderer.wrapText(text, 213, 0), 120, y + 24, 0, -1, 3, false);
			}
		} else {
			caIdx = y + (height >> 1);
			titleFont.setPalette(1);
			titleFont.drawString(gfx, labels2[32], 120, y + 24, 3);
		}
		
		// On screen 1, item 0 is a fixed header row drawn apart from the scrolling list, so the
		// arrows depend on whether the cursor is on that header.
		if (currentScreen == 1) {
			if (cursorIndex == 0) {
				drawSlot(gfx, menuSprite, downArrowFrames, 120, y + 12 - 15, 0);
			} else {
				if (scrollEnd < currentItemIds.length) {
					drawSlot(gfx, menuSprite, downArrowFrames, 120, (y + height) - 12 + 2, 0);
				}
				drawSlot(gfx, menuSprite, upArrowFrames, 120, y + 12 - 11, 0);
			}
		} else if (currentScreen == 6) {
			if (GameCanvas.scrollTop > 0) {
				drawSlot(gfx, menuSprite, upArrowFrames, 120, y + 12, 0);
			}
			if (scrollEnd <= maxStepIndex) {
				drawSlot(gfx, menuSprite, downArrowFrames, 120, (y + height) - 12, 0);
			}
		} else if (currentScreen == 2) {
			if (GameCanvas.scrollTop > 0) {
				drawSlot(gfx, menuSprite, upArrowFrames, 120, caIdx - 12, 0);
			}
			if (scrollEnd < currentItemIds.length) {
				if (stateStack[stateIndex] == 9) {
					drawSlot(gfx, menuSprite, downArrowFrames, 120, ((y + height) - 12) + 8, 0);
				} else {
					drawSlot(gfx, menuSprite, downArrowFrames, 120, (y + height) - 12, 0);
				}
			}
		} else if (currentScreen == 3) {
			drawSlot(gfx, menuSprite, upArrowFrames, 120, (caIdx - 12) - 2, 0);
			drawSlot(gfx, menuSprite, downArrowFrames, 120, (y + height) + 12 + 2, 0);
		}

		if (currentScreen == 1) {
			int scrollY = caIdx - 50;
			if (cursorIndex != 0) {
				menuSprite.paintFrame(gfx, 22, 118 + 1, scrollY, 0);
				fontRenderer.setPalette(1);
			} else {
				menuSprite.paintFrame(gfx, 20, 118 + 1, scrollY, 0);
				drawSlot(gfx, cursorSprite, cursorFrames, 48, scrollY, 0);
				drawSlot(gfx, cursorSprite, cursorFrames, 192, scrollY, 0);
				fontRenderer.setPalette(6);
			}
			fontRenderer.drawString(gfx, labels2[currentItemIds[0]], 120, scrollY, 3);
			// While the header is separate, the list starts at item 1. With scrollTop at 0 it
			// draws items 1 to 3, so this screen needs at least four item ids.
			if (GameCanvas.scrollTop == 0) {
				GameCanvas.scrollTop = 1;
				scrollEnd = 4;
			}
		}
		firstVisibleItem = GameCanvas.scrollTop;
		for (int i = GameCanvas.scrollTop; i < scrollEnd; i++) {
			if (cursorIndex != i) {
				fontRenderer.setPalette(1);
				// On screen 6, entries past maxStepIndex use the locked frames and are drawn as a
				// sprite instead of their label.
				if (currentScreen == 6 && i > maxStepIndex) {
					menuSprite.paintFrame(gfx, 23, 118 + 1, caIdx, 0);
				} else {
					menuSprite.paintFrame(gfx, 22, 118 + 1, caIdx, 0);
				}
				if (currentItemIds[i] == 5 || currentItemIds[i] == 6) {
					fontRenderer.setPalette(2);
				}
				if (currentScreen == 6 && i > maxStepIndex) {
					fontRenderer.setPalette(4);
				}
			} else {
				menuSprite.paintFrame(gfx, 20, 118 + 1, caIdx, 0);
				drawSlot(gfx, cursorSprite, cursorFrames, 48, caIdx, 0);
				drawSlot(gfx, cursorSprite, cursorFrames, 192, caIdx, 0);
				fontRenderer.setPalette(6);
			}
			// The badge blinks, showing for two frames and hiding for two, while the matching
			// feature is unavailable.
			if (!SaveManager.enabled && currentItemIds[i] == 5 && ((frameCounter / 2) % 2) == 0) {
				badgeSprite.paintFrame(gfx, 0, 220, caIdx, 0);
			}
			if (!DeviceInfo.isAvailable() && currentItemIds[i] == 6 && ((frameCounter / 2) % 2) == 0) {
				badgeSprite.paintFrame(gfx, 0, 220, caIdx, 0);
			}
			// Item 14 shows its label followed by the current sound on or off text.
			if (currentItemIds[i] == 14) {
				if (soundEnabled) {
					text = new StringBuffer().append(labels2[14]).append("  ").append(labels2[16]).toString();
				} else {
					text = new StringBuffer().append(labels2[14]).append("  ").append(labels2[17]).toString();
				}
			} else {
				text = labels2[currentItemIds[i]];
			}
			if (currentScreen == 6 && i > maxStepIndex) {
				menuSprite.paintFrame(gfx, 24, 118 + 2, caIdx, 0);
			} else {
				fontRenderer.drawString(gfx, text, 120, caIdx, 3);
			}
			caIdx += 24;
		}
	}
	
	private static boolean isTransitionIdle() {
		if (!slidingIn && !slidingUp){
			return true;
		}
		return false;
	}
	
	/**
	 * Two phases. First a bar spreads out from the centre column 120 by 25 pixels a frame (95, 70,
	 * 45, 20, then clamped to 6). Then the box opens up and down from its middle line by 25 pixels
	 * a frame until it reaches menuY. A slideX or slideY of 0 means "not started", so an actual
	 * position of 0 cannot be held.
	 */
	private static void drawSlideTransition(Graphics gfx, int menuX, int menuY, int menuW, int menuH) {
		int border = 11511071;
		if (slideX == 0){
			slideX = 120;
		}
		
		if (GameCanvas.slideY == 0){
			GameCanvas.slideY = menuY + (menuH >> 1);
		}
		
		if (slidingIn) {
			slideX -= 25;
			if (slideX < 6) {
				slideX = 6;
				slidingIn = false;
				slidingUp = true;
			}
			// Width (120 - slideX) * 2 keeps the bar centred on column 120.
			drawTiledBackground(screenGraphics, slideX, GameCanvas.slideY, (120 - slideX) << 1, 5, border);
			drawSlot(gfx, cursorSprite, cursorFrames, slideX, GameCanvas.slideY + 3, 0);
			drawSlot(gfx, cursorSprite, cursorFrames, ((120 - slideX) << 1) + slideX, GameCanvas.slideY + 3, 0);
		}
		
		if (slidingUp) {
			GameCanvas.slideY -= 25;
			if (GameCanvas.slideY < menuY) {
				GameCanvas.slideY = menuY;
				slidingIn = false;
				slidingUp = false;
				resetAnimation(cursorFrames);
			}
			
			// slideX keeps falling in the second phase, and the cursor sprites are drawn only
			// while it is still positive.
			slideX -= 25;
			if (slideX > 0) {
				drawSlot(gfx, cursorSprite, cursorFrames, slideX, (menuY + (menuH >> 1)) + 3, 0);
				drawSlot(gfx, cursorSprite, cursorFrames, ((120 - slideX) << 1) + slideX, (menuY + (menuH >> 1)) + 3, 0);
			}
			
			// The clip height is twice the distance from the middle line, so the border box shows
			// as a band that grows equally above and below the centre.
			screenGraphics.setClip(-4, GameCanvas.slideY, 243, (menuY + (menuH >> 1) - GameCanvas.slideY) << 1);
			drawBorderBox(screenGraphics, 6, menuY, 228, menuH, 0);
			screenGraphics.setClip(0, 0, 240, 260);
		}
	}
	
	/**
	 * Pages are separated by '}', so there is one more page than there are separators. "a}b" gives
	 * ["a", "b"], and a trailing '}' gives an empty last page.
	 */
	private static void splitPages(int labelId) {
		pageIndex = 0;
		String remaining = labels2[labelId];
		int count = 1;
		for (int i = 0; i < remaining.length(); i++) {
			if (remaining.charAt(i) == '}') {
				count++;
			}
		}

		pageStrings = new String[count];
		int i = 0;
		int delim;
		while ((delim = remaining.indexOf("}", 0)) != -1) {
			pageStrings[i++] = remaining.substring(0, delim);
			remaining = remaining.substring(delim + 1, remaining.length());
		}
		
		pageStrings[count - 1] = remaining;
		// One pending redraw makes paintScreen repaint the page text on its next call.
		redrawFrames = 1;
	}
	
	private static void handleKeyInput(boolean inSubState) {
		int keyEvent = takePressedId();
		if (keyEvent != -1) {
			if (keyEvent == 0){
				sendKey(0x34);
			} else if (keyEvent == 1){
				sendKey(0x36);
			}
		}
		
		// On the back key, the current state gets action 3 before it is popped, and the freed slot
		// is left at -1.
		if (isKeyHeld(0x40000)) {
			showLevelMenu();
			clearKeyState();
			if (inSubState) {
				showOptionsMenu();
				handleSubState(subStateStack[subStateIndex], 3);
				subStateStack[subStateIndex--] = -1;
				startSound(19, false);
			} else {
				handleState(stateStack[stateIndex], 3);
				stateStack[stateIndex--] = -1;
				startSound(19, false);
			}
		} else if (isKeyHeld(0x2040)) {
			pageIndex++;
			if (pageIndex >= pageStrings.length) {
				pageIndex = 0;
			}
			redrawFrames = 1;
		} else if (isKeyHeld(0x1010)) {
			pageIndex--;
			if (pageIndex < 0) {
				pageIndex = pageStrings.length - 1;
			}
			redrawFrames = 1;
		}
	}
	
	private static void paintScreen() {
		// The page text is repainted only when asked for. The side arrows below are animated on
		// every call.
		if (redrawFrames > 0) {
			redrawFrames--;
			BarRenderer.setGraphics(screenGraphics);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 260);
			if (stateStack[stateIndex] == 0xA) {
				int pos;
				// The version tag is replaced once and written back into pageStrings, so later
				// redraws find no tag.
				if (pageIndex == 0 && ((pos = pageStrings[pageIndex].indexOf("##*")) != -1)) {
					String lef = pageStrings[pageIndex].substring(0, pos);
					String rig = pageStrings[pageIndex].substring(pos + 3, pageStrings[pageIndex].length());
					String version = ((MIDlet) GloftGOBA.instance).getAppProperty("MIDlet-Version");
					pageStrings[pageIndex] = new StringBuffer().append(lef).append(version).append(rig).toString();
				}
				
				fontRenderer.setPalette(7);
				fontRenderer.drawPageText(pageStrings[pageIndex], 120, 115, 3);
			} else {
				String page = pageStrings[pageIndex];
				fontRenderer.setPalette(7);
				fontRenderer.drawWrappedText(page, fontRenderer.wrapText(page, 200, 0), 120, 115, 0, -1, 3, true);
			}
			
			fontRenderer.setPalette(4);
			fontRenderer.drawText(new StringBuffer().append("(").append(pageIndex + 1).append("/").append(pageStrings.length)
					.append(")").toString(), 120, 240, 1);
			drawMessages(-1, 46);
		}
		
		// Triangle wave over 12 frames going 0 to 6 and back to 0. The arrows move in and out by
		// that amount after their old area is cleared to black.
		int offset = 6 - Math.abs((frameCounter % 12) - 6);
		int frameHeight = iconSprites.getFrameHeight(14);
		int frameWidth = iconSprites.getFrameWidth(14);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(6, 130, frameWidth + 6, frameHeight);
		screenGraphics.fillRect((234 - frameWidth) - 6, 130, frameWidth + 6, frameHeight);
		iconSprites.paintFrame(screenGraphics, 14, offset + 6, 130, 0);
		iconSprites.paintFrame(screenGraphics, 15, ((240 - frameWidth) - 6) - offset, 130, 0);
	}
	
	/**
	 * The first bytes choose the MIME type: one header signature selects WAV, another AMR, and
	 * anything else is sent as MIDI. Input that is too short or null throws inside the try and
	 * gives null.
	 */
	private static Player createPlayer(byte[] sound) {
		try {
			String mime = "audio/midi";
			
			if (sound[0] == 82 && sound[1] == 73 && sound[2] == 70 && sound[3] == 70) {
				mime = "audio/x-wav";
			} else if (sound[0] == 35 && sound[1] == 33 && sound[2] == 65 && sound[3] == 77 && sound[4] == 82) {
				mime = "audio/amr";
			}

			return Manager.createPlayer(new ByteArrayInputStream(sound), mime);
		} catch (Exception e) {
			return null;
		}
	}
	
	private static void loadSounds() {
		if (!soundsLoaded) {
			soundsLoaded = false;
			activeSoundId = -1;
			
			if (players != null) {
				for (int i = 0; i < players.length; i++) {
					releaseSound(i);
				}
				players = null;
			}
			
			players = new Player[29];
			soundData = new byte[29][];
		}	
								
		// Sound assets are read only between loadLibrary and clearLibrary. Slot 10 is never
		// loaded. When sounds are already loaded, only slots without a player are reloaded.
		loadLibrary("/sound");
		try {
			for (int i = 0; i < 29; i++) {
				if (players[i] == null && 10 != i) {
					byte[] sn = readAssetBytes(i + 0, null);
					soundData[i] = sn;
				}
			}
			soundsLoaded = true;
		} catch (Exception ex) {
			soundsLoaded = false;
		}
		
		clearLibrary();
		
		loopCounts = new int[29];
		soundPriorities = new int[29];
		
		for (int i = 0; i < 29; i++) {
			loopCounts[i] = 1;
			soundPriorities[i] = 2;
		}
		
		// Sounds 1 to 4 loop with no limit, since -1 means indefinite looping in MMAPI. All others
		// play once.
		loopCounts[1] = -1;
		loopCounts[2] = -1;
		loopCounts[3] = -1;
		loopCounts[4] = -1;

		// A lower number means a higher priority. startSound lets a new sound interrupt the
		// current one only when the current one's number is larger. Ids 0 to 9 get 0, the highest.
		for (int i = 0; i < 10; i++) {
			if (i < 0){
				continue;
			}
			soundPriorities[i] = 0;
		}
		
		soundPriorities[12] = 1; 
		soundPriorities[13] = 1; 
		soundPriorities[14] = 1; 
		soundPriorities[15] = 1;
		soundPriorities[16] = 1; 							
		soundPriorities[18] = 1;
		soundPriorities[28] = 1;
		soundPriorities[11] = 3;
		soundPriorities[19] = 3;
	}
	
	private static void releaseSound(int i) {
		if (i < 0) {
			return;
		}
		if (players != null && i >= 0 && i < players.length && players[i] != null) {
			try {
				players[i].deallocate();
				players[i].close();
			} catch (Exception e) {
			}
			players[i] = null;
		}
		if (soundData != null && i >= 0 && i < soundData.length && soundData[i] != null) {
			soundData[i] = null;
		}
	}
	
	/**
	 * A sound is remembered for resuming only if it was actually playing. Otherwise pausedSoundId
	 * stays as it was, and -1 is ignored by startSound.
	 */
	private static void pauseActiveSound() {
		if (isSoundPlaying(activeSoundId)) {
			pausedSoundId = activeSoundId;
		}
		stopActiveSound();
	}

	private static void resumeQueuedSound() {
		int i = pausedSoundId;
		startSound(i, false);
		pausedSoundId = -1;
		resumeCounter = 0;
	}
			
	/**
	 * The player is closed and dropped even when stopping fails, so the slot can be recreated on
	 * the next start.
	 */
	private static void stopSound(int index) {
		if ((players != null) && (index >= 0) && (index < players.length) && (players[index] != null)) {
			try {
				players[index].stop();
				players[index].deallocate();
				players[index].close();
				players[index] = null;
			} catch (Exception ex) {
				ex.printStackTrace();
				players[index].close();
				players[index] = null;
			}
		}
	}

	private static void stopActiveSound() {
		if (!soundsLoaded){
			return;
		}
		stopSound(activeSoundId);
		activeSoundId = -1;
	}


	private static boolean isSoundPlaying(int index) {
		if ((players != null) && (index >= 0) && (index < players.length)) {
			if (players[index] != null) {
				try {
					return players[index].getState() == Player.STARTED;
				} catch (Exception e) {
					return false;
				}
			}
		}
		return false;
	}
	
	static void playSound(int id) {
		startSound(id, false);
	}

	private static void startSound(int id, boolean replace) {
		if (id < 0) {
			return;
		}
		if (!soundEnabled){
			return;
		}
		int currentSound = activeSoundId;
		// Ids below 10 are not restarted while they are already playing.
		if (id < 10) {
			if ((currentSound == id) && (currentSound >= 0)) {
				try {
					if (players[currentSound].getState() == Player.STARTED) {
						return;
					}
				} catch (Exception e) {
				}
			}
		}
		
		// The caller's replace flag can only be raised here. A playing sound with an equal or
		// lower priority number keeps playing, and the new request is dropped.
		if (currentSound < 0) {
			replace = true;
		} else if (soundPriorities[currentSound] > soundPriorities[id]) {
			replace = true;
		} else {
			try {
				if ((players[currentSound] == null) || (players[currentSound].getState() != Player.STARTED)) {
					replace = true;
				}
			} catch (Exception e) {
				replace = true;
			}
		}
		
		if ((currentSound >= 0) && (replace) && (currentSound != id)) {
			stopSound(currentSound);
		}
		try {
			if (replace) {
				if (currentSound != id) {
					// A new player is built from the stored bytes on every start. If that fails,
					// the previous sound has already been stopped and activeSoundId still names
					// it.
					players[id] = createPlayer(soundData[id]);
					if (players[id] == null) {
						throw new Exception("Sound not created right");
					}
					activeSoundId = id;
					try {
						if (players[id].getState() != Player.REALIZED) {
							players[id].realize();
						}
					} catch (Exception e) {
						players[id].realize();
					}
					players[id].prefetch();
					try {
						VolumeControl vc = (VolumeControl) ((Controllable) players[id]).getControl("VolumeControl");
						// Level 40 on VolumeControl's 0 to 100 scale. A player without a volume
						// control plays at its default level.
						vc.setLevel(40);
					} catch (Exception e) {
					}
					players[id].setLoopCount(loopCounts[id]);
				}
				
				players[id].start();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static boolean checkSequence(int id) {
		// A held key that matches the next expected key advances the sequence. Any other key press
		// starts it over from the first key.
		if (isKeyHeld(cheatSequences[id][cheatProgress[id]])) {
			cheatProgress[id] += 1;
			if (cheatProgress[id] == cheatSequences[id].length) {
				cheatProgress[id] = 0;
				cheatEntered[id] = true;
				switch (id) {
					case 1: {
						allUnlocked = true;
						
						if (levelStates == null) {
							levelStates = new byte[5];
						}
						for (int i = 0; i < 5; i++){
							levelStates[i] = (byte) (i + 5);
						}
						
						recalcScore();						
						// savedScore is set from the recalculated total before being passed on.
						// The record then goes to save slot 1 or 2, depending on useFirstSlot.
						checkGoal(savedScore = totalScore);
						HighScoreScreen.insertScore(characters[3].label, savedScore);
						
						if (useFirstSlot) {
							SaveManager.transferRecord(true, 1);
						} else {
							SaveManager.transferRecord(true, 2);
						}
						break;
					} case 2: {
						allUnlocked = false;
						if (levelStates == null) {
							levelStates = new byte[5];
						}
						
						for (int i = 0; i < 5; i++){
							levelStates[i] = -2;
						}
						
						recalcScore();
						savedScore = totalScore;
						break;
					}
				}
				return true;
			}
		} else {
			if (pressedKeys != 0){
				cheatProgress[id] = 0;
			}
		}
		return false;
	}
}
