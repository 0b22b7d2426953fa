package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void introKeepsSoundChoiceAndReachesMainMenu() throws Exception {
		GameScreen game = Driver.start();
		Driver.waitDialog(game, 0);
		Driver.waitDialog(game, 3);
		// LEFT switches the sound choice to text 15; FIRE then writes 0 as store 0's first byte.
		Driver.key(game, Driver.LEFT);
		assertEquals(15, game.currentDialog.find(29).getChild(0).getTextId());
		Driver.key(game, Driver.FIRE);
		Driver.waitDialog(game, 4);
		assertEquals(0, Data.openStore(0).readByte());
		Driver.key(game, Driver.FIRE);
		Driver.waitDialog(game, 1);
		// KEY_NUM0 skips dialogs 1 and 2.
		Driver.key(game, Canvas.KEY_NUM0);
		Driver.waitDialog(game, 2);
		Driver.key(game, Canvas.KEY_NUM0);
		Driver.waitDialog(game, 6);
		assertEquals(8, game.state);
		// rows that data.txt skips read as zeros, not as the entry before's numbers
		assertEquals(0, Data.getValue(79, 0, 2));

		// the focused row is marked, and moves with DOWN
		Widget list = game.currentDialog.find(22);
		// Style 2 marks the focused row, style 1 the others.
		assertEquals(2, list.getChild(0).getChild(0).getStyle());
		Driver.key(game, Driver.DOWN);
		assertEquals(1, list.getChild(0).getChild(0).getStyle());
		assertEquals(2, list.getChild(1).getChild(0).getStyle());
	}
}
