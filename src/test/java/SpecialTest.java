import static org.junit.Assert.*;

import org.junit.Test;

/** The special series; tile 29 doubles points, tile 28 sends the hazard that can cost a ball. */
public class SpecialTest
{
	@Test
	public void theSpecialSeriesAndItsEffectTiles() throws Exception
	{
		GameRunner.selectSlot( 3 );
		GameRunner.press( 53 );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 16, 5000 ) );
		assertEquals( 60, Game.levelNumber );
		GameRunner.press( 53 );
		LevelMap map = Game.currentLevel;
		// A tile at 0,0 is applied at the board origin, so writing it there picks which effect
		// applyTile runs.
		map.tiles[0][0] = 29;
		map.applyTile( LevelMap.originX, LevelMap.originY, false, 0, false, false );
		assertTrue( Game.doubleScore );
		assertEquals( 2, Game.scoreMultiplier );
		// Counted once, so both hazards below are measured against the same start.
		int lives = Game.lifeCount;
		// a paddle clear of the three lines: the hazard comes down, drops its power-ups half way, ends
		Game.paddleA.x = 10240;
		map.tiles[0][0] = 28;
		map.applyTile( LevelMap.originX, LevelMap.originY, false, 0, false, false );
		// Phase 1 begins at once; when it returns to 0 the hazard has ended without costing a
		// life.
		assertEquals( 1, Game.phase );
		assertTrue( GameRunner.waitFor( () -> Game.phase == 0, 8000 ) );
		assertEquals( lives, Game.lifeCount );
		assertEquals( 0, Game.subPhase );
		// a paddle at the wall: a side line meets it as the hazard comes down
		Game.paddleA.x = 0;
		map.tiles[0][0] = 28;
		map.applyTile( LevelMap.originX, LevelMap.originY, false, 0, false, false );
		assertTrue( GameRunner.waitFor( () -> Game.phase == 3, 8000 ) );
		assertTrue( ( Game.paddleA.flags & 8192 ) != 0 );
		assertTrue( Game.offsetY > 16640 );
		// once the strike has played out: a life less, a new ball, and the paddle catches again
		assertTrue( GameRunner.waitFor( () -> Game.phase == 0, 8000 ) );
		assertTrue( GameRunner.waitFor( () -> Game.lifeCount == lives - 1, 5000 ) );
		// A power-up of kind 1 above the paddle brings the count back up to the start.
		Game.spawnPowerUp( 1, Game.paddleA.x, 20000 );
		assertTrue( GameRunner.waitFor( () -> Game.lifeCount == lives, 5000 ) );
	}
}
