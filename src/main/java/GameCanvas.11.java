import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas
  extends BaseCanvas
  implements Runnable
{
  boolean messageShown;
  static byte[] spriteData;
  static byte[] stageDataB;
  static byte[] skillData;
  static byte stageStrideA = 18;
  static byte cellBytes = 2;
  static byte stageStrideB = 10;
  static byte stageStrideC = 6;
  static final String[] saveMenuLabels = { "保存游戏", "继续上次", "游戏设置", "返回主菜单" };
  static final String[] soundLabels = { "音效：", "振动：" };
  static byte gameMode;
  static Image[] frameImages;
  static Image numberImage;
  static Image frameImage;
  Image backgroundImage;
  Image[][] armImages = new Image[3][1];
  static ResourceLoader resourceLoader;
  static ResourceLoader resources;
  static int backgroundColor = 0;
  static int panelColor = 5638919;
  byte menuState;
  static Actor player;
  static Vector entities = new Vector();
  static Vector activeEntities = new Vector();
  static Actor[] playerUnits;
  static Actor[] enemyUnits;
  int[] slotCounts;
  int cellWidth;
  int cellHeight;
  static boolean busy3;
  boolean canLoad;
  public static Random random = new Random();
  int cameraX;
  int cameraY;
  public static String[] itemNames;
  public static String[] equipDescs;
  public int currentSlot = 0;
  int[][] gridData = new int[16][3];
  static byte[] cellStates;
  static int[] itemCounts;
  byte levelField = 1;
  static int[] actionThreshold = new int[3];
  Menu infoMenu;
  Menu dialogPanel;
  Menu actionMenu;
  Menu bagDetailMenu;
  Menu endMenu;
  public int[] activeQueue;
  public int queueLength;
  public int[] choices;
  public int activeMemberIdx;
  public static int[] actionProgress;
  public int mapWidth;
  public int mapHeight;
  public int defaultDirection;
  public Vector effects;
  public byte[][] skillSlots;
  public byte[] choiceCounts;
  public byte loadStep;
  public boolean loadDone;
  public static Image backBuffer;
  public int moveStep;
  public int targetX;
  public int targetY;
  public int[] arcX;
  public int[] arcY;
  public int[] arcWidth;
  public int[] arcHeight;
  public int[] arcColors;
  public int[][] colorSettings;
  public int paletteSize;
  public boolean fightEnded;
  public int[] digitValues;
  int originX;
  int originY;
  public String subtitle;
  public static final int SLOT_COUNT = 7;
  public int[] queueCounts;
  public boolean[] slotActive;
  public Image[] cachedSprites;
  public boolean slotsInitialized;
  public int frameIndex;
  public Image cachedImage;
  public Image[] bannerImages;
  public Image[] cachedIcons;
  public int cachedCount;
  public int cachedIndex;
  public boolean failed;
  public boolean busy2;
  public String[] cachedTitles;
  public String[] cachedDescriptions;
  public boolean inputLocked;
  public boolean[] flags;
  public boolean battleLocked;
  
  private void updateUnitTargets(Actor actor)
  {
    for (int i = 0; i < actor.directions.length; i++) {
      if (canMove(actor)) {
        moveByDirection(actor, actor.directions[i]);
      } else
        moveByDirection(actor, 1);
    }
  }
  
  public void moveTowardTarget(Actor actor)
  {
    // Distances are counted in steps of speed, so speed must be non-zero. With speed 4, an x gap
    // of 12 gives 3 steps and triggers a move; a gap of 20 gives 5 and does not.
    int i = Math.abs(actor.x - actor.targetX) / actor.speed;
    int j = Math.abs(actor.y - actor.targetY) / actor.speed;
    
    // A move is issued only when both offsets are non-zero. If the actor is aligned on either
    // axis, no branch matches and it stays put.
    if (((i <= actor.speed) && (i > 0)) || ((j <= actor.speed) && (j > 0))) {
      if ((actor.x > actor.targetX) && (actor.y > actor.targetY)) {
        actor.moveDirection(5);
      } else if ((actor.x < actor.targetX) && (actor.y < actor.targetY)) {
        actor.moveDirection(8);
      } else if ((actor.y > actor.targetY) && (actor.x < actor.targetX)) {
        actor.moveDirection(6);
      } else if ((actor.y < actor.targetY) && (actor.x > actor.targetX)) {
        actor.moveDirection(7);
      }
    }
  }
  
  public int findEntityIndexByKind(int kind)
  {
    for (int i = 0; i < activeEntities.size(); i++) {
      if (((Actor)activeEntities.elementAt(i)).kind == kind) return i;
    }
    return -1;
  }
  
  public static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean filled)
  {
    // Enforces a minimum panel size of 8 by 16 so the edge tiles have room.
    if (width < 8) width = 8;
    if (height < 16) { height = 16;
    }
    graphics.setColor(panelColor);
    graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
    graphics.setClip(x - 3, y, width - 4, height);
    // One extra tile is drawn so the row reaches the far end; the clip trims the overhang.
    for (int k = 0; k < width / frameImages[1].getWidth() + 1; k++) {
      BaseCanvas.drawImage(graphics, frameImages[1], x + frameImages[1].getWidth() * k + 4, y);
      BaseCanvas.drawImage(graphics, frameImages[7], x + frameImages[1].getWidth() * k + 4, y + height - frameImages[7].getHeight());
    }
    if ((width > 8) && (height > 8)) {
      graphics.setClip(x, y + 3, width, height - 6);
      for (int k = 0; k < height / frameImages[3].getHeight() + 1; k++) {
        BaseCanvas.drawImage(graphics, frameImages[3], x, y + frameImages[3].getHeight() * k);
        
        BaseCanvas.drawImage(graphics, frameImages[5], x + width - frameImages[5].getWidth(), y + frameImages[5].getHeight() * k);
      }
    }
    // Corners go on last, with the full-screen clip, so they cover the ends of the edge tiles.
    if ((width > 8) && (height > 8)) {
      graphics.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      BaseCanvas.drawImage(graphics, frameImages[0], x, y);
      BaseCanvas.drawImage(graphics, frameImages[2], x + width - frameImages[2].getWidth(), y);
      
      BaseCanvas.drawImage(graphics, frameImages[6], x, y + height - frameImages[6].getHeight());
      
      BaseCanvas.drawImage(graphics, frameImages[8], x + width - frameImages[8].getWidth(), y + height - frameImages[8].getHeight());
    }
  }
  
  private void loadStringPairs(String path, int count, String[] firstValues, String[] secondValues)
  {
    String text = null;
    if (resourceLoader != null) text = resourceLoader.loadText(path);
    if (text == null) text = resources.loadText(path);
    int i = 0; int j = 0;
    // entries are separated by '|' and alternate between the two arrays
    for (int k = 0; k < text.length(); k++) {
      if (text.charAt(k) != '|')
        continue;
      if (i % 2 == 0) {
        firstValues[(i / 2)] = new String(text.substring(j, k));
      } else
        secondValues[(i / 2)] = new String(text.substring(j, k));
      i++;
      j = k + 1;
    }
  }
  
  public static int readTileA(int row, int column)
  {
    // The first cell of each row is skipped. With stride 10 and 2-byte cells, row 1, column 3
    // reads bytes 1*10*2 + 3*2 + 2 = 28 and 29.
    int i = row * stageStrideB * cellBytes + (column * cellBytes) + (1 * cellBytes);
    // The high byte is not masked, so it keeps its sign and the result is a signed 16-bit value;
    // only the low byte is read as 0..255.
    return stageDataB[i] << 8 | stageDataB[(i + 1)] & 0xFF;
  }
  
  public static int readTileB(int row, int column) {
    // Same layout as readTileA with a stride of 6. Row 2, column 0 reads bytes 26 and 27.
    int i = row * stageStrideC * cellBytes + (column * cellBytes) + 1 * cellBytes;
    return skillData[i] << 8 | skillData[(i + 1)] & 0xFF;
  }
  
  public static int readTileC(int row, int column) {
    // Same layout with a stride of 18. Row 1, column 0 reads bytes 38 and 39.
    int i = row * stageStrideA * cellBytes + (column * cellBytes) + 1 * cellBytes;
    return spriteData[i] << 8 | spriteData[(i + 1)] & 0xFF;
  }
  
  public void releaseSelectedUnit(boolean playerSide)
  {
    if (playerSide) {
      // When the chosen skill slot holds 1, every player unit is cleared instead of just the
      // active one.
      if (skillSlots[playerUnits[activeQueue[0]].type][endMenu.getSelectedIndex()] == 1) {
        for (int i = 0; i < playerUnits.length; i++)
          playerUnits[i].selected = false;
      } else
        playerUnits[activeMemberIdx].selected = false;
    } else if (battleLocked) {
      for (int i1 = 0; i1 < enemyUnits.length; i1++)
        enemyUnits[i1].selected = false;
    } else
      enemyUnits[activeMemberIdx].selected = false;
    // Resetting to -1 is what lets selectNextFreeUnit choose again.
    activeMemberIdx = -1;
  }
  
  public void selectNextFreeUnit()
  {
    busy3 = true;
    if (activeMemberIdx == -1) {
      boolean searching = true;int i = 0;
      
      // Needs at least one unlocked enemy, or this loop never ends.
      while (searching) {
        if (!enemyUnits[i].locked) {
          enemyUnits[i].selected = true;activeMemberIdx = i;
          searching = false;
        } else {
          i++;
          if (i > enemyUnits.length - 1) { i = 0;
          }
        }
      }
      actionMenu.enabled = false;
      actionMenu.show();
      busy3 = false;
    }
  }
  
  public void resetPositionHistory()
  {
    int i = 0;int j = 0;
    int k = mapWidth * cellWidth;
    int l = mapHeight * cellHeight;
    // Every history entry starts at the spawn point, so later shifts never carry in a stale
    // position. Pixels are tile times cell size.
    for (i = 0; i < 16; i++) {
      gridData[i][0] = k;
      gridData[i][1] = l;
      gridData[i][2] = defaultDirection;
    }
    player.x = k;
    player.y = l;
    repaint();
  }
  
  public void initTitleMenu()
  {
    infoMenu = new Menu(null, soundLabels, 0, 0, 2, 1, 76);
    refreshOptionLabels();
    infoMenu.reset();
    infoMenu.layout();
    infoMenu.hotKey = 115;
    infoMenu.show();
    gameMode = 75;
  }
  
  public void moveSelection(Actor[] units, int key) {
    if (activeMemberIdx >= 0) {
      int i = 1;
      switch (key) {
      case 1: 
        units[activeMemberIdx].selected = false;
        i = 1;
        // The search wraps around in both directions. At least one unit must be unlocked; if the
        // current one is the only one, the selection comes back to it.
        while (i != 0) {
          activeMemberIdx -= 1;
          if (activeMemberIdx < 0) activeMemberIdx = (units.length - 1);
          if (!units[activeMemberIdx].locked) {
            units[activeMemberIdx].selected = true;
            
            i = 0; }
        }
        break;
      
      case 6: 
        units[activeMemberIdx].selected = false;
        i = 1;
        while (i != 0) {
          activeMemberIdx += 1;
          if (activeMemberIdx > units.length - 1) activeMemberIdx = 0;
          if (!units[activeMemberIdx].locked) {
            units[activeMemberIdx].selected = true;
            i = 0;
          }
        }
        break;
      }
    }
  }
  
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
      // Java's % keeps the sign of the dividend, so abs gives an index from 0 to length - 1.
      int index = Math.abs(random.nextInt() % paths.length);
      sprite = new AnimatedSprite(resources.loadImage(paths[index]), count, duration);
      sprite.setup(0, 4);
    } else {
      Image[] images = new Image[paths.length];
      for (int j = 0; j < images.length; j++) images[j] = resources.loadImage(paths[j]);
      sprite = new AnimatedSprite(images, count, duration);
      sprite.setup(2, 2);
    }
    int spread = 20;
    for (int n = 0; n < count; n++) {
      int dx;
      int dy;
      int offset;
      if (!hit) {
        // dx lies strictly between -20 and 20. Here dy is never positive, so these particles start
        // upward on screen.
        dx = random.nextInt() % spread;
        dy = -1 * Math.abs(random.nextInt() % spread);
        // range must be non-zero or % throws ArithmeticException.
        offset = Math.abs(random.nextInt() % range);
      }
      else {
        dx = random.nextInt() % spread;
        dy = random.nextInt() % spread;
        offset = Math.abs(random.nextInt() % range);
      }
      sprite.spawn(n, x, y, dx, dy, offset);
    }
    
    effects.addElement(sprite);
  }
  
  public void killSelectedUnit()
  {
    playerUnits[activeQueue[0]].selected = false;
    
    flags[playerUnits[activeQueue[0]].type] = true;
    actionProgress[playerUnits[activeQueue[0]].type] = 0;
    
    // Reads activeQueue[queueLength] on the last pass, so the array must hold at least queueLength
    // + 1 entries.
    for (int i = 0; i < queueLength; i++)
    {
      activeQueue[i] = activeQueue[(i + 1)];
    }
    activeQueue[queueLength] = -1;
    queueLength -= 1;
  }
  
  public String[] getChoiceLabels(int index, int source) {
    int unused = 0;
    byte type;
    if (source == 0) { type = ((Actor)activeEntities.elementAt(index)).type;
    } else {
      type = playerUnits[index].type;
    }
    byte count = choiceCounts[type];
    String[] labels = null;
    // choiceCounts holds the last index, so count + 1 labels are built. A negative count returns
    // null.
    if (count >= 0) { labels = new String[count + 1];
      for (int k = 0; k < count + 1; k++) labels[k] = skillNames[skillSlots[type][k]];
    }
    return labels;
  }
  
  public void openUnitMenu(int slot, int source) {
    String[] labels = getChoiceLabels(slot, source);
    endMenu = new Menu(null, labels, 20, BaseCanvas.screenHeight - 120, 4, 1, 74);
    endMenu.show();
    endMenu.enabled = true;
    endMenu.closable = true;
    gameMode = 32;
    if (source == 0) {
      endMenu.cursorStart = 24;
      endMenu.layout();
      endMenu.reset();
      this.currentSlot = slot;
      gameMode = 37;
    }
  }
  
  public void openInfoMenu() {
    numberImage = resources.loadImage("/num.i");
    bagDetailMenu = buildItemMenu();
    bagDetailMenu.y = BaseCanvas.menuY;
    
    bagDetailMenu.lines = wrapText(" ", BaseCanvas.screenWidth - 40);
    bagDetailMenu.show();
    bagDetailMenu.centered = true;
    menuState = gameMode;
    gameMode = 23;
  }
  
  public void drawInfoMenu(Graphics graphics) {
    drawPanel(graphics, BaseCanvas.menuX, BaseCanvas.menuY, 128, 144, true);
    bagDetailMenu.draw(graphics);
    if (cellStates[bagDetailMenu.getSelectedIndex()] >= 0) {
      graphics.drawString(itemNames[cellStates[bagDetailMenu.getSelectedIndex()]], BaseCanvas.menuX + 5, BaseCanvas.menuY + 5, 0x10 | 0x4);
      String[] lines = wrapText(equipDescs[cellStates[bagDetailMenu.getSelectedIndex()]], 100);
      for (int i = 0; i < lines.length; i++) {
        graphics.drawString(lines[i], BaseCanvas.menuX + 10, BaseCanvas.menuY + 80 + i * 20, 20);
      }
    }
  }
  
  public void toggleUnitSelection(int uid, boolean add)
  {
    if (add) {
      int index = findIndexByUid(uid, 1);
      if (index < 0) return;
      Actor actor = (Actor)entities.elementAt(index);
      actor.queued = true;
      int size = activeEntities.size();
      if (size > 1) {
        // keep the active list ordered by type
        if (((Actor)activeEntities.elementAt(size - 1)).type > actor.type) {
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
      // Index lookups with selector 0 are used on activeEntities and those with selector 1 on
      // entities.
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
  
  public void loadBackground(String path, ResourceLoader loader) {
    backgroundImage = loader.loadImage(path);
    loadDone = true;
    loadStep = 0;
  }
  
  public void setFrameImage(int uid, String path, int frameWidth, int frameHeight, int frameFlags, int state, int listType)
  {
    Image image = resources.loadImage(path);
    // The resources loader is tried first and resourceLoader is the fallback. Only the first cut
    // frame is kept.
    if (image == null) image = resourceLoader.loadImage(path);
    backBuffer = BaseCanvas.splitFrames(image, frameWidth, frameHeight, frameFlags - 1)[0];
    ((Actor)entities.elementAt(findIndexByUid(uid, listType))).state = ((byte)state);
  }
  
  public void setUnitActive(int kind, boolean active) {
    int i = findIndexByUid(kind, 0);
    if (i < 0) return;
    if (active) {
      backBuffer = resources.loadImage("/" + (kind + 1) + ".i");
      ((Actor)activeEntities.elementAt(i)).state = -1;
      ((Actor)activeEntities.elementAt(i)).active = true;
    } else {
      ((Actor)activeEntities.elementAt(i)).state = 0;
      ((Actor)activeEntities.elementAt(i)).active = false;
    }
  }
  
  public void setupMapPanel(int slot, int xTile, int yTile, int moveStep, String title, String subtitle) {
    createEntity(slot, 7, xTile, yTile, false, false, title, null);
    fightEnded = true;
    this.subtitle = subtitle;
    this.moveStep = moveStep;
    targetX = (xTile * cellWidth);
    targetY = (yTile * cellHeight);
    colorSettings = new int[7][4];
    for (int i = 0; i < colorSettings.length; i++) colorSettings[i][0] = 0;
    arcX = new int[7];
    arcY = new int[7];
    arcWidth = new int[7];
    arcHeight = new int[7];
    arcColors = new int[] { 15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709 };
    paletteSize = 7;
    // Each ring is pushed out by moveStep per step on each side. With moveStep 4, ring 0 starts 4
    // px before the target and is originX + 8 wide; ring 6 starts 28 px before it and is originX +
    // 56 wide.
    for (int i = 0; i < arcX.length; i++) {
      arcX[i] = (targetX - this.moveStep * (i + 1));
      arcY[i] = (targetY - this.moveStep * (i + 1));
      arcWidth[i] = (originX + this.moveStep * 2 * (i + 1));
      arcHeight[i] = (originY + this.moveStep * 2 * (i + 1));
    }
  }
  
  public void splitColorDigits(int slot) {
    if (slot >= 0) {
      // Splits a value from 0 to 999 into hundreds, tens and units. For example, 120 becomes 1, 2,
      // 0.
      colorSettings[slot][1] = (colorSettings[slot][0] / 100);
      colorSettings[slot][2] = ((colorSettings[slot][0] - colorSettings[slot][1] * 100) / 10);
      colorSettings[slot][3] = (colorSettings[slot][0] - colorSettings[slot][1] * 100 - colorSettings[slot][2] * 10);
    }
  }
  
  public void cycleColorDigit(int slot, int digit) {
    splitColorDigits(slot);
    colorSettings[slot][digit] += 1;
    // Each digit cycles 0, 1, 2, 0. digitValues must therefore hold at least 3 entries.
    if (colorSettings[slot][digit] > 2) colorSettings[slot][digit] = 0;
    // For example, digits 2, 0, 1 give 201 and the colour digitValues[2] << 16 | digitValues[0] <<
    // 8 | digitValues[1].
    colorSettings[slot][0] = (colorSettings[slot][1] * 100 + colorSettings[slot][2] * 10 + colorSettings[slot][3]);
    int[] components = new int[3];
    // each digit selects one RGB component, red first
    for (int i = 0; i < components.length; i++) components[i] = (digitValues[colorSettings[slot][(i + 1)]] << (components.length - 1 - i) * 8);
    int color = 0;
    for (int j = 0; j < components.length; j++) color |= components[j];
    arcColors[slot] = color;
  }
  
  public void initSlots()
  {
    slotsInitialized = true;
    queueCounts = new int[7];
    slotActive = new boolean[7];
    for (int i = 0; i < queueCounts.length; i++) {
      queueCounts[i] = -1;
      slotActive[i] = true;
    }
  }
  
  public void openLoadMenu() {
    // Entry 1 is replaced on the menu, so it works from a copy instead of the shared static array.
    String[] labels = new String[saveMenuLabels.length];
    String continueLabel;
    for (int i = 0; i < saveMenuLabels.length; i++) labels[i] = saveMenuLabels[i];
    continueLabel = labels[1];
    dialogPanel = new Menu(null, labels, 0, 0, 4, 1, 88);
    if (!canLoad) {
      dialogPanel.itemLabels[1] = "没有记录";
      dialogPanel.anchor = 1;
    }
    else {
      dialogPanel.itemLabels[1] = continueLabel;
    }
    dialogPanel.reset();
    dialogPanel.layout();
    gameMode = 18;
  }
  
  public void renderBackBuffer()
  {
    Graphics graphics = frameImage.getGraphics();
    graphics.setColor(backgroundColor);
    graphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
    
    int column = getTileColumn();
    int row = getTileRow();
    int columns = getViewColumnCount();
    int rows = getViewRowCount();
    for (int tileY = row; tileY < row + rows; tileY++) {
      for (int tileX = column; tileX < column + columns; tileX++)
        drawTile(graphics, tileX, tileY, column, row);
    }
    // The camera tile origin is stored only after drawing, so it matches what the buffer holds.
    cameraX = column;
    cameraY = row;
  }
  
  public void resetSlotState() {
    initSlots();
  }
  
  public void releaseCachedResources() {
    // References are cleared before System.gc so the images can be collected.
    cachedImage = null;
    bannerImages = null;
    cachedSprites = null;
    cachedIcons = null;
    cachedTitles = null;
    cachedDescriptions = null;
    cachedCount = 0;
    cachedIndex = 0;
    failed = true;
    busy2 = false;
    inputLocked = false;
    System.gc();
  }
  
  public Menu createMenu(String[] labels) {
    Menu menu = new Menu(null, labels, 20, 20, labels.length, 1, 150);
    menu.reset();
    menu.layout();
    menu.enabled = false;
    return menu;
  }
  
  public Image[] getVisibleArmImages() {
    int j = 0;
    // Matching indices are packed at the front of cellStates and the other entries are set to -1.
    // Since j never passes i, a later -1 write never lands on an entry that was already packed.
    for (int i = 0; i < itemCounts.length; i++) {
      cellStates[i] = -1;
      if ((readTileA(i, levelField) >= 5) && (itemCounts[i] > 0)) {
        cellStates[j] = ((byte)i);
        j++;
      }
    }
    Image[] images = null;
    if (j > 0) {
      images = new Image[j];
      // The arm frames are cut once and then reused.
      if (armImages[1] == null || armImages[1][0] == null) armImages[1] = BaseCanvas.splitFrames(resources.loadImage("/arm.i"), 16, 16, -1);
      int n = 0;
      for (int k = cellStates[0]; k < itemCounts.length; k++)
        if (itemCounts[k] > 0) { images[n] = armImages[1][k];n++; }
    }
    return images;
  }
  
  public void shiftPositionHistory()
  {
    // Copies run from the end toward the front so each entry is read before it is overwritten. The
    // oldest entry, index 15, is dropped.
    for (int i = gridData.length - 1; i > 0; i--) {
      gridData[i][0] = gridData[(i - 1)][0];
      gridData[i][1] = gridData[(i - 1)][1];
      gridData[i][2] = gridData[(i - 1)][2];
    }
    gridData[0][0] = player.x;
    gridData[0][1] = player.y;
    gridData[0][2] = player.facing;
  }
  
  public boolean hasAvailableUnits() {
    boolean available = false;
    // Uses the same test as getVisibleArmImages, so it is true exactly when that method returns a
    // non-null array.
    for (int i = 0; i < itemCounts.length; i++)
      if ((readTileA(i, levelField) >= 5) && (itemCounts[i] > 0)) { available = true;
      }
    return available;
  }
  
  public void updateEntity(Actor actor) {
    // Off-screen actors are not stepped at all.
    if (!isOnScreen(actor)) return;
    for (int i = 0; i < actor.directions.length; i++) {
      if (canMove(actor)) {
        // Queued actors steer toward their target instead of following their direction list.
        // Blocked actors fall back to direction 1.
        if (!actor.queued) moveByDirection(actor, actor.directions[i]); else
          moveTowardTarget(actor);
      } else {
        moveByDirection(actor, 1);
      }
    }
  }
  
  public void loadResources(String path) {
    if (path != null) loadResourcePack(resourceLoader, path);
    Object released = null;
    System.gc();
  }
  
  public boolean hasSaveRecord()
  {
    boolean found = false;
    try {
      // Passing true creates the "S1" store if it is missing. Any RMS error is reported as no
      // record.
      RecordStore store = RecordStore.openRecordStore("S1", true);
      if (store.getNumRecords() > 0) { found = true; } else
        found = false;
      store.closeRecordStore();
    } catch (Exception e) {}
    return found;
  }
}
