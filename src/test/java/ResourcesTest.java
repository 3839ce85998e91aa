/*
 * Checks that sprite sheets decode into the image variants and frame counts the game indexes, and
 * that every level loads inside the board. The @BeforeClass step runs GameRunner.stopPainting once
 * before any test. The sheet helper loads one SpriteSheet and checks its variants and its frame
 * records. The sequences helper then checks that the sheet's sequence records point at frames it
 * holds. The level test loads each level index below Game.levelCount and checks bounds, overlay
 * values and a row rule.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every sheet the code loads decodes with the frames its callers index; every level loads. */
public class ResourcesTest
{
	@BeforeClass
	public static void loadTheGame() throws Exception
	{
		GameRunner.stopPainting();
	}

	/**
	 * Each frame owns four frameInfo entries. The first entry is read unsigned, and added to the
	 * frame's x it must not pass the first variant's width.
	 */
	private static SpriteSheet sheet( int image, int block, int images, int frames )
	{
		SpriteSheet s = new SpriteSheet();
		s.loadSprite( image, block );
		assertEquals( "images of " + image, images, s.images.length );
		for ( int i = 0; i < images; i++ )
			assertNotNull( "image " + image + " variant " + i, s.images[i] );
		// For example, 59 frames must give 236 entries.
		assertEquals( "frames of " + block, frames * 4, s.frameInfo.length );
		for ( int f = 0; f < frames; f++ )
			assertTrue( s.frameX[f] + ( s.frameInfo[f * 4] & 0xff ) <= s.images[0].getWidth() );
		return s;
	}

	// a sequence's records name frames the sheet holds
	private static void sequences( SpriteSheet s, int count )
	{
		assertEquals( count, s.frameTable[0] );
		// Only the first entry of each four-entry record is checked, and it must name a frame.
		// With 23 frames (92 entries), index 22 passes (88 < 92) and index 23 fails.
		for ( int i = 0; i < s.frameSeq.length; i += 4 )
			assertTrue( s.frameSeq[i] * 4 < s.frameInfo.length );
	}

	@Test
	public void everySheetDecodesWithTheFramesItsCallersIndex()
	{
		sheet( 22, 72, 3, 59 );
		sheet( 33, 73, 2, 59 );
		sheet( 43, 74, 2, 12 );
		sheet( 7, 52, 5, 4 );
		sheet( 40, 53, 1, 3 );
		sequences( sheet( 15, 56, 1, 23 ), 23 );
		sheet( 16, 57, 1, 3 );
		sequences( sheet( 17, 58, 1, 2 ), 3 );
		sequences( sheet( 18, 59, 1, 1 ), 1 );
		sequences( sheet( 19, 60, 1, 2 ), 7 );
		sequences( sheet( 20, 61, 1, 14 ), 14 );
		sequences( sheet( 21, 62, 1, 1 ), 1 );
		sequences( sheet( 23, 69, 1, 1 ), 1 );
		sequences( sheet( 41, 75, 1, 1 ), 2 );
		// Images 46 to 50 pair with blocks 76 to 80, ten frames each.
		for ( int g = 0; g < 5; g++ )
			sheet( 46 + g, 76 + g, 1, 10 );
		// These images load with block -1 and must report singleImage. Image 9 expects two
		// variants, images 25 and up expect three, and the rest one, so 24 gives 1 and 25 gives 3.
		int[] alone = { 0, 1, 2, 3, 4, 5, 9, 10, 11, 12, 13, 14, 24, 25, 26, 27, 28, 29, 30, 31, 32 };
		for ( int i = 0; i < alone.length; i++ )
			assertTrue( sheet( alone[i], -1, alone[i] == 9 ? 2 : alone[i] >= 25 ? 3 : 1, 1 ).singleImage );
	}

	@Test
	public void everyLevelLoadsOntoTheBoard()
	{
		for ( int n = 0; n < Game.levelCount; n++ )
		{
			LevelMap map = new LevelMap();
			map.loadLevel( n );
			assertNotNull( "level " + n, map.tiles );
			// Holds for each level: the board spans at most 11 columns and 20 rows from its
			// origin.
			assertTrue( LevelMap.originX + LevelMap.width <= 11 );
			assertTrue( LevelMap.originY + LevelMap.height <= 20 );
			assertTrue( LevelMap.tileCount > 0 );
			for ( int y = 0; y < LevelMap.height; y++ )
			{
				// 28 and 29 never break: only the sweep of a 24 in their row clears them
				boolean unbreakable = false, sweep = false;
				for ( int x = 0; x < LevelMap.width; x++ )
				{
					int o = map.overlay[x][y];
					// Accepts any value up to 14 (negatives included), 20, 21, or 29 to 83.
					assertTrue( "overlay " + o + " in level " + n, o <= 14 || o == 20 || o == 21 || o >= 29 && o <= 83 );
					unbreakable |= map.tiles[x][y] == 28 || map.tiles[x][y] == 29;
					sweep |= map.tiles[x][y] == 24;
				}
				// A row holding a 28 or 29 must also hold a 24.
				assertTrue( "level " + n + " row " + y, sweep || !unbreakable );
			}
		}
	}
}
