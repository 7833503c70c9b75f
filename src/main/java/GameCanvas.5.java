import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {
    public static SmsStage gameState2;
    Menu menu;
    Menu equipMenu;
    public String[] itemNames2;
    int[] slotX = {124, 105, 86, 126, 110};
    int[] slotY = {62, 82, 109, 98, 128};
    static byte gameMode;
    static Image numberImage;
    static Image arrowImage;
    Image[] frames = new Image[4];
    Image[][] armImages = new Image[3][1];
    static ResourceLoader resources;
    static int backgroundColor = 0;
    byte menuState;
    byte prevState;
    static Vector entities = new Vector<>();
    boolean busy;
    boolean resumeFlag;
    public static Random random = new Random();
    public static String[] armMenuItems;
    public int currentSlot = 0;
    static byte[][] equipSlots = new byte[3][5];
    static byte[] cellStates;
    static int[] itemCounts;
    int[] gemCounts = new int[3];
    static int[] currentCounts = new int[3];
    static int[] maxHp = new int[3];
    Menu optionsMenu;
    Menu memberMenu;
    Menu gameMenu;
    Menu dialogPanel;
    Menu promptMenu;
    Menu battleMenu;
    Menu slotMenu;
    Menu itemListMenu;
    Menu sceneMenu;
    Menu returnMenu;
    public int[] activeQueue;
    public int eventId;
    public final int[] firstValues;
    public final int[] secondValues;
    public boolean hasReturnMenu;
    public String infoText;
    public int[] extraValues;
    public static final int LIMIT = 7;
    public static byte[] saveFlags = new byte[2];
    public boolean stateFlag;
    public int hoverIndex;

    // Steps the equipment in the selected slot forward or backward, wrapping past either end
    private void cycleEquipment(int direction) {
        int id = slotMenu.getSelectedIndex();
        byte ar = getMember(currentSlot).roleIndex;
        byte oldWeapon = equipSlots[ar][id];
        applyBonus(ar, oldWeapon, id, -1);

        if (direction > 0) {
            if (equipSlots[ar][id] == itemCounts.length) {
                equipSlots[ar][id] = -1;
            }
            stepEquipSlot(id, ar, equipSlots[ar][id] + 1, itemCounts.length, 1);
        } else {
            if (equipSlots[ar][id] == -1) {
                equipSlots[ar][id] = (byte) itemCounts.length;
            }
            stepEquipSlot(id, ar, equipSlots[ar][id] - 1, -1, 1);
        }
        if (oldWeapon == equipSlots[ar][id]) {
            if (direction > 0) {
                equipSlots[ar][id] = -1;
            } else {
                equipSlots[ar][id] = (byte) itemCounts.length;
            }
        }
        applyBonus(ar, equipSlots[ar][id], id, 1);
    }

    public Menu buildItemMenu() {
        Image[] images = getVisibleArmImages();
        Menu itemMenu = new Menu(images, 0, 0, 2, 4);
        itemMenu.cellWidth = 25;
        itemMenu.cellHeight = 25;
        itemMenu.counts = itemCounts;
        itemMenu.drawFrame = false;
        return itemMenu;
    }

    @Override
    public void onMenuAction(Object src, int id, int selected) {

        if ((Menu) src == equipMenu) {
            System.out.println("=============================" + gameState2.keyCode + gameState2.stageCode);
            switch (equipMenu.getSelectedIndex()) {
                case 0:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个皮盔，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 1:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个金铜盔，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 2:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个龙王盔，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 3:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个翡翠铠，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 4:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个白金铠，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 5:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个凤凰铠，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 6:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个清风剑，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 7:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个乌龙剑，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 8:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个神护剑，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 9:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个重藤弓，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 10:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个龙文弓，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 11:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个胜神弓，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 12:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个骷髅杖，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 13:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个精灵杖，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 14:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个玛雅杖，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 15:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个皮盾，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 16:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个翡翠盾，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 17:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个黄金盾，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 18:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个皮靴，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 19:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个疾风靴，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 20:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个闪电靴，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 21:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个火腿，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 22:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个小红瓶，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 23:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个大红瓶，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 24:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个青果，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 25:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个小蓝瓶，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 26:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个大蓝瓶，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 27:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个地灵之水，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 28:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个天王之水，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                case 29:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.stageCode + "短信购买 得到1个炸弹，继续游戏！")) {
                        gainItem(equipMenu.getSelectedIndex(), true);
                    }
                    break;
                default:
                    break;
            }
        } else if ((Menu) src == menu) {
            switch (selected) {
                case 0:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.newStageCode + gemCounts[0] + "i0i0")) {
                        loadScript(resources, "/end.s");
                    } else {
                        changeScene(0);
                    }
                    break;
                case 1:
                    if (gameState2.sendSms(gameState2.keyCode, gameState2.nextStageCode + "复活 已经复活，补满生命，继续游戏！")) {
                        revivePlayers();
                        gameMode = 11;
                        AppMidlet.display.setCurrent(AppMidlet.mainScreen);
                    } else {
                        loadScript(resources, "/end.s");
                    }
                    break;
                default:
                    break;
            }
        } else if ((Menu) src == promptMenu) {
            if (selected == 0) {
                gameMode = prevState;
                busy = true;
                promptMenu = null;
                System.gc();
                // Reactivate the menu that was open before the prompt
                if (hasReturnMenu) {
                    if (returnMenu != null) {
                        returnMenu.activate();
                    }
                } else if (gameMode == 32 && eventId < 0) {
                    sceneMenu.activate();
                } else if (gameMode == 22) {
                    memberMenu.activate();
                } else if (gameMode == 23) {
                    itemListMenu.activate();
                } else if (gameMode == 19 && battleMenu != null && eventId < 0) {
                    battleMenu.activate();
                }
            }
        } else if ((Menu) src == gameMenu) {
            switch (selected) {
                case 0:
                    frames[0] = resources.loadImage("/role.i");
                    armImages[0] = BaseCanvas.splitImage(frames[0], 16, 15, -1);
                    armImages[1] = new Image[entities.size()];
                    armImages[2] = BaseCanvas.splitImage(resources.loadImage("/arm.i"), 16, 16, -1);
                    for (int j4 = 0; j4 < armImages[1].length; j4++) {
                        armImages[1][j4] = armImages[0][getMember(j4).roleIndex];
                    }
                    frames[1] = resources.loadImage("/mo.i");
                    frames[2] = resources.loadImage("/st.i");
                    frames[3] = resources.loadImage("/p.i");
                    arrowImage = resources.loadImage("/ar.i");
                    numberImage = resources.loadImage("/num.i");
                    Image[] images = new Image[5];
                    slotMenu = new Menu(images, 0, 0, 5, 1);
                    slotMenu.setPositions(slotX, slotY);
                    slotMenu.activate();
                    slotMenu.prepare();
                    selectRole(0);
                    gameMode = 20;
                    break;
                case 1:
                    if (!hasAvailableUnits()) {
                        showDialog("没有任何物品", 1500);
                        break;
                    }
                    if (armImages[1] != null) {
                        armImages[1] = null;
                        System.gc();
                    }
                    openInfoMenu();
                    break;
                case 2:
                    armImages[0] = BaseCanvas.splitImage(resources.loadImage("/role.i"), 16, 15, -1);
                    armImages[1] = new Image[entities.size()];
                    for (int j4 = 0; j4 < armImages[1].length; j4++) {
                        armImages[1][j4] = armImages[0][getMember(j4).roleIndex];
                    }
                    openUnitMenu(0, 0);
                    break;
                case 3:
                    showDialog(infoText, 0);
                    break;
                case 4:
                    menuState = 16;
                    openLoadMenu();
                    break;
                default:
                    break;
            }
        } else if ((Menu) src == dialogPanel) {
            switch (selected) {
                case 0:
                    saveGame();
                    dialogPanel = null;
                    if (gameMenu != null) {
                        gameMenu = null;
                    }
                    System.gc();
                    break;
                case 1:
                    gameMode = -1;
                    refresh();
                    changeScene(1);
                    loadGame(resumeFlag);
                    break;
                case 2:
                    initTitleMenu();
                    break;
                case 3:
                    gameMenu = null;
                    System.gc();
                    changeScene(0);
                    break;
                default:
                    break;
            }
        } else if ((Menu) src == optionsMenu) {
            switch (selected) {
                case 0:
                    if (saveFlags[0] == 1) {
                        setSound(false);
                    } else {
                        setSound(true);
                    }
                    refreshOptionLabels();
                    break;
                case 1:
                    if (saveFlags[1] == 1) {
                        setVibrate(false);
                    } else {
                        setVibrate(true);
                    }
                    refreshOptionLabels();
                    break;
                default:
                    break;
            }
        } else if ((Menu) src == battleMenu) {
            switch (selected) {
                case 0:
                    busy = false;
                    selectNextFreeUnit();
                    break;
                case 1:
                    busy = false;
                    openUnitMenu(activeQueue[0], 1);
                    break;
                case 2:
                    hoverIndex = activeQueue[0];
                    killSelectedUnit();
                    clearLayers();
                    break;
                case 3:
                    if (!hasAvailableUnits()) {
                        showDialog("没有任何物品", 1500);
                        gameMode = 19;
                        break;
                    }
                    busy = false;
                    armImages[1] = null;
                    System.gc();
                    openInfoMenu();
                    break;
                case 4:
                    // Retreat succeeds only half of the time
                    if (random.nextInt() % 2 != 0) {
                        showDialog("撤退失败！", 1000);
                        killSelectedUnit();
                        clearLayers();
                        gameMode = 19;
                        break;
                    }
                    busy = false;
                    revivePlayers();
                    resetGame();
                    clearMessages();
                    System.gc();
                    gameMode = 11;
                    break;
                default:
                    break;
            }
        } else if ((Menu) src == itemListMenu) {
            if (cellStates[itemListMenu.getSelectedIndex()] >= 0 && itemCounts[cellStates[itemListMenu.getSelectedIndex()]] > 0 && readTileA(cellStates[itemListMenu.getSelectedIndex()], 1) != 8) {
                itemNames2 = new String[entities.size()];
                for (int i5 = 0; i5 < entities.size(); i5++) {
                    Actor actor = (Actor) entities.elementAt(i5);
                    itemNames2[i5] = actor.name;
                }
                memberMenu = new Menu(null, itemNames2, 0, 0, entities.size(), 1, 63);
                memberMenu.cellHeight = 20;
                memberMenu.cellWidth = 63;
                memberMenu.posX = BaseCanvas.originX + 30;
                memberMenu.posY = BaseCanvas.originY + 50;
                memberMenu.setupSize();
                memberMenu.setupLayout();
                memberMenu.setupFrame();
                memberMenu.activate();
                gameMode = 22;
            }
        } else if ((Menu) src == memberMenu) {
            byte cell = cellStates[itemListMenu.getSelectedIndex()];
            int slot = memberMenu.getSelectedIndex();
            if (cell >= 0 && readTileA(cell, 1) >= 5 && readTileA(cell, 1) <= 7) {
                if (readTileA(cell, 1) == 5) {
                    healPlayer(slot, cell);
                } else if (readTileA(cell, 1) == 6) {
                    addCharge(slot, cell);
                } else if (readTileA(cell, 1) == 7) {
                    healPlayer(slot, cell);
                    addCharge(slot, cell);
                }
                itemCounts[cell]--;

                if (itemCounts[cell] <= 0) {
                    itemCounts[cell] = 0;
                    cellStates[itemListMenu.getSelectedIndex()] = -1;
                    itemListMenu.images[itemListMenu.getSelectedIndex()] = null;
                    itemListMenu.counts = itemCounts;
                }
            }
            if (memberMenu != null) {
                memberMenu = null;
                System.gc();
            }
            itemListMenu.activate();
            gameMode = 23;
        }
    }

    public void healPlayer(int slot, int cell) {
        byte ar = ((Actor) entities.elementAt(slot)).roleIndex;
        currentCounts[ar] += readTileA(cell, 5);
        if (currentCounts[ar] > maxHp[ar]) {
            currentCounts[ar] = maxHp[ar];
        }
    }
}
