import static org.junit.Assert.*;

import org.junit.Test;

/** A key pauses play and another resumes it; so does hiding and showing the game. */
public class PauseTest
{
	@Test
	public void keysAndHidingPauseAndResumePlay() throws Exception
	{
		GameRunner.play();
		// 48 pauses play into state 7, and 53 resumes it.
		GameRunner.press( 48 );
		assertEquals( 7, Game.gameState );
		GameRunner.press( 53 );
		assertEquals( 5, Game.gameState );
		// the host's order on minimise and restore; its show and hide notices come after startApp
		cMIDlet.instance.pauseApp();
		assertTrue( Game.hidden );
		// Coming back shows the game again but leaves play paused until a key resumes it.
		cMIDlet.instance.startApp();
		Thread.sleep( 500 );
		assertFalse( Game.hidden );
		assertEquals( 7, Game.gameState );
		GameRunner.press( 53 );
		assertEquals( 5, Game.gameState );
	}
}
