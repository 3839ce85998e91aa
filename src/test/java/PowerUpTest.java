import static org.junit.Assert.*;

import org.junit.Test;

/** A power-up dropped from under a brick is caught and takes effect; so is the bonus item. */
public class PowerUpTest
{
	@Test
	public void aCaughtPowerUpTakesEffectAndNamesItselfOnce() throws Exception
	{
		GameRunner.play();
		int lives = Game.lifeCount;
		// a brick with an extra life under it, straight above the paddle
		LevelMap map = Game.currentLevel;
		// Paddle centre to board column: less the board's left edge 0x900, divided by the 0xA00
		// cell width, less originX.
		int column = ( Game.paddleA.x - 0x900 ) / 0xA00 - LevelMap.originX;
		map.overlay[column][0] = 1;
		map.applyTile( column + LevelMap.originX, LevelMap.originY, false, 0, false, false );
		assertTrue( GameRunner.waitFor( () -> Game.lifeCount == lives + 1, 5000 ) );
		// Overlay 1 drops type 0, an extra life; levelFlags[0] records that it has been named, and
		// textTable[11] is shown.
		assertTrue( Game.levelFlags[0] );
		assertEquals( Game.textTable[11], Game.messageText );
	}

	@Test
	public void theBonusItemIsCaught() throws Exception
	{
		GameRunner.play();
		long cash = Game.cash;
		Game.spawnPowerUp( 29, Game.paddleA.x, 20000 );
		// Type 29 is the bonus item, worth at least 1500, and catching it marks the level cleared.
		assertTrue( GameRunner.waitFor( () -> Game.cash >= cash + 1500, 5000 ) );
		assertTrue( Game.levelCleared[Game.levelNumber] );
	}
}
