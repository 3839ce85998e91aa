/*
 * Opens slot 7 and expects a random level 13 rows high; clearing that board must bring in a new
 * LevelMap while levelNumber stays the same and randomLevel stays set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The random slot plays generated levels, and a cleared one is followed by another. */
public class RandomTest
{
	@Test
	public void theRandomSlotGeneratesEveryLevel() throws Exception
	{
		GameRunner.selectSlot( 7 );
		GameRunner.press( 53 );
		// Either state is accepted, as the ready screen may already have passed.
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 16 || Game.gameState == 5, 5000 ) );
		assertTrue( LevelMap.randomLevel );
		int number = Game.levelNumber;
		LevelMap first = Game.currentLevel;
		assertEquals( 13, LevelMap.height );
		GameRunner.press( 53 );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 5, 5000 ) );
		GameRunner.clearTheBoard();
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 5 && Game.currentLevel != first, 5000 ) );
		assertEquals( number, Game.levelNumber );
		assertTrue( LevelMap.randomLevel );
	}
}
