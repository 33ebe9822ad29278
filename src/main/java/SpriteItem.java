/*
 * Base for items drawn in board cells, holding type, position, direction, state and animation
 * phase; columnCenter and rowCenter turn a cell into pixel centres on a grid offset 4 px across
 * and 70 px down.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SpriteItem {
  public byte type = 0;

  public int phase = 0;
  

  public byte direction = 0;
  public byte state = 0;
  public int x = 0;
  public int y = 0;

  public int selectedIndex = 0;
  public int tileIndex = 0;

  public abstract void draw(Graphics g, int row, int col, boolean blink);

  /**
   * Example: column 2 with 29 px cells gives 4 + 58 + 14 = 76.
   */
  public static int columnCenter(int col) {
    return 4 + col * GameProgress.CELL_WIDTH + GameProgress.CELL_WIDTH / 2;
  }

  public static int rowCenter(int row) {
    return 70 + row * GameProgress.CELL_HEIGHT + GameProgress.CELL_HEIGHT / 2;
  }

  /**
   * Changing the state restarts phase at 0.
   */
  public final void setState(byte state) {
    this.state = state;
    phase = 0;
  }
  
  

}
