/**
 * AnimatedSprite defines and holds data used to represent a sprite image
 * that is drawn to the screen in specific location and state.
 *
 */
public class AnimatedSprite {

    /**
     * A static GameCanvas instance shared by AnimatedSprite objects
     */
    static public GameCanvas game;

    // array of Sprites for all frames used to display the sprite
    public Sprite[] sprites;

    // number of frames that make up the Sprite's graphic sequence
    public short frameCount;

    // index of current frame for use in update
    public short frame;

    // store position for seamless movement
    public short left = 0;
    public short top = 0;

    // blink state, toggled during the player's power-up
    public boolean blinkOn = true;

    // indicates what type of sprite is at this object's location
    public short spriteType;

    /**
     * Initializes an AnimatedSprite, using the specified parameters as its initial state. 
     *
     * @param sprites array of Sprite holding images that make up a sequence for animation
     * @param spriteType an id to indicate what type of sprite is at this object location
     */
    public AnimatedSprite(Sprite[] sprites, short spriteType) {

        this.sprites = sprites;
        this.spriteType = spriteType;

        // The frame count comes from the array length, so a null array throws here.
        this.frameCount = (short) sprites.length;
        this.frame = 0;

    }

    /**
     * Returns the AnimatedSprite object's width in pixels of a sprite frame
     * @return short representation of the object's frame width
     */
    public short getWidth() {

        // Every frame is taken to share the first frame's size, and an empty sprite array throws
        // here.
        return sprites[0].width;

    }

    /**
     * Returns the sprite's height in pixels of a sprite frame
     * @return short representation of the object's frame height
     */
    public short getHeight() {
        // The height also comes from the first frame only.
        return sprites[0].height;
    }

    /**
     * Sets the current frame of the sprite to the given
     * <br/>parameter.
     * @param current current indexed position of the sprite frame
     */
    public void setFrame(int current) {

        // There is no check against frameCount, and the cast keeps only the low 16 bits.
        frame = (short) current;

    }

    /**
     * Changes the location of the sprite in the display.
     * @param left new x-axis position of object
     * @param top new y-axis position of object
     */
    public void setPosition(int left, int top) {

        // Coordinates are narrowed to short, so values outside -32768..32767 wrap.
        this.left = (short) left;
        this.top = (short) top;

    }

}
