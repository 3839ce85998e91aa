import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {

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
	static final short[] levelOffsets = { 0, 1831, 2531, 2715, 2715, 2888,
			3000, 4744, 4744, 4744, 4744, 4744, 4744, 4744 };
	static boolean hintsShown = true;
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
	static int stringColor = 0;
	static String[] fillLabels = new String[5];
	static boolean roundFlag;
	static int[] triangleColors = { 8726653, 2636423, 1998882, 10618627,
			12343296 };
	static int[] powerUpSlots = { 19, 22, 31, 35, 39 };
	static int[][] brickPositions = { { 62, 24 }, { 16, 32 }, { 49, 59 },
			{ 0, 64 }, { 14, 103 }, { 65, 89 }, { 101, 99 }, { 95, 57 } };
	static String[] appProperties;
	static SpriteSheet classSheet;
	static SpriteSheet displaySheet = null;
	static int duration;
	static int fontValue;
	static int graphicsValue;
	static int recordCount = 1;
	static int recordValue;
	static int resourceValue;
	static boolean translateFlag;
	static boolean indexFlag;
	static boolean sideFlag = false;
	static int lengthValue;
	static SpriteSheet nextSheet = null;
	static SpriteSheet nextLongSheet = null;
	static SpriteSheet openSheet = null;
	static SpriteSheet outSheet = null;
	static SpriteSheet prefetchSheet = null;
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

	int selectedItem = -1;
	String messageText = null;
	static long animTime = 0L;

	static boolean runFlag = true;

	static int stepValue = 0;
	static int slotCount = 0;
	static String[] levelNames;
	static int gapValue = 0;

	static boolean hasMenu;
	static boolean levelLoaded;
	static boolean waitingForInput;
	static int frameIndex = 0;
	static int pageIndex = 0;
	static boolean isReversed = false;
	static int bestLevel = 0;

	static boolean softKeyPressed = false;

	static int resultIndex = -1;

	static String[] puzzleTexts;
	static int puzzleIndex;
	static int puzzleReward;
	static int pendingEnemies = 0;

	static boolean fastMode = false;

	static int zIndex = 0;
	static int scaleValue = 0;
	static int choiceIndex = -1;
	private static Player[] players = new Player[15];
	static boolean activeFlag = true;

	static SpriteSheet logoSprite;
	static SpriteSheet[] hudSprites;
	static SpriteSheet bannerSprite;
	static int[] base64Table;
	static int stepCount;
	static int difficulty;
	static SpriteSheet menuSprite;
	static PowerUp[] powerUps;
	static int powerUpCount = 0;
	static boolean[] levelFlags;
	static SpriteSheet[] frameSprites;
	static GameObject[] gameObjects;
	static int gameObjectCount;
	static SpriteSheet levelSprite;
	static SpriteSheet gridSprite;
	static GameObject[] balls = new GameObject[5];
	static boolean[] blockHit;
	static boolean[] ballActive;
	static boolean[] ballHit;
	static SpriteSheet boardSprite;
	static int ballX;
	static int ballY;
	static SpriteSheet cornerSprite;
	static SpriteSheet overlaySprite;
	static Random random = new Random();
	static int bonusCount = 0;
	static int brickTotal;
	static int menuSelection;
	static int brickCounter;
	static Level currentLevel;
	static int levelNumber;
	static boolean highlighted = false;
	static Paddle paddleA;
	static Paddle paddleB;
	static int[] widthTable = { 768, 768, 768, 768, 1024 };
	static int[] heightTable = { 8, 7, 7, 6, 6 };
	static int[] offsetTable = { 512, 768, 1024, 1280, 1536 };
	static int menuIndex = 0;
	static boolean bonusOn = false;
	static int rowCount = 0;
	static int extraLevels = 0;
	static boolean uiVisible = true;
	static boolean bonusStage = false;
	static int bonusPayout = 0;
	static boolean stageComplete = false;
	static int scrollX = 0;
	static int scrollY = 0;
	static boolean sceneActive = false;
	static int sceneCounter = 0;
	static Actor[] actors;
	static int ballCount;
	static int fadeCounter = 0;
	static boolean sceneReady;
	GameObject currentAnim;
	int tickCounter = 0;
	int eventCounter = 0;
	int groupCount;
	int hitTotal = 0;
	int keyTicks = 0;
	int lineTicks = 0;
	static int lives;
	static int pendingIndex = -1;
	static long markTime = -1L;
	static long money = 100L;
	static boolean queueFlag;
	static long[] times;
	static int tickStep = 1;
	static boolean updateEnabled = true;
	static boolean viewEnabled = true;
	static Graphics bufferGraphics;
	static int xPosition;
	static int[] yValues;
	static int[] columnCounts;
	static int[][] rowLayouts;
	static boolean canvasPaused = false;
	static boolean gamePaused = false;
	static int lowerLimit;
	static int upperLimit = 5;
	static int dialogIndex = 0;
	static boolean soundPaused = false;
	static boolean fadeActive = false;
	static String[] menuItems = new String[3];
	static int introStep;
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
	static Image backgroundImage;
	static SpriteSheet[] extraSprites;
	static boolean firstFrame = true;
	static boolean jumpFlag = false;
	/**
	 * 180000 ms, shown by drawHud as three minutes.
	 */
	static long timeLeft = 180000L;
	static long timeMark;
	boolean firstPaint = true;
	static boolean showIntro = true;
	static boolean skipIntro = false;
	static SpriteSheet dialogSprite = null;
	static SpriteSheet popupSprite = null;
	static SpriteSheet backdropSprite = null;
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
	static int scoreMultiplier = 1;
	static int frameCounter = 0;
	static int frameTotal = 0;
	static int moveCount = 0;
	static int scrollCount = 0;
	static int keyRepeatMask = 0;
	static boolean repaintAll = true;

	static int[][] blinkColors = {
			{ 3182832, 53488, 15790320, 53488, 3182832 },
			{ 61552, 11595824, 15790288, 11595824, 61552 },
			{ 12644352, 15790112, 15790288, 15790112, 12644352 },
			{ 61552, 11595824, 15790288, 11595824, 61552 } };

	int blinkPhase;
	int blinkTimer;
	static StringBuffer[] messageBuffers = new StringBuffer[17];
	static boolean isLoadDone = false;
	static long lineCounter = 0L;
	static boolean isSaving = false;
	int checkboxOffsets[] = { 0, 25, 40, 57, 66 };
	static int queuedIndex = -1;
	static int stripeColors[] = { 3355392, 6697728, 13395456, 16737843,
			16777215, 16777215, 16777215, 16777215 };
	static int sparkleTable[] = new int[320];
	static long frameStartMillis = 0L;
	static long lastFrameMillis = 0L;
	static boolean levelComplete;
	static boolean firstLaunch = true;
	static String statusText = null;
	static int statusCount = 0;
	static int cursorValue;
	static int keyState = 0;
	static int keysPressed = 0;
	static int hitCount = 0;
	static int keyTimer = 0;
	static int keyCode = 0;
	static int gameState = 10;
	static int savedState = 0;
	static boolean returnedFromPause = false;
	static int stateTimer = 0;
	static boolean hidden = false;
	static int frameDelay = 50;
	static boolean loopFlag = false;
	static int loopCount = 0;
	static boolean isPendingExit = false;
	static boolean exitConfirmed = false;
	static long lastTime = 0L;
	static long frameStart = -1L;
	static long frameDuration;
	static long timeout = 5000L;
	static long timeoutStart = -1L;
	static int scrollOffset = 0;
	static int scrollLimit = 0;
	static long pauseTime = 0L;
	static int pauseCount = 0;
	long renderCount = 0L;
	static long startTime = 0L;
	static long playTime = 0L;
	static long idleTime = 0L;
	static long totalTime = 0L;
	static byte[] midiData;
	int textScroll = 0;
	int lineOffset = 0;
	public String[] pageLines = null;
	public int pageCount = 0;
	static int pageNumber = 0;

	// Ball speed: grows as the level's bricks are cleared, with a fixed value
	// in bonus stages.
	static final int ballSpeed() {
		int minSpeed = 640 + 5 * levelNumber;
		if (!bonusStage && !stageComplete && !Level.maxSpeed) {
			int left = Level.bricksLeft;
			if (left != Level.bricksTotal) {
				// Cleared bricks count 1.8 times. With 50 bricks and 40 left, 10 are cleared and
				// left becomes 40 - 8 = 32. Left can go negative late in the level, which pushes
				// speed past 1280 until the cap below.
				left = Level.bricksLeft - (Level.bricksTotal - Level.bricksLeft) * 4 / 5;
			}
			// Speed runs from minSpeed with every brick left to 1280 with none left. At level 0
			// with left = 32 of 50: 1280 - 640 * 32 / 50 = 871. A bricksTotal of zero throws
			// ArithmeticException here and below.
			int speed = 1280 - (1280 - minSpeed) * left / Level.bricksTotal;
			if (speed > 1280) {
				speed = 1280;
			}
			// A rise is limited to one brick's share per call, for example 640 / 50 = 12 at level
			// 0, so speed climbs gradually. lineFlag records that the limit applied.
			if (speed - lastPosition > (1280 - minSpeed) / Level.bricksTotal
					&& !drawingBack) {
				speed = lastPosition + (1280 - minSpeed) / Level.bricksTotal;
				lineFlag = true;
			}
			scrollStep = (speed - 640 + 5 * levelNumber) / 15;
			if (!drawingBack) {
				// Within 200 ms of the last update the cached speed is returned, raised to at
				// least minSpeed, so speed changes at most about five times a second.
				if (System.currentTimeMillis() - lastDrawTime <= 200L
						&& lastDrawTime != 0L) {
					if (lastPosition < minSpeed) {
						lastPosition = minSpeed;
					}
					return lastPosition;
				}
				lastDrawTime = System.currentTimeMillis();
				if (roundOffset != 0) {
					// Each unit of roundOffset shifts speed by 256, kept within minSpeed..1280.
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
			if (lastDrawTime == 0L) {
				return minSpeed;
			}
			// While drawingBack is set, speed ramps up from minSpeed by scrollStep for each whole
			// second since lastDrawTime. After 15 seconds the ramp ends, and that call still
			// returns the last ramp value.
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
		// In bonus stages, after the stage is complete or at Level.maxSpeed, the base is 1536. It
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

	public static final int readShort(byte[] data) {
		// Little-endian unsigned 16-bit value, 0..65535.
		return (data[0] & 0xff) | (data[1] & 0xff) << 8;
	}

	public static final int readShortAt(byte[] data, int pos) {
		return (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
	}

	public static final int readInt(byte[] data) {
		// Little-endian. The result is negative when the fourth byte is 0x80 or more.
		return (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16
				| (data[3] & 0xff) << 24;
	}

	// Moves the menu selection with the pressed keys and reports whether an
	// item was chosen.
	private static final boolean stepState(int count) {
		if ((keysPressed & 0x505) != 0) {
			onGameEvent(2, 1);
			menuSelection--;
		}
		if ((keysPressed & 0x500a) != 0) {
			onGameEvent(2, 1);
			menuSelection++;
		}
		// count must be positive. Adding count first lets a selection of -1 wrap to count - 1, for
		// example to 2 with three items. Up and down pressed together cancel out.
		menuSelection = (menuSelection + count) % count;

		boolean bIsChanged = (keysPressed & 0x80810) != 0;
		softKeyPressed = false;
		if ((keysPressed & 0x110000) != 0) {
			bIsChanged = true;
			softKeyPressed = true;
		}
		// Event 5 is not raised while savedState is 5.
		if (bIsChanged && savedState != 5)
			onGameEvent(5, 1);
		return bIsChanged;
	}

	private static final void drawRecordLabels(Graphics g) {
		if (leftSoftKeyLabel.compareTo("") == 0
				&& rightSoftKeyLabel.compareTo("") == 0)
			return;
		hudSprites[0].currentFrame = 0;
		SpriteSheet.graphics = g;
		// The bar is drawn only in state 40. The clause after "&&" then reduces to vibrateValue !=
		// 47.
		if (gameState == 40 && vibrateValue != 20
				&& (gameState >= 42 && gameState != 43 && gameState != 47
						&& gameState != 45 && gameState != 21 && gameState != 50
						&& gameState != 49 && gameState != 60 || gameState == 40
						&& vibrateValue != 47)) {
			// extraLevels must be 0..4 to index triangleColors.
			g.setColor(triangleColors[extraLevels]);
			if (gameState == 40 && vibrateValue != 37)
				g.setColor(triangleColors[0]);
			// Fills the bottom 7 rows of the 128-pixel screen, behind both soft-key labels.
			g.fillRect(0, 121, 128, 7);

		}
		if (leftSoftKeyLabel.compareTo("") != 0)
			drawLabel(g, 0, 1, 121, leftSoftKeyLabel, 0);
		if (rightSoftKeyLabel.compareTo("") != 0)
			drawLabel(g, 0, 127, 121, rightSoftKeyLabel, 1);
	}

	private static final void drawProgress(Graphics g, int progress) {
		System.gc();

		// Clearing both labels makes drawRecordLabels return without drawing while loading.
		rightSoftKeyLabel = "";
		leftSoftKeyLabel = "";

		int top = 0;
		int left = 0;

		if (resultIndex == -1) {
			g.setClip(0, 0, 128, 128);
			g.setColor(0x44005A);
			g.fillRect(0, 0, 128, 128);

			hudSprites[1].currentFrame = 1;

			drawLabel(g, 1, 64, 78, appProperties[95], 2);

		} else {
			top = 104;
			left = 70;

			appProperties[95].indexOf(".");
		}

		if (resultIndex != -1) {

			g.setColor(0);
			g.drawRect(left - 1, (95 + top) - 1, 37, 4);

			g.setColor(0xFF4800);
			g.drawRect(left, 95 + top, 35, 2);

			g.setColor(0xFFFFFF);
			// progress is a percentage. At 0 the width is -1, and fillRect then draws nothing.
			g.fillRect(left + 1, 96 + top, (progress * 35) / 100 - 1, 1);
		} else {
			g.setColor(0x7A00EC);
			g.drawRect(40, 98 + top, 48, 7);

			g.setColor(0x38D2FF);
			g.drawRect(39, 97 + top, 50, 9);

			g.setColor(0x2A33FC);
			g.drawRect(38, 96 + top, 52, 11);

			g.setColor(0xFFFFFF);
			// The large bar is 50 pixels wide. At 100 percent the fill is 47 pixels.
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
		// Only the units digit of the seconds is compared, so the clock forces a redraw once per
		// second.
		int secondDigit = (int) timeLeft / 1000 % 10;
		if (!bonusStage) {
			if (lastSecondDigit == secondDigit && lastMoney == money
					&& lastLives == lives && !doubleScore && !multiplierEnded) {
				return false;
			}
		} else if (lastScrollY == scrollY && lastScrollX == scrollX) {
			// hudRedrawn lets an unchanged bonus HUD be reported once. Nothing here resets it.
			if (!hudRedrawn) {
				hudRedrawn = true;
				return true;
			}
			return false;
		}
		hudDirty = true;
		return true;
	}

	public static final void drawArrow(Graphics graphics, int x, int y,
			int direction, int color) {
		// The outline is black, since setColor ignores the top byte of -16777216. It is white (-1)
		// when color is 16711935.
		graphics.setColor(color != 16711935 ? -16777216 : -1);
		// 1 draws a downward tip, 2 upward, 3 right and 4 left. Other values draw nothing. The
		// larger dark triangle comes first so that it shows as a border around the colored one.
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
		String result = "";
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch != '$') {
				// For example "12" becomes characters 33 and 34, and ':' becomes 42. Characters
				// below 16 wrap to large char values.
				result = result + (char) (ch - 48 + 32);
			} else {
				result = result + '+';
			}
		}
		return result;
	}

	private static final void drawHud(Graphics graphics, boolean summary) {
		// A pending status message replaces the whole HUD for this frame.
		if (statusCount != 0 && statusText != null && !bonusStage) {
			drawLabel(graphics, 0, 64, 2, statusText, 2);
			graphics.setColor(stringColor);
			graphics.fillRect(0, 0, 10, 9);
			return;
		}
		graphics.setClip(0, 0, 128, 128);
		hudSprites[0].currentFrame = 1;
		int totalSeconds = (int) timeLeft / 1000;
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
				drawLabel(graphics, 0, 64, 30, appProperties[96] + time, 2);
				drawLabel(graphics, 1, 64, 55, appProperties[97] + money, 2);
			} else {
				drawingHud = true;
				int font = 1;
				hudSprites[1].currentFrame = 1;
				// params[2] is forced to 1 only while the HUD text is drawn. It must be restored
				// before leaving this branch.
				byte savedParam = hudSprites[1].params[2];
				hudSprites[1].params[2] = 1;
				String time = (minuteTens + minuteUnits) + ":" + secondTens
						+ secondUnits;
				if (multiplierEnded) {
					multiplierEnded = false;
				}
				if (doubleScore) {
					drawLabel(graphics, 2, 108, 1, remapDigits(time), 2);
					drawLabel(graphics, 2, 108, 11,
							remapDigits("x2: " + (10 - doubleScoreSeconds)), 2);
				} else {
					String timeText = time;
					drawLabel(graphics, font, 111, 0,
							font == 1 ? timeText : remapDigits(timeText), 2);
				}
				String moneyText = "$" + money;
				drawLabel(graphics, font, 60, 0,
						font == 1 ? moneyText : remapDigits(moneyText), 2);
				String livesText = "" + lives;
				drawLabel(graphics, font, 11, 0,
						font == 1 ? livesText : remapDigits(livesText), 0);
				drawingHud = false;
				hudSprites[1].params[2] = savedParam;
			}
			// The multiplier counts up once per second of drawing, so "x2:" shows 10 down to 0. It
			// then ends and scoreMultiplier returns to 1.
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
			// These snapshots are what hudChanged compares against.
			lastSecondDigit = secondUnits;
			lastMoney = money;
			lastLives = lives;
		} else if (extraLevels != 2) {
			drawingHud = true;
			if (extraLevels != 4 && extraLevels < 5) {
				if (bannerSprite == null) {
					bannerSprite = new SpriteSheet();
					bannerSprite.load(9, -1);
				}
				bannerSprite.currentFrame = 1;
				// Draws 10 - scrollY banner frames 10 pixels apart. None are drawn once scrollY
				// reaches 10.
				for (int i = 0; i < 10 - scrollY; i++) {
					bannerSprite.draw(0, 3 + 10 * i, 1, 0);
				}
				bannerSprite.currentFrame = 0;
			} else {
				drawLabel(graphics, 2, 64, 0,
						remapDigits("" + scrollY + ":" + scrollX), 2);
				drawingHud = false;
			}
			drawingHud = false;
			lastScrollY = scrollY;
			lastScrollX = scrollX;
		}
	}

	// Breaks the text into lines of at most txtLength characters, marking each
	// line end with '\\'.
	private static final void wrapLabel(String str, int txtLength, int idx) {
		int pos = 0;
		int length = str.length();

		// idx selects one of the 17 buffers, so it must be 0..16.
		messageBuffers[idx] = new StringBuffer(str);

		boolean done = false;
		while (!done) {
			// Skips past line ends already placed in the next txtLength characters, so each pass
			// measures from the start of the current line.
			for (int q = 0; q < txtLength; q++)
				if (pos + q < length && messageBuffers[idx].charAt(pos + q) == '\\')
					pos += q + 1;

			pos += txtLength;
			if (pos >= length) {
				// The last character of str is always overwritten by the end marker. An empty str
				// throws StringIndexOutOfBoundsException here.
				messageBuffers[idx].setCharAt(length - 1, '\\');
				done = true;
			}
			if (!done) {
				// A break that lands inside a word walks back to the previous space. "HELLO BIG
				// WORLD!" with txtLength 8 becomes "HELLO\BIG\WORLD\", and the '!' is lost. A line
				// with no space before the break runs pos below zero and throws.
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
		int id = 0;
		int line = 0;
		// Text after the last '\\' is never drawn. SpriteSheet.graphics must already be set.
		for (int t = 0; t < str.length(); t++)
			if (str.charAt(t) == '\\') {
				String str2 = str.substring(id, t); id = t + 1;
				drawLabel(SpriteSheet.graphics, 0, x, y + line * 8, str2, 0);
				line++;
			}
	}
}
