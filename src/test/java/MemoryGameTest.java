/*
 * Plays the memory game that opens stage 1: leaving it with right soft counts no bonus, a
 * mismatched pair turns back, and clearing every pair moves on to the stage's GameScreen with one
 * bonus counted. Cards are addressed by an index from 0 to 63, with row index/8 and column
 * index%8, and are turned by setting the stage's cursor and pressing fire.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The memory game that stage 1 plays first, reached through the map and dialogue group 1. */
public class MemoryGameTest {
	/**
	 * Fire on the menu leads to the map and fire on the map to dialogue state 9; fire is then
	 * pressed until the StageScreen shows, and one more fire closes its dialog.
	 */
	private static StageScreen open() throws Exception {
		Phone.press(Phone.FIRE);
		Boards.mapAtRest();
		Phone.press(Phone.FIRE);
		Phone.waitState(MainMenuScreen.class, 9);
		Phone.waitFor("memory game", new Phone.Check() {
			public boolean ok() throws Exception {
				if (!(Phone.panel() instanceof StageScreen)) {
					Phone.press(Phone.FIRE);
				}
				return Phone.panel() instanceof StageScreen;
			}
		});
		StageScreen stage = (StageScreen) Phone.panel();
		assertTrue(BaseScreen.dialogVisible);
		Phone.press(Phone.FIRE);
		assertFalse(BaseScreen.dialogVisible);
		return stage;
	}

	private static void turn(StageScreen stage, int index) throws Exception {
		stage.cursorRow = index / 8;
		stage.cursorCol = index % 8;
		Phone.press(Phone.FIRE);
	}

	/** The index of a card with (same) or without the tile of card k, other than k. */
	private static int find(StageScreen stage, int k, boolean same) {
		for (int n = 0; n < 64; n++) {
			GameSprite card = stage.cards[n / 8][n % 8];
			// Cleared cards are null and skipped, so only cards still on the table count; -1 if
			// none of them qualifies.
			if (n != k && card != null && (card.tileIndex == stage.cards[k / 8][k % 8].tileIndex) == same) {
				return n;
			}
		}
		return -1;
	}

	/**
	 * The first card still on the table, or -1 once every card is cleared, which ends the loop
	 * below.
	 */
	private static int first(StageScreen stage) {
		for (int n = 0; n < 64; n++) {
			if (stage.cards[n / 8][n % 8] != null) {
				return n;
			}
		}
		return -1;
	}

	@Test
	public void pairsClearAndTheStageFollowsBackLeavesTheTurn() throws Exception {
		MainMenuScreen menu = Phone.toMenu();
		GameProgress settings = menu.settings;
		settings.setLevel(1);
		settings.maxReached = 1;
		final StageScreen stage = open();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitState(MainMenuScreen.class, 3);
		assertEquals(0, settings.bonusCount);

		open();
		final int k = first(stage);
		final int other = find(stage, k, false);
		turn(stage, k);
		turn(stage, other);
		assertTrue(stage.faceUp[k / 8][k % 8] && stage.faceUp[other / 8][other % 8]);
		Phone.waitFor("turned back", new Phone.Check() {
			public boolean ok() {
				return !stage.faceUp[k / 8][k % 8] && !stage.faceUp[other / 8][other % 8];
			}
		});
		// A mismatch leaves both cards in place.
		assertNotNull(stage.cards[k / 8][k % 8]);

		while (first(stage) >= 0) {
			final int a = first(stage);
			final int b = find(stage, a, true);
			turn(stage, a);
			turn(stage, b);
			Phone.waitFor("pair cleared", new Phone.Check() {
				public boolean ok() {
					return stage.cards[a / 8][a % 8] == null && stage.cards[b / 8][b % 8] == null;
				}
			});
		}
		// With the last pair gone the stage itself takes over, at level 1 and with the bonus turn
		// spent.
		Phone.waitFor("the stage", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.panel() instanceof GameScreen;
			}
		});
		assertEquals(1, settings.bonusCount);
		assertEquals(1, settings.level);
		assertFalse(settings.hasBonusTurn());
	}
}
