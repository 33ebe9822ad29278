/**
 * These are read once, when the interface is first used. Later setMobileModel calls do not change
 * them.
 */
public interface KeyLayout {
  int layoutSlot0 = GameConfig.getInstance().layout[0];
  int layoutSlot1 = GameConfig.getInstance().layout[1];
  int layoutSlot2 = GameConfig.getInstance().layout[2];
  int layoutSlot3 = GameConfig.getInstance().layout[3];
  int layoutSlot4 = GameConfig.getInstance().layout[4];
  int layoutSlot5 = GameConfig.getInstance().layout[5];
  int layoutSlot6 = GameConfig.getInstance().layout[6];
  int layoutSlot7 = GameConfig.getInstance().layout[7];
  int layoutSlot8 = GameConfig.getInstance().layout[8];
}
