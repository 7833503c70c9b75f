import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {

    public static SmsStage gameState;

    Menu equipMenu;

    static final String[] rankReviveOptions = {"排名", "复活"};
    /**
     * *选中菜单项的下标*
     */
    int menuIndex = 0;
    public int subIndex;

    /**
     * **********************绘图资源**********************
     */
    Image[] frames = new Image[4];
    Image[][] armImages = new Image[3][1];

    static ResourceLoader resourceLoader;
    static ResourceLoader resources;

    static int backgroundColor = 0;
    boolean messageShown;

    Menu menu;
    int[] anchorX = {124, 105, 86, 126, 110};
    int[] x = {62, 82, 109, 98, 128};

    static final String[] categoryNames = {"人物", "物品", "技能", "卷轴", "系统"};

    static final String defeatText = "战斗失败";

    static byte gameMode;
    static Image numberImage;
    static Image arrowImage;
    Image headerImage;
    Image endImage;
    int selectedOption;
    static final byte unitCode = 22;
    byte menuState;
    static boolean active;
    int animationType;

    /**
     * **********************游戏数据**********************
     */
    public int selectedSlot = 0;
    static Actor player;
    static Vector activeEntities = new Vector();
    static Actor[] playerUnits;
    static Actor[] enemyUnits;
    String[] itemNames3;
    int[] slotCounts;
    int mapWidth2, mapHeight2, cellWidth, cellHeight;

    /**
     * **********************当前状态标志位**********************
     */
    static boolean hasPrimary = false;
    static boolean downHeld = false;
    static boolean isHard = false;
    static boolean isEasy = false;
    static boolean busy3 = false;
    static boolean hasEnded = false;

    boolean busy;
    int armTimer;
    int cursorIndex;
    boolean blockedFlag;
    static Image[] effectImages = new Image[3];

    int animTick;

    /**
     * **********************存档**********************
     */
    boolean canLoad;
    public static String[] itemNames4;
    public static String[] equipDescs;
    public static String[] skillMessages;
    public static String[] armLabels;

    boolean menuBlocked;

    public int currentSlot = 0;
    static byte[][] equipSlots = new byte[3][5];

    static int[] itemCounts;
    byte levelField = 1;
    byte typeField = 2;
    int[] gemCounts = new int[3];
    static int[] currentCharge = new int[3];

    Menu statBox, infoMenu;
    Menu bagMenu;
    Menu loadMenu, dialogPanel, confirmMenu, dialogScreen, actionMenu;
    Menu battleMenu;
    Menu bagDetailMenu;
    Menu endMenu;
    Menu helpBox;
    Menu activeScreen;
    static String[] messageLines;
    int dialogIndex;
    int messageIndex;

    /**
     * **********************关卡状态**********************
     */
    public static int gameState2;

    public int[] activeQueue, choices;
    public int activeMemberIdx;
    public final int[] unitX;
    public final int[] unitY;
    public Vector effects;

    public boolean gameOver;
    public int messageHeight;


    public byte[][] skillSlots;

    public String[] itemNames;

    public int[] itemOffsets;


    public int itemCount;
    public static final int MAX_LEVEL = 7;
    public int[] slotXs, slotYs;
    public int[] slotTargets;

    /**
     * *部队移动的次序队列*
     */
    public int[] queueOrder, queueCounts;

    /**
     * *部队是否正在移动，未到达目标点*
     */
    public boolean[] slotActive;

    public int pageIndex;

    public int queueSize;

    public int activeCount;
    public boolean slotsInitialized;

    public int frame;
    public boolean failed;
    public boolean canSwap;
    public boolean isLocked;
    public boolean autoMode;
    public boolean battleLocked;
    public byte bombCount;


    public static boolean isComplete = false;


    public void keyPressed(int keyCode) {
        // While busy3 is set, every key is dropped. It guards selection and scene changes that
        // span several steps.
        if (busy3) {
            return;
        }
        // Negative and positive codes are folded together, so every case below matches both signs.
        keyCode = Math.abs(keyCode);
        switch (gameMode) {
            case 88:
                // Keys are ignored until the menu's tick passes its threshold after resetTick.
                // Otherwise the key that opened or reset a menu would also act on it. The same
                // guard appears in the other menu modes.
                if (menu.tick <= 5) {
                    return;
                }
                menu.handleKey(keyCode);
                break;
            case 89:
                //转向二级菜单
                switch (menuIndex) {
                    case 1://排名复活
                    {
                        int length = rankReviveOptions.length;
                        // The menu gets its own copy of the constant options, not the shared
                        // static array.
                        String[] options = new String[length];
                        for (int n = 0; n < length; n++) {
                            options[n] = rankReviveOptions[n];
                        }
                        menu = new Menu(null, options, 22, 12, length, 1, 76);
                        menu.arrange();
                        menu.prepare();

                        menu.resetTick();
                        menu.setCyclic(true);
                        gameMode = 88;
                        break;
                    }
                    case 4:
                    {
                        headerImage = resources.loadImage("/la.i");
                        Image[] images = sliceImage(resources.loadImage("/arm.png"), 16, 16, 0xffffffff);
                        equipMenu = new Menu(images, 0, 30, 6, 5);
                        equipMenu.itemSpacing = 26;
                        equipMenu.lineHeight = 26;
                        equipMenu.labels = armLabels;
                        equipMenu.bordered = false;
                        equipMenu.cursorImages = sliceImage(resources.loadImage("/ib.i"), 26, 30, 0xffffffff);
                        equipMenu.icons = images;
                        equipMenu.resetTick();
                        equipMenu.prepare();
                        gameMode = 39;
                        break;
                    }
                    case 5://计费点
                        switch (keyCode) {
                            case 22:
                            case 20:
                            case 53:
                                // Keys 22, 20 and 53 confirm the purchase. On a successful send
                                // the game resumes in mode 11; a failed send or key 21 leaves
                                // through changeScene2(0).
                                if (gameState.sendSms(gameState.keyCode, gameState.stageCode +
                                        "短信买关 <<七星传奇II-王者归来>>第" + gameState.level +
                                        "关购买成功！请继续游戏！")) {
                                    gameMode = 11;
                                    GameMidlet.display.setCurrent(GameMidlet.canvas);
                                    refresh();
                                } else {
                                    changeScene2(0);
                                }
                                break;
                            case 21:
                                changeScene2(0);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 39:
                if (equipMenu.tick <= 3) {
                    return;
                }
                equipMenu.handleKey(keyCode);
                if (keyCode == 21) {
                    headerImage = null;
                    equipMenu = null;
                    gameMode = 11;
                }
                refresh();
                break;
            case 12:
                if (isSelectKey(keyCode) || keyCode == 6 || keyCode == 56) {
                    // Each key press advances two message lines. Running past the end returns to
                    // mode 11.
                    messageIndex += 2;
                    if (messageIndex >= messageLines.length) {
                        menuState = 12;
                        setState(3);
                        gameMode = 11;
                    }
                }
                break;
            case 14:
                if (dialogScreen.tick <= 5) {
                    return;
                }
                if (endMenu != null) {
                    endMenu.resetTick();
                }
                if (menuState == 16) {
                    if (loadMenu != null) {
                        loadMenu.resetTick();
                    }
                }
                dialogScreen = null;
                dialogIndex = 0;
                setState(3);
                System.gc();
                gameMode = menuState;
                // This falls back to mode 11 when neither menu that menuState could refer to still
                // exists.
                if (dialogPanel == null && loadMenu == null) {
                    gameMode = 11;
                }
                break;
            case 22:
                if (bagMenu.tick <= 3) {//处理输入事件
                    return;
                }
                bagMenu.handleKey(keyCode);
                if (keyCode == 21) {
                    bagDetailMenu.resetTick();
                    if (bagMenu != null) {
                        bagMenu = null;
                    }
                    gameMode = 23;
                }
                repaint();
                break;
            case 23:
                if (bagDetailMenu.tick <= 3) {
                    return;
                }
                bagDetailMenu.handleKey(keyCode);
                if (keyCode == 21) {
                    if (bagDetailMenu != null) {
                        bagDetailMenu = null;
                    }
                    armImages[1] = null;
                    numberImage = null;
                    System.gc();
                    frame = 0;
                    gameMode = menuState;
                    // Leaving the detail view hands control back to whichever menu opened it,
                    // resetting that menu's tick so the back key does not carry over.
                    if (gameMode == 19) {
                        actionMenu.resetTick();
                        busy = true;
                    }
                    if (gameMode == 16) {
                        loadMenu.resetTick();
                    }
                    return;
                }
                if (keyCode == 35) {
                    bagDetailMenu.icons = getVisibleArmImages();
                }
                break;
            case 11:
                if (menuBlocked) {
                    return;
                }
                switch (keyCode) {
                    // Each pair of key codes sets the same pair of flags. keyReleased clears them
                    // all together.
                    case 2:
                    case 49:
                        hasPrimary = true;
                        isHard = true;
                        break;
                    case 5:
                    case 57:
                        downHeld = true;
                        isEasy = true;
                        break;
                    case 6:
                    case 55:
                        downHeld = true;
                        isHard = true;
                        break;
                    case 1:
                    case 51:
                        hasPrimary = true;
                        isEasy = true;
                        break;
                    case 42:
                        // A bomb needs both bombCount and stock in itemCounts[29]. It is placed on
                        // the player's cell, and canSwap picks object 36 instead of 20.
                        if (bombCount > 0) {
                            if (itemCounts[29] > 0) {
                                int objectId = 20;
                                if (canSwap) {
                                    objectId = 36;
                                }
                                createEntity(objectId, 5, player.x / cellWidth, player.y / cellHeight, false, false, null, null);
                                itemCounts[29]--;
                                // The stock is clamped so it never goes below zero.
                                if (itemCounts[29] <= 0) {
                                    itemCounts[29] = 0;
                                }
                            } else if (itemCounts[29] == 0) {
                                showDialog("该死！炸弹放光了！", 2000);
                            }
                        }

                        break;
                    case 21:
                        openLoadMenu();
                        menuState = 11;
                        break;
                    case 35:
                        showNotice("按＃键可以快速打开购买物品和装备菜单，按确定键购买。请按任意键！", 4);
                        break;
                    case 20:
                    case 53:
                        if (gameState2 == 5) {
                            if (!blockedFlag) {
                                if (getEntity(armTimer) != null) {
                                    if (actionMenu == null) { //导入勇者的脚本
                                        if (getEntity(armTimer).life > 0) {
                                            if (getEntity(armTimer).turnsToPlayer) {
                                                getEntity(armTimer).syncDirection(player.direction);
                                            }
                                            if (getEntity(armTimer).script != null) {
                                                loadScript(resourceLoader, getEntity(armTimer).script);
                                            }
                                            setState(3);
                                        }
                                    }
                                }
                            }
                            // 地图上光标所指格子的事件脚本
                            if (cursorIndex >= 0 && cursorIndex < mapWidth2 * mapHeight2) {
                                int t = findTileIndex(cursorIndex);
                                if (t > -1) {
                                    menuState = gameMode;
                                    // gameMode is parked at -1 while the tile script loads, so a
                                    // key event arriving in that window matches no case in this
                                    // switch and is dropped. The mode is restored right after.
                                    gameMode = -1;
                                    loadScript(resourceLoader, "/" + itemNames3[t]);
                                    gameMode = menuState;
                                    setState(3);
                                }
                            }
                        }
                        if (slotsInitialized && failed) {
                            failed = false;
                            // The player's tile uses the horizontal centre and the bottom edge.
                            // For example, x=40, width=16 and cellWidth=16 give (40+8)/16 = 3.
                            int k2 = (player.x + player.width / 2) / cellWidth;
                            int k3 = (player.y + player.height) / cellHeight;
                            if (pageIndex == slotXs.length - 1 && activeCount < queueSize) {
                                // On the last page with some entries beyond activeCount, only the
                                // tail of the queue (queueSize - activeCount up to queueSize) is
                                // checked for arrival. Otherwise only the first activeCount
                                // entries are checked.
                                for (int slot = (queueSize - activeCount); slot < queueSize; slot++) {
                                    // An entry has arrived when its count equals its target index
                                    // and the player's tile matches that target's slotXs/slotYs
                                    // cell. The arrived entry is then deactivated and removed from
                                    // the queue.
                                    if (queueCounts[queueOrder[slot]] == slotTargets[queueOrder[slot]]) {
                                        if (k2 == slotXs[slotTargets[queueOrder[slot]]] && k3 == slotYs[slotTargets[queueOrder[slot]]]) {
                                            slotActive[queueOrder[slot]] = false;
                                            // Removal shifts the later entries one place left and
                                            // bumps the count of each entry that moved, then
                                            // shrinks queueSize and activeCount together so the
                                            // two stay in step.
                                            for (int m = slot; m < queueSize - 1; m++) {
                                                queueOrder[m] = queueOrder[m + 1];
                                                queueCounts[queueOrder[m]]++;
                                            }
                                            queueSize--;
                                            activeCount--;
                                        }
                                    }
                                }
                            } else {
                                for (int slot = 0; slot < activeCount; slot++) {
                                    //到达终点
                                    if (queueCounts[queueOrder[slot]] == slotTargets[queueOrder[slot]]) {

                                        if (k2 == slotXs[slotTargets[queueOrder[slot]]] && k3 == slotYs[slotTargets[queueOrder[slot]]]) {
                                            slotActive[queueOrder[slot]] = false;
                                            for (int m = slot; m < activeCount - 1; m++) {
                                                queueOrder[m] = queueOrder[m + 1];
                                                queueCounts[queueOrder[m]]++;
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
                        if (isLocked) return;
                        headerImage = resources.loadImage("/la.i");
                        Image[] images = sliceImage(resources.loadImage("/i.i"), 17, 21, 0xffffffff);

                        loadMenu = new Menu(images, 0, screenHeight - 56, 1, 5);
                        loadMenu.itemSpacing = 30;
                        loadMenu.lineHeight = 21;
                        loadMenu.labels = categoryNames;
                        loadMenu.bordered = false;
                        loadMenu.cursorImages = sliceImage(resources.loadImage("/ib.i"), 26, 30, 0xffffffff);
                        loadMenu.icons = images;
                        loadMenu.resetTick();
                        loadMenu.prepare();
                        gameMode = 16;
                        break;
                    }
                }
                break;
            case 101:
                // Codes 2 and 5 are remapped to 1 and 6 before the menu sees them, so both pairs
                // move the selection the same way.
                if (keyCode == 2) {
                    keyCode = 1;
                }
                if (keyCode == 5) {
                    keyCode = 6;
                }
                activeScreen.handleKey(keyCode);
                selectedOption = activeScreen.getSelectedIndex();
                switch (keyCode) {
                    case 22:
                    case 20:
                    case 53:
                        switch (selectedOption) {
                            case 0: //从头开始
                                startGame(false);
                                break;
                            case 1: //读取记录
                                // Loading is ignored unless canLoad is set.
                                if (!canLoad) break;
                                startGame(true);
                                break;
                            case 2: //帮助
                            case 3:
                            case 4:
                                endImage = resourceLoader.loadImage("/ti.i");
                                // Options 2 to 4 map to helpTexts[0..2].
                                String[] lines = wrapText(helpTexts[selectedOption - 2], screenWidth - 30);
                                helpBox = new Menu(null, lines, 12, endImage.getHeight() + 15, 8, 1, screenWidth);
                                helpBox.active = false;
                                helpBox.lineHeight = 19;
                                helpBox.bordered = false;
                                helpBox.scrollable = true;
                                gameMode = 102;
                                break;
                            case 5: //退出游戏
                                GameMidlet.exitGame();
                                break;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    case 21:
                        gameMode = 101;
                        break;
                }
                break;
            case 102://帮助菜单
                helpBox.handleKey(keyCode);
                if (keyCode == 21) {
                    endImage = null;
                    System.gc();
                    gameMode = 101;
                }
                repaint();
                break;
            case 16:
                if (loadMenu.tick <= 3) {//处理输入事件
                    return;
                }
                loadMenu.handleKey(keyCode);
                if (keyCode == 21) {
                    headerImage = null;
                    loadMenu = null;
                    gameMode = 11;
                }
                break;
            case 10:
                // This sets busy3 and never clears it here, so all later keys are dropped. The
                // scroll jumps to its end: the last item's offset plus 16, with every item
                // counted.
                busy3 = true;
                isComplete = true;
                animTick = itemOffsets[itemNames.length - 1] + 16;
                itemCount = itemNames.length;
                break;
            case 18:
                if (dialogPanel.tick <= 3) {
                    return;
                }
                dialogPanel.handleKey(keyCode);
                if (keyCode == 21) {
                    dialogPanel = null;
                    System.gc();
                    if (loadMenu != null) {
                        loadMenu.resetTick();
                    }
                    gameMode = menuState;
                }
                break;
            case 75:
                if (infoMenu.tick <= 3) {//处理输入事件
                    return;
                }
                infoMenu.handleKey(keyCode);
                if (keyCode == 21) {
                    infoMenu = null;
                    frame = 0;
                    System.gc();
                    dialogPanel.resetTick();
                    gameMode = 18;
                }
                break;
            case 19:
                // Once the battle is over, keys only reset messageHeight.
                if (gameOver) {
                    messageHeight = 0;
                    return;
                }
                // busy3 blocks re-entry while the selection moves. On the confirm path it stays
                // set through changeScene(52).
                busy3 = true;
                moveSelection(enemyUnits, keyCode);
                if (activeMemberIdx != -1) {
                    if (((actionMenu != null))) {
                        switch (keyCode) {
                            case 21:
                                releaseSelectedUnit(autoMode);
                                actionMenu.resetTick();
                                actionMenu.active = true;
                                busy = true;
                                break;
                            case 20:
                            case 22:
                            case 53:
                                busy3 = true;
                                enemyUnits[activeMemberIdx].selected = false;
                                actionMenu = null;
                                System.gc();
                                busy = true;
                                changeScene(52);
                                return;
                        }
                    }
                }
                if (actionMenu != null && actionMenu.active) {
                    actionMenu.handleKey(keyCode);
                }
                busy3 = false;
                break;
            case 20:
                if (battleMenu.tick <= 3) {
                    return;
                }
                battleMenu.handleKey(keyCode);
                if (keyCode == 1
                        || keyCode == 50
                        || keyCode == 6
                        || keyCode == 56
                        || keyCode == 2
                        || keyCode == 52
                        || keyCode == 5
                        || keyCode == 54) {
                    subIndex = 0;
                    // Codes 2/52 and 5/54 step to the previous or next slot. The other navigation
                    // keys take the menu's own selection.
                    if (keyCode == 2 || keyCode == 52) {
                        cycleSlot(-1);
                    } else if (keyCode == 5 || keyCode == 54) {
                        cycleSlot(1);
                    } else {
                        selectedSlot = battleMenu.getSelectedIndex();
                    }
                    byte unitType = getMember(currentSlot).roleIndex;
                    byte armType = equipSlots[unitType][selectedSlot];
                    // Negative or out-of-range entries mean an empty slot. They clear the stat box
                    // instead of indexing the name tables.
                    if (armType >= 0 && armType < itemCounts.length) {
                        if (statBox != null) {
                            // While an older stat box is still inside its first few ticks, the
                            // whole key is ignored.
                            if (statBox.tick <= 3) {
                                return;
                            }
                            statBox = null;
                        }
                        String msg = "";
                        byte state = 0;
                        // Equipping succeeds when the member's gem count reaches the item's level
                        // requirement. Status -1 marks success and 1 marks failure.
                        int level = readTileA(armType, 4);
                        msg = itemNames4[armType] + "：" + equipDescs[armType] + "\n" + "等级要求：" + level + "\n";
                        state = 1;
                        if (gemCounts[unitType] >= level) {
                            state = -1;
                            msg += "装备使用成功";
                        } else {
                            msg += "装备使用失败";
                        }
                        String[] lines = wrapText(msg, 140);
                        statBox = new Menu(null, lines, 0, 0, lines.length, 1, 150);
                        statBox.active = false;
                        statBox.status = state;
                        statBox.lineHeight = 18;
                        statBox.x = 170;
                        int w = statBox.getWidth();
                        // Boxes for slots 0, 1 and 3 sit to the right of the icon, and boxes for 2
                        // and 4 sit to its left. For example, slot 2 at x=109 with a 60-wide box
                        // lands at 49. Any other slot keeps x=170.
                        switch (selectedSlot) {
                            case 0:
                            case 1:
                            case 3:
                                statBox.x = x[selectedSlot] + 22;
                                break;
                            case 2:
                            case 4:
                                statBox.x = x[selectedSlot] - w;
                                break;
                        }

                        battleMenu.resetTick();
                        messageShown = true;
                    } else {
                        statBox = null;
                    }
                    refreshSlotIcons(currentSlot);
                }
                // Key 22 moves to the next party member, wrapping to 0 at activeEntities.size().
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
                    // Leaving releases every image this view loaded before returning to mode 16.
                    for (int i = 0; i < armImages.length; i++) {
                        armImages[i] = null;
                    }
                    for (int i = 0; i < frames.length; i++) {
                        frames[i] = null;
                    }
                    numberImage = null;
                    arrowImage = null;
                    statBox = null;
                    currentSlot = 0;
                    System.gc();
                    frame = 0;
                    gameMode = 16;
                    loadMenu.resetTick();
                }
                break;
            case 32:
                endMenu.handleKey(keyCode);
                Actor[] units = enemyUnits;
                if (keyCode == 21) {
                    if (activeMemberIdx != -1) {
                        releaseSelectedUnit(autoMode);
                        endMenu.active = true;
                        endMenu.resetTick();
                        battleLocked = false;
                        autoMode = false;
                        gameMode = 32;
                    } else {
                        endMenu = null;
                        actionMenu.resetTick();
                        busy = true;
                        gameMode = 19;
                    }
                    System.gc();
                } else if (isSelectKey(keyCode) && skillSlots[playerUnits[activeQueue[0]].roleIndex][endMenu.getSelectedIndex()] >= 0) {
                    animationType = skillSlots[playerUnits[activeQueue[0]].roleIndex][endMenu.getSelectedIndex()];
                    // Here the charge is only checked against the skill's cost. It is deducted
                    // further down, once a target is confirmed, so backing out costs nothing.
                    if (currentCharge[playerUnits[activeQueue[0]].roleIndex] < readTileB(animationType, 2)) {
                        showDialog("法力不足，无法使用此武术！", 1000);
                        endMenu.resetTick();
                        gameMode = 32;
                    } else {
                        busy3 = true;
                        if (activeMemberIdx == -1) {
                            boolean flag = true;
                            int index = 0;
                            // 从第一个可选的目标开始选择
                            while (flag) {
                                if (animationType <= 1) {
                                    units = playerUnits;
                                    autoMode = true;
                                    playerUnits[activeQueue[0]].selected = false;
                                }
                                if (!units[index].dead) {
                                    // Types 7, 3, 6, 10 and 1 hit every unit, so all are marked
                                    // and manual target movement is locked. Any other type marks a
                                    // single target.
                                    switch (animationType) {
                                        case 7:
                                        case 3:
                                        case 6:
                                        case 10:
                                        case 1:
                                            battleLocked = true;
                                            break;
                                        default:
                                            battleLocked = false;
                                            break;
                                    }
                                    if (battleLocked) {
                                        for (int i2 = 0; i2 < units.length; i2++) {
                                            units[i2].selected = true;
                                        }
                                    } else {
                                        units[index].selected = true;
                                    }
                                    activeMemberIdx = index;
                                    flag = false;
                                } else {
                                    index++;
                                    if (index > units.length - 1) {
                                        index = 0;
                                    }
                                }
                            }
                            endMenu.active = false;
                            endMenu.resetTick();
                            refresh();
                            busy3 = false;
                            return;
                        }
                    }
                }
                if (autoMode) {
                    units = playerUnits;
                }
                if (!battleLocked) {
                    moveSelection(units, keyCode);
                }
                // A select key with a target chosen clears all marks, starts the skill scene and
                // discards both menus.
                if (activeMemberIdx != -1) {
                    if (isSelectKey(keyCode)) {
                        busy3 = true;
                        for (int k = 0; k < units.length; k++) {
                            units[k].selected = false;
                        }
                        busy = true;
                        gameMode = 19;
                        changeScene(58);
                        loadSceneImages(animationType, autoMode);
                        // The cost is subtracted only after the scene change and image load for
                        // the chosen skill have started.
                        currentCharge[playerUnits[activeQueue[0]].roleIndex] -= readTileB(animationType, 2);
                        endMenu = null;
                        actionMenu = null;
                        System.gc();
                        busy3 = false;
                        return;
                    }
                }
                break;
            case 37:
                if (endMenu.tick <= 3) {
                    return;
                }
                endMenu.handleKey(keyCode);
                if (keyCode == 22) {
                    currentSlot++;
                    if (currentSlot >= activeEntities.size()) {
                        currentSlot = 0;
                    }
                    openUnitMenu(currentSlot, 0);
                } else if (keyCode == 21) {
                    currentSlot = 0;
                    endMenu = null;
                    armImages[0] = null;
                    armImages[1] = null;
                    System.gc();
                    loadMenu.resetTick();
                    gameMode = 16;
                } else if (endMenu.active && (keyCode == 20 || keyCode == 53)) {
                    // The skill message comes from the current member's skill slot at the selected
                    // menu row.
                    int i = skillSlots[((Actor) activeEntities.elementAt(currentSlot)).roleIndex][endMenu.getSelectedIndex()];
                    showDialog(skillMessages[i], 0);
                }
                break;
            case 38:
                if (confirmMenu.tick <= 3) {
                    return;
                }
                confirmMenu.handleKey(keyCode);
                break;
        }
    }

    /**
     * Releasing any key clears every movement flag, not just the one that key set.
     */
    public void keyReleased(int keyCode) {
        isHard = false;
        isEasy = false;
        downHeld = false;
        hasPrimary = false;
        hasEnded = false;
    }


    public void clearMessages() {
        effects.removeAllElements();
    }


    /**
     * The entity at armTimer is turned to the player's direction when it turnsToPlayer.
     * syncDirection is used when it already faces that way, setDirection otherwise. Then play
     * resumes in state 5, mode 11.
     */
    private void reviveHero() {
        resetGame();
        if (getEntity(armTimer).turnsToPlayer) {
            if (getEntity(armTimer).direction == player.direction) {
                getEntity(armTimer).syncDirection(player.direction);
            } else {
                getEntity(armTimer).setDirection(player.direction);
            }
        }

        gameState2 = 5;
        gameMode = 11;
    }


    public Actor getMember(int i) {
        return (Actor) activeEntities.elementAt(i);
    }

    /**
     * Entries outside itemCounts' range leave that icon empty.
     */
    private void refreshSlotIcons(int slot) {
        byte character = getMember(slot).roleIndex;
        for (int i = 0; i < 5; i++) {
            if (equipSlots[character][i] >= 0 && equipSlots[character][i] < itemCounts.length) {
                battleMenu.icons[i] = armImages[2][equipSlots[character][i]];
            } else {
                battleMenu.icons[i] = null;
            }
        }
    }


    /**
     * 在物品区间内按步长查找一件可装备且尚有剩余数量的物品，找到则记入装备槽
     */
    private boolean findFreeSlot(int member, int slot, int from, int to, int step) {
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
                    if (readTileA(i, levelField) == member) {
                        // Type 9 fits any slot.
                        if (readTileA(i, typeField) == slot || readTileA(i, typeField) == 9) {
                            //已经被装备的数量
                            int reduced = 0;
                            for (int k = 0; k < 3; k++) {
                                if (equipSlots[k][member] == i) {
                                    reduced++;
                                }
                            }
                            if (reduced < itemCounts[i]) {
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
                    if (readTileA(i, levelField) == member) {
                        if (readTileA(i, typeField) == slot || readTileA(i, typeField) == 9) {
                            int reduced = 0;
                            for (int k = 0; k < 3; k++) {
                                if (equipSlots[k][member] == i) {
                                    reduced++;
                                }
                            }
                            if (reduced < itemCounts[i]) {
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
}
