/*
 * Drives one shared GameScreen, brought to the menu once in start(), through rides and checks what
 * pausing does to them. Each test begins with ride(), which goes from the menu through four
 * choices and then steps frames until the current player's state is 2. The first test pauses with
 * the back key, and the second pauses through hideNotify and then uses onTouch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// pause and interruption, in one running MIDlet
public class PauseTest {
	private static final int BACK = -8;
	private static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Driver.toMenu();
	}

	private static Player ride() throws Exception {
		Driver.menu(game);
		Driver.choose(game, 0, 18);
		Driver.choose(game, 1, 35);
		Driver.choose(game, 1, 13);
		Driver.choose(game, 0, 25);
		// Stepping one frame at a time stops the loop on the first frame where the player reaches
		// state 2, before any key is sent.
		while (game.currentPlayer.getState() != 2) {
			Driver.frames(game, 1);
		}
		return game.currentPlayer;
	}

	@Test
	public void pauseStandsStillThenResumeSoundRestartAndMenu() throws Exception {
		Player player = ride();
		Driver.key(game, BACK);
		Driver.waitDialog(game, 17);
		// This x, read once the dialog is up, is the baseline: ten frames later it must be
		// unchanged, and five frames after the resume choice it must be larger.
		int x = player.getX();
		Driver.frames(game, 10);
		assertEquals(x, player.getX());

		Driver.choose(game, 0, 25);
		assertEquals(9, game.state);
		Driver.frames(game, 5);
		assertTrue(player.getX() > x);

		Driver.key(game, Driver.SOFT_RIGHT);
		Driver.waitDialog(game, 17);
		Driver.choose(game, 3, 3);
		Driver.choose(game, 0, 17);

		// The counter is read before the choice, so the assertion checks an increase of exactly
		// one whatever earlier tests left in it.
		int restarts = Data.getValue(101, 8, 4);
		Driver.choose(game, 1, 13);
		assertEquals(restarts + 1, Data.getValue(101, 8, 4));
		Driver.choose(game, 0, 25);
		Driver.key(game, BACK);
		Driver.choose(game, 2, 6);
		assertEquals(8, game.state);
	}

	@Test
	public void hidingPausesAPageAndATouchInTheMenusOpensContinue() throws Exception {
		ride();
		// hideNotify runs while holding the game's monitor, so it cannot interleave with other
		// code that locks on game.
		synchronized (game) {
			game.hideNotify();
		}
		Driver.waitDialog(game, 17);
		assertEquals(11, game.state);

		Driver.menu(game);
		Driver.choose(game, 1, 31);
		synchronized (game) {
			game.onTouch();
		}
		Driver.waitDialog(game, 16);
		Driver.choose(game, 0, 31);
		assertEquals(8, game.state);
	}
}
