import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The opening of a level: the mode's rules, then the stage's treasure, then play. */
public class LevelStartTest {
	private static String text(GameScreen screen) throws Exception {
		return (String) Phone.get(screen.dialog, "text");
	}

	private static int countdown(GameScreen screen) throws Exception {
		return ((Integer) Phone.get(screen, "countdown")).intValue();
	}

	private static GameScreen rulesShown() throws Exception {
		GameScreen screen = (GameScreen) Phone.waitState(GameScreen.class, 14);
		Phone.waitFor("rules", new Phone.Check() {
			public boolean ok() {
				return BaseScreen.dialogVisible;
			}
		});
		return screen;
	}

	/** Holds the game loop between frames so that the next frame's tick takes the count to 9 and its key to 10. */
	private static void keyEndsTheDelay(GameScreen screen) throws Exception {
		Field held = GameCanvas.class.getDeclaredField("paused");
		held.setAccessible(true);
		held.setBoolean(GameMidlet.getCanvas(), true);
		Phone.frames(2);
		assertTrue(countdown(screen) > 0);
		Field count = GameScreen.class.getDeclaredField("countdown");
		count.setAccessible(true);
		count.setInt(screen, 8);
		GameMidlet.getCanvas().keyPressed(Phone.DOWN);
		held.setBoolean(GameMidlet.getCanvas(), false);
		Phone.frames(2);
		GameMidlet.getCanvas().keyReleased(Phone.DOWN);
	}

	@Test
	public void storyRulesThenTreasureAtLevelOneAndRulesAloneAtLevelZero() throws Exception {
		MainMenuScreen menu = Phone.toMenu();
		GameProgress settings = menu.settings;
		Phone.press(Phone.FIRE);
		Phone.waitState(MainMenuScreen.class, 9);
		Phone.press(Phone.RIGHT_SOFT);
		Boards.mapAtRest();
		Phone.press(Phone.FIRE);
		// a key pressed in the start delay, the one that ends it, still lets the rules open
		keyEndsTheDelay((GameScreen) Phone.waitState(GameScreen.class, 14));
		GameScreen screen = rulesShown();
		GameBoard board = Boards.board(screen);
		assertEquals(settings.modeDescs[0], text(screen));
		assertFalse(board.playing);
		Phone.press(Phone.FIRE);
		assertEquals(-100, countdown(screen));
		assertTrue(board.playing);

		// back to the menu through the pause menu, then level 1
		Phone.waitFor("no tip", new Phone.Check() {
			public boolean ok() throws Exception {
				if (BaseScreen.dialogVisible) {
					Phone.press(Phone.FIRE);
				}
				return !BaseScreen.dialogVisible;
			}
		});
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
		settings.setLevel(1);
		settings.maxReached = 1;
		settings.bonusCount = 1;
		Phone.press(Phone.FIRE);
		Boards.mapAtRest();
		Phone.press(Phone.FIRE);
		screen = rulesShown();
		assertEquals(settings.modeDescs[0], text(screen));
		Phone.press(Phone.FIRE);
		// treasure 0's description over the dialog
		assertTrue(BaseScreen.dialogVisible);
		assertEquals(0, countdown(screen));
		assertFalse(board.playing);
		Phone.press(Phone.FIRE);
		assertFalse(BaseScreen.dialogVisible);
		assertTrue(board.playing);
	}
}
