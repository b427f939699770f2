import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so only one game can be in progress at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static Random random = new Random();
   public static int[] frameIdsA = new int[]{162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179, 180, 181, 182, 183, 184, 185};
   public static int[] frameIdsB = new int[]{211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231};
   public static int[] frameIdsC = new int[]{257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281};
   public static int[] frameIdsD = new int[]{282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300};
   static int phase2;
   static int tickCount;
   public static Image backImage;
   public static Graphics backGraphics;
   public static byte[] packedData2;
   public static int[] slotsA;
   public static int[] indexTable;
   public static int[] buttonMasks;
   public static int animPhase;
   public static int animStep2;
   public static int dragY;
   public static int frameCounter4;
   public static boolean paused3;
   public static int blinkTimer3;
   public static Screen menu;
   public static int scrollX;
   public static int scrollY;
   public static Screen bufferStore;
   public static int comboCount;
   public static int cursorX;
   public static boolean paused;
   public static boolean soundOn;
   public static Sprite[] sprites;
   public static byte[][] levelData;
   public static String[] strings;
   public static int[][] frameTable;
   public static int currentLevel2;
   public static boolean confirmed;
   public static boolean cancelled;
   public static byte levelIndex;
   public static int gameState;
   public static String[] resultLines;
   public static int[] bestScores;
   public static boolean dirty3;
   static int[] lastX;
   static int[] lastY;
   /**
    * Cell origin last drawn into each buffer, -1 on both axes meaning none yet.
    */
   static int[] queueC;
   static int[] queueD;
   static int[] clipX2;
   static int[] clipY2;
   static int[] clipW2;
   static int[] clipH2;
   /**
    * Buffer size in pixels, used as the wrap modulus, so it must be non-zero.
    */
   static int[] queueI;
   static int[] queueJ;
   static int[] cellW;
   static int[] cellH;
   static Image[] slotImages;
   static Graphics[] slotGraphics;
   public static long lastFrameTime2;
   public static Graphics screenGraphics;
   public static int blinkPhase2;
   public static int frameCounter3;
   public static int fpsCounter;
   public static int[] levelProgress;
   public static int keyPressed;
   public static int eventCountC;
   public static boolean forceRedraw;
   /**
    * Has 164 entries from stage 0 until stage 3. Entries 68 to 163 are exactly the 12 slot records
    * of 8 (68 + 12 * 8 = 164).
    */
   public static int[] gameVars;
   public static int offsetX;
   public static int offsetY;

   // Redraws the whole buffer when the view jumped too far, otherwise only the newly exposed strips
   static final void moveView(int index, int x, int y) {
      int newCellX = x / 16;
      int newCellY = y / 16;
      int oldCellX = lastX[index] / 16;
      int oldCellY = lastY[index] / 16;
      if (newCellX != queueC[index] || newCellY != queueD[index]) {
         // Reusing the buffer needs a previous origin (-1 on both axes means none) and a move of
         // fewer cells than the view spans on each axis. Otherwise nothing of the old contents can
         // be kept.
         if ((queueC[index] != -1 || queueD[index] != -1) && absValue(newCellX - oldCellX) < cellW[index] && absValue(newCellY - oldCellY) < cellH[index]) {
            // splitX/splitY take the smaller of the old and new cell index, and restX/restY take
            // the larger one.
            int splitX = x >= lastX[index] ? oldCellX : newCellX;
            int splitY = y >= lastY[index] ? oldCellY : newCellY;
            int restX = newCellX + oldCellX - splitX;
            int restY = newCellY + oldCellY - splitY;
            int firstX;
            // The first strip is the newly exposed columns over the full new height. Example with
            // cellW 9, moving from cell 3 to 5: columns 12 to 14, end exclusive. Moving back from
            // 5 to 3: columns 3 to 5.
            int firstW = (firstX = lastX[index] < x ? splitX + cellW[index] : splitX) - splitX + restX;
            int firstY;
            // In every direction firstY comes out as newCellY.
            int firstH = (firstY = lastY[index] > y ? splitY : restY) + cellH[index];
            drawMapRegion(index, firstX, firstY, firstW, firstH);
            // The second strip is the newly exposed rows, limited to the columns the old and new
            // view share, so the corner is not drawn twice. When an axis did not move its span is
            // empty and drawMapRegion draws nothing.
            firstX = restX;
            firstW = splitX + cellW[index];
            firstY = lastY[index] < y ? splitY + cellH[index] : splitY;
            firstH = lastY[index] < y ? restY + cellH[index] : restY;
            drawMapRegion(index, firstX, firstY, firstW, firstH);
         } else {
            drawMapRegion(index, newCellX, newCellY, newCellX + cellW[index], newCellY + cellH[index]);
         }

         queueC[index] = newCellX;
         queueD[index] = newCellY;
         lastX[index] = x;
         lastY[index] = y;
      } else {
         // Within the same cell the buffer already holds the right tiles. Only the pixel position
         // is kept, for the next direction test.
         lastX[index] = x;
         lastY[index] = y;
      }
   }

   // The buffer wraps around, so it is drawn as four clipped quarters
   static final void drawTiled(int index, Graphics graphics, int x, int y, int worldX, int worldY) {
      int mainYX;
      int bottomY1;
      int bottomY2;
      int bottomX;
      // The buffer must be current before its wrap offsets are used.
      moveView(index, worldX, worldY);
      // World coordinates should be non-negative, since Java's % keeps the dividend's sign.
      // Example: buffer width 144 and worldX 200 give offset 56, a left piece 88 px wide and a
      // right piece 56 px wide.
      mainYX = worldX % queueI[index];
      bottomX = worldY % queueJ[index];
      bottomY1 = queueI[index] - mainYX;
      bottomY2 = queueI[index] - bottomY1;
      // From here worldY and worldX hold the heights of the upper and lower pieces, not world
      // coordinates.
      worldY = queueJ[index] - bottomX;
      worldX = queueJ[index] - worldY;
      // Each quarter draws the whole buffer image, shifted so the wanted part lands inside the
      // rectangle. Quarters of zero width or height are skipped.
      drawClippedImage(index, graphics, slotImages[index], x, y, bottomY1, worldY, x - mainYX, y - bottomX);
      drawClippedImage(index, graphics, slotImages[index], x + bottomY1, y, bottomY2, worldY, x + bottomY1, y - bottomX);
      drawClippedImage(index, graphics, slotImages[index], x, y + worldY, bottomY1, worldX, x - mainYX, y + worldY);
      drawClippedImage(index, graphics, slotImages[index], x + bottomY1, y + worldY, bottomY2, worldX, x + bottomY1, y + worldY);
   }

   /**
    * Intersects the rectangle with the clip rectangle of this index and draws only if something is
    * left. Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   private static void drawClippedImage(int index, Graphics graphics, Image image, int x, int y, int w, int h, int drawX, int drawY) {
      if (x < clipX2[index]) {
         w = w - clipX2[index] + x;
         x = clipX2[index];
      }

      if (y < clipY2[index]) {
         h = h - clipY2[index] + y;
         y = clipY2[index];
      }

      if (x + w > clipX2[index] + clipW2[index]) {
         w = clipX2[index] + clipW2[index] - x;
      }

      if (y + h > clipY2[index] + clipH2[index]) {
         h = clipY2[index] + clipH2[index] - y;
      }

      if (w > 0 && h > 0) {
         applyClip(graphics, x, y, w, h);
         graphics.drawImage(image, drawX, drawY, 20);
      }
   }

   /**
    * Arguments are cell coordinates with exclusive ends. An empty span on either axis draws
    * nothing. The region is split at the buffer's wrap edges, so each loop runs at most twice.
    */
   static final void drawMapRegion(int index, int x1, int y1, int x2, int y2) {
      if (x1 != x2 && y1 != y2) {
         int startPx = x1 * 16;
         int startPy = y1 * 16;
         int offX = startPx % queueI[index];
         int regionW = (x2 - x1) * 16;
         // rowPy is the world x of the buffer's left edge for the current piece. tileStartX is the
         // world y of its top edge.
         int rowPy = startPx - offX;

         // The outer loop splits along x and the inner loop along y. Example with buffer width
         // 144: a region starting at px 128, 32 px wide, is drawn from buffer x 128, then the
         // remaining 16 px from buffer x 0 with rowPy advanced by 144.
         for(int row = 0; row < 2; ++row) {
            int offY = startPy % queueJ[index];
            int regionH = (y2 - y1) * 16;
            int tileStartX = startPy - offY;

            for(int col = 0; col < 2; ++col) {
               registerClip(slotGraphics[index], offX, offY, regionW, regionH);
               // Any mode other than 9 or 8 leaves the region as it was.
               if (levelProgress[fpsCounter] == 9) {
                  drawTimer(slotGraphics[index], 0, tileStartX);
               } else if (levelProgress[fpsCounter] == 8) {
                  drawWorld(slotGraphics[index], rowPy, 0, queueI[index]);
               }

               removeClip(slotGraphics[index]);
               if (offY + regionH <= queueJ[index]) {
                  break;
               }

               tileStartX += queueJ[index];
               regionH -= queueJ[index] - offY;
               offY = 0;
            }

            if (offX + regionW <= queueI[index]) {
               break;
            }

            rowPy += queueI[index];
            regionW -= queueI[index] - offX;
            offX = 0;
         }

      }
   }

   // Stage 0 sets up, 1 updates, 2 draws, 8 stores the result, 3 cleans up;
   // each of the 12 slots uses 8 entries of gameVars starting at index 68
   public static final void runStage(int stage) {
      int i;
      if (stage == 0) {
         frameCounter3 = 0;
         // Only stage 0 allocates gameVars, so it must run before stages 1 and 2 and again after
         // stage 3.
         gameVars = new int[164];
         menu = new Screen(5120);
         bufferStore = new Screen(5120);
         // Each level has a 21-byte record at 21 * levelIndex. & 255 reads the bytes as 0 to 255.
         gameVars[8] = levelData[0][0 + 21 * levelIndex] & 255;
         // Byte 240 gives 128 and 120 gives 64. Bytes 0 and 1 give 0, and the division 6480 /
         // gameVars[10] in stage 1 then throws.
         gameVars[10] = (levelData[0][10 + 21 * levelIndex] & 255) * 128 / 240;
         gameVars[11] = levelData[0][11 + 21 * levelIndex] & 255;
         gameVars[12] = levelData[0][12 + 21 * levelIndex] & 255;
         gameVars[13] = levelData[0][13 + 21 * levelIndex] & 255;
         // Byte 30 gives 3000 here. The target in gameVars[16] is then halved, so byte 30 there
         // gives 1500.
         gameVars[14] = 100 * (levelData[0][14 + 21 * levelIndex] & 255);
         gameVars[15] = 100 * (levelData[0][15 + 21 * levelIndex] & 255);
         gameVars[16] = 100 * (levelData[0][16 + 21 * levelIndex] & 255);
         gameVars[16] = gameVars[16] >> 1;
         gameVars[28] = levelData[0][17 + 21 * levelIndex] & 255;
         gameVars[17] = levelData[0][18 + 21 * levelIndex] & 255;
         gameVars[45] = levelData[0][19 + 21 * levelIndex] & 255;
         gameVars[18] = levelData[0][20 + 21 * levelIndex] & 255;
         gameVars[49] = 13;

         for(i = 0; i < 12; ++i) {
            gameVars[68 + i * 8 + 0] = 0;
         }

         dragY = 1;
         frameCounter4 = -1;
         paused3 = true;
         blinkTimer3 = 30;
         clearFlag(1);
         setFlag(16);
         gameVars[31] = levelData[0][0 + 21 * levelIndex] & 255;
         gameVars[32] = frameTable[0 + levelIndex].length / 3;
         gameVars[35] = 0;
         // The countdown ends a round only on reaching exactly 0, so -1 keeps it idle.
         gameVars[40] = -1;
         gameVars[47] = 1;
         gameVars[54] = 0;
         gameVars[55] = 2;
         gameVars[56] = -1;
         animStep2 = 0;
         gameVars[58] = 0;
         if (gameVars[8] > 1) {
            sprites[3].setAnimation(104, 2, true);
            gameVars[38] = 140;
            gameVars[39] = 80;
            gameVars[41] = 134;
            gameVars[48] = 0;
         } else {
            sprites[3].setAnimation(104, 2, true);
            gameVars[38] = 120;
            gameVars[39] = 130;
            gameVars[41] = 108;
            gameVars[48] = 0;
         }

         gameVars[6] = 0;
         gameVars[22] = 0;
         gameVars[1] = 0;
         gameVars[4] = 0;
         gameVars[36] = 50;
         gameVars[25] = 5;
         sprites[3].setAnimation(10, 6, true);
         sprites[3].setAnimation(107, 1, true);
         sprites[3].setAnimation(105, 4, true);
         sprites[3].setAnimation(109, 9, true);
         sprites[3].setAnimation(110, 8, true);
         sprites[1].setAnimation(6, 0, false);
         gameVars[44] = 2;
         sprites[gameVars[44]].setAnimation(100, 0, true);
         sprites[gameVars[44]].setAnimation(101, 1, true);
         sprites[0].setAnimation(11, 15, true);
         sprites[4].setAnimation(102, 1, true);
         sprites[4].setAnimation(103, 4, true);
         sprites[1].setAnimation(108, 8, true);
         sprites[3].setAnimation(106, 5, true);
         clearFlag(4);
         gameState = 7;
         scrollX = 5;
         menu.setSize(scrollX, 5);
         scrollY = 0;
         comboCount = 5;
         bufferStore.setSize(comboCount, 5);
         cursorX = 0;
         paused = true;
      }

      if (stage == 1) {
         if (gameState == 9) {
            animateGauge();
            animateMarker(soundOn);
            // Flag 16 from stage 0 makes the first update start the clock instead of advancing it.
            if (hasFlag(16)) {
               gameVars[42] = 6480 / gameVars[10];
               gameVars[34] = frameTable[0 + levelIndex][0];
               lastFrameTime2 = System.currentTimeMillis();
               gameVars[43] = 0;
               gameVars[43] = gameVars[34];
               // Equals gameVars[42], since gameVars[43] was just set to gameVars[34]. Example:
               // speed 64 gives 6480 / 64 = 101.
               gameVars[59] = gameVars[43] + gameVars[42] - gameVars[34];
               clearFlag(16);
            } else {
               i = (int)(System.currentTimeMillis() - lastFrameTime2);
               lastFrameTime2 = System.currentTimeMillis();
               // A gap over 200 ms counts as 90 ms, so a stall does not jump the clock.
               if (i > 200) {
                  i = 90;
               }

               gameVars[43] += i;
               // Flag 1 limits this to once per round.
               if (!hasFlag(1) && gameVars[43] >= gameVars[59]) {
                  System.currentTimeMillis();
                  gameVars[56] = 100;
                  playMusic(13, -1);
                  setFlag(1);
               }

               if (gameVars[0] == 0) {
                  --gameVars[40];
                  if (gameVars[40] == 0) {
                     if (gameVars[1] >= gameVars[16]) {
                        sprites[1].setAnimation(6, 3, false);
                        gameVars[0] = 1;
                     } else {
                        gameVars[0] = 2;
                        sprites[1].setAnimation(6, 4, false);
                     }

                     boolean won;
                     // A win adds the score to bestScores; a loss resets it to 0.
                     if (won = gameVars[1] >= gameVars[16]) {
                        bestScores[currentLevel2] += gameVars[1];
                        resultLines = new String[2];
                        resultLines[0] = strings[61] + ":  " + gameVars[1];
                        resultLines[1] = strings[156] + ":  " + bestScores[currentLevel2];
                     } else {
                        bestScores[currentLevel2] = 0;
                     }

                     startTransition(won);
                     clearFlag(4);
                     // Returning also skips the gameVars[7] and [47] counters and update() for
                     // this tick.
                     return;
                  }

                  spawnEntity();
                  boolean changed = false;
                  boolean anyActive = false;

                  for(int slot = 0; slot < 12; ++slot) {
                     // Slot state at offset 0: 0 free, 1 moving, 2 waiting for animation 12 +
                     // slot, 3 held, 4 missed. Offset 7 indexes buttonMasks, and offset 6 of -1
                     // marks a single press.
                     if (gameVars[68 + slot * 8 + 0] != 0) {
                        if (gameVars[68 + slot * 8 + 0] == 1) {
                           gameVars[68 + slot * 8 + 5] -= gameVars[10];
                           if (gameVars[68 + slot * 8 + 0] != 3) {
                              gameVars[68 + slot * 8 + 3] -= gameVars[10];
                           }

                           if (isInRange(slot)) {
                              if ((keyPressed & buttonMasks[gameVars[68 + slot * 8 + 7]]) != 0) {
                                 if (gameVars[68 + slot * 8 + 6] == -1) {
                                    gameVars[68 + slot * 8 + 0] = 2;
                                    sprites[0].setAnimation(12 + slot, 10 + gameVars[68 + slot * 8 + 7], false);
                                    endRound(true);
                                 } else {
                                    // A hold zeroes offset 3 and keeps the remaining length in
                                    // offset 5.
                                    gameVars[68 + slot * 8 + 0] = 3;
                                    gameVars[68 + slot * 8 + 5] -= gameVars[68 + slot * 8 + 3];
                                    gameVars[68 + slot * 8 + 3] = 0;
                                    sprites[0].setAnimation(11, 16, true);
                                    sprites[0].setAnimation(12 + slot, 10 + gameVars[68 + slot * 8 + 7], true);
                                 }
                              } else if ((keyPressed & 0x7c174) != 0 && gameVars[68 + slot * 8 + 6] == -1) {
                                 changed = true;
                                 gameVars[68 + slot * 8 + 0] = 4;
                              }
                           } else if (isPassed(slot, false)) {
                              changed = true;
                              gameVars[68 + slot * 8 + 0] = 0;
                           }
                        } else if (gameVars[68 + slot * 8 + 0] == 4) {
                           // A missed slot keeps moving until offset 3 drops below -12.
                           if (gameVars[68 + slot * 8 + 3] < -12) {
                              gameVars[68 + slot * 8 + 0] = 0;
                           } else {
                              gameVars[68 + slot * 8 + 3] -= gameVars[10];
                           }
                        } else if (gameVars[68 + slot * 8 + 0] == 2) {
                           if (sprites[0].isAnimationDone(12 + slot)) {
                              gameVars[68 + slot * 8 + 0] = 0;
                           }
                        } else if (gameVars[68 + slot * 8 + 0] == 3) {
                           gameVars[68 + slot * 8 + 5] -= gameVars[10];
                           // The hold completes only on the tick offset 5 equals offset 3, which
                           // is 0 here. Releasing early frees the slot as a miss.
                           if ((eventCountC & buttonMasks[gameVars[68 + slot * 8 + 7]]) != 0) {
                              if (gameVars[68 + slot * 8 + 5] == gameVars[68 + slot * 8 + 3]) {
                                 gameVars[68 + slot * 8 + 0] = 0;
                                 endRound(true);
                              } else {
                                 // Restarting the gauge on every held tick delays its bonus until
                                 // the hold ends.
                                 resetGauge();
                              }
                           } else {
                              changed = true;
                              gameVars[68 + slot * 8 + 0] = 0;
                           }
                        }

                        if (isInRange(slot)) {
                           anyActive = true;
                        }
                     }
                  }

                  // A game key pressed with no slot in range is also a miss.
                  if (!anyActive && (keyPressed & 0x7c174) != 0) {
                     changed = true;
                  }

                  // At most one miss is reported per tick.
                  if (changed) {
                     endRound(false);
                  }

                  gameVars[3] = getStepSize(gameVars[2]);
                  // gameVars[54] latches so music fires once per rise to step 4, re-armed below 4.
                  if (gameVars[3] >= 4) {
                     if (gameVars[54] == 0) {
                        playMusic(-1, -2);
                        gameVars[54] = 1;
                     }

                     if (gameVars[22] == 1) {
                        tryTriggerEffect(125);
                     } else {
                        tryTriggerEffect(117);
                     }
                  } else {
                     gameVars[54] = 0;
                  }

                  updatePower();
                  updateSelector();
                  checkGameOver();
               }
            }
         }

         // updatePower drains power when this is a multiple of 3.
         gameVars[7]--;
         ++gameVars[47];
         update();
      }

      if (stage == 2) {
         // In state 17 the scene is kept unless forceRedraw is set, but drawScreen still runs.
         if (gameState != 17 || forceRedraw) {
            registerClip(screenGraphics, 0, 0, 128, 156);
            Graphics g = screenGraphics;
            // Sprite 3's style alternates between 1 and 2 whenever animation 105 changes frame.
            if (frameCounter4 != sprites[3].getFrame(105)) {
               frameCounter4 = sprites[3].getFrame(105);
               dragY = dragY == 1 ? 2 : 1;
               sprites[3].setStyle(dragY);
            }

            g.setColor(285060);
            sprites[26].setStyle(2);
            sprites[26].drawPart(g, 1, 0, 0, 0, 0, 0);
            sprites[3].drawSprite(g, 110, 0, 0, 0, 0, 0);
            sprites[3].setVisible(110, dirty3);
            sprites[3].drawPart(g, 27, 0, 0, 0, 0, 0);
            registerClip(screenGraphics, 0, 22, 128, 134);
            sprites[3].drawSprite(g, 109, 0, 0, 0, 0, 0);
            sprites[3].setVisible(109, dirty3);
            sprites[3].drawSprite(g, 104, 0, 0, 0, 0, 0);
            sprites[3].setVisible(104, dirty3);
            if (hasFlag(4)) {
               if (--blinkTimer3 <= 0) {
                  blinkTimer3 = 30;
                  toggleFrame();
               }

               sprites[1].drawSprite(g, 108, 64 + offsetX, 87 - gameVars[48] + offsetY + 30, 0, 0, 0);
               sprites[1].setVisible(108, dirty3);
               sprites[4].drawSprite(g, 102, 34 + offsetX, 87 - gameVars[48] + offsetY + 20, 0, 0, 0);
               sprites[4].setVisible(102, dirty3);
               sprites[4].drawSprite(g, 103, 85 + offsetX, 88 - gameVars[48] + offsetY + 20, 0, 0, 0);
               sprites[4].setVisible(103, dirty3);
            } else {
               sprites[gameVars[44]].drawSprite(g, 101, 34 + offsetX, 87 - gameVars[48] + offsetY + 20, 0, 0, 0);
               sprites[gameVars[44]].setVisible(101, dirty3);
               sprites[gameVars[44]].drawSprite(g, 100, 85 + offsetX, 88 - gameVars[48] + offsetY + 20, 0, 0, 0);
               sprites[gameVars[44]].setVisible(100, dirty3);
            }

            sprites[1].drawSprite(g, 6, 64 + offsetX, 96 - gameVars[48] + offsetY + 20, 0, 0, 0);
            sprites[1].setVisible(6, dirty3);
            g.setColor(0);
            sprites[3].drawSprite(g, 107, 0, 0, 0, 0, 0);
            sprites[3].setVisible(107, dirty3);
            // The previous style is restored so the alternation above persists.
            int temp = sprites[3].getStyle();
            sprites[3].setStyle(0);
            sprites[3].drawSprite(g, 105, 0, 0, 0, 0, 0);
            sprites[3].setVisible(105, dirty3);
            sprites[3].setStyle(temp);
            if (gameVars[8] > 1) {
               sprites[3].drawSprite(g, 10, 0, 20, 0, 0, 0);
               sprites[3].setVisible(10, dirty3);
            } else {
               sprites[3].drawSprite(g, 10, 0, 0, 0, 0, 0);
               sprites[3].setVisible(10, dirty3);
            }

            sprites[0].drawSprite(g, 11, 64, gameVars[39], 0, 0, 0);
            sprites[0].setVisible(11, dirty3);
            if (sprites[0].getAnimation(11) != 15 && sprites[0].isAnimationDone(11)) {
               sprites[0].setAnimation(11, 15, true);
            }

            // On reaching 0, gameVars[53] and gameVars[52] become -1 and stay idle.
            if (gameVars[53] > 0) {
               --gameVars[53];
            } else if (gameVars[53] == 0) {
               gameVars[53] = -1;
               gameVars[52] = -1;
            }

            drawEntities(g);
            registerClip(screenGraphics, 0, 0, 128, 156);
            drawHud(screenGraphics, false);
            // The text shows for animStep2 frames. gameVars[23] rises 2 px every frame regardless.
            if (animStep2 > 0 && animPhase != -1) {
               if (animPhase == 1) {
                  sprites[29].setStyle(1);
                  sprites[29].drawText(g, strings[gameVars[57]], 72, gameVars[23] - 10, 20);
               } else if (animPhase == 2) {
                  sprites[29].setStyle(2);
                  sprites[29].drawText(g, strings[gameVars[57]], 72, gameVars[23] - 10, 20);
               }

               sprites[29].setStyle(0);
               --animStep2;
               if (animStep2 == 0) {
                  animPhase = -1;
               }
            }

            gameVars[23] -= 2;
            removeClip(screenGraphics);
         }

         drawScreen(screenGraphics);
      }

      if (stage == 8) {
         // Confirmed only with power gameVars[36] above 0 and the target reached.
         if (gameVars[36] > 0 && gameVars[1] >= gameVars[16]) {
            confirmed = true;
         } else {
            cancelled = true;
         }
      }

      if (stage == 3) {
         stopMusic();
         gameVars = null;
      }

   }

   /**
    * Pulses bufferStore's size 5, 7, 9, reversing past 8. While flag holds it reverses again at 5;
    * a false flag snaps it back to 5 and stops.
    */
   public static final void animateMarker(boolean flag) {
      bufferStore.setSize(comboCount, 5);
      sprites[29].setStyle(0);
      if (gameVars[22] != 1 && gameVars[4] == 100) {
         if ((blinkPhase2 & 1) == 0) {
            sprites[29].setStyle(1);
         } else {
            sprites[29].setStyle(2);
         }

         sprites[29].drawTextBox(strings[151], bufferStore);
      } else {
         sprites[29].drawTextBox(strings[116], bufferStore);
      }

      if (flag && comboCount == 5) {
         comboCount = 5;
         bufferStore.setSize(comboCount, 5);
         cursorX = 2;
      } else if (false == flag) {
         comboCount = 5;
         bufferStore.setSize(comboCount, 5);
         cursorX = 0;
      }

      comboCount += cursorX;
      if (cursorX > 0) {
         if (comboCount > 8) {
            cursorX = -cursorX;
         }
      } else if (cursorX < 0 && comboCount == 5) {
         if (false == flag) {
            cursorX = 0;
         } else {
            cursorX = -cursorX;
         }
      }

   }

   /**
    * After resetGauge the size steps 5, 7, 9. Passing 8 awards nonZeroOrOne(gameVars[3]) * 10
    * once; back at 5 it stops. paused flips every call, making the power bar blink.
    */
   public static final void animateGauge() {
      menu.setSize(scrollX, 5);
      paused = !paused;
      sprites[29].setStyle(0);
      sprites[29].drawTextBox(padNumber(gameVars[1], 5), menu);
      scrollX += scrollY;
      if (scrollY > 0) {
         if (scrollX > 8) {
            addScore(nonZeroOrOne(gameVars[3]) * 10);
            scrollY = -scrollY;
         }
      } else if (scrollY < 0 && scrollX == 5) {
         scrollY = 0;
      }

   }

   /**
    * Each call restarts at 5, so the bonus needs two ticks in a row without a call (5 to 7, then
    * 9).
    */
   public static final void resetGauge() {
      scrollX = 5;
      menu.setSize(scrollX, 5);
      scrollY = 2;
   }

   public static final void drawHud(Graphics graphics, boolean flag) {
      int y2 = 0;
      String levelText = padNumber(gameVars[1], 5);
      levelText = padNumber(gameVars[16], 5);
      graphics.setColor(9254849);
      graphics.fillRect(4 + offsetX, 15 + offsetY, 43, 4);
      graphics.fillRect(81 + offsetX, 15 + offsetY, 43, 4);
      // The bar blinks only while power is full or active.
      if (gameVars[22] != 1 && gameVars[4] != 100) {
         graphics.setColor(16578198);
      } else if (paused) {
         graphics.setColor(16578198);
      } else {
         graphics.setColor(10878868);
      }

      // 43 px scaled by power out of 100. Example: 50 gives 21 px.
      graphics.fillRect(4 + offsetX, 15 + offsetY, 43 * gameVars[4] / 100, 4);
      graphics.setColor(10878868);
      graphics.fillRect(81 + offsetX, 15 + offsetY, 45 * gameVars[36] / 100, 4);
      sprites[32].drawPart(graphics, 11, 0, 0, 0, 0, 0);
      sprites[29].setStyle(2);
      sprites[29].drawText(graphics, "~1/~2" + levelText + "#", 88, 2, 20);
      sprites[29].setStyle(2);
      // Centres the score box on (71, 8).
      int barX = 71 - (menu.getWidth() >> 1);
      int barY = 8 - (menu.getHeight() >> 1);
      graphics.drawRGB(menu.getPixels(), 0, menu.getWidth(), barX, barY, menu.getWidth(), menu.getHeight(), true);
      sprites[29].setStyle(1);
      String timeText = strings[157] + "~" + 2 + "X~" + 1;
      sprites[29].drawText(graphics, timeText, y2, 2, 20);
      // Measures the label so the value is drawn right after it, at Sprite.textWidth.
      sprites[29].setText(timeText);
      sprites[29].drawText(graphics, "" + gameVars[3], y2 + Sprite.textWidth, 2, 20);
      sprites[29].setStyle(0);
      sprites[29].drawText(graphics, strings[115], 81 + offsetX, 22 + offsetY, 20);
      // soundOn feeds animateMarker on the next update.
      if (gameVars[22] != 1 && gameVars[4] == 100) {
         soundOn = true;
      } else {
         soundOn = false;
      }

      graphics.drawRGB(bufferStore.getPixels(), 0, bufferStore.getWidth(), 4 + offsetX, 22 + offsetY, bufferStore.getWidth(), bufferStore.getHeight(), true);
   }

   public static final void updatePower() {
      if (gameVars[22] == 1) {
         // The end check runs before the drain, so power reaching 0 ends the effect one tick
         // later.
         if (gameVars[4] <= 0) {
            gameVars[22] = 0;
            clearFlag(4);
            // Masking the sign bit keeps the remainder in 0 to 2.
            sprites[1].setAnimation(6, 0 + ((random.nextInt() & 2147483647) % 3 + 0), false);
            gameVars[4] = 0;
            sprites[3].setAnimation(10, 6, true);
            sprites[3].setAnimation(107, 1, true);
            setTilesActive(false);
         }

         // One point per three ticks, so full power lasts about 300 ticks.
         if (gameVars[7] % 3 == 0) {
            --gameVars[4];
         }
      }

      // Activation needs power exactly 100 and key bit 1.
      if (gameVars[4] == 100 && (keyPressed & 1) != 0) {
         setScrollDelta(5, 0);
         gameVars[22] = 1;
         sprites[1].setAnimation(6, 5, false);
         sprites[3].setAnimation(105, 3, true);
         sprites[3].setAnimation(10, 7, true);
         sprites[3].setAnimation(107, 0, true);
         playMusic(-1, -2);
         setTilesActive(true);
      }

   }

   public static final void toggleFrame() {
      if (paused3) {
         sprites[4].setAnimation(102, 1, true);
         sprites[4].setAnimation(103, 4, true);
         sprites[1].setAnimation(108, 8, true);
      } else {
         sprites[4].setAnimation(103, 1, true);
         sprites[4].setAnimation(102, 4, true);
         sprites[1].setAnimation(108, 7, true);
      }

      paused3 = !paused3;
   }

   /**
    * Only moving slots are restyled. Active adds 5 to the button index.
    */
   public static final void setTilesActive(boolean active) {
      for(int slot = 0; slot < 12; ++slot) {
         if (gameVars[68 + slot * 8 + 0] == 1) {
            sprites[0].setAnimation(12 + slot, (active ? 5 : 0) + gameVars[68 + slot * 8 + 7], true);
         }
      }

   }
}
