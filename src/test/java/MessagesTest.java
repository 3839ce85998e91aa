/*
 * Enters slot 0 and checks the get-ready screen (state 16): once loading is done its buffer holds
 * text 103 followed by $100, and the left soft key label is empty. In play, key 48 must make
 * lineCounter grow.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The screens with their texts: get ready with the cash, the paused title. */
public class MessagesTest
{
	@Test
	public void theReadyScreenShowsTheCashAndPauseItsTitle() throws Exception
	{
		GameRunner.selectSlot( 0 );
		GameRunner.press( 53 );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 16, 5000 ) );
		assertTrue( GameRunner.waitFor( () -> Game.isLoadDone, 5000 ) );
		assertEquals( Game.textTable[103] + "$100\\", Game.messageBuffers[6].toString() );
		assertEquals( "", Game.leftSoftKeyLabel );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 5, 8000 ) );
		long lines = Game.lineCounter;
		GameRunner.press( 48 );
		assertTrue( GameRunner.waitFor( () -> Game.lineCounter > lines, 5000 ) );
	}
}
