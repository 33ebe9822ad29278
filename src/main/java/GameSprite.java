/*
 * Draws one board cell each frame, choosing the picture from the sprite's type and state: a column
 * of pty.png picked by tileIndex, the selection ring, or the clear burst. It then moves the slide
 * offset x,y toward zero. The cell is placed from SpriteItem's row and column centres plus that
 * offset. create maps a type code to a sprite with its tile column.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSprite extends SpriteItem {
   private GameSprite(byte type, byte tileIndex) {
      this.type = type;
      this.tileIndex = tileIndex;
   }

   public final void draw(Graphics g, int row, int col, boolean blink) {
      // Drawing is skipped when the offset puts the cell outside the board rectangle; x runs from
      // 4 to 4 plus column 7's centre and y from 70 to row 7's centre plus 70, while the motion
      // update below still runs.
      if(SpriteItem.columnCenter(col) + this.x >= 4 && SpriteItem.columnCenter(col) + this.x <= 4 + SpriteItem.columnCenter(7) && SpriteItem.rowCenter(row) + this.y >= 70 && SpriteItem.rowCenter(row) + this.y <= SpriteItem.rowCenter(7) + 70) {
         switch(this.type) {
         case 0:
         case 7:
            switch(this.state) {
            case 1:
               // When selected, the tile switches between rows 0 and 1 of pty.png every three
               // phase steps, and once the tile has settled the ring cycles through the six frames
               // of selected.png as phase runs 0..5.
               ImageUtil.drawImageRegion(g, ImageUtil.getImage("/pty.png"), this.tileIndex * GameProgress.TILE_WIDTH, this.phase / 3 % 2 * GameProgress.TILE_HEIGHT, GameProgress.TILE_WIDTH, GameProgress.TILE_HEIGHT, 0, SpriteItem.columnCenter(col) + this.x, SpriteItem.rowCenter(row) + this.y, 3);
               if(this.x == 0 && this.y == 0) {
                  Image selectedImage = ImageUtil.getImage("/selected.png");
                  ++this.phase;
                  if(this.phase >= 6) {
                     this.phase = 0;
                  }

                  ImageUtil.drawImageRegion(g, selectedImage, selectedImage.getWidth() / 6 * this.phase, 0, selectedImage.getWidth() / 6, selectedImage.getHeight(), 0, SpriteItem.columnCenter(col), SpriteItem.rowCenter(row), 3);
               }
               break;
            case 2:
               // The clear burst plays only after the slide ends: phase advances each call, and at
               // 2 the sprite moves to state 3, which draws nothing.
               if(this.x == 0 && this.y == 0) {
                  Image clearImage = ImageUtil.getImage("/clear.png");
                  ++this.phase;
                  if(this.phase >= 2) {
                     this.setState((byte)3);
                  }

                  ImageUtil.drawImageRegion(g, clearImage, clearImage.getWidth() / 3 * this.phase, 0, clearImage.getWidth() / 3, clearImage.getHeight(), 0, SpriteItem.columnCenter(col), SpriteItem.rowCenter(row), 3);
               }
               break;
            case 3:
               break;
            default:
               // Without blink the tile always uses row 0; with blink, phase advances and the row
               // switches every three calls.
               ImageUtil.drawImageRegion(g, ImageUtil.getImage("/pty.png"), this.tileIndex * GameProgress.TILE_WIDTH, blink?this.phase / 3 % 2 * GameProgress.TILE_HEIGHT:0, GameProgress.TILE_WIDTH, GameProgress.TILE_HEIGHT, 0, SpriteItem.columnCenter(col) + this.x, SpriteItem.rowCenter(row) + this.y, 3);
               if(blink) {
                  ++this.phase;
               }
            }
            break;
         case 1:
            this.drawMovingSprite(g, row, col);
            break;
         case 8:
            // Type 8 uses row 1 of its tile in state 4, the clear burst in state 2, and row 0
            // otherwise.
            if(this.state == 4) {
               ImageUtil.drawImageRegion(g, ImageUtil.getImage("/pty.png"), this.tileIndex * GameProgress.TILE_WIDTH, GameProgress.TILE_HEIGHT, GameProgress.TILE_WIDTH, GameProgress.TILE_HEIGHT, 0, SpriteItem.columnCenter(col) + this.x, SpriteItem.rowCenter(row) + this.y, 3);
            } else if(this.state == 2) {
               if(this.x == 0 && this.y == 0) {
                  Image clearImage = ImageUtil.getImage("/clear.png");
                  ++this.phase;
                  if(this.phase >= 2) {
                     this.setState((byte)3);
                  }

                  ImageUtil.drawImageRegion(g, clearImage, clearImage.getWidth() / 3 * this.phase, 0, clearImage.getWidth() / 3, clearImage.getHeight(), 0, SpriteItem.columnCenter(col), SpriteItem.rowCenter(row), 3);
               }
            } else {
               ImageUtil.drawImageRegion(g, ImageUtil.getImage("/pty.png"), this.tileIndex * GameProgress.TILE_WIDTH, 0, GameProgress.TILE_WIDTH, GameProgress.TILE_HEIGHT, 0, SpriteItem.columnCenter(col) + this.x, SpriteItem.rowCenter(row) + this.y, 3);
            }
         }
      }

      this.updateMotion();
   }

   /**
    * Each axis halves toward zero and snaps to 0 once within 7 pixels; an offset of 40 goes 40,
    * 20, 10, 5, 0 over four calls.
    */
   private void updateMotion() {
      if(this.x != 0) {
         if(Math.abs(this.x) <= 7) {
            this.x = 0;
         } else {
            this.x /= 2;
         }
      }

      if(this.y != 0) {
         if(Math.abs(this.y) <= 7) {
            this.y = 0;
         } else {
            this.y /= 2;
         }
      }

   }

   /**
    * State 2 runs the clear burst, then falls through to state 3's break, so nothing else is
    * drawn; other states switch rows every three calls.
    */
   private void drawMovingSprite(Graphics g, int row, int col) {
      switch(this.state) {
      case 2:
         if(this.x == 0 && this.y == 0) {
            Image nextImage = ImageUtil.getImage("/clear.png");
            ++this.phase;
            if(this.phase >= 2) {
               this.setState((byte)3);
            }

            ImageUtil.drawImageRegion(g, nextImage, nextImage.getWidth() / 3 * this.phase, 0, nextImage.getWidth() / 3, nextImage.getHeight(), 0, SpriteItem.columnCenter(col), SpriteItem.rowCenter(row), 3);
         }
      case 3:
         break;
      default:
         ImageUtil.drawImageRegion(g, ImageUtil.getImage("/pty.png"), this.tileIndex * GameProgress.TILE_WIDTH, this.phase / 3 % 2 * GameProgress.TILE_HEIGHT, GameProgress.TILE_WIDTH, GameProgress.TILE_HEIGHT, 0, SpriteItem.columnCenter(col) + this.x, SpriteItem.rowCenter(row) + this.y, 3);
         ++this.phase;
      }

   }

   /**
    * Type 1 keeps the given column, types 7 and 8 use fixed columns 16 and 15, and any other type
    * becomes type 0 at index + 8; create(3, 2) gives type 0 with column 10.
    */
   public static GameSprite create(int type, int index) {
      switch(type) {
      case 1:
         return new GameSprite((byte)1, (byte)index);
      case 7:
         return new GameSprite((byte)7, (byte)16);
      case 8:
         return new GameSprite((byte)8, (byte)15);
      default:
         return new GameSprite((byte)0, (byte)(index + 8));
      }
   }
}
