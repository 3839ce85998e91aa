/*
 * Models the player's paddle in 8-bit fixed point, where a value shifted right by 8 gives pixels.
 * Each tick, update carries any held actor along, clamps the paddle between x 2304 and 30464 and
 * then moves the bolts and the magnet, while paint draws the paddle, its power animations and the
 * bolts. Powers are bit flags: addFlag sets them and starts a flash, trySpawn fires bolts or
 * starts the magnet, and update copies pendingFlags into flags when a flash ends. Bolt slots, the
 * magnet timer and the sheets are static, so all paddles share them; the sheets read
 * SpriteSheet.dataIO, so loadResources must run before the first constructor.
 */
import javax.microedition.lcdui.Graphics;

class Sprite
{
	int	x;

	int	y;

	int	velocity;

	int	width;

	/**
	 * Power bits, per the checks in this class: 2 catch, 8 bolt, 0x10 magnet, 0x4000 blinking;
	 * pendingFlags is the set that flags becomes when a flash ends.
	 */
	int	flags;

	int	pendingFlags;

	int	flashTimer;

	int	blinkCounter;

	/**
	 * 0 means no flash; 1 or 2 while a flash runs, timed by flashTimer in update, and 2 steps down
	 * to 1 only when pendingFlags lacks bit 1.
	 */
	int	flashState;

	static SpriteSheet	paddleSheet;

	static SpriteSheet	catchSheet;

	static SpriteSheet	boltSheet;

	static SpriteSheet	moveSheet;

	Animation			moveAnim;

	Animation			catchAnim;

	/**
	 * paint restarts the catch animation (or the bolt animation below) on its next call when this
	 * is set, then clears it.
	 */
	boolean				catchTriggered;

	boolean				boltTriggered;

	Animation			boltAnim;

	/**
	 * Actor riding on the paddle; update positions it each tick and dismount releases it.
	 */
	Actor				heldActor;

	static boolean		reservedFlag	= false;

	static boolean		reservedSwitch	= false;

	boolean				recoilStarted	= false;

	/**
	 * Vertical kick after a shot: trySpawn sets recoil -3 with step 1, paint adds the step per
	 * frame (-2, -1, 0) and lowers y by that many pixels until recoil is 0.
	 */
	int					recoil			= 0;

	int					recoilStep		= 0;

	/**
	 * Index into Game.paddleWidths; paint draws the paddle only for 0 to 4.
	 */
	int					sizeIndex;

	//  positions of the bolts, fixed point; -1 when a slot is idle
	static int[]		leftBoltX = new int[4];

	static int[]		leftBoltY = new int[4];

	static int[]		rightBoltX = new int[4];

	static int[]		rightBoltY = new int[4];

	static int			reservedCount	= 0;

	static int			reservedIndex	= -1;

	/**
	 * Counts down by one per update; balls are steered only at 10, and trySpawn can restart it
	 * only at 0.
	 */
	static int			magnetTimer		= 0;

	/**
	 * Enforces at least 200 ms between bolts; shootLeft alternates so successive shots leave from
	 * opposite ends.
	 */
	static long			lastShotTime	= 0L;

	static boolean		shootLeft		= false;

	// set when the magnet is caught; ready is cleared on each key release
	static boolean		dirty;

	static boolean		ready;

	// the ball's animation, handed to the balls of a level
	Animation			animation;

	Sprite()
	{
		// x 16384 is midway between the wall limits 2304 and 30464 used in update; width is
		// shifted into the same fixed point.
		this.x = 16384;
		this.y = 29184;
		this.sizeIndex = 2;
		this.width = Game.paddleWidths[this.sizeIndex] << 8;
		// The sheets are static, so only the first paddle loads them and later ones share them.
		if ( moveSheet == null )
		{
			moveSheet = new SpriteSheet();
			moveSheet.loadSprite( 18, 59 );
		}
		if ( paddleSheet == null )
		{
			paddleSheet = new SpriteSheet();
			paddleSheet.loadSprite( 16, 57 );
		}
		if ( catchSheet == null )
		{
			catchSheet = new SpriteSheet();
			catchSheet.loadSprite( 17, 58 );
		}
		if ( boltSheet == null )
		{
			boltSheet = new SpriteSheet();
			boltSheet.loadSprite( 41, 75 );
		}
		this.moveAnim = new Animation( moveSheet );
		this.catchAnim = new Animation( catchSheet );
		this.boltAnim = new Animation( boltSheet );
		this.animation = new Animation( Game.hudSprites[3] );
		this.catchTriggered = false;
		this.boltTriggered = false;
		this.blinkCounter = 0;
	}

	/**
	 * Each call adds 256 toward the pressed side; if that would shrink the speed, the sign flips
	 * first, so reversing keeps the magnitude, and the speed caps at 1536. Example: velocity 512,
	 * press left: |512-256| < 512, so it becomes -512, then -768. From rest it becomes ±1, and the
	 * check at the end turns that into ±512.
	 */
	final void accelerate( boolean flag )
	{
		//if flag is true, accelerate in the right direction
		int k = flag ? 1 : -1;
		if ( this.velocity == 0 )
			this.velocity = k;
		else
		{
			if ( Math.abs( this.velocity + 256 * k ) < Math.abs( this.velocity ) )
				this.velocity = -this.velocity;
			this.velocity += 256 * k;
			if ( Math.abs( this.velocity ) > 1536 )
				this.velocity = 1536 * k;
		}
		if ( Math.abs( this.velocity ) == 1 )
			this.velocity *= 512;
	}

	private final void resetVelocity( boolean flag )
	{
		this.velocity = 0;
	}

	final void dismount()
	{
		// Launch gets a horizontal part proportional to the actor's offset from centre: offset * 2
		// * speed / width, so an actor at the right edge (offset width/2) gets its full speed; a
		// quarter of the paddle velocity goes with it. Needs heldActor set.
		this.heldActor.velocityY = this.heldActor.speed;
		this.heldActor.launch( ( this.heldActor.x - this.x ) * 2 * this.heldActor.speed / this.width, this.velocity >> 2, true );
		this.heldActor = null;
		Game.onGameEvent( 3, 1 );
	}

	final void update()
	{
		if ( this.heldActor != null ) //we have an Actor
		{
			// While held, velocityX holds the actor's offset from the paddle centre, not a speed;
			// the clamps keep x + offset ± radius inside the walls.
			if ( this.x + this.heldActor.velocityX + this.heldActor.radius >= 30464 ) //don't allow Actor to go through right wall
				this.heldActor.velocityX = 30464 - this.x - this.heldActor.radius - 256;
			if ( this.x + this.heldActor.velocityX - this.heldActor.radius < 2304 ) //don't allow Actor to go through left wall
				this.heldActor.velocityX = 2304 - this.x + this.heldActor.radius;
			this.heldActor.x = this.x + this.heldActor.velocityX;
			// Both branches put the actor's bottom one pixel (256) above y; sizes 2304 and 2305
			// only also pick an animation.
			if ( this.heldActor.size == 2304 || this.heldActor.size == 2305 )
			{
				if ( this.heldActor.size == 2304 )
					this.heldActor.animation.setAnimation( 2 );
				else
					this.heldActor.animation.setAnimation( 6 );
				this.heldActor.y = ( this.y - this.heldActor.radius ) - 256;
			}
			else
				this.heldActor.y = ( this.y - this.heldActor.radius ) - 256;
		}
		this.width = Game.paddleWidths[this.sizeIndex] << 8;
		// After 11 ticks a flash either drops from 2 to 1 or ends, and flags are reset to
		// pendingFlags.
		if ( this.flashState != 0 && ++this.flashTimer > 10 )
		{
			this.flashTimer = 0;
			if ( this.flashState == 2 && ( this.pendingFlags & 1 ) == 0 )
				this.flashState = 1;
			else
				this.flashState = 0;
			this.flags = this.pendingFlags;
		}
		this.x += this.velocity;
		if ( ( this.x - this.width / 2 ) < 2304 ) //KEEP SPRITE FROM LEFT WALL
		{
			this.x = 2304 + this.width / 2;
			this.resetVelocity( false );
		}
		if ( ( this.x + this.width / 2 ) > 30464 ) //KEEP SPRITE FROM RIGHT WALL
		{
			this.x = 30464 - this.width / 2;
			this.resetVelocity( true );
		}
		// Velocity does not persist without input: any tick with no keys down stops the paddle,
		// after the move above has used it.
		if ( Game.keysDown == 0 )
			this.velocity = 0;
		this.tickEffects(); //moves the bolts
	}

	private final void tickEffects()
	{
		//turns every ball towards the paddle, keeping its speed
		if ( magnetTimer == 10 )
			for ( int k = 0; k < Game.ballCount; k++ )
			{
				// Scales the vector toward paddleA by the ball's current speed, e.g. dx 300, dy
				// 400, distance 500, speed 1000 give velocity 600, 800.
				int dx = Game.paddleA.x - Game.balls[k].x;
				int dy = Game.paddleA.y - Game.balls[k].y;
				int distance = Game.isqrt( dx * dx + dy * dy );
				int ballSpeed = Game.isqrt( Game.balls[k].velocityX * Game.balls[k].velocityX + Game.balls[k].velocityY * Game.balls[k].velocityY );
				if ( distance == 0 )
					return;
				int newVelocityX = ( dx * ballSpeed ) / distance;
				int newVelocityY = ( dy * ballSpeed ) / distance;
				Game.balls[k].velocityX = newVelocityX;
				Game.balls[k].velocityY = newVelocityY;
			}

		// The pull runs on the update that sees 10, before this decrement, so it happens once per
		// magnet use.
		if ( magnetTimer > 0 )
			magnetTimer--;
		for ( int j = 0; j < 4; j++ )
		{
			//if the bolt is active, move it up and hit the tile in its path
			if ( leftBoltY[j] > 0 )
			{
				// Bolts rise 5 pixels (1280) per tick; columns are 10 pixels wide from x 2304,
				// rows 5 pixels high from y 3328. Example: x 12544, y 8448 give column 4, row 4.
				// Tile 4 is applied with false, any other positive tile with true, and either hit
				// frees the slot with -1.
				leftBoltY[j] -= 1280;
				int column = ( leftBoltX[j] - 2304 ) / 2560;
				int row = ( leftBoltY[j] - 3328 ) / 1280;
				byte tile = Game.currentLevel.tileAt( column, row );
				if ( tile > 0 && tile != 4 )
				{
					Game.currentLevel.applyTile( column, row, true, 0, false, false );
					leftBoltY[j] = -1;
				}
				else if ( tile > 0 && tile == 4 )
				{
					Game.currentLevel.applyTile( column, row, false, 0, false, false );
					leftBoltY[j] = -1;
				}
			}
			else
				leftBoltY[j] = -1;
			if ( rightBoltY[j] > 0 )
			{
				rightBoltY[j] -= 1280;
				int row = ( rightBoltY[j] - 3328 ) / 1280;
				int column = ( rightBoltX[j] - 2304 ) / 2560;
				byte tile = Game.currentLevel.tileAt( column, row );
				if ( tile > 0 && tile != 4 )
				{
					Game.currentLevel.applyTile( column, row, true, 0, false, false );
					rightBoltY[j] = -1;
				}
				else if ( tile > 0 && tile == 4 )
				{
					Game.currentLevel.applyTile( column, row, false, 0, false, false );
					rightBoltY[j] = -1;
				}
			}
			else
				rightBoltY[j] = -1;
		}
	}

	/**
	 * Draws each live bolt as three 6-pixel vertical lines, yellow in the centre with red on each
	 * side, only while bolt power is on and its pixel y exceeds 13.
	 */
	private final void drawFlashes( Graphics g )
	{
		if ( ( this.flags & 8 ) != 0 ) //bolt power active
			for ( int i = 0; i < 4; i++ )
			{
				//draw left bolt
				if ( leftBoltY[i] > 0 && ( leftBoltY[i] >> 8 ) > 13 )
				{
					g.setColor( 255, 255, 0 );
					g.drawLine( leftBoltX[i] >> 8, leftBoltY[i] >> 8, leftBoltX[i] >> 8, ( leftBoltY[i] >> 8 ) + 5 );
					g.setColor( 255, 0, 0 );
					g.drawLine( 1 + ( leftBoltX[i] >> 8 ), leftBoltY[i] >> 8, 1 + ( leftBoltX[i] >> 8 ), ( leftBoltY[i] >> 8 ) + 5 );
					g.drawLine( -1 + ( leftBoltX[i] >> 8 ), leftBoltY[i] >> 8, -1 + ( leftBoltX[i] >> 8 ), ( leftBoltY[i] >> 8 ) + 5 );
				}
				//draw right bolt
				if ( rightBoltY[i] > 0 && ( rightBoltY[i] >> 8 ) > 13 )
				{
					g.setColor( 255, 255, 0 );
					g.drawLine( rightBoltX[i] >> 8, rightBoltY[i] >> 8, rightBoltX[i] >> 8, ( rightBoltY[i] >> 8 ) + 5 );
					g.setColor( 255, 0, 0 );
					g.drawLine( 1 + ( rightBoltX[i] >> 8 ), rightBoltY[i] >> 8, 1 + ( rightBoltX[i] >> 8 ), ( rightBoltY[i] >> 8 ) + 5 );
					g.drawLine( -1 + ( rightBoltX[i] >> 8 ), rightBoltY[i] >> 8, -1 + ( rightBoltX[i] >> 8 ), ( rightBoltY[i] >> 8 ) + 5 );
				}
			}
	}

	/**
	 * Fires at most one bolt per call, into the first slot where both sides are idle, then
	 * returns. Bolts sit 6 pixels inside the left end or 7 inside the right; e.g. centre pixel 64
	 * and width 40 give ends 44 and 84 and bolts at 50 and 77. Only the side chosen by shootLeft
	 * gets a y, the right one 10 pixels lower.
	 */
	final void trySpawn()
	{
		if ( ( this.flags & 8 ) != 0 ) {
			for ( int k = 0; k < 4; k++ ) {
				if ( leftBoltY[k] == -1 && rightBoltY[k] == -1
						&& System.currentTimeMillis() - lastShotTime > 200L ) {
					Game.onGameEvent( 23, 1 );
					lastShotTime = System.currentTimeMillis();
					int i = ( this.x >> 8 ) - Game.paddleWidths[this.sizeIndex] / 2;
					int j = ( this.x >> 8 ) + Game.paddleWidths[this.sizeIndex] / 2;
					leftBoltX[k] = i + 6 << 8;
					rightBoltX[k] = j - 7 << 8;
					shootLeft = !shootLeft;
					leftBoltY[k] = -1;
					rightBoltY[k] = -1;

					if ( shootLeft )
						leftBoltY[k] = this.y - 6;
					else
						rightBoltY[k] = ( this.y - 6 ) + 2560;
					this.recoilStarted = true;
					this.recoil = -3;
					this.recoilStep = 1;
					return;
				}
			}
		}
		// The magnet starts only when idle, and not while catch power holds an actor on paddleA.
		if ( ( this.flags & /* 16 */ 0x10 ) != 0 && magnetTimer == 0 )
		{//magnet power: starts pulling the balls
			if ( ( this.flags & 2 ) != 0 //catch power
					&& Game.paddleA.heldActor != null //a ball is held
			)
				return;

			magnetTimer = 10;
		}
	}

	/**
	 * A bit already set is ignored; otherwise k joins flags and pendingFlags and a flash starts,
	 * in state 1 for values of 32 and up and state 2 below that.
	 */
	final void addFlag( int k )
	{//adds a chosen special power to the Sprite
		if ( ( k & this.flags ) != 0 )
			return;
		this.pendingFlags |= k;
		this.flags |= k;
		if ( k >= 32 )
			this.flashState = 1;
		else
			this.flashState = 2;
		this.flashTimer = 0;
	}

	/**
	 * flag selects the layout at the top of the screen: y rests at 3840 instead of 29184, ends use
	 * flips 2 and 3, and offsets change. Painting also advances blink and recoil, so each call
	 * changes state.
	 */
	final void paint( Graphics graphics, boolean flag )
	{
		int k = 0;
		int topColor;
		int middleColor;
		int bottomColor;
		if ( ( this.flags & 0x4000 ) != 0 ) //blinking: some frames are skipped
		{
			// A cycle of 104 counts: 0-11 hide 3 of every 6, 12-51 hide fully, 52-63 flicker
			// again, 64-103 always draw; it advances only in game state 5.
			if ( Game.gameState == 5 )
				this.blinkCounter++;
			if ( this.blinkCounter % 104 < 12 )
			{
				if ( this.blinkCounter % 6 < 3 )
					return;
			}
			else
			{
				if ( this.blinkCounter % 104 < 52 )
					return;
				if ( this.blinkCounter % 104 < 64 && this.blinkCounter % 6 < 3 )
					return;
			}
		}
		graphics.setColor( 0xFFFFFF );
		if ( this.recoilStarted )
		{
			this.recoilStarted = false;
			this.recoil += this.recoilStep;
			k = this.recoil << 8;
		}
		else if ( this.recoil != 0 )
		{
			this.recoil += this.recoilStep;
			k = this.recoil << 8;
		}
		// Without flag, states 50 and 51 leave y unchanged.
		if ( flag )
		{
			this.y = 3840 - k;
		}
		else if ( Game.gameState != 50 && Game.gameState != 51 )
		{
			this.y = 29184 - k;
		}
		this.drawFlashes( graphics );
		// The strip colours swap while y is off its resting row, as during recoil.
		if ( ( this.y != 29184 && ( this.y != 3840 || !flag ) ) )
		{
			topColor = 0x12FFFF;
			middleColor = 0x0444FF;
			bottomColor = 0x12FFFF;
		}
		else
		{
			topColor = 0x0444FF;
			middleColor = 0x12FFFF;
			bottomColor = 0x0444FF;
		}
		SpriteSheet.graphics = graphics;
		if ( this.sizeIndex >= 0 && this.sizeIndex < 5 )
		{
			SpriteSheet spritesheet = paddleSheet;
			SpriteSheet.activeFrame = 0;
			// j and l are the paddle's left and right pixel edges.
			int j = ( this.x >> 8 ) - Game.paddleWidths[this.sizeIndex] / 2;
			int l = ( this.x >> 8 ) + Game.paddleWidths[this.sizeIndex] / 2;
			int top = this.y >> 8;
			if ( flag )
				k = 5;
			else
				k = 0;
			graphics.setColor( topColor );
			graphics.drawLine( j + 5, top + k, l - 6, top + k );
			graphics.setColor( middleColor );
			graphics.drawLine( j + 5, top + 1 + k, l - 6, top + 1 + k );
			graphics.setColor( bottomColor );
			graphics.drawLine( j + 5, top + 2 + k, l - 6, top + 2 + k );
			int bodyOffset;
			if ( flag )
			{
				bodyOffset = 1;
			}
			else
			{
				bodyOffset = 2;
			}
			if ( this.sizeIndex != 0 )
			{
				// The body is tiled in 2-pixel steps between the 10-pixel ends: width 40 gives 10
				// + 1 tiles, from j+12 to j+32.
				int segments = ( Game.paddleWidths[this.sizeIndex] - 20 ) / 2;
				for ( int s = 0; s < segments + 1; s++ )
					spritesheet.drawFrame( 2, ( j + 10 + 2 ) + s * 2, top + bodyOffset, flag ? 2 : 0 );
				spritesheet.drawFrame( 1, j + 10, top + bodyOffset, flag ? 2 : 0 );
				spritesheet.drawFrame( 1, l - 10 - 1, top + bodyOffset, flag ? 2 : 0 );
			}
			int endOffsetX;
			int endOffsetY;
			if ( flag )
			{
				endOffsetX = 0;
				endOffsetY = 1;
			}
			else
			{
				endOffsetX = 0;
				endOffsetY = 0;
			}
			//draw the paddle ends
			spritesheet.drawFrame( 0, j + endOffsetX, top + endOffsetY, flag ? 2 : 0 );
			// The right end uses flip 1 (3 with flag), mirroring the left end.
			spritesheet.drawFrame( 0, l - 10 + endOffsetX, top + endOffsetY, flag ? 3 : 1 );
			int animOffsetY;
			if ( flag )
				animOffsetY = -3;
			else
				animOffsetY = 0;
			//moving right
			if ( this.velocity > 0 )
			{
				this.moveAnim.setAnimation( 0 );
				this.moveAnim.setPosition( j + 2 << 8, ( top + 4 + animOffsetY ) << 8 );
				this.moveAnim.draw( 0, 0, 1, true, false );
			}
			//moving left
			if ( this.velocity < 0 )
			{
				this.moveAnim.setAnimation( 0 );
				this.moveAnim.setPosition( l - 2 << 8, ( top + 4 + animOffsetY ) << 8 );
				this.moveAnim.draw( 0, 0, 0, true, false );
			}
			if ( ( this.flags & 2 ) != 0 ) //catch power
			{
				if ( this.catchTriggered )
				{
					this.catchAnim.restart = true;
					this.catchAnim.setAnimation( 1 );
					this.catchTriggered = false;
				}
				else
				{
					this.catchAnim.restart = false;
					this.catchAnim.setAnimation( 0 );
				}
				this.catchAnim.setPosition( ( j + endOffsetX ) << 8, ( top + animOffsetY ) << 8 );
				this.catchAnim.draw( 0, 0, 0, true, false );
				this.catchAnim.setPosition( ( l - 10 + endOffsetX ) << 8, ( top + animOffsetY ) << 8 );
				this.catchAnim.draw( 0, 0, 1, true, false );
				// In animation 2 from frame 3, only lines at and above the top are drawn, and only
				// for paddles at least 33 pixels wide; in other animations a three-colour strip
				// runs along the paddle.
				if ( this.catchAnim.currentAnimation == 2 )
				{
					if ( this.catchAnim.frame >= 3 )
					{
						if ( ( Game.paddleWidths[this.sizeIndex] - 30 ) / 3 > 0 )
						{
							graphics.setColor( -384457 );
							graphics.drawLine( j + 5, top - 1, l - 6, top - 1 );
							graphics.setColor( -384457 );
							graphics.drawLine( l + 5, top - 1, l - 6, top - 1 );
							graphics.setColor( -27036 );
							graphics.drawLine( j + 5, top, j + 5 - 5, top );
						}
					}
				}
				else
				{ //coloured strip along the paddle
					graphics.setColor( -384457 );
					graphics.drawLine( j + 5 + 4, top, l - 9 + 1, top );
					graphics.setColor( -27036 );
					graphics.drawLine( j + 5 + 4, top + 1, l - 9 + 1, top + 1 );
					graphics.setColor( -206081 );
					graphics.drawLine( j + 5 + 4, top + 2, l - 9 + 1, top + 2 );
				}
			}
			if ( ( this.flags & 8 ) != 0 ) //bolt power
			{
				if ( this.boltTriggered )
				{
					this.boltAnim.restart = true;
					this.boltAnim.setAnimation( 1 );
					this.boltTriggered = false;
				}
				else
				{
					this.boltAnim.restart = false;
					this.boltAnim.setAnimation( 0 );
				}
				this.boltAnim.setPosition( ( j + 3 ) << 8, ( top - 3 ) << 8 );
				this.boltAnim.draw( 0, 0, 0, true, false );
				this.boltAnim.setPosition( ( l - 10 + 1 ) << 8, ( top - 3 ) << 8 );
				this.boltAnim.draw( 0, 0, 1, true, false );
			}
		}
	}

	/**
	 * Bounds are in fixed point; the box spans from 1 pixel above y to 10 pixels below it.
	 */
	public final int getLeft()
	{
		return this.x - this.width / 2;
	}

	public final int getRight()
	{
		return this.x + this.width / 2;
	}

	public final int getTop()
	{
		return this.y - 256;
	}

	public final int getBottom()
	{
		return this.y + 2560;
	}
}
