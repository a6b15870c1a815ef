/**
 * Draws two five-entry score tables, campaign and quick, plus a bar chart ranking the entries of
 * whichever table is selected, and turns key presses on these screens into state changes. The
 * static names and scores arrays alias one of the two tables; showTable and
 * SaveManager.transferRecord repoint them, and insertScore, drawScores and drawRankingScreen work
 * on whatever they alias. Each draw call builds the static layout through backBuffer only while
 * redrawCount is positive, then draws backgroundImage and adds the moving parts. The enter methods
 * must run first, since they set redrawCount and load the menuBackground both draw methods paint.
 */
public final class HighScoreScreen extends GameCanvas {
    /**
     * Ascending band boundaries; getScoreLevel divides by the gap between neighbours, so no two
     * neighbouring values may be equal.
     */
    private static int[] thresholds = {0, 5000, 10000, 15000, 150000};

    // Pixel height of each score band on the ranking chart
    private static int[] bandHeights = {196 / (thresholds.length - 1 + 4), 196 / (thresholds.length - 1 + 4), 196 / (thresholds.length - 1 + 4),
                                   392 / (thresholds.length - 1 + 4)};

    // High score tables, five entries each
    static String[] campaignNames = {"NON", "NON", "NON", "NON", "NON"};
    static int[] campaignScores = {0, 0, 0, 0, 0};
    static String[] quickNames = {"NON", "NON", "NON", "NON", "NON"};
    static int[] quickScores = {0, 0, 0, 0, 0};

    // Holds the currently selected table's names and scores
    static String[] names;
    static int[] scores;

    static BarRenderer bars = null;
    /**
     * Drawn height of each bar in pixels; it keeps its value between frames, which is what lets
     * the bars grow over several frames.
     */
    static int[] barLevels = new int[5];

    private static boolean showingCampaign;

    /**
     * Sorting first puts the lowest score at the last index, so one comparison decides entry, and
     * a score equal to the lowest is dropped. Example: scores 900, 500, 300, 200, 100 and a new
     * 250 replace the 100, and the second sort moves 250 to index 3.
     */
    static void insertScore(String name, int score) {
        sortScores(names, scores, 0, scores.length - 1);
        if (scores[scores.length - 1] < score) {
            scores[scores.length - 1] = score;
            names[scores.length - 1] = name;
            sortScores(names, scores, 0, scores.length - 1);
        }
    }

    static void enterScoresScreen() {
        // The menu banner is loaded only while it is null; if loading throws, it stays null.
        if (menuBackground == null) {
            try {
                menuBackground = loadMainMenu();
            } catch (Exception e) {
            }
        }

        redrawCount = 1;
    }

    static void handleScoresInput() {
        if (isKeyPressed(12368)) {
            clearKeyState();
            // The old state gets code 3 before its stateStack slot is overwritten and the new one
            // code 0 after; swapping these steps would send 3 to the new state. Every transition
            // in this class follows this order.
            handleState(stateStack[stateIndex], 3);
            stateStack[stateIndex] = 20;
            handleState(20, 0);
        } else if (isKeyPressed(131072)) {
            // Outside campaign mode the key always leads to state 5, and only this path also
            // releases resources and plays sound 0.
            if (!campaignMode) {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 5;
                handleState(5, 0);

                releaseResources();
                playSound(0);

                return;
            }

            // The destination state depends on the save flag and on how maxUnlockedLevel compares with
            // currentLevel; the checks are tried in this order.
            if (goalReached && maxUnlockedLevel >= 10 && currentLevel == 10) {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 15;
                handleState(15, 0);
            } else if (goalReached && (maxUnlockedLevel >= 10 || currentLevel < maxUnlockedLevel)) {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 16;
                handleState(16, 0);
            } else if (goalReached) {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 13;
                handleState(13, 0);
            } else {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 14;
                handleState(14, 0);
            }
        }
    }

    /**
     * Touch areas 0 and 1 use the same positions as arrow frames 14 and 15 in the draw methods:
     * the left arrow ends at x 45, the right starts at 195, both centred in the 15-pixel strip
     * from y 24. A 9-pixel-high arrow gets y = 24 + 3 + 1 = 28.
     */
    static void addArrowButtons() {
        int arrowHeight = iconSprites.getHeight(14);
        int arrowWidth = iconSprites.getWidth(14);

        clearButtons();

        addButton(45 - arrowWidth, 24 + (15 - arrowHeight) / 2 + 1, arrowWidth, arrowHeight, 0);
        addButton(195, 24 + (15 - arrowHeight) / 2 + 1, arrowWidth, arrowHeight, 1);
    }

    static void showScores() {
        drawScores(101);

        drawMessages(42, -1);
    }

    private static void drawScores(int titleIndex) {
        // The back buffer is rebuilt only while redrawCount is positive; every frame still copies
        // backgroundImage to the screen.
        if (redrawCount > 0) {
            // Pointing screenGraphics at backBuffer sends the helper draw calls there; it must be
            // restored at the end of the block, or later frames would draw off-screen too.
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;

            menuBackground.setPalette(1);
            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);

            drawBorderBox(screenGraphics, 24, 4, 192, 236, 0);

            int arrowHeight = iconSprites.getHeight(14);
            int arrowWidth = iconSprites.getWidth(14);

            fillBackground(screenGraphics, 48, 24, 144, 15, 0);
            iconSprites.paintFrame(screenGraphics, 14, 45 - arrowWidth, 24 + (15 - arrowHeight) / 2 + 1, 0);
            iconSprites.paintFrame(screenGraphics, 15, 195, 24 + (15 - arrowHeight) / 2 + 1, 0);

            bars.paintFrame(screenGraphics, 0, 120, 68, 0);

            titleFont.setPalette(2);
            titleFont.drawText(screenGraphics, menuTexts[titleIndex], 120, 32, 3);

            // Rows are 26 pixels high from y 86 with text 13 below each row top, and even rows get
            // the lighter grey; row 2, for example, spans y 138 to 164 with text at 151.
            for (int i = 0; i < names.length; i++) {
                if (0 == i % 2) {
                    screenGraphics.setColor(0x343434);
                } else {
                    screenGraphics.setColor(0x000000);
                }

                screenGraphics.fillRect(34, 86 + i * 26, 172, 26);

                titleFont.setPalette(9);
                titleFont.drawText(screenGraphics, (i + 1) + ". ", 43, 86 + i * 26 + 13, 6);
                titleFont.drawText(screenGraphics, names[i], 55, 86 + i * 26 + 13, 6);

                titleFont.setPalette(2);
                titleFont.drawText(screenGraphics, formatMoney(scores[i], true), 197, 86 + i * 26 + 13, 10);
            }

            screenGraphics = savedGraphics;
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 0);

        // Counts down on every call, so after an enter method sets 1 the layout is built once and
        // the count then drops below zero until something sets it positive again.
        redrawCount--;
    }

    static void toggleTable() {
        if (isKeyPressed(12368)) {
            // A rebuild is needed because the names, scores and title exist only in the back
            // buffer layout.
            showingCampaign = !showingCampaign;
            redrawCount = 1;
        } else if (isKeyPressed(262144)) {
            clearKeyState();
            handleState(stateStack[stateIndex], 3);
            stateStack[stateIndex] = 5;
            handleState(5, 0);
        }
    }

    static void showTable() {
        int titleIndex;

        if (showingCampaign) {
            titleIndex = 2;
            names = campaignNames;
            scores = campaignScores;
        } else {
            titleIndex = 3;
            names = quickNames;
            scores = quickScores;
        }

        drawScores(titleIndex);

        drawMessages(-1, 46);
    }

    static void enterRankingScreen() {
        if (menuBackground == null) {
            try {
                menuBackground = loadMainMenu();
            } catch (Exception e) {
            }
        }

        redrawCount = 1;
    }

    /**
     * Same routing as handleScoresInput, except that the first key leads to state 19 and the
     * second branch also accepts key value 196640.
     */
    static void handleRankingInput() {
        if (isKeyPressed(12368)) {
            clearKeyState();
            handleState(stateStack[stateIndex], 3);
            stateStack[stateIndex] = 19;
            handleState(19, 0);
        } else if (isKeyPressed(131072) || isKeyPressed(196640)) {
            if (!campaignMode) {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 5;
                handleState(5, 0);

                releaseResources();
                playSound(0);

                return;
            }

            if (goalReached && maxUnlockedLevel >= 10 && currentLevel == 10) {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 15;
                handleState(15, 0);
            } else if (goalReached && (maxUnlockedLevel >= 10 || currentLevel < maxUnlockedLevel)) {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 16;
                handleState(16, 0);
            } else if (goalReached) {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 13;
                handleState(13, 0);
            } else {
                clearKeyState();
                handleState(stateStack[stateIndex], 3);
                stateStack[stateIndex] = 14;
                handleState(14, 0);
            }
        }
    }

    static void drawRankingScreen() {
        if (redrawCount > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;

            menuBackground.setPalette(1);
            menuBackground.paintFrame(screenGraphics, 0, 120, 130, 0);

            drawBorderBox(screenGraphics, 5, 4, 230, 236, 0);

            int arrowHeight = iconSprites.getHeight(14);
            int arrowWidth = iconSprites.getWidth(14);

            fillBackground(screenGraphics, 48, 24, 144, 15, 0);
            iconSprites.paintFrame(screenGraphics, 14, 45 - arrowWidth, 24 + (15 - arrowHeight) / 2 + 1, 0);
            iconSprites.paintFrame(screenGraphics, 15, 195, 24 + (15 - arrowHeight) / 2 + 1, 0);

            bars.paintFrame(screenGraphics, 0, 120, 68, 0);

            titleFont.setPalette(2);
            titleFont.drawText(screenGraphics, menuTexts[102], 120, 32, 3);

            screenGraphics.setColor(0x343434);
            screenGraphics.fillRect(48, 100, 170, 136);

            // Four grid lines spaced 136 / 4 = 34 pixels apart, at y 100, 134, 168 and 202, evenly
            // spaced although bandHeights are not.
            for (int i = 0; i < thresholds.length - 1; i++) {
                screenGraphics.setColor(0x3D3D3D);
                screenGraphics.fillRect(48, 100 + i * (136 / (thresholds.length - 1)), 170, 6);
            }

            screenGraphics.setColor(0xFFC64A);
            screenGraphics.drawRect(48, 100, 170, 136);

            // Each label moves up by the height of the band below it: with bandHeights 24, 24, 24
            // and 49 the five labels sit at y 236, 212, 188, 164 and 115.
            int startY = 236;
            for (int i = 0; i < thresholds.length; i++) {
                if (i > 0) {
                    startY -= bandHeights[i - 1];
                }

                moneyFont.drawText(screenGraphics, formatMoney(thresholds[i], false), 46, startY, 40);
            }

            screenGraphics = savedGraphics;
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 0);

        redrawCount--;

        final int barWidth = bars.getWidth(1);
        int barHeight;
        int barBottom = 235;

        titleFont.setPalette(9);

        int startX;
        for (int i = 0; i < names.length; i++) {
            // Bars are barWidth wide with 11-pixel gaps starting from the chart edge at 48: with
            // barWidth 20, bar 0 starts at x 59 and bar 1 at 90.
            startX = 48 + (i + 1) * 11 + i * barWidth;
            bars.setPalette(i);
            barHeight = getScoreLevel(scores[i]);

            // bars grow by two pixels per frame until they reach their height
            barLevels[i] += 2;
            if (barLevels[i] > barHeight) {
                barLevels[i] = barHeight;
            }

            // Frame 1 is painted once per pixel row from barBottom - 1 upward, so a bar is exactly
            // barLevels[i] rows tall and a level of 0 paints nothing.
            for (int j = 1; j <= barLevels[i]; j++) {
                bars.paintFrame(screenGraphics, 1, startX, barBottom - j, 0);
            }

            barHeight = barLevels[i];

            moneyFont.drawText(screenGraphics, formatMoney(scores[i], false), startX + barWidth / 2, 236 - barHeight - 2, 33);
        }

        drawMessages(42, -1);
    }

    // Maps a score onto the chart height using the threshold bands
    private static int getScoreLevel(int score) {
        // The first loop stops at the first threshold not below the score; full bands beneath it
        // are summed and the rest is scaled linearly into its band. Example: 7500 stops at band 2,
        // adds bandHeights[0] = 24, then 2500 * 24 / 5000 = 12, giving 36. A score of 0 or less
        // returns 0.
        int level = 0;
        int band;

        for (band = 0; band < thresholds.length && score > thresholds[band]; band++) {
        }

        if (band >= bandHeights.length) {
            band = bandHeights.length;
        }

        for (int k = 1; k < band; k++) {
            level += bandHeights[k - 1];
        }

        if (band > 0) {
            level += (score - thresholds[band - 1]) * bandHeights[band - 1] / (thresholds[band] - thresholds[band - 1]);
        }

        return level;
    }

    // Sorts both arrays by descending score
    private static void sortScores(String[] names, int[] scores, int min, int max) {
        // Insertion sort that swaps each name with its score; it only swaps when the left score is
        // strictly smaller, so equal scores keep their order.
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
