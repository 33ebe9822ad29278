/*
 * Holds the game's shared state as one lazily created instance: settings, story progress with
 * per-level bests, the challenge score, timer and rank table, and the text tables and two drawing
 * helpers for the treasure page and the clock HUD. getInstance builds the object and restores it
 * from a single record-store record. saveState writes that record back, opening the store when
 * needed and closing it afterwards. The mode set by setMode (0, 1 or 2) decides how resetLimits
 * sizes the treasure and artifact pools, and it also decides how scoring, rewards, colours and
 * hints behave. nextStep and submitScore move progress forward and save it each time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameProgress
{
	// 锁定游戏
	public boolean locked = false;
	
	// 音效开关
	public boolean sfxOn = true;
	
	// 音乐开关
	public boolean musicOn = true;
	
	//排行榜分数 5
	public int[] rankScores = new int[5];
	
	//游戏模式
	public int gameMode = 0;
	
	//游戏暂停状态
	public boolean paused = false;
	
	// pty.png 一格宝石图块的宽高
	public static int TILE_WIDTH = 27;
	
	public static int TILE_HEIGHT = 27;
	
	// 棋盘一格的宽高
	public static int CELL_WIDTH = 29;
	
	public static int CELL_HEIGHT = 29;
	
	//每关最高 27
	public int[] levelBest = new int[27];
	
	// 帮助和关于页的文字颜色
	public static int PAGE_TEXT_COLOR = 8726022;
	
	//关卡结果，大于 0 为过关
	public int result = 0;
	
	//游戏中当前关卡 0
	public int level = 0;
	
	//最大达到的关卡
	public int maxReached = 0;
	
	//时速挑战中已过的关数
	public int challengeLevel = 0;
	
	//游戏分数
	public int score = 0;
	
	//排行榜的游戏时间
	private int timer = 500;
	
	//游戏中奖励次数
	public int bonusCount = 0;
	
	//剧情模式最后一关已通过，下次开始进入终极关卡
	public boolean allStagesCleared = false;
	
	public int hints = 0;
	
	// 可得到的法宝种数
	private int treasureKinds = 0;
	
	// 已开启的神器数
	public int artifactKinds = 0;
	
	//游戏中关卡分数
	public int levelScore = 0;
	
	// 亮着的激光灯数
	public int litLamps = 0;
	
	// 七盏激光灯的 x,y
	public static final int[] LAMP_POSITIONS = new int [] {
		25, 13, 43, 13, 53, 29, 43, 45, 25, 45, 17, 29, 35, 29
	};
	
	
	/**
	 * Each row is {name, description}, 19 rows in all. drawTreasure picks a sprite sheet by row
	 * range (0–7, 8–14, 15–16, 17–18), so a new row must fit one of those ranges.
	 */
	public String [][] treasureTable = new String[][]{
		 new String[]{"七巧玲珑心",                
		 "同时消除4个宝石即可随机获得，可炸掉以它为中心的8个宝石，" +
		 		"闯过“三仙岛”奖励获得此法宝。"},
		 new String[]{"定海珠",                
		 "同时消除4个宝石即可随机获得，可消除它所在行的所有宝石，" +
		 		"闯过“轩辕坟”奖励获得此法宝"},
		 new String[]{"日月珠",                
		 "同时消除4个宝石即可随机获得，可消除它所在列的所有宝石，" +
		 		"闯过“游魂关”奖励获得此法宝"},
		 new String[]{"开天珠",                
		 "同时消除4个宝石即可随机获得，可消除以它为中心的行和列的所有宝石，" +
		 		"闯过“李古庄”奖励获得此法宝"},
		 new String[]{"定风珠",                
		 "同时消除4个宝石即可随机获得，可消除某种相同颜色的宝石，" +
		 		"闯过“碧游宫”奖励获得此法宝"},
		 new String[]{"五色神光",                
		 "同时消除4个宝石即可随机获得，可随机将多个宝石变为同一个花色，" +
		 		"闯过“古战场”奖励获得此法宝"},
		 new String[]{"神光石",                
		 "同时消除4个宝石即可随机获得，可消去四个角落16个宝石，" +
		 		"闯过“西岐”奖励获得此法宝"},
		 new String[]{"番天印",                
		 "同时消除4个宝石即可随机获得，可代替任何种类的宝石，" +
		 		"闯过“桃花岭”奖励获得此法宝"},
		 new String[]{"凌云杖",                
		 "连续消除2次绿宝石即可激活，同时可随机获得2个法宝，" +
		 		"闯过“九龙岛”奖励获得此神器"},
		 new String[]{"三宝玉如意",                
		 "连续消除2次黄宝石即可激活，同时可以击碎以任意黄宝石为中心的9个宝石，" +
		 		"闯过“三山关”奖励获得此神器"},
		 new String[]{"火魂棍",                
		 "连续消除2次红玛瑙即可激活，同时可以让时钟倒流1分钟，" +
				 "闯过“朝歌”可获得此神器"},
		 new String[]{"封魔剑",                
				 "连续消除2次蓝宝石即可激活，同时冰冻所有宝石的自动掉落，时间也会停止，" +
				 		"闯过“汜水关”奖励获得此神器"},
		 new String[]{"地煞刀",                
				 "连续消除2次紫宝石即可激活，可连续消除密码石下面的3个宝石，" +
				 		"闯过“蓬莱”奖励获得此神器"},
		 new String[]{"开山斧",                
				 "连续消除2次灰宝石即可激活，同时出现一道闪电，劈开石头，" +
				 		"闯过“崇城”奖励获得此神器"},
		 new String[]{"金玲珑",                
				 "连续消除2次金宝石即可激活，同时可提前召唤出一个密码石，" +
				 		"闯过“绝龙岭”奖励获得此神器"},		 		
		 new String[]{"石头",                
		     "用于在有石头的关卡中，占一个位置不动，除了开山斧能消去以外，其他均不能消去，"},
		 new String[]{"密码石",                
		     "内涵封神印字，可以组成封神榜的名册"},
		 new String[]{"激光灯",                
		     "激光灯全部亮起后，会招唤麒麟之火，消除更多宝石"},
		 new String[]{"时钟",                
		 		"计算时间的钟表"},
	};
	
	public String[] tipTexts =
	{   
		 "密码石：是胜利的关键，通过消去宝石把它下降到最下面一行，密码石被收集到名册袋中。"+
		 "在规定的时间内收集10个密码石，游戏胜利。",
		 "名册盅：是用来存放收集到的密码石，每关有10个密码石。每收集到一个密码石将点亮一个名册",
		 "钟表：是用来计算每关时间的，每关有X秒，倒数到0时，时间耗尽,游戏失败",
		 "神器鼎：是用来放神器的口袋，闯关后陆续会有神器出现，神器具有强大的法力，可以帮助你快速的收集到密码石。每关开始要仔细阅读神器的功能哦",
		 "连续消除4个宝石，将会获得一个法宝，每关都会有新法宝出现，他们功能强大，可以帮助你快速的收集密码石。每关开始要仔细阅读神器的功能哦！",
		 "您已经消除了1次该颜色宝石，还需要再消除1次相同同颜色宝石才能激活相应神器哦!",
		"太棒了，你已经学会如何使用神器了！",
		 "激光灯：每消除一次宝石，就会亮起一盏灯，全部亮起后，会召唤麒麟之火，消除更多宝石。"+
		   "如果长时间不消去宝石，激光灯会灭哦"
	};
	public String[] menuTitles = new String[]{  
			"游戏规则", "操作方法", "法宝介绍","神器介绍","其他介绍"
	};
	
	public String [] modeDescs = new String[]{
		"剧情模式：本模式是由剧情的引导下，在规定的时间内，通过宝石移动使相同颜色的宝石横、竖排列3个以上即消去，使每关出现的密码石下降到最下面一行，成功完成封神榜的名册修复。",
		"时速挑战：本模式是不断的消去宝石，当达到目标分数，则游戏胜利进入下一关。如果不消去宝石，能量条会减少哦，当能量条减少为0时，游戏失败！",
		"记忆大考验：游戏中会穿插记忆大考验的小游戏，游戏开始时宝石按照随机顺序排放，玩家可同时翻开2个花色的宝石，必须记住其翻开的花色，相同的2个花色既可消除。",
		 "在规定的时间内，通过宝石移动使相同颜色的宝石横、竖排列3个以上即消去，使每关出现的密码石下降到最下面一行，成功完成封神榜的名册修复。"
	};
	
	/**
	 * This is built while the object is constructed. It concatenates modeDescs, which must stay
	 * declared above it or that array would still be null here. It also asks the midlet's canvas
	 * about touch input, so the canvas must exist before getInstance first runs.
	 */
	public String[] helpPages = new String[]{
		"1> " + modeDescs[0]+ 
		"\n\n2> " +modeDescs[1]+
		"\n\n 3>" +modeDescs[2],
		(GameMidlet.getCanvas().hasPointerEvents()?"本游戏为全屏触摸，请点击相应位置实现相应功能。":		
			"2或向上键：向上\n" +
			"8或向下键：向下\n" +
			"6或右键：向右\n" +
			"4或左键：向左\n"+
			"5或中键：选择\n"+
			"左软键：确定\n"+
			"右软键：返回")
	};
	
	/**
	 * Holds 27 strings, the same count as levelBest.
	 */
	public static final String[]  heroNames = new String[]{
		"柏鉴 黄天化 黄飞虎 闻聘",
		"崇黑虎 崔英 蒋雄 陈梦庚",
		"闻仲 武衍公 罗宣 胡云鹏",
		"朱招 高震 申公豹 高系平",
		"王蛟 刘环 吕岳 周信 李奇",
		"朱天麟 杨文辉 李平 恶来",
		"苏护 金奎 姬叔明 黄天禄",
		"龙环 孙子羽 胡升 鲁仁杰",
		"晁雷 姬叔 伯邑考 叶景昌",
		"周纪 胡雷 高贵 余成 孙宝",
		"黄天祥 魔礼红 比干 窦荣",
		"韩升 韩变 苏全忠 魔礼寿",
		"鄂顺 郭宸 董忠 高衍 黄真",
		"卢昌 纪丙 姚公孝 魔礼海",
		"施桧 孙乙 李豹 朱义 陈坎",
		"黎仙 方保 李洪仁 王龙茂",
		"詹秀 邓玉 李新 典通 吴旭",
		"徐正道 吕自成 龚清 王虎",
		"单百招 高可 任来聘 戚成",
		"卜同 姚公 唐天正 张智雄",
		"申礼 闻杰 毕德 刘达 贾成",
		"程三益 陈继真 须成 孙祥",
		"黄景元 呼百颜 王平 革高",
		"柏有患 鲁修德 刘衡 夏祥",
		"余惠 鲍龙 鲁芝 张奇 郭巳",
		"黄丙庆 金南道 陈元 车坤",
		"桑成道 周庚 齐公 霍之元"
	};
	
	// 地图上各关的 x,y
	public int [] stagePoints = new int[] {
		455, 193, 449, 232, 381,
		256, 311, 262, 216, 277, 
		235, 229, 362, 195, 299, 
		185, 247, 179, 280, 128, 
		346, 129, 403, 156, 459, 
		107, 402, 74, 337,60,
		279, 28, 230, 72,164,
		135, 126, 176, 184, 188,
		152, 257, 90, 254, 36,
		279, 15, 226, 102, 214,
		53, 160, 122, 80, 36,
		61
	};
	
	
	// 存储记录
	public RecordStore store = null;
	
	// 存储名称
	public String storeName = "rrtouch_abdk-009";	

	/**
	 * The row whose description tipLabel currently holds. Starting at -1 forces a layout on the
	 * first drawTreasure call.
	 */
	private int shownTreasure = -1;
	
	/**
	 * Created on the first drawTreasure call and reused after that. Its text is laid out again
	 * only when the shown row changes.
	 */
	private TextPanel tipLabel = null;
	
	// 魔法力量，范围是0-15
	public int magicPower = 0;
	
	public static int getPasswordGoal()
	{
		return 10;
	}
	
	private static GameProgress instance = null;
	
	/**
	 * The first call creates the instance and restores saved progress at once, so that call
	 * already touches the record store.
	 */
	public static GameProgress getInstance()
	{
		if (instance == null)
		{
			instance = new GameProgress();
			instance.loadState();
		}
		return instance;
	}
	
	
	
	// 从存储中加载模型的数据
	private void loadState()
	{
		if (store == null)
		{
			// If opening fails, store stays null and the next call throws. The generic catch below
			// absorbs that, and every field keeps its default.
			openStore();
		}

		try
		{
			// 判断是否有存储记录
			if (store.getNumRecords() == 0)
			{
				// 如果没有存储记录，则进行初始化存盘操作
				saveState();
				// saveState has just written the defaults as record 1 and closed the store, so
				// store is null when this returns.
				return;
			}

			// 读取记录中的内容
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
 
      		// The record is read in exactly the order saveState writes it: music flag, maxReached,
      		// bonusCount, maxReached level bests, challengeLevel, score, timer, then 5 rank scores.
      		// Changing either method alone shifts every later field.
      		bais = new ByteArrayInputStream(store.getRecord(1));
			dis = new DataInputStream(bais);
			musicOn = dis.readBoolean();
			
			// level starts at the furthest stage reached. That same count decides how many
			// per-level bests follow, matching saveState's loop over maxReached.
			maxReached = dis.readInt();
			
			level = maxReached;
			
			bonusCount = dis.readInt();
			
			for (int i = 0; i < level; i++) 
			{
				levelBest[i] = dis.readInt();
			}
			
			challengeLevel = dis.readInt();
			
			score = dis.readInt();
			
			timer = dis.readInt();	
			
			for (int i = 0; i < rankScores.length; i++) 
			{
				rankScores[i] = dis.readInt();
			}
			
			levelScore = 0;
			
		}
		catch (Exception ex)
		{
			// A failure partway through updates the fields read so far and leaves the rest at
			// their defaults. After a load the store stays open until the next saveState closes
			// it.
			ex.printStackTrace();
		}

	}

	// 保存模型的数据到存储中
	public final void saveState()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		try
		{
			dos.writeBoolean(musicOn);
			
			dos.writeInt(maxReached);
			
			dos.writeInt(bonusCount);
			
			for (int i = 0; i < maxReached; i++) 
			{
				dos.writeInt(levelBest[i]);
			}
			
			dos.writeInt(challengeLevel);
			
			dos.writeInt(score);
			
			dos.writeInt(timer);	
			
			
			for (int i = 0; i < rankScores.length; i++) 
			{
				 dos.writeInt(rankScores[i]);
			}			

			// 强制将流中的数据立即写到存储中
			dos.flush();

			// 获取输出流的byte[]
			byte[] recData = baos.toByteArray();

			// 没有打开存储，则进行打开存储操作
			if (store == null)
			{
				openStore();
			}

			// 判断存储中是否没有记录，没有则添加记录
			if (store.getNumRecords() == 0)
			{
				// On an empty store the first added record gets ID 1. That is the ID loadState
				// reads and setRecord below overwrites.
				store.addRecord(recData, 0, recData.length);
			}
			else
			{
				// 如果不是第一次保存则是更新存储中唯一的一个操作，这里
				// 不进行重新加载保存数据，这样可以简化处理操作
				store.setRecord(1, recData, 0, recData.length);
			}
		}
		catch (RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
		}
		catch (InvalidRecordIDException ex)
		{
			ex.printStackTrace();
		}
		catch (RecordStoreFullException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// This runs on every outcome, failures included, so store is null once saveState returns
		// and the next access reopens it.
		closeStore();
	} 
	
	
	public final void setLevel(int level)
	{
		// Clamped to 0 to 26, the last index of levelBest.
		if (level < 0) {
			level = 0;
		}
		if (level > 26) {
			level = 26;
		}
		this.level = level;		
	}
	
	
	public final GameSprite getReward()
	{
		// There is no reward while treasureKinds is 0, which in mode 0 holds for level 0.
		if (treasureKinds < 1 || gameMode == 1) {
			return null;
		}
		
		// Moves the value drawn from 1..treasureKinds down by one to a zero-based index.
		int rnd = ImageUtil.randomInRange(1, treasureKinds) - 1;
		
		return GameSprite.create(1, rnd);		
	}
	
	public final int checkSlot(final int slotIndex)
	{	
		// Slots below artifactKinds + 8 are valid. Anything higher is reported as -1.
		if (slotIndex >= artifactKinds + 8) {
			return -1;
		}
		
		// Example: with artifactKinds 3, slots 0 to 10 come back unchanged and slot 11 gives -1.
		return slotIndex;
	}
	
	/**
	 * Mode 2 always gets {2, 5} and mode 1 gets null. Mode 0 gets null for levels 0 to 11 and for
	 * any level outside 0 to 26. Levels 12 to 22 get two values, and levels 23 to 26 get arrays of
	 * length 4, 6, 8 and 10. Every call builds a new array.
	 */
	public final int[] getLevelPattern()
	{
		if (gameMode == 2)
		{
			return new int[]{2, 5};
		}

		if (gameMode == 1) {
			return null;
		}
		
		int[] result = null;
		
		switch (level)
		{
		case 0: break;
		case 1: break;
		case 2: break;
		case 3: break;
		case 4: break;
		case 5: break;
		case 6: break;
		case 7: break;
		case 8: break;
		case 9: break;
		case 10: break;
		case 11: break;
		case 12:
			result = new int[]{2, 5};
			break;
		case 13:
			result = new int[]{3, 5};
			break;
		case 14:
			result = new int[]{4, 5};
			break;
		case 15:
			result = new int[]{2, 5};
			break;
		case 16:
			result = new int[]{2, 5};
			break;
		case 17:
			result = new int[]{3, 5};
			break;
		case 18:
			result = new int[]{4, 5};
			break;
		case 19:
			result = new int[]{4, 5};
			break;
		case 20:
			result = new int[]{3, 5};
			break;
		case 21:
			result = new int[]{3, 5};
			break;
		case 22:
			result = new int[]{3, 5};
			break;
		case 23:
			result = new int[]{3, 4, 5, 6};
			break;
		case 24:
			result = new int[]{3, 5, 5, 4, 3, 3};
			break;
		case 25:
			result = new int[]{1, 3, 4, 5, 4, 3, 6, 4};
			break;
		case 26:
			result = new int[]{1, 5, 2, 2, 3, 4, 4, 4, 5, 6};
			break;
		}
		
		return result;	
	}
	
	/**
	 * Challenge mode (1) feeds both the running score and the timer. Every other mode adds only to
	 * the current level's score, which nextStep later compares with levelBest.
	 */
	public final void addScore(final int v)
	{
		if (gameMode == 1)
		{
			score += v;
			timer += v;
		}
		else
		{
			levelScore += v;
		}
	}
	
	/**
	 * Returns nine (row, col) pairs, 18 ints, covering the 3x3 block row by row with the centre
	 * itself fifth. Bounds are not checked: for (0, 0) the first pair is (-1, -1), so callers must
	 * drop cells that fall off the board.
	 */
	public static int [] getNeighbors(final int row, final int col)
	{
		return new int[]{
				row - 1, col - 1, 
				row - 1, col, 
				row - 1, col + 1,
				row, col - 1, 
				row, col, 
				row, col + 1,
				row + 1, col - 1, 
				row + 1, col, 
				row + 1, col + 1};
	}
	
	/**
	 * Outside modes 1 and 2, levels 0–4 give 3, levels 5–9 give 4 and levels 10–14 give 5. From
	 * level 15 on the value reaches the cap of 6, which modes 1 and 2 return directly.
	 */
	public final int getMaxColour()
	{
		if (gameMode == 1) {
			return 6;
		}
		if (gameMode == 2) {
			return 6;
		}
		int width = 3 + level / 5;
		if (width >= 6) {
			return 6;
		}
		return width;
	}
	
	public final void setLitLamps(int litLamps)
	{
		// Keeps the count within 0 to 7, so addLitLamps cannot run past either end.
		if (litLamps < 0) {
			litLamps = 0;
		} else if (litLamps > 7) {
			litLamps = 7;
		}
		
		this.litLamps = litLamps;
	}
	
	public final void addLitLamps(final int delta)
	{
		setLitLamps(litLamps + delta);
	}
	
	private void openStore()
	{
		try
		{
			// The second argument creates the store if it does not exist yet. On a first run
			// loadState therefore finds an empty store and does its initial save.
			store = RecordStore.openRecordStore(storeName, true);
		}
		catch (RecordStoreNotOpenException ex)
		{
			ex.printStackTrace();
		}
		catch (RecordStoreFullException ex)
		{
			ex.printStackTrace();
		}
		catch (RecordStoreException ex)
		{
			// Both handlers above catch subclasses of RecordStoreException, so this general
			// handler has to come last to compile.
			ex.printStackTrace();
		}
	}
	
	private void closeStore()
	{
		if (store == null)
		{
			return;
		}
		
		try
		{
			store.closeRecordStore();
		}
		catch (RecordStoreException ex)
		{
			ex.printStackTrace();
		}
		// Cleared even when closing fails, so later calls reopen the store instead of reusing the
		// old handle.
		store = null;
	}
	
	/**
	 * The pools and levelScore are recomputed at once. In mode 0, set the level first so the
	 * limits match it.
	 */
	public final void setMode(final int mode)
	{
		gameMode = mode;
		resetLimits();
	}
	
	/**
	 * The pools are written through the static instance rather than this, so this method relies on
	 * getInstance having already set that field. levelScore is reset on this object.
	 */
	private void resetLimits()
	{
		if (gameMode == 0)
		{
			// Mode 0 example: level 10 gives treasureKinds 12 / 3 = 4 and artifactKinds 11 / 3 = 3. The
			// caps of 8 and 7 are reached from level 22 and level 20.
			int treasureKinds = (level + 2) / 3;
			
			if (treasureKinds > 8) {
				treasureKinds = 8;
			}
			
			instance.treasureKinds = treasureKinds;
			
			int artifactKinds = level <= 1 ?
					0 : (level + 1) / 3;
			
			if (artifactKinds > 7) {
				artifactKinds = 7;
			}
			instance.artifactKinds = artifactKinds;
			levelScore = 0;
		}
		else if (gameMode == 2)
		{
			// Mode 2 opens every treasure and artifact and starts levelScore at 89876.
			instance.treasureKinds = 8;
			instance.artifactKinds = 7;
			levelScore = 89876;
		}
		else
		{
			// Any other mode, including challenge mode 1, gets all eight treasures and no
			// artifacts.
			instance.treasureKinds = 8;
			instance.artifactKinds = 0;
			levelScore = 0;
		}
	}
	
	public final void setTimer(int timer)
	{
		this.timer = timer;
	}
	
	// 终极关卡结束后，剧情模式重新开始
	public final void resetBattle()
	{
		// level is not changed here, so the mode 0 limits are recomputed from whatever level is
		// current.
		allStagesCleared = false;
		setMode(0);
	}
	
	public final void restart()
	{
		// Clears the stage result and reapplies the current mode's limits. In modes 0 and 1 this
		// also sets levelScore back to 0.
		result = 0;
		resetLimits();
	}
	
	/**
	 * Levels 1, 4, ..., 22 map to 0–7, and levels 2, 5, ..., 20 map to 8–14; these are the ranges
	 * drawTreasure uses for its first two sheets. Example: level 7 gives 2 and level 8 gives 10.
	 * Level 0 gives -1 because Java's remainder keeps the sign, so (0 - 1) % 3 is -1, not 0.
	 */
	public final int getBonusIndex()
	{
		if (level < 23 && (level - 1) % 3 == 0) {
			return (level - 1) / 3;
		}
		
		if (level < 21 && (level - 2) % 3 == 0) {
			return (level - 2) / 3 + 8;
		}
		
		return -1;
	}
	
	public final void drawTreasure(final Graphics g,
			int x, 
			int y,
			int idx)
	{
		// The frame is centred on the screen at the given y. x is used only for the icon and text
		// below it.
		final Image treasureFrame = ImageUtil.getImage("/kuang.png");
		
		final int frameLeft = GameConfig.getInstance().getWidth()>>1;

		ImageUtil.drawImage(g,
				treasureFrame,
				frameLeft,
				y,
				Graphics.HCENTER | Graphics.TOP);
		
		x += 20;
		y += 50;
		
		// Text is laid out again only when a different row is requested. The panel width leaves an
		// x-sized margin on each side: x 40 after the shift on a 240-wide screen gives 160.
		if (idx != shownTreasure) {
			if (tipLabel == null) {
				tipLabel = new TextPanel();
			}
			shownTreasure = idx;
			
			tipLabel.layoutText(treasureTable[idx][1], ImageUtil.plainFont, 
					x, y, GameConfig.getInstance().getWidth() - x * 2, 100, 0);
			tipLabel.color = 0xb00303;
			tipLabel.setMode(TextPanel.PAGINATED);
		}
		int w = 0;
		int h = 0;
		// Rows 0–7 and 15–16 come from pty.png, a sheet of 17 columns by 2 rows indexed by idx.
		// Rows 8–14 come from faq0.png, stacked 7 high. Rows 17 and 18 come from qita.png, a 2x2
		// grid indexed by idx - 17. The row used in pty.png and qita.png is picked at random on
		// each call.
		if (idx < 8)
		{
		
			final Image beads = ImageUtil.getImage("/pty.png");
			
			w = beads.getWidth() / 17;
			h = beads.getHeight() / 2;
			
			ImageUtil.drawImageRegion(g, beads, w * idx,
					ImageUtil.randomInRange(0, 1) == 0 ? h : 0, 
					w, h, 0, 
					x, y, 
					Graphics.LEFT | Graphics.BOTTOM);
		} else if (idx < 15)
		{
		
			final Image spells = ImageUtil.getImage("/faq0.png");
			w = spells.getWidth();
			h = spells.getHeight() / 7;
			
			ImageUtil.drawImageRegion(g, spells, 0,
					h * (idx - 8), 
					w, h, 
					0, 
					x, y, 
					Graphics.LEFT | Graphics.BOTTOM);
		} else if (idx < 17)
		{
		
			final Image beads = ImageUtil.getImage("/pty.png");
			
			w = beads.getWidth() / 17;
			h = beads.getHeight() / 2;
			
			ImageUtil.drawImageRegion(g, beads, w * idx,
					ImageUtil.randomInRange(0, 1) == 0 ? h : 0, 
					w, h, 0, 
					x, y, 
					Graphics.LEFT | Graphics.BOTTOM);
		} else  
		{
		
			final Image items = ImageUtil.getImage("/qita.png");
			
			w = items.getWidth() / 2;
			h = items.getHeight() / 2;
			
			ImageUtil.drawImageRegion(g, items, w * (idx - 17),
					ImageUtil.randomInRange(0, 1) == 0 ? h : 0, 
					w, h, 0, 
					x, y, 
					Graphics.LEFT | Graphics.BOTTOM);
		} 
		
		g.setColor(0xff0000);
		g.setFont(ImageUtil.plainFont);
		// The name sits 5 pixels right of the icon, using the frame width of the sheet chosen
		// above.
		g.drawString(treasureTable[idx][0], x + w + 5, y, 
				Graphics.LEFT | Graphics.BOTTOM);

		tipLabel.paint(g);
	}	
	
	
	public final void setPaused(boolean paused)
	{
		this.paused = paused;
		// Pausing in challenge mode saves at once, so the score and timer survive if the game is
		// left while paused.
		if (paused && gameMode == 1) {
			saveState();
		}
	}
	
	public final void nextStep()
	{
		if (gameMode == 0)
		{
			// Example: at level 4 the bonus limit is (4 + 2) / 3 = 2. With bonusCount 1, the first
			// call only raises it to 2 and stays on level 4. The next call records the best score
			// and moves to level 5.
			if (hasBonusTurn()) {
				bonusCount ++;
			} 
			else 
			{
				if (levelBest[level] < levelScore) {
				levelBest[level] = levelScore;
				}						
				
				// level stops at 26, the last index of levelBest. Clearing that level sets
				// allStagesCleared and leaves level unchanged.
				if (level < 26) {
				level ++;
					if (maxReached < level) {
						maxReached = level;
					}
				} else {
					allStagesCleared = true;
				}
			}
			
		}
		else
		{
			// Every other mode counts one more challenge stage and refills the timer to its
			// starting value of 500.
			challengeLevel ++;
			timer = 500;
		}
		
		saveState();		
	}
	
	/**
	 * Inserts score into rankScores, which is kept highest first. It walks up from the bottom,
	 * shifting each smaller entry down one slot, until it finds an entry at least as large and
	 * places the score just below it. The old bottom entry drops off, and a tie goes below the
	 * existing score. Example: {900, 700, 500, 300, 100} with 600 becomes {900, 700, 600, 500,
	 * 300}.
	 */
	public final void submitScore()
	{
		if (gameMode == 1)
		{
			for (int i = rankScores.length - 1; i >= 0; i--)
			{
				if (i == 0)
				{
					// At the top slot, the score either goes just below the top entry or takes
					// slot 0 after the old top moves down to slot 1.
					if (rankScores[i] >= score)
					{
						rankScores[1] = score;
						break;
					}
					else
					{
						rankScores[i + 1] = rankScores[i];
						rankScores[0] = score;
					}
				}
				else
				{
					if (rankScores[i] >= score)
					{
						// The last slot has no slot below it, so a score that does not beat it
						// leaves the table unchanged.
						if (i != rankScores.length - 1) {
							rankScores[i + 1] = score;
						}
						break;
					}
					else
					{
						if (i != rankScores.length - 1) {
							rankScores[i + 1] = rankScores[i];
						}
					}
				}
			}
			// After ranking, the challenge run resets to stage 0, timer 500 and score 0. Other
			// modes only save.
			challengeLevel = 0;
			timer = 500;
			score = 0;
		}
		saveState();
	}
	
	public final boolean hasBonusTurn()
	{
		// True only on levels 1, 4, 7, ... while bonusCount is below (level + 2) / 3. Since
		// bonusCount is cumulative, this allows one bonus turn per such level when levels are
		// played in order.
		if (level % 3 == 1 && bonusCount < (level + 2) / 3) {
			return true;
		}
		return false;
	}
	
	public final static void drawHud(final Graphics g)
	{
		// Reads the counter from ActionTimer, not from this state, and clamps it to zero.
		int timerTime = ActionTimer.getInstance().counter;
		
		if (timerTime < 0) {
			timerTime = 0;				
		} 
		
		Image clock = ImageUtil.getImage("/zhong.png");
		// The clock sheet holds 13 frames stacked vertically, and every 80 counter units moves one
		// frame. Example: a counter of 400 shows frame 11 - 5 = 6, and an empty counter shows the
		// last frame, 12.
		int offset = 11 - timerTime / 80;
		if (timerTime <= 0)
		{
			offset = 12;
		} 
		
		ImageUtil.drawImageRegion(g, clock, 
				0, clock.getHeight() / 13 * offset, 
				clock.getWidth(), clock.getHeight() / 13, 
				0, 176, 26, 0);
		
		final Image nums = ImageUtil.getImage("/znum.png");
		
		int numTop = 12;
		int numLeft = 198;
		
		final int w = nums.getWidth() / 10;
		final int h = nums.getHeight();
		
		 
		
		// Digits are drawn least significant first, moving left from 198 + 2w, so the number is
		// right-aligned. Example: 305 puts 5 at 198 + 2w, 0 at 198 + w and 3 at 198.
		numLeft += w * 2;
		if (timerTime == 0)
		{
			// A zero counter would skip the loop entirely, so it is drawn here as a single 0
			// digit.
			ImageUtil.drawImageRegion(g, nums, 0, 0, w, h, 0, numLeft, numTop, 
					Graphics.LEFT | Graphics.TOP);
			return;
		}
		
		while (timerTime != 0)
		{
			int number = timerTime % 10;
			
			ImageUtil.drawImageRegion(g, nums, number * w, 0, w, h, 0, numLeft, numTop, 
					Graphics.LEFT | Graphics.TOP);
			
			timerTime /= 10;
			
			numLeft -= w;
			
		}		
		
	}
	
	public final void addMagic(final int delta)
	{
		magicPower += delta;
		if (magicPower < 0) {
			magicPower = 0;
		} else if(magicPower > 15) {
			magicPower = 15;
		}
	}
	
	public final void addPoints(final int points)
	{
		// Unlike addScore, this changes score and timer in every mode and clamps both at zero. In
		// challenge mode it also adds one magic point per call, whatever the amount.
		this.score += points;
		this.timer += points;
		if (this.timer < 0) {
			this.timer = 0;
		}
		if (score < 0) {
			score = 0;
		}
		if (gameMode == 1)
		{
			addMagic(1);
		}
	}
	
	public final int getTargetScore()
	{
		// Example: challengeLevel 2 gives 500 + 2000 + 2 * 1 * 500 = 3500.
		return 500 + 1000 * challengeLevel + challengeLevel * (challengeLevel - 1) * 500;
	}
	
	public final boolean isBlocked()
	{
		if (paused) {
			return true;
		}
		
		if (locked) {
			return true;
		}
		
		return false;
	}
	
	public final void computeHints()
	{
		// Mode 0 gives 4 minus level on levels 0 to 3 (so 4, 3, 2, 1). Mode 2 always gives 3, and
		// every other case gives 0. The value replaces hints rather than adding to it.
		if (gameMode == 0)
		{
			if (level < 4)
			{
				hints = 4 - level;
			} 
			else
			{
				hints = 0;
			}
		}
		else if (gameMode == 2)
		{
			hints = 3;
		}
		else
		{
			hints = 0;
		}
	}
}
