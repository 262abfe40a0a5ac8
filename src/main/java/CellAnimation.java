/**
 * Animates one tile-map cell by writing frames into the game's tile map every 50 ms up to the hole
 * tile, holding for 3000 ms, then stepping back to the starting tile and deregistering itself;
 * construction registers it with both game lists.
 */
public class CellAnimation implements Updatable {
	public byte state;
	public GameScreen game;
	private byte[] frames = {0, 1, (byte)2, (byte)3, (byte)GameScreen.holeTileId};
	public short cellX;
	public short cellY;
	private byte frame = 0;
	public long lastTime = 0;
	public CellAnimation(GameScreen game, int cellX, int cellY, byte tileId) {
		this.game = game;
		// Slot 0 holds the caller's tile, so closing ends by restoring it.
		frames[0] = tileId;
		this.cellX = (short)cellX;
		this.cellY = (short)cellY;
		lastTime = game.clock;
		state = 0;
		game.mapObjects.addElement(this);
		game.updatables.addElement(this);
	}
	// Keeps at least 1500 ms of the 3000 ms hold time remaining.
	public void clampTimer() {
		// For example, 2000 ms elapsed leaves 1000, so lastTime becomes clock minus 1500.
		if (3000 - (game.clock - lastTime) < 1500) {
			lastTime = game.clock - 1500;
		}
	}
	// States: 0 = opening frames, 1 = holding, 2 = closing frames, 3 = finished.
	public void update() {
		switch (state) {
		case 0:
			if (game.clock - lastTime >= 50) {
				frame++;
				if (frame >= frames.length) {
					// Leaves frame on the hole tile so closing starts from it.
					frame--;
					state = 1;
				} else {
					game.tileMap[cellX][cellY] = frames[frame];
				}
				lastTime = game.clock;
			}
			break;
		case 1:
			if (game.clock - lastTime >= 3000) {
				state = 2;
				lastTime = game.clock;
			}
			break;
		case 2:
			if (game.clock - lastTime >= 50) {
				frame--;
				if (frame < 0) {
					state = 3;
					game.updatables.removeElement(this);
					game.mapObjects.removeElement(this);
				} else {
					game.tileMap[cellX][cellY] = frames[frame];
				}
				lastTime = game.clock;
			}
			break;
		default:
			break;
		}
	}
}
