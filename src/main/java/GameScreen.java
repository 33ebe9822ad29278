/*
 * Runs a play session one state at a time: a loading count, the board with its pause menu and
 * dialogs, a result page and a list of names. reset advances loading, opens the rules dialog,
 * updates GameBoard and steps the action timer. onKeyAction and consumeKey route input by state,
 * and paintScreen draws the current state. setState does each state's setup, and onShow rebuilds
 * the touch regions after changes. The countdown field is shared by the intro count, the dialog
 * flow and the treasure display, so those paths must keep its values in step.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen driven by four states: STATE_LOADING shows loading, STATE_ACTIONS runs the board or
 * the battle menu, STATE_OUTCOME shows the result, and STATE_ENDING lists names. The state field
 * is only ever assigned inside setState.
 */
public final class GameScreen extends BaseScreen {
  /**
   * Menu screen that the key handlers hand control back to, after setting one of its state bytes.
   */
  public MainMenuScreen host;

  private GameBoard controller = null;

  private int state = 0;

  /**
   * Loading count taken from GameBoard.advance; a value past 100 ends loading.
   */
  private int percent = 0;

  public TextPanel textBox = null;

  /**
   * Pixels of the hero name still hidden on the result page; set to the full name width on a mode
   * 0 win and lowered by 5 on each paint.
   */
  private int textOffset = 0;

  /**
   * Shared marker: positive values count up to the rules dialog, -100 means no treasure is shown,
   * and any other value of 0 or less is a treasure index stored negated.
   */
  private int countdown = 0;
  /**
   * Time of the last timer step; reset steps ActionTimer once 1500 ms have passed since it.
   */
  private long lastTick = 0;

  private static final byte STATE_LOADING = 12;
  private static final byte STATE_ACTIONS = 14;
  private static final byte STATE_OUTCOME = 19;
  private static final byte STATE_ENDING = 20;

  public GameScreen(MainMenuScreen host) {
    this.host = host;
    this.controller = new GameBoard(this);
  }


  /**
   * In STATE_ACTIONS a key also steps the intro count, returning false when the count reaches
   * exactly 10. While paused, a key below the menu length selects that entry, returning false if
   * the selection changed. Otherwise, with no dialog and an idle board, a key below 64 is tried as
   * a cell, and a rejected cell refreshes the board and returns false. Every other case returns
   * true.
   */
  public final boolean consumeKey(int key) {
    switch (state) {
      case STATE_ACTIONS:
        if (countdown > 0 && ++countdown == 0xa) {
          return false;
        }
        if (settings.paused) {
          if (key < menuIndices.length) {
            if (selectedIndex != key) {
              selectedIndex = key;
              return false;
            }
          }
        } else {
          if (!BaseScreen.dialogVisible) {
            if ((!this.controller.isBusy()) && (key < 64) && (!this.controller.selectCell(key))) {
              this.controller.refresh();
              return false;
            }
          }
        }
    }
    return true;
  }



  /**
   * Draws the play background and the soft key labels under the board.
   */
  private static void drawBackground(Graphics g) {
    ImageUtil.drawImage(g, ImageUtil.getImage("/pbg.png"), 0, 0, 0);
    UiDrawer.drawLabels(g, UiDrawer.FIVE, UiDrawer.THREE);
  }

  private void drawLoading(Graphics g) {
    // a copy, so drawing leaves the count for the next paint
    int percent = this.percent;
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);

    Image jfImg = ImageUtil.getImage("/jf.png");
    // jf.png is a strip of 11 equal frames: frames 0 to 9 are picked by digit value, and frame 10
    // is drawn to the right of the number.
    int width = jfImg.getWidth() / 11;

    int imgX = screenWidth >> 1;
    int imgY = (screenHeight >> 1) - 30;

    // Example with width 10 and percent 123: digitX is the centre plus 15. The frame at index 10 is
    // drawn there, then digits 3, 2, 1 are drawn at centre plus 5, minus 5 and minus 15.
    int digitX = imgX + width * String.valueOf(percent).length() / 2;
    ImageUtil.drawImageRegion(g, jfImg, width * 10, 0, width, jfImg.getHeight(), 0, digitX, imgY,
        Graphics.BOTTOM | Graphics.LEFT);
    digitX -= width;

    // draws the digits right to left
    if (percent != 0) {
      while (percent != 0) {
        ImageUtil.drawImageRegion(g, jfImg, percent % 10 * width, 0, width, jfImg.getHeight(), 0, digitX, imgY,
            Graphics.BOTTOM | Graphics.LEFT);
        percent /= 10;
        digitX -= width;
      }
    } else {
      // A count of 0 draws frame 0 alone, since the loop would draw nothing.
      ImageUtil.drawImageRegion(g, jfImg, 0, 0, width, jfImg.getHeight(), 0, digitX, imgY,
          Graphics.BOTTOM | Graphics.LEFT);
    }

    ImageUtil.drawImage(g, ImageUtil.getImage("/jzz.png"), screenWidth >> 1, imgY + 10, Graphics.HCENTER | Graphics.TOP);
  }

  /**
   * Ends with onShow to rebuild the touch regions; the return at the intro count and the return
   * after a confirmation prompt skip it.
   */
  public final void onKeyAction(int keyCode) {
    switch (state) {
      case STATE_ACTIONS:

        if (countdown > 0 && ++countdown == 0xa) {
          return;
        }
        if (BaseScreen.dialogVisible) {
          // A treasure index is showing (countdown 0 or less and not -100), so the select mask
          // closes the dialog and the treasure, sets countdown to -100 and resumes the board.
          if (countdown <= 0 && countdown != -100) {
            if (BaseScreen.hasFlag(keyCode, 16416)) {
              dialog.reset();
              countdown = -100;
              BaseScreen.dialogVisible = false;
              controller.resume();
            }
          } else if (BaseScreen.hasFlag(keyCode, 16416)) {
            // In mode 0, the first select on the rules dialog asks for a bonus. A result of -1
            // means none and closes the dialog; any other result keeps the dialog open with the
            // index stored negated in countdown.
            if (this.countdown == -100 && settings.gameMode == 0) {
              countdown = settings.getBonusIndex();
              if (countdown == -1) {
                countdown = -100;
                BaseScreen.dialogVisible = false;
                dialog.reset();
                this.controller.resume();
              } else {
                // Example: a roll of 37 is stored as -37, and paintScreen passes 37 to
                // drawTreasure. A roll of 0 is also treated as showing, because it is not -100.
                countdown = -countdown;
              }
            } else {
              controller.resume();
              dialog.reset();
              BaseScreen.dialogVisible = false;
            }
          } else if (BaseScreen.hasFlag(keyCode, 2304)) {
            dialog.scrollDown();
          } else if (BaseScreen.hasFlag(keyCode, 1028)) {
            dialog.scrollUp();
          }
          onShow();
          return;
        }

        if (settings.paused) {
          // A confirmation prompt is open: dialogType 1 restarts, 2 leaves to the host, mode 1
          // submits the score before either, and mask 65536 cancels.
          if (dialogType > 0) {
            if (BaseScreen.hasFlag(keyCode, 65536)) {
              dialogType = 0;
              onShow();
              return;
            } else if (BaseScreen.hasFlag(keyCode, 32768)) {
              if (dialogType == 1) {
                if (settings.gameMode == 1) {
                  settings.submitScore();
                }
                restart();
                dialogType = 0;
                onShow();
                return;
              } else if (dialogType == 2) {
                if (settings.gameMode == 1) {
                  settings.submitScore();
                }
                host.setState((byte) 3);
                GameCanvas.setPanel(host);
                // Leaving the session frees the board and the image cache.
                releaseResources();
                dialogType = 0;
              }
            }
            return;

          }

          // Moves the menu selection before the select mask acts on the entry now selected.
          handleMenuKey(keyCode);

          if (BaseScreen.hasFlag(keyCode, 49184)) {
            // menuIndices maps the selected row to an action: 0 resumes, 1 and 2 open the matching
            // confirmation prompt, and 3 and 4 hand over to the host in states 7 and 4 after
            // recording this screen as pending.
            switch (menuIndices[selectedIndex]) {
              case 0:
                selectedIndex = -1;
                settings.setPaused(false);
                break;
              case 1:
                dialogType = 1;
                break;
              case 2:
                dialogType = 2;
                break;
              case 3:
                host.setPendingScreen(this);
                host.setState((byte) 7);
                GameCanvas.setPanel(host);
                break;
              case 4:
                host.setPendingScreen(this);
                host.setState((byte) 4);
                GameCanvas.setPanel(host);
                break;
            }
          }
          break;


        } else {
          // While playing, mask 65536 opens the pause menu at its first row and any other key goes
          // to GameBoard.onKey; separately, a key matching 16416 also triggers onTap.
          if (hasFlag(keyCode, 65536)) {
            selectedIndex = 0;
            settings.setPaused(true);
          } else {
            controller.onKey(keyCode);
          }
          if (hasFlag(keyCode, 16416)) {
            controller.onTap();
          } else if (hasFlag(keyCode, 32768)) {
            host.setPendingScreen(this);
            host.setState((byte) 4);
            GameCanvas.setPanel(host);
          }
        }
        break;

      case STATE_OUTCOME:
        if (settings.gameMode == 0) {
          if (hasFlag(keyCode, 65536)) {
            host.setState((byte) 3);
            GameCanvas.setPanel(host);
          } else if (BaseScreen.hasFlag(keyCode, 49184)) {
            // In mode 0, a positive result goes to the name list first; otherwise the host
            // takes state 8.
            if (settings.result > 0) {
              setState(STATE_ENDING);
            } else {
              host.setState((byte) 8);
              GameCanvas.setPanel(host);
            }
          }
        } else if (settings.gameMode == 1) {
          // In mode 1, submitScore is called only when result is 0 (the run is lost).
          if (settings.result > 0) {
            // After a mode 1 win, mask 65536 goes to host state 15 and select restarts the
            // session.
            if (BaseScreen.hasFlag(keyCode, 65536)) {
              host.setState((byte) 15);
              GameCanvas.setPanel(host);
            } else if (BaseScreen.hasFlag(keyCode, 49184)) {
              restart();
            }
          } else {
            if (BaseScreen.hasFlag(keyCode, 65536)) {
              settings.submitScore();
              host.setState((byte) 3);
              GameCanvas.setPanel(host);
            } else if (BaseScreen.hasFlag(keyCode, 49184)) {

              settings.submitScore();
              host.setState((byte) 15);
              GameCanvas.setPanel(host);
            }
          }
        }

        break;

      // The name list scrolls only within the bounds that TextPanel reports.
      case STATE_ENDING:
        if (BaseScreen.hasFlag(keyCode, 65536)) {
          host.setState((byte) 3);
          GameCanvas.setPanel(host);
        } else if (BaseScreen.hasFlag(keyCode, 49184)) {
          host.setState((byte) 8);
          GameCanvas.setPanel(host);
        } else if (BaseScreen.hasFlag(keyCode, 2304)) {
          if (textBox.canScrollDown()) {
            textBox.scrollDown();
          }
        } else if (BaseScreen.hasFlag(keyCode, 1028)) {
          if (textBox.canScrollUp()) {
            textBox.scrollUp();
          }
        }
        break;
    }
    onShow();
  }

  /**
   * Frees the board and cached images before handing over to the host, then asks for garbage
   * collection.
   */
  private void releaseResources() {
    controller.release();
    ImageUtil.clearCache();
    System.gc();
  }

  public final void paintScreen(Graphics g) {
    switch (state) {
      case STATE_ACTIONS:
        if (settings.paused) {
          paintMenu(g);
        } else {
          drawBackground(g);
          controller.paint(g);
        }
        paintDialog(g);
        // Draws the treasure for a stored index, passed back as a positive number.
        if (countdown <= 0 && countdown != -100) {
          settings.drawTreasure(g, 0, 100, -countdown);
        }
        break;

      case STATE_OUTCOME:
        drawResult(g);
        break;

      case STATE_ENDING:
        drawEndScreen(g);
        break;

      case STATE_LOADING:
        drawLoading(g);
        break;
    }
  }

  private void drawResult(Graphics g) {
    UiDrawer.drawTiles(g);
    Image bg = ImageUtil.getImage("/result.png");
    // result.png holds two equal halves: the top half is shown on a win and the bottom half
    // otherwise.
    if (settings.result > 0) {
      ImageUtil.drawImageRegion(g, bg, 0, 0, bg.getWidth(), bg.getHeight() >> 1, 0, screenWidth >> 1, 125,
          Graphics.HCENTER | Graphics.BOTTOM);
    } else {
      ImageUtil.drawImageRegion(g, bg, 0, (bg.getHeight() / 2), bg.getWidth(), (bg.getHeight() >> 1), 0, screenWidth >> 1,
          125, Graphics.HCENTER | Graphics.BOTTOM);
    }

    if (settings.gameMode == 0) {
      if (settings.result > 0) {
        ImageUtil.drawImage(g, ImageUtil.getImage("/kuang.png"), screenWidth >> 1, 125, Graphics.HCENTER | Graphics.TOP);
        UiDrawer.drawScore(g, settings.levelScore, GameConfig.getInstance().getWidth() >> 1, 125 + (bg.getHeight() / 2 + 20),
            true);
        ImageUtil.drawImageRegion(g, ImageUtil.getImage("/pty.png"), GameProgress.TILE_WIDTH * 16, GameProgress.TILE_HEIGHT
            * ImageUtil.randomInRange(0, 1), GameProgress.TILE_WIDTH, GameProgress.TILE_HEIGHT, 0, 50,
            125 + (bg.getHeight() / 2 + 20) + 10, 0);

        g.setColor(0xff0000);
        g.setFont(ImageUtil.plainFont);
        g.drawString("密码石被破解为：", 50 + GameProgress.TILE_WIDTH + 5, 125 + (bg.getHeight() / 2 + 20) + 10
            + GameProgress.TILE_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);

        int nameY = 125 + (bg.getHeight() / 2 + 20) + (GameProgress.TILE_HEIGHT + 20);
        g.setColor(0xB00303);
        g.setFont(ImageUtil.plainFont);
        // heroNames is indexed by level - 1, so this needs a level of at least 1.
        String textOut = GameProgress.heroNames[settings.level - 1];
        // the name is uncovered a few pixels per frame
        if (textOffset >= 0) {
          // Example: a 60 px name starts with textOffset 60, which gives a zero-width clip. Each
          // paint widens the clip by 5 and moves tanzi.png to the reveal edge, so after 13 paints
          // (60 down to 0) the offset goes negative and the name is drawn centred instead.
          int stringWidth = ImageUtil.plainFont.stringWidth(textOut);

          g.setClip(((screenWidth - stringWidth) >> 1), nameY, stringWidth - textOffset,
              ImageUtil.plainFont.getHeight());
          g.drawString(textOut, ((screenWidth - stringWidth) >> 1), nameY,
              Graphics.LEFT | Graphics.TOP);
          // Restores the full-screen clip so the labels drawn later are not cut.
          g.setClip(0, 0, screenWidth, screenHeight);
          ImageUtil.drawImage(g, ImageUtil.getImage("/tanzi.png"), (((screenWidth - stringWidth) >> 1) +
              stringWidth - textOffset), nameY + ImageUtil.plainFont.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
          textOffset -= 5;
        } else {
          g.drawString(textOut, screenWidth >> 1, nameY, Graphics.HCENTER | Graphics.TOP);
        }

      }
    } else if (settings.gameMode == 1) {
      ImageUtil.drawImage(g, ImageUtil.getImage("/kuang.png"), screenWidth >> 1, 125, Graphics.HCENTER | Graphics.TOP);
      UiDrawer.drawScore(g, settings.score, GameConfig.getInstance().getWidth() >> 1, 125 + (bg.getHeight() / 2 + 20),
          true);

    }
    UiDrawer.drawLabels(g, UiDrawer.FOUR, UiDrawer.ONE);
  }

  /**
   * Resets progress and reloads from the loading state, which also resets the board and the
   * loading count.
   */
  public final void restart() {
    settings.restart();
    this.setState(STATE_LOADING);

    settings.setPaused(false);
  }

  public final void setState(byte state) {
    this.state = state;
    switch (this.state) {
      case STATE_LOADING:
        controller.reset();
        percent = 0;
        break;

      case STATE_ACTIONS:
        settings.setPaused(false);
        settings.locked = false;
        // Starts the intro count that reset carries to 10 before showing the rules dialog.
        this.countdown = 1;
        BaseScreen.dialogVisible = false;
        settings.setTimer(100);
        break;

      case STATE_OUTCOME:
        // Locks settings while the result is shown; a win calls nextStep before the page is drawn.
        settings.locked = true;

        if (settings.gameMode == 1) {
          if (settings.result > 0) {
            settings.nextStep();
          }
          break;
        } else if (settings.gameMode == 0) {
          if (settings.result > 0) {
            settings.nextStep();
            textOffset = ImageUtil.plainFont.stringWidth(GameProgress.heroNames[settings.level - 1]);
          }
          break;
        } else if (settings.gameMode == 2) {
          settings.locked = false;
          settings.resetBattle();
          settings.setLevel(0);
          host.openStage(0);
          GameCanvas.setPanel(host);
          releaseResources();
        }
        break;

      case STATE_ENDING:
        if (textBox == null) {
          textBox = new TextPanel();
        }
        // Lists names 0 to level - 1, one per line, for the paginated reveal.
        StringBuffer textOut = new StringBuffer();
        for (int i = 0; i < settings.level; i++) {
          textOut.append(GameProgress.heroNames[i]);
          textOut.append('\n');
        }
        textBox.layoutText(textOut.toString(), ImageUtil.plainFont, 10, 80, screenWidth - 20, screenHeight - 80 - 30, 0);
        textBox.setMode(TextPanel.PAGINATED);
        textBox.align = 2;
        textBox.color = 0xBF3800;
        break;
    }
    // Every state change rebuilds the touch regions and drops cached images.
    onShow();
    ImageUtil.clearCache();
    System.gc();
  }

  public final void reset() {
    switch (state) {
      case STATE_LOADING:
        // The screen stays in STATE_LOADING until the count exceeds 100; for example, 101 moves on
        // and 100 does not.
        percent = controller.advance();
        if (percent > 100) {
          setState(STATE_ACTIONS);
          return;
        }
        break;

      case STATE_ACTIONS:
        // Once the count reaches 10 (a key steps it too, so a tick may find it past 10), the
        // dialog opens with the rules of the mode: modeDescs[1] for mode 1, [0] for mode 0, [3]
        // otherwise.
        if (countdown > 0 && ++countdown >= 0xa) {
          if (settings.gameMode == 1) {
            BaseScreen.dialogVisible = true;
            countdown = -100;
            showDialog(settings.modeDescs[1]);
          } else if (settings.gameMode == 0) {
            BaseScreen.dialogVisible = true;
            countdown = -100;
            showDialog(settings.modeDescs[0]);
          } else {
            BaseScreen.dialogVisible = true;
            countdown = -100;
            showDialog(settings.modeDescs[3]);
          }
          onShow();
        }

        // Board updates and the timer stop while the menu is open; either one can move the screen
        // to STATE_OUTCOME.
        if (!settings.paused) {
          controller.update();
          if (controller.isOver()) {
            setState(STATE_OUTCOME);
          }
          // With lastTick starting at 0, the first tick steps the timer; after that, it steps when
          // at least 1500 ms have passed since the previous step.
          if (System.currentTimeMillis() - lastTick >= 1500) {
            lastTick = System.currentTimeMillis();
            tickTimer();
          }
        }
        break;
    }
  }

  /**
   * When ActionTimer.update returns false, play ends with the outcome state.
   */
  private void tickTimer() {
    if (!ActionTimer.getInstance().update()) {
      setState(STATE_OUTCOME);
    }
  }

  private void drawEndScreen(Graphics g) {
    Image bg = ImageUtil.getImage("/fsb.png");
    ImageUtil.drawImage(g, bg, 0, 0, 0);
    g.setColor(0xB00303);
    g.setFont(ImageUtil.plainFont);
    // The heading name is drawn only when randomInRange(0, 9) returns more than 2, so it flickers
    // between paints.
    if (ImageUtil.randomInRange(0, 9) > 2) {
      g.drawString(GameProgress.heroNames[settings.level - 1], screenWidth >> 1, 70,
          Graphics.BOTTOM | Graphics.HCENTER);
    }

    textBox.paint(g);
    // jiant.png is cut into quarters: the top row is drawn above for scrolling up and the bottom
    // row below for scrolling down, with a random column on each paint.
    Image arrowImage = ImageUtil.getImage("/jiant.png");
    if (textBox.canScrollUp()) {
      ImageUtil.drawImageRegion(g, arrowImage, (ImageUtil.randomInRange(0, 1) == 1) ? (arrowImage.getWidth() >> 1) : 0, 0,
          arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, screenWidth >> 1, screenHeight - 15 - 1,
          Graphics.HCENTER | Graphics.BOTTOM);
    }
    if (textBox.canScrollDown()) {
      ImageUtil.drawImageRegion(g, arrowImage, (ImageUtil.randomInRange(0, 1) == 1) ? (arrowImage.getWidth() >> 1) : 0,
          arrowImage.getHeight() >> 1, arrowImage.getWidth() >> 1, arrowImage.getHeight() >> 1, 0, screenWidth >> 1,
          screenHeight - 15 + 1, Graphics.HCENTER | Graphics.TOP);
    }
    UiDrawer.drawLabels(g, UiDrawer.FOUR, UiDrawer.ONE);
  }

  /**
   * Touch regions are built only on devices with pointer events. In STATE_ACTIONS each later case
   * clears the earlier ones, so the pause menu wins over a busy board, which wins over the dialog.
   * With none of these, board cells and region 524288 are added. Soft key regions are added in
   * every state.
   */
  public final void onShow() {
    if (!GameMidlet.getCanvas().hasPointerEvents()) {
      return;
    }
    BaseScreen.clearRegions();
    switch (state) {
      case STATE_ACTIONS:
        boolean drawn = false;
        if (BaseScreen.dialogVisible) {
          BaseScreen.clearRegions();
          BaseScreen.addRegion(16416, 0, 0, screenWidth, screenHeight - 20);
          drawn = true;
        }

        if (controller.isBusy()) {
          BaseScreen.clearRegions();
          BaseScreen.addRegion(16416, 0, 100, screenWidth, 180);
          drawn = true;
        }

        if (settings.paused) {
          BaseScreen.clearRegions();
          addMenuRegions();
          drawn = true;
        }

        if (!drawn) {
          GameBoard.addCellRegions();
          BaseScreen.addRegion(524288, 85, 8, 70, 40);
        }
        break;
    }

    addLeftSoftKeyRegion();
    addRightSoftKeyRegion();
  }

}
