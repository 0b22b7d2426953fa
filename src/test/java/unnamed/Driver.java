package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

// starts the MIDlet in MicroEmulator without a window and drives it with keys, as a user does
public class Driver {
	public static final int FIRE = -5;
	public static final int UP = -1;
	public static final int DOWN = -2;
	public static final int LEFT = -3;
	public static final int RIGHT = -4;
	public static final int SOFT_RIGHT = -7;

	public static GameScreen start() throws Exception {
		return start("memory");
	}

	// rms: memory, or file (under user.home)
	public static GameScreen start(String rms) throws Exception {
		// Cleared so the loop below waits for the new MIDlet, not one left by an earlier start.
		BaseApp.instance = null;
		// The MIDlet's properties are read from the built manifest.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "unnamed.GameMidlet" });
		// Gives up after 10 s; the result is then null.
		long end = System.currentTimeMillis() + 10000;
		while (BaseApp.instance == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return (GameScreen) BaseApp.instance;
	}

	// a press and release, then two frames
	public static void key(GameScreen game, int code) throws Exception {
		game.keyPressed(code);
		game.keyReleased(code);
		frames(game, 2);
	}

	public static void frames(GameScreen game, int n) throws Exception {
		// Waits for n more frames of the game loop, or 10 s, without failing on timeout.
		int end = game.frameCount + n;
		long limit = System.currentTimeMillis() + 10000;
		while (game.frameCount < end && System.currentTimeMillis() < limit) {
			Thread.sleep(10);
		}
	}

	public static void waitDialog(GameScreen game, int id) throws Exception {
		// Up to 40 s; then the assert below fails, naming the dialog that is open.
		long end = System.currentTimeMillis() + 40000;
		while (game.dialogId != id && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// the frame that opens it fills it before it lets go
		synchronized (game) {
			assertEquals(id, game.dialogId);
		}
	}

	// DOWN count times, then FIRE, and waits for dialog id
	public static void choose(GameScreen game, int count, int id) throws Exception {
		for (int i = 0; i < count; i++) {
			key(game, DOWN);
		}
		key(game, FIRE);
		waitDialog(game, id);
	}

	// back to the main menu between tests
	public static void menu(GameScreen game) throws Exception {
		synchronized (game) {
			game.showMenu();
		}
		frames(game, 2);
	}

	// the texts of a widget and its descendants
	public static String texts(Widget w) {
		// Each text is followed by '|', so empty texts still show and a test can match the tree's
		// order.
		StringBuffer b = new StringBuffer(Texts.get(w.getTextId())).append('|');
		for (int i = 0; i < w.childCount(); i++) {
			b.append(texts(w.getChild(i)));
		}
		return b.toString();
	}

	// through the intro to the main menu
	public static GameScreen toMenu() throws Exception {
		return toMenu(start());
	}

	public static GameScreen toMenu(GameScreen game) throws Exception {
		waitDialog(game, 3);
		// sound off: the host here has no sound device
		key(game, LEFT);
		key(game, FIRE);
		waitDialog(game, 4);
		key(game, FIRE);
		waitDialog(game, 1);
		// The 0 key moves on from dialogs 1 and 2.
		key(game, Canvas.KEY_NUM0);
		waitDialog(game, 2);
		key(game, Canvas.KEY_NUM0);
		waitDialog(game, 6);
		return game;
	}
}
