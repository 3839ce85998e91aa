/*
 * Holds one level's grid of tile codes and a parallel grid of overlay codes, read from the
 * levels.dat resource or built by the random generator at the end of the class, and runs
 * everything that changes them. moveActor and collidesWithRect turn an actor's four corners into a
 * 4-bit contact mask. moveActor hands each distinct touched cell to applyTile, which scores,
 * degrades or clears it and spawns its overlay as a power-up. Chain reactions go through a byte
 * ring of queued cells that processBlasts drains one wave per call, while updateBlast,
 * updateEffects and advanceFrame each advance a timed effect by one step per call. Every change
 * sets the static dirty flag, and paint then redraws only the changed cells into mapImage. Most
 * state is static, so the generator instance made in loadLevel writes into the same levelGrid and
 * cellValues that loadLevel reads back.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LevelMap
{

	/**
	 * Tile code of each cell, indexed [x][y] in local cells when read from the file; 0 is empty,
	 * and applyTile's switch gives each other code its behaviour.
	 */
	byte [][] tiles;
  /**
   * Per-cell overlay code passed to Game.spawnPowerUp when the cell is destroyed, then cleared; 21
   * marks the bonus tile, and codes from 30 to 89 are turned into tiles by updateBlast.
   */
  byte [][] overlay;
	/**
	 * Local cell of each of the 20 timer slots used by tiles 25 to 27; cellTimers holds each
	 * slot's tick count, with -1 meaning the slot is free.
	 */
	int [][] cellPositions;
  int [] cellTimers;
	/**
	 * Hits left for a tile 4 cell; loadLevel sets every cell to 25, and applyTile decrements it on
	 * each hit that does not smash.
	 */
	byte [][] durability;
	/**
	 * Map size in cells; originX and originY place the map on the field in cells, so absolute cell
	 * = local cell + origin.
	 */
	static int width;
	static int height;
  static int originY;
  static int originX;
  static int timeLimit;
  /**
   * Non-empty cells counted by loadLevel over both layers, then reset and recounted by paint's
   * full rebuild.
   */
  static int tileCount = 0;
  /**
   * Remaining tiles as last counted by paint: blockCount leaves out 4, 16 and 17, and itemCount
   * does so only on the full rebuild.
   */
  static int blockCount;
  static int itemCount;
  /**
   * Corner contact mask from the last collision test: 8 top-left, 4 top-right, 2 bottom-left, 1
   * bottom-right; 15 means all four corners are inside.
   */
  static byte collisionMask;
  /**
   * Raised by paint when at least one tile 19 remains and no tile 18 does; cleared by advanceFrame
   * when it removes the 19s.
   */
  static boolean flagged;
  /**
   * Spreading blast run by updateBlast: type is the triggering tile minus 20 (0, 1, 2 or 4) or -1
   * when idle, X and Y are the local centre cell, and the radius grows on each call.
   */
  static byte blastRadius;
	static byte blastType;
  static byte blastX;
	static byte blastY;
	/**
	 * Ring of 3-byte entries (absolute x, absolute y, countdown) indexed modulo 256; an entry with
	 * x = -1 ends a wave. Coordinates are stored as bytes, so absolute cells must fit a byte and
	 * -1 can't be a real x.
	 */
	byte [] blastQueue;
  /**
   * Calls of advanceFrame since the removal of tile 19 cells started.
   */
  static int frameCounter;
  /**
   * Next entry to process and next free slot in blastQueue; both step by 3 and wrap with & 255, so
   * equal values mean the ring is empty.
   */
  static int queueHead;
	static int queueTail;
  /**
   * Frames before tile 28 can fire again; applyTile sets it to 10 and paint decrements it once per
   * call.
   */
  static int cooldown;
	/**
	 * Set whenever a tile changes, so the next paint compares the grid with tileCache and redraws
	 * the cells that differ.
	 */
	static boolean dirty;
  /**
   * True when any overlay cell holds 21; each such cell also lowers Game.dropChance by 10, but not
   * below 20.
   */
  static boolean hasBonusTile;
  /**
   * Sprite sheet and frame animation shared by every instance; the first constructor creates them,
   * and they draw the tiles and the hit effects.
   */
  static Animation animation;
  static SpriteSheet screen;
  /**
   * Absolute cell and tile code under each corner probed by moveActor, in mask order top-left,
   * top-right, bottom-left, bottom-right; static, so each call overwrites them.
   */
  static int [] probeX = new int[4];
  static int [] probeY = new int[4];
  static int [] probeTile = new int[4];
  static int [] probeSpareA = new int[4];
  static int [] probeSpareB = new int[4];
  static int [] probeSpareC = new int[4];
  static int [] slotStates = new int[9];
  static int[] slotValues = new int[9];
  static int[] slotIds = new int[9];
  static byte[] spriteSetA = {0, 1, 3, 4};
  static byte[] spriteSetB = {2, 1, 5, 4};
  static byte[] spriteSetC = {6, 7, 3, 4};
  static byte[] spriteSetD = {8, 5, 7, 4};
  /**
   * Pairs of {overlay id, weight} for pickTile; the weights add up to 101. Example: a draw of 30
   * passes the cumulative 22 of the first five pairs and lands in the 25 of id 5.
   */
  private int[][] spawnWeights = {{0, 2}, {1, 4}, {2, 4}, {3, 8}, {4, 4}, {5, 25}, {6, 5}, {7, 10}, {8, 5}, {9, 1}, {10, 5}, {11, 2}, {12, 3}, {13, 13}, {20, 10}};
  /**
   * Codes scatterTiles picks from with equal odds per slot, so 2 and 23 are each three times as
   * likely as 16 or 25.
   */
  public int[] blockTypes = {2, 2, 2, 23, 23, 23, 16, 25};
  /**
   * Generator output of 169 entries read as row * 11 + column for the 13 by 11 grid; levelGrid
   * holds tile codes and cellValues the matching overlay codes.
   */
  public static int[] levelGrid;
  public static int[] cellValues;
  /**
   * Generator's own random source, reseeded from the clock by each generate; play-time randomness
   * uses Game.random.
   */
  static Random random = new Random();
  /**
   * Parameters of the current generator shape, set by generate: mode selects the layout in
   * cellRule, and weightX, weightY, rangeScale and threshold set how far cellNear's blobs reach.
   */
  static int threshold;
  static int mode;
  static int weightX;
  static int weightY;
  static int rangeScale;
  /**
   * Blob centres for mode 6, picked in generate so that every pair lies between 58 and 85 apart in
   * squared cells.
   */
  static int pointAX;
  static int pointAY;
  static int pointBX;
  static int pointBY;
  static int pointCX;
  static int pointCY;
  /**
   * Set once placeTiles lays a one-sided run or generate adds its fallback cell; while it is
   * false, generate adds one extra overlay cell.
   */
  static boolean extraPlaced = false;
  static int[] unitScale = {256, 0, 0};
  /**
   * When true, loadLevel builds the level with the generator instead of reading levels.dat.
   */
  static boolean randomLevel = false;

  /**
   * The shared sprite sheet is loaded only on the first construction, since screen is static; each
   * instance gets its own blast ring, whose 259 bytes let an entry starting at index 255 be read
   * at i + 1 and i + 2 without masking.
   */
  LevelMap()
  {
    if(screen == null)
    {
      screen = new SpriteSheet();
      screen.loadSprite(15, 56);
      animation = new Animation(screen);
    }
		blastQueue = new byte[259];
  }

	/**
	 * Resets all per-level state, then fills tiles and overlay from the generator or from
	 * levels.dat. If any exception occurs while reading, tiles is left null.
	 */
	final void loadLevel(int level)
	{

    for (int i=0; i<4; i++) { Sprite.leftBoltY[i] = Sprite.rightBoltY[i] = -1; }
    blockCount = 1;
    // Empty ring and no spreading blast.
    queueHead = queueTail = 0;
    blastType = (byte)( -1);
    flagged = hasBonusTile = false;
    frameCounter = 0;
    // With cachedMap gone, the next paint rebuilds the whole map image and all counts; System.gc
    // frees the old level's arrays before the new ones are allocated.
    cachedMap = null;
    System.gc();
    cellPositions = new int[20][2];
    cellTimers = new int[20];
    // Starts at 100 and is lowered by each bonus overlay cell found below.
    Game.dropChance = 100;
    // -1 marks a free timer slot.
    for (int i=0; i<20; i++) cellTimers[i] = -1;

    if (randomLevel)
    {
      // The generator writes into the static levelGrid and cellValues, so this instance is only
      // needed to run generate.
      LevelMap generator = new LevelMap();
      levelGrid = new int[169];
      width = 11;
      height = 13;
      tiles = new byte[13][13];
      overlay = new byte[13][13];

      // Generation repeats until at least 30 cells hold a tile; the bonus flag and dropChance are
      // reset on each try, so only the layout that is kept counts.
      short tc = 0;
      while(tc < 30)
      {
        tc = 0;
        cellValues = new int[169];
        hasBonusTile = false;
        Game.dropChance = 100;
        generator.generate();
        for(int i = 0; i < height; i++)
          for(int j = 0; j < width; j++)
          {
            // Overlay codes come from cellValues, read row by row with width 11.
            overlay[i][j] = ((byte)(cellValues[j + (i * width)]));
            if (overlay[i][j] == 21)
            {
              hasBonusTile = true;
              if (Game.dropChance > 20) Game.dropChance -= 10;
            }
          }
        for(int i = 0; i < height; i++)
          for(int j = 0; j < width; j++)
          {
            // tc counts the non-empty tiles of this try for the while test.
            tiles[i][j] = ((byte)(levelGrid[j + (i * width)]));
            tc += (tiles[i][j] > 0) ? 1 : 0;
          }
      }

      generator = null;
      // A generated map starts at the top-left cell of the field.
      originX = originY = 0;
    }
		else try {
			DataInputStream file = new DataInputStream(getClass().getResourceAsStream("levels.dat"));
			// Skips 2 bytes, then 4 bytes for each of Game.levelCount levels, then this level's
			// offset from Game.levelData, which lands on the 5-byte header read next.
			file.skip(2 + (Game.levelCount * 4) + Game.levelData[level]);
			byte[] numBuf = new byte[5];
			file.readFully(numBuf);
			// Header bytes are read unsigned with & 255, so each lies in 0 to 255.
			originX = numBuf[0] & 255;
			originY = numBuf[1] & 255;
			width = numBuf[2] & 255;
			height = numBuf[3] & 255;
			timeLimit = numBuf[4] & 255;
			// Each layer is stored row by row in width * height bytes, and the same buffer is
			// reused for the second layer.
			byte[] aux = new byte[width * height];
			file.readFully(aux);
			tiles = new byte[width][height];
			durability = new byte[width][height];
			overlay = new byte[width][height];
			tileCount = 0;
			for(int i = 0; i < height; i++)
				for(int j = 0; j < width; j++) {
					// Row-major bytes are stored as tiles[x][y]; tileCount counts the non-empty
					// cells of both layers.
					tiles[j][i] = aux[j + (i * width)];
					if(tiles[j][i] != 0) tileCount++;
				}

			file.readFully(aux);
			for(int i = 0; i < height; i++)
				for(int j = 0; j < width; j++) {

					// Every cell starts with 25 hits of durability, which only tile 4 uses.
					durability[j][i] = 25;
					overlay[j][i] = aux[j + (i * width)];
					if(overlay[j][i] != 0) tileCount++;
					// Example: three overlay 21 cells take dropChance from 100 to 70; the floor of
					// 20 is reached after eight.
					if(overlay[j][i] == 21)
          {
            hasBonusTile = true;
            if (Game.dropChance > 20) Game.dropChance -= 10;
          }
				}
			file.close();
		} catch(Exception e) { tiles = null; }
    System.gc();
  }

  /**
   * Queues every non-empty cell other than tile 4 in a square of side 2 * radius + 1 around
   * absolute cell (x, y), clipped to the map; radius 1 covers up to 9 cells, centre included.
   * Returns true if at least one cell was new to the ring.
   */
  private final boolean queueBlastArea(int x, int y, int radius)
  {
    boolean changed = false;
    // Bounds and the tile test use local cells, but the ring stores absolute ones, so the origin
    // is added back when queueing.
    x -= originX;
    y -= originY;
    for(int i = -radius; i <= radius; i++)
      for(int j = -radius; j <= radius; j++)
        if(
          x + j >= 0 && x + j < width &&
            y + i >= 0 && y + i < height
          && (tiles[x + j][y + i] != 0 && tiles[x + j][y + i] != 4))
        {
          changed |= enqueueBlast(x + j + originX, y + i + originY);
        }
    return changed;
  }

	/**
	 * Appends (x, y, 2) at queueTail unless the same cell already lies between queueHead and
	 * queueTail, and returns false for such a duplicate. Passing x = -1 skips the check and writes
	 * the wave sentinel.
	 */
	private final boolean enqueueBlast(int x, int y)
  {
    // An empty ring has nothing to compare against.
    if(x != -1 && queueHead != queueTail)
    {
      // When the live part doesn't wrap, entries run from queueHead to queueTail; otherwise the
      // else loop scans from queueHead up to 255 + queueTail, where & 255 turns indices past the
      // end back to the start.
      if(queueHead < queueTail)
      {
        for(int i = queueHead; i < queueTail; i += 3)
        {
          if(blastQueue[i] == x && blastQueue[i + 1] == y) return false;
        }
      }
			else for(int i = queueHead; i <= (255 + queueTail); i += 3)
      {
        if(blastQueue[i&255] == x && blastQueue[(i + 1)&255] == y) return false;
      }
    }
		// The countdown starts at 2, and processBlasts acts on an entry only while it still reads
		// 2.
		blastQueue[queueTail] = ((byte)(x));
		blastQueue[queueTail + 1] = ((byte)(y));
		blastQueue[queueTail + 2] = 2;
		// A step of 3 wrapped with & 255 leaves slots unaligned to multiples of 3 after a wrap:
		// 255 + 3 gives 2.
		queueTail = (queueTail + 3) & 255;
		return true;
	}

	/**
	 * Processes one wave, the entries from queueHead up to the next -1 sentinel. Each queued cell
	 * is cleared, scores 150 times the multiplier, spawns its overlay and shows a hit animation. A
	 * bomb cell queues its neighbours behind the sentinel, and a new sentinel closes them into the
	 * next wave for the next call. The loop relies on a sentinel having been written after the
	 * entries.
	 */
	final void processBlasts()
  {
    int i = queueHead;
    int current = 0;
    boolean changed = false;
		for(; blastQueue[i] != -1; i = (i + 3) & 255)
    {
      // Only entries still at their first countdown are acted on; the countdown is decremented
      // afterwards.
      if(blastQueue[i + 2] == 2)
      {
				// by takes the entry's x byte and bx its y byte.
				int by = blastQueue[i];
				int bx = blastQueue[i + 1];
        // A 3 only spreads when its own cell or a neighbour is a 3, and its own cell always is, so
        // it always queues its 3 by 3 area. Later calls in the inner loop add nothing, because
        // enqueueBlast drops cells already in the ring and queueHead has not moved yet.
        if(tiles[by - originX][bx - originY] == 3)
        {
          for(int cy = -1; cy <= 1; cy++)
          {
            for(int cx = -1; cx <= 1; cx++)
            {
              if(by + cx - originX >= 0  && by + cx - originX < width
                && bx + cy - originY >= 0  && bx + cy - originY < height
                && tiles[by + cx - originX][bx + cy - originY] == 3)
              {
                changed |= queueBlastArea(by, bx, 1);
              }
            }
          }
        }
        // Tiles 20 to 22 caught in a chain start the spreading blast at this cell, replacing any
        // blast already running.
        if(tiles[by - originX][bx - originY] == 20
          || tiles[by - originX][bx - originY] == 21
          || tiles[by - originX][bx - originY] == 22)
        {
          blastType = ((byte)(tiles[by - originX][bx - originY] - 20));
          blastX = ((byte)(by - originX));
          blastY = ((byte)(bx - originY));
          blastRadius = 1;
        }
        tiles[by - originX][bx - originY] = 0;
        dirty = true;
        // The power-up appears at the horizontal middle and bottom edge of the cell: cells are
        // 0xA00 by 0x500 units, matching the 10 by 5 pixel cells paint draws, and the field starts
        // at (0x900, 0xD00).
        Game.spawnPowerUp(overlay[by - originX][bx - originY],
					by * 0xA00 + 0x900 + 0x500,
          (bx + 1) * 0x500 + 0xD00);
        Animation lf = new Animation(Game.hudSprites[5]);
        lf.setPosition(by * 0xA00 + 0x900, bx * 0x500 + 0xD00);
        Game.addGameObject(lf); Game.cash += 150 * Game.scoreMultiplier;
        overlay[by - originX][bx - originY] = 0;
      }
      blastQueue[i + 2]--;
      current |= blastQueue[i + 2] == 0 ? 1 : 0;
		}
		// Moving past the sentinel makes the next call start on the wave queued during this one.
		queueHead = (i + 3) & 255;
    // The new sentinel goes after the cells queued above and closes the next wave.
    if(changed) enqueueBlast(-1, -1);
	}

	/**
	 * Tile code at absolute cell (x, y), or 0 for any cell outside the map, so callers can probe
	 * past the edges.
	 */
	final byte tileAt(int x, int y)
  {
    x -= originX;
    y -= originY;
    if (x >= 0 && x < width && y >= 0 && y < height)
    return tiles[x][y]; else return 0;
  }

  /**
   * Applies one hit to absolute cell (x, y) and returns hit points for the actor's hitCount; the
   * cell must lie inside the map, since it is indexed without bounds checks. smash breaks tiles
   * that otherwise need several hits, cellCode is quadrant's side value for tiles 12 to 15, and
   * flag stops tiles 28 and 29 from firing. Codes not listed change nothing and return 0.
   */
  final int applyTile(int x, int y, boolean smash, int cellCode, boolean flag, boolean gravity)
  {
    // With gravity, smash is also forced while the first ball's size is at least 0x900 or the
    // magnet timer runs.
    if (gravity)
      smash = smash || Game.balls[0].size >= 0x900 || Sprite.magnetTimer > 0;
    int current = 0;
		switch(tiles[x - originX][y - originY])
    {
			case 3: { // bomb
          // The bomb is queued with its own sentinel, so processBlasts takes it as a wave of its
          // own.
          enqueueBlast(x, y);
          enqueueBlast(-1, -1);
          current++; Game.onGameEvent(10, 1);
        }
        break;
      // Tile 6 falls through into the block case, which adds another 300 times the multiplier: 900
      // in all.
      case 6: Game.cash += 600 * Game.scoreMultiplier;
      case 9:
      case 16:
      case 17:
      case 1: // normal block
      {
        // placeRandomTile runs while this cell still holds 16, so the new 16 can't land on the
        // cell being cleared.
        if(tiles[x - originX][y - originY] == 16)
        {
          placeRandomTile(16); Game.cash += 15;
        } else if(tiles[x - originX][y - originY] == 17) Game.cash += 15;
        else Game.cash += 300 * Game.scoreMultiplier;
        Game.spawnPowerUp(overlay[x - originX][y - originY],
					x * 0xA00 + 0x900 + 0x500,
					(y + 1) * 0x500 + 0xD00);
        tiles[x - originX][y - originY] = 0;
        overlay[x - originX][y - originY] = 0;
				dirty = true;
        Animation lf = new Animation(screen);
				lf.setFrame(4);
        lf.setPosition(x * 0xA00 + 0x900, y * 0x500 + 0xD00);
				Game.addGameObject(lf); current++; Game.onGameEvent(7, 1);
      }
      break;
      case 23:
      case 2: // metal block
        // Without smash a 2 degrades to 6 and a 23 to 11, so a 23 takes three hits (23, 11, 6) and
        // a 2 takes two.
        if(smash)
        {
					if(tiles[x - originX][y - originY] == 2) Game.cash += 600 * Game.scoreMultiplier;
					else Game.cash += 900 * Game.scoreMultiplier;
          Game.spawnPowerUp(overlay[x - originX][y - originY],
            x * 0xA00 + 0x900 + 0x500,
            (y + 1) * 0x500 + 0xD00);
          overlay[x - originX][y - originY] = 0;
          tiles[x - originX][y - originY] = 0;
          dirty = true;
          Animation lf = new Animation(screen);
          lf.setFrame(4);
          lf.setPosition(x * 0xA00 + 0x900, y * 0x500 + 0xD00);
          Game.addGameObject(lf); current++; Game.onGameEvent(7, 1);
        }
        else
        {
          if(tiles[x - originX][y - originY] == 23) tiles[x - originX][y - originY] = 11;
          else tiles[x - originX][y - originY] = 6;
          dirty = true; current++; Game.onGameEvent(7, 1);
        }
      break;
			case 11:
        // Works like the second stage of a 23: smash clears it for 900 times the multiplier,
        // otherwise it becomes 6.
        if(smash)
				{
					Game.cash += 900 * Game.scoreMultiplier;
					Game.spawnPowerUp(overlay[x - originX][y - originY],
							x * 0xA00 + 0x900 + 0x500,
							(y + 1) * 0x500 + 0xD00);
					overlay[x - originX][y - originY] = 0;
					tiles[x - originX][y - originY] = 0;
					dirty = true;
					Animation lf = new Animation(screen);
          lf.setFrame(4);
          lf.setPosition(x * 0xA00 + 0x900, y * 0x500 + 0xD00);
          Game.addGameObject(lf); current++; Game.onGameEvent(7, 1);
        }
				else
				{
					tiles[x - originX][y - originY] = 6;
          dirty = true; current++; Game.onGameEvent(7, 1);
        }
      break;
      // Each hit adds 4 to the result and shows frame 6; without smash the cell breaks once
      // durability reaches 0, which takes 25 hits from the loader's starting value.
      case 4: // wooden block
      {
        Animation lf = new Animation(screen);
				lf.setFrame(6);
        lf.setPosition(x * 0xA00 + 0x900, y * 0x500 + 0xD00);
        Game.addGameObject(lf); current += 4;
        if(smash || --durability[x - originX][y - originY] <= 0)
        {
					Game.spawnPowerUp(overlay[x - originX][y - originY], x * 0xA00 + 0x900 + 0x500, (y + 1) * 0x500 + 0xD00);
					Animation lf1 = new Animation(screen);
          lf1.setFrame(4);
          lf1.setPosition(x * 0xA00 + 0x900, y * 0x500 + 0xD00);
					Game.addGameObject(lf1); tiles[x - originX][y - originY] = 0; overlay[x - originX][y - originY] = 0; dirty = true;
					Game.cash += 900 * Game.scoreMultiplier;
        }
        Game.onGameEvent(8, 1);
      }
      break;
      // blocks that only break when hit from one side
      case 12:
      case 13:
      case 14:
      case 15:
        // cellCode has bit 0 set when the actor was right of the cell centre and bit 1 when it was
        // below, so 12 breaks from the left, 13 from the right, 14 from above and 15 from below. A
        // hit from the wrong side only adds 4 to the result.
        if (smash || ((tiles[x - originX][y - originY] == 12 && (cellCode & 1) == 0)
          || (tiles[x - originX][y - originY] == 13 && (cellCode & 1) != 0)
          || (tiles[x - originX][y - originY] == 14 && (cellCode < 2))
          || (tiles[x - originX][y - originY] == 15 && (cellCode > 1)))
        ) {
          Game.spawnPowerUp(overlay[x - originX][y - originY], x * 0xA00 + 0x900 + 0x500, (y + 1) * 0x500 + 0xD00);
          Animation lf1 = new Animation(screen);
          lf1.setFrame(4);
          lf1.setPosition(x * 0xA00 + 0x900, y * 0x500 + 0xD00);
          Game.addGameObject(lf1); tiles[x - originX][y - originY] = 0; overlay[x - originX][y - originY] = 0; dirty = true;
          Game.cash += 750 * Game.scoreMultiplier;
        }
				else current += 4;
        Game.onGameEvent(7, 1);
      break;
			// start a cycling timer for this cell unless one already runs
			case 25:
			case 26:
			case 27:
				// A cell that is already counting keeps its timer; otherwise the first free slot
				// of 20 is taken, and with all slots busy the hit does nothing.
				boolean running = false;
				for (int i=0; i<20; i++)
					if (cellTimers[i] >= 0)
						if (cellPositions[i][0] == (x - originX) && cellPositions[i][1] == (y - originY))
						{ running = true; break; }
					if (running) break;
				for (int i=0; i<20; i++)
					if (cellTimers[i] < 0)
					{
						cellTimers[i] = 0;
						cellPositions[i][0] = x - originX;
						cellPositions[i][1] = y - originY;
						break;
					}
				break;
			// flag blocks both tiles; tile 28 also waits until cooldown is 0.
			case 28: if (cooldown == 0 && !flag) { Game.startEffect(3, true); cooldown = 10; } break;
			case 29: if (!flag) Game.activateSpecial(); break;
			// 18 becomes 19; paint raises flagged once no 18 remains, and advanceFrame then
			// removes all 19s.
			case 18: tiles[x - originX][y - originY] = 19; dirty = true; Game.onGameEvent(7,1); break;
			case 20: case 21: case 22: case 24:
				// The type is the tile minus 20, so 20, 21, 22 and 24 give 0, 1, 2 and 4, and 4
				// selects the row sweep in updateBlast.
				blastType = ((byte)(tiles[x - originX][y - originY] - 20));
				blastX = ((byte)((x - originX)));
				blastY = ((byte)((y - originY)));
				blastRadius = 1;
				Game.spawnPowerUp(overlay[x - originX][y - originY], x * 0xA00 + 0x900 + 0x500, (y + 1) * 0x500 + 0xD00);
				tiles[x - originX][y - originY] = 0;
				dirty = true;
				Animation lf1 = new Animation(screen);
				lf1.setFrame(4);
				lf1.setPosition(x * 0xA00 + 0x900, y * 0x500 + 0xD00);
				Game.addGameObject(lf1); tiles[x - originX][y - originY] = 0; overlay[x - originX][y - originY] = 0; dirty = true;
				Game.onGameEvent(23, 1);
				Game.cash += 300 * Game.scoreMultiplier;
			break;
		}
		return current;
	}

	/**
	 * Advances the spreading blast by one step if one is running. Types 0 to 2 reveal overlay
	 * codes in a growing square around the centre, and type 4 clears tiles sideways along the
	 * centre row. The blast ends once the radius exceeds both width and height.
	 */
	final void updateBlast()
  {
		if(blastType < 0) return;
    Game.onGameEvent(23, 1);
    if (blastType != 4)
    {
      for(int y = 0; y < height; y++)
        for(int x = 0; x < width; x++)
        {
          // Each step visits every cell of the square again, which does no harm because converted
          // cells no longer hold codes in range.
          if(Math.abs(blastX - x) <= blastRadius
            && Math.abs(blastY - y) <= blastRadius)
          {
						// overlay codes from 30 + 10 * type turn into tiles
            if (overlay[x][y] >= 30+10*blastType && overlay[x][y] < 30+10*(blastType+1))
            {
              // Example for type 1: overlay 43 lies in 40 to 49 and becomes tile 3; offset 9
              // matches no case but still clears the overlay.
              switch (overlay[x][y] - (30+10*blastType))
              {
								case 0: tiles[x][y] = 1; break;
								case 1: tiles[x][y] = 2; break;
								case 2: tiles[x][y] = 23; break;
								case 3: tiles[x][y] = 3; break;
								case 4: tiles[x][y] = 12; break;
								case 5: tiles[x][y] = 13; break;
								case 6: tiles[x][y] = 14; break;
								case 7: tiles[x][y] = 15; break;
								case 8: tiles[x][y] = 0; break;
							}
							overlay[x][y] = 0;
							dirty = true;
            }
						// overlay codes from 60 + 10 * type become tile 9 with a new overlay
						else if (overlay[x][y] >= 60+10*blastType && overlay[x][y] < 60+10*(blastType+1))
						{
							switch (overlay[x][y] - (60+10*blastType))
							{
								// Codes from 60 + 10 * type become tile 9 with a new overlay below
								// 30, which no later step converts; offsets 4 to 9 match no case
								// and leave the cell as it is.
								case 0: tiles[x][y] = 9; overlay[x][y] = 14; break;
								case 1: tiles[x][y] = 9; overlay[x][y] = 13; break;
								case 2: tiles[x][y] = 9; overlay[x][y] = 8; break;
								case 3: tiles[x][y] = 9; overlay[x][y] = 6; break;
							}
							dirty = true;
						}
          }
        }
      blastRadius++;
    }
    else // simple blast
    {
      // Each step clears the cells at distances radius and radius + 1 on both sides: radius 1
      // clears cells 1 and 2 away, then radius 3 clears cells 3 and 4 away. These cells give no
      // score and no power-up.
      if (blastX-blastRadius >= 0)
        tiles[blastX-blastRadius][blastY] = 0; // left
      if (blastX-blastRadius-1 >= 0)
        tiles[blastX-blastRadius-1][blastY] = 0;
      if (blastX+blastRadius < width)
        tiles[blastX+blastRadius][blastY] = 0; // right
      if (blastX+blastRadius+1 < width)
        tiles[blastX+blastRadius+1][blastY] = 0;
      dirty = true;
      blastRadius+=2;
    }
    // Both dimensions must be exceeded, so the larger one sets how long the blast lasts.
    if (blastRadius > width && blastRadius > height)
      blastType = -1;
	}
 
  /**
   * Side code of (x1, y1) against (x2, y2): bit 1 is set when y1 > y2 and bit 0 when x1 > x2.
   * Example: (5, 8) against (3, 2) gives 2 + 1 = 3, while equal coordinates count as not greater.
   */
  private static final int quadrant(int x1, int y1, int x2, int y2)
  {
    return (y1 > y2 ? 2 : 0) + (x1 > x2 ? 1 : 0);
  }

  /**
   * Tests the actor against a rectangle given relative to the field origin and bounces it off.
   * Corners are probed 0x100 inside on the top and left and at size on the right and bottom,
   * building collisionMask in the same bit order as moveActor. An actor fully inside the rectangle
   * is backed off along its velocity and tested again.
   */
  final boolean collidesWithRect(Actor actor, int x, int y, int columns, int rows)
  {
    // ox and oy are the actor's top-left relative to the field origin at (0x900, 0xD00).
    int ox = actor.x - actor.radius - 0x900;
    int oy = actor.y - actor.radius - 0xD00;
    int cb = 0;
    // The broad test comes first; when it passes but no corner lies inside, the result is still
    // false.
    if (((ox + actor.size) >= x && (ox + 0x100) < (x + columns)) &&
      ((oy + 0x100 + actor.size) >= y && oy < (y + rows)))
    {
        int tl = (ox + (0x100) >= x && ox + (0x100) <= (x+columns) && oy + (0x100) >= y && oy + (0x100) <= (y+rows)) ? 1 : 0;
        collisionMask = (byte)((tl != 0) ? 8 : 0);
        int tr = (ox + actor.size >= x && ox + actor.size <= (x+columns) && oy + (0x100) >= y && oy + (0x100) <= (y+rows)) ? 1 : 0;
        collisionMask |= (byte)((tr != 0) ? 4 : 0);
        int bl = (ox + (0x100) >= x && ox + (0x100) <= (x+columns) && oy + actor.size >= y && oy + actor.size <= (y+rows)) ? 1 : 0;
        collisionMask |= (byte)((bl != 0) ? 2 : 0);
        int br = (ox + actor.size >= x && ox + actor.size <= (x+columns) && oy + actor.size >= y && oy + actor.size <= (y+rows)) ? 1 : 0;
        collisionMask |= (byte)((br != 0) ? 1 : 0);
        if (collisionMask == 0) return false;
        if (collisionMask == 15)
        {
          // With all four corners inside, the actor steps back by its velocity scaled to length
          // 0x100, and the test repeats until a corner is out. If Game.isqrt gives the integer
          // square root, velocity (0x300, 0x400) has magnitude 0x500 and the step is (0x99, 0xCC).
          int magnitude = Game.isqrt(actor.velocityX * actor.velocityX + actor.velocityY * actor.velocityY);
          int dx = (actor.velocityX << 8) / magnitude;
          int dy = (actor.velocityY << 8) / magnitude;
          actor.x -= dx;
          actor.y -= dy;
          collidesWithRect(actor, x, y, columns, rows);
          return true;
        }
        else actor.bounce(collisionMask, columns, rows); return true;
    }
    return false;
  }

	/**
	 * Checks the actor against the map, applies each touched tile once and bounces the actor;
	 * returns false when the actor's box lies off the map or touches only empty cells.
	 */
	final boolean moveActor(Actor actor)
  {
    int[] quadrants = new int[4];
    int tl, tr, bl, br;
    int ox = actor.x - actor.radius - 0x900;
    int oy = actor.y - actor.radius - 0xD00;
    // Broad test in whole cells against the map's absolute extent.
    if (((ox + actor.size) / 0xA00) >= originX && ((ox + 0x100) / 0xA00) < (originX + width) &&
        ((oy + 0x100 + actor.size) / 0x500) >= originY && (oy / 0x500) < (originY + height))
    {
      // Each corner becomes an absolute cell by dividing by the cell size; the top and left probes
      // sit 0x100 inside the box.
      probeX[0] = (ox + (0x100)) / (0xA00);
      probeY[0] = (oy + (0x100)) / (0x500);
      tl = probeTile[0]  = tileAt(probeX[0], probeY[0]);
      collisionMask = (byte)((tl != 0) ? 8 : 0);
      // quadrant compares the corner's previous position (minus velocity) with the cell centre,
      // half a cell (0x500, 0x280) from its top-left, giving applyTile the side the actor came
      // from.
      if(probeTile[0] != 0)
        quadrants[0] = quadrant(ox - actor.velocityX + (0x100), oy - actor.velocityY + (0x100), probeX[0] * (0xA00) + (0x500), probeY[0] * (0x500) + (0x280));
      probeX[1] = (ox + actor.size) / (0xA00);
      probeY[1] = (oy + (0x100)) / (0x500);
      tr = probeTile[1]  = tileAt(probeX[1], probeY[1]);
      collisionMask |= (byte)((tr != 0) ? 4 : 0);
      if(probeTile[1] != 0)
				quadrants[1] = quadrant(ox - actor.velocityX + actor.size, oy - actor.velocityY + (0x100), probeX[1] * (0xA00) + (0x500), probeY[1] * (0x500) + (0x280));
      probeX[2] = (ox + (0x100)) / (0xA00);
      probeY[2] = (oy + actor.size) / (0x500);
      bl = probeTile[2] = tileAt(probeX[2], probeY[2]);
      collisionMask |= (byte)((bl != 0) ? 2 : 0);
			if(probeTile[2] != 0)
        quadrants[2] = quadrant(ox - actor.velocityX + (0x100), oy - actor.velocityY + actor.size, probeX[2] * (0xA00) + (0x500), probeY[2] * (0x500) + (0x280));
      probeX[3] = (ox + actor.size) / (0xA00);
      probeY[3] = (oy + actor.size) / (0x500);
      br = probeTile[3] = tileAt(probeX[3], probeY[3]);
      collisionMask |= (byte)((br != 0) ? 1 : 0);
      if(probeTile[3] != 0) {
				quadrants[3] = quadrant(ox - actor.velocityX + actor.size, oy - actor.velocityY + actor.size, probeX[3] * (0xA00) + (0x500), probeY[3] * (0x500) + (0x280));
      }
      if (collisionMask == 0) return false;
      // When fully embedded, the actor backs off one 0x100 step along its velocity and the retry
      // applies the tiles; an actor of size 2305 skips this and is handled where it stands.
      if(collisionMask == 15 && actor.size != 2305)
      {
          int magnitude = Game.isqrt(actor.velocityX * actor.velocityX + actor.velocityY * actor.velocityY);

          int dx = (actor.velocityX << 8) / magnitude;

          int dy = (actor.velocityY << 8) / magnitude;

          actor.x -= dx;
          actor.y -= dy;
        moveActor(actor);
        return true;
      }
      // An actor of size 0x900 or more breaks any tile outright; applyTile adds more reasons
      // because gravity is passed as true.
      boolean smash = (actor.size >= 0x900);

      // Corners in the same cell are applied once: probes 1 and 2 are compared with probe 0, and
      // probe 3 with probes 1 and 2. If probe 3 shared probe 0's cell, probe 1 would share it too,
      // so probe 0 is covered. Example: a box inside one cell hits that cell once, not four times.
      if (probeTile[0] > 0)
        actor.hitCount += applyTile(probeX[0], probeY[0], smash,
					quadrants[0], actor.passive, true);
      if((probeTile[1] > 0) && (probeX[0] != probeX[1] || probeY[0] != probeY[1]))
        actor.hitCount += applyTile(probeX[1], probeY[1], smash,
          quadrants[1], actor.passive, true);
      if((probeTile[2] > 0) && (probeX[0] != probeX[2] || probeY[0] != probeY[2]))
        actor.hitCount += applyTile(probeX[2], probeY[2], smash,
					quadrants[2], actor.passive, true);
      if((probeTile[3] > 0) && (probeX[1] != probeX[3] || probeY[1] != probeY[3])
        && (probeX[2] != probeX[3] || probeY[2] != probeY[3]))
        actor.hitCount += applyTile(probeX[3], probeY[3], smash,
					quadrants[3], actor.passive, true);

      // Bounces using the corner mask and the size of one cell.
      actor.bounce(collisionMask, 0xA00, 0x500);
      return true;
    }
    return false;	}

	/**
	 * Puts tile into the empty cell nearest a random local cell, searching squares of growing
	 * radius 0, 1, ... up to min(width, height) - 1; within one radius the first empty cell in
	 * row-major order wins. If no empty cell is in reach, nothing is placed.
	 */
	final void placeRandomTile(int tile)
  {
    // Math.abs of the remainder keeps both values in 0 to size - 1.
    int x = Math.abs(Game.random.nextInt() % width),
			y = Math.abs(Game.random.nextInt() % height);
    for(int ez = 0; ez < Math.min(height, width); ez++)
      for(int i = 0; i < height; i++)
        for(int j = 0; j < width; j++)
          if(Math.abs(x - j) <= ez && Math.abs(y - i) <= ez && tiles[j][i] == 0)
          {
            tiles[j][i] = ((byte)(tile));
            dirty = true;
            return;
          }
	}

  /**
   * Full screen image that paint copies to the screen and redraws changed cells into.
   */
  Image mapImage;
  /**
   * Copy of the background under the map, taken before any tile is drawn and used to erase cleared
   * cells; null forces a full rebuild.
   */
  Image cachedMap;
  /**
   * Tile code each cell was last drawn with, compared against tiles on dirty frames.
   */
  byte[][] tileCache;

  /**
   * Copies the map image to the screen and keeps it current: after loadLevel has dropped cachedMap
   * it draws every tile, otherwise on dirty frames it redraws only the cells whose code differs
   * from tileCache. It also recounts the remaining tiles and ticks tile 28's cooldown once per
   * call.
   */
  final void paint(Graphics graphics, boolean forceRedraw)
  {
    int blockTypeCount = 0;
    int switchStateCount = 0;
    SpriteSheet.graphics = graphics;

    if (cooldown > 0) cooldown--;
    // On a forced redraw the whole 128 by 128 screen is drawn; otherwise the top 8 pixel rows are
    // left as they are.
    if (forceRedraw || Game.needsRedraw)
    {
      SpriteSheet.graphics.setClip(0, 0, 128, 128);
      Game.needsRedraw = false;
      SpriteSheet.graphics.drawImage(mapImage, 0, 0, 0);
    }
    else
    {
      SpriteSheet.graphics.setClip(0, 8, 128, 120);
      SpriteSheet.graphics.drawImage(mapImage, 0, 0, 0);
    }

    // Pixel position of the map's top-left cell: the field starts at (9, 13), and cells are 10 by
    // 5 pixels.
    int yOffset = 13 + originY * 5;
    int xOffset = 9 + originX * 10;

    if (cachedMap == null)
    {
      // The background under the map is copied before any tiles are drawn, so cachedMap holds
      // empty cells for later erasing.
      cachedMap = Image.createImage(width * 10, height * 5);
      tileCache = new byte[width][height];
      blockCount = 0;
      itemCount = 0;
      tileCount = 0;

      SpriteSheet.graphics = mapImage.getGraphics();
      Graphics g = cachedMap.getGraphics();
      g.setClip(0, 0, width * 10, height * 5);
      g.drawImage(mapImage, -xOffset, -yOffset, 0);

        for(int i = 0; i < height; i++)
          for(int j = 0; j < width; j++)
          {
            int tileType = tiles[j][i] & 0xFF;
            tileCache[j][i] = (byte) tileType;

            // Tiles 4, 16 and 17 are left out of all three counts.
            if(tileType > 0 && tileType != 4 && tileType != 17 && tileType != 16)
            {
              blockCount++;
              itemCount++;
              tileCount++;
            }

            // Codes that share art map to one frame, with frame = code - 1: 20, 21, 22 and 24 use
            // 10's frame, 23 uses 2's, 25 to 27 use frames 19 to 21, and 28 and 29 use 9's.
            // Example: 26 becomes 21 and draws frame 20.
            if(tileType == 20 || tileType == 21 || tileType == 22 || tileType == 24)
              tileType = 10;
            else if(tileType == 23)
              tileType = 2;
            else if(tileType == 25 || tileType == 26 || tileType == 27)
              tileType -= 5;
            else if(tileType == 28 || tileType == 29) tileType = 9;

            if (tileType > 0)
            {
              SpriteSheet.graphics.setClip(0, 0, 128, 128);
              animation.setFrame(tileType-1);
              animation.draw(-j * 10 - xOffset, -i * 5 - yOffset, 0, false, false);
            }
          }

      dirty = false;
    }
    else if (dirty)
    {
      // Only blocks and items are recounted here, and itemCount includes tiles 4, 16 and 17.
      blockCount = 0;
      itemCount = 0;

      SpriteSheet.graphics = mapImage.getGraphics();

        for(int i = 0; i < height; i++)
        {
          for(int j = 0; j < width; j++)
          {
            int tileType = tiles[j][i] & 0xFF,
            oldTileType = tileCache[j][i] & 0xFF;

            if (tileType > 0) {
              itemCount++;
              if (tileType != 4 && tileType != 17 && tileType != 16)
                blockCount++;
            }

            // The counts of 19 and 18 decide flagged at the end.
            if (tileType == 19)
              blockTypeCount++;
            else if (tileType == 18)
              switchStateCount++;

            if (tileType != oldTileType)
            {
              tileCache[j][i] = (byte) tileType;

              // A cleared cell is erased by copying back its 10 by 5 patch of the saved
              // background.
              if (tileType == 0)
              {
                SpriteSheet.graphics.setClip(xOffset + j * 10, yOffset + i * 5, 10, 5);
                SpriteSheet.graphics.drawImage(cachedMap, xOffset, yOffset, 0);
              }
              else
              {
                SpriteSheet.graphics.setClip(0, 0, 128, 128);

                if(tileType == 20 || tileType == 21 || tileType == 22 || tileType == 24)
                  tileType = 10;
                else if(tileType == 23)
                  tileType = 2;
                else if(tileType == 25 || tileType == 26 || tileType == 27)
                  tileType -= 5;
                else if(tileType == 28 || tileType == 29) tileType = 9;

                animation.setFrame(tileType-1);
                animation.draw(-j * 10 - xOffset, -i * 5 - yOffset, 0, true, false);
                }
              }
          }
          dirty = false;
        }
    }

  // Restores the screen Graphics, since the drawing above pointed SpriteSheet.graphics at
  // mapImage.
  SpriteSheet.graphics = graphics;
	// The counts are only gathered in the dirty pass, so flagged is only raised on a frame where
	// tiles changed.
	if(blockTypeCount > 0 && switchStateCount == 0) flagged = true;
  }

  /**
   * Runs the timed removal of tile 19 cells: the first call marks each one with an animation, and
   * the call on which frameCounter reaches 18 clears them all, spawns their overlays, adds 300
   * each, then resets flagged and the counter.
   */
  final void advanceFrame()
  {
    frameCounter++;
    if (frameCounter == 1)
    {
      for(int yy = 0; yy < height; yy++)
        for(int xx = 0; xx < width; xx++)
          if (tiles[xx][yy] == 19)
          {
            Animation lf = new Animation(screen);
            lf.setFrame(22);
            lf.setPosition((xx + originX) * 0xA00 + 0x900, (yy + originY) * 0x500 + 0xD00);
            Game.addGameObject(lf);
          }
    }
    else if (frameCounter >= 18)
    {
      // Here xx runs over rows and yy over columns, so tiles[yy][xx] still puts x first.
      for(int xx = 0; xx < height; xx++)
        for(int yy = 0; yy < width; yy++)
          if (tiles[yy][xx] == 19)
          {
            Game.spawnPowerUp(overlay[yy][xx], (yy + originX) * 0xA00 + 0x900 + 0x500, (xx + originY + 1) * 0x500 + 0xD00);
            overlay[yy][xx] = 0; tiles[yy][xx] = 0; dirty = true;
            Animation lf = new Animation(Game.hudSprites[5]);
            lf.setPosition((yy + originX) * 0xA00 + 0x900, (xx + originY) * 0x500 + 0xD00);
            Game.addGameObject(lf); Game.cash += 300;
          }
      flagged = false; frameCounter = 0;
    }
  }

  /**
   * Ticks each active timer slot and makes its cell cycle among codes 25 to 27 at a slowing rate:
   * every 2 ticks up to tick 19, every 4 up to 39, every 6 up to 59 and every 10 up to 79. At tick
   * 80 the slot is freed, and a cell showing 27 at that moment is cleared for 500 and spawns its
   * overlay.
   */
  final void updateEffects()
  {
    for(int i = 0; i < 20; i++)
    {
      if (cellTimers[i] >= 0)
      {
        cellTimers[i]++;
        if (cellTimers[i] < 20)
        {
          cycleCell(i, 2);
        }
        else if (cellTimers[i] >= 20 && cellTimers[i] < 40)
        {
          cycleCell(i, 4);
        }
        else if (cellTimers[i] >= 40 && cellTimers[i] < 60)
        {
          cycleCell(i, 6);
        }
        else if (cellTimers[i] >= 60 && cellTimers[i] < 80)
        {
          cycleCell(i, 10);
        }
        else
        {
          cellTimers[i] = -1;
          if (tiles[cellPositions[i][0]][cellPositions[i][1]] == 27)
          {
            Game.spawnPowerUp(overlay[cellPositions[i][0]][cellPositions[i][1]],
              (cellPositions[i][0] + originX) * 0xA00 + 0x900 + 0x500,
              (cellPositions[i][1] + originY + 1) * 0x500 + 0xD00);
            tiles[cellPositions[i][0]][cellPositions[i][1]] = 0;
            overlay[cellPositions[i][0]][cellPositions[i][1]] = 0;
            dirty = true;
            Animation lf = new Animation(Game.hudSprites[5]);
            lf.setPosition((cellPositions[i][0] + originX) * 0xA00 + 0x900,
              (cellPositions[i][1] + originY) * 0x500 + 0xD00);
            Game.addGameObject(lf); Game.cash += 500;
          }
        }
      }
    }
  }

  /**
   * When the tick is a multiple of val, replaces the cell's code with a random one of 25, 26 and
   * 27, never keeping the old code: a repeat moves on to the next code, wrapping 27 to 25.
   * Example: old 26 and a draw of 26 give 25 + (1 + 1) % 3 = 27.
   */
  private final void cycleCell(int i, int val)
  {
    if (cellTimers[i] % val == 0)
    {
      byte oldValue = tiles[cellPositions[i][0]][cellPositions[i][1]];
      int v = 25 + Math.abs(Game.random.nextInt() % 3);
      if (v == oldValue) v = 25 + Math.abs((v - 25 + 1) % 3);
      tiles[cellPositions[i][0]][cellPositions[i][1]] = ((byte)(v));
      dirty = true;
    }
  }

  /**
   * A horizontal run of three needs all cells filled with codes below 9, and the row below must
   * hold no code above 9. A run that would pass the row's end at column 10 does not fit.
   */
  private boolean fitsBlock(int row, int col)
  {
    if (col < 9 && !((levelGrid[(row*11) + col] == 0) || (levelGrid[(row*11) + col + 1] == 0) ||
      (levelGrid[(row*11) + col + 2] == 0)) &&
      levelGrid[(row*11) + col] < 9 &&
      levelGrid[(row*11) + col + 1] < 9 &&
      levelGrid[(row*11) + col + 2] < 9 &&
      ((row+1 >= 13) || levelGrid[((row+1)*11) + col] <= 9) &&
      levelGrid[((row+1)*11) + col + 1] <= 9 &&
      levelGrid[((row+1)*11) + col + 2] <= 9)
    {
      return true;
    }
    return false;
  }

  /**
   * A vertical run of three going up from row: the cells at row, row - 1 and row - 2 must be
   * non-zero and below 9, and the column to the right, if any, must hold no code above 9 on those
   * rows. Needs row >= 2.
   */
  private boolean fitsVertical(int row, int col)
  {
    if (!((levelGrid[(row*11) + col] == 0) || (levelGrid[(row-1)*11 + col] == 0) ||
      (levelGrid[(row-2)*11 + col] == 0)) &&
      levelGrid[(row*11) + col] < 9 &&
      levelGrid[(row-1)*11 + col] < 9 &&
      levelGrid[(row-2)*11 + col] < 9 &&
      ((col+1 >= 11) || (levelGrid[(row*11) + col + 1] <= 9 &&
      levelGrid[(row-1)*11 + col + 1] <= 9 &&
      levelGrid[(row-2)*11 + col + 1] <= 9)))
    {
      return true;
    }
    return false;
  }

  /**
   * Writes val into rows row - 2 to row of column col.
   */
  private void fillVertical(int row, int col, int val)
  {
    levelGrid[(row*11) + col] = val;
    levelGrid[(row-1)*11 + col] = val;
    levelGrid[(row-2)*11 + col] = val;
  }

  /**
   * Writes val into columns col to col + 2 of row.
   */
  private void fillHorizontal(int row, int col, int val)
  {
    levelGrid[(row*11) + col] = val;
    levelGrid[(row*11) + col + 1] = val;
    levelGrid[(row*11) + col + 2] = val;
  }

  /**
   * Lays 3-cell runs over the shape: up to a target of 2 to 6 runs of 3 or 18, and as many
   * one-sided runs of 12 to 15. It stops when either count reaches the target or after 100 tries.
   */
  private void placeTiles()
  {
    int i = 0;
    int j = randRange(2, 6);
    int k = 0;
    int l = 0;
    while ((i < j) && (k < j) && l < 100)
    {
      l++;
      int row = randRange(2, 12);
      int col = randRange(0, 10);
      // A coin picks horizontal; when horizontal is picked but the run doesn't fit, this try ends
      // without testing vertical. Cells that already hold 3 never start a run.
      if ((levelGrid[(row*11) + col] != 3) && (randRange(0, 1) == 0)) //horiz
      {
        if (fitsBlock(row, col))
        {
          // Horizontal runs below row 6 get 12 and the rest get 13; half of the fitting runs
          // become 3 or 18 instead.
          int val = row > 6 ? 12 : 13;
          if (randRange(0, 1) == 0)
          {
            val = randRange(0, 1) == 0 ? 3 : 18;
            fillHorizontal(row, col, val);
            i++;
          }
          else
          {
            fillHorizontal(row, col, val);
            extraPlaced = true;
            k++;
          }
        }
      }
      else if ((levelGrid[(row*11) + col] != 3) && fitsVertical(row, col)) //vert
      {
        // Vertical runs right of column 5 get 14 and the rest get 15.
        int val = col > 5 ? 14 : 15;
        if (randRange(0, 1) == 0)
        {
          val = randRange(0, 1) == 0 ? 3 : 18;
          fillVertical(row, col, val);
          i++;
        }
        else
        {
          fillVertical(row, col, val);
          extraPlaced = true;
          k++;
        }
      }
    }
  }

  /**
   * Returns 1 when (x, y) falls in a noisy blob around (cx, cy); cells more than 5 off in x or 6
   * off in y give 0. dx is 2, 10, 0 for x offsets -5, 0, +5, and dy is 2, 12, 0 for y offsets -6,
   * 0, +6. The cell is set when weightX·dx² + weightY·dy² exceeds rangeScale times threshold plus
   * 0 to 49. Example in mode 0: the centre scores 100 + 144 = 244, above the largest possible 183,
   * so it is always set.
   */
  private int cellNear(int x, int y, int cx, int cy)
  {
    if (Math.abs(x-cx) > 5) return 0;
    if (Math.abs(y-cy) > 6) return 0;
    int val = threshold + randRange(0, 49);
    int dx = 2 + 2 * (x-cx+5);
    int dy = 2 + 2 * (y-cy+6);
    if (dx > 11) dx = 22 - dx;
    if (dy > 13) dy = 26 - dy;
    if (((weightX * dx * dx) + (weightY * dy * dy)) > ((rangeScale * val)))
    {
      return 1;
    }
    return 0;
  }

  /**
   * Evaluates the current mode's layout at (x, y) and returns 1 for a filled cell: one blob in
   * modes 0 and 3, two blobs in modes 1, 2 and 4 (with x = 5 forced empty in 1 and 2), the inverse
   * of mode 0's blob in mode 5, and three blobs at the random points in mode 6. Blobs are combined
   * with bitwise or, and any other mode gives 0.
   */
  private int cellRule(int x, int y)
  {
    switch(mode)
    {
      case 0:
        return cellNear(x, y, 5, 6);
      case 1:
        if (x == 5) return 0;
        return cellNear(x, y, 0, 6) | cellNear(x, y, 11, 6);
      case 2:
        if (x == 5) return 0;
        return cellNear(x, y, 0, 9) | cellNear(x, y, 11, 9);
      case 3:
        return cellNear(x, y, 2, 9);
      case 4:
        return cellNear(x, y, 5, 10) | cellNear(x, y, 5, 0);
      case 5:
        return 1 - cellNear(x, y, 5, 6);
      case 6:
        return cellNear(x, y, pointAX, pointAY) |
          cellNear(x, y, pointBX, pointBY) |
          cellNear(x, y, pointCX, pointCY);
    }
    return 0;
  }

  /**
   * A cell may take a piece when it is not 0 and no cell up to two away along its row or column
   * already holds 9, which keeps at least two cells between pieces in a line.
   */
  private boolean isFreeCell(int row, int col)
  {
    if (levelGrid[(row*11) + col] == 0) return false;
    else if (col+1 < 11 && levelGrid[(row*11) + col + 1] == 9) return false;
    else if (col+2 < 11 && levelGrid[(row*11) + col + 2] == 9) return false;
    else if (col-2 >= 0 && levelGrid[(row*11) + col - 2] == 9) return false;
    else if (col-1 >= 0 && levelGrid[(row*11) + col - 1] == 9) return false;
    else if (row+1 < 13 && levelGrid[((row+1)*11) + col] == 9) return false;
    else if (row+2 < 13 && levelGrid[((row+2)*11) + col] == 9) return false;
    else if (row-2 >= 0 && levelGrid[((row-2)*11) + col] == 9) return false;
    else if (row-1 >= 0 && levelGrid[((row-1)*11) + col] == 9) return false;
    return true;
  }

  /**
   * Places 15 to 22 pieces; each turns a cell into 9 and stores pickTile's id plus 1 in cellValues
   * as that cell's overlay. The cell is the nearest allowed one at or before a random index, else
   * after it, and the method stops early when no cell qualifies.
   */
  private void scatterPieces()
  {
    int pieceCount = randRange(0, 7) + 15;
    int k = 0;
    int l = 0;
    while (l < pieceCount)
    {
      int i = randRange(0, 168);
      int m = i;
      for (; i >= 0; i--)
        if (levelGrid[i] != 9 && levelGrid[i] != 0 && isFreeCell(i / 11, i - (i / 11)*11)) break;
      if (i < 0)
      {
        i = m;
        for (; i < 169; i++)
          if (levelGrid[i] != 9 && levelGrid[i] != 0 && isFreeCell(i / 11, i - (i / 11)*11)) break;
        if (i >= 169) return;
      }
      l++;
      int temp;
      do
        temp = pickTile();
      while ((temp == 21) && (k > 3));
      if (temp == 20) k++;
      levelGrid[i] = 9;
      // The +1 shift turns id 20 into the bonus overlay 21 that loadLevel counts; a pickTile
      // result of -1 leaves the overlay at 0.
      cellValues[i] = (temp + 1);
    }
  }

  /**
   * Integer from lo to hi inclusive; for example, randRange(2, 6) is 2 plus a remainder modulo 5,
   * so 2 to 6.
   */
  private static final int randRange(int lo, int hi)
  {
    return lo + Math.abs(random.nextInt()) % (hi-lo+1);
  }

  /**
   * Draws 0 to 100 and walks the cumulative weights, returning the id whose range (previous total,
   * previous total + weight] holds the draw; a draw of 0 fits no range and returns -1.
   */
  private int pickTile()
  {
    int i = randRange(0, 100);
    int j = 0;
    for (int k = 0; k < spawnWeights.length; k++)
    {
      if ((i > j) && (i <= (j + spawnWeights[k][1])))
        return spawnWeights[k][0];
      j += spawnWeights[k][1];
    }
    return -1;
  }

  /**
   * Sets the cell to tile, along with each of its four orthogonal neighbours that holds 1.
   */
  private void setCellCross(int row, int col, int tile)
  {
    levelGrid[(row*11) + col] = tile;
    if (row-1 > 0 && levelGrid[(row-1)*11 + col] == 1)
    levelGrid[(row-1)*11 + col] = tile;
    if (row+1 < 13 && levelGrid[(row+1)*11 + col] == 1)
    levelGrid[(row+1)*11 + col] = tile;
    if (col-1 > 0 && levelGrid[(row*11) + col - 1] == 1)
    levelGrid[(row*11) + col - 1] = tile;
    if (col+1 < 11 && levelGrid[(row*11) + col + 1] == 1)
    levelGrid[(row*11) + col + 1] = tile;
  }

  /**
   * Sets the cell, the cell above and the two diagonal cells below to tile, each neighbour only
   * where it holds 1.
   */
  private void setCellWithNeighbors(int row, int col, int tile) {
    levelGrid[(row*11) + col] = tile;
    if (row-1 > 0 && levelGrid[(row-1)*11 + col] == 1)
      levelGrid[(row-1)*11 + col] = tile;
    if (row+1 < 13)
    {
      if (col-1 > 0 && levelGrid[(row+1)*11 + col - 1] == 1)
        levelGrid[(row+1)*11 + col - 1] = tile;
      if (col+1 < 11 && levelGrid[(row+1)*11 + col + 1] == 1)
        levelGrid[(row+1)*11 + col + 1] = tile;
    }
  }

  /**
   * Gives each cell holding 1 a one-in-four chance to seed a cluster of a random blockTypes code
   * in one of two shapes. Converted cells no longer hold 1, so they are never seeded later in the
   * scan.
   */
  private void scatterTiles()
  {
    for(int m = 0; m < 13; m++)
      for(int n = 0; n < 11; n++)
      {
        if ((randRange(0, 3) == 0)
            && (levelGrid[m*11 + n] == 1))
        {
          int k = blockTypes[randRange(0, blockTypes.length - 1)];
          if (randRange(0, 1) == 0)
            setCellWithNeighbors(m, n, k);
          else
            setCellCross(m, n, k);
        }
      }
  }

  /**
   * Turns the rightmost non-zero cell of each row into 2 and drops its overlay; a row with no
   * filled cell is left as it is.
   */
  public final void sealRows()
  {

    for(int n1 = 0; n1 < 13; n1++) {
      for(int n2 = 10; n2 >= 0; n2--)
        if(levelGrid[n1*11 + n2] != 0)
        {
          levelGrid[n1*11 + n2] = 2;
          cellValues[n1*11 + n2] = 0;
          break;
        }
    }
  }

  /**
   * Builds a 13 by 11 layout into levelGrid and cellValues: picks one of seven shapes and its
   * parameters, fills the cells from the shape, may seal rows, then adds pieces, tile clusters and
   * 3-cell runs in that order. Each later stage only works on cells that earlier stages filled:
   * pieces need non-zero cells, clusters need cells still at 1, and runs skip pieces.
   */
  public final void generate()
  {
    random.setSeed(System.currentTimeMillis());

    // Each shape has its own threshold range; a higher threshold makes each blob smaller.
    mode = randRange(0, 6);

    switch(mode)
    {
      case 0:
        weightX = 1;
        weightY = 1;
        rangeScale = 1;
        threshold = randRange(80, 134);
        break;
      case 1:
        weightX = 3;
        weightY = 2;
        rangeScale = 2;
        threshold = randRange(85, 134);
        break;
      case 2:
        weightX = 3;
        weightY = 2;
        rangeScale = 2;
        threshold = randRange(65, 134);
        break;
      case 3:
        weightX = 3;
        weightY = 2;
        rangeScale = 2;
        threshold = randRange(55, 109);
        break;
      case 4:
        weightX = 1;
        weightY = 1;
        rangeScale = 1;
        threshold = randRange(65, 114);
        break;
      case 5:
        weightX = 1;
        weightY = 1;
        rangeScale = 1;
        threshold = randRange(95, 149);
        break;
      case 6:
        weightX = 1;
        weightY = 1;
        rangeScale = 1;
        threshold = randRange(100, 119);
        boolean flag1 = true;
        while (flag1)
        {
          pointAX = randRange(0, 10);
          pointAY = randRange(0, 12);
          pointBX = randRange(0, 10);
          pointBY = randRange(0, 12);
          pointCX = randRange(0, 10);
          pointCY = randRange(0, 12);
          // Integer arithmetic gives 2 · 144 / 5 = 57 and 3 · 144 / 5 = 86, so every pair must lie
          // between 58 and 85 apart in squared cells; the points are redrawn until all three pairs
          // do.
          int i = 12;
          int upper = 3 * i * i / 5;
          int lower = 2 * i * i / 5;
          int deltaABSq = ((pointBX - pointAX) * (pointBX - pointAX)) +
            ((pointBY - pointAY) * (pointBY - pointAY));
          int deltaACSq = ((pointCX - pointAX) * (pointCX - pointAX)) +
            ((pointCY - pointAY) * (pointCY - pointAY));
          int deltaBCSq = ((pointCX - pointBX) * (pointCX - pointBX)) +
            ((pointCY - pointBY) * (pointCY - pointBY));
          if ((deltaABSq > lower && deltaACSq > lower && deltaBCSq > lower) &&
            (deltaABSq < upper && deltaACSq < upper && deltaBCSq < upper))
          {
            flag1 = false;
          }
        }
        break;
    }

    // cellRule receives the row as x and the column as y.
    for(int i = 0; i < 13; i++)
      for(int j = 0; j < 11; j++)
        levelGrid[i*11 + j] = cellRule(i, j);

    // randRange(0, 9) > 4 holds for 5 of its 10 values, so these shapes are sealed half the time.
    if (mode == 2 || mode == 3 || mode == 5)
      if (randRange(0, 9) > 4)
        sealRows();

    scatterPieces();
    scatterTiles();
    placeTiles();

    // mode is reused here as a try counter. The loop body sets extraPlaced, so it runs at most
    // once, adding one overlay cell of code 8 or 13 when no one-sided run was placed and cell 28
    // is not 1.
    int k = 28;
    mode = 0;
    while ((!extraPlaced) && (levelGrid[k] != 1) && (mode < 254))
    {
      k = randRange(0, 168);
      mode++;
      levelGrid[k] = 9;
      cellValues[k] = 1 + (randRange(0, 1) == 0 ? 7 : 12);
      extraPlaced = true;
    }
  }

}
