/*
 * Plays scripted dialogue between portraits and runs a separate intro animation. `startGroup`
 * picks a row of `dialogues` and calls `showLine`, which lays the current text into a paginated
 * `TextPanel`. `advance` first pages through that text, then steps to the next portrait/text pair,
 * and returns false when the row is used up. `paint` draws the scrolling background, the portrait,
 * the dialog frame, the text and the soft-key labels, so `startGroup` must run before it.
 * `drawBackground` keeps the scroll offset in `scrollX`, which both `paint` and `drawEffect`
 * advance; `reset` clears the animation counters.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DialogScreen {

	public int viewWidth = 0;

	public int viewHeight = 0;

	private TextPanel textBox = null;

	public int dialogGroup = 0;

	private int lineIndex = 0;

	private int screenWidth = GameConfig.getInstance().getWidth();
	private int screenHeight = GameConfig.getInstance().height;

	private int scrollX = 0; //背景位移
	private int spriteIndex=0; //图像

	private int effectStep = 0;

	/**
	 * Each row alternates an image path at even indexes with the line shown beside it at the next
	 * index, so every row needs an even length because `showLine` reads `lineIndex + 1`.
	 */
	private final String[][] dialogues = new String[][] {
			{ "/tx/nw.png",
					"女娲：呼！~呼！~不好，我法力将要耗尽了，想不到密码石如此深奥，看来凭我之力无法完全复原，解铃还须系铃人啊!~",
					"/tx/jzy.png",
					"姜子牙：娘娘，找我有何事？请您吩咐便是。",
					"/tx/nw.png",
					"女娲：封神榜乃是天地灵气汇聚而成，必须由不同汇聚灵气的神器来破解封神密码，方可复原。",
					"/tx/jzy.png", "姜子牙：我该如何去做？我法力浅薄，天资愚钝，如何担此大任？",
					"/tx/nw.png",
					"女娲：我将方天之下的神器交付于你，可让众仙协助于你，封神榜与你有缘，劳烦你了。",
					"/tx/jzy.png", "姜子牙：请娘娘放心，姜子牙去也！" },
			{ "/tx/jzy.png",
					"姜子牙：哪吒，我命你去收服凌云杖，解密其中封神名册", "/tx/nz.png",
					"哪吒：领命！" },
			{ "/tx/jzy.png",
					"姜子牙：我借来了龙王的定海珠，你用雷锤敲打可以发挥无穷力量。",
					"/tx/lzz.png", "雷震子：我定不辱使命。" },
			{ "/tx/jzy.png",
					"姜子牙：二郎神杨戬听令，命你和哮天犬拿着日月珠，解开神器密码。",
					"/tx/els.png", "二郎神：得令！哮天犬出发！" },
			{ "/tx/jzy.png",
					"姜子牙：托塔天王李靖，命你率领金吒、木吒前去打探神器下落。",
					"/tx/lj.png", "李靖：我有玲珑宝塔，姜兄不必担心！我定收复那开天珠！" },
			{ "/tx/jzy.png",
					"姜子牙：飞虎将军，地煞刀曾经是你的宝物，就劳驾你打开神器了。",
					"/tx/hfh.png", "黄飞虎：姜兄不必客气，能为女娲娘娘效力，义不容辞！" },
			{ "/tx/jzy.png",
					"姜子牙：武王，您的帝王气息可以震慑一切妖魔。我用五色神光助您一臂之力！",
					"/tx/jf.png",
					"姬发：如果不能为苍生作出一点微薄之力，如何做一个君王！" },
			{ "/tx/jzy.png",
					"姜子牙：自古英雄出少年，你是师祖的得意门生，定能获得金玲珑中的灵气！",
					"/tx/yzz.png", "云中子：我有神光石在手，封神名册定会恢复。" },
			{ "/tx/jzy.png",
					"姜子牙：师弟，现在是生死存亡之际，希望你能摒弃前嫌，全力相助！",
					"/tx/sgb.png",
					"申公豹：我只是为我自己的神位恢复，那么番天印就归我啦，哈哈！" },
			{ "/tx/jzy.png",
					"姜子牙：娘娘，法器已经全部用上了，可是神榜还有很多名字没有恢复。",
					"/tx/nw.png",
					"女娲：子牙不必自责，我法力恢复了八成，让我来做最后一些神位的恢复。" },
			{ "/tx/nw.png",
					"女娲：万物皆于我所用，我将集合天地之精华，日月之灵气，解救众生于水火我将义不容辞！" } };

	public DialogScreen() {
		viewWidth = GameConfig.getInstance().getWidth();
		viewHeight = GameConfig.getInstance().height;
	}

	public final void paint(Graphics g) {

		g.setColor(0x403D);
		g.fillRect(0, 0, viewWidth, viewHeight);
		
		// The background is drawn with its top at 213 minus the view height, so with a 320-pixel
		// view it starts at y -107 and its lower part shows above the dialog frame.
		drawBackground(g,213- viewHeight); //开始画背景

		// The portrait is anchored bottom-left at y 213, where the dialog frame drawn next begins.
		ImageUtil.drawImage(g, ImageUtil.getImage(dialogues[dialogGroup][lineIndex]), 0,
				213, Graphics.BOTTOM | Graphics.LEFT);
		ImageUtil.drawImage(g, ImageUtil.getImage("/dhk.png"), 0,
				213, 0);
		textBox.paint(g);
		UiDrawer.drawLabels(g, UiDrawer.FOUR, UiDrawer.SIX);
	}

	private void showLine() {
		if ( textBox == null ) {
			textBox = new TextPanel();
		}
		// The text area starts at (7, 215) and is 77 pixels high, with a 7-pixel margin on each
		// side, hence the width minus 14.
		textBox.layoutText(dialogues[dialogGroup][lineIndex + 1],
				ImageUtil.plainFont, 7, 215,
				screenWidth - 14, 77, 0);
		textBox.setMode(TextPanel.PAGINATED);
		textBox.color = 0xAFF5FF;
	}

	/**
	 * With `textBox` set to null, `paint` needs another `startGroup` before it can draw.
	 */
	public final void release() {
		if ( textBox != null ) {
			textBox.reset();
		}
		textBox = null;
		ImageUtil.clearCache();
	}

	public final void startGroup(int group) {
		dialogGroup = group;
		lineIndex = 0;
		showLine();
	}

	public final boolean advance() {

		// Remaining pages of the current text are shown before the dialogue moves to the next
		// pair.
		if ( textBox != null && textBox.canScrollDown() ) {
			textBox.scrollDown();
			return true;
		}

		// A row of length 4 goes from `lineIndex` 0 to 2, and then 2 < 2 fails, so the group ends
		// and false is returned.
		if ( lineIndex < dialogues[dialogGroup].length - 2 ) {
			lineIndex += 2;
			showLine();
			return true;
		}
		return false;
	}

	private void drawBackground(Graphics g, int drawTop) {

		Image bg1 = ImageUtil.getImage("/niaobg2.png");
		// The offset wraps at the first layer's width and is reused unchanged for the second
		// layer.
		scrollX += 2;
		if ( scrollX >= bg1.getWidth() ) {
			scrollX = 0;
		}
		// This is the width left to the right of the offset. For example, with a 300-pixel image,
		// offset 100 and a 240-pixel screen, 200 pixels come from x 100 and the last 40 pixels
		// wrap from the image's left edge at x 200.
		int usedupWidth = bg1.getWidth() - scrollX;
		ImageUtil.drawImageRegion(g, bg1, scrollX, 0,
				usedupWidth < screenWidth ? usedupWidth : screenWidth, bg1
						.getHeight(), 0, 0, drawTop, 0);
		if ( usedupWidth < screenWidth ) {
			ImageUtil.drawImageRegion(g, bg1, 0, 0, screenWidth - usedupWidth, //不足的部分进行平铺
					bg1.getHeight(), 0, usedupWidth, drawTop, 0);
		}

		// The second layer is stacked directly below the first.
		int bg2Top = bg1.getHeight();
		Image bg2 = ImageUtil.getImage("/niaobg.png");
		usedupWidth = bg2.getWidth() - scrollX;
		ImageUtil.drawImageRegion(g, bg2, scrollX, 0,
				usedupWidth < screenWidth ? usedupWidth : screenWidth, bg2
						.getHeight(), 0, 0, drawTop + bg2Top, 0);
		if ( usedupWidth < screenWidth ) {
			ImageUtil.drawImageRegion(g, bg2, 0, 0, screenWidth - usedupWidth,
					bg2.getHeight(), 0, usedupWidth, drawTop + bg2Top,
					0);
		}
	}

	/**
	 *  画入场动画，动画结束时返回true
	 */
	public final boolean drawEffect(Graphics g) {

		drawBackground(g,0); //画背景


		Image cyImage = ImageUtil.getImage("/kcw.png");
		// Over steps 1 to 66, kcw.png is revealed in 11 columns from right to left, six steps per
		// column. At step 14, r = 2 full columns are drawn and c = 2 shows the third column from
		// the right at 2/6 of its height. Anchor 20 is TOP|LEFT.
		if ( effectStep > 0 && effectStep <= 66 ) {
			
			int colCount=11; //列数目
			int r=effectStep / 6;
			if ( r > 0 ) { //已完整显示的列
				int x = cyImage.getWidth()/colCount * (colCount-r), 
					y = 0,
					w = cyImage.getWidth()/colCount * r, 
					h = cyImage.getHeight();
				ImageUtil.drawImageRegion(g, cyImage, x, y, w,
						h, 0, x+10, 15, 20);
			}
			
			int c=effectStep % 6; //每一列有6个纵向的图像
			if ( c != 0 ) { //体现出每一列的延迟.
				int x = cyImage.getWidth()/colCount * (colCount-r-1), 
					y = 0,
					w = cyImage.getWidth()/colCount, 
					h = (cyImage.getHeight()/6) * c;
				ImageUtil.drawImageRegion(g, cyImage, x, y, w,
						h, 0, x+10, 15, 20);
			}

		}
		// The step stops at 66, so the image stays fully shown.
		if ( effectStep < 66 ) {
			effectStep++;
		}
		Image xhImage = ImageUtil.getImage("/xh.png");
		int colCount = 7;//列数
		// xh.png is a strip of 7 frames; the frame `spriteIndex % 7` is drawn right-anchored at 5
		// pixels per call, so the sprite enters from the left edge.
		int perFrameImgWidth = xhImage.getWidth() / colCount ;//每帧图片宽度
		ImageUtil.drawImageRegion(g, xhImage, 
				perFrameImgWidth * (spriteIndex % colCount), 
				0,
				perFrameImgWidth, 
				xhImage.getHeight(), 
				Sprite.TRANS_NONE, //不旋转
				spriteIndex * 5, //x轴
				130,//y轴
				Graphics.RIGHT | Graphics.TOP);
		
		// Once the sprite's left edge passes the screen width, the index resets and true is
		// returned, and the label below is skipped on that call.
		if ( spriteIndex * 5 - perFrameImgWidth> screenWidth ) {
			spriteIndex = 0;//重置，以再次使用
			return true;  //动态效果完毕，返回true
		}
		spriteIndex += 1;//每次跳一帧.

		Image wordImage = ImageUtil.getImage("/bword.png");//菜单项文字
		int row = UiDrawer.SIX; //各菜单项在图片里的索引
		int h = 13; 
		int w = 25;
		int drawX = 0;
		int drawY = row*h;
		ImageUtil.drawImageRegion(g, wordImage, drawX, 
				drawY,
				w, //直接截取宽度
				h, // 图片高度
				Sprite.TRANS_NONE, //不旋转
				screenWidth-(wordImage.getWidth()>>1), //X轴
				screenHeight-2,//Y轴上移2像素
				Graphics.HCENTER | Graphics.BOTTOM);
		return false;
	}

	/**
	 * 动画相关的重置
	 * 
	 */
	public final void reset() {
		// Clearing these lets `drawEffect` replay from the first frame with the background
		// unscrolled.
		spriteIndex = 0;
		scrollX=0;
		effectStep = 0;
	}
}
