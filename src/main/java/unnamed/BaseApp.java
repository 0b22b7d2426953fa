/*
 * Runs the game as a full-screen canvas with its own frame thread. On each frame the thread copies
 * the tap bits, runs initialize, sizeChanged and startGame on the first frame only, then runs
 * onUpdate under the canvas lock. It then repaints and sleeps out the rest of a 60 ms budget. Key
 * callbacks only set bits in held, pressed and tapping, and the game reads them through wasPressed
 * and isKeyPressed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// the canvas: a frame every 60 ms on its own thread; key events only record bits
public abstract class BaseApp extends Canvas implements Runnable {
	public static BaseApp instance;
	/**
	 * Must hold the MIDlet before create runs, since create casts it to read MIDlet-Name.
	 */
	public static Object midlet;

	/**
	 * Bits for KEY_NUM0 to KEY_NUM9, indexed by keyCode - KEY_NUM0.
	 */
	private static final int[] NUM_KEYS = { 32, 64, 128, 256, 8192, 1024, 512, 4096, 2048, 16384 };

	public String[] launchArgs;
	public int frameCount;
	public int frameTime;
	public int canvasWidth;
	public int canvasHeight;

	private Thread thread;
	private boolean running;
	private boolean started;
	private Painter painter = new Painter();
	private int held;
	private int pressed;
	// presses of the frame before, so that a short tap is held for one frame
	private int tapped;
	private int tapping;

	/**
	 * Always builds a Game; the launch argument falls back to the MIDlet-Name property when args
	 * is null or empty.
	 */
	public static BaseApp create(String args) {
		instance = new Game();
		String name = ((MIDlet) midlet).getAppProperty("MIDlet-Name");
		instance.launchArgs = new String[] { args != null && args.length() > 0 ? args : name };
		instance.setFullScreenMode(true);
		instance.sizeChanged(instance.getWidth(), instance.getHeight());
		instance.running = true;
		(instance.thread = new Thread(instance)).start();
		return instance;
	}

	public Object getMidlet() {
		return midlet;
	}

	// leaves the program
	public void stop() {
		onDestroy();
		((MIDlet) midlet).notifyDestroyed();
	}

	public void shutdown() {
		running = false;
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			synchronized (this) {
				tapped = tapping;
				tapping = 0;
				if (!started) {
					initialize();
					sizeChanged(getWidth(), getHeight());
					startGame();
					started = true;
				}
				onUpdate();
			}
			repaint();
			serviceRepaints();
			frameCount++;
			frameTime = (int) (System.currentTimeMillis() - start);
			try {
				// A frame that took 20 ms sleeps 40; one that took 70 ms still sleeps 5.
				Thread.sleep(Math.max(5, 60 - frameTime));
			} catch (InterruptedException e) {
				// An interrupt ends the frame thread.
				return;
			}
		}
	}

	protected void paint(Graphics g) {
		if (started) {
			painter.g = g;
			paint(painter);
		}
	}

	protected abstract void paint(Painter g);

	public void sizeChanged(int w, int h) {
		canvasWidth = w;
		canvasHeight = h;
	}

	private int keyBits(int keyCode) {
		int bits = 0;
		// A number key and its game action combine: where KEY_NUM2 maps to UP, the result is 128 |
		// 1 = 129.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			bits = NUM_KEYS[keyCode - KEY_NUM0];
		} else if (keyCode == -6) {
			// These three codes give a single bit with no game action; BaseScreen reads 524288 and
			// 262144 as button-bar cells 0 and 1, and 1048576 as back.
			return 524288;
		} else if (keyCode == -7) {
			return 262144;
		} else if (keyCode == -8) {
			return 1048576;
		}
		try {
			switch (getGameAction(keyCode)) {
			case UP:
				return bits | 1;
			case DOWN:
				return bits | 2;
			case LEFT:
				return bits | 4;
			case RIGHT:
				return bits | 8;
			case FIRE:
				return bits | 16;
			default:
				return bits;
			}
		} catch (IllegalArgumentException e) {
			return bits;
		}
	}

	protected void keyPressed(int keyCode) {
		int bits = keyBits(keyCode);
		held |= bits;
		pressed |= bits;
		tapping |= bits;
	}

	protected void keyReleased(int keyCode) {
		// Only held is cleared; pressed stays until wasPressed or resetInput consumes it.
		held &= ~keyBits(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		onTouch();
	}

	protected void showNotify() {
		onVisibilityChanged(true);
	}

	protected void hideNotify() {
		onVisibilityChanged(false);
		onPause(true);
		onTouch();
	}

	// a key of mask pressed since the last ask
	public boolean wasPressed(int mask) {
		boolean was = (pressed & mask) != 0;
		pressed &= ~mask;
		return was;
	}

	public boolean isKeyPressed(int mask) {
		return ((held | tapped) & mask) != 0;
	}

	public void resetInput() {
		pressed = 0;
	}

	public boolean isPrimaryHeld() {
		// 1040 = 1024 | 16, that is KEY_NUM5 or FIRE; the next three pair KEY_NUM2 with UP (129),
		// KEY_NUM4 with LEFT (8196) and KEY_NUM6 with RIGHT (520).
		return isKeyPressed(1040);
	}

	public boolean isSecondaryHeld() {
		return isKeyPressed(129);
	}

	public boolean isTertiaryHeld() {
		return isKeyPressed(8196);
	}

	public boolean isQuaternaryHeld() {
		return isKeyPressed(520);
	}

	protected abstract void initialize();

	protected abstract void startGame();

	protected abstract void onUpdate();

	protected abstract void onPause(boolean pause);

	public abstract void onDestroy();

	public abstract void onTouch();

	public abstract void onVisibilityChanged(boolean show);
}
