/*
 * Checks the key masks and menu stepping by calling Game's private methods through
 * GameRunner.call, after stopPainting has hidden the canvas so that the real loop does not touch
 * the same fields. frame() runs the two key steps of one tick in order: edges are cleared first,
 * then the key state is rebuilt from what the handlers recorded.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key masks and the menu stepping the game rests on, with the game's loop stopped. */
public class KeyRulesTest
{
	static Game	game;

	@BeforeClass
	public static void stopTheLoop() throws Exception
	{
		game = GameRunner.stopPainting();
		// Zeroes every key mask so that presses left over in the shared game do not reach these
		// tests.
		Game.keysDown = Game.keysUp = Game.keysRepeated = Game.prevKeyState = 0;
	}

	private static void frame() throws Exception
	{
		GameRunner.call( game, "clearKeyEdges" );
		GameRunner.call( game, "updateKeyState" );
	}

	@Test
	public void keysMapToTheirMasksAndOthersToNone() throws Exception
	{
		// Pairs of key code and expected mask bit; -7 expects no bit at all.
		int[][] map = { { -59, 1 }, { -60, 2 }, { -61, 4 }, { -62, 8 }, { -26, 16 }, { 49, 128 }, { 53, 2048 }, { 57, 32768 }, { 48, 65536 }, { 42, 131072 }, { 35, 262144 }, { -4, 524288 }, { -1, 1048576 }, { -7, 0 } };
		for ( int[] k : map )
			assertEquals( k[1], GameRunner.call( game, "keyFlag", k[0] ) );
	}

	@Test
	public void aTapBetweenFramesCountsOnceAndAHeldKeyStaysDown() throws Exception
	{
		// A press and a release before one frame still counts as pressed for that frame; on the
		// next frame it is gone and keysDown is already zero, while a held 54 stays in keysDown
		// until it is released.
		game.keyPressed( 53 );
		game.keyReleased( 53 );
		frame();
		assertEquals( 2048, Game.curKeysDown );
		frame();
		assertEquals( 0, Game.curKeysDown );
		assertEquals( 0, Game.keysDown );
		game.keyPressed( 54 );
		frame();
		assertEquals( 4096, Game.curKeysDown );
		frame();
		assertEquals( 0, Game.curKeysDown );
		assertEquals( 4096, Game.keysDown );
		game.keyReleased( 54 );
		frame();
		assertEquals( 0, Game.keysDown );
	}

	@Test
	public void stepStateWrapsCancelsAndReportsChoices() throws Exception
	{
		// With 8 choices, 1024 steps difficulty down and wraps 0 to 7, 4096 steps up and wraps 7
		// to 0, and both together cancel; 2048 and 65536 both return true, but only 65536 sets
		// softKeyPressed.
		Game.difficulty = 0;
		Game.curKeysDown = 1024;
		assertFalse( (Boolean) GameRunner.call( null, "stepState", 8 ) );
		assertEquals( 7, Game.difficulty );
		Game.curKeysDown = 4096;
		GameRunner.call( null, "stepState", 8 );
		assertEquals( 0, Game.difficulty );
		Game.curKeysDown = 1024 | 4096;
		GameRunner.call( null, "stepState", 8 );
		assertEquals( 0, Game.difficulty );
		Game.curKeysDown = 2048;
		assertTrue( (Boolean) GameRunner.call( null, "stepState", 8 ) );
		assertFalse( Game.softKeyPressed );
		Game.curKeysDown = 65536;
		assertTrue( (Boolean) GameRunner.call( null, "stepState", 8 ) );
		assertTrue( Game.softKeyPressed );
	}

	@Test
	public void theTextTableIsReadEntryByEntry() throws Exception
	{
		Game.textTable = null;
		GameRunner.call( null, "loadTexts", "/t.dat" );
		// 299 entries are expected, the first one empty, and level 0 is named LEVEL 1.
		assertEquals( 299, Game.textTable.length );
		assertEquals( "", Game.textTable[0] );
		assertTrue( Game.textTable[106].indexOf( '*' ) > 0 );
		assertEquals( "LEVEL 1", GameRunner.call( game, "selectLevelName", 0 ) );
	}
}
