/*
 * Runs the game's frame loop on a full-screen canvas. Each pass of run() latches the key bits
 * gathered by the key callbacks, repaints the current screen, lets the screen reset, hands it the
 * latched keys and then sleeps out the rest of the frame. keyToMask turns key events into bit
 * masks, and pointer presses are matched against the touchRegions table that addRegion fills.
 * Hiding the canvas enters a waiting state that paints a continue prompt and pauses the screen's
 * music until a key or pointer event resumes it. The current screen, the exit flag and the key and
 * shake state are static, so every instance shares them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Bits of keys pressed since the previous frame, set only by latchKeys; a key held across
	 * frames does not stay here.
	 */
	public static int currentKeys = 0;
	/**
	 * Bits of keys currently held: added on press or repeat, removed on release during latchKeys.
	 */
	public static int repeatKeys = 0;
	/**
	 * Written by the event thread under the canvas lock and cleared by latchKeys each frame.
	 */
	public int pressedKeys = 0;
	public int releasedKeys = 0;
	private static BaseScreen currentPanel;
	private static boolean exitRequested = false;
	public MIDlet midlet = null;
	private Image backBuffer = null;
	private boolean paused = false;
	/**
	 * Shake steps left; paint lowers it by one at most once per second, so a value of 3 shakes for
	 * about three seconds.
	 */
	public static int shakeFrames = 0;
	/**
	 * Vertical shift in pixels, applied up or down at random on each shaken paint.
	 */
	public static int shakeOffset = 0;
	private static long lastShakeTime = 0L;
	/**
	 * True while the continue prompt replaces the screen; only setPaused changes it.
	 */
	private boolean waitingForContinue = false;
	public Graphics bufferGraphics = null;
	private static boolean repaintFlag;
	private static boolean hadInput;
	// each entry: {id, x, y, width, height}
	public int[][] touchRegions = null;
	/**
	 * Index, not id, of the region hit by the last findRegionAt call, or -1 on a miss.
	 */
	private int lastHitRegion = -1;

	public GameCanvas(MIDlet midlet) {

		this.midlet = midlet;
		setFullScreenMode(true);
		if (hasPointerEvents()){
			// On pointer devices the table starts with five zeroed regions, so the first addRegion
			// returns index 5.
			touchRegions = new int[5][5];
		}
		// A back buffer is made only when the config's debugMode is set and the canvas is double
		// buffered; otherwise paint draws straight to the screen Graphics.
		if (GameConfig.getInstance().debugMode && isDoubleBuffered()) {
			backBuffer = Image.createImage(GameConfig.getInstance().getWidth(),
					GameConfig.getInstance().height);
			bufferGraphics = backBuffer.getGraphics();
		}
	}

	public final void run() {

		try {
			while (!exitRequested) {
				while (paused) {
					Thread.yield();
				}
				long time = System.currentTimeMillis();
				// The previous frame's hadInput is kept before the flags are cleared, so it still
				// counts toward the sleep decision below.
				boolean hadInputPrev = hadInput;
				repaintFlag = false;
				hadInput = false;

				latchKeys();

				if (currentPanel != null) {
					// serviceRepaints waits until paint has run, so the screen is drawn before
					// reset and key handling change it.
					repaint();
					serviceRepaints();

					if (!waitingForContinue && currentPanel != null) {
						currentPanel.reset();
					}

					handleKeys();
				}
				// When any input came in, the loop skips sleeping and starts the next frame at
				// once.
				boolean requiresCpu = hadInputPrev || pressedKeys != 0
						|| releasedKeys != 0;

				long sleepTime;
				if (!requiresCpu) {
					// Before sleeping, a collection is forced when memory in use exceeds a
					// positive memoryLimit.
					if (GameConfig.getInstance().memoryLimit > 0
							&& Runtime.getRuntime().totalMemory()
									- Runtime.getRuntime().freeMemory() > GameConfig
									.getInstance().memoryLimit) {
						System.gc();
					}
					// Sleeps the remainder of frameTime: with frameTime 50 and 20 ms of work it
					// sleeps 30; if the work took 50 or more it sleeps just 1 ms.
					sleepTime = GameConfig.getInstance().frameTime - (System
							.currentTimeMillis() - time);
					if (sleepTime > 0) {
						Thread.sleep(sleepTime);
						continue;
					}
					Thread.sleep(1L);
				}
			}
			// Once requestExit has been called the loop ends, and the MIDlet is destroyed a second
			// later.
			Thread.sleep(1000L);
			midlet.notifyDestroyed();
		} catch (Exception e) {
			System.out.println("Error DefaultMainCanves ");
			e.printStackTrace();
		}
	}

	/**
	 * Key callbacks only record bits; the frame loop acts on them after latchKeys.
	 */
	public final synchronized void keyPressed(int keyCode) {
		pressedKeys |= keyToMask(keyCode);
	}

	public final synchronized void keyRepeated(int keyCode) {
		repeatKeys |= keyToMask(keyCode);
	}

	public final synchronized void keyReleased(int keyCode) {
		releasedKeys |= keyToMask(keyCode);
	}

	/**
	 * A press and release of fire (16384) within one frame leaves 16384 in currentKeys but clears
	 * it from repeatKeys, so a quick tap still reaches the screen once.
	 */
	private synchronized void latchKeys() {
		currentKeys = pressedKeys;
		repeatKeys |= pressedKeys;
		repeatKeys &= ~releasedKeys;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	private void handleKeys() {

		// While waiting, any held key resumes; otherwise the screen sees only newly pressed keys.
		if (waitingForContinue) {
			if (repeatKeys != 0) {
				setPaused(false);
			}
		} else if (currentKeys != 0) {
			currentPanel.onKeyAction(currentKeys);
		}
	}

	public final void paint(Graphics g) {

		// Both paths clear to black and set the config font, then draw either the continue prompt
		// or the current screen.
		if (backBuffer != null) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
			bufferGraphics.setFont(GameConfig.getInstance().font);
			if (waitingForContinue) {
				drawContinuePrompt(bufferGraphics);
			} else if (currentPanel != null) {
				currentPanel.paintScreen(bufferGraphics);
			}
			if (shakeFrames > 0) {
				if (System.currentTimeMillis() - lastShakeTime > 1000L) {
					shakeFrames--;
					lastShakeTime = System.currentTimeMillis();
				}

				// The finished buffer is copied shifted up or down by shakeOffset, chosen at
				// random on each paint.
				g.drawImage(backBuffer, 0,
						ImageUtil.randomInRange(0, 1) == 0 ? shakeOffset
								: -shakeOffset, 0);
			} else {
				g.drawImage(backBuffer, 0, 0, 0);
			}
		} else {
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setFont(GameConfig.getInstance().font);
			// Without a back buffer the shake translates before the screen is drawn.
			if (shakeFrames > 0) {
				if (System.currentTimeMillis() - lastShakeTime > 1000L) {
					shakeFrames--;
					lastShakeTime = System.currentTimeMillis();
				}

				g.translate(
						0,
						ImageUtil.randomInRange(0, 1) == 0 ? shakeOffset
								: -shakeOffset);
			}
			if (waitingForContinue) {
				drawContinuePrompt(g);
			} else if (currentPanel != null) {
				currentPanel.paintScreen(g);
			}
		}
	}

	private void drawContinuePrompt(Graphics g) {

		// Covers the configured screen and draws one of two red prompts centred horizontally from
		// mid-height, chosen by whether pointer input is enabled.
		g.setColor(0);
		g.fillRect(0, 0, GameConfig.getInstance().getWidth(),
				GameConfig.getInstance().height);
		g.setColor(0xFF0000);
		g.setFont(GameConfig.getInstance().font);

		if (hasPointerEvents()) {
			g.drawString("点击继续",
					GameConfig.getInstance().getWidth() >> 1,
					GameConfig.getInstance().height >> 1, Graphics.HCENTER | Graphics.TOP);
		} else {
			g.drawString("任意键继续",
					GameConfig.getInstance().getWidth() >> 1,
					GameConfig.getInstance().height >> 1, Graphics.HCENTER | Graphics.TOP);
		}
	}

	public static void setPanel(BaseScreen panel) {
		currentPanel = panel;
	}

	public final void pointerReleased(int x, int y) {

		// A release resumes from the prompt; otherwise, with pointer input and a region table, it
		// calls the screen's onShow.
		if (waitingForContinue) {
			setPaused(false);
		} else if (hasPointerEvents() && touchRegions != null) {
			if (currentPanel != null) {
				currentPanel.onShow();
			}
		}
	}

	public static void requestExit() {
		exitRequested = true;
	}

	public final void pointerPressed(int x, int y) {

		if (waitingForContinue) {
			setPaused(false);
		} else if (hasPointerEvents() && touchRegions != null) {
			// findRegionAt returns the hit region's id (0 on a miss) and records its index in
			// lastHitRegion.
			int regionAction = findRegionAt(x, y);
			if (lastHitRegion != -1) {
				// consumeKey receives the region index while onKeyAction receives the region id. A
				// miss sets lastHitRegion to -1, so nothing is handed on.
				if (currentPanel.consumeKey(lastHitRegion)) {
					currentPanel.onKeyAction(regionAction);
				} else {
					// When the screen refuses the region, the latched keys are dropped and the
					// screen's onShow is called.
					currentKeys = 0;
					currentPanel.onShow();
				}
			}
		}
	}

	/**
	 * Each key maps to one bit; a number key and its letter alias share a bit. Bit 131072 is never
	 * produced. Unknown keys give 0, which the OR ignores. Layout keys are checked in order, so the
	 * first equal slot wins.
	 */
	private static int keyToMask(int key) {

		switch (key) {
		case Canvas.KEY_POUND:
			return 524288;
		case Canvas.KEY_STAR:
			return 262144;
		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
		case 't':
			return 4;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM4:
		case 'f':
			return 16;
		case Canvas.KEY_NUM5:
		case 'g':
			return 32;
		case Canvas.KEY_NUM6:
		case 'h':
			return 64;
		case Canvas.KEY_NUM7:
			return 128;
		case Canvas.KEY_NUM8:
		case 'b':
			return 256;
		case Canvas.KEY_NUM9:
			return 512;
		default:
			if (key == KeyLayout.upKey) {
				return 1024;
			} else if (key == KeyLayout.downKey) {
				return 2048;
			} else if (key == KeyLayout.leftKey) {
				return 4096;
			} else if (key == KeyLayout.rightKey) {
				return 8192;
			} else if (key == KeyLayout.fireKey) {
				return 16384;
			} else if (key == KeyLayout.leftSoftKey) {
				return 32768;
			} else if (key == KeyLayout.rightSoftKey) {
				return 65536;
			} else if (key == KeyLayout.layoutSlot7) {
				return 1048576;
			} else if (key == KeyLayout.layoutSlot8) {
				return 2097152;
			}
		}
		return 0;
	}

	public final void showNotify() {
		super.showNotify();
	}

	public final void hideNotify() {
		super.hideNotify();
		// Losing the display enters the waiting state, which also stops the screen's music through
		// setPaused.
		setPaused(true);
	}

	public final boolean hasPointerEvents() {
		// Pointer input counts only when the config's keysEnabled flag is set and the device
		// supports it.
		if (GameConfig.getInstance().keysEnabled && super.hasPointerEvents()) {
			return true;
		}
		return false;
	}

	private void setPaused(boolean waiting) {
		// Acting only on a change means toggleBgm is called once for each pause or resume.
		if (waitingForContinue != waiting) {
			waitingForContinue = waiting;
			if (currentPanel != null) {
				currentPanel.toggleBgm(!waiting);
			}
		}
	}

	private int findRegionAt(int x, int y) {
		lastHitRegion = -1;
		if (touchRegions == null)
			return 0;
		// Regions are scanned from last to first, so a later region wins where two overlap; edges
		// are inclusive, so x 10 with width 20 covers x 10 through 30.
		for (int index = touchRegions.length - 1; index >= 0; --index) {
			if (x >= touchRegions[index][1] && y >= touchRegions[index][2]
					&& x <= touchRegions[index][1] + touchRegions[index][3]
					&& y <= touchRegions[index][2] + touchRegions[index][4]) {
				lastHitRegion = index;
				return touchRegions[index][0];
			}
		}
		return 0;
	}

	public final int addRegion(int regionId, int x, int y, int width, int height) {
		// Each call copies the table into one a slot longer and returns the new entry's index,
		// which is the value pointerPressed hands to consumeKey.
		checkOverlap(-1, x, y, width, height);
		if (touchRegions == null) {
			touchRegions = new int[1][5];
		} else {

			int[][] oldRegions = touchRegions;
			touchRegions = new int[oldRegions.length + 1][5];
			System.arraycopy(oldRegions, 0, touchRegions, 0, oldRegions.length);
		}
		int index = touchRegions.length - 1;
		touchRegions[index][0] = regionId;
		touchRegions[index][1] = x;
		touchRegions[index][2] = y;
		touchRegions[index][3] = width;
		touchRegions[index][4] = height;
		return index;
	}

	public final void clearRegions() {
		// With the table null, pointer presses and releases are ignored until addRegion makes a
		// new one.
		touchRegions = null;
	}

	private void checkOverlap(int skip, int x, int y, int width, int height) {
		// Overlap is checked only at log level 1 and is only logged, so the region is still added;
		// skip -1 compares against every region.
		if (Log.getLogLevel() != 1)
			return;
		if (touchRegions == null)
			return;
		for (int other = touchRegions.length - 1; other >= 0; --other) {
			if (skip != other
					&& y + height >= touchRegions[other][2]
					&& x + width >= touchRegions[other][1]
					&& y <= touchRegions[other][2] + touchRegions[other][4]
					&& x <= touchRegions[other][1] + touchRegions[other][3]) {
				Log.log(new StringBuffer("Panel.IsValid():").append(x)
						.append(",").append(y).append(",").append(width)
						.append(",").append(height).append(",范围为:")
						.append(touchRegions[other][1]).append(",")
						.append(touchRegions[other][2]).append(",")
						.append(touchRegions[other][3]).append(",")
						.append(touchRegions[other][4]).toString());
			}
		}
	}
}
