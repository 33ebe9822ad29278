/*
 * Runs the game's front end as one screen whose byte state decides what paintScreen draws, how
 * onKeyAction reacts to a key bitmask and which touch regions onShow registers. Every page change
 * goes through setState, which prepares the shared text panel, the overlay or the map glide for
 * the new code, stores it, clears the image cache and registers regions again. From the main menu
 * the player reaches the sound, help, about and rank pages, or the stage map, where scrollToStage
 * sets up a flag glide that paintMap then steps. Play starts through openNextScreen, which reuses
 * one cached GameScreen or StageScreen. pendingScreen lets another panel borrow the sound, help or
 * exit page and get control back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseScreen {
    /**
     * Current page code. paintScreen, onKeyAction and onShow each switch on it, and a code with no
     * case there draws nothing and handles no key of its own.
     */
    private byte state;
    /**
     * Position in the main menu, from 0 to menuFrames.length - 1. The action and the picture row
     * come from menuFrames[menuIndex], not from the position itself.
     */
    private byte menuIndex;
    /**
     * Step of the highlight animation: -1 while idle, 0 to 2 while paintMainMenu shows the three
     * msd.png frames after an up or down move.
     */
    private int frame;
    /**
     * One text panel shared by the help, about, rank and ending pages. Each setState case, or each
     * help entry when opened, lays it out again before it is drawn.
     */
    private TextPanel dialog;
    /**
     * Panel to hand control back to when the sound, help or exit page is left. While it is null
     * those pages return to the main menu, and it is set to null again once control has been
     * handed back.
     */
    private BaseScreen pendingScreen;
    /**
     * Maps each menu position both to a row of the seven-row word images and to the action in
     * handleMainMenuKey. For example, position 2 shows row 6 and opens the website.
     */
    private final int[] menuFrames;
    /**
     * Horizontal offset of the map image. clampMapOffset keeps it between -(mapWidth -
     * screenWidth) and 0 before each paint of the map.
     */
    private int mapX;
    private int mapY;
    /**
     * Remaining offset of the flag from its own stage point. paintMap moves it toward 0 by up to 2
     * per paint, and map keys are ignored until both offsets reach 0.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Built on first use by openNextScreen and kept for later use; restart is called before each
     * show.
     */
    private GameScreen gameScreen;
    private StageScreen stageScreen;
    /**
     * Selected entry of the help list, indexing settings.menuTitles. While subCursor is not -1 it
     * also decides which help page is open.
     */
    private int menuCursor;
    /**
     * -1 while the help list is shown. Otherwise it is 0 for a text page, or the row counted from
     * the start of the current treasure page.
     */
    private int subCursor;
    /**
     * True while the detail of a treasure entry is drawn over its page list.
     */
    private boolean subSelected;
    /**
     * Runs the intro effect of state 101 and the story dialogs of state 9. openStage replaces it
     * with a new instance each time it is called.
     */
    private DialogScreen overlay;
    /**
     * Paint counter for the map flag. The picture half changes every 3 paints and the flag bobs by
     * one pixel every 4 paints.
     */
    private int flagFrame;

    /**
     * Starts with no highlight animation and the help list closed (subCursor -1). The first state,
     * 110, is entered through setState rather than a plain assignment so that onShow registers
     * touch regions for that first page.
     */
    public MainMenuScreen() {
        this.state = 0;
        this.menuIndex = 0;
        this.frame = -1;
        this.dialog = new TextPanel();
        this.menuFrames = new int[]{0, 1, 6, 2, 3, 4};
        this.mapX = 0;
        this.mapY = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.gameScreen = null;
        this.stageScreen = null;
        this.menuCursor = 0;
        this.subCursor = -1;
        this.subSelected = false;
        this.overlay = null;
        this.flagFrame = 0;
        this.setState((byte)110);
    }

    /**
     * Prepares the page for the new code before storing it, then clears the image cache and calls
     * onShow. onShow reads this.state, so the assignment has to come first. Codes with no case
     * here, such as 2 or 9, only switch the page and refresh the regions.
     */
    public final void setState(final byte state) {
        switch (state) {
            case 3: {
                // Entering the main menu drops any highlight animation still running.
                this.frame = -1;
                break;
            }
            case 8: {
                // Entering the map centres it on the stage just left behind and sets the flag to
                // glide to the current level.
                this.scrollToStage(1);
                break;
            }
            case 7: {
                // Music stops while the sound page is open. Leaving that page with the 65536 bit
                // starts bg.mid again if sound is on.
                BaseScreen.soundPlayer.stop();
                break;
            }
            case 4: {
                this.dialog.layoutText(GameConfig.getInstance().getDeveloper(), ImageUtil.plainFont, 35, 55, this.screenWidth - 70, 220, 0);
                this.dialog.color = 0;
                break;
            }
            // The about page shows this text in the page colour, and paintAbout adds scroll arrows
            // only while the panel can scroll.
            case 5: {
                this.dialog.layoutText(GameConfig.getInstance().getServiceEmail(), ImageUtil.plainFont, 35, 55, this.screenWidth - 70, 220, 0);
                this.dialog.color = GameProgress.PAGE_TEXT_COLOR;
                break;
            }
            case 15: {
                // Builds one line per rank score, each starting with a newline and numbered from
                // 1. For scores {500, 300} the text holds two lines: rank 1 with 500 and rank 2
                // with 300.
                final StringBuffer sb = new StringBuffer();
                final int[] rankScores = this.settings.rankScores;
                for (int i = 0; i < rankScores.length; ++i) {
                    sb.append("\n第 ");
                    sb.append(i + 1);
                    sb.append(" 名 ");
                    sb.append(rankScores[i]);
                    sb.append("分");
                }
                // Laid out at origin 0,0; paintRanks moves the panel to 50,70 before each paint.
                this.dialog.layoutText(sb.toString(), ImageUtil.plainFont, 0, 0, this.screenWidth - 30, this.screenHeight - 60, 0);
                this.dialog.color = 0;
                break;
            }
            case 23: {
                if (this.dialog == null) {
                    this.dialog = new TextPanel();
                }
                // Prompt of state 23, where the 32768 bit opens the website and requests exit, and
                // the 65536 bit returns to the menu. Its size comes from GameConfig rather than
                // from this screen's own fields.
                this.dialog.layoutText("你确定要访问游戏频道并退出游戏吗？", ImageUtil.plainFont, 0, 30, GameConfig.getInstance().getWidth() - 10, GameConfig.getInstance().height - 60, 0);
                this.dialog.color = 16777215;
                this.dialog.align = 2;
                break;
            }
            case 22: {
                if (this.dialog == null) {
                    this.dialog = new TextPanel();
                }
                // Text of state 22, drawn over the same ending picture as state 23 but with
                // different soft-key labels.
                this.dialog.layoutText("\n更多精彩游戏\n尽在游戏天地\nwap.gameportal.example", ImageUtil.plainFont, 0, 30, GameConfig.getInstance().getWidth() - 10, GameConfig.getInstance().height - 60, 0);
                this.dialog.color = 16777215;
                this.dialog.align = 2;
                break;
            }
            case 101: {
                // Built once and reset on each entry. paintAnimation moves to the main menu when
                // the effect reports that it has finished.
                if (this.overlay == null) {
                    this.overlay = new DialogScreen();
                }
                this.overlay.reset();
                break;
            }
            case 109: {
                // State 109 is reached by accepting the exit confirmation on the main menu.
                this.showAbout();
                break;
            }
        }
        this.state = state;
        ImageUtil.clearCache();
        this.onShow();
    }

    /**
     * Starts dialog group stage on a new overlay and shows it in state 9. When the group ends,
     * group 0 leads to the map and any other group leads to play. Callers here pass 0 for a first
     * start, 10 once all stages are cleared, and level / 3 + 1 from the map.
     */
    public final void openStage(final int stage) {
        this.overlay = new DialogScreen();
        this.overlay.startGroup(stage);
        this.setState((byte)9);
    }

    /**
     * Draws the page for the current state. States 111 and 101 also move to the next page from
     * inside painting, once their animation reports that it has ended.
     */
    public final void paintScreen(final Graphics g) {
        switch (this.state) {
            case 0: {
                this.paintSoundPrompt(g);
                break;
            }
            case 2: {
                this.paintCover(g);
                break;
            }
            case 3: {
                this.paintMainMenu(g);
                break;
            }
            case 5: {
                this.paintAbout(g);
                break;
            }
            case 4: {
                this.paintHelp(g);
                break;
            }
            case 8: {
                this.paintMap(g);
                break;
            }
            case 15: {
                this.paintRanks(g);
                break;
            }
            case 101: {
                this.paintAnimation(g);
                break;
            }
            case 111: {
                // When the logo sequence reports that it is done, the screen moves to the cover
                // and starts bg.mid without checking settings.sfxOn.
                if (this.paintLogoSequence(g)) {
                    this.setState((byte)2);
                    BaseScreen.playSound("/bg.mid", -1);
                    break;
                }
                break;
            }
            case 18: {
                this.paintExitScreen(g);
                break;
            }
            case 9: {
                this.paintOverlay(g);
                break;
            }
            case 7: {
                this.paintSoundOption(g);
                break;
            }
            case 23: {
                this.paintEnding(g);
                break;
            }
            case 22: {
                this.paintEndingAlt(g);
                break;
            }
            case 109: {
                // The exit state 109 draws the same exit screen as state 18, and its keys go to
                // handleExitScreenKey, the same as state 22.
                this.paintExitScreen(g);
                break;
            }
            case 110: {
                this.paintIntro(g);
                break;
            }
        }
    }

    /**
     * Draws one step of the overlay effect prepared by setState(101) and moves to the main menu on
     * the paint where the effect reports it is complete. A key with the 65536 bit skips the
     * effect.
     */
    private void paintAnimation(final Graphics canvas) {
        if (this.overlay.drawEffect(canvas)) {
            this.setState((byte)3);
        }
    }

    /**
     * Sets the panel origin to 50,70 on every paint, because setState(15) lays the text out at
     * 0,0.
     */
    private void paintRanks(final Graphics canvas) {
        ImageUtil.drawImage(canvas, ImageUtil.getImage("/phbj.png"), 0, 0, 0);
        this.dialog.setOrigin(50, 70);
        this.dialog.paint(canvas);
        UiDrawer.drawLabels(canvas, UiDrawer.FOUR, UiDrawer.ONE);
    }

    /**
     * Splits sound.png into four equal frames. The left half is drawn with anchor 24 at 10 px left
     * of centre, and frame 2 (sound on) or frame 3 (sound off) is drawn 10 px right of centre.
     * Example: a 160 px wide image gives 40 px frames, so the on frame starts at x 80 and the off
     * frame at x 120.
     */
    private void paintSoundOption(final Graphics canvas) {
        UiDrawer.drawTitle(canvas, 2);
        final Image image = ImageUtil.getImage("/sound.png");
        final int height = image.getHeight();
        final int frameWidth = image.getWidth() / 4;
        ImageUtil.drawImageRegion(canvas, image, 0, 0, image.getWidth() / 2, image.getHeight(), 0, (this.screenWidth >> 1) - 10, 100, 24);
        ImageUtil.drawImageRegion(canvas, image, image.getWidth() / 4 * (this.settings.sfxOn ? 2 : 3), 0, image.getWidth() / 4, image.getHeight(), 0, (this.screenWidth >> 1) + 10, 100, 20);
        final Image arrowImage = ImageUtil.getImage("/jiant.png");
        // The arrows come from jiant.png as a two-by-two grid: the top half goes above the toggle
        // frame and the bottom half below it, both centred on that frame. Each paint picks the
        // left or right column at random, so the arrows flicker.
        ImageUtil.drawImageRegion(canvas, arrowImage, (ImageUtil.randomInRange(0, 1) == 1) ? (arrowImage.getWidth() >> 1) : 0, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, (this.screenWidth >> 1) + 10 + frameWidth / 2, 98, 33);
        ImageUtil.drawImageRegion(canvas, arrowImage, (ImageUtil.randomInRange(0, 1) == 1) ? (arrowImage.getWidth() >> 1) : 0, arrowImage.getHeight() >> 1, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, (this.screenWidth >> 1) + 10 + frameWidth / 2, 100 + height + 2, 17);
        UiDrawer.drawLabels(canvas, UiDrawer.NONE, UiDrawer.ONE);
    }

    /**
     * Sets up the flag's glide on the stage map. It reads the level after it has already changed,
     * so call it after setLevel. stagePoints holds one x,y pair per stage: x at 2*i and y at 2*i+1.
     * For direction > 0 the map is centred on the stage just left behind, and scrollX/scrollY hold
     * the offset from the current stage back to it. Example: width 240, stage 0 at x 380, stage 1
     * at x 300, level 1. Then mapX = -(380 - 120) = -260 and scrollX = 80, so the flag is drawn at
     * 300 + 80 - 260 = 120, the screen centre. This holds on a map at least 500 px wide, where
     * clamping leaves -260 alone.
     */
    private void scrollToStage(final int direction) {
        final int level = this.settings.level;
        int centerStage;
        int neighbor;
        if (direction > 0) {
            // At level 0 there is no earlier stage, so the map centres on stage 0 and no glide is
            // set up.
            if (level == 0) {
                centerStage = 0;
            }
            else {
                centerStage = level - 1;
            }
            // Subtracting half the screen width puts the centre stage's x at the middle of the
            // screen. paintMap may still clamp the offset before drawing.
            this.mapX = -(this.settings.stagePoints[centerStage << 1] - (this.screenWidth >> 1));
            if (level == 0) {
                this.scrollX = 0;
                this.scrollY = 0;
                return;
            }
            neighbor = level - 1;
        }
        else {
            // Stepping back, the map is centred on the stage just left, one after the level.
            centerStage = level + 1;
            this.mapX = -(this.settings.stagePoints[centerStage << 1] - (this.screenWidth >> 1));
            // From level 27 upward the scroll offsets are kept unchanged.
            if (level >= 27) {
                return;
            }
            neighbor = level + 1;
        }
        // Offset from the current stage to the neighbour. The flag is first drawn at the neighbour
        // and paintMap then glides it to its own stage.
        this.scrollX = this.settings.stagePoints[neighbor << 1] - this.settings.stagePoints[level << 1];
        this.scrollY = this.settings.stagePoints[(neighbor << 1) + 1] - this.settings.stagePoints[(level << 1) + 1];
    }

    /**
     * Keeps the map covering the screen horizontally: a 500 px map on a 240 px screen keeps mapX
     * within -260..0. Vertical scrolling is removed by setting mapY to 0 on every call.
     */
    private void clampMapOffset() {
        final int width = ImageUtil.getImage("/map.png").getWidth();
        if (this.mapX < -(width - this.screenWidth)) {
            this.mapX = -(width - this.screenWidth);
        }
        if (this.mapX > 0) {
            this.mapX = 0;
        }
        this.mapY = 0;
    }

    /**
     * Clamps first, then draws the map, the best scores of reached stages and the flag, and then
     * steps the glide. The flag sits at stage point + scroll offset + map offset. Each horizontal
     * step changes mapX and scrollX by the same amount in opposite directions, so unless clamping
     * moves mapX, the flag stays in place on screen while the map slides under it until the
     * current stage is centred.
     */
    private void paintMap(final Graphics g) {
        this.clampMapOffset();
        g.setColor(16711680);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        ImageUtil.drawImage(g, ImageUtil.getImage("/map.png"), this.mapX, this.mapY, 0);
        // Scores are drawn only for stages below maxReached, 30 px left of and 10 px below each
        // stage point.
        for (int i = 0; i < this.settings.maxReached; ++i) {
            UiDrawer.drawScore(g, this.settings.levelBest[i], this.settings.stagePoints[i << 1] + this.mapX - 30, this.settings.stagePoints[(i << 1) + 1] + this.mapY + 10, false);
        }
        final Image image = ImageUtil.getImage("/flag.png");
        final int level = this.settings.level;
        ImageUtil.drawImageRegion(g, image, image.getWidth() / 2 * (this.flagFrame / 3 % 2), 0, image.getWidth() / 2, image.getHeight(), 0, this.settings.stagePoints[level << 1] + this.scrollX + this.mapX, this.settings.stagePoints[(level << 1) + 1] + this.scrollY + this.mapY + this.flagFrame / 4 % 2, 33);
        ++this.flagFrame;
        if (this.scrollX != 0) {
            if (this.scrollX > 0) {
                if (this.scrollX > 2) {
                    this.mapX += 2;
                    this.scrollX -= 2;
                }
                else {
                    this.mapX += this.scrollX;
                    this.scrollX = 0;
                }
            }
            else if (this.scrollX < -2) {
                this.mapX -= 2;
                this.scrollX += 2;
            }
            else {
                this.mapX += this.scrollX;
                this.scrollX = 0;
            }
        }
        // Changes to mapY in this block are overwritten by clampMapOffset, which sets it to 0 at
        // the start of the next paint. Vertically, only the shrinking scrollY moves the flag, by 2
        // px per paint.
        if (this.scrollY != 0) {
            if (this.scrollY > 0) {
                if (this.scrollY > 2) {
                    this.mapY -= 2;
                    this.scrollY -= 2;
                }
                else {
                    this.mapY -= this.scrollY;
                    this.scrollY = 0;
                }
            }
            else if (this.scrollY < -2) {
                this.mapY += 2;
                this.scrollY += 2;
            }
            else {
                this.mapY += this.scrollY;
                this.scrollY = 0;
            }
        }
        UiDrawer.drawLabels(g, UiDrawer.ZERO, UiDrawer.ONE);
        ImageUtil.drawImage(g, ImageUtil.getImage("/mapwbg.png"), this.screenWidth >> 1, this.screenHeight, 33);
        final Image captionImage = ImageUtil.getImage("/mapw.png");
        // mapw.png holds 28 caption rows of equal height, and the current level picks the row.
        ImageUtil.drawImageRegion(g, captionImage, 0, captionImage.getHeight() / 28 * this.settings.level, captionImage.getWidth(), captionImage.getHeight() / 28, 0, this.screenWidth >> 1, this.screenHeight - 3, 33);
        // The arrows are drawn only when the random draw is above 1, so they blink.
        if (ImageUtil.randomInRange(0, 10) > 1) {
            final Image arrowImage = ImageUtil.getImage("/lr.png");
            // The left arrow appears while a later stage has been reached. The 4096 touch area
            // under it falls inside the 5140 check that moves one level up.
            if (GameProgress.getInstance().maxReached > GameProgress.getInstance().level) {
                ImageUtil.drawImageRegion(g, arrowImage, 0, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, (this.screenWidth >> 1) - 25, this.screenHeight, 40);
            }
            // The right arrow appears above level 0. Its 8192 touch area falls inside the 10560
            // check that moves one level down.
            if (GameProgress.getInstance().level > 0) {
                ImageUtil.drawImageRegion(g, arrowImage, arrowImage.getWidth() / 2, 0, arrowImage.getWidth() / 2, arrowImage.getHeight(), 0, (this.screenWidth >> 1) + 25, this.screenHeight, 36);
            }
        }
    }

    /**
     * Draws the text laid out by setState(5) under title 3, with the scroll arrows as needed.
     */
    private void paintAbout(final Graphics canvas) {
        UiDrawer.drawTitle(canvas, 3);
        this.dialog.paint(canvas);
        this.paintArrows(canvas);
        UiDrawer.drawLabels(canvas, UiDrawer.NONE, UiDrawer.ONE);
    }

    /**
     * Shows the up arrow only while the panel can scroll up, and the down arrow only while it can
     * scroll down, both around screenHeight - 30. addScrollRegions puts touch areas at the same
     * place.
     */
    private void paintArrows(final Graphics canvas) {
        final Image image = ImageUtil.getImage("/jiant.png");
        if (this.dialog.canScrollUp()) {
            ImageUtil.drawImageRegion(canvas, image, (ImageUtil.randomInRange(0, 1) == 1) ? (image.getWidth() >> 1) : 0, 0, image.getWidth() >> 1, image.getHeight() >> 1, 0, this.screenWidth >> 1, this.screenHeight - 30 - 1, 33);
        }
        if (this.dialog.canScrollDown()) {
            ImageUtil.drawImageRegion(canvas, image, (ImageUtil.randomInRange(0, 1) == 1) ? (image.getWidth() >> 1) : 0, image.getHeight() >> 1, image.getWidth() >> 1, image.getHeight() >> 1, 0, this.screenWidth >> 1, this.screenHeight - 30 + 1, 17);
        }
    }

    /**
     * Touch areas just above and below the arrows. 1024 and 2048 are bits of the up (1028) and
     * down (2304) checks in handleHelpKey.
     */
    private void addScrollRegions() {
        // Example: on a 240x320 screen the up area spans x 110-129 and y 279-288, and the down
        // area spans y 290-299.
        addRegion(1024, (this.screenWidth >> 1) - 10, this.screenHeight - 30 - 1 - 10, 20, 10);
        addRegion(2048, (this.screenWidth >> 1) - 10, this.screenHeight - 30 - 1 + 1, 20, 10);
    }

    /**
     * Help items 2, 3 and 4 split treasureTable into pages: entries 0-7, 8-14, and 15 to the
     * end. subCursor counts from the start of its page, so the table index is subCursor, subCursor
     * + 8 or subCursor + 15.
     */
    private void paintHelp(final Graphics g) {
        // List mode: rows start at y 100, and drawMenuItem returns the y of each next row.
        if (this.subCursor == -1) {
            UiDrawer.drawTitle(g, 1);
            int rowY = 100;
            for (int i = 0; i < this.settings.menuTitles.length; ++i) {
                rowY = this.drawMenuItem(g, this.settings.menuTitles[i], 3, rowY, i == this.menuCursor);
            }
            UiDrawer.drawLabels(g, UiDrawer.TWO, UiDrawer.ONE);
            return;
        }
        UiDrawer.drawTitle(g, -1);
        switch (this.menuCursor) {
            case 0:
            case 1: {
                // Text help entries show the panel laid out by handleHelpKey, with its scroll
                // arrows.
                this.dialog.paint(g);
                this.paintArrows(g);
                UiDrawer.drawLabels(g, UiDrawer.ZERO, UiDrawer.NONE);
                return;
            }
            case 2: {
                int rowY = 60;
                for (int j = 0; j < 8; ++j) {
                    rowY = this.drawMenuItem(g, this.settings.treasureTable[j][0], 3, rowY, j == this.subCursor);
                }
                UiDrawer.drawLabels(g, UiDrawer.TWO, UiDrawer.ONE);
                // The chosen entry is drawn over the page list, with its table index rebuilt from
                // the page start.
                if (this.subSelected) {
                    UiDrawer.drawTiles(g);
                    this.settings.drawTreasure(g, 0, 100, this.subCursor);
                    UiDrawer.drawLabels(g, UiDrawer.ZERO, UiDrawer.NONE);
                    return;
                }
                break;
            }
            case 3: {
                int rowY = 60;
                for (int k = 8; k < 15; ++k) {
                    rowY = this.drawMenuItem(g, this.settings.treasureTable[k][0], 3, rowY, k - 8 == this.subCursor);
                }
                UiDrawer.drawLabels(g, UiDrawer.TWO, UiDrawer.ONE);
                if (this.subSelected) {
                    UiDrawer.drawTiles(g);
                    this.settings.drawTreasure(g, 0, 100, this.subCursor + 8);
                    UiDrawer.drawLabels(g, UiDrawer.ZERO, UiDrawer.NONE);
                    return;
                }
                break;
            }
            case 4: {
                int rowY = 60;
                for (int l = 15; l < this.settings.treasureTable.length; ++l) {
                    rowY = this.drawMenuItem(g, this.settings.treasureTable[l][0], 3, rowY, l - 15 == this.subCursor);
                }
                UiDrawer.drawLabels(g, UiDrawer.TWO, UiDrawer.ONE);
                if (this.subSelected) {
                    UiDrawer.drawTiles(g);
                    this.settings.drawTreasure(g, 0, 100, this.subCursor + 15);
                    UiDrawer.drawLabels(g, UiDrawer.ZERO, UiDrawer.NONE);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws one bar inset by x on both sides and swaps the fill and border colours for the
     * selected row, then returns the y of the next row. Example: a font 14 px high gives a 16 px
     * bar, so a row at y 100 returns 117, leaving a 1 px gap.
     */
    private int drawMenuItem(final Graphics canvas, final String text, final int x, final int y, final boolean selected) {
        final int rowHeight = ImageUtil.plainFont.getHeight() + 2;
        canvas.setFont(ImageUtil.plainFont);
        if (selected) {
            canvas.setColor(15185303);
            canvas.fillRect(x, y, this.screenWidth - x - x, rowHeight);
            canvas.setColor(11501668);
            canvas.drawRect(x, y, this.screenWidth - x - x - 1, rowHeight - 1);
            canvas.setColor(11076612);
        }
        else {
            canvas.setColor(11501668);
            canvas.fillRect(x, y, this.screenWidth - x - x, rowHeight);
            canvas.setColor(15185303);
            canvas.drawRect(x, y, this.screenWidth - x - x - 1, rowHeight - 1);
            canvas.setColor(16777215);
        }
        // Anchor 0 counts as top-left for drawString, so the text starts 5 px inside the bar and 1
        // px below its top.
        canvas.drawString(text, x + 5, y + 1, 0);
        return y + rowHeight + 1;
    }

    /**
     * Draws nothing while no overlay exists, as before the first openStage or setState(101).
     */
    private void paintOverlay(final Graphics g) {
        if (this.overlay != null) {
            this.overlay.paint(g);
        }
    }

    /**
     * Buttons sit 28 px apart from y 115, each with its menuFrames row of word1.png. The selected
     * button gets an1.png and, after a move, three msd.png frames before the word.png highlight
     * appears.
     */
    private void paintMainMenu(final Graphics canvas) {
        // While exit is being confirmed, only that prompt is drawn.
        if (this.exitConfirm) {
            this.paintExitConfirm(canvas);
            return;
        }
        ImageUtil.drawImage(canvas, ImageUtil.getImage("/m_bg.png"), 0, 0, 0);
        final Image image = ImageUtil.getImage("/word1.png");
        final int centerX = this.screenWidth >> 1;
        int i = 0;
        while (i < this.menuFrames.length) {
            ImageUtil.drawImage(canvas, ImageUtil.getImage("/an.png"), centerX, 115 + i * 28, 3);
            ImageUtil.drawImageRegion(canvas, image, 0, image.getHeight() / 7 * this.menuFrames[i], image.getWidth(), image.getHeight() / 7, 0, centerX, 115 + i * 28 + 2, 3);
            ++i;
        }
        final int selectedY = 115 + this.menuIndex * 28;
        ImageUtil.drawImage(canvas, ImageUtil.getImage("/an1.png"), centerX, selectedY, 3);
        // Trace after a move: at frames 0, 1 and 2 an effect frame is drawn and the count goes up
        // to 3. The next paint sees 3, sets -1 and draws the highlight, and the count stays at -1
        // from then on.
        if (this.frame >= 0 && this.frame < 3) {
            final Image effectImage = ImageUtil.getImage("/msd.png");
            ImageUtil.drawImageRegion(canvas, effectImage, effectImage.getWidth() / 3 * (this.frame % 3), 0, effectImage.getWidth() / 3, effectImage.getHeight(), 0, centerX, selectedY, 3);
        }
        else {
            this.frame = -1;
            final Image wordImage = ImageUtil.getImage("/word.png");
            ImageUtil.drawImageRegion(canvas, wordImage, 0, this.menuFrames[this.menuIndex] * (wordImage.getHeight() / 7), wordImage.getWidth(), wordImage.getHeight() / 7, 0, centerX, selectedY + 2, 3);
        }
        if (this.frame >= 0) {
            ++this.frame;
        }
        UiDrawer.drawLabels(canvas, UiDrawer.ZERO, UiDrawer.SEVEN);
        // When BaseScreen.dialogVisible is set after paintDialog, the soft-key labels are drawn
        // again with ONE on the right.
        this.paintDialog(canvas);
        if (BaseScreen.dialogVisible) {
            UiDrawer.drawLabels(canvas, UiDrawer.ZERO, UiDrawer.ONE);
        }
    }

    /**
     * Shows the cover and a continue prompt worded for touch or for keys. The prompt is skipped
     * when the random draw is 0, so it blinks; anchor 33 for drawString is HCENTER|BOTTOM.
     */
    private void paintCover(final Graphics g) {
        ImageUtil.drawImage(g, ImageUtil.getImage("/cover.png"), 0, 0, 0);
        if (ImageUtil.randomInRange(0, 3) > 0) {
            g.setFont(ImageUtil.plainFont);
            g.setColor(16777215);
            String s;
            if (GameMidlet.getCanvas().hasPointerEvents()) {
                s = "点击屏幕继续";
            }
            else {
                s = "按任意键继续";
            }
            g.drawString(s, this.screenWidth / 2, this.screenHeight - 20, 33);
        }
    }

    @Override
    public final void reset() {
    }

    /**
     * Routes a key bitmask to the current state, testing bits with hasFlag, and then registers
     * touch regions again, except where a branch returned after handing control to pendingScreen.
     * The 65536 bit leaves or declines, 32768 accepts, and 49184 (32768, 16384 and 32) confirms;
     * 16384 is the bit every touch row registers.
     */
    @Override
    public final void onKeyAction(final int keyCode) {
        switch (this.state) {
            case 0: {
                // Answer to the sound prompt: 32768 turns sound on and starts the music, while
                // 65536 leaves sound off. Both answers go to the cover.
                if (BaseScreen.hasFlag(keyCode, 32768)) {
                    this.settings.sfxOn = true;
                    BaseScreen.playSound("/bg.mid", -1);
                    this.setState((byte)2);
                    break;
                }
                if (BaseScreen.hasFlag(keyCode, 65536)) {
                    this.settings.sfxOn = false;
                    this.setState((byte)2);
                    break;
                }
                break;
            }
            case 2: {
                // Any nonzero key on the cover starts the intro effect, including the 16384 touch
                // area that covers all but the bottom 20 px.
                if (keyCode != 0) {
                    this.setState((byte)101);
                    break;
                }
                break;
            }
            case 7: {
                if (BaseScreen.hasFlag(keyCode, 65536)) {
                    if (this.settings.sfxOn) {
                        BaseScreen.playSound("/bg.mid", -1);
                    }
                    if (this.pendingScreen == null) {
                        this.setState((byte)3);
                        break;
                    }
                    // Hands control back to the borrowing panel. Returning here skips the onShow
                    // call below, which would clear the regions that panel has just registered.
                    GameCanvas.setPanel(this.pendingScreen);
                    this.pendingScreen.onShow();
                    this.pendingScreen = null;
                    return;
                }
                else if (BaseScreen.hasFlag(keyCode, 3332)) {
                    this.settings.sfxOn = !this.settings.sfxOn;
                    break;
                }
                break;
            }
            case 5: {
                if (BaseScreen.hasFlag(keyCode, 65536)) {
                    this.setState((byte)3);
                    break;
                }
                break;
            }
            case 4: {
                this.handleHelpKey(keyCode);
                break;
            }
            case 101: {
                if (BaseScreen.hasFlag(keyCode, 65536)) {
                    this.setState((byte)3);
                    break;
                }
                break;
            }
            case 3: {
                this.handleMainMenuKey(keyCode);
                break;
            }
            case 18: {
                if (BaseScreen.hasFlag(keyCode, 65536)) {
                    if (this.pendingScreen == null) {
                        this.setState((byte)3);
                        break;
                    }
                    BaseScreen.soundPlayer.stop();
                    GameCanvas.setPanel(this.pendingScreen);
                    this.pendingScreen.onShow();
                    this.pendingScreen = null;
                    return;
                }
                else if (BaseScreen.hasFlag(keyCode, 32768)) {
                    this.setState((byte)22);
                    break;
                }
                break;
            }
            case 23: {
                if (BaseScreen.hasFlag(keyCode, 32768)) {
                    BaseScreen.openWebsite();
                    GameCanvas.requestExit();
                    break;
                }
                if (BaseScreen.hasFlag(keyCode, 65536)) {
                    this.setState((byte)3);
                    break;
                }
                break;
            }
            case 9: {
                if (BaseScreen.hasFlag(keyCode, 49184)) {
                    // advance returns false once the dialog group has finished. Group 0 then leads
                    // to the map and any other group starts play, and the overlay is released in
                    // both cases; the 65536 branch below skips the rest of the group the same way.
                    if (!this.overlay.advance()) {
                        if (this.overlay.dialogGroup == 0) {
                            this.setState((byte)8);
                        }
                        else {
                            this.openNextScreen();
                        }
                        this.overlay.release();
                        break;
                    }
                    break;
                }
                else {
                    if (BaseScreen.hasFlag(keyCode, 65536)) {
                        if (this.overlay.dialogGroup == 0) {
                            this.setState((byte)8);
                        }
                        else {
                            this.openNextScreen();
                        }
                        this.overlay.release();
                        break;
                    }
                    break;
                }
            }
            case 15: {
                if (BaseScreen.hasFlag(keyCode, 49184)) {
                    this.openNextScreen();
                    break;
                }
                if (BaseScreen.hasFlag(keyCode, 65536)) {
                    this.setState((byte)3);
                    break;
                }
                break;
            }
            case 8: {
                // Map input is ignored while the flag is still moving
                if (this.scrollX != 0 || this.scrollY != 0) {
                    break;
                }
                if (BaseScreen.hasFlag(keyCode, 49184)) {
                    // Example: level 4 gives 4 % 3 = 1, so with a bonus turn it opens dialog group
                    // 2 instead of starting play.
                    if (this.settings.level % 3 == 1 && this.settings.hasBonusTurn()) {
                        this.openStage(this.settings.level / 3 + 1);
                        break;
                    }
                    this.openNextScreen();
                    break;
                }
                else if (BaseScreen.hasFlag(keyCode, 65536)) {
                    this.setState((byte)3);
                    break;
                }
                else if (BaseScreen.hasFlag(keyCode, 5140)) {
                    if (GameProgress.getInstance().maxReached > GameProgress.getInstance().level) {
                        GameProgress.getInstance().setLevel(GameProgress.getInstance().level + 1);
                        this.scrollToStage(1);
                        break;
                    }
                    break;
                }
                else {
                    // 10560 holds 8192, 2048, 256 and 64, so down or the right touch area moves
                    // back one stage, never below 0.
                    if (BaseScreen.hasFlag(keyCode, 10560) && GameProgress.getInstance().level > 0) {
                        GameProgress.getInstance().setLevel(GameProgress.getInstance().level - 1);
                        this.scrollToStage(-1);
                        break;
                    }
                    break;
                }
            }
            case 110: {
                this.handleIntroKey(keyCode);
                break;
            }
            case 22:
            case 109: {
                this.handleExitScreenKey(keyCode);
                break;
            }
        }
        // Runs after any key not returned from above, so the regions follow changes such as
        // subCursor or subSelected that do not go through setState.
        this.onShow();
    }

    /**
     * Works on two levels. With subCursor at -1 it moves the wrapping list cursor, opens an entry
     * or leaves. Otherwise it scrolls a text page, or moves within, opens and closes a treasure
     * page. Example: at menuCursor 0, up wraps to menuTitles.length - 1.
     */
    private void handleHelpKey(final int keyCode) {
        if (this.subCursor == -1) {
            if (BaseScreen.hasFlag(keyCode, 1028)) {
                this.menuCursor = ((this.menuCursor == 0) ? (this.settings.menuTitles.length - 1) : (this.menuCursor - 1));
                return;
            }
            if (BaseScreen.hasFlag(keyCode, 2304)) {
                this.menuCursor = ((this.menuCursor == this.settings.menuTitles.length - 1) ? 0 : (this.menuCursor + 1));
                return;
            }
            if (BaseScreen.hasFlag(keyCode, 49184)) {
                // The panel is reset before any entry opens. Text entries then lay out
                // helpPages[menuCursor] 10 px from the left at y 45.
                this.dialog.reset();
                switch (this.menuCursor) {
                    case 0:
                    case 1: {
                        this.dialog.layoutText(this.settings.helpPages[this.menuCursor], ImageUtil.plainFont, 10, 45, this.screenWidth - 20, 235, 0);
                        this.dialog.color = GameProgress.PAGE_TEXT_COLOR;
                        this.subCursor = 0;
                        return;
                    }
                    case 2:
                    case 3:
                    case 4: {
                        this.subSelected = false;
                        this.subCursor = 0;
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            else if (BaseScreen.hasFlag(keyCode, 65536)) {
                // With no borrowing panel, back returns to the main menu; otherwise control goes
                // back to that panel.
                if (this.pendingScreen == null) {
                    this.setState((byte)3);
                    this.dialog.reset();
                }
                else {
                    GameCanvas.setPanel(this.pendingScreen);
                    this.pendingScreen.onShow();
                    this.pendingScreen = null;
                }
            }
        }
        else {
            switch (this.menuCursor) {
                case 0:
                case 1: {
                    if (BaseScreen.hasFlag(keyCode, 1028)) {
                        this.dialog.scrollUp();
                        return;
                    }
                    if (BaseScreen.hasFlag(keyCode, 2304)) {
                        this.dialog.scrollDown();
                        return;
                    }
                    // On a text page, confirm (not back) closes the page and returns to the list.
                    if (BaseScreen.hasFlag(keyCode, 49184)) {
                        this.subCursor = -1;
                        this.dialog.reset();
                        return;
                    }
                    break;
                }
                case 2:
                case 3:
                case 4: {
                    // Sets the last valid subCursor for each page. 7 and 6 match the 8- and
                    // 7-entry pages. The 3 for page 4 holds only while treasureTable has 19
                    // entries, whereas paintHelp and consumeKey use its real length.
                    int lastIndex = 3;
                    if (this.menuCursor == 2) {
                        lastIndex = 7;
                    }
                    else if (this.menuCursor == 3) {
                        lastIndex = 6;
                    }
                    if (!this.subSelected) {
                        if (BaseScreen.hasFlag(keyCode, 1028)) {
                            this.subCursor = ((this.subCursor == 0) ? lastIndex : (this.subCursor - 1));
                            return;
                        }
                        if (BaseScreen.hasFlag(keyCode, 2304)) {
                            this.subCursor = ((this.subCursor == lastIndex) ? 0 : (this.subCursor + 1));
                            return;
                        }
                        if (BaseScreen.hasFlag(keyCode, 49184)) {
                            this.subSelected = true;
                            return;
                        }
                        // Back on a treasure list returns to the help list. In the detail view
                        // only confirm closes it.
                        if (BaseScreen.hasFlag(keyCode, 65536)) {
                            this.subCursor = -1;
                            return;
                        }
                        break;
                    }
                    else if (BaseScreen.hasFlag(keyCode, 49184)) {
                        this.subSelected = false;
                        return;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts play. In a nonzero game mode, or with no bonus turn, the cached GameScreen is
     * restarted and shown. In mode 0 with a bonus turn, the cached StageScreen is set to
     * settings.bonusCount instead. Each is built once with this screen as its owner, and the image
     * cache is cleared after the switch.
     */
    public final void openNextScreen() {
        if (this.settings.gameMode != 0 || !this.settings.hasBonusTurn()) {
            if (this.gameScreen == null) {
                this.gameScreen = new GameScreen(this);
            }
            this.gameScreen.restart();
            GameCanvas.setPanel(this.gameScreen);
        }
        else {
            if (this.stageScreen == null) {
                this.stageScreen = new StageScreen(this);
            }
            this.stageScreen.setStage(this.settings.bonusCount);
            GameCanvas.setPanel(this.stageScreen);
        }
        ImageUtil.clearCache();
    }

    /**
     * While exitConfirm is set, 32768 moves to state 109 and 65536 cancels. Otherwise up and down
     * wrap the cursor and restart the highlight, and confirm acts on menuFrames[menuIndex].
     * Example: up at menuIndex 0 goes to 5.
     */
    private void handleMainMenuKey(final int keyCode) {
        if (this.exitConfirm) {
            if (BaseScreen.hasFlag(keyCode, 32768)) {
                this.setState((byte)109);
                return;
            }
            if (BaseScreen.hasFlag(keyCode, 65536)) {
                this.exitConfirm = false;
            }
            return;
        }
        if (BaseScreen.hasFlag(keyCode, 1028)) {
            this.menuIndex = (byte)((this.menuIndex == 0) ? (this.menuFrames.length - 1) : (this.menuIndex - 1));
            this.frame = 0;
        }
        else if (BaseScreen.hasFlag(keyCode, 2304)) {
            this.menuIndex = (byte)((this.menuIndex == this.menuFrames.length - 1) ? 0 : (this.menuIndex + 1));
            this.frame = 0;
        }
        else if (BaseScreen.hasFlag(keyCode, 49184)) {
            switch (this.menuFrames[this.menuIndex]) {
                case 0: {
                    // Start: once all stages are cleared it runs dialog group 10 in mode 2. At
                    // level 0 it plays group 0, which ends on the map. Otherwise it opens the map
                    // directly.
                    if (this.settings.allStagesCleared) {
                        this.settings.setMode(2);
                        this.openStage(10);
                        return;
                    }
                    this.settings.setMode(0);
                    if (this.settings.level == 0) {
                        this.openStage(0);
                        return;
                    }
                    this.setState((byte)8);
                    return;
                }
                case 1: {
                    this.settings.setMode(1);
                    this.setState((byte)15);
                    return;
                }
                case 2: {
                    this.setState((byte)7);
                    return;
                }
                case 3: {
                    this.setState((byte)4);
                    return;
                }
                case 4: {
                    this.setState((byte)5);
                    return;
                }
                case 5: {
                    this.exitConfirm = true;
                    return;
                }
                case 6: {
                    // Opens the website and stays on the menu.
                    BaseScreen.openWebsite();
                    break;
                }
            }
        }
        else if (BaseScreen.hasFlag(keyCode, 65536)) {
            // Back on the menu asks for exit confirmation instead of leaving at once.
            this.exitConfirm = true;
        }
    }

    /**
     * The question is centred at mid-height, and the two answers sit in the bottom corners: anchor
     * 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT.
     */
    private void paintSoundPrompt(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.setFont(ImageUtil.plainFont);
        g.setColor(16777215);
        g.drawString("是否开启音效？", this.screenWidth >> 1, this.screenHeight >> 1, 17);
        g.drawString("是", 0, this.screenHeight, 36);
        g.drawString("否", this.screenWidth, this.screenHeight, 40);
    }

    /**
     * Stores the panel to return to and refreshes the touch regions. The sound, help and exit
     * pages check this panel when they are left.
     */
    public final void setPendingScreen(final BaseScreen screen) {
        this.pendingScreen = screen;
        this.onShow();
    }

    // Registers the touch regions for the current state
    @Override
    public final void onShow() {
        // Without pointer support this returns at once and leaves the earlier regions in place.
        if (!GameMidlet.getCanvas().hasPointerEvents()) {
            return;
        }
        BaseScreen.clearRegions();
        switch (this.state) {
            case 2: {
                // Every row carries the same 16384 bit, and each 100x26 area is centred on the
                // button drawn at 115 + i * 28.
                addRegion(16384, 0, 0, this.screenWidth, this.screenHeight - 20);
                break;
            }
            case 3: {
                final int centerX = this.screenWidth >> 1;
                for (int i = 0; i < this.menuFrames.length; ++i) {
                    addRegion(16384, centerX - 50, 115 + i * 28 - 15, 100, 26);
                }
                break;
            }
            case 4: {
                if (this.subCursor == -1) {
                    int rowY = 100;
                    final int rowHeight = ImageUtil.plainFont.getHeight() + 2;
                    for (int i = 0; i < this.settings.menuTitles.length; ++i) {
                        // Help rows step by font height + 2 from y 100, following the layout of
                        // drawMenuItem.
                        addRegion(16384, 0, rowY, this.screenWidth, rowHeight - 1);
                        rowY += rowHeight;
                    }
                    break;
                }
                switch (this.menuCursor) {
                    case 0:
                    case 1: {
                        this.addScrollRegions();
                        break;
                    }
                    case 2: {
                        int rowY = 60;
                        final int rowHeight = ImageUtil.plainFont.getHeight() + 2;
                        for (int i = 0; i < 8; ++i) {
                            addRegion(16384, 0, rowY, this.screenWidth, rowHeight - 1);
                            rowY += rowHeight;
                        }
                        // In the detail view the row areas are cleared and one area 180 px tall
                        // from y 100 is left, so a tap there sends the confirm bit that closes the
                        // detail.
                        if (this.subSelected) {
                            BaseScreen.clearRegions();
                            addRegion(16384, 0, 100, this.screenWidth, 180);
                        }
                        break;
                    }
                    case 3: {
                        int rowY = 60;
                        final int rowHeight = ImageUtil.plainFont.getHeight() + 2;
                        for (int i = 8; i < 15; ++i) {
                            addRegion(16384, 0, rowY, this.screenWidth, rowHeight - 1);
                            rowY += rowHeight;
                        }
                        if (this.subSelected) {
                            BaseScreen.clearRegions();
                            addRegion(16384, 0, 100, this.screenWidth, 180);
                        }
                        break;
                    }
                    case 4: {
                        int rowY = 60;
                        final int rowHeight = ImageUtil.plainFont.getHeight() + 2;
                        for (int i = 15; i < this.settings.treasureTable.length; ++i) {
                            addRegion(16384, 0, rowY, this.screenWidth, rowHeight - 1);
                            rowY += rowHeight;
                        }
                        if (this.subSelected) {
                            BaseScreen.clearRegions();
                            addRegion(16384, 0, 100, this.screenWidth, 180);
                        }
                        break;
                    }
                }
                break;
            }
            case 7: {
                // Fixed areas for the sound toggle, carrying the 1024 and 2048 bits that fall
                // inside the 3332 toggle check.
                addRegion(1024, 125, 88, 25, 12);
                addRegion(2048, 125, 115, 25, 12);
                break;
            }
            case 8: {
                final int centerX = this.screenWidth >> 1;
                // 15x20 areas at the bottom edge, next to the lr.png arrows drawn 25 px either
                // side of centre.
                addRegion(4096, centerX - 25 - 15, this.screenHeight - 20, 15, 20);
                addRegion(8192, centerX + 25, this.screenHeight - 20, 15, 20);
                break;
            }
        }
        // The soft-key areas are added for every state, after that state's own regions.
        this.addLeftSoftKeyRegion();
        this.addRightSoftKeyRegion();
    }

    // Moves the selection to a touched row; returns false when the selection changed
    public final boolean consumeKey(final int index) {
        switch (this.state) {
            case 3: {
                // Example: touching row 2 while menuIndex is 0 selects row 2 and returns false; a
                // second touch on row 2 returns true.
                if (index < this.menuFrames.length && this.menuIndex != index) {
                    this.menuIndex = (byte)index;
                    return false;
                }
                break;
            }
            case 4: {
                if (this.subCursor == -1) {
                    if (index < this.settings.menuTitles.length && this.menuCursor != index) {
                        this.menuCursor = index;
                        return false;
                    }
                    break;
                }
                if (!this.subSelected) {
                    switch (this.menuCursor) {
                        case 2: {
                            if (index < 8 && this.subCursor != index) {
                                this.subCursor = index;
                                return false;
                            }
                            break;
                        }
                        case 3: {
                            if (index < 7 && this.subCursor != index) {
                                this.subCursor = index;
                                return false;
                            }
                            break;
                        }
                        case 4: {
                            // The last treasure page holds treasureTable.length - 15 rows.
                            if (index < this.settings.treasureTable.length - 15 && this.subCursor != index) {
                                this.subCursor = index;
                                return false;
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
        // Also true for out-of-range indexes and for states other than 3 and 4.
        return true;
    }

    /**
     * Centres the ending picture, draws the panel with its origin 30 px above mid-height, and uses
     * the labels ZERO and ONE.
     */
    private void paintEnding(final Graphics g) {
        ImageUtil.drawImage(g, ImageUtil.getImage("/bbx/last.png", false), this.screenWidth >> 1, this.screenHeight >> 1, 3);
        this.dialog.setOrigin(10, (this.screenHeight >> 1) - 30);
        this.dialog.paint(g);
        UiDrawer.drawLabels(g, UiDrawer.ZERO, UiDrawer.ONE);
    }

    /**
     * Same as paintEnding except that the right soft-key label is SEVEN.
     */
    private void paintEndingAlt(final Graphics g) {
        ImageUtil.drawImage(g, ImageUtil.getImage("/bbx/last.png", false), this.screenWidth >> 1, this.screenHeight >> 1, 3);
        this.dialog.setOrigin(10, (this.screenHeight >> 1) - 30);
        this.dialog.paint(g);
        UiDrawer.drawLabels(g, UiDrawer.ZERO, UiDrawer.SEVEN);
    }
}
