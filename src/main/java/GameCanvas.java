/*
 * Runs a tile-map role-playing game on a MIDP canvas. The constructor starts one thread, and it
 * loops once per frameDelay milliseconds: it advances whatever mode gameMode holds and asks for a
 * repaint, while keyPressed and onMenuAction switch modes in response to input. A line-based
 * script drives maps, dialogs, actors, battles and puzzles. loadScript splits it into
 * commandQueue, runNextLine executes one line per frame, and scriptState decides whether the next
 * line may run. Map mode moves actors with collision checks against the cell bytes in mapData and
 * draws a scrolling tile buffer. Battle mode fills action gauges in update() and plays each attack
 * as a chain of scenes through changeScene and handleState. Party stats, inventory and script
 * variables live in arrays shared by all these paths, and saveGame and loadGame write and read
 * them in one fixed order in record store S1.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Takes its screen size fields, fonts and image helpers (splitImage, drawImageAt,
 * drawImageTransformed, drawDigits) from BaseCanvas, and implements Runnable for the game loop
 * that the constructor starts.
 */
public class GameCanvas extends BaseCanvas implements Runnable
{
	/**
	 * Shared across canvases and created in the constructor only while null. loadMap sets its
	 * level from the map file name. The notice, shop and rank/revive paths call sendSms, saveLevel
	 * and checkStage on it, and read its keyCode and stage code strings.
	 */
	public static SmsStage gameState;
	/**
	 * Text of the notice box. showNotice wraps it to screenWidth - 86 pixels, and paint draws it
	 * in mode 89, each line centred in the small font at 15-pixel spacing.
	 */
	String[] noticeLines;
	/**
	 * Two-entry rank/revive menu, built when a notice of type 1 is dismissed. onMenuAction tells
	 * it apart by reference (src == menu): entry 0 is rank and entry 1 is revive.
	 */
	Menu menu;
	/**
	 * Shop grid built when a notice of type 4 is dismissed. Its selected index is both the
	 * purchase case in onMenuAction and the item index passed to gainItem, so icon order must
	 * match item order.
	 */
	Menu equipMenu;
	static final String[] rankReviveLabels = { "排名", "复活" };
	static final String[] itemTabNames = { "物品", "装备" };
	/**
	 * These three modes lie in the -1 to 99 range that run() treats as in-game. The script,
	 * effects and repaint therefore keep stepping while the rank menu, the notice or the shop is
	 * shown.
	 */
	static final byte MODE_RANK_REVIVE = 88;
	static final byte MODE_NOTICE = 89;
	static final byte MODE_SHOP = 39;
	/**
	 * Notice type passed to showNotice. keyPressed in mode 89 reads it to pick what follows: 1
	 * opens the rank/revive menu, 4 opens the shop and 5 waits for a purchase confirm. Any other
	 * value leaves the notice up.
	 */
	int menuIndex = 0;
	/**
	 * Raw /g1.arm table. Only its first two bytes, a big-endian count, are read, and they size
	 * shopItemNames and shopItemDescs.
	 */
	static byte[] shopItemData;
	boolean battleLost = false;
	public String[] memberNames;
	/**
	 * Paint counter for the equipment tooltip. run() raises it on each frame while messageShown is
	 * set, paint in mode 20 drops statBox when it reaches 25, and each slot key in keyPressed sets
	 * it back to 0.
	 */
	public int subIndex;
	boolean messageShown = false;
	/**
	 * Equipment slot, 0 to 4, picked on the status screen; it indexes equipSlots[role] and
	 * equipSlotY.
	 */
	public int selectedSlot = 0;
	/**
	 * Pixel positions of the five equipment slot icons, in slot order, handed to
	 * equipSlotMenu.setPositions. equipSlotY also sets the horizontal position of the tooltip box.
	 */
	int[] equipSlotX = new int[] { 124, 105, 86, 126, 110 };
	int[] equipSlotY = new int[] { 62, 82, 109, 98, 128 };
	public static byte spriteRecordSize = 36;
	/**
	 * The /g.spr table: a two-byte count, then one row per role or model of spriteStride two-byte
	 * cells, read by readUnitStat.
	 */
	static byte[] spriteData;
	/**
	 * The /g.arm item table: a two-byte count, then rows of itemStride cells of cellBytes bytes
	 * each, read by readItemStat.
	 */
	static byte[] itemData;
	/**
	 * The /g.ski skill table in the same layout, read by readSkillStat. Column 2 is the MP cost
	 * and column 3 the damage or heal amount.
	 */
	static byte[] skillData;
	/**
	 * Row widths of the three stat tables, counted in cells. Each cell is cellBytes (2) bytes
	 * holding a big-endian signed 16-bit value.
	 */
	static byte spriteStride = 18;
	static byte cellBytes = 2;
	static byte itemStride = 10;
	static byte skillStride = 6;
	/**
	 * Pages opened from the title menu. Title options 2, 3 and 4 show pages 0, 1 and 2, each
	 * wrapped to screenWidth - 30 and shown in a scrolling box.
	 */
	static final String[] helpTexts = {
			"\n  欧戈大陆人魔之间持续三百年的战火终于熄灭了，魔王被人类的魔法封印在大黑山下，封印魔王的是一把七星神剑，剑上镶有七颗具有神力的宝石...\n\n            - 按键说明 -\n \n移动：\n    方向键 或 1，3，7，9\n\n游戏菜单：\n    右功能键 \n\n取消及系统菜单：\n    左功能键\n\n确定：\n    右功能键\n\n对话和攻击敌人：\n    数字键 5\n\n短信购买物品装备菜单:\n    #键",
			"\n制作人：王一帆\n\n策划：王一帆、陈思远\n\n程序：赵明轩、孙浩然\n\n美术：周文博、吴天宇\n\n脚本：孙浩然\n\n测试：郑子豪、冯晓东、林雨欣\n\n",
			"\n版本号：1.0.0\n\n示例互动娱乐\nEXAMPLESOFT版权所有\nwww.examplesoft.example\n\n" };
	static final String goldText = "金币";
	static final String savedText = "游戏已保存";
	static final String noSaveText = "没有存档";
	static final String noRecordText = "没有记录";
	/**
	 * Title menu labels in menu order. keyPressed in mode 101 acts on indexes 0 to 5, and
	 * loadGameImages disables index 1 while store S1 holds no record.
	 */
	static final String[] mainMenuLabels = { "新的历程", "旧的回忆", "游戏帮助", "制 作 群", "关于游戏",
			"退出游戏" };
	/**
	 * Hints for the five icons of the in-map game menu. onMenuAction handles categoryMenu indexes
	 * 0 to 4 in this order: status, items, skills, scroll text, system.
	 */
	static final String[] categoryNames = { "人物", "物品", "技能", "卷轴", "系统" };
	/**
	 * System menu labels. openSystemMenu copies them and, with no save, replaces label 1 with
	 * noRecordText and disables it.
	 */
	static final String[] saveMenuLabels = { "保存游戏", "继续上次", "游戏设置", "返回主菜单" };
	/**
	 * Settings labels. refreshOptionLabels rewrites both entries to the bare label and writes
	 * label plus on/off text into settingsMenu.items.
	 */
	static final String[] soundLabels = { "音效：", "振动：" };
	/**
	 * Hints for the five battle action icons. onMenuAction handles actionMenu indexes 0 to 4 in
	 * this order: attack, magic, defend, item, retreat.
	 */
	static final String[] battleCommands = { "攻击", "魔法", "防御", "物品", "逃跑" };
	/**
	 * Index 0 is shown when a setting byte is non-zero and index 1 when it is zero.
	 */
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
	/**
	 * Current mode; run(), paint and keyPressed all switch on it. Values from -1 to 99 are in-game
	 * modes that step the script, effects and battle. Values 100 to 102 are boot, title and help,
	 * which run only their own steps.
	 */
	static byte gameMode;
	private Thread gameThread;
	/**
	 * Milliseconds per frame. run() spins until this much time has passed since the frame began.
	 * It is also the amount added to dialogElapsed on each step, and the base of the age limit for
	 * map actors of kinds 5 and 6.
	 */
	public static int frameDelay;
	/**
	 * Static, so the tune survives a return to the title. leaveMap(0) and script command T close
	 * it and set it to null, and loadGameImages recreates it only while it is null.
	 */
	public static Background mapMusic;
	/**
	 * Created once by the first loadGame and kept afterwards. playBattleMusic and playMapMusic
	 * swap between it and mapMusic.
	 */
	public static Background battleMusic;
	static final String[] magicNames = { "恢复术", "噬魂术", "巨石阵", "千刃阵", "星辰破", "月切",
			"飞龙术", "地狱之火", "火焰阵", "奥术分弹", "雷霆之术", "奥丁神箭", "刀轫旋风" };
	/**
	 * 8x8 tiles cut from /r.i for panel borders. drawPanel uses 0, 2, 6 and 8 as corners, 1 and 7
	 * as the top and bottom edges, and 3 and 5 as the sides.
	 */
	static Image[] frameImages;
	/**
	 * Digit strip for drawDigits on the status screen. Item screens and the status screen null it
	 * again when they close.
	 */
	static Image numberImage;
	static Image arrowImage;
	/**
	 * Small icon drawn at the bottom of the message box and of untimed dialogs. animFrame or
	 * animTick offsets it by a few pixels so it bobs.
	 */
	static Image adIcon;
	/**
	 * Off-screen tile buffer one cell larger than the screen in each direction. drawMap keeps it
	 * in step with the scroll one cell at a time, and drawRumbledImage blits it at the scroll
	 * offset within a cell.
	 */
	static Image mapImage;
	/**
	 * Corner image of the spotlight (script command P). paint flips it into all four corners of
	 * the lit square.
	 */
	Image cursorImage;
	Image altBuffer;
	/**
	 * /la.i header drawn on both ends of the category menu bar, the right copy mirrored; screens
	 * null it when they close.
	 */
	Image headerImage;
	Image maIcon;
	Image alIcon;
	Image[] iconList;
	Image backdropImage;
	Image buttonImage;
	Image helpTitleImage;
	/**
	 * One row of cells, as wide as mapImage. drawMap copies the buffer through it row by row when
	 * the visible column or row decreases and the contents must move right or down.
	 */
	Image stripBuffer;
	int selectedOption;
	/**
	 * Status screen images: [0] /role.i, [1] /mo.i, [2] /st.i and [3] /p.i. All are nulled when
	 * the screen closes.
	 */
	Image[] statusImages = new Image[4];
	/**
	 * Three image sets reused by several screens. [0] holds role portrait frames or the
	 * loading-screen animation, [1] holds one portrait per member or the item icons, and [2] holds
	 * the equipment icons. Each screen nulls what it loaded when it closes.
	 */
	Image[][] armImages = new Image[3][1];
	/**
	 * Counts in-game frames only. Parity and modulo tests on it pace walking, particles, flames,
	 * blinking and the track puzzle.
	 */
	int frameCount;
	/**
	 * resourceLoader reads the pack of the current map, and loadLevel replaces it. commonLoader
	 * reads /co.pak, is shared by all maps, and is the fallback when a name is missing from the
	 * map pack.
	 */
	static ResourceLoader resourceLoader;
	static ResourceLoader commonLoader;
	/**
	 * Image cache of cacheSize slots keyed by resource id; cacheCursor is the next unused slot.
	 * loadCachedImages fills slots in order, evictCachedImage drops only the frames, and
	 * clearImageCache empties everything.
	 */
	static byte cacheCursor;
	static byte cacheSize = 12;
	static String[] cacheKeys = new String[cacheSize];
	static Image[][] cacheImages = new Image[cacheSize][1];
	/**
	 * Despite these names, canMove and moveByDirection treat direction 1 as decreasing y, 2 as
	 * increasing x, 3 as increasing y and 4 as decreasing x. Codes 5 to 8 are the diagonals that
	 * parseDirection and walkHeldDiagonal produce.
	 */
	static final byte UP = 3;
	static final byte DOWN = 1;
	static final byte LEFT = 2;
	static final byte RIGHT = 4;
	static final byte UP_LEFT = 5;
	static final byte UP_RIGHT = 6;
	static final byte DOWN_LEFT = 7;
	static final byte DOWN_RIGHT = 8;
	static int redColor = 16711680;
	static int whiteColor = 16777215;
	static int backgroundColor = 0;
	static int yellowColor = 16776960;
	static int panelColor = 5638919;
	/**
	 * Modes 100 to 102 run outside the in-game branch of run(), so no script line, effect update
	 * or battle step happens while they show.
	 */
	static final byte MODE_BOOT = 100;
	static final byte MODE_TITLE = 101;
	static final byte MODE_HELP = 102;
	static final byte MODE_LOADING = 9;
	static final byte MODE_INTRO = 10;
	/**
	 * -1 serves both as a mode and as the no-scene value of currentScene. As a mode, paint fills
	 * the screen with the loading text.
	 */
	static final byte STATE_NONE = -1;
	static final byte MODE_MAP = 11;
	static final byte MODE_MESSAGE = 12;
	static final byte MODE_DIALOG = 14;
	static final byte MODE_CAMERA_PAN = 15;
	static final byte MODE_GAME_MENU = 16;
	static final byte MODE_SYSTEM_MENU = 18;
	static final byte MODE_BATTLE = 19;
	static final byte MODE_STATUS = 20;
	static final byte MODE_MEMBER_PICKER = 22;
	static final byte MODE_ITEMS = 23;
	static final byte MODE_SETTINGS = 75;
	static final byte MODE_BATTLE_SKILLS = 32;
	static final byte MODE_SKILLS = 37;
	static final byte MODE_PAUSED = 38;
	/**
	 * Mode to go back to after a dialog, message, item screen or system menu. Several callers
	 * store gameMode here before switching, and the closing key restores it.
	 */
	byte menuState;
	/**
	 * loadBattle sets it to -1 and endBattle to 0. hideNotify shows the pause prompt only while it
	 * is negative, that is, during a battle.
	 */
	byte pendingSceneArg;
	byte pausedBattleMode;
	/**
	 * hideNotify clears it and showNotify sets it. While it is false, run() skips all work but
	 * keeps its frame timing.
	 */
	boolean running = true;
	/**
	 * Battle scene ids kept in currentScene. update() counts sceneFrame for the active scene, and
	 * handleState ends it and usually starts the next one.
	 */
	static final byte SCENE_RELEASE_KEYS = 51;
	static final byte SCENE_HERO_DASH = 52;
	static final byte SCENE_HERO_STRIKE = 53;
	static final byte SCENE_ENEMY_DASH = 54;
	static final byte SCENE_ENEMY_STRIKE = 55;
	static final byte SCENE_BATTLE_END = 57;
	static final byte SCENE_HERO_SKILL = 58;
	static final byte SCENE_ENEMY_SKILL = 59;
	static final byte SCENE_REWARDS = 60;
	static int currentScene;
	/**
	 * True from changeScene(52) to handleState(52): paintBattle then draws the acting hero moving
	 * toward its target.
	 */
	boolean attacking;
	/**
	 * True from changeScene(53) to handleState(53): the hero's blow, with the screen jitter and
	 * the damage number.
	 */
	boolean heroStriking;
	/**
	 * True from changeScene(54) to handleState(54), while the ready enemy dashes at its target.
	 */
	static boolean enemyDashing;
	/**
	 * True during an enemy skill cast (scene 59), until handleState(59) moves on to the strike.
	 */
	boolean enemyCasting;
	/**
	 * True during the enemy's blow (scene 55), which jitters the units and shows damageToHero.
	 */
	static boolean isEnemyAttack;
	/**
	 * True during a hero skill cast (scene 58). computeDamage then uses the skill's fixed damage
	 * instead of rolling attack against defense.
	 */
	boolean heroCasting;
	/**
	 * Set when a hero cast ends and cleared when the following strike settles.
	 */
	boolean restoring;
	/**
	 * Rolled values of computeDamage(0); damage is baseAttack minus defense, or a small random
	 * amount when that is not positive.
	 */
	int baseAttack;
	/**
	 * Hero defense rolled by computeDamage(1) against an enemy hit, before the defend bonus.
	 */
	int heroDefenseRoll;
	int enemyDamage;
	int defense;
	/**
	 * Damage the enemy's blow or skill will take from the hero at targetIndex when scene 55
	 * settles.
	 */
	int damageToHero;
	int damage;
	/**
	 * Skill id being cast by a hero or an enemy. It selects the effect images, the damage column
	 * and the effect timing in update().
	 */
	int activeSkill;
	/**
	 * Tiles cut from the tileset. A cell byte b draws tileImages[b - 1], so tile numbers in the
	 * map start at 1.
	 */
	Image[] tileImages;
	/**
	 * The controlled hero. loadMap puts it first in both entity lists, and canMove treats id 0 as
	 * the player.
	 */
	static Actor player;
	/**
	 * Every actor on the map, the player first. paint draws them sorted by bottom edge, and
	 * canMove tests collisions against them.
	 */
	static Vector entities = new Vector();
	/**
	 * Party members with the player first. Followers copy trail positions from positionHistory,
	 * and loadBattle builds the hero roster from this list.
	 */
	static Vector activeEntities = new Vector();
	/**
	 * Battle rosters built by loadBattle and set to null by endBattle. Heroes are ordered by
	 * roleIndex, and enemies get ids -1, -2 and so on.
	 */
	static Actor[] playerUnits;
	static Actor[] enemyUnits;
	/**
	 * Each map cell takes two bytes: layer 0 is the background tile and layer 1 the foreground
	 * tile.
	 */
	byte bytesPerCell = 2;
	/**
	 * Map offset in pixels; it is 0 or negative, and the map is drawn at this position. tryScroll
	 * keeps it between the map edge and 0.
	 */
	public static int scrollX;
	public static int scrollY;
	String currentName;
	/**
	 * Parallel lists read from the map file. Each entry pairs a row-major cell index with a script
	 * name, and confirming on that cell runs the script.
	 */
	String[] triggerScripts;
	int[] triggerCells;
	/**
	 * The whole map file. Bytes 0 to 3 hold columns, rows, cell width and cell height, then come
	 * two bytes per cell, then the trigger list. Cell offsets therefore add 4.
	 */
	byte[] mapData;
	int mapColumns;
	int mapRows;
	int cellWidth;
	int cellHeight;
	int viewColumns;
	int viewRows;
	static boolean upHeld;
	static boolean downHeld;
	static boolean leftHeld;
	static boolean rightHeld;
	static boolean ignoreKeys;
	static boolean hasEnded;
	static boolean mapImageFilled;
	/**
	 * Frames since the current battle scene started. update() increments it, and the scene timings
	 * and the skill effect frames compare against it.
	 */
	int sceneFrame;
	/**
	 * In battle, true while run() should call update() every frame. While false, run() only
	 * repaints, which freezes gauges during menus and results.
	 */
	boolean busy;
	/**
	 * Id of the actor last bumped by the player or bumping into it, or -1. Its script, its win
	 * script and its removal after a won battle all go through this id.
	 */
	int contactEntityId;
	/**
	 * Cell that the player's last collision probe tested, or -1. The confirm key runs that cell's
	 * trigger script.
	 */
	int cursorIndex;
	/**
	 * Set when canMove stopped on a blocked cell rather than on an actor; the confirm key then
	 * skips talking.
	 */
	boolean blockedFlag;
	/**
	 * Frames of the current skill effect, loaded by loadSceneImages and set to null when the cast
	 * ends.
	 */
	static Image[] effectImages = new Image[3];
	static Image gaugeImage;
	/**
	 * Read cursor into mapData for readByte during loadMap.
	 */
	int readPos;
	/**
	 * General-purpose tick. It counts boot steps in mode 100, intro time in mode 10 and animation
	 * phases elsewhere, and showLoadingScreen resets it.
	 */
	int animTick;
	/**
	 * Last pack name asked of loadLevel. Script command 6 copies it to mapPackName so a save
	 * records the pack in use.
	 */
	String requestedPackName = null;
	String pendingLabel = null;
	boolean redraw;
	int lastCell;
	/**
	 * Tileset name given to the current loadMap.
	 */
	String currentTitle;
	/**
	 * Pack of the current map. saveGame stores it, and loadGame replays it as an M command.
	 */
	String mapPackName;
	/**
	 * Pack currently open in resourceLoader. loadLevel skips reloading when the name matches, and
	 * setting it to " " forces the next load.
	 */
	String loadedPackName = new String(" ");
	/**
	 * Last id handed out by createEntity. loadMap resets it to 0, so actor ids start at 1 on each
	 * map.
	 */
	int entityCounter;
	/**
	 * True when store S1 holds a save. It enables continue on the title screen and in the system
	 * menu.
	 */
	boolean canLoad;
	/**
	 * Player position read from a save. onLoadFinish applies it after the map script has placed
	 * the player, and createEntity moves new actors off it.
	 */
	int savedOffsetX;
	int savedOffsetY;
	int savedPlayerX;
	int savedPlayerY;
	int savedPlayerScreenX;
	int savedPlayerScreenY;
	byte savedPlayerDirection;
	/**
	 * Shared generator. nextInt() % n lies in -(n - 1) to n - 1, so Math.abs is applied wherever a
	 * non-negative value is needed.
	 */
	public static Random random = new Random();
	static byte globalStep;
	static final byte NONE = 0;
	/**
	 * Top-left cell that mapImage currently holds. drawMap compares it with the scroll to find
	 * which way to shift.
	 */
	int bufferTileColumn;
	int bufferTileRow;
	/**
	 * Names and descriptions read from '|'-separated text files. The index of each entry matches
	 * the row of the corresponding stat table.
	 */
	public static String[] inventoryNames;
	public static String[] inventoryDescs;
	public static String[] spriteNames;
	public static String[] spriteImageNames;
	public static String[] skillTitles;
	public static String[] skillMessages;
	public static String[] shopItemNames;
	public static String[] shopItemDescs;
	/**
	 * When set, paint blacks out everything except a 64-pixel square around the player; script
	 * command P sets it.
	 */
	boolean spotlightOn;
	boolean isBusy;
	/**
	 * Counter of the periodic particle burst in paint, cycling through 32 values.
	 */
	int burstTimer;
	/**
	 * A scripted walk from startStep is in progress. run() advances it one step per frame, and map
	 * keys are ignored meanwhile.
	 */
	boolean scriptedMoveActive;
	/**
	 * 25x25 frames from /bomb.i, loaded by script command \. Explosion slots step through them one
	 * frame per paint.
	 */
	Image[] bombFrames;
	/**
	 * Fixed pool of effectCount explosion slots. addExplosion takes the first free slot, and paint
	 * advances each active one frame per paint and frees it after the last frame.
	 */
	static byte effectCount = 5;
	static boolean[] effectActive = new boolean[effectCount];
	static int[] effectX = new int[effectCount];
	static int[] effectY = new int[effectCount];
	static byte[] effectFrame = new byte[effectCount];
	public static final byte MEMBER_COUNT = 3;
	int gold;
	/**
	 * Position in activeEntities of the member shown on the status and skill screens; key 22
	 * cycles it.
	 */
	public int currentSlot = 0;
	/**
	 * Scratch count. loadTexts leaves the last table count here, and loadSprites resets it to 31
	 * to size itemCounts and cellStates.
	 */
	static int entryCount = 31;
	/**
	 * Item index equipped per [role][slot], -1 for none. cycleEquipment may park itemCounts.length
	 * here as a wrap marker, which refreshSlotIcons and applyBonus treat as empty.
	 */
	static byte[][] equipSlots = new byte[3][5];
	/**
	 * Trail of the player's last 16 positions as [x, y, direction], newest at row 0. Follower n
	 * copies row 4n.
	 */
	int[][] positionHistory = new int[16][3];
	/**
	 * Item grid map: cellStates[k] is the item index shown in grid cell k, or -1 when empty.
	 * getVisibleArmImages rebuilds it.
	 */
	static byte[] cellStates;
	/**
	 * Owned count for each item index; item 29 is the bomb stock used by the '*' key.
	 */
	static int[] itemCounts;
	/**
	 * Item table columns: column 1 is the item kind, compared with the slot or usability, and
	 * column 2 the slot the item fits, with 9 meaning any.
	 */
	byte kindColumn = 1;
	byte roleColumn = 2;
	/**
	 * Progression per role, indexed by roleIndex and not by party position: experience total, the
	 * threshold reached at the last level-up, and the level.
	 */
	int[] exp = new int[3];
	int[] lastLevelUpExp = new int[3];
	int[] levels = new int[3];
	/**
	 * Battle stats per role. The action gauge fills by chargeRate each battle frame up to
	 * actionThreshold, and a full gauge queues the hero.
	 */
	static int[] currentHp = new int[3];
	static int[] maxHp = new int[3];
	static int[] currentMp = new int[3];
	static int[] maxMp = new int[3];
	static int[] chargeRate = new int[3];
	static int[] actionThreshold = new int[3];
	/**
	 * Attack and defense per role. computeDamage rolls them, upgrade scales them and applyBonus
	 * adds equipment to them.
	 */
	int[] baseDamages = new int[3];
	int[] heroDefense = new int[3];
	/**
	 * Each screen keeps its own Menu. onMenuAction tells them apart by reference, so a screen that
	 * sets its menu to null stops receiving actions.
	 */
	Menu statBox;
	Menu settingsMenu;
	Menu memberPickerMenu;
	Menu categoryMenu;
	Menu systemMenu;
	Menu pauseMenu;
	Menu dialogScreen;
	Menu actionMenu;
	Menu equipSlotMenu;
	Menu bagDetailMenu;
	Menu skillMenu;
	Menu helpBox;
	Menu titleMenu;
	Menu resultMenu;
	/**
	 * Wrapped text of the current message; two lines show at a time, starting at messageIndex.
	 */
	static String[] messageLines;
	String messageTitle;
	int animFrame;
	/**
	 * Auto-close time of the dialog in milliseconds. A value of 0 or less waits for a key and
	 * shows the bobbing prompt.
	 */
	int limitTicks;
	/**
	 * Milliseconds the dialog has been open. run() raises it in mode 14, and paintBattle's caller
	 * raises it in battle.
	 */
	int dialogElapsed;
	final int stepSize = 2;
	int messageIndex = 0;
	/**
	 * When set, paint blacks out the screen behind the dialog; script command 4 sets it from its
	 * third argument.
	 */
	boolean dialogBlackout;
	/**
	 * Scripted walk set up by startStep: the direction, the steps taken so far, the last step
	 * index, and the entity walking, where 0 is the player.
	 */
	int moveDirection;
	int stepCounter;
	int maxTicks;
	int currentEntityId;
	/**
	 * Wrapped lines of the last showDialog. An empty message yields an empty array, and paint then
	 * draws no box.
	 */
	static String[] dialogLines;
	/**
	 * Camera pan remaining on each axis and the pixels moved per frame; run() ends the pan when
	 * both remainders reach exactly zero.
	 */
	int scrollDeltaX;
	int scrollDeltaY;
	int scrollStep;
	/**
	 * Name drawn at the top left of the map, set by the loading screen command.
	 */
	String placeName;
	/**
	 * scriptState values. 3 runs one line per frame, 4 waits for a screen or walk to finish, and 5
	 * means no script is active, which talking and triggers require.
	 */
	public static final byte SCRIPT_RUNNING = 3;
	public static final byte SCRIPT_WAITING = 4;
	public static final byte SCRIPT_IDLE = 5;
	/**
	 * Index of the next script line. runNextLine increments it after each command, so a command
	 * that sets it lands one line further on. For example, jumpToLabel lands on the line after the
	 * label.
	 */
	private static int commandIndex;
	private static Vector commandQueue;
	/**
	 * variableNames and variableValues are parallel, and both hold exactly variableCount (60)
	 * entries. Add or remove names only together with a value.
	 */
	public static int variableCount = 60;
	public static int commandCursor = 0;
	public static String[] variableNames = { "s", "gs", "del", "say", "say1", "mmsay",
			"say4", "msay", "ark1", "ark2", "ark3", "ark4", "ark5", "ark6",
			"ark7", "ark8", "ark9", "ark10", "cp1", "cp2", "cp3", "cp4",
			"cp5", "cp6", "cp7", "good", "win", "win1", "win2", "win3",
			"win4", "win5", "win6", "win7", "s1", "red", "green", "blue",
			"germ1", "germ2", "ss", "bao", "step1", "step2", "ctr", "sound",
			"smax", "emg1", "sok", "sp", "sp1", "sp2", "sp3", "sp4", "ping",
			"blow", "send", "give", "R1", "R2" };
	public static int[] variableValues = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Gate for runNextLine; see the SCRIPT_ constants. Many screens set it to 4 and their closing
	 * key sets it back to 3.
	 */
	public static int scriptState;
	public static String scriptName;
	/**
	 * Party positions whose gauge is full, in arrival order. queueLength is the last used index
	 * (-1 when empty), and activeQueue[0] is the hero choosing or acting.
	 */
	public int[] activeQueue;
	/**
	 * Enemy indexes whose action points are full, in arrival order. readyEnemyCount is the last
	 * used index, and entry 0 attacks next.
	 */
	public int[] enemyReadyQueue;
	/**
	 * [0] holds the number of living heroes and indexes 1 onward their party positions. A death
	 * shifts the list left and writes -1 after the new count.
	 */
	public int[] livingHeroes;
	/**
	 * Same layout as livingHeroes for enemies; the last enemy dying leads to the rewards.
	 */
	public int[] livingEnemies;
	public int queueLength = -1;
	public int readyEnemyCount = -1;
	/**
	 * Enemy models for battles on this map, set by script command e. Random battles draw from all
	 * of them, and actor-led battles use entry 0 for the extras.
	 */
	public int[] enemyTypes;
	/**
	 * Index of the unit currently marked as target on the side being chosen from, or -1 while no
	 * target is chosen.
	 */
	public int activeMemberIdx = -1;
	/**
	 * Party position the current enemy blow or skill hits, drawn at random from livingHeroes.
	 */
	public int targetIndex = -1;
	/**
	 * Action gauge per role; update() fills it, and it is reset to 0 when the hero's turn ends.
	 */
	public static int[] heroActionGauge;
	/**
	 * Action points per enemy index, filled by actionSpeed up to maxAction.
	 */
	public int[] actionPoints;
	public byte turn = 0;
	/**
	 * Slot offsets of up to three units from their side's origin. Drawing, dashes and effect
	 * placement all add them to Actor.partyBaseX/Y or Actor.enemyBaseX/Y.
	 */
	public final int[] unitX = new int[] { 24, 0, -24 };
	public final int[] unitY = new int[] { -12, 0, 12 };
	/**
	 * Dash geometry set by changeScene: centerX/Y hold the attacker's slot offset and offsetX/Y
	 * the difference between the attacker's and target's slots.
	 */
	public int centerX;
	public int centerY;
	public int offsetX;
	public int offsetY;
	/**
	 * Caster position of a hero skill; skill 6 flies from here along trailX/trailY.
	 */
	public int posX;
	public int posY;
	/**
	 * Target cell and facing used by loadMap(int, int) when placing the player.
	 */
	public int mapWidth;
	public int mapHeight;
	public int defaultDirection;
	public int waitFrames = 2;
	public static int globalX;
	public static int globalY;
	/**
	 * Particle sprites. run() updates them and drops finished ones, and paint draws them over the
	 * map or battle.
	 */
	public Vector effects = new Vector();
	/**
	 * Path of the skill 6 effect: x steps 6 pixels per frame and y follows a wave, both set in
	 * loadSceneImages.
	 */
	int[] trailX = new int[12];
	int[] trailY = new int[12];
	/**
	 * Result state after the last unit of a side falls. handleState(60) sets it, run() shows the
	 * result boxes, and handleState(57) ends the battle.
	 */
	public boolean battleOver = false;
	public int resultCountdown = 0;
	public boolean battleWon = true;
	public String[] rewardLines;
	public String[] levelUpLines;
	/**
	 * Learned skill ids per role, up to SKILL_SLOTS. choiceCounts[role] is the last filled index,
	 * -1 when none.
	 */
	static final int SKILL_SLOTS = 5;
	public byte[][] skillSlots = new byte[3][SKILL_SLOTS];
	public byte[] choiceCounts = new byte[3];
	/**
	 * Set by script command f. Command F saves it in lastPaused and turns it off, and run()
	 * restores it when the walk ends.
	 */
	public boolean autoMode2 = false;
	/**
	 * Text shown by game menu entry 3, set by script command r.
	 */
	public String scrollText = "";
	public byte loadStep;
	/**
	 * Set by loadBackground; the intro starts revealing caption text only once it is true.
	 */
	public boolean loadDone = false;
	/**
	 * Intro pages: image names, the animTick at which each appears, and how many have appeared so
	 * far (1-based while captions show).
	 */
	public String[] introImageNames;
	public int[] introImageTicks;
	public int introPagesShown;
	/**
	 * Static image taken by setFrameImage and setUnitActive.
	 */
	public static Image popupImage;
	public static final int MAX_QUEUE = 7;
	/**
	 * Ring puzzle set up by script command i: seven half-ellipse rings around a target cell, each
	 * with a three-digit code that command l cycles. run() marks it solved when every code matches
	 * its table.
	 */
	public int ringSpacing;
	public int targetX;
	public int targetY;
	public int[] arcX;
	public int[] arcY;
	public int[] arcWidth;
	public int[] arcHeight;
	public int[] arcColors;
	/**
	 * Per ring: [0] is the three-digit code, each digit 0 to 2, and [1] to [3] are its hundreds,
	 * tens and ones digits.
	 */
	public int[][] ringColorCodes;
	/**
	 * Ring selected for editing, 0 to 6. It starts at 7 so that the first command k selects ring
	 * 6; paint outlines it.
	 */
	public int selectedRing = -1;
	public boolean ringPuzzleActive;
	public int goalsDone;
	/**
	 * Channel values for digits 0, 1 and 2 when a ring code is turned into a colour.
	 */
	public int[] colorLevels = new int[] { 1, 125, 255 };
	public boolean ringPuzzleSolved;
	/**
	 * Size of the target arc inside the rings; ring i adds 2 * ringSpacing * (i + 1) to each
	 * dimension.
	 */
	int innerArcWidth = 48;
	int innerArcHeight = 64;
	/**
	 * Countdown armed by script command k. After delayTicks frames, run() sets the direction of
	 * the entity with id offsetIndex to 5 on every frame while countdownActive stays set.
	 */
	public int offsetIndex;
	public int delayTicks;
	public boolean countdownActive;
	public String goalScript = null;
	/**
	 * Track puzzle. Seven sprites walk the track cells (slotXs, slotYs) one step every fourth
	 * frame. The player catches one by standing on its target track cell (slotTargets) when it is
	 * there and pressing confirm, and the goal script loads once all seven are caught.
	 */
	public static final int SLOT_COUNT = 7;
	public int[] slotXs = new int[] { 21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14,
			14, 13, 12, 12, 11, 11, 12 };
	public int[] slotYs = new int[] { 21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16,
			15, 15, 15, 16, 16, 17, 18 };
	/**
	 * Track index where each sprite can be caught, and where it is drawn once caught.
	 */
	public int[] slotTargets = new int[] { 19, 11, 6, 3, 22, 25, 15 };
	/**
	 * Cells of the drawn path. The one under the player flashes, and pathPointImage marks each
	 * cell.
	 */
	public int[] pathX = new int[] { 21, 19, 17, 15, 14, 12, 12 };
	public int[] pathY = new int[] { 19, 19, 18, 17, 15, 16, 18 };
	/**
	 * Order in which sprites enter the track. Catching one removes its entry and shifts the rest
	 * left.
	 */
	public int[] queueOrder = new int[] { 0, 1, 2, 3, 4, 5, 6 };
	/**
	 * Cells where flames appear one by one once the switch reaches step 5.
	 */
	public int[] spriteX = new int[] { 14, 18, 20, 22, 24 };
	public int[] spriteY = new int[] { 10, 12, 13, 14, 15 };
	/**
	 * Track index of each sprite, or -1 before it enters or after it leaves.
	 */
	public int[] trackPositions;
	/**
	 * False once the sprite is caught; caught sprites are drawn on their target cell.
	 */
	public boolean[] slotActive;
	/**
	 * Steps the track has advanced; at slotXs.length - 1 the sprites start leaving.
	 */
	public int trackStep = -1;
	/**
	 * Sprites not yet caught; at 0, run() ends the puzzle.
	 */
	public int queueSize = 7;
	/**
	 * Sprites currently on the track.
	 */
	public int activeCount = 0;
	public Image[] cachedSprites;
	public boolean slotsInitialized;
	public boolean spritesReady;
	/**
	 * Opening counter for panels: paint draws a small 20x20 panel on the first two paints of the
	 * item and status screens before the full screen.
	 */
	public int frame;
	/**
	 * Intro caption per page, revealed one character per paint; captionCharsShown holds how many
	 * are shown.
	 */
	public String[] introCaptions;
	public int[] captionCharsShown;
	/**
	 * Intro frame buffer, redrawn with backdrop and caption text and then copied to the screen.
	 */
	public Image bufferImage;
	/**
	 * Caption layout at 8 characters per row: revealRow and textCol locate the last revealed
	 * character, and textRow is the first row still shown.
	 */
	public int revealRow = 0;
	public int textCol = 0;
	public int textRow;
	public int textWidth;
	/**
	 * Map shake from script command n, lasting shakeDuration paints of drawRumbledImage.
	 */
	public int shakeDuration;
	public int shakeFrames;
	boolean screenShaking;
	/**
	 * Minimap from script command o: a disc in the top-right corner with a line toward the target
	 * cell.
	 */
	public boolean showMinimap;
	public int minimapTargetColumn;
	public int minimapTargetRow;
	public int minimapCenterX;
	public int minimapCenterY;
	public Image minimapImage;
	/**
	 * The player's walk frames advance during map drawing only while this is 2; the companions
	 * with roles 1 and 2 always advance.
	 */
	public int portraitX;
	/**
	 * Index of the first script line starting with '4' or 'I', or the line count when there is
	 * none. The loading bar fills as commandIndex approaches it.
	 */
	public int loadingLineCount;
	/**
	 * Area in pixels, set by script command \, where a finished explosion runs goalScript.
	 */
	public int blastZoneX;
	public int blastZoneY;
	public int blastZoneWidth;
	public int blastZoneHeight;
	/**
	 * Marker slide: fadeStep climbs toward flashTicks, and its clamped value positions the marker
	 * image.
	 */
	public int fadeStep;
	public int flashTicks;
	/**
	 * Weather set by script command q: 0 off, 1 and 2 particle styles using effectFrames,
	 * particlesPerBurst per burst.
	 */
	public int particleType;
	public int particlesPerBurst;
	public Image[] effectFrames;
	/**
	 * Paints spent holding a full caption row before it scrolls up.
	 */
	public int rowHoldPaints;
	// [0] sound on/off, [1] vibration on/off; stored in record store "ST"
	public static byte[] settings = new byte[2];
	/**
	 * Set by showLoadingScreen so that the first drawMap fills the whole buffer.
	 */
	public boolean mapNeedsRedraw = true;
	/**
	 * HUD position set by script command f; handleState(57) resets hudY to 0.
	 */
	public int hudX;
	public int hudY;
	public int hudWidth;
	public int hudHeight;
	/**
	 * Switch puzzle images: path points and flames appear at step 5, and switchImages draws the
	 * switch itself.
	 */
	public Image pathPointImage;
	public Image[] switchImages;
	public Image[] flameFrames;
	/**
	 * Flames currently drawn, one more every 8 frames up to spriteX.length.
	 */
	public int flamesShown;
	/**
	 * Times the player stepped onto or off the switch cell; the dialogs and step 5 key off this
	 * count.
	 */
	public int switchSteps;
	/**
	 * Allows one catch attempt on the track; run() sets it again when the track empties.
	 */
	public boolean catchArmed = true;
	public boolean onSwitch;
	/**
	 * Dialog lines for switch step 3 (prompt) and step 1 (answers), set by script commands v and
	 * w.
	 */
	public String[] promptLines;
	public String[] answerLines;
	public boolean switchActionPending;
	public boolean canSwap;
	/**
	 * Script that runs when a kind-6 actor ages out; set by script command x.
	 */
	public String pendingScript;
	/**
	 * When set, paint draws altBuffer as a marker that slides with fadeStep.
	 */
	public boolean hasMarker;
	/**
	 * When set, key 22 does not open the game menu. loadMap sets it and script command y clears
	 * it.
	 */
	public boolean isLocked;
	/**
	 * Extra enemies beside the leader in a battle started by an actor, set by script command z and
	 * reset to 0 by loadMap.
	 */
	public int enemyCount = 0;
	/**
	 * The skill being aimed targets the party, as heals do.
	 */
	public boolean targetingParty;
	/**
	 * Per role: the hero may be given the action menu when it reaches the front of activeQueue.
	 * update() clears it once the menu is built.
	 */
	public boolean[] canChooseAction;
	/**
	 * Party position that chose defend, or -1. The next enemy hit on it rolls a quarter more
	 * defense.
	 */
	public int defendingMember = -1;
	/**
	 * The chosen skill hits every living unit of the target side.
	 */
	public boolean targetsAll;
	public boolean lastPaused;
	/**
	 * A continue is in progress. onLoadFinish then restores the saved position and createEntity
	 * keeps new actors off it.
	 */
	public boolean hasSavedPosition;
	/**
	 * Set by leaveMap(1), so the loadGame that follows does not stop the map music.
	 */
	public boolean exitRequested;
	/**
	 * Enables bombs on the '*' key; script command x sets it to 1.
	 */
	public byte bombCount;
	/**
	 * Mode hideNotify paused in, 11 or 19. showNotify uses it to pick which tune to resume.
	 */
	public byte pausedMode;
	public static Sprite gameSprite;
	public static boolean skipIntro;
	static int[] screenPixels;
	static int screenPixelsColor;
	int mapImageFillColor;
	static int partyHighlightColor;
	static int enemyHighlightColor;

	/**
	 * Sets a full-screen 176x224 layout with the panel origin at (24, 48), then starts the game
	 * thread in boot mode with 100 ms frames.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		BaseCanvas.screenWidth = 176;
		BaseCanvas.screenHeight = 224;
		BaseCanvas.panelX = 24;
		BaseCanvas.panelY = 48;
		screenPixels = new int[BaseCanvas.screenWidth * (BaseCanvas.screenHeight >> 2)];
		try
		{
			// paint shows /mo.i centred on black in mode 100 while boot loads. A missing image is
			// ignored and the screen stays black.
			backdropImage = Image.createImage("/mo.i");
		}
		catch (Exception e)
		{
		}
		// The stage object is kept across canvases, so stage progress is not reset when a new
		// canvas is made.
		if (gameState == null)
			gameState = new SmsStage();
		gameMode = MODE_BOOT;
		frameDelay = 100;
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Called when the canvas is hidden. It stops frame work and music, and leaves the player on
	 * the system menu on the map or on the one-entry pause menu in battle.
	 */
	protected void hideNotify()
	{
		running = false;
		if (gameMode == MODE_MAP)
		{
			// This remembers mode 11 in both pausedMode and menuState. showNotify uses pausedMode
			// == 11 to restart mapMusic.
			pausedMode = menuState = gameMode;
			openSystemMenu();
			mapMusic.stop();
		}
		else
		{
			if (pendingSceneArg < 0)
			{
				// pausedBattleMode keeps the interrupted mode, also through a second pause while the box is
				// shown. pausedMode 19 tells showNotify to resume battleMusic, and gameMode 38 shows
				// the single-entry "continue" menu.
				if (gameMode != MODE_PAUSED)
					pausedBattleMode = gameMode;
				pausedMode = MODE_BATTLE;
				String[] menuLabels = { "继续游戏" };
				pauseMenu = new Menu(null, menuLabels, 20, 100, 1, 1, 70);
				pauseMenu.activate();
				busy = false;
				gameMode = MODE_PAUSED;
				battleMusic.stop();
			}
		}
	}

	/**
	 * Restarts the music that hideNotify stopped, chosen by pausedMode, then lets run() work
	 * again. Only modes 11 to 99 resume music, so boot and the title come back silent.
	 */
	protected void showNotify()
	{
		if (gameMode > 10 && gameMode < 100)
		{
			if (pausedMode == MODE_MAP)
			{
				mapMusic.play();
			}
			else
			{
				if (pausedMode == MODE_BATTLE)
					battleMusic.play();
			}
			repaint();
		}
		running = true;
	}

	/**
	 * Stores the vibration flag in settings[1] as 1 or 0 and writes the settings record at once.
	 */
	public void setVibrate(boolean vibrate)
	{
		if (vibrate)
			settings[1] = 1;
		else
			settings[1] = 0;
		saveSettings();
	}

	/**
	 * Stores the sound flag in settings[0] and starts or stops the map music to match, then saves.
	 */
	public void setSound(boolean sound)
	{
		if (sound)
		{
			settings[0] = 1;
			// mapMusic is created in loadGameImages, so this must not be called before that.
			mapMusic.play();
		}
		else
		{
			settings[0] = 0;
			mapMusic.stop();
		}
		saveSettings();
	}

	/**
	 * Overwrites record 1 of store ST with the two setting bytes and ignores any failure.
	 * setRecord needs record 1 to exist already, and boot step 5 adds it when the store is empty.
	 */
	private void saveSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("ST", true);
			store.setRecord(1, settings, 0, settings.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Vibrates for 1000 ms unless vibration is off; failures are ignored.
	 */
	public void vibrate()
	{
		if (settings[1] == 0)
			return;
		try
		{
			MainMidlet.display.vibrate(1000);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Boot step 1: reads the item and shop tables. Each table starts with a big-endian 16-bit
	 * count, which sizes the name and description arrays filled from the matching .ars text file.
	 */
	public void loadTexts()
	{
		itemData = resourceLoader.readBytes("/g.arm");
		// The low byte is masked to 0 to 255 and the high byte shifted 8 bits; bytes 0x00 0x1F
		// give 31.
		entryCount = itemData[0] << 8 | itemData[1] & 0xff;
		inventoryNames = new String[entryCount];
		inventoryDescs = new String[entryCount];
		loadStringPairs("/g.ars", entryCount, inventoryNames, inventoryDescs);
		shopItemData = resourceLoader.readBytes("/g1.arm");
		entryCount = shopItemData[0] << 8 | shopItemData[1] & 0xff;
		shopItemNames = new String[entryCount];
		shopItemDescs = new String[entryCount];
		loadStringPairs("/g1.ars", entryCount, shopItemNames, shopItemDescs);
		// Every shop name gets the "1元" suffix once here, and the shop grid shows these names as
		// hints.
		for (int i = 0; i < shopItemNames.length; i++)
			shopItemNames[i] = new StringBuffer().append(shopItemNames[i]).append("1元").toString();
	}

	/**
	 * Boot step 3: sizes the inventory arrays at 31 items and reads the names and image names of
	 * the sprite table.
	 */
	public void loadSprites()
	{
		entryCount = 31;
		itemCounts = new int[entryCount];
		cellStates = new byte[entryCount];
		spriteData = resourceLoader.readBytes("/g.spr");
		int count = spriteData[0] << 8 | spriteData[1] & 0xff;
		spriteNames = new String[count];
		spriteImageNames = new String[count];
		loadStringPairs("/g.sps", count, spriteNames, spriteImageNames);
	}

	/**
	 * Boot step 5: reads the skill table and its titles and messages, counted by the first two
	 * bytes of /g.ski.
	 */
	public void loadSkills()
	{
		int spriteCount = spriteData[0] << 8 | spriteData[1] & 0xff;
		skillData = resourceLoader.readBytes("/g.ski");
		int skillCount = skillData[0] << 8 | skillData[1] & 0xff;
		skillTitles = new String[skillCount];
		skillMessages = new String[skillCount];
		loadStringPairs("/g.sks", skillCount, skillTitles, skillMessages);
	}

	/**
	 * Last boot step, and also the way back to the title. It drops the backdrop, opens both packs,
	 * loads the title images and builds the title menu, disabling option 1 when store S1 holds no
	 * record.
	 */
	public void loadGameImages()
	{
		backdropImage = null;
		System.gc();
		// Opening both loaders here replaces whatever map pack resourceLoader held, so a return to
		// the title starts again from ma.pak.
		commonLoader = new ResourceLoader("/co.pak");
		resourceLoader = new ResourceLoader("/ma.pak");
		maIcon = resourceLoader.loadImage("/ma.i");
		buttonImage = resourceLoader.loadImage("/me.i");
		adIcon = resourceLoader.loadImage("/ad.i");
		// mapMusic is static and is created only while it is null: at boot and after
		// leaveMap(0) has released it.
		if (mapMusic == null)
			mapMusic = new Background("/bg.o");
		alIcon = commonLoader.loadImage("/al.i");
		frameImages = BaseCanvas.splitImage(commonLoader.loadImage("/r.i"), 8, 8, -1);
		titleMenu = new Menu(null, mainMenuLabels, 0, 0, 5, 1, 76);
		titleMenu.cellWidth = 10;
		canLoad = hasSaveRecord();
		if (!canLoad)
			titleMenu.disabledIndex = 1;
		selectedOption = 0;
		gameMode = MODE_TITLE;
	}


    /**
     * Starts play from the title. true restores the save through loadGame; false runs /main.s,
     * which sets up the intro pages for mode 10. Keys are ignored while the title images are
     * dropped and the script loads.
     */
    public void resetGame(boolean continueGame) {
        ignoreKeys = true;
        gameMode = STATE_NONE;
        buttonImage = null;
        maIcon = null;
        adIcon = null;
        titleMenu = null;
        System.gc();
        if (continueGame) {
            loadGame(continueGame);
        } else {
            commandQueue = new Vector();
            animTick = 0;
            // The intro draws each page into this screen-sized buffer first; the intro sets it to
            // null again when it ends.
            bufferImage = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            loadScript(commonLoader, "/main.s");
            setState(SCRIPT_RUNNING);
            gameMode = MODE_INTRO;
        }
        ignoreKeys = false;
    }


    /**
     * Game loop. In each pass, while the canvas is visible, in-game modes (-1 to 99) run one
     * script line, their mode step, the effect updates, the battle update or a repaint, and the
     * result countdown; boot, title and help have their own steps. The pass then spins until
     * frameDelay ms have passed.
     */
    public void run() {
        while (true) {
            long startTime = System.currentTimeMillis();
            if (this.running) {
                if (gameMode >= -1 && gameMode < 100) {
                    ++this.frameCount;
                    // At most one script line per frame; runNextLine acts only in state 3.
                    this.runNextLine();
                    ++this.animTick;
                    if (this.messageShown) {
                        ++this.subIndex;
                    }

                    switch (gameMode) {
                        case MODE_INTRO:
                            // intro captions appear at their scheduled ticks
                            if (this.animTick > 0 && this.introPagesShown < this.introImageNames.length && !skipIntro) {
                                // introImageTicks must increase: each entry is compared for
                                // equality only after the previous page has appeared.
                                if (this.animTick == this.introImageTicks[this.introPagesShown]) {
                                    this.loadBackground(this.introImageNames[this.introPagesShown], resourceLoader);
                                    ++this.introPagesShown;
                                    this.textCol = 0;
                                    this.textRow = 0;
                                }
                                break;
                            }
                            // The intro ends once the last page's tick has passed and every page
                            // has shown, or at once when a key set skipIntro. loadGame(false) then
                            // starts a new game.
                            if (this.animTick > this.introImageTicks[this.introImageNames.length - 1] && this.introPagesShown >= this.introImageNames.length || skipIntro) {
                                skipIntro = false;
                                this.introPagesShown = 0;
                                this.textCol = 0;
                                this.textRow = 0;
                                this.backdropImage = null;
                                this.bufferImage = null;
                                this.loadDone = false;
                                System.gc();
                                this.loadGame(false);
                            }
                            break;
                        case MODE_MAP: {
                            Actor actor;
                            // A script walk from startStep runs stepCounter from 0 to maxTicks,
                            // one step per frame. Id 0 walks the player with scrolling, and other
                            // actors try each axis of their diagonal.
                            if (this.scriptedMoveActive) {
                                if (this.stepCounter++ <= this.maxTicks) {
                                    if (this.currentEntityId == 0) {
                                        this.stepPlayer(this.moveDirection);
                                    } else {
                                        actor = this.getEntity(this.currentEntityId);
                                        actor.setAnimState(this.moveDirection);

                                        // A diagonal direction expands to two axis directions in
                                        // directionPair. Each axis moves only where canMove
                                        // allows, so an actor slides along a wall rather than
                                        // stopping.
                                        for (int step = 0; step < actor.directionPair.length; ++step) {
                                            actor.setAnimState(actor.directionPair[step]);
                                            if (this.canMove(actor)) {
                                                actor.moving = true;
                                                this.moveByDirection(actor, actor.direction);
                                                actor.moving = false;
                                            }
                                        }

                                        actor.setAnimState(this.moveDirection);
                                    }
                                } else {
                                    // Walk done: autoMode2 is restored, the script resumes in
                                    // state 3, and the walker id is cleared.
                                    this.autoMode2 = this.lastPaused;
                                    this.scriptedMoveActive = false;
                                    scriptState = SCRIPT_RUNNING;
                                    this.currentEntityId = -1;
                                }
                            } else {
                                // With no script walk, the player moves while a diagonal pair of
                                // keys is held.
                                this.walkHeldDiagonal();
                            }

                            // kinds 5 and 6 are removed once they have aged out
                            for (int index = 1; index < entities.size(); ++index) {
                                // Index 0 is the player, so only the other actors age and wander
                                // here.
                                actor = (Actor) entities.elementAt(index);
                                // Kinds 5 and 6 age out once tick exceeds frameDelay * 10, that
                                // is after about ten draws, as draw adds frameDelay to tick.
                                if ((actor.kind != 5 && actor.kind != 6) || actor.tick <= frameDelay * 10) {
                                    // Actors with a step interval move on even frames only, and
                                    // stepCounter wraps once it passes stepInterval.
                                    if (actor.stepInterval > 0 && this.frameCount % 2 == 0) {
                                        byte facing = actor.direction;
                                        actor.setAnimState(facing);

                                        for (int step = 0; step < actor.directionPair.length; ++step) {
                                            actor.setAnimState(actor.directionPair[step]);
                                            if (this.canMove(actor)) {
                                                actor.moving = true;
                                                this.moveByDirection(actor, actor.direction);
                                                // Any actor moving while a message has just closed
                                                // clears the contact, so confirm does not talk to
                                                // the same actor again by mistake.
                                                if (scriptState == SCRIPT_IDLE && this.menuState == MODE_MESSAGE) {
                                                    this.contactEntityId = -1;
                                                    this.menuState = MODE_MAP;
                                                }

                                                actor.moving = false;
                                            }
                                        }

                                        actor.setAnimState(facing);
                                        ++actor.stepCounter;
                                        ++actor.tick;
                                        if (actor.stepCounter > actor.stepInterval) {
                                            actor.stepCounter = 0;
                                            actor.setAnimState(facing);
                                        }
                                    }

                                    // Free actors that moved this frame may turn to a random
                                    // diagonal, about one frame in 30, and then take
                                    // updateEntity's step.
                                    if (!actor.controlled && actor.moving) {
                                        if (!actor.controlled) {
                                            this.chooseRandomDirection(actor, 30);
                                        }

                                        this.updateEntity(actor);
                                    }
                                } else {
                                    // An expired actor of kind 5 leaves an explosion at its
                                    // position; an expired kind 6 starts pendingScript once.
                                    if (actor.kind == 5) {
                                        this.addExplosion(actor.x, actor.y);
                                    }

                                    this.removeEntity(actor.id);
                                    if (actor.kind == 6 && this.pendingScript != null) {
                                        this.loadScript(resourceLoader, this.pendingScript);
                                        this.pendingScript = null;
                                        System.gc();
                                    }

                                    this.canSwap = false;
                                    // Removing an element shifts the later entries down, so the
                                    // loop stops here and the remaining actors are handled next
                                    // frame.
                                    break;
                                }
                            }

                            // followers take positions from the recorded trail
                            int trailIndex = 1;

                            for (int index = 1; index < activeEntities.size(); ++index) {
                                actor = (Actor) activeEntities.elementAt(index);
                                // Follower n copies row 4n of the trail, so followers lag 4, 8 and
                                // 12 recorded steps behind the player and face the way the player
                                // did then.
                                actor.targetX = this.positionHistory[trailIndex * 4][0];
                                actor.targetY = this.positionHistory[trailIndex * 4][1];
                                actor.direction = (byte) this.positionHistory[trailIndex * 4][2];
                                actor.x = actor.targetX;
                                actor.y = actor.targetY;
                                ++trailIndex;
                                this.updateEntity(actor);
                            }

                            if (this.ringPuzzleActive && !this.ringPuzzleSolved) {
                                // Target code for each of the seven rings, compared with each
                                // ring's current code in ringColorCodes[i][0].
                                int[] solution = new int[]{102, 2, 22, 20, 220, 210, 200};
                                int matches = 0;

                                for (int index = 0; index < this.ringColorCodes.length; ++index) {
                                    if (this.ringColorCodes[index][0] == solution[index]) {
                                        ++matches;
                                    }
                                }

                                // All seven must match, because matches is compared with the ring
                                // count.
                                if (matches >= this.arcColors.length) {
                                    this.ringPuzzleSolved = true;
                                    this.countdownActive = false;
                                    this.loadResources(this.goalScript);
                                }
                            }

                            // After command k, the entity stays as set for delayTicks frames and
                            // is then forced to direction 5 on every frame until the countdown is
                            // cleared.
                            if (this.countdownActive) {
                                if (this.delayTicks > 0) {
                                    --this.delayTicks;
                                } else {
                                    this.getEntity(this.offsetIndex).direction = 5;
                                }
                            }

                            // Every fourth frame the track advances one step.
                            if (this.slotsInitialized && this.frameCount % 4 == 0) {
                                ++this.trackStep;
                                // Once the lead sprite reaches the last track cell, sprites leave
                                // from the front. activeCount shrinks by one per step, those no
                                // longer active are parked at -1, and the rest keep advancing.
                                if (this.trackStep >= this.slotXs.length) {
                                    this.trackStep = this.slotXs.length - 1;
                                    --this.activeCount;

                                    for (int index = 0; index < this.queueSize; ++index) {
                                        if (index < this.queueSize - this.activeCount) {
                                            this.trackPositions[this.queueOrder[index]] = -1;
                                        } else {
                                            ++this.trackPositions[this.queueOrder[index]];
                                        }
                                    }

                                    if (this.activeCount <= 0) {
                                        this.activeCount = 0;
                                        this.trackStep = -1;
                                        this.catchArmed = true;
                                    }
                                } else {
                                    // While sprites are entering, one more joins the track on each
                                    // step, up to queueSize, and every active sprite moves one
                                    // cell.
                                    ++this.activeCount;
                                    if (this.activeCount > this.queueSize) {
                                        this.activeCount = this.queueSize;
                                    }

                                    for (int index = 0; index < this.activeCount; ++index) {
                                        ++this.trackPositions[this.queueOrder[index]];
                                    }
                                }

                                // All sprites are caught: the puzzle images are released and the
                                // goal script runs.
                                if (this.queueSize <= 0) {
                                    this.slotsInitialized = false;
                                    this.releaseCachedResources();
                                    this.loadResources(this.goalScript);
                                }
                            }
                            break;
                        }
                        case MODE_MESSAGE:
                            // animFrame cycles 0 to 4 to bob the message prompt icon.
                            if (this.animFrame++ > 3) {
                                this.animFrame = 0;
                            }
                            break;
                        case MODE_DIALOG:
                            // Timed dialogs close on the game thread. After limitTicks ms they
                            // return to map mode, or to the game menu when that is where the
                            // dialog opened.
                            this.dialogElapsed += frameDelay;
                            if (this.limitTicks > 0 && this.dialogElapsed >= this.limitTicks) {
                                this.dialogBlackout = false;
                                this.dialogElapsed = 0;
                                this.dialogScreen = null;
                                System.gc();
                                setState(SCRIPT_RUNNING);
                                gameMode = MODE_MAP;
                                if (this.menuState == MODE_GAME_MENU) {
                                    gameMode = this.menuState;
                                    this.categoryMenu.activate();
                                }
                            }
                            break;
                        case MODE_CAMERA_PAN:
                            // scroll the camera step by step until the remaining offset is used up
                            if (this.scrollDeltaX > 0) {
                                // Each axis moves by scrollStep toward zero, and only an exact
                                // zero on both axes ends the pan, so dx and dy must be multiples
                                // of step.
                                this.scrollDeltaX -= this.scrollStep;
                                scrollX -= this.scrollStep;
                            }

                            if (this.scrollDeltaX < 0) {
                                this.scrollDeltaX += this.scrollStep;
                                scrollX += this.scrollStep;
                            }

                            if (this.scrollDeltaY > 0) {
                                this.scrollDeltaY -= this.scrollStep;
                                scrollY -= this.scrollStep;
                            }

                            if (this.scrollDeltaY < 0) {
                                this.scrollDeltaY += this.scrollStep;
                                scrollY += this.scrollStep;
                            }

                            // Pan finished: keys come back and the script resumes in map mode.
                            if (this.scrollDeltaX == 0 && this.scrollDeltaY == 0) {
                                ignoreKeys = false;
                                setState(SCRIPT_RUNNING);
                                gameMode = MODE_MAP;
                            }
                            break;
                        default:
                            break;
                    }

                    // Removing at index shifts the next sprite into this index, and that sprite
                    // then waits until the next frame.
                    for (int index = 0; index < this.effects.size(); ++index) {
                        if (((AnimatedSprite) this.effects.elementAt(index)).finished) {
                            this.effects.removeElementAt(index);
                        } else {
                            ((AnimatedSprite) this.effects.elementAt(index)).update();
                        }
                    }

                    // In battle, update() advances gauges and scenes and repaints. Outside battle,
                    // or while busy is off, a plain repaint happens.
                    if (this.busy && gameMode != MODE_LOADING) {
                        this.update();
                    }

                    if (!this.busy) {
                        this.refresh();
                    }

                    // endCountdown drives the result screens. With level-ups, rewards show at 20
                    // and level-ups at 10; otherwise rewards, or the loss text, show at 10. At 0,
                    // the battle ends with scene 57.
                    if (this.battleOver) {
                        this.closeBattleMenus();
                        if (this.battleWon) {
                            if (this.levelUpLines != null) {
                                if (this.resultCountdown == 20) {
                                    this.resultMenu = this.createMenu(this.rewardLines);
                                } else if (this.resultCountdown == 10) {
                                    this.resultMenu = this.createMenu(this.levelUpLines);
                                }
                            } else if (this.resultCountdown == 10) {
                                this.resultMenu = this.createMenu(this.rewardLines);
                            }
                        } else if (this.resultCountdown == 10) {
                            String[] lines = new String[]{"战斗失败"};
                            this.resultMenu = this.createMenu(lines);
                        }

                        // The countdown goes below 0 after this; endBattle clears battleOver,
                        // which stops it.
                        if (this.resultCountdown == 0) {
                            this.handleState(SCENE_BATTLE_END);
                        }

                        --this.resultCountdown;
                    }
                } else {
                    switch (gameMode) {
                        // Boot spreads loading over ticks so the screen can repaint between steps:
                        // tick 1 loads texts, 3 sprites, 5 settings and skills, 22 the backdrop,
                        // and 23 the title images.
                        case MODE_BOOT:
                            ++this.animTick;
                            if (this.animTick == 1) {
                                resourceLoader = new ResourceLoader("/ma.pak");
                                this.loadTexts();
                            }

                            if (this.animTick == 3) {
                                this.loadSprites();
                            } else if (this.animTick == 5) {
                                try {
                                    RecordStore record = RecordStore.openRecordStore("ST", true);
                                    // First run: both settings are on, and they are stored as
                                    // record 1 so that saveSettings can overwrite it later.
                                    if (record.getNumRecords() > 0) {
                                        settings = record.getRecord(1);
                                    } else {
                                        settings[0] = settings[1] = 1;
                                        record.addRecord(settings, 0, settings.length);
                                    }

                                    record.closeRecordStore();
                                } catch (Exception ignored) {
                                }

                                this.loadSkills();
                            } else if (this.animTick == 22) {
                                this.backdropImage = resourceLoader.loadImage("/m8.i");
                            } else if (this.animTick == 23) {
                                this.loadGameImages();
                            }

                            this.repaint();
                            break;
                        case MODE_TITLE:
                            ++this.animTick;
                            this.repaint();
                            break;
                        case MODE_HELP:
                            this.helpBox.animate();
                            this.repaint();
                            break;
                        default:
                            break;
                    }
                }
            }

            // Spinning with yield keeps a fixed frame period. A frame that ran longer than
            // frameDelay starts the next one at once.
            while (System.currentTimeMillis() - startTime < frameDelay) {
                Thread.yield();
            }
        }
    }


    /**
     * Width in pixels, summed from the font's width of each character.
     */
    public static int measureText(String s, Font font) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            width += font.charWidth(s.charAt(i));
        }
        return width;
    }


    /**
     * Draws the text in outlineColor four times, one pixel left, right, up and down, then once in
     * fillColor on top, giving a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int outlineColor, int fillColor) {
        g.setColor(outlineColor);
        for (int dx = -1; dx <= 1; dx += 2) {
            g.drawString(s, x + dx, y, Graphics.TOP | Graphics.LEFT);
        }
        for (int dy = -1; dy <= 1; dy += 2) {
            g.drawString(s, x, y + dy, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(fillColor);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Splits text at newlines and whenever the running width reaches maxWidth. A width break
     * starts the next line at the breaking character, while a newline is dropped. Example with
     * maxWidth 20 and 10-pixel characters: "abcd" becomes "a", "bc", "d".
     */
    public static String[] wrapText(String s, int maxWidth) {
        int lineWidth = 0;
        int charWidth;
        int lastBreak = 0;
        int lineStart = 0;
        int lineCount = 0;
        Vector lines = new Vector();
        for (int i = 0; i < s.length(); ++i) {
            charWidth = BaseCanvas.font.charWidth(s.charAt(i));
            lineWidth += charWidth;
            if (lineWidth >= maxWidth || s.charAt(i) == '\n') {
                lastBreak = i;
                lines.addElement(new String(s.substring(lineStart, lastBreak)));
                lineStart = i;
                // After a newline the next line starts past it, so the newline itself is never
                // drawn.
                if (s.charAt(i) == '\n') {
                    ++lineStart;
                }
                ++lineCount;
                lineWidth = 0;
            }
        }

        // The tail after the last break is added; when no break happened, lastBreak is 0 and the
        // whole string is one line. An empty string gives an empty array.
        if (lastBreak < s.length()) {
            if (s.charAt(lastBreak) == '\n') {
                ++lastBreak;
            }

            lines.addElement(new String(s.substring(lastBreak, s.length())));
        }

        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); ++i) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }


    /**
     * Builds the party from the sprite table and runs /start.s, or, for a continue, reads store S1
     * and queues an M command for the saved pack and a 6 command for the saved script. The save is
     * read field by field in saveGame's write order.
     */
    public void loadGame(boolean loadFromContinue) {
        if (battleMusic == null) {
            battleMusic = new Background("/ft.o");
        }

        hasSavedPosition = loadFromContinue;
        if (!exitRequested) {
            mapMusic.stop();
        }

        exitRequested = false;
        // A fresh player actor replaces the old one, and loadMap later puts it first in the entity
        // lists.
        player = new Actor(0, 0);
        player.controlled = true;
        for (int i = 0; i < 3; ++i) {
            this.exp[i] = 0;
            this.lastLevelUpExp[i] = 0;
            this.levels[i] = 1;
            // Starting stats come from each role's sprite row: column 2 HP, 3 MP, 4 charge rate, 5
            // action threshold, 7 damage and 8 defense.
            currentHp[i] = readUnitStat(i, 2);
            maxHp[i] = currentHp[i];
            currentMp[i] = readUnitStat(i, 3);
            maxMp[i] = currentMp[i];
            chargeRate[i] = readUnitStat(i, 4);
            actionThreshold[i] = readUnitStat(i, 5);
            this.baseDamages[i] = readUnitStat(i, 7);
            this.heroDefense[i] = readUnitStat(i, 8);
        }

        // Role 0 starts at level 2 with 700 experience and 1333 as its last threshold, and role 2
        // starts with 200 MP.
        this.levels[0] = 2;
        this.exp[0] = 700;
        this.lastLevelUpExp[0] = 1333;
        maxMp[2] = currentMp[2] = 200;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.skillSlots[i][j] = -1;
            }
            // -1 means no skills learned, so addSkill's first call fills slot 0.
            this.choiceCounts[i] = -1;
        }

        adIcon = commonLoader.loadImage("/ad.i");
        scrollY = 0;
        scrollX = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                equipSlots[i][j] = -1;
            }
        }

        for (int i = 0; i < itemCounts.length; ++i) {
            itemCounts[i] = 0;
            cellStates[i] = -1;
        }

        // initGame clears the script variables and runs /var.s to the end before the chosen script
        // loads.
        this.initGame();
        if (!loadFromContinue) {
            loadScript(commonLoader, "/start.s");
        } else {
            try {
                RecordStore record = RecordStore.openRecordStore("S1", true);
                if (record.getNumRecords() > 0) {
                    // State 5 keeps run() from stepping a script while the save is read.
                    scriptState = SCRIPT_IDLE;
                    commandQueue.removeAllElements();
                    loadingLineCount = 0;
                    System.gc();
                    // A blank pack name makes the queued M command reopen the saved pack even if
                    // its name matches the pack already open.
                    this.loadedPackName = " ";
                    this.refresh();
                    byte[] data = record.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);
                    // The count comes from the save itself. saveGame writes variableCount entries,
                    // so variableValues must hold at least that many.
                    int count = dis.readShort();
                    for (int i = 0; i < count; ++i) {
                        variableValues[i] = dis.readInt();
                    }

                    scrollX = dis.readShort();
                    scrollY = dis.readShort();
                    player.x = dis.readShort();
                    player.y = dis.readShort();
                    player.screenX = dis.readShort();
                    player.screenY = dis.readShort();
                    player.direction = dis.readByte();
                    this.savedOffsetX = scrollX;
                    this.savedOffsetY = scrollY;
                    // Names are stored as a one-byte length followed by that many bytes.
                    count = dis.readByte();
                    byte[] mapBytes = new byte[count];
                    dis.read(mapBytes);
                    this.mapPackName = new String(mapBytes);
                    count = dis.readByte();
                    byte[] eventBytes = new byte[count];
                    dis.read(eventBytes);
                    String savedEvent = new String(eventBytes);
                    this.gold = dis.readInt();

                    for (int i = 0; i < itemCounts.length; ++i) {
                        itemCounts[i] = dis.readInt();
                    }

                    for (int i = 0; i < 3; ++i) {
                        for (int j = 0; j < 5; ++j) {
                            equipSlots[i][j] = dis.readByte();
                        }

                        for (int j = 0; j < 5; ++j) {
                            this.skillSlots[i][j] = dis.readByte();
                        }

                        this.choiceCounts[i] = dis.readByte();
                        this.exp[i] = dis.readInt();
                        this.lastLevelUpExp[i] = dis.readInt();
                        this.levels[i] = dis.readByte();
                        currentHp[i] = dis.readInt();
                        maxHp[i] = dis.readInt();
                        currentMp[i] = dis.readInt();
                        maxMp[i] = dis.readInt();
                        chargeRate[i] = dis.readInt();
                        actionThreshold[i] = dis.readInt();
                        this.baseDamages[i] = dis.readInt();
                        this.heroDefense[i] = dis.readInt();

                        // positionHistory is stored column by column: i here is the x, y or
                        // direction column, not a role.
                        for (int j = 0; j < 16; ++j) {
                            this.positionHistory[j][i] = dis.readShort();
                        }
                    }

                    this.bombCount = dis.readByte();
                    this.savedPlayerX = player.x;
                    this.savedPlayerY = player.y;
                    this.savedPlayerScreenX = player.screenX;
                    this.savedPlayerScreenY = player.screenY;
                    this.savedPlayerDirection = player.direction;
                    commandIndex = 0;
                    // Restoring works by replaying: the M line reopens the pack, the 6 line loads
                    // the saved script, and onLoadFinish then moves the player to the saved
                    // position.
                    commandQueue.addElement("M" + this.mapPackName);
                    commandQueue.addElement("6" + savedEvent);
                    dis.close();
                    bais = null;
                    dis = null;
                    data = null;
                    record.closeRecordStore();
                    record = null;
                    System.gc();
                    scriptState = SCRIPT_RUNNING;
                } else {
                    scriptState = SCRIPT_RUNNING;
                    record.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Rewrites store S1 from scratch with a single record, in the order loadGame reads, then shows
     * a two-second result dialog.
     */
    public void saveGame() {
        // The dialog says savedText only once record 1 is written; a failure shows failText.
        String message = failText;
        try {
            // Opening with create set first makes sure the store exists, so that deleteRecordStore
            // does not throw on a first save.
            RecordStore record = RecordStore.openRecordStore("S1", true);
            record.closeRecordStore();
            record = null;
            RecordStore.deleteRecordStore("S1");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeShort(variableCount);

            for (int i = 0; i < variableCount; ++i) {
                dos.writeInt(variableValues[i]);
            }

            dos.writeShort(scrollX);
            dos.writeShort(scrollY);
            dos.writeShort(player.x);
            dos.writeShort(player.y);
            dos.writeShort(player.screenX);
            dos.writeShort(player.screenY);
            dos.writeByte(player.direction);
            dos.writeByte(this.mapPackName.length());
            dos.write(this.mapPackName.getBytes());
            // currentName is the script that was running when the current map loaded, and a
            // continue starts that script again.
            dos.writeByte(this.currentName.length());
            dos.write(this.currentName.getBytes());
            dos.writeInt(this.gold);

            for (int i = 0; i < itemCounts.length; ++i) {
                dos.writeInt(itemCounts[i]);
            }

            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    dos.writeByte(equipSlots[i][j]);
                }

                for (int j = 0; j < 5; ++j) {
                    dos.writeByte(this.skillSlots[i][j]);
                }

                dos.writeByte(this.choiceCounts[i]);
                dos.writeInt(this.exp[i]);
                dos.writeInt(this.lastLevelUpExp[i]);
                dos.writeByte(this.levels[i]);
                dos.writeInt(currentHp[i]);
                dos.writeInt(maxHp[i]);
                dos.writeInt(currentMp[i]);
                dos.writeInt(maxMp[i]);
                dos.writeInt(chargeRate[i]);
                dos.writeInt(actionThreshold[i]);
                dos.writeInt(this.baseDamages[i]);
                dos.writeInt(this.heroDefense[i]);

                for (int j = 0; j < 16; ++j) {
                    dos.writeShort(this.positionHistory[j][i]);
                }
            }

            dos.writeByte(this.bombCount);
            RecordStore rs = RecordStore.openRecordStore("S1", true);
            byte[] bytes = baos.toByteArray();
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
            // savedText replaces failText only after addRecord has succeeded; canLoad then enables
            // continue in the menus.
            message = savedText;
            this.canLoad = true;
            rs = null;
            bytes = null;
            baos.close();
            dos.close();
            baos = null;
            dos = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.showDialog(message, 2000);
    }


    /**
     * Empties both entity lists and every image cache slot, with cacheCursor 0 so the next load
     * starts at slot 0. loadMap relies on this to start each map with empty entity lists.
     */
    public static void clearImageCache() {
        if (cacheImages == null) {
            return;
        }

        entities.removeAllElements();
        activeEntities.removeAllElements();
        cacheKeys = null;
        cacheImages = (Image[][]) null;
        System.gc();
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCursor = 0;
    }


    /**
     * Returns the frames for resId, splitting and storing them on first use. A key found with its
     * frames evicted is reloaded into the same slot. New ids take the next slot in order, so at
     * most cacheSize distinct ids can be stored between clears.
     */
    public static Image[] loadCachedImages(ResourceLoader loader, String resId, int width, int height) {
        int cacheIndex = -1;
        for (int i = 0; i < cacheCursor; ++i) {
            if (resId.compareTo(cacheKeys[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }

        if (cacheIndex == -1) {
            cacheKeys[cacheCursor] = resId;
            cacheImages[cacheCursor] = BaseCanvas.splitImage(loader.loadImage(resId), width, height, -1);
            ++cacheCursor;
            return cacheImages[cacheCursor - 1];
        } else {
            if (cacheImages[cacheIndex] == null) {
                cacheImages[cacheIndex] = BaseCanvas.splitImage(loader.loadImage(resId), width, height, -1);
            }

            return cacheImages[cacheIndex];
        }
    }


    /**
     * Drops the frames but keeps the key, so the next loadCachedImages reloads into the same slot.
     * Unknown ids do nothing.
     */
    public void evictCachedImage(String resId) {
        int cacheIndex = -1;
        for (int i = 0; i < cacheCursor; ++i) {
            if (resId.compareTo(cacheKeys[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }

        if (cacheIndex != -1 && cacheImages[cacheIndex] != null) {
            cacheImages[cacheIndex] = null;
            System.gc();
        }
    }


    /**
     * Parses s as a number, giving 0 when it is not numeric.
     */
    public int lookupIndex(String s) {
        return parseInt(s);
    }


    public String toText(int val) {
        return String.valueOf(val);
    }


	// price of the next upgrade for the given character
	public int getUpgradeCost(int heroId) {

		// Levels 0 to 2 have fixed thresholds. From level 3 on, each threshold grows from the
		// previous one (lastLevelUpExp) by a factor that shrinks as levels rise. Example: level 3
		// with lastLevelUpExp 1000 gives 1000 * 200 / 105 = 1904.
		if (levels[heroId] == 0) 
			return 100;
		else if (levels[heroId] == 1) 
			return 400;
		else if (levels[heroId] == 2)
			return 1000;

		else if (levels[heroId] > 2 && levels[heroId] < 7) 
			return (  lastLevelUpExp[heroId]*( 200 - (levels[heroId]-3)*10 )  )/105;
		else if (levels[heroId] >= 7 && levels[heroId] <= 10)
			return (   lastLevelUpExp[heroId]*( 175 - (levels[heroId]-6)*8 )   )/105;
		else if (levels[heroId] >= 11 && levels[heroId] < 20)
			return (   lastLevelUpExp[heroId]*( 155 - (levels[heroId]-10)*5 )   )/102;
		else if (levels[heroId] >= 20 && levels[heroId] < 30)
			return (   lastLevelUpExp[heroId]*(130 - (levels[heroId]-19)*2)   )/105;
		else
			return (lastLevelUpExp[heroId]*(102))/100;

	}


	/**
	 * Raises one role a level: records the threshold reached, increments the level, scales max HP,
	 * max MP, damage and defense by that role's growth factors over growthDivisor, and refills HP
	 * and MP.
	 */
	public void upgrade(int heroId) {

		// The threshold just reached becomes the base for getUpgradeCost at the new level.
		lastLevelUpExp[heroId] = getUpgradeCost(heroId);

		levels[heroId]++;

		int[] growthFactors = new int[4];

		// Factors are percentages over growthDivisor, 100 by default, listed in the order HP, MP,
		// damage, defense; 105 raises a stat by 5 percent.
		switch (heroId) {

		case 0:
			growthFactors[0] = 105;
			growthFactors[1] = 102;
			growthFactors[2] = 105;
			growthFactors[3] = 104;
			break;
		case 1:
			growthFactors[0] = 104;
			growthFactors[1] = 102;
			growthFactors[2] = 104;
			growthFactors[3] = 103;
			break;
		case 2:
			growthFactors[0] = 103;
			growthFactors[1] = 104;
			growthFactors[2] = 103;
			growthFactors[3] = 102;
			break;

		}


		// remove the equipment bonuses before scaling the base stats
		for (int i = 0; i < 4; i++)
			applyBonus(heroId, equipSlots[heroId][i], i, -1);

		int growthDivisor = 100;

		// From level 41 shared factors replace the per-role ones. Level 50 takes the first branch,
		// and levels 60 to 69 match none and keep the per-role factors.
		if (levels[heroId] > 40 && levels[heroId] <= 50) {

			growthFactors[0] = 101;
			growthFactors[1] = 101;
			growthFactors[2] = 101;
			growthFactors[3] = 101;	

		}
		else if ( levels[heroId] >= 50 && levels[heroId] < 60 ) {

			growthFactors[0] = 108;
			growthFactors[1] = 108;
			growthFactors[2] = 108;
			growthFactors[3] = 108;
			growthDivisor = 105;	

		}
		else if (levels[heroId] >= 70 && levels[heroId] < 90) {
			growthFactors[0] = 108;
			growthFactors[1] = 108;
			growthFactors[2] = 108;
			growthFactors[3] = 108;
			growthDivisor = 106;	

		}

		else if (levels[heroId] >= 90 && levels[heroId] < 120) {
			growthFactors[0] = 121;
			growthFactors[1] = 121;
			growthFactors[2] = 121;
			growthFactors[3] = 121;	
			growthDivisor = 120;

		}

		else if (levels[heroId] >= 120) {

			growthFactors[0] = 201;
			growthFactors[1] = 201;
			growthFactors[2] = 201;
			growthFactors[3] = 201;	

			growthDivisor = 200;
		}

		// Integer maths: max HP 200 at factor 105 becomes 210, while a small value such as 10
		// stays at 10 because 1050 / 100 is 10.
		maxHp[heroId] = ((maxHp[heroId]*growthFactors[0])/growthDivisor);
		maxMp[heroId] = ((maxMp[heroId]*growthFactors[1])/growthDivisor);
		baseDamages[heroId] = ((baseDamages[heroId]*growthFactors[2])/growthDivisor);
		heroDefense[heroId] = ((heroDefense[heroId]*growthFactors[3])/growthDivisor);

		// Only slots 0 to 3 are lifted off and put back. Slot 4 changes chargeRate, which the
		// scaling leaves alone, so it stays applied throughout.
		for (int i = 0; i < 4; i++)
			applyBonus(heroId, equipSlots[heroId][i], i, 1);

		// A level-up fully restores HP and MP at the new maximums.
		currentHp[heroId] = maxHp[heroId];
		currentMp[heroId] = maxMp[heroId];
	}


	/**
	 * Opens a map pack by name unless it is already open. Switching drops the tiles, cached images
	 * and both entity lists, then points resourceLoader at the new pack and lets the script
	 * continue. Always returns true.
	 */
	public boolean loadLevel(String filename) {

		requestedPackName = filename;

		if (loadedPackName.compareTo(filename) == 0) {

			return true;
		}

		boolean loaded  = true;

		clearTiles();

		clearImageCache();

		resourceLoader = null;

		System.gc();

		loadedPackName = filename;

		resourceLoader = new ResourceLoader(filename);

		setState(SCRIPT_RUNNING);

		return loaded;
	}


	public final int getTileColumn() {

		// Returns 0 before a map is loaded (cellWidth 0) instead of dividing by zero.
		if (cellWidth <= 0) return 0;

		// Scroll offsets are zero or negative, so the absolute value gives the distance scrolled.
		// Example: scrollX -50 with 16-pixel cells gives column 3.
		return Math.abs(scrollX) / cellWidth;
	}


	public final int getTileRow() {

		if (cellHeight <= 0) return 0;

		return Math.abs(scrollY) / cellHeight;
	}


	/**
	 * When the screen ends exactly at the map's right edge, no partly visible column needs
	 * drawing; elsewhere one more column covers the cells cut by the scroll.
	 */
	public final int getViewColumnCount() {

		if (mapColumns*cellWidth + scrollX == screenWidth) return viewColumns;

		return viewColumns+1;
	}


	/**
	 * Same rule as getViewColumnCount for the bottom edge and rows.
	 */
	public final int getViewRowCount() {

		if (mapRows*cellHeight + scrollY == screenHeight) return viewRows;

		return viewRows+1;
	}


	/**
	 * cellPos 0 is the background and 1 the foreground. Math.abs drops the sign that isWalkable
	 * uses to mark blocking, so a stored -5 still draws tileImages[4].
	 */
	public final byte getCell(int col, int row, int cellPos) {

		// cell data starts after the 4-byte map header
		return (byte) Math.abs(mapData[(((mapColumns * row) + col) * 2) +cellPos + 4 ]);
	}


	public byte readByte() {

		byte output = mapData[readPos];

		readPos++;

		return output;
	}


	/**
	 * Loads a map file with a tileset: sets the stage level from the file name, clears map state,
	 * effects and held keys, reads the header and the trigger list, allocates the buffers, loads
	 * tiles and re-adds companions R1 and R2 at the player's cell. Script state is 4 during the
	 * load and 3 after.
	 */
	public boolean loadMap(String name, String script) {

		// Maps /0.m to /10.m set levels 1 to 11; any other name leaves the level unchanged.
		if (name.compareTo("/0.m") == 0)
			gameState.level = 1;
		else if (name.compareTo("/1.m") == 0)
			gameState.level = 2;
		else if (name.compareTo("/2.m") == 0)
			gameState.level = 3;
		else if (name.compareTo("/3.m") == 0)
			gameState.level = 4;
		else if (name.compareTo("/4.m") == 0)
			gameState.level = 5;
		else if (name.compareTo("/5.m") == 0)
			gameState.level = 6;
		else if (name.compareTo("/6.m") == 0)
			gameState.level = 7;
		else if (name.compareTo("/7.m") == 0)
			gameState.level = 8;
		else if (name.compareTo("/8.m") == 0)
			gameState.level = 9;
		else if (name.compareTo("/9.m") == 0)
			gameState.level = 10;
		else if (name.compareTo("/10.m") == 0)
			gameState.level = 11;		

		setState(SCRIPT_WAITING);

		mapImage = null;
		stripBuffer = null;
		System.gc();

		// The game menu stays locked on every new map until script command y opens it.
		isLocked = true;
		effects.removeAllElements();

		rightHeld = false;
		leftHeld = false;
		downHeld = false;
		upHeld = false;
		hasEnded = false;
		hasMarker = false;

		isBusy = false;
		scriptedMoveActive = false;
		screenShaking = false;
		spotlightOn = false;

		autoMode2 = false;
		scrollY = 0;
		scrollX = 0;
		flashTicks = 0;
		fadeStep = 0;
		burstTimer = 0;
		particleType = 0;
		enemyCount = 0;

		cursorImage = null;
		altBuffer = null;
		bombFrames = null;
		popupImage = null;
		minimapImage = null;
		effectFrames = null;
		mapData = null;
		System.gc();

		// The script that loaded this map is remembered so a save can restart it.
		currentName = scriptName;

		triggerScripts = null;

		// clearImageCache also empties both entity lists, so the player is added back first and
		// keeps index 0.
		clearImageCache();

		entityCounter = 0;

		player.resetState();

		entities.addElement(player);
		activeEntities.addElement(player);

		readPos = 0;

		// mapData keeps the whole file, header included, which is why getCell, isWalkable and
		// setTileFlag add 4 to every offset.
		mapData = resourceLoader.readBytes(name);

		mapColumns = readByte();
		mapRows = readByte();
		cellWidth = readByte();
		cellHeight = readByte();
		// Skip the cell grid, two bytes per cell, which is read later through getCell.
		readPos += mapColumns * mapRows * bytesPerCell;
		byte sectionCount = readByte();

		triggerScripts = new String[sectionCount];
		triggerCells = new int[sectionCount];

		int fileIndex = 0;

		for (int i = 0; i < sectionCount; i++) {

			// Trigger entry: a 16-bit big-endian cell index, one length byte, then that many name
			// bytes. Example: 0x01 0x2C is cell 300, which is row 15, column 0 on a 20-column map.
			int cellIndex = (readByte() << 8)| (readByte() & 0xFF);
			byte len = readByte();

			triggerCells[fileIndex] = cellIndex;
			String filename = new String(mapData, readPos, len);
			readPos += len;
			triggerScripts[fileIndex] = filename;
			fileIndex++;
		}

		// With a 176x224 screen and 16-pixel cells this gives 11 columns and 14 rows; both buffers
		// hold one extra of each for cells cut by the scroll.
		viewColumns = screenWidth / cellWidth;
		viewRows = screenHeight / cellHeight;

		mapImage = Image.createImage((viewColumns+1)*cellWidth, (viewRows+1)*cellHeight );

		stripBuffer = Image.createImage((viewColumns+1)*cellWidth, cellHeight);

		currentTitle = script;
		loadTiles(script);

		bufferTileRow = 0;
		bufferTileColumn = 0;

		// R1 or R2 equal to 2 means that companion is in the party. It is recreated on each map as
		// an interactive member that follows the player.
		if (getVariableValue("R1") == 2) {
			createEntity(1, 7, player.x/cellWidth, player.y/cellHeight, true, true, null, null); 
		}

		if (getVariableValue("R2") == 2) {
			createEntity(2, 7, player.x/cellWidth, player.y/cellHeight, true, true, null, null);
		}
		setState(SCRIPT_RUNNING);

		return true;
	}


	/**
	 * Drops the tile images so their memory can be reclaimed before the next tileset loads.
	 */
	public void clearTiles() {

		if ( tileImages == null )  return;


		tileImages = null;

		System.gc();
	}


	/**
	 * The tileset is looked up in the map pack first, then in co.pak, and split into cellWidth x
	 * cellHeight tiles.
	 */
	public void loadTiles(String filename) {

		clearTiles();

		Image tileSheet = resourceLoader.loadImage(filename);

		if (tileSheet == null)
			tileSheet = commonLoader.loadImage(filename);

		tileImages = splitImage(tileSheet, cellWidth, cellHeight, -1);

		tileSheet = null;

		System.gc();
	}


	/**
	 * Trigger slot for a cell index, skipping slots whose script clearTile removed; -1 when there
	 * is none.
	 */
	public int findTileIndex(int renderedTileNum) {

		for (int slotNum = 0; slotNum < triggerCells.length; slotNum++) {

			if ( renderedTileNum == triggerCells[slotNum] ) {

				if (triggerScripts[slotNum] != null) {

					return slotNum;
				}

			}
		}

		return -1;
	}


	/**
	 * Keys 22, 20 and 53 confirm; 53 is the key code of the '5' key.
	 */
	public static boolean isSelectKey(int keyCode) {

		if ( keyCode != 22 && keyCode != 53 && keyCode != 20 )  {

			return false;
		}

		return true;

	}



    /**
     * Routes one key by mode. Key codes are compared as positive numbers. Most menus ignore keys
     * until their tick passes a few frames.
     */
    public void keyPressed(int keyCode) {
        // While ignoreKeys is set, every key is dropped. It guards selection and scene changes that
        // span several steps.
        if (ignoreKeys) {
            return;
        }
        keyCode = Math.abs(keyCode);
        switch (gameMode) {
            case MODE_RANK_REVIVE:
                // Keys are ignored for the first 5 ticks of this menu.
                if (menu.tick <= 5) {
                    return;
                }
                menu.handleKey(keyCode);
                break;
            // A key on the notice moves on according to menuIndex. Types other than 1, 4 and 5
            // leave the notice up.
            case MODE_NOTICE:
                //转向二级菜单
                switch (menuIndex) {
                    case 1://排名复活
                    {
                        int length = rankReviveLabels.length;
                        String[] options = new String[length];
                        for (int n = 0; n < length; n++) {
                            options[n] = rankReviveLabels[n];
                        }
                        menu = new Menu(null, options, 22, 12, length, 1, 76);
                        // Copying the labels gives the menu its own array; the menu is centred
                        // vertically and does not wrap around.
                        menu.centerY();
                        menu.activate();

                        menu.reset();
                        menu.setNoWrap(true);
                        gameMode = MODE_RANK_REVIVE;
                        break;
                    }
                    case 4:
                    {
                        headerImage = commonLoader.loadImage("/la.i");
                        Image[] images = splitImage(commonLoader.loadImage("/arm.png"), 16, 16, 0xffffffff);
                        equipMenu = new Menu(images, 0, 30, 6, 5);
                        equipMenu.cellWidth = 26;
                        equipMenu.cellHeight = 26;
                        equipMenu.hints = shopItemNames;
                        equipMenu.bordered = false;
                        equipMenu.cursorImages = splitImage(commonLoader.loadImage("/ib.i"), 26, 30, 0xffffffff);
                        equipMenu.icons = images;
                        equipMenu.reset();
                        equipMenu.activate();
                        gameMode = MODE_SHOP;
                        break;
                    }
                    case 5://计费点
                        switch (keyCode) {
                            case 22:
                            case 20:
                            case 53:
                                // Keys 22, 20 and 53 confirm the purchase. On a successful send
                                // the game resumes in mode 11; a failed send or key 21 leaves
                                // through leaveMap(0).
                                if (gameState.sendSms(gameState.keyCode, gameState.stageCode +
                                        "短信买关 <<七星传奇II-王者归来>>第" + gameState.level +
                                        "关购买成功！请继续游戏！")) {
                                    gameState.saveLevel();
                                    gameMode = MODE_MAP;
                                    refresh();
                                } else {
                                    leaveMap(0);
                                }
                                break;
                            case 21:
                                leaveMap(0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case MODE_SHOP:
                // The shop ignores keys for its first 3 ticks.
                if (equipMenu.tick <= 3) {
                    return;
                }
                equipMenu.handleKey(keyCode);
                // Key 21 closes the shop after the menu has seen it, and the game returns to map
                // mode.
                if (keyCode == 21) {
                    headerImage = null;
                    equipMenu = null;
                    gameMode = MODE_MAP;
                }
                refresh();
                break;
            case MODE_MESSAGE:
                // Confirm, key 6 or '8' (56) shows the next two lines. Past the last line the
                // message ends and the script resumes in map mode, with menuState 12 so that the
                // next step clears contactEntityId.
                if (isSelectKey(keyCode) || keyCode == 6 || keyCode == 56) {
                    messageIndex += 2;
                    if (messageIndex >= messageLines.length) {
                        menuState = MODE_MESSAGE;
                        setState(SCRIPT_RUNNING);
                        gameMode = MODE_MAP;
                    }
                }
                break;
            case MODE_DIALOG:
                // Any key after 5 ticks closes the dialog. gameMode goes back to menuState, or to
                // map mode when neither the system menu nor the category menu exists.
                if (dialogScreen.tick <= 5) {
                    return;
                }
                if (skillMenu != null) {
                    skillMenu.reset();
                }
                if (menuState == MODE_GAME_MENU) {
                    if (categoryMenu != null) {
                        categoryMenu.reset();
                    }
                }
                dialogScreen = null;
                dialogElapsed = 0;
                setState(SCRIPT_RUNNING);
                System.gc();
                gameMode = menuState;
                if (systemMenu == null && categoryMenu == null) {
                    gameMode = MODE_MAP;
                }
                break;
            case MODE_MEMBER_PICKER:
                if (memberPickerMenu.tick <= 3) {//处理输入事件
                    return;
                }
                memberPickerMenu.handleKey(keyCode);
                // Key 21 goes back to the item grid.
                if (keyCode == 21) {
                    bagDetailMenu.reset();
                    if (memberPickerMenu != null) {
                        memberPickerMenu = null;
                    }
                    gameMode = MODE_ITEMS;
                }
                repaint();
                break;
            case MODE_ITEMS:
                if (bagDetailMenu.tick <= 3) {
                    return;
                }
                bagDetailMenu.handleKey(keyCode);
                // Leaving the item grid returns to the mode it was opened from. In battle the
                // action menu is reset and update() resumes.
                if (keyCode == 21) {
                    if (bagDetailMenu != null) {
                        bagDetailMenu = null;
                    }
                    armImages[1] = null;
                    numberImage = null;
                    System.gc();
                    frame = 0;
                    gameMode = menuState;
                    if (gameMode == MODE_BATTLE) {
                        actionMenu.reset();
                        busy = true;
                    }
                    if (gameMode == MODE_GAME_MENU) {
                        categoryMenu.reset();
                    }
                    return;
                }
                // '#' (35) rebuilds the item icons from the current counts.
                if (keyCode == 35) {
                    bagDetailMenu.icons = getVisibleArmImages();
                }
                break;
            case MODE_MAP:
                // Keys are ignored during a script walk.
                if (scriptedMoveActive) {
                    return;
                }
                switch (keyCode) {
                    // Each key sets two held flags for a diagonal, and walkHeldDiagonal moves on
                    // them each frame until keyReleased clears them. 2 and '1' (49) go up-left, 5
                    // and '9' (57) down-right, 6 and '7' (55) down-left, 1 and '3' (51) up-right.
                    case 2:
                    case 49:
                        upHeld = true;
                        leftHeld = true;
                        break;
                    case 5:
                    case 57:
                        downHeld = true;
                        rightHeld = true;
                        break;
                    case 6:
                    case 55:
                        downHeld = true;
                        leftHeld = true;
                        break;
                    case 1:
                    case 51:
                        upHeld = true;
                        rightHeld = true;
                        break;
                    case 42:
                        // '*' (42) drops a bomb when bombs are enabled and item 29 is in stock:
                        // model 20, or 36 with canSwap, at the player's cell facing direction 5.
                        // Each drop uses one from the stock.
                        if (bombCount > 0) {
                            if (itemCounts[29] > 0) {
                                int objectId = 20;
                                if (canSwap) {
                                    objectId = 36;
                                }
                                createEntity(objectId, 5, player.x / cellWidth, player.y / cellHeight, false, false, null, null);
                                itemCounts[29]--;
                                if (itemCounts[29] <= 0) {
                                    itemCounts[29] = 0;
                                }
                            } else if (itemCounts[29] == 0) {
                                showDialog("该死！炸弹放光了！", 2000);
                            }
                        }

                        break;
                    // Key 21 opens the system menu, and menuState 11 makes its key 21 return to
                    // the map.
                    case 21:
                        openSystemMenu();
                        menuState = MODE_MAP;
                        break;
                    case 35:
                        // '#' shows the purchase notice with type 4, which leads to the shop.
                        showNotice("按＃键可以快速打开购买物品和装备菜单，按确定键购买。请按任意键！", 4);
                        break;
                    case 20:
                    case 53:
                        // Confirm with no script running: talk to the contacted living actor, then
                        // run any trigger script of the cursor cell. The track catch below is
                        // tried either way.
                        if (scriptState == SCRIPT_IDLE) {
                            if (!blockedFlag) {
                                if (getEntity(contactEntityId) != null) {
                                    if (actionMenu == null) { //导入勇者的脚本
                                        if (getEntity(contactEntityId).hp > 0) {
                                            if (getEntity(contactEntityId).interactive) {
                                                getEntity(contactEntityId).faceOpposite(player.direction);
                                            }
                                            if (getEntity(contactEntityId).script != null) {
                                                loadScript(resourceLoader, getEntity(contactEntityId).script);
                                            }
                                            setState(SCRIPT_RUNNING);
                                        }
                                    }
                                }
                            }
                            // 地图上光标所指格子的事件脚本
                            if (cursorIndex >= 0 && cursorIndex < mapColumns * mapRows) {
                                int tileSlot = findTileIndex(cursorIndex);
                                if (tileSlot > -1) {
                                    // gameMode is -1 while the trigger script loads, so a repaint
                                    // shows the loading text, and it is then restored.
                                    menuState = gameMode;
                                    gameMode = STATE_NONE;
                                    loadScript(resourceLoader, "/" + triggerScripts[tileSlot]);
                                    gameMode = menuState;
                                    setState(SCRIPT_RUNNING);
                                }
                            }
                        }
                        // One catch attempt per pass of the track; run() sets catchArmed again
                        // when the track empties.
                        if (slotsInitialized && catchArmed) {
                            catchArmed = false;
                            // The player's cell is measured at the horizontal centre and at the
                            // feet, the bottom edge.
                            int playerCol = (player.x + player.width / 2) / cellWidth;
                            int playerRow = (player.y + player.height) / cellHeight;
                            // While sprites are leaving, the ones on the track are the last
                            // activeCount queue entries; otherwise they are the first activeCount.
                            if (trackStep == slotXs.length - 1 && activeCount < queueSize) {
                                for (int slot = (queueSize - activeCount); slot < queueSize; slot++) {
                                    if (trackPositions[queueOrder[slot]] == slotTargets[queueOrder[slot]]) {
                                        if (playerCol == slotXs[slotTargets[queueOrder[slot]]] && playerRow == slotYs[slotTargets[queueOrder[slot]]]) {
                                            slotActive[queueOrder[slot]] = false;
                                            // A caught sprite is removed from queueOrder by
                                            // shifting the later entries left, and each shifted
                                            // sprite also advances one track step.
                                            for (int m = slot; m < queueSize - 1; m++) {
                                                queueOrder[m] = queueOrder[m + 1];
                                                trackPositions[queueOrder[m]]++;
                                            }
                                            queueSize--;
                                            activeCount--;
                                        }
                                    }
                                }
                            } else {
                                for (int slot = 0; slot < activeCount; slot++) {
                                    //到达终点
                                    if (trackPositions[queueOrder[slot]] == slotTargets[queueOrder[slot]]) {

                                        if (playerCol == slotXs[slotTargets[queueOrder[slot]]] && playerRow == slotYs[slotTargets[queueOrder[slot]]]) {
                                            slotActive[queueOrder[slot]] = false;
                                            for (int m = slot; m < activeCount - 1; m++) {
                                                queueOrder[m] = queueOrder[m + 1];
                                                trackPositions[queueOrder[m]]++;
                                            }
                                            queueSize--;
                                            activeCount--;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 22:
                    {
                        // Key 22 opens the in-map game menu, a bar of five icons near the bottom,
                        // unless the map is locked.
                        if (isLocked) return;
                        headerImage = commonLoader.loadImage("/la.i");
                        Image[] images = splitImage(commonLoader.loadImage("/i.i"), 17, 21, 0xffffffff);

                        categoryMenu = new Menu(images, 0, screenHeight - 56, 1, 5);
                        categoryMenu.cellWidth = 30;
                        categoryMenu.cellHeight = 21;
                        categoryMenu.hints = categoryNames;
                        categoryMenu.bordered = false;
                        categoryMenu.cursorImages = splitImage(commonLoader.loadImage("/ib.i"), 26, 30, 0xffffffff);
                        categoryMenu.icons = images;
                        categoryMenu.reset();
                        categoryMenu.activate();
                        gameMode = MODE_GAME_MENU;
                        break;
                    }
                }
                break;
            case MODE_TITLE:
                // Keys 2 and 5 are mapped to 1 and 6, so both key pairs move the title selection.
                if (keyCode == 2) {
                    keyCode = 1;
                }
                if (keyCode == 5) {
                    keyCode = 6;
                }
                titleMenu.handleKey(keyCode);
                selectedOption = titleMenu.getSelectedIndex();
                switch (keyCode) {
                    case 22:
                    case 20:
                    case 53:
                        switch (selectedOption) {
                            case 0: //从头开始
                                resetGame(false);
                                break;
                            case 1: //读取记录
                                if (!canLoad) break;
                                resetGame(true);
                                break;
                            case 2: //帮助
                            case 3:
                            case 4:
                                // Options 2 to 4 open help pages 0 to 2 as a clipped text box
                                // under the /ti.i title, scrolled by the menu's keys.
                                helpTitleImage = resourceLoader.loadImage("/ti.i");
                                String[] lines = wrapText(helpTexts[selectedOption - 2], screenWidth - 30);
                                helpBox = new Menu(null, lines, 12, helpTitleImage.getHeight() + 15, 8, 1, screenWidth);
                                helpBox.active = false;
                                helpBox.cellHeight = 19;
                                helpBox.bordered = false;
                                helpBox.clipped = true;
                                gameMode = MODE_HELP;
                                break;
                            case 5: //退出游戏
                                // Quit hands control back to the midlet.
                                MainMidlet.exitGame();
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    case 21:
                        gameMode = MODE_TITLE;
                        break;
                }
                break;
            case MODE_HELP://帮助菜单
                helpBox.handleKey(keyCode);
                if (keyCode == 21) {
                    helpTitleImage = null;
                    System.gc();
                    gameMode = MODE_TITLE;
                }
                repaint();
                break;
            case MODE_GAME_MENU:
                if (categoryMenu.tick <= 3) {//处理输入事件
                    return;
                }
                categoryMenu.handleKey(keyCode);
                if (keyCode == 21) {
                    headerImage = null;
                    categoryMenu = null;
                    gameMode = MODE_MAP;
                }
                break;
            case MODE_INTRO:
                // This sets ignoreKeys and never clears it here, so all later keys are dropped. The
                // scroll jumps to its end: the last item's offset plus 16, with every item
                // counted.
                ignoreKeys = true;
                skipIntro = true;
                animTick = introImageTicks[introImageNames.length - 1] + 16;
                introPagesShown = introImageNames.length;
                break;
            case MODE_SYSTEM_MENU:
                // The system menu ignores keys for its first 3 ticks, and key 21 returns to the
                // mode saved in menuState.
                if (systemMenu.tick <= 3) {
                    return;
                }
                systemMenu.handleKey(keyCode);
                if (keyCode == 21) {
                    systemMenu = null;
                    System.gc();
                    if (categoryMenu != null) {
                        categoryMenu.reset();
                    }
                    gameMode = menuState;
                }
                break;
            case MODE_SETTINGS:
                if (settingsMenu.tick <= 3) {//处理输入事件
                    return;
                }
                settingsMenu.handleKey(keyCode);
                // Key 21 returns to the system menu, which is still built.
                if (keyCode == 21) {
                    settingsMenu = null;
                    frame = 0;
                    System.gc();
                    systemMenu.reset();
                    gameMode = MODE_SYSTEM_MENU;
                }
                break;
            case MODE_BATTLE:
                // Once the battle is over, keys only reset resultCountdown.
                if (battleOver) {
                    resultCountdown = 0;
                    return;
                }
                // ignoreKeys blocks re-entry while the selection moves. On the confirm path it stays
                // set through changeScene(52).
                ignoreKeys = true;
                // With a target already chosen, keys 1 and 6 move it among the living enemies.
                moveSelection(enemyUnits, keyCode);
                if (activeMemberIdx != -1) {
                    if (((actionMenu != null))) {
                        switch (keyCode) {
                            // Key 21 drops the target and reopens the action menu.
                            case 21:
                                releaseSelectedUnit(targetingParty);
                                actionMenu.reset();
                                actionMenu.active = true;
                                busy = true;
                                break;
                            case 20:
                            case 22:
                            case 53:
                                ignoreKeys = true;
                                // Confirm clears the target mark and starts the hero's dash;
                                // handleState(53) releases the keys again once the blow has
                                // settled.
                                enemyUnits[activeMemberIdx].selected = false;
                                actionMenu = null;
                                System.gc();
                                busy = true;
                                changeScene(SCENE_HERO_DASH);
                                return;
                        }
                    }
                }
                if (actionMenu != null && actionMenu.active) {
                    actionMenu.handleKey(keyCode);
                }
                ignoreKeys = false;
                break;
            case MODE_STATUS:
                if (equipSlotMenu.tick <= 3) {
                    return;
                }
                equipSlotMenu.handleKey(keyCode);
                // Up and down keys (1, '2' 50, 6, '8' 56) choose a slot; left and right keys (2,
                // '4' 52, 5, '6' 54) cycle that slot's equipment.
                if (keyCode == 1
                        || keyCode == 50
                        || keyCode == 6
                        || keyCode == 56
                        || keyCode == 2
                        || keyCode == 52
                        || keyCode == 5
                        || keyCode == 54) {
                    subIndex = 0;
                    if (keyCode == 2 || keyCode == 52) {
                        cycleEquipment(-1);
                    } else if (keyCode == 5 || keyCode == 54) {
                        cycleEquipment(1);
                    } else {
                        selectedSlot = equipSlotMenu.getSelectedIndex();
                    }
                    byte roleId = getMember(currentSlot).roleIndex;
                    byte armType = equipSlots[roleId][selectedSlot];
                    // A real item in the slot gets a tooltip with its name, description, required
                    // level, and whether the member's level suffices.
                    if (armType >= 0 && armType < itemCounts.length) {
                        if (statBox != null) {
                            // A tooltip younger than 4 ticks is kept, and the key stops here.
                            if (statBox.tick <= 3) {
                                return;
                            }
                            statBox = null;
                        }
                        String msg = "";
                        byte state = 0;
                        int level = readItemStat(armType, 4);
                        msg = inventoryNames[armType] + "：" + inventoryDescs[armType] + "\n" + "等级要求：" + level + "\n";
                        state = 1;
                        if (levels[roleId] >= level) {
                            state = -1;
                            msg += "装备使用成功";
                        } else {
                            msg += "装备使用失败";
                        }
                        String[] lines = wrapText(msg, 140);
                        statBox = new Menu(null, lines, 0, 0, lines.length, 1, 150);
                        statBox.active = false;
                        statBox.lastItemState = state;
                        statBox.cellHeight = 18;
                        statBox.x = 170;
                        int w = statBox.getWidth();
                        // Slots 0, 1 and 3 place the box 22 pixels past the slot's coordinate;
                        // slots 2 and 4 end the box at that coordinate.
                        switch (selectedSlot) {
                            case 0:
                            case 1:
                            case 3:
                                statBox.x = equipSlotY[selectedSlot] + 22;
                                break;
                            case 2:
                            case 4:
                                statBox.x = equipSlotY[selectedSlot] - w;
                                break;
                        }

                        equipSlotMenu.reset();
                        messageShown = true;
                    } else {
                        statBox = null;
                    }
                    refreshSlotIcons(currentSlot);
                }
                // Key 22 moves to the next party member, wrapping to the first.
                if (keyCode == 22) {
                    if (statBox != null) {
                        statBox = null;
                    }
                    currentSlot++;
                    if (currentSlot >= activeEntities.size()) {
                        currentSlot = 0;
                    }
                    refreshSlotIcons(currentSlot);
                } else if (keyCode == 21) {//返回
                    // Key 21 frees every status image and returns to the game menu.
                    for (int i = 0; i < armImages.length; i++) {
                        armImages[i] = null;
                    }
                    for (int i = 0; i < statusImages.length; i++) {
                        statusImages[i] = null;
                    }
                    numberImage = null;
                    arrowImage = null;
                    statBox = null;
                    currentSlot = 0;
                    System.gc();
                    frame = 0;
                    gameMode = MODE_GAME_MENU;
                    categoryMenu.reset();
                }
                break;
            case MODE_BATTLE_SKILLS:
                // Battle skill list. Key 21 drops a chosen target, or, with none chosen, closes
                // the list back to the action menu.
                skillMenu.handleKey(keyCode);
                Actor[] units = enemyUnits;
                if (keyCode == 21) {
                    if (activeMemberIdx != -1) {
                        releaseSelectedUnit(targetingParty);
                        skillMenu.active = true;
                        skillMenu.reset();
                        targetsAll = false;
                        targetingParty = false;
                        gameMode = MODE_BATTLE_SKILLS;
                    } else {
                        skillMenu = null;
                        actionMenu.reset();
                        busy = true;
                        gameMode = MODE_BATTLE;
                    }
                    System.gc();
                } else if (isSelectKey(keyCode) && skillSlots[playerUnits[activeQueue[0]].roleIndex][skillMenu.getSelectedIndex()] >= 0) {
                    activeSkill = skillSlots[playerUnits[activeQueue[0]].roleIndex][skillMenu.getSelectedIndex()];
                    if (currentMp[playerUnits[activeQueue[0]].roleIndex] < readSkillStat(activeSkill, 2)) {
                        showDialog("法力不足，无法使用此武术！", 1000);
                        skillMenu.reset();
                        gameMode = MODE_BATTLE_SKILLS;
                    } else {
                        ignoreKeys = true;
                        if (activeMemberIdx == -1) {
                            boolean searching = true;
                            int index = 0;
                            // 从第一个可选的目标开始选择
                            while (searching) {
                                // Skills 0 and 1 aim at the party, and skills 7, 3, 6, 10 and 1
                                // mark the whole side.
                                if (activeSkill <= 1) {
                                    units = playerUnits;
                                    targetingParty = true;
                                    playerUnits[activeQueue[0]].selected = false;
                                }
                                if (!units[index].isDead) {
                                    switch (activeSkill) {
                                        case 7:
                                        case 3:
                                        case 6:
                                        case 10:
                                        case 1:
                                            targetsAll = true;
                                            break;
                                        default:
                                            targetsAll = false;
                                            break;
                                    }
                                    if (targetsAll) {
                                        for (int unitIndex = 0; unitIndex < units.length; unitIndex++) {
                                            units[unitIndex].selected = true;
                                        }
                                    } else {
                                        units[index].selected = true;
                                    }
                                    activeMemberIdx = index;
                                    searching = false;
                                } else {
                                    index++;
                                    if (index > units.length - 1) {
                                        index = 0;
                                    }
                                }
                            }
                            skillMenu.active = false;
                            // Only the key guard restarts: the confirm below reads the skill at
                            // the selected row again.
                            skillMenu.tick = 0;
                            refresh();
                            ignoreKeys = false;
                            return;
                        }
                    }
                }
                // Later keys move the mark among the chosen side unless the skill hits all.
                if (targetingParty) {
                    units = playerUnits;
                }
                if (!targetsAll) {
                    moveSelection(units, keyCode);
                }
                if (activeMemberIdx != -1) {
                    // Confirm with a target starts the cast (scene 58), loads its images and
                    // damage, and pays the MP.
                    if (isSelectKey(keyCode)) {
                        ignoreKeys = true;
                        for (int k = 0; k < units.length; k++) {
                            units[k].selected = false;
                        }
                        busy = true;
                        gameMode = MODE_BATTLE;
                        changeScene(SCENE_HERO_SKILL);
                        loadSceneImages(activeSkill, targetingParty);
                        currentMp[playerUnits[activeQueue[0]].roleIndex] -= readSkillStat(activeSkill, 2);
                        skillMenu = null;
                        actionMenu = null;
                        System.gc();
                        ignoreKeys = false;
                        return;
                    }
                }
                break;
            case MODE_SKILLS:
                if (skillMenu.tick <= 3) {
                    return;
                }
                skillMenu.handleKey(keyCode);
                // Key 22 shows the next member's skills.
                if (keyCode == 22) {
                    currentSlot++;
                    if (currentSlot >= activeEntities.size()) {
                        currentSlot = 0;
                    }
                    openSkillMenu(currentSlot, 0);
                } else if (keyCode == 21) {
                    currentSlot = 0;
                    skillMenu = null;
                    armImages[0] = null;
                    armImages[1] = null;
                    System.gc();
                    categoryMenu.reset();
                    gameMode = MODE_GAME_MENU;
                } else if (skillMenu.active && skillMenu.getSelectedIndex() >= 0 && (keyCode == 20 || keyCode == 53)) {
                    // The skill message comes from the current member's skill slot at the selected
                    // menu row; an empty list has no row to describe.
                    int i = skillSlots[((Actor) activeEntities.elementAt(currentSlot)).roleIndex][skillMenu.getSelectedIndex()];
                    showDialog(skillMessages[i], 0);
                }
                break;
            case MODE_PAUSED:
                // The pause prompt ignores keys for its first 3 ticks; its only entry resumes the
                // battle through onMenuAction.
                if (pauseMenu.tick <= 3) {
                    return;
                }
                pauseMenu.handleKey(keyCode);
                break;
        }
    }


    /**
     * Any key release stops walking: all four held flags clear, so a diagonal stops when either of
     * its keys is let go.
     */
    public void keyReleased(int keyCode) {
        leftHeld = false;
        rightHeld = false;
        downHeld = false;
        upHeld = false;
        hasEnded = false;
    }



    /**
     * Removes every particle sprite.
     */
    public void clearMessages() {
        effects.removeAllElements();
    }



    /**
     * The entity at contactEntityId is turned to face the player when it is interactive.
     * syncDirection is used when it already faces that way, faceOpposite otherwise. Then play
     * resumes in state 5, mode 11.
     */
    private void reviveHero() {
        // endBattle frees the battle data and switches back to the map music first.
        endBattle();
        if (getEntity(contactEntityId).interactive) {
            if (getEntity(contactEntityId).direction == player.direction) {
                getEntity(contactEntityId).faceOpposite(player.direction);
            } else {
                getEntity(contactEntityId).faceOpposite(player.direction);
            }
        }

        scriptState = SCRIPT_IDLE;
        gameMode = MODE_MAP;
    }



    /**
     * Party member at a position in activeEntities; position 0 is the player.
     */
    public Actor getMember(int i) {
        return (Actor) activeEntities.elementAt(i);
    }


    /**
     * Shows the equipment icons of one member's five slots from armImages[2], indexed by item.
     * Empty slots and the wrap marker show nothing.
     */
    private void refreshSlotIcons(int slot) {
        byte character = getMember(slot).roleIndex;
        for (int i = 0; i < 5; i++) {
            if (equipSlots[character][i] >= 0 && equipSlots[character][i] < itemCounts.length) {
                equipSlotMenu.icons[i] = armImages[2][equipSlots[character][i]];
            } else {
                equipSlotMenu.icons[i] = null;
            }
        }
    }



    /**
     * 在物品区间内按步长查找一件可装备且尚有剩余数量的物品，找到则记入装备槽
     */
    private boolean findFreeSlot(int member, int slot, int from, int to, int step) {
        // Bounds are clamped to -1 and itemCounts.length; a start above the end makes the walk go
        // downward.
        if (from < -1) {
            from = -1;
        }
        if (to > itemCounts.length) {
            to = itemCounts.length;
        }
        int dir = 1;
        if (from > to) {
            dir = -1;
        }
        if (dir > 0) {
            for (int i = from; i < to; i += step) {
                if (itemCounts[i] > 0) {
                    if (readItemStat(i, kindColumn) == member) {
                        // An item qualifies when its column 1 equals member and its column 2
                        // equals slot or 9, which fits any slot.
                        if (readItemStat(i, roleColumn) == slot || readItemStat(i, roleColumn) == 9) {
                            //已经被装备的数量
                            int equippedCount = 0;
                            for (int k = 0; k < 3; k++) {
                                if (equipSlots[k][member] == i) {
                                    equippedCount++;
                                }
                            }
                            // It is taken only while fewer copies are in use than owned: two owned
                            // and one in use leaves one free.
                            if (equippedCount < itemCounts[i]) {
                                equipSlots[slot][member] = (byte) i;
                                return true;
                            }
                        }
                    }
                }
            }
        } else if (dir < 0) {
            for (int i = from; i > to; i -= step) {
                if (itemCounts[i] > 0) {
                    if (readItemStat(i, kindColumn) == member) {
                        if (readItemStat(i, roleColumn) == slot || readItemStat(i, roleColumn) == 9) {
                            int equippedCount = 0;
                            for (int k = 0; k < 3; k++) {
                                if (equipSlots[k][member] == i) {
                                    equippedCount++;
                                }
                            }
                            if (equippedCount < itemCounts[i]) {
                                equipSlots[slot][member] = (byte) i;
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    // Steps the equipment in the selected slot forward or backward, wrapping past either end
    private void cycleEquipment(int direction) {
        int slot = equipSlotMenu.getSelectedIndex();
        byte roleId = getMember(currentSlot).roleIndex;
        byte oldItem = equipSlots[roleId][slot];
        // The old item's bonus comes off before the search, so the stats follow whatever ends up
        // in the slot.
        applyBonus(roleId, oldItem, slot, -1);

        if (direction > 0) {
            // Forward from the end marker restarts from index 0; backward from empty (-1) starts
            // from the end.
            if (equipSlots[roleId][slot] == itemCounts.length) {
                equipSlots[roleId][slot] = -1;
            }
            findFreeSlot(slot, roleId, equipSlots[roleId][slot] + 1, itemCounts.length, 1);
        } else {
            if (equipSlots[roleId][slot] == -1) {
                equipSlots[roleId][slot] = (byte) itemCounts.length;
            }
            findFreeSlot(slot, roleId, equipSlots[roleId][slot] - 1, -1, 1);
        }
        // Nothing new was found, so the slot parks on the marker for its direction: -1 going
        // forward, itemCounts.length going backward. The next press then wraps.
        if (oldItem == equipSlots[roleId][slot]) {
            if (direction > 0) {
                equipSlots[roleId][slot] = -1;
            } else {
                equipSlots[roleId][slot] = (byte) itemCounts.length;
            }
        }
        // applyBonus ignores -1 and itemCounts.length, so an empty slot adds nothing.
        applyBonus(roleId, equipSlots[roleId][slot], slot, 1);
    }


    /**
     * Item grid of the usable items, kind 5 and above, with their counts taken from itemCounts.
     */
    public Menu buildItemMenu() {
        Image[] images = getVisibleArmImages();
        Menu itemMenu = new Menu(images, 0, 0, 2, 4);
        itemMenu.cellWidth = 25;
        itemMenu.cellHeight = 25;
        itemMenu.values = itemCounts;
        itemMenu.bordered = false;
        return itemMenu;
    }


    /**
     * Menu callback. src identifies the menu and selected its chosen entry. Each branch serves one
     * screen: shop purchases, rank/revive, pause, the game menu, the system menu, settings, battle
     * actions and item use.
     */
    public void onMenuAction(Object src, int id, int selected) {

        if (src == equipMenu) {
            System.out.println("=============================" + gameState.keyCode + gameState.stageCode);
            // Each shop index from 0 to 29 sends a purchase message naming its item; only a
            // successful send adds that item index to the inventory.
            switch (equipMenu.getSelectedIndex()) {
                case 0:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个皮盔，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 1:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个金铜盔，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 2:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个龙王盔，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 3:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个翡翠铠，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 4:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个白金铠，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 5:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个凤凰铠，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 6:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个清风剑，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 7:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个乌龙剑，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 8:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个神护剑，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 9:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个重藤弓，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 10:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个龙文弓，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 11:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个胜神弓，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 12:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个骷髅杖，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 13:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个精灵杖，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 14:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个玛雅杖，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 15:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个皮盾，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 16:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个翡翠盾，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 17:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个黄金盾，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 18:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个皮靴，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 19:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个疾风靴，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 20:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个闪电靴，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 21:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个火腿，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 22:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个小红瓶，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 23:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个大红瓶，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 24:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个青果，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 25:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个小蓝瓶，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 26:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个大蓝瓶，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 27:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个地灵之水，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 28:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个天王之水，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 29:
                    if (gameState.sendSms(gameState.keyCode, gameState.stageCode + "短信购买 得到1个炸弹，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                default:
                    break;
            }
        } else if (src == menu) {
            switch (selected) {
                case 0:
                    // Rank: a successful send runs /end.s, and a failed send returns to the title
                    // through leaveMap(0).
                    if (gameState.sendSms(gameState.keyCode, gameState.newStageCode + levels[0] + "i0i0")) {
                        loadScript(commonLoader, "/end.s");
                    } else {
                        leaveMap(0);
                    }
                    break;
                case 1:
                    // Revive: success brings the party back in place and returns to the map, and
                    // failure runs /end.s.
                    if (gameState.sendSms(gameState.keyCode, gameState.nextStageCode + "复活 已经复活，补满生命，继续游戏！")) {
                        reviveParty();
                        gameMode = MODE_MAP;
                    } else {
                        loadScript(commonLoader, "/end.s");
                    }
                    break;
                default:
                    break;
            }
        } else if (src == pauseMenu) {
            if (selected == 0) {
                gameMode = pausedBattleMode;
                busy = true;
                pauseMenu = null;
                System.gc();
                // Reactivate the menu that was open before the prompt
                if (battleOver) {
                    if (resultMenu != null) {
                        resultMenu.activate();
                    }
                } else if (gameMode == MODE_BATTLE_SKILLS && activeMemberIdx < 0) {
                    skillMenu.activate();
                } else if (gameMode == MODE_MEMBER_PICKER) {
                    memberPickerMenu.activate();
                } else if (gameMode == MODE_ITEMS) {
                    bagDetailMenu.activate();
                } else if (gameMode == MODE_BATTLE && actionMenu != null && activeMemberIdx < 0) {
                    actionMenu.activate();
                }
            }
        } else if (src == categoryMenu) {
            switch (selected) {
                // Status screen: loads portraits, equipment icons, labels and digits, and places
                // the five slot icons for member 0.
                case 0:
                    statusImages[0] = commonLoader.loadImage("/role.i");
                    armImages[0] = BaseCanvas.splitImage(statusImages[0], 16, 15, -1);
                    armImages[1] = new Image[activeEntities.size()];
                    armImages[2] = BaseCanvas.splitImage(commonLoader.loadImage("/arm.i"), 16, 16, -1);
                    for (int memberIdx = 0; memberIdx < armImages[1].length; memberIdx++) {
                        armImages[1][memberIdx] = armImages[0][getMember(memberIdx).roleIndex];
                    }
                    statusImages[1] = commonLoader.loadImage("/mo.i");
                    statusImages[2] = commonLoader.loadImage("/st.i");
                    statusImages[3] = commonLoader.loadImage("/p.i");
                    arrowImage = commonLoader.loadImage("/ar.i");
                    numberImage = commonLoader.loadImage("/num.i");
                    Image[] images = new Image[5];
                    equipSlotMenu = new Menu(images, 0, 0, 5, 1);
                    equipSlotMenu.setPositions(equipSlotX, equipSlotY);
                    equipSlotMenu.activate();
                    equipSlotMenu.hideFrame();
                    refreshSlotIcons(0);
                    gameMode = MODE_STATUS;
                    break;
                case 1:
                    // Items: at least one usable item is needed, and any portrait set in
                    // armImages[1] is dropped to make room for item icons.
                    if (!hasAvailableUnits()) {
                        showDialog("没有任何物品", 1500);
                        break;
                    }
                    if (armImages[1] != null) {
                        armImages[1] = null;
                        System.gc();
                    }
                    openItemMenu();
                    break;
                case 2:
                    // Skills: shows the first member's list; a member with no skills (choiceCounts
                    // -1) gets the no-skills dialog instead.
                    armImages[0] = BaseCanvas.splitImage(commonLoader.loadImage("/role.i"), 16, 15, -1);
                    armImages[1] = new Image[activeEntities.size()];
                    for (int memberIdx = 0; memberIdx < armImages[1].length; memberIdx++) {
                        armImages[1][memberIdx] = armImages[0][getMember(memberIdx).roleIndex];
                    }
                    if (choiceCounts[getMember(0).roleIndex] < 0) {
                        showDialog(noSkillsText, 1500);
                        break;
                    }
                    openSkillMenu(0, 0);
                    break;
                case 3:
                    showDialog(scrollText, 0);
                    break;
                case 4:
                    menuState = MODE_GAME_MENU;
                    openSystemMenu();
                    break;
                default:
                    break;
            }
        } else if (src == systemMenu) {
            switch (selected) {
                case 0:
                    // Save, then drop both menus. saveGame's dialog opened on top of the system
                    // menu, and with both menus gone its closing key returns to map mode.
                    saveGame();
                    systemMenu = null;
                    if (categoryMenu != null) {
                        categoryMenu = null;
                    }
                    System.gc();
                    break;
                case 1:
                    // Continue: clears the map with leaveMap(1), which leaves the music running,
                    // then loadGame(canLoad) restores the save, or starts a new game when there is
                    // none.
                    gameMode = STATE_NONE;
                    refresh();
                    leaveMap(1);
                    loadGame(canLoad);
                    break;
                case 2:
                    openSettingsMenu();
                    break;
                case 3:
                    // Back to title: leaveMap(0) closes the map music and rebuilds the title
                    // screen.
                    categoryMenu = null;
                    System.gc();
                    leaveMap(0);
                    break;
                default:
                    break;
            }
        } else if (src == settingsMenu) {
            switch (selected) {
                case 0:
                    // Each entry toggles its flag, stores it, and rewrites both labels.
                    if (settings[0] == 1) {
                        setSound(false);
                    } else {
                        setSound(true);
                    }
                    refreshOptionLabels();
                    break;
                case 1:
                    if (settings[1] == 1) {
                        setVibrate(false);
                    } else {
                        setVibrate(true);
                    }
                    refreshOptionLabels();
                    break;
                default:
                    break;
            }
        } else if (src == actionMenu) {
            switch (selected) {
                case 0:
                    // Attack: marks the first living enemy; keys then move the mark and confirm
                    // starts the dash.
                    busy = false;
                    selectNextFreeUnit();
                    break;
                case 1:
                    // Magic: a hero with no skills gets the no-skills dialog; otherwise the battle
                    // skill list opens for the front hero.
                    if (choiceCounts[playerUnits[activeQueue[0]].roleIndex] < 0) {
                        showDialog(noSkillsText, 1500);
                        gameMode = MODE_BATTLE;
                        break;
                    }
                    busy = false;
                    openSkillMenu(activeQueue[0], 1);
                    break;
                case 2:
                    // Defend: the hero's turn ends without acting, and defendingMember raises its
                    // defense on the next enemy hit against it.
                    defendingMember = activeQueue[0];
                    killSelectedUnit();
                    closeBattleMenus();
                    break;
                case 3:
                    // Item: at least one usable item is needed. The grid opens over the battle,
                    // and its key 21 brings the action menu back.
                    if (!hasAvailableUnits()) {
                        showDialog("没有任何物品", 1500);
                        gameMode = MODE_BATTLE;
                        break;
                    }
                    busy = false;
                    armImages[1] = null;
                    System.gc();
                    openItemMenu();
                    break;
                case 4:
                    // Retreat succeeds only half of the time
                    if (random.nextInt() % 2 != 0) {
                        showDialog("撤退失败！", 1000);
                        killSelectedUnit();
                        closeBattleMenus();
                        gameMode = MODE_BATTLE;
                        break;
                    }
                    busy = false;
                    // A successful retreat brings fallen members back at 1 HP before the battle is
                    // torn down.
                    reviveParty();
                    // As at the end of a fight (scene 57): script input comes back, which a
                    // battle dialog (撤退失败！) had held in state 4.
                    stopScript();
                    endBattle();
                    clearMessages();
                    System.gc();
                    gameMode = MODE_MAP;
                    break;
                default:
                    break;
            }
        } else if (src == bagDetailMenu) {
            // A usable item opens the member picker: the grid cell must be filled, the item owned,
            // and its kind not 8.
            if (cellStates[bagDetailMenu.getSelectedIndex()] >= 0 && itemCounts[cellStates[bagDetailMenu.getSelectedIndex()]] > 0 && readItemStat(cellStates[bagDetailMenu.getSelectedIndex()], 1) != 8) {
                memberNames = new String[activeEntities.size()];
                for (int memberIdx = 0; memberIdx < activeEntities.size(); memberIdx++) {
                    Actor actor = (Actor) activeEntities.elementAt(memberIdx);
                    memberNames[memberIdx] = actor.name;
                }
                memberPickerMenu = new Menu(null, memberNames, 0, 0, activeEntities.size(), 1, 63);
                memberPickerMenu.cellHeight = 20;
                memberPickerMenu.cellWidth = 63;
                memberPickerMenu.x = BaseCanvas.panelX + 30;
                memberPickerMenu.y = BaseCanvas.panelY + 50;
                memberPickerMenu.centerX();
                memberPickerMenu.centerY();
                memberPickerMenu.hideFrame();
                memberPickerMenu.activate();
                gameMode = MODE_MEMBER_PICKER;
            }
        } else if (src == memberPickerMenu) {
            byte cell = cellStates[bagDetailMenu.getSelectedIndex()];
            int slot = memberPickerMenu.getSelectedIndex();
            // Kinds 5, 6 and 7 restore HP (item column 5), MP (column 6) or both. One item is used
            // up, and at zero its grid cell empties. Other kinds close the picker with no effect.
            if (cell >= 0 && readItemStat(cell, 1) >= 5 && readItemStat(cell, 1) <= 7) {
                if (readItemStat(cell, 1) == 5) {
                    healPlayer(slot, cell);
                } else if (readItemStat(cell, 1) == 6) {
                    restoreMp(slot, cell);
                } else if (readItemStat(cell, 1) == 7) {
                    healPlayer(slot, cell);
                    restoreMp(slot, cell);
                }
                itemCounts[cell]--;

                if (itemCounts[cell] <= 0) {
                    itemCounts[cell] = 0;
                    cellStates[bagDetailMenu.getSelectedIndex()] = -1;
                    bagDetailMenu.icons[bagDetailMenu.getSelectedIndex()] = null;
                    bagDetailMenu.values = itemCounts;
                }
            }
            if (memberPickerMenu != null) {
                memberPickerMenu = null;
                System.gc();
            }
            bagDetailMenu.activate();
            gameMode = MODE_ITEMS;
        }
    }


    /**
     * Adds item column 5 to a member's HP, capped at its maximum; slot is a party position, mapped
     * to its role.
     */
    public void healPlayer(int slot, int itemId) {
        byte roleId = ((Actor) activeEntities.elementAt(slot)).roleIndex;
        currentHp[roleId] += readItemStat(itemId, 5);
        if (currentHp[roleId] > maxHp[roleId]) {
            currentHp[roleId] = maxHp[roleId];
        }
    }


	/**
	 * Item column 6 is the MP restored.
	 */
	public void restoreMp(int entityIndex, int itemId) {
		byte roleId = ((Actor) activeEntities.elementAt(entityIndex)).roleIndex;
		currentMp[roleId] += readItemStat(itemId, 6);
		// MP is capped at the per-role limit held in maxMp.
		if (currentMp[roleId] > maxMp[roleId]) {
			currentMp[roleId] = maxMp[roleId];
		}
	}


	/************************
	 * 场景 *
	 ************************/
	public void changeScene(int scene) {
		refresh();
		GameCanvas.currentScene = scene;
		sceneFrame = 0;
		busy = true;
		switch (scene) {
		case SCENE_HERO_DASH: { // -- 冲刺
			targetsAll = false;
			attacking = true;
			// The hero's damage is rolled before the dash is drawn, so the number shown is the one
			// applied.
			computeDamage(0);
			centerX = unitX[activeQueue[0]];
			centerY = unitY[activeQueue[0]];
			offsetX = unitX[activeQueue[0]] - unitX[activeMemberIdx];
			offsetY = unitY[activeQueue[0]] - unitY[activeMemberIdx];
			break;
		}
		// //////////////////////// 己方攻击开始
		case SCENE_HERO_STRIKE: // 画面震动
			heroStriking = true;
			vibrate();
			break;
		case SCENE_HERO_SKILL: { // 攻击效果显示
			heroCasting = true;
			// posX/posY are the caster's screen position, from which skill 6 flies.
			centerX = posX = Actor.partyBaseX + unitX[activeQueue[0]];
			centerY = posY = Actor.partyBaseY - 5 + unitY[activeQueue[0]];
			offsetX = unitX[activeQueue[0]] - unitX[activeMemberIdx];
			offsetY = unitY[activeQueue[0]] - unitY[activeMemberIdx];
			break;
		}
		// //////////////////////// 己方攻击结束
		// //////////////////////// 敌方攻击开始
		case SCENE_ENEMY_STRIKE: // 画面震动
			isEnemyAttack = true;
			vibrate();
			break;
		case SCENE_ENEMY_SKILL: { // 攻击效果显示
			enemyCasting = true;
			closeBattleMenus();
			gameMode = MODE_BATTLE;
			for (int i = 0; i < playerUnits.length; i++) {
				playerUnits[i].highlighted = false;
			}
			{
				// Random living hero. livingHeroes[0] is the count, so the pick falls in 1 to
				// count. With two alive, nextInt() % 2 is -1 to 1, abs gives 0 or 1, and adding 1
				// picks entry 1 or 2.
				targetIndex = livingHeroes[Math.abs(random.nextInt()
						% livingHeroes[0]) + 1];
			}

			// The enemy casts its own skillType. loadSceneImages also rolls damageToHero, since
			// enemyCasting is set.
			activeSkill = enemyUnits[enemyReadyQueue[0]].skillType;
			loadSceneImages(activeSkill, false);
			// The cost comes from skill column 2, as for heroes.
			enemyUnits[enemyReadyQueue[0]].skillPoints -= readSkillStat(activeSkill, 2);
			break;
		}

		case SCENE_ENEMY_DASH: // 转换效果
			heroStriking = false;
			attacking = false;
			closeBattleMenus();
			for (int i = 0; i < playerUnits.length; i++) {
				playerUnits[i].highlighted = false;
			}
			gameMode = MODE_BATTLE;
			enemyDashing = true;
			{

				targetIndex = livingHeroes[Math.abs(random.nextInt()
						% livingHeroes[0]) + 1];
			}
			// 对人伤害计算用
			computeDamage(1);
			centerX = unitX[enemyReadyQueue[0]];
			centerY = unitY[enemyReadyQueue[0]];
			offsetX = unitX[targetIndex] - unitX[enemyReadyQueue[0]];
			offsetY = unitY[targetIndex] - unitY[enemyReadyQueue[0]];
			break;
		// //////////////////////// 敌方攻击结束
		}
	}


	/**
	 * Repaints and waits until paint has run, so the code after this call sees the frame drawn.
	 */
	public void refresh() {
		repaint();
		serviceRepaints();
	}


	/************************
	 * 更新画面 *
	 ************************/
	public void update() {
		// Each living hero's gauge fills by chargeRate. A gauge reaching actionThreshold is
		// clamped and the hero joins activeQueue once.
		for (int i = 0; i < playerUnits.length; i++) {
			Actor member = playerUnits[i];
			byte roleId = member.roleIndex;
			if (!(member.isDead) && heroActionGauge[roleId] < actionThreshold[roleId]) {
				heroActionGauge[roleId] += chargeRate[roleId];
				if (heroActionGauge[roleId] >= actionThreshold[roleId]) {
					heroActionGauge[roleId] = actionThreshold[roleId];
					// Pre-increment: queueLength -1 means empty, so the first ready hero lands at
					// index 0.
					activeQueue[++queueLength] = i; // add to ready actors
				}
			}
		}

		// The front hero gets the action menu once, guarded by canChooseAction, and only between
		// attack scenes.
		if (activeQueue[0] >= 0
				&& canChooseAction[playerUnits[activeQueue[0]].roleIndex]
				&& currentScene != SCENE_HERO_STRIKE
				&& currentScene != SCENE_HERO_DASH
				&& currentScene != SCENE_HERO_SKILL
				&& currentScene != SCENE_ENEMY_SKILL
				&& currentScene != SCENE_ENEMY_DASH
				&& currentScene != SCENE_ENEMY_STRIKE) {
			canChooseAction[playerUnits[activeQueue[0]].roleIndex] = false;
			playerUnits[activeQueue[0]].highlighted = true;
			initBattleUi();
		}

		for (int i = 0; i < enemyUnits.length; i++) {
			Actor enemy = enemyUnits[i];
			if (!(enemy.isDead) && actionPoints[i] < enemy.maxAction) {
				actionPoints[i] += enemy.actionSpeed;
				if (actionPoints[i] >= enemy.maxAction) {
					actionPoints[i] = enemy.maxAction;
					// Same pre-increment rule as the player queue: readyEnemyCount of -1 means
					// none ready, and enemyReadyQueue[0] is the enemy that attacks.
					enemyReadyQueue[++readyEnemyCount] = i; // 加入准备好的敌人
				}
			}
		}

		// A ready enemy attacks only between scenes, and any target being chosen is dropped first.
		if (readyEnemyCount >= 0
				&& currentScene != SCENE_HERO_STRIKE
				&& currentScene != SCENE_HERO_DASH
				&& currentScene != SCENE_HERO_SKILL
				&& currentScene != SCENE_ENEMY_SKILL
				&& currentScene != SCENE_ENEMY_DASH
				&& currentScene != SCENE_ENEMY_STRIKE) {
				
			if (activeMemberIdx != -1) {
				releaseSelectedUnit(targetingParty);
			}
			Math.abs(random.nextInt() % 100);
			{
				changeScene(SCENE_ENEMY_DASH);
			
			}
		}

		// Scene timings: the hero dash swings at frame 5 and settles after frame 8, the strike
		// scenes settle at frame 3, and the enemy dash settles after frame 11.
		sceneFrame++;
		switch (currentScene) {
		case SCENE_RELEASE_KEYS:
			handleState(SCENE_RELEASE_KEYS);
			break;
		case SCENE_HERO_DASH:
			if (sceneFrame == 5) {
				playerUnits[activeQueue[0]].playAction(0, 600);
			}
			if (sceneFrame > 8) {
				handleState(SCENE_HERO_DASH);
			}
			break;
		case SCENE_HERO_STRIKE:
			if (sceneFrame == 3) {
				handleState(SCENE_HERO_STRIKE);
			}
			break;
		case SCENE_ENEMY_DASH:
			if (sceneFrame > 11) {
				handleState(SCENE_ENEMY_DASH);
			}
			break;
		case SCENE_ENEMY_STRIKE:
			if (sceneFrame == 3) {
				handleState(SCENE_ENEMY_STRIKE);
			}
			break;
		case SCENE_BATTLE_END:
			handleState(SCENE_BATTLE_END);
			break;
		}

		// Skill effects run beside the scene timer. Particle skills 10 and 11 spawn sprites each
		// frame and end after frame 15, skill 12 bursts once and ends after frame 10, and other
		// skills end after frame 12.
		if (heroCasting || enemyCasting) {
			int effectScene = 58;
			if (enemyCasting) {
				effectScene = 59;
			}
			switch (activeSkill) {
			case 10: {
				if (sceneFrame > 15) {
					handleState(effectScene);
				} else {
					// Skill 10: every frame up to 15 adds ten particles at random x above the top
					// edge, with a horizontal speed of dir * 15, so hero and enemy casts go
					// opposite ways.
					int particleCount = 10;
					int dir = -1;
					if (enemyCasting) {
						dir = 1;
					}
					AnimatedSprite spr = new AnimatedSprite(effectImages, particleCount,
							1);
					for (int j = 0; j < particleCount; j++) {
						spr.setParticle(j, Math.abs(random.nextInt() % screenWidth),
								-20, dir * 15, 15, 15);
					}

					effects.addElement(spr);
				}
				break;
			}
			case 11: {
				if (sceneFrame > 15) {
					handleState(effectScene);
				} else {
					// Skill 11: five particles per frame at random spots over the target, an enemy
					// for a hero cast and the chosen hero for an enemy cast.
					int particleCount = 5;
					int sideBaseX = Actor.enemyBaseX;
					int sideBaseY = Actor.enemyBaseY;
					int unitIndex = activeMemberIdx;

					if (enemyCasting) {
						sideBaseX = Actor.partyBaseX;
						sideBaseY = Actor.partyBaseY;
						unitIndex = targetIndex;
					}

					AnimatedSprite spr = new AnimatedSprite(effectImages[0],
							particleCount, 1);
					for (int j = 0; j < particleCount; j++) {
						spr.setParticle(j, sideBaseX + unitX[unitIndex]
								+ Math.abs(random.nextInt() % 40), sideBaseY
								+ unitY[unitIndex]
								+ Math.abs(random.nextInt() % 50), 0,
								-10, 10);
					}

					effects.addElement(spr);
				}
				break;
			}
			case 12: {
				// Skill 12: a single burst of 20 particles from the caster's slot on frame 1.
				if (sceneFrame == 1) {
					int particleCount = 20;
					AnimatedSprite spr = new AnimatedSprite(effectImages[0],
							particleCount, 1);
					int sideBaseX = Actor.partyBaseX;
					int sideBaseY = Actor.partyBaseY;
					int unitIndex = activeQueue[0];
					int dir = -1;
					if (enemyCasting) {
						sideBaseX = Actor.enemyBaseX;
						sideBaseY = Actor.enemyBaseY;
						unitIndex = enemyReadyQueue[0];
						dir = 1;
					}
					for (int j = 0; j < particleCount; j++) {
						spr.setParticle(j, sideBaseX + unitX[unitIndex], sideBaseY
								+ unitY[unitIndex], dir
								* Math.abs(random.nextInt() % 10),
								random.nextInt() % 10, 20);
					}

					effects.addElement(spr);
				}
				if (sceneFrame > 10) {
					handleState(effectScene);
				}
				break;
			}
			default:
				// Types 0 to 9 are images that paintBattle draws from sceneFrame; the cast ends after
				// 12 frames.
				if (sceneFrame > 12) {
					handleState(effectScene);
				}
				break;
			}
		}
		// Every battle update ends with a full repaint.
		refresh();
	}


	public void computeDamage(int mode) {
		// Defense is heroDefense scaled by 95..100 percent; e.g. 80 * 97 / 100 = 77.
		if (mode == 1) {
			// 对人伤害计算用
			heroDefenseRoll = (heroDefense[playerUnits[targetIndex].roleIndex] * (95 + Math
					.abs(random.nextInt()) % 6)) / 100;
			
			// A target equal to defendingMember takes a quarter more in integer math (77 becomes 96);
			// defendingMember is reset below, so the bonus applies to one hit only.
			if (targetIndex == defendingMember) {
				heroDefenseRoll += heroDefenseRoll / 4;
			}
			if (enemyCasting) {
				// An enemy skill attacks with skill column 3 instead of the enemy's attack value.
				damageToHero = readSkillStat(activeSkill, 3) - heroDefenseRoll;
			} else {
				// An enemy blow uses its attack scaled by 100 or 101 percent.
				enemyDamage = (enemyUnits[enemyReadyQueue[0]].attack * (100 + Math
						.abs(random.nextInt()) % 2)) / 100;
				damageToHero = enemyDamage - heroDefenseRoll;
			}

			// A result of zero or less becomes a random 10 to 19.
			if (damageToHero <= 0) {
				damageToHero = Math.abs(random.nextInt() % 10) + 10;
			}
			defendingMember = -1;
		} else {
			if (heroCasting) {
				// A hero skill deals column 3 of its row flat, ignoring defense.
				damage = readSkillStat(activeSkill, 3);
			} else {
				// 对敌伤害计算用
				baseAttack = (baseDamages[playerUnits[activeQueue[0]].roleIndex] * (100 + Math
						.abs(random.nextInt()) % 6)) / 100;
				defense = (enemyUnits[activeMemberIdx].defense * (95 + Math
						.abs(random.nextInt()) % 6)) / 100;
				damage = baseAttack - defense;

				if (damage <= 0) {
					damage = Math.abs(random.nextInt() % 10) + 10;
				}
			}
		}
	}


	/**
	 * Loads the frames of a skill and sets its damage. With keepImages set (a cast on the party)
	 * the heal is column 3 as it stands; otherwise computeDamage rolls it. Enemy casts of
	 * directional skills draw mirrored copies into new mutable images.
	 */
	public void loadSceneImages(int index, boolean keepImages) {
		if (!keepImages) {
			computeDamage((enemyCasting) ? 1 : 0);
		} else {
			damage = readSkillStat(index, 3);
		}

		switch (index) {
		case 0: {
			effectImages = new Image[2];
			effectImages[0] = commonLoader.loadImage("/mg01.i");
			effectImages[1] = commonLoader.loadImage("/mg02.i");
			break;
		}
		case 1: {
			effectImages = new Image[3];
			effectImages[0] = commonLoader.loadImage("/mg00.i");
			effectImages[1] = commonLoader.loadImage("/mg01.i");
			effectImages[2] = commonLoader.loadImage("/mg02.i");
			break;
		}
		case 2: {
			effectImages = new Image[1];
			effectImages[0] = commonLoader.loadImage("/mg3.i");
			break;
		}
		case 3: {
			effectImages = new Image[2];
			effectImages[0] = commonLoader.loadImage("/mg41.i");
			if (heroCasting) {
				effectImages[1] = commonLoader.loadImage("/mg42.i");
			} else {
				// For enemy attacks the frame is drawn mirrored into a new mutable image of the
				// same size.
				Image sourceImage = commonLoader.loadImage("/mg42.i");
				effectImages[1] = Image.createImage(sourceImage.getWidth(),
						sourceImage.getHeight());
				drawImageTransformed(effectImages[1].getGraphics(), sourceImage, 0, 0,
						FLIP_X);
				sourceImage = null;
				System.gc();

			}
			break;
		}
		case 4: {
			effectImages = new Image[3];
			effectImages[0] = commonLoader.loadImage("/mg5.i");
			effectImages[1] = commonLoader.loadImage("/mgh1.i");
			effectImages[2] = commonLoader.loadImage("/mgh2.i");
			break;
		}
		case 5: {
			effectImages = new Image[1];
			effectImages[0] = commonLoader.loadImage("/mg6.i");
			break;
		}
		case 6: {
			effectImages = new Image[2];
			if (!heroCasting) {
				Image sourceImage = commonLoader.loadImage("/mg7.i");
				effectImages[0] = Image.createImage(sourceImage.getWidth(),
						sourceImage.getHeight());
				drawImageTransformed(effectImages[0].getGraphics(),
						commonLoader.loadImage("/mg7.i"), 0, 0, FLIP_X);

				sourceImage = commonLoader.loadImage("/mg71.i");
				effectImages[1] = Image.createImage(sourceImage.getWidth(),
						sourceImage.getHeight());
				drawImageTransformed(effectImages[1].getGraphics(),
						commonLoader.loadImage("/mg71.i"), 0, 0, FLIP_X);
			} else {
				effectImages[0] = commonLoader.loadImage("/mg7.i");
				effectImages[1] = commonLoader.loadImage("/mg71.i");
			}

			// 出现位置设置
			int t = 0;
			// Skill 6 path: x advances 6 pixels per frame from 0 to 66 while y follows a wave
			// peaking at plus and minus 30.
			for (int i = 0; i < trailX.length; i++) {
				trailX[i] = 6 * t++;
			}
			trailY = new int[] { 0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26,
					-15 };
			break;
		}
		case 7: {
			effectImages = new Image[2];
			effectImages[0] = commonLoader.loadImage("/mgh1.i");
			effectImages[1] = commonLoader.loadImage("/mgh2.i");
			break;
		}
		case 8: {
			effectImages = new Image[2];
			effectImages[0] = commonLoader.loadImage("/mgh1.i");
			effectImages[1] = commonLoader.loadImage("/mgh2.i");
			break;
		}
		case 9: {
			effectImages = new Image[1];
			effectImages[0] = commonLoader.loadImage("/mg9.i");
			break;
		}
		case 10: {
			effectImages = new Image[2];
			if (heroCasting) {
				effectImages[0] = commonLoader.loadImage("/mg81.i");
				effectImages[1] = commonLoader.loadImage("/mg82.i");
			} else {
				Image sourceImage = commonLoader.loadImage("/mg81.i");
				effectImages[0] = Image.createImage(sourceImage.getWidth(),
						sourceImage.getHeight());
				drawImageTransformed(effectImages[0].getGraphics(),
						commonLoader.loadImage("/mg81.i"), 0, 0, FLIP_X);
				sourceImage = commonLoader.loadImage("/mg82.i");
				effectImages[1] = Image.createImage(sourceImage.getWidth(),
						sourceImage.getHeight());
				drawImageTransformed(effectImages[1].getGraphics(),
						commonLoader.loadImage("/mg82.i"), 0, 0, FLIP_X);
			}
			break;
		}
		case 11: {
			effectImages = new Image[1];
			effectImages[0] = commonLoader.loadImage("/mg11.i");
			break;
		}
		case 12: {
			effectImages = new Image[1];
			if (heroCasting) {
				effectImages[0] = commonLoader.loadImage("/mg12.i");
			} else if (enemyCasting) {
				Image sourceImage = commonLoader.loadImage("/mg12.i");
				effectImages[0] = Image.createImage(sourceImage.getWidth(),
						sourceImage.getHeight());
				drawImageTransformed(effectImages[0].getGraphics(),
						commonLoader.loadImage("/mg12.i"), 0, 0, FLIP_X);
			}
			break;
		}
		}

	}


    /// <summary>
    /// 处理场景切换与战斗结束后的状态变更。
    /// 根据传入的状态值执行不同的逻辑，如动画结束、伤害结算、战斗终止等。
    ///
    /// Handles scene switching and state changes after battle.
    /// Performs various logic based on passed state values,
    /// such as animation end, damage settlement, and battle termination.
    /// </summary>
    /// <param name="eventId">状态/事件 ID / Status/event ID</param>
    public void handleState(int eventId) {
        // Clear scene state / 清除场景状态
        currentScene = STATE_NONE;
        // sceneFrame is reset unless a hero cast is still running.
        if (!heroCasting) {
            sceneFrame = 0;
        }

        switch (eventId) {
        case SCENE_RELEASE_KEYS: {
            ignoreKeys = false;
            break;
        }

        // Dash over: the hero's strike follows as scene 53.
        case SCENE_HERO_DASH: {
            attacking = false;
            playerUnits[activeQueue[0]].clearImage();
            if (!heroCasting) {
                changeScene(SCENE_HERO_STRIKE);
            }
            break;
        }

        // 我方行动结算 / settle the hero's action
        case SCENE_HERO_STRIKE: {
            heroStriking = false;
            restoring = false;

            if (heroCasting) {
                heroCasting = false;
            }

            boolean killed = false;
            Actor[] targets = enemyUnits;
            int target = activeMemberIdx;
            // Cast on the party, such as a heal: skill 0 heals only the marked member, other
            // skills heal every living member, each capped at max HP.
            if (targetingParty) {
                targets = playerUnits;
                for (int i = 0; i < playerUnits.length; i++) {
                    if (!playerUnits[i].isDead) {
                        if (activeSkill == 0) {
                            i = activeMemberIdx;
                        }
                        byte slot = playerUnits[i].roleIndex;
                        currentHp[slot] += damage;
                        if (currentHp[slot] > maxHp[slot]) {
                            currentHp[slot] = maxHp[slot];
                        }
                        if (activeSkill == 0) {
                            break;
                        }
                    }
                }
            } else {
                // Enemy side: one hit on the marked enemy, or a hit on every living enemy when
                // targetsAll, with activeMemberIdx moving along.
                for (int i = 0; i < enemyUnits.length; i++) {
                    if (!enemyUnits[i].isDead) {
                        if (targetsAll) {
                            activeMemberIdx = i;
                        }
                        enemyUnits[activeMemberIdx].hp -= damage;
                        if (enemyUnits[activeMemberIdx].hp <= 0) {
                            enemyUnits[activeMemberIdx].isDead = true;
                            livingEnemies[0]--;
                            // Last enemy down: a hit burst, then straight to the rewards.
                            if (livingEnemies[0] <= 0) {
                                spawnParticles(Actor.enemyBaseX + unitX[activeMemberIdx] + enemyUnits[activeMemberIdx].width / 2,
                                        Actor.enemyBaseY + unitY[activeMemberIdx] + enemyUnits[activeMemberIdx].height / 2,
                                        40, 20, 1, 1, true);
                                handleState(SCENE_REWARDS);
                                return;
                            }
                            int queuePos = -1;
                            // enemyReadyQueue[0..readyEnemyCount] lists enemies waiting to act. The dead
                            // one is removed by shifting left and filling the end with -1.
                            for (int j = 0; j <= readyEnemyCount; j++) {
                                if (enemyReadyQueue[j] == activeMemberIdx) {
                                    queuePos = j;
                                    break;
                                }
                            }
                            if (queuePos >= 0) {
                                for (int j = queuePos; j < readyEnemyCount; j++) {
                                    enemyReadyQueue[j] = enemyReadyQueue[j + 1];
                                }
                                enemyReadyQueue[readyEnemyCount] = -1;
                                readyEnemyCount--;
                            }
                            spawnParticles(Actor.enemyBaseX + unitX[activeMemberIdx] + enemyUnits[activeMemberIdx].width / 2,
                                    Actor.enemyBaseY + unitY[activeMemberIdx] + enemyUnits[activeMemberIdx].height / 2,
                                    40, 20, 1, 1, true);
                            int listPos = -1;
                            // The count has already dropped, so the list still runs to index count
                            // + 1 while the dead enemy is found and shifted out.
                            for (int j = 1; j <= livingEnemies[0] + 1; j++) {
                                if (livingEnemies[j] == activeMemberIdx) {
                                    listPos = j;
                                    break;
                                }
                            }
                            if (listPos >= 0) {
                                for (int j = listPos; j < livingEnemies[0] + 1; j++) {
                                    livingEnemies[j] = livingEnemies[j + 1];
                                }
                            }
                            livingEnemies[livingEnemies[0] + 1] = -1;
                            killed = true;
                        }
                        if (!targetsAll) {
                            break;
                        }
                    }
                }
            }
            // The acting hero's turn ends: its gauge goes to 0 and it leaves the front of
            // activeQueue.
            if (targets[target].hp > 0 || killed) {
                playerUnits[activeQueue[0]].highlighted = false;
                heroActionGauge[playerUnits[activeQueue[0]].roleIndex] = 0;
                for (int i = 0; i < queueLength; i++) {
                    activeQueue[i] = activeQueue[i + 1];
                }
                activeQueue[queueLength] = -1;
            }
            queueLength--;
            activeMemberIdx = -1;
            // Every living hero may get the action menu again when it reaches the front of the
            // queue.
            for (int i = 0; i < playerUnits.length; i++) {
                if (!playerUnits[i].isDead) {
                    canChooseAction[playerUnits[i].roleIndex] = true;
                }
            }
            targetingParty = false;
            ignoreKeys = false;
            break;
        }

        // Enemy dash over: the blow follows as scene 55.
        case SCENE_ENEMY_DASH: {
            System.gc();
            enemyDashing = false;
            changeScene(SCENE_ENEMY_STRIKE);
            break;
        }

        // 敌方行动结算 / settle the enemy's action
        case SCENE_ENEMY_STRIKE: {
            if (enemyUnits[enemyReadyQueue[0]].actionDelay < 0) {
                enemyUnits[enemyReadyQueue[0]].actionDelay = 0;
            }
            isEnemyAttack = false;
            byte slot = playerUnits[targetIndex].roleIndex;
            currentHp[slot] -= damageToHero;
            boolean killed = false;
            // A hero reaching 0 HP dies and leaves activeQueue and livingHeroes; the last death
            // goes to the loss result.
            if (currentHp[slot] <= 0) {
                currentHp[slot] = 0;
                playerUnits[targetIndex].isDead = true;
                livingHeroes[0]--;
                ignoreKeys = true;
                closeBattleMenus();
                ignoreKeys = false;
                if (livingHeroes[0] <= 0) {
                    livingHeroes[0] = 0;
                    handleState(SCENE_REWARDS);
                    return;
                }
                int queuePos = -1;
                for (int j = 0; j <= queueLength; j++) {
                    if (activeQueue[j] == targetIndex) {
                        queuePos = j;
                        break;
                    }
                }
                if (queuePos >= 0) {
                    for (int j = queuePos; j < queueLength; j++) {
                        activeQueue[j] = activeQueue[j + 1];
                    }
                    activeQueue[queueLength] = -1;
                    queueLength--;
                }
                int listPos = -1;
                for (int j = 1; j <= livingHeroes[0] + 1; j++) {
                    if (livingHeroes[j] == targetIndex) {
                        listPos = j;
                        break;
                    }
                }
                if (listPos >= 0) {
                    for (int j = listPos; j < livingHeroes[0] + 1; j++) {
                        livingHeroes[j] = livingHeroes[j + 1];
                    }
                }
                livingHeroes[livingHeroes[0] + 1] = -1;
                killed = true;
            }
            // The enemy's turn ends: its points reset and it leaves the front of enemyReadyQueue.
            if (currentHp[slot] >= 0 || killed) {
                enemyUnits[enemyReadyQueue[0]].highlighted = false;
                actionPoints[enemyReadyQueue[0]] = 0;
                for (int i = 0; i < readyEnemyCount; i++) {
                    enemyReadyQueue[i] = enemyReadyQueue[i + 1];
                }
                enemyReadyQueue[readyEnemyCount] = -1;
                readyEnemyCount--;
            }
            for (int i = 0; i < playerUnits.length; i++) {
                if (!playerUnits[i].isDead) {
                    canChooseAction[playerUnits[i].roleIndex] = true;
                }
            }
            targetIndex = -1;
            ignoreKeys = false;
            break;
        }

        // 战斗结束 / battle end
        case SCENE_BATTLE_END: {
            // A won battle runs the contact actor's win script, or removes that actor. A lost
            // battle shows a type 1 notice, which leads to the rank/revive menu.
            battleLost = false;
            battleWon = true;
            stopScript();
            if (livingHeroes[0] > 0) {
                if (contactEntityId >= 0 && getEntity(contactEntityId).winScript != null) {
                    loadScript(resourceLoader, getEntity(contactEntityId).winScript);
                } else {
                    removeContactEntity();
                }
                gameMode = MODE_MAP;
            } else {
                battleLost = true;
            }
            endBattle();
            hudY = 0;
            gameMode = MODE_MAP;
            ignoreKeys = false;
            if (battleLost) {
                showNotice("\u6e38\u620f\u7ed3\u675f\uff01\u70b9\u51fb\u6392\u540d\u5c06\u83b7\u5f97\u7cfb\u7edf\u6218\u7ee9\u8bc4\u4f30\u5e76\u9000\u51fa;\u70b9\u51fb\u590d\u6d3b\u4eba\u7269\u5728\u539f\u5730\u6ee1\u8840\u590d\u6d3b\uff0c\u8d44\u8d391\u5143\u3002",
                        1);
            }
            break;
        }

        // Cast animation over: its images are freed and the strike (scene 53) settles the damage.
        case SCENE_HERO_SKILL: {
            heroCasting = false;
            restoring = true;
            for (int i = 0; i < effectImages.length; i++) {
                effectImages[i] = null;
            }
            System.gc();
            changeScene(SCENE_HERO_STRIKE);
            break;
        }

        // Enemy cast over: its images are freed and the blow (scene 55) settles the damage.
        case SCENE_ENEMY_SKILL: {
            enemyCasting = false;
            for (int i = 0; i < effectImages.length; i++) {
                effectImages[i] = null;
            }
            System.gc();
            changeScene(SCENE_ENEMY_STRIKE);
            break;
        }

        // 战斗奖励结算 / reward settlement
        case SCENE_REWARDS: {
            // Rewards. With a hero alive: experience, then gold on one roll in three or an item
            // otherwise, then level-ups. With none alive, only the loss result.
            ignoreKeys = true;
            busy = false;
            battleOver = true;
            if (livingHeroes[0] > 0) {
                int totalAttack = 0;
                for (int i = 0; i < enemyUnits.length; i++) {
                    totalAttack += enemyUnits[i].attack;
                }
                // Experience is total enemy attack, scaled by a random 100 to 105 percent and
                // divided by enemies.length - 1, using integer arithmetic. Example: attacks 30, 30
                // and 40 with a 103 roll give 103, divided by 2 gives 51. A lone enemy (an actor-led
                // battle without script z) divides by 1.
                int expGain = totalAttack * (100 + Math.abs(random.nextInt()) % 6) / 100 / Math.max(1, enemyUnits.length - 1);
                rewardLines = new String[activeEntities.size() + 1];
                if (Math.abs(random.nextInt()) % 3 == 1) {
                    int goldBase = 0;
                    // goldBase ends as the last unit's attack / 2, raised to 6 when below 6.
                    // Example: attack 40 gives 20, and gold is 6 plus 0 to 2.
                    for (int i = 0; i < playerUnits.length; i++) {
                        goldBase = playerUnits[i].attack / 2;
                    }
                    if (goldBase / 6 <= 0) {
                        goldBase = 6;
                    }
                    int gold = goldBase / 3 + Math.abs(random.nextInt() % (goldBase / 6));
                    addGold(gold, false);
                    rewardLines[0] = "\u5f97\u5230\u91d1\u5e01\uff1a" + gold;
                } else {
                    // The item is any index below itemCounts.length - 2, but two times in three it
                    // is replaced by one of items 21 to 26.
                    int item = Math.abs(random.nextInt() % (itemCounts.length - 2));
                    if (Math.abs(random.nextInt() % 3) != 1) {
                        item = 21 + Math.abs(random.nextInt() % 6);
                    }
                    itemCounts[item]++;
                    rewardLines[0] = "\u5f97\u5230\uff1a" + inventoryNames[item];
                }
                if (playerUnits.length == 1) {
                    rewardLines[1] = "\u7ecf\u9a8c\uff1a+" + expGain;
                } else {
                    for (int i = 0; i < playerUnits.length; i++) {
                        rewardLines[i + 1] = playerUnits[i].name + " " + "\u7ecf\u9a8c\uff1a" + "+" + expGain;
                    }
                }
                Vector levelUps = new Vector();
                // Every hero gets the full expGain, and since upgrade runs once per check, a
                // battle raises a hero at most one level.
                for (int i = 0; i < playerUnits.length; i++) {
                    byte slot = playerUnits[i].roleIndex;
                    exp[slot] = exp[slot] + expGain;
                    int oldLevel = levels[slot];
                    if (exp[slot] >= getUpgradeCost(slot)) {
                        upgrade(slot);
                    }
                    String prefix = "";
                    if (oldLevel < levels[slot]) {
                        if (playerUnits.length > 1) {
                            prefix = playerUnits[i].name + " ";
                        }
                        levelUps.addElement(prefix + "\u5347\u7ea7\u81f3\uff1a" + levels[slot]);
                    }
                }
                resultCountdown = 10;
                if (levelUps.size() > 0) {
                    levelUpLines = new String[levelUps.size()];
                    for (int i = 0; i < levelUps.size(); i++) {
                        levelUpLines[i] = (String) levelUps.elementAt(i);
                    }
                    resultCountdown = 20;
                }
            } else {
                battleWon = false;
                resultCountdown = 10;
            }
            ignoreKeys = false;
            break;
        }

        default:
            break;
        }
        System.gc();
    }


    /**
     * Stops the battle music if present, then plays the map music, which must be non-null.
     */
    public void playMapMusic() {
        if (battleMusic != null) {
            battleMusic.stop();
        }
        mapMusic.play();
    }


    /**
     * Mirror of playMapMusic with the two tunes swapped.
     */
    public void playBattleMusic() {
        if (mapMusic != null) {
            mapMusic.stop();
        }
        battleMusic.play();
    }


    /**
     * Drops the four battle menus; paint and the key handler skip any menu that is null.
     */
    public void closeBattleMenus() {
        skillMenu = null;
        bagDetailMenu = null;
        memberPickerMenu = null;
        actionMenu = null;
        System.gc();
    }


    /// <summary>
    /// 释放战斗资源并重置战斗数据
    /// Release battle resources and reset battle data
    /// </summary>
    public void endBattle() {
        for (int i = 0; i < enemyUnits.length; i++) {
            // Enemy sprites were loaded into the image cache; evicting frees them but keeps their
            // slots.
            evictCachedImage(enemyUnits[i].imageName);
        }
        // pendingSceneArg 0 stops hideNotify from treating later pauses as battle pauses.
        pendingSceneArg = 0;
        pausedMode = 0;
        battleOver = false;
        resultMenu = null;
        actionMenu = null;
        skillMenu = null;
        gaugeImage = null;
        activeQueue = null;
        enemyReadyQueue = null;
        livingHeroes = null;
        livingEnemies = null;
        canChooseAction = null;
        levelUpLines = null;
        defendingMember = -1;
        queueLength = -1;
        readyEnemyCount = -1;
        activeMemberIdx = -1;
        targetIndex = -1;
        turn = 0;
        enemyUnits = null;
        playerUnits = null;
        System.gc();
        playMapMusic();
    }


    /// <summary>
    /// 复活队伍成员，生命值至少为 1
    /// Revive party members with at least 1 HP
    /// </summary>
    public void reviveParty() {
        for (int i = 0; i < activeEntities.size(); i++) {
            ((Actor) activeEntities.elementAt(i)).isDead = false;
            byte slot = ((Actor) activeEntities.elementAt(i)).roleIndex;
            if (currentHp[slot] <= 0) {
                currentHp[slot] = 1;
            }
        }
    }


    // One step of the player in a direction 1 to 8: a diagonal moves along both of its
    // directions, each only where canMove allows; scrollView moves it or the view, and the trail
    // shifts.
    public void stepPlayer(int dir) {
        player.setAnimState(dir);
        for (int step = 0; step < player.directionPair.length; ++step) {
            player.setAnimState(player.directionPair[step]);
            if (canMove(player)) {
                scrollView(player.direction);
                if (scriptState == SCRIPT_IDLE && this.menuState == MODE_MESSAGE) {
                    this.contactEntityId = -1;
                    this.menuState = MODE_MAP;
                }
            }
        }
        player.setAnimState(dir);
        // The trail records one entry per stepPlayer call, even a blocked one, so followers stay
        // in step with the frames walked.
        shiftPositionHistory();
    }


    /**
     * Removes the contacted actor; removeEntity also clears contactEntityId.
     */
    public void removeContactEntity() {
        removeEntity(contactEntityId);
    }


    public void walkHeldDiagonal() {
        // The first held pair of keys picks the diagonal, 5 to 8. With no pair held, the player
        // does not move.
        if (upHeld && leftHeld) {
            stepPlayer(5);
        } else if (upHeld && rightHeld) {
            stepPlayer(6);
        } else if (downHeld && leftHeld) {
            stepPlayer(7);
        } else if (downHeld && rightHeld) {
            stepPlayer(8);
        }
    }


    /// <summary>
    /// 地图卷动时平移缓冲图像，只重绘新露出的瓦片
    /// Shift the map buffer on scrolling and redraw only the newly exposed tiles
    /// </summary>
    public void drawMap() {
        // The first draw after a load fills the whole buffer.
        if (mapNeedsRedraw) {
            renderBackBuffer();
            mapNeedsRedraw = false;
            return;
        }
        int mapOffsetX = getTileColumn();
        int mapOffsetY = getTileRow();
        int viewColumns = getViewColumnCount();
        int visibleRows = getViewRowCount();

        // Only a change of the top-left cell needs work. A scroll within one cell reuses the
        // buffer, and drawRumbledImage applies the offset inside the cell.
        if (bufferTileColumn != mapOffsetX || bufferTileRow != mapOffsetY) {
            int endY = mapOffsetY + visibleRows - 1;
            int endX = mapOffsetX + viewColumns - 1;

            Graphics mapGraphics = mapImage.getGraphics();
            Graphics imgGraphics = stripBuffer.getGraphics();
            imgGraphics.setColor(backgroundColor);

            // Diagonal change: shift by one cell on both axes, then redraw the exposed column and
            // row.
            if (bufferTileColumn != mapOffsetX && bufferTileRow != mapOffsetY) {
                if (bufferTileColumn > mapOffsetX && bufferTileRow > mapOffsetY) {
                    // Moving up and left: rows are copied through stripBuffer from the bottom up,
                    // each landing one cell lower and one cell right, so no row is overwritten
                    // before it is read. The left column and top row are then drawn.
                    for (int strip = viewRows - 1; strip >= 0; strip--) {
                        imgGraphics.fillRect(0, 0, stripBuffer.getWidth(), stripBuffer.getHeight());
                        imgGraphics.drawImage(mapImage, 0, -strip * cellHeight, 20);
                        mapGraphics.drawImage(stripBuffer, cellWidth, (strip + 1) * cellHeight, 20);
                    }
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, mapOffsetX, row, mapOffsetX, mapOffsetY);
                    }
                    for (int column = mapOffsetX + 1; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, mapOffsetY, mapOffsetX, mapOffsetY);
                    }
                } else if (bufferTileColumn < mapOffsetX && bufferTileRow > mapOffsetY) {
                    // Moving up and right: rows go one cell lower and one cell left through
                    // stripBuffer, then the right column and top row are drawn.
                    for (int strip = viewRows - 1; strip >= 0; strip--) {
                        imgGraphics.fillRect(0, 0, stripBuffer.getWidth(), stripBuffer.getHeight());
                        imgGraphics.drawImage(mapImage, -cellWidth, -strip * cellHeight, 20);
                        mapGraphics.drawImage(stripBuffer, 0, (strip + 1) * cellHeight, 20);
                    }
                    for (int row = mapOffsetY + 1; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, endX, row, mapOffsetX, mapOffsetY);
                    }
                    for (int column = mapOffsetX; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, mapOffsetY, mapOffsetX, mapOffsetY);
                    }
                } else if (bufferTileColumn > mapOffsetX && bufferTileRow < mapOffsetY) {
                    // Moving down and left: a single draw of the buffer into itself shifts it
                    // right and up, then the left column and bottom row are drawn.
                    mapGraphics.drawImage(mapImage, cellWidth, -cellHeight, 20);
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, mapOffsetX, row, mapOffsetX, mapOffsetY);
                    }
                    for (int column = mapOffsetX + 1; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, endY, mapOffsetX, mapOffsetY);
                    }
                } else if (bufferTileColumn < mapOffsetX && bufferTileRow < mapOffsetY) {
                    // Moving down and right: the buffer shifts left and up in place, then the
                    // right column and bottom row are drawn.
                    mapGraphics.drawImage(mapImage, -cellWidth, -cellHeight, 20);
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, endX, row, mapOffsetX, mapOffsetY);
                    }
                    for (int column = mapOffsetX; column < mapOffsetX + viewColumns - 1; column++) {
                        drawTile(mapGraphics, column, endY, mapOffsetX, mapOffsetY);
                    }
                }

                bufferTileColumn = mapOffsetX;
                bufferTileRow = mapOffsetY;

            } else {
                int bottomRow = mapOffsetY + visibleRows - 1;
                int rightColumn = mapOffsetX + viewColumns - 1;

                // View moved right: contents shift left one cell and the new right column is
                // drawn.
                if (bufferTileColumn < mapOffsetX) {
                    mapGraphics.drawImage(mapImage, -cellWidth, 0, 20);
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, rightColumn, row, mapOffsetX, mapOffsetY);
                    }
                    bufferTileColumn = mapOffsetX;

                } else if (bufferTileColumn > mapOffsetX) {
                    // View moved left: rows move one cell right through stripBuffer, bottom row
                    // first, and the new left column is drawn.
                    for (int strip = viewRows; strip >= 0; strip--) {
                        imgGraphics.fillRect(0, 0, stripBuffer.getWidth(), stripBuffer.getHeight());
                        imgGraphics.drawImage(mapImage, 0, -strip * cellHeight, 20);
                        mapGraphics.drawImage(stripBuffer, cellWidth, strip * cellHeight, 20);
                    }
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, mapOffsetX, row, mapOffsetX, mapOffsetY);
                    }
                    bufferTileColumn = mapOffsetX;

                } else if (bufferTileRow < mapOffsetY) {
                    // View moved down: contents shift up one cell and the new bottom row is drawn.
                    mapGraphics.drawImage(mapImage, 0, -cellHeight, 20);
                    for (int column = mapOffsetX; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, bottomRow, mapOffsetX, mapOffsetY);
                    }
                    bufferTileRow = mapOffsetY;

                } else if (bufferTileRow > mapOffsetY) {
                    // View moved up: rows move one cell down through stripBuffer, bottom first,
                    // then the new top row is drawn.
                    for (int strip = viewRows; strip >= 0; strip--) {
                        imgGraphics.fillRect(0, 0, stripBuffer.getWidth(), stripBuffer.getHeight());
                        imgGraphics.drawImage(mapImage, 0, -strip * cellHeight, 20);
                        mapGraphics.drawImage(stripBuffer, 0, (strip + 1) * cellHeight, 20);
                    }
                    for (int column = mapOffsetX; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, mapOffsetY, mapOffsetX, mapOffsetY);
                    }
                    bufferTileRow = mapOffsetY;
                }
            }
        }
    }


    /// <summary>
    /// 绘制地图瓦片
    /// Draw map tile
    /// </summary>
    /// <param name="g">绘制图形对象 / Graphics object</param>
    /// <param name="mapX">地图X坐标 / Map X coordinate</param>
    /// <param name="mapY">地图Y坐标 / Map Y coordinate</param>
    /// <param name="startX">起始X / Start X</param>
    /// <param name="startY">起始Y / Start Y</param>
    public void drawTile(Graphics g, int mapX, int mapY, int startX, int startY) {
        // Cells outside the map are skipped and keep whatever the buffer held there.
        if (mapX >= mapColumns || mapY >= mapRows || mapX < 0 || mapY < 0) {
            return;
        }

        g.setColor(backgroundColor);
        // Positions use << 4 relative to the buffer's top-left cell: cell (12, 5) with start (10,
        // 3) lands at (32, 32).
        g.fillRect((mapX - startX) << 4, (mapY - startY) << 4, cellWidth, cellHeight);

        byte background = getCell(mapX, mapY, 0);
        // Background 0 leaves the cleared colour; the foreground draws on top only for positive
        // bytes.
        if (background != 0) {
            g.drawImage(tileImages[background - 1],
                    (mapX - startX) << 4,
                    (mapY - startY) << 4,
                    20);
        }

        byte foreground = getCell(mapX, mapY, 1);
        if (foreground > 0) {
            g.drawImage(tileImages[foreground - 1],
                    (mapX - startX) << 4,
                    (mapY - startY) << 4,
                    20);
        }
    }


    /// <summary>
    /// 绘制地图缓冲图像，震动时加入随机偏移
    /// Draw the map buffer, with a random offset while shaking
    /// </summary>
    /// <param name="g">图形对象 / Graphics object</param>
    void drawRumbledImage(Graphics g) {
        // Offset inside the first cell: with scrollX -50, 50 >> 4 << 4 is 48, so the buffer is
        // drawn at x -2.
        int startX = scrollX + (-scrollX >> 4 << 4);
        int startY = scrollY + (-scrollY >> 4 << 4);
        int shakeX;
        int shakeY;

        if (screenShaking && shakeFrames < shakeDuration) {
            // While shaking, each axis moves by -1, 0 or 1 for shakeDuration paints.
            shakeX = random.nextInt() % 2;
            shakeY = random.nextInt() % 2;
            shakeFrames++;
        } else {
            shakeY = 0;
            shakeX = 0;
        }

        g.drawImage(mapImage, startX + shakeX, startY + shakeY, 20);
    }


    /**
     * Draws the frame in four passes over gameMode: the map layer for map-based modes (puzzles,
     * actors, explosions, spotlight, menus and HUD), the member picker, the screens drawn over it
     * (message, dialog, battle, status and others), and the full-screen intro, title and help.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (gameMode) {
            case MODE_MAP:
            case MODE_MESSAGE:
            case MODE_DIALOG:
            case MODE_CAMERA_PAN:
            case MODE_GAME_MENU:
            case MODE_SYSTEM_MENU:
            case MODE_STATUS:
            case MODE_MEMBER_PICKER:
            case MODE_ITEMS:
            case MODE_SKILLS:
            case MODE_SETTINGS:
                // Weather: every 8th frame adds a burst of particlesPerBurst particles from
                // effectFrames. Types 1 and 2 differ in start height and in the values passed to
                // setParticle.
                if (particleType > 0 && (frameCount % 8) == 0) {
                    if (particleType == 1) {
                        AnimatedSprite burst = new AnimatedSprite(this.effectFrames, particlesPerBurst, 0);
                        for (int a = 0; a < particlesPerBurst; a++) {
                            int particleX = Math.abs(random.nextInt() % screenWidth);
                            // nextInt() % n lies between -(n - 1) and n - 1, so Math.abs gives 0
                            // to n - 1. spawnSide 0 starts a particle up to 63 px left of the screen
                            // and spawnSide 3 up to 63 px right of it. Values 1 and 2 leave it on
                            // screen.
                            int spawnSide = Math.abs(random.nextInt() % 4);
                            if (spawnSide == 0) {
                                particleX = -1 * Math.abs(random.nextInt() % 64);
                            } else if (spawnSide == 3) {
                                particleX = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            burst.setParticle(a, particleX, random.nextInt() % 30 - 30,
                                    -(Math.abs(random.nextInt() % 3) + 1),
                                    8,
                                    screenHeight / 3);
                        }
                        effects.addElement(burst);
                    } else if (particleType == 2) {
                        AnimatedSprite burst = new AnimatedSprite(this.effectFrames, particlesPerBurst, 0);
                        for (int a = 0; a < particlesPerBurst; a++) {
                            int particleX = Math.abs(random.nextInt() % screenWidth);
                            int spawnSide = Math.abs(random.nextInt() % 4);
                            if (spawnSide == 0) {
                                particleX = -1 * Math.abs(random.nextInt() % 64);
                            } else if (spawnSide == 3) {
                                particleX = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            burst.setParticle(a, particleX, -1 * Math.abs(random.nextInt() % 30),
                                    (random.nextInt() % 3),
                                    4 - (a % 2),
                                    screenHeight / 2);
                        }
                        effects.addElement(burst);
                    }
                }
                // The map stays visible under item screens only when they were opened from the
                // game menu; from battle, the battle layer draws instead.
                if (gameMode != MODE_ITEMS && gameMode != MODE_MEMBER_PICKER || menuState == MODE_GAME_MENU) {
                    try {
                        // cellWidth 0 means no map has been loaded yet.
                        if (cellWidth != 0 && cellHeight != 0 && gameMode != MODE_LOADING) {
                            drawMap();
                            drawRumbledImage(g);
                            int clampedFade = 0;
                            // bonusValue climbs by 2 on every other paint until it reaches
                            // bonusTarget, so it overshoots by 1 when the gap is odd. The copy
                            // used for the marker at clampedFade / 2 - width - 20 is clamped to 120.
                            if (flashTicks != 0) {
                                if ((frameCount % 2) == 0 && fadeStep < flashTicks) {
                                    fadeStep += 2;
                                }
                                clampedFade = fadeStep;
                                if (clampedFade > 120) {
                                    clampedFade = 120;
                                }
                            }
                            // burstTimer runs 1 to 31 and then 0, a 32-paint cycle. When it reaches
                            // 10, a particle burst spawns once per cycle, within 29 px of screen
                            // centre and 20 px higher.
                            if (this.isBusy) {
                                if (burstTimer++ > 30) {
                                    burstTimer = 0;
                                }
                                if (burstTimer == 10) {
                                    this.spawnParticles(random.nextInt() % 30 + screenWidth / 2, random.nextInt() % 30 + screenHeight / 2 - 20, 50, 40, 0, 0, false);
                                }
                            }
                            // Rings draw from the outermost inward as upper half ellipses, 0 to
                            // 180 degrees, each covering part of the next.
                            if (this.ringPuzzleActive) {
                                for (int a = arcX.length - 1; a >= 0; a--) {
                                    g.setColor(arcColors[a]);
                                    g.fillArc(arcX[a] + scrollX, arcY[a] + scrollY, arcWidth[a], arcHeight[a], 0, 180);
                                }
                                // A solved puzzle fills the target arc black.
                                if (this.ringPuzzleSolved) {
                                    g.setColor(0);
                                    g.fillArc(targetX + scrollX, targetY + scrollY, innerArcWidth, innerArcHeight, 0, 180);
                                }
                            }
                            // The path cell under the player flashes through four colours, one per
                            // frame.
                            if (slotsInitialized) for (int a = 0; a < pathX.length; a++) {
                                if (((player.x + player.width / 2) / cellWidth) == pathX[a] && ((player.y + player.height) / cellHeight) == pathY[a]) {
                                    int ringColor = 0;
                                    int _c = this.frameCount % 4;
                                    switch (_c) {
                                        case 0:
                                            ringColor = 0xF1F40C;
                                            break;
                                        case 1:
                                            ringColor = 0xE5CC21;
                                            break;
                                        case 2:
                                            ringColor = 0xE59921;
                                            break;
                                        case 3:
                                            ringColor = 0x360704;
                                            break;
                                    }
                                    g.setColor(ringColor);
                                    g.fillArc((pathX[a] * cellWidth) - 5 + scrollX, (pathY[a] * cellHeight) - 5 + scrollY, cellWidth + 10, cellHeight + 10, 0, 360);
                                    break;
                                }
                            }

                            // Path: white lines join consecutive path cells, with the point image
                            // on each.
                            if (pathPointImage != null) {
                                for (int a = 0; a < pathX.length - 1; a++) {
                                    g.setColor(whiteColor);
                                    g.drawLine((pathX[a] * cellWidth) + scrollX + cellWidth / 2, (pathY[a] * cellHeight) + scrollY + cellHeight / 2, (pathX[a + 1] * cellWidth) + scrollX + cellWidth / 2, (pathY[a + 1] * cellHeight) + scrollY + cellHeight / 2);
                                    drawImageAt(g, this.pathPointImage, (pathX[a] * cellWidth) + scrollX, (pathY[a] * cellHeight) + scrollY);
                                }
                                drawImageAt(g, this.pathPointImage, (pathX[pathX.length - 1] * cellWidth) + scrollX, (pathY[pathX.length - 1] * cellHeight) + scrollY);
                            }

                            // One more flame appears every 8 frames, up to the number of flame
                            // cells, switching between two frames.
                            if (this.flameFrames != null) {
                                if (frameCount % 8 == 0) flamesShown++;
                                if (flamesShown > spriteX.length) flamesShown = spriteX.length;
                                for (int a = 0; a < flamesShown; a++) {
                                    drawImageAt(g, this.flameFrames[frameCount % 2], (spriteX[a] * cellWidth) + scrollX, (spriteY[a] * cellHeight) + scrollY);
                                }
                            }

                            if (slotsInitialized) {
                                for (int a = 0; a < queueOrder.length; a++) {
                                    // Inactive slots draw at their target position; active ones
                                    // draw at the position trackPositions gives them.
                                    if (this.slotActive[a] == false) drawImageAt(g, cachedSprites[a], (slotXs[slotTargets[a]] * cellWidth) + scrollX, (slotYs[slotTargets[a]] * cellHeight) + scrollY);
                                }
                                // Mirrors run(): while sprites are leaving, the last activeCount
                                // queue entries are on the track.
                                if (this.trackStep == slotXs.length - 1 && this.activeCount < queueSize) {
                                    for (int a = queueSize - activeCount; a < queueSize; a++) {
                                        if (slotActive[queueOrder[a]]) drawImageAt(g, cachedSprites[queueOrder[a]], (slotXs[trackPositions[queueOrder[a]]] * cellWidth) + scrollX, (slotYs[trackPositions[queueOrder[a]]] * cellHeight) + scrollY);
                                    }
                                } else {
                                    for (int a = 0; a < this.activeCount; a++) {
                                        if (this.slotActive[queueOrder[a]]) drawImageAt(g, cachedSprites[queueOrder[a]], (slotXs[trackPositions[queueOrder[a]]] * cellWidth) + scrollX, (slotYs[trackPositions[queueOrder[a]]] * cellHeight) + scrollY);
                                    }
                                }
                            }
                            // Cell (16, 17) acts as a switch. Stepping onto it (feet measured 10
                            // px below the bottom edge) adds one to cachedIndex, and so does
                            // stepping off. From 0 the sequence is 1 on, 2 off, 3 on, 4 off, 5 on.
                            // switchActionPending makes each step fire its action at most once.
                            if (this.switchImages != null) {
                                if (!this.onSwitch && (player.x + player.width / 2) / cellWidth == 16 && (player.y + player.height + 10) / cellHeight == 17) {
                                    this.onSwitch = true;
                                    this.switchSteps++;
                                    this.switchActionPending = true;
                                }
                                if (this.onSwitch && ((player.x + player.width / 2) / cellWidth != 16 || (player.y + player.height + 10) / cellHeight != 17)) {
                                    this.onSwitch = false;
                                    this.switchSteps++;
                                    this.switchActionPending = true;
                                }
                                // Steps 1 and 3 modulo 6 open a dialog that closes after 4500 ms:
                                // the answers on step 1, the prompt with the sprite icons on step
                                // 3.
                                if ((this.switchSteps % 6 == 1 || this.switchSteps % 6 == 3) && this.switchActionPending) {
                                    this.switchActionPending = false;
                                    this.menuState = gameMode;
                                    this.limitTicks = 4500;
                                    String[] boxLines = this.answerLines;
                                    int dialogWidth = screenWidth - 50;
                                    if (this.switchSteps % 6 == 3) {
                                        dialogWidth -= 30;
                                        boxLines = this.promptLines;
                                    }

                                    this.dialogScreen = new Menu(null, boxLines, 2, (screenHeight - (boxLines.length * 17)) / 2, boxLines.length, 1, dialogWidth);
                                    if (this.switchSteps % 6 == 3) {
                                        this.dialogScreen.icons = this.cachedSprites;
                                        this.dialogScreen.centerY();
                                    }
                                    this.dialogScreen.selectedIndex = -1;
                                    this.dialogScreen.noWrap = false;
                                    gameMode = MODE_DIALOG;
                                }

                                // Step 5 is 5 mod 6, so it never overlaps the dialog steps. It
                                // swaps in the path images, queues the script line "m" from
                                // commandIndex 0, then calls setState(3).
                                if (this.switchSteps == 5 && this.switchActionPending) {
                                    this.switchActionPending = false;
                                    this.pathPointImage = resourceLoader.loadImage("/ball.i");
                                    this.flameFrames = BaseCanvas.splitImage(resourceLoader.loadImage("/fire.i"), 10, 17, -1);
                                    commandQueue.removeAllElements();
                                    commandQueue.addElement("m");
                                    commandIndex = 0;
                                    setState(SCRIPT_RUNNING);
                                }
                                // The switch image follows the step count: frame 1 on even counts
                                // and frame 0 on odd ones.
                                drawImageAt(g, this.switchImages[(this.switchSteps + 1) % 2], (16 * cellWidth) + scrollX, (17 * cellHeight) + scrollY);
                            }
                            // sort entity indices by bottom edge so lower entities are drawn last
                            int[] bottomEdges = new int[entities.size()];
                            int[] drawOrder = new int[entities.size()];
                            for (int i = 0; i < bottomEdges.length; i++) {
                                bottomEdges[i] = ((Actor) entities.elementAt(i)).y + ((Actor) entities.elementAt(i)).height;
                                drawOrder[i] = i;
                            }

                            // Selection sort of the bottom edges in ascending order.
                            for (int t = 0; t < entities.size() - 1; t++) {
                                int minBottom = bottomEdges[t];
                                int minEntityIndex = drawOrder[t];
                                int minPos = t;
                                for (int j = t + 1; j < entities.size(); j++) {
                                    if (bottomEdges[j] < minBottom) {
                                        minBottom = bottomEdges[j];
                                        minEntityIndex = drawOrder[j];
                                        minPos = j;
                                    }
                                }
                                // bottomEdges and drawOrder are swapped together, so drawOrder[t] stays the entities
                                // index of key bottomEdges[t].
                                bottomEdges[minPos] = bottomEdges[t];
                                bottomEdges[t] = minBottom;
                                drawOrder[minPos] = drawOrder[t];
                                drawOrder[t] = minEntityIndex;
                            }
                            for (int a = 0; a < drawOrder.length; a++) {
                                Actor actor = (Actor) entities.elementAt(drawOrder[a]);
                                // Only visible actors inside the view are drawn, in sorted order,
                                // so lower actors cover higher ones.
                                if (actor.visible && isOnScreen(actor)) {
                                    actor.draw(g, scrollX, scrollY);
                                    if ((actor.roleIndex == 0 && this.portraitX == 2) || actor.roleIndex == 1 || actor.roleIndex == 2) {
                                        actor.tick++;
                                    }
                                }
                            }
                            if (hasMarker) drawImageAt(g, altBuffer, clampedFade / 2 - altBuffer.getWidth() - 20, 20);

                            // The selected ring blinks white on even frames, together with its
                            // inner neighbour, or the target arc for ring 0.
                            if (ringPuzzleActive && this.selectedRing >= 0 && this.selectedRing < 7 && frameCount % 2 == 0 && !ringPuzzleSolved) {
                                g.setColor(whiteColor);
                                g.drawArc(arcX[this.selectedRing] + scrollX, arcY[this.selectedRing] + scrollY, arcWidth[this.selectedRing], arcHeight[this.selectedRing], 0, 180);
                                if (this.selectedRing == 0) g.drawArc(targetX + scrollX, targetY + scrollY, innerArcWidth, innerArcHeight, 0, 180);
                                else g.drawArc(arcX[this.selectedRing - 1] + scrollX, arcY[this.selectedRing - 1] + scrollY, arcWidth[this.selectedRing - 1], arcHeight[this.selectedRing - 1], 0, 180);
                            }

                            // Explosion slots advance one bomb frame per paint. On frame 1, a
                            // player inside the blast box is pushed back; after the last frame, a
                            // bomb centred inside the blast zone runs the goal script.
                            for (int t = 0; t < effectCount; t++) {
                                if (effectActive[t]) {
                                    drawImageAt(g, this.bombFrames[effectFrame[t]], effectX[t] + scrollX, effectY[t] + scrollY);
                                    effectFrame[t]++;
                                    if (effectFrame[t] == 1) {
                                        // The blast box runs from one frame width plus 5 pixels
                                        // before the bomb to two frame widths plus 10 pixels after
                                        // it, on both axes.
                                        int a1 = effectX[t] - this.bombFrames[0].getWidth() - 5;
                                        int a2 = effectY[t] - this.bombFrames[0].getHeight() - 5;
                                        int blastRight = effectX[t] + this.bombFrames[0].getWidth() * 2 + 10;
                                        int blastBottom = effectY[t] + this.bombFrames[0].getHeight() * 2 + 10;
                                        if (player.x > a1 && player.y > a2 && player.x + player.width < blastRight && player.y + player.height < blastBottom) {
                                            byte savedDir = player.direction;
                                            player.faceOpposite(savedDir);
                                            // Three stepPlayer calls in the facing direction push
                                            // the player. The direction saved in savedDir is restored
                                            // afterwards.
                                            stepPlayer(player.direction);
                                            stepPlayer(player.direction);
                                            stepPlayer(player.direction);
                                            player.setAnimState(savedDir);
                                        }
                                    } else if (effectFrame[t] >= this.bombFrames.length) {
                                        effectActive[t] = false;

                                        int a1 = effectX[t] + this.bombFrames[0].getWidth() / 2;
                                        int a2 = effectY[t] + this.bombFrames[0].getHeight() / 2;
                                        if (a1 >= blastZoneX && a1 <= blastZoneX + blastZoneWidth && a2 >= blastZoneY && a2 <= blastZoneY + blastZoneHeight) {
                                            this.loadResources(this.goalScript);
                                        }
                                    }
                                }
                            }

                            if (spotlightOn) {
                                // Spotlight: four black rectangles leave a 64-pixel square at the
                                // player's centre, framed by the corner image flipped into each
                                // corner.
                                int x = player.screenX + player.width / 2 - 32;
                                int y = player.screenY + player.height / 2 - 32;
                                int h = 64;
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, y);
                                g.fillRect(0, y + h, screenWidth, screenHeight);
                                g.fillRect(0, y, x, h);
                                g.fillRect(x + h, y, screenWidth, screenHeight);

                                drawImageAt(g, cursorImage, x, y);
                                drawImageTransformed(g, cursorImage, x + (h - cursorImage.getWidth()), y, FLIP_X);
                                drawImageTransformed(g, cursorImage, x + (h - cursorImage.getWidth()), y + (h - cursorImage.getHeight()), FLIP_XY);
                                drawImageTransformed(g, cursorImage, x, y + (h - cursorImage.getHeight()), FLIP_Y);
                            }
                        }
                        // Particles draw last, over everything else on the map. Any exception in
                        // the map layer ends that layer for this paint only.
                        for (int i = 0; i < effects.size(); i++) {
                            ((AnimatedSprite) effects.elementAt(i)).draw(g);
                        }
                    } catch (Exception ex) {
                    }

                    // The game menu bar: red lines above and below a 39-pixel panel, with the
                    // icons and both header images.
                    if (categoryMenu != null && gameMode == MODE_GAME_MENU) {
                        g.setColor(redColor);
                        g.drawLine(0, this.categoryMenu.y - 5, screenWidth, this.categoryMenu.y - 5);
                        g.setColor(panelColor);
                        g.fillRect(0, this.categoryMenu.y - 4, screenWidth, 39);
                        g.setColor(redColor);
                        g.drawLine(0, this.categoryMenu.y + 35, screenWidth, this.categoryMenu.y + 35);
                        this.categoryMenu.draw(g);
                        drawImageAt(g, headerImage, this.categoryMenu.x - 5, this.categoryMenu.y + 11);
                        drawImageTransformed(g, headerImage, this.categoryMenu.x + this.categoryMenu.getWidth() - 1, this.categoryMenu.y + 11, FLIP_X);
                    }

                    // The item grid opens with two paints of a small 20x20 panel before the full
                    // panel. The break skips the rest of this pass for those paints.
                    if (this.bagDetailMenu != null) {
                        if (frame <= 1) {
                            this.drawPanel(g, (screenWidth - 20) / 2, (screenHeight - 20) / 2, 20, 20, true);
                            frame++;
                            break;
                        }
                        this.drawItemMenu(g);
                    }
                    // Minimap: a green disc in the top-right corner, a red line from its centre
                    // toward the target cell at one pixel per cell of distance from the player,
                    // clipped inside the disc, and /q.i centred on top.
                    if (showMinimap) {
                        int rad = 30;
                        minimapCenterX = (screenWidth - 10) - rad / 2;
                        minimapCenterY = 10 + rad / 2;
                        int x = (screenWidth - 10) - rad;
                        int y = 10;
                        g.setColor(0xff00);
                        g.fillArc(x - 2, y - 2, rad + 4, rad + 4, 0, 360);
                        x += this.minimapTargetColumn;
                        y += this.minimapTargetRow;
                        int x2 = x + (minimapCenterX - (x - this.minimapTargetColumn) - player.x / cellWidth);
                        int y2 = y + (minimapCenterY - (y - this.minimapTargetRow) - player.y / cellHeight);
                        g.setClip(x - this.minimapTargetColumn + 2, y - this.minimapTargetRow + 2, rad - 4, rad - 4);
                        g.setColor(redColor);
                        g.drawLine(x2, y2, minimapCenterX, minimapCenterY);
                        g.drawArc(x2, y2, 1, 1, 0, 360);
                        g.drawArc(x2 - 1, y2 - 1, 2, 2, 0, 360);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(this.minimapImage, (minimapCenterX - this.minimapImage.getWidth() / 2), (minimapCenterY - this.minimapImage.getHeight() / 2), 0x14);
                    }
                    if (placeName != null) {
                        drawOutlinedText(g, placeName, 2, 2, 0, yellowColor);
                    }
                    // The '#' purchase hint is always drawn at the bottom of the map layer.
                    drawOutlinedText(g, "#键购买物品装备", 2, screenHeight - font.getHeight() - 3, 0, yellowColor);
                }
                break;
            case MODE_SHOP:
                // The map stays under the shop grid and under the rank/revive menu.
                drawMap();
                drawRumbledImage(g);
                if (this.equipMenu != null) {
                    equipMenu.draw(g);
                }
                break;
            case MODE_RANK_REVIVE:
                drawMap();
                drawRumbledImage(g);
                if (menu != null) {
                    menu.draw(g);
                }
                break;
            case MODE_NOTICE: {
                // Notice panel at a fixed position, with its lines centred across the screen in
                // the small font.
                int x = 25;
                int y = 28;
                int w = 128;
                int h = 138;
                this.drawPanel(g, x, y, w, h, false);
                g.setFont(smallFont);
                for (int i = 0; i < noticeLines.length; i++) {
                    drawOutlinedText(g, noticeLines[i], (screenWidth - smallFont.stringWidth(noticeLines[i])) / 2, 40 + i * 15, yellowColor, 0);
                }
                break;
            }
            default:
                break;
        }
        switch (gameMode) {
            case MODE_MEMBER_PICKER:
                memberPickerMenu.draw(g);
                break;
            default:
                break;
        }
        switch (gameMode) {
            case STATE_NONE:
                // Modes without their own drawing, such as -1 during loads, show the loading text
                // on black.
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(whiteColor);
                g.drawString("正在加载...", 5, 5, 20);
                break;

            case MODE_BOOT:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (backdropImage != null) {
                    g.drawImage(backdropImage, (screenWidth - backdropImage.getWidth()) / 2, (screenHeight - backdropImage.getHeight()) / 2, 0x14);
                }
                break;

            case MODE_LOADING: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(whiteColor);
                g.drawString("正在加载...", 5, 5, 20);
                if (loadingLineCount <= 0) {
                    return;
                }
                // These scale commandIndex / loadingLineCount to the 116 px bar and the 120 px track of
                // the arm image. 3 of 6 gives a 58 px bar with the image at 60. loadingLineCount <= 0
                // returns from paint above, which also avoids dividing by zero.
                int barWidth = commandIndex * 116 / loadingLineCount;
                if (barWidth > 115) barWidth = 116;
                this.drawPanel(g, panelX + 4, panelY + screenHeight / 2, 120, 16, false);
                g.setColor(backgroundColor);
                g.fillRect(panelX + 6, panelY + screenHeight / 2 + 2, 116, 12);
                g.setColor(redColor);
                g.fillRect(panelX + 6, panelY + screenHeight / 2 + 2, barWidth, 12);
                int armFrame = this.animTick % 3;
                int pos = commandIndex * 120 / loadingLineCount;
                if (pos > 120) pos = 120;
                if (commandQueue != null)
                    drawImageTransformed(g, armImages[0][armFrame], panelX + pos, panelY + screenHeight / 2 - 30, FLIP_X);
                break;
            }

            // Message box: a speaker name panel above a two-line text panel, both raised 24 pixels
            // by shrinking screenHeight, which is restored at the end of this case.
            case MODE_MESSAGE: {
                int _x = idByName(this.messageTitle);
                int speakerWidth = 0;
                Actor actor = null;
                // When the title names an actor, its first frame is shown, clipped, at the left of
                // the name panel.
                if (_x >= 0) {
                    actor = getEntity(_x);
                    speakerWidth = actor.width;
                }
                int h = screenHeight;
                screenHeight -= 24;
                this.drawPanel(g, 2, screenHeight - 46, screenWidth - 2 * 2, 49, true);
                this.drawPanel(g, 2, screenHeight - 70, measureText(this.messageTitle, font) + speakerWidth + 14, 25, true);
                if (_x >= 0) {
                    g.setClip(6, screenHeight - 66, actor.width, 18);
                    int frameIndex = 0 * actor.tick;
                    if (frameIndex >= actor.frames.length) frameIndex = actor.frames.length - 1;
                    drawImageAt(g, actor.frames[frameIndex], 6, screenHeight - 66);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                drawOutlinedText(g, this.messageTitle, 8 + speakerWidth + 3, screenHeight - 67, whiteColor, 0);
                int linesShown = 0;
                // Only two lines show, starting at messageIndex; the confirm key pages by two.
                for (int i = this.messageIndex; i < messageLines.length; i++) {
                    drawOutlinedText(g, messageLines[i], 10 - 1, screenHeight - 57 + 17 + (i - this.messageIndex) * 18, 0, whiteColor);
                    if (++linesShown >= 2) break;
                }
                drawImageAt(g, adIcon, screenWidth / 2, screenHeight - 12 + this.animFrame);
                screenHeight = h;
                break;
            }

            case MODE_DIALOG:
            case MODE_SKILLS:
                // Skill list header: the member's name and the portraits, the current one framed,
                // once the menu is 3 ticks old.
                if (this.skillMenu != null) {
                    this.skillMenu.draw(g);
                    if (skillMenu.tick >= 3) {
                        int _x = skillMenu.x;
                        int _y = skillMenu.y;
                        String memberName = ((Actor) activeEntities.elementAt(currentSlot)).name;
                        drawPanel(g, _x, _y - 25, font.stringWidth(memberName) + 4, 24, true);
                        drawOutlinedText(g, memberName, _x + 2, _y - 22, redColor, whiteColor);
                        for (int i = 0; i < armImages[1].length; i++) {
                            if (i == currentSlot) {
                                this.drawPanel(g, skillMenu.x + (i) * (armImages[1][i].getWidth() + 2) + 3, skillMenu.y + 3, armImages[1][i].getWidth() + 4, armImages[1][i].getHeight() + 4, false);
                            }
                            drawImageAt(g, armImages[1][i], skillMenu.x + (i) * (armImages[1][i].getWidth() + 2) + 5, skillMenu.y + 5);
                        }
                    }
                }

                if (this.dialogScreen != null) {
                    // dialogBlackout blanks the screen behind the dialog.
                    if (dialogBlackout) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // An empty dialog such as a script pause (command W) draws nothing; while the
                    // switch puzzle runs, its dialogs always draw.
                    if (switchSteps == 0 && dialogLines.length > 0 || switchSteps > 0) {
                        this.dialogScreen.draw(g);
                        // Untimed dialogs show the bobbing prompt once they are past tick 2.
                        if (this.limitTicks <= 0 && (this.dialogScreen.tick > 2)) {
                            drawImageAt(g, adIcon, this.dialogScreen.x + this.dialogScreen.getWidth() - 10, this.dialogScreen.y + this.dialogScreen.getHeight() - 18 + (this.animTick % 3));
                        }
                    }
                }
                break;

            case MODE_SYSTEM_MENU:
                if (systemMenu != null) {
                    systemMenu.draw(g);
                }
                break;

            case MODE_BATTLE:
            case MODE_ITEMS:
            case MODE_BATTLE_SKILLS:
            case MODE_PAUSED:
                // Item and picker screens draw the battle only when they were opened from it.
                if ((gameMode == MODE_BATTLE || gameMode == MODE_BATTLE_SKILLS || gameMode == MODE_PAUSED || (menuState == MODE_BATTLE && (gameMode == MODE_ITEMS || gameMode == MODE_MEMBER_PICKER)))) {
                    drawRumbledImage(g);
                    g.setColor(redColor);
                    paintBattle(g);
                    if (battleOver) {
                        if (resultMenu != null) resultMenu.draw(g);
                    }
                    if (actionMenu != null) actionMenu.draw(g);
                    if (skillMenu != null) this.skillMenu.draw(g);
                    if (this.bagDetailMenu != null) {
                        if (frame <= 1) {
                            frame++;
                        } else {
                            drawItemMenu(g);
                        }
                    }
                    if (dialogScreen != null) {
                        dialogScreen.draw(g);
                        // The dialog closes once dialogElapsed, raised by frameDelay each paint,
                        // reaches limitTicks. With 4500 and 50 per paint that takes 90 paints.
                        // Closing resets the menu that belongs to the mode saved in menuState.
                        dialogElapsed += frameDelay;
                        if (dialogElapsed >= limitTicks) {
                            dialogElapsed = 0;
                            dialogScreen = null;
                            System.gc();
                            if ((menuState == MODE_BATTLE) && actionMenu != null) {
                                actionMenu.reset();
                            }
                            if ((menuState == MODE_BATTLE_SKILLS) && skillMenu != null) {
                                skillMenu.reset();
                            }
                        }
                    }
                    if (this.pauseMenu != null) {
                        pauseMenu.draw(g);
                    }
                }
                break;

            case MODE_STATUS: {
                // The status screen opens with two paints of a small panel.
                if (frame <= 1) {
                    int x = (screenWidth - 20) / 2;
                    int y = (screenHeight - 20) / 2;
                    int w = 20;
                    int h = 20;
                    this.drawPanel(g, x, y, w, h, true);
                    frame++;
                    break;
                }
                int _c = 0;
                int savedPanelY = panelY;
                // The status panel sits 10 pixels higher; panelY is restored below.
                panelY -= 10;
                this.drawPanel(g, panelX, panelY, 128, 128, true);
                for (int i = 0; i < armImages[1].length; i++) {
                    if (i == currentSlot) {
                        this.drawPanel(g, panelX + 7 + i * 18 - 2, panelY + 7 - 2, armImages[1][i].getWidth() + 4, armImages[1][i].getHeight() + 4, false);
                    }
                    drawImageAt(g, armImages[1][i], panelX + 7 + i * 18, panelY + 7);
                }

                drawImageAt(g, statusImages[1], panelX + 7, panelY + 28);
                drawImageAt(g, statusImages[2], panelX + 7, panelY + 40);
                drawOutlinedText(g, ((Actor) activeEntities.elementAt(currentSlot)).name, panelX + 70, panelY + 5,
                        redColor, whiteColor);
                drawImageAt(g, statusImages[3], panelX + 60, panelY + 23);
                equipSlotMenu.draw(g);
                // Digits from numberImage: gold, then level, experience, damage, defense, charge
                // rate, HP and MP in rows 12 pixels apart.
                drawDigits(g, numberImage, gold + "", panelX + 23, panelY + 28, 6, _c);
                int roleIndex = ((Actor) activeEntities.elementAt(currentSlot)).roleIndex;
                drawDigits(g, numberImage, levels[roleIndex] + "", panelX + 29, panelY + 42, 6, _c);
                drawDigits(g, numberImage, exp[roleIndex] + "", panelX + 29, panelY + 42 + 12, 6, _c);
                drawDigits(g, numberImage, baseDamages[roleIndex] + "", panelX + 29, panelY + 42 + 24, 6, _c);
                drawDigits(g, numberImage, heroDefense[roleIndex] + "", panelX + 29, panelY + 42 + 36, 6, _c);
                drawDigits(g, numberImage, chargeRate[roleIndex] + "", panelX + 29, panelY + 42 + 48, 6, _c);
                drawDigits(g, numberImage, currentHp[roleIndex] + "/" + maxHp[roleIndex], panelX + 29, panelY + 42 + 60, 6, _c);
                drawDigits(g, numberImage, currentMp[roleIndex] + "/" + maxMp[roleIndex], panelX + 29, panelY + 42 + 72, 6, _c);
                panelY = savedPanelY;
                if (statBox != null) {
                    statBox.draw(g);
                }
                // The tooltip disappears on the 25th frame after it opened, as counted by run() in
                // subIndex.
                if (subIndex == 25) {
                    if (statBox != null) {
                        statBox = null;
                        System.gc();
                    }
                    messageShown = false;
                }
                break;
            }

            case MODE_SETTINGS:
                this.settingsMenu.draw(g);
                if (frame <= 1) frame++;
                break;

            default:
                break;
        }
        switch (gameMode) {
            case MODE_INTRO: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Until /main.s has created the buffer, the intro shows the loading text.
                if (bufferImage == null) {
                    g.setColor(whiteColor);
                    g.drawString("正在加载...", 5, 5, 20);
                    break;
                }
                Graphics bufferGraphics = bufferImage.getGraphics();
                if (loadDone) {
                    // captionCharsShown[introPagesShown - 1] counts revealed characters of the current text,
                    // laid out 8 per row. revealRow is the row and textCol the column.
                    // introPagesShown is 1-based. The bound check keeps the substring calls below inside
                    // the string.
                    if (introCaptions != null && introPagesShown <= introCaptions.length && introCaptions[introPagesShown - 1] != null && captionCharsShown[introPagesShown - 1] < introCaptions[introPagesShown - 1].length()) {
                        this.revealRow = captionCharsShown[introPagesShown - 1] / 8;
                        this.textCol = captionCharsShown[introPagesShown - 1] % 8;
                        // Past five rows, the reveal holds 7 paints at each new row start and then
                        // scrolls one row up by raising textRow.
                        if (this.revealRow > 4 && this.textCol == 0) {
                            if (rowHoldPaints < 7) {
                                rowHoldPaints++;
                                g.drawImage(bufferImage, 0, 0, 0x14);
                                break;
                            } else {
                                rowHoldPaints = 0;
                                textRow++;
                            }
                        }
                        bufferGraphics.setColor(0);
                        // The buffer is redrawn each paint: black, the backdrop, then the caption
                        // clipped below y 90.
                        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (backdropImage != null) {
                            bufferGraphics.drawImage(this.backdropImage, (screenWidth - this.backdropImage.getWidth()) / 2, 20, 0x14);
                        }

                        bufferGraphics.setColor(redColor);
                        bufferGraphics.setFont(font);
                        bufferGraphics.setClip(0, 90, screenWidth, screenHeight - 90);
                        this.revealRow = captionCharsShown[introPagesShown - 1] / 8;
                        this.textCol = captionCharsShown[introPagesShown - 1] % 8;
                        if (revealRow >= 0 && textCol >= 0) {
                            // Rows before revealRow are complete, so each takes exactly 8
                            // characters, and the current row takes textCol + 1. An offset of 19
                            // gives row 2, column 3: rows 0 and 1 are full and row 2 shows
                            // characters 16 to 19.
                            for (int i = textRow; i <= revealRow - 1; i++) {
                                drawOutlinedText(bufferGraphics, "" + introCaptions[introPagesShown - 1].substring(i * 8, (i * 8) + 8), 20, 90 + (i - textRow) * 21, 0x96, whiteColor);
                            }
                            drawOutlinedText(bufferGraphics, "" + introCaptions[introPagesShown - 1].substring(revealRow * 8, (revealRow * 8) + 1 + this.textCol), 20, 90 + (revealRow - textRow) * 21, 0x96, whiteColor);
                        }
                        // One more character is revealed per paint. animTick is left to the run
                        // loop, whose caption times count frames since the intro began.
                        captionCharsShown[introPagesShown - 1]++;
                    }
                    // The buffer is copied to the screen, and the current row is drawn once more
                    // into the buffer for the next paint.
                    if (bufferImage != null) {
                        g.drawImage(bufferImage, 0, 0, 0x14);
                        if (introPagesShown <= introCaptions.length && captionCharsShown[introPagesShown - 1] < introCaptions[introPagesShown - 1].length() - 1) {
                            for (int i = 0; i < 2; i++) {
                                if (i == 1) {
                                    int rowStart = 0;
                                    if (this.revealRow > 0) {
                                        rowStart = this.revealRow * 8;
                                    }
                                    drawOutlinedText(bufferGraphics, "" + introCaptions[introPagesShown - 1].substring(rowStart, (this.revealRow * 8) + 1 + this.textCol), 20, 90 + (this.revealRow - textRow) * 21, 0x96, whiteColor);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case MODE_TITLE: {
                // Title: background, the selected label centred at y 90 between two bobbing copies
                // of /al.i, or the no-save text while the disabled entry is selected.
                g.drawImage(maIcon, 0, 0, 0x14);
                g.drawImage(buttonImage, 0, 0, 0x14);
                String selectedText = titleMenu.items[titleMenu.getSelectedIndex()];
                int textWidth = measureText(selectedText, font);
                int textX = (screenWidth - textWidth) / 2;
                drawImageAt(g, alIcon, textX - 10 + this.animTick % 3, 0x5d);
                drawImageTransformed(g, alIcon, textX + 5 - this.animTick % 3 + textWidth, 0x5d, FLIP_X);
                if (titleMenu.getSelectedIndex() == titleMenu.disabledIndex) {
                    drawOutlinedText(g, "没有存档", textX, 90, 0, yellowColor);
                    break;
                }
                drawOutlinedText(g, selectedText, textX, 90, 0, whiteColor);
                break;
            }

            case MODE_HELP:
                // Help: the background, the page title image centred, and the text box.
                g.drawImage(maIcon, 0, 0, 0x14);
                g.drawImage(helpTitleImage, (screenWidth - helpTitleImage.getWidth()) / 2, 15, 0x14);
                helpBox.draw(g);
                break;

            default:
                break;
        }
    }


    static {
        entities = new Vector();
        activeEntities = new Vector();
        effectImages = new Image[3];
    }


    // Tests the actor's collision box, moved one step in its direction, against
    // blocked tiles and other visible actors; touching may start a script or battle.
    public boolean canMove(Actor actor) {
        // For the player, the probed cell is also kept in cursorIndex, the cell that the confirm
        // key triggers.
        if (actor.id == 0) {
            cursorIndex = -1;
        }
        this.blockedFlag = false;
        // boxLeft and boxTop track the collision box; vX and vY track the sprite origin. Both shift by
        // the full speed in the facing direction: 1 up, 2 right, 3 down, 4 left.
        int boxLeft = actor.x + actor.boxX, boxTop = actor.y + actor.boxY;
        int newX = actor.x;
        int newY = actor.y;
        switch (actor.direction) {
        case 3:
            boxTop += actor.speed;
            newY += actor.speed;
            break;
        case 4:
            boxLeft -= actor.speed;
            newX -= actor.speed;
            break;
        case 1:
            boxTop -= actor.speed;
            newY -= actor.speed;
            break;
        case 2:
            boxLeft += actor.speed;
            newX += actor.speed;
            break;
        }
        // The sprite rectangle must lie strictly inside the map's pixel area, so touching the far
        // edge already fails. A player leaving the map resets contactEntityId to -1.
        if (newX < 0 || newY < 0 || newX + actor.width >= this.mapColumns * this.cellWidth
                || newY + actor.height >= this.mapRows * this.cellHeight) {
            if (actor.id == 0) {
                this.contactEntityId = -1;
            }
            return false;
        }
        // Nine probes of the moved collision box, at edge midpoints, corners and centre, stop at
        // the first blocked cell. The player's cursorIndex ends on the last cell tested.
        int probeTile = tileIndex(boxLeft + actor.boxWidth / 2, boxTop);
        if (actor.id == 0) {
            this.cursorIndex = probeTile;
        }
        {
            if (!isWalkable(probeTile)) {
                this.blockedFlag = true;
                return false;
            }
            probeTile = tileIndex(boxLeft + actor.boxWidth / 2, boxTop + actor.boxHeight);
            if (actor.id == 0) {
                this.cursorIndex = probeTile;
            }
            if (!isWalkable(probeTile)) {
                this.blockedFlag = true;
                return false;
            }
            probeTile = tileIndex(boxLeft, boxTop + actor.boxHeight / 2);
            if (actor.id == 0) {
                this.cursorIndex = probeTile;
            }
            if (!isWalkable(probeTile)) {
                this.blockedFlag = true;
                return false;
            }
            probeTile = tileIndex(boxLeft + actor.boxWidth, boxTop + actor.boxHeight / 2);
            if (actor.id == 0) {
                this.cursorIndex = probeTile;
            }
            if (!isWalkable(probeTile)) {
                this.blockedFlag = true;
                return false;
            }
            probeTile = tileIndex(boxLeft, boxTop);
            if (actor.id == 0) {
                this.cursorIndex = probeTile;
            }
            if (!isWalkable(probeTile)) {
                this.blockedFlag = true;
                return false;
            }
            probeTile = tileIndex(boxLeft + actor.boxWidth, boxTop);
            if (actor.id == 0) {
                this.cursorIndex = probeTile;
            }
            if (!isWalkable(probeTile)) {
                this.blockedFlag = true;
                return false;
            }
            probeTile = tileIndex(boxLeft + actor.boxWidth, boxTop + actor.boxHeight);
            if (actor.id == 0) {
                this.cursorIndex = probeTile;
            }
            if (!isWalkable(probeTile)) {
                this.blockedFlag = true;
                return false;
            }
            probeTile = tileIndex(boxLeft, boxTop + actor.boxHeight);
            if (actor.id == 0) {
                this.cursorIndex = probeTile;
            }
            if (!isWalkable(probeTile)) {
                this.blockedFlag = true;
                return false;
            }
            probeTile = tileIndex(boxLeft + actor.boxWidth / 2, boxTop + actor.boxHeight / 2);
            if (actor.id == 0) {
                this.cursorIndex = probeTile;
            }
            if (!isWalkable(probeTile)) {
                this.blockedFlag = true;
                return false;
            }
            boolean passable = true;
            // Then actors: party members other than the player are walked through, and any other
            // on-screen actor that contains a corner or the centre of the box blocks.
            for (int entityIdx = 0; entityIdx < entities.size(); entityIdx++) {
                Actor other = (Actor) entities.elementAt(entityIdx);
                if (other.inParty && entityIdx > 0) {
                    continue;
                } else if (!(other.equals(actor)) && isOnScreen((Actor) entities.elementAt(entityIdx))) {
                    if (other.contains(boxLeft, boxTop)) {
                        passable = false;
                    } else if (other.contains(boxLeft + actor.boxWidth, boxTop)) {
                        passable = false;
                    } else if (other.contains(boxLeft, boxTop + actor.boxHeight)) {
                        passable = false;
                    } else if (other.contains(boxLeft + actor.boxWidth, boxTop + actor.boxHeight)) {
                        passable = false;
                    } else if (other.contains(boxLeft + actor.boxWidth / 2, boxTop + actor.boxHeight / 2)) {
                        passable = false;
                    }
                    if (!passable) {
                        // A living hostile non-player actor (marked by script C) that reaches
                        // entry 0 records itself in contactEntityId, which loadBattle reads. This needs
                        // script state 5 and no action menu. It loads the actor's script unless
                        // the player's hp is 0, then switches to state 3.
                        if (!(actor.equals(player)) && entityIdx == 0 && (actor.hostile) && actor.hp > 0
                                && scriptState == SCRIPT_IDLE && this.actionMenu == null) {
                            this.contactEntityId = actor.id;
                            if (player.hp > 0) {
                                loadScript(resourceLoader, actor.script);
                            }
                            setState(SCRIPT_RUNNING);
                        }

                        // A bumped actor is recorded in contactEntityId even when it is not interactive.
                        // Only interactive ones turn and load their script.
                        if (actor.equals(player)) {
                            this.contactEntityId = other.id;
                            if (getEntity(this.contactEntityId) != null && scriptState == SCRIPT_IDLE
                                    && this.actionMenu == null && getEntity(this.contactEntityId).interactive) {
                                getEntity(this.contactEntityId).faceOpposite(player.direction);
                                if (player.hp > 0) {
                                    loadScript(resourceLoader, getEntity(this.contactEntityId).script);
                                }
                                setState(SCRIPT_RUNNING);
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
    }


    /**
     * Rewrites both settings labels from the stored flags, "开" when on and "关" when off.
     */
    public void refreshOptionLabels() {
        String s = onOffLabels[0];
        if (settings[0] == 0) {
            s = onOffLabels[1];
        }
        soundLabels[0] = "音效：";
        this.settingsMenu.items[0] = soundLabels[0] + s;
        s = onOffLabels[0];
        if (settings[1] == 0) {
            s = onOffLabels[1];
        }
        soundLabels[1] = "振动：";
        this.settingsMenu.items[1] = soundLabels[1] + s;
    }


    /**
     * About one call in direct picks a random diagonal from 5 to 8; the other calls leave the
     * direction alone.
     */
    public void chooseRandomDirection(Actor actor, int direct) {
        int keyState = 0;
        if (random.nextInt() % direct == 0) {
            keyState = Math.abs(random.nextInt() % 4) + 5;
        }
        switch (keyState) {
        case 5:
            actor.setAnimState(5);
            break;
        case 6:
            actor.setAnimState(6);
            break;
        case 7:
            actor.setAnimState(7);
            break;
        case 8:
            actor.setAnimState(8);
            break;
        }
    }


    /**
     * Moves an actor one step along one axis. Vertical steps are half speed, as in tryScroll, and
     * actors that are not interactive or not active stay put.
     */
    public void moveByDirection(Actor actor, int keyState) {
        if (!actor.interactive) {
            return;
        }
        if (!actor.active) {
            return;
        }
        switch (keyState) {
        case 3:
            actor.y += actor.speed / 2;
            break;
        case 4:
            actor.x -= actor.speed;
            break;
        case 1:
            actor.y -= actor.speed / 2;
            break;
        case 2:
            actor.x += actor.speed;
            break;
        }
        actor.stepCount++;
    }


    /**
     * A cell blocks when its background byte is 0 or either byte is negative. An index outside
     * mapData counts as walkable through the caught exception.
     */
    public boolean isWalkable(int index) {
        try {
            if (this.mapData[index * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < this.bytesPerCell; i++) {
                if (this.mapData[index * 2 + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        }
    }


    /**
     * Pixel to row-major cell index; the division truncates each axis to whole cells.
     */
    public int tileIndex(int pixelX, int pixelY) {
        // Row-major cell index. With 16x16 cells and mapColumns 20, pixel (40, 35) is row 2, column
        // 2, index 42. Division truncates toward zero, so pixels -15 to -1 still land in row or
        // column 0.
        return (pixelY / this.cellHeight) * this.mapColumns
                + (pixelX / this.cellWidth);
    }


    public boolean isOnScreen(Actor actor) {
        // The visible window starts at |scrollX|, |scrollY| and spans one screen. The tests are
        // half-open, so an actor that only touches a window edge counts as off screen.
        if (actor.x + actor.width <= Math.abs(scrollX)
                || actor.y + actor.height <= Math.abs(scrollY)
                || actor.x >= Math.abs(scrollX) + BaseCanvas.screenWidth
                || actor.y >= Math.abs(scrollY) + BaseCanvas.screenHeight) {
            return false;
        }
        return true;
    }


    /**
     * True when the player's screen centre is on or past the screen centre in the given direction
     * (2 right, 4 left, 3 down, 1 up); the view then scrolls instead of the player moving on
     * screen.
     */
    public boolean isInDirection(int direction) {
        int playerCenterX = player.screenX + player.width / 2;
        int playerCenterY = player.screenY + player.height / 2;

        int centerX = BaseCanvas.screenWidth / 2;
        int centerY = BaseCanvas.screenHeight / 2;
        if (direction == 2) {
            if (playerCenterX < centerX) {
                return false;
            }
        } else if (direction == 4) {
            if (playerCenterX > centerX) {
                return false;
            }
        } else if (direction == 3) {
            if (playerCenterY < centerY) {
                return false;
            }
        } else if (direction == 1) {
            if (playerCenterY > centerY) {
                return false;
            }
        }
        return true;
    }


    /**
     * Actor with that id, or null when there is none.
     */
    public Actor getEntity(int id) {
        try {
            int index = indexOfEntity(id);
            if (index < 0) {
                return null;
            }
            return (Actor) entities.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Id of the first actor with that exact name, or -1.
     */
    public int idByName(String name) {
        for (int i = 0; i < entities.size(); i++) {
            Actor actor = (Actor) entities.elementAt(i);
            if (name.equals(actor.name)) {
                return actor.id;
            }
        }
        return -1;
    }


    public int indexOfEntity(int id) {
        for (int i = 0; i < entities.size(); i++) {
            if (((Actor) entities.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }


    public boolean tryScroll(int direction, int step) {
        switch (direction) {
        case 1:
            // Up scrolls only while the view has been scrolled down at all.
            if (scrollY < 0) {
                scrollY += step / 2;
                return true;
            }
            break;
        case 2:
            // Reduces to scrollX > screenWidth - map pixel width. A 240-pixel screen over a
            // 320-pixel map scrolls only while scrollX is above -80. The vertical cases use half
            // the step, matching moveByDirection.
            if (scrollX - step > BaseCanvas.screenWidth
                    - this.mapColumns * this.cellWidth - step) {
                scrollX -= step;
                return true;
            }
            break;
        case 3:
            if (scrollY - step / 2 > BaseCanvas.screenHeight
                    - this.mapRows * this.cellHeight - step / 2) {
                scrollY -= step / 2;
                return true;
            }
            break;
        case 4:
            if (scrollX < 0) {
                scrollX += step;
                return true;
            }
            break;
        default:
            // Any other direction counts as scrolled and changes nothing.
            return true;
        }
        return false;
    }


    /**
     * Keeps the player near the centre. Past the centre the view scrolls and the player's map
     * position moves; at a map edge, or before the centre, the player moves on screen within the
     * screen bounds.
     */
    private void scrollView(int direction) {
        if (isInDirection(direction)) {
            if (tryScroll(direction, player.speed)) {
                player.stepInDirection(direction);
            } else {
                player.moveWithin(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
        } else {
            player.moveWithin(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }


    /**
     * Places the player at cell (mapW, mapH) with a full trail there. It then scrolls right and
     * down one step at a time from the player's position to that pixel, recording the trail at
     * each step.
     */
    public void loadMap(int mapW, int mapH) {
        int i;
        this.mapWidth = mapW;
        this.mapHeight = mapH;
        this.defaultDirection = player.direction;
        resetPositionHistory();
        scrollY = 0;
        scrollX = 0;
        player.resetState();
        for (i = player.x; i < this.mapWidth * this.cellWidth; i += player.speed) {
            scrollView(2);
            shiftPositionHistory();
        }
        for (i = player.y; i < this.mapHeight * this.cellHeight; i += player.speed / 2) {
            scrollView(3);
            shiftPositionHistory();
        }
    }


    /**
     * Opens the message box in mode 12 with text wrapped to screenWidth - 20; the script waits in
     * state 4 until the last page is dismissed.
     */
    public void showMessage(String title, String msg, int timeout) {
        this.messageIndex = 0;
        this.messageTitle = title;
        messageLines = wrapText(msg, BaseCanvas.screenWidth - 20);
        gameMode = MODE_MESSAGE;
        setState(SCRIPT_WAITING);
    }


    /**
     * Records the mode to return to, wraps text to screenWidth - 40, and centres it vertically at
     * 24 pixels per line. timeout 0 waits for a key; otherwise run() or the battle paint closes
     * the dialog after timeout ms.
     */
    public void showDialog(String msg, int timeout) {
        this.menuState = gameMode;
        this.limitTicks = timeout;
        this.dialogElapsed = 0;
        this.dialogBlackout = false;
        dialogLines = wrapText(msg, BaseCanvas.screenWidth - 40);
        this.dialogScreen = new Menu( null, dialogLines, 8, (BaseCanvas.screenHeight -
                        dialogLines.length * 24) / 2, dialogLines.length, 1,
                BaseCanvas.screenWidth - 26);
        this.dialogScreen.bordered = false;
        gameMode = MODE_DIALOG;
        setState(SCRIPT_WAITING);
    }


    /**
     * Shows a notice in mode 89; noticeType decides what a key does next (see menuIndex).
     */
    public void showNotice(String title, int noticeType) {
        this.noticeLines = wrapText(title, BaseCanvas.screenWidth - 86);
        this.menuIndex = noticeType;
        this.menuState = gameMode;
        gameMode = MODE_NOTICE;
    }


    /**
     * Scripted walk of tile cells. stepCounter runs 0 to maxTicks inclusive, hence the -1: 3 tiles
     * of 16 pixels at speed 4 give 3 * 4 - 1 = 11, which is twelve steps. A non-player walker
     * faces the direction at once.
     */
    public void startStep(int dir, int tile) {
        this.moveDirection = dir;
        this.stepCounter = 0;
        int speed = getEntity(this.currentEntityId).speed;
        if (this.currentEntityId != 0) {
            getEntity(this.currentEntityId).direction = (byte) this.moveDirection;
        }
        this.maxTicks = tile * (this.cellWidth / speed) - 1;
        this.scriptedMoveActive = true;
        setState(SCRIPT_WAITING);
    }


    /**
     * scene 0 returns to the title, 1 clears the map for a reload and keeps the music, and any
     * other value ends a battle and returns to the map.
     */
    public void leaveMap(int scene) {
        if (scene == 0 || scene == 1) {
            this.loadedPackName = " ";
            this.tileImages = null;
            this.triggerScripts = null;
            this.systemMenu = null;
            this.placeName = null;
            clearImageCache();
            this.mapData = null;
            mapImage = null;
            this.stripBuffer = null;
            commandQueue.removeAllElements();
            commandIndex = -1;
            gameSprite = null;
            System.gc();
            if (scene == 0) {
                if (mapMusic != null) {
                    mapMusic.close();
                    mapMusic = null;
                }
                this.exitRequested = false;
                loadGameImages();
            } else {
                this.exitRequested = true;
            }
        } else {
            reviveHero();
        }
    }


    /**
     * Adds gold and optionally shows the amount in a 0.8-second dialog.
     */
    public void addGold(int gold, boolean showDialog) {
        this.gold += gold;
        if (showDialog) {
            showDialog(("得到：" + String.valueOf(gold) + "金币"), 800);
        }
    }


    /**
     * createEntity plus a pixel offset from the cell, with the actor marked as placed.
     */
    public void spawnEntity(int modelId, int dir, int tileX, int tileY, int offX, int offY, String script) {
        Actor actor = createEntity(modelId, dir, tileX, tileY, false, false, script, null);
        actor.x += offX;
        actor.y += offY;
        actor.placed = true;
    }


    /**
     * Adds an actor of modelId at a cell, with ids counting up from entityCounter. followPlayer
     * makes it a party member that follows the trail, and autoTurn makes it turn to face the
     * player when talked to.
     */
    public Actor createEntity(int modelId, int dir, int tileX, int tileY, boolean followPlayer, boolean autoTurn, String script, String winScript) {
        this.entityCounter++;
        setState(SCRIPT_WAITING);
        Actor ret = new Actor(modelId, this.entityCounter);
        ret.setAnimState(dir);
        ret.active = true;
        ret.inParty = followPlayer;
        ret.interactive = autoTurn;
        ret.script = script;
        ret.winScript = winScript;
        ret.x = tileX * this.cellWidth;
        ret.y = tileY * this.cellHeight;

        // Keep new actors from spawning on top of the restored player position
        if (this.hasSavedPosition) {
            if (ret.contains(this.savedPlayerX + player.boxX, this.savedPlayerY
                    + player.boxY)
                    || ret.contains(this.savedPlayerX + player.boxX, this.savedPlayerY
                            + player.boxY + player.boxHeight)
                    || ret.contains(this.savedPlayerX + player.boxX + player.boxWidth,
                            this.savedPlayerY + player.boxY + player.boxHeight)
                    || ret.contains(this.savedPlayerX + player.boxX + player.boxWidth,
                            this.savedPlayerY + player.boxY)) {
                // An actor covering the restored player moves one cell down; if that spot is
                // blocked, it moves two cells up instead.
                ret.y += this.cellHeight;
                if (!canMove(ret)) {
                    ret.y -= this.cellHeight * 2;
                } else if (!canMove(ret)) {
                    ret.x += this.cellWidth;
                } else if (!canMove(ret)) {
                    ret.x -= this.cellWidth * 2;
                }
            }
        }

        // Adding companion 1 or 2 to the party marks R1 or R2 as 1, and onLoadFinish turns 1 into
        // 2.
        if (followPlayer) {
            if (modelId == 1) {
                if (getVariableValue("R1") == 0) {
                    setVariableValue("R1", 1);
                }
            } else if (modelId == 2) {
                if (getVariableValue("R2") == 0) {
                    setVariableValue("R2", 1);
                }
            }
        }
        ret.setAnimState(dir);
        entities.addElement(ret);
        if (ret.inParty) {
            activeEntities.addElement(ret);
        }
        setState(SCRIPT_RUNNING);
        return ret;
    }


    public void startCameraPan(int dx, int dy, int step) {
        // ignoreKeys stays true until showLoadingScreen clears it.
        ignoreKeys = true;
        this.scrollDeltaX = dx;
        this.scrollDeltaY = dy;
        this.scrollStep = step;
        gameMode = MODE_CAMERA_PAN;
        setState(SCRIPT_WAITING);
    }


    /**
     * Writes one layer byte of a cell in mapData; script command ? then redraws the whole buffer.
     */
    public void setTileFlag(int layer, int col, int row, int value) {
        int idx = row * this.mapColumns + col;
        this.mapData[idx * 2 + layer + 4] = (byte) value;
    }


    /**
     * Clears the trigger script of one cell, so findTileIndex skips it from then on.
     */
    public void clearTile(int col, int row) {
        int idx = this.findTileIndex(row * this.mapColumns + col);
        if (idx >= 0) {
            this.triggerScripts[idx] = null;
        }
    }


    /**
     * Builds a battle. Enemies are the contact actor plus enemyCount extras of type enemyTypes[0],
     * or 2 or 3 random types. Heroes are ordered by role, gauges start at two thirds, and both
     * living lists start full.
     */
    public void loadBattle(String arg) {
        gameMode = MODE_BATTLE;
        this.pendingSceneArg = -1;
        setState(SCRIPT_IDLE);
        commandQueue.removeAllElements();
        this.effects.removeAllElements();
        try {
            // Any exception loading "/hp.i" is ignored, and gaugeImage keeps its previous value.
            gaugeImage = commonLoader.loadImage("/hp.i");
        } catch (Exception e) {
        }

        int idx = -1;
        int i = 0;
        Actor leader = getEntity(this.contactEntityId);
        if (leader != null) {
            // Battle triggered by an actor: it leads, the rest use the first enemy type
            int size = -1 * (this.enemyCount + 1);
            this.enemyUnits = new Actor[-1 * size];
            for (idx = -1; idx >= size; idx--) {
                if (idx == -1) {
                    this.enemyUnits[i] = new Actor(leader.roleIndex, idx);
                    i++;
                } else {
                    this.enemyUnits[i] = new Actor(this.enemyTypes[0], idx);
                    i++;
                }
            }
        } else {
            // abs(nextInt % 3) + 1 is 1 to 3, and a single enemy is turned into three, so random
            // battles have 2 or 3 enemies.
            int size = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (size == -1) {
                size = -3;
            }
            this.enemyUnits = new Actor[-1 * size];
            for (idx = -1; idx >= size; idx--) {
                int rand = Math.abs(random.nextInt() % this.enemyTypes.length);
                this.enemyUnits[i] = new Actor(this.enemyTypes[rand], idx);
                i++;
            }
        }

        int size = activeEntities.size();
        this.activeQueue = new int[size];
        playerUnits = new Actor[size];
        this.enemyReadyQueue = new int[this.enemyUnits.length];
        heroActionGauge = new int[3];
        this.canChooseAction = new boolean[3];
        for (i = 0; i < 3; i++) {
            // Gauges start at two thirds of the threshold: threshold 90 starts at 60.
            heroActionGauge[i] = actionThreshold[i] * 2 / 3;
            this.canChooseAction[i] = true;
        }

        // playerUnits[i] is the member whose roleIndex is i, or activeEntities[i] when no member
        // has it.
        for (i = 0; i < size; i++) {
            int j = i;
            for (int v = 0; v < size; v++) {
                if (i == ((Actor) activeEntities.elementAt(v)).roleIndex) {
                    j = v;
                    break;
                }
            }
            playerUnits[i] = (Actor) activeEntities.elementAt(j);
            this.activeQueue[i] = -1;
            playerUnits[i].selected = false;
            // Battle sprites come from /a1.i, /a2.i and so on by role.
            playerUnits[i].imagePath = "/a" + (playerUnits[i].roleIndex + 1) + ".i";
        }

        this.actionPoints = new int[this.enemyUnits.length];
        for (i = 0; i < this.enemyUnits.length; i++) {
            this.enemyReadyQueue[i] = -1;
            this.actionPoints[i] = 0;
            this.enemyUnits[i].selected = false;
        }

        this.livingHeroes = new int[size + 1];
        for (i = 0; i < this.livingHeroes.length; i++) {
            if (i == 0) {
                this.livingHeroes[i] = size;
            } else {
                this.livingHeroes[i] = i - 1;
            }
        }

        this.livingEnemies = new int[this.enemyUnits.length + 1];
        for (i = 0; i < this.livingEnemies.length; i++) {
            if (i == 0) {
                this.livingEnemies[i] = this.enemyUnits.length;
            } else {
                this.livingEnemies[i] = i - 1;
            }
        }

        playBattleMusic();
        // Scene -1 clears the scene state and sets busy, so run() starts calling update().
        changeScene(STATE_NONE);
    }


    public void initBattleUi() {
        // Icons are 16x16 frames cut from "/fight.i". One row of five matches the five
        // fightMenuItems, placed 56 pixels above the bottom. centerX() runs after the 25-pixel item
        // size is set.
        this.actionMenu = new Menu(BaseCanvas.splitImage(commonLoader.loadImage("/fight.i"), 16,
                16, -1), 20, BaseCanvas.screenHeight - 56, 1, 5);
        this.actionMenu.hints = battleCommands;
        this.actionMenu.cellWidth = 25;
        this.actionMenu.cellHeight = 25;
        this.actionMenu.centerX();
        this.actionMenu.visible = true;
        this.actionMenu.reset();
        this.actionMenu.bordered = true;
        this.actionMenu.noWrap = true;
    }


    public void removeEntity(int id) {
        // contactEntityId is cleared even when no entity has the id.
        this.contactEntityId = -1;
        int index = indexOfEntity(id);
        if (index < 0) {
            return;
        }
        entities.removeElementAt(index);
    }


    /**
     * Appends skillId to the role's list while fewer than SKILL_SLOTS are learned; the dialog
     * shows either way.
     */
    public void addSkill(byte heroId, byte skillId, boolean showDialog) {
        byte heroIdx = heroId;
        int next = this.choiceCounts[heroIdx];
        next++;
        if (next < this.skillSlots[heroIdx].length) {
            this.skillSlots[heroIdx][next] = skillId;
            this.choiceCounts[heroIdx]++;
        }
        if (showDialog) {
            showDialog(("掌握：" + skillTitles[skillId]), 1000);
        }
    }


    /**
     * Indexes outside the inventory are ignored.
     */
    public void gainItem(int itemId, boolean showDialog) {
        if (itemId >= 0 && itemId < itemCounts.length) {
            itemCounts[itemId]++;
            if (showDialog) {
                showDialog(("得到：" + inventoryNames[itemId]), 1000);
            }
        }
    }


    public void applyBonus(int heroId, int itemId, int stats, int multiply) {
        if (itemId < 0 || itemId >= itemCounts.length) {
            return;
        }
        // levels[heroId] must reach the item's value in column 4. multiply scales every change,
        // so -1 undoes a +1 call on the same table. stats 0 and 3 both use column 8, 2 changes two
        // stats, and other values change nothing.
        if (this.levels[heroId] < readItemStat(itemId, 4)) {
            return;
        }
        switch (stats) {
        case 1:
            // stats 1 adds item column 5 to max HP.
            maxHp[heroId] += multiply * readItemStat(itemId, 5);
            break;
        case 2:
            this.baseDamages[heroId] += multiply * readItemStat(itemId, 7);
            maxMp[heroId] += multiply * readItemStat(itemId, 6);
            break;
        case 0:
        case 3:
            this.heroDefense[heroId] += multiply * readItemStat(itemId, 8);
            break;
        case 4:
            chargeRate[heroId] += multiply * readItemStat(itemId, 9);
            break;
        }
    }


    /**
     * Map loading screen: picks one of the strips /r0.i to /r2.i, split into 6 frames, clears the
     * ring puzzle and minimap, and marks the map for a full redraw. The player faces direction 7.
     */
    public void showLoadingScreen(String placeName) {
        gameMode = MODE_LOADING;
        ignoreKeys = false;

        if (player != null) {
            player.direction = 7;
        }
        this.placeName = placeName;
        this.animTick = 0;

        int index = Math.abs(random.nextInt() % 3);
        Image image = commonLoader.loadImage("/r" + index + ".i");
        this.armImages[0] = BaseCanvas.splitImage(image, image.getWidth() / 6,
                image.getHeight(), -1);
        this.ringPuzzleActive = false;
        this.showMinimap = false;
        this.mapNeedsRedraw = true;
    }


    /**
     * End of a map load (script command I). A continue puts the player back where the save was,
     * companions R1 and R2 at 1 become 2, and map mode starts.
     */
    public void onLoadFinish() {
        if (this.hasSavedPosition) {
            this.hasSavedPosition = false;
            scrollX = this.savedOffsetX;
            scrollY = this.savedOffsetY;
            player.x = this.savedPlayerX;
            player.y = this.savedPlayerY;
            player.screenX = this.savedPlayerScreenX;
            player.screenY = this.savedPlayerScreenY;
            player.direction = this.savedPlayerDirection;
        }
        if (getVariableValue("R1") == 1) {
            setVariableValue("R1", 2);
        }
        if (getVariableValue("R2") == 1) {
            setVariableValue("R2", 2);
        }
        gameMode = MODE_MAP;
        System.out.println("loadFinish");
    }


    public void initGame() {
        // commandQueue must exist before leaveMap, loadBattle or stopScript empties it.
        commandQueue = new Vector();
        for (int i = 0; i < variableValues.length; i++) {
            variableValues[i] = 0;
        }
        loadScript(commonLoader, "/var.s");
        scriptState = SCRIPT_RUNNING;
        // Runs "/var.s" synchronously. The script must bring scriptState to 5, or this loop never
        // ends.
        while (scriptState != SCRIPT_IDLE) {
            runNextLine();
        }
    }


    private void queueCommand(String s) {
        commandQueue.addElement(s);
    }


    /**
     * Ends the running script: state 5, empty queue, and no loading bar.
     */
    private void stopScript() {
        setState(SCRIPT_IDLE);
        commandQueue.removeAllElements();
        this.loadingLineCount = 0;
        System.gc();
    }


    // Splits the script into non-empty lines; loadingLineCount marks the first line starting with '4' or 'I'.
    private boolean loadScript(ResourceLoader loader, String name) {
        loadingLineCount = 0;
        // A name missing from the given pack is read from co.pak.
        if (loader.indexOf(name) < 0) {
            loader = commonLoader;
        }
        scriptState = SCRIPT_WAITING;
        if (name == null) {
            return false;
        }
        if (name.trim().length() <= 0) {
            return false;
        }
        scriptName = name;
        // A trailing '\r' ends the last line. Lines are split on '\r' and trimmed, so '\n'
        // characters and blank lines fall away.
        String data = new StringBuffer().append(loader.loadText(name)).append('\r').toString();
        int start = 0;
        commandIndex = 0;
        commandQueue.removeAllElements();
        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) == '\r') {
                String line = new String(data.substring(start, i).trim());
                start = i;
                if (line.trim().length() > 0) {
                    if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && loadingLineCount == 0) {
                        loadingLineCount = commandQueue.size();
                    }
                    commandQueue.addElement(line);
                }
            }
        }

        if (loadingLineCount == 0) {
            loadingLineCount = commandQueue.size();
        }
        scriptState = SCRIPT_RUNNING;
        return true;
    }


    /**
     * The name must exist in variableNames.
     */
    private void setVariableValue(String varName, int value) {
        variableValues[findVariableIndex(varName)] = value;
    }


    // Runs one script line; its first character selects the command, the rest are comma-separated arguments.
    public final void executeCommand(String cmd) {

        // Label lines ("name:") do nothing; jumpToLabel finds them.
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return;
        }
        System.out.println(new StringBuffer().append("CID:").append((int) cmd.charAt(0)).append("[").append(cmd).append("]").toString());
        switch (cmd.charAt(0)) {
            // "0 x,y": place the player at a map cell.
            case '0':
                loadMap(getIntArgument(cmd, 1), getIntArgument(cmd, 2));
                return;
            // "1 title,text,timeout": message box.
            case '1':
                showMessage(getArgument(cmd, 1), getArgument(cmd, 2), getIntArgument(cmd, 3));
                return;
            case '2':
                leaveMap(getIntArgument(cmd, 1));
                return;
            // "3 file,tileset": load a map.
            case '3':
                loadMap(getArgument(cmd, 1), getArgument(cmd, 2));
                return;
            // "4 text,ms,blackout": dialog.
            case '4':
                int waitTime = getIntArgument(cmd, 2);
                showDialog(getArgument(cmd, 1), waitTime);
                dialogBlackout = getBoolArgument(cmd, 3);
                return;
            case '5':
            case '7':
                return;
            case '6':
                mapPackName = requestedPackName;
                scriptState = SCRIPT_IDLE;
                loadScript(resourceLoader, getArgument(cmd, 1));
                commandIndex = -1;
                return;
            case '8': {
                // Assignment of the form "name=value" or "name=left<op>right"
                String[] operators = {"+", "-", "*", "/", "%"};
                String expr = cmd.substring(1, cmd.length());
                // The target variable is the text before '='.
                int target = findVariableIndex(splitArgument(expr, 1, "=").trim());
                int equalsIndex = expr.indexOf('=');
                int opIndex = 0;
                int op = -1;
                // The first operator in list order (+, -, *, /, %) that appears anywhere decides.
                // "x=-5" thus reads as 0 - 5.
                for (int k = 0; k < operators.length; k++) {
                    opIndex = expr.indexOf(operators[k]);
                    if (opIndex >= 0) {
                        op = k;
                        break;
                    }
                }
                if (op >= 0) {
                    String leftText = expr.substring(equalsIndex + 1, opIndex).trim();
                    String rightText = expr.substring(opIndex + 1, expr.length()).trim();
                    // Operands are variables, or numbers when the variable lookup gives 0.
                    // Example: "gs=gs+2" with gs at 3 stores 5.
                    int left = getVariableValue(leftText);
                    if (left == 0) {
                        left = parseInt(leftText);
                    }
                    int right = getVariableValue(rightText);
                    if (right == 0) {
                        right = parseInt(rightText);
                    }
                    int result = 0;
                    switch (op) {
                        case 0:
                            result = left + right;
                            break;
                        case 1:
                            result = left - right;
                            break;
                        case 2:
                            result = left * right;
                            break;
                        case 3:
                            if (right != 0) {
                                result = left / right;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                        case 4:
                            if (right != 0) {
                                result = left % right;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                        default:
                            break;
                    }
                    setVariableValue(variableNames[target], result);
                    return;
                }
                // Plain assignment: a variable name copies its value; anything else parses as a
                // number, 0 when not numeric.
                String valueText = expr.substring(equalsIndex + 1, expr.length()).trim();
                if (findVariableIndex(valueText) >= 0) {
                    setVariableValue(variableNames[target], getVariableValue(valueText));
                    return;
                }
                setVariableValue(variableNames[target], parseInt(valueText));
                return;
            }
            case ':':
                jumpToLabel(getArgument(cmd, 1));
                return;
            // ";" ends the script: state 5, with commandIndex past the end.
            case ';':
                scriptState = SCRIPT_IDLE;
                commandIndex = commandQueue.size();
                return;
            // "<" creates an actor from model, direction, cell x, cell y, follow, auto-turn,
            // script and win script.
            case '<':
                createEntity(getIntArgument(cmd, 1), parseDirection(getArgument(cmd, 2).toLowerCase()), getIntArgument(cmd, 3), getIntArgument(cmd, 4), getBoolArgument(cmd, 5), getBoolArgument(cmd, 6), getArgument(cmd, 7), getArgument(cmd, 8));
                return;
            case '=':
                startCameraPan(getIntArgument(cmd, 1), getIntArgument(cmd, 2), getIntArgument(cmd, 3));
                return;
            case '>':
                // ">" turns the player with faceOpposite on the parsed direction.
                player.faceOpposite(parseDirection(getArgument(cmd, 1).toLowerCase()));
                return;
            case '?':
                setTileFlag(getIntArgument(cmd, 1), getIntArgument(cmd, 2), getIntArgument(cmd, 3), getIntArgument(cmd, 4));
                renderBackBuffer();
                return;
            case '@':
                // "@ id,absolute": ids not marked absolute count from the last party member, as
                // party size - 1 + id. Commands A, B, C, K, L and c use the same rule.
                int removeId = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 2)) {
                    removeId = (activeEntities.size() - 1) + removeId;
                }
                removeEntity(removeId);
                return;
            case 'A':
                int turnActorId = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    turnActorId = (activeEntities.size() - 1) + turnActorId;
                }
                getEntity(turnActorId).direction = (byte) parseDirection(getArgument(cmd, 2).toLowerCase());
                return;
            case 'B':
                // "B id,dir,tiles,absolute": scripted walk of an actor.
                currentEntityId = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 4)) {
                    currentEntityId = (activeEntities.size() - 1) + currentEntityId;
                }
                startStep(parseDirection(getArgument(cmd, 2).toLowerCase()), getIntArgument(cmd, 3));
                return;
            case 'C':
                int flagActorId = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    flagActorId = (activeEntities.size() - 1) + flagActorId;
                }
                // "C id,flag": a hostile actor starts its script when it walks into the player.
                getEntity(flagActorId).hostile = getBoolArgument(cmd, 2);
                return;
            case 'D':
                loadBattle(getArgument(cmd, 1));
                return;
            case 'E':
                stopScript();
                return;
            case 'F':
                // "F dir,tiles": scripted walk of the player, with autoMode2 saved and turned off
                // for the walk.
                lastPaused = autoMode2;
                if (lastPaused) {
                    autoMode2 = false;
                }
                currentEntityId = 0;
                startStep(parseDirection(getArgument(cmd, 1).toLowerCase()), getIntArgument(cmd, 2));
                return;
            case 'H':
                showLoadingScreen(getArgument(cmd, 1));
                return;
            case 'I':
                // "I" ends a map load: restore the saved position and let the stage object check
                // progress.
                onLoadFinish();
                gameState.checkStage();
                return;
            case 'K':
                int imageActorId = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    imageActorId = (activeEntities.size() - 1) + imageActorId;
                }
                getEntity(imageActorId).imageName = getArgument(cmd, 2);
                return;
            case 'L':
                int nameActorId = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    nameActorId = (activeEntities.size() - 1) + nameActorId;
                }
                getEntity(nameActorId).name = getArgument(cmd, 2).trim();
                return;
            case 'M':
                loadLevel(getArgument(cmd, 1));
                return;
            case 'N':
                addSkill((byte) getIntArgument(cmd, 1), (byte) getIntArgument(cmd, 2), getBoolArgument(cmd, 3));
                return;
            case 'O':
                gainItem((byte) getIntArgument(cmd, 1), getBoolArgument(cmd, 2));
                return;
            case 'P':
                spotlightOn = getBoolArgument(cmd, 1);
                cursorImage = commonLoader.loadImage("/mk.i");
                return;
            case 'S':
                clearTile(getIntArgument(cmd, 1), getIntArgument(cmd, 2));
                return;
            case 'T':
                // "T name": replace the map music with a MIDI file from the map pack and play it.
                if (mapMusic != null) {
                    mapMusic.close();
                    mapMusic = null;
                    System.gc();
                }
                mapMusic = new Background(resourceLoader, getArgument(cmd, 1), "audio/midi");
                getBoolArgument(cmd, 2);
                mapMusic.play();
                return;
            case 'U':
                saveGame();
                return;
            case 'V':
                for (int memberIdx = 0; memberIdx < activeEntities.size(); memberIdx++) {
                    byte kind = ((Actor) activeEntities.elementAt(memberIdx)).roleIndex;
                    currentHp[kind] = maxHp[kind];
                }
                return;
            case 'W':
                // "W ms": a blank dialog that closes after ms, 1000 when the value is 0 or less,
                // and draws nothing.
                int pauseTime = getIntArgument(cmd, 1);
                if (pauseTime <= 0) {
                    pauseTime = 1000;
                }
                showDialog("", pauseTime);
                return;
            case 'X':
                removeEntity(idByName(getArgument(cmd, 1)));
                return;
            case 'Y':
                currentEntityId = idByName(getArgument(cmd, 1));
                startStep(parseDirection(getArgument(cmd, 2).toLowerCase()), getIntArgument(cmd, 3));
                return;
            case '[':
                // "[ var,n": a random 0 to n - 1 into var; unknown names are skipped.
                String argument = getArgument(cmd, 1);
                if (findVariableIndex(argument) == -1) {
                    return;
                }
                variableValues[findVariableIndex(argument)] = Math.abs(random.nextInt() % getIntArgument(cmd, 2));
                return;
            case '\\':
                // "\ x,y,w,h,script": blast zone in cells, stored in pixels, plus the goal script;
                // bomb frames load once.
                blastZoneX = getIntArgument(cmd, 1) * cellWidth;
                blastZoneY = getIntArgument(cmd, 2) * cellHeight;
                blastZoneWidth = getIntArgument(cmd, 3) * cellWidth;
                blastZoneHeight = getIntArgument(cmd, 4) * cellHeight;
                goalScript = getArgument(cmd, 5);
                if (bombFrames == null) {
                    bombFrames = BaseCanvas.splitImage(resourceLoader.loadImage("/bomb.i"), 25, 25, -1);
                    return;
                }
                return;
            case '^':
                setFrameImage(getIntArgument(cmd, 1), getArgument(cmd, 2), getIntArgument(cmd, 3), getIntArgument(cmd, 4), getIntArgument(cmd, 5), getIntArgument(cmd, 6), getIntArgument(cmd, 7));
                return;
            case '_':
                mapMusic.stop();
                return;
            case '`':
                // "` count,caption...": intro captions, one per page.
                int labelCount = getIntArgument(cmd, 1);
                introCaptions = new String[labelCount];
                captionCharsShown = new int[labelCount];
                for (int labelIdx = 0; labelIdx < labelCount; labelIdx++) {
                    introCaptions[labelIdx] = getArgument(cmd, labelIdx + 2);
                }
                return;
            // "a" marks the end of a block that a false "9" without a label skips.
            case 'a':
                return;
            case 'b':
                // "b count,name,tick,...": intro images and the animTick at which each appears.
                int itemTotal = getIntArgument(cmd, 1);
                if (itemTotal > 0) {
                    introImageNames = new String[itemTotal];
                    introImageTicks = new int[itemTotal];
                    int argPos = 0;
                    for (int itemIdx = 0; itemIdx < introImageNames.length; itemIdx++) {
                        introImageNames[itemIdx] = getArgument(cmd, argPos + 2);
                        introImageTicks[itemIdx] = getIntArgument(cmd, argPos + 3);
                        argPos += 2;
                    }
                    return;
                }
                return;
            case 'c':
                int stepActorId = getIntArgument(cmd, 1);
                if (!getBoolArgument(cmd, 3)) {
                    stepActorId = (activeEntities.size() - 1) + stepActorId;
                }
                getEntity(stepActorId).stepInterval = getIntArgument(cmd, 2);
                return;
            case 'd':
                toggleUnitSelection(getIntArgument(cmd, 1), getBoolArgument(cmd, 2));
                return;
            case 'e':
                int choiceTotal = getIntArgument(cmd, 1);
                enemyTypes = new int[choiceTotal];
                for (int choiceIdx = 0; choiceIdx < choiceTotal; choiceIdx++) {
                    enemyTypes[choiceIdx] = getIntArgument(cmd, choiceIdx + 2);
                }
                return;
            case 'f':
                autoMode2 = getBoolArgument(cmd, 1);
                hudX = getIntArgument(cmd, 2);
                hudY = getIntArgument(cmd, 3);
                return;
            case 'g':
                spawnEntity(getIntArgument(cmd, 1), parseDirection(getArgument(cmd, 2).toLowerCase()), getIntArgument(cmd, 3), getIntArgument(cmd, 4), getIntArgument(cmd, 5), getIntArgument(cmd, 6), getArgument(cmd, 7));
                return;
            case 'h':
                setUnitActive(getIntArgument(cmd, 1), getBoolArgument(cmd, 2));
                return;
            case 'i':
                setupRingPuzzle(getIntArgument(cmd, 1), getIntArgument(cmd, 2), getIntArgument(cmd, 3), getIntArgument(cmd, 4), getArgument(cmd, 5), getArgument(cmd, 6));
                return;
            case 'j':
                spawnParticles(getIntArgument(cmd, 1), getIntArgument(cmd, 1), getIntArgument(cmd, 1), getIntArgument(cmd, 1), 0, 0, false);
                return;
            case 'k':
                selectedRing--;
                if (selectedRing < 0) {
                    selectedRing = 6;
                }
                // "k offset": select the next ring inward (wrapping to 6) and arm the countdown of
                // the entity with id party size - 1 + offset.
                offsetIndex = getIntArgument(cmd, 1);
                getEntity((activeEntities.size() - 1) + offsetIndex).direction = 6;
                countdownActive = true;
                delayTicks = 2;
                return;
            case 'l':
                cycleColorDigit(selectedRing, getIntArgument(cmd, 1));
                return;
            case 'm':
                resetSlotState();
                return;
            case 'n':
                shakeDuration = getIntArgument(cmd, 1);
                shakeFrames = 0;
                screenShaking = true;
                return;
            case 'o':
                minimapTargetColumn = getIntArgument(cmd, 1);
                minimapTargetRow = getIntArgument(cmd, 2);
                showMinimap = getBoolArgument(cmd, 3);
                minimapImage = commonLoader.loadImage("/q.i");
                return;
            case 'p':
                return;
            case 'q':
                // "q type": weather, with 1 using the /mg81.i and /mg82.i frames and other
                // positive types the snow frames; 0 turns it off.
                particleType = getIntArgument(cmd, 1);
                if (particleType > 0) {
                    if (particleType == 1) {
                        effectFrames = new Image[2];
                        effectFrames[0] = commonLoader.loadImage("/mg81.i");
                        effectFrames[1] = commonLoader.loadImage("/mg82.i");
                        particlesPerBurst = 30;
                        return;
                    }
                    effectFrames = new Image[2];
                    effectFrames[0] = commonLoader.loadImage("/snow1.i");
                    effectFrames[1] = commonLoader.loadImage("/snow2.i");
                    particlesPerBurst = 30;
                    return;
                }
                return;
            case '9':
                // "9 cond,label": jump when true; false with a label goes on; false without a
                // label skips to the next "a" line.
                if (evaluateCondition(getArgument(cmd, 1))) {
                    jumpToLabel(getArgument(cmd, 2));
                    return;
                } else if (getArgument(cmd, 2).length() > 0) {
                    return;
                } else {
                    // No target label: skip ahead to the next "a" line
                    for (int lineIdx = commandIndex; lineIdx < commandQueue.size() && ((String) commandQueue.elementAt(lineIdx)).compareTo("a") != 0; lineIdx++) {
                        commandIndex++;
                    }
                    return;
                }
            case 'r':
                scrollText = getArgument(cmd, 1);
                return;
            case 's':
                return;
            case 't':
                int entityOffset = getIntArgument(cmd, 1);
                // "t offset,dir,tick": this uses the entities position, not an id.
                int entityIdx = (activeEntities.size() - 1) + entityOffset;
                ((Actor) entities.elementAt(entityIdx)).direction = (byte) parseDirection(getArgument(cmd, 2).toLowerCase());
                ((Actor) entities.elementAt(entityIdx)).tick = getIntArgument(cmd, 3);
                return;
            case 'u':
                switchImages = BaseCanvas.splitImage(resourceLoader.loadImage("/key.i"), 26, 14, -1);
                cachedSprites = BaseCanvas.splitImage(resourceLoader.loadImage("/x.i"), 16, 16, -1);
                goalScript = getArgument(cmd, 1);
                return;
            case 'v':
                promptLines = new String[getIntArgument(cmd, 1)];
                for (int promptIdx = 0; promptIdx < promptLines.length; promptIdx++) {
                    promptLines[promptIdx] = getArgument(cmd, promptIdx + 2);
                }
                return;
            case 'w':
                answerLines = new String[getIntArgument(cmd, 1)];
                for (int answerIdx = 0; answerIdx < answerLines.length; answerIdx++) {
                    answerLines[answerIdx] = getArgument(cmd, answerIdx + 2);
                }
                return;
            case 'x':
                // "x script": enables one bomb with the alternate sprite and gives one of item 29;
                // the script runs when a kind-6 actor ages out.
                bombCount = 1;
                canSwap = true;
                pendingScript = getArgument(cmd, 1);
                gainItem(29, false);
                return;
            case 'y':
                isLocked = false;
                return;
            case 'z':
                enemyCount = getIntArgument(cmd, 1);
                return;
            default:
                System.out.println("CER");
                return;
        }
    }


    /**
     * Starts an explosion in the first free slot, or in slot 0 when all slots are busy.
     */
    public void addExplosion(int x, int y) {
        int availableSlot = 0;
        for (int i = 0; i < effectCount; i++) {
            if (!effectActive[i]) {
                availableSlot = i;
                break;
            }
        }
        effectX[availableSlot] = x;
        effectY[availableSlot] = y;
        effectFrame[availableSlot] = 0;
        effectActive[availableSlot] = true;
    }


    /**
     * Only the four diagonal names are known; anything else gives 7.
     */
    public int parseDirection(String str) {
        int parsedDir = 7;
        if (str.compareTo("u_l") == 0) {
            parsedDir = 5;
        } else if (str.compareTo("u_r") == 0) {
            parsedDir = 6;
        } else if (str.compareTo("d_l") == 0) {
            parsedDir = 7;
        } else if (str.compareTo("d_r") == 0) {
            parsedDir = 8;
        }
        return parsedDir;
    }


    // Operators: "<", "=", ">", "!" (not equal), "]" (at least), "[" (at most)
    public final boolean evaluateComparison(String comparison) {
        String rightHand = "";
        int leftVal = 0;
        String[] signs = new String[]{"<", "=", ">","!", "]", "["};
        int sign = 0;
        int signIndex = 0;
        // Operators are tried in list order, and the first one found anywhere decides. Example:
        // "win]3" contains no '<', '=', '>' or '!', so it tests win >= 3.
        for (int i = 0; i < signs.length; i++) {
            signIndex = comparison.indexOf(signs[i]);
            if (signIndex >= 0) {
                sign = i;
                break;
            }
        }
        if (signIndex < 0) {
            return false;
        }
        leftVal = getVariableValue(comparison.substring(0, signIndex));
        rightHand = comparison.substring(signIndex + 1, comparison.length());
        int rightVal = getVariableValue(rightHand);
        // A right side that names a variable holding 0 is parsed as a number instead, which gives
        // 0 for a name.
        if (getVariableValue(rightHand) == 0) {
            rightVal = parseInt(comparison.substring(signIndex + 1, comparison.length()));
        }
        switch (sign) {
            case 0:
                return leftVal < rightVal;
            case 1:
                return leftVal == rightVal;
            case 2:
                return leftVal > rightVal;
            case 3:
                return leftVal != rightVal;
            case 4:
                return leftVal >= rightVal;
            case 5:
                return leftVal <= rightVal;
        }
        return true;
    }


    /**
     * One "&&" or "||" splits the condition. The left side drops the character just before the
     * operator, so "a=1 && b=2" keeps "a=1" and a space is expected there. "&&" wins when both
     * appear.
     */
    public final boolean evaluateCondition(String condition) {
        int andIndex = condition.indexOf("&&");
        int orIndex = condition.indexOf("||");
        String leftClause = "";
        String rightClause = "";
        if (andIndex > 0 || orIndex > 0) {
            int splitIndex = andIndex > 0 ? andIndex : orIndex;
            leftClause = condition.substring(0, splitIndex - 1).trim();
            rightClause = condition.substring(splitIndex + 2, condition.length()).trim();
        }
        if (andIndex > 0) {
            return evaluateComparison(leftClause) && evaluateComparison(rightClause);
        } else {
            if (orIndex > 0) {
                return evaluateComparison(leftClause) || evaluateComparison(rightClause);
            } else {
                return evaluateComparison(condition);
            }
        }
    }


    /**
     * Case-insensitive search from the top for "label:". commandIndex lands on the label line, and
     * runNextLine's increment moves past it; an unknown label changes nothing.
     */
    public final void jumpToLabel(String label) {
        for (int i = 0; i < commandQueue.size(); i++) {
            String candidate = ((String) commandQueue.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (candidate.compareTo(new StringBuffer().append(label).append(":").toString()) == 0) {
                commandIndex = i;
                return;
            }
        }
    }


    /**
     * Case-insensitive search of the first variableCount names; -1 when absent.
     */
    public final int findVariableIndex(String name) {
        for (int i = 0; i < variableCount; i++) {
            if (variableNames[i].toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Unknown names read as 0, the same as a variable that holds 0.
     */
    public final int getVariableValue(String name) {
        for (int i = 0; i < variableCount; i++) {
            if (variableNames[i].toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return variableValues[i];
            }
        }
        return 0;
    }


    /**
     * Arguments follow the one-character command, separated by commas and numbered from 1.
     * Example: "<3,d_r,4,5" gives "3" for 1 and "d_r" for 2. An empty list or an index past the
     * last argument gives null.
     */
    public final String getArgument(String line, int idx) {
        String commandLine = null;
        try {
            commandLine = new String(line.substring(1, line.length()).trim());
            if (commandLine.length() <= 0) {
                return null;
            }
            commandLine = new StringBuffer().append(commandLine).append(",").toString();
            return splitArgument(commandLine, idx, ",");
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Only "true", in any letter case, is true; a missing argument gives false.
     */
    public final boolean getBoolArgument(String arg, int idx) {
        try {
            if (getArgument(arg, idx).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * A variable name gives its value; otherwise the text parses as a number, 0 when missing or
     * not numeric.
     */
    public final int getIntArgument(String arg, int idx) {
        try {
            String argStr = getArgument(arg, idx).trim();
            if (findVariableIndex(argStr) >= 0) {
                return getVariableValue(argStr);
            }
            return parseInt(argStr);
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Runs the line at commandIndex and moves on. At the end of the queue the script goes idle (5)
     * and the queue is emptied.
     */
    public final void runNextLine() {
        if (scriptState == SCRIPT_RUNNING) {
            if (commandIndex < commandQueue.size()) {
                executeCommand((String) commandQueue.elementAt(commandIndex));
                commandIndex++;
                return;
            }
            scriptState = SCRIPT_IDLE;
            commandQueue.removeAllElements();
            loadingLineCount = 0;
            System.gc();
        }
    }


    public void setState(int state) {
        scriptState = state;
    }


    /**
     * Field pos, counted from 1, of str between splitStr separators.
     */
    public static String splitArgument(String str, int pos, String splitStr) {
        int startPos = findSegmentStart(str, pos, splitStr);
        int endPos = findSegmentEnd(str, pos, splitStr);
        return new String(str.substring(startPos, endPos));
    }


    /**
     * Start of field pos: just past separator pos - 1, or -1 when there are fewer. For "a,b,c,"
     * field 3 starts at index 4.
     */
    public static int findSegmentStart(String str, int pos, String splitStr) {
        int i;
        if (pos == 1) {
            return 0;
        }
        int startPos = 0;
        int count = 1;
        do {
            i = str.indexOf(splitStr, startPos);
            count++;
            if (i == -1) {
                return -1;
            }
            startPos = i + splitStr.length();
        } while (count != pos);
        return startPos;
    }


    /**
     * Index of separator pos, or the string length when there are fewer.
     */
    public static int findSegmentEnd(String str, int pos, String splitStr) {
        int startPos = 0;
        int count = 0;
        while (true) {
            int i = str.indexOf(splitStr, startPos);
            count++;
            if (i == -1) {
                return str.length();
            }
            if (count == pos) {
                return i;
            }
            startPos = i + splitStr.length();
        }
    }


    public static int parseInt(String str) {
        try {
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }


    // Decodes one-, two- and three-byte UTF-8 sequences
    public static String readUtf8String(byte[] data, int offset, int length) {
        char[] chars = new char[(length * 2)];
        int pos = 0;
        int index = 0;
        while (pos < length) {
            try {
                char c;
                // A lead byte with bits 7 and 5 set starts three bytes, one with only bit 7 set
                // starts two, and others stand alone; continuation bytes give their low 6 bits.
                // Example: 0xC3 0xA9 gives U+00E9.
                if ((data[pos + offset] & 128) != 0) {
                    if ((data[pos + offset] & 32) != 0) {
                        c = (char) (((data[offset + pos] & 15) << 12) + (((data[offset + (pos + 1)] & 63) << 6) + (data[offset + (pos + 2)] & 63)));
                        pos += 3;
                    } else {
                        c = (char) (((data[offset + pos] & 31) << 6) + (data[offset + (pos + 1)] & 63));
                        pos += 2;
                    }
                } else {
                    c = (char) data[offset + pos];
                    pos++;
                }
                chars[index++] = c;
            } catch (Exception e) {
            }
        }
        return new String(chars, 0, index);
    }


    /**
     * Big-endian 32-bit int from bytes 0 to 3.
     */
    public static int readInt(byte[] data) {
        return (((data[0] << 24) | ((data[1] & 255) << 16)) | ((data[2] & 255) << 8)) | (data[3] & 255);
    }

  
  private void updateUnitTargets(Actor actor)
  {
    for (int i = 0; i < actor.directionPair.length; i++) {
      if (canMove(actor)) {
        moveByDirection(actor, actor.directionPair[i]);
      } else
        moveByDirection(actor, 1);
    }
  }

  
  /**
   * Turns the actor diagonally toward its target when it is 1 to speed steps away on either axis;
   * farther or aligned targets leave its direction.
   */
  public void moveTowardTarget(Actor actor)
  {
    int stepsX = Math.abs(actor.x - actor.targetX) / actor.speed;
    int stepsY = Math.abs(actor.y - actor.targetY) / actor.speed;
    
    if (((stepsX <= actor.speed) && (stepsX > 0)) || ((stepsY <= actor.speed) && (stepsY > 0))) {
      if ((actor.x > actor.targetX) && (actor.y > actor.targetY)) {
        actor.setAnimState(5);
      } else if ((actor.x < actor.targetX) && (actor.y < actor.targetY)) {
        actor.setAnimState(8);
      } else if ((actor.y > actor.targetY) && (actor.x < actor.targetX)) {
        actor.setAnimState(6);
      } else if ((actor.y < actor.targetY) && (actor.x > actor.targetX)) {
        actor.setAnimState(7);
      }
    }
  }

  
  /**
   * Party position of the member with roleIndex kind, or -1.
   */
  public int findEntityIndexByKind(int kind)
  {
    for (int i = 0; i < activeEntities.size(); i++) {
      if (((Actor)activeEntities.elementAt(i)).roleIndex == kind) return i;
    }
    return -1;
  }

  
  /**
   * Panel at least 8 wide and 16 high: a fill inset by 3 pixels, edge tiles repeated along the
   * top, bottom and sides under clips, then the four corners with the clip reset to the full
   * screen.
   */
  public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean filled)
  {
    if (width < 8) width = 8;
    if (height < 16) { height = 16;
    }
    graphics.setColor(panelColor);
    graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    graphics.setClip(x - 3, y, width - 4, height);
    for (int k = 0; k < width / frameImages[1].getWidth() + 1; k++) {
      BaseCanvas.drawImageAt(graphics, frameImages[1], x + frameImages[1].getWidth() * k + 4, y);
      BaseCanvas.drawImageAt(graphics, frameImages[7], x + frameImages[1].getWidth() * k + 4, y + height - frameImages[7].getHeight());
    }
    if ((width > 8) && (height > 8)) {
      graphics.setClip(x, y + 3, width, height - 6);
      for (int k = 0; k < height / frameImages[3].getHeight() + 1; k++) {
        BaseCanvas.drawImageAt(graphics, frameImages[3], x, y + frameImages[3].getHeight() * k);
        
        BaseCanvas.drawImageAt(graphics, frameImages[5], x + width - frameImages[5].getWidth(), y + frameImages[5].getHeight() * k);
      }
    }
    if ((width > 8) && (height > 8)) {
      graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      BaseCanvas.drawImageAt(graphics, frameImages[0], x, y);
      BaseCanvas.drawImageAt(graphics, frameImages[2], x + width - frameImages[2].getWidth(), y);
      
      BaseCanvas.drawImageAt(graphics, frameImages[6], x, y + height - frameImages[6].getHeight());
      
      BaseCanvas.drawImageAt(graphics, frameImages[8], x + width - frameImages[8].getWidth(), y + height - frameImages[8].getHeight());
    }
  }

  
  private void loadStringPairs(String path, int count, String[] firstValues, String[] secondValues)
  {
    String text = null;
    // The map pack first, then co.pak.
    if (resourceLoader != null) text = resourceLoader.loadText(path);
    if (text == null) text = commonLoader.loadText(path);
    int entryIndex = 0; int segmentStart = 0;
    // entries are separated by '|' and alternate between the two arrays
    for (int k = 0; k < text.length(); k++) {
      if (text.charAt(k) != '|')
        continue;
      if (entryIndex % 2 == 0) {
        // Entry k goes to firstValues[k / 2] when k is even and to secondValues[k / 2] when odd.
        // Text after the last '|' is ignored, so "a|b|c|d|" gives pairs (a, b) and (c, d).
        firstValues[(entryIndex / 2)] = new String(text.substring(segmentStart, k));
      } else
        secondValues[(entryIndex / 2)] = new String(text.substring(segmentStart, k));
      entryIndex++;
      segmentStart = k + 1;
    }
  }

  
  public static int readItemStat(int row, int column)
  {
    // Cells are signed 16-bit values after the two-byte count, at offset (row * itemStride +
    // column + 1) * 2. Row 3, column 4 reads bytes 70 and 71.
    int offset = row * itemStride * cellBytes + (column * cellBytes) + (1 * cellBytes);
    return itemData[offset] << 8 | itemData[(offset + 1)] & 0xFF;
  }

  
  public static int readSkillStat(int row, int column) {
    // Same layout as readItemStat with a stride of 6. Row 2, column 0 reads bytes 26 and 27.
    int offset = row * skillStride * cellBytes + (column * cellBytes) + 1 * cellBytes;
    return skillData[offset] << 8 | skillData[(offset + 1)] & 0xFF;
  }

  
  public static int readUnitStat(int row, int column) {
    // Same layout with a stride of 18: row 1, column 2 reads bytes 42 and 43.
    int offset = row * spriteStride * cellBytes + (column * cellBytes) + 1 * cellBytes;
    return spriteData[offset] << 8 | spriteData[(offset + 1)] & 0xFF;
  }

  
  /**
   * Clears the target mark. On the party side it clears every hero when the highlighted skill slot
   * holds skill 1, otherwise just the target; on the enemy side it clears all when targetsAll. No
   * target remains.
   */
  public void releaseSelectedUnit(boolean playerSide)
  {
    if (playerSide) {
      if (skillSlots[playerUnits[activeQueue[0]].roleIndex][skillMenu.getSelectedIndex()] == 1) {
        for (int i = 0; i < playerUnits.length; i++)
          playerUnits[i].selected = false;
      } else
        playerUnits[activeMemberIdx].selected = false;
    } else if (targetsAll) {
      for (int enemyIdx = 0; enemyIdx < enemyUnits.length; enemyIdx++)
        enemyUnits[enemyIdx].selected = false;
    } else
      enemyUnits[activeMemberIdx].selected = false;
    activeMemberIdx = -1;
  }

  
  /**
   * Marks the first living enemy for an attack and hands keys to target movement. The action menu
   * stays drawn but inactive. At least one enemy must be alive for the search to end.
   */
  public void selectNextFreeUnit()
  {
    ignoreKeys = true;
    if (activeMemberIdx == -1) {
      boolean searching = true;int i = 0;
      
      while (searching) {
        if (!enemyUnits[i].isDead) {
          enemyUnits[i].selected = true;activeMemberIdx = i;
          searching = false;
        } else {
          i++;
          if (i > enemyUnits.length - 1) { i = 0;
          }
        }
      }
      actionMenu.active = false;
      actionMenu.activate();
      ignoreKeys = false;
    }
  }

  
  /**
   * Fills all 16 trail entries with the pixel position of cell (mapWidth, mapHeight) and
   * defaultDirection, and puts the player there, so followers start on the player.
   */
  public void resetPositionHistory()
  {
    int i = 0;
    int spawnX = mapWidth * cellWidth;
    int spawnY = mapHeight * cellHeight;
    for (i = 0; i < 16; i++) {
      positionHistory[i][0] = spawnX;
      positionHistory[i][1] = spawnY;
      positionHistory[i][2] = defaultDirection;
    }
    player.x = spawnX;
    player.y = spawnY;
    repaint();
  }

  
  /**
   * Settings menu with two toggles; its labels show the current flags.
   */
  public void openSettingsMenu()
  {
    settingsMenu = new Menu(null, soundLabels, 0, 0, 2, 1, 76);
    refreshOptionLabels();
    settingsMenu.reset();
    settingsMenu.centerY();
    settingsMenu.hotKey = 115;
    settingsMenu.activate();
    gameMode = MODE_SETTINGS;
  }

  
  /**
   * Key 1 moves the mark to the previous living unit and key 6 to the next, wrapping; this only
   * acts while a target is chosen.
   */
  public void moveSelection(Actor[] units, int key) {
    if (activeMemberIdx >= 0) {
      int searching = 1;
      switch (key) {
      case 1: 
        units[activeMemberIdx].selected = false;
        searching = 1;
        while (searching != 0) {
          activeMemberIdx -= 1;
          if (activeMemberIdx < 0) activeMemberIdx = (units.length - 1);
          if (!units[activeMemberIdx].isDead) {
            units[activeMemberIdx].selected = true;
            
            searching = 0; }
        }
        break;
      
      case 6: 
        units[activeMemberIdx].selected = false;
        searching = 1;
        while (searching != 0) {
          activeMemberIdx += 1;
          if (activeMemberIdx > units.length - 1) activeMemberIdx = 0;
          if (!units[activeMemberIdx].isDead) {
            units[activeMemberIdx].selected = true;
            searching = 0;
          }
        }
        break;
      }
    }
  }

  
  /**
   * listType 0 searches the party; any other value searches all entities, by roleIndex.
   */
  public int findIndexByUid(int uid, int listType)
  {
    if (listType == 0) return findEntityIndexByKind(uid);
    for (int i = 0; i < entities.size(); i++) {
      if (((Actor)entities.elementAt(i)).roleIndex == uid) return i;
    }
    return -1;
  }

  
  /**
   * Burst of count particles at (x, y), using the /h images for a hit and the /b images otherwise.
   * Mode 0 uses one random image with acceleration (0, 4); other modes cycle all images with (2,
   * 2). Non-hit particles start with upward speed only.
   */
  public void spawnParticles(int x, int y, int count, int range, int mode, int duration, boolean hit)
  {
    String[] paths;
    if (hit) {
      paths = new String[] { "/h1.i", "/h2.i" };
    } else {
      paths = new String[] { "/b1.i", "/b2.i", "/b3.i" };
    }
    
    AnimatedSprite sprite;
    if (mode == 0) {
      int index = Math.abs(random.nextInt() % paths.length);
      sprite = new AnimatedSprite(commonLoader.loadImage(paths[index]), count, duration);
      sprite.setAcceleration(0, 4);
    } else {
      Image[] images = new Image[paths.length];
      for (int j = 0; j < images.length; j++) images[j] = commonLoader.loadImage(paths[j]);
      sprite = new AnimatedSprite(images, count, duration);
      sprite.setAcceleration(2, 2);
    }
    int spread = 20;
    for (int n = 0; n < count; n++) {
      int dx;
      int dy;
      int offset;
      if (!hit) {
        dx = random.nextInt() % spread;
        dy = -1 * Math.abs(random.nextInt() % spread);
        offset = Math.abs(random.nextInt() % range);
      }
      else {
        dx = random.nextInt() % spread;
        dy = random.nextInt() % spread;
        offset = Math.abs(random.nextInt() % range);
      }
      sprite.setParticle(n, x, y, dx, dy, offset);
    }
    
    effects.addElement(sprite);
  }

  
  /**
   * Ends the front hero's turn without acting, as on defend or a failed retreat: the gauge goes to
   * 0, the menu is allowed again, and the hero leaves activeQueue.
   */
  public void killSelectedUnit()
  {
    playerUnits[activeQueue[0]].selected = false;
    
    canChooseAction[playerUnits[activeQueue[0]].roleIndex] = true;
    heroActionGauge[playerUnits[activeQueue[0]].roleIndex] = 0;
    
    for (int i = 0; i < queueLength; i++)
    {
      activeQueue[i] = activeQueue[(i + 1)];
    }
    activeQueue[queueLength] = -1;
    queueLength -= 1;
  }

  
  /**
   * Skill titles of a member. source 0 reads the party list, anything else playerUnits; null when
   * the member has none.
   */
  public String[] getChoiceLabels(int index, int source) {
    byte type;
    if (source == 0) { type = ((Actor)activeEntities.elementAt(index)).roleIndex;
    } else {
      type = playerUnits[index].roleIndex;
    }
    byte count = choiceCounts[type];
    String[] labels = null;
    if (count >= 0) { labels = new String[count + 1];
      for (int k = 0; k < count + 1; k++) labels[k] = skillTitles[skillSlots[type][k]];
    }
    return labels;
  }

  
  /**
   * source 0 is the game-menu skill screen (mode 37), placed below the member header; any other
   * value is the battle list (mode 32).
   */
  public void openSkillMenu(int slot, int source) {
    String[] labels = getChoiceLabels(slot, source);
    skillMenu = new Menu(null, labels, 20, BaseCanvas.screenHeight - 120, 4, 1, 74);
    skillMenu.activate();
    skillMenu.active = true;
    skillMenu.closable = true;
    gameMode = MODE_BATTLE_SKILLS;
    if (source == 0) {
      skillMenu.topOffset = 24;
      skillMenu.centerY();
      skillMenu.reset();
      this.currentSlot = slot;
      gameMode = MODE_SKILLS;
    }
  }

  
  /**
   * Item grid over the panel, returning to the current mode when closed.
   */
  public void openItemMenu() {
    numberImage = commonLoader.loadImage("/num.i");
    bagDetailMenu = buildItemMenu();
    bagDetailMenu.y = BaseCanvas.panelY;
    
    bagDetailMenu.labels = wrapText(" ", BaseCanvas.screenWidth - 40);
    bagDetailMenu.activate();
    bagDetailMenu.autoCenterX = true;
    menuState = gameMode;
    gameMode = MODE_ITEMS;
  }

  
  /**
   * Name of the selected item at the top of the panel, and its description wrapped to 100 pixels
   * from y + 80.
   */
  public void drawItemMenu(Graphics graphics) {
    drawPanel(graphics, BaseCanvas.panelX, BaseCanvas.panelY, 128, 144, true);
    bagDetailMenu.draw(graphics);
    if (cellStates[bagDetailMenu.getSelectedIndex()] >= 0) {
      graphics.drawString(inventoryNames[cellStates[bagDetailMenu.getSelectedIndex()]], BaseCanvas.panelX + 5, BaseCanvas.panelY + 5, 0x10 | 0x4);
      String[] lines = wrapText(inventoryDescs[cellStates[bagDetailMenu.getSelectedIndex()]], 100);
      for (int i = 0; i < lines.length; i++) {
        graphics.drawString(lines[i], BaseCanvas.panelX + 10, BaseCanvas.panelY + 80 + i * 20, 20);
      }
    }
  }

  
  public void toggleUnitSelection(int uid, boolean add)
  {
    // add: the entity with roleIndex uid joins the party and R1 or R2 becomes 2. remove: it leaves
    // the party and R1 or R2 becomes 0.
    if (add) {
      int index = findIndexByUid(uid, 1);
      if (index < 0) return;
      Actor actor = (Actor)entities.elementAt(index);
      actor.queued = true;
      int size = activeEntities.size();
      if (size > 1) {
        // keep the active list ordered by type
        if (((Actor)activeEntities.elementAt(size - 1)).roleIndex > actor.roleIndex) {
          Actor last = (Actor)activeEntities.elementAt(size - 1);
          activeEntities.removeElementAt(size - 1);
          activeEntities.addElement(actor);
          activeEntities.addElement(last);
        } else {
          activeEntities.addElement((Actor)entities.elementAt(index));
        } } else
        activeEntities.addElement((Actor)entities.elementAt(index));
      if (uid == 1) {
        setVariableValue("R1", 2);
      } else if (uid == 2) {
        setVariableValue("R2", 2);
      }
    } else {
      int index = findIndexByUid(uid, 0);
      if (index < 0) return;
      activeEntities.removeElementAt(index);
      int entityIndex = findIndexByUid(uid, 1);
      ((Actor)entities.elementAt(entityIndex)).queued = false;
      ((Actor)entities.elementAt(entityIndex)).ready = false;
      if (uid == 1) {
        setVariableValue("R1", 0);
      } else if (uid == 2) {
        setVariableValue("R2", 0);
      }
    }
  }

  
  /**
   * Sets the intro backdrop; loadDone lets paint start revealing captions.
   */
  public void loadBackground(String path, ResourceLoader loader) {
    backdropImage = loader.loadImage(path);
    loadDone = true;
    loadStep = 0;
  }

  
  /**
   * The first frame of the image, from co.pak first and the map pack otherwise, becomes
   * popupImage, and the entity's iconTimer is set to state.
   */
  public void setFrameImage(int uid, String path, int frameWidth, int frameHeight, int frameFlags, int state, int listType)
  {
    Image image = commonLoader.loadImage(path);
    if (image == null) image = resourceLoader.loadImage(path);
    popupImage = BaseCanvas.splitImage(image, frameWidth, frameHeight, frameFlags - 1)[0];
    ((Actor)entities.elementAt(findIndexByUid(uid, listType))).iconTimer = ((byte)state);
  }

  
  /**
   * Turns a party member's active flag on or off; while on, popupImage is its numbered image.
   */
  public void setUnitActive(int kind, boolean active) {
    int i = findIndexByUid(kind, 0);
    if (i < 0) return;
    if (active) {
      popupImage = commonLoader.loadImage("/" + (kind + 1) + ".i");
      ((Actor)activeEntities.elementAt(i)).iconTimer = -1;
      ((Actor)activeEntities.elementAt(i)).active = true;
    } else {
      ((Actor)activeEntities.elementAt(i)).iconTimer = 0;
      ((Actor)activeEntities.elementAt(i)).active = false;
    }
  }

  
  public void setupRingPuzzle(int modelId, int xTile, int yTile, int ringSpacing, String script, String goalScript) {
    // The puzzle actor stands on the target cell.
    createEntity(modelId, 7, xTile, yTile, false, false, script, null);
    ringPuzzleActive = true;
    this.goalScript = goalScript;
    this.ringSpacing = ringSpacing;
    targetX = (xTile * cellWidth);
    targetY = (yTile * cellHeight);
    ringColorCodes = new int[7][4];
    for (int i = 0; i < ringColorCodes.length; i++) ringColorCodes[i][0] = 0;
    arcX = new int[7];
    arcY = new int[7];
    arcWidth = new int[7];
    arcHeight = new int[7];
    arcColors = new int[] { 15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709 };
    selectedRing = 7;
    // Each ring is pushed out by ringSpacing per step on each side. With ringSpacing 4, ring 0
    // starts 4 px before the target and is innerArcWidth + 8 wide; ring 6 starts 28 px before it
    // and is innerArcWidth + 56 wide.
    for (int i = 0; i < arcX.length; i++) {
      arcX[i] = (targetX - this.ringSpacing * (i + 1));
      arcY[i] = (targetY - this.ringSpacing * (i + 1));
      arcWidth[i] = (innerArcWidth + this.ringSpacing * 2 * (i + 1));
      arcHeight[i] = (innerArcHeight + this.ringSpacing * 2 * (i + 1));
    }
  }

  
  /**
   * Splits code [0] into hundreds, tens and ones: 210 gives 2, 1 and 0.
   */
  public void splitColorDigits(int slot) {
    if (slot >= 0) {
      ringColorCodes[slot][1] = (ringColorCodes[slot][0] / 100);
      ringColorCodes[slot][2] = ((ringColorCodes[slot][0] - ringColorCodes[slot][1] * 100) / 10);
      ringColorCodes[slot][3] = (ringColorCodes[slot][0] - ringColorCodes[slot][1] * 100 - ringColorCodes[slot][2] * 10);
    }
  }

  
  /**
   * Steps one digit (1 hundreds, 2 tens, 3 ones) through 0, 1, 2, then rebuilds the code and the
   * ring colour. Digits 2, 1, 0 give red 255, green 125 and blue 1, which is 0xFF7D01.
   */
  public void cycleColorDigit(int slot, int digit) {
    splitColorDigits(slot);
    ringColorCodes[slot][digit] += 1;
    if (ringColorCodes[slot][digit] > 2) ringColorCodes[slot][digit] = 0;
    ringColorCodes[slot][0] = (ringColorCodes[slot][1] * 100 + ringColorCodes[slot][2] * 10 + ringColorCodes[slot][3]);
    int[] components = new int[3];
    // each digit selects one RGB component, red first
    for (int i = 0; i < components.length; i++) components[i] = (colorLevels[ringColorCodes[slot][(i + 1)]] << (components.length - 1 - i) * 8);
    int color = 0;
    for (int j = 0; j < components.length; j++) color |= components[j];
    arcColors[slot] = color;
  }

  
  /**
   * All seven sprites start off the track (-1) and uncaught.
   */
  public void initSlots()
  {
    slotsInitialized = true;
    trackPositions = new int[7];
    slotActive = new boolean[7];
    for (int i = 0; i < trackPositions.length; i++) {
      trackPositions[i] = -1;
      slotActive[i] = true;
    }
  }

  
  /**
   * System menu; continue is disabled and relabelled when no save exists.
   */
  public void openSystemMenu() {
    String[] labels = new String[saveMenuLabels.length];
    String continueLabel;
    for (int i = 0; i < saveMenuLabels.length; i++) labels[i] = saveMenuLabels[i];
    continueLabel = labels[1];
    systemMenu = new Menu(null, labels, 0, 0, 4, 1, 88);
    if (!canLoad) {
      systemMenu.items[1] = "没有记录";
      systemMenu.disabledIndex = 1;
    }
    else {
      systemMenu.items[1] = continueLabel;
    }
    systemMenu.reset();
    systemMenu.centerY();
    gameMode = MODE_SYSTEM_MENU;
  }

  
  /**
   * Redraws every visible cell into mapImage and records its top-left cell.
   */
  public void renderBackBuffer()
  {
    Graphics graphics = mapImage.getGraphics();
    graphics.setColor(backgroundColor);
    graphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
    
    int column = getTileColumn();
    int row = getTileRow();
    int columns = getViewColumnCount();
    int rows = getViewRowCount();
    for (int tileY = row; tileY < row + rows; tileY++) {
      for (int tileX = column; tileX < column + columns; tileX++)
        drawTile(graphics, tileX, tileY, column, row);
    }
    bufferTileColumn = column;
    bufferTileRow = row;
  }

  
  public void resetSlotState() {
    initSlots();
  }

  
  /**
   * Drops the switch and track puzzle images and resets their counters.
   */
  public void releaseCachedResources() {
    pathPointImage = null;
    switchImages = null;
    cachedSprites = null;
    flameFrames = null;
    promptLines = null;
    answerLines = null;
    flamesShown = 0;
    switchSteps = 0;
    catchArmed = true;
    onSwitch = false;
    switchActionPending = false;
    System.gc();
  }

  
  /**
   * Inactive, vertically centred box for the result lines.
   */
  public Menu createMenu(String[] labels) {
    Menu menu = new Menu(null, labels, 20, 20, labels.length, 1, 150);
    menu.reset();
    menu.centerY();
    menu.active = false;
    return menu;
  }

  
  /**
   * Rebuilds cellStates as the list of usable items (kind 5 or more, count above 0) and returns
   * their icons in the same order, or null when there are none.
   */
  public Image[] getVisibleArmImages() {
    int j = 0;
    for (int i = 0; i < itemCounts.length; i++) {
      cellStates[i] = -1;
      if ((readItemStat(i, kindColumn) >= 5) && (itemCounts[i] > 0)) {
        cellStates[j] = ((byte)i);
        j++;
      }
    }
    Image[] images = null;
    if (j > 0) {
      images = new Image[j];
      if (armImages[1] == null || armImages[1][0] == null) armImages[1] = BaseCanvas.splitImage(commonLoader.loadImage("/arm.i"), 16, 16, -1);
      int n = 0;
      for (int k = cellStates[0]; k < itemCounts.length; k++)
        if ((readItemStat(k, kindColumn) >= 5) && (itemCounts[k] > 0)) { images[n] = armImages[1][k];n++; }
    }
    return images;
  }

  
  /**
   * Shifts the trail one entry older, dropping the oldest, and records the player at entry 0.
   */
  public void shiftPositionHistory()
  {
    for (int i = positionHistory.length - 1; i > 0; i--) {
      positionHistory[i][0] = positionHistory[(i - 1)][0];
      positionHistory[i][1] = positionHistory[(i - 1)][1];
      positionHistory[i][2] = positionHistory[(i - 1)][2];
    }
    positionHistory[0][0] = player.x;
    positionHistory[0][1] = player.y;
    positionHistory[0][2] = player.direction;
  }

  
  /**
   * True when any usable item, kind 5 or more, is owned.
   */
  public boolean hasAvailableUnits() {
    boolean available = false;
    for (int i = 0; i < itemCounts.length; i++)
      if ((readItemStat(i, kindColumn) >= 5) && (itemCounts[i] > 0)) { available = true;
      }
    return available;
  }

  
  /**
   * On-screen actors take one step per axis of their direction pair, and queued ones turn toward
   * their target instead. A blocked step becomes a move in direction 1.
   */
  public void updateEntity(Actor actor) {
    if (!isOnScreen(actor)) return;
    for (int i = 0; i < actor.directionPair.length; i++) {
      if (canMove(actor)) {
        if (!actor.queued) moveByDirection(actor, actor.directionPair[i]); else
          moveTowardTarget(actor);
      } else {
        moveByDirection(actor, 1);
      }
    }
  }

  
  /**
   * Runs a script from the map pack, or from co.pak when missing there; null does nothing.
   */
  public void loadResources(String path) {
    if (path != null) loadScript(resourceLoader, path);
    System.gc();
  }

  
  /**
   * True when store S1 holds at least one record; errors count as no save.
   */
  public boolean hasSaveRecord()
  {
    boolean found = false;
    try {
      RecordStore store = RecordStore.openRecordStore("S1", true);
      if (store.getNumRecords() > 0) { found = true; } else
        found = false;
      store.closeRecordStore();
    } catch (Exception e) {}
    return found;
  }


    /**
     * Battle layer. paint calls this in modes 19, 32 and 38, and in 23 while menuState is 19,
     * after drawRumbledImage has drawn the map buffer, which stays the battle background. The
     * battle only loads the /hp.i gauge frame (gaugeImage), which drawCharacter draws above each
     * hero. paint draws the menus after this (resultMenu, actionMenu, skillMenu, bagDetailMenu,
     * dialogScreen, pauseMenu). Menu.draw advances the menu tick, so they are not drawn here.
     *
     * Units sit at the side origin plus their slot offset: heroes on the right at
     * Actor.partyBaseX/partyBaseY + unitX/unitY[i], enemies on the left at Actor.enemyBaseX/enemyBaseY +
     * unitX/unitY[i]. drawCharacter adds its offset arguments to that side's origin. For heroes
     * it also draws the HP, MP and action bars (currentHp/maxHp, currentMp/maxMp,
     * heroActionGauge/actionThreshold). For any unit whose showBadge is set, it draws the bobbing
     * target cursor.
     */
    public void paintBattle(Graphics g) {
        // endBattle on the game thread nulls these arrays, so each is read once.
        Actor[] party = playerUnits;
        Actor[] foes = enemyUnits;
        int[] queue = activeQueue;
        int[] route = enemyReadyQueue;
        if (party == null || foes == null || queue == null || route == null) {
            return;
        }
        // Scenes 53 and 55 (画面震动) jitter every unit by up to 2 pixels.
        int sx = 0;
        int sy = 0;
        if (heroStriking || isEnemyAttack) {
            sx = random.nextInt() % 3;
            sy = random.nextInt() % 3;
        }
        // The dash scenes 52 (hero) and 54 (enemy) move over frames 1 to 4, then hold until the
        // scene ends. changeScene put the attacker's slot offset in centerX/Y and the slot
        // difference in offsetX/Y; the side origins add the rest of the way.
        int step = sceneFrame > 4 ? 4 : sceneFrame;

        // Dead enemies are not drawn.
        for (int i = 0; i < foes.length; i++) {
            Actor u = foes[i];
            if (u.isDead) {
                continue;
            }
            int dx = unitX[i];
            int dy = unitY[i];
            if (enemyDashing && i == route[0]) {
                // It stops with its right edge at the hero's left edge.
                dx = centerX + (offsetX + Actor.partyBaseX - Actor.enemyBaseX - u.width) * step / 4;
                dy = centerY + (offsetY + Actor.partyBaseY - Actor.enemyBaseY) * step / 4;
            }
            u.showBadge = u.selected;
            u.drawCharacter(g, dx + sx, dy + sy);
        }
        for (int i = 0; i < party.length; i++) {
            Actor u = party[i];
            // Heroes use the right-side frames and bars of drawCharacter.
            u.onRightSide = true;
            int dx = unitX[i];
            int dy = unitY[i];
            if (attacking && i == queue[0] && activeMemberIdx >= 0) {
                // It stops with its left edge at the target's right edge.
                dx = centerX - (offsetX + Actor.partyBaseX - Actor.enemyBaseX - foes[activeMemberIdx].width) * step / 4;
                dy = centerY - (offsetY + Actor.partyBaseY - Actor.enemyBaseY) * step / 4;
            }
            u.showBadge = u.selected;
            u.drawCharacter(g, dx + sx, dy + sy);
        }

        // Skill effects of types 0 to 9 (scene 58, and 59 for enemy casts), which update() ends
        // after 12 frames. Types 10 to 12 are particles in effects.
        boolean casting = (heroCasting || enemyCasting) && activeSkill < 10;
        if (casting && effectImages != null && effectImages.length > 0) {
            // Frames cycle with sceneFrame, so a two-image effect alternates on every frame.
            Image img = effectImages[sceneFrame % effectImages.length];
            if (img != null) {
                if (activeSkill == 6) {
                    // 飞龙术 flies along the trailX/trailY wave that loadSceneImages set, away
                    // from the caster.
                    int k = sceneFrame < trailX.length ? sceneFrame : trailX.length - 1;
                    if (heroCasting) {
                        drawImageAt(g, img, posX - trailX[k], posY + trailY[k]);
                    } else if (route[0] >= 0) {
                        drawImageAt(g, img, Actor.enemyBaseX + unitX[route[0]] + trailX[k], Actor.enemyBaseY + unitY[route[0]] + trailY[k]);
                    }
                } else {
                    // Centred on the target, or on every living unit of the side when
                    // targetsAll. Heals (targetingParty) and enemy casts land on the party.
                    Actor[] targets = heroCasting && !targetingParty ? foes : party;
                    int ox = targets == party ? Actor.partyBaseX : Actor.enemyBaseX;
                    int oy = targets == party ? Actor.partyBaseY : Actor.enemyBaseY;
                    for (int i = 0; i < targets.length; i++) {
                        // Which units get the frame: the enemy's chosen target, every living unit
                        // when targetsAll, or the single marked target.
                        boolean hit = enemyCasting ? i == targetIndex
                                : targetsAll ? !targets[i].isDead : i == activeMemberIdx;
                        if (hit) {
                            drawImageAt(g, img, ox + unitX[i] + (targets[i].width - img.getWidth()) / 2,
                                    oy + unitY[i] + (targets[i].height - img.getHeight()) / 2);
                        }
                    }
                }
            }
        }

        // Particles of skills 10 to 12 and of killed enemies. The run loop removes finished
        // sprites while this iterates, so a failure only ends this layer for this paint, as in
        // the map layer.
        try {
            for (int i = 0; i < effects.size(); i++) {
                ((AnimatedSprite) effects.elementAt(i)).draw(g);
            }
        } catch (Exception ex) {
        }

        // Damage numbers. changeScene(52) and changeScene(54) set damage and damageToHero, and
        // loadSceneImages sets damage for a skill. The number shows from the hit frame of the dash
        // until handleState 53 or 55 settles it. A heal (targetingParty) shows "+" on the party.
        String text = null;
        Actor[] units = null;
        int single = -1;
        boolean all = false;
        boolean heal = false;
        if ((attacking && sceneFrame >= 5) || heroStriking) {
            // The hero's blow or skill. handleState 53 hits activeMemberIdx, or every living unit
            // when targetsAll, of the party for a heal (targetingParty) and of the enemies otherwise.
            heal = targetingParty;
            units = heal ? party : foes;
            single = activeMemberIdx;
            all = targetsAll;
            text = (heal ? "+" : "-") + damage;
        } else if ((enemyDashing && sceneFrame >= 5) || isEnemyAttack) {
            // The enemy's blow on the hero at targetIndex.
            units = party;
            single = targetIndex;
            text = "-" + damageToHero;
        }
        if (text != null) {
            int ox = units == party ? Actor.partyBaseX : Actor.enemyBaseX;
            int oy = units == party ? Actor.partyBaseY : Actor.enemyBaseY;
            // Green for heals, red on the party, yellow on enemies.
            int color = heal ? 0xff00 : (units == party ? redColor : yellowColor);
            for (int i = 0; i < units.length; i++) {
                if (all ? !units[i].isDead : i == single) {
                    // Centred over the unit, 24 pixels above its slot.
                    drawOutlinedText(g, text, ox + unitX[i] + (units[i].width - font.stringWidth(text)) / 2,
                            oy + unitY[i] - 24, 0, color);
                }
            }
        }
    }
}
