import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    static int phase2, tickCount;
    public static Image screenImage;
    public static Image bufferImage;
    public static Graphics imageGraphics;
    public static byte[] packedData2;
    public static int[] dataTable;
    public static int columns, animPhase;
    public static Screen cachedPlayer;
    public static boolean stateFlag;
    public static Object syncLock;
    public static boolean[] flags;
    public static int[] offsetsX;
    public static int[] offsetsY;
    public static int[] widths;
    public static int[][] tileMap;
    public static int[] heights;
    public static int[] colors;
    public static int gridLimit;
    public static int selectedIndex;
    public static int heading;
    public static int animFrameA, animFrameB;
    public static int animStep2, animStep;
    public static long lastFrameTime;
    public static long elapsedMillis;
    public static int elapsedTicks;
    public static int frameDelay;
    public static boolean paintPending;
    public static boolean[] levelFlags;
    public static int nextState;
    public static int currentStateId;
    public static boolean stateChanged;
    public static int streamState;
    public static Screen nextScreen;
    public static int loadStep;
    public static int loadProgress;
    public static Sprite[] sprites;
    public static String[] strings;
    public static int difficulty;
    public static int savedLevel;
    public static boolean confirmPending;
    public static boolean exitRequested;
    public static boolean introShown;
    public static int phase;
    public static int gameMode;
    public static boolean hasPendingInput;
    public static int comboStep;
    public static boolean initialized;
    public static boolean infoShown;
    public static int currentLevel2;
    public static int nextStage;
    public static int debugLevel;
    public static int[] itemIds;
    public static int[] itemTypes;
    public static int cursorIndex;
    public static int repeatCooldown;
    public static byte levelIndex;
    public static boolean animStepFlag;
    public static int currentSound;
    public static Graphics screenGraphics;
    public static int blinkPhase2;
    public static int pressedKeys;
    public static int keyPressed;
    public static int eventCountC;
    public static int eventCountB;
    public static boolean forceRedraw;
    public static int[] gameVars;
    static int loadPhase;

    public static final boolean isPointOnLine(int x1, int y1, int x2, int y2, int x3, int y3) {
        boolean on = false;
        // The cross product is zero when the three points are collinear. The min/max bounds then
        // keep the point between the two ends. Integer math makes the test exact, so a point one
        // unit off the line fails.
        if ((x1 - x2) * (y3 - y2) - (x3 - x2) * (y1 - y2) == 0 && (x2 < x3 ? x2
                : x3) <= x1 && x1 <= (x2 > x3 ? x2 : x3) && (y2 < y3 ? y2 : y3)
                <= y1 && y1 <= (y2 > y3 ? y2 : y3))
            on = true;
        return on;
    }

    // Intersection of line (x1,y1)-(x2,y2) with line (x3,y3)-(x4,y4), stored in gameVars[34] and gameVars[35].
    public static final boolean computeIntersection(int x1, int y1, int x2, int y2, int x3,
                                                    int y3, int x4, int y4) {
        boolean intersects = false;
        int rx = 0, ry = 0;
        // When the first line is vertical, x is fixed at x1 and y comes from the second line's
        // equation. If both lines are vertical, the result is false with (0, 0) stored.
        if (x1 == x2) {
            if (x3 != x4) {
                intersects = true;
                rx = x1;
                ry = ((y4 - y3) * rx + (x4 * y3 - x3 * y4)) / (x4 - x3);
            }
        } else if (x3 != x4) {
            intersects = true;
            rx = ((x4 * y3 - x3 * y4) * (x2 - x1) - (x2 * y1 - x1 * y2) * (x4
                    - x3)) / ((y2 - y1) * (x4 - x3) - (y4 - y3) * (x2 - x1));
            // Integer division truncates toward zero, so the stored point can sit up to one unit
            // from the true crossing.
            ry = ((y2 - y1) * rx + (x2 * y1 - x1 * y2)) / (x2 - x1);
        } else {
            intersects = true;
            rx = x3;
            ry = ((y2 - y1) * rx + (x2 * y1 - x1 * y2)) / (x2 - x1);
        }
        gameVars[34] = rx;
        gameVars[35] = ry;
        return intersects;
    }

    // Marks the entities whose segment holds the point (gameVars[9], gameVars[10]); newly touched ones go to gameVars[37].
    public static final void checkPointContacts() {
        int touching = 0;
        gameVars[33] = 0;
        while (gameVars[33] < gameVars[32]) {
            // Entity fields sit in blocks of 47 slots from index 85: status at +0, type at +47,
            // and the segment ends passed to isPointOnLine at +235, +282, +329 and +376.
            // gameVars[33] doubles as the loop counter, so it equals gameVars[32] when the loop
            // ends.
            if (gameVars[85 + gameVars[33] + 0] == 1 && isPointOnLine(gameVars[9], gameVars[10],
                    gameVars[85 + gameVars[33] + 235], gameVars[85 + gameVars[33] + 282],
                    gameVars[85 + gameVars[33] + 329], gameVars[85 + gameVars[33] + 376])) {
                // A bit goes into gameVars[37] only when the entity was not touching on the
                // previous call, which gameVars[38] holds. A contact that lasts several calls is
                // reported once. gameVars[37] is only ever added to here, never cleared.
                if ((gameVars[38] & 1 << gameVars[33]) == 0) {
                    gameVars[37] |= 1 << gameVars[33];
                }
                touching |= 1 << gameVars[33];
            }
            gameVars[33]++;
        }
        gameVars[38] = touching;
    }

    public static final int clampToLimit(int v) {
        // Any nonzero value whose magnitude is under 1048576 is pushed out to ±1048576, and zero
        // is left as it is. For example, 5 becomes 1048576, -3 becomes -1048576, and 2000000 is
        // unchanged.
        if (v > 0 && v < 1048576) {
            v = 1048576;
        } else if (v < 0 && v > -1048576) {
            v = -1048576;
        }
        return v;
    }

    public static final boolean overlapsPlayer(int e) {
        // The segment ends are sorted into min/max corners first, so endpoint order does not
        // matter. gameVars[7], [8], [12] and [13] drop 8 fractional bits: 0x1280 >> 8 is 18, and
        // negative values round down.
        return rectsOverlap((gameVars[85 + e + 235] < gameVars[85 + e + 329] ? gameVars
                [85 + e + 235] : gameVars[85 + e + 329]), (gameVars[85 + e + 282] < gameVars[
                85 + e + 376] ? gameVars[85 + e + 282] : gameVars[85 + e + 376]),
                (gameVars[85 + e + 235] > gameVars[85 + e + 329] ? gameVars[85 + e + 235] :
                        gameVars[85 + e + 329]), (gameVars[85 + e + 282] > gameVars[85 + e +
                        376] ? gameVars[85 + e + 282] : gameVars[85 + e + 376]), (gameVars[
                        7] >> 8 < gameVars[12] >> 8 ? gameVars[7] >> 8 :
                        gameVars[12] >> 8), (gameVars[8] >> 8 < gameVars[13] >>
                        8 ? gameVars[8] >> 8 : gameVars[13] >> 8),
                (gameVars[7] >> 8 > gameVars[12] >> 8 ? gameVars[7] >> 8 :
                        gameVars[12] >> 8), (gameVars[8] >> 8 > gameVars[13] >>
                        8 ? gameVars[8] >> 8 : gameVars[13] >> 8));
    }

    public static final void spawnShot(int id, int missile) {
        for (int i = 0; i < 5; i++) {
            // Shots use five slots starting at 761 (85+611+50+15), with fields 5 apart: active,
            // missile flag, x, y and speed. When all five are busy, the call does nothing.
            if (gameVars[85 + i + 611 + 50 + 15 + 0] == 0) {
                gameVars[85 + i + 611 + 50 + 15 + 0] = 1;
                gameVars[85 + i + 611 + 50 + 15 + 5] = missile;
                // The shot starts at the midpoint of the shooter's segment, so ends of 10 and 30
                // give x = 20.
                gameVars[85 + i + 611 + 50 + 15 + 10] = (gameVars[85 + id + 235] + gameVars[
                        85 + id + 329]) / 2;
                gameVars[85 + i + 611 + 50 + 15 + 15] = gameVars[85 + id + 282];
                gameVars[85 + i + 611 + 50 + 15 + 20] = 5;
                if (gameVars[85 + id + 47] == 2)
                    sprites[6].setAnim(id + 34, 16 + gameVars[85 + id + 470], false);
                else if (gameVars[85 + id + 47] == 3)
                    sprites[6].setAnim(id + 34, 25 + gameVars[85 + id + 470], false);
                else if (gameVars[85 + id + 47] == 8)
                    sprites[6].setAnim(id + 34, 46 + gameVars[85 + id + 470], false);
                // Masking off the sign bit keeps the remainder non-negative, so the animation is
                // 22 to 25.
                sprites[7].setAnim(30 + i, 22 + ((random.nextInt() & 0x7fffffff) % 4 + 0), true);
                return;
            }
        }
    }

    // Falling bonuses: collected on contact with the player, dropped once they leave the screen.
    public static final void updateBonuses() {
        for (int i = 0; i < 10; i++) {
            if (gameVars[85 + i + 611 + 0] == 1) {
                // Bonuses use ten slots at 696, with fields 10 apart: active, kind, x, y and
                // speed. gameVars[367], [320] and [414] are entity 0's segment fields. A bonus is
                // caught only in the step where y crosses entity 0's line, and only while x lies
                // between the two ends.
                if (gameVars[85 + i + 611 + 30] < gameVars[367]
                        && gameVars[85 + i + 611 + 30] + gameVars[85 + i + 611 + 40] >= gameVars[367]
                        && gameVars[85 + i + 611 + 20] >= gameVars[320]
                        && gameVars[85 + i + 611 + 20] <= gameVars[414]) {
                    gameVars[85 + i + 611 + 0] = 0;
                    gameVars[62] = 134 + gameVars[85 + i + 611 + 10] - 1;
                    gameVars[63] = 30;
                    playMusic(-1, -2);
                    if (gameVars[85 + i + 611 + 10] == 1) {
                        if (gameVars[20] < 6) {
                            gameVars[20]++;
                        }
                    } else if (gameVars[85 + i + 611 + 10] == 4) {
                        gameVars[79] = 0;
                        sprites[7].setAnim(3, 26, false);
                    } else {
                        gameVars[28] = gameVars[85 + i + 611 + 10];
                        gameVars[77] = 1;
                    }
                } else {
                    gameVars[85 + i + 611 + 30] += gameVars[85 + i + 611 + 40];
                    // A bonus that gets 40 past the line without being caught is freed.
                    if (gameVars[85 + i + 611 + 30] > gameVars[367] + 40) {
                        gameVars[85 + i + 611 + 0] = 0;
                    }
                }
            }
        }
        // Kind 4 arms gameVars[79] at 0. The blast fires once, when the animation ends, and then
        // gameVars[79] goes back to 1.
        if (gameVars[79] == 0 && sprites[7].isAnimDone(3)) {
            gameVars[79] = 1;
            applyBlast(-20);
        }
    }

    public static final void updateMissiles() {
        for (int m = 0; m < 5; m++) {
            if (gameVars[85 + m + 611 + 50 + 15 + 0] == 1) {
                // Same crossing test as for bonuses, with the catch window widened by 23 above
                // entity 0's line.
                if (gameVars[85 + m + 611 + 50 + 15 + 15] < gameVars[367] && (gameVars[
                        85 + m + 611 + 50 + 15 + 15] + gameVars[85 + m + 611 + 50 + 15 + 20]) >=
                        gameVars[367] - 23 && gameVars[85 + m + 611 + 50 + 15 + 10] >=
                        gameVars[320] && gameVars[85 + m + 611 + 50 + 15 + 10] <=
                        gameVars[414]) {
                    gameVars[85 + m + 611 + 50 + 15 + 0] = 0;
                    gameVars[62] = 134;
                    gameVars[63] = 30;
                    --gameVars[20];
                    gameVars[19] = 6;
                    playMusic(-1, -2);
                    sprites[5].setAnim(0, 4, false);
                    if (gameVars[85 + m + 611 + 50 + 15 + 5] == 1)
                        gameVars[72] = 4 + ((random.nextInt() & 0x7fffffff) % (
                                gameVars[32] - 4 + 1));
                } else {
                    gameVars[85 + m + 611 + 50 + 15 + 15] += gameVars[85 + m + 611 + 50 + 15 + 20];
                    if (gameVars[85 + m + 611 + 50 + 15 + 15] > gameVars[367] + 40) {
                        gameVars[85 + m + 611 + 50 + 15 + 0] = 0;
                        if (gameVars[85 + m + 611 + 50 + 15 + 5] == 1)
                            gameVars[72] = 4 + ((random.nextInt() & 0x7fffffff) % (
                                    gameVars[32] - 4 + 1));
                    }
                }
            }
        }
    }

    public static final int allocateEffect() {
        for (int e = 0; e < 5; e++) {
            // Effect slots start at 786 and return ids 15 to 19. The result is 0 when all five are
            // taken.
            if (gameVars[85 + e + 611 + 50 + 15 + 25 + 0] == 0) {
                gameVars[85 + e + 611 + 50 + 15 + 25 + 0] = 1;
                sprites[6].setAnim(e + 15, 2, false);
                return e + 15;
            }
        }
        return 0;
    }

    public static final void spawnSpecialEntity() {
        int index = 0;
        gameVars[43] = gameVars[32];
        spawnEntity(9, -16, 125, -4, 125);
    }

    public static final void resetFormation() {
        int index = 0;
        int c = 0, ci = 0, r = 0;
        for (int i = 0; i < 3; i++) {
            gameVars[85 + i + 611 + 50 + 0] = 0;
            gameVars[85 + i + 611 + 50 + 3] = r;
            ci++;
            // With c fixed at 0, ci reaches 1 on every pass, so slot i gets row i (0, 1, 2). The
            // decrement of c never matters, because only c > 0 is tested.
            if (ci == 1 + ((c > 0) ? 1 : 0)) {
                r++;
                ci = 0;
                c--;
            }
        }
    }

    public static final void updateHistory(boolean add) {
        if (add) {
            // Slots are shifted from the top down so that no entry is overwritten before it is
            // copied. The oldest, slot 2, is dropped, and slot 0 receives gameVars[15..17].
            for (int i = 2; i > 0; i--) {
                gameVars[85 + i + 611 + 50 + 0] = gameVars[85 + i - 1 + 611 + 50 + 0];
                gameVars[85 + i + 611 + 50 + 6] = gameVars[85 + i - 1 + 611 + 50 + 6];
                gameVars[85 + i + 611 + 50 + 9] = gameVars[85 + i - 1 + 611 + 50 + 9];
                gameVars[85 + i + 611 + 50 + 12] = gameVars[85 + i - 1 + 611 + 50 + 12];
            }
            gameVars[746] = 1;
            gameVars[752] = gameVars[15];
            gameVars[755] = gameVars[16];
            gameVars[758] = gameVars[17];
        } else {
            // Removal clears only the highest-numbered active slot and stops there.
            for (int i = 2; i >= 0; i--) {
                if (gameVars[85 + i + 611 + 50 + 0] == 1) {
                    gameVars[85 + i + 611 + 50 + 0] = 0;
                    return;
                }
            }
        }
    }

    // Picks a random living entity as attacker for a while, then pauses for a random time.
    public static final void updateAttacker() {
        if (gameVars[60] <= 0) {
            if (gameVars[58] == 0) {
                long mask = 0L;
                // Entities 0 to 3 and type 9 are never chosen. If no entity qualifies, the timer
                // keeps falling below zero and the search runs again on every call.
                for (int i = 4; i < gameVars[32]; i++) {
                    if (gameVars[85 + i + 0] == 1 && gameVars[85 + i + 47] != 9) {
                        mask |= (long) (1 << i);
                    }
                }
                if (mask > 0L) {
                    gameVars[57] = pickRandomBit(mask);
                    gameVars[58] = 1;
                    // An attack lasts 30 calls. The pause that follows lasts 10 to 100 calls (r %
                    // 91 + 10). The decrement at the end applies in the same call that sets the
                    // timer.
                    gameVars[59] = (random.nextInt() & 0x7fffffff) % 3 + 0;
                    gameVars[60] = 30;
                }
            } else {
                gameVars[58] = 0;
                gameVars[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
            }
        } else if (gameVars[58] == 1 && gameVars[85 + gameVars[57] + 0] != 1) {
            gameVars[58] = 0;
            gameVars[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
        }
        gameVars[60]--;
    }

    public static final void resetBoard() {
        spawnPlayer(gameVars[26] + 8, 150, 0);
        sprites[7].setAnim(2, 6, true);
        gameVars[38] = 1;
        gameVars[37] = 0;
        // gameVars[77] is set when a bonus is collected, so that kind in gameVars[28] survives the
        // reset.
        if (gameVars[77] == 0) {
            gameVars[28] = 0;
            gameVars[18] = 0;
            gameVars[61] = 0;
            sprites[5].setPalette(0);
        }
        resetFormation();
    }

    public static final void destroyEntity(int from) {
        gameVars[40]--;
        // Status 2 keeps the slot out of both the free (0) and living (1) states.
        gameVars[85 + from + 0] = 2;
        gameVars[31]++;
    }

    public static final void updateEntity(int e) {
        int id = e + 34;
        switch (gameVars[85 + e + 47]) {
            case 1:
                gameVars[1] = 0;
                resetBoard();
                gameVars[19] = 0;
                sprites[5].setAnim(0, 0, true);
                break;
            case 2:
            case 3:
            case 8:
                // gameVars[18] values 2 and 3 skip normal damage. Value 2 is used up and restores
                // gameVars[4] from gameVars[49]. Either way, health is set to 0, so the block
                // below destroys the entity.
                if (gameVars[18] != 2 && gameVars[18] != 3) {
                    gameVars[85 + e + 423] = gameVars[85 + e + 141];
                    gameVars[85 + e + 94] -= gameVars[2];
                    int anim1 = 0, anim2 = 0;
                    if (gameVars[85 + e + 47] == 2) {
                        anim1 = 14;
                        anim2 = 15;
                    } else if (gameVars[85 + e + 47] == 3) {
                        anim1 = 23;
                        anim2 = 24;
                    } else if (gameVars[85 + e + 47] == 8) {
                        anim1 = 44;
                        anim2 = 45;
                    }
                    if (gameVars[85 + e + 94] > 0) {
                        sprites[6].setAnim(id, anim1 + gameVars[85 + e + 470], false);
                    } else {
                        sprites[6].setAnim(id, anim2, false);
                        gameVars[85 + e + 517] = allocateEffect();
                    }
                } else {
                    if (gameVars[18] == 2) {
                        gameVars[18] = 0;
                        gameVars[4] = gameVars[49];
                    } else
                        gameVars[61] = 1;
                    gameVars[85 + e + 94] = 0;
                    gameVars[85 + e + 564] = 6;
                    sprites[6].setAnim(id, 0, false);
                }
                if (gameVars[18] != 3) {
                    gameVars[1] = 0;
                    resetBoard();
                    gameVars[19] = 0;
                    sprites[5].setAnim(0, 0, true);
                }
                break;
            case 9:
                // The empty branch leaves the board as it is for these states. Every other state
                // resets it.
                if (gameVars[19] == 5 || gameVars[19] == 6 || gameVars[18] == 3)
                    ; else {
                    gameVars[1] = 0;
                    resetBoard();
                    gameVars[19] = 0;
                    sprites[5].setAnim(0, 0, true);
                }
                break;
        }
        if (gameVars[85 + e + 47] == 3 || gameVars[85 + e + 47] == 2 || gameVars[85 + e + 47]
                == 8) {
            if (gameVars[85 + e + 94] <= 0) {
                gameVars[84] += 50;
                destroyEntity(e);
                if (gameVars[85 + e + 47] == 2) playMusic(8, -2);
                else
                    playMusic(14, -2);
                return;
            } else if (gameVars[85 + e + 470] == 0) {
                playMusic(6, -2);
                gameVars[85 + e + 470] = 1;
            }
        }
    }

    public static final void handleLoadingScreen(int mode) {
        // Each screen handler runs the same four modes: 0 enter, 1 update, 2 paint, 3 leave.
        if (mode == 0) {
            infoShown = false;
            setSoftKeys(-1, -1);
            loadProgress = 0;
            loadPhase = 0;
            phase = 0;
            releaseSlots();
            if (currentLevel2 == 4) initSlot(0, 0, 0, 128, 160);
            if (sprites[33] != null && currentLevel2 != -1) {
                sprites[33].setAnim(0, 0 + currentLevel2, false);
            }
            // gameVars is dropped before System.gc() so that the collector can reclaim it.
            gameVars = null;
            releasePlayer2();
            System.gc();
        }
        if (mode == 1) {
            if (exitRequested) {
                if (processLoadQueue()) flagPendingGc();
                introShown = false;
            } else if (phase == 0) {
                if (loadProgress < 30) {
                    int step = 0;
                    boolean loaded = processLoadQueue();
                    // When difficulty is 0, a finished queue jumps straight to the end. Otherwise,
                    // progress grows by one per update up to 30.
                    if (difficulty == 0 && loaded) loadProgress = 30;
                    else loadProgress++;
                } else {
                    resetStreamState();
                    if (introShown && difficulty != 0) {
                        phase = 1;
                    } else {
                        flagPendingGc();
                    }
                }
            } else if (phase == 1) {
                if ((keyPressed & 0x40020) != 0 || peekNextState() == 55 ||
                        peekNextState() == 2) {
                    flagPendingGc();
                }
            }
        }
        if (mode == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            if (introShown && difficulty != 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                int x = 0;
                String loadStr = strings[87 + currentLevel2];
                if (currentLevel2 == 3) loadStr = loadStr.replace('|', ' ');
                if (sprites[28] != null && currentLevel2 != -1)
                    sprites[28].drawWrappedText(screenGraphics, loadStr, 128 / 2, 34, 126, -
                            1, -1, 3, 0, true);
                if (sprites[33] != null && currentLevel2 != -1) {
                    sprites[33].drawAnim(screenGraphics, 0, 128 / 2, 105, 0, 0, 0);
                    sprites[33].updateAnim(0, animStepFlag);
                }
                if (peekNextState() == 55 || peekNextState() == 2) ; else if (phase == 1) {
                    if ((blinkPhase2 % 10) > 5) {
                        sprites[29].setPalette(1);
                        sprites[29].drawString(screenGraphics, strings[152], 128 / 2,
                                140, 3);
                        sprites[29].setPalette(0);
                    }
                }
                // The bar scales 0 to 30 onto 128 pixels, so loadProgress 15 gives 64 pixels and
                // "50%".
                applyClip(screenGraphics, 0, 146, ((128 * loadProgress / 30)) + 1,
                        20 - 11);

                sprites[32].drawFrame(screenGraphics, 19, 0, 149, 0, 0, 0);
                sprites[32].drawFrame(screenGraphics, 19, 0, 152, 2, 0, 0);

                applyClip(screenGraphics, 0, 0, 128, 160);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawLine(0, 160 - 10, (128 * loadProgress / 30), (160 -
                        10));
                sprites[28].drawString(screenGraphics, "" + (((100 * loadProgress)) / 30) + "%", 128 /
                        2, 160 - 10, 3);
            }
            // introShown turns true only after the first paint, so the first frame is plain black.
            introShown = true;
        }
        if (mode == 3) {
            System.gc();
            pressedKeys = 0;
            eventCountC = 0;
            keyPressed = 0;
            eventCountB = 0;
        }
    }

    public static final void handleTitleScreen(int mode) {
        if (mode == 0) {
            gameVars = new int[1];
            sprites[46].setAnim(0, 0, false);
            sprites[47].setAnim(1, 1, true);
            gameVars[0] = 0;
        }
        if (mode == 1) {
            // gameVars[0] holds the fill colour. It switches to white once the first animation
            // finishes or reaches frame 1.
            if (sprites[46].isAnimDone(0) || (sprites[46].getFrame(0) == 1)) {
                gameVars[0] = 0xFFFFFF;
                sprites[46].setAnim(0, 1, true);
                int frame;
                if ((frame = (sprites[47].getFrame(1))) == 1) {
                    sprites[47].setAnim(1, 0, false);
                }
                if (sprites[47].isAnimDone(1) && (frame == 0)) {
                    Device.init(GloftCCAF.instance);
                    difficulty = 1;
                    confirmPending = false;
                    savedLevel = levelIndex;
                    pushState(0);
                    pushState(55);
                    pushState(2);
                    flagPendingGc();
                }
            }
        }
        if (mode == 2) {
            screenGraphics.setColor(gameVars[0]);
            screenGraphics.fillRect(0, 0, 128, 160);
            sprites[46].drawAnim(screenGraphics, 0, 128 / 2, 160 / 2, 0, 0, 0);
            sprites[46].updateAnim(0, animStepFlag);
            sprites[47].drawAnim(screenGraphics, 1, 128 / 2, 160 / 2, 0, 0, 0);
            sprites[47].updateAnim(1, animStepFlag);
        }
        if (mode == 3) {
            gameVars = null;
            loadTexts();
            loadSaveData();
        }
    }

    public static int[] eautos_frms = {
            162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174,
            175, 177, 176, 178, 179, 180, 181, 182, 183, 184, 185
    };
    public static int[] eauto2_frms = {
            257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270,
            271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281
    };
    public static int[] misc_frms = {
            282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294,
            295, 296, 297, 298, 299, 300
    };

    public static final void handleMenuScreen(int mode) {
        if (mode == 0) {
            gameVars = new int[3];
            buildMenuItems();
            setSoftKeys(0, -1);
            forceRedraw = true;
            if (initialized) {
                if (!infoShown) {
                    if (currentSound != 0)
                        playMusic(0, 0);
                } else infoShown = false;
                gameVars[0] = 1;
            } else {
                playMusic(0, 0);
                gameVars[0] = 0;
                initialized = true;
            }
        }
        if (mode == 1) {
            // Key combination that toggles unlocking of all levels.
            if (((keyPressed & 0x00000004) != 0 && comboStep == 0)
                    || ((keyPressed & 0x00000001) != 0 && comboStep == 1)
                    || ((keyPressed & 0x00000001) != 0 && comboStep == 2)
                    || ((keyPressed & 0x00000100) != 0 && comboStep == 3)) {
                comboStep++;
                if (comboStep == 3) {
                    hasPendingInput = !hasPendingInput;
                    for (int i = 0; i < 10; i++) {
                        // Only switching on writes unlock marks. Switching off leaves packedData2
                        // unchanged.
                        if (hasPendingInput) {
                            packedData2[45 + i] = 2;
                        }
                    }
                    pushState(2);
                    flagPendingGc();
                    comboStep = 0;
                }
            } else if ((keyPressed & ~0) != 0) {
                comboStep = 0;
            }
            // gameVars[0] is 0 for the first "press a key" view and 1 for the item list on later
            // visits.
            switch (gameVars[0]) {
                case 0:
                    if (((keyPressed & 0x00040000) != 0) || ((keyPressed &
                            0x00000020) != 0)) {
                        pushState(2);
                        flagPendingGc();
                    }
                    break;
                case 1:
                    if ((pollAction()) == (2)) {
                        pushState(itemIds[cursorIndex]);
                        if (itemIds[cursorIndex] == 53) {
                            debugLevel = 0;
                            nextStage = currentState();
                        }
                        flagPendingGc();
                    }
                    break;
            }
        }
        if (mode == 2) {
            if (gameVars[0] == 1) {
                drawMenu(screenGraphics, 0);
                drawTitle(screenGraphics, strings[29]);
                drawSoftKeys(screenGraphics, true);
            } else if (gameVars[0] == 0) {
                drawBackground(screenGraphics);
                // The prompt is visible for values 6 to 9 of every 10 steps of blinkPhase2.
                if ((blinkPhase2 % 10) > 5) {
                    sprites[29].drawString(screenGraphics, strings[152], 128 / 2, 135,
                            17);
                }
            }
        }
        if (mode == 3) {
            if (gameVars[0] == 0) {
                sprites[44] = null;
            }
            gameVars = null;
            clearItems();
        }
    }

    public static final void buildMenuItems() {
        initMenu(5, 1, 0);
        addItemWithType(strings[6], 70, 3);
        addItemWithType(strings[7], 62, 0);
        if (Device.extraModeEnabled) {
            addItemWithType(strings[9], 53, 4);
        }
        addItemWithType(strings[10], 57, 0);
        addItemWithType(strings[11], 50, 0);
        addItemWithType(strings[12], 54, 0);
        addItemWithType(strings[13], 56, 0);
    }

    public static final void handleOptionsScreen(int mode) {
        if (mode == 0) {
            infoShown = true;
            drawLevelFlags();
            gameMode = 3;
        }

        if (mode == 1) {
            for (int i = 0; i < 10; i++) {
                if ((tickCount & (1 << i)) != 0) {
                    // Level state 2 means newly unlocked and still animating, and 1 means
                    // playable. When the unlock animation ends, the level becomes 1 and is saved.
                    if (packedData2[45 + i] == 2) {
                        if (sprites[42].isAnimDone(360 + i)) {
                            packedData2[45 + i] = 1;
                            saveRecordStore();
                            itemTypes[countSetBits(i)] = 0;
                        }
                    }
                }
            }
            switch (pollAction()) {
                case 2:
                    // Only a level in state 1 can be selected or show the confirm soft key.
                    if (packedData2[45 + getBitIndex(cursorIndex)]
                            == 1) {
                        selectLevel(cursorIndex);
                    }
                    break;
                case 3:
                    pushState(2);
                    flagPendingGc();
                    break;
            }
            if (packedData2[45 + getBitIndex(cursorIndex)] == 1) {
                setSoftKeys(0, 1);
            } else setSoftKeys(-1, 1);
        }
        if (mode == 2) {
            drawMenu(screenGraphics, 1);
            drawTitle(screenGraphics, strings[7]);
            sprites[28].setPalette(1);
            int bitIndex = getBitIndex(cursorIndex);
            // Four big-endian bytes per entry.
            sprites[28].drawString(screenGraphics, (strings[154] + " : " +
                    (packedData2[bitIndex * 4] << 24 & 0xFF000000
                            | packedData2[bitIndex * 4 + 1] << 16 & 0x00FF0000
                            | packedData2[bitIndex * 4 + 2] << 8 & 0x0000FF00
                            | packedData2[bitIndex * 4 + 3] & 0x000000FF)), 30, 17, 20);
            if (packedData2[45 + bitIndex] == 1) {
                sprites[28].measureString((strings[301 + bitIndex]).toUpperCase(
                ));
                int textWidth = Sprite.textWidth;
                // The name scrolls left one pixel per paint. It wraps back to x = 128 once it is
                // fully off the left edge, so a width of 40 runs from 128 down to -40.
                if (repeatCooldown > 0 - textWidth) repeatCooldown--;
                else repeatCooldown = 128;
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 135, (128), 12);
                applyClip(screenGraphics, 0, 0, 128, 160);
                sprites[28].drawString(screenGraphics, (strings[301 + bitIndex]).toUpperCase(
                ), repeatCooldown, 135, 20);
            }
            sprites[28].setPalette(0);
            drawSoftKeys(screenGraphics, true);
        }
        if (mode == 3) {
            clearItems();
        }
    }
}
