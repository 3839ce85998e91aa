/*
 * Loads the game, goes from the title (state 11) into the help pages (state 12), pages forward
 * with key 53 and back with -1, and expects a second back from the first page to set isPendingExit
 * and end the loop in state -1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Two help pages; back from the first leads towards leaving. */
public class HelpPagesTest
{
	@Test
	public void forwardAndBackThroughThePagesThenBackFromTheFirstLeaves() throws Exception
	{
		GameRunner.start();
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 11, 30000 ) );
		GameRunner.press( 53 );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 12, 5000 ) );
		GameRunner.press( 53 );
		assertEquals( 1, Game.frameCounter2 );
		GameRunner.press( -1 );
		assertEquals( 0, Game.frameCounter2 );
		assertEquals( 12, Game.gameState );
		GameRunner.press( -1 );
		assertTrue( Game.isPendingExit );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == -1, 5000 ) );
	}
}
