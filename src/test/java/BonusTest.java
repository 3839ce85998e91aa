import static org.junit.Assert.*;

import org.junit.Test;

/** After a tenth level the bonus stage, its duel and HUD, its results, and the next stage. */
public class BonusTest
{
	@Test
	public void aBonusStageFollowsTheTenthLevelAndEndsInItsResults() throws Exception
	{
		GameRunner.play();
		// Index 9 is the tenth level, and it is still the level number once the bonus stage is
		// reached.
		Game.levelNumber = 9;
		GameRunner.clearTheBoard();
		// the bonus stage's rules show first, once
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 17, 5000 ) );
		assertTrue( Game.bonusStage );
		assertTrue( Game.bonusUnlocked[0] );
		assertEquals( 9, Game.levelNumber );
		GameRunner.press( 53 );
		assertEquals( 5, Game.gameState );
		assertNotNull( Game.demoPlayer );
		// a ball past the top paddle is a point, and widens the player's paddle
		int size = Game.paddleA.sizeIndex;
		GameRunner.press( 53 );
		// Moves demoPlayer aside and sends the ball straight up so that it passes the top paddle.
		Game.demoPlayer.x = 28000;
		Game.balls[0].x = 6000;
		Game.balls[0].y = 6000;
		Game.balls[0].velocityX = 0;
		Game.balls[0].velocityY = -600;
		assertTrue( GameRunner.waitFor( () -> Game.bonusScore == 1, 5000 ) );
		assertEquals( size + 1, Game.paddleA.sizeIndex );
		// A score set to 10 leads to the results screen, state 13.
		Game.bonusScore = 10;
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 13, 5000 ) );
		assertTrue( Game.bonusCompleted[0] );
		// The press is held back until more than 20 frames have passed on the results screen.
		assertTrue( GameRunner.waitFor( () -> Game.frameCounter > 20, 5000 ) );
		GameRunner.press( 53 );
		// a dialog slides in, then the map has stage 2 (levels 11-20) open
		assertEquals( 33, Game.gameState );
		assertTrue( GameRunner.waitFor( () -> Game.keyPressedMask == 83, 5000 ) );
		GameRunner.press( 53 );
		assertEquals( 21, Game.gameState );
		assertTrue( ( Game.openStages & 4 ) != 0 );
	}
}
