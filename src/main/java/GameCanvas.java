import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends BaseCanvas implements Runnable
{
	public static SmsStage gameState;
	String[] labels;
	Menu menu;
	Menu equipMenu;
	static final String[] rankReviveLabels = { "排名", "复活" };
	static final String[] itemTabNames = { "物品", "装备" };
	static final byte STATE_88 = 88;
	static final byte STATE_89 = 89;
	static final byte STATE_39 = 39;
	int menuIndex = 0;
	static byte[] textData2;
	boolean gameOver2 = false;
	public String[] itemNames2;
	public int subIndex;
	boolean messageShown = false;
	public int selectedSlot = 0;
	int[] anchorX = new int[] { 124, 105, 86, 126, 110 };
	int[] x = new int[] { 62, 82, 109, 98, 128 };
	public static byte spriteSize = 36;
	static byte[] spriteData;
	static byte[] stageDataB;
	static byte[] skillData;
	static byte stageStrideA = 18;
	static byte cellBytes = 2;
	static byte stageStrideB = 10;
	static byte stageStrideC = 6;
	static final String[] helpTexts = {
			"\n  欧戈大陆人魔之间持续三百年的战火终于熄灭了，魔王被人类的魔法封印在大黑山下，封印魔王的是一把七星神剑，剑上镶有七颗具有神力的宝石...\n\n            - 按键说明 -\n \n移动：\n    方向键 或 1，3，7，9\n\n游戏菜单：\n    右功能键 \n\n取消及系统菜单：\n    左功能键\n\n确定：\n    右功能键\n\n对话和攻击敌人：\n    数字键 5\n\n短信购买物品装备菜单:\n    #键",
			"\n制作人：王一帆\n\n策划：王一帆、陈思远\n\n程序：赵明轩、孙浩然\n\n美术：周文博、吴天宇\n\n脚本：孙浩然\n\n测试：郑子豪、冯晓东、林雨欣\n\n",
			"\n版本号：1.0.0\n\n示例互动娱乐\nEXAMPLESOFT版权所有\nwww.examplesoft.example\n\n" };
	static final String goldText = "金币";
	static final String savedText = "游戏已保存";
	static final String noSaveText = "没有存档";
	static final String noRecordText = "没有记录";
	static final String[] mainMenuLabels = { "新的历程", "旧的回忆", "游戏帮助", "制 作 群", "关于游戏",
			"退出游戏" };
	static final String[] categoryNames = { "人物", "物品", "技能", "卷轴", "系统" };
	static final String[] saveMenuLabels = { "保存游戏", "继续上次", "游戏设置", "返回主菜单" };
	static final String[] soundLabels = { "音效：", "振动：" };
	static final String[] battleCommands = { "攻击", "魔法", "防御", "物品", "逃跑" };
	static final String[] onOffLabels = { "开", "关" };
	static final String noItemsText = "没有任何物品";
	static final String noSkillsText = "没有任何技能";
	static final String outOfBombsText = "该死！炸弹放光了！";
	static final String equipUseText = "装备使用";
	static final String successText = "成功";
	static final String failText = "失败";
	static final String levelRequiredText = "等级要求：";
	static final String notEnoughManaText = "法力不足，无法使用此武术！";
	static final String expText = "经验：";
	static final String levelUpText = "升级至：";
	static final String goldGainedText = "得到金币：";
	static final String gainedText = "得到：";
	static final String colonText = "：";
	static final String masteredText = "掌握：";
	static final String loadingText = "正在加载...";
	static final String retreatFailedText = "撤退失败！";
	static final String battleLostText = "战斗失败";
	static byte gameMode;
	private Thread gameThread;
	public static int frameDelay;
	public static Background bgScreen;
	public static Background altScreen;
	static final String[] magicNames = { "恢复术", "噬魂术", "巨石阵", "千刃阵", "星辰破", "月切",
			"飞龙术", "地狱之火", "火焰阵", "奥术分弹", "雷霆之术", "奥丁神箭", "刀轫旋风" };
	static Image[] frameImages;
	static Image numberImage;
	static Image arrowImage;
	static Image adIcon;
	static Image mapImage;
	Image cursorImage;
	Image altBuffer;
	Image headerImage;
	Image maIcon;
	Image alIcon;
	Image[] iconList;
	Image backdropImage;
	Image buttonImage;
	Image endImage;
	Image overlayImage;
	int selectedOption;
	Image[] frames = new Image[4];
	Image[][] armImages = new Image[3][1];
	int frame2;
	static ResourceLoader resourceLoader;
	static ResourceLoader commonLoader;
	static byte cacheCursor;
	static byte cacheSize = 12;
	/**
	 * cacheKeys and cacheImages are parallel and are sized from cacheSize at class init. Changing
	 * cacheSize later does not resize them.
	 */
	static String[] cacheKeys = new String[cacheSize];
	static Image[][] cacheImages = new Image[cacheSize][1];
	static final byte UP = 3;
	static final byte DOWN = 1;
	static final byte LEFT = 2;
	static final byte RIGHT = 4;
	static final byte UP_LEFT = 5;
	static final byte UP_RIGHT = 6;
	static final byte DOWN_LEFT = 7;
	static final byte DOWN_RIGHT = 8;
	/**
	 * These are 0xRRGGBB values: 16711680 = 0xFF0000, 16777215 = 0xFFFFFF, 16776960 = 0xFFFF00,
	 * and 5638919 = 0x560B07.
	 */
	static int redColor = 16711680;
	static int whiteColor = 16777215;
	static int backgroundColor = 0;
	static int yellowColor = 16776960;
	static int panelColor = 5638919;
	static final byte STATE_100 = 100;
	static final byte STATE_101 = 101;
	static final byte STATE_102 = 102;
	static final byte STATE_9 = 9;
	static final byte STATE_10 = 10;
	static final byte STATE_NONE = -1;
	static final byte STATE_11 = 11;
	static final byte STATE_12 = 12;
	static final byte STATE_14 = 14;
	static final byte STATE_15 = 15;
	static final byte STATE_16 = 16;
	static final byte STATE_18 = 18;
	static final byte STATE_19 = 19;
	static final byte STATE_20 = 20;
	static final byte STATE_22 = 22;
	static final byte STATE_23 = 23;
	static final byte STATE_75 = 75;
	static final byte STATE_32 = 32;
	static final byte STATE_37 = 37;
	static final byte STATE_38 = 38;
	byte menuState;
	byte pendingSceneArg;
	byte alpha;
	boolean running = true;
	static final byte STATE_51 = 51;
	static final byte STATE_52 = 52;
	static final byte STATE_53 = 53;
	static final byte STATE_54 = 54;
	static final byte STATE_55 = 55;
	static final byte STATE_57 = 57;
	static final byte STATE_58 = 58;
	static final byte STATE_59 = 59;
	static final byte STATE_60 = 60;
	static int currentScene;
	boolean attacking;
	boolean introPlaying;
	static boolean battleFlag;
	boolean enemyAttacking;
	static boolean isEnemyAttack;
	boolean isPlayerAttack;
	boolean restoring;
	int baseAttack;
	int damageTaken;
	int enemyDamage;
	int defense;
	int damage2;
	int damage;
	int animationType;
	Image[] tileImages;
	static Actor player;
	static Vector entities = new Vector();
	static Vector activeEntities = new Vector();
	static Actor[] playerUnits;
	static Actor[] enemyUnits;
	byte bytesPerCell = 2;
	public static int scrollX2;
	public static int scrollY2;
	String currentName;
	String[] itemNames3;
	int[] slotCounts;
	byte[] mapData;
	int mapWidth2;
	int mapHeight2;
	int cellWidth;
	int cellHeight;
	int viewColumns;
	int viewRows;
	static boolean hasPrimary;
	static boolean downHeld;
	static boolean isHard;
	static boolean isEasy;
	static boolean busy3;
	static boolean hasEnded;
	static boolean inBattle;
	int animFrame2;
	boolean busy;
	int armTimer;
	int cursorIndex;
	boolean blockedFlag;
	static Image[] effectImages = new Image[3];
	static Image backImage;
	int readPos;
	int animTick;
	String currentLabel = null;
	String pendingLabel = null;
	boolean redraw;
	int lastCell;
	String currentTitle;
	String playerTag;
	String textBuffer = new String(" ");
	int entityCounter;
	boolean canLoad;
	int savedOffsetX;
	int savedOffsetY;
	int heroStatA;
	int heroStatB;
	int heroStatC;
	int heroStatD;
	byte heroStatE;
	public static Random random = new Random();
	static byte globalStep;
	static final byte NONE = 0;
	int cameraY;
	int cameraX;
	public static String[] itemNames4;
	public static String[] equipDescs;
	public static String[] spriteNames;
	public static String[] spriteDescs;
	public static String[] skillTitles;
	public static String[] skillMessages;
	public static String[] shopItemNames;
	public static String[] shopItemDescs;
	boolean isRunning;
	boolean isBusy;
	int coinCount;
	boolean menuBlocked;
	Image[] bombFrames;
	static byte effectCount = 5;
	/**
	 * The four effect arrays are sized once from effectCount and share one index.
	 */
	static boolean[] effectActive = new boolean[effectCount];
	static int[] effectX = new int[effectCount];
	static int[] effectY = new int[effectCount];
	static byte[] effectFrame = new byte[effectCount];
	public static final byte MEMBER_COUNT = 3;
	int gold;
	public int currentSlot = 0;
	static int entryCount = 31;
	static byte[][] equipSlots = new byte[3][5];
	int[][] gridData = new int[16][3];
	static byte[] cellStates;
	static int[] itemCounts;
	byte levelField = 1;
	byte typeField = 2;
	int[] exp = new int[3];
	int[] currentValue = new int[3];
	int[] gemCounts = new int[3];
	static int[] currentCounts = new int[3];
	static int[] maxHp = new int[3];
	static int[] currentCharge = new int[3];
	static int[] defenseBonus = new int[3];
	static int[] chargeRate = new int[3];
	static int[] actionThreshold = new int[3];
	int[] baseDamages = new int[3];
	int[] attackPowers = new int[3];
	Menu statBox;
	Menu infoMenu;
	Menu bagMenu;
	Menu loadMenu;
	Menu dialogPanel;
	Menu confirmMenu;
	Menu dialogScreen;
	Menu actionMenu;
	Menu battleMenu;
	Menu bagDetailMenu;
	Menu endMenu;
	Menu helpBox;
	Menu activeScreen;
	Menu deathMenu;
	static String[] scriptLines;
	String messageTitle;
	int animFrame;
	int limitTicks;
	int dialogIndex;
	final int stepSize = 2;
	int messageIndex = 0;
	boolean conditionMet;
	int levelIndex;
	int stepCounter;
	int maxTicks;
	int currentEntityId;
	static String[] dialogLines;
	int scrollDeltaX;
	int scrollDeltaY;
	int scrollStep;
	String fightName;
	public static final byte TYPE_3 = 3;
	public static final byte TYPE_4 = 4;
	public static final byte TYPE_5 = 5;
	private static int commandIndex;
	private static Vector commandQueue;
	/**
	 * commandNames and commandValues are parallel, and both hold exactly commandCount (60)
	 * entries. Add or remove names only together with a value.
	 */
	public static int commandCount = 60;
	public static int commandCursor = 0;
	public static String[] commandNames = { "s", "gs", "del", "say", "say1", "mmsay",
			"say4", "msay", "ark1", "ark2", "ark3", "ark4", "ark5", "ark6",
			"ark7", "ark8", "ark9", "ark10", "cp1", "cp2", "cp3", "cp4",
			"cp5", "cp6", "cp7", "good", "win", "win1", "win2", "win3",
			"win4", "win5", "win6", "win7", "s1", "red", "green", "blue",
			"germ1", "germ2", "ss", "bao", "step1", "step2", "ctr", "sound",
			"smax", "emg1", "sok", "sp", "sp1", "sp2", "sp3", "sp4", "ping",
			"blow", "send", "give", "R1", "R2" };
	public static int[] commandValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static int gameState2;
	public static String currentCommand;
	public int[] activeQueue;
	public int[] enemyRoute;
	public int[] enemyQueue;
	public int[] enemyPrev;
	public int queueLength = -1;
	public int readyEnemyCount = -1;
	public int[] choices;
	public int activeMemberIdx = -1;
	public int targetIndex = -1;
	public static int[] statTable;
	public int[] actionPoints;
	public byte turn = 0;
	/**
	 * There is one offset pair per party member (MEMBER_COUNT = 3). Member 0 sits at (+24, -12)
	 * and member 2 at (-24, +12).
	 */
	public final int[] unitX = new int[] { 24, 0, -24 };
	public final int[] unitY = new int[] { -12, 0, 12 };
	public int centerX;
	public int centerY;
	public int offsetX;
	public int offsetY;
	public int posX;
	public int posY;
	public int mapWidth;
	public int mapHeight;
	public int defaultDirection;
	public int waitFrames = 2;
	public static int globalX;
	public static int globalY;
	public Vector effects = new Vector();
	int[] trailX = new int[12];
	int[] trailY = new int[12];
	public boolean gameOver = false;
	public int messageHeight = 0;
	public boolean altUi = true;
	public String[] menuItemsA;
	public String[] menuItemsB;
	static final int SKILL_SLOTS = 5;
	/**
	 * Each of the three members has SKILL_SLOTS (5) skill slots, matching equipSlots' 3x5 shape.
	 */
	public byte[][] skillSlots = new byte[3][SKILL_SLOTS];
	public byte[] choiceCounts = new byte[3];
	public boolean autoMode2 = false;
	public String bgmName = "";
	public byte loadStep;
	public boolean loadDone = false;
	public String[] itemNames;
	public int[] itemOffsets;
	public int itemCount;
	public static Image popupImage;
	public static final int MAX_QUEUE = 7;
	public int moveStep;
	public int targetX;
	public int targetY;
	public int[] arcX;
	public int[] arcY;
	public int[] arcWidth;
	public int[] arcHeight;
	public int[] arcColors;
	public int[][] colorSettings;
	public int paletteSize = -1;
	public boolean fightEnded;
	public int goalsDone;
	public int[] thresholds = new int[] { 1, 125, 255 };
	public boolean goalReached;
	int originX = 48;
	int originY = 64;
	public int offsetIndex;
	public int delayTicks;
	public boolean countdownActive;
	public String subtitle = null;
	public static final int SLOT_COUNT = 7;
	/**
	 * slotXs and slotYs pair by index, and both hold 26 entries.
	 */
	public int[] slotXs = new int[] { 21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14,
			14, 13, 12, 12, 11, 11, 12 };
	public int[] slotYs = new int[] { 21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16,
			15, 15, 15, 16, 16, 17, 18 };
	/**
	 * slotTargets, pathX, pathY and queueOrder each hold SLOT_COUNT (7) entries.
	 */
	public int[] slotTargets = new int[] { 19, 11, 6, 3, 22, 25, 15 };
	public int[] pathX = new int[] { 21, 19, 17, 15, 14, 12, 12 };
	public int[] pathY = new int[] { 19, 19, 18, 17, 15, 16, 18 };
	public int[] queueOrder = new int[] { 0, 1, 2, 3, 4, 5, 6 };
	public int[] spriteX = new int[] { 14, 18, 20, 22, 24 };
	public int[] spriteY = new int[] { 10, 12, 13, 14, 15 };
	public int[] queueCounts;
	public boolean[] slotActive;
	public int pageIndex = -1;
	public int queueSize = 7;
	public int activeCount = 0;
	public Image[] cachedSprites;
	public boolean slotsInitialized;
	public boolean spritesReady;
	public int frame;
	public String[] labelNames;
	public int[] labelOffsets;
	public Image bufferImage;
	public int entityHeight = 0;
	public int textCol = 0;
	public int textRow;
	public int textWidth;
	public int textHeight;
	public int textLines;
	boolean scrolling;
	public boolean scrollDone;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public Image portraitImage;
	public int portraitX;
	public int portraitY;
	public int shakeX;
	public int shakeY;
	public int shakeTicks;
	public int fadeLevel;
	public int fadeStep;
	public int flashTicks;
	public int flashColor;
	public int effectTick;
	public Image[] effectFrames;
	public int effectIndex;
	// [0] sound on/off, [1] vibration on/off; stored in record store "ST"
	public static byte[] settings = new byte[2];
	public boolean showHud = true;
	public int hudX;
	public int hudY;
	public int hudWidth;
	public int hudHeight;
	public Image hudImage;
	public Image[] hudIcons;
	public Image[] hudDigits;
	public int promptX;
	public int promptY;
	public boolean failed = true;
	public boolean promptVisible;
	public String[] promptLines;
	public String[] answerLines;
	public boolean inputLocked;
	public boolean canSwap;
	public String dialogText;
	public boolean hasMarker;
	public boolean isLocked;
	public int enemyCount = 0;
	public boolean autoMode;
	public boolean[] flags;
	public int hoverIndex = -1;
	public boolean battleLocked;
	public boolean lastPaused;
	public boolean hasSavedPosition;
	public boolean exitRequested;
	public byte bombCount;
	public byte pausedMode;
	public static Sprite gameSprite;
	public static boolean spriteLoaded;

	public GameCanvas()
	{
		((Canvas) this).setFullScreenMode(true);
		// The layout assumes a fixed 176x224 screen with the view origin at (24, 48), whatever the
		// real display reports.
		BaseCanvas.screenWidth = 176;
		BaseCanvas.screenHeight = 224;
		BaseCanvas.viewX = 24;
		BaseCanvas.viewY = 48;
		try
		{
			// If this image fails to load, backdropImage stays null and startup continues.
			backdropImage = Image.createImage("/mo.i");
		}
		catch (Exception e)
		{
		}
		// gameState is static, so a second canvas reuses the existing instance instead of
		// replacing it.
		if (gameState == null)
			gameState = new SmsStage();
		gameMode = 100;
		frameDelay = 100;
		// The thread starts only after gameMode and frameDelay are set, so run() never sees them
		// unset.
		gameThread = new Thread(this);
		gameThread.start();
	}

	protected void hideNotify()
	{
		// Clearing running before the menu and music changes lets the game loop see the pause
		// first.
		running = false;
		if (gameMode == 11)
		{
			// This remembers mode 11 in both pausedMode and menuState. showNotify uses pausedMode
			// == 11 to restart bgScreen.
			pausedMode = menuState = gameMode;
			openLoadMenu();
			bgScreen.stop();
		}
		else
		{
			// When pendingSceneArg is 0 or more, the mode is left untouched and only running is
			// cleared.
			if (pendingSceneArg < 0)
			{
				// alpha keeps the interrupted mode. pausedMode 19 tells showNotify to resume
				// altScreen, and gameMode 38 shows the single-entry "continue" menu.
				alpha = gameMode;
				pausedMode = 19;
				String[] ss = { "继续游戏" };
				confirmMenu = new Menu(null, ss, 20, 100, 1, 1, 70);
				confirmMenu.activate();
				busy = false;
				gameMode = 38;
				altScreen.stop();
			}
		}
	}

	protected void showNotify()
	{
		// Music and repaint resume only for modes 11 to 99. The boot modes 100 and 101 just set
		// running again.
		if (gameMode > 10 && gameMode < 100)
		{
			if (pausedMode == 11)
			{
				bgScreen.play();
			}
			else
			{
				if (pausedMode == 19)
					altScreen.play();
			}
			((Canvas) this).repaint();
		}
		running = true;
	}

	public void setVibrate(boolean vibrate)
	{
		if (vibrate)
			settings[1] = 1;
		else
			settings[1] = 0;
		// Both setters persist the whole two-byte settings array, not just the changed flag.
		saveSettings();
	}

	public void setSound(boolean sound)
	{
		if (sound)
		{
			settings[0] = 1;
			// bgScreen is created in loadGameImages, so this must not be called before that.
			bgScreen.play();
		}
		else
		{
			settings[0] = 0;
			bgScreen.stop();
		}
		saveSettings();
	}

	private void saveSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("ST", true);
			// This writes over record 1 only. setRecord never adds a record, so the settings
			// persist only once record 1 exists. Any failure is ignored and the in-memory values
			// stay in effect.
			store.setRecord(1, settings, 0, settings.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	public void vibrate()
	{
		// A zero in settings[1] means vibration is off. Errors from the device call are swallowed.
		if (settings[1] == 0)
			return;
		try
		{
			AppMidlet.display.vibrate(1000);
		}
		catch (Exception e)
		{
		}
	}

	public void loadTexts()
	{
		// resourceLoader must already be set by loadGameImages before this runs. entryCount is
		// overwritten twice here and ends up holding the count from the second table.
		stageDataB = resourceLoader.readBytes("/g.arm");
		// The count is a big-endian 16-bit value in the first two bytes. The low byte is masked
		// with 0xff so values above 127 are not sign-extended: bytes {0x01, 0x2C} give 256 + 44 =
		// 300.
		entryCount = stageDataB[0] << 8 | stageDataB[1] & 0xff;
		itemNames4 = new String[entryCount];
		equipDescs = new String[entryCount];
		loadStringPairs("/g.ars", entryCount, itemNames4, equipDescs);
		textData2 = resourceLoader.readBytes("/g1.arm");
		entryCount = textData2[0] << 8 | textData2[1] & 0xff;
		shopItemNames = new String[entryCount];
		shopItemDescs = new String[entryCount];
		loadStringPairs("/g1.ars", entryCount, shopItemNames, shopItemDescs);
		for (int i = 0; i < shopItemNames.length; i++)
			shopItemNames[i] = new StringBuffer().append(shopItemNames[i]).append("1元").toString();
	}

	public void loadSprites()
	{
		// This resets entryCount to 31 whatever loadTexts left in it. itemCounts and cellStates
		// are sized from that fixed value, not from the sprite table.
		entryCount = 31;
		itemCounts = new int[entryCount];
		cellStates = new byte[entryCount];
		spriteData = resourceLoader.readBytes("/g.spr");
		int count = spriteData[0] << 8 | spriteData[1] & 0xff;
		spriteNames = new String[count];
		spriteDescs = new String[count];
		loadStringPairs("/g.sps", count, spriteNames, spriteDescs);
	}

	public void loadSkills()
	{
		// This reads the header of spriteData, so loadSprites must run before loadSkills or
		// spriteData is still null.
		int spriteCount = spriteData[0] << 8 | spriteData[1] & 0xff;
		skillData = resourceLoader.readBytes("/g.ski");
		int skillCount = skillData[0] << 8 | skillData[1] & 0xff;
		skillTitles = new String[skillCount];
		skillMessages = new String[skillCount];
		loadStringPairs("/g.sks", skillCount, skillTitles, skillMessages);
	}

	public void loadGameImages()
	{
		// The backdrop is dropped and gc requested before the two packs are opened, to free heap
		// for them.
		backdropImage = null;
		System.gc();
		commonLoader = new ResourceLoader("/co.pak");
		resourceLoader = new ResourceLoader("/ma.pak");
		maIcon = resourceLoader.loadImage("/ma.i");
		buttonImage = resourceLoader.loadImage("/me.i");
		adIcon = resourceLoader.loadImage("/ad.i");
		// bgScreen is static and is created only once, even if this method runs again.
		if (bgScreen == null)
			bgScreen = new Background("/bg.o");
		alIcon = commonLoader.loadImage("/al.i");
		// The image is cut into 8x8 cells.
		frameImages = BaseCanvas.sliceImage(commonLoader.loadImage("/r.i"), 8, 8, -1);
		activeScreen = new Menu(null, mainMenuLabels, 0, 0, 5, 1, 76);
		activeScreen.itemSpacing = 10;
		canLoad = hasSaveRecord();
		// Index 1 is "旧的回忆" in mainMenuLabels. It is disabled when no save record exists.
		if (!canLoad)
			activeScreen.disabledIndex = 1;
		selectedOption = 0;
		gameMode = 101;
	}
}
