/**
 * Drives the keyboard-controlled actor over a grid of 16-pixel cells, and acts as its own
 * InputSource so that the inherited Actor.update feeds Screen.game.keyState into move on each
 * update. move runs a state machine held in state (0 walking, 1 climbing, 2 falling, 3 on a rope,
 * 4 digging, 5 dying). It reads board tile flags through hasTileFlag and moves speed pixels per
 * step, and most of its decisions happen only when left or top is a multiple of 16. It then picks
 * a frame sequence and advances frameIndex by board.clock timing. dig and tryDigAt start a hole as
 * a CellAnimation, and state 4 waits on that object before play resumes.
 */
public class Player extends Actor implements InputSource {

    
    // All sprite frame index arrays
    public static final byte[] walkLeftFrames = { 0, 1 };
    /**
     * Like walkLeftFrames above, each array holds indices into the sprites array given to the
     * constructor; move copies one entry into frame on each update.
     */
    public static final byte[] walkRightFrames = { 2, 3 };
    public static final byte[] ropeFrames = { 4, 5 };
    public static final byte[] fallFrames = { 4 };
    public static final byte[] climbFrames = { 11, 12 };
    public static final byte[] digLeftFrames = { 9, 10 };
    public static final byte[] digRightFrames = { 7, 8 };
    public static final byte[] dyingFrames = { 6 };

    // Movement, Animation, and state fields
    private byte[] currentFrames;
    /**
     * Position within currentFrames, not a sprite index; it is reset to 0 whenever move switches
     * sequence and wrapped with % so it stays below currentFrames.length.
     */
    private byte frameIndex = 0;
    /**
     * Pixels per step. The alignment tests in move, such as left % 16 == speed and left % 16 == 16
     * - speed, rely on it dividing 16; with 4, a cell takes four steps.
     */
    public int speed = 4;
    /**
     * Uses the same bit values as the keys: 1 up, 2 down, 4 left, 8 right. dig only acts for 4 and
     * 8.
     */
    public byte facing;
    /**
     * Only move and tryDigAt change it, and once it is 5, no branch of move sets it back.
     */
    public byte state;
    /**
     * While true, Roamer contact is ignored in the death check and blinkOn flips on every update.
     */
    public boolean poweredUp = false;
    /**
     * Hole started by the last successful dig; dig does nothing while this is non-null, and the
     * state 4 branch clears it once hole.state reaches 1.
     */
    public CellAnimation hole = null;
    /**
     * Minimum board.clock difference between frame changes while moving; the dig animation uses
     * its own fixed 100 instead.
     */
    public int frameDelay = 150;
    public long lastFrameTime;
    /**
     * board.clock value at which the current power-up began; move ends the power-up 3000 clock
     * units after it.
     */
    public long powerStartTime;
    /**
     * Vertical velocity while dying; starting negative makes the player rise first and then drop.
     */
    public int fallSpeed = -8;

    /**
     * Initializes a Player.
     * @param board The board attached to the player.
     * @param sprites An array of Sprites containing the animation frames used by the player.
     * @param id A parameter passed to AnimatedSprite's constructor.
     */
    public Player(GameScreen board, Sprite[] sprites, short id) {

        super(board, sprites, id);
        // Making the player its own controller lets the inherited update pass getInput's key bits
        // into move.
        this.controller = this;
        // Starting in the falling state makes the first updates drop the player until a flag-0
        // cell lies below it.
        this.state = 2;
        this.currentFrames = walkLeftFrames;
        this.facing = 4;
        // The player begins powered up, so it blinks and ignores Roamers until the timer check in
        // move ends the power-up.
        this.poweredUp = true;
        lastFrameTime = board.clock;

    }

    public int getInput() {

        // Bits tested in move: 1 up, 2 down, 4 left, 8 right and 16 dig.
        return Screen.game.keyState;

    }

    public void setPosition(int left, int top) {

        super.left = (short) left;
        super.top = (short) top;

    }

    public void resetPowerTimer() {

        // Setting powerStartTime again gives a full 3000 clock units from now, whether or not a
        // power-up was already running.
        poweredUp = true;
        powerStartTime = board.clock;

    }

    /**
     * Override. Handles input when moving the player sprite. The player is
     *  affected by key inputs and by the tiles around it. This method
     *  also checks for enemy collision and power-up effects.
     * @param keyState An int representing state of keys of the device.
     */
    public void move(int keyState) {

        // handle power up
        if (poweredUp) {
            // When the power-up expires, blinkOn is forced back to true so the blinking cannot end
            // in its off phase.
            if (board.clock - powerStartTime >= 3000) {
                poweredUp = false;
                blinkOn = true;
            } else {
                blinkOn = !blinkOn;
            }
        }

        // lose a life if reached the bottom of the map bounds
        if (top >= board.mapHeight) {
		    // Sound and vibration are skipped when already dying, because entering state 5 below
		    // already played them.
		    if ( state != 5 )	{
				GameCanvas.stopSound(7);
				GameCanvas.playSound(3, 1);
				GameCanvas.vibrate(250);
		    }
            // Returning skips all movement and animation for this update once the life is lost.
            board.loseLife();
            return;
        }

        // determine if player is dead here
        if (state != 5) {
            // The flag-5 check only counts when left and top are both multiples of 16, so the
            // player fills exactly one cell; for example, left 48 and top 32 check cell (3, 2).
            int CELL_X = left / 16;
            int CELL_Y = top / 16;
            if (board.hasTileFlag((byte) 5, CELL_X, CELL_Y)
                    && (left % 16) == 0
                    && (top % 16) == 0) {
                state = 5;
				GameCanvas.stopSound(7);
				GameCanvas.playSound(3, 1);
				GameCanvas.vibrate(250);
            } else {
                // Each registered Roamer is tested with Actor.collidesWith, and contact only kills
                // when poweredUp is false.
                for (int i = 0; i < board.rangers.size(); i++) {
                    if (!poweredUp && collidesWith((Roamer) board.rangers.elementAt(i))) {
                        state = 5;
						GameCanvas.stopSound(7);
						GameCanvas.playSound(3, 1);
						GameCanvas.vibrate(250);
                    }
                }
            }
        }

        // for movement animation detection
        short oldLeft = left;
        // The old position is kept so the frame step below can tell whether the player actually
        // moved.
        short oldTop = top;

        // enact affects of moving into a hole
        if (state == 5) {
            // Dying arc: fallSpeed becomes -7, -6, and so on, so top first rises by 7, then 6
            // pixels, and after that falls faster on each update. Once fallSpeed passes 8 it is
            // set back to 8 after the move. This continues until top reaches board.mapHeight and
            // loseLife runs.
            fallSpeed++;
            top += fallSpeed;
            if (fallSpeed > 8) {
                fallSpeed = 8;
            }
        } else if (state == 2) {
            // Cell checks only happen once the player is aligned to a row; between rows the fall
            // simply continues.
            if (top % 16 == 0) {
                int CELL_Y = top / 16 + 1;
                int CELL_X = left / 16;
                if (left % 16 == 0) {
                    // Collecting also needs horizontal alignment, so only a single occupied cell
                    // is passed to collectTile.
                    board.collectTile(CELL_X, CELL_Y - 1);
                }
                if (board.hasTileFlag((byte) 2, CELL_X, CELL_Y - 1)) {
                    // A rope (flag 2) in the current cell catches the fall before the floor below
                    // is tested.
                    state = 3;
                } else if (!board.hasTileFlag((byte) 0, CELL_X, CELL_Y)
                        && (left % 16 == 0 || !board.hasTileFlag((byte) 0, CELL_X + 1, CELL_Y))) {
                    // The fall continues while no flag-0 cell lies below. When the player
                    // straddles two columns, for example left 20 spanning columns 1 and 2, both
                    // cells below must lack flag 0.
                    moveDown();
                } else {
                    // Landing on a flag-0 cell returns the player to walking.
                    state = 0;
                }
            } else {
                moveDown();
            }
        } else if (state == 3) {

            // handle continuing to climb climable walls
            if ((keyState & 1) != 0) {
                // Leaving the rope upward needs a flag-1 cell one step above. The player must also
                // be aligned to a column or exactly one step off one.
                if (left % 16 == 0) {
                    int dy = top - speed;
                    // dy >= 0 keeps the check off negative rows at the top of the map.
                    if (dy >= 0) {
                        int CELL_Y = dy / 16;
                        int CELL_X = left / 16;
                        if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y)) {
                            facing = 1;
                            state = 1;
                            moveUp();
                        }
                    }
                } else if (left % 16 == speed) {
                    // One step right of a column, for example left 36 with speed 4: the ladder is
                    // looked for in column (36 - 4) / 16 = 2, and the step moves left to 32 rather
                    // than up, aligning the player before the climb.
                    int dy = top - speed;
                    if (dy >= 0) {
                        int CELL_Y = dy / 16;
                        int CELL_X = (left - speed) / 16;
                        if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y)) {
                            facing = 1;
                            state = 1;
                            moveLeft();
                        }
                    }
                } else if (left % 16 == (16 - speed)) {
                    // Mirror case, for example left 44: column (44 + 4) / 16 = 3 is checked, and
                    // the step moves right to 48.
                    int dy = top - speed;
                    if (dy >= 0) {
                        int CELL_Y = dy / 16;
                        int CELL_X = (left + speed) / 16;
                        if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y)) {
                            facing = 1;
                            state = 1;
                            moveRight();
                        }
                    }
                }
            } else if ((keyState & 2) != 0) {
                int CELL_X = left / 16;
                int CELL_Y = top / 16 + 1;
                // Letting go of the rope uses the same open-below test as falling. top moves
                // immediately so the next update is already between rows and keeps falling.
                if (!board.hasTileFlag((byte) 0, CELL_X, CELL_Y)
                        && ((left % 16) == 0 || !board.hasTileFlag((byte) 0, CELL_X + 1, CELL_Y))) {
                    top += speed;
                    state = 2;
                } else {
                    // With a floor below, letting go just stands the player up.
                    state = 0;
                }
            } else if ((keyState & 4) != 0) {
                facing = 4;
                // At a column boundary a step starts only into a flag-3 cell; CELL_X >= 0 keeps
                // the leftmost column in range.
                if (left % 16 == 0) {
                    int CELL_X = left / 16 - 1;
                    if (CELL_X >= 0) {
                        int CELL_Y = top / 16;
                        if (board.hasTileFlag((byte) 3, CELL_X, CELL_Y)) {
                            moveLeft();
                        }
                    }
                } else {
                    // Mid-cell the step is always taken. On reaching the next column the tile is
                    // collected, and the player stands if there is flag 0 below; otherwise it
                    // falls unless the rope continues into the next cell to the left.
                    moveLeft();
                    if (left % 16 == 0) {
                        int CELL_X = left / 16;
                        int CELL_Y = top / 16;
                        board.collectTile(CELL_X, CELL_Y);
                        if (board.hasTileFlag((byte) 0, CELL_X, CELL_Y + 1)) {
                            state = 0;
                        } else {
                            if (!board.hasTileFlag((byte) 2, CELL_X - 1, CELL_Y)) {
                                state = 2;
                            }
                        }
                    }
                }
            } else if ((keyState & 8) != 0) {
                facing = 8;
                if (left % 16 == 0) {
                    int CELL_X = left / 16 + 1;
                    // mapColumns bounds the right edge the same way CELL_X >= 0 bounds the left.
                    if (CELL_X < board.mapColumns) {
                        int CELL_Y = top / 16;
                        if (board.hasTileFlag((byte) 3, CELL_X, CELL_Y)) {
                            moveRight();
                        }
                    }
                } else {
                    moveRight();
                    if (left % 16 == 0) {
                        int CELL_X = left / 16;
                        int CELL_Y = top / 16;
                        board.collectTile(CELL_X, CELL_Y);
                        if (board.hasTileFlag((byte) 0, CELL_X, CELL_Y + 1)) {
                            state = 0;
                        } else {
                            if (!board.hasTileFlag((byte) 2, CELL_X + 1, CELL_Y)) {
                                state = 2;
                            }
                        }
                    }
                }
            }
            // end climbable transition state branch
        } else if (state == 4) {
            // The dig animation plays until the hole reports state 1; clearing hole then allows
            // another dig.
            if (hole != null) {
                if (hole.state == 1) {
                    state = 0;
                    hole = null;
                }
            }
        } else if (state == 1) {
            // climbing climable wall
            if ((keyState & 1) != 0) {
                facing = 1;
                // Crossing a row boundary upward needs a flag-1 cell in the row above; between
                // rows the climb just continues.
                if (top % 16 == 0) {
                    int CELL_Y = top / 16 - 1;
                    if (CELL_Y >= 0) {
                        int CELL_X = left / 16;
                        if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y)) {
                            moveUp();
                        }
                    }
                } else {
                    moveUp();
                }
            } else if ((keyState & 2) != 0) {
                facing = 2;
                // Crossing a row boundary downward needs a flag-3 cell below, and mapRows keeps
                // the check in range.
                if (top % 16 == 0) {
                    int CELL_Y = top / 16 + 1;
                    if (CELL_Y < board.mapRows) {
                        int CELL_X = left / 16;
                        if (board.hasTileFlag((byte) 3, CELL_X, CELL_Y)) {
                            moveDown();
                        }
                    }
                } else {
                    moveDown();
                    // On arriving at a row, a rope in that cell hangs the player on it; otherwise,
                    // a current cell without flag 0 turns the climb into a fall.
                    if (top % 16 == 0) {
                        int CELL_X = left / 16;
                        int CELL_Y = top / 16;
                        if (board.hasTileFlag((byte) 2, CELL_X, CELL_Y)) {
                            state = 3;
                        } else {
                            if (!board.hasTileFlag((byte) 0, CELL_X, CELL_Y)) {
                                state = 2;
                            }
                        }
                    }
                }
            } else if ((keyState & 4) != 0) {
                // CELL_X is the column to the left. It is used only when aligned to a column;
                // otherwise the sideways step continues while still in state 1.
                int CELL_Y = top / 16;
                int CELL_X = left / 16 - 1;
                if (left % 16 == 0) {
                    if (top % 16 == 0) {
                        if (board.hasTileFlag((byte) 3, CELL_X, CELL_Y)) {
                            facing = 4;
                            state = 0;
                            moveLeft();
                        }
                    } else {
                        // Between rows, the player overlaps rows CELL_Y and CELL_Y + 1. It steps
                        // off only if both cells to the left are flag 3; otherwise it slides
                        // toward the open row. For example, top 36 with only row 2 open moves up
                        // toward 32.
                        boolean canGoUp = board.hasTileFlag((byte) 3, CELL_X, CELL_Y);
                        boolean canGoDown = board.hasTileFlag((byte) 3, CELL_X, CELL_Y + 1);
                        if (canGoUp && canGoDown) {
                            facing = 4;
                            state = 0;
                            moveLeft();
                        } else if (canGoUp) {
                            facing = 1;
                            moveUp();
                        } else if (canGoDown) {
                            facing = 2;
                            moveDown();
                        }
                    }
                } else {
                    moveLeft();
                }
            } else if ((keyState & 8) != 0) {
                // Mirror of the left-key case, checking column left / 16 + 1.
                int CELL_Y = top / 16;
                int CELL_X = left / 16 + 1;
                if (left % 16 == 0) {
                    if (top % 16 == 0) {
                        if (board.hasTileFlag((byte) 3, CELL_X, CELL_Y)) {
                            state = 0;
                            facing = 8;
                            moveRight();
                        }
                    } else {
                        boolean canGoUp = board.hasTileFlag((byte) 3, CELL_X, CELL_Y);
                        boolean canGoDown = board.hasTileFlag((byte) 3, CELL_X, CELL_Y + 1);
                        if (canGoUp && canGoDown) {
                            facing = 8;
                            state = 0;
                            moveRight();
                        } else if (canGoUp) {
                            facing = 1;
                            moveUp();
                        } else if (canGoDown) {
                            facing = 2;
                            moveDown();
                        }
                    }
                } else {
                    moveRight();
                }
            }
        } else if (state == 0) {
            // Digging is tried before the movement keys. Bit 16 is then cleared through
            // Screen.game.clearKeyBit, but the local keyState still carries it for the rest of
            // this call.
            if ((keyState & 16) != 0) {
                dig();
                Screen.game.clearKeyBit((byte) 16);
            }
            if ((keyState & 1) != 0) {
                // CELL_Y is the row above; while between rows, CELL_Y + 1 is the row the player
                // currently overlaps.
                int CELL_Y = top / 16 - 1; // previous CELL_Y
                int CELL_X = left / 16;
                if (left % 16 == 0) {
                    if (top % 16 == 0) {
                        if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y)) {
                            facing = 1;
                            state = 1;
                            moveUp();
                        }
                    } else {
                        if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y + 1)) {
                            facing = 1;
                            state = 1;
                            moveUp();
                        }
                    }
                } else {
                    // Off a column, the up key nudges the player sideways: left toward column
                    // CELL_X if it has flag 1 in row CELL_Y, otherwise right if column CELL_X + 1
                    // has flag 0 there.
                    if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y)) {
                        facing = 4;
                        moveLeft();
                    } else {
                        if (board.hasTileFlag((byte) 0, CELL_X + 1, CELL_Y)) {
                            facing = 8;
                            moveRight();
                        }
                    }
                }
            } else if ((keyState & 2) != 0) {
                int CELL_Y = top / 16 + 1; // next CELL_Y
                int CELL_X = left / 16;
                if (left % 16 == 0) {
                    // Climbing down from standing needs a flag-3 cell below and a flag-1 cell
                    // either below or in the current row.
                    if (board.hasTileFlag((byte) 3, CELL_X, CELL_Y)
                            && (board.hasTileFlag((byte) 1, CELL_X, CELL_Y)
                            || board.hasTileFlag((byte) 1, CELL_X, CELL_Y - 1))) {
                        facing = 2;
                        state = 1;
                        moveDown();
                    }
                } else {
                    // Off a column, the down key nudges the player sideways using the same tests
                    // as the up key, applied to the row below.
                    if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y)) {
                        facing = 4;
                        moveLeft();
                    } else {
                        if (board.hasTileFlag((byte) 0, CELL_X + 1, CELL_Y)) {
                            facing = 8;
                            moveRight();
                        }
                    }
                }
            } else if ((keyState & 4) != 0) {
                // Pressing left while facing another way only turns the player, so it costs one
                // update before any step.
                if (facing != 4) {
                    facing = 4;
                } else {
                    if (left % 16 == 0) {
                        int CELL_X = left / 16 - 1; // previous CELL_X
                        if (CELL_X >= 0) {
                            int CELL_Y = top / 16;
                            if (board.hasTileFlag((byte) 3, CELL_X, CELL_Y)) {
                                moveLeft();
                            }
                        }
                    } else {
                        moveLeft();
                        // On arriving at a column: a rope here with no flag 0 below hangs the
                        // player on it; otherwise a fall starts unless a ladder here or a flag-0
                        // cell below holds the player.
                        if (left % 16 == 0) {
                            int CELL_X = left / 16;
                            int CELL_Y = top / 16;
                            board.collectTile(CELL_X, CELL_Y);
                            if (top % 16 == 0
                                    && !board.hasTileFlag((byte) 0, CELL_X, CELL_Y + 1)
                                    && board.hasTileFlag((byte) 2, CELL_X, CELL_Y)) {
                                state = 3;
                            } else {
                                if (!board.hasTileFlag((byte) 1, CELL_X, CELL_Y)
                                        && !board.hasTileFlag((byte) 0, CELL_X, CELL_Y + 1)) {
                                    state = 2;
                                }
                            }
                        }
                    }
                }
            } else if ((keyState & 8) != 0) {
                // Same as the left key, mirrored to the right.
                if (facing != 8) {
                    facing = 8;
                } else {
                    if (left % 16 == 0) {
                        int CELL_X = left / 16 + 1; // next CELL_X
                        if (CELL_X < board.mapColumns) {
                            int CELL_Y = top / 16;  // current CELL_Y
                            if (board.hasTileFlag((byte) 3, CELL_X, CELL_Y)) {
                                moveRight();
                            }
                        }
                    } else {
                        moveRight();
                        if (left % 16 == 0) {
                            int CELL_X = left / 16;
                            int CELL_Y = top / 16;
                            board.collectTile(CELL_X, CELL_Y);
                            if (top % 16 == 0
                                    && !board.hasTileFlag((byte) 0, CELL_X, CELL_Y + 1)
                                    && board.hasTileFlag((byte) 2, CELL_X, CELL_Y)) {
                                state = 3;
                            } else {
                                if (!board.hasTileFlag((byte) 1, CELL_X, CELL_Y)
                                        && !board.hasTileFlag((byte) 0, CELL_X, CELL_Y + 1)) {
                                    state = 2;
                                }
                            }
                        }
                    }
                }
            }
            // end standing state test
        }

        // Determine appropriate animation
        byte[] tempFrames = walkLeftFrames;
        // tempFrames starts as walkLeftFrames, so walking while facing up or down keeps that
        // sequence.
        switch (state) {
            case 4:
                if (facing == 4) {
                    tempFrames = digLeftFrames;
                } else if (facing == 8) {
                    tempFrames = digRightFrames;
                }

                // Digging advances frames every 100 clock units even without movement, unlike the
                // other states.
                if (board.clock - lastFrameTime >= 100) {
                    frameIndex++;
                    frameIndex %= currentFrames.length;
                    lastFrameTime = board.clock;
                }

                break;
            case 3:
                tempFrames = ropeFrames;
                break;
            case 1:
                tempFrames = climbFrames;
                break;
            case 2:
                tempFrames = fallFrames;
                break;
            case 0:
                if (facing == 4) {
                    tempFrames = walkLeftFrames;
                } else if (facing == 8) {
                    tempFrames = walkRightFrames;
                }
                break;
            case 5:
                tempFrames = dyingFrames;
                break;
        }

        // Update current sequence if appropriate
        if (tempFrames != this.currentFrames) {
            // Sequences are compared by reference to the static arrays, so frameIndex restarts
            // only when a different sequence is chosen.
            this.frameIndex = 0;
            this.currentFrames = tempFrames;
        }

        // Movement cycle, switch frames only when moving
        if (oldLeft != left || oldTop != top) {
            // Every other sequence advances only when the position changed this update and
            // frameDelay has passed.
            if (board.clock - lastFrameTime >= frameDelay) {
                frameIndex++;
                frameIndex %= currentFrames.length;
                lastFrameTime = board.clock;
            }
        }

        // frame receives a sprite index; for example, walkRightFrames with frameIndex 1 gives
        // frame 3.
        frame = currentFrames[frameIndex];

    }

    // easier method calls for movements
    private void moveUp() {

        // Each of these helpers moves one speed step with no tile checks; the callers in move do
        // the checks.
        top -= speed;

    }

    private void moveDown() {

        top += speed;

    }

    private void moveLeft() {

        left -= speed;

    }

    private void moveRight() {

        left += speed;

    }

    /**
     * Starts digging the brick at (brickX, brickY) if the player can
     *  stand at (standX, standY) next to it.
     */
    private boolean tryDigAt(int brickX, int brickY, int standX, int standY) {

        // Digging needs a flag-3 standing cell with flag 0 beneath it, a flag-5 target, and no
        // flag-0 cell directly above the target.
        if (board.hasTileFlag((byte) 3, standX, standY)
                && board.hasTileFlag((byte) 0, standX, standY + 1)
                && board.hasTileFlag((byte) 5, brickX, brickY)
                && !board.hasTileFlag((byte) 0, brickX, brickY - 1)) {
            state = 4;
            // Snaps left to the standing column so the dig starts from a column boundary beside
            // the target.
            left = (short) (standX * 16);
            board.collectTile(standX, standY);

            // The CellAnimation receives the target's current tile id from tileMap.
            hole = new CellAnimation(board, brickX, brickY,
                    board.tileMap[brickX][brickY]);
            
            GameCanvas.playSound(2, 1);

            // Returning true tells dig not to try its second candidate cell.
            return true;
        }

        return false;
    }

    /**
     * Attempts to dig a brick in one of the cells diagonally below in front of
     *  the player.
     */
    private void dig() {

        // Only one hole may be started at a time; any other facing value, or a position between
        // rows, does nothing.
        if (hole == null) {
            switch (facing) {
                case 4:
                    if (top % 16 == 0) {
                        int brickX;
                        int brickY;
                        // Comparing left % 16 with board.focusOffsetX picks which of two columns
                        // is tried first. For example, facing left at left 20, target columns 0
                        // and 1 are tried, with the player standing in columns 1 and 2. Each
                        // target is one row below the player, and the standing cell is the column
                        // beside it, one row up.
                        if (left % 16 < board.focusOffsetX) {
                            brickX = left / 16 - 1;
                            brickY = top / 16 + 1;
                            if (!tryDigAt(brickX, brickY, brickX + 1, brickY - 1)) {
                                brickX = left / 16;
                                tryDigAt(brickX, brickY, brickX + 1, brickY - 1);
                            }
                        } else {
                            brickX = left / 16;
                            brickY = top / 16 + 1;
                            if (!tryDigAt(brickX, brickY, brickX + 1, brickY - 1)) {
                                brickX = left / 16 - 1;
                                tryDigAt(brickX, brickY, brickX + 1, brickY - 1);
                            }
                        }
                    }
                    break;
                case 8:
                    if (top % 16 == 0) {
                        int brickX;
                        int brickY;
                        // Facing right, for example at left 20, the target columns are 2 and 3,
                        // with the player standing in columns 1 and 2.
                        if (left % 16 < board.focusOffsetX) {
                            brickX = left / 16 + 1;
                            brickY = top / 16 + 1;
                            if (!tryDigAt(brickX, brickY, brickX - 1, brickY - 1)) {
                                brickX = left / 16 + 2;
                                tryDigAt(brickX, brickY, brickX - 1, brickY - 1);
                            }
                        } else {
                            brickX = left / 16 + 2;
                            brickY = top / 16 + 1;
                            if (!tryDigAt(brickX, brickY, brickX - 1, brickY - 1)) {
                                brickX = left / 16 + 1;
                                tryDigAt(brickX, brickY, brickX - 1, brickY - 1);
                            }
                        }
                    }
                    break;
            }
        }

    }
    
}
