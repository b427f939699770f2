import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  public static int[] firstIds;
  public static int[] secondIds;
  public static int[] thirdIds;
  static int stepCount;
  public static Image paintImage;
  public static Graphics paintGraphics;
  public static int canvasWidth;
  public static int canvasHeight;
  public static GameMidlet midlet;
  public static int keyCode;
  public static int keyState;
  public static boolean running;
  public static int currentLevel;
  public static int comboCount2;
  public static int score;
  public static int menuIndex;
  public static int menuTop;
  public static int cursorX;
  public static int cursorY;
  public static int scrollX;
  public static int frameTimer;
  public static boolean collisionFlag;
  public static boolean proximityFlag;
  public static int comboCount4;
  public static int blinkTimer;
  public static int frameCounter2;
  public static Sprite[] sprites;
  public static String[] strings;
  public static int gameMode;
  public static int currentLevel2;
  public static int gameState;
  public static int bannerNext;
  public static String[] resultLines;
  public static int[] bestScores;
  // Per-object data starts at index 68, one block of 50 entries per property.
  public static int[] gameVars;

  /**
   * Runs one object's per-frame reaction, chosen by its type at gameVars[68 + index + 50], then
   * moves it. Offsets +100 and +150 are per-frame deltas added to x (+200) and y (+250), and this
   * move runs for every type, including types with no case. State +0 is set to 2, 3 or 4 on
   * contact. The index also picks sprite slot 6 + index in sprites[10].
   */
  public static final void handleObject(int index) {
    int n = gameVars[68 + index + 50];
    switch (n) {
      case 0:
        GameCanvas.collisionFlag = true;
        // States 4 and 17 are excluded so that a hit already in progress is not repeated every
        // frame.
        if (GameCanvas.collidesWith(index) && gameVars[6] != 4 && gameVars[6] != 17) {
          playSound(-1, -2);
          gameVars[68 + index] = 2;
          gameVars[9] = 0;
          // In state 15 this hit costs one extra from gameVars[7], on top of the decrement that
          // state 4 makes once its animation ends on the ground.
          if (gameVars[6] == 15) {
            gameVars[7]--;
          }
          gameVars[6] = 4;
          GameCanvas.sprites[9].setAnimation(0, 3, false);
          prepareMove();
          if (n == 0) {
            GameCanvas.sprites[10].setAnimation(6 + index, 1, false);
          }
          playSound(-1, -2);
          // The object held in gameVars[19] is repositioned only when it has state 1 and type 4.
          if (gameVars[19] > 0 && gameVars[68 + gameVars[19]] == 1 && gameVars[68 + gameVars[19] + 50] == 4) {
            int n2 = 0;
            // Converts fixed point to pixels: with gameVars[5] = 512, (512 + 384) >> 8 = 3.
            gameVars[68 + gameVars[19] + 100] = gameVars[5] + 384 >> 8;
            // Snaps to a 16-pixel grid offset by 10, one cell ahead. With an offset of 45 from
            // gameVars[4], (35 / 16 + 1) * 16 + 10 = 58. Division truncates toward zero, so
            // offsets below 10 round differently.
            gameVars[68 + gameVars[19] + 300] = 10 + ((gameVars[68 + gameVars[19] + 200] - gameVars[4] - 10) / 16 + 1) * 16;
          }
        }
        break;
      case 5:
      case 6:
        // Pickup happens only while gameVars[7] is under 3, so this never raises the count above
        // 3.
        if (gameVars[7] < 3 && collidesWith(index)) {
          gameVars[68 + index] = 3;
          gameVars[24]++;
          GameCanvas.sprites[9].setAnimation(0, 10, false);
          if (gameVars[7] < 3) {
            gameVars[7]++;
          }
          playSound(2, -2);
        }
        break;
      case 7:
        GameCanvas.collisionFlag = true;
        // Reacts only while the object shows animation 26. Its frame x plus width plus +200 is the
        // right edge used below.
        if (GameCanvas.sprites[10].getAnimation(6 + index) == 26) {
          int frame = GameCanvas.sprites[10].getFrame(6 + index);
          if (gameVars[6] == 11 && gameVars[19] == index) {
            // Riding this object (state 11) ends once the player's x, shifted by scrollX, passes
            // the right edge, and the player then falls in state 2.
            if (gameVars[12] + GameCanvas.scrollX > GameCanvas.sprites[10].frameRects[frame * 4 + 2] + GameCanvas.sprites[10].frameRects[frame * 4 + 0] + gameVars[68 + index + 200]) {
              gameVars[6] = 2;
              gameVars[9] = 0;
              GameCanvas.sprites[9].setAnimation(0, 1, false);
              gameVars[19] = -1;
            }
          } else if (((gameVars[11] < 115 && gameVars[13] >= 115) || (gameVars[11] > 115 && gameVars[13] <= 115)) && gameVars[12] + GameCanvas.scrollX >= GameCanvas.sprites[10].frameRects[frame * 4 + 0] + gameVars[68 + index + 200] && gameVars[12] + GameCanvas.scrollX <= GameCanvas.sprites[10].frameRects[frame * 4 + 2] + GameCanvas.sprites[10].frameRects[frame * 4 + 0] + gameVars[68 + index + 200] && gameVars[6] != 11) {
            gameVars[19] = index;
            gameVars[9] = 0;
            gameVars[6] = 11;
            setTilePosition(gameVars[12], 115);
            setPlayerAnim(0, true);
          }
          // Reaching ground level (y 150) inside the span, outside states 2, 11, 13 and 14, costs
          // one from gameVars[7] and snaps x to the object's left edge.
          if (gameVars[6] != 11 && gameVars[6] != 13 && gameVars[6] != 14 && gameVars[13] >= 115 && gameVars[12] + GameCanvas.scrollX >= GameCanvas.sprites[10].frameRects[frame * 4 + 0] + gameVars[68 + index + 200] && gameVars[12] + GameCanvas.scrollX <= GameCanvas.sprites[10].frameRects[frame * 4 + 2] + GameCanvas.sprites[10].frameRects[frame * 4 + 0] + gameVars[68 + index + 200] && gameVars[6] != 2) {
            gameVars[64] = 1;
            gameVars[9] = 0;
            gameVars[13] = 150;
            gameVars[12] = GameCanvas.sprites[10].frameRects[frame * 4 + 0] + gameVars[68 + index + 200];
            gameVars[19] = index;
            prepareMove();
            gameVars[7]--;
            playSound(-1, -2);
            // If any remain, state 14 lifts the player back toward y 115 (see updatePlayer).
            if (gameVars[7] > 0) {
              gameVars[6] = 14;
              GameCanvas.sprites[9].setAnimation(0, 11, false);
              gameVars[61] = 20;
              gameVars[62] = -35;
            }
          }
        }
        break;
      case 9:
        GameCanvas.collisionFlag = true;
        if (collidesWith(index)) {
          playSound(-1, -2);
          GameCanvas.sprites[10].setAnimation(6 + index, 35, false);
          // gameVars[64] is -1 only after the ground snap in updatePlayer and 1 after the fall in
          // case 7, so this hit applies only in the former case.
          if (gameVars[64] == -1) {
            // 4736 is a downward speed of 18.5 pixels per frame in 8.8 fixed point.
            gameVars[9] = 4736;
            gameVars[19] = index;
            gameVars[6] = 4;
            prepareMove();
            gameVars[68 + index] = 2;
            GameCanvas.sprites[9].setAnimation(0, 3, false);
          }
        }
        break;
      case 10:
        GameCanvas.collisionFlag = true;
        if (collidesWith(index)) {
          GameCanvas.sprites[10].setAnimation(6 + index, 39, false);
          gameVars[6] = 2;
          // -6144 launches the player upward at 24 pixels per frame. The object is not removed, so
          // it can bounce the player again on a later contact.
          gameVars[9] = -6144;
          GameCanvas.sprites[9].setAnimation(0, 1, false);
          playSound(14, -2);
        }
        break;
      case 15:
        GameCanvas.proximityFlag = true;
        if (isPastObject(index) && GameCanvas.sprites[10].getAnimation(6 + index) != 41) {
          GameCanvas.sprites[10].setAnimation(6 + index, 41, false);
        }
        // Unlike collidesWith, this test ignores scrollX, and it never fires during the duck
        // animation 15.
        if (touchesObject(index) && gameVars[6] != 4 && gameVars[6] != 17) {
          gameVars[68 + index] = 2;
          gameVars[9] = 0;
          prepareMove();
          gameVars[6] = 4;
          GameCanvas.sprites[9].setAnimation(0, 3, false);
          playSound(-1, -2);
        }
        break;
      case 17:
        if (collidesWith(index)) {
          gameVars[68 + index] = 2;
          // Besides the bounce, this clears score and comboCount2.
          GameCanvas.score = 0;
          GameCanvas.comboCount2 = 0;
          gameVars[6] = 2;
          gameVars[9] = -6144;
          GameCanvas.sprites[9].setAnimation(0, 1, false);
          GameCanvas.sprites[10].setAnimation(6 + index, 44, false);
          playSound(14, -2);
        }
        break;
      case 18:
        if (collidesWith(index)) {
          GameCanvas.sprites[10].setAnimation(6 + index, 151, false);
          gameVars[23] = 1;
          if (GameCanvas.gameMode == 3) {
            // In mode 3, each remaining unit of gameVars[7] adds 100: with 3 left, 300 is added
            // and shown.
            GameCanvas.bestScores[GameCanvas.currentLevel2] += gameVars[7] * 100;
            (GameCanvas.resultLines = new String[4])[0] = GameCanvas.strings[115] + "  " + gameVars[7] + " X 100";
            GameCanvas.resultLines[1] = "------------------";
            GameCanvas.resultLines[2] = GameCanvas.strings[156] + ":  " + gameVars[7] * 100;
            GameCanvas.resultLines[3] = GameCanvas.strings[158] + ":  " + GameCanvas.bestScores[GameCanvas.currentLevel2];
          }
          GameCanvas.startTransition(true);
          gameVars[3] = 1;
          gameVars[5] = 0;
        }
        break;
      case 20:
      case 21:
      case 22:
      case 23:
      case 30:
      case 31:
        // Types 20-23 and 30-31 start state 9. updatePlayer later stores type - 20 in gameVars[1]
        // or type - 30 in gameVars[2].
        if (collidesWith(index)) {
          gameVars[19] = index;
          gameVars[68 + index] = 4;
          gameVars[29] = 10;
          gameVars[28] = 6;
          gameVars[6] = 9;
          gameVars[22] = 0;
        }
        break;
      case 32:
        gameVars[24] = gameVars[25];
        break;
      default:
        break;
    }
    gameVars[68 + index + 200] += gameVars[68 + index + 100];
    gameVars[68 + index + 250] += gameVars[68 + index + 150];
  }

  /**
   * A four-step sequence kept in comboCount4: entering the ±128 window, reaching zone 1, reaching
   * zone 2, then leaving the window. Each full pass adds one to frameCounter2. isNearObject runs
   * before the state 4 check, so blinkTimer is refreshed even when the step is skipped.
   */
  public static final void updateTrick(int n) {
    final boolean near = isNearObject(n);
    if (gameVars[6] == 4) {
      return;
    }
    switch (GameCanvas.comboCount4) {
      case 0: {
        if (near) {
          GameCanvas.currentLevel = 3;
          gameVars[68 + n] = 2;
          GameCanvas.sprites[9].setAnimation(0, 16, true);
          GameCanvas.comboCount4 = 1;
          if (GameCanvas.score == 6) {
            updatePhysics(gameVars[63], GameCanvas.currentLevel);
          }
        }
        break;
      }
      case 1: {
        if (GameCanvas.blinkTimer == 1) {
          GameCanvas.sprites[9].setAnimation(0, 17, true);
          GameCanvas.comboCount4 = 2;
        }
        break;
      }
      case 2: {
        if (GameCanvas.blinkTimer == 2) {
          GameCanvas.sprites[9].setAnimation(0, 18, true);
          GameCanvas.comboCount4 = 3;
        }
        break;
      }
      case 3: {
        if (!near) {
          GameCanvas.currentLevel = 1;
          GameCanvas.comboCount4 = 0;
          GameCanvas.sprites[9].setAnimation(0, 0, true);
          ++GameCanvas.frameCounter2;
        }
        break;
      }
    }
  }

  /**
   * State logic runs only in gameState 8 or 9. updateWorld, the fixed-point move, gravity and the
   * ground snap run on every call.
   */
  public static final void updatePlayer() {
    if (GameCanvas.gameState == 9 || GameCanvas.gameState == 8) {
      switch (gameVars[6]) {
        case 16: {
          gameVars[9] = 0;
          gameVars[13] = 150;
          // The point [61],[62] moves by [59],[60] each frame until it reaches y 150. Then
          // animation 127 or 128 plays in slot 4.
          if (gameVars[62] < 150) {
            gameVars[61] += gameVars[59];
            gameVars[62] += gameVars[60];
          }
          if (gameVars[62] >= 150 && GameCanvas.sprites[10].getAnimation(4) != 128 && GameCanvas.sprites[10].getAnimation(4) != 127) {
            gameVars[62] = 150;
            // gameVars[39] is taken into 8.8 fixed point and compared against the band
            // ±gameVars[42].
            final int n = gameVars[39] << 8;
            if (n < -gameVars[42]) {
              gameVars[38] -= 114;
              GameCanvas.sprites[10].setAnimation(4, 128, false);
            }
            else if (n > gameVars[42]) {
              gameVars[38] -= 101;
              GameCanvas.sprites[10].setAnimation(4, 127, false);
              playSound(-1, -2);
            }
            else {
              gameVars[38] = 0;
              GameCanvas.sprites[10].setAnimation(4, 127, false);
              playSound(-1, -2);
            }
          }
          if (GameCanvas.sprites[9].getAnimation(0) == 4 && GameCanvas.sprites[9].isAnimationDone(0)) {
            GameCanvas.sprites[9].setAnimation(0, 5, false);
          }
          // The round ends only after the slot 4 animation finishes. In mode 3 the level's best
          // score is cleared before the transition.
          if ((GameCanvas.sprites[10].getAnimation(4) == 127 || GameCanvas.sprites[10].getAnimation(4) == 128) && GameCanvas.sprites[10].isAnimationDone(4)) {
            GameCanvas.sprites[9].setAnimation(0, 6, true);
            gameVars[23] = 1;
            if (GameCanvas.gameMode == 3) {
              GameCanvas.bestScores[GameCanvas.currentLevel2] = 0;
            }
            GameCanvas.startTransition(false);
            break;
          }
          break;
        }
        case 1: {
          gameVars[56] = 0;
          if (GameCanvas.sprites[9].getAnimation(0) == 10 && GameCanvas.sprites[9].isAnimationDone(0)) {
            setPlayerAnim(0, true);
          }
          if (GameCanvas.sprites[9].getAnimation(0) == 15 && GameCanvas.sprites[9].isAnimationDone(0)) {
            setPlayerAnim(0, true);
          }
          // While comboCount4 is non-zero, animations are offset by zone: right 22-24, left 19-21,
          // idle 16-18.
          if (GameCanvas.sprites[9].getAnimation(0) != 10 && GameCanvas.sprites[9].getAnimation(0) != 15) {
            final int anim = GameCanvas.sprites[9].getAnimation(0);
            if (GameCanvas.isRightHeld()) {
              if (GameCanvas.comboCount4 == 0 && anim != 13) {
                GameCanvas.sprites[9].setAnimation(0, 13, true);
              }
              else if (GameCanvas.comboCount4 != 0 && anim != 22 + GameCanvas.blinkTimer) {
                GameCanvas.sprites[9].setAnimation(0, 22 + GameCanvas.blinkTimer, true);
              }
            }
            else if (GameCanvas.isLeftHeld()) {
              if (GameCanvas.comboCount4 == 0 && anim != 12) {
                GameCanvas.sprites[9].setAnimation(0, 12, true);
              }
              else if (GameCanvas.comboCount4 != 0 && anim != 19 + GameCanvas.blinkTimer) {
                GameCanvas.sprites[9].setAnimation(0, 19 + GameCanvas.blinkTimer, true);
              }
            }
            else if (GameCanvas.comboCount4 == 0 && anim != 0) {
              setPlayerAnim(0, true);
            }
            else if (GameCanvas.comboCount4 != 0 && anim != 16 + GameCanvas.blinkTimer) {
              setPlayerAnim(16 + GameCanvas.blinkTimer, true);
            }
          }
          // Jump height depends on the type of the object at gameVars[20]. Type 7 gives -4736
          // (18.5 px per frame) and the other listed types give -4096 (16 px). Type 3 enters state
          // 7 instead, and any other type ignores the press. The break leaves the state switch, so
          // ducking is not checked in the same frame.
          if (GameCanvas.isJumpPressed() && gameVars[6] != 2) {
            switch (gameVars[68 + gameVars[20] + 50]) {
              case 9:
              case 10:
              case 12:
              case 0:
              case 1:
              case 5:
              case 6:
              case 7:
              case 8: {
                gameVars[6] = 2;
                if (gameVars[68 + gameVars[20] + 50] == 7) {
                  gameVars[9] = -4736;
                }
                else {
                  gameVars[9] = -4096;
                }
                GameCanvas.sprites[9].setAnimation(0, 1, false);
                playSound(-1, -2);
                break;
              }
              case 3: {
                gameVars[6] = 7;
                break;
              }
            }
            break;
          }
          if (GameCanvas.isDuckPressed()) {
            if (GameCanvas.sprites[9].getAnimation(0) != 15) {
              GameCanvas.sprites[9].setAnimation(0, 15, false);
              // The slot 4 animation reflects gameVars[7]: one for 3, one for 2, and one for
              // anything less.
              if (gameVars[7] == 3) {
                GameCanvas.sprites[10].setAnimation(4, 74, true);
              }
              else if (gameVars[7] == 2) {
                GameCanvas.sprites[10].setAnimation(4, 100, true);
              }
              else {
                GameCanvas.sprites[10].setAnimation(4, 126, true);
              }
            }
            break;
          }
          if (GameCanvas.score == 6) {
            finishRound();
            break;
          }
          break;
        }
        case 2: {
          if (gameVars[9] < 0) {
            gameVars[56] -= 2;
            break;
          }
          if (gameVars[9] < 0) {
            gameVars[56] += 2;
            break;
          }
          break;
        }
        case 3: {
          if (GameCanvas.sprites[9].isAnimationDone(0)) {
            gameVars[7]--;
            if (gameVars[7] > 0) {
              gameVars[6] = 1;
              gameVars[8] = gameVars[5];
              // Respawns 18 pixels ahead of where the hit happened.
              setTilePosition(gameVars[12] + 18, gameVars[13]);
              setPlayerAnim(0, true);
            }
            break;
          }
          break;
        }
        case 11: {
          if (GameCanvas.isJumpPressed() && gameVars[6] != 2) {
            gameVars[6] = 2;
            gameVars[9] = -4096;
            GameCanvas.sprites[9].setAnimation(0, 1, false);
            gameVars[19] = -1;
            break;
          }
          break;
        }
        case 7: {
          if (GameCanvas.sprites[9].isAnimationDone(0)) {
            gameVars[6] = 1;
            setPlayerAnim(0, true);
            break;
          }
          break;
        }
        case 4: {
          // Waits for both the animation end and landing at y 150 before costing one from
          // gameVars[7]. At 0 the death branch below takes over.
          if (GameCanvas.sprites[9].isAnimationDone(0) && gameVars[13] == 150) {
            gameVars[7]--;
            if (gameVars[7] > 0) {
              gameVars[6] = 1;
              gameVars[8] = gameVars[5];
              setPlayerAnim(0, true);
            }
            break;
          }
          break;
        }
        case 15: {
          final int anim2 = GameCanvas.sprites[9].getAnimation(0);
          if (GameCanvas.isRightHeld()) {
            if (anim2 != 9) {
              GameCanvas.sprites[9].setAnimation(0, 9, true);
            }
          }
          else if (GameCanvas.isLeftHeld()) {
            if (anim2 != 7) {
              GameCanvas.sprites[9].setAnimation(0, 7, true);
            }
          }
          else if (anim2 != 8) {
            GameCanvas.sprites[9].setAnimation(0, 8, true);
          }
          updatePhysics(gameVars[63], GameCanvas.currentLevel);
          boolean released = false;
          // The player stays in state 15 only while still overlapping object gameVars[19].
          if (!collidesWith(gameVars[19])) {
            released = true;
          }
          if (released) {
            setPlayerAnim(0, true);
            gameVars[6] = 1;
            gameVars[19] = -1;
            break;
          }
          break;
        }
        case 13: {
          if (GameCanvas.sprites[9].isAnimationDone(0) && gameVars[13] == 150) {
            gameVars[7] = 0;
            break;
          }
          break;
        }
        case 5: {
          if (GameCanvas.gameState == 8) {
            gameVars[6] = 1;
            // Entering gameState 8 resets speed: [5] becomes [35] in 8.8 fixed point, and [8] runs
            // 384 (1.5 px) below it. Meanwhile gameVars[18] = 2 walks the player back to
            // gameVars[4] + 23.
            gameVars[5] = gameVars[35] << 8;
            gameVars[8] = gameVars[5] - 384;
            gameVars[18] = 2;
            gameVars[17] = 23;
            gameVars[19] = -1;
          }
          if (GameCanvas.gameState != 8) {
            // Each frame drains 5, and each frame with jump pressed gives a net gain of 10. From
            // 0, eleven such frames pass 100 and release the player.
            gameVars[22] -= 5;
            if (GameCanvas.isJumpPressed() && gameVars[6] != 2) {
              gameVars[22] += 15;
            }
            if (gameVars[22] > 100) {
              gameVars[6] = 1;
              gameVars[8] = gameVars[5];
              setPlayerAnim(0, true);
              gameVars[19] = -1;
              break;
            }
            break;
          }
          break;
        }
        case 6: {
          if (GameCanvas.sprites[9].isAnimationDone(0)) {
            --gameVars[7];
            if (gameVars[7] > 0) {
              gameVars[6] = 1;
              gameVars[8] = gameVars[5];
              setPlayerAnim(0, true);
              gameVars[68 + gameVars[19] + 350] = 0;
              gameVars[19] = -1;
              break;
            }
            if (gameVars[68 + gameVars[19] + 50] != 8) {}
            break;
          }
          break;
        }
        case 10: {
          if (GameCanvas.sprites[9].isAnimationDone(0)) {
            gameVars[7]--;
            if (gameVars[7] > 0) {
              gameVars[6] = 1;
              gameVars[8] = gameVars[5];
              setPlayerAnim(0, true);
              break;
            }
            break;
          }
          break;
        }
        case 9: {
          // Three stages of 6 frames each, counted down in gameVars[28] with the stage number in
          // gameVars[22]. The object's effect is applied when stage 1 ends, and state 1 resumes
          // after stage 2.
          gameVars[28]--;
          if (gameVars[28] <= 0) {
            if (gameVars[22] == 0) {
              gameVars[28] = 6;
              gameVars[22] = 1;
              break;
            }
            if (gameVars[22] == 1) {
              gameVars[28] = 6;
              gameVars[22] = 2;
              if (gameVars[68 + gameVars[19] + 50] >= 30) {
                gameVars[2] = gameVars[68 + gameVars[19] + 50] - 30;
              }
              else if (gameVars[68 + gameVars[19] + 50] >= 20) {
                gameVars[1] = gameVars[68 + gameVars[19] + 50] - 20;
              }
              gameVars[68 + gameVars[19]] = 2;
              gameVars[19] = -1;
              break;
            }
            gameVars[29] = 0;
            gameVars[6] = 1;
            break;
          }
          break;
        }
        case 8: {
          if (GameCanvas.sprites[9].isAnimationDone(0)) {
            --gameVars[7];
            if (gameVars[7] > 0) {
              gameVars[6] = 1;
              gameVars[8] = gameVars[5];
              gameVars[68 + gameVars[19] + 350] = 0;
              gameVars[68 + gameVars[19] + 100] = -5;
              setPlayerAnim(0, true);
              gameVars[19] = -1;
              break;
            }
            break;
          }
          break;
        }
        case 14: {
          // Raises [62] by 8 per frame while the animation plays, then pins the player at y 115
          // riding the object (state 11).
          gameVars[62] -= 8;
          if (GameCanvas.sprites[9].isAnimationDone(0)) {
            gameVars[9] = 0;
            setTilePosition(gameVars[12], 115);
            GameCanvas.sprites[9].setAnimation(0, 0, false);
            gameVars[6] = 11;
            break;
          }
          break;
        }
      }
      // gameVars[18] = 1 moves right and 2 moves left toward x = gameVars[4] + gameVars[17]. On
      // arrival x is clamped there and speed resets to gameVars[5].
      if (gameVars[18] == 1) {
        if (gameVars[12] >= gameVars[4] + gameVars[17]) {
          gameVars[8] = gameVars[5];
          gameVars[12] = gameVars[4] + gameVars[17];
          gameVars[18] = 0;
        }
      }
      else if (gameVars[18] == 2 && gameVars[12] <= gameVars[4] + gameVars[17]) {
        gameVars[8] = gameVars[5];
        gameVars[12] = gameVars[4] + gameVars[17];
        gameVars[18] = 0;
        gameVars[16] = gameVars[17];
        gameVars[3] = 0;
        if (GameCanvas.gameState == 8) {
          // In gameState 8, every object from index 2 up to gameVars[25] - 1 is shifted by
          // gameVars[4] - 2500. Objects 0 and 1 stay in place.
          for (int i = 2; i < gameVars[25]; ++i) {
            gameVars[68 + i + 200] = gameVars[68 + i + 200] - 2500 + gameVars[4];
          }
          gameVars[37] = -gameVars[37] - 2500 + gameVars[4];
          GameCanvas.bannerNext = 0;
        }
      }
    }
    GameCanvas.updateWorld();
    // State 16 is entered once, when gameVars[7] runs out. Afterwards the player moves only while
    // animation 4 plays.
    if (gameVars[7] <= 0) {
      if (gameVars[6] != 16) {
        gameVars[6] = 16;
        playSound(-1, -2);
        GameCanvas.sprites[9].setAnimation(0, 4, false);
        gameVars[61] = gameVars[12] + 30;
        gameVars[62] = gameVars[13] + gameVars[30] - 25;
        gameVars[59] = 25;
        gameVars[60] = 10;
      }
      if (GameCanvas.sprites[9].getAnimation(0) == 4) {
        setPosition(gameVars[14] + gameVars[8], gameVars[15] + gameVars[9]);
      }
    }
    else {
      setPosition(gameVars[14] + gameVars[8], gameVars[15] + gameVars[9]);
      // Gravity of 1072 (about 4.2 px per frame, added each frame) applies only in states 2, 4 and
      // 13.
      if (gameVars[6] == 2 || gameVars[6] == 4 || gameVars[6] == 13) {
        gameVars[9] += 1072;
      }
      // y 150 is the ground. Anything below it is snapped back, vertical speed is zeroed and
      // gameVars[64] is set to -1.
      if (gameVars[13] > 150) {
        gameVars[64] = -1;
        gameVars[9] = 0;
        setTilePosition(gameVars[12], 150);
        if (gameVars[6] == 2) {
          gameVars[6] = 1;
          setPlayerAnim(0, true);
        }
      }
    }
  }

  public static final void setPlayerAnim(final int n, final boolean b) {
    GameCanvas.sprites[9].setAnimation(0, n, b);
  }

  // Sets blinkTimer to the zone (0, 1 or 2) of the player relative to the object's right edge.
  public static final boolean isNearObject(final int n) {
    final int frame = GameCanvas.sprites[9].getFrame(0);
    final int otherFrame = GameCanvas.sprites[10].getFrame(6 + n);
    final int n2 = GameCanvas.sprites[9].frameRects[frame * 4 + 0] + gameVars[12];
    final int n3 = GameCanvas.sprites[10].frameRects[otherFrame * 4 + 2] + GameCanvas.sprites[10].frameRects[otherFrame * 4 + 0] + gameVars[68 + n + 200];
    // With the right edge at 500, a player left edge of 400 gives zone 0, 480 gives zone 1 and 600
    // gives zone 2. At 372 or less, or 628 or more, the method returns false and leaves blinkTimer
    // unchanged.
    if (n2 > n3 - 128 && n2 < n3 + 128) {
      if (n2 < n3 - 64) {
        GameCanvas.blinkTimer = 0;
      }
      else if (n2 < n3 + 64) {
        GameCanvas.blinkTimer = 1;
      }
      else {
        GameCanvas.blinkTimer = 2;
      }
      return true;
    }
    return false;
  }

  /**
   * Tests the player's current frame rect against object n's frame rect. frameRects holds x, y,
   * width and height per frame, turned here into left, top, right and bottom. The player's x is
   * shifted by scrollX, while the object's stored position is used as is. Always false in state 3.
   */
  public static final boolean collidesWith(final int n) {
    if (gameVars[6] == 3) {
      return false;
    }
    final int frame = GameCanvas.sprites[9].getFrame(0);
    final int otherFrame = GameCanvas.sprites[10].getFrame(6 + n);
    return rectsOverlap(GameCanvas.sprites[9].frameRects[frame * 4 + 0] + gameVars[12] + GameCanvas.scrollX, GameCanvas.sprites[9].frameRects[frame * 4 + 1] + gameVars[13], GameCanvas.sprites[9].frameRects[frame * 4 + 2] + GameCanvas.sprites[9].frameRects[frame * 4 + 0] + gameVars[12] + GameCanvas.scrollX, GameCanvas.sprites[9].frameRects[frame * 4 + 3] + GameCanvas.sprites[9].frameRects[frame * 4 + 1] + gameVars[13], GameCanvas.sprites[10].frameRects[otherFrame * 4 + 0] + gameVars[68 + n + 200], GameCanvas.sprites[10].frameRects[otherFrame * 4 + 1] + gameVars[68 + n + 250], GameCanvas.sprites[10].frameRects[otherFrame * 4 + 2] + GameCanvas.sprites[10].frameRects[otherFrame * 4 + 0] + gameVars[68 + n + 200], GameCanvas.sprites[10].frameRects[otherFrame * 4 + 3] + GameCanvas.sprites[10].frameRects[otherFrame * 4 + 1] + gameVars[68 + n + 250]);
  }

  /**
   * True once the player's left edge is within 128 pixels of the object's right edge, or past it.
   */
  public static final boolean isPastObject(final int n) {
    final int frame = GameCanvas.sprites[9].getFrame(0);
    final int otherFrame = GameCanvas.sprites[10].getFrame(6 + n);
    return GameCanvas.sprites[9].frameRects[frame * 4 + 0] + gameVars[12] > GameCanvas.sprites[10].frameRects[otherFrame * 4 + 2] + GameCanvas.sprites[10].frameRects[otherFrame * 4 + 0] + gameVars[68 + n + 200] - 128;
  }

  public static final boolean touchesObject(final int n) {
    if (gameVars[6] != 3 && GameCanvas.sprites[9].getAnimation(0) != 15) {
      final int frame = GameCanvas.sprites[9].getFrame(0);
      final int otherFrame = GameCanvas.sprites[10].getFrame(6 + n);
      return rectsOverlap(GameCanvas.sprites[9].frameRects[frame * 4 + 0] + gameVars[12], GameCanvas.sprites[9].frameRects[frame * 4 + 1] + gameVars[13], GameCanvas.sprites[9].frameRects[frame * 4 + 2] + GameCanvas.sprites[9].frameRects[frame * 4 + 0] + gameVars[12], GameCanvas.sprites[9].frameRects[frame * 4 + 3] + GameCanvas.sprites[9].frameRects[frame * 4 + 1] + gameVars[13], GameCanvas.sprites[10].frameRects[otherFrame * 4 + 0] + gameVars[68 + n + 200], GameCanvas.sprites[10].frameRects[otherFrame * 4 + 1] + gameVars[68 + n + 250], GameCanvas.sprites[10].frameRects[otherFrame * 4 + 2] + GameCanvas.sprites[10].frameRects[otherFrame * 4 + 0] + gameVars[68 + n + 200], GameCanvas.sprites[10].frameRects[otherFrame * 4 + 3] + GameCanvas.sprites[10].frameRects[otherFrame * 4 + 1] + gameVars[68 + n + 250]);
    }
    return false;
  }

  // Position in 8.8 fixed point; the pixel position follows.
  public static final void setPosition(final int n, final int n2) {
    gameVars[14] = n;
    gameVars[15] = n2;
    // The arithmetic shift floors: 384 >> 8 is 1 and -1 >> 8 is -1.
    gameVars[12] = gameVars[14] >> 8;
    gameVars[13] = gameVars[15] >> 8;
  }

  /**
   * Whole-pixel setter that clears the fractional part: (5, 150) stores 1280 and 38400.
   */
  public static final void setTilePosition(final int n, final int n2) {
    gameVars[12] = n;
    gameVars[13] = n2;
    gameVars[14] = gameVars[12] << 8;
    gameVars[15] = gameVars[13] << 8;
  }

  /**
   * Draws the background strip tiled every 769 pixels, scrolled by n scaled by gameVars[26] /
   * (gameVars[35] << 8). gameVars[35] must be non-zero, or the division throws.
   */
  public static final void drawBackground(final Graphics graphics, final int n, final int n2) {
    int n3 = 0;
    for (int i = 0; i < 2; ++i) {
      final int n4 = n * gameVars[26] / (gameVars[35] << 8);
      if (i > 0) {
        // The second tile is drawn only when the first ends inside width n2. With an offset of
        // 1000, the first tile starts at -231 and the second at 538, so the second is needed only
        // when n2 reaches 538.
        if (n4 % 769 + n2 < 769) {
          continue;
        }
      }
      GameCanvas.sprites[11].draw(graphics, 1, n4 / 769 * 769 - n4 + i * 769, gameVars[30], 0, 0, 0);
    }
  }

  /**
   * gameVars[1] (0-3) picks the rotation and gameVars[2] picks the mirrored variant. Both
   * 90-degree cases take the 160x128 region at y 32, which the rotation turns into 128x160.
   * gameVars[29] is the x offset in those cases and the y offset otherwise. Anchor 0 draws as
   * top-left.
   */
  public static final void drawHero(final Graphics graphics) {
    if (gameVars[1] == 1) {
      graphics.drawRegion(GameCanvas.paintImage, 0, 32, 160, 128, (gameVars[2] == 0) ? 6 : 4, gameVars[29], 0, 0);
      return;
    }
    if (gameVars[1] == 2) {
      graphics.drawRegion(GameCanvas.paintImage, 0, 0, 128, 160, (gameVars[2] == 0) ? 3 : 1, 0, gameVars[29], 0);
      return;
    }
    if (gameVars[1] == 3) {
      graphics.drawRegion(GameCanvas.paintImage, 0, 32, 160, 128, (gameVars[2] == 0) ? 5 : 7, gameVars[29], 0, 0);
      return;
    }
    graphics.drawRegion(GameCanvas.paintImage, 0, 0, 128, 160, (gameVars[2] == 0) ? 0 : 2, 0, gameVars[29], 0);
  }

  static {
    GameCanvas.firstIds = new int[] { 162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179, 180, 181, 182, 183, 184, 185 };
    GameCanvas.secondIds = new int[] { 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231 };
    GameCanvas.thirdIds = new int[] { 257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281 };
  }
}
