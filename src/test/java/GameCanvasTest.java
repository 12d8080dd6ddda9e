/*
 * Checks GameCanvas's helpers one at a time against MicroEmulator's headless device: key sampling,
 * the digit cheat, camera easing and clamping, sprite clipping and flipping, text alignment,
 * record storage, resource reading, the random sequence, audio enabling and image memory. Drawing
 * tests point GameCanvas.graphics at an offscreen image and read its pixels back. GameCanvas keeps
 * its state in static fields that the tests share and set directly.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.FileRecordStoreManager;

/**
 * The canvas's own rules, called directly on the emulator's device with no MIDlet running, so no
 * game loop moves the state under the test.
 */
class GameCanvasTest {
    static final int RED = 0xffff0000;
    static final int BLUE = 0xff0000ff;
    static final int WHITE = 0xffffffff;

    @BeforeAll
    static void start() {
        // Record stores live in memory, so nothing is left on disk between runs.
        Headless.main(new String[] {"--rms", "memory"});
    }

    // One frame's key sampling, as the loop does before each repaint
    static void frame() throws ReflectiveOperationException {
        // updateKeys is called through reflection; it turns keyState into curKeys, prevKeys and
        // pressedKeys as one frame would.
        final Method updateKeys = GameCanvas.class.getDeclaredMethod("updateKeys");
        updateKeys.setAccessible(true);
        updateKeys.invoke(null);
    }

    static Image screen(final int width, final int height) {
        final Image image = Image.createImage(width, height);
        // Every later GameCanvas draw lands on this image until the next call replaces it.
        GameCanvas.graphics = image.getGraphics();
        return image;
    }

    static int[] pixels(final Image image) {
        final int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Row by row, so index i is column i % width of row i / width.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    // The first and last column that holds the colour
    static int[] columns(final Image image, final int colour) {
        final int[] rgb = pixels(image);
        int first = Integer.MAX_VALUE;
        int last = -1;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == colour) {
                first = Math.min(first, i % image.getWidth());
                last = Math.max(last, i % image.getWidth());
            }
        }
        // If the colour is absent the result stays {MAX_VALUE, -1}, which fails any range check.
        return new int[] {first, last};
    }

    @Test
    void keyCodesSetBitsAndPressedKeysHoldOnlyTheirFirstFrame() throws ReflectiveOperationException {
        // -5 is fire, bit 0x8.
        GameCanvas.instance.keyPressed(-5);
        // A positive code outside 35..57 counts as its negation: 1 is up
        GameCanvas.instance.keyPressed(1);
        // '2' sets 8192, the up digit, beside the 0x1 that code 1 gave.
        GameCanvas.instance.keyPressed('2');
        assertEquals(0x8 | 0x1 | 8192, GameCanvas.keyState);
        frame();
        // On the first frame every held key counts as newly pressed.
        assertEquals(0x8 | 0x1 | 8192, GameCanvas.pressedKeys);
        frame();
        assertEquals(0x8 | 0x1 | 8192, GameCanvas.curKeys);
        // On the second frame the keys are still held, so curKeys keeps them but pressedKeys is
        // empty.
        assertEquals(0, GameCanvas.pressedKeys);
        GameCanvas.instance.keyReleased(-5);
        frame();
        // A release and a new press make 0x8 new again, while up stays held and is not new.
        GameCanvas.instance.keyPressed(-5);
        frame();
        assertEquals(0x8, GameCanvas.pressedKeys);
        // Hiding the canvas clears every key set, so no key sticks after it returns.
        GameCanvas.instance.hideNotify();
        assertEquals(0, GameCanvas.keyState | GameCanvas.curKeys | GameCanvas.prevKeys | GameCanvas.pressedKeys);
    }

    static void type(final int... keys) {
        // Cleared first, so frameDone afterwards shows whether a cheat fired.
        GameCanvas.frameDone = false;
        for (final int key : keys) {
            GameCanvas.instance.keyPressed(key);
            // No frame runs between keys, so the cheat is read from the key events themselves.
            GameCanvas.instance.keyReleased(key);
        }
    }

    @Test
    void cheatSequenceThenDigitsAndPoundPickTheLevel() {
        // 9527 opens the cheat, the digit 3 picks the level and # applies it.
        type('9', '5', '2', '7', '3', '#');
        assertEquals(3, GameTest.field("level"));
        // applyCheat called goTo, which set frameDone.
        assertTrue(GameCanvas.frameDone);
        // With no digits, # moves one level up, from 3 to 4.
        type('9', '5', '2', '7', '#');
        assertEquals(4, GameTest.field("level"));
        // A wrong key restarts the sequence
        type('9', '5', '1', '2', '7', '3', '#');
        assertEquals(4, GameTest.field("level"));
        // No cheat fired, so frameDone stays as type left it.
        assertFalse(GameCanvas.frameDone);
        // At most two digits count
        type('9', '5', '2', '7', '1', '2', '3', '#');
        // Only the first two digits, 1 and 2, are kept, giving 12.
        assertEquals(12, GameTest.field("level"));
    }

    @Test
    void cameraCentresEasesStepsAndStaysOnTheMap() {
        // A 1000 by 1000 map at scale 256 seen through a 176 by 204 view.
        GameCanvas.setupView(1000, 1000, 176, 204, 0, 0, 4, 256);
        GameCanvas.updateCamera(300, 300, 1);
        // Mode 1 centres at once: 300 - 176/2 = 212 and 300 - 204/2 = 198.
        assertEquals(212, GameCanvas.cameraX);
        assertEquals(198, GameCanvas.cameraY);
        GameCanvas.updateCamera(500, 300, 0);
        // Mode 0 goes half way: the target is 500 - 88 = 412, and 212 + (412 - 212)/2 = 312.
        assertEquals(312, GameCanvas.cameraX);
        // Mode 2 steps by scrollSpeed, and not at all within 8 pixels
        GameCanvas.updateCamera(500, 305, 2);
        // For x, 412 is 96 away, so one step of 4 gives 316; for y, the target 203 is only 5 from
        // 198, so it stays.
        assertEquals(316, GameCanvas.cameraX);
        assertEquals(198, GameCanvas.cameraY);
        GameCanvas.updateCamera(5000, -100, 1);
        // Targets past the map clamp to 1000 - 176 = 824 and to 0.
        assertEquals(1000 - 176, GameCanvas.cameraX);
        assertEquals(0, GameCanvas.cameraY);
        // At scale 128 the map is 400x50: narrower than the view, it stays at scrollMinY
        GameCanvas.setupView(800, 100, 176, 204, 0, 0, 4, 128);
        GameCanvas.updateCamera(800, 100, 1);
        // 800 at scale 128 is 400 pixels, so x clamps to 400 - 176 = 224.
        assertEquals(400 - 176, GameCanvas.cameraX);
        assertEquals(0, GameCanvas.cameraY);
    }

    @Test
    void spritesAreClippedAndFlipped() {
        // Left half red, right half blue
        final Sprite sprite = new Sprite();
        // A 4 by 2 sprite: columns 0 and 1 red, columns 2 and 3 blue.
        sprite.image = Image.createImage(4, 2);
        final Graphics graphics = sprite.image.getGraphics();
        graphics.setColor(RED);
        graphics.fillRect(0, 0, 2, 2);
        graphics.setColor(BLUE);
        graphics.fillRect(2, 0, 2, 2);

        Image image = screen(8, 2);
        // Flip 1 mirrors it, so blue comes first; the fifth pixel is still the white background.
        GameCanvas.drawSpriteRegion(sprite, 0, 0, 4, 2, 0, 0, 1);
        assertArrayEquals(new int[] {BLUE, BLUE, RED, RED, WHITE}, Arrays.copyOf(pixels(image), 5));

        image = screen(8, 2);
        // Two columns lie left of the screen and are clipped, leaving the blue half.
        GameCanvas.drawSpriteRegion(sprite, -2, 0, 4, 2, 0, 0, 0);
        assertArrayEquals(new int[] {BLUE, BLUE, WHITE}, Arrays.copyOf(pixels(image), 3));

        image = screen(8, 2);
        // clipRight limits drawing to x < 3: the sprite at 2 shows one red column, and the one at
        // 3 shows nothing.
        GameCanvas.clipRight = 3;
        GameCanvas.drawSpriteRegion(sprite, 2, 0, 4, 2, 0, 0, 0);
        GameCanvas.drawSpriteRegion(sprite, 3, 0, 4, 2, 0, 0, 0);
        // Put back to GameController's screen width, since the field is static and other tests
        // draw.
        GameCanvas.clipRight = 176;
        assertArrayEquals(new int[] {WHITE, WHITE, RED, WHITE}, Arrays.copyOf(pixels(image), 4));
    }

    @Test
    void textIsAlignedByTheSharedStyleAndColouredByTheDarkStyle() {
        Image image = screen(100, 20);
        // Assigned to GameController.darkTextStyle because that field is what gives the black text
        // here.
        GameController.darkTextStyle = GameCanvas.createTextStyle(null);
        final TextStyle light = GameCanvas.createTextStyle(null);
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("MM");
        // A clip and colour set beforehand must come through drawText unchanged.
        GameCanvas.graphics.setClip(1, 2, 3, 4);
        GameCanvas.graphics.setColor(RED);

        TextStyle.alignment = 0;
        final int width = GameCanvas.drawText(GameController.darkTextStyle, 50, 0);
        // drawText returns the drawn width, positive for two letters.
        assertTrue(width > 0);
        assertEquals(1, GameCanvas.graphics.getClipX());
        assertEquals(4, GameCanvas.graphics.getClipHeight());
        assertEquals(0xff0000, GameCanvas.graphics.getColor() & 0xffffff);
        // Alignment 0 starts the text at x = 50, so no black pixel lies left of it.
        assertTrue(columns(image, 0xff000000)[0] >= 50);

        image = screen(100, 20);
        TextStyle.alignment = 2;
        GameCanvas.drawText(GameController.darkTextStyle, 50, 0);
        // Alignment 2 ends the text before x = 50.
        assertTrue(columns(image, 0xff000000)[1] < 50);

        image = screen(100, 20);
        // A black background, the default Graphics colour, so that white text shows.
        GameCanvas.graphics.fillRect(0, 0, 100, 20);
        TextStyle.alignment = 1;
        GameCanvas.drawText(light, 50, 0);
        final int[] white = columns(image, WHITE);
        // Centred text has white on both sides of x = 50.
        assertTrue(white[0] < 50 && white[1] >= 50);
    }

    static int savedLevel(final String name) throws Exception {
        final RecordStore store = RecordStore.openRecordStore(name, false);
        // Exactly one record, so a stray second record would fail here.
        assertEquals(1, store.getNumRecords());
        final int level = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return level;
    }

    @Test
    void recordStoreSavesTheLevelAndLoadsNothingFromAMissingStore() throws Exception {
        GameController.applyCheat(7);
        // A missing store loads nothing, still returns true, leaves level 7 and creates no store.
        assertTrue(GameCanvas.loadRecordStore("missing"));
        assertEquals(7, GameTest.field("level"));
        assertNull(RecordStore.listRecordStores());

        GameCanvas.saveRecordStore("save");
        final RecordStore store = RecordStore.openRecordStore("save", false);
        // A second record, which the next save must not keep.
        store.addRecord(new byte[1], 0, 1);
        store.closeRecordStore();
        // -1 deletes the store, and the level is written as record 1 again
        GameCanvas.recordId = -1;
        GameController.applyCheat(8);
        GameCanvas.saveRecordStore("save");
        // Back to 1, so the later saves overwrite record 1.
        GameCanvas.recordId = 1;
        assertEquals(8, savedLevel("save"));

        GameController.applyCheat(9);
        GameCanvas.saveRecordStore("save");
        assertEquals(9, savedLevel("save"));
        GameController.applyCheat(1);
        // Loading the store replaces the cheat's 1 with the saved 9.
        GameCanvas.loadRecordStore("save");
        assertEquals(9, GameTest.field("level"));

        // Storage that cannot be written: the save is dropped, and no exception reaches the game
        final Common emulator = (Common) MIDletBridge.getMicroEmulator();
        // Kept so that finally can put it back; the other tests use the memory stores.
        final RecordStoreManager memory = emulator.getRecordStoreManager();
        // A plain file given as the suite folder, so the file store cannot create its records.
        final File notAFolder = File.createTempFile("suite", null);
        final FileRecordStoreManager files = new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return notAFolder;
            }
        };
        files.init(emulator);
        emulator.setRecordStoreManager(files);
        try {
            // saveRecordStore still reports true here.
            assertTrue(GameCanvas.saveRecordStore("save"));
        } finally {
            emulator.setRecordStoreManager(memory);
            notAFolder.delete();
        }
    }

    @Test
    void readResourceReadsPastOneChunkAndNothingThatIsMissing() throws Exception {
        final String name = "/org/microemu/device/default/device.xml";
        final byte[] expected = new byte[1300];
        // The resource is at least 1300 bytes long, as readFully proves, and is read first through
        // a plain stream for comparison.
        new DataInputStream(GameController.openResource(name)).readFully(expected);
        final byte[] read = new byte[1300];
        // readResource returns the byte count and fills the array.
        assertEquals(1300, GameCanvas.readResource(name, read));
        assertArrayEquals(expected, read);
        // A missing resource gives 0 and no exception.
        assertEquals(0, GameCanvas.readResource("/missing", read));
    }

    @Test
    void nextRandomRepeatsItsSequenceAndGoesNegative() {
        final int[] expected = {13683, 6419, 27775, 32692, 5825, 1312, 23787, 10372, -14881, -22177};
        for (int run = 0; run < 2; run++) {
            // The seed is reset each run, so both runs must give the same ten values, negatives
            // included.
            GameCanvas.randomSeed = 564356;
            final int[] values = new int[expected.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = GameCanvas.nextRandom();
            }
            assertArrayEquals(expected, values);
        }
    }

    @Test
    void audioIsRefusedWhileDisabled() {
        final AudioClip clip = GameCanvas.loadAudio("/title.mid");
        // With audio disabled the clip is not played and currentAudio stays unset.
        GameCanvas.audioEnabled = false;
        assertFalse(GameCanvas.playAudio(clip, 1));
        assertNull(GameCanvas.currentAudio);
        GameCanvas.audioEnabled = true;
        assertTrue(GameCanvas.playAudio(clip, 1));
        assertSame(clip, GameCanvas.currentAudio);
        // Closes the player this test started.
        GameCanvas.releaseAudio(clip);
    }

    @Test
    void imagesCountTheirMemoryUntilReleased() {
        final int before = GameCanvas.memoryUsed;
        final Sprite sprite = GameCanvas.loadImage("/player");
        assertEquals(16, sprite.width);
        // 16 by 16 pixels at 2 bytes each adds 512.
        assertEquals(before + 16 * 16 * 2, GameCanvas.memoryUsed);
        // Releasing returns null and clears the image, and the count drops back.
        assertNull(GameCanvas.releaseImage(sprite));
        assertNull(sprite.image);
        assertEquals(before, GameCanvas.memoryUsed);
        // A missing image returns null and counts nothing.
        assertNull(GameCanvas.loadImage("/missing"));
        assertEquals(before, GameCanvas.memoryUsed);
    }
}
