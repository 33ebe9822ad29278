/*
 * Runs one level of the match-three board, an 8x8 grid of GameSprite cells holding gems,
 * treasures, password stones and rocks. advance builds the grid over several calls, and update
 * then drives each frame once nothing slides or clears: it empties cleared cells, drops the
 * columns, judges a pending swap, rechecks lines and stones after a fall, fires the lamp fire,
 * shows queued tips and decides the result. Input arrives through onKey, onTap and selectCell with
 * refresh, and is refused while isBusy reports pending work. Score, lamps, hints and the clock
 * live in the shared GameProgress and ActionTimer singletons.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 关卡棋盘：8x8 的宝石，交换相邻两颗使同色三颗以上连成一线即消除。
 * board[i][j] 是第 i 行第 j 列的物件（GameSprite），null 为空格。
 */
public final class GameBoard {
	/**
	 * Side of the square grid; a cell index in selectCell is row*SIZE+col, so 8 gives indices 0 to
	 * 63.
	 */
	public static final int SIZE = 8;

	// 每次消除每颗的基础分
	public static final int CELL_SCORE = 10;

	// 封魔剑冻结时钟的步数（ActionTimer 每 1.5 秒一步）
	public static final int FREEZE_STEPS = 20;

	// 火魂棍让时钟倒流的秒数
	public static final int CLOCK_BACK = 60;

	/**
	 * Receives the queued tip texts from update through showDialog.
	 */
	private GameScreen screen;

	/**
	 * Shared progress singleton: score, lamps, hints, energy, mode and level data are read and
	 * written here, so they outlast this board.
	 */
	private GameProgress settings = GameProgress.getInstance();

	/**
	 * Shared clock: counter is the time left; fireArtifact sets delay to 0 to freeze it, and
	 * update puts delay back to -1 once it reaches FREEZE_STEPS.
	 */
	private ActionTimer timer = ActionTimer.getInstance();

	/**
	 * Indexed [row][col]; null until the first advance call and again after release, which is why
	 * most entry points check it first.
	 */
	public GameSprite[][] board = null;

	// 光标所在的行、列
	public int cursorRow = 0;
	/**
	 * advance puts the cursor at the centre, row 4 and column 4.
	 */
	public int cursorCol = 0;

	// 选中的格子，-1 为没有选中
	public int pickedRow = -1;
	/**
	 * Set together by onTap; the picked sprite shows state 1 and goes back to state 0 when the
	 * pick is dropped.
	 */
	public int pickedCol = -1;

	// 构建关卡的步骤，advance 每帧推进一步
	private int buildStep = 0;

	// 规则对话关闭后才开始
	public boolean playing = false;

	/**
	 * Set by update when time runs out or the goal is reached; after that update and onTap do
	 * nothing.
	 */
	public boolean over = false;

	// 刚交换过的两格，停稳后检查连线，没有连线则换回
	private int[] swapCells = null;

	// 掉落或变色之后需要检查连线和密码石
	private boolean settleCheck = false;

	// 连消次数
	public int chain = 0;

	// 收集到的密码石
	public int collected = 0;

	// 等着从最上面落下的密码石
	private int pendingStones = 0;

	// 上一次消除的颜色，连续两次同色激活神器，-1 为无
	public int lastColour = -1;

	// 消除结束后要放到格子里的法宝：{行, 列} 与 GameSprite 成对
	private Vector rewards = new Vector();

	// 提示闪烁的剩余帧数和两格位置
	private int hintFrames = 0;
	/**
	 * {row1, col1, row2, col2} from findHint; paint blinks both cells while hintFrames counts
	 * down.
	 */
	private int[] hintCells = null;

	// 开山斧闪电劈石头的剩余帧数
	private int flashFrames = 0;

	// 已显示过的提示（tipTexts 的下标），每条只显示一次
	public static boolean[] tipShown = new boolean[8];
	/**
	 * Tip texts waiting for the board to come to rest; update shows one per call. tipShown is
	 * static, so a tip shown in one level stays shown in later ones.
	 */
	private Vector tipQueue = new Vector();

	/**
	 * Only stores the screen; the grid itself is built later by reset and advance.
	 */
	public GameBoard(GameScreen screen) {
		this.screen = screen;
	}

	// 开始新的一关：从头构建
	public final void reset() {
		// Clears the grid and every per-level field so the next advance call starts again at step
		// 0; score and lamps in settings are not touched here.
		board = null;
		buildStep = 0;
		over = false;
		playing = false;
		swapCells = null;
		settleCheck = false;
		pickedRow = -1;
		pickedCol = -1;
		chain = 0;
		collected = 0;
		pendingStones = 0;
		lastColour = -1;
		rewards.removeAllElements();
		hintFrames = 0;
		hintCells = null;
		flashFrames = 0;
		tipQueue.removeAllElements();
	}

	/**
	 * 每帧构建一部分关卡，返回完成的百分比；超过 100 时开始游戏。
	 */
	public final int advance() {
		// Step 0: empty grid, cursor at the centre, clock reset with no freeze, energy refilled to
		// 15 and the hint count recomputed.
		if (buildStep == 0) {
			board = new GameSprite[SIZE][SIZE];
			cursorRow = SIZE / 2;
			cursorCol = SIZE / 2;
			timer.reset();
			timer.delay = -1;
			settings.magicPower = 15;
			settings.computeHints();
		} else if (buildStep <= SIZE) {
			// Steps 1 to SIZE each deal one row, top to bottom, so rows i-1 and i-2 already exist
			// when dealRow checks vertical runs.
			dealRow(buildStep - 1);
		} else if (buildStep == SIZE + 1) {
			// Step SIZE+1 places rocks from {row, col} pairs, then outside mode 1 puts one
			// password stone in a random column of the top row, replacing whatever was there.
			int[] pattern = settings.getLevelPattern();
			// k + 1 < length skips an unpaired last value; a null pattern means a level without
			// rocks.
			for (int k = 0; pattern != null && k + 1 < pattern.length; k += 2) {
				board[pattern[k]][pattern[k + 1]] = GameSprite.create(8, 0);
			}
			if (settings.gameMode != 1) {
				board[0][ImageUtil.randomInRange(0, SIZE - 1)] = GameSprite.create(7, 0);
				queueTip(0);
				queueTip(2);
				if (settings.artifactKinds > 0) {
					queueTip(3);
				}
			}
		}
		buildStep++;
		// Progress is buildStep*10: 10 after step 0, 90 after the last row, 100 after the rocks,
		// and one more call returns 101, so a loop running while the result is at most 100 makes
		// SIZE+3 calls.
		return buildStep > SIZE + 2 ? 101 : buildStep * 10;
	}

	// 发一行宝石，不与左边两颗或上面两颗连成三颗
	private void dealRow(int i) {
		// Each colour is redrawn until it would not make three with the two cells to its left or
		// the two above, so the dealt board holds no line; colours come from 0 to getMaxColour.
		int maxColour = settings.getMaxColour();
		for (int j = 0; j < SIZE; j++) {
			int c;
			do {
				c = ImageUtil.randomInRange(0, maxColour);
			} while ((j >= 2 && colourAt(i, j - 1) == c && colourAt(i, j - 2) == c)
					|| (i >= 2 && colourAt(i - 1, j) == c && colourAt(i - 2, j) == c));
			board[i][j] = GameSprite.create(0, c);
		}
	}

	// 宝石的颜色，不是宝石时为 -1
	public final int colourAt(int i, int j) {
		// Gem tiles start at 8, so tileIndex 8 is colour 0 and colours run 0 to 6 as in findLines;
		// an empty cell or any other type gives -1.
		GameSprite s = board[i][j];
		if (s == null || s.type != 0) {
			return -1;
		}
		return s.tileIndex - 8;
	}

	// 番天印可代替任何颜色
	private boolean isWild(GameSprite s) {
		// The treasure with tileIndex 7 is the only sprite that matches every colour.
		return s != null && s.type == 1 && s.tileIndex == 7;
	}

	private boolean matches(int i, int j, int c) {
		GameSprite s = board[i][j];
		// Cells with state 2 or more (clearing, cleared or struck) never match, so a cell is not
		// counted twice and a disappearing cell does not extend a line.
		if (s == null || s.state >= 2) {
			return false;
		}
		return colourAt(i, j) == c || isWild(s);
	}

	/**
	 * 找出所有横竖三颗以上的同色连线。apply 为 false 时只判断有没有；为 true 时把它们标记为消除，
	 * 计分、点灯，四颗以上给法宝，连续两次同色激活神器。
	 */
	public final boolean findLines(boolean apply) {
		// Lines mark cells here first, so a cell where a row and a column cross is cleared and
		// scored once.
		boolean[][] marked = new boolean[SIZE][SIZE];
		boolean found = false;
		int firstColour = -1;
		// Scans each colour 0 to 6 along rows (dir 0) and then columns (dir 1); b runs one past
		// the end so a run touching the edge is closed at b == SIZE.
		for (int c = 0; c <= 6; c++) {
			for (int dir = 0; dir < 2; dir++) {
				for (int a = 0; a < SIZE; a++) {
					int run = 0;
					boolean real = false;
					for (int b = 0; b <= SIZE; b++) {
						int i = dir == 0 ? a : b;
						int j = dir == 0 ? b : a;
						if (b < SIZE && matches(i, j, c)) {
							run++;
							// real demands at least one true gem of colour c, so a run made only
							// of wildcards is not a line; a wildcard joins a run of whatever
							// colour lies beside it.
							real |= colourAt(i, j) == c;
							continue;
						}
						if (run >= 3 && real) {
							if (!apply) {
								// In check mode the first line found answers and nothing changes,
								// which lets findHint call this on a trial swap.
								return true;
							}
							found = true;
							// Only the colour of the first line found, in colour order, counts
							// towards artifacts, even when one clear holds lines of several
							// colours.
							if (firstColour == -1) {
								firstColour = c;
							}
							for (int k = b - run; k < b; k++) {
								marked[dir == 0 ? a : k][dir == 0 ? k : a] = true;
							}
							if (run >= 4) {
								// The reward goes to the middle of the run: a run of 4 ending at
								// b=4 gives k = 0+2 = 2, and a run of 5 ending at b=5 also gives
								// 2.
								int k = b - run + run / 2;
								addReward(dir == 0 ? a : k, dir == 0 ? k : a);
							}
						}
						run = 0;
						real = false;
					}
				}
			}
		}
		if (!found) {
			return false;
		}
		int count = 0;
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				if (marked[i][j]) {
					// State 2 starts the clearing; removeCleared empties the cell only after it
					// reaches state 3.
					board[i][j].setState((byte) 2);
					count++;
				}
			}
		}
		// One scoring per call however many lines: 5 marked cells at chain 1 score 5*10*2 = 100
		// and light one lamp.
		scoreClear(count);
		colourCleared(firstColour);
		return true;
	}

	/**
	 * Stored as a {row, col} and sprite pair; removeCleared places it after the line's cells are
	 * emptied, and only into a cell empty by then. Nothing is queued when getReward returns null.
	 */
	private void addReward(int i, int j) {
		GameSprite reward = settings.getReward();
		if (reward != null) {
			rewards.addElement(new int[] { i, j });
			rewards.addElement(reward);
			queueTip(4);
		}
	}

	// 一次消除：计分（连消加倍），点亮一盏灯
	private void scoreClear(int count) {
		// Points grow with the chain: 3 cells at chain 0 give 3*10*1 = 30, at chain 2 give 90.
		// Each call lights exactly one lamp whatever the count, and restarts the timer's step.
		int points = count * CELL_SCORE * (chain + 1);
		if (settings.gameMode == 1) {
			settings.addPoints(points);
		} else {
			settings.addScore(points);
		}
		settings.addLitLamps(1);
		timer.setStep(0);
		queueTip(7);
	}

	// 连续两次消除同色宝石，且对应神器已开启，神器发动
	private void colourCleared(int c) {
		// The artifact for colour c sits in slot 8 + c; a closed slot (-1) breaks the streak. A
		// first clear of an open colour arms it and a second clear of the same colour in a row
		// fires it and disarms it.
		if (settings.checkSlot(8 + c) == -1) {
			lastColour = -1;
			return;
		}
		if (lastColour != c) {
			lastColour = c;
			queueTip(5);
			return;
		}
		lastColour = -1;
		queueTip(6);
		fireArtifact(8 + c);
	}

	/**
	 * Indices 8 to 14 follow colours 0 to 6; any other index does nothing. Effects that clear go
	 * through clearCells, so they score and light a lamp like a line.
	 */
	public final void fireArtifact(int idx) {
		switch (idx) {
		case 8:
			// 凌云杖：随机获得两个法宝
			for (int k = 0; k < 2; k++) {
				// Each reward replaces a random uncleared gem directly, with no clearing; a draw
				// without a gem or without a reward is skipped.
				int[] cell = randomGem(-1);
				GameSprite reward = settings.getReward();
				if (cell != null && reward != null) {
					board[cell[0]][cell[1]] = reward;
				}
			}
			break;
		case 9:
			// 三宝玉如意：以一颗黄宝石为中心炸掉 9 颗
			int[] centre = randomGem(1);
			if (centre != null) {
				// clear ignores pairs off the board, so a centre on an edge clears fewer than 9.
				clearCells(GameProgress.getNeighbors(centre[0], centre[1]));
				shake();
			}
			break;
		case 10:
			// 火魂棍：时钟倒流一分钟
			timer.setCounter(timer.counter + CLOCK_BACK);
			break;
		case 11:
			// 封魔剑：时钟和灯的熄灭冻结一阵
			timer.delay = 0;
			break;
		case 12:
			// 地煞刀：消除密码石下面的 3 颗宝石
			for (int i = 0; i < SIZE; i++) {
				for (int j = 0; j < SIZE; j++) {
					if (board[i][j] != null && board[i][j].type == 7) {
						// Only the first stone in row order is used; rows below the board are
						// ignored by clear, and return skips the remaining cells.
						clearCells(new int[] { i + 1, j, i + 2, j, i + 3, j });
						return;
					}
				}
			}
			break;
		case 13:
			// 开山斧：闪电劈开所有石头
			for (int i = 0; i < SIZE; i++) {
				for (int j = 0; j < SIZE; j++) {
					if (board[i][j] != null && board[i][j].type == 8) {
						// State 4 counts as moving, which holds update while flashFrames runs;
						// when it ends update turns every state-4 rock into state 2 so it clears
						// like a gem.
						board[i][j].setState((byte) 4);
						flashFrames = 6;
					}
				}
			}
			break;
		case 14:
			// 金玲珑：马上出现一个密码石
			int[] top = randomGem(-2);
			if (top != null) {
				board[top[0]][top[1]] = GameSprite.create(7, 0);
				queueTip(0);
			}
			break;
		}
	}

	/**
	 * 随机一颗宝石的位置：colour 为 -1 时任意颜色，-2 时只在第一行找。没有时返回 null。
	 */
	private int[] randomGem(int colour) {
		// Candidates are uncleared gems (state below 2); -1 and -2 accept any colour, 0 to 6 only
		// that colour. The pick is uniform among them.
		Vector cells = new Vector();
		for (int i = 0; i < (colour == -2 ? 1 : SIZE); i++) {
			for (int j = 0; j < SIZE; j++) {
				if (colourAt(i, j) >= 0 && board[i][j].state < 2 && (colour < 0 || colourAt(i, j) == colour)) {
					cells.addElement(new int[] { i, j });
				}
			}
		}
		if (cells.size() == 0) {
			return null;
		}
		return (int[]) cells.elementAt(ImageUtil.randomInRange(0, cells.size() - 1));
	}

	/**
	 * 消除给出的格子（行、列成对）里的宝石和法宝，棋盘外、石头和密码石不受影响。返回消除的数目。
	 */
	public final int clearCells(int[] cells) {
		// Scores once for the whole set, so a block of 9 at chain 0 gives 90 points and one lamp;
		// nothing is scored when nothing cleared.
		int count = 0;
		for (int k = 0; k + 1 < cells.length; k += 2) {
			count += clear(cells[k], cells[k + 1]);
		}
		if (count > 0) {
			scoreClear(count);
		}
		return count;
	}

	// 消除一格，返回消除的数目（0 或 1）
	private int clear(int i, int j) {
		// Only gems and treasures (types 0 and 1) that are not already clearing are taken; rocks,
		// stones and empty cells give 0, so a rock in a treasure's row survives.
		if (i < 0 || j < 0 || i >= SIZE || j >= SIZE) {
			return 0;
		}
		GameSprite s = board[i][j];
		if (s != null && s.type <= 1 && s.state < 2) {
			s.setState((byte) 2);
			return 1;
		}
		return 0;
	}

	/**
	 * 使用法宝 0-6，法宝本身也消除。用法宝是新的一步，连消从 0 算起。
	 */
	public final void useTreasure(int row, int col) {
		// Resetting chain makes the treasure score as a new move, without the multiplier of the
		// cascade before it.
		chain = 0;
		int idx = board[row][col].tileIndex;
		// The treasure starts clearing first, so clear skips its cell and it is not scored: a full
		// row of 8 scores 7 cells.
		board[row][col].setState((byte) 2);
		int count = 0;
		switch (idx) {
		case 0:
			// 七巧玲珑心：周围 8 颗
			clearCells(GameProgress.getNeighbors(row, col));
			break;
		case 1:
		case 2:
		case 3:
			// 定海珠一行，日月珠一列，开天珠行和列
			for (int k = 0; k < SIZE; k++) {
				// idx 1 clears the row, 2 the column, 3 both; for 3 the crossing cell is the
				// treasure itself, already clearing, so it is not counted.
				if (idx != 2) {
					count += clear(row, k);
				}
				if (idx != 1) {
					count += clear(k, col);
				}
			}
			break;
		case 4:
			// 定风珠：某一种颜色的全部宝石
			int[] any = randomGem(-1);
			if (any != null) {
				int c = colourAt(any[0], any[1]);
				for (int i = 0; i < SIZE; i++) {
					for (int j = 0; j < SIZE; j++) {
						if (colourAt(i, j) == c) {
							count += clear(i, j);
						}
					}
				}
			}
			break;
		case 5:
			// 五色神光：随机把几颗宝石变成同一个颜色
			int c = ImageUtil.randomInRange(0, settings.getMaxColour());
			for (int k = 0; k < 6; k++) {
				int[] cell = randomGem(-1);
				if (cell != null) {
					board[cell[0]][cell[1]] = GameSprite.create(0, c);
				}
			}
			break;
		case 6:
			// 神光石：四个角落各 2x2
			for (int i = 0; i < SIZE; i++) {
				for (int j = 0; j < SIZE; j++) {
					// Rows 0-1 and 6-7 crossed with columns 0-1 and 6-7: four 2x2 corners, 16
					// cells.
					if ((i < 2 || i >= SIZE - 2) && (j < 2 || j >= SIZE - 2)) {
						count += clear(i, j);
					}
				}
			}
			shake();
			break;
		}
		if (count > 0) {
			scoreClear(count);
		}
		// Makes update check stones and lines once everything is at rest.
		settleCheck = true;
	}

	/**
	 * Starts a screen shake through GameCanvas's static fields.
	 */
	private void shake() {
		GameCanvas.shakeFrames = 1;
		GameCanvas.shakeOffset = 3;
	}

	private void queueTip(int k) {
		// Outside mode 0 tipShown stays untouched, so the tip can still appear later in mode 0.
		if (settings.gameMode == 0 && !tipShown[k]) {
			tipShown[k] = true;
			tipQueue.addElement(settings.tipTexts[k]);
		}
	}

	/**
	 * 每帧：动画停稳后依次处理消除后的掉落、连线、密码石、灯火、提示和胜负。
	 */
	public final void update() {
		// Nothing runs before the rules dialog is closed (playing) or while any dialog is open.
		if (board == null || over || !playing || BaseScreen.dialogVisible) {
			return;
		}
		// Mode 1 has no time limit; elsewhere the level ends at counter 0 without setting a
		// result.
		if (settings.gameMode != 1 && timer.counter <= 0) {
			// 时间耗尽，失败
			over = true;
			return;
		}
		if (timer.delay >= FREEZE_STEPS) {
			timer.delay = -1;
		}
		if (hintFrames > 0 && --hintFrames == 0) {
			hintCells = null;
		}
		// This runs before the isMoving check because struck rocks (state 4) count as moving;
		// without it the board would stay held.
		if (flashFrames > 0 && --flashFrames == 0) {
			for (int i = 0; i < SIZE; i++) {
				for (int j = 0; j < SIZE; j++) {
					if (board[i][j] != null && board[i][j].state == 4) {
						board[i][j].setState((byte) 2);
					}
				}
			}
		}
		// Every later step waits until nothing slides or clears, so each runs on a board at rest
		// and at most one runs per call.
		if (isMoving(false)) {
			return;
		}
		// Emptying cells is followed at once by a fall, which sets settleCheck for the next call.
		if (removeCleared()) {
			fall();
			return;
		}
		// A swap from onTap is judged once both sprites have slid into place; it is a new move, so
		// chain starts at 0, and with no line the same swap moves them back, without being judged
		// again.
		if (swapCells != null) {
			int[] cells = swapCells;
			swapCells = null;
			chain = 0;
			if (!findLines(true)) {
				// 没有连线，换回原处
				swap(cells[0], cells[1], cells[2], cells[3]);
			}
			return;
		}
		if (settleCheck) {
			settleCheck = false;
			// Each settle raises chain before checking, so a line formed by falling pieces scores
			// one step higher: the first cascade after a swap is at chain 1, double points.
			chain++;
			// Stones are collected before lines are looked for; either one ends this call, and its
			// clears lead back to another fall.
			if (collectStones() || findLines(true)) {
				return;
			}
		}
		// Seven lamps set off the fire: one random row per column, scored as a clear; that clear
		// lights a lamp before setLitLamps(0) puts all out. A rock or stone picked this way stays.
		if (settings.litLamps >= 7) {
			// 灯全部亮起，麒麟之火：每列随机消除一颗宝石
			int[] cells = new int[SIZE * 2];
			for (int j = 0; j < SIZE; j++) {
				cells[j * 2] = ImageUtil.randomInRange(0, SIZE - 1);
				cells[j * 2 + 1] = j;
			}
			clearCells(cells);
			settings.setLitLamps(0);
			shake();
			return;
		}
		// One tip per call and only at rest, so a dialog never opens mid-cascade; while it is open
		// the check at the top stops update.
		if (tipQueue.size() > 0) {
			String tip = (String) tipQueue.elementAt(0);
			tipQueue.removeElementAt(0);
			screen.showDialog(tip);
			return;
		}
		// Mode 1 wins with result 1 at the target score; other modes win at the password goal with
		// result set to the stones collected.
		if (settings.gameMode == 1) {
			if (settings.score >= settings.getTargetScore()) {
				settings.result = 1;
				over = true;
			}
		} else if (collected >= GameProgress.getPasswordGoal()) {
			settings.result = collected;
			over = true;
		}
	}

	// 落到最下面一行的密码石被收集
	private boolean collectStones() {
		// A stone on the bottom row, fallen or placed, starts clearing and counts once; its state
		// 2 keeps it from being counted again.
		boolean any = false;
		for (int j = 0; j < SIZE; j++) {
			GameSprite s = board[SIZE - 1][j];
			if (s != null && s.type == 7 && s.state < 2) {
				s.setState((byte) 2);
				collected++;
				queueTip(1);
				any = true;
			}
		}
		return any;
	}

	// 把消除完的格子清空，放上奖励的法宝。返回是否有格子被清空
	private boolean removeCleared() {
		// Cleared stones are counted so the same number re-enter from the top in fall.
		int stones = 0;
		boolean any = false;
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				if (board[i][j] != null && board[i][j].state == 3) {
					if (board[i][j].type == 7) {
						stones++;
					}
					board[i][j] = null;
					any = true;
				}
			}
		}
		// Rewards go in only after every state-3 cell is emptied; a reward whose cell is still
		// occupied is dropped with the list.
		for (int k = 0; k + 1 < rewards.size(); k += 2) {
			int[] cell = (int[]) rewards.elementAt(k);
			if (board[cell[0]][cell[1]] == null) {
				board[cell[0]][cell[1]] = (GameSprite) rewards.elementAt(k + 1);
			}
		}
		rewards.removeAllElements();
		// 收集一个密码石后，下一个从最上面落下
		pendingStones += stones;
		return any;
	}

	/**
	 * 每列从下往上把物件落到空格里，石头不动，石头上面的物件越过石头落下；上面补上新宝石。
	 * 落下的物件用 y 偏移从原位置滑下。
	 */
	public final void fall() {
		// Column by column from the bottom, each non-rock cell i takes the nearest non-empty,
		// non-rock sprite at or above src; once the column runs out, new sprites are created above
		// the board.
		int maxColour = settings.getMaxColour();
		for (int j = 0; j < SIZE; j++) {
			int src = SIZE - 1;
			int spawned = 0;
			for (int i = SIZE - 1; i >= 0; i--) {
				if (isRock(i, j)) {
					continue;
				}
				if (src > i) {
					// Keeps the source at or above the target row, so sprites only move down,
					// skipping past rocks.
					src = i;
				}
				while (src >= 0 && (board[src][j] == null || isRock(src, j))) {
					src--;
				}
				GameSprite s;
				int from;
				if (src >= 0) {
					s = board[src][j];
					board[src][j] = null;
					from = src;
					src--;
				} else {
					// Pending stones come before gems, so a collected stone reappears as the first
					// new sprite in the leftmost column that needs one.
					if (pendingStones > 0) {
						s = GameSprite.create(7, 0);
						pendingStones--;
					} else {
						s = GameSprite.create(0, ImageUtil.randomInRange(0, maxColour));
					}
					spawned++;
					// New sprites come from virtual rows -1, -2 and so on above the board, so they
					// slide in stacked.
					from = -spawned;
				}
				board[i][j] = s;
				// The offset is the rows fallen times CELL_HEIGHT, negative: from row 2 to row 5
				// is -3 rows. isMoving holds update until the offset returns to 0.
				s.y += (from - i) * GameProgress.CELL_HEIGHT;
			}
		}
		settleCheck = true;
	}

	private boolean isRock(int i, int j) {
		return board[i][j] != null && board[i][j].type == 8;
	}

	// 交换两格，物件从原位置滑到新位置
	private void swap(int r1, int c1, int r2, int c2) {
		// Offsets are old cell minus new, so each sprite is drawn at its old place and slides
		// over; state 0 also drops the picked highlight.
		GameSprite a = board[r1][c1];
		GameSprite b = board[r2][c2];
		board[r1][c1] = b;
		board[r2][c2] = a;
		if (a != null) {
			a.setState((byte) 0);
			a.x += (c1 - c2) * GameProgress.CELL_WIDTH;
			a.y += (r1 - r2) * GameProgress.CELL_HEIGHT;
		}
		if (b != null) {
			b.setState((byte) 0);
			b.x += (c2 - c1) * GameProgress.CELL_WIDTH;
			b.y += (r2 - r1) * GameProgress.CELL_HEIGHT;
		}
	}

	public final boolean isOver() {
		return over;
	}

	// 还有物件在滑动、消除或被闪电劈中；cleared 为 true 时消除完待清空的格子也算
	private boolean isMoving(boolean cleared) {
		// update passes false so state-3 cells can still be emptied; isBusy passes true so input
		// waits for them too.
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				GameSprite s = board[i][j];
				if (s != null && (s.x != 0 || s.y != 0 || s.state == 2 || s.state == 4 || (cleared && s.state == 3))) {
					return true;
				}
			}
		}
		return false;
	}

	// 动画未完，或消除后的掉落、交换后的检查还没做完，这时不接受输入
	public final boolean isBusy() {
		// Input is refused while a swap waits to be judged, a settle check is pending, or anything
		// moves or waits to be emptied.
		return board != null && (swapCells != null || settleCheck || isMoving(true));
	}

	public final void resume() {
		playing = true;
	}

	/**
	 * reset and advance must run again before the board is used after this.
	 */
	public final void release() {
		board = null;
		rewards.removeAllElements();
		tipQueue.removeAllElements();
	}

	/**
	 * The cursor stays inside the grid; the hint key uses a hint only when findHint finds a swap,
	 * and shows it for 30 frames.
	 */
	public final void onKey(int keyCode) {
		if (board == null || isBusy()) {
			return;
		}
		if (BaseScreen.hasFlag(keyCode, 1028) && cursorRow > 0) {
			cursorRow--;
		} else if (BaseScreen.hasFlag(keyCode, 2304) && cursorRow < SIZE - 1) {
			cursorRow++;
		} else if (BaseScreen.hasFlag(keyCode, 4096 | 16) && cursorCol > 0) {
			cursorCol--;
		} else if (BaseScreen.hasFlag(keyCode, 8192 | 64) && cursorCol < SIZE - 1) {
			cursorCol++;
		} else if (BaseScreen.hasFlag(keyCode, 524288) && settings.hints > 0) {
			hintCells = findHint();
			if (hintCells != null) {
				settings.hints--;
				hintFrames = 30;
			}
		}
	}

	/**
	 * 找一对相邻的交换，换过之后能连成线；没有时返回 null。
	 */
	public final int[] findHint() {
		// Tries each cell with its right neighbour (d 0) and the one below (d 1), swapping in the
		// array only, running findLines(false) and swapping back, so nothing changes. The first
		// pair in row order wins.
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				for (int d = 0; d < 2; d++) {
					int i2 = i + d;
					int j2 = j + 1 - d;
					if (i2 >= SIZE || j2 >= SIZE || !canSwap(i, j) || !canSwap(i2, j2)) {
						continue;
					}
					GameSprite a = board[i][j];
					board[i][j] = board[i2][j2];
					board[i2][j2] = a;
					boolean line = findLines(false);
					board[i2][j2] = board[i][j];
					board[i][j] = a;
					if (line) {
						return new int[] { i, j, i2, j2 };
					}
				}
			}
		}
		return null;
	}

	/**
	 * Anything but an empty cell or a rock may be swapped, stones and treasures included.
	 */
	private boolean canSwap(int i, int j) {
		return board[i][j] != null && board[i][j].type != 8;
	}

	// 可被选中的：宝石和番天印
	private boolean isPickable(int i, int j) {
		return colourAt(i, j) >= 0 || isWild(board[i][j]);
	}

	// 可用确定键使用的法宝 0-6
	private boolean isUsable(int i, int j) {
		GameSprite s = board[i][j];
		return s != null && s.type == 1 && s.tileIndex < 7;
	}

	/**
	 * 确定键：在光标处选中、放下、与选中的相邻物件交换，或使用法宝。
	 */
	public final void onTap() {
		if (board == null || isBusy() || over) {
			return;
		}
		int row = cursorRow;
		int col = cursorCol;
		if (pickedRow >= 0) {
			int pr = pickedRow;
			int pc = pickedCol;
			// Tapping the picked cell again drops the pick.
			if (pr == row && pc == col) {
				board[pr][pc].setState((byte) 0);
				pickedRow = -1;
				pickedCol = -1;
				return;
			}
			// A tap on an orthogonal neighbour that is neither empty nor a rock swaps the two;
			// swapCells lets update swap them back if no line forms.
			if (Math.abs(pr - row) + Math.abs(pc - col) == 1 && canSwap(row, col)) {
				pickedRow = -1;
				pickedCol = -1;
				swap(pr, pc, row, col);
				swapCells = new int[] { pr, pc, row, col };
				return;
			}
			// Any other tap drops the old pick and carries on as a fresh tap on this cell, so it
			// can pick or use a treasure at once.
			board[pr][pc].setState((byte) 0);
			pickedRow = -1;
			pickedCol = -1;
		}
		// Treasures 0-6 are used at once; a gem or the wildcard is picked and shown with state 1.
		// Stones and rocks do nothing.
		if (isUsable(row, col)) {
			useTreasure(row, col);
		} else if (isPickable(row, col)) {
			board[row][col].setState((byte) 1);
			pickedRow = row;
			pickedCol = col;
		}
	}

	// 触屏：移动光标到格子，已在该格时返回 true
	public final boolean selectCell(int index) {
		// index is row*SIZE+col: 19 is row 2, column 3.
		int row = index / SIZE;
		int col = index % SIZE;
		if (row == cursorRow && col == cursorCol) {
			return true;
		}
		cursorRow = row;
		cursorCol = col;
		return false;
	}

	// 触屏移动光标之后：选中的宝石与新格子相邻时交换
	public final void refresh() {
		// Goes through onTap, so the swap keeps onTap's busy and neighbour checks.
		if (pickedRow >= 0 && Math.abs(pickedRow - cursorRow) + Math.abs(pickedCol - cursorCol) == 1) {
			onTap();
		}
	}

	// 触屏：每格一个区域，下标为 行*8+列（记忆大考验也用）
	public static void addCellRegions() {
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				BaseScreen.addRegion(16384, SpriteItem.columnCenter(j) - GameProgress.CELL_WIDTH / 2,
						SpriteItem.rowCenter(i) - GameProgress.CELL_HEIGHT / 2, GameProgress.CELL_WIDTH - 1,
						GameProgress.CELL_HEIGHT - 1);
			}
		}
	}

	public final void paint(Graphics g) {
		if (board == null) {
			return;
		}
		paintHud(g);
		// The HUD is drawn first, so pieces and cursor come on top.
		for (int i = 0; i < SIZE; i++) {
			for (int j = 0; j < SIZE; j++) {
				if (board[i][j] != null) {
					boolean blink = hintCells != null && ((hintCells[0] == i && hintCells[1] == j)
							|| (hintCells[2] == i && hintCells[3] == j));
					board[i][j].draw(g, i, j, blink);
				}
			}
		}
		// The bolt is a random line, redrawn at another place each frame while flashFrames runs.
		if (flashFrames > 0) {
			// 闪电
			g.setColor(0xFFFF80);
			g.drawLine(ImageUtil.randomInRange(20, 220), 70, ImageUtil.randomInRange(20, 220), 302);
		}
		drawCursor(g, cursorRow, cursorCol);
	}

	// 光标框：白色，与格子的触屏区域同大（记忆大考验也用）
	public static void drawCursor(Graphics g, int row, int col) {
		// The frame is CELL_WIDTH-1 by CELL_HEIGHT-1 centred on the cell, the same box
		// addCellRegions uses.
		g.setColor(0xFFFFFF);
		g.drawRect(SpriteItem.columnCenter(col) - GameProgress.CELL_WIDTH / 2,
				SpriteItem.rowCenter(row) - GameProgress.CELL_HEIGHT / 2, GameProgress.CELL_WIDTH - 1,
				GameProgress.CELL_HEIGHT - 1);
	}

	private void paintHud(Graphics g) {
		// 激光灯：qita.png 第一列，上面一行亮，下面一行暗
		Image lamps = ImageUtil.getImage("/qita.png");
		int w = lamps.getWidth() / 2;
		int h = lamps.getHeight() / 2;
		for (int k = 0; k < 7; k++) {
			// Lamp k is lit when k < litLamps: with 3 lit, lamps 0 to 2 use the top half.
			ImageUtil.drawImageRegion(g, lamps, 0, k < settings.litLamps ? 0 : h, w, h, 0,
					GameProgress.LAMP_POSITIONS[k * 2], GameProgress.LAMP_POSITIONS[k * 2 + 1], 3);
		}
		g.setFont(ImageUtil.plainFont);
		if (settings.gameMode == 1) {
			// 能量条和目标分数
			g.setColor(0x404040);
			g.fillRect(70, 50, 150, 10);
			g.setColor(0x30C0FF);
			// Width scales with energy out of 15: magicPower 5 gives 150*5/15 = 50 pixels.
			g.fillRect(70, 50, 150 * settings.magicPower / 15, 10);
			g.setColor(0xFFFFFF);
			g.drawString(settings.score + "/" + settings.getTargetScore(), 70, 30, Graphics.LEFT | Graphics.TOP);
			return;
		}
		// 神器鼎：已开启的神器，半途的颜色加框
		Image spells = ImageUtil.getImage("/faq0.png");
		// Seven icons stacked vertically, one per artifact; open ones sit 4 to a row at 27-pixel
		// steps, so k=5 lands at x 93, y 35.
		int sh = spells.getHeight() / 7;
		for (int k = 0; k < 7; k++) {
			if (settings.checkSlot(8 + k) == -1) {
				continue;
			}
			int x = 66 + (k % 4) * 27;
			int y = 8 + (k / 4) * 27;
			ImageUtil.drawImageRegion(g, spells, 0, sh * k, spells.getWidth(), sh, 0, x, y, 0);
			// The armed colour, waiting for its second clear, gets the yellow frame.
			if (k == lastColour) {
				g.setColor(0xFFFF00);
				g.drawRect(x, y, 26, 26);
			}
		}
		GameProgress.drawHud(g);
		g.setColor(0xFFFFFF);
		g.drawString(collected + "/" + GameProgress.getPasswordGoal(), 200, 50, Graphics.LEFT | Graphics.TOP);
	}
}
