/*
 * Starts play with two lives and loses the ball twice: after the first loss one life is left and a
 * new ball waits on the paddle, after the second the game-over state 15 puts the cash first among
 * the high scores. A key then leads to the map (21) with ten lives and exactly one saved record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The last ball lost costs a life; with none left the game is over and saved. */
public class LivesTest
{
	private static void loseTheBall() throws Exception
	{
		GameRunner.press( 53 );
		// Launches the held ball, then puts it far below the paddle.
		Game.balls[0].y = 40000;
	}

	@Test
	public void losingEveryBallEndsTheGame() throws Exception
	{
		GameRunner.play();
		Game.lifeCount = 2;
		Game.cash = 4321;
		loseTheBall();
		assertTrue( GameRunner.waitFor( () -> Game.lifeCount == 1 && Game.paddleA.heldActor != null, 5000 ) );
		loseTheBall();
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 15, 5000 ) );
		assertEquals( 4321, Game.highScores[0] );
		assertTrue( GameRunner.waitFor( () -> Game.frameCounter > 20, 5000 ) );
		GameRunner.press( 53 );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 21, 5000 ) );
		assertEquals( 10, Game.lifeCount );
		RecordStore store = RecordStore.openRecordStore( "BlockBreaker", false );
		assertEquals( 1, store.getNumRecords() );
		store.closeRecordStore();
	}
}
