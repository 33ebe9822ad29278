/*
 * Drives the time challenge from the main menu's second row through one won level and one lost
 * one, checking the mode, the energy, the challenge level and the ranked score along the way.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The time challenge from the main menu's second row. */
public class ChallengeTest {
	@Test
	public void targetWinsTheNextLevelAndAnEmptyBarRanksTheRun() throws Exception {
		MainMenuScreen menu = Phone.toMenu();
		GameProgress settings = menu.settings;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitState(MainMenuScreen.class, 15);
		Phone.press(Phone.FIRE);
		GameScreen screen = (GameScreen) Phone.waitState(GameScreen.class, 14);
		Phone.waitFor("rules", new Phone.Check() {
			public boolean ok() {
				return BaseScreen.dialogVisible;
			}
		});
		// Before playing closes it, the opening dialog must show the challenge mode's rules text,
		// modeDescs[1].
		assertEquals(settings.modeDescs[1], Phone.get(screen.dialog, "text"));
		Boards.playing();
		GameBoard board = Boards.board(screen);
		assertEquals(1, settings.gameMode);
		assertTrue(settings.magicPower >= 14);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				assertEquals(0, board.board[i][j].type);
			}
		}

		// a clear that reaches the target wins the level
		Boards.layout(board, Boards.with(Boards.PLAIN, 7, "11020210"));
		settings.litLamps = 0;
		settings.magicPower = 5;
		settings.score = settings.getTargetScore() - 10;
		// In the plain layout (6,2) holds a 1 and (7,2) a 0, so this swap turns row 7 into
		// 11120210, three 1s in a row, and that clear covers the 10 points still missing from the
		// target.
		Boards.tap(board, 6, 2);
		Boards.tap(board, 7, 2);
		Boards.outcome();
		assertEquals(1, settings.result);
		assertEquals(1, settings.challengeLevel);
		int run = settings.score;
		Phone.press(Phone.FIRE);
		Boards.playing();
		assertTrue(settings.magicPower >= 14);

		// the energy runs out: the run ends and its score is ranked
		settings.magicPower = 1;
		Boards.outcome();
		assertEquals(0, settings.result);
		Phone.press(Phone.FIRE);
		Phone.waitState(MainMenuScreen.class, 15);
		assertEquals(run, settings.rankScores[0]);
		assertEquals(0, settings.score);
		assertEquals(0, settings.challengeLevel);
	}
}
