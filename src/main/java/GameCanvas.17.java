import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static int[] frameIdsA = {162, 163, 164, 165, 166, 167, 168, 169, 170, 171, 172, 173, 174, 175, 177, 176, 178, 179,
            180, 181, 182, 183, 184, 185};
    public static int[] frameIdsC = {257, 258, 259, 260, 261, 262, 263, 264, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275,
            276, 277, 278, 279, 280, 281};
    static int animStep2;
    static int frameCounter4;
    public static Graphics backGraphics;
    public static int[] laneEnabled;
    public static int keyHeld;
    public static int comboBonus;
    public static boolean flagA1;
    public static boolean dirty;
    public static int combo;
    public static boolean dirty2;
    public static boolean blinkOn;
    public static int animStep;
    public static byte[] packedData;
    public static int[][] animFrames;
    public static int[] slotsA;
    public static int[] slotsC;
    public static int moveDir;
    public static int bounces;
    public static int ammo;
    public static int colorTone;
    public static int frameCounter2;
    public static int blinkPhase3;
    public static int[] pieceX;
    public static int[] pieceY;
    public static int paletteFrame;
    public static int inputCursor;
    public static boolean bossActive;
    public static int dialogIndex;
    public static int elapsedTicks;
    public static int baseY;
    public static int cursorY2;
    public static int cursorX2;
    public static int alphaLevel;
    public static int angle2;
    public static boolean soundOn;
    public static int hitCount;
    public static int comboCount;
    public static int score2;
    public static int roundPhase;
    public static boolean shouldReloadMap;
    public static boolean levelCleared;
    public static int comboCount2;
    public static int comboCount5;
    public static boolean hintVisible;
    public static int swapDelay;
    public static int fruitTimer;
    public static int cloudCreateTimer;
    public static Screen gemField;
    public static int cloudSlideMargin;
    public static int cloudY;
    public static int musicId;
    public static Sprite[] sprites;
    public static byte[][] levelData;
    public static byte[][] mapData;
    public static byte[][] scriptData;
    public static String[] strings;
    public static byte[][][] levelData2;
    public static int[][] frameTable;
    public static int difficulty;
    public static int savedLevel;
    public static boolean confirmPending;
    public static boolean exitRequested;
    public static byte byteA;
    public static int scrollDeltaX;
    public static int scrollDeltaY;
    public static int cursorIndex;
    public static byte levelIndex;
    public static int previousState;
    public static int gameState;
    public static boolean flagA2;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean flagD;
    public static boolean dirty3;
    public static int currentSound;
    public static int pendingMusic;
    public static int pendingEffect;
    public static Graphics screenGraphics;
    /**
     * Bit 1 keeps the run loop going and enables drawing. Bit 2 is set while the canvas is hidden,
     * and suspends painting.
     */
    public static int pauseFlags;
    public static long frameStartTime;
    public static long nowTime;
    public static long frameDuration;
    public static int blinkPhase2;
    public static int frameCounter3;
    // ring buffer of eight screen states: fpsCounter is the head, fpsLastTick the tail
    public static int fpsCounter;
    public static int fpsLastTick;
    public static boolean gcRequested;
    public static boolean firstFrame;
    public static int[] levelProgress;
    public static int pressedKeys;
    public static int keyPressed;
    public static int eventCountB;
    public static int eventCountC;
    public static int overlayAlpha;
    public static boolean forceRedraw;
    public static boolean isOverlayFading;
    public static boolean isOverlayLocked;
    public static long lastKeyMs;
    public static long lastTouchMs;
    public static boolean isInputLocked;
    public static int offsetX;
    public static int offsetY;
    static DataInputStream resourceStream;
    static String[] resourceNames;
    static int[] resourceSizes;
    // four ints per entry: type and loaded flag, difficulty mask, file index with level mask, offset
    static int[] resourceOffsets;
    static int resourceCount;
    static int openResourceIndex;
    static int loadPhase;
    static int streamPosition;
    static int entryIndex;
    static int soundIndex;
    static int mapIndex;
    static int frameIndex;
    static int paletteIndex;
    static int streamCapacity;

    public static final void runScreenAction(int n) {
        if (n == 0) {
            GameCanvas.initMenu(3, 1, 0);
            GameCanvas.addItemWithType(strings[37], 71, 0);
            GameCanvas.addItemWithType(strings[38], 71, 0);
            GameCanvas.addItemWithType(strings[39], 71, 0);
            GameCanvas.setSoftKeys(0, 1);
        }
        if (n == 1) {
            // Each action pushes a state and then requests the switch. The pushed state becomes
            // current only after this frame's cleanup, and only if nothing else was queued ahead
            // of it.
            switch (pollAction()) {
                case 2: {
                    byteA = (byte)cursorIndex;
                    GameCanvas.pushState(71);
                    GameCanvas.flagPendingGc();
                    break;
                }
                case 3: {
                    GameCanvas.pushState(70);
                    GameCanvas.flagPendingGc();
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
            GameCanvas.clearItems();
        }
    }

    public static final void dispatchState(int n) {
        // n selects the phase: 0 init, 1 update, 2 draw, 3 cleanup. A state id with no handler,
        // including -1, does nothing.
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 6) {
            GameCanvas.runStage(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 7) {
            GameCanvas.processPhase(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 5) {
            GameCanvas.runPhase(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 9) {
            GameCanvas.handleState(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 8) {
            GameCanvas.handleState2(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 10) {
            GameCanvas.runPhase2(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 0) {
            GameCanvas.handleLoadingScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 1) {
            GameCanvas.handleTitleScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 2) {
            GameCanvas.handleMenuScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 62) {
            GameCanvas.handleOptionsScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 53) {
            GameCanvas.runTitleScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 52) {
            GameCanvas.runExitScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 54) {
            GameCanvas.runInfoScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 55) {
            GameCanvas.runSoundScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 56) {
            GameCanvas.runMainMenu(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 57) {
            GameCanvas.runToggleScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 60) {
            GameCanvas.runSlotScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 50) {
            GameCanvas.runLevelSelect(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 51) {
            GameCanvas.runGameplayScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 63) {
            GameCanvas.runConfirmScreen(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 70) {
            GameCanvas.handleStageMenu(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] == 71) {
            GameCanvas.handleBriefing(n);
            return;
        }
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] != 72) return;
        GameCanvas.runScreenAction(n);
    }

    public static final void pauseGame() {
        // Repeated hide events are ignored. The playing sound is kept in pendingMusic so
        // resumeGame can restore it.
        if (GameCanvas.isInputLocked) {
            return;
        }
        GameCanvas.isInputLocked = true;
        GameCanvas.pauseFlags |= 2;
        GameCanvas.pendingMusic = GameCanvas.currentSound;
        GameCanvas.stopMusic();
        GameCanvas.pressedKeys = 0;
        GameCanvas.eventCountB = 0;
        GameCanvas.keyPressed = 0;
        GameCanvas.eventCountC = 0;
    }

    public static final void resumeGame() {
        if (!GameCanvas.isInputLocked) {
            return;
        }
        GameCanvas.isInputLocked = false;
        GameCanvas.pauseFlags &= 0xFFFFFFFD;
        GameCanvas.isOverlayFading = true;
        GameCanvas.forceRedraw = true;
        GameCanvas.isOverlayLocked = true;
        // States 5 to 14 restore the saved sound only when scrollDeltaX or scrollDeltaY is 2. In
        // that case gameState 17 is entered and the previous gameState is saved.
        if (GameCanvas.levelProgress[GameCanvas.fpsCounter] >= 5 && GameCanvas.levelProgress[GameCanvas.fpsCounter] <= 14) {
            if (GameCanvas.scrollDeltaX != 2 && GameCanvas.scrollDeltaY != 2) {
                if (GameCanvas.gameState == 17 && (GameCanvas.flagB || GameCanvas.flagC || GameCanvas.flagD)) {
                    GameCanvas.cursorIndex = 1;
                }
            } else {
                GameCanvas.setSoftKeys(0, 1);
                GameCanvas.previousState = GameCanvas.gameState;
                GameCanvas.gameState = 17;
                GameCanvas.dirty3 = true;
                GameCanvas.flagA2 = true;
                GameCanvas.forceRedraw = true;
                GameCanvas.pendingEffect = GameCanvas.pendingMusic;
            }
        } else if (GameCanvas.levelProgress[GameCanvas.fpsCounter] != 55 && GameCanvas.levelProgress[GameCanvas.fpsCounter] != 56 && GameCanvas.levelProgress[GameCanvas.fpsCounter] != 63) {
            GameCanvas.pendingEffect = GameCanvas.pendingMusic;
        } else {
            GameCanvas.pendingEffect = GameCanvas.pendingMusic;
            GameCanvas.cursorIndex = 1;
        }
        // Whatever was saved at pause is cleared here. It survives only if a branch above copied
        // it into pendingEffect.
        GameCanvas.pendingMusic = -1;
        GameCanvas.pressedKeys = 0;
        GameCanvas.eventCountB = 0;
        GameCanvas.keyPressed = 0;
        GameCanvas.eventCountC = 0;
    }

    public static final boolean pushState(int n) {
        // The ring counts as full when the tail is one step behind the head, so it holds at most
        // seven states. A push into a full ring returns false and changes nothing.
        int n2 = (GameCanvas.fpsLastTick + 1 & 7) == GameCanvas.fpsCounter ? 1 : 0;
        if (n2 != 0) return false;
        GameCanvas.levelProgress[GameCanvas.fpsLastTick] = n;
        GameCanvas.fpsLastTick = GameCanvas.fpsLastTick + 1 & 7;
        return true;
    }

    public static final int peekNextState() {
        // Returns -1 both when the ring is empty and when the current state is its only entry.
        int n = (GameCanvas.fpsCounter == GameCanvas.fpsLastTick ? 1 : 0) | ((GameCanvas.fpsCounter + 1 & 7) == GameCanvas.fpsLastTick ? 1 : 0);
        if (n != 0) {
            return -1;
        }
        n = GameCanvas.fpsCounter + 1;
        n &= 7;
        n = GameCanvas.levelProgress[n];
        return n;
    }

    public static final int currentState() {
        return GameCanvas.levelProgress[GameCanvas.fpsCounter];
    }

    public static final boolean flagPendingGc() {
        // The request is only recorded when the ring is non-empty. It is acted on at the end of
        // the next drawn frame.
        if (GameCanvas.fpsCounter != GameCanvas.fpsLastTick) {
            GameCanvas.gcRequested = true;
            return true;
        }
        return false;
    }

    public final void paintFrame(Graphics graphics) {
        if ((GameCanvas.pauseFlags & 2) != 0) {
            return;
        }
        GameCanvas.screenGraphics = graphics;
        this.latchInput();
        // These two flags chain, so after resumeGame sets both, forceRedraw stays true for two
        // consecutive frames.
        if (GameCanvas.isOverlayFading) {
            GameCanvas.isOverlayFading = false;
            GameCanvas.forceRedraw = true;
        }
        if (GameCanvas.isOverlayLocked) {
            GameCanvas.isOverlayLocked = false;
            GameCanvas.isOverlayFading = true;
        }
        if (GameCanvas.firstFrame) {
            GameCanvas.dispatchState(0);
            GameCanvas.firstFrame = false;
        }
        GameCanvas.dispatchState(1);
        if ((GameCanvas.pauseFlags & 1) != 0) {
            GameCanvas.dispatchState(2);
            // Phase 3 cleans up the outgoing state. Then the head advances, and firstFrame makes
            // the next frame run phase 0 for the new state.
            if (GameCanvas.gcRequested) {
                GameCanvas.dispatchState(3);
                System.gc();
                GameCanvas.gcRequested = false;
                GameCanvas.firstFrame = true;
                if (GameCanvas.fpsCounter != GameCanvas.fpsLastTick) {
                    GameCanvas.fpsCounter = GameCanvas.fpsCounter + 1 & 7;
                }
            }
            ++GameCanvas.blinkPhase2;
            ++GameCanvas.frameCounter3;
            GameCanvas.forceRedraw = false;
            this.clearEdgeInput();
            GameCanvas.decayScroll();
            if (GameCanvas.currentState() == 0) return;
            if (GameCanvas.gameState == 17) return;
            if (GameCanvas.gameState == 17) return;
            int n = GameCanvas.pendingEffect;
            // Only these ids are started here. Any other pending id is left in pendingEffect.
            // Nothing is started during state 0 or while gameState is 17.
            if ((n != 0) && (n != 11) && (n != 13) && (n != 16) && (n != 3)) return;
            GameCanvas.playMusic(GameCanvas.pendingEffect, 0);
            GameCanvas.pendingEffect = -1;
            return;
        }
        GameCanvas.forceRedraw = false;
    }

    public static final void setScrollDelta(int n, int n2) {
        GameCanvas.offsetX = n;
        GameCanvas.offsetY = n2;
    }

    // each frame the offset shrinks by one and flips its sign
    public static final void decayScroll() {
        // Example: 3 becomes -2, then 1, then 0.
        if (GameCanvas.offsetX != 0) {
            if (GameCanvas.offsetX > 0) {
                GameCanvas.offsetX = -1 * (GameCanvas.offsetX - 1);
            } else {
                GameCanvas.offsetX = -1 * (GameCanvas.offsetX + 1);
            }
        }
        if (GameCanvas.offsetY == 0) {
            return;
        }
        if (GameCanvas.offsetY > 0) {
            GameCanvas.offsetY = -1 * (GameCanvas.offsetY - 1);
            return;
        }
        GameCanvas.offsetY = -1 * (GameCanvas.offsetY + 1);
    }

    public GameCanvas() {
        this.setFullScreenMode(true);
        GameCanvas.fpsCounter = 0;
        GameCanvas.fpsLastTick = 0;
        GameCanvas.gcRequested = false;
        GameCanvas.firstFrame = true;
        GameCanvas.levelProgress = new int[8];
        int n = 0;
        while (n < 8) {
            GameCanvas.levelProgress[n] = -1;
            ++n;
        }
        GameCanvas.nowTime = System.currentTimeMillis();
        GameCanvas.blinkPhase2 = 0;
        GameCanvas.difficulty = 0;
        GameCanvas.confirmPending = false;
        GameCanvas.savedLevel = GameCanvas.levelIndex;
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
        GameCanvas.pauseFlags |= 1;
        while ((GameCanvas.pauseFlags & 1) != 0) {
            GameCanvas.frameStartTime = System.currentTimeMillis();
            if ((GameCanvas.pauseFlags & 2) == 0) {
                try {
                    // Any Throwable from painting is swallowed so the loop keeps running.
                    this.repaint();
                    this.serviceRepaints();
                }
                catch (Throwable throwable) {}
            }
            try {
                GameCanvas.nowTime = System.currentTimeMillis();
                GameCanvas.frameDuration = GameCanvas.nowTime - GameCanvas.frameStartTime;
                // Frames are paced to 83 ms. Example: a frame that took 30 ms sleeps 53 ms, and a
                // frame slower than 83 ms does not sleep.
                if (GameCanvas.frameDuration < 83L) {
                    Thread.sleep(83L - GameCanvas.frameDuration);
                }
            }
            catch (Exception exception) {}
            if (GameConfig.resourceHandle == null) continue;
            // Bit 1 is always set inside the loop, so the XOR clears it and ends the loop once
            // GameConfig.resourceHandle is non-null.
            GameCanvas.pauseFlags ^= 1;
        }
        Display.getDisplay(GloftCCAF.midlet).setCurrent(null);
        GloftCCAF.midlet.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        this.paintFrame(graphics);
    }

    public final void showNotify() {
        // The time spent hidden is added to lastKeyMs, with lastTouchMs holding the moment the
        // canvas was hidden.
        GameCanvas.lastKeyMs += System.currentTimeMillis() - GameCanvas.lastTouchMs;
        GameCanvas.resumeGame();
    }

    public final void hideNotify() {
        GameCanvas.lastTouchMs = System.currentTimeMillis();
        GameCanvas.pauseGame();
    }

    protected final void keyPressed(int n) {
        // A new press marks the key both as pressed this frame and as held.
        GameCanvas.pressedKeys = GameCanvas.eventCountB |= this.keyToMask(n);
    }

    protected final void keyRepeated(int n) {
        // Key codes that map to masks 4096 and 8192 never auto-repeat.
        switch (n) {
            case 6: 
            case 7: 
            case 21: 
            case 22: 
            case 202: 
            case 203: {
                return;
            }
        }
        GameCanvas.eventCountB |= this.keyToMask(n);
    }

    protected final void keyReleased(int n) {
        // Releases are collected here and applied only at the next latchInput.
        GameCanvas.overlayAlpha |= n = this.keyToMask(n);
    }

    private void latchInput() {
        // The snapshots are taken before releases are applied, so a key pressed and released
        // within one frame is still seen for that frame.
        GameCanvas.eventCountC = GameCanvas.eventCountB;
        GameCanvas.keyPressed = GameCanvas.pressedKeys;
        int n = GameCanvas.overlayAlpha;
        if (n != 0) {
            // After a release, pressedKeys becomes the set of keys still held.
            GameCanvas.pressedKeys = GameCanvas.eventCountB &= ~n;
        }
        GameCanvas.overlayAlpha = 0;
    }

    private void clearEdgeInput() {
        int n = GameCanvas.keyPressed;
        // If any key from this frame's snapshot is still pending, all pending presses are cleared,
        // so a press is reported for one frame only.
        if ((n &= GameCanvas.pressedKeys) != 0) {
            GameCanvas.pressedKeys = 0;
        }
    }

    protected final int keyToMask(int n) {
        int n2;
        // The absolute value is used, so negative key codes map like positive ones. Digits map to
        // bits 0 to 9; for example, code 53 gives 1 << 5 = 32.
        if (((n2 = Math.abs(n)) >= 48) && (n2 <= 57)) {
            return 1 << (n2 += -48);
        }
        if (n2 == 42) {
            return 2048;
        }
        if (n2 == 35) {
            return 1024;
        }
        if (n2 == 5) {
            return 262144;
        }
        switch (n2) {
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

    static final void openResource(String string) {
        try {
            // Any earlier stream is closed first. Failures are swallowed, and there is no return
            // value to check.
            if (GameCanvas.resourceStream != null) {
                GameCanvas.resourceStream.close();
            }
            GameCanvas.resourceStream = new DataInputStream("".getClass().getResourceAsStream(string));
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    static final void resetStreamState() {
        GameCanvas.entryIndex = 0;
        GameCanvas.soundIndex = 0;
        GameCanvas.mapIndex = 0;
        GameCanvas.frameIndex = 0;
        GameCanvas.paletteIndex = 0;
        GameCanvas.streamCapacity = 0;
        // An index of -1 forces the next loadChunk to reopen its file from position 0.
        GameCanvas.openResourceIndex = -1;
        GameCanvas.streamPosition = 0;
        GameCanvas.loadPhase = 0;
        if (GameCanvas.resourceStream != null) {
            try {
                GameCanvas.resourceStream.close();
                GameCanvas.resourceStream = null;
                return;
            }
            catch (IOException iOException) {
                iOException.printStackTrace();
                return;
            }
        }
    }

    static final void skipBytes(int n) throws Exception {
        int n2;
        for (; n > 0; n -= n2) {
            // The skip reads at most 5120 bytes at a time. Example: skipping 12000 allocates 5120,
            // 5120, then 1760 bytes.
            n2 = n > 5120 ? 5120 : n;
            byte[] arrby = new byte[n2];
            GameCanvas.resourceStream.read(arrby);
        }
    }

    static final byte readByte() throws Exception {
        byte by = GameCanvas.resourceStream.readByte();
        return by;
    }

    static final void readFully(byte[] arrby) throws Exception {
        GameCanvas.resourceStream.read(arrby);
    }

    static final String readUtf() throws Exception {
        String string = GameCanvas.resourceStream.readUTF();
        return string;
    }

    static final short readShort() throws Exception {
        short s = GameCanvas.resourceStream.readShort();
        return s;
    }

    static final int readInt() throws Exception {
        int n = GameCanvas.resourceStream.readInt();
        return n;
    }

    static final void loadConfig() {
        try {
            GameCanvas.openResource("/CONFIG");
            // Layout: the file count as one signed byte, then each name, each size, then a short
            // entry count and four ints per entry. On failure, arrays stay partly filled.
            byte by = GameCanvas.readByte();
            GameCanvas.resourceNames = new String[by];
            GameCanvas.resourceSizes = new int[by];
            int n = 0;
            while (n < by) {
                GameCanvas.resourceNames[n] = GameCanvas.readUtf();
                ++n;
            }
            n = 0;
            while (n < by) {
                GameCanvas.resourceSizes[n] = GameCanvas.readInt();
                ++n;
            }
            GameCanvas.resourceCount = GameCanvas.readShort();
            GameCanvas.resourceOffsets = new int[GameCanvas.resourceCount * 4];
            n = 0;
            while (n < GameCanvas.resourceOffsets.length) {
                GameCanvas.resourceOffsets[n] = GameCanvas.readInt();
                ++n;
            }
        }
        catch (Exception var0) {
            var0.printStackTrace();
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
            int n = 0;
            while (n < 318) {
                GameCanvas.strings[n] = GameCanvas.readUtf();
                ++n;
            }
        }
        catch (Exception var0) {
            var0.printStackTrace();
        }
    }

    // loaded entry that is no longer wanted for this difficulty or level
    static final boolean isPendingLoad(int n, int n2, boolean bl) {
        // Bit 256 of word 0 is the loaded flag. Word 1 holds one bit per difficulty. Word 2 holds
        // the level bit at savedLevel + 16, checked only when bl is true.
        if ((GameCanvas.resourceOffsets[n + 0] & 256) != 0
                && ((GameCanvas.resourceOffsets[n + 1] & 1 << n2) == 0
                || bl && (GameCanvas.resourceOffsets[n + 2] & 1 << GameCanvas.savedLevel + 16) == 0)) {
            return true;
        }
        return false;
    }

    // entry not yet loaded that is wanted for this difficulty or level
    static final boolean isReadyToLoad(int n, int n2, boolean bl) {
        if ((GameCanvas.resourceOffsets[n + 0] & 256) == 0
                && (GameCanvas.resourceOffsets[n + 1] & 1 << n2) != 0
                && (!bl || (GameCanvas.resourceOffsets[n + 2] & 1 << GameCanvas.savedLevel + 16) != 0)) {
            return true;
        }
        return false;
    }

    /*
     * Phase zero frees what is no longer needed; later calls load one chunk
     * each and return true once everything is loaded.
     */
    static final boolean processLoadQueue() {
        int n5 = GameCanvas.difficulty;
        boolean bl3 = GameCanvas.confirmPending;
        int n6 = GameCanvas.savedLevel;
        if (GameCanvas.loadPhase == 0) {
            GameCanvas.entryIndex = 0;
            GameCanvas.soundIndex = 0;
            GameCanvas.mapIndex = 0;
            GameCanvas.frameIndex = 0;
            GameCanvas.paletteIndex = 0;
            int n4 = 0;
            while (n4 < GameCanvas.resourceCount) {
                int n3 = n4 * 4;
                // Type 0 opens a sprite group. The type 1 entries that follow are its frames and
                // share one sprites slot.
                if ((GameCanvas.resourceOffsets[n3 + 0] & 255) == 0) {
                    int n = 0;
                    int n2 = n4;
                    do {
                        if (GameCanvas.isPendingLoad(n2 * 4, n5, bl3)) {
                            if (GameCanvas.sprites[GameCanvas.entryIndex] != null && GameCanvas.sprites[GameCanvas.entryIndex].frames != null) {
                                GameCanvas.sprites[GameCanvas.entryIndex].frames[n2 - n4] = null;
                            }
                            // Masking with 255 clears the loaded bit together with everything
                            // above the type byte.
                            GameCanvas.resourceOffsets[n2 * 4 + 0] &= 255;
                        } else if ((GameCanvas.resourceOffsets[n2 * 4 + 1] & 1 << n5) != 0 && (!bl3 || (GameCanvas.resourceOffsets[n3 + 2] & 1 << n6 + 16) != 0)) {
                            n |= 1 << n2 - n4;
                        }
                        ++n2;
                    } while (n2 < GameCanvas.resourceCount && (GameCanvas.resourceOffsets[n2 * 4 + 0] & 255) == 1);
                    // A sprite with no wanted frame left is dropped as a whole.
                    if (GameCanvas.sprites[GameCanvas.entryIndex] != null && n == 0) {
                        GameCanvas.sprites[GameCanvas.entryIndex] = null;
                    }
                    n4 = n2;
                    ++GameCanvas.entryIndex;
                } else if ((GameCanvas.resourceOffsets[n3 + 0] & 255) == 2) {
                    if (GameCanvas.isPendingLoad(n3, n5, bl3)) {
                        GameCanvas.mapData[GameCanvas.soundIndex] = null;
                        GameCanvas.resourceOffsets[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.soundIndex;
                } else if ((GameCanvas.resourceOffsets[n3 + 0] & 255) == 3) {
                    if (GameCanvas.isPendingLoad(n3, n5, bl3)) {
                        GameCanvas.levelData[GameCanvas.mapIndex] = null;
                        GameCanvas.resourceOffsets[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.mapIndex;
                } else if ((GameCanvas.resourceOffsets[n3 + 0] & 255) == 4) {
                    if (GameCanvas.isPendingLoad(n3, n5, bl3)) {
                        GameCanvas.levelData2[GameCanvas.frameIndex] = null;
                        GameCanvas.resourceOffsets[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.frameIndex;
                } else if ((GameCanvas.resourceOffsets[n3 + 0] & 255) == 5) {
                    if (GameCanvas.isPendingLoad(n3, n5, bl3)) {
                        GameCanvas.frameTable[GameCanvas.paletteIndex] = null;
                        GameCanvas.resourceOffsets[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.paletteIndex;
                } else if ((GameCanvas.resourceOffsets[n3 + 0] & 255) == 6) {
                    if (GameCanvas.isPendingLoad(n3, n5, bl3)) {
                        GameCanvas.scriptData[GameCanvas.streamCapacity] = null;
                        GameCanvas.resourceOffsets[n3 + 0] &= 255;
                    }
                    ++n4;
                    ++GameCanvas.streamCapacity;
                }
            }
            // Collection runs after all freeing, and before the first load, which only happens on
            // the next call.
            System.gc();
            // The load scan counts slots from entry 0 again, so every per-type counter restarts.
            GameCanvas.entryIndex = 0;
            GameCanvas.soundIndex = 0;
            GameCanvas.mapIndex = 0;
            GameCanvas.frameIndex = 0;
            GameCanvas.paletteIndex = 0;
            GameCanvas.streamCapacity = 0;
            ++GameCanvas.loadPhase;
            return false;
        }
        // loadPhase minus one is the entry where the previous call stopped. The type counters keep
        // their values from that call, so they must only be reset together with loadPhase.
        // Example: with ten entries, a call that loads entry 3 leaves loadPhase at 5, and the next
        // call starts at entry 4.
        int n2 = GameCanvas.loadPhase - 1;
        boolean scanning = n2 < GameCanvas.resourceCount;
        // At most one chunk is read per call: the loop stops at the first entry that needs
        // loading, or at the end of the table.
        while (scanning) {
            int n = n2 * 4;
            if ((GameCanvas.resourceOffsets[n + 0] & 255) == 0) {
                int n3 = 0;
                int n4 = n2;
                do {
                    if (GameCanvas.isReadyToLoad(n4 * 4, n5, bl3)) {
                        // One bit per entry of the group, counted from its first entry, so a group
                        // can hold at most 32 entries.
                        n3 |= 1 << n4 - n2;
                        GameCanvas.resourceOffsets[n4 * 4 + 0] |= 256;
                    }
                    ++n4;
                } while (n4 < GameCanvas.resourceCount && (GameCanvas.resourceOffsets[n4 * 4 + 0] & 255) == 1);
                if (n3 != 0) {
                    // The loaded bit is already set here, and loadChunk prints and swallows its
                    // own exceptions, so a chunk whose read fails still counts as loaded.
                    GameCanvas.loadChunk(n2, n3, n4);
                    scanning = false;
                }
                n2 = n4;
                ++GameCanvas.entryIndex;
            } else {
                if (GameCanvas.isReadyToLoad(n, n5, bl3)) {
                    GameCanvas.loadChunk(n2, 0, n2 + 1);
                    GameCanvas.resourceOffsets[n + 0] |= 256;
                    scanning = false;
                }
                ++n2;
                if ((GameCanvas.resourceOffsets[n + 0] & 255) == 2) {
                    ++GameCanvas.soundIndex;
                } else if ((GameCanvas.resourceOffsets[n + 0] & 255) == 3) {
                    ++GameCanvas.mapIndex;
                } else if ((GameCanvas.resourceOffsets[n + 0] & 255) == 4) {
                    ++GameCanvas.frameIndex;
                } else if ((GameCanvas.resourceOffsets[n + 0] & 255) == 5) {
                    ++GameCanvas.paletteIndex;
                } else if ((GameCanvas.resourceOffsets[n + 0] & 255) == 6) {
                    ++GameCanvas.streamCapacity;
                }
            }
            if (n2 >= GameCanvas.resourceCount) {
                scanning = false;
            }
        }
        if (n2 < GameCanvas.resourceCount) {
            GameCanvas.loadPhase = n2 + 1;
            return false;
        }
        GameCanvas.resetStreamState();
        GameCanvas.exitRequested = false;
        return true;
    }

    static final void loadChunk(int n, int n2, int n3) {
        int n8 = 0;
        // An entry's size is the next entry's offset minus its own. For the last entry, or when
        // the next offset is 0, it is the file size minus its own offset. Example: offsets 1000
        // and 1600 give 600 bytes.
        if (n3 == GameCanvas.resourceCount || GameCanvas.resourceOffsets[n3 * 4 + 3] == 0) {
            n8 = 1;
        }
        int n4 = n * 4;
        int n5;
        if (n8 != 0) {
            n5 = GameCanvas.resourceSizes[GameCanvas.resourceOffsets[n4 + 2] & 65535] - GameCanvas.resourceOffsets[n4 + 3];
        } else {
            n5 = GameCanvas.resourceOffsets[n3 * 4 + 3] - GameCanvas.resourceOffsets[n4 + 3];
        }
        try {
            // The file is reopened only when the file index changes. Because readBytes only moves
            // forward, entries must be ordered by file, then by offset.
            if ((GameCanvas.resourceOffsets[n4 + 2] & 65535) != GameCanvas.openResourceIndex) {
                GameCanvas.openResourceIndex = GameCanvas.resourceOffsets[n4 + 2] & 65535;
                GameCanvas.openResource(new StringBuffer().append("/").append(GameCanvas.resourceNames[GameCanvas.openResourceIndex]).toString());
                GameCanvas.streamPosition = 0;
            }
            if ((GameCanvas.resourceOffsets[n4 + 0] & 255) == 0) {
                // The group's entries from n up to n3 (exclusive) are read as one block, and only
                // into an empty slot.
                if (GameCanvas.sprites[GameCanvas.entryIndex] == null) {
                    GameCanvas.sprites[GameCanvas.entryIndex] = new Sprite();
                    GameCanvas.sprites[GameCanvas.entryIndex].load(GameCanvas.readBytes(GameCanvas.resourceOffsets[n4 + 3], n5), 0);
                }
                if (GameCanvas.entryIndex == 29) {
                    GameCanvas.sprites[29].Sprite_Attr = -1;
                }
            } else if ((GameCanvas.resourceOffsets[n4 + 0] & 255) == 2) {
                GameCanvas.mapData[GameCanvas.soundIndex] = GameCanvas.readBytes(GameCanvas.resourceOffsets[n4 + 3], n5);
            } else if ((GameCanvas.resourceOffsets[n4 + 0] & 255) == 3) {
                GameCanvas.levelData[GameCanvas.mapIndex] = GameCanvas.readBytes(GameCanvas.resourceOffsets[n4 + 3], n5);
            } else if ((GameCanvas.resourceOffsets[n4 + 0] & 255) == 4) {
                // block count, then each block as a big-endian length and its bytes
                byte[] arrby = GameCanvas.readBytes(GameCanvas.resourceOffsets[n4 + 3], n5);
                int n6 = 1;
                GameCanvas.levelData2[GameCanvas.frameIndex] = new byte[arrby[0]][];
                for (int n7 = 0; n7 < GameCanvas.levelData2[GameCanvas.frameIndex].length; n7++) {
                    // Each length is two bytes, high byte first. Example: 2, 0, 3, a, b, c, 0, 1,
                    // d gives two blocks, of three bytes and one byte. The block count is a signed
                    // byte.
                    GameCanvas.levelData2[GameCanvas.frameIndex][n7] = new byte[((arrby[n6++] & 255) << 8) + (arrby[n6++] & 255)];
                    System.arraycopy(arrby, n6, GameCanvas.levelData2[GameCanvas.frameIndex][n7], 0, GameCanvas.levelData2[GameCanvas.frameIndex][n7].length);
                    n6 += GameCanvas.levelData2[GameCanvas.frameIndex][n7].length;
                }
            } else if ((GameCanvas.resourceOffsets[n4 + 0] & 255) == 5) {
                // little-endian entry count followed by little-endian ints
                byte[] arrby = GameCanvas.readBytes(GameCanvas.resourceOffsets[n4 + 3], n5);
                int n6 = 2;
                // Example: bytes 3, 0 give a count of 3, followed by 12 bytes of ints.
                int n7 = arrby[0] & 255 | (arrby[1] & 255) << 8;
                GameCanvas.frameTable[GameCanvas.paletteIndex] = new int[n7];
                for (int n9 = 0; n9 < n7; n9++) {
                    GameCanvas.frameTable[GameCanvas.paletteIndex][n9] = arrby[n6++] & 255 | (arrby[n6++] & 255) << 8 | (arrby[n6++] & 255) << 16
                            | (arrby[n6++] & 255) << 24;
                }
            } else if ((GameCanvas.resourceOffsets[n4 + 0] & 255) == 6) {
                GameCanvas.scriptData[GameCanvas.streamCapacity] = GameCanvas.readBytes(GameCanvas.resourceOffsets[n4 + 3], n5);
            }
            return;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    static final byte[] readBytes(int n, int n2) throws Exception {
        int n4;
        // readBytes only moves forward. An offset at or behind streamPosition skips nothing and
        // reads from the current position.
        if ((n4 = n - GameCanvas.streamPosition) > 0) {
            GameCanvas.skipBytes(n4);
            GameCanvas.streamPosition += n4;
        }
        byte[] arrby = new byte[n2];
        GameCanvas.readFully(arrby);
        GameCanvas.streamPosition += n2;
        return arrby;
    }
}
