import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: a key pauses play and another resumes it; so does hiding and showing the game. */
public class PauseTest
{
	@Test
	public void keysAndHidingPauseAndResumePlay() throws Exception
	{
		Game game = GameRunner.play();
		GameRunner.press( 48 );
		assertEquals( 7, Game.gameState );
		GameRunner.press( 53 );
		assertEquals( 5, Game.gameState );
		cMIDlet.instance.pauseApp();
		game.hideNotify();
		assertTrue( Game.hidden );
		assertEquals( 7, Game.gameState );
		game.showNotify();
		cMIDlet.instance.startApp();
		assertFalse( Game.hidden );
		GameRunner.press( 53 );
		assertEquals( 5, Game.gameState );
	}
}
