import static org.junit.Assert.*;

import org.junit.Test;

/** What the map changes is saved, and read back into the game. */
public class SavedProgressTest
{
	@Test
	public void aChangedOptionIsSavedAndReadBack() throws Exception
	{
		// Vibration stays off and openStages comes back as 3, bits 0 and 1, showing the saved
		// values win over memory.
		GameRunner.selectSlot( 0 );
		GameRunner.press( 35 );
		assertFalse( Game.vibrationEnabled );
		assertEquals( Game.textTable[39], Game.rightSoftKeyLabel );
		// These fields are changed in memory so that only loadProgress can restore them.
		Game.vibrationEnabled = true;
		Game.openStages = 0;
		GameRunner.call( null, "loadProgress" );
		assertFalse( Game.vibrationEnabled );
		assertEquals( 3 | 1, Game.openStages );
	}
}
