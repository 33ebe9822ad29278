import static org.junit.Assert.*;

import org.junit.Test;

/** A story level played from GameMidlet through the menu and the map. */
public class StoryLevelTest {
	@Test
	public void swapsClearCollectStonesAndWinTheLevel() throws Exception {
		MainMenuScreen menu = Phone.toMenu();
		GameProgress settings = menu.settings;
		GameScreen screen = Boards.storyLevel(menu);
		GameBoard board = Boards.board(screen);
		assertEquals(0, settings.gameMode);

		// a swap that lines up nothing slides back
		String[] rows = Boards.with(Boards.with(Boards.PLAIN, 6, "0S102102"), 7, "11020210");
		Boards.layout(board, rows);
		settings.litLamps = 0;
		board.collected = GameProgress.getPasswordGoal() - 1;
		GameSprite a = board.board[0][0];
		GameSprite b = board.board[0][1];
		Boards.tap(board, 0, 0);
		assertEquals(1, a.state);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Boards.idle(board);
		assertSame(a, board.board[0][0]);
		assertSame(b, board.board[0][1]);
		assertEquals(0, settings.levelScore);

		// (6,2) down to (7,2) lines up three at the bottom; the stone above sinks and is collected
		GameSprite line = board.board[7][0];
		Boards.tap(board, 6, 2);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Boards.outcome();
		assertTrue(settings.levelScore >= 3 * GameBoard.CELL_SCORE);
		assertNotSame(line, board.board[7][0]);
		// the refill may cascade the next stone down before the board rests
		assertTrue(board.collected >= GameProgress.getPasswordGoal());
		assertTrue(settings.result > 0);
		assertEquals(1, settings.level);
		assertEquals(1, settings.maxReached);
		assertEquals(settings.levelScore, settings.levelBest[0]);

		// the outcome shows the restored names, then the map at the next stage
		Phone.press(Phone.FIRE);
		Phone.waitState(GameScreen.class, 20);
		Phone.press(Phone.FIRE);
		Boards.mapAtRest();
		assertEquals(1, settings.level);

		// a level again, at level 1: the clock running out loses and leaves the level as it was
		settings.bonusCount = 1;
		Phone.press(Phone.FIRE);
		screen = Boards.playing();
		ActionTimer.getInstance().counter = 1;
		Boards.outcome();
		assertEquals(0, settings.result);
		assertEquals(1, settings.level);
		assertEquals(1, settings.maxReached);
		assertEquals(0, settings.levelBest[1]);
	}
}
