/*
 * Holds one shared set of game settings: screen size, contact and developer text, frame time,
 * memory limit, flags, default font and the active key layout. getInstance creates the object on
 * its first call. The constructor copies row 0 of modelTable into layout, so layout holds model 0
 * values until setMobileModel copies another row. KeyLayout reads layout into its constants when
 * that interface is first initialized, so a model chosen after that point does not reach them.
 */
import javax.microedition.lcdui.Font;

public final class GameConfig {

  public boolean touchEnabled = false;
  public boolean soundOn = false;

  public int width = 0;

  public int height = 0;

  public String serviceEmail = null;

  public String developer = null;

  public int frameTime = 100;

  public long memoryLimit = 10000000;

  public boolean debugMode = false;

  public boolean keysEnabled = false;
  
  
  public Font font=Font.getDefaultFont();
 
  
  private static GameConfig instance;
  
  private int[][] modelTable = new int[][] {
      {-1, -2, -3, -4, -5, -6, -7, 10, 11},
      {-1, -6, -2, -5, -20, -21, -22, 10, 11},
      {1, 6, 2, 5, 20, 21, 22, 10, 11},
      {15, 16, 17, 18, 24, 22, 21, 10, 11},
      {-1, -2, -3, -4, -5, -21, -22, 10, 11}};
  
  /**
   * layout is a row of its own, model 0 at first, so setMobileModel copies new values into it and
   * leaves modelTable whole.
   */
  public int[] layout = new int[modelTable[0].length];

  private GameConfig() {
    setMobileModel(0);
  } 

  public static GameConfig getInstance() {
    if (instance == null) {
      instance = new GameConfig();
    }
    return instance;
  }

  /**
   * Fails when width is still 0 or negative, so callers learn that the screen size was never set.
   */
  public final int getWidth() throws IllegalStateException {
    if (width <= 0) {
      throw new IllegalStateException("Config.getWidth():还没有设置游戏屏幕或者设置参数错误！");
    }
    return width;
  }

  public final String getServiceEmail() {
    // Until serviceEmail is assigned, built-in contact text is returned.
    if (serviceEmail == null) {
      return "客服邮箱：\nsupport@studio.example\n版本：V1.0\n开发商：示例工作室";
    }
    return serviceEmail;
  }

  public final String getDeveloper() {
    if (developer == null) {
      return "示例工作室";
    }
    return developer;
  }

  public final void setMobileModel(int mobileModel) {
    if (mobileModel < 0 || mobileModel > modelTable.length) {
      new IllegalArgumentException("config.setMobileModel():机型设置错误！");
    }
    System.arraycopy(modelTable[mobileModel], 0, layout, 0, layout.length);
  }

  public final void setFrameTime(int frameTime) {
    if (frameTime < 0) {
      new IllegalArgumentException("config.setFrameTime():必须大于0");
    }
    this.frameTime = frameTime;
  }

  /**
   * The argument is in kilobytes and is stored as bytes; for example, 2048 becomes 2097152.
   */
  public final void setMemoryLimit(int memory) {
    this.memoryLimit = memory * 1024;
  }

}
