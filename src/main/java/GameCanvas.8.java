import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Order is as listed: 177 comes before 176.
     */
    public static int[] textIds162 = {162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179,
            180, 181, 182, 183, 184, 185};
    public static int[] textIds211 = {211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228,
            229, 230, 231};
    /**
     * 265 is not in this list.
     */
    public static int[] textIds257 = {257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275,
            276, 277, 278, 279, 280, 281};
    public static int[] textIds282 = {282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299,
            300};
    static int auxCounter;
    static int auxIndex;
    public static Graphics backGraphics;
    public static Image backImage;
    public static Graphics backImageGraphics;
    public static byte[] rawBytes;
    public static int[] dataTable;
    public static int[] offsetTable;
    public static int[] indexTable;
    public static int workCount;
    public static int workIndex;
    public static int workOffset;
    public static int workLimit;
    public static int workFlags;
    public static boolean isReady;
    public static int counter;
    public static int timer;
    public static int limit;
    public static int total;
    public static int step;
    public static int phase;
    public static int delay;
    public static int cameraShiftX;
    public static int offsetX;
    public static int offsetY;
    public static boolean isBusy;
    public static int selection;
    public static int blinkTimer;
    public static int subMode;
    public static boolean isVisible;
    public static boolean isLocked;
    public static boolean isRunning;
    public static int cursor;
    public static int stage;
    public static boolean isPending;
    public static int[] slotKeyMasks;          // key bits that trigger each slot
    public static byte[] packedData;
    public static Object listActive;
    public static Object itemQueue;
    public static int[] headerInfo;
    public static boolean alarmOn;
    public static boolean[] enabledFlags;
    public static int[] ammoCounts;
    public static int[] activeFlags;           // packed slot positions
    public static int[] cooldownTimers;        // per-slot state bits
    public static int[][] animFrames;          // entry held by each slot
    public static int[] laneEnabled;
    public static int[] pieceX;                // per-slot countdown
    public static Sprite[] sprites;
    public static byte[][] levelData;
    public static String[] strings;            // string table
    public static int gameMode;
    public static int currentLevel2;
    public static byte levelIndex;             // level index into levelData
    public static int gameState;
    public static int bannerNext;
    public static String[] resultLines;
    public static int[] bestScores;
    public static boolean dirty3;
    public static Graphics screenGraphics;
    public static int blinkPhase2;
    public static int frameCounter3;
    public static int keyStates;
    public static boolean forceRedraw;
    public static int[] gameVars;              // 44 game state variables

    /// <summary>
    /// draws the effects of sprite 10 around the player, placed by the player state (gameVars[6])
    /// and the current animation of sprite 9.
    /// </summary>
    public static final void drawPlayerOverlay()
    {
        if (gameVars[6] == 15)
        {
            int anim;
            if ((anim = sprites[9].getAnimation(0)) == 9)
            {
                sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 11 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 32, 0, 0, 0);
                sprites[10].updateAnimation(4, GameCanvas.dirty3);
            }
            else if (anim == 7)
            {
                sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 22 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 30, 0, 0, 0);
                sprites[10].updateAnimation(4, GameCanvas.dirty3);
            }
            else if (anim == 8)
            {
                sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 23 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 30, 0, 0, 0);
                sprites[10].updateAnimation(4, GameCanvas.dirty3);
            }
        }
        else if (gameVars[6] == 2)
        {
            sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 13 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 45 + gameVars[56], 0, 0, 0);
            sprites[10].updateAnimation(4, GameCanvas.dirty3);
        }
        else if (gameVars[6] == 4)
        {
            sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 30 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 25, 0, 0, 0);
            sprites[10].updateAnimation(4, GameCanvas.dirty3);
        }
        else if (gameVars[6] == 16)
        {
            sprites[10].drawAnimation(backGraphics, 4, gameVars[61] - gameVars[4] + GameCanvas.cameraShiftX, gameVars[62], 0, 0, 0);
            sprites[10].updateAnimation(4, GameCanvas.dirty3);
        }
        else if (gameVars[6] == 1)
        {
            int anim;
            // Animation numbers 16, 19 and 22 are shifted by blinkTimer before they are matched.
            if ((anim = sprites[9].getAnimation(0)) == 13 || anim == 22 + GameCanvas.blinkTimer)
            {
                sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 22 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 25, 0, 0, 0);
                sprites[10].updateAnimation(4, GameCanvas.dirty3);
            }
            else if (anim == 12 || anim == 19 + GameCanvas.blinkTimer)
            {
                sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 11 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 35, 0, 0, 0);
                sprites[10].updateAnimation(4, GameCanvas.dirty3);
            }
            else if (anim == 0 || anim == 10 || anim == 16 + GameCanvas.blinkTimer)
            {
                sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 13 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 32, 0, 0, 0);
                sprites[10].updateAnimation(4, GameCanvas.dirty3);
            }
            else if (anim == 15)
            {
                sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 13 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 32 + 22, 0, 0, 0);
                sprites[10].updateAnimation(4, GameCanvas.dirty3);
            }
        }
        else if (gameVars[6] == 14)
        {
            sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + gameVars[61] + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] + gameVars[62], 0, 0, 0);
            sprites[10].updateAnimation(4, GameCanvas.dirty3);
        }
        else
        {
            sprites[10].drawAnimation(backGraphics, 4, gameVars[12] - gameVars[4] + 13 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 32, 0, 0, 0);
            sprites[10].updateAnimation(4, GameCanvas.dirty3);
        }
        // The extra overlay needs gameVars[50] at 1, player state 1 or 15, and gameVars[51] not
        // -1. Values 135..137 and 141..143 place it 5 right of the base, 132..134 and 138..140
        // place it 15 right, and other values draw nothing.
        if (gameVars[50] == 1 && (gameVars[6] == 1 || gameVars[6] == 15) && gameVars[51] != -1)
        {
            if (gameVars[51] >= 135 && gameVars[51] <= 137 || gameVars[51] >= 141 && gameVars[51] <= 143)
            {
                sprites[10].drawAnimation(backGraphics, 1, gameVars[12] - gameVars[4] + 5 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 85, 0, 0, 0);
                sprites[10].updateAnimation(1, GameCanvas.dirty3);
            }
            else if (gameVars[51] >= 132 && gameVars[51] <= 134 || gameVars[51] >= 138 && gameVars[51] <= 140)
            {
                sprites[10].drawAnimation(backGraphics, 1, gameVars[12] - gameVars[4] + 15 + GameCanvas.cameraShiftX, gameVars[13] + gameVars[30] - 85, 0, 0, 0);
                sprites[10].updateAnimation(1, GameCanvas.dirty3);
            }
        }
        if (gameVars[52] != -1)
        {
            sprites[10].drawAnimation(backGraphics, 7, gameVars[52] - gameVars[4] + GameCanvas.cameraShiftX, gameVars[53], 0, 0, 0);
            sprites[10].updateAnimation(7, GameCanvas.dirty3);
        }
        if (gameVars[54] != -1)
        {
            sprites[10].drawAnimation(backGraphics, 2, gameVars[54] - gameVars[4] + GameCanvas.cameraShiftX, gameVars[55], 0, 0, 0);
            sprites[10].updateAnimation(2, GameCanvas.dirty3);
        }
    }
    /// <summary>
    /// runs one phase of this game screen:
    ///   0 = set up, 1 = update, 2 = draw, 3 = release the screen's data.
    /// </summary>
    public static final void processPhase(int phase)
    {
        // Each phase is a separate if, so one call runs only the block matching its number.
        if (phase == 0)
        {
            GameCanvas.frameCounter3 = 0;
            // gameVars is allocated before the init calls because initLayout and initHud write
            // into it.
            GameCanvas.gameVars = new int[44];
            GameCanvas.listActive = newVectorWithCapacity(10);
            GameCanvas.itemQueue = newRingBuffer(10);
            loadSettings();
            initMenuItems();
            initEffects();
            initLayout();
            loadLevelData();
            initSlots();
            initHud();
            GameCanvas.gameVars[26] = 30;
            // One held-entry row per slot; all stay null until tryPlace fills them.
            GameCanvas.animFrames = new int[7][];
            GameCanvas.gameVars[42] = 0;
            GameCanvas.gameVars[43] = 0;
            GameCanvas.gameVars[19] = 0;
            GameCanvas.gameVars[20] = 0;
            // 32 marks the running state. drawEntry, drawSlots2 and the update branch act only in
            // this state.
            GameCanvas.gameVars[34] = 32;
            playMusic(0, -1);
            GameCanvas.bannerNext = -1;
            GameCanvas.gameState = 7;
        }
        if (phase == 1)
        {
            // State 17 suspends the round's update and drawing, but update() and drawScreen still
            // run every frame.
            if (GameCanvas.gameState != 17)
            {
                if (GameCanvas.gameVars[34] == 32)
                {
                    updateEndState();
                    updateFrame();
                    updateSlots();
                    decrementReset();
                }
                else if (GameCanvas.gameVars[34] == 48 && areBothDone())
                {
                    if (GameCanvas.gameMode == 3)
                    {
                        if (alarmOn)
                        {
                            // The score is added to the stored value rather than compared with it.
                            // Example: gameVars[0] 5 and gameVars[43] 2 add 700.
                            bestScores[currentLevel2] += GameCanvas.gameVars[0] * 100 + GameCanvas.gameVars[43] * 100;
                            resultLines = new String[5];
                            GameCanvas.resultLines[0] = new StringBuffer().append(GameCanvas.strings[159])
                                    .append("  ").append(gameVars[0]).append(" X 100").toString();
                            GameCanvas.resultLines[1] = new StringBuffer().append(GameCanvas.strings[157])
                                    .append("  ").append(gameVars[43]).append(" X 100").toString();
                            GameCanvas.resultLines[2] = "------------------";
                            GameCanvas.resultLines[3] = new StringBuffer().append(GameCanvas.strings[156])
                                    .append(":  ").append(GameCanvas.gameVars[0] * 100 + GameCanvas.gameVars[43] * 100).toString();
                            GameCanvas.resultLines[4] = new StringBuffer().append(GameCanvas.strings[158])
                                    .append(":  ").append(GameCanvas.bestScores[currentLevel2]).toString();
                        }
                        else
                        {
                            // In mode 3, a round that ends with alarmOn false resets the level's
                            // stored score to 0.
                            GameCanvas.bestScores[currentLevel2] = 0;
                        }
                    }
                    startTransition(GameCanvas.alarmOn);
                    // Setting -1 leaves both branches above, so the end sequence runs once.
                    GameCanvas.gameVars[34] = -1;
                }
                
            }
            update();
        }
        if (phase == 2)
        {
            // forceRedraw allows drawing while state 17 is active.
            if (GameCanvas.gameState != 17 || GameCanvas.forceRedraw)
            {
                registerClip(GameCanvas.screenGraphics, 0, 0, 128, 156);
                applyScrollOffset(GameCanvas.screenGraphics);
                drawAll(GameCanvas.screenGraphics);
                resetScrollOffset(GameCanvas.screenGraphics);
                // The text shows gameVars[20] over gameVars[0], e.g. "3/10".
                drawStatusBar(GameCanvas.screenGraphics, gameVars[2], gameVars[2] - gameVars[19], new StringBuffer()
                        .append(String.valueOf(gameVars[20])).append("/")
                        .append(String.valueOf(gameVars[0])).toString(), 9);
                drawBottomBar(GameCanvas.screenGraphics);
                removeClip(GameCanvas.screenGraphics);
            }
            drawScreen(GameCanvas.screenGraphics);
        }
        if (phase == 3)
        {
            // Only per-round data is dropped; sprites, strings and levelData stay for the next
            // setup.
            GameCanvas.gameVars = null;
            GameCanvas.packedData = null;
            GameCanvas.headerInfo = null;
            GameCanvas.enabledFlags = null;
            GameCanvas.ammoCounts = null;
            GameCanvas.activeFlags = null;
            GameCanvas.cooldownTimers = null;
            animFrames = null;
            GameCanvas.laneEnabled = null;
            GameCanvas.pieceX = null;
            GameCanvas.listActive = null;
            GameCanvas.itemQueue = null;
        }
    }
    public static final void initHud()
    {
        gameVars[27] = 21;
        gameVars[28] = getOffsetValue(gameVars[27], 2);
        gameVars[30] = 128;
        gameVars[29] = 1;
        gameVars[31] = 1;
        gameVars[32] = 10;
        sprites[gameVars[27]].setAnimation(9, gameVars[28], false);
        sprites[13].setAnimation(13, 11, false);
        sprites[13].setAnimation(14, 12, false);
    }
    /// <summary>
    /// draws one icon per set bit (of the low 7) of gameVars[21], taken from headerInfo[3] when present,
    /// each followed by a separator, then a closing glyph chosen by flagToIndex.
    /// </summary>
    public static final void drawIconRow(Graphics graphics, int baseX, int baseY)
    {
        // When headerInfo exists, its element 3 overwrites gameVars[21] on every draw.
        if (GameCanvas.headerInfo != null)
        {
            GameCanvas.gameVars[21] = GameCanvas.headerInfo[3];
        }
        int drawnCount = 0;
        GameCanvas.sprites[15].setPalette(0);
        if (GameCanvas.gameVars[21] != 0)
        {
            // Each set bit among the low 7 draws icon 70 + bit, 12 pixels up, and advances 21. A
            // separator follows: the first is animation 13 and advances 6, later ones are
            // animation 14 and advance 5. Example: bits 0 and 2 starting at x 31 place icons at 31
            // and 58 and the closing glyph at 84.
            for (int bit = 0; bit < 7; ++bit)
            {
                if ((GameCanvas.gameVars[21] & 1 << bit) != 0x0)
                {
                    GameCanvas.sprites[15].drawAnimation(graphics, 70 + bit, baseX, baseY - 12, 0, 0, 0);
                    baseX += 21;
                    if (drawnCount != 0)
                    {
                        GameCanvas.sprites[13].drawAnimation(graphics, 14, baseX, baseY, 0, 0, 0);
                        baseX += 5;
                    }
                    else
                    {
                        GameCanvas.sprites[13].drawAnimation(graphics, 13, baseX, baseY, 0, 0, 0);
                        baseX += 6;
                    }
                    ++drawnCount;
                }
            }
            // Bits 3 and 4 are drawn as icons above and also choose this closing glyph.
            GameCanvas.sprites[13].drawAnimation(graphics, 80 + flagToIndex(GameCanvas.gameVars[21]), baseX, baseY, 0, 0, 0);
        }
    }
    /// <summary>
    /// draws the icon row and the selected item's widget at the bottom.
    /// </summary>
    public static final void drawBottomBar(Graphics graphics)
    {
        // The scroll offset is removed and then reapplied, so the widget's position, 15 left of
        // gameVars[30] on row 107, is in screen pixels.
        drawIconRow(graphics, 0x1f, 0x3);
        resetScrollOffset(graphics);
        GameCanvas.sprites[gameVars[27]].drawAnimation(graphics, 9, gameVars[30] - 0xf, 0x6b, 0, 0, 0);
        GameCanvas.sprites[gameVars[27]].updateAnimation(9, GameCanvas.dirty3);
        applyScrollOffset(graphics);
    }
    /// <summary>
    /// draws the selected item of each of the 7 slots while the game is running.
    /// </summary>
    public static final void drawSlots2(Graphics graphics)
    {
        if (GameCanvas.gameVars[34] != 32)
        {
            return;
        }
        for (int i = 0; i < 7; ++i)
        {
            drawSlot(graphics, unpackShort(activeFlags[i], 0),
                    unpackShort(activeFlags[i], 1), i);
        }
    }
    /// <summary>
    /// draws the item of one slot at (x, y) when the slot holds an item and is selected.
    /// </summary>
    public static final void drawSlot(Graphics graphics, int x, int y, int index)
    {
        int type;
        if ((type = (GameCanvas.gameVars[4 + index] & 0xff)) == 255)
        {
            return;
        }
        // The item shows only while selected bit 0x1 is set. It is drawn 5 pixels higher inside a
        // 30 by 40 clip centered on the slot; e.g. x 10 and width 20 give a clip starting at x 5.
        // The clip is then reset to the full 128 by 160 screen.
        if ((GameCanvas.cooldownTimers[index] & 0x1) != 0)
        {
            y -= 5;
            applyClip(graphics, x + (getSlotWidth(type) >> 1) - 15, y + 27, 30, 40);
            if (type < 4)
            {
                GameCanvas.sprites[13].drawAnimation(graphics, 30 + type, x, y, 0, 0, 0);
                GameCanvas.sprites[13].updateAnimation(30 + type, GameCanvas.dirty3);
            }
            else
            {
                GameCanvas.sprites[17].setPalette(getSlotPalette(type));
                GameCanvas.sprites[17].drawAnimation(graphics, 30 + type, x, y, 0, 0, 0);
                GameCanvas.sprites[17].updateAnimation(30 + type, GameCanvas.dirty3);
            }
            applyClip(graphics, 0, 0, 128, 160);
        }
    }

    public static final void drawHeader2(Graphics graphics)
    {
        int unused = 0;
        drawEntry(graphics, GameCanvas.headerInfo);
        GameCanvas.sprites[13].drawAnimation(graphics, 10, -4, 13, 0, 0, 0);
    }
    public static final void drawAll(Graphics graphics)
    {
        drawTop(graphics);
        drawBackdrop(graphics);
        drawSlots3(graphics);
        drawSlots2(graphics);
        drawSlotIcons(graphics);
        drawHeader2(graphics);
        resetScrollOffset(graphics);
        Object iterator = vectorElements(GameCanvas.listActive);
        while (enumHasMore(GameCanvas.listActive, iterator))
        {
            int[] entry;
            // Entries whose element 10 is not -1 get the scroll offset, toggled on and off around
            // each one; the rest are drawn in screen space.
            if ((entry = (int[]) enumNext(GameCanvas.listActive, iterator))[10] != -1)
            {
                applyScrollOffset(graphics);
            }
            drawEntry(graphics, entry);
            if (entry[10] != -1)
            {
                resetScrollOffset(graphics);
            }
        }
        int[] queued = (int[]) ringPeekFirst(GameCanvas.itemQueue);
        // The queue head is drawn here, over the entries, only in state 1. Other non-empty heads
        // are drawn inside the box by drawTop.
        if (false == isEmpty(queued) && isActive(queued))
        {
            drawEntry(graphics, queued);
        }
        // The scroll offset is left applied on exit; processPhase resets it right after.
        applyScrollOffset(graphics);
    }

    public static final void drawSlotIcons(Graphics graphics)
    {
        int savedPalette = GameCanvas.sprites[15].getPalette();
        for (int i = 0; i < 7; ++i)
        {
            if ((GameCanvas.gameVars[4 + i] & 0xff) == 255)
            {
                continue;
            }
            boolean marked;
            // The marked check runs first and clears bit 0x2, so a marked slot does not blink and
            // is drawn with palette 2.
            if (marked = isSlotMarked(i))
            {
                GameCanvas.cooldownTimers[i] &= 0xfffffffd;
            }
            // Bit 0x2 outranks bit 0x8. Both blink by switching palette every two counts of
            // blinkPhase2: 0x2 alternates with palette 2, 0x8 with palette 1.
            if ((GameCanvas.cooldownTimers[i] & 0x2) != 0x0)
            {
                if ((GameCanvas.blinkPhase2 & 0x2) == 0x0)
                {
                    GameCanvas.sprites[15].setPalette(0);
                }
                else
                {
                    GameCanvas.sprites[15].setPalette(2);
                }
            }
            else if ((GameCanvas.cooldownTimers[i] & 0x8) != 0x0)
            {
                if ((GameCanvas.blinkPhase2 & 0x2) == 0x0)
                {
                    GameCanvas.sprites[15].setPalette(0);
                }
                else
                {
                    GameCanvas.sprites[15].setPalette(1);
                }
            }
            else
            {
                GameCanvas.sprites[15].setPalette(0);
            }
            int x2, y2;
            x2 = unpackShort(GameCanvas.activeFlags[i], 0);
            y2 = unpackShort(GameCanvas.activeFlags[i], 1);
            int type = GameCanvas.gameVars[4 + i] & 0xff;
            if (marked)
            {
                GameCanvas.sprites[15].setPalette(2);
            }
            GameCanvas.sprites[15].drawAnimation(graphics, 40 + type, x2, y2, 0, 0, 0);
            // The second layer picks its animation from the key index in bits 24..31, the same
            // index used with slotKeyMasks.
            GameCanvas.sprites[15].drawAnimation(graphics, 50 + (GameCanvas.gameVars[4 + i] >> 24 & 0xff), x2, y2, 0, 0, 0);
        }
        GameCanvas.sprites[17].setPalette(savedPalette);
    }
    /// <summary>
    /// sets up the three floor strips: their animations, the widths in gameVars[13]/[14],
    /// gameVars[3] from the level data, and the strip rows in ammoCounts.
    /// </summary>
    public static final void initLayout()
    {
        GameCanvas.sprites[13].setAnimation(2, 4, true);
        GameCanvas.sprites[13].setAnimation(3, 4, true);
        GameCanvas.sprites[13].setAnimation(4, 5, true);
        GameCanvas.gameVars[13] = GameCanvas.sprites[13].getFrameWidth(GameCanvas.sprites[13].getFrame(2));
        // gameVars[11] is the entry span that tryPlace and releaseIfMoved add to an entry's x;
        // half of it is taken off each strip width.
        GameCanvas.gameVars[13] -= GameCanvas.gameVars[11] >> 1;
        GameCanvas.gameVars[14] = GameCanvas.sprites[13].getFrameWidth(GameCanvas.sprites[13].getFrame(4));
        GameCanvas.gameVars[14] -= GameCanvas.gameVars[11] >> 1;
      
        // Level records are 32 bytes long, and byte 13 is read unsigned. That byte must be nonzero
        // because it divides the width in gameVars[13].
        GameCanvas.gameVars[3] = (GameCanvas.levelData[3][13 + 32 * GameCanvas.levelIndex] & 0xff);
        GameCanvas.gameVars[3] = GameCanvas.gameVars[13] / GameCanvas.gameVars[3];
        // The strip rows are 55, 102 and 149, 47 pixels apart.
        GameCanvas.ammoCounts = new int[3];
        for (int i = 0; i < 3; ++i)
        {
            GameCanvas.ammoCounts[i] = 55 + i * 47;
        }
        GameCanvas.sprites[18].setAnimation(0, 0, false);
        GameCanvas.sprites[18].setAnimation(1, 0, false);
        // Strip 1 is drawn mirrored from x 128, so its decoration starts at 128 minus the width,
        // while strip 0's starts at the width.
        GameCanvas.gameVars[16] = GameCanvas.gameVars[13];
        GameCanvas.gameVars[15] = 128 - GameCanvas.gameVars[13];
    }
    public static final void drawBackdrop(Graphics graphics)
    {
        GameCanvas.sprites[13].drawAnimation(graphics, 2, 0, GameCanvas.ammoCounts[0], 0, 0, 0);
        GameCanvas.sprites[13].updateAnimation(2, GameCanvas.dirty3);
        GameCanvas.sprites[18].drawAnimation(graphics, 1, GameCanvas.gameVars[16], GameCanvas.ammoCounts[0] - GameCanvas.gameVars[17], 0, 0, 0);
        GameCanvas.sprites[18].updateAnimation(1, GameCanvas.dirty3);
        GameCanvas.sprites[13].drawAnimation(graphics, 3, 128, GameCanvas.ammoCounts[1], 1, 0, 0);
        GameCanvas.sprites[13].updateAnimation(3, GameCanvas.dirty3);
        GameCanvas.sprites[18].drawAnimation(graphics, 0, GameCanvas.gameVars[15], GameCanvas.ammoCounts[1] - GameCanvas.gameVars[17], 1, 0, 0);
        GameCanvas.sprites[18].updateAnimation(0, GameCanvas.dirty3);
        GameCanvas.sprites[13].drawAnimation(graphics, 4, 0, GameCanvas.ammoCounts[2], 0, 0, 0);
        GameCanvas.sprites[13].updateAnimation(4, GameCanvas.dirty3);
    }
    /// <summary>
    /// draws one entry (sprite 16 body, sprite 12 layer and an optional overlay) while the game is running.
    /// </summary>
    public static final void drawEntry(Graphics graphics, int[] value)
    {
        if (value == null)
        {
			return;
		}
        
        // Nothing is drawn unless gameVars[34] is 32, the running state set in phase 0.
        if (GameCanvas.gameVars[34] != 32)
					    {
						    return;
					    }
        // The body palette comes from element 8 and is restored after both layers, so other users
        // of sprite 16 keep their palette.
        int savedPalette = GameCanvas.sprites[16].getPalette();
        GameCanvas.sprites[16].setPalette(value[8]);
        int flip = 0;
        // Element 10 sets facing: 0 draws mirrored. -1 marks an entry drawn in screen space, and
        // only such entries show the overlay from element 11.
        if (value[10] == 0)
        {
            flip = 1;
        }
        GameCanvas.sprites[16].drawAnimation(graphics, value[6], value[0], value[1], flip, 0, 0);
        GameCanvas.sprites[16].updateAnimation(value[6], GameCanvas.dirty3);
        GameCanvas.sprites[12].drawAnimation(graphics, value[14], value[0], value[1], flip, 0, 0);
        GameCanvas.sprites[12].updateAnimation(value[14], GameCanvas.dirty3);
        GameCanvas.sprites[16].setPalette(savedPalette);
        if (value[11] != -1 && value[10] == -1)
        {
            int overlayPalette = GameCanvas.sprites[16].getPalette();
            if (value[11] == 19)
            {
                GameCanvas.sprites[16].setPalette(5);
            }
            GameCanvas.sprites[16].drawAnimation(graphics, value[11], value[0], value[1], 0, 0, 0);
            GameCanvas.sprites[16].updateAnimation(value[11], GameCanvas.dirty3);
            GameCanvas.sprites[16].setPalette(overlayPalette);
        }
    }
    public static final int getIconType(int[] array)
    {
        final int flags = array[3];
        int state;
        // The state in element 5 wins over the flags: 1 gives 15 and 0 gives 19. After that, bit
        // 0x2 outranks bit 0x4, and element 7 equal to 13 picks the second icon of each pair. -1
        // means no icon.
        if ((state = array[5]) == 1)
        {
            return 15;
        }
        if (state == 0)
        {
            return 19;
        }
        if ((flags & 0x2) != 0x0)
        {
            if (array[7] != 13)
            {
                return 6;
            }
            return 17;
        }
        else
        {
            if ((flags & 0x4) != 0x0)
            {
                if (array[7] != 13)
                {
                    return 7;
                }
                return 18;
            }
            else
            {
                return -1;
            }
        }
    }

    // maps flag bits 0x08 and 0x10 to an index 0..3
    public static final int flagToIndex(int n)
    {
        // Neither bit gives 1, 0x10 alone gives 0, both give 2, and 0x8 alone gives 3.
        if ((n & 0x8) != 0x0)
        {
            if ((n & 0x10) != 0x0)
            {
                return 2;
            }
            return 3;
        }
        else
        {
            if ((n & 0x10) != 0x0)
            {
                return 0;
            }
            return 1;
        }
    }
     public static final int getIconFlagIndex(int[] array)
    {
        final int flags = array[3];
        return GameCanvas.flagToIndex(flags);
    }
    public static final void initEffects()
    {
        GameCanvas.sprites[14].setAnimation(8, 2, false);
    }

    public static final boolean isActive(int[] array)
    {
        return array != null && array[12] == 1;
    }
    public static final boolean isEmpty(int[] array)
    {
        return array == null || array[12] == -1;
    }

    public static final void drawTop(Graphics graphics)
    {
        applyClip(graphics, 0, 0, 128, 160);
        GameCanvas.sprites[26].setPalette(2);
        GameCanvas.sprites[26].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
		int[] array;
        // A null head or element 12 of -1 means an empty queue. The grey 22 by 30 box is drawn for
        // any other head. An active head (state 1) shows only effect 8 here, since drawAll draws
        // its entry later.
        if (!isEmpty(array=(int[])ringPeekFirst(GameCanvas.itemQueue)))
        {
			graphics.setColor(0xa0a0a0);
			graphics.fillRect(63, 129, 22, 30);
			if(isActive(array))
			{
				GameCanvas.sprites[14].drawAnimation(graphics, 8, 0, 0, 0, 0, 0);
				GameCanvas.sprites[14].updateAnimation(8, GameCanvas.dirty3);
			}
			else
			{
				drawEntry(graphics, array);
				GameCanvas.sprites[14].drawAnimation(graphics, 8, 0, 0, 0, 0, 0);
				GameCanvas.sprites[14].updateAnimation(8, GameCanvas.dirty3);
			}
            applyClip(graphics, 0, 0, 128, 160);
        }
    }

    /// <summary>
    /// lowers the level kept in bits 8..15 of a slot (types 4..254 except 7), stores the matching
    /// stage in bits 16..23 and sets the item's animation for it.
    /// </summary>
    public static final void cycleSlot(int slot)
    {
		int type;
        if ((type = (GameCanvas.gameVars[4 + slot] & 0xff)) >= 4 && type != 7 && type != 255)
        {
            int level;
            // Bits 8..15 hold the level. Each use costs one level and the result never drops below
            // 0, so a slot already at level 0 stays there and restarts its countdown on every
            // call.
            if ((level = (GameCanvas.gameVars[4 + slot] >> 8 & 0xff) - 1) < 0)
            {
                level = 0;
            }
            // The new level picks the stage in bits 16..23. Levels 0..3 give stages 0..3, and a
            // level above 3 leaves the stage as it was. Example: a level byte of 4 becomes 3, so
            // the stage is set to 3 (3 << 16 = 196608).
            switch (level)
            {
			case 0:
				// Stage 0 starts the 30-frame countdown. updateSlots ignores key presses on a
				// stage-0 slot until updateTimers refills it.
				GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 0;
				setCooldown(slot);
				break;
			case 1:
                GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 65536;
				break;
			case 2:
                GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 131072;
				break;
			case 3:
                GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 196608;
				break;
			default:
				break;
            }
            GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xffff00ff) + ((level & 0xff) << 8);
            // Stage and animation run in opposite order: stage 3 shows animation 0 and stage 0
            // shows animation 3. The animation is set only when it differs from the current one.
            switch (GameCanvas.gameVars[4 + slot] >> 16 & 0xff)
            {
                case 0:
                    if (sprites[17].getAnimation(20 + type) != 3)
                    {
                        sprites[17].setAnimation(20 + type, 3, false);
                    }
                    break;
                case 1:
                    if (sprites[17].getAnimation(20 + type) != 2)
                    {
                        sprites[17].setAnimation(20 + type, 2, false);
                    }
                    break;
                case 2:
                    if (sprites[17].getAnimation(20 + type) != 1)
                    {
                        sprites[17].setAnimation(20 + type, 1, false);
                    }
                    break;
                case 3:
                    if (sprites[17].getAnimation(20 + type) != 0)
                    {
                        sprites[17].setAnimation(20 + type, 0, false);
                    }
                    break;
            }
        }
    }

    public static final void clearSelected(int slot)
    {
        GameCanvas.cooldownTimers[slot] &= 0xfffffffe;
    }
    public static final void setSelected(int slot)
    {
        int type;
        // For types below 4, track 20 + type on sprite 13 is set to animation 1 for type 3 and 3
        // for the others. gameVars[33] records the last selected slot.
        if ((type = (GameCanvas.gameVars[4 + slot] & 0xff)) < 4)
        {
			if (type == 3)
			{
				GameCanvas.sprites[13].setAnimation(20 + type, 1, false);
			}
			else
			{
				GameCanvas.sprites[13].setAnimation(20 + type, 3, false);
			}
        }
        GameCanvas.gameVars[33] = slot;
        GameCanvas.cooldownTimers[slot] |= 0x1;
    }
    public static final boolean isSelectedReady(int slot)
    {
        int type;
        Sprite sprite;
        if ((type = (GameCanvas.gameVars[4 + slot] & 0xff)) < 4)
        {
            sprite = GameCanvas.sprites[13];
        }
        else
        {
            sprite = GameCanvas.sprites[17];
        }
        // Ready means selected and the placement animation on track 30 + type has finished. Sprite
        // 13 serves types below 4, sprite 17 the rest.
        return (GameCanvas.cooldownTimers[slot] & 0x1) != 0x0 && sprite.isAnimationDone(30 + type);
    }

    public static final void updateTimers()
    {
        for (int i = 0; i < 7; i++)
        {
            int type;
            if ((type = (GameCanvas.gameVars[4 + i] & 0xff)) < 4||type==7||type==255)
            {
                continue;
            }
			// The count runs from 30 down to 0. At 0 the slot is refilled once and the count drops
			// to -1, where it stays until setCooldown sets it again. Types below 4, type 7 and
			// empty slots (255) have no countdown.
			if(GameCanvas.pieceX[i] > 0)
			{--GameCanvas.pieceX[i];
			}
            else if (GameCanvas.pieceX[i] == 0)
            {resetSlot(i);
                --GameCanvas.pieceX[i];
            }
        }
    }
    public static final void resetSlot(int slot)
    {
        // Masking clears the byte before the add, so each add acts as a plain write. This one sets
        // stage 3 (3 << 16 = 196608) and the next sets level 4 (4 << 8 = 1024). The next miss in
        // cycleSlot then takes the slot to level 3, stage 3.
        GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 196608;
        GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xffff00ff) + 1024;
        int type;
        if ((type = (GameCanvas.gameVars[4 + slot] & 0xff)) != 255)
        {
            GameCanvas.sprites[17].setAnimation(20 + type, 6, false);
        }
    }
    public static final void setCooldown(int i)
    {
        GameCanvas.pieceX[i] = 30;
    }
    /// <summary>
    /// per-frame slot update: counts down the timers, reacts to each slot's key and
    /// releases finished or moved selections.
    /// </summary>
    public static final void updateSlots()
    {
        updateTimers();
        for (int i = 0; i < 7; i++)
        {
            if ((GameCanvas.gameVars[4 + i] & 0xff) != 255)
            {
                // Bits 24..31 of a slot give the index into slotKeyMasks. The mask with 0xff keeps
                // it in 0..255 even when the sign bit is set.
                int keyIndex = GameCanvas.gameVars[4 + i] >> 24 & 0xff;
                if ((GameCanvas.keyStates & GameCanvas.slotKeyMasks[keyIndex]) != 0)
                {
                    // The key sound plays on every press, including for a stage-0 slot that cannot
                    // be selected.
                    playMusic(2, -2);
                    if ((GameCanvas.gameVars[4 + i] >> 16 & 0xff) != 0)
                    {
                        setSelected(i);
                        tryPlace(i);
                    }
                }
                releaseIfMoved(i);
                if (isSelectedReady(i))
                {
                    clearSelected(i);
                }
            }
        }
    }

    public static final void clearHighlight(int[] array)
    {
        if (array[13] == 0)
        {
            return;
        }
        // array[13] holds a slot number plus one, with the sign as the action; 0 means no slot.
        // Positive sets flash bit 0x2. Negative clears bits 0x8 and 0x2 and zeroes the field, so
        // that clear happens only once. Example: -3 acts on slot 2.
        int slot = Math.abs(array[13]) - 1;
        if (array[13] > 0)
        {
            GameCanvas.cooldownTimers[slot] |= 2;
        }
        else
        {
            GameCanvas.cooldownTimers[slot] &= 0xfffffff7;
            GameCanvas.cooldownTimers[slot] &= 0xfffffffd;
            array[13] = 0;
        }
    }
    public static final void markHover(int slot)
    {
        GameCanvas.cooldownTimers[slot] |= 8;
    }
    /// <summary>
    /// tries to attach the slot's item to an entry in the same lane that covers the slot's center.
    /// </summary>
    public static final void tryPlace(int slot)
    {
	    
        int unused = 0;
        int type = (GameCanvas.gameVars[4 + slot] & 0xff);
        // The shift rounds half the item width down; e.g. x 40 and width 25 give a center of 52.
        int centerX = unpackShort(GameCanvas.activeFlags[slot], 0) + (getSlotWidth(type) >> 1);
        // Slots map to lanes by thirds: slots 0..2 are lane 0, 3..5 are lane 1, and slot 6 is lane
        // 2.
        int lane = slot / 3;
        int hit = 0;
        Object iterator = vectorElements(GameCanvas.listActive);
        while (enumHasMore(GameCanvas.listActive, iterator))
        {
            int[] array;
            // An entry hits when its span strictly contains the slot's center: array[0] < centerX
            // < array[0] + gameVars[11]. Every hit entry is marked, and the slot keeps the last
            // one found.
            if ((array = (int[])enumNext(GameCanvas.listActive, iterator))[2] == lane && array[0] + GameCanvas.gameVars[11] > centerX && array[0] < centerX)
            {
                hit = 1;
                markBit(array, type);
                GameCanvas.animFrames[slot] = array;
                GameCanvas.cooldownTimers[slot] &= 0xfffffff7;
                GameCanvas.cooldownTimers[slot] &= 0xfffffffd;
            }
        }
        if (hit != 0)
        {
            // Types below 4 use sprite 13. Type 3 takes animation 14 on a hit and 15 on a miss;
            // types 0..2 take 16 and 17.
            if (type < 4)
            {
                if (type == 3)
                {
                    GameCanvas.sprites[13].setAnimation(30 + type, 14, false);
                    return;
                }
                GameCanvas.sprites[13].setAnimation(30 + type, 16, false);
                return;
            }
            else if (type <= 7)
            {
                // Types 4..7 use sprite 17, with animation 5 on a hit and 4 on a miss. Types above
                // 7 keep their animation either way.
                GameCanvas.sprites[17].setAnimation(30 + type, 5, false);
                return;
            }
        }
		else
		{
			
			// A miss costs one level through cycleSlot and plays sound 12; a hit costs nothing.
			cycleSlot(slot);
			playMusic(12, 0);
			if (type < 4)
            {
                if (type == 3)
                {
                    GameCanvas.sprites[13].setAnimation(30 + type, 15, false);
                    return;
                }
                GameCanvas.sprites[13].setAnimation(30 + type, 17, false);
                return;
            }
            else if (type <= 7)
            {
				GameCanvas.sprites[17].setAnimation(30 + type, 4, false);
                return;
            }
		}
	}

    /// <summary>
    /// drops the slot's held entry once it has left the lane or moved past the slot's center.
    /// </summary>
    public static final void releaseIfMoved(int slot)
    {
        int[] array;
        if ((array = GameCanvas.animFrames[slot]) == null)
        {
            return;
        }
        int type = (GameCanvas.gameVars[4 + slot] & 0xff);
        int centerX = unpackShort(GameCanvas.activeFlags[slot], 0) + (getSlotWidth(type) >> 1);
        int lane = slot / 3;
        int released = 0;
        // A held entry that has changed lane is dropped at once.
        if (array[2] != lane)
        {
            released = 1;
        }
        if (released == 0)
        {
            // Lane 1 is tested against the entry's right edge less 3, the other lanes against its
            // left edge plus 2. This matches lane 1's strip, which drawBackdrop draws mirrored
            // from x 128. Example: with centerX 52 and gameVars[11] 20, a lane 1 entry is released
            // once array[0] is 35 or less, a lane 0 entry once it is 50 or more.
            if (lane == 1)
            {
                if (array[0] + GameCanvas.gameVars[11] - 3 <= centerX)
                {
                    released = 1;
                }
            }
            else if (array[0] + 2 >= centerX)
            {
                released = 1;
            }
        }
        if (released != 0)
        {
            clearSelected(slot);
            GameCanvas.animFrames[slot] = null;
        }
    }

}
