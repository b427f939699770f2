import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static int[] frameIdsA;

    static {
        GameCanvas.frameIdsA = new int[]{162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179, 180, 181, 182, 183, 184, 185};
    }

    public static int[] frameIdsB;

    static {
        GameCanvas.frameIdsB = new int[]{211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231};
    }

    static int auxCounter;
    static int auxIndex;
    public static byte[] packedData2;
    public static int[] buttonMasks;
    public static int comboCount4;
    public static int dragY;
    public static int dragX;
    public static int ammo;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean paused;
    public static boolean[] layerVisible;
    public static int layerCount;
    public static int activeLayer;
    public static Object playerList;
    public static int[] colBuffer;
    public static int[] rowBuffer;
    public static Object eventQueue;
    public static int stateIndex;
    public static boolean screenDirty;
    public static int menuX;
    public static int menuY;
    public static int[][] menuRects;
    public static boolean[] menuEnabled;
    public static int[] menuTypes;
    public static int[] menuValues;
    public static int[] menuParams;
    public static boolean menuWraps;
    public static int menuStyle;
    public static int[] menuIcons;
    public static int menuColumns;
    public static int[][] tileMap;
    public static int[][] tileFlags;
    public static int stateTimer;
    public static boolean gcPending;
    public static Sprite[] sprites;
    public static byte[][] scriptData;
    public static String[] strings;
    public static int difficulty;
    public static int savedLevel;
    public static boolean confirmPending;
    public static boolean exitRequested;
    public static int saveSlot;
    public static boolean stageMenuFlag;
    public static int currentLevel;
    public static int nextStage;
    public static int debugLevel;
    public static byte variantIndex;
    public static byte selectedCol;
    public static byte selectedRow;
    public static boolean isReady;
    public static int bannerTimer;
    public static Image bannerImage;
    public static int logoFrame;
    public static boolean[] logoVisible;
    public static int[] logoOffsets;
    public static Object logoData;
    public static byte[] endMarker;
    public static Object introData;
    public static int[][] bitmapTable;
    public static int[] itemIds;
    public static String[] itemLabels;
    public static int cursorIndex;
    public static int itemCount;
    public static int pageSize;
    public static int scrollOffset;
    public static int blinkPhase;
    public static int drawSelected;
    public static byte levelIndex;
    public static byte chainCount;
    public static boolean dirty3;
    public static Graphics screenGraphics;
    public static int confirmTimer;
    public static int keyRepeat;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyTyped;
    public static int gameVars[];

    public static final void handleStageMenu(final int state) {
        if (state == 0) {
            GameCanvas.stageMenuFlag = true;
            GameCanvas.gameVars = new int[1];
            showStageList();
            GameCanvas.saveSlot = 0;
            for (int col = 0; col < 6; ++col) {
                for (int row = 0; row < 3; ++row) {
                    // Progress cells sit at 67 + col * 6 + row * 2, for 6 columns of 3 rows: 0 is
                    // locked, 1 newly unlocked, 2 unlocked. For example, column 2 row 1 is byte
                    // 81. Cells still at 1 start their unlock animation, numbered 10 * (col + 1) +
                    // row (31 for that example).
                    if (packedData2[67 + col * 6 + row * 2] == 1) {
                        GameCanvas.sprites[42].setAnimation(10 * (col + 1) + row, 4, false);
                    }
                }
            }
            GameCanvas.selectedCol = packedData2[55];
            GameCanvas.selectedRow = packedData2[56];
            GameCanvas.cursorIndex = GameCanvas.selectedCol;
            GameCanvas.sprites[42].setAnimation(1, 9, true);
            GameCanvas.sprites[42].setAnimation(3, iconForRow(GameCanvas.selectedRow), true);
            // -1 means the menu is waiting for input. A positive value is the confirm countdown.
            GameCanvas.gameVars[0] = -1;
            GameCanvas.chainCount = 3;
            setSoftKeys(0, 1);
            GameCanvas.introData = null;
        }
        if (state == 1) {
            if (GameCanvas.gameVars[0] == -1) {
                switch (checkAction(true)) {
                    case 1: {
                        GameCanvas.selectedCol = (byte) GameCanvas.cursorIndex;
                        // Moving to another column selects that column's last unlocked row.
                        GameCanvas.selectedRow = lastFilledRow(GameCanvas.selectedCol);
                        GameCanvas.sprites[42].setAnimation(3, iconForRow(GameCanvas.selectedRow), true);
                        break;
                    }
                    case 2: {
                        if (packedData2[67 + GameCanvas.selectedCol * 6 + GameCanvas.selectedRow * 2] == 0) {
                            // Byte 83 is column 2 row 2. Choosing a locked stage in column 3
                            // raises the prompt only once that cell is 2 and byte 43 is non-zero.
                            // The current state is kept in nextStage.
                            if (GameConfig.showStagePrompt && GameCanvas.selectedCol == 3 && 0 == ((packedData2[43] == 0) ? 1 : 0) && packedData2[83] == 2) {
                                GameCanvas.debugLevel = 2;
                                GameCanvas.nextStage = getCurrentState();
                                pushState(53);
                                flagPendingGc();
                            }
                            break;
                        }
                        // Confirming starts a 5-frame countdown. The selection is saved and the
                        // stage started only when it reaches 0.
                        GameCanvas.gameVars[0] = 5;
                        break;
                    }
                    case 3: {
                        pushState(2);
                        flagPendingGc();
                        break;
                    }
                    default: {
                        if ((GameCanvas.keyPressed & 0x8010) != 0x0) {
                            // Row moves are clamped to 0..2.
                            if (GameCanvas.selectedRow > 0) {
                                --GameCanvas.selectedRow;
                            }
                            GameCanvas.sprites[42].setAnimation(3, iconForRow(GameCanvas.selectedRow), true);
                            break;
                        }
                        if ((GameCanvas.keyPressed & 0x10040) != 0x0) {
                            if (GameCanvas.selectedRow < 2) {
                                ++GameCanvas.selectedRow;
                            }
                            GameCanvas.sprites[42].setAnimation(3, iconForRow(GameCanvas.selectedRow), true);
                        }
                        break;
                    }
                }
                // Key state is cleared on every waiting frame, so a press is acted on in one frame
                // only.
                GameCanvas.keyRepeat = 0;
                GameCanvas.keyReleased = 0;
                GameCanvas.keyPressed = 0;
                GameCanvas.keyTyped = 0;
            } else {
                if (GameCanvas.gameVars[0] > 0) {
                    --GameCanvas.gameVars[0];
                } else {
                    // Cells still animating are marked unlocked before leaving, so state 0 does
                    // not replay their animation on return.
                    for (int i = 0; i < 6; ++i) {
                        for (int j2 = 0; j2 < 3; ++j2) {
                            if (packedData2[67 + i * 6 + j2 * 2] == 1) {
                                packedData2[67 + i * 6 + j2 * 2] = 2;
                            }
                        }
                    }
                    packedData2[56] = GameCanvas.selectedRow;
                    packedData2[55] = GameCanvas.selectedCol;
                    saveRecordStore();
                    pushState(itemIds[GameCanvas.cursorIndex]);
                    flagPendingGc();
                }
            }
            // A cell becomes 2 once its unlock animation has finished.
            for (int j = 0; j < 6; ++j) {
                for (int j2 = 0; j2 < 3; ++j2) {
                    if (packedData2[67 + j * 6 + j2 * 2] == 1 && GameCanvas.sprites[42].isAnimationDone(10 * (j + 1) + j2)) {
                        packedData2[67 + j * 6 + j2 * 2] = 2;
                    }
                }
            }
        }
        if (state == 2) {
            drawStageList(GameCanvas.screenGraphics);
            drawTitle(GameCanvas.screenGraphics, GameCanvas.strings[6]);
            drawSoftKeys(GameCanvas.screenGraphics, true);
        }
        if (state == 3) {
            GameCanvas.gameVars = null;
            clearItems();
            saveRecordStore();
        }
    }

    public static final void showStageList() {
        initMenu(5, 1, 0);
        // Labels are numbered 1 to 6, one per column.
        for (int i=1; i <=6; ++i) {
            addItemWithType(new StringBuffer().append(GameCanvas.strings[161]).append(" ").append(i).toString(), 72, 0);
        }
    }

    public static final byte lastFilledRow(final byte row) {
        int i;
        // The argument is used as a column. This counts the leading non-zero rows and returns the
        // last of them: rows 2, 1, 0 give 1, and an all-locked column gives 0.
        for (i = 0; i < 3 && GameCanvas.packedData2[67 + row * 6 + i * 2] != 0; ++i) {}
        if ((i -= 1) < 0) {
            i = 0;
        }
        return (byte)i;
    }

    public static final void drawStageList(final Graphics g) {
        final Sprite sp2 = GameCanvas.sprites[29];
        final int align = sp2.alignment;
        // Alignment is overridden for the labels and restored at the end.
        sp2.alignment = -1;
        GameCanvas.sprites[42].drawFrame(g, 0, 0, 0, 0, 0, 0);
        int visibleCount = GameCanvas.itemCount;
        boolean drawInfo = false;
        if (GameCanvas.pageSize > 0 && GameCanvas.pageSize < GameCanvas.itemCount) {
            visibleCount = GameCanvas.pageSize;
            drawInfo = true;
        }
        // The cursor is kept no lower than the second-to-last visible row. With pageSize 4 and
        // cursor 5, the offset becomes 3 and rows 3 to 6 are shown.
        if (GameCanvas.cursorIndex > GameCanvas.scrollOffset + GameCanvas.pageSize - 2) {
            GameCanvas.scrollOffset = GameCanvas.cursorIndex - GameCanvas.pageSize + 2;
            GameCanvas.drawSelected = GameCanvas.cursorIndex;
        }
        // Then the offset is clamped so the last page is full.
        if (GameCanvas.scrollOffset > GameCanvas.itemCount - GameCanvas.pageSize) {
            GameCanvas.scrollOffset = GameCanvas.itemCount - GameCanvas.pageSize;
            GameCanvas.drawSelected = GameCanvas.cursorIndex;
        }
        for (int i = GameCanvas.scrollOffset; i < GameCanvas.scrollOffset + visibleCount; ++i) {
            final int x = GameCanvas.sprites[42].getPointX(3, 0 + i - GameCanvas.scrollOffset);
            final int y = GameCanvas.sprites[42].getPointY(3, 0 + i - GameCanvas.scrollOffset) + 0;
            if (i == GameCanvas.cursorIndex) {
                GameCanvas.sprites[42].drawFrame(g, 32, x, y, 0, 0, 0);
                GameCanvas.sprites[42].drawFrame(g, 34, x, y, 0, 0, 0);
                // The selected label alternates between palettes 0 and 1 with confirmTimer. The
                // shared palette is then reset to blinkPhase.
                sp2.setPalette(GameCanvas.confirmTimer % 2);
                sp2.drawString(g, GameCanvas.itemLabels[i], x + 2, y + 7, 6);
                sp2.setPalette(GameCanvas.blinkPhase);
            } else {
                GameCanvas.sprites[42].drawFrame(g, 31, x, y, 0, 0, 0);
                GameCanvas.sprites[42].drawFrame(g, 33, x, y, 0, 0, 0);
                sp2.drawString(g, GameCanvas.itemLabels[i], x + 2, y + 7, 6);
            }
            drawRowCells(g, x, y, i, i == GameCanvas.cursorIndex);
        }
        final int x2 = GameCanvas.sprites[42].getPointX(3, GameCanvas.selectedCol - GameCanvas.scrollOffset);
        int y2 = GameCanvas.sprites[42].getPointY(3, GameCanvas.selectedCol - GameCanvas.scrollOffset);
        // This must match drawRowCells: cells start 49 pixels right of the row, 15 pixels apart, 1
        // pixel down.
        final int cellX = x2 + (49 + GameCanvas.selectedRow * 15);
        y2++;
        GameCanvas.sprites[42].drawAnimation(g, 3, cellX, y2, 0, 0, 0);
        GameCanvas.sprites[42].updateAnimation(3, GameCanvas.dirty3);
        drawCursor(g, 3, 0, visibleCount, drawInfo);
        sp2.alignment = align;
    }

    public static final void drawRowCells(final Graphics g, int x, int y, final int rollIndex, final boolean focused) {
        x += 49;
        ++y;
        for (int i = 0; i < 3; ++i) {
            if (i == GameCanvas.selectedRow && rollIndex == GameCanvas.selectedCol) {
                // While the confirm countdown runs, the selected cell plays animation 1 instead of
                // the static frame.
                if (GameCanvas.gameVars[0] > 0) {
                    GameCanvas.sprites[42].drawAnimation(g, 1, x, y, 0, 0, 0);
                    GameCanvas.sprites[42].updateAnimation(1, GameCanvas.dirty3);
                }
                else {
                    GameCanvas.sprites[42].drawFrame(g, 29, x, y, 0, 0, 0);
                }
            }
            else {
                GameCanvas.sprites[42].drawFrame(g, focused ? 28 : 30, x, y, 0, 0, 0);
            }
            // Locked cells get overlay frame 26. Unlocked cells use frames 17..19 in the focused
            // row and 23..25 in the others.
            if (GameCanvas.packedData2[67 + rollIndex * 6 + i * 2] == 0) {
                GameCanvas.sprites[42].drawFrame(g, 26, x, y, 0, 0, 0);
            }
            else if (GameCanvas.packedData2[67 + rollIndex * 6 + i * 2] == 2) {
                if (focused) {
                    GameCanvas.sprites[42].drawFrame(g, 17 + i, x, y, 0, 0, 0);
                }
                else {
                    GameCanvas.sprites[42].drawFrame(g, 23 + i, x, y, 0, 0, 0);
                }
            }
            if (GameCanvas.packedData2[67 + rollIndex * 6 + i * 2] == 1) {
                GameCanvas.sprites[42].drawAnimation(g, 10 * (rollIndex + 1) + i, x, y, 0, 0, 0);
                GameCanvas.sprites[42].updateAnimation(10 * (rollIndex + 1) + i, GameCanvas.dirty3);
            }
            x += 15;
        }
    }

    public static final int iconForRow(final int row) {
        // Row 0 gives icon 8, row 2 gives 6, and any other row 7.
        switch (row) {
            default: {
                return 7;
            }
            case 2: {
                return 6;
            }
            case 0: {
                return 8;
            }
        }
    }

    public static final void handleBriefing(final int state) {
        if (state == 0) {
            // Layout for 12 actors: [0] actors in use, [1] slide step, [2..13] state (0 hidden, 1
            // pending, 2 shown, 3 showing a name, 4 running an action), [14..25] name index or -1,
            // [26..37] name timer, [38..49] position index, [50..61] packed offset, [62..73]
            // action kind.
            GameCanvas.gameVars = new int[86];
            GameCanvas.logoData = newVector();
            clearSlotStates();
            loadStageScript();
            initStageSlots();
            GameCanvas.sprites[26].setPalette(0);
            GameCanvas.bannerTimer = 30;
            GameCanvas.isReady = true;
            GameCanvas.bannerImage = createGradientImage(128, 50, -1435555694, -1435555694, true);
            GameCanvas.sprites[43].setAnimation(0, 0, false);
            GameCanvas.sprites[36].setAnimation(1, 0, true);
        }
        if (state == 1) {
            // On row 0 of a column, a 30-frame title banner runs before the script starts.
            if (GameCanvas.isReady && GameCanvas.selectedRow == 0) {
                if (GameCanvas.bannerTimer-- <= 0) {
                    GameCanvas.bannerTimer = 30;
                    GameCanvas.isReady = false;
                }
            }
            else if (updateOverlay()) {
                processSaveRecord();
                updateSlots2();
            }
        }
        if (state == 2) {
            GameCanvas.sprites[26].drawFrame(GameCanvas.screenGraphics, 1, 0, 0, 0, 0, 0);
            if (GameCanvas.isReady && GameCanvas.selectedRow == 0 && GameCanvas.bannerTimer > 0) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.bannerImage, 0, 18, 0);
                GameCanvas.sprites[29].drawString(GameCanvas.screenGraphics, new StringBuffer().append(GameCanvas.strings[161]).append(" ").append(GameCanvas.selectedCol + 1).toString(), 64, 20, 5);
                GameCanvas.sprites[29].drawString(GameCanvas.screenGraphics, GameCanvas.strings[311 + GameCanvas.selectedCol].toUpperCase(), 64, 45, 5);
            }
            else {
                if (isOverlayBusy()) {
                    drawSlots(GameCanvas.screenGraphics);
                }
                drawOverlay(GameCanvas.screenGraphics);
                if (isOverlayBusy()) {
                    GameCanvas.sprites[36].drawAnimation(GameCanvas.screenGraphics, 1, 58, 146, 0, 0, 0);
                    GameCanvas.sprites[36].updateAnimation(1, GameCanvas.dirty3);
                }
            }
        }
        if (state == 3) {
            GameCanvas.bannerImage = null;
            GameCanvas.logoData = null;
            GameCanvas.gameVars = null;
            GameCanvas.logoOffsets = null;
            GameCanvas.logoVisible = null;
        }
    }

    public static final void drawOverlay(final Graphics g) {
        GameCanvas.sprites[43].drawAnimation(g, 0, 0, 0, 0, 0, 0);
    }

    public static final boolean updateOverlay() {
        GameCanvas.sprites[43].updateAnimation(0, GameCanvas.dirty3);
        return isOverlayBusy();
    }

    public static final boolean isOverlayBusy() {
        return GameCanvas.sprites[43].isAnimationDone(0);
    }

    public static final int slotX(final int actor) {
        int x = unpackShort(GameCanvas.logoOffsets[GameCanvas.gameVars[38 + actor]], 0);
        x += unpackShort(GameCanvas.gameVars[50 + actor], 0);
        return x;
    }

    public static final int slotY(final int actor) {
        int y = unpackShort(GameCanvas.logoOffsets[GameCanvas.gameVars[38 + actor]], 1);
        y += unpackShort(GameCanvas.gameVars[50 + actor], 1);
        return y;
    }

    public static final boolean isSlotLow(final int actor) {
        // Positions whose x is below 64 draw the actor frame mirrored and negate the name box x
        // offset.
        return unpackShort(GameCanvas.logoOffsets[GameCanvas.gameVars[38 + actor]], 0) < 64;
    }

    public static final void drawSlots(final Graphics g) {
        for (int i = 0; i < 12; ++i) {
            // Only actors in state 2 or above are drawn.
            if (GameCanvas.gameVars[2 + i] >= 2) {
                GameCanvas.sprites[39].drawFrame(g, i, slotX(i), slotY(i), isSlotLow(i) ? 1 : 0, 0, 0);
                if (GameCanvas.gameVars[2 + i] == 3 && GameCanvas.gameVars[14 + i] != -1) {
                    final int pos = computeSlotPos(i);
                    final int idx = GameCanvas.gameVars[38 + i];
                    final int px = slotX(i) + unpackShort(pos, 0);
                    final int py = slotY(i) + unpackShort(pos, 1);
                    GameCanvas.sprites[40].drawFrame(g, idx, px, py, 0, 0, 0);
                    // frameRects holds x, y, width and height for each frame. The name box is
                    // centred on that rect: x 2 with width 20 puts cx at px + 12.
                    final int w = GameCanvas.sprites[40].frameRects[idx * 4 + 2];
                    final int h = GameCanvas.sprites[40].frameRects[idx * 4 + 3];
                    final int cx = px + (GameCanvas.sprites[40].frameRects[idx * 4 + 0] + (w >> 1));
                    final int cy = py + (GameCanvas.sprites[40].frameRects[idx * 4 + 1] + (h >> 1));
                    final String name = getUnitName(GameCanvas.selectedCol, GameCanvas.gameVars[14 + i]);
                    GameCanvas.sprites[31].drawTextBox(g, name, cx, cy, w, -1, -1, 3, 0, true);
                }
            }
        }
    }

    public static final String getUnitName(final int col, final int slot) {
        final int[] array = GameCanvas.bitmapTable[col];
        return GameCanvas.strings[array[slot]].toUpperCase();
    }

    public static final int computeSlotPos(final int actor) {
        final int mul = isSlotLow(actor) ? -1 : 1;
        final int w = GameCanvas.sprites[39].getPointX(actor, 0);
        return packShorts(mul * w, GameCanvas.sprites[39].getPointY(actor, 0));
    }

    public static final boolean stepSlotAction(int actor) {
        switch (GameCanvas.gameVars[62 + actor]) {
            case 1: {
                // Moves the actor up 2 pixels per frame. Kind 1 starts at a y offset of 10, so it
                // finishes after 5 frames.
                GameCanvas.gameVars[50 + actor] = packShorts(0, unpackShort(GameCanvas.gameVars[50 + actor], 1) - 2);
                if (unpackShort(GameCanvas.gameVars[50 + actor], 1) <= 0) {
                    return true;
                }
                break;
            }
            case 4: {
                // Kind 4 always moves actor 10's slot, whatever actor was passed in, and then
                // shares the slide-out code of kind 6.
                actor = 10;
            }
            case 6: {
                // Slide-out speeds up: the step in gameVars[1] starts at 3 and grows by 3 each
                // frame, so the offset moves 3, 6, 9... pixels.
                GameCanvas.gameVars[50 + actor] = packShorts(unpackShort(GameCanvas.gameVars[50 + actor], 0) + GameCanvas.gameVars[1], 0);
                GameCanvas.gameVars[1] += 3;
                // Beyond x 128 the actor is off screen. Its position goes back to the pool and the
                // actor is hidden.
                if (slotX(actor) > 128) {
                    GameCanvas.gameVars[50 + actor] = 0;
                    GameCanvas.gameVars[2 + actor] = 0;
                    GameCanvas.logoVisible[GameCanvas.gameVars[38 + actor]] = true;
                    return true;
                }
                break;
            }
            case 2: {
                return advanceSlotTo(9);
            }
            case 3: {
                return advanceSlotTo(1);
            }
            case 5: {
                return advanceSlotTo(6);
            }
            case 7: {
                return advanceSlotTo(0);
            }
        }
        return false;
    }

    public static final boolean advanceSlotTo(final int actor) {
        // Slide-in slows down: the step shrinks by 3 each frame but never below 1. Kind 7 starts
        // at 25 (25, 22, 19...), and the other kinds start at 3 and drop to 1 at once.
        GameCanvas.gameVars[50 + actor] = packShorts(unpackShort(GameCanvas.gameVars[50 + actor], 0) + GameCanvas.gameVars[1], 0);
        if (unpackShort(GameCanvas.gameVars[50 + actor], 0) >= unpackShort(GameCanvas.gameVars[38 + actor], 0)) {
            return true;
        }
        GameCanvas.gameVars[1] -= 3;
        if (GameCanvas.gameVars[1] <= 0) {
            GameCanvas.gameVars[1] = 1;
        }
        return false;
    }

    public static final void updateSlots2() {
        int n = 0;
        for (int i = 0; i < 12; ++i) {
            switch (GameCanvas.gameVars[2 + i]) {
                default: {
                    ++n;
                    break;
                }
                case 4: {
                    if (stepSlotAction(i)) {
                        // Action finished: its kind is cleared and the actor counts as idle.
                        GameCanvas.gameVars[62 + i] = 0;
                        ++n;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (!tickSlotTimer(i)) {
                        // A key in these masks ends the name display early.
                        if ((GameCanvas.keyPressed & 0x40020) == 0x0 && (GameCanvas.keyPressed & 0x40000) == 0x0) {
                            break;
                        }
                    }
                    GameCanvas.gameVars[2 + i] = 2;
                    GameCanvas.gameVars[26 + i] = 0;
                    GameCanvas.gameVars[14 + i] = -1;
                    ++n;
                    break;
                }
            }
        }
        // The marker is removed only when every actor is idle. Otherwise the queue head stays
        // blocked.
        if (n == 12 && vectorFirst(GameCanvas.logoData) == GameCanvas.endMarker) {
            vectorRemoveFirst(GameCanvas.logoData);
        }
    }

    public static final boolean tickSlotTimer(final int actor) {
        // Counts down the name timer and returns true once it reaches 0.
        return --GameCanvas.gameVars[26 + actor] <= 0;
    }

    public static final boolean isSpecialKind(final int kind) {
        return kind == 6 || kind == 4;
    }

    public static final boolean isNormalKind(final int kind) {
        return !isSpecialKind(kind) && kind != 0;
    }

    public static final void processSaveRecord() {
        final byte[] cmd = (byte[])vectorFirst(GameCanvas.logoData);
        if (cmd != null) {
            switch (cmd[0] & 0xFF) {
                case 221: {
                    final byte actor = cmd[1];
                    final byte kind = cmd[2];
                    if (kind == 0) {
                        // Shows the name for 40 frames. The head is swapped for the end marker so
                        // the next command waits.
                        GameCanvas.gameVars[2 + actor] = 3;
                        GameCanvas.gameVars[14 + actor] = (cmd[3] & 0xFF);
                        GameCanvas.gameVars[26 + actor] = 40;
                        vectorRemoveFirst(GameCanvas.logoData);
                        // With the end marker at the queue head, no further command is taken until
                        // updateSlots2 sees all 12 actors idle and pops it.
                        vectorAddFirst(GameCanvas.logoData, GameCanvas.endMarker);
                        break;
                    }
                    if (isSpecialKind(kind) && cmd[3] != -1) {
                        cmd[2] = 0;
                        vectorRemoveFirst(GameCanvas.logoData);
                        // Special kinds (4, 6) that carry a name become two queue entries. This
                        // entry, rewritten to kind 0, runs first and shows the name. The copy,
                        // with -1 as its argument, runs the action afterwards, and the -1 keeps it
                        // from being split again.
                        vectorAddFirst(GameCanvas.logoData, new byte[] { cmd[0], cmd[1], kind, -1 });
                        vectorAddFirst(GameCanvas.logoData, cmd);
                        break;
                    }
                    if (isNormalKind(kind) && cmd[3] != -1) {
                        cmd[2] = 0;
                        // Normal kinds are split the other way round. The head entry stays and is
                        // rewritten to kind 0, and the action copy is pushed in front of it, so
                        // the action runs before the name is shown.
                        vectorAddFirst(GameCanvas.logoData, new byte[] { cmd[0], cmd[1], kind, -1 });
                        break;
                    }
                    assignSlotAction(actor, kind);
                    GameCanvas.gameVars[2 + actor] = 4;
                    GameCanvas.gameVars[14 + actor] = -1;
                    vectorRemoveFirst(GameCanvas.logoData);
                    vectorAddFirst(GameCanvas.logoData, GameCanvas.endMarker);
                    break;
                }
                case 238: {
                    collectScript();
                    processEndRecord();
                    break;
                }
            }
        }
        else {
            // Queue exhausted, so the next screen is chosen. Column 2 with byte 43 non-zero goes
            // through state 53 and then 70, the last column (5) takes the ending path, and every
            // other column goes to 70.
            if (GameCanvas.selectedCol + 1 == 3 && 0 == ((GameCanvas.packedData2[43] == 0) ? 1 : 0) && GameConfig.showStagePrompt) {
                GameCanvas.debugLevel = 2;
                pushState(53);
                GameCanvas.nextStage = 70;
            }
            else if (GameCanvas.selectedCol == 5) {
                GameCanvas.exitRequested = true;
                // The condition holds when byte 44 is non-zero.
                if (GameConfig.showEndingPrompt && 0 == ((GameCanvas.packedData2[44] == 0) ? 1 : 0)) {
                    GameCanvas.debugLevel = 1;
                }
                GameCanvas.difficulty = 1;
                GameCanvas.confirmPending = false;
                GameCanvas.savedLevel = GameCanvas.levelIndex;
                pushState(0);
                if (GameConfig.showEndingPrompt && 0 == ((GameCanvas.packedData2[44] == 0) ? 1 : 0)) {
                    // Byte 44 is cleared, so the ending prompt is not raised again while it stays
                    // 0.
                    GameCanvas.packedData2[44] = 0;
                    pushState(53);
                    GameCanvas.nextStage = 2;
                }
                else {
                    pushState(2);
                }
            }
            else {
                pushState(70);
            }
            flagPendingGc();
        }
    }

    public static final void processEndRecord() {
        final byte[] cmd = (byte[])vectorFirst(GameCanvas.introData);
        GameCanvas.currentLevel = cmd[0];
        // The second byte is stored one higher than startLevel takes.
        startLevel(GameCanvas.currentLevel, (byte)(cmd[1] - 1));
    }

    public static final byte mapIconIndex(final byte kind) {
        int idx = 0;
        switch (kind) {
            case 0: {
                idx = 7;
                break;
            }
            case 1: {
                idx = 8;
                break;
            }
            case 2: {
                idx = 6;
                break;
            }
            case 3: {
                idx = 9;
                break;
            }
            case 4: {
                idx = 10;
                break;
            }
            case 5: {
                idx = 11;
                break;
            }
            case 6: {
                idx = 12;
                break;
            }
            case 7: {
                idx = 5;
                break;
            }
            case 8: {
                idx = 13;
                break;
            }
            case 9: {
                idx = 14;
                break;
            }
        }
        // The table is shifted down by 5: kind 7 gives 0, kind 0 gives 2, and kind 9 gives 9. An
        // unlisted kind gives -5.
        return (byte)(idx - 5);
    }

    public static final void countSlotsInUse() {
        GameCanvas.gameVars[0] = 0;
        final int[] usage = new int[12];
        for (int i = 0; i < 12; ++i) {
            usage[i] = 0;
        }
        final Object enumeration = vectorElements(GameCanvas.logoData);
        while (enumHasMore(GameCanvas.logoData, enumeration)) {
            final byte[] cmd = (byte[])enumNext(GameCanvas.logoData, enumeration);
            // -35 is 0xDD as a signed byte.
            if (cmd[0] == -35) {
                usage[cmd[1]] = 1;
                int slot;
                // Kinds 7, 3, 5 and 2 also occupy the fixed actors 0, 1, 6 and 9. These are the
                // same actors assignSlotAction and applyScriptEvent use.
                if ((slot = slotForKind(cmd[2])) != -1) {
                    usage[slot] = 1;
                }
            }
        }
        for (int i = 0; i < 12; ++i) {
            if (usage[i] == 1) {
                ++GameCanvas.gameVars[0];
            }
        }
    }

    public static final int slotForKind(final int kind) {
        switch (kind) {
            case 7: {
                return 0;
            }
            case 3: {
                return 1;
            }
            case 5: {
                return 6;
            }
            case 2: {
                return 9;
            }
            default: {
                return -1;
            }
        }
    }

    public static final void collectScript() {
        byte[] cmd = (byte[])vectorFirst(GameCanvas.logoData);
        GameCanvas.introData = newVector();
        // Takes every consecutive 0xEE record off the queue head. The first of them later chooses
        // the level to start.
        for (; cmd != null && (cmd[0] & 0xFF) == 0xEE; cmd = (byte[])vectorFirst(GameCanvas.logoData)) {
            // variantIndex picks one of the three per-variant bytes cmd[2..4], so it must stay in
            // 0..2.
            vectorAdd(GameCanvas.introData, new byte[] { mapIconIndex(cmd[1]), cmd[2 + GameCanvas.variantIndex] });
            vectorRemoveFirst(GameCanvas.logoData);
        }
    }

    public static final void loadStageScript() {
        GameCanvas.logoFrame = findScriptOffset(GameCanvas.selectedCol, GameCanvas.selectedRow);
        byte[] cmd = null;
        do {
            cmd = null;
            if ((cmd = readScriptCommand(GameCanvas.selectedCol)) != null) {
                // 0xDD events are applied once up front to set the starting slot states. Every
                // command is still queued for playback.
                if ((cmd[0] & 0xFF) == 0xDD) {
                    applyScriptEvent(cmd[1], cmd[2]);
                }
                vectorAdd(GameCanvas.logoData, cmd);
            }
        } while (cmd != null);
    }

    public static final void assignSlotAction(final int actor, final int kind) {
        switch (kind) {
            case 7: {
                GameCanvas.gameVars[2] = 2;
                GameCanvas.gameVars[38] = allocSlot();
                // The offset cancels the new position's x. With a zero previous offset the actor
                // starts at screen x 0 and advanceSlotTo slides it in from there.
                GameCanvas.gameVars[50] = packShorts(-slotX(0), 0);
                GameCanvas.gameVars[1] = 25;
                break;
            }
            case 3: {
                GameCanvas.gameVars[3] = 2;
                GameCanvas.gameVars[39] = allocSlot();
                GameCanvas.gameVars[51] = packShorts(-slotX(1), 0);
                GameCanvas.gameVars[1] = 3;
                break;
            }
            case 5: {
                GameCanvas.gameVars[8] = 2;
                GameCanvas.gameVars[44] = allocSlot();
                GameCanvas.gameVars[56] = packShorts(-slotX(6), 0);
                GameCanvas.gameVars[1] = 3;
                break;
            }
            case 2: {
                GameCanvas.gameVars[11] = 2;
                GameCanvas.gameVars[47] = allocSlot();
                GameCanvas.gameVars[59] = packShorts(-slotX(9), 0);
                GameCanvas.gameVars[1] = 3;
                break;
            }
            case 6:
            case 4: {
                GameCanvas.gameVars[1] = 3;
                break;
            }
            case 1: {
                GameCanvas.gameVars[50 + actor] = packShorts(0, 10);
                break;
            }
        }
        GameCanvas.gameVars[62 + actor] = kind;
    }

    public static final int findScriptOffset(final int lvl, final int col) {
        int idx = 0;
        for (int i = col; i >= 0; --i) {
            // Skips col + 1 sections that each end in -1, so one section comes before stage row 0.
            // For col 1, reading starts after the second -1. The caller passes the selected row as
            // col.
            while (GameCanvas.scriptData[lvl][idx++] != -1) {}
        }
        return idx;
    }

    public static final byte[] readScriptCommand(final int lvl) {
        // The script ends at a 0xFF opcode or at the end of the column's data. A null return stops
        // loadStageScript.
        if (GameCanvas.logoFrame == GameCanvas.scriptData[lvl].length) {
            return null;
        }
        final byte[] cmd = new byte[5];
        switch (GameCanvas.scriptData[lvl][GameCanvas.logoFrame++] & 0xFF) {
            case 221: {
                cmd[0] = -35;
                cmd[1] = GameCanvas.scriptData[lvl][GameCanvas.logoFrame++];
                cmd[2] = GameCanvas.scriptData[lvl][GameCanvas.logoFrame++];
                cmd[3] = GameCanvas.scriptData[lvl][GameCanvas.logoFrame++];
                break;
            }
            case 238: {
                cmd[0] = -18;
                cmd[1] = GameCanvas.scriptData[lvl][GameCanvas.logoFrame++];
                cmd[2] = GameCanvas.scriptData[lvl][GameCanvas.logoFrame++];
                cmd[3] = GameCanvas.scriptData[lvl][GameCanvas.logoFrame++];
                cmd[4] = GameCanvas.scriptData[lvl][GameCanvas.logoFrame++];
                break;
            }
            case 255: {
                return null;
            }
            default: {
                break;
            }
        }
        return cmd;
    }

    public static final void applyScriptEvent(final int actor, final int kind) {
        switch (kind) {
            case 0:
            case 1: {
                // Kinds 0 and 1 reveal a hidden actor at once. Kinds 7, 3, 5 and 2 mark their
                // fixed actor as pending (state 1, not drawn) until assignSlotAction shows it.
                if (GameCanvas.gameVars[2 + actor] == 0) {
                    GameCanvas.gameVars[2 + actor] = 2;
                    return;
                }
                break;
            }
            case 7: {
                GameCanvas.gameVars[2] = 1;
                break;
            }
            case 3: {
                GameCanvas.gameVars[3] = 1;
                break;
            }
            case 5: {
                GameCanvas.gameVars[8] = 1;
                break;
            }
            case 2: {
                GameCanvas.gameVars[11] = 1;
                break;
            }
        }
    }

    public static final void initStageSlots() {
        countSlotsInUse();
        GameCanvas.logoOffsets = new int[4];
        GameCanvas.logoVisible = new boolean[4];
        for (int i = 0; i < 4; ++i) {
            GameCanvas.logoVisible[i] = true;
            GameCanvas.logoOffsets[i] = -1;
        }
        int idx = 3;
        // Three or fewer actors in use take point set 2 with three positions, leaving position 3
        // at -1. More actors take point set 3 with all four positions.
        if (GameCanvas.gameVars[0] <= 3) {
            idx = 2;
        }
        for (int i = 0; i < 4; ++i) {
            if (idx != 2 || i != 3) {
                final int px = GameCanvas.sprites[26].getPointX(idx, i);
                final int py = GameCanvas.sprites[26].getPointY(idx, i);
                GameCanvas.logoOffsets[i] = packShorts(px, py);
            }
        }
        for (int i = 0; i < 12; ++i) {
            if (GameCanvas.gameVars[2 + i] == 2) {
                GameCanvas.gameVars[38 + i] = allocSlot();
            }
        }
    }

    public static final int allocSlot() {
        for (int i = 0; i < 4; ++i) {
            // A true logoVisible entry means the position is free. -1 is returned when all four
            // are taken.
            if (GameCanvas.logoVisible[i]) {
                GameCanvas.logoVisible[i] = false;
                return i;
            }
        }
        return -1;
    }

    public static final void clearSlotStates() {
        for (int i = 0; i < 12; ++i) {
            GameCanvas.gameVars[2 + i] = 0;
        }
    }

    public static final void advanceStage() {
        // Does nothing once past the last stage, for example row 3 after a column was completed.
        if (GameCanvas.selectedCol >= 6 || GameCanvas.selectedRow >= 3) {
            return;
        }
        if (GameCanvas.selectedRow == 2) {
            // Row becomes 3, past the column, so a repeated call returns early.
            ++GameCanvas.selectedRow;
            // Unless the column 2 prompt applies, completing a column unlocks row 0 of the next
            // column and saves it as the position. In the last column the saved position stays on
            // row 2.
            if (GameCanvas.selectedCol + 1 != 3 || GameCanvas.packedData2[43] == 0 || false == GameConfig.showStagePrompt) {
                if (GameCanvas.selectedCol + 1 == 6) {
                    GameCanvas.packedData2[56] = 2;
                    GameCanvas.packedData2[55] = GameCanvas.selectedCol;
                }
                else {
                    if (GameCanvas.packedData2[67 + (GameCanvas.selectedCol + 1) * 6 + 0] == 0) {
                        GameCanvas.packedData2[67 + (GameCanvas.selectedCol + 1) * 6 + 0] = 1;
                    }
                    GameCanvas.packedData2[56] = 0;
                    GameCanvas.packedData2[55] = (byte)(GameCanvas.selectedCol + 1);
                }
            }
        }
        else {
            ++GameCanvas.selectedRow;
            // Otherwise the next row is unlocked (set to 1 so its animation plays) if it is still
            // locked, and saved as the position.
            if (GameCanvas.packedData2[67 + GameCanvas.selectedCol * 6 + GameCanvas.selectedRow * 2] == 0) {
                GameCanvas.packedData2[67 + GameCanvas.selectedCol * 6 + GameCanvas.selectedRow * 2] = 1;
            }
            GameCanvas.packedData2[56] = GameCanvas.selectedRow;
            GameCanvas.packedData2[55] = GameCanvas.selectedCol;
        }
        saveRecordStore();
        GameCanvas.difficulty = 1;
        GameCanvas.confirmPending = false;
        GameCanvas.savedLevel = GameCanvas.levelIndex;
        pushState(0);
        pushState(71);
        flagPendingGc();
    }
}
