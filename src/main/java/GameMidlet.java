/*
 * Starts the game as a MIDlet. The constructor stores the instance statically and fills the shared
 * `GameConfig`: a 240×320 screen, touch and keys off, a frame time of 60, a memory limit and the
 * model. `startApp` builds the canvas once, sets the main menu as its panel, starts its thread and
 * then shows the canvas on each call. `quit` uses the stored instance to destroy and exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private static GameCanvas canvas;
	private static GameMidlet midlet;
	private GameConfig config = null;

	public GameMidlet() {
		super();
		midlet = this;

		config = GameConfig.getInstance();
		config.width = 240; //设置屏幕宽度
		config.height = 320; //设置屏幕高度
		config.touchEnabled = false; //是否触屏
		config.keysEnabled = false;  //是否开启键盘
		config.setFrameTime(60);       //线程间隔
		config.debugMode = false;        //调试模式
		config.setMemoryLimit(300);        //最大内存300
		config.setMobileModel(0);

		config.serviceEmail = "游戏名称：对对碰之封神密码\n发行商：示例发行公司\n版本号：V1.0\n客服电话：000-00000000\n客服邮箱：service@publisher.example\n开发商：示例开发工作室";
		config.developer = "  ";
	}

	public void pauseApp() {
		Display d = Display.getDisplay(this);
		d.getCurrent();
	}

	public void startApp() { //进入游戏 会走这个方法
		// The canvas is static and built only once, so resuming the app does not start a second
		// thread.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			GameCanvas.setPanel(new MainMenuScreen()); //进入主菜单
			new Thread(canvas).start();
		}
		try {
			Display.getDisplay(this).setCurrent(canvas);
		} catch (Exception e) {
			System.out.println("Exception " + e);
		}

	}

	/**
	 * This needs the constructor to have already set `midlet`.
	 */
	public static void quit() { //退出游戏 会走这个方法
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) {
	}

	public static GameCanvas getCanvas() {
		return canvas;
	}

	public static GameMidlet getMidlet() {
		return midlet;
	}
}
