import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas implements Runnable {
    public static Random random = new Random();

    public static int[] frameIdsA = new int[]{162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179, 180, 181, 182, 183, 184, 185};
    static int phase2;
    static int tickCount;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    public static int blinkTimer3;
    public static Screen menu;
    public static int currentLevel;
    public static int comboCount2;
    public static int score;
    public static int cursorY;
    public static int dragX;
    public static int coins;
    public static int clearedCount;
    public static int cameraShiftX;
    public static int frameCounter;
    public static int bonusPoints;
    public static int comboCount3;
    public static boolean soundOn2;
    public static boolean touchArmed;
    public static Sprite[] sprites;
    public static byte[][] levelData;
    public static byte[][][] levelData2;
    public static int gameMode;
    public static int averageFrameTime;
    public static byte levelIndex;
    public static boolean dirty3;
    public static int keyPressed;
    public static int eventCountC;
    public static int[] gameVars;

    public static final void initLevelVars() {
        // Each level owns an 11-byte record in levelData[2] at 11 * levelIndex, and bytes 3..8 are
        // read here. The tilt starts at byte 3 minus 100, so 130 gives 30, stored in 8.8 as 7680.
        int value = GameCanvas.levelData[2][3 + 11 * GameCanvas.levelIndex] & 255;
        GameCanvas.gameVars[39] = value - 100 << 8;
        // Byte 8 scales the push (byte 6), the drift (byte 4) and the velocity limit (byte 7).
        int factor = GameCanvas.levelData[2][8 + 11 * GameCanvas.levelIndex] & 255;
        GameCanvas.gameVars[41] = GameCanvas.levelData[2][4 + 11 * GameCanvas.levelIndex] & 255;
        GameCanvas.gameVars[41] *= factor;
        // gameVars[42] is the dead zone in whole tilt units. tiltFrame and tiltArmFrame divide by
        // 100 minus it, so this byte must not be 100.
        GameCanvas.gameVars[42] = GameCanvas.levelData[2][5 + 11 * GameCanvas.levelIndex] & 255;
        GameCanvas.gameVars[43] = GameCanvas.levelData[2][6 + 11 * GameCanvas.levelIndex] & 255;
        GameCanvas.gameVars[43] *= factor;
        GameCanvas.gameVars[40] = 0;
        // 13 frames per side, so tiltFrame yields 0..12 before its base offset.
        GameCanvas.gameVars[47] = 13;
        GameCanvas.gameVars[49] = (GameCanvas.levelData[2][7 + 11 * GameCanvas.levelIndex] & 255) * factor;
        GameCanvas.gameVars[49] = GameCanvas.gameVars[49] << 8;
        GameCanvas.gameVars[38] = GameCanvas.tiltFrame(GameCanvas.gameVars[39] >> 8);
        GameCanvas.sprites[10].setFrame(4, GameCanvas.gameVars[38], true);
        // -1 means no direction key has been seen yet.
        GameCanvas.gameVars[48] = -1;
        if (GameCanvas.gameVars[50] == 1) {
            GameCanvas.gameVars[51] = GameCanvas.tiltArmFrame(GameCanvas.gameVars[39] >> 8);
            GameCanvas.sprites[10].setFrame(1, GameCanvas.gameVars[51], true);
        }
        // -1 in both coordinates marks a dropped-item slot as free.
        GameCanvas.gameVars[52] = -1;
        GameCanvas.gameVars[53] = -1;
        GameCanvas.gameVars[54] = -1;
        GameCanvas.gameVars[55] = -1;
        GameCanvas.gameVars[56] = 0;
    }

    public static final void loadLevelEntries() {
        int index;
        // Entry columns start at index 4 of each row. This count excludes the reserved slots 0 and
        // 1 and gets +2 at the end.
        GameCanvas.gameVars[25] = GameCanvas.levelData2[9 + GameCanvas.levelIndex][0].length - 4;
        int position = 2500;
        // Entry fields live in gameVars[68 + slot + k] for k = 0, 50, 200, 250 and 400. Slots step
        // by one inside each 50-wide field, so at most 48 entries fit before one field runs into
        // the next.
        for (index = 0; index < GameCanvas.gameVars[25]; ++index) {
            // Positions accumulate from 2500, and a spacing byte b adds (10b + 1) * 128 / 240. For
            // example, b = 12 adds 121 * 128 / 240 = 64. The bytes are signed, so b = -1 moves
            // back by 4.
            position += (10 * GameCanvas.levelData2[9 + GameCanvas.levelIndex][1][index + 4] + 1) * 128 / 240;
            // In mode 1, types 13 and 14 start in state 3 and are counted in gameVars[24], which
            // is not reset here.
            if (GameCanvas.gameMode == 1 && (GameCanvas.levelData2[9 + GameCanvas.levelIndex][0][index + 4] == 13 || GameCanvas.levelData2[9 + GameCanvas.levelIndex][0][index + 4] == 14)) {
                GameCanvas.gameVars[68 + index + 2 + 0] = 3;
                ++GameCanvas.gameVars[24];
            } else {
                GameCanvas.gameVars[68 + index + 2 + 0] = 0;
            }
            GameCanvas.gameVars[68 + index + 2 + 50] = GameCanvas.levelData2[9 + GameCanvas.levelIndex][0][index + 4];
            GameCanvas.gameVars[68 + index + 2 + 200] = position;
            GameCanvas.gameVars[68 + index + 2 + 250] = 150 - GameCanvas.levelData2[9 + GameCanvas.levelIndex][2][index + 4];
            GameCanvas.gameVars[68 + index + 2 + 400] = GameCanvas.levelData2[9 + GameCanvas.levelIndex][3][index + 4];
            GameCanvas.setEntryFrame(GameCanvas.gameVars[68 + index + 2 + 50], index + 2);
        }
        GameCanvas.gameVars[37] = -position;
        GameCanvas.gameVars[8] = 0;
        GameCanvas.gameVars[16] = 23;
        GameCanvas.setPlayerAction(23, 150);
        GameCanvas.gameVars[6] = 5;
        GameCanvas.setGameState(0, true);
        GameCanvas.gameVars[68] = 0;
        GameCanvas.gameVars[69] = 0;
        // From here on, gameVars[25] counts slots including the two reserved ones.
        GameCanvas.gameVars[25] += 2;
    }

    /**
     * Maps an entry type to a frame on layer 6 + layer of sprites[10]. Unlisted types leave that
     * layer as it was. Type 18 is the only one set with the flag false.
     */
    public static final void setEntryFrame(int type, int layer) {
        switch (type) {
            case 0: {
                GameCanvas.sprites[10].setFrame(6 + layer, 0, true);
                return;
            }
            case 5: {
                GameCanvas.sprites[10].setFrame(6 + layer, 30, true);
                return;
            }
            case 6: {
                GameCanvas.sprites[10].setFrame(6 + layer, 31, true);
                return;
            }
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 30: 
            case 31: {
                GameCanvas.sprites[10].setFrame(6 + layer, 45, true);
                return;
            }
            case 10: {
                GameCanvas.sprites[10].setFrame(6 + layer, 38, true);
                return;
            }
            case 9: {
                GameCanvas.sprites[10].setFrame(6 + layer, 34, true);
                return;
            }
            case 13: {
                GameCanvas.sprites[10].setFrame(6 + layer, 32, true);
                return;
            }
            case 14: {
                GameCanvas.sprites[10].setFrame(6 + layer, 33, true);
                return;
            }
            case 15: {
                GameCanvas.sprites[10].setFrame(6 + layer, 40, true);
                return;
            }
            case 16: {
                GameCanvas.sprites[10].setFrame(6 + layer, 42, true);
                return;
            }
            case 17: {
                GameCanvas.sprites[10].setFrame(6 + layer, 43, true);
                return;
            }
            case 7: {
                GameCanvas.sprites[10].setFrame(6 + layer, 26, true);
                return;
            }
            case 18: {
                GameCanvas.sprites[10].setFrame(6 + layer, 151, false);
                return;
            }
        }
    }

    public static final void beginRound() {
        // moveRate is currentLevel here, so currentLevel must be 1..1000 for the divisions in
        // updatePhysics.
        GameCanvas.updatePhysics(1, GameCanvas.currentLevel);
    }

    /* Tilt in gameVars[39] is 8.8 fixed point, limited to -100..100. */
    public static final void updatePhysics(int accelRate, int moveRate) {
        int frameTime = GameCanvas.averageFrameTime / 1;
        // Frame 15 on sprites[9] layer 0 freezes both key input and integration.
        if (GameCanvas.sprites[9].getFrame(0) == 15) {
            return;
        }
        int direction = -1;
        int push = 0;
        // If both keys are held, the two pushes cancel in gameVars[40], and the right push and
        // direction win.
        if (GameCanvas.isLeftHeld()) {
            // push is gameVars[43] * frameTime * accelRate / 1000 in 8.8. For example, 2 over 50
            // ms at rate 1 gives 25, about 0.1. The middle product is gameVars[43] * frameTime *
            // 65536, so gameVars[43] * frameTime must stay at most 32767. accelRate must be
            // 1..1000, or the divisor becomes zero.
            push = -(((GameCanvas.gameVars[43] << 8) * (frameTime << 8) >> 8 << 8) / (1000 / accelRate << 8));
            GameCanvas.gameVars[40] += push;
            GameCanvas.gameVars[48] = 16;
            direction = 16;
        }
        if (GameCanvas.isRightHeld()) {
            push = ((GameCanvas.gameVars[43] << 8) * (frameTime << 8) >> 8 << 8) / (1000 / accelRate << 8);
            GameCanvas.gameVars[40] += push;
            GameCanvas.gameVars[48] = 64;
            direction = 64;
        }
        // gameVars[48] was just set to the held direction, so this only resets the velocity when
        // no key is held, and push is then 0. gameVars[48] keeps the last key for the drift test
        // below.
        if (direction == -1 || direction != GameCanvas.gameVars[48]) {
            GameCanvas.gameVars[40] = push;
        }
        if (GameCanvas.gameVars[40] > GameCanvas.gameVars[49]) {
            GameCanvas.gameVars[40] = GameCanvas.gameVars[49];
        } else if (GameCanvas.gameVars[40] < -GameCanvas.gameVars[49]) {
            GameCanvas.gameVars[40] = -GameCanvas.gameVars[49];
        }
        int drift = GameCanvas.gameVars[41] << 8;
        // Drift reverses only when no key is held and the last key was left, for either sign of
        // tilt. At a raw tilt of exactly 0 it keeps its sign.
        if (GameCanvas.gameVars[39] < 0) {
            if (direction == -1 && GameCanvas.gameVars[48] == 16) {
                drift *= -1;
            }
        } else if (GameCanvas.gameVars[39] > 0 && GameCanvas.gameVars[48] == 16 && direction == -1) {
            drift *= -1;
        }
        int minTilt = -25600;
        int maxTilt = 25600;
        // Integration runs only while the tilt is strictly inside ±100. The clamps below set the
        // tilt to exactly ±25600, so the next call takes the else branch instead of integrating.
        if (GameCanvas.gameVars[39] > minTilt && GameCanvas.gameVars[39] < maxTilt) {
            int delta;
            if (push == 0) {
                // delta is velocity * frameTime * moveRate / 1000 and is still 8.8. For example,
                // velocity 2560 (10.0) over 50 ms at rate 1 adds 128, half a whole tilt step. The
                // velocity times frameTime must stay below 2^23 to avoid overflow. A moveRate
                // outside 1..1000 divides by zero.
                delta = ((GameCanvas.gameVars[40] + drift) * (frameTime << 8) >> 8 << 8) / (1000 / moveRate << 8);
            } else {
                delta = (GameCanvas.gameVars[40] * (frameTime << 8) >> 8 << 8) / (1000 / moveRate << 8);
            }
            GameCanvas.gameVars[39] += delta;
            if (GameCanvas.gameVars[39] > maxTilt) {
                GameCanvas.gameVars[39] = maxTilt;
                GameCanvas.gameVars[40] = 0;
            }
            if (GameCanvas.gameVars[39] < minTilt) {
                GameCanvas.gameVars[39] = minTilt;
                GameCanvas.gameVars[40] = 0;
            }
            // a perfectly centred tilt gets a random nudge inside the dead zone
            if (GameCanvas.gameVars[39] >> 8 == 0) {
                // The new tilt is a whole number drawn uniformly from -gameVars[42]..gameVars[42];
                // with 20 that is one of 41 values. Only raw tilts 0..255 reach here, since >> 8
                // rounds small negatives down to -1. If gameVars[42] is 0, the tilt stays 0.
                GameCanvas.gameVars[39] = -GameCanvas.gameVars[42] + (random.nextInt() & 2147483647) % (GameCanvas.gameVars[42] - -GameCanvas.gameVars[42] + 1);
                GameCanvas.gameVars[39] = GameCanvas.gameVars[39] << 8;
            }
        } else {
            // At the limit, each item above one is shed through dropItem, which only spawns while
            // gameVars[7] > 1. Then the count is zeroed, so 3 items give two drops.
            while (GameCanvas.gameVars[7] > 1) {
                GameCanvas.dropItem();
                --GameCanvas.gameVars[7];
            }
            GameCanvas.gameVars[7] = 0;
        }
        int frame = GameCanvas.tiltFrame(GameCanvas.gameVars[39] >> 8);
        if (frame != GameCanvas.gameVars[38]) {
            GameCanvas.gameVars[38] = frame;
            GameCanvas.sprites[10].setFrame(4, GameCanvas.gameVars[38], true);
        }
        if (GameCanvas.gameVars[50] == 1 && (frame = GameCanvas.tiltArmFrame(GameCanvas.gameVars[39] >> 8)) != GameCanvas.gameVars[51]) {
            GameCanvas.gameVars[51] = frame;
            GameCanvas.sprites[10].setFrame(1, GameCanvas.gameVars[51], true);
        }
    }

    /**
     * Body frame for a whole tilt: 0..12 by how far the tilt passes the dead zone. Dead zone 20
     * and tilt 60 give 13 * 40 / 80 = 6. Full tilt 100 would give 13 and is held at 12.
     */
    public static final int tiltFrame(int tilt) {
        int frame;
        int excess = Math.abs(tilt) - GameCanvas.gameVars[42] > 0 ? Math.abs(tilt) - GameCanvas.gameVars[42] : 0;
        if ((frame = Math.abs(GameCanvas.gameVars[47] * excess / (100 - GameCanvas.gameVars[42]))) == GameCanvas.gameVars[47]) {
            --frame;
        }
        // Bands of 13 by item count in gameVars[7] are right 49, 75, 101 and left 62, 88, 114,
        // which together cover 49..126 without gaps. Inside the dead zone the frames are fixed at
        // 46..48. Counts above 3 match no branch and keep the unoffset value.
        if (tilt < -GameCanvas.gameVars[42]) {
            if (GameCanvas.gameVars[7] == 3) {
                frame += 62;
            } else if (GameCanvas.gameVars[7] == 2) {
                frame += 88;
            } else if (GameCanvas.gameVars[7] <= 1) {
                frame += 114;
            }
        } else if (tilt > GameCanvas.gameVars[42]) {
            if (GameCanvas.gameVars[7] == 3) {
                frame += 49;
            } else if (GameCanvas.gameVars[7] == 2) {
                frame += 75;
            } else if (GameCanvas.gameVars[7] <= 1) {
                frame += 101;
            }
        } else {
            if (GameCanvas.gameVars[7] == 3) {
                frame = 46;
            } else if (GameCanvas.gameVars[7] == 2) {
                frame = 47;
            } else if (GameCanvas.gameVars[7] <= 1) {
                frame = 48;
            }
        }
        return frame;
    }

    /**
     * gameVars[1] picks one of four rotations of the masks, and gameVars[2] picks a second table;
     * other values of gameVars[1] read as not pressed. With gameVars[2] == 0, fire, alt, left and
     * right use four different masks, each shifting one place per step of gameVars[1]. Each mask
     * has two bits set, so either bit counts. Fire reads keyPressed only when gameVars[2] == 0,
     * and otherwise eventCountC like the other checks. It works only with soundOn2 set or in stage
     * 1.
     */
    public static final boolean isFirePressed() {
        if (GameCanvas.soundOn2 || GameCanvas.score == 1) {
            if (GameCanvas.gameVars[2] == 0) {
                switch (GameCanvas.gameVars[1]) {
                    case 0: {
                        if ((GameCanvas.keyPressed & 16388) != 0) return true;
                        break;
                    }
                    case 1: {
                        if ((GameCanvas.keyPressed & 32784) != 0) return true;
                        break;
                    }
                    case 2: {
                        if ((GameCanvas.keyPressed & 131328) != 0) return true;
                        break;
                    }
                    case 3: {
                        if ((GameCanvas.keyPressed & 65600) != 0) return true;
                        break;
                    }
                }
            } else {
                switch (GameCanvas.gameVars[1]) {
                    case 0: {
                        if ((GameCanvas.eventCountC & 16388) != 0) return true;
                        break;
                    }
                    case 1: {
                        if ((GameCanvas.eventCountC & 32784) != 0) return true;
                        break;
                    }
                    case 2: {
                        if ((GameCanvas.eventCountC & 131328) != 0) return true;
                        break;
                    }
                    case 3: {
                        if ((GameCanvas.eventCountC & 65600) != 0) return true;
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always false unless touchArmed is set.
     */
    public static final boolean isAltPressed() {
        if (!GameCanvas.touchArmed) {
            return false;
        }
        if (GameCanvas.gameVars[2] == 0) {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.eventCountC & 131328) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.eventCountC & 65600) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.eventCountC & 16388) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.eventCountC & 32784) != 0) return true;
                    break;
                }
            }
        } else {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.eventCountC & 131328) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.eventCountC & 32784) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.eventCountC & 16388) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.eventCountC & 65600) != 0) return true;
                    break;
                }
            }
        }
        return false;
    }

    public static final boolean isLeftHeld() {
        if (GameCanvas.gameVars[2] == 0) {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.eventCountC & 32784) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.eventCountC & 131328) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.eventCountC & 65600) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.eventCountC & 16388) != 0) return true;
                    break;
                }
            }
        } else {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.eventCountC & 65600) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.eventCountC & 16388) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.eventCountC & 32784) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.eventCountC & 131328) != 0) return true;
                    break;
                }
            }
        }
        return false;
    }

    public static final boolean isRightHeld() {
        if (GameCanvas.gameVars[2] == 0) {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.eventCountC & 65600) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.eventCountC & 16388) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.eventCountC & 32784) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.eventCountC & 131328) != 0) return true;
                    break;
                }
            }
        } else {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.eventCountC & 65600) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.eventCountC & 131328) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.eventCountC & 32784) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.eventCountC & 16388) != 0) return true;
                    break;
                }
            }
        }
        return false;
    }

    /* Returns -1 while the tilt stays inside the dead zone. */
    public static final int tiltArmFrame(int tilt) {
        int frame;
        int excess = Math.abs(tilt) - GameCanvas.gameVars[42] > 0 ? Math.abs(tilt) - GameCanvas.gameVars[42] : 0;
        // step is 0..2 on the same scale as tiltFrame. Frames 132..137 are used plainly, and
        // 138..143 when the key opposite the tilt is held.
        int step = Math.abs(3 * excess / (100 - GameCanvas.gameVars[42]));
        if (step >= 3) {
            step = 2;
        }
        if (tilt < -GameCanvas.gameVars[42]) {
            if (GameCanvas.isRightHeld()) {
                frame = step + 138;
            } else {
                frame = step + 132;
            }
        } else if (tilt > GameCanvas.gameVars[42]) {
            if (GameCanvas.isLeftHeld()) {
                frame = step + 141;
            } else {
                frame = step + 135;
            }
        } else {
            frame = -1;
        }
        return frame;
    }

    /**
     * Two slots: A (x 52, y 53, drift 57, layer 7) and B (54, 55, 58, layer 2). When both are
     * busy, A restarts at the spawn point and keeps its drift.
     */
    public static final void dropItem() {
        if (GameCanvas.gameVars[7] <= 1) {
            return;
        }
        int index = 0;
        if (GameCanvas.gameVars[52] == -1 && GameCanvas.gameVars[53] == -1) {
            GameCanvas.sprites[10].setFrame(7, 130, false);
            GameCanvas.gameVars[52] = GameCanvas.gameVars[12] + 18;
            GameCanvas.gameVars[57] = -10;
            GameCanvas.gameVars[53] = GameCanvas.gameVars[13] + GameCanvas.gameVars[30] - 30;
            return;
        }
        if (GameCanvas.gameVars[54] == -1 && GameCanvas.gameVars[55] == -1) {
            GameCanvas.sprites[10].setFrame(2, 130, false);
            GameCanvas.gameVars[54] = GameCanvas.gameVars[12] + 18;
            GameCanvas.gameVars[58] = 10;
            GameCanvas.gameVars[55] = GameCanvas.gameVars[13] + GameCanvas.gameVars[30] - 30;
            return;
        }
        GameCanvas.sprites[10].setFrame(7, 130, false);
        GameCanvas.gameVars[52] = GameCanvas.gameVars[12] + 18;
        GameCanvas.gameVars[53] = GameCanvas.gameVars[13] + GameCanvas.gameVars[30] - 30;
    }

    /**
     * Each call moves a live item down 20 and sideways by its drift until it reaches 150. An item
     * spawned at y 60 lands on the fifth call (160 clamped to 150). Frame 130 switches to 129 on
     * landing, and the slot is freed when 129 finishes.
     */
    public static final void updateDroppedItems() {
        if (GameCanvas.gameVars[52] != -1) {
            if (GameCanvas.gameVars[53] < 150) {
                GameCanvas.gameVars[53] = GameCanvas.gameVars[53] + 20;
                GameCanvas.gameVars[52] = GameCanvas.gameVars[52] + GameCanvas.gameVars[57];
            }
            if (GameCanvas.gameVars[53] >= 150 && GameCanvas.sprites[10].getFrame(7) == 130) {
                GameCanvas.gameVars[53] = 150;
                GameCanvas.sprites[10].setFrame(7, 129, false);
            }
            if (GameCanvas.sprites[10].getFrame(7) == 129 && GameCanvas.sprites[10].isFinished(7)) {
                GameCanvas.gameVars[52] = -1;
                GameCanvas.gameVars[53] = -1;
            }
        }
        if (GameCanvas.gameVars[54] != -1) {
            if (GameCanvas.gameVars[55] < 150) {
                GameCanvas.gameVars[55] = GameCanvas.gameVars[55] + 20;
                GameCanvas.gameVars[54] = GameCanvas.gameVars[54] + GameCanvas.gameVars[58];
            }
            if (GameCanvas.gameVars[55] >= 150 && GameCanvas.sprites[10].getFrame(2) == 130) {
                GameCanvas.gameVars[55] = 150;
                GameCanvas.sprites[10].setFrame(2, 129, false);
            }
            if (GameCanvas.sprites[10].getFrame(2) == 129 && GameCanvas.sprites[10].isFinished(2)) {
                GameCanvas.gameVars[54] = -1;
                GameCanvas.gameVars[55] = -1;
            }
        }
    }

    /**
     * comboCount2 stays 0..100 in updateStage, so the red bar is 0..47 pixels wide; 50 gives 23.
     * The clip returns to the full 128x160 screen before the sprite layers draw.
     */
    public static final void drawPowerBar(Graphics graphics) {
        GameCanvas.applyClip(graphics, 26, 74, 47, 7);
        int width = 47 * GameCanvas.comboCount2 / 100;
        graphics.setColor(16711680);
        graphics.fillRect(27, 75, width, 7);
        GameCanvas.applyClip(graphics, 0, 0, 128, 160);
        GameCanvas.sprites[36].drawLayer(graphics, 6, 0, 0, 0, 0, 0);
        GameCanvas.sprites[36].draw(graphics, 60, 0, 0, 0, 0, 0);
        GameCanvas.sprites[36].setVisible(60, GameCanvas.dirty3);
    }

    public static final void drawMiniGame(Graphics graphics) {
        switch (GameCanvas.score) {
            case 1: 
            case 3: 
            case 5: {
                GameCanvas.sprites[10].draw(graphics, 50, GameCanvas.cursorY, GameCanvas.dragX, 0, 0, 0);
                GameCanvas.sprites[10].setVisible(50, GameCanvas.dirty3);
                GameCanvas.drawPowerBar(graphics);
                break;
            }
        }
    }

    public static final boolean isNearTop() {
        // During stage 1, cursorY is 11, so this means cameraShiftX below 21.
        if (GameCanvas.cameraShiftX < GameCanvas.cursorY + 10) {
            return true;
        }
        return false;
    }

    /**
     * Stage kept in score: 0 waits for sprites[9] layer 0, and 2 slides cameraShiftX up to 64.
     * Stage 1 runs until dragX reaches 140 (to 5) or cameraShiftX falls below cursorY + 10 (to 3).
     * Stages 3 → 4 → 6 and 5 → 6 wait for animations, and 6 eases values down.
     */
    public static final void updateStage() {
        switch (GameCanvas.score) {
            case 0: {
                if (!GameCanvas.sprites[9].isFinished(0)) break;
                GameCanvas.score = 2;
                break;
            }
            case 4: {
                if (!GameCanvas.sprites[9].isFinished(0)) break;
                GameCanvas.sprites[9].setFrame(0, 0, true);
                GameCanvas.gameVars[6] = GameCanvas.gameVars[67];
                GameCanvas.score = 6;
                GameCanvas.gameVars[7] = GameCanvas.gameVars[7] - 1 > 0 ? GameCanvas.gameVars[7] - 1 : 0;
                // Byte 1 of the level record is scaled by 128/240, so 120 gives 30720 * 128 / 240
                // = 16384 (64.0).
                GameCanvas.gameVars[26] = ((GameCanvas.levelData[2][1 + 11 * GameCanvas.levelIndex] & 255) << 8) * 128 / 240;
                GameCanvas.gameVars[27] = (GameCanvas.levelData[2][2 + 11 * GameCanvas.levelIndex] & 255) << 8;
                break;
            }
            case 2: {
                GameCanvas.cameraShiftX += 3;
                if (GameCanvas.cameraShiftX < 64) break;
                GameCanvas.score = 1;
                GameCanvas.cursorY = 11;
                GameCanvas.dragX = 90;
                GameCanvas.coins = GameCanvas.toFixed(0);
                GameCanvas.clearedCount = GameCanvas.fixedDiv(GameCanvas.toFixed(-1), GameCanvas.toFixed(10));
                GameCanvas.sprites[10].setFrame(50, 148, true);
                break;
            }
            case 3: {
                if (!GameCanvas.sprites[10].isFinished(50)) break;
                GameCanvas.score = 4;
                GameCanvas.sprites[9].setFrame(0, 25, false);
                // gameVars[6] is saved here while it is set to 17, and restored in stage 4.
                GameCanvas.gameVars[67] = GameCanvas.gameVars[6];
                GameCanvas.gameVars[6] = 17;
                break;
            }
            case 1: {
                int step = 512;
                // gameVars[26] and [27] rise toward frameCounter and bonusPoints by at most 512
                // (2.0 in 8.8) per tick, but drop at once if the target is lower.
                GameCanvas.gameVars[26] = GameCanvas.frameCounter < GameCanvas.gameVars[26] + step ? GameCanvas.frameCounter : GameCanvas.gameVars[26] + step;
                GameCanvas.gameVars[27] = GameCanvas.bonusPoints < GameCanvas.gameVars[27] + step ? GameCanvas.bonusPoints : GameCanvas.gameVars[27] + step;
                GameCanvas.coins += GameCanvas.clearedCount;
                // coins is taken from dragX as 8.8, moving it by coins / 256 each tick while
                // clearedCount accumulates into coins.
                GameCanvas.dragX = (GameCanvas.dragX << 8) - GameCanvas.coins >> 8;
                if (GameCanvas.dragX >= 140) {
                    GameCanvas.score = 5;
                    GameCanvas.sprites[10].setFrame(50, 149, false);
                }
                // Checked after the dragX test, so reaching both in one tick ends in stage 3.
                if (GameCanvas.isNearTop()) {
                    GameCanvas.sprites[10].setFrame(50, 149, false);
                    GameCanvas.score = 3;
                    break;
                }
                // A held key adds 5 to comboCount2 and raises cameraShiftX by 3; otherwise both
                // fall by 3.
                if ((GameCanvas.keyPressed & 262176) != 0 || (GameCanvas.keyPressed & 262144) != 0) {
                    GameCanvas.comboCount2 = 100 < GameCanvas.comboCount2 + 5 ? 100 : GameCanvas.comboCount2 + 5;
                    GameCanvas.cameraShiftX = 0 > GameCanvas.cameraShiftX + 3 ? 0 : GameCanvas.cameraShiftX + 3;
                    break;
                }
                GameCanvas.comboCount2 = 0 > GameCanvas.comboCount2 - 3 ? 0 : GameCanvas.comboCount2 - 3;
                GameCanvas.cameraShiftX = 64 < GameCanvas.cameraShiftX - 3 ? 64 : GameCanvas.cameraShiftX - 3;
                break;
            }
            case 5: {
                if (!GameCanvas.sprites[10].isFinished(50)) break;
                GameCanvas.score = 6;
                break;
            }
            case 6: {
                GameCanvas.cameraShiftX = 0 > GameCanvas.cameraShiftX - 4 ? 0 : GameCanvas.cameraShiftX - 4;
                int step = 512;
                // In stage 6 they fall by at most 512 per tick and never below comboCount3.
                GameCanvas.gameVars[26] = GameCanvas.comboCount3 > GameCanvas.gameVars[26] - step ? GameCanvas.comboCount3 : GameCanvas.gameVars[26] - step;
                GameCanvas.gameVars[27] = GameCanvas.comboCount3 > GameCanvas.gameVars[27] - step ? GameCanvas.comboCount3 : GameCanvas.gameVars[27] - step;
            }
        }
    }
}
