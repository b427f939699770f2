import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static Random random = new Random();
    public static int[] frameIdsA = { 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179,
            180, 181, 182, 183, 184, 185 };
    public static int[] frameIdsC = { 257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275,
            276, 277, 278, 279, 280, 281 };
    public static int[] frameIdsD = { 282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299,
            300 };
    public static byte[] rawBytes;
    public static int[] rawInts;
    public static boolean paddleAnimating;
    public static boolean lineBlink;
    public static boolean paddleSwapped;
    public static boolean bonusMode;
    public static int bonusItemCount;
    public static int bonusStep;
    public static int[] bonusItemX;
    public static int[] bonusItemY;
    public static boolean[] bonusItemActive;
    public static boolean paused;
    public static int pauseSteps;
    public static byte[] auxBytes;
    public static int[] auxInts;
    public static boolean inputLocked;
    public static boolean inputChanged;
    public static int keyCode;
    public static int keyState;
    public static int keyRepeat;
    public static int menuIndex;
    public static int menuCount;
    public static int[] menuItems;
    public static int[] menuValues;
    public static int scrollX;
    public static int scrollY;
    public static int scrollTarget;
    public static int fadeLevel;
    public static int fadeStep;
    public static boolean loading;
    public static int[][] tileMap;
    public static int tileCols;
    public static int tileRows;
    public static int tileSize;
    public static int loadProgress;
    public static long lastFrameTime;
    public static int frameDelay;
    public static SpriteSet[] sprites;
    public static byte[][] levelData;
    public static String[] texts;
    public static byte[][][] levelData2;
    public static byte levelIndex;
    public static int gameState;
    public static boolean animTick;
    public static Graphics gfx;
    public static int levelTimer;
    public static boolean redrawAll;
    public static int[] gameVars;

    // phase 0: init, 1: update, 2: paint, 3: release
    public static final void runGame(int phase) {
        if (phase == 0) {
            levelTimer = 0;
            gameVars = new int[791];
            // Each level has a 16-byte record in levelData[1]. The & 0xff reads each byte as
            // 0..255.
            gameVars[23] = levelData[1][0 + 16 * levelIndex] & 0xff;
            // Scales by 128/240, for example 240 -> 128 and 180 -> 96.
            gameVars[24] = (levelData[1][1 + 16 * levelIndex] & 0xff) * 128 / 240;
            gameVars[25] = levelData[1][2 + 16 * levelIndex] & 0xff;
            // Shifted left by 8 into 8.8 fixed point, for example 3 -> 768.
            gameVars[48] = (levelData[1][3 + 16 * levelIndex] & 0xff) << 8;
            gameVars[49] = (levelData[1][4 + 16 * levelIndex] & 0xff) << 8;
            gameVars[50] = (levelData[1][5 + 16 * levelIndex] & 0xff) << 8;
            gameVars[51] = (levelData[1][6 + 16 * levelIndex] & 0xff) << 8;
            gameVars[52] = (levelData[1][7 + 16 * levelIndex] & 0xff) << 8;
            gameVars[53] = (levelData[1][8 + 16 * levelIndex] & 0xff) << 8;
            gameVars[54] = (levelData[1][9 + 16 * levelIndex] & 0xff) << 8;
            gameVars[2] = levelData[1][10 + 16 * levelIndex] & 0xff;
            // Bytes 144 and 145 are read the same way for every level.
            gameVars[29] = levelData[1][144] & 0xff;
            gameVars[30] = levelData[1][145] & 0xff;
            gameVars[73] = levelData[1][12 + 16 * levelIndex] & 0xff;
            gameVars[74] = levelData[1][13 + 16 * levelIndex] & 0xff;
            gameVars[75] = (levelData[1][15 + 16 * levelIndex] & 0xff) * 128 / 240;
            gameVars[76] = gameVars[74];
            gameVars[20] = 3;
            gameVars[26] = 53;
            gameVars[27] = 155;
            gameVars[41] = 0;
            gameVars[70] = 0;
            gameVars[71] = 0;
            gameVars[72] = (random.nextInt() & 0x7fffffff) % (gameVars[32] - 4 + 1) + 4;
            gameVars[77] = 0;
            gameVars[79] = 1;
            gameVars[80] = 0;
            gameVars[63] = -1;
            initItems();
            paddleAnimating = false;
            paddleSwapped = false;
            lineBlink = true;
            // paddle, then the top, left and right walls
            addBlock(0, gameVars[26], gameVars[27], gameVars[26] + 16, gameVars[27]);
            addBlock(1, 0, 25, 127, 25);
            addBlock(1, 2, 25, 2, 160);
            addBlock(1, 126, 25, 126, 160);
            loadLevel();
            sprites[5].setAnimation(0, 0, true);
            sprites[7].setAnimation(2, 6, true);
            // Divides the block total from loadLevel by gameVars[75], so loadLevel must run first,
            // and level byte 15 must be at least 2: a byte of 1 scales to 0 and this would divide
            // by zero.
            gameVars[78] = gameVars[46] / gameVars[75];
            pauseSteps = 4;
            paused = false;
            for (int slot = 0; slot < 4; slot++) {
                sprites[7].setAnimation(20 + slot, 13 + slot, true);
            }
            // A random value from 10 to 100 inclusive; masking the sign bit keeps the remainder
            // non-negative.
            gameVars[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
            // These values mark the transform and bonus start as finished: isTransforming() tests
            // < 3 and isBonusStarting() tests < 4.
            gameVars[81] = 3;
            gameVars[82] = 4;
            bonusMode = false;
            bonusStep = 2;
            bonusItemCount = 0;
            bonusItemX = new int[10];
            bonusItemY = new int[10];
            bonusItemActive = new boolean[10];
            gameVars[84] = 0;
            for (int item = 0; item < 10; item++) {
                sprites[8].setAnimation(20 + item, 9, true);
                bonusItemActive[item] = false;
            }
            playSound(13, -1);
            gameState = 7;
        }
        if (phase == 1) {
            // State 17 and pause freeze the game logic, but updateCommon still runs.
            if (gameState != 17 && !paused) {
                updateGame();
            }
            updateCommon();
        }
        if (phase == 2) {
            // In state 17 the field is repainted only when redrawAll is set.
            if (gameState != 17 || redrawAll) {
                setClip(gfx, 0, 0, 128, 156);
                drawField();
                setClip(gfx, 0, 0, 128, 156);
                drawHud(gfx, false);
                drawOverlay(gfx);
            }
            drawCommon(gfx);
        }
        if (phase == 3) {
            gameVars = null;
        }
    }

    public static final void drawHud(Graphics graphics, boolean flag) {
        int i = 0;
        sprites[32].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
        // remaining lives
        for (int slot = 0; slot < 6; slot++) {
            // With 3 lives, slots 0-2 get frame 23 and slots 3-5 get frame 22, at x = 68 to 118.
            if (slot < 6 - gameVars[20]) {
                sprites[32].drawFrame(graphics, 23, 68 + slot * 10, 0, 0, 0, 0);
            } else {
                sprites[32].drawFrame(graphics, 22, 68 + slot * 10, 0, 0, 0, 0);
            }
        }
        String label = "~1" + texts[61] + ": ";
        sprites[29].drawString(graphics, label, 0, 6, 6);
        sprites[29].measureString(label);
        // The value is placed at SpriteSet.textWidth, read right after the label is measured, so
        // keep the measure call before this draw.
        sprites[29].drawString(graphics, "~3" + gameVars[84], 0 + SpriteSet.textWidth, 6, 6);
    }

    public static final void startTransform() {
        gameVars[81] = 0;
        sprites[8].setAnimation(4, 1, false);
    }

    public static final void startBonus() {
        gameVars[82] = 0;
        sprites[8].setAnimation(4, 5, false);
    }

    public static final boolean isTransforming() {
        if (gameVars[81] < 3) {
            return true;
        }
        return false;
    }

    public static final boolean isBonusStarting() {
        if (gameVars[82] < 4) {
            return true;
        }
        return false;
    }

    /**
     * Stages 0 -> 1 -> 2 each wait for sprite 8 slot 4 to finish. In stage 2 the paddle and ball
     * keep moving until slot 0 finishes, then stage 3 restores the normal paddle sprite.
     */
    public static final void updateTransform() {
        if (sprites[8].isAnimationDone(4)) {
            if (gameVars[81] == 0) {
                sprites[8].setAnimation(4, 2, false);
                gameVars[81] = 1;
            } else if (gameVars[81] == 1) {
                playSound(-1, -2);
                sprites[8].setAnimation(0, 4, false);
                gameVars[81] = 2;
                paddleAnimating = true;
            }
        }
        if (gameVars[81] == 2) {
            updateTransformPaddle();
            updateBall();
            if (sprites[8].isAnimationDone(0)) {
                gameVars[81] = 3;
                sprites[5].setAnimation(0, 0, true);
                paddleAnimating = false;
            }
        }
    }

    public static final void updateBonusStart() {
        if (sprites[8].isAnimationDone(4)) {
            gameVars[82] = 4;
            bonusItemCount = 0;
            bonusMode = true;
            bonusStep = 2;
        }
    }

    public static final void updateGame() {
        // The transform takes priority over the bonus start. Either one returns early, so the rest
        // of the frame, including the counter in gameVars[42], is skipped.
        if (isTransforming()) {
            updateTransform();
            return;
        }
        if (isBonusStarting()) {
            updateBonusStart();
            return;
        }
        updatePaddle();
        updateBall();
        updateBlocks();
        if (bonusMode) {
            updateBonusItems();
        }
        updateCapsules();
        updateShots();
        updateEffects();
        checkLevelState();
        gameVars[42]++;
    }

    public static final void drawField() {
        sprites[34].drawFrame(gfx, 0, 0, 0, 0, 0, 0);
        setClip(gfx, 0, 13, 128, 143);
        gameVars[33] = 4;
        int slot = gameVars[33] + 34;
        int hitDrawn = 0;
        int bank = 6;
        // blocks in state 3
        while (gameVars[33] < gameVars[32]) {
            if (gameVars[85 + gameVars[33] + 0] == 3 && gameVars[85 + gameVars[33] + 47] != 9) {
                if (gameVars[85 + gameVars[33] + 47] >= 2 && gameVars[85 + gameVars[33] + 47] <= 8) {
                    bank = gameVars[85 + gameVars[33] + 564];
                } else {
                    bank = 6;
                }
                // Blocks are drawn at the midpoint of their left and right x.
                sprites[6].drawAnimation(gfx, slot, (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                        gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                sprites[6].updateAnimation(slot, animTick);
                if (gameVars[85 + gameVars[33] + 517] != 0) {
                    sprites[6].drawAnimation(gfx, gameVars[85 + gameVars[33] + 517],
                            (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                    sprites[6].updateAnimation(gameVars[85 + gameVars[33] + 517], animTick);
                }
            }
            gameVars[33]++;
            slot++;
        }
        gameVars[33] = 4;
        int blockSlot = gameVars[33] + 34;
        // blocks above the ball
        while (gameVars[33] < gameVars[32] && gameVars[85 + gameVars[33] + 282] <= gameVars[16]) {
            if (gameVars[85 + gameVars[33] + 0] == 1 || gameVars[85 + gameVars[33] + 0] == 2) {
                if (gameVars[85 + gameVars[33] + 47] != 9) {
                    // The block in gameVars[43] is drawn once, just before the first block whose
                    // top is past gameVars[80]. If no block qualifies, it is drawn after all
                    // passes instead.
                    if (hitDrawn == 0 && gameVars[85 + gameVars[33] + 282] > gameVars[80]) {
                        drawHitBlock();
                        hitDrawn = 1;
                    }
                    if (gameVars[85 + gameVars[33] + 47] >= 2 && gameVars[85 + gameVars[33] + 47] <= 8) {
                        bank = 6;
                    }
                    sprites[bank].drawAnimation(gfx, blockSlot,
                            (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                    sprites[bank].updateAnimation(blockSlot, animTick);
                    if (gameVars[85 + gameVars[33] + 517] != 0) {
                        sprites[6].drawAnimation(gfx, gameVars[85 + gameVars[33] + 517],
                                (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                                gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                        sprites[6].updateAnimation(gameVars[85 + gameVars[33] + 517], animTick);
                    }
                }
                // A type 9 block whose field 423 is 5 is drawn as the still frame 8.
                if (gameVars[85 + gameVars[33] + 47] == 9 && gameVars[85 + gameVars[33] + 423] == 5) {
                    sprites[6].drawFrame(gfx, 8, (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                }
            }
            gameVars[33]++;
            blockSlot++;
        }
        if (gameVars[18] != 2 && !bonusMode) {
            if (gameVars[1] != 0) {
                // The ball is drawn raised by its height in gameVars[17].
                sprites[7].drawAnimation(gfx, 2, gameVars[15], gameVars[16] - gameVars[17], 0, 0, 0);
                sprites[7].updateAnimation(2, animTick);
            }
            for (int ball = 0; ball < 3; ball++) {
                if (gameVars[85 + ball + 611 + 50 + 0] == 1) {
                    sprites[6].drawFrame(gfx, 14 + gameVars[85 + ball + 611 + 50 + 3], gameVars[85 + ball + 611 + 50 + 6],
                            gameVars[85 + ball + 611 + 50 + 9] - gameVars[85 + ball + 611 + 50 + 12], 0, 0, 0);
                }
            }
        } else if (gameVars[746] == 1) {
            for (int item = 0; item < bonusItemCount; item++) {
                if (bonusItemActive[item]) {
                    sprites[8].drawAnimation(gfx, 20 + item, bonusItemX[item], bonusItemY[item], 0, 0, 0);
                    sprites[8].updateAnimation(20 + item, animTick);
                }
            }
        }
        // remaining blocks below the ball
        while (gameVars[33] < gameVars[32]) {
            if (gameVars[85 + gameVars[33] + 0] == 1 || gameVars[85 + gameVars[33] + 0] == 2) {
                if (gameVars[85 + gameVars[33] + 47] != 9) {
                    sprites[6].drawAnimation(gfx, blockSlot,
                            (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                    sprites[6].updateAnimation(blockSlot, animTick);
                    if (gameVars[85 + gameVars[33] + 517] != 0) {
                        sprites[6].drawAnimation(gfx, gameVars[85 + gameVars[33] + 517],
                                (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                                gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                        sprites[6].updateAnimation(gameVars[85 + gameVars[33] + 517], animTick);
                    }
                }
                if (gameVars[85 + gameVars[33] + 47] == 9 && gameVars[85 + gameVars[33] + 423] == 5) {
                    sprites[6].drawFrame(gfx, 8, (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                }
            }
            gameVars[33]++;
            blockSlot++;
        }
        if (hitDrawn == 0) {
            drawHitBlock();
        }
        for (int shot = 0; shot < 10; shot++) {
            if (gameVars[85 + shot + 611 + 0] == 1) {
                sprites[7].drawAnimation(gfx, 5 + shot, gameVars[85 + shot + 611 + 20], gameVars[85 + shot + 611 + 30], 0, 0, 0);
                sprites[7].updateAnimation(5 + shot, animTick);
            }
        }
        for (int capsule = 0; capsule < 5; capsule++) {
            if (gameVars[85 + capsule + 611 + 50 + 15 + 0] == 1) {
                sprites[7].drawAnimation(gfx, 30 + capsule, gameVars[85 + capsule + 611 + 50 + 15 + 10],
                        gameVars[85 + capsule + 611 + 50 + 15 + 15], 0, 0, 0);
                sprites[7].updateAnimation(30 + capsule, animTick);
            }
        }
        // blinking line near the bottom
        if (gameVars[71] >= 140) {
            if (lineBlink) {
                gfx.setColor(0xFF0000);
                lineBlink = false;
            } else {
                gfx.setColor(0x00FF00);
                lineBlink = true;
            }
            gfx.drawLine(0, 150, 128, 150);
        }
        if (!paddleAnimating && !paddleSwapped) {
            sprites[5].drawAnimation(gfx, 0, (gameVars[320] + gameVars[414]) / 2, gameVars[367], 0, 0, 0);
            sprites[5].updateAnimation(0, animTick);
        } else {
            sprites[8].drawAnimation(gfx, 0, (gameVars[320] + gameVars[414]) / 2, gameVars[367], 0, 0, 0);
            sprites[8].updateAnimation(0, animTick);
        }
        if (gameVars[79] == 0) {
            sprites[7].drawAnimation(gfx, 3, (gameVars[320] + gameVars[414]) / 2, gameVars[367], 0, 0, 0);
            sprites[7].updateAnimation(3, animTick);
        }
        if (isTransforming() || isBonusStarting()) {
            sprites[8].drawAnimation(gfx, 4, 64, 80, 0, 0, 0);
            sprites[8].updateAnimation(4, animTick);
        }
    }

    public static final void drawHitBlock() {
        int slot = gameVars[43] + 34;
        // Blocks in any state other than 1, 2 or 3 only get frame 8, and only when field 423 is 5.
        if (gameVars[85 + gameVars[43] + 0] != 1 && gameVars[85 + gameVars[43] + 0] != 2
                && gameVars[85 + gameVars[43] + 0] != 3) {
            if (gameVars[85 + gameVars[43] + 423] == 5) {
                sprites[6].drawFrame(gfx, 8, (gameVars[85 + gameVars[43] + 235] + gameVars[85 + gameVars[43] + 329]) / 2,
                        gameVars[85 + gameVars[43] + 282], 0, 0, 0);
            }
            return;
        }
        sprites[6].drawAnimation(gfx, slot, (gameVars[85 + gameVars[43] + 235] + gameVars[85 + gameVars[43] + 329]) / 2,
                gameVars[85 + gameVars[43] + 282], 0, 0, 0);
        sprites[6].updateAnimation(slot, animTick);
    }

    // sets the ball from 8.8 fixed-point coordinates
    public static final void setBallFixed(int x, int y, int z) {
        gameVars[12] = x;
        gameVars[13] = y;
        // The z argument is not read; the height always resets to 0.
        gameVars[14] = 0;
        // An arithmetic shift, so negative positions round down, for example -1 -> -1.
        gameVars[15] = gameVars[12] >> 8;
        gameVars[16] = gameVars[13] >> 8;
        gameVars[17] = gameVars[14] >> 8;
    }

    // sets the ball from pixel coordinates
    public static final void setBallPosition(int x, int y, int z) {
        gameVars[15] = x;
        gameVars[16] = y;
        gameVars[17] = 0;
        gameVars[12] = gameVars[15] << 8;
        gameVars[13] = gameVars[16] << 8;
        gameVars[14] = gameVars[17] << 8;
    }

    /**
     * Appends at index gameVars[32]. Each field is a run of 47 ints starting at 85 (state +0, type
     * +47, left +235, top +282, right +329, bottom +376), so at most 47 blocks fit before one
     * field runs into the next.
     */
    public static final void addBlock(int type, int left, int top, int right, int bottom) {
        gameVars[85 + gameVars[32] + 0] = 1;
        gameVars[85 + gameVars[32] + 564] = 6;
        gameVars[85 + gameVars[32] + 47] = type;
        gameVars[85 + gameVars[32] + 235] = left;
        gameVars[85 + gameVars[32] + 282] = top;
        gameVars[85 + gameVars[32] + 329] = right;
        gameVars[85 + gameVars[32] + 376] = bottom;
        gameVars[85 + gameVars[32] + 517] = 0;
        int slot = gameVars[32] + 34;
        switch (type) {
            case 2:
                gameVars[85 + gameVars[32] + 94] = 100;
                gameVars[46] += gameVars[85 + gameVars[32] + 94];
                gameVars[85 + gameVars[32] + 141] = gameVars[76];
                gameVars[85 + gameVars[32] + 188] = gameVars[73];
                // Types 2, 3 and 8 each add 100 to the total in gameVars[46]. The sign of
                // gameVars[76] chooses between the two animations.
                sprites[6].setAnimation(slot, gameVars[85 + gameVars[32] + 141] < 0 ? 9 : 11, true);
                break;
            case 3:
                gameVars[85 + gameVars[32] + 94] = 100;
                gameVars[46] += gameVars[85 + gameVars[32] + 94];
                gameVars[85 + gameVars[32] + 141] = gameVars[76];
                gameVars[85 + gameVars[32] + 188] = gameVars[73];
                sprites[6].setAnimation(slot, gameVars[85 + gameVars[32] + 141] < 0 ? 18 : 20, true);
                break;
            case 8:
                gameVars[85 + gameVars[32] + 94] = 100;
                gameVars[46] += gameVars[85 + gameVars[32] + 94];
                gameVars[85 + gameVars[32] + 141] = gameVars[76];
                gameVars[85 + gameVars[32] + 188] = gameVars[73];
                sprites[6].setAnimation(slot, gameVars[85 + gameVars[32] + 141] < 0 ? 39 : 41, true);
                break;
            case 9:
                // Type 9 gets state 3 and is counted out of the total. It moves +2 or -2 depending
                // on whether its top is above gameVars[45].
                gameVars[85 + gameVars[32] + 0] = 3;
                gameVars[85 + gameVars[32] + 423] = 0;
                gameVars[85 + gameVars[32] + 141] = gameVars[85 + gameVars[32] + 282] <= gameVars[45] ? 2 : -2;
                sprites[6].setAnimation(slot, 57, true);
                gameVars[44] = 3;
                break;
            default:
                break;
        }
        gameVars[32]++;
    }

    public static final void setBlock(int index, int type, int left, int top, int right, int bottom) {
        gameVars[85 + index + 0] = 1;
        gameVars[85 + index + 47] = type;
        gameVars[85 + index + 235] = left;
        gameVars[85 + index + 282] = top;
        gameVars[85 + index + 329] = right;
        gameVars[85 + index + 376] = bottom;
    }

    public static final void loadLevel() {
        int i = 0;
        int j = 0;
        byte cols = levelData2[0 + levelIndex][0][2];
        byte rows = levelData2[0 + levelIndex][0][3];
        // Centres 12-pixel cells in a 128 x 180 area. For example, 10 columns give left = (128 -
        // 120) / 2 = 4, and 8 rows give top = (180 - 96) / 2 = 42.
        int left = (128 - 12 * cols) / 2;
        int top = (180 - 12 * rows) / 2;
        int cellCount = levelData2[0 + levelIndex][0].length - 4;
        for (int cell = 0; cell < cellCount; cell++) {
            byte tile;
            // The bytes after the 4-byte header are tiles. Zero, and byte values above 127 (which
            // are negative), add nothing.
            if ((tile = levelData2[0 + levelIndex][0][cell + 4]) > 0) {
                if (tile == 8) {
                    // Tile 8 adds no block; it only records the lowest such row edge in
                    // gameVars[45].
                    if (gameVars[45] < top + (cell / cols + 1) * 12) {
                        gameVars[45] = top + (cell / cols + 1) * 12;
                    }
                } else {
                    // Tile t becomes block type t + 1. The top and bottom are both the cell's
                    // lower edge, and right is inclusive, so each cell is 12 pixels wide: left to
                    // left + 11.
                    addBlock(tile - 1 + 2, left + cell % cols * 12, top + (cell / cols + 1) * 12,
                            left + (cell % cols + 1) * 12 - 1, top + (cell / cols + 1) * 12);
                    gameVars[40]++;
                }
            }
        }
        initLevelBlocks();
        gameVars[67] = 30;
        // mark five distinct random blocks
        for (int pickCount = 0; pickCount < 5; pickCount++) {
            int pick;
            do {
                // Picks a block number from 0 to the smaller of 9 and gameVars[40]-1, redrawing
                // until its bit in gameVars[66] is unset. Five distinct picks need at least five
                // possible values, or this loop never ends.
                pick = (random.nextInt() & 0x7fffffff) % ((9 < gameVars[40] - 1 ? 9 : gameVars[40] - 1) - 0 + 1) + 0;
            } while ((gameVars[66] & 1 << pick) != 0);
            gameVars[66] |= 1 << pick;
        }
    }

    public static final void aimBall(int side, int speed) {
        if (side == 0 || side == 1) {
            // Spreads the value gameVars[30] wide around 90. For example, a spread of 60 gives
            // 60..120, and side 1 adds 180. Any side other than 0 or 1 does nothing.
            gameVars[3] = (180 - gameVars[30]) / 2 + ((random.nextInt() & 0x7fffffff) % (gameVars[30] - 0 + 1) + 0);
            if (side == 1) {
                gameVars[3] += 180;
            }
            gameVars[4] = speed;
            gameVars[5] = gameVars[56] = gameVars[50];
            // Rewrites the same pixel position so the 8.8 copies match it.
            setBallPosition(gameVars[15], gameVars[16], 0);
            sprites[7].setAnimation(2, 7, true);
        }
    }

    public static final void serveBall() {
        if (gameVars[63] < 0) {
            gameVars[63] = 0;
        }
        // gameVars[28] values 2 and 3 turn the serve into the bonus start or the transform. Both
        // special paths clear it to 0 afterwards.
        if (gameVars[28] != 2 && gameVars[28] != 3) {
            if (gameVars[19] == 1) {
                gameVars[1] = 1;
                // Serves from paddle x + 8, the middle of the 16-pixel paddle, at y 150.
                setBallPosition(gameVars[26] + 8, 150, 0);
                aimBall(0, gameVars[49]);
            } else {
                gameVars[1] = 1;
                setBallPosition(gameVars[26] + 8, 150, 0);
                aimBall(0, gameVars[49]);
                if (!bonusMode) {
                    gameVars[19] = 2;
                    sprites[5].setAnimation(0, 3, false);
                }
            }
        } else {
            gameVars[18] = gameVars[28];
            gameVars[61] = 0;
            sprites[5].resetAnimation(0);
            gameVars[64] = gameVars[18];
            gameVars[65] = 30;
            if (gameVars[28] == 3) {
                startTransform();
            } else {
                startBonus();
                gameVars[4] = gameVars[48];
                gameVars[61] = 0;
                gameVars[1] = 1;
                setBallPosition(gameVars[26] + 8, 150, 0);
                aimBall(0, gameVars[49]);
            }
            gameVars[28] = 0;
        }
        gameVars[77] = 0;
    }

    // direction 2 moves left, anything else moves right
    public static final void movePaddle(int direction) {
        int sign = direction == 2 ? -1 : 1;
        int edge = direction == 2 ? 10 : 118;
        gameVars[26] = gameVars[26] + sign * gameVars[22];
        // Clamps the paddle's x. Moving left, the limit is 10 - 10 = 0. Moving right, it is 118 +
        // 10 - 16 = 112, so a 16-pixel paddle ends at 128.
        if (sign * gameVars[26] > sign * (edge + sign * 10 - (direction == 2 ? 0 : 1) * 16)) {
            gameVars[26] = edge + sign * 10 - (direction == 2 ? 0 : 1) * 16;
        }
        // Restarts the move animation only when the direction changes or the last run has ended,
        // so holding a key does not restart it every frame.
        if (sprites[5].getAnimation(0) != (direction == 2 ? 6 : 7) || sprites[5].isAnimationDone(0)) {
            sprites[5].setAnimation(0, direction == 2 ? 6 : 7, false);
        }
        // The speed grows by gameVars[25] on each call, up to gameVars[24].
        gameVars[22] += gameVars[25];
        if (gameVars[22] > gameVars[24]) {
            gameVars[22] = gameVars[24];
        }
    }
}
