/*
 * Drives the menu dialogs of one running MIDlet with keys and checks the widget trees and texts
 * they show. The MIDlet is started once for the class, and before each test the Driver returns it
 * to the main menu. Each test moves through dialogs with Driver.choose and then inspects
 * game.currentDialog, the Texts table, conditions and settings.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the menu dialogs, driven with keys in one running MIDlet
public class MenuTest {
	private static GameScreen game;

	@BeforeClass
	public static void start() throws Exception {
		game = Driver.toMenu();
	}

	/**
	 * The MIDlet is shared, so each test starts from the main menu whatever the last one left
	 * open.
	 */
	@Before
	public void toMenu() throws Exception {
		Driver.menu(game);
	}

	@Test
	public void categoriesPagesAndPageInfo() throws Exception {
		Driver.choose(game, 0, 18);
		Widget categories = game.currentDialog.find(22);
		// On fresh progress the second category is open and the third is locked.
		assertTrue(categories.getChild(1).isEnabled());
		assertFalse(categories.getChild(2).isEnabled());
		Driver.choose(game, 1, 35);
		assertEquals("Meadow", Texts.get(43));
		Widget pages = game.currentDialog.find(22);
		assertEquals(7, pages.childCount());
		// The first cell of a page shows the image held in column 1 of row 0 of table 76.
		assertEquals(Data.getValue(76, 0, 1), imageOf(pages.getChild(0).getCell(0)));
		assertEquals("Race|", Driver.texts(pages.getChild(0).getCell(1)));

		Driver.choose(game, 0, 13);
		String info = Driver.texts(game.currentDialog);
		assertTrue(info, info.startsWith("|Race|"));
		// The time as Texts.formatTime writes it, here for 7600 ms.
		assertTrue(info, info.indexOf("0:07.60") > 0);
		assertTrue(info, info.indexOf("rider Racer") > 0);
		assertEquals(1, game.currentDialog.findDeep(44).childCount() - 1);
		Driver.choose(game, 3, 35);
	}

	@Test
	public void specialPageOpensItsHint() throws Exception {
		Driver.choose(game, 0, 18);
		Driver.choose(game, 0, 34);
		Driver.choose(game, 0, 29);
		assertTrue(Driver.texts(game.currentDialog).indexOf(Texts.get(244)) > 0);
	}

	@Test
	public void riderChoiceThenResetProgress() throws Exception {
		// Runs under the game's lock, as Driver.menu does, so the command does not interleave with
		// a frame.
		synchronized (game) {
			// a point reaches the first reward: the second rider
			game.onCommand(Command.make(56, 1));
		}
		Driver.choose(game, 0, 18);
		Driver.choose(game, 1, 35);
		Driver.choose(game, 0, 13);
		Driver.choose(game, 1, 12);
		assertEquals(240, game.currentDialog.find(29).getChild(0).getTextId());
		Widget speed = game.currentDialog.find(58).getChild(0).find(61);
		int before = imageOf(speed.getChild(1));
		// RIGHT moves to the next rider: the text changes from 240 to 241 and the speed bar's
		// image changes with it.
		Driver.key(game, Driver.RIGHT);
		assertEquals(241, game.currentDialog.find(29).getChild(0).getTextId());
		assertTrue(before != imageOf(speed.getChild(1)));
		Driver.key(game, Driver.FIRE);
		Driver.waitDialog(game, 13);
		assertEquals(1, game.getSetting(0));

		Driver.menu(game);
		Driver.choose(game, 4, 9);
		Driver.choose(game, 2, 20);
		Driver.choose(game, 1, 9);
		Driver.choose(game, 2, 20);
		Driver.choose(game, 0, 9);
		// After the steps through dialogs 9 and 20, the unlock made at the start of the test is
		// gone and setting 0 is back to 0.
		assertFalse(game.checkCondition(Command.make(21, 1)));
		assertEquals(0, game.getSetting(0));
	}

	@Test
	public void itemsListTheUnlockedItems() throws Exception {
		Driver.choose(game, 1, 31);
		String items = Driver.texts(game.currentDialog.find(35));
		assertTrue(items, items.startsWith("||Wheels|||Wheel|I|||Wheel I|Grip on the ground|"));
		assertTrue(items, items.indexOf("|Boards|") > 0 && items.indexOf("Helmet I") > 0 && items.indexOf("Wheel III") < 0);
		assertEquals(7, game.currentDialog.find(35).childCount());
	}

	@Test
	public void achievementsShowTheirDescriptionOnFire() throws Exception {
		Driver.choose(game, 2, 11);
		Widget list = game.currentDialog.find(35);
		assertEquals(24, list.childCount());
		assertEquals("First ride|0/1|", Driver.texts(list.getChild(0)).substring(1));
		Driver.key(game, Driver.FIRE);
		assertTrue(Driver.texts(list.getChild(0)).endsWith("Finish a page|"));
		Driver.key(game, Driver.DOWN);
		// After DOWN the first entry no longer holds a template-20 child.
		assertNull(list.getChild(0).find(20));
		Driver.choose(game, 3, 11);
		assertTrue(Driver.texts(list.getChild(4)).endsWith("???|"));
	}

	@Test
	public void statisticsShowTheCountersNotHidden() throws Exception {
		Driver.choose(game, 3, 10);
		Widget list = game.currentDialog.find(35);
		assertEquals(25, list.childCount());
		assertEquals("Progress|0%|", Driver.texts(list.getChild(0)).substring(1));
	}

	@Test
	public void helpAndMoreGames() throws Exception {
		Driver.choose(game, 5, 26);
		assertTrue(Driver.texts(game.currentDialog).indexOf("Ride to the end") > 0);
		Driver.choose(game, 0, 6);
		// The value of LinkConfig.url decides the dialog: "nolink" leads to 8, a URL to 7. It is
		// set back to null so it does not carry into other tests.
		LinkConfig.url = "nolink";
		Driver.choose(game, 6, 8);
		Driver.choose(game, 0, 6);
		LinkConfig.url = "http://localhost/";
		Driver.choose(game, 6, 7);
		assertNotNull(game.currentDialog.find(22));
		LinkConfig.url = null;
	}

	private static int imageOf(Widget w) throws Exception {
		java.lang.reflect.Field f = Widget.class.getDeclaredField("image");
		// The field is private and Widget has no getter for it.
		f.setAccessible(true);
		return f.getInt(w);
	}
}
