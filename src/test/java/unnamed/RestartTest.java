/*
 * Runs the program twice against record stores kept in files under a fresh user.home. It checks
 * that values and conditions set in the first run are read back in the second, and that a later
 * menu sequence clears them. The first run finishes a ride, checks Data values and an achievement
 * text, and leaves through the menu after seven DOWN presses. The second run checks the stored
 * state before and after the reset choices.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

// progress kept across starts, on record stores in files
public class RestartTest {
	@Test
	public void progressAchievementsAndSettingsStayUntilReset() throws Exception {
		// createTempFile reserves a unique name, and deleting it and then calling mkdirs turns
		// that name into an empty directory, so no stores from earlier runs are found.
		File home = File.createTempFile("program", "");
		home.delete();
		home.mkdirs();
		System.setProperty("user.home", home.getPath());

		GameScreen game = Driver.toMenu(Driver.start("file"));
		Driver.choose(game, 0, 18);
		Driver.choose(game, 1, 35);
		Driver.choose(game, 0, 13);
		Driver.choose(game, 0, 25);
		Driver.waitDialog(game, 15);
		// the first finished page unlocks its achievement, shown on the overlay while it plays
		assertTrue(Data.getValue(117, 0, 5) != 0);
		assertEquals(1, Data.getValue(101, 7, 4));
		assertEquals(1, Data.getValue(101, 10, 4));
		assertTrue(Data.getValue(101, 6, 4) > 0);
		Driver.menu(game);
		Driver.choose(game, 2, 11);
		assertEquals("First ride|Unlocked|", Driver.texts(game.currentDialog.find(35).getChild(0)).substring(1));
		Driver.menu(game);
		// Exit leaves the program
		for (int i = 0; i < 7; i++) {
			Driver.key(game, Driver.DOWN);
		}
		game.keyPressed(Driver.FIRE);
		// Waiting a second after FIRE lets the exit finish before Driver.start opens the same
		// directory again.
		Thread.sleep(1000);

		game = Driver.start("file");
		Driver.waitDialog(game, 3);
		assertEquals(15, game.currentDialog.find(29).getChild(0).getTextId());
		Driver.toMenu(game);
		// These conditions can hold only because the second start read the first run's state back
		// from the files.
		assertTrue(game.checkCondition(Command.make(28, 1)));
		assertTrue(game.checkCondition(Command.make(21, 1)));
		assertTrue(game.checkCondition(Command.make(19, 8)));
		assertEquals(1, Data.getValue(101, 7, 4));
		assertTrue(Data.getValue(117, 0, 5) != 0);

		// After these three choices, the same conditions read false and the value at 101, 7 reads
		// zero.
		Driver.choose(game, 4, 9);
		Driver.choose(game, 2, 20);
		Driver.choose(game, 0, 9);
		assertFalse(game.checkCondition(Command.make(28, 1)));
		assertFalse(game.checkCondition(Command.make(19, 8)));
		assertEquals(0, Data.getValue(101, 7, 4));
	}
}
