/*
 * Keeps images and frame metadata taken from one static blob, dataIO, which loadResources fills
 * and Game.offsets slices. loadSprite turns one slice into one or more images and another into
 * per-frame tables, and drawFrame copies a frame's region to the static graphics. frameInfo holds
 * 4 bytes per frame: width, height, x anchor and y anchor, while frameX and frameY give the
 * frame's source position. measureText and drawText read the same table as a font, with one frame
 * per character from space upward. Frame selection and the target graphics are static, so callers
 * set SpriteSheet.graphics before drawing, and all sheets share one cursor.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet
{
	boolean		loaded		= false;

	int			index;

	public short[]	frameX;

	public short[]	frameY;

	Image		currentImage;

	Image[]		images;

	/**
	 * Which entry of images drawFrame uses; values past the end are clamped to the last image.
	 */
	int			currentFrame;

	byte[]		frameInfo;

	byte[]		frameSeq;

	/**
	 * Start positions in frameSeq, read by selectFrame.
	 */
	short[]		frameTable;

	boolean		singleImage;

	static Graphics	graphics;

	static int	frameBase;

	static int	cursorIndex;

	static int	tickCount;

	static int	activeFrame;

	static int	frameIndex;

	static int	spare;

	static byte[]	dataIO;

	/**
	 * Results of measureText, read by drawText for alignment.
	 */
	static int	textWidth;

	static int	textHeight;

	static int	textOffset;

	SpriteSheet()
	{
		// Clears the shared cursor, so creating any sheet also resets the frame another sheet
		// selected.
		this.resetCursor();
	}

	private final void resetCursor()
	{//resets the shared frame state
		activeFrame = 0;
		tickCount = 0;
		frameIndex = 0;
		frameBase = 0;
		cursorIndex = 0;
	}

	final int getFrameWidth()
	{
		// Width and height are read unsigned, so they range from 0 to 255.
		return ( this.singleImage ? this.frameInfo[0] : this.frameInfo[activeFrame * 4] ) & 0xff;
	}

	final int getFrameHeight()
	{
		return ( this.singleImage ? this.frameInfo[1] : this.frameInfo[activeFrame * 4 + 1] ) & 0xff;
	}

	/**
	 * frameTable[index + 1] plus off picks a 4-byte entry in frameSeq whose first byte is the
	 * frame; e.g. 3 and off 1 give frameIndex 16. Single-image sheets always use frame 0.
	 */
	final void selectFrame( int index, int off )
	{
		if ( !this.singleImage )
		{
			frameIndex = ( this.frameTable[index + 1] + off ) * 4;
			activeFrame = this.frameSeq[frameIndex];
		}
		else
		{
			frameIndex = 0;
			activeFrame = 0;
		}
	}

	final void drawFrame( int index, int x, int y, int flip )
	{
		// Any exception, such as a null image or null graphics, is caught and nothing is drawn.
		try
		{
			int x1, y1, offx, offy, w, h;
			activeFrame = index == -1 ? activeFrame : index;
			// Signed anchors are subtracted so that (x, y) marks the frame's anchor, not its
			// corner.
			x1 = x - this.frameInfo[activeFrame * 4 + 2];
			y1 = y - this.frameInfo[activeFrame * 4 + 3];
			offx = this.frameX[activeFrame];
			offy = this.frameY[activeFrame];
			w = this.frameInfo[activeFrame * 4] & 0xff;
			h = this.frameInfo[activeFrame * 4 + 1] & 0xff;
			int cr = currentFrame;

			if ( currentFrame > images.length - 1 )
			{
				cr = images.length - 1;
			}
			this.currentImage = this.images[cr];
			// Swaps 1 and 2 so that 1 means TRANS_MIRROR (2) and 2 means TRANS_MIRROR_ROT180 (1)
			// in javax.microedition.lcdui.game.Sprite; 3 passes on as TRANS_ROT180.
			switch ( flip )
			{
				case 1:
					flip = 2;
					break;

				case 2:
					flip = 1;
					break;

				default:
					break;
			}
			graphics.drawRegion( this.currentImage, offx, offy, w, h, flip, x1, y1, 0 );
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * index picks the image bytes from offsets[index] to offsets[index + 1]; setSize picks the
	 * metadata starting at offsets[setSize], or -1 to treat the whole image as one frame. Indexes
	 * in the switch build several image variants, and the rest build one image. Every step sits in
	 * an empty catch, so a failure leaves fields partly set.
	 */
	final void loadSprite( int index, int setSize )
	{
		int num = -1;
		System.gc();
		this.loaded = true;
		this.index = index;
		byte[] data2 = null;
		int data = 0;

		try {
			try {
				data = Game.offsets[index + 1] - Game.offsets[index];
				num = index;
				data2 = new byte[data];
				System.arraycopy( dataIO, Game.offsets[num], data2, 0, data );
			} catch ( Exception exception1 )
			{
			}
			try {
				switch ( index )
				{
					case 7:
						buildFrames( data2, 4, 41, 68, 5 );
						break;

					case 27:
						buildFrames( data2, 2, 41, 95, 14 );
						break;

					case 26:
						buildFrames( data2, 2, 41, 98, 15 );
						break;

					case 31:
						buildFrames( data2, 2, 41, 98, 15 );
						break;

					case 30:
						buildFrames( data2, 2, 41, 95, 14 );
						break;

					case 28:
						buildFrames( data2, 2, 41, 119, 22 );
						break;

					case 29:
						buildFrames( data2, 2, 41, 110, 19 );
						break;

					case 25:
						buildFrames( data2, 2, 41, 125, 24 );
						break;
						
					case 32:
						buildFrames( data2, 2, 41, 125, 24 );
						break; 
						
					case 22:
						buildFrames( data2, 2, 41, 101, 16 );
						break;
						
					case 33:
						buildFrames( data2, 1, 41, 89, 12 );
						break;

					case 9:
						buildFrames( data2, 1, 41, 68, 5 );
						break;						

					case 43:
						buildFrames( data2, 1, 41, 62, 3 );
						break;	

					case 44:
						buildFrames( data2, 1, 41, 65, 4 );
						break;	

					default:
						this.images = new Image[1];
						this.currentFrame = 0;
						this.images[this.currentFrame] = Image.createImage( data2, 0, data );
						break;
				}
			} catch ( Exception exception2 )
			{
			}
		}
		catch ( Exception exception )
		{
		}
		try
		{
			if ( setSize == -1 )
			{
				// the whole image is a single frame
				this.singleImage = true;
				this.frameInfo = new byte[4];
				this.frameInfo[0] = ( byte ) this.images[0].getWidth();
				this.frameInfo[1] = ( byte ) this.images[0].getHeight();
				this.frameInfo[3] = this.frameInfo[2] = 0;
				this.frameX = this.frameY = new short[1];
				this.frameX[0] = this.frameY[0] = 0;
				activeFrame = 0;
				return;
			}
			// Layout: a short count and then frameInfo, a short count and then frameTable (each
			// byte widened to short), a short count and then frameSeq, then 2 unsigned bytes per
			// frame for frameX and frameY.
			int k1 = Game.offsets[setSize];
			byte[] ai1 = new byte[2];
			System.arraycopy( dataIO, k1, ai1, 0, 2 );
			int l1 = ( short ) Game.readShort( ai1 );
			this.frameInfo = new byte[l1];
			System.arraycopy( dataIO, k1 += 2, this.frameInfo, 0, this.frameInfo.length );
			System.arraycopy( dataIO, k1 += this.frameInfo.length, ai1, 0, 2 );
			int i2 = ( short ) Game.readShort( ai1 );
			byte[] ai2 = new byte[i2];
			this.frameTable = new short[i2];
			System.arraycopy( dataIO, k1 += 2, ai2, 0, this.frameTable.length );
			for ( int j2 = 0; j2 < this.frameTable.length; j2++ )
				this.frameTable[j2] = ai2[j2];

			System.arraycopy( dataIO, k1 += this.frameTable.length, ai1, 0, 2 );
			int k2 = ( short ) Game.readShort( ai1 );
			this.frameSeq = new byte[k2];
			System.arraycopy( dataIO, k1 += 2, this.frameSeq, 0, this.frameSeq.length );
			this.frameX = new short[l1 / 4];
			this.frameY = new short[l1 / 4];
			byte[] ai3 = new byte[l1 / 2];
			System.arraycopy( dataIO, k1 += this.frameSeq.length, ai3, 0, ai3.length );
			int l2 = 0;
			for ( int i3 = 0; i3 < l1 / 4; i3++ )
			{
				this.frameX[i3] = ( short ) ( ( ( ai3[i3 * 2] & 0xff ) + l2 ) );
				this.frameY[i3] = ( short ) ( ai3[i3 * 2 + 1] & 0xff );
			}
		}
		catch ( Exception exception )
		{
		}
	}

	/**
	 * Builds frames + 1 images: images[0] from the bytes unchanged, images[i] from the (i-1)th
	 * variant.
	 */
	private void buildFrames( byte[] bytes, int frames, int a, int b, int size )
	{
		images = new Image[frames + 1];
		for ( int i = 0; i <= frames; i++ )
		{
			images[i] = makeFrame( bytes, frames, a, b, size, i - 1 );
		}
	}

	/**
	 * The copy omits the alternative blocks of skip bytes stored from offset b and writes block
	 * number frame over the skip bytes at offset a; frame -1 uses the input as is.
	 */
	private Image makeFrame( byte[] bytes, int frames, int a, int b, int size, int frame )
	{
		System.gc();
		try
		{

			int pos = 0;
			int skip = size * 3 + 4;
			byte[] bytes2 = new byte[bytes.length - skip * frames - 4];
			System.arraycopy( bytes, pos, bytes2, pos, a );
			pos += a + skip;
			System.arraycopy( bytes, pos, bytes2, pos, ( ( b - 8 ) - pos ) );
			pos = pos + ( ( b - 8 ) - pos );
			System.arraycopy( bytes, b + 4 + frames * skip, bytes2, pos, bytes.length - ( b + 4 + frames * skip ) );
			// frame -1 keeps the original data
			if ( frame > -1 )
			{
				System.arraycopy( bytes, b + frame * skip, bytes2, a, skip );
			}
			else
				bytes2 = bytes;

			return Image.createImage( bytes2, 0, bytes2.length );
		}
		catch ( Exception e )
		{
		}
		return null;
	}

	/**
	 * dataIO is sized by the last entry of Game.offsets, which must equal the resource length;
	 * readFully throws if the stream ends early, and the catch leaves dataIO partly filled.
	 */
	public static final void loadResources()
	{
		try
		{
			InputStream inputstream = Game.class.getResourceAsStream( "/file.c" );
			dataIO = new byte[Game.offsets[Game.offsets.length - 1]];
			new DataInputStream( inputstream ).readFully( dataIO );
			inputstream.close();
		}
		catch ( Exception ex )
		{
		}
	}

	/**
	 * Sums advances as drawText does: frame width minus x anchor plus the spacing in frameInfo[2],
	 * lowercase mapped to uppercase, character c using frame c - 32. A newline closes a line and
	 * adds a line height, and the spacing after the last character is removed.
	 */
	private final void measureText( String s )
	{
		textWidth = 0;
		textHeight = this.frameInfo[1];
		int k = 0;
		for ( int i = 0; i < s.length(); i++ )
		{
			int j = s.charAt( i );
			if ( j == 32 && !Game.drawingHud )
			{
				k += this.frameInfo[0] + this.frameInfo[2];
				continue;
			}

			if ( j == 10 )
			{
				if ( k > textWidth )
					textWidth = k;
				k = 0;
				textHeight += this.frameInfo[1];
				continue;
			}

			if ( j < 32 )
				continue;
			if ( j >= 97 && j <= 122 )
				j = ( j - 97 ) + 65;
			int l = ( j - 32 ) * 4;
			k += ( this.frameInfo[l] & 0xff ) - this.frameInfo[l + 2] + this.frameInfo[2];
		}

		if ( k > textWidth )
			textWidth = k;
		if ( textWidth > 0 )
			textWidth -= this.frameInfo[2];
	}

	final void drawText( Graphics g, String s, int i, int j, int k )
	{
		j -= this.frameInfo[3];
		// k is an anchor mask: 8 right-aligns, 1 centres across, 0x20 bottom-aligns, 2 centres
		// vertically, matching the lcdui Graphics anchor values; measuring happens only when one
		// of these bits is set.
		if ( ( k & 0x2b ) != 0 )
		{
			this.measureText( s );
			if ( ( k & 8 ) != 0 )
				i -= textWidth;
			else if ( ( k & 1 ) != 0 )
				i -= textWidth / 2;
			if ( ( k & 0x20 ) != 0 )
				j -= textHeight;
			else if ( ( k & 2 ) != 0 )
				j -= textHeight / 2;
		}
		// In HUD mode the start moves right by the string length and each advance is one pixel
		// shorter, which cancels out overall.
		if ( Game.drawingHud )
			i += 1 * s.length();
		int i1 = i;
		int j1 = j;
		for ( int k1 = 0; k1 < s.length(); k1++ )
		{
			int l = s.charAt( k1 );
			// Spaces are skipped without a glyph only outside HUD and saving modes; otherwise
			// frame 0 is drawn.
			if ( l == 32 && !Game.drawingHud && !Game.isSaving )
			{
				i1 += this.frameInfo[0] + this.frameInfo[2];
				continue;
			}

			if ( l == 10 )
			{
				i1 = i;
				j1 += this.frameInfo[1];
				continue;
			}

			if ( l < 32 )
				continue;
			if ( l >= 97 && l <= 122 )
				l = ( l - 97 ) + 65;
			l -= 32;
			this.drawFrame( l, i1, j1, 0 );
			int i1a = l * 4;
			int l1 = ( this.frameInfo[i1a] & 0xff ) - this.frameInfo[i1a + 2] + this.frameInfo[2];
			if ( Game.drawingHud || Game.isSaving )
				l1--;
			i1 += l1;
		}

	}

}
