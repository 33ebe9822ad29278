/*
 * Runs the memory stage: pairs of gems are laid face down in the middle rows of an 8x8 grid, the
 * player turns two at a time, matching pairs clear and mismatches turn back after a wait. setStage
 * deals a round and opens the rules dialog; a key in onKeyAction closes it and switches to
 * STATE_PLAY. reset resolves a turned pair over repeated calls and, once the grid is empty, calls
 * settings.nextStep and host.openNextScreen. The grid reuses GameBoard's cursor frame and cell
 * touch regions.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 记忆大考验：奖励关卡前的小游戏。宝石成对背面朝上随机排放，每次翻开两颗，相同的两颗消除，
 * 不同的稍后翻回。全部消除后用掉奖励次数，进入该关卡。
 */
public final class StageScreen extends BaseScreen {
    /**
     * Screen returned to on cancel, and asked to open the next screen once the grid is cleared.
     */
    public MainMenuScreen host;

    // 牌面：GameSprite 宝石，null 为空格
    public GameSprite[][] cards = new GameSprite[8][8];
    // 翻开的格子
    public boolean[][] faceUp = new boolean[8][8];

    public int cursorRow = 0;
    public int cursorCol = 0;

    // 翻开的两格，-1 为没有
    private int firstIndex = -1;
    /**
     * Both hold row*8+col; while secondIndex is set, turn refuses more cards.
     */
    private int secondIndex = -1;

    // 两颗不同时翻回前等待的帧数
    public static final int TURN_BACK_FRAMES = 15;
    /**
     * Counts reset calls after a mismatched pair; both cards turn back when it reaches
     * TURN_BACK_FRAMES.
     */
    private int waitFrames = 0;

    /**
     * STATE_RULES until the rules dialog is closed; setState also rebuilds the touch regions.
     */
    private byte state = 0;

    public static final byte STATE_RULES = 0;
    public static final byte STATE_PLAY = 1;

    public StageScreen(MainMenuScreen host) {
        this.host = host;
    }

    /**
     * 发一局新牌：第 stage 次奖励时 6 + 2*stage 对，最多 32 对，用 ImageUtil.random 打乱。
     */
    public final void setStage(int stage) {
        // Stage 0 gives 6 pairs and stage 3 gives 12; from stage 13 the cap of 32 pairs fills all
        // 64 cells.
        int pairs = 6 + stage * 2;
        if (pairs > 32) {
            pairs = 32;
        }
        int[] tiles = new int[pairs * 2];
        for (int k = 0; k < tiles.length; k++) {
            // k/2 % 7 gives each consecutive two the same tile, cycling through 7 colours: 12
            // pairs use colours 0-6 then 0-4, so one colour can have several pairs.
            tiles[k] = k / 2 % 7;
        }
        // Fisher-Yates shuffle, swapping each position k with a random position from 0 to k.
        for (int k = tiles.length - 1; k > 0; k--) {
            int r = ImageUtil.randomInRange(0, k);
            int t = tiles[k];
            tiles[k] = tiles[r];
            tiles[r] = t;
        }
        cards = new GameSprite[8][8];
        faceUp = new boolean[8][8];
        // 从中间的几行开始排放
        int startRow = (8 - (tiles.length + 7) / 8) / 2;
        for (int k = 0; k < tiles.length; k++) {
            cards[startRow + k / 8][k % 8] = GameSprite.create(0, tiles[k]);
        }
        cursorRow = startRow;
        cursorCol = 0;
        firstIndex = -1;
        secondIndex = -1;
        waitFrames = 0;
        // The rules dialog opens first; play starts only when it is dismissed.
        showDialog(settings.modeDescs[2]);
        setState(STATE_RULES);
    }

    public final void setState(byte state) {
        this.state = state;
        onShow();
    }

    /**
     * Acts only in play and only once two cards are up.
     */
    public final void reset() {
        if (state != STATE_PLAY) {
            return;
        }
        if (secondIndex >= 0) {
            GameSprite a = cards[firstIndex / 8][firstIndex % 8];
            GameSprite b = cards[secondIndex / 8][secondIndex % 8];
            // A match clears in two stages: the first call starts both clearing (state 2), later
            // calls wait until both reach state 3 and then empty the cells.
            if (a.tileIndex == b.tileIndex) {
                // 相同的两颗消除，消除动画播完后清空
                if (a.state == 0) {
                    a.setState((byte) 2);
                    b.setState((byte) 2);
                } else if (a.state == 3 && b.state == 3) {
                    cards[firstIndex / 8][firstIndex % 8] = null;
                    cards[secondIndex / 8][secondIndex % 8] = null;
                    firstIndex = -1;
                    secondIndex = -1;
                    if (isCleared()) {
                        // 用掉奖励次数，进入关卡
                        settings.nextStep();
                        host.openNextScreen();
                    }
                }
            } else if (++waitFrames >= TURN_BACK_FRAMES) {
                faceUp[firstIndex / 8][firstIndex % 8] = false;
                faceUp[secondIndex / 8][secondIndex % 8] = false;
                firstIndex = -1;
                secondIndex = -1;
            }
        }
    }

    private boolean isCleared() {
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (cards[i][j] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void paintScreen(Graphics g) {
        ImageUtil.drawImage(g, ImageUtil.getImage("/pbg.png"), 0, 0, 0);
        UiDrawer.drawLabels(g, UiDrawer.NONE, UiDrawer.ONE);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (cards[i][j] == null) {
                    continue;
                }
                // Face-down cards are a 25x25 brown square with a light outline centred on the
                // cell; empty cells draw nothing.
                if (faceUp[i][j]) {
                    cards[i][j].draw(g, i, j, false);
                } else {
                    // 背面
                    g.setColor(0x8B5A2B);
                    g.fillRect(SpriteItem.columnCenter(j) - 12, SpriteItem.rowCenter(i) - 12, 25, 25);
                    g.setColor(0xE8C070);
                    g.drawRect(SpriteItem.columnCenter(j) - 12, SpriteItem.rowCenter(i) - 12, 24, 24);
                }
            }
        }
        GameBoard.drawCursor(g, cursorRow, cursorCol);
        paintDialog(g);
    }

    public final boolean consumeKey(int index) {
        // Outside play, for index 64 and up, or on a second touch of the cursor's cell this
        // returns true; the first touch on another cell only moves the cursor and returns false.
        if (state == STATE_PLAY && index < 64 && (cursorRow != index / 8 || cursorCol != index % 8)) {
            cursorRow = index / 8;
            cursorCol = index % 8;
            return false;
        }
        return true;
    }

    public final void onKeyAction(int keyCode) {
        // This key leaves from either state, hiding the dialog and handing the canvas back to the
        // host.
        if (hasFlag(keyCode, 65536)) {
            // 不用奖励次数，回到主菜单
            dialogVisible = false;
            host.setState((byte) 3);
            GameCanvas.setPanel(host);
            return;
        }
        if (state == STATE_RULES) {
            // In the rules state keys only close or scroll the dialog.
            if (hasFlag(keyCode, 49184)) {
                dialog.reset();
                dialogVisible = false;
                setState(STATE_PLAY);
            } else if (hasFlag(keyCode, 2304)) {
                dialog.scrollDown();
            } else if (hasFlag(keyCode, 1028)) {
                dialog.scrollUp();
            }
            return;
        }
        if (hasFlag(keyCode, 1028) && cursorRow > 0) {
            cursorRow--;
        } else if (hasFlag(keyCode, 2304) && cursorRow < 7) {
            cursorRow++;
        } else if (hasFlag(keyCode, 4096 | 16) && cursorCol > 0) {
            cursorCol--;
        } else if (hasFlag(keyCode, 8192 | 64) && cursorCol < 7) {
            cursorCol++;
        } else if (hasFlag(keyCode, 16416)) {
            turn(cursorRow * 8 + cursorCol);
        }
    }

    // 翻开一颗，已有两颗翻开时不能再翻
    private void turn(int index) {
        int i = index / 8;
        int j = index % 8;
        // Empty cells and cards already up are ignored, so one card cannot be both halves of a
        // pair.
        if (secondIndex >= 0 || cards[i][j] == null || faceUp[i][j]) {
            return;
        }
        faceUp[i][j] = true;
        if (firstIndex < 0) {
            firstIndex = index;
        } else {
            secondIndex = index;
            // Restarting waitFrames gives each mismatch the full wait.
            waitFrames = 0;
        }
    }

    public final void onShow() {
        // Regions are built only when the canvas has pointer events: one covering all but the
        // bottom 20 pixels in the rules state, one per cell in play.
        if (!GameMidlet.getCanvas().hasPointerEvents()) {
            return;
        }
        BaseScreen.clearRegions();
        if (state == STATE_RULES) {
            addRegion(16384, 0, 0, screenWidth, screenHeight - 20);
        } else {
            GameBoard.addCellRegions();
        }
        addLeftSoftKeyRegion();
        addRightSoftKeyRegion();
    }
}
