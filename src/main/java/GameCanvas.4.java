import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	private static int keysHeld = 0;
	private static int keyInput = 0;
	private static int animTick = 0;
	private static int bannerOffset = 0;
	private static int frameCounter2 = 0;

	private static boolean resettingKeys = false;
	static int[] stateStack = new int[8];
	static int stateIndex = 0;
	private static Sprite currentMenu;
	private static int cursorRow3 = 0;
	private static boolean exitRequested = false;
	private static boolean needsLayout = false;
	private static long lastInputTime;
	private static long currentTime;
	private static long lastFrameTime;
	private static long frameDelta;
	static int frameCounter = 0;
	private static long lastPaintTime = 0L;
	public static Graphics screenGraphics = null;
	private static boolean pendingTransition = false;
	private static int scrollOffset = 0;
	public static Image backgroundImage; //image behind the result screen
	public static Graphics backBuffer; //second canvas buffer
	public static Graphics savedGraphics; //temporary reference to graphics
	public static int bannerTimer = -1;

	private static Image cachedImage;
	private static Graphics frameGraphics = (cachedImage = Image.createImage(240, 260)).getGraphics();
	private static int assetCount;
	private static int assetPosition;
	private static int[] assetOffsets;
	private static byte[][] assetCache;
	private static InputStream dataStream;
	static String[] texts;
	public static int targetLevel;
	public static boolean targetReached;
	static boolean audioReady = false;

	private static int cursor = 0;
	private static boolean gameOver = false;
	private static int offsetX = -15;
	private static boolean boardReady = false;
	private static int betAmount = 0;
	private static int displayedMoney = 0;
	private static byte[][] paletteTable = new byte[25][4];
	private static int[] delayTable = new int[25];
	private static int[] durationTable = new int[25];
	private static byte[] bufA;
	private static byte[] bufB;
	private static int boxX = 0;
	private static int gameTicks2 = 0;
	private static int STAGE_A_ID = 4;
	private static int STAGE_B_ID = 5;
	private static int selectMask = 15;
	private static int confirmMask = 16;
	private static int cancelMask = 32;
	private static byte[] iconOn = new byte[4];
	private static byte[] iconOff = new byte[4];
	private static int[] recordIds = new int[3];
	private static byte[] menuPalette = new byte[4];
	private static int highlightIndex;
	private static String bannerText = "";
	private static int[] frameSequence = new int[8];
	private static int stackTop = 0;
	static int currentMusicId = 0;
	private static byte[] bonusBuffer = null;
	private static boolean bonusReady = true;

	public static Sprite fontRenderer = null;
	public static Sprite bodyFont = null;
	static Sprite overlaySprite = null;
	static Sprite numberFont = null;
	private static Sprite audioSlider = null;
	private static Sprite audioToggles = null;
	private static Sprite background2 = null;

	public static Player[] characters = null;
	private static byte[] downArrowFrames = new byte[4];
	private static byte[] mpPalette = new byte[4];
	private static int stateStep;
	private static int cursorIndex;

	private static void fillBackground(Graphics graphics, int x, int y, int width, int height, int color)
	{
		int color2 = graphics.getColor();
		// Always clears the whole 240x260 frame to black, then restores the caller's colour.
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 260);
		graphics.setColor(color2);
	}

	public void hideNotify() //called when losing focus, such as: alt+tab and minimize
	{
		// needsLayout also stops the run loop from advancing frames until showNotify clears it.
		if(needsLayout) return; //already in hide state
		try
		{
			// Sound is paused only from scrollOffset 0, so a pause already counting back up is not
			// paused again.
			if(scrollOffset == 0)
			{
				pauseActiveSound(); //mute
				scrollOffset = 1;
			}
		}catch(Exception e){}
		needsLayout = true;

		if(canUseSpecial())
		{
			pendingTransition = true;
		}
	}

	public void showNotify() //gain focus
	{
		cursorRow3 = 3;
		// cursorRow3 is set before the check, so it is reset even when no hide came first.
		if(!needsLayout) return; //already in resume state
		needsLayout = false;

		if(canUseSpecial())
		{
			pendingTransition = true;
		}

		if(cursorIndex == 5 || cursorIndex == 11 || cursorIndex == 8)
		{
			stateStep = 0;
		}

		if (stateStack[stateIndex] == 9 && frameSequence[stackTop] == 1)
		{
			stateStep = 0;
		}
		clearKeyState();
	}

	public void run()
	{
		lastFrameTime = lastInputTime = System.currentTimeMillis();
		while(!exitRequested)
		{
			if(!needsLayout)
			{
				// A gap over 1900 ms since the previous pass is treated as a lost focus.
				// hideNotify then showNotify pause and resume as if the platform had sent them.
				if(lastPaintTime != 0 && System.currentTimeMillis() - lastPaintTime > 1900)
				{
					//did not repaint (minimized, etc.)
					GameCanvas.this.hideNotify();
					GameCanvas.this.showNotify();
				}

				lastPaintTime = System.currentTimeMillis();

				// scrollOffset is set to 1 by hideNotify. It counts up one per frame after
				// resuming, and sound resumes when it reaches 4, on the third frame.
				if(scrollOffset >= 1 && scrollOffset < 4)
				{
					scrollOffset++;
					if(scrollOffset >= 4)
						resumeQueuedSound(); //unmute sound
				}

				//repaint
				((Canvas)this).repaint();
				((Canvas)this).serviceRepaints();

				long maxTimePerFrame = 66L;

				long startTime;
				// Busy-waits with Thread.yield until 66 ms have passed since the previous frame,
				// about 15 frames a second. The startTime >= lastInputTime test ends the wait if
				// the clock goes backwards.
				for(startTime = System.currentTimeMillis();
						startTime - lastInputTime <= maxTimePerFrame && startTime >= lastInputTime;
						startTime = System.currentTimeMillis())
				{
					Thread.yield();
				}

				lastInputTime = System.currentTimeMillis();
				frameDelta = lastInputTime - lastFrameTime;

				// Caps the step after a stall so that time-based logic advances by at most 300 ms
				// in one frame.
				if(frameDelta > 300L)
				{
					frameDelta = 300L;
				}
				lastFrameTime = lastInputTime;
				currentTime = currentTime + frameDelta;
				frameCounter++;
			}
		}

		stopActiveSound();
		GloftGOBA.instance.destroyApp(true);
	}

	private static void refreshFrame()
	{
		resettingKeys = true;
		clearKeyState();
		resettingKeys = false;
	}

	public void paint(Graphics graphics)
	{
		screenGraphics = frameGraphics;

		if(pendingTransition)
		{
			pendingTransition = false;
			if(canUseSpecial())
			{
				refreshFrame();
				// frameSequence has 8 entries, so stackTop can take at most seven pushes above
				// index 0.
				frameSequence[++stackTop] = 1;
				handleState2(1, 0);
			}
		}

		// Phase 1 of the current state runs before phase 2. Both draw into the off-screen image
		// through screenGraphics, which is copied to the screen at the end.
		handleState(stateStack[stateIndex], 1);
		handleState(stateStack[stateIndex], 2);

		if(isKeyHeld(0x40000) && canUseSpecial())
			pendingTransition = true;

		// A key bit set in both keyInput and animTick stays in keysHeld for exactly this frame and
		// is cleared at the start of the next paint. Other animTick bits are cleared at once.
		// keyInput and animTick collect again from zero, and frameCounter2 keeps this frame's
		// keyInput.
		keysHeld &= ~bannerOffset;
		bannerOffset = keyInput & animTick;
		keysHeld = (keysHeld &= ~animTick) | bannerOffset;
		frameCounter2 = keyInput;
		keyInput = 0;
		animTick = 0;

		if(GloftGOBA.message != null && GloftGOBA.message.length() > 0)
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 12);
			graphics.setColor(0xFF00FF);
			graphics.drawString(GloftGOBA.message, 0, 0, 0);
		}
		graphics.setClip(0, 0, 240, 260);

		graphics.drawImage(cachedImage, 0, 0, 0);
	}

	private static Sprite loadAsset(String path, boolean cacheAll, int index, boolean release)
	{
		// A null path reads from the library already open.
		if (path != null)
		{
			boolean cacheEntries = cacheAll;

			closeLibrary();
			try
			{
				int entry;

				dataStream = GloftGOBA.instance.getClass().getResourceAsStream(path);

				// Library layout: a 2-byte little-endian entry count, then that many 4-byte
				// little-endian offsets, then the data. Entry i spans offsets[i] to offsets[i+1],
				// so the last offset only marks the end. For example, {0, 10, 25} holds two
				// entries of 10 and 15 bytes.
				assetCount = dataStream.read() & 0xFF;
				assetCount += (dataStream.read() & 0xFF) << 8;
				assetOffsets = new int[assetCount];
				for(entry = 0; entry < assetCount; entry++) //read offset positions from resource library
				{
					assetOffsets[entry] = dataStream.read() & 0xFF;
					assetOffsets[entry] += (dataStream.read() & 0xFF) << 8;
					assetOffsets[entry] += (dataStream.read() & 0xFF) << 16;
					assetOffsets[entry] += (dataStream.read() & 0xFF) << 24;
				}
				if (cacheEntries)
				{
					assetCache = new byte[assetCount][];
					for (entry = 0; entry < assetCount - 1; entry++)
					{
						int size;
						size = assetOffsets[entry + 1] - assetOffsets[entry];
						// Zero-length entries stay null.
						if (size > 0)
						{
							assetCache[entry] = new byte[size];
							dataStream.read(assetCache[entry]);
						}
					}
					dataStream.close();
					dataStream = null;
					System.gc();
				}
				else
				{
					// Without caching, the stream is left open just past the offset table, at
					// entry 0.
					assetPosition = 0;
				}
			}
			catch(Exception e1){}
			System.gc();
		}

		byte[] data = readAssetBytes(index, null);
		if(release)
			closeLibrary();
		else
			if (index >= 0 && index < assetCount - 1 && assetCache != null)
				assetCache[index] = null;

		Sprite lb = new Sprite();
		lb.load(data, 0);

		return lb;
	}

	private static Sprite loadAssetLayout(String path, boolean cacheAll, int index, boolean release, boolean prepare)
	{
		// Reads entry index from the library already open and leaves it open.
		Sprite lb = loadAsset(null, false, index, false);
		if(prepare)
		{
			lb.buildCache(0, 0, -1, -1);
			lb.freeData();
		}
		return lb;
	}

	private static void closeLibrary()
	{
		if(dataStream != null)
		{
			try
			{
				dataStream.close();
				dataStream = null;
			}catch(Exception e){}
		}
		assetOffsets = null;
		assetCache = null;
		assetCount = 0;
		System.gc();
	}

	private static byte[] readAssetBytes(int index, byte[] unused)
	{
		byte[] result = null;
		if (index >= 0 && index < assetCount - 1)
		{
			int size;

			size = assetOffsets[index + 1] - assetOffsets[index];
			if(size == 0) return null;
			if(assetCache == null) //entries are read straight from the stream
			{
				try
				{
					// The stream only moves forward. An entry before assetPosition cannot be read
					// again and gives null.
					if(index < assetPosition) //the stream cannot go back to an earlier entry
						return result;
					// The stream sits at the start of entry assetPosition. For example, with
					// offsets[2]=100 and offsets[4]=160, reading entry 4 from position 2 skips 60
					// bytes.
					int skip = assetOffsets[index] - assetOffsets[assetPosition];
					if(skip > 0)
					{
						int k;
						for(k=0; k<skip; k++)
						{
							dataStream.read(); //quite slow skipping method
						}
					}
					result = new byte[size];
					dataStream.read(result);
					// The stream now sits at the start of the next entry.
					assetPosition = index+1;
				} catch (Exception e) {}
				System.gc();
				return result;
			}
			result = assetCache[index];
			return result;
		}
		return null;
	}

	private static void loadLibrary(String path)
	{
		try {
			int entry;

			dataStream = "".getClass().getResourceAsStream(path);

			assetCount = dataStream.read() & 0xFF;
			assetCount += (dataStream.read() & 0xFF) << 8;
			assetOffsets = new int[assetCount];
			for(entry = 0; entry < assetCount; entry++)
			{
				assetOffsets[entry] = dataStream.read() & 0xFF;
				assetOffsets[entry] += (dataStream.read() & 0xFF) << 8;
				assetOffsets[entry] += (dataStream.read() & 0xFF) << 16;
				assetOffsets[entry] += (dataStream.read() & 0xFF) << 24;
			}
			assetCache = new byte[assetCount][];

			int size;
			for (entry = 0; entry < assetCount - 1; entry++)
			{
				size = assetOffsets[entry + 1] - assetOffsets[entry];
				if (size > 0)
				{
					assetCache[entry] = new byte[size];
					dataStream.read(assetCache[entry]);
				}
			}
			dataStream.close();
			dataStream = null;
		} catch(Exception e1) {
			// On failure the library may be left partly loaded and the stream open.
			GloftGOBA.setMessage(e1.getMessage()+" Library "+path+" Can not be loaded.");}
	}

	private static void clearLibrary()
	{
		assetOffsets = null;
		assetCache = null;
		assetCount = 0;
		System.gc();
	}

	private static String[] loadStringTable(String path)
	{
		String[] table = null;
		int size=0, len=0; //parser variables

		try
		{
			InputStream data = path.getClass().getResourceAsStream(path);
			byte[] residue;
			residue = new byte[2];

			data.read(residue); //get num of strings
			// String table layout: a 2-byte little-endian count, then for each string a 2-byte
			// little-endian byte length followed by that many UTF-8 bytes. A failure part way
			// returns the table with the remaining entries null.
			table = new String[size = ((int)(residue[0]&0xFF) | ((int)(residue[1]&0xFF)<<8))];
			for(int i=0; i<size; i++)
			{
				residue = new byte[2];
				data.read(residue); //get size of string
				residue = new byte[len=((int)(residue[0]&0xFF) | ((int)(residue[1]&0xFF)<<8))];
				data.read(residue); //read string binary data
				table[i] = new String(residue, "UTF-8");
			}
			data.close();
		}
		catch(Exception e1)
		{
		}
		return table;
	}

	private static void checkTarget(int value)
	{
		if(value >= getTarget(targetLevel, 3))
		{
			// Only ever set here, never cleared.
			targetReached = true;
		}
	}

	private static void resetParticle(int index)
	{
		resetAnim(paletteTable[index]);
		setAnim(paletteTable[index], GameUtils.random(2));
		delayTable[index] = GameUtils.random(200) + 20;
		durationTable[index] = GameUtils.random(280) + 20;
	}

	private static void initResultScreen()
	{
		cursor = 0;
		gameOver = false;
		offsetX = -15;
		setAnim(bufA, 0);
		setAnim(bufB, 1);
		boardReady = true;
		displayedMoney = 0;
		betAmount = 0;
		if(overlaySprite == null)
		{
			try
			{
				overlaySprite = loadOverlaySprite();
			}catch(Exception e){}
		}
		for(int i = 0; i < 25; i++)
		{
			resetParticle(i);
		}
		bannerTimer = 1;
	}

	private static void drawResultScreen()
	{
		// bannerTimer is 1 on the first frame after initResultScreen, so the overlay is drawn into
		// backBuffer once. It reaches 0 after this frame's decrement, then goes negative.
		if(bannerTimer > 0)
		{
			//the overlay is drawn once into the back buffer
			savedGraphics = screenGraphics;
			screenGraphics = backBuffer;
			if(overlaySprite == null)
			{
				try
				{
					overlaySprite = loadOverlaySprite();
				}catch(Exception e){}
			}
			overlaySprite.setPalette(1);
			overlaySprite.paintFrame(screenGraphics, 0, 120, 130, 0);
			screenGraphics = savedGraphics;
		}
		screenGraphics.drawImage(backgroundImage, 0, 0, 0);
		bannerTimer--;
		if(cursor == -1 && (audioReady && targetReached || !audioReady && bonusReady))
		{
			for(int i = 0; i < 25; i++)
			{
				if(!isAnimDone(paletteTable[i]))
				{
					updateAnim(audioToggles, paletteTable[i], false);
					drawAnim(screenGraphics, audioToggles, paletteTable[i], delayTable[i], durationTable[i], 0);
				}
				else
				{
					resetParticle(i);
				}
			}
		}
		//count the shown value up towards its target
		if(betAmount < boxX)
		{
			// Steps by 1 below 30, else by a thirtieth of the target, so the count takes about 30
			// frames. For example, a target of 95 steps by 3 and is clamped on the 32nd frame.
			if(boxX < 30)
				betAmount++;
			else
				betAmount += boxX / 30;
			if(betAmount > boxX)
				betAmount = boxX;
		}
		if(bannerTimer == 0)
		{
			// Each box is drawn twice, on pass 0 to the current frame and on pass 1 into
			// backBuffer, and only while bannerTimer is 0.
			for(int pass = 0; pass < 2; pass++)
			{
				if(pass == 1)
				{
					savedGraphics = screenGraphics;
					screenGraphics = backBuffer;
				}
				drawBox(screenGraphics, 29, 70, 180, 40, 0);
				fontRenderer.setPalette(2);
				fontRenderer.drawString(screenGraphics, texts[110], 51, 92, 6);
				if(pass == 1)
					screenGraphics = savedGraphics;
			}
		}
		numberFont.drawString(screenGraphics, formatNumber(displayedMoney, true), 149, 92, 6);
		if(displayedMoney < currentMusicId)
		{
			if(currentMusicId < 30)
				displayedMoney++;
			else
				displayedMoney += currentMusicId / 30;
			if(displayedMoney > currentMusicId)
				displayedMoney = currentMusicId;
		}
		if(bannerTimer == 0)
		{
			for(int pass = 0; pass < 2; pass++)
			{
				if(pass == 1)
				{
					savedGraphics = screenGraphics;
					screenGraphics = backBuffer;
				}
				drawBox(screenGraphics, 29, 26, 180, 40, 0);
				fontRenderer.setPalette(2);
				fontRenderer.drawString(screenGraphics, texts[107], 51, 48, 6);
				if(pass == 1)
					screenGraphics = savedGraphics;
			}
		}
		numberFont.drawString(screenGraphics, formatNumber(betAmount, true), 149, 48, 6);
		if(bannerTimer == 0)
		{
			for(int pass = 0; pass < 2; pass++)
			{
				if(pass == 1)
				{
					savedGraphics = screenGraphics;
					screenGraphics = backBuffer;
				}
				drawFrame(screenGraphics, 4, 120, 240, 104, 16777215);
				bodyFont.paintFrame(screenGraphics, 59, 1, 117, 0);
				if(pass == 1)
					screenGraphics = savedGraphics;
			}
		}
		// A cursor of -1 shows all five slots; otherwise slots up to cursor are shown. bonusBuffer
		// needs at least five entries.
		for(int i = 0; i <= (cursor == -1 ? 4 : cursor); i++)
		{
			if(bonusBuffer[i] != -1)
			{
				if(cursor != -1 && i == cursor)
				{
					if(offsetX == -15)
						gameOver = true;
					if(gameOver)
					{
						// (i+1)%2*30 puts even slots at y 240 and odd slots at y 210.
						drawSlotItem(0, bonusBuffer[i], offsetX, 210 + (i + 1) % 2 * 30, false);
					}
					else
					{
						drawSlotItem(1, bonusBuffer[i], 25 + i * 40, 210 + (i + 1) % 2 * 30, false);
						// -2 waits on bufB, and values 0 or above wait on bufA, before gameOver is
						// set.
						if(bonusBuffer[i] == -2)
						{
							if(isAnimDone(bufB))
								gameOver = true;
						}
						else if(bonusBuffer[i] >= 0 && isAnimDone(bufA))
						{
							gameOver = true;
						}
					}
				}
				else
				{
					drawSlotItem(2, bonusBuffer[i], 25 + i * 40, 210 + (i + 1) % 2 * 30, false);
				}
			}
		}
		drawIndicator(screenGraphics, 46, 225, 1);
	}

	private static void drawMarker(int value, int x, int y, boolean selected)
	{
		// Moves from the slot position to 74 pixels above and 14 to the right of it.
		y -= 74;
		x += 14;
		fillBox(x - 13 + 5, y, 26, 20, 16777215);
		drawPanel(screenGraphics, x - 13, y, 26, 10);
		String label = "Killer";
		// Negative values show the fixed label instead of a number.
		if(value >= 0)
		{
			String text = labelFor((byte) value);
			numberFont.drawString(screenGraphics, text, x + 5, y + 4, 1);
		}
		else
		{
			fontRenderer.setPalette(11);
			fontRenderer.drawString(screenGraphics, label, x + 7, y + 4, 1);
			fontRenderer.setPalette(0);
		}
		if(selected)
		{
			audioSlider.paintFrame(screenGraphics, 6, x + 5, y + 20, 0);
			return;
		}
		audioSlider.paintFrame(screenGraphics, 7, x + 5, y + 20, 0);
	}

	private static int getPanelHeight(int flags, boolean withText)
	{
		int height = 70;
		if((flags & selectMask) == STAGE_B_ID)
			height = 105;
		// For example, stage B with text gives 105 + 49 = 154, and without text 105 + 8 = 113.
		if(withText)
			return height + 37 + 8 + 4;
		return height + 8;
	}

	private static void initIcons()
	{
		setAnim(iconOn, 2);
		setAnim(iconOff, 4);
	}

	private static void updateIcons()
	{
		updateAnim(background2, iconOn, false);
		updateAnim(background2, iconOff, false);
	}

	private static void drawPlayerPanel(int playerIndex, int column, int y, boolean selected, String text, int flags, int[] slotTypes, int[] slotValues, int[] slotStates)
	{
		int height = 70;
		int frame = 57;
		int total = 0;
		// Stage B adds a fifth slot and a taller panel. Slot 4 counts toward the total only there.
		if((flags & selectMask) == STAGE_B_ID)
		{
			height = 105;
			frame = 58;
			if(slotValues[4] >= 0)
				total = GameUtils.values[slotValues[4]];
		}
		for(int i = 0; i < 4; i++)
		{
			if(slotValues[i] >= 0)
				total += GameUtils.values[slotValues[i]];
		}
		int color = 16777215;
		if(selected)
			color = 16107847;
		// Unselected panels are grey, which replaces the white default.
		if(!selected)
			color = 7829367;
		screenGraphics.setColor(color);
		screenGraphics.fillRect(4, y + 2, 240, height);
		screenGraphics.setClip(2, y + 2, 98, height);
		characters[playerIndex].drawPortrait(screenGraphics, -10, y + 15, 20, true);
		screenGraphics.setClip(0, 0, 240, 260);
		bodyFont.paintFrame(screenGraphics, frame, 0, y, 0);
		fontRenderer.setPalette(0);
		fontRenderer.drawString(screenGraphics, characters[playerIndex].name, 4, y + 4, 20);
		if((flags & selectMask) == STAGE_B_ID)
		{
			//five slots in two rows
			int slotX = 110;
			int slotY = y + 93;
			for(int i = 0; i < 5; i++)
			{
				drawSlotItem(slotTypes[i], slotValues[i], slotX, slotY, false);
				slotX += 58;
				if(i == 1)
				{
					slotX = 81;
					slotY = y + 93 + 32;
				}
			}
			int markerX = 110;
			int markerY = y + 93;
			for(int i = 0; i < 5; i++)
			{
				if(slotTypes[i] == 0)
				{
					if((confirmMask & flags) != 0)
						drawMarker(slotValues[i], markerX, markerY, i != 4);
					else
						total = -1;
				}
				else if(slotTypes[i] == 1)
				{
					if(slotStates != null)
					{
						if(slotStates[i] == 1)
						{
							background2.setPalette(1);
							drawAnim(screenGraphics, background2, iconOn, markerX + 18, markerY - 50, 0);
							background2.setPalette(0);
						}
						else if(slotStates[i] == 0)
						{
							drawAnim(screenGraphics, background2, iconOff, markerX + 18, markerY - 50, 0);
						}
					}
				}
				else if(slotTypes[i] == 2 && slotStates != null)
				{
					if(slotStates[i] == 1)
					{
						background2.setPalette(1);
						background2.paintAnimFrame(3, 0, markerX + 18, markerY - 50, 0);
						background2.setPalette(0);
					}
					else if(slotStates[i] == 0)
					{
						background2.paintAnimFrame(5, 0, markerX + 18, markerY - 50, 0);
					}
				}
				markerX += 58;
				if(i == 1)
				{
					markerX = 81;
					markerY = y + 93 + 32;
				}
			}
		}
		else
		{
			//four slots in one row
			int slotX = 75;
			int slotY = y + 93;
			for(int i = 0; i < 4; i++)
			{
				drawSlotItem(slotTypes[i], slotValues[i], slotX, slotY, false);
				slotX += 40;
			}
			int markerX = 75;
			int markerY = y + 93;
			for(int i = 0; i < 4; i++)
			{
				if(slotTypes[i] == 0)
				{
					if((confirmMask & flags) != 0)
						drawMarker(slotValues[i], markerX, markerY, i != 3);
					else
						total = -1;
				}
				else if(slotTypes[i] == 1)
				{
					if(slotStates != null)
					{
						if(slotStates[i] == 1)
						{
							background2.setPalette(1);
							drawAnim(screenGraphics, background2, iconOn, markerX + 18, markerY - 50, 0);
							background2.setPalette(0);
						}
						else if(slotStates[i] == 0)
						{
							drawAnim(screenGraphics, background2, iconOff, markerX + 18, markerY - 50, 0);
						}
					}
				}
				else if(slotTypes[i] == 2 && slotStates != null)
				{
					if(slotStates[i] == 1)
					{
						background2.setPalette(1);
						background2.paintAnimFrame(3, 0, markerX + 18, markerY - 50, 0);
						background2.setPalette(0);
					}
					else if(slotStates[i] == 0)
					{
						background2.paintAnimFrame(5, 0, markerX + 18, markerY - 50, 0);
					}
				}
				markerX += 40;
			}
		}
		// On for two frames, off for two.
		if(selected && frameCounter / 2 % 2 == 0)
		{
			//blinking outline around the selected panel
			screenGraphics.setColor(16756224);
			screenGraphics.drawLine(0, y, 240, y);
			screenGraphics.drawLine(0, y, 0, y + height - 3);
			screenGraphics.drawLine(1, y + height - 2, 1, y + height);
			screenGraphics.drawLine(2, y + height + 1, 2, y + height + 1);
			screenGraphics.drawLine(3, y + height + 2, 3, y + height + 2);
			screenGraphics.drawLine(4, y + height + 3, 4, y + height + 3);
			screenGraphics.drawLine(5, y + height + 4, 7, y + height + 4);
			screenGraphics.drawLine(8, y + height + 5, 240, y + height + 5);
		}
		if(total >= 0)
		{
			fontRenderer.drawString(screenGraphics, "^6$" + formatNumber(total, false), 85, y + 4, 24);
		}
		if(text != null)
		{
			short[] lines = fontRenderer.wrapText(text, 215, 0);
			int textHeight = fontRenderer.countLines(text, lines) * fontRenderer.getLineHeight() + 10;
			fillBox(15, y + height + 8, 210, textHeight - 2, 16777215);
			drawPanel(screenGraphics, 10, y + height + 8, 210, textHeight - 12);
			if((cancelMask & flags) != 0)
				audioSlider.paintFrame(screenGraphics, 8, 38, y + height + 8, 0);
			else
				audioSlider.paintFrame(screenGraphics, 4, 38, y + height + 8 + 1, 2);
			drawWrappedText(screenGraphics, fontRenderer, text, lines, 15, y + height + 8 + 4, 4, !text.equals(bannerText), false);
			highlightIndex = -1;
		}
	}

	private static void resetSelection()
	{
		for(int i = 0; i < 3; i++)
		{
			recordIds[i] = -1;
		}
		setAnim(menuPalette, 0);
		setAnim(downArrowFrames, 1);
		setAnim(mpPalette, 0);
	}

}
