/*
 * Runs one playable level and the menus around it. The constructor loads tile flags, a
 * pre-rendered 176x168 background and all sprite frames once, then calls startLevel. startLevel
 * and loadLevel read a numbered .map resource into tileMap and create the player, rangers, door
 * and exit. update advances a 50 ms clock and moves through the state byte (4 ready, 1 playing, 3
 * life lost, 6 level finished), and render draws tiles, sprites and HUD shifted by
 * scrollX/scrollY. Clearing every flag-4 tile opens the door; entering it plays a tally and moves
 * on.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends Screen implements CommandListener {

    /**
     * Ids of the last three tile types, derived in the constructor from the tile count in
     * tiles.prop; drawTiles skips any map byte at or above emptyTileId.
     */
    public static byte emptyTileId,holeTileId, trappedTileId;
    /**
     * Indexed as tileFlags[tileId][flag]; loadLevel and collectTile treat flag 4 as a pickup.
     */
    public boolean[][] tileFlags;
    /**
     * Returned by hasTileFlag for cells outside the map, so off-map cells never report any flag;
     * flag indexes must stay below 6 here.
     */
    public final static boolean[] defaultTileFlags = { false, false, false, false, false, false };

    /**
     * Raised in updateLevelComplete and saved through MainMenu.saveLevels; the level list shows
     * maxLevel + 1 entries.
     */
    public static byte maxLevel; // highest unlocked level index
    public static byte currentScreen = 0;
    /**
     * Removed and re-added wherever it is attached so the main menu never holds two copies;
     * removed entirely on game over.
     */
    public static Command continueCommand = new Command(TextResources.getText(18),
            Command.BACK, 1);

    private List levelList;
    private boolean initialized;
    /**
     * Canvas origin of the 176x168 play area; loadLevel sets both coordinates to 0.
     */
    public short viewX;
    public short viewY;

    /**
     * Screen point the camera keeps the focus target at, 88 and 84 from the constructor.
     */
    public short focusMarginX;
    public short focusMarginY;

    public short mapWidth;
    public short mapHeight;

    /**
     * Pixel offset added to map coordinates when drawing: zero or negative when the map is larger
     * than the view, a positive centring margin when it is smaller.
     */
    public short scrollX;
    public short scrollY;

    /**
     * Screen edges of the map after loadLevel's initial scroll; centerCamera does not update them.
     */
    public short mapRight;
    public short mapBottom;

    public short lastViewX;

    /**
     * Top of the HUD panel, placed 168 pixels below viewY, right under the play area.
     */
    public short panelY;

    // Camera focus offsets
    public short focusOffsetX;
    public short focusOffsetY;

    /**
     * Map size in 16-pixel cells, stored as bytes; the loops that walk the map also count with
     * bytes.
     */
    public byte mapColumns;
    public byte mapRows;

    private Font font;
    private Sprite readyImage;
    private Sprite gameOverImage;
    private Sprite panelImage;


    public Image backgroundImage;
    public Sprite cloudImage;
    public Sprite[] arrowFrames;
    public Sprite[] doorFrames;

    public Sprite[] yogiFrames;
    public Sprite[] boboFrames;

    public Sprite[] iconFrames;


    public Sprite[] rangerFrames;
    public Sprite[] tileFrames;

    public Sprite playerIcon;

    private Image bufferImage;
    public Graphics backgroundGraphics;
    public Random random;
    /**
     * Indexed as tileMap[column][row], filled column by column from the map file.
     */
    public byte[][] tileMap;

    /**
     * Values used: 1 playing, 2 paused, 3 life lost or game over, 4 ready, 6 level finished.
     */
    public byte state;
    private short level;
    /**
     * Set by startLevel only when the level number changes, so entering level 14 from level n
     * stores n here.
     */
    private short previousLevel;
    private int highScore;
    /**
     * bonusScore collects the same points as score but restarts at 0 each time it reaches 400000
     * and grants a life.
     */
    public static int score;
    public static int bonusScore;
    /**
     * Seconds left, reset to 200 by startLevel and reduced once per 1000 ms of clock.
     */
    public int timeLeft;
    /**
     * Starts at 2; a negative value means the game is over.
     */
    public byte lives;
    /**
     * Count of flag-4 tiles still in the map; the door opens when it reaches zero.
     */
    private short remainingPickups;
    /**
     * After loadLevel these hold the exact player position that counts as entering the door, 4
     * pixels right of and 12 below the door sprite.
     */
    private short doorX;
    private short doorY;

    /**
     * Both stay -1 when the level file has no exit object.
     */
    private short exitX;
    private short exitY;

    /**
     * Map x and y of the extra-life item, only set on level 14; set to null once taken.
     */
    public short[] starPositions;

    public long lastStateChange;

    /**
     * Game time in milliseconds, advanced by 50 per update only while the canvas is shown; every
     * timer in this class compares against it.
     */
    public long clock;
    public long lastTimerTick;
    public long lastArrowMove;
    public boolean needsRedraw;
    /**
     * Number of drifting clouds; cloudX holds one x per cloud, starting at 0 and 88.
     */
    private byte layerCount;
    private int[] cloudX;
    public AnimatedSprite doorSprite;
    public AnimatedSprite arrowSprite;
    public short arrowDirection;
    public Player player;
    /**
     * Cleared in loadLevel; update calls update() on each entry of updatables every playing tick,
     * and findMapObjectAt searches mapObjects.
     */
    public Vector updatables;
    public Vector mapObjects;
    public Vector rangers;

    /**
     * Tells onHide whether the game itself switched to the main menu.
     */
    public boolean menuOpen;
    public boolean gameOverShown;

    private int defaultFocusX;
    private int defaultFocusY;

    /**
     * Actor the camera follows; loadLevel sets it to the player.
     */
    private Actor focusTarget;
    /**
     * levelEnding marks the end of the time tally, reachedEnd the moment the player has walked off
     * the right edge.
     */
    private boolean levelEnding;
    private boolean reachedEnd;
    /**
     * X offset, from 0 down to -15, of the scrolling ground row on the result screen.
     */
    private int groundScroll;
    private byte animFrame;

    /**
     * Order matters: tiles.prop must be read first because the three special tile ids and the size
     * of tileFrames come from its tile count, and the focus values must be set before startLevel,
     * whose loadLevel uses them.
     */
    public GameScreen(int level) throws Exception {
        lastStateChange = 0;
        clock = 0;
        lastTimerTick = 0;
        lastArrowMove = 0;
        needsRedraw = true;
        initialized = true;
        layerCount = 2;
        cloudX = new int[] { 0, 88 };
        arrowDirection = 1;
        updatables = new Vector();
        mapObjects = new Vector();
        rangers = new Vector();
        defaultFocusX = 88;
        defaultFocusY = 84;
        System.gc();
        score = 0;
        bonusScore = 0;
        timeLeft = 200;
        lives = 2;

        // Remove-then-add keeps exactly one continue command on the main menu.
        MainMenu.mainMenu.removeCommand(continueCommand);
        MainMenu.mainMenu.addCommand(continueCommand);
        MainMenu.mainMenu.setCommandListener(this);
        MainMenu.settingsForm.setCommandListener(this);

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        cloudImage = new Sprite("cloud.png");
        gameOverImage = new Sprite("gameover.png");
        panelImage = new Sprite("panel.png");

        readyImage = new Sprite("ready.png");


        // Layout: a short tile count, a short flag count, then one byte per flag for each tile in
        // turn; any non-zero byte is true.
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourcePak.readResource("tiles.prop"));
        DataInputStream dis = new DataInputStream(bais);
        short tileCount = dis.readShort();
        short propCount = dis.readShort();


        tileFlags = new boolean[tileCount][propCount];
        for (byte i = 0; i < tileCount; ++i) {
            for (byte j = 0; j < propCount; ++j) {
                tileFlags[i][j] = dis.readByte() != 0;
            }
        }
        bais.close();
        dis.close();
        // the last three tile ids are the special tiles
        short firstSpecialTile = (short) (tileCount - 3);
        emptyTileId = (byte) firstSpecialTile;
        holeTileId = (byte) (firstSpecialTile + 1);
        trappedTileId = (byte) (firstSpecialTile + 2);
        Sprite bgTile = new Sprite("background.png");
        // The background is composed once here and blitted whole each frame.
        backgroundImage = Image.createImage(176, 168);

        backgroundGraphics = backgroundImage.getGraphics();
        backgroundGraphics.setColor(0xBACCE3);
        backgroundGraphics.fillRect(0, 0, 176, 168);
        // 168 - 180 is negative, so y clamps to 0 and the three rows land at 0, 60 and 120.
        int y = (168 - 180);
        if (y < 0) {
            y = 0;
        }
        // Each 60-wide column gets three 60x60 cells; drawing the image 0, 60 and 120 pixels
        // further left under the clip shows its first, second and third 60-pixel slice, one slice
        // per row.
        for (int x = 0; x < game.width; x += 60) {
            backgroundGraphics.setClip(x, 0, 60, 60);
            bgTile.draw(backgroundGraphics, x, 0, Graphics.TOP | Graphics.LEFT);
            backgroundGraphics.setClip(x, y + 60, 60, 60);
            bgTile.draw(backgroundGraphics, x - 60, 60 + y, Graphics.TOP | Graphics.LEFT);
            backgroundGraphics.setClip(x, y + 120, 60, 60);
            bgTile.draw(backgroundGraphics, x - 120, 120 + y, Graphics.TOP | Graphics.LEFT);
        }

        bgTile = null;


        // Builds 15 frames from bobo.png, passing index i and a 16x16 size to the Sprite
        // constructor; rangers get 8 and yogi 15 the same way.
        Sprite CharacterSprite = new Sprite("bobo.png");
        boboFrames = new Sprite[15];

        for (byte i = 0; i < boboFrames.length; i++) {
            boboFrames[i] = new Sprite(CharacterSprite, i, 0, 16, 16);
        }
        CharacterSprite = null;


        doorFrames = new Sprite[1];

        doorFrames[0] = new Sprite("door.png");


        arrowFrames = new Sprite[1];

        arrowFrames[0] = new Sprite("arrow.png");

        CharacterSprite = new Sprite("ranger.png");
        rangerFrames = new Sprite[8];
        for (byte i = 0; i < rangerFrames.length; i++) {
            rangerFrames[i] = new Sprite(CharacterSprite, i, 0, 16, 16);
        }
        CharacterSprite = null;

        // One image per drawable tile, loaded as tile00 to tile09 and then tile10 upward; the
        // three special ids get none.
        tileFrames = new Sprite[firstSpecialTile];

        for (byte i = 0; i < tileFrames.length; i++) {
            if (i < 10) {
                tileFrames[i] = new Sprite("tile0" + i + ".png");
            } else {
                tileFrames[i] = new Sprite("tile" + i + ".png");
            }
        }

        iconFrames = new Sprite[2];
        iconFrames[0] = new Sprite("icon_yogi.png");
        iconFrames[1] = new Sprite("icon_bobo.png");

        CharacterSprite = new Sprite("yogi.png");
        yogiFrames = new Sprite[15];
        for (byte i = 0; i < yogiFrames.length; i++) {
            yogiFrames[i] = new Sprite(CharacterSprite, i, 0, 16, 16);
        }
        CharacterSprite = null;

        System.gc();
        focusOffsetX = 8;
        focusOffsetY = 8;
        focusMarginX = 88;
        focusMarginY = 84;
        startLevel(level);
    }

    /**
     * The HUD is only repainted when needsRedraw is set, so showing the screen again forces it.
     */
    public void onShow() {
        needsRedraw = true;
    }

    /**
     * A hide while no menu is open brings up the main menu; a hide caused by the game opening the
     * menu itself (menuOpen already true) just clears the flag instead of reopening it.
     */
    public void onHide() {
        if (!menuOpen) {
            menuOpen = true;
            Screen.game.display.setCurrent(MainMenu.mainMenu);
        } else {
            menuOpen = false;
        }
    }

    /**
     * Each unit is worth 250 points, so addScore(10) adds 2500. Reaching 400000 bonus points gives
     * a life and resets the bonus to 0, dropping any excess.
     */
    public void addScore(int amount) {
        int points = amount * 250;
        score += points;
        bonusScore += points;
        if (bonusScore >= 400000) {
            ++lives;
            bonusScore = 0;
            GameCanvas.playSound(6, 1);
        }
        needsRedraw = true;
    }

    public void startLevel(int level) throws Exception {
        random = new Random();
        // Restarting the same level after a lost life keeps previousLevel unchanged.
        if (level != this.level) {
            previousLevel = this.level;
        }
        this.level = (short) level;
        loadLevel(this.level);
        timeLeft = 200;
        player.resetPowerTimer();
        // The ready state and both timers are anchored to the current clock so the one-second
        // ready pause and the countdown start fresh.
        state = 4; // ready
        lastStateChange = clock;
        lastTimerTick = clock;
    }

    // Handles the commands of the main menu, the settings form and the level list
    public synchronized void commandAction(Command command, Displayable displayable) {
        try {

            if (command == MainMenu.backCommand) {
                Screen.game.display.setCurrent(MainMenu.mainMenu);
            } else if (command == MainMenu.saveCommand) {
                MainMenu.saveSettings();
                Screen.game.display.setCurrent(MainMenu.mainMenu);
            } else if (command == continueCommand) {
                // Only a paused game becomes playing; other states resume unchanged.
                if (state == 2) { // paused
                    state = 1; // playing
                }

                lastStateChange = clock;
                Screen.game.display.setCurrent(game);
            } else if (command == List.SELECT_COMMAND) {
                // Choosing a level starts a MapWalk for that index and resets score, bonus and
                // lives to new-game values; with no selection it just returns to the canvas.
                if (displayable == levelList) {

                    if (levelList.getSelectedIndex() >= 0) {
                        game.screen = new MapWalk(levelList.getSelectedIndex(), this);
                        MainMenu.mainMenu.removeCommand(continueCommand);
                        MainMenu.mainMenu.addCommand(continueCommand);
                        score = 0;
                        bonusScore = 0;
                        lives = 2;
                    }
                    Screen.game.display.setCurrent(game);
                } else {
                    // Menu entries are matched by their label text against MainMenu.menuItems;
                    // entry 0 frees this screen's resources and starts cutscene 0.
                    String label = MainMenu.mainMenu.getString(MainMenu.mainMenu.getSelectedIndex());
                    if (label.equals(MainMenu.menuItems[0])) {
                        releaseResources();
                        new CutsceneScreen((byte) 0);
                        Screen.game.display.setCurrent(game);
                    } else if (label.equals(MainMenu.menuItems[1])) {
                        // One entry per unlocked level, labelled with text 29 and a number
                        // starting at 1.
                        String[] levelItems = new String[maxLevel + 1];
                        Image[] images = new Image[maxLevel + 1];
                        for (int i = 0; i < maxLevel + 1; i++) {
                            images[i] = MainMenu.cursorImage;
                            levelItems[i] = TextResources.formatText(29, new String[] { "" + (i + 1) });
                        }
                        levelList = new List(TextResources.getText(10),
                                List.IMPLICIT, levelItems, images);
                        levelList.addCommand(MainMenu.backCommand);
                        levelList.setCommandListener(this);
                        Screen.game.display.setCurrent(levelList);
                    } else if (label.equals(MainMenu.menuItems[2])) {
                        game.highScores.show(MainMenu.mainMenu, this);
                    } else if (label.equals(MainMenu.menuItems[3])) {
                        Screen.game.display.setCurrent(MainMenu.settingsForm);
                    } else if (label.equals(MainMenu.menuItems[4])) {
                        Screen.game.display.setCurrent(MainMenu.helpForm);
                    } else if (label.equals(MainMenu.menuItems[5])) {
                        Screen.game.display.setCurrent(MainMenu.aboutForm);
                    } else if (label.equals(MainMenu.menuItems[6])) {
                        GameMidlet.exitApp();
                    }
                }
            }
        } catch (Exception ex) {
            game.showFatalError(ex.toString());
        }
    }

    /**
     * Reads "<n>.map": int columns, int rows, one tile byte per cell column by column, an int
     * count of 4-byte records that are skipped, then an int object count and objects, each a type
     * byte followed by numbers stored as UTF strings.
     */
    public void loadLevel(short levelNumber) throws Exception {
        System.gc();
        mapObjects.removeAllElements();

        updatables.removeAllElements();
        rangers.removeAllElements();
        // Every list and sprite from the previous level is dropped before the new map is read;
        // pickups are counted as tiles arrive.
        game.clearSprites();
        remainingPickups = 0;

        ByteArrayInputStream bais = new ByteArrayInputStream(ResourcePak.readResource("" + levelNumber + ".map"));
        DataInputStream dis = new DataInputStream(bais);
        mapColumns = (byte) dis.readInt();
        mapRows = (byte) dis.readInt();
        tileMap = new byte[mapColumns][mapRows];
        for (byte column = 0; column < mapColumns; ++column) {
            for (byte row = 0; row < mapRows; ++row) {
                tileMap[column][row] = dis.readByte();
                if (tileMap[column][row] == -1) { // -1 marks an empty cell
                    tileMap[column][row] = emptyTileId;
                } else if (hasTileFlag((byte) 4, column, row)) {
                    ++remainingPickups;
                }
            }
        }

        // DataInputStream reads straight from bais, so skipping bais moves past the records for
        // the following reads too.
        bais.skip(dis.readInt() * 4);

        exitX = exitY = -1;
        int count = dis.readInt();
        for (byte i = 0; i < count; ++i) {
            switch (dis.readByte()) {
                case 0: // player
                    // Even levels use yogi frames and icon, odd levels bobo; level 14 uses the
                    // parity of previousLevel so the character matches the level it was entered
                    // from.
                    if (levelNumber == 14) {
                        if (previousLevel % 2 == 0) {
                            player = new Player(this, yogiFrames, (short) 6 );
                            playerIcon = iconFrames[0];
                        } else {
                            player = new Player(this, boboFrames, (short) 6);
                            playerIcon = iconFrames[1];
                        }

                    } else if (levelNumber % 2 == 0) {
                        player = new Player(this, yogiFrames, (short) 6);
                        playerIcon = iconFrames[0];
                    } else {
                        player = new Player(this, boboFrames, (short) 6);
                        playerIcon = iconFrames[1];
                    }
                    // Coordinates snap down to the 16-pixel grid: "37" and "70" give 32 and 64.
                    player.setPosition(Integer.parseInt(dis.readUTF()) / 16 * 16, Integer.parseInt(dis.readUTF()) / 16 * 16);
                    focusTarget = player;
                    break;
                case 1: // enemy
                    new Roamer(this, rangerFrames, 5, Integer.parseInt(dis.readUTF()), Integer.parseInt(dis.readUTF()), Integer.parseInt(dis.readUTF()));
                    break;
                case 2: // door
                    // X snaps to 4 pixels, y to 16 plus 4: "50" and "70" give 48 and 68, and after
                    // the later shift the trigger point is 52, 80. The arrow is centred over the
                    // door, 1 pixel above it.
                    doorX = (short) ((Integer.parseInt(dis.readUTF()) / 4) * 4);
                    doorY = (short) ((Integer.parseInt(dis.readUTF()) / 16) * 16 + 4);
                    doorSprite = new AnimatedSprite(doorFrames, (short) 0);
                    arrowSprite = new AnimatedSprite(arrowFrames, (short) 0);
                    Screen.game.addSprite(doorSprite);
                    arrowSprite.setPosition(doorX + (doorSprite.getWidth() - arrowSprite.getWidth()) / 2,
                            doorY - arrowSprite.getHeight() - 1);

                    doorSprite.setPosition(doorX, doorY);
                    doorSprite.setFrame(0);
                    doorX = (short) (doorX + 4);
                    doorY = (short) (doorY + 12);
                    break;
                case 3: // exit
                    exitX = (short) Integer.parseInt(dis.readUTF());
                    exitY = (short) Integer.parseInt(dis.readUTF());
                    break;
                default:
                    throw new Exception("unknown object");
            }
        }
        starPositions = null;


        // Only level 14 shows the arrow from the start and places the extra-life item at 112, 464.
        if (levelNumber == 14) {
            game.addSprite(arrowSprite);
            starPositions = new short[2];
            starPositions[0] = 112;
            starPositions[1] = 464;
        }
        // Example: 20 columns give mapWidth 320; with player.left 200, 208 is neither below 88 nor
        // past 232, so scrollX = 88 - 200 = -112 and mapRight = 208.
        mapWidth = (short) (mapColumns * 16);
        mapHeight = (short) (mapRows * 16);
        viewX = viewY = 0;
        lastViewX = viewX;
        panelY = (short) (viewY + 168);

        if (mapWidth <= 176) {
            scrollX = (short) ((176 - mapWidth) / 2);
        } else {
            if (player.left + focusOffsetX <= focusMarginX) {
                scrollX = 0;
            } else if (player.left + focusOffsetX >= mapWidth - focusMarginX) {
                scrollX = (short) (176 - mapWidth);
            } else {
                scrollX = (short) (focusMarginX - player.left);
            }
        }

        if (mapHeight <= 168) {
            scrollY = (short) ((168 - mapHeight) / 2);
        } else {
            if (player.top + focusOffsetY <= focusMarginY) {
                scrollY = 0;
            } else if (player.top + focusOffsetY >= mapHeight - focusMarginY) {
                scrollY = (short) (168 - mapHeight);
            } else {
                scrollY = (short) (focusMarginY - player.top);
            }
        }
        mapRight = (short) (scrollX + mapWidth);
        mapBottom = (short) (scrollY + mapHeight);

        needsRedraw = true;
    }

    public void update() throws Exception {
        if (!Screen.game.isShown()) {
            return;
        }
        // Time advances by a fixed 50 ms per call, not by real time, and stops while the canvas is
        // hidden.
        clock += 50;

        if (state == 6) { // level finished
            updateLevelComplete();
            return;
        }

        // Clouds drift 1 pixel per tick and wrap to just off the left edge after reaching 176,
        // even during ready and life-lost phases.
        for (byte i = 0; i < layerCount; ++i) {
            if (++cloudX[i] >= 176) {
                cloudX[i] = -cloudImage.width;
            }
        }

        // With lives left the level restarts 1500 ms after the loss; at game over a key press or
        // 1500 ms triggers high-score entry once, guarded by gameOverShown, falling back to the
        // main menu when insertScore returns false.
        if (state == 3) { // life lost / game over
            if (lives >= 0) {
                if (clock - lastStateChange >= 1500) {
                    startLevel(level);
                    lastStateChange = clock;
                }
            } else if (!gameOverShown && (game.keyState != 0 || clock - lastStateChange >= 1500)) {
                gameOverShown = true;
                menuOpen = true;
                MainMenu.mainMenu.removeCommand(continueCommand);
                if (!game.highScores.insertScore(score, MainMenu.mainMenu, this)) {
                    Screen.game.display.setCurrent(MainMenu.mainMenu);
                }
                game.keyState = 0;
                lastStateChange = clock;
            }
            game.repaint();
            game.serviceRepaints();
            return;
        } else if (state == 4) { // ready
            if (clock - lastStateChange >= 1000) {
                state = 1; // playing
                lastStateChange = clock;
            }
            game.repaint();
            game.serviceRepaints();
            return;
        }

        // Key states 32 and 64 open the main menu; the rest of this tick still runs.
        switch (game.keyState) {
            case 32:
            case 64:
                menuOpen = true;
                Screen.game.display.setCurrent(MainMenu.mainMenu);
                break;
        }

        for (byte i = 0; i < updatables.size(); ++i) {
            ((Updatable) updatables.elementAt(i)).update();
        }
        // Whole seconds since the last tick are subtracted, and lastTimerTick moves only when at
        // least one second passed, so partial seconds carry over: after 20 updates of 50 ms, one
        // second is taken.
        if (timeLeft > 0) {
            int timerDelta = (int) (clock - lastTimerTick) / 1000;
            if (timerDelta > 0) {
                timeLeft -= timerDelta;
                needsRedraw = true;
                lastTimerTick = clock;
            }
        }
        followPlayer();
        game.repaint();
        game.serviceRepaints();


        // Standing exactly on the exit sends the player to level 14; startLevel records the
        // current level as previousLevel.
        if (exitX != -1) {
            if ((player.left == exitX) && (player.top == exitY)) {
                GameCanvas.playSound(5, 1);
                startLevel(14);
                return;
            }
        }
        // The item needs an exact pixel match and gives one life, then disappears.
        if (starPositions != null) {
            if (player.left == starPositions[0]) {
                if (player.top == starPositions[1]) {
                    starPositions = null;
                    ++lives;
                    needsRedraw = true;
                    GameCanvas.playSound(6,1);
                }
            }
        }

        // The door is open on level 14 or once every pickup is gone; the arrow then bobs 1 pixel
        // up or down every 150 ms.
        if (level == 14 || remainingPickups <= 0) {
            if (clock - lastArrowMove >= 150) {
                if (arrowDirection == 1) {
                    arrowDirection = -1;
                } else {
                    arrowDirection = 1;
                }
                arrowSprite.setPosition(arrowSprite.left, arrowSprite.top + arrowDirection);
                lastArrowMove = clock;
            }
            // Requires an exact match with the door trigger point computed in loadLevel.
            if (player.left == doorX && player.top == doorY) {
                GameCanvas.playSound(5, 1);

                startLevelComplete();
            }
        }
    }


    private void followPlayer() {
        centerCamera(focusTarget.left, focusTarget.top);
    }

    /**
     * Clamps the scroll so the view never shows past the map edges. Example with mapWidth 320: x =
     * 20 gives 68, clamped to 0; x = 300 gives -212, clamped to 176 - 320 = -144. Maps no larger
     * than the view are centred instead.
     */
    public void centerCamera(int x, int y) {
        scrollX = (short) (focusMarginX - x);
        if (mapWidth <= 176) {
            scrollX = (short) ((176 - mapWidth) / 2);
        } else if (scrollX > 0) {
            scrollX = 0;
        } else if (scrollX < 176 - mapWidth) {
            scrollX = (short) (176 - mapWidth);
        }

        scrollY = (short) (focusMarginY - y);
        if (mapHeight <= 168) {
            scrollY = (short) ((168 - mapHeight) / 2);
        } else if (scrollY > 0) {
            scrollY = 0;
        } else if (scrollY < 168 - mapHeight) {
            scrollY = (short) (168 - mapHeight);
        }
    }

    /**
     * Only the player stays on screen, placed just off the left edge at x -16 and y 136, standing
     * on the ground row drawn at 152.
     */
    public void startLevelComplete()
    {
        animFrame = 0;
        groundScroll = 0;
        levelEnding = false;
        reachedEnd = false;

        Screen.game.clearSprites();
        Screen.game.addSprite(player);
        player.setPosition(-16, 168 - 32);
        player.setFrame(Player.walkRightFrames[0]);

        state = 6; // level finished
    }

    /**
     * While levelEnding is false the player walks in until centred at 88 and then the ground
     * scrolls instead. Each tick turns 4 seconds into addScore(8), 2000 points; under 4 seconds
     * the rest pays timeLeft*2 units. Example: timeLeft 10 goes to 6, then 2, then 0 with 1000
     * points. Afterwards the player walks off at 176 and the next level follows 2000 ms later.
     */
    public void updateLevelComplete() throws Exception
    {
        if(!levelEnding)
        {
            int targetX = 88;
            if(player.left+8 >= targetX)
            {
                groundScroll -= player.speed;
                if(groundScroll <= -16) {
                    groundScroll = 0;
                }
            } else {
                player.setPosition(player.left + player.speed,
                        player.top);
            }
        } else
        {
            if(reachedEnd)
            {
                if(clock - lastStateChange >= 2000)
                {
                    // From level 14 play resumes at the level after the one it was entered from;
                    // otherwise the next level starts through a MapWalk screen. Either way
                    // maxLevel is raised and saved when exceeded.
                    if(level == 14) {
                        level = (short) (previousLevel + 1);
                        if(level > maxLevel)
                        {
                            maxLevel = (byte) level;
                            MainMenu.saveLevels();
                        }
                        startLevel(level);
                    } else
                    {
                        previousLevel = level;
                        level++;
                        if(level > maxLevel)
                        {
                            maxLevel = (byte) level;
                            MainMenu.saveLevels();
                        }
                        Screen.game.screen = new MapWalk(level, this);
                    }
                    lastStateChange = clock;
                }
            } else if(player.left >= 176)
            {
                reachedEnd = true;
                lastStateChange = clock;
                return;
            }
            player.setPosition(player.left + player.speed, player.top);
        }

        animFrame = (byte) ((animFrame + 1) % Player.walkRightFrames.length);
        player.setFrame(Player.walkRightFrames[animFrame]);

        if(timeLeft < 4)
        {
            addScore(timeLeft*2);
            timeLeft = 0;
            levelEnding = true;
        } else
        {
            timeLeft -= 4;
            addScore(8);
        }
        // highScore is a field of this screen, starting at 0, and only tracks scores seen here.
        if(score > highScore)
        {
            highScore = score;
        }

        game.repaint();
        game.serviceRepaints();
    }

    /**
     * Sprites are painted without scroll offset here; the title uses text 30 on level 14,
     * otherwise text 28 with level + 1, and the HUD is always drawn.
     */
    public void drawResultScreen(Graphics g)
    {
        g.setClip(viewX, viewY, 176, 168);
        g.drawImage(backgroundImage, viewX, viewY, Graphics.TOP | Graphics.LEFT);
        for(int x = groundScroll; x < 176; x+=16) {
            tileFrames[4].draw(g, x, 168-16, Graphics.TOP | Graphics.LEFT);
        }
        game.paintSprites(g, 0, 0);

        g.setFont(font);
        g.setColor(0);
        int y = viewY+10;
        int x = game.width/2;
        int align = Graphics.TOP | Graphics.HCENTER;

        if(level == 14) {
            g.drawString(TextResources.getText(30), x, 2, align);
        } else {
            g.drawString(TextResources.formatText(28, new String[] { "" + (level+1) }), x, 2, align);
        }
        y += 18;

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(TextResources.getText(11)+":", x, y, align);
        y += 12;
        g.drawString("" + highScore, x, y, align);
        y += 14;
        g.drawString(TextResources.getText(31)+":", x, y, align);
        y += 12;
        g.drawString("" + score, x, y, align);

        drawHud(g);
    }

    private void drawTiles(Graphics g) {
        byte row, column;
        // Example: scrollX -120 gives first column 7 and firstX = viewX - 8, since Java's
        // remainder keeps the dividend's sign.
        byte firstColumn = (byte) (-scrollX / 16);
        byte firstRow = (byte) (-scrollY / 16);
        if (firstColumn < 0) {
            firstColumn = 0;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        // 176/16 + 1 columns and 168/16 + 2 rows are walked so partly visible edge cells are
        // drawn, clamped to the map size.
        byte lastColumn = (byte) (firstColumn + (176 / 16));
        byte lastRow = (byte) (firstRow + ((168) / 16) + 1);
        if (lastColumn >= mapColumns) {
            lastColumn = (byte) (mapColumns - 1);
        }
        if (lastRow >= mapRows) {
            lastRow = (byte) (mapRows - 1);
        }
        int firstX;
        if (scrollX < 0) {
            firstX = viewX + scrollX % 16;
        } else {
            firstX = viewX + scrollX;
        }
        int firstY;
        if (scrollY < 0) {
            firstY = viewY + scrollY % 16;
        } else {
            firstY = viewY + scrollY;
        }
        int x, y = 0;
        // draw all of the images of the tile map:
        for (row = firstRow, y = firstY; row <= lastRow; ++row, y += 16) {
            for (column = firstColumn, x = firstX; column <= lastColumn; ++column, x += 16) {
                // Special ids (empty, hole, trapped) have no image and are left blank.
                if (tileMap[column][row] >= emptyTileId) {
                    continue;
                }

                tileFrames[tileMap[column][row]].draw(g, x, y, Graphics.TOP | Graphics.LEFT);

            }
        }
    }

    /**
     * Draws pickups, lives, time and score at fixed panel positions; lives below zero show as 0.
     */
    private void drawHud(Graphics g)
    {
        g.setClip(0,0, game.width, game.height);
        panelImage.draw(g, 0, panelY, Graphics.TOP | Graphics.LEFT);
        playerIcon.draw(g, 61, panelY+4, Graphics.TOP | Graphics.LEFT);


        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0x000000);
        g.drawString("" + remainingPickups, 22, panelY+8, Graphics.TOP | Graphics.LEFT);
        byte hudLives = lives;
        if (hudLives < 0) {
            hudLives = 0;
        }
        g.drawString("" + (hudLives), 81, panelY+8, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + timeLeft, 134, panelY+8, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + score, 45, panelY+29, Graphics.TOP | Graphics.LEFT);
    }

    public void render(Graphics g) {
        if (state == 6) { // level finished
            drawResultScreen(g);
            return;
        }

        g.setClip(viewX, viewY, 176, 168);

        // Level 14 has a plain black backdrop without clouds.
        if(level == 14)
        {
            g.setColor(0);
            g.fillRect(viewX,viewY,176,168);
        } else
        {
            g.drawImage(backgroundImage, viewX, viewY, Graphics.TOP | Graphics.LEFT);

            for (int i = 0; i < layerCount; ++i) {
                cloudImage.draw(g, cloudX[i], 0, Graphics.TOP | Graphics.LEFT);
            }
        }

        drawTiles(g);

        // Sprites and the extra-life item use the same scroll as the tiles so they stay aligned
        // with the map.
        game.paintSprites(g, scrollX, scrollY);


        if (starPositions != null) {
            playerIcon.draw(g, starPositions[0] + scrollX, starPositions[1] + scrollY, Graphics.TOP | Graphics.LEFT);
        }


        // draw hud text
        g.setClip(0,0, game.width, game.height);
        if(needsRedraw) {
            drawHud(g);
            needsRedraw = false;
        }

        // Overlays are centred horizontally at focusMarginY below the view top; the game-over
        // image appears only when lives is negative.
        switch (state) {
            case 4: // ready
                readyImage.draw(g, game.width/2, viewY+focusMarginY, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2: // paused
                g.drawString("Paused", game.width/2, viewY+focusMarginY, Graphics.TOP | Graphics.HCENTER);
                break;
            case 3: // life lost / game over
                if(lives < 0)
                    gameOverImage.draw(g, game.width/2, viewY+focusMarginY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Cells outside the map return defaultTileFlags; flag must be below the flag count read from
     * tiles.prop.
     */
    public boolean hasTileFlag(byte flag, int column, int row) {
        if (column < 0 || row < 0 || column >= mapColumns || row >= mapRows) {
            return defaultTileFlags[flag];
        }
        return tileFlags[tileMap[column][row]][flag];
    }

    /**
     * Puts the game in state 3 so update restarts the level after 1500 ms or, with lives negative,
     * runs the game-over step; clearing gameOverShown lets that step run once.
     */
    public void loseLife() {
        gameOverShown = false;
        state = 3; // life lost / game over
        --lives;
        needsRedraw = true;
        game.repaint();
        game.serviceRepaints();
        lastStateChange = clock;
    }

    /**
     * Only flag-4 cells count; the cell becomes empty, so it cannot be collected twice. The last
     * one reveals the arrow and plays sound 4, others sound 1.
     */
    public void collectTile(int column, int row) {
        if (hasTileFlag((byte) 4, column, row)) {
            --remainingPickups;
            addScore(10);
            tileMap[column][row] = emptyTileId;
            needsRedraw = true;
            if (remainingPickups == 0) {
                game.addSprite(arrowSprite);
                GameCanvas.playSound(4, 1);

            } else {
                GameCanvas.playSound(1,1);
            }
        }
    }

    /**
     * Linear search by cell coordinates; returns the first match, or null when none is found.
     */
    public CellAnimation findMapObjectAt(int x, int y) {
        for (byte i = 0; i < mapObjects.size(); ++i) {
            CellAnimation animation = (CellAnimation) mapObjects.elementAt(i);
            if (animation.cellX == x && animation.cellY == y) {
                return animation;
            }
        }
        return null;
    }

    /**
     * Drops references to this screen's assets and lists; update and render read many of these
     * fields, so the screen cannot run afterwards.
     */
    public void releaseResources() {
        tileFlags = null;
        levelList = null;
        font = null;
        readyImage = null;
        gameOverImage = null;
        panelImage = null;
        backgroundImage = null;
        yogiFrames = null;
        boboFrames = null;
        rangerFrames = null;
        tileFrames = null;
        bufferImage = null;
        backgroundGraphics = null;
        cloudImage = null;
        doorFrames = null;
        random = null;
        tileMap = null;
        player = null;
        updatables = null;
        mapObjects = null;
        rangers = null;
    }
}
