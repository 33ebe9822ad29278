/*
 * Goes through the story pause menu from level 0: row 0 resumes, rows 1 and 2 ask a question that
 * right soft cancels and left soft confirms (row 1 back into play at GameScreen state 12, row 2 to
 * the main menu), and rows 3 and 4 open main-menu states 7 and 4, which right soft leaves for the
 * paused game.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The pause menu of a story level and each of its rows. */
public class PauseTest {
	static MainMenuScreen menu;

	/** Waits for play with the rules dialog (closed with fire, as any tip after it), then pauses. */
	static GameScreen playAndPause() throws Exception {
		GameScreen game = (GameScreen) Phone.waitState(GameScreen.class, 14);
		Phone.waitFor("the rules", () -> BaseScreen.dialogVisible);
		// Fire closes the rules and any tip after them, and right soft pauses once no dialog is
		// up; 30 presses bound the loop.
		for (int i = 0; i < 30 && !game.settings.paused; i++) {
			Phone.press(BaseScreen.dialogVisible ? Phone.FIRE : Phone.RIGHT_SOFT);
		}
		assertTrue(game.settings.paused);
		assertEquals(0, game.selectedIndex);
		return game;
	}

	static void row(GameScreen game, int row) throws Exception {
		while (game.selectedIndex != row) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void pauseMenuRows() throws Exception {
		menu = Phone.toMenu();
		Phone.press(Phone.FIRE);
		Phone.waitState(MainMenuScreen.class, 9);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 8);
		Phone.waitFor("the flag", () -> (Integer) Phone.get(menu, "scrollX") == 0 && (Integer) Phone.get(menu, "scrollY") == 0);
		Phone.press(Phone.FIRE);
		GameScreen game = playAndPause();

		Phone.press(Phone.FIRE);
		assertFalse(game.settings.paused);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(game.settings.paused);
		row(game, 1);
		assertEquals(1, game.dialogType);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, game.dialogType);
		assertTrue(game.settings.paused);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(GameScreen.class, 12);
		assertFalse(game.settings.paused);
		// The result is not kept: later checks compare against the first GameScreen, so play
		// resumes on that same object.
		playAndPause();

		row(game, 3);
		Phone.waitState(MainMenuScreen.class, 7);
		assertSame(game, Phone.get(menu, "pendingScreen"));
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(game, Phone.panel());
		assertTrue(game.settings.paused);
		row(game, 4);
		Phone.waitState(MainMenuScreen.class, 4);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(game, Phone.panel());
		// Leaving the help screen clears the menu's reference to the game.
		assertNull(Phone.get(menu, "pendingScreen"));

		row(game, 2);
		assertEquals(2, game.dialogType);
		Phone.press(Phone.RIGHT_SOFT);
		assertSame(game, Phone.panel());
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
	}
}
