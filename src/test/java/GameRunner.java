import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the real game in MicroEmulator's headless host, once per test JVM, and drives it with the
 * canvas's own key handlers.
 */
final class GameRunner
{
	static Game start() throws Exception
	{
		// The first call starts the emulator with cMIDlet, and later calls reuse the canvas it
		// created.
		if ( cMIDlet.currentCanvas == null )
			Headless.main( new String[] { "--usesystemclassloader", "--rms", "memory", "cMIDlet" } );
		return cMIDlet.currentCanvas;
	}

	interface Condition
	{
		boolean holds();
	}

	static boolean waitFor( Condition condition, long millis ) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		// Polls every 10 ms and returns false on timeout, so each caller decides whether that
		// fails the test.
		while ( !condition.holds() )
		{
			if ( System.currentTimeMillis() > end )
				return false;
			Thread.sleep( 10 );
		}
		return true;
	}

	/** Starts the game, lets it load, then stops its painting so that tests call its parts alone. */
	static Game stopPainting() throws Exception
	{
		Game game = start();
		if ( !waitFor( () -> Game.gameState == 11, 30000 ) )
			throw new AssertionError( "not loaded" );
		// Hiding stops the painting, and the sleep gives the loop time to stop before tests touch
		// the game.
		Game.hidden = true;
		Thread.sleep( 300 );
		return game;
	}

	/** Starts the game and goes through the intro and help pages into stage 0's first level. */
	static Game play() throws Exception
	{
		Game game = start();
		// Already in play from an earlier test in this JVM, so there is nothing to go through.
		if ( Game.gameState == 5 )
			return game;
		if ( !waitFor( () -> Game.gameState == 12, 30000 ) )
			throw new AssertionError( "no help pages" );
		// Two presses pass the help pages to the map and the third enters stage 0; state 16 is the
		// get-ready screen.
		press( 53 );
		press( 53 );
		press( 53 );
		if ( !waitFor( () -> Game.gameState == 16, 5000 ) )
			throw new AssertionError( "not entered" );
		press( 53 );
		if ( !waitFor( () -> Game.gameState == 5, 5000 ) )
			throw new AssertionError( "no play" );
		return game;
	}

	/** Goes to the stage map and selects a slot (opening it first). */
	static void selectSlot( int slot ) throws Exception
	{
		start();
		if ( !waitFor( () -> Game.gameState == 12, 30000 ) )
			throw new AssertionError( "no help pages" );
		// Sets the slot's bit so the map lets it be entered; difficulty is the map's selection.
		Game.openStages |= 1 << slot;
		press( 53 );
		press( 53 );
		Game.difficulty = slot;
	}

	/** Empties the board, so that the level is cleared on the next frame. */
	static void clearTheBoard()
	{
		for ( byte[] column : Game.currentLevel.tiles )
			java.util.Arrays.fill( column, (byte) 0 );
		LevelMap.dirty = true;
	}

	/** Presses a key until a frame has seen it, then releases it until a frame has ended. */
	static void press( int key ) throws Exception
	{
		// The mask is read before pressing so the release wait can tell when a frame has dropped
		// the key.
		int mask = (Integer) call( cMIDlet.currentCanvas, "keyFlag", key );
		cMIDlet.currentCanvas.keyPressed( key );
		waitFor( () -> Game.keysRepeated == 0, 5000 );
		cMIDlet.currentCanvas.keyReleased( key );
		waitFor( () -> ( Game.keysDown & mask ) == 0, 5000 );
	}

	/** Calls a method of Game that only the game itself calls. */
	static Object call( Object target, String name, Object... args ) throws Exception
	{
		// Takes the first declared method with that name and argument count, so overloads of equal
		// arity are not told apart.
		for ( Method m : Game.class.getDeclaredMethods() )
			if ( m.getName().equals( name ) && m.getParameterTypes().length == args.length )
			{
				m.setAccessible( true );
				return m.invoke( target, args );
			}
		throw new NoSuchMethodException( name );
	}
}
