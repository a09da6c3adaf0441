import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes test data in the little-endian layouts that TextRenderer reads, and reads back pixels.
 */
public final class Data
{
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public final Data u8( int... values )
	{
		for ( int value : values )
		{
			out.write( value );
		}
		return this;
	}

	public final Data u16( int... values )
	{
		for ( int value : values )
		{
			// Low byte first. write keeps only the low 8 bits, so a negative such as -30584 goes
			// out as its 16-bit pattern.
			u8( value, value >> 8 );
		}
		return this;
	}

	public final byte[] bytes()
	{
		return out.toByteArray();
	}

	/**
	 * A loadPaletteData font with flag 0x1000000: one glyph, one part that draws it, one palette
	 * in format (32-bit entries for -30584, else 16-bit), and the glyph's pixels in compression.
	 */
	public static TextRenderer font( int width, int height, int format, int[] palette, int compression, int... stream )
	{
		Data data = new Data().u16( 0, 0, 0x100, 1 ).u8( width, height );
		data.u16( 1 ).u8( 0, 0, 0, 0 ).u16( 1 ).u8( 1, 0 ).u16( 0 ).u8( 0, 0, 0, 0 ).u16( 0, 0 );
		data.u16( format ).u8( 1, palette.length );
		for ( int colour : palette )
		{
			// A 32-bit entry is written as two 16-bit words, low half first.
			data.u16( format == -30584 ? new int[] { colour, colour >> 16 } : new int[] { colour } );
		}
		data.u16( compression, stream.length ).u8( stream );
		TextRenderer font = new TextRenderer();
		font.loadPaletteData( data.bytes(), 0 );
		return font;
	}

	public static int[] pixels( Image image )
	{
		int[] pixels = new int[ image.getWidth() * image.getHeight() ];
		// The scan length equals the width, so the array is row-major: index y * width + x.
		image.getRGB( pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
		return pixels;
	}
}
