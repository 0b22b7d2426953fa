package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// playing pages in one running MIDlet, driven with keys
public class GameTest {
	/**
	 * All tests share one running game, so progress one makes stays for the next.
	 */
	private static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Driver.toMenu();
	}

	// from the main menu to the page info of page number (1..7) of the first category
	private static void pageInfo(int number) throws Exception {
		Driver.menu(game);
		// The first menu item leads to 18, its second item to 35, then number - 1 steps down to
		// the page.
		Driver.choose(game, 0, 18);
		Driver.choose(game, 1, 35);
		Driver.choose(game, number - 1, 13);
	}

	// the dialog's root is centred on the screen, also where a child is as wide as the screen
	private static void assertCentred() {
		Rect root = game.currentDialog.getBounds();
		// Centred when left + right equals the screen width, within 1 for halving.
		assertEquals(game.canvasWidth, root.left + root.right, 1);
	}

	@Test
	public void rateARaceUnlockARewardDemoAndNext() throws Exception {
		pageInfo(1);
		assertCentred();
		Driver.choose(game, 0, 25);
		assertEquals(9, game.state);
		assertEquals(1, game.currentPlayer.getFlags() & 1);
		assertNull(game.players[1]);
		Driver.waitDialog(game, 15);
		assertCentred();
		// a ride without a jump crashes on each obstacle: one star, one point, the first reward
		assertEquals(1, game.pageScore);
		assertTrue(Texts.get(152).startsWith("New best! 0:0"));
		String results = Driver.texts(game.currentDialog);
		assertTrue(results, results.indexOf("Well done!") > 0 && results.indexOf("Rider Racer unlocked") > 0);
		assertTrue(game.checkCondition(Command.make(21, 1)));

		Driver.choose(game, 0, 33);
		Driver.choose(game, 2, 25);
		assertEquals(10, game.state);
		assertEquals(0, game.currentPlayer.getKind());
		Driver.waitDialog(game, 33);
		Driver.choose(game, 1, 13);
		assertEquals("Score", Texts.get(27));
	}

	@Test
	public void jumpsAndTricksScoreOnAScorePage() throws Exception {
		pageInfo(2);
		Driver.choose(game, 0, 25);
		Player player = game.currentPlayer;
		// Waits a frame at a time, with no limit, until the player reaches state 2.
		while (player.getState() != 2) {
			Driver.frames(game, 1);
		}
		Driver.key(game, Driver.FIRE);
		// FIRE locks the player; KEY_NUM6 then scores 50 as the first of a combo.
		assertTrue(player.isLocked());
		Driver.key(game, javax.microedition.lcdui.Canvas.KEY_NUM6);
		assertEquals(1, player.getPopupCount());
		assertEquals(50, player.getScore());
		assertEquals(1, player.getCombo());
		// SOFT_RIGHT leaves the page for dialog 17.
		Driver.key(game, Driver.SOFT_RIGHT);
		Driver.waitDialog(game, 17);
	}

	@Test
	public void theRaceOfTypeOneHasAComputerRival() throws Exception {
		pageInfo(3);
		Driver.choose(game, 0, 25);
		assertNotNull(game.players[1]);
		assertEquals(0, game.players[1].getKind());
		// 40 frames give the rival time to move past x 0.
		Driver.frames(game, 40);
		assertTrue(game.players[1].getX() > 0);
		Driver.key(game, Driver.SOFT_RIGHT);
		Driver.waitDialog(game, 17);
	}
}
