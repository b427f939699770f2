import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static Random random = new Random();
   /**
    * The ids are not strictly sequential (177 precedes 176), so index arithmetic cannot replace
    * this table.
    */
   public static int[] frameIdsA = new int[]{162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179, 180, 181, 182, 183, 184, 185};
   public static int[] animFramesB = new int[]{186, 187, 188, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210};
   public static int[] frameIdsB = new int[]{211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231};
   public static int[] animFramesD = new int[]{232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256};
   /**
    * 265 is absent, so entries from 264 onward are not id minus 257.
    */
   public static int[] frameIdsC = new int[]{257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281};
   public static int[] frameIdsD = new int[]{282, 283, 284, 285, 286, 287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300};
   static int enabledCount;
   static int tickCount;
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   public static Image backImage;
   public static Graphics backGraphics;
   public static byte[] packedData2;
   public static int[] colors;
   public static int[] indexTable;
   public static int[] buttonMasks;
   public static int selectedIndex;
   public static int scrollOffset;
   public static int pressedKey;
   public static int releasedKey;
   public static boolean keyHeld;
   public static int keyRepeat;
   public static GameObject player;
   public static int targetX;
   public static int targetY;
   public static GameObject opponent;
   public static int opponentX;
   public static int opponentY;
   public static boolean paused;
   public static boolean gameOver;
   public static int score;
   public static int lives;
   public static int level;
   public static int stage;
   public static int timer;
   public static int frameCounter;
   public static int comboCount;
   public static int bonusPoints;
   public static int hitCount;
   public static int missCount;
   public static int bestScore;
   public static boolean levelComplete;
   public static boolean soundOn;
   public static int volume;
   public static int menuIndex;
   public static int menuCount;
   public static boolean vibrationOn;
   public static boolean showHelp;
   public static boolean showCredits;
   public static boolean confirmExit;
   public static int screenWidth;
   public static int screenHeight;
   public static int[] rowCounts;
   public static int[] columnCounts;
   public static boolean[] rowCleared;
   public static boolean boardChanged;
   public static int boardSize;
   public static int[] boardCells;
   public static byte[] levelBytes;
   public static int[] cellTypes;
   public static Object effectList;
   public static Object particleList;
   public static int[] particleState;
   public static boolean particlesActive;
   public static boolean[] slotUsed;
   public static int[] slotX;
   public static int[] slotY;
   public static int[] slotFrame;
   public static int[][] pathPoints;
   public static int[] pathLengths;
   public static int[] pathIndex;
   public static int cursorX;
   public static int cursorY;
   public static int cursorFrame;
   public static int selectionX;
   public static int selectionY;
   public static int dragX;
   public static int dragY;
   public static int[] hintCells;
   public static int[] matchCells;
   public static int matchCount;
   public static int chainLength;
   public static boolean hintShown;
   public static int hintTimer;
   public static int idleTimer;
   public static int swapTimer;
   public static int fallTimer;
   public static boolean swapping;
   public static boolean falling;
   public static boolean refilling;
   public static boolean[] columnFalling;
   public static int fallSpeed;
   public static int fallOffset;
   public static Object swapQueue;
   public static int[] swapFrom;
   public static int[] swapTo;
   public static Object fallQueue;
   public static int bonusX;
   public static int bonusY;
   public static int bonusFrame;
   public static int bonusTimer;
   public static int bonusType;
   public static boolean bonusActive;
   public static byte bonusCount;
   public static int messageTimer;
   public static int messageId;
   public static int messageX;
   public static int messageY;
   public static int popupX;
   public static int popupY;
   public static int popupWidth;
   public static int popupHeight;
   public static int popupTimer;
   public static boolean popupVisible;
   public static Object popupQueue;
   public static Object scorePopups;
   public static Object floatingTexts;
   public static int floatX;
   public static int floatY;
   public static int floatTimer;
   public static boolean dialogOpen;
   public static boolean dialogAnswer;
   public static boolean tutorialActive;
   public static boolean tutorialDone;
   public static boolean demoMode;
   public static int tutorialStep;
   public static int tutorialTimer;
   public static int arrowX;
   public static int arrowY;
   public static int arrowFrame;
   public static int[] starX;
   public static int[] starY;
   public static int starCount;
   public static int starTimer;
   public static int fadeStep;
   public static int fadeColor;
   public static int fadeTarget;
   public static int fadeSpeed;
   public static boolean fading;
   public static int[][] levelGoals;
   public static int goalCount;
   public static int goalProgress;
   public static int moveLimit;
   public static int movesLeft;
   public static int timeLimit;
   public static long levelStartTime;
   public static long pauseStartTime;
   public static int elapsedSeconds;
   public static int remainingSeconds;
   public static boolean timeUp;
   public static boolean[] goalReached;
   public static boolean allGoalsReached;
   public static Object goalQueue;
   public static short goalFlags;
   public static int rewardType;
   public static int rewardAmount;
   public static int rewardTimer;
   public static int[][] tileGrid;
   public static int gridWidth;
   public static int gridHeight;
   public static int[][] tileState;
   public static boolean[] tileLocked;
   public static int[] lockX;
   public static int[] lockY;
   public static int[] lockHits;
   public static boolean lockBroken;
   public static int lockCount;
   public static int[] iceCells;
   public static int iceCount;
   public static int[][] bombCells;
   public static int[][] bombTimers;
   public static int bombCount;
   public static int explosionX;
   public static int explosionY;
   public static int explosionFrame;
   public static boolean exploding;
   public static boolean shaking;
   public static int shakeX;
   public static int shakeY;
   public static boolean shakeEnabled;
   public static int shakeTimer;
   public static int shakeFrames;
   public static int shakeAmplitude;
   public static GameObject selectedObject;
   public static int selectedX;
   public static int selectedY;
   public static int selectedFrame;
   public static Sprite[] sprites;
   public static byte[][] mapData;
   public static byte[][] levelData;
   public static byte[][] soundData;
   public static String[] strings;
   public static byte[][][] animationData;
   public static int[][] frameOffsets;
   public static int loadStep;
   public static int loadTotal;
   public static boolean loading;
   public static boolean loaded;
   public static boolean loadFailed;
   public static int loadProgress;
   public static int loadTarget;
   public static boolean resourcesReady;
   public static int resourceIndex;
   public static boolean musicEnabled;
   public static boolean musicPlaying;
   public static int currentTrack;
   public static int nextTrack;
   public static int trackLoops;
   public static boolean trackChanged;
   public static boolean trackPaused;
   public static int trackVolume;
   public static long trackStartTime;
   public static int gameState;
   public static int nextState;
   public static boolean stateChanged;
   public static byte stateFlags;
   public static byte menuFlags;
   public static byte optionFlags;
   public static boolean optionsChanged;
   public static int optionIndex;
   public static Image splashImage;
   public static int splashTimer;
   public static boolean[] optionValues;
   public static int[] optionLabels;
   public static Object optionList;
   public static byte[] markerBytes;
   public static Object menuItems;
   public static int[][] frameTable;
   public static int phase;
   public static int boostTimer;
   public static boolean redrawBuffer;
   public static int[] softKeyLabels;
   public static long lastFrameTime;
   public static long frameDuration;
   public static long lastUpdateTime;
   public static int fps;
   public static int[] clipX;
   public static int[] clipY;
   public static int[] clipWidth;
   public static int[] clipHeight;
   public static Graphics[] layerGraphics;
   public static int[] textOffsets;
   public static int[] textWidths;
   public static String[] textLines;
   public static int lineCount;
   public static int lineHeight;
   public static int textX;
   public static int textY;
   public static int textWidth;
   public static int textHeight;
   public static int scrollLine;
   public static int scrollMax;
   public static boolean textScrolling;
   public static int scrollTimer;
   public static int scrollSpeed;
   public static int scrollPosition;
   public static boolean scrollDone;
   public static int pageIndex;
   public static int pageCount;
   public static long pageTime;
   public static byte pageFlags;
   public static int transitionType;
   public static int transitionStep;
   public static int availabilityName;
   public static int transitionTimer;
   public static int availabilityCode;
   public static int transitionX;
   public static int transitionY;
   public static String[] menuLabels;
   public static int[] slotsA;
   public static int highScoreIndex;
   public static int highScoreCount;
   public static byte highScoreFlags;
   public static boolean newHighScore;
   public static boolean enteringName;
   public static boolean nameConfirmed;
   public static boolean scoresLoaded;
   public static boolean scoresSaved;
   public static int nameCursor;
   public static boolean vibrating;
   public static boolean vibrationSupported;
   public static int vibrationTimer;
   public static boolean soundEnabled;
   public static boolean soundPlaying;
   public static Player soundPlayer;
   public static int currentSound;
   public static int queuedSound;
   public static int lastSound;
   public static String soundType;
   public static int loopCount;
   public static int soundVolume;
   public static int soundDelay;
   public static int soundPriority;
   public static int keyStates;
   public static int keyPressMask;
   public static int keyReleaseMask;
   public static int lastKey;
   public static int lineSpacing;
   static int[] outX;
   static int[] outY;
   static int[] outWidth;
   static int[] outHeight;
   static int[] outFrame;
   static int[] outAnchor;
   static int[] outColor;
   static int[] outOffsetX;
   static int[] outOffsetY;
   static int[] outIndex;
   static int[] outCount;
   static int[] outFlags;
   static Image[] outImage;
   static Graphics[] outGraphics;
   public static long startTime;
   static boolean initialized;
   public static Graphics screenGraphics;
   public static int screenMode;
   public static long gameTime;
   public static long tickTime;
   public static long idleTime;
   public static int tickDelay;
   public static int sleepTime;
   public static boolean interrupted;
   public static int speedFactor;
   public static int speedCounter;
   public static int speedTarget;
   public static boolean running;
   public static boolean visible;
   public static int[] keyMap;
   public static int pointerX;
   public static int pointerY;
   public static int pointerStartX;
   public static int pointerStartY;
   public static int pointerTime;
   public static boolean pointerDown;
   public static boolean pointerDragged;
   public static boolean pointerReleased;
   public static int[] pointerRegions;
   public static long pressTime;
   public static long releaseTime;
   public static boolean longPress;
   public static int pressedRegion;
   public static int releasedRegion;
   static DataInputStream resourceData;
   static String[] resourceNames;
   static int[] resourceOffsets;
   static int[] resourceSizes;
   static int resourceCount;
   static int openResource;
   static int readStep;
   static int readPosition;
   static int readLength;
   static int bytesRead;
   static int chunkIndex;
   static int chunkCount;
   static int chunkOffset;
   static int chunkLength;

   static {
      enabledCount = 0;
      tickCount = 0;
      // Each flag ORed into tickCount is followed by one increment, so enabledCount always equals
      // the number of set bits. The mask ends as 0x3F (bits 0 to 5), and getBitCount(10) returns
      // 6, matching enabledCount. Adding a flag without its increment breaks that match.
      tickCount |= 4;
      ++enabledCount;
      tickCount |= 0x10;
      ++enabledCount;
      tickCount |= 8;
      ++enabledCount;
      tickCount |= 0x20;
      ++enabledCount;
      tickCount |= 1;
      ++enabledCount;
      tickCount |= 2;
      ++enabledCount;
      colors = new int[]{836390, 16711680, 16765440, 255, 16494429, 16777215, 16777215, 16777215, 16777215, 16777215};
      indexTable = new int[]{25, 31, 13, 19};
      buttonMasks = new int[]{16388, 131328, 32784, 65600, 262176};
      selectedIndex = -1;
      scrollOffset = 0;
      messageTimer = 0;
      // drawStatusBar and drawSoftKeys use slots 30 and 32, so those must be filled before
      // drawing.
      sprites = new Sprite[48];
      mapData = new byte[7][];
      levelData = new byte[17][];
      soundData = new byte[6][];
      animationData = new byte[27][][];
      frameOffsets = new int[9][];
      resourcesReady = false;
      resourceIndex = 0;
      musicEnabled = false;
      musicPlaying = false;
      currentTrack = -1;
      markerBytes = new byte[]{-52};
      // The rows are the same array objects as frameIdsA and the others, so changing an element
      // there changes frameTable too.
      frameTable = new int[][]{frameIdsA, animFramesB, frameIdsB, animFramesD, frameIdsC, frameIdsD};
      clipX = new int[2];
      clipY = new int[2];
      clipWidth = new int[2];
      clipHeight = new int[2];
      layerGraphics = new Graphics[2];
      scrollPosition = 0;
      scrollDone = false;
      pageIndex = 0;
      slotsA = new int[10];
      short[] shortOffsets = {40, 0, -10, 0};
      short[] longOffsets = {-64, 0, -32, 0, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -40, 0, -80, 0, -160};
      soundEnabled = true;
      soundPlaying = false;
      soundPlayer = null;
      currentSound = -1;
      queuedSound = -1;
      lastSound = -1;
      lineSpacing = 28;
      outX = new int[1];
      outY = new int[1];
      outWidth = new int[1];
      outHeight = new int[1];
      outFrame = new int[1];
      outAnchor = new int[1];
      outColor = new int[1];
      outOffsetX = new int[1];
      outOffsetY = new int[1];
      outIndex = new int[1];
      outCount = new int[1];
      outFlags = new int[1];
      outImage = new Image[1];
      outGraphics = new Graphics[1];
      int[] coolColors = {15597055, 14089215, 13367807, 12646655, 6156031, 6877183, 2807273, 9762047, 3859961, 1754585,
            3333617, 7598335, 5434879, 2280929, 11204351};
      int[] warmColors = {14414950, 13954881, 15332407, 15790627, 15918627, 15656544, 16508503, 16377792, 16377792, 16579970,
            16447908, 14744238, 15530888, 16702091, 16182179};
      interrupted = false;
      speedFactor = 4;
      openResource = -1;
      readStep = 1;
      readPosition = 0;
      readLength = 0;
      bytesRead = 0;
      chunkIndex = 0;
      chunkCount = 0;
      chunkOffset = 0;
      chunkLength = 0;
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
         if ((tickCount & 1 << i++) != 0) {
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
         if ((tickCount & 1 << i) != 0) {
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
            packedData2 = store.getRecord(1);
            if (packedData2.length != 103) {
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
      packedData2 = new byte[103];
      packedData2[42] = -1;
      packedData2[41] = -1;
      packedData2[40] = -1;
      packedData2[43] = -1;
      packedData2[44] = -1;

      int i;
      for(i = 0; i < 10; ++i) {
         packedData2[45 + i] = 0;
      }

      for(i = 0; i < 6; ++i) {
         for(int j = 0; j < 3; ++j) {
            packedData2[67 + i * 6 + j * 2] = 0;
         }
      }

      // Byte 67 was just zeroed by the loop above, so this always sets it to 1.
      if (packedData2[67] == 0) {
         packedData2[67] = 1;
      }

      packedData2[55] = 0;
      packedData2[56] = 0;
      saveRecordStore();
   }

   /**
    * Big-endian, so slot must be 0 to 9 to stay within bytes 0 to 39. Only the in-memory array
    * changes; saveRecordStore must be called to persist it.
    */
   public static final void writeScoreSlot(int slot) {
      packedData2[slot * 4] = (byte)(slotsA[slot] >> 24);
      packedData2[slot * 4 + 1] = (byte)(slotsA[slot] >> 16);
      packedData2[slot * 4 + 2] = (byte)(slotsA[slot] >> 8);
      packedData2[slot * 4 + 3] = (byte)slotsA[slot];
   }

   public static final int readScoreSlot(int slot) {
      // The masks undo the sign extension of each byte. Example: bytes {0, 0, 1, -12} give 256 +
      // 244 = 500.
      return packedData2[slot * 4] << 24 & -16777216 | packedData2[slot * 4 + 1] << 16 & 16711680 | packedData2[slot * 4 + 2] << 8 & '\uff00' | packedData2[slot * 4 + 3] & 255;
   }

   public static final void saveRecordStore() {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("CC_GL", true);
         // The first save adds the record, which gets id 1, and later saves overwrite id 1. A
         // failure is only printed, and packedData2 keeps the unsaved values.
         if (store.getNumRecords() == 0) {
            store.addRecord(packedData2, 0, packedData2.length);
         } else {
            store.setRecord(1, packedData2, 0, packedData2.length);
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

   public static final void drawStatusBar(Graphics g, int totalMiniIcons, int litMiniIcons, String text, int iconX) {
      sprites[32].drawFrame(g, iconX, 0, 0, 0, 0, 0);
      String livesLabel = "";

      // The first totalMiniIcons - litMiniIcons icons use 5 + i and each adds "X " to the label.
      // The rest use 2 + i. Example with total 3 and lit 1: the label becomes "X X ", and the last
      // icon uses 4.
      for(int i = 0; i < totalMiniIcons; ++i) {
         if (i < totalMiniIcons - litMiniIcons) {
            sprites[32].drawFrame(g, 5 + i, 0, 0, 0, 0, 0);
            livesLabel = new StringBuffer().append(livesLabel).append("X ").toString();
         } else {
            sprites[32].drawFrame(g, 2 + i, 0, 0, 0, 0, 0);
         }
      }

      sprites[30].drawString(g, text, 0, 3, 20);
      sprites[30].drawString(g, livesLabel, 101, 2, 20);
   }

   /**
    * The non-short-circuit | evaluates both sides. The result is true when the two availability
    * values differ or a soft-key change is still undrawn.
    */
   public static final boolean needsRedraw() {
      return availabilityCode != availabilityName | redrawBuffer;
   }

   /**
    * Raising the redraw flag only on an actual change keeps unchanged soft keys from repainting
    * every frame.
    */
   public static final void setSoftKeys(int left, int right) {
      if (phase != left || boostTimer != right) {
         phase = left;
         boostTimer = right;
         redrawBuffer = true;
      }

   }

   public static final void drawSoftKeys(Graphics g, boolean hasInput) {
      if (hasInput) {
         sprites[32].drawFrame(g, 19, 0, 159, 0, 0, 0);
      }

      // -1 hides that soft key.
      if (phase != -1) {
         sprites[32].drawFrame(g, 15, 0, 160, 0, 0, 0);
      }

      if (boostTimer != -1) {
         sprites[32].drawFrame(g, 16, 128, 160, 0, 0, 0);
      }

      // The flag is cleared only after drawing, so a change made by setSoftKeys stays pending
      // until the next draw.
      redrawBuffer = false;
   }

   // Table lookup for one quadrant (big-endian shorts in mapData[6]), mirrored to the full circle
   // and averaged with the next degree.
   public static final int fixedSin(int deg) {
      // Java's % keeps the sign of the dividend, so -30 % 360 is -30, which becomes 330. 720
      // becomes 0.
      deg %= 360;
      if (deg < 0) {
         deg += 360;
      }

      int sin1;
      if (deg <= 90) {
         // Each table entry is a big-endian short at byte offset deg * 2 in mapData[6].
         sin1 = (short)((mapData[6][deg << 1] & 255) << 8 | mapData[6][(deg << 1) + 1] & 255);
      } else if (deg <= 180) {
         sin1 = -((short)((mapData[6][180 - deg << 1] & 255) << 8 | mapData[6][(180 - deg << 1) + 1] & 255));
      } else if (deg <= 270) {
         sin1 = -((short)((mapData[6][deg - 180 << 1] & 255) << 8 | mapData[6][(deg - 180 << 1) + 1] & 255));
      } else {
         sin1 = (short)((mapData[6][360 - deg << 1] & 255) << 8 | mapData[6][(360 - deg << 1) + 1] & 255);
      }

      int sin2;
      if (deg <= 90) {
         sin2 = (short)((mapData[6][deg + 1 << 1] & 255) << 8 | mapData[6][(deg + 1 << 1) + 1] & 255);
      } else if (deg <= 180) {
         sin2 = -((short)((mapData[6][180 - deg + 1 << 1] & 255) << 8 | mapData[6][(180 - deg + 1 << 1) + 1] & 255));
      } else if (deg <= 270) {
         sin2 = -((short)((mapData[6][deg - 180 + 1 << 1] & 255) << 8 | mapData[6][(deg - 180 + 1 << 1) + 1] & 255));
      } else {
         sin2 = (short)((mapData[6][360 - deg + 1 << 1] & 255) << 8 | mapData[6][(360 - deg + 1 << 1) + 1] & 255);
      }

      // The shift halves the sum rounding toward negative infinity, so (3 + 4) >> 1 is 3 and (-3 +
      // -4) >> 1 is -4.
      return sin1 + sin2 >> 1;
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
}
