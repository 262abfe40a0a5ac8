/**
 * Actor is an abstract class that holds data and methods used to
 *  define tile-based sprites that move across a tile map.
 *  Controllable sprites are linked to an InputSource implemented
 *  by the controller of the sprite.
 * 
 *
 */
public abstract class Actor extends AnimatedSprite implements Updatable {

    // default movement step size
    public static byte defaultStep = 4;

    // associated board that the object is in
    public GameScreen board;

    // an InputSource used to control movement of the Actor
    public InputSource controller;

    /**
     * Constructor for subclass initialization.
     * @param board the Board that will be attached to the sprite
     */
    public Actor(GameScreen board, Sprite[] sprites, short id) {

        super(sprites, id);
        this.board = board;
        // Registration happens inside the constructor, so every Actor is updated and drawn as soon
        // as it is built, before any subclass constructor body runs.
        board.updatables.addElement(this);
        Screen.game.addSprite(this);

    }

    /**
     * Override. The implemented call to update the actor's movement.
     *  Moves with no input when controller is null.
     */
    public void update() {

        if (controller == null) {
            move(0);
        } else {
            move(controller.getInput());
        }

    }

    /**
     * Abstract. Determines the AnimatedSprite's current movement behavior
     *  based on its current location and the given input.
     */
    public abstract void move(int input);

    /**
     * Checks to see if two Actors with a size of 16 pixels collide
     * <br/>with each other.
     * @param obj the Actor this Actor collides with
     *
     * @return a boolean that indicates whether or not they collide
     */
    public boolean collidesWith(Actor obj) {

        // Each 16-pixel box is shrunk by 2 pixels per side, so tops 0 and 13 overlap by 3 pixels
        // and collide, while tops 0 and 14 overlap by 2 and do not.
        if (top < obj.top + 16 - 2
                && top + 16 > obj.top + 2
                && left < obj.left + 16 - 2
                && left + 16 > obj.left + 2) {

            return true;

        }
        return false;

    }
 
}
