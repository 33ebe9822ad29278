/*
 * Base class for the game's screens: it holds the shared sound player, the game settings, the
 * screen size, and the state for the pause menu, the text dialog, exit confirmation and the
 * start-up logo and sound prompt. Key input arrives as bit flags tested with hasFlag, and touch
 * areas are registered on the canvas by id through addRegion. Subclasses supply reset, setState,
 * painting and key handling, and call the paint and handle helpers here from their own loop. The
 * stage and frameCount fields are shared by the logo sequences and the intro prompt;
 * handleIntroKey resets them before switching to state 111.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏中通用界面的封装
public abstract class BaseScreen {
    //共用音频播放器
    public static SoundPlayer soundPlayer = new SoundPlayer();


    //游戏设置
    public GameProgress settings = GameProgress.getInstance();

    //屏幕尺寸
    public int screenWidth = GameConfig.getInstance().getWidth();
    /**
     * Width comes from a getter and height from a field of the same GameConfig instance; both are
     * read once, when the screen object is built.
     */
    public int screenHeight = GameConfig.getInstance().height;

    // 菜单
    public int selectedIndex = -1;
    /**
     * paintMenu cuts the word strip into five equal-height bands and draws band menuIndices[i] as
     * row i, and addMenuRegions registers one box per entry, so both loops follow this array's
     * length.
     */
    public int[] menuIndices = {0, 1, 2, 3, 4};
    // 对话框
    public int dialogType = 0;
    /**
     * In paintMenu, 0 or less shows the menu while 1 and 2 show a confirmation question; dialog is
     * created on first use by showDialog or showAbout and reused after that.
     */
    public TextPanel dialog = null;
    // 退出
    // exitConfirm指示是否正在显示退出
    public boolean exitConfirm = false;
    // 是否交换了软件游戏按钮的软件布局
    public static boolean buttonsSwapped = false;


    /**
     * 停止或者播放音乐
     */
    public final void toggleBgm(boolean playMusic) {
        // A times of -1 is passed on to the player's loop count, which in the media API means
        // looping until stopped; playSound also checks sfxOn, so with sound off nothing starts.
        if (playMusic) {
            playSound("/bg.mid", -1);
        } else {
            soundPlayer.stop();
        }
    }

    //注册左软键的按钮区域
    public final void addLeftSoftKeyRegion() {
        // A 47×19 box in the bottom-left corner: on a 240×320 screen it covers x 0..46 and y
        // 301..319, under id 32768, the same value handleExitScreenKey tests for the left key.
        addRegion(32768, 0, screenHeight - 19, 47, 19);
    }

    //注册右软键的按钮区域
    public final void addRightSoftKeyRegion() {
        // Mirror of the left box: on a 240-wide screen it starts at x 193, with id 65536.
        addRegion(65536, screenWidth - 47, screenHeight - 19, 47, 19);
    }

    // 判断按键标志中是否包含指定的位
    public static boolean hasFlag(int keyType, int mask) {
        // True when any bit of mask is set, so a mask of several bits matches any one of them;
        // keyType 256 with mask 2304 is true.
        if ((keyType & mask) != 0) {
            return true;
        }
        return false;
    }

    //子类需要重写的方法

    //清除状态
    public abstract void reset();

    //设置状态
    public abstract void setState(byte state);

    //绘制
    public abstract void paintScreen(Graphics g);

    //检查点击按钮
    public abstract boolean consumeKey(int keyCode);

    //按钮触发执行
    public abstract void onKeyAction(int keyCode);

    /**
     * 播放音乐
     */
    public static void playSound(String filename, int times) {
        // Nothing plays while sfxOn is false; any exception from play, including its
        // NullPointerException for an unsupported extension, is printed and not passed to the
        // caller.
        GameProgress engine = GameProgress.getInstance();
        if (engine.sfxOn) {
            try {
                soundPlayer.play(filename, times);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 清除所有已注册的按钮区域
    public static void clearRegions() {
        GameMidlet.getCanvas().clearRegions();
    }

    /**
     * 注册按钮
     * (canvasRegionId, x, y, width, height)；
     * */
    public static void addRegion(int id, int x, int y, int width, int height) {
        GameMidlet.getCanvas().addRegion(id, x, y, width, height);
    }

    // 主菜单
    public final void paintMenu(Graphics graphics) {
        // Draws nothing unless the game is paused; handleMenuKey clears the pause on the 65536
        // key.
        if (!settings.paused) {
            return;
        }

        if (dialogType <= 0) {
            UiDrawer.drawTitle(graphics, 0);
            // handleMenuKey sets the index to -1 on close, so the first entry is highlighted when
            // the menu opens again.
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }

            int centerX = screenWidth >> 1;
            int y = 90;
            ImageUtil.getImage("/s_word0.png");
            Image wordImage = null;

            // The selected row is cut from s_word1.png and the others from s_word0.png; with a
            // 150-pixel-high strip, entry value 3 takes the 30-pixel band starting at y 90, and
            // rows are placed 30 pixels apart from y 90.
            for (int i = 0; i < menuIndices.length; i++) {

                if (i == selectedIndex) {
                    wordImage = ImageUtil.getImage("/s_word1.png");
                } else {
                    wordImage = ImageUtil.getImage("/s_word0.png");
                }

                ImageUtil.drawImageRegion(graphics, wordImage, 0, wordImage.getHeight() / 5 * menuIndices[i], wordImage.getWidth(), wordImage.getHeight() / 5, 0, centerX, y, 17);
                y += 30;
            }
        } else {
            // While a confirmation is pending, the menu is replaced by a black screen with the
            // white question centred just above the middle.
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setFont(ImageUtil.plainFont);
            graphics.setColor(16777215);
            if (dialogType == 1) {
                graphics.drawString("确定重新游戏？", screenWidth >> 1, screenHeight >> 1, 33);
            } else if (dialogType == 2) {
                graphics.drawString("确定返回主菜单？", screenWidth >> 1, screenHeight >> 1, 33);
            }
        }

        UiDrawer.drawLabels(graphics, UiDrawer.ZERO, UiDrawer.ONE);
    }

    // 注册主菜单各项的按钮区域
    public final void addMenuRegions() {
        int centerX = screenWidth >> 1;
        int y = 90;

        for (int i = 0; i < menuIndices.length; i++) {
            // All boxes share id 16384; each is 100×28, centred, on the same 30-pixel pitch as the
            // rows paintMenu draws.
            addRegion(16384, centerX - 50, y, 100, 28);
            y += 30;
        }
    }

    //轮换菜单
    public final void handleMenuKey(int keyCode) {
        // Selection wraps: the bits in 2304 go from the last entry (4) back to 0, the bits in 1028
        // go from 0 to 4, and 65536 closes the menu by resetting the index and unpausing.
        if (hasFlag(keyCode, 2304)) {
            selectedIndex = selectedIndex == menuIndices.length - 1 ? 0 : selectedIndex + 1;
        } else if (hasFlag(keyCode, 1028)) {
            selectedIndex = selectedIndex == 0 ? menuIndices.length - 1 : selectedIndex - 1;
        } else if (hasFlag(keyCode, 65536)) {
            selectedIndex = -1;
            settings.setPaused(false);
        }

    }

    //显示自定义对话。
    public final void showDialog(String text) {
        if (dialog == null) {
            dialog = new TextPanel();
        }

        // dialogVisible is static and shared by all screens, while the text panel belongs to this
        // instance.
        dialogVisible = true;
        dialog.layoutText(text, ImageUtil.plainFont, 15, 0, screenWidth - 30, 120, 0);
        dialog.align = 2;
        dialog.setMode(TextPanel.PAGINATED);
        dialog.color = 11535107;
    }

    // 绘制自定义对话框及跳过提示。
    public static boolean dialogVisible = false;

    public final void paintDialog(Graphics graphics) {
        if (dialogVisible) {
            UiDrawer.drawTiles(graphics);

            // The arrows sit below the panel at 100 + height + 17; a 90-pixel panel puts them near
            // y 207, the up arrow ending just above that line and the down arrow starting just
            // below.
            int arrowY = 0;
            ImageUtil.drawImage(graphics, ImageUtil.getImage("/kuang.png"), screenWidth >> 1, 100, 17);
            dialog.setOrigin(15, 110);
            dialog.paint(graphics);
            arrowY = 100 + (dialog.height + 10 + 7);
            Image arrowImage = ImageUtil.getImage("/jiant.png");
            int frameX;
            if (dialog.canScrollUp()) {
                // Each frame picks one of the two halves of jiant.png at random, so the arrow
                // flickers; the top row of the image holds the up arrow and the bottom row the
                // down arrow.
                frameX = ImageUtil.randomInRange(0, 1) == 1 ? arrowImage.getWidth() >> 1 : 0;
                ImageUtil.drawImageRegion(graphics, arrowImage, frameX, 0, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, screenWidth >> 1, arrowY - 1, 33);
            }

            if (dialog.canScrollDown()) {
                frameX = ImageUtil.randomInRange(0, 1) == 1 ? arrowImage.getWidth() >> 1 : 0;
                ImageUtil.drawImageRegion(graphics, arrowImage, frameX, arrowImage.getHeight() >> 1, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, screenWidth >> 1, arrowY + 1, 17);
            }

            graphics.setFont(ImageUtil.plainFont);
            graphics.setColor(16711680);
            // The skip hint is worded by whether the canvas reports pointer support.
            if (GameMidlet.getCanvas().hasPointerEvents()) {
                graphics.drawString("点击跳过", screenWidth >> 1, screenHeight - 50, 17);
            } else {
                graphics.drawString("按5键跳过", screenWidth >> 1, screenHeight - 50, 17);
            }
        }

    }

    // 空方法，供子类重写。
    public void onShow() {
    }

    // 绘制退出确认画面，按软键布局显示确定/返回。
    public final void paintExitConfirm(Graphics graphics) {
        // Anchors 36 and 40 pin the labels to the bottom-left and bottom-right corners;
        // buttonsSwapped decides which side says confirm and which says back.
        if (exitConfirm) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            graphics.drawString("确定退出？", screenWidth >> 1, screenHeight >> 1, 17);

            if (buttonsSwapped) {

                graphics.drawString("返回", 0, screenHeight - 8, 36);
                graphics.drawString("确定", screenWidth, screenHeight - 8, 40);
            } else {
                graphics.drawString("确定", 0, screenHeight - 8, 36);
                graphics.drawString("返回", screenWidth, screenHeight - 8, 40);
            }
        }

    }

    // 用设备浏览器打开网站，然后关闭MIDlet。
    public static void openWebsite() {
        try {
            // Whether the request succeeds or throws, the finally block stops the music and shuts
            // the game down.
            GameMidlet.getMidlet().platformRequest("http://wap.game.example/?from=game");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        } finally {
            soundPlayer.stop();
            GameMidlet.quit();
            GameCanvas.requestExit();
        }
    }

    // logo动画的帧图片
    private Image[] logoImages = new Image[3];


    public final void paintExitScreen(Graphics graphics) {

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        ImageUtil.drawImage(graphics, ImageUtil.getImage("/bbx/last.png"), screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setFont(GameConfig.getInstance().font);
        graphics.setColor(16777215);
        // This draws the panel laid out by showAbout, so showAbout has to run before this screen
        // is painted.
        dialog.paint(graphics);

        if (buttonsSwapped) {

            graphics.drawString("退出", 0, screenHeight - 8, 36);
            graphics.drawString("确定", screenWidth, screenHeight - 8, 40);
        } else {
            graphics.drawString("确定", 0, screenHeight - 8, 36);
            graphics.drawString("退出", screenWidth, screenHeight - 8, 40);
        }
    }

    // 初始化“访问我们的网站/完成”消息对话框。
    public final void showAbout() {
        if (dialog == null) {
            dialog = new TextPanel();
        }

        // Uses the default font rather than plainFont, and white text.
        dialog.layoutText("\n更多精彩游戏\n尽在游戏天地\nwap.game.example", Font.getDefaultFont(), 10, screenHeight / 3, screenWidth - 20, screenHeight / 2, 0);
        dialog.color = 16777215;
        dialog.align = 2;
    }

    // 结束画面按键：左软键打开网站，右软键直接退出
    public final void handleExitScreenKey(int keyCode) {
        // The left key opens the site and quits; the right key stops music and exits without it.
        if (hasFlag(keyCode, 32768)) {
            openWebsite();
        } else if (hasFlag(keyCode, 65536)) {
            soundPlayer.stop();
            GameCanvas.requestExit();
        }
    }


    /**
     * Frame counters for the logo sequences, also read by paintIntro and handleIntroKey.
     */
    private int stage = 0;
    private int frameCount = 0;

    // 播放bbx logo动画，播放完毕时返回true
    public final boolean paintLogoSequence(Graphics graphics) {
        //屏幕过小
        if (screenWidth < 129) {
            // Narrower screens can't fit three images 71 pixels apart, so one centred image is
            // used instead.
            return paintLogoSimple(graphics);
        }

        // 绘制背景
        ImageUtil.drawImage(graphics, ImageUtil.getImage("/bbx/bg.png"), 0, 0, 0);
        // Stage 0 lasts 10 calls, stage 1 lasts 25 and stage 2 lasts 10, so the 45th call draws
        // the final set and returns true.
        switch (stage) {
            case 0:
                logoImages[0] = ImageUtil.getImage("/bbx/logo2.png");
                logoImages[1] = ImageUtil.getImage("/bbx/logo0.png");
                logoImages[2] = ImageUtil.getImage("/bbx/logo1.png");
                ++frameCount;
                if (frameCount == 10) {
                    ++stage;
                    frameCount = 0;
                    // The logo50 images are drawn only on this changeover call; on the next call
                    // stage 1 replaces them.
                    logoImages[0] = ImageUtil.getImage("/bbx/logo50.png");
                    logoImages[1] = ImageUtil.getImage("/bbx/logo50.png");
                    logoImages[2] = ImageUtil.getImage("/bbx/logo50.png");
                }
                break;
            case 1:
                // frameCount % 2 + 1 alternates logo51 and logo52 on each call, and the centre
                // uses the opposite phase; frameCount 4 gives logo51 at the sides and logo52 in
                // the middle. The left image settles after frame 15 and the centre after 20.
                logoImages[0] = frameCount > 15 ? ImageUtil.getImage("/bbx/logo4.png") : ImageUtil.getImage("/bbx/logo5" + (frameCount % 2 + 1) + ".png");
                logoImages[1] = frameCount > 20 ? ImageUtil.getImage("/bbx/logo2.png") : ImageUtil.getImage("/bbx/logo5" + ((frameCount + 1) % 2 + 1) + ".png");
                logoImages[2] = ImageUtil.getImage("/bbx/logo5" + (frameCount % 2 + 1) + ".png");
                ++frameCount;
                if (frameCount == 25) {
                    ++stage;
                    frameCount = 0;
                }
                break;
            case 2:
                logoImages[0] = ImageUtil.getImage("/bbx/logo4.png");
                logoImages[1] = ImageUtil.getImage("/bbx/logo2.png");
                logoImages[2] = ImageUtil.getImage("/bbx/logo3.png");
                ++frameCount;
                if (frameCount == 10) {
                    ImageUtil.drawImage(graphics, logoImages[0], (screenWidth >> 1) - 71, screenHeight >> 1, 3);
                    ImageUtil.drawImage(graphics, logoImages[1], screenWidth >> 1, screenHeight >> 1, 3);
                    ImageUtil.drawImage(graphics, logoImages[2], (screenWidth >> 1) + 71, screenHeight >> 1, 3);
                    // The last frame is drawn before the cache is cleared and the array emptied,
                    // so it stays on screen while the images are released.
                    ImageUtil.clearCache();
                    logoImages[0] = null;
                    logoImages[1] = null;
                    logoImages[2] = null;
                    System.gc();
                    return true;
                }
        }

        ImageUtil.drawImage(graphics, logoImages[0], (screenWidth >> 1) - 71, screenHeight >> 1, 3);
        ImageUtil.drawImage(graphics, logoImages[1], screenWidth >> 1, screenHeight >> 1, 3);
        ImageUtil.drawImage(graphics, logoImages[2], (screenWidth >> 1) + 71, screenHeight >> 1, 3);
        return false;
    }

    // 简化的logo序列，用于狭窄的显示输出效果。
    public final boolean paintLogoSimple(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Same 10, 25 and 10 timing as paintLogoSequence, on white with one image; here the last
        // step also moves stage to 3 and resets frameCount.
        switch (stage) {
            case 0:
                logoImages[0] = ImageUtil.getImage("/bbx/logo2.png");
                ++frameCount;
                if (frameCount == 10) {
                    ++stage;
                    frameCount = 0;
                }
                break;
            case 1:
                logoImages[0] = ImageUtil.getImage("/bbx/logo4.png");
                ++frameCount;
                if (frameCount == 25) {
                    ++stage;
                    frameCount = 0;
                }
                break;
            case 2:
                logoImages[0] = ImageUtil.getImage("/bbx/logo3.png");
                ++frameCount;
                if (frameCount == 10) {
                    ++stage;
                    frameCount = 0;
                    graphics.drawImage(logoImages[0], screenWidth >> 1, (screenHeight >> 1) - 8, 3);
                    ImageUtil.clearCache();
                    logoImages[0] = null;
                    logoImages[1] = null;
                    logoImages[2] = null;
                    System.gc();
                    return true;
                }
        }

        graphics.drawImage(logoImages[0], screenWidth >> 1, (screenHeight >> 1) - 8, 3);
        return false;
    }

    // 绘制启动片段 + “播放音效？”图片资源
    public final void paintIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        ImageUtil.drawImage(graphics, ImageUtil.getImage("/bbx/gamelogo.png"), screenWidth >> 1, screenHeight >> 1, 3);
        // Counts the first 10 calls in the shared frameCount; after that the sound prompt is drawn
        // bottom-left and handleIntroKey accepts keys.
        if (frameCount < 10) {
            ++frameCount;
        } else {
            ImageUtil.drawImage(graphics, ImageUtil.getImage("/bbx/soundask.png"), 0, screenHeight, 36);
        }

    }

    // 处理是否开启音效的按键选择，然后切换到状态111
    public final void handleIntroKey(int keyCode) {
        // Keys are ignored until frameCount reaches 10, that is, until the prompt is visible.
        if (frameCount >= 10) {
            if (hasFlag(keyCode, 32768)) {
                settings.sfxOn = true;
                // sfxOn is set first because playSound checks it; the sample plays only on screens
                // wider than 129 pixels.
                if (screenWidth > 129) {
                    playSound("/bbx/sound1.mid", 1);
                }

                // Counters are reset before the state change so that a later sequence starts from
                // its first frame.
                stage = 0;
                frameCount = 0;
                setState((byte) 111);
            } else if (hasFlag(keyCode, 65536)) {
                settings.sfxOn = false;
                stage = 0;
                frameCount = 0;
                setState((byte) 111);
            }
        }
    }
}
