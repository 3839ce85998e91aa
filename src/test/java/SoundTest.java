import static org.junit.Assert.*;

import org.junit.Test;

/** Sound switched off on the map stays silent in play. */
public class SoundTest
{
	@Test
	public void soundOffLoadsAndPlaysNoClip() throws Exception
	{
		GameRunner.selectSlot( 0 );
		GameRunner.press( 42 );
		assertFalse( Game.soundEnabled );
		assertEquals( Game.textTable[37], Game.leftSoftKeyLabel );
		// Waiting for state 16 makes sure startLevel has run before midiData is checked.
		GameRunner.press( 53 );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 16, 5000 ) );
		// startLevel raised event 0, which plays only while sound is on
		assertNull( Game.midiData );
	}
}
