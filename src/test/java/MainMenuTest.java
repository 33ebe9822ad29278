/*
 * Walks the main menu by its row index, read by reflection: wrap-around, the screen state each row
 * opens, the exit question, the about text, scrolling help pages and the three entry lists. The
 * tests share one MIDlet run through Phone.menu, so each one ends back at state 3 for the next.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's rows, the help pages and lists, the about page. */
public class MainMenuTest {
	/**
	 * The field is a byte, hence the Byte cast.
	 */
	static int menuIndex(MainMenuScreen menu) throws Exception {
		return ((Byte) Phone.get(menu, "menuIndex")).intValue();
	}

	/** Moves to the row given and opens it. */
	static void open(MainMenuScreen menu, int row) throws Exception {
		// Down wraps from row 5 to row 0, so this loop also reaches a row above the current one.
		while (menuIndex(menu) != row) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void rowsWrapOpenTheirScreensAndBackAsksToExit() throws Exception {
		MainMenuScreen menu = Phone.menu();
		while (menuIndex(menu) != 0) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.UP);
		assertEquals(5, menuIndex(menu));
		Phone.press(Phone.DOWN);
		assertEquals(0, menuIndex(menu));
		// Pairs of a row and the state it opens: row 1 opens 15, row 3 opens 7, and rows 4 and 5
		// open states of their own number; right soft leads each back to state 3.
		int[] rows = { 1, 15, 3, 7, 4, 4, 5, 5 };
		for (int i = 0; i < rows.length; i += 2) {
			open(menu, rows[i]);
			Phone.waitState(MainMenuScreen.class, rows[i + 1]);
			Phone.press(Phone.RIGHT_SOFT);
			Phone.waitState(MainMenuScreen.class, 3);
		}
		// Row 0 starts story mode at the opening dialogue (state 9); right soft skips to the map
		// (state 8), which takes keys only once its flag stops gliding.
		open(menu, 0);
		Phone.waitState(MainMenuScreen.class, 9);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 8);

		Phone.waitFor("the flag", () -> (Integer) Phone.get(menu, "scrollX") == 0 && (Integer) Phone.get(menu, "scrollY") == 0);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(menu.exitConfirm);
		// While the exit question is up, down leaves the row unchanged.
		Phone.press(Phone.DOWN);
		assertEquals(0, menuIndex(menu));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(menu.exitConfirm);
		assertEquals(3, Phone.state(menu));
	}

	@Test
	public void aboutShowsTheServiceText() throws Exception {
		MainMenuScreen menu = Phone.menu();
		open(menu, 5);
		Phone.waitState(MainMenuScreen.class, 5);
		assertEquals(GameConfig.getInstance().serviceEmail, Phone.get(Phone.get(menu, "dialog"), "text"));
		Phone.press(Phone.FIRE);
		assertEquals(5, Phone.state(menu));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
	}

	@Test
	public void helpPagesScrollAndListsOpenTheirEntries() throws Exception {
		MainMenuScreen menu = Phone.menu();
		// The emulator's small font fits the rules on one page; three times the text must scroll.
		String rules = menu.settings.helpPages[0];
		// Restored below, so later tests see the original page.
		menu.settings.helpPages[0] = rules + "\n" + rules + "\n" + rules;
		open(menu, 4);
		Phone.waitState(MainMenuScreen.class, 4);
		Object text = Phone.get(menu, "dialog");
		Phone.press(Phone.FIRE);
		assertEquals(0, Phone.get(menu, "subCursor"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.get(text, "firstLine"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(2, Phone.get(text, "firstLine"));
		Phone.press(Phone.UP);
		assertEquals(1, Phone.get(text, "firstLine"));
		Phone.press(Phone.FIRE);
		assertEquals(-1, Phone.get(menu, "subCursor"));
		menu.settings.helpPages[0] = rules;

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(menu.settings.helpPages[1], Phone.get(text, "text"));
		Phone.press(Phone.DOWN);
		assertEquals(0, Phone.get(text, "firstLine"));
		Phone.press(Phone.FIRE);

		// treasures 0-7, artifacts 8-14, others 15-18: up wraps to the last entry of each list
		int[] first = { 0, 8, 15 };
		int[] last = { 7, 14, 18 };
		for (int i = 0; i < 3; i++) {
			final int list = i;
			Phone.press(Phone.DOWN);
			assertEquals(2 + list, Phone.get(menu, "menuCursor"));
			Phone.press(Phone.FIRE);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE);
			assertTrue((Boolean) Phone.get(menu, "subSelected"));
			Phone.waitFor("entry " + (first[list] + 1), () -> (Integer) Phone.get(menu.settings, "shownTreasure") == first[list] + 1);
			Phone.press(Phone.FIRE);
			// From the second entry one up returns to the first and the next wraps to the list's
			// last: for list 1 that is entry 9, then 8, then 14.
			Phone.press(Phone.UP);
			Phone.press(Phone.UP);
			Phone.press(Phone.FIRE);
			Phone.waitFor("entry " + last[list], () -> (Integer) Phone.get(menu.settings, "shownTreasure") == last[list]);
			Phone.press(Phone.FIRE);
			assertFalse((Boolean) Phone.get(menu, "subSelected"));
			Phone.press(Phone.RIGHT_SOFT);
			assertEquals(-1, Phone.get(menu, "subCursor"));
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
	}
}
