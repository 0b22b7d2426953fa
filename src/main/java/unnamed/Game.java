/*
 * Turns a page's blob into a course of one byte a segment and drops items not yet unlocked. It
 * then makes the current rider, human when mode is 0, and a computer rival where table 114 asks
 * for one. advanceTime steps the rival and places the camera. paintWorld draws two colour bands,
 * then obstacles, items and riders, with each segment 40 pixels wide.
 */
package unnamed;

// the concrete game: builds the course of a page and draws its world
public class Game extends GameScreen {
	// pixels of a segment of the course
	private static final int SEGMENT = 40;

	private byte[] course;
	private int map;
	private int cameraX;
	private Vertex[] corners = { new Vertex(), new Vertex(), new Vertex() };

	public void preparePage(int page, int mode, int first, int second) {
		super.preparePage(page, mode, first, second);
		byte[] blob = loadBlob(page);
		course = new byte[blob.length];
		for (int i = 0; i < blob.length; i++) {
			// Bits 2 to 5 hold the item; a locked item keeps only the height bits.
			int item = blob[i] >> 2 & 15;
			// items not unlocked are left off
			course[i] = (byte) (item > 0 && !isItemUnlocked(item - 1) ? blob[i] & 3 : blob[i]);
		}
		map = Data.getValue(114, page, 1);
		int start = Math.max(0, spawnX);
		players[0] = currentPlayer = new Player(course, mode == 0 ? 1 : 0, first, start);
		// Column 0 of the page's row set to 1 adds the rival.
		players[1] = Data.getValue(114, page, 0) == 1 ? new Player(course, 0, second, start) : null;
		soundHandler = audio;
	}

	protected void advanceTime(int elapsed) {
		if (currentPlayer == null) {
			return;
		}
		// the rival rides a step a frame while the page runs
		Player rival = players[1];
		if (elapsed == 1024 && rival != null && (state == 9 || state == 10) && currentPlayer.getState() == 2) {
			rival.advance(spawnY);
		}
		// x is in 1/1024 segments: x = 5120 is 200 pixels, and on a 240 wide canvas the camera
		// sits at 120.
		cameraX = (currentPlayer.getX() * SEGMENT >> 10) - canvasWidth / 3;
	}

	public void paintWorld(Painter g) {
		if (currentPlayer == null) {
			return;
		}
		int w = canvasWidth;
		int h = canvasHeight;
		// Column 6 places the ground line, in percent of the height.
		int ground = h * Data.getValue(106, map, 6) / 100;
		g.setColor(Data.getValue(106, map, 0));
		g.fillRect(0, 0, w, ground);
		g.setColor(Data.getValue(106, map, 1));
		g.fillRect(0, ground, w, h - ground);

		int first = Math.max(0, cameraX / SEGMENT);
		for (int s = first; s < course.length && s * SEGMENT - cameraX < w; s++) {
			int x = s * SEGMENT - cameraX;
			int height = course[s] & 3;
			if (height > 0) {
				g.setColor(Data.getValue(106, map, 2));
				fillTriangle(g, vertex(0, x - 8, ground), vertex(1, x, ground - height * 12), vertex(2, x + 8, ground));
			}
			if ((course[s] >> 2 & 15) > 0) {
				g.setColor(Data.getValue(106, map, 3));
				drawTriangle(g, vertex(0, x + SEGMENT / 2 - 5, ground - 30), vertex(1, x + SEGMENT / 2, ground - 40), vertex(2, x + SEGMENT / 2 + 5, ground - 30));
			}
		}
		// Drawn from the last, so the rider at index 0 ends on top.
		for (int i = players.length - 1; i >= 0; i--) {
			Player p = players[i];
			if (p != null) {
				int x = (p.getX() * SEGMENT >> 10) - cameraX;
				int y = ground - (p.getY() * 12 >> 10);
				g.setColor(Data.getValue(106, map, p == currentPlayer ? 4 : 5));
				fillTriangle(g, vertex(0, x - 7, y), vertex(1, x + 7, y), vertex(2, x, y - 18));
			}
		}
	}

	private Vertex vertex(int i, int x, int y) {
		// The three corners are reused, so each call overwrites the vertex of that index;
		// coordinates are shifted into 1/1024 pixels.
		Vertex v = corners[i];
		v.x = x << 10;
		v.y = y << 10;
		return v;
	}
}
