import static org.junit.Assert.*;

import org.junit.Test;

/** The MIDlet starts the game, which loads everything and plays its intro. */
public class StartTest
{
	@Test
	public void loadsResourcesThenPlaysTheIntroThenTheHelpPages() throws Exception
	{
		GameRunner.start();
		// The 30 second wait leaves room for loading every resource before state 11.
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 11, 30000 ) );
		assertNotNull( SpriteSheet.dataIO );
		assertEquals( 299, Game.textTable.length );
		assertEquals( 70, Game.levelCount );
		// a first run starts from the reset values: stages 0 and 1 open, 10 lives
		assertEquals( 3, Game.openStages );
		assertEquals( 10, Game.lifeCount );
		// The intro reaches stage 19 before the help pages, state 12, follow.
		assertTrue( GameRunner.waitFor( () -> Game.introStageNum == 19, 5000 ) );
		assertTrue( GameRunner.waitFor( () -> Game.gameState == 12, 5000 ) );
	}
}
