import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless host, as the phone's runtime does,
 * presses its keys through the emulator's display and reads the screens' fields.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started = false;

	public static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		}
		waitFor("canvas", new Check() {
			public boolean ok() {
				return GameMidlet.getCanvas() != null && GameMidlet.getCanvas().isShown();
			}
		});
	}

	/** Waits until the screen shown is of the class given and in the state given. */
	public static BaseScreen waitState(final Class screen, final int state) throws Exception {
		waitFor(screen.getName() + " state " + state, new Check() {
			public boolean ok() throws Exception {
				return screen.isInstance(panel()) && state(panel()) == state;
			}
		});
		return panel();
	}

	/** From the start: answers the sound question (sound off), passes logos, cover and title. */
	public static MainMenuScreen toMenu() throws Exception {
		return toMenu(RIGHT_SOFT);
	}

	/** As toMenu, answering the sound question with the soft key given (left yes, right no). */
	public static MainMenuScreen toMenu(int answer) throws Exception {
		start();
		MainMenuScreen menu = (MainMenuScreen) waitState(MainMenuScreen.class, 110);
		waitFor("sound question", new Check() {
			public boolean ok() throws Exception {
				return ((Integer) get(BaseScreen.class, panel(), "frameCount")).intValue() >= 10;
			}
		});
		press(answer);
		waitState(MainMenuScreen.class, 2);
		press(FIRE);
		waitState(MainMenuScreen.class, 101);
		waitState(MainMenuScreen.class, 3);
		return menu;
	}

	/** Addresses MicroEmulator reported for platformRequest since listenForUrls. */
	public static final Vector urls = new Vector();

	public static void listenForUrls() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				String head = "MIDlet requests that the device handle the following URL: ";
				if (text != null && text.startsWith(head)) {
					urls.addElement(text.substring(head.length()));
				}
			}
		});
	}

	/**
	 * Waits until the MIDlet is destroyed. Started without --quit, MicroEmulator's notifyDestroyed
	 * does not call System.exit: it destroys the MIDlet and starts its launcher in its place.
	 */
	public static void waitQuit() throws Exception {
		waitFor("the MIDlet to quit", new Check() {
			public boolean ok() throws Exception {
				return MIDletBridge.getCurrentMIDlet() != GameMidlet.getMidlet() && quitting();
			}
		});
	}

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key as the emulator's keypad does, then lets two frames run. */
	public static void press(int key) throws Exception {
		final GameCanvas canvas = GameMidlet.getCanvas();
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		frames(2);
		// the frame that takes the press handles it before the next frame takes the release
		waitFor("the press taken", new Check() {
			public boolean ok() throws Exception {
				return canvas.pressedKeys == 0 || quitting();
			}
		});
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		frames(2);
		waitFor("the release taken", new Check() {
			public boolean ok() throws Exception {
				return canvas.releasedKeys == 0 || quitting();
			}
		});
	}

	/** True once the game loop has been asked to end. */
	public static boolean quitting() throws Exception {
		return ((Boolean) get(GameCanvas.class, null, "exitRequested")).booleanValue();
	}

	/** Taps the screen as the emulator's pointer does. */
	public static void tap(int x, int y) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
		frames(2);
		MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
		frames(2);
	}

	/** The main menu, for tests that share one run: the first one starts the MIDlet. */
	public static MainMenuScreen menu() throws Exception {
		if (!started) {
			return toMenu();
		}
		return (MainMenuScreen) waitState(MainMenuScreen.class, 3);
	}

	public static void frames(int n) throws Exception {
		Thread.sleep(n * (GameConfig.getInstance().frameTime + 15));
	}

	public static BaseScreen panel() throws Exception {
		return (BaseScreen) get(GameCanvas.class, null, "currentPanel");
	}

	public static Object get(Object obj, String name) throws Exception {
		return get(obj.getClass(), obj, name);
	}

	public static Object get(Class c, Object obj, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	public static int state(Object screen) throws Exception {
		return ((Number) get(screen, "state")).intValue();
	}
}
