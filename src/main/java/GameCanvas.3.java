import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

  public static final void update() {
    lastState = gameState;
    frameDirty = true;
    if (hasPendingInput) {
      switch (gameState) {
        case 8:
        case 9:
        case 10:
          {
            if ((keyPressed & 2048) != 0) {
              confirmed = true;
              if (gameMode == 0) {
                vectorRemoveFirst(introData);
                fadeStep = 0;
                gameState = 12;
              } else {
                fadeStep = 0;
                gameState = 12;
              }
              // Clears all four input fields so the same press is not handled again on the next
              // tick.
              eventCountC = keyPressed = (eventCountB = pressedKeys = 0);
            } else if ((keyPressed & 1024) != 0) {
              cancelled = true;
              fadeStep = 0;
              gameState = 12;
              eventCountC = keyPressed = (eventCountB = pressedKeys = 0);
            }
            break;
          }
        case 18:
          {
            // isStopped is set by drawScrollText only while a new best score is being shown, so
            // the skip key here is ignored until then.
            if ((keyPressed & 262176) != 0 && isStopped) {
              isStopped = false;
              fadeStep = 0;
              // The score slot is written only if the best beats the value read when state 18
              // began; state 18's timeout below does the same.
              if (bestScores[currentLevel2] > minScore) {
                writeScoreSlot(currentLevel2);
                saveRecordStore();
              }
              gameState = 12;
              resultLines = null;
              eventCountC = keyPressed = (eventCountB = pressedKeys = 0);
            }
            break;
          }
      }
    }
    switch (gameState) {
      case 6:
        {
          // fadeStep runs 1..16. Step 8 does the state push, and its break skips the end check;
          // step 16 leaves the fade.
          if (++fadeStep == 8) {
            setSoftKeys(-1, -1);
            pushState(levelId);
            flagPendingGc();
            break;
          }
          if (fadeStep >= 16) {
            if (bannerNext != -1) {
              gameState = 8;
            } else {
              gameState = 9;
            }
          }
          break;
        }
      case 7:
        {
          setSoftKeys(2, -1);
          gameState = 6;
          break;
        }
      case 8:
        {
          // bannerNext counts down in milliseconds. A gap of 500 ms or more since the last tick is
          // not subtracted.
          if (bannerNext >= 0
              && System.currentTimeMillis() - lastTickMs < 500L) {
            bannerNext -= (int) (System.currentTimeMillis() - lastTickMs);
            if (bannerNext < 0) {
              bannerNext = 0;
              gameState = 9;
              eventCountC = keyPressed = (eventCountB = pressedKeys = 0);
            }
          }
          break;
        }
      case 9:
        {
          lastTickMs = System.currentTimeMillis();
          break;
        }
      case 10:
        {
          // After 45 frames the result is settled. Mode 0 drops the finished entry from introData,
          // and mode 3 reads the stored slot score before state 18 may overwrite it.
          if (stateFrames++ >= 45) {
            dispatchState(8);
            if (gameMode == 0) {
              if (confirmed) {
                vectorRemoveFirst(introData);
              }
              fadeStep = 0;
              gameState = 12;
            } else if (gameMode == 3) {
              if (confirmed) {
                minScore = readScoreSlot(currentLevel2);
                gameState = 18;
                stateFrames = 0;
              } else {
                fadeStep = 0;
                gameState = 12;
              }
            } else {
              fadeStep = 0;
              gameState = 12;
            }
            eventCountC = keyPressed = (eventCountB = pressedKeys = 0);
          }
          lastTickMs = System.currentTimeMillis();
          break;
        }
      case 12:
        {
          if (++fadeStep == 8) {
            bannerNext = 0;
            // Halfway through the fade, when more work remains, the next level is prepared. Mode 0
            // takes the next introData entry, whose byte 0 is the level code and byte 1 a 1-based
            // index stored 0-based. Other modes advance savedLevel by one.
            if (!canContinue() && confirmed) {
              if (gameMode == 0) {
                byte bs[];
                currentLevel2 = (bs = (byte[]) vectorFirst(introData))[0];
                levelId = bs[0] + 5;
                levelIndex = (byte) (bs[1] - 1);
                difficulty = mapLevelCode(levelId - 5);
                confirmPending = true;
                savedLevel = levelIndex;
              } else {
                difficulty = mapLevelCode(levelId - 5);
                confirmPending = true;
                savedLevel = levelIndex + 1;
              }
              exitRequested = true;
              pushState(0);
            }
            if (canContinue() && confirmed) {
              exitRequested = true;
            }
            pushState(51);
            flagPendingGc();
            // modeCount is taken after the pushState calls and is restored when the fade ends at
            // step 16.
            modeCount = gameState;
            setSoftKeys(-1, -1);
            break;
          }
          if (fadeStep >= 16) {
            gameState = modeCount;
          }
          break;
        }
      case 17:
        {
          forceRedraw = true;
          if (currentSound != 2) {
            stopMusic();
          }
          if ((keyPressed & 266272) != 0) {
            switch (itemIds[cursorIndex]) {
              case 5:
                {
                  if (!flagE) {
                    flagE = true;
                    setSoftKeys(-1, 1);
                    forceRedraw = true;
                  }
                  break;
                }
              case 1:
                {
                  initMenu(-1, 1, 0);
                  addItem(strings[30], 12, true);
                  addItem(strings[31], 13, true);
                  cursorIndex = 1;
                  flagD = true;
                  break;
                }
              case 13:
                {
                  flagD = false;
                  flagA2 = true;
                  break;
                }
              case 12:
                {
                  dispatchState(3);
                  dispatchState(0);
                  gameState = 8;
                  pendingEffect = -1;
                  dirty3 = false;
                  flagD = false;
                  setSoftKeys(2, -1);
                  break;
                }
              case 6:
                {
                  initMenu(-1, 1, 0);
                  addItem(strings[30], 7, true);
                  addItem(strings[31], 8, true);
                  cursorIndex = 1;
                  flagB = true;
                  break;
                }
              case 7:
                {
                  bannerNext = 0;
                  difficulty = 1;
                  confirmPending = false;
                  savedLevel = levelIndex;
                  currentLevel2 = -1;
                  pushState(0);
                  pushState(2);
                  flagPendingGc();
                  dirty3 = false;
                  gameState = -1;
                  pendingEffect = -1;
                  break;
                }
              case 8:
                {
                  flagB = false;
                  flagA2 = true;
                  break;
                }
              case 0:
                {
                  returnToPrevious();
                  break;
                }
              case 2:
                {
                  // ~ toggles between 0 and -1. The label and playMusic test zero against nonzero.
                  packedData2[42] = (byte) ~packedData2[42];
                  stopMusic();
                  playMusic(2, 0);
                  itemLabels[cursorIndex] =
                      packedData2[42] == 0 ? strings[23] : strings[24];
                  break;
                }
              case 9:
                {
                  initMenu(-1, 1, 0);
                  addItem(strings[30], 10, true);
                  addItem(strings[31], 11, true);
                  cursorIndex = 1;
                  flagC = true;
                  break;
                }
              case 11:
                {
                  flagC = false;
                  flagA2 = true;
                  break;
                }
              case 10:
                {
                  pauseFlags ^= 1;
                  break;
                }
            }
          } else if ((keyPressed & 8192) != 0) {
            // Back closes the innermost open dialog, checked in the order E, D, B, C, and leaves
            // the menu only when none is open.
            if (flagE) {
              flagE = false;
              flagA2 = true;
              setSoftKeys(0, 1);
            } else if (flagD) {
              flagD = false;
              flagA2 = true;
            } else if (flagB) {
              flagB = false;
              flagA2 = true;
            } else if (flagC) {
              flagC = false;
              flagA2 = true;
            } else {
              returnToPrevious();
            }
          } else if ((keyPressed & 131328) != 0 && !flagE) {
            selectNextRepeat();
          } else if ((keyPressed & 16388) != 0 && !flagE) {
            selectPreviousRepeat();
          }
          eventCountB = (eventCountB = (eventCountC = pressedKeys = 0));
          eventCountC = (keyPressed = 0);
          break;
        }
      case 18:
        {
          if (stateFrames++ >= 45) {
            if (bestScores[currentLevel2] > minScore) {
              writeScoreSlot(currentLevel2);
              saveRecordStore();
              isStopped = false;
            }
            fadeStep = 0;
            resultLines = null;
            gameState = 12;
            eventCountC = keyPressed = (eventCountB = pressedKeys = 0);
          }
          lastTickMs = System.currentTimeMillis();
          break;
        }
    }
    lastTickMs = System.currentTimeMillis();
    // The menu key opens state 17, except from states 16 or 17 and on the step-8 tick of a fade.
    // The sound is saved in pendingEffect before stopMusic clears it.
    if ((keyPressed & 4096) != 0 &&
        gameState != 17 &&
        gameState != 16 &&
        (gameState != 12 || fadeStep != 8) &&
        (gameState != 6 || fadeStep != 8)) {
      setSoftKeys(0, 1);
      previousState = gameState;
      gameState = 17;
      dirty3 = true;
      flagA2 = true;
      forceRedraw = true;
      pendingEffect = currentSound;
      stopMusic();
      eventCountC = keyPressed = (eventCountB = pressedKeys = 0);
    }
    // Any handler that set flagA2 gets the options menu rebuilt once, after all state changes of
    // this tick.
    if (flagA2) {
      showOptionsMenu();
      flagA2 = false;
    }
  }

  public static final void showOptionsMenu() {
    initMenu(-1, 1, 0);
    addItem(strings[21], 0, true);
    addItem(packedData2[42] == 0 ? strings[23] : strings[24], 2, true);
    addItem(strings[11], 5, true);
    // The entry for item 1 is offered only for progress values 5..14 and never when the menu
    // interrupted state 6, 10 or 12.
    if (levelProgress[fpsCounter] >= 5 && levelProgress[fpsCounter] <= 14 &&
        previousState != 10 && previousState != 12 && previousState != 6) {
      addItem(strings[28], 1, true);
    }
    addItem(strings[29], 6, true);
    addItem(strings[13], 9, true);
    flagD = (flagC = (flagB = (flagE = false)));
  }

  public static final void drawScrollText(Graphics g, String[] text) {
    sprites[30].setText("0");
    // Centers the block around y 80, with rows two rowSpacing apart.
    int y = 80 - (text.length >> 1) * (Sprite.rowSpacing << 1);
    drawFrame(g, 35, 100, forceRedraw);
    for (int i = 0; i < text.length; i++) {
      // Rows appear one by one over the first 45 frames. Example: 4 rows show from frames 1, 6, 12
      // and 17.
      if (stateFrames > i * 45 / (text.length << 1)) {
        sprites[28].drawString(g, text[i], 64, y, 3);
      }
      y += Sprite.rowSpacing << 1;
    }
    if (bestScores[currentLevel2] > minScore && stateFrames > 22) {
      // The flag flips on every paint, so the blink rate follows the paint rate.
      blinkOn2 = !blinkOn2;
      isStopped = true;
      if (blinkOn2) {
        sprites[29].drawString(g, "~1" + strings[153], 64, y, 3);
      }
    }
  }

  public static final void drawScreen(Graphics g) {
    // Content is clipped to 156 rows, and the clip is widened to the full 160 only for the soft
    // keys.
    applyClip(g, 0, 0, 128, 156);
    sprites[29].setColor(0);
    int n = 0;
    switch (gameState) {
      case 6:
        {
          drawFade(g);
          break;
        }
      case 18:
        {
          if (resultLines != null) {
            drawScrollText(g, resultLines);
          }
          break;
        }
      case 12:
        {
          drawFade(g);
          break;
        }
      case 17:
        {
          if (previousState == 6 || previousState == 12) {
            drawFade(g);
          }
          drawFrame(g, 35, 100, forceRedraw);
          n = 0;
          if (flagE) {
            sprites[29].drawString(
                g, "^1" + strings[77 + levelId - 5], 64, 45, 3);
            String entry = strings[87 + levelId - 5];
            if (currentLevel2 == 3) {
              entry = entry.replace('|', ' ');
            }
            sprites[28].drawText(
                g, entry, 64, 90, 124, -1, -1, 3, 0, true);
          } else if (flagD) {
            sprites[29].drawText(g, strings[34], 64, 55, 124, -1, -1, 17, 0, true);
            drawItemList(g, sprites[29], 64, 95, 14);
          } else if (flagB) {
            sprites[29].drawText(g, strings[32], 64, 55, 124, -1, -1, 17, 0, true);
            drawItemList(g, sprites[29], 64, 95, 14);
          } else if (flagC) {
            sprites[29].drawText(g, strings[35], 64, 55, 124, -1, -1, 17, 0, true);
            drawItemList(g, sprites[29], 64, 95, 14);
          } else {
            drawItemList(g, sprites[29], 64, 85, 14);
          }
          menuDrawn = true;
          break;
        }
      case 10:
        {
          int bmp = confirmed ? 45 : 46;
          sprites[37].paintImage(g, 0, 64, 80, 0, 0, 0);
          n = 21 * stateFrames;
          boolean blink = false;
          // The text is drawn only once n hits its cap of 64, from frame 4 on, and then shows two
          // frames out of every four.
          if (n > 64) {
            n = 64;
            blink = stateFrames % 4 < 2;
          }
          if (blink) {
            sprites[29].setColor(confirmed ? 1 : 0);
            sprites[29].drawText(g,
                strings[bmp], n, 80, 88, -1, -1, 3, 0, true);
          }
          if (confirmed) {
            sprites[45].paintAnim(g, 396, 64, -20, 0, 0, 0);
            sprites[45].tickAnim(396, dirty3);
            // The second and third animations start 20 and 25 frames in.
            if (stateFrames > 20) {
              sprites[45].paintAnim(g, 398, 14, -20, 0, 0, 0);
              sprites[45].tickAnim(398, dirty3);
            }
            if (stateFrames > 25) {
              sprites[45].paintAnim(g, 397, 114, -20, 0, 0, 0);
              sprites[45].tickAnim(397, dirty3);
            }
          }
          break;
        }
    }
    frameDirty = false;
    applyClip(g, 0, 0, 128, 160);
    drawSoftKeys(g, needsRedraw());
  }

  /**
   * True only for a confirmed run that has nothing left: mode 0 with introData empty, or mode 3 at
   * levelIndex 8.
   */
  public static final boolean canContinue() {
    if (confirmed) {
      if (gameMode == 0) {
        if (vectorSize(introData) == 0) {
          return true;
        } else {
          return false;
        }
      } else if (gameMode == 3) {
        if (levelIndex == 8) {
          return true;
        } else {
          return false;
        }
      }
    }
    return false;
  }

  public static final void returnToPrevious() {
    setSoftKeys(2, -1);
    gameState = previousState;
    dirty3 = false;
  }

  public static final void drawLevelTitle(Graphics g) {
    // -1 is the value set when leaving to the menu from options item 7; no title is drawn then.
    if (currentLevel2 == -1) {
      return;
    }
    sprites[29].drawString(g, strings[77 + currentLevel2], 64, 8, 3);
    if (gameMode == 0) {
      String title = strings[37];
      switch (byteA) {
        case 1:
          title = strings[38];
          break;
        case 2:
          title = strings[39];
          break;
      }
      sprites[29].drawString(g, title, 64, 20, 3);
    } else if (gameMode == 3) {
      // Shown 1-based.
      sprites[29].drawString(
          g, strings[40] + " " + (levelIndex + 1),
          64, 20, 3);
    }
  }

  public static final void startTransition(boolean send) {
    if (send) {
      playMusic(4, 0);
      sprites[45].setAnim(396, 1, true);
      sprites[45].setAnim(398, 0, true);
      sprites[45].setAnim(397, 2, true);
      // This tests that the byte is not 1. A value of 1 is kept, any other becomes 2, and the
      // store is saved only when written.
      if (0 ==
          (packedData2[45 + (levelId - 5)] == 1
           ? 1 : 0)) {
        packedData2[45 + (levelId - 5)] = 2;
        saveRecordStore();
      }
    } else {
      playMusic(5, 0);
    }
    stateFrames = 0;
    gameState = 10;
    confirmed = send;
    // clearFlags runs after confirmed is set; cancelled is always the opposite of send.
    clearFlags();
    cancelled = !send;
  }

  public static final void startLevel(int level, byte levelIndex) {
    cancelled = false;
    confirmed = false;
    flagG = true;
    // Qualified because the parameter shadows the field.
    GameCanvas.levelIndex = levelIndex;
    if (gameMode == 3) {
      chainCount = 1;
    }
    difficulty = mapLevelCode(level);
    confirmPending = true;
    savedLevel = GameCanvas.levelIndex;
    pushState(0);
    // levelId is set between the two pushState calls, so pushState(0) still sees the previous
    // levelId.
    levelId = level + 5;
    pushState(51);
    flagPendingGc();
  }

  public static final int mapLevelCode(int difficulty) {
    int n3;
    // Codes 0..5 map to fixed values; anything else gives -1. Example: 3 gives 5.
    switch (difficulty + 5) {
      case 5:
        n3 = 9;
        break;
      case 6:
        n3 = 7;
        break;
      case 7:
        n3 = 2;
        break;
      case 8:
        n3 = 5;
        break;
      case 9:
        n3 = 3;
        break;
      case 10:
        n3 = 6;
        break;
      default:
        n3 = -1;
    }
    return n3;
  }

  public static final void releasePlayer() {
    if (musicPlayer != null) {
      // The player is deallocated before close, then dropped and a collection requested.
      musicPlayer.deallocate();
      musicPlayer.close();
      musicPlayer = null;
      System.gc();
    }
  }

  public static final void playMusic(int soundIndex, int loopCount) {
    if (soundIndex < 0) {
      return;
    }
    if (packedData2[42] != 0) {
      currentSound = soundIndex;
      // Any nonzero byte at index 42 skips playback but still records the requested sound; the
      // options menu flips that byte with ~, so it moves between 0 and -1.
      return;
    }
    // A loop count of -2 means "start unless already playing": state 400 is Player.STARTED, and
    // otherwise it falls through as a single play.
    if (loopCount == -2) {
      if (musicPlayer != null && musicPlayer.getState() == 400) {
        return;
      }
      loopCount = 0;
    }
    stopMusic();
    try {
      // content type is picked from the file header ("MThd", "RIFF", "ID3")
      if (mapData[soundIndex] != null && currentSound != soundIndex) {
        if (mapData[soundIndex][0] == 77 &&
            mapData[soundIndex][1] == 84 &&
            mapData[soundIndex][2] == 104 &&
            mapData[soundIndex][3] == 100) {
          musicPlayer =
              Manager.createPlayer(new ByteArrayInputStream(mapData[soundIndex]),
              "audio/midi");
        } else if (mapData[soundIndex][0] == 82 &&
                     mapData[soundIndex][1] == 73 &&
                     mapData[soundIndex][2] == 70 &&
                     mapData[soundIndex][3] == 70) {
          musicPlayer =
              Manager.createPlayer(new ByteArrayInputStream(mapData[soundIndex]),
              "audio/x-wav");
        } else if (mapData[soundIndex][0] == 73 &&
                     mapData[soundIndex][1] == 68 &&
                     mapData[soundIndex][2] == 51 &&
                     mapData[soundIndex][3] == 3) {
          musicPlayer =
              Manager.createPlayer(new ByteArrayInputStream(mapData[soundIndex]),
              "audio/aac");
        } else {
          musicPlayer =
              Manager.createPlayer(new ByteArrayInputStream(mapData[soundIndex]),
                                   "audio/amr");
        }
      }
      // If mapData has no entry for soundIndex, musicPlayer is null after stopMusic, and the
      // exception from the calls below lands in the catch, which leaves currentSound at -1.
      if (musicPlayer != null && currentSound != soundIndex) {
        musicPlayer.realize();
      }
      if (loopCount != 0) {
        musicPlayer.setLoopCount(loopCount);
      }
      musicPlayer.start();
      currentSound = soundIndex;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      stopMusic();
      musicPlayer = null;
      currentSound = -1;
      return;
    }
  }

  public static final void stopMusic() {
    if (musicPlayer != null) {
      try {
        musicPlayer.close();
        musicPlayer = null;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    currentSound = -1;
  }

  public static final void initScroller(String text, int wrapWidth,
                                        int viewHeight, int flags,
                                        int spriteIdx) {
    currentSoundName = text;
    loadStep = wrapWidth;
    loadTotal = viewHeight;
    maxRetries = 0;
    lineHeight = sprites[spriteIdx].height +
                    sprites[spriteIdx].spacing(0);
    resumeTicks =
        loadTotal / lineHeight + 2;
    // The total scroll distance is the wrapped text height plus one view height, so the text
    // scrolls fully in and fully out before wrapping.
    loadPercent =
        sprites[spriteIdx].drawText(null,
                                      currentSoundName, 0, 0, loadStep, -1, -1,
                                      20, 1, true) +
        loadTotal;
  }

  /**
   * Advances the scroll position by amount. Past loadPercent it wraps, keeping the overshoot, and
   * returns true; below zero it clamps to 0.
   */
  public static final boolean scrollBy(int amount) {
    boolean done = false;
    maxRetries += amount;
    if (maxRetries > loadPercent) {
      maxRetries -= loadPercent;
      done = true;
    } else if (maxRetries < 0) {
      maxRetries = 0;
    }
    // While the position is under the view height, the text is still entering from the bottom.
    // After that, pauseTicks is the number of whole lines scrolled off the top and the offset is
    // the remaining partial line. Example: loadTotal 100, lineHeight 12, position 130 gives
    // pauseTicks 2 and offset 24 - 130 + 100 = -6.
    if (maxRetries < loadTotal) {
      pauseTicks = 0;
      scrollOffsetY = loadTotal - maxRetries;
    } else {
      pauseTicks =
          (maxRetries - loadTotal) /
          lineHeight;
      scrollOffsetY =
          (maxRetries - loadTotal) /
          lineHeight *
          lineHeight -
          maxRetries +
          loadTotal;
    }
    return done;
  }

  public static final void drawScroller(Graphics g, int x, int y, int spriteIdx) {
    sprites[spriteIdx].drawText(g, currentSoundName, x,
                                  y + scrollOffsetY, loadStep,
                                  pauseTicks, resumeTicks, 17, 2, false);
  }

  public static final void collectGarbage() {
    System.gc();
  }

  public static final long elapsedTime() {
    return System.currentTimeMillis() - lastKeyMs;
  }

  public static final boolean rectsOverlap(int ax1, int ay1, int ax2, int ay2,
                                           int bx1, int by1, int bx2, int by2) {
    // Edges are inclusive, so touching rectangles count as overlapping. Each rectangle is expected
    // as x1 <= x2, y1 <= y2.
    if (ax2 < bx1 || ay1 > by2 || ax1 > bx2 || ay2 < by1) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Each pass clears the lowest set bit, so the loop runs once per set bit. A negative val counts
   * its sign bit too, and -1 gives 64.
   */
  public static final int bitCount(long val) {
    int n;
    for (n = 0; val != 0L; n++) {
      val &=
          val -
          1L;
    }
    return n;
  }

  /**
   * Returns the bit position of a uniformly chosen set bit, or -1 when val is 0. Example: val 22
   * (bits 1, 2, 4) with r = 1 returns 2.
   */
  public static final int randomSetBit(long val) {
    int result = -1;
    int k = bitCount(val);
    if (k > 0) {
      int i = 0;
      int j = k - 1;
      int n = -1;
      // Masking off the sign keeps the value nonnegative before the modulo, so r falls in 0..k-1.
      int r =
          (random.nextInt() & 2147483647) %
          (j - i + 1) +
          i;
      while (n < r) {
        if ((val & 1L) ==
            1L) {
          n++;
        }
        val >>= 1;
        result++;
      }
    }
    return result;
  }

  /**
   * Approximates the distance as larger + smaller² * 110 / (256 * larger). Example: 40 and 30 give
   * 40 + 9 = 49, against an exact 50. The smaller difference must stay at or below 4418, or the
   * product exceeds int.
   */
  public static final int distanceApprox(int x1, int y1, int x2, int y2) {
    int dx = x1 - x2;
    int dy = y1 - y2;
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    if (dy >= dx) {
      return (dy == 0) ? 0
          : (dy + (((dx * dx) * 110 / dy) >>
                   8));
    }
    return (dx == 0) ? 0
        : (dx + (((dy * dy) * 110 / dx) >>
                 8));
  }

  public static final String padNumber(int num, int digits) {
    int i = 0;
    String str = "" + num;
    // Prefixes zeros until the length reaches digits; longer numbers are left whole. Example: 7
    // with 3 digits gives "007".
    for (i =
             str.length();
         i++ < digits;
         ) {
      str = "0" + str;
    }
    return str;
  }

  public static final boolean hasFlag(int flag) {
    if ((counterB & flag) !=
        0) {
      return true;
    } else {
      return false;
    }
  }

  public static final void setFlag(int flag) {
    counterB |= flag;
  }

  public static final void clearFlag(int flag) {
    counterB &= ~flag;
  }

  public static final void clearFlags() {
    counterB = 0;
  }

  static final void resetSlots() {
    // Only slot 0 is ever reset or released.
    for (int i = 0; i < 1; i++) {
      lastX[i] = -1;
      lastY[i] = -1;
      queueC[i] = -1;
      queueD[i] = -1;
    }
  }

  static final void initSlot(int idx, int srcX, int srcY, int w, int h) {
    clipX2[idx] = srcX;
    clipY2[idx] = srcY;
    clipW2[idx] = w;
    clipH2[idx] = h;
    // Rounds up to whole 16-pixel cells and adds one spare cell. Example: w 100 gives 8 cells (128
    // px), and w 128 gives 9 (144 px).
    cellW[idx] =
        (w + 16 - 1) /
        16 +
        1;
    cellH[idx] =
        (h + 16 - 1) /
        16 +
        1;
    queueI[idx] =
        cellW[idx] *
        16;
    queueJ[idx] =
        cellH[idx] *
        16;
    // The image is allocated only when the slot is empty. Later calls reuse it whatever the new
    // size, until releaseSlots nulls it.
    if (slotImages[idx] == null) {
      slotImages[idx] =
          Image.createImage(queueI[idx], queueJ[idx]);
      slotGraphics[idx] = slotImages[idx].getGraphics();
    }
    resetSlots();
  }

  static final void releaseSlots() {
    for (int i = 0; i < 1; i++) {
      slotImages[i] = null;
      slotGraphics[i] = null;
    }
  }

  public static Random random = new Random();

  public static int frameIdsA[] = {162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173,
      174, 175, 177, 176, 178, 179, 180, 181, 182, 183, 184, 185};
  public static int frameIdsB[] = {211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222,
      223, 224, 225, 226, 227, 228, 229, 230, 231};
  public static int frameIdsC[] = {257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269,
      270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281};
  public static int frameIdsD[] = {282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293,
      294, 295, 296, 297, 298, 299, 300};

  static int phase;
  static int phase2;
  public static Image bufferImage;
  public static Graphics bufferGraphics;
  public static Image backImage;
  public static Graphics backGraphics;
  public static byte[] packedData2;
  public static int slotsA[];
  public static int indexTable[];
  public static int buttonMasks[];
  public static int animPhase;
  public static int animStep2;
  public static int tickCount;
  public static int dragY;
  public static boolean paused3;
  public static int blinkTimer3;
  public static Screen menu;
  public static int currentLevel;
  public static int combo;
  public static int ammo;
  public static boolean moveRight;
  public static boolean dirty2;
  public static Sprite[] sprites;
  public static byte mapData[][];
  public static String strings[];
  public static int difficulty;
  public static int savedLevel;
  public static boolean confirmPending;
  public static boolean exitRequested;
  public static int gameMode;

  public static boolean hasPendingInput;

  public static int currentLevel2;
  public static boolean confirmed;
  public static boolean cancelled;
  public static byte byteA;
  public static Object introData;
  public static boolean menuDrawn;
  public static int itemIds[];
  public static String itemLabels[];
  public static int cursorIndex;
  public static boolean frameDirty;
  public static int fadeStep;
  public static long lastTickMs;
  public static byte levelIndex;
  public static int modeCount;
  public static int previousState;
  public static int gameState;
  public static int bannerNext;
  public static int lastState;
  public static int stateFrames;
  public static String resultLines[];
  public static int bestScores[];
  public static int minScore;
  public static int levelId;
  public static byte chainCount;
  public static boolean flagA2;
  public static boolean flagB;
  public static boolean flagC;
  public static boolean flagD;
  public static boolean flagE;
  public static boolean dirty3;
  public static boolean flagG;
  public static int counterB;
  public static boolean blinkOn2;
  public static boolean isStopped;
  public static Player musicPlayer;
  public static int currentSound;
  public static int pendingEffect;
  public static String currentSoundName;
  public static int loadStep;
  public static int loadTotal;
  public static int loadPercent;
  public static int lineHeight;
  public static int maxRetries;
  public static int scrollOffsetY;
  public static int pauseTicks;
  public static int resumeTicks;

  static int queueC[];
  static int queueD[];
  static int lastX[];
  static int lastY[];

  static int clipX2[];
  static int clipY2[];
  static int clipW2[];
  static int clipH2[];
  static int queueI[];
  static int queueJ[];
  static int cellW[];
  static int cellH[];

  static Image slotImages[];
  static Graphics slotGraphics[];
  public static int pauseFlags;
  public static int fpsCounter;

  public static int levelProgress[];
  public static int pressedKeys;
  public static int keyPressed;
  public static int eventCountB;
  public static int eventCountC;
  public static boolean forceRedraw;
  public static long lastKeyMs;

}
