/*
 * Checks the end of the story: winning stage 26 marks every stage cleared, fire then plays
 * dialogue group 10 into the final game in mode 2, and winning that returns to dialogue group 0
 * with level, mode and the cleared flag reset.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** After the last stage, story mode plays dialogue group 10 and the final game in mode 2. */
public class FinalStageTest {
	/**
	 * Wins a level by setting the collected count to the password goal, with the game paused for
	 * two frames so the loop does not run while the field changes.
	 */
	private static void win(GameBoard board) throws Exception {
		GameProgress.getInstance().paused = true;
		Phone.frames(2);
		board.collected = GameProgress.getPasswordGoal();
		GameProgress.getInstance().paused = false;
	}

	@Test
	public void lastStageWonLeadsToTheFinalAndBackToTheOpening() throws Exception {
		MainMenuScreen menu = Phone.toMenu();
		GameProgress settings = menu.settings;
		settings.setLevel(26);
		settings.maxReached = 26;
		GameScreen screen = Boards.storyLevel(menu);
		win(Boards.board(screen));
		Boards.outcome();
		assertTrue(settings.allStagesCleared);
		assertEquals(26, settings.level);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);

		Phone.press(Phone.FIRE);
		Phone.waitState(MainMenuScreen.class, 9);
		assertEquals(10, ((DialogScreen) Phone.get(menu, "overlay")).dialogGroup);
		assertEquals(2, settings.gameMode);
		Phone.waitFor("final game", new Phone.Check() {
			public boolean ok() throws Exception {
				if (!(Phone.panel() instanceof GameScreen)) {
					Phone.press(Phone.FIRE);
				}
				return Phone.panel() instanceof GameScreen;
			}
		});
		screen = Boards.playing();
		// The final's timer starts near 100; the delta of 2 allows for frames that ran before the
		// read.
		assertEquals(100, ActionTimer.getInstance().counter, 2);
		win(Boards.board(screen));
		Phone.waitState(MainMenuScreen.class, 9);
		assertEquals(0, ((DialogScreen) Phone.get(menu, "overlay")).dialogGroup);
		assertEquals(0, settings.gameMode);
		assertEquals(0, settings.level);
		assertFalse(settings.allStagesCleared);
	}
}
