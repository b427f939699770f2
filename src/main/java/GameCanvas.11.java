import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static Random random = new Random();
	public static int[] frameIdsA = { 162, 163, 164, 165, 166, 167, 168, 169,
			170, 171, 172, 173, 174, 175, 177, 176, 178, 179, 180, 181, 182,
			183, 184, 185 };
	public static int[] frameIdsB = { 211, 212, 213, 214, 215, 216, 217, 218,
			219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231 };
	public static int[] frameIdsC = { 257, 258, 259, 260, 261, 262, 263, 264,
			266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278,
			279, 280, 281 };
	public static int[] frameIdsD = { 282, 283, 284, 285, 286, 287, 288, 289,
			290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300 };
	static int tickCount;
	public static Image backImage;
	public static byte[] packedData2;
	public static int score;
	public static int cursorY;
	public static int dragX;
	public static int coins;
	public static int clearedCount;
	public static int cameraShiftX;
	public static int frameCounter;
	public static int bonusPoints;
	public static int comboCount3;
	public static int[] bulletX;
	public static int[] bulletY;
	public static boolean[] active;
	public static boolean gameOver2;
	public static int bossHp;
	public static int[] enemyX;
	public static int lastSaveSlot;
	public static int centerX;
	public static int menuCursor;
	public static int menuCount;
	public static int optionIndex;
	public static int optionCount;
	public static int dialogPage;
	public static int dialogPages;
	public static int blockCount;
	public static boolean firstDrop;
	public static Object leftBlocks;
	public static Object eventQueue;
	public static Object blockList;
	public static int blockSerial;
	public static int colCount;
	public static int swingSign;
	public static boolean dropDone;
	public static boolean moveRight;
	public static boolean flashing;
	public static int[][] grid;
	public static int blinkTimer2;
	public static int columns;
	public static int bestStreak;
	public static int fadeTarget;
	public static int gridLimit;
	public static long lastFrameTime;
	public static long elapsedMillis;
	public static int animFrameA;
	public static int animFrameB;
	public static boolean hasError;
	public static boolean[] buttonDown;
	public static boolean cellDirty;
	public static Object cellList;
	public static short cellType;
	public static int cellIndex;
	public static int cellCount;
	public static int chosenCell;
	public static int[][] cellStats;
	public static int hiScoreCount;
	public static int[][] cellData;
	public static boolean[] cellActive;
	public static int[] cellTimers;
	public static int[] blockOffsetX;
	public static int[] blockOffsetY;
	public static boolean cellReady;
	public static int hitWeight;
	public static int[] cellScore;
	public static int menuState;
	public static int[][] stateTable;
	public static int[][] phaseTable;
	public static int hitCount;
	public static boolean introDone;
	public static int cacheIndexB;
	public static int bufferOffset;
	public static int bufferCount;
	public static Screen cachedPlayer;
	public static int decodeStep;
	public static int inputLatch;
	public static Sprite[] sprites;
	public static String[] strings;
	public static byte[][][] levelData2;
	public static int currentLevel2;
	public static byte levelIndex;
	public static String[] resultLines;
	public static int[] bestScores;
	public static boolean dirty3;
	public static int keyPressed;
	public static int[] gameVars;

	public static final void drawStatusBar(Graphics graphics) {
		if (introDone) {
			sprites[27].drawAnimation(graphics, 3, 0, 0, 0, 0, 0);
			sprites[27].updateAnimation(3, dirty3);
			return;
		}
		graphics.setColor(16711680);
		applyClip(graphics, 64, 80, 122, 87);
		// Bar length scales hitCount against bufferOffset, e.g. hitCount equal to bufferOffset
		// gives 56 px. The clip keeps it inside the frame, and the next line restores the full
		// 128x160 screen.
		graphics.fillRect(65, 81, 58 * hitCount / bufferOffset - 2, 5);
		applyClip(graphics, 0, 0, 128, 160);
		graphics.setColor(0);
		sprites[36].drawFrame(graphics, 5, 64, 80, 0, 0, 0);
		sprites[27].drawAnimation(graphics, 4, 64, 145, 0, 0, 0);
		sprites[27].updateAnimation(4, dirty3);
		sprites[27].drawAnimation(graphics, 6, 0, 0, 0, 0, 0);
		sprites[27].updateAnimation(6, dirty3);
		sprites[29].drawString(graphics, strings[53], 64, 5, 17);
	}

	/**
	 * Counts down once per full second. Time beyond 1000 ms is dropped on reset, so a long frame
	 * still counts as one second only.
	 */
	public static final void tickTimer() {
		long now = elapsedTime();
		elapsedMillis += now - lastFrameTime;
		lastFrameTime = now;
		if (elapsedMillis >= 1000L) {
			elapsedMillis = 0L;
			gridLimit--;
			bufferCount--;
		}
	}

	/**
	 * Draw order sets layering; later calls paint over earlier ones.
	 */
	public static final void drawIcons(Graphics graphics) {
		drawCell(graphics, 6, 0, 0);
		drawSlotSprite(graphics, 5, 0, 0);
		drawCell(graphics, 4, 0, 0);
		drawSlotSprite(graphics, 3, 0, 0);
		drawCell(graphics, 1, 0, 0);
		drawSlotSprite(graphics, 4, 0, 0);
		drawCell(graphics, 5, 0, 0);
		drawSlotSprite(graphics, 7, 0, 0);
		drawSlotSprite(graphics, 2, 0, 0);
		drawCell(graphics, 0, 0, 0);
		drawSlotSprite(graphics, 1, 0, 0);
		drawCell(graphics, 2, 0, 0);
		drawCell(graphics, 3, 0, 0);
		drawSlotSprite(graphics, 0, 0, 0);
	}

	public static final void drawSlotSprite(Graphics graphics, int slot, int x,
			int y) {
		sprites[26].drawFrame(graphics, 5 + slot, x, y, 0, 0, 0);
	}

	public static final void drawCursor(Graphics graphics) {
		sprites[26].drawAnimation(graphics, 0, 0, 0, 0, 0, 0);
		sprites[26].updateAnimation(0, dirty3);
	}

	public static final void drawCell(Graphics graphics, int cell, int x, int y) {
		if (cellActive[cell]) {
			sprites[24].drawAnimation(graphics, cellData[cell][3], 0 + x,
					0 + y, 0, 0, 0);
			sprites[24].updateAnimation(cellData[cell][3], dirty3);
		}
	}

	/**
	 * Each cell owns five consecutive slots from cell * 5. Offsets: state 0 gives 0, 5 gives 1, 1
	 * and 2 give 2, 3 gives 3, 4 gives 4. E.g. cell 2 in state 4 gives 14; any other state gives
	 * -1.
	 */
	public static final int computeSlot(int state, int cell) {
		int slot = -1;
		switch (state) {
		case 0:
			slot = 0 + cell * 5;
			break;

		case 1:
		case 2:
			slot = 2 + cell * 5;
			break;

		case 3:
			slot = 3 + cell * 5;
			break;

		// State 4 also plays a sound, chosen by the cell.
		case 4:
			slot = 4 + cell * 5;
			switch (cell) {
			case 0:
			case 3:
			case 5:
			case 6:
				playMusic(14, -2);
				break;

			default:
				playMusic(8, -2);
				break;
			}
			break;

		case 5:
			slot = 1 + cell * 5;
			break;
		}
		return slot;
	}

	public static final void setCellVisible(int cell, boolean flag) {
		sprites[24].setAnimation(cellData[cell][3], cellData[cell][1], flag);
	}

	public static final boolean isCellFinished(int cell) {
		if (sprites[24].getFrame(stateTable[cell][2]) == 18)
			return true;
		return false;
	}

	/**
	 * grid row: [0] animation id, [1] type, [2] x, [3] y, [4] hidden flag; a row is drawn only
	 * while [4] is 0.
	 */
	public static final void initBlockTable() {
		grid = new int[cellCount][];
		for (int i = 0; i < cellCount; i++) {
			grid[i] = new int[5];
			grid[i][0] = 40 + i;
			grid[i][1] = cellData[i][2];
			grid[i][2] = blockX(cellData[i][0]) + blockOffsetX[i];
			grid[i][3] = blockY(cellData[i][0]) + blockOffsetY[i];
			grid[i][4] = 1;
			sprites[27].setAnimation(grid[i][0], 0 + grid[i][1] - 1, true);
		}

	}

	public static final void drawBlocks(Graphics graphics) {
		for (int i = 0; i < cellCount; i++)
			if (grid[i][4] == 0) {
				sprites[25].drawAnimation(graphics, 70 + i, grid[i][2],
						grid[i][3], 0, 0, 0);
				sprites[25].updateAnimation(70 + i, dirty3);
				sprites[27].drawAnimation(graphics, grid[i][0], grid[i][2],
						grid[i][3], 0, 0, 0);
				sprites[27].updateAnimation(grid[i][0], dirty3);
			}

	}

	public static final int blockX(int position) {
		return sprites[24].getAnchorX(9 + position, 0);
	}

	public static final int blockY(int position) {
		return sprites[24].getAnchorY(9 + position, 0);
	}

	public static final void initStates() {
		stateTable = new int[cellCount][];
		for (int i = 0; i < cellCount; i++) {
			stateTable[i] = new int[3];
			stateTable[i][0] = 0;
			stateTable[i][1] = 1;
			stateTable[i][2] = 30 + i;
		}

	}

	public static final void updateStates() {
		for (int i = 0; i < cellCount; i++) {
			switch (stateTable[i][0]) {
			case 0:
				if (stateTable[i][1] == 0) {
					sprites[24].setAnimation(stateTable[i][2], 43 + i * 3,
							false);
					stateTable[i][0] = 1;
				}
				break;

			case 1:
				// A new trigger leaves the running state, but a finished animation is still
				// handled below in the same call.
				if (stateTable[i][1] == 1)
					stateTable[i][0] = 0;
				if (sprites[24].isAnimationDone(stateTable[i][2])) {
					if (menuState != 0 && menuState != 5) {
						sprites[24].setAnimation(stateTable[i][2], 40, false);
						cellDirty = true;
					} else {
						cellReady = true;
						sprites[24].setAnimation(1, 65, false);
						playMusic(12, -2);
					}
					stateTable[i][1] = 1;
					stateTable[i][0] = 0;
				}
				break;
			}
		}

	}

	public static final void drawMessage(Graphics graphics) {
		if (cellReady) {
			if (sprites[24].isAnimationDone(1)) {
				cellReady = false;
				return;
			}
			sprites[24].drawAnimation(graphics, 1, 0, 0, 0, 0, 0);
			sprites[24].updateAnimation(1, dirty3);
		}
	}

	/**
	 * phaseTable row: [0] state, [1] trigger where 0 starts, [2] hidden flag, [3] animation id.
	 */
	public static final void initPhases() {
		phaseTable = new int[cellCount][];
		for (int i = 0; i < cellCount; i++) {
			phaseTable[i] = new int[4];
			phaseTable[i][0] = 0;
			phaseTable[i][1] = 1;
			phaseTable[i][3] = 91 + i;
			phaseTable[i][2] = 1;
		}

	}

	public static final void updatePhases() {
		for (int i = 0; i < cellCount; i++)
			updatePhase(i);

	}

	public static final void updatePhase(int cell) {
		switch (phaseTable[cell][0]) {
		case 0:
			if (phaseTable[cell][1] == 0) {
				sprites[24].setAnimation(phaseTable[cell][3], 41 + cell * 3,
						false);
				phaseTable[cell][2] = 0;
				phaseTable[cell][0] = 1;
			}
			break;

		case 1:
			// At the end of a phase, a cell that is idle, already hit or inactive only plays a
			// sound. Otherwise it is marked pressed for updateSpawns.
			if (sprites[24].isAnimationDone(phaseTable[cell][3])) {
				if (cellData[cell][10] == 0 || cellData[cell][10] == 4
						|| !cellActive[cell])
					playMusic(12, -2);
				else
					buttonDown[cell] = true;
				phaseTable[cell][0] = 0;
				phaseTable[cell][1] = 1;
				phaseTable[cell][2] = 1;
			}
			break;
		}
	}

	// Picks a random active cell and assigns it random timings from a stats row.
	public static final int pickCell() {
		// Roll is 0..100. Each active cell claims the next hitWeight-wide band, so with 3 active
		// cells (hitWeight 33) the bands end at 33, 66 and 99, and a roll of 100 picks nothing.
		int roll = (random.nextInt() & Integer.MAX_VALUE) % 0x65 + 0;
		int threshold = hitWeight;
		int picked = -1;
		for (int cell = 0; cell < cellCount; cell++)
			if (cellActive[cell])
				if (roll <= threshold) {
					picked = cell;
					break;
				} else {
					threshold += hitWeight;
				}

		int statRow = (random.nextInt() & Integer.MAX_VALUE) % 0x65 + 0;
		for (int row = 0; row < cellStats.length; row++)
			if (statRow > cellStats[row][3] || statRow > cellStats[row][3])
				continue;
			else {
				statRow = row;
				break;
			}

		// No cell picked: return -1 without touching cellData.
		if (picked < 0)
			return -1;
		// [5]/[6] and [7]/[8] are reload/countdown pairs. Each countdown starts full and is
		// refilled from its reload value when it expires.
		cellData[picked][5] = cellStats[statRow][0];
		cellData[picked][6] = cellData[picked][5];
		cellData[picked][7] = cellStats[statRow][1];
		cellData[picked][8] = cellData[picked][7];
		cellData[picked][9] = cellStats[statRow][2];
		return picked;
	}

	public static final void updateSpawns() {
		int busy = 0;
		for (int cell = 0; cell < cellCount; cell++)
			if (cellActive[cell] && cellData[cell][10] != 0)
				busy++;

		if (busy < gameVars[5]) {
			--animFrameB;
			// Retries a pick when the spawn delay runs out or after every third tick that got
			// here.
			if (animFrameB <= 0 || ++cacheIndexB > 2) {
				// Uniform in gameVars[4]..gameVars[3] inclusive, e.g. 10 and 20 give 11 values, 10
				// through 20.
				animFrameA = ((random.nextInt() & Integer.MAX_VALUE) % (gameVars[3]
						- gameVars[4] + 1))
						+ gameVars[4];
				hasError = true;
				int candidate = chosenCell;
				try {
					// Re-rolls until the pick differs from the current chosenCell. Any exception
					// ends the retries and keeps the last candidate.
					for (; chosenCell == candidate; candidate = pickCell())
						;
				} catch (Exception ignored) {
				}
				chosenCell = candidate;
				if (animFrameB <= 0)
					animFrameB = animFrameA;
				if (cacheIndexB > 2)
					cacheIndexB = 0;
			}
		}
		// Per-cell state in cellData[cell][10]: 0 idle, then 1 after being chosen; 1 goes to 3 or
		// 2 when [6] runs out; 3 goes to 2 and 4 goes to 0 when their animation ends; 2 goes to 0
		// when [8] runs out.
		for (int cell = 0; cell < cellCount; cell++)
			if (cellActive[cell]) {
				// A press in state 1, 2 or 3 moves the cell to state 4, counts the hit and extends
				// the streak.
				if (buttonDown[cell] && cellData[cell][10] != 0
						&& cellData[cell][10] != 4) {
					cellData[cell][10] = 4;
					cellData[cell][1] = computeSlot(4, cell);
					setCellVisible(cell, false);
					buttonDown[cellData[cell][0]] = false;
					blinkTimer2++;
					columns++;
					if (columns > bestStreak)
						bestStreak = columns;
					// A streak of two or more shows the streak text for 24 score draws.
					if (columns >= 2)
						fadeTarget = 24;
					resetText();
					if (isCellFinished(cell))
						stateTable[cell][1] = 1;
				}
				switch (cellData[cell][10]) {
				case 0:
					// Only the cell flagged by the last spawn pick leaves idle. Clearing
					// chosenCell stops it from being re-chosen at once.
					if (hasError && cell == chosenCell) {
						hasError = false;
						cellData[cell][1] = computeSlot(1, cell);
						cellData[cell][10] = 1;
						setCellVisible(cell, true);
						grid[cell][4] = 0;
						chosenCell = -1;
						sprites[25].setAnimation(70 + cell, 1, true);
					}
					break;

				case 1:
					if (--cellData[cell][6] < 0)
						if (cellData[cell][9] == 1) {
							cellData[cell][1] = computeSlot(3, cell);
							cellData[cell][10] = 3;
							setCellVisible(cell, false);
							stateTable[cell][1] = 0;
							cellData[cell][6] = cellData[cell][5];
							sprites[25].setAnimation(70 + cell, 0, true);
						} else {
							cellData[cell][1] = computeSlot(2, cell);
							setCellVisible(cell, true);
							cellData[cell][10] = 2;
							sprites[25].setAnimation(70 + cell, 1, true);
						}
					break;

				case 2:
					if (--cellData[cell][8] < 0) {
						cellData[cell][1] = computeSlot(0, cell);
						setCellVisible(cell, true);
						cellData[cell][10] = 0;
						cellData[cell][8] = cellData[cell][7];
						grid[cell][4] = 1;
					}
					break;

				case 3:
					if (sprites[24].isAnimationDone(cellData[cell][3])) {
						cellData[cell][1] = computeSlot(2, cell);
						setCellVisible(cell, true);
						cellData[cell][10] = 2;
						sprites[25].setAnimation(70 + cell, 1, true);
					}
					break;

				case 4:
					if (sprites[24].isAnimationDone(cellData[cell][3])) {
						cellData[cell][1] = computeSlot(0, cell);
						setCellVisible(cell, true);
						cellData[cell][10] = 0;
						grid[cell][4] = 1;
						stateTable[cell][1] = 1;
					}
					break;
				}
			}

	}

	/**
	 * Events must queue before updateMenu reads cellList. updateStates may set cellDirty, which
	 * updateMenu consumes in this same tick.
	 */
	public static final void updateGame2() {
		processEvents();
		updatePhases();
		updateStates();
		updateMenu();
		updateSpawns();
	}

	/**
	 * cellType counts presses while the panel is busy (states 1-3). Once it reaches 2, further
	 * presses are no longer queued.
	 */
	public static final void processEvents() {
		for (int i = 0; i < cellCount; i++)
			if (isFlagSet(i)) {
				if (menuState == 3 || menuState == 1 || menuState == 2)
					cellType++;
				if (cellType < 2)
					ringAddLast(cellList, new Integer(i));
			}

	}

	/**
	 * Panel states: 0 waiting, 3 then 1 play each queued cell, 2 finishes the queue, 5 is the miss
	 * sequence. cellDirty forces state 5 from any busy state and breaks the streak.
	 */
	public static final void updateMenu() {
		if (cellDirty && menuState != 0 && menuState != 5) {
			playMusic(-1, -2);
			sprites[24].setAnimation(10, 39, false);
			menuState = 5;
			cellDirty = false;
			blinkTimer2 = blinkTimer2 > 0 ? blinkTimer2 - 1 : 0;
			columns = 0;
			resetText();
		}
		switch (menuState) {
		case 0:
			cellType = 0;
			if (readMeta(cellList) != 0) {
				sprites[24].setAnimation(10, 36, false);
				menuState = 3;
				return;
			}
			break;

		case 1:
			// At this frame of the panel animation the queued cell's phase starts.
			if (sprites[24].getFrame(10) == 52)
				phaseTable[cellIndex][1] = 0;
			if (sprites[24].isAnimationDone(10)) {
				playMusic(7, -2);
				if (readMeta(cellList) == 0) {
					sprites[24].setAnimation(10, 38, false);
					menuState = 2;
					return;
				}
				// Presses queued while the animation ran are served here, one per animation.
				cellIndex = ((Integer) ringRemoveFirst(cellList)).shortValue();
				sprites[24].setAnimation(10, 37, false);
				return;
			}
			break;

		case 2:
			if (sprites[24].isAnimationDone(10)) {
				sprites[24].setAnimation(10, 36, false);
				menuState = 3;
				return;
			}
			break;

		case 3:
			if (sprites[24].isAnimationDone(10)) {
				if (readMeta(cellList) == 0) {
					sprites[24].setAnimation(10, 35, true);
					cellIndex = -1;
					menuState = 0;
					return;
				}
				cellIndex = ((Integer) ringRemoveFirst(cellList)).shortValue();
				sprites[24].setAnimation(10, 37, false);
				menuState = 1;
				return;
			}
			break;

		case 5:
			if (sprites[24].isAnimationDone(10)) {
				sprites[24].setAnimation(10, 35, true);
				cellIndex = -1;
				menuState = 0;
				cellType = 0;
				// Drops any presses still queued so they do not replay after a miss.
				ringClear(cellList);
			}
			break;
		}
	}

	public static final void drawPanel(Graphics graphics) {
		sprites[24].drawAnimation(graphics, 10, 0, 0, 0, 0, 0);
		sprites[24].updateAnimation(10, dirty3);
		drawMessage(graphics);
	}

	public static final void drawPhases(Graphics graphics) {
		for (int i = 0; i < cellCount; i++)
			if (phaseTable[i][2] == 0) {
				sprites[24].drawAnimation(graphics, phaseTable[i][3], 0, 0, 0,
						0, 0);
				sprites[24].updateAnimation(phaseTable[i][3], dirty3);
			}

	}

	public static final void drawStates(Graphics graphics) {
		for (int i = 0; i < cellCount; i++)
			if (stateTable[i][0] == 1) {
				sprites[24].drawAnimation(graphics, stateTable[i][2], 0, 0, 0,
						0, 0);
				sprites[24].updateAnimation(stateTable[i][2], dirty3);
			}

	}

	public static final void initCounters() {
		cellScore = new int[2];
		cellScore[0] = 0;
		cellScore[1] = 0;
	}

	public static final void initActiveCells() {
		cellActive = new boolean[cellCount];
		for (int i = 0; i < cellCount; i++)
			cellActive[i] = false;

	}

	public static final void initSprites() {
		for (int i = 0; i < cellCount; i++)
			sprites[24].setAnimation(20 + i, 0 + i * 5, true);

	}

	/**
	 * cellData row layout: [0] position, [1] animation slot, [2] type, [3] animation id, [4] level
	 * value, where 127 marks an inactive cell, [10] state.
	 */
	public static final void loadLevel2() {
		int activeCount = 0;
		for (int cell = 0; cell < cellCount; cell++) {
			cellData[cell] = new int[11];
			cellData[cell][0] = levelData2[18 + levelIndex][1][cell + 4];
			cellData[cell][4] = levelData2[18 + levelIndex][3][cell + 4];
			if (cellData[cell][4] != 127) {
				cellActive[cell] = true;
				activeCount++;
			}
			cellData[cell][3] = 20 + cellData[cell][0];
			cellData[cell][1] = 0 + cellData[cell][0] * 5;
			cellData[cell][2] = levelData2[18 + levelIndex][2][cell + 4];
			cellData[cell][10] = 0;
		}

		// Bandwidth for pickCell, e.g. 4 active cells give 25 each. A level with no active cells
		// divides by zero.
		hitWeight = 100 / activeCount;
	}

	public static final void loadFlags() {
		for (int i = 0; i < cellCount; i++)
			cellTimers[i] = flagFor(levelData2[18 + levelIndex][2][i + 4]);

	}

	/**
	 * Maps a cell type to the key mask it answers to. Type 5 is not a single bit, so any of its
	 * bits matches. An unknown type gives -1, which matches every key.
	 */
	public static final int flagFor(int type) {
		int flag = -1;
		switch (type) {
		case 0:
			flag = 1;
			break;

		case 1:
			flag = 2;
			break;

		case 2:
			flag = 4;
			break;

		case 3:
			flag = 8;
			break;

		case 4:
			flag = 16;
			break;

		case 5:
			flag = 262176;
			break;

		case 6:
			flag = 64;
			break;

		case 7:
			flag = 128;
			break;

		case 8:
			flag = 256;
			break;

		case 9:
			flag = 512;
			break;
		}
		return flag;
	}

	public static final boolean isFlagSet(int cell) {
		if ((keyPressed & cellTimers[cell]) != 0)
			return true;
		return false;
	}

	/**
	 * The win is tested first, so reaching the target on the last second still counts. Bonus
	 * example: streak 3 with 45 left gives 300 + 450 = 750.
	 */
	public static final void finishLevel() {
		if (blinkTimer2 >= gameVars[1]) {
			bestScores[currentLevel2] += bestStreak * 100 + gridLimit * 10;
			resultLines = new String[5];
			resultLines[0] = strings[155] + "  " + gridLimit + " X 10";
			resultLines[1] = strings[157] + "  " + bestStreak + " X 100";
			resultLines[2] = "------------------";
			resultLines[3] = strings[156] + ":  "
					+ (bestStreak * 100 + gridLimit * 10);
			resultLines[4] = strings[158] + ":  "
					+ bestScores[currentLevel2];
			startTransition(true);
			hiScoreCount = 16;
			return;
		}
		if (gridLimit <= 0) {
			// Losing clears the stored score for this level.
			bestScores[currentLevel2] = 0;
			startTransition(false);
			hiScoreCount = 16;
			return;
		}
	}

	public static final void drawScore(Graphics graphics) {
		sprites[32].drawFrame(graphics, 0, 0, 0, 0, 0, 0);
		sprites[28].drawString(graphics, padNumber(gridLimit, 3), 116, 5, 3);
		String s = padNumber(blinkTimer2, 2);
		sprites[28].measureString(s);
		int width = Sprite.lastTextWidth;
		sprites[28].drawString(
				graphics,
				blinkTimer2 + "/" + padNumber(gameVars[1], 2),
				1 + width,
				5,
				6);
		int i1 = 0;
		int i2 = 0;
		graphics.drawRGB(cachedPlayer.getPixels(), 0, cachedPlayer.getWidth(),
				44, 2, cachedPlayer.getWidth(), cachedPlayer.getHeight(), true);
		// Counts down once per draw; the streak text shows while it stays positive.
		if (--fadeTarget > 0)
			sprites[28].drawString(
					graphics,
					strings[157] + " X "
							+ padNumber(columns, columns / 10 + 1),
					64,
					17,
					17);
	}

	/**
	 * Each call scales the counter text through 1, 2, 3, 2, 1, then holds at 1 until resetText
	 * restarts the pulse.
	 */
	public static final void animateText() {
		cachedPlayer.setScale(decodeStep, 1);
		sprites[30].renderString(padNumber(blinkTimer2, 2), cachedPlayer);
		decodeStep += inputLatch;
		if (inputLatch > 0) {
			if (decodeStep > 2) {
				inputLatch = -inputLatch;
				return;
			}
		} else if (inputLatch < 0 && decodeStep == 1)
			inputLatch = 0;
	}

	public static final void resetText() {
		decodeStep = 1;
		cachedPlayer.setScale(decodeStep, 1);
		inputLatch = 1;
	}

}
