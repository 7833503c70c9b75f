import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends BaseCanvas implements Runnable {

    // ==================== 游戏状态 ====================
    boolean gameOver = false;
    int[] presetValues = {62, 82, 109, 98, 128};
    static byte gameState;
    public static Background mapBackground;
    public static Background battleBackground;
    static Image mapBuffer;
    Image extraImage;
    Image scrollBuffer;
    static ResourceLoader resourceLoader;
    static int backgroundColor = 0;
    byte battlePhase;
    static int activeScene;
    boolean attackAnimating;
    boolean attackEffectActive;
    static boolean enemyTurnAnimating;
    boolean enemySkillAnimating;
    static boolean enemyAttackAnimating;
    boolean isRequestingExit;
    boolean skillFinished;
    int enemyPower;
    int skillPower;
    int skillTargetMode;

    // ==================== 游戏数据 ====================
    Image[] tileImages;
    /**
     * Holds Actor objects.
     */
    static Vector partyMembers = new Vector();
    static Actor[] heroes;
    static Actor[] enemies;

    public static int backgroundOffsetX;
    public static int backgroundOffsetY;

    int backgroundWidth;
    int backgroundHeight;
    int tileWidth;
    int tileHeight;
    int bufferRows;

    static boolean choiceOne;
    static boolean choiceTwo;
    static boolean optionOne;
    static boolean optionTwo;
    static boolean busy;
    int animationState;
    boolean inBattle;
    int battleEventId;
    static Image[] effectImages = new Image[3];
    static Image battleBackgroundImage;
    public static Random random = new Random();
    int lastColumn;
    int lastRow;
    public static String[] itemNames;
    public static String[] itemDescriptions;
    static int[] itemCounts;
    int[] experience = new int[3];
    int[] levels = new int[3];
    /**
     * Per-slot stats, indexed by Actor.slot, with three slots.
     */
    static int[] currentHp = new int[3];
    static int[] maxHp = new int[3];
    static int[] extraStats = new int[3];

    // ==================== 菜单系统 ====================
    Menu shopMenu;
    Menu playerMenu;
    Menu gameOverMenu;
    Menu turnMenu;
    Menu touxiang;

    // ==================== 战斗队列 ====================
    public int[] heroQueue;
    public int[] enemyQueue;
    /**
     * [0] is the living count, then hero indices, with -1 after.
     */
    public int[] aliveHeroes;
    public int[] aliveEnemies;
    /**
     * Index of the last queued entry, or -1 when the queue is empty.
     */
    public int heroQueueEnd;
    public int enemyQueueEnd;
    public int targetIndex;
    public int heroTargetIndex;
    /**
     * Hero timers are indexed by slot; enemy timers are indexed by enemy position.
     */
    public static int[] heroActionTimers;
    public int[] enemyActionTimers;
    public byte battleMode;

    // ==================== 敌人位置数据 ====================
    public final int[] enemyX;
    public final int[] enemyY;

    // ==================== 战斗结果 ====================
    public boolean showingResult;
    public int dialogH;
    public boolean victory;
    public String[] rewardLines;
    public String[] levelUpLines;
    public int[] battleValues;

    public static final int maxLevel = 7;

    // ==================== 震动效果 ====================
    public int shakeDuration;
    public int shakeCount;
    boolean shaking;

    // ==================== 标记位 ====================
    public boolean fullRedraw;
    public int flag;
    public int battleTimer;
    public boolean paused;
    public boolean healSkill;
    public boolean[] heroReady;
    public int selectedIndex;
    public boolean hitsAll;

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
        activeScene = -1;
        // An exit request keeps the current animation state.
        if (!isRequestingExit) {
            animationState = 0;
        }

        switch (eventId) {
        case 51: {
            busy = false;
            break;
        }

        case 52: {
            attackAnimating = false;
            heroes[heroQueue[0]].deactivate();
            if (!isRequestingExit) {
                // With an exit requested, settlement waits for case 58, which also moves to scene
                // 53.
                changeScene(53);
            }
            break;
        }

        // 我方行动结算 / settle the hero's action
        case 53: {
            attackEffectActive = false;
            skillFinished = false;

            if (isRequestingExit) {
                isRequestingExit = false;
            }

            boolean killed = false;
            // Capture the chosen target before the loop, because an all-target attack overwrites
            // targetIndex with each enemy it hits; the queue check below uses this original
            // target.
            Actor[] targets = enemies;
            int target = targetIndex;
            if (healSkill) {
                targets = heroes;
                for (int i = 0; i < heroes.length; i++) {
                    if (!heroes[i].isDead) {
                        // Mode 0 heals one hero: the first living hero found redirects the loop to
                        // targetIndex, heals that hero and breaks. Any other mode heals every
                        // living hero.
                        if (skillTargetMode == 0) {
                            i = targetIndex;
                        }
                        byte slot = heroes[i].slot;
                        currentHp[slot] += skillPower;
                        // HP is capped at maxHp. Example: 90 HP with max 100 healed by 25 becomes
                        // 100.
                        if (currentHp[slot] > maxHp[slot]) {
                            currentHp[slot] = maxHp[slot];
                        }
                        if (skillTargetMode == 0) {
                            break;
                        }
                    }
                }
            } else {
                // An all-target attack retargets to each living enemy in turn. Otherwise only
                // targetIndex is hit, once, at the first living enemy found.
                for (int i = 0; i < enemies.length; i++) {
                    if (!enemies[i].isDead) {
                        if (hitsAll) {
                            targetIndex = i;
                        }
                        enemies[targetIndex].hp -= skillPower;
                        if (enemies[targetIndex].hp <= 0) {
                            enemies[targetIndex].isDead = true;
                            // aliveEnemies[0] is the living count. Entries 1 to count hold enemy
                            // indices, and later entries are -1.
                            aliveEnemies[0]--;
                            // When the last enemy falls, control jumps straight to reward
                            // settlement (case 60) and returns, skipping the queue bookkeeping
                            // below.
                            if (aliveEnemies[0] <= 0) {
                                transferToEntity(Actor.offsetX + enemyX[targetIndex] + enemies[targetIndex].width / 2,
                                        Actor.offsetY + enemyY[targetIndex] + enemies[targetIndex].height / 2,
                                        40, 20, 1, 1, true);
                                handleState(60);
                                return;
                            }
                            int queuePos = -1;
                            // enemyQueue[0..enemyQueueEnd] lists enemies waiting to act. The dead
                            // one is removed by shifting left and filling the end with -1.
                            for (int j = 0; j <= enemyQueueEnd; j++) {
                                if (enemyQueue[j] == targetIndex) {
                                    queuePos = j;
                                    break;
                                }
                            }
                            if (queuePos >= 0) {
                                for (int j = queuePos; j < enemyQueueEnd; j++) {
                                    enemyQueue[j] = enemyQueue[j + 1];
                                }
                                enemyQueue[enemyQueueEnd] = -1;
                                enemyQueueEnd--;
                            }
                            transferToEntity(Actor.offsetX + enemyX[targetIndex] + enemies[targetIndex].width / 2,
                                    Actor.offsetY + enemyY[targetIndex] + enemies[targetIndex].height / 2,
                                    40, 20, 1, 1, true);
                            int listPos = -1;
                            // The count was already decremented, so the search runs to count + 1
                            // to still reach the dead enemy's entry. Example: the count drops from
                            // 3 to 2, so positions 1 to 3 are searched.
                            for (int j = 1; j <= aliveEnemies[0] + 1; j++) {
                                if (aliveEnemies[j] == targetIndex) {
                                    listPos = j;
                                    break;
                                }
                            }
                            if (listPos >= 0) {
                                for (int j = listPos; j < aliveEnemies[0] + 1; j++) {
                                    aliveEnemies[j] = aliveEnemies[j + 1];
                                }
                            }
                            // Clears the tail slot freed by the shift. Example: with the count now
                            // 2, slot 3 becomes -1.
                            aliveEnemies[aliveEnemies[0] + 1] = -1;
                            killed = true;
                        }
                        if (!hitsAll) {
                            break;
                        }
                    }
                }
            }
            // The acting hero at the head of the queue leaves it when the original target survived
            // or someone was killed.
            if (targets[target].hp > 0 || killed) {
                heroes[heroQueue[0]].isActive = false;
                heroActionTimers[heroes[heroQueue[0]].slot] = 0;
                for (int i = 0; i < heroQueueEnd; i++) {
                    heroQueue[i] = heroQueue[i + 1];
                }
                heroQueue[heroQueueEnd] = -1;
            }
            heroQueueEnd--;
            targetIndex = -1;
            // Every living hero may choose an action again.
            for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].isDead) {
                    heroReady[i] = true;
                }
            }
            healSkill = false;
            busy = false;
            break;
        }

        case 54: {
            System.gc();
            enemyTurnAnimating = false;
            changeScene(55);
            break;
        }

        // 敌方行动结算 / settle the enemy's action
        case 55: {
            // A negative action delay is clamped to 0.
            if (enemies[enemyQueue[0]].actionDelay < 0) {
                enemies[enemyQueue[0]].actionDelay = 0;
            }
            enemyAttackAnimating = false;
            // HP lives in currentHp indexed by slot, not by position in heroes.
            byte slot = heroes[heroTargetIndex].slot;
            currentHp[slot] -= enemyPower;
            boolean killed = false;
            if (currentHp[slot] <= 0) {
                currentHp[slot] = 0;
                heroes[heroTargetIndex].isDead = true;
                aliveHeroes[0]--;
                busy = true;
                clearEffect();
                busy = false;
                // When the last hero falls, reward settlement runs with a count of 0, which
                // reports a defeat.
                if (aliveHeroes[0] <= 0) {
                    aliveHeroes[0] = 0;
                    handleState(60);
                    return;
                }
                int queuePos = -1;
                for (int j = 0; j <= heroQueueEnd; j++) {
                    if (heroQueue[j] == heroTargetIndex) {
                        queuePos = j;
                        break;
                    }
                }
                if (queuePos >= 0) {
                    for (int j = queuePos; j < heroQueueEnd; j++) {
                        heroQueue[j] = heroQueue[j + 1];
                    }
                    heroQueue[heroQueueEnd] = -1;
                    heroQueueEnd--;
                }
                int listPos = -1;
                for (int j = 1; j <= aliveHeroes[0] + 1; j++) {
                    if (aliveHeroes[j] == heroTargetIndex) {
                        listPos = j;
                        break;
                    }
                }
                if (listPos >= 0) {
                    for (int j = listPos; j < aliveHeroes[0] + 1; j++) {
                        aliveHeroes[j] = aliveHeroes[j + 1];
                    }
                }
                aliveHeroes[aliveHeroes[0] + 1] = -1;
                killed = true;
            }
            // Hero HP was clamped to 0 above, so it is never negative here and the acting enemy
            // always leaves the queue.
            if (currentHp[slot] >= 0 || killed) {
                enemies[enemyQueue[0]].isActive = false;
                enemyActionTimers[enemyQueue[0]] = 0;
                for (int i = 0; i < enemyQueueEnd; i++) {
                    enemyQueue[i] = enemyQueue[i + 1];
                }
                enemyQueue[enemyQueueEnd] = -1;
                enemyQueueEnd--;
            }
            for (int i = 0; i < heroes.length; i++) {
                if (!heroes[i].isDead) {
                    heroReady[heroes[i].slot] = true;
                }
            }
            heroTargetIndex = -1;
            busy = false;
            break;
        }

        // 战斗结束 / battle end
        case 57: {
            gameOver = false;
            victory = true;
            onBattleEnd();
            // On a win, the battle actor's scene file runs if it has one, otherwise its event.
            if (aliveHeroes[0] > 0) {
                if (battleEventId >= 0 && getActor(battleEventId).sceneFile != null) {
                    loadScene(resourceLoader, getActor(battleEventId).sceneFile);
                } else {
                    runBattleEvent();
                }
                gameState = 11;
            } else {
                gameOver = true;
            }
            // endBattle nulls heroes, enemies and the queues, so onBattleEnd, getActor and the
            // event calls must run before it.
            endBattle();
            battleTimer = 0;
            gameState = 11;
            busy = false;
            // The defeat notice is shown after the battle state is reset.
            if (gameOver) {
                showNotice("\u6e38\u620f\u7ed3\u675f\uff01\u70b9\u51fb\u6392\u540d\u5c06\u83b7\u5f97\u7cfb\u7edf\u6218\u7ee9\u8bc4\u4f30\u5e76\u9000\u51fa;\u70b9\u51fb\u590d\u6d3b\u4eba\u7269\u5728\u539f\u5730\u6ee1\u8840\u590d\u6d3b\uff0c\u8d44\u8d391\u5143\u3002",
                        1);
                openNoticeDialog();
            }
            break;
        }

        case 58: {
            // End of a hero skill animation: effect images are dropped and the action is settled
            // through scene 53.
            isRequestingExit = false;
            skillFinished = true;
            for (int i = 0; i < effectImages.length; i++) {
                effectImages[i] = null;
            }
            System.gc();
            changeScene(53);
            break;
        }

        case 59: {
            // End of an enemy skill animation: effect images are dropped and the action is settled
            // through scene 55.
            enemySkillAnimating = false;
            for (int i = 0; i < effectImages.length; i++) {
                effectImages[i] = null;
            }
            System.gc();
            changeScene(55);
            break;
        }

        // 战斗奖励结算 / reward settlement
        case 60: {
            busy = true;
            inBattle = false;
            showingResult = true;
            if (aliveHeroes[0] > 0) {
                int totalAttack = 0;
                for (int i = 0; i < enemies.length; i++) {
                    totalAttack += enemies[i].attack;
                }
                // Experience is total enemy attack, scaled by a random 100 to 105 percent and
                // divided by enemies.length - 1, using integer arithmetic. Example: attacks 30, 30
                // and 40 with a 103 roll give 103, divided by 2 gives 51.
                int expGain = totalAttack * (100 + Math.abs(random.nextInt()) % 6) / 100 / (enemies.length - 1);
                rewardLines = new String[partyMembers.size() + 1];
                // One roll in three gives gold; the others give an item.
                if (Math.abs(random.nextInt()) % 3 == 1) {
                    int goldBase = 0;
                    for (int i = 0; i < heroes.length; i++) {
                        goldBase = heroes[i].attack / 2;
                    }
                    // Floors goldBase at 6 so the divisor goldBase / 6 is never zero. Example:
                    // goldBase 6 gives 2 + 0 = 2 gold, and goldBase 36 gives 12 plus 0 to 5.
                    if (goldBase / 6 <= 0) {
                        goldBase = 6;
                    }
                    int gold = goldBase / 3 + Math.abs(random.nextInt() % (goldBase / 6));
                    addGold(gold, false);
                    rewardLines[0] = "\u5f97\u5230\u91d1\u5e01\uff1a" + gold;
                } else {
                    // The item comes from the first itemCounts.length - 2 entries, but two times
                    // in three it is replaced by index 21 to 26.
                    int item = Math.abs(random.nextInt() % (itemCounts.length - 2));
                    if (Math.abs(random.nextInt() % 3) != 1) {
                        item = 21 + Math.abs(random.nextInt() % 6);
                    }
                    itemCounts[item]++;
                    rewardLines[0] = "\u5f97\u5230\uff1a" + itemNames[item];
                }
                if (heroes.length == 1) {
                    rewardLines[1] = "\u7ecf\u9a8c\uff1a+" + expGain;
                } else {
                    for (int i = 0; i < heroes.length; i++) {
                        rewardLines[i + 1] = heroes[i].name + " " + "\u7ecf\u9a8c\uff1a" + "+" + expGain;
                    }
                }
                Vector levelUps = new Vector();
                for (int i = 0; i < heroes.length; i++) {
                    byte slot = heroes[i].slot;
                    experience[slot] = experience[slot] + expGain;
                    int oldLevel = levels[slot];
                    // Checked once, so a settlement calls levelUp at most once per hero.
                    if (experience[slot] >= expForNextLevel(slot)) {
                        levelUp(slot);
                    }
                    String prefix = "";
                    if (oldLevel < levels[slot]) {
                        if (heroes.length > 1) {
                            prefix = heroes[i].name + " ";
                        }
                        levelUps.addElement(prefix + "\u5347\u7ea7\u81f3\uff1a" + levels[slot]);
                    }
                }
                // Result dialog height is 10, or 20 when level-up lines are shown.
                dialogH = 10;
                if (levelUps.size() > 0) {
                    levelUpLines = new String[levelUps.size()];
                    for (int i = 0; i < levelUps.size(); i++) {
                        levelUpLines[i] = (String) levelUps.elementAt(i);
                    }
                    dialogH = 20;
                }
            } else {
                victory = false;
                dialogH = 10;
            }
            busy = false;
            break;
        }

        default:
            break;
        }
        System.gc();
    }

    /**
     * Renders the battle background if present, then updates the map background, which must be
     * non-null.
     */
    public void refreshScreen() {
        if (battleBackground != null) {
            battleBackground.render();
        }
        mapBackground.update();
    }

    /**
     * Mirror of refreshScreen with the two backgrounds swapped.
     */
    public void refreshBattleScreen() {
        if (mapBackground != null) {
            mapBackground.render();
        }
        battleBackground.update();
    }

    public void clearEffect() {
        turnMenu = null;
        gameOverMenu = null;
        shopMenu = null;
        playerMenu = null;
        System.gc();
    }

    /// <summary>
    /// 释放战斗资源并重置战斗数据
    /// Release battle resources and reset battle data
    /// </summary>
    public void endBattle() {
        // Enemy images are released before the enemies array is nulled.
        for (int i = 0; i < enemies.length; i++) {
            releaseImage(enemies[i].imageName);
        }
        battlePhase = 0;
        showingResult = false;
        touxiang = null;
        playerMenu = null;
        turnMenu = null;
        battleBackgroundImage = null;
        heroQueue = null;
        enemyQueue = null;
        aliveHeroes = null;
        aliveEnemies = null;
        heroReady = null;
        levelUpLines = null;
        selectedIndex = -1;
        // -1 means no entry or no selection.
        heroQueueEnd = -1;
        enemyQueueEnd = -1;
        targetIndex = -1;
        heroTargetIndex = -1;
        battleMode = 0;
        enemies = null;
        heroes = null;
        System.gc();
        refreshScreen();
    }

    /// <summary>
    /// 复活队伍成员，生命值至少为 1
    /// Revive party members with at least 1 HP
    /// </summary>
    public void reviveParty() {
        int count = 0;
        for (int i = 0; i < partyMembers.size(); i++) {
            ((Actor) partyMembers.elementAt(i)).isDead = false;
            byte slot = ((Actor) partyMembers.elementAt(i)).slot;
            if (currentHp[slot] <= 0) {
                currentHp[slot] = 1;
            }
        }
    }

    public void runBattleEvent() {
        runEvent(battleEventId);
    }

    public void applyModeSettings() {
        // The first matching choice and option pair picks setting 5 to 8. With none set, nothing
        // is applied.
        if (choiceOne && optionOne) {
            applySetting(5);
        } else if (choiceOne && optionTwo) {
            applySetting(6);
        } else if (choiceTwo && optionOne) {
            applySetting(7);
        } else if (choiceTwo && optionTwo) {
            applySetting(8);
        }
    }

    /// <summary>
    /// 地图卷动时平移缓冲图像，只重绘新露出的瓦片
    /// Shift the map buffer on scrolling and redraw only the newly exposed tiles
    /// </summary>
    public void drawMap() {
        // A full redraw takes precedence over incremental scrolling.
        if (fullRedraw) {
            redrawMap();
            fullRedraw = false;
            return;
        }
        int mapOffsetX = getTileColumn();
        int mapOffsetY = getTileRow();
        int viewColumns = getViewColumnCount();
        int visibleRows = getViewRowCount();

        // Nothing is drawn when the tile offset is unchanged.
        if (lastColumn != mapOffsetX || lastRow != mapOffsetY) {
            int endY = mapOffsetY + visibleRows - 1;
            int endX = mapOffsetX + viewColumns - 1;

            Graphics mapGraphics = mapBuffer.getGraphics();
            Graphics imgGraphics = scrollBuffer.getGraphics();
            imgGraphics.setColor(backgroundColor);

            // A diagonal move shifts the buffer by exactly one tile on each axis, then redraws the
            // exposed column and row.
            if (lastColumn != mapOffsetX && lastRow != mapOffsetY) {
                if (lastColumn > mapOffsetX && lastRow > mapOffsetY) {
                    // A down-right shift goes through scrollBuffer one strip at a time, bottom
                    // strip first. Each strip of mapBuffer is then read before the strip above it
                    // lands on it.
                    for (int strip = bufferRows - 1; strip >= 0; strip--) {
                        imgGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                        imgGraphics.drawImage(mapBuffer, 0, -strip * tileHeight, 20);
                        mapGraphics.drawImage(scrollBuffer, tileWidth, (strip + 1) * tileHeight, 20);
                    }
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, mapOffsetX, row, mapOffsetX, mapOffsetY);
                    }
                    // Starts one column in because the corner tile was drawn by the column loop.
                    for (int column = mapOffsetX + 1; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, mapOffsetY, mapOffsetX, mapOffsetY);
                    }
                } else if (lastColumn < mapOffsetX && lastRow > mapOffsetY) {
                    for (int strip = bufferRows - 1; strip >= 0; strip--) {
                        imgGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                        imgGraphics.drawImage(mapBuffer, -tileWidth, -strip * tileHeight, 20);
                        mapGraphics.drawImage(scrollBuffer, 0, (strip + 1) * tileHeight, 20);
                    }
                    for (int row = mapOffsetY + 1; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, endX, row, mapOffsetX, mapOffsetY);
                    }
                    for (int column = mapOffsetX; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, mapOffsetY, mapOffsetX, mapOffsetY);
                    }
                } else if (lastColumn > mapOffsetX && lastRow < mapOffsetY) {
                    // Up and left shifts draw mapBuffer onto itself at a negative offset, with no
                    // strip copying.
                    mapGraphics.drawImage(mapBuffer, tileWidth, -tileHeight, 20);
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, mapOffsetX, row, mapOffsetX, mapOffsetY);
                    }
                    for (int column = mapOffsetX + 1; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, endY, mapOffsetX, mapOffsetY);
                    }
                } else if (lastColumn < mapOffsetX && lastRow < mapOffsetY) {
                    mapGraphics.drawImage(mapBuffer, -tileWidth, -tileHeight, 20);
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, endX, row, mapOffsetX, mapOffsetY);
                    }
                    for (int column = mapOffsetX; column < mapOffsetX + viewColumns - 1; column++) {
                        drawTile(mapGraphics, column, endY, mapOffsetX, mapOffsetY);
                    }
                }

                lastColumn = mapOffsetX;
                lastRow = mapOffsetY;

            } else {
                int endY3 = mapOffsetY + visibleRows - 1;
                int endX3 = mapOffsetX + viewColumns - 1;

                if (lastColumn < mapOffsetX) {
                    mapGraphics.drawImage(mapBuffer, -tileWidth, 0, 20);
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, endX3, row, mapOffsetX, mapOffsetY);
                    }
                    lastColumn = mapOffsetX;

                } else if (lastColumn > mapOffsetX) {
                    // Strips land at strip * tileHeight here, not one row lower, so the loop
                    // starts at bufferRows.
                    for (int strip = bufferRows; strip >= 0; strip--) {
                        imgGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                        imgGraphics.drawImage(mapBuffer, 0, -strip * tileHeight, 20);
                        mapGraphics.drawImage(scrollBuffer, tileWidth, strip * tileHeight, 20);
                    }
                    for (int row = mapOffsetY; row < mapOffsetY + visibleRows; row++) {
                        drawTile(mapGraphics, mapOffsetX, row, mapOffsetX, mapOffsetY);
                    }
                    lastColumn = mapOffsetX;

                } else if (lastRow < mapOffsetY) {
                    mapGraphics.drawImage(mapBuffer, 0, -tileHeight, 20);
                    for (int column = mapOffsetX; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, endY3, mapOffsetX, mapOffsetY);
                    }
                    lastRow = mapOffsetY;

                } else if (lastRow > mapOffsetY) {
                    for (int strip = bufferRows; strip >= 0; strip--) {
                        imgGraphics.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
                        imgGraphics.drawImage(mapBuffer, 0, -strip * tileHeight, 20);
                        mapGraphics.drawImage(scrollBuffer, 0, (strip + 1) * tileHeight, 20);
                    }
                    for (int column = mapOffsetX; column < mapOffsetX + viewColumns; column++) {
                        drawTile(mapGraphics, column, mapOffsetY, mapOffsetX, mapOffsetY);
                    }
                    lastRow = mapOffsetY;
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
        // Cells outside the map are skipped and keep whatever the buffer already holds.
        if (mapX >= backgroundWidth || mapY >= backgroundHeight || mapX < 0 || mapY < 0) {
            return;
        }

        g.setColor(backgroundColor);
        // Positions shift by 4, assuming 16-pixel tiles. Example: mapX 12 with startX 10 is drawn
        // at x = 32.
        g.fillRect((mapX - startX) << 4, (mapY - startY) << 4, tileWidth, tileHeight);

        // Cell value n draws tileImages[n - 1], and 0 means empty. The foreground layer draws only
        // positive values.
        byte background = getCell(mapX, mapY, 0);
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
    private void drawRumbledImage(Graphics g) {
        // Keeps only the sub-tile part of the offset, since mapBuffer already holds whole tiles.
        // Example: an offset of -37 gives -37 + 32 = -5, and an offset of 5 gives 5 - 16 = -11
        // (arithmetic shift).
        int startX = backgroundOffsetX + (-backgroundOffsetX >> 4 << 4);
        int startY = backgroundOffsetY + (-backgroundOffsetY >> 4 << 4);
        int shakeX;
        int shakeY;

        if (shaking && shakeCount < shakeDuration) {
            // nextInt() % 2 is -1, 0 or 1, so the jitter is at most one pixel per axis, for
            // shakeDuration frames.
            shakeX = random.nextInt() % 2;
            shakeY = random.nextInt() % 2;
            shakeCount++;
        } else {
            shakeY = 0;
            shakeX = 0;
        }

        g.drawImage(mapBuffer, startX + shakeX, startY + shakeY, 20);
    }
}
