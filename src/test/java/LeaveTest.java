import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The map's soft key leaves: the loop and the MIDlet end, with the progress saved. */
public class LeaveTest
{
	@Test
	public void theMapsSoftKeyEndsTheGame() throws Exception
	{
		GameRunner.selectSlot( 0 );
		// Key 48 (mask 65536) is the map's soft key; leaving stores one record in the BlockBreaker
		// store.
		GameRunner.press( 48 );
		assertTrue( Game.isPendingExit );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == -1, 5000 ) );
		RecordStore store = RecordStore.openRecordStore( "BlockBreaker", false );
		assertEquals( 1, store.getNumRecords() );
		store.closeRecordStore();
	}
}
