import java.util.Vector;
import javax.microedition.lcdui.Image;

// This file is one section of a larger class. It holds the game's shared state fields and the
// code for upgrades, level and map loading, tile and cell access, and tile lookup. The members
// used here but declared in other sections are listed below:
//   public static void clearImageCache()
//   public void setState(int state)
//   public final int getVariableValue(String name)
public class GameCanvas extends BaseCanvas implements Runnable
{

	public static SmsStage gameState;

	int[] anchorX = {124, 105, 86, 126, 110};

	static Image mapImage;

	Image cursorImage;

	Image altBuffer;
	Image overlayImage;

	static ResourceLoader resourceLoader, resources;

	Image[] tileImages;

	static Actor player;

	static Vector entities = new Vector();
	static Vector activeEntities = new Vector();

	byte bytesPerCell = 2;

	public static int scrollX2, scrollY2;

	String currentName;

	String[] itemNames3;

	int[] slotCounts;

	byte[] mapData;

	int mapWidth2;
	int mapHeight2;

	// size in pixels of a map tile
	int cellWidth;
	int cellHeight;

	// size in tiles of the screen
	int viewColumns;
	int viewRows;

	static boolean hasPrimary, downHeld, isHard, isEasy, hasEnded;

	int readPos;

	String currentLabel = null;
	String currentTitle;

	String textBuffer = new String(" ");

	int entityCounter;
	int cameraY;
	int cameraX;

	boolean isRunning, isBusy;

	int coinCount;

	boolean menuBlocked;
	Image[] bombFrames;
	static byte[][] equipSlots = new byte[3][5];

	int[] currentValue = new int[3];
	int[] gemCounts = new int[3];
	static int[] currentCounts = new int[3];
	static int[] maxHp = new int[3];
	static int[] currentCharge = new int[3];
	static int[] defenseBonus = new int[3];
	int[] baseDamages = new int[3];
	int[] attackPowers = new int[3];

	public static String currentScript;
	public int[] choices;
	public Vector effects;
	public boolean autoMode2;
	public static Image backBuffer;
	boolean isGameOver;
	public Image backgroundImage;
	public int bonusValue, bonusTarget, effectType;

	public Image[] effectFrames;
	public int elapsedTicks;
	public boolean canSwap;
	public boolean hasMarker, isLocked;
	public int enemyCount;

	// price of the next upgrade for the given character
	public int getUpgradeCost(int sNw_index) {

		if (gemCounts[sNw_index] == 0) 
			return 100;
		else if (gemCounts[sNw_index] == 1) 
			return 400;
		else if (gemCounts[sNw_index] == 2)
			return 1000;

		else if (gemCounts[sNw_index] > 2 && gemCounts[sNw_index] < 7) 
			return (  currentValue[sNw_index]*( 200 - (gemCounts[sNw_index]-3)*10 )  )/105;
		else if (gemCounts[sNw_index] >= 7 && gemCounts[sNw_index] <= 10)
			return (   currentValue[sNw_index]*( 175 - (gemCounts[sNw_index]-6)*8 )   )/105;
		else if (gemCounts[sNw_index] >= 11 && gemCounts[sNw_index] < 20)
			return (   currentValue[sNw_index]*( 155 - (gemCounts[sNw_index]-10)*5 )   )/102;
		else if (gemCounts[sNw_index] >= 20 && gemCounts[sNw_index] < 30)
			return (   currentValue[sNw_index]*(130 - (gemCounts[sNw_index]-19)*2)   )/105;
		else
			return (currentValue[sNw_index]*(102))/100;

	}

	public void upgrade(int sNw_index) {

		currentValue[sNw_index] = getUpgradeCost(sNw_index);

		gemCounts[sNw_index]++;

		int[] nums = new int[4];

		switch (sNw_index) {

		case 0:
			nums[0] = 105;
			nums[1] = 102;
			nums[2] = 105;
			nums[3] = 104;
			break;
		case 1:
			nums[0] = 104;
			nums[1] = 102;
			nums[2] = 104;
			nums[3] = 103;
			break;
		case 2:
			nums[0] = 103;
			nums[1] = 104;
			nums[2] = 103;
			nums[3] = 102;
			break;

		}


		// remove the equipment bonuses before scaling the base stats
		for (int i = 0; i < 4; i++)
			applyBonus(sNw_index, equipSlots[sNw_index][i], i, -1);

		int str_increase = 100;

		// The count was already incremented, so these ranges test the new count. Counts up to 40
		// and from 60 to 69 keep the per-character factors.
		if (gemCounts[sNw_index] > 40 && gemCounts[sNw_index] <= 50) {

			nums[0] = 101;
			nums[1] = 101;
			nums[2] = 101;
			nums[3] = 101;	

		}
		else if ( gemCounts[sNw_index] >= 50 && gemCounts[sNw_index] < 60 ) {

			nums[0] = 108;
			nums[1] = 108;
			nums[2] = 108;
			nums[3] = 108;
			str_increase = 105;	

		}
		else if (gemCounts[sNw_index] >= 70 && gemCounts[sNw_index] < 90) {
			nums[0] = 108;
			nums[1] = 108;
			nums[2] = 108;
			nums[3] = 108;
			str_increase = 106;	

		}

		else if (gemCounts[sNw_index] >= 90 && gemCounts[sNw_index] < 120) {
			nums[0] = 121;
			nums[1] = 121;
			nums[2] = 121;
			nums[3] = 121;	
			str_increase = 120;

		}

		else if (gemCounts[sNw_index] >= 120) {

			nums[0] = 201;
			nums[1] = 201;
			nums[2] = 201;
			nums[3] = 201;	

			str_increase = 200;
		}

		// Integer scaling truncates. Example: maxHp 200 with factor 105 over 100 becomes 210, and
		// with 101 over 100 becomes 202.
		maxHp[sNw_index] = ((maxHp[sNw_index]*nums[0])/str_increase);
		defenseBonus[sNw_index] = ((defenseBonus[sNw_index]*nums[1])/str_increase);
		baseDamages[sNw_index] = ((baseDamages[sNw_index]*nums[2])/str_increase);
		attackPowers[sNw_index] = ((attackPowers[sNw_index]*nums[3])/str_increase);

		for (int i = 0; i < 4; i++)
			applyBonus(sNw_index, equipSlots[sNw_index][i], i, 1);

		// An upgrade refills current values to the new maximums.
		currentCounts[sNw_index] = maxHp[sNw_index];
		currentCharge[sNw_index] = defenseBonus[sNw_index];
	}

	public boolean loadLevel(String filename) {

		currentLabel = filename;

		// Reloading the current level is skipped. The buffer starts as " ", so the first real name
		// always loads.
		if (textBuffer.compareTo(filename) == 0) {

			return true;
		}

		boolean nullArray  = true;

		clearTiles();

		clearImageCache();

		// The old loader is dropped before collection so it is not held alongside the new one.
		resourceLoader = null;

		System.gc();

		textBuffer = filename;

		resourceLoader = new ResourceLoader(filename);

		setState(3);

		return nullArray;
	}

	public final int getTileColumn() {

		if (cellWidth <= 0) return 0;

		// Scroll offsets are zero or negative, so the absolute value gives the distance scrolled.
		// Example: scrollX2 -50 with 16-pixel cells gives column 3.
		return Math.abs(scrollX2) / cellWidth;
	}

	public final int getTileRow() {

		if (cellHeight <= 0) return 0;

		return Math.abs(scrollY2) / cellHeight;
	}

	public final int getViewColumnCount() {

		// A partly scrolled view shows a partial tile at each edge and needs one extra column; the
		// map image is sized for this.
		if (mapWidth2*cellWidth + scrollX2 == screenWidth) return viewColumns;

		return viewColumns+1;
	}

	public final int getViewRowCount() {

		if (mapHeight2*cellHeight + scrollY2 == screenHeight) return viewRows;

		return viewRows+1;
	}

	public final byte getCell(int col, int row, int cellPos) {

		// cell data starts after the 4-byte map header
		return (byte) Math.abs(mapData[(((mapWidth2 * row) + col) * 2) +cellPos + 4 ]);
	}

	public byte readByte() {

		byte output = mapData[readPos];

		readPos++;

		return output;
	}

	public boolean loadMap(String name, String script) {

		// Names "/0.m" to "/10.m" set level 1 to 11; any other name leaves the level unchanged.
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

		setState(4);

		mapImage = null;
		overlayImage = null;
		System.gc();

		isLocked = true;
		effects.removeAllElements();

		isEasy = false;
		isHard = false;
		downHeld = false;
		hasPrimary = false;
		hasEnded = false;
		hasMarker = false;

		isBusy = false;
		menuBlocked = false;
		isGameOver = false;
		isRunning = false;

		autoMode2 = false;
		scrollY2 = 0;
		scrollX2 = 0;
		bonusTarget = 0;
		bonusValue = 0;
		coinCount = 0;
		effectType = 0;
		enemyCount = 0;

		cursorImage = null;
		altBuffer = null;
		bombFrames = null;
		backBuffer = null;
		backgroundImage = null;
		effectFrames = null;
		mapData = null;
		System.gc();

		currentName = currentScript;

		itemNames3 = null;

		clearImageCache();

		entityCounter = 0;

		player.reset();

		entities.addElement(player);
		activeEntities.addElement(player);

		// readByte reads from mapData at readPos, so this must be reset before the new bytes are
		// parsed.
		readPos = 0;

		mapData = resourceLoader.loadBytes(name);

		// Header bytes are signed, so sizes must stay within 1..127. A cell size of zero makes the
		// view division below throw.
		mapWidth2 = readByte();
		mapHeight2 = readByte();
		cellWidth = readByte();
		cellHeight = readByte();
		// The cell grid is skipped here and read later through getCell; the section table starts
		// right after it.
		readPos += mapWidth2 * mapHeight2 * bytesPerCell;
		byte sectionCount = readByte();

		itemNames3 = new String[sectionCount];
		slotCounts = new int[sectionCount];

		int fileIndex = 0;

		for (int i = 0; i < sectionCount; i++) {

			// Two-byte big-endian value whose high byte is signed, so 0x01 0x2C gives 300 but a
			// high byte of 0x80 or more gives a negative value.
			int offset = (readByte() << 8)| (readByte() & 0xFF);
			byte len = readByte();

			slotCounts[fileIndex] = offset;
			String filename = new String(mapData, readPos, len);
			readPos += len;
			itemNames3[fileIndex] = filename;
			fileIndex++;
		}

		viewColumns = screenWidth / cellWidth;
		viewRows = screenHeight / cellHeight;

		mapImage = Image.createImage((viewColumns+1)*cellWidth, (viewRows+1)*cellHeight );

		overlayImage = Image.createImage((viewColumns+1)*cellWidth, cellHeight);

		currentTitle = script;
		loadTiles(script);

		cameraX = 0;
		cameraY = 0;

		if (getVariableValue("R1") == 2) {
			createEntity(1, 7, player.x/cellWidth, player.y/cellHeight, true, true, null, null); 
		}

		if (getVariableValue("R2") == 2) {
			createEntity(2, 7, player.x/cellWidth, player.y/cellHeight, true, true, null, null);
		}
		setState(3);

		return true;
	}

	public void clearTiles() {

		if ( tileImages == null )  return;


		tileImages = null;

		System.gc();
	}

	public void loadTiles(String filename) {

		clearTiles();

		Image temp = resourceLoader.loadImage(filename);

		// Falls back to the shared loader when the level's loader lacks the image.
		if (temp == null)
			temp = resources.loadImage(filename);

		tileImages = splitImage(temp, cellWidth, cellHeight, -1);

		temp = null;

		System.gc();
	}

	public int findTileIndex(int renderedTileNum) {

		// Returns the first slot with a matching value and a name, or -1. It needs a map loaded
		// first.
		for (int slotNum = 0; slotNum < slotCounts.length; slotNum++) {

			if ( renderedTileNum == slotCounts[slotNum] ) {

				if (itemNames3[slotNum] != null) {

					return slotNum;
				}

			}
		}

		return -1;
	}

	public static boolean isSelectKey(int keyCode) {

		if ( keyCode != 22 && keyCode != 53 && keyCode != 20 )  {

			return false;
		}

		return true;

	}

}
