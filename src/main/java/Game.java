/*
 * Runs a block-breaking game on a 128×128 MIDP canvas. A thread started by the constructor
 * repaints about every 50 ms. Each paint turns the key bits gathered by the key callbacks into
 * this frame's press and release edges, then renderState draws the screen for gameState and moves
 * gameState on. The states are loading (10), intro (11, 12), stage map (21), ready (16), play (5),
 * pause (7), level summary (14), bonus results (13), game over (15), dialog (33), rules and
 * credits (17, 18), and save-and-quit (20), which sets -1 and ends the loop. Play keeps positions
 * in 1/256 pixel and holds balls, power-ups and effect objects in static arrays that startLevel
 * rebuilds. saveProgress writes progress, options and high scores as one record in a record store,
 * and loadProgress reads it back in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Game extends GameCanvas implements Runnable {
	static String[] optionText;
	static String[] bannerText;
	static boolean firstRun = true;
	static int spinCounter = 0;
	static int lastFrame = 0;
	static int pauseCount = 0;
	static int selectedIndex = 0;
	static int menuIndex = 0;
	static boolean showMenu = false;
	static boolean showCredits = false;
	static long elapsedTicks = 0;
	static int scrollOffset = 0;
	static int stepIndex = 0;
	static String[] recommendLines = new String[5];
	static boolean introDone;
	static int progress;
	static boolean isActive = true;
	static boolean isReversed = false;
	static SpriteSheet logoSprite;
	/**
	 * Font sheets chosen by drawLabel's index argument. Loading fills slots 0, 1 and 2 at step 1
	 * and slots 3 and 5 at step 5. The HUD code briefly changes frameInfo[2] of slot 1 and puts it
	 * back afterwards.
	 */
	static SpriteSheet[] hudSprites = new SpriteSheet[7];
	static SpriteSheet bannerSprite;
	static Random random = new Random();
	static int frameCounter2;
	/**
	 * The level group in use. finishLevel sets it to levelNumber / 10, and the map's info line
	 * sets it to mapMenuIndex of the selected slot. It picks the dialog picture, the bonus stage
	 * that follows a group and the bonus HUD style, and it is saved as 4 bytes.
	 */
	static int extraLevels = 0;
	/**
	 * Lives. A ball lost outside bonus stages takes one, and reaching 0 ends the game. A type-0
	 * power-up adds one, up to 99.
	 */
	static int lifeCount;
	/**
	 * The score, shown as money. It is saved as 4 little-endian bytes, so a reload keeps only its
	 * low 32 bits.
	 */
	static long cash = 100;
	/**
	 * renderState sets this to the paint target at the start of every frame, so the intro stripes
	 * and map bars land on the same Graphics as everything else.
	 */
	static Graphics backBuffer;
	static int dialogIndex = 0;
	static String[] menuItems = new String[3];
	static int introStep;
	static Image backgroundImage;
	static SpriteSheet popupSprite = null;
	static SpriteSheet backdropSprite = null;
	static int keyPressedMask = 0;
	static int keyRepeatMask = 0;
	/**
	 * Slots that wrapLabel fills and drawLines reads back. Slots 0 to 3 hold the intro pages, 4
	 * the dialog text, 5 the game-over text and 6 the ready-screen text.
	 */
	static StringBuffer[] messageBuffers = new StringBuffer[17];
	/**
	 * Set once a screen has wrapped its text, so that wrapLabel is not rerun every frame. It is
	 * cleared before entering states 15 and 16.
	 */
	static boolean isLoadDone = false;
	static long lineCounter = 0;
	static boolean isSaving = false;
	/**
	 * Offsets from x 10 at which drawResults writes each completed bonus stage's text over the
	 * dotted row. There is one entry per bonus stage.
	 */
	int[] checkboxOffsets = { 0, 25, 40, 57, 66 };
	/**
	 * Intro stage. 10 clears the screen and seeds the stripes, 11 to 18 draw them and 19 shows the
	 * logo. Loading sets it to 10, and state 11 raises it every second frame.
	 */
	static int introStageNum = -1;
	/**
	 * One colour per stripe band. drawSparkles indexes it by band and draws at most 8 bands.
	 */
	static int[] stripeColors = { 3355392, 6697728, 13395456, 16737843,
			16777215, 16777215, 16777215, 16777215 };
	/**
	 * Left and right insets for 8 bands of 20 lines each, 8 × 20 × 2 = 320 entries, filled by
	 * initSparkles.
	 */
	static int[] sparkleTable = new int[320];
	/**
	 * The screen that renderState runs. It starts at 10 (loading), and -1 makes run() leave its
	 * loop.
	 */
	static int gameState = 10;
	static boolean isPendingExit = false;

	/**
	 * Draws a centred, boxed title for the pause screen. The width allows 4 px per character plus
	 * 10, so a 6-character title is 34 px wide and its box starts at x 47.
	 */
	private final void drawTitle(String text) {
		int i1 = 0;
		// an asterisk splits the text into two lines
		int indexOf1 = text.indexOf('*');
		// With a '*' only the part before it sets the width, and the panel grows 10 px to hold a
		// second line at y 105.
		int width = text.length() * 4 + 10;
		if (indexOf1 != -1) {
			i1 = 10;
			width = indexOf1 * 4 + 10;
		}
		lineCounter++;
		drawPanel(SpriteSheet.graphics, 64 - width / 2, 90, width, 15 + i1);
		if (i1 == 0) {
			drawLabel(SpriteSheet.graphics, 0, 64, 95, text, 2);
		} else {
			drawLabel(SpriteSheet.graphics, 0, 64, 95, text.substring(0,
					indexOf1), 2);
			drawLabel(SpriteSheet.graphics, 0, 64, 105, text
					.substring(indexOf1 + 1), 2);
		}
	}

	/**
	 * Paints the framed backdrop behind the text screens into SpriteSheet.graphics. The frame
	 * sheet loads on first use and stays until resetState drops it.
	 */
	private final void drawBackdrop() {
		if (backdropSprite == null) {
			backdropSprite = new SpriteSheet();
			backdropSprite.loadSprite(40, 53);
		}
		SpriteSheet.graphics.setClip(0, 0, 128, 128);
		SpriteSheet.graphics.setColor(4469623);
		SpriteSheet.graphics.fillRect(0, 0, 128, 128);
		backdropSprite.drawFrame(0, 0, 0, 0);
		backdropSprite.drawFrame(1, 64, 0, 0);
		// Each side wall is 30 copies of frame 2, 3 px apart from y 37, at x 0 and x 125.
		for (int row = 0; row < 30; row++) {
			backdropSprite.drawFrame(2, 0, 37 + row * 3, 0);
			backdropSprite.drawFrame(2, 125, 37 + row * 3, 0);
		}
		SpriteSheet.graphics.setColor(0);
		SpriteSheet.graphics.drawLine(1, 127, 127, 127);
	}

	/**
	 * Ready screen for state 16: a heading, then the cash line.
	 */
	private final void drawLoadingStep() {
		drawBackdrop();
		drawLabel(SpriteSheet.graphics, 1, 64, 42, textTable[102], 2);
		// The line ends in a space. wrapLabel overwrites the last character with its final
		// terminator, so only that space is lost and every digit stays. The line is wrapped only
		// while isLoadDone is false; after that, buffer 6 is redrawn as it is.
		if (!isLoadDone) {
			wrapLabel(new StringBuffer().append(textTable[103]).append("$")
					.append(cash).append(" ").toString(), 30, 6);
		}
		drawLines(new String(messageBuffers[6]), 6, 58);
		isLoadDone = true;
	}

	/**
	 * Game-over screen for state 15: two headings, text wrapped once into buffer 5, and the cash
	 * drawn large.
	 */
	private final void drawSavePrompt() {
		drawBackdrop();
		drawLabel(SpriteSheet.graphics, 1, 64, 40, textTable[104], 2);
		drawLabel(SpriteSheet.graphics, 1, 64, 50, textTable[200], 2);
		if (!isLoadDone) {
			wrapLabel(textTable[105], 30, 5);
		}
		isSaving = true;
		// Font 2 is given the cash through remapDigits, so "$105" reaches it as "+! %".
		drawLabel(SpriteSheet.graphics, 2, 64, 110, remapDigits(
				new StringBuffer().append("$").append(cash).toString()), 2);
		isSaving = false;
		String text = new String(messageBuffers[5]);
		hudSprites[0].currentFrame = 1;
		drawLines(text, 8, 65);
		isLoadDone = true;
	}

	/**
	 * Results screen for state 13, drawn over backgroundImage. It shows a heading split at '*',
	 * then a dotted row, then each completed bonus stage's text from textTable 76 to 80.
	 */
	private final void drawResults() {
		SpriteSheet.graphics.drawImage(backgroundImage, 0, 0, 0);
		// textTable[106] must contain "*"; otherwise substring(0, -1) throws. Its last character
		// is dropped from the second line.
		int indexOf1 = textTable[106].indexOf("*");
		drawLabel(SpriteSheet.graphics, 1, 64, 20, textTable[106]
				.substring(0, indexOf1), 2);
		drawLabel(SpriteSheet.graphics, 1, 64, 30, textTable[106]
				.substring(indexOf1 + 1, textTable[106].length() - 1), 2);
		drawLabel(SpriteSheet.graphics, 1, 64, 60, textTable[107], 2);
		hudSprites[0].currentFrame = 1;
		// The dotted row sits 2 px below the completed stages' texts, which are drawn over it at y
		// 83.
		drawLabel(SpriteSheet.graphics, 0, 10, 85,
				"........... ...... ....... ... .....................", 0);
		// Counts balls not yet hit; bonusCompleted needs at least 5 entries, matched by checkboxOffsets.
		int remaining = 5;
		for (int idx = 0; idx < 5; idx++) {
			if (bonusCompleted[idx]) {
				drawLabel(SpriteSheet.graphics, 0, 10 + checkboxOffsets[idx],
						83, textTable[76 + idx], 0);
				remaining--;
			}
		}
		if (remaining != 0) {
			drawLabel(SpriteSheet.graphics, 1, 64, 110, new StringBuffer()
					.append(textTable[108]).append(" ").append(remaining)
					.append(" ").append(textTable[109]).toString(), 2);
		} else {
			drawLabel(SpriteSheet.graphics, 1, 64, 110, textTable[110], 2);
			// unlockedAll is set only once all 5 bonus stages are done.
			unlockedAll = true;
		}
	}

	/**
	 * Shows the two intro pages of state 12, with frameCounter2 as the page number. Each frame
	 * rewraps the page's text into buffers 0 to 3 before drawing it.
	 */
	private final void updateIntro() {
		drawBackdrop();
		switch (frameCounter2) {
		case 0:
			drawLabel(SpriteSheet.graphics, 1, 64, 37, textTable[111], 2);
			wrapLabel(textTable[98], 32, 0);
			drawLines(new String(messageBuffers[0]), 6, 48);
			wrapLabel(textTable[99], 32, 1);
			drawLines(new String(messageBuffers[1]), 6, 89);
			break;
		case 1:
			wrapLabel(textTable[100], 31, 2);
			drawLines(new String(messageBuffers[2]), 6, 44);
			wrapLabel(textTable[101], 31, 3);
			drawLines(new String(messageBuffers[3]), 6, 95);
			isLoadDone = true;
			break;
		}
		if (curKeysDown != 0) {
			// Bit 0x100000 of curKeysDown steps back a page, any other nonzero value steps forward.
			if ((curKeysDown & 0x100000) != 0) {
				frameCounter2--;
			} else {
				frameCounter2++;
			}
			// Going forward from page 1 reaches 2 and opens the map (state 21). Going back from
			// page 0 reaches -1 and goes to state 20, which saves and quits. In both cases the
			// page resets to 0 for next time.
			if (frameCounter2 == 2) {
				frameCounter2 = 0;
				gameState = 21;
			} else if (frameCounter2 == -1) {
				frameCounter2 = 0;
				isPendingExit = true;
				gameState = 20;
			}
			// The press is consumed here, so one press turns exactly one page.
			curKeysDown = 0;
		}
	}

	/**
	 * Pause-screen banner showing lives at x 11 and cash centred on x 64. drawingHud stays true
	 * while the two labels are drawn.
	 */
	private static final void drawLifeAndCash() {
		if (bannerSprite == null) {
			bannerSprite = new SpriteSheet();
			bannerSprite.loadSprite(9, -1);
		}
		bannerSprite.drawFrame(0, 1, 1, 0);
		drawingHud = true;
		// Font 1's frameInfo[2] is forced to 1 for these labels and restored afterwards, so other
		// text in that font is unaffected.
		byte b1 = hudSprites[1].frameInfo[2];
		hudSprites[1].frameInfo[2] = 1;
		drawLabel(SpriteSheet.graphics, 1, 11, 0, new StringBuffer().append(
				"").append(lifeCount).toString(), 0);
		drawLabel(SpriteSheet.graphics, 1, 64, 0, new StringBuffer().append(
				"$").append(cash).toString(), 2);
		hudSprites[1].frameInfo[2] = b1;
		drawingHud = false;
	}

	/**
	 * Dialog for state 33. keyPressedMask serves as the picture's x: it slides from 99 down by 10
	 * a frame and stops at 83 (99, 89, 83). keyRepeatMask is the box's top y. The text appears
	 * only once the slide has ended, and that is also when state 33 starts accepting a key.
	 */
	private final void drawDialog(Graphics graphics) {
		if (keyPressedMask > 83) {
			keyPressedMask -= 10;
			if (keyPressedMask < 83) {
				keyPressedMask = 83;
			}
		}
		int extra = extraLevels;
		if (isReversed) {
			// The picture sheet depends on extraLevels. It is dropped and reloaded whenever
			// extraLevels differs from dialogIndex, the value it was last loaded for.
			if (popupSprite != null && dialogIndex != extraLevels) {
				popupSprite = null;
			}
			if (popupSprite == null) {
				popupSprite = new SpriteSheet();
				// With isReversed the sheet is for extraLevels - 1, otherwise for extraLevels + 1,
				// capped at 5. For example, extraLevels 1 without isReversed loads sheet 10 + 2 -
				// 1 = 11.
				int level = extraLevels - 1;
				if (level > 5) {
					level = 5;
				}
				popupSprite.loadSprite(10 + level - 1, -1);
				dialogIndex = extraLevels;
			}
		} else {
			if (popupSprite != null && dialogIndex != extraLevels) {
				popupSprite = null;
			}
			if (popupSprite == null) {
				popupSprite = new SpriteSheet();
				int level = extraLevels + 1;
				if (level > 5) {
					level = 5;
				}
				popupSprite.loadSprite(10 + level - 1, -1);
				dialogIndex = extraLevels;
			}
		}
		// The picture is drawn before the box so the box covers its lower part. The box runs from
		// keyRepeatMask down 50 px, with three nested outlines.
		popupSprite.drawFrame(0, keyPressedMask, 72, 0);
		graphics.setColor(5388717);
		graphics.fillRoundRect(2, keyRepeatMask, 123, 50, 20, 20);
		graphics.setColor(16711925);
		graphics.drawRoundRect(2, keyRepeatMask, 123, 50, 20, 20);
		graphics.setColor(255, 255, 255);
		graphics.drawRoundRect(3, keyRepeatMask + 1, 121, 48, 20, 20);
		graphics.setColor(12977379);
		graphics.drawRoundRect(4, keyRepeatMask + 2, 119, 46, 19, 19);
		hudSprites[0].currentFrame = 0;
		if (keyPressedMask <= 83) {
			wrapLabel(menuItems[introStep], 30, 4);
			drawLines(new String(messageBuffers[4]), 7,
					keyRepeatMask + 5);
		}
		hudSprites[0].currentFrame = 1;
	}

	private static final void initSparkles() {
		int idx = 0;
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 20; col++) {
				int dist = col - 10;
				if (dist < 0) {
					dist = -dist;
				}
				int sq = dist * dist;
				sparkleTable[idx++] = Math.abs(random.nextInt() % 50) + row
						* 20 + sq;
				sparkleTable[idx++] = Math.abs(random.nextInt() % 50) + row
						* 20 + sq;
			}
		}
	}

	/**
	 * Draws count bands. Every band uses the same 20 rows, y 54 to 73, so later bands paint over
	 * earlier ones. count must not exceed 8, the size of stripeColors, and each band reads the
	 * next 40 table entries.
	 */
	private static final void drawSparkles(int count, int shift) {
		int idx = 0;
		for (int band = 0; band < count; band++) {
			backBuffer.setColor(stripeColors[band]);
			for (int line = 0; line < 20; line++) {
				// shift moves both ends outward by 10 px per step. A line whose ends meet or cross
				// is skipped.
				int left = sparkleTable[idx++] - shift * 10;
				int right = 128 - sparkleTable[idx++] + shift * 10;
				if (left < right) {
					backBuffer.drawLine(left, 54 + line, right, 54 + line);
				}
			}
		}
	}

	/**
	 * Stage 10 clears the screen and reseeds the stripes. Stage 19 centres the logo.
	 */
	private static final void drawIntroFrame() {
		if (introStageNum == 10) {
			backBuffer.setColor(12593);
			backBuffer.fillRect(0, 0, 128, 128);
		}
		if (introStageNum == 10) {
			initSparkles();
		}
		// Stages 11 to 19 first repaint the strip from y 44 to 83, so stripes from the previous
		// stage do not linger.
		if (introStageNum >= 11 && introStageNum <= 19) {
			backBuffer.setColor(12593);
			backBuffer.fillRect(0, 44, 128, 40);
		}
		// Stages 11 to 14 draw 2, 4, 6 and 8 bands with shift 7, 5, 3 and 1, so the stripes close
		// in.
		if (introStageNum >= 11 && introStageNum <= 14) {
			int count = (introStageNum - 10) * 2;
			drawSparkles(count, 9 - count);
		}
		// Stages 15 to 18 draw 2 to 8 bands with shift 2 to 8, so the stripes widen again.
		if (introStageNum >= 15 && introStageNum <= 18) {
			int count = (introStageNum - 14) * 2;
			drawSparkles(count, count);
		}
		if (introStageNum == 19) {
			logoSprite.drawFrame(0, (128 - logoSprite.getFrameWidth()) / 2,
					(128 - logoSprite.getFrameHeight()) / 2, 0);
		}
	}

	/**
	 * Loading screen for the first two loading steps. It draws fixed headings, up to five
	 * recommendLines 10 px apart from y 35, the logo (which is why the logo loads at step 0) and a
	 * progress bar.
	 */
	private final void drawRecommended(Graphics graphics, int percent) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(1197638);
		graphics.fillRect(0, 37, 128, 54);
		// The font is the proportional, plain, small system font. Anchor 17 centres each string
		// horizontally on x 64 at its top.
		graphics.setFont(Font.getFont(64, 0, 8));
		graphics.setColor(16750080);
		graphics.drawString("RECOMMENDED", 64, 10, 17);
		graphics.drawString("FOR YOUR MOBILE", 64, 23, 17);
		graphics.drawString("FROM PIXELWORKS", 64, 93, 17);
		for (int i = 0; i < 5; i++) {
			if (recommendLines[i] != null) {
				graphics.drawString(recommendLines[i], 64, 35 + i * 10, 17);
			}
		}
		graphics.setColor(16730112);
		graphics.drawString("loading...", 64, 110, 17);
		// The logo draws through SpriteSheet.graphics, so that is pointed at this target first.
		SpriteSheet.graphics = graphics;
		logoSprite.drawFrame(0, (128 - logoSprite.getFrameWidth()) / 2,
				(128 - logoSprite.getFrameHeight()) / 2, 0);
		graphics.setColor(16739121);
		graphics.drawRect(20, 123, 88, 3);
		graphics.setColor(16777215);
		// The bar is 88 px wide at 100 %. At loadStep 2 the screen gets 2 * 100 / 6 = 33 %, which
		// fills 29 px.
		graphics.fillRect(21, 124, 88 * percent / 100, 2);
	}

    int initialValue = 95;
    int textSize = 10;
    int headerHeight = 20;
    int padding = 15;
    int colorChannels[] = new int[3];
    /**
     * Byte offsets of the sound clips in s.dat; clip i spans soundOffsets[i] to soundOffsets[i +
     * 1]. Clip 0 is 1831 bytes, clip 2 is 184 bytes, and equal neighbours give empty clips. The
     * last entry, 4744, sets the buffer size.
     */
    static final short[] soundOffsets = {
        0, 1831, 2531, 2715, 2715, 2888, 3000,
        4744, 4744, 4744, 4744, 4744, 4744, 4744
    };
    static long timeMark = -1L;
    static boolean toggleFlag = false;
    static int[] palette = {8726653, 2636423, 1998882, 10618627, 12343296};
    static int[] stepValues = {19, 22, 31, 35, 39};
    static int[][] brickPositions = {{62, 24}, {16, 32}, {49, 59}, {0, 64}, {14, 103}, {65, 89}, {101, 99}, {95, 57}};
    static int stopIndex = 0;
    static int startIndex = 0;
    static boolean keepSprites = true;
    int translateAmount = 0;
    static int vibrateCount = 0;
    int selectedItem = -1;
    static int keysDown = 0;
    static int keysUp = 0;
    long renderCount;
    static SpriteSheet spriteA;
    static SpriteSheet spriteB = null;
    static SpriteSheet spriteC = null;
    static SpriteSheet spriteD = null;
    static SpriteSheet spriteE = null;
    static SpriteSheet spriteF = null;
    static SpriteSheet spriteG = null;
    static SpriteSheet spriteH = null;
    static SpriteSheet spriteI = null;
    SpriteSheet canvasSprite;
    static int offsetX;
    static int offsetY;
    static int phase;
    static int subPhase;
    static int readIndex;
    static int loadStep;
    static boolean levelsReady = true;
    static boolean clipEnabled = true;
    static String textLines[];
    static String textItems[];
    static String textPages[];
    /**
     * One player per sound clip index. playSound fills a slot, stopSound closes and empties it,
     * and currentPlayer names the slot that is playing.
     */
    private static Player pmpmanager[] = new Player[15];
    static SpriteSheet menuSprite;
    static int currentPos = 0;
    static Animation balls2[] = new Animation[5];
    static SpriteSheet gridSprite;
    static boolean levelComplete2 = false;
    static int brickCounter;
    /**
     * One flag per power-up type, telling whether that type's name has been shown. The first catch
     * of a type shows textTable[11 + type]. Saved as 14 bytes.
     */
    static boolean levelFlags[] = new boolean[14];
    static int levelNumber;
    static Sprite paddleA;
    static Sprite demoPlayer;
    static int ballCount;
    /**
     * Bit n opens map slot n. drawMenu and the map's selection read it, state 13 and finishRun set
     * bits, and it is saved as 4 bytes.
     */
    static int openStages = 0;
    static boolean paddleSwapped;
    /**
     * The selected map slot, 0 to 7, moved by stepState and wrapped there. finishLevel also sets
     * it to 3 or 6.
     */
    static int difficulty;
    static int levelStep;
    static int lastKey = 0;

    /**
     * Puts progress back to a new game: speed 0, sound and vibration on, $100, 10 lives, slots 0
     * and 1 open, and no flags, cleared levels or bonus stages. The saved record is deleted, and a
     * delete failure (such as no store existing yet) is swallowed. Nothing is written here; the
     * next saveProgress creates a new record.
     */
    private static final void resetAll() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("BlockBreaker");
        } catch (Exception Exception) {
        }
        try {
            levelNumber = 0;
            gameSpeed = 0;
            soundEnabled = true;
            vibrationEnabled = true;
            openStages = 0;
            // Bit n of openStages opens stage n, so this opens stages 0 and
            // 1.
            openStages |= 1;
            openStages |= 2;
            cash = 100;
            frameCounter2 = 0;
            bonusStage = false;
            hintShown = false;
            lifeCount = 10;
            extraLevels = 0;
            for (int i1 = 0; i1 <= 13; i1++) {
                levelFlags[i1] = false;
            }
            for (int i1 = 0; i1 < 50; i1++) {
                levelCleared[i1] = false;
            }
            firstRunDone = false;
            for (int i1 = 0; i1 < 5; i1++) {
                bonusUnlocked[i1] = false;
                bonusCompleted[i1] = false;
            }
            unlockedAll = false;
            rulesShown = false;
            creditsShown = false;
            highestLevel = 0;
            levelNumber = 0;
            freshStart = true;

            allCleared = false;
        } catch (Exception Exception) {
        }
    }

    /**
     * Integer square root by Newton's method, taking two steps per pass and stopping once the
     * correction x3 is within ±1. For example, n 10 starts at x 10, giving x1 5, x2 3 and x3 (3 -
     * 3) / 2 = 0, so it returns 3. An n of 1 or less, negatives included, is returned as it is.
     */
    static final int isqrt(int n) {
        if (n <= 1) {
            return n;
        }
        for (int x = n;;) {
            int x1 = (n / x + x) / 2;
            int x2 = (n / x1 + x1) / 2;
            int x3 = (n / x2 - x2) / 2;

            // x3 of -1, 0 or 1 ends the loop. The answer is x2 corrected by x3.
            if (!(x3 > 1 || x3 < -1)) {
                return x2 + x3;
            }
            x = x2 + x3;
        }
    }

    /**
     * super(false) keeps the normal key events. The canvas makes itself current only when cMIDlet
     * records no other screen, then starts the thread that runs run().
     */
    Game() {
        super(false);
        if (cMIDlet.currentScreen == null || cMIDlet.currentScreen == this) {
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        Thread t = new Thread(this);
        t.start();

        setFullScreenMode(true);
    }

    /**
     * Key callbacks only OR a bit from keyFlag into the masks. paint turns those bits into
     * per-frame edges. lastKey keeps the raw code.
     */
    protected final void keyPressed(int k) {
        lastKey = k;

        int mask = keyFlag(k);
        keysDown |= mask;
        keysRepeated |= mask;
    }

    protected final void keyRepeated(int k) {
        int mask = keyFlag(k);
        keysDown |= mask;
        keysRepeated |= mask;
    }

    /**
     * Marks the key in keysUp. Its down bit is cleared by clearKeyEdges at the end of the next
     * paint, so a press and release between two frames is still seen for one frame.
     */
    protected final void keyReleased(int k) {
        Sprite.ready = false;
        int mask = keyFlag(k);
        keysUp |= mask;
    }

    /**
     * Maps each known raw key code to its own bit; unlisted codes give 0 and are ignored. Callers
     * test the bits in groups: 0x505 and 0x500a move the map selection, 0x80810 selects, 0x110000
     * pauses or quits, 0x404 and 0x1008 steer, 0x810 launches, and 131072 and 262144 toggle sound
     * and vibration.
     */
    private int keyFlag(int k) {
        switch (k) {
            case -62:
                return 8;
            case -61:
                return 4;
            case -60:
                return 2;
            case -59:
                return 1;
            case -26:
                return 16;
            case -4:
                return 524288;
            case -1:
                return 1048576;
            case 35: // Canvas.KEY_POUND
                return 262144;
            case 42: // Canvas.KEY_STAR
                return 131072;
            case 48: // Canvas.KEY_NUM0
                return 65536;
            case 49: // Canvas.KEY_NUM1
                return 128;
            case 50: // Canvas.KEY_NUM2
                return 256;
            case 51: // Canvas.KEY_NUM3
                return 512;
            case 52: // Canvas.KEY_NUM4
                return 1024;
            case 53: // Canvas.KEY_NUM5
                return 2048;
            case 54: // Canvas.KEY_NUM6
                return 4096;
            case 55: // Canvas.KEY_NUM7
                return 8192;
            case 56: // Canvas.KEY_NUM8
                return 16384;
            case 57: // Canvas.KEY_NUM9
                return 32768;
        }
        return 0;
    }

    /**
     * Bits of keys pressed or auto-repeated since the last updateKeyState. They count as a fresh
     * press even while the key stays held.
     */
    static int keysRepeated = 0;

    /**
     * Builds this frame's edges. curKeysDown holds keys that are down now but were not last frame,
     * plus any repeats. curKeysUp holds keys that were down last frame but are not now. For
     * example, '2' held from a state of no keys gives curKeysDown 256 on the first frame and 0
     * after that, unless keyRepeated fires.
     */
    private void updateKeyState() {
        int held = prevKeyState;
        int down = keysDown;

        curKeysDown = (~held & down) | keysRepeated;
        curKeysUp = held & ~down;
        prevKeyState = down;

        keysRepeated = 0;
    }

    /**
     * Runs after rendering. It drops the down bit of each released key, unless a repeat for it
     * arrived during this frame, and keeps only the up bits that had such a repeat. keysRepeated
     * was zeroed in updateKeyState, so here it holds only events that came in while the frame
     * rendered.
     */
    private void clearKeyEdges() {
        keysDown &= ~(keysUp & ~keysRepeated);
        keysUp &= keysRepeated;
    }


    /**
     * The keysDown mask as the previous updateKeyState saw it.
     */
    static int prevKeyState = 0;
    /**
     * Keys newly pressed this frame. Screens read it, and some set it to 0 so that one press acts
     * only once.
     */
    static int curKeysDown = 0;
    static int curKeysUp = 0;

    static int levelCount;
    static int[] levelData;

    static int[] columnCounts;
    static int[][] rowLayouts;

    static boolean hidden = false;
    static byte[] midiData;

    /**
     * Reads levels.dat: a 2-byte little-endian count, then that many 4-byte little-endian ints
     * into levelData. Any failure is swallowed, leaving levelData partly filled or not replaced.
     */
    public final void loadLevels() {
        try {
            columnCounts = new int[3];
            rowLayouts = new int[3][];
            DataInputStream is = new DataInputStream(getClass().getResourceAsStream("levels.dat"));
            byte[] buffer2 = new byte[2];
            is.readFully(buffer2);
            levelCount = readShort(buffer2);
            levelData = new int[levelCount];
            byte[] buf = new byte[4];
            for (int i1 = 0; i1 < levelCount; i1++) {
                is.readFully(buf);
                levelData[i1] = readInt(buf);
            }

            is.close();
            is = null;
        } catch (Exception e) {
        }
    }

    /**
     * Undoes pause(). Clearing hidden lets the run loop repaint again.
     */
    public final void resume() {
        if (hidden) {
            hidden = false;
            // Shown again only if another screen replaced it: the host answers setCurrent on the
            // current canvas with a late hideNotify.
            if ((cMIDlet.currentScreen == this || cMIDlet.currentScreen == null)
                    && Display.getDisplay(cMIDlet.instance).getCurrent() != this) {
                Display.getDisplay(cMIDlet.instance).setCurrent(this);
            }
        }
        // Requests a frame at once rather than waiting for the next pass of the loop.
        repaint();
    }

    /**
     * Stops the run loop's repaints until resume or showNotify clears hidden.
     */
    public final void pause() {
        hidden = true;
    }

    public final void onHide() {
    }

    static int frameCounter = 0;

    static long frameTime = 0L;
    static long lastTime = 0L;
    static long frameStart = -1L;
    static long frameTime2;
    static long timeout = 5000L;
    static long prevGameState = -1L;

    /**
     * Frame loop. Each pass charges the elapsed time to the level clock when play asked for it,
     * paints a frame while visible, then spins out the rest of a 50 ms slot. Once gameState
     * becomes -1 (state 20) the loop ends and the app is destroyed.
     */
    public final void run() {
        while (gameState != -1) {
            long l2 = System.currentTimeMillis();

            if (gameState == 5 && prevGameState == gameState) {
                timeout = 5000;
            } else {
                timeout = 5000;
            }

            prevGameState = gameState;
            Thread.yield();
            frameTime2 = l2;
            frameStart = 0;

            long l3 = l2;
            // playFrame sets firstFrame, so only time spent in play counts against
            // timeBonusBudget. A pass that starts 53 ms after the previous one subtracts 53. The
            // first charge, made while lastTime is still 0, counts as 0.
            if (firstFrame) {
                int duration = (int) (l2 - lastTime);
                if (lastTime == 0) {
                    duration = 0;
                    lastTime = System.currentTimeMillis();
                }
                timeBonusBudget -= duration;
                // The clock stops at 0 rather than going negative.
                if (timeBonusBudget < 0) {
                    timeBonusBudget = 0;
                }
                firstFrame = false;
            }
            lastTime = l2;
            if (!hidden) {
                repaint();
                // serviceRepaints waits until paint has run, so each pass draws exactly one frame
                // before the wait.
                serviceRepaints();
            }
            // 20 frames a second
            busyWait(50 - (System.currentTimeMillis() - l2));
        }
        cMIDlet.instance.destroyApp(true);
    }

    static boolean firstFrame = true;
    /**
     * The level clock in ms. startLevel sets it to 180000 (3:00), run counts it down and drawHud
     * shows it as minutes and seconds.
     */
    static long timeBonusBudget = 180000;

    /**
     * The per-frame pass: offset the origin, work out key edges, render the state, draw the
     * extras, clear the used key edges, then draw a 1 px frame around the 128×128 area. Exceptions
     * from rendering are dropped, so one bad frame does not stop the loop.
     */
    public final synchronized void paint(Graphics g) {
        // On a Graphics with no translation, this moves the origin to (1, 1), so the play area
        // sits inside the frame drawn at the end.
        int translateX = 1 - g.getTranslateX();
        int translateY = 1 - g.getTranslateX();
        g.translate(translateX, translateY);
        updateKeyState();
        try {
            renderState(g);
        } catch (Exception e) {
        }

        g.setClip(0, 0, 128, 128);

        // During play with levelStep above 1, a small arrow appears in the bottom-right corner,
        // clipped to a 5×6 box.
        if (levelStep > 1 && gameState == 5) {
            int i = 125;
            int j = 122;

            g.setClip(i - 2, j - 1, 5, 6);
            g.setColor(0xffffffff);
            g.fillTriangle(i, j + 4, i - 3, j - 1, i + 3, j - 1);
            g.setColor(0xff0000ff);
            g.fillTriangle(i, j + 3, i - 1, j - 0, i + 1, j - 0);
            g.setClip(0, 0, 128, 128);

        }

        // Outside play the soft-key labels are drawn, and every 20 such frames a garbage
        // collection is requested. renderCount also times the map's blinking.
        if (gameState != 5) {
            renderOverlay(g);
            renderCount++;
            if (renderCount % 20 == 0) {
                System.gc();
            }
        }
        // Must follow rendering, because the screens read curKeysDown, which was built from the
        // masks this clears.
        clearKeyEdges();

        g.translate(-translateX, -translateY);

        // The 130×130 outline is drawn after the translation is undone, so it surrounds the offset
        // play area.
        g.setColor(0);
        g.setClip(0, 0, 130, 130);
        g.drawRect(0, 0, 129, 129);
    }

    /**
     * Up to 9 balls in play; ballCount of them are filled from index 0. A lost ball is replaced by
     * the last one, so the array stays packed.
     */
    static Actor balls[];

    static final void onGameEvent(int eventCode, int payload) {

        switch (eventCode) {
            default:
                // Below 15, only events 0, 1, 4 and 6 (and negative codes) reach playSound, and
                // only while soundEnabled; 2, 3, 5 and 7 to 14 are silent. Events 15 and up vibrate
                // for 500 ms while vibrationEnabled.
                if (eventCode < 15) {
                    if (eventCode > 6) {
                        return;
                    }
                    if (eventCode == 3) {
                        return;
                    }
                    if (eventCode == 2) {
                        return;
                    }
                    if (eventCode == 5) {
                        return;
                    }
                    if (soundEnabled) {
                        playSound(eventCode);
                    }
                    return;
                }
                break;
        }
        if (vibrationEnabled) {
            Display.getDisplay(cMIDlet.instance).vibrate(500);
        }
    }

    /**
     * On first use, reads all of s.dat into midiData. A failed read leaves midiData null, so the
     * next call tries again, and returns false. It then stops the clip that is playing and starts
     * clip soundData as a MIDI player. Media errors are ignored and the call still returns true.
     */
    private static final boolean playSound(int soundData) {
        if (midiData == null) {
            try {
                InputStream is;

                is = Game.class.getResourceAsStream("/s.dat");
                // The buffer is sized by the last offset, so s.dat must hold at least that many
                // bytes or readFully fails.
                midiData = new byte[soundOffsets[soundOffsets.length - 1]];

                new DataInputStream(is).readFully(midiData);
                is.close();
                is = null;
            } catch (Exception e) {
                midiData = null;
                return false;
            }
        }

        // Clip soundData is the slice from soundOffsets[soundData] up to the next entry. Clip 0 is
        // bytes 0 to 1830, and equal neighbouring offsets give a zero-length stream.
        if (soundData < 15) {
            try {
                stopSound(currentPlayer);
                // The player table is locked while a player is built, prepared and started.
                synchronized (pmpmanager) {
                    pmpmanager[soundData] = Manager.createPlayer(
                            new ByteArrayInputStream(midiData,
                                    soundOffsets[soundData],
                                    soundOffsets[soundData + 1] - soundOffsets[soundData]),
                            "audio/midi");
                    currentPlayer = soundData;
                    pmpmanager[soundData].realize();
                    pmpmanager[soundData].prefetch();
                    pmpmanager[soundData].start();
                    currentPlayer = soundData;
                    // getDuration reports microseconds, or -1 when unknown. Together with the
                    // start time it records when the clip began and how long it runs.
                    soundDuration = pmpmanager[soundData].getDuration();
                    soundStartTime = System.currentTimeMillis();
                }
            } catch (IOException IOException) {
            } catch (MediaException MediaException) {
            } catch (Exception Exception) {
            }
        }
        return true;
    }

    static long soundStartTime = 0;
    static long soundDuration = 0;
    static int currentPlayer = -1;

    /**
     * Stops, deallocates and closes the player in the given slot, then empties the slot. A
     * negative slot, which is currentPlayer when nothing plays, does nothing. Errors from an empty
     * slot are swallowed.
     */
    public static final void stopSound(int player) {
        if (player < 0) {
            return;
        }
        try {
            pmpmanager[player].stop();
        } catch (Exception Exception) {
        }
        try {
            pmpmanager[player].deallocate();
            currentPlayer = -1;
            pmpmanager[player].close();
            pmpmanager[player] = null;
        } catch (Exception Exception) {
        }
    }

    /**
     * Tells whether (i, j) lies within r of (k, l), comparing squared distances so no square root
     * is needed. playFrame passes r 16384, which is 64 px in 1/256 units.
     */
    private final boolean isInside(int i, int j, int k, int l, int r) {
        int dx = i - k;
        int dy = j - l;
        return dx * dx + dy * dy <= r * r;
    }

    /**
     * Stage map for state 21: background, map sheet, white connecting bars, header strip, and the
     * 8 stage sprites at brickPositions. slot is the running frame count, and slot % 8 below 4
     * picks the first half of each 8-frame blink.
     */
    private final void drawMenu(Graphics g, int slot) {
        if (fontSprite == null) {
            fontSprite = new SpriteSheet();
            fontSprite.loadSprite(24, -1);
        }

        // renderState made g and backBuffer the same Graphics, so this colour applies to the fill
        // on backBuffer below.
        g.setColor(0xff0c7dbd);
        backBuffer.fillRect(0, 20, 128, 108);

        backBuffer.setColor(0xffffffff);

        fontSprite.drawFrame(0, 16, 20, 0);
        fontSprite.drawFrame(0, 64, 20, 1);

        backBuffer.fillRect(72, 39, 38, 4);
        backBuffer.fillRect(107, 39, 4, 19);
        backBuffer.fillRect(30, 51, 4, 19);
        backBuffer.fillRect(34, 66, 22, 4);

        backBuffer.fillRect(44, 114, 35, 4);
        backBuffer.fillRect(75, 105, 4, 10);
        backBuffer.fillRect(8, 86, 4, 28);
        backBuffer.fillRect(8, 113, 10, 4);
        backBuffer.fillRect(42, 40, 25, 4);

        backBuffer.fillRect(30, 78, 25, 4);
        backBuffer.fillRect(93, 94, 24, 4);
        backBuffer.fillRect(113, 94, 4, 10);

        g.setColor(0xff342a62);
        g.fillRect(0, 0, 128, 20);

        frameCounter = 0;

        // An open slot shows frame 0 and a closed one frame 2. Slot idx is open when bit idx of
        // openStages is set.
        for (int idx = 0; idx < 8; ++idx) {
            int visible = 1;

            if ((openStages & (1 << idx)) != 0) {
                menuSprites[idx].currentFrame = 0;
            } else {
                menuSprites[idx].currentFrame = 2;
            }

            int x = brickPositions[idx][0];
            int y = brickPositions[idx][1];

            // The selected open slot alternates frames 0 and 1, with a green arrow that rises 2 px
            // in the second half; slot 1's arrow sits 2 px higher still. The selected closed slot
            // is hidden for half of every 8 frames.
            if (idx == difficulty) {
                if ((openStages & (1 << idx)) != 0) {

                    if ((slot % 8) < 4) {
                        menuSprites[idx].currentFrame = 0;
                        drawArrow(g, brickPositions[idx][0] + menuSprites[idx].getFrameWidth() / 2,
                                brickPositions[idx][1] - 1 - (idx == 1 ? 2 : 0), 1, 0x0000ff00);

                    } else {
                        menuSprites[idx].currentFrame = 1;
                        drawArrow(g, brickPositions[idx][0] + menuSprites[idx].getFrameWidth() / 2,
                                brickPositions[idx][1] - 3 - (idx == 1 ? 2 : 0), 1, 0x0000ff00);
                    }
                } else {

                    if ((slot % 8) < 4) {
                        visible = 1;
                    } else {
                        visible = 0;
                    }
                }
            }
            if (visible != 0) {
                menuSprites[idx].drawFrame(0, x, y, 0);
            }
        }
    }

    /**
     * Opens the dialog (state 33), which returns to state when dismissed. It shows menuItems[0],
     * since introStep is reset. The picture starts its slide at x 99, and the box top is at y 15.
     */
    private final void enterState(int state) {
        brickCounter = 0;
        introStep = 0;
        currentPos = state;

        keyPressedMask = 99;
        keyRepeatMask = 15;

        gameState = 33;
    }

    /**
     * Turns a level group into its map slot. For groups 0 to 4 this is the inverse of
     * mapMenuIndex: group 1 is slot 2, 2 is slot 4, 3 is slot 5 and 4 is slot 6. Group 5 and above
     * give slot 0, which is open from the start, so finishing group 4 opens nothing new.
     */
    private final int menuOffset(int slot) {
        switch (slot) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 5;
            case 4:
                return 6;
        }
        return 0;
    }

    /**
     * Draws the line four times, each copy 1 px lower and z px across, two rows per copy, giving a
     * band 5 px tall. All coordinates are relative to the hazard's position, offsetX >> 8 and
     * offsetY >> 8.
     */
    private final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int z) {
        for (int i = 0; i < 4; i++) {
            g.drawLine((offsetX >> 8) + x1 + i * z, (offsetY >> 8) + y1 + i,
                    (offsetX >> 8) + x2 + i * z, (offsetY >> 8) + y2 + i);
            g.drawLine((offsetX >> 8) + x1 + i * z, (offsetY >> 8) + y1 + i + 1,
                    (offsetX >> 8) + x2 + i * z, (offsetY >> 8) + y2 + i + 1);
        }
    }

    /**
     * Loads the particle sheet and five Animations that share it, dropping any earlier set first.
     */
    private final void initSprites() {
        releaseFrames();
        gridSprite = new SpriteSheet();
        gridSprite.loadSprite(21, 62);
        for (int i = 0; i < 5; i++) {
            balls2[i] = new Animation(gridSprite);
        }
    }

    /**
     * Places particle idx within ±14 px of (x, y) in 1/256 units, since nextInt() % 15 shifted
     * left by 8 spans ±14 px. It resets the particle's flags and state and adds it to gameObjects,
     * so updateObjects draws it.
     */
    private final void spawnParticle(int idx, int x, int y) {
        int speedX = x - ((random.nextInt() % 15) << 8);
        int speedY = y - ((random.nextInt() % 15) << 8);
        balls2[idx].flags = 0;
        balls2[idx].setState(0);
        balls2[idx].setPosition(speedX, speedY);
        addGameObject(balls2[idx]);
    }

    /**
     * Drops these cached sheets so they can be collected. State 13 calls this before saving and
     * returning to the map.
     */
    private final void clearSprites() {
        spriteA = null;
        spriteB = null;
        spriteC = null;
        spriteD = null;
        spriteE = null;
        spriteF = null;
        spriteH = null;
    }

    /**
     * Releases the particle sprite and its animation slots.
     */
    private final void releaseFrames() {
        gridSprite = null;

        if (balls2 != null) {
            for (int i1 = 0; i1 < 5; i1++) {
                balls2[i1] = null;
            }
        }
    }

    static SpriteSheet menuSprites[];

    /**
     * Loads the eight stage sprites once. Slot j here matches brickPositions[j] and bit j of
     * openStages.
     */
    private final void initMenuSprites() {
        if (menuSprites == null) {
            menuSprites = new SpriteSheet[8];
            int j;
            for (j = 0; j < 8; j++) {
                menuSprites[j] = new SpriteSheet();
            }

            menuSprites[0].loadSprite(25, -1);
            menuSprites[1].loadSprite(29, -1);
            menuSprites[2].loadSprite(27, -1);

            menuSprites[3].loadSprite(32, -1);
            menuSprites[4].loadSprite(30, -1);
            menuSprites[5].loadSprite(28, -1);

            menuSprites[6].loadSprite(31, -1);
            menuSprites[7].loadSprite(26, -1);
        }

    }


    /**
     * Maps a stage slot to its 10-entry group in levelCleared; unknown slots give 5.
     */
    private final int mapMenuIndex(int slot) {
        switch (slot) {
            case 0:
                return 0;
            case 1:
                return 5;
            case 2:
                return 1;
            case 3:
                return 6;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 7;
        }
        return 5;
    }

    /**
     * The map background sheet for drawMenu. It loads on first use and resetState drops it.
     */
    static SpriteSheet fontSprite;

    // Draws the info text for the selected stage
    private final void drawHud(Graphics g) {
        // Open stages show a count, cash for stage 1, or a fixed line for stages 3 and 7, then the
        // stage title at textTable[25 + difficulty]. Closed stages show a shared title.
        if ((openStages & (1 << difficulty)) != 0) {
            if (difficulty != 1 && difficulty != 3 && difficulty != 7) {
                int count = 0;
                extraLevels = mapMenuIndex(difficulty);
                for (int i1 = 0; i1 < 10; i1++) {
                    // levelCleared holds 10 entries per stage; mapMenuIndex gives groups 0 to 4 for
                    // the stages counted here, so the index stays below 50.
                    count += levelCleared[i1 + extraLevels * 10] ? 1 : 0;
                }

                drawLabel(g, 0, 61, 10, new StringBuffer().append(textTable[197]).append(count).toString(), 2);
            }

            if (difficulty == 1) {
                drawLabel(g, 0, 61, 10, new StringBuffer().append("$").append(cash).append(" ").toString(), 2);
            }

            if (difficulty == 3) {
                drawLabel(g, 0, 64, 10, textTable[245], 2);
            }

            if (difficulty == 7) {
                drawLabel(g, 0, 64, 10, textTable[244], 2);
            }

            drawLabel(g, 1, 64, 0, textTable[25 + difficulty], 2);
        } else {
            drawLabel(g, 1, 64, 0, textTable[199], 2);

            if (difficulty == 7 || difficulty == 3) {
                if (difficulty == 7) {
                    drawLabel(g, 0, 64, 10, textTable[247], 2);
                } else {
                    drawLabel(g, 0, 64, 10, textTable[248], 2);
                }
            } else {
                drawLabel(g, 0, 64, 10, textTable[34], 2);
            }
        }
    }

    /**
     * Drops three power-ups of type row from the hazard: 20 px left and 31 px down, straight 23 px
     * down, and 15 px right and 38 px down of (offsetX, offsetY). In 1/256 units, 5120 is 20 px
     * and 5888 is 23 px.
     */
    private final void drawBlockRow(int row) {
        spawnPowerUp(row, offsetX - 5120, offsetY + 5888 + 2048);
        spawnPowerUp(row, offsetX, offsetY + 5888);
        spawnPowerUp(row, offsetX + 3840, offsetY + 5888 + 3840);
    }

    /**
     * Tests the three hazard lines at the paddle's row. The middle line runs straight down from
     * the centre. The side lines leave 26 px (6656) either side of the centre at the hazard's y +
     * 20 px and slope 1:1.
     */
    private final void checkCollision() {
        int scrollTop = offsetY + 5120;
        int paddleBottom = paddleA.y;
        int startX = offsetX;
        // At the paddle's y, each side line lies 26 px plus the paddle's distance below the lines'
        // start from the centre. innerLeft and innerRight are those two x values.
        int innerLeft = (startX - 6656 + scrollTop) - paddleBottom;
        int innerRight = (paddleBottom - scrollTop) + (startX + 6656);

        if (((paddleA.getRight() >= startX && paddleA.getLeft() <= startX)
                || (paddleA.getRight()) >= innerLeft && (paddleA.getLeft()) <= innerLeft)
                || (paddleA.getRight() >= innerRight && paddleA.getLeft() <= innerRight)) {
            paddleA.addFlag(8192);
            // A strike flags the paddle with 8192 and removes every ball. With ballCount 0 and
            // phase 3, playFrame neither adds a ball nor takes a life until the particles finish.
            ballCount = 0;
            subPhase = 0;
            phase = 3;
        }
    }

    /**
     * Adds up to count balls cloned from the first one, each with a randomised
     * horizontal speed, an upward vertical speed and the given sticky state.
     */
    static final void spawnBalls(int count, boolean sticky) {
        // Stops early once 9 balls exist, the size of balls. balls[0] must exist, since every new
        // ball copies it.
        for (int i = 0; i < count && ballCount < 9; i++) {
            balls[ballCount] = new Actor(balls[0]);

            // ballCount - i stays equal to the number of balls before the call, so the speed comes
            // from a random original ball. The added offset 256 - (x % 512) lies between -255 and
            // 256.
            balls[ballCount].velocityX = balls[(random.nextInt() & 0xFFF) % (ballCount - i)].velocityX
                    + (randomSpeed() - ((random.nextInt() & 0xFFF) % (randomSpeed() * 2)));
            balls[ballCount].velocityY = -Math.abs(balls[0].velocityY);
            balls[ballCount].launch();
            balls[ballCount].sticky = sticky;
            ballCount++;
        }
    }

    // Steps the paddle up one size level
    private static final void widenPaddle(Sprite paddle) {
        // sizeIndex runs from 0 to 4.
        if (paddle.sizeIndex < 4) {
            paddle.sizeIndex++;
        }
        // Each size has its own flag for the Sprite. At size 4 the call still adds flag 512 again.
        switch (paddle.sizeIndex) {
            case 1:
                paddle.addFlag(4096);
                break;
            case 2:
                paddle.addFlag(128);
                break;
            case 3:
                paddle.addFlag(1024);
                break;
            case 4:
                paddle.addFlag(512);
                break;
        }
    }

    // Steps the paddle down one size level
    private static final void narrowPaddle(Sprite paddle) {
        // At size 0 the call still adds flag 32 again.
        if (paddle.sizeIndex > 0) {
            paddle.sizeIndex--;
        }
        switch (paddle.sizeIndex) {
            case 0:
                paddle.addFlag(32);
                break;
            case 1:
                paddle.addFlag(64);
                break;
            case 2:
                paddle.addFlag(2048);
                break;
            case 3:
                paddle.addFlag(256);
                break;
        }
    }

    // Widens one paddle and narrows the other, depending on paddleSwapped
    static final void updatePaddles() {
        // In bonus stages, true means the player scored: the player's paddle widens and the top
        // one narrows. False does the reverse.
        if (paddleSwapped) {
            widenPaddle(paddleA);
            narrowPaddle(demoPlayer);
        } else {
            widenPaddle(demoPlayer);
            narrowPaddle(paddleA);
        }
    }

    /**
     * Ends the current level and picks the next game state from the level number.
     */
    private static final void finishLevel() {
        // The sheet kept in spriteI is let go.
        if (spriteI != null) {
            spriteI = null;
        }

        // startLevel does not store levels 50 to 59 in levelNumber, so a group above 4 comes from
        // the special series (60 to 69 gives 6). That case is ended like a bonus run, with
        // menuIndex 1 and map slot 3.
        extraLevels = levelNumber / 10;
        LevelMap.randomLevel = false;

        levelComplete2 = false;

        // gameState 13 below shows the bonus results next.
        if (extraLevels > 4) {
            menuIndex = extraLevels - 5;
            bonusStage = true;
            levelComplete2 = true;
            bonusRound = true;
            difficulty = 3;
        }

        frameCounter2 = 0;
        gameState = 13;
        SpriteSheet.activeFrame = 0;

        System.out.println(new StringBuffer().append("lllllllllll ").append(levelNumber).toString());

        // The first time a run ends after group 4, the map opens with slot 6 (group 4) selected,
        // and finishRun treats this as the end of the whole run.
        if (extraLevels == 4 && !allCleared) {
            gameState = 21;
            difficulty = 6;
        }
    }

    static boolean bonusRound = false;
    static boolean bonusStage = false;

    /**
     * Splits a text resource on "*" delimiters and draws each resulting line
     * vertically starting at the given screen y-coordinate.
     */
    private static final void drawLines(Graphics g, int textId, int startY, int lineSpacing) {
        int s;
        int i = -1;

        // For example, "A*B" draws A at startY and B one lineSpacing lower. Text with no '*' is a
        // single line.
        while ((s = textTable[textId].indexOf("*", i + 1)) != -1) {
            drawLabel(g, 0, 64, startY, textTable[textId].substring(i + 1, s), 2);
            i = s;
            startY += lineSpacing;
        }
        drawLabel(g, 0, 64, startY, textTable[textId].substring(i + 1, textTable[textId].length()), 2);
    }

    /**
     * Fills the box in one colour, then draws three outlines 2, 1 and 0 px outside it, so the
     * panel reaches 2 px beyond w and h on every side.
     */
    private static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x0044005a);
        g.fillRect(x, y, w, h);

        g.setColor(0x007a00ec);
        g.drawRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(0x0038d2ff);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(0x002a33fc);
        g.drawRect(x, y, w, h);
    }

    static boolean freshStart = true;
    static boolean unlockedAll = false;
    static long recordTime = -1L;
    static boolean keyLocked = false;
    static boolean levelEnding = false;
    static int speedStep = 0;
    static int bgColor = 0;
    static boolean pendingBonus;
    static int[] bgColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static int[] stageMarks = {19, 22, 31, 35, 39};
    static int[][] spawnPoints = {{62, 24}, {16, 32}, {49, 59}, {0, 64}, {14, 103}, {65, 89}, {101, 99}, {95, 57}};
    /**
     * All game text, loaded from t.dat by loadTexts and indexed by number. The last 50 entries are
     * the level names.
     */
    static String[] textTable;
    static SpriteSheet sheet;
    static SpriteSheet displaySheet = null;
    static int duration;
    static int fontIndex;
    static int recordCount = 1;
    static int recordIndex;
    static int menuItem;
    static boolean touchEnabled;
    static boolean scrolling;
    static int textLength;
    static SpriteSheet nextSheet = null;
    static SpriteSheet secondSheet = null;
    static SpriteSheet recordSheet = null;
    static SpriteSheet outSheet = null;
    static SpriteSheet prefetchSheet = null;
    static boolean firstRunDone = false;
    int previousState = 0;
    static int previousDialogState = 0;
    static boolean rulesShown;
    static boolean creditsShown;
    static boolean ballLost;
    static int highestLevel = 0;
    /**
     * The number of power-ups still falling. spawnPowerUp raises it, and updatePowerUps lowers it
     * on a catch or when one falls out.
     */
    static int fallingPowerUps = 0;
    static boolean hintShown = false;
    static int[] charMap;
    static int playMode;
    static PowerUp[] powerUps;
    static int powerUpCount = 0;
    static Animation[] gameObjects;
    static int gameObjectCount;
    /**
     * One flag per normal level, 0 to 49, set when that level's bonus drop is caught. The map
     * counts 10 per group.
     */
    static boolean[] levelCleared = new boolean[50];
    static boolean[] bonusUnlocked = new boolean[5];
    static boolean[] bonusCompleted = new boolean[5];
    static SpriteSheet boardSprite;
    /**
     * Position of the falling bonus drop in 1/256 px. ballY -1 means there is no drop.
     */
    static int ballX;
    static int ballY;
    static int bounceCount;
    static LevelMap currentLevel;
    static int bonusLevel = 0;
    static int bonusScore = 0;
    static int bonusTimer = 0;
    Animation currentObject;
    /**
     * The ten best cash totals, highest first, kept by insertHighScore and saved 4 bytes each.
     */
    static long[] highScores = new long[10];
    static int gameSpeed = 1;
    static boolean soundEnabled = true;
    static boolean vibrationEnabled = true;
    static int hitStreak;
    static boolean warningShown = false;
    static int comboCount;
    static String infoText;
    static boolean doubleBallActive = false;
    static Image cachedImage;
    static boolean allCleared = false;
    static long lastHitTime;
    static int lastHitX;
    static int lastHitY;
    static boolean timeWarned = false;
    static boolean timeExpired = false;
    static int timeTicks = 0;
    /**
     * Multiplies the cash paid for catches: 2 during double score, 1 otherwise.
     */
    static int scoreMultiplier = 1;
    static boolean launchPending;
    static boolean needsRedraw = true;
    static String messageText = null;
    static int messageTimer = 0;
    static int messageColor;
    static int keyRepeat = 0;
    static int keyTimer = 0;
    static int savedState = 0;
    static boolean keyConsumed = false;

    // Spins until the given number of milliseconds has passed.
    private static final void busyWait(long ms) {
        // A zero or negative ms returns without spinning.
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
    }

    /**
     * Drops the previous level's images, sprites and object table before startLevel builds the
     * next one.
     */
    private final void resetState() {
        drawingHud = false;
        cachedImage = null;
        if (LevelMap.animation != null) {
            LevelMap.animation = null;
            LevelMap.screen = null;
        }
        currentLevel = null;
        fontSprite = null;
        if (boardSprite != null) {
            boardSprite = null;
        }
        if (backdropSprite != null) {
            backdropSprite = null;
        }
        if (paddleA != null) {
            paddleA = null;
        }
        demoPlayer = null;
        if (gameObjects != null) {
            for (int i = 0; i < gameObjectCount; i++) {
                gameObjects[i] = null;
            }
        }
        gameObjectCount = 0;
        currentObject = null;
        sheet = null;
        displaySheet = null;
        // A collection is requested so the freed memory is available for the loads that follow.
        System.gc();
    }

    // Level names are stored in the last 50 entries of the text table.
    private final String selectLevelName(int level) {
        // level must be 0 to 49 to stay inside the table. The name is also kept in infoText for
        // when the bonus drop is caught.
        return infoText = textTable[textTable.length - 50 + level];
    }

    /**
     * Pausing saves the current state and shows the pause screen (7). Unpausing restores the saved
     * state. If the saved state was itself 7, as after hideNotify during a pause, the screen stays
     * paused and savedState becomes 5, so the next key resumes play.
     */
    private static final void setPaused(boolean pause) {
        if (pause) {
            savedState = gameState;
            gameState = 7;
            frameCounter = 0;
            System.gc();
        } else {
            // Leaving the pause screen or play reapplies every ball's speed.
            if (gameState == 7 || gameState == 5) {
                for (int i = 0; i < ballCount; i++) {
                    balls[i].applySpeed();
                }
            }
            // gameState comes back from savedState, whatever it was before the pause.
            gameState = savedState;
            if (savedState == 7) {
                savedState = 5;
            }
        }
    }

    /**
     * Acts only when this canvas is cMIDlet's current canvas. It clears held keys and marks the
     * canvas hidden so the loop stops repainting.
     */
    protected final void hideNotify() {
        if (cMIDlet.currentCanvas != this) {
            return;
        }
        savedState = gameState;
        hidden = true;
        keysDown = 0;
        if (gameState != 23) {
            frameCounter = 0;
        }
        // State 32 is left alone. In play (state 5) the game goes to the pause screen with 5
        // saved. Other states go through setPaused(false), after 38 and 40 have been swapped for
        // previousState and previousDialogState.
        if (gameState != 32) {
            if (savedState == 38) {
                savedState = previousState;
            }
            if (savedState == 40) {
                savedState = previousDialogState;
            }
            // Any state other than play is passed through setPaused(false), which restores
            // savedState as the current state.
            if (savedState != 5) {
                if (gameState != 23) {
                    frameCounter = 0;
                }
                setPaused(false);
            } else {
                gameState = 7;
            }
        }
    }

    /**
     * Clears hidden so repainting resumes, and restarts frameCounter except in state 23.
     */
    protected final void showNotify() {
        if (cMIDlet.currentCanvas != this) {
            return;
        }
        hidden = false;
        if (gameState != 23) {
            frameCounter = 0;
        }
    }

    /**
     * Builds level `level`. Levels 0 to 49 are normal, 50 to 59 are bonus stages and 60 to 69 are
     * the special series. It resets the per-level flags, the 3:00 clock, the balls and the
     * power-ups, loads the LevelMap, background and board sheet, and puts one ball on the paddle.
     */
    protected final void startLevel(int level) {
        freshStart = false;
        pendingBonus = false;
        needsRedraw = true;
        levelEnding = false;
        ballLost = false;
        warningShown = false;
        speedStep = 0;
        drawingHud = false;
        launchPending = false;
        resetState();
        // highestLevel rises only for normal levels, and it is saved at once, even if the level is
        // then refused below.
        if (level > highestLevel && level < 50) {
            highestLevel = level;
            saveProgress();
        }
        // A level of 50 or more is refused unless a bonus stage is active or it lies in 60 through
        // 69.
        if (level >= 50 && !bonusStage && (level < 60 || level > 69)) {
            return;
        }
        // Moving to another group, or into any special level, switches to play directly.
        // levelNumber / 10 compares groups, so 19 to 20 counts as a change.
        if (levelNumber != -1 && levelNumber / 10 != level / 10 || level >= 60 && level < 70) {
            gameState = 5;
        }
        comboCount = 0;
        Sprite.dirty = false;
        messageText = null;
        powerUpCount = 0;
        ballCount = 0;
        doubleBallActive = false;
        timeBonusBudget = 180000L;
        timeWarned = false;
        fallingPowerUps = 0;
        timeExpired = false;
        timeTicks = 0;
        phase = 0;
        System.gc();
        // Bonus levels leave levelNumber at the last normal level, so finishLevel and the board
        // sheet still see that level's group.
        if (level < 50 || level >= 60 && level < 70) {
            levelNumber = level;
        }
        Image background;
        // A bonus stage picked from the map (playMode 3) loads level 55 + bonusLevel with
        // bonusLevel's background. One reached during a run uses the background for level - 50.
        if (bonusStage) {
            if (playMode == 3) {
                background = createBgImage(bonusLevel, false);
                level = 55 + bonusLevel;
            } else {
                background = createBgImage(level - 50, false);
            }
            bonusScore = 0;
            bonusTimer = 0;
        } else if (level >= 60 && level < 70) {
            background = createBgImage(0, true);
        } else {
            background = createBgImage(level / 10, true);
        }
        currentLevel = new LevelMap();
        currentLevel.loadLevel(level);
        currentLevel.mapImage = background;
        paddleA = new Sprite();
        // Fresh tables for this level: 9 balls, 60 effect objects and 20 falling power-ups.
        balls = new Actor[9];
        gameObjects = new Animation[60];
        powerUps = new PowerUp[20];
        balls[ballCount] = new Actor(paddleA.animation, 28928, fieldWidth() / 3, fieldWidth());
        paddleA.heldActor = balls[ballCount++];
        hitStreak = 0;
        bounceCount = 0;
        // The top paddle exists only in bonus stages. It starts at x 15 px (3840).
        if (bonusStage && demoPlayer == null) {
            demoPlayer = new Sprite();
            demoPlayer.x = 3840;
            demoPlayer.addFlag(1);
        }
        // -1 means no bonus drop and no recorded hit yet.
        ballY = -1;
        lastHitX = -1;
        lastHitY = -1;
        lastHitTime = -1L;
        boardSprite = new SpriteSheet();
        if (level >= 60 && level < 70) {
            boardSprite.loadSprite(46, 76);
        } else {
            boardSprite.loadSprite(46 + levelNumber / 10, 76 + levelNumber / 10);
        }
        if (level < 50) {
            selectLevelName(level);
        } else {
            selectLevelName(0);
        }
        // Plays clip 0 when sound is on.
        onGameEvent(0, 1);
        keyTimer = 0;
        // Keys are cleared so a key still held from the previous screen neither steers nor
        // launches.
        keysDown = 0;
        keyRepeat = 0;
        keyConsumed = false;
    }

    // Renders the 128x128 playfield background with its border tiles.
    private final Image createBgImage(int index, boolean withDecoration) {
        // SpriteSheet.graphics is left on this image after returning. renderState points it back
        // at the screen at the start of each frame.
        Image image = Image.createImage(128, 128);
        SpriteSheet.graphics = image.getGraphics();
        SpriteSheet.graphics.setClip(0, 0, 128, 128);
        SpriteSheet.graphics.setColor(8726653);
        // Index 5 uses group 0's colour and sheets. After this remap index is 0 to 4, which fits
        // the five entries of bgColors.
        if (index == 5) {
            index = 0;
        }
        bgColor = bgColors[index];
        SpriteSheet.graphics.setColor(bgColor);
        SpriteSheet.graphics.fillRect(0, 0, 128, 128);
        SpriteSheet pattern = new SpriteSheet();
        if (index != 5) {
            pattern.loadSprite(0 + index, -1);
            pattern.drawFrame(0, 9, 13, 0);
        }
        SpriteSheet.graphics.setClip(0, 0, 128, 128);
        SpriteSheet border = new SpriteSheet();
        border.loadSprite(7, 52);
        if (index == 5) {
            border.currentFrame = 1;
        } else {
            border.currentFrame = index;
        }
        // Side walls are 29 tiles 4 px apart from y 13, at x 5 and x 119. The top row is 22 tiles
        // 5 px apart from x 9, at y 9, with corner frames 0 and 2. playFrame bounces balls at 9
        // px, 119 px and 13 px, just inside these walls.
        for (int row = 0; row < 29; row++) {
            border.drawFrame(3, 5, 13 + row * 4, 0);
            border.drawFrame(3, 119, 13 + row * 4, 1);
        }
        for (int column = 0; column < 22; column++) {
            border.drawFrame(1, 9 + column * 5, 9, 0);
        }
        border.drawFrame(0, 5, 9, 0);
        border.drawFrame(2, 119, 9, 0);
        // The decoration is sprite 9, the same banner drawLifeAndCash uses, drawn at (1, 1).
        if (withDecoration) {
            SpriteSheet decoration = new SpriteSheet();
            decoration.loadSprite(9, -1);
            decoration.drawFrame(0, 1, 1, 0);
        }
        System.gc();
        return image;
    }

    /**
     * Chooses the level after a cleared one, saves progress and returns to play.
     */
    private final void nextLevel() {
        if (levelNumber < 60) {
            // After the last level of a group, where levelNumber + 1 is divisible by 10 (for
            // example level 9), the group's bonus stage 50 + extraLevels follows. Otherwise the
            // next level follows, wrapping from 49 to 0; a random level keeps the same number.
            if (!bonusStage && !LevelMap.randomLevel && (levelNumber + 1) % 10 == 0) {
                bonusStage = true;
                startLevel(50 + extraLevels);
            } else {
                bonusStage = false;
                startLevel((levelNumber + (LevelMap.randomLevel ? 0 : 1)) % 50);
            }
        } else {
            // Special levels from 60 on simply count upward.
            startLevel(levelNumber + 1);
        }
        saveProgress();
        gameState = 5;
        System.gc();
    }

    // Maps characters to font glyph indices: A-Z, 0-9, punctuation, then a-z.
    private final void buildCharMap() {
        // Codes start at 1, so 0 means no glyph. A to Z get 1 to 26, 0 to 9 get 27 to 36, the nine
        // punctuation marks 37 to 45, and a to z 46 to 71.
        charMap = new int[256];
        int code = 0;
        for (int c = 65; c <= 90; c++) {
            charMap[c] = (byte) ++code;
        }
        for (int c = 48; c <= 57; c++) {
            charMap[c] = (byte) ++code;
        }
        charMap[46] = (byte) ++code;
        charMap[44] = (byte) ++code;
        charMap[47] = (byte) ++code;
        charMap[61] = (byte) ++code;
        charMap[43] = (byte) ++code;
        charMap[33] = (byte) ++code;
        charMap[58] = (byte) ++code;
        charMap[63] = (byte) ++code;
        charMap[39] = (byte) ++code;
        for (int c = 97; c <= 122; c++) {
            charMap[c] = (byte) ++code;
        }
    }

    /**
     * Draws text with font sheet hudSprites[index]. Indexes 7 and up draw nothing.
     */
    private static final void drawLabel(Graphics graphics, int index, int x, int y, String text, int align) {
        int anchor = 4;
        if (index >= 7) {
            return;
        }
        // Align 0, 1 and 2 become the MIDP anchors LEFT (4), RIGHT (8) and HCENTER (1) on x.
        switch (align) {
            case 0:
                anchor = 4;
                break;
            case 1:
                anchor = 8;
                break;
            case 2:
                anchor = 1;
                break;
            default:
                break;
        }
        // Drawing goes to SpriteSheet.graphics rather than the graphics argument, so callers point
        // it at their target first.
        SpriteSheet label = hudSprites[index];
        SpriteSheet.textOffset = 0;
        label.drawText(SpriteSheet.graphics, text, x, y, anchor);
    }

    /**
     * Appends to gameObjects (60 slots) and marks the object active. Once the count has passed 50,
     * new objects are ignored.
     */
    static final void addGameObject(Animation object) {
        if (gameObjectCount > 50) {
            return;
        }
        object.active = true;
        gameObjects[gameObjectCount++] = object;
    }

    /**
     * Updates and draws each object. A finished one is removed by moving the last object into its
     * slot, and that slot is checked again (i--), so order is not kept.
     */
    private static final void updateObjects() {
        for (int i = 0; i < gameObjectCount; i++) {
            if (gameObjects[i].finished) {
                if (--gameObjectCount <= 0) {
                    return;
                }
                gameObjects[i] = gameObjects[gameObjectCount];
                gameObjects[gameObjectCount] = null;
                i--;
            } else {
                gameObjects[i].update(0, 0, 0, true, false);
            }
        }
    }

    /**
     * Types 0, 21 and 30 and up drop nothing. Type 29 starts the level's bonus drop. Type 20 gives
     * a random type from 1 to 13, and any other type gives type - 1.
     */
    static final void spawnPowerUp(int type, int x, int y) {
        if (type == 0 || type >= 30 || type == 21) {
            return;
        }
        // Keeps x inside the walls: below 3584 it snaps to 2304 (9 px), and from 27904 up it snaps
        // to 27648 (108 px).
        if (x - 1280 < 2304) {
            x = 2304;
        }
        if (x + 2560 >= 30464) {
            x = 27648;
        }
        // Only one bonus drop exists; a second one replaces the first one's position.
        if (type == 29) {
            pendingBonus = true;
            ballX = x;
            ballY = y;
        } else if (powerUpCount < powerUps.length) {
            PowerUp newPowerUp = new PowerUp(menuSprite);
            // At most 20 power-ups fall at once; further ones are dropped silently.
            if (type != 20)
                newPowerUp.type = type - 1;
            else
                newPowerUp.type = 1 + (random.nextInt() & 0xfff) % 13;
            newPowerUp.sprite.setAnimation(newPowerUp.type);
            newPowerUp.x = x;
            newPowerUp.y = y;
            powerUps[powerUpCount++] = newPowerUp;
            // fallingPowerUps counts the power-ups still falling. updatePowerUps decrements it when
            // one is caught or falls out.
            fallingPowerUps++;
        }
    }

    // Moves the falling bonus item and checks whether the paddle catches it.
    private static final void updateBonusDrop(Graphics graphics) {
        // The drop falls 2 px a frame.
        if (ballY > -1) {
            ballY += 512;
            // It is caught when it overlaps the paddle while still above the paddle's bottom edge
            // and the paddle lacks flag 0x2000, the hazard strike. A catch marks the level
            // cleared, shows the level name for 50 frames and pays 1500 times the multiplier.
            if ((paddleA.flags & 0x2000) == 0 && ballY < paddleA.getBottom()) {
                SpriteSheet.activeFrame = levelNumber % 10;
                int frameWidth = boardSprite.getFrameWidth();
                int frameHeight = boardSprite.getFrameHeight();
                if (ballX < paddleA.getRight() && ballX + (frameWidth << 8) > paddleA.getLeft()
                        && ballY + (frameHeight << 8) > paddleA.getTop()) {
                    onGameEvent(9, 1);
                    if (levelNumber < 50) {
                        levelCleared[levelNumber] = true;
                    }
                    ballY = -1;
                    messageText = infoText;
                    messageColor = -2136993632;
                    messageTimer = 50;
                    cash += (long) (1500 * scoreMultiplier);
                }
            } else {
                // Once it is past the paddle, or the paddle has been struck, the drop is lost.
                ballY = -1;
            }
        }
        if (ballY > -1) {
            SpriteSheet.activeFrame = levelNumber % 10;
            // It is also removed when its frame would reach the bottom edge of the screen.
            if ((ballY >> 8) + boardSprite.getFrameHeight() < 128) {
                boardSprite.drawFrame(levelNumber % 10, ballX >> 8, ballY >> 8, 0);
            } else {
                ballY = -1;
            }
        }
    }

    /**
     * Removes power-ups that have fallen out, applies caught ones and moves the rest. Removal
     * moves the last entry into the slot and checks that slot again.
     */
    private static final void updatePowerUps(boolean isLoading) {
        for (int i = 0; i < powerUpCount; i++) {
            // A power-up has fallen out once its y is more than 10 px (2560) below the bottom of
            // the screen (32768).
            if (powerUps[i].y - 2560 > 32768) {
                fallingPowerUps--;
                if (--powerUpCount <= 0) {
                    return;
                }
                powerUps[i] = powerUps[powerUpCount];
                powerUps[powerUpCount] = null;
                i--;
            } else if ((paddleA.flags & 0x2000) == 0 && powerUps[i].touches(paddleA)) {
                onGameEvent(9, 1);
                // The first catch of each type shows its name for 50 frames. The type indexes
                // levelFlags.
                if (!levelFlags[powerUps[i].type]) {
                    levelFlags[powerUps[i].type] = true;
                    messageText = textTable[11 + powerUps[i].type];
                    messageColor = Integer.MIN_VALUE;
                    messageTimer = 50;
                }
                // Every catch pays 300 times the multiplier, on top of any effect of its type.
                cash += (long) (300 * scoreMultiplier);
                fallingPowerUps--;
                // Types 1 and 2 add or take 256 from every ball's speedLevel. Type 3 makes the
                // paddle catch balls. Types 4 and 6 widen and narrow the paddle. Type 5 frees a
                // held ball and splits off two more. Types 7 and 12 change ball size. Type 11 pays
                // an extra 500.
                switch (powerUps[i].type) {
                    case 0:
                        if (lifeCount < 99) {
                            lifeCount++;
                        }
                        break;
                    case 1:
                        for (int j = 0; j < ballCount; j++) {
                            balls[j].speedLevel += 256;
                            balls[j].applySpeed();
                        }
                        speedStep++;
                        break;
                    case 2:
                        for (int j = 0; j < ballCount; j++) {
                            balls[j].speedLevel -= 256;
                            balls[j].applySpeed();
                        }
                        speedStep--;
                        break;
                    case 3:
                        if ((paddleA.flags & 2) == 0) {
                            paddleA.catchTriggered = true;
                        }
                        paddleA.addFlag(2);
                        break;
                    case 4:
                        widenPaddle(paddleA);
                        break;
                    case 5:
                        if (paddleA.heldActor != null) {
                            paddleA.dismount();
                        }
                        spawnBalls(2, false);
                        break;
                    case 6:
                        narrowPaddle(paddleA);
                        break;
                    case 7:
                        for (int j = 0; j < ballCount; j++) {
                            balls[j].size = 2304;
                            balls[j].radius = 1152;
                        }
                        break;
                    case 8:
                        paddleA.addFlag(16);
                        Sprite.dirty = true;
                        break;
                    case 9:
                        doubleBallActive = true;
                        break;
                    case 10:
                        paddleA.addFlag(16384);
                        break;
                    case 11:
                        cash += 500L;
                        break;
                    case 12:
                        for (int j = 0; j < ballCount; j++) {
                            balls[j].size = 2305;
                            balls[j].radius = 1152;
                        }
                        break;
                    case 13:
                        if ((paddleA.flags & 8) == 0) {
                            paddleA.boltTriggered = true;
                        }
                        paddleA.addFlag(8);
                        break;
                    default:
                        break;
                }
                // The caught power-up is removed by moving the last one into its slot; its slot is
                // then checked again.
                if (powerUpCount > 0) {
                    powerUps[i] = powerUps[--powerUpCount];
                    powerUps[powerUpCount] = null;
                    i--;
                }
            } else {
                powerUps[i].update(isLoading);
            }
        }
    }

    // Reads the text table: a count, then length-prefixed single-byte strings.
    private static final void loadTexts(String path) {
        try {
            DataInputStream resourceAsStream = new DataInputStream(Game.class.getResourceAsStream(path));
            byte[] countBytes = new byte[2];
            resourceAsStream.readFully(countBytes);
            int count = readShort(countBytes);
            textTable = new String[count];
            for (int i = 0; i < count; i++) {
                byte[] lengthBytes = new byte[2];
                resourceAsStream.readFully(lengthBytes);
                int length = readShortAt(lengthBytes, 0);
                byte[] chars = new byte[length];
                resourceAsStream.readFully(chars);
                StringBuffer buffer = new StringBuffer();
                buffer.setLength(length);
                // Each byte becomes one char, so bytes above 127 are sign-extended into chars from
                // U+FF80 up. On an error, textTable keeps whatever had been built so far.
                for (int j = 0; j < length; j++) {
                    buffer.setCharAt(j, (char) chars[j]);
                }
                textTable[i] = buffer.toString();
            }
            resourceAsStream.close();
        } catch (Exception e) {}
    }

    // Puts the current cash into the sorted table of ten high scores.
    private static final void insertHighScore() {
        // Overwrites the 10th score, then bubbles it up one place at a time until the score above
        // is not smaller. For example, with 500 and 300 at the top and cash 400, it stops at index
        // 1.
        if (cash <= highScores[9]) {
            return;
        }
        int swapped = 1;
        int pos = 9;
        highScores[pos] = cash;
        for (; swapped != 0 && pos > 0; pos--) {
            swapped = 0;
            if (highScores[pos - 1] < highScores[pos]) {
                long tmp = highScores[pos - 1];
                highScores[pos - 1] = highScores[pos];
                highScores[pos] = tmp;
                swapped = 1;
            }
        }
    }

    private static final void loadProgress() {
        // Reads record 1 into a 500-byte buffer in saveProgress's order. With no record nothing
        // changes. Multi-byte values are little-endian and unsigned, so cash comes back as 0 to
        // 4294967295. Errors are swallowed.
        byte[] data = new byte[500];
        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                int pos = 0;
                // The first byte is the save format version.
                if (data[pos++] != 1) {
                    store.closeRecordStore();
                    resetAll();
                    return;
                }
                // the fields below are read bit by bit into zero
                openStages = lifeCount = highestLevel = extraLevels = 0;
                cash = 0;
                // levelNumber is stored in one signed byte; 0 to 69 fit.
                levelNumber = data[pos++];
                gameSpeed = data[pos++];
                soundEnabled = data[pos++] != 0;
                vibrationEnabled = data[pos++] != 0;
                for (int i = 0; i < 4; i++) {
                    // Each byte is masked with 0xff, so a byte such as -1 adds 255 rather than
                    // extending the sign.
                    openStages |= (data[pos++] & 0xff) << 8 * i;
                }
                for (int i = 0; i < 4; i++) {
                    cash |= (long) (data[pos++] & 0xff) << 8 * i;
                }
                for (int i = 0; i <= 13; i++) {
                    levelFlags[i] = data[pos++] != 0;
                }
                for (int i = 0; i < 10; i++) {
                    highScores[i] = 0L;
                }
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 4; j++) {
                        highScores[i] |= (long) (data[pos++] & 0xff) << 8 * j;
                    }
                }
                for (int i = 0; i < 50; i++) {
                    levelCleared[i] = data[pos++] != 0;
                }
                firstRunDone = data[pos++] != 0;
                for (int i = 0; i < 5; i++) {
                    bonusUnlocked[i] = data[pos++] != 0;
                    bonusCompleted[i] = data[pos++] != 0;
                }
                hintShown = data[pos++] != 0;
                rulesShown = data[pos++] != 0;
                creditsShown = data[pos++] != 0;
                for (int i = 0; i < 4; i++) {
                    highestLevel |= (data[pos++] & 0xff) << 8 * i;
                }
                bonusStage = data[pos++] != 0;
                allCleared = data[pos++] != 0;
                for (int i = 0; i < 4; i++) {
                    lifeCount |= (data[pos++] & 0xff) << 8 * i;
                }
                for (int i = 0; i < 4; i++) {
                    extraLevels |= (data[pos++] & 0xff) << 8 * i;
                }
                // These two are read as == 1 while the other flags use != 0. saveProgress writes
                // only 0 or 1, so both read the same.
                freshStart = data[pos++] == 1;
                unlockedAll = data[pos++] == 1;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Writes a 147-byte record: version, level, speed, sound, vibration, open stages (4), cash (4), 14
     * level flags, ten scores (4 each), 50 cleared flags, first-run flag, five bonus
     * unlocked/completed pairs, three shown flags, highest level (4), bonus stage, all cleared,
     * lives (4), extra levels (4), fresh start, unlock-all. The order must match loadProgress byte
     * for byte.
     */
    private static final void saveProgress() {
        // The record is built here and written at the end. Field order and widths must match
        // loadProgress.
        byte[] data = new byte[500];
        int pos = 0;
        long cashValue = cash;
        int counterValue = openStages;
        int levelValue = highestLevel;
        data[pos++] = 1;
        try {
            // Opening creates the store if it is missing. The first save adds record 1, and later
            // saves overwrite it.
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            data[pos++] = (byte) levelNumber;
            data[pos++] = (byte) gameSpeed;
            data[pos++] = (byte) (soundEnabled ? 1 : 0);
            data[pos++] = (byte) (vibrationEnabled ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                data[pos++] = (byte) (counterValue & 0xff);
                counterValue >>= 8;
            }
            for (int i = 0; i < 4; i++) {
                // Only the low 32 bits of cash are written.
                data[pos++] = (byte) (int) (cashValue & 0xffL);
                cashValue >>= 8;
            }
            for (int i = 0; i <= 13; i++) {
                data[pos++] = (byte) (levelFlags[i] ? 1 : 0);
            }
            for (int i = 0; i < 10; i++) {
                long score = highScores[i];
                for (int j = 0; j < 4; j++) {
                    data[pos++] = (byte) (int) (score & 0xffL);
                    score >>= 8;
                }
            }
            for (int i = 0; i < 50; i++) {
                data[pos++] = (byte) (levelCleared[i] ? 1 : 0);
            }
            data[pos++] = (byte) (firstRunDone ? 1 : 0);
            for (int i = 0; i < 5; i++) {
                data[pos++] = (byte) (bonusUnlocked[i] ? 1 : 0);
                data[pos++] = (byte) (bonusCompleted[i] ? 1 : 0);
            }
            data[pos++] = (byte) (hintShown ? 1 : 0);
            data[pos++] = (byte) (rulesShown ? 1 : 0);
            data[pos++] = (byte) (creditsShown ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                data[pos++] = (byte) (levelValue & 0xff);
                levelValue >>= 8;
            }
            data[pos++] = (byte) (bonusStage ? 1 : 0);
            data[pos++] = (byte) (allCleared ? 1 : 0);
            int lives = lifeCount;
            for (int i = 0; i < 4; i++) {
                data[pos++] = (byte) (lives & 0xff);
                lives >>= 8;
            }
            long extra = extraLevels;
            for (int i = 0; i < 4; i++) {
                data[pos++] = (byte) (int) (extra & 0xffL);
                extra >>= 8;
            }
            data[pos++] = (byte) (freshStart ? 1 : 0);
            data[pos++] = (byte) (unlockedAll ? 1 : 0);
            // Only pos bytes, 147 in all, are written, not the whole buffer. Any error is
            // swallowed and leaves the previous record in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, pos);
            } else {
                store.setRecord(1, data, 0, pos);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {}
    }


	/**
	 * Start offsets of resources in SpriteSheet.dataIO; resource i spans offsets[i] up to
	 * offsets[i + 1]. Loading takes entries 6 to 7, a 1377-byte image, as backgroundImage for the
	 * results screen.
	 */
	static final int[] offsets = { 0, 1715, 4127, 5660, 7826, 9392, 10336,
			11713, 11937, 12654, 12820, 13571, 14232, 15133, 15928, 16630,
			17499, 17678, 17912, 18058, 18810, 19344, 19660, 20450, 20635,
			21411, 21920, 22327, 22756, 23311, 23773, 24290, 24709, 25273,
			25802, 26021, 26422, 26601, 26855, 27014, 27260, 27895, 28075,
			32357, 33078, 33882, 34160, 35170, 35616, 36534, 37329, 37882,
			38011, 38065, 38089, 38101, 38119, 38469, 38493, 38551, 38589,
			38763, 38945, 38993, 39005, 39017, 39057, 39069, 39093, 39117,
			39147, 39171, 39201, 39561, 39921, 39999, 40063, 40129, 40195,
			40261, 40327, 40393 };
	static boolean absFlag = false;
	static long recordId = -1L;
	static boolean appendFlag = false;
	static int charIndex = 0;
	static String[] closeLabels;
	static String[] closeRecordStoreLabels;
	static String[] compareLabels;
	static String[] imageLabels;

	static boolean playerReady = true;
	static int threadCounter = 0;
	static int scrollStep = 0;
	static int lastPosition = 0;
	static int deleteValue = 0;
	static int destroyCount = 0;
	static boolean drawingBack = false;
	static boolean lineFlag = false;
	static long lastDrawTime = 0L;
	static int roundOffset = 0;
	static String[] fillLabels = new String[5];
	static boolean roundFlag;
	static int[] triangleColors = { 8726653, 2636423, 1998882, 10618627,
			12343296 };
	static int[] powerUpSlots = { 19, 22, 31, 35, 39 };
	static SpriteSheet classSheet;
	static int fontValue;
	static int graphicsValue;
	static int recordValue;
	static int resourceValue;
	static boolean translateFlag;
	static boolean indexFlag;
	static boolean sideFlag = false;
	static int lengthValue;
	static SpriteSheet nextLongSheet = null;
	static SpriteSheet openSheet = null;
	static SpriteSheet printSheet = null;
	static int readValue;
	static int realizeValue;
	static int[] repaintValues;
	static SpriteSheet serviceSheet = null;
	static boolean charFlag = true;
	static boolean clipFlag = true;
	SpriteSheet colorSheet;

	int currentValue = 95;
	int fontSize = 10;
	int fullScreenValue = 20;
	int lengthLimit = 15;
	int[] recordValues = new int[3];

	static int startValue = 0;
	static int stopValue = 0;

	static boolean substringFlag = true;
	static boolean toStringFlag = false;

	int translateValue = 0;

	static int vibrateValue = 0;

	static long animTime = 0L;

	static boolean runFlag = true;

	static int stepValue = 0;
	static int slotCount = 0;
	static String[] levelNames;
	static int gapValue = 0;

	static boolean levelLoaded;
	static boolean waitingForInput;
	static int frameIndex = 0;
	static int pageIndex = 0;

	static boolean softKeyPressed = false;

	static int resultIndex = -1;

	static String[] puzzleTexts;
	static int puzzleIndex;
	static int puzzleReward;


	static int zIndex = 0;
	static int scaleValue = 0;
	static int choiceIndex = -1;
	private static Player[] players = new Player[15];
	static boolean activeFlag = true;

	static int[] base64Table;
	static int stepCount;
	static SpriteSheet[] frameSprites;
	static SpriteSheet levelSprite;
	static SpriteSheet cornerSprite;
	static SpriteSheet overlaySprite;
	static int bonusCount = 0;
	static int brickTotal;
	static boolean highlighted = false;
	static Sprite paddleB;
	static int[] widthTable = { 768, 768, 768, 768, 1024 };
	static int[] heightTable = { 8, 7, 7, 6, 6 };
	static int[] offsetTable = { 512, 768, 1024, 1280, 1536 };
	static boolean bonusOn = false;
	static int rowCount = 0;
	static boolean uiVisible = true;
	static int bonusPayout = 0;
	static boolean stageComplete = false;
	static boolean sceneActive = false;
	static int sceneCounter = 0;
	static int fadeCounter = 0;
	static boolean sceneReady;
	Animation currentAnim;
	int tickCounter = 0;
	int eventCounter = 0;
	int groupCount;
	int hitTotal = 0;
	int keyTicks = 0;
	int lineTicks = 0;
	static int pendingIndex = -1;
	static long markTime = -1L;
	static boolean queueFlag;
	static long[] times;
	static int tickStep = 1;
	static boolean updateEnabled = true;
	static boolean viewEnabled = true;
	static Graphics bufferGraphics;
	static int xPosition;
	static int[] yValues;
	static boolean canvasPaused = false;
	static boolean gamePaused = false;
	static int lowerLimit;
	static int upperLimit = 5;
	static boolean soundPaused = false;
	static boolean fadeActive = false;
	static int introTimer;
	static boolean pauseFlag = false;
	static boolean countingActive = false;
	static boolean countStarted = false;
	static int countTarget = 0;
	static long countStartTime = 0L;
	static int textIndex;
	static int elapsedSeconds;
	static String resultText;
	static boolean textShown = false;
	static SpriteSheet[] extraSprites;
	static boolean jumpFlag = false;
	boolean firstPaint = true;
	static boolean showIntro = true;
	static boolean skipIntro = false;
	static SpriteSheet dialogSprite = null;
	static String leftSoftKeyLabel = "";
	static String rightSoftKeyLabel = "";
	static long lastMoney;
	static int lastSecondDigit;
	static int lastScrollY;
	static int lastScrollX;
	static int lastLives;
	static long multiplierTick = 0L;
	static boolean hudDirty = false;
	static boolean hudFlag = false;
	static boolean hudRedrawn = false;
	static boolean multiplierEnded = false;
	static boolean drawingHud = false;
	static int bonusTotal = 0;
	static int bonusShown = 0;
	static int bonusStep = 0;
	static int bonusTarget = 0;
	static int bonusFactor = 1;
	static String inputText = "";
	static boolean gameOver = false;
	static boolean doubleScore = false;
	static int doubleScoreSeconds = 0;
	static int frameTotal = 0;
	static int moveCount = 0;
	static int scrollCount = 0;
	static boolean repaintAll = true;

	static int[][] blinkColors = {
			{ 3182832, 53488, 15790320, 53488, 3182832 },
			{ 61552, 11595824, 15790288, 11595824, 61552 },
			{ 12644352, 15790112, 15790288, 15790112, 12644352 },
			{ 61552, 11595824, 15790288, 11595824, 61552 } };

	int blinkPhase;
	int blinkTimer;
	static int queuedIndex = -1;
	static long frameStartMillis = 0L;
	static long lastFrameMillis = 0L;
	static boolean levelComplete;
	static boolean firstLaunch = true;
	static int cursorValue;
	static int hitCount = 0;
	static int keyCode = 0;
	static boolean returnedFromPause = false;
	static int stateTimer = 0;
	static int frameDelay = 50;
	static boolean loopFlag = false;
	static int loopCount = 0;
	static boolean exitConfirmed = false;
	static long frameDuration;
	static long timeoutStart = -1L;
	static int scrollLimit = 0;
	static long pauseTime = 0L;
	static long startTime = 0L;
	static long playTime = 0L;
	static long idleTime = 0L;
	static long totalTime = 0L;
	int textScroll = 0;
	int lineOffset = 0;
	public String[] pageLines = null;
	public int pageCount = 0;
	static int pageNumber = 0;

	// Ball speed: grows as the level's bricks are cleared, with a fixed value
	// in bonus stages.
	static final int ballSpeed() {
		// The lowest speed grows by 5 per level, so level 10 gives 690. 1280 is the top speed.
		int minSpeed = 640 + 5 * levelNumber;
		if (!bonusStage && !stageComplete && !LevelMap.hasBonusTile) {
			int left = LevelMap.blockCount;
			// Once any tile has gone, each cleared tile counts 1.8 times. With 50 tiles and 40
			// left, left becomes 40 - 10 * 4 / 5 = 32, and at level 10 the speed is 1280 - 590 *
			// 32 / 50 = 903.
			if (left != LevelMap.tileCount) {
				left = LevelMap.blockCount - (LevelMap.tileCount - LevelMap.blockCount) * 4 / 5;
			}
			int speed = 1280 - (1280 - minSpeed) * left / LevelMap.tileCount;
			// left goes below zero once most tiles are cleared, and this cap then holds the speed
			// at 1280.
			if (speed > 1280) {
				speed = 1280;
			}
			// Per update the speed may rise by only one step, (1280 - minSpeed) / tileCount, above
			// the last value (11 in the example). lineFlag records that it was held back.
			if (speed - lastPosition > (1280 - minSpeed) / LevelMap.tileCount
					&& !drawingBack) {
				speed = lastPosition + (1280 - minSpeed) / LevelMap.tileCount;
				lineFlag = true;
			}
			scrollStep = (speed - minSpeed) / 15;
			if (!drawingBack) {
				// Within 200 ms of the last update the previous value is returned, raised to
				// minSpeed if needed, so balls do not change speed every frame.
				if (System.currentTimeMillis() - lastDrawTime <= 200L
						&& lastDrawTime != 0L) {
					if (lastPosition < minSpeed) {
						lastPosition = minSpeed;
					}
					return lastPosition;
				}
				lastDrawTime = System.currentTimeMillis();
				// Each unit of roundOffset shifts the speed by 256, clamped between minSpeed and
				// 1280.
				if (roundOffset != 0) {
					speed += roundOffset * 256;
					if (speed < minSpeed) {
						speed = minSpeed;
					}
					if (speed > 1280) {
						speed = 1280;
					}
				}
				lastPosition = speed;
				return speed;
			}
			// While drawingBack is set, the speed climbs from minSpeed by scrollStep per second
			// for 15 s. After that drawingBack clears and the timer restarts.
			if (lastDrawTime == 0L) {
				return minSpeed;
			}
			int seconds = 1;
			if (lastDrawTime != 0L) {
				seconds = (int) ((System.currentTimeMillis() - lastDrawTime) / 1000L);
			}
			if (seconds <= 15) {
				deleteValue = scrollStep * seconds + 640 + 5 * levelNumber;
				lastPosition = deleteValue;
			} else {
				drawingBack = false;
				lastDrawTime = System.currentTimeMillis();
			}
			return deleteValue;
		}
		// In bonus stages, after the stage is complete or at LevelMap.hasBonusTile, the base is 1536. It
		// is clamped to 1280 only when roundOffset is nonzero.
		int speed = 1536;
		if (roundOffset != 0) {
			speed += roundOffset * 256;
			if (speed < minSpeed) {
				speed = minSpeed;
			}
			if (speed > 1280) {
				speed = 1280;
			}
		}
		return speed;
	}

	/**
	 * Zero counts as positive.
	 */
	public static final int sign(int x) {
		return (x >= 0) ? 1 : -1;
	}

	/**
	 * Reads two bytes little-endian as an unsigned value, so {0x34, 0x12} gives 0x1234.
	 */
	public static final int readShort(byte[] data) {
		return (data[0] & 0xff) | (data[1] & 0xff) << 8;
	}

	public static final int readShortAt(byte[] data, int pos) {
		return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
	}

	/**
	 * Reads four bytes little-endian. A last byte above 127 gives a negative int.
	 */
	public static final int readInt(byte[] data) {
		return (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16
				| (data[3] & 0xff) << 24;
	}

	// Moves the menu selection with the pressed keys and reports whether an
	// item was chosen.
	private static final boolean stepState(int count) {
		// 0x505 covers -59, -61 and keys 2 and 4, which step the selection back. 0x500a covers
		// -60, -62 and keys 6 and 8, which step it forward.
		if ((curKeysDown & 0x505) != 0) {
			onGameEvent(2, 1);
			difficulty--;
		}
		if ((curKeysDown & 0x500a) != 0) {
			onGameEvent(2, 1);
			difficulty++;
		}
		// Wraps the selection: -1 becomes count - 1 and count becomes 0. With 8 slots, 8 wraps to
		// 0.
		difficulty = (difficulty + count) % count;

		// 0x80810 selects. 0x110000 also counts as a choice but sets softKeyPressed, which state
		// 21 takes as quit.
		boolean bIsChanged = (curKeysDown & 0x80810) != 0;
		softKeyPressed = false;
		if ((curKeysDown & 0x110000) != 0) {
			bIsChanged = true;
			softKeyPressed = true;
		}
		if (bIsChanged && savedState != 5)
			onGameEvent(5, 1);
		return bIsChanged;
	}

	/**
	 * Soft-key labels on the bottom row at y 121. With both labels empty nothing is drawn.
	 */
	private static final void drawRecordLabels(Graphics g) {
		if (leftSoftKeyLabel.compareTo("") == 0
				&& rightSoftKeyLabel.compareTo("") == 0)
			return;
		hudSprites[0].currentFrame = 0;
		SpriteSheet.graphics = g;
		if (gameState == 40 && vibrateValue != 20
				&& (gameState >= 42 && gameState != 43 && gameState != 47
						&& gameState != 45 && gameState != 21 && gameState != 50
						&& gameState != 49 && gameState != 60 || gameState == 40
						&& vibrateValue != 47)) {
			g.setColor(triangleColors[extraLevels]);
			if (gameState == 40 && vibrateValue != 37)
				g.setColor(triangleColors[0]);
			g.fillRect(0, 121, 128, 7);

		}
		// The left label is left-aligned at x 1, and the right one right-aligned at x 127.
		if (leftSoftKeyLabel.compareTo("") != 0)
			drawLabel(g, 0, 1, 121, leftSoftKeyLabel, 0);
		if (rightSoftKeyLabel.compareTo("") != 0)
			drawLabel(g, 0, 127, 121, rightSoftKeyLabel, 1);
	}

	/**
	 * Loading bar used from loadStep 3 on. The texts load at step 2, and this screen needs
	 * textTable[95] and font 1. It also clears both soft-key labels.
	 */
	private static final void drawProgress(Graphics g, int progress) {
		System.gc();

		rightSoftKeyLabel = "";
		leftSoftKeyLabel = "";

		int top = 0;
		int left = 0;

		// With resultIndex -1 it fills the screen and writes a heading. Otherwise the bar moves by
		// (70, 104) and shrinks.
		if (resultIndex == -1) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x44005A);
			g.fillRect(0, 0, 128, 128);

			hudSprites[1].currentFrame = 1;

			drawLabel(g, 1, 64, 78, textTable[95], 2);

		} else {
			top = 104;
			left = 70;
		}

		// The small bar is 35 px and the large one 50 px. The large fill is progress * 50 / 100 -
		// 3, so 50 % fills 22 px.
		if (resultIndex != -1) {

			g.setColor(0);
			g.drawRect(left - 1, (95 + top) - 1, 37, 4);

			g.setColor(0xFF4800);
			g.drawRect(left, 95 + top, 35, 2);

			g.setColor(0xFFFFFF);
			g.fillRect(left + 1, 96 + top, (progress * 35) / 100 - 1, 1);
		} else {
			g.setColor(0x7A00EC);
			g.drawRect(40, 98 + top, 48, 7);

			g.setColor(0x38D2FF);
			g.drawRect(39, 97 + top, 50, 9);

			g.setColor(0x2A33FC);
			g.drawRect(38, 96 + top, 52, 11);

			g.setColor(0xFFFFFF);
			g.fillRect(41, 101 + top, ((progress * 50) / 100) - 3, 2);

			g.setColor(0xAFFFFF);
			g.drawLine(41, 100 + top, 40 + (progress * 50) / 100 - 3,
					100 + top);
			g.drawLine(41, 103 + top, 40 + (progress * 50) / 100 - 3,
					103 + top);

			g.setColor(0x38D2FF);
			g.drawLine(41, 99 + top, 40 + (progress * 50) / 100 - 3, 99 + top);
			g.drawLine(41, 104 + top, 40 + (progress * 50) / 100 - 3,
					104 + top);
		}
	}

	// Tells whether any value shown in the HUD changed since it was last drawn.
	private static final boolean hudChanged() {
		// Outside bonus stages only the units digit of the seconds is compared, so the clock
		// forces a redraw once a second. Double score forces a redraw every frame.
		int secondDigit = (int) timeBonusBudget / 1000 % 10;
		if (!bonusStage) {
			if (lastSecondDigit == secondDigit && lastMoney == cash
					&& lastLives == lifeCount && !doubleScore && !multiplierEnded) {
				return false;
			}
		} else if (lastScrollY == bonusScore && lastScrollX == bonusTimer) {
			// In bonus stages an unchanged score still returns true once more, through hudRedrawn.
			if (!hudRedrawn) {
				hudRedrawn = true;
				return true;
			}
			return false;
		}
		hudDirty = true;
		return true;
	}

	/**
	 * Draws an outer triangle 9 px wide with a 5 px triangle in color inside it. Direction 1
	 * points down, 2 up, 3 right and 4 left; any other value draws nothing. The outer colour is
	 * -16777216, or -1 when color is 16711935.
	 */
	public static final void drawArrow(Graphics graphics, int x, int y,
			int direction, int color) {
		graphics.setColor(color != 16711935 ? -16777216 : -1);
		switch (direction) {
		case 1:
			graphics.fillTriangle(x, y + 1, x - 4, y - 3, x + 4, y - 3);
			graphics.setColor(color);
			graphics.fillTriangle(x, y, x - 2, y - 2, x + 2, y - 2);
			break;
		case 2:
			graphics.fillTriangle(x, y - 1, x - 4, y + 3, x + 4, y + 3);
			graphics.setColor(color);
			graphics.fillTriangle(x, y, x - 2, y + 2, x + 2, y + 2);
			break;
		case 3:
			graphics.fillTriangle(x + 1, y, x - 3, y - 4, x - 3, y + 4);
			graphics.setColor(color);
			graphics.fillTriangle(x, y, x - 2, y - 2, x - 2, y + 2);
			break;
		case 4:
			graphics.fillTriangle(x - 1, y, x + 3, y - 4, x + 3, y + 4);
			graphics.setColor(color);
			graphics.fillTriangle(x, y, x + 2, y - 2, x + 2, y + 2);
			break;
		default:
			break;
		}
	}

	// Shifts each character down by 16 for the digit font; '$' becomes '+'.
	private static final String remapDigits(String text) {
		// For example, "$105" becomes "+! %": each digit maps to codes 32 to 41.
		String result = "";
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != '$') {
				result = result + (char) (ch - 48 + 32);
			} else {
				result = result + '+';
			}
		}
		return result;
	}

	/**
	 * In play (summary false) draws the clock, cash and lives along the top. During double score
	 * it draws the clock large with a countdown instead. With summary true (state 14) it draws the
	 * time and cash lines. Outside bonus stages a pending message replaces all of this.
	 */
	private static final void drawHud(Graphics graphics, boolean summary) {
		if (messageTimer != 0 && messageText != null && !bonusStage) {
			drawLabel(graphics, 0, 64, 2, messageText, 2);
			graphics.setColor(messageColor);
			graphics.fillRect(0, 0, 10, 9);
			return;
		}
		graphics.setClip(0, 0, 128, 128);
		hudSprites[0].currentFrame = 1;
		// A budget of 125000 ms gives 125 s, split into minute 2, then second digits 0 and 5.
		int totalSeconds = (int) timeBonusBudget / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		int minuteTens = minutes / 10 % 10;
		int minuteUnits = minutes % 10;
		int secondTens = seconds / 10 % 10;
		int secondUnits = seconds % 10;
		if (!bonusStage) {
			if (summary) {
				drawingHud = false;
				String time = (minuteTens + minuteUnits) + ":" + secondTens
						+ secondUnits;
				drawLabel(graphics, 0, 64, 30, textTable[96] + time, 2);
				drawLabel(graphics, 1, 64, 55, textTable[97] + cash, 2);
			} else {
				drawingHud = true;
				int font = 1;
				hudSprites[1].currentFrame = 1;
				// Font 1's frameInfo[2] is forced to 1 for the HUD labels and put back after.
				byte savedParam = hudSprites[1].frameInfo[2];
				hudSprites[1].frameInfo[2] = 1;
				String time = (minuteTens + minuteUnits) + ":" + secondTens
						+ secondUnits;
				if (multiplierEnded) {
					multiplierEnded = false;
				}
				if (doubleScore) {
					drawLabel(graphics, 2, 108, 1, remapDigits(time), 2);
					drawLabel(graphics, 1, 108, 11,
							"x2: " + (10 - doubleScoreSeconds), 2);
				} else {
					String timeText = time;
					drawLabel(graphics, font, 111, 0,
							font == 1 ? timeText : remapDigits(timeText), 2);
				}
				String moneyText = "$" + cash;
				drawLabel(graphics, font, 60, 0,
						font == 1 ? moneyText : remapDigits(moneyText), 2);
				String livesText = "" + lifeCount;
				drawLabel(graphics, font, 11, 0,
						font == 1 ? livesText : remapDigits(livesText), 0);
				drawingHud = false;
				hudSprites[1].frameInfo[2] = savedParam;
			}
			// Once a second while double score is on, the count rises to 10. One second later
			// double score ends, multiplierEnded forces a redraw and the multiplier drops to 1.
			// The label shows 10 minus the count.
			if (doubleScore
					&& System.currentTimeMillis() - multiplierTick >= 1000L) {
				multiplierTick = System.currentTimeMillis();
				if (doubleScoreSeconds < 10) {
					doubleScoreSeconds++;
				} else {
					doubleScoreSeconds = 0;
					multiplierEnded = true;
					doubleScore = false;
					scoreMultiplier = 1;
				}
			}
			// Records what was drawn, for hudChanged to compare against.
			lastSecondDigit = secondUnits;
			lastMoney = cash;
			lastLives = lifeCount;
		} else if (extraLevels != 2) {
			drawingHud = true;
			// Groups other than 4, below 5, show the player's remaining points as banner frames.
			// The rest show score:timer in font 2.
			if (extraLevels != 4 && extraLevels < 5) {
				if (bannerSprite == null) {
					bannerSprite = new SpriteSheet();
					bannerSprite.loadSprite(9, -1);
				}
				bannerSprite.currentFrame = 1;
				// Draws 10 - bonusScore banner frames 10 pixels apart. None are drawn once bonusScore
				// reaches 10.
				for (int i = 0; i < 10 - bonusScore; i++) {
					bannerSprite.drawFrame(0, 3 + 10 * i, 1, 0);
				}
				bannerSprite.currentFrame = 0;
			} else {
				drawLabel(graphics, 2, 64, 0,
						remapDigits("" + bonusScore + ":" + bonusTimer), 2);
				drawingHud = false;
			}
			drawingHud = false;
			lastScrollY = bonusScore;
			lastScrollX = bonusTimer;
		}
	}

	// Breaks the text into lines of at most txtLength characters, marking each
	// line end with '\\'.
	private static final void wrapLabel(String str, int txtLength, int idx) {
		// Scans txtLength characters from pos, skipping past any terminator already placed, then
		// steps back from the line's end to the nearest space and turns it into '\\'.
		int pos = 0;
		int length = str.length();

		messageBuffers[idx] = new StringBuffer(str);

		boolean done = false;
		while (!done) {
			// Jumping past an existing '\\' lets text that already contains breaks keep them.
			for (int q = 0; q < txtLength; q++)
				if (pos + q < length && messageBuffers[idx].charAt(pos + q) == '\\')
					pos += q + 1;

			pos += txtLength;
			// The final terminator overwrites the text's last character, which is why
			// drawLoadingStep ends its text with a space.
			if (pos >= length) {
				messageBuffers[idx].setCharAt(length - 1, '\\');
				done = true;
			}
			if (!done) {
				// A space exactly at the limit becomes the break. Otherwise pos moves back to the
				// previous space, and the next line starts there.
				if (messageBuffers[idx].charAt(pos) == ' ')
					messageBuffers[idx].setCharAt(pos, '\\');
				else {
					while (messageBuffers[idx].charAt(pos) != ' ')
						pos--;
					messageBuffers[idx].setCharAt(pos, '\\');
				}
			}
		}
	}

	// Draws each '\\'-terminated line 8 pixels below the previous one.
	private static final void drawLines(String str, int x, int y) {
		// Text after the last '\\' is not drawn. Lines use font 0, left-aligned at x, 8 px apart.
		int id = 0;
		int line = 0;
		for (int t = 0; t < str.length(); t++)
			if (str.charAt(t) == '\\') {
				String str2 = str.substring(id, t); id = t + 1;
				drawLabel(SpriteSheet.graphics, 0, x, y + line * 8, str2, 0);
				line++;
			}
	}

	static int dropChance;
	// paddle widths in pixels, by size level
	static int[] paddleWidths = { 20, 26, 32, 40, 48 };

	// the ball's size in 1/256 pixel; its radius is a third of it
	static final int fieldWidth() {
		return 1536;
	}

	// how far a ball split off by multi-ball may differ in horizontal speed
	static final int randomSpeed() {
		return 256;
	}

	/**
	 * Points backBuffer and SpriteSheet.graphics at this frame's target, then runs the screen for
	 * gameState. Each case draws its screen and moves gameState on by keys or by frameCounter.
	 * States with no case draw nothing.
	 */
	private final void renderState(Graphics g) {
		backBuffer = g;
		SpriteSheet.graphics = g;
		g.setClip(0, 0, 128, 128);
		switch (gameState) {
		case 10:
			// one loading step a frame; the logo and fonts come first, for the screens that show
			switch (loadStep++) {
			// Steps 0 to 5 load one group each. The logo at step 0 is needed by drawRecommended on
			// the very first frame.
			case 0:
				SpriteSheet.loadResources();
				logoSprite = new SpriteSheet();
				logoSprite.loadSprite(5, -1);
				break;
			case 1:
				for (int i = 0; i < 3; i++) {
					hudSprites[i] = new SpriteSheet();
				}
				hudSprites[0].loadSprite(22, 72);
				hudSprites[1].loadSprite(33, 73);
				hudSprites[2].loadSprite(43, 74);
				buildCharMap();
				break;
			case 2:
				loadTexts("/t.dat");
				break;
			case 3:
				loadLevels();
				break;
			case 4:
				loadProgress();
				// the first run starts from the reset values: two open stages, 10 lives, $100
				if (!firstRunDone) {
					resetAll();
					firstRunDone = true;
				}
				break;
			case 5:
				hudSprites[3] = new SpriteSheet();
				hudSprites[3].loadSprite(19, 60);
				hudSprites[5] = new SpriteSheet();
				hudSprites[5].loadSprite(23, 69);
				menuSprite = new SpriteSheet();
				menuSprite.loadSprite(20, 61);
				initMenuSprites();
				backgroundImage = Image.createImage(SpriteSheet.dataIO, offsets[6], offsets[7] - offsets[6]);
				break;
			// Step 6 and later hand over to the intro at stage 10.
			default:
				introStageNum = 10;
				gameState = 11;
			}
			// loadStep has already been raised here, so the first screen shows 16 % and 33 %, and
			// the bar screen 50 % upward, once the texts it reads have loaded.
			if (loadStep < 3) {
				drawRecommended(g, loadStep * 100 / 6);
			} else {
				drawProgress(g, loadStep * 100 / 6);
			}
			break;
		case 11:
			// the intro: stripes close in and widen again, then the logo; a key skips it
			drawIntroFrame();
			// Stages advance every second frame, reaching 19 after 18 frames.
			if (++frameCounter % 2 == 0 && introStageNum < 19) {
				introStageNum++;
			}
			// A key or 60 frames end the intro. A fresh start goes on to the text pages; otherwise
			// the game goes straight to the map.
			if (curKeysDown != 0 || frameCounter > 60) {
				frameCounter = 0;
				gameState = freshStart ? 12 : 21;
			}
			break;
		case 12:
			updateIntro();
			break;
		case 7:
			drawLifeAndCash();
			drawTitle(textTable[35]);
			// Any newly pressed key resumes through setPaused(false).
			if (curKeysDown != 0) {
				setPaused(false);
			}
			break;
		case 20:
			// Saves first, then -1 makes run() end its loop.
			saveProgress();
			gameState = -1;
			break;
		case 5:
			playFrame(g);
			break;
		case 14:
			// the cleared level's summary, then the next level; a bonus stage or the special series
			// ends the run
			drawBackdrop();
			drawHud(g, true);
			if (++frameCounter > 40 || curKeysDown != 0) {
				frameCounter = 0;
				// A finished bonus stage is marked completed under bonusLevel when it was picked
				// from the map, or under its group otherwise.
				if (bonusStage) {
					bonusCompleted[playMode == 3 ? bonusLevel : extraLevels] = true;
					finishRun();
				} else if (levelNumber == 69) {
					finishRun();
				} else {
					nextLevel();
					// nextLevel set bonusStage if the group's last level was just done. The stage
					// is then marked unlocked, and the rules show the first time.
					if (bonusStage) {
						bonusUnlocked[extraLevels] = true;
						showRules();
					}
				}
			}
			break;
		case 13:
			// the results of the five bonus stages, then the map with the next stage open
			drawResults();
			if (++frameCounter > 20 && curKeysDown != 0) {
				// a run opens the next group; a bonus stage replayed from the map opens nothing
				int opened = openStages;
				if (playMode != 3) {
					// For example, after group 0's bonus stage extraLevels is 0, and menuOffset(1)
					// opens slot 2.
					openStages |= 1 << menuOffset(extraLevels + 1);
				}
				clearSprites();
				saveProgress();
				// the dialog only when a stage opened, else straight to the map
				if (openStages != opened) {
					menuItems[0] = textTable[42];
					enterState(21);
				} else {
					gameState = 21;
				}
			}
			break;
		case 33:
			drawDialog(g);
			// A key is accepted only once the picture's slide has stopped at 83.
			if (keyPressedMask <= 83 && curKeysDown != 0) {
				gameState = currentPos;
			}
			break;
		case 16:
			// ready for the stage; the rules of bonus stages show once
			drawLoadingStep();
			if (++frameCounter > 30 || curKeysDown != 0) {
				gameState = 5;
				if (bonusStage) {
					showRules();
				}
			}
			break;
		case 17:
		case 18:
			// the rules page, then play; the credits page, then the map
			drawBackdrop();
			drawLines(g, 23 + gameState, 30, 10);
			if (curKeysDown != 0) {
				gameState = gameState == 17 ? 5 : 21;
			}
			break;
		case 15:
			// game over; the next game starts from the reset's lives and cash
			drawSavePrompt();
			if (++frameCounter > 20 && curKeysDown != 0) {
				lifeCount = 10;
				cash = 100;
				saveProgress();
				gameState = 21;
			}
			break;
		case 21:
			drawMenu(g, (int) renderCount);
			drawHud(g);
			// * and # switch sound and vibration, shown on the soft-key labels
			if ((curKeysDown & 131072) != 0) {
				soundEnabled = !soundEnabled;
				saveProgress();
			}
			if ((curKeysDown & 262144) != 0) {
				vibrationEnabled = !vibrationEnabled;
				saveProgress();
			}
			// Each label is picked by its flag, so it changes as soon as the key toggles it.
			leftSoftKeyLabel = textTable[soundEnabled ? 36 : 37];
			rightSoftKeyLabel = textTable[vibrationEnabled ? 38 : 39];
			// Moving the selection happens inside stepState every frame. A choice on a closed slot
			// does nothing.
			if (stepState(8)) {
				if (softKeyPressed) {
					isPendingExit = true;
					gameState = 20;
				} else if ((openStages & (1 << difficulty)) != 0) {
					leftSoftKeyLabel = rightSoftKeyLabel = "";
					// groups 0-4 are normal levels, 5 the bonus stages, 6 the special series, 7 random levels
					int group = mapMenuIndex(difficulty);
					bonusStage = group == 5;
					playMode = bonusStage ? 3 : 0;
					LevelMap.randomLevel = group == 7;
					// the bonus slot replays the latest bonus stage reached
					for (bonusLevel = 4; bonusLevel > 0 && !bonusUnlocked[bonusLevel]; bonusLevel--) {
					}
					// For example, slot 2 is group 1 and starts level 10. Slot 7 starts
					// highestLevel, and the bonus slot starts 50 + bonusLevel.
					startLevel(group < 5 ? group * 10 : group == 5 ? 50 + bonusLevel : group == 6 ? 60 : highestLevel);
					frameCounter = 0;
					isLoadDone = false;
					gameState = 16;
				}
			}
			break;
		}
	}

	/**
	 * Shows the rules page (state 17) once per saved game. Otherwise gameState is left unchanged.
	 */
	private static final void showRules() {
		// rulesShown is saved with progress, so the page does not come back after a restart.
		if (!rulesShown) {
			rulesShown = true;
			gameState = 17;
		}
	}

	// a run ends: the first time through group 4 opens the special series and random levels and
	// shows the credits once; a bonus stage replayed from the map is no run and ends on its results
	private static final void finishRun() {
		// finishLevel chooses state 13, or state 21 for the first end of group 4.
		finishLevel();
		if (playMode == 3) {
			gameState = 13;
		} else if (gameState == 21) {
			allCleared = true;
			openStages |= (1 << 3) | (1 << 7);
			saveProgress();
			if (!creditsShown) {
				creditsShown = true;
				gameState = 18;
			}
		}
	}

	/**
	 * The hazard of tile 28 comes in above the board (phase 1), then down over it firing three
	 * lines at the paddle (phase 2): the middle one straight down, the side ones meeting the
	 * paddle's row closer in as it comes down, until they reach it 5 px in from the walls. Half
	 * way it drops its power-ups (type in subPhase); striking the paddle (phase 3) ends in
	 * particles.
	 */
	private final void updateHazard(Graphics g) {
		// Phase 1 moves 1 px a frame from -20 px, so it lasts 20 frames.
		if (phase == 1) {
			offsetY += 256;
			if (offsetY >= 0) {
				phase = 2;
			}
		} else if (phase == 2) {
			// Phase 2 moves 2 px a frame. The drop at 8960 (35 px) comes after 18 frames, and the
			// phase ends at 17920 (70 px) after 35.
			offsetY += 512;
			g.setColor(0xffff00);
			drawThickLine(g, 0, 20, 0, 110, 1);
			drawThickLine(g, -26, 20, -116, 110, 1);
			drawThickLine(g, 26, 20, 116, 110, 1);
			checkCollision();
			// A strike spreads five particles around the paddle.
			if (phase == 3) {
				initSprites();
				for (int i = 0; i < 5; i++) {
					spawnParticle(i, paddleA.x, paddleA.y);
				}
			} else if (subPhase != 0 && offsetY >= 8960) {
				drawBlockRow(subPhase);
				subPhase = 0;
			} else if (offsetY >= 17920) {
				phase = 0;
			}
		} else if (balls2[4].finished) {
			// Phase 3 waits for the last particle to finish, then frees them. Play then replaces
			// the lost balls.
			releaseFrames();
			phase = 0;
		}
	}

	// one frame of play: keys, paddle, balls, board and power-ups, then the drawing
	private final void playFrame(Graphics g) {
		// the run loop charges this frame's time to the level's budget
		firstFrame = true;
		// Keys -1 and 0 pause.
		if ((curKeysDown & 0x110000) != 0) {
			setPaused(true);
			return;
		}
		// Held keys (keysDown) steer for as long as they are down, unlike curKeysDown, which lasts
		// one frame.
		if ((keysDown & 0x404) != 0) {
			paddleA.accelerate(false);
		}
		if ((keysDown & 0x1008) != 0) {
			paddleA.accelerate(true);
		}
		paddleA.update();
		// The launch key frees a held ball; otherwise it calls the paddle's trySpawn.
		if ((curKeysDown & 0x810) != 0) {
			if (paddleA.heldActor != null) {
				paddleA.dismount();
			} else {
				paddleA.trySpawn();
			}
		}
		if (bonusStage) {
			// the top paddle follows the first ball once it comes within 64 pixels
			demoPlayer.velocity = 0;
			if (isInside(balls[0].x, balls[0].y, demoPlayer.x, demoPlayer.y, 16384)) {
				// The top paddle moves at most 3 px (768) a frame either way.
				demoPlayer.velocity = Math.max(-768, Math.min(768, balls[0].x - demoPlayer.x));
			}
			demoPlayer.update();
		}
		// A held ball rides the paddle and is skipped here. Every other ball moves in 1/256 px.
		for (int i = 0; i < ballCount; i++) {
			Actor ball = balls[i];
			if (ball == paddleA.heldActor) {
				continue;
			}
			ball.applySpeed();
			ball.x += ball.velocityX;
			ball.y += ball.velocityY;
			// Walls at 9 px and 119 px and a ceiling at 13 px, matching the border that
			// createBgImage draws.
			if (ball.x - ball.radius < 2304) {
				ball.velocityX = Math.abs(ball.velocityX);
			}
			if (ball.x + ball.radius > 30464) {
				ball.velocityX = -Math.abs(ball.velocityX);
			}
			if (ball.y - ball.radius < 3328) {
				ball.velocityY = Math.abs(ball.velocityY);
			}
			currentLevel.moveActor(ball);
			// Only a falling ball is tested, against a box 3 px tall that starts 9 px left of and
			// 13 px above the paddle's edges.
			if (ball.velocityY > 0 && currentLevel.collidesWithRect(ball, paddleA.getLeft() - 0x900,
					paddleA.getTop() - 0xD00, paddleA.width, 768)) {
				// the further from the paddle's centre, the steeper the ball leaves it
				ball.launch((ball.x - paddleA.x) * 2 * ball.speed / paddleA.width, paddleA.velocity >> 2, true);
				// The paddle keeps the ball when it is sticky or the catch power-up (flag 2) is on
				// and nothing is held yet. velocityX then stores the ball's offset from the
				// paddle's centre.
				if (((paddleA.flags & 2) != 0 || ball.sticky) && paddleA.heldActor == null) {
					ball.velocityX = ball.x - paddleA.x;
					paddleA.heldActor = ball;
				}
				onGameEvent(1, 1);
			}
			// in a bonus stage a ball past the top paddle is a point for the player, and it widens
			if (bonusStage && ball.velocityY < 0 && ball.y - ball.radius <= 5632) {
				ball.velocityY = -ball.velocityY;
				if (ball.x < demoPlayer.getLeft() || ball.x > demoPlayer.getRight()) {
					bonusScore++;
					paddleSwapped = true;
					updatePaddles();
				}
			}
			// A ball below the bottom of the screen (128 px) is removed by moving the last ball
			// into its slot.
			if (ball.y - ball.radius > 32768) {
				balls[i] = balls[--ballCount];
				balls[ballCount] = null;
				i--;
			}
		}
		// after a strike of the hazard, play goes on once it has played out, and the paddle catches again
		if (ballCount == 0 && phase != 3) {
			paddleA.flags &= ~8192;
			paddleA.pendingFlags &= ~8192;
			// in a bonus stage a lost ball is a point for the top paddle, not a life
			if (bonusStage) {
				bonusTimer++;
				paddleSwapped = false;
				updatePaddles();
			} else if (--lifeCount <= 0) {
				insertHighScore();
				frameCounter = 0;
				// the screen wraps its text again
				isLoadDone = false;
				gameState = 15;
				return;
			}
			// A new ball goes onto the paddle after each loss, in bonus stages too.
			balls[ballCount] = new Actor(paddleA.animation, 28928, fieldWidth() / 3, fieldWidth());
			paddleA.heldActor = balls[ballCount++];
		}
		// Queued blasts are processed only while the queue holds entries.
		if (LevelMap.queueHead != LevelMap.queueTail) {
			currentLevel.processBlasts();
		}
		currentLevel.updateBlast();
		currentLevel.updateEffects();
		if (LevelMap.flagged) {
			currentLevel.advanceFrame();
		}
		// The HUD is redrawn when forced, while a message shows, or when hudChanged reports a
		// change.
		boolean hud = needsRedraw || messageTimer > 0 || hudChanged();
		currentLevel.paint(g, hud);
		paddleA.paint(g, false);
		if (bonusStage) {
			demoPlayer.paint(g, true);
		}
		for (int i = 0; i < ballCount; i++) {
			Animation ball = balls[i].animation;
			// Animations are placed by their top-left corner, hence minus the radius. Sizes 2304
			// and 2305, set by power-ups 7 and 12, pick animations 2 and 6.
			ball.setPosition(balls[i].x - balls[i].radius, balls[i].y - balls[i].radius);
			ball.setAnimation(balls[i].size == 2304 ? 2 : balls[i].size == 2305 ? 6 : 0);
			ball.draw(0, 0, 0, true, false);
		}
		updatePowerUps(false);
		updateBonusDrop(g);
		updateObjects();
		if (phase != 0) {
			updateHazard(g);
		}
		if (hud) {
			drawHud(g, false);
		}
		// When a message times out, the whole HUD is redrawn on the next frame.
		if (messageTimer > 0 && --messageTimer == 0) {
			needsRedraw = true;
		}
		// All bricks gone, or 10 bonus points, lead to the summary (state 14). 10 points to the
		// top paddle end the bonus run.
		if (LevelMap.blockCount == 0 || bonusStage && bonusScore >= 10) {
			frameCounter = 0;
			// a pending message would hide the summary's time and cash
			messageTimer = 0;
			gameState = 14;
		} else if (bonusStage && bonusTimer >= 10) {
			finishRun();
		}
	}

	/**
	 * Overlay drawn after every frame outside play.
	 */
	private final void renderOverlay(Graphics g) {
		drawRecordLabels(g);
	}

	// tile 29: ten seconds of double points, counted down by drawHud
	static final void activateSpecial() {
		// Starting again while active restarts the ten seconds.
		doubleScore = true;
		doubleScoreSeconds = 0;
		scoreMultiplier = 2;
		multiplierTick = System.currentTimeMillis();
	}

	// tile 28: the hazard comes in above the board (phase 1), the type of power-up it drops in subPhase
	static final void startEffect(int type, boolean drops) {
		// A hazard that is already running ignores new triggers. A new one starts centred at x 64
		// px, 20 px above the top.
		if (phase == 0) {
			phase = 1;
			subPhase = drops ? type : 0;
			offsetX = 16384;
			offsetY = -5120;
		}
	}
}
