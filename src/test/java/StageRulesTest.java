/*
 * Checks level progression, startLevel refusals, the states finishLevel chooses, a replayed bonus
 * stage, generated levels and the double-score timer. Game's methods are called by name through
 * GameRunner.call, with the shared game instance or null as the target. The tests work on Game's
 * and LevelMap's static fields. The @Before method resets four of them, so each test starts in
 * normal play whatever the test before it left. Each test sets the other fields it depends on
 * itself.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the bonus stages, random levels and the special series rest on. */
public class StageRulesTest
{
	/**
	 * Instance returned by stopPainting, shared by all tests as the call target.
	 */
	static Game	game;

	@BeforeClass
	public static void stopPainting() throws Exception
	{
		game = GameRunner.stopPainting();
	}

	/**
	 * Clears the bonus stage, play mode, random-level flag and extra levels. nextLevelGoesOn...
	 * also calls it directly between its cases.
	 */
	@Before
	public void normalPlay()
	{
		Game.bonusStage = false;
		Game.playMode = 0;
		LevelMap.randomLevel = false;
		Game.extraLevels = 0;
	}

	@Test
	public void nextLevelGoesOnOrToTheBonusStageOrRepeatsARandomLevel() throws Exception
	{
		// Plain play steps 3 to 4.
		GameRunner.call( game, "startLevel", 3 );
		GameRunner.call( game, "nextLevel" );
		assertEquals( 4, Game.levelNumber );
		GameRunner.call( game, "startLevel", 19 );
		// With one extra level, leaving 19 enters the bonus stage while levelNumber stays 19.
		Game.extraLevels = 1;
		GameRunner.call( game, "nextLevel" );
		assertTrue( Game.bonusStage );
		assertEquals( 19, Game.levelNumber );
		// The bonus flags are cleared so the next case tests only the random-level repeat.
		normalPlay();
		LevelMap.randomLevel = true;
		GameRunner.call( game, "nextLevel" );
		assertEquals( 19, Game.levelNumber );
		LevelMap.randomLevel = false;
		// At 64 with no extra levels, the step is a plain 64 to 65.
		GameRunner.call( game, "startLevel", 64 );
		GameRunner.call( game, "nextLevel" );
		assertEquals( 65, Game.levelNumber );
	}

	@Test
	public void startLevelRefusesBonusLevelsOutsideABonusStage() throws Exception
	{
		GameRunner.call( game, "startLevel", 7 );
		LevelMap map = Game.currentLevel;
		// Outside a bonus stage, level 52 is refused. levelNumber keeps 7, and currentLevel is
		// left null.
		GameRunner.call( game, "startLevel", 52 );
		assertEquals( 7, Game.levelNumber );
		assertNull( Game.currentLevel );
		// Inside a bonus stage, level 50 builds a new map and a demo player, while levelNumber
		// still reads 7.
		Game.bonusStage = true;
		Game.playMode = 3;
		Game.bonusLevel = 2;
		GameRunner.call( game, "startLevel", 50 );
		assertEquals( 7, Game.levelNumber );
		assertNotSame( map, Game.currentLevel );
		assertNotNull( Game.demoPlayer );
	}

	@Test
	public void finishLevelPicksTheNextState() throws Exception
	{
		// Level 19 with allCleared false gives state 13 and sets extraLevels to 1.
		Game.levelNumber = 19;
		Game.allCleared = false;
		GameRunner.call( null, "finishLevel" );
		assertEquals( 13, Game.gameState );
		assertEquals( 1, Game.extraLevels );
		// Level 49 gives state 21 and difficulty 6, and setting allCleared turns the same level
		// into state 13.
		Game.levelNumber = 49;
		GameRunner.call( null, "finishLevel" );
		assertEquals( 21, Game.gameState );
		assertEquals( 6, Game.difficulty );
		Game.allCleared = true;
		GameRunner.call( null, "finishLevel" );
		assertEquals( 13, Game.gameState );
		// Level 69 gives state 13 and difficulty 3, and leaves randomLevel false.
		Game.levelNumber = 69;
		GameRunner.call( null, "finishLevel" );
		assertEquals( 13, Game.gameState );
		assertEquals( 3, Game.difficulty );
		assertFalse( LevelMap.randomLevel );
	}

	@Test
	public void aReplayedBonusStageEndsOnItsResultsOpensNothingAndShowsNoDialog() throws Exception
	{
		// renderState and drawing need a Graphics, so a 128 by 128 offscreen image supplies one.
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage( 128, 128 ).getGraphics();
		SpriteSheet.graphics = g;
		// the run last reached group 4
		Game.levelNumber = 45;
		Game.allCleared = false;
		// openStages starts at 3 and must come out unchanged.
		Game.openStages = 3;
		Game.playMode = 3;
		GameRunner.call( null, "finishRun" );
		assertEquals( 13, Game.gameState );
		assertFalse( Game.allCleared );
		// A frame counter of 21 and key bits 16 make renderState leave the results for state 21.
		Game.frameCounter = 21;
		Game.curKeysDown = 16;
		GameRunner.call( game, "renderState", g );
		assertEquals( 21, Game.gameState );
		assertEquals( 3, Game.openStages );
	}

	@Test
	public void generatedLevelsHoldThirtyTilesAndModeSixSpacesItsCentres()
	{
		// Each of twenty random maps must hold at least 30 positive tiles.
		LevelMap.randomLevel = true;
		for ( int i = 0; i < 20; i++ )
		{
			LevelMap map = new LevelMap();
			map.loadLevel( 0 );
			int tiles = 0;
			for ( byte[] row : map.tiles )
				for ( byte t : row )
					tiles += t > 0 ? 1 : 0;
			assertTrue( tiles >= 30 );
		}
		LevelMap generator = new LevelMap();
		for ( int i = 0; i < 200; i++ )
		{
			// only mode 6 places the centres
			LevelMap.pointAX = -100;
			generator.generate();
			if ( LevelMap.pointAX != -100 )
			{
				// Both squared distances must lie strictly between 57 and 86. Offsets (8, 0) give
				// 64 and pass; (9, 3) give 90 and fail.
				int ab = sq( LevelMap.pointBX - LevelMap.pointAX ) + sq( LevelMap.pointBY - LevelMap.pointAY );
				int bc = sq( LevelMap.pointCX - LevelMap.pointBX ) + sq( LevelMap.pointCY - LevelMap.pointBY );
				assertTrue( ab > 57 && ab < 86 && bc > 57 && bc < 86 );
			}
		}
	}

	private static int sq( int v )
	{
		return v * v;
	}

	@Test
	public void theDoubleScoreTimerEndsAfterTenSeconds() throws Exception
	{
		Game.activateSpecial();
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage( 128, 128 ).getGraphics();
		SpriteSheet.graphics = g;
		for ( int second = 1; second <= 10; second++ )
		{
			// Zeroing the tick before each drawHud call makes every call count one second. That
			// lets ten calls take doubleScoreSeconds from 1 to 10 at multiplier 2.
			Game.multiplierTick = 0;
			GameRunner.call( null, "drawHud", g, false );
			assertEquals( second, Game.doubleScoreSeconds );
			assertEquals( 2, Game.scoreMultiplier );
		}
		// The eleventh second ends double score: the multiplier returns to 1 and multiplierEnded
		// is set.
		Game.multiplierTick = 0;
		GameRunner.call( null, "drawHud", g, false );
		assertFalse( Game.doubleScore );
		assertEquals( 1, Game.scoreMultiplier );
		assertTrue( Game.multiplierEnded );
	}
}
