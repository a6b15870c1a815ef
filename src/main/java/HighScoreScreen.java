public final class HighScoreScreen extends GameCanvas {
    private static int[] thresholds = {0, 5000, 10000, 15000, 150000};

    // Pixel height of each score band on the ranking chart
    private static int[] barHeights = {196 / (thresholds.length - 1 + 4), 196 / (thresholds.length - 1 + 4), 196 / (thresholds.length - 1 + 4),
                                   392 / (thresholds.length - 1 + 4)};

    // High score tables, five entries each
    static String[] normalNames = {"NON", "NON", "NON", "NON", "NON"};
    static int[] normalScores = {0, 0, 0, 0, 0};
    static String[] altNames = {"NON", "NON", "NON", "NON", "NON"};
    static int[] altScores = {0, 0, 0, 0, 0};

    // Holds the currently selected table's names and scores
    static String[] names;
    static int[] scores;

    static BarRenderer bars = null;
    static int[] barLevels = new int[5];

    private static boolean showingAlt;

    /**
     * A new score replaces the lowest entry only if strictly greater, so a tie with the last place
     * does not enter the table.
     */
    static void insertScore(String name, int score) {
        // Sorting first puts the lowest score in the last slot before comparing.
        sortScores(names, scores, 0, scores.length - 1);
        if (scores[scores.length - 1] < score) {
            scores[scores.length - 1] = score;
            names[scores.length - 1] = name;
            sortScores(names, scores, 0, scores.length - 1);
        }
    }

    static void initStore() {
        // The image bank is loaded only once; if loading throws, it stays null.
        if (imageBank == null) {
            try {
                imageBank = loadImageBank();
            } catch (Exception e) {
            }
        }

        // Forces the back buffer to be recomposed on the next draw.
        redrawCount = 1;
    }

    static void handleInput() {
        if (isKeyPressed(12368)) {
            resetSelection();
            switchState(states[stateIndex], 3);
            states[stateIndex] = 20;
            switchState(20, 0);
        } else if (isKeyPressed(131072)) {
            if (!hasSave) {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 5;
                switchState(5, 0);

                commitSelection();
                setSelection(0);

                return;
            }

            // The destination state depends on the save flag and on how ownedCount compares with
            // requiredCount; the checks are tried in this order.
            if (hasItems && ownedCount >= 10 && requiredCount == 10) {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 15;
                switchState(15, 0);
            } else if (hasItems && (ownedCount >= 10 || requiredCount < ownedCount)) {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 16;
                switchState(16, 0);
            } else if (hasItems) {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 13;
                switchState(13, 0);
            } else {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 14;
                switchState(14, 0);
            }
        }
    }

    static void drawButtons() {
        int fontHeight = fontRenderer.getHeight(14);
        int fontWidth = fontRenderer.getWidth(14);

        beginFrame();

        // Button boxes line up with the arrow glyphs drawn by drawScores, centred vertically in
        // the 15-pixel title strip.
        drawBox(45 - fontWidth, 24 + (15 - fontHeight) / 2 + 1, fontWidth, fontHeight, 0);
        drawBox(195, 24 + (15 - fontHeight) / 2 + 1, fontWidth, fontHeight, 1);
    }

    static void showScores() {
        drawScores(101);

        queueAction(42, -1);
    }

    private static void drawScores(int titleIndex) {
        // The back buffer is rebuilt only while redrawCount is positive; every frame still copies
        // the background image to the screen.
        if (redrawCount > 0) {
            savedGraphics = activeGraphics;
            activeGraphics = backBuffer;

            imageBank.setStyle(1);
            imageBank.drawPanel(activeGraphics, 0, 120, 130, 0);

            drawBorder(activeGraphics, 24, 4, 192, 236, 0);

            int fontHeight = fontRenderer.getHeight(14);
            int fontWidth = fontRenderer.getWidth(14);

            fillArea(activeGraphics, 48, 24, 144, 15, 0);
            fontRenderer.drawGlyph(activeGraphics, 14, 45 - fontWidth, 24 + (15 - fontHeight) / 2 + 1, 0);
            fontRenderer.drawGlyph(activeGraphics, 15, 195, 24 + (15 - fontHeight) / 2 + 1, 0);

            bars.drawBar(activeGraphics, 0, 120, 68, 0);

            smallFont.setSize(2);
            smallFont.drawText(activeGraphics, titles[titleIndex], 120, 32, 3);

            // Rows are 26 pixels tall from y = 86, with alternating fills; text sits at the row
            // centre, 13 pixels down.
            for (int i = 0; i < names.length; i++) {
                if (0 == i % 2) {
                    activeGraphics.setColor(0x343434);
                } else {
                    activeGraphics.setColor(0x000000);
                }

                activeGraphics.fillRect(34, 86 + i * 26, 172, 26);

                smallFont.setSize(9);
                smallFont.drawText(activeGraphics, (i + 1) + ". ", 43, 86 + i * 26 + 13, 6);
                smallFont.drawText(activeGraphics, names[i], 55, 86 + i * 26 + 13, 6);

                smallFont.setSize(2);
                smallFont.drawText(activeGraphics, formatScore(scores[i], true), 197, 86 + i * 26 + 13, 10);
            }

            // Drawing goes back to the graphics context that was active before the back buffer was
            // composed.
            activeGraphics = savedGraphics;
        }

        activeGraphics.drawImage(background, 0, 0, 0);

        redrawCount--;
    }

    static void toggleTable() {
        if (isKeyPressed(12368)) {
            // Flips the table, and the redraw makes the next frame recompose with the other table.
            showingAlt = !showingAlt;
            redrawCount = 1;
        } else if (isKeyPressed(262144)) {
            resetSelection();
            switchState(states[stateIndex], 3);
            states[stateIndex] = 5;
            switchState(5, 0);
        }
    }

    static void showTable() {
        int titleIndex;

        // Picks the names and scores arrays and the title that the next drawScores call renders.
        if (showingAlt) {
            titleIndex = 2;
            names = normalNames;
            scores = normalScores;
        } else {
            titleIndex = 3;
            names = altNames;
            scores = altScores;
        }

        drawScores(titleIndex);

        queueAction(-1, 46);
    }

    static void restoreStore() {
        if (imageBank == null) {
            try {
                imageBank = loadImageBank();
            } catch (Exception e) {
            }
        }

        redrawCount = 1;
    }

    static void handleNavKeys() {
        if (isKeyPressed(12368)) {
            resetSelection();
            switchState(states[stateIndex], 3);
            states[stateIndex] = 19;
            switchState(19, 0);
        } else if (isKeyPressed(131072) || isKeyPressed(196640)) {
            if (!hasSave) {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 5;
                switchState(5, 0);

                commitSelection();
                setSelection(0);

                return;
            }

            if (hasItems && ownedCount >= 10 && requiredCount == 10) {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 15;
                switchState(15, 0);
            } else if (hasItems && (ownedCount >= 10 || requiredCount < ownedCount)) {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 16;
                switchState(16, 0);
            } else if (hasItems) {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 13;
                switchState(13, 0);
            } else {
                resetSelection();
                switchState(states[stateIndex], 3);
                states[stateIndex] = 14;
                switchState(14, 0);
            }
        }
    }

    static void drawRankingScreen() {
        if (redrawCount > 0) {
            savedGraphics = activeGraphics;
            activeGraphics = backBuffer;

            imageBank.setStyle(1);
            imageBank.drawPanel(activeGraphics, 0, 120, 130, 0);

            drawBorder(activeGraphics, 5, 4, 230, 236, 0);

            int fontHeight = fontRenderer.getHeight(14);
            int fontWidth = fontRenderer.getWidth(14);

            fillArea(activeGraphics, 48, 24, 144, 15, 0);
            fontRenderer.drawGlyph(activeGraphics, 14, 45 - fontWidth, 24 + (15 - fontHeight) / 2 + 1, 0);
            fontRenderer.drawGlyph(activeGraphics, 15, 195, 24 + (15 - fontHeight) / 2 + 1, 0);

            bars.drawBar(activeGraphics, 0, 120, 68, 0);

            smallFont.setSize(2);
            smallFont.drawText(activeGraphics, titles[102], 120, 32, 3);

            activeGraphics.setColor(0x343434);
            activeGraphics.fillRect(48, 100, 170, 136);

            // Grid lines are spaced 136 / 4 = 34 pixels apart.
            for (int i = 0; i < thresholds.length - 1; i++) {
                activeGraphics.setColor(0x3D3D3D);
                activeGraphics.fillRect(48, 100 + i * (136 / (thresholds.length - 1)), 170, 6);
            }

            activeGraphics.setColor(0xFFC64A);
            activeGraphics.drawRect(48, 100, 170, 136);

            int startY = 236;
            // Threshold labels climb from y = 236 by the band heights: 236, 212, 188, 164, 115.
            for (int i = 0; i < thresholds.length; i++) {
                if (i > 0) {
                    startY -= barHeights[i - 1];
                }

                largeFont.drawText(activeGraphics, formatScore(thresholds[i], false), 46, startY, 40);
            }

            activeGraphics = savedGraphics;
        }

        activeGraphics.drawImage(background, 0, 0, 0);

        redrawCount--;

        final int barWidth = bars.getSlotWidth(1);
        int barHeight;
        int barBottom = 235;

        smallFont.setSize(9);

        int startX;
        for (int i = 0; i < names.length; i++) {
            // Bars start 11 pixels apart from x = 48, each one slot wide: bar i starts at 48 +
            // 11(i + 1) + i * barWidth.
            startX = 48 + (i + 1) * 11 + i * barWidth;
            bars.setStyle(i);
            barHeight = getScoreLevel(scores[i]);

            // bars grow by two pixels per frame until they reach their height
            barLevels[i] += 2;
            if (barLevels[i] > barHeight) {
                barLevels[i] = barHeight;
            }

            // A bar is built from one-pixel rows stacked upward from y = 235.
            for (int j = 1; j <= barLevels[i]; j++) {
                bars.drawBar(activeGraphics, 1, startX, barBottom - j, 0);
            }

            barHeight = barLevels[i];

            // The score label follows the growing top of the bar, 2 pixels above it.
            largeFont.drawText(activeGraphics, formatScore(scores[i], false), startX + barWidth / 2, 236 - barHeight - 2, 33);
        }

        queueAction(42, -1);
    }

    // Maps a score onto the chart height using the threshold bands
    private static int getScoreLevel(int score) {
        int level = 0;
        int band;

        // Finds the first threshold the score does not exceed; a score of 0 gives band 0 and level
        // 0.
        for (band = 0; band < thresholds.length && score > thresholds[band]; band++) {
        }

        // Clamps so the band never indexes past the last band height.
        if (band >= barHeights.length) {
            band = barHeights.length;
        }

        // Adds the full heights of every band below the score's band.
        for (int k = 1; k < band; k++) {
            level += barHeights[k - 1];
        }

        // Adds a linear share of the current band. For example, 7500 gives band 2, so 24 + (7500 -
        // 5000) * 24 / 5000 = 36.
        if (band > 0) {
            level += (score - thresholds[band - 1]) * barHeights[band - 1] / (thresholds[band] - thresholds[band - 1]);
        }

        return level;
    }

    // Sorts both arrays by descending score
    private static void sortScores(String[] names, int[] scores, int min, int max) {
        // Insertion sort over indices 0 to max; strict comparison keeps equal scores in their
        // existing order. The names move with their scores.
        for (int i = 0; i <= max; i++) {
            for (int j = i; j > 0 && scores[j - 1] < scores[j]; j--) {
                int score = scores[j];
                scores[j] = scores[j - 1];
                scores[j - 1] = score;

                String name = names[j];
                names[j] = names[j - 1];
                names[j - 1] = name;
            }
        }
    }
}
