/**
 * Nearest-neighbour scales an ARGB image by a numerator/denominator ratio into one shared pixel
 * buffer, replacing the alpha of every visible pixel with one fixed value. createInstance must run
 * before getInstance returns an object; setScale and setAlpha configure drawScaled, whose output
 * is read through getPixels and the scaled size getters.
 */
final class ScaledBitmap {

	public ScaledBitmap(int maxWidth) {
		// drawScaled writes scaledWidth*scaledHeight entries, so the buffer must be at least that
		// long.
		this.pixels = new int[ maxWidth ];
	}
	
	public final void setScale(int numerator, int denominator) {
		this.scaleNumerator = numerator;
		scaleDenominator = denominator;
	}

	public final void setAlpha(int alpha) {
		// Only the low eight bits are kept, shifted into the alpha byte.
		this.alphaBits = ((alpha & 0xFF) << 24);	
	}
	
	public final int getScaledWidth() {
		return scaledWidth;
	}
	
	public final int getScaledHeight() {
		return scaledHeight;
	}
	
	public final int[] getPixels() {
		return pixels;
	}

	public final void clear() {
		for(int i = 0 ; i < pixels.length ; ++i) {
			this.pixels[i] = 0x00;
		}
	}

	/**
	 * Scales the source image by the current scale factor into the pixel buffer.
	 * Every pixel with a non-zero alpha gets the alpha set by {@link #setAlpha(int)},
	 * all others become fully transparent.
	 */
	public final void drawScaled(int[] srcPixels, int srcWidth, int srcHeight) {
		// Integer division truncates: width 10 at scale 3/4 gives 30/4 = 7.
		this.scaledWidth = srcWidth * scaleNumerator / scaleDenominator;
		this.scaledHeight = srcHeight * scaleNumerator / scaleDenominator;

		int argb, y, x;

		for(y = 0 ; y < scaledHeight ; ++y) {
			// Maps each destination row back to a source row: y=3, srcHeight=10, scaledHeight=7
			// gives source row 4.
			final int srcRowOffset = y * srcHeight / scaledHeight * srcWidth;
			final int dstRowOffset = y * scaledWidth;
			for(x = 0 ; x < scaledWidth ; ++x) {
				argb = srcPixels[ x * srcWidth / scaledWidth + srcRowOffset ];
				// Only the top byte is tested, so any alpha from 1 to 255 counts as visible.
				if ( ((argb & 0xFF000000) >> 24 & 0xFF) != 0x00 )
					pixels[x + dstRowOffset] = (argb & 0x00FFFFFF) | alphaBits;
				else
					pixels[x + dstRowOffset] = 0x00000000;
			}
		}
	}
	
	public static final void releaseInstance() {
		instance = null;
	}
	
	public static final void createInstance(int maxWidth) {
		instance = new ScaledBitmap(maxWidth);
	}
	
	public static final ScaledBitmap getInstance() {
		return instance;
	}
	
	private static ScaledBitmap instance;

	int alphaBits = 0xFF000000;
	int scaledWidth, scaledHeight;
	int[] pixels;
	int scaleNumerator = 1, scaleDenominator = 1;
	
}
