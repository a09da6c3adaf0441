/*
 * Loads a packed bitmap font or sprite set from a byte array, decodes its palette-indexed glyph
 * pixels into images, and draws and measures text and animation frames with them. loadFontData or
 * loadPaletteData fills the glyph, part and frame tables: glyphs are leaves, parts place glyphs or
 * other parts at offsets with a flip transform, and frames place parts. drawTextBytes and
 * measureLines map each text byte through charMap to a part id and walk that part's entries, while
 * drawGlyph decodes glyphs on demand into imageCache, indexed by the current palette. Many working
 * values live in static fields, so calls on any instance share them, and rangeStart and rangeEnd
 * narrow the next text calls to a slice.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The static fields below, including the text range, line widths, bounds and pixel buffers, are
 * shared by every instance, so measuring or drawing with one renderer overwrites results another
 * has just produced.
 */
public final class TextRenderer
{
	/**
	 * Extra vertical pixels between lines; each line break advances by leading plus the height of
	 * glyph 0. updateLeading sets it to half that height.
	 */
	public int leading = 0;

	/**
	 * A non-negative value makes measureLines and drawTextBytes start at this byte index instead
	 * of 0, and rangeEnd likewise replaces the array length as the exclusive end. drawTextRange
	 * and findLineEnd set both and put them back to -1.
	 */
	public static int rangeStart = -1;
	public static int rangeEnd = -1;

	/**
	 * Chooses bilinear filtering over nearest-neighbour sampling in scaleGlyph.
	 */
	public static boolean smoothScaling;

	/**
	 * Palette that was active when drawTextBytes started; its control code 255 and its final step
	 * both return to it.
	 */
	public int savedPalette;

	/**
	 * Per-glyph tables indexed by glyph id. The source x and y are single unsigned bytes into the
	 * sprite sheet and only loadFontData fills them; decodeScaledGlyph may replace a width and
	 * height with scaled values.
	 */
	public int     glyphCount;
	public byte[]  glyphSrcX;
	public byte[]  glyphSrcY;
	public short[] glyphWidths;
	public short[] glyphHeights;

	/**
	 * Part tables indexed by part id: partCounts gives the number of four-byte entries and
	 * partStarts the first entry index in partEntries. Each entry holds a target id, signed x and
	 * y offsets, and a flag byte whose bit 16 makes the target a nested part and whose low four
	 * bits are XORed into the transform.
	 */
	public byte[]  partCounts;
	public short[] partStarts;
	public byte[]  partExtra;
	/**
	 * Entry 0's x byte doubles as the extra advance after each character and its y byte as an
	 * upward shift for text, so setSpacing and the text methods read partEntries[1] and
	 * partEntries[2].
	 */
	public byte[]  partEntries;

	/**
	 * Frame tables: frameCounts and frameStarts index five-byte records in frameRecords, each
	 * holding a part id, a flag byte read by getFrameFlags, signed x and y offsets and a transform
	 * in the low four bits.
	 */
	public byte[]  frameCounts;
	public short[] frameStarts;
	public byte[]  frameRecords;

	/**
	 * Format flags from the header. Bit 0x1000000 marks palette-indexed pixel data that drawGlyph
	 * decodes; the exact value 65795 selects drawing from a sprite sheet instead.
	 */
	public int     	flags;
	/**
	 * ARGB colour tables, one row per palette with paletteSize entries; currentPalette picks the
	 * row used for decoding and caching.
	 */
	public int[][]	palettes;
	public int		paletteCount;
	public int		paletteSize;
	private int		currentPalette;
	/**
	 * Set once any palette colour is not fully opaque; drawGlyph passes it as the processAlpha
	 * argument of createRGBImage.
	 */
	public boolean	hasAlpha;
	/**
	 * Identifies how each glyph's bytes in pixelStream are packed; decodeGlyph and
	 * decodeScaledGlyph branch on it.
	 */
	public short	compression;

	/**
	 * Used only with compression 25840: the low indexShift bits of a byte are a palette index
	 * selected by indexMask, and the higher bits a run length.
	 */
	public int     indexMask;
	public int     indexShift;
	/**
	 * All glyphs' compressed pixel bytes back to back; streamOffsets[g] & 0xFFFF is where glyph g
	 * starts, so offsets up to 65535 are usable.
	 */
	public byte[]  pixelStream;
	public short[] streamOffsets;

	/**
	 * Decoded glyph images indexed [palette][glyph], with rows created lazily. sheets holds whole
	 * sprite sheet images for the 65795 path.
	 */
	public Image[][] imageCache;
	public Image[]   sheets;

	/**
	 * Indexed by transform & 7. Bit 0 mirrors horizontally and bit 1 vertically, matching the offset
	 * flips in drawPart. The values are the Sprite TRANS_* constants that drawRegion takes: index
	 * 1 gives 2 (TRANS_MIRROR), index 3 gives 3 (TRANS_ROT180) and index 4 gives 5 (TRANS_ROT90).
	 */
	public static final int[]	transforms	= new int[]
											{
												Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
												Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270
											};

	/**
	 * Shared scratch box as minX, minY, maxX, maxY; computeBounds writes it and measureWidth and
	 * measureHeight read it back, so its contents last only until the next measurement.
	 */
	public static int[]		bounds		= new int[]
											{
												0, 0, 0, 0
											};

	/**
	 * Sets the extra advance added after every character and space; the text methods subtract it
	 * once at each line end. partEntries must already be loaded.
	 */
	public final void setSpacing( int s )
	{
		partEntries[ 1 ] = (byte) s;
	}

	/**
	 * Parses the sprite-sheet layout: bytes 2 to 5 hold the flags and 6 to 7 the glyph count, all
	 * multi-byte values little-endian, followed by four bytes per glyph, then the entry, part and
	 * frame tables, each preceded by a 16-bit count. Any exception, such as from a truncated
	 * array, is swallowed, leaving the fields read so far in place.
	 */
	public final void loadFontData( byte[] data )
	{
		try
		{
			// Bytes 0 and 1 are not read; the glyph table starts right after the eight-byte
			// header.
			int pos = 8;
			flags = ( data[ 2 ] & 0xFF ) + ( ( data[ 3 ] & 0xFF ) << 8 ) + ( ( data[ 4 ] & 0xFF ) << 16 ) + ( ( data[ 5 ] & 0xFF ) << 24 );
			glyphCount = ( data[ 6 ] & 0xFF ) + ( ( data[ 7 ] & 0xFF ) << 8 );
			if ( glyphCount > 0 )
			{
				glyphSrcX = new byte[ glyphCount ];
				glyphSrcY = new byte[ glyphCount ];
				glyphWidths = new short[ glyphCount ];
				glyphHeights = new short[ glyphCount ];
				for ( int i = 0; i < glyphCount; i++ )
				{
					glyphSrcX[ i ] = data[ pos++ ];
					glyphSrcY[ i ] = data[ pos++ ];
					// Sizes are read unsigned, so a byte of 200 gives 200 rather than -56.
					glyphWidths[ i ] = (short) ( data[ pos++ ] & 0xFF );
					glyphHeights[ i ] = (short) ( data[ pos++ ] & 0xFF );
				}
			}
			final int entryCount = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
			if ( entryCount > 0 )
			{
				partEntries = new byte[ entryCount << 2 ];
				System.arraycopy( data, pos, partEntries, 0, partEntries.length );
				pos += partEntries.length;
			}
			final int partCount = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
			if ( partCount > 0 )
			{
				partCounts = new byte[ partCount ];
				partStarts = new short[ partCount ];
				for ( int i = 0; i < partCount; i++ )
				{
					partCounts[ i ] = data[ pos++ ];
					// The byte after each count is skipped; the start index is the following
					// 16-bit value.
					pos++;
					partStarts[ i ] = (short) ( ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) );
				}
				// The four bytes per part that follow the part table are copied as they are into
				// partExtra.
				final int extraSize = partCount << 2;
				partExtra = new byte[ extraSize ];
				for ( int i = 0; i < extraSize; i++ )
				{
					partExtra[ i ] = data[ pos++ ];
				}
			}
			final int recordCount = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
			if ( recordCount > 0 )
			{
				frameRecords = new byte[ recordCount * 5 ];
				System.arraycopy( data, pos, frameRecords, 0, frameRecords.length );
				pos += frameRecords.length;
			}
			final int frameCount = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
			if ( frameCount > 0 )
			{
				frameCounts = new byte[ frameCount ];
				frameStarts = new short[ frameCount ];
				for ( int i = 0; i < frameCount; i++ )
				{
					frameCounts[ i ] = data[ pos++ ];
					pos++;
					frameStarts[ i ] = (short) ( ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) );
				}
			}
			System.gc();
		}
		catch ( Exception e )
		{
		}
	}

	public final void setImage( Image img )
	{
		sheets = new Image[ 1 ];
		sheets[ 0 ] = img;
	}

	/**
	 * Parses the same tables as loadFontData starting at pos, but skips two leading bytes, stores
	 * no sheet coordinates per glyph and skips the four extra bytes per part. When flag 0x1000000
	 * is set it then reads the palettes, the compression code and the per-glyph pixel streams.
	 * Exceptions are swallowed, so a truncated array leaves a partly filled renderer.
	 */
	public final void loadPaletteData( byte[] data, int pos )
	{
		try
		{
			System.gc();
			pos++;
			pos++;
			flags = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) + ( ( data[ pos++ ] & 0xFF ) << 16 ) + ( ( data[ pos++ ] & 0xFF ) << 24 );
			glyphCount = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
			if ( glyphCount > 0 )
			{
				glyphWidths = new short[ glyphCount ];
				glyphHeights = new short[ glyphCount ];
				for ( int i = 0; i < glyphCount; i++ )
				{
					// Bit 0x10: glyph sizes are stored as 16-bit values
					if ( ( flags & 0x10 ) != 0 )
					{
						glyphWidths[ i ] = (short) ( ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) );
						glyphHeights[ i ] = (short) ( ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) );
					}
					else
					{
						glyphWidths[ i ] = (short) ( data[ pos++ ] & 0xFF );
						glyphHeights[ i ] = (short) ( data[ pos++ ] & 0xFF );
					}
				}
			}
			final int entryCount = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
			if ( entryCount > 0 )
			{
				partEntries = new byte[ entryCount << 2 ];
				System.arraycopy( data, pos, partEntries, 0, partEntries.length );
				pos += partEntries.length;
			}
			final int partCount = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
			if ( partCount > 0 )
			{
				partCounts = new byte[ partCount ];
				partStarts = new short[ partCount ];
				for ( int i = 0; i < partCount; i++ )
				{
					partCounts[ i ] = data[ pos++ ];
					pos++;
					partStarts[ i ] = (short) ( ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) );
				}
				pos += partCount << 2;
			}
			final int recordCount = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
			if ( recordCount > 0 )
			{
				frameRecords = new byte[ recordCount * 5 ];
				System.arraycopy( data, pos, frameRecords, 0, frameRecords.length );
				pos += frameRecords.length;
			}
			int frameCount = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
			if ( frameCount > 0 )
			{
				frameCounts = new byte[ frameCount ];
				frameStarts = new short[ frameCount ];
				for ( int i = 0; i < frameCount; i++ )
				{
					frameCounts[ i ] = data[ pos++ ];
					pos++;
					frameStarts[ i ] = (short) ( ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) );
				}
			}
			// Without glyphs there are no palettes or pixels to read, so the remaining bytes are
			// ignored.
			if ( glyphCount <= 0 )
			{
				System.gc();
				return;
			}
			if ( ( flags & 0x1000000 ) != 0 )
			{
				short format = (short) ( ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) );
				paletteCount = data[ pos++ ] & 0xFF;
				paletteSize = data[ pos++ ] & 0xFF;
				// A stored size of 0 stands for 256 entries, which one byte cannot hold.
				if ( paletteSize == 0 )
				{
					paletteSize = 256;
				}
				// Sixteen palette rows are allocated whatever paletteCount is; rows past
				// paletteCount stay null, and decodeGlyph returns null while such a palette is
				// current.
				palettes = new int[ 16 ][];
				for ( int p = 0; p < paletteCount; p++ )
				{
					palettes[ p ] = new int[ paletteSize ];
					if ( format == -30584 )
					{
						// 32-bit ARGB entries
						for ( int i = 0; i < paletteSize; i++ )
						{
							// Colours are little-endian, so the fourth byte read becomes the
							// alpha.
							int color = ( ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) + ( ( data[ pos++ ] & 0xFF ) << 16 )
								+ ( ( data[ pos++ ] & 0xFF ) << 24 ) );
							if ( ( color & -16777216 ) != -16777216 )
							{
								hasAlpha = true;
							}
							palettes[ p ][ i ] = color;
						}
					}
					else if ( format == 17476 )
					{
						// 16-bit ARGB 4444 entries
						for ( int i = 0; i < paletteSize; i++ )
						{
							int value = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
							if ( ( value & 61440 ) != 61440 )
							{
								hasAlpha = true;
							}
							// Each 4-bit channel is copied into both nibbles of its 8-bit channel,
							// so 0xF becomes 0xFF and 0x0 stays 0: for example 0x8F40 expands to
							// alpha 0x88, red 0xFF, green 0x44 and blue 0x00.
							palettes[ p ][ i ] = ( ( value & 61440 ) << 16 ) | ( ( value & 61440 ) << 12 ) | ( ( value & 0xF00 ) << 12 ) | ( ( value & 0xF00 ) << 8 )
								| ( ( value & 240 ) << 8 ) | ( ( value & 240 ) << 4 ) | ( ( value & 15 ) << 4 ) | ( value & 15 );
						}
					}
					else if ( format == 21781 )
					{
						// 16-bit ARGB 1555 entries
						for ( int i = 0; i < paletteSize; i++ )
						{
							int value = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
							int alpha = -16777216;
							if ( ( value & 32768 ) != 32768 )
							{
								alpha = 0;
								hasAlpha = true;
							}
							// Bit 15 gives full or zero alpha; each 5-bit channel is shifted to
							// the top of its byte, leaving the low three bits zero, so a channel
							// of 31 becomes 248.
							palettes[ p ][ i ] = alpha | ( ( value & 31744 ) << 9 ) | ( ( value & 992 ) << 6 ) | ( ( value & 31 ) << 3 );
						}
					}
					else if ( format == 25861 )
					{
						// 16-bit RGB 565 entries, magenta is transparent
						for ( int i = 0; i < paletteSize; i++ )
						{
							int value = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
							int alpha = -16777216;
							if ( value == 63519 )
							{
								alpha = 0;
								hasAlpha = true;
							}
							// Red and blue move to the top 5 bits and green to the top 6 bits of
							// their bytes; only the one exact value tested above is transparent.
							palettes[ p ][ i ] = alpha | ( ( value & 63488 ) << 8 ) | ( ( value & 2016 ) << 5 ) | ( ( value & 31 ) << 3 );
						}
					}
				}
				compression = (short) ( ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 ) );
				if ( compression == 25840 )
				{
					// Counts the bits needed for the largest index: paletteSize 16 leaves
					// remaining 15, which takes four shifts, so indexShift is 4 and indexMask 15.
					// With 256 entries the shift is 8, so every byte is a single pixel.
					int remaining = paletteSize - 1;
					indexMask = 1;
					indexShift = 0;
					while ( remaining != 0 )
					{
						remaining >>= 1;
						indexMask <<= 1;
						indexShift++;
					}
					indexMask--;
				}
				// Each glyph's data is a 16-bit length followed by that many bytes. The first pass
				// only sums lengths into offsets so pixelStream can be allocated once at its final
				// size; the second pass copies the bytes.
				if ( glyphCount > 0 )
				{
					streamOffsets = new short[ glyphCount ];
					int total = 0;
					int scan = pos;
					for ( int i = 0; i < glyphCount; i++ )
					{
						int length = ( data[ scan++ ] & 0xFF ) + ( ( data[ scan++ ] & 0xFF ) << 8 );
						streamOffsets[ i ] = (short) total;
						scan += length;
						total += length;
					}
					pixelStream = new byte[ total ];
					for ( int i = 0; i < glyphCount; i++ )
					{
						int length = ( data[ pos++ ] & 0xFF ) + ( ( data[ pos++ ] & 0xFF ) << 8 );
						System.arraycopy( data, pos, pixelStream, streamOffsets[ i ] & 0xFFFF, length );
						pos += length;
					}
				}
			}
			System.gc();
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Fills imageCache[palette][firstGlyph..lastGlyph] inclusive, where lastGlyph -1 means the last
	 * glyph. With sourcePalette >= 0, the Image references from that palette's row are shared and
	 * that row must exist. The outer array is sized by paletteCount at first use.
	 */
	public final void cacheImages(int palette, int firstGlyph, int lastGlyph, int sourcePalette)
	{
		if ( glyphCount == 0 )
		{
			return;
		}
		if ( lastGlyph == -1 )
		{
			lastGlyph = glyphCount - 1;
		}
		if ( imageCache == null )
		{
			// The palette dimension is fixed here from paletteCount, so loadPaletteData must have
			// set it before the first call.
			imageCache = new Image[ paletteCount ][];
		}
		// Only palette-indexed data is cached; otherwise the call does nothing but request garbage
		// collection.
		if ( ( flags & 0x1000000 ) != 0 )
		{
			if ( imageCache[ palette ] == null )
			{
				imageCache[ palette ] = new Image[ glyphCount ];
			}
			if ( sourcePalette >= 0 )
			{
				for ( int i = firstGlyph; i <= lastGlyph; i++ )
				{
					imageCache[ palette ][ i ] = imageCache[ sourcePalette ][ i ];
				}
			}
			else
			{
				// decodeGlyph reads palettes[currentPalette], so `palette` is selected for the loop
				// and then restored.
				int previousPalette = currentPalette;
				currentPalette = palette;
				System.gc();
				for ( int i = firstGlyph; i <= lastGlyph; i++ )
				{
					short width = glyphWidths[ i ];
					short height = glyphHeights[ i ];
					if ( width > 0 && height > 0 )
					{
						// In mode 2 a mutable image of the scaled size is created first;
						// decodeScaledGlyph draws into it through its Graphics and returns null,
						// so this image is the one kept.
						if ( fontMode == 2 )
						{
							imageCache[ palette ][ i ] = Image.createImage( scaleX( width ), scaleY( height ) );
						}
						int[] pixels = decodeGlyph( i, 0 );
						if ( fontMode != 0 )
						{
							// A scaled decode has replaced the stored size with the scaled one,
							// which is the size the pixel array holds.
							width = glyphWidths[ i ];
							height = glyphHeights[ i ];
						}
						if ( pixels != null )
						{
							// Passes true for processAlpha here, whereas drawGlyph passes
							// hasAlpha.
							imageCache[ palette ][ i ] = Image.createRGBImage( pixels, width, height, true );
						}
					}
				}
				System.gc();
				currentPalette = previousPalette;
			}
		}
		System.gc();
	}

	/**
	 * Drops the compressed pixels. Afterwards decodeGlyph returns null, so only glyphs already in
	 * imageCache can still be drawn.
	 */
	public final void release()
	{
		pixelStream = null;
		streamOffsets = null;
		System.gc();
	}

	public final int getFrameFlags( int frame, int sub )
	{
		return frameRecords[ ( frameStarts[ frame ] + sub ) * 5 + 1 ] & 0xFF;
	}

	public final int getFrameCount( int frame )
	{
		return frameCounts[ frame ] & 0xFF;
	}

	public final int getGlyphWidth( int glyph )
	{
		return glyphWidths[ glyph ];
	}

	public final int getGlyphHeight( int glyph )
	{
		return glyphHeights[ glyph ];
	}

	/**
	 * The argument is used as a part id. The result is the width of a box that also contains the
	 * origin, because computeBounds grows its box from 0,0.
	 */
	public final int measureWidth( int glyph )
	{
		computeBounds( bounds, glyph, 0, 0, 0, 0, 0 );
		return Math.abs( bounds[ 2 ] - bounds[ 0 ] );
	}

	public final int measureHeight( int glyph )
	{
		computeBounds( bounds, glyph, 0, 0, 0, 0, 0 );
		return Math.abs( bounds[ 3 ] - bounds[ 1 ] );
	}

	public final int getPartX( int partId, int sub )
	{
		// Operator precedence makes this (partStarts[partId] + sub) << 2, i.e. four bytes per
		// entry: part start 3 and sub 2 give index 20.
		int index = partStarts[ partId ] + sub << 2;
		// Offsets are signed bytes, so they range from -128 to 127 pixels.
		return partEntries[ index + 1 ];
	}

	public final int getPartY( int partId, int sub )
	{
		int index = partStarts[ partId ] + sub << 2;
		return partEntries[ index + 2 ];
	}

	public final int getPartWidth( int partId, int sub )
	{
		int index = partStarts[ partId ] + sub << 2;
		int glyph = partEntries[ index ] & 0xFF;
		return glyphWidths[ glyph ];
	}

	public final int getPartHeight( int partId, int sub )
	{
		int index = partStarts[ partId ] + sub << 2;
		int glyph = partEntries[ index ] & 0xFF;
		return glyphHeights[ glyph ];
	}

	/**
	 * Writes into bounds the box of all entries of a part, then positions it at x, y. A nested
	 * part is measured recursively at its own offset with no transform, reusing the same array,
	 * and each entry's box is merged right after it is written.
	 */
	public final void computeBounds( int[] bounds, int partId, int x, int y, int transform, int offsetX, int offsetY )
	{
		int minX = 0;
		int minY = 0;
		int width = 0;
		int height = 0;
		int count = partCounts[ partId ] & 0xFF;
		for ( int i = 0; i < count; i++ )
		{
			int entry = partStarts[ partId ] + i << 2;
			int entryFlags = partEntries[ entry + 3 ] & 0xFF;
			int child = partEntries[ entry ] & 0xFF;
			if ( ( entryFlags & 16 ) != 0 )
			{
				computeBounds( bounds, child, getPartX( partId, i ), getPartY( partId, i ), 0, 0, 0 );
			}
			else
			{
				computeGlyphBounds( bounds, partId, i, x, y, transform, offsetX, offsetY );
			}
			// Merging keeps minX and width as the origin and extent: after a first entry spanning
			// -2 to 3, minX is -2 and width 5.
			if ( bounds[ 0 ] < minX )
			{
				width += minX - bounds[ 0 ];
				minX = bounds[ 0 ];
			}
			if ( bounds[ 1 ] < minY )
			{
				height += minY - bounds[ 1 ];
				minY = bounds[ 1 ];
			}
			if ( bounds[ 2 ] > minX + width )
			{
				width = bounds[ 2 ] - minX;
			}
			if ( bounds[ 3 ] > minY + height )
			{
				height = bounds[ 3 ] - minY;
			}
		}
		// Mirroring reflects the box about x: a box from -2 to 6 at x 10 lands at 8 to 16
		// unmirrored and at 4 to 12 when bit 0 is set. offsetX and offsetY are subtracted in both
		// cases.
		int shiftX;
		if ( ( transform & 1 ) != 0 )
		{
			shiftX = offsetX + ( minX + width );
		}
		else
		{
			shiftX = offsetX - minX;
		}
		int shiftY;
		if ( ( transform & 2 ) != 0 )
		{
			shiftY = offsetY + ( minY + height );
		}
		else
		{
			shiftY = offsetY - minY;
		}
		bounds[ 0 ] = x - shiftX;
		bounds[ 1 ] = y - shiftY;
		bounds[ 2 ] = bounds[ 0 ] + width;
		bounds[ 3 ] = bounds[ 1 ] + height;
	}

	/**
	 * Gives the entry's box relative to the part origin from its offset and its target glyph's
	 * size; x, y, transform and the offsets are not applied here, because computeBounds applies
	 * them to the whole part.
	 */
	public final void computeGlyphBounds( int[] bounds, int partId, int index, int x, int y, int transform, int offsetX, int offsetY )
	{
		bounds[ 0 ] = getPartX( partId, index );
		bounds[ 1 ] = getPartY( partId, index );
		bounds[ 2 ] = bounds[ 0 ] + getPartWidth( partId, index );
		bounds[ 3 ] = bounds[ 1 ] + getPartHeight( partId, index );
	}

	/**
	 * Draws one record of a frame: the record's offsets are negated on the flipped axes, and its
	 * low four transform bits are XORed into transform, since & binds tighter than ^.
	 */
	public final void drawFrame( Graphics g, int frame, int sub, int x, int y, int transform )
	{
		int record = ( frameStarts[ frame ] + sub ) * 5;
		int partId = frameRecords[ record ] & 0xFF;
		int drawX;
		if ( ( transform & 1 ) != 0 )
		{
			drawX = x - frameRecords[ record + 2 ];
		}
		else
		{
			drawX = x + frameRecords[ record + 2 ];
		}
		int drawY;
		if ( ( transform & 2 ) != 0 )
		{
			drawY = y - frameRecords[ record + 3 ];
		}
		else
		{
			drawY = y + frameRecords[ record + 3 ];
		}
		drawParts( g, partId, drawX, drawY, transform ^ frameRecords[ record + 4 ] & 15 );
	}

	/**
	 * Draws the part's entries in stored order, so later entries paint over earlier ones.
	 */
	public final void drawParts( Graphics g, int partId, int x, int y, int transform )
	{
		int count = partCounts[ partId ] & 0xFF;
		for ( int i = 0; i < count; i++ )
		{
			drawPart( g, partId, i, x, y, transform );
		}
	}

	public final void drawPart( Graphics g, int partId, int index, int x, int y, int transform )
	{
		int entry = partStarts[ partId ] + index << 2;
		int entryFlags = partEntries[ entry + 3 ] & 0xFF;
		int target = partEntries[ entry ] & 0xFF;
		int offX = partEntries[ entry + 1 ];
		int offY = partEntries[ entry + 2 ];
		// Offsets are scaled to the screen while fontMode is non-zero.
		if ( fontMode != 0 )
		{
			offX = scaleX( offX );
			offY = scaleY( offY );
		}
		int drawX, drawY;
		// A nested part is placed by its origin, so only the offset flips.
		if ( ( entryFlags & 16 ) != 0 )
		{
			if ( ( transform & 1 ) != 0 )
			{
				drawX = x - offX;
			}
			else
			{
				drawX = x + offX;
			}
			if ( ( transform & 2 ) != 0 )
			{
				drawY = y - offY;
			}
			else
			{
				drawY = y + offY;
			}
		}
		else
		{
			// A glyph is drawn from its top-left corner, so a mirrored glyph also moves back by
			// its size: offX 3 and width 5 at x 100 cover 103 to 108 unmirrored and 92 to 97
			// mirrored.
			if ( ( transform & 1 ) != 0 )
			{
				drawX = x - ( offX + glyphWidths[ target ] );
			}
			else
			{
				drawX = x + offX;
			}
			if ( ( transform & 2 ) != 0 )
			{
				drawY = y - ( offY + glyphHeights[ target ] );
			}
			else
			{
				drawY = y + offY;
			}
		}
		if ( ( entryFlags & 16 ) != 0 )
		{
			// The entry's own flip bits combine with the incoming ones by XOR, so two mirrors
			// cancel.
			drawParts( g, target, drawX, drawY, transform ^ entryFlags & 15 );
			return;
		}
		drawGlyph( g, target, drawX, drawY, transform ^ entryFlags & 15 );
	}

	public final void drawGlyph( Graphics g, int glyph, int x, int y, int transform )
	{
		short width = glyphWidths[ glyph ];
		short height = glyphHeights[ glyph ];
		// Glyphs with no area or lying wholly outside the clip are skipped before any decoding.
		if ( width <= 0 || height <= 0 )
		{
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		if ( x + width <= clipX || y + height <= clipY || x >= clipX + clipWidth || y >= clipY + clipHeight )
		{
			return;
		}
		// Sheet mode draws straight from sheets[currentPalette], which setImage fills only at
		// index 0, so this path needs currentPalette 0 and the source coordinates that
		// loadFontData reads.
		if ( flags == 65795 )
		{
			g.drawRegion( sheets[ currentPalette ], glyphSrcX[ glyph ] & 0xFF, glyphSrcY[ glyph ] & 0xFF, width, height, transforms[ transform & 7 ], x, y, 0 );
			return;
		}
		Image image = null;
		// Data that lacks the palette flag and is not in sheet mode draws nothing.
		if ( ( flags & 0x1000000 ) != 0 )
		{
			if ( imageCache != null && imageCache[ currentPalette ] != null )
			{
				image = imageCache[ currentPalette ][ glyph ];
			}
			// A missing image is decoded once and stored, with cache rows created as needed, so
			// later draws reuse it.
			if ( image == null )
			{
				int[] pixels;
				if ( ( pixels = decodeGlyph( glyph, transform ) ) == null )
				{
					return;
				}
				// A scaled decode stores the scaled size, so the size is read again.
				image = Image.createRGBImage( pixels, glyphWidths[ glyph ], glyphHeights[ glyph ], hasAlpha );
				if ( imageCache == null )
				{
					imageCache = new Image[ paletteCount ][];
				}
				if ( imageCache[ currentPalette ] == null )
				{
					imageCache[ currentPalette ] = new Image[ glyphCount ];
				}
				imageCache[ currentPalette ][ glyph ] = image;
			}
			g.drawRegion( image, 0, 0, image.getWidth(), image.getHeight(), transforms[ transform & 7 ], x, y, 0 );
		}
	}

	/**
	 * Expands one glyph into ARGB pixels in row order using the current palette. The result is the
	 * shared pixelBuffer, which the next decode overwrites, so callers turn it into an image
	 * first. Returns null when the stream has been released or the current palette row is null.
	 */
	public final int[] decodeGlyph( int glyph, int transform )
	{
		if ( pixelStream == null || streamOffsets == null )
		{
			return null;
		}
		short width = glyphWidths[ glyph ];
		short height = glyphHeights[ glyph ];
		// When scaling is on and both dimensions change, the scaled decoder is used; if either
		// stays the same, fontMode is reset to 0 for all later calls, which also stops drawPart
		// from scaling offsets.
		if ( fontMode != 0 )
		{
			pixelBuffer = null;
			int scaledWidth = scaleX( width );
			int scaledHeight = scaleY( height );
			if ( scaledWidth != width && scaledHeight != height )
			{
				return decodeScaledGlyph( glyph, transform );
			}
			fontMode = 0;
		}
		byte[] src = pixelStream;
		int offset = streamOffsets[ glyph ] & 0xFFFF;
		int written = 0;
		int total = width * height;
		if ( pixelBuffer == null )
		{
			// The packed formats write 2, 4 or 8 pixels per source byte and test written < total
			// only once per byte, so they can write up to 7 pixels past total; the buffer grows
			// unless it keeps that slack. For example, 9 pixels at 8 per byte write 16.
			pixelBuffer = new int[ 5120 ];
		}
		int[] buffer;
		if ( width * height + 7 > pixelBuffer.length )
		{
			pixelBuffer = buffer = new int[ width * height + 7 ];
		}
		else
		{
			buffer = pixelBuffer;
		}
		int[] palette;
		if ( ( palette = palettes[ currentPalette ] ) == null )
		{
			return null;
		}
		if ( compression == 25840 )
		{
			// Run length in the high bits, palette index in the low bits
			while ( written < total )
			{
				// With indexShift 4, the byte 0x35 gives palette index 5 and run 3, and since the
				// loop writes run + 1 pixels it fills four.
				int value = src[ offset++ ] & 0xFF;
				int color = palette[ value & indexMask ];
				int run = value >> indexShift;
				while ( run-- >= 0 )
				{
					buffer[ written++ ] = color;
				}
			}
		}
		else if ( compression == 10225 )
		{
			// A byte above 127 is a run of value - 128 copies of the palette colour in the next
			// byte, so 0x83 0x07 writes three pixels of entry 7. A smaller byte is a single
			// palette index.
			while ( written < total )
			{
				int value;
				if ( ( value = ( src[ offset++ ] & 0xFF ) ) > 127 )
				{
					int color = palette[ src[ offset++ ] & 0xFF ];
					for ( int i = value - 128; i-- > 0; )
					{
						buffer[ written++ ] = color;
					}
				}
				else
				{
					buffer[ written++ ] = palette[ value ];
				}
			}
		}
		else if ( compression == 22258 )
		{
			// The roles are reversed: a byte above 127 starts value - 128 literal index bytes,
			// while a smaller byte repeats the next index that many times, so 0x03 0x07 writes
			// three pixels of entry 7.
			while ( written < total )
			{
				int value;
				if ( ( value = ( src[ offset++ ] & 0xFF ) ) > 127 )
				{
					for ( int i = value - 128; i-- > 0; )
					{
						buffer[ written++ ] = palette[ src[ offset++ ] & 0xFF ];
					}
				}
				else
				{
					int color = palette[ src[ offset++ ] & 0xFF ];
					for ( int i = value; i-- > 0; )
					{
						buffer[ written++ ] = color;
					}
				}
			}
		}
		else if ( compression == 5632 )
		{
			// Two pixels per byte, high nibble first; the & 15 removes the byte's sign extension.
			while ( written < total )
			{
				buffer[ written++ ] = palette[ src[ offset ] >> 4 & 15 ];
				buffer[ written++ ] = palette[ src[ offset ] & 15 ];
				offset++;
			}
		}
		else if ( compression == 1024 )
		{
			// Four 2-bit pixels per byte, highest bits first.
			while ( written < total )
			{
				buffer[ written++ ] = palette[ src[ offset ] >> 6 & 3 ];
				buffer[ written++ ] = palette[ src[ offset ] >> 4 & 3 ];
				buffer[ written++ ] = palette[ src[ offset ] >> 2 & 3 ];
				buffer[ written++ ] = palette[ src[ offset ] & 3 ];
				offset++;
			}
		}
		else if ( compression == 512 )
		{
			// Eight 1-bit pixels per byte, highest bit first.
			while ( written < total )
			{
				buffer[ written++ ] = palette[ src[ offset ] >> 7 & 1 ];
				buffer[ written++ ] = palette[ src[ offset ] >> 6 & 1 ];
				buffer[ written++ ] = palette[ src[ offset ] >> 5 & 1 ];
				buffer[ written++ ] = palette[ src[ offset ] >> 4 & 1 ];
				buffer[ written++ ] = palette[ src[ offset ] >> 3 & 1 ];
				buffer[ written++ ] = palette[ src[ offset ] >> 2 & 1 ];
				buffer[ written++ ] = palette[ src[ offset ] >> 1 & 1 ];
				buffer[ written++ ] = palette[ src[ offset ] & 1 ];
				offset++;
			}
		}
		else if ( compression == 22018 )
		{
			// One unpacked palette index per byte.
			while ( written < total )
			{
				buffer[ written++ ] = palette[ src[ offset++ ] & 0xFF ];
			}
		}
		return buffer;
	}

	/**
	 * Glyph 0 stands for the space: its width is the space advance and its height the line height,
	 * as the text methods use it.
	 */
	public final void updateLeading()
	{
		leading = glyphHeights[ 0 ] >> 1;
	}

	public final int getFirstGlyphHeight()
	{
		return glyphHeights[ 0 ];
	}

	public final int getFirstGlyphWidth()
	{
		return glyphWidths[ 0 ];
	}

	/**
	 * Converts with the platform's default encoding; any exception is swallowed.
	 */
	public final void measureString( String text )
	{
		try
		{
			measureLines( text.getBytes() );
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Fills lineWidths with each line's width, maxLineWidth with the widest and currentY with the
	 * block height, which starts at one line height and grows by leading plus line height per
	 * break. Bytes 10 and 94 end a line, 32 adds the space advance, bytes above 32 go through
	 * charMap, 1 skips the palette byte after it, 2 takes the next byte as a part id, and other
	 * control bytes are ignored.
	 */
	public final void measureLines( byte[] text )
	{
		maxLineWidth = 0;
		currentY = glyphHeights[ 0 ];
		int width = 0;
		int i = (rangeStart >= 0) ? rangeStart : 0;
		int end = (rangeEnd >= 0) ? rangeEnd : text.length;
		lineWidths[ 0 ] = 0;
		int line = 0;
		// Starting one before the first index lets the pre-increment in the loop test do both the
		// step and the bound check.
		i--;
		while ( ++i < end )
		{
			int c;
			if ( ( c = text[ i ] & 0xFF ) == 32 )
			{
				width += glyphWidths[ 0 ] + partEntries[ 1 ];
			}
			else if ( c != 10 && c != 94 )
			{
				int glyph;
				if ( c > 32 )
				{
					glyph = charMap[ c ] & 0xFF;
				}
				else
				{
					if ( c == 1 )
					{
						i++;
						continue;
					}
					if ( c != 2 )
					{
						continue;
					}
					glyph = text[ ++i ];
				}
				width += measureWidth( glyph ) + partEntries[ 1 ];
			}
			else
			{
				// The spacing added after the last character is removed, so "AB" with widths 5 and
				// spacing 1 measures 5 + 1 + 5 + 1 - 1 = 11.
				if ( width > 0 )
				{
					width -= partEntries[ 1 ];
				}
				if ( width > maxLineWidth )
				{
					maxLineWidth = width;
				}
				lineWidths[ line++ ] = width;
				width = 0;
				lineWidths[ line ] = 0;
				currentY += leading + glyphHeights[ 0 ];
			}
		}
		if ( width > 0 )
		{
			width -= partEntries[ 1 ];
		}
		if ( width > maxLineWidth )
		{
			maxLineWidth = width;
		}
		// The final line is stored even without a trailing break; lineWidths has room for 20
		// lines.
		lineWidths[ line ] = width;
	}

	public final int getSpaceAdvance()
	{
		return glyphWidths[ 0 ] + partEntries[ 1 ];
	}

	public final int getLineHeight()
	{
		return glyphHeights[ 0 ];
	}

	public static int[] lineWidths = new int[20];

	public static int bufferSize = 100;

	public static byte wrapBuffer[] = new byte[bufferSize];

	public static int maxLineWidth;

	public static int currentY;
	
	/**
	 * Rounds x * y / div to the nearest integer by adding half the divisor first: 10, 3, 4 gives
	 * (30 + 2) / 4 = 8 for 7.5. Division truncates toward zero, so a negative product rounds the
	 * other way: -10, 3, 4 gives -7.
	 */
	public static final int mulDivRound( int x, int y, int div )
	{
		return ( x * y + ( div >> 1 ) ) / div;
	}

	/**
	 * Maps a text byte above 32 to a part id; it is static and must be set before any text is
	 * measured or drawn.
	 */
	public static byte charMap[];

	public final void drawResourceString( Graphics g, int strId, int x, int y, int anchor )
	{
		// A negative id draws nothing; otherwise the string comes from GameCanvas.labels2.
		if ( strId < 0 )
		{
			return;
		}
		
		drawString(g, GameCanvas.labels2[strId], x, y, anchor);
	}

	/**
	 * Exceptions during drawing are swallowed, so a failing byte ends the string without an error.
	 */
	public final void drawString( Graphics g, String text, int x, int y, int anchor )
	{
		try
		{
			drawTextBytes(g, text.getBytes(), x, y, anchor);
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Draws text scaled by scale percent: it is drawn at full size into a screen-wide off-screen
	 * strip, white is made transparent, and the strip is resampled and drawn centred horizontally
	 * on the screen. Because the whole strip scales about the screen's middle, text at the centre
	 * stays there: with a 240-pixel screen and scale 150 the strip is 360 wide and drawn at -60,
	 * so x 120 maps to 120 * 1.5 - 60 = 120.
	 */
	public final void drawScaledString( Graphics g, String text, int x, int y, int scale, int anchor )
	{
		if ( scale == 100 )
		{
			drawString( g, text, x, y, anchor );
			return;
		}
		// The scratch buffers and image are created once, sized for the screen width and the font
		// height of the current size index, with 1.8 times that room for resampling. The arrays
		// are replaced when a larger size is needed, but the image never is.
		if ( scratchPixels == null )
		{
			scratchPixels = new int[ GameCanvas.screenWidth * FONT_HEIGHTS[ GameCanvas.sizeIndex ] ];
			resampleBuffer = new int[ (int) ( GameCanvas.screenWidth * FONT_HEIGHTS[ GameCanvas.sizeIndex ] * 1.8f ) ];
			scratchImage = Image.createImage( GameCanvas.screenWidth, FONT_HEIGHTS[ GameCanvas.sizeIndex ] );
		}
		int textY = 0;
		int srcWidth = GameCanvas.screenWidth;
		// Leaves three rows of margin above and below the line height.
		int srcHeight = getFirstGlyphHeight() + 6;
		int dstWidth = srcWidth * scale / 100;
		int dstHeight = srcHeight * scale / 100;
		int[] srcPixels;
		if ( srcWidth * srcHeight > scratchPixels.length )
		{
			scratchPixels = srcPixels = new int[ srcWidth * srcHeight ];
		}
		else
		{
			srcPixels = scratchPixels;
		}
		int[] dstPixels;
		if ( dstWidth * dstHeight > resampleBuffer.length )
		{
			resampleBuffer = dstPixels = new int[ dstWidth * dstHeight ];
		}
		else
		{
			dstPixels = resampleBuffer;
		}
		Graphics graphics;
		( graphics = scratchImage.getGraphics() ).setColor( -1 );
		// setColor(-1) selects opaque white, which clears the strip to the colour later made
		// transparent, so text pixels of exactly that white vanish too.
		graphics.fillRect( 0, 0, GameCanvas.screenWidth, FONT_HEIGHTS[ GameCanvas.sizeIndex ] );
		// The text is placed in the strip, and y adjusted, so the anchor keeps its meaning after
		// scaling: for VCENTER the strip's middle lands on y, for BOTTOM the line's bottom, less
		// the scaled margin. Other anchors draw from the strip's top at y.
		if ( ( anchor & Graphics.VCENTER ) != 0 )
		{
			textY = srcHeight / 2;
			y -= dstHeight / 2;
		}
		else if ( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			textY = getFirstGlyphHeight() + 3;
			y -= dstHeight - 3 * scale / 100;
		}
		drawString( graphics, text, x, textY, anchor );
		scratchImage.getRGB( srcPixels, 0, srcWidth, 0, 0, srcWidth, srcHeight );
		// Make the opaque white background transparent
		for ( int i = 0; i < srcWidth * srcHeight; i++ )
		{
			if ( srcPixels[ i ] == 0xFFFFFFFF )
			{
				srcPixels[ i ] = 0x00FFFFFF;
			}
		}
		for ( int column = 0; column < dstWidth; column++ )
		{
			for ( int row = 0; row < dstHeight; row++ )
			{
				// The source row and column are truncated, so they stay in range and scale 200
				// doubles every pixel: srcHeight 24, dstHeight 36 and row 35 give 840 / 36 = 23.
				dstPixels[ row * dstWidth + column ] = srcPixels[ row * srcHeight / dstHeight * srcWidth + column * srcWidth / dstWidth ];
			}
		}
		// Drawn as an image, which is clipped and blended where the host's drawRGB is neither.
		g.drawImage( Image.createRGBImage( dstPixels, dstWidth, dstHeight, true ), ( srcWidth - dstWidth ) / 2, y, 0 );
	}

	public static final int[] FONT_HEIGHTS = new int[]
												{
													18, 23, 30, 30, 46
												};

	public static int[] scratchPixels;

	public static int[] resampleBuffer;

	public static Image scratchImage;

	/**
	 * Advances the pen per character by its part's measured width plus spacing; maxLineWidth ends
	 * as the furthest pen position right of x. Palette changes made by control bytes last only for
	 * this call.
	 */
	public final void drawTextBytes( Graphics g, byte[] text, int x, int y, int anchor)
	{
		maxLineWidth = 0;
		// The y byte of part entry 0 shifts all text up by that many pixels.
		int top = y - partEntries[ 2 ];
		// HCENTER and RIGHT place each line, VCENTER and BOTTOM the block. Line
		// widths and height are measured only when one of them is set.
		if ( ( anchor & ( Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM ) ) != 0 )
		{
			measureLines(text);
			if ( ( anchor & Graphics.BOTTOM ) != 0 )
			{
				// currentY from measureLines is the block height, so BOTTOM raises the block by
				// all of it and VCENTER by half.
				top -= currentY;
			}
			else if ( ( anchor & Graphics.VCENTER ) != 0 )
			{
				top -= currentY >> 1;
			}
		}
		int penX = x;
		int line = 0;
		// Each aligned line consumes its own lineWidths entry in order, so RIGHT ends the line at
		// x and HCENTER centres it on x.
		if ( ( anchor & Graphics.RIGHT ) != 0 )
		{
			penX -= lineWidths[ line++ ];
		}
		else if ( ( anchor & Graphics.HCENTER ) != 0 )
		{
			penX -= lineWidths[ line++ ] >> 1;
		}
		int penY = top;
		savedPalette = currentPalette;
		int index = (rangeStart >= 0) ? rangeStart : 0;
		int end = (rangeEnd >= 0) ? rangeEnd : text.length;
		index--;
		while ( ++index < end )
		{
			int c;
			if ( ( c = text[ index ] & 0xFF ) == 32 )
			{
				penX += glyphWidths[ 0 ] + partEntries[ 1 ];
			}
			else if ( c != 10 && c != 94 )
			{
				int glyph;
				if ( c > 32 )
				{
					glyph = charMap[ c ] & 0xFF;
				}
				else
				{
					// Control code 1 selects a palette, 255 restores the saved one
					if ( c == 1 )
					{
						index++;
						// Compared signed, the byte 255 reads as -1 and passes this test, but the
						// unsigned check below then replaces it with savedPalette.
						if ( text[ index ] < paletteCount )
						{
							currentPalette = text[ index ];
						}
						if ( ( text[ index ] & 0xFF ) == 255 )
						{
							currentPalette = savedPalette;
						}
						continue;
					}
					if ( c != 2 )
					{
						continue;
					}
					glyph = text[ ++index ];
				}
				// Characters are drawn as parts with no transform at the pen position.
				drawParts( g, glyph, penX, penY, 0 );
				penX += measureWidth( glyph ) + partEntries[ 1 ];
				if ( maxLineWidth < penX - x )
				{
					maxLineWidth = penX - x;
				}
			}
			else
			{
				// A break returns the pen to x, applies the next line's alignment and moves down
				// by leading plus line height.
				penX = x;
				if ( ( anchor & Graphics.RIGHT ) != 0 )
				{
					penX -= lineWidths[ line++ ];
				}
				else if ( ( anchor & Graphics.HCENTER ) != 0 )
				{
					penX -= lineWidths[ line++ ] >> 1;
				}
				penY += leading + glyphHeights[ 0 ];
			}
		}
		if ( maxLineWidth < penX - x )
		{
			maxLineWidth = penX - x;
		}
		currentPalette = savedPalette;
	}

	/**
	 * Holds the break positions that findBreaks writes for drawTextRange, with room for 99
	 * segments.
	 */
	public static int[] wordBounds = new int[100];

	public static final char[] BREAK_CHARS = new char[]
												{
													'\n', '^'
												};

	/**
	 * Shared output of decodeGlyph, replaced by a larger array when a glyph needs more than it
	 * holds; decodeGlyph drops it while fontMode is non-zero.
	 */
	public static int[]       pixelBuffer = new int[5120];

	public final void drawFullText(Graphics g, byte[] text, int x, int y, int anchor)
	{
		// Splits the whole array at breaks and draws each line separately.
		drawTextRange(g, text, x, y, anchor, 0, text.length);
	}

	/**
	 * Writes segment boundaries into output and returns the number of segments: output[0] is start
	 * - 1, then each delimiter index, then end, so segment i spans output[i] + 1 up to output[i +
	 * 1]. For example, "ab", newline, "cd" from 0 to 5 gives -1, 2, 5 and returns 2. Bytes are
	 * compared with the chars by value.
	 */
	public static final int findBreaks(byte[] text, int start, int end, char[] delimiters, int[] output)
	{
		int idx = 0;
		output[0] = start - 1;
		for(int i = start; i < end; i++)
		{
			for(int j = 0; j < delimiters.length; j++)
			{
				if(text[i] == delimiters[j])
				{
					output[++idx] = i;
					break;
				}
			}
		}
		output[++idx] = end;
		return idx;
	}

	/**
	 * Each segment is drawn by a separate drawTextBytes call limited by rangeStart and rangeEnd.
	 * The anchor passes through, so each one-line call applies its own alignment. The ranges are
	 * reset so later calls cover whole arrays.
	 */
	public final void drawTextRange(Graphics g, byte[] text, int x, int y, int anchor, int start, int end)
	{
		int[] breaks = wordBounds;
		int lineCount = findBreaks(text, start, end, BREAK_CHARS, breaks);
		// The line step matches measureLines and drawTextBytes. BOTTOM moves the first line up so
		// the last one sits at y, and VCENTER moves it by half that; the product is computed
		// before >>, which binds looser than *.
		int lineStep = leading + getFirstGlyphHeight();
		if ( ( anchor & Graphics.BOTTOM ) != 0 )
		{
			y -= lineStep * ( lineCount - 1 );
		}
		else if ( ( anchor & Graphics.VCENTER ) != 0 )
		{
			y -= lineStep * ( lineCount - 1 ) >> 1;
		}
		for (int i = 0; i < lineCount; i++)
		{
			rangeStart = breaks[i] + 1;
			rangeEnd = breaks[i + 1];
			drawTextBytes(g, text, x, y + i * lineStep, anchor);
		}
		rangeStart = -1;
		rangeEnd = -1;
	}

	public final void drawFullString( Graphics g, String text, int x, int y, int anchor )
	{
		try
		{
			drawFullText(g, text.getBytes(), x, y, anchor);
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * 0 draws glyphs at their stored size; any other value decodes them scaled from the art's
	 * screen size to the current one, and 2 does so by drawing into mutable images that
	 * cacheImages must create first.
	 */
	public int fontMode;

	public final void setPalette( int index )
	{
		// An index at or above paletteCount is ignored, keeping the current palette.
		if (index < paletteCount)
			currentPalette = index;
	}

	/**
	 * Decodes the glyph's palette indices rather than colours into a fresh array, then scales them
	 * with scaleGlyph. The glyph's stored width and height are overwritten with the scaled sizes,
	 * so measurements and later decodes of that glyph see the scaled size. Only the four
	 * byte-oriented compressions are handled; the packed 1, 2 and 4 bit formats return null.
	 */
	public final int[] decodeScaledGlyph( int glyph, int transform )
	{
		if ( pixelStream == null || streamOffsets == null )
		{
			return null;
		}
		int width = glyphWidths[ glyph ];
		int height = glyphHeights[ glyph ];
		byte[] src = pixelStream;
		int offset = streamOffsets[ glyph ] & 0xFFFF;
		int written = 0;
		int total = width * height;
		byte[] indices = new byte[ width * height ];
		int[] palette;
		if ( ( palette = palettes[ currentPalette ] ) == null )
		{
			return null;
		}
		if ( compression == 25840 )
		{
			while ( written < total )
			{
				int value = src[ offset++ ] & 0xFF;
				int run = value >> indexShift;
				while ( run-- >= 0 )
				{
					indices[ written++ ] = (byte) ( value & indexMask );
				}
			}
		}
		else if ( compression == 10225 )
		{
			while ( written < total )
			{
				int value;
				if ( ( value = ( src[ offset++ ] & 0xFF ) ) > 127 )
				{
					int index = src[ offset++ ] & 0xFF;
					for ( int i = value - 128; i-- > 0; )
					{
						indices[ written++ ] = (byte) index;
					}
				}
				else
				{
					indices[ written++ ] = (byte) value;
				}
			}
		}
		else if ( compression == 22258 )
		{
			while ( written < total )
			{
				int value;
				if ( ( value = ( src[ offset++ ] & 0xFF ) ) > 127 )
				{
					for ( int i = value - 128; i-- > 0; )
					{
						indices[ written++ ] = src[ offset++ ];
					}
				}
				else
				{
					// The index byte is consumed first and then read back at offset - 1 for every
					// pixel of the run.
					offset++;
					for ( int i = value; i-- > 0; )
					{
						indices[ written++ ] = src[ offset - 1 ];
					}
				}
			}
		}
		else
		{
			if ( compression != 22018 )
			{
				return null;
			}
			while ( written < total )
			{
				indices[ written++ ] = src[ offset++ ];
			}
		}
		int scaledWidth = scaleX( width );
		int scaledHeight = scaleY( height );
		glyphWidths[ glyph ] = (short) scaledWidth;
		glyphHeights[ glyph ] = (short) scaledHeight;
		Graphics graphics = null;
		// In mode 2 the scaled pixels go straight into the glyph's cached mutable image, so
		// imageCache must already hold it.
		if ( fontMode == 2 )
		{
			graphics = imageCache[ currentPalette ][ glyph ].getGraphics();
		}
		return scaleGlyph( indices, palette, width, height, scaledWidth, scaledHeight, graphics );
	}

	/**
	 * Resamples a srcWidth by srcHeight array of palette indices to dstWidth by dstHeight ARGB
	 * pixels using 4-bit fixed-point steps. Without g it returns the whole image. With g it fills
	 * rowsPerChunk rows at a time, draws each chunk into g at its row, and returns null.
	 */
	public static final int[] scaleGlyph( byte[] pixels, int[] palette, int srcWidth, int srcHeight, int dstWidth, int dstHeight, Graphics g )
	{
		int rowsPerChunk = dstHeight;
		if ( g != null )
		{
			// rowsPerChunk is 5125 divided by the source width, so a 50-pixel-wide source gives
			// 102 rows per chunk.
			rowsPerChunk = 5125 / srcWidth;
		}
		int rowOffset = 0;
		int chunk = 0;
		int[] result = new int[ dstWidth * rowsPerChunk ];
		// Source pixels per destination pixel in sixteenths: 10 scaled to 15 gives 160 / 15 = 10,
		// so column 14 reads source column 140 >> 4 = 8.
		int stepX = ( srcWidth << 4 ) / dstWidth;
		int stepY = ( srcHeight << 4 ) / dstHeight;
		if ( smoothScaling )
		{
			// Bilinear filtering in 4-bit fixed point
			for ( int row = 0; row < dstHeight; row++ )
			{
				int y0 = row * stepY >> 4;
				int y1 = y0 + 1;
				if ( y1 >= srcHeight )
				{
					y1 = y0;
				}
				// fracY is the position between rows y0 and y1 in sixteenths, from 0 to 15; y1 is
				// clamped at the last row.
				int fracY = row * stepY - ( y0 << 4 );
				int line0 = y0 * srcWidth;
				int line1 = y1 * srcWidth;
				for ( int col = 0; col < dstWidth; col++ )
				{
					int x0 = col * stepX >> 4;
					int x1 = x0 + 1;
					if ( x1 >= srcWidth )
					{
						x1 = x0;
					}
					int fracX = col * stepX - ( x0 << 4 );
					int c00 = palette[ pixels[ x0 + line0 ] & 255 ];
					int c10 = palette[ pixels[ x1 + line0 ] & 255 ];
					int c01 = palette[ pixels[ x0 + line1 ] & 255 ];
					int c11 = palette[ pixels[ x1 + line1 ] & 255 ];
					int a00 = c00 >> 24 & 255;
					int a10 = c10 >> 24 & 255;
					int a01 = c01 >> 24 & 255;
					int a11 = c11 >> 24 & 255;
					// Colours that are not fully opaque become opaque black for the colour
					// channels, while alpha is still blended from their own values, so transparent
					// edges fade through black.
					if ( a00 < 255 )
					{
						c00 = -16777216;
					}
					if ( a10 < 255 )
					{
						c10 = -16777216;
					}
					if ( a01 < 255 )
					{
						c01 = -16777216;
					}
					if ( a11 < 255 )
					{
						c11 = -16777216;
					}
					int b00 = c00 & 255;
					int g00 = c00 >> 8 & 255;
					int r00 = c00 >> 16 & 255;
					int b10 = c10 & 255;
					int g10 = c10 >> 8 & 255;
					int r10 = c10 >> 16 & 255;
					int b01 = c01 & 255;
					int g01 = c01 >> 8 & 255;
					int r01 = c01 >> 16 & 255;
					int b11 = c11 & 255;
					int g11 = c11 >> 8 & 255;
					int r11 = c11 >> 16 & 255;
					// Each channel blends horizontally on both rows, then vertically: alphas 255
					// and 0 at fracX 8 give (-255 * 8 >> 4) + 255 = 127, because >> rounds down.
					int alphaTop = ( ( a10 - a00 ) * fracX >> 4 ) + a00;
					int alphaBottom = ( ( a11 - a01 ) * fracX >> 4 ) + a01;
					int alpha = ( ( ( alphaBottom - alphaTop ) * fracY >> 4 ) + alphaTop ) & 255;
					int blueTop = ( ( b10 - b00 ) * fracX >> 4 ) + b00;
					int blueBottom = ( ( b11 - b01 ) * fracX >> 4 ) + b01;
					int blue = ( ( ( blueBottom - blueTop ) * fracY >> 4 ) + blueTop ) & 255;
					int greenTop = ( ( g10 - g00 ) * fracX >> 4 ) + g00;
					int greenBottom = ( ( g11 - g01 ) * fracX >> 4 ) + g01;
					int green = ( ( ( greenBottom - greenTop ) * fracY >> 4 ) + greenTop ) & 255;
					int redTop = ( ( r10 - r00 ) * fracX >> 4 ) + r00;
					int redBottom = ( ( r11 - r01 ) * fracX >> 4 ) + r01;
					int red = ( ( ( redBottom - redTop ) * fracY >> 4 ) + redTop ) & 255;
					result[ col + rowOffset ] = ( alpha << 24 | red << 16 | green << 8 | blue );
				}
				// A chunk is flushed when full or at the last row; without g, rowsPerChunk equals
				// dstHeight, so only the last row flushes and result keeps the whole image.
				if ( ( rowOffset += dstWidth ) >= rowsPerChunk * dstWidth || row == dstHeight - 1 )
				{
					if ( g != null )
					{
						g.drawRGB( result, 0, dstWidth, 0, chunk * rowsPerChunk, dstWidth, rowOffset / dstWidth, true );
					}
					chunk++;
					rowOffset = 0;
				}
			}
		}
		else
		{
			// Nearest-neighbour sampling
			for ( int row = 0; row < dstHeight; row++ )
			{
				int line = ( row * stepY >> 4 ) * srcWidth;
				for ( int col = 0; col < dstWidth; col++ )
				{
					result[ col + rowOffset ] = palette[ pixels[ ( col * stepX >> 4 ) + line ] & 255 ];
				}
				if ( ( rowOffset += dstWidth ) >= rowsPerChunk * dstWidth || row == dstHeight - 1 )
				{
					if ( g != null )
					{
						g.drawRGB( result, 0, dstWidth, 0, chunk * rowsPerChunk, dstWidth, rowOffset / dstWidth, true );
					}
					chunk++;
					rowOffset = 0;
				}
			}
		}
		if ( g != null )
		{
			return null;
		}
		return result;
	}

	/**
	 * Scales a value measured on the screen the art was made for to the current screen.
	 */
	public final int scaleX( int value )
	{
		return mulDivRound( value, GameCanvas.screenWidth, GameCanvas.ART_WIDTH );
	}

	public final int scaleY( int value )
	{
		return mulDivRound( value, GameCanvas.screenHeight, GameCanvas.ART_HEIGHT );
	}

	/**
	 * Converts with the platform's default encoding and wraps the bytes.
	 */
	public final byte[] wrapText( String text, int maxWidth )
	{
		byte[] bytes = null;
		try
		{
			bytes = text.getBytes();
		}
		catch ( Exception e )
		{
		}
		return wrapBytes( bytes, maxWidth );
	}

	/**
	 * Copies text into the shared wrapBuffer and replaces the byte at each chosen line end with
	 * 10, so the result can go to drawTextBytes or drawFullText. The returned array is wrapBuffer
	 * itself and may be longer than text; its zeroed tail is skipped by the text methods as an
	 * unknown control byte, and the next wrap overwrites it.
	 */
	public final byte[] wrapBytes(byte[] text, int maxWidth)
	{
		int i = 0;
		int len = text.length;
		if ( len > wrapBuffer.length )
		{
			wrapBuffer = new byte[ len ];
			bufferSize = len;
		}
		else
		{
			// Zeroing clears bytes left over from a longer earlier text.
			for ( int j = 0; j < bufferSize; j++ )
			{
				wrapBuffer[ j ] = 0;
			}
		}
		System.arraycopy( text, 0, wrapBuffer, 0, len );
		int breakCount = 0;
		while ( i < len )
		{
			int lineEnd;
			// A result equal to the start means an empty line if a break stands there, else no
			// break fits, so the rest becomes one line; either way the loop always advances.
			if ( ( lineEnd = findLineEnd(text, i, maxWidth) ) == i && text[ i ] != 10 && text[ i ] != 94 )
			{
				lineEnd = len;
			}
			if ( lineEnd < len )
			{
				// The space or break at lineEnd becomes a newline; an existing '^' break turns
				// into 10 as well.
				wrapBuffer[ lineEnd ] = 10;
				breakCount++;
			}
			i = lineEnd + 1;
		}
		// Set after the loop because findLineEnd's calls to measureLines overwrite currentY; it
		// becomes the line count times leading plus line height.
		currentY = ( breakCount + 1 ) * ( leading + glyphHeights[ 0 ] );
		return wrapBuffer;
	}

	/**
	 * Returns the index of the space after the last word that fits within maxWidth, or the index
	 * of the next break or the end if everything up to there fits. Words are measured with
	 * measureLines, and spaces add glyph 0's width without spacing. With maxWidth 30, words 10
	 * wide and spaces 4, "ab cd ef" reaches 10 and 24 at the spaces and 38 at the end, so it
	 * returns 5, the space after "cd".
	 */
	public final int findLineEnd(byte[] text, int pos, int maxWidth)
	{
		int i = pos;
		int length = text.length;
		boolean inWord = true;
		int width = 0;
		// lastBreak starts at pos, so a first word that alone reaches maxWidth returns pos, and a
		// maxWidth of 0 or less returns pos at once.
		int lastBreak = i;
		int wordStart = i;
		while ( width < maxWidth )
		{
			if ( i == length || text[ i ] == 10 || text[ i ] == 94 )
			{
				if ( inWord )
				{
					// The range fields narrow measureLines to the word and are reset so later
					// calls see whole arrays.
					rangeStart = wordStart;
					rangeEnd = i;
					measureLines(text);
					rangeStart = -1;
					rangeEnd = -1;
					width += maxLineWidth;
				}
				if ( width >= maxWidth )
				{
					return lastBreak;
				}
				return i;
			}
			else
			{
				if ( !inWord )
				{
					if ( text[ i ] == 32 )
					{
						width += getFirstGlyphWidth();
						i++;
					}
					else
					{
						wordStart = i;
						inWord = true;
					}
					continue;
				}
				if ( text[ i ] != 32 )
				{
					i++;
					continue;
				}
				rangeStart = wordStart;
				rangeEnd = i;
				measureLines(text);
				rangeStart = -1;
				rangeEnd = -1;
				width += maxLineWidth;
				if ( width >= maxWidth )
				{
					return lastBreak;
				}
				inWord = false;
				lastBreak = i;
			}
		}
		return lastBreak;
	}
}
