import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class Game extends GameCanvas implements Runnable {
    static boolean freshStart = true;
    static boolean unlockedAll = false;
    static long recordTime = -1L;
    static boolean keyLocked = false;
    static boolean levelEnding = false;
    static int speedStep = 0;
    static int bgColor = 0;
    static boolean pendingBonus;
    /**
     * One colour per group of ten normal levels.
     */
    static int[] bgColors = {8726653, 2636423, 1998882, 10618627, 12343296};
    static int[] stageMarks = {19, 22, 31, 35, 39};
    static int[][] spawnPoints = {{62, 24}, {16, 32}, {49, 59}, {0, 64}, {14, 103}, {65, 89}, {101, 99}, {95, 57}};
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
    static long frameTime = 0L;
    static boolean isActive = true;
    static boolean rulesShown;
    static boolean creditsShown;
    static boolean ballLost;
    static int highestLevel = 0;
    static int pendingEnemies = 0;
    static boolean hintShown = false;
    static SpriteSheet[] hudSprites;
    static int[] charMap;
    static int playMode;
    static SpriteSheet menuSprite;
    static PowerUp[] powerUps;
    static int powerUpCount = 0;
    static boolean[] levelFlags;
    static Animation[] gameObjects;
    static int gameObjectCount;
    static boolean[] levelCleared;
    static boolean[] bonusUnlocked;
    static boolean[] bonusCompleted;
    static SpriteSheet boardSprite;
    static int ballX;
    static int ballY;
    static SpriteSheet fontSprite;
    static Random random = new Random();
    static int frameCounter;
    static int bounceCount;
    static LevelMap currentLevel;
    static int levelNumber;
    static Sprite paddleA;
    static Sprite demoPlayer;
    static int bonusLevel = 0;
    static int extraLevels = 0;
    static boolean bonusStage = false;
    static int bonusScore = 0;
    static int bonusTimer = 0;
    static Actor[] balls;
    static int ballCount;
    static int savedCounter = 0;
    Animation currentObject;
    static int lifeCount;
    static long cash = 100L;
    static long[] highScores;
    static int gameSpeed = 1;
    static boolean soundEnabled = true;
    static boolean vibrationEnabled = true;
    static int hitStreak;
    static boolean warningShown = false;
    static int comboCount;
    static String infoText;
    static boolean doubleBallActive = false;
    static Image cachedImage;
    static long timeBonusBudget = 180000L;
    static boolean allCleared = false;
    static SpriteSheet backdropSprite = null;
    static long lastHitTime;
    static int lastHitX;
    static int lastHitY;
    static boolean isBusy = false;
    static boolean timeWarned = false;
    static boolean timeExpired = false;
    static int timeTicks = 0;
    static int scoreMultiplier = 1;
    static boolean launchPending;
    static boolean needsRedraw = true;
    static String messageText = null;
    static int messageTimer = 0;
    static int messageColor;
    static int keyState = 0;
    static int keyRepeat = 0;
    static int keyTimer = 0;
    static int gameState = 10;
    static int savedState = 0;
    static boolean keyConsumed = false;
    static boolean hidden = false;

    // Spins until the given number of milliseconds has passed.
    private static final void busyWait(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
    }

    /**
     * Drops the level's images, sprites and objects before the collection at the end, so the
     * memory is free before the next level loads.
     */
    private final void resetState() {
        isBusy = false;
        cachedImage = null;
        if (LevelMap.screenData != null) {
            LevelMap.screenData = null;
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
        System.gc();
    }

    // Level names are stored in the last 50 entries of the text table.
    private final String selectLevelName(int level) {
        // Level 0 maps to entry length-50, so level must be in 0..49. startLevel passes 0 for
        // higher levels.
        return infoText = textTable[textTable.length - 50 + level];
    }

    /**
     * Pausing saves the current state and enters state 7. Resuming reapplies ball speeds when
     * leaving state 7 or 5.
     */
    private static final void setPaused(boolean pause) {
        if (pause) {
            savedState = gameState;
            gameState = 7;
            frameCounter = 0;
            System.gc();
        } else {
            if (gameState == 7 || gameState == 5) {
                for (int i = 0; i < ballCount; i++) {
                    balls[i].applySpeed();
                }
            }
            gameState = savedState;
            // If the state saved was itself 7, the next resume goes to 5 rather than back into the
            // pause.
            if (savedState == 7) {
                savedState = 5;
            }
        }
    }

    /**
     * Ignored unless this canvas is the current one.
     */
    protected final void hideNotify() {
        if (cMIDlet.currentCanvas != this) {
            return;
        }
        savedState = gameState;
        hidden = true;
        keyState = 0;
        if (gameState != 23) {
            frameCounter = 0;
        }
        if (gameState != 32) {
            // States 38 and 40 are replaced by the state active before them, so a resume does not
            // reopen them.
            if (savedState == 38) {
                savedState = previousState;
            }
            if (savedState == 40) {
                savedState = previousDialogState;
            }
            // Every saved state except 5 is restored at once. State 5 is parked in state 7
            // instead.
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
     * Level numbers 0-49 are normal levels, 50-59 are bonus levels and 60-69 are the special
     * series. Each group of ten shares a background and a board sprite.
     */
    protected final void startLevel(int level) {
        freshStart = false;
        pendingBonus = false;
        needsRedraw = true;
        levelEnding = false;
        ballLost = false;
        warningShown = false;
        speedStep = 0;
        isBusy = false;
        launchPending = false;
        resetState();
        // highestLevel tracks normal levels only and is saved as soon as it rises.
        if (level > highestLevel && level < 50) {
            highestLevel = level;
            saveProgress();
        }
        // A level of 50 or more is refused unless a bonus stage is active or it lies in 60 through
        // 70.
        if (level >= 50 && !bonusStage && (level < 60 || level > 70)) {
            return;
        }
        // Moving to a new group of ten (for example from 19 to 20), or starting a 60s level, sets
        // state 5. A levelNumber of -1 counts as no previous level.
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
        pendingEnemies = 0;
        timeExpired = false;
        timeTicks = 0;
        System.gc();
        // Bonus levels leave levelNumber on the level played before them, so nextLevel resumes
        // from there.
        if (level < 50 || level >= 60 && level < 70) {
            levelNumber = level;
        }
        Image background;
        if (bonusStage) {
            if (playMode == 3) {
                background = createBgImage(bonusLevel, false);
                // In play mode 3 the map is loaded as level 55 + bonusLevel, whatever level was
                // passed in.
                level = 55 + bonusLevel;
            } else {
                background = createBgImage(level - 50, false);
            }
            bonusScore = 0;
            bonusTimer = 0;
        } else if (level >= 60 && level < 70) {
            background = createBgImage(0, true);
        } else {
            // For example, level 37 gets the background of group 3.
            background = createBgImage(level / 10, true);
        }
        currentLevel = new LevelMap();
        currentLevel.load(level);
        currentLevel.background = background;
        paddleA = new Sprite();
        // Capacities are 9 balls, 60 objects (addGameObject stops above 50) and 20 power-ups.
        balls = new Actor[9];
        gameObjects = new Animation[60];
        powerUps = new PowerUp[20];
        balls[ballCount] = new Actor(paddleA.animation, 28928, fieldWidth() / 3, fieldWidth());
        // The first ball starts attached to the paddle as its target.
        paddleA.target = balls[ballCount++];
        hitStreak = 0;
        bounceCount = 0;
        if (bonusStage && demoPlayer == null) {
            demoPlayer = new Sprite();
            demoPlayer.posX = 3840;
            demoPlayer.addFlag(1);
        }
        // A ballY of -1 means no bonus item is falling.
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
        onGameEvent(0, 1);
        keyTimer = 0;
        keyState = 0;
        keyRepeat = 0;
        keyConsumed = false;
    }

    // Renders the 128x128 playfield background with its border tiles.
    private final Image createBgImage(int index, boolean withDecoration) {
        Object previous = null;
        byte[] scratch = new byte[1];
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        Object next = null;
        Image image = Image.createImage(128, 128);
        SpriteSheet.graphics = image.getGraphics();
        SpriteSheet.graphics.setClip(0, 0, 128, 128);
        SpriteSheet.graphics.setColor(8726653);
        // Index 5 folds to 0 because bgColors has only five entries.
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
        Object released = null;
        SpriteSheet border = new SpriteSheet();
        border.loadSprite(7, 52);
        if (index == 5) {
            border.palette = 1;
        } else {
            border.palette = index;
        }
        // 29 side tiles, 4 px apart from y=13, run down to y=125. The right side at x=119 is drawn
        // mirrored.
        for (int row = 0; row < 29; row++) {
            border.drawFrame(3, 5, 13 + row * 4, 0);
            border.drawFrame(3, 119, 13 + row * 4, 1);
        }
        // 22 top tiles, 5 px apart from x=9, span the gap between the corner tiles at x=5 and
        // x=119.
        for (int column = 0; column < 22; column++) {
            border.drawFrame(1, 9 + column * 5, 9, 0);
        }
        border.drawFrame(0, 5, 9, 0);
        border.drawFrame(2, 119, 9, 0);
        if (withDecoration) {
            SpriteSheet decoration = new SpriteSheet();
            decoration.loadSprite(9, -1);
            decoration.drawFrame(0, 1, 1, 0);
        }
        Object cleared = null;
        System.gc();
        return image;
    }

    /**
     * After the last level of each ten (9, 19, ...) play goes to bonus level 50 + extraLevels,
     * unless levels are random. Random mode restarts the same number. % 50 keeps a normal level
     * number below 50. Levels of 60 and up just advance by one.
     */
    private final void nextLevel() {
        if (levelNumber < 60) {
            if (!LevelMap.randomLevel && (levelNumber + 1) % 10 == 0) {
                bonusStage = true;
                startLevel(50 + extraLevels);
            } else {
                startLevel((levelNumber + (LevelMap.randomLevel ? 0 : 1)) % 50);
            }
        } else {
            startLevel(levelNumber + 1);
        }
        saveProgress();
        gameState = 5;
        System.gc();
    }

    // Maps characters to font glyph indices: A-Z, 0-9, punctuation, then a-z.
    private final void buildCharMap() {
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
     * Align 0, 1 and 2 select the LEFT, RIGHT and HCENTER anchors. Other values keep LEFT. Labels
     * with index 7 or more are not drawn.
     */
    private static final void drawLabel(Graphics graphics, int index, int x, int y, String text, int align) {
        int anchor = 4;
        if (index >= 7) {
            return;
        }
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
        SpriteSheet label = hudSprites[index];
        SpriteSheet.textOffset = 0;
        label.drawText(SpriteSheet.graphics, text, x, y, anchor);
    }

    static final void addGameObject(Animation object) {
        int index = 0;
        int slot = 0;
        // Adding stops once the count passes 50, leaving part of the 60-slot array unused.
        if (gameObjectCount > 50) {
            return;
        }
        object.active = true;
        gameObjects[gameObjectCount++] = object;
    }

    /**
     * Finished objects are removed by moving the last object into their slot and checking the same
     * index again, so draw order is not kept.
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
     * Type 0, type 21 and types 30 and up spawn nothing. Type 29 starts the falling bonus item.
     * Type 20 picks a random power-up from 1 to 13. Any other type becomes power-up type-1.
     */
    static final void spawnPowerUp(int type, int x, int y) {
        if (type == 0 || type >= 30 || type == 21) {
            return;
        }
        // Positions are 8.8 fixed point. A spawn left of 14 px moves to 9 px, and one at 109 px or
        // more moves to 108 px, which keeps the item inside the border drawn by createBgImage.
        if (x - 1280 < 2304) {
            x = 2304;
        }
        if (x + 2560 >= 30464) {
            x = 27648;
        }
        if (type == 29) {
            pendingBonus = true;
            ballX = x;
            ballY = y;
        } else {
            PowerUp newPowerUp = new PowerUp(menuSprite);
            if (type != 20)
                newPowerUp.type = type - 1;
            else
                newPowerUp.type = 1 + (random.nextInt() & 0xfff) % 13;
            newPowerUp.sprite.addFlag(newPowerUp.type);
            newPowerUp.x = x;
            newPowerUp.y = y;
            powerUps[powerUpCount++] = newPowerUp;
            // pendingEnemies counts the power-ups still falling. updatePowerUps decrements it when
            // one is caught.
            pendingEnemies++;
        }
    }

    // Moves the falling bonus item and checks whether the paddle catches it.
    private static final void updateBonusDrop(Graphics graphics) {
        // The bonus item falls 2 px per frame (512 in 8.8). A paddle with flag 0x2000 cannot catch
        // it.
        if (ballY > -1) {
            ballY += 512;
            if ((paddleA.flags & 0x2000) == 0 && ballY < paddleA.getBottom()) {
                SpriteSheet.currentIndex = levelNumber % 10;
                int frameWidth = boardSprite.getFrameWidth();
                int frameHeight = boardSprite.getFrameHeight();
                if (ballX < paddleA.getRight() && ballX + (frameWidth << 8) > paddleA.getLeft()
                        && ballY + (frameHeight << 8) > paddleA.getTop()) {
                    // A catch marks the normal level as cleared, shows its name and adds 1500
                    // times the multiplier.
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
                ballY = -1;
            }
        }
        if (ballY > -1) {
            SpriteSheet.currentIndex = levelNumber % 10;
            // The item is dropped once its bottom would pass the 128 px field.
            if ((ballY >> 8) + boardSprite.getFrameHeight() < 128) {
                boardSprite.drawFrame(levelNumber % 10, ballX >> 8, ballY >> 8, 0);
            } else {
                ballY = -1;
            }
        }
    }

    private static final void updatePowerUps(boolean isLoading) {
        for (int i = 0; i < powerUpCount; i++) {
            // A power-up is removed once it is more than 10 px below the 128 px field (2560 and
            // 32768 in 8.8).
            if (powerUps[i].y - 2560 > 32768) {
                if (--powerUpCount <= 0) {
                    return;
                }
                powerUps[i] = powerUps[powerUpCount];
                powerUps[powerUpCount] = null;
                i--;
            } else if ((paddleA.flags & 0x2000) == 0 && powerUps[i].touches(paddleA)) {
                onGameEvent(9, 1);
                // The power-up's name is shown only while its level flag is false. Names start at
                // text entry 11.
                if (!levelFlags[powerUps[i].type]) {
                    messageText = textTable[11 + powerUps[i].type];
                    messageColor = Integer.MIN_VALUE;
                    messageTimer = 50;
                }
                cash += (long) (300 * scoreMultiplier);
                pendingEnemies--;
                switch (powerUps[i].type) {
                    case 0:
                        // Lives are capped at 99.
                        if (lifeCount < 99) {
                            lifeCount++;
                        }
                        break;
                    case 1:
                        for (int j = 0; j < ballCount; j++) {
                            // Each speed power-up moves every ball by one step of 256. speedStep
                            // keeps the net number of steps.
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
                            paddleA.flipFront = true;
                        }
                        paddleA.addFlag(2);
                        break;
                    case 4:
                        addPaddleParts(paddleA);
                        break;
                    case 5:
                        if (paddleA.target != null) {
                            paddleA.dismount();
                        }
                        spawnBalls(2, false);
                        break;
                    case 6:
                        addPaddleEffect(paddleA);
                        break;
                    case 7:
                        for (int j = 0; j < ballCount; j++) {
                            balls[j].velocityX = 2304;
                            balls[j].velocityY = 1152;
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
                            balls[j].velocityX = 2305;
                            balls[j].velocityY = 1152;
                        }
                        break;
                    case 13:
                        if ((paddleA.flags & 8) == 0) {
                            paddleA.flipRear = true;
                        }
                        paddleA.addFlag(8);
                        break;
                    default:
                        break;
                }
                // A caught power-up is replaced by the last one and slot i is checked again. Order
                // is not kept.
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
        int offset = 0;
        int total = 0;
        try {
            InputStream resourceAsStream = path.getClass().getResourceAsStream(path);
            byte[] countBytes = new byte[2];
            resourceAsStream.read(countBytes);
            int count = bytesToInt(countBytes);
            textTable = new String[count];
            for (int i = 0; i < count; i++) {
                byte[] lengthBytes = new byte[2];
                resourceAsStream.read(lengthBytes);
                int length = bytesToShort(lengthBytes, 0);
                byte[] chars = new byte[length];
                resourceAsStream.read(chars);
                StringBuffer buffer = new StringBuffer();
                buffer.setLength(length);
                for (int j = 0; j < length; j++) {
                    buffer.setCharAt(j, (char) chars[j]);
                }
                textTable[i] = buffer.toString();
            }
            resourceAsStream.close();
        } catch (Exception e) {}
        Object releasedStream = null;
        Object releasedBuffer = null;
    }

    // Puts the current cash into the sorted table of ten high scores.
    private static final void insertHighScore() {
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

    /**
     * Reads record 1 into a 500-byte buffer, field by field in the order saveProgress writes them.
     * Any exception leaves the current values in place.
     */
    private static final void loadProgress() {
        byte[] data = new byte[500];
        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            if (store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                int pos = 0;
                // The first byte is the save format version.
                if (data[pos++] != 1) {
                    store.closeRecordStore();
                    resetSaveData();
                    return;
                }
                levelNumber = data[pos++];
                gameSpeed = data[pos++];
                soundEnabled = data[pos++] != 0;
                vibrationEnabled = data[pos++] != 0;
                for (int i = 0; i < 4; i++) {
                    savedCounter |= (data[pos++] & 0xff) << 8 * i;
                }
                for (int i = 0; i < 4; i++) {
                    cash |= (long) ((data[pos++] & 0xff) << 8 * i);
                }
                for (int i = 0; i <= 13; i++) {
                    levelFlags[i] = data[pos++] != 0;
                }
                for (int i = 0; i < 10; i++) {
                    highScores[i] = 0L;
                }
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 4; j++) {
                        highScores[i] <<= 8;
                        highScores[i] |= (long) (data[pos++] & 0xff);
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
                freshStart = data[pos++] == 1;
                unlockedAll = data[pos++] == 1;
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Writes a 147-byte record: version, level, speed, sound, vibration, counter (4), cash (4), 14
     * level flags, ten scores (4 each), 50 cleared flags, first-run flag, five bonus
     * unlocked/completed pairs, three shown flags, highest level (4), bonus stage, all cleared,
     * lives (4), extra levels (4), fresh start, unlock-all. The order must match loadProgress byte
     * for byte.
     */
    private static final void saveProgress() {
        byte[] data = new byte[500];
        int pos = 0;
        long cashValue = cash;
        int counterValue = savedCounter;
        int levelValue = highestLevel;
        data[pos++] = 1;
        try {
            RecordStore store = RecordStore.openRecordStore("BlockBreaker", true);
            data[pos++] = (byte) levelNumber;
            data[pos++] = (byte) gameSpeed;
            data[pos++] = (byte) (soundEnabled ? 1 : 0);
            data[pos++] = (byte) (vibrationEnabled ? 1 : 0);
            for (int i = 0; i < 4; i++) {
                data[pos++] = (byte) (counterValue & 0xff);
                counterValue >>= 8;
            }
            // Only the low 32 bits of cash are stored, least significant byte first.
            for (int i = 0; i < 4; i++) {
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
            // Record 1 is created on the first save and overwritten on every later save. Any
            // exception drops the save without notice.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, pos);
            } else {
                store.setRecord(1, data, 0, pos);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {}
    }
}
