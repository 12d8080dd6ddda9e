/*
 * Runs a small state machine whose work GameCanvas drives: initState loads what a state needs,
 * render draws one frame and reads keys, and goTo ends the frame loop so that finishState can free
 * what the old state held and switch. The level counter is the only saved data. It grows when the
 * player's box overlaps the goal's, and each level builds a map one screen wider and taller.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The game that GameCanvas runs: the player walks across a scrolling field to the goal, each goal
 * reached is the next level, and the level reached is saved. GameCanvas calls initState before a
 * state's frames, render in each frame's paint and finishState after them.
 */
public final class GameController {
    // 0 title, 1 level start, 7 playing
    public static int state = 0;

    /**
     * Built lazily in render and also assigned by the canvas tests; freed only when the game
     * exits.
     */
    public static TextStyle darkTextStyle;
    private static TextStyle lightTextStyle;

    // Where finishState goes; -1 ends the game
    private static int nextState;

    /**
     * Starts at 1; saveState and loadState write and read it, and the goal and the cheats change
     * it.
     */
    private static int level = 1;

    private static Sprite title;
    private static Sprite player;
    private static AudioClip music;

    // World positions, at scale 256 the same as pixels
    private static int playerX;
    private static int playerY;
    /**
     * 1 after a left step and 0 after a right one, passed through as the flip argument of
     * drawSpriteWorld.
     */
    private static int playerFlip;
    /**
     * The goal's top-left corner, in the same world units as the player.
     */
    private static int goalX;
    private static int goalY;

    private static final String RECORD_STORE_NAME = "save";
    private static final int SCREEN_WIDTH = 176;
    private static final int SCREEN_HEIGHT = 204;
    private static final int PLAYER_SIZE = 16;
    private static final int GOAL_SIZE = 16;
    /**
     * Pixels moved per frame on each axis, also passed to setupView as the camera's scroll step.
     */
    private static final int STEP = 4;

    public static void initState() {
        switch (GameController.state) {
            case 0: {
                // Read before the level is drawn, so the title shows the saved level rather than
                // the one last played.
                GameCanvas.loadRecordStore(GameController.RECORD_STORE_NAME);
                GameController.title = GameCanvas.loadImage("/title");
                GameController.music = GameCanvas.loadAudio("/title.mid");
                // -1 loops the title music until it is stopped.
                GameCanvas.playAudio(GameController.music, -1);
                break;
            }
            case 1: {
                GameController.player = GameCanvas.loadImage("/player");
                // The map is one screen larger each way for every level
                final int width = SCREEN_WIDTH * (GameController.level + 1);
                final int height = SCREEN_HEIGHT * (GameController.level + 1);
                // The two zeros are the lowest camera position, and STEP is what camera mode 2
                // moves by.
                GameCanvas.setupView(width, height, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0, STEP, 256);
                GameController.playerX = 0;
                GameController.playerY = 0;
                GameController.playerFlip = 0;
                // Kept off the player's start so that a level is never won before it is played
                GameController.goalX = PLAYER_SIZE
                        + GameCanvas.abs(GameCanvas.nextRandom()) % (width - PLAYER_SIZE - GOAL_SIZE);
                GameController.goalY = PLAYER_SIZE
                        + GameCanvas.abs(GameCanvas.nextRandom()) % (height - PLAYER_SIZE - GOAL_SIZE);
                // Mode 1 centres the camera on the player at once, clamped to the map, instead of
                // easing in.
                GameCanvas.updateCamera(GameController.playerX, GameController.playerY, 1);
                break;
            }
            default:
                break;
        }
    }

    public static void render() {
        // Created here, since GameCanvas.graphics is null until the first paint
        if (GameController.darkTextStyle == null) {
            // Both are made from null; the canvas tests find black pixels for the style held in
            // darkTextStyle and white ones for another style.
            GameController.darkTextStyle = GameCanvas.createTextStyle(null);
            GameController.lightTextStyle = GameCanvas.createTextStyle(null);
        }
        switch (GameController.state) {
            case 0: {
                // The whole view is cleared each frame before anything is drawn over it.
                GameCanvas.fillScreenRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x000000);
                GameCanvas.drawImageClipped(GameController.title, 28, 40);
                drawLevel(GameController.lightTextStyle, 150);
                // pressedKeys holds only keys that are new this frame, so one press of fire (0x8)
                // changes state once; left soft (0x2) on the title ends the game.
                if ((GameCanvas.pressedKeys & 0x8) != 0) {
                    goTo(1);
                } else if ((GameCanvas.pressedKeys & 0x2) != 0) {
                    goTo(-1);
                }
                break;
            }
            case 1: {
                drawWorld();
                drawLevel(GameController.darkTextStyle, 90);
                if ((GameCanvas.pressedKeys & 0x8) != 0) {
                    // Level start draws the still world with the level text and waits for fire;
                    // nothing moves until playing.
                    goTo(7);
                }
                break;
            }
            case 7: {
                play();
                break;
            }
            default:
                break;
        }
    }

    private static void play() {
        // curKeys holds every key still down, so a held key walks one STEP each frame, and
        // opposite keys together cancel out.
        final int keys = GameCanvas.curKeys;
        // Up is 0x1 or key 2, down 0x4 or key 8, left key 4 and right key 6
        if ((keys & (0x1 | 8192)) != 0) {
            GameController.playerY -= STEP;
        }
        if ((keys & (0x4 | 524288)) != 0) {
            GameController.playerY += STEP;
        }
        if ((keys & 32768) != 0) {
            GameController.playerX -= STEP;
            GameController.playerFlip = 1;
        }
        if ((keys & 131072) != 0) {
            GameController.playerX += STEP;
            GameController.playerFlip = 0;
        }
        // Keeps the player's 16 pixel box on the map: on a 352 wide map, x stays in 0..336.
        GameController.playerX = clamp(GameController.playerX, GameCanvas.mapWidth - PLAYER_SIZE);
        GameController.playerY = clamp(GameController.playerY, GameCanvas.mapHeight - PLAYER_SIZE);
        // Mode 0 eases: in the canvas test, a camera at 212 whose centred target is 412 moves to
        // 312, half the gap.
        GameCanvas.updateCamera(GameController.playerX, GameController.playerY, 0);
        // Drawn after the camera moves, so the player appears where the camera now puts it.
        drawWorld();

        // The boxes overlap only when both axes overlap. The comparisons are strict, so a player
        // at goalX + 16, just touching, does not win.
        if (GameController.playerX < GameController.goalX + GOAL_SIZE
                && GameController.goalX < GameController.playerX + PLAYER_SIZE
                && GameController.playerY < GameController.goalY + GOAL_SIZE
                && GameController.goalY < GameController.playerY + PLAYER_SIZE) {
            // The level is raised before the save, so the store holds the level about to start,
            // and goTo(1) rebuilds a larger map through initState.
            GameController.level++;
            GameCanvas.saveRecordStore(GameController.RECORD_STORE_NAME);
            goTo(1);
        } else if ((GameCanvas.pressedKeys & 0x2) != 0) {
            // Checked only when the goal was not reached; the title then loads the saved level
            // again.
            goTo(0);
        }
    }

    /**
     * Bounds value to 0..max: on a 352 wide map, 340 becomes 336 and -4 becomes 0.
     */
    private static int clamp(final int value, final int max) {
        if (value > max) {
            return max;
        }
        if (value < 0) {
            return 0;
        }
        return value;
    }

    private static void drawWorld() {
        // The last pixel column and row, so the border lines fall on the map's outermost pixels.
        final int right = GameCanvas.mapWidth - 1;
        final int bottom = GameCanvas.mapHeight - 1;
        // The background uses screen coordinates and covers the whole view. The border, goal and
        // player use world coordinates and are drawn after it, the player last so that it sits on
        // top of the goal.
        GameCanvas.fillScreenRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0x88cc88);
        GameCanvas.drawWorldLine(0, 0, right, 0, 0x000000);
        GameCanvas.drawWorldLine(right, 0, right, bottom, 0x000000);
        GameCanvas.drawWorldLine(right, bottom, 0, bottom, 0x000000);
        GameCanvas.drawWorldLine(0, bottom, 0, 0, 0x000000);
        GameCanvas.fillWorldRect(GameController.goalX, GameController.goalY, GOAL_SIZE, GOAL_SIZE, 0xffcc00);
        // Draws the 16 by 16 region at 0,0 of the sprite image.
        GameCanvas.drawSpriteWorld(GameController.player, GameController.playerX, GameController.playerY,
                PLAYER_SIZE, PLAYER_SIZE, 0, 0, GameController.playerFlip);
    }

    private static void drawLevel(final TextStyle textStyle, final int y) {
        // textBuffer is shared, so it is emptied before this text is built; drawText draws what it
        // holds, and the game test reads it back.
        GameCanvas.textBuffer.setLength(0);
        GameCanvas.textBuffer.append("LEVEL ").append(GameController.level);
        // The alignment is global to all styles, so it is set before every draw; 1 centres the
        // text on x = 88.
        TextStyle.alignment = 1;
        GameCanvas.drawText(textStyle, SCREEN_WIDTH / 2, y);
    }

    // The frame loop ends, and finishState moves on to the state remembered here
    private static void goTo(final int next) {
        // Only recorded here; the switch happens in finishState once the frame loop sees
        // frameDone.
        GameController.nextState = next;
        GameCanvas.frameDone = true;
    }

    public static void finishState() {
        if (GameController.state == 0) {
            // releaseImage and releaseAudio return null, so the fields are cleared as they are
            // freed.
            GameController.title = GameCanvas.releaseImage(GameController.title);
            GameController.music = GameCanvas.releaseAudio(GameController.music);
        } else if (GameController.nextState != 7) {
            // Playing goes on with what level start loaded
            GameController.player = GameCanvas.releaseImage(GameController.player);
        }
        // -1 also frees both text styles and asks the canvas to exit, leaving no image memory
        // counted.
        if (GameController.nextState == -1) {
            GameController.darkTextStyle = GameCanvas.releaseTextStyle(GameController.darkTextStyle);
            GameController.lightTextStyle = GameCanvas.releaseTextStyle(GameController.lightTextStyle);
            GameCanvas.exitRequested = true;
        }
        // Set last, since the checks above need the state being left.
        GameController.state = GameController.nextState;
    }

    public static void saveState(final DataOutputStream dataOutputStream) throws IOException {
        // The whole save is one int; loadState must read back the same layout.
        dataOutputStream.writeInt(GameController.level);
    }

    public static void loadState(final DataInputStream dataInputStream) throws IOException {
        GameController.level = dataInputStream.readInt();
    }

    // 1 when the canvas is hidden, 2 when it is shown again
    public static void onVisibilityChange(final int change) {
        if (change == 1) {
            GameCanvas.stopAudio(GameController.music);
        } else if (change == 2) {
            // The clip restarts with -1, looping without end as on the title.
            GameCanvas.playAudio(GameController.music, -1);
        }
    }

    public static void applyCheat(final int level) {
        // Sets the level without saving it, so a later title still shows the saved level.
        GameController.level = level;
        goTo(1);
    }

    public static void applyDefaultCheat() {
        // The cheat with no digits moves one level up.
        applyCheat(GameController.level + 1);
    }

    public static InputStream openResource(final String name) {
        // A leading slash names a path from the classpath root; a missing resource gives null.
        return GameController.class.getResourceAsStream(name);
    }
}
