import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * The order is not strictly ascending: 0xb1 comes before 0xb0. Look ids up by index in this
	 * array rather than adding to the first id.
	 */
	public static int[] firstFrameIds = {
		0xa2, 
		0xa3, 
		0xa4, 
		0xa5, 
		0xa6, 
		0xa7, 
		0xa8, 
		0xa9, 
		0xaa, 
		0xab, 
		0xac, 
		0xad, 
		0xae, 
		0xaf, 
		0xb1, 
		0xb0, 
		0xb2, 
		0xb3, 
		0xb4, 
		0xb5, 
		0xb6, 
		0xb7, 
		0xb8, 
		0xb9
	};
	public static int[] secondFrameIds = {
		0xd3, 
		0xd4, 
		0xd5, 
		0xd6, 
		0xd7, 
		0xd8, 
		0xd9, 
		0xda, 
		0xdb, 
		0xdc, 
		0xdd, 
		0xde, 
		0xdf, 
		0xe0, 
		0xe1, 
		0xe2, 
		0xe3, 
		0xe4, 
		0xe5, 
		0xe6, 
		0xe7
	};
	/**
	 * 0x109 is absent, so entries after index 7 are not the first id plus the index.
	 */
	public static int[] thirdFrameIds = {
		0x101, 
		0x102, 
		0x103, 
		0x104, 
		0x105, 
		0x106, 
		0x107, 
		0x108, 
		0x10a, 
		0x10b, 
		0x10c, 
		0x10d, 
		0x10e, 
		0x10f, 
		0x110, 
		0x111, 
		0x112, 
		0x113, 
		0x114, 
		0x115, 
		0x116, 
		0x117, 
		0x118, 
		0x119
	};
	public static int[] fourthFrameIds = {
		0x11a, 
		0x11b, 
		0x11c, 
		0x11d, 
		0x11e, 
		0x11f, 
		0x120, 
		0x121, 
		0x122, 
		0x123, 
		0x124, 
		0x125, 
		0x126, 
		0x127, 
		0x128, 
		0x129, 
		0x12a, 
		0x12b, 
		0x12c
	};
	static int stateValue;
	static int stateIndex;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static Image backImage;
	public static Graphics backGraphics;
	public static byte options[];
	public static int frameCounter4;
	public static boolean isPaused;
	public static int comboCount2;
	public static int stateCode;
	public static Sprite[] sprites;
	public static int[] rotationResult;
	public static long timerStart;
	public static long timerFrames;
	public static long timerElapsed;
	public static int averageFrameTime;
	public static int clipX[];
	public static int clipY[];
	public static int clipWidth[];
	public static int clipHeight[];
	public static Graphics clipGraphics[];
	public static int itemIds[];
	public static int itemTypes[];
	public static String itemNames[];
	public static int selectedIndex;
	public static int itemCount;
	public static int maxVisible;
	public static int scrollOffset;
	public static int itemTotal;
	public static int repeatDelay;
	public static int normalColor;
	public static int highlightColor;
	public static boolean frameDirty;
	public static int cursorY;
	public static int cursorX;
	public static int cursorSpeed;
	public static boolean cursorMoving;
	public static int drawSelected;
	public static int fadeStep;
	public static boolean dirty3;
	public static Graphics screenGraphics;
	public static boolean confirmPending2;
	public static int confirmTimer;
	public static int pressedKeys;
	public static int keyPressed;
	public static int eventCountB;
	public static int eventCountC;
	public static boolean forceRedraw;
	public static final int getRawValue(Object o) {
		// o must be an Object[] whose last element is an int[] with at least three entries.
		int[] j = (int[]) ((Object[]) o)[((Object[]) o).length - 1];
		return j[2];
	}
	// 24.8 fixed point helpers
	public static final int toFixed(int a) {
		return a << 8;
	}
	public static final int fixedDiv(int a, int b) {
		// Both arguments and the result are 24.8. a << 8 is done in int before widening, so a must
		// stay within ±2^23 to divide exactly. fixedDiv(toFixed(3), toFixed(2)) = 196608 / 512 =
		// 384, which is 1.5. A zero b throws ArithmeticException.
		return (int) ((long) (a << 8) / (long) b & 0xFFFFFFFFL);
	}
	public static final int fixedMul(int a, int b) {
		// The 64-bit product keeps 16 fraction bits before the shift drops 8. fixedMul(toFixed(3),
		// toFixed(2)) = 768 * 512 >> 8 = 1536, which is 6.0.
		return (int) (((long) a * (long) b >> 8) & 0xFFFFFFFFL);
	}
	/**
	 * Returns the same shared two-element array on every call, so a caller must read or copy the
	 * result before calling again.
	 */
	public static final int[] rotate(int a, int b, int c) {
		if(rotationResult == null) {
			rotationResult = new int[2];
		}
		c = -c;
		rotationResult[0] = (a * fixedSin(c) + b * fixedSin(90 - c)) >> 12;
		rotationResult[1] = (b * fixedSin(c) - a * fixedSin(90 - c)) >> 12;
		return rotationResult;
	}
	public static final int packInts(int a, int b) {
		// Only the low 16 bits of each argument survive. packInts(3, -1) = 0x0003FFFF; unpackInt
		// of that gives 3 for b == 0 and -1 for b == 1.
		return (a << 16) | (b & 0xFFFF);
	}
	// b == 1 gives the low half, b == 0 the high half, sign-extended
	public static final int unpackInt(int a, int b) {
		return ((a >> ((1 - b) * 16)) & 0xFFFF) << 16 >> 16;
	}
	public static final void startTimer() {
		timerStart = elapsedTime();
		timerFrames = 0L;
		averageFrameTime = 0;
	}
	public static final void stopTimer() {
		timerFrames++;
		timerElapsed = elapsedTime() - timerStart;
		// The frame count is raised before dividing, so the first stop after startTimer never
		// divides by zero.
		averageFrameTime = (int) (timerElapsed / timerFrames);
	}
	public static final void setClip(Graphics g, int a, int b, int c, int d) {
		g.setClip(a, b, c, d);
		for(int i = 0; i < 2; i++) {
			// A registered region for g is intersected with the new clip, so it acts as an outer
			// bound that callers cannot widen.
			if(g == clipGraphics[i] && g != null) {
				g.clipRect(clipX[i], clipY[i], clipWidth[i], clipHeight[i]);
				return;
			}
		}
	}
	public static final void removeClip(Graphics g) {
		for(int i = 0; i < 2; i++) {
			if(g == clipGraphics[i] && g != null) {
				clipGraphics[i] = null;
			}
		}
	}
	public static final void addClip(Graphics g, int a, int b, int c, int d) {
		int index = -1;
		// Reuses the slot already holding g, otherwise the first free one. When both slots are
		// taken by other targets, nothing is stored, but the clip is still applied.
		for(int i = 0; i < 2; i++) {
			if(clipGraphics[i] == g) {
				index = i;
				break;
			}
			if(clipGraphics[i] == null && index == -1) {
				index = i;
			}
		}
		if(index != -1) {
			clipGraphics[index] = g;
			clipX[index] = a;
			clipY[index] = b;
			clipWidth[index] = c;
			clipHeight[index] = d;
		}
		setClip(g, a, b, c, d);
	}
	static final int abs(int a) {
		return (a > 0)
			?(a)
			:(-a);
	}
	public static final void initMenu(int visibleCount, int color1, int color2) {
		removeItems();
		// Lists hold at most 20 entries, and addItem does no bounds check. Note that color1
		// becomes the highlight colour and color2 the normal one.
		itemIds = new int[20];
		itemTypes = new int[20];
		itemNames = new String[20];
		selectedIndex = 0;
		itemCount = 0;
		maxVisible = visibleCount;
		scrollOffset = 0;
		normalColor = color2;
		highlightColor = color1;
		if(frameDirty || currentState() == 55) {
			sprites[32].playAnim(392, 0, true);
		} else {
			sprites[42].playAnim(398, 0, true);
			sprites[42].playAnim(397, 2, true);
		}
		if(sprites[38] != null) {
			sprites[38].playAnim(0, 0, true);
		}
	}
	public static final void removeItems() {
		itemCount = 0;
		itemIds = null;
		itemTypes = null;
		itemIds = null;
		System.gc();
	}
	public static final void addItem(String itemName, int itemId, boolean enabled) {
		addItem(itemName, itemId, enabled
			?0
			:2);
	}
	public static final void addItem(String itemName, int itemId, int itemType) {
		itemNames[itemCount] = itemName;
		itemIds[itemCount] = itemId;
		itemTypes[itemCount] = itemType;
		itemCount++;
		itemTotal = itemCount;
	}
	public static final void resetCursor() {
		playMusic(1, -2);
	}
	public static final void CursorMoveUp2() {
		repeatDelay = 128;
		CursorMoveUp(true);
	}
	public static final void CursorMoveUp(boolean playSound) {
		if(playSound) {
			resetCursor();
		}
		// Records the selection before the move. drawMenu keeps highlighting this row until the
		// sliding cursor arrives.
		drawSelected = selectedIndex;
		if(itemCount > 1) {
			if(selectedIndex - 1 >= 0) {
				selectedIndex--;
			}
			if(maxVisible > 0 && maxVisible < itemCount) {
				if(selectedIndex == itemTotal - 1) {
					scrollOffset = itemTotal - maxVisible;
					drawSelected = selectedIndex;
				} else {
					// Keeps one row of context above the selection. The clamp below stops the
					// offset going under 0 at the top item.
					if(selectedIndex < scrollOffset + 1) {
						scrollOffset = selectedIndex - 1;
						drawSelected = selectedIndex;
					}
				}
				if(scrollOffset < 0) {
					scrollOffset = 0;
				}
			}
		}
	}
	public static final void CursorMoveDown2() {
		repeatDelay = 128;
		CursorMoveDown(true);
	}
	public static final void drawItem(Sprite sprite, int i, int x, int y, 
			boolean b) {
		int s = sprite.getState();
		if(itemTypes[i] == 1) {
			if(sprite == sprites[29]) {
				sprite.setState(4);
			}
			sprite.drawText(screenGraphics, itemNames[i], x - 2, y, 3);
			sprites[42].paintFrame(screenGraphics, 27, x, y, 0, 0, 0);
		} else {
			if(itemTypes[i] == 5) {
				if(sprite == sprites[29]) {
					sprite.setState(4);
				}
				sprite.drawText(screenGraphics, itemNames[i], x - 2, y, 3);
				sprites[42].paintFrame(screenGraphics, 27, x, y, 0, 0, 0);
				sprites[42].drawFrame(screenGraphics, 360 + itemFrameOffset(i), x, y, 0, 0, 0);
				sprites[42].setFrameVisible(360 + itemFrameOffset(i), dirty3);
			} else {
				if(sprite == sprites[29] && b) {
					sprite.setState(1);
				}
				sprite.drawText(screenGraphics, itemNames[i], x, y, 3);
			}
		}
		sprite.setState(s);
	}
	public static final void CursorMoveDown(boolean playSound) {
		if(playSound) {
			resetCursor();
		}
		drawSelected = selectedIndex;
		if(itemCount > 1) {
			if(selectedIndex + 1 < itemCount) {
				selectedIndex++;
			}
			if(maxVisible > 0 && maxVisible < itemCount) {
				if(selectedIndex == 0) {
					scrollOffset = 0;
				} else {
					// Keeps one row of context below the selection. With maxVisible 4, offset 0
					// and selection moving to 3, 3 > 2 sets the offset to 1.
					if(selectedIndex > scrollOffset + maxVisible - 2) {
						scrollOffset = selectedIndex - maxVisible + 2;
						drawSelected = selectedIndex;
					}
				}
				// Clamps so the last item sits on the bottom visible row and no empty rows show
				// after it.
				if(scrollOffset > itemCount - maxVisible) {
					scrollOffset = itemCount - maxVisible;
					drawSelected = selectedIndex;
				}
			}
		}
	}
	// key masks: 0x20100 next, 0x4004 previous, 0x41020 confirm, 0x2000 back
	public static final int CursorMoveHV() {
		if((keyPressed & 0x20100) != 0) {
			CursorMoveDown(false);
			return 1;
		} else {
			if((keyPressed & 0x4004) != 0) {
				CursorMoveUp(false);
				return 1;
			} else {
				if((keyPressed & 0x41020) != 0) {
					return 2;
				}
			}
		}
		keyPressed = 0;
		eventCountB = 0;
		pressedKeys = 0;
		eventCountC = 0;
		return -1;
	}
	public static final int CursorMoveHV2() {
		return CursorMoveHV2(false);
	}
	public static final int CursorMoveHV2(boolean instant) {
		// While the cursor is sliding or a confirm is counting down, keys are ignored. A confirm
		// returns 2 on the fourth call after the key, not on the key itself.
		if(confirmPending2 || cursorMoving) {
			if(cursorMoving) {
				forceRedraw = true;
			} else {
				confirmTimer--;
				forceRedraw = true;
				if(confirmTimer == 0) {
					confirmPending2 = false;
					return 2;
				}
			}
		} else {
			if((keyPressed & 0x20100) != 0) {
				forceRedraw = true;
				CursorMoveDown2();
				cursorMoving = true;
				return 1;
			} else {
				if((keyPressed & 0x4004) != 0) {
					forceRedraw = true;
					CursorMoveUp2();
					cursorMoving = true;
					return 1;
				} else {
					// Confirm is checked only after both movement masks, so a frame that also
					// holds a movement key moves instead of confirming. Back is checked last of
					// all.
					if((keyPressed & 0x41020) != 0) {
						playMusic(2, -2);
						if(instant) {
							return 2;
						}
						confirmPending2 = true;
						confirmTimer = 4;
					} else {
						if((keyPressed & 0x2000) != 0) {
							return 3;
						}
					}
				}
			}
			if(drawSelected != selectedIndex) {
				forceRedraw = true;
			}
		}
		return -1;
	}
	public static final void drawCursor(Graphics g, int x, int y, int visible, 
			boolean instant) {
		// Only a scrolling list draws arrows. They are skipped at the first and last item, where
		// no further move is possible.
		if(instant) {
			int h = 0;
			int top = h
				+ sprites[42].getPosY(x, y);
			if(selectedIndex != 0) {
				sprites[42].drawFrame(g, 398, 64, top - 12, 0, 0, 0);
				sprites[42].setFrameVisible(398, dirty3);
			}
			int bottom = h
				+ sprites[42].getPosY(x, y + visible);
			if(selectedIndex != itemCount - 1) {
				sprites[42].drawFrame(g, 397, 64, bottom - 0, 0, 0, 0);
				sprites[42].setFrameVisible(397, dirty3);
			}
		}
		if(cursorMoving) {
			// slide the cursor towards the selected row, accelerating each frame
			int tx = sprites[42].getPosX(x, y + (selectedIndex - scrollOffset));
			int ty = sprites[42].getPosY(x, y + (selectedIndex - scrollOffset)) + 0;
			tx -= 32;
			ty += 7;
			if(cursorX > tx) {
				cursorX -= cursorSpeed;
				if(cursorX < tx) {
					cursorX = tx;
				}
			} else {
				if(cursorX < tx) {
					cursorX += cursorSpeed;
					if(cursorX > tx) {
						cursorX = tx;
					}
				}
			}
			if(cursorY > ty) {
				cursorY -= cursorSpeed;
				if(cursorY < ty) {
					cursorY = ty;
				}
			} else {
				if(cursorY < ty) {
					cursorY += cursorSpeed;
					if(cursorY > ty) {
						cursorY = ty;
					}
				}
			}
			if(cursorX == tx && cursorY == ty) {
				cursorMoving = false;
				cursorSpeed = 0;
			}
			// Runs after the reset on arrival, so the next slide starts at 16 px per frame. It
			// then grows by 16 each frame, moving 16, 32, 48 and so on. The snap above stops any
			// overshoot.
			cursorSpeed = cursorSpeed + 16;
		} else {
			cursorX = sprites[42].getPosX(x, y + (selectedIndex - scrollOffset));
			cursorY = sprites[42].getPosY(x, y + (selectedIndex - scrollOffset)) + 0;
			cursorX -= 32;
			cursorY += 7;
		}
		sprites[42].paintFrame(g, 8, cursorX, cursorY, 0, 0, 0);
		sprites[42].paintFrame(g, 9, cursorX, cursorY, 0, 0, 0);
	}
	public static final void drawMenu(Graphics g, int mode) {
		Sprite sprite = sprites[29];
		int savedColor = sprite.colorIndex;
		// The font's colour index is overridden for the whole menu and restored at the end. An
		// exception in between leaves it at -1.
		sprite.colorIndex = -1;
		int x = 0;
		int column = 1;
		if(mode == 1) {
			column = 2;
		}
		sprites[42].paintFrame(g, 0, 0, 0, 0, 0, 0);
		int visible = itemCount;
		boolean instant = false;
		if(maxVisible > 0 && maxVisible < itemCount) {
			visible = maxVisible;
			instant = true;
		}
		if(!cursorMoving) {
			drawSelected = selectedIndex;
		}
		for(int i = scrollOffset; i < scrollOffset + visible; i++) {
			int y;
			if(i == drawSelected) {
				x = sprites[42].getPosX(column, 0 + (i - scrollOffset));
				y = sprites[42].getPosY(column, 0 + (i - scrollOffset)) + 0;
				sprites[42].paintFrame(g, 11, x, y, 0, 0, 0);
				if(itemTypes[i] == 3) {
					sprites[42].paintFrame(g, 14, x, y, 0, 0, 0);
				} else {
					sprites[42].paintFrame(g, 16, x, y, 0, 0, 0);
				}
				x += 37;
				y += 7;
				if(itemTypes[i] == 4) {
					// confirmTimer % 2 alternates the selected row's state on each countdown call,
					// so the item blinks until the confirm fires. Type 4 blinks in the opposite
					// phase.
					sprite.setState((confirmTimer + 1) % 2);
				} else {
					sprite.setState(confirmTimer % 2);
				}
				if(itemTypes[i] == 3) {
					sprites[42].paintFrame(g, 15, x, y, 0, 0, 0);
				} else {
					drawItem(sprite, i, x, y, true);
				}
				sprite.setState(normalColor);
			} else {
				x = sprites[42].getPosX(column, 0 + (i - scrollOffset));
				y = sprites[42].getPosY(column, 0 + (i - scrollOffset)) + 0;
				if(itemTypes[i] == 3) {
					sprites[42].paintFrame(g, 11, x, y, 0, 0, 0);
					sprites[42].paintFrame(g, 13, x, y, 0, 0, 0);
				} else {
					sprites[42].paintFrame(g, 10, x, y, 0, 0, 0);
					sprites[42].paintFrame(g, 12, x, y, 0, 0, 0);
				}
				x += 37;
				y += 7;
				if(itemTypes[i] == 3) {
					sprites[42].paintFrame(g, 15, x, y, 0, 0, 0);
				} else {
					if(itemTypes[i] == 4) {
						sprite.setState(highlightColor);
					} else {
						sprite.setState(normalColor);
					}
					drawItem(sprite, i, x, y, false);
				}
			}
			// This condition reduces to options[40] != 0, so the extra frame for type 4 items
			// appears only then. It uses y as left by the branch above, already moved down by 7.
			if(itemTypes[i] == 4 && 0 == (options[40] == 0
					?1
					:0)) {
				sprites[38].drawFrame(g, 0, 128, y, 0, 0, 0);
				sprites[38].setFrameVisible(0, dirty3);
			}
		}
		drawCursor(g, column, 0, visible, instant);
		sprite.colorIndex = savedColor;
	}
	public static final void drawItemList(Graphics g, Sprite font, 
			int x, int y, int lineSpacing) {
		int s = font.getState();
		int visibleItems = itemCount;
		if(maxVisible > 0 && maxVisible < itemCount) {
			visibleItems = maxVisible;
		}
		// Centres the list on y. Three items with spacing 10 are placed at offsets -10, 0 and 10.
		int offset = -(visibleItems - 1) * lineSpacing / 2;
		for(int i = scrollOffset; i < scrollOffset + visibleItems; i++) {
			if(i == selectedIndex) {
				font.setState(highlightColor);
				font.setText(itemNames[i]);
				sprites[32].drawFrame(g, 392, x - Sprite.cellWidth / 2 - 7, y + offset, 0, 0, 0);
				sprites[32].setFrameVisible(392, false);
			} else {
				font.setState(normalColor);
			}
			drawItem(font, i, x, y + offset, false);
			offset += lineSpacing;
		}
		font.setState(s);
	}
	public static final void drawTitle(Graphics g, String text) {
		sprites[29].drawText(g, text, 10, 5, 0);
	}
	public static final void drawBackground(Graphics g) {
		sprites[44].paintFrame(g, 6, 0, 0, 0, 0, 0);
	}
	public static final void drawTiles(Graphics g) {
		int tilesX = 0;
		int tilesY = 0;
		// Both bounds evaluate to 1, so exactly one tile is drawn at 0,0.
		for(int i = 0; i < 0 / 1 + 1; i++) {
			for(int j = 0; j < 0 / 1 + 1; j++) {
				sprites[43].paintFrame(g, 0, 0 + j * 44 * 3, 0 + i * 44 * 4, 0, 0, 0);
			}
		}
	}
	public static final void drawFrame(Graphics g, int y, int height, 
			boolean fixed) {
		drawTiles(g);
		// The second pass is clipped to the band, and the clip is then reset to the full 128x160
		// area.
		setClip(g, 0, y, 128, height);
		drawTiles(g);
		setClip(g, 0, 0, 128, 160);
	}
	public static final Image createGradient(int width, int height, 
			int colorStart, int colorEnd, boolean horizontal) {
		int size = width * height;
		int[] rgb = new int[size];
		int[] scanline = new int[width];
		// Masking with 0xFF after the shift undoes the sign extension of the top byte.
		int a1 = toFixed((colorStart & 0xFF000000) >> 24 & 0xFF);
		int r1 = toFixed((colorStart & 0xFF0000) >> 16 & 0xFF);
		int g1 = toFixed((colorStart & 0xFF00) >> 8 & 0xFF);
		int b1 = toFixed(colorStart & 0xFF);
		int a2 = toFixed((colorEnd & 0xFF000000) >> 24 & 0xFF);
		int r2 = toFixed((colorEnd & 0xFF0000) >> 16 & 0xFF);
		int g2 = toFixed((colorEnd & 0xFF00) >> 8 & 0xFF);
		int b2 = toFixed(colorEnd & 0xFF);
		int a = a1;
		int r = r1;
		int g = g1;
		int b = b1;
		int gradientLength;
		if(horizontal) {
			gradientLength = width;
		} else {
			gradientLength = height;
		}
		// Per-pixel step in 24.8. From 0 to 255 over 256 pixels: (65280 << 8) / 65536 = 255, which
		// is just under one level per pixel.
		int aStep = fixedDiv(a2 - a1, toFixed(gradientLength));
		int rStep = fixedDiv(r2 - r1, toFixed(gradientLength));
		int gStep = fixedDiv(g2 - g1, toFixed(gradientLength));
		int bStep = fixedDiv(b2 - b1, toFixed(gradientLength));
		int x = 0;
		if(horizontal) {
			for(int y = 0; y < height; y++) {
				int xA = a;
				int xB = b;
				int xR = r;
				int xG = g;
				for(x = 0; x < scanline.length; x++) {
					scanline[x] = (xA >> 8 << 24) | (xR >> 8 << 16) | (xG
							>> 8 << 8) | (xB >> 8);
					xA += aStep;
					xR += rStep;
					xG += gStep;
					xB += bStep;
				}
				System.arraycopy(scanline, 0, rgb, y * width, scanline.length);
			}
		} else {
			for(int y = 0; y < height; y++) {
				int color = ((a + fixedMul(aStep, toFixed(y))) >> 8 << 24)
						| ((r + fixedMul(rStep, toFixed(y))) >> 8 << 16) | ((g + fixedMul(
						gStep, toFixed(y))) >> 8 << 8) | ((b + fixedMul(
						bStep, toFixed(y))) >> 8);
				for(x = 0; x < width; x++) {
					scanline[x] = color;
					System.arraycopy(scanline, 0, rgb, y * width, scanline.length);
				}
			}
		}
		try {
			return Image.createRGBImage(rgb, width, height, true);
		} catch(final Exception e) {
			// Callers get null instead of an exception when the image cannot be created.
			return null;
		}
	}
	public static final void drawFade(Graphics g) {
		if(fadeStep >= 16) {
			return;
		}
		g.setColor(0);
		int step;
		// Step climbs from 0 to 8 and then falls back from 7 to 1 as fadeStep runs 9 to 15. At 8
		// the two 80-pixel bars meet at y = 80 and cover the 128x160 area.
		if(fadeStep <= 8) {
			step = fadeStep;
		} else {
			step = 16 - fadeStep;
		}
		for(int x = 0; x < 0 / 1 + 1; x++) {
			sprites[43].paintFrame(g, 1, x * 44 * 3, -80 + (step * 10) + 80, 0, 0, 0);
			sprites[43].paintFrame(g, 1, x * 44 * 3, 160 - (step * 10), 2, 0, 0);
		}
		g.fillRect(0, -80 + (step * 10), 128, 80);
		g.fillRect(0, 160 - (step * 10), 128, 80);
	}
}
