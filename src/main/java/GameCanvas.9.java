import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Map screen and battle setup: tile and actor collision, view scrolling, the entity list, the
 * party and enemy arrays, and the text modes selected through gameMode.
 */
public class GameCanvas extends BaseCanvas implements Runnable {

    String[] labels;
    int menuIndex = 0;
    boolean messageShown;
    int[] anchorX = { 124, 105, 86, 126, 110 };
    static final String[] soundLabels = { "音效：", "振动：" };
    static final String[] fightMenuItems = { "攻击", "魔法", "防御", "物品", "逃跑" };
    static final String[] onOffLabels = { "开", "关" };
    static final String defeatText = "战斗失败";
    static byte gameMode;
    public static Background bgScreen;
    static Image mapImage;
    Image cursorImage;
    Image overlayImage;
    Image[][] armImages = new Image[3][1];
    static ResourceLoader resourceLoader;
    static ResourceLoader resources;
    static final byte menuSpacing = 10;
    static final byte defaultSpeed = 22;
    byte menuState;
    byte pendingSceneArg;
    Image[] tileImages;
    static Actor player;
    static Vector entities;
    static Vector activeEntities;
    static Actor[] playerUnits;
    static Actor[] enemyUnits;
    byte bytesPerCell = 2;
    /**
     * isOnScreen uses the absolute values as the visible window's top-left corner.
     */
    public static int scrollX2;
    public static int scrollY2;
    String[] itemNames3;
    /**
     * Map cells: 4 header bytes, then bytesPerCell bytes per cell in row-major order.
     */
    byte[] mapData;
    int mapWidth2;
    int mapHeight2;
    int cellWidth;
    int cellHeight;
    static boolean busy3;
    /**
     * Holds the id of the actor last bumped or that started a battle, or -1 when cleared.
     * loadBattle reads it.
     */
    int armTimer;
    int cursorIndex;
    boolean blockedFlag;
    static Image[] effectImages;
    static Image backImage;
    int animTick;
    String currentTitle;
    String textBuffer = new String(" ");
    int entityCounter;
    int savedOffsetX;
    int savedOffsetY;
    int heroStatA;
    int heroStatB;
    int heroStatC;
    int heroStatD;
    byte heroStatE;
    public static Random random = new Random();
    public static String[] itemNames4;
    boolean menuBlocked;
    int gold;
    static int[] itemCounts;
    int[] gemCounts = new int[3];
    static int[] maxHp = new int[3];
    static int[] defenseBonus = new int[3];
    static int[] chargeRate = new int[3];
    static int[] actionThreshold = new int[3];
    int[] baseDamages = new int[3];
    int[] attackPowers = new int[3];
    Menu infoMenu;
    Menu dialogPanel;
    Menu dialogScreen;
    Menu actionMenu;
    static String[] messageLines;
    String messageTitle;
    int limitTicks;
    int dialogIndex;
    int messageIndex;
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
    private static int lastSlotIndex;
    private static Vector logLines;
    public static int gameState2;
    public int[] activeQueue;
    public int[] enemyRoute;
    public int[] enemyQueue;
    public int[] enemyPrev;
    public int[] choices;
    public static int[] actionProgress;
    public int[] actionPoints;
    public final int[] unitY;
    public int mapWidth;
    public int mapHeight;
    public int defaultDirection;
    public Vector effects;
    public byte[][] skillSlots;
    public byte[] choiceCounts;
    public boolean fightEnded;
    public int entityHeight;
    public boolean battleWon;
    public int fightTurn;
    public static byte[] saveFlags = new byte[2];
    public boolean fightRunning;
    public boolean canSwap;
    public int enemyCount;
    public boolean[] flags;
    public boolean hasSavedPosition;
    public boolean exitRequested;
    public static Sprite gameSprite;
    public static final int MAX_LEVEL = 7;

    static {
        entities = new Vector();
        activeEntities = new Vector();
        effectImages = new Image[3];
    }

    // Tests the actor's collision box, moved one step in its direction, against
    // blocked tiles and other visible actors; touching may start a script or battle.
    public boolean canMove(Actor cStar) {
        if (cStar.id == 0) {
            cursorIndex = -1;
        }
        this.blockedFlag = false;
        int nZ = 0;
        // vCX and vCY track the collision box; vX and vY track the sprite origin. Both shift by
        // the full speed in the facing direction: 1 down, 2 left, 3 up, 4 right.
        int vCX = cStar.mapX + cStar.boxX, vCY = cStar.mapY + cStar.boxY;
        int vX = cStar.mapX;
        int vY = cStar.mapY;
        switch (cStar.direction) {
        case 1:
            vCY += cStar.speed;
            vY += cStar.speed;
            break;
        case 2:
            vCX -= cStar.speed;
            vX -= cStar.speed;
            break;
        case 3:
            vCY -= cStar.speed;
            vY -= cStar.speed;
            break;
        case 4:
            vCX += cStar.speed;
            vX += cStar.speed;
            break;
        }
        // The sprite rectangle must lie strictly inside the map's pixel area, so touching the far
        // edge already fails. A player leaving the map resets armTimer to -1.
        if (vX < 0 || vY < 0 || vX + cStar.width >= this.mapWidth2 * this.cellWidth
                || vY + cStar.height >= this.mapHeight2 * this.cellHeight) {
            if (cStar.id == 0) {
                this.armTimer = -1;
            }
            return false;
        }
        // Nine probes of the collision box at the new position: the four edge midpoints, the four
        // corners, then the center. The first blocked tile ends the test. For the player,
        // cursorIndex ends on the blocking tile, or on the center tile when every probe passes.
        int vIndex = tileIndex(vCX + cStar.boxWidth / 2, vCY);
        if (cStar.id == 0) {
            this.cursorIndex = vIndex;
        }
        {
            if (!isWalkable(vIndex)) {
                // blockedFlag is set only for tile blocks. An actor collision below returns false
                // and leaves it clear.
                this.blockedFlag = true;
                return false;
            }
            vIndex = tileIndex(vCX + cStar.boxWidth / 2, vCY + cStar.boxHeight);
            if (cStar.id == 0) {
                this.cursorIndex = vIndex;
            }
            if (!isWalkable(vIndex)) {
                this.blockedFlag = true;
                return false;
            }
            vIndex = tileIndex(vCX, vCY + cStar.boxHeight / 2);
            if (cStar.id == 0) {
                this.cursorIndex = vIndex;
            }
            if (!isWalkable(vIndex)) {
                this.blockedFlag = true;
                return false;
            }
            vIndex = tileIndex(vCX + cStar.boxWidth, vCY + cStar.boxHeight / 2);
            if (cStar.id == 0) {
                this.cursorIndex = vIndex;
            }
            if (!isWalkable(vIndex)) {
                this.blockedFlag = true;
                return false;
            }
            vIndex = tileIndex(vCX, vCY);
            if (cStar.id == 0) {
                this.cursorIndex = vIndex;
            }
            if (!isWalkable(vIndex)) {
                this.blockedFlag = true;
                return false;
            }
            vIndex = tileIndex(vCX + cStar.boxWidth, vCY);
            if (cStar.id == 0) {
                this.cursorIndex = vIndex;
            }
            if (!isWalkable(vIndex)) {
                this.blockedFlag = true;
                return false;
            }
            vIndex = tileIndex(vCX + cStar.boxWidth, vCY + cStar.boxHeight);
            if (cStar.id == 0) {
                this.cursorIndex = vIndex;
            }
            if (!isWalkable(vIndex)) {
                this.blockedFlag = true;
                return false;
            }
            vIndex = tileIndex(vCX, vCY + cStar.boxHeight);
            if (cStar.id == 0) {
                this.cursorIndex = vIndex;
            }
            if (!isWalkable(vIndex)) {
                this.blockedFlag = true;
                return false;
            }
            vIndex = tileIndex(vCX + cStar.boxWidth / 2, vCY + cStar.boxHeight / 2);
            if (cStar.id == 0) {
                this.cursorIndex = vIndex;
            }
            if (!isWalkable(vIndex)) {
                this.blockedFlag = true;
                return false;
            }
            boolean nF = true;
            // Only on-screen actors collide. Party followers are passed through, except whatever
            // sits at index 0 of entities.
            for (int vI = 0; vI < entities.size(); vI++) {
                Actor vM = (Actor) entities.elementAt(vI);
                if (vM.inParty && vI > 0) {
                    continue;
                } else if (!(vM.equals(cStar)) && isOnScreen((Actor) entities.elementAt(vI))) {
                    if (vM.contains(vCX, vCY)) {
                        nF = false;
                    } else if (vM.contains(vCX + cStar.boxWidth, vCY)) {
                        nF = false;
                    } else if (vM.contains(vCX, vCY + cStar.boxHeight)) {
                        nF = false;
                    } else if (vM.contains(vCX + cStar.boxWidth, vCY + cStar.boxHeight)) {
                        nF = false;
                    } else if (vM.contains(vCX + cStar.boxWidth / 2, vCY + cStar.boxHeight / 2)) {
                        nF = false;
                    }
                    if (!nF) {
                        // A living hostile non-player actor that reaches entry 0 records itself in
                        // armTimer, which loadBattle reads. This needs script state 5 and no
                        // action menu. It loads the actor's script unless the player's hp is 0,
                        // then switches to state 3.
                        if (!(cStar.equals(player)) && vI == 0 && (cStar.hostile) && cStar.hp > 0
                                && gameState2 == 5 && this.actionMenu == null) {
                            this.armTimer = cStar.id;
                            if (player.hp > 0) {
                                loadScript(resourceLoader, cStar.script);
                            }
                            setState(3);
                        }

                        // A bumped actor is recorded in armTimer even when it is not interactive.
                        // Only interactive ones turn and load their script.
                        if (cStar.equals(player)) {
                            this.armTimer = vM.id;
                            if (getEntity(this.armTimer) != null && gameState2 == 5
                                    && this.actionMenu == null && getEntity(this.armTimer).interactive) {
                                getEntity(this.armTimer).faceTowards(player.direction);
                                if (player.hp > 0) {
                                    loadScript(resourceLoader, getEntity(this.armTimer).script);
                                }
                                setState(3);
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public void refreshOptionLabels() {
        String s = onOffLabels[0];
        // saveFlags[0] drives sound and saveFlags[1] vibration; 0 shows onOffLabels[1].
        if (saveFlags[0] == 0) {
            s = onOffLabels[1];
        }
        // The prefix is restored in the shared array before concatenating, so each menu text is
        // the prefix plus one on/off label.
        soundLabels[0] = "音效：";
        this.infoMenu.texts[0] = soundLabels[0] + s;
        s = onOffLabels[0];
        if (saveFlags[1] == 0) {
            s = onOffLabels[1];
        }
        soundLabels[1] = "振动：";
        this.infoMenu.texts[1] = soundLabels[1] + s;
    }

    public void chooseRandomDirection(Actor actor, int direct) {
        int keyState = 0;
        // nextInt() can be negative, so the remainder lies in (-direct, direct) and is zero about
        // once in direct calls; direct must not be 0. With direct 10, roughly one call in ten
        // picks an action from 5 to 8. Otherwise nothing changes.
        if (random.nextInt() % direct == 0) {
            keyState = Math.abs(random.nextInt() % 4) + 5;
        }
        switch (keyState) {
        case 5:
            actor.setAction(5);
            break;
        case 6:
            actor.setAction(6);
            break;
        case 7:
            actor.setAction(7);
            break;
        case 8:
            actor.setAction(8);
            break;
        }
    }

    public void moveByDirection(Actor actor, byte keyState) {
        if (!actor.interactive) {
            return;
        }
        if (!actor.active) {
            return;
        }
        switch (keyState) {
        case 1:
            // Vertical moves use half the speed: speed 4 moves 2 pixels up or down but 4 sideways,
            // and speed 1 never moves vertically. stepCount grows for any keyState once the actor
            // is active and interactive.
            actor.mapY += actor.speed / 2;
            break;
        case 2:
            actor.mapX -= actor.speed;
            break;
        case 3:
            actor.mapY -= actor.speed / 2;
            break;
        case 4:
            actor.mapX += actor.speed;
            break;
        }
        actor.stepCount++;
    }

    public boolean isWalkable(int index) {
        try {
            // mapData has 4 header bytes, then bytesPerCell (2) bytes per cell. A zero first byte
            // blocks the cell, and so does a negative byte in either position. An index outside
            // the array, or a null mapData, throws and counts as walkable, so probes past the map
            // edge never block.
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

    public int tileIndex(int pixelX, int pixelY) {
        // Row-major cell index. With 16x16 cells and mapWidth2 20, pixel (40, 35) is row 2, column
        // 2, index 42. Division truncates toward zero, so pixels -15 to -1 still land in row or
        // column 0.
        return (pixelY / this.cellHeight) * this.mapWidth2
                + (pixelX / this.cellWidth);
    }

    public boolean isOnScreen(Actor cStar) {
        // The visible window starts at |scrollX2|, |scrollY2| and spans one screen. The tests are
        // half-open, so an actor that only touches a window edge counts as off screen.
        if (cStar.mapX + cStar.width <= Math.abs(scrollX2)
                || cStar.mapY + cStar.height <= Math.abs(scrollY2)
                || cStar.mapX >= Math.abs(scrollX2) + BaseCanvas.screenWidth
                || cStar.mapY >= Math.abs(scrollY2) + BaseCanvas.screenHeight) {
            return false;
        }
        return true;
    }

    public boolean isInDirection(int direction) {
        int vX = player.screenX + player.width / 2;
        int vY = player.screenY + player.height / 2;

        int centerX = BaseCanvas.screenWidth / 2;
        int centerY = BaseCanvas.screenHeight / 2;
        // Gates scrolling in scrollView. For direction 2 the player's center must be at or right
        // of the screen middle; for 4, at or left; for 3, at or below; for 1, at or above. Any
        // other direction passes.
        if (direction == 2) {
            if (vX < centerX) {
                return false;
            }
        } else if (direction == 4) {
            if (vX > centerX) {
                return false;
            }
        } else if (direction == 3) {
            if (vY < centerY) {
                return false;
            }
        } else if (direction == 1) {
            if (vY > centerY) {
                return false;
            }
        }
        return true;
    }

    public Actor getEntity(int id) {
        try {
            int index = indexOfEntity(id);
            // Returns null when no entity has the id, or when the list access throws. With
            // duplicate ids the first match wins.
            if (index < 0) {
                return null;
            }
            return (Actor) entities.elementAt(index);
        } catch (Exception e) {
            return null;
        }
    }

    public int indexOfEntity(int id) {
        for (int i = 0; i < entities.size(); i++) {
            if (((Actor) entities.elementAt(i)).id == id) {
                return i;
            }
        }
        return -1;
    }

    public boolean tryScroll(int direction, int move_add) {
        int v = move_add;
        switch (direction) {
        case 1:
            if (scrollY2 < 0) {
                scrollY2 += v / 2;
                return true;
            }
            break;
        case 2:
            // Reduces to scrollX2 > screenWidth - map pixel width. A 240-pixel screen over a
            // 320-pixel map scrolls only while scrollX2 is above -80. The vertical cases use half
            // the step, matching moveByDirection.
            if (scrollX2 - move_add > BaseCanvas.screenWidth
                    - this.mapWidth2 * this.cellWidth - move_add) {
                scrollX2 -= move_add;
                return true;
            }
            break;
        case 3:
            if (scrollY2 - v / 2 > BaseCanvas.screenHeight
                    - this.mapHeight2 * this.cellHeight - v / 2) {
                scrollY2 -= v / 2;
                return true;
            }
            break;
        case 4:
            if (scrollX2 < 0) {
                scrollX2 += move_add;
                return true;
            }
            break;
        default:
            return true;
        }
        // false means the view already sits at that edge, and scrollView moves the sprite instead.
        // An unknown direction reports true without scrolling.
        return false;
    }

    private void scrollView(int direction) {
        if (isInDirection(direction)) {
            if (tryScroll(direction, player.speed)) {
                // When the view scrolls, the player only animates in place. Otherwise the sprite
                // moves within the screen rectangle.
                player.animateStep(direction);
            } else {
                player.moveWithin(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
            }
        } else {
            player.moveWithin(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        }
    }

    public void loadMap(int mapW, int mapH) {
        int i;
        this.mapWidth = mapW;
        this.mapHeight = mapH;
        this.defaultDirection = player.direction;
        resetPositionHistory();
        scrollY2 = 0;
        scrollX2 = 0;
        player.resetPosition();
        // Replays walking from the reset position: horizontal steps of speed, vertical steps of
        // speed / 2, each also shifting the position history. player.speed must be at least 2, or
        // a step is zero and the loop never ends.
        for (i = player.mapX; i < this.mapWidth * this.cellWidth; i += player.speed) {
            scrollView(2);
            shiftPositionHistory();
        }
        for (i = player.mapY; i < this.mapHeight * this.cellHeight; i += player.speed / 2) {
            scrollView(3);
            shiftPositionHistory();
        }
    }

    public void showMessage(String title, String msg, int timeout) {
        this.messageIndex = 0;
        this.messageTitle = title;
        messageLines = wrapText(msg, BaseCanvas.screenWidth - 20);
        gameMode = 12;
        setState(4);
    }

    public void showDialog(String msg, int timeout) {
        // The current gameMode is saved in menuState before mode 14 replaces it.
        this.menuState = gameMode;
        this.limitTicks = timeout;
        this.dialogIndex = 0;
        this.conditionMet = false;
        dialogLines = wrapText(msg, BaseCanvas.screenWidth - 40);
        // Centered at 24 pixels per line: 3 lines on a 320-pixel screen start at y = (320 - 72) /
        // 2 = 124. Text wraps 40 pixels narrower than the screen, while the box is 26 narrower.
        this.dialogScreen = new Menu( null, dialogLines, 8, (BaseCanvas.screenHeight -
                        dialogLines.length * 24) / 2, dialogLines.length, 1,
                BaseCanvas.screenWidth - 26);
        this.dialogScreen.framed = false;
        gameMode = 14;
        setState(4);
    }

    public void showNotice(String title, int itemCount2) {
        this.labels = wrapText(title, BaseCanvas.screenWidth - 86);
        this.menuIndex = itemCount2;
        this.menuState = gameMode;
        gameMode = 89;
    }

    public void startStep(int dir, int tile) {
        this.levelIndex = dir;
        this.stepCounter = 0;
        int speed = getEntity(this.currentEntityId).speed;
        if (this.currentEntityId != 0) {
            getEntity(this.currentEntityId).direction = (byte) this.levelIndex;
        }
        // Ticks are counted from 0: 16-pixel cells, speed 4 and 2 tiles give 2 * 4 - 1 = 7. speed
        // must be nonzero, and currentEntityId must name an existing entity. Entity 0 keeps its
        // own direction.
        this.maxTicks = tile * (this.cellWidth / speed) - 1;
        this.menuBlocked = true;
        setState(4);
    }

    public void changeScene2(int scene) {
        // Scenes 0 and 1 drop map, image and log state and call System.gc before anything new is
        // loaded. Scene 0 then reloads the game images; scene 1 sets exitRequested. Any other
        // value only revives the hero.
        if (scene == 0 || scene == 1) {
            this.textBuffer = " ";
            this.tileImages = null;
            this.itemNames3 = null;
            this.dialogPanel = null;
            this.fightName = null;
            clearImageCache();
            this.mapData = null;
            mapImage = null;
            this.overlayImage = null;
            logLines.removeAllElements();
            lastSlotIndex = -1;
            gameSprite = null;
            System.gc();
            if (scene == 0) {
                if (bgScreen != null) {
                    bgScreen.release();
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

    public void addGold(int gold, boolean showDialog) {
        this.gold += gold;
        if (showDialog) {
            showDialog(("得到：" + String.valueOf(gold) + "金币"), 800);
        }
    }

    public void spawnEntity(int modelId, int dir, int tileX, int tileY, int offX, int offY, String name) {
        Actor a = createEntity(modelId, dir, tileX, tileY, false, false, name, null);
        // The offsets are pixels added after tile placement, relative to the cell's corner.
        a.mapX += offX;
        a.mapY += offY;
        a.placed = true;
    }

    public Actor createEntity(int modelId, int dir, int tileX, int tileY, boolean followPlayer, boolean autoTurn, String name, String portrait) {
        this.entityCounter++;
        setState(4);
        Actor ret = new Actor(modelId, this.entityCounter);
        ret.setAction(dir);
        ret.active = true;
        ret.inParty = followPlayer;
        ret.interactive = autoTurn;
        ret.script = name;
        ret.portrait = portrait;
        ret.mapX = tileX * this.cellWidth;
        ret.mapY = tileY * this.cellHeight;

        // Keep new actors from spawning on top of the restored player position
        if (this.hasSavedPosition) {
            if (ret.contains(this.heroStatA + player.boxX, this.heroStatB
                    + player.boxY)
                    || ret.contains(this.heroStatA + player.boxX, this.heroStatB
                            + player.boxY + player.boxHeight)
                    || ret.contains(this.heroStatA + player.boxX + player.boxWidth,
                            this.heroStatB + player.boxY + player.boxHeight)
                    || ret.contains(this.heroStatA + player.boxX + player.boxWidth,
                            this.heroStatB + player.boxY)) {
                // An actor overlapping the saved player spot moves one cell down. If canMove fails
                // there, it goes one cell above its original spot instead. canMove tests one step
                // ahead in the actor's direction.
                ret.mapY += this.cellHeight;
                if (!canMove(ret)) {
                    ret.mapY -= this.cellHeight * 2;
                } else if (!canMove(ret)) {
                    ret.mapX += this.cellWidth;
                } else if (!canMove(ret)) {
                    ret.mapX -= this.cellWidth * 2;
                }
            }
        }

        if (followPlayer) {
            // The first time model 1 or 2 joins as a follower, its flag goes from 0 to 1.
            // onLoadFinish later turns 1 into 2.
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
        ret.setAction(dir);
        entities.addElement(ret);
        if (ret.inParty) {
            activeEntities.addElement(ret);
        }
        setState(3);
        return ret;
    }

    public void enterBattle(int dx, int dy, int step) {
        // busy3 stays true until setFightBackground clears it.
        busy3 = true;
        this.scrollDeltaX = dx;
        this.scrollDeltaY = dy;
        this.scrollStep = step;
        gameMode = 15;
        setState(4);
    }

    public void setTileFlag(int layer, int col, int row, int value) {
        int idx = row * this.mapWidth2 + col;
        // Uses the same layout as isWalkable, byte idx * 2 + 4 + layer, so layer is 0 or 1. The
        // value is cast to byte: 200 is stored as -56 and then reads as blocked.
        this.mapData[idx * 2 + layer + 4] = (byte) value;
    }

    public void clearTile(int col, int row) {
        int idx = this.findTileIndex(row * this.mapWidth2 + col);
        if (idx >= 0) {
            this.itemNames3[idx] = null;
        }
    }

    public void loadBattle(String arg) {
        gameMode = 19;
        this.pendingSceneArg = -1;
        setState(5);
        logLines.removeAllElements();
        this.effects.removeAllElements();
        try {
            // Any exception loading "/hp.i" is ignored, and backImage keeps its previous value.
            backImage = resources.loadImage("/hp.i");
        } catch (Exception e) {
        }

        int idx = -1;
        int i = 0;
        Actor cstar = getEntity(this.armTimer);
        if (cstar != null) {
            // Battle triggered by an actor: it leads, the rest use the first enemy type
            int size = -1 * (this.enemyCount + 1);
            this.enemyUnits = new Actor[-1 * size];
            for (idx = -1; idx >= size; idx--) {
                if (idx == -1) {
                    this.enemyUnits[i] = new Actor(cstar.modelId, idx);
                    i++;
                } else {
                    this.enemyUnits[i] = new Actor(this.choices[0], idx);
                    i++;
                }
            }
        } else {
            // Random battles have 2 or 3 enemies. A roll of 1 becomes 3, so 3 comes up about twice
            // as often as 2.
            int size = -1 * (Math.abs(random.nextInt() % 3) + 1);
            if (size == -1) {
                size = -3;
            }
            this.enemyUnits = new Actor[-1 * size];
            for (idx = -1; idx >= size; idx--) {
                int rand = Math.abs(random.nextInt() % this.choices.length);
                this.enemyUnits[i] = new Actor(this.choices[rand], idx);
                i++;
            }
        }

        int size = activeEntities.size();
        this.activeQueue = new int[size];
        playerUnits = new Actor[size];
        this.enemyRoute = new int[this.enemyUnits.length];
        actionProgress = new int[3];
        this.flags = new boolean[3];
        for (i = 0; i < 3; i++) {
            // Every slot starts two thirds charged: a threshold of 90 starts at 60. There are
            // always three slots, whatever the party size.
            actionProgress[i] = actionThreshold[i] * 2 / 3;
            this.flags[i] = true;
        }

        for (i = 0; i < size; i++) {
            // playerUnits[i] is the active member whose modelId equals i, or entry i if none
            // matches. Its image is "/a" + (modelId + 1) + ".i", so model 0 uses "/a1.i".
            int j = i;
            for (int v = 0; v < size; v++) {
                if (i == ((Actor) activeEntities.elementAt(v)).modelId) {
                    j = v;
                    break;
                }
            }
            playerUnits[i] = (Actor) activeEntities.elementAt(j);
            this.activeQueue[i] = -1;
            playerUnits[i].selected = false;
            playerUnits[i].imagePath = "/a" + (playerUnits[i].modelId + 1) + ".i";
        }

        this.actionPoints = new int[this.enemyUnits.length];
        for (i = 0; i < this.enemyUnits.length; i++) {
            this.enemyRoute[i] = -1;
            this.actionPoints[i] = 0;
            this.enemyUnits[i].selected = false;
        }

        // Element 0 holds the count and the rest list indexes in order: a party of 2 gives {2, 0,
        // 1}.
        this.enemyQueue = new int[size + 1];
        for (i = 0; i < this.enemyQueue.length; i++) {
            if (i == 0) {
                this.enemyQueue[i] = size;
            } else {
                this.enemyQueue[i] = i - 1;
            }
        }

        // Same layout for the enemies: 3 enemies give {3, 0, 1, 2}.
        this.enemyPrev = new int[this.enemyUnits.length + 1];
        for (i = 0; i < this.enemyPrev.length; i++) {
            if (i == 0) {
                this.enemyPrev[i] = this.enemyUnits.length;
            } else {
                this.enemyPrev[i] = i - 1;
            }
        }

        refreshScreensReversed();
        setBattleCursor(-1);
    }

    public void initBattleUi() {
        // Icons are 16x16 frames cut from "/fight.i". One row of five matches the five
        // fightMenuItems, placed 56 pixels above the bottom. layout() runs after the 25-pixel item
        // size is set.
        this.actionMenu = new Menu(BaseCanvas.splitFrames(resources.loadImage("/fight.i"), 16,
                16, -1), 20, BaseCanvas.screenHeight - 56, 1, 5);
        this.actionMenu.options = fightMenuItems;
        this.actionMenu.itemWidth = 25;
        this.actionMenu.itemHeight = 25;
        this.actionMenu.layout();
        this.actionMenu.iconsShown = true;
        this.actionMenu.reset();
        this.actionMenu.framed = true;
        this.actionMenu.looping = true;
    }

    public void removeEntity(int id) {
        // armTimer is cleared even when no entity has the id.
        this.armTimer = -1;
        int index = indexOfEntity(id);
        if (index < 0) {
            return;
        }
        entities.removeElementAt(index);
    }

    public void addSkill(byte heroId, byte skillId, boolean showDialog) {
        byte heroIdx = heroId;
        int next = this.choiceCounts[heroIdx];
        next++;
        // choiceCounts[hero] is the index of the last filled slot, and the new skill goes one past
        // it: a count of 3 writes slot 4. When the slots are full the skill is dropped, but the
        // dialog still shows.
        if (next < this.skillSlots[heroIdx].length) {
            this.skillSlots[heroIdx][next] = skillId;
            this.choiceCounts[heroIdx]++;
        }
        if (showDialog) {
            showDialog(("掌握：" + skillNames[skillId]), 1000);
        }
    }

    public void gainItem(int itemId, boolean showDialog) {
        // Ids outside itemCounts are ignored, with no dialog.
        if (itemId >= 0 && itemId < itemCounts.length) {
            itemCounts[itemId]++;
            if (showDialog) {
                showDialog(("得到：" + itemNames4[itemId]), 1000);
            }
        }
    }

    public void applyBonus(int heroId, int itemId, int stats, int multiply) {
        if (itemId < 0 || itemId >= itemCounts.length) {
            return;
        }
        // gemCounts[heroId] must reach the item's value in column 4. multiply scales every change,
        // so -1 undoes a +1 call on the same table. stats 0 and 3 both use column 8, 2 changes two
        // stats, and other values change nothing.
        if (this.gemCounts[heroId] < readTileA(itemId, 4)) {
            return;
        }
        switch (stats) {
        case 1:
            maxHp[heroId] += multiply * readTileA(itemId, 5);
            break;
        case 2:
            this.baseDamages[heroId] += multiply * readTileA(itemId, 7);
            defenseBonus[heroId] += multiply * readTileA(itemId, 6);
            break;
        case 0:
        case 3:
            this.attackPowers[heroId] += multiply * readTileA(itemId, 8);
            break;
        case 4:
            chargeRate[heroId] += multiply * readTileA(itemId, 9);
            break;
        }
    }

    public void setFightBackground(String backName) {
        gameMode = 9;
        busy3 = false;

        if (player != null) {
            player.state = 7;
        }
        this.fightName = backName;
        this.animTick = 0;

        int index = Math.abs(random.nextInt() % 3);
        Image image = resources.loadImage("/r" + index + ".i");
        // One of "/r0.i" to "/r2.i" is cut into six equal side-by-side frames: a 240-pixel-wide
        // image gives 40-pixel frames.
        this.armImages[0] = BaseCanvas.splitFrames(image, image.getWidth() / 6,
                image.getHeight(), -1);
        this.fightEnded = false;
        this.battleWon = false;
        this.fightRunning = true;
    }

    public void onLoadFinish() {
        if (this.hasSavedPosition) {
            // Cleared first, so later createEntity calls stop shifting actors off the restored
            // spot.
            this.hasSavedPosition = false;
            scrollX2 = this.savedOffsetX;
            scrollY2 = this.savedOffsetY;
            player.mapX = this.heroStatA;
            player.mapY = this.heroStatB;
            player.screenX = this.heroStatC;
            player.screenY = this.heroStatD;
            player.direction = this.heroStatE;
        }
        if (getVariableValue("R1") == 1) {
            setVariableValue("R1", 2);
        }
        if (getVariableValue("R2") == 1) {
            setVariableValue("R2", 2);
        }
        gameMode = 11;
        System.out.println("loadFinish");
    }

    public void initGame() {
        // logLines must exist before changeScene2, loadBattle or resetBattle empties it.
        logLines = new Vector();
        for (int i = 0; i < variableValues.length; i++) {
            variableValues[i] = 0;
        }
        loadScript(resources, "/var.s");
        gameState2 = 3;
        // Runs "/var.s" synchronously. The script must bring gameState2 to 5, or this loop never
        // ends.
        while (gameState2 != 5) {
            runNextLine();
        }
    }

    private void addLog(String s) {
        logLines.addElement(s);
    }

    private void resetBattle() {
        setState(5);
        logLines.removeAllElements();
        this.fightTurn = 0;
        System.gc();
    }

}
