import static org.junit.Assert.*;

import org.junit.Test;

/** A level is played; a cleared level shows its summary and the next one follows. */
public class PlayTest
{
	@Test
	public void thePaddleMovesTheBallBreaksBricksAndAClearedLevelGoesOn() throws Exception
	{
		GameRunner.play();
		assertEquals( 0, Game.levelNumber );
		assertNotNull( Game.paddleA.heldActor );
		int x = Game.paddleA.x;
		cMIDlet.currentCanvas.keyPressed( 54 );
		// Holding 54 moves the paddle more than 10 pixels (2560) to the right.
		assertTrue( GameRunner.waitFor( () -> Game.paddleA.x > x + 2560, 5000 ) );
		cMIDlet.currentCanvas.keyReleased( 54 );
		long cash = Game.cash;
		GameRunner.press( 53 );
		assertNull( Game.paddleA.heldActor );
		assertTrue( Game.balls[0].velocityY < 0 );
		assertTrue( GameRunner.waitFor( () -> Game.cash > cash, 30000 ) );
		// The time bonus budget has already counted down below 180000.
		assertTrue( Game.timeBonusBudget < 180000 );
		// every block gone, a message still showing: the summary's time and cash, then level 1
		Game.messageText = "CASH +500";
		Game.messageTimer = 50;
		GameRunner.clearTheBoard();
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 14, 5000 ) );
		// Reaching the summary, state 14, clears the message still showing.
		assertEquals( 0, Game.messageTimer );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 5 && Game.levelNumber == 1, 5000 ) );
	}
}
