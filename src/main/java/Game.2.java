import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Game extends GameCanvas implements Runnable {
    int initialValue = 95;
    int textSize = 10;
    int headerHeight = 20;
    int padding = 15;
    int colorChannels[] = new int[3];
    /**
     * Byte offsets of the sound clips in s.dat; clip i spans levelOffsets[i] to levelOffsets[i +
     * 1]. Clip 0 is 1831 bytes, clip 2 is 184 bytes, and equal neighbours give empty clips. The
     * last entry, 4744, sets the buffer size.
     */
    static final short[] levelOffsets = {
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
    static boolean resetPending = false;
    int translateAmount = 0;
    static int vibrateCount = 0;
    static boolean hintsShown = true;
    int selectedItem = -1;
    static int keysDown = 0;
    static int keysUp = 0;
    static boolean isActive = true;
    long renderCount;
    static boolean hasMenu;
    static boolean hasExtra;
    static int bestLevel = 0;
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
    static String appProperties[];
    static String textLines[];
    static String textItems[];
    static String textPages[];
    private static Player pmpmanager[] = new Player[15];
    static SpriteSheet menuSprite;
    static int currentPos = 0;
    static int gameState = 10;
    static Animation balls2[] = new Animation[5];
    static SpriteSheet gridSprite;
    static boolean levelComplete2 = false;
    static int frameCounter2;
    static int brickCounter;
    static boolean ballActive[];
    static boolean ballHit[];
    static boolean levelFlags[];
    static boolean blockHit[];
    static int levelNumber;
    static Sprite paddleA;
    static Sprite demoPlayer;
    static Random random = new Random();
    static int ballCount;
    static int score = 0;
    static boolean paddleSwapped;
    static int lifeCount;
    static int difficulty;
    static Graphics backBuffer;
    static int levelStep;
    static int lastKey = 0;

    private static final void resetAll() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("BlockBreaker");
            levelNumber = 0;
            difficultyLevel = 0;
            effectsOn = true;
            sfxOn = true;
            score = 0;
            // score is a bitmask of open stages (bit n opens stage n), so this opens stages 0 and
            // 1.
            score |= 1;
            score |= 2;
            cash = 100;
            frameCounter2 = 0;
            bonusStage = false;
            doubledOnce = false;
            lifeCount = 10;
            extraLevels = 0;
            // The flag arrays must already be allocated with at least 14, 50 and 5 entries; any
            // exception here is swallowed and leaves the reset part done.
            for (int i1 = 0; i1 <= 13; i1++) {
                levelFlags[i1] = false;
            }
            for (int i1 = 0; i1 < 50; i1++) {
                blockHit[i1] = false;
            }
            resetPending = false;
            for (int i1 = 0; i1 < 5; i1++) {
                ballActive[i1] = false;
                ballHit[i1] = false;
            }
            fastMode = false;
            hasMenu = false;
            hasExtra = false;
            bestLevel = 0;
            levelNumber = 0;
            hintsShown = true;

            bonusUnlocked = false;
        } catch (Exception Exception) {
        }
    }

    static final int isqrt(int n) {
        if (n <= 1) {
            return n;
        }
        // Newton iteration for the integer square root, two steps per pass, stopping once the
        // correction x3 is within ±1. Example n = 10: x1 = 5, x2 = 3, x3 = 0, so it returns 3.
        // Inputs of 1 or less, negatives included, are returned unchanged.
        for (int x = n;;) {
            int x1 = (n / x + x) / 2;
            int x2 = (n / x1 + x1) / 2;
            int x3 = (n / x2 - x2) / 2;

            if (!(x3 > 1 || x3 < -1)) {
                return x2 + x3;
            }
            x = x2 + x3;
        }
    }

    Game() {
        super(false);
        // The canvas is shown only when no other screen is current or it is already current.
        if (cMIDlet.currentScreen == null || cMIDlet.currentScreen == this) {
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        Thread t = new Thread(this);
        t.start();

        setFullScreenMode(true);
    }

    protected final void keyPressed(int k) {
        lastKey = k;

        int mask = keyFlag(k);
        // The press is also put in keysRepeated so it shows in curKeysDown even if the key is
        // released before the next frame.
        keysDown |= mask;
        keysRepeated |= mask;
    }

    protected final void keyRepeated(int k) {
        int mask = keyFlag(k);
        keysDown |= mask;
        keysRepeated |= mask;
    }

    protected final void keyReleased(int k) {
        Sprite.ready = false;
        int mask = keyFlag(k);
        keysUp |= mask;
    }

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
        // Unmapped keys give 0 and so leave every key mask unchanged.
        return 0;
    }

    static int keysRepeated = 0;

    private void updateKeyState() {
        int held = prevKeyState;
        int down = keysDown;

        // A key counts as newly down if it was not held last frame but is now, or if it was
        // pressed or repeated since the last frame. Example: held 0b01, down 0b11 gives 0b10 plus
        // any repeat bits.
        curKeysDown = (~held & down) | keysRepeated;
        curKeysUp = held & ~down;
        prevKeyState = down;

        keysRepeated = 0;
    }

    private void clearKeyEdges() {
        // Runs after the frame is drawn, so a key pressed and released between two frames is still
        // seen as down for one frame. Released bits leave keysDown unless they were pressed again
        // since updateKeyState.
        keysDown &= ~(keysUp & ~keysRepeated);
        keysUp &= keysRepeated;
    }


    static int keyPressedMask = 0;
    static int keyRepeatMask = 0;
    static int prevKeyState = 0;
    static int curKeysDown = 0;
    static int curKeysUp = 0;

    static int levelCount;
    static int[] levelData;

    static int[] columnCounts;
    static int[][] rowLayouts;

    static boolean hidden = false;
    static byte[] midiData;

    public final void loadLevels() {
        try {
            columnCounts = new int[3];
            rowLayouts = new int[3][];
            InputStream is = getClass().getResourceAsStream("levels.dat");
            byte[] buffer2 = new byte[2];
            is.read(buffer2);
            // levels.dat holds a 2-byte count followed by that many 4-byte values; on any error
            // the exception is swallowed and levelData may be missing or incomplete.
            levelCount = readShort(buffer2);
            levelData = new int[levelCount];
            byte[] buf = new byte[4];
            for (int i1 = 0; i1 < levelCount; i1++) {
                is.read(buf);
                levelData[i1] = readInt(buf);
            }

            is.close();
            is = null;
        } catch (Exception e) {
        }
    }

    public final void resume() {
        if (hidden) {
            hidden = false;
            if (cMIDlet.currentScreen == this || cMIDlet.currentScreen == null) {
                Display.getDisplay(cMIDlet.instance).setCurrent(this);
            }
        }
        repaint();
    }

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

    public final void run() {
        // Loops until gameState is -1, then closes the MIDlet.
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
            if (firstFrame) {
                int duration = (int) (l2 - lastTime);
                // On the first pass lastTime is 0, so no time is charged.
                if (lastTime == 0) {
                    duration = 0;
                    lastTime = System.currentTimeMillis();
                }
                // The budget only shrinks while firstFrame is set and never goes below 0.
                timeBonusBudget -= duration;
                if (timeBonusBudget < 0) {
                    timeBonusBudget = 0;
                }
                firstFrame = false;
            }
            lastTime = l2;
            // No repainting while hidden; resume repaints.
            if (!hidden) {
                repaint();
                serviceRepaints();
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    static boolean firstFrame = true;
    static long timeBonusBudget = 180000;
    static boolean fastMode = false;

    public final synchronized void paint(Graphics g) {
        int translateX = 1 - g.getTranslateX();
        int translateY = 1 - g.getTranslateX();
        g.translate(translateX, translateY);
        // Key edges are computed before drawing and cleared after, so renderState sees one stable
        // set for the frame.
        updateKeyState();
        try {
            renderState(g);
        } catch (Exception e) {
        }

        // The clip is reset because renderState may leave its own clip.
        g.setClip(0, 0, 128, 128);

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

        if (gameState != 5) {
            renderOverlay(g);
            renderCount++;
            // Outside state 5, memory is freed every 20 overlay frames.
            if (renderCount % 20 == 0) {
                System.gc();
            }
        }
        clearKeyEdges();

        g.translate(-translateX, -translateY);

        // Drawn after undoing the translation so the 130 x 130 border frames the shifted 128 x 128
        // view.
        g.setColor(0);
        g.setClip(0, 0, 130, 130);
        g.drawRect(0, 0, 129, 129);
    }

    static boolean effectsOn = true;
    static boolean sfxOn = true;
    static Actor balls[];

    static final void onGameEvent(int eventCode, int payload) {

        switch (eventCode) {
            default:
                // Below 15, only events 0, 1, 4 and 6 (and negative codes) reach playSound, and
                // only while effectsOn; 2, 3, 5 and 7 to 14 are silent. Events 15 and up vibrate
                // for 500 ms while sfxOn.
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
                    if (effectsOn) {
                        playSound(eventCode);
                    }
                    return;
                }
                break;
        }
        if (sfxOn) {
            Display.getDisplay(cMIDlet.instance).vibrate(500);
        }
    }

    private static final boolean playSound(int soundData) {
        if (midiData == null) {
            try {
                InputStream is;

                is = "".getClass().getResourceAsStream("/s.dat");
                // s.dat is read only once and then kept; a load failure returns false and the next
                // call tries again.
                midiData = new byte[levelOffsets[levelOffsets.length - 1]];

                is.read(midiData);
                is.close();
                is = null;
            } catch (Exception e) {
                return false;
            }
        }

        if (soundData < 15) {
            try {
                // Only one clip plays at a time: the previous player is stopped and closed before
                // a new one is made for this clip.
                stopSound(currentPlayer);
                synchronized (pmpmanager) {
                    pmpmanager[soundData] = Manager.createPlayer(
                            new ByteArrayInputStream(midiData,
                                    levelOffsets[soundData],
                                    levelOffsets[soundData + 1] - levelOffsets[soundData]),
                            "audio/midi");
                    pmpmanager[soundData].realize();
                    currentPlayer = soundData;
                    pmpmanager[soundData].prefetch();
                    pmpmanager[soundData].start();
                    currentPlayer = soundData;
                    soundDuration = pmpmanager[soundData].getDuration();
                    soundStartTime = System.currentTimeMillis();
                }
            } catch (IOException IOException) {
            } catch (MediaException MediaException) {
            } catch (Exception Exception) {
            }
        }
        // Playback errors are swallowed, so true only means the sound data was loaded.
        return true;
    }

    static long soundStartTime = 0;
    static long soundDuration = 0;
    static int currentPlayer = -1;

    public static final void stopSound(int player) {
        // currentPlayer is -1 when nothing is playing, so this is a no-op then.
        if (player < 0) {
            return;
        }
        try {
            pmpmanager[player].stop();
            pmpmanager[player].deallocate();
            currentPlayer = -1;
            pmpmanager[player].close();
            // The slot is cleared so the next playSound builds a fresh player.
            pmpmanager[player] = null;
        } catch (Exception Exception) {
        }
    }

    private final boolean isInside(int i, int j, int k, int l, int r) {
        int dx = i - k;
        int dy = j - l;
        // Inclusive test: a point exactly r away counts as inside.
        return dx * dx + dy * dy <= r * r;
    }

    private final void drawMenu(Graphics g, int slot) {
        if (fontSprite == null) {
            fontSprite = new SpriteSheet();
            fontSprite.loadSprite(24, -1);
        }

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

        for (int idx = 0; idx < 8; ++idx) {
            int visible = 1;

            if ((score & (1 << idx)) != 0) {
                menuSprites[idx].currentFrame = 0;
            } else {
                menuSprites[idx].currentFrame = 2;
            }

            int x = brickPositions[idx][0];
            int y = brickPositions[idx][1];

            if (idx == difficulty) {
                if ((score & (1 << idx)) != 0) {

                    // Blinks with a period of 8 frames, 4 on and 4 off. An open selected stage
                    // alternates frames 0 and 1 with the marker moving 2 px; a closed one is
                    // hidden half the time.
                    if ((slot % 8) < 4) {
                        menuSprites[idx].currentFrame = 0;
                        drawMarker(g, brickPositions[idx][0] + menuSprites[idx].getFrameWidth() / 2,
                                brickPositions[idx][1] - 1 - (idx == 1 ? 2 : 0), 1, 0x0000ff00);

                    } else {
                        menuSprites[idx].currentFrame = 1;
                        drawMarker(g, brickPositions[idx][0] + menuSprites[idx].getFrameWidth() / 2,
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

    private final void enterState(int state) {
        brickCounter = 0;
        introStep = 0;
        currentPos = state;

        keyPressedMask = 99;
        keyRepeatMask = 15;

        // The target state is kept in currentPos while gameState moves to 33.
        gameState = 33;
    }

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
        // Unknown slots give 0, the same as slot 0.
        return 0;
    }

    private final void drawThickLine(Graphics g, int x1, int y1, int x2, int y2, int z) {
        for (int i = 0; i < 4; i++) {
            // Four passes, each drawing two lines one pixel apart; z moves each pass sideways,
            // giving a slanted band. offsetX and offsetY are in 1/256 pixel, hence the shifts.
            g.drawLine((offsetX >> 8) + x1 + i * z, (offsetY >> 8) + y1 + i,
                    (offsetX >> 8) + x2 + i * z, (offsetY >> 8) + y2 + i);
            g.drawLine((offsetX >> 8) + x1 + i * z, (offsetY >> 8) + y1 + i + 1,
                    (offsetX >> 8) + x2 + i * z, (offsetY >> 8) + y2 + i + 1);
        }
    }

    private final void initSprites() {
        // Old particle slots are dropped before new ones are made over the new sheet.
        releaseFrames();
        gridSprite = new SpriteSheet();
        gridSprite.loadSprite(21, 62);
        for (int i = 0; i < 5; i++) {
            balls2[i] = new Animation(gridSprite);
        }
    }

    private final void spawnParticle(int idx, int x, int y) {
        // nextInt() % 15 gives -14 to 14; the shift by 8 puts it into the same 1/256-pixel units
        // as the position.
        int speedX = x - ((random.nextInt() % 15) << 8);
        int speedY = y - ((random.nextInt() % 15) << 8);
        balls2[idx].flags = 0;
        balls2[idx].setState(0);
        balls2[idx].setPosition(speedX, speedY);
        addObject(balls2[idx]);
    }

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

    static int introStep;

    /**
     * Maps a stage slot to its 10-entry group in blockHit; unknown slots give 5.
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

    static long cash = 100;
    static SpriteSheet fontSprite;
    static int difficultyLevel = 1;

    // Draws the info text for the selected stage
    private final void drawHud(Graphics g) {
        // Open stages show a count, cash for stage 1, or a fixed line for stages 3 and 7, then the
        // stage title at appProperties[25 + difficulty]. Closed stages show a shared title.
        if ((score & (1 << difficulty)) != 0) {
            if (difficulty != 1 && difficulty != 3 && difficulty != 7) {
                int count = 0;
                extraLevels = mapMenuIndex(difficulty);
                for (int i1 = 0; i1 < 10; i1++) {
                    // blockHit holds 10 entries per stage; mapMenuIndex gives groups 0 to 4 for
                    // the stages counted here, so the index stays below 50.
                    count += blockHit[i1 + extraLevels * 10] ? 1 : 0;
                }

                drawString(g, 0, 61, 10, new StringBuffer().append(appProperties[197]).append(count).toString(), 2);
            }

            if (difficulty == 1) {
                drawString(g, 0, 61, 10, new StringBuffer().append("$").append(cash).append(" ").toString(), 2);
            }

            if (difficulty == 3) {
                drawString(g, 0, 64, 10, appProperties[245], 2);
            }

            if (difficulty == 7) {
                drawString(g, 0, 64, 10, appProperties[244], 2);
            }

            drawString(g, 1, 64, 0, appProperties[25 + difficulty], 2);
        } else {
            drawString(g, 1, 64, 0, appProperties[199], 2);

            if (difficulty == 7 || difficulty == 3) {
                if (difficulty == 7) {
                    drawString(g, 0, 64, 10, appProperties[247], 2);
                } else {
                    drawString(g, 0, 64, 10, appProperties[248], 2);
                }
            } else {
                drawString(g, 0, 64, 10, appProperties[34], 2);
            }
        }
    }

    private final void drawBlockRow(int row) {
        spawnPowerUp(row, offsetX - 5120, offsetY + 5888 + 2048);
        spawnPowerUp(row, offsetX, offsetY + 5888);
        spawnPowerUp(row, offsetX + 3840, offsetY + 5888 + 3840);
    }

    private final void checkCollision() {
        // Positions are in 1/256 pixel: 5120 is 20 px and 6656 is 26 px. innerLeft and innerRight
        // move sideways by the paddle's vertical distance, so they track two 45-degree lines
        // either side of startX.
        int scrollTop = offsetY + 5120;
        int paddleBottom = paddleA.posY;
        int startX = offsetX;
        int innerLeft = (startX - 6656 + scrollTop) - paddleBottom;
        int innerRight = (paddleBottom - scrollTop) + (startX + 6656);

        // The paddle spanning any of the three x positions sets flag 8192 and switches to phase 3
        // with no balls.
        if (((paddleA.getRight() >= startX && paddleA.getLeft() <= startX)
                || (paddleA.getRight()) >= innerLeft && (paddleA.getLeft()) <= innerLeft)
                || (paddleA.getRight() >= innerRight && paddleA.getLeft() <= innerRight)) {
            paddleA.addFlag(8192);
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
        // Needs at least one ball on entry: the parent ball is picked modulo (ballCount - i), the
        // count before this call, so copies come only from existing balls and zero balls would
        // divide by zero. At most 9 balls exist; the & 0xFFF keeps the random value non-negative
        // before the modulo.
        for (int i = 0; i < count && ballCount < 9; i++) {
            balls[ballCount] = new Actor(balls[0]);

            balls[ballCount].velX = balls[(random.nextInt() & 0xFFF) % (ballCount - i)].velX
                    + (randomSpeed() - ((random.nextInt() & 0xFFF) % (randomSpeed() * 2)));
            balls[ballCount].velY = -Math.abs(balls[0].velY);
            balls[ballCount].launch();
            balls[ballCount].sticky = sticky;
            ballCount++;
        }
    }

    // Steps the paddle up one size level
    private static final void widenPaddle(Sprite paddle) {
        // Size level stays in 0 to 4; at level 4 the widest flag is added again on each call.
        if (paddle.paddleLevel < 4) {
            paddle.paddleLevel++;
        }
        switch (paddle.paddleLevel) {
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
        // At level 0 the narrowest flag is added again on each call.
        if (paddle.paddleLevel > 0) {
            paddle.paddleLevel--;
        }
        switch (paddle.paddleLevel) {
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
        if (spriteI != null) {
            spriteI = null;
        }

        // Ten levels per group. Groups above 4 are bonus stages, e.g. level 57 gives group 5 and
        // menuIndex 0.
        extraLevels = levelNumber / 10;
        LevelMap.randomLevel = false;

        levelComplete2 = false;

        if (extraLevels > 4) {
            menuIndex = extraLevels - 5;
            bonusStage = true;
            levelComplete2 = true;
            bonusRound = true;
            difficulty = 3;
        }

        frameCounter2 = 0;
        gameState = 13;
        SpriteSheet.sharedFrame = 0;

        System.out.println(new StringBuffer().append("lllllllllll ").append(levelNumber).toString());

        // Group 4 before bonusUnlocked overrides state 13 with state 21.
        if (extraLevels == 4 && !bonusUnlocked) {
            gameState = 21;
            difficulty = 6;
        }
    }

    static int menuIndex = 0;
    static boolean bonusRound = false;
    static boolean doubledOnce = false;
    static int extraLevels = 0;
    static boolean bonusUnlocked = false;
    static boolean bonusStage = false;

    /**
     * Splits a text resource on "*" delimiters and draws each resulting line
     * vertically starting at the given screen y-coordinate.
     */
    private static final void drawLines(Graphics g, int textId, int startY, int lineSpacing) {
        int s;
        int i = -1;

        // Lines are split on "*": "A*B" draws A at startY and B one lineSpacing lower. A string
        // with no "*" is drawn as one line.
        while ((s = appProperties[textId].indexOf("*", i + 1)) != -1) {
            drawString(g, 0, 64, startY, appProperties[textId].substring(i + 1, s), 2);
            i = s;
            startY += lineSpacing;
        }
        drawString(g, 0, 64, startY, appProperties[textId].substring(i + 1, appProperties[textId].length()), 2);
    }

    private static final void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Three outlines at 2, 1 and 0 px out from the filled box.
        g.setColor(0x0044005a);
        g.fillRect(x, y, w, h);

        g.setColor(0x007a00ec);
        g.drawRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(0x0038d2ff);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(0x002a33fc);
        g.drawRect(x, y, w, h);
    }

}
