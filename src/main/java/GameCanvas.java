/*
 * Runs a full-screen MIDP canvas whose own thread drives a fixed-rate frame loop, handing each
 * frame's logic and drawing to GameController, and offers static helpers for drawing, camera,
 * input, saving, audio and text. The run loop calls GameController.initState (unless state is 7),
 * repaints until frameDone is set, then calls finishState, repeating until exitRequested. paint
 * stores the Graphics in the static graphics field, and every draw helper draws through that
 * field. Key callbacks fold presses into the keyState bitmask, which updateKeys samples once per
 * frame. World-space helpers convert coordinates through scale, focus and camera, then clip to the
 * clipLeft..clipBottom rectangle.
 */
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

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Created when the class loads, and its constructor also constructs a GameController, so
     * touching any static member of this class sets both up.
     */
    public static GameCanvas instance = new GameCanvas();
    /**
     * Set once by startThread and never cleared, so the frame loop can be started only once per
     * instance.
     */
    private volatile Thread thread = null;

    /**
     * Checked only between states, so the loop ends after the current state's inner loop finishes;
     * MILEENTRY.exitApp is then called.
     */
    public static boolean exitRequested = false;

    /**
     * Cleared before each state starts; the inner frame loop spins until other code sets it to
     * true.
     */
    public static boolean frameDone = false;

    /**
     * Frames are at least 1000 / fps ms apart by integer division: 16 gives 62, so a frame is
     * drawn only once more than 62 ms have passed. A value of zero would throw ArithmeticException
     * in the loop.
     */
    public static int fps = 16;

    /**
     * drawText draws whatever this buffer holds, so callers fill it before each call.
     */
    public static StringBuffer textBuffer = new StringBuffer(32);

    public static int frameCount = 0;

    public static Graphics graphics;

    /**
     * Estimated image memory at 2 bytes per pixel, added by loadImage and subtracted by
     * releaseImage.
     */
    public static int memoryUsed = 0;

    /**
     * Screen-space clip rectangle that every draw helper clamps to; right and bottom are exclusive
     * and default to the 176x204 screen.
     */
    public static int clipLeft = 0;
    public static int clipTop = 0;
    public static int clipRight = 176;
    public static int clipBottom = 204;

    /**
     * Added to every screen coordinate before clipping, so the whole scene can be shifted without
     * moving the clip rectangle.
     */
    public static int offsetX = 0;
    public static int offsetY = 0;

    /**
     * Lower bounds for the camera, applied after the upper bounds in updateCamera; setupView
     * resets both to 0.
     */
    public static int scrollMinX = 0;
    public static int scrollMinY = 0;

    /**
     * Map size already multiplied by scale and shifted right by 8, so it is in screen pixels like
     * the camera.
     */
    public static int mapWidth = 0;
    public static int mapHeight = 0;

    /**
     * Fixed-point factor with 8 fraction bits: 256 maps world to screen 1:1, 128 halves. At its
     * default of 0 every world coordinate collapses to 0 until setupView runs.
     */
    public static int scale = 0;

    /**
     * Screen position added to every world-to-screen conversion, placing the camera origin on
     * screen.
     */
    public static int focusX = 0;
    public static int focusY = 0;

    public static int viewWidth = 176;
    public static int viewHeight = 204;

    /**
     * Scaled world position subtracted from every converted coordinate; updateCamera sets and
     * clamps it.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;

    /**
     * Pixels moved per updateCamera call in mode 2.
     */
    public static int scrollSpeed = 0;

    /**
     * Left holding the last converted start point by the world-space draw helpers, so callers can
     * read where something landed.
     */
    public static int screenX = 0;
    public static int screenY = 0;

    /**
     * Record read by loadRecordStore and written by saveRecordStore; -1 makes a save delete the
     * whole store first and write record 1.
     */
    public static int recordId = 1;

    /**
     * State of nextRandom. Its fixed start value gives the same sequence on every run unless it is
     * reseeded.
     */
    public static int randomSeed = 564356;

    /**
     * Single slot used by saveClip and restoreClip; a second save before a restore overwrites it.
     */
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;

    /**
     * keyState is the live bitmask changed by key callbacks; curKeys, prevKeys and pressedKeys are
     * snapshots that updateKeys takes once per frame.
     */
    public static int keyState;
    public static int prevKeys;
    public static int curKeys;
    public static int pressedKeys;

    // Key sequence that unlocks the cheat input
    private static int[] cheatCode = {Canvas.KEY_NUM9, Canvas.KEY_NUM5, Canvas.KEY_NUM2,
            Canvas.KEY_NUM7};
    /**
     * Next key of cheatCode that advances the sequence; handleCheatKey recomputes it from
     * cheatIndex after every press.
     */
    private static int expectedKey = cheatCode[0];
    private static int cheatIndex;
    private static boolean cheatActive;
    /**
     * Number being typed after the sequence; stays at most two digits.
     */
    private static int cheatNumber;

    /**
     * Chunk size that readFully reads per call.
     */
    private static int bufferSize = 512;

    public static boolean audioEnabled = true;

    /**
     * Last clip passed to playAudio, which stops it before starting another.
     */
    public static AudioClip currentAudio = null;

    /**
     * Created by drawText on first use.
     */
    public static Font font;

    /**
     * The GameController is built for its side effects; the reference is not kept.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        new GameController();
    }

    /**
     * A second call returns at once, so only one frame thread is started.
     */
    public final void startThread() {
        if (this.thread != null) {
            return;
        }

        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Opens an existing store without creating one, reads record recordId and lets
     * GameController.loadState parse it. A missing store, a missing record or a parse error is
     * swallowed and leaves the game state as loadState left it, so the method returns true in
     * every case.
     */
    public static boolean loadRecordStore(final String recordStoreName) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            recordStore.getNumRecords();
            recordStore.getSizeAvailable();
            // Throws if the record does not exist; the outer catch then skips the load and the
            // store is still closed below.
            final byte[] record = recordStore.getRecord(GameCanvas.recordId);
            if (record != null) {
                try {
                    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
                    GameController.loadState(dataInputStream);
                    dataInputStream.close();
                } catch (IOException ex) {
                }
            }
        } catch (Exception ex) {
        }
        // Runs after both success and failure, as long as the open call succeeded.
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
        return true;
    }

    /**
     * Serialises the game through GameController.saveState into memory first, then writes the
     * bytes to the store, creating it if needed. Every failure is swallowed and the method returns
     * true in every case.
     */
    public static boolean saveRecordStore(final String recordStoreName) {
        RecordStore recordStore = null;
        // With recordId -1 the old store is deleted, so the write below starts from an empty
        // store.
        if (GameCanvas.recordId == -1) {
            try {
                RecordStore.deleteRecordStore(recordStoreName);
            } catch (RecordStoreException ex) {
            }
        }
        try {
            byte[] byteArray = null;
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                GameController.saveState(dataOutputStream);
                byteArray = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
            } catch (IOException ex) {
                // Turns a serialise failure into the exception the outer catch swallows, so
                // nothing is written.
                throw new RecordStoreException();
            }
            // A store that cannot be opened drops the save, as a failed serialise does.
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            // Local copy shadows the field; -1 becomes 1 so a store that was just deleted gets a
            // normal record id.
            int recordId = GameCanvas.recordId;
            if (GameCanvas.recordId == -1) {
                recordId = 1;
            }
            try {
                // setRecord replaces an existing record; in a new or emptied store it throws, and
                // addRecord then appends, which in a fresh store receives id 1.
                recordStore.setRecord(recordId, byteArray, 0, byteArray.length);
            } catch (RecordStoreException ex) {
                // A failed add, such as a full store, still closes the store below.
                try {
                    recordStore.addRecord(byteArray, 0, byteArray.length);
                } catch (RecordStoreException ignored) {
                }
            }
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        } catch (RecordStoreException ex) {
        }
        return true;
    }

    /**
     * Clears all key state after notifying, so a key held while the canvas was hidden does not
     * stay set in keyState.
     */
    public final void hideNotify() {
        GameController.onVisibilityChange(1);
        resetKeys();
    }

    public final void showNotify() {
        GameController.onVisibilityChange(2);
    }

    /**
     * Forces the 176x204 size that matches the default clip and view values before any frame is
     * drawn.
     */
    public final void run() {
        long lastFrameTime = 0L;
        this.setFullScreenMode(true);
        this.sizeChanged(176, 204);

        while (!GameCanvas.exitRequested) {
            // State 7 skips initState, so that state keeps its current setup.
            if (GameController.state != 7) {
                GameController.initState();
            }
            GameCanvas.frameDone = false;

            // When the frame interval has not yet passed, this loop spins without sleeping until
            // it has.
            while (!GameCanvas.frameDone) {
                final long now = System.currentTimeMillis();
                if (now - lastFrameTime > 1000 / GameCanvas.fps) {
                    // Sampled before repaint, so the frame's render sees this frame's pressedKeys.
                    updateKeys();
                    lastFrameTime = now;

                    this.repaint();
                    // Blocks until paint has run, so GameController.render finishes before the 20
                    // ms sleep.
                    this.serviceRepaints();

                    try {
                        Thread.sleep(20L);
                    } catch (Exception ex) {
                    }

                    Thread.yield();

                    GameCanvas.frameCount++;
                }
            }
            // Called once the state signals its end through frameDone.
            GameController.finishState();
        }
        MILEENTRY.exitApp();
    }

    public final void paint(final Graphics graphics) {
        // Stored so the static draw helpers can draw outside this method's parameter; they use
        // whatever Graphics the last paint supplied.
        GameCanvas.graphics = graphics;
        GameController.render();
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int abs(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    // Linear congruential generator
    public static int nextRandom() {
        // Multiplication wraps modulo 2^32. Java division and remainder keep the sign, so a
        // negative seed yields a result in -32767..0 and the full range is -32767..32767.
        GameCanvas.randomSeed = GameCanvas.randomSeed * 1103515245 + 12345;
        return GameCanvas.randomSeed / 65536 % 32768;
    }

    /**
     * Appends ".png" to the name and returns null if the image cannot be created. A 32x32 image
     * adds 32 * 32 * 2 = 2048 to memoryUsed.
     */
    public static Sprite loadImage(final String name) {
        final Sprite sprite = new Sprite();
        try {
            sprite.image = Image.createImage(name + ".png");
            sprite.width = sprite.image.getWidth();
            sprite.height = sprite.image.getHeight();
            GameCanvas.memoryUsed += sprite.width * sprite.height * 2;
            return sprite;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Map size is stored scaled: a 1024-wide map at scale 128 becomes 1024 * 128 >> 8 = 512. The
     * camera position is left unchanged.
     */
    public static void setupView(final int mapWidth, final int mapHeight, final int viewWidth,
            final int viewHeight, final int focusX, final int focusY, final int scrollSpeed, final int scale) {
        GameCanvas.scale = scale;
        GameCanvas.scrollMinX = 0;
        GameCanvas.scrollMinY = 0;
        GameCanvas.mapWidth = mapWidth * GameCanvas.scale >> 8;
        GameCanvas.mapHeight = mapHeight * GameCanvas.scale >> 8;
        GameCanvas.viewWidth = viewWidth;
        GameCanvas.viewHeight = viewHeight;
        GameCanvas.focusX = focusX;
        GameCanvas.focusY = focusY;
        GameCanvas.scrollSpeed = scrollSpeed;
    }

    public static void drawSpriteWorld(final Sprite sprite, final int x, final int y, final int width,
            final int height, final int srcX, final int srcY, final int flip) {
        // With scale 256, focusX 0 and cameraX 100, world x 150 lands at screen x 50.
        GameCanvas.screenX = GameCanvas.focusX + (x * GameCanvas.scale >> 8) - GameCanvas.cameraX;
        GameCanvas.screenY = GameCanvas.focusY + (y * GameCanvas.scale >> 8) - GameCanvas.cameraY;
        drawSpriteRegion(sprite, GameCanvas.screenX, GameCanvas.screenY, width, height, srcX, srcY, flip);
    }

    /**
     * Culls the sprite if it lies wholly outside the clip rectangle, narrows the Graphics clip to
     * the visible part, then draws the region at its unclipped position so the clip cuts off the
     * hidden edges.
     */
    public static void drawSpriteRegion(final Sprite sprite, final int x, final int y, final int width,
            final int height, final int srcX, final int srcY, final int flip) {
        int transform = 0;
        final int drawX = x + GameCanvas.offsetX;
        final int drawY = y + GameCanvas.offsetY;
        if (sprite == null) {
            return;
        }
        if (sprite.image == null) {
            return;
        }
        // Bit 0 mirrors horizontally, bit 1 vertically
        if ((flip & 0x1) == 0x1) {
            transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
        }
        if ((flip & 0x2) == 0x2) {
            // With only bit 1 set this is a vertical flip; with both bits the two transforms are
            // combined.
            transform |= javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
        }
        boolean outside = false;
        // The left and top tests use < so a sprite ending exactly on clipLeft is not culled, but
        // its clip width works out to 0 and nothing is drawn.
        if (drawX + width < GameCanvas.clipLeft) {
            outside = true;
        }
        if (drawX >= GameCanvas.clipRight) {
            outside = true;
        }
        if (drawY + height < GameCanvas.clipTop) {
            outside = true;
        }
        if (drawY >= GameCanvas.clipBottom) {
            outside = true;
        }
        if (outside) {
            return;
        }

        int clipX = drawX;
        int clipY = drawY;
        int clipWidth = width;
        int clipHeight = height;

        // A sprite at drawX -10 with width 30 and clipLeft 0 keeps 30 - 10 = 20 visible columns
        // from x 0.
        if (clipX < GameCanvas.clipLeft) {
            clipWidth -= abs(clipX - GameCanvas.clipLeft);
            clipX = GameCanvas.clipLeft;
        }
        if (clipY < GameCanvas.clipTop) {
            clipHeight -= abs(clipY - GameCanvas.clipTop);
            clipY = GameCanvas.clipTop;
        }

        // Clamps the far edge to clipRight; a sprite starting past it is culled above, and the
        // clamp below keeps any remaining negative width at 0.
        if (clipX + clipWidth >= GameCanvas.clipRight) {
            clipWidth = GameCanvas.clipRight - clipX;
        }
        if (clipWidth < 0) {
            clipWidth = 0;
        }

        if (clipY + clipHeight >= GameCanvas.clipBottom) {
            clipHeight = GameCanvas.clipBottom - clipY;
        }
        if (clipHeight < 0) {
            clipHeight = 0;
        }
        int regionWidth = width;
        int regionHeight = height;
        // Keeps the source size passed to drawRegion from going below zero.
        if (regionWidth < 0) {
            regionWidth = 0;
        }
        if (regionHeight < 0) {
            regionHeight = 0;
        }

        // clipRect intersects with the clip just set, so the resulting clip is this same
        // rectangle.
        GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        GameCanvas.graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        // Exceptions from drawRegion, such as a source region outside the image, skip the draw and
        // are swallowed.
        try {
            // Setting both flip bits gives TRANS_ROT180, a 180 degree rotation.
            GameCanvas.graphics.drawRegion(sprite.image, srcX, srcY, regionWidth, regionHeight, transform,
                    drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the whole image at its unclipped position, clipped the same way as drawSpriteRegion
     * but with no culling step; a fully outside image gets a zero-size clip and draws nothing
     * visible.
     */
    public static void drawImageClipped(final Sprite sprite, final int x, final int y) {
        if (sprite == null) {
            return;
        }
        if (sprite.image == null) {
            return;
        }
        final int drawX = x + GameCanvas.offsetX;
        final int drawY = y + GameCanvas.offsetY;
        int clipX = drawX;
        int clipY = drawY;
        int clipWidth = sprite.width;
        int clipHeight = sprite.height;
        if (clipX < GameCanvas.clipLeft) {
            clipWidth -= abs(clipX - GameCanvas.clipLeft);
            clipX = GameCanvas.clipLeft;
        }
        if (clipY < GameCanvas.clipTop) {
            clipHeight -= abs(clipY - GameCanvas.clipTop);
            clipY = GameCanvas.clipTop;
        }
        if (clipX + clipWidth >= GameCanvas.clipRight) {
            clipWidth = GameCanvas.clipRight - clipX;
        }
        if (clipWidth < 0) {
            clipWidth = 0;
        }
        if (clipY + clipHeight >= GameCanvas.clipBottom) {
            clipHeight = GameCanvas.clipBottom - clipY;
        }
        if (clipHeight < 0) {
            clipHeight = 0;
        }

        GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        GameCanvas.graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        GameCanvas.graphics.drawImage(sprite.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns null so callers can write sprite = releaseImage(sprite). memoryUsed drops only while
     * the image is still set, so releasing the same sprite twice subtracts once.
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
    public static void updateCamera(final int targetX, final int targetY, final int mode) {
        // The target is scaled, then offset by half the view so it sits centred: target 300 at
        // scale 256 with viewWidth 176 gives 300 - 88 = 212.
        final int scaledX = targetX * GameCanvas.scale >> 8;
        final int scaledY = targetY * GameCanvas.scale >> 8;
        final int cameraTargetX = scaledX - (GameCanvas.viewWidth >> 1);
        switch (mode) {
            case 1: {
                GameCanvas.cameraX = cameraTargetX;
                break;
            }
            case 2: {
                // Within 8 pixels of the target the camera stays put; otherwise it steps
                // scrollSpeed pixels toward it.
                if (abs(cameraTargetX - GameCanvas.cameraX) > 8) {
                    if (cameraTargetX > GameCanvas.cameraX) {
                        GameCanvas.cameraX += GameCanvas.scrollSpeed;
                    } else {
                        GameCanvas.cameraX -= GameCanvas.scrollSpeed;
                    }
                    break;
                }
                break;
            }
            default: {
                // Parsed as (cameraX + cameraTargetX) >> 1, which moves halfway each call: from 0
                // toward 100 it gives 50, then 75, then 87.
                GameCanvas.cameraX = GameCanvas.cameraX + cameraTargetX >> 1;
                break;
            }
        }
        // The upper bound is applied first and scrollMinX last, so when the map is narrower than
        // the view the camera ends at scrollMinX: mapWidth 100 and viewWidth 176 give -76, which
        // is then raised to 0.
        if (GameCanvas.cameraX > GameCanvas.mapWidth - GameCanvas.viewWidth) {
            GameCanvas.cameraX = GameCanvas.mapWidth - GameCanvas.viewWidth;
        }
        if (GameCanvas.cameraX < GameCanvas.scrollMinX) {
            GameCanvas.cameraX = GameCanvas.scrollMinX;
        }

        // Same three modes and bounds as the X axis, using viewHeight, mapHeight and scrollMinY.
        final int cameraTargetY = scaledY - (GameCanvas.viewHeight >> 1);
        switch (mode) {
            case 1: {
                GameCanvas.cameraY = cameraTargetY;
                break;
            }
            case 2: {

                if (abs(cameraTargetY - GameCanvas.cameraY) > 8) {
                    if (cameraTargetY > GameCanvas.cameraY) {
                        GameCanvas.cameraY += GameCanvas.scrollSpeed;
                    } else {
                        GameCanvas.cameraY -= GameCanvas.scrollSpeed;
                    }
                    break;
                }
                break;
            }
            default: {
                GameCanvas.cameraY = GameCanvas.cameraY + cameraTargetY >> 1;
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

    /**
     * Converts both ends the way drawSpriteWorld does; only the start point is left in screenX and
     * screenY.
     */
    public static void drawWorldLine(final int x1, final int y1, final int x2, final int y2, final int color) {
        final int endX = GameCanvas.focusX + (x2 * GameCanvas.scale >> 8) - GameCanvas.cameraX;
        final int endY = GameCanvas.focusY + (y2 * GameCanvas.scale >> 8) - GameCanvas.cameraY;
        GameCanvas.screenX = GameCanvas.focusX + (x1 * GameCanvas.scale >> 8) - GameCanvas.cameraX;
        GameCanvas.screenY = GameCanvas.focusY + (y1 * GameCanvas.scale >> 8) - GameCanvas.cameraY;
        drawLine(GameCanvas.screenX, GameCanvas.screenY, endX, endY, color);
    }

    private static void drawLine(final int x1, final int y1, final int x2, final int y2, final int color) {
        final int fromX = x1 + GameCanvas.offsetX;
        final int fromY = y1 + GameCanvas.offsetY;
        final int toX = x2 + GameCanvas.offsetX;
        final int toY = y2 + GameCanvas.offsetY;
        // The line is clipped only to the full clip rectangle, not to its own bounds.
        GameCanvas.graphics.setClip(GameCanvas.clipLeft, GameCanvas.clipTop, GameCanvas.clipRight - GameCanvas.clipLeft,
                GameCanvas.clipBottom - GameCanvas.clipTop);
        GameCanvas.graphics.clipRect(GameCanvas.clipLeft, GameCanvas.clipTop, GameCanvas.clipRight - GameCanvas.clipLeft,
                GameCanvas.clipBottom - GameCanvas.clipTop);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawLine(fromX, fromY, toX, toY);
    }

    public static void fillWorldRect(final int x, final int y, final int width, final int height, final int color) {
        GameCanvas.screenX = GameCanvas.focusX + (x * GameCanvas.scale >> 8) - GameCanvas.cameraX;
        GameCanvas.screenY = GameCanvas.focusY + (y * GameCanvas.scale >> 8) - GameCanvas.cameraY;
        fillScreenRect(GameCanvas.screenX, GameCanvas.screenY, width, height, color);
    }

    /**
     * Unlike the sprite helpers, no culling test runs; a rectangle outside the clip gets a
     * zero-size clip instead. fillRect gets the unclipped rectangle and relies on setClip to cut
     * it.
     */
    public static void fillScreenRect(final int x, final int y, final int width, final int height, final int color) {
        final int drawX = x + GameCanvas.offsetX;
        final int drawY = y + GameCanvas.offsetY;
        int clipX = drawX;
        int clipY = drawY;
        int clipWidth = width;
        int clipHeight = height;
        if (clipX < GameCanvas.clipLeft) {
            clipWidth -= abs(clipX - GameCanvas.clipLeft);
            clipX = GameCanvas.clipLeft;
        }
        if (clipY < GameCanvas.clipTop) {
            clipHeight -= abs(clipY - GameCanvas.clipTop);
            clipY = GameCanvas.clipTop;
        }

        if (clipX + clipWidth >= GameCanvas.clipRight) {
            clipWidth = GameCanvas.clipRight - clipX;
        }
        if (clipWidth < 0) {
            clipWidth = 0;
        }

        if (clipY + clipHeight >= GameCanvas.clipBottom) {
            clipHeight = GameCanvas.clipBottom - clipY;
        }
        if (clipHeight < 0) {
            clipHeight = 0;
        }

        GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.fillRect(drawX, drawY, width, height);
    }

    /**
     * Repaints and waits for paint from the calling thread. The null test guards only repaint, so
     * serviceRepaints still dereferences instance.
     */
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

    /**
     * Restores only what the last saveClip stored, so calls must be paired and not nested.
     */
    private static void restoreClip() {
        GameCanvas.graphics.setClip(savedClipX, savedClipY, savedClipW,
                savedClipH);
    }

    // After the cheat sequence, digits build a number that '#' submits
    private static void handleCheatKey(final int keyCode) {
        // The sequence is 9, 5, 2, 7. Even while active the expected-key test runs first, so a 9
        // typed as a digit advances the sequence instead of entering 9.
        if (GameCanvas.expectedKey == keyCode) {
            ++GameCanvas.cheatIndex;
            if (GameCanvas.cheatIndex >= GameCanvas.cheatCode.length) {
                GameCanvas.cheatActive = true;
                GameCanvas.cheatIndex = 0;
            }
        } else if (GameCanvas.cheatActive) {
            if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                if (GameCanvas.cheatNumber == 0) {
                    GameCanvas.cheatNumber = keyCode - Canvas.KEY_NUM0;
                } else if (GameCanvas.cheatNumber < 10) {
                    GameCanvas.cheatNumber = GameCanvas.cheatNumber * 10 + (keyCode - Canvas.KEY_NUM0);
                }
            }
            if (keyCode == Canvas.KEY_POUND) {
                GameCanvas.cheatActive = false;
                // '#' with no number entered runs applyDefaultCheat; otherwise the number goes to
                // applyCheat. Either way the input mode ends and the number resets.
                if (GameCanvas.cheatNumber == 0) {
                    GameController.applyDefaultCheat();
                } else {
                    GameController.applyCheat(GameCanvas.cheatNumber);
                }
                GameCanvas.cheatNumber = 0;
            }
        } else {
            // Any wrong key while inactive restarts the sequence; the wrong key itself is not
            // checked as the first key.
            GameCanvas.cheatIndex = 0;
        }
        GameCanvas.expectedKey = GameCanvas.cheatCode[GameCanvas.cheatIndex];
    }

    public final void keyPressed(int keyCode) {
        // Positive codes outside KEY_POUND..KEY_NUM9 are negated, so only '#', '*' and the digit
        // keys keep their positive MIDP codes and every other key shares the negative cases below.
        // This runs before handleCheatKey, so the cheat logic sees the same codes as the switch.
        if (keyCode > 0 && (keyCode < Canvas.KEY_POUND || keyCode > Canvas.KEY_NUM9)) {
            keyCode = -keyCode;
        }
        handleCheatKey(keyCode);
        // Each key sets its own bit: digits 1 to 9 use 4096 up to 1048576, each twice the one
        // before, and 0, '*' and '#' use 2097152, 4194304 and 8388608. Unlisted codes change
        // nothing.
        switch (keyCode) {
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
            // Sets two bits at once; 32 is the same bit that code -21 sets.
            case -9999: {
                GameCanvas.keyState |= 256;
                GameCanvas.keyState |= 32;
                break;
            }
            default:
                break;
        }

    }

    /**
     * Clears the bits keyPressed sets, using the same code folding. Releasing -9999 or -21 clears
     * the shared bit 32 even if the other key is still held. Releases do not reach handleCheatKey.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode > 0 && (keyCode < Canvas.KEY_POUND || keyCode > Canvas.KEY_NUM9)) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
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
        GameCanvas.prevKeys = GameCanvas.curKeys;
        GameCanvas.curKeys = GameCanvas.keyState;
        // Bits set now but not last frame: prevKeys 0x1 and curKeys 0x9 give pressedKeys 0x8. A
        // press and release that both happen between two samples is never seen.
        GameCanvas.pressedKeys = (GameCanvas.curKeys & ~GameCanvas.prevKeys);
    }

    public static void resetKeys() {
        GameCanvas.curKeys = (GameCanvas.prevKeys = (GameCanvas.pressedKeys = (GameCanvas.keyState = 0)));
    }

    /**
     * Fills b from the stream in chunks of at most 512 bytes and returns how many bytes were
     * copied. A 1200-byte buffer reads 512, 512, then 176. A shorter stream or an exception
     * returns the count so far, and an empty buffer returns 0. The stream is closed on success.
     */
    public static int readFully(final InputStream inputStream, final byte[] b) {
        int count = 0;
        int total = 0;
        try {
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            final byte[] chunk = new byte[GameCanvas.bufferSize];
            while ((count = dataInputStream.read(chunk, 0, (b.length - total > GameCanvas.bufferSize)
                    ? GameCanvas.bufferSize : (b.length - total))) != -1) {
                System.arraycopy(chunk, 0, b, total, count);
                total += count;
                if (total >= b.length) {
                    break;
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
        return total;
    }

    /**
     * Returns 0 if GameController.openResource or the read throws.
     */
    public static int readResource(final String name, final byte[] buffer) {
        try {
            return readFully(GameController.openResource(name), buffer);
        } catch (Exception ex) {
            return 0;
        }
    }

    public static AudioClip loadAudio(final String source) {
        if (source == null) {
            return null;
        }
        // Only the source name is recorded here; nothing is loaded or decoded.
        final AudioClip audioClip = new AudioClip();
        // source must contain a '.', otherwise substring throws.
        source.substring(source.indexOf("."), source.length());
        audioClip.source = source;
        return audioClip;
    }

    public static boolean playAudio(final AudioClip audioClip, final int loopCount) {
        if (!GameCanvas.audioEnabled) {
            return false;
        }
        if (audioClip == null) {
            return false;
        }
        // The previous clip is stopped even when it is the same clip being played again.
        if (GameCanvas.currentAudio != null) {
            GameCanvas.currentAudio.stop();
        }
        GameCanvas.currentAudio = audioClip;
        return audioClip.play(loopCount);
    }

    /**
     * Leaves currentAudio pointing at the clip, so a later playAudio will call stop on it again.
     */
    public static boolean stopAudio(final AudioClip audioClip) {
        if (audioClip == null) {
            return false;
        }
        audioClip.stop();
        return true;
    }

    /**
     * Returns null so callers can clear their reference in one assignment.
     */
    public static AudioClip releaseAudio(final AudioClip audioClip) {
        if (audioClip == null) {
            return null;
        }
        audioClip.release();
        return null;
    }

    /**
     * The font path is not used; every call returns a fresh default style.
     */
    public static TextStyle createTextStyle(final String fontPath) {
        return createDefaultStyle();
    }

    /**
     * Reads from graphics, so it needs a paint call to have stored one first; the font metrics it
     * reads are discarded.
     */
    private static TextStyle createDefaultStyle() {
        final TextStyle textStyle = new TextStyle();
        final Font font = GameCanvas.graphics.getFont();
        font.getHeight();
        font.charWidth('M');
        return textStyle;
    }

    /**
     * Draws the contents of textBuffer, not an argument. The alignment comes from the static
     * TextStyle.alignment, and the colour is black for darkTextStyle and white otherwise. Returns
     * the width of the text in pixels.
     */
    public static int drawText(final TextStyle activeStyle, final int x, final int y) {
        if (GameCanvas.font == null) {
            GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        GameCanvas.graphics.setFont(GameCanvas.font);

        int anchor = Graphics.TOP | Graphics.LEFT;

        // Any alignment value other than 0, 1 or 2 keeps the top-left anchor.
        switch (TextStyle.alignment) {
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
        final String text = new String(GameCanvas.textBuffer);
        saveClip();
        // The clip is widened to 240x320 so that a clip left by an earlier sprite draw does not
        // cut the text; saveClip and restoreClip put the previous clip back afterwards.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        final int textColor = (activeStyle == GameController.darkTextStyle) ? 0 : 16777215;
        GameCanvas.graphics.setColor(textColor);
        GameCanvas.graphics.drawString(text, x, y, anchor);
        restoreClip();
        GameCanvas.graphics.setColor(color);
        // Width is measured with the font set above, after the previous colour has been restored.
        return GameCanvas.graphics.getFont().stringWidth(text);

    }

    /**
     * Releases the style's sprite through releaseImage, requests garbage collection, and returns
     * null for assignment.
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
