/*
 * Holds a loaded image with its pixel size for the canvas's draw calls.
 */
import javax.microedition.lcdui.Image;

/**
 * An image and its size, as GameCanvas.loadImage fills them. releaseImage drops the image.
 */
public final class Sprite {
    public Image image;
    public int width;
    public int height;
}
