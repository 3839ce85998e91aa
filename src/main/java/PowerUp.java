/**
 * A falling power-up of one type, drawn with its Animation (sequence = type). x, y is the top-left
 * corner in 1/256 pixel of a 10 x 5 pixel item.
 */
class PowerUp
{
	int			type;

	int			x;

	int			y;

	Animation	sprite;

	PowerUp( SpriteSheet sheet )
	{
		this.sprite = new Animation( sheet );
	}

	final boolean touches( Sprite paddle )
	{
		// 2560 and 1280 are the item's 10 x 5 pixels; edges that only meet do not count as
		// touching.
		return this.x < paddle.getRight() && this.x + 2560 > paddle.getLeft() && this.y + 1280 > paddle.getTop() && this.y < paddle.getBottom();
	}

	/**
	 * Falls one pixel, unless held, and draws.
	 */
	final void update( boolean held )
	{
		if ( !held )
			this.y += 256;
		this.sprite.setPosition( this.x, this.y );
		this.sprite.draw( 0, 0, 0, true, false );
	}
}
