import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
	static String[] statusText;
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
	static String[] appStrings;
	static int progress;
	static boolean isActive = true;
	static boolean isReversed = false;
	static boolean fastMode = false;
	static SpriteSheet logoSprite;
	static SpriteSheet[] hudSprites;
	static SpriteSheet bannerSprite;
	static boolean[] ballHit;
	static Random random = new Random();
	static int frameCounter2;
	static int extraLevels = 0;
	static int lifeCount;
	static long cash = 100;
	static Graphics backBuffer;
	static int dialogIndex = 0;
	static String[] menuItems = new String[3];
	static int introStep;
	static Image backgroundImage;
	static SpriteSheet popupSprite = null;
	static SpriteSheet backdropSprite = null;
	static boolean isBusy = false;
	static int keyPressedMask = 0;
	static int keyRepeatMask = 0;
	static StringBuffer[] messageBuffers = new StringBuffer[17];
	static boolean isLoadDone = 1 == 0;
	static long lineCounter = 0;
	static boolean isSaving = 1 == 0;
	int[] checkboxOffsets = { 0, 25, 40, 57, 66 };
	static int introStageNum = -1;
	static int[] stripeColors = { 3355392, 6697728, 13395456, 16737843,
			16777215, 16777215, 16777215, 16777215 };
	static int[] sparkleTable = new int[320];
	static int animTimer = 0;
	static int gameState = 10;
	static boolean isPendingExit = 1 == 0;

	/**
	 * Draws text centred on x=64 in a panel; an asterisk splits it into two lines, and the panel
	 * grows 10 px taller to fit the second one.
	 */
	private final void drawTitle(String text) {
		int i1 = 0;
		// an asterisk splits the text into two lines
		int indexOf1 = text.indexOf((char) 42);
		// The panel is 4 px per character plus 10 px margin, e.g. 5 chars gives 30 px, placed at
		// x=49; for split text only the first line sets the width.
		int width = text.length() * 4 + 10;
		if (indexOf1 != -1) {
			i1 = 10;
			width = indexOf1 * 4 + 10;
		}
		lineCounter++;
		drawPanel(SpriteSheet.graphics, 64 - width / 2, 90, width, 15 + i1);
		if (i1 == 0) {
			drawTextLine(SpriteSheet.graphics, 0, 64, 95, text, 2);
		} else {
			drawTextLine(SpriteSheet.graphics, 0, 64, 95, text.substring(0,
					indexOf1), 2);
			drawTextLine(SpriteSheet.graphics, 0, 64, 105, text
					.substring(indexOf1 + 1), 2);
		}
	}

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
		for (int row = 0; row < 30; row++) {
			backdropSprite.drawFrame(2, 0, 37 + row * 3, 0);
			backdropSprite.drawFrame(2, 125, 37 + row * 3, 0);
		}
		SpriteSheet.graphics.setColor(0);
		SpriteSheet.graphics.drawLine(1, 127, 127, 127);
	}

	private final void drawLoadingStep() {
		drawBackdrop();
		drawTextLine(SpriteSheet.graphics, 1, 64, 42, appStrings[102], 2);
		// The label is drawn only until the first full pass, since isLoadDone is set at the end.
		if (!isLoadDone) {
			drawLabel(new StringBuffer().append(appStrings[103]).append("$")
					.append(cash).append(" ").toString(), 30, 6);
		}
		drawMessage(new String(messageBuffers[6]), 6, 58);
		isLoadDone = true;
	}

	private final void drawSavePrompt() {
		drawBackdrop();
		drawTextLine(SpriteSheet.graphics, 1, 64, 40, appStrings[104], 2);
		drawTextLine(SpriteSheet.graphics, 1, 64, 50, appStrings[200], 2);
		if (!isLoadDone) {
			drawLabel(appStrings[105], 30, 5);
		}
		// isSaving is true only for the formatValue call.
		isSaving = true;
		drawTextLine(SpriteSheet.graphics, 2, 64, 110, formatValue(
				new StringBuffer().append("$").append(cash).toString()), 2);
		isSaving = false;
		String text = new String(messageBuffers[5]);
		hudSprites[0].currentFrame = 1;
		drawMessage(text, 8, 65);
		isLoadDone = true;
	}

	private final void drawResults() {
		SpriteSheet.graphics.drawImage(backgroundImage, 0, 0, 0);
		// appStrings[106] must contain "*"; otherwise substring(0, -1) throws. Its last character
		// is dropped from the second line.
		int indexOf1 = appStrings[106].indexOf("*");
		drawTextLine(SpriteSheet.graphics, 1, 64, 20, appStrings[106]
				.substring(0, indexOf1), 2);
		drawTextLine(SpriteSheet.graphics, 1, 64, 30, appStrings[106]
				.substring(indexOf1 + 1, appStrings[106].length() - 1), 2);
		drawTextLine(SpriteSheet.graphics, 1, 64, 60, appStrings[107], 2);
		hudSprites[0].currentFrame = 1;
		drawTextLine(SpriteSheet.graphics, 0, 10, 85,
				"........... ...... ....... ... .....................", 0);
		// Counts balls not yet hit; ballHit needs at least 5 entries, matched by checkboxOffsets.
		int remaining = 5;
		for (int idx = 0; idx < 5; idx++) {
			if (ballHit[idx]) {
				drawTextLine(SpriteSheet.graphics, 0, 10 + checkboxOffsets[idx],
						83, appStrings[76 + idx], 0);
				remaining--;
			}
		}
		if (remaining != 0) {
			drawTextLine(SpriteSheet.graphics, 1, 64, 110, new StringBuffer()
					.append(appStrings[108]).append(" ").append(remaining)
					.append(" ").append(appStrings[109]).toString(), 2);
		} else {
			drawTextLine(SpriteSheet.graphics, 1, 64, 110, appStrings[110], 2);
			// fastMode is set only once all 5 balls are hit.
			fastMode = true;
		}
	}

	private final void updateIntro() {
		drawBackdrop();
		switch (frameCounter2) {
		case 0:
			drawTextLine(SpriteSheet.graphics, 1, 64, 37, appStrings[111], 2);
			drawLabel(appStrings[98], 32, 0);
			drawMessage(new String(messageBuffers[0]), 6, 48);
			drawLabel(appStrings[99], 32, 1);
			drawMessage(new String(messageBuffers[1]), 6, 89);
			break;
		case 1:
			drawLabel(appStrings[100], 31, 2);
			drawMessage(new String(messageBuffers[2]), 6, 44);
			drawLabel(appStrings[101], 31, 3);
			drawMessage(new String(messageBuffers[3]), 6, 95);
			isLoadDone = true;
			break;
		}
		if (animTimer != 0) {
			// Bit 0x100000 of animTimer steps back a page, any other nonzero value steps forward.
			if ((animTimer & 0x100000) != 0) {
				frameCounter2--;
			} else {
				frameCounter2++;
			}
			// Stepping past page 1 moves to state 21; stepping back from page 0 flags exit and
			// moves to state 20.
			if (frameCounter2 == 2) {
				frameCounter2 = 0;
				gameState = 21;
			} else if (frameCounter2 == -1) {
				frameCounter2 = 0;
				isPendingExit = true;
				gameState = 20;
			}
			// Cleared so each input turns at most one page.
			animTimer = 0;
		}
	}

	private static final void drawLifeAndCash() {
		if (bannerSprite == null) {
			bannerSprite = new SpriteSheet();
			bannerSprite.loadSprite(9, -1);
		}
		bannerSprite.drawFrame(0, 1, 1, 0);
		isBusy = true;
		// frameInfo[2] is forced to 1 only for these two lines and restored after, so other text
		// keeps its setting.
		byte b1 = hudSprites[1].frameInfo[2];
		hudSprites[1].frameInfo[2] = 1;
		drawTextLine(SpriteSheet.graphics, 1, 11, 0, new StringBuffer().append(
				"").append(lifeCount).toString(), 0);
		drawTextLine(SpriteSheet.graphics, 1, 64, 0, new StringBuffer().append(
				"$").append(cash).toString(), 2);
		hudSprites[1].frameInfo[2] = b1;
		isBusy = false;
	}

	private final void drawDialog(Graphics graphics) {
		// The popup slides in by 10 px per call and stops at 83; text is drawn only once it has
		// arrived.
		if (keyPressedMask > 83) {
			keyPressedMask -= 10;
			if (keyPressedMask < 83) {
				keyPressedMask = 83;
			}
		}
		int extra = extraLevels;
		if (isReversed) {
			// The cached popup is reloaded whenever extraLevels differs from the level it was
			// loaded for.
			if (popupSprite != null && dialogIndex != extraLevels) {
				popupSprite = null;
			}
			if (popupSprite == null) {
				popupSprite = new SpriteSheet();
				int level = extraLevels - 1;
				if (level > 5) {
					level = 5;
				}
				// Level is clamped to 5, e.g. extraLevels 2 not reversed gives level 3 and sprite
				// 12.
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
		popupSprite.drawFrame(0, keyPressedMask, 72, 0);
		graphics.setColor(5388717);
		graphics.fillRoundRect(2, keyRepeatMask, 123, 50, 20, 20);
		graphics.setColor(16711925);
		graphics.drawRoundRect(2, keyRepeatMask, 123, 50, 20, 20);
		graphics.setColor(255, 255, 255);
		graphics.drawRoundRect(3, keyRepeatMask + 1, 121, 48, 20, 20);
		graphics.setColor(12977379);
		graphics.drawRoundRect(4, keyRepeatMask + 2, 119, 46, 19, 19);
		// Frame 0 is used only for the dialog label and is set back to 1 afterwards.
		hudSprites[0].currentFrame = 0;
		if (keyPressedMask <= 83) {
			drawLabel(menuItems[introStep], 30, 4);
			drawMessage(new String(messageBuffers[4]), 7,
					keyRepeatMask + 5);
		}
		hudSprites[0].currentFrame = 1;
	}

	/**
	 * Fills all 320 entries: 8 bands x 20 lines x left and right inset. Each inset is random 0..49
	 * plus 20 per band plus (col-10)^2, so lines narrow toward the band's ends.
	 */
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
	 * count must not exceed 8 (stripeColors length); each band reads 40 entries in order. A larger
	 * shift widens every line by 10 px per side.
	 */
	private static final void drawSparkles(int count, int shift) {
		int idx = 0;
		for (int band = 0; band < count; band++) {
			backBuffer.setColor(stripeColors[band]);
			for (int line = 0; line < 20; line++) {
				int left = sparkleTable[idx++] - shift * 10;
				int right = 128 - sparkleTable[idx++] + shift * 10;
				// Lines whose insets cross are skipped.
				if (left < right) {
					backBuffer.drawLine(left, 54 + line, right, 54 + line);
				}
			}
		}
	}

	private static final void drawIntroFrame() {
		if (introStageNum == 10) {
			backBuffer.setColor(12593);
			backBuffer.fillRect(0, 0, 128, 128);
		}
		// Stage 10 clears the screen and builds a new random table.
		if (introStageNum == 10) {
			initSparkles();
		}
		if (introStageNum >= 11 && introStageNum <= 19) {
			backBuffer.setColor(12593);
			backBuffer.fillRect(0, 44, 128, 40);
		}
		if (introStageNum >= 11 && introStageNum <= 14) {
			// Stages 11-14 draw 2, 4, 6, 8 bands with shift 7, 5, 3, 1, so the stripes close in;
			// stages 15-18 reuse count as shift and widen them again.
			int count = (introStageNum - 10) * 2;
			drawSparkles(count, 9 - count);
		}
		if (introStageNum >= 15 && introStageNum <= 18) {
			int count = (introStageNum - 14) * 2;
			drawSparkles(count, count);
		}
		if (introStageNum == 19) {
			logoSprite.drawFrame(0, (128 - logoSprite.getFrameWidth()) / 2,
					(128 - logoSprite.getFrameHeight()) / 2, 0);
		}
	}

	private final void drawRecommended(Graphics graphics, int percent) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setColor(1197638);
		graphics.fillRect(0, 37, 128, 54);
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
		// Points the shared SpriteSheet.graphics at this target before the logo is drawn.
		SpriteSheet.graphics = graphics;
		logoSprite.drawFrame(0, (128 - logoSprite.getFrameWidth()) / 2,
				(128 - logoSprite.getFrameHeight()) / 2, 0);
		graphics.setColor(16739121);
		graphics.drawRect(20, 123, 88, 3);
		graphics.setColor(16777215);
		// percent 0..100 maps onto the 88 px bar, e.g. 50 gives 44 px.
		graphics.fillRect(21, 124, 88 * percent / 100, 2);
	}
}
