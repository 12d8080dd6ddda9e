/**
 * A text style from GameCanvas.createTextStyle. The alignment is one static value that every
 * style shares, and the sprite is released with the style.
 */
public final class TextStyle {
    // 0 left, 1 centre, 2 right
    public static int alignment = 0;

    /**
     * GameController only passes whole styles around and never reads this sprite.
     */
    public Sprite sprite;
}
