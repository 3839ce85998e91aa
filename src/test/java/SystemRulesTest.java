/*
 * Checks pausing and hiding, the save and load round trip with its reset on a foreign record,
 * which events play sound, and label wrapping. The @BeforeClass step stops painting and starts
 * level 0 once, so a level exists for every test. The tests share Game's static fields, and each
 * sets the fields it checks before it acts. Store tests go through saveProgress, loadProgress and
 * resetAll, and open the record store named BlockBreaker directly.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of pausing, saving, sound and text layout, with the game's painting stopped. */
public class SystemRulesTest
{
	/**
	 * Instance returned by stopPainting, used as the target for instance calls.
	 */
	static Game	game;

	@BeforeClass
	public static void stopPainting() throws Exception
	{
		game = GameRunner.stopPainting();
		GameRunner.call( game, "startLevel", 0 );
	}

	@Test
	public void pausingKeepsTheStateAndHidingParksPlayInThePause() throws Exception
	{
		// setPaused(true) turns state 5 into 7 and keeps 5 in savedState, and setPaused(false)
		// restores it. hideNotify then parks play in 7 too.
		Game.gameState = 5;
		GameRunner.call( null, "setPaused", true );
		assertEquals( 7, Game.gameState );
		assertEquals( 5, Game.savedState );
		GameRunner.call( null, "setPaused", false );
		assertEquals( 5, Game.gameState );
		game.hideNotify();
		assertEquals( 7, Game.gameState );
		game.showNotify();
		// a hidden dialog state gives way to the one before it
		Game.previousDialogState = 21;
		// While state 40 is hidden, previousDialogState 21 takes over, but state 32 is left as is.
		Game.gameState = 40;
		game.hideNotify();
		assertEquals( 21, Game.gameState );
		Game.gameState = 32;
		game.hideNotify();
		assertEquals( 32, Game.gameState );
		Game.hidden = true;
	}

	@Test
	public void everyStoredFieldComesBackAndAnotherVersionResets() throws Exception
	{
		// Every stored field gets a value other than its reset value. cash is 3000000000, above
		// the int maximum of 2147483647, so the round trip shows it is kept as a long.
		Game.levelNumber = 12;
		Game.gameSpeed = 2;
		Game.soundEnabled = false;
		Game.vibrationEnabled = false;
		Game.openStages = 0x55;
		Game.cash = 3000000000L;
		// Ends of arrays are used: highScores 0 and 9, and levelCleared 49.
		Game.levelFlags[13] = true;
		Game.highScores[0] = 99999;
		Game.highScores[9] = 7;
		Game.levelCleared[49] = true;
		Game.firstRunDone = true;
		Game.bonusUnlocked[4] = true;
		Game.bonusCompleted[3] = true;
		Game.hintShown = Game.rulesShown = Game.creditsShown = true;
		Game.highestLevel = 300;
		Game.bonusStage = true;
		Game.allCleared = true;
		Game.lifeCount = 42;
		Game.extraLevels = 3;
		Game.freshStart = false;
		Game.unlockedAll = true;
		GameRunner.call( null, "saveProgress" );
		// Everything is cleared before the load, so each assertion below proves loadProgress
		// restored that field.
		Game.levelNumber = Game.gameSpeed = Game.openStages = Game.highestLevel = Game.lifeCount = Game.extraLevels = 0;
		Game.cash = 100;
		Game.soundEnabled = Game.vibrationEnabled = Game.freshStart = true;
		Game.highScores[0] = Game.highScores[9] = 0;
		Game.levelFlags[13] = Game.levelCleared[49] = Game.firstRunDone = Game.bonusUnlocked[4] = Game.bonusCompleted[3] = false;
		Game.hintShown = Game.rulesShown = Game.creditsShown = Game.bonusStage = Game.allCleared = Game.unlockedAll = false;
		GameRunner.call( null, "loadProgress" );
		assertEquals( 12, Game.levelNumber );
		assertEquals( 2, Game.gameSpeed );
		assertFalse( Game.soundEnabled || Game.vibrationEnabled || Game.freshStart );
		assertEquals( 0x55, Game.openStages );
		assertEquals( 3000000000L, Game.cash );
		assertTrue( Game.levelFlags[13] && Game.levelCleared[49] && Game.firstRunDone && Game.bonusUnlocked[4] && Game.bonusCompleted[3] );
		assertTrue( Game.hintShown && Game.rulesShown && Game.creditsShown && Game.bonusStage && Game.allCleared && Game.unlockedAll );
		assertEquals( 99999, Game.highScores[0] );
		assertEquals( 7, Game.highScores[9] );
		assertEquals( 300, Game.highestLevel );
		assertEquals( 42, Game.lifeCount );
		assertEquals( 3, Game.extraLevels );
		// a record of another version resets everything
		RecordStore store = RecordStore.openRecordStore( "BlockBreaker", true );
		// Record 1 is overwritten with three bytes.
		store.setRecord( 1, new byte[] { 2, 0, 0 }, 0, 3 );
		store.closeRecordStore();
		GameRunner.call( null, "loadProgress" );
		// The reset values: stages 3, ten lives, cash 100, sound on and freshStart set.
		assertEquals( 3, Game.openStages );
		assertEquals( 10, Game.lifeCount );
		assertEquals( 100, Game.cash );
		assertFalse( Game.levelFlags[13] || Game.levelCleared[49] || Game.bonusCompleted[3] || Game.allCleared || Game.unlockedAll );
		assertTrue( Game.soundEnabled && Game.freshStart );
		// that reset deleted the store; with no store to delete, a reset still happens
		Game.cash = 5;
		GameRunner.call( null, "resetAll" );
		assertEquals( 100, Game.cash );
	}

	@Test
	public void onlySomeEventsPlayAndOnlyWhileSoundIsOn()
	{
		// midiData is cleared so any clip load shows up. With sound off, event 0 loads nothing.
		Game.midiData = null;
		Game.soundEnabled = false;
		Game.onGameEvent( 0, 1 );
		assertNull( Game.midiData );
		Game.soundEnabled = true;
		// Events 2, 3, 5, 7 and 14 stay silent even with sound on, while event 6 loads 4744 bytes.
		for ( int silent : new int[] { 2, 3, 5, 7, 14 } )
			Game.onGameEvent( silent, 1 );
		assertNull( Game.midiData );
		Game.onGameEvent( 6, 1 );
		assertEquals( 4744, Game.midiData.length );
	}

	@Test
	public void wrapLabelBreaksAtSpacesAndMarksEachLineEnd() throws Exception
	{
		// The calls pass 8 or 30 as the width and buffer index 3. Java's "\\" is one backslash, so
		// each wrapped line ends in a single backslash.
		GameRunner.call( null, "wrapLabel", "HELLO BIG WORLD!", 8, 3 );
		assertEquals( "HELLO\\BIG\\WORLD\\", Game.messageBuffers[3].toString() );
		// A trailing space adds no empty line: "ONE LINE " gives one marked line.
		GameRunner.call( null, "wrapLabel", "ONE LINE ", 30, 3 );
		assertEquals( "ONE LINE\\", Game.messageBuffers[3].toString() );
	}
}
