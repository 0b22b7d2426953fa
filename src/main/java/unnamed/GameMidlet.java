/*
 * Publishes itself as BaseApp.midlet before fetching the app, shows the canvas, and forwards
 * pause, resume and destroy to the app's hooks.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private BaseApp app;

	protected void startApp() {
		BaseApp.midlet = this;
		if (app == null) {
			app = GameScreen.getInstance();
		}
		Display.getDisplay(this).setCurrent(app);
		app.onPause(false);
	}

	protected void pauseApp() {
		app.onPause(true);
	}

	protected void destroyApp(boolean unconditional) {
		app.onDestroy();
	}
}
