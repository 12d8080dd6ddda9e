import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A single canvas runs the game loop and holds the input, view, clip and drawing state in static
 * fields. The instance is created when the class loads, and its constructor creates the
 * GameController.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance = new GameCanvas();
    private volatile Thread thread = null;

    public static boolean exitRequested = false;

    public static boolean frameDone = false;

    public static int fps = 16;

    public static StringBuffer textBuffer = new StringBuffer(32);

    public static int frameCount = 0;

    public static Graphics graphics;

    public static int memoryUsed = 0;

    /**
     * The clip bounds are in screen pixels, with right and bottom exclusive. The defaults match
     * the 176x204 size set in run.
     */
    public static int clipLeft = 0;
    public static int clipTop = 0;
    public static int clipRight = 176;
    public static int clipBottom = 204;

    public static int offsetX = 0;
    public static int offsetY = 0;

    public static int scrollMinX = 0;
    public static int scrollMinY = 0;

    public static int mapWidth = 0;
    public static int mapHeight = 0;

    public static int scale = 0;

    public static int focusX = 0;
    public static int focusY = 0;

    public static int viewWidth = 176;
    public static int viewHeight = 204;

    public static int cameraX = 0;
    public static int cameraY = 0;

    public static int scrollSpeed = 0;

    public static int screenX = 0;
    public static int screenY = 0;

    public static int recordId = 1;

    public static int randomSeed = 564356;

    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;

    public static int keyState;
    public static int prevKeys;
    public static int curKeys;
    public static int pressedKeys;

    // Key sequence that unlocks the cheat input
    private static int[] cheatCode = {Canvas.KEY_NUM9, Canvas.KEY_NUM5, Canvas.KEY_NUM2,
            Canvas.KEY_NUM7};
    private static int expectedKey = cheatCode[0];
    private static int cheatIndex;
    private static boolean cheatActive;
    private static int cheatNumber;

    private static int bufferSize = 512;

    public static boolean audioEnabled = true;

    public static AudioClip currentAudio = null;

    public static Font font;

    public GameCanvas() {
        this.setFullScreenMode(true);
        new GameController();
    }

    /**
     * Only the first call starts the loop thread, and later calls do nothing.
     */
    public final void startThread() {
        if (this.thread != null) {
            return;
        }

        this.thread = new Thread(this);
        this.thread.start();
    }

    public static boolean loadRecordStore(final String recordStoreName) {
        RecordStore recordStore = null;
        try {
            // Opened without creating it, so a missing store ends in the catch and nothing is
            // loaded. The method still returns true.
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            recordStore.getNumRecords();
            recordStore.getSizeAvailable();
            final byte[] array;
            if ((array = recordStore.getRecord(GameCanvas.recordId)) != null) {
                try {
                    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
                    GameController.loadState(dataInputStream);
                    dataInputStream.close();
                } catch (IOException ex) {
                }
            }
        } catch (Exception ex2) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex3) {
            }
        }
        return true;
    }

    public static boolean saveRecordStore(final String recordStoreName) {
        RecordStore recordStore = null;
        // recordId -1 means the whole store is deleted first and the data is then written as
        // record 1.
        if (GameCanvas.recordId == -1) {
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (RecordStoreException ex2) {
            }
        }
        try {
            byte[] byteArray = null;
            try {
                final ByteArrayOutputStream byteArrayOutputStream;
                // Serialising is done before the store is opened. An IOException becomes a
                // RecordStoreException, which drops the whole save.
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream = new ByteArrayOutputStream());
                GameController.saveState(dataOutputStream);
                byteArray = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
            } catch (IOException ex3) {
                throw new RecordStoreException();
            }
            try {
                recordStore = RecordStore.openRecordStore(recordStoreName, true);
            } catch (RecordStoreException ex4) {
                // A store that cannot be opened drops the save, as a failed serialise does.
                throw ex4;
            }
            int recordId = GameCanvas.recordId;
            if (GameCanvas.recordId == -1) {
                recordId = 1;
            }
            try {
                // setRecord fails when the record does not exist yet, and then the data is added
                // as a new record.
                recordStore.setRecord(recordId, byteArray, 0, byteArray.length);
            } catch (RecordStoreException ex5) {
                // A failed add, such as a full store, still closes the store below.
                try {
                    recordStore.addRecord(byteArray, 0, byteArray.length);
                } catch (RecordStoreException ex7) {
                }
            }
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (RecordStoreException ex6) {
                }
            }
        } catch (RecordStoreException ex) {
        }
        // Always returns true, whether or not the save happened.
        return true;
    }

    public final void hideNotify() {
        GameController.onVisibilityChange(1);
        // Clears all key bits so a key held when the canvas was hidden does not stay down after it
        // returns.
        resetKeys();
    }

    public final void showNotify() {
        GameController.onVisibilityChange(2);
    }

    public final void run() {
        long n3 = 0L;
        this.setFullScreenMode(true);
        this.sizeChanged(176, 204);

        while (!GameCanvas.exitRequested) {
            // State 7 skips initState, but finishState still runs after each frame loop.
            if (GameController.state != 7) {
                GameController.initState();
            }
            // Reset before each inner loop. The frame loop runs until frameDone is set true again.
            GameCanvas.frameDone = false;

            while (!GameCanvas.frameDone) {
                final long n4;
                // A frame runs only when more than 1000/fps ms have passed, which is 62 ms at fps
                // 16. fps must not be 0. Between frames this loop spins without sleeping.
                if ((n4 = System.currentTimeMillis()) - n3 > 1000 / GameCanvas.fps) {
                    // Keys are sampled before the repaint so rendering sees this frame's
                    // pressedKeys.
                    updateKeys();
                    n3 = n4;

                    this.repaint();
                    this.serviceRepaints();

                    try {
                        Thread.sleep(20L);
                    } catch (Exception ex) {
                    }

                    Thread.yield();

                    GameCanvas.frameCount++;
                }
            }
            GameController.finishState();
        }
        MILEENTRY.exitApp();
    }

    public final void paint(final Graphics graphics) {
        GameCanvas.graphics = graphics;
        GameController.render();
    }

    /**
     * Integer.MIN_VALUE stays negative, because its negation overflows.
     */
    public static int abs(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    // Linear congruential generator
    public static int nextRandom() {
        // The same starting seed always gives the same sequence.
        GameCanvas.randomSeed = GameCanvas.randomSeed * 1103515245 + 12345;
        // Java division and remainder keep the sign, and the seed wraps on overflow, so results
        // range from -32767 to 32767, not just 0..32767.
        return GameCanvas.randomSeed / 65536 % 32768;
    }

    public static Sprite loadImage(final String s) {
        final Sprite sprite = new Sprite();
        try {
            sprite.image = Image.createImage(s + ".png");
            sprite.width = sprite.image.getWidth();
            sprite.height = sprite.image.getHeight();
            // Counts 2 bytes per pixel of the loaded image. Returns null if the image cannot be
            // created.
            GameCanvas.memoryUsed += sprite.width * sprite.height * 2;
            return sprite;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Map size is given in world units and scaled here. scrollMin is reset to 0, and focus is the
     * screen position of the world origin.
     */
    public static void setupView(final int n, final int n2, final int n3, final int n4, final int n5,
            final int n6, final int n7, final int scale) {
        GameCanvas.scale = scale;
        GameCanvas.scrollMinX = 0;
        GameCanvas.scrollMinY = 0;
        GameCanvas.mapWidth = n * GameCanvas.scale >> 8;
        GameCanvas.mapHeight = n2 * GameCanvas.scale >> 8;
        GameCanvas.viewWidth = n3;
        GameCanvas.viewHeight = n4;
        GameCanvas.focusX = n5;
        GameCanvas.focusY = n6;
        GameCanvas.scrollSpeed = n7;
    }

    public static void drawSpriteWorld(final Sprite sprite, final int n, final int n2, final int n3, final int n4,
            final int n5, final int n6, final int n7) {
        // Screen position is focus plus the scaled world position minus the camera, stored in
        // screenX and screenY for the caller.
        GameCanvas.screenX = GameCanvas.focusX + (n * GameCanvas.scale >> 8) - GameCanvas.cameraX;
        GameCanvas.screenY = GameCanvas.focusY + (n2 * GameCanvas.scale >> 8) - GameCanvas.cameraY;
        drawSpriteRegion(sprite, GameCanvas.screenX, GameCanvas.screenY, n3, n4, n5, n6, n7);
    }

    public static void drawSpriteRegion(final Sprite sprite, final int n, final int n2, final int n3, final int n4,
            final int n5, final int n6, final int n7) {
        int transform = 0;
        final int n10 = n + GameCanvas.offsetX;
        final int n11 = n2 + GameCanvas.offsetY;
        if (sprite == null) {
            return;
        }
        if (sprite.image == null) {
            return;
        }
        // Bit 0 mirrors horizontally, bit 1 vertically
        if ((n7 & 0x1) == 0x1) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        if ((n7 & 0x2) == 0x2) {
            transform |= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        boolean b = false;
        // Fully outside the clip means nothing is drawn. Right and bottom edges are exclusive, so
        // x equal to clipRight is already outside.
        if (n10 + n3 < GameCanvas.clipLeft) {
            b = true;
        }
        if (n10 >= GameCanvas.clipRight) {
            b = true;
        }
        if (n11 + n4 < GameCanvas.clipTop) {
            b = true;
        }
        if (n11 >= GameCanvas.clipBottom) {
            b = true;
        }
        if (b) {
            return;
        }

        int n12 = n10;
        int n13 = n11;
        int n16 = n3;
        int n17 = n4;

        // The clip rectangle is cut to the clip bounds, and the image is still drawn at its
        // unclipped position so the device clip crops it. A sprite at x -10 with width 30 becomes
        // clip x 0, width 20.
        if (n12 < GameCanvas.clipLeft) {
            n16 -= abs(n12 - GameCanvas.clipLeft);
            n12 = GameCanvas.clipLeft;
        }
        if (n13 < GameCanvas.clipTop) {
            n17 -= abs(n13 - GameCanvas.clipTop);
            n13 = GameCanvas.clipTop;
        }

        // Trims the width to end at clipRight. With x 170, width 20 and clipRight 176, the width
        // becomes 6.
        if (n12 + n16 >= GameCanvas.clipRight) {
            n16 = GameCanvas.clipRight - n12;
        }
        if (n16 < 0) {
            n16 = 0;
        }

        if (n13 + n17 >= GameCanvas.clipBottom) {
            n17 = GameCanvas.clipBottom - n13;
        }
        if (n17 < 0) {
            n17 = 0;
        }
        int n18 = n3;
        int n19 = n4;
        if (n18 < 0) {
            n18 = 0;
        }
        if (n19 < 0) {
            n19 = 0;
        }

        GameCanvas.graphics.setClip(n12, n13, n16, n17);
        GameCanvas.graphics.clipRect(n12, n13, n16, n17);
        try {
            // Setting both flip bits gives TRANS_ROT180, a 180 degree rotation.
            GameCanvas.graphics.drawRegion(sprite.image, n5, n6, n18, n19, transform, n10, n11,
                    Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
        }
    }

    public static void drawImageClipped(final Sprite sprite, final int n, final int n2) {
        if (sprite == null) {
            return;
        }
        if (sprite.image == null) {
            return;
        }
        final int n3 = n + GameCanvas.offsetX;
        final int n4 = n2 + GameCanvas.offsetY;
        int n5 = n3;
        int n6 = n4;
        int n7 = sprite.width;
        int n8 = sprite.height;
        if (n5 < GameCanvas.clipLeft) {
            n7 -= abs(n5 - GameCanvas.clipLeft);
            n5 = GameCanvas.clipLeft;
        }
        if (n6 < GameCanvas.clipTop) {
            n8 -= abs(n6 - GameCanvas.clipTop);
            n6 = GameCanvas.clipTop;
        }
        if (n5 + n7 >= GameCanvas.clipRight) {
            n7 = GameCanvas.clipRight - n5;
        }
        if (n7 < 0) {
            n7 = 0;
        }
        if (n6 + n8 >= GameCanvas.clipBottom) {
            n8 = GameCanvas.clipBottom - n6;
        }
        if (n8 < 0) {
            n8 = 0;
        }

        GameCanvas.graphics.setClip(n5, n6, n7, n8);
        GameCanvas.graphics.clipRect(n5, n6, n7, n8);
        GameCanvas.graphics.drawImage(sprite.image, n3, n4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Always returns null so callers can write x = releaseImage(x).
     */
    public static Sprite releaseImage(final Sprite sprite) {
        if (sprite == null) {
            return sprite;
        }
        if (sprite.image != null) {
            GameCanvas.memoryUsed -= sprite.width * sprite.height * 2;
            sprite.image = null;
        }
        return null;
    }

    // Mode 1 snaps to the target, mode 2 scrolls at a fixed speed, others ease halfway
    public static void updateCamera(final int n, final int n2, final int n3) {
        // World values are scaled by scale/256, so 256 is 1:1. For example, 400 at scale 128
        // becomes 200.
        final int n4 = n * GameCanvas.scale >> 8;
        final int n5 = n2 * GameCanvas.scale >> 8;
        // Centres the target in the view: for a target at 300 with viewWidth 176, the camera goes
        // to 212.
        final int n6 = n4 - (GameCanvas.viewWidth >> 1);
        switch (n3) {
            case 1: {
                GameCanvas.cameraX = n6;
                break;
            }
            case 2: {
                // Within 8 pixels of the target the camera does not move, and outside that range
                // it moves by scrollSpeed per call.
                if (abs(n6 - GameCanvas.cameraX) > 8) {
                    if (n6 > GameCanvas.cameraX) {
                        GameCanvas.cameraX += GameCanvas.scrollSpeed;
                    } else {
                        GameCanvas.cameraX -= GameCanvas.scrollSpeed;
                    }
                    break;
                }
                break;
            }
            default: {
                // Parsed as (cameraX + n6) >> 1, which moves halfway each call: from 0 toward 100
                // it gives 50, then 75, then 87.
                GameCanvas.cameraX = GameCanvas.cameraX + n6 >> 1;
                break;
            }
        }
        // The upper bound is applied before the lower one, so on a map narrower than the view the
        // camera ends at scrollMinX.
        if (GameCanvas.cameraX > GameCanvas.mapWidth - GameCanvas.viewWidth) {
            GameCanvas.cameraX = GameCanvas.mapWidth - GameCanvas.viewWidth;
        }
        if (GameCanvas.cameraX < GameCanvas.scrollMinX) {
            GameCanvas.cameraX = GameCanvas.scrollMinX;
        }

        final int n7 = n5 - (GameCanvas.viewHeight >> 1);
        switch (n3) {
            case 1: {
                GameCanvas.cameraY = n7;
                break;
            }
            case 2: {

                if (abs(n7 - GameCanvas.cameraY) > 8) {
                    if (n7 > GameCanvas.cameraY) {
                        GameCanvas.cameraY += GameCanvas.scrollSpeed;
                    } else {
                        GameCanvas.cameraY -= GameCanvas.scrollSpeed;
                    }
                    break;
                }
                break;
            }
            default: {
                GameCanvas.cameraY = GameCanvas.cameraY + n7 >> 1;
                break;
            }
        }

        if (GameCanvas.cameraY > GameCanvas.mapHeight - GameCanvas.viewHeight) {
            GameCanvas.cameraY = GameCanvas.mapHeight - GameCanvas.viewHeight;
        }
        if (GameCanvas.cameraY < GameCanvas.scrollMinY) {
            GameCanvas.cameraY = GameCanvas.scrollMinY;
        }
    }

    public static void drawWorldLine(final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = GameCanvas.focusX + (n3 * GameCanvas.scale >> 8) - GameCanvas.cameraX;
        final int n7 = GameCanvas.focusY + (n4 * GameCanvas.scale >> 8) - GameCanvas.cameraY;
        // screenX and screenY are left holding the start point of the line.
        GameCanvas.screenX = GameCanvas.focusX + (n * GameCanvas.scale >> 8) - GameCanvas.cameraX;
        GameCanvas.screenY = GameCanvas.focusY + (n2 * GameCanvas.scale >> 8) - GameCanvas.cameraY;
        drawLine(GameCanvas.screenX, GameCanvas.screenY, n6, n7, n5);
    }

    private static void drawLine(final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = n + GameCanvas.offsetX;
        final int n7 = n2 + GameCanvas.offsetY;
        final int n8 = n3 + GameCanvas.offsetX;
        final int n9 = n4 + GameCanvas.offsetY;
        // Lines are clipped only to the whole clip region, not to their own bounds.
        GameCanvas.graphics.setClip(GameCanvas.clipLeft, GameCanvas.clipTop, GameCanvas.clipRight - GameCanvas.clipLeft,
                GameCanvas.clipBottom - GameCanvas.clipTop);
        GameCanvas.graphics.clipRect(GameCanvas.clipLeft, GameCanvas.clipTop, GameCanvas.clipRight - GameCanvas.clipLeft,
                GameCanvas.clipBottom - GameCanvas.clipTop);
        GameCanvas.graphics.setColor(n5);
        GameCanvas.graphics.drawLine(n6, n7, n8, n9);
    }

    public static void fillWorldRect(final int n, final int n2, final int n3, final int n4, final int n5) {
        GameCanvas.screenX = GameCanvas.focusX + (n * GameCanvas.scale >> 8) - GameCanvas.cameraX;
        GameCanvas.screenY = GameCanvas.focusY + (n2 * GameCanvas.scale >> 8) - GameCanvas.cameraY;
        fillScreenRect(GameCanvas.screenX, GameCanvas.screenY, n3, n4, n5);
    }

    public static void fillScreenRect(final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = n + GameCanvas.offsetX;
        final int n7 = n2 + GameCanvas.offsetY;
        int n8 = n6;
        int n9 = n7;
        int n10 = n3;
        int n11 = n4;
        if (n8 < GameCanvas.clipLeft) {
            n10 -= abs(n8 - GameCanvas.clipLeft);
            n8 = GameCanvas.clipLeft;
        }
        if (n9 < GameCanvas.clipTop) {
            n11 -= abs(n9 - GameCanvas.clipTop);
            n9 = GameCanvas.clipTop;
        }

        if (n8 + n10 >= GameCanvas.clipRight) {
            n10 = GameCanvas.clipRight - n8;
        }
        if (n10 < 0) {
            n10 = 0;
        }

        if (n9 + n11 >= GameCanvas.clipBottom) {
            n11 = GameCanvas.clipBottom - n9;
        }
        if (n11 < 0) {
            n11 = 0;
        }

        GameCanvas.graphics.setClip(n8, n9, n10, n11);
        GameCanvas.graphics.setColor(n5);
        // The fill uses the original rectangle and relies on the clip set above to trim it.
        GameCanvas.graphics.fillRect(n6, n7, n3, n4);
    }

    public static void flush() {
        if (GameCanvas.instance != null) {
            GameCanvas.instance.repaint();
        }
        GameCanvas.instance.serviceRepaints();
        Thread.yield();
    }

    private static void saveClip() {
        savedClipX = GameCanvas.graphics.getClipX();
        savedClipY = GameCanvas.graphics.getClipY();
        savedClipW = GameCanvas.graphics.getClipWidth();
        savedClipH = GameCanvas.graphics.getClipHeight();
    }

    private static void restoreClip() {
        GameCanvas.graphics.setClip(savedClipX, savedClipY, savedClipW,
                savedClipH);
    }

    // After the cheat sequence, digits build a number that '#' submits
    private static void handleCheatKey(final int n) {
        // The sequence check comes first, so while the cheat is active, pressing the key that
        // starts the sequence advances the sequence instead of adding a digit.
        if (GameCanvas.expectedKey == n) {
            ++GameCanvas.cheatIndex;
            if (GameCanvas.cheatIndex >= GameCanvas.cheatCode.length) {
                GameCanvas.cheatActive = true;
                GameCanvas.cheatIndex = 0;
            }
        } else if (GameCanvas.cheatActive) {
            // Digits build at most two places: the number only grows while it is below 10, so the
            // largest value is 99. A leading 0 leaves it at 0.
            if (n >= Canvas.KEY_NUM0 && n <= Canvas.KEY_NUM9) {
                if (GameCanvas.cheatNumber == 0) {
                    GameCanvas.cheatNumber = n - Canvas.KEY_NUM0;
                } else if (GameCanvas.cheatNumber < 10) {
                    GameCanvas.cheatNumber = GameCanvas.cheatNumber * 10 + (n - Canvas.KEY_NUM0);
                }
            }
            if (n == Canvas.KEY_POUND) {
                GameCanvas.cheatActive = false;
                if (GameCanvas.cheatNumber == 0) {
                    GameController.applyDefaultCheat();
                } else {
                    GameController.applyCheat(GameCanvas.cheatNumber);
                }
                GameCanvas.cheatNumber = 0;
            }
        } else {
            // A wrong key restarts the sequence, and that key is not checked again as a possible
            // first key.
            GameCanvas.cheatIndex = 0;
        }
        // Recomputed after every key so the next comparison uses the key at the current sequence
        // position.
        GameCanvas.expectedKey = GameCanvas.cheatCode[GameCanvas.cheatIndex];
    }

    public final void keyPressed(int n) {
        // Positive codes outside KEY_POUND..KEY_NUM9 are negated, so only '#', '*' and the digit
        // keys keep their positive MIDP codes and every other key shares the negative cases below.
        // This runs before handleCheatKey, so the cheat logic sees the same codes as the switch.
        if (n > 0 && (n < Canvas.KEY_POUND || n > Canvas.KEY_NUM9)) {
            n = -n;
        }
        handleCheatKey(n);
        switch (n) {
            case -1: {
                GameCanvas.keyState |= 0x1;
                break;
            }
            case -2: {
                GameCanvas.keyState |= 0x4;
                break;
            }
            case -5: {
                GameCanvas.keyState |= 0x8;
                break;
            }
            case -6: {
                GameCanvas.keyState |= 0x2;
                break;
            }
            case -20: {
                GameCanvas.keyState |= 0x10;
                break;
            }
            case -22: {
                GameCanvas.keyState |= 0x40;
                break;
            }
            case -21: {
                GameCanvas.keyState |= 0x20;
                break;
            }
            case Canvas.KEY_NUM1: {
                GameCanvas.keyState |= 4096;
                break;
            }
            case Canvas.KEY_NUM3: {
                GameCanvas.keyState |= 16384;
                break;
            }
            case Canvas.KEY_NUM4: {
                GameCanvas.keyState |= 32768;
                break;
            }
            case Canvas.KEY_NUM6: {
                GameCanvas.keyState |= 131072;
                break;
            }
            case Canvas.KEY_NUM7: {
                GameCanvas.keyState |= 262144;
                break;
            }
            case Canvas.KEY_NUM5: {
                GameCanvas.keyState |= 65536;
                break;
            }
            case Canvas.KEY_NUM2: {
                GameCanvas.keyState |= 8192;
                break;
            }
            case Canvas.KEY_STAR: {
                GameCanvas.keyState |= 4194304;
                break;
            }
            case Canvas.KEY_NUM0: {
                GameCanvas.keyState |= 2097152;
                break;
            }
            case Canvas.KEY_POUND: {
                GameCanvas.keyState |= 8388608;
                break;
            }
            case Canvas.KEY_NUM9: {
                GameCanvas.keyState |= 1048576;
                break;
            }
            case Canvas.KEY_NUM8: {
                GameCanvas.keyState |= 524288;
                break;
            }
            case -9999: {
                GameCanvas.keyState |= 256;
                GameCanvas.keyState |= 32;
                break;
            }
            default:
                break;
        }

    }

    public final void keyReleased(int n) {
        if (n > 0 && (n < Canvas.KEY_POUND || n > Canvas.KEY_NUM9)) {
            n = -n;
        }
        switch (n) {
            case -1: {
                GameCanvas.keyState &= ~0x1;
                break;
            }
            case -2: {
                GameCanvas.keyState &= ~0x4;
                break;
            }
            case -5: {
                GameCanvas.keyState &= ~0x8;
                break;
            }
            case -6: {
                GameCanvas.keyState &= ~0x2;
                break;
            }
            case -20: {
                GameCanvas.keyState &= ~0x10;
                break;
            }
            case -22: {
                GameCanvas.keyState &= ~0x40;
                break;
            }
            case -21: {
                GameCanvas.keyState &= ~0x20;
                break;
            }
            case Canvas.KEY_NUM1: {
                GameCanvas.keyState &= ~4096;
                break;
            }
            case Canvas.KEY_NUM3: {
                GameCanvas.keyState &= ~16384;
                break;
            }
            case Canvas.KEY_NUM4: {
                GameCanvas.keyState &= ~32768;
                break;
            }
            case Canvas.KEY_NUM6: {
                GameCanvas.keyState &= ~131072;
                break;
            }
            case Canvas.KEY_NUM7: {
                GameCanvas.keyState &= ~262144;
                break;
            }
            case Canvas.KEY_NUM5: {
                GameCanvas.keyState &= ~65536;
                break;
            }
            case Canvas.KEY_NUM2: {
                GameCanvas.keyState &= ~8192;
                break;
            }
            case Canvas.KEY_STAR: {
                GameCanvas.keyState &= ~4194304;
                break;
            }
            case Canvas.KEY_NUM0: {
                GameCanvas.keyState &= ~2097152;
                break;
            }
            case Canvas.KEY_POUND: {
                GameCanvas.keyState &= ~8388608;
                break;
            }
            case Canvas.KEY_NUM9: {
                GameCanvas.keyState &= ~1048576;
                break;
            }
            case Canvas.KEY_NUM8: {
                GameCanvas.keyState &= ~524288;
                break;
            }
            case -9999: {
                GameCanvas.keyState &= ~256;
                GameCanvas.keyState &= ~32;
                break;
            }
            default:
                break;
        }
    }

    private static void updateKeys() {
        // Called once per frame, so prevKeys and curKeys are one frame apart.
        GameCanvas.prevKeys = GameCanvas.curKeys;
        GameCanvas.curKeys = GameCanvas.keyState;
        // Bits set this frame that were clear last frame, so a held key appears in pressedKeys
        // only once.
        GameCanvas.pressedKeys = (GameCanvas.curKeys & ~GameCanvas.prevKeys);
    }

    public static void resetKeys() {
        GameCanvas.curKeys = (GameCanvas.prevKeys = (GameCanvas.pressedKeys = (GameCanvas.keyState = 0)));
    }

    /**
     * Reads until b is full or the stream ends, in chunks of at most bufferSize bytes, then closes
     * the stream. Returns the number of bytes copied: 0 for an empty b, and the count so far if a
     * read fails.
     */
    public static int readFully(final InputStream inputStream, final byte[] b) {
        int n = 0;
        int n3 = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            final byte[] b2 = new byte[GameCanvas.bufferSize];
            while ((n = dataInputStream.read(b2, 0, (b.length - n3 > GameCanvas.bufferSize) ? GameCanvas.bufferSize
                    : (b.length - n3))) != -1) {
                System.arraycopy(b2, 0, b, n3, n);
                n3 += n;
                if (n3 >= b.length) {
                    break;
                }
            }
            dataInputStream.close();
        } catch (Exception ex2) {
        }
        return n3;
    }

    public static int readResource(final String s, final byte[] array) {
        try {
            return readFully(GameController.openResource(s), array);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static AudioClip loadAudio(final String s) {
        if (s == null) {
            return null;
        }
        final AudioClip audioClip = new AudioClip();
        // s must contain a '.', otherwise substring throws.
        s.substring(s.indexOf("."), s.length());
        audioClip.source = s;
        return audioClip;
    }

    public static boolean playAudio(final AudioClip currentAudio, final int n) {
        if (!GameCanvas.audioEnabled) {
            return false;
        }
        if (currentAudio == null) {
            return false;
        }
        // Only one clip is tracked, and the previous one is stopped before the new one starts.
        if (GameCanvas.currentAudio != null) {
            GameCanvas.currentAudio.stop();
        }
        GameCanvas.currentAudio = currentAudio;
        return currentAudio.play(n);
    }

    public static boolean stopAudio(final AudioClip audioClip) {
        if (audioClip == null) {
            return false;
        }
        audioClip.stop();
        return true;
    }

    public static AudioClip releaseAudio(final AudioClip audioClip) {
        if (audioClip == null) {
            return null;
        }
        audioClip.release();
        return null;
    }

    /**
     * The path is ignored, and every call returns a new default style.
     */
    public static TextStyle createTextStyle(final String pszFontPath) {
        return createDefaultStyle();
    }

    private static TextStyle createDefaultStyle() {
        final TextStyle textStyle = new TextStyle();
        final Font font = GameCanvas.graphics.getFont();
        font.getHeight();
        font.charWidth('M');
        return textStyle;
    }

    /**
     * Draws the contents of textBuffer, not an argument. The alignment comes from the static
     * TextStyle.style, and the colour is black for darkTextStyle and white otherwise. Returns the
     * width of the text in pixels.
     */
    public static int drawText(final TextStyle activeStyle, final int x, final int y) {
        if (GameCanvas.font == null) {
            GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        GameCanvas.graphics.setFont(GameCanvas.font);

        int anchor = Graphics.TOP | Graphics.LEFT;

        switch (TextStyle.style) {
            case 0: {
                anchor = Graphics.TOP | Graphics.LEFT;
                break;
            }
            case 1: {
                anchor = Graphics.TOP | Graphics.HCENTER;
                break;
            }
            case 2: {
                anchor = Graphics.TOP | Graphics.RIGHT;
                break;
            }
            default:
                break;
        }

        final int color = GameCanvas.graphics.getColor();
        final String value = new String(GameCanvas.textBuffer);
        saveClip();
        // The clip is widened so text is not cut by the sprite clip. Both the clip and the colour
        // are restored afterwards.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        final int style = (activeStyle == GameController.darkTextStyle) ? 0 : 16777215;
        GameCanvas.graphics.setColor(style);
        GameCanvas.graphics.drawString(value, x, y, anchor);
        restoreClip();
        GameCanvas.graphics.setColor(color);
        return GameCanvas.graphics.getFont().stringWidth(value);

    }

    /**
     * Always returns null, like releaseImage, so callers can clear their reference in one step.
     */
    public static TextStyle releaseTextStyle(TextStyle textStyle) {
        if (textStyle == null) {
            return null;
        }
        textStyle.sprite = releaseImage(textStyle.sprite);
        System.gc();
        return null;
    }

}
