import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static Random random = new Random();
   /**
    * The ids are not strictly sequential (177 precedes 176), so index arithmetic cannot replace
    * this table.
    */
   public static int[] storyNamesCol0 = new int[]{162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179, 180, 181, 182, 183, 184, 185};
   public static int[] storyNamesCol1 = new int[]{186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210};
   public static int[] storyNamesCol2 = new int[]{211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231};
   public static int[] storyNamesCol3 = new int[]{232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256};
   /**
    * 265 is absent, so entries from 264 onward are not id minus 257.
    */
   public static int[] storyNamesCol4 = new int[]{257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281};
   public static int[] storyNamesCol5 = new int[]{282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300};
   static int enabledCount;
   static int enabledLevels;
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   public static Image runnerLabelImage;
   public static Graphics runnerLabelGraphics;
   public static byte[] saveData;
   public static int[] colors;
   public static int[] rhythmTailFrames;
   public static int[] buttonMasks;
   public static int rhythmCheerKind;
   public static int rhythmCheerFrames;
   public static int rhythmBgPalette;
   public static int rhythmBgLastFrame;
   public static boolean keyHeld;
   public static int rhythmPoseSwapTimer;
   public static ScaledBitmap rhythmScoreBitmap;
   public static int rhythmScoreScale;
   public static int rhythmScoreScaleStep;
   public static ScaledBitmap rhythmPowerLabelBitmap;
   public static int rhythmPowerLabelScale;
   public static int rhythmPowerLabelStep;
   public static boolean paused;
   public static boolean gameOver;
   public static int runnerTiltRate;
   public static int runnerMashPower;
   public static int runnerMashStage;
   public static int runnerMashX;
   public static int runnerMashY;
   public static int runnerMashSpeed;
   public static int runnerMashAccel;
   public static int runnerPlayerOffsetX;
   public static int runnerMaxSpeedX;
   public static int runnerMaxSpeedY;
   public static int runnerBaseSpeedX;
   public static boolean runnerJumpEnabled;
   public static boolean soundOn;
   public static int volume;
   public static int menuIndex;
   public static int runnerTricksDone;
   public static boolean vibrationOn;
   public static boolean showHelp;
   public static boolean showCredits;
   public static boolean confirmExit;
   public static int screenWidth;
   public static int screenHeight;
   public static int[] paddleBulletX;
   public static int[] paddleBulletY;
   public static boolean[] paddleBulletLive;
   public static boolean paddleGameEnded;
   public static int paddleTurnsToDrop;
   public static int[] stampKeyMasks;
   public static byte[] stampTargetMasks;
   public static int[] stampActivePatterns;
   public static Object stampBeltItems;
   public static Object stampCheckQueue;
   public static int[] stampNewItem;
   public static boolean stampWon;
   public static boolean[] stampTrackFree;
   public static int[] stampLaneY;
   public static int[] stampStationPos;
   public static int[] stampStationFlags;
   public static int[][] stampHeldItems;
   public static int[] stampPatternEnabled;
   public static int[] stampCooldowns;
   public static int craneViewY;
   public static int craneHeading;
   public static int craneHookY;
   public static int selectionX;
   public static int selectionY;
   public static int dragX;
   public static int dragY;
   public static int[] craneHeaderA;
   public static int[] craneHeaderB;
   public static int matchCount;
   public static int craneLandShift;
   public static boolean craneShaking;
   public static int craneShakeSize;
   public static int craneShakeDir;
   public static int craneShakesLeft;
   public static int craneShakeDelay;
   public static boolean craneLandedOk;
   public static boolean craneToppling;
   public static boolean craneCollapseBusy;
   public static boolean[] craneToppleReady;
   public static int craneToppleDelay;
   public static int craneToppleNext;
   public static Object craneStack;
   public static int[] craneDropBlock;
   public static int[] craneToppleBlock;
   public static Object craneToppleList;
   public static int bonusX;
   public static int craneMultiplier;
   public static int craneScore;
   public static int craneEnergyMax;
   public static int craneEnergy;
   public static boolean craneEnergyOn;
   public static byte craneMisses;
   public static int messageTimer;
   public static int craneCenterX;
   public static int craneSwingAmp;
   public static int craneSwingAngle;
   public static int craneAngleStep;
   public static int craneSwayRange;
   public static int craneSway;
   public static int craneSwayStep;
   public static int craneSwingDir;
   public static boolean popupVisible;
   public static Object craneMidLayer;
   public static Object craneNearLayer;
   public static Object craneFarLayer;
   public static int craneFarSlot;
   public static int floatY;
   public static int craneSavedDir;
   public static boolean craneMissed;
   public static boolean craneHintOn;
   public static boolean tutorialActive;
   public static boolean craneMissLeft;
   public static boolean craneMissRight;
   public static int craneHalfWidth;
   public static int craneHitWidth;
   public static int craneBlockWidth;
   public static int craneBlockHeight;
   public static int craneFallSpeed;
   public static int[] craneSurfaceBox;
   public static int[] craneDropBox;
   public static int craneBlockCount;
   public static int cranePhase;
   public static int dropState;
   public static int craneSwingMode;
   public static int craneGroundY;
   public static int craneHoldTicks;
   public static boolean craneSwingHeld;
   public static int[][] cellKeyIcons;
   public static int cellHits;
   public static int cellStreak;
   public static int cellBestStreak;
   public static int cellStreakTimer;
   public static int cellSecondsLeft;
   public static long cellLastTickTime;
   public static long cellMsAccum;
   public static int cellSpawnDelay;
   public static int cellSpawnCountdown;
   public static boolean cellSpawnPending;
   public static boolean[] cellStruck;
   public static boolean cellStrikerHit;
   public static Object cellPressQueue;
   public static short cellBusyPresses;
   public static int cellStrikeTarget;
   public static int cellTotal;
   public static int cellChosen;
   public static int[][] cellTimings;
   public static int cellEndState;
   public static int gridHeight;
   public static int[][] cellData;
   public static boolean[] cellActive;
   public static int[] cellKeyMasks;
   public static int[] cellKeyIconDx;
   public static int[] cellKeyIconDy;
   public static boolean cellAttackEndFx;
   public static int cellPickWeight;
   public static int[] iceCells;
   public static int cellStrikerState;
   public static int[][] cellAttackAnims;
   public static int[][] cellStrikeAnims;
   public static int cellIntroFrames;
   public static int explosionX;
   public static int explosionY;
   public static int explosionFrame;
   public static boolean cellIntroDone;
   public static boolean shaking;
   public static int cellSpawnRetries;
   public static int cellIntroLength;
   public static boolean shakeEnabled;
   public static int shakeTimer;
   public static int shakeFrames;
   public static int shakeAmplitude;
   public static ScaledBitmap cellHitsBitmap;
   public static int cellHitsScale;
   public static int selectedY;
   public static int selectedFrame;
   public static BSprite[] sprites;
   public static byte[][] mapData;
   public static byte[][] soundClips;
   public static byte[][] storyScripts;
   public static String[] strings;
   public static byte[][][] animationData;
   public static int[][] noteTables;
   public static int loadPack;
   public static int filterStage;
   public static boolean stageFilterOn;
   public static boolean silentLoad;
   public static boolean loadScreenShown;
   public static int loadScreenStage;
   public static int gameMode;
   public static boolean cheatMode;
   public static int cheatKeyStep;
   public static boolean menuVisited;
   public static boolean backFromSubScreen;
   public static int levelCode;
   public static int returnState;
   public static int linkMode;
   public static boolean roundWon;
   public static boolean roundLost;
   public static int storyBeatCount;
   public static long storyBeatTime;
   public static int hubY;
   public static int storyStepFrames;
   public static boolean storyKeySkipped;
   public static byte storyChoice;
   public static byte storyColumn;
   public static byte storyRow;
   public static boolean storyBannerOn;
   public static int storyBannerTimer;
   public static Image storyBannerImage;
   public static int storyScriptPos;
   public static boolean[] storySpotFree;
   public static int[] storySpotXY;
   public static Object storyScriptQueue;
   public static byte[] storyWaitMarker;
   public static Object storyChain;
   public static int[][] storyNameTable;
   public static int leftSoftKey;
   public static int rightSoftKey;
   public static boolean softKeysDirty;
   public static int[] rotateResult;
   public static long timerStart;
   public static long timerFrames;
   public static long timerElapsed;
   public static int averageFrameTime;
   public static int[] clipX;
   public static int[] clipY;
   public static int[] clipWidth;
   public static int[] clipHeight;
   public static Graphics[] clipOwners;
   public static int[] itemIds;
   public static int[] itemTypes;
   public static String[] itemLabels;
   public static int cursorIndex;
   public static int itemCount;
   public static int maxVisible;
   public static int listTop;
   public static int listLength;
   public static int marqueeX;
   public static int normalColor;
   public static int highlightColor;
   public static boolean inGameFrame;
   public static int slideY;
   public static int slideX;
   public static int slideStep;
   public static boolean cursorSliding;
   public static int highlightIndex;
   public static int fadeStep;
   public static long lastTickMs;
   public static byte stageIndex;
   public static int keptState;
   public static int previousState;
   public static int gameState;
   public static int bannerTime;
   public static int lastState;
   public static int storyWaitTime;
   public static int stateFrames;
   public static String[] resultLines;
   public static int[] runScores;
   public static int storedBest;
   public static int levelStateId;
   public static byte chainCount;
   public static boolean pauseMenuDirty;
   public static boolean askMainMenu;
   public static boolean askExit;
   public static boolean askRestart;
   public static boolean pauseHelpShown;
   public static int storyMessageId;
   public static boolean animFrozen;
   public static boolean levelStarted;
   public static int roundFlags;
   public static boolean storyBestBlink;
   public static boolean storyBestShown;
   public static Player soundPlayer;
   public static int currentSound;
   public static int pendingMusic;
   public static int pendingSound;
   public static String scrollText;
   public static int scrollWrapWidth;
   public static int scrollViewHeight;
   public static int scrollDistance;
   public static int scrollLineHeight;
   public static int scrollPos;
   public static int scrollLineOffset;
   public static int scrollFirstLine;
   public static int scrollVisibleLines;
   public static int lineSpacing;
   static int[] tileViewX;
   static int[] tileViewY;
   static int[] tileViewCellX;
   static int[] tileViewCellY;
   static int[] tileViewScreenX;
   static int[] tileViewScreenY;
   static int[] tileViewScreenW;
   static int[] tileViewScreenH;
   static int[] tileBufWidth;
   static int[] tileBufHeight;
   static int[] tileViewCols;
   static int[] tileViewRows;
   static Image[] tileBufImage;
   static Graphics[] tileBufGraphics;
   public static long rhythmLastClockMs;
   static boolean helpShowsText;
   public static Graphics screenGraphics;
   public static int loopFlags;
   public static long frameStartMs;
   public static long frameEndMs;
   public static long frameWorkMs;
   public static int blinkPhase;
   public static int gameFrames;
   public static boolean confirmPending;
   public static int confirmTimer;
   public static int ringHead;
   public static int ringTail;
   public static boolean switchPending;
   public static boolean firstFrame;
   public static int[] stateRing;
   public static int pressedKeys;
   public static int newPresses;
   public static int pendingHeld;
   public static int heldKeys;
   public static int pendingReleases;
   public static boolean forceRedraw;
   public static boolean redrawNext;
   public static boolean redrawLater;
   public static int[] gameVars;
   public static long clockBase;
   public static long hiddenSince;
   public static boolean suspended;
   public static int shakeOffsetX;
   public static int shakeOffsetY;
   static DataInputStream resourceData;
   static String[] resourceNames;
   static int[] resourceFileSizes;
   static int[] resourceEntries;
   static int resourceEntryCount;
   static int openFileIndex;
   static int loadPhase;
   static int streamPosition;
   static int loadSpriteSlot;
   static int loadSoundSlot;
   static int loadMapSlot;
   static int loadAnimSlot;
   static int loadNoteSlot;
   static int loadScriptSlot;

   static {
      enabledCount = 0;
      enabledLevels = 0;
      // Each flag ORed into enabledLevels is followed by one increment, so enabledCount always equals
      // the number of set bits. The mask ends as 0x3F (bits 0 to 5), and getBitCount(10) returns
      // 6, matching enabledCount. Adding a flag without its increment breaks that match.
      enabledLevels |= 4;
      ++enabledCount;
      enabledLevels |= 0x10;
      ++enabledCount;
      enabledLevels |= 8;
      ++enabledCount;
      enabledLevels |= 0x20;
      ++enabledCount;
      enabledLevels |= 1;
      ++enabledCount;
      enabledLevels |= 2;
      ++enabledCount;
      colors = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
      rhythmTailFrames = new int[]{25, 31, 13, 19};
      buttonMasks = new int[]{16388, 131328, 32784, 65600, 262176};
      rhythmCheerKind = -1;
      rhythmCheerFrames = 0;
      messageTimer = 0;
      // drawStatusBar and drawSoftKeys use slots 30 and 32, so those must be filled before
      // drawing.
      sprites = new BSprite[48];
      mapData = new byte[7][];
      soundClips = new byte[17][];
      storyScripts = new byte[6][];
      animationData = new byte[27][][];
      noteTables = new int[9][];
      cheatMode = false;
      cheatKeyStep = 0;
      menuVisited = false;
      backFromSubScreen = false;
      levelCode = -1;
      storyWaitMarker = new byte[]{-52};
      // The rows are the same array objects as storyNamesCol0 and the others, so changing an element
      // there changes storyNameTable too.
      storyNameTable = new int[][]{storyNamesCol0, storyNamesCol1, storyNamesCol2, storyNamesCol3, storyNamesCol4, storyNamesCol5};
      clipX = new int[2];
      clipY = new int[2];
      clipWidth = new int[2];
      clipHeight = new int[2];
      clipOwners = new Graphics[2];
      slideStep = 0;
      cursorSliding = false;
      highlightIndex = 0;
      runScores = new int[10];
      short[] shortOffsets = {40, 0, -10, 0};
      short[] longOffsets = {-64, 0, -32, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, 0, -80, 0, -160};
      storyBestBlink = true;
      storyBestShown = false;
      soundPlayer = null;
      currentSound = -1;
      pendingMusic = -1;
      pendingSound = -1;
      lineSpacing = 28;
      tileViewX = new int[1];
      tileViewY = new int[1];
      tileViewCellX = new int[1];
      tileViewCellY = new int[1];
      tileViewScreenX = new int[1];
      tileViewScreenY = new int[1];
      tileViewScreenW = new int[1];
      tileViewScreenH = new int[1];
      tileBufWidth = new int[1];
      tileBufHeight = new int[1];
      tileViewCols = new int[1];
      tileViewRows = new int[1];
      tileBufImage = new Image[1];
      tileBufGraphics = new Graphics[1];
      int[] coolColors = {15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
            3333617, 7598335, 5434879, 2280929, 11204351};
      int[] warmColors = {14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792, 16579970,
            16447908, 14744238, 15530888, 16702091, 16182179};
      confirmPending = false;
      confirmTimer = 4;
      openFileIndex = -1;
      loadPhase = 1;
      streamPosition = 0;
      loadSpriteSlot = 0;
      loadSoundSlot = 0;
      loadMapSlot = 0;
      loadAnimSlot = 0;
      loadNoteSlot = 0;
      loadScriptSlot = 0;
   }

   // Index of the n-th set bit (counting from 0) among the low ten bits of the mask.
   public static final int getNthBit(int n) {
      int found = 0;
      int i = 0;

      // The loop stops right after counting the (n+1)-th set bit. i has already been
      // post-incremented past that bit, hence the i - 1. With mask 0x3F, n = 2 finds bits 0, 1 and
      // 2, leaves i = 3 and returns 2. If fewer than n + 1 of the low ten bits are set, the loop
      // runs to i = 10 and returns 9.
      while(i < 10 && found <= n) {
         if ((enabledLevels & 1 << i++) != 0) {
            ++found;
         }
      }

      return i - 1;
   }

   // Number of set bits below the given bit position.
   public static final int getBitCount(int limit) {
      int count = 0;

      // With mask 0x3F, limit 4 counts bits 0 to 3 and returns 4, while limit 0 returns 0.
      for(int i = 0; i < limit; ++i) {
         if ((enabledLevels & 1 << i) != 0) {
            ++count;
         }
      }

      return count;
   }

   public static final void loadSaveData() {
      boolean saveFailed = false;
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("CC_GL", true);
         if (store.getNumRecords() == 0) {
            saveFailed = true;
         } else {
            // Record id 1 is the first record ever added to a store, which is the one
            // saveRecordStore creates. An empty store or a record whose length is not 103 counts
            // as unusable.
            saveData = store.getRecord(1);
            if (saveData.length != 103) {
               saveFailed = true;
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
         saveFailed = true;
         e.printStackTrace();
      } finally {
         // This close also covers the exception path. Any error it throws is ignored, including
         // when the store never opened and store is still null.
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

      }

      // Any failure, including an exception from opening or reading, falls back to defaults. Those
      // defaults are written back at once by initSaveData.
      if (saveFailed) {
         initSaveData();
      }

   }

   /**
    * Layout of the 103 bytes: 0 to 39 are ten 4-byte score slots, 40 to 44 start at -1, 45 to 54
    * and 55 to 56 start at 0, and 67 + i*6 + j*2 reaches at most 101.
    */
   public static final void initSaveData() {
      saveData = new byte[103];
      saveData[42] = -1;
      saveData[41] = -1;
      saveData[40] = -1;
      saveData[43] = -1;
      saveData[44] = -1;

      int i;
      for(i = 0; i < 10; ++i) {
         saveData[45 + i] = 0;
      }

      for(i = 0; i < 6; ++i) {
         for(int j = 0; j < 3; ++j) {
            saveData[67 + i * 6 + j * 2] = 0;
         }
      }

      // Byte 67 was just zeroed by the loop above, so this always sets it to 1.
      if (saveData[67] == 0) {
         saveData[67] = 1;
      }

      saveData[55] = 0;
      saveData[56] = 0;
      saveRecordStore();
   }

   /**
    * Big-endian, so slot must be 0 to 9 to stay within bytes 0 to 39. Only the in-memory array
    * changes; saveRecordStore must be called to persist it.
    */
   public static final void writeScoreSlot(int slot) {
      saveData[slot * 4] = (byte)(runScores[slot] >> 24);
      saveData[slot * 4 + 1] = (byte)(runScores[slot] >> 16);
      saveData[slot * 4 + 2] = (byte)(runScores[slot] >> 8);
      saveData[slot * 4 + 3] = (byte)runScores[slot];
   }

   public static final int readScoreSlot(int slot) {
      // The masks undo the sign extension of each byte. Example: bytes {0, 0, 1, -12} give 256 +
      // 244 = 500.
      return saveData[slot * 4] << 24 & -16777216 | saveData[slot * 4 + 1] << 16 & 16711680 | saveData[slot * 4 + 2] << 8 & '\uff00' | saveData[slot * 4 + 3] & 255;
   }

   public static final void saveRecordStore() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("CC_GL", true);
         // The first save adds the record, which gets id 1, and later saves overwrite id 1. A
         // failure is only printed, and saveData keeps the unsaved values.
         if (store.getNumRecords() == 0) {
            store.addRecord(saveData, 0, saveData.length);
         } else {
            store.setRecord(1, saveData, 0, saveData.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

      }

   }

   public static final void drawStatusBar(Graphics g, int totalMiniIcons, int litMiniIcons, String text, int barIconFrame) {
      sprites[32].drawSpriteFrame(g, barIconFrame, 0, 0, 0, 0, 0);
      String livesLabel = "";

      // The first totalMiniIcons - litMiniIcons icons use 5 + i and each adds "X " to the label.
      // The rest use 2 + i. Example with total 3 and lit 1: the label becomes "X X ", and the last
      // icon uses 4.
      for(int i = 0; i < totalMiniIcons; ++i) {
         if (i < totalMiniIcons - litMiniIcons) {
            sprites[32].drawSpriteFrame(g, 5 + i, 0, 0, 0, 0, 0);
            livesLabel = new StringBuffer().append(livesLabel).append("X ").toString();
         } else {
            sprites[32].drawSpriteFrame(g, 2 + i, 0, 0, 0, 0, 0);
         }
      }

      sprites[30].drawText(g, text, 0, 3, 20);
      sprites[30].drawText(g, livesLabel, 101, 2, 20);
   }

   /**
    * The non-short-circuit | evaluates both sides. The result is true when the two availability
    * values differ or a soft-key change is still undrawn.
    */
   public static final boolean needsRedraw() {
      return lastState != gameState | softKeysDirty;
   }

   /**
    * Raising the redraw flag only on an actual change keeps unchanged soft keys from repainting
    * every frame.
    */
   public static final void setSoftKeys(int left, int right) {
      if (leftSoftKey != left || rightSoftKey != right) {
         leftSoftKey = left;
         rightSoftKey = right;
         softKeysDirty = true;
      }

   }

   public static final void drawSoftKeys(Graphics g, boolean paintKeyBar) {
      if (paintKeyBar) {
         sprites[32].drawSpriteFrame(g, 19, 0, 159, 0, 0, 0);
      }

      // -1 hides that soft key.
      if (leftSoftKey != -1) {
         sprites[32].drawSpriteFrame(g, 15, 0, 160, 0, 0, 0);
      }

      if (rightSoftKey != -1) {
         sprites[32].drawSpriteFrame(g, 16, 128, 160, 0, 0, 0);
      }

      // The flag is cleared only after drawing, so a change made by setSoftKeys stays pending
      // until the next draw.
      softKeysDirty = false;
   }

   // Table lookup for one quadrant of cosines (big-endian shorts in mapData[6]), mirrored to the
   // full circle as a cosine and averaged with the next degree; fixedCos(90 - a) is the sine.
   public static final int fixedCos(int deg) {
      // Java's % keeps the sign of the dividend, so -30 % 360 is -30, which becomes 330. 720
      // becomes 0.
      deg %= 360;
      if (deg < 0) {
         deg += 360;
      }

      int cosAtDeg;
      if (deg <= 90) {
         // Each table entry is a big-endian short at byte offset deg * 2 in mapData[6].
         cosAtDeg = (short)((mapData[6][deg << 1] & 255) << 8 | mapData[6][(deg << 1) + 1] & 255);
      } else if (deg <= 180) {
         cosAtDeg = -((short)((mapData[6][180 - deg << 1] & 255) << 8 | mapData[6][(180 - deg << 1) + 1] & 255));
      } else if (deg <= 270) {
         cosAtDeg = -((short)((mapData[6][deg - 180 << 1] & 255) << 8 | mapData[6][(deg - 180 << 1) + 1] & 255));
      } else {
         cosAtDeg = (short)((mapData[6][360 - deg << 1] & 255) << 8 | mapData[6][(360 - deg << 1) + 1] & 255);
      }

      int cosAtNext;
      if (deg <= 90) {
         cosAtNext = (short)((mapData[6][deg + 1 << 1] & 255) << 8 | mapData[6][(deg + 1 << 1) + 1] & 255);
      } else if (deg < 180) {
         cosAtNext = -((short)((mapData[6][180 - deg - 1 << 1] & 255) << 8 | mapData[6][(180 - deg - 1 << 1) + 1] & 255));
      } else if (deg <= 270) {
         cosAtNext = -((short)((mapData[6][deg - 180 + 1 << 1] & 255) << 8 | mapData[6][(deg - 180 + 1 << 1) + 1] & 255));
      } else {
         cosAtNext = (short)((mapData[6][360 - deg - 1 << 1] & 255) << 8 | mapData[6][(360 - deg - 1 << 1) + 1] & 255);
      }

      // The shift halves the sum rounding toward negative infinity, so (3 + 4) >> 1 is 3 and (-3 +
      // -4) >> 1 is -4.
      return cosAtDeg + cosAtNext >> 1;
   }

   public static final Object iNewVector() {
      return new Vector();
   }

   public static final Object iNewVector(int initialCapacity) {
      return new Vector(initialCapacity);
   }

   public static final void iVectorAddElement(Object vector, Object element) {
      ((Vector)vector).addElement(element);
   }

   /**
    * Always inserts at the front, shifting existing elements up by one.
    */
   public static final void iVectorInsertElementAt(Object vector, Object element) {
      ((Vector)vector).insertElementAt(element, 0);
   }

   public static final void iVectorRemoveElementAt(Object vector, int index) {
      ((Vector)vector).removeElementAt(index);
   }

   public static final Object iVectorElementAt(Object vector, int index) {
      Object element = null;

      try {
         // An out-of-range index returns null instead of throwing, so callers cannot tell it apart
         // from a stored null.
         element = ((Vector)vector).elementAt(index);
      } catch (Exception e) {
         element = null;
      }

      return element;
   }

   public static final void iVectorRemoveElement(Object vector, Object element) {
      ((Vector)vector).removeElement(element);
   }

   /**
    * Pops the head, and requires a non-empty vector.
    */
   public static final Object iVectorRemoveElementAt(Object vector) {
      Object ret = iVectorElementAt(vector, 0);
      iVectorRemoveElementAt(vector, 0);
      return ret;
   }

   public static final Object iVectorElements(Object vector) {
      return ((Vector)vector).elements();
   }

   public static final boolean iVectorHasMoreElements(Object vector, Object enumeration) {
      return ((Enumeration)enumeration).hasMoreElements();
   }

   public static final Object iVectorNextElement(Object vector, Object enumeration) {
      return ((Enumeration)enumeration).nextElement();
   }

   public static final Object iVectorFirstElement(Object vector) {
      Object elem = null;

      try {
         // An empty vector gives null instead of throwing.
         elem = ((Vector)vector).firstElement();
      } catch (NoSuchElementException e) {
         elem = null;
      }

      return elem;
   }

   public static final int iVectorSize(Object vector) {
      return ((Vector)vector).size();
   }

   // Ring buffer: the last slot holds {write index, read index, element count}.
   public static final Object iNewRingBuffer(int size) {
      // One extra slot holds the index array, so the usable capacity is size, not size + 1.
      Object[] ret = new Object[size + 1];
      int[] idx = new int[3];
      idx[0] = 0;
      idx[1] = 0;
      idx[2] = 0;
      ret[size] = idx;
      return ret;
   }

   public static final int iClearRingBuffer(Object ret) {
      Object[] cbuf = (Object[])ret;
      int[] idx = (int[])cbuf[cbuf.length - 1];
      idx[0] = 0;
      idx[1] = 0;
      idx[2] = 0;

      for(int i = 0; i < cbuf.length - 1; ++i) {
         cbuf[i] = null;
      }

      // Returns the capacity, which is the array length minus the index slot.
      return cbuf.length - 1;
   }

   public static final Object iRBAddLast(Object ret, Object obj) {
      Object[] cbuf = (Object[])ret;
      int size = cbuf.length - 1;
      int[] idx = (int[])cbuf[cbuf.length - 1];
      // When full, the element is not stored and null comes back, so a null return means the add
      // was refused. Example with size 3: three adds leave the write index at 0 and the count at
      // 3, and a fourth add returns null.
      if (idx[2] == size) {
         return null;
      } else {
         cbuf[idx[0]++] = obj;
         if (idx[0] == size) {
            idx[0] = 0;
         }

         ++idx[2];
         return obj;
      }
   }

   public static final Object iRBRemoveLast(Object ret) {
      Object[] cbuf = (Object[])ret;
      int size = cbuf.length - 1;
      int[] idx = (int[])cbuf[cbuf.length - 1];
      if (idx[2] == 0) {
         return null;
      } else {
         idx[0]--;
         if (idx[0] < 0) {
            idx[0] = size - 1;
         }

         Object obj = cbuf[idx[0]];
         // Removing the newest moves the write index back, wrapping from 0 to size - 1. The next
         // add refills the same slot.
         cbuf[idx[0]] = null;
         --idx[2];
         return obj;
      }
   }

   public static final Object iRBRemoveFirst(Object ret) {
      Object[] cbuf = (Object[])ret;
      int size = cbuf.length - 1;
      int[] idx = (int[])cbuf[cbuf.length - 1];
      if (idx[2] == 0) {
         return null;
      } else {
         Object obj = cbuf[idx[1]++];
         // The vacated slot is nulled so the buffer keeps no reference to removed objects. The
         // empty-buffer peeks depend on this.
         cbuf[idx[1] - 1] = null;
         if (idx[1] == size) {
            idx[1] = 0;
         }

         --idx[2];
         return obj;
      }
   }

   /**
    * The count is not checked here. Removes and clears null out the slots they vacate, so an empty
    * buffer gives null, unless null itself was added.
    */
   public static final Object iRBPeekLast(Object ret) {
      Object[] cbuf = (Object[])ret;
      int size = cbuf.length - 1;
      int[] idx = (int[])cbuf[cbuf.length - 1];
      int pos = idx[0] - 1;
      if (pos < 0) {
         pos = size - 1;
      }

      return cbuf[pos];
   }

   public static final Object iRBPeekFirst(Object ret) {
      Object[] cbuf = (Object[])ret;
      int[] idx = (int[])cbuf[cbuf.length - 1];
      return cbuf[idx[1]];
   }

   // Iterator state: {position, remaining, direction (0 forward, 1 backward)}.
   public static final Object iRBIterator(Object ret) {
      Object[] cbuf = (Object[])ret;
      int[] iterator = new int[3];
      int[] idx = (int[])cbuf[cbuf.length - 1];
      // The iterator copies the read index and the count when it is made. Adds or removes made
      // afterwards are not seen by it, and its count is not corrected.
      iterator[0] = idx[1];
      iterator[1] = idx[2];
      iterator[2] = 0;
      return iterator;
   }

   public static final boolean iRBHasMoreElements(Object cbuf, Object ret) {
      int[] iterator = (int[])ret;
      return iterator[1] > 0;
   }

   public static final Object iRBNextElement(Object cbuf, Object ret) {
      Object[] cbuf1 = (Object[])cbuf;
      int[] iterator = (int[])ret;
      int size = cbuf1.length - 1;
      int pos;
      if (iterator[2] == 0) {
         pos = iterator[0]++;
         if (iterator[0] == size) {
            iterator[0] = 0;
         }
      } else {
         // Backward steps pre-decrement, starting from the write index, so the first element
         // returned is the newest. Example with size 4, write index 0 and elements in slots 2 and
         // 3: the first call wraps -1 to 3, and the next returns slot 2.
         pos = --iterator[0];
         if (iterator[0] < 0) {
            iterator[0] = size - 1;
            pos = iterator[0];
         }
      }

      --iterator[1];
      return cbuf1[pos];
   }

   public static final Object iRBReverseIterator(Object ret) {
      Object[] cbuf = (Object[])ret;
      int[] iterator = new int[3];
      int[] idx = (int[])cbuf[cbuf.length - 1];
      iterator[0] = idx[0];
      iterator[1] = idx[2];
      iterator[2] = 1;
      return iterator;
   }

	public static final int iRBSize(Object ringObj) {
		// o must be an Object[] whose last element is an int[] with at least three entries.
		int[] ringIndices = (int[]) ((Object[]) ringObj)[((Object[]) ringObj).length - 1];
		return ringIndices[2];
	}
	// 24.8 fixed point helpers
	public static final int toFixed(int a) {
		return a << 8;
	}
	public static final int fixedDiv(int a, int b) {
		// Both arguments and the result are 24.8. a << 8 is done in int before widening, so a must
		// stay within ±2^23 to divide exactly. fixedDiv(toFixed(3), toFixed(2)) = 196608 / 512 =
		// 384, which is 1.5. A zero b throws ArithmeticException.
		return (int) ((long) (a << 8) / (long) b & 0xFFFFFFFFL);
	}
	public static final int fixedMul(int a, int b) {
		// The 64-bit product keeps 16 fraction bits before the shift drops 8. fixedMul(toFixed(3),
		// toFixed(2)) = 768 * 512 >> 8 = 1536, which is 6.0.
		return (int) (((long) a * (long) b >> 8) & 0xFFFFFFFFL);
	}
	/**
	 * Returns the same shared two-element array on every call, so a caller must read or copy the
	 * result before calling again.
	 */
	public static final int[] rotate(int rotX, int rotY, int rotAngle) {
		if(rotateResult == null) {
			rotateResult = new int[2];
		}
		rotAngle = -rotAngle;
		rotateResult[0] = (rotX * fixedCos(rotAngle) + rotY * fixedCos(90 - rotAngle)) >> 12;
		rotateResult[1] = (rotY * fixedCos(rotAngle) - rotX * fixedCos(90 - rotAngle)) >> 12;
		return rotateResult;
	}
	public static final int packInts(int highHalf, int lowHalf) {
		// Only the low 16 bits of each argument survive. packInts(3, -1) = 0x0003FFFF; unpackInt
		// of that gives 3 for halfIndex == 0 and -1 for halfIndex == 1.
		return (highHalf << 16) | (lowHalf & 0xFFFF);
	}
	// halfIndex == 1 gives the low half, halfIndex == 0 the high half, sign-extended
	public static final int unpackInt(int packedPair, int halfIndex) {
		return ((packedPair >> ((1 - halfIndex) * 16)) & 0xFFFF) << 16 >> 16;
	}
	public static final void startTimer() {
		timerStart = elapsedTime();
		timerFrames = 0L;
		averageFrameTime = 0;
	}
	public static final void stopTimer() {
		timerFrames++;
		timerElapsed = elapsedTime() - timerStart;
		// The frame count is raised before dividing, so the first stop after startTimer never
		// divides by zero.
		averageFrameTime = (int) (timerElapsed / timerFrames);
	}
	public static final void setClip(Graphics g, int clipLeft, int clipTop, int clipWidthPx, int clipHeightPx) {
		g.setClip(clipLeft, clipTop, clipWidthPx, clipHeightPx);
		for(int i = 0; i < 2; i++) {
			// A registered region for g is intersected with the new clip, so it acts as an outer
			// bound that callers cannot widen.
			if(g == clipOwners[i] && g != null) {
				g.clipRect(clipX[i], clipY[i], clipWidth[i], clipHeight[i]);
				return;
			}
		}
	}
	public static final void removeClip(Graphics g) {
		for(int i = 0; i < 2; i++) {
			if(g == clipOwners[i] && g != null) {
				clipOwners[i] = null;
			}
		}
	}
	public static final void addClip(Graphics g, int boundX, int boundY, int boundW, int boundH) {
		int index = -1;
		// Reuses the slot already holding g, otherwise the first free one. When both slots are
		// taken by other targets, nothing is stored, but the clip is still applied.
		for(int i = 0; i < 2; i++) {
			if(clipOwners[i] == g) {
				index = i;
				break;
			}
			if(clipOwners[i] == null && index == -1) {
				index = i;
			}
		}
		if(index != -1) {
			clipOwners[index] = g;
			clipX[index] = boundX;
			clipY[index] = boundY;
			clipWidth[index] = boundW;
			clipHeight[index] = boundH;
		}
		setClip(g, boundX, boundY, boundW, boundH);
	}
	static final int abs(int a) {
		return (a > 0)
			?(a)
			:(-a);
	}
	public static final void initMenu(int visibleCount, int color1, int color2) {
		removeItems();
		// Lists hold at most 20 entries, and addItem does no bounds check. Note that color1
		// becomes the highlight colour and color2 the normal one.
		itemIds = new int[20];
		itemTypes = new int[20];
		itemLabels = new String[20];
		cursorIndex = 0;
		itemCount = 0;
		maxVisible = visibleCount;
		listTop = 0;
		normalColor = color2;
		highlightColor = color1;
		if(inGameFrame || currentState() == 55) {
			sprites[32].playSequence(392, 0, true);
		} else {
			sprites[42].playSequence(398, 0, true);
			sprites[42].playSequence(397, 2, true);
		}
		if(sprites[38] != null) {
			sprites[38].playSequence(0, 0, true);
		}
	}
	public static final void removeItems() {
		itemCount = 0;
		itemIds = null;
		itemTypes = null;
		itemIds = null;
		System.gc();
	}
	public static final void addItem(String itemName, int itemId, boolean enabled) {
		addItem(itemName, itemId, enabled
			?0
			:2);
	}
	public static final void addItem(String itemName, int itemId, int itemType) {
		itemLabels[itemCount] = itemName;
		itemIds[itemCount] = itemId;
		itemTypes[itemCount] = itemType;
		itemCount++;
		listLength = itemCount;
	}
	public static final void resetCursor() {
		playMusic(1, -2);
	}
	public static final void slideCursorUp() {
		marqueeX = 128;
		moveCursorUp(true);
	}
	public static final void moveCursorUp(boolean playSound) {
		if(playSound) {
			resetCursor();
		}
		// Records the selection before the move. drawMenu keeps highlighting this row until the
		// sliding cursor arrives.
		highlightIndex = cursorIndex;
		if(itemCount > 1) {
			if(cursorIndex - 1 >= 0) {
				cursorIndex--;
			}
			if(maxVisible > 0 && maxVisible < itemCount) {
				if(cursorIndex == listLength - 1) {
					listTop = listLength - maxVisible;
					highlightIndex = cursorIndex;
				} else {
					// Keeps one row of context above the selection. The clamp below stops the
					// offset going under 0 at the top item.
					if(cursorIndex < listTop + 1) {
						listTop = cursorIndex - 1;
						highlightIndex = cursorIndex;
					}
				}
				if(listTop < 0) {
					listTop = 0;
				}
			}
		}
	}
	public static final void slideCursorDown() {
		marqueeX = 128;
		moveCursorDown(true);
	}
	public static final void drawItem(BSprite sprite, int i, int x, int y, 
			boolean b) {
		int s = sprite.getCurrentPalette();
		if(itemTypes[i] == 1) {
			if(sprite == sprites[29]) {
				sprite.setCurrentPalette(4);
			}
			sprite.drawText(screenGraphics, itemLabels[i], x - 2, y, 3);
			sprites[42].drawSpriteFrame(screenGraphics, 27, x, y, 0, 0, 0);
		} else {
			if(itemTypes[i] == 5) {
				if(sprite == sprites[29]) {
					sprite.setCurrentPalette(4);
				}
				sprite.drawText(screenGraphics, itemLabels[i], x - 2, y, 3);
				sprites[42].drawSpriteFrame(screenGraphics, 27, x, y, 0, 0, 0);
				sprites[42].paintFrame(screenGraphics, 360 + getNthBit(i), x, y, 0, 0, 0);
				sprites[42].advanceFrame(360 + getNthBit(i), animFrozen);
			} else {
				if(sprite == sprites[29] && b) {
					sprite.setCurrentPalette(1);
				}
				sprite.drawText(screenGraphics, itemLabels[i], x, y, 3);
			}
		}
		sprite.setCurrentPalette(s);
	}
	public static final void moveCursorDown(boolean playSound) {
		if(playSound) {
			resetCursor();
		}
		highlightIndex = cursorIndex;
		if(itemCount > 1) {
			if(cursorIndex + 1 < itemCount) {
				cursorIndex++;
			}
			if(maxVisible > 0 && maxVisible < itemCount) {
				if(cursorIndex == 0) {
					listTop = 0;
				} else {
					// Keeps one row of context below the selection. With maxVisible 4, offset 0
					// and selection moving to 3, 3 > 2 sets the offset to 1.
					if(cursorIndex > listTop + maxVisible - 2) {
						listTop = cursorIndex - maxVisible + 2;
						highlightIndex = cursorIndex;
					}
				}
				// Clamps so the last item sits on the bottom visible row and no empty rows show
				// after it.
				if(listTop > itemCount - maxVisible) {
					listTop = itemCount - maxVisible;
					highlightIndex = cursorIndex;
				}
			}
		}
	}
	// key masks: 0x20100 next, 0x4004 previous, 0x41020 confirm, 0x2000 back
	public static final int handleListKeys() {
		if((newPresses & 0x20100) != 0) {
			moveCursorDown(false);
			return 1;
		} else {
			if((newPresses & 0x4004) != 0) {
				moveCursorUp(false);
				return 1;
			} else {
				if((newPresses & 0x41020) != 0) {
					return 2;
				}
			}
		}
		newPresses = 0;
		pendingHeld = 0;
		pressedKeys = 0;
		heldKeys = 0;
		return -1;
	}
	public static final int handleSlidingListKeys() {
		return handleSlidingListKeys(false);
	}
	public static final int handleSlidingListKeys(boolean instant) {
		// While the cursor is sliding or a confirm is counting down, keys are ignored. A confirm
		// returns 2 on the fourth call after the key, not on the key itself.
		if(confirmPending || cursorSliding) {
			if(cursorSliding) {
				forceRedraw = true;
			} else {
				confirmTimer--;
				forceRedraw = true;
				if(confirmTimer == 0) {
					confirmPending = false;
					return 2;
				}
			}
		} else {
			if((newPresses & 0x20100) != 0) {
				forceRedraw = true;
				slideCursorDown();
				cursorSliding = true;
				return 1;
			} else {
				if((newPresses & 0x4004) != 0) {
					forceRedraw = true;
					slideCursorUp();
					cursorSliding = true;
					return 1;
				} else {
					// Confirm is checked only after both movement masks, so a frame that also
					// holds a movement key moves instead of confirming. Back is checked last of
					// all.
					if((newPresses & 0x41020) != 0) {
						playMusic(2, -2);
						if(instant) {
							return 2;
						}
						confirmPending = true;
						confirmTimer = 4;
					} else {
						if((newPresses & 0x2000) != 0) {
							return 3;
						}
					}
				}
			}
			if(highlightIndex != cursorIndex) {
				forceRedraw = true;
			}
		}
		return -1;
	}
	public static final void drawCursor(Graphics g, int x, int y, int visible, 
			boolean instant) {
		// Only a scrolling list draws arrows. They are skipped at the first and last item, where
		// no further move is possible.
		if(instant) {
			int h = 0;
			int top = h
				+ sprites[42].getModuleY(x, y);
			if(cursorIndex != 0) {
				sprites[42].paintFrame(g, 398, 64, top - 12, 0, 0, 0);
				sprites[42].advanceFrame(398, animFrozen);
			}
			int bottom = h
				+ sprites[42].getModuleY(x, y + visible);
			if(cursorIndex != itemCount - 1) {
				sprites[42].paintFrame(g, 397, 64, bottom - 0, 0, 0, 0);
				sprites[42].advanceFrame(397, animFrozen);
			}
		}
		if(cursorSliding) {
			// slide the cursor towards the selected row, accelerating each frame
			int tx = sprites[42].getModuleX(x, y + (cursorIndex - listTop));
			int ty = sprites[42].getModuleY(x, y + (cursorIndex - listTop)) + 0;
			tx -= 32;
			ty += 7;
			if(slideX > tx) {
				slideX -= slideStep;
				if(slideX < tx) {
					slideX = tx;
				}
			} else {
				if(slideX < tx) {
					slideX += slideStep;
					if(slideX > tx) {
						slideX = tx;
					}
				}
			}
			if(slideY > ty) {
				slideY -= slideStep;
				if(slideY < ty) {
					slideY = ty;
				}
			} else {
				if(slideY < ty) {
					slideY += slideStep;
					if(slideY > ty) {
						slideY = ty;
					}
				}
			}
			if(slideX == tx && slideY == ty) {
				cursorSliding = false;
				slideStep = 0;
			}
			// Runs after the reset on arrival, so the next slide starts at 16 px per frame. It
			// then grows by 16 each frame, moving 16, 32, 48 and so on. The snap above stops any
			// overshoot.
			slideStep = slideStep + 16;
		} else {
			slideX = sprites[42].getModuleX(x, y + (cursorIndex - listTop));
			slideY = sprites[42].getModuleY(x, y + (cursorIndex - listTop)) + 0;
			slideX -= 32;
			slideY += 7;
		}
		sprites[42].drawSpriteFrame(g, 8, slideX, slideY, 0, 0, 0);
		sprites[42].drawSpriteFrame(g, 9, slideX, slideY, 0, 0, 0);
	}
	public static final void drawMenu(Graphics g, int mode) {
		BSprite sprite = sprites[29];
		int savedColor = sprite.charSpacing;
		// The font's colour index is overridden for the whole menu and restored at the end. An
		// exception in between leaves it at -1.
		sprite.charSpacing = -1;
		int x = 0;
		int column = 1;
		if(mode == 1) {
			column = 2;
		}
		sprites[42].drawSpriteFrame(g, 0, 0, 0, 0, 0, 0);
		int visible = itemCount;
		boolean instant = false;
		if(maxVisible > 0 && maxVisible < itemCount) {
			visible = maxVisible;
			instant = true;
		}
		if(!cursorSliding) {
			highlightIndex = cursorIndex;
		}
		for(int i = listTop; i < listTop + visible; i++) {
			int y;
			if(i == highlightIndex) {
				x = sprites[42].getModuleX(column, 0 + (i - listTop));
				y = sprites[42].getModuleY(column, 0 + (i - listTop)) + 0;
				sprites[42].drawSpriteFrame(g, 11, x, y, 0, 0, 0);
				if(itemTypes[i] == 3) {
					sprites[42].drawSpriteFrame(g, 14, x, y, 0, 0, 0);
				} else {
					sprites[42].drawSpriteFrame(g, 16, x, y, 0, 0, 0);
				}
				x += 37;
				y += 7;
				if(itemTypes[i] == 4) {
					// confirmTimer % 2 alternates the selected row's state on each countdown call,
					// so the item blinks until the confirm fires. Type 4 blinks in the opposite
					// phase.
					sprite.setCurrentPalette((confirmTimer + 1) % 2);
				} else {
					sprite.setCurrentPalette(confirmTimer % 2);
				}
				if(itemTypes[i] == 3) {
					sprites[42].drawSpriteFrame(g, 15, x, y, 0, 0, 0);
				} else {
					drawItem(sprite, i, x, y, true);
				}
				sprite.setCurrentPalette(normalColor);
			} else {
				x = sprites[42].getModuleX(column, 0 + (i - listTop));
				y = sprites[42].getModuleY(column, 0 + (i - listTop)) + 0;
				if(itemTypes[i] == 3) {
					sprites[42].drawSpriteFrame(g, 11, x, y, 0, 0, 0);
					sprites[42].drawSpriteFrame(g, 13, x, y, 0, 0, 0);
				} else {
					sprites[42].drawSpriteFrame(g, 10, x, y, 0, 0, 0);
					sprites[42].drawSpriteFrame(g, 12, x, y, 0, 0, 0);
				}
				x += 37;
				y += 7;
				if(itemTypes[i] == 3) {
					sprites[42].drawSpriteFrame(g, 15, x, y, 0, 0, 0);
				} else {
					if(itemTypes[i] == 4) {
						sprite.setCurrentPalette(highlightColor);
					} else {
						sprite.setCurrentPalette(normalColor);
					}
					drawItem(sprite, i, x, y, false);
				}
			}
			// This condition reduces to options[40] != 0, so the extra frame for type 4 items
			// appears only then. It uses y as left by the branch above, already moved down by 7.
			if(itemTypes[i] == 4 && 0 == (saveData[40] == 0
					?1
					:0)) {
				sprites[38].paintFrame(g, 0, 128, y, 0, 0, 0);
				sprites[38].advanceFrame(0, animFrozen);
			}
		}
		drawCursor(g, column, 0, visible, instant);
		sprite.charSpacing = savedColor;
	}
	public static final void drawItemList(Graphics g, BSprite font, 
			int x, int y, int lineSpacing) {
		int s = font.getCurrentPalette();
		int visibleItems = itemCount;
		if(maxVisible > 0 && maxVisible < itemCount) {
			visibleItems = maxVisible;
		}
		// Centres the list on y. Three items with spacing 10 are placed at offsets -10, 0 and 10.
		int offset = -(visibleItems - 1) * lineSpacing / 2;
		for(int i = listTop; i < listTop + visibleItems; i++) {
			if(i == cursorIndex) {
				font.setCurrentPalette(highlightColor);
				font.measureText(itemLabels[i]);
				sprites[32].paintFrame(g, 392, x - BSprite.textWidth / 2 - 7, y + offset, 0, 0, 0);
				sprites[32].advanceFrame(392, false);
			} else {
				font.setCurrentPalette(normalColor);
			}
			drawItem(font, i, x, y + offset, false);
			offset += lineSpacing;
		}
		font.setCurrentPalette(s);
	}
	public static final void drawTitle(Graphics g, String text) {
		sprites[29].drawText(g, text, 10, 5, 0);
	}
	public static final void drawBackground(Graphics g) {
		sprites[44].drawSpriteFrame(g, 6, 0, 0, 0, 0, 0);
	}
	public static final void drawTiles(Graphics g) {
		int tilesX = 0;
		int tilesY = 0;
		// Both bounds evaluate to 1, so exactly one tile is drawn at 0,0.
		for(int i = 0; i < 0 / 1 + 1; i++) {
			for(int j = 0; j < 0 / 1 + 1; j++) {
				sprites[43].drawSpriteFrame(g, 0, 0 + j * 44 * 3, 0 + i * 44 * 4, 0, 0, 0);
			}
		}
	}
	public static final void drawFrame(Graphics g, int y, int height, 
			boolean fixed) {
		drawTiles(g);
		// The second pass is clipped to the band, and the clip is then reset to the full 128x160
		// area.
		setClip(g, 0, y, 128, height);
		drawTiles(g);
		setClip(g, 0, 0, 128, 160);
	}
	public static final Image createGradient(int width, int height, 
			int colorStart, int colorEnd, boolean horizontal) {
		int size = width * height;
		int[] rgb = new int[size];
		int[] scanline = new int[width];
		// Masking with 0xFF after the shift undoes the sign extension of the top byte.
		int a1 = toFixed((colorStart & 0xFF000000) >> 24 & 0xFF);
		int r1 = toFixed((colorStart & 0xFF0000) >> 16 & 0xFF);
		int g1 = toFixed((colorStart & 0xFF00) >> 8 & 0xFF);
		int b1 = toFixed(colorStart & 0xFF);
		int a2 = toFixed((colorEnd & 0xFF000000) >> 24 & 0xFF);
		int r2 = toFixed((colorEnd & 0xFF0000) >> 16 & 0xFF);
		int g2 = toFixed((colorEnd & 0xFF00) >> 8 & 0xFF);
		int b2 = toFixed(colorEnd & 0xFF);
		int a = a1;
		int r = r1;
		int g = g1;
		int b = b1;
		int gradientLength;
		if(horizontal) {
			gradientLength = width;
		} else {
			gradientLength = height;
		}
		// Per-pixel step in 24.8. From 0 to 255 over 256 pixels: (65280 << 8) / 65536 = 255, which
		// is just under one level per pixel.
		int aStep = fixedDiv(a2 - a1, toFixed(gradientLength));
		int rStep = fixedDiv(r2 - r1, toFixed(gradientLength));
		int gStep = fixedDiv(g2 - g1, toFixed(gradientLength));
		int bStep = fixedDiv(b2 - b1, toFixed(gradientLength));
		int x = 0;
		if(horizontal) {
			for(int y = 0; y < height; y++) {
				int xA = a;
				int xB = b;
				int xR = r;
				int xG = g;
				for(x = 0; x < scanline.length; x++) {
					scanline[x] = (xA >> 8 << 24) | (xR >> 8 << 16) | (xG
							>> 8 << 8) | (xB >> 8);
					xA += aStep;
					xR += rStep;
					xG += gStep;
					xB += bStep;
				}
				System.arraycopy(scanline, 0, rgb, y * width, scanline.length);
			}
		} else {
			for(int y = 0; y < height; y++) {
				int color = ((a + fixedMul(aStep, toFixed(y))) >> 8 << 24)
						| ((r + fixedMul(rStep, toFixed(y))) >> 8 << 16) | ((g + fixedMul(
						gStep, toFixed(y))) >> 8 << 8) | ((b + fixedMul(
						bStep, toFixed(y))) >> 8);
				for(x = 0; x < width; x++) {
					scanline[x] = color;
					System.arraycopy(scanline, 0, rgb, y * width, scanline.length);
				}
			}
		}
		try {
			return Image.createRGBImage(rgb, width, height, true);
		} catch(final Exception e) {
			// Callers get null instead of an exception when the image cannot be created.
			return null;
		}
	}
	public static final void drawFade(Graphics g) {
		if(fadeStep >= 16) {
			return;
		}
		g.setColor(0);
		int step;
		// Step climbs from 0 to 8 and then falls back from 7 to 1 as fadeStep runs 9 to 15. At 8
		// the two 80-pixel bars meet at y = 80 and cover the 128x160 area.
		if(fadeStep <= 8) {
			step = fadeStep;
		} else {
			step = 16 - fadeStep;
		}
		for(int x = 0; x < 0 / 1 + 1; x++) {
			sprites[43].drawSpriteFrame(g, 1, x * 44 * 3, -80 + (step * 10) + 80, 0, 0, 0);
			sprites[43].drawSpriteFrame(g, 1, x * 44 * 3, 160 - (step * 10), 2, 0, 0);
		}
		g.fillRect(0, -80 + (step * 10), 128, 80);
		g.fillRect(0, 160 - (step * 10), 128, 80);
	}

  public static final void update() {
    lastState = gameState;
    inGameFrame = true;
    if (cheatMode) {
      switch (gameState) {
        case 8:
        case 9:
        case 10:
          {
            if ((newPresses & 2048) != 0) {
              roundWon = true;
              if (gameMode == 0) {
                iVectorRemoveElementAt(storyChain);
                fadeStep = 0;
                gameState = 12;
              } else {
                fadeStep = 0;
                gameState = 12;
              }
              // Clears all four input fields so the same press is not handled again on the next
              // tick.
              heldKeys = newPresses = (pendingHeld = pressedKeys = 0);
            } else if ((newPresses & 1024) != 0) {
              roundLost = true;
              fadeStep = 0;
              gameState = 12;
              heldKeys = newPresses = (pendingHeld = pressedKeys = 0);
            }
            break;
          }
        case 18:
          {
            // storyBestShown is set by drawResultLines only while a new best score is being shown, so
            // the skip key here is ignored until then.
            if ((newPresses & 262176) != 0 && storyBestShown) {
              storyBestShown = false;
              fadeStep = 0;
              // The score slot is written only if the best beats the value read when state 18
              // began; state 18's timeout below does the same.
              if (runScores[levelCode] > storedBest) {
                writeScoreSlot(levelCode);
                saveRecordStore();
              }
              gameState = 12;
              resultLines = null;
              heldKeys = newPresses = (pendingHeld = pressedKeys = 0);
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
            pushState(levelStateId);
            requestStateSwitch();
            break;
          }
          if (fadeStep >= 16) {
            if (bannerTime != -1) {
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
          // bannerTime counts down in milliseconds. A gap of 500 ms or more since the last tick is
          // not subtracted.
          if (bannerTime >= 0
              && System.currentTimeMillis() - lastTickMs < 500L) {
            bannerTime -= (int) (System.currentTimeMillis() - lastTickMs);
            if (bannerTime < 0) {
              bannerTime = 0;
              gameState = 9;
              heldKeys = newPresses = (pendingHeld = pressedKeys = 0);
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
          // After 45 frames the result is settled. Mode 0 drops the finished entry from storyChain,
          // and mode 3 reads the stored slot score before state 18 may overwrite it.
          if (stateFrames++ >= 45) {
            dispatchState(8);
            if (gameMode == 0) {
              if (roundWon) {
                iVectorRemoveElementAt(storyChain);
              }
              fadeStep = 0;
              gameState = 12;
            } else if (gameMode == 3) {
              if (roundWon) {
                storedBest = readScoreSlot(levelCode);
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
            heldKeys = newPresses = (pendingHeld = pressedKeys = 0);
          }
          lastTickMs = System.currentTimeMillis();
          break;
        }
      case 12:
        {
          if (++fadeStep == 8) {
            bannerTime = 0;
            // Halfway through the fade, when more work remains, the next level is prepared. Mode 0
            // takes the next storyChain entry, whose byte 0 is the level code and byte 1 a 1-based
            // index stored 0-based. Other modes advance filterStage by one.
            if (!isRunOver() && roundWon) {
              if (gameMode == 0) {
                byte chainEntry[];
                levelCode = (chainEntry = (byte[]) iVectorFirstElement(storyChain))[0];
                levelStateId = chainEntry[0] + 5;
                stageIndex = (byte) (chainEntry[1] - 1);
                loadPack = loadPackFor(levelStateId - 5);
                stageFilterOn = true;
                filterStage = stageIndex;
              } else {
                loadPack = loadPackFor(levelStateId - 5);
                stageFilterOn = true;
                filterStage = stageIndex + 1;
              }
              silentLoad = true;
              pushState(0);
            }
            if (isRunOver() && roundWon) {
              silentLoad = true;
            }
            pushState(51);
            requestStateSwitch();
            // keptState is taken after the pushState calls and is restored when the fade ends at
            // step 16.
            keptState = gameState;
            setSoftKeys(-1, -1);
            break;
          }
          if (fadeStep >= 16) {
            gameState = keptState;
          }
          break;
        }
      case 17:
        {
          forceRedraw = true;
          if (currentSound != 2) {
            stopMusic();
          }
          if ((newPresses & 266272) != 0) {
            switch (itemIds[cursorIndex]) {
              case 5:
                {
                  if (!pauseHelpShown) {
                    pauseHelpShown = true;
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
                  askRestart = true;
                  break;
                }
              case 13:
                {
                  askRestart = false;
                  pauseMenuDirty = true;
                  break;
                }
              case 12:
                {
                  dispatchState(3);
                  dispatchState(0);
                  gameState = 8;
                  pendingSound = -1;
                  animFrozen = false;
                  askRestart = false;
                  setSoftKeys(2, -1);
                  break;
                }
              case 6:
                {
                  initMenu(-1, 1, 0);
                  addItem(strings[30], 7, true);
                  addItem(strings[31], 8, true);
                  cursorIndex = 1;
                  askMainMenu = true;
                  break;
                }
              case 7:
                {
                  bannerTime = 0;
                  loadPack = 1;
                  stageFilterOn = false;
                  filterStage = stageIndex;
                  levelCode = -1;
                  pushState(0);
                  pushState(2);
                  requestStateSwitch();
                  animFrozen = false;
                  gameState = -1;
                  pendingSound = -1;
                  break;
                }
              case 8:
                {
                  askMainMenu = false;
                  pauseMenuDirty = true;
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
                  saveData[42] = (byte) ~saveData[42];
                  stopMusic();
                  playMusic(2, 0);
                  itemLabels[cursorIndex] =
                      saveData[42] == 0 ? strings[23] : strings[24];
                  break;
                }
              case 9:
                {
                  initMenu(-1, 1, 0);
                  addItem(strings[30], 10, true);
                  addItem(strings[31], 11, true);
                  cursorIndex = 1;
                  askExit = true;
                  break;
                }
              case 11:
                {
                  askExit = false;
                  pauseMenuDirty = true;
                  break;
                }
              case 10:
                {
                  loopFlags ^= 1;
                  break;
                }
            }
          } else if ((newPresses & 8192) != 0) {
            // Back closes the innermost open dialog, checked in the order E, D, B, C, and leaves
            // the menu only when none is open.
            if (pauseHelpShown) {
              pauseHelpShown = false;
              pauseMenuDirty = true;
              setSoftKeys(0, 1);
            } else if (askRestart) {
              askRestart = false;
              pauseMenuDirty = true;
            } else if (askMainMenu) {
              askMainMenu = false;
              pauseMenuDirty = true;
            } else if (askExit) {
              askExit = false;
              pauseMenuDirty = true;
            } else {
              returnToPrevious();
            }
          } else if ((newPresses & 131328) != 0 && !pauseHelpShown) {
            slideCursorDown();
          } else if ((newPresses & 16388) != 0 && !pauseHelpShown) {
            slideCursorUp();
          }
          pendingHeld = (pendingHeld = (heldKeys = pressedKeys = 0));
          heldKeys = (newPresses = 0);
          break;
        }
      case 18:
        {
          if (stateFrames++ >= 45) {
            if (runScores[levelCode] > storedBest) {
              writeScoreSlot(levelCode);
              saveRecordStore();
              storyBestShown = false;
            }
            fadeStep = 0;
            resultLines = null;
            gameState = 12;
            heldKeys = newPresses = (pendingHeld = pressedKeys = 0);
          }
          lastTickMs = System.currentTimeMillis();
          break;
        }
    }
    lastTickMs = System.currentTimeMillis();
    // The menu key opens state 17, except from states 16 or 17 and on the step-8 tick of a fade.
    // The sound is saved in pendingSound before stopMusic clears it.
    if ((newPresses & 4096) != 0 &&
        gameState != 17 &&
        gameState != 16 &&
        (gameState != 12 || fadeStep != 8) &&
        (gameState != 6 || fadeStep != 8)) {
      setSoftKeys(0, 1);
      previousState = gameState;
      gameState = 17;
      animFrozen = true;
      pauseMenuDirty = true;
      forceRedraw = true;
      pendingSound = currentSound;
      stopMusic();
      heldKeys = newPresses = (pendingHeld = pressedKeys = 0);
    }
    // Any handler that set pauseMenuDirty gets the options menu rebuilt once, after all state changes of
    // this tick.
    if (pauseMenuDirty) {
      buildPauseMenu();
      pauseMenuDirty = false;
    }
  }

  public static final void buildPauseMenu() {
    initMenu(-1, 1, 0);
    addItem(strings[21], 0, true);
    addItem(saveData[42] == 0 ? strings[23] : strings[24], 2, true);
    addItem(strings[11], 5, true);
    // The entry for item 1 is offered only for progress values 5..14 and never when the menu
    // interrupted state 6, 10 or 12.
    if (stateRing[ringHead] >= 5 && stateRing[ringHead] <= 14 &&
        previousState != 10 && previousState != 12 && previousState != 6) {
      addItem(strings[28], 1, true);
    }
    addItem(strings[29], 6, true);
    addItem(strings[13], 9, true);
    askRestart = (askExit = (askMainMenu = (pauseHelpShown = false)));
  }

  public static final void drawResultLines(Graphics g, String[] text) {
    sprites[30].measureText("0");
    // Centers the block around y 80, with rows two BSprite.textHeight apart.
    int y = 80 - (text.length >> 1) * (BSprite.textHeight << 1);
    drawFrame(g, 35, 100, forceRedraw);
    for (int i = 0; i < text.length; i++) {
      // Rows appear one by one over the first 45 frames. Example: 4 rows show from frames 1, 6, 12
      // and 17.
      if (stateFrames > i * 45 / (text.length << 1)) {
        sprites[28].drawText(g, text[i], 64, y, 3);
      }
      y += BSprite.textHeight << 1;
    }
    if (runScores[levelCode] > storedBest && stateFrames > 22) {
      // The flag flips on every paint, so the blink rate follows the paint rate.
      storyBestBlink = !storyBestBlink;
      storyBestShown = true;
      if (storyBestBlink) {
        sprites[29].drawText(g, "~1" + strings[153], 64, y, 3);
      }
    }
  }

  public static final void drawScreen(Graphics g) {
    // Content is clipped to 156 rows, and the clip is widened to the full 160 only for the soft
    // keys.
    setClip(g, 0, 0, 128, 156);
    sprites[29].setCurrentPalette(0);
    int resultTextX = 0;
    switch (gameState) {
      case 6:
        {
          drawFade(g);
          break;
        }
      case 18:
        {
          if (resultLines != null) {
            drawResultLines(g, resultLines);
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
          resultTextX = 0;
          if (pauseHelpShown) {
            sprites[29].drawText(
                g, "^1" + strings[77 + levelStateId - 5], 64, 45, 3);
            String entry = strings[87 + levelStateId - 5];
            if (levelCode == 3) {
              entry = entry.replace('|', ' ');
            }
            sprites[28].drawWrappedText(
                g, entry, 64, 90, 124, -1, -1, 3, 0, true);
          } else if (askRestart) {
            sprites[29].drawWrappedText(g, strings[34], 64, 55, 124, -1, -1, 17, 0, true);
            drawItemList(g, sprites[29], 64, 95, 14);
          } else if (askMainMenu) {
            sprites[29].drawWrappedText(g, strings[32], 64, 55, 124, -1, -1, 17, 0, true);
            drawItemList(g, sprites[29], 64, 95, 14);
          } else if (askExit) {
            sprites[29].drawWrappedText(g, strings[35], 64, 55, 124, -1, -1, 17, 0, true);
            drawItemList(g, sprites[29], 64, 95, 14);
          } else {
            drawItemList(g, sprites[29], 64, 85, 14);
          }
          softKeysDirty = true;
          break;
        }
      case 10:
        {
          int resultTextId = roundWon ? 45 : 46;
          sprites[37].drawSpriteFrame(g, 0, 64, 80, 0, 0, 0);
          resultTextX = 21 * stateFrames;
          boolean blink = false;
          // The text is drawn only once resultTextX hits its cap of 64, from frame 4 on, and then shows two
          // frames out of every four.
          if (resultTextX > 64) {
            resultTextX = 64;
            blink = stateFrames % 4 < 2;
          }
          if (blink) {
            sprites[29].setCurrentPalette(roundWon ? 1 : 0);
            sprites[29].drawWrappedText(g,
                strings[resultTextId], resultTextX, 80, 88, -1, -1, 3, 0, true);
          }
          if (roundWon) {
            sprites[45].paintFrame(g, 396, 64, -20, 0, 0, 0);
            sprites[45].advanceFrame(396, animFrozen);
            // The second and third animations start 20 and 25 frames in.
            if (stateFrames > 20) {
              sprites[45].paintFrame(g, 398, 14, -20, 0, 0, 0);
              sprites[45].advanceFrame(398, animFrozen);
            }
            if (stateFrames > 25) {
              sprites[45].paintFrame(g, 397, 114, -20, 0, 0, 0);
              sprites[45].advanceFrame(397, animFrozen);
            }
          }
          break;
        }
    }
    inGameFrame = false;
    setClip(g, 0, 0, 128, 160);
    drawSoftKeys(g, needsRedraw());
  }

  /**
   * True only for a confirmed run that has nothing left: mode 0 with storyChain empty, or mode 3 at
   * stageIndex 8.
   */
  public static final boolean isRunOver() {
    if (roundWon) {
      if (gameMode == 0) {
        if (iVectorSize(storyChain) == 0) {
          return true;
        } else {
          return false;
        }
      } else if (gameMode == 3) {
        if (stageIndex == 8) {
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
    animFrozen = false;
  }

  public static final void drawLevelTitle(Graphics g) {
    // -1 is the value set when leaving to the menu from options item 7; no title is drawn then.
    if (levelCode == -1) {
      return;
    }
    sprites[29].drawText(g, strings[77 + levelCode], 64, 8, 3);
    if (gameMode == 0) {
      String title = strings[37];
      switch (storyChoice) {
        case 1:
          title = strings[38];
          break;
        case 2:
          title = strings[39];
          break;
      }
      sprites[29].drawText(g, title, 64, 20, 3);
    } else if (gameMode == 3) {
      // Shown 1-based.
      sprites[29].drawText(
          g, strings[40] + " " + (stageIndex + 1),
          64, 20, 3);
    }
  }

  public static final void endRound(boolean wonRound) {
    if (wonRound) {
      playMusic(4, 0);
      sprites[45].playSequence(396, 1, true);
      sprites[45].playSequence(398, 0, true);
      sprites[45].playSequence(397, 2, true);
      // This tests that the byte is not 1. A value of 1 is kept, any other becomes 2, and the
      // store is saved only when written.
      if (0 ==
          (saveData[45 + (levelStateId - 5)] == 1
           ? 1 : 0)) {
        saveData[45 + (levelStateId - 5)] = 2;
        saveRecordStore();
      }
    } else {
      playMusic(5, 0);
    }
    stateFrames = 0;
    gameState = 10;
    roundWon = wonRound;
    // clearFlags runs after roundWon is set; roundLost is always the opposite of wonRound.
    clearFlags();
    roundLost = !wonRound;
  }

  public static final void startLevel(int level, byte levelIndex) {
    roundLost = false;
    roundWon = false;
    levelStarted = true;
    // Qualified because the parameter shadows the field.
    GameCanvas.stageIndex = levelIndex;
    if (gameMode == 3) {
      chainCount = 1;
    }
    loadPack = loadPackFor(level);
    stageFilterOn = true;
    filterStage = GameCanvas.stageIndex;
    pushState(0);
    // levelStateId is set between the two pushState calls, so pushState(0) still sees the previous
    // levelStateId.
    levelStateId = level + 5;
    pushState(51);
    requestStateSwitch();
  }

  public static final int loadPackFor(int gameKind) {
    int packId;
    // Codes 0..5 map to fixed values; anything else gives -1. Example: 3 gives 5.
    switch (gameKind + 5) {
      case 5:
        packId = 9;
        break;
      case 6:
        packId = 7;
        break;
      case 7:
        packId = 2;
        break;
      case 8:
        packId = 5;
        break;
      case 9:
        packId = 3;
        break;
      case 10:
        packId = 6;
        break;
      default:
        packId = -1;
    }
    return packId;
  }

  /**
   * Called by destroyApp: ends the frame loop when the MIDlet is closed from outside, stops and
   * releases the player, and hands the host a link kept for the exit.
   */
  public static final void cleanUp() {
    loopFlags &= ~1;
    stopMusic();
    releasePlayer();
    if (LinkScreen.exitUrl != null) {
      try {
        GloftCCAF.instance.platformRequest((String) LinkScreen.exitUrl);
      } catch (Exception ignored) {
      }
    }
  }

  public static final void releasePlayer() {
    if (soundPlayer != null) {
      // The player is deallocated before close, then dropped and a collection requested.
      soundPlayer.deallocate();
      soundPlayer.close();
      soundPlayer = null;
      System.gc();
    }
  }

  public static final void playMusic(int soundIndex, int loopCount) {
    if (soundIndex < 0) {
      return;
    }
    if (saveData[42] != 0) {
      currentSound = soundIndex;
      // Any nonzero byte at index 42 skips playback but still records the requested sound; the
      // options menu flips that byte with ~, so it moves between 0 and -1.
      return;
    }
    // A loop count of -2 means "start unless already playing": state 400 is Player.STARTED, and
    // otherwise it falls through as a single play.
    if (loopCount == -2) {
      if (soundPlayer != null && soundPlayer.getState() == Player.STARTED) {
        return;
      }
      loopCount = 0;
    }
    stopMusic();
    try {
      // content type is picked from the file header ("MThd", "RIFF", "ID3")
      if (soundClips[soundIndex] != null && currentSound != soundIndex) {
        if (soundClips[soundIndex][0] == 77 &&
            soundClips[soundIndex][1] == 84 &&
            soundClips[soundIndex][2] == 104 &&
            soundClips[soundIndex][3] == 100) {
          soundPlayer =
              Manager.createPlayer(new ByteArrayInputStream(soundClips[soundIndex]),
              "audio/midi");
        } else if (soundClips[soundIndex][0] == 82 &&
                     soundClips[soundIndex][1] == 73 &&
                     soundClips[soundIndex][2] == 70 &&
                     soundClips[soundIndex][3] == 70) {
          soundPlayer =
              Manager.createPlayer(new ByteArrayInputStream(soundClips[soundIndex]),
              "audio/x-wav");
        } else if (soundClips[soundIndex][0] == 73 &&
                     soundClips[soundIndex][1] == 68 &&
                     soundClips[soundIndex][2] == 51 &&
                     soundClips[soundIndex][3] == 3) {
          soundPlayer =
              Manager.createPlayer(new ByteArrayInputStream(soundClips[soundIndex]),
              "audio/aac");
        } else {
          soundPlayer =
              Manager.createPlayer(new ByteArrayInputStream(soundClips[soundIndex]),
                                   "audio/amr");
        }
      }
      // If soundClips has no entry for soundIndex, soundPlayer is null after stopMusic, and the
      // exception from the calls below lands in the catch, which leaves currentSound at -1.
      if (soundPlayer != null && currentSound != soundIndex) {
        soundPlayer.realize();
      }
      if (loopCount != 0) {
        soundPlayer.setLoopCount(loopCount);
      }
      soundPlayer.start();
      currentSound = soundIndex;
      return;
    } catch (Exception e) {
      e.printStackTrace();
      stopMusic();
      soundPlayer = null;
      currentSound = -1;
      return;
    }
  }

  public static final void stopMusic() {
    if (soundPlayer != null) {
      try {
        soundPlayer.close();
        soundPlayer = null;
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    currentSound = -1;
  }

  public static final void initScroller(String text, int wrapWidth,
                                        int viewHeight, int flags,
                                        int spriteIdx) {
    scrollText = text;
    scrollWrapWidth = wrapWidth;
    scrollViewHeight = viewHeight;
    scrollPos = 0;
    scrollLineHeight = sprites[spriteIdx].lineSpacing +
                    sprites[spriteIdx].getFrameHeight(0);
    scrollVisibleLines =
        scrollViewHeight / scrollLineHeight + 2;
    // The total scroll distance is the wrapped text height plus one view height, so the text
    // scrolls fully in and fully out before wrapping.
    scrollDistance =
        sprites[spriteIdx].drawWrappedText(null,
                                      scrollText, 0, 0, scrollWrapWidth, -1, -1,
                                      20, 1, true) +
        scrollViewHeight;
  }

  /**
   * Advances the scroll position by amount. Past scrollDistance it wraps, keeping the overshoot, and
   * returns true; below zero it clamps to 0.
   */
  public static final boolean scrollBy(int amount) {
    boolean done = false;
    scrollPos += amount;
    if (scrollPos > scrollDistance) {
      scrollPos -= scrollDistance;
      done = true;
    } else if (scrollPos < 0) {
      scrollPos = 0;
    }
    // While the position is under the view height, the text is still entering from the bottom.
    // After that, scrollFirstLine is the number of whole lines scrolled off the top and the offset is
    // the remaining partial line. Example: scrollViewHeight 100, scrollLineHeight 12, position 130 gives
    // scrollFirstLine 2 and offset 24 - 130 + 100 = -6.
    if (scrollPos < scrollViewHeight) {
      scrollFirstLine = 0;
      scrollLineOffset = scrollViewHeight - scrollPos;
    } else {
      scrollFirstLine =
          (scrollPos - scrollViewHeight) /
          scrollLineHeight;
      scrollLineOffset =
          (scrollPos - scrollViewHeight) /
          scrollLineHeight *
          scrollLineHeight -
          scrollPos +
          scrollViewHeight;
    }
    return done;
  }

  public static final void drawScroller(Graphics g, int x, int y, int spriteIdx) {
    sprites[spriteIdx].drawWrappedText(g, scrollText, x,
                                  y + scrollLineOffset, scrollWrapWidth,
                                  scrollFirstLine, scrollVisibleLines, 17, 2, false);
  }

  public static final void collectGarbage() {
    System.gc();
  }

  public static final long elapsedTime() {
    return System.currentTimeMillis() - clockBase;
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
    int bitTotal;
    for (bitTotal = 0; val != 0L; bitTotal++) {
      val &=
          val -
          1L;
    }
    return bitTotal;
  }

  /**
   * Returns the bit position of a uniformly chosen set bit, or -1 when val is 0. Example: val 22
   * (bits 1, 2, 4) with pickedBit = 1 returns 2.
   */
  public static final int randomSetBit(long val) {
    int result = -1;
    int setBitTotal = bitCount(val);
    if (setBitTotal > 0) {
      int i = 0;
      int j = setBitTotal - 1;
      int setBitsSeen = -1;
      // Masking off the sign keeps the value nonnegative before the modulo, so pickedBit falls in 0..k-1.
      int pickedBit =
          (random.nextInt() & 2147483647) %
          (j - i + 1) +
          i;
      while (setBitsSeen < pickedBit) {
        if ((val & 1L) ==
            1L) {
          setBitsSeen++;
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
    if ((roundFlags & flag) !=
        0) {
      return true;
    } else {
      return false;
    }
  }

  public static final void setFlag(int flag) {
    roundFlags |= flag;
  }

  public static final void clearFlag(int flag) {
    roundFlags &= ~flag;
  }

  public static final void clearFlags() {
    roundFlags = 0;
  }

  static final void invalidateTileView() {
    // Only slot 0 is ever reset or released.
    for (int i = 0; i < 1; i++) {
      tileViewCellX[i] = -1;
      tileViewCellY[i] = -1;
      tileViewX[i] = -1;
      tileViewY[i] = -1;
    }
  }

  static final void initTileView(int idx, int viewScreenX, int viewScreenY, int w, int h) {
    tileViewScreenX[idx] = viewScreenX;
    tileViewScreenY[idx] = viewScreenY;
    tileViewScreenW[idx] = w;
    tileViewScreenH[idx] = h;
    // Rounds up to whole 16-pixel cells and adds one spare cell. Example: w 100 gives 8 cells (128
    // px), and w 128 gives 9 (144 px).
    tileViewCols[idx] =
        (w + 16 - 1) /
        16 +
        1;
    tileViewRows[idx] =
        (h + 16 - 1) /
        16 +
        1;
    tileBufWidth[idx] =
        tileViewCols[idx] *
        16;
    tileBufHeight[idx] =
        tileViewRows[idx] *
        16;
    // The image is allocated only when the slot is empty. Later calls reuse it whatever the new
    // size, until releaseTileView nulls it.
    if (tileBufImage[idx] == null) {
      tileBufImage[idx] =
          Image.createImage(tileBufWidth[idx], tileBufHeight[idx]);
      tileBufGraphics[idx] = tileBufImage[idx].getGraphics();
    }
    invalidateTileView();
  }

  static final void releaseTileView() {
    for (int i = 0; i < 1; i++) {
      tileBufImage[i] = null;
      tileBufGraphics[i] = null;
    }
  }

/*
 * All game state is static, so only one game can be in progress at a time.
 */

   // Redraws the whole buffer when the view jumped too far, otherwise only the newly exposed strips
   static final void moveView(int index, int x, int y) {
      int newCellX = x / 16;
      int newCellY = y / 16;
      int oldCellX = tileViewX[index] / 16;
      int oldCellY = tileViewY[index] / 16;
      if (newCellX != tileViewCellX[index] || newCellY != tileViewCellY[index]) {
         // Reusing the buffer needs a previous origin (-1 on both axes means none) and a move of
         // fewer cells than the view spans on each axis. Otherwise nothing of the old contents can
         // be kept.
         if ((tileViewCellX[index] != -1 || tileViewCellY[index] != -1) && abs(newCellX - oldCellX) < tileViewCols[index] && abs(newCellY - oldCellY) < tileViewRows[index]) {
            // splitX/splitY take the smaller of the old and new cell index, and restX/restY take
            // the larger one.
            int splitX = x >= tileViewX[index] ? oldCellX : newCellX;
            int splitY = y >= tileViewY[index] ? oldCellY : newCellY;
            int restX = newCellX + oldCellX - splitX;
            int restY = newCellY + oldCellY - splitY;
            int firstX;
            // The first strip is the newly exposed columns over the full new height. Example with
            // tileViewCols 9, moving from cell 3 to 5: columns 12 to 14, end exclusive. Moving back from
            // 5 to 3: columns 3 to 5.
            int firstEndX = (firstX = tileViewX[index] < x ? splitX + tileViewCols[index] : splitX) - splitX + restX;
            int firstY;
            // In every direction firstY comes out as newCellY.
            int firstEndY = (firstY = tileViewY[index] > y ? splitY : restY) + tileViewRows[index];
            drawMapRegion(index, firstX, firstY, firstEndX, firstEndY);
            // The second strip is the newly exposed rows, limited to the columns the old and new
            // view share, so the corner is not drawn twice. When an axis did not move its span is
            // empty and drawMapRegion draws nothing.
            firstX = restX;
            firstEndX = splitX + tileViewCols[index];
            firstY = tileViewY[index] < y ? splitY + tileViewRows[index] : splitY;
            firstEndY = tileViewY[index] < y ? restY + tileViewRows[index] : restY;
            drawMapRegion(index, firstX, firstY, firstEndX, firstEndY);
         } else {
            drawMapRegion(index, newCellX, newCellY, newCellX + tileViewCols[index], newCellY + tileViewRows[index]);
         }

         tileViewCellX[index] = newCellX;
         tileViewCellY[index] = newCellY;
         tileViewX[index] = x;
         tileViewY[index] = y;
      } else {
         // Within the same cell the buffer already holds the right tiles. Only the pixel position
         // is kept, for the next direction test.
         tileViewX[index] = x;
         tileViewY[index] = y;
      }
   }

   // The buffer wraps around, so it is drawn as four clipped quarters
   static final void drawTiled(int index, Graphics graphics, int x, int y, int worldX, int worldY) {
      int wrapX;
      int leftPieceW;
      int rightPieceW;
      int wrapY;
      // The buffer must be current before its wrap offsets are used.
      moveView(index, worldX, worldY);
      // World coordinates should be non-negative, since Java's % keeps the dividend's sign.
      // Example: buffer width 144 and worldX 200 give offset 56, a left piece 88 px wide and a
      // right piece 56 px wide.
      wrapX = worldX % tileBufWidth[index];
      wrapY = worldY % tileBufHeight[index];
      leftPieceW = tileBufWidth[index] - wrapX;
      rightPieceW = tileBufWidth[index] - leftPieceW;
      // From here worldY and worldX hold the heights of the upper and lower pieces, not world
      // coordinates.
      worldY = tileBufHeight[index] - wrapY;
      worldX = tileBufHeight[index] - worldY;
      // Each quarter draws the whole buffer image, shifted so the wanted part lands inside the
      // rectangle. Quarters of zero width or height are skipped.
      drawClippedImage(index, graphics, tileBufImage[index], x, y, leftPieceW, worldY, x - wrapX, y - wrapY);
      drawClippedImage(index, graphics, tileBufImage[index], x + leftPieceW, y, rightPieceW, worldY, x + leftPieceW, y - wrapY);
      drawClippedImage(index, graphics, tileBufImage[index], x, y + worldY, leftPieceW, worldX, x - wrapX, y + worldY);
      drawClippedImage(index, graphics, tileBufImage[index], x + leftPieceW, y + worldY, rightPieceW, worldX, x + leftPieceW, y + worldY);
   }

   /**
    * Intersects the rectangle with the clip rectangle of this index and draws only if something is
    * left. Anchor 20 is Graphics.TOP | Graphics.LEFT.
    */
   private static void drawClippedImage(int index, Graphics graphics, Image image, int x, int y, int w, int h, int drawX, int drawY) {
      if (x < tileViewScreenX[index]) {
         w = w - tileViewScreenX[index] + x;
         x = tileViewScreenX[index];
      }

      if (y < tileViewScreenY[index]) {
         h = h - tileViewScreenY[index] + y;
         y = tileViewScreenY[index];
      }

      if (x + w > tileViewScreenX[index] + tileViewScreenW[index]) {
         w = tileViewScreenX[index] + tileViewScreenW[index] - x;
      }

      if (y + h > tileViewScreenY[index] + tileViewScreenH[index]) {
         h = tileViewScreenY[index] + tileViewScreenH[index] - y;
      }

      if (w > 0 && h > 0) {
         setClip(graphics, x, y, w, h);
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
         int offX = startPx % tileBufWidth[index];
         int regionW = (x2 - x1) * 16;
         // pieceWorldX is the world x of the buffer's left edge for the current piece. pieceWorldY is the
         // world y of its top edge.
         int pieceWorldX = startPx - offX;

         // The outer loop splits along x and the inner loop along y. Example with buffer width
         // 144: a region starting at px 128, 32 px wide, is drawn from buffer x 128, then the
         // remaining 16 px from buffer x 0 with pieceWorldX advanced by 144.
         for(int xSplit = 0; xSplit < 2; ++xSplit) {
            int offY = startPy % tileBufHeight[index];
            int regionH = (y2 - y1) * 16;
            int pieceWorldY = startPy - offY;

            for(int ySplit = 0; ySplit < 2; ++ySplit) {
               addClip(tileBufGraphics[index], offX, offY, regionW, regionH);
               // Any mode other than 9 or 8 leaves the region as it was.
               if (stateRing[ringHead] == 9) {
                  drawCraneSky(tileBufGraphics[index], 0, pieceWorldY);
               } else if (stateRing[ringHead] == 8) {
                  drawWorld(tileBufGraphics[index], pieceWorldX, 0, tileBufWidth[index]);
               }

               removeClip(tileBufGraphics[index]);
               if (offY + regionH <= tileBufHeight[index]) {
                  break;
               }

               pieceWorldY += tileBufHeight[index];
               regionH -= tileBufHeight[index] - offY;
               offY = 0;
            }

            if (offX + regionW <= tileBufWidth[index]) {
               break;
            }

            pieceWorldX += tileBufWidth[index];
            regionW -= tileBufWidth[index] - offX;
            offX = 0;
         }

      }
   }

   // Stage 0 sets up, 1 updates, 2 draws, 8 stores the result, 3 cleans up;
   // each of the 12 slots uses 8 entries of gameVars starting at index 68
   public static final void runRhythmGame(int stage) {
      int i;
      if (stage == 0) {
         gameFrames = 0;
         // Only stage 0 allocates gameVars, so it must run before stages 1 and 2 and again after
         // stage 3.
         gameVars = new int[164];
         rhythmScoreBitmap = new ScaledBitmap(5120);
         rhythmPowerLabelBitmap = new ScaledBitmap(5120);
         // Each level has a 21-byte record at 21 * stageIndex. & 255 reads the bytes as 0 to 255.
         gameVars[8] = mapData[0][0 + 21 * stageIndex] & 255;
         // Byte 240 gives 128 and 120 gives 64. Bytes 0 and 1 give 0, and the division 6480 /
         // gameVars[10] in stage 1 then throws.
         gameVars[10] = (mapData[0][10 + 21 * stageIndex] & 255) * 128 / 240;
         gameVars[11] = mapData[0][11 + 21 * stageIndex] & 255;
         gameVars[12] = mapData[0][12 + 21 * stageIndex] & 255;
         gameVars[13] = mapData[0][13 + 21 * stageIndex] & 255;
         // Byte 30 gives 3000 here. The target in gameVars[16] is then halved, so byte 30 there
         // gives 1500.
         gameVars[14] = 100 * (mapData[0][14 + 21 * stageIndex] & 255);
         gameVars[15] = 100 * (mapData[0][15 + 21 * stageIndex] & 255);
         gameVars[16] = 100 * (mapData[0][16 + 21 * stageIndex] & 255);
         gameVars[16] = gameVars[16] >> 1;
         gameVars[28] = mapData[0][17 + 21 * stageIndex] & 255;
         gameVars[17] = mapData[0][18 + 21 * stageIndex] & 255;
         gameVars[45] = mapData[0][19 + 21 * stageIndex] & 255;
         gameVars[18] = mapData[0][20 + 21 * stageIndex] & 255;
         gameVars[49] = 13;

         for(i = 0; i < 12; ++i) {
            gameVars[68 + i * 8 + 0] = 0;
         }

         rhythmBgPalette = 1;
         rhythmBgLastFrame = -1;
         keyHeld = true;
         rhythmPoseSwapTimer = 30;
         clearFlag(1);
         setFlag(16);
         gameVars[31] = mapData[0][0 + 21 * stageIndex] & 255;
         gameVars[32] = noteTables[0 + stageIndex].length / 3;
         gameVars[35] = 0;
         // The countdown ends a round only on reaching exactly 0, so -1 keeps it idle.
         gameVars[40] = -1;
         gameVars[47] = 1;
         gameVars[54] = 0;
         gameVars[55] = 2;
         gameVars[56] = -1;
         rhythmCheerFrames = 0;
         gameVars[58] = 0;
         if (gameVars[8] > 1) {
            sprites[3].playSequence(104, 2, true);
            gameVars[38] = 140;
            gameVars[39] = 80;
            gameVars[41] = 134;
            gameVars[48] = 0;
         } else {
            sprites[3].playSequence(104, 2, true);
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
         sprites[3].playSequence(10, 6, true);
         sprites[3].playSequence(107, 1, true);
         sprites[3].playSequence(105, 4, true);
         sprites[3].playSequence(109, 9, true);
         sprites[3].playSequence(110, 8, true);
         sprites[1].playSequence(6, 0, false);
         gameVars[44] = 2;
         sprites[gameVars[44]].playSequence(100, 0, true);
         sprites[gameVars[44]].playSequence(101, 1, true);
         sprites[0].playSequence(11, 15, true);
         sprites[4].playSequence(102, 1, true);
         sprites[4].playSequence(103, 4, true);
         sprites[1].playSequence(108, 8, true);
         sprites[3].playSequence(106, 5, true);
         clearFlag(4);
         gameState = 7;
         rhythmScoreScale = 5;
         rhythmScoreBitmap.setScale(rhythmScoreScale, 5);
         rhythmScoreScaleStep = 0;
         rhythmPowerLabelScale = 5;
         rhythmPowerLabelBitmap.setScale(rhythmPowerLabelScale, 5);
         rhythmPowerLabelStep = 0;
         paused = true;
      }

      if (stage == 1) {
         if (gameState == 9) {
            pulseRhythmScore();
            pulseRhythmPowerLabel(gameOver);
            // Flag 16 from stage 0 makes the first update start the clock instead of advancing it.
            if (hasFlag(16)) {
               gameVars[42] = 6480 / gameVars[10];
               gameVars[34] = noteTables[0 + stageIndex][0];
               rhythmLastClockMs = System.currentTimeMillis();
               gameVars[43] = 0;
               gameVars[43] = gameVars[34];
               // Equals gameVars[42], since gameVars[43] was just set to gameVars[34]. Example:
               // speed 64 gives 6480 / 64 = 101.
               gameVars[59] = gameVars[43] + gameVars[42] - gameVars[34];
               clearFlag(16);
            } else {
               i = (int)(System.currentTimeMillis() - rhythmLastClockMs);
               rhythmLastClockMs = System.currentTimeMillis();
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
                        sprites[1].playSequence(6, 3, false);
                        gameVars[0] = 1;
                     } else {
                        gameVars[0] = 2;
                        sprites[1].playSequence(6, 4, false);
                     }

                     boolean won;
                     // A win adds the score to runScores; a loss resets it to 0.
                     if (won = gameVars[1] >= gameVars[16]) {
                        runScores[levelCode] += gameVars[1];
                        resultLines = new String[2];
                        resultLines[0] = strings[61] + ":  " + gameVars[1];
                        resultLines[1] = strings[156] + ":  " + runScores[levelCode];
                     } else {
                        runScores[levelCode] = 0;
                     }

                     endRound(won);
                     clearFlag(4);
                     // Returning also skips the gameVars[7] and [47] counters and update() for
                     // this tick.
                     return;
                  }

                  spawnNote();
                  boolean noteMissed = false;
                  boolean anyInWindow = false;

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

                           if (isNoteInHitWindow(slot)) {
                              if ((newPresses & buttonMasks[gameVars[68 + slot * 8 + 7]]) != 0) {
                                 if (gameVars[68 + slot * 8 + 6] == -1) {
                                    gameVars[68 + slot * 8 + 0] = 2;
                                    sprites[0].playSequence(12 + slot, 10 + gameVars[68 + slot * 8 + 7], false);
                                    judgeNote(true);
                                 } else {
                                    // A hold zeroes offset 3 and keeps the remaining length in
                                    // offset 5.
                                    gameVars[68 + slot * 8 + 0] = 3;
                                    gameVars[68 + slot * 8 + 5] -= gameVars[68 + slot * 8 + 3];
                                    gameVars[68 + slot * 8 + 3] = 0;
                                    sprites[0].playSequence(11, 16, true);
                                    sprites[0].playSequence(12 + slot, 10 + gameVars[68 + slot * 8 + 7], true);
                                 }
                              } else if ((newPresses & 0x7c174) != 0 && gameVars[68 + slot * 8 + 6] == -1) {
                                 noteMissed = true;
                                 gameVars[68 + slot * 8 + 0] = 4;
                              }
                           } else if (isNotePassed(slot, false)) {
                              noteMissed = true;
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
                           if (sprites[0].isLastFrame(12 + slot)) {
                              gameVars[68 + slot * 8 + 0] = 0;
                           }
                        } else if (gameVars[68 + slot * 8 + 0] == 3) {
                           gameVars[68 + slot * 8 + 5] -= gameVars[10];
                           // The hold completes only on the tick offset 5 equals offset 3, which
                           // is 0 here. Releasing early frees the slot as a miss.
                           if ((heldKeys & buttonMasks[gameVars[68 + slot * 8 + 7]]) != 0) {
                              if (gameVars[68 + slot * 8 + 5] == gameVars[68 + slot * 8 + 3]) {
                                 gameVars[68 + slot * 8 + 0] = 0;
                                 judgeNote(true);
                              } else {
                                 // Restarting the gauge on every held tick delays its bonus until
                                 // the hold ends.
                                 startRhythmScorePulse();
                              }
                           } else {
                              noteMissed = true;
                              gameVars[68 + slot * 8 + 0] = 0;
                           }
                        }

                        if (isNoteInHitWindow(slot)) {
                           anyInWindow = true;
                        }
                     }
                  }

                  // A game key pressed with no slot in range is also a miss.
                  if (!anyInWindow && (newPresses & 0x7c174) != 0) {
                     noteMissed = true;
                  }

                  // At most one miss is reported per tick.
                  if (noteMissed) {
                     judgeNote(false);
                  }

                  gameVars[3] = rhythmMultiplier(gameVars[2]);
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
                  updateAnimations();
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
            addClip(screenGraphics, 0, 0, 128, 156);
            Graphics g = screenGraphics;
            // Sprite 3's style alternates between 1 and 2 whenever animation 105 changes frame.
            if (rhythmBgLastFrame != sprites[3].getCurrentFrame(105)) {
               rhythmBgLastFrame = sprites[3].getCurrentFrame(105);
               rhythmBgPalette = rhythmBgPalette == 1 ? 2 : 1;
               sprites[3].setCurrentPalette(rhythmBgPalette);
            }

            g.setColor(285060);
            sprites[26].setCurrentPalette(2);
            sprites[26].drawSpriteFrame(g, 1, 0, 0, 0, 0, 0);
            sprites[3].paintFrame(g, 110, 0, 0, 0, 0, 0);
            sprites[3].advanceFrame(110, animFrozen);
            sprites[3].drawSpriteFrame(g, 27, 0, 0, 0, 0, 0);
            addClip(screenGraphics, 0, 22, 128, 134);
            sprites[3].paintFrame(g, 109, 0, 0, 0, 0, 0);
            sprites[3].advanceFrame(109, animFrozen);
            sprites[3].paintFrame(g, 104, 0, 0, 0, 0, 0);
            sprites[3].advanceFrame(104, animFrozen);
            if (hasFlag(4)) {
               if (--rhythmPoseSwapTimer <= 0) {
                  rhythmPoseSwapTimer = 30;
                  swapDancerPoses();
               }

               sprites[1].paintFrame(g, 108, 64 + shakeOffsetX, 87 - gameVars[48] + shakeOffsetY + 30, 0, 0, 0);
               sprites[1].advanceFrame(108, animFrozen);
               sprites[4].paintFrame(g, 102, 34 + shakeOffsetX, 87 - gameVars[48] + shakeOffsetY + 20, 0, 0, 0);
               sprites[4].advanceFrame(102, animFrozen);
               sprites[4].paintFrame(g, 103, 85 + shakeOffsetX, 88 - gameVars[48] + shakeOffsetY + 20, 0, 0, 0);
               sprites[4].advanceFrame(103, animFrozen);
            } else {
               sprites[gameVars[44]].paintFrame(g, 101, 34 + shakeOffsetX, 87 - gameVars[48] + shakeOffsetY + 20, 0, 0, 0);
               sprites[gameVars[44]].advanceFrame(101, animFrozen);
               sprites[gameVars[44]].paintFrame(g, 100, 85 + shakeOffsetX, 88 - gameVars[48] + shakeOffsetY + 20, 0, 0, 0);
               sprites[gameVars[44]].advanceFrame(100, animFrozen);
            }

            sprites[1].paintFrame(g, 6, 64 + shakeOffsetX, 96 - gameVars[48] + shakeOffsetY + 20, 0, 0, 0);
            sprites[1].advanceFrame(6, animFrozen);
            g.setColor(0);
            sprites[3].paintFrame(g, 107, 0, 0, 0, 0, 0);
            sprites[3].advanceFrame(107, animFrozen);
            // The previous style is restored so the alternation above persists.
            int keptPalette = sprites[3].getCurrentPalette();
            sprites[3].setCurrentPalette(0);
            sprites[3].paintFrame(g, 105, 0, 0, 0, 0, 0);
            sprites[3].advanceFrame(105, animFrozen);
            sprites[3].setCurrentPalette(keptPalette);
            if (gameVars[8] > 1) {
               sprites[3].paintFrame(g, 10, 0, 20, 0, 0, 0);
               sprites[3].advanceFrame(10, animFrozen);
            } else {
               sprites[3].paintFrame(g, 10, 0, 0, 0, 0, 0);
               sprites[3].advanceFrame(10, animFrozen);
            }

            sprites[0].paintFrame(g, 11, 64, gameVars[39], 0, 0, 0);
            sprites[0].advanceFrame(11, animFrozen);
            if (sprites[0].getSequence(11) != 15 && sprites[0].isLastFrame(11)) {
               sprites[0].playSequence(11, 15, true);
            }

            // On reaching 0, gameVars[53] and gameVars[52] become -1 and stay idle.
            if (gameVars[53] > 0) {
               --gameVars[53];
            } else if (gameVars[53] == 0) {
               gameVars[53] = -1;
               gameVars[52] = -1;
            }

            drawNotes(g);
            addClip(screenGraphics, 0, 0, 128, 156);
            drawHud(screenGraphics, false);
            // The text shows for rhythmCheerFrames frames. gameVars[23] rises 2 px every frame regardless.
            if (rhythmCheerFrames > 0 && rhythmCheerKind != -1) {
               if (rhythmCheerKind == 1) {
                  sprites[29].setCurrentPalette(1);
                  sprites[29].drawText(g, strings[gameVars[57]], 72, gameVars[23] - 10, 20);
               } else if (rhythmCheerKind == 2) {
                  sprites[29].setCurrentPalette(2);
                  sprites[29].drawText(g, strings[gameVars[57]], 72, gameVars[23] - 10, 20);
               }

               sprites[29].setCurrentPalette(0);
               --rhythmCheerFrames;
               if (rhythmCheerFrames == 0) {
                  rhythmCheerKind = -1;
               }
            }

            gameVars[23] -= 2;
            removeClip(screenGraphics);
         }

         drawScreen(screenGraphics);
      }

      if (stage == 8) {
         // Confirmed only with health gameVars[36] above 0 and the target reached.
         if (gameVars[36] > 0 && gameVars[1] >= gameVars[16]) {
            roundWon = true;
         } else {
            roundLost = true;
         }
      }

      if (stage == 3) {
         stopMusic();
         gameVars = null;
      }

   }

   /**
    * Pulses rhythmPowerLabelBitmap's size 5, 7, 9, reversing past 8. While powerFull holds it reverses again at 5;
    * a false powerFull snaps it back to 5 and stops.
    */
   public static final void pulseRhythmPowerLabel(boolean powerFull) {
      rhythmPowerLabelBitmap.setScale(rhythmPowerLabelScale, 5);
      sprites[29].setCurrentPalette(0);
      if (gameVars[22] != 1 && gameVars[4] == 100) {
         if ((blinkPhase & 1) == 0) {
            sprites[29].setCurrentPalette(1);
         } else {
            sprites[29].setCurrentPalette(2);
         }

         sprites[29].renderText(strings[151], rhythmPowerLabelBitmap);
      } else {
         sprites[29].renderText(strings[116], rhythmPowerLabelBitmap);
      }

      if (powerFull && rhythmPowerLabelScale == 5) {
         rhythmPowerLabelScale = 5;
         rhythmPowerLabelBitmap.setScale(rhythmPowerLabelScale, 5);
         rhythmPowerLabelStep = 2;
      } else if (false == powerFull) {
         rhythmPowerLabelScale = 5;
         rhythmPowerLabelBitmap.setScale(rhythmPowerLabelScale, 5);
         rhythmPowerLabelStep = 0;
      }

      rhythmPowerLabelScale += rhythmPowerLabelStep;
      if (rhythmPowerLabelStep > 0) {
         if (rhythmPowerLabelScale > 8) {
            rhythmPowerLabelStep = -rhythmPowerLabelStep;
         }
      } else if (rhythmPowerLabelStep < 0 && rhythmPowerLabelScale == 5) {
         if (false == powerFull) {
            rhythmPowerLabelStep = 0;
         } else {
            rhythmPowerLabelStep = -rhythmPowerLabelStep;
         }
      }

   }

   /**
    * After startRhythmScorePulse the size steps 5, 7, 9. Passing 8 awards nonZeroOrOne(gameVars[3]) * 10
    * once; back at 5 it stops. paused flips every call, making the power bar blink.
    */
   public static final void pulseRhythmScore() {
      rhythmScoreBitmap.setScale(rhythmScoreScale, 5);
      paused = !paused;
      sprites[29].setCurrentPalette(0);
      sprites[29].renderText(padNumber(gameVars[1], 5), rhythmScoreBitmap);
      rhythmScoreScale += rhythmScoreScaleStep;
      if (rhythmScoreScaleStep > 0) {
         if (rhythmScoreScale > 8) {
            addScore(nonZeroOrOne(gameVars[3]) * 10);
            rhythmScoreScaleStep = -rhythmScoreScaleStep;
         }
      } else if (rhythmScoreScaleStep < 0 && rhythmScoreScale == 5) {
         rhythmScoreScaleStep = 0;
      }

   }

   /**
    * Each call restarts at 5, so the bonus needs two ticks in a row without a call (5 to 7, then
    * 9).
    */
   public static final void startRhythmScorePulse() {
      rhythmScoreScale = 5;
      rhythmScoreBitmap.setScale(rhythmScoreScale, 5);
      rhythmScoreScaleStep = 2;
   }

   public static final void drawHud(Graphics graphics, boolean flag) {
      int labelX = 0;
      String targetText = padNumber(gameVars[1], 5);
      targetText = padNumber(gameVars[16], 5);
      graphics.setColor(9254849);
      graphics.fillRect(4 + shakeOffsetX, 15 + shakeOffsetY, 43, 4);
      graphics.fillRect(81 + shakeOffsetX, 15 + shakeOffsetY, 43, 4);
      // The bar blinks only while power is full or active.
      if (gameVars[22] != 1 && gameVars[4] != 100) {
         graphics.setColor(16578198);
      } else if (paused) {
         graphics.setColor(16578198);
      } else {
         graphics.setColor(10878868);
      }

      // 43 px scaled by power out of 100. Example: 50 gives 21 px.
      graphics.fillRect(4 + shakeOffsetX, 15 + shakeOffsetY, 43 * gameVars[4] / 100, 4);
      graphics.setColor(10878868);
      graphics.fillRect(81 + shakeOffsetX, 15 + shakeOffsetY, 43 * gameVars[36] / 100, 4);
      sprites[32].drawSpriteFrame(graphics, 11, 0, 0, 0, 0, 0);
      sprites[29].setCurrentPalette(2);
      sprites[29].drawText(graphics, "~1/~2" + targetText + "#", 88, 2, 20);
      sprites[29].setCurrentPalette(2);
      // Centres the score box on (71, 8).
      int scoreX = 71 - (rhythmScoreBitmap.getScaledWidth() >> 1);
      int scoreY = 8 - (rhythmScoreBitmap.getScaledHeight() >> 1);
      graphics.drawRGB(rhythmScoreBitmap.getPixels(), 0, rhythmScoreBitmap.getScaledWidth(), scoreX, scoreY, rhythmScoreBitmap.getScaledWidth(), rhythmScoreBitmap.getScaledHeight(), true);
      sprites[29].setCurrentPalette(1);
      String multiplierLabel = strings[157] + "~" + 2 + "X~" + 1;
      sprites[29].drawText(graphics, multiplierLabel, labelX, 2, 20);
      // Measures the label so the value is drawn right after it, at BSprite.textWidth.
      sprites[29].measureText(multiplierLabel);
      sprites[29].drawText(graphics, "" + gameVars[3], labelX + BSprite.textWidth, 2, 20);
      sprites[29].setCurrentPalette(0);
      sprites[29].drawText(graphics, strings[115], 81 + shakeOffsetX, 22 + shakeOffsetY, 20);
      // gameOver feeds pulseRhythmPowerLabel on the next update.
      if (gameVars[22] != 1 && gameVars[4] == 100) {
         gameOver = true;
      } else {
         gameOver = false;
      }

      graphics.drawRGB(rhythmPowerLabelBitmap.getPixels(), 0, rhythmPowerLabelBitmap.getScaledWidth(), 4 + shakeOffsetX, 22 + shakeOffsetY, rhythmPowerLabelBitmap.getScaledWidth(), rhythmPowerLabelBitmap.getScaledHeight(), true);
   }

   public static final void updatePower() {
      if (gameVars[22] == 1) {
         // The end check runs before the drain, so power reaching 0 ends the effect one tick
         // later.
         if (gameVars[4] <= 0) {
            gameVars[22] = 0;
            clearFlag(4);
            // Masking the sign bit keeps the remainder in 0 to 2.
            sprites[1].playSequence(6, 0 + ((random.nextInt() & 2147483647) % 3 + 0), false);
            gameVars[4] = 0;
            sprites[3].playSequence(10, 6, true);
            sprites[3].playSequence(107, 1, true);
            setNotePowerStyle(false);
         }

         // One point per three ticks, so full power lasts about 300 ticks.
         if (gameVars[7] % 3 == 0) {
            --gameVars[4];
         }
      }

      // Activation needs power exactly 100 and key bit 1.
      if (gameVars[4] == 100 && (newPresses & 1) != 0) {
         setShakeOffset(5, 0);
         gameVars[22] = 1;
         sprites[1].playSequence(6, 5, false);
         sprites[3].playSequence(105, 3, true);
         sprites[3].playSequence(10, 7, true);
         sprites[3].playSequence(107, 0, true);
         playMusic(-1, -2);
         setNotePowerStyle(true);
      }

   }

   public static final void swapDancerPoses() {
      if (keyHeld) {
         sprites[4].playSequence(102, 1, true);
         sprites[4].playSequence(103, 4, true);
         sprites[1].playSequence(108, 8, true);
      } else {
         sprites[4].playSequence(103, 1, true);
         sprites[4].playSequence(102, 4, true);
         sprites[1].playSequence(108, 7, true);
      }

      keyHeld = !keyHeld;
   }

   /**
    * Only moving slots are restyled. Active adds 5 to the button index.
    */
   public static final void setNotePowerStyle(boolean active) {
      for(int slot = 0; slot < 12; ++slot) {
         if (gameVars[68 + slot * 8 + 0] == 1) {
            sprites[0].playSequence(12 + slot, (active ? 5 : 0) + gameVars[68 + slot * 8 + 7], true);
         }
      }

   }

    public static final void updateAnimations() {
        int anim = sprites[1].getSequence(6);
        if (sprites[1].isLastFrame(6)) {
            if (gameVars[22] == 1) {
                anim = 5;
                sprites[1].playSequence(6, 5, false);
            } else {
                // Masking off the sign bit keeps the remainder non-negative, so the result is
                // always 0, 1 or 2.
                anim = (random.nextInt() & Integer.MAX_VALUE) % 3;
                sprites[1].playSequence(6, anim, false);
            }
        }
        if (gameVars[22] == 1) {
            if (gameVars[3] >= 4 && anim != 6) {
                sprites[1].playSequence(6, 6, false);
            } else if (hasFlag(2) && anim != 4) {
                clearFlag(4);
                sprites[1].playSequence(6, 4, false);
            }
        } else if (gameVars[3] >= 4 && anim != 3) {
            sprites[1].playSequence(6, 3, false);
        } else if (hasFlag(2) && anim != 4) {
            sprites[1].playSequence(6, 4, false);
        }
        int current = sprites[gameVars[44]].getSequence(100);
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
        // A busy or key animation falls back to idle once isLastFrame reports the attribute. Idle
        // frame 0 also clears flag 4.
        if ((current == busyMain || current == keyMain) && sprites[gameVars[44]].isLastFrame(100)) {
            current = idleMain;
            if (idleMain == 0) {
                clearFlag(4);
            }
            sprites[gameVars[44]].playSequence(100, idleMain, true);
            sprites[gameVars[44]].playSequence(101, idleSub, true);
        }
        // Switching the active sprite only resets it to idle and returns. Busy and key handling
        // wait until the next call.
        if (gameVars[44] != spriteIndex) {
            gameVars[44] = spriteIndex;
            sprites[gameVars[44]].playSequence(100, idleMain, true);
            sprites[gameVars[44]].playSequence(101, idleSub, true);
            return;
        }
        // Busy (gameVars[3] >= 4) takes priority over the key animation. busyMain is 6 only when
        // gameVars[22] == 1, so flag 4 is set only in that mode.
        if (gameVars[3] >= 4 && current != busyMain) {
            if (busyMain == 6) {
                setFlag(4);
            }
            sprites[gameVars[44]].playSequence(100, busyMain, false);
            sprites[gameVars[44]].playSequence(101, busySub, false);
            return;
        }
        if (hasFlag(2) && current != keyMain) {
            clearFlag(2);
            sprites[gameVars[44]].playSequence(100, keyMain, false);
            sprites[gameVars[44]].playSequence(101, keySub, false);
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
            runScores[levelCode] = 0;
            endRound(false);
        }
    }

    public static final void addScore(int score) {
        int i = 0;
        // Counts how many leading characters of the first five stay the same when the score
        // changes, and stores that in gameVars[25]. If the padded forms are "00480" and "00510",
        // the first two match and gameVars[25] becomes 2; an unchanged score gives 5.
        String oldText = padNumber(gameVars[1], 5);
        gameVars[1] = gameVars[1] + score;
        String newText = padNumber(gameVars[1], 5);
        while (i < 5) {
            if (oldText.charAt(i) != newText.charAt(i)) {
                break;
            }
            i++;
        }
        gameVars[25] = i;
    }

    public static final void judgeNote(boolean wasHit) {
        if (wasHit) {
            gameVars[58] = 0;
            clearFlag(2);
            gameVars[2] = gameVars[2] + 1;
            startRhythmScorePulse();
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
            sprites[0].playSequence(11, 16, false);
            // gameVars[2] was just incremented, so a checkpoint is reached on the 4th and 8th
            // consecutive win.
            if (isStreakMilestone(gameVars[2])) {
                gameVars[7] = 8;
            }
            rhythmCheerKind = 1;
            rhythmCheerFrames = 5;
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
        // Any loss resets the win streak that isStreakMilestone and rhythmMultiplier read.
        gameVars[2] = 0;
        if (gameVars[22] != 1) {
            gameVars[36] = gameVars[36] - gameVars[18];
        }
        sprites[0].playSequence(11, 17, false);
        rhythmCheerKind = 2;
        rhythmCheerFrames = 5;
        gameVars[57] = 114;
        gameVars[23] = gameVars[39] - 20;
        gameVars[56] = 0;
    }

    // Entity slots: 12 records of 8 ints each, starting at gameVars[68]
    public static final void spawnNote() {
        if (gameVars[43] >= gameVars[34] && gameVars[29] <= gameVars[32] - 2) {
            gameVars[29]++;
            int i = 0;
            // Entity slot layout: +0 state (0 = free), +1 and +2 direction, +3 head offset (starts
            // at 72), +5 tail offset, +6 index into rhythmTailFrames or -1 for no tail, +7 palette 0 to
            // 4. If all 12 slots are busy, the spawn waits for a free slot.
            while (i < 12) {
                if (gameVars[(i * 8) + 68] != 0) {
                    i++;
                    continue;
                }
                gameVars[(i * 8) + 68] = 1;
                // Each noteTables row holds triples: slot 0 is compared against gameVars[43]
                // before spawning, slot 1 is the direction (0 to 3) and slot 2 is the distance.
                // gameVars[29] is incremented before it is read, so the first spawn uses triple 1.
                gameVars[((i * 8) + 68) + 1] = noteTables[stageIndex + 0][(gameVars[29] * 3) + 1];
                gameVars[((i * 8) + 68) + 3] = 72;
                gameVars[((i * 8) + 68) + 2] = noteTables[stageIndex + 0][(gameVars[29] * 3) + 1];
                gameVars[((i * 8) + 68) + 7] = (random.nextInt() & Integer.MAX_VALUE) % 5 + 0;
                int distance = noteTables[stageIndex + 0][(gameVars[29] * 3) + 2];
                if (distance > 63) {
                    // Integer division: distance 180 with gameVars[10] = 3 puts the tail at 72 + 3
                    // * 2 = 78. Distances 64 to 89 give distance / 90 = 0, so the tail equals the
                    // head.
                    gameVars[((i * 8) + 68) + 5] = gameVars[((i * 8) + 68) + 3] + (gameVars[10] * (distance / 90));
                    gameVars[((i * 8) + 68) + 6] = rhythmTailFrames[gameVars[((i * 8) + 68) + 1]];
                } else {
                    gameVars[((i * 8) + 68) + 6] = -1;
                }
                sprites[0].playSequence(12 + i, (gameVars[22] == 1 ? 5 : 0) + gameVars[((i * 8) + 68) + 7], true);
                break;
            }
            if (i == 12) {
                gameVars[29]--;
                return;
            }
            if (gameVars[29] < gameVars[32] - 1) {
                gameVars[34] = noteTables[stageIndex + 0][(gameVars[29] + 1) * 3] + (gameVars[29] * 0);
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

    public static final boolean isNoteInHitWindow(int index) {
        int distance = gameVars[((index * 8) + 68) + 3];
        // Inclusive window: offsets from -12 to 12 count as in range.
        if (distance > 12 || distance < -12) {
            return false;
        }
        return true;
    }

    public static final boolean isNotePassed(int index, boolean isEn) {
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

    public static final int rhythmMultiplier(int streakLength) {
        if (streakLength > 8) {
            streakLength = 8;
        }
        // Level is capped at 8, so the step is 0 for levels 0 to 3, 2 for 4 to 7 and 4 for 8 and
        // above. The step doubles when gameVars[22] == 1.
        return ((streakLength / 4) * 2) * (gameVars[22] == 1 ? 2 : 1);
    }

    public static final boolean isStreakMilestone(int hitStreak) {
        if (hitStreak > 8) {
            return false;
        }
        // True for 0, 4 and 8. Anything above 8 is false.
        if (hitStreak % 4 == 0) {
            return true;
        }
        return false;
    }

    public static final void drawNotes(Graphics graphics) {
        // These are declared outside the loop. They are only read when isLink is true, and every
        // direction from 0 to 3 sets them in that case.
        int x = 0;
        int width = 0;
        int height = 0;
        for (int i = 0; i < 12; i++) {
            if (gameVars[(i * 8) + 68] != 0) {
                int noteX = 64;
                int centerY = gameVars[39];
                int y = centerY;
                boolean isLink = gameVars[((i * 8) + 68) + 6] != -1;
                // Direction 0 moves right of centre x = 64, 1 moves left, 2 moves down from
                // gameVars[39] and 3 moves up. Links in directions 2 and 3 use a fixed 24-pixel
                // column at x = 52.
                if (gameVars[((i * 8) + 68) + 1] == 0) {
                    noteX = 64 + gameVars[((i * 8) + 68) + 3];
                    if (isLink) {
                        int endX = 64 + gameVars[((i * 8) + 68) + 5];
                        x = noteX;
                        width = endX - noteX;
                        height = 23;
                    }
                } else if (gameVars[((i * 8) + 68) + 1] == 1) {
                    noteX = 64 - gameVars[((i * 8) + 68) + 3];
                    if (isLink) {
                        int endX = 64 - gameVars[((i * 8) + 68) + 5];
                        x = endX;
                        width = noteX - endX;
                        height = 23;
                    }
                } else if (gameVars[((i * 8) + 68) + 1] == 2) {
                    y += gameVars[((i * 8) + 68) + 3];
                    if (isLink) {
                        int endY = centerY + gameVars[((i * 8) + 68) + 5];
                        x = 52;
                        width = 24;
                        height = endY - y;
                    }
                } else if (gameVars[((i * 8) + 68) + 1] == 3) {
                    y -= gameVars[((i * 8) + 68) + 3];
                    if (isLink) {
                        int endY = centerY - gameVars[((i * 8) + 68) + 5];
                        x = 52;
                        width = 24;
                        height = y - endY;
                    }
                }
                if (isLink) {
                    if (gameVars[22] == 1 && blinkPhase % 2 == 0) {
                        screenGraphics.setColor(16777215);
                    } else if (gameVars[22] == 1) {
                        screenGraphics.setColor(1708900);
                    } else if (gameVars[(i * 8) + 68] == 3 && blinkPhase % 2 == 0) {
                        // Flashes every other tick while the slot state is 3, reading
                        // colors[5..9]. colors therefore needs at least 10 entries.
                        screenGraphics.setColor(colors[5 + gameVars[((i * 8) + 68) + 7]]);
                    } else {
                        screenGraphics.setColor(colors[gameVars[((i * 8) + 68) + 7]]);
                    }
                    if (x < 128) {
                        int segOffset;
                        if (gameVars[((i * 8) + 68) + 1] == 1) {
                            // One segment frame every 10 pixels: a width of 25 draws segments at
                            // 0, 10 and 20.
                            for (segOffset = 0; segOffset < width; segOffset += 10) {
                                sprites[0].drawSpriteFrame(screenGraphics, 31, noteX - segOffset, y, 0, 0, 0);
                            }
                        } else if (gameVars[((i * 8) + 68) + 1] == 0) {
                            for (segOffset = 0; segOffset < width; segOffset += 10) {
                                sprites[0].drawSpriteFrame(screenGraphics, 25, noteX + segOffset, y, 0, 0, 0);
                            }
                        } else if (gameVars[((i * 8) + 68) + 1] == 2) {
                            for (segOffset = 0; segOffset < height; segOffset += 10) {
                                sprites[0].drawSpriteFrame(screenGraphics, 13, noteX, y + segOffset, 0, 0, 0);
                            }
                        } else if (gameVars[((i * 8) + 68) + 1] == 3) {
                            for (segOffset = 0; segOffset < height; segOffset += 10) {
                                sprites[0].drawSpriteFrame(screenGraphics, 19, noteX, y - segOffset, 0, 0, 0);
                            }
                        }
                    }
                }
                sprites[0].setCurrentPalette(gameVars[((i * 8) + 68) + 7]);
                sprites[0].paintFrame(screenGraphics, 12 + i, noteX, y, 0, 0, 0);
                sprites[0].advanceFrame(12 + i, animFrozen);
            }
        }
    }

    public static final boolean tryTriggerEffect(int baseId) {
        // A new effect can start only while gameVars[53] is negative. Setting it to 15 below
        // blocks further triggers.
        if (gameVars[53] >= 0) {
            return false;
        }
        // Values 0 to 100 are drawn, and 30 of the 101 pass, about a 30% chance.
        if ((random.nextInt() & Integer.MAX_VALUE) % 101 < 30) {
            int bottom;
            int variantOffset;
            if (baseId == 117) {
                // Effects 117 and 121 pick one of four variants, and others pick one of two. For
                // example, blinkPhase 6 with 121 gives 123 at position (86, 135).
                variantOffset = blinkPhase % 4;
            } else if (baseId == 121) {
                variantOffset = blinkPhase % 4;
            } else {
                variantOffset = blinkPhase % 2;
            }
            if (blinkPhase % 2 != 0) {
                bottom = 1;
            } else {
                bottom = 0;
            }
            gameVars[52] = baseId + variantOffset;
            gameVars[50] = bottom != 0 ? 28 : 86;
            gameVars[51] = bottom != 0 ? 129 : 135;
            gameVars[53] = 15;
            return true;
        }
        return false;
    }

    // state: 0 init, 1 update, 2 paint, 8 interrupt, 3 release
    public static final void runRunnerGame(int state) {
        if (state == 0) {
            gameFrames = 0;
            // A fresh array zeroes every counter and slot on each init.
            gameVars = new int[518];
            runnerTiltRate = 1;
            startTimer();
            sprites[36].playSequence(60, 1, true);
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
            if (runnerLabelImage == null) {
                runnerLabelImage = Image.createImage(80, 15);
                runnerLabelGraphics = runnerLabelImage.getGraphics();
                runnerLabelGraphics.setColor(0);
                runnerLabelGraphics.fillRect(0, 0, 80, 15);
                sprites[29].drawWrappedText(runnerLabelGraphics, new StringBuffer().append("~1").append(strings[147]).toString(), 40, 7, 80, -1, -1, 3, 0, true);
            }
            // Each level has an 11-byte record. Masking with 0xff reads the byte as 0 to 255, and
            // multiplying before dividing scales 240 to 128 without losing precision. For example,
            // 120 becomes 64.
            gameVars[35] = (mapData[2][0 + 11 * stageIndex] & 0xff) * 128 / 240;
            gameVars[65] = gameVars[35];
            gameVars[66] = gameVars[35] << 1;
            loadLevelEntries();
            gameVars[7] = 3;
            gameVars[5] = 0;
            gameVars[26] = ((mapData[2][1 + 11 * stageIndex] & 0xff) << 8) * 128 / 240;
            gameVars[27] = (mapData[2][2 + 11 * stageIndex] & 0xff) << 8;
            gameVars[3] = 1;
            // Maximum speeds are twice the level's base speed.
            runnerMaxSpeedX = gameVars[26] << 1;
            runnerMaxSpeedY = gameVars[27] << 1;
            runnerBaseSpeedX = gameVars[26];
            sprites[10].playSequence(5, 27, true);
            sprites[11].playSequence(3, 2, true);
            gameVars[2] = 0;
            gameVars[1] = 0;
            gameVars[23] = 0;
            playMusic(16, -1);
            gameVars[50] = mapData[2][9 + 11 * stageIndex] & 0xff;
            gameVars[64] = -1;
            initLevelVars();
            gameVars[63] = mapData[2][10 + 11 * stageIndex] & 0xff;
            runnerMashStage = 6;
            runnerPlayerOffsetX = 0;
            volume = 0;
            runnerTricksDone = 0;
            bannerTime = 0;
            gameState = 7;
        }
        if (state == 1) {
            stopTimer();
            if (gameState != 17) {
                if (gameVars[23] == 0) {
                    updateMashGame();
                    if (runnerMashStage == 4) {
                        // Returning here also skips the previous-position copy and update
                        // for this tick.
                        return;
                    }
                    updatePlayer();
                    if ((gameState == 9 || gameState == 8) && gameVars[6] != 16) {
                        gameVars[20] = -1;
                        gameVars[21] = -1;
                        runnerJumpEnabled = false;
                        soundOn = false;
                        int targetCount = 0;
                        for (int i = 0; i < gameVars[25]; i++) {
                            // Actor fields are parallel 50-entry runs from gameVars[68]: +0 state,
                            // +50 type, +100, +200 x, +250 y, +350 layer. Only the runnerTricksDone-th
                            // actor of type 16 gets updateTrick.
                            if (gameVars[68 + i + 50] == 16) {
                                if (targetCount == runnerTricksDone) {
                                    updateTrick(i);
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
                                handleObject(i);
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
                                runScores[levelCode] += gameVars[7] * 100;
                                resultLines = new String[4];
                                resultLines[0] = new StringBuffer().append(strings[115]).append("  ").append(gameVars[7]).append(" X 100")
                                        .toString();
                                resultLines[1] = "------------------";
                                resultLines[2] = new StringBuffer().append(strings[156]).append(":  ").append(gameVars[7] * 100).toString();
                                resultLines[3] = new StringBuffer().append(strings[158]).append(":  ").append(runScores[levelCode]).toString();
                            }
                            endRound(true);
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
                    setFixedPosition(gameVars[14] + gameVars[8], gameVars[15] + gameVars[9]);
                }
                // Copied after all updates, so the next tick sees this tick's final position.
                gameVars[10] = gameVars[12];
                gameVars[11] = gameVars[13];
                if (gameVars[29] != 0) {
                    // Any nonzero value alternates sign every update, for example 3, -3, 3.
                    gameVars[29] = -gameVars[29];
                }
            }
            update();
        }
        if (state == 2) {
            if (gameState != 17 || forceRedraw) {
                setClip(screenGraphics, 0, 0, 128, 156);
                drawBackground(bufferGraphics, gameVars[4], 128);
                drawSprites(bufferGraphics, gameVars[4], false);
                drawEffects(bufferGraphics);
                // When sprites[10] attribute 4 is 127 or 128, the companion is drawn first so it
                // sits behind the player.
                if (sprites[10].getSequence(4) != 128 && sprites[10].getSequence(4) != 127) {
                    sprites[9].paintFrame(bufferGraphics, 0, gameVars[12] - gameVars[4] + runnerPlayerOffsetX, gameVars[13] + gameVars[30], 0, 0, 0);
                    sprites[9].advanceFrame(0, animFrozen);
                    drawPlayerOverlay();
                } else {
                    drawPlayerOverlay();
                    sprites[9].paintFrame(bufferGraphics, 0, gameVars[12] - gameVars[4] + runnerPlayerOffsetX, gameVars[13] + gameVars[30], 0, 0, 0);
                    sprites[9].advanceFrame(0, animFrozen);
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
                        sprites[10].advanceFrame(6 + i, animFrozen);
                    }
                }
                drawRotatedView(screenGraphics);
                if (gameVars[6] == 9 && gameVars[22] == 0) {
                    screenGraphics.setColor(0);
                    if (gameVars[1] != 2 && gameVars[1] != 0) {
                        screenGraphics.fillRect(57, 0, 15, 160);
                        if (gameVars[1] == 3) {
                            // The drawRegion transforms follow the MIDP Sprite constants: 5
                            // rotates 90, 6 rotates 270 and 3 rotates 180 degrees. A rotated 80x15
                            // label fits the 15-pixel column.
                            screenGraphics.drawRegion(runnerLabelImage, 0, 0, 80, 15, 5, 57, 40, 0);
                        } else {
                            screenGraphics.drawRegion(runnerLabelImage, 0, 0, 80, 15, 6, 57, 40, 0);
                        }
                    } else {
                        screenGraphics.fillRect(0, 73, 128, 15);
                        if (gameVars[1] == 2) {
                            screenGraphics.drawRegion(runnerLabelImage, 0, 0, 80, 15, 3, 24, 73, 0);
                        } else {
                            screenGraphics.drawRegion(runnerLabelImage, 0, 0, 80, 15, 0, 24, 73, 0);
                        }
                    }
                }
                drawStatusBar(screenGraphics, 3, gameVars[7], "", 12);
                // The playfield was clipped to 156 rows. Restoring the full 160 lets the health
                // bar and HUD draw below it.
                addClip(screenGraphics, 0, 0, 128, 160);
                drawRunProgress(screenGraphics);
                if (gameVars[6] == 9 && gameVars[22] == 1) {
                    sprites[11].paintFrame(screenGraphics, 3, 0, 0, 0, 0, 0);
                    sprites[11].advanceFrame(3, animFrozen);
                }
                drawMiniGame(screenGraphics);
            }
            drawScreen(screenGraphics);
        }
        if (state == 8) {
            // An interrupt confirms while gameVars[7] is above zero, and cancels otherwise.
            if (gameVars[7] > 0) {
                roundWon = true;
            } else {
                roundLost = true;
            }
        }
        if (state == 3) {
            stopMusic();
            // Nulling the buffers lets them be reclaimed and makes state 0 rebuild them.
            gameVars = null;
            bufferGraphics = null;
            bufferImage = null;
            runnerLabelGraphics = null;
            runnerLabelImage = null;
        }
    }

    /** The looping effect of sprites[10] slot 5 at the player, in buffer coordinates. */
    public static final void drawEffects(Graphics g) {
        sprites[10].paintFrame(g, 5, gameVars[12] - gameVars[4] + runnerPlayerOffsetX, gameVars[13] + gameVars[30], 0, 0, 0);
        sprites[10].advanceFrame(5, animFrozen);
    }

    public static final void drawWorld(Graphics g, int mapX, int mapY, int width) {
        drawBackground(g, mapX, width);
        drawSprites(g, mapX, true);
    }

    public static final void drawSprites(Graphics g, int mapX, boolean skipPlayerShadow) {
        // The shadow frame 56 is drawn at a fixed y of 150. It is skipped for the player when
        // gameVars[6] == 3 or the caller passes skipPlayerShadow.
        if (gameVars[6] != 3 && !skipPlayerShadow) {
            sprites[9].drawSpriteFrame(g, 56, gameVars[12] - mapX, 150 + gameVars[30], 0, 0, 0);
        }
        for (int i = 0; i < 50; i++) {
            if ((gameVars[68 + i + 0] == 1 || gameVars[68 + i + 0] == 2 || gameVars[68 + i + 0] == 4)
                    && (gameVars[68 + i + 50] == 3 || gameVars[68 + i + 50] == 4)) {
                sprites[9].drawSpriteFrame(g, 56, gameVars[68 + i + 200] - mapX, 150 + gameVars[30], 0, 0, 0);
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
                sprites[10].advanceFrame(6 + i, animFrozen);
                if (gameVars[68 + i + 50] == 13) {
                    sprites[31].drawWrappedText(g, new StringBuffer().append(strings[148]).append(" 5").toString(),
                            gameVars[68 + i + 200] - mapX, gameVars[68 + i + 250] - 5 + gameVars[30], 128, -1, -1, 17, 0, true);
                } else if (gameVars[68 + i + 50] == 14) {
                    sprites[31].drawWrappedText(g, new StringBuffer().append(strings[148]).append(" 5").toString(),
                            gameVars[68 + i + 200] - mapX, gameVars[68 + i + 250] - 16 + gameVars[30], 128, -1, -1, 17, 0, true);
                }
            }
        }
    }

    public static final void drawRunProgress(Graphics g) {
        sprites[32].drawSpriteFrame(g, 20, 0, 0, 0, 0, 0);
        // The marker's x scales gameVars[4] - gameVars[36] against gameVars[37] over 86 pixels:
        // (500 - 70) * 86 / 1000 = 36. A non-positive gameVars[37] pins the marker at 0 and avoids
        // division by zero.
        int h = gameVars[37] > 0 ? ((gameVars[4] - gameVars[36]) * 86) / gameVars[37] : 0;
        sprites[32].drawSpriteFrame(g, 8, h, 0, 0, 0, 0);
    }

    public static final void initLevelVars() {
        // Each level owns an 11-byte record in mapData[2] at 11 * stageIndex, and bytes 3..8 are
        // read here. The tilt starts at byte 3 minus 100, so 130 gives 30, stored in 8.8 as 7680.
        int value = GameCanvas.mapData[2][3 + 11 * GameCanvas.stageIndex] & 255;
        GameCanvas.gameVars[39] = value - 100 << 8;
        // Byte 8 scales the push (byte 6), the drift (byte 4) and the velocity limit (byte 7).
        int factor = GameCanvas.mapData[2][8 + 11 * GameCanvas.stageIndex] & 255;
        GameCanvas.gameVars[41] = GameCanvas.mapData[2][4 + 11 * GameCanvas.stageIndex] & 255;
        GameCanvas.gameVars[41] *= factor;
        // gameVars[42] is the dead zone in whole tilt units. tiltFrame and tiltArmFrame divide by
        // 100 minus it, so this byte must not be 100.
        GameCanvas.gameVars[42] = GameCanvas.mapData[2][5 + 11 * GameCanvas.stageIndex] & 255;
        GameCanvas.gameVars[43] = GameCanvas.mapData[2][6 + 11 * GameCanvas.stageIndex] & 255;
        GameCanvas.gameVars[43] *= factor;
        GameCanvas.gameVars[40] = 0;
        // 13 frames per side, so tiltFrame yields 0..12 before its base offset.
        GameCanvas.gameVars[47] = 13;
        GameCanvas.gameVars[49] = (GameCanvas.mapData[2][7 + 11 * GameCanvas.stageIndex] & 255) * factor;
        GameCanvas.gameVars[49] = GameCanvas.gameVars[49] << 8;
        GameCanvas.gameVars[38] = GameCanvas.tiltFrame(GameCanvas.gameVars[39] >> 8);
        GameCanvas.sprites[10].playSequence(4, GameCanvas.gameVars[38], true);
        // -1 means no direction key has been seen yet.
        GameCanvas.gameVars[48] = -1;
        if (GameCanvas.gameVars[50] == 1) {
            GameCanvas.gameVars[51] = GameCanvas.tiltArmFrame(GameCanvas.gameVars[39] >> 8);
            GameCanvas.sprites[10].playSequence(1, GameCanvas.gameVars[51], true);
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
        GameCanvas.gameVars[25] = GameCanvas.animationData[9 + GameCanvas.stageIndex][0].length - 4;
        int position = 2500;
        // Entry fields live in gameVars[68 + slot + k] for k = 0, 50, 200, 250 and 400. Slots step
        // by one inside each 50-wide field, so at most 48 entries fit before one field runs into
        // the next.
        for (index = 0; index < GameCanvas.gameVars[25]; ++index) {
            // Positions accumulate from 2500, and a spacing byte b adds (10b + 1) * 128 / 240. For
            // example, b = 12 adds 121 * 128 / 240 = 64. The bytes are signed, so b = -1 moves
            // back by 4.
            position += (10 * GameCanvas.animationData[9 + GameCanvas.stageIndex][1][index + 4] + 1) * 128 / 240;
            // In mode 1, types 13 and 14 start in state 3 and are counted in gameVars[24], which
            // is not reset here.
            if (GameCanvas.gameMode == 1 && (GameCanvas.animationData[9 + GameCanvas.stageIndex][0][index + 4] == 13 || GameCanvas.animationData[9 + GameCanvas.stageIndex][0][index + 4] == 14)) {
                GameCanvas.gameVars[68 + index + 2 + 0] = 3;
                ++GameCanvas.gameVars[24];
            } else {
                GameCanvas.gameVars[68 + index + 2 + 0] = 0;
            }
            GameCanvas.gameVars[68 + index + 2 + 50] = GameCanvas.animationData[9 + GameCanvas.stageIndex][0][index + 4];
            GameCanvas.gameVars[68 + index + 2 + 200] = position;
            GameCanvas.gameVars[68 + index + 2 + 250] = 150 - GameCanvas.animationData[9 + GameCanvas.stageIndex][2][index + 4];
            GameCanvas.gameVars[68 + index + 2 + 400] = GameCanvas.animationData[9 + GameCanvas.stageIndex][3][index + 4];
            GameCanvas.setEntryFrame(GameCanvas.gameVars[68 + index + 2 + 50], index + 2);
        }
        GameCanvas.gameVars[37] = -position;
        GameCanvas.gameVars[8] = 0;
        GameCanvas.gameVars[16] = 23;
        GameCanvas.setPixelPosition(23, 150);
        GameCanvas.gameVars[6] = 5;
        GameCanvas.setPlayerAnim(0, true);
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
                GameCanvas.sprites[10].playSequence(6 + layer, 0, true);
                return;
            }
            case 5: {
                GameCanvas.sprites[10].playSequence(6 + layer, 30, true);
                return;
            }
            case 6: {
                GameCanvas.sprites[10].playSequence(6 + layer, 31, true);
                return;
            }
            case 20: 
            case 21: 
            case 22: 
            case 23: 
            case 30: 
            case 31: {
                GameCanvas.sprites[10].playSequence(6 + layer, 45, true);
                return;
            }
            case 10: {
                GameCanvas.sprites[10].playSequence(6 + layer, 38, true);
                return;
            }
            case 9: {
                GameCanvas.sprites[10].playSequence(6 + layer, 34, true);
                return;
            }
            case 13: {
                GameCanvas.sprites[10].playSequence(6 + layer, 32, true);
                return;
            }
            case 14: {
                GameCanvas.sprites[10].playSequence(6 + layer, 33, true);
                return;
            }
            case 15: {
                GameCanvas.sprites[10].playSequence(6 + layer, 40, true);
                return;
            }
            case 16: {
                GameCanvas.sprites[10].playSequence(6 + layer, 42, true);
                return;
            }
            case 17: {
                GameCanvas.sprites[10].playSequence(6 + layer, 43, true);
                return;
            }
            case 7: {
                GameCanvas.sprites[10].playSequence(6 + layer, 26, true);
                return;
            }
            case 18: {
                GameCanvas.sprites[10].playSequence(6 + layer, 151, false);
                return;
            }
        }
    }

    public static final void runnerUpdateTilt() {
        // moveRate is runnerTiltRate here, so runnerTiltRate must be 1..1000 for the divisions in
        // updatePhysics.
        GameCanvas.updatePhysics(1, GameCanvas.runnerTiltRate);
    }

    /* Tilt in gameVars[39] is 8.8 fixed point, limited to -100..100. */
    public static final void updatePhysics(int accelRate, int moveRate) {
        int frameTime = GameCanvas.averageFrameTime / 1;
        // Frame 15 on sprites[9] layer 0 freezes both key input and integration.
        if (GameCanvas.sprites[9].getSequence(0) == 15) {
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
            GameCanvas.sprites[10].playSequence(4, GameCanvas.gameVars[38], true);
        }
        if (GameCanvas.gameVars[50] == 1 && (frame = GameCanvas.tiltArmFrame(GameCanvas.gameVars[39] >> 8)) != GameCanvas.gameVars[51]) {
            GameCanvas.gameVars[51] = frame;
            GameCanvas.sprites[10].playSequence(1, GameCanvas.gameVars[51], true);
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
     * has two bits set, so either bit counts. Fire reads new presses (newPresses) in both tables,
     * the other checks held keys. It works only with runnerJumpEnabled set or in stage 1.
     */
    public static final boolean isFirePressed() {
        if (GameCanvas.runnerJumpEnabled || GameCanvas.runnerMashStage == 1) {
            if (GameCanvas.gameVars[2] == 0) {
                switch (GameCanvas.gameVars[1]) {
                    case 0: {
                        if ((GameCanvas.newPresses & 16388) != 0) return true;
                        break;
                    }
                    case 1: {
                        if ((GameCanvas.newPresses & 32784) != 0) return true;
                        break;
                    }
                    case 2: {
                        if ((GameCanvas.newPresses & 131328) != 0) return true;
                        break;
                    }
                    case 3: {
                        if ((GameCanvas.newPresses & 65600) != 0) return true;
                        break;
                    }
                }
            } else {
                switch (GameCanvas.gameVars[1]) {
                    case 0: {
                        if ((GameCanvas.newPresses & 16388) != 0) return true;
                        break;
                    }
                    case 1: {
                        if ((GameCanvas.newPresses & 32784) != 0) return true;
                        break;
                    }
                    case 2: {
                        if ((GameCanvas.newPresses & 131328) != 0) return true;
                        break;
                    }
                    case 3: {
                        if ((GameCanvas.newPresses & 65600) != 0) return true;
                        break;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Always false unless soundOn is set.
     */
    public static final boolean isAltPressed() {
        if (!GameCanvas.soundOn) {
            return false;
        }
        if (GameCanvas.gameVars[2] == 0) {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.heldKeys & 131328) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.heldKeys & 65600) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.heldKeys & 16388) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.heldKeys & 32784) != 0) return true;
                    break;
                }
            }
        } else {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.heldKeys & 131328) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.heldKeys & 65600) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.heldKeys & 16388) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.heldKeys & 32784) != 0) return true;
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
                    if ((GameCanvas.heldKeys & 32784) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.heldKeys & 131328) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.heldKeys & 65600) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.heldKeys & 16388) != 0) return true;
                    break;
                }
            }
        } else {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.heldKeys & 65600) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.heldKeys & 16388) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.heldKeys & 32784) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.heldKeys & 131328) != 0) return true;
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
                    if ((GameCanvas.heldKeys & 65600) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.heldKeys & 16388) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.heldKeys & 32784) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.heldKeys & 131328) != 0) return true;
                    break;
                }
            }
        } else {
            switch (GameCanvas.gameVars[1]) {
                case 0: {
                    if ((GameCanvas.heldKeys & 32784) != 0) return true;
                    break;
                }
                case 1: {
                    if ((GameCanvas.heldKeys & 131328) != 0) return true;
                    break;
                }
                case 2: {
                    if ((GameCanvas.heldKeys & 65600) != 0) return true;
                    break;
                }
                case 3: {
                    if ((GameCanvas.heldKeys & 16388) != 0) return true;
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
            GameCanvas.sprites[10].playSequence(7, 130, false);
            GameCanvas.gameVars[52] = GameCanvas.gameVars[12] + 18;
            GameCanvas.gameVars[57] = -10;
            GameCanvas.gameVars[53] = GameCanvas.gameVars[13] + GameCanvas.gameVars[30] - 30;
            return;
        }
        if (GameCanvas.gameVars[54] == -1 && GameCanvas.gameVars[55] == -1) {
            GameCanvas.sprites[10].playSequence(2, 130, false);
            GameCanvas.gameVars[54] = GameCanvas.gameVars[12] + 18;
            GameCanvas.gameVars[58] = 10;
            GameCanvas.gameVars[55] = GameCanvas.gameVars[13] + GameCanvas.gameVars[30] - 30;
            return;
        }
        GameCanvas.sprites[10].playSequence(7, 130, false);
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
            if (GameCanvas.gameVars[53] >= 150 && GameCanvas.sprites[10].getSequence(7) == 130) {
                GameCanvas.gameVars[53] = 150;
                GameCanvas.sprites[10].playSequence(7, 129, false);
            }
            if (GameCanvas.sprites[10].getSequence(7) == 129 && GameCanvas.sprites[10].isLastFrame(7)) {
                GameCanvas.gameVars[52] = -1;
                GameCanvas.gameVars[53] = -1;
            }
        }
        if (GameCanvas.gameVars[54] != -1) {
            if (GameCanvas.gameVars[55] < 150) {
                GameCanvas.gameVars[55] = GameCanvas.gameVars[55] + 20;
                GameCanvas.gameVars[54] = GameCanvas.gameVars[54] + GameCanvas.gameVars[58];
            }
            if (GameCanvas.gameVars[55] >= 150 && GameCanvas.sprites[10].getSequence(2) == 130) {
                GameCanvas.gameVars[55] = 150;
                GameCanvas.sprites[10].playSequence(2, 129, false);
            }
            if (GameCanvas.sprites[10].getSequence(2) == 129 && GameCanvas.sprites[10].isLastFrame(2)) {
                GameCanvas.gameVars[54] = -1;
                GameCanvas.gameVars[55] = -1;
            }
        }
    }

    /**
     * runnerMashPower stays 0..100 in updateMashGame, so the red bar is 0..47 pixels wide; 50 gives 23.
     * The clip returns to the full 128x160 screen before the sprite layers draw.
     */
    public static final void drawPowerBar(Graphics graphics) {
        GameCanvas.setClip(graphics, 26, 74, 47, 7);
        int width = 47 * GameCanvas.runnerMashPower / 100;
        graphics.setColor(16711680);
        graphics.fillRect(27, 75, width, 7);
        GameCanvas.setClip(graphics, 0, 0, 128, 160);
        GameCanvas.sprites[36].drawSpriteFrame(graphics, 6, 0, 0, 0, 0, 0);
        GameCanvas.sprites[36].paintFrame(graphics, 60, 0, 0, 0, 0, 0);
        GameCanvas.sprites[36].advanceFrame(60, GameCanvas.animFrozen);
    }

    public static final void drawMiniGame(Graphics graphics) {
        switch (GameCanvas.runnerMashStage) {
            case 1: 
            case 3: 
            case 5: {
                GameCanvas.sprites[10].paintFrame(graphics, 50, GameCanvas.runnerMashX, GameCanvas.runnerMashY, 0, 0, 0);
                GameCanvas.sprites[10].advanceFrame(50, GameCanvas.animFrozen);
                GameCanvas.drawPowerBar(graphics);
                break;
            }
        }
    }

    public static final boolean isMashFailed() {
        // During stage 1, runnerMashX is 11, so this means runnerPlayerOffsetX below 21.
        if (GameCanvas.runnerPlayerOffsetX < GameCanvas.runnerMashX + 10) {
            return true;
        }
        return false;
    }

    /**
     * Stage kept in runnerMashStage: 0 waits for sprites[9] layer 0, and 2 slides runnerPlayerOffsetX up to 64.
     * Stage 1 runs until runnerMashY reaches 140 (to 5) or runnerPlayerOffsetX falls below runnerMashX + 10 (to 3).
     * Stages 3 → 4 → 6 and 5 → 6 wait for animations, and 6 eases values down.
     */
    public static final void updateMashGame() {
        switch (GameCanvas.runnerMashStage) {
            case 0: {
                if (!GameCanvas.sprites[9].isLastFrame(0)) break;
                GameCanvas.runnerMashStage = 2;
                break;
            }
            case 4: {
                if (!GameCanvas.sprites[9].isLastFrame(0)) break;
                GameCanvas.sprites[9].playSequence(0, 0, true);
                GameCanvas.gameVars[6] = GameCanvas.gameVars[67];
                GameCanvas.runnerMashStage = 6;
                GameCanvas.gameVars[7] = GameCanvas.gameVars[7] - 1 > 0 ? GameCanvas.gameVars[7] - 1 : 0;
                // Byte 1 of the level record is scaled by 128/240, so 120 gives 30720 * 128 / 240
                // = 16384 (64.0).
                GameCanvas.gameVars[26] = ((GameCanvas.mapData[2][1 + 11 * GameCanvas.stageIndex] & 255) << 8) * 128 / 240;
                GameCanvas.gameVars[27] = (GameCanvas.mapData[2][2 + 11 * GameCanvas.stageIndex] & 255) << 8;
                break;
            }
            case 2: {
                GameCanvas.runnerPlayerOffsetX += 3;
                if (GameCanvas.runnerPlayerOffsetX < 64) break;
                GameCanvas.runnerMashStage = 1;
                GameCanvas.runnerMashX = 11;
                GameCanvas.runnerMashY = 90;
                GameCanvas.runnerMashSpeed = GameCanvas.toFixed(0);
                GameCanvas.runnerMashAccel = GameCanvas.fixedDiv(GameCanvas.toFixed(-1), GameCanvas.toFixed(10));
                GameCanvas.sprites[10].playSequence(50, 148, true);
                break;
            }
            case 3: {
                if (!GameCanvas.sprites[10].isLastFrame(50)) break;
                GameCanvas.runnerMashStage = 4;
                GameCanvas.sprites[9].playSequence(0, 25, false);
                // gameVars[6] is saved here while it is set to 17, and restored in stage 4.
                GameCanvas.gameVars[67] = GameCanvas.gameVars[6];
                GameCanvas.gameVars[6] = 17;
                break;
            }
            case 1: {
                int step = 512;
                // gameVars[26] and [27] rise toward runnerMaxSpeedX and runnerMaxSpeedY by at most 512
                // (2.0 in 8.8) per tick, but drop at once if the target is lower.
                GameCanvas.gameVars[26] = GameCanvas.runnerMaxSpeedX < GameCanvas.gameVars[26] + step ? GameCanvas.runnerMaxSpeedX : GameCanvas.gameVars[26] + step;
                GameCanvas.gameVars[27] = GameCanvas.runnerMaxSpeedY < GameCanvas.gameVars[27] + step ? GameCanvas.runnerMaxSpeedY : GameCanvas.gameVars[27] + step;
                GameCanvas.runnerMashSpeed += GameCanvas.runnerMashAccel;
                // runnerMashSpeed is taken from runnerMashY as 8.8, moving it by runnerMashSpeed / 256 each tick while
                // runnerMashAccel accumulates into runnerMashSpeed.
                GameCanvas.runnerMashY = (GameCanvas.runnerMashY << 8) - GameCanvas.runnerMashSpeed >> 8;
                if (GameCanvas.runnerMashY >= 140) {
                    GameCanvas.runnerMashStage = 5;
                    GameCanvas.sprites[10].playSequence(50, 149, false);
                }
                // Checked after the runnerMashY test, so reaching both in one tick ends in stage 3.
                if (GameCanvas.isMashFailed()) {
                    GameCanvas.sprites[10].playSequence(50, 149, false);
                    GameCanvas.runnerMashStage = 3;
                    break;
                }
                // A held key adds 5 to runnerMashPower and raises runnerPlayerOffsetX by 3; otherwise both
                // fall by 3.
                if ((GameCanvas.newPresses & 262176) != 0 || (GameCanvas.newPresses & 262144) != 0) {
                    GameCanvas.runnerMashPower = 100 < GameCanvas.runnerMashPower + 5 ? 100 : GameCanvas.runnerMashPower + 5;
                    GameCanvas.runnerPlayerOffsetX = 64 < GameCanvas.runnerPlayerOffsetX + 3 ? 64 : GameCanvas.runnerPlayerOffsetX + 3;
                    break;
                }
                GameCanvas.runnerMashPower = 0 > GameCanvas.runnerMashPower - 3 ? 0 : GameCanvas.runnerMashPower - 3;
                GameCanvas.runnerPlayerOffsetX = 0 > GameCanvas.runnerPlayerOffsetX - 3 ? 0 : GameCanvas.runnerPlayerOffsetX - 3;
                break;
            }
            case 5: {
                if (!GameCanvas.sprites[10].isLastFrame(50)) break;
                GameCanvas.runnerMashStage = 6;
                break;
            }
            case 6: {
                GameCanvas.runnerPlayerOffsetX = 0 > GameCanvas.runnerPlayerOffsetX - 4 ? 0 : GameCanvas.runnerPlayerOffsetX - 4;
                int step = 512;
                // In stage 6 they fall by at most 512 per tick and never below runnerBaseSpeedX.
                GameCanvas.gameVars[26] = GameCanvas.runnerBaseSpeedX > GameCanvas.gameVars[26] - step ? GameCanvas.runnerBaseSpeedX : GameCanvas.gameVars[26] - step;
                GameCanvas.gameVars[27] = GameCanvas.runnerBaseSpeedX > GameCanvas.gameVars[27] - step ? GameCanvas.runnerBaseSpeedX : GameCanvas.gameVars[27] - step;
            }
        }
    }

  /**
   * Runs one object's per-frame reaction, chosen by its type at gameVars[68 + index + 50], then
   * moves it. Offsets +100 and +150 are per-frame deltas added to x (+200) and y (+250), and this
   * move runs for every type, including types with no case. State +0 is set to 2, 3 or 4 on
   * contact. The index also picks sprite slot 6 + index in sprites[10].
   */
  public static final void handleObject(int index) {
    int objType = gameVars[68 + index + 50];
    switch (objType) {
      case 0:
        GameCanvas.runnerJumpEnabled = true;
        // States 4 and 17 are excluded so that a hit already in progress is not repeated every
        // frame.
        if (GameCanvas.collidesWith(index) && gameVars[6] != 4 && gameVars[6] != 17) {
          playMusic(-1, -2);
          gameVars[68 + index] = 2;
          gameVars[9] = 0;
          // In state 15 this hit costs one extra from gameVars[7], on top of the decrement that
          // state 4 makes once its animation ends on the ground.
          if (gameVars[6] == 15) {
            gameVars[7]--;
          }
          gameVars[6] = 4;
          GameCanvas.sprites[9].playSequence(0, 3, false);
          dropItem();
          if (objType == 0) {
            GameCanvas.sprites[10].playSequence(6 + index, 1, false);
          }
          playMusic(-1, -2);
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
          GameCanvas.sprites[9].playSequence(0, 10, false);
          if (gameVars[7] < 3) {
            gameVars[7]++;
          }
          playMusic(2, -2);
        }
        break;
      case 7:
        GameCanvas.runnerJumpEnabled = true;
        // Reacts only while the object shows animation 26. Its frame x plus width plus +200 is the
        // right edge used below.
        if (GameCanvas.sprites[10].getSequence(6 + index) == 26) {
          int frame = GameCanvas.sprites[10].getCurrentFrame(6 + index);
          if (gameVars[6] == 11 && gameVars[19] == index) {
            // Riding this object (state 11) ends once the player's x, shifted by runnerPlayerOffsetX, passes
            // the right edge, and the player then falls in state 2.
            if (gameVars[12] + GameCanvas.runnerPlayerOffsetX > GameCanvas.sprites[10].frameBounds[frame * 4 + 2] + GameCanvas.sprites[10].frameBounds[frame * 4 + 0] + gameVars[68 + index + 200]) {
              gameVars[6] = 2;
              gameVars[9] = 0;
              GameCanvas.sprites[9].playSequence(0, 1, false);
              gameVars[19] = -1;
            }
          } else if (((gameVars[11] < 115 && gameVars[13] >= 115) || (gameVars[11] > 115 && gameVars[13] <= 115)) && gameVars[12] + GameCanvas.runnerPlayerOffsetX >= GameCanvas.sprites[10].frameBounds[frame * 4 + 0] + gameVars[68 + index + 200] && gameVars[12] + GameCanvas.runnerPlayerOffsetX <= GameCanvas.sprites[10].frameBounds[frame * 4 + 2] + GameCanvas.sprites[10].frameBounds[frame * 4 + 0] + gameVars[68 + index + 200] && gameVars[6] != 11) {
            gameVars[19] = index;
            gameVars[9] = 0;
            gameVars[6] = 11;
            setPixelPosition(gameVars[12], 115);
            setPlayerAnim(0, true);
          }
          // Reaching ground level (y 150) inside the span, outside states 2, 11, 13 and 14, costs
          // one from gameVars[7] and snaps x to the object's left edge.
          if (gameVars[6] != 11 && gameVars[6] != 13 && gameVars[6] != 14 && gameVars[13] >= 115 && gameVars[12] + GameCanvas.runnerPlayerOffsetX >= GameCanvas.sprites[10].frameBounds[frame * 4 + 0] + gameVars[68 + index + 200] && gameVars[12] + GameCanvas.runnerPlayerOffsetX <= GameCanvas.sprites[10].frameBounds[frame * 4 + 2] + GameCanvas.sprites[10].frameBounds[frame * 4 + 0] + gameVars[68 + index + 200] && gameVars[6] != 2) {
            gameVars[64] = 1;
            gameVars[9] = 0;
            gameVars[13] = 150;
            gameVars[12] = GameCanvas.sprites[10].frameBounds[frame * 4 + 0] + gameVars[68 + index + 200];
            gameVars[19] = index;
            dropItem();
            gameVars[7]--;
            playMusic(-1, -2);
            // If any remain, state 14 lifts the player back toward y 115 (see updatePlayer).
            if (gameVars[7] > 0) {
              gameVars[6] = 14;
              GameCanvas.sprites[9].playSequence(0, 11, false);
              gameVars[61] = 20;
              gameVars[62] = -35;
            }
          }
        }
        break;
      case 9:
        GameCanvas.runnerJumpEnabled = true;
        if (collidesWith(index)) {
          playMusic(-1, -2);
          GameCanvas.sprites[10].playSequence(6 + index, 35, false);
          // gameVars[64] is -1 only after the ground snap in updatePlayer and 1 after the fall in
          // case 7, so this hit applies only in the former case.
          if (gameVars[64] == -1) {
            // 4736 is a downward speed of 18.5 pixels per frame in 8.8 fixed point.
            gameVars[9] = 4736;
            gameVars[19] = index;
            gameVars[6] = 4;
            dropItem();
            gameVars[68 + index] = 2;
            GameCanvas.sprites[9].playSequence(0, 3, false);
          }
        }
        break;
      case 10:
        GameCanvas.runnerJumpEnabled = true;
        if (collidesWith(index)) {
          GameCanvas.sprites[10].playSequence(6 + index, 39, false);
          gameVars[6] = 2;
          // -6144 launches the player upward at 24 pixels per frame. The object is not removed, so
          // it can bounce the player again on a later contact.
          gameVars[9] = -6144;
          GameCanvas.sprites[9].playSequence(0, 1, false);
          playMusic(14, -2);
        }
        break;
      case 15:
        GameCanvas.soundOn = true;
        if (isPastObject(index) && GameCanvas.sprites[10].getSequence(6 + index) != 41) {
          GameCanvas.sprites[10].playSequence(6 + index, 41, false);
        }
        // Unlike collidesWith, this test ignores runnerPlayerOffsetX, and it never fires during the duck
        // animation 15.
        if (touchesObject(index) && gameVars[6] != 4 && gameVars[6] != 17) {
          gameVars[68 + index] = 2;
          gameVars[9] = 0;
          dropItem();
          gameVars[6] = 4;
          GameCanvas.sprites[9].playSequence(0, 3, false);
          playMusic(-1, -2);
        }
        break;
      case 17:
        if (collidesWith(index)) {
          gameVars[68 + index] = 2;
          // Besides the bounce, this clears runnerMashStage and runnerMashPower.
          GameCanvas.runnerMashStage = 0;
          GameCanvas.runnerMashPower = 0;
          gameVars[6] = 2;
          gameVars[9] = -6144;
          GameCanvas.sprites[9].playSequence(0, 1, false);
          GameCanvas.sprites[10].playSequence(6 + index, 44, false);
          playMusic(14, -2);
        }
        break;
      case 18:
        if (collidesWith(index)) {
          GameCanvas.sprites[10].playSequence(6 + index, 151, false);
          gameVars[23] = 1;
          if (GameCanvas.gameMode == 3) {
            // In mode 3, each remaining unit of gameVars[7] adds 100: with 3 left, 300 is added
            // and shown.
            GameCanvas.runScores[GameCanvas.levelCode] += gameVars[7] * 100;
            (GameCanvas.resultLines = new String[4])[0] = GameCanvas.strings[115] + "  " + gameVars[7] + " X 100";
            GameCanvas.resultLines[1] = "------------------";
            GameCanvas.resultLines[2] = GameCanvas.strings[156] + ":  " + gameVars[7] * 100;
            GameCanvas.resultLines[3] = GameCanvas.strings[158] + ":  " + GameCanvas.runScores[GameCanvas.levelCode];
          }
          GameCanvas.endRound(true);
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
   * A four-step sequence kept in volume: entering the ±128 window, reaching zone 1, reaching
   * zone 2, then leaving the window. Each full pass adds one to runnerTricksDone. isNearObject runs
   * before the state 4 check, so menuIndex is refreshed even when the step is skipped.
   */
  public static final void updateTrick(int actorIndex) {
    final boolean near = isNearObject(actorIndex);
    if (gameVars[6] == 4) {
      return;
    }
    switch (GameCanvas.volume) {
      case 0: {
        if (near) {
          GameCanvas.runnerTiltRate = 3;
          gameVars[68 + actorIndex] = 2;
          GameCanvas.sprites[9].playSequence(0, 16, true);
          GameCanvas.volume = 1;
          if (GameCanvas.runnerMashStage == 6) {
            updatePhysics(gameVars[63], GameCanvas.runnerTiltRate);
          }
        }
        break;
      }
      case 1: {
        if (GameCanvas.menuIndex == 1) {
          GameCanvas.sprites[9].playSequence(0, 17, true);
          GameCanvas.volume = 2;
        }
        break;
      }
      case 2: {
        if (GameCanvas.menuIndex == 2) {
          GameCanvas.sprites[9].playSequence(0, 18, true);
          GameCanvas.volume = 3;
        }
        break;
      }
      case 3: {
        if (!near) {
          GameCanvas.runnerTiltRate = 1;
          GameCanvas.volume = 0;
          GameCanvas.sprites[9].playSequence(0, 0, true);
          ++GameCanvas.runnerTricksDone;
        }
        break;
      }
    }
  }

  /**
   * State logic runs only in gameState 8 or 9. updateDroppedItems, the fixed-point move, gravity and the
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
          if (gameVars[62] >= 150 && GameCanvas.sprites[10].getSequence(4) != 128 && GameCanvas.sprites[10].getSequence(4) != 127) {
            gameVars[62] = 150;
            // The 8.8 tilt gameVars[39] is taken to whole units and compared against the dead
            // zone ±gameVars[42].
            final int tiltUnits = gameVars[39] >> 8;
            if (tiltUnits < -gameVars[42]) {
              gameVars[38] -= 114;
              GameCanvas.sprites[10].playSequence(4, 128, false);
            }
            else if (tiltUnits > gameVars[42]) {
              gameVars[38] -= 101;
              GameCanvas.sprites[10].playSequence(4, 127, false);
              playMusic(-1, -2);
            }
            else {
              gameVars[38] = 0;
              GameCanvas.sprites[10].playSequence(4, 127, false);
              playMusic(-1, -2);
            }
          }
          if (GameCanvas.sprites[9].getSequence(0) == 4 && GameCanvas.sprites[9].isLastFrame(0)) {
            GameCanvas.sprites[9].playSequence(0, 5, false);
          }
          // The round ends only after the slot 4 animation finishes. In mode 3 the level's best
          // score is cleared before the transition.
          if ((GameCanvas.sprites[10].getSequence(4) == 127 || GameCanvas.sprites[10].getSequence(4) == 128) && GameCanvas.sprites[10].isLastFrame(4)) {
            GameCanvas.sprites[9].playSequence(0, 6, true);
            gameVars[23] = 1;
            if (GameCanvas.gameMode == 3) {
              GameCanvas.runScores[GameCanvas.levelCode] = 0;
            }
            GameCanvas.endRound(false);
            break;
          }
          break;
        }
        case 1: {
          gameVars[56] = 0;
          if (GameCanvas.sprites[9].getSequence(0) == 10 && GameCanvas.sprites[9].isLastFrame(0)) {
            setPlayerAnim(0, true);
          }
          if (GameCanvas.sprites[9].getSequence(0) == 15 && GameCanvas.sprites[9].isLastFrame(0)) {
            setPlayerAnim(0, true);
          }
          // While volume is non-zero, animations are offset by zone: right 22-24, left 19-21,
          // idle 16-18.
          if (GameCanvas.sprites[9].getSequence(0) != 10 && GameCanvas.sprites[9].getSequence(0) != 15) {
            final int anim = GameCanvas.sprites[9].getSequence(0);
            if (GameCanvas.isRightHeld()) {
              if (GameCanvas.volume == 0 && anim != 13) {
                GameCanvas.sprites[9].playSequence(0, 13, true);
              }
              else if (GameCanvas.volume != 0 && anim != 22 + GameCanvas.menuIndex) {
                GameCanvas.sprites[9].playSequence(0, 22 + GameCanvas.menuIndex, true);
              }
            }
            else if (GameCanvas.isLeftHeld()) {
              if (GameCanvas.volume == 0 && anim != 12) {
                GameCanvas.sprites[9].playSequence(0, 12, true);
              }
              else if (GameCanvas.volume != 0 && anim != 19 + GameCanvas.menuIndex) {
                GameCanvas.sprites[9].playSequence(0, 19 + GameCanvas.menuIndex, true);
              }
            }
            else if (GameCanvas.volume == 0 && anim != 0) {
              setPlayerAnim(0, true);
            }
            else if (GameCanvas.volume != 0 && anim != 16 + GameCanvas.menuIndex) {
              setPlayerAnim(16 + GameCanvas.menuIndex, true);
            }
          }
          // Jump height depends on the type of the object at gameVars[20]. Type 7 gives -4736
          // (18.5 px per frame) and the other listed types give -4096 (16 px). Type 3 enters state
          // 7 instead, and any other type ignores the press. The break leaves the state switch, so
          // ducking is not checked in the same frame.
          if (GameCanvas.isFirePressed() && gameVars[6] != 2) {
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
                GameCanvas.sprites[9].playSequence(0, 1, false);
                playMusic(-1, -2);
                break;
              }
              case 3: {
                gameVars[6] = 7;
                break;
              }
            }
            break;
          }
          if (GameCanvas.isAltPressed()) {
            if (GameCanvas.sprites[9].getSequence(0) != 15) {
              GameCanvas.sprites[9].playSequence(0, 15, false);
              // The slot 4 animation reflects gameVars[7]: one for 3, one for 2, and one for
              // anything less.
              if (gameVars[7] == 3) {
                GameCanvas.sprites[10].playSequence(4, 74, true);
              }
              else if (gameVars[7] == 2) {
                GameCanvas.sprites[10].playSequence(4, 100, true);
              }
              else {
                GameCanvas.sprites[10].playSequence(4, 126, true);
              }
            }
            break;
          }
          if (GameCanvas.runnerMashStage == 6) {
            runnerUpdateTilt();
            break;
          }
          break;
        }
        case 2: {
          if (gameVars[9] < 0) {
            gameVars[56] -= 2;
            break;
          }
          if (gameVars[9] > 0) {
            gameVars[56] += 2;
            break;
          }
          break;
        }
        case 3: {
          if (GameCanvas.sprites[9].isLastFrame(0)) {
            gameVars[7]--;
            if (gameVars[7] > 0) {
              gameVars[6] = 1;
              gameVars[8] = gameVars[5];
              // Respawns 18 pixels ahead of where the hit happened.
              setPixelPosition(gameVars[12] + 18, gameVars[13]);
              setPlayerAnim(0, true);
            }
            break;
          }
          break;
        }
        case 11: {
          if (GameCanvas.isFirePressed() && gameVars[6] != 2) {
            gameVars[6] = 2;
            gameVars[9] = -4096;
            GameCanvas.sprites[9].playSequence(0, 1, false);
            gameVars[19] = -1;
            break;
          }
          break;
        }
        case 7: {
          if (GameCanvas.sprites[9].isLastFrame(0)) {
            gameVars[6] = 1;
            setPlayerAnim(0, true);
            break;
          }
          break;
        }
        case 4: {
          // Waits for both the animation end and landing at y 150 before costing one from
          // gameVars[7]. At 0 the death branch below takes over.
          if (GameCanvas.sprites[9].isLastFrame(0) && gameVars[13] == 150) {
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
          final int anim2 = GameCanvas.sprites[9].getSequence(0);
          if (GameCanvas.isRightHeld()) {
            if (anim2 != 9) {
              GameCanvas.sprites[9].playSequence(0, 9, true);
            }
          }
          else if (GameCanvas.isLeftHeld()) {
            if (anim2 != 7) {
              GameCanvas.sprites[9].playSequence(0, 7, true);
            }
          }
          else if (anim2 != 8) {
            GameCanvas.sprites[9].playSequence(0, 8, true);
          }
          updatePhysics(gameVars[63], GameCanvas.runnerTiltRate);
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
          if (GameCanvas.sprites[9].isLastFrame(0) && gameVars[13] == 150) {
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
            if (GameCanvas.isFirePressed() && gameVars[6] != 2) {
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
          if (GameCanvas.sprites[9].isLastFrame(0)) {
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
          if (GameCanvas.sprites[9].isLastFrame(0)) {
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
          if (GameCanvas.sprites[9].isLastFrame(0)) {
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
          if (GameCanvas.sprites[9].isLastFrame(0)) {
            gameVars[9] = 0;
            setPixelPosition(gameVars[12], 115);
            GameCanvas.sprites[9].playSequence(0, 0, false);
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
          GameCanvas.bannerTime = 0;
        }
      }
    }
    GameCanvas.updateDroppedItems();
    // State 16 is entered once, when gameVars[7] runs out. Afterwards the player moves only while
    // animation 4 plays.
    if (gameVars[7] <= 0) {
      if (gameVars[6] != 16) {
        gameVars[6] = 16;
        playMusic(-1, -2);
        GameCanvas.sprites[9].playSequence(0, 4, false);
        gameVars[61] = gameVars[12] + 30;
        gameVars[62] = gameVars[13] + gameVars[30] - 25;
        gameVars[59] = 25;
        gameVars[60] = 10;
      }
      if (GameCanvas.sprites[9].getSequence(0) == 4) {
        setFixedPosition(gameVars[14] + gameVars[8], gameVars[15] + gameVars[9]);
      }
    }
    else {
      setFixedPosition(gameVars[14] + gameVars[8], gameVars[15] + gameVars[9]);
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
        setPixelPosition(gameVars[12], 150);
        if (gameVars[6] == 2) {
          gameVars[6] = 1;
          setPlayerAnim(0, true);
        }
      }
    }
  }

  public static final void setPlayerAnim(final int animId, final boolean looped) {
    GameCanvas.sprites[9].playSequence(0, animId, looped);
  }

  // Sets menuIndex to the zone (0, 1 or 2) of the player relative to the object's right edge.
  public static final boolean isNearObject(final int n) {
    final int frame = GameCanvas.sprites[9].getCurrentFrame(0);
    final int otherFrame = GameCanvas.sprites[10].getCurrentFrame(6 + n);
    final int playerLeft = GameCanvas.sprites[9].frameBounds[frame * 4 + 0] + gameVars[12];
    final int objectRight = GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 2] + GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 0] + gameVars[68 + n + 200];
    // With the right edge at 500, a player left edge of 400 gives zone 0, 480 gives zone 1 and 600
    // gives zone 2. At 372 or less, or 628 or more, the method returns false and leaves menuIndex
    // unchanged.
    if (playerLeft > objectRight - 128 && playerLeft < objectRight + 128) {
      if (playerLeft < objectRight - 64) {
        GameCanvas.menuIndex = 0;
      }
      else if (playerLeft < objectRight + 64) {
        GameCanvas.menuIndex = 1;
      }
      else {
        GameCanvas.menuIndex = 2;
      }
      return true;
    }
    return false;
  }

  /**
   * Tests the player's current frame rect against object n's frame rect. frameBounds holds x, y,
   * width and height per frame, turned here into left, top, right and bottom. The player's x is
   * shifted by runnerPlayerOffsetX, while the object's stored position is used as is. Always false in state 3.
   */
  public static final boolean collidesWith(final int n) {
    if (gameVars[6] == 3) {
      return false;
    }
    final int frame = GameCanvas.sprites[9].getCurrentFrame(0);
    final int otherFrame = GameCanvas.sprites[10].getCurrentFrame(6 + n);
    return rectsOverlap(GameCanvas.sprites[9].frameBounds[frame * 4 + 0] + gameVars[12] + GameCanvas.runnerPlayerOffsetX, GameCanvas.sprites[9].frameBounds[frame * 4 + 1] + gameVars[13], GameCanvas.sprites[9].frameBounds[frame * 4 + 2] + GameCanvas.sprites[9].frameBounds[frame * 4 + 0] + gameVars[12] + GameCanvas.runnerPlayerOffsetX, GameCanvas.sprites[9].frameBounds[frame * 4 + 3] + GameCanvas.sprites[9].frameBounds[frame * 4 + 1] + gameVars[13], GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 0] + gameVars[68 + n + 200], GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 1] + gameVars[68 + n + 250], GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 2] + GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 0] + gameVars[68 + n + 200], GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 3] + GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 1] + gameVars[68 + n + 250]);
  }

  /**
   * True once the player's left edge is within 128 pixels of the object's right edge, or past it.
   */
  public static final boolean isPastObject(final int n) {
    final int frame = GameCanvas.sprites[9].getCurrentFrame(0);
    final int otherFrame = GameCanvas.sprites[10].getCurrentFrame(6 + n);
    return GameCanvas.sprites[9].frameBounds[frame * 4 + 0] + gameVars[12] > GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 2] + GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 0] + gameVars[68 + n + 200] - 128;
  }

  public static final boolean touchesObject(final int n) {
    if (gameVars[6] != 3 && GameCanvas.sprites[9].getSequence(0) != 15) {
      final int frame = GameCanvas.sprites[9].getCurrentFrame(0);
      final int otherFrame = GameCanvas.sprites[10].getCurrentFrame(6 + n);
      return rectsOverlap(GameCanvas.sprites[9].frameBounds[frame * 4 + 0] + gameVars[12], GameCanvas.sprites[9].frameBounds[frame * 4 + 1] + gameVars[13], GameCanvas.sprites[9].frameBounds[frame * 4 + 2] + GameCanvas.sprites[9].frameBounds[frame * 4 + 0] + gameVars[12], GameCanvas.sprites[9].frameBounds[frame * 4 + 3] + GameCanvas.sprites[9].frameBounds[frame * 4 + 1] + gameVars[13], GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 0] + gameVars[68 + n + 200], GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 1] + gameVars[68 + n + 250], GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 2] + GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 0] + gameVars[68 + n + 200], GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 3] + GameCanvas.sprites[10].frameBounds[otherFrame * 4 + 1] + gameVars[68 + n + 250]);
    }
    return false;
  }

  // Position in 8.8 fixed point; the pixel position follows.
  public static final void setFixedPosition(final int fixedX, final int fixedY) {
    gameVars[14] = fixedX;
    gameVars[15] = fixedY;
    // The arithmetic shift floors: 384 >> 8 is 1 and -1 >> 8 is -1.
    gameVars[12] = gameVars[14] >> 8;
    gameVars[13] = gameVars[15] >> 8;
  }

  /**
   * Whole-pixel setter that clears the fractional part: (5, 150) stores 1280 and 38400.
   */
  public static final void setPixelPosition(final int pixelX, final int pixelY) {
    gameVars[12] = pixelX;
    gameVars[13] = pixelY;
    gameVars[14] = gameVars[12] << 8;
    gameVars[15] = gameVars[13] << 8;
  }

  /**
   * Draws the background strip tiled every 769 pixels, scrolled by viewX scaled by gameVars[26] /
   * (gameVars[35] << 8). gameVars[35] must be non-zero, or the division throws.
   */
  public static final void drawBackground(final Graphics graphics, final int viewX, final int viewWidth) {
    int n3 = 0;
    for (int i = 0; i < 2; ++i) {
      final int stripX = viewX * gameVars[26] / (gameVars[35] << 8);
      if (i > 0) {
        // The second tile is drawn only when the first ends inside width viewWidth. With an offset of
        // 1000, the first tile starts at -231 and the second at 538, so the second is needed only
        // when viewWidth reaches 538.
        if (stripX % 769 + viewWidth < 769) {
          continue;
        }
      }
      GameCanvas.sprites[11].drawSpriteFrame(graphics, 1, stripX / 769 * 769 - stripX + i * 769, gameVars[30], 0, 0, 0);
    }
  }

  /**
   * gameVars[1] (0-3) picks the rotation and gameVars[2] picks the mirrored variant. Both
   * 90-degree cases take the 160x128 region at y 32, which the rotation turns into 128x160.
   * gameVars[29] is the x offset in those cases and the y offset otherwise. Anchor 0 draws as
   * top-left.
   */
  public static final void drawRotatedView(final Graphics graphics) {
    if (gameVars[1] == 1) {
      graphics.drawRegion(GameCanvas.bufferImage, 0, 32, 160, 128, (gameVars[2] == 0) ? 6 : 4, gameVars[29], 0, 0);
      return;
    }
    if (gameVars[1] == 2) {
      graphics.drawRegion(GameCanvas.bufferImage, 0, 0, 128, 160, (gameVars[2] == 0) ? 3 : 1, 0, gameVars[29], 0);
      return;
    }
    if (gameVars[1] == 3) {
      graphics.drawRegion(GameCanvas.bufferImage, 0, 32, 160, 128, (gameVars[2] == 0) ? 5 : 7, gameVars[29], 0, 0);
      return;
    }
    graphics.drawRegion(GameCanvas.bufferImage, 0, 0, 128, 160, (gameVars[2] == 0) ? 0 : 2, 0, gameVars[29], 0);
  }

    /**
     * Draws the effects of sprite 10 around the player, placed by the player state (gameVars[6])
     * and the current animation of sprite 9.
     */
    public static final void drawPlayerOverlay()
    {
        if (gameVars[6] == 15)
        {
            int anim;
            if ((anim = sprites[9].getSequence(0)) == 9)
            {
                sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 11 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 32, 0, 0, 0);
                sprites[10].advanceFrame(4, GameCanvas.animFrozen);
            }
            else if (anim == 7)
            {
                sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 22 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 30, 0, 0, 0);
                sprites[10].advanceFrame(4, GameCanvas.animFrozen);
            }
            else if (anim == 8)
            {
                sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 23 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 30, 0, 0, 0);
                sprites[10].advanceFrame(4, GameCanvas.animFrozen);
            }
        }
        else if (gameVars[6] == 2)
        {
            sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 13 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 45 + gameVars[56], 0, 0, 0);
            sprites[10].advanceFrame(4, GameCanvas.animFrozen);
        }
        else if (gameVars[6] == 4)
        {
            sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 30 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 25, 0, 0, 0);
            sprites[10].advanceFrame(4, GameCanvas.animFrozen);
        }
        else if (gameVars[6] == 16)
        {
            sprites[10].paintFrame(bufferGraphics, 4, gameVars[61] - gameVars[4] + GameCanvas.runnerPlayerOffsetX, gameVars[62], 0, 0, 0);
            sprites[10].advanceFrame(4, GameCanvas.animFrozen);
        }
        else if (gameVars[6] == 1)
        {
            int anim;
            // Animation numbers 16, 19 and 22 are shifted by menuIndex before they are matched.
            if ((anim = sprites[9].getSequence(0)) == 13 || anim == 22 + GameCanvas.menuIndex)
            {
                sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 22 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 25, 0, 0, 0);
                sprites[10].advanceFrame(4, GameCanvas.animFrozen);
            }
            else if (anim == 12 || anim == 19 + GameCanvas.menuIndex)
            {
                sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 11 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 35, 0, 0, 0);
                sprites[10].advanceFrame(4, GameCanvas.animFrozen);
            }
            else if (anim == 0 || anim == 10 || anim == 16 + GameCanvas.menuIndex)
            {
                sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 13 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 32, 0, 0, 0);
                sprites[10].advanceFrame(4, GameCanvas.animFrozen);
            }
            else if (anim == 15)
            {
                sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 13 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 32 + 22, 0, 0, 0);
                sprites[10].advanceFrame(4, GameCanvas.animFrozen);
            }
        }
        else if (gameVars[6] == 14)
        {
            sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + gameVars[61] + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] + gameVars[62], 0, 0, 0);
            sprites[10].advanceFrame(4, GameCanvas.animFrozen);
        }
        else
        {
            sprites[10].paintFrame(bufferGraphics, 4, gameVars[12] - gameVars[4] + 13 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 32, 0, 0, 0);
            sprites[10].advanceFrame(4, GameCanvas.animFrozen);
        }
        // The extra overlay needs gameVars[50] at 1, player state 1 or 15, and gameVars[51] not
        // -1. Values 135..137 and 141..143 place it 5 right of the base, 132..134 and 138..140
        // place it 15 right, and other values draw nothing.
        if (gameVars[50] == 1 && (gameVars[6] == 1 || gameVars[6] == 15) && gameVars[51] != -1)
        {
            if (gameVars[51] >= 135 && gameVars[51] <= 137 || gameVars[51] >= 141 && gameVars[51] <= 143)
            {
                sprites[10].paintFrame(bufferGraphics, 1, gameVars[12] - gameVars[4] + 5 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 85, 0, 0, 0);
                sprites[10].advanceFrame(1, GameCanvas.animFrozen);
            }
            else if (gameVars[51] >= 132 && gameVars[51] <= 134 || gameVars[51] >= 138 && gameVars[51] <= 140)
            {
                sprites[10].paintFrame(bufferGraphics, 1, gameVars[12] - gameVars[4] + 15 + GameCanvas.runnerPlayerOffsetX, gameVars[13] + gameVars[30] - 85, 0, 0, 0);
                sprites[10].advanceFrame(1, GameCanvas.animFrozen);
            }
        }
        if (gameVars[52] != -1)
        {
            sprites[10].paintFrame(bufferGraphics, 7, gameVars[52] - gameVars[4] + GameCanvas.runnerPlayerOffsetX, gameVars[53], 0, 0, 0);
            sprites[10].advanceFrame(7, GameCanvas.animFrozen);
        }
        if (gameVars[54] != -1)
        {
            sprites[10].paintFrame(bufferGraphics, 2, gameVars[54] - gameVars[4] + GameCanvas.runnerPlayerOffsetX, gameVars[55], 0, 0, 0);
            sprites[10].advanceFrame(2, GameCanvas.animFrozen);
        }
    }
    /**
     * Runs one phase of this game screen:
     *   0 = set up, 1 = update, 2 = draw, 3 = release the screen's data.
     */
    public static final void runStampingGame(int phase)
    {
        // Each phase is a separate if, so one call runs only the block matching its number.
        if (phase == 0)
        {
            GameCanvas.gameFrames = 0;
            // gameVars is allocated before the init calls because initLayout and initHud write
            // into it.
            GameCanvas.gameVars = new int[44];
            GameCanvas.stampBeltItems = iNewVector(10);
            GameCanvas.stampCheckQueue = iNewRingBuffer(10);
            loadSettings();
            initStampItemSprites();
            initStampQueueBox();
            initLayout();
            loadLevelData();
            initSlots();
            initHud();
            GameCanvas.gameVars[26] = 30;
            // One held-entry row per slot; all stay null until tryPlace fills them.
            GameCanvas.stampHeldItems = new int[7][];
            GameCanvas.gameVars[42] = 0;
            GameCanvas.gameVars[43] = 0;
            GameCanvas.gameVars[19] = 0;
            GameCanvas.gameVars[20] = 0;
            // 32 marks the running state. drawEntry, drawSlotItems and the update branch act only in
            // this state.
            GameCanvas.gameVars[34] = 32;
            playMusic(0, -1);
            GameCanvas.bannerTime = -1;
            GameCanvas.gameState = 7;
        }
        if (phase == 1)
        {
            // State 17 suspends the round's update and drawing, but update() and drawScreen still
            // run every frame.
            if (GameCanvas.gameState != 17)
            {
                if (GameCanvas.gameVars[34] == 32)
                {
                    updateEndState();
                    updateEntity();
                    updateSlots();
                    decrementReset();
                }
                else if (GameCanvas.gameVars[34] == 48 && areBothDone())
                {
                    if (GameCanvas.gameMode == 3)
                    {
                        if (stampWon)
                        {
                            // The score is added to the stored value rather than compared with it.
                            // Example: gameVars[0] 5 and gameVars[43] 2 add 700.
                            runScores[levelCode] += GameCanvas.gameVars[0] * 100 + GameCanvas.gameVars[43] * 100;
                            resultLines = new String[5];
                            GameCanvas.resultLines[0] = new StringBuffer().append(GameCanvas.strings[159])
                                    .append("  ").append(gameVars[0]).append(" X 100").toString();
                            GameCanvas.resultLines[1] = new StringBuffer().append(GameCanvas.strings[157])
                                    .append("  ").append(gameVars[43]).append(" X 100").toString();
                            GameCanvas.resultLines[2] = "------------------";
                            GameCanvas.resultLines[3] = new StringBuffer().append(GameCanvas.strings[156])
                                    .append(":  ").append(GameCanvas.gameVars[0] * 100 + GameCanvas.gameVars[43] * 100).toString();
                            GameCanvas.resultLines[4] = new StringBuffer().append(GameCanvas.strings[158])
                                    .append(":  ").append(GameCanvas.runScores[levelCode]).toString();
                        }
                        else
                        {
                            // In mode 3, a round that ends with stampWon false resets the level's
                            // stored score to 0.
                            GameCanvas.runScores[levelCode] = 0;
                        }
                    }
                    endRound(GameCanvas.stampWon);
                    // Setting -1 leaves both branches above, so the end sequence runs once.
                    GameCanvas.gameVars[34] = -1;
                }
                
            }
            update();
        }
        if (phase == 2)
        {
            // forceRedraw allows drawing while state 17 is active.
            if (GameCanvas.gameState != 17 || GameCanvas.forceRedraw)
            {
                addClip(GameCanvas.screenGraphics, 0, 0, 128, 156);
                設定在滾動時_螢幕怎麼顯示內容(GameCanvas.screenGraphics);
                drawStampBoard(GameCanvas.screenGraphics);
                立刻復位_螢幕左上是_0_0(GameCanvas.screenGraphics);
                // The text shows gameVars[20] over gameVars[0], e.g. "3/10".
                drawStatusBar(GameCanvas.screenGraphics, gameVars[2], gameVars[2] - gameVars[19], new StringBuffer()
                        .append(String.valueOf(gameVars[20])).append("/")
                        .append(String.valueOf(gameVars[0])).toString(), 9);
                drawBottomBar(GameCanvas.screenGraphics);
                removeClip(GameCanvas.screenGraphics);
            }
            drawScreen(GameCanvas.screenGraphics);
        }
        if (phase == 3)
        {
            // Only per-round data is dropped; sprites, strings and mapData stay for the next
            // setup.
            GameCanvas.gameVars = null;
            GameCanvas.stampTargetMasks = null;
            GameCanvas.stampNewItem = null;
            GameCanvas.stampTrackFree = null;
            GameCanvas.stampLaneY = null;
            GameCanvas.stampStationPos = null;
            GameCanvas.stampStationFlags = null;
            stampHeldItems = null;
            GameCanvas.stampPatternEnabled = null;
            GameCanvas.stampCooldowns = null;
            GameCanvas.stampBeltItems = null;
            GameCanvas.stampCheckQueue = null;
        }
    }
    public static final void initHud()
    {
        gameVars[27] = 21;
        gameVars[28] = getOffsetValue(gameVars[27], 2);
        gameVars[30] = 128;
        gameVars[29] = 1;
        gameVars[31] = 1;
        gameVars[32] = 10;
        sprites[gameVars[27]].playSequence(9, gameVars[28], false);
        sprites[13].playSequence(13, 11, false);
        sprites[13].playSequence(14, 12, false);
    }
    /**
     * Draws one icon per set bit (of the low 7) of gameVars[21], taken from stampNewItem[3] when present,
     * each followed by a separator, then a closing glyph chosen by flagToIndex.
     */
    public static final void drawIconRow(Graphics graphics, int baseX, int baseY)
    {
        // When stampNewItem exists, its element 3 overwrites gameVars[21] on every draw.
        if (GameCanvas.stampNewItem != null)
        {
            GameCanvas.gameVars[21] = GameCanvas.stampNewItem[3];
        }
        int drawnCount = 0;
        GameCanvas.sprites[15].setCurrentPalette(0);
        if (GameCanvas.gameVars[21] != 0)
        {
            // Each set bit among the low 7 draws icon 70 + bit, 12 pixels up, and advances 21. A
            // separator follows: the first is animation 13 and advances 6, later ones are
            // animation 14 and advance 5. Example: bits 0 and 2 starting at x 31 place icons at 31
            // and 58 and the closing glyph at 84.
            for (int bit = 0; bit < 7; ++bit)
            {
                if ((GameCanvas.gameVars[21] & 1 << bit) != 0x0)
                {
                    GameCanvas.sprites[15].paintFrame(graphics, 70 + bit, baseX, baseY - 12, 0, 0, 0);
                    baseX += 21;
                    if (drawnCount != 0)
                    {
                        GameCanvas.sprites[13].paintFrame(graphics, 14, baseX, baseY, 0, 0, 0);
                        baseX += 5;
                    }
                    else
                    {
                        GameCanvas.sprites[13].paintFrame(graphics, 13, baseX, baseY, 0, 0, 0);
                        baseX += 6;
                    }
                    ++drawnCount;
                }
            }
            // Bits 3 and 4 are drawn as icons above and also choose this closing glyph.
            GameCanvas.sprites[13].paintFrame(graphics, 80 + flagToIndex(GameCanvas.gameVars[21]), baseX, baseY, 0, 0, 0);
        }
    }
    /**
     * Draws the icon row and the selected item's widget at the bottom.
     */
    public static final void drawBottomBar(Graphics graphics)
    {
        // The scroll offset is removed, so the widget's position, 15 left of gameVars[30] on row
        // 107, is in screen pixels, and drawScreen after it is not shaken.
        drawIconRow(graphics, 0x1f, 0x3);
        立刻復位_螢幕左上是_0_0(graphics);
        GameCanvas.sprites[gameVars[27]].paintFrame(graphics, 9, gameVars[30] - 0xf, 0x6b, 0, 0, 0);
        GameCanvas.sprites[gameVars[27]].advanceFrame(9, GameCanvas.animFrozen);
    }
    /**
     * Draws the selected item of each of the 7 slots while the game is running.
     */
    public static final void drawSlotItems(Graphics graphics)
    {
        if (GameCanvas.gameVars[34] != 32)
        {
            return;
        }
        for (int i = 0; i < 7; ++i)
        {
            drawSlotItem(graphics, unpackInt(stampStationPos[i], 0),
                    unpackInt(stampStationPos[i], 1), i);
        }
    }
    /**
     * Draws the item of one slot at (x, y) when the slot holds an item and is selected.
     */
    public static final void drawSlotItem(Graphics graphics, int x, int y, int index)
    {
        int type;
        if ((type = (GameCanvas.gameVars[4 + index] & 0xff)) == 255)
        {
            return;
        }
        // The item shows only while selected bit 0x1 is set. It is drawn 5 pixels higher inside a
        // 30 by 40 clip centered on the slot; e.g. x 10 and width 20 give a clip starting at x 5.
        // The clip is then reset to the full 128 by 160 screen.
        if ((GameCanvas.stampStationFlags[index] & 0x1) != 0)
        {
            y -= 5;
            setClip(graphics, x + (getSlotWidth(type) >> 1) - 15, y + 27, 30, 40);
            if (type < 4)
            {
                GameCanvas.sprites[13].paintFrame(graphics, 30 + type, x, y, 0, 0, 0);
                GameCanvas.sprites[13].advanceFrame(30 + type, GameCanvas.animFrozen);
            }
            else
            {
                GameCanvas.sprites[17].setCurrentPalette(getStationPalette(type));
                GameCanvas.sprites[17].paintFrame(graphics, 30 + type, x, y, 0, 0, 0);
                GameCanvas.sprites[17].advanceFrame(30 + type, GameCanvas.animFrozen);
            }
            setClip(graphics, 0, 0, 128, 160);
        }
    }

    public static final void drawStampSpawner(Graphics graphics)
    {
        int unused = 0;
        drawEntry(graphics, GameCanvas.stampNewItem);
        GameCanvas.sprites[13].paintFrame(graphics, 10, -4, 13, 0, 0, 0);
    }
    public static final void drawStampBoard(Graphics graphics)
    {
        drawTop(graphics);
        drawBackdrop(graphics);
        drawSlotStations(graphics);
        drawSlotItems(graphics);
        drawSlotIcons(graphics);
        drawStampSpawner(graphics);
        立刻復位_螢幕左上是_0_0(graphics);
        Object iterator = iVectorElements(GameCanvas.stampBeltItems);
        while (iVectorHasMoreElements(GameCanvas.stampBeltItems, iterator))
        {
            int[] entry;
            // Entries whose element 10 is not -1 get the scroll offset, toggled on and off around
            // each one; the rest are drawn in screen space.
            if ((entry = (int[]) iVectorNextElement(GameCanvas.stampBeltItems, iterator))[10] != -1)
            {
                設定在滾動時_螢幕怎麼顯示內容(graphics);
            }
            drawEntry(graphics, entry);
            if (entry[10] != -1)
            {
                立刻復位_螢幕左上是_0_0(graphics);
            }
        }
        int[] queued = (int[]) iRBPeekFirst(GameCanvas.stampCheckQueue);
        // The queue head is drawn here, over the entries, only in state 1. Other non-empty heads
        // are drawn inside the box by drawTop.
        if (false == isEmpty(queued) && isActive(queued))
        {
            drawEntry(graphics, queued);
        }
        // The scroll offset is left applied on exit; runStampingGame resets it right after.
        設定在滾動時_螢幕怎麼顯示內容(graphics);
    }

    public static final void drawSlotIcons(Graphics graphics)
    {
        int savedPalette = GameCanvas.sprites[15].getCurrentPalette();
        for (int i = 0; i < 7; ++i)
        {
            if ((GameCanvas.gameVars[4 + i] & 0xff) == 255)
            {
                continue;
            }
            boolean marked;
            // The marked check runs first and clears bit 0x2, so a marked slot does not blink and
            // is drawn with palette 2.
            if (marked = isSlotMarked(i))
            {
                GameCanvas.stampStationFlags[i] &= 0xfffffffd;
            }
            // Bit 0x2 outranks bit 0x8. Both blink by switching palette every two counts of
            // blinkPhase: 0x2 alternates with palette 2, 0x8 with palette 1.
            if ((GameCanvas.stampStationFlags[i] & 0x2) != 0x0)
            {
                if ((GameCanvas.blinkPhase & 0x2) == 0x0)
                {
                    GameCanvas.sprites[15].setCurrentPalette(0);
                }
                else
                {
                    GameCanvas.sprites[15].setCurrentPalette(2);
                }
            }
            else if ((GameCanvas.stampStationFlags[i] & 0x8) != 0x0)
            {
                if ((GameCanvas.blinkPhase & 0x2) == 0x0)
                {
                    GameCanvas.sprites[15].setCurrentPalette(0);
                }
                else
                {
                    GameCanvas.sprites[15].setCurrentPalette(1);
                }
            }
            else
            {
                GameCanvas.sprites[15].setCurrentPalette(0);
            }
            int x2, y2;
            x2 = unpackInt(GameCanvas.stampStationPos[i], 0);
            y2 = unpackInt(GameCanvas.stampStationPos[i], 1);
            int type = GameCanvas.gameVars[4 + i] & 0xff;
            if (marked)
            {
                GameCanvas.sprites[15].setCurrentPalette(2);
            }
            GameCanvas.sprites[15].paintFrame(graphics, 40 + type, x2, y2, 0, 0, 0);
            // The second layer picks its animation from the key index in bits 24..31, the same
            // index used with stampKeyMasks.
            GameCanvas.sprites[15].paintFrame(graphics, 50 + (GameCanvas.gameVars[4 + i] >> 24 & 0xff), x2, y2, 0, 0, 0);
        }
        GameCanvas.sprites[17].setCurrentPalette(savedPalette);
    }
    /**
     * Sets up the three floor strips: their animations, the widths in gameVars[13]/[14],
     * gameVars[3] from the level data, and the strip rows in stampLaneY.
     */
    public static final void initLayout()
    {
        GameCanvas.sprites[13].playSequence(2, 4, true);
        GameCanvas.sprites[13].playSequence(3, 4, true);
        GameCanvas.sprites[13].playSequence(4, 5, true);
        GameCanvas.gameVars[13] = GameCanvas.sprites[13].getFrameWidth(GameCanvas.sprites[13].getCurrentFrame(2));
        // gameVars[11] is the entry span that tryPlace and releaseIfMoved add to an entry's x;
        // half of it is taken off each strip width.
        GameCanvas.gameVars[13] -= GameCanvas.gameVars[11] >> 1;
        GameCanvas.gameVars[14] = GameCanvas.sprites[13].getFrameWidth(GameCanvas.sprites[13].getCurrentFrame(4));
        GameCanvas.gameVars[14] -= GameCanvas.gameVars[11] >> 1;
      
        // Level records are 32 bytes long, and byte 13 is read unsigned. That byte must be nonzero
        // because it divides the width in gameVars[13].
        GameCanvas.gameVars[3] = (GameCanvas.mapData[3][13 + 32 * GameCanvas.stageIndex] & 0xff);
        GameCanvas.gameVars[3] = GameCanvas.gameVars[13] / GameCanvas.gameVars[3];
        // The strip rows are 55, 102 and 149, 47 pixels apart.
        GameCanvas.stampLaneY = new int[3];
        for (int i = 0; i < 3; ++i)
        {
            GameCanvas.stampLaneY[i] = 55 + i * 47;
        }
        GameCanvas.sprites[18].playSequence(0, 0, false);
        GameCanvas.sprites[18].playSequence(1, 0, false);
        // Strip 1 is drawn mirrored from x 128, so its decoration starts at 128 minus the width,
        // while strip 0's starts at the width.
        GameCanvas.gameVars[16] = GameCanvas.gameVars[13];
        GameCanvas.gameVars[15] = 128 - GameCanvas.gameVars[13];
    }
    public static final void drawBackdrop(Graphics graphics)
    {
        GameCanvas.sprites[13].paintFrame(graphics, 2, 0, GameCanvas.stampLaneY[0], 0, 0, 0);
        GameCanvas.sprites[13].advanceFrame(2, GameCanvas.animFrozen);
        GameCanvas.sprites[18].paintFrame(graphics, 1, GameCanvas.gameVars[16], GameCanvas.stampLaneY[0] - GameCanvas.gameVars[17], 0, 0, 0);
        GameCanvas.sprites[18].advanceFrame(1, GameCanvas.animFrozen);
        GameCanvas.sprites[13].paintFrame(graphics, 3, 128, GameCanvas.stampLaneY[1], 1, 0, 0);
        GameCanvas.sprites[13].advanceFrame(3, GameCanvas.animFrozen);
        GameCanvas.sprites[18].paintFrame(graphics, 0, GameCanvas.gameVars[15], GameCanvas.stampLaneY[1] - GameCanvas.gameVars[17], 1, 0, 0);
        GameCanvas.sprites[18].advanceFrame(0, GameCanvas.animFrozen);
        GameCanvas.sprites[13].paintFrame(graphics, 4, 0, GameCanvas.stampLaneY[2], 0, 0, 0);
        GameCanvas.sprites[13].advanceFrame(4, GameCanvas.animFrozen);
    }
    /**
     * Draws one entry (sprite 16 body, sprite 12 layer and an optional overlay) while the game is running.
     */
    public static final void drawEntry(Graphics graphics, int[] value)
    {
        if (value == null)
        {
			return;
		}
        
        // Nothing is drawn unless gameVars[34] is 32, the running state set in phase 0.
        if (GameCanvas.gameVars[34] != 32)
					    {
						    return;
					    }
        // The body palette comes from element 8 and is restored after both layers, so other users
        // of sprite 16 keep their palette.
        int savedPalette = GameCanvas.sprites[16].getCurrentPalette();
        GameCanvas.sprites[16].setCurrentPalette(value[8]);
        int flip = 0;
        // Element 10 sets facing: 0 draws mirrored. -1 marks an entry drawn in screen space, and
        // only such entries show the overlay from element 11.
        if (value[10] == 0)
        {
            flip = 1;
        }
        GameCanvas.sprites[16].paintFrame(graphics, value[6], value[0], value[1], flip, 0, 0);
        GameCanvas.sprites[16].advanceFrame(value[6], GameCanvas.animFrozen);
        GameCanvas.sprites[12].paintFrame(graphics, value[14], value[0], value[1], flip, 0, 0);
        GameCanvas.sprites[12].advanceFrame(value[14], GameCanvas.animFrozen);
        GameCanvas.sprites[16].setCurrentPalette(savedPalette);
        if (value[11] != -1 && value[10] == -1)
        {
            int overlayPalette = GameCanvas.sprites[16].getCurrentPalette();
            if (value[11] == 19)
            {
                GameCanvas.sprites[16].setCurrentPalette(5);
            }
            GameCanvas.sprites[16].paintFrame(graphics, value[11], value[0], value[1], 0, 0, 0);
            GameCanvas.sprites[16].advanceFrame(value[11], GameCanvas.animFrozen);
            GameCanvas.sprites[16].setCurrentPalette(overlayPalette);
        }
    }
    public static final int getIconType(int[] array)
    {
        final int flags = array[3];
        int state;
        // The state in element 5 wins over the flags: 1 gives 15 and 0 gives 19. After that, bit
        // 0x2 outranks bit 0x4, and element 7 equal to 13 picks the second icon of each pair. -1
        // means no icon.
        if ((state = array[5]) == 1)
        {
            return 15;
        }
        if (state == 0)
        {
            return 19;
        }
        if ((flags & 0x2) != 0x0)
        {
            if (array[7] != 13)
            {
                return 6;
            }
            return 17;
        }
        else
        {
            if ((flags & 0x4) != 0x0)
            {
                if (array[7] != 13)
                {
                    return 7;
                }
                return 18;
            }
            else
            {
                return -1;
            }
        }
    }

    // maps flag bits 0x08 and 0x10 to an index 0..3
    public static final int flagToIndex(int n)
    {
        // Neither bit gives 1, 0x10 alone gives 0, both give 2, and 0x8 alone gives 3.
        if ((n & 0x8) != 0x0)
        {
            if ((n & 0x10) != 0x0)
            {
                return 2;
            }
            return 3;
        }
        else
        {
            if ((n & 0x10) != 0x0)
            {
                return 0;
            }
            return 1;
        }
    }
     public static final int getIconFlagIndex(int[] array)
    {
        final int flags = array[3];
        return GameCanvas.flagToIndex(flags);
    }
    public static final void initStampQueueBox()
    {
        GameCanvas.sprites[14].playSequence(8, 2, false);
    }

    public static final boolean isActive(int[] array)
    {
        return array != null && array[12] == 1;
    }
    public static final boolean isEmpty(int[] array)
    {
        return array == null || array[12] == -1;
    }

    public static final void drawTop(Graphics graphics)
    {
        setClip(graphics, 0, 0, 128, 160);
        GameCanvas.sprites[26].setCurrentPalette(2);
        GameCanvas.sprites[26].drawSpriteFrame(graphics, 1, 0, 0, 0, 0, 0);
		int[] array;
        // A null head or element 12 of -1 means an empty queue. The grey 22 by 30 box is drawn for
        // any other head. An active head (state 1) shows only effect 8 here, since drawStampBoard draws
        // its entry later.
        if (!isEmpty(array=(int[])iRBPeekFirst(GameCanvas.stampCheckQueue)))
        {
			graphics.setColor(0xa0a0a0);
			graphics.fillRect(63, 129, 22, 30);
			if(isActive(array))
			{
				GameCanvas.sprites[14].paintFrame(graphics, 8, 0, 0, 0, 0, 0);
				GameCanvas.sprites[14].advanceFrame(8, GameCanvas.animFrozen);
			}
			else
			{
				drawEntry(graphics, array);
				GameCanvas.sprites[14].paintFrame(graphics, 8, 0, 0, 0, 0, 0);
				GameCanvas.sprites[14].advanceFrame(8, GameCanvas.animFrozen);
			}
            setClip(graphics, 0, 0, 128, 160);
        }
    }

    /**
     * Lowers the level kept in bits 8..15 of a slot (types 4..254 except 7), stores the matching
     * stage in bits 16..23 and sets the item's animation for it.
     */
    public static final void wearStation(int slot)
    {
		int type;
        if ((type = (GameCanvas.gameVars[4 + slot] & 0xff)) >= 4 && type != 7 && type != 255)
        {
            int level;
            // Bits 8..15 hold the level. Each use costs one level and the result never drops below
            // 0, so a slot already at level 0 stays there and restarts its countdown on every
            // call.
            if ((level = (GameCanvas.gameVars[4 + slot] >> 8 & 0xff) - 1) < 0)
            {
                level = 0;
            }
            // The new level picks the stage in bits 16..23. Levels 0..3 give stages 0..3, and a
            // level above 3 leaves the stage as it was. Example: a level byte of 4 becomes 3, so
            // the stage is set to 3 (3 << 16 = 196608).
            switch (level)
            {
			case 0:
				// Stage 0 starts the 30-frame countdown. updateSlots ignores key presses on a
				// stage-0 slot until updateStationCooldowns refills it.
				GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 0;
				setCooldown(slot);
				break;
			case 1:
                GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 65536;
				break;
			case 2:
                GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 131072;
				break;
			case 3:
                GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 196608;
				break;
			default:
				break;
            }
            GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xffff00ff) + ((level & 0xff) << 8);
            // Stage and animation run in opposite order: stage 3 shows animation 0 and stage 0
            // shows animation 3. The animation is set only when it differs from the current one.
            switch (GameCanvas.gameVars[4 + slot] >> 16 & 0xff)
            {
                case 0:
                    if (sprites[17].getSequence(20 + type) != 3)
                    {
                        sprites[17].playSequence(20 + type, 3, false);
                    }
                    break;
                case 1:
                    if (sprites[17].getSequence(20 + type) != 2)
                    {
                        sprites[17].playSequence(20 + type, 2, false);
                    }
                    break;
                case 2:
                    if (sprites[17].getSequence(20 + type) != 1)
                    {
                        sprites[17].playSequence(20 + type, 1, false);
                    }
                    break;
                case 3:
                    if (sprites[17].getSequence(20 + type) != 0)
                    {
                        sprites[17].playSequence(20 + type, 0, false);
                    }
                    break;
            }
        }
    }

    public static final void clearSelected(int slot)
    {
        GameCanvas.stampStationFlags[slot] &= 0xfffffffe;
    }
    public static final void setSelected(int slot)
    {
        int type;
        // For types below 4, track 20 + type on sprite 13 is set to animation 1 for type 3 and 3
        // for the others. gameVars[33] records the last selected slot.
        if ((type = (GameCanvas.gameVars[4 + slot] & 0xff)) < 4)
        {
			if (type == 3)
			{
				GameCanvas.sprites[13].playSequence(20 + type, 1, false);
			}
			else
			{
				GameCanvas.sprites[13].playSequence(20 + type, 3, false);
			}
        }
        GameCanvas.gameVars[33] = slot;
        GameCanvas.stampStationFlags[slot] |= 0x1;
    }
    public static final boolean isSelectedReady(int slot)
    {
        int type;
        BSprite sprite;
        if ((type = (GameCanvas.gameVars[4 + slot] & 0xff)) < 4)
        {
            sprite = GameCanvas.sprites[13];
        }
        else
        {
            sprite = GameCanvas.sprites[17];
        }
        // Ready means selected and the placement animation on track 30 + type has finished. Sprite
        // 13 serves types below 4, sprite 17 the rest.
        return (GameCanvas.stampStationFlags[slot] & 0x1) != 0x0 && sprite.isLastFrame(30 + type);
    }

    public static final void updateStationCooldowns()
    {
        for (int i = 0; i < 7; i++)
        {
            int type;
            if ((type = (GameCanvas.gameVars[4 + i] & 0xff)) < 4||type==7||type==255)
            {
                continue;
            }
			// The count runs from 30 down to 0. At 0 the slot is refilled once and the count drops
			// to -1, where it stays until setCooldown sets it again. Types below 4, type 7 and
			// empty slots (255) have no countdown.
			if(GameCanvas.stampCooldowns[i] > 0)
			{--GameCanvas.stampCooldowns[i];
			}
            else if (GameCanvas.stampCooldowns[i] == 0)
            {resetSlot(i);
                --GameCanvas.stampCooldowns[i];
            }
        }
    }
    public static final void resetSlot(int slot)
    {
        // Masking clears the byte before the add, so each add acts as a plain write. This one sets
        // stage 3 (3 << 16 = 196608) and the next sets level 4 (4 << 8 = 1024). The next miss in
        // wearStation then takes the slot to level 3, stage 3.
        GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xff00ffff) + 196608;
        GameCanvas.gameVars[4 + slot] = (GameCanvas.gameVars[4 + slot] & 0xffff00ff) + 1024;
        int type;
        if ((type = (GameCanvas.gameVars[4 + slot] & 0xff)) != 255)
        {
            GameCanvas.sprites[17].playSequence(20 + type, 6, false);
        }
    }
    public static final void setCooldown(int i)
    {
        GameCanvas.stampCooldowns[i] = 30;
    }
    /**
     * Per-frame slot update: counts down the timers, reacts to each slot's key and
     * releases finished or moved selections.
     */
    public static final void updateSlots()
    {
        updateStationCooldowns();
        for (int i = 0; i < 7; i++)
        {
            if ((GameCanvas.gameVars[4 + i] & 0xff) != 255)
            {
                // Bits 24..31 of a slot give the index into stampKeyMasks. The mask with 0xff keeps
                // it in 0..255 even when the sign bit is set.
                int keyIndex = GameCanvas.gameVars[4 + i] >> 24 & 0xff;
                if ((GameCanvas.newPresses & GameCanvas.stampKeyMasks[keyIndex]) != 0)
                {
                    // The key sound plays on every press, including for a stage-0 slot that cannot
                    // be selected.
                    playMusic(2, -2);
                    if ((GameCanvas.gameVars[4 + i] >> 16 & 0xff) != 0)
                    {
                        setSelected(i);
                        tryPlace(i);
                    }
                }
                releaseIfMoved(i);
                if (isSelectedReady(i))
                {
                    clearSelected(i);
                }
            }
        }
    }

    public static final void syncStationFlash(int[] array)
    {
        if (array[13] == 0)
        {
            return;
        }
        // array[13] holds a slot number plus one, with the sign as the action; 0 means no slot.
        // Positive sets flash bit 0x2. Negative clears bits 0x8 and 0x2 and zeroes the field, so
        // that clear happens only once. Example: -3 acts on slot 2.
        int slot = Math.abs(array[13]) - 1;
        if (array[13] > 0)
        {
            GameCanvas.stampStationFlags[slot] |= 2;
        }
        else
        {
            GameCanvas.stampStationFlags[slot] &= 0xfffffff7;
            GameCanvas.stampStationFlags[slot] &= 0xfffffffd;
            array[13] = 0;
        }
    }
    public static final void markHover(int slot)
    {
        GameCanvas.stampStationFlags[slot] |= 8;
    }
    /**
     * Tries to attach the slot's item to an entry in the same lane that covers the slot's center.
     */
    public static final void tryPlace(int slot)
    {
	    
        int unused = 0;
        int type = (GameCanvas.gameVars[4 + slot] & 0xff);
        // The shift rounds half the item width down; e.g. x 40 and width 25 give a center of 52.
        int centerX = unpackInt(GameCanvas.stampStationPos[slot], 0) + (getSlotWidth(type) >> 1);
        // Slots map to lanes by thirds: slots 0..2 are lane 0, 3..5 are lane 1, and slot 6 is lane
        // 2.
        int lane = slot / 3;
        int hit = 0;
        Object iterator = iVectorElements(GameCanvas.stampBeltItems);
        while (iVectorHasMoreElements(GameCanvas.stampBeltItems, iterator))
        {
            int[] array;
            // An entry hits when its span strictly contains the slot's center: array[0] < centerX
            // < array[0] + gameVars[11]. Every hit entry is marked, and the slot keeps the last
            // one found.
            if ((array = (int[])iVectorNextElement(GameCanvas.stampBeltItems, iterator))[2] == lane && array[0] + GameCanvas.gameVars[11] > centerX && array[0] < centerX)
            {
                hit = 1;
                markBit(array, type);
                GameCanvas.stampHeldItems[slot] = array;
                GameCanvas.stampStationFlags[slot] &= 0xfffffff7;
                GameCanvas.stampStationFlags[slot] &= 0xfffffffd;
            }
        }
        if (hit != 0)
        {
            // Types below 4 use sprite 13. Type 3 takes animation 14 on a hit and 15 on a miss;
            // types 0..2 take 16 and 17.
            if (type < 4)
            {
                if (type == 3)
                {
                    GameCanvas.sprites[13].playSequence(30 + type, 14, false);
                    return;
                }
                GameCanvas.sprites[13].playSequence(30 + type, 16, false);
                return;
            }
            else if (type <= 7)
            {
                // Types 4..7 use sprite 17, with animation 5 on a hit and 4 on a miss. Types above
                // 7 keep their animation either way.
                GameCanvas.sprites[17].playSequence(30 + type, 5, false);
                return;
            }
        }
		else
		{
			
			// A miss costs one level through wearStation and plays sound 12; a hit costs nothing.
			wearStation(slot);
			playMusic(12, 0);
			if (type < 4)
            {
                if (type == 3)
                {
                    GameCanvas.sprites[13].playSequence(30 + type, 15, false);
                    return;
                }
                GameCanvas.sprites[13].playSequence(30 + type, 17, false);
                return;
            }
            else if (type <= 7)
            {
				GameCanvas.sprites[17].playSequence(30 + type, 4, false);
                return;
            }
		}
	}

    /**
     * Drops the slot's held entry once it has left the lane or moved past the slot's center.
     */
    public static final void releaseIfMoved(int slot)
    {
        int[] array;
        if ((array = GameCanvas.stampHeldItems[slot]) == null)
        {
            return;
        }
        int type = (GameCanvas.gameVars[4 + slot] & 0xff);
        int centerX = unpackInt(GameCanvas.stampStationPos[slot], 0) + (getSlotWidth(type) >> 1);
        int lane = slot / 3;
        int released = 0;
        // A held entry that has changed lane is dropped at once.
        if (array[2] != lane)
        {
            released = 1;
        }
        if (released == 0)
        {
            // Lane 1 is tested against the entry's right edge less 3, the other lanes against its
            // left edge plus 2. This matches lane 1's strip, which drawBackdrop draws mirrored
            // from x 128. Example: with centerX 52 and gameVars[11] 20, a lane 1 entry is released
            // once array[0] is 35 or less, a lane 0 entry once it is 50 or more.
            if (lane == 1)
            {
                if (array[0] + GameCanvas.gameVars[11] - 3 <= centerX)
                {
                    released = 1;
                }
            }
            else if (array[0] + 2 >= centerX)
            {
                released = 1;
            }
        }
        if (released != 0)
        {
            clearSelected(slot);
            GameCanvas.stampHeldItems[slot] = null;
        }
    }

  public static final void checkWrongPart(int[] slot) {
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

        sprites[16].playSequence(15, 15, false);
        return;
      }
    } else {
      sprites[12].playSequence(slot[14], 0, false);
    }

  }

  public static final void resetBoard(boolean erase) {
    setShakeOffset(0, 8);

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
    if (shakeOffsetY != 0 || shakeOffsetX != 0) {
      return;
    }
    gameVars[24]--;
    resetBoard(false);
  }

  public static final void 設定在滾動時_螢幕怎麼顯示內容(Graphics graphics) {
    graphics.translate(0, shakeOffsetY);
  }

  /**
   * Subtracting the current Y translation brings it back to 0; X is left as it is.
   */
  public static final void 立刻復位_螢幕左上是_0_0(Graphics graphics) {
    int translateY = graphics.getTranslateY();
    graphics.translate(0, -translateY);
  }

  public static final void markBit(int[] slot, int partType) {
    slot[4] |= 1 << partType;

    // 占位
    checkWrongPart(slot);

    int type = slot[5];
    if (type != 1) {
      int change = computeChangeFlag(slot);
      if (change == 0) {
        playMusic(10, 0);
        slot[11] = getIconType(slot);
        sprites[16].playSequence(19, 16, false);
        return;
      }
      // computeChangeFlag overwrites slot[5] as a side effect, so the earlier value is written
      // back when a change remains.
      slot[5] = type;

    }
  }

  public static final int nextStampSpawnDelay() {

    // 以中心值上下浮動diff百分比
    int diff = mapData[3][15 + 32 * stageIndex] & 0xFF;
    int minFlyMs = mapData[3][14 + 32 * stageIndex] & 0xFF;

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

    sprites[14].playSequence(8, slot[12], false);

  }

  public static final void clearReadyState(int[] slot) {
    slot[7] = -1;
    slot[12] = 0;

    sprites[14].playSequence(8, slot[12], false);

  }

  public static final void setWaitState(int[] slot) {
    slot[12] = 3;
    slot[7] = 14;
    sprites[14].playSequence(slot[6], slot[7], false);

  }

  public static final boolean isWaitDone(int[] slot) {
    if (slot[7] == 14 && sprites[16].isLastFrame(slot[6])) {
      return true;
    }
    return false;
  }

  public static final boolean isReadyState(int[] slot) {
    if (slot[12] == 1 && sprites[14].isLastFrame(8)) {
        return true;
    }
    return false;
  }

  public static final boolean isIdleState(int[] slot) {
    if (slot[12] == 0 && sprites[14].isLastFrame(8)) {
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

  public static final int computeChangeFlag(int[] checkedItem) {
    int stateA = checkedItem[3];
    int stateB = checkedItem[4];
    int flag = 1;
    if (stateB == stateA) {
      flag = 0;
    }
    checkedItem[5] = flag;

    return flag;

  }

  public static final void loadLevelData() {
    // The packed length comes from byte 12, which does not depend on the level.
    stampTargetMasks = new byte[mapData[3][12] & 0xFF];
    for (int i = 0; i < stampTargetMasks.length; i++) {
      stampTargetMasks[i] = (byte) (mapData[3][0 + i] & 0xFF);
    }

    for (int i = 0; i < 4; i++) {
      sprites[13].playSequence(80 + i, 7 + i, false);
    }

    for (int i = 0; i <= 7; i++) {
      sprites[15].playSequence(70 + i, 10 + i, false);
    }

    stampPatternEnabled = new int[stampTargetMasks.length];

    int cnt = 0;
    for (int i = 0; i < stampPatternEnabled.length; i++) {
      // Per-level records are 32 bytes apart, starting at 32 * levelIndex.
      stampPatternEnabled[i] = mapData[3][33 + i + 32 * stageIndex] & 0xFF;
      if (stampPatternEnabled[i] != 0) {
        cnt++;
      }
    }

    stampActivePatterns = new int[cnt];

    int k = 0;
    for (int i = 0; i < stampPatternEnabled.length; i++) {
      if (stampPatternEnabled[i] != 0) {
        stampActivePatterns[k++] = i;
      }
    }

  }

  public static final int getStampLaneStart(int pos) {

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
    indexPos[1] = stampLaneY[pos] - gameVars[17];

    return packInts(indexPos[0], indexPos[1]);

  }

  public static final void initStampItemSprites() {

    stampTrackFree = new boolean[10];

    for (int i = 0; i < stampTrackFree.length; i++) {
      stampTrackFree[i] = true;
    }

    sprites[16].playSequence(6, 11, false);
    sprites[16].playSequence(7, 9, false);
    sprites[16].playSequence(17, 12, false);
    sprites[16].playSequence(18, 10, false);
    sprites[16].playSequence(15, 15, false);
    sprites[16].playSequence(19, 16, false);

    sprites[16].playSequence(90, 8, false);
    gameVars[11] = sprites[16].getFrameWidth(sprites[16].getCurrentFrame(90));
    gameVars[17] = sprites[16].getFrameHeight(sprites[16].getCurrentFrame(90));

    sprites[13].playSequence(10, 6, false);
    sprites[16].playSequence(11, 2, false);

  }

  public static final int allocStampItemTrack() {
    for (int i = 0; i < stampTrackFree.length; i++) {
      if (stampTrackFree[i]) {
        stampTrackFree[i] = false;
        return 90 + i;
      }
    }
    return -1;
  }

  public static final int[] createItem() {

    int[] slot = new int[15];

    // If no lane is enabled, stampActivePatterns is empty and this modulo throws ArithmeticException.
    int lane = stampActivePatterns[(random.nextInt() & 0x7fffffff) % stampActivePatterns.length];
    slot[3] = stampTargetMasks[lane];

    // gameVars[18] is a percent chance: the roll is 1..100, so a value of 30 sets bit 7 on about
    // 30% of items.
    if ((random.nextInt() & 0x7fffffff) % 100 + 1 <= gameVars[18]) {
      slot[3] |= (1 << 7);
    }

    slot[4] = 0;
    slot[5] = 2;

    slot[2] = 0;
    slot[6] = allocStampItemTrack();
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

    sprites[12].playSequence(slot[14], 1, false);
    sprites[16].playSequence(slot[6], slot[7], false);

    return slot;

  }

  public static final boolean hasPendingItem() {

    if (stampNewItem == null) {
      return false;
    }
    if (sprites[16].isLastFrame(stampNewItem[6])) {
      return true;
    }
    return false;
  }

  public static final void putItemOnBelt(int[] slot) {
    int tmp = getStampLaneStart(slot[2]);

    slot[0] = unpackInt(tmp, 0);
    slot[1] = unpackInt(tmp, 1);

    slot[7] = 8;
    slot[11] = getIconType(slot);
    sprites[16].playSequence(slot[6], slot[7], false);

  }

  public static final void toggleDirection(int[] slot) {

    if (slot[2] == 0) {
      slot[10] = 1;
    } else {
      slot[10] = 0;
    }

    slot[7] = 0;

    sprites[18].playSequence(slot[10], 1, false);

    sprites[16].playSequence(slot[6], slot[7], false);

  }

  public static final boolean isAtBoundary(int[] slot) {

    if (slot[10] == -1) {
      if (slot[2] == 0 && slot[0] >= gameVars[13]) {
        return true;
      }
      // The 128 here matches the right edge used in getStampLaneStart for lane 1.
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

    if (sprites[18].isLastFrame(slot[10])) {
      sprites[18].playSequence(slot[10], 0, false);
      slot[10] = -1;
      slot[7] = 8;
      sprites[16].playSequence(slot[6], slot[7], false);
      return true;
    }
    return false;
 
  }

  public static final void advanceLane(int[] slot) {

    slot[2] = slot[2] + 1;

    int tmp = getStampLaneStart(slot[2]);
    slot[0] = unpackInt(tmp, 0);
    slot[1] = unpackInt(tmp, 1);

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
        syncStationFlash(slot);
        return;
      }

      // 檢查碰撞
      if (slot[5] != 1) {
        checkCollisions(slot);
      } else {
        clearStationHovers(slot);

      }
      syncStationFlash(slot);
      return;

    }

    if (finishMove(slot)) {
      advanceLane(slot);
    }

  }

  public static final void clearStationHovers(int[] slot) {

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
      
        stampStationFlags[i] &= ~(1 << 3);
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
          stampStationFlags[i] &= ~(1 << 1);
        }

        int beltDir = 1;
        // Slots 3..5 sit on row 1, where items move left (see getDirection), so the passed test is
        // mirrored; slot 6 moves right like row 0.
        if (i >= 3 && i != 6) {
          beltDir = -1;
        }

        int startAtZero = 0;

        // 格子中心x
        int stationMidX = unpackInt(stampStationPos[i], startAtZero);
        int halfStationW = getSlotWidth(value) >> 1;
        stationMidX += halfStationW;

        int itemMidX = slot[0] + (gameVars[11] >> 1);
        // True when the item's span, slot[0] to slot[0] + width, strictly contains the slot
        // center.
        if (itemMidX + (gameVars[11] >> 1) > stationMidX && itemMidX - (gameVars[11] >> 1) < stationMidX) {

          // 與格子中心重疊
          if (slot[13] > 0) {
            slot[13] = -slot[13];
            syncStationFlash(slot);
          }

          // Positive slot[13] means the item is over slot i; it turns negative once the item has
          // passed.
          slot[13] = i + 1;

        } else {
          // 已越過格子中心
          int itemTailX = slot[0] + (beltDir == 1 ? 0 : 1) * gameVars[11];
          if (beltDir * itemTailX > beltDir * stationMidX) {
            slot[13] = -(i + 1);
            // Passing a needed slot without its bit set is a miss: it is counted in gameVars[19],
            // and gameVars[1] grows by one so one more item spawns.
            if ((slot[4] & (1 << value)) == 0) {
              if (slot[5] != 1) {
                slot[13] = -Math.abs(slot[13]);
                syncStationFlash(slot);
                
                gameVars[19]++;
                
                gameVars[1]++;
                slot[5] = 1;
                slot[11] = getIconType(slot);
                sprites[16].playSequence(15, 15, false);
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

        stampNewItem = createItem();
        gameVars[26] = nextStampSpawnDelay();
        gameVars[1]--;


      }
    }

    if (hasPendingItem()) {
      playMusic(1, -2);
      putItemOnBelt(stampNewItem);

      iVectorAddElement(stampBeltItems, stampNewItem);

      stampNewItem = null;
    }

    Object enumerator = iVectorElements(stampBeltItems);
    while (iVectorHasMoreElements(stampBeltItems, enumerator)) {
      int[] robot = (int[]) iVectorNextElement(stampBeltItems, enumerator);
      moveItem(robot);
    }

    // Only the head is tested, so items reach the queue in the order they entered stampBeltItems.
    int[] slot = (int[]) iVectorFirstElement(stampBeltItems);

    if (slot != null) {
      if (isAtGoal(slot)) {
        iVectorRemoveElement(stampBeltItems, slot);

        iRBAddLast(stampCheckQueue, slot);

        setReadyState(slot);

      }
    }

    Object robot = iRBPeekFirst(stampCheckQueue);
    if (robot != null) {
      if (processStatus((int[]) robot)) {
        iRBRemoveFirst(stampCheckQueue);

        int result = computeChangeFlag((int[]) robot);

        showStampWidgetResult(result);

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
        stampTrackFree[((int[]) robot)[6] - 90] = true;

      }
    }


    updateStampWidget();
  }

  /**
   * State machine on gameVars[29]: gameVars[30] moves by gameVars[31], which grows by gameVars[32]
   * each tick. From 128 in state 2 it goes 127, 116, 95, 64, then state 3 climbs back to 128 and
   * advances the level, state 1 falls and clamps at 100, and state 0 waits for isStampWidgetDone.
   */
  public static final void updateStampWidget() {

    switch (gameVars[29]) {
    case 0:
      if (isStampWidgetDone()) {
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
        nextStampWidget();
        gameVars[29] = 1;

        gameVars[31] = 1;
        gameVars[32] = 10;

        gameVars[30] = 128;
      }

      break;
    }

  }

  public static final int stampKeyMaskFor(int i) {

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

  public static final void initStampKeyMasks() {
  
    stampKeyMasks = new int[10];
    for (int i = 0; i < 10; i++) {
      stampKeyMasks[i] = stampKeyMaskFor(i);
    }

  }

  public static final void initSlots() {

    stampCooldowns = new int[7];
    stampStationFlags = new int[7];

    for (int i = 0; i < 7; i++) {

      stampCooldowns[i] = -1;

      // byte0: 格子類型, byte1: 4, byte2: 3, byte3: 圖號
      int stationType = mapData[3][19 + i + 32 * stageIndex] & 0xFF;
      gameVars[4 + i] = (gameVars[4 + i] & ~0xff) + stationType;
      // 1024 is 4 << 8 and 196608 is 3 << 16, which put 4 and 3 into byte1 and byte2.
      gameVars[4 + i] = (gameVars[4 + i] & ~0xff00) + 1024;
      gameVars[4 + i] = (gameVars[4 + i] & ~0xff0000) + 196608;

      int stationKey = mapData[3][26 + i + 32 * stageIndex] & 0xFF;
      gameVars[4 + i] = (gameVars[4 + i] & 0xffffff) + ((stationKey & 0xFF) << 24);

      stampStationFlags[i] = 0;
      if (stationType != 0xFF) {
        if (stationType < 4) {
          if (stationType == 3) {
            sprites[13].playSequence(20 + stationType, 0, false);
          } else {
            sprites[13].playSequence(20 + stationType, 2, false);
          }
        } else if (stationType <= 7) {
          sprites[17].playSequence(20 + stationType, 0, false);
        }
        sprites[15].playSequence(40 + stationType, 10 + stationType, false);
        sprites[15].playSequence(50 + stationKey, 0 + stationKey, false);
      }

    }

    computeSlotPositions();

    gameVars[33] = -1;
  }

  public static final void computeSlotPositions() {
    
    stampStationPos = new int[7];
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

        xOffset = unpackInt(packedPos, 0);
        yOffset = unpackInt(packedPos, 1);
      }

      stampStationPos[i] = packInts(xOffset, yOffset);
      if (i == 6) {
        stampStationPos[i] = packInts(xOffset + 10, yOffset);
      }
      xOffset += getSlotWidth(iSlot);
      // 3-pixel gap between neighbouring slots.
      xOffset += 3;
    }

  }

  public static final int getRowOrigin(int rowIndex) {

    int rowStartX = 0;
    int rowStartY = 0;

    int rowIndentX = 20 + gameVars[11];
    int rowBaseY = 13;
    switch (rowIndex) {
    case 0:
      rowStartX = rowIndentX;
      rowStartY = rowBaseY;
      break;
    case 1:
      rowStartX = rowIndentX;
      rowBaseY = stampLaneY[rowIndex - 1];
      rowStartY = rowBaseY + 3;
      break;
    case 2:
      rowStartX = 40;
      rowBaseY = stampLaneY[rowIndex - 1];
      rowStartY = rowBaseY + 3;
      break;
    }
    return packInts(rowStartX, rowStartY);

  }

  public static final void drawSlotStations(Graphics buffer) {

    for (int i = 0; i < 7; i++) {
      drawSlotStation(buffer, unpackInt(stampStationPos[i], 0), unpackInt(
          stampStationPos[i], 1), i);
    }

  }

  public static final boolean isSlotMarked(int i) {
    if ((stampStationFlags[i] & (1 << 0)) != 0) {
      return true;
    }
    return false;
  }

  public static final void drawSlotStation(Graphics graphics, int x,
      int y, int slotIndex) {

    int slotValue = gameVars[4 + slotIndex] & 0xFF;

    if (slotValue == 0xFF) {
      return;
    }

    if (slotValue < 4) {
      sprites[13].paintFrame(graphics, 20 + slotValue, x, y, 0, 0, 0);
      sprites[13].advanceFrame(20 + slotValue, animFrozen);
    }
    else if (slotValue <= 7) {
      int useImage = getStationPalette(slotValue);

      sprites[17].setCurrentPalette(useImage);
      sprites[17].paintFrame(graphics, 20 + slotValue, x, y, 0, 0, 0);
      sprites[17].advanceFrame(20 + slotValue, animFrozen);
    }

  }

  public static final int getStationPalette(int slotValue) {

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

  public static final void nextStampWidget() {

    gameVars[27]++;
    // After the first pass the index alternates between 19 and 20.
    if (gameVars[27] >= 21) {
      gameVars[27] = 19;
    }

    gameVars[28] = getOffsetValue(gameVars[27], 2);

    sprites[gameVars[27]].playSequence(9, gameVars[28], false);

  }

  public static final void showStampWidgetResult(int phaseIndex) {

    // Only the first result after nextStampWidget changes the animation; later results are ignored
    // until the next level.
    if (gameVars[28] != getOffsetValue(gameVars[27], 2)) {
      return;
    }

    gameVars[28] = getOffsetValue(gameVars[27], phaseIndex);
    sprites[gameVars[27]].playSequence(9, gameVars[28], false);

  }

  public static final boolean isStampWidgetDone() {

    // Ready once a result has been shown and its animation has finished.
    if (getOffsetValue(gameVars[27], 2) != gameVars[28] && sprites[gameVars[27]].isLastFrame(9)) {
      return true;
    }
    return false;
  }

  public static final void loadSettings() {

    gameVars[0] = mapData[3][16 + 32 * stageIndex] & 0xFF;
    gameVars[1] = gameVars[0];

    gameVars[18] = mapData[3][17 + 32 * stageIndex] & 0xFF;

    gameVars[2] = (mapData[3][18 + 32 * stageIndex] & 0xFF);

    initStampKeyMasks();

  }

  public static final void updateEndState() {

    // The miss limit is checked first and wins over the success count when both hold.
    if (gameVars[19] >= gameVars[2]) {

      sprites[18].playSequence(0, 4, false);
      sprites[18].playSequence(1, 4, false);

      stampWon = false;

      // 48 ticks.
      gameVars[34] = 4 * 12;

      return;
    }

    if ((gameVars[20]) == gameVars[0]) {

      sprites[18].playSequence(0, 3, false);
      sprites[18].playSequence(1, 3, false);

      stampWon = true;

      gameVars[34] = 4 * 12;
    }

  }

  public static final boolean areBothDone() {
    if (sprites[18].isLastFrame(1) && sprites[18].isLastFrame(0)) {
      return true;
    }
    return false;
  }

/*
 * All game state is static, so there is one game screen at a time. runCraneGame(0) must run before
 * codes 1 and 2, and it needs sprites and mapData already loaded.
 */

    // code 0 sets up the game screen, 1 updates it, 2 draws it, 3 releases its data
    public static final void runCraneGame(int code) {
        if (code == 0) {
            gameFrames = 0;
            craneViewY = 1599840;
            craneHeading = 0;
            craneHookY = 20;
            selectionX = 20;
            messageTimer = 0;

            gameVars = new int[8];
            // Each level has an 8-byte record starting at byte 10 of mapData[4]. For stageIndex
            // 2 that is bytes 26..33. The & 0xFF reads them as 0..255, and entries 1 and 2 are
            // scaled by 1000.
            gameVars[0] = mapData[4][10 + 8 * stageIndex] & 0xFF;
            gameVars[1] = (mapData[4][11 + 8 * stageIndex] & 0xFF) * 1000;
            gameVars[2] = (mapData[4][12 + 8 * stageIndex] & 0xFF) * 1000;
            gameVars[3] = mapData[4][13 + 8 * stageIndex] & 0xFF;
            gameVars[4] = mapData[4][14 + 8 * stageIndex] & 0xFF;
            gameVars[5] = mapData[4][15 + 8 * stageIndex] & 0xFF;
            gameVars[6] = mapData[4][16 + 8 * stageIndex] & 0xFF;
            gameVars[7] = mapData[4][17 + 8 * stageIndex] & 0xFF;

            // Header of mapData[4]: the count in byte 4 sizes craneHeaderA, read from byte 0 on,
            // and the count in byte 9 sizes craneHeaderB, read from byte 5 on.
            craneHeaderA = new int[mapData[4][4] & 0xFF];
            craneHeaderB = new int[mapData[4][9] & 0xFF];
            for (int i = 0; i < craneHeaderA.length; ++i) {
                craneHeaderA[i] = mapData[4][0 + i] & 0xFF;
            }
            for (int i = 0; i < craneHeaderB.length; ++i) {
                craneHeaderB[i] = mapData[4][5 + i] & 0xFF;
            }
            for (int i = 0; i < 10; ++i) {
                sprites[22].playSequence(45 + i, 28, true);
            }
            sprites[22].playSequence(0, 18, true);
            sprites[22].playSequence(42, 21, false);
            sprites[22].playSequence(44, 27, true);
            sprites[22].playSequence(41, 25, true);
            sprites[23].playSequence(80, 0, true);
            sprites[23].playSequence(81, 1, true);
            sprites[23].playSequence(82, 2, true);
            sprites[23].playSequence(83, 3, true);
            sprites[23].playSequence(84, 4, true);
            sprites[23].playSequence(85, 5, true);
            sprites[23].playSequence(86, 6, true);
            sprites[23].playSequence(63, 10, true);
            sprites[23].playSequence(64, 12, true);
            sprites[23].playSequence(65, 9, true);
            sprites[23].playSequence(66, 11, true);
            sprites[23].playSequence(69, 7, true);
            sprites[23].playSequence(70, 8, true);
            sprites[23].playSequence(71, 20, true);
            sprites[23].playSequence(72, 21, true);
            sprites[23].playSequence(73, 19, true);
            sprites[23].playSequence(74, 24, true);
            sprites[23].playSequence(55, 13, true);
            sprites[23].playSequence(56, 14, true);
            sprites[23].playSequence(57, 15, true);
            sprites[23].playSequence(58, 16, true);
            sprites[23].playSequence(59, 17, true);
            sprites[23].playSequence(60, 18, true);

            craneShaking = false;
            craneCenterX = 95;

            craneStack = iNewRingBuffer(3);
            craneFarLayer = iNewRingBuffer(3);
            craneMidLayer = iNewRingBuffer(2);
            craneNearLayer = iNewRingBuffer(2);

            matchCount = 1;
            craneFarSlot = 3;
            int offset = 0;
            // Three starting blocks at y 66, -25 and -116, spaced 91 px apart.
            for (int i = 0; i < 3; ++i) {
                int[] NEW = newFarPiece(0, 66 - offset, 80 + i);
                iRBAddLast(craneFarLayer, NEW);
                offset += 91;
            }

            for (int i = 0; i < 2; ++i) {
                int[] NEW = newBackdropPiece(0, i * (-189), 71 + i);
                iRBAddLast(craneMidLayer, NEW);
            }
            for (int i = 0; i < 2; ++i) {
                int[] NEW = newBackdropPiece(0, i * (-189), 73 + i);
                iRBAddLast(craneNearLayer, NEW);
            }

            craneMissed = false;
            craneHintOn = false;
            craneMissLeft = false;
            craneMissRight = false;
            craneLandShift = 0;
            // craneEnergyMax is the full energy bar and craneEnergy starts full. drawEnergyBar divides by
            // craneEnergyMax, so it must be nonzero whenever craneEnergyOn is true.
            craneEnergyMax = gameVars[1];
            craneEnergy = craneEnergyMax;
            craneEnergyOn = false;
            tutorialActive = false;
            craneMisses = 0;
            craneGroundY = 160;
            craneSwingDir = 0;
            craneSwingAngle = 0;
            craneSwingAmp = 0;
            craneAngleStep = 0;
            craneSway = 0;
            craneSwayRange = 0;
            craneSwayStep = 0;
            popupVisible = true;
            craneSavedDir = 0;
            craneFallSpeed = 40;
            // Block sizes come from frame 0 of sprite 22, so that sprite must be loaded first.
            craneBlockWidth = sprites[22].getFrameWidth(sprites[22].getCurrentFrame(0));
            craneHalfWidth = craneBlockWidth >> 1;
            craneHitWidth = 26;
            craneBlockHeight = sprites[22].getFrameHeight(sprites[22].getCurrentFrame(0));
            floatY = 0;
            craneSurfaceBox = new int[4];
            craneDropBox = new int[4];
            craneToppleList = iNewRingBuffer(3);
            craneBlockCount = 0;
            bonusX = 150;
            cranePhase = 16;
            dropState = 16;
            craneSwingMode = 16;
            dragY = 30;
            craneMultiplier = 1;
            craneScore = 0;

            playMusic(11, -1);
            craneHoldTicks = 2;
            craneSwingHeld = false;
            bannerTime = -1;
            gameState = 7;
            initLevel();
        }

        if (code == 1) {
            if (gameState != 17) {
                switch (cranePhase) {
                    case 16:
                        decayEnergy();
                        updateRotation();
                        updateSwingCenter();
                        // When the game ends this frame, the rest of the update is skipped.
                        if (checkGameEnd()) {
                            break;
                        }

                        switch (dropState) {
                            case 16:
                                if (isInputActive()) {
                                    // A new drop starts only with the swing running and no hint
                                    // animation showing.
                                    if (craneSwingMode == 16) {
                                        if (!craneHintOn) {
                                            spawnDropBlock();
                                            craneLandedOk = false;
                                            craneMissed = false;
                                            dropState = 32;
                                        }
                                    }
                                }
                                break;

                            case 32:
                                // craneMissed is set by updateFalling on a miss. A miss costs one of
                                // the gameVars[3] allowed falls.
                                if (craneMissed) {
                                    dropState = 37;
                                    // craneMisses is a byte, so it wraps after 127.
                                    ++craneMisses;
                                    tutorialActive = false;
                                    break;
                                }

                                if (updateFalling()) {
                                    if (craneLandedOk) {
                                        craneScore += 1 * craneMultiplier;
                                        craneBlockCount++;
                                        if (craneBlockCount % 10 == 0) {
                                            playMusic(-1, -2);
                                        }
                                        dropState = 80;
                                        // 1 + (count - 1) is the sprite slot of the newest stacked
                                        // block, because updateSwing animates block c in slot 1 +
                                        // c.
                                        playLandingAnim(iRBSize(craneStack) + 1 - 1);
                                    } else {
                                        ++craneMisses;
                                        craneToppling = true;
                                        craneCollapseBusy = true;
                                        dropState = 64;
                                        tutorialActive = false;
                                        startShake(true);
                                        craneSwingMode = 32;
                                        initTopple();
                                        startToppleAnims();
                                        if (iRBSize(craneToppleList) > 1) {
                                            playMusic(1, -2);
                                        } else {
                                            playMusic(-1, -2);
                                        }
                                    }
                                }
                                break;

                            case 37:
                                if (finishMissAnimation()) {
                                    resetDrop();
                                    craneMultiplier = 1;
                                    craneEnergyOn = false;
                                    tutorialActive = false;
                                    clearItemFlags();
                                }
                                break;

                            case 64:
                                updateShake();
                                updateTopple();
                                break;

                            case 80:
                                if (isAnimDone()) {
                                    resetDrop();
                                    // A full stack of 3 switches to the scroll phase, which moves
                                    // the stack down.
                                    if (iRBSize(craneStack) == 3) {
                                        cranePhase = 32;
                                    }
                                }
                                break;
                        }

                        switch (craneSwingMode) {
                            case 16:
                                updateSwing();
                                break;
                            case 32:
                                clearCollapseBusy();
                                break;
                        }

                        // craneCollapseBusy is cleared every frame while craneSwingMode is 32, so in practice the
                        // collapse ends when craneToppling clears.
                        if (!craneToppling && !craneCollapseBusy && dropState == 64) {
                            craneSwingMode = 16;
                            resetDrop();
                            if (iRBSize(craneStack) == 3) {
                                cranePhase = 32;
                            }
                        }
                        break;

                    case 32:
                        updateSwingCenter();
                        updateSwing();
                        updateRotation();
                        scrollSky();
                        scrollBackdrops();
                        // Moves every stacked block down 5 px per frame until the bottom block
                        // reaches y 160. An empty stack ends the phase at once.
                        if (advanceStack()) {
                            cranePhase = 16;
                        }
                }
            }

            update();
        }


        if (code == 2) {
            // State 17 freezes the scene unless forceRedraw is set, but the status bar is still
            // drawn.
            if (gameState != 17 || forceRedraw) {

                // While shaking, the clip is moved against the translate so it stays fixed on
                // screen.
                addClip(screenGraphics, 0, 0, 128, 156);
                if (dropState == 64) {
                    applyShakeTranslate(screenGraphics);
                    if (craneShaking) {
                        addClip(screenGraphics, 0, 0 - craneShakeDir * craneShakeSize, 128, 156);
                    }
                }

                drawTiled(0, screenGraphics, 0, 0, 0, craneViewY);
                setClip(screenGraphics, 0, 0, 128, 160);
                drawBlocks(screenGraphics, 0);
                drawMidLayer(screenGraphics, 0);
                drawNearLayer(screenGraphics, 0);
                drawCrane(screenGraphics);
                drawCraneStack(screenGraphics);
                drawCraneBase(screenGraphics);
                drawHintAnimation(screenGraphics);
                drawMissAnimation(screenGraphics);
                if (dropState == 64) {
                    drawItemList(screenGraphics);
                    removeShakeTranslate(screenGraphics);
                }
                removeClip(screenGraphics);
            }

            // status bar
            drawScreen(screenGraphics);
            drawEnergyBar(screenGraphics);
            drawStatusBar(screenGraphics,
                    gameVars[3], gameVars[3] - craneMisses,
                    craneBlockCount + "/" + gameVars[4], 10);
            if (craneScore > 0) {
                sprites[29].drawText(screenGraphics,
                        "~2" + craneScore,
                        34, 0, 20);
            }
        }

        // Drops the per-level arrays and lists. Code 0 must run again before the next update.
        if (code == 3) {
            craneHeaderA = null;
            craneHeaderB = null;

            craneStack = null;
            craneDropBlock = null;
            craneToppleBlock = null;
            craneToppleList = null;
            craneMidLayer = null;
            craneNearLayer = null;
            craneFarLayer = null;
            craneSurfaceBox = null;
            craneDropBox = null;
        }
    }

    public static final void initLevel() {
        invalidateTileView();
    }

    public static final void drawCraneSky(Graphics g, int row, int skyTopY) {
        int skyShift;
        skyShift = craneViewY - skyTopY;
        fillCraneSky(g, skyShift);
    }

    public static final void updateSwingCenter() {
        // craneCenterX moves linearly with craneHeading in each quarter. With gameVars[6] 20, craneHeading 45
        // gives 105 and 225 gives 85. A craneHeading outside 0..360 leaves craneCenterX unchanged.
        if (craneHeading >= 0 && craneHeading <= 90) {
            int delta = gameVars[6] * craneHeading / 90;
            craneCenterX = ((95 - gameVars[6]) > (95 + delta)) ? (95 - gameVars[6]) : (95 + delta);
        } else if (craneHeading > 90 && craneHeading <= 180) {
            int delta = gameVars[6] * (180 - craneHeading) / 90;
            craneCenterX = ((95 - gameVars[6]) > (95 + delta)) ? (95 - gameVars[6]) : (95 + delta);
        } else if (craneHeading > 180 && craneHeading <= 270) {
            int delta = gameVars[6] * (craneHeading - 180) / 90;
            craneCenterX = ((95 + gameVars[6]) < (95 - delta)) ? (95 + gameVars[6]) : (95 - delta);
        } else if (craneHeading > 270 && craneHeading <= 360) {
            int delta = gameVars[6] * (360 - craneHeading) / 90;
            craneCenterX = ((95 + gameVars[6]) < (95 - delta)) ? (95 + gameVars[6]) : (95 - delta);
        }
    }

    public static final void clearItemFlags() {
        Object iter = iRBIterator(craneStack);
        int count = 0;
        while (iRBHasMoreElements(craneStack, iter)) {
            int[] item = (int[]) iRBNextElement(craneStack, iter);
            item[8] = 0;
        }
    }

    public static final void decayEnergy() {
        if (craneEnergyOn) {
            // Drains 50 per frame. A full bar of 3000 lasts 60 frames, and at zero the combo falls
            // back to 1.
            craneEnergy -= 50;
            if (craneEnergy <= 0) {
                craneEnergy = 0;
                craneEnergyOn = false;
                tutorialActive = false;
                clearItemFlags();
                craneMultiplier = 1;
            }
        }
    }

    public static final void spawnDropBlock() {
        craneDropBlock = newDropBlock(getHookX(), getHookY());
    }

    public static final void drawEnergyBar(Graphics g) {
        g.setColor(0x8D37C1);
        g.fillRect(48, 3, 34, 7);
        if (craneEnergyOn) {
            g.setColor(0xFFFF00);
            // The multiply comes before the divide to keep integer precision. With craneEnergy
            // 1500 of craneEnergyMax 3000, the bar is 34 * 1500 / 3000 = 17 px.
            g.fillRect(48, 3, 34 * craneEnergy / craneEnergyMax, 7);
        }
    }

    public static final boolean advanceStack() {
        if (isBelowLimit()) {
            Object iter = iRBIterator(craneStack);
            while (iRBHasMoreElements(craneStack, iter)) {
                int[] item = (int[]) iRBNextElement(craneStack, iter);
                item[1] += 5;
                bonusX += 5;
            }
            craneGroundY += 5;
            return false;
        } else {
            return true;
        }
    }

    public static final boolean isBelowLimit() {
        if (iRBSize(craneStack) == 0) {
            return false;
        }
        int[] item = (int[]) iRBPeekFirst(craneStack);
        if (item[1] < 160) {
            return true;
        } else {
            return false;
        }
    }

    public static final int getTargetX() {
        // craneBlockCount > 0 is taken to mean craneStack is non-empty. knockOffBlocks decrements it
        // with every block it removes to keep the two in step. With nothing stacked, the landing
        // target is the fixed base at x 39, y 150, width 50.
        if (craneBlockCount == 0) {
            return 39;
        }
        int[] item = (int[]) iRBPeekLast(craneStack);
        return item[6];
    }

    public static final int getBaseY() {
        if (craneBlockCount == 0) {
            return 150;
        }
        int[] item = (int[]) iRBPeekLast(craneStack);
        return item[7];
    }

    public static final int getBlockWidth() {
        if (craneBlockCount == 0) {
            return 50;
        }
        return craneBlockWidth;
    }

    public static final void computeSwing() {
        if (craneBlockCount == 0) {
            return;
        }
        Object item1 = null;
        Object item2 = null;
        int index1 = 0;
        int index2 = 0;
        // messageTimer is capped at 25 here. It grows by 3 per landing only after the 5th block, and
        // the value used is the one from before the increment.
        craneSwayRange = toFixed(messageTimer < 25 ? messageTimer : 25);
        if (craneBlockCount > 4) {
            messageTimer += 3;
            craneSwingAmp = fixedMul(10, fixedDiv(craneSwayRange, 25));
        } else {
            craneSwingAmp = 0;
        }

        if (craneSavedDir < 0) {
            craneSwingDir = -1;
        } else {
            craneSwingDir = 1;
        }
        // Per-frame step of the swing = amplitude / gameVars[7], so gameVars[7] must be nonzero.
        // When the amplitude has no integer part, the step falls back to a quarter of toFixed(1).
        craneAngleStep = fixedDiv(craneSwingAmp, toFixed(gameVars[7]));
        craneSwayStep = fixedDiv(craneSwayRange, toFixed(gameVars[7]));

        if (craneSwingAmp >> 8 == 0) {
            craneSwingDir = 1;
            craneAngleStep = toFixed(1) >> 2;
        }
    }

    /**
     * Holds the swing still at each end. Calls return true, true, then false with craneHoldTicks 2,
     * 1, -1, so three frames pass with no motion before craneHoldTicks is reset to 2.
     */
    public static final boolean tickWobble() {
        if (--craneHoldTicks < 0) {
            craneHoldTicks = 2;
            return false;
        } else {
            return true;
        }
    }

    public static final void updateSwing() {
        if (craneBlockCount == 0) {
            return;
        }
        int angle = craneSwingAmp >> 8;

        if (!craneSwingHeld) {
            // With a nonzero amplitude, craneSwingAngle (the angle) swings between ±craneSwingAmp and
            // reverses with a pause when it overshoots. Otherwise the angle decays toward 0 while
            // craneSway (the sideways sway) bounces within ±craneSwayRange.
            if (angle != 0) {
                if (craneSwingDir > 0) {
                    craneSwingAngle += craneAngleStep;
                } else {
                    craneSwingAngle -= craneAngleStep;
                }
                if (Math.abs(craneSwingAngle) > craneSwingAmp) {
                    craneSwingHeld = true;
                    if (craneSwingAngle > 0) {
                        craneSwingAngle -= craneAngleStep;
                    } else {
                        craneSwingAngle += craneAngleStep;
                    }
                    craneSwingDir = -craneSwingDir;
                }
                if (craneSwingDir > 0) {
                    craneSway += craneSwayStep;
                } else {
                    craneSway -= craneSwayStep;
                }
            } else {
                int r;
                if ((r = craneSwingAngle >> 8) > 0 && false == craneSwingHeld) {
                    craneSwingAngle -= craneAngleStep;
                } else if (r < 0) {
                    craneSwingAngle += craneAngleStep;
                }
                if (craneSwingDir > 0 && false == craneSwingHeld) {
                    craneSway += craneSwayStep;
                } else {
                    craneSway -= craneSwayStep;
                }
                if (Math.abs(craneSway) > craneSwayRange) {
                    craneSwingHeld = true;
                    if (craneSway > 0) {
                        craneSway = craneSwayRange;
                    } else {
                        craneSway = -craneSwayRange;
                    }
                    craneSwingDir = -craneSwingDir;
                }
            }
        } else {
            craneSwingHeld = tickWobble();
        }

        int r = craneSwingAngle >> 8;
        int v = craneSway >> 8;

        Object iter = iRBIterator(craneStack);
        int c = 0;
        int[] source = (int[]) iRBPeekFirst(craneStack);
        int[] item = null;
        int bl = 0;
        int id = 0;

        while (iRBHasMoreElements(craneStack, iter)) {
            item = (int[]) iRBNextElement(craneStack, iter);

            // rotate each block around the bottom block by the current swing angle
            if (r != 0) {
                int[] target;
                target = rotate(item[0] - source[0], item[1] - source[1], r);
                item[6] = target[0];
                item[7] = target[1];
                item[6] += source[0];
                item[7] += source[1];
                item[6] += v;
            } else {
                item[6] = item[0] + v;
                item[7] = item[1];
            }

            bl = Math.abs(craneSwingAmp);
            id = Math.abs(craneSwingAngle);
            // The tilt frame is used only past half the amplitude. id = 1 + |angle| >> 9, capped
            // at 4. Negative angles use frames 9..12, positive 14..17, and upright is 18.
            if (r != 0 && id >= bl >> 1) {
                id = (1 + (id >> 9) < 4) ? 1 + (id >> 9) : 4;
            } else {
                id = 0;
            }

            // Skipped during the landing animation so it is not overwritten.
            if (dropState != 80) {
                if (id == 0) {
                    sprites[22].playSequence(1 + c, 18, false);
                } else {
                    if (craneSwingAngle < 0) {
                        sprites[22].playSequence(1 + c, 8 + id, false);
                    } else {
                        sprites[22].playSequence(1 + c, 13 + id, false);
                    }
                }
            }

            ++c;
        }
    }

    public static final void applyShakeTranslate(Graphics g) {
        if (craneShaking) {
            g.translate(0, craneShakeDir * craneShakeSize);
        }
    }

    public static final void removeShakeTranslate(Graphics g) {
        if (craneShaking) {
            g.translate(0, -craneShakeDir * craneShakeSize);
        }
    }

    public static final void startShake(boolean skip) {
        craneShaking = true;
        // The mask makes the value non-negative before the modulo, so the shake starts at 2..5 px.
        craneShakeSize = (random.nextInt() & Integer.MAX_VALUE) % 4 + 2;
        craneShakeDir = 1;

        // A first shake queues two more, each started 3 frames after the previous one stops.
        if (skip) {
            craneShakesLeft = 2;
            craneShakeDelay = 3;
        }
    }

    public static final void updateShake() {
        if (craneShaking) {
            // The shake shrinks by 2 per frame and flips direction. Starting at 5 it goes 3, 1,
            // then 0 (clamped from -1), which ends it.
            craneShakeSize -= 2;
            craneShakeDir = -craneShakeDir;
            if (craneShakeSize < 0) {
                craneShakeSize = 0;
            }
            if (craneShakeSize == 0) {
                craneShaking = false;
            }
        } else {
            if (craneShakesLeft != 0) {
                if (--craneShakeDelay == 0) {
                    craneShakeDelay = 3;
                    craneShakesLeft--;
                    startShake(false);
                }
            }
        }
    }

    public static final void updateTopple() {
        int c = 0;
        int toppleTotal = iRBSize(craneToppleList);
        boolean allToppled = true;

        Object iter = iRBIterator(craneToppleList);
        while (iRBHasMoreElements(craneToppleList, iter)) {
            int[] item = (int[]) iRBNextElement(craneToppleList, iter);
            // Advances one block per call. Only the block at index craneToppleNext may start its
            // fall, and only once its cell is enabled. A new cell opens every 2 calls.
            if (c != craneToppleNext) {
                ++c;
                continue;
            } else {
                if (item[3] == 1 && craneToppleReady[craneToppleNext]) {
                    sprites[22].playSequence(21 + craneToppleNext, 19, false);
                    craneToppleNext++;
                } else if (item[4] == 1 && craneToppleReady[craneToppleNext]) {
                    sprites[22].playSequence(21 + craneToppleNext, 20, false);
                    craneToppleNext++;
                }
                break;
            }
        }
        if (--craneToppleDelay <= 0 && craneToppleNext < craneToppleReady.length) {
            craneToppleReady[craneToppleNext] = true;
            craneToppleDelay = 2;
        }

        for (int i = 0; i < (toppleTotal - 0); ++i) {
            allToppled &= sprites[22].isLastFrame(21 + i);
        }
        // craneToppling stays set until every fall animation in slots 21.. has finished, and only then is
        // craneToppleList emptied.
        craneToppling = !allToppled;
        if (!craneToppling) {
            iClearRingBuffer(craneToppleList);
        }
    }

    public static final void clearCollapseBusy() {
        craneCollapseBusy = false;
    }

    public static final void fillSurfaceBox(int[] table) {
        table[0] = getTargetX();
        table[1] = getBaseY() - 5;
        table[2] = getBlockWidth();
        table[3] = 10;
    }

    public static final void fillDropBox(int[] table) {
        if (craneDropBlock == null) {
            return;
        }
        // The shift applies to the difference, so the 26 px hit box is centred in the block. A 40
        // px block gives an offset of 7.
        table[0] = craneDropBlock[0] + (craneBlockWidth - craneHitWidth >> 1);
        table[1] = craneDropBlock[1] + craneBlockHeight - 5;
        table[2] = craneHitWidth;
        table[3] = 10;
    }

    public static final boolean boxesOverlap() {
        fillSurfaceBox(craneSurfaceBox);
        fillDropBox(craneDropBox);

        // The vertical test only checks that the falling box has reached the surface top, so any
        // block already below it counts as contact. The horizontal edges are inclusive.
        if (craneDropBox[1] >= craneSurfaceBox[1] && craneDropBox[0] + craneDropBox[2] >= craneSurfaceBox[0] && craneDropBox[0] <= craneSurfaceBox[0] + craneSurfaceBox[2]) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean finishMissAnimation() {
        if (sprites[22].isLastFrame(43)) {
            craneMissLeft = false;
            craneMissRight = false;
            return true;
        }
        return false;
    }

    public static final void drawMissAnimation(Graphics g) {
        if (craneMissLeft) {
            sprites[22].paintFrame(g, 43, 40, 150, 0, 0, 0);
            sprites[22].advanceFrame(43, animFrozen);
        } else if (craneMissRight) {
            sprites[22].paintFrame(g, 43, 80, 150, 0, 0, 0);
            sprites[22].advanceFrame(43, animFrozen);
        }
    }

    public static final boolean updateFalling() {
        int c = 0;
        // Passing y 160 is a miss. Which miss animation plays depends on the side of the target
        // the block fell.
        if (craneDropBlock[1] >= 160) {
            playMusic(12, -2);
            craneMissed = true;
            if (craneDropBlock[0] < getTargetX()) {
                craneMissLeft = true;
                sprites[22].playSequence(43, 23, false);
            } else {
                craneMissRight = true;
                sprites[22].playSequence(43, 22, false);
            }
        } else {
            // Gravity: the fall speed starts at 40 and gains 2 per frame, and it is reset to 40 on
            // contact.
            craneDropBlock[1] += craneFallSpeed;
            craneFallSpeed += 2;
            if (boxesOverlap()) {
                craneFallSpeed = 40;
                if (craneBlockCount != 0) {
                    int index = iRBSize(craneStack) - 0;
                    int[] target;
                    // Snaps the landed block onto a swinging stack. The offset (0, n *
                    // craneBlockHeight) from the bottom block is rotated by the current angle, then (n
                    // - 1) * craneBlockHeight is taken back so the result is measured from the top
                    // block. At angle 0 with n = 2, target[1] = 2h - h = h, the same as the
                    // unswung branch.
                    target = rotate(0, index * craneBlockHeight, craneSwingAngle >> 8);
                    target[1] -= (index - 1) * craneBlockHeight;
                    craneDropBlock[0] += target[0];
                    craneDropBlock[1] = getBaseY() - target[1];
                } else {
                    craneDropBlock[1] = getBaseY() - craneBlockHeight;
                }

                craneLandedOk = checkBounds();
                if (craneLandedOk) {
                    // The stack holds at most 3 blocks. The oldest is dropped before the new one
                    // is added, so slot 1 + count in sprite 22 is the new block's slot.
                    if (iRBSize(craneStack) == 3) {
                        iRBRemoveFirst(craneStack);
                    }
                    sprites[22].playSequence(1 + iRBSize(craneStack) - 0, 18, false);
                    classifyLanding();
                    iRBAddLast(craneStack, craneDropBlock);
                    if (craneDropBlock[5] == 0 && craneBlockCount > 0) {
                        craneEnergyOn = true;
                        tutorialActive = true;
                        craneHintOn = true;
                        // Each bonus landing shortens the next energy bar by 100, but never below
                        // gameVars[2]. For example, 3000 becomes 2900.
                        craneEnergyMax -= 100;
                        craneEnergyMax = gameVars[2] > craneEnergyMax ? gameVars[2] : craneEnergyMax;
                        craneEnergy = craneEnergyMax;
                        sprites[22].playSequence(42, 21, false);
                        playMusic(-1, -2);
                    } else {
                        playMusic(1, -2);
                    }
                    keepSwingDir();
                    // computeSwing runs before runCraneGame increments craneBlockCount, so the first
                    // landing on the base still sees 0 and leaves the swing unset.
                    computeSwing();
                    craneDropBlock = null;
                }
                return true;
            }
        }
        return false;
    }

    public static final boolean isAnimDone() {
        if (sprites[22].isLastFrame(1 + iRBSize(craneStack) - 1)) {
            return true;
        } else {
            return false;
        }
    }

    public static final void drawHintAnimation(Graphics g) {
        if (craneHintOn) {
            sprites[22].paintFrame(g, 42, getTargetX(), getBaseY(), 0, 0, 0);
            sprites[22].advanceFrame(42, animFrozen);
        }
        if (sprites[22].isLastFrame(42)) {
            craneHintOn = false;
        }
    }

    public static final void knockOffBlocks(int move) {
        if (move == 0) {
            if (iRBSize(craneStack) == 0) {
                return;
            }
            floatY = ((int[]) iRBPeekLast(craneStack))[2];
            return;
        }

        // Only with 3 blocks stacked, so with the cap of 3 at most one block is removed per call.
        // The recursion halves move and stops there.
        if (iRBSize(craneStack) > 2 && topBlockFalls(move)) {
            craneToppleBlock = (int[]) iRBRemoveLast(craneStack);
            if (craneToppleBlock[5] == -1) {
                craneToppleBlock[3] = 1;
            } else if (craneToppleBlock[5] == 1) {
                craneToppleBlock[4] = 1;
            }
            addToppling(craneToppleBlock);
            craneBlockCount--;
            knockOffBlocks(move >> 1);
        }

        if (iRBSize(craneStack) == 0) {
            return;
        }
        floatY = ((int[]) iRBPeekLast(craneStack))[2];
    }

    public static final boolean topBlockFalls(int dist) {
        // The block taken off is put back on every path, so the stack is unchanged on return.
        int[] temp = (int[]) iRBRemoveLast(craneStack);

        if (temp[5] == 0) {
            iRBAddLast(craneStack, temp);
            return false;
        }

        if (temp[5] == -1 && temp[6] + craneHalfWidth - dist < getTargetX()) {
            iRBAddLast(craneStack, temp);
            return true;
        } else if (temp[5] == 1 && temp[6] + craneHalfWidth + dist > getTargetX() + craneBlockWidth) {
            iRBAddLast(craneStack, temp);
            return true;
        } else {
            iRBAddLast(craneStack, temp);
            return false;
        }
    }

    public static final int countSafeSteps(int[] itm) {
        // Returns i - 1, so -1 if the first step is already past the target, and 10 if no step of
        // 0..9 is.
        for (int i = 0; i < 10; ++i) {
            if (itm[3] == 1 && itm[2] + i > getTargetX()) {
                return i - 1;
            }
            if (itm[4] == 1 && itm[2] - i < getTargetX() + getBlockWidth()) {
                return i - 1;
            }
        }
        return 10;
    }

    public static final void addToppling(int[] item) {
        iRBAddLast(craneToppleList, item);
    }

    public static final boolean checkBounds() {
        int le = 0;

        // Within 3 px of either edge the block leans out and falls off. It is queued in craneToppleList
        // instead of being stacked.
        if (craneDropBlock[2] < getTargetX() + 3) {
            craneDropBlock[3] = 1;
            le = 1;
        } else if (craneDropBlock[2] > getTargetX() + getBlockWidth() - 3) {
            craneDropBlock[4] = 1;
            le = 1;
        }

        if (le != 0) {
            craneToppleBlock = craneDropBlock;
            addToppling(craneToppleBlock);
            knockOffBlocks(countSafeSteps(craneToppleBlock));
            return false;
        } else {
            return true;
        }
    }

    public static final void playLandingAnim(int index) {
        // craneLandShift -4..-1 maps to steps 3..0 and 1..4 to steps 4..7. For 0 the step is left as it
        // is.
        switch (craneLandShift) {
            case 4:
                sprites[22].playSequenceReversed(index, 7, false);
                break;
            case 3:
                sprites[22].playSequenceReversed(index, 6, false);
                break;
            case 2:
                sprites[22].playSequenceReversed(index, 5, false);
                break;
            case 1:
                sprites[22].playSequenceReversed(index, 4, false);
                break;
            case 0:
                break;
            case -4:
                sprites[22].playSequenceReversed(index, 3, false);
                break;
            case -3:
                sprites[22].playSequenceReversed(index, 2, false);
                break;
            case -2:
                sprites[22].playSequenceReversed(index, 1, false);
                break;
            case -1:
                sprites[22].playSequenceReversed(index, 0, false);
                break;
        }
    }

    // Ends the round once between drops (win gameVars[4] blocks, loss gameVars[3] misses); true off 8/9.
    public static final boolean checkGameEnd() {
        if (gameState != 8 && gameState != 9) {
            return true;
        }
        if (dropState != 16) {
            return false;
        }
        if (craneBlockCount >= gameVars[4]) {
            int lives = gameVars[3] - craneMisses;
            runScores[levelCode] += craneScore + lives * 100;
            resultLines = new String[5];
            resultLines[0] = strings[61] + "  " + craneScore;
            resultLines[1] = strings[115] + "  " + lives + " X 100";
            resultLines[2] = "------------------";
            resultLines[3] = strings[156] + ":  " + (craneScore + lives * 100);
            resultLines[4] = strings[158] + ":  " + runScores[levelCode];
            endRound(true);
            return true;
        }
        if (craneMisses >= gameVars[3]) {
            runScores[levelCode] = 0;
            endRound(false);
            return true;
        }
        return false;
    }

    // A new press of FIRE or '5' while the round is played (sub-state 8 or 9).
    public static final boolean isInputActive() {
        return (newPresses & 0x40020) != 0 && (gameState == 8 || gameState == 9);
    }

    // Falling block at left x, top y: [2] centre, [3]/[4] topple, [5] lean, [6]/[7] drawn, [8] mark.
    public static final int[] newDropBlock(int x, int y) {
        return new int[] {x, y, x + craneHalfWidth, 0, 0, 0, x, y, 0};
    }

    // Left x of the hooked block: pivot craneCenterX (95 ± gameVars[6]) - 31 centres it on the base.
    public static final int getHookX() {
        return craneCenterX - 31 - craneHalfWidth;
    }

    // Top y of the block on the hook (craneHookY, 20).
    public static final int getHookY() {
        return craneHookY;
    }

    // A far backdrop piece of craneFarLayer: {x, y, sprite-23 slot}.
    public static final int[] newFarPiece(int x, int y, int slot) {
        return new int[] {x, y, slot};
    }

    // A backdrop piece of craneMidLayer or craneNearLayer: {x, y, sprite-23 slot}.
    public static final int[] newBackdropPiece(int x, int y, int slot) {
        return new int[] {x, y, slot};
    }

    // Draws the far backdrop pieces (craneFarLayer) with sprite 23, dy px lower.
    public static final void drawBlocks(Graphics g, int dy) {
        Object iter = iRBIterator(craneFarLayer);
        while (iRBHasMoreElements(craneFarLayer, iter)) {
            int[] item = (int[]) iRBNextElement(craneFarLayer, iter);
            sprites[23].paintFrame(g, item[2], item[0], item[1] + dy, 0, 0, 0);
            sprites[23].advanceFrame(item[2], animFrozen);
        }
    }

    // Draws the middle backdrop pieces (craneMidLayer) with sprite 23, dy px lower.
    public static final void drawMidLayer(Graphics g, int dy) {
        Object iter = iRBIterator(craneMidLayer);
        while (iRBHasMoreElements(craneMidLayer, iter)) {
            int[] item = (int[]) iRBNextElement(craneMidLayer, iter);
            sprites[23].paintFrame(g, item[2], item[0], item[1] + dy, 0, 0, 0);
            sprites[23].advanceFrame(item[2], animFrozen);
        }
    }

    // Draws the near backdrop pieces (craneNearLayer) with sprite 23, dy px lower.
    public static final void drawNearLayer(Graphics g, int dy) {
        Object iter = iRBIterator(craneNearLayer);
        while (iRBHasMoreElements(craneNearLayer, iter)) {
            int[] item = (int[]) iRBNextElement(craneNearLayer, iter);
            sprites[23].paintFrame(g, item[2], item[0], item[1] + dy, 0, 0, 0);
            sprites[23].advanceFrame(item[2], animFrozen);
        }
    }

    // Draws the crane (41 top, 45..54 cable, 44 hook) and block slot 0, hanging or falling.
    public static final void drawCrane(Graphics g) {
        int x = getHookX() + craneHalfWidth;
        sprites[22].paintFrame(g, 41, x, 0, 0, 0, 0);
        sprites[22].advanceFrame(41, animFrozen);
        for (int i = 0; i < 10; ++i) {
            sprites[22].paintFrame(g, 45 + i, x, getHookY() * i / 10, 0, 0, 0);
            sprites[22].advanceFrame(45 + i, animFrozen);
        }
        if (dropState == 16) {
            sprites[22].paintFrame(g, 0, getHookX(), getHookY(), 0, 0, 0);
        } else if (dropState == 32 && craneDropBlock != null) {
            sprites[22].paintFrame(g, 0, craneDropBlock[0], craneDropBlock[1], 0, 0, 0);
        }
        sprites[22].advanceFrame(0, animFrozen);
        sprites[22].paintFrame(g, 44, x, getHookY(), 0, 0, 0);
        sprites[22].advanceFrame(44, animFrozen);
    }

    // Draws the stack: block c of craneStack in sprite-22 slot 1 + c at its swung position [6]/[7].
    public static final void drawCraneStack(Graphics g) {
        Object iter = iRBIterator(craneStack);
        int c = 0;
        while (iRBHasMoreElements(craneStack, iter)) {
            int[] item = (int[]) iRBNextElement(craneStack, iter);
            sprites[22].paintFrame(g, 1 + c, item[6], item[7], 0, 0, 0);
            sprites[22].advanceFrame(1 + c, animFrozen);
            ++c;
        }
    }

    // Draws the base platform (sprite 23 slot 69) 10 px above the scrolling ground line craneGroundY.
    public static final void drawCraneBase(Graphics g) {
        if (craneGroundY - 10 < 160) {
            sprites[23].paintFrame(g, 69, 39, craneGroundY - 10, 0, 0, 0);
            sprites[23].advanceFrame(69, animFrozen);
        }
    }

    // Draws the toppling blocks: block i of craneToppleList in sprite-22 slot 21 + i at [6]/[7].
    public static final void drawItemList(Graphics g) {
        Object iter = iRBIterator(craneToppleList);
        int i = 0;
        while (iRBHasMoreElements(craneToppleList, iter)) {
            int[] item = (int[]) iRBNextElement(craneToppleList, iter);
            sprites[22].paintFrame(g, 21 + i, item[6], item[7], 0, 0, 0);
            sprites[22].advanceFrame(21 + i, animFrozen);
            ++i;
        }
    }

    // Fills a tiled-buffer strip with sky, one colour per 16-px row, darker the higher its world y.
    public static final void fillCraneSky(Graphics g, int offset) {
        int top = g.getClipY();
        for (int y = top; y < top + g.getClipHeight(); y += 16) {
            int shade = (1599840 - craneViewY + offset - y) >> 6;
            shade = shade < 0 ? 0 : (shade > 31 ? 31 : shade);
            g.setColor(0x80C8F8 - shade * 0x030504);
            g.fillRect(g.getClipX(), y, g.getClipWidth(), 16);
        }
    }

    // Turns the crane: heading craneHeading advances gameVars[0] degrees per frame, wrapping at 360.
    public static final void updateRotation() {
        craneHeading = (craneHeading + gameVars[0]) % 360;
    }

    // Scrolls the tiled sky with the stack, 5 px per scroll frame.
    public static final void scrollSky() {
        craneViewY -= 5;
    }

    // Scrolls the three backdrop layers down 2, 3 and 4 px per scroll frame (far to near).
    public static final void scrollBackdrops() {
        scrollBackdrop(craneFarLayer, 2, 91);
        scrollBackdrop(craneMidLayer, 3, 189);
        scrollBackdrop(craneNearLayer, 4, 189);
    }

    // Moves a backdrop ring down dy px; a piece below the screen goes h px above the top one.
    public static final void scrollBackdrop(Object ring, int dy, int h) {
        Object iter = iRBIterator(ring);
        while (iRBHasMoreElements(ring, iter)) {
            ((int[]) iRBNextElement(ring, iter))[1] += dy;
        }
        int[] item = (int[]) iRBPeekFirst(ring);
        if (item[1] >= 160) {
            iRBRemoveFirst(ring);
            item[1] = ((int[]) iRBPeekLast(ring))[1] - h;
            if (ring == craneFarLayer) {
                item[2] = 80 + craneFarSlot;
                craneFarSlot = craneFarSlot < 6 ? craneFarSlot + 1 : 4;
            }
            iRBAddLast(ring, item);
        }
    }

    // Prepares updateTopple for a collapse: a flag per toppling block, the first starts next update.
    public static final void initTopple() {
        craneToppleReady = new boolean[3];
        craneToppleNext = 0;
        craneToppleDelay = 1;
    }

    // Loops topple slots 21..23 on upright anim 18; the dropped block (first) shows where it landed.
    public static final void startToppleAnims() {
        for (int i = 0; i < 3; ++i) {
            sprites[22].playSequence(21 + i, 18, true);
        }
        int[] item = (int[]) iRBPeekFirst(craneToppleList);
        item[6] = item[0];
        item[7] = item[1];
    }

    // Ready for the next drop: drop cycle 16, fall speed 40, no falling block.
    public static final void resetDrop() {
        dropState = 16;
        craneFallSpeed = 40;
        craneDropBlock = null;
    }

    // Classes a landing by centre offset: lean [5] -1/0/+1 (0 within 3 px), craneLandShift -4..4 (/4).
    public static final void classifyLanding() {
        int off = craneDropBlock[2] - (getTargetX() + getBlockWidth() / 2);
        craneDropBlock[5] = off < -3 ? -1 : (off > 3 ? 1 : 0);
        // A centred landing while the energy of an earlier one still runs raises the multiplier.
        if (craneDropBlock[5] == 0 && craneEnergyOn) {
            ++craneMultiplier;
        }
        craneLandShift = off / 4 < -4 ? -4 : (off / 4 > 4 ? 4 : off / 4);
        craneDropBlock[6] = craneDropBlock[0];
        craneDropBlock[7] = craneDropBlock[1];
    }

    // Keeps the sway direction across a landing (craneSavedDir, read by computeSwing): no jerk, no drift.
    public static final void keepSwingDir() {
        craneSavedDir = craneSwingDir;
    }

	public static final void drawStatusBar(Graphics graphics) {
		if (cellIntroDone) {
			sprites[27].paintFrame(graphics, 3, 0, 0, 0, 0, 0);
			sprites[27].advanceFrame(3, animFrozen);
			return;
		}
		graphics.setColor(16711680);
		setClip(graphics, 64, 80, 122, 87);
		// Bar length scales cellIntroFrames against cellIntroLength, e.g. cellIntroFrames equal to cellIntroLength
		// gives 56 px. The clip keeps it inside the frame, and the next line restores the full
		// 128x160 screen.
		graphics.fillRect(65, 81, 58 * cellIntroFrames / cellIntroLength - 2, 5);
		setClip(graphics, 0, 0, 128, 160);
		graphics.setColor(0);
		sprites[36].drawSpriteFrame(graphics, 5, 64, 80, 0, 0, 0);
		sprites[27].paintFrame(graphics, 4, 64, 145, 0, 0, 0);
		sprites[27].advanceFrame(4, animFrozen);
		sprites[27].paintFrame(graphics, 6, 0, 0, 0, 0, 0);
		sprites[27].advanceFrame(6, animFrozen);
		sprites[29].drawText(graphics, strings[53], 64, 5, 17);
	}

	/**
	 * Counts down once per full second. Time beyond 1000 ms is dropped on reset, so a long frame
	 * still counts as one second only.
	 */
	public static final void tickTimer() {
		long now = elapsedTime();
		cellMsAccum += now - cellLastTickTime;
		cellLastTickTime = now;
		if (cellMsAccum >= 1000L) {
			cellMsAccum = 0L;
			cellSecondsLeft--;
			shakeTimer--;
		}
	}

	/**
	 * Draw order sets layering; later calls paint over earlier ones.
	 */
	public static final void drawCellLayers(Graphics graphics) {
		drawCell(graphics, 6, 0, 0);
		drawSlotSprite(graphics, 5, 0, 0);
		drawCell(graphics, 4, 0, 0);
		drawSlotSprite(graphics, 3, 0, 0);
		drawCell(graphics, 1, 0, 0);
		drawSlotSprite(graphics, 4, 0, 0);
		drawCell(graphics, 5, 0, 0);
		drawSlotSprite(graphics, 7, 0, 0);
		drawSlotSprite(graphics, 2, 0, 0);
		drawCell(graphics, 0, 0, 0);
		drawSlotSprite(graphics, 1, 0, 0);
		drawCell(graphics, 2, 0, 0);
		drawCell(graphics, 3, 0, 0);
		drawSlotSprite(graphics, 0, 0, 0);
	}

	public static final void drawSlotSprite(Graphics graphics, int slot, int x,
			int y) {
		sprites[26].drawSpriteFrame(graphics, 5 + slot, x, y, 0, 0, 0);
	}

	public static final void drawCursor(Graphics graphics) {
		sprites[26].paintFrame(graphics, 0, 0, 0, 0, 0, 0);
		sprites[26].advanceFrame(0, animFrozen);
	}

	public static final void drawCell(Graphics graphics, int cell, int x, int y) {
		if (cellActive[cell]) {
			sprites[24].paintFrame(graphics, cellData[cell][3], 0 + x,
					0 + y, 0, 0, 0);
			sprites[24].advanceFrame(cellData[cell][3], animFrozen);
		}
	}

	/**
	 * Each cell owns five consecutive slots from cell * 5. Offsets: state 0 gives 0, 5 gives 1, 1
	 * and 2 give 2, 3 gives 3, 4 gives 4. E.g. cell 2 in state 4 gives 14; any other state gives
	 * -1.
	 */
	public static final int cellSequenceFor(int state, int cell) {
		int slot = -1;
		switch (state) {
		case 0:
			slot = 0 + cell * 5;
			break;

		case 1:
		case 2:
			slot = 2 + cell * 5;
			break;

		case 3:
			slot = 3 + cell * 5;
			break;

		// State 4 also plays a sound, chosen by the cell.
		case 4:
			slot = 4 + cell * 5;
			switch (cell) {
			case 0:
			case 3:
			case 5:
			case 6:
				playMusic(14, -2);
				break;

			default:
				playMusic(8, -2);
				break;
			}
			break;

		case 5:
			slot = 1 + cell * 5;
			break;
		}
		return slot;
	}

	public static final void playCellSequence(int cell, boolean looping) {
		sprites[24].playSequence(cellData[cell][3], cellData[cell][1], looping);
	}

	public static final boolean isCellFinished(int cell) {
		if (sprites[24].getCurrentFrame(cellAttackAnims[cell][2]) == 18)
			return true;
		return false;
	}

	/**
	 * cellKeyIcons row: [0] animation id, [1] type, [2] x, [3] y, [4] hidden flag; a row is drawn only
	 * while [4] is 0.
	 */
	public static final void initCellKeyIcons() {
		cellKeyIcons = new int[cellTotal][];
		for (int i = 0; i < cellTotal; i++) {
			cellKeyIcons[i] = new int[5];
			cellKeyIcons[i][0] = 40 + i;
			cellKeyIcons[i][1] = cellData[i][2];
			cellKeyIcons[i][2] = cellPosX(cellData[i][0]) + cellKeyIconDx[i];
			cellKeyIcons[i][3] = cellPosY(cellData[i][0]) + cellKeyIconDy[i];
			cellKeyIcons[i][4] = 1;
			sprites[27].playSequence(cellKeyIcons[i][0], 0 + cellKeyIcons[i][1] - 1, true);
		}

	}

	public static final void drawBlocks(Graphics graphics) {
		for (int i = 0; i < cellTotal; i++)
			if (cellKeyIcons[i][4] == 0) {
				sprites[25].paintFrame(graphics, 70 + i, cellKeyIcons[i][2],
						cellKeyIcons[i][3], 0, 0, 0);
				sprites[25].advanceFrame(70 + i, animFrozen);
				sprites[27].paintFrame(graphics, cellKeyIcons[i][0], cellKeyIcons[i][2],
						cellKeyIcons[i][3], 0, 0, 0);
				sprites[27].advanceFrame(cellKeyIcons[i][0], animFrozen);
			}

	}

	public static final int cellPosX(int position) {
		return sprites[24].getModuleX(9 + position, 0);
	}

	public static final int cellPosY(int position) {
		return sprites[24].getModuleY(9 + position, 0);
	}

	public static final void initCellAttacks() {
		cellAttackAnims = new int[cellTotal][];
		for (int i = 0; i < cellTotal; i++) {
			cellAttackAnims[i] = new int[3];
			cellAttackAnims[i][0] = 0;
			cellAttackAnims[i][1] = 1;
			cellAttackAnims[i][2] = 30 + i;
		}

	}

	public static final void updateCellAttacks() {
		for (int i = 0; i < cellTotal; i++) {
			switch (cellAttackAnims[i][0]) {
			case 0:
				if (cellAttackAnims[i][1] == 0) {
					sprites[24].playSequence(cellAttackAnims[i][2], 43 + i * 3,
							false);
					cellAttackAnims[i][0] = 1;
				}
				break;

			case 1:
				// A new trigger leaves the running state, but a finished animation is still
				// handled below in the same call.
				if (cellAttackAnims[i][1] == 1)
					cellAttackAnims[i][0] = 0;
				if (sprites[24].isLastFrame(cellAttackAnims[i][2])) {
					if (cellStrikerState != 0 && cellStrikerState != 5) {
						sprites[24].playSequence(cellAttackAnims[i][2], 40, false);
						cellStrikerHit = true;
					} else {
						cellAttackEndFx = true;
						sprites[24].playSequence(1, 65, false);
						playMusic(12, -2);
					}
					cellAttackAnims[i][1] = 1;
					cellAttackAnims[i][0] = 0;
				}
				break;
			}
		}

	}

	public static final void drawCellAttackEndFx(Graphics graphics) {
		if (cellAttackEndFx) {
			if (sprites[24].isLastFrame(1)) {
				cellAttackEndFx = false;
				return;
			}
			sprites[24].paintFrame(graphics, 1, 0, 0, 0, 0, 0);
			sprites[24].advanceFrame(1, animFrozen);
		}
	}

	/**
	 * cellStrikeAnims row: [0] state, [1] trigger where 0 starts, [2] hidden flag, [3] animation id.
	 */
	public static final void initCellStrikes() {
		cellStrikeAnims = new int[cellTotal][];
		for (int i = 0; i < cellTotal; i++) {
			cellStrikeAnims[i] = new int[4];
			cellStrikeAnims[i][0] = 0;
			cellStrikeAnims[i][1] = 1;
			cellStrikeAnims[i][3] = 91 + i;
			cellStrikeAnims[i][2] = 1;
		}

	}

	public static final void updateCellStrikes() {
		for (int i = 0; i < cellTotal; i++)
			updateCellStrike(i);

	}

	public static final void updateCellStrike(int cell) {
		switch (cellStrikeAnims[cell][0]) {
		case 0:
			if (cellStrikeAnims[cell][1] == 0) {
				sprites[24].playSequence(cellStrikeAnims[cell][3], 41 + cell * 3,
						false);
				cellStrikeAnims[cell][2] = 0;
				cellStrikeAnims[cell][0] = 1;
			}
			break;

		case 1:
			// At the end of a phase, a cell that is idle, already hit or inactive only plays a
			// sound. Otherwise it is marked pressed for updateSpawns.
			if (sprites[24].isLastFrame(cellStrikeAnims[cell][3])) {
				if (cellData[cell][10] == 0 || cellData[cell][10] == 4
						|| !cellActive[cell])
					playMusic(12, -2);
				else
					cellStruck[cell] = true;
				cellStrikeAnims[cell][0] = 0;
				cellStrikeAnims[cell][1] = 1;
				cellStrikeAnims[cell][2] = 1;
			}
			break;
		}
	}

	// Picks a random active cell and assigns it random timings from a stats row.
	public static final int pickCell() {
		// Roll is 0..100. Each active cell claims the next cellPickWeight-wide band, so with 3 active
		// cells (cellPickWeight 33) the bands end at 33, 66 and 99, and a roll of 100 picks nothing.
		int roll = (random.nextInt() & Integer.MAX_VALUE) % 0x65 + 0;
		int threshold = cellPickWeight;
		int picked = -1;
		for (int cell = 0; cell < cellTotal; cell++)
			if (cellActive[cell])
				if (roll <= threshold) {
					picked = cell;
					break;
				} else {
					threshold += cellPickWeight;
				}

		int statRow = (random.nextInt() & Integer.MAX_VALUE) % 0x65 + 0;
		for (int row = 0; row < cellTimings.length; row++)
			if (statRow > cellTimings[row][3] || statRow > cellTimings[row][3])
				continue;
			else {
				statRow = row;
				break;
			}

		// No cell picked: return -1 without touching cellData.
		if (picked < 0)
			return -1;
		// [5]/[6] and [7]/[8] are reload/countdown pairs. Each countdown starts full and is
		// refilled from its reload value when it expires.
		cellData[picked][5] = cellTimings[statRow][0];
		cellData[picked][6] = cellData[picked][5];
		cellData[picked][7] = cellTimings[statRow][1];
		cellData[picked][8] = cellData[picked][7];
		cellData[picked][9] = cellTimings[statRow][2];
		return picked;
	}

	public static final void updateSpawns() {
		int busy = 0;
		for (int cell = 0; cell < cellTotal; cell++)
			if (cellActive[cell] && cellData[cell][10] != 0)
				busy++;

		if (busy < gameVars[5]) {
			--cellSpawnCountdown;
			// Retries a pick when the spawn delay runs out or after every third tick that got
			// here.
			if (cellSpawnCountdown <= 0 || ++cellSpawnRetries > 2) {
				// Uniform in gameVars[4]..gameVars[3] inclusive, e.g. 10 and 20 give 11 values, 10
				// through 20.
				cellSpawnDelay = ((random.nextInt() & Integer.MAX_VALUE) % (gameVars[3]
						- gameVars[4] + 1))
						+ gameVars[4];
				cellSpawnPending = true;
				int candidate = cellChosen;
				try {
					// Re-rolls until the pick differs from the current cellChosen. Any exception
					// ends the retries and keeps the last candidate.
					for (; cellChosen == candidate; candidate = pickCell())
						;
				} catch (Exception ignored) {
				}
				cellChosen = candidate;
				if (cellSpawnCountdown <= 0)
					cellSpawnCountdown = cellSpawnDelay;
				if (cellSpawnRetries > 2)
					cellSpawnRetries = 0;
			}
		}
		// Per-cell state in cellData[cell][10]: 0 idle, then 1 after being chosen; 1 goes to 3 or
		// 2 when [6] runs out; 3 goes to 2 and 4 goes to 0 when their animation ends; 2 goes to 0
		// when [8] runs out.
		for (int cell = 0; cell < cellTotal; cell++)
			if (cellActive[cell]) {
				// A press in state 1, 2 or 3 moves the cell to state 4, counts the hit and extends
				// the streak.
				if (cellStruck[cell] && cellData[cell][10] != 0
						&& cellData[cell][10] != 4) {
					cellData[cell][10] = 4;
					cellData[cell][1] = cellSequenceFor(4, cell);
					playCellSequence(cell, false);
					cellStruck[cellData[cell][0]] = false;
					cellHits++;
					cellStreak++;
					if (cellStreak > cellBestStreak)
						cellBestStreak = cellStreak;
					// A streak of two or more shows the streak text for 24 score draws.
					if (cellStreak >= 2)
						cellStreakTimer = 24;
					resetCellHitsPulse();
					if (isCellFinished(cell))
						cellAttackAnims[cell][1] = 1;
				}
				switch (cellData[cell][10]) {
				case 0:
					// Only the cell flagged by the last spawn pick leaves idle. Clearing
					// cellChosen stops it from being re-chosen at once.
					if (cellSpawnPending && cell == cellChosen) {
						cellSpawnPending = false;
						cellData[cell][1] = cellSequenceFor(1, cell);
						cellData[cell][10] = 1;
						playCellSequence(cell, true);
						cellKeyIcons[cell][4] = 0;
						cellChosen = -1;
						sprites[25].playSequence(70 + cell, 1, true);
					}
					break;

				case 1:
					if (--cellData[cell][6] < 0)
						if (cellData[cell][9] == 1) {
							cellData[cell][1] = cellSequenceFor(3, cell);
							cellData[cell][10] = 3;
							playCellSequence(cell, false);
							cellAttackAnims[cell][1] = 0;
							cellData[cell][6] = cellData[cell][5];
							sprites[25].playSequence(70 + cell, 0, true);
						} else {
							cellData[cell][1] = cellSequenceFor(2, cell);
							playCellSequence(cell, true);
							cellData[cell][10] = 2;
							sprites[25].playSequence(70 + cell, 1, true);
						}
					break;

				case 2:
					if (--cellData[cell][8] < 0) {
						cellData[cell][1] = cellSequenceFor(0, cell);
						playCellSequence(cell, true);
						cellData[cell][10] = 0;
						cellData[cell][8] = cellData[cell][7];
						cellKeyIcons[cell][4] = 1;
					}
					break;

				case 3:
					if (sprites[24].isLastFrame(cellData[cell][3])) {
						cellData[cell][1] = cellSequenceFor(2, cell);
						playCellSequence(cell, true);
						cellData[cell][10] = 2;
						sprites[25].playSequence(70 + cell, 1, true);
					}
					break;

				case 4:
					if (sprites[24].isLastFrame(cellData[cell][3])) {
						cellData[cell][1] = cellSequenceFor(0, cell);
						playCellSequence(cell, true);
						cellData[cell][10] = 0;
						cellKeyIcons[cell][4] = 1;
						cellAttackAnims[cell][1] = 1;
					}
					break;
				}
			}

	}

	/**
	 * Events must queue before updateCellStriker reads cellPressQueue. updateCellAttacks may set cellStrikerHit, which
	 * updateCellStriker consumes in this same tick.
	 */
	public static final void updateCellGame() {
		queueCellPresses();
		updateCellStrikes();
		updateCellAttacks();
		updateCellStriker();
		updateSpawns();
	}

	/**
	 * cellBusyPresses counts presses while the panel is busy (states 1-3). Once it reaches 2, further
	 * presses are no longer queued.
	 */
	public static final void queueCellPresses() {
		for (int i = 0; i < cellTotal; i++)
			if (isCellKeyPressed(i)) {
				if (cellStrikerState == 3 || cellStrikerState == 1 || cellStrikerState == 2)
					cellBusyPresses++;
				if (cellBusyPresses < 2)
					iRBAddLast(cellPressQueue, new Integer(i));
			}

	}

	/**
	 * Panel states: 0 waiting, 3 then 1 play each queued cell, 2 finishes the queue, 5 is the miss
	 * sequence. cellStrikerHit forces state 5 from any busy state and breaks the streak.
	 */
	public static final void updateCellStriker() {
		if (cellStrikerHit && cellStrikerState != 0 && cellStrikerState != 5) {
			playMusic(-1, -2);
			sprites[24].playSequence(10, 39, false);
			cellStrikerState = 5;
			cellStrikerHit = false;
			cellHits = cellHits > 0 ? cellHits - 1 : 0;
			cellStreak = 0;
			resetCellHitsPulse();
		}
		switch (cellStrikerState) {
		case 0:
			cellBusyPresses = 0;
			if (iRBSize(cellPressQueue) != 0) {
				sprites[24].playSequence(10, 36, false);
				cellStrikerState = 3;
				return;
			}
			break;

		case 1:
			// At this frame of the panel animation the queued cell's phase starts.
			if (sprites[24].getCurrentFrame(10) == 52)
				cellStrikeAnims[cellStrikeTarget][1] = 0;
			if (sprites[24].isLastFrame(10)) {
				playMusic(7, -2);
				if (iRBSize(cellPressQueue) == 0) {
					sprites[24].playSequence(10, 38, false);
					cellStrikerState = 2;
					return;
				}
				// Presses queued while the animation ran are served here, one per animation.
				cellStrikeTarget = ((Integer) iRBRemoveFirst(cellPressQueue)).shortValue();
				sprites[24].playSequence(10, 37, false);
				return;
			}
			break;

		case 2:
			if (sprites[24].isLastFrame(10)) {
				sprites[24].playSequence(10, 36, false);
				cellStrikerState = 3;
				return;
			}
			break;

		case 3:
			if (sprites[24].isLastFrame(10)) {
				if (iRBSize(cellPressQueue) == 0) {
					sprites[24].playSequence(10, 35, true);
					cellStrikeTarget = -1;
					cellStrikerState = 0;
					return;
				}
				cellStrikeTarget = ((Integer) iRBRemoveFirst(cellPressQueue)).shortValue();
				sprites[24].playSequence(10, 37, false);
				cellStrikerState = 1;
				return;
			}
			break;

		case 5:
			if (sprites[24].isLastFrame(10)) {
				sprites[24].playSequence(10, 35, true);
				cellStrikeTarget = -1;
				cellStrikerState = 0;
				cellBusyPresses = 0;
				// Drops any presses still queued so they do not replay after a miss.
				iClearRingBuffer(cellPressQueue);
			}
			break;
		}
	}

	public static final void drawCellStriker(Graphics graphics) {
		sprites[24].paintFrame(graphics, 10, 0, 0, 0, 0, 0);
		sprites[24].advanceFrame(10, animFrozen);
		drawCellAttackEndFx(graphics);
	}

	public static final void drawCellStrikes(Graphics graphics) {
		for (int i = 0; i < cellTotal; i++)
			if (cellStrikeAnims[i][2] == 0) {
				sprites[24].paintFrame(graphics, cellStrikeAnims[i][3], 0, 0, 0,
						0, 0);
				sprites[24].advanceFrame(cellStrikeAnims[i][3], animFrozen);
			}

	}

	public static final void drawCellAttacks(Graphics graphics) {
		for (int i = 0; i < cellTotal; i++)
			if (cellAttackAnims[i][0] == 1) {
				sprites[24].paintFrame(graphics, cellAttackAnims[i][2], 0, 0, 0,
						0, 0);
				sprites[24].advanceFrame(cellAttackAnims[i][2], animFrozen);
			}

	}

	public static final void initCounters() {
		iceCells = new int[2];
		iceCells[0] = 0;
		iceCells[1] = 0;
	}

	public static final void initActiveCells() {
		cellActive = new boolean[cellTotal];
		for (int i = 0; i < cellTotal; i++)
			cellActive[i] = false;

	}

	public static final void startCellSequences() {
		for (int i = 0; i < cellTotal; i++)
			sprites[24].playSequence(20 + i, 0 + i * 5, true);

	}

	/**
	 * cellData row layout: [0] position, [1] animation slot, [2] type, [3] animation id, [4] level
	 * value, where 127 marks an inactive cell, [10] state.
	 */
	public static final void loadCells() {
		int activeCount = 0;
		for (int cell = 0; cell < cellTotal; cell++) {
			cellData[cell] = new int[11];
			cellData[cell][0] = animationData[18 + stageIndex][1][cell + 4];
			cellData[cell][4] = animationData[18 + stageIndex][3][cell + 4];
			if (cellData[cell][4] != 127) {
				cellActive[cell] = true;
				activeCount++;
			}
			cellData[cell][3] = 20 + cellData[cell][0];
			cellData[cell][1] = 0 + cellData[cell][0] * 5;
			cellData[cell][2] = animationData[18 + stageIndex][2][cell + 4];
			cellData[cell][10] = 0;
		}

		// Bandwidth for pickCell, e.g. 4 active cells give 25 each. A level with no active cells
		// divides by zero.
		cellPickWeight = 100 / activeCount;
	}

	public static final void loadCellKeyMasks() {
		for (int i = 0; i < cellTotal; i++)
			cellKeyMasks[i] = cellKeyMaskFor(animationData[18 + stageIndex][2][i + 4]);

	}

	/**
	 * Maps a cell type to the key mask it answers to. Type 5 is not a single bit, so any of its
	 * bits matches. An unknown type gives -1, which matches every key.
	 */
	public static final int cellKeyMaskFor(int type) {
		int flag = -1;
		switch (type) {
		case 0:
			flag = 1;
			break;

		case 1:
			flag = 2;
			break;

		case 2:
			flag = 4;
			break;

		case 3:
			flag = 8;
			break;

		case 4:
			flag = 16;
			break;

		case 5:
			flag = 262176;
			break;

		case 6:
			flag = 64;
			break;

		case 7:
			flag = 128;
			break;

		case 8:
			flag = 256;
			break;

		case 9:
			flag = 512;
			break;
		}
		return flag;
	}

	public static final boolean isCellKeyPressed(int cell) {
		if ((newPresses & cellKeyMasks[cell]) != 0)
			return true;
		return false;
	}

	/**
	 * The win is tested first, so reaching the target on the last second still counts. Bonus
	 * example: streak 3 with 45 left gives 300 + 450 = 750.
	 */
	public static final void finishLevel() {
		if (cellHits >= gameVars[1]) {
			runScores[levelCode] += cellBestStreak * 100 + cellSecondsLeft * 10;
			resultLines = new String[5];
			resultLines[0] = strings[155] + "  " + cellSecondsLeft + " X 10";
			resultLines[1] = strings[157] + "  " + cellBestStreak + " X 100";
			resultLines[2] = "------------------";
			resultLines[3] = strings[156] + ":  "
					+ (cellBestStreak * 100 + cellSecondsLeft * 10);
			resultLines[4] = strings[158] + ":  "
					+ runScores[levelCode];
			endRound(true);
			cellEndState = 16;
			return;
		}
		if (cellSecondsLeft <= 0) {
			// Losing clears the stored score for this level.
			runScores[levelCode] = 0;
			endRound(false);
			cellEndState = 16;
			return;
		}
	}

	public static final void drawScore(Graphics graphics) {
		sprites[32].drawSpriteFrame(graphics, 0, 0, 0, 0, 0, 0);
		sprites[28].drawText(graphics, padNumber(cellSecondsLeft, 3), 116, 5, 3);
		String s = padNumber(cellHits, 2);
		sprites[28].measureText(s);
		int width = BSprite.textWidth;
		sprites[28].drawText(
				graphics,
				cellHits + "/" + padNumber(gameVars[1], 2),
				1 + width,
				5,
				6);
		int i1 = 0;
		int i2 = 0;
		graphics.drawRGB(cellHitsBitmap.getPixels(), 0, cellHitsBitmap.getScaledWidth(),
				44, 2, cellHitsBitmap.getScaledWidth(), cellHitsBitmap.getScaledHeight(), true);
		// Counts down once per draw; the streak text shows while it stays positive.
		if (--cellStreakTimer > 0)
			sprites[28].drawText(
					graphics,
					strings[157] + " X "
							+ padNumber(cellStreak, cellStreak / 10 + 1),
					64,
					17,
					17);
	}

	/**
	 * Each call scales the counter text through 1, 2, 3, 2, 1, then holds at 1 until resetCellHitsPulse
	 * restarts the pulse.
	 */
	public static final void pulseCellHits() {
		cellHitsBitmap.setScale(cellHitsScale, 1);
		sprites[30].renderText(padNumber(cellHits, 2), cellHitsBitmap);
		cellHitsScale += selectedY;
		if (selectedY > 0) {
			if (cellHitsScale > 2) {
				selectedY = -selectedY;
				return;
			}
		} else if (selectedY < 0 && cellHitsScale == 1)
			selectedY = 0;
	}

	public static final void resetCellHitsPulse() {
		cellHitsScale = 1;
		cellHitsBitmap.setScale(cellHitsScale, 1);
		selectedY = 1;
	}

    /**
     * State 10, the keypad cell game. phase 0: init, 1: update, 2: paint, 3: release. The stage
     * record is 17 bytes at 17 * stage in mapData[5]: hits to win, seconds, longest and shortest
     * spawn delay in ticks, most cells up at once, then three timing rows {ticks up, ticks down,
     * 1 when the cell attacks, cumulative percent (the last one 100)}.
     */
    public static final void runCellGame(int phase) {
        if (phase == 0) {
            gameFrames = 0;
            int rec = 17 * stageIndex;
            gameVars = new int[6];
            gameVars[1] = mapData[5][rec] & 0xff;
            cellSecondsLeft = mapData[5][rec + 1] & 0xff;
            gameVars[3] = mapData[5][rec + 2] & 0xff;
            gameVars[4] = mapData[5][rec + 3] & 0xff;
            gameVars[5] = mapData[5][rec + 4] & 0xff;
            cellTimings = new int[3][4];
            for (int row = 0; row < 3; row++) {
                for (int i = 0; i < 4; i++) {
                    cellTimings[row][i] = mapData[5][rec + 5 + row * 4 + i] & 0xff;
                }
            }
            cellMsAccum = 0L;
            cellLastTickTime = elapsedTime();
            cellTotal = 7;
            cellData = new int[cellTotal][];
            initActiveCells();
            loadCells();
            cellKeyMasks = new int[cellTotal];
            loadCellKeyMasks();
            cellStruck = new boolean[cellTotal];
            cellKeyIconDx = new int[cellTotal];
            cellKeyIconDy = new int[cellTotal];
            cellPressQueue = iNewRingBuffer(cellTotal);
            initCellAttacks();
            initCellStrikes();
            startCellSequences();
            initCellKeyIcons();
            initCounters();
            cellChosen = -1;
            cellSpawnCountdown = gameVars[3];
            cellSpawnRetries = 0;
            cellSpawnPending = false;
            cellStrikerState = 0;
            cellStrikeTarget = -1;
            cellBusyPresses = 0;
            cellStrikerHit = false;
            cellAttackEndFx = false;
            cellHits = 0;
            cellStreak = 0;
            cellBestStreak = 0;
            cellStreakTimer = 0;
            cellEndState = 0;
            cellHitsBitmap = new ScaledBitmap(5120);
            resetCellHitsPulse();
            pulseCellHits();
            // The intro bar fills over cellIntroLength frames before the clock starts.
            cellIntroDone = false;
            cellIntroFrames = 0;
            cellIntroLength = 24;
            sprites[24].playSequence(10, 35, true);
            sprites[26].playSequence(0, 0, true);
            sprites[27].playSequence(3, 0, true);
            sprites[27].playSequence(4, 1, true);
            sprites[27].playSequence(6, 2, true);
            playMusic(13, -1);
            bannerTime = 0;
            gameState = 7;
        }
        if (phase == 1) {
            if (gameState != 17) {
                // finishLevel sets cellEndState to 16 once it has ended the round.
                if ((gameState == 8 || gameState == 9) && cellEndState != 16) {
                    if (!cellIntroDone) {
                        if (++cellIntroFrames >= cellIntroLength) {
                            cellIntroDone = true;
                            cellLastTickTime = elapsedTime();
                        }
                    } else {
                        tickTimer();
                        updateCellGame();
                        finishLevel();
                    }
                }
                pulseCellHits();
            }
            update();
        }
        if (phase == 2) {
            if (gameState != 17 || forceRedraw) {
                drawCursor(screenGraphics);
                drawCellLayers(screenGraphics);
                drawCellAttacks(screenGraphics);
                drawCellStrikes(screenGraphics);
                drawBlocks(screenGraphics);
                drawCellStriker(screenGraphics);
                drawScore(screenGraphics);
                drawStatusBar(screenGraphics);
            }
            drawScreen(screenGraphics);
        }
        if (phase == 3) {
            stopMusic();
            cellData = null;
            cellActive = null;
            cellKeyMasks = null;
            cellStruck = null;
            cellKeyIconDx = null;
            cellKeyIconDy = null;
            cellTimings = null;
            cellPressQueue = null;
            cellKeyIcons = null;
            cellAttackAnims = null;
            cellStrikeAnims = null;
            iceCells = null;
            cellHitsBitmap = null;
            gameVars = null;
        }
    }

    // phase 0: init, 1: update, 2: paint, 3: release
    public static final void runPaddleGame(int phase) {
        if (phase == 0) {
            gameFrames = 0;
            gameVars = new int[791];
            // Each level has a 16-byte record in mapData[1]. The & 0xff reads each byte as
            // 0..255.
            gameVars[23] = mapData[1][0 + 16 * stageIndex] & 0xff;
            // Scales by 128/240, for example 240 -> 128 and 180 -> 96.
            gameVars[24] = (mapData[1][1 + 16 * stageIndex] & 0xff) * 128 / 240;
            gameVars[25] = mapData[1][2 + 16 * stageIndex] & 0xff;
            // Shifted left by 8 into 8.8 fixed point, for example 3 -> 768.
            gameVars[48] = (mapData[1][3 + 16 * stageIndex] & 0xff) << 8;
            gameVars[49] = (mapData[1][4 + 16 * stageIndex] & 0xff) << 8;
            gameVars[50] = (mapData[1][5 + 16 * stageIndex] & 0xff) << 8;
            gameVars[51] = (mapData[1][6 + 16 * stageIndex] & 0xff) << 8;
            gameVars[52] = (mapData[1][7 + 16 * stageIndex] & 0xff) << 8;
            gameVars[53] = (mapData[1][8 + 16 * stageIndex] & 0xff) << 8;
            gameVars[54] = (mapData[1][9 + 16 * stageIndex] & 0xff) << 8;
            gameVars[2] = mapData[1][10 + 16 * stageIndex] & 0xff;
            // Bytes 144 and 145 are read the same way for every level.
            gameVars[29] = mapData[1][144] & 0xff;
            gameVars[30] = mapData[1][145] & 0xff;
            gameVars[73] = mapData[1][12 + 16 * stageIndex] & 0xff;
            gameVars[74] = mapData[1][13 + 16 * stageIndex] & 0xff;
            gameVars[75] = (mapData[1][15 + 16 * stageIndex] & 0xff) * 128 / 240;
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
            resetBallTrail();
            keyHeld = false;
            gameOver = false;
            paused = true;
            // paddle, then the top, left and right walls
            addBlock(0, gameVars[26], gameVars[27], gameVars[26] + 16, gameVars[27]);
            addBlock(1, 0, 25, 127, 25);
            addBlock(1, 2, 25, 2, 160);
            addBlock(1, 126, 25, 126, 160);
            loadPaddleLevel();
            sprites[5].playSequence(0, 0, true);
            sprites[7].playSequence(2, 6, true);
            // Divides the block total from loadPaddleLevel by gameVars[75], so loadPaddleLevel must run first,
            // and level byte 15 must be at least 2: a byte of 1 scales to 0 and this would divide
            // by zero.
            gameVars[78] = gameVars[46] / gameVars[75];
            paddleTurnsToDrop = 4;
            paddleGameEnded = false;
            for (int slot = 0; slot < 4; slot++) {
                sprites[7].playSequence(20 + slot, 13 + slot, true);
            }
            // A random value from 10 to 100 inclusive; masking the sign bit keeps the remainder
            // non-negative.
            gameVars[60] = (random.nextInt() & 0x7fffffff) % 91 + 10;
            // These values mark the transform and bonus start as finished: isTransforming() tests
            // < 3 and isBonusStarting() tests < 4.
            gameVars[81] = 3;
            gameVars[82] = 4;
            soundOn = false;
            menuIndex = 2;
            volume = 0;
            paddleBulletX = new int[10];
            paddleBulletY = new int[10];
            paddleBulletLive = new boolean[10];
            gameVars[84] = 0;
            for (int item = 0; item < 10; item++) {
                sprites[8].playSequence(20 + item, 9, true);
                paddleBulletLive[item] = false;
            }
            playMusic(13, -1);
            gameState = 7;
        }
        if (phase == 1) {
            // State 17 and pause freeze the game logic, but update still runs.
            if (gameState != 17 && !paddleGameEnded) {
                updatePaddleGame();
            }
            update();
        }
        if (phase == 2) {
            // In state 17 the field is repainted only when forceRedraw is set.
            if (gameState != 17 || forceRedraw) {
                setClip(screenGraphics, 0, 0, 128, 156);
                drawField();
                setClip(screenGraphics, 0, 0, 128, 156);
                drawPaddleHud(screenGraphics, false);
                drawFieldOverlay(screenGraphics);
            }
            drawScreen(screenGraphics);
        }
        if (phase == 3) {
            gameVars = null;
        }
    }

    /**
     * The popup message gameVars[62] while its timer gameVars[63] runs, the label of the special
     * shot gameVars[64] while gameVars[65] runs, and the serve hint before the first serve.
     */
    public static final void drawFieldOverlay(Graphics graphics) {
        if (gameVars[63] > 0) {
            sprites[29].drawText(graphics, strings[gameVars[62]], 64, 80, 3);
            gameVars[63]--;
        } else if (gameVars[63] < 0 && gameState == 9) {
            sprites[29].drawText(graphics, strings[152], 64, 120, 3);
        }
        if (gameVars[65] > 0) {
            sprites[29].drawText(graphics, strings[133 + gameVars[64]], 64, 100, 3);
        }
    }

    public static final void drawPaddleHud(Graphics graphics, boolean flag) {
        int i = 0;
        sprites[32].drawSpriteFrame(graphics, 1, 0, 0, 0, 0, 0);
        // remaining lives
        for (int slot = 0; slot < 6; slot++) {
            // With 3 lives, slots 0-2 get frame 23 and slots 3-5 get frame 22, at x = 68 to 118.
            if (slot < 6 - gameVars[20]) {
                sprites[32].drawSpriteFrame(graphics, 23, 68 + slot * 10, 0, 0, 0, 0);
            } else {
                sprites[32].drawSpriteFrame(graphics, 22, 68 + slot * 10, 0, 0, 0, 0);
            }
        }
        String label = "~1" + strings[61] + ": ";
        sprites[29].drawText(graphics, label, 0, 6, 6);
        sprites[29].measureText(label);
        // The value is placed at BSprite.textWidth, read right after the label is measured, so
        // keep the measure call before this draw.
        sprites[29].drawText(graphics, "~3" + gameVars[84], 0 + BSprite.textWidth, 6, 6);
    }

    public static final void startTransform() {
        gameVars[81] = 0;
        sprites[8].playSequence(4, 1, false);
    }

    public static final void startBonus() {
        gameVars[82] = 0;
        sprites[8].playSequence(4, 5, false);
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
        if (sprites[8].isLastFrame(4)) {
            if (gameVars[81] == 0) {
                sprites[8].playSequence(4, 2, false);
                gameVars[81] = 1;
            } else if (gameVars[81] == 1) {
                playMusic(-1, -2);
                sprites[8].playSequence(0, 4, false);
                gameVars[81] = 2;
                keyHeld = true;
            }
        }
        if (gameVars[81] == 2) {
            hitBlocksWithBeam();
            updateBallFlight();
            if (sprites[8].isLastFrame(0)) {
                gameVars[81] = 3;
                sprites[5].playSequence(0, 0, true);
                keyHeld = false;
            }
        }
    }

    public static final void updateBonusStart() {
        if (sprites[8].isLastFrame(4)) {
            gameVars[82] = 4;
            volume = 0;
            soundOn = true;
            menuIndex = 2;
        }
    }

    public static final void updatePaddleGame() {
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
        updateBallFlight();
        updateBlockFormation();
        if (soundOn) {
            updateBullets();
        }
        updateBonuses();
        updateMissiles();
        updateAttacker();
        updateUfo();
        gameVars[42]++;
    }

    public static final void drawField() {
        sprites[34].drawSpriteFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
        setClip(screenGraphics, 0, 13, 128, 143);
        gameVars[33] = 4;
        int slot = gameVars[33] + 34;
        int ufoDrawn = 0;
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
                sprites[6].paintFrame(screenGraphics, slot, (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                        gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                sprites[6].advanceFrame(slot, animFrozen);
                if (gameVars[85 + gameVars[33] + 517] != 0) {
                    sprites[6].paintFrame(screenGraphics, gameVars[85 + gameVars[33] + 517],
                            (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                    sprites[6].advanceFrame(gameVars[85 + gameVars[33] + 517], animFrozen);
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
                    if (ufoDrawn == 0 && gameVars[85 + gameVars[33] + 282] > gameVars[80]) {
                        drawUfo();
                        ufoDrawn = 1;
                    }
                    if (gameVars[85 + gameVars[33] + 47] >= 2 && gameVars[85 + gameVars[33] + 47] <= 8) {
                        bank = 6;
                    }
                    sprites[bank].paintFrame(screenGraphics, blockSlot,
                            (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                    sprites[bank].advanceFrame(blockSlot, animFrozen);
                    if (gameVars[85 + gameVars[33] + 517] != 0) {
                        sprites[6].paintFrame(screenGraphics, gameVars[85 + gameVars[33] + 517],
                                (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                                gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                        sprites[6].advanceFrame(gameVars[85 + gameVars[33] + 517], animFrozen);
                    }
                }
                // A type 9 block whose field 423 is 5 is drawn as the still frame 8.
                if (gameVars[85 + gameVars[33] + 47] == 9 && gameVars[85 + gameVars[33] + 423] == 5) {
                    sprites[6].drawSpriteFrame(screenGraphics, 8, (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                }
            }
            gameVars[33]++;
            blockSlot++;
        }
        if (gameVars[18] != 2 && !soundOn) {
            if (gameVars[1] != 0) {
                // The ball is drawn raised by its height in gameVars[17].
                sprites[7].paintFrame(screenGraphics, 2, gameVars[15], gameVars[16] - gameVars[17], 0, 0, 0);
                sprites[7].advanceFrame(2, animFrozen);
            }
            for (int trailSlot = 0; trailSlot < 3; trailSlot++) {
                if (gameVars[85 + trailSlot + 611 + 50 + 0] == 1) {
                    sprites[6].drawSpriteFrame(screenGraphics, 14 + gameVars[85 + trailSlot + 611 + 50 + 3], gameVars[85 + trailSlot + 611 + 50 + 6],
                            gameVars[85 + trailSlot + 611 + 50 + 9] - gameVars[85 + trailSlot + 611 + 50 + 12], 0, 0, 0);
                }
            }
        } else if (gameVars[746] == 1) {
            for (int item = 0; item < volume; item++) {
                if (paddleBulletLive[item]) {
                    sprites[8].paintFrame(screenGraphics, 20 + item, paddleBulletX[item], paddleBulletY[item], 0, 0, 0);
                    sprites[8].advanceFrame(20 + item, animFrozen);
                }
            }
        }
        // remaining blocks below the ball
        while (gameVars[33] < gameVars[32]) {
            if (gameVars[85 + gameVars[33] + 0] == 1 || gameVars[85 + gameVars[33] + 0] == 2) {
                if (gameVars[85 + gameVars[33] + 47] != 9) {
                    sprites[6].paintFrame(screenGraphics, blockSlot,
                            (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                    sprites[6].advanceFrame(blockSlot, animFrozen);
                    if (gameVars[85 + gameVars[33] + 517] != 0) {
                        sprites[6].paintFrame(screenGraphics, gameVars[85 + gameVars[33] + 517],
                                (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                                gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                        sprites[6].advanceFrame(gameVars[85 + gameVars[33] + 517], animFrozen);
                    }
                }
                if (gameVars[85 + gameVars[33] + 47] == 9 && gameVars[85 + gameVars[33] + 423] == 5) {
                    sprites[6].drawSpriteFrame(screenGraphics, 8, (gameVars[85 + gameVars[33] + 235] + gameVars[85 + gameVars[33] + 329]) / 2,
                            gameVars[85 + gameVars[33] + 282], 0, 0, 0);
                }
            }
            gameVars[33]++;
            blockSlot++;
        }
        if (ufoDrawn == 0) {
            drawUfo();
        }
        for (int capsuleSlot = 0; capsuleSlot < 10; capsuleSlot++) {
            if (gameVars[85 + capsuleSlot + 611 + 0] == 1) {
                sprites[7].paintFrame(screenGraphics, 5 + capsuleSlot, gameVars[85 + capsuleSlot + 611 + 20], gameVars[85 + capsuleSlot + 611 + 30], 0, 0, 0);
                sprites[7].advanceFrame(5 + capsuleSlot, animFrozen);
            }
        }
        for (int missileSlot = 0; missileSlot < 5; missileSlot++) {
            if (gameVars[85 + missileSlot + 611 + 50 + 15 + 0] == 1) {
                sprites[7].paintFrame(screenGraphics, 30 + missileSlot, gameVars[85 + missileSlot + 611 + 50 + 15 + 10],
                        gameVars[85 + missileSlot + 611 + 50 + 15 + 15], 0, 0, 0);
                sprites[7].advanceFrame(30 + missileSlot, animFrozen);
            }
        }
        // blinking line near the bottom
        if (gameVars[71] >= 140) {
            if (paused) {
                screenGraphics.setColor(0xFF0000);
                paused = false;
            } else {
                screenGraphics.setColor(0x00FF00);
                paused = true;
            }
            screenGraphics.drawLine(0, 150, 128, 150);
        }
        if (!keyHeld && !gameOver) {
            sprites[5].paintFrame(screenGraphics, 0, (gameVars[320] + gameVars[414]) / 2, gameVars[367], 0, 0, 0);
            sprites[5].advanceFrame(0, animFrozen);
        } else {
            sprites[8].paintFrame(screenGraphics, 0, (gameVars[320] + gameVars[414]) / 2, gameVars[367], 0, 0, 0);
            sprites[8].advanceFrame(0, animFrozen);
        }
        if (gameVars[79] == 0) {
            sprites[7].paintFrame(screenGraphics, 3, (gameVars[320] + gameVars[414]) / 2, gameVars[367], 0, 0, 0);
            sprites[7].advanceFrame(3, animFrozen);
        }
        if (isTransforming() || isBonusStarting()) {
            sprites[8].paintFrame(screenGraphics, 4, 64, 80, 0, 0, 0);
            sprites[8].advanceFrame(4, animFrozen);
        }
    }

    public static final void drawUfo() {
        int slot = gameVars[43] + 34;
        // Blocks in any state other than 1, 2 or 3 only get frame 8, and only when field 423 is 5.
        if (gameVars[85 + gameVars[43] + 0] != 1 && gameVars[85 + gameVars[43] + 0] != 2
                && gameVars[85 + gameVars[43] + 0] != 3) {
            if (gameVars[85 + gameVars[43] + 423] == 5) {
                sprites[6].drawSpriteFrame(screenGraphics, 8, (gameVars[85 + gameVars[43] + 235] + gameVars[85 + gameVars[43] + 329]) / 2,
                        gameVars[85 + gameVars[43] + 282], 0, 0, 0);
            }
            return;
        }
        sprites[6].paintFrame(screenGraphics, slot, (gameVars[85 + gameVars[43] + 235] + gameVars[85 + gameVars[43] + 329]) / 2,
                gameVars[85 + gameVars[43] + 282], 0, 0, 0);
        sprites[6].advanceFrame(slot, animFrozen);
    }

    // sets the ball from 8.8 fixed-point coordinates
    public static final void setBallFixed(int x, int y, int z) {
        gameVars[12] = x;
        gameVars[13] = y;
        gameVars[14] = z;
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
                sprites[6].playSequence(slot, gameVars[85 + gameVars[32] + 141] < 0 ? 9 : 11, true);
                break;
            case 3:
                gameVars[85 + gameVars[32] + 94] = 100;
                gameVars[46] += gameVars[85 + gameVars[32] + 94];
                gameVars[85 + gameVars[32] + 141] = gameVars[76];
                gameVars[85 + gameVars[32] + 188] = gameVars[73];
                sprites[6].playSequence(slot, gameVars[85 + gameVars[32] + 141] < 0 ? 18 : 20, true);
                break;
            case 8:
                gameVars[85 + gameVars[32] + 94] = 100;
                gameVars[46] += gameVars[85 + gameVars[32] + 94];
                gameVars[85 + gameVars[32] + 141] = gameVars[76];
                gameVars[85 + gameVars[32] + 188] = gameVars[73];
                sprites[6].playSequence(slot, gameVars[85 + gameVars[32] + 141] < 0 ? 39 : 41, true);
                break;
            case 9:
                // Type 9 gets state 3 and is counted out of the total. It moves +2 or -2 depending
                // on whether its top is above gameVars[45].
                gameVars[85 + gameVars[32] + 0] = 3;
                gameVars[85 + gameVars[32] + 423] = 0;
                gameVars[85 + gameVars[32] + 141] = gameVars[85 + gameVars[32] + 282] <= gameVars[45] ? 2 : -2;
                sprites[6].playSequence(slot, 57, true);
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

    public static final void loadPaddleLevel() {
        int i = 0;
        int j = 0;
        byte cols = animationData[0 + stageIndex][0][2];
        byte rows = animationData[0 + stageIndex][0][3];
        // Centres 12-pixel cells in a 128 x 180 area. For example, 10 columns give left = (128 -
        // 120) / 2 = 4, and 8 rows give top = (180 - 96) / 2 = 42.
        int left = (128 - 12 * cols) / 2;
        int top = (180 - 12 * rows) / 2;
        int cellCount = animationData[0 + stageIndex][0].length - 4;
        for (int cell = 0; cell < cellCount; cell++) {
            byte tile;
            // The bytes after the 4-byte header are tiles. Zero, and byte values above 127 (which
            // are negative), add nothing.
            if ((tile = animationData[0 + stageIndex][0][cell + 4]) > 0) {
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
        addUfo();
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
            sprites[7].playSequence(2, 7, true);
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
                if (!soundOn) {
                    gameVars[19] = 2;
                    sprites[5].playSequence(0, 3, false);
                }
            }
        } else {
            gameVars[18] = gameVars[28];
            gameVars[61] = 0;
            sprites[5].setCurrentPalette(0);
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
        if (sprites[5].getSequence(0) != (direction == 2 ? 6 : 7) || sprites[5].isLastFrame(0)) {
            sprites[5].playSequence(0, direction == 2 ? 6 : 7, false);
        }
        // The speed grows by gameVars[25] on each call, up to gameVars[24].
        gameVars[22] += gameVars[25];
        if (gameVars[22] > gameVars[24]) {
            gameVars[22] = gameVars[24];
        }
    }

/*
 * All state is static and shared. These update methods assume gameVars, sprites and the bullet
 * arrays are already allocated.
 */

    public static final void updatePaddle()
    {
        // Bonus round: fire one bullet every third tick until ten are out
        if (GameCanvas.soundOn && --GameCanvas.menuIndex < 0) {
            GameCanvas.menuIndex = 2;
            // volume also indexes the three bullet arrays, so they need at least ten slots.
            // The round ends on the beat after the tenth shot, so that bullet still flies, and the
            // index returns to 0. serveBall runs on every beat.
            if (GameCanvas.volume >= 10) {
                GameCanvas.soundOn = false;
                GameCanvas.gameVars[1] = 0;
                GameCanvas.volume = 0;
            } else {
                GameCanvas.paddleBulletLive[GameCanvas.volume] = true;
                GameCanvas.paddleBulletX[GameCanvas.volume] = gameVars[15];
                GameCanvas.paddleBulletY[GameCanvas.volume++] = 115;
            }
            serveBall();
        }
        switch (gameVars[19]) {
            case 0:
                // A launch needs no flight in progress (gameVars[1] == 0) and no bonus round.
                if ((GameCanvas.newPresses & 262176) != 0 && GameCanvas.gameVars[1] == 0 && !GameCanvas.soundOn) {
                    playMusic(7, -2);
                    serveBall();
                } else if ((GameCanvas.heldKeys & 32784) != 0 || (GameCanvas.heldKeys & 65600) != 0) {
                    GameCanvas.gameVars[19] = 1;
                    GameCanvas.gameVars[22] = GameCanvas.gameVars[23];
                }
                break;
            case 1:
                if ((GameCanvas.newPresses & 262176) != 0 && GameCanvas.gameVars[1] == 0 && !GameCanvas.soundOn) {
                    serveBall();
                }
                if ((GameCanvas.heldKeys & 32784) != 0) {
                    movePaddle(2);
                } else if ((GameCanvas.heldKeys & 65600) != 0) {
                    movePaddle(3);
                } else {
                    GameCanvas.gameVars[19] = 0;
                    GameCanvas.sprites[5].playSequence(0, 0, true);
                }
                GameCanvas.setBlock(0, 0, GameCanvas.gameVars[26], GameCanvas.gameVars[27], GameCanvas.gameVars[26] + 16, GameCanvas.gameVars[27]);
                break;
            case 2:
                if (GameCanvas.sprites[5].isLastFrame(0)) {
                    GameCanvas.gameVars[19] = 0;
                    GameCanvas.sprites[5].playSequence(0, 0, true);
                }
                break;
            case 3:
                if (--GameCanvas.gameVars[21] <= 0) {
                    GameCanvas.gameVars[19] = 0;
                    if (GameCanvas.sprites[5].getSequence(0) == 6) {
                        // The sprite snaps to object 0's left edge, or 16 in from its right edge,
                        // depending on whether animation 6 was playing. This matches the 16-wide
                        // span passed to setBlock.
                        GameCanvas.gameVars[26] = GameCanvas.gameVars[320];
                    } else {
                        GameCanvas.gameVars[26] = GameCanvas.gameVars[414] - 16;
                    }
                    GameCanvas.sprites[5].playSequence(0, 0, true);
                    GameCanvas.setBlock(0, 0, GameCanvas.gameVars[26], GameCanvas.gameVars[27], GameCanvas.gameVars[26] + 16, GameCanvas.gameVars[27]);
                }
                break;
            case 5:
                if (GameCanvas.sprites[5].isLastFrame(0) && GameCanvas.gameVars[20] > 0) {
                    GameCanvas.gameVars[1] = 0;
                    // The board resets only after the animation ends with gameVars[20] still
                    // positive. Otherwise the state stays 5 and the loss check below takes over.
                    resetBoard();
                    GameCanvas.gameVars[19] = 0;
                    GameCanvas.sprites[5].playSequence(0, 0, true);
                }
                break;
            case 6:
                if (GameCanvas.sprites[5].isLastFrame(0) && GameCanvas.gameVars[20] > 0) {
                    GameCanvas.gameVars[19] = 0;
                    GameCanvas.sprites[5].playSequence(0, 0, true);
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
                    GameCanvas.sprites[5].setCurrentPalette(1);
                    break;
                }
                GameCanvas.sprites[5].setCurrentPalette(0);
                break;
            default:
                break;
        }
        // gameVars[41] latches so the loss path runs once. gameVars[71] is the largest 282 value
        // reached by a descending object in updateBlockFormation. A loss clears the stored best score for
        // the level.
        if (GameCanvas.gameVars[20] <= 0 || GameCanvas.gameVars[71] >= 150) {
            if (GameCanvas.gameVars[41] == 0) {
                GameCanvas.gameVars[41] = 1;
                GameCanvas.runScores[GameCanvas.levelCode] = 0;
                endRound(false);
                GameCanvas.paddleGameEnded = true;
                GameCanvas.sprites[5].playSequence(0, 5, true);
            }
        }
        if (GameCanvas.gameVars[65] > 0) {
            GameCanvas.gameVars[65]--;
        }
    }

    public static final void shiftFormation(int delta)
    {
    	int[] gameVars = GameCanvas.gameVars;
        for (int a = 4; a < gameVars[32]; ++a) {
            if (gameVars[a + 47 + 85] >= 2 && gameVars[a + 47 + 85] <= 8) {
            	gameVars[a + 282 + 85] += delta;
            	gameVars[a + 376 + 85] += delta;
            }
        }
    }
    
    public static final int findLowestInColumn(int objIdx) {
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
    public static final void checkFormationEdge() {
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
                        // updateBlockFormation clears gameVars[70] at its end.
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

    public static final void updateBlockFormation()
    {
        // This flag only limits paddleTurnsToDrop to one decrement per call, however many objects reverse.
        boolean firstReversal = true;
        // paddleTurnsToDrop counts bounces down and is reset at the start of every call, so after it reaches
        // -1 it returns to 4. Starting at 4, objects descend on the 4th and 5th bounce (paddleTurnsToDrop 0
        // and -1), and then the five-bounce cycle repeats.
        if (paddleTurnsToDrop < 0) {
            paddleTurnsToDrop = 4;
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
       checkFormationEdge();
        while (gameVars[33] < gameVars[32]) {
            if (gameVars[gameVars[33] + 0 + 85] == 1) {
                switch (gameVars[gameVars[33] + 47 + 85]) {
                    case 2:
                    case 3:
                    case 8: {
                        if (gameVars[gameVars[33] + 47 + 85] == 3 || gameVars[gameVars[33] + 47 + 85] == 2) {
                            if (gameVars[72] == gameVars[33] && gameState == 9) {
                                int before = gameVars[33];
                                int nearest = findLowestInColumn(before);
                                spawnShot(nearest, 1);
                                gameVars[72] = 0;
                            }
                        }
                        // A type 8 object fires with a 1 in 51 chance per tick. The mask keeps
                        // nextInt non-negative, so the remainder cannot be negative.
                        if (gameVars[gameVars[33] + 47 + 85] == 8 && (random.nextInt() & 0x7FFFFFFF) % 51 == 20) {
                            spawnShot(gameVars[33], 0);
                        }
                        if ((sprites[6].getSequence(indexAnimation) == 13 || sprites[6].getSequence(indexAnimation) == 22 || sprites[6].getSequence(indexAnimation) == 43 
                        || sprites[6].getSequence(indexAnimation) == 14 || sprites[6].getSequence(indexAnimation) == 23 || sprites[6].getSequence(indexAnimation) == 44 
                         || sprites[6].getSequence(indexAnimation) == 16 || sprites[6].getSequence(indexAnimation) == 25 || sprites[6].getSequence(indexAnimation) == 46
                          || sprites[6].getSequence(indexAnimation) == 17 || sprites[6].getSequence(indexAnimation) == 26 || sprites[6].getSequence(indexAnimation) == 47) 
                        && sprites[6].isLastFrame(indexAnimation)) {
                            // The variant is 0 or 1, and any larger value in the 470 field counts
                            // as 1. Once a listed animation ends, the object switches to the base
                            // for its type (9, 18 or 39 for negative velocity, 11, 20 or 41
                            // otherwise) plus the variant.
                            int frameBits = gameVars[gameVars[33] + 470 + 85];
                            if (frameBits > 1) {
                                frameBits = 1;
                            }
                            if (gameVars[gameVars[33] + 47 + 85] == 2) {
                                sprites[6].playSequence(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (9 + frameBits) : (11 + frameBits), true);
                            } else if (gameVars[gameVars[33] + 47 + 85] == 3) {
                                sprites[6].playSequence(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (18 + frameBits) : (20 + frameBits), true);
                            } else if (gameVars[gameVars[33] + 47 + 85] == 8) {
                                sprites[6].playSequence(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (39 + frameBits) : (41 + frameBits), true);
                            }
                        }
                        // gameVars[70] was set by checkFormationEdge before the loop, so every
                        // active object of these types reverses in the same tick, even though only
                        // one reached an edge. The new velocity takes the opposite sign of the old
                        // one and the magnitude gameVars[76].
                        if (gameVars[70] == 1) {
                            if (-gameVars[gameVars[33] + 141 + 85] > 0) {
                                gameVars[gameVars[33] + 141 + 85] = gameVars[76];
                            } else {
                                gameVars[gameVars[33] + 141 + 85] = -gameVars[76];
                            }
                            if (sprites[6].getSequence(indexAnimation) != 13 && sprites[6].getSequence(indexAnimation) != 14 && sprites[6].getSequence(indexAnimation) != 16 
                                && sprites[6].getSequence(indexAnimation) != 17 && sprites[6].getSequence(indexAnimation) != 22 && sprites[6].getSequence(indexAnimation) != 23
                                 && sprites[6].getSequence(indexAnimation) != 25 && sprites[6].getSequence(indexAnimation) != 26 && (gameVars[gameVars[33] + 47 + 85] == 3 || gameVars[gameVars[33] + 47 + 85] == 2)) {
                                int spriteBits = gameVars[gameVars[33] + 470 + 85];
                                if (spriteBits > 1) {
                                    spriteBits = 1;
                                }
                                if (gameVars[gameVars[33] + 47 + 85] == 2) {
                                    sprites[gameVars[gameVars[33] + 564 + 85]].playSequence(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (9 + spriteBits) : (11 + spriteBits), true);
                                } else if (gameVars[gameVars[33] + 47 + 85] == 3) {
                                    sprites[gameVars[gameVars[33] + 564 + 85]].playSequence(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (18 + spriteBits) : (20 + spriteBits), true);
                                }
                            } else if (sprites[6].getSequence(indexAnimation) != 43 && sprites[6].getSequence(indexAnimation) != 44 && sprites[6].getSequence(indexAnimation) != 46 
                            && sprites[6].getSequence(indexAnimation) != 47 && gameVars[gameVars[33] + 47 + 85] == 8) {
                                int entityBits = gameVars[gameVars[33] + 470 + 85];
                                if (entityBits > 1) {
                                    entityBits = 1;
                                }
                                sprites[6].playSequence(indexAnimation, (gameVars[gameVars[33] + 141 + 85] < 0) ? (39 + entityBits) : (41 + entityBits), true);
                            }
                            if (firstReversal) {
                                paddleTurnsToDrop--;
                                firstReversal = false;
                            }
                            if (paddleTurnsToDrop <= 0) {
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
            else if (gameVars[gameVars[33] + 0 + 85] == 2 && ((gameVars[gameVars[33] + 564 + 85] == 6 && sprites[6].getSequence(indexAnimation) != 1) || gameVars[gameVars[33] + 564 + 85] != 6) && sprites[6].isLastFrame(indexAnimation)) {
                gameVars[gameVars[33] + 564 + 85] = 6;
                sprites[gameVars[gameVars[33] + 564 + 85]].playSequence(indexAnimation, 1, true);
                if (gameVars[gameVars[33] + 517 + 85] != 0) {
                    gameVars[gameVars[gameVars[33] + 517 + 85] - 15 + 611 + 50 + 15 + 25 + 0 + 85] = 0;
                    gameVars[gameVars[33] + 517 + 85] = 0;
                }
            }
            // This sum covers every object from 4 regardless of state. It feeds next call's speed
            // and the launch test in updateUfo.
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
            runScores[levelCode] += gameVars[84] + gameVars[20] * 100;
            resultLines = new String[5];
            resultLines[0] = strings[61] + "  " + gameVars[84];
            resultLines[1] = strings[115] + "  " + gameVars[20] + " X 100";
            resultLines[2] = "------------------";
            resultLines[3] = strings[156] + ":  " + (gameVars[84] + gameVars[20] * 100);
            resultLines[4] = strings[158] + ":  " + runScores[levelCode];
            endRound(true);
            paddleGameEnded = true;
        }
    }
    
    public static final void updateUfo()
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
            sprites[6].playSequence(animationIndex, 61, true);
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
                // parkUfo parks it.
                if (GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] > 108) {
                    GameCanvas.gameVars[GameCanvas.gameVars[33] + 423 + 85] = 6;
                    break;
                }
                // Drop a new shot only while none of the ten shot slots is in use
                boolean canDropCapsule = true;
                int slot = 0;
                while (slot < 10) {
                    if (GameCanvas.gameVars[slot + 611 + 0 + 85] == 1) {
                        canDropCapsule = false;
                        break;
                    }
                    ++slot;
                }
                // The chance is 1 in 26 per tick, and only when every slot is free, so at most one
                // shot is in flight.
                if (canDropCapsule && (random.nextInt() & 0x7FFFFFFF) % 26 == 1) {
                    for (slot = 0; slot < 10; ++slot) {
                        if (GameCanvas.gameVars[slot + 611 + 0 + 85] == 0) {
                            GameCanvas.gameVars[slot + 611 + 0 + 85] = 1;
                            GameCanvas.gameVars[slot + 611 + 10 + 85] = 2;
                            // The shot starts at the middle of the object's span; for example, 40
                            // and 56 give 48. Animation 9 + type - 1 is 10 for type 2.
                            GameCanvas.gameVars[slot + 611 + 20 + 85] = (GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] + GameCanvas.gameVars[GameCanvas.gameVars[33] + 329 + 85]) / 2;
                            GameCanvas.gameVars[slot + 611 + 30 + 85] = GameCanvas.gameVars[GameCanvas.gameVars[33] + 282 + 85];
                            GameCanvas.gameVars[slot + 611 + 40 + 85] = 5;
                            sprites[7].playSequence(5 + slot, 9 + GameCanvas.gameVars[slot + 611 + 10 + 85] - 1, true);
                            break;
                        }
                    }
                }
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 235 + 85] += GameCanvas.gameVars[GameCanvas.gameVars[33] + 141 + 85];
                GameCanvas.gameVars[GameCanvas.gameVars[33] + 329 + 85] += GameCanvas.gameVars[GameCanvas.gameVars[33] + 141 + 85];
                break;
            }
            case 6: {
                if (sprites[6].getSequence(animationIndex) == 60) {
                    if (sprites[6].isLastFrame(animationIndex)) {
                        sprites[6].playSequence(animationIndex, 61, true);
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
                    parkUfo(GameCanvas.gameVars[33]);
                    break;
                }
                if (sprites[6].getSequence(animationIndex) == 60) {
                    if (sprites[6].isLastFrame(animationIndex)) {
                        sprites[6].playSequence(animationIndex, 61, true);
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
    public static final void parkUfo(int idx)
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
        sprites[6].playSequence(idx + 34, 57, true);
    }
    public static final void hitBlocksWithBeam()
    {
    	int[] gameVars = GameCanvas.gameVars;
        int beamFrame = sprites[8].getCurrentFrame(0);
        // The catch box is 12 wide and starts 4 left of the midpoint of object 0's span. Unlike
        // the other scans, this one starts at index 0.
        int beamLeft = (gameVars[320] + gameVars[414]) / 2 - 4;
        int beamTop = sprites[8].getModuleY(beamFrame, 0) + gameVars[367];
        gameVars[33] = 0;
        int itemRight = 0;
        while (gameVars[33] < gameVars[32]) {
            if (gameVars[gameVars[33] + 47 + 85] == 2 || gameVars[gameVars[33] + 47 + 85] == 3 || gameVars[gameVars[33] + 47 + 85] == 8) {
                int objLeft = gameVars[gameVars[33] + 235 + 85];
                int objRight = itemRight;
                int objBottom = itemRight;
                int objTop = gameVars[gameVars[33] + 376 + 85];
                if (objLeft > beamLeft && objLeft < beamLeft + 12 && objTop > beamTop && gameVars[gameVars[33] + 94 + 85] > 0) {
                    int animationIndex = gameVars[33] + 34;
                    sprites[6].playSequence(animationIndex, 0, false);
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
        for (int i = 0; i < GameCanvas.volume; ++i) {
            if (GameCanvas.paddleBulletLive[i]) {
                // Bullets rise 25 per tick. One that passes the top is still tested for hits this
                // tick. Only slots below volume are moved.
                GameCanvas.paddleBulletY[i] -= 25;
                if (GameCanvas.paddleBulletY[i] <= 0) {
                    GameCanvas.paddleBulletLive[i] = false;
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
            && rectsOverlap(gameVars[gameVars[33] + 235 + 85], gameVars[gameVars[33] + 282 + 85] - 23, gameVars[gameVars[33] + 329 + 85], gameVars[gameVars[33] + 282 + 85], GameCanvas.paddleBulletX[i], GameCanvas.paddleBulletY[i], 
            GameCanvas.paddleBulletX[i] + 8, GameCanvas.paddleBulletY[i] + 8)) {
                int animationIndex = gameVars[33] + 34;
                sprites[6].playSequence(animationIndex, 0, false);
                // Scoring here matches hitBlocksWithBeam.
                gameVars[84] += gameVars[gameVars[33] + 94 + 85] / gameVars[2] * 50;
                gameVars[gameVars[33] + 94 + 85] = 0;
                destroyEntity(gameVars[33]);
                GameCanvas.paddleBulletLive[i] = false;
            }
            ++gameVars[33];
        }
    }

    public static final void updateBallFlight()
    {
        switch (GameCanvas.gameVars[1]) {
            case 1: {
                updateBallTrail(true);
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
                    int dx = GameCanvas.gameVars[6] * fixedCos(GameCanvas.gameVars[3]);
                    dx = enforceMinStep(dx);
                    GameCanvas.gameVars[12] += (dx >> 12);
                    int dy = -GameCanvas.gameVars[6] * fixedCos(90 - GameCanvas.gameVars[3]);
                    dy = enforceMinStep(dy);
                    GameCanvas.gameVars[13] += (dy >> 12);
                    GameCanvas.gameVars[33] = 0;
                    while (GameCanvas.gameVars[33] < GameCanvas.gameVars[32]) {
                        // The hit mask in gameVars[38] holds one bit per object index. Java masks
                        // int shift counts to five bits, so index 32 would test the same bit as
                        // index 0.
                        if (GameCanvas.gameVars[GameCanvas.gameVars[33] + 0 + 85] == 1 && (GameCanvas.gameVars[38] & 1 << GameCanvas.gameVars[33]) == 0 && overlapsBallStep(GameCanvas.gameVars[33])) {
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
                        checkPointContacts();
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
                setBallFixed(GameCanvas.gameVars[12], GameCanvas.gameVars[13], GameCanvas.gameVars[14]);
                // Excluding states 5 and 6 makes this fire once. The threshold is object 0's 282
                // field plus 40.
                if (GameCanvas.gameVars[19] != 5 && GameCanvas.gameVars[19] != 6 && GameCanvas.gameVars[16] > GameCanvas.gameVars[367] + 40) {
                    GameCanvas.gameVars[19] = 5;
                    GameCanvas.sprites[5].playSequence(0, 5, false);
                    playMusic(-1, -2);
                    break;
                }
                break;
            }
            default: {
                updateBallTrail(false);
                break;
            }
        }
    }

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

    public static final int enforceMinStep(int v) {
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

    public static final boolean overlapsBallStep(int e) {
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
                    sprites[6].playSequence(id + 34, 16 + gameVars[85 + id + 470], false);
                else if (gameVars[85 + id + 47] == 3)
                    sprites[6].playSequence(id + 34, 25 + gameVars[85 + id + 470], false);
                else if (gameVars[85 + id + 47] == 8)
                    sprites[6].playSequence(id + 34, 46 + gameVars[85 + id + 470], false);
                // Masking off the sign bit keeps the remainder non-negative, so the animation is
                // 22 to 25.
                sprites[7].playSequence(30 + i, 22 + ((random.nextInt() & 0x7fffffff) % 4 + 0), true);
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
                        sprites[7].playSequence(3, 26, false);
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
        if (gameVars[79] == 0 && sprites[7].isLastFrame(3)) {
            gameVars[79] = 1;
            shiftFormation(-20);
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
                    sprites[5].playSequence(0, 4, false);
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
                sprites[6].playSequence(e + 15, 2, false);
                return e + 15;
            }
        }
        return 0;
    }

    public static final void addUfo() {
        int index = 0;
        gameVars[43] = gameVars[32];
        addBlock(9, -16, 125, -4, 125);
    }

    public static final void resetBallTrail() {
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

    public static final void updateBallTrail(boolean add) {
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
                    gameVars[57] = randomSetBit(mask);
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
        setBallPosition(gameVars[26] + 8, 150, 0);
        sprites[7].playSequence(2, 6, true);
        gameVars[38] = 1;
        gameVars[37] = 0;
        // gameVars[77] is set when a bonus is collected, so that kind in gameVars[28] survives the
        // reset.
        if (gameVars[77] == 0) {
            gameVars[28] = 0;
            gameVars[18] = 0;
            gameVars[61] = 0;
            sprites[5].setCurrentPalette(0);
        }
        resetBallTrail();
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
                sprites[5].playSequence(0, 0, true);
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
                    int damageAnim = 0, breakAnim = 0;
                    if (gameVars[85 + e + 47] == 2) {
                        damageAnim = 14;
                        breakAnim = 15;
                    } else if (gameVars[85 + e + 47] == 3) {
                        damageAnim = 23;
                        breakAnim = 24;
                    } else if (gameVars[85 + e + 47] == 8) {
                        damageAnim = 44;
                        breakAnim = 45;
                    }
                    if (gameVars[85 + e + 94] > 0) {
                        sprites[6].playSequence(id, damageAnim + gameVars[85 + e + 470], false);
                    } else {
                        sprites[6].playSequence(id, breakAnim, false);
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
                    sprites[6].playSequence(id, 0, false);
                }
                if (gameVars[18] != 3) {
                    gameVars[1] = 0;
                    resetBoard();
                    gameVars[19] = 0;
                    sprites[5].playSequence(0, 0, true);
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
                    sprites[5].playSequence(0, 0, true);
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
            backFromSubScreen = false;
            setSoftKeys(-1, -1);
            selectedY = 0;
            loadPhase = 0;
            loadScreenStage = 0;
            releaseTileView();
            if (levelCode == 4) initTileView(0, 0, 0, 128, 160);
            if (sprites[33] != null && levelCode != -1) {
                sprites[33].playSequence(0, 0 + levelCode, false);
            }
            // gameVars is dropped before System.gc() so that the collector can reclaim it.
            gameVars = null;
            releasePlayer();
            System.gc();
        }
        if (mode == 1) {
            if (silentLoad) {
                if (processLoadQueue()) requestStateSwitch();
                loadScreenShown = false;
            } else if (loadScreenStage == 0) {
                if (selectedY < 30) {
                    int step = 0;
                    boolean loaded = processLoadQueue();
                    // When loadPack is 0, a finished queue jumps straight to the end. Otherwise,
                    // progress grows by one per update up to 30.
                    if (loadPack == 0 && loaded) selectedY = 30;
                    else selectedY++;
                } else {
                    resetStreamState();
                    if (loadScreenShown && loadPack != 0) {
                        loadScreenStage = 1;
                    } else {
                        requestStateSwitch();
                    }
                }
            } else if (loadScreenStage == 1) {
                if ((newPresses & 0x40020) != 0 || peekNextState() == 55 ||
                        peekNextState() == 2) {
                    requestStateSwitch();
                }
            }
        }
        if (mode == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            if (loadScreenShown && loadPack != 0) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                int x = 0;
                String loadStr = strings[87 + levelCode];
                if (levelCode == 3) loadStr = loadStr.replace('|', ' ');
                if (sprites[28] != null && levelCode != -1)
                    sprites[28].drawWrappedText(screenGraphics, loadStr, 128 / 2, 34, 126, -
                            1, -1, 3, 0, true);
                if (sprites[33] != null && levelCode != -1) {
                    sprites[33].paintFrame(screenGraphics, 0, 128 / 2, 105, 0, 0, 0);
                    sprites[33].advanceFrame(0, animFrozen);
                }
                if (peekNextState() == 55 || peekNextState() == 2) ; else if (loadScreenStage == 1) {
                    if ((blinkPhase % 10) > 5) {
                        sprites[29].setCurrentPalette(1);
                        sprites[29].drawText(screenGraphics, strings[152], 128 / 2,
                                140, 3);
                        sprites[29].setCurrentPalette(0);
                    }
                }
                // The bar scales 0 to 30 onto 128 pixels, so selectedY 15 gives 64 pixels and
                // "50%".
                setClip(screenGraphics, 0, 146, ((128 * selectedY / 30)) + 1,
                        20 - 11);

                sprites[32].drawSpriteFrame(screenGraphics, 19, 0, 149, 0, 0, 0);
                sprites[32].drawSpriteFrame(screenGraphics, 19, 0, 152, 2, 0, 0);

                setClip(screenGraphics, 0, 0, 128, 160);
                screenGraphics.setColor(0xFFFFFF);
                screenGraphics.drawLine(0, 160 - 10, (128 * selectedY / 30), (160 -
                        10));
                sprites[28].drawText(screenGraphics, "" + (((100 * selectedY)) / 30) + "%", 128 /
                        2, 160 - 10, 3);
            }
            // loadScreenShown turns true only after the first paint, so the first frame is plain black.
            loadScreenShown = true;
        }
        if (mode == 3) {
            System.gc();
            pressedKeys = 0;
            pendingHeld = 0;
            newPresses = 0;
            heldKeys = 0;
        }
    }

    public static final void handleTitleScreen(int mode) {
        if (mode == 0) {
            gameVars = new int[1];
            sprites[46].playSequence(0, 0, false);
            sprites[47].playSequence(1, 1, true);
            gameVars[0] = 0;
        }
        if (mode == 1) {
            // gameVars[0] holds the fill colour. It switches to white once the first animation
            // finishes or reaches frame 1.
            if (sprites[46].isLastFrame(0) || (sprites[46].getSequence(0) == 1)) {
                gameVars[0] = 0xFFFFFF;
                sprites[46].playSequence(0, 1, true);
                int frame;
                if ((frame = (sprites[47].getSequence(1))) == 1) {
                    sprites[47].playSequence(1, 0, false);
                }
                if (sprites[47].isLastFrame(1) && (frame == 0)) {
                    Device.init(GloftCCAF.instance);
                    loadPack = 1;
                    stageFilterOn = false;
                    filterStage = stageIndex;
                    pushState(0);
                    pushState(55);
                    pushState(2);
                    requestStateSwitch();
                }
            }
        }
        if (mode == 2) {
            screenGraphics.setColor(gameVars[0]);
            screenGraphics.fillRect(0, 0, 128, 160);
            sprites[46].paintFrame(screenGraphics, 0, 128 / 2, 160 / 2, 0, 0, 0);
            sprites[46].advanceFrame(0, animFrozen);
            sprites[47].paintFrame(screenGraphics, 1, 128 / 2, 160 / 2, 0, 0, 0);
            sprites[47].advanceFrame(1, animFrozen);
        }
        if (mode == 3) {
            gameVars = null;
            loadTexts();
            loadSaveData();
        }
    }

    public static final void handleMenuScreen(int mode) {
        if (mode == 0) {
            gameVars = new int[3];
            buildMenuItems();
            setSoftKeys(0, -1);
            forceRedraw = true;
            if (menuVisited) {
                if (!backFromSubScreen) {
                    if (currentSound != 0)
                        playMusic(0, 0);
                } else backFromSubScreen = false;
                gameVars[0] = 1;
            } else {
                playMusic(0, 0);
                gameVars[0] = 0;
                menuVisited = true;
            }
        }
        if (mode == 1) {
            // Key combination that toggles unlocking of all levels.
            if (((newPresses & 0x00000004) != 0 && cheatKeyStep == 0)
                    || ((newPresses & 0x00000001) != 0 && cheatKeyStep == 1)
                    || ((newPresses & 0x00000001) != 0 && cheatKeyStep == 2)
                    || ((newPresses & 0x00000100) != 0 && cheatKeyStep == 3)) {
                cheatKeyStep++;
                if (cheatKeyStep == 3) {
                    cheatMode = !cheatMode;
                    for (int i = 0; i < 10; i++) {
                        // Only switching on writes unlock marks. Switching off leaves saveData
                        // unchanged.
                        if (cheatMode) {
                            saveData[45 + i] = 2;
                        }
                    }
                    pushState(2);
                    requestStateSwitch();
                    cheatKeyStep = 0;
                }
            } else if ((newPresses & ~0) != 0) {
                cheatKeyStep = 0;
            }
            // gameVars[0] is 0 for the first "press a key" view and 1 for the item list on later
            // visits.
            switch (gameVars[0]) {
                case 0:
                    if (((newPresses & 0x00040000) != 0) || ((newPresses &
                            0x00000020) != 0)) {
                        pushState(2);
                        requestStateSwitch();
                    }
                    break;
                case 1:
                    if ((handleSlidingListKeys()) == (2)) {
                        pushState(itemIds[cursorIndex]);
                        if (itemIds[cursorIndex] == 53) {
                            linkMode = 0;
                            returnState = currentState();
                        }
                        requestStateSwitch();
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
                // The prompt is visible for values 6 to 9 of every 10 steps of blinkPhase.
                if ((blinkPhase % 10) > 5) {
                    sprites[29].drawText(screenGraphics, strings[152], 128 / 2, 135,
                            17);
                }
            }
        }
        if (mode == 3) {
            if (gameVars[0] == 0) {
                sprites[44] = null;
            }
            gameVars = null;
            removeItems();
        }
    }

    public static final void buildMenuItems() {
        initMenu(5, 1, 0);
        addItem(strings[6], 70, 3);
        addItem(strings[7], 62, 0);
        if (Device.linkMenuEnabled) {
            addItem(strings[9], 53, 4);
        }
        addItem(strings[10], 57, 0);
        addItem(strings[11], 50, 0);
        addItem(strings[12], 54, 0);
        addItem(strings[13], 56, 0);
    }

    public static final void handleFreePlayList(int mode) {
        if (mode == 0) {
            backFromSubScreen = true;
            buildLevelList();
            gameMode = 3;
        }

        if (mode == 1) {
            for (int i = 0; i < 10; i++) {
                if ((enabledLevels & (1 << i)) != 0) {
                    // Level state 2 means newly unlocked and still animating, and 1 means
                    // playable. When the unlock animation ends, the level becomes 1 and is saved.
                    if (saveData[45 + i] == 2) {
                        if (sprites[42].isLastFrame(360 + i)) {
                            saveData[45 + i] = 1;
                            saveRecordStore();
                            itemTypes[getBitCount(i)] = 0;
                        }
                    }
                }
            }
            switch (handleSlidingListKeys()) {
                case 2:
                    // Only a level in state 1 can be selected or show the confirm soft key.
                    if (saveData[45 + getNthBit(cursorIndex)]
                            == 1) {
                        selectLevel(cursorIndex);
                    }
                    break;
                case 3:
                    pushState(2);
                    requestStateSwitch();
                    break;
            }
            if (saveData[45 + getNthBit(cursorIndex)] == 1) {
                setSoftKeys(0, 1);
            } else setSoftKeys(-1, 1);
        }
        if (mode == 2) {
            drawMenu(screenGraphics, 1);
            drawTitle(screenGraphics, strings[7]);
            sprites[28].setCurrentPalette(1);
            int selectedLevel = getNthBit(cursorIndex);
            // Four big-endian bytes per entry.
            sprites[28].drawText(screenGraphics, (strings[154] + " : " +
                    (saveData[selectedLevel * 4] << 24 & 0xFF000000
                            | saveData[selectedLevel * 4 + 1] << 16 & 0x00FF0000
                            | saveData[selectedLevel * 4 + 2] << 8 & 0x0000FF00
                            | saveData[selectedLevel * 4 + 3] & 0x000000FF)), 30, 17, 20);
            if (saveData[45 + selectedLevel] == 1) {
                sprites[28].measureText((strings[301 + selectedLevel]).toUpperCase(
                ));
                int textWidth = BSprite.textWidth;
                // The name scrolls left one pixel per paint. It wraps back to x = 128 once it is
                // fully off the left edge, so a width of 40 runs from 128 down to -40.
                if (marqueeX > 0 - textWidth) marqueeX--;
                else marqueeX = 128;
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 135, (128), 12);
                setClip(screenGraphics, 0, 0, 128, 160);
                sprites[28].drawText(screenGraphics, (strings[301 + selectedLevel]).toUpperCase(
                ), marqueeX, 135, 20);
            }
            sprites[28].setCurrentPalette(0);
            drawSoftKeys(screenGraphics, true);
        }
        if (mode == 3) {
            removeItems();
        }
    }

/*
 * 游戏画面类,游戏的大部分内容
 */

    /**
     * 选择级别
     */
    public static final void selectLevel(int index) {
        // With no pending input, the level starts in slot 0 and its best score is reset.
        levelCode = getNthBit(index);

        if (cheatMode) {
            pushState(itemIds[index]);
            requestStateSwitch();
        } else {
            startLevel(levelCode, (byte) 0);
            runScores[levelCode] = 0;
        }
    }

    /**
     * 建立级别菜单，只列出已开启的级别
     */
    public static final void buildLevelList() {
        initMenu(3, 0, 0);
        marqueeX = 128;

        // Only levels whose bit is set in enabledLevels are listed. Byte 45+level chooses the item
        // type: 1 gives type 0, 2 gives type 5 plus sprite 42 clip 360+level, and anything else
        // gives type 1.
        for (int level = 0; level < 10; ++level) {
            if ((enabledLevels & 1 << level) != 0) {
                if (saveData[45 + level] == 1) {
                    addItem(strings[77 + level], 60, 0);
                } else if (saveData[45 + level] == 2) {
                    sprites[42].playSequence(360 + level, 5, false);
                    addItem(strings[77 + level], 60, 5);
                } else {
                    addItem(strings[77 + level], 60, 1);
                }
            }
        }
    }

    /**
     * 链接提示画面
     * 0:初始化, 1:按键处理, 2:绘制, 3:退出
     */
    public static final void runLinkPrompt(int phase) {
        if (phase == 0) {
            stopMusic();
            // Level 0 goes straight to state 52 at init. Level 1 waits for any key in phase 1 (~0
            // matches every bit). Level 2 shows a two-item menu.
            switch (linkMode) {
                case 0:
                    pushState(52);
                    requestStateSwitch();
                    break;
                case 2:
                    initMenu(5, 1, 0);
                    addItem(strings[70], 0, 0);
                    addItem(strings[71], 1, 0);
                    setSoftKeys(0, -1);
                    break;
            }
        }

        if (phase == 1) {
            if (linkMode == 1 && (newPresses & ~0) != 0) {
                pushState(52);
                requestStateSwitch();
            }

            if (linkMode == 2 && handleListKeys() == 2) {
                if (itemIds[cursorIndex] == 0) {
                    requestPlatformLink();
                } else {
                    // Byte 91 is set to 1 only when it is still 0.
                    if (saveData[91] == 0) {
                        saveData[91] = 1;
                    }

                    saveData[56] = 0;
                    saveData[55] = 4;
                    saveRecordStore();
                    pushState(returnState);
                    requestStateSwitch();
                }
            }
        }

        if (phase == 2) {
            if (linkMode == 1) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                sprites[28].drawWrappedText(screenGraphics, strings[149], 64, 80, 128, -1, -1, 3, 0, true);
                // Shown when blinkPhase % 10 is 6..9, so 4 frames of every 10.
                if (blinkPhase % 10 > 5) {
                    sprites[28].drawText(screenGraphics, strings[42], 64, 140, 3);
                }
            }

            if (linkMode == 2) {
                drawLinkPrompt(screenGraphics); //画标题栏图画
                drawSoftKeys(screenGraphics, true);
            }
        }

        if (phase == 3) {
            removeItems();
        }
    }

    /**
     * 画标题栏图画和菜单项
     */
    public static final void drawLinkPrompt(Graphics graphics) {
        drawTiles(graphics);
        sprites[28].drawWrappedText(graphics, strings[69], 64, 30, 128, -1, -1, 17, 0, true);
        drawItemList(graphics, sprites[28], 64, 110, 14);
    }

    /**
     * 申请平台链接
     */
    public static final void requestPlatformLink() {
        saveData[43] = 0;
        if (saveData[85] == 0) {
            saveData[85] = 1;
        }

        saveData[56] = 0;
        saveData[55] = 3;
        saveRecordStore();

        try {
            if (LinkScreen.available) {
                (new Thread(new PlatformRequestTask())).start();
                Thread.sleep(100L);
                pushState(returnState);
                requestStateSwitch();
            } else {
                LinkScreen.exitUrl = LinkScreen.url;
                LinkScreen.url = null;
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * 链接画面
     */
    public static final void runLinkPage(int phase) {
        if (phase == 0) {
            saveData[40] = 0;
            saveRecordStore();
            LinkScreen.open(strings[43], 0);
        }

        if (phase == 1) {
            forwardLinkKey();
        }

        if (phase == 2) {
            LinkScreen.paint(screenGraphics);
        }

    }

    /**
     * 把按键转成代码交给链接画面处理
     */
    public static final void forwardLinkKey() {
        // Only the first mask that matches, in this fixed order, is passed on. With no match the
        // code is 0.
        int key = 0;
        if ((newPresses & 16388) != 0) {
            key = 21;
        } else if ((newPresses & 131328) != 0) {
            key = 32;
        } else if ((newPresses & '\u8010') != 0) {
            key = 23;
        } else if ((newPresses & 65600) != 0) {
            key = 24;
        } else if ((newPresses & '\u2000') != 0) {
            key = 26;
        } else if ((newPresses & 266272) != 0) {
            key = 25;
        } else if ((newPresses & 1024) != 0) {
            key = 11;
        }

        boolean handled;
        if (handled = LinkScreen.handleKey(key)) {
            pushState(returnState);
            requestStateSwitch();
        }
    }

    /**
     * 信息画面，滚动文字
     */
    public static final void runInfoScreen(int phase) {
        if (phase == 0) { //基本信息
            backFromSubScreen = true;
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

            initScroller(text, 128, 140, 0, lineSpacing);
            setSoftKeys(-1, 1);
        }

        if (phase == 1) { //滚动信息
            int step = 0;
            // Up and down read heldKeys, not newPresses. With no key, the text scrolls by 1
            // each frame, and the back key leaves step at 0.
            if ((heldKeys & 16388) != 0) {
                step = -10;
            } else if ((heldKeys & 131328) != 0) {
                step = 10;
            } else if ((newPresses & '\u2000') != 0) {
                pushState(2);
                requestStateSwitch();
                // Clears every input field so the next state does not see the same press again.
                pressedKeys = 0;
                pendingHeld = 0;
                newPresses = 0;
                heldKeys = 0;
            } else {
                step = 1;
            }

            scrollBy(step);
        }

        if (phase == 2) { //滚动文字
            sprites[42].drawSpriteFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            drawTiles(screenGraphics);
            drawTitle(screenGraphics, strings[12]); //标题文字
            setClip(screenGraphics, 0, 20, 128, 140);
            drawScroller(screenGraphics, 64, 10, lineSpacing);
            setClip(screenGraphics, 0, 0, 128, 160);
            drawSoftKeys(screenGraphics, false);
        }

        if (phase == 3) {
            collectGarbage();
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

        if (phase == 1 && handleListKeys() == 2) {
            switch (itemIds[cursorIndex]) {
                case 0:
                    saveData[42] = 0;
                    requestStateSwitch();
                    break;
                case 1:
                    saveData[42] = -1;
                    requestStateSwitch();
                    break;
                default:
                    break;
            }
        }

        if (phase == 2) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
            sprites[29].drawText(screenGraphics, strings[36], 64, 65, 17);
            drawItemList(screenGraphics, sprites[29], 64, 95, 14);
            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            removeItems();
        }
    }

    /**
     * 是/否画面
     */
    public static final void runExitPrompt(int phase) {
        if (phase == 0) {
            backFromSubScreen = true;
            initMenu(-1, 1, 0);
            addItem(strings[30], 0, true);
            addItem(strings[31], 1, true);
            cursorIndex = 1;
            setSoftKeys(0, 1);
            forceRedraw = true;
        }

        //控制
        if (phase == 1) {
            if ((newPresses & 131328) != 0) {
                slideCursorDown(); //方向键下
            } else if ((newPresses & 16388) != 0) {
                slideCursorUp(); //方向键上
            } else if ((newPresses & 266272) != 0) { //确认
                switch (itemIds[cursorIndex]) {
                    case 0:
                        loopFlags ^= 1;
                        cursorIndex = 0;
                        return;
                    case 1:
                        pushState(2);
                        requestStateSwitch();
                        break;
                    default:
                        break;
                }
            } else if ((newPresses & '\u2000') != 0) { //返回
                pushState(2);
                requestStateSwitch();
            }

            // Input is consumed every frame, so a single press acts only once.
            pressedKeys = 0;
            pendingHeld = 0;
            newPresses = 0;
            heldKeys = 0;
        }

        if (phase == 2) { //画屏幕
            sprites[42].drawSpriteFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            drawTiles(screenGraphics);
            drawTitle(screenGraphics, strings[13]);
            sprites[29].setCurrentPalette(0);
            sprites[29].drawWrappedText(screenGraphics, strings[35], 64, 41, 124, -1, -1, 17, 0, true);
            drawItemList(screenGraphics, sprites[29], 64, 92, 14);
            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            removeItems();
        }

    }

    /**
     * 选项画面：声音开关等
     */
    public static final void runOptionsScreen(int phase) {
        if (phase == 0) {
            backFromSubScreen = true;
            initMenu(3, 0, 0);
            addItem(saveData[42] == 0 ? strings[23] : strings[24], 0, true);
            addItem(strings[15], 2, true);
            setSoftKeys(0, 1);
            forceRedraw = true;
        }

        if (phase == 1) {
            // && binds tighter than ||. While cursorSliding is set, this screen reads no keys and
            // only redraws. While a confirm is pending on any item but 0, it counts down
            // confirmTimer.
            if ((confirmPending && itemIds[cursorIndex] != 0 || cursorSliding)) {
                if (cursorSliding) {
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
                                requestStateSwitch();
                                break;
                            case 3:
                                pushState(50);
                                requestStateSwitch();
                                break;
                        }
                        confirmPending = false;
                    }
                }
            } else {
                if ((newPresses & 131328) != 0) //控制上下
                {
                    slideCursorDown();
                    cursorSliding = true;
                } else if ((newPresses & 16388) != 0) {
                    slideCursorUp();
                    cursorSliding = true;
                } else if ((newPresses & 266272) != 0) { //确认
                    switch (itemIds[cursorIndex]) {
                        case 0:
                            // Bitwise NOT flips this byte between 0 and -1, the same two values
                            // the sound prompt stores. A nonzero value only stops music. Zero
                            // stops music and restarts track 2.
                            saveData[42] = (byte) ~saveData[42];
                            if ((0 == (0 == (int) saveData[42] ? 1 : 0))) {
                                stopMusic();
                            } else {
                                stopMusic();
                                playMusic(2, 0);
                            }
                            itemLabels[cursorIndex] = 0 == saveData[42] ? strings[23] : strings[24];
                            break;
                        default:
                            playMusic(2, -2);
                            confirmPending = true;
                            confirmTimer = 4;
                            break;
                    }
                } else if ((newPresses & '\u2000') != 0) { //返回
                    pushState(2);
                    requestStateSwitch();
                }

                pressedKeys = 0;
                pendingHeld = 0;
                newPresses = 0;
                heldKeys = 0;
                forceRedraw = true;
            }
        }

        if (phase == 2 && forceRedraw) {
            drawMenu(screenGraphics, 1);
            drawTitle(screenGraphics, strings[10]);
            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            removeItems();
        }

    }

    /**
     * 关卡选择画面
     * 9个格子
     */
    public static final void runStageChooser(int phase) {
        if (phase == 0) {
            stopMusic();
            initMenu(3, 0, 0);

            // Slots are shown as 1..9 but carry ids 0..8. cursorIndex is passed as the slot byte.
            for (int slot = 0; slot < 9; ++slot) {
                addItem(new StringBuffer().append(strings[40]).
                        append(" ").append(slot + 1).toString(), slot, 0);
            }

            setSoftKeys(0, 1);
            forceRedraw = true;
        }

        if (phase == 1) {
            switch (handleSlidingListKeys()) {
                case 2:
                    startLevel(levelCode, (byte) cursorIndex);
                    break;
                case 3:
                    pushState(62);
                    requestStateSwitch();
                    break;
            }
        }

        if (phase == 2 && forceRedraw) {
            drawMenu(screenGraphics, 1);
            drawTitle(screenGraphics, strings[14]);
            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            // Saves before gameVars is dropped.
            saveRecordStore();
            removeItems();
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
                if ((newPresses & 131328) != 0) {
                    slideCursorDown(); //MENU下
                } else if ((newPresses & 16388) != 0) {
                    slideCursorUp(); //MENU上
                } else if ((newPresses & 266272) != 0) { //确认
                    switch (itemIds[cursorIndex]) {
                        case 0:
                            stopMusic();
                            initSaveData();
                            gameVars[0] = 1;
                            setSoftKeys(0, -1);
                            break;
                        case 1:
                            pushState(57);
                            requestStateSwitch();
                            break;
                    }
                } else if ((newPresses & '\u2000') != 0) { //返回
                    pushState(57);
                    requestStateSwitch();
                }
            } else if ((newPresses & 266272) != 0) { //确认
                pushState(57);
                requestStateSwitch();
            }

            pressedKeys = 0;
            pendingHeld = 0;
            newPresses = 0;
            heldKeys = 0;
            forceRedraw = true;
        }

        if (phase == 2 && forceRedraw) {
            sprites[42].drawSpriteFrame(screenGraphics, 0, 0, 0, 0, 0, 0);
            drawTiles(screenGraphics);
            drawTitle(screenGraphics, strings[16]);
            if (gameVars[0] == 0) {
                sprites[29].setCurrentPalette(0);
                sprites[29].drawWrappedText(screenGraphics, strings[17], 64, 50, 124, -1, -1, 17, 0, true);
                drawItemList(screenGraphics, sprites[29], 64, 110, 14);
            } else {
                sprites[29].setCurrentPalette(0);
                sprites[29].drawWrappedText(screenGraphics, strings[18], 64, 80, 124, -1, -1, 17, 0, true);
            }

            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            removeItems();
        }

    }

    /**
     * 帮助画面
     */
    public static final void runHelpScreen(int phase) {
        if (phase == 0) {
            backFromSubScreen = true;
            gameVars = new int[1];
            cursorIndex = 0;
            helpShowsText = true;

            // 跳到第一个已开启的级别
            for (cursorIndex = 0; 0 == (enabledLevels & 1 << cursorIndex);
                 cursorIndex = (cursorIndex + 1 + 10) % 10) {
            }

            sprites[32].playSequence(0, 3, true);
            sprites[32].playSequence(1, 4, true);
            setSoftKeys(-1, 1);
            forceRedraw = true;
        }

        //控制
        if (phase == 1) {
            // Each level has two pages: its text (helpShowsText true) and its picture (false).
            // From a text page, this key moves to the previous open level, wrapping 0 to 9 and
            // skipping closed levels, and shows that level's picture. From a picture page it only
            // flips back to the same level's text.
            if ((newPresses & '\u8010') != 0) {
                if (helpShowsText) {
                    do {
                        cursorIndex = (cursorIndex - 1 + 10) % 10;
                    } while (0 == (enabledLevels & 1 << cursorIndex));
                }
                helpShowsText = !helpShowsText;
            } else if ((newPresses & 65600) != 0) {
                if (!helpShowsText) {
                    do {
                        cursorIndex = (cursorIndex + 1 + 10) % 10;
                    } while (0 == (enabledLevels & 1 << cursorIndex));
                }
                helpShowsText = !helpShowsText;
            }

            if ((newPresses & '\u2000') != 0) {
                pushState(2);
                requestStateSwitch();
            }

            pressedKeys = 0;
            pendingHeld = 0;
            newPresses = 0;
            heldKeys = 0;
        }

        if (phase == 2) {
            drawTiles(screenGraphics);
            sprites[29].setCurrentPalette(0);
            sprites[29].drawText(screenGraphics, new StringBuffer().
                    append("^1").append(strings[77 + cursorIndex]).toString(), 64, 8, 3); //级别名字
            sprites[32].paintFrame(screenGraphics, 0, 7, 7, 0, 0, 0);
            sprites[32].advanceFrame(0, animFrozen);
            sprites[32].paintFrame(screenGraphics, 1, 121, 7, 0, 0, 0);
            sprites[32].advanceFrame(1, animFrozen);
            sprites[31].setCurrentPalette(0);
            if (helpShowsText) {
                sprites[28].drawWrappedText(screenGraphics,
                        strings[87 + cursorIndex], 64, 80, 118, -1, -1, 3, 0, true);
            }

            if (!helpShowsText) {
                sprites[33].drawSpriteFrame(screenGraphics, cursorIndex, 64, 80, 0, 0, 0);
            }

            drawSoftKeys(screenGraphics, true);
        }

        if (phase == 3) {
            gameVars = null;
        }

    }

    /**
     * 回合中转画面
     */
    public static final void runRoundHub(int phase) {
        if (phase == 0) { //初始化
            startTimer();
            storyBeatCount = 0;
            storyBeatTime = 250L;
            gameState = 0;
            hubY = 34;
            storyStepFrames = 0; //计时
            storyKeySkipped = false;
            if (roundWon) {
                if (isRunOver()) {
                    storyMessageId = (56);
                } else {
                    // Masking off the sign bit keeps the remainder 0..2, so storyMessageId is
                    // 47..49. Without the mask, a negative nextInt would give an index below 47.
                    storyMessageId = (47 + ((random.nextInt() & Integer.MAX_VALUE) % 3 + 0));
                }
            } else if (roundLost) {
                if (chainCount == 1) {
                    storyMessageId = (57);
                } else {
                    // Same sign-bit mask, giving 50..52.
                    storyMessageId = (50 + ((random.nextInt() & Integer.MAX_VALUE) % 3 + 0));
                }
            } else {
                storyMessageId = 98;
            }

            sprites[35].playSequence(0, 10, true);
            sprites[35].playSequence(1, 14, true);
            if (levelStarted) {
                playMusic(3, 0);
                storyWaitTime = 0;
            }

            // This reads gameState only after it was set to 0 above, so keptState becomes 0 and
            // the screen opens in state 12.
            if (keptState == 12) {
                keptState = gameState;
                gameState = 12;
            }
            setSoftKeys(-1, -1);
        }

        if (phase == 1) {
            if (gameState != 6 || gameState != 12 || gameState != 17) {
                // A key press can cut the intro short only before the step animation starts.
                // storyStepFrames rises every frame in state 2 and is reset to 0 only when updateChain
                // finishes. So chainCount changes exactly once per round, here or in state 2,
                // never both.
                if ((newPresses & ~0) != 0 && storyStepFrames == 0 && !storyKeySkipped) {
                    storyKeySkipped = true;
                    if (gameState <= 2) {
                        if (roundWon && gameMode != 3) {
                            if (chainCount < 5) {
                                ++chainCount;
                            }
                        } else if (roundLost) {
                            --chainCount;
                        }

                        gameState = 4;
                        storyWaitTime = 0;
                    }
                }

                update();
                // Time is subtracted every frame in every state, so storyWaitTime only matters in
                // state 5.
                storyWaitTime -= averageFrameTime;
                switch (gameState) {
                    case 0:
                        // Each frame takes averageFrameTime off a 250 budget. Each time it runs
                        // out, the budget refills and storyBeatCount rises. Beat 2 changes clip 0, and
                        // beat 3 ends the intro, after about 750 units in all.
                        storyBeatTime -= averageFrameTime;
                        if (storyBeatTime <= 0L) {
                            storyBeatTime = 250L;
                            ++storyBeatCount;
                            if (storyBeatCount == 2) {
                                sprites[35].playSequence(0, 11, true);
                            }
                        }

                        if (storyBeatCount == 3) {
                            if (roundLost) {
                                sprites[35].playSequence(1, 12, false);
                            } else {
                                sprites[35].playSequence(0, 14, true);
                            }

                            gameState = 1;
                        }
                        break;
                    case 1:
                        if (roundLost) {
                            if (sprites[35].isLastFrame(1)) {
                                sprites[35].playSequence(1, 13, true);
                                sprites[35].playSequence(0, 14, true);
                            }
                        }
                        if ((roundWon && chainCount < 5 && gameMode != 3 || roundLost)) {
                            startChainStep();
                            gameState = 2;
                        } else {
                            stateFrames = 0;
                            gameState = 4;
                            storyMessageId = (98);
                        }
                        break;
                    case 2:
                        storyStepFrames = storyStepFrames + 1;
                        if (updateChain()) {
                            if (roundWon && gameMode != 3) {
                                if (chainCount < 5) {
                                    ++chainCount;
                                }
                            } else if (roundLost) {
                                --chainCount;
                            }

                            storyStepFrames = 0;
                            gameState = 4;
                            stateFrames = 0;
                        }
                        break;
                    case 4:
                        // Waits 80 frames when isRunOver() holds and 40 otherwise. A key press
                        // (storyKeySkipped) ends the wait at once.
                        int waitFrames = isRunOver() ? 80 : 40;

                        if (stateFrames >= waitFrames || storyKeySkipped) {
                            if (!isRunOver()) {
                                // A cancelled run that reaches zero links leaves the game. State 0
                                // is pushed first and then 70 or 62, by mode. The break leaves the
                                // switch, so stateFrames is not counted for this frame.
                                if (roundLost && chainCount == 0) {
                                    silentLoad = true;
                                    loadPack = 1;
                                    stageFilterOn = false;
                                    filterStage = stageIndex;
                                    pushState(0);
                                    if (gameMode == 0) {
                                        pushState(70);
                                    } else {
                                        pushState(62);
                                    }
                                    requestStateSwitch();
                                    break;
                                }
                                if (roundWon && gameMode == 3) {
                                    ++stageIndex;
                                }
                                gameState = 5;
                                // A key press clears the 3000 timeout, so state 5 moves on in the
                                // next frame. Otherwise state 5 waits until the per-frame
                                // subtraction above uses up the 3000.
                                if (storyKeySkipped) {
                                    storyWaitTime = 0;
                                } else {
                                    storyWaitTime = 3000;
                                }
                            } else EXIT:{
                                // Normal mode advances and jumps past the block. Every other mode
                                // falls through and returns to state 62.
                                if (gameMode == 0) //普通模式
                                {
                                    silentLoad = true;
                                    advanceStage();
                                    break EXIT;
                                }
                                loadPack = 1;
                                stageFilterOn = false;
                                filterStage = stageIndex;
                                pushState(0);
                                pushState(62);
                                requestStateSwitch();
                            }
                        }

                        ++stateFrames;
                        break;
                    case 5:
                        if (storyWaitTime <= 0) {
                            stopMusic();
                            fadeStep = 0;
                            gameState = 6;
                        }
                        break;
                }
            }

            pressedKeys = 0;
            pendingHeld = 0;
            newPresses = 0;
            heldKeys = 0;
            // The background updates every frame, whatever the game state.
            stopTimer();
        }

        if (phase == 2) {
            if (gameState != 17) {
                int clipHeight = 140;
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 128, 160);
                sprites[35].drawSpriteFrame(screenGraphics, 0, 0, hubY, 0, 0, 0);
                setClip(screenGraphics, 0, hubY, 128, clipHeight);
                drawChainBar(screenGraphics);
                setClip(screenGraphics, 0, 0, 128, 160);
                sprites[35].paintFrame(screenGraphics, 0, 0, hubY, 0, 0, 0);
                sprites[35].advanceFrame(0, animFrozen);
                drawBeatDots(screenGraphics, storyBeatCount);
                sprites[35].paintFrame(screenGraphics, 1, 0, hubY, 0, 0, 0);
                sprites[35].advanceFrame(1, animFrozen);
                if (gameState != 12) {
                    drawLevelTitle(screenGraphics);
                    sprites[29].drawText(screenGraphics, strings[storyMessageId], 64, 146, 33);
                }

                // Blinks the prompt: timerFrames % 10 in 4..9 shows it, so it is on 6 frames of
                // every 10.
                if (chainCount > 0 && false == storyKeySkipped && storyStepFrames == 0 && timerFrames % 10L > 3L) {
                    sprites[29].drawText(screenGraphics, strings[42], 64, 158, 33);
                }
            }

            drawScreen(screenGraphics);
        }

        if (phase == 3) {
            // Clearing both flags makes the next entry show message 98 unless one is set again.
            roundWon = false;
            roundLost = false;
        }

    }

    /**
     * 画左上角点点
     */
    public static final void drawBeatDots(Graphics graphics, int count) {
        // Uses <= so count+1 dots are drawn, frames 1..count+1. A count of 0 still draws one dot.
        for (int dot = 0; dot <= count; ++dot) {
            sprites[35].drawSpriteFrame(graphics, 1 + dot, 0, hubY, 0, 0, 0);
        }

    }

    /**
     * 画上中间校准条
     */
    public static final void drawChainBar(Graphics graphics) {
        // chainCount must be above 0, because link chainCount-1 is drawn. Links 0..chainCount-2
        // are always drawn with frames 6..; the last link depends on state. During state 2 with
        // roundWon, frame 56 marks the new slot and the last existing link is redrawn. When
        // roundLost, the animation sits on the link being removed in place of its still frame.
        int frameX;
        if (chainCount > 0) {
            for (int link = 0; link < chainCount - 1; ++link) {
                frameX = sprites[35].getModuleX(5, link);
                sprites[35].drawSpriteFrame(graphics, 6 + link, frameX, hubY, 0, 0, 0);
            }

            if (gameState == 2) {
                frameX = sprites[35].getModuleX(5, chainCount);
                if (roundWon && gameMode != 3) {
                    sprites[35].drawSpriteFrame(graphics, 56, frameX, hubY, 0, 0, 0);
                    int previousX = sprites[35].getModuleX(5, chainCount - 1);
                    sprites[35].drawSpriteFrame(graphics, 6 + chainCount - 1, previousX, hubY, 0, 0, 0);
                } else if (roundLost) {
                    frameX = sprites[35].getModuleX(5, chainCount - 1);
                }

                sprites[35].paintFrame(graphics, 2, frameX, hubY, 0, 0, 0);
                sprites[35].advanceFrame(2, animFrozen);
            } else {
                frameX = sprites[35].getModuleX(5, chainCount - 1);
                sprites[35].drawSpriteFrame(graphics, 6 + chainCount - 1, frameX, hubY, 0, 0, 0);
            }
        }

    }

    /**
     * 开始校准动画
     */
    public static final void startChainStep() {
        // Picks the first clip of a step. When growing, chainCount is 0..4 here (capped at 5 by
        // the callers), so the clip is 15..19. When shrinking, chainCount is at least 1, so the
        // clip is 0..4. For example, chainCount 3 gives clip 18 when growing and clip 2 when
        // shrinking.
        if (roundWon && gameMode != 3) {
            sprites[35].playSequence(2, 15 + chainCount, false);
        } else if (roundLost) {
            sprites[35].playSequence(2, 0 + chainCount - 1, false);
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
        if (roundWon && gameMode != 3) {
            if (isClip15To19Done()) {
                sprites[35].playSequence(2, 0 + chainCount, false);
            } else if (isClip0To4Done()) {
                sprites[35].playSequence(2, 14, true);
                return true;
            }
        } else if (roundLost) {
            if (isClip0To4Done()) {
                sprites[35].playSequence(2, 5 + chainCount - 1, false);
                sprites[35].playSequence(0, 14, true);
            } else if (isClip5To9Done()) {
                sprites[35].playSequence(2, 14, true);
                return true;
            }
        }

        return false;
    }

    public static final boolean isClip15To19Done() {
        int anim;
        if ((anim = sprites[35].getSequence(2)) >= 15 && anim < 20) {
            if (sprites[35].isLastFrame(2)) {
                return true;
            }
        }

        return false;
    }

    public static final boolean isClip0To4Done() {
        int anim;
        if ((anim = sprites[35].getSequence(2)) >= 0 && anim < 5) {
            if (sprites[35].isLastFrame(2)) {
                return true;
            }
        }

        return false;
    }

    public static final boolean isClip5To9Done() {
        int anim;
        if ((anim = sprites[35].getSequence(2)) >= 5 && anim < 10) {
            if (sprites[35].isLastFrame(2)) {
                return true;
            }
        }

        return false;
    }

    public static final void handleStageMenu(final int menuPhase) {
        if (menuPhase == 0) {
            GameCanvas.backFromSubScreen = true;
            GameCanvas.gameVars = new int[1];
            buildStageList();
            GameCanvas.gameMode = 0;
            for (int col = 0; col < 6; ++col) {
                for (int row = 0; row < 3; ++row) {
                    // Progress cells sit at 67 + col * 6 + row * 2, for 6 columns of 3 rows: 0 is
                    // locked, 1 newly unlocked, 2 unlocked. For example, column 2 row 1 is byte
                    // 81. Cells still at 1 start their unlock animation, numbered 10 * (col + 1) +
                    // row (31 for that example).
                    if (saveData[67 + col * 6 + row * 2] == 1) {
                        GameCanvas.sprites[42].playSequence(10 * (col + 1) + row, 4, false);
                    }
                }
            }
            GameCanvas.storyColumn = saveData[55];
            GameCanvas.storyRow = saveData[56];
            GameCanvas.cursorIndex = GameCanvas.storyColumn;
            GameCanvas.sprites[42].playSequence(1, 9, true);
            GameCanvas.sprites[42].playSequence(3, iconForRow(GameCanvas.storyRow), true);
            // -1 means the menu is waiting for input. A positive value is the confirm countdown.
            GameCanvas.gameVars[0] = -1;
            GameCanvas.chainCount = 3;
            setSoftKeys(0, 1);
            GameCanvas.storyChain = null;
        }
        if (menuPhase == 1) {
            if (GameCanvas.gameVars[0] == -1) {
                switch (handleSlidingListKeys(true)) {
                    case 1: {
                        GameCanvas.storyColumn = (byte) GameCanvas.cursorIndex;
                        // Moving to another column selects that column's last unlocked row.
                        GameCanvas.storyRow = lastFilledRow(GameCanvas.storyColumn);
                        GameCanvas.sprites[42].playSequence(3, iconForRow(GameCanvas.storyRow), true);
                        break;
                    }
                    case 2: {
                        if (saveData[67 + GameCanvas.storyColumn * 6 + GameCanvas.storyRow * 2] == 0) {
                            // Byte 83 is column 2 row 2. Choosing a locked stage in column 3
                            // raises the prompt only once that cell is 2 and byte 43 is non-zero.
                            // The current state is kept in returnState.
                            if (LinkScreen.showStagePrompt && GameCanvas.storyColumn == 3 && 0 == ((saveData[43] == 0) ? 1 : 0) && saveData[83] == 2) {
                                GameCanvas.linkMode = 2;
                                GameCanvas.returnState = currentState();
                                pushState(53);
                                requestStateSwitch();
                            }
                            break;
                        }
                        // Confirming starts a 5-frame countdown. The selection is saved and the
                        // stage started only when it reaches 0.
                        GameCanvas.gameVars[0] = 5;
                        break;
                    }
                    case 3: {
                        pushState(2);
                        requestStateSwitch();
                        break;
                    }
                    default: {
                        if ((GameCanvas.newPresses & 0x8010) != 0x0) {
                            // Row moves are clamped to 0..2.
                            if (GameCanvas.storyRow > 0) {
                                --GameCanvas.storyRow;
                            }
                            GameCanvas.sprites[42].playSequence(3, iconForRow(GameCanvas.storyRow), true);
                            break;
                        }
                        if ((GameCanvas.newPresses & 0x10040) != 0x0) {
                            if (GameCanvas.storyRow < 2) {
                                ++GameCanvas.storyRow;
                            }
                            GameCanvas.sprites[42].playSequence(3, iconForRow(GameCanvas.storyRow), true);
                        }
                        break;
                    }
                }
                // Key state is cleared on every waiting frame, so a press is acted on in one frame
                // only.
                GameCanvas.pressedKeys = 0;
                GameCanvas.pendingHeld = 0;
                GameCanvas.newPresses = 0;
                GameCanvas.heldKeys = 0;
            } else {
                if (GameCanvas.gameVars[0] > 0) {
                    --GameCanvas.gameVars[0];
                } else {
                    // Cells still animating are marked unlocked before leaving, so state 0 does
                    // not replay their animation on return.
                    for (int markCol = 0; markCol < 6; ++markCol) {
                        for (int cellRow = 0; cellRow < 3; ++cellRow) {
                            if (saveData[67 + markCol * 6 + cellRow * 2] == 1) {
                                saveData[67 + markCol * 6 + cellRow * 2] = 2;
                            }
                        }
                    }
                    saveData[56] = GameCanvas.storyRow;
                    saveData[55] = GameCanvas.storyColumn;
                    saveRecordStore();
                    pushState(itemIds[GameCanvas.cursorIndex]);
                    requestStateSwitch();
                }
            }
            // A cell becomes 2 once its unlock animation has finished.
            for (int animCol = 0; animCol < 6; ++animCol) {
                for (int cellRow = 0; cellRow < 3; ++cellRow) {
                    if (saveData[67 + animCol * 6 + cellRow * 2] == 1 && GameCanvas.sprites[42].isLastFrame(10 * (animCol + 1) + cellRow)) {
                        saveData[67 + animCol * 6 + cellRow * 2] = 2;
                    }
                }
            }
        }
        if (menuPhase == 2) {
            drawStageList(GameCanvas.screenGraphics);
            drawTitle(GameCanvas.screenGraphics, GameCanvas.strings[6]);
            drawSoftKeys(GameCanvas.screenGraphics, true);
        }
        if (menuPhase == 3) {
            GameCanvas.gameVars = null;
            removeItems();
            saveRecordStore();
        }
    }

    public static final void buildStageList() {
        initMenu(5, 1, 0);
        // Labels are numbered 1 to 6, one per column.
        for (int i=1; i <=6; ++i) {
            addItem(new StringBuffer().append(GameCanvas.strings[161]).append(" ").append(i).toString(), 72, 0);
        }
    }

    public static final byte lastFilledRow(final byte mapColumn) {
        int i;
        // The argument is used as a column. This counts the leading non-zero rows and returns the
        // last of them: rows 2, 1, 0 give 1, and an all-locked column gives 0.
        for (i = 0; i < 3 && GameCanvas.saveData[67 + mapColumn * 6 + i * 2] != 0; ++i) {}
        if ((i -= 1) < 0) {
            i = 0;
        }
        return (byte)i;
    }

    public static final void drawStageList(final Graphics g) {
        final BSprite labelFont = GameCanvas.sprites[29];
        final int savedSpacing = labelFont.charSpacing;
        // Spacing is overridden for the labels and restored at the end.
        labelFont.charSpacing = -1;
        GameCanvas.sprites[42].drawSpriteFrame(g, 0, 0, 0, 0, 0, 0);
        int visibleCount = GameCanvas.itemCount;
        boolean showArrows = false;
        if (GameCanvas.maxVisible > 0 && GameCanvas.maxVisible < GameCanvas.itemCount) {
            visibleCount = GameCanvas.maxVisible;
            showArrows = true;
        }
        // The cursor is kept no lower than the second-to-last visible row. With maxVisible 4 and
        // cursor 5, the offset becomes 3 and rows 3 to 6 are shown.
        if (GameCanvas.cursorIndex > GameCanvas.listTop + GameCanvas.maxVisible - 2) {
            GameCanvas.listTop = GameCanvas.cursorIndex - GameCanvas.maxVisible + 2;
            GameCanvas.highlightIndex = GameCanvas.cursorIndex;
        }
        // Then the offset is clamped so the last page is full.
        if (GameCanvas.listTop > GameCanvas.itemCount - GameCanvas.maxVisible) {
            GameCanvas.listTop = GameCanvas.itemCount - GameCanvas.maxVisible;
            GameCanvas.highlightIndex = GameCanvas.cursorIndex;
        }
        for (int i = GameCanvas.listTop; i < GameCanvas.listTop + visibleCount; ++i) {
            final int x = GameCanvas.sprites[42].getModuleX(3, 0 + i - GameCanvas.listTop);
            final int y = GameCanvas.sprites[42].getModuleY(3, 0 + i - GameCanvas.listTop) + 0;
            if (i == GameCanvas.cursorIndex) {
                GameCanvas.sprites[42].drawSpriteFrame(g, 32, x, y, 0, 0, 0);
                GameCanvas.sprites[42].drawSpriteFrame(g, 34, x, y, 0, 0, 0);
                // The selected label alternates between palettes 0 and 1 with confirmTimer. The
                // shared palette is then reset to normalColor.
                labelFont.setCurrentPalette(GameCanvas.confirmTimer % 2);
                labelFont.drawText(g, GameCanvas.itemLabels[i], x + 2, y + 7, 6);
                labelFont.setCurrentPalette(GameCanvas.normalColor);
            } else {
                GameCanvas.sprites[42].drawSpriteFrame(g, 31, x, y, 0, 0, 0);
                GameCanvas.sprites[42].drawSpriteFrame(g, 33, x, y, 0, 0, 0);
                labelFont.drawText(g, GameCanvas.itemLabels[i], x + 2, y + 7, 6);
            }
            drawRowCells(g, x, y, i, i == GameCanvas.cursorIndex);
        }
        final int columnX = GameCanvas.sprites[42].getModuleX(3, GameCanvas.storyColumn - GameCanvas.listTop);
        int cellY = GameCanvas.sprites[42].getModuleY(3, GameCanvas.storyColumn - GameCanvas.listTop);
        // This must match drawRowCells: cells start 49 pixels right of the row, 15 pixels apart, 1
        // pixel down.
        final int cellX = columnX + (49 + GameCanvas.storyRow * 15);
        cellY++;
        GameCanvas.sprites[42].paintFrame(g, 3, cellX, cellY, 0, 0, 0);
        GameCanvas.sprites[42].advanceFrame(3, GameCanvas.animFrozen);
        drawCursor(g, 3, 0, visibleCount, showArrows);
        labelFont.charSpacing = savedSpacing;
    }

    public static final void drawRowCells(final Graphics g, int x, int y, final int listColumn, final boolean focused) {
        x += 49;
        ++y;
        for (int i = 0; i < 3; ++i) {
            if (i == GameCanvas.storyRow && listColumn == GameCanvas.storyColumn) {
                // While the confirm countdown runs, the selected cell plays animation 1 instead of
                // the static frame.
                if (GameCanvas.gameVars[0] > 0) {
                    GameCanvas.sprites[42].paintFrame(g, 1, x, y, 0, 0, 0);
                    GameCanvas.sprites[42].advanceFrame(1, GameCanvas.animFrozen);
                }
                else {
                    GameCanvas.sprites[42].drawSpriteFrame(g, 29, x, y, 0, 0, 0);
                }
            }
            else {
                GameCanvas.sprites[42].drawSpriteFrame(g, focused ? 28 : 30, x, y, 0, 0, 0);
            }
            // Locked cells get overlay frame 26. Unlocked cells use frames 17..19 in the focused
            // row and 23..25 in the others.
            if (GameCanvas.saveData[67 + listColumn * 6 + i * 2] == 0) {
                GameCanvas.sprites[42].drawSpriteFrame(g, 26, x, y, 0, 0, 0);
            }
            else if (GameCanvas.saveData[67 + listColumn * 6 + i * 2] == 2) {
                if (focused) {
                    GameCanvas.sprites[42].drawSpriteFrame(g, 17 + i, x, y, 0, 0, 0);
                }
                else {
                    GameCanvas.sprites[42].drawSpriteFrame(g, 23 + i, x, y, 0, 0, 0);
                }
            }
            if (GameCanvas.saveData[67 + listColumn * 6 + i * 2] == 1) {
                GameCanvas.sprites[42].paintFrame(g, 10 * (listColumn + 1) + i, x, y, 0, 0, 0);
                GameCanvas.sprites[42].advanceFrame(10 * (listColumn + 1) + i, GameCanvas.animFrozen);
            }
            x += 15;
        }
    }

    public static final int iconForRow(final int row) {
        // Row 0 gives icon 8, row 2 gives 6, and any other row 7.
        switch (row) {
            default: {
                return 7;
            }
            case 2: {
                return 6;
            }
            case 0: {
                return 8;
            }
        }
    }

    public static final void handleBriefing(final int state) {
        if (state == 0) {
            // Layout for 12 actors: [0] actors in use, [1] slide step, [2..13] state (0 hidden, 1
            // pending, 2 shown, 3 showing a name, 4 running an action), [14..25] name index or -1,
            // [26..37] name timer, [38..49] position index, [50..61] packed offset, [62..73]
            // action kind.
            GameCanvas.gameVars = new int[86];
            GameCanvas.storyScriptQueue = iNewVector();
            hideAllActors();
            loadStageScript();
            initActorSpots();
            GameCanvas.sprites[26].setCurrentPalette(0);
            GameCanvas.storyBannerTimer = 30;
            GameCanvas.storyBannerOn = true;
            GameCanvas.storyBannerImage = createGradient(128, 50, -1435555694, -1435555694, true);
            GameCanvas.sprites[43].playSequence(0, 0, false);
            GameCanvas.sprites[36].playSequence(1, 0, true);
        }
        if (state == 1) {
            // On row 0 of a column, a 30-frame title banner runs before the script starts.
            if (GameCanvas.storyBannerOn && GameCanvas.storyRow == 0) {
                if (GameCanvas.storyBannerTimer-- <= 0) {
                    GameCanvas.storyBannerTimer = 30;
                    GameCanvas.storyBannerOn = false;
                }
            }
            else if (updateOverlay()) {
                runScriptStep();
                updateActors();
            }
        }
        if (state == 2) {
            GameCanvas.sprites[26].drawSpriteFrame(GameCanvas.screenGraphics, 1, 0, 0, 0, 0, 0);
            if (GameCanvas.storyBannerOn && GameCanvas.storyRow == 0 && GameCanvas.storyBannerTimer > 0) {
                GameCanvas.screenGraphics.drawImage(GameCanvas.storyBannerImage, 0, 18, 0);
                GameCanvas.sprites[29].drawText(GameCanvas.screenGraphics, new StringBuffer().append(GameCanvas.strings[161]).append(" ").append(GameCanvas.storyColumn + 1).toString(), 64, 20, 5);
                GameCanvas.sprites[29].drawText(GameCanvas.screenGraphics, GameCanvas.strings[311 + GameCanvas.storyColumn].toUpperCase(), 64, 45, 5);
            }
            else {
                if (isOverlayDone()) {
                    drawActors(GameCanvas.screenGraphics);
                }
                drawOverlay(GameCanvas.screenGraphics);
                if (isOverlayDone()) {
                    GameCanvas.sprites[36].paintFrame(GameCanvas.screenGraphics, 1, 58, 146, 0, 0, 0);
                    GameCanvas.sprites[36].advanceFrame(1, GameCanvas.animFrozen);
                }
            }
        }
        if (state == 3) {
            GameCanvas.storyBannerImage = null;
            GameCanvas.storyScriptQueue = null;
            GameCanvas.gameVars = null;
            GameCanvas.storySpotXY = null;
            GameCanvas.storySpotFree = null;
        }
    }

    public static final void drawOverlay(final Graphics g) {
        GameCanvas.sprites[43].paintFrame(g, 0, 0, 0, 0, 0, 0);
    }

    public static final boolean updateOverlay() {
        GameCanvas.sprites[43].advanceFrame(0, GameCanvas.animFrozen);
        return isOverlayDone();
    }

    public static final boolean isOverlayDone() {
        return GameCanvas.sprites[43].isLastFrame(0);
    }

    public static final int actorX(final int actor) {
        int x = unpackInt(GameCanvas.storySpotXY[GameCanvas.gameVars[38 + actor]], 0);
        x += unpackInt(GameCanvas.gameVars[50 + actor], 0);
        return x;
    }

    public static final int actorY(final int actor) {
        int y = unpackInt(GameCanvas.storySpotXY[GameCanvas.gameVars[38 + actor]], 1);
        y += unpackInt(GameCanvas.gameVars[50 + actor], 1);
        return y;
    }

    public static final boolean isActorOnLeft(final int actor) {
        // Positions whose x is below 64 draw the actor frame mirrored and negate the name box x
        // offset.
        return unpackInt(GameCanvas.storySpotXY[GameCanvas.gameVars[38 + actor]], 0) < 64;
    }

    public static final void drawActors(final Graphics g) {
        for (int i = 0; i < 12; ++i) {
            // Only actors in state 2 or above are drawn.
            if (GameCanvas.gameVars[2 + i] >= 2) {
                GameCanvas.sprites[39].drawSpriteFrame(g, i, actorX(i), actorY(i), isActorOnLeft(i) ? 1 : 0, 0, 0);
                if (GameCanvas.gameVars[2 + i] == 3 && GameCanvas.gameVars[14 + i] != -1) {
                    final int pos = nameBoxOffset(i);
                    final int idx = GameCanvas.gameVars[38 + i];
                    final int px = actorX(i) + unpackInt(pos, 0);
                    final int py = actorY(i) + unpackInt(pos, 1);
                    GameCanvas.sprites[40].drawSpriteFrame(g, idx, px, py, 0, 0, 0);
                    // frameBounds holds x, y, width and height for each frame. The name box is
                    // centred on that rect: x 2 with width 20 puts cx at px + 12.
                    final int w = GameCanvas.sprites[40].frameBounds[idx * 4 + 2];
                    final int h = GameCanvas.sprites[40].frameBounds[idx * 4 + 3];
                    final int cx = px + (GameCanvas.sprites[40].frameBounds[idx * 4 + 0] + (w >> 1));
                    final int cy = py + (GameCanvas.sprites[40].frameBounds[idx * 4 + 1] + (h >> 1));
                    final String name = getActorName(GameCanvas.storyColumn, GameCanvas.gameVars[14 + i]);
                    GameCanvas.sprites[31].drawWrappedText(g, name, cx, cy, w, -1, -1, 3, 0, true);
                }
            }
        }
    }

    public static final String getActorName(final int col, final int nameId) {
        final int[] array = GameCanvas.storyNameTable[col];
        return GameCanvas.strings[array[nameId]].toUpperCase();
    }

    public static final int nameBoxOffset(final int actor) {
        final int mul = isActorOnLeft(actor) ? -1 : 1;
        final int w = GameCanvas.sprites[39].getModuleX(actor, 0);
        return packInts(mul * w, GameCanvas.sprites[39].getModuleY(actor, 0));
    }

    public static final boolean stepActorAction(int actor) {
        switch (GameCanvas.gameVars[62 + actor]) {
            case 1: {
                // Moves the actor up 2 pixels per frame. Kind 1 starts at a y offset of 10, so it
                // finishes after 5 frames.
                GameCanvas.gameVars[50 + actor] = packInts(0, unpackInt(GameCanvas.gameVars[50 + actor], 1) - 2);
                if (unpackInt(GameCanvas.gameVars[50 + actor], 1) <= 0) {
                    return true;
                }
                break;
            }
            case 4: {
                // Kind 4 always moves actor 10's slot, whatever actor was passed in, and then
                // shares the slide-out code of kind 6.
                actor = 10;
            }
            case 6: {
                // Slide-out speeds up: the step in gameVars[1] starts at 3 and grows by 3 each
                // frame, so the offset moves 3, 6, 9... pixels.
                GameCanvas.gameVars[50 + actor] = packInts(unpackInt(GameCanvas.gameVars[50 + actor], 0) + GameCanvas.gameVars[1], 0);
                GameCanvas.gameVars[1] += 3;
                // Beyond x 128 the actor is off screen. Its position goes back to the pool and the
                // actor is hidden.
                if (actorX(actor) > 128) {
                    GameCanvas.gameVars[50 + actor] = 0;
                    GameCanvas.gameVars[2 + actor] = 0;
                    GameCanvas.storySpotFree[GameCanvas.gameVars[38 + actor]] = true;
                    return true;
                }
                break;
            }
            case 2: {
                return slideActorIn(9);
            }
            case 3: {
                return slideActorIn(1);
            }
            case 5: {
                return slideActorIn(6);
            }
            case 7: {
                return slideActorIn(0);
            }
        }
        return false;
    }

    public static final boolean slideActorIn(final int actor) {
        // Slide-in slows down: the step shrinks by 3 each frame but never below 1. Kind 7 starts
        // at 25 (25, 22, 19...), and the other kinds start at 3 and drop to 1 at once.
        GameCanvas.gameVars[50 + actor] = packInts(unpackInt(GameCanvas.gameVars[50 + actor], 0) + GameCanvas.gameVars[1], 0);
        if (unpackInt(GameCanvas.gameVars[50 + actor], 0) >= unpackInt(GameCanvas.gameVars[38 + actor], 0)) {
            return true;
        }
        GameCanvas.gameVars[1] -= 3;
        if (GameCanvas.gameVars[1] <= 0) {
            GameCanvas.gameVars[1] = 1;
        }
        return false;
    }

    public static final void updateActors() {
        int idleActors = 0;
        for (int i = 0; i < 12; ++i) {
            switch (GameCanvas.gameVars[2 + i]) {
                default: {
                    ++idleActors;
                    break;
                }
                case 4: {
                    if (stepActorAction(i)) {
                        // Action finished: its kind is cleared and the actor counts as idle; an
                        // actor still shown goes back to state 2 (a slide-out has set 0).
                        GameCanvas.gameVars[62 + i] = 0;
                        if (GameCanvas.gameVars[2 + i] == 4) GameCanvas.gameVars[2 + i] = 2;
                        ++idleActors;
                        break;
                    }
                    break;
                }
                case 3: {
                    if (!tickNameTimer(i)) {
                        // A key in these masks ends the name display early.
                        if ((GameCanvas.newPresses & 0x40020) == 0x0 && (GameCanvas.newPresses & 0x40000) == 0x0) {
                            break;
                        }
                    }
                    GameCanvas.gameVars[2 + i] = 2;
                    GameCanvas.gameVars[26 + i] = 0;
                    GameCanvas.gameVars[14 + i] = -1;
                    ++idleActors;
                    break;
                }
            }
        }
        // The marker is removed only when every actor is idle. Otherwise the queue head stays
        // blocked.
        if (idleActors == 12 && iVectorFirstElement(GameCanvas.storyScriptQueue) == GameCanvas.storyWaitMarker) {
            iVectorRemoveElementAt(GameCanvas.storyScriptQueue);
        }
    }

    public static final boolean tickNameTimer(final int actor) {
        // Counts down the name timer and returns true once it reaches 0.
        return --GameCanvas.gameVars[26 + actor] <= 0;
    }

    public static final boolean isSlideOutKind(final int kind) {
        return kind == 6 || kind == 4;
    }

    public static final boolean isNormalKind(final int kind) {
        return !isSlideOutKind(kind) && kind != 0;
    }

    public static final void runScriptStep() {
        final byte[] cmd = (byte[])iVectorFirstElement(GameCanvas.storyScriptQueue);
        if (cmd != null) {
            switch (cmd[0] & 0xFF) {
                case 221: {
                    final byte actor = cmd[1];
                    final byte kind = cmd[2];
                    if (kind == 0) {
                        // Shows the name for 40 frames. The head is swapped for the end marker so
                        // the next command waits.
                        GameCanvas.gameVars[2 + actor] = 3;
                        GameCanvas.gameVars[14 + actor] = (cmd[3] & 0xFF);
                        GameCanvas.gameVars[26 + actor] = 40;
                        iVectorRemoveElementAt(GameCanvas.storyScriptQueue);
                        // With the end marker at the queue head, no further command is taken until
                        // updateActors sees all 12 actors idle and pops it.
                        iVectorInsertElementAt(GameCanvas.storyScriptQueue, GameCanvas.storyWaitMarker);
                        break;
                    }
                    if (isSlideOutKind(kind) && cmd[3] != -1) {
                        cmd[2] = 0;
                        iVectorRemoveElementAt(GameCanvas.storyScriptQueue);
                        // Special kinds (4, 6) that carry a name become two queue entries. This
                        // entry, rewritten to kind 0, runs first and shows the name. The copy,
                        // with -1 as its argument, runs the action afterwards, and the -1 keeps it
                        // from being split again.
                        iVectorInsertElementAt(GameCanvas.storyScriptQueue, new byte[] { cmd[0], cmd[1], kind, -1 });
                        iVectorInsertElementAt(GameCanvas.storyScriptQueue, cmd);
                        break;
                    }
                    if (isNormalKind(kind) && cmd[3] != -1) {
                        cmd[2] = 0;
                        // Normal kinds are split the other way round. The head entry stays and is
                        // rewritten to kind 0, and the action copy is pushed in front of it, so
                        // the action runs before the name is shown.
                        iVectorInsertElementAt(GameCanvas.storyScriptQueue, new byte[] { cmd[0], cmd[1], kind, -1 });
                        break;
                    }
                    startActorAction(actor, kind);
                    GameCanvas.gameVars[2 + actor] = 4;
                    GameCanvas.gameVars[14 + actor] = -1;
                    iVectorRemoveElementAt(GameCanvas.storyScriptQueue);
                    iVectorInsertElementAt(GameCanvas.storyScriptQueue, GameCanvas.storyWaitMarker);
                    break;
                }
                case 238: {
                    collectChain();
                    startChainLevel();
                    break;
                }
            }
        }
        else {
            // Queue exhausted, so the next screen is chosen. Column 2 with byte 43 non-zero goes
            // through state 53 and then 70, the last column (5) takes the ending path, and every
            // other column goes to 70.
            if (GameCanvas.storyColumn + 1 == 3 && 0 == ((GameCanvas.saveData[43] == 0) ? 1 : 0) && LinkScreen.showStagePrompt) {
                GameCanvas.linkMode = 2;
                pushState(53);
                GameCanvas.returnState = 70;
            }
            else if (GameCanvas.storyColumn == 5) {
                GameCanvas.silentLoad = true;
                // The condition holds when byte 44 is non-zero.
                if (LinkScreen.showEndingPrompt && 0 == ((GameCanvas.saveData[44] == 0) ? 1 : 0)) {
                    GameCanvas.linkMode = 1;
                }
                GameCanvas.loadPack = 1;
                GameCanvas.stageFilterOn = false;
                GameCanvas.filterStage = GameCanvas.stageIndex;
                pushState(0);
                if (LinkScreen.showEndingPrompt && 0 == ((GameCanvas.saveData[44] == 0) ? 1 : 0)) {
                    // Byte 44 is cleared, so the ending prompt is not raised again while it stays
                    // 0.
                    GameCanvas.saveData[44] = 0;
                    pushState(53);
                    GameCanvas.returnState = 2;
                }
                else {
                    pushState(2);
                }
            }
            else {
                pushState(70);
            }
            requestStateSwitch();
        }
    }

    public static final void startChainLevel() {
        final byte[] cmd = (byte[])iVectorFirstElement(GameCanvas.storyChain);
        GameCanvas.levelCode = cmd[0];
        // The second byte is stored one higher than startLevel takes.
        startLevel(GameCanvas.levelCode, (byte)(cmd[1] - 1));
    }

    public static final byte levelCodeForGame(final byte kind) {
        int idx = 0;
        switch (kind) {
            case 0: {
                idx = 7;
                break;
            }
            case 1: {
                idx = 8;
                break;
            }
            case 2: {
                idx = 6;
                break;
            }
            case 3: {
                idx = 9;
                break;
            }
            case 4: {
                idx = 10;
                break;
            }
            case 5: {
                idx = 11;
                break;
            }
            case 6: {
                idx = 12;
                break;
            }
            case 7: {
                idx = 5;
                break;
            }
            case 8: {
                idx = 13;
                break;
            }
            case 9: {
                idx = 14;
                break;
            }
        }
        // The table is shifted down by 5: kind 7 gives 0, kind 0 gives 2, and kind 9 gives 9. An
        // unlisted kind gives -5.
        return (byte)(idx - 5);
    }

    public static final void countActorsInUse() {
        GameCanvas.gameVars[0] = 0;
        final int[] usage = new int[12];
        for (int i = 0; i < 12; ++i) {
            usage[i] = 0;
        }
        final Object enumeration = iVectorElements(GameCanvas.storyScriptQueue);
        while (iVectorHasMoreElements(GameCanvas.storyScriptQueue, enumeration)) {
            final byte[] cmd = (byte[])iVectorNextElement(GameCanvas.storyScriptQueue, enumeration);
            // -35 is 0xDD as a signed byte.
            if (cmd[0] == -35) {
                usage[cmd[1]] = 1;
                int slot;
                // Kinds 7, 3, 5 and 2 also occupy the fixed actors 0, 1, 6 and 9. These are the
                // same actors startActorAction and presetActorState use.
                if ((slot = fixedActorForKind(cmd[2])) != -1) {
                    usage[slot] = 1;
                }
            }
        }
        for (int i = 0; i < 12; ++i) {
            if (usage[i] == 1) {
                ++GameCanvas.gameVars[0];
            }
        }
    }

    public static final int fixedActorForKind(final int kind) {
        switch (kind) {
            case 7: {
                return 0;
            }
            case 3: {
                return 1;
            }
            case 5: {
                return 6;
            }
            case 2: {
                return 9;
            }
            default: {
                return -1;
            }
        }
    }

    public static final void collectChain() {
        byte[] cmd = (byte[])iVectorFirstElement(GameCanvas.storyScriptQueue);
        GameCanvas.storyChain = iNewVector();
        // Takes every consecutive 0xEE record off the queue head. The first of them later chooses
        // the level to start.
        for (; cmd != null && (cmd[0] & 0xFF) == 0xEE; cmd = (byte[])iVectorFirstElement(GameCanvas.storyScriptQueue)) {
            // storyChoice picks one of the three per-variant bytes cmd[2..4], so it must stay in
            // 0..2.
            iVectorAddElement(GameCanvas.storyChain, new byte[] { levelCodeForGame(cmd[1]), cmd[2 + GameCanvas.storyChoice] });
            iVectorRemoveElementAt(GameCanvas.storyScriptQueue);
        }
    }

    public static final void loadStageScript() {
        GameCanvas.storyScriptPos = findScriptOffset(GameCanvas.storyColumn, GameCanvas.storyRow);
        byte[] cmd = null;
        do {
            cmd = null;
            if ((cmd = readScriptCommand(GameCanvas.storyColumn)) != null) {
                // 0xDD events are applied once up front to set the starting slot states. Every
                // command is still queued for playback.
                if ((cmd[0] & 0xFF) == 0xDD) {
                    presetActorState(cmd[1], cmd[2]);
                }
                iVectorAddElement(GameCanvas.storyScriptQueue, cmd);
            }
        } while (cmd != null);
    }

    public static final void startActorAction(final int actor, final int kind) {
        switch (kind) {
            case 7: {
                GameCanvas.gameVars[2] = 2;
                GameCanvas.gameVars[38] = allocSpot();
                // The offset cancels the new position's x. With a zero previous offset the actor
                // starts at screen x 0 and slideActorIn slides it in from there.
                GameCanvas.gameVars[50] = packInts(-actorX(0), 0);
                GameCanvas.gameVars[1] = 25;
                break;
            }
            case 3: {
                GameCanvas.gameVars[3] = 2;
                GameCanvas.gameVars[39] = allocSpot();
                GameCanvas.gameVars[51] = packInts(-actorX(1), 0);
                GameCanvas.gameVars[1] = 3;
                break;
            }
            case 5: {
                GameCanvas.gameVars[8] = 2;
                GameCanvas.gameVars[44] = allocSpot();
                GameCanvas.gameVars[56] = packInts(-actorX(6), 0);
                GameCanvas.gameVars[1] = 3;
                break;
            }
            case 2: {
                GameCanvas.gameVars[11] = 2;
                GameCanvas.gameVars[47] = allocSpot();
                GameCanvas.gameVars[59] = packInts(-actorX(9), 0);
                GameCanvas.gameVars[1] = 3;
                break;
            }
            case 6:
            case 4: {
                GameCanvas.gameVars[1] = 3;
                break;
            }
            case 1: {
                GameCanvas.gameVars[50 + actor] = packInts(0, 10);
                break;
            }
        }
        GameCanvas.gameVars[62 + actor] = kind;
    }

    public static final int findScriptOffset(final int scriptColumn, final int scriptRow) {
        int idx = 0;
        for (int i = scriptRow; i >= 0; --i) {
            // Skips scriptRow + 1 sections that each end in -1, so one section comes before stage row 0.
            // For scriptRow 1, reading starts after the second -1. The caller passes the selected row as
            // scriptRow.
            while (GameCanvas.storyScripts[scriptColumn][idx++] != -1) {}
        }
        return idx;
    }

    public static final byte[] readScriptCommand(final int sourceColumn) {
        // The script ends at a 0xFF opcode or at the end of the column's data. A null return stops
        // loadStageScript.
        if (GameCanvas.storyScriptPos == GameCanvas.storyScripts[sourceColumn].length) {
            return null;
        }
        final byte[] cmd = new byte[5];
        switch (GameCanvas.storyScripts[sourceColumn][GameCanvas.storyScriptPos++] & 0xFF) {
            case 221: {
                cmd[0] = -35;
                cmd[1] = GameCanvas.storyScripts[sourceColumn][GameCanvas.storyScriptPos++];
                cmd[2] = GameCanvas.storyScripts[sourceColumn][GameCanvas.storyScriptPos++];
                cmd[3] = GameCanvas.storyScripts[sourceColumn][GameCanvas.storyScriptPos++];
                break;
            }
            case 238: {
                cmd[0] = -18;
                cmd[1] = GameCanvas.storyScripts[sourceColumn][GameCanvas.storyScriptPos++];
                cmd[2] = GameCanvas.storyScripts[sourceColumn][GameCanvas.storyScriptPos++];
                cmd[3] = GameCanvas.storyScripts[sourceColumn][GameCanvas.storyScriptPos++];
                cmd[4] = GameCanvas.storyScripts[sourceColumn][GameCanvas.storyScriptPos++];
                break;
            }
            case 255: {
                return null;
            }
            default: {
                break;
            }
        }
        return cmd;
    }

    public static final void presetActorState(final int actor, final int kind) {
        switch (kind) {
            case 0:
            case 1: {
                // Kinds 0 and 1 reveal a hidden actor at once. Kinds 7, 3, 5 and 2 mark their
                // fixed actor as pending (state 1, not drawn) until startActorAction shows it.
                if (GameCanvas.gameVars[2 + actor] == 0) {
                    GameCanvas.gameVars[2 + actor] = 2;
                    return;
                }
                break;
            }
            case 7: {
                GameCanvas.gameVars[2] = 1;
                break;
            }
            case 3: {
                GameCanvas.gameVars[3] = 1;
                break;
            }
            case 5: {
                GameCanvas.gameVars[8] = 1;
                break;
            }
            case 2: {
                GameCanvas.gameVars[11] = 1;
                break;
            }
        }
    }

    public static final void initActorSpots() {
        countActorsInUse();
        GameCanvas.storySpotXY = new int[4];
        GameCanvas.storySpotFree = new boolean[4];
        for (int i = 0; i < 4; ++i) {
            GameCanvas.storySpotFree[i] = true;
            GameCanvas.storySpotXY[i] = -1;
        }
        int idx = 3;
        // Three or fewer actors in use take point set 2 with three positions, leaving position 3
        // at -1. More actors take point set 3 with all four positions.
        if (GameCanvas.gameVars[0] <= 3) {
            idx = 2;
        }
        for (int i = 0; i < 4; ++i) {
            if (idx != 2 || i != 3) {
                final int px = GameCanvas.sprites[26].getModuleX(idx, i);
                final int py = GameCanvas.sprites[26].getModuleY(idx, i);
                GameCanvas.storySpotXY[i] = packInts(px, py);
            }
        }
        for (int i = 0; i < 12; ++i) {
            if (GameCanvas.gameVars[2 + i] == 2) {
                GameCanvas.gameVars[38 + i] = allocSpot();
            }
        }
    }

    public static final int allocSpot() {
        for (int i = 0; i < 4; ++i) {
            // A true storySpotFree entry means the position is free. -1 is returned when all four
            // are taken.
            if (GameCanvas.storySpotFree[i]) {
                GameCanvas.storySpotFree[i] = false;
                return i;
            }
        }
        return -1;
    }

    public static final void hideAllActors() {
        for (int i = 0; i < 12; ++i) {
            GameCanvas.gameVars[2 + i] = 0;
        }
    }

    public static final void advanceStage() {
        // Does nothing once past the last stage, for example row 3 after a column was completed.
        if (GameCanvas.storyColumn >= 6 || GameCanvas.storyRow >= 3) {
            return;
        }
        if (GameCanvas.storyRow == 2) {
            // Row becomes 3, past the column, so a repeated call returns early.
            ++GameCanvas.storyRow;
            // Unless the column 2 prompt applies, completing a column unlocks row 0 of the next
            // column and saves it as the position. In the last column the saved position stays on
            // row 2.
            if (GameCanvas.storyColumn + 1 != 3 || GameCanvas.saveData[43] == 0 || false == LinkScreen.showStagePrompt) {
                if (GameCanvas.storyColumn + 1 == 6) {
                    GameCanvas.saveData[56] = 2;
                    GameCanvas.saveData[55] = GameCanvas.storyColumn;
                }
                else {
                    if (GameCanvas.saveData[67 + (GameCanvas.storyColumn + 1) * 6 + 0] == 0) {
                        GameCanvas.saveData[67 + (GameCanvas.storyColumn + 1) * 6 + 0] = 1;
                    }
                    GameCanvas.saveData[56] = 0;
                    GameCanvas.saveData[55] = (byte)(GameCanvas.storyColumn + 1);
                }
            }
        }
        else {
            ++GameCanvas.storyRow;
            // Otherwise the next row is unlocked (set to 1 so its animation plays) if it is still
            // locked, and saved as the position.
            if (GameCanvas.saveData[67 + GameCanvas.storyColumn * 6 + GameCanvas.storyRow * 2] == 0) {
                GameCanvas.saveData[67 + GameCanvas.storyColumn * 6 + GameCanvas.storyRow * 2] = 1;
            }
            GameCanvas.saveData[56] = GameCanvas.storyRow;
            GameCanvas.saveData[55] = GameCanvas.storyColumn;
        }
        saveRecordStore();
        GameCanvas.loadPack = 1;
        GameCanvas.stageFilterOn = false;
        GameCanvas.filterStage = GameCanvas.stageIndex;
        pushState(0);
        pushState(71);
        requestStateSwitch();
    }

    public static final void runStoryChoice(int n) {
        if (n == 0) {
            GameCanvas.initMenu(3, 1, 0);
            GameCanvas.addItem(strings[37], 71, 0);
            GameCanvas.addItem(strings[38], 71, 0);
            GameCanvas.addItem(strings[39], 71, 0);
            GameCanvas.setSoftKeys(0, 1);
        }
        if (n == 1) {
            // Each action pushes a state and then requests the switch. The pushed state becomes
            // current only after this frame's cleanup, and only if nothing else was queued ahead
            // of it.
            switch (handleSlidingListKeys()) {
                case 2: {
                    storyChoice = (byte)cursorIndex;
                    GameCanvas.pushState(71);
                    GameCanvas.requestStateSwitch();
                    break;
                }
                case 3: {
                    GameCanvas.pushState(70);
                    GameCanvas.requestStateSwitch();
                    break;
                }
            }
        }
        if (n == 2) {
            GameCanvas.drawMenu(screenGraphics, 1);
            GameCanvas.drawTitle(screenGraphics, strings[14]);
            GameCanvas.drawSoftKeys(screenGraphics, true);
        }
        if (n == 3) {
            GameCanvas.removeItems();
        }
    }

    public static final void dispatchState(int statePhase) {
        // statePhase selects the phase: 0 init, 1 update, 2 draw, 3 cleanup. A state id with no handler,
        // including -1, does nothing.
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 6) {
            GameCanvas.runRhythmGame(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 7) {
            GameCanvas.runStampingGame(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 5) {
            GameCanvas.runPaddleGame(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 9) {
            GameCanvas.runCraneGame(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 8) {
            GameCanvas.runRunnerGame(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 10) {
            GameCanvas.runCellGame(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 0) {
            GameCanvas.handleLoadingScreen(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 1) {
            GameCanvas.handleTitleScreen(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 2) {
            GameCanvas.handleMenuScreen(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 62) {
            GameCanvas.handleFreePlayList(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 53) {
            GameCanvas.runLinkPrompt(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 52) {
            GameCanvas.runLinkPage(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 54) {
            GameCanvas.runInfoScreen(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 55) {
            GameCanvas.runSoundPrompt(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 56) {
            GameCanvas.runExitPrompt(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 57) {
            GameCanvas.runOptionsScreen(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 60) {
            GameCanvas.runStageChooser(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 50) {
            GameCanvas.runHelpScreen(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 51) {
            GameCanvas.runRoundHub(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 63) {
            GameCanvas.runConfirmScreen(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 70) {
            GameCanvas.handleStageMenu(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] == 71) {
            GameCanvas.handleBriefing(statePhase);
            return;
        }
        if (GameCanvas.stateRing[GameCanvas.ringHead] != 72) return;
        GameCanvas.runStoryChoice(statePhase);
    }

    public static final void pauseGame() {
        // Repeated hide events are ignored. The playing sound is kept in pendingMusic so
        // resumeGame can restore it.
        if (GameCanvas.suspended) {
            return;
        }
        GameCanvas.suspended = true;
        GameCanvas.loopFlags |= 2;
        GameCanvas.pendingMusic = GameCanvas.currentSound;
        GameCanvas.stopMusic();
        GameCanvas.pressedKeys = 0;
        GameCanvas.pendingHeld = 0;
        GameCanvas.newPresses = 0;
        GameCanvas.heldKeys = 0;
    }

    public static final void resumeGame() {
        if (!GameCanvas.suspended) {
            return;
        }
        GameCanvas.suspended = false;
        GameCanvas.loopFlags &= 0xFFFFFFFD;
        GameCanvas.redrawNext = true;
        GameCanvas.forceRedraw = true;
        GameCanvas.redrawLater = true;
        // States 5 to 14 restore the saved sound only when leftSoftKey or rightSoftKey is 2. In
        // that case gameState 17 is entered and the previous gameState is saved.
        if (GameCanvas.stateRing[GameCanvas.ringHead] >= 5 && GameCanvas.stateRing[GameCanvas.ringHead] <= 14) {
            if (GameCanvas.leftSoftKey != 2 && GameCanvas.rightSoftKey != 2) {
                if (GameCanvas.gameState == 17 && (GameCanvas.askMainMenu || GameCanvas.askExit || GameCanvas.askRestart)) {
                    GameCanvas.cursorIndex = 1;
                }
            } else {
                GameCanvas.setSoftKeys(0, 1);
                GameCanvas.previousState = GameCanvas.gameState;
                GameCanvas.gameState = 17;
                GameCanvas.animFrozen = true;
                GameCanvas.pauseMenuDirty = true;
                GameCanvas.forceRedraw = true;
                GameCanvas.pendingSound = GameCanvas.pendingMusic;
            }
        } else if (GameCanvas.stateRing[GameCanvas.ringHead] != 55 && GameCanvas.stateRing[GameCanvas.ringHead] != 56 && GameCanvas.stateRing[GameCanvas.ringHead] != 63) {
            GameCanvas.pendingSound = GameCanvas.pendingMusic;
        } else {
            GameCanvas.pendingSound = GameCanvas.pendingMusic;
            GameCanvas.cursorIndex = 1;
        }
        // Whatever was saved at pause is cleared here. It survives only if a branch above copied
        // it into pendingSound.
        GameCanvas.pendingMusic = -1;
        GameCanvas.pressedKeys = 0;
        GameCanvas.pendingHeld = 0;
        GameCanvas.newPresses = 0;
        GameCanvas.heldKeys = 0;
    }

    public static final boolean pushState(int pushedState) {
        // The ring counts as full when the tail is one step behind the head, so it holds at most
        // seven states. A push into a full ring returns false and changes nothing.
        int ringFull = (GameCanvas.ringTail + 1 & 7) == GameCanvas.ringHead ? 1 : 0;
        if (ringFull != 0) return false;
        GameCanvas.stateRing[GameCanvas.ringTail] = pushedState;
        GameCanvas.ringTail = GameCanvas.ringTail + 1 & 7;
        return true;
    }

    public static final int peekNextState() {
        // Returns -1 both when the ring is empty and when the current state is its only entry.
        int n = (GameCanvas.ringHead == GameCanvas.ringTail ? 1 : 0) | ((GameCanvas.ringHead + 1 & 7) == GameCanvas.ringTail ? 1 : 0);
        if (n != 0) {
            return -1;
        }
        n = GameCanvas.ringHead + 1;
        n &= 7;
        n = GameCanvas.stateRing[n];
        return n;
    }

    public static final int currentState() {
        return GameCanvas.stateRing[GameCanvas.ringHead];
    }

    public static final boolean requestStateSwitch() {
        // The request is only recorded when the ring is non-empty. It is acted on at the end of
        // the next drawn frame.
        if (GameCanvas.ringHead != GameCanvas.ringTail) {
            GameCanvas.switchPending = true;
            return true;
        }
        return false;
    }

    public final void paintFrame(Graphics graphics) {
        if ((GameCanvas.loopFlags & 2) != 0) {
            return;
        }
        GameCanvas.screenGraphics = graphics;
        this.latchInput();
        // These two flags chain, so after resumeGame sets both, forceRedraw stays true for two
        // consecutive frames.
        if (GameCanvas.redrawNext) {
            GameCanvas.redrawNext = false;
            GameCanvas.forceRedraw = true;
        }
        if (GameCanvas.redrawLater) {
            GameCanvas.redrawLater = false;
            GameCanvas.redrawNext = true;
        }
        if (GameCanvas.firstFrame) {
            GameCanvas.dispatchState(0);
            GameCanvas.firstFrame = false;
        }
        GameCanvas.dispatchState(1);
        if ((GameCanvas.loopFlags & 1) != 0) {
            GameCanvas.dispatchState(2);
            // Phase 3 cleans up the outgoing state. Then the head advances, and firstFrame makes
            // the next frame run phase 0 for the new state.
            if (GameCanvas.switchPending) {
                GameCanvas.dispatchState(3);
                System.gc();
                GameCanvas.switchPending = false;
                GameCanvas.firstFrame = true;
                if (GameCanvas.ringHead != GameCanvas.ringTail) {
                    GameCanvas.ringHead = GameCanvas.ringHead + 1 & 7;
                }
            }
            ++GameCanvas.blinkPhase;
            ++GameCanvas.gameFrames;
            GameCanvas.forceRedraw = false;
            this.clearEdgeInput();
            GameCanvas.decayShake();
            if (GameCanvas.currentState() == 0) return;
            if (GameCanvas.gameState == 17) return;
            if (GameCanvas.gameState == 17) return;
            int queuedSound = GameCanvas.pendingSound;
            // Only these ids are started here. Any other pending id is left in pendingSound.
            // Nothing is started during state 0 or while gameState is 17.
            if ((queuedSound != 0) && (queuedSound != 11) && (queuedSound != 13) && (queuedSound != 16) && (queuedSound != 3)) return;
            GameCanvas.playMusic(GameCanvas.pendingSound, 0);
            GameCanvas.pendingSound = -1;
            return;
        }
        GameCanvas.forceRedraw = false;
    }

    public static final void setShakeOffset(int shakeDx, int shakeDy) {
        GameCanvas.shakeOffsetX = shakeDx;
        GameCanvas.shakeOffsetY = shakeDy;
    }

    // each frame the offset shrinks by one and flips its sign
    public static final void decayShake() {
        // Example: 3 becomes -2, then 1, then 0.
        if (GameCanvas.shakeOffsetX != 0) {
            if (GameCanvas.shakeOffsetX > 0) {
                GameCanvas.shakeOffsetX = -1 * (GameCanvas.shakeOffsetX - 1);
            } else {
                GameCanvas.shakeOffsetX = -1 * (GameCanvas.shakeOffsetX + 1);
            }
        }
        if (GameCanvas.shakeOffsetY == 0) {
            return;
        }
        if (GameCanvas.shakeOffsetY > 0) {
            GameCanvas.shakeOffsetY = -1 * (GameCanvas.shakeOffsetY - 1);
            return;
        }
        GameCanvas.shakeOffsetY = -1 * (GameCanvas.shakeOffsetY + 1);
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        BSprite.initCache();
        GameCanvas.ringHead = 0;
        GameCanvas.ringTail = 0;
        GameCanvas.switchPending = false;
        GameCanvas.firstFrame = true;
        GameCanvas.stateRing = new int[8];
        int n = 0;
        while (n < 8) {
            GameCanvas.stateRing[n] = -1;
            ++n;
        }
        GameCanvas.frameEndMs = System.currentTimeMillis();
        GameCanvas.blinkPhase = 0;
        GameCanvas.loadPack = 0;
        GameCanvas.stageFilterOn = false;
        GameCanvas.filterStage = GameCanvas.stageIndex;
        // State 0 becomes current and state 1 waits next in the ring. The untouched slots stay -1,
        // which matches no handler.
        GameCanvas.pushState(0);
        GameCanvas.pushState(1);
        GameCanvas.loadConfig();
        try {
            // streamPosition is still 0 after loadConfig's reads, so this offset counts from where
            // the config data ended, inside /CONFIG. Any failure is ignored.
            byte[] arrby = GameCanvas.readBytes(16846, 490);
            Player player = Manager.createPlayer(new ByteArrayInputStream(arrby), "audio/aac");
            player.realize();
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    public final void run() {
        GameCanvas.loopFlags |= 1;
        while ((GameCanvas.loopFlags & 1) != 0) {
            GameCanvas.frameStartMs = System.currentTimeMillis();
            if ((GameCanvas.loopFlags & 2) == 0) {
                try {
                    // Any Throwable from painting is swallowed so the loop keeps running.
                    this.repaint();
                    this.serviceRepaints();
                }
                catch (Throwable throwable) {}
            }
            try {
                GameCanvas.frameEndMs = System.currentTimeMillis();
                GameCanvas.frameWorkMs = GameCanvas.frameEndMs - GameCanvas.frameStartMs;
                // Frames are paced to 83 ms. Example: a frame that took 30 ms sleeps 53 ms, and a
                // frame slower than 83 ms does not sleep.
                if (GameCanvas.frameWorkMs < 83L) {
                    Thread.sleep(83L - GameCanvas.frameWorkMs);
                }
            }
            catch (Exception exception) {}
            if (LinkScreen.exitUrl == null) continue;
            // Bit 1 is always set inside the loop, so the XOR clears it and ends the loop once
            // LinkScreen.resourceHandle is non-null.
            GameCanvas.loopFlags ^= 1;
        }
        Display.getDisplay(GloftCCAF.instance).setCurrent(null);
        GloftCCAF.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        this.paintFrame(graphics);
    }

    public final void showNotify() {
        // The time spent hidden is added to clockBase, with hiddenSince holding the moment the
        // canvas was hidden.
        GameCanvas.clockBase += System.currentTimeMillis() - GameCanvas.hiddenSince;
        GameCanvas.resumeGame();
    }

    public final void hideNotify() {
        GameCanvas.hiddenSince = System.currentTimeMillis();
        GameCanvas.pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        // A new press marks the key both as pressed this frame and as held.
        GameCanvas.pressedKeys = GameCanvas.pendingHeld |= this.keyToMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        // Key codes that map to masks 4096 and 8192 never auto-repeat.
        switch (keyCode) {
            case 6: 
            case 7: 
            case 21: 
            case 22: 
            case 202: 
            case 203: {
                return;
            }
        }
        GameCanvas.pendingHeld |= this.keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Releases are collected here and applied only at the next latchInput.
        GameCanvas.pendingReleases |= this.keyToMask(keyCode);
    }

    private void latchInput() {
        // The snapshots are taken before releases are applied, so a key pressed and released
        // within one frame is still seen for that frame.
        GameCanvas.heldKeys = GameCanvas.pendingHeld;
        GameCanvas.newPresses = GameCanvas.pressedKeys;
        int n = GameCanvas.pendingReleases;
        if (n != 0) {
            // After a release, pressedKeys becomes the set of keys still held.
            GameCanvas.pressedKeys = GameCanvas.pendingHeld &= ~n;
        }
        GameCanvas.pendingReleases = 0;
    }

    private void clearEdgeInput() {
        int n = GameCanvas.newPresses;
        // If any key from this frame's snapshot is still pending, all pending presses are cleared,
        // so a press is reported for one frame only.
        if ((n &= GameCanvas.pressedKeys) != 0) {
            GameCanvas.pressedKeys = 0;
        }
    }

    protected final int keyToMask(int keyCode) {
        int code;
        // The absolute value is used, so negative key codes map like positive ones. Digits map to
        // bits 0 to 9; for example, code 53 gives 1 << 5 = 32.
        if (((code = Math.abs(keyCode)) >= KEY_NUM0) && (code <= KEY_NUM9)) {
            return 1 << (code - KEY_NUM0);
        }
        if (code == KEY_STAR) {
            return 2048;
        }
        if (code == KEY_POUND) {
            return 1024;
        }
        if (code == 5) {
            return 262144;
        }
        switch (code) {
            case 1: {
                return 16384;
            }
            case 2: {
                return 131072;
            }
            case 3: {
                return 32768;
            }
            case 4: {
                return 65536;
            }
            case 6: 
            case 21: 
            case 202: {
                return 4096;
            }
            case 7: 
            case 22: 
            case 203: {
                return 8192;
            }
        }
        return 0;
    }

    static final void openResource(String resourcePath) {
        try {
            // Any earlier stream is closed first. Failures are swallowed, and there is no return
            // value to check.
            if (GameCanvas.resourceData != null) {
                GameCanvas.resourceData.close();
            }
            GameCanvas.resourceData = new DataInputStream("".getClass().getResourceAsStream(resourcePath));
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    static final void resetStreamState() {
        GameCanvas.loadSpriteSlot = 0;
        GameCanvas.loadSoundSlot = 0;
        GameCanvas.loadMapSlot = 0;
        GameCanvas.loadAnimSlot = 0;
        GameCanvas.loadNoteSlot = 0;
        GameCanvas.loadScriptSlot = 0;
        // An index of -1 forces the next loadChunk to reopen its file from position 0.
        GameCanvas.openFileIndex = -1;
        GameCanvas.streamPosition = 0;
        GameCanvas.loadPhase = 0;
        if (GameCanvas.resourceData != null) {
            try {
                GameCanvas.resourceData.close();
                GameCanvas.resourceData = null;
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                return;
            }
        }
    }

    static final void skipBytes(int bytesLeft) throws Exception {
        int skipStep;
        for (; bytesLeft > 0; bytesLeft -= skipStep) {
            // The skip reads at most 5120 bytes at a time. Example: skipping 12000 allocates 5120,
            // 5120, then 1760 bytes.
            skipStep = bytesLeft > 5120 ? 5120 : bytesLeft;
            byte[] skipScratch = new byte[skipStep];
            GameCanvas.resourceData.readFully(skipScratch);
        }
    }

    static final byte readByte() throws Exception {
        byte byteRead = GameCanvas.resourceData.readByte();
        return byteRead;
    }

    static final void readFully(byte[] fillTarget) throws Exception {
        GameCanvas.resourceData.readFully(fillTarget);
    }

    static final String readUtf() throws Exception {
        String utfRead = GameCanvas.resourceData.readUTF();
        return utfRead;
    }

    static final short readShort() throws Exception {
        short shortRead = GameCanvas.resourceData.readShort();
        return shortRead;
    }

    static final int readInt() throws Exception {
        int intRead = GameCanvas.resourceData.readInt();
        return intRead;
    }

    static final void loadConfig() {
        try {
            GameCanvas.openResource("/CONFIG");
            // Layout: the file count as one signed byte, then each name, each size, then a short
            // entry count and four ints per entry. On failure, arrays stay partly filled.
            byte fileCount = GameCanvas.readByte();
            GameCanvas.resourceNames = new String[fileCount];
            GameCanvas.resourceFileSizes = new int[fileCount];
            int configIndex = 0;
            while (configIndex < fileCount) {
                GameCanvas.resourceNames[configIndex] = GameCanvas.readUtf();
                ++configIndex;
            }
            configIndex = 0;
            while (configIndex < fileCount) {
                GameCanvas.resourceFileSizes[configIndex] = GameCanvas.readInt();
                ++configIndex;
            }
            GameCanvas.resourceEntryCount = GameCanvas.readShort();
            GameCanvas.resourceEntries = new int[GameCanvas.resourceEntryCount * 4];
            configIndex = 0;
            while (configIndex < GameCanvas.resourceEntries.length) {
                GameCanvas.resourceEntries[configIndex] = GameCanvas.readInt();
                ++configIndex;
            }
        }
        catch (Exception configError) {
            configError.printStackTrace();
        }
    }

    static final void loadTexts() {
        try {
            GameCanvas.openResource("/TEXTS");
            if (GameCanvas.strings != null) {
                GameCanvas.strings = null;
            }
            // Exactly 318 strings are read. If a read fails, the remaining slots stay null.
            GameCanvas.strings = new String[318];
            int textIndex = 0;
            while (textIndex < 318) {
                GameCanvas.strings[textIndex] = GameCanvas.readUtf();
                ++textIndex;
            }
        }
        catch (Exception textsError) {
            textsError.printStackTrace();
        }
    }

    // loaded entry that is no longer wanted for this loadPack or level
    static final boolean isPendingLoad(int pendingBase, int pendingPack, boolean pendingByStage) {
        // Bit 256 of word 0 is the loaded flag. Word 1 holds one bit per loadPack. Word 2 holds
        // the level bit at filterStage + 16, checked only when pendingByStage is true.
        if ((GameCanvas.resourceEntries[pendingBase + 0] & 256) != 0
                && ((GameCanvas.resourceEntries[pendingBase + 1] & 1 << pendingPack) == 0
                || pendingByStage && (GameCanvas.resourceEntries[pendingBase + 2] & 1 << GameCanvas.filterStage + 16) == 0)) {
            return true;
        }
        return false;
    }

    // entry not yet loaded that is wanted for this loadPack or level
    static final boolean isReadyToLoad(int wantedBase, int wantedPack, boolean wantedByStage) {
        if ((GameCanvas.resourceEntries[wantedBase + 0] & 256) == 0
                && (GameCanvas.resourceEntries[wantedBase + 1] & 1 << wantedPack) != 0
                && (!wantedByStage || (GameCanvas.resourceEntries[wantedBase + 2] & 1 << GameCanvas.filterStage + 16) != 0)) {
            return true;
        }
        return false;
    }

    /*
     * Phase zero frees what is no longer needed; later calls load one chunk
     * each and return true once everything is loaded.
     */
    static final boolean processLoadQueue() {
        int queuePack = GameCanvas.loadPack;
        boolean queueByStage = GameCanvas.stageFilterOn;
        int queueStage = GameCanvas.filterStage;
        if (GameCanvas.loadPhase == 0) {
            GameCanvas.loadSpriteSlot = 0;
            GameCanvas.loadSoundSlot = 0;
            GameCanvas.loadMapSlot = 0;
            GameCanvas.loadAnimSlot = 0;
            GameCanvas.loadNoteSlot = 0;
            int n4 = 0;
            while (n4 < GameCanvas.resourceEntryCount) {
                int n3 = n4 * 4;
                // Type 0 opens a sprite group. The type 1 entries that follow are its frames and
                // share one sprites slot.
                if ((GameCanvas.resourceEntries[n3 + 0] & 255) == 0) {
                    int n = 0;
                    int n2 = n4;
                    do {
                        if (GameCanvas.isPendingLoad(n2 * 4, queuePack, queueByStage)) {
                            if (GameCanvas.sprites[GameCanvas.loadSpriteSlot] != null && GameCanvas.sprites[GameCanvas.loadSpriteSlot].imageCache != null) {
                                GameCanvas.sprites[GameCanvas.loadSpriteSlot].imageCache[n2 - n4] = null;
                            }
                            // Masking with 255 clears the loaded bit together with everything
                            // above the type byte.
                            GameCanvas.resourceEntries[n2 * 4 + 0] &= 255;
                        } else if ((GameCanvas.resourceEntries[n2 * 4 + 1] & 1 << queuePack) != 0 && (!queueByStage || (GameCanvas.resourceEntries[n3 + 2] & 1 << queueStage + 16) != 0)) {
                            n |= 1 << n2 - n4;
                        }
                        ++n2;
                    } while (n2 < GameCanvas.resourceEntryCount && (GameCanvas.resourceEntries[n2 * 4 + 0] & 255) == 1);
                    // A sprite with no wanted frame left is dropped as a whole.
                    if (GameCanvas.sprites[GameCanvas.loadSpriteSlot] != null && n == 0) {
                        GameCanvas.sprites[GameCanvas.loadSpriteSlot] = null;
                    }
                    n4 = n2;
                    ++GameCanvas.loadSpriteSlot;
                } else if ((GameCanvas.resourceEntries[n3 + 0] & 255) == 2) {
                    if (GameCanvas.isPendingLoad(n3, queuePack, queueByStage)) {
                        GameCanvas.soundClips[GameCanvas.loadSoundSlot] = null;
                        GameCanvas.resourceEntries[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.loadSoundSlot;
                } else if ((GameCanvas.resourceEntries[n3 + 0] & 255) == 3) {
                    if (GameCanvas.isPendingLoad(n3, queuePack, queueByStage)) {
                        GameCanvas.mapData[GameCanvas.loadMapSlot] = null;
                        GameCanvas.resourceEntries[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.loadMapSlot;
                } else if ((GameCanvas.resourceEntries[n3 + 0] & 255) == 4) {
                    if (GameCanvas.isPendingLoad(n3, queuePack, queueByStage)) {
                        GameCanvas.animationData[GameCanvas.loadAnimSlot] = null;
                        GameCanvas.resourceEntries[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.loadAnimSlot;
                } else if ((GameCanvas.resourceEntries[n3 + 0] & 255) == 5) {
                    if (GameCanvas.isPendingLoad(n3, queuePack, queueByStage)) {
                        GameCanvas.noteTables[GameCanvas.loadNoteSlot] = null;
                        GameCanvas.resourceEntries[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.loadNoteSlot;
                } else if ((GameCanvas.resourceEntries[n3 + 0] & 255) == 6) {
                    if (GameCanvas.isPendingLoad(n3, queuePack, queueByStage)) {
                        GameCanvas.storyScripts[GameCanvas.loadScriptSlot] = null;
                        GameCanvas.resourceEntries[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.loadScriptSlot;
                }
            }
            // Collection runs after all freeing, and before the first load, which only happens on
            // the next call.
            System.gc();
            // The load scan counts slots from entry 0 again, so every per-type counter restarts.
            GameCanvas.loadSpriteSlot = 0;
            GameCanvas.loadSoundSlot = 0;
            GameCanvas.loadMapSlot = 0;
            GameCanvas.loadAnimSlot = 0;
            GameCanvas.loadNoteSlot = 0;
            GameCanvas.loadScriptSlot = 0;
            ++GameCanvas.loadPhase;
            return false;
        }
        // loadPhase minus one is the entry where the previous call stopped. The type counters keep
        // their values from that call, so they must only be reset together with loadPhase.
        // Example: with ten entries, a call that loads entry 3 leaves loadPhase at 5, and the next
        // call starts at entry 4.
        int n2 = GameCanvas.loadPhase - 1;
        boolean scanning = n2 < GameCanvas.resourceEntryCount;
        // At most one chunk is read per call: the loop stops at the first entry that needs
        // loading, or at the end of the table.
        while (scanning) {
            int n = n2 * 4;
            if ((GameCanvas.resourceEntries[n + 0] & 255) == 0) {
                int n3 = 0;
                int n4 = n2;
                do {
                    if (GameCanvas.isReadyToLoad(n4 * 4, queuePack, queueByStage)) {
                        // One bit per entry of the group, counted from its first entry, so a group
                        // can hold at most 32 entries.
                        n3 |= 1 << n4 - n2;
                        GameCanvas.resourceEntries[n4 * 4 + 0] |= 256;
                    }
                    ++n4;
                } while (n4 < GameCanvas.resourceEntryCount && (GameCanvas.resourceEntries[n4 * 4 + 0] & 255) == 1);
                if (n3 != 0) {
                    // The loaded bit is already set here, and loadChunk prints and swallows its
                    // own exceptions, so a chunk whose read fails still counts as loaded.
                    GameCanvas.loadChunk(n2, n3, n4);
                    scanning = false;
                }
                n2 = n4;
                ++GameCanvas.loadSpriteSlot;
            } else {
                if (GameCanvas.isReadyToLoad(n, queuePack, queueByStage)) {
                    GameCanvas.loadChunk(n2, 0, n2 + 1);
                    GameCanvas.resourceEntries[n + 0] |= 256;
                    scanning = false;
                }
                ++n2;
                if ((GameCanvas.resourceEntries[n + 0] & 255) == 2) {
                    ++GameCanvas.loadSoundSlot;
                } else if ((GameCanvas.resourceEntries[n + 0] & 255) == 3) {
                    ++GameCanvas.loadMapSlot;
                } else if ((GameCanvas.resourceEntries[n + 0] & 255) == 4) {
                    ++GameCanvas.loadAnimSlot;
                } else if ((GameCanvas.resourceEntries[n + 0] & 255) == 5) {
                    ++GameCanvas.loadNoteSlot;
                } else if ((GameCanvas.resourceEntries[n + 0] & 255) == 6) {
                    ++GameCanvas.loadScriptSlot;
                }
            }
            if (n2 >= GameCanvas.resourceEntryCount) {
                scanning = false;
            }
        }
        if (n2 < GameCanvas.resourceEntryCount) {
            GameCanvas.loadPhase = n2 + 1;
            return false;
        }
        GameCanvas.resetStreamState();
        GameCanvas.silentLoad = false;
        return true;
    }

    static final void loadChunk(int firstEntry, int groupMask, int endEntry) {
        int lastInFile = 0;
        // An entry's size is the next entry's offset minus its own. For the last entry, or when
        // the next offset is 0, it is the file size minus its own offset. Example: offsets 1000
        // and 1600 give 600 bytes.
        if (endEntry == GameCanvas.resourceEntryCount || GameCanvas.resourceEntries[endEntry * 4 + 3] == 0) {
            lastInFile = 1;
        }
        int entryBase = firstEntry * 4;
        int chunkSize;
        if (lastInFile != 0) {
            chunkSize = GameCanvas.resourceFileSizes[GameCanvas.resourceEntries[entryBase + 2] & 65535] - GameCanvas.resourceEntries[entryBase + 3];
        } else {
            chunkSize = GameCanvas.resourceEntries[endEntry * 4 + 3] - GameCanvas.resourceEntries[entryBase + 3];
        }
        try {
            // The file is reopened only when the file index changes. Because readBytes only moves
            // forward, entries must be ordered by file, then by offset.
            if ((GameCanvas.resourceEntries[entryBase + 2] & 65535) != GameCanvas.openFileIndex) {
                GameCanvas.openFileIndex = GameCanvas.resourceEntries[entryBase + 2] & 65535;
                GameCanvas.openResource(new StringBuffer().append("/").append(GameCanvas.resourceNames[GameCanvas.openFileIndex]).toString());
                GameCanvas.streamPosition = 0;
            }
            if ((GameCanvas.resourceEntries[entryBase + 0] & 255) == 0) {
                // The group's entries from firstEntry up to endEntry (exclusive) are read as one block, and only
                // into an empty slot.
                if (GameCanvas.sprites[GameCanvas.loadSpriteSlot] == null) {
                    GameCanvas.sprites[GameCanvas.loadSpriteSlot] = new BSprite();
                    GameCanvas.sprites[GameCanvas.loadSpriteSlot].loadFromBytes(GameCanvas.readBytes(GameCanvas.resourceEntries[entryBase + 3], chunkSize), 0);
                }
                if (GameCanvas.loadSpriteSlot == 29) {
                    GameCanvas.sprites[29].charSpacing = -1;
                }
            } else if ((GameCanvas.resourceEntries[entryBase + 0] & 255) == 2) {
                GameCanvas.soundClips[GameCanvas.loadSoundSlot] = GameCanvas.readBytes(GameCanvas.resourceEntries[entryBase + 3], chunkSize);
            } else if ((GameCanvas.resourceEntries[entryBase + 0] & 255) == 3) {
                GameCanvas.mapData[GameCanvas.loadMapSlot] = GameCanvas.readBytes(GameCanvas.resourceEntries[entryBase + 3], chunkSize);
            } else if ((GameCanvas.resourceEntries[entryBase + 0] & 255) == 4) {
                // block count, then each block as a big-endian length and its bytes
                byte[] chunkData = GameCanvas.readBytes(GameCanvas.resourceEntries[entryBase + 3], chunkSize);
                int chunkPos = 1;
                GameCanvas.animationData[GameCanvas.loadAnimSlot] = new byte[chunkData[0]][];
                for (int n7 = 0; n7 < GameCanvas.animationData[GameCanvas.loadAnimSlot].length; n7++) {
                    // Each length is two bytes, high byte first. Example: 2, 0, 3, a, b, c, 0, 1,
                    // d gives two blocks, of three bytes and one byte. The block count is a signed
                    // byte.
                    GameCanvas.animationData[GameCanvas.loadAnimSlot][n7] = new byte[((chunkData[chunkPos++] & 255) << 8) + (chunkData[chunkPos++] & 255)];
                    System.arraycopy(chunkData, chunkPos, GameCanvas.animationData[GameCanvas.loadAnimSlot][n7], 0, GameCanvas.animationData[GameCanvas.loadAnimSlot][n7].length);
                    chunkPos += GameCanvas.animationData[GameCanvas.loadAnimSlot][n7].length;
                }
            } else if ((GameCanvas.resourceEntries[entryBase + 0] & 255) == 5) {
                // little-endian entry count followed by little-endian ints
                byte[] chunkData = GameCanvas.readBytes(GameCanvas.resourceEntries[entryBase + 3], chunkSize);
                int chunkPos = 2;
                // Example: bytes 3, 0 give a count of 3, followed by 12 bytes of ints.
                int n7 = chunkData[0] & 255 | (chunkData[1] & 255) << 8;
                GameCanvas.noteTables[GameCanvas.loadNoteSlot] = new int[n7];
                for (int noteIndex = 0; noteIndex < n7; noteIndex++) {
                    GameCanvas.noteTables[GameCanvas.loadNoteSlot][noteIndex] = chunkData[chunkPos++] & 255 | (chunkData[chunkPos++] & 255) << 8 | (chunkData[chunkPos++] & 255) << 16
                            | (chunkData[chunkPos++] & 255) << 24;
                }
            } else if ((GameCanvas.resourceEntries[entryBase + 0] & 255) == 6) {
                GameCanvas.storyScripts[GameCanvas.loadScriptSlot] = GameCanvas.readBytes(GameCanvas.resourceEntries[entryBase + 3], chunkSize);
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    static final byte[] readBytes(int fileOffset, int byteCount) throws Exception {
        int skipCount;
        // readBytes only moves forward. An offset at or behind streamPosition skips nothing and
        // reads from the current position.
        if ((skipCount = fileOffset - GameCanvas.streamPosition) > 0) {
            GameCanvas.skipBytes(skipCount);
            GameCanvas.streamPosition += skipCount;
        }
        byte[] readData = new byte[byteCount];
        GameCanvas.readFully(readData);
        GameCanvas.streamPosition += byteCount;
        return readData;
    }
}
