/*
 * Loads a little-endian sprite stream into tables of modules, frames built from anchored modules,
 * and timed animation steps, then draws frames on a MIDP Graphics or into ARGB int arrays; the
 * same frames also serve as font glyphs for text. Drawing descends from a frame to its anchor
 * entries and then to a module or a nested frame. drawModule decodes indexed pixels into the
 * static pixelBuffer, builds an Image from them and keeps it in this instance's imageCache. Each
 * Image is also registered in a static ring cache that drops old entries, so initCache must run
 * before the first uncached draw unless cacheDisabled is set. Animation slots and text measuring
 * and line-break results live in static fields shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class BSprite
{
	int moduleCount;					// Number of modules
	byte moduleWidth[];					// Width of each module
	byte moduleHeight[];				// Height of each module
	byte sequenceLength[];				// Number of modules composing a frame
	short sequenceStart[];				// First module composing a frame
	/**
	 * Signed X and Y, unsigned width and height, four bytes per frame; left null when flag bit
	 * 0x1000 is set, and the getFrame accessors then throw.
	 */
	byte frameBounds[];					// X, Y, Width, Height for each sequence
	byte extraFrameBounds[];			// Alternate X, Y, Width, Height for each sequence
	/**
	 * Four bytes per entry, or six when extendedFormat holds, with the deltas then 16-bit
	 * little-endian; getAnchorValue decodes them on demand.
	 */
	byte anchorData[];					// Module index, Delta X, Delta Y, Flags
	byte frameCounts[];					// Number of frames in each sequence
	short frameStart[];					// First frame composing a sequence
	/**
	 * Five bytes per animation step; frameStart and frameCounts count in steps, so step i of
	 * animation s starts at byte (frameStart[s] + i) * 5.
	 */
	byte frameEntries[];				// Frame index, Ticks per frame, Delta X, Delta Y, Flags
	/**
	 * Header bits: 0x400 sets extendedFormat, 0x1000 omits frameBounds, 0x2000 adds
	 * extraFrameBounds, 0x1000000 marks indexed pixel data; drawModule draws nothing unless the
	 * last is set.
	 */
	int flags;
	/**
	 * Up to 16 palettes of converted ARGB colors; currentPalette selects the one decodeModule
	 * reads and the imageCache row that Images are stored under.
	 */
	int palettes[][];
	int paletteCount;
	private int currentPalette;
	boolean hasAlpha;
	/**
	 * Pixel encoding code read after the palettes; 0x5602 data may be rewritten at load into
	 * 0x64f0 or 0x27f1, and decodeModule switches on the final value.
	 */
	short compression;
	/**
	 * For 0x64f0 data, the low paletteShift bits of each byte are a palette index (kept by
	 * paletteMask) and the high bits are the run length minus one.
	 */
	int paletteMask, paletteShift;
	byte pixelData[];
	/**
	 * Start of each module's data within pixelData, counted without the two-byte size words of the
	 * source stream.
	 */
	int moduleOffsets[];
	/**
	 * Images indexed by palette, then by module; entries are nulled when the static ring cache
	 * reuses their position.
	 */
	Image[][] imageCache;
	final static int MAX_SPRITES = 400;
    /**
     * Animation state indexed by slot number and shared by every BSprite instance, so two sprites
     * using one slot overwrite each other's state.
     */
    static int seqIndex[] = new int[MAX_SPRITES];			// Current sequence
	static int frameIndex[] = new int[MAX_SPRITES];			// Current frame
    static int frameTick[] = new int[MAX_SPRITES];			// Frame timer
    static boolean isLooping[] = new boolean[MAX_SPRITES];
	/**
	 * decodeModule writes every module here, so its contents last only until the next decode;
	 * modules over 320 * 160 pixels are refused.
	 */
	static int[] pixelBuffer = new int[320 * 160];
	boolean extendedFormat;								// 16 bits X Y
	byte moduleType[];									// 0 = image, 1 = wireframe rectangle, 2 = filled rectangle
	int moduleColor[]; 									// Packed 8 bit RGB
	/**
	 * Results of the last measureText call, read by drawText for alignment and by renderText for
	 * the image size.
	 */
	public static int textWidth;
    public static int textHeight;
    public int lineSpacing = 0;
    public int charSpacing = 0;
    /**
     * When non-negative, these limit measureText and drawText to that character range;
     * drawWrappedText sets them for each line and resets them to -1.
     */
    static int textStart = -1;
    static int textEnd = -1;
    static int lineCount = 0;
    /**
     * Index of the character that ends each wrapped line, filled by wrapText with the string
     * length as the last entry; lineCount counts the entries.
     */
    static int[] lineBreaks = new int[150];
	public static boolean cacheDisabled;
	/**
	 * Static ring cache, one row per group: each position records the sprite, palette and module
	 * of a cached Image so that Image can be dropped when the position is reused.
	 */
	static BSprite spriteCache[][];
	static int[][] cacheImageIndex;
	static int[][] cachePaletteIndex;
    static int[] cachePosition;
    static int[] cacheCapacity;
	int cacheGroup = 0;
	
	// Get anchor attribute concerning the specified module
	final int getAnchorValue(int anchorEntry, int whichAttr)
	{
		if (extendedFormat)
		{
			// Extended entries take six bytes: index, dX low and high, dY low and high, flags.
			anchorEntry *= 6;
			switch (whichAttr)
			{
				case 0:	return (anchorData[anchorEntry] & 0xff);		// Module index
				// The high byte keeps its sign, so bytes 0x10, 0xFF give 16 + (-1 << 8) = -240.
				case 1: return (anchorData[anchorEntry + 1] & 0xff) + (anchorData[anchorEntry + 2] << 8);	// dX
				case 2: return (anchorData[anchorEntry + 3] & 0xff) + (anchorData[anchorEntry + 4] << 8);	// dY
				case 3: return (anchorData[anchorEntry + 5] & 0xff);		// Flags
			}

			// An attribute number outside 0 to 3 yields 0.
			return 0;
		}

		// Compact entries keep the attributes in byte order, so the attribute number is also the
		// byte offset; only the module index is unsigned, e.g. byte 0xC8 reads as index 200 but as
		// delta -56.
		if (whichAttr == 0)
			return (anchorData[(anchorEntry << 2) + whichAttr] & 0xff);	// Unsigned module ID
		return (int) anchorData[(anchorEntry << 2) + whichAttr];		// Signed dX, dY and flags
	}

    /**
     * Parses in order: header, modules, anchor entries, frames, animation steps, animation table,
     * then palettes and pixel data, advancing offset through all of them. Any exception is caught
     * and dropped, so a truncated stream leaves only the fields read before the failure.
     */
    final void loadFromBytes(byte data[], int offset)
	{
		try
		{
			int j, k, a;
			System.gc();
			// A version other than 991 only prints a message; parsing continues with the same
			// layout.
			short version = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));

			if (version != 991)
				System.out.println("ERROR: Invalid BSprite version !");

			// Flags are four bytes, low byte first.
			flags = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
			extendedFormat = ((flags & 0x400) != 0) ? true : false;
			moduleCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
			if (moduleCount > 0)
			{
				moduleWidth = new byte[moduleCount];
				moduleHeight = new byte[moduleCount];
				moduleType = new byte[moduleCount];
				moduleColor = new int[moduleCount];

				for (j = 0; j < moduleCount; j++)
				{
					// A leading byte 255 or 254 marks a rectangle module, with a four-byte color
					// before its width and height; any other byte is already the width.
					if ((data[offset] & 0xff) == 255)		// Wireframe rectangle
					{
						offset++;
						moduleType[j] = 1;
						moduleColor[j] = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) +
							((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
						offset += 4;
					}
					else if ((data[offset] & 0xff) == 254)		// Filled rectangle
					{
						offset++;
						moduleType[j] = 2;
						moduleColor[j] = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) +
							((data[offset + 2] & 0xff) << 16) + ((data[offset + 3] & 0xff) << 24);
						offset += 4;
					}
					else						// Regular module
						moduleType[j] = 0;
					
					moduleWidth[j] = data[offset++];
					moduleHeight[j] = data[offset++];
				}
			}

			// k is the anchor entry count; the entries are copied raw and left for getAnchorValue
			// to decode.
			if ((k = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
			{
				if (extendedFormat)
					anchorData = new byte[k * 6];
				else
					anchorData = new byte[k << 2];
				System.arraycopy(data, offset, this.anchorData, 0, this.anchorData.length);
				offset += this.anchorData.length;
			}

			if ((k = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
			{
				sequenceLength = new byte[k];
				sequenceStart = new short[k];

				// Each frame record is four bytes: number of anchor entries, a skipped byte, and
				// the first anchor entry as 16 bits.
				for (j = 0; j < k; j++)
				{
					sequenceLength[j] = data[offset++];
					offset++;
					sequenceStart[j] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				}

				// Bounds for every frame follow unless flag bit 0x1000 is set, and alternate
				// bounds follow when bit 0x2000 is set.
				if ((flags & 0x1000) != 0x1000)
				{
					a = k << 2;
					frameBounds = new byte[a];
					for (j = 0; j < a; j++)
						frameBounds[j] = data[offset++];
				}

				if ((flags & 0x2000) == 0x2000)
				{
					a = k << 2;
					extraFrameBounds = new byte[a];
					for (j = 0; j < a; j++)
						extraFrameBounds[j] = data[offset++];
				}
			}

			// k animation steps of five bytes each, copied raw.
			if ((k = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
			{
				frameEntries = new byte[k * 5];
				System.arraycopy(data, offset, this.frameEntries, 0, this.frameEntries.length);
				offset += this.frameEntries.length;
			}

			// Animation records share the frame record layout: step count, skipped byte, first
			// step index.
			if ((k = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
			{
				frameCounts = new byte[k];
				frameStart = new short[k];

				for (j = 0; j < k; j++)
				{
					frameCounts[j] = data[offset++];
					offset++;
					frameStart[j] = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
				}
			}

			if (moduleCount > 0)
			{
				if ((flags & 0x1000000) != 0)					// Flags bit 24 - indexed
				{
					short shortValue;

					// shortValue names the palette color format, tested below as 8888, 4444, 5551
					// or 565.
					shortValue = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					paletteCount = (data[offset++] & 0xff);
					// A palette size byte of 0 means 256 colors.
					if ((k = (data[offset++] & 0xff)) == 0)
						k = 256;

					// Room for 16 palettes whatever paletteCount is; rows past paletteCount stay
					// null, and decodeModule returns null for them.
					palettes = new int[16][];

					for (a = 0; a < paletteCount; a++)
					{
						palettes[a] = new int[k];

						if (shortValue == -30584) // 8888
						{
							for (j = 0; j < k; j++)
							{
								// 8888 colors are taken as read; any alpha byte below 0xff sets
								// hasAlpha, so Images are built with alpha processing.
								int longValue = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) +
									((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);									
								if ((longValue & 0xff000000) != 0xff000000)
									hasAlpha = true;
								palettes[a][j] = longValue;
							}
						}
						else if (shortValue == 0x4444) // 4444 -> 8888
						{
							for (j = 0; j < k; j++)
							{
								int i = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
								if ((i & 0xf000) != 0xf000)
									hasAlpha = true;
								// Each nibble is doubled into a byte, e.g. 0xF8C4 becomes
								// 0xFF88CC44.
								i = ((i & 0xf000) << 16) | ((i & 0xf000) << 12) |
									((i & 0x0f00) << 12) | ((i & 0x0f00) << 8) |
									((i & 0x00f0) << 8) | ((i & 0x00f0) << 4) |
									((i & 0x000f) << 4) | (i & 0x000f);
								palettes[a][j] = i;
							}
						}
						else if (shortValue == 0x5515) // 5551 -> 8888
						{
							int i, alpha;
							for (j = 0; j < k; j++)
							{
								i = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
								alpha = 0xff000000;
								if ((i & 0x8000) != 0x8000)
								{
									alpha = 0;
									hasAlpha = true;
								}
								// A clear top bit gives a fully transparent color, and each 5-bit
								// channel moves to the top of its byte, so 0xFFFF becomes
								// 0xFFF8F8F8.
								palettes[a][j] = alpha | ((i & 0x7c00) << 9) | ((i & 0x03e0) << 6) | ((i & 0x001f) << 3);
							}
						}
						else if (shortValue == 0x6505) // 565 -> 8888
						{
							int i, alpha;
							for (j = 0; j < k; j++)
							{
								i = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
								alpha = 0xff000000;
								if (i == 0xf81f)		// Transparent color
								{
									alpha = 0x00000000;
									hasAlpha = true;
								}
								// Only the exact value 0xf81f becomes transparent; others are
								// opaque, e.g. 0xFFFF becomes 0xFFF8FCF8.
								palettes[a][j] = alpha | ((i & 0xf800) << 8) | ((i & 0x07e0) << 5) | ((i & 0x001f) << 3);
							}
						}
					}

					compression = (short) ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
					if (compression == 0x64f0 || compression == 0x5602) // Palette index mask and run length shift
					{
						int _mask;
						// Finds how many bits a palette index needs: k = 16 ends with paletteShift
						// 4 and paletteMask 15, k = 256 with 8 and 255.
						for (j = k - 1, _mask = 1, paletteShift = 0; j != 0; _mask <<= 1, paletteShift++)
							j >>= 1;
						this.paletteMask = _mask - 1;
					}

					if (moduleCount > 0)
					{
						moduleOffsets = new int[moduleCount];

						a = 0;
						// This walk only reads size words to fill moduleOffsets; offset itself
						// stays on the first size word for the copy or recompression below.
						int offs = offset;
						for (j = 0; j < moduleCount; j++)
						{
							int len = (data[offs++] & 0xff) + ((data[offs++] & 0xff) << 8);
							moduleOffsets[j] = a;
							offs += len;
							a += len;
						}
						
						// Palettes of at most 64 colors (shift 6 or less) are repacked as 0x64f0
						// runs, palettes of at most 127 colors as 0x27f1; other data is copied
						// unchanged.
						if (compression == 0x5602 && ((paletteShift <= 6) || (k <= 127))) // Recompress 8 bit data when the palette is small enough
						{
							int value = 0, maxrun = 0;
							if (paletteShift <= 6)
							{
								value = 0x64f0;
								// Run capacity is what the bits above the index can hold plus one:
								// shift 4 gives (0xF0 >> 4) + 1 = 16, shift 6 gives (0xC0 >> 6) +
								// 1 = 4.
								maxrun = ((( (0xff) & ~paletteMask) >> paletteShift) + 1);
							}
							else if (k <= 127)
							{
								// Run bytes are stored as length + 128 and must stay below 256,
								// while literal indices stay at 127 or below, so a run byte and an
								// index byte never look alike.
								value = 0x27f1;
								maxrun = 127;
							}

							// Two passes over the same source: the first only counts output bytes
							// into f so buffer gets its exact size, the second writes them. In the
							// first pass the source position is offset, which steps over each size
							// word, plus the pixels consumed so far.
							int stream_index = 0, compressed_index = 0, b, c, d, e, f;
							e = 0;
							f = 0;

							// First pass: compute the compressed size
							for (j = 0; j < moduleCount; j++)
							{
								offset += 2;		// Skip size word
								if (moduleType[j] == 0)
								{
									b = 1;
									d = data[offset + stream_index++];
									for (c = 0, k = (moduleWidth[j] & 0xff) * (moduleHeight[j] & 0xff); ++c < k;)
									{
										e = data[offset + stream_index++];
										// A run grows while the next pixel matches and maxrun is
										// not reached; otherwise the finished run is counted as
										// one byte for 0x64f0, or for 0x27f1 as one index byte
										// plus a count byte when the run is longer than one pixel.
										if (e == d && b != maxrun)
										{
											b++;
											continue;
										}

										switch (value)
										{
											case 0x64f0:
												f++;
												break;
											case 0x27f1:
												if (b > 1)
													f++;
												f++;
												break;
										}
										b = 1;
										d = e;
									}

									// The run still open at the end of the module is counted the
									// same way.
									switch (value)
									{
										case 0x64f0:
											f++;
											break;
										case 0x27f1:
											if (b > 1)
												f++;
											f++;
											break;
									}
								}
							}

							// Second pass: write the compressed data
							byte buffer[] = new byte[f];
							stream_index = 0;
							compressed_index = 0;
							// The first pass moved offset past every size word, so subtracting two
							// bytes per module returns to the first size word.
							offs = offset - (moduleCount << 1);
							for (j = 0; j < moduleCount; j++)
							{
								offs += 2;		// Skip size word
								if (moduleType[j] == 0)
								{
									b = 1;
									d = data[offs + stream_index++];
									for (c = 0, k = (moduleWidth[j] & 0xff) * (moduleHeight[j] & 0xff); ++c < k;)
									{
										e = data[offs + stream_index++];
										if (e == d && b != maxrun)
										{
											b++;
											continue;
										}

										switch (value)
										{
											case 0x64f0:
												// A run of 3 pixels of index 5 with shift 4 becomes
												// ((3 - 1) << 4) | 5 = 0x25.
												buffer[compressed_index++] = (byte) ((((b - 1) << this.paletteShift) | d) & 0xff);
												break;
											case 0x27f1:
												// A run of 4 pixels of index 9 becomes bytes 132 and
												// 9; a single pixel becomes just 9.
												if (b > 1)
													buffer[compressed_index++] = (byte) (b + 128);
												buffer[compressed_index++] = (byte) d;
												break;
										}
										b = 1;
										d = e;
									}

									switch (value)
									{
										case 0x64f0:
											buffer[compressed_index++] = (byte) ((((b - 1) << this.paletteShift) | d) & 0xff);
											break;
										case 0x27f1:
											if (b > 1)
												buffer[compressed_index++] = (byte) (b + 128);
											buffer[compressed_index++] = (byte) d;
											break;
									}
								}
								// The next module starts where this one's output ends;
								// moduleOffsets[0] keeps its earlier value of 0.
								if (j != moduleCount - 1)
									moduleOffsets[j + 1] = compressed_index;
							}

							pixelData = buffer;
							// compression now names the new encoding, so decodeModule reads buffer
							// in that format.
							compression = (short) value;
						}
						else
						{
							// Copy path: module data is joined without its size words at the
							// offsets computed above.
							pixelData = new byte[a];
							for (j = 0; j < moduleCount; j++)
							{
								k = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
								System.arraycopy(data, offset, this.pixelData, moduleOffsets[j], k);
								offset += k;
							}
						}
					}
				}
			}
			else
				System.out.println("WARNING: sprite with num modules = " + moduleCount);
			System.gc();
		}
		catch (Exception e) { }
	}

	// Get integer frame attribute
    final int getFrameX(int frame) { return (int) frameBounds[frame << 2]; }
    final int getFrameY(int frame) { return (int) frameBounds[(frame << 2) + 1]; }
    /**
     * Width and height are unsigned, so byte 0xC8 gives 200, while X and Y above keep their sign.
     */
    final int getFrameWidth(int frame) { return (frameBounds[(frame << 2) + 2] & 0xff); }
    final int getFrameHeight(int frame) { return (frameBounds[(frame << 2) + 3] & 0xff); }
    /**
     * A module's offset is read from anchor entry sequenceStart[frame] + module, attribute 1 for X
     * and 2 for Y.
     */
    final int getModuleX(int frame, int module) { return getAnchorValue(this.sequenceStart[frame] + module, 1); }
    final int getModuleY(int frame, int module) { return getAnchorValue(this.sequenceStart[frame] + module, 2); }

	// Set user frame
    final void playSequence(int slot, int frame, boolean loop)
    {
		// frame here is an animation index into frameCounts and frameStart; the step timer
		// restarts at zero.
		this.seqIndex[slot] = frame;
        this.frameIndex[slot] = 0;
        this.frameTick[slot] = 0;
        this.isLooping[slot] = loop;
    }

	final void playSequenceReversed(int slot, int frame, boolean loop)
    {
		this.seqIndex[slot] = frame;
        // Starts on the animation's last step; advanceFrame only counts upward, so from here the
        // next completed step ends or loops the animation.
        this.frameIndex[slot] = (frameCounts[this.seqIndex[slot]] & 0xff) - 1;
        this.frameTick[slot] = 0;
        this.isLooping[slot] = loop;
    }

	// Get sequence of specified slot
	final int getSequence(int slot) { return this.seqIndex[slot]; }
	
	// Get frame currently shown by specified slot
    final int getCurrentFrame(int slot) { return (this.frameEntries[(this.frameStart[this.seqIndex[slot]] +
		this.frameIndex[slot]) * 5] & 0xff); }
	
	// Paint specified slot and return frame index
    final int paintFrame(Graphics g, int slot, int dx, int dy, int flags, int x, int y)
    {
        // Byte offset of the slot's current five-byte step entry.
        int entryIndex = (this.frameStart[this.seqIndex[slot]] + this.frameIndex[slot]) * 5;
        
		int frame = (int) this.frameEntries[entryIndex] & 0xff;
        // The step's dX and dY enter through x and y, and drawing happens at dx - x: with dx 100,
        // x 0 and dX 5 the frame lands at 105, or at 95 when flip bit 1 is set.
        if ((flags & 1) != 0)
            x += (int) (this.frameEntries[entryIndex + 2]);
        else
            x -= (int) (this.frameEntries[entryIndex + 2]);
        
		if ((flags & 2) != 0)
            y += (int) (this.frameEntries[entryIndex + 3]);
        else
            y -= (int) (this.frameEntries[entryIndex + 3]);
        
		// The step's low four flag bits are XORed into the caller's flags, so a step flip and a
		// caller flip cancel out.
		drawSpriteFrame(g, frame, dx - x, dy - y, flags ^ (this.frameEntries[entryIndex + 4] & 0xf), x, y);
        // Returns the step index within the animation, not the frame number that was drawn.
        return this.frameIndex[slot];
    }

	// Modifie le delai + passe a l'image suivante
    final int advanceFrame(int slot, boolean bUserMode)
	{
		// In user mode the caller moves frameIndex itself, so the timer is left alone.
		if (bUserMode)
			return this.frameIndex[slot];

		int entryIndex;

		entryIndex = (this.frameStart[this.seqIndex[slot]] + this.frameIndex[slot]) * 5;
		for (int i = 0; ++i > 0;)
		{
			// One tick per call; when the tick count reaches the step's duration byte the next
			// step begins. With duration 2 on a three-step looping animation, each step lasts two
			// calls before moving on, and step 2 wraps to step 0.
			if (++this.frameTick[slot] >= (this.frameEntries[entryIndex + 1] & 0xff))
			{
				if (++this.frameIndex[slot] >= (this.frameCounts[this.seqIndex[slot]] & 0xff))
				{
					if (this.isLooping[slot])
					{
						this.frameTick[slot] = 0;
						this.frameIndex[slot] = 0;
					}
					else
					{
						// A non-looping animation stays on its last step and keeps frameTick at
						// the duration, which is what makes isLastFrame return true.
						this.frameIndex[slot]--;
						break;
					}
				}
				else
				{
					this.frameTick[slot] = 0;
					break;
				}

				break;
			}
			break;
		}
		return this.frameIndex[slot];
	}

	// Indique si on arrive a la derniere image d'une sequence non repetitive
	final boolean isLastFrame(int slot)
	{
		int entryIndex;
		entryIndex = (this.frameStart[this.seqIndex[slot]] + this.frameIndex[slot]) * 5;
		// True only for a non-looping slot on its final step whose duration has run out; looping
		// slots never report an end.
		if (!this.isLooping[slot] && (this.frameIndex[slot] + 1) == (this.frameCounts[this.seqIndex[slot]] & 0xff) &&
			this.frameTick[slot] >= (this.frameEntries[entryIndex + 1] & 0xff))
		{
			return true;
		}

		return false;
	}

	// Paint specified frame
    final void drawSpriteFrame(Graphics g, int frameId, int x, int y, int seqFlags, int offsetX, int offsetY)
    {
        // frameId here is a frame index into sequenceLength and sequenceStart.
        int counter = this.sequenceLength[frameId] & 0xff;

		// Anchor entries are painted in order, so later modules cover earlier ones.
		for (int i = 0; i < counter; i++)
            paintModule(g, frameId, i, x, y, seqFlags, offsetX, offsetY);
    }

	// Dessine un module sur l'ecran a une etape donnee
	final void paintModule(Graphics g, int ownerFrame, int partIndex, int x, int y, int flags, int offsetX, int offsetY)
	{
		int item, temp, it;

		// The frame's first anchor entry plus partIndex gives this part's entry.
		item = this.sequenceStart[ownerFrame] + partIndex;
		temp = getAnchorValue(item, 3);
		it = getAnchorValue(item, 0);
		// Flip bits mirror the anchor offset; for plain modules the module size is also subtracted
		// below.
		if ((flags & 1) != 0)
            x -= getAnchorValue(item, 1);
        else
            x += getAnchorValue(item, 1);
		if ((flags & 2) != 0)
            y -= getAnchorValue(item, 2);
        else
            y += getAnchorValue(item, 2);

		// Anchor flag 0x10 makes the entry point at a whole frame, painted recursively with the
		// entry's low four flag bits XORed in.
		if ((temp & 0x10) != 0)
		{
			drawSpriteFrame(g, it, x, y, flags ^ (temp & 0xf), offsetX, offsetY);
			return;
		}

		// A 16-wide module at dX 4 under flip bit 1 with x 100 is placed at 100 - 4 - 16 = 80.
		if ((flags & 1) != 0)
			x -= (moduleWidth[it] & 0xff);							// Flip X
		if ((flags & 2) != 0)
			y -= (moduleHeight[it] & 0xff);							// Flip Y

		drawModule(g, it, x, y, flags ^ (temp & 0xf));
    }

	// Dessine un module de specifie sur l'ecran
    final void drawModule(Graphics g, int index, int x, int y, int flags)
	{
		Image image = null;
        int w = moduleWidth[index] & 0xff, h = moduleHeight[index] & 0xff;
        // Zero-sized modules draw nothing, and so do modules wholly outside the clip rectangle.
        if (w <= 0 || h <= 0)
			return;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        if (x + w >= clipX && y + h >= clipY && x < clipX + clipW && y < clipY + clipH)
		{
			// Rectangle modules are inside this test too, so without flag bit 0x1000000 no module
			// is drawn.
			if ((this.flags & 0x1000000) != 0)					// Flags bit 24 - indexed
			{
				if (moduleType[index] == 0)
				{
					// This instance's imageCache row for the current palette is checked first; a
					// miss decodes the module and registers the new Image through cacheImage.
					if (this.imageCache != null && this.imageCache[currentPalette] != null)
						image = this.imageCache[currentPalette][index];

					if (image == null)
					{
						int[] temp;
						if ((temp = decodeModule(index, flags)) == null)
						{
							System.out.println("DecodeImage() FAILED !");
							return;
						}
						
                            image = createImageFromRgb(temp, w, h, this.hasAlpha);
							cacheImage(index, image);
						}

					 // Bits 1, 2 and 4 pick one of eight drawRegion transforms, so cached Images
					 // stay untransformed and one Image serves every orientation.
					 w = image.getWidth();
					 h = image.getHeight();
					int transX = 0;
					int transY = 0;
					if ((flags & 1) != 0)
					{
						if ((flags & 2) != 0)
						{
							if ((flags & 4) != 0)
								g.drawRegion(image, transX, transY, w, h, Sprite.TRANS_ROT270, x, y, 0);
							else
								g.drawRegion(image, transX, transY, w, h, Sprite.TRANS_ROT180, x, y, 0);
						}
						else
						{
							if ((flags & 4) != 0)
								g.drawRegion(image, transX, transY, w, h, Sprite.TRANS_MIRROR_ROT90, x, y, 0);
							else
								g.drawRegion(image, transX, transY, w, h, Sprite.TRANS_MIRROR, x, y, 0);
						}
					}
					else
					{
						if ((flags & 2) != 0)
						{
							if ((flags & 4) != 0)
								g.drawRegion(image, transX, transY, w, h, Sprite.TRANS_MIRROR_ROT270, x, y, 0);
							else
								g.drawRegion(image, transX, transY, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
						}
						else
						{
							if ((flags & 4) != 0)
								g.drawRegion(image, transX, transY, w, h, Sprite.TRANS_ROT90, x, y, 0);
							else
								g.drawRegion(image, transX, transY, w, h, Sprite.TRANS_NONE, x, y, 0);
						}
					}
				}
				else
				{
					// Rectangle modules use their packed moduleColor; type 1 is outlined and any
					// other non-image type is filled.
					g.setColor(moduleColor[index]);

					if (moduleType[index] == 1)
						g.drawRect(x, y, w, h);
					else
						g.fillRect(x, y, w, h);
				}
			}
		}
	}

	// Decode the pixels of a module into the shared pixel buffer
	final int[] decodeModule(int moduleIndex, int flags)
	{
		// Returns null when there is no pixel data, the module is not an image, it is larger than
		// pixelBuffer or the palette row is null; otherwise it returns pixelBuffer itself.
		if (pixelData == null || moduleOffsets == null)
			return null;

		if (moduleType[moduleIndex] == 0)		// 0 = image, 1 = wireframe rectangle, 2 = filled rectangle
		{
			int sizeX, sizeY;
			sizeX = (moduleWidth[moduleIndex] & 0xff);
			sizeY = (moduleHeight[moduleIndex] & 0xff);

			if (sizeX * sizeY > pixelBuffer.length)
			{
				System.out.println("ERROR: sizeX x sizeY > temp.length (" + sizeX + " x " + sizeY + " = " + (sizeX * sizeY) + " > " + pixelBuffer.length + ") !!!");
				return null;
			}
				
			int[] temp = pixelBuffer;
			int[] palette = this.palettes[this.currentPalette];
			if (palette == null)
				return null;

			byte stream[] = this.pixelData;
			int streamOffset = (this.moduleOffsets[moduleIndex] & 0xffffffff);
			int i, j;
			i = j = 0;
			// sizeX now holds the pixel count; each branch fills the buffer row by row from the
			// module's offset in pixelData.
			sizeX = sizeX * sizeY;

			if (this.compression == 0x64f0) // Run length and palette index packed in one byte
			{
				while (i < sizeX)
				{
					int value = (stream[streamOffset++] & 0xff);
					int color = palette[value & this.paletteMask];
					// The count field holds run length minus one, so the loop runs count + 1
					// times: byte 0x25 with shift 4 writes palette[5] three times.
					for (int count = value >> paletteShift; count-- >= 0;)
						temp[i++] = color;
				}
			}
			else if (this.compression == 0x27f1) // RLE, bytes above 127 start a run
			{	
				while (i < sizeX)
				{
					int value;
					value = (stream[streamOffset++] & 0xff);
					// A byte above 127 is a run of value - 128 copies of the next byte's color; a
					// smaller byte is a single pixel's index.
					if (value > 127)
					{
						int color = palette[ (stream[streamOffset++] & 0xff)];
						for (value -= 128; value-- > 0;)
							temp[i++] = color;
					}
					else
						temp[i++] = palette[value];
				}
			}
			else if (this.compression == 0x56f2) // RLE, bytes above 127 start a run of raw pixels
			{
				while (i < sizeX)
				{
					int value, color;
					value = (stream[streamOffset++] & 0xff);
					// Here the roles are swapped: above 127, value - 128 raw indices follow;
					// otherwise the next index repeats value times.
					if (value > 127)
					{
						for (value -= 128; value-- > 0;)
							temp[i++] = palette[(stream[streamOffset++] & 0xff)];
					}
					else
					{
						color = palette[(stream[streamOffset++] & 0xff)];
						for (; value-- > 0;)
							temp[i++] = color;
					}
				}
			}
			else if (this.compression == 0x1600) // 4bit - 16 colors
			{
				// Two pixels per byte, high nibble first; the 0x0400 and 0x0200 branches below
				// pack four and eight pixels, most significant bits first.
				while (i < sizeX)
				{
					temp[i++] = palette[((stream[streamOffset] >> 4) & 0xf)];
					temp[i++] = palette[(stream[streamOffset] & 0xf)];
					streamOffset++;
				}
			}
			else if (this.compression == 0x0400) // 2bit - 4 colors
			{
				while (i < sizeX)
				{
					temp[i++] = palette[((stream[streamOffset] >> 6) & 0x3)];
					temp[i++] = palette[((stream[streamOffset] >> 4) & 0x3)];
					temp[i++] = palette[((stream[streamOffset] >> 2) & 0x3)];
					temp[i++] = palette[(stream[streamOffset] & 0x3)];
					streamOffset++;
				}
			}
			else if (this.compression == 0x0200) // 1bit - 2 colors
			{
				while (i < sizeX)
				{
					temp[i++] = palette[((stream[streamOffset] >> 7) & 0x1)];
					temp[i++] = palette[((stream[streamOffset] >> 6) & 0x1)];
					temp[i++] = palette[((stream[streamOffset] >> 5) & 0x1)];
					temp[i++] = palette[((stream[streamOffset] >> 4) & 0x1)];
					temp[i++] = palette[((stream[streamOffset] >> 3) & 0x1)];
					temp[i++] = palette[((stream[streamOffset] >> 2) & 0x1)];
					temp[i++] = palette[((stream[streamOffset] >> 1) & 0x1)];
					temp[i++] = palette[(stream[streamOffset] & 0x1)];
					streamOffset++;
				}
			}
			else if (this.compression == 0x5602) // 8bit - one byte per pixel
			{
				// One palette index byte per pixel.
				while (i < sizeX)
					temp[i++] = palette[(stream[streamOffset++] & 0xff)];
			}
			return temp;
		}
		return null;
	}

	final void setCurrentPalette(int index)
	{
		// Changes which palette later decodes use and which imageCache row new Images go into.
		this.currentPalette = index;
	}

	final int getCurrentPalette()
	{
		return this.currentPalette;
	}

	// Compute textWidth and textHeight of a string
	final void measureText(String string)
	{
        int customOffset, length, size, j, c;
		
		textWidth = 0;
		// Height starts at one line, using frame 0's height; each '|' adds lineSpacing plus that
		// height.
		textHeight = getFrameHeight(0);
		size = 0;

        if (textStart >= 0)
            customOffset = textStart;
        else
            customOffset = 0;
        
		if (textEnd >= 0)
            length = textEnd;
        else
            length = string.length();

        for (j = customOffset; j < length; j++)
		{
			// Only the low byte of each char is used, so text is treated as single-byte codes.
			c = string.charAt(j) & 0xff;
			
			// A space advances by frame 0's width without drawing anything.
			if (c == 32)
				size += this.charSpacing + this.getFrameWidth(0);
			else if (c == 124)	// '|'
			{
				if (size > textWidth)
					textWidth = size;
				size = 0;
				textHeight += this.lineSpacing + getFrameHeight(0);
			}
			else if (c != 94 && c != 126)
			{
				// Character to frame mapping shared with drawText and wrapText: '{' uses frame
				// 122, '¡' frame 123, codes from 191 start at frame 91 (192 gives 92), other codes
				// above 32 subtract 32 ('A', 65, gives 33). '^' and '~' take the next character as
				// an argument, so both are skipped.
				if (c == 123) // '{'
					c = 122; // 'z'
				else if (c == 161) // '¡'
					c = 123; // '{'
				else if (c >= 191) // '¿'
					c = (c - 191) + 91;
				else if (c > 32)
					c -= 32;
				// A glyph's advance is charSpacing plus the frame's width plus its signed X
				// offset.
				size += this.charSpacing + getFrameWidth(c) + getFrameX(c);
			}
			else
				j++;
		}
		if (size > textWidth)
			textWidth = size;
    }

	final void drawText(Graphics g, String string, int penX, int textTop, int flags)
	{
        // penX is the horizontal position and textTop the vertical one. The vertical start is moved by
        // the dY byte of the first anchor entry.
        int y = textTop - this.anchorData[2];
        
		// Alignment uses MIDP Graphics anchor bits: RIGHT (8) moves left by the full width,
		// HCENTER (1) by half; BOTTOM (32) moves up by the full height, VCENTER (2) by half. With
		// none of these set, no measuring is done.
		if ((flags & 0x2b) != 0)
		{
			measureText(string);
            if ((flags & 8) != 0)
                penX -= textWidth;
            else if ((flags & 1) != 0)
                penX -= textWidth >> 1;
            if ((flags & 32) != 0)
                y -= textHeight;
            else if ((flags & 2) != 0)
                y -= textHeight >> 1;
        }

		int customOffset, length, lineStartX = penX;
		int charIndex, j;

		// basePalette is the palette that '#' and the end of the call return to.
		int basePalette = this.currentPalette;

        if (textStart >= 0)
            customOffset = textStart;
        else
            customOffset = 0;
        
		if (textEnd >= 0)
            length = textEnd;
        else
            length = string.length();

		for (j = customOffset; j < length; j++)
		{
			charIndex = string.charAt(j) & 0xff;
			if (charIndex == 32) // ' '
                penX += charSpacing + getFrameWidth(0);
			else if (charIndex == 124) // '|'
			{
                penX = lineStartX;
                y += lineSpacing + getFrameHeight(0);
            }
			else if (charIndex == 35) // '#'
			{
				// '#' also consumes the character after it.
				j++;
				this.currentPalette = basePalette;
			}
			else if (charIndex == 94) // '^'
			{
				j++;
                // The next character is read as a digit, '3' giving palette 3; '^' lasts until '#'
                // or the end, while '~' also makes it the new base.
                currentPalette = string.charAt(j) - 48;
            }
			else if (charIndex == 126) // '~'
			{
				j++;
				currentPalette = string.charAt(j) - 48;
				basePalette = currentPalette;
			}
			else
			{
				if (charIndex == 123) // '{'
                    charIndex = 122; // 'z'
                else if (charIndex == 161) // '¡'
					charIndex = 123; // '{'
				else if (charIndex >= 191) // '¿'
					charIndex = (charIndex - 191) + 91;
				else if (charIndex > 32)
					charIndex -= 32;
				// Glyphs are whole frames drawn without flips; the pen moves by the same advance
				// measureText uses, so measured and drawn widths agree.
				drawSpriteFrame(g, charIndex, penX, y, 0, 0, 0);
				penX += charSpacing + getFrameWidth(charIndex) + getFrameX(charIndex);
			}
        }

		// Restores basePalette, which a '~' code may have changed, so the last '~' palette stays
		// selected after the call.
		this.currentPalette = basePalette;
    }

	final void wrapText(String string, int size)
	{
        int nextBreak, length, textStart, textEnd, j, c;
		
        // These locals shadow the static fields: textEnd is the running pixel width of the current
        // line and nextBreak the width up to its last space.
        textStart = nextBreak = 0;
        textEnd = 0;
        length = string.length();
		lineCount = 0;

		for (j = 0; j < length; j++)
		{
			c = string.charAt(j) & 0xff;
			if (c == 32)			// ' '
			{
                nextBreak = textEnd;
                // A space records itself as the candidate end of the current line; later spaces
                // overwrite it until the line overflows.
                lineBreaks[lineCount] = j;
				textEnd += this.charSpacing + getFrameWidth(0);
            }
			else if (c == 124)			// '|'
			{
				textEnd = 0;
				nextBreak = 0;
				// '|' forces a break and starts the next line at zero width.
				lineBreaks[lineCount++] = j;
			}
			else if (c != 94 && c != 126)		// other than '^', '~'
			{
				if (c == 123) // '{'
					c = 122; // 'z'
				else if (c == 161) // '¡'
					c = 123; // '{'
				else if (c >= 191) // '¿'
					c = (c - 191) + 91;
				else if (c > 32)
					c -= 32;

				textEnd += this.charSpacing + getFrameWidth(c) + getFrameX(c);
				if (textEnd > size)
				{
					// On overflow the line ends at the last recorded space and the words after it
					// carry over: width 95 at overflow, 60 at that space and charSpacing 1 start
					// the new line at 34.
					textEnd = textEnd - nextBreak - this.charSpacing;
					nextBreak = 0;
					lineCount++;
				}
			}
			else
				j++;
		}
		// The string length closes the last line, so lineCount is at least one after every call.
		lineBreaks[lineCount++] = length;
	}

	// Draw a string using current font
	final int drawWrappedText(Graphics g, String str, int x, int y, int width, int start, int maxLines, int anchorBits, int drawMode, boolean isWrapped)
	{
		int lineStep, totalHeight, end, i, j;
		i = j = 0;
		if (isWrapped)
			wrapText(str, width);

		// Line height is frame 0's height plus lineSpacing; with height 10, spacing 2 and 3 lines
		// the block is 12 * 3 - 2 = 34 high.
		lineStep = this.lineSpacing + getFrameHeight(0);

		// Modes 2 and 3 size the block by maxLines instead of the wrapped line count.
		if (drawMode != 2 && drawMode != 3)
			totalHeight = lineStep * lineCount - this.lineSpacing;
		else
			totalHeight = lineStep * maxLines - this.lineSpacing;
		// Alignment 0 draws every line, and 2 draws lines start to start + maxLines - 1. Alignments
		// 1 and 3 only measure.
		if (drawMode == 0 || drawMode == 2)
		{
			// VCENTER and BOTTOM are applied once for the whole block, not per line.
			if ((anchorBits & 2) != 0)
				y -= totalHeight >> 1;
			else if ((anchorBits & 32) != 0)
				y -= totalHeight;
			if (drawMode == 0)
			{
				start = 0;
				maxLines = lineCount;
			}
			// The window is clamped to the wrapped lines: start 2, maxLines 5 and 4 lines give end
			// 4.
			end = start + maxLines > lineCount ? lineCount : start + maxLines;
			int paletteOnEntry = this.currentPalette;
			for (j = start; j < end; j++)
			{
				// Negative line numbers are skipped but still take up their vertical space.
				if (j >= 0)
				{
					// A line starts one past the previous break character, skipping the space or
					// '|', and ends at its own break.
					textStart = j > 0 ? lineBreaks[j - 1] + 1 : 0;
					textEnd = lineBreaks[j];
					// Only horizontal bits 1, 4 and 8 are kept and TOP (16) is added, because the
					// block was already placed vertically.
					anchorBits &= 13;
					anchorBits |= 16;
					drawText(g, str, x, y + (j - start) * lineStep, anchorBits);
				}
			}
			this.currentPalette = paletteOnEntry;
			// Undoes palette codes and the per-line range, so later measureText and drawText calls
			// use the whole string.
			textStart = textEnd = -1;
		}
		// Modes 2 and 3 return the number of lines; modes 0 and 1 return the block height.
		if (drawMode == 2 || drawMode == 3)
			return lineCount;
		return totalHeight;
	}
	
	public static final void initCache()
	{
		// Discards any earlier cache, then builds one group of 200 positions; setCacheGroup maps
		// every group number to 0 to match.
		freeCache();
		spriteCache = new BSprite[1][];
		cachePaletteIndex = new int[1][];
		cacheImageIndex = new int[1][];
		cachePosition = new int[1];
		cacheCapacity = new int[1];
		spriteCache[0] = new BSprite[200];
        cachePaletteIndex[0] = new int[200];
        cacheImageIndex[0] = new int[200];
        cacheCapacity[0] = 200;
    }
	
	final static void releaseFromCache(BSprite bsprite)
	{
		if (bsprite == null)
			return;

		int g = bsprite.cacheGroup;
		
		// Every position owned by this sprite is cleared and its Image dropped from the sprite's
		// imageCache; cachePosition is not moved.
		for (int j = 0; j < spriteCache[g].length; j++)
		{
			if (bsprite == spriteCache[g][j])
			{
				if (spriteCache[g][j].imageCache != null && spriteCache[g][j].imageCache[cachePaletteIndex[g][j]] != null)
					spriteCache[g][j].imageCache[cachePaletteIndex[g][j]][cacheImageIndex[g][j]] = null;
				spriteCache[g][j] = null;
			}
		}
		System.gc();
	}

    final static void clearCache()
	{
		if (spriteCache == null)
			return;

		// Empties every position and sets each write position back to 0; sprites stay usable and
		// decode again on their next draw.
		for (int g = 0; g < spriteCache.length; g++)
		{
			for (int j = 0; j < spriteCache[g].length; j++)
			{
				if (spriteCache[g][j] != null)
				{
					if (spriteCache[g][j].imageCache != null && spriteCache[g][j].imageCache[cachePaletteIndex[g][j]] != null)
						spriteCache[g][j].imageCache[cachePaletteIndex[g][j]][cacheImageIndex[g][j]] = null;
					spriteCache[g][j] = null;
				}
			}
			cachePosition[g] = 0;
		}
		System.gc();
	}

	public static final void freeCache()
	{
		if(spriteCache==null)
			return;

		if (spriteCache[0] != null)
		{
			// Each cached Image is dropped from its owner before the tables are released; after
			// this, cacheImage needs initCache again unless cacheDisabled is set.
			for (int j = 0; j < 200; j++)
				if ( spriteCache[0][j] != null)
					spriteCache[0][j].imageCache[ cachePaletteIndex[0][j]][cacheImageIndex[0][j]] = null;
			spriteCache[0] = null;
		}

		spriteCache = null;
		cachePaletteIndex = null;
		cacheImageIndex = null;
		cachePosition = null;
		cacheCapacity = null;
	}

	// Retries until the image can be allocated, flushing the cache on failure
	final static Image createImageFromRgb(int[] rgb, int width, int height, boolean hasAlpha)
	{
        Image image = null;
		
        // Each failed createRGBImage, such as running out of memory, empties the ring cache and
        // collects garbage before retrying, so the method only returns a non-null Image.
        while (image == null)
		{
            try
			{
                image = Image.createRGBImage(rgb, width, height, hasAlpha);
            }
			catch (Error e)
			{
				System.out.println("create rgb imgae err");
				clearCache();
				System.gc();
				Thread.yield();
            }
        }
        return image;
    }

	final void setCacheGroup(int group)
	{
		// Only group 0 exists, so any other value falls back to 0.
		if (group < 0 || group >= 1)
			group = 0;

		this.cacheGroup = group;
	}

	// Store an image in the ring cache, evicting the oldest entry
	final void cacheImage(int module, Image image)
	{
		if (cacheDisabled == true)
			return;

		// Before writing, whatever Image the current position still refers to is removed from its
		// owner's imageCache.
		if (spriteCache[this.cacheGroup][cachePosition[this.cacheGroup]] != null &&
			spriteCache[this.cacheGroup][cachePosition[this.cacheGroup]].imageCache[cachePaletteIndex[this.cacheGroup][cachePosition[this.cacheGroup]]] != null)
		{
			spriteCache[this.cacheGroup][cachePosition[this.cacheGroup]].imageCache[cachePaletteIndex[this.cacheGroup][cachePosition[this.cacheGroup]]][cacheImageIndex[this.cacheGroup][cachePosition[this.cacheGroup]]] = null;
		}

		// Rows are allocated on first use: one per palette, each holding one entry per module.
		if (this.imageCache == null)
			this.imageCache = new Image[this.paletteCount][];
		if (this.imageCache[currentPalette] == null)
			this.imageCache[currentPalette] = new Image[this.moduleCount];

		this.imageCache[currentPalette][module] = image;
		spriteCache[this.cacheGroup][cachePosition[this.cacheGroup]] = this;
		cachePaletteIndex[this.cacheGroup][cachePosition[this.cacheGroup]] = this.currentPalette;
		cacheImageIndex[this.cacheGroup][cachePosition[this.cacheGroup]] = module;
		// The write position moves on and wraps at capacity, so position 199 is followed by 0.
		cachePosition[this.cacheGroup]++;

		int capacity = cacheCapacity[this.cacheGroup];

		if (cachePosition[this.cacheGroup]>= capacity)
			cachePosition[this.cacheGroup] = 0;

		// The position the next call will write is emptied now, so one position is always empty
		// after a call.
		if (spriteCache[this.cacheGroup][cachePosition[this.cacheGroup]] != null)
		{
			if (spriteCache[this.cacheGroup][cachePosition[this.cacheGroup]].imageCache[cachePaletteIndex[this.cacheGroup][cachePosition[this.cacheGroup]]] != null)
			{
				spriteCache[this.cacheGroup][cachePosition[this.cacheGroup]].imageCache[cachePaletteIndex[this.cacheGroup][cachePosition[this.cacheGroup]]][cacheImageIndex[this.cacheGroup][cachePosition[this.cacheGroup]]] = null;
			}
			spriteCache[this.cacheGroup][cachePosition[this.cacheGroup]] = null;
		}
	}

	final int[] renderText(String string, ScaledBitmap filter)
	{
		measureText(string);
		int textWidth = BSprite.textWidth;
		int textHeight = BSprite.textHeight;
		Image image = null;
		// Text is drawn through a mutable Image so glyphs go through the normal drawModule path,
		// and the pixels are then read back.
		image = Image.createImage(textWidth, textHeight);
		Graphics graphics = image.getGraphics();
		int[] rgb = new int[textWidth * textHeight];
		// Background fill; every pixel still equal to it after drawing, read back as opaque, is
		// set to fully transparent 0.
		int transColor = 0xff00ff;
		
		for (int count = 0; count < rgb.length; count++)
			rgb[count] = transColor;
		
		graphics.drawRGB(rgb, 0, textWidth, 0, 0, textWidth, textHeight, false);
		// Anchor 20 is TOP | LEFT, so the text starts at the image corner without alignment
		// shifts.
		drawText(graphics, string, 0, 0, 20);
		
		image.getRGB(rgb, 0, textWidth, 0, 0, textWidth, textHeight);
		for (int count2 = 0; count2 < rgb.length; count2++)
		{
			if (rgb[count2] == (transColor | 0xff000000))
				rgb[count2] = 0x00000000;
		}
		
		// With a filter, the result is whatever filter.getPixels returns after drawScaled; without
		// one, the textWidth * textHeight ARGB array.
		if (filter != null)
		{
			filter.drawScaled(rgb, textWidth, textHeight);
			return filter.getPixels();
		}
		else
			return rgb;
	}

	final int[] renderFrame(int frame, int flags, ScaledBitmap filter)
	{
		int fw = getFrameWidth(frame);
		int fh = getFrameHeight(frame);
		// Modules are shifted by the absolute frame X and Y: frame X -8 puts a module with dX 0 at
		// column 8.
		int frameLeft = getFrameX(frame);
		int frameTop = getFrameY(frame);
		int[] rgb = new int[fw * fh];

		return renderFrameInto(frame, rgb, fw, frameLeft, frameTop, fw, fh, flags, filter);
	}
	
	final int[] renderFrameInto(int frame, int[] bigRgb, int bigRgbWidth, int fx, int fy, int bw, int bh, int flags, ScaledBitmap filter)
	{
		// bigRgbWidth is the row stride of bigRgb; bw and bh only size the filter input.
		int seqLength = this.sequenceLength[frame] & 0xff;
		
		for (int i = 0; i < seqLength; i++)
			renderModuleInto(bigRgb, bigRgbWidth, frame, i, Math.abs(fx), Math.abs(fy), flags);
		
		if (filter != null)
		{
			filter.drawScaled(bigRgb, bw, bh);
			return filter.getPixels();
		}
		else
			return bigRgb;
	}	

	final void renderModuleInto(int[] rgb, int bigRgbWidth, int parentFrame, int partNo, int x, int y, int flags)
	{
        int item, temp, it;
		// Follows the same anchor, flip and nesting steps as paintModule, but writes into an int
		// array instead of a Graphics.
		item = this.sequenceStart[parentFrame] + partNo;
		temp = getAnchorValue(item, 3);
		it = getAnchorValue(item, 0);

		if ((flags & 1) != 0)
			x -= getAnchorValue(item, 1);
		else
			x += getAnchorValue(item, 1);

		if ((flags & 2) != 0)
			y -= getAnchorValue(item, 2);
		else
			y += getAnchorValue(item, 2);

		// Nested frames draw into the same array with no filter, so only the outer call applies
		// one.
		if ((temp & 0x10) != 0)
		{
			renderFrameInto(it, rgb, bigRgbWidth, x, y, getFrameWidth(it), getFrameHeight(it), flags ^ (temp & 0x0f), null);
			return;
		}

		if ((flags & 1) != 0)
			x -= (moduleWidth[it] & 0xff);
		if ((flags & 2) != 0)
			y -= (moduleHeight[it] & 0xff);

		blitModule(rgb, bigRgbWidth, it, x, y, flags ^ (temp & 0x0f));
	}

	public final void blitModule(int[] bigRgb, int bigRgbWidth, int index, int x, int y, int flags)
	{
	    int w = moduleWidth[index] & 0xff, h = moduleHeight[index] & 0xff;
		if (w <= 0 || h <= 0)
			return;
		// blitOpaquePixels flips the decoded pixelBuffer in place, so the decoded data is used up
		// within this call.
		int[] img = decodeModule(index, 0); // 0 - always decode module without any transformations
		blitOpaquePixels(img, w, h, bigRgb, bigRgbWidth, x, y, flags);
	}
	
	final int[] flipPixels(int[] pixels, int w, int h, int flags)
	{
        // Bit 1 alone reverses each row in place: [a b c d] becomes [d c b a].
        if ((flags & 1) != 0 && (flags & 2) == 0)
		{
            int temp, i, j, b;
			
            i = w >> 1;
            b = j = 0;
			while (j < h)
			{
                for (int c = 0; c < i; c++)
				{
                    temp = pixels[b + c];
                    pixels[b + c] = pixels[(b + w) - c - 1];
                    pixels[(b + w) - c - 1] = temp;
                }
                b += w;
                j++;
            }
        }
		else if ((flags & 1) == 0 && (flags & 2) != 0)
		{
            // Bit 2 alone swaps row k with row h - 1 - k; with odd h the middle row stays put.
            int temp, length = w * h, b, i;
            b = 0;
			
            i = h >> 1;
            for (int k = 0; k < i; k++)
			{
                for (int c = 0; c < w; c++)
				{
                    temp = pixels[b + c];
                    pixels[b + c] = pixels[(length - w - b) + c];
                    pixels[(length - w - b) + c] = temp;
                }
                b += w;
            }
        }
		else if ((flags & 1) != 0 && (flags & 2) != 0)
		{
            // Both bits reverse the whole array, a half turn: index b swaps with length - 1 - b.
            int temp, length = w * h;
            int drawCount = length >> 1;
            
			for (int b = 0; b < drawCount; b++)
			{
                temp = pixels[b];
                pixels[b] = pixels[(length - b) - 1];
                pixels[(length - b) - 1] = temp;
            }
        }
        // Returns the same array it was given, now changed; other flag bits are ignored.
        return pixels;
    }
	
	// Copy the non transparent pixels of src into bigRgb at (x, y)
	final void blitOpaquePixels(int[] src, int w, int h, int[] bigRgb, int scanlength, int x, int y, int flags)
	{
		int[] image = src;
		// Only flip bits 1 and 2 are applied, so the rotation bit 4 has no effect on this path.
		image = flipPixels(image, w, h, flags & 2 | flags & 1);
		
		// Target index of the module's top-left pixel; each further row adds scanlength.
		int baseIdx = (scanlength * y) + x;
		int alpha;
		
        for (int j = 0; j < h; j++)
		{
            for (int i = 0; i < w; i++)
			{
				int idx = 0;
				
				idx = baseIdx + ((scanlength * j) + i);
				
				// Target indices outside the array are skipped; pixels with alpha 0 leave the
				// target as it was, and any other alpha is copied as is, without blending.
				if (idx >= 0 && idx < bigRgb.length)
				{ 
					alpha = (image[(j * w) + i] & 0xff000000) >> 24 & 0xff;
					if (alpha != 0)
						bigRgb[idx] = image[(j * w) + i];
				}
			}
        }
	}
	
} // End Class
