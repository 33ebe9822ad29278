/*
 * Checks the board rules on real GameBoard and GameProgress objects, built by level() the way a
 * game starts and then overwritten with fixed layouts through Boards. finishClears does the
 * animation's part by moving every clearing cell to state 3 and running one update; settle also
 * zeroes slide offsets and repeats until the board is idle or over. GameProgress, ActionTimer and
 * the tip flags are shared between tests, so lamps, dialog visibility and the timer delay are set
 * back by hand.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules a level's board rests on, on a board built as GameScreen builds it. */
public class BoardRulesTest {
	private GameProgress settings;
	private GameBoard board;

	@Before
	public void start() throws Exception {
		Phone.start();
		settings = GameProgress.getInstance();
		board = new GameBoard(new GameScreen(null));
		// a tip shown when a test's board comes to rest would hold the next test's board still
		BaseScreen.dialogVisible = false;
		// Each test starts on mode 0, level 1, fully built.
		level(0, 1);
	}

	private void level(int mode, int level) {
		settings.setLevel(level);
		settings.setMode(mode);
		board.reset();
		// advance returns 101 once built, so this runs every build step.
		while (board.advance() <= 100) {
		}
		// playing is set directly rather than through the rules dialog, and lamps start at 0 so
		// lamp counts stay exact.
		board.playing = true;
		settings.litLamps = 0;
	}

	private void layout(String[] rows) {
		Boards.fill(board, rows);
	}

	private String bottom(String row) throws Exception {
		// Returns what is already clearing, which is empty right after a fresh layout.
		layout(Boards.with(Boards.PLAIN, 7, row));
		return cleared();
	}

	/** The cells being cleared, as "row,col" pairs in row order. */
	private String cleared() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board.board[i][j] != null && board.board[i][j].state == 2) {
					sb.append(i).append(',').append(j).append(' ');
				}
			}
		}
		// For a cleared bottom-left three this gives "7,0 7,1 7,2".
		return sb.toString().trim();
	}

	/** Lets every clearing finish as painting would, then runs one step of the rules. */
	private void finishClears() {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board.board[i][j] != null && board.board[i][j].state == 2) {
					board.board[i][j].setState((byte) 3);
				}
			}
		}
		board.update();
	}

	/** Runs the rules on, every slide and clearing finished at once, until the board is at rest. */
	private void settle() {
		finishClears();
		// isOver also stops the loop, since update does nothing once the level ends and isBusy
		// could stay true forever.
		while (board.isBusy() && !board.isOver()) {
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					if (board.board[i][j] != null) {
						// Zeroing x and y ends every slide at once.
						board.board[i][j].x = board.board[i][j].y = 0;
					}
				}
			}
			finishClears();
		}
	}

	private int count(int type) {
		int n = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board.board[i][j] != null && board.board[i][j].type == type) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	public void dealtBoardsHoldNoLineAStoneAndTheLevelsRocks() throws Exception {
		// level 24 deals all seven colours, gold (6) among them
		int maxColour = -1;
		// Twenty deals check that dealing makes no line, places exactly one stone, and puts the
		// level's rocks at 3,5, 5,4 and 3,3.
		for (int k = 0; k < 20; k++) {
			level(0, 24);
			assertFalse(board.findLines(false));
			assertEquals(1, count(7));
			assertEquals(8, board.board[3][5].type);
			assertEquals(8, board.board[5][4].type);
			assertEquals(8, board.board[3][3].type);
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					maxColour = Math.max(maxColour, board.colourAt(i, j));
				}
			}
		}
		// Across the deals a gold gem must appear, so colour 6 is in range.
		assertEquals(6, maxColour);
	}

	@Test
	public void linesOfThreeFourFiveAndCrossingsClearAndScore() throws Exception {
		bottom("11120210");
		assertTrue(board.findLines(true));
		assertEquals("7,0 7,1 7,2", cleared());
		// 3 cells at chain 0 score 3*10*1 = 30 and light one lamp.
		assertEquals(3 * GameBoard.CELL_SCORE, settings.levelScore);
		assertEquals(1, settings.litLamps);

		// four give the level's treasure in their place
		bottom("11110210");
		board.findLines(true);
		assertEquals("7,0 7,1 7,2 7,3", cleared());
		// update empties the four cells and puts the reward at the middle cell 7,2, where the fall
		// leaves it.
		finishClears();
		assertEquals(1, board.board[7][2].type);
		assertEquals(0, board.board[7][2].tileIndex);

		bottom("11111210");
		board.findLines(true);
		assertEquals("7,0 7,1 7,2 7,3 7,4", cleared());

		// a crossing clears both lines once
		String[] rows = Boards.with(Boards.PLAIN, 7, "00020210");
		// Column 0 also gets colour 0 in rows 5 and 6, so a vertical three crosses the bottom
		// three at 7,0, which is listed once.
		rows[5] = "01021021";
		rows[6] = "00102102".substring(0, 1) + rows[6].substring(1);
		layout(rows);
		board.findLines(true);
		assertEquals("5,0 6,0 7,0 7,1 7,2", cleared());

		// nothing lines up through a stone, a rock or a treasure other than the wildcard
		assertEquals("", bottom("1S1R1a10"));
		assertFalse(board.findLines(true));
		// The middle piece here stands in for colour 1, so 7,0 to 7,2 clear.
		bottom("1h120210");
		assertTrue(board.findLines(true));
		assertEquals("7,0 7,1 7,2", cleared());
	}

	@Test
	public void eachTreasureClearsItsCells() throws Exception {
		// Each layout puts a treasure at 3,3 and uses it; the expected cells follow the kinds in
		// useTreasure.
		layout(Boards.with(Boards.PLAIN, 3, "021a2102"));
		board.useTreasure(3, 3);
		assertEquals("2,2 2,3 2,4 3,2 3,3 3,4 4,2 4,3 4,4", cleared());
		layout(Boards.with(Boards.PLAIN, 3, "021b2102"));
		board.useTreasure(3, 3);
		assertEquals("3,0 3,1 3,2 3,3 3,4 3,5 3,6 3,7", cleared());
		layout(Boards.with(Boards.PLAIN, 3, "021c2102"));
		board.useTreasure(3, 3);
		assertEquals("0,3 1,3 2,3 3,3 4,3 5,3 6,3 7,3", cleared());
		layout(Boards.with(Boards.PLAIN, 3, "021d2R02"));
		board.useTreasure(3, 3);
		// The rock at 3,5 is skipped and keeps state 0, and 3,3 appears once though row and column
		// both cross it.
		assertEquals("0,3 1,3 2,3 3,0 3,1 3,2 3,3 3,4 3,6 3,7 4,3 5,3 6,3 7,3", cleared());
		assertEquals(0, board.board[3][5].state);

		layout(Boards.with(Boards.PLAIN, 3, "021e2102"));
		board.useTreasure(3, 3);
		// The cleared cells must be exactly the gems of one colour.
		int colour = -1;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board.colourAt(i, j) >= 0) {
					boolean gone = board.board[i][j].state == 2;
					if (gone && colour == -1) {
						colour = board.colourAt(i, j);
					}
					assertEquals(board.colourAt(i, j) == colour, gone);
				}
			}
		}

		layout(Boards.with(Boards.PLAIN, 3, "021f2102"));
		// Row copies show which cells received new sprites; only the treasure itself clears.
		GameSprite[][] before = new GameSprite[8][];
		for (int i = 0; i < 8; i++) {
			before[i] = (GameSprite[]) board.board[i].clone();
		}
		board.useTreasure(3, 3);
		assertEquals("3,3", cleared());
		colour = -1;
		int changed = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				if (board.board[i][j] != before[i][j]) {
					changed++;
					assertTrue(colour == -1 || colour == board.colourAt(i, j));
					colour = board.colourAt(i, j);
				}
			}
		}
		// randomGem can repeat a cell, so between one and six cells change.
		assertTrue(changed >= 1 && changed <= 6);

		layout(Boards.with(Boards.PLAIN, 3, "021g2102"));
		board.useTreasure(3, 3);
		// The 16 corner cells plus the treasure at 3,3.
		assertEquals("0,0 0,1 0,6 0,7 1,0 1,1 1,6 1,7 3,3 6,0 6,1 6,6 6,7 7,0 7,1 7,6 7,7", cleared());
	}

	@Test
	public void aTreasureUsedAfterAClearingSwapScoresAsANewMove() throws Exception {
		layout(Boards.with(Boards.PLAIN, 7, "11020210"));
		board.cursorRow = 6;
		board.cursorCol = 2;
		board.onTap();
		board.cursorRow = 7;
		board.onTap();
		settle();
		assertTrue(settings.levelScore >= 3 * GameBoard.CELL_SCORE);
		layout(Boards.with(Boards.PLAIN, 3, "021b2102"));
		int before = settings.levelScore;
		// useTreasure sets chain back to 0, so after the cascade the row still scores 7*10 with no
		// multiplier; the treasure's own cell is not counted.
		board.useTreasure(3, 3);
		assertEquals(before + 7 * GameBoard.CELL_SCORE, settings.levelScore);
	}

	/** Clears a bottom line of colour c twice, as two clears in a row. */
	private void twice(int c) throws Exception {
		for (int k = 0; k < 2; k++) {
			// Colour c three times, then filler that never repeats c: c=0 gives "00056565".
			String row = "" + c + c + c + (c == 5 ? "46464" : "56565");
			layout(Boards.with(Boards.PLAIN, 7, row));
			if (k == 1) {
				// The second round adds a stone and a rock for the artifacts that act on them.
				board.board[2][4] = GameSprite.create(7, 0);
				board.board[2][2] = GameSprite.create(8, 0);
			}
			board.findLines(true);
		}
	}

	@Test
	public void artifactsFireOnTwoSameColourClearsWhenOpen() throws Exception {
		level(0, 20);
		// With no artifact kinds open the slot is closed, so lastColour stays -1.
		settings.artifactKinds = 0;
		twice(0);
		assertEquals(-1, board.lastColour);
		assertEquals(0, count(1));

		settings.artifactKinds = 7;
		layout(Boards.with(Boards.PLAIN, 7, "00056565"));
		board.findLines(true);
		assertEquals(0, board.lastColour);
		assertEquals(0, count(1));
		layout(Boards.with(Boards.PLAIN, 7, "00056565"));
		board.findLines(true);
		// Colour 0 fires artifact 8: two rewards in place of gems.
		assertEquals(2, count(1));
		assertEquals(-1, board.lastColour);

		twice(1);
		// Colour 1 blasts a 3x3 around a yellow gem, more than the line's three.
		assertTrue(cleared().split(" ").length > 3);
		ActionTimer timer = ActionTimer.getInstance();
		timer.counter = 100;
		twice(2);
		assertEquals(100 + GameBoard.CLOCK_BACK, timer.counter);
		twice(3);
		assertEquals(0, timer.delay);
		twice(4);
		// Colour 4 clears the three cells below the stone at 2,4 along with the line.
		assertEquals("3,4 4,4 5,4 7,0 7,1 7,2", cleared());
		twice(5);
		// Colour 5 strikes the rock at 2,2, state 4.
		assertEquals(4, board.board[2][2].state);
		twice(6);
		// Colour 6 adds a second stone in the top row.
		assertEquals(2, count(7));
		// The timer is shared, so the freeze is undone for later tests.
		timer.delay = -1;
	}

	@Test
	public void rocksStandAndWhatIsAboveFallsPastThem() throws Exception {
		layout(Boards.with(Boards.PLAIN, 5, "R1021021"));
		GameSprite rock = board.board[5][0];
		GameSprite above = board.board[4][0];
		board.board[6][0].setState((byte) 3);
		// Emptying 6,0 below the rock at 5,0 must pull the sprite from 4,0 past the rock, which
		// stays put.
		board.update();
		assertSame(rock, board.board[5][0]);
		assertSame(above, board.board[6][0]);
		assertEquals(0, rock.state);
	}

	@Test
	public void aStoneOnTheBottomRowIsCollectedAndTheNextDropsIn() throws Exception {
		layout(Boards.with(Boards.PLAIN, 7, "102S0210"));
		// fall with no gaps moves nothing but sets settleCheck, so update collects the stone at
		// 7,3.
		board.fall();
		board.update();
		assertEquals("7,3", cleared());
		assertEquals(1, board.collected);
		// Emptying the stone makes it pending, and the fall brings a new stone into the top of
		// column 3.
		finishClears();
		assertEquals(1, count(7));
		assertEquals(7, board.board[0][3].type);
	}

	@Test
	public void lampsLightWithClearsFadeWithoutAndAllSevenCallTheFire() throws Exception {
		ActionTimer timer = ActionTimer.getInstance();
		settings.litLamps = 3;
		timer.setStep(0);
		for (int k = 0; k < 8; k++) {
			timer.update();
		}
		// A clear restarts the fade count: the next lamp goes out on the ninth timer update after
		// it, not the eighth.
		bottom("11120210");
		board.findLines(true);
		assertEquals(4, settings.litLamps);
		for (int k = 0; k < 8; k++) {
			timer.update();
		}
		assertEquals(4, settings.litLamps);
		timer.update();
		assertEquals(3, settings.litLamps);

		layout(Boards.PLAIN);
		settings.litLamps = 7;
		// Seven lamps make update fire one random cell per column on a plain board, and the lamps
		// end at 0.
		board.update();
		assertEquals(0, settings.litLamps);
		String[] fire = cleared().split(" ");
		assertEquals(8, fire.length);
		String columns = "";
		for (int k = 0; k < 8; k++) {
			columns += fire[k].charAt(2);
		}
		for (int j = 0; j < 8; j++) {
			// Each column digit appears exactly once among the eight cleared cells.
			assertEquals(1, columns.split("" + j, -1).length - 1);
		}
	}

	@Test
	public void hintsShowALineMakingSwapWhileTheyLast() throws Exception {
		level(0, 0);
		assertEquals(4, settings.hints);
		layout(Boards.with(Boards.PLAIN, 7, "11020210"));
		// The key uses a hint only because this layout has a line-making swap.
		board.onKey(524288);
		assertEquals(3, settings.hints);
		int[] hint = board.findHint();
		GameSprite a = board.board[hint[0]][hint[1]];
		board.board[hint[0]][hint[1]] = board.board[hint[2]][hint[3]];
		board.board[hint[2]][hint[3]] = a;
		assertTrue(board.findLines(false));
		settings.hints = 0;
		// With no hints left the key does nothing.
		board.onKey(524288);
		assertEquals(0, settings.hints);
		layout(Boards.PLAIN);
		assertNull(board.findHint());
	}

	@Test
	public void challengeClearsScoreTheRunRefillEnergyAndReachTheTarget() throws Exception {
		// Mode 1 places no stone and refills energy to 15.
		level(1, 0);
		assertEquals(0, count(7));
		assertEquals(15, settings.magicPower);
		settings.magicPower = 5;
		settings.score = settings.getTargetScore() - 30;
		bottom("11120210");
		board.findLines(true);
		// A clear in mode 1 adds one to magicPower, and its 30 points reach the target exactly.
		assertEquals(6, settings.magicPower);
		assertEquals(settings.getTargetScore(), settings.score);
		// Once at rest, update sees the score at the target and ends the level with result 1.
		settle();
		board.update();
		assertTrue(board.isOver());
		assertEquals(1, settings.result);
	}
}
