import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画面类,游戏的大部分内容
 */
public final class GameCanvas
        extends Canvas
        implements Runnable
{
    public static Random random = new Random();
    public static int[] lowIds = {162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178,
            179, 180, 181, 182, 183, 184, 185};
    public static int[] midIds = {257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270, 271, 272, 273, 274,
            275, 276, 277, 278, 279, 280, 281};
    public static int[] highIds = {282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298,
            299, 300};
    static int phase2;
    static int tickCount;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image backImage;
    public static Graphics backGraphics;
    public static byte[] packedData2;
    public static int[] dataTable;
    public static int workValue;
    public static int workLimit;
    public static Screen menu;
    public static boolean loadPending;
    public static boolean savePending;
    public static Object listActive;
    public static Object itemQueue;
    public static int baseY;
    public static int cursorY2;
    public static int cursorX2;
    public static int alphaLevel;
    public static int fadeStep;
    public static int fadeTarget;
    public static int[] bgOffsets;
    public static int[] bgFlags;
    public static int dialogIndex;
    public static int dialogCount;
    public static boolean bossActive;
    public static int stateCode;
    public static boolean[] slotUsed;
    public static boolean slotsLoaded;
    public static Object saveBuffer;
    public static short checksum;
    public static int recordCount;
    public static int recordSize;
    public static int recordIndex;
    public static int[][] phaseTable;
    public static int[][] cellTable;
    public static boolean dirty2;
    public static Sprite[] sprites;
    public static String[] strings;
    public static int difficulty;
    public static int savedLevel;
    public static boolean confirmPending;
    public static boolean exitRequested;
    public static int gameMode;
    public static boolean hasPendingInput;
    public static boolean infoShown;
    public static int currentLevel2;
    public static int nextStage;
    public static int debugLevel;
    public static boolean confirmed;
    public static boolean cancelled;
    public static int beatCount;
    public static long profileStart;
    public static int profileCount;
    public static int profileMax;
    public static boolean isWaiting;
    public static long frameSamples;
    public static int averageFrameTime;
    public static int[] itemIds;
    public static String[] itemLabels;
    public static int cursorIndex;
    public static int repeatCooldown;
    public static boolean cursorMoving;
    public static int dragY;
    public static byte levelIndex;
    public static int modeCount;
    public static int gameState;
    public static int stateTimeout;
    public static int stateFrames;
    public static int[] bestScores;
    public static byte chainCount;
    public static int messageIndex;
    public static boolean dirty3;
    public static boolean warningEnabled;
    public static int scrollStyle;
    static boolean cursorForward;
    public static Graphics screenGraphics;
    public static int pauseFlags;
    public static int blinkPhase2;
    public static boolean confirmPending2;
    public static int confirmTimer;
    public static int pressedKeys;
    public static int keyPressed;
    public static int eventCountB;
    public static int eventCountC;
    public static boolean forceRedraw;
    public static int[] gameVars;

    /**
     * 选择级别
     */
    public static final void selectLevel(int index) {
        // With no pending input, the level starts in slot 0 and its best score is reset.
        currentLevel2 = getBitIndex(index);

        if (hasPendingInput) {
            pushState(itemIds[index]);
            flagPendingGc();
        } else {
            startLevel(currentLevel2, (byte) 0);
            bestScores[currentLevel2] = 0;
        }
    }

    /**
     * 建立级别菜单，只列出已开启的级别
     */
    public static final void drawLevelFlags() {
        initMenu(3, 0, 0);
        repeatCooldown = 128;

        // Only levels whose bit is set in tickCount are listed. Byte 45+level chooses the item
        // type: 1 gives type 0, 2 gives type 5 plus sprite 42 clip 360+level, and anything else
        // gives type 1.
        for (int level = 0; level < 10; ++level) {
            if ((tickCount & 1 << level) != 0) {
                if (packedData2[45 + level] == 1) {
                    addItemWithType(strings[77 + level], 60, 0);
                } else if (packedData2[45 + level] == 2) {
                    sprites[42].setAnim(360 + level, 5, false);
                    addItemWithType(strings[77 + level], 60, 5);
                } else {
                    addItemWithType(strings[77 + level], 60, 1);
                }
            }
        }
    }

    /**
     * 标题画面
     * 0:初始化, 1:按键处理, 2:绘制, 3:退出
     */
    public static final void runTitleScreen(int phase) {
        if (phase == 0) {
            stopMusic();
            // Level 0 goes straight to state 52 at init. Level 1 waits for any key in phase 1 (~0
            // matches every bit). Level 2 shows a two-item menu.
            switch (debugLevel) {
                case 0:
                    pushState(52);
                    flagPendingGc();
                    break;
                case 2:
                    initMenu(5, 1, 0);
                    addItemWithType(strings[70], 0, 0);
                    addItemWithType(strings[71], 1, 0);
                    setSoftKeys(0, -1);
                    break;
            }
        }

        if (phase == 1) {
            if (debugLevel == 1 && (keyPressed & ~0) != 0) {
                pushState(52);
                flagPendingGc();
            }

            if (debugLevel == 2 && handleKeys() == 2) {
                if (itemIds[cursorIndex] == 0) {
                    requestPlatformLink();
                } else {
                    // Byte 91 is set to 1 only when it is still 0.
                    if (packedData2[91] == 0) {
                        packedData2[91] = 1;
                    }

                    packedData2[56] = 0;
                    packedData2[55] = 4;
                    saveRecordStore();
                    pushState(nextStage);
                    flagPendingGc();
                }
            }
        }

        if (phase == 2) {
            if (debugLevel == 1) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                sprites[28].drawWrappedString(screenGraphics, strings[149], 64, 80, 128, -1, -1, 3, 0, true);
                // Shown when blinkPhase2 % 10 is 6..9, so 4 frames of every 10.
                if (blinkPhase2 % 10 > 5) {
                    sprites[28].drawString(screenGraphics, strings[42], 64, 140, 3);
                }
            }

            if (debugLevel == 2) {
                drawHeader(screenGraphics); //画标题栏图画
                drawSoftKeys(screenGraphics, true);
            }
        }

        if (phase == 3) {
            clearItems();
        }
    }

    /**
     * 画标题栏图画和菜单项
     */
    public static final void drawHeader(Graphics graphics) {
        drawTiles(graphics);
        sprites[28].drawWrappedString(graphics, strings[69], 64, 30, 128, -1, -1, 17, 0, true);
        drawItemList(graphics, sprites[28], 64, 110, 14);
    }

    /**
     * 申请平台链接
     */
    public static final void requestPlatformLink() {
        packedData2[43] = 0;
        if (packedData2[85] == 0) {
            packedData2[85] = 1;
        }

        packedData2[56] = 0;
        packedData2[55] = 3;
        saveRecordStore();

        try {
            if (LinkScreen.available) {
                (new Thread(new Runnable() {
                    public final void run() {
                        try {
                            boolean requested;
                            // Per MIDP, platformRequest returns true when the MIDlet must exit
                            // before the request can be handled. Bit 0 of pauseFlags is toggled in
                            // that case, as the yes choice in runMainMenu also does.
                            if (requested = ((MIDlet) GloftCCAF.instance).platformRequest(LinkScreen.url)) {
                                pauseFlags ^= 1;
                            }

                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                })).start();
                Thread.sleep(100L);
                pushState(nextStage);
                flagPendingGc();
            } else {
                LinkScreen.resourceHandle = LinkScreen.url;
                LinkScreen.url = null;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * 链接画面
     */
    public static final void runExitScreen(int phase) {
        if (phase == 0) {
            packedData2[40] = 0;
            saveRecordStore();
            LinkScreen.open(strings[43], 0);
        }

        if (phase == 1) {
            applyFeatureKey();
        }

        if (phase == 2) {
            LinkScreen.paint(screenGraphics);
        }

    }

    /**
     * 把按键转成代码交给链接画面处理
     */
    public static final void applyFeatureKey() {
        // Only the first mask that matches, in this fixed order, is passed on. With no match the
        // code is 0.
        int key = 0;
        if ((keyPressed & 16388) != 0) {
            key = 21;
        } else if ((keyPressed & 131328) != 0) {
            key = 32;
        } else if ((keyPressed & '\u8010') != 0) {
            key = 23;
        } else if ((keyPressed & 65600) != 0) {
            key = 24;
        } else if ((keyPressed & '\u2000') != 0) {
            key = 26;
        } else if ((keyPressed & 266272) != 0) {
            key = 25;
        } else if ((keyPressed & 1024) != 0) {
            key = 11;
        }

        boolean handled;
        if (handled = LinkScreen.handleKey(key)) {
            pushState(nextStage);
            flagPendingGc();
        }
    }

    /**
     * 信息画面，滚动文字
     */
    public static final void runInfoScreen(int phase) {
        if (phase == 0) { //基本信息
            infoShown = true;
            stopMusic();

            String text;
            int versionPos;
            // Replaces the first "X.X.X" with the MIDlet-Version property, and the 5 skips the
            // placeholder. The text always starts with "~1", so a placeholder can never sit at
            // index 0 and the > 0 test loses nothing. A missing property is appended by
            // StringBuffer as "null".
            if ((versionPos = (text = new StringBuffer().
                    append("~1").append(strings[67]).
                    append("|~").append(0).
                    append(strings[68]).toString()).indexOf("X.X.X")) > 0) {
                String version = ((MIDlet) GloftCCAF.instance).getAppProperty("MIDlet-Version");
                text = (new StringBuffer().
                        append(text.substring(0, versionPos)).
                        append(version).
                        append(text.substring(versionPos + 5, text.length()))).toString();
            }

            initScroller(text, 128, 140, 0, scrollStyle);
            setSoftKeys(-1, 1);
        }

        if (phase == 1) { //滚动信息
            int step = 0;
            // Up and down read eventCountC, not keyPressed. With no key, the text scrolls by 1
            // each frame, and the back key leaves step at 0.
            if ((eventCountC & 16388) != 0) {
                step = -10;
            } else if ((eventCountC & 131328) != 0) {
                step = 10;
            } else if ((keyPressed & '\u2000') != 0) {
                pushState(2);
                flagPendingGc();
                // Clears every input field so the next state does not see the same press again.
                pressedKeys = 0;
                eventCountB = 0;
                keyPressed = 0;
                eventCountC = 0;
            } else {
                step = 1;
            }

            scrollBy(step);
        }

        if (phase == 2) { //滚动文字
            sprites[42].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            drawTiles(screenGraphics);
            drawTitle(screenGraphics, strings[12]); //标题文字
            applyClip(screenGraphics, 0, 20, 128, 140);
            drawScroller(screenGraphics, 64, 10, scrollStyle);
            applyClip(screenGraphics, 0, 0, 128, 160);
            drawSoftKeys(screenGraphics, false);
        }

        if (phase == 3) {
            releaseScroller();
        }

    }

    /**
     * 声音询问画面，是/否
     */
    public static final void runSoundPrompt(int phase) {
        if (phase == 0) {
            initMenu(-1, 1, 0);
            addItem(strings[30], 0, true);
            addItem(strings[31], 1, true);
            cursorIndex = 1;
            setSoftKeys(0, -1);
            forceRedraw = true;
        }

        if (phase == 1 && handleKeys() == 2) {
            switch (itemIds[cursorIndex]) {
                case 0:
                    packedData2[42] = 0;
                    flagPendingGc();
                    break;
                case 1:
                    packedData2[42] = -1;
                    flagPendingGc();
                    break;
                default:
                    break;
            }
        }

        if (phase == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            sprites[29].drawString(screenGraphics, strings[36], 64, 65, 17);
            drawItemList(screenGraphics, sprites[29], 64, 95, 14);
            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            clearItems();
        }
    }

    /**
     * 是/否画面
     */
    public static final void runMainMenu(int phase) {
        if (phase == 0) {
            infoShown = true;
            initMenu(-1, 1, 0);
            addItem(strings[30], 0, true);
            addItem(strings[31], 1, true);
            cursorIndex = 1;
            setSoftKeys(0, 1);
            forceRedraw = true;
        }

        //控制
        if (phase == 1) {
            if ((keyPressed & 131328) != 0) {
                selectNextRepeat(); //方向键下
            } else if ((keyPressed & 16388) != 0) {
                selectPreviousRepeat(); //方向键上
            } else if ((keyPressed & 266272) != 0) { //确认
                switch (itemIds[cursorIndex]) {
                    case 0:
                        pauseFlags ^= 1;
                        cursorIndex = 0;
                        return;
                    case 1:
                        pushState(2);
                        flagPendingGc();
                        break;
                    default:
                        break;
                }
            } else if ((keyPressed & '\u2000') != 0) { //返回
                pushState(2);
                flagPendingGc();
            }

            // Input is consumed every frame, so a single press acts only once.
            pressedKeys = 0;
            eventCountB = 0;
            keyPressed = 0;
            eventCountC = 0;
        }

        if (phase == 2) { //画屏幕
            sprites[42].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            drawTiles(screenGraphics);
            drawTitle(screenGraphics, strings[13]);
            sprites[29].setPalette(0);
            sprites[29].drawWrappedString(screenGraphics, strings[35], 64, 41, 124, -1, -1, 17, 0, true);
            drawItemList(screenGraphics, sprites[29], 64, 92, 14);
            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            clearItems();
        }

    }

    /**
     * 选项画面：声音开关等
     */
    public static final void runToggleScreen(int phase) {
        if (phase == 0) {
            infoShown = true;
            initMenu(3, 0, 0);
            addItem(packedData2[42] == 0 ? strings[23] : strings[24], 0, true);
            addItem(strings[15], 2, true);
            setSoftKeys(0, 1);
            forceRedraw = true;
        }

        if (phase == 1) {
            // && binds tighter than ||. While cursorMoving is set, this screen reads no keys and
            // only redraws. While a confirm is pending on any item but 0, it counts down
            // confirmTimer.
            if ((confirmPending2 && itemIds[cursorIndex] != 0 || cursorMoving)) {
                if (cursorMoving) {
                    forceRedraw = true;
                } else {
                    --confirmTimer;
                    forceRedraw = true;
                    // The target state is pushed only after confirmTimer, set to 4, runs down, so
                    // the sound from playMusic(2, -2) has those frames to play first.
                    if (confirmTimer == 0) {
                        switch (itemIds[cursorIndex]) {
                            case 2:
                                pushState(63);
                                flagPendingGc();
                                break;
                            case 3:
                                pushState(50);
                                flagPendingGc();
                                break;
                        }
                        confirmPending2 = false;
                    }
                }
            } else {
                if ((keyPressed & 131328) != 0) //控制上下
                {
                    selectNextRepeat();
                    cursorMoving = true;
                } else if ((keyPressed & 16388) != 0) {
                    selectPreviousRepeat();
                    cursorMoving = true;
                } else if ((keyPressed & 266272) != 0) { //确认
                    switch (itemIds[cursorIndex]) {
                        case 0:
                            // Bitwise NOT flips this byte between 0 and -1, the same two values
                            // the sound prompt stores. A nonzero value only stops music. Zero
                            // stops music and restarts track 2.
                            packedData2[42] = (byte) ~packedData2[42];
                            if ((0 == (0 == (int) packedData2[42] ? 1 : 0))) {
                                stopMusic();
                            } else {
                                stopMusic();
                                playMusic(2, 0);
                            }
                            itemLabels[cursorIndex] = 0 == packedData2[42] ? strings[23] : strings[24];
                            break;
                        default:
                            playMusic(2, -2);
                            confirmPending2 = true;
                            confirmTimer = 4;
                            break;
                    }
                } else if ((keyPressed & '\u2000') != 0) { //返回
                    pushState(2);
                    flagPendingGc();
                }

                pressedKeys = 0;
                eventCountB = 0;
                keyPressed = 0;
                eventCountC = 0;
                forceRedraw = true;
            }
        }

        if (phase == 2 && forceRedraw) {
            drawSprites(screenGraphics, 1);
            drawTitle(screenGraphics, strings[10]);
            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            clearItems();
        }

    }

    /**
     * 存档位置选择画面
     * 9个格子
     */
    public static final void runSlotScreen(int phase) {
        if (phase == 0) {
            stopMusic();
            initMenu(3, 0, 0);

            // Slots are shown as 1..9 but carry ids 0..8. cursorIndex is passed as the slot byte.
            for (int slot = 0; slot < 9; ++slot) {
                addItemWithType(new StringBuffer().append(strings[40]).
                        append(" ").append(slot + 1).toString(), slot, 0);
            }

            setSoftKeys(0, 1);
            forceRedraw = true;
        }

        if (phase == 1) {
            switch (handleListKeys()) {
                case 2:
                    startLevel(currentLevel2, (byte) cursorIndex);
                    break;
                case 3:
                    pushState(62);
                    flagPendingGc();
                    break;
            }
        }

        if (phase == 2 && forceRedraw) {
            drawSprites(screenGraphics, 1);
            drawTitle(screenGraphics, strings[14]);
            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            // Saves before gameVars is dropped.
            saveRecordStore();
            clearItems();
            gameVars = null;
        }

    }

    /**
     * 是/否确认画面，选是则重置存档
     */
    public static final void runConfirmScreen(int phase) {
        if (phase == 0) {
            // gameVars[0] is 0 while asking and 1 once the save data has been reset. Phases 1 and
            // 2 read it, so phase 0 must run first.
            gameVars = new int[1];
            initMenu(-1, 1, 0);
            addItem(strings[30], 0, true);
            addItem(strings[31], 1, true);
            cursorIndex = 1;
            setSoftKeys(0, 1);
            forceRedraw = true;
        }

        if (phase == 1) {
            if (gameVars[0] == 0) {
                if ((keyPressed & 131328) != 0) {
                    selectNextRepeat(); //MENU下
                } else if ((keyPressed & 16388) != 0) {
                    selectPreviousRepeat(); //MENU上
                } else if ((keyPressed & 266272) != 0) { //确认
                    switch (itemIds[cursorIndex]) {
                        case 0:
                            stopMusic();
                            initSaveData();
                            gameVars[0] = 1;
                            setSoftKeys(0, -1);
                            break;
                        case 1:
                            pushState(57);
                            flagPendingGc();
                            break;
                    }
                } else if ((keyPressed & '\u2000') != 0) { //返回
                    pushState(57);
                    flagPendingGc();
                }
            } else if ((keyPressed & 266272) != 0) { //确认
                pushState(57);
                flagPendingGc();
            }

            pressedKeys = 0;
            eventCountB = 0;
            keyPressed = 0;
            eventCountC = 0;
            forceRedraw = true;
        }

        if (phase == 2 && forceRedraw) {
            sprites[42].drawFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            drawTiles(screenGraphics);
            drawTitle(screenGraphics, strings[16]);
            if (gameVars[0] == 0) {
                sprites[29].setPalette(0);
                sprites[29].drawWrappedString(screenGraphics, strings[17], 64, 50, 124, -1, -1, 17, 0, true);
                drawItemList(screenGraphics, sprites[29], 64, 110, 14);
            } else {
                sprites[29].setPalette(0);
                sprites[29].drawWrappedString(screenGraphics, strings[18], 64, 80, 124, -1, -1, 17, 0, true);
            }

            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            clearItems();
        }

    }

    /**
     * 等级选择
     */
    public static final void runLevelSelect(int phase) {
        if (phase == 0) {
            infoShown = true;
            gameVars = new int[1];
            cursorIndex = 0;
            cursorForward = true;

            // 跳到第一个已开启的级别
            for (cursorIndex = 0; 0 == (tickCount & 1 << cursorIndex);
                 cursorIndex = (cursorIndex + 1 + 10) % 10) {
            }

            sprites[32].setAnim(0, 3, true);
            sprites[32].setAnim(1, 4, true);
            setSoftKeys(-1, 1);
            forceRedraw = true;
        }

        //控制
        if (phase == 1) {
            // Each level has two pages: its text (cursorForward true) and its picture (false).
            // From a text page, this key moves to the previous open level, wrapping 0 to 9 and
            // skipping closed levels, and shows that level's picture. From a picture page it only
            // flips back to the same level's text.
            if ((keyPressed & '\u8010') != 0) {
                if (cursorForward) {
                    do {
                        cursorIndex = (cursorIndex - 1 + 10) % 10;
                    } while (0 == (tickCount & 1 << cursorIndex));
                }
                cursorForward = !cursorForward;
            } else if ((keyPressed & 65600) != 0) {
                if (!cursorForward) {
                    do {
                        cursorIndex = (cursorIndex + 1 + 10) % 10;
                    } while (0 == (tickCount & 1 << cursorIndex));
                }
                cursorForward = !cursorForward;
            }

            if ((keyPressed & '\u2000') != 0) {
                pushState(2);
                flagPendingGc();
            }

            pressedKeys = 0;
            eventCountB = 0;
            keyPressed = 0;
            eventCountC = 0;
        }

        if (phase == 2) {
            drawTiles(screenGraphics);
            sprites[29].setPalette(0);
            sprites[29].drawString(screenGraphics, new StringBuffer().
                    append("^1").append(strings[77 + cursorIndex]).toString(), 64, 8, 3); //级别名字
            sprites[32].drawAnim(screenGraphics, 0, 7, 7, 0, 0, 0);
            sprites[32].updateAnim(0, dirty3);
            sprites[32].drawAnim(screenGraphics, 1, 121, 7, 0, 0, 0);
            sprites[32].updateAnim(1, dirty3);
            sprites[31].setPalette(0);
            if (cursorForward) {
                sprites[28].drawWrappedString(screenGraphics,
                        strings[87 + cursorIndex], 64, 80, 118, -1, -1, 3, 0, true);
            }

            if (!cursorForward) {
                sprites[33].drawFrame(screenGraphics, cursorIndex, 64, 80, 0, 0, 0);
            }

            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            gameVars = null;
        }

    }

    /**
     * 主游戏画面
     */
    public static final void runGameplayScreen(int phase) {
        if (phase == 0) { //初始化
            stopTimer();
            beatCount = 0;
            profileStart = 250L;
            gameState = 0;
            profileCount = 34;
            profileMax = 0; //计时
            isWaiting = false;
            if (confirmed) {
                if (canContinue()) {
                    messageIndex = (56);
                } else {
                    // Masking off the sign bit keeps the remainder 0..2, so messageIndex is
                    // 47..49. Without the mask, a negative nextInt would give an index below 47.
                    messageIndex = (47 + ((random.nextInt() & Integer.MAX_VALUE) % 3 + 0));
                }
            } else if (cancelled) {
                if (chainCount == 1) {
                    messageIndex = (57);
                } else {
                    // Same sign-bit mask, giving 50..52.
                    messageIndex = (50 + ((random.nextInt() & Integer.MAX_VALUE) % 3 + 0));
                }
            } else {
                messageIndex = 98;
            }

            sprites[35].setAnim(0, 10, true);
            sprites[35].setAnim(1, 14, true);
            if (warningEnabled) {
                playMusic(3, 0);
                stateTimeout = 0;
            }

            // This reads gameState only after it was set to 0 above, so modeCount becomes 0 and
            // the screen opens in state 12.
            if (modeCount == 12) {
                modeCount = gameState;
                gameState = 12;
            }
            setSoftKeys(-1, -1);
        }

        if (phase == 1) {
            if (gameState != 6 || gameState != 12 || gameState != 17) {
                // A key press can cut the intro short only before the step animation starts.
                // profileMax rises every frame in state 2 and is reset to 0 only when updateChain
                // finishes. So chainCount changes exactly once per round, here or in state 2,
                // never both.
                if ((keyPressed & ~0) != 0 && profileMax == 0 && !isWaiting) {
                    isWaiting = true;
                    if (gameState <= 2) {
                        if (confirmed && gameMode != 3) {
                            if (chainCount < 5) {
                                ++chainCount;
                            }
                        } else if (cancelled) {
                            --chainCount;
                        }

                        gameState = 4;
                        stateTimeout = 0;
                    }
                }

                update();
                // Time is subtracted every frame in every state, so stateTimeout only matters in
                // state 5.
                stateTimeout -= averageFrameTime;
                switch (gameState) {
                    case 0:
                        // Each frame takes averageFrameTime off a 250 budget. Each time it runs
                        // out, the budget refills and beatCount rises. Beat 2 changes clip 0, and
                        // beat 3 ends the intro, after about 750 units in all.
                        profileStart -= averageFrameTime;
                        if (profileStart <= 0L) {
                            profileStart = 250L;
                            ++beatCount;
                            if (beatCount == 2) {
                                sprites[35].setAnim(0, 11, true);
                            }
                        }

                        if (beatCount == 3) {
                            if (cancelled) {
                                sprites[35].setAnim(1, 12, false);
                            } else {
                                sprites[35].setAnim(0, 14, true);
                            }

                            gameState = 1;
                        }
                        break;
                    case 1:
                        if (cancelled) {
                            if (sprites[35].isAnimDone(1)) {
                                sprites[35].setAnim(1, 13, true);
                                sprites[35].setAnim(0, 14, true);
                            }
                        }
                        if ((confirmed && chainCount < 5 && gameMode != 3 || cancelled)) {
                            showChainPrompt();
                            gameState = 2;
                        } else {
                            stateFrames = 0;
                            gameState = 4;
                            messageIndex = (98);
                        }
                        break;
                    case 2:
                        profileMax = profileMax + 1;
                        if (updateChain()) {
                            if (confirmed && gameMode != 3) {
                                if (chainCount < 5) {
                                    ++chainCount;
                                }
                            } else if (cancelled) {
                                --chainCount;
                            }

                            profileMax = 0;
                            gameState = 4;
                            stateFrames = 0;
                        }
                        break;
                    case 4:
                        // Waits 80 frames when canContinue() holds and 40 otherwise. A key press
                        // (isWaiting) ends the wait at once.
                        int waitFrames = canContinue() ? 80 : 40;

                        if (stateFrames >= waitFrames || isWaiting) {
                            if (!canContinue()) {
                                // A cancelled run that reaches zero links leaves the game. State 0
                                // is pushed first and then 70 or 62, by mode. The break leaves the
                                // switch, so stateFrames is not counted for this frame.
                                if (cancelled && chainCount == 0) {
                                    exitRequested = true;
                                    difficulty = 1;
                                    confirmPending = false;
                                    savedLevel = levelIndex;
                                    pushState(0);
                                    if (gameMode == 0) {
                                        pushState(70);
                                    } else {
                                        pushState(62);
                                    }
                                    flagPendingGc();
                                    break;
                                }
                                if (confirmed && gameMode == 3) {
                                    ++levelIndex;
                                }
                                gameState = 5;
                                // A key press clears the 3000 timeout, so state 5 moves on in the
                                // next frame. Otherwise state 5 waits until the per-frame
                                // subtraction above uses up the 3000.
                                if (isWaiting) {
                                    stateTimeout = 0;
                                } else {
                                    stateTimeout = 3000;
                                }
                            } else EXIT:{
                                // Normal mode advances and jumps past the block. Every other mode
                                // falls through and returns to state 62.
                                if (gameMode == 0) //普通模式
                                {
                                    exitRequested = true;
                                    advanceStage();
                                    break EXIT;
                                }
                                difficulty = 1;
                                confirmPending = false;
                                savedLevel = levelIndex;
                                pushState(0);
                                pushState(62);
                                flagPendingGc();
                            }
                        }

                        ++stateFrames;
                        break;
                    case 5:
                        if (stateTimeout <= 0) {
                            stopMusic();
                            dragY = 0;
                            gameState = 6;
                        }
                        break;
                }
            }

            pressedKeys = 0;
            eventCountB = 0;
            keyPressed = 0;
            eventCountC = 0;
            // The background updates every frame, whatever the game state.
            updateBackground();
        }

        if (phase == 2) {
            if (gameState != 17) {
                int clipHeight = 140;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                sprites[35].drawFrame(screenGraphics, 0, 0, profileCount, 0, 0, 0);
                applyClip(screenGraphics, 0, profileCount, 128, clipHeight);
                drawChainBar(screenGraphics);
                applyClip(screenGraphics, 0, 0, 128, 160);
                sprites[35].drawAnim(screenGraphics, 0, 0, profileCount, 0, 0, 0);
                sprites[35].updateAnim(0, dirty3);
                drawHitCounter(screenGraphics, beatCount);
                sprites[35].drawAnim(screenGraphics, 1, 0, profileCount, 0, 0, 0);
                sprites[35].updateAnim(1, dirty3);
                if (gameState != 12) {
                    drawLevelTitle(screenGraphics);
                    sprites[29].drawString(screenGraphics, strings[messageIndex], 64, 146, 33);
                }

                // Blinks the prompt: frameSamples % 10 in 4..9 shows it, so it is on 6 frames of
                // every 10.
                if (chainCount > 0 && false == isWaiting && profileMax == 0 && frameSamples % 10L > 3L) {
                    sprites[29].drawString(screenGraphics, strings[42], 64, 158, 33);
                }
            }

            drawScreen(screenGraphics);
        }

        if (phase == 3) {
            // Clearing both flags makes the next entry show message 98 unless one is set again.
            confirmed = false;
            cancelled = false;
        }

    }

    /**
     * 画左上角点点
     */
    public static final void drawHitCounter(Graphics graphics, int count) {
        // Uses <= so count+1 dots are drawn, frames 1..count+1. A count of 0 still draws one dot.
        for (int dot = 0; dot <= count; ++dot) {
            sprites[35].drawFrame(graphics, 1 + dot, 0, profileCount, 0, 0, 0);
        }

    }

    /**
     * 画上中间校准条
     */
    public static final void drawChainBar(Graphics graphics) {
        // chainCount must be above 0, because link chainCount-1 is drawn. Links 0..chainCount-2
        // are always drawn with frames 6..; the last link depends on state. During state 2 with
        // confirmed, frame 56 marks the new slot and the last existing link is redrawn. When
        // cancelled, the animation sits on the link being removed in place of its still frame.
        int frameX;
        if (chainCount > 0) {
            for (int link = 0; link < chainCount - 1; ++link) {
                frameX = sprites[35].getFrameX(5, link);
                sprites[35].drawFrame(graphics, 6 + link, frameX, profileCount, 0, 0, 0);
            }

            if (gameState == 2) {
                frameX = sprites[35].getFrameX(5, chainCount);
                if (confirmed && gameMode != 3) {
                    sprites[35].drawFrame(graphics, 56, frameX, profileCount, 0, 0, 0);
                    int previousX = sprites[35].getFrameX(5, chainCount - 1);
                    sprites[35].drawFrame(graphics, 6 + chainCount - 1, previousX, profileCount, 0, 0, 0);
                } else if (cancelled) {
                    frameX = sprites[35].getFrameX(5, chainCount - 1);
                }

                sprites[35].drawAnim(graphics, 2, frameX, profileCount, 0, 0, 0);
                sprites[35].updateAnim(2, dirty3);
            } else {
                frameX = sprites[35].getFrameX(5, chainCount - 1);
                sprites[35].drawFrame(graphics, 6 + chainCount - 1, frameX, profileCount, 0, 0, 0);
            }
        }

    }

    /**
     * 开始校准动画
     */
    public static final void showChainPrompt() {
        // Picks the first clip of a step. When growing, chainCount is 0..4 here (capped at 5 by
        // the callers), so the clip is 15..19. When shrinking, chainCount is at least 1, so the
        // clip is 0..4. For example, chainCount 3 gives clip 18 when growing and clip 2 when
        // shrinking.
        if (confirmed && gameMode != 3) {
            sprites[35].setAnim(2, 15 + chainCount, false);
        } else if (cancelled) {
            sprites[35].setAnim(2, 0 + chainCount - 1, false);
        }

    }

    /**
     * 推进校准动画，结束时返回true
     */
    public static final boolean updateChain() {
        // When growing, the grow clip (15..19) plays first and then clip chainCount (0..4). Only
        // when that second clip finishes does it loop clip 14 and report done. When shrinking,
        // clip chainCount-1 (0..4) is followed by clip 4+chainCount (5..9), and that one ends the
        // step. The caller changes chainCount only after this returns true.
        if (confirmed && gameMode != 3) {
            if (isInTopRange()) {
                sprites[35].setAnim(2, 0 + chainCount, false);
            } else if (isInBottomRange()) {
                sprites[35].setAnim(2, 14, true);
                return true;
            }
        } else if (cancelled) {
            if (isInBottomRange()) {
                sprites[35].setAnim(2, 5 + chainCount - 1, false);
                sprites[35].setAnim(0, 14, true);
            } else if (isInMiddleRange()) {
                sprites[35].setAnim(2, 14, true);
                return true;
            }
        }

        return false;
    }

    public static final boolean isInTopRange() {
        int anim;
        if ((anim = sprites[35].getAnim(2)) >= 15 && anim < 20) {
            if (sprites[35].isAnimDone(2)) {
                return true;
            }
        }

        return false;
    }

    public static final boolean isInBottomRange() {
        int anim;
        if ((anim = sprites[35].getAnim(2)) >= 0 && anim < 5) {
            if (sprites[35].isAnimDone(2)) {
                return true;
            }
        }

        return false;
    }

    public static final boolean isInMiddleRange() {
        int anim;
        if ((anim = sprites[35].getAnim(2)) >= 5 && anim < 10) {
            if (sprites[35].isAnimDone(2)) {
                return true;
            }
        }

        return false;
    }

}
