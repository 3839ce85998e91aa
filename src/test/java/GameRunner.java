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
		while ( !condition.holds() )
		{
			if ( System.currentTimeMillis() > end )
				return false;
			Thread.sleep( 10 );
		}
		return true;
	}

	/** Presses and releases a key, each held for a few frames. */
	static void press( int key ) throws InterruptedException
	{
		cMIDlet.currentCanvas.keyPressed( key );
		Thread.sleep( 120 );
		cMIDlet.currentCanvas.keyReleased( key );
		Thread.sleep( 120 );
	}

	/** Calls a method of Game that only the game itself calls. */
	static Object call( Object target, String name, Object... args ) throws Exception
	{
		for ( Method m : Game.class.getDeclaredMethods() )
			if ( m.getName().equals( name ) && m.getParameterTypes().length == args.length )
			{
				m.setAccessible( true );
				return m.invoke( target, args );
			}
		throw new NoSuchMethodException( name );
	}
}
