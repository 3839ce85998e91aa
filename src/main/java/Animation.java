/**
 * Plays the frame sequences of a SpriteSheet. Sequence n spans the 4-byte records
 * frameTable[n + 1] to frameTable[n + 2] of frameSeq; a record holds the frame, how many ticks it
 * shows, and after the last record the sequence to go on with, or -1 for a one-shot sequence that
 * then finishes. The position is in 1/256 pixel.
 */
class Animation
{
	SpriteSheet	sheet;

	int			x;

	int			y;

	// a flip added to every draw
	int			flags;

	int			currentAnimation;

	int			frame;

	int			ticks;

	boolean		restart;

	boolean		active;

	boolean		finished;

	Animation( SpriteSheet sheet )
	{
		this.sheet = sheet;
	}

	final void setPosition( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Starts sequence n from its first record.
	 */
	final void setState( int n )
	{
		this.currentAnimation = n;
		this.frame = 0;
		this.ticks = 0;
		this.finished = false;
	}

	final void setFrame( int n )
	{
		this.setState( n );
	}

	/**
	 * Switches to sequence n; a one-shot sequence still running is not cut short unless restart
	 * is set.
	 */
	final void setAnimation( int n )
	{
		// Asking for the sequence already playing does nothing, and a running one-shot (next() <
		// 0) is left to finish.
		if ( !this.restart && ( n == this.currentAnimation || !this.finished && this.next() < 0 ) )
			return;
		this.setState( n );
	}

	// the sequence that follows the current one, or -1
	private final int next()
	{
		// The follow-on sequence is byte 2 of the current sequence's last record.
		return this.sheet.frameSeq[( this.sheet.frameTable[this.currentAnimation + 2] - 1 ) * 4 + 2];
	}

	/**
	 * Draws the current frame at the position less dx, dy (pixels) and, with advance, moves the
	 * sequence on by one tick; hidden advances without drawing.
	 */
	final void draw( int dx, int dy, int flip, boolean advance, boolean hidden )
	{
		this.sheet.selectFrame( this.currentAnimation, this.frame );
		if ( !hidden )
			this.sheet.drawFrame( -1, ( this.x >> 8 ) - dx, ( this.y >> 8 ) - dy, flip | this.flags );
		if ( !advance || this.finished )
			return;
		int record = ( this.sheet.frameTable[this.currentAnimation + 1] + this.frame ) * 4;
		// A record whose tick count is 0 or 1 lasts a single advance.
		if ( ++this.ticks < this.sheet.frameSeq[record + 1] )
			return;
		this.ticks = 0;
		if ( this.sheet.frameTable[this.currentAnimation + 1] + ++this.frame < this.sheet.frameTable[this.currentAnimation + 2] )
			return;
		int next = this.next();
		if ( next < 0 )
		{
			// A finished one-shot stays on its last frame, and later draws keep showing it without
			// advancing.
			this.frame--;
			this.finished = true;
		}
		else
			this.setState( next );
	}

	final void update( int dx, int dy, int flip, boolean advance, boolean hidden )
	{
		this.draw( dx, dy, flip, advance, hidden );
	}
}
