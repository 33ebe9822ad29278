/*
 * Draws shared screen elements from images fetched through `ImageUtil`: a bottom bar with soft-key
 * labels, a title header, a tiled background and a score made of digit glyphs. Labels and titles
 * are cut from sprite sheets by row index. The byte constants name label rows, and NONE (-1)
 * leaves a side of the bar without a label.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*
 * 界面公共元素的绘制
 */
public final class UiDrawer {
	
	public static  byte NONE = -1;
	public static  byte ZERO = 0;
	public static  byte ONE = 1;
	public static  byte TWO = 2;
	public static  byte THREE = 3;
	public static  byte FOUR = 4;
	public static  byte FIVE = 5;
	public static  byte SIX = 6;
	public static  byte SEVEN = 7;

	
	/**
	 * Each index selects a 13-pixel row of bword.png, so index 4 reads 25×13 pixels from y 52; the
	 * label is centred on its button background 2 pixels above the bottom.
	 */
	public static void drawLabels(Graphics g, int leftIndex,
			int rightIndex) {
		
		int y = GameConfig.getInstance().height; //底下
		int w = GameConfig.getInstance().getWidth();   //屏幕宽度

		ImageUtil.drawImage(g, ImageUtil.getImage("/bar.png"), 0, y,	Graphics.BOTTOM | Graphics.LEFT);
		Image imageB = ImageUtil.getImage("/bbg.png");

		int drawX, drawY, h, labelWidth, labelRow;
		//左边的选项
		if ( leftIndex != NONE ) {
			ImageUtil.drawImage(g, imageB, 0, y,Graphics.BOTTOM | Graphics.LEFT);
			Image wordImage = ImageUtil.getImage("/bword.png");
			labelRow = leftIndex;
			h = 13;
			labelWidth = 25;
			drawX = 0;
			drawY = labelRow*h;
			
			ImageUtil.drawImageRegion(g, wordImage, drawX, 
					drawY,
					labelWidth, 	//直接截取宽度
					h,	    // 图片高度
					Sprite.TRANS_NONE, //不翻转
					imageB.getWidth()>>1,//X轴,中间
					y-2,//Y轴上移2像素
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		//右边的选项
		if ( rightIndex != NONE ) {
			ImageUtil.drawImage(g, imageB, w, y,Graphics.BOTTOM | Graphics.RIGHT);
			Image wordImage = ImageUtil.getImage("/bword.png");
			labelRow= rightIndex; //各菜单项在图片里的索引
			h = 13; 
			labelWidth = 25;
			drawX = 0;
			drawY = labelRow*h;
			ImageUtil.drawImageRegion(g, wordImage, drawX, 
					drawY,
					labelWidth, //直接截取宽度
					h, // 图片高度
					Sprite.TRANS_NONE, //不旋转
					w-(imageB.getWidth()>>1), //X轴
					y-2,//Y轴上移2像素
					Graphics.HCENTER | Graphics.BOTTOM);
		}
	}

	public static void drawTitle(Graphics g, int titleIndex) {
		
		ImageUtil.drawImage(g,ImageUtil.getImage("/h_bg.png"), 0, 0, 0);		
		if ( titleIndex != -1 ) {
			ImageUtil.drawImage(g,ImageUtil.getImage("/an.png"), (GameConfig.getInstance().getWidth()>>1), 15, Graphics.VCENTER | Graphics.HCENTER);
			Image headImage = ImageUtil.getImage("/title.png");
			// title.png holds four equal rows and `titleIndex` picks one; -1 draws only the header
			// background.
			ImageUtil.drawImageRegion(g, headImage,0,
					headImage.getHeight() / 4 * titleIndex,
					headImage.getWidth(),
					headImage.getHeight() / 4,
					Sprite.TRANS_NONE,
					(GameConfig.getInstance().getWidth()>>1),
					17,
					Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	public static void drawTiles(Graphics g) {
		Image tileImage = ImageUtil.getImage("/tmbg.png");
		// Stacks copies down from y 0 until the screen height is covered; the last copy may run past it.
		for ( int i = 0; i < GameConfig.getInstance().height;
				i += tileImage.getHeight() ) {
			ImageUtil.drawImage(g,tileImage,0,i,0);
		}
	}

	/**
	 * With `hasIcon` set, the icon is right-aligned 5 pixels left of `x`, and the digits start 5
	 * pixels right of it.
	 */
	public static void drawScore(Graphics g, int score,
			int x, int y, boolean hasIcon) {

		if ( hasIcon ) {
			ImageUtil.drawImage(g,ImageUtil.getImage("/df.png"),x-5,y,Graphics.RIGHT | Graphics.BOTTOM);
		}
		Image scoreImage=ImageUtil.getImage("/jf.png");
		// jf.png holds 11 glyphs of equal width, and digit d is read from x d×width; glyph 0 is
		// drawn alone for zero or negative scores.
		int width = scoreImage.getWidth()/11;
		x += 5;
		y -= 2;
		if ( score<=0 ) {
			ImageUtil.drawImageRegion(g, scoreImage, 0, 0, width, scoreImage.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		// Digits are drawn right to left, last digit first. For 305 with 10-pixel glyphs, x moves
		// 30 pixels right, and then 5, 0 and 3 are drawn at offsets 30, 20 and 10, so one glyph's
		// width stays empty before the first digit.
		int offset = width
				* String.valueOf(score).length();
		x += offset;
		while ( score != 0 ) {
			ImageUtil.drawImageRegion(g, scoreImage, score%10*width, 0, width,
					scoreImage.getHeight(), Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.BOTTOM);
			score /= 10;
			x-=width;
		}

	}
}
