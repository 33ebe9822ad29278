/**
 * Exposes the nine slots of GameConfig.layout as constants, read once when this interface
 * initializes, so later setMobileModel calls leave them unchanged.
 */
public interface KeyLayout {
  int upKey = GameConfig.getInstance().layout[0];
  int downKey = GameConfig.getInstance().layout[1];
  int leftKey = GameConfig.getInstance().layout[2];
  int rightKey = GameConfig.getInstance().layout[3];
  int fireKey = GameConfig.getInstance().layout[4];
  int leftSoftKey = GameConfig.getInstance().layout[5];
  int rightSoftKey = GameConfig.getInstance().layout[6];
  int layoutSlot7 = GameConfig.getInstance().layout[7];
  int layoutSlot8 = GameConfig.getInstance().layout[8];
}
