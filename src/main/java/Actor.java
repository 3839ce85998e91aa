/**
 * The ball. Position, velocity, size and radius are in 1/256 pixel; x, y is the centre, and the
 * corner probes of LevelMap cover radius - 256 to size - radius around it.
 */
class Actor
{
	int			x;

	int			y;

	int			velocityX;

	int			velocityY;

	// 2304 is the big ball; 2305 the big ball that passes through blocks
	int			size;

	int			radius;

	// the speed the velocity is scaled to, and the steps that speed power-ups add to it
	int			speed;

	int			speedLevel;

	int			hitCount;

	// a passive ball sets off no effect tiles
	boolean		passive;

	// a sticky ball is held when it lands on the paddle
	boolean		sticky;

	Animation	animation;

	Actor( Animation animation, int y, int radius, int size )
	{
		this.animation = animation;
		this.y = y;
		this.radius = radius;
		this.size = size;
		// the slowest ballSpeed, until applySpeed sets it
		this.speed = 640;
	}

	Actor( Actor other )
	{
		// The copy shares the original's Animation and starts with zero velocity and hit count and
		// not sticky; only x, y, size, radius, speed, speed level and passive carry over.
		this( other.animation, other.y, other.radius, other.size );
		this.x = other.x;
		this.speed = other.speed;
		this.speedLevel = other.speedLevel;
		this.passive = other.passive;
	}

	final void launch()
	{
		this.applySpeed();
	}

	/**
	 * Sends the ball off with the given horizontal velocity plus a push, upwards when up is set.
	 */
	final void launch( int velocityX, int push, boolean up )
	{
		this.velocityX = velocityX + push;
		if ( up )
			this.velocityY = -Math.abs( this.velocityY );
		this.launch();
	}

	/**
	 * Sets speed from Game.ballSpeed and the speed level, and scales the velocity to it.
	 */
	final void applySpeed()
	{
		// Speed never drops below 256, however far negative speedLevel steps pull it.
		this.speed = Math.max( 256, Game.ballSpeed() + this.speedLevel );
		int magnitude = Game.isqrt( this.velocityX * this.velocityX + this.velocityY * this.velocityY );
		// A ball at rest keeps zero velocity, since scaling would divide by zero.
		if ( magnitude == 0 )
			return;
		// Integer scaling truncates towards zero, for example (300, -400) has magnitude 500 and at
		// speed 640 becomes (384, -512).
		this.velocityX = this.velocityX * this.speed / magnitude;
		this.velocityY = this.velocityY * this.speed / magnitude;
	}

	/**
	 * Turns the ball away from what its corners hit: mask bit 8 is the top-left corner, 4 top-right,
	 * 2 bottom-left and 1 bottom-right. A lone corner turns the axis the ball meets first in a cell
	 * of width by height.
	 */
	final void bounce( int mask, int width, int height )
	{
		// All four corners, or a diagonal pair (9 or 6), send the ball straight back along its
		// path.
		if ( mask == 15 || mask == 9 || mask == 6 )
		{
			this.velocityX = -this.velocityX;
			this.velocityY = -this.velocityY;
			return;
		}
		// Two corners on one side mean a flat face, and a three-corner mask such as 14 sets both
		// top and left.
		boolean top = ( mask & 12 ) == 12, bottom = ( mask & 3 ) == 3, left = ( mask & 10 ) == 10, right = ( mask & 5 ) == 5;
		if ( !top && !bottom && !left && !right )
		{
			// Compares |vy| / |vx| with height / width without dividing, and a tie counts as
			// meeting the horizontal edge first.
			boolean vertical = Math.abs( this.velocityY ) * width >= Math.abs( this.velocityX ) * height;
			top = vertical && ( mask & 12 ) != 0;
			bottom = vertical && ( mask & 3 ) != 0;
			left = !vertical && ( mask & 10 ) != 0;
			right = !vertical && ( mask & 5 ) != 0;
		}
		if ( top )
			this.velocityY = Math.abs( this.velocityY );
		if ( bottom )
			this.velocityY = -Math.abs( this.velocityY );
		if ( left )
			this.velocityX = Math.abs( this.velocityX );
		if ( right )
			this.velocityX = -Math.abs( this.velocityX );
	}
}
