import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so there is one game screen at a time. handleState(0) must run before
 * codes 1 and 2, and it needs sprites and levelData already loaded.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // code 0 sets up the game screen, 1 updates it, 2 draws it, 3 releases its data
    public static final void handleState(int code) {
        if (code == 0) {
            frameCounter3 = 0;
            elapsedTicks = 1599840;
            heading = 0;
            baseY = 20;
            cursorY2 = 20;
            swingLevel = 0;

            gameVars = new int[8];
            // Each level has an 8-byte record starting at byte 10 of levelData[4]. For levelIndex
            // 2 that is bytes 26..33. The & 0xFF reads them as 0..255, and entries 1 and 2 are
            // scaled by 1000.
            gameVars[0] = levelData[4][10 + 8 * levelIndex] & 0xFF;
            gameVars[1] = (levelData[4][11 + 8 * levelIndex] & 0xFF) * 1000;
            gameVars[2] = (levelData[4][12 + 8 * levelIndex] & 0xFF) * 1000;
            gameVars[3] = levelData[4][13 + 8 * levelIndex] & 0xFF;
            gameVars[4] = levelData[4][14 + 8 * levelIndex] & 0xFF;
            gameVars[5] = levelData[4][15 + 8 * levelIndex] & 0xFF;
            gameVars[6] = levelData[4][16 + 8 * levelIndex] & 0xFF;
            gameVars[7] = levelData[4][17 + 8 * levelIndex] & 0xFF;

            // Header of levelData[4]: the count in byte 4 sizes bgOffsets, read from byte 0 on,
            // and the count in byte 9 sizes bgFlags, read from byte 5 on.
            bgOffsets = new int[levelData[4][4] & 0xFF];
            bgFlags = new int[levelData[4][9] & 0xFF];
            for (int i = 0; i < bgOffsets.length; ++i) {
                bgOffsets[i] = levelData[4][0 + i] & 0xFF;
            }
            for (int i = 0; i < bgFlags.length; ++i) {
                bgFlags[i] = levelData[4][5 + i] & 0xFF;
            }
            for (int i = 0; i < 10; ++i) {
                sprites[22].setAnim(45 + i, 28, true);
            }
            sprites[22].setAnim(0, 18, true);
            sprites[22].setAnim(42, 21, false);
            sprites[22].setAnim(44, 27, true);
            sprites[22].setAnim(41, 25, true);
            sprites[23].setAnim(80, 0, true);
            sprites[23].setAnim(81, 1, true);
            sprites[23].setAnim(82, 2, true);
            sprites[23].setAnim(83, 3, true);
            sprites[23].setAnim(84, 4, true);
            sprites[23].setAnim(85, 5, true);
            sprites[23].setAnim(86, 6, true);
            sprites[23].setAnim(63, 10, true);
            sprites[23].setAnim(64, 12, true);
            sprites[23].setAnim(65, 9, true);
            sprites[23].setAnim(66, 11, true);
            sprites[23].setAnim(69, 7, true);
            sprites[23].setAnim(70, 8, true);
            sprites[23].setAnim(71, 20, true);
            sprites[23].setAnim(72, 21, true);
            sprites[23].setAnim(73, 19, true);
            sprites[23].setAnim(74, 24, true);
            sprites[23].setAnim(55, 13, true);
            sprites[23].setAnim(56, 14, true);
            sprites[23].setAnim(57, 15, true);
            sprites[23].setAnim(58, 16, true);
            sprites[23].setAnim(59, 17, true);
            sprites[23].setAnim(60, 18, true);

            bossActive = false;
            centerX = 95;

            playerList = newRingBuffer(3);
            blockList = newRingBuffer(3);
            leftBlocks = newRingBuffer(2);
            eventQueue = newRingBuffer(2);

            dialogIndex = 1;
            blockSerial = 3;
            int offset = 0;
            // Three starting blocks at y 66, -25 and -116, spaced 91 px apart.
            for (int i = 0; i < 3; ++i) {
                int[] NEW = newBlock(0, 66 - offset, 80 + i);
                ringAddLast(blockList, NEW);
                offset += 91;
            }

            for (int i = 0; i < 2; ++i) {
                int[] NEW = newTriple(0, i * (-189), 71 + i);
                ringAddLast(leftBlocks, NEW);
            }
            for (int i = 0; i < 2; ++i) {
                int[] NEW = newTriple(0, i * (-189), 73 + i);
                ringAddLast(eventQueue, NEW);
            }

            dropDone = false;
            moveRight = false;
            missRight = false;
            bonusReady = false;
            moveDir = 0;
            // keyHeld is the full energy bar and comboCount5 starts full. drawEnergyBar divides by
            // keyHeld, so it must be nonzero whenever energyActive is true.
            keyHeld = gameVars[1];
            comboCount5 = keyHeld;
            energyActive = false;
            flashing = false;
            fallCount = 0;
            craneX = 160;
            optionCount = 0;
            menuCount = 0;
            menuCursor = 0;
            optionIndex = 0;
            optionBase = 0;
            swingRange = 0;
            dialogPages = 0;
            firstDrop = true;
            swingSign = 0;
            animStep = 40;
            // Block sizes come from frame 0 of sprite 22, so that sprite must be loaded first.
            blockWidth = sprites[22].getWidth(sprites[22].getFrame(0));
            halfBlockWidth = blockWidth >> 1;
            hitWidth = 26;
            blockHeight = sprites[22].getHeight(sprites[22].getFrame(0));
            colCount = 0;
            boxA = new int[4];
            bonusTable = new int[4];
            itemList = newRingBuffer(3);
            explosionCount = 0;
            comboBonus = 150;
            endDelay = 16;
            bulletCount = 16;
            dropState = 16;
            alphaLevel = 30;
            combo = 1;
            ammo = 0;

            playMusic(11, -1);
            lifeCounter = 2;
            paused2 = false;
            bannerNext = -1;
            gameState = 7;
            initLevel();
        }

        if (code == 1) {
            if (gameState != 17) {
                switch (endDelay) {
                    case 16:
                        decayEnergy();
                        updateRotation();
                        updateSwingCenter();
                        // When the game ends this frame, the rest of the update is skipped.
                        if (checkGameEnd()) {
                            break;
                        }

                        switch (bulletCount) {
                            case 16:
                                if (isInputActive()) {
                                    // A new drop starts only with the swing running and no hint
                                    // animation showing.
                                    if (dropState == 16) {
                                        if (!moveRight) {
                                            pickActiveItem();
                                            flagA = false;
                                            dropDone = false;
                                            bulletCount = 32;
                                        }
                                    }
                                }
                                break;

                            case 32:
                                // dropDone is set by updateFalling on a miss. A miss costs one of
                                // the gameVars[3] allowed falls.
                                if (dropDone) {
                                    bulletCount = 37;
                                    // fallCount is a byte, so it wraps after 127.
                                    ++fallCount;
                                    flashing = false;
                                    break;
                                }

                                if (updateFalling()) {
                                    if (flagA) {
                                        ammo += 1 * combo;
                                        explosionCount++;
                                        if (explosionCount % 10 == 0) {
                                            playMusic(-1, -2);
                                        }
                                        bulletCount = 80;
                                        // 1 + (count - 1) is the sprite slot of the newest stacked
                                        // block, because updateSwing animates block c in slot 1 +
                                        // c.
                                        drawDirSprite(readMeta(playerList) + 1 - 1);
                                    } else {
                                        ++fallCount;
                                        busyA = true;
                                        busyB = true;
                                        bulletCount = 64;
                                        flashing = false;
                                        startShake(true);
                                        dropState = 32;
                                        initSelectionFlags();
                                        resetItemFlags();
                                        if (readMeta(itemList) > 1) {
                                            playMusic(1, -2);
                                        } else {
                                            playMusic(-1, -2);
                                        }
                                    }
                                }
                                break;

                            case 37:
                                if (finishMissAnimation()) {
                                    resetPhase();
                                    combo = 1;
                                    energyActive = false;
                                    flashing = false;
                                    clearItemFlags();
                                }
                                break;

                            case 64:
                                updateShake();
                                updateUnlock();
                                break;

                            case 80:
                                if (isAnimDone()) {
                                    resetPhase();
                                    // A full stack of 3 switches to the scroll phase, which moves
                                    // the stack down.
                                    if (readMeta(playerList) == 3) {
                                        endDelay = 32;
                                    }
                                }
                                break;
                        }

                        switch (dropState) {
                            case 16:
                                updateSwing();
                                break;
                            case 32:
                                clearBusyB();
                                break;
                        }

                        // busyB is cleared every frame while dropState is 32, so in practice the
                        // collapse ends when busyA clears.
                        if (!busyA && !busyB && bulletCount == 64) {
                            dropState = 16;
                            resetPhase();
                            if (readMeta(playerList) == 3) {
                                endDelay = 32;
                            }
                        }
                        break;

                    case 32:
                        updateSwingCenter();
                        updateSwing();
                        updateRotation();
                        updateTimers2();
                        updateBlocks();
                        // Moves every stacked block down 5 px per frame until the bottom block
                        // reaches y 160. An empty stack ends the phase at once.
                        if (advanceStack()) {
                            endDelay = 16;
                        }
                }
            }

            update();
        }


        if (code == 2) {
            // State 17 freezes the scene unless forceRedraw is set, but the status bar is still
            // drawn.
            if (gameState != 17 || forceRedraw) {

                // While shaking, the clip is moved against the translate so it stays fixed on
                // screen.
                registerClip(screenGraphics, 0, 0, 128, 156);
                if (bulletCount == 64) {
                    applyShakeTranslate(screenGraphics);
                    if (bossActive) {
                        registerClip(screenGraphics, 0, 0 - selectedRow * score2, 128, 156);
                    }
                }

                drawTiled(0, screenGraphics, 0, 0, 0, elapsedTicks);
                applyClip(screenGraphics, 0, 0, 128, 160);
                drawBlocks(screenGraphics, 0);
                drawBlockStates(screenGraphics, 0);
                drawBlockIcons(screenGraphics, 0);
                drawSpinner(screenGraphics);
                drawPlayerItems(screenGraphics);
                drawMarker(screenGraphics);
                drawHintAnimation(screenGraphics);
                drawMissAnimation(screenGraphics);
                if (bulletCount == 64) {
                    drawItemList(screenGraphics);
                    removeShakeTranslate(screenGraphics);
                }
                removeClip(screenGraphics);
            }

            // status bar
            drawScreen(screenGraphics);
            drawEnergyBar(screenGraphics);
            drawStatusBar(screenGraphics,
                    gameVars[3], gameVars[3] - fallCount,
                    explosionCount + "/" + gameVars[4], 10);
            if (ammo > 0) {
                sprites[29].drawText(screenGraphics,
                        "~2" + ammo,
                        34, 0, 20);
            }
        }

        // Drops the per-level arrays and lists. Code 0 must run again before the next update.
        if (code == 3) {
            bgOffsets = null;
            bgFlags = null;

            playerList = null;
            activeItem = null;
            colBuffer = null;
            itemList = null;
            leftBlocks = null;
            eventQueue = null;
            blockList = null;
            boxA = null;
            bonusTable = null;
        }
    }

    public static final void initLevel() {
        resetSlots();
    }

    public static final void drawTimer(Graphics g, int row, int aniFrameID) {
        int time;
        time = elapsedTicks - aniFrameID;
        drawBlockLabels(g, time);
    }

    public static final void updateSwingCenter() {
        // centerX moves linearly with heading in each quarter. With gameVars[6] 20, heading 45
        // gives 105 and 225 gives 85. A heading outside 0..360 leaves centerX unchanged.
        if (heading >= 0 && heading <= 90) {
            int delta = gameVars[6] * heading / 90;
            centerX = ((95 - gameVars[6]) > (95 + delta)) ? (95 - gameVars[6]) : (95 + delta);
        } else if (heading > 90 && heading <= 180) {
            int delta = gameVars[6] * (180 - heading) / 90;
            centerX = ((95 - gameVars[6]) > (95 + delta)) ? (95 - gameVars[6]) : (95 + delta);
        } else if (heading > 180 && heading <= 270) {
            int delta = gameVars[6] * (heading - 180) / 90;
            centerX = ((95 + gameVars[6]) < (95 - delta)) ? (95 + gameVars[6]) : (95 - delta);
        } else if (heading > 270 && heading <= 360) {
            int delta = gameVars[6] * (360 - heading) / 90;
            centerX = ((95 + gameVars[6]) < (95 - delta)) ? (95 + gameVars[6]) : (95 - delta);
        }
    }

    public static final void clearItemFlags() {
        Object iter = ringIteratorCreate(playerList);
        int count = 0;
        while (ringHasElements(playerList, iter)) {
            int[] item = (int[]) ringIteratorNext(playerList, iter);
            item[8] = 0;
        }
    }

    public static final void decayEnergy() {
        if (energyActive) {
            // Drains 50 per frame. A full bar of 3000 lasts 60 frames, and at zero the combo falls
            // back to 1.
            comboCount5 -= 50;
            if (comboCount5 <= 0) {
                comboCount5 = 0;
                energyActive = false;
                flashing = false;
                clearItemFlags();
                combo = 1;
            }
        }
    }

    public static final void pickActiveItem() {
        activeItem = newItem(getSpinnerX(), getScrollOffset());
    }

    public static Random random = new Random();
    public static int[] frameIdsA = {0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xab, 0xac, 0xad, 0xae, 0xaf, 0xb1, 0xb0, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9};
    public static int[] frameIdsB = {0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xdb, 0xdc, 0xdd, 0xde, 0xdf, 0xe0, 0xe1, 0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7};
    public static int[] frameIdsC = {0x101, 0x102, 0x103, 0x104, 0x105, 0x106, 0x107, 0x108, 0x10a, 0x10b, 0x10c, 0x10d, 0x10e, 0x10f, 0x110, 0x111, 0x112, 0x113, 0x114, 0x115, 0x116, 0x117, 0x118, 0x119};
    public static int[] frameIdsD = {0x11a, 0x11b, 0x11c, 0x11d, 0x11e, 0x11f, 0x120, 0x121, 0x122, 0x123, 0x124, 0x125, 0x126, 0x127, 0x128, 0x129, 0x12a, 0x12b, 0x12c};
    static int phase2;
    static int tickCount;
    public static Image bufferImage;
    public static Image backImage;
    public static Graphics backGraphics;
    public static byte[] packedData2;
    public static int[] slotsA;
    public static boolean paused3;
    public static int blinkTimer3;
    public static Screen menu;
    public static int scrollX;
    public static int scrollY;
    public static Screen bufferStore;
    public static int comboCount;
    public static int cursorX;
    public static boolean paused;
    public static boolean blinkOn;
    public static boolean gameOver;
    public static boolean bonusRound;
    public static int bonusTimer;
    public static int[] ammoCounts;
    public static int[] activeFlags;
    public static int[] cooldownTimers;
    public static int[][] animFrames;
    public static int[] laneEnabled;
    public static int[] pieceX;
    public static int elapsedTicks;
    public static int heading;
    public static int baseY;
    public static int cursorY2;
    public static int inputCursor;
    public static int cursorX2;
    public static int alphaLevel;
    public static int[] bgOffsets;
    public static int[] bgFlags;
    public static int dialogIndex;
    public static int moveDir;
    public static boolean bossActive;
    public static int score2;
    public static int selectedRow;
    public static int bounces;
    public static int bounceTimer;
    public static boolean flagA;
    public static boolean busyA;
    public static boolean busyB;
    public static boolean[] cellEnabled;
    public static int dialogIndex2;
    public static int dialogLength;
    public static Object playerList;
    public static int[] activeItem;
    public static int[] colBuffer;
    public static Object itemList;
    public static int comboBonus;
    public static int combo;
    public static int ammo;
    public static int keyHeld;
    public static int comboCount5;
    public static boolean energyActive;
    public static byte fallCount;
    public static int swingLevel;
    public static int centerX;
    public static int menuCursor;
    public static int menuCount;
    public static int optionIndex;
    public static int swingRange;
    public static int optionBase;
    public static int dialogPages;
    public static int optionCount;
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
    public static boolean missRight;
    public static boolean bonusReady;
    public static int halfBlockWidth;
    public static int hitWidth;
    public static int blockWidth;
    public static int blockHeight;
    public static int animStep;
    public static int[] boxA;
    public static int[] bonusTable;
    public static int explosionCount;
    public static int endDelay;
    public static int bulletCount;
    public static int dropState;
    public static int craneX;
    public static int lifeCounter;
    public static boolean paused2;
    public static Sprite[] sprites;
    public static byte[][] levelData;
    public static byte levelIndex;
    public static int gameState;
    public static int bannerNext;
    public static boolean dirty3;
    public static Graphics screenGraphics;
    public static int frameCounter3;
    public static boolean forceRedraw;
    public static int[] gameVars;

    public static final void drawEnergyBar(Graphics g) {
        g.setColor(0x8D37C1);
        g.fillRect(48, 3, 34, 7);
        if (energyActive) {
            g.setColor(0xFFFF00);
            // The multiply comes before the divide to keep integer precision. With comboCount5
            // 1500 of keyHeld 3000, the bar is 34 * 1500 / 3000 = 17 px.
            g.fillRect(48, 3, 34 * comboCount5 / keyHeld, 7);
        }
    }

    public static final boolean advanceStack() {
        if (isBelowLimit()) {
            Object iter = ringIteratorCreate(playerList);
            while (ringHasElements(playerList, iter)) {
                int[] item = (int[]) ringIteratorNext(playerList, iter);
                item[1] += 5;
                comboBonus += 5;
            }
            craneX += 5;
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isBelowLimit() {
        if (readMeta(playerList) == 0) {
            return false;
        }
        int[] item = (int[]) ringPeekFirst(playerList);
        if (item[1] < 160) {
            return true;
        } else {
            return false;
        }
    }

    public static final int getTargetX() {
        // explosionCount > 0 is taken to mean playerList is non-empty. pushItemDown decrements it
        // with every block it removes to keep the two in step. With nothing stacked, the landing
        // target is the fixed base at x 39, y 150, width 50.
        if (explosionCount == 0) {
            return 39;
        }
        int[] item = (int[]) ringPeekLast(playerList);
        return item[6];
    }

    public static final int getBaseY() {
        if (explosionCount == 0) {
            return 150;
        }
        int[] item = (int[]) ringPeekLast(playerList);
        return item[7];
    }

    public static final int getBlockWidth() {
        if (explosionCount == 0) {
            return 50;
        }
        return blockWidth;
    }

    public static final void computeSwing() {
        if (explosionCount == 0) {
            return;
        }
        Object item1 = null;
        Object item2 = null;
        int index1 = 0;
        int index2 = 0;
        // swingLevel is capped at 25 here. It grows by 3 per landing only after the 5th block, and
        // the value used is the one from before the increment.
        swingRange = toFixed(swingLevel < 25 ? swingLevel : 25);
        if (explosionCount > 4) {
            swingLevel += 3;
            menuCursor = fixedMul(10, fixedDiv(swingRange, 25));
        } else {
            menuCursor = 0;
        }

        if (swingSign < 0) {
            optionCount = -1;
        } else {
            optionCount = 1;
        }
        // Per-frame step of the swing = amplitude / gameVars[7], so gameVars[7] must be nonzero.
        // When the amplitude has no integer part, the step falls back to a quarter of toFixed(1).
        optionIndex = fixedDiv(menuCursor, toFixed(gameVars[7]));
        dialogPages = fixedDiv(swingRange, toFixed(gameVars[7]));

        if (menuCursor >> 8 == 0) {
            optionCount = 1;
            optionIndex = toFixed(1) >> 2;
        }
    }

    /**
     * Holds the swing still at each end. Calls return true, true, then false with lifeCounter 2,
     * 1, -1, so three frames pass with no motion before lifeCounter is reset to 2.
     */
    public static final boolean tickWobble() {
        if (--lifeCounter < 0) {
            lifeCounter = 2;
            return false;
        } else {
            return true;
        }
    }

    public static final void updateSwing() {
        if (explosionCount == 0) {
            return;
        }
        int angle = menuCursor >> 8;

        if (!paused2) {
            // With a nonzero amplitude, menuCount (the angle) swings between ±menuCursor and
            // reverses with a pause when it overshoots. Otherwise the angle decays toward 0 while
            // optionBase (the sideways sway) bounces within ±swingRange.
            if (angle != 0) {
                if (optionCount > 0) {
                    menuCount += optionIndex;
                } else {
                    menuCount -= optionIndex;
                }
                if (Math.abs(menuCount) > menuCursor) {
                    paused2 = true;
                    if (menuCount > 0) {
                        menuCount -= optionIndex;
                    } else {
                        menuCount += optionIndex;
                    }
                    optionCount = -optionCount;
                }
                if (optionCount > 0) {
                    optionBase += dialogPages;
                } else {
                    optionBase -= dialogPages;
                }
            } else {
                int r;
                if ((r = menuCount >> 8) > 0 && false == paused2) {
                    menuCount -= optionIndex;
                } else if (r < 0) {
                    menuCount += optionIndex;
                }
                if (optionCount > 0 && false == paused2) {
                    optionBase += dialogPages;
                } else {
                    optionBase -= dialogPages;
                }
                if (Math.abs(optionBase) > swingRange) {
                    paused2 = true;
                    if (optionBase > 0) {
                        optionBase = swingRange;
                    } else {
                        optionBase = -swingRange;
                    }
                    optionCount = -optionCount;
                }
            }
        } else {
            paused2 = tickWobble();
        }

        int r = menuCount >> 8;
        int v = optionBase >> 8;

        Object iter = ringIteratorCreate(playerList);
        int c = 0;
        int[] source = (int[]) ringPeekFirst(playerList);
        int[] item = null;
        int bl = 0;
        int id = 0;

        while (ringHasElements(playerList, iter)) {
            item = (int[]) ringIteratorNext(playerList, iter);

            // rotate each block around the bottom block by the current swing angle
            if (r != 0) {
                int[] target;
                target = rotatePoint(item[0] - source[0], item[1] - source[1], r);
                item[6] = target[0];
                item[7] = target[1];
                item[6] += source[0];
                item[7] += source[1];
                item[6] += v;
            } else {
                item[6] = item[0] + v;
                item[7] = item[1];
            }

            bl = Math.abs(menuCursor);
            id = Math.abs(menuCount);
            // The tilt frame is used only past half the amplitude. id = 1 + |angle| >> 9, capped
            // at 4. Negative angles use frames 9..12, positive 14..17, and upright is 18.
            if (r != 0 && id >= bl >> 1) {
                id = (1 + (id >> 9) < 4) ? 1 + (id >> 9) : 4;
            } else {
                id = 0;
            }

            // Skipped during the landing animation so it is not overwritten.
            if (bulletCount != 80) {
                if (id == 0) {
                    sprites[22].setAnim(1 + c, 18, false);
                } else {
                    if (menuCount < 0) {
                        sprites[22].setAnim(1 + c, 8 + id, false);
                    } else {
                        sprites[22].setAnim(1 + c, 13 + id, false);
                    }
                }
            }

            ++c;
        }
    }

    public static final void applyShakeTranslate(Graphics g) {
        if (bossActive) {
            g.translate(0, selectedRow * score2);
        }
    }

    public static final void removeShakeTranslate(Graphics g) {
        if (bossActive) {
            g.translate(0, -selectedRow * score2);
        }
    }

    public static final void startShake(boolean skip) {
        bossActive = true;
        // The mask makes the value non-negative before the modulo, so the shake starts at 2..5 px.
        score2 = (random.nextInt() & Integer.MAX_VALUE) % 4 + 2;
        selectedRow = 1;

        // A first shake queues two more, each started 3 frames after the previous one stops.
        if (skip) {
            bounces = 2;
            bounceTimer = 3;
        }
    }

    public static final void updateShake() {
        if (bossActive) {
            // The shake shrinks by 2 per frame and flips direction. Starting at 5 it goes 3, 1,
            // then 0 (clamped from -1), which ends it.
            score2 -= 2;
            selectedRow = -selectedRow;
            if (score2 < 0) {
                score2 = 0;
            }
            if (score2 == 0) {
                bossActive = false;
            }
        } else {
            if (bounces != 0) {
                if (--bounceTimer == 0) {
                    bounceTimer = 3;
                    bounces--;
                    startShake(false);
                }
            }
        }
    }

    public static final void updateUnlock() {
        int c = 0;
        int c2 = readMeta(itemList);
        boolean cl = true;

        Object iter = ringIteratorCreate(itemList);
        while (ringHasElements(itemList, iter)) {
            int[] item = (int[]) ringIteratorNext(itemList, iter);
            // Advances one block per call. Only the block at index dialogLength may start its
            // fall, and only once its cell is enabled. A new cell opens every 2 calls.
            if (c != dialogLength) {
                ++c;
                continue;
            } else {
                if (item[3] == 1 && cellEnabled[dialogLength]) {
                    sprites[22].setAnim(21 + dialogLength, 19, false);
                    dialogLength++;
                } else if (item[4] == 1 && cellEnabled[dialogLength]) {
                    sprites[22].setAnim(21 + dialogLength, 20, false);
                    dialogLength++;
                }
                break;
            }
        }
        if (--dialogIndex2 <= 0 && dialogLength < cellEnabled.length) {
            cellEnabled[dialogLength] = true;
            dialogIndex2 = 2;
        }

        for (int i = 0; i < (c2 - 0); ++i) {
            cl &= sprites[22].isDone(21 + i);
        }
        // busyA stays set until every fall animation in slots 21.. has finished, and only then is
        // itemList emptied.
        busyA = !cl;
        if (!busyA) {
            ringClear(itemList);
        }
    }

    public static final void clearBusyB() {
        busyB = false;
    }

    public static final void fillBoxA(int[] table) {
        table[0] = getTargetX();
        table[1] = getBaseY() - 5;
        table[2] = getBlockWidth();
        table[3] = 10;
    }

    public static final void fillBoxB(int[] table) {
        if (activeItem == null) {
            return;
        }
        // The shift applies to the difference, so the 26 px hit box is centred in the block. A 40
        // px block gives an offset of 7.
        table[0] = activeItem[0] + (blockWidth - hitWidth >> 1);
        table[1] = activeItem[1] + blockHeight - 5;
        table[2] = hitWidth;
        table[3] = 10;
    }

    public static final boolean boxesOverlap() {
        fillBoxA(boxA);
        fillBoxB(bonusTable);

        // The vertical test only checks that the falling box has reached the surface top, so any
        // block already below it counts as contact. The horizontal edges are inclusive.
        if (bonusTable[1] >= boxA[1] && bonusTable[0] + bonusTable[2] >= boxA[0] && bonusTable[0] <= boxA[0] + boxA[2]) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean finishMissAnimation() {
        if (sprites[22].isDone(43)) {
            missRight = false;
            bonusReady = false;
            return true;
        }
        return false;
    }

    public static final void drawMissAnimation(Graphics g) {
        if (missRight) {
            sprites[22].paint(g, 43, 80, 300, 0, 0, 0);
            sprites[22].setVisible(43, dirty3);
        } else if (bonusReady) {
            sprites[22].paint(g, 43, 160, 300, 0, 0, 0);
            sprites[22].setVisible(43, dirty3);
        }
    }

    public static final boolean updateFalling() {
        int c = 0;
        // Passing y 160 is a miss. Which miss animation plays depends on the side of the target
        // the block fell.
        if (activeItem[1] >= 160) {
            playMusic(12, -2);
            dropDone = true;
            if (activeItem[0] < getTargetX()) {
                missRight = true;
                sprites[22].setAnim(43, 23, false);
            } else {
                bonusReady = true;
                sprites[22].setAnim(43, 22, false);
            }
        } else {
            // Gravity: the fall speed starts at 40 and gains 2 per frame, and it is reset to 40 on
            // contact.
            activeItem[1] += animStep;
            animStep += 2;
            if (boxesOverlap()) {
                animStep = 40;
                if (explosionCount != 0) {
                    int index = readMeta(playerList) - 0;
                    int[] target;
                    // Snaps the landed block onto a swinging stack. The offset (0, n *
                    // blockHeight) from the bottom block is rotated by the current angle, then (n
                    // - 1) * blockHeight is taken back so the result is measured from the top
                    // block. At angle 0 with n = 2, target[1] = 2h - h = h, the same as the
                    // unswung branch.
                    target = rotatePoint(0, index * blockHeight, menuCount >> 8);
                    target[1] -= (index - 1) * blockHeight;
                    activeItem[0] += target[0];
                    activeItem[1] = getBaseY() - target[1];
                } else {
                    activeItem[1] = getBaseY() - blockHeight;
                }

                flagA = checkBounds();
                if (flagA) {
                    // The stack holds at most 3 blocks. The oldest is dropped before the new one
                    // is added, so slot 1 + count in sprite 22 is the new block's slot.
                    if (readMeta(playerList) == 3) {
                        ringRemoveFirst(playerList);
                    }
                    sprites[22].setAnim(1 + readMeta(playerList) - 0, 18, false);
                    stepTowardTarget();
                    ringAddLast(playerList, activeItem);
                    if (activeItem[5] == 0 && explosionCount > 0) {
                        energyActive = true;
                        flashing = true;
                        moveRight = true;
                        // Each bonus landing shortens the next energy bar by 100, but never below
                        // gameVars[2]. For example, 3000 becomes 2900.
                        keyHeld -= 100;
                        keyHeld = gameVars[2] > keyHeld ? gameVars[2] : keyHeld;
                        comboCount5 = keyHeld;
                        sprites[22].setAnim(42, 21, false);
                        playMusic(-1, -2);
                    } else {
                        playMusic(1, -2);
                    }
                    smoothScroll();
                    // computeSwing runs before handleState increments explosionCount, so the first
                    // landing on the base still sees 0 and leaves the swing unset.
                    computeSwing();
                    activeItem = null;
                }
                return true;
            }
        }
        return false;
    }

    public static final boolean isAnimDone() {
        if (sprites[22].isDone(1 + readMeta(playerList) - 1)) {
            return true;
        } else {
            return false;
        }
    }

    public static final void drawHintAnimation(Graphics g) {
        if (moveRight) {
            sprites[22].paint(g, 42, getTargetX(), getBaseY(), 0, 0, 0);
            sprites[22].setVisible(42, dirty3);
        }
        if (sprites[22].isDone(42)) {
            moveRight = false;
        }
    }

    public static final void pushItemDown(int move) {
        if (move == 0) {
            if (readMeta(playerList) == 0) {
                return;
            }
            colCount = ((int[]) ringPeekLast(playerList))[2];
            return;
        }

        // Only with 3 blocks stacked, so with the cap of 3 at most one block is removed per call.
        // The recursion halves move and stops there.
        if (readMeta(playerList) > 2 && canShift(move)) {
            colBuffer = (int[]) ringRemoveLast(playerList);
            if (colBuffer[5] == -1) {
                colBuffer[3] = 1;
            } else if (colBuffer[5] == 1) {
                colBuffer[4] = 1;
            }
            addToItemList(colBuffer);
            explosionCount--;
            pushItemDown(move >> 1);
        }

        if (readMeta(playerList) == 0) {
            return;
        }
        colCount = ((int[]) ringPeekLast(playerList))[2];
    }

    public static final boolean canShift(int dist) {
        // The block taken off is put back on every path, so the stack is unchanged on return.
        int[] temp = (int[]) ringRemoveLast(playerList);

        if (temp[5] == 0) {
            ringAddLast(playerList, temp);
            return false;
        }

        if (temp[5] == -1 && temp[6] + halfBlockWidth - dist < getTargetX()) {
            ringAddLast(playerList, temp);
            return true;
        } else if (temp[5] == 1 && temp[6] + halfBlockWidth + dist > getTargetX() + blockWidth) {
            ringAddLast(playerList, temp);
            return true;
        } else {
            ringAddLast(playerList, temp);
            return false;
        }
    }

    public static final int countSafeSteps(int[] itm) {
        // Returns i - 1, so -1 if the first step is already past the target, and 10 if no step of
        // 0..9 is.
        for (int i = 0; i < 10; ++i) {
            if (itm[3] == 1 && itm[2] + i > getTargetX()) {
                return i - 1;
            }
            if (itm[4] == 1 && itm[2] - i < getTargetX() + hitWidth) {
                return i - 1;
            }
        }
        return 10;
    }

    public static final void addToItemList(int[] item) {
        ringAddLast(itemList, item);
    }

    public static final boolean checkBounds() {
        int le = 0;

        // Within 3 px of either edge the block leans out and falls off. It is queued in itemList
        // instead of being stacked.
        if (activeItem[2] < getTargetX() + 3) {
            activeItem[3] = 1;
            le = 1;
        } else if (activeItem[2] > getTargetX() + getBlockWidth() - 3) {
            activeItem[4] = 1;
            le = 1;
        }

        if (le != 0) {
            colBuffer = activeItem;
            addToItemList(colBuffer);
            pushItemDown(countSafeSteps(colBuffer));
            return false;
        } else {
            return true;
        }
    }

    public static final void drawDirSprite(int index) {
        // moveDir -4..-1 maps to steps 3..0 and 1..4 to steps 4..7. For 0 the step is left as it
        // is.
        switch (moveDir) {
            case 4:
                sprites[22].setStep(index, 7, false);
                break;
            case 3:
                sprites[22].setStep(index, 6, false);
                break;
            case 2:
                sprites[22].setStep(index, 5, false);
                break;
            case 1:
                sprites[22].setStep(index, 4, false);
                break;
            case 0:
                break;
            case -4:
                sprites[22].setStep(index, 3, false);
                break;
            case -3:
                sprites[22].setStep(index, 2, false);
                break;
            case -2:
                sprites[22].setStep(index, 1, false);
                break;
            case -1:
                sprites[22].setStep(index, 0, false);
                break;
        }
    }
}
