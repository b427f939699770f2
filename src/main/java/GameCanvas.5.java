import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    /**
     * Ids are not strictly ascending (177 comes before 176), so a position in this array cannot be
     * computed as id minus a base.
     */
    public static int[] firstTextIds = new int[]{162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179, 180, 181, 182, 183, 184, 185};
    public static int[] secondTextIds = new int[]{211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231};
    public static int[] thirdTextIds = new int[]{257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281};
    public static int[] fourthTextIds = new int[]{282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300};
    static int quadCross;
    static int leftRightPause;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static Image labelImage;
    public static Graphics labelGraphics;
    public static byte[] enTstTemp;
    public static int[] colors;
    public static int[] indexTable;
    public static int[] keys;
    public static int phase;
    public static int phaseTimer;
    public static int swimPos;
    public static int slamY;
    public static boolean firePhase;
    public static int auxValue;
    public static int auxIndex;
    public static int auxCount;
    public static boolean auxFlag;
    public static boolean auxToggle;
    public static int currentLevel;
    public static int auxState;
    public static int playerState;
    public static int playerOffsetX;
    public static int maxSpeedX;
    public static int maxSpeedY;
    public static int baseSpeedX;
    public static boolean attackStarted;
    public static boolean attackDone;
    public static int targetTimer;
    public static int targetIndex;
    public static Sprite[] sprites;
    public static byte[][] binDataTemp;
    public static String[] res;
    public static int[][] spawnTable;
    public static int gameMode;
    public static int gameLevel;
    public static boolean gameOverConfirm;
    public static boolean gameOverCancel;
    public static byte levelIndex;
    public static int gameState;
    public static int stateCounter;
    public static String[] resultLines;
    public static int[] scores;
    public static boolean advanceFrames;
    public static Graphics screenGraphics;
    public static int tickCount;
    public static int frameCounter;
    public static boolean drawWhilePaused;
    public static int[] gameVars;

    public static final void updateAnimations() {
        int anim = sprites[1].getAttribute(6);
        if (sprites[1].isDirty(6)) {
            if (gameVars[22] == 1) {
                anim = 5;
                sprites[1].setAttribute(6, 5, false);
            } else {
                // Masking off the sign bit keeps the remainder non-negative, so the result is
                // always 0, 1 or 2.
                anim = (random.nextInt() & Integer.MAX_VALUE) % 3;
                sprites[1].setAttribute(6, anim, false);
            }
        }
        if (gameVars[22] == 1) {
            if (gameVars[3] >= 4 && anim != 6) {
                sprites[1].setAttribute(6, 6, false);
            } else if (hasFlag(2) && anim != 4) {
                clearFlag(4);
                sprites[1].setAttribute(6, 4, false);
            }
        } else if (gameVars[3] >= 4 && anim != 3) {
            sprites[1].setAttribute(6, 3, false);
        } else if (hasFlag(2) && anim != 4) {
            sprites[1].setAttribute(6, 4, false);
        }
        int current = sprites[gameVars[44]].getAttribute(100);
        int spriteIndex;
        int idleMain;
        int idleSub;
        int busyMain;
        int busySub;
        int keyMain;
        int keySub;
        if (gameVars[22] == 1) {
            spriteIndex = 4;
            idleMain = 0;
            idleSub = 0;
            busyMain = 6;
            busySub = 6;
            keyMain = 3;
            keySub = 3;
        } else if (gameVars[36] <= 50) {
            spriteIndex = 2;
            idleMain = 0;
            idleSub = 1;
            busyMain = 2;
            busySub = 3;
            keyMain = 4;
            keySub = 5;
        } else {
            spriteIndex = 2;
            idleMain = 6;
            idleSub = 7;
            busyMain = 8;
            busySub = 9;
            keyMain = 10;
            keySub = 11;
        }
        // A busy or key animation falls back to idle once isDirty reports the attribute. Idle
        // frame 0 also clears flag 4.
        if ((current == busyMain || current == keyMain) && sprites[gameVars[44]].isDirty(100)) {
            current = idleMain;
            if (idleMain == 0) {
                clearFlag(4);
            }
            sprites[gameVars[44]].setAttribute(100, idleMain, true);
            sprites[gameVars[44]].setAttribute(101, idleSub, true);
        }
        // Switching the active sprite only resets it to idle and returns. Busy and key handling
        // wait until the next call.
        if (gameVars[44] != spriteIndex) {
            gameVars[44] = spriteIndex;
            sprites[gameVars[44]].setAttribute(100, idleMain, true);
            sprites[gameVars[44]].setAttribute(101, idleSub, true);
            return;
        }
        // Busy (gameVars[3] >= 4) takes priority over the key animation. busyMain is 6 only when
        // gameVars[22] == 1, so flag 4 is set only in that mode.
        if (gameVars[3] >= 4 && current != busyMain) {
            if (busyMain == 6) {
                setFlag(4);
            }
            sprites[gameVars[44]].setAttribute(100, busyMain, false);
            sprites[gameVars[44]].setAttribute(101, busySub, false);
            return;
        }
        if (hasFlag(2) && current != keyMain) {
            clearFlag(2);
            sprites[gameVars[44]].setAttribute(100, keyMain, false);
            sprites[gameVars[44]].setAttribute(101, keySub, false);
        }
    }

    public static final void checkGameOver() {
        // The higher threshold gameVars[15] is checked first, so a score that passes both sets 2,
        // not 1.
        if (gameVars[1] >= gameVars[15]) {
            gameVars[6] = 2;
        } else if (gameVars[1] >= gameVars[14]) {
            gameVars[6] = 1;
        }
        if (gameVars[36] <= 0) {
            gameVars[0] = 2;
            scores[gameLevel] = 0;
            endLevel(false);
        }
    }

    public static final void addScore(int score) {
        int i = 0;
        // Counts how many leading characters of the first five stay the same when the score
        // changes, and stores that in gameVars[25]. If the padded forms are "00480" and "00510",
        // the first two match and gameVars[25] becomes 2; an unchanged score gives 5.
        String tempStr1 = padZero(gameVars[1], 5);
        gameVars[1] = gameVars[1] + score;
        String tempStr2 = padZero(gameVars[1], 5);
        while (i < 5) {
            if (tempStr1.charAt(i) != tempStr2.charAt(i)) {
                break;
            }
            i++;
        }
        gameVars[25] = i;
    }

    public static final void endRound(boolean win) {
        if (win) {
            gameVars[58] = 0;
            clearFlag(2);
            gameVars[2] = gameVars[2] + 1;
            resetGauge();
            gameVars[36] = gameVars[36] + gameVars[45];
            // Both meters are clamped at 100 on a win. The loss branch lowers gameVars[36] without
            // a floor, and checkGameOver handles values of zero or below.
            if (gameVars[36] >= 100) {
                gameVars[36] = 100;
            }
            if (gameVars[22] != 1) {
                gameVars[4] = gameVars[4] + gameVars[17];
            }
            if (gameVars[4] >= 100) {
                gameVars[4] = 100;
            }
            sprites[0].setAttribute(11, 16, false);
            // gameVars[2] was just incremented, so a checkpoint is reached on the 4th and 8th
            // consecutive win.
            if (isCheckpoint(gameVars[2])) {
                gameVars[7] = 8;
            }
            phase = 1;
            phaseTimer = 5;
            gameVars[57] = (random.nextInt() & Integer.MAX_VALUE) % 3 + 111;
            gameVars[23] = gameVars[39] - 20;
            gameVars[56] = 100;
            return;
        }
        gameVars[58] = gameVars[58] + 1;
        // Cycles 0, 1, 2, 0 on each loss.
        gameVars[55] = (gameVars[55] + 1) % 3;
        tryTriggerEffect(121);
        if (gameVars[58] == 5) {
            playMusic(-1, -2);
        } else if (gameVars[55] == 0) {
            playMusic(-1, -2);
        } else {
            playMusic(-1, -2);
        }
        setFlag(2);
        clearFlag(4);
        // Any loss resets the win streak that isCheckpoint and getStepSize read.
        gameVars[2] = 0;
        if (gameVars[22] != 1) {
            gameVars[36] = gameVars[36] - gameVars[18];
        }
        sprites[0].setAttribute(11, 17, false);
        phase = 2;
        phaseTimer = 5;
        gameVars[57] = 114;
        gameVars[23] = gameVars[39] - 20;
        gameVars[56] = 0;
    }

    // Entity slots: 12 records of 8 ints each, starting at gameVars[68]
    public static final void spawnEntity() {
        if (gameVars[43] >= gameVars[34] && gameVars[29] <= gameVars[32] - 2) {
            gameVars[29]++;
            int i = 0;
            // Entity slot layout: +0 state (0 = free), +1 and +2 direction, +3 head offset (starts
            // at 72), +5 tail offset, +6 index into indexTable or -1 for no tail, +7 palette 0 to
            // 4. If all 12 slots are busy, nothing spawns but gameVars[29] has already advanced.
            while (i < 12) {
                if (gameVars[(i * 8) + 68] != 0) {
                    i++;
                    continue;
                }
                gameVars[(i * 8) + 68] = 1;
                // Each spawnTable row holds triples: slot 0 is compared against gameVars[43]
                // before spawning, slot 1 is the direction (0 to 3) and slot 2 is the distance.
                // gameVars[29] is incremented before it is read, so the first spawn uses triple 1.
                gameVars[((i * 8) + 68) + 1] = spawnTable[levelIndex + 0][(gameVars[29] * 3) + 1];
                gameVars[((i * 8) + 68) + 3] = 72;
                gameVars[((i * 8) + 68) + 2] = spawnTable[levelIndex + 0][(gameVars[29] * 3) + 1];
                gameVars[((i * 8) + 68) + 7] = (random.nextInt() & Integer.MAX_VALUE) % 5 + 0;
                int distance = spawnTable[levelIndex + 0][(gameVars[29] * 3) + 2];
                if (distance > 63) {
                    // Integer division: distance 180 with gameVars[10] = 3 puts the tail at 72 + 3
                    // * 2 = 78. Distances 64 to 89 give distance / 90 = 0, so the tail equals the
                    // head.
                    gameVars[((i * 8) + 68) + 5] = gameVars[((i * 8) + 68) + 3] + (gameVars[10] * (distance / 90));
                    gameVars[((i * 8) + 68) + 6] = indexTable[gameVars[((i * 8) + 68) + 1]];
                } else {
                    gameVars[((i * 8) + 68) + 6] = -1;
                }
                sprites[0].setAttribute(12 + i, (gameVars[22] == 1 ? 5 : 0) + gameVars[((i * 8) + 68) + 7], true);
                break;
            }
            if (gameVars[29] < gameVars[32] - 1) {
                gameVars[34] = spawnTable[levelIndex + 0][(gameVars[29] + 1) * 3] + (gameVars[29] * 0);
                return;
            }
            if (gameVars[((i * 8) + 68) + 6] == -1) {
                // After the last entry, gameVars[40] is 12 plus the ticks needed to cover the
                // offset. For example, 72 / 4 = 18 gives 30. gameVars[10] must not be zero here.
                gameVars[40] = 12 + (72 / gameVars[10]);
                return;
            }
            gameVars[40] = 12 + (gameVars[((i * 8) + 68) + 5] / gameVars[10]);
        }
    }

    public static final boolean isInRange(int index) {
        int distance = gameVars[((index * 8) + 68) + 3];
        // Inclusive window: offsets from -12 to 12 count as in range.
        if (distance > 12 || distance < -12) {
            return false;
        }
        return true;
    }

    public static final boolean isPassed(int index, boolean isEn) {
        if (gameVars[((index * 8) + 68) + 3] < -12) {
            return true;
        }
        return false;
    }

    public static final int nonZeroOrOne(int state) {
        if (state == 0) {
            return 1;
        }
        return state;
    }

    public static final int getStepSize(int level) {
        if (level > 8) {
            level = 8;
        }
        // Level is capped at 8, so the step is 0 for levels 0 to 3, 2 for 4 to 7 and 4 for 8 and
        // above. The step doubles when gameVars[22] == 1.
        return ((level / 4) * 2) * (gameVars[22] == 1 ? 2 : 1);
    }

    public static final boolean isCheckpoint(int level) {
        if (level > 8) {
            return false;
        }
        // True for 0, 4 and 8. Anything above 8 is false.
        if (level % 4 == 0) {
            return true;
        }
        return false;
    }

    public static final void drawEntities(Graphics graphics) {
        // These are declared outside the loop. They are only read when isLink is true, and every
        // direction from 0 to 3 sets them in that case.
        int x = 0;
        int width = 0;
        int height = 0;
        for (int i = 0; i < 12; i++) {
            if (gameVars[(i * 8) + 68] != 0) {
                int x2 = 64;
                int y2 = gameVars[39];
                int y = y2;
                boolean isLink = gameVars[((i * 8) + 68) + 6] != -1;
                // Direction 0 moves right of centre x = 64, 1 moves left, 2 moves down from
                // gameVars[39] and 3 moves up. Links in directions 2 and 3 use a fixed 24-pixel
                // column at x = 52.
                if (gameVars[((i * 8) + 68) + 1] == 0) {
                    x2 = 64 + gameVars[((i * 8) + 68) + 3];
                    if (isLink) {
                        int endX = 64 + gameVars[((i * 8) + 68) + 5];
                        x = x2;
                        width = endX - x2;
                        height = 23;
                    }
                } else if (gameVars[((i * 8) + 68) + 1] == 1) {
                    x2 = 64 - gameVars[((i * 8) + 68) + 3];
                    if (isLink) {
                        int endX = 64 - gameVars[((i * 8) + 68) + 5];
                        x = endX;
                        width = x2 - endX;
                        height = 23;
                    }
                } else if (gameVars[((i * 8) + 68) + 1] == 2) {
                    y += gameVars[((i * 8) + 68) + 3];
                    if (isLink) {
                        int endY = y2 + gameVars[((i * 8) + 68) + 5];
                        x = 52;
                        width = 24;
                        height = endY - y;
                    }
                } else if (gameVars[((i * 8) + 68) + 1] == 3) {
                    y -= gameVars[((i * 8) + 68) + 3];
                    if (isLink) {
                        int endY = y2 - gameVars[((i * 8) + 68) + 5];
                        x = 52;
                        width = 24;
                        height = y - endY;
                    }
                }
                if (isLink) {
                    if (gameVars[22] == 1 && tickCount % 2 == 0) {
                        screenGraphics.setColor(16777215);
                    } else if (gameVars[22] == 1) {
                        screenGraphics.setColor(1708900);
                    } else if (gameVars[(i * 8) + 68] == 3 && tickCount % 2 == 0) {
                        // Flashes every other tick while the slot state is 3, reading
                        // colors[5..9]. colors therefore needs at least 10 entries.
                        screenGraphics.setColor(colors[5 + gameVars[((i * 8) + 68) + 7]]);
                    } else {
                        screenGraphics.setColor(colors[gameVars[((i * 8) + 68) + 7]]);
                    }
                    if (x < 128) {
                        int i2;
                        if (gameVars[((i * 8) + 68) + 1] == 1) {
                            // One segment frame every 10 pixels: a width of 25 draws segments at
                            // 0, 10 and 20.
                            for (i2 = 0; i2 < width; i2 += 10) {
                                sprites[0].drawFrame(screenGraphics, 31, x2 - i2, y, 0, 0, 0);
                            }
                        } else if (gameVars[((i * 8) + 68) + 1] == 0) {
                            for (i2 = 0; i2 < width; i2 += 10) {
                                sprites[0].drawFrame(screenGraphics, 25, x2 + i2, y, 0, 0, 0);
                            }
                        } else if (gameVars[((i * 8) + 68) + 1] == 2) {
                            for (i2 = 0; i2 < height; i2 += 10) {
                                sprites[0].drawFrame(screenGraphics, 13, x2, y + i2, 0, 0, 0);
                            }
                        } else if (gameVars[((i * 8) + 68) + 1] == 3) {
                            for (i2 = 0; i2 < height; i2 += 10) {
                                sprites[0].drawFrame(screenGraphics, 19, x2, y - i2, 0, 0, 0);
                            }
                        }
                    }
                }
                sprites[0].setPalette(gameVars[((i * 8) + 68) + 7]);
                sprites[0].paintFrame(screenGraphics, 12 + i, x2, y, 0, 0, 0);
                sprites[0].animate(12 + i, advanceFrames);
            }
        }
    }

    public static final boolean tryTriggerEffect(int eft) {
        // A new effect can start only while gameVars[53] is negative. Setting it to 15 below
        // blocks further triggers.
        if (gameVars[53] >= 0) {
            return false;
        }
        // Values 0 to 100 are drawn, and 30 of the 101 pass, about a 30% chance.
        if ((random.nextInt() & Integer.MAX_VALUE) % 101 < 30) {
            int bottom;
            int cnt;
            if (eft == 117) {
                // Effects 117 and 121 pick one of four variants, and others pick one of two. For
                // example, tickCount 6 with 121 gives 123 at position (86, 135).
                cnt = tickCount % 4;
            } else if (eft == 121) {
                cnt = tickCount % 4;
            } else {
                cnt = tickCount % 2;
            }
            if (tickCount % 2 != 0) {
                bottom = 1;
            } else {
                bottom = 0;
            }
            gameVars[52] = eft + cnt;
            gameVars[50] = bottom != 0 ? 28 : 86;
            gameVars[51] = bottom != 0 ? 129 : 135;
            gameVars[53] = 15;
            return true;
        }
        return false;
    }

    // state: 0 init, 1 update, 2 paint, 8 interrupt, 3 release
    public static final void handleState2(int state) {
        if (state == 0) {
            frameCounter = 0;
            // A fresh array zeroes every counter and slot on each init.
            gameVars = new int[518];
            currentLevel = 1;
            startTimer();
            sprites[36].setAttribute(60, 1, true);
            gameVars[31] = 160;
            gameVars[30] = 0;
            // Ends at -14. Every playfield y adds gameVars[30], so drawing is shifted up 14
            // pixels.
            gameVars[30] -= 14;
            if (bufferImage == null) {
                // The 160x160 buffer and the label are created once and reused across inits. State
                // 3 nulls them, so the next init recreates them.
                bufferImage = Image.createImage(gameVars[31], gameVars[31]);
                bufferGraphics = bufferImage.getGraphics();
            }
            if (labelImage == null) {
                labelImage = Image.createImage(80, 15);
                labelGraphics = labelImage.getGraphics();
                labelGraphics.setColor(0);
                labelGraphics.fillRect(0, 0, 80, 15);
                sprites[29].drawText(labelGraphics, new StringBuffer().append("~1").append(res[147]).toString(), 40, 7, 80, -1, -1, 3, 0, true);
            }
            // Each level has an 11-byte record. Masking with 0xff reads the byte as 0 to 255, and
            // multiplying before dividing scales 240 to 128 without losing precision. For example,
            // 120 becomes 64.
            gameVars[35] = (binDataTemp[2][0 + 11 * levelIndex] & 0xff) * 128 / 240;
            gameVars[65] = gameVars[35];
            gameVars[66] = gameVars[35] << 1;
            initStage();
            gameVars[7] = 3;
            gameVars[5] = 0;
            gameVars[26] = ((binDataTemp[2][1 + 11 * levelIndex] & 0xff) << 8) * 128 / 240;
            gameVars[27] = (binDataTemp[2][2 + 11 * levelIndex] & 0xff) << 8;
            gameVars[3] = 1;
            // Maximum speeds are twice the level's base speed.
            maxSpeedX = gameVars[26] << 1;
            maxSpeedY = gameVars[27] << 1;
            baseSpeedX = gameVars[26];
            sprites[10].setAttribute(5, 27, true);
            sprites[11].setAttribute(3, 2, true);
            gameVars[2] = 0;
            gameVars[1] = 0;
            gameVars[23] = 0;
            playMusic(16, -1);
            gameVars[50] = binDataTemp[2][9 + 11 * levelIndex] & 0xff;
            gameVars[64] = -1;
            resetStats();
            gameVars[63] = binDataTemp[2][10 + 11 * levelIndex] & 0xff;
            playerState = 6;
            playerOffsetX = 0;
            targetTimer = 0;
            targetIndex = 0;
            stateCounter = 0;
            gameState = 7;
        }
        if (state == 1) {
            stopTimer();
            if (gameState != 17) {
                if (gameVars[23] == 0) {
                    processInput();
                    if (playerState == 4) {
                        // Returning here also skips the previous-position copy and updateEffects
                        // for this tick.
                        return;
                    }
                    updatePlayer();
                    if ((gameState == 9 || gameState == 8) && gameVars[6] != 16) {
                        gameVars[20] = -1;
                        gameVars[21] = -1;
                        attackStarted = false;
                        attackDone = false;
                        int targetCount = 0;
                        for (int i = 0; i < gameVars[25]; i++) {
                            // Actor fields are parallel 50-entry runs from gameVars[68]: +0 state,
                            // +50 type, +100, +200 x, +250 y, +350 layer. Only the targetIndex-th
                            // actor of type 16 gets updateAttack.
                            if (gameVars[68 + i + 50] == 16) {
                                if (targetCount == targetIndex) {
                                    updateAttack(i);
                                }
                                targetCount++;
                            }
                            if (gameVars[68 + i + 0] == 0) {
                                // A dormant actor wakes once it is within 25 pixels of the right
                                // edge of the 160-wide view.
                                if (gameVars[4] + gameVars[31] >= gameVars[68 + i + 200] - 25) {
                                    gameVars[68 + i + 0] = 1;
                                }
                            } else if (gameVars[68 + i + 0] == 1) {
                                updateActor(i);
                                if (gameVars[68 + i + 0] == 1 && gameVars[68 + i + 200] - gameVars[12] >= 0) {
                                    // gameVars[20] and gameVars[21] track the nearest actor at or
                                    // ahead of gameVars[12], excluding types 13 and 14.
                                    if (gameVars[20] == -1) {
                                        for (int next = i; next < gameVars[25]; next++) {
                                            if (gameVars[68 + next + 50] != 13 && gameVars[68 + next + 50] != 14) {
                                                gameVars[20] = next;
                                                gameVars[21] = gameVars[68 + next + 200] - gameVars[12];
                                                break;
                                            }
                                        }
                                    } else if (gameVars[68 + i + 200] - gameVars[12] < gameVars[21] && gameVars[68 + i + 50] != 13
                                            && gameVars[68 + i + 50] != 14) {
                                        gameVars[20] = i;
                                        gameVars[21] = gameVars[68 + i + 200] - gameVars[12];
                                    }
                                }
                            }
                            // An actor finishes once it is 25 pixels behind the view and its +100
                            // field is zero or below. gameVars[24] counts finished actors.
                            if ((gameVars[68 + i + 0] == 1 || gameVars[68 + i + 0] == 2) && gameVars[68 + i + 200] <= gameVars[4] - 25
                                    && gameVars[68 + i + 100] <= 0) {
                                gameVars[68 + i + 0] = 3;
                                gameVars[24]++;
                            }
                        }
                        // The level ends only when every actor has finished and gameVars[6] == 1.
                        // In mode 3 it adds a bonus of gameVars[7] * 100, so 3 gives 300.
                        if (gameVars[23] == 0 && gameVars[24] >= gameVars[25] && gameVars[6] == 1) {
                            gameVars[23] = 1;
                            if (gameMode == 3) {
                                scores[gameLevel] += gameVars[7] * 100;
                                resultLines = new String[4];
                                resultLines[0] = new StringBuffer().append(res[115]).append("  ").append(gameVars[7]).append(" X 100")
                                        .toString();
                                resultLines[1] = "------------------";
                                resultLines[2] = new StringBuffer().append(res[156]).append(":  ").append(gameVars[7] * 100).toString();
                                resultLines[3] = new StringBuffer().append(res[158]).append(":  ").append(scores[gameLevel]).toString();
                            }
                            endLevel(true);
                            gameVars[3] = 1;
                            gameVars[5] = 0;
                        }
                    }
                    if (gameVars[3] == 0) {
                        // Mode 0 ties the view to gameVars[12] minus gameVars[16]. Mode 1 scrolls
                        // by the 8.8 speed gameVars[5].
                        gameVars[4] = gameVars[12] - gameVars[16];
                    } else if (gameVars[3] == 1) {
                        gameVars[4] += gameVars[5] >> 8;
                    }
                } else if (gameVars[7] > 0) {
                    updateResult(gameVars[14] + gameVars[8], gameVars[15] + gameVars[9]);
                }
                // Copied after all updates, so the next tick sees this tick's final position.
                gameVars[10] = gameVars[12];
                gameVars[11] = gameVars[13];
                if (gameVars[29] != 0) {
                    // Any nonzero value alternates sign every update, for example 3, -3, 3.
                    gameVars[29] = -gameVars[29];
                }
            }
            updateEffects();
        }
        if (state == 2) {
            if (gameState != 17 || drawWhilePaused) {
                setClip(screenGraphics, 0, 0, 128, 156);
                drawBackground(bufferGraphics, gameVars[4], 128);
                drawSprites(bufferGraphics, gameVars[4], false);
                drawEffects(bufferGraphics);
                // When sprites[10] attribute 4 is 127 or 128, the companion is drawn first so it
                // sits behind the player.
                if (sprites[10].getAttribute(4) != 128 && sprites[10].getAttribute(4) != 127) {
                    sprites[9].paintFrame(bufferGraphics, 0, gameVars[12] - gameVars[4] + playerOffsetX, gameVars[13] + gameVars[30], 0, 0, 0);
                    sprites[9].animate(0, advanceFrames);
                    drawCompanion();
                } else {
                    drawCompanion();
                    sprites[9].paintFrame(bufferGraphics, 0, gameVars[12] - gameVars[4] + playerOffsetX, gameVars[13] + gameVars[30], 0, 0, 0);
                    sprites[9].animate(0, advanceFrames);
                }
                if (gameVars[6] == 5 && gameState == 9) {
                    bufferGraphics.setColor(16711680);
                    // 22 * value / 100: 50 gives an 11-pixel bar that grows up from the bottom of
                    // a 22-pixel span.
                    int barHeight = 22 * gameVars[22] / 100;
                    bufferGraphics.fillRect(gameVars[12] - gameVars[4] - 12, gameVars[13] - 23 + 22 - barHeight + gameVars[30], 3, barHeight);
                }
                // Actors with layer 1 are painted here, after the player. Layer 0 is painted in
                // drawSprites, before the player.
                for (int i = 0; i < 50; i++) {
                    if ((gameVars[68 + i + 0] == 1 || gameVars[68 + i + 0] == 2 || gameVars[68 + i + 0] == 4) && gameVars[68 + i + 350] == 1) {
                        sprites[10].paintFrame(bufferGraphics, 6 + i, gameVars[68 + i + 200] - gameVars[4], gameVars[68 + i + 250] + gameVars[30], 0, 0, 0);
                        sprites[10].animate(6 + i, advanceFrames);
                    }
                }
                drawBuffer(screenGraphics);
                if (gameVars[6] == 9 && gameVars[22] == 0) {
                    screenGraphics.setColor(0);
                    if (gameVars[1] != 2 && gameVars[1] != 0) {
                        screenGraphics.fillRect(57, 0, 15, 160);
                        if (gameVars[1] == 3) {
                            // The drawRegion transforms follow the MIDP Sprite constants: 5
                            // rotates 90, 6 rotates 270 and 3 rotates 180 degrees. A rotated 80x15
                            // label fits the 15-pixel column.
                            screenGraphics.drawRegion(labelImage, 0, 0, 80, 15, 5, 57, 40, 0);
                        } else {
                            screenGraphics.drawRegion(labelImage, 0, 0, 80, 15, 6, 57, 40, 0);
                        }
                    } else {
                        screenGraphics.fillRect(0, 73, 128, 15);
                        if (gameVars[1] == 2) {
                            screenGraphics.drawRegion(labelImage, 0, 0, 80, 15, 3, 24, 73, 0);
                        } else {
                            screenGraphics.drawRegion(labelImage, 0, 0, 80, 15, 0, 24, 73, 0);
                        }
                    }
                }
                drawNumber(screenGraphics, 3, gameVars[7], "", 12);
                // The playfield was clipped to 156 rows. Restoring the full 160 lets the health
                // bar and HUD draw below it.
                restoreClip(screenGraphics, 0, 0, 128, 160);
                drawHealthBar(screenGraphics);
                if (gameVars[6] == 9 && gameVars[22] == 1) {
                    sprites[11].paintFrame(screenGraphics, 3, 0, 0, 0, 0, 0);
                    sprites[11].animate(3, advanceFrames);
                }
                drawHud(screenGraphics);
            }
            drawMenus(screenGraphics);
        }
        if (state == 8) {
            // An interrupt confirms while gameVars[7] is above zero, and cancels otherwise.
            if (gameVars[7] > 0) {
                gameOverConfirm = true;
            } else {
                gameOverCancel = true;
            }
        }
        if (state == 3) {
            releaseResources();
            // Nulling the buffers lets them be reclaimed and makes state 0 rebuild them.
            gameVars = null;
            bufferGraphics = null;
            bufferImage = null;
            labelGraphics = null;
            labelImage = null;
        }
    }

    public static final void drawWorld(Graphics g, int mapX, int mapY, int width) {
        drawBackground(g, mapX, width);
        drawSprites(g, mapX, true);
    }

    public static final void drawSprites(Graphics g, int mapX, boolean flag) {
        // The shadow frame 56 is drawn at a fixed y of 150. It is skipped for the player when
        // gameVars[6] == 3 or the caller passes flag.
        if (gameVars[6] != 3 && !flag) {
            sprites[9].drawFrame(g, 56, gameVars[12] - mapX, 150 + gameVars[30], 0, 0, 0);
        }
        for (int i = 0; i < 50; i++) {
            if ((gameVars[68 + i + 0] == 1 || gameVars[68 + i + 0] == 2 || gameVars[68 + i + 0] == 4)
                    && (gameVars[68 + i + 50] == 3 || gameVars[68 + i + 50] == 4)) {
                sprites[9].drawFrame(g, 56, gameVars[68 + i + 200] - mapX, 150 + gameVars[30], 0, 0, 0);
            }
        }
        for (int i = 0; i < 50; i++) {
            if ((gameVars[68 + i + 0] == 1 || gameVars[68 + i + 0] == 2 || gameVars[68 + i + 0] == 4) && gameVars[68 + i + 350] == 0
                    && gameVars[68 + i + 50] != 99) {
                int offset = 0;
                // Type 99 is never drawn here. Type 18 is drawn 150 pixels to the right.
                if (gameVars[68 + i + 50] == 18) {
                    offset = 150;
                }
                sprites[10].paintFrame(g, 6 + i, gameVars[68 + i + 200] - mapX + offset, gameVars[68 + i + 250] + gameVars[30], 0, 0, 0);
                sprites[10].animate(6 + i, advanceFrames);
                if (gameVars[68 + i + 50] == 13) {
                    sprites[31].drawText(g, new StringBuffer().append(res[148]).append(" 5").toString(),
                            gameVars[68 + i + 200] - mapX, gameVars[68 + i + 250] - 5 + gameVars[30], 128, -1, -1, 17, 0, true);
                } else if (gameVars[68 + i + 50] == 14) {
                    sprites[31].drawText(g, new StringBuffer().append(res[148]).append(" 5").toString(),
                            gameVars[68 + i + 200] - mapX, gameVars[68 + i + 250] - 16 + gameVars[30], 128, -1, -1, 17, 0, true);
                }
            }
        }
    }

    public static final void drawHealthBar(Graphics g) {
        sprites[32].drawFrame(g, 20, 0, 0, 0, 0, 0);
        // The marker's x scales gameVars[4] - gameVars[36] against gameVars[37] over 86 pixels:
        // (500 - 70) * 86 / 1000 = 36. A non-positive gameVars[37] pins the marker at 0 and avoids
        // division by zero.
        int h = gameVars[37] > 0 ? ((gameVars[4] - gameVars[36]) * 86) / gameVars[37] : 0;
        sprites[32].drawFrame(g, 8, h, 0, 0, 0, 0);
    }
}
