/**
 * Test helper for levels: reaches a level's board from the main menu as a player does, lays out
 * boards from text and taps cells with the fire key.
 */
public final class Boards {
	/** Base layout with no line: colour (i + 2j) % 3. */
	public static final String[] PLAIN = { "02102102", "10210210", "21021021", "02102102", "10210210",
			"21021021", "02102102", "10210210" };

	public static GameBoard board(GameScreen screen) throws Exception {
		return (GameBoard) Phone.get(screen, "controller");
	}

	/** From the main menu: story mode, skipping the opening dialogue at level 0, then the map's stage. */
	public static GameScreen storyLevel(MainMenuScreen menu) throws Exception {
		Phone.press(Phone.FIRE);
		if (menu.settings.level == 0) {
			Phone.waitState(MainMenuScreen.class, 9);
			Phone.press(Phone.RIGHT_SOFT);
		}
		mapAtRest();
		Phone.press(Phone.FIRE);
		return playing();
	}

	/** Waits for the stage map with its flag at rest (the map takes no key while it glides). */
	public static MainMenuScreen mapAtRest() throws Exception {
		final MainMenuScreen menu = (MainMenuScreen) Phone.waitState(MainMenuScreen.class, 8);
		Phone.waitFor("flag at rest", new Phone.Check() {
			public boolean ok() throws Exception {
				return ((Integer) Phone.get(menu, "scrollX")).intValue() == 0
						&& ((Integer) Phone.get(menu, "scrollY")).intValue() == 0;
			}
		});
		return menu;
	}

	/** Waits for the level's rules dialog and closes every dialog that follows. */
	public static GameScreen playing() throws Exception {
		final GameScreen screen = (GameScreen) Phone.waitState(GameScreen.class, 14);
		Phone.waitFor("rules dialog", new Phone.Check() {
			public boolean ok() {
				return BaseScreen.dialogVisible;
			}
		});
		for (int quiet = 0; quiet < 6; quiet++) {
			if (BaseScreen.dialogVisible) {
				Phone.press(Phone.FIRE);
				quiet = 0;
			}
			Phone.frames(1);
		}
		return screen;
	}

	/** Lays a board out from text, the game paused meanwhile: 0-6 gems, S stone, R rock, a-h treasures 0-7. */
	public static void layout(GameBoard board, String[] rows) throws Exception {
		GameProgress settings = GameProgress.getInstance();
		settings.paused = true;
		Phone.frames(2);
		fill(board, rows);
		settings.paused = false;
	}

	public static void fill(GameBoard board, String[] rows) {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				char c = rows[i].charAt(j);
				board.board[i][j] = c == 'S' ? GameSprite.create(7, 0) : c == 'R' ? GameSprite.create(8, 0)
						: c >= 'a' ? GameSprite.create(1, c - 'a') : GameSprite.create(0, c - '0');
			}
		}
	}

	/** Plays on to the outcome (state 19), closing the tips that show on the way. */
	public static void outcome() throws Exception {
		Phone.waitFor("outcome", new Phone.Check() {
			public boolean ok() throws Exception {
				if (BaseScreen.dialogVisible) {
					Phone.press(Phone.FIRE);
				}
				return Phone.panel() instanceof GameScreen && Phone.state(Phone.panel()) == 19;
			}
		});
	}

	public static String[] with(String[] rows, int row, String line) {
		String[] copy = (String[]) rows.clone();
		copy[row] = line;
		return copy;
	}

	public static void tap(GameBoard board, int row, int col) throws Exception {
		board.cursorRow = row;
		board.cursorCol = col;
		Phone.press(Phone.FIRE);
	}

	public static void idle(final GameBoard board) throws Exception {
		Phone.waitFor("board at rest", new Phone.Check() {
			public boolean ok() {
				return !board.isBusy();
			}
		});
	}
}
