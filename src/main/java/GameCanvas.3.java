import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
	private static boolean pendingFlag = false;
	private static int[] cliffLayout = new int[8];
	private static long lastTickTime;
	private static long frameStartTime;
	private static BarRenderer currentMenu;
	private static int hitCount2;
	private static int reelSpin;
	private static int[][] levelLayouts = new int[][]{{26, 27, 28, 29, 17, 20, 30, 31, 32, 33, 5, 11, 6, 6, 0, 0, 0, 0}, {12, 13, 14, 15, 17, 20, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 11573077}};
	public static Graphics screenGraphics = null;
	private static boolean stateFlag = false;
	public static Graphics backBuffer;
	public static Graphics savedGraphics;

	private static byte[] bufA;
	private static byte[] bufB;
	private static byte[] cursorSlot2 = new byte[4];
	public static int chosenActor = 0;
	public static byte battleMode = 1;

	private static int boxX = 0;
	private static int boxY = 0;
	private static int boxWidth = 0;

	private static int defaultState = 0;
	private static String titleText = "";
	private static String mapName = "";
	private static String hintText = "";
	private static String footerText = "";
	private static int stackTop = 0;

	public static BarRenderer fontRenderer = null;
	private static BarRenderer cursorSet = null;
	public static BarRenderer iconSprites = null;
	private static BarRenderer digitRenderer = null;
	public static BarRenderer bodyFont = null;
	static BarRenderer backgroundWidget = null;
	private static BarRenderer badgeSprites = null;
	private static BarRenderer arenaScreen = null;
	private static BarRenderer choiceSprites = null;
	private static BarRenderer chatScreen = null;
	public static SpriteFrame[] characters = null;

	// Animation cursor: animation, frame, tick within the frame, finished flag.
	static byte[] newCursor() {
		return new byte[4];
	}

	private static void resetCursor(byte[] cursor) {
		cursor[1] = 0;
		cursor[2] = 0;
		cursor[3] = 0;
	}

	static void setFirstSlot(byte[] cursor, int value) {
		cursor[0] = (byte) value;
		cursor[1] = 0;
		cursor[2] = 0;
		cursor[3] = 0;
	}

	static boolean isDone(byte[] cursor) {
		return cursor[3] != 0;
	}

	static void advanceCursor(BarRenderer set, byte[] cursor) {
		advanceCursor(set, cursor, false);
	}

	/**
	 * Steps the cursor one tick. The frame index moves on once the tick count reaches
	 * set.frameDuration(group, item). Past the last frame it either wraps to 0 (loop) or stays on
	 * the last frame. The done flag is cleared on every call, so it reads true only on the call
	 * that ran past the end.
	 */
	static void advanceCursor(BarRenderer set, byte[] cursor, boolean loop) {
		// Slots are stored as bytes and masked to 0..255, so animation and frame indices above 255
		// cannot be held.
		int group = cursor[0] & 0xFF;
		int item = cursor[1] & 0xFF;
		int frame = cursor[2] & 0xFF;
		int groupCount = set.animationLength(group);
		int frameCount = set.frameDuration(group, item);

		cursor[3] = 0;
		++frame;

		if (frame >= frameCount) {
			frame = 0;
			++item;
			if (item >= groupCount) {
				item = loop ? 0 : item - 1;
				cursor[3] = 1;
			}
		}

		cursor[0] = (byte) group;
		cursor[1] = (byte) item;
		cursor[2] = (byte) frame;
	}

	private static void drawSlotShifted(Graphics graphics, BarRenderer set, byte[] cursor, int x, int y, int unused, int groupOffset) {
		set.drawAnimationFrame(graphics, groupOffset + (cursor[0] & 0xFF), cursor[1] & 0xFF, x, y, 0);
	}

	static void drawSlot(Graphics graphics, BarRenderer set, byte[] cursor, int x, int y, int transform) {
		set.drawAnimationFrame(graphics, (cursor[0] & 0xFF), (cursor[1] & 0xFF), x, y, transform);
	}

	private static String expandTemplate(int index) {
		String template = menuLabels[index];
		// A '}' is turned into '$' first, so "##}" is expanded as the "##$" amount token.
		template = template.replace('}', '$');
		int tokenPos = template.indexOf("##");

		try {
			// Each pass replaces the first "##X" token and rescans from the start. An unknown code
			// becomes an empty string. A "##" at the very end makes charAt throw, which ends the
			// loop and returns the text expanded so far.
			while (tokenPos != -1) {
				StringBuffer buffer = new StringBuffer().append(template.substring(0, template.indexOf(markerKey(template, tokenPos))));
				String key = markerKey(template, tokenPos);
				String replacement = "";

				if (key.equals("##E")) {
					replacement = characters[chosenActor].label;
				} else if (key.equals("##?")) {
					replacement = characters[3].label;
				} else if (key.equals("##%")) {
					replacement = mapName;
				} else if (key.equals("##!")) {
					replacement = hintText;
				} else if (key.equals("##+")) {
					replacement = footerText;
				} else if (key.equals("##&")) {
					replacement = titleText;
				} else if (key.equals("##$")) {
					// An amount of -2 prints the fixed label in place of a grouped dollar figure;
					// the same applies to boxY and boxWidth.
					replacement = boxX == -2 ? "^8A KILLER^0" : "$" + formatGrouped(boxX);
				} else if (key.equals("##(")) {
					replacement = boxY == -2 ? "^8A KILLER^0" : "$" + formatGrouped(boxY);
				} else if (key.equals("##@")) {
					replacement = boxWidth == -2 ? "^8A KILLER^0" : "$" + formatGrouped(boxWidth);
				}

				buffer.append(replacement);
				buffer.append(template.substring(template.indexOf(markerKey(template, tokenPos)) + 3));
				template = buffer.toString();
				tokenPos = template.indexOf("##");
			}
		} catch (Exception ignored) {}

		return template;
	}

	/**
	 * Always yields "##" plus the character two places after pos; the listed cases give the same
	 * result as the default.
	 */
	private static String markerKey(String text, int pos) {
		char code = text.charAt(pos + 2);

		switch (code) {
			default -> {
				return "##" + code;
			}
			case '!' -> {
				return "##!";
			}
			case '#' -> {
				return "###";
			}
			case '$' -> {
				return "##$";
			}
			case '%' -> {
				return "##%";
			}
			case '&' -> {
				return "##&";
			}
			case '(' -> {
				return "##(";
			}
			case '*' -> {
				return "##*";
			}
			case '+' -> {
				return "##+";
			}
			case '/' -> {
				return "##/";
			}
			case '?' -> {
				return "##?";
			}
			case '@' -> {
				return "##@";
			}
		}
	}

	private static String formatGrouped(int value) {
		String separator = null;
		String s = String.valueOf(value);
		int length = s.length();
		// groups is the number of separators, e.g. 7 digits give 2 and 6 digits give 1.
		int groups = length / 3 + (length % 3 == 0 ? -1 : 0);

		if (length % 3 >= 0) {
			// Commas are inserted from the right, and length grows by one after each. With
			// 1234567, the first pass cuts at 4 to give "1234,567", and the second cuts at 8-1-6 =
			// 1 to give "1,234,567".
			for (int group = 0; group < groups; ++group) {
				s = new StringBuffer()
						.append(s.substring(0, length - group - (group + 1) * 3))
						.append(",")
						.append(s.substring(length - group - (group + 1) * 3, length))
						.toString();
				++length;
			}
		}

		return s;
	}

	private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, y + 7 + 4, 16, h - 14 + 4);
		graphics.fillRect(x + w - 1, y + 7 + 4, 16, h - 14 + 4);

		graphics.setColor(0);
		graphics.fillRect(x + 7 + 8, y, w - 14, 1);
		graphics.fillRect(x + 7 + 8, y + h + 1 + 9, w - 14, 1);
		graphics.fillRect(x, y + 7 + 4, 1, h - 14 + 4);
		graphics.fillRect(x + w - 1 + 15, y + 7 + 4, 1, h - 14 + 4);

		badgeSprites.setPalette(0);
		// The corners are painted on screenGraphics, not on the graphics argument.
		badgeSprites.paintFrame(screenGraphics, 0, x, y, 0);
		badgeSprites.paintFrame(screenGraphics, 1, x + w, y, 0);
		badgeSprites.paintFrame(screenGraphics, 2, x, y + h, 0);
		badgeSprites.paintFrame(screenGraphics, 3, x + w, y + h, 0);
	}

	private static void drawRankBadge(Graphics graphics, int label, int x, int extra, int state) {
		// A negative state skips the badge and paints only a single frame from digitRenderer.
		if (state > -1) {
			graphics.setColor(16777215);
			graphics.fillRect(x + 15, 126, 24, 18);
			if (state == 0 || state == -1) {
				badgeSprites.setPalette(0);
				graphics.setColor(0);
			} else if (state == 1) {
				badgeSprites.setPalette(1);
				graphics.setColor(505607);
			} else {
				badgeSprites.setPalette(2);
				graphics.setColor(16751616);
			}

			graphics.fillRect(x + 7 + 8, 125, 16, 1);
			graphics.fillRect(x + 7 + 8, 144, 16, 1);
			graphics.fillRect(x, 136, 1, -1);
			graphics.fillRect(x + 30 - 1 + 15, 136, 1, -1);

			badgeSprites.paintFrame(screenGraphics, 0, x, 125, 0);
			badgeSprites.paintFrame(screenGraphics, 1, x + 30, 125, 0);
			badgeSprites.paintFrame(screenGraphics, 2, x, 134, 0);
			badgeSprites.paintFrame(screenGraphics, 3, x + 30, 134, 0);
			// The bottom tab frame (6 or 7) depends on the layout value at stackTop.
			if (cliffLayout[stackTop] == 13) {
				badgeSprites.paintFrame(screenGraphics, 6, x + 5, 144, 0);
			} else {
				badgeSprites.paintFrame(screenGraphics, 7, x + 5, 144, 0);
			}

			// A negative label shows the fixed "Killer" text; otherwise label indexes
			// GameData.amounts.
			if (label < 0) {
				fontRenderer.setPalette(11);
				fontRenderer.drawString(screenGraphics, "Killer", x + 30 - 9, 129, 1);
			} else {
				backgroundWidget.drawString(screenGraphics, lookupLabel((byte) label), x + 30 - 9, 129, 1);
			}
		} else {
			digitRenderer.paintFrame(screenGraphics, 10, x + 15, 135, 0);
		}
	}

	private static void fillRect(int x, int y, int w, int h, int color) {
		screenGraphics.setColor(color);
		screenGraphics.fillRect(x, y, w, h);
	}

	/**
	 * Fills the box with one tile frame, clipped to the box, and restores the caller's clip
	 * afterwards. Colour 0 selects palette 0, white selects palette 1, and any other colour
	 * selects palette 2.
	 */
	private static void drawTiledBackground(Graphics graphics, int x, int y, int w, int h, int color) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int frame = 2;

		graphics.setClip(x, y, w, h);
		if (color == 0) {
			frame = 0;
		} else if (color == 16777215) {
			frame = 1;
		}

		currentMenu.setPalette(frame);
		int tileW = currentMenu.frameWidth(0);
		int tileH = currentMenu.frameHeight(0);
		// The +1 covers the partial tile at the right and bottom edges; the clip trims the
		// overflow.
		int cols = w / tileW + 1;
		int rows = h / tileH + 1;
		for (int col = 0; col < cols; ++col) {
			for (int row = 0; row < rows; ++row) {
				currentMenu.paintFrame(graphics, 0, x + col * tileW, y + row * tileH, 0);
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}



	static void drawTab(Graphics graphics, int x, int y, int w, boolean active, boolean flag) {
		drawButton(graphics, x, y, w, 12, active ? 0 : 1);
	}

	/**
	 * menuColors[variant] must hold at least 8 entries. The icon palette alternates between 1 and
	 * 2 by variant parity and is reset to 0 on exit.
	 */
	static void drawButton(Graphics graphics, int x, int y, int w, int h, int variant) {
		iconSprites.setPalette(1 + variant % 2);
		graphics.setColor(menuColors[variant][0]);
		graphics.fillRect(x + 12, y + 2, w - 24 + 1, h - 3);
		graphics.fillRect(x, y + 7, 12, h - 14 + 1);
		graphics.fillRect(x + w - 12, y + 7, 13, h - 14 + 1);

		graphics.setColor(menuColors[variant][1]);
		graphics.drawLine(x + 12, y, x + (w - 12), y);
		graphics.setColor(menuColors[variant][2]);
		graphics.drawLine(x + 12, y + 1, x + (w - 12), y + 1);
		graphics.setColor(menuColors[variant][3]);
		graphics.drawLine(x + 12, y + 2, x + (w - 12), y + 2);
		graphics.setColor(menuColors[variant][5]);
		graphics.drawLine(x + 12, y + h - 1, x + (w - 12), y + h - 1);
		graphics.setColor(menuColors[variant][4]);
		graphics.drawLine(x + 12, y + h, x + (w - 12), y + h);
		graphics.setColor(menuColors[variant][6]);
		graphics.drawLine(x, y + 7, x, y + h - 7);
		graphics.setColor(menuColors[variant][7]);
		graphics.drawLine(x + 1, y + 7, x + 1, y + h - 7);
		graphics.setColor(menuColors[variant][6]);
		graphics.drawLine(x + w, y + 7, x + w, y + h - 7);
		graphics.setColor(menuColors[variant][7]);
		graphics.drawLine(x + w - 1, y + 7, x + w - 1, y + h - 7);

		iconSprites.paintFrame(graphics, 6, x, y, 0);
		iconSprites.paintFrame(graphics, 7, x + w, y, 0);
		iconSprites.paintFrame(graphics, 9, x, y + h, 0);
		iconSprites.paintFrame(graphics, 10, x + w, y + h, 0);
		iconSprites.setPalette(0);
	}

	private static String lookupLabel(byte label) {
		// Only one separator is inserted before the last three digits, e.g. 12500 gives "$12,500".
		return label >= 0 ? formatMoney(GameData.amounts[label], true) : "$";
	}

	public static String formatMoney(int amount, boolean withDollar) {
		String money = null;
		String formatted = null;
		String digits = Integer.toString(amount);

		if (amount >= 1000) {
			String tail = digits.substring(digits.length() - 3, digits.length());  // last 3 digits
			String head = digits.substring(0, digits.length() - 3);                // preceding digits
			formatted = head + "," + tail;
		} else {
			formatted = digits;
		}

		money = formatted;
		if (withDollar) {
			money = "$" + formatted;
		}

		return money;
	}

	private static void drawMenuItems(boolean animated, boolean trackHits) {
		int firstRow = 0;
		int secondRow = 0;
		byte[] items = null;
		byte[] kinds = new byte[]{1, 2, 1, 2, 1};
		int thirdRow = 0;


		arenaScreen.paintFrame(screenGraphics, 4, 120, 255, 0);

		if (battleMode == 1) {
			items = characters[3].frameIds;
			kinds[2] = 2;
			kinds[3] = 1;
		} else if (battleMode == 2) {
			items = characters[3].frameFlags;
		}


		// Icons are 36 px wide and spread evenly over 240 px. With 5 items, gap = (240-180)/5 = 12
		// and the leftover is 0, so startX is 0, plus 5 in battle mode 1.
		int count = items.length;
		int spacing = 240 - count * 36;
		int gap = spacing / count;
		spacing = 240 - (gap * count + count * 36);
		int baseX = 5 * (battleMode == 1 ? 1 : 0);
		int startX = spacing / 2 + baseX;
		int frameIndex = 1;


		if (!trackHits) {
			hitCount2 = 0;
		}

		int drawn = 0;
		int spare = 0;


		int slot = 0;
		for (int index = 0; index < count; ++index) {
			int x = startX + gap * index + index * 36;

			if (kinds[index] == 2) {
				if (bannerTimer == 0) {

					// While bannerTimer is 0, the selector is drawn twice: once on screen and once
					// into backBuffer. screenGraphics is swapped for the second pass because the
					// helpers draw into it, and it must be restored afterwards.
					for (int pass = 0; pass < 2; ++pass) {
						if (pass == 1) {

							savedGraphics = screenGraphics;
							screenGraphics = GameCanvas.backBuffer;
						}

						drawSelector(x, 252, 1);
						// Kind-2 entries take items from index 1 upward, independent of slot.
						drawFramedIcon(2, items[frameIndex], x, 252, false);


						if (pass == 1) {

							screenGraphics = savedGraphics;
						}
					}
				}
				++frameIndex;
			} else {
				if (bannerTimer == 0) {

					for (int pass = 0; pass < 2; ++pass) {
						if (pass == 1) {
							savedGraphics = screenGraphics;
							screenGraphics = GameCanvas.backBuffer;
						}

						drawSelector(x, 240, 1);
						if (pass == 1) {

							screenGraphics = savedGraphics;
						}
					}
				}


				if (!animated) {
					drawFramedIcon(0, items[index], x, 240, false);
				} else {

					// Entries before hitCount2 are drawn finished (2), and the entry at hitCount2
					// is animated (1). That entry advances when its cursor finishes, which is bufA
					// for non-negative items and bufB for negative ones. Both cursors then
					// restart.
					if (trackHits && drawn >= hitCount2) {
						if (drawn == hitCount2) {
							drawFramedIcon(1, items[slot], x, 240, false);

							if (items[slot] > -1 && isDone(bufA) || items[slot] <= -1 && isDone(bufB)) {
								++hitCount2;
								setFirstSlot(bufA, 0);
								setFirstSlot(bufB, 1);
							}
						} else {

							drawFramedIcon(0, items[slot], x, 240, false);
						}


					} else {

						drawFramedIcon(2, items[slot], x, 240, false);
					}

					++drawn;
				}


				// Kind-1 entries read items 0, 3, 6. In battle mode 2 the step after 3 lands on 4.
				slot += 3;
				if (slot >= 6 && battleMode == 2) {
					slot = 4;
				}
			}
		}
	}

	private static void drawTextBox(int x, int y, int w, int h, int style) {
		// The previous palette is restored so the style change stays local to this call.
		h -= 22;

		int previous = chatScreen.getPalette();

		chatScreen.setPalette(style);
		chatScreen.drawAnimationFrame(screenGraphics, x, 0, w, h, 0);
		chatScreen.setPalette(previous);
	}

	private static void drawSelector(int x, int y, int index) {
		y -= 22;

		chatScreen.setPalette(defaultState);

		chatScreen.drawAnimationFrame(screenGraphics, 1, 1, x, y, 0);
	}

	private static BarRenderer bannerSet = null;

	public static int bannerTimer = -1;
	private static String[] menuLabels;
	static String[] labels2;
	static int frameCounter = 0;
	private static boolean firstFrame = true;

	private static boolean drawDialog(Graphics graphics, String text, int mode) {
		// Either key mask toggles between the two choices; the method returns true while the left
		// one is chosen.
		if (isKeyHeld(8256)) {
			firstFrame = !firstFrame;
		} else if (isKeyHeld(4112)) {
			firstFrame = !firstFrame;
		}

		int leftText = 51;
		int rightText = 52;
		int leftIcon = 0;
		int rightIcon = 1;
		int travel = 30;

		if (mode == 1) {
			leftText = 64;
			rightText = 63;
			leftIcon = 2;
			rightIcon = 3;
			travel = 20;
		}

		// Triangle wave over 12 frames: frameCounter/2%6 runs 0..5, giving palettes 0,1,2,3,2,1.
		int bob = 3 - Math.abs(frameCounter / 2 % 6 - 3);
		int y = 100;

		cursorSet.setPalette(0);
		if (bannerTimer == 0) {
			for (int pass = 0; pass < 2; ++pass) {
				if (pass == 1) {
					savedGraphics = graphics;
					graphics = GameCanvas.backBuffer;
				}
				drawBorderBox(graphics, 10, 30, 220, 40, 0);
				fontRenderer.setPalette(7);
				try {
					// Falls back to the platform default encoding if UTF-8 is unavailable.
					fontRenderer.drawWrapped(text.getBytes("UTF-8"), fontRenderer.wrapText(text, 200, 0), 120, 49, 0, -1, 3, false);
				} catch (UnsupportedEncodingException e) {
					fontRenderer.drawWrapped(text.getBytes(), fontRenderer.wrapText(text, 200, 0), 120, 49, 0, -1, 3, false);
				}
				choiceSprites.setPalette(0);
				choiceSprites.paintFrame(graphics, leftIcon, 70, 90, 0);
				cursorSet.drawString(graphics, labels2[leftText], 70, 90, 3);
				choiceSprites.paintFrame(graphics, rightIcon, 170, 90, 0);
				cursorSet.drawString(graphics, labels2[rightText], 170, 90, 3);
				if (pass == 1) {
					graphics = savedGraphics;
				}
			}
		}
		choiceSprites.setPalette(bob);

		int x = 0;
		int item = 0;
		int icon = 0;
		if (firstFrame) {
			x = 70;
			item = leftText;
			icon = leftIcon;
		} else {
			x = 170;
			item = rightText;
			icon = rightIcon;
		}
		choiceSprites.paintFrame(graphics, icon, x, 90, 0);
		cursorSet.drawString(graphics, labels2[item], x, 90, 3);
		advanceCursor(arenaScreen, bufferA, true);
		x = 120 + (firstFrame ? -travel : travel);
		// A reelSpin of 0 means not yet placed, so the marker snaps straight to the target on
		// first use.
		if (reelSpin == 0) {
			reelSpin = x;
		}

		// Slides the marker 25 px per call toward 120 ± travel (90 or 150 in the default mode) and
		// clamps it so it never overshoots. The animation is rewound while it moves.
		if (reelSpin > x) {
			reelSpin -= 25;
			if (reelSpin < x) {
				reelSpin = x;
			}

			resetCursor(bufferA);
		} else if (reelSpin < x) {
			reelSpin += 25;
			if (reelSpin > x) {
				reelSpin = x;
			}

			resetCursor(bufferA);
		}
		drawSlot(graphics, arenaScreen, bufferA, reelSpin, y, 0);
		return firstFrame;
	}

	private static void drawScrollHint(Graphics graphics, int x, int y, int w) {
		advanceCursor(bannerSet, cursorSlot2, true);
		drawSlot(graphics, bannerSet, cursorSlot2, 46, y, 0);
	}

	private static byte[] bufferA = new byte[4];

	static void drawBorderBox(Graphics graphics, int x, int y, int w, int h, int style) {
		drawNineSlice(graphics, x, y, w, h, 0, 0);
	}

	/**
	 * Table row layout: 0..3 are corner frames, 4 and 5 are edge insets, 6..9 are edge frames, 11
	 * is the tile step, 12 and 13 are fill insets, and 16+part is the fill colour.
	 */
	private static void drawNineSlice(Graphics graphics, int x, int y, int w, int h, int set, int part) {
		int cols = 0;
		int rows = 0;


		graphics.setColor(levelLayouts[set][part + 16]);
		graphics.fillRect(x + levelLayouts[set][12], y + levelLayouts[set][13], w - (levelLayouts[set][12] << 1) + 1, h - (levelLayouts[set][13] << 1) + 1);


		// Runs count+1 times, then the last tile is repainted once more after rows is decremented.
		// For w=220 with row 0 (inset 17, step 11), (220-34)/11 = 16.
		for (cols = (w - (levelLayouts[set][4] << 1)) / levelLayouts[set][11]; rows <= cols; ++rows) {
			bodyFont.paintFrame(graphics, levelLayouts[set][7], x + levelLayouts[set][4] + levelLayouts[set][11] * rows, y, 0);
			bodyFont.paintFrame(graphics, levelLayouts[set][9], x + levelLayouts[set][4] + levelLayouts[set][11] * rows, y + h, 0);
		}

		--rows;
		bodyFont.paintFrame(graphics, levelLayouts[set][7], x + levelLayouts[set][4] + levelLayouts[set][11] * rows, y, 0);
		bodyFont.paintFrame(graphics, levelLayouts[set][9], x + levelLayouts[set][4] + levelLayouts[set][11] * rows, y + h, 0);

		for (rows = (h - (levelLayouts[set][5] << 1)) / levelLayouts[set][11], cols = 0; cols <= rows; ++cols) {
			bodyFont.paintFrame(graphics, levelLayouts[set][6], x, y + levelLayouts[set][5] + levelLayouts[set][11] * cols, 0);
			bodyFont.paintFrame(graphics, levelLayouts[set][8], x + w, y + levelLayouts[set][5] + levelLayouts[set][11] * cols, 0);
		}

		--cols;
		bodyFont.paintFrame(graphics, levelLayouts[set][6], x, y + levelLayouts[set][5] + levelLayouts[set][11] * cols, 0);
		bodyFont.paintFrame(graphics, levelLayouts[set][8], x + w, y + levelLayouts[set][5] + levelLayouts[set][11] * cols, 0);

		bodyFont.paintFrame(graphics, levelLayouts[set][0], x, y, 0);
		bodyFont.paintFrame(graphics, levelLayouts[set][1], x + w, y, 0);
		bodyFont.paintFrame(graphics, levelLayouts[set][2], x, y + h, 0);
		bodyFont.paintFrame(graphics, levelLayouts[set][3], x + w, y + h, 0);
	}

	private static void drawCard(Graphics graphics, SpriteFrame frame, int x, int y, boolean flag) {
		// Background and portrait are clipped to the card interior. The clip is then reset on
		// screenGraphics to the full 240x260 area before the border frame is painted.
		graphics.setClip(x + 2, y + 3, 69, 67);
		drawTiledBackground(graphics, x + 2, y + 3, 69, 67, 16777215);
		frame.drawFrame(graphics, x - 12, y, 20, true);
		screenGraphics.setClip(0, 0, 240, 260);
		iconSprites.paintFrame(graphics, 27, x, y, 0);
	}

	static BarRenderer loadMainMenu() {
		Object result = null;
		// The layout is loaded between openLibrary and clearLibrary.
		openLibrary("/s");
		BarRenderer menu = loadAssetLayout(null, false, 0, false, false);
		clearLibrary();
		return menu;
	}
}
