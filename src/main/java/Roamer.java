/**
 * Roamer objects roam the board toward the player character and
 *  can pick up and carry tiles.
 *
 *
 */
public class Roamer extends Actor {

    /**
     * Each array holds indices into the sprites array given to the constructor.
     */
    public static final byte[] walkLeftFrames = {0, 1};
    public static final byte[] walkRightFrames = {2, 3};
    public static final byte[] ropeFrames = {4, 5};
    public static final byte[] fallFrames = {5};
    public static final byte[] climbFrames = {6, 7};
    /**
     * Same indices as climbFrames, but a separate array, so entering state 5 counts as a change of
     * sequence and restarts frameIndex.
     */
    public static final byte[] climbOutFrames = {6, 7};

    public byte[] currentFrames = null;
    /**
     * 1 up, 2 down, 4 left, 8 right, or -1 for none; -1 makes move choose again on the next update
     * regardless of alignment.
     */
    public int direction;
    /**
     * 0 walking, 1 climbing, 2 on a rope, 3 falling, 4 held in a hole, 5 rising out, matching the
     * frame choice at the end of move.
     */
    public byte state = 0;
    /**
     * speed is used for falling and walkSpeed for walking and climbing, so a fall crosses a cell
     * in 4 steps and a walk in 8.
     */
    public short speed = 4;
    public short walkSpeed = 2;
    public byte frameIndex = 0;
    public long timestamp = 0;
    public CellAnimation hole = null;
    /**
     * Tile id being carried, or -1 for none; carriedSprite is non-null exactly while a tile is
     * carried.
     */
    public byte carriedTile = -1;
    public AnimatedSprite carriedSprite = null;
    public int frameDelay = 200;
    public long lastFrameTime = 0;

    public Roamer(GameScreen board, Sprite[] sprites, int id, int X, int Y, int direction) {
        super(board, sprites, (short) id);
        // Snaps the spawn point down to its cell corner, for example X 37 gives left 32, so the
        // alignment tests in move hold from the start.
        super.left = (short) ((X / 16) * 16);
        super.top = (short) ((Y / 16) * 16);
        this.direction = direction;
        currentFrames = walkLeftFrames;
        // Adding itself to rangers, on top of Actor's registration, lets the player's death check
        // test contact with this Roamer.
        board.rangers.addElement(this);
    }

    /**
     * Override. Provides animated movement of the sprite associated with
     *  the Roamer. At each cell the Roamer picks a direction, preferring
     *  to keep moving toward the player character.
     * @param keyState An int representing state of keys of the device 
     */
    public void move(int keyState) {

        // for movement animation detection
        short oldLeft = left;
        short oldTop = top;
        // player's position, used to choose a direction
        short playerLeft = board.player.left;
        // The player position is read on every update to weight the direction choice.
        short playerTop = board.player.top;

        switch (state) {
            case 0:
            case 1:
            case 2:
                int CELL_X = left / 16;
                int CELL_Y = top / 16;
                // A new direction is chosen only on reaching a cell boundary along the current
                // axis, or when no direction is set.
                if (((direction == 1 || direction == 2) && top % 16 == 0)
                        || ((direction == 4 || direction == 8) && left % 16 == 0)
                        || direction == -1) {

                    // Any tile in the cell is picked up before the support test.
                    pickUpTile(CELL_X, CELL_Y);

                    // The Roamer needs a rope or ladder in its cell, or flag 0 below; otherwise it
                    // starts falling, and the break skips the movement step for this update.
                    if (board.hasTileFlag((byte) 2, CELL_X, CELL_Y)
                            || board.hasTileFlag((byte) 1, CELL_X, CELL_Y)
                            || board.hasTileFlag((byte) 0, CELL_X, CELL_Y + 1)) {
                        // Score each open direction: reversing costs 20,
                        // moving away from the player costs 10; ties are
                        // picked at random.
                        int[] choices = new int[5];
                        int choiceCount = 1;
                        // The placeholder -1 with best 0 is replaced by any open direction, since
                        // each scores at least 10. With no direction open, the Roamer stays put
                        // and chooses again next update.
                        choices[0] = -1;
                        int best = 0;

                        int difference;
                        // seek up first
                        if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y - 1)
                                && board.hasTileFlag((byte) 1, CELL_X, CELL_Y)) {
                            // Up needs ladders in both this cell and the one above. Example:
                            // moving right with the player above and to the left, up scores 30,
                            // down 20, left 10 as a reversal, and right 20, so up wins.
                            difference = 30;
                            if (direction == 2) {
                                difference -= 20;
                            } else if (top - playerTop <= 0) {
                                difference -= 10;
                            }
                            if (difference > best) {
                                best = difference;
                                choices[0] = 1;
                                choiceCount = 1;
                            } else if (difference == best) {
                                choices[choiceCount++] = 1;
                            }
                        }
                        // seek down
                        if ((board.hasTileFlag((byte) 3, CELL_X, CELL_Y + 1)
                                || board.hasTileFlag((byte) 1, CELL_X, CELL_Y + 1))) {
                            // Down needs a passable or ladder cell below.
                            difference = 30;
                            if (direction == 1) {
                                difference -= 20;
                            } else if (playerTop - top <= 0) {
                                difference -= 10;
                            }
                            if (difference > best) {
                                best = difference;
                                choices[0] = 2;
                                choiceCount = 1;
                            } else if (difference == best) {
                                choices[choiceCount++] = 2;
                            }
                        }
                        // seek left
                        if (CELL_X > 0
                                && ((state == 1
                                && (board.hasTileFlag((byte) 0, CELL_X - 1, CELL_Y + 1)
                                || board.hasTileFlag((byte) 1, CELL_X - 1, CELL_Y)
                                || board.tileMap[CELL_X - 1][CELL_Y + 1] == GameScreen.holeTileId)
                                && board.hasTileFlag((byte) 3, CELL_X - 1, CELL_Y))
                                || (state != 1
                                && board.hasTileFlag((byte) 3, CELL_X - 1, CELL_Y)))) {
                            // While climbing, a side step also needs flag 0, an open hole below
                            // the target, or a ladder in it; otherwise only a flag-3 target is
                            // required. CELL_X > 0 keeps the look inside the map.
                            difference = 30;
                            if (direction == 8) {
                                difference -= 20;
                            } else if (left - playerLeft <= 0) {
                                difference -= 10;
                            }
                            if (difference > best) {
                                best = difference;
                                choices[0] = 4;
                                choiceCount = 1;
                            } else if (difference == best) {
                                choices[choiceCount++] = 4;
                            }
                        }
                        // seek right
                        if (CELL_X < board.mapColumns - 1
                                && ((state == 1
                                && (board.hasTileFlag((byte) 0, CELL_X + 1, CELL_Y + 1)
                                || board.hasTileFlag((byte) 1, CELL_X + 1, CELL_Y)
                                || board.tileMap[CELL_X + 1][CELL_Y + 1] == GameScreen.holeTileId)
                                && board.hasTileFlag((byte) 3, CELL_X + 1, CELL_Y))
                                || (state != 1
                                && (board.hasTileFlag((byte) 3, CELL_X + 1, CELL_Y))))) {
                            // Mirror of the left test, with mapColumns - 1 bounding the right
                            // edge.
                            difference = 30;
                            if (direction == 4) {
                                difference -= 20;
                            } else if (playerLeft - left <= 0) {
                                difference -= 10;
                            }
                            if (difference > best) {
                                best = difference;
                                choices[0] = 8;
                                choiceCount = 1;
                            } else if (difference == best) {
                                choices[choiceCount++] = 8;
                            }
                        }
                        if (choiceCount == 1) {
                            direction = choices[0];
                        } else {
                            // Ties among equal best scores are broken with board.random.
                            direction = choices[Math.abs(board.random.nextInt()) % choiceCount];
                        }
                    } else {
                        state = 3;
                        break;
                    }
                    // end movement check

                }

                // Move sprite according to the chosen direction
                switch (direction) {
                    case 4:
                        direction = 4;
                        // The state tests here use CELL_X and CELL_Y from before this step, not
                        // the new position. A ladder here means climbing, flag 0 below the next
                        // column right means walking, and a rope means hanging; with none of
                        // these, state is unchanged.
                        left -= walkSpeed;
                        if (board.hasTileFlag((byte) 1, CELL_X, CELL_Y)) {
                            state = 1;
                        } else if (board.hasTileFlag((byte) 0, CELL_X + 1, CELL_Y + 1)) {
                            state = 0;
                        } else if (board.hasTileFlag((byte) 2, CELL_X, CELL_Y)) {
                            state = 2;
                        }
                        break;
                    case 1:
                        direction = 1;
                        top -= walkSpeed;
                        state = 1;
                        break;
                    case 8:
                        direction = 8;
                        left += walkSpeed;
                        // Mirror of the left step, testing the cells to the right; state stays
                        // unchanged when no test matches.
                        if (board.hasTileFlag((byte) 0, CELL_X + 1, CELL_Y)) {
                            state = 1;
                        } else if (board.hasTileFlag((byte) 0, CELL_X, CELL_Y + 1)) {
                            state = 0;
                        } else if (board.hasTileFlag((byte) 2, CELL_X + 1, CELL_Y)) {
                            state = 2;
                        }
                        break;
                    case 2:
                        direction = 2;
                        // Going down with no ladder here or below is a fall at speed; otherwise it
                        // is a climb at walkSpeed.
                        if (!board.hasTileFlag((byte) 1, CELL_X, CELL_Y)
                                && !board.hasTileFlag((byte) 1, CELL_X, CELL_Y + 1)) {
                            top += speed;
                            state = 3;
                        } else {
                            top += walkSpeed;
                            state = 1;
                        }
                        break;
                }
                break;

            case 3:
                // When aligned, the fall continues while the cell below lacks flag 0. An open hole
                // below is marked trapped, and its CellAnimation is found so that clampTimer can
                // be called on it.
                if (top % 16 == 0) {
                    CELL_X = left / 16;
                    CELL_Y = top / 16 + 1;
                    if (!board.hasTileFlag((byte) 0, CELL_X, CELL_Y)) {
                        top += speed;
                        if (board.tileMap[CELL_X][CELL_Y] == GameScreen.holeTileId) {
                            board.tileMap[CELL_X][CELL_Y] = GameScreen.trappedTileId;
                            hole = board.findMapObjectAt(CELL_X, CELL_Y);
                            hole.clampTimer();
                        }
                    } else {
                        // Landing on flag 0 returns the Roamer to walking.
                        state = 0;
                    }
                } else {
                    top += speed;
                    // Between rows the fall just continues; on each new row the tile is collected
                    // first, and then a rope catches the Roamer.
                    if (top % 16 == 0) {
                        CELL_X = left / 16;
                        CELL_Y = top / 16;
                        pickUpTile(CELL_X, CELL_Y);
                        if (board.hasTileFlag((byte) 2, CELL_X, CELL_Y)) {
                            state = 2;
                        } else if (CELL_Y != board.mapRows - 1
                                && board.tileMap[CELL_X][CELL_Y] != GameScreen.trappedTileId) {
                            // Above the bottom row and outside a trapped cell, flag 0 below ends
                            // the fall with direction 2. Because top is aligned, this makes the
                            // next update choose a direction.
                            if (board.hasTileFlag((byte) 0, CELL_X, CELL_Y + 1)) {
                                direction = 2;
                                state = 0;
                            }
                        } else {
                            // At the bottom row or in a trapped cell, the Roamer scores 2 while
                            // time remains and marks the cell trapped. It drops any carried tile
                            // into the cell above unless that cell has flag 4, and then it is held
                            // in state 4.
                            if (board.timeLeft > 0) {
                                board.addScore(2);
                            }
                            board.tileMap[CELL_X][CELL_Y] = GameScreen.trappedTileId;
                            if (carriedTile > -1) {
                                if (!board.hasTileFlag((byte) 4, CELL_X, CELL_Y - 1)) {
                                    board.tileMap[CELL_X][CELL_Y - 1] = carriedTile;
                                    carriedTile = (byte) -1;
                                    Screen.game.removeSprite(carriedSprite);
                                    carriedSprite = null;
                                }
                            }
                            state = 4;
                        }
                    }
                }

                break;

            case 4:
                // The Roamer stays in the hole until its CellAnimation reaches state 2; it then
                // picks up any tile in the cell above and starts rising.
                if (hole != null && hole.state == 2) {
                    CELL_X = hole.cellX;
                    CELL_Y = hole.cellY;
                    pickUpTile(CELL_X, CELL_Y - 1);
                    top -= walkSpeed;
                    state = 5;
                }
                break;

            case 5:
                // The Roamer rises walkSpeed per update until aligned to a row, then walks again
                // with direction 1, so the next update chooses anew; hole is released.
                if (top % 16 == 0) {
                    state = 0;
                    direction = 1;
                    hole = null;
                } else {
                    top -= walkSpeed;
                }
                break;
        }

        // Determine appropriate animation
        byte[] tempFrames = walkRightFrames;
        switch (state) {
            case 0:
                // walking
                if (direction == 4) {
                    tempFrames = walkLeftFrames;
                } else if (direction == 8) {
                    tempFrames = walkRightFrames;
                }
                frameDelay = 200;
                break;
            case 1:
                tempFrames = climbFrames;
                frameDelay = 200;
                break;
            case 2:
                tempFrames = ropeFrames;
                frameDelay = 200;
                break;
            case 3:
                tempFrames = fallFrames;
                frameDelay = 200;
                break;
            case 4:
                tempFrames = fallFrames;
                // A delay of 0 lets frames change on every update in which the Roamer moves.
                frameDelay = 0;
                break;
            case 5:
                tempFrames = climbOutFrames;
                frameDelay = 0;
                break;
        }

        if (tempFrames != this.currentFrames) {
            this.frameIndex = 0;
            this.currentFrames = tempFrames;
            // Zeroing lastFrameTime lets the new sequence advance on the next movement once
            // board.clock reaches frameDelay.
            this.lastFrameTime = 0;
        }

        // Movement cycle, switch frames only when moving
        if (oldLeft != left || oldTop != top) {
            if (board.clock - lastFrameTime >= frameDelay) {
                frameIndex++;
                frameIndex %= currentFrames.length;
                lastFrameTime = board.clock;
            }
        }
        frame = currentFrames[frameIndex];

        if (carriedSprite != null) {
            // The carried tile is drawn 16 pixels above the Roamer, at its position after this
            // update's move.
            carriedSprite.setPosition(left, top - 16);
        }

    }

    /**
     * Picks up the tile at the given cell if the Roamer is not carrying
     *  one and the tile can be picked up. The tile is replaced on the map
     *  and shown as a sprite carried above the Roamer.
     */
    public void pickUpTile(int CELL_X, int CELL_Y) {

        // Only one tile is carried at a time, and only from cells with flag 4.
        if (carriedTile < 0
                && board.hasTileFlag((byte) 4, CELL_X, CELL_Y)) {

            carriedTile = board.tileMap[CELL_X][CELL_Y];
            // The map cell becomes empty while the tile travels as a sprite; case 3 in move writes
            // the id back when the Roamer is trapped.
            board.tileMap[CELL_X][CELL_Y] = GameScreen.emptyTileId;
            Sprite[] carriedFrames = new Sprite[1];
            carriedFrames[0] = board.tileFrames[carriedTile];
            // A one-frame AnimatedSprite built from board.tileFrames at the tile id, sharing this
            // Roamer's spriteType.
            carriedSprite = new AnimatedSprite(carriedFrames, spriteType);

            // actual sprite for display
            Screen.game.addSprite(carriedSprite);

        }

    }

}
