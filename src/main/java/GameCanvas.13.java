import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared. These update methods assume gameVars, sprites and the bullet
 * arrays are already allocated.
 */
public final class GameCanvas extends Canvas implements Runnable
{

    public static Random random = new Random();

    public static int[] frameIdsA = { 162, 163, 164, 165, 166, 167, 168, 169,
    170, 171, 172, 173, 174, 175, 177, 176, 178, 179, 180, 181, 182, 183, 184,
    185 };
    public static int[] frameIdsB = { 211, 212, 213, 214, 215, 216, 217, 218,
    219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231 };
    public static int[] frameIdsC = { 257, 258, 259, 260, 261, 262, 263, 264,
    266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280,
    281 };
    public static int[] frameIdsD = { 282, 283, 284, 285, 286, 287, 288, 289,
    290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300 };
    
    static int tickCount;
    
    public static Image bufferImage;
    public static int[] indexTable;

    public static boolean bonusRound;
    public static int bonusTimer;
    public static int angle;
    public static int[] bulletX;
    public static int[] bulletY;
    public static boolean[] active;
    public static boolean gameOver2;

    public static final void updateFrame3()
    {
        // Bonus round: fire one bullet every third tick until ten are out
        if (GameCanvas.bonusRound && --GameCanvas.angle < 0) {
            GameCanvas.angle = 2;
            GameCanvas.active[GameCanvas.bonusTimer] = true;
            GameCanvas.bulletX[GameCanvas.bonusTimer] = gameVars[15];
            GameCanvas.bulletY[GameCanvas.bonusTimer] = 115;
            // bonusTimer also indexes the three bullet arrays, so they need at least ten slots.
            // After the tenth shot the round ends and the index returns to 0. advanceTurn runs for
            // every shot.
            if (++GameCanvas.bonusTimer >= 10) {
                GameCanvas.bonusRound = false;
                GameCanvas.gameVars[1] = 0;
                GameCanvas.bonusTimer = 0;
            }
            advanceTurn();
        }
        switch (gameVars[19]) {
            case 0:
                // A launch needs no flight in progress (gameVars[1] == 0) and no bonus round.
                if ((GameCanvas.keyPressed & 262176) != 0 && GameCanvas.gameVars[1] == 0 && !GameCanvas.bonusRound) {
                    playMusic(7, -2);
                    advanceTurn();
                } else if ((GameCanvas.eventCountC & 32784) != 0 || (GameCanvas.eventCountC & 65600) != 0) {
                    GameCanvas.gameVars[19] = 1;
                    GameCanvas.gameVars[22] = GameCanvas.gameVars[23];
                }
                break;
            case 1:
                if ((GameCanvas.keyPressed & 262176) != 0 && GameCanvas.gameVars[1] == 0 && !GameCanvas.bonusRound) {
                    advanceTurn();
                }
                if ((GameCanvas.eventCountC & 32784) != 0) {
                    slideCursor(2);
                } else if ((GameCanvas.eventCountC & 65600) != 0) {
                    slideCursor(3);
                } else {
                    GameCanvas.gameVars[19] = 0;
                    GameCanvas.sprites[5].setAnimation(0, 0, true);
                }
                GameCanvas.setEntity(0, 0, GameCanvas.gameVars[26], GameCanvas.gameVars[27], GameCanvas.gameVars[26] + 16, GameCanvas.gameVars[27]);
                break;
            case 2:
                if (GameCanvas.sprites[5].isAnimationDone(0)) {
                    GameCanvas.gameVars[19] = 0;
                    GameCanvas.sprites[5].setAnimation(0, 0, true);
                }
                break;
            case 3:
                if (--GameCanvas.gameVars[21] <= 0) {
                    GameCanvas.gameVars[19] = 0;
                    if (GameCanvas.sprites[5].getAnimation(0) == 6) {
                        // The sprite snaps to object 0's left edge, or 16 in from its right edge,
                        // depending on whether animation 6 was playing. This matches the 16-wide
                        // span passed to setEntity.
                        GameCanvas.gameVars[26] = GameCanvas.gameVars[320];
                    } else {
                        GameCanvas.gameVars[26] = GameCanvas.gameVars[414] - 16;
                    }
                    GameCanvas.sprites[5].setAnimation(0, 0, true);
                    GameCanvas.setEntity(0, 0, GameCanvas.gameVars[26], GameCanvas.gameVars[27], GameCanvas.gameVars[26] + 16, GameCanvas.gameVars[27]);
                }
                break;
            case 5:
                if (GameCanvas.sprites[5].isAnimationDone(0) && GameCanvas.gameVars[20] > 0) {
                    GameCanvas.gameVars[1] = 0;
                    // The board resets only after the animation ends with gameVars[20] still
                    // positive. Otherwise the state stays 5 and the loss check below takes over.
                    resetBoard();
                    GameCanvas.gameVars[19] = 0;
                    GameCanvas.sprites[5].setAnimation(0, 0, true);
                }
                break;
            case 6:
                if (GameCanvas.sprites[5].isAnimationDone(0) && GameCanvas.gameVars[20] > 0) {
                    GameCanvas.gameVars[19] = 0;
                    GameCanvas.sprites[5].setAnimation(0, 0, true);
                }
                break;
            default:
                break;
        }
        switch (GameCanvas.gameVars[28]) {
            case 2:
            case 3:
                // The sprite is visible while gameVars[42] % 6 is 0 to 2 and hidden for 3 to 5, a
                // three-on, three-off blink as the value counts.
                if (GameCanvas.gameVars[42] % 6 < 3) {
                    GameCanvas.sprites[5].setVisible(1);
                    break;
                }
                GameCanvas.sprites[5].setVisible(0);
                break;
            default:
                break;
        }
        // gameVars[41] latches so the loss path runs once. gameVars[71] is the largest 282 value
        // reached by a descending object in updateObjects. A loss clears the stored best score for
        // the level.
        if (GameCanvas.gameVars[20] <= 0 || GameCanvas.gameVars[71] >= 150) {
            if (GameCanvas.gameVars[41] == 0) {
                GameCanvas.gameVars[41] = 1;
                GameCanvas.bestScores[GameCanvas.currentLevel2] = 0;
                startTransition(false);
                GameCanvas.gameOver2 = true;
                GameCanvas.sprites[5].setAnimation(0, 5, true);
            }
        }
        if (GameCanvas.gameVars[65] > 0) {
            GameCanvas.gameVars[65]--;
        }
    }

    public static final void shiftObjects(int delta)
    {
    	int[] gameVars = GameCanvas.gameVars;
        for (int a = 4; a < gameVars[32]; ++a) {
            if (gameVars[a + 47 + 85] >= 2 && gameVars[a + 47 + 85] <= 8) {
            	gameVars[a + 282 + 85] += delta;
            	gameVars[a + 376 + 85] += delta;
            }
        }
    }
    
    public static final int findNearestTarget(int objIdx) {
        int gameVars[]=GameCanvas.gameVars;
        int bestIdx = objIdx;
        // Qualifying objects are type 2 or 3, share objIdx's 235 value, have a larger 282 value
        // and a positive 94 value. The last one in scan order wins, not the closest. If none
        // qualifies, objIdx itself is returned.
        for (int i = 4; i < gameVars[32]; ++i) {
            if ((gameVars[i + 47 + 85] == 3 || gameVars[i + 47 + 85] == 2) && gameVars[i + 235 + 85] == gameVars[objIdx + 235 + 85] && gameVars[i + 282 + 85] > gameVars[objIdx + 282 + 85] && gameVars[i + 94 + 85] > 0) {
                bestIdx = i;
            }
        }
        return bestIdx;
    }
    public static final void checkCollisionAhead() {
        int gameVars[]=GameCanvas.gameVars;
        for (int i = 4; i < gameVars[32]; ++i) {
            if (gameVars[i + 0 + 85] == 1) {
                switch (gameVars[i + 47 + 85]) {
                    case 3:
                    case 2:
                    case 8: {
                        // The edge test uses the position after the next step. Moving right, the
                        // 329 field plus velocity must reach 126; moving left, the 235 field plus
                        // velocity must reach 2. One hit is enough, so it returns at once, and
                        // updateObjects clears gameVars[70] at its end.
                        if ((gameVars[i + 141 + 85] > 0 && gameVars[i + 329 + 85] + gameVars[i + 141 + 85] >= 126) || (gameVars[i + 141 + 85] < 0 && gameVars[i + 235 + 85] + gameVars[i + 141 + 85] <= 2)) {
                            gameVars[70] = 1;
                            return;
                        }
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        }
    }
    /**
     * Per-object fields are parallel tables in this one array. Field k of object i sits at i + 85
     * + 47*k, where k*47 is 0, 47, 94 ... 564, so an object index must stay below 47 or it spills
     * into the next table. The ten shot slots begin at 611 + 85, with their fields ten entries
     * apart. Object 0's fields are also read directly: 320, 367 and 414 are its 235, 282 and 329
     * entries.
     */
    public static int[] gameVars;

    public static final void updateObjects()
    {
        // This flag only limits bossHp to one decrement per call, however many objects reverse.
        boolean awardedExtraLife = true;
        // bossHp counts bounces down and is reset at the start of every call, so after it reaches
        // -1 it returns to 4. Starting at 4, objects descend on the 4th and 5th bounce (bossHp 0
        // and -1), and then the five-bounce cycle repeats.
        if (bossHp < 0) {
            bossHp = 4;
        }
        // Speed comes from the total gathered into gameVars[47] on the previous pass, so it must
        // be read here before it is cleared below. Example: 75 = 6, 47 = 40 and 78 = 10 give 6 - 4
        // = 2, and a floor of gameVars[74] = 3 raises that to 3. gameVars[78] must not be zero.
        gameVars[76] = gameVars[75] - gameVars[47] / gameVars[78];
        if (gameVars[76] < gameVars[74]) {
            gameVars[76] = gameVars[74];
        }
        gameVars[47] = 0;
        gameVars[33] = 4;
        int indexAnimation = gameVars[33] + 34;
       checkCollisionAhead();
        while (gameVars[33] < gameVars[32]) {
            if (gameVars[gameVars[33] + 0 + 85] == 1) {
                switch (gameVars[gameVars[33] + 47 + 85]) {
                    case 2:
                    case 3:
                    case 8: {
                        if (gameVars[gameVars[33] + 47 + 85] == 3 || gameVars[gameVars[33] + 47 + 85] == 2) {
                            if (gameVars[72] == gameVars[33] && gameState == 9) {
                                int before = gameVars[33];
                                int nearest = findNearestTarget(before);
                                spawnShot(nearest, 1);
                                gameVars[72] = 0;
                            }
                        }
                        // A type 8 object fires with a 1 in 51 chance per tick. The mask keeps
                        // nextInt non-negative, so the remainder cannot be negative.
                        if (gameVars[gameVars[33] + 47 + 85] == 8 && (random.nextInt() & 0x7FFFFFFF) % 51 == 20) {
                            spawnShot(gameVars[33], 0);
                        }
                        if ((sprites[6].getAnimation(indexAnimation) == 13 || sprites[6].getAnimation(indexAnimation) == 22 || sprites[6].getAnimation(indexAnimation) == 43 
                        || sprites[6].getAnimation(indexAnimation) == 14 || sprites[6].getAnimation(indexAnimation) == 23 || sprites[6].getAnimation(indexAnimation) == 44 
                         || sprites[6].getAnimation(indexAnimation) == 16 || sprites[6].getAnimation(indexAnimation) == 25 || sprites[6].getAnimation(indexAnimation) == 46
                          || sprites[6].getAnimation(indexAnimation) == 17 || sprites[6].getAnimation(indexAnimation) == 26 || sprites[6].getAnimation(indexAnimation) == 47) 
                        && sprites[6].isAnimationDone(indexAnimation)) {
                            // The variant is 0 or 1, and any larger value in the 470 field counts
                            // as 1. Once a listed animation ends, the object switches to the base
                            // for its type (9, 18 or 39 for negative velocity, 11, 20 or 41
                            // otherwise) plus the variant.
                            int frameBits = gameVars[gameVars[33] + 470 + 85];
                            if (frameBits > 1) {
                                frameBits = 1;
                            }
                            if (gameVars[gameVars[33] + 47 + 85] == 2) {
                                sprites[6].setAnimation(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (9 + frameBits) : (11 + frameBits), true);
                            } else if (gameVars[gameVars[33] + 47 + 85] == 3) {
                                sprites[6].setAnimation(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (18 + frameBits) : (20 + frameBits), true);
                            } else if (gameVars[gameVars[33] + 47 + 85] == 8) {
                                sprites[6].setAnimation(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (39 + frameBits) : (41 + frameBits), true);
                            }
                        }
                        // gameVars[70] was set by checkCollisionAhead before the loop, so every
                        // active object of these types reverses in the same tick, even though only
                        // one reached an edge. The new velocity takes the opposite sign of the old
                        // one and the magnitude gameVars[76].
                        if (gameVars[70] == 1) {
                            if (-gameVars[gameVars[33] + 141 + 85] > 0) {
                                gameVars[gameVars[33] + 141 + 85] = gameVars[76];
                            } else {
                                gameVars[gameVars[33] + 141 + 85] = -gameVars[76];
                            }
                            if (sprites[6].getAnimation(indexAnimation) != 13 && sprites[6].getAnimation(indexAnimation) != 14 && sprites[6].getAnimation(indexAnimation) != 16 
                                && sprites[6].getAnimation(indexAnimation) != 17 && sprites[6].getAnimation(indexAnimation) != 22 && sprites[6].getAnimation(indexAnimation) != 23
                                 && sprites[6].getAnimation(indexAnimation) != 25 && sprites[6].getAnimation(indexAnimation) != 26 && (gameVars[gameVars[33] + 47 + 85] == 3 || gameVars[gameVars[33] + 47 + 85] == 2)) {
                                int spriteBits = gameVars[gameVars[33] + 470 + 85];
                                if (spriteBits > 1) {
                                    spriteBits = 1;
                                }
                                if (gameVars[gameVars[33] + 47 + 85] == 2) {
                                    sprites[gameVars[gameVars[33] + 564 + 85]].setAnimation(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (9 + spriteBits) : (11 + spriteBits), true);
                                } else if (gameVars[gameVars[33] + 47 + 85] == 3) {
                                    sprites[gameVars[gameVars[33] + 564 + 85]].setAnimation(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (18 + spriteBits) : (20 + spriteBits), true);
                                }
                            } else if (sprites[6].getAnimation(indexAnimation) != 43 && sprites[6].getAnimation(indexAnimation) != 44 && sprites[6].getAnimation(indexAnimation) != 46 
                            && sprites[6].getAnimation(indexAnimation) != 47 && gameVars[gameVars[33] + 47 + 85] == 8) {
                                int entityBits = gameVars[gameVars[33] + 470 + 85];
                                if (entityBits > 1) {
                                    entityBits = 1;
                                }
                                sprites[6].setAnimation(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (39 + entityBits) : (41 + entityBits), true);
                            }
                            if (awardedExtraLife) {
                                bossHp--;
                                awardedExtraLife = false;
                            }
                            if (bossHp <= 0) {
                                gameVars[gameVars[33] + 282 + 85] += gameVars[gameVars[33] + 188 + 85];
                                gameVars[gameVars[33] + 376 + 85] += gameVars[gameVars[33] + 188 + 85];
                                if (gameVars[gameVars[33] + 282 + 85] > gameVars[71]) {
                                    gameVars[71] = gameVars[gameVars[33] + 282 + 85];
                                }
                            }
                        }
                        gameVars[gameVars[33] + 235 + 85] += gameVars[gameVars[33] + 141 + 85];
                        gameVars[gameVars[33] + 329 + 85] += gameVars[gameVars[33] + 141 + 85];
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if (gameVars[gameVars[33] + 0 + 85] == 2 && ((gameVars[gameVars[33] + 564 + 85] == 6 && sprites[6].getAnimation(indexAnimation) != 1) || gameVars[gameVars[33] + 564 + 85] != 6) && sprites[6].isAnimationDone(indexAnimation)) {
                gameVars[gameVars[33] + 564 + 85] = 6;
                sprites[gameVars[gameVars[33] + 564 + 85]].setAnimation(indexAnimation, 1, true);
                if (gameVars[gameVars[33] + 517 + 85] != 0) {
                    gameVars[gameVars[gameVars[33] + 517 + 85] - 15 + 611 + 50 + 15 + 25 + 0 + 85] = 0;
                    gameVars[gameVars[33] + 517 + 85] = 0;
                }
            }
            // This sum covers every object from 4 regardless of state. It feeds next call's speed
            // and the launch test in updateEnemyState.
            if (gameVars[gameVars[33] + 94 + 85] > 0) {
                gameVars[47] += gameVars[gameVars[33] + 94 + 85];
            }
            ++gameVars[33];
            ++indexAnimation;
        }
        if (gameVars[72] != 0) {
            // This is re-rolled only while nonzero, so after a shot clears it above it stays 0.
            // The result lies from 4 to gameVars[32] inclusive. A gameVars[32] of 3 makes the
            // divisor zero and throws.
            gameVars[72] = (random.nextInt() & 0x7FFFFFFF) % (gameVars[32] - 4 + 1) + 4;
        }
        gameVars[70] = 0;
        if (gameVars[40] <= 0 && gameVars[41] == 0) {
            gameVars[41] = 1;
            // gameVars[41] latches so this runs once. Example: 84 = 1200 and gameVars[20] = 3 add
            // 1500 to the level's best score.
            bestScores[currentLevel2] += gameVars[84] + gameVars[20] * 100;
            resultLines = new String[5];
            resultLines[0] = strings[61] + "  " + gameVars[84];
            resultLines[1] = strings[115] + "  " + gameVars[20] + " X 100";
            resultLines[2] = "------------------";
            resultLines[3] = strings[156] + ":  " + (gameVars[84] + gameVars[20] * 100);
            resultLines[4] = strings[158] + ":  " + bestScores[currentLevel2];
            startTransition(true);
            gameOver2 = true;
        }
    }
    
    public static final void updateEnemyState()
    {
    	if (GameCanvas.gameVars[45] == 0) {
            return;
        }
        gameVars[33] = gameVars[43];
        int animationIndex = gameVars[33] + 34;
        
        // A launch happens when gameVars[44] * gameVars[46] exceeds four times last tick's total
        // in gameVars[47], and only from idle state 0. Each launch spends one from gameVars[44].
        // Example: 44 = 3, 46 = 10 and 47 = 5 give 30 > 20.
        if (GameCanvas.gameVars[44] * GameCanvas.gameVars[46] > GameCanvas.gameVars[47] * 4 && GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85] == 0) {
            GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85] = 3;
            sprites[6].setAnimation(animationIndex, 61, true);
            GameCanvas.gameVars[44]--;
        }
        switch (GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85]) {
            case 3: {
                // Each |d| <= 2 window spans five values, so steps of 2 cannot skip past it and
                // every phase reaches its target.
                if (Math.abs(GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] - 8) <= 2) {
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85] = 2;
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] += 2;
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 329 + 85] += 2;
                    break;
                }
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] += 2;
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 329 + 85] += 2;
                break;
            }
            case 2: {
                if (Math.abs(GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85] - GameCanvas.gameVars[45]) <= 2) {
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85] = 4;
                    // The object snaps exactly onto gameVars[45], then moves with velocity 2 and
                    // is marked active in field 0.
                    GameCanvas.gameVars[85 + GameCanvas.gameVars[33] + 282] = GameCanvas.gameVars[85 + GameCanvas.gameVars[33] + 376] = GameCanvas.gameVars[45];
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 141 + 85] = 2;
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 0 + 85] = 1;
                    break;
                }
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85] += GameCanvas.gameVars[GameCanvas.gameVars[33] + 141 + 85];
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 376 + 85] = GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85];
                break;
            }
            case 5: {
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85] = 4;
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] += GameCanvas.gameVars[GameCanvas.gameVars[33] + 141 + 85];
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 329 + 85] += GameCanvas.gameVars[GameCanvas.gameVars[33] + 141 + 85];
                break;
            }
            case 4: {
                // State 4 ends once x passes 108. State 6 first waits for animation 60 to finish,
                // then climbs by 2 to 25. State 7 then moves on by 2 until it passes 128, where
                // resetObject parks it.
                if (GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] > 108) {
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85] = 6;
                    break;
                }
                // Drop a new shot only while none of the ten shot slots is in use
                boolean canShoot = true;
                int slot = 0;
                while (slot < 10) {
                    if (GameCanvas.gameVars[slot + 611 + 0 + 85] == 1) {
                        canShoot = false;
                        break;
                    }
                    ++slot;
                }
                // The chance is 1 in 26 per tick, and only when every slot is free, so at most one
                // shot is in flight.
                if (canShoot && (random.nextInt() & 0x7FFFFFFF) % 26 == 1) {
                    for (slot = 0; slot < 10; ++slot) {
                        if (GameCanvas.gameVars[slot + 611 + 0 + 85] == 0) {
                            GameCanvas.gameVars[slot + 611 + 0 + 85] = 1;
                            GameCanvas.gameVars[slot + 611 + 10 + 85] = 2;
                            // The shot starts at the middle of the object's span; for example, 40
                            // and 56 give 48. Animation 9 + type - 1 is 10 for type 2.
                            GameCanvas.gameVars[slot + 611 + 20 + 85] = (GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] + GameCanvas.gameVars[GameCanvas.gameVars[33] + 329 + 85]) / 2;
                            GameCanvas.gameVars[slot + 611 + 30 + 85] = GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85];
                            GameCanvas.gameVars[slot + 611 + 40 + 85] = 5;
                            sprites[7].setAnimation(5 + slot, 9 + GameCanvas.gameVars[slot + 611 + 10 + 85] - 1, true);
                            break;
                        }
                    }
                }
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] += GameCanvas.gameVars[GameCanvas.gameVars[33] + 141 + 85];
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 329 + 85] += GameCanvas.gameVars[GameCanvas.gameVars[33] + 141 + 85];
                break;
            }
            case 6: {
                if (sprites[6].getAnimation(animationIndex) == 60) {
                    if (sprites[6].isAnimationDone(animationIndex)) {
                        sprites[6].setAnimation(animationIndex, 61, true);
                    }
                    break;
                }
                if (Math.abs(GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85] - 25) <= 2) {
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85] = 7;
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85] = GameCanvas.gameVars[GameCanvas.gameVars[33] + 376 + 85] = 25;
                    break;
                }
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85] -= 2;
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 376 + 85] = GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85];
                break;
            }
            case 7: {
                if (GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] > 128) {
                    resetObject(GameCanvas.gameVars[33]);
                    break;
                }
                if (sprites[6].getAnimation(animationIndex) == 60) {
                    if (sprites[6].isAnimationDone(animationIndex)) {
                        sprites[6].setAnimation(animationIndex, 61, true);
                    }
                    break;
                }
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] += 2;
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 329 + 85] += 2;
                break;
            }
        }
        // gameVars[80] follows this object's 282 value while it is out of idle state 0.
        if (GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85] != 0) {
            GameCanvas.gameVars[80] = GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85];
        }
    }
    public static final void resetObject(int idx)
    {
    	int[] gameVars = GameCanvas.gameVars;
        gameVars[idx + 235 + 85] = -16;
        gameVars[idx + 282 + 85] = 125;
        gameVars[idx + 329 + 85] = -4;
        gameVars[idx + 376 + 85] = 125;
        gameVars[idx + 423 + 85] = 0;
        // The direction points toward gameVars[45] from the parked value 125: +2 when 125 <=
        // gameVars[45], otherwise -2.
        gameVars[idx + 141 + 85] = ((gameVars[idx + 282 + 85] <= gameVars[45]) ? 2 : -2);
        sprites[6].setAnimation(idx + 34, 57, true);
    }
    public static final void collectItems()
    {
    	int[] gameVars = GameCanvas.gameVars;
        int itemFrame = sprites[8].getIndex(0);
        // The catch box is 12 wide and starts 4 left of the midpoint of object 0's span. Unlike
        // the other scans, this one starts at index 0.
        int itemLeft = (gameVars[320] + gameVars[414]) / 2 - 4;
        int itemTop = sprites[8].getOffset(itemFrame, 0) + gameVars[367];
        gameVars[33] = 0;
        int itemRight = 0;
        while (gameVars[33] < gameVars[32]) {
            if (gameVars[gameVars[33] + 47 + 85] == 2 || gameVars[gameVars[33] + 47 + 85] == 3 || gameVars[gameVars[33] + 47 + 85] == 8) {
                int objLeft = gameVars[gameVars[33] + 235 + 85];
                int objRight = itemRight;
                int objBottom = itemRight;
                int objTop = gameVars[gameVars[33] + 376 + 85];
                if (objLeft > itemLeft && objLeft < itemLeft + 12 && objTop > itemTop && gameVars[gameVars[33] + 94 + 85] > 0) {
                    int animationIndex = gameVars[33] + 34;
                    sprites[6].setAnimation(animationIndex, 0, false);
                    // Integer division runs first, so 30 / 20 * 50 scores 50, not 75. gameVars[2]
                    // must not be zero.
                    gameVars[84] += gameVars[gameVars[33] + 94 + 85] / gameVars[2] * 50;
                    gameVars[gameVars[33] + 94 + 85] = 0;
                    destroyEntity(gameVars[33]);
                }
            }
            ++gameVars[33];
        }
    }
    
    public static final void updateBullets()
    {
        for (int i = 0; i < GameCanvas.bonusTimer; ++i) {
            if (GameCanvas.active[i]) {
                // Bullets rise 25 per tick. One that passes the top is still tested for hits this
                // tick. Only slots below bonusTimer are moved.
                GameCanvas.bulletY[i] -= 25;
                if (GameCanvas.bulletY[i] <= 0) {
                    GameCanvas.active[i] = false;
                }
                checkBulletHits(i);
            }
        }
    }
    
    public static final void checkBulletHits(int i)
    {
    	int[] gameVars = GameCanvas.gameVars;
    	GameCanvas.gameVars[33] = 4;
        while (gameVars[33] < gameVars[32]) {
            // The object box runs from its 235 to its 329 value across, and from 23 above its 282
            // value down to it. The bullet box is 8 by 8. A hit clears the bullet, but the scan
            // goes on, so one bullet can remove several overlapping objects.
            if (gameVars[gameVars[33] + 0 + 85] == 1 && (gameVars[gameVars[33] + 47 + 85] == 3 || gameVars[gameVars[33] + 47 + 85] == 2 || gameVars[gameVars[33] + 47 + 85] == 8) 
            && rectsOverlap(gameVars[gameVars[33] + 235 + 85], gameVars[gameVars[33] + 282 + 85] - 23, gameVars[gameVars[33] + 329 + 85], gameVars[gameVars[33] + 282 + 85], GameCanvas.bulletX[i], GameCanvas.bulletY[i], 
            GameCanvas.bulletX[i] + 8, GameCanvas.bulletY[i] + 8)) {
                int animationIndex = gameVars[33] + 34;
                sprites[6].setAnimation(animationIndex, 0, false);
                // Scoring here matches collectItems.
                gameVars[84] += gameVars[gameVars[33] + 94 + 85] / gameVars[2] * 50;
                gameVars[gameVars[33] + 94 + 85] = 0;
                destroyEntity(gameVars[33]);
                GameCanvas.active[i] = false;
            }
            ++gameVars[33];
        }
    }

    public static final void runMovement()
    {
        switch (GameCanvas.gameVars[1]) {
            case 1: {
                updateHistory(true);
                GameCanvas.gameVars[6] = GameCanvas.gameVars[4];
                while (GameCanvas.gameVars[6] > 0) {
                    GameCanvas.gameVars[37] = 0;
                    GameCanvas.gameVars[10] = (GameCanvas.gameVars[9] = 0);
                    GameCanvas.gameVars[36] = -1;
                    GameCanvas.gameVars[7] = GameCanvas.gameVars[12];
                    GameCanvas.gameVars[8] = GameCanvas.gameVars[13];
                    // Positions 12 and 13 keep 8 fractional bits, which are shifted off to get
                    // pixels. The distance-times-sine product drops 12 bits before being added.
                    // The y step uses sin(90 - angle) with its sign flipped.
                    int dx = GameCanvas.gameVars[6] * fixedSin(GameCanvas.gameVars[3]);
                    dx = clampToLimit(dx);
                    GameCanvas.gameVars[12] += (dx >> 12);
                    int dy = -GameCanvas.gameVars[6] * fixedSin(90 - GameCanvas.gameVars[3]);
                    dy = clampToLimit(dy);
                    GameCanvas.gameVars[13] += (dy >> 12);
                    GameCanvas.gameVars[33] = 0;
                    while (GameCanvas.gameVars[33] < GameCanvas.gameVars[32]) {
                        // The hit mask in gameVars[38] holds one bit per object index. Java masks
                        // int shift counts to five bits, so index 32 would test the same bit as
                        // index 0.
                        if (GameCanvas.gameVars[GameCanvas.gameVars[33] + 0 + 85] == 1 && (GameCanvas.gameVars[38] & 1 << GameCanvas.gameVars[33]) == 0 && overlapsPlayer(GameCanvas.gameVars[33])) {
                            int ex0 = GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85];
                            int ey0 = GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85];
                            int ex2 = GameCanvas.gameVars[GameCanvas.gameVars[33] + 329 + 85];
                            int ey2 = GameCanvas.gameVars[GameCanvas.gameVars[33] + 376 + 85];
                            int px0 = GameCanvas.gameVars[7] >> 8;
                            int py0 = GameCanvas.gameVars[8] >> 8;
                            int px2 = GameCanvas.gameVars[12] >> 8;
                            int py2 = GameCanvas.gameVars[13] >> 8;
                            if (computeIntersection(ex0, ey0, ex2, ey2, px0, py0, px2, py2)) {
                                // Intersection point must lie inside both segments' bounding boxes
                                int ixMin = (ex0 < ex2) ? ex0 : ex2;
                                if (ixMin > ((px0 < px2) ? px0 : px2)) {
                                    ixMin = ((ex0 < ex2) ? ex0 : ex2);
                                }
                                else {
                                    ixMin = ((px0 < px2) ? px0 : px2);
                                }
                                int ixMax = (ex0 > ex2) ? ex0 : ex2;
                                if (ixMax < ((px0 > px2) ? px0 : px2)) {
                                    ixMax = ((ex0 > ex2) ? ex0 : ex2);
                                }
                                else {
                                    ixMax = ((px0 > px2) ? px0 : px2);
                                }
                                int iyMin = (ey0 < ey2) ? ey0 : ey2;
                                if (iyMin > ((py0 < py2) ? py0 : py2)) {
                                    iyMin = ((ey0 < ey2) ? ey0 : ey2);
                                }
                                else {
                                    iyMin = ((py0 < py2) ? py0 : py2);
                                }
                                int iyMax = (ey0 > ey2) ? ey0 : ey2;
                                if (iyMax < ((py0 > py2) ? py0 : py2)) {
                                    iyMax = ((ey0 > ey2) ? ey0 : ey2);
                                }
                                else {
                                    iyMax = ((py0 > py2) ? py0 : py2);
                                }
                                if (GameCanvas.gameVars[34] >= ixMin && GameCanvas.gameVars[34] <= ixMax && GameCanvas.gameVars[35] >= iyMin && GameCanvas.gameVars[35] <= iyMax) {
                                    int newDist = distanceApprox(px0, py0, GameCanvas.gameVars[34], GameCanvas.gameVars[35]);
                                    // This keeps the hit nearest the start of this step.
                                    // gameVars[11] holds the best distance so far and is only
                                    // compared once gameVars[36] holds an index.
                                    if (GameCanvas.gameVars[36] == -1 || (GameCanvas.gameVars[36] != -1 && newDist < GameCanvas.gameVars[11])) {
                                        GameCanvas.gameVars[36] = GameCanvas.gameVars[33];
                                        GameCanvas.gameVars[9] = GameCanvas.gameVars[34];
                                        GameCanvas.gameVars[10] = GameCanvas.gameVars[35];
                                        GameCanvas.gameVars[11] = newDist;
                                    }
                                }
                            }
                        }
                        ++GameCanvas.gameVars[33];
                    }
                    if (GameCanvas.gameVars[36] >= 0) {
                        updateHitMask();
                        GameCanvas.gameVars[12] = GameCanvas.gameVars[9] << 8;
                        GameCanvas.gameVars[13] = GameCanvas.gameVars[10] << 8;
                        updateEntity(GameCanvas.gameVars[36]);
                    }
                    else {
                        // Only this branch zeroes gameVars[6] here. With no hit, the loop ends.
                        // After a hit, the loop repeats from the snapped point unless the calls
                        // above shrink gameVars[6].
                        GameCanvas.gameVars[6] = 0;
                    }
                }
                // Height gameVars[14] rises by gameVars[5], which loses 256 every tick. On
                // reaching 0 the height clamps and the velocity restarts at gameVars[56]. Example:
                // height 100 with velocity 300 becomes 400 with velocity 44, and the next tick
                // gives 444 with velocity -212.
                GameCanvas.gameVars[14] += GameCanvas.gameVars[5];
                GameCanvas.gameVars[5] -= 256;
                if (GameCanvas.gameVars[14] <= 0) {
                    GameCanvas.gameVars[14] = 0;
                    GameCanvas.gameVars[5] = GameCanvas.gameVars[56];
                }
                setPixelPosition(GameCanvas.gameVars[12], GameCanvas.gameVars[13], GameCanvas.gameVars[14]);
                // Excluding states 5 and 6 makes this fire once. The threshold is object 0's 282
                // field plus 40.
                if (GameCanvas.gameVars[19] != 5 && GameCanvas.gameVars[19] != 6 && GameCanvas.gameVars[16] > GameCanvas.gameVars[367] + 40) {
                    GameCanvas.gameVars[19] = 5;
                    GameCanvas.sprites[5].setAnimation(0, 5, false);
                    playMusic(-1, -2);
                    break;
                }
                break;
            }
            default: {
                updateHistory(false);
                break;
            }
        }
    }

    public static int eventCountC;
    public static int[] intVector;
    public static int keyPressed;
    public static Object listActive;
    public static int gameState;
    public static int[] bestScores;
    public static int currentLevel2;
    public static int dropState;
    public static int craneX;
    public static int[] activeLanes;
    public static int limitC;
    public static int lifeCounter;
    public static boolean paused2;
    public static int[][] grid;
    public static int bossHp;
    public static int cooldown;
    public static int blinkTimer2;
    public static int gridLimit;
    public static boolean alarmOn;
    public static boolean[] enabledFlags;
    public static int[] headerInfo;
    public static int[] ammoCounts;
    public static long lastFrameTime;
    public static Sprite[] sprites;
    public static String[] strings;
    public static Object itemQueue;
    public static int[] eventVector;
    public static String[] resultLines;
}
