/*
 * Drives LevelMap, Sprite, Actor and Game's helpers directly while the loop is stopped. Before
 * each test level 0 is started, both layers of the board are emptied and cash is zeroed, so that a
 * test sees only the tiles it places. hit turns board cells into the map's own coordinates by
 * adding originX and originY. All tests share Game's static state, so several reset the values
 * they read.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on, in level 0 with the game's loop stopped. */
public class PlayRulesTest
{
	static Game		game;

	LevelMap		map;

	@BeforeClass
	public static void stopTheLoop() throws Exception
	{
		game = GameRunner.stopPainting();
	}

	@Before
	public void levelZero() throws Exception
	{
		// Starting the level again rebuilds the map; its tiles and overlay are still cleared
		// afterwards so that level 0's own blocks do not interfere.
		GameRunner.call( game, "startLevel", 0 );
		map = Game.currentLevel;
		for ( int x = 0; x < LevelMap.width; x++ )
			for ( int y = 0; y < LevelMap.height; y++ )
				map.tiles[x][y] = map.overlay[x][y] = 0;
		Game.cash = 0;
	}

	private int hit( int x, int y, boolean smash, int cellCode )
	{
		return map.applyTile( x + LevelMap.originX, y + LevelMap.originY, smash, cellCode, false, false );
	}

	@Test
	public void aNormalBlockBreaksDropsItsPowerUpAndPays()
	{
		map.tiles[3][1] = 1;
		map.overlay[3][1] = 2;
		// Tile 1 breaks in one hit and returns 1; overlay 2 drops a power-up of type 1 and pays
		// 300.
		assertEquals( 1, hit( 3, 1, false, 0 ) );
		assertEquals( 0, map.tiles[3][1] );
		assertEquals( 0, map.overlay[3][1] );
		assertEquals( 300, Game.cash );
		assertEquals( 1, Game.powerUpCount );
		assertEquals( 1, Game.powerUps[0].type );
		// tile 16 comes back somewhere else
		map.tiles[5][2] = 16;
		hit( 5, 2, false, 0 );
		int count = 0;
		for ( byte[] column : map.tiles )
			for ( byte t : column )
				count += t == 16 ? 1 : 0;
		// Exactly one tile 16 is expected on the whole board after the hit.
		assertEquals( 1, count );
	}

	@Test
	public void metalLosesAStageAHitUnlessSmashed()
	{
		// Metal 23 falls to 11, then to 6, then breaks: three plain hits.
		map.tiles[0][0] = 23;
		hit( 0, 0, false, 0 );
		assertEquals( 11, map.tiles[0][0] );
		hit( 0, 0, false, 0 );
		assertEquals( 6, map.tiles[0][0] );
		hit( 0, 0, false, 0 );
		assertEquals( 0, map.tiles[0][0] );
		// Tile 2 enters the same chain at stage 6.
		map.tiles[1][0] = 2;
		hit( 1, 0, false, 0 );
		assertEquals( 6, map.tiles[1][0] );
		map.tiles[2][0] = 2;
		Game.cash = 0;
		// A smash breaks tile 2 at once and pays 600, twice the 300 that tile 1 pays.
		hit( 2, 0, true, 0 );
		assertEquals( 0, map.tiles[2][0] );
		assertEquals( 600, Game.cash );
	}

	@Test
	public void aBombClearsTheSquareAroundItAndSetsOffTheBombsInIt()
	{
		// The hit only arms the first bomb; each processBlasts call handles one queued step. The
		// second bomb at (1,0) goes off one call later and clears (0,1), (2,0) falls in the third
		// call, and (3,0), two cells from the last bomb, survives. The queue must end empty.
		map.tiles[0][0] = map.tiles[1][0] = 3;
		map.tiles[0][1] = map.tiles[2][0] = map.tiles[3][0] = 1;
		hit( 0, 0, false, 0 );
		map.processBlasts();
		assertEquals( 0, map.tiles[0][0] );
		assertEquals( 3, map.tiles[1][0] );
		map.processBlasts();
		assertEquals( 0, map.tiles[1][0] );
		assertEquals( 0, map.tiles[0][1] );
		assertEquals( 1, map.tiles[2][0] );
		map.processBlasts();
		assertEquals( 0, map.tiles[2][0] );
		assertEquals( 1, map.tiles[3][0] );
		assertEquals( LevelMap.queueHead, LevelMap.queueTail );
	}

	@Test
	public void woodTakesTwentyFiveHitsOrOneSmash()
	{
		// Twenty-four hits leave the wood standing and each returns 4; the twenty-fifth breaks it,
		// and a smash breaks the second block at once.
		map.tiles[0][0] = map.tiles[1][0] = 4;
		for ( int i = 0; i < 24; i++ )
			assertEquals( 4, hit( 0, 0, false, 0 ) );
		assertEquals( 4, map.tiles[0][0] );
		hit( 0, 0, false, 0 );
		assertEquals( 0, map.tiles[0][0] );
		hit( 1, 0, true, 0 );
		assertEquals( 0, map.tiles[1][0] );
	}

	@Test
	public void oneSidedBlocksBreakOnlyFromTheirSide()
	{
		// bit 0 of the cell code: came from the right; bit 1: came from below
		int[][] cases = { { 12, 1, 0 }, { 13, 0, 1 }, { 14, 2, 0 }, { 15, 0, 2 } };
		// Each case holds a tile, a cell code that bounces off it (returns 4, tile kept) and a
		// cell code that breaks it.
		for ( int[] c : cases )
		{
			map.tiles[0][0] = (byte) c[0];
			assertEquals( 4, hit( 0, 0, false, c[1] ) );
			assertEquals( c[0], map.tiles[0][0] );
			hit( 0, 0, false, c[2] );
			assertEquals( 0, map.tiles[0][0] );
		}
	}

	@Test
	public void aCyclingBlockChangesThenStopsAndBreaksOnlyOn27()
	{
		// Two hits on tile 25 start exactly one cell timer; two updates then change the tile, 77
		// more keep it at 25 or above, and the 80th update stops timer 0, leaving 25, 26 or an
		// empty cell.
		map.tiles[2][2] = 25;
		hit( 2, 2, false, 0 );
		hit( 2, 2, false, 0 );
		int running = 0;
		for ( int t : map.cellTimers )
			running += t >= 0 ? 1 : 0;
		assertEquals( 1, running );
		map.updateEffects();
		map.updateEffects();
		assertTrue( map.tiles[2][2] != 25 );
		for ( int i = 0; i < 77; i++ )
		{
			map.updateEffects();
			assertTrue( map.tiles[2][2] >= 25 );
		}
		map.updateEffects();
		assertEquals( -1, map.cellTimers[0] );
		assertTrue( map.tiles[2][2] == 25 || map.tiles[2][2] == 26 || map.tiles[2][2] == 0 );
	}

	@Test
	public void switchesBreakTogetherOnceNoneIsLeftUnhit()
	{
		// LevelMap.flagged is read after paint, so a 128 x 128 image provides the Graphics.
		Image screen = Image.createImage( 128, 128 );
		map.tiles[0][0] = map.tiles[1][0] = 18;
		map.tiles[5][0] = 1;
		hit( 0, 0, false, 0 );
		// A hit switch turns from 18 into 19; with the switch at (1,0) still unhit, flagged stays
		// false.
		assertEquals( 19, map.tiles[0][0] );
		LevelMap.flagged = false;
		map.paint( screen.getGraphics(), true );
		assertFalse( LevelMap.flagged );
		// Once both switches are hit, a paint with dirty set raises flagged.
		hit( 1, 0, false, 0 );
		LevelMap.dirty = true;
		map.paint( screen.getGraphics(), true );
		assertTrue( LevelMap.flagged );
		// Seventeen frames leave the hit switches standing; the eighteenth breaks both, keeps the
		// plain block at (5,0) and clears flagged.
		for ( int i = 0; i < 17; i++ )
			map.advanceFrame();
		assertEquals( 19, map.tiles[1][0] );
		map.advanceFrame();
		assertEquals( 0, map.tiles[0][0] );
		assertEquals( 0, map.tiles[1][0] );
		assertEquals( 1, map.tiles[5][0] );
		assertFalse( LevelMap.flagged );
	}

	@Test
	public void blastsTurnTheirOverlaysIntoBlocksOrSweepTheRow()
	{
		// Tile 20 starts a blast that spreads over the overlays: after one step, overlay 30 at
		// distance 1 is block 1 while overlay 31 at (3,3) is not reached yet; run to the end it
		// becomes block 2, and overlay 40 stays in the overlay with no block made.
		map.tiles[0][0] = 20;
		map.overlay[1][1] = 30;
		map.overlay[3][3] = 31;
		map.overlay[2][2] = 40;
		hit( 0, 0, false, 0 );
		map.updateBlast();
		assertEquals( 1, map.tiles[1][1] );
		assertEquals( 0, map.tiles[3][3] );
		while ( LevelMap.blastType >= 0 )
			map.updateBlast();
		assertEquals( 2, map.tiles[3][3] );
		assertEquals( 0, map.tiles[2][2] );
		assertEquals( 40, map.overlay[2][2] );
		for ( int x = 0; x < LevelMap.width; x++ )
			map.tiles[x][4] = 1;
		// Tile 24 sweeps its own row outward from column 5, two columns further each call: column
		// 3 goes in the first call and 1 in the second, while 0 and 10 go in the third.
		map.tiles[5][4] = 24;
		hit( 5, 4, false, 0 );
		map.updateBlast();
		assertEquals( 0, map.tiles[3][4] );
		assertEquals( 1, map.tiles[2][4] );
		map.updateBlast();
		assertEquals( 0, map.tiles[1][4] );
		assertEquals( 1, map.tiles[0][4] );
		map.updateBlast();
		assertEquals( 0, map.tiles[0][4] );
		assertEquals( 0, map.tiles[10][4] );
	}

	private Actor ball( int x, int y, int velocityX, int velocityY )
	{
		// Reuses the game's first ball, with hitCount reset so each check counts from zero.
		Actor ball = Game.balls[0];
		ball.x = x;
		ball.y = y;
		ball.velocityX = velocityX;
		ball.velocityY = velocityY;
		ball.hitCount = 0;
		return ball;
	}

	@Test
	public void moveActorBouncesOffWhatItsCornersTouchAndHitsACellOnce()
	{
		map.tiles[4][0] = 1;
		map.tiles[5][0] = 1;
		// coming up under the boundary of two blocks: both top corners hit
		// corner probes at ball - radius + 256 and ball - radius + size, less the board's 0x900, 0xD00
		Actor ball = ball( 15104, 6584, 100, -600 );
		// moveActor reports the hit; the upward ball turns downward and both blocks break.
		assertTrue( map.moveActor( ball ) );
		assertTrue( ball.velocityY > 0 );
		assertEquals( 0, map.tiles[4][0] );
		assertEquals( 0, map.tiles[5][0] );
		// A ball in open space hits nothing and keeps its velocity.
		assertFalse( map.moveActor( ball( 64 << 8, 100 << 8, 300, -300 ) ) );
		assertEquals( -300, ball.velocityY );
		// all corners in one wooden cell: stepped back out, and the cell is hit once
		map.tiles[2][2] = 4;
		// ball() does not reset size and radius, so the smaller 768 / 384 ball set here stays on
		// balls[0] for later users; hitCount is expected to end at 4.
		ball = ball( 8188, 9012, 0, -300 );
		ball.size = 768;
		ball.radius = 384;
		map.moveActor( ball );
		assertEquals( 4, ball.hitCount );
	}

	@Test
	public void thePaddleSpeedsUpToACapAndStopsAtTheWalls()
	{
		Sprite paddle = Game.paddleA;
		// The first two calls give 512 and 768; twelve calls in all stop at the cap of 1536.
		paddle.accelerate( true );
		assertEquals( 512, paddle.velocity );
		paddle.accelerate( true );
		assertEquals( 768, paddle.velocity );
		for ( int i = 0; i < 10; i++ )
			paddle.accelerate( true );
		assertEquals( 1536, paddle.velocity );
		// pressing against the motion keeps the speed
		paddle.accelerate( false );
		// From 1536 the reverse press lands at -1536.
		assertEquals( -1792 + 256, paddle.velocity );
		// Mask 4 is held during update; placed 200 past the left limit 2304 + width / 2, the
		// paddle is clamped there and its velocity zeroed.
		Game.keysDown = 4;
		paddle.x = 2304 + paddle.width / 2 + 200;
		paddle.update();
		assertEquals( 2304 + paddle.width / 2, paddle.x );
		assertEquals( 0, paddle.velocity );
		// The right limit is 30464 - width / 2, reached from 100 short at speed 1536.
		paddle.x = 30464 - paddle.width / 2 - 100;
		paddle.velocity = 1536;
		paddle.update();
		assertEquals( 30464 - paddle.width / 2, paddle.x );
		// Released so that later tests start with no key held.
		Game.keysDown = 0;
	}

	private void catchPowerUp( int type ) throws Exception
	{
		// The item is spawned with type + 1, 1280 left of the paddle's x, half of its 2560 width,
		// so it lies over the paddle and one updatePowerUps(false) catches it.
		Game.spawnPowerUp( type + 1, Game.paddleA.x - 1280, Game.paddleA.y );
		GameRunner.call( null, "updatePowerUps", false );
	}

	@Test
	public void everyCaughtPowerUpDoesWhatItsCaseSays() throws Exception
	{
		Sprite paddle = Game.paddleA;
		Actor ball = Game.balls[0];
		int lives = Game.lifeCount;
		// Type 0 adds a life and pays 300, and the caught item leaves the list.
		catchPowerUp( 0 );
		assertEquals( lives + 1, Game.lifeCount );
		assertEquals( 0, Game.powerUpCount );
		assertEquals( 300, Game.cash );
		// Types 1 and 2 raise speedLevel by 256 and take it back.
		catchPowerUp( 1 );
		assertEquals( 256, ball.speedLevel );
		catchPowerUp( 2 );
		assertEquals( 0, ball.speedLevel );
		catchPowerUp( 3 );
		assertTrue( ( paddle.flags & 2 ) != 0 );
		assertTrue( paddle.catchTriggered );
		// Type 4 grows the paddle to size 3; two of type 6 bring it down to 1.
		catchPowerUp( 4 );
		assertEquals( 3, paddle.sizeIndex );
		catchPowerUp( 6 );
		catchPowerUp( 6 );
		assertEquals( 1, paddle.sizeIndex );
		// Type 5 frees the held ball and makes three balls; type 7 then gives the third ball size
		// 2304 with radius 1152, and type 12 makes the first ball 2305.
		catchPowerUp( 5 );
		assertNull( paddle.heldActor );
		assertEquals( 3, Game.ballCount );
		catchPowerUp( 7 );
		assertEquals( 2304, Game.balls[2].size );
		assertEquals( 1152, Game.balls[2].radius );
		catchPowerUp( 12 );
		assertEquals( 2305, ball.size );
		catchPowerUp( 8 );
		assertTrue( ( paddle.flags & 16 ) != 0 );
		catchPowerUp( 10 );
		assertTrue( ( paddle.flags & 16384 ) != 0 );
		long cash = Game.cash;
		// Type 11 pays 800 on top of the cash so far.
		catchPowerUp( 11 );
		assertEquals( cash + 800, Game.cash );
		catchPowerUp( 13 );
		assertTrue( ( paddle.flags & 8 ) != 0 );
		assertTrue( paddle.boltTriggered );
	}

	@Test
	public void aBoltsRecoilPushesThePaddleDownAndBack() throws Exception
	{
		Sprite paddle = Game.paddleA;
		// After a bolt is fired, the first paint leaves the paddle below 29184 and the third has
		// it back at 29184.
		catchPowerUp( 13 );
		paddle.trySpawn();
		javax.microedition.lcdui.Graphics g = Image.createImage( 128, 128 ).getGraphics();
		paddle.paint( g, false );
		assertTrue( paddle.y > 29184 );
		paddle.paint( g, false );
		paddle.paint( g, false );
		assertEquals( 29184, paddle.y );
	}

	@Test
	public void highScoresStaySortedAndKeepTheTopTen() throws Exception
	{
		java.util.Arrays.fill( Game.highScores, 0 );
		// Twelve cashes go in unsorted; only the ten largest stay, largest first, so 100 and 50
		// drop out.
		long[] cashes = { 500, 700, 600, 100, 200, 300, 400, 800, 900, 1000, 50, 650 };
		for ( long c : cashes )
		{
			Game.cash = c;
			GameRunner.call( null, "insertHighScore" );
		}
		assertArrayEquals( new long[] { 1000, 900, 800, 700, 650, 600, 500, 400, 300, 200 }, Game.highScores );
	}

	@Test
	public void ballSpeedRisesAsBlocksGoAndIsFixedInBonusStages()
	{
		// lastDrawTime 0 lets ballSpeed work the speed out again from lastPosition; with all 50
		// blocks left the result stays 640.
		Game.levelNumber = 0;
		LevelMap.hasBonusTile = false;
		LevelMap.tileCount = 50;
		LevelMap.blockCount = 50;
		Game.lastDrawTime = 0;
		Game.lastPosition = 640;
		assertEquals( 640, Game.ballSpeed() );
		// 10 of 50 cleared count 1.8 times: 1280 - 640 * 32 / 50, reached in steps of 640 / 50
		LevelMap.blockCount = 40;
		Game.lastDrawTime = 0;
		// From 640 one step of 12 gives 652; from 870 the target 871 is reached and not passed.
		assertEquals( 652, Game.ballSpeed() );
		Game.lastDrawTime = 0;
		Game.lastPosition = 870;
		assertEquals( 871, Game.ballSpeed() );
		// within 200 ms the last speed is kept
		LevelMap.blockCount = 0;
		assertEquals( 871, Game.ballSpeed() );
		Game.bonusStage = true;
		// A bonus stage gives 1536 whatever the board holds; the flag is reset for the other
		// tests.
		assertEquals( 1536, Game.ballSpeed() );
		Game.bonusStage = false;
	}
}
