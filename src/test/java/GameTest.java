/*
 * Plays one game end to end in five ordered tests, each continuing from the static game state the
 * last one left: start, walk and scroll, reach a goal, cheat and quit to the title, then exit.
 * Keys go in through the emulator's display, so they pass through the same key handling as on a
 * device. The checks poll the game's fields until they change or ten seconds pass.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One game played in order, as the host runs it: MicroEmulator's Headless starts the MIDlet and
 * the keys go in through its display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
    /**
     * Key codes the game reads as fire and the left soft key.
     */
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;

    @BeforeAll
    static void start() {
        // The system class loader makes the MIDlet run the same GameController and GameCanvas
        // classes whose fields these tests read.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MILEENTRY"});
    }

    // The game's own fields, which a person reads off the screen
    static int field(final String name) {
        try {
            final java.lang.reflect.Field field = GameController.class.getDeclaredField(name);
            field.setAccessible(true);
            // Reads private static int fields; reflection failures become unchecked.
            return field.getInt(null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds; the final assert fails the test if the condition
        // never held.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Held for a few frames, as a person presses it
    static void press(final int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(200);
        display().keyReleased(key);
        // The pause after release lets the game see the key go up before another press, so the
        // next press counts as new.
        Thread.sleep(100);
    }

    static boolean shows(final int state, final String text) {
        // textBuffer holds the last text drawn, here the level line.
        return GameController.state == state && text.equals(GameCanvas.textBuffer.toString());
    }

    @Test
    @Order(1)
    void titleShowsTheLevelAndFireStartsIt() throws InterruptedException {
        // The title draws the level, which starts at 1.
        waitFor(() -> shows(0, "LEVEL 1"));
        press(FIRE);
        waitFor(() -> shows(1, "LEVEL 1"));
        press(FIRE);
        // Two fire presses: title to level start, then level start to playing.
        waitFor(() -> GameController.state == 7);
    }

    @Test
    @Order(2)
    void keysWalkThePlayerAndTheViewScrolls() throws InterruptedException {
        display().keyPressed('6');
        // Held until the camera leaves 0, which needs the player more than 88 pixels in.
        waitFor(() -> GameCanvas.cameraX > 0);
        display().keyReleased('6');
        final int x = field("playerX");
        assertTrue(x > 0);
        // '8' walks down and '4' walks left, which also sets playerFlip to 1.
        press('8');
        assertTrue(field("playerY") > 0);
        press('4');
        assertTrue(field("playerX") < x);
        assertEquals(1, field("playerFlip"));
    }

    @Test
    @Order(3)
    void theGoalGivesTheNextLevel() throws InterruptedException {
        final int goalX = field("goalX");
        final int goalY = field("goalY");
        // Into the goal's row, then along it
        final int vertical = field("playerY") < goalY ? '8' : '2';
        // Moves vertically until the rows are within 16 of each other, where the 16 pixel boxes
        // overlap on that axis.
        display().keyPressed(vertical);
        waitFor(() -> Math.abs(field("playerY") - goalY) < 16);
        display().keyReleased(vertical);
        final int horizontal = field("playerX") < goalX ? '6' : '4';
        // Walking along the row reaches the goal, which raises the level and returns to level
        // start.
        display().keyPressed(horizontal);
        waitFor(() -> shows(1, "LEVEL 2"));
        display().keyReleased(horizontal);
    }

    @Test
    @Order(4)
    void cheatJumpsToALevelAndTheTitleShowsTheSavedOne() throws InterruptedException {
        // 9527, then 3, then #: the cheat picks level 3 without saving it.
        for (final int key : new int[] {'9', '5', '2', '7', '3', '#'}) {
            press(key);
        }
        waitFor(() -> shows(1, "LEVEL 3"));
        press(FIRE);
        waitFor(() -> GameController.state == 7);
        // Left soft while playing goes back to the title.
        press(LEFT_SOFT);
        // The title loads level 2, which the goal saved, as a restart does
        waitFor(() -> shows(0, "LEVEL 2"));
    }

    @Test
    @Order(5)
    void leftSoftKeyOnTheTitleExits() throws InterruptedException {
        // Left soft on the title ends the game.
        press(LEFT_SOFT);
        // Waits until the emulator no longer runs this MIDlet.
        waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MILEENTRY));
        assertTrue(GameCanvas.exitRequested);
        // Every image was released on the way out.
        assertEquals(0, GameCanvas.memoryUsed);
    }
}
