import static org.junit.Assert.*;

import org.junit.Test;

/** The stage map; the selection moves with the keys, an open stage can be entered. */
public class MapTest
{
	@Test
	public void selectionMovesAndOnlyAnOpenStageIsEntered() throws Exception
	{
		GameRunner.start();
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 12, 30000 ) );
		GameRunner.press( 53 );
		GameRunner.press( 53 );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 21, 5000 ) );
		// 54 moves the selection one stage right and 52 one left; stage 0 is open from the start
		// and stage 2 is not.
		GameRunner.press( 54 );
		GameRunner.press( 54 );
		assertEquals( 2, Game.difficulty );
		// stage 2 is closed
		GameRunner.press( 53 );
		assertEquals( 21, Game.gameState );
		GameRunner.press( 52 );
		GameRunner.press( 52 );
		assertEquals( 0, Game.difficulty );
		GameRunner.press( 53 );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 5, 5000 ) );
		// Entering stage 0 starts at level index 0.
		assertEquals( 0, Game.levelNumber );
		assertNotNull( Game.currentLevel.tiles );
	}
}
