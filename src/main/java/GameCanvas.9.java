import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  public static Random random = new Random();
  public static int[] iconlist_A =
      { 162,163,164,165,166,167,168,169,170,171,172,173,174,175,177,176,178,179,180,181,182,183,184,185 };
  public static int[] iconlist_B =
      { 211,212,213,214,215, 216,217,  218,219,220, 221,222,223,224,225, 226,227,228,229,230,231};
  public static int[] iconlist_C =
      { 257,258,259,260,261,262,263,264,266,267,268,269,270,271,272,273,274,275,276,277,278,279,280,281 };
  public static int[] iconlist_D =
      { 282,283,284,285,286,287,288,289,290,291,292,293,294,295,296,297,298,299,300 };

  static int phase2;
  static int tickCount;

  public static Image bufferImage;
  public static Graphics bufferGraphics;
  public static Image backImage;
  public static Graphics backGraphics;
  public static byte[] packedData2;
  public static int[] cursor2;
  public static int[] cursor3;
  public static int[] cursor4;
  public static int slotState;
  public static int game_pos;
  public static int comboPhase;
  public static int soundFlag2;
  public static boolean paused;
  public static int soundFlag3;
  public static GameData gameData;
  public static int particle_flag;
  public static int animCounter;
  public static boolean binPressed;
  public static boolean binPressed2;
  public static int animCounter2;
  public static int animCounter3;
  public static int animCounter4;
  public static boolean binPressed3;
  public static boolean inputLocked;
  public static boolean blinkOn;
  public static int breathFrame;
  public static int breathDirection;
  public static int[] levelIcons;
  public static int[] levelSlots;
  public static boolean[] slotActive;
  public static boolean slotBlinkPhase;
  public static int slotBlinkFrame;
  public static int[] enemyX;
  public static byte[] packedData;
  public static int[] activeLanes;
  public static Object listActive;
  public static Object itemQueue;
  public static int[] headerInfo;
  public static boolean alarmOn;
  public static boolean[] enabledFlags;
  public static int[] ammoCounts;
  public static int[] indexTable;
  public static int[] cooldownTimers;
  public static int[] laneEnabled;
  public static int[] activeFlags;
  public static Sprite[] sprites;
  public static byte[][] levelData;
  public static byte levelIndex;
  public static boolean dirty2;
  public static int[] gameVars;
  public static int offsetX;
  public static int offsetY;

  public static final void occupyMarked(int[] slot) {
    int pos = slot[4];
    int pos2 = slot[3];

    // 有不屬於slot[3]的位元被點亮
    if ((pos &~ pos2) != 0) {
      if (slot[5] != 1) {
        gameVars[19]++;
        gameVars[1]++;

        slot[5] = 1;
        slot[8] = getIconFlagIndex(slot);
        slot[11] = getIconType(slot);

        sprites[16].setAnimation(15, 15, false);
        return;
      }
    } else {
      sprites[12].setAnimation(slot[14], 0, false);
    }

  }

  public static final void resetBoard(boolean erase) {
    setScrollDelta(0, 8);

    playMusic(9, -2);

    if (erase) {
      gameVars[24] = 1;
    }
  }

  /**
   * Consumes one pending reset, but only while both scroll offsets are zero.
   */
  public static final void decrementReset() {
    if (gameVars[24] == 0) {
      return;
    }
    if (offsetY != 0 || offsetX != 0) {
      return;
    }
    gameVars[24]--;
    resetBoard(false);
  }

  public static final void 設定在滾動時_螢幕怎麼顯示內容(Graphics graphics) {
    graphics.translate(0, offsetY);
  }

  /**
   * Subtracting the current Y translation brings it back to 0; X is left as it is.
   */
  public static final void 立刻復位_螢幕左上是_0_0(Graphics graphics) {
    int translateY = graphics.getTranslateY();
    graphics.translate(0, -translateY);
  }

  public static final void markBit(int[] slot, int lane) {
    slot[4] |= 1 << lane;

    // 占位
    occupyMarked(slot);

    int type = slot[5];
    if (type != 1) {
      int change = computeChangeFlag(slot);
      if (change == 0) {
        playMusic(10, 0);
        slot[11] = getIconType(slot);
        sprites[16].setAnimation(15, 15, false);
        return;
      }
      // computeChangeFlag overwrites slot[5] as a side effect, so the earlier value is written
      // back when a change remains.
      slot[5] = type;

    }
  }

  public static final int randomInRange() {

    // 以中心值上下浮動diff百分比
    int diff = levelData[3][15 + 32 * levelIndex] & 0xFF;
    int minFlyMs = levelData[3][14 + 32 * levelIndex] & 0xFF;

    // Spread around minFlyMs by diff percent: minFlyMs 50 and diff 20 give range 10, so the result
    // is 40..60 inclusive.
    int range = minFlyMs * diff / 100;
    int maxFlyMs = minFlyMs + range;
    minFlyMs -= range;
    // Masking with 0x7fffffff keeps the value non-negative, so the modulo never gives a negative
    // offset.
    return (random.nextInt() & 0x7fffffff) % (maxFlyMs - minFlyMs + 1)
        + minFlyMs;
  }

  public static final boolean isAtGoal(int[] slot) {
    // An item is done only on lane 2 and at x 67 or more.
    if (slot[2] == 2 && slot[0] >= 67) {
      return true;
    }
    return false;
  }

  public static final void setReadyState(int[] slot) {
    slot[12] = 1;

    sprites[14].setAnimation(8, slot[12], false);

  }

  public static final void clearReadyState(int[] slot) {
    slot[7] = -1;
    slot[12] = 0;

    sprites[14].setAnimation(8, slot[12], false);

  }

  public static final void setWaitState(int[] slot) {
    slot[12] = 3;
    slot[7] = 14;
    sprites[14].setAnimation(slot[6], slot[7], false);

  }

  public static final boolean isWaitDone(int[] slot) {
    if (slot[7] == 14 && sprites[16].isAnimationDone(slot[6])) {
      return true;
    }
    return false;
  }

  public static final boolean isReadyState(int[] slot) {
    if (slot[12] == 1 && sprites[14].isAnimationDone(8)) {
        return true;
    }
    return false;
  }

  public static final boolean isIdleState(int[] slot) {
    if (slot[12] == 0 && sprites[14].isAnimationDone(8)) {
      return true;
    }
    return false;
  }

  /**
   * Moves a queued item through 1 (ready), then 3 (waiting), then 0; it returns true only once
   * state 0 is reached and animation 8 is done.
   */
  public static final boolean processStatus(int[] slot) {
    if (isReadyState(slot)) {
      setWaitState(slot);
    }
    if (isWaitDone(slot)) {
      clearReadyState(slot);
    }
    if (isIdleState(slot)) {
      return true;
    }
    return false;
  }

  public static final int computeChangeFlag(int[] cursor5) {
    int stateA = cursor5[3];
    int stateB = cursor5[4];
    int flag = 1;
    if (stateB == stateA) {
      flag = 0;
    }
    cursor5[5] = flag;

    return flag;

  }

  public static final void loadLevelData() {
    // The packed length comes from byte 12, which does not depend on the level.
    packedData = new byte[levelData[3][12] & 0xFF];
    for (int i = 0; i < packedData.length; i++) {
      packedData[i] = (byte) (levelData[3][0 + i] & 0xFF);
    }

    for (int i = 0; i < 4; i++) {
      sprites[13].setAnimation(80 + i, 7 + i, false);
    }

    for (int i = 0; i <= 7; i++) {
      sprites[15].setAnimation(70 + i, 10 + i, false);
    }

    laneEnabled = new int[packedData.length];

    int cnt = 0;
    for (int i = 0; i < laneEnabled.length; i++) {
      // Per-level records are 32 bytes apart, starting at 32 * levelIndex.
      laneEnabled[i] = levelData[3][33 + i + 32 * levelIndex] & 0xFF;
      if (laneEnabled[i] != 0) {
        cnt++;
      }
    }

    activeLanes = new int[cnt];

    int k = 0;
    for (int i = 0; i < laneEnabled.length; i++) {
      if (laneEnabled[i] != 0) {
        activeLanes[k++] = i;
      }
    }

  }

  public static final int getSlotPosition(int pos) {

    // 逢0儲存x，逢1儲存y
    int[] indexPos = { 0, 0 };

    switch (pos) {
    case 0:
      indexPos[0] = 0;
      break;
    case 1:
      indexPos[0] = 128 - gameVars[11];
      break;
    case 2:
      indexPos[0] = 0;
      break;
    }
    indexPos[1] = ammoCounts[pos] - gameVars[17];

    return packShorts(indexPos[0], indexPos[1]);

  }

  public static final void initMenuItems() {

    enabledFlags = new boolean[10];

    for (int i = 0; i < enabledFlags.length; i++) {
      enabledFlags[i] = true;
    }

    sprites[16].setAnimation(6, 11, false);
    sprites[16].setAnimation(7, 9, false);
    sprites[16].setAnimation(17, 12, false);
    sprites[16].setAnimation(18, 10, false);
    sprites[16].setAnimation(15, 15, false);
    sprites[16].setAnimation(19, 16, false);

    sprites[16].setAnimation(90, 8, false);
    gameVars[11] = sprites[16].getFrameWidth(sprites[16].getFrame(90));
    gameVars[17] = sprites[16].getFrameHeight(sprites[16].getFrame(90));

    sprites[13].setAnimation(10, 6, false);
    sprites[16].setAnimation(11, 2, false);

  }

  public static final int allocateSlot() {
    for (int i = 0; i < enabledFlags.length; i++) {
      if (enabledFlags[i]) {
        enabledFlags[i] = false;
        return 90 + i;
      }
    }
    return -1;
  }

  public static final int[] createItem() {

    int[] slot = new int[15];

    // If no lane is enabled, activeLanes is empty and this modulo throws ArithmeticException.
    int lane = activeLanes[(random.nextInt() & 0x7fffffff) % activeLanes.length];
    slot[3] = packedData[lane];

    // gameVars[18] is a percent chance: the roll is 1..100, so a value of 30 sets bit 7 on about
    // 30% of items.
    if ((random.nextInt() & 0x7fffffff) % 100 + 1 <= gameVars[18]) {
      slot[3] |= (1 << 7);
    }

    slot[4] = 0;
    slot[5] = 2;

    slot[2] = 0;
    slot[6] = allocateSlot();
    slot[7] = 13;
    slot[8] = getIconFlagIndex(slot);
    slot[11] = getIconType(slot);

    slot[0] = -1;

    slot[1] = 10;

    slot[10] = -1;

    slot[12] = -1;
    slot[13] = 0;
    // Offset from slot[6], so values 90..99 map to 100..109.
    slot[14] = slot[6] + 10;

    sprites[12].setAnimation(slot[14], 1, false);
    sprites[16].setAnimation(slot[6], slot[7], false);

    return slot;

  }

  public static final boolean hasPendingItem() {

    if (headerInfo == null) {
      return false;
    }
    if (sprites[16].isAnimationDone(headerInfo[6])) {
      return true;
    }
    return false;
  }

  public static final void overlapsPlayerSlot(int[] slot) {
    int tmp = getSlotPosition(slot[2]);

    slot[0] = unpackShort(tmp, 0);
    slot[1] = unpackShort(tmp, 1);

    slot[7] = 8;
    slot[11] = getIconType(slot);
    sprites[16].setAnimation(slot[6], slot[7], false);

  }

  public static final void toggleDirection(int[] slot) {

    if (slot[2] == 0) {
      slot[10] = 1;
    } else {
      slot[10] = 0;
    }

    slot[7] = 0;

    sprites[18].setAnimation(slot[10], 1, false);

    sprites[16].setAnimation(slot[6], slot[7], false);

  }

  public static final boolean isAtBoundary(int[] slot) {

    if (slot[10] == -1) {
      if (slot[2] == 0 && slot[0] >= gameVars[13]) {
        return true;
      }
      // The 128 here matches the right edge used in getSlotPosition for lane 1.
      if (slot[2] == 1 && slot[0] <= 128 - gameVars[13]) {
        return true;
      }
    }
    return false;
  }

  public static final boolean finishMove(int[] slot) {

    if (slot[10] == -1) {
      return false;
    }

    if (sprites[18].isAnimationDone(slot[10])) {
      sprites[18].setAnimation(slot[10], 0, false);
      slot[10] = -1;
      slot[7] = 8;
      sprites[16].setAnimation(slot[6], slot[7], false);
      return true;
    }
    return false;
 
  }

  public static final void advanceLane(int[] slot) {

    slot[2] = slot[2] + 1;

    int tmp = getSlotPosition(slot[2]);
    slot[0] = unpackShort(tmp, 0);
    slot[1] = unpackShort(tmp, 1);

  }

  public static final int getDirection(int[] slot) {
    // Lane 1 starts at the right edge and moves left; lanes 0 and 2 move right.
    if (slot[2] == 1) {
      return -1;
    } else {
      return 1;
    }
  }

  public static final void moveItem(int[] slot) {

    // -1 in slot[10] means no turn animation is running; otherwise the item waits for the turn to
    // finish and then moves to the next lane.
    if (slot[10] == -1) {
      slot[0] = slot[0] + gameVars[3] * getDirection(slot);


      if (isAtBoundary(slot)) {
        toggleDirection(slot);
        slot[13] = -slot[13];
        clearHighlight(slot);
        return;
      }

      // 檢查碰撞
      if (slot[5] != 1) {
        checkCollisions(slot);
      } else {
        clearHighlight2(slot);

      }
      clearHighlight(slot);
      return;

    }

    if (finishMove(slot)) {
      advanceLane(slot);
    }

  }

  public static final void clearHighlight2(int[] slot) {

    for (int i = 0; i < 7; i++) {
      int value = gameVars[4 + i] & 0xFF;
      if (value == 0xFF) {
        continue;
      }
      
      if ((slot[3] & (1 << value)) == 0) {
        continue;
      }
      
      if (slot[2] != i / 3) {
        continue;
      }
      
        cooldownTimers[i] &= ~(1 << 3);
    }

  }

  public static final void checkCollisions(int[] slot) {

      // Only slots that are not empty (0xFF), whose bit is in the item's target and whose row i /
      // 3 equals the item's lane are checked.
      for (int i = 0; i < 7; i++) {
        int value = gameVars[4 + i] & 0xFF;
        if (value == 0xFF) {
          continue;
        }


        if ((slot[3] & (1 << value)) == 0) {
          continue;
        }
        
        if (slot[2] != i / 3) {
          continue;
        }
        
        // 同row，且正確位置

        if ((slot[4] & (1 << value)) != 0) {
          cooldownTimers[i] &= ~(1 << 1);
        }

        int jdir_tmp = 1;
        // Slots 3..5 sit on row 1, where items move left (see getDirection), so the passed test is
        // mirrored; slot 6 moves right like row 0.
        if (i >= 3 && i != 6) {
          jdir_tmp = -1;
        }

        int startAtZero = 0;

        // 格子中心x
        int jzero_tmp = unpackShort(indexTable[i], startAtZero);
        int jcent_tmp = getSlotWidth(value) >> 1;
        jzero_tmp += jcent_tmp;

        int xcent_tmp = slot[0] + (gameVars[11] >> 1);
        // True when the item's span, slot[0] to slot[0] + width, strictly contains the slot
        // center.
        if (xcent_tmp + (gameVars[11] >> 1) > jzero_tmp && xcent_tmp - (gameVars[11] >> 1) < jzero_tmp) {

          // 與格子中心重疊
          if (slot[13] > 0) {
            slot[13] = -slot[13];
            clearHighlight(slot);
          }

          // Positive slot[13] means the item is over slot i; it turns negative once the item has
          // passed.
          slot[13] = i + 1;

        } else {
          // 已越過格子中心
          int jxzero_tmp = slot[0] + (jdir_tmp == 1 ? 0 : 1) * gameVars[11];
          if (jdir_tmp * jxzero_tmp > jdir_tmp * jzero_tmp) {
            slot[13] = -(i + 1);
            // Passing a needed slot without its bit set is a miss: it is counted in gameVars[19],
            // and gameVars[1] grows by one so one more item spawns.
            if ((slot[4] & (1 << value)) == 0) {
              if (slot[5] != 1) {
                slot[13] = -Math.abs(slot[13]);
                clearHighlight(slot);
                
                gameVars[19]++;
                
                gameVars[1]++;
                slot[5] = 1;
                slot[11] = getIconType(slot);
                sprites[16].setAnimation(15, 15, false);
              }
            }

          } else {

            if ((slot[4] & (1 << value)) == 0) {
              markHover(i);
            }

          }
        }
       
      }
  }

  public static final void updateEntity() {

    // Post-decrement: the timer keeps counting below zero while gameVars[1] is 0, so the next
    // spawn happens on the first tick that gameVars[1] is positive again.
    if (gameVars[26]-- <= 0) {
      if (gameVars[1] > 0) {

        headerInfo = createItem();
        gameVars[26] = randomInRange();
        gameVars[1]--;


      }
    }

    if (hasPendingItem()) {
      playMusic(1, -2);
      overlapsPlayerSlot(headerInfo);

      vectorAdd(listActive, headerInfo);

      headerInfo = null;
    }

    Object enumerator = vectorElements(listActive);
    while (enumHasMore(listActive, enumerator)) {
      int[] robot = (int[]) enumNext(listActive, enumerator);
      moveItem(robot);
    }

    // Only the head is tested, so items reach the queue in the order they entered listActive.
    int[] slot = (int[]) vectorFirst(listActive);

    if (slot != null) {
      if (isAtGoal(slot)) {
        vectorRemove(listActive, slot);

        ringAddLast(itemQueue, slot);

        setReadyState(slot);

      }
    }

    Object robot = ringPeekFirst(itemQueue);
    if (robot != null) {
      if (processStatus((int[]) robot)) {
        ringRemoveFirst(itemQueue);

        int result = computeChangeFlag((int[]) robot);

        setLevelProgress(result);

        // 0 means slot[4] ended equal to slot[3]: the streak in gameVars[42] grows and
        // gameVars[43] keeps its best; 1 breaks the streak and schedules a board reset.
        if (result == 0) {
          gameVars[42]++;
          if (gameVars[42] >= gameVars[43]) {
            gameVars[43] = gameVars[42];
          }
          gameVars[20]++;

        } else if (result == 1) {
          gameVars[42] = 0;
          
          resetBoard(true);

        }

        // 再次啟用按鍵
        enabledFlags[((int[]) robot)[6] - 90] = true;

      }
    }


    updateSpawnPhase();
  }

  /**
   * State machine on gameVars[29]: gameVars[30] moves by gameVars[31], which grows by gameVars[32]
   * each tick. From 128 in state 2 it goes 127, 116, 95, 64, then state 3 climbs back to 128 and
   * advances the level, state 1 falls and clamps at 100, and state 0 waits for isLevelReady.
   */
  public static final void updateSpawnPhase() {

    switch (gameVars[29]) {
    case 0:
      if (isLevelReady()) {
        gameVars[29] = 2;

        gameVars[31] = 1;
        gameVars[32] = 10;

      }
      break;
    case 1:
      gameVars[30] = gameVars[30] - gameVars[31];
      gameVars[31] = gameVars[31] + gameVars[32];
      if (gameVars[30] <= 100) {
        gameVars[29] = 0;
        gameVars[30] = 100;
      }
      break;
    case 2:
      gameVars[30] = gameVars[30] - gameVars[31];
      gameVars[31] = gameVars[31] + gameVars[32];
      // No clamp here, so the value may end well below 90 before rising.
      if (gameVars[30] <= 90) {
        gameVars[31] = 1;
        gameVars[32] = 10;

        gameVars[29] = 3;

      }
      break;
    case 3:
      gameVars[30] = gameVars[30] + gameVars[31];
      gameVars[31] = gameVars[31] + gameVars[32];
      if (gameVars[30] >= 128) {
        advanceLevel();
        gameVars[29] = 1;

        gameVars[31] = 1;
        gameVars[32] = 10;

        gameVars[30] = 128;
      }

      break;
    }

  }

  public static final int getFlagMask(int i) {

    switch (i) {
    case 0:
      return 1;
    case 1:
      return 2;
    case 2:
      return 4;
    case 3:
      return 8;
    case 4:
      return 16;
    case 5:
      // 262176 sets bits 5 and 18, unlike the single bits of the other cases.
      return 262176;
    case 6:
      return 64;
    case 7:
      return 128;
    case 8:
      return 256;
    case 9:
      return 512;

    default:
      return 0;
    }
  }

  public static final void initFlagMasks() {
  
    enemyX = new int[10];
    for (int i = 0; i < 10; i++) {
      enemyX[i] = getFlagMask(i);
    }

  }

  public static final void initSlots() {

    activeFlags = new int[7];
    cooldownTimers = new int[7];

    for (int i = 0; i < 7; i++) {

      activeFlags[i] = -1;

      // byte0: 格子類型, byte1: 4, byte2: 3, byte3: 圖號
      int tmp = levelData[3][19 + i + 32 * levelIndex] & 0xFF;
      gameVars[4 + i] = (gameVars[4 + i] & ~0xff) + tmp;
      // 1024 is 4 << 8 and 196608 is 3 << 16, which put 4 and 3 into byte1 and byte2.
      gameVars[4 + i] = (gameVars[4 + i] & ~0xff00) + 1024;
      gameVars[4 + i] = (gameVars[4 + i] & ~0xff0000) + 196608;

      int img = levelData[3][26 + i + 32 * levelIndex] & 0xFF;
      gameVars[4 + i] = (gameVars[4 + i] & 0xffffff) + ((img & 0xFF) << 24);

      cooldownTimers[i] = 0;
      if (tmp != 0xFF) {
        if (tmp < 4) {
          if (tmp == 3) {
            sprites[13].setAnimation(20 + tmp, 0, false);
          } else {
            sprites[13].setAnimation(20 + tmp, 2, false);
          }
        } else if (tmp <= 7) {
          sprites[17].setAnimation(20 + tmp, 0, false);
        }
        sprites[15].setAnimation(40 + tmp, 10 + tmp, false);
        sprites[15].setAnimation(50 + img, 0 + img, false);
      }

    }

    computeSlotPositions();

    gameVars[33] = -1;
  }

  public static final void computeSlotPositions() {
    
    indexTable = new int[7];
    int iSlot;
    int lastRowIndex = -1;
    int xOffset = 0;
    int yOffset = 0;

    for (int i = 0; i < 7; i++) {

      iSlot = gameVars[4 + i] & 0x000000ff;

      // 每3格換一行
      int currRowIndex = i / 3;
      if (currRowIndex != lastRowIndex) {
        lastRowIndex = currRowIndex;
        int packedPos = getRowOrigin(currRowIndex);

        xOffset = unpackShort(packedPos, 0);
        yOffset = unpackShort(packedPos, 1);
      }

      indexTable[i] = packShorts(xOffset, yOffset);
      if (i == 6) {
        indexTable[i] = packShorts(xOffset + 10, yOffset);
      }
      xOffset += getSlotWidth(iSlot);
      // 3-pixel gap between neighbouring slots.
      xOffset += 3;
    }

  }

  public static final int getRowOrigin(int rowIndex) {

    int cursor = 0;
    int value = 0;

    int jzero_tmp = 20 + gameVars[11];
    int jcent_tmp = 13;
    switch (rowIndex) {
    case 0:
      cursor = jzero_tmp;
      value = jcent_tmp;
      break;
    case 1:
      cursor = jzero_tmp;
      jcent_tmp = ammoCounts[rowIndex - 1];
      value = jcent_tmp + 3;
      break;
    case 2:
      cursor = 40;
      jcent_tmp = ammoCounts[rowIndex - 1];
      value = jcent_tmp + 3;
      break;
    }
    return packShorts(cursor, value);

  }

  public static final void drawSlots3(Graphics buffer) {

    for (int i = 0; i < 7; i++) {
      drawSlot2(buffer, unpackShort(indexTable[i], 0), unpackShort(
          indexTable[i], 1), i);
    }

  }

  public static final boolean isSlotMarked(int i) {
    if ((cooldownTimers[i] & (1 << 0)) != 0) {
      return true;
    }
    return false;
  }

  public static final void drawSlot2(Graphics graphics, int x,
      int y, int slotIndex) {

    int slotValue = gameVars[4 + slotIndex] & 0xFF;

    if (slotValue == 0xFF) {
      return;
    }

    if (slotValue < 4) {
      sprites[13].draw(graphics, 20 + slotValue, x, y, 0, 0, 0);
      sprites[13].update(20 + slotValue, dirty2);
    }
    else if (slotValue <= 7) {
      int useImage = getImageIndex(slotValue);

      sprites[17].setImageIndex(useImage);
      sprites[17].draw(graphics, 20 + slotValue, x, y, 0, 0, 0);
      sprites[17].update(20 + slotValue, dirty2);
    }

  }

  public static final int getImageIndex(int slotValue) {

    int unusedIndex = 0;
    int valueIndex = 0;

    switch (slotValue) {
       case 4:
          valueIndex = 1;
          break;
       case 5:
          valueIndex = 2;
          break;
       case 6:
          valueIndex = 3;
          break;
       case 7:
          valueIndex = 4;
          break;
    }

    return valueIndex;
  }

  public static final int getSlotWidth(int slotValue) {

    if (slotValue < 4) {
      return sprites[13].getFrameWidth(2);
    }
    return sprites[17].getFrameWidth(0);
  }

  public static final int getOffsetValue(int frameIndex, int index) {

    int unusedX = 0;
    int unusedY = 0;
    int unusedZ = 0;
    return 0 + index;

  }

  public static final void advanceLevel() {

    gameVars[27]++;
    // After the first pass the index alternates between 19 and 20.
    if (gameVars[27] >= 21) {
      gameVars[27] = 19;
    }

    gameVars[28] = getOffsetValue(gameVars[27], 2);

    sprites[gameVars[27]].setAnimation(9, gameVars[28], false);

  }

  public static final void setLevelProgress(int phaseIndex) {

    // Only the first result after advanceLevel changes the animation; later results are ignored
    // until the next level.
    if (gameVars[28] != getOffsetValue(gameVars[27], 2)) {
      return;
    }

    gameVars[28] = getOffsetValue(gameVars[27], phaseIndex);
    sprites[gameVars[27]].setAnimation(9, gameVars[28], false);

  }

  public static final boolean isLevelReady() {

    // Ready once a result has been shown and its animation has finished.
    if (getOffsetValue(gameVars[27], 2) != gameVars[28] && sprites[gameVars[27]].isAnimationDone(9)) {
      return true;
    }
    return false;
  }

  public static final void initLevel() {

    gameVars[0] = levelData[3][16 + 32 * levelIndex] & 0xFF;
    gameVars[1] = gameVars[0];

    gameVars[18] = levelData[3][17 + 32 * levelIndex] & 0xFF;

    gameVars[2] = (levelData[3][18 + 32 * levelIndex] & 0xFF);

    initFlagMasks();

  }

  public static final void updateEndState() {

    // The miss limit is checked first and wins over the success count when both hold.
    if (gameVars[19] >= gameVars[2]) {

      sprites[18].setAnimation(0, 4, false);
      sprites[18].setAnimation(1, 4, false);

      alarmOn = false;

      // 48 ticks.
      gameVars[34] = 4 * 12;

      return;
    }

    if ((gameVars[20]) == gameVars[0]) {

      sprites[18].setAnimation(0, 3, false);
      sprites[18].setAnimation(1, 3, false);

      alarmOn = true;

      gameVars[34] = 4 * 12;
    }

  }

  public static final boolean areBothDone() {
    if (sprites[18].isAnimationDone(1) && sprites[18].isAnimationDone(0)) {
      return true;
    }
    return false;
  }

}
