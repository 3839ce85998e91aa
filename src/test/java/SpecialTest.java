import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9: the special series; tile 29 doubles points, tile 28 sends the hazard that can cost a ball. */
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
		map.tiles[0][0] = 29;
		map.applyTile( LevelMap.originX, LevelMap.originY, false, 0, false, false );
		assertTrue( Game.doubleScore );
		assertEquals( 2, Game.scoreMultiplier );
		int lives = Game.lifeCount;
		map.tiles[0][0] = 28;
		map.applyTile( LevelMap.originX, LevelMap.originY, false, 0, false, false );
		assertEquals( 1, Game.phase );
		// the sweep meets the paddle wherever it stands
		assertTrue( GameRunner.waitFor( () -> Game.phase == 3, 8000 ) );
		assertTrue( GameRunner.waitFor( () -> Game.lifeCount == lives - 1, 5000 ) );
		assertTrue( ( Game.paddleA.flags & 8192 ) != 0 );
		assertTrue( GameRunner.waitFor( () -> Game.phase == 0, 8000 ) );
	}
}
