import static org.junit.Assert.*;

import org.junit.Test;

/** Touch on the board: one area per cell; a tap moves the cursor, a second picks, a tap on a neighbour swaps. */
public class BoardTouchTest {
	private static void tapCell(int row, int col) throws Exception {
		Phone.tap(SpriteItem.columnCenter(col), SpriteItem.rowCenter(row));
	}

	@Test
	public void tapsPickAndSwapGems() throws Exception {
		Phone.start();
		GameConfig.getInstance().keysEnabled = true;
		MainMenuScreen menu = Phone.toMenu();
		GameBoard board = Boards.board(Boards.storyLevel(menu));
		Boards.layout(board, Boards.with(Boards.PLAIN, 7, "11020210"));
		menu.settings.litLamps = 0;
		// any key rebuilds the touch areas for the board at rest
		Phone.press(42);
		GameSprite line = board.board[7][0];
		tapCell(6, 2);
		assertEquals(6, board.cursorRow);
		assertEquals(2, board.cursorCol);
		assertEquals(-1, board.pickedRow);
		tapCell(6, 2);
		assertEquals(1, board.board[6][2].state);
		tapCell(7, 2);
		Boards.idle(board);
		assertNotSame(line, board.board[7][0]);
		assertTrue(menu.settings.levelScore >= 3 * GameBoard.CELL_SCORE);
	}
}
