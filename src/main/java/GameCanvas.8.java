import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen. paint chooses what to draw from the static gameMode, and the many static
 * fields are shared by every instance.
 */
public class GameCanvas extends BaseCanvas
        implements Runnable {

    public static SmsStage gameState;
    String[] labels;
    Menu menu;
    Menu equipMenu;
    public int subIndex;
    boolean messageShown;
    int[] presetValues = {124, 105, 86, 126, 110};
    static byte gameMode;
    public static int frameDelay;
    static Image numberImage;
    static Image adIcon;
    Image cursorImage;
    Image altBuffer;
    Image headerImage;
    Image maIcon;
    Image alIcon;
    Image backdropImage;
    Image buttonImage;
    Image endImage;
    Image[] frames = new Image[4];
    Image[][] armImages = new Image[3][1];
    int frame2;
    static ResourceLoader resourceLoader;
    /**
     * Colours are 0xRRGGBB ints: 16711680 is 0xFF0000, 16777215 is 0xFFFFFF and 16776960 is
     * 0xFFFF00.
     */
    static int redColor = 16711680;
    static int whiteColor = 16777215;
    static int backgroundColor = 0;
    static int yellowColor = 16776960;
    static int panelColor = 5638919;
    static final byte STATE_OVERLAY = 22;
    byte menuState;
    static boolean loaded;
    static Actor player;
    static Vector entities = new Vector();
    static Vector activeEntities = new Vector();
    public static int scrollX2;
    public static int scrollY2;
    int[] tileIds;
    int cellWidth;
    int cellHeight;
    int animTick;
    public static Random random = new Random();
    public static String[] textTable;
    boolean isRunning;
    boolean isBusy;
    int coinCount;
    Image[] bombFrames;
    static byte effectCount = 5;
    /**
     * These are parallel arrays indexed by effect slot. Their lengths are fixed from effectCount
     * when the class loads, so a later change to effectCount does not resize them. effectFrame is
     * a byte, so bombFrames must hold fewer than 128 images.
     */
    static boolean[] effectActive = new boolean[effectCount];
    static int[] effectX = new int[effectCount];
    static int[] effectY = new int[effectCount];
    static byte[] effectFrame = new byte[effectCount];
    int gold;
    public int currentSlot = 0;
    /**
     * These per-kind stats are indexed by Actor.kind in mode 20.
     */
    int[] exp = new int[3];
    int[] gemCounts = new int[3];
    static int[] currentCounts = new int[3];
    static int[] maxHp = new int[3];
    static int[] currentCharge = new int[3];
    static int[] defenseBonus = new int[3];
    static int[] chargeRate = new int[3];
    int[] baseDamages = new int[3];
    int[] attackPowers = new int[3];
    Menu statBox;
    Menu infoMenu;
    Menu overlayMenu;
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
    static String[] messageLines;
    String messageTitle;
    int animFrame;
    int limitTicks;
    int dialogIndex;
    int messageIndex;
    boolean conditionMet;
    static String[] dialogLines;
    String statusText;
    private static int lastSlotIndex;
    private static Vector logLines;
    public int[] stateValues;
    public final int[] fixedTable;
    public Vector effects;
    public boolean gameOver;
    public byte[] saveBytes;
    public boolean loadDone;
    public int[] extraStats;
    public int itemCount;
    public int targetX;
    public int targetY;
    public int[] arcX;
    public int[] arcY;
    public int[] arcWidth;
    public int[] arcHeight;
    public int[] arcColors;
    public int arcIndex;
    public boolean fightEnded;
    public boolean goalsDone;
    int originX;
    int originY;
    public String subtitle;
    public static final int MAX_LEVEL = 7;
    public int[] slotXs;
    public int[] slotYs;
    public int[] slotTargets;
    public int[] pathX;
    public int[] pathY;
    public int[] queueOrder;
    public int[] spriteX;
    public int[] spriteY;
    public int[] queueCounts;
    public boolean[] slotActive;
    public int pageIndex;
    public int queueSize;
    public int activeCount;
    public Image[] cachedSprites;
    public boolean slotsInitialized;
    public int frame;
    public String[] labelNames;
    public int[] labelOffsets;
    public Image bufferImage;
    public int entityHeight;
    public int textCol;
    public int selectOffset;
    public boolean battleWon;
    public int scrollX;
    public int scrollY;
    public int portraitX;
    public int portraitY;
    public Image backgroundImage;
    public int moveCount;
    public int fightTurn;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int bonusValue;
    public int bonusTarget;
    public int effectType;
    public int effectDelay;
    public Image[] effectFrames;
    public int textPause;
    public Image cachedImage;
    public Image[] bannerImages;
    public Image[] cachedIcons;
    public int cachedCount;
    public int cachedIndex;
    public boolean busy2;
    public String[] cachedTitles;
    public String[] cachedDescriptions;
    public boolean inputLocked;
    public boolean canSwap;
    public boolean hasMarker;
    public boolean[] flags;

    /**
     * paint runs four switches on gameMode in order. A mode listed in several draws in each, and
     * later layers cover earlier ones: mode 22 gets the map layer first, then overlayMenu.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (gameMode) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 22:
            case 23:
            case 37:
            case 75:
                // A burst is added every 8th paint while effectType is 1 or 2. Each burst is one
                // AnimatedSprite with effectDelay particles, added to effects and drawn on top of
                // the map layer.
                if (effectType > 0 && (frame2 % 8) == 0) {
                    int _x = 0;
                    int _y = 0;
                    if (effectType == 1) {
                        AnimatedSprite c_f = new AnimatedSprite(this.effectFrames, effectDelay, 0);
                        for (int a = 0; a < effectDelay; a++) {
                            int _xx = Math.abs(random.nextInt() % screenWidth);
                            // nextInt() % n lies between -(n - 1) and n - 1, so Math.abs gives 0
                            // to n - 1. statt 0 starts a particle up to 63 px left of the screen
                            // and statt 3 up to 63 px right of it. Values 1 and 2 leave it on
                            // screen.
                            int statt = Math.abs(random.nextInt() % 4);
                            if (statt == 0) {
                                _xx = -1 * Math.abs(random.nextInt() % 64);
                            } else if (statt == 3) {
                                _xx = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            // For type 1 the y argument is -59 to -1 and the next argument -3 to
                            // -1. Type 2 below uses -29 to 0 and -2 to 2.
                            c_f.setParticle(a, _xx, random.nextInt() % 30 - 30,
                                    -(Math.abs(random.nextInt() % 3) + 1),
                                    8,
                                    screenHeight / 3);
                        }
                        effects.addElement(c_f);
                    } else if (effectType == 2) {
                        AnimatedSprite c_f = new AnimatedSprite(this.effectFrames, effectDelay, 0);
                        for (int a = 0; a < effectDelay; a++) {
                            int _xx = Math.abs(random.nextInt() % screenWidth);
                            int statt = Math.abs(random.nextInt() % 4);
                            if (statt == 0) {
                                _xx = -1 * Math.abs(random.nextInt() % 64);
                            } else if (statt == 3) {
                                _xx = Math.abs(random.nextInt() % 64) + screenWidth;
                            }
                            c_f.setParticle(a, _xx, -1 * Math.abs(random.nextInt() % 30),
                                    (random.nextInt() % 3),
                                    4 - (a % 2),
                                    screenHeight / 2);
                        }
                        effects.addElement(c_f);
                    }
                }
                // && binds tighter than ||. Modes 22 and 23 draw the map only while menuState is
                // 16; every other mode in this group always draws it.
                if (gameMode != 23 && gameMode != 22 || menuState == 16) {
                    // Any exception while drawing the map layer ends that layer for this paint
                    // with no error raised. The menus and text after the catch still draw.
                    try {
                        // The cell sizes are divisors below, so zero-sized cells skip the whole
                        // map layer.
                        if (cellWidth != 0 && cellHeight != 0 && gameMode != 9) {
                            drawMap();
                            drawShakenImage(g);
                            int xxx = 0;
                            // bonusValue climbs by 2 on every other paint until it reaches
                            // bonusTarget, so it overshoots by 1 when the gap is odd. The copy
                            // used for the marker at xxx / 2 - width - 20 is clamped to 120.
                            if (bonusTarget != 0) {
                                if ((frame2 % 2) == 0 && bonusValue < bonusTarget) {
                                    bonusValue += 2;
                                }
                                xxx = bonusValue;
                                if (xxx > 120) {
                                    xxx = 120;
                                }
                            }
                            // coinCount runs 1 to 31 and then 0, a 32-paint cycle. When it reaches
                            // 10, a particle burst spawns once per cycle, within 29 px of screen
                            // centre and 20 px higher.
                            if (this.isBusy) {
                                if (coinCount++ > 30) {
                                    coinCount = 0;
                                }
                                if (coinCount == 10) {
                                    this.spawnParticles(random.nextInt() % 30 + screenWidth / 2, random.nextInt() % 30 + screenHeight / 2 - 20, 50, 40, 0, 0, false);
                                }
                            }
                            if (this.fightEnded) {
                                // Arcs are upper half ellipses (0 to 180 degrees), drawn from the
                                // last index to the first.
                                for (int a = arcX.length - 1; a >= 0; a--) {
                                    g.setColor(arcColors[a]);
                                    g.fillArc(arcX[a] + scrollX2, arcY[a] + scrollY2, arcWidth[a], arcHeight[a], 0, 180);
                                }
                                if (this.goalsDone) {
                                    g.setColor(0);
                                    g.fillArc(targetX + scrollX2, targetY + scrollY2, originX, originY, 0, 180);
                                }
                            }
                            if (slotsInitialized) for (int a = 0; a < pathX.length; a++) {
                                // The player's cell is taken from the horizontal centre and the
                                // bottom edge. Only the first matching path cell is ringed, 5 px
                                // larger than the cell on each side, in a colour that changes
                                // every paint.
                                if (((player.x + player.width / 2) / cellWidth) == pathX[a] && ((player.y + player.height) / cellHeight) == pathY[a]) {
                                    int r_color = 0;
                                    int _c = this.frame2 % 4;
                                    switch (_c) {
                                        case 0:
                                            r_color = 0xF1F40C;
                                            break;
                                        case 1:
                                            r_color = 0xE5CC21;
                                            break;
                                        case 2:
                                            r_color = 0xE59921;
                                            break;
                                        case 3:
                                            r_color = 0x360704;
                                            break;
                                    }
                                    g.setColor(r_color);
                                    g.fillArc((pathX[a] * cellWidth) - 5 + scrollX2, (pathY[a] * cellHeight) - 5 + scrollY2, cellWidth + 10, cellHeight + 10, 0, 360);
                                    break;
                                }
                            }

                            if (cachedImage != null) {
                                // Lines join cell centres. The loop stops one point short, so the
                                // last point's image is drawn after it. pathX and pathY must be
                                // equal in length with at least one entry.
                                for (int a = 0; a < pathX.length - 1; a++) {
                                    g.setColor(whiteColor);
                                    g.drawLine((pathX[a] * cellWidth) + scrollX2 + cellWidth / 2, (pathY[a] * cellHeight) + scrollY2 + cellHeight / 2, (pathX[a + 1] * cellWidth) + scrollX2 + cellWidth / 2, (pathY[a + 1] * cellHeight) + scrollY2 + cellHeight / 2);
                                    drawImageAt(g, this.cachedImage, (pathX[a] * cellWidth) + scrollX2, (pathY[a] * cellHeight) + scrollY2);
                                }
                                drawImageAt(g, this.cachedImage, (pathX[pathX.length - 1] * cellWidth) + scrollX2, (pathY[pathX.length - 1] * cellHeight) + scrollY2);
                            }

                            if (this.cachedIcons != null) {
                                // Icons appear one more every 8 paints, up to spriteX.length, and
                                // alternate between cachedIcons[0] and [1] each paint.
                                if (frame2 % 8 == 0) cachedCount++;
                                if (cachedCount > spriteX.length) cachedCount = spriteX.length;
                                for (int a = 0; a < cachedCount; a++) {
                                    drawImageAt(g, this.cachedIcons[frame2 % 2], (spriteX[a] * cellWidth) + scrollX2, (spriteY[a] * cellHeight) + scrollY2);
                                }
                            }

                            if (slotsInitialized) {
                                for (int a = 0; a < queueOrder.length; a++) {
                                    // Inactive slots draw at their target position; active ones
                                    // draw at the position queueCounts gives them.
                                    if (this.slotActive[a] == false) drawImageAt(g, cachedSprites[a], (slotXs[slotTargets[a]] * cellWidth) + scrollX2, (slotYs[slotTargets[a]] * cellHeight) + scrollY2);
                                }
                                // On the last page with only part of the queue active, the last
                                // activeCount queue entries are drawn instead of the first.
                                // queueSize 5 with activeCount 2 draws entries 3 and 4.
                                if (this.pageIndex == slotXs.length - 1 && this.activeCount < queueSize) {
                                    for (int a = queueSize - activeCount; a < queueSize; a++) {
                                        if (slotActive[queueOrder[a]]) drawImageAt(g, cachedSprites[queueOrder[a]], (slotXs[queueCounts[queueOrder[a]]] * cellWidth) + scrollX2, (slotYs[queueCounts[queueOrder[a]]] * cellHeight) + scrollY2);
                                    }
                                } else {
                                    for (int a = 0; a < this.activeCount; a++) {
                                        if (this.slotActive[queueOrder[a]]) drawImageAt(g, cachedSprites[queueOrder[a]], (slotXs[queueCounts[queueOrder[a]]] * cellWidth) + scrollX2, (slotYs[queueCounts[queueOrder[a]]] * cellHeight) + scrollY2);
                                    }
                                }
                            }
                            // Cell (16, 17) acts as a switch. Stepping onto it (feet measured 10
                            // px below the bottom edge) adds one to cachedIndex, and so does
                            // stepping off. From 0 the sequence is 1 on, 2 off, 3 on, 4 off, 5 on.
                            // inputLocked makes each step fire its action at most once.
                            if (this.bannerImages != null) {
                                if (!this.busy2 && (player.x + player.width / 2) / cellWidth == 16 && (player.y + player.height + 10) / cellHeight == 17) {
                                    this.busy2 = true;
                                    this.cachedIndex++;
                                    this.inputLocked = true;
                                }
                                if (this.busy2 && ((player.x + player.width / 2) / cellWidth != 16 || (player.y + player.height + 10) / cellHeight != 17)) {
                                    this.busy2 = false;
                                    this.cachedIndex++;
                                    this.inputLocked = true;
                                }
                                // Steps 1 and 3 (mod 6) open a dialog in mode 14 and save the
                                // current mode in menuState. Step 3 shows cachedTitles in a box 30
                                // px narrower. The box is centred assuming 17 px per line, so 3
                                // lines on a 208 px screen start at y 78.
                                if ((this.cachedIndex % 6 == 1 || this.cachedIndex % 6 == 3) && this.inputLocked) {
                                    this.inputLocked = false;
                                    this.menuState = gameMode;
                                    this.limitTicks = 4500;
                                    String[] nn = this.cachedDescriptions;
                                    int _xxx = screenWidth - 50;
                                    if (this.cachedIndex % 6 == 3) {
                                        _xxx -= 30;
                                        nn = this.cachedTitles;
                                    }

                                    this.dialogScreen = new Menu(null, nn, 2, (screenHeight - (nn.length * 17)) / 2, nn.length, 1, _xxx);
                                    if (this.cachedIndex % 6 == 3) {
                                        this.dialogScreen.images = this.cachedSprites;
                                        this.dialogScreen.layout();
                                    }
                                    this.dialogScreen.selected = -1;
                                    this.dialogScreen.looping = false;
                                    gameMode = 14;
                                }

                                // Step 5 is 5 mod 6, so it never overlaps the dialog steps. It
                                // swaps in the path images, clears logLines and lastSlotIndex,
                                // then calls setState(3).
                                if (this.cachedIndex == 5 && this.inputLocked) {
                                    this.inputLocked = false;
                                    this.cachedImage = resourceLoader.loadImage("/ball.i");
                                    this.cachedIcons = BaseCanvas.splitImage(resourceLoader.loadImage("/fire.i"), 10, 17, -1);
                                    logLines.removeAllElements();
                                    logLines.addElement("m");
                                    lastSlotIndex = 0;
                                    setState(3);
                                }
                                // The banner image follows cachedIndex parity. Index 0 shows while
                                // on the cell after an odd step, index 1 otherwise.
                                drawImageAt(g, this.bannerImages[(this.cachedIndex + 1) % 2], (16 * cellWidth) + scrollX2, (17 * cellHeight) + scrollY2);
                            }
                            // sort entity indices by bottom edge so lower entities are drawn last
                            int[] dd = new int[entities.size()];
                            int[] ds = new int[entities.size()];
                            for (int i = 0; i < dd.length; i++) {
                                dd[i] = ((Actor) entities.elementAt(i)).y + ((Actor) entities.elementAt(i)).height;
                                ds[i] = i;
                            }

                            for (int t = 0; t < entities.size() - 1; t++) {
                                int p = dd[t];
                                int ps = ds[t];
                                int o = t;
                                for (int j = t + 1; j < entities.size(); j++) {
                                    if (dd[j] < p) {
                                        p = dd[j];
                                        ps = ds[j];
                                        o = j;
                                    }
                                }
                                // dd and ds are swapped together, so ds[t] stays the entities
                                // index of key dd[t].
                                dd[o] = dd[t];
                                dd[t] = p;
                                ds[o] = ds[t];
                                ds[t] = ps;
                            }
                            for (int a = 0; a < ds.length; a++) {
                                Actor k = (Actor) entities.elementAt(ds[a]);
                                if (k.visible && isOnScreen(k)) {
                                    k.draw(g, scrollX2, scrollY2);
                                    // Only entities actually drawn advance their frame, and kind 0
                                    // only while moveCount is 2.
                                    if ((k.kind == 0 && this.moveCount == 2) || k.kind == 1 || k.kind == 2) {
                                        k.frame++;
                                    }
                                }
                            }
                            if (hasMarker) drawImageAt(g, altBuffer, xxx / 2 - altBuffer.getWidth() - 20, 20);

                            // On every other paint the current arc and the one before it are
                            // outlined. For arcIndex 0 the second outline is the target arc.
                            if (fightEnded && this.arcIndex >= 0 && this.arcIndex < 7 && frame2 % 2 == 0 && !goalsDone) {
                                g.setColor(whiteColor);
                                g.drawArc(arcX[this.arcIndex] + scrollX2, arcY[this.arcIndex] + scrollY2, arcWidth[this.arcIndex], arcHeight[this.arcIndex], 0, 180);
                                if (this.arcIndex == 0) g.drawArc(targetX + scrollX2, targetY + scrollY2, originX, originY, 0, 180);
                                else g.drawArc(arcX[this.arcIndex - 1] + scrollX2, arcY[this.arcIndex - 1] + scrollY2, arcWidth[this.arcIndex - 1], arcHeight[this.arcIndex - 1], 0, 180);
                            }

                            for (int t = 0; t < effectCount; t++) {
                                if (effectActive[t]) {
                                    drawImageAt(g, this.bombFrames[effectFrame[t]], effectX[t] + scrollX2, effectY[t] + scrollY2);
                                    effectFrame[t]++;
                                    // effectFrame is raised after drawing, so this check runs
                                    // once, right after frame 0 is shown. The player is pushed
                                    // only when fully inside a box reaching one frame width plus 5
                                    // px left and up, and two widths plus 10 px right and down.
                                    // With a 16 px frame at x 100 that is 79 to 142, exclusive.
                                    if (effectFrame[t] == 1) {
                                        int a1 = effectX[t] - this.bombFrames[0].getWidth() - 5;
                                        int a2 = effectY[t] - this.bombFrames[0].getHeight() - 5;
                                        int a3 = effectX[t] + this.bombFrames[0].getWidth() * 2 + 10;
                                        int a4 = effectY[t] + this.bombFrames[0].getHeight() * 2 + 10;
                                        if (player.x > a1 && player.y > a2 && player.x + player.width < a3 && player.y + player.height < a4) {
                                            byte _dir = player.direction;
                                            player.setDirection(_dir);
                                            // Three advanceTurn calls in the facing direction push
                                            // the player. The direction saved in _dir is restored
                                            // afterwards.
                                            advanceTurn(player.direction);
                                            advanceTurn(player.direction);
                                            advanceTurn(player.direction);
                                            player.restoreDirection(_dir);
                                        }
                                    } else if (effectFrame[t] >= this.bombFrames.length) {
                                        effectActive[t] = false;

                                        int a1 = effectX[t] + this.bombFrames[0].getWidth() / 2;
                                        int a2 = effectY[t] + this.bombFrames[0].getHeight() / 2;
                                        if (a1 >= clipX && a1 <= clipX + clipWidth && a2 >= clipY && a2 <= clipY + clipHeight) {
                                            this.loadResourcePack(this.subtitle);
                                        }
                                    }
                                }
                            }

                            if (isRunning) {
                                // A 64 x 64 window centred on the player stays visible and the
                                // four rectangles blacken the rest. A player centred at (88, 100)
                                // leaves x 56 to 120 and y 68 to 132 open. Rectangles larger than
                                // the screen are cut off by the clip.
                                int x = player.screenX + player.width / 2 - 32;
                                int y = player.screenY + player.height / 2 - 32;
                                int h = 64;
                                g.setColor(0);
                                g.fillRect(0, 0, screenWidth, y);
                                g.fillRect(0, y + h, screenWidth, screenHeight);
                                g.fillRect(0, y, x, h);
                                g.fillRect(x + h, y, screenWidth, screenHeight);

                                drawImageAt(g, cursorImage, x, y);
                                // Each corner of the window gets one copy of the image, flipped to
                                // face inward.
                                drawImageAnchored(g, cursorImage, x + (h - cursorImage.getWidth()), y, FLIP_X);
                                drawImageAnchored(g, cursorImage, x + (h - cursorImage.getWidth()), y + (h - cursorImage.getHeight()), FLIP_XY);
                                drawImageAnchored(g, cursorImage, x, y + (h - cursorImage.getHeight()), FLIP_Y);
                            }
                        }
                        for (int i = 0; i < effects.size(); i++) {
                            ((AnimatedSprite) effects.elementAt(i)).draw(g);
                        }
                    } catch (Exception ex) {
                    }

                    if (loadMenu != null && gameMode == 16) {
                        g.setColor(redColor);
                        g.drawLine(0, this.loadMenu.menuY - 5, screenWidth, this.loadMenu.menuY - 5);
                        g.setColor(panelColor);
                        g.fillRect(0, this.loadMenu.menuY - 4, screenWidth, 39);
                        g.setColor(redColor);
                        g.drawLine(0, this.loadMenu.menuY + 35, screenWidth, this.loadMenu.menuY + 35);
                        this.loadMenu.draw(g);
                        drawImageAt(g, headerImage, this.loadMenu.menuX - 5, this.loadMenu.menuY + 11);
                        drawImageAnchored(g, headerImage, this.loadMenu.menuX + this.loadMenu.getWidth() - 1, this.loadMenu.menuY + 11, FLIP_X);
                    }

                    if (this.bagDetailMenu != null) {
                        if (frame <= 1) {
                            this.drawPanel(g, (screenWidth - 20) / 2, (screenHeight - 20) / 2, 20, 20, true);
                            frame++;
                            // This break leaves only the first switch. The rest of this case is
                            // skipped for the first two paints while a 20 x 20 panel shows, but
                            // the later switches still run.
                            break;
                        }
                        this.drawInfoMenu(g);
                    }
                    if (battleWon) {
                        int rad = 30;
                        // The minimap circle sits 10 px from the top right corner; on a 176 px
                        // wide screen its centre is (151, 25).
                        portraitX = (screenWidth - 10) - rad / 2;
                        portraitY = 10 + rad / 2;
                        int x = (screenWidth - 10) - rad;
                        int y = 10;
                        g.setColor(0xff00);
                        g.fillArc(x - 2, y - 2, rad + 4, rad + 4, 0, 360);
                        x += this.scrollX;
                        y += this.scrollY;
                        // This reduces to portraitX + scrollX - player.x / cellWidth, so the
                        // marker moves one pixel per map column.
                        int x2 = x + (portraitX - (x - this.scrollX) - player.x / cellWidth);
                        int y2 = y + (portraitY - (y - this.scrollY) - player.y / cellHeight);
                        g.setClip(x - this.scrollX + 2, y - this.scrollY + 2, rad - 4, rad - 4);
                        g.setColor(redColor);
                        g.drawLine(x2, y2, portraitX, portraitY);
                        g.drawArc(x2, y2, 1, 1, 0, 360);
                        g.drawArc(x2 - 1, y2 - 1, 2, 2, 0, 360);
                        // The clip is restored before the centred backgroundImage is drawn. 0x14
                        // is TOP | LEFT.
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.drawImage(this.backgroundImage, (portraitX - this.backgroundImage.getWidth() / 2), (portraitY - this.backgroundImage.getHeight() / 2), 0x14);
                    }
                    if (statusText != null) {
                        drawOutlinedText(g, statusText, 2, 2, 0, 0xFFFF00);
                    }
                    // This hint line draws whenever the map layer branch runs.
                    drawOutlinedText(g, "#键购买物品装备", 2, screenHeight - font.getHeight() - 3, 0, 0xFFFF00);
                }
                break;
            case 39:
                drawMap();
                drawShakenImage(g);
                if (this.equipMenu != null) {
                    equipMenu.draw(g);
                }
                break;
            case 88:
                drawMap();
                drawShakenImage(g);
                if (menu != null) {
                    menu.draw(g);
                }
                break;
            case 89: {
                int x = 25;
                int y = 28;
                int w = 128;
                int h = 138;
                this.drawPanel(g, x, y, w, h, false);
                g.setFont(smallFont);
                for (int i = 0; i < labels.length; i++) {
                    drawOutlinedText(g, labels[i], (screenWidth - smallFont.stringWidth(labels[i])) / 2, 40 + i * 15, 0xFFFF00, 0);
                }
                break;
            }
            default:
                break;
        }
        switch (gameMode) {
            case 22:
                overlayMenu.draw(g);
                break;
            default:
                break;
        }
        switch (gameMode) {
            case -1:
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(whiteColor);
                g.drawString("正在加载...", 5, 5, 20);
                break;

            case 9: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(whiteColor);
                g.drawString("正在加载...", 5, 5, 20);
                if (fightTurn <= 0) {
                    return;
                }
                int h = 0;
                // These scale lastSlotIndex / fightTurn to the 116 px bar and the 120 px track of
                // the arm image. 3 of 6 gives a 58 px bar with the image at 60. fightTurn <= 0
                // returns from paint above, which also avoids dividing by zero.
                int b = lastSlotIndex * 116 / fightTurn;
                if (b > 115) b = 116;
                this.drawPanel(g, panelX + 4, panelY + screenHeight / 2, 120, 16, false);
                g.setColor(backgroundColor);
                g.fillRect(panelX + 6, panelY + screenHeight / 2 + 2, 116, 12);
                g.setColor(redColor);
                g.fillRect(panelX + 6, panelY + screenHeight / 2 + 2, b, 12);
                int ahh = this.animTick % 3;
                int pos = lastSlotIndex * 120 / fightTurn;
                if (pos > 120) pos = 120;
                if (logLines != null)
                    drawImageAnchored(g, armImages[0][ahh], panelX + pos, panelY + screenHeight / 2 - 30, FLIP_X);
                break;
            }

            case 12: {
                int _x = idByName(this.messageTitle);
                int offsetx = 0;
                Actor k = null;
                // idByName gives a negative id when the title names no entity. Then no portrait is
                // drawn and the text offset stays 0.
                if (_x >= 0) {
                    k = getEntity(_x);
                    offsetx = k.width;
                }
                int h = screenHeight;
                // screenHeight is lowered by 24 to raise the whole box, and every y below is
                // measured from the reduced value. It must be restored before leaving this case.
                screenHeight -= 24;
                this.drawPanel(g, 2, screenHeight - 46, screenWidth - 2 * 2, 49, true);
                this.drawPanel(g, 2, screenHeight - 70, measureText(this.messageTitle, font) + offsetx + 14, 25, true);
                if (_x >= 0) {
                    g.setClip(6, screenHeight - 66, k.width, 18);
                    int alp = 0 * k.frameStep;
                    if (alp >= k.images.length) alp = k.images.length - 1;
                    drawImageAt(g, k.images[alp], 6, screenHeight - 66);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                drawOutlinedText(g, this.messageTitle, 8 + offsetx + 3, screenHeight - 67, whiteColor, 0);
                int wi = 0;
                // At most two message lines are shown, starting at messageIndex.
                for (int i = this.messageIndex; i < messageLines.length; i++) {
                    drawOutlinedText(g, messageLines[i], 10 - 1, screenHeight - 57 + 17 + (i - this.messageIndex) * 18, 0, whiteColor);
                    if (++wi >= 2) break;
                }
                drawImageAt(g, adIcon, screenWidth / 2, screenHeight - 12 + this.animFrame);
                screenHeight = h;
                break;
            }

            case 14:
            case 37:
                if (this.endMenu != null) {
                    this.endMenu.draw(g);
                    // From phase 3 on, the selected entity's label and a row of icons appear over
                    // the menu, with a panel behind the current slot.
                    if (endMenu.phase >= 3) {
                        int _x = endMenu.menuX;
                        int _y = endMenu.menuY;
                        String tt = ((Actor) activeEntities.elementAt(currentSlot)).label;
                        drawPanel(g, _x, _y - 25, font.stringWidth(tt) + 4, 24, true);
                        drawOutlinedText(g, tt, _x + 2, _y - 22, redColor, whiteColor);
                        for (int i = 0; i < armImages[1].length; i++) {
                            if (i == currentSlot) {
                                this.drawPanel(g, endMenu.menuX + (i) * (armImages[1][i].getWidth() + 2) + 3, endMenu.menuY + 3, armImages[1][i].getWidth() + 4, armImages[1][i].getHeight() + 4, false);
                            }
                            drawImageAt(g, armImages[1][i], endMenu.menuX + (i) * (armImages[1][i].getWidth() + 2) + 5, endMenu.menuY + 5);
                        }
                    }
                }

                if (this.dialogScreen != null) {
                    // conditionMet blanks the screen behind the dialog.
                    if (conditionMet) {
                        g.setColor(0);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // The dialog draws when dialogLines has content while cachedIndex is 0, and
                    // always once cachedIndex is above 0.
                    if (cachedIndex == 0 && dialogLines.length > 0 || cachedIndex > 0) {
                        this.dialogScreen.draw(g);
                        if (this.limitTicks <= 0 && (this.dialogScreen.phase > 2)) {
                            drawImageAt(g, adIcon, this.dialogScreen.menuX + this.dialogScreen.getWidth() - 10, this.dialogScreen.menuY + this.dialogScreen.getHeight() - 18 + (this.animTick % 3));
                        }
                    }
                }
                break;

            case 18:
                if (dialogPanel != null) {
                    dialogPanel.draw(g);
                }
                break;

            case 19:
            case 23:
            case 32:
            case 38:
                if ((gameMode == 19 || gameMode == 32 || gameMode == 38 || (menuState == 19 && (gameMode == 23 || gameMode == 22)))) {
                    drawShakenImage(g);
                    g.setColor(redColor);
                    paint2(g);
                    if (gameOver) {
                        if (deathMenu != null) deathMenu.draw(g);
                    }
                    if (actionMenu != null) actionMenu.draw(g);
                    if (endMenu != null) this.endMenu.draw(g);
                    if (this.bagDetailMenu != null) {
                        if (frame <= 1) {
                            frame++;
                        } else {
                            drawInfoMenu(g);
                        }
                    }
                    if (dialogScreen != null) {
                        dialogScreen.draw(g);
                        // The dialog closes once dialogIndex, raised by frameDelay each paint,
                        // reaches limitTicks. With 4500 and 50 per paint that takes 90 paints.
                        // Closing resets the menu that belongs to the mode saved in menuState.
                        dialogIndex += frameDelay;
                        if (dialogIndex >= limitTicks) {
                            dialogIndex = 0;
                            dialogScreen = null;
                            System.gc();
                            if ((menuState == 19) && actionMenu != null) {
                                actionMenu.reset();
                            }
                            if ((menuState == 32) && endMenu != null) {
                                endMenu.reset();
                            }
                        }
                    }
                    if (this.confirmMenu != null) {
                        confirmMenu.draw(g);
                    }
                }
                break;

            case 20: {
                // The first two paints show only a small centred panel and leave this switch.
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
                // panelY moves up 10 for this panel only and is restored after the digits.
                panelY -= 10;
                this.drawPanel(g, panelX, panelY, 128, 128, true);
                for (int i = 0; i < armImages[1].length; i++) {
                    if (i == currentSlot) {
                        this.drawPanel(g, panelX + 7 + i * 18 - 2, panelY + 7 - 2, armImages[1][i].getWidth() + 4, armImages[1][i].getHeight() + 4, false);
                    }
                    drawImageAt(g, armImages[1][i], panelX + 7 + i * 18, panelY + 7);
                }

                drawImageAt(g, frames[1], panelX + 7, panelY + 28);
                drawImageAt(g, frames[2], panelX + 7, panelY + 40);
                drawOutlinedText(g, ((Actor) activeEntities.elementAt(currentSlot)).label, panelX + 70, panelY + 5,
                        redColor, whiteColor);
                drawImageAt(g, frames[3], panelX + 60, panelY + 23);
                battleMenu.draw(g);
                drawDigits(g, numberImage, gold + "", panelX + 23, panelY + 28, 6, _c);
                // The stat rows index 3-entry arrays by the selected entity's kind, so kind must
                // be 0 to 2.
                int k_id = ((Actor) activeEntities.elementAt(currentSlot)).kind;
                drawDigits(g, numberImage, gemCounts[k_id] + "", panelX + 29, panelY + 42, 6, _c);
                drawDigits(g, numberImage, exp[k_id] + "", panelX + 29, panelY + 42 + 12, 6, _c);
                drawDigits(g, numberImage, baseDamages[k_id] + "", panelX + 29, panelY + 42 + 24, 6, _c);
                drawDigits(g, numberImage, attackPowers[k_id] + "", panelX + 29, panelY + 42 + 36, 6, _c);
                drawDigits(g, numberImage, chargeRate[k_id] + "", panelX + 29, panelY + 42 + 48, 6, _c);
                drawDigits(g, numberImage, currentCounts[k_id] + "/" + maxHp[k_id], panelX + 29, panelY + 42 + 60, 6, _c);
                drawDigits(g, numberImage, currentCharge[k_id] + "/" + defenseBonus[k_id], panelX + 29, panelY + 42 + 72, 6, _c);
                panelY = savedPanelY;
                if (statBox != null) {
                    statBox.draw(g);
                }
                // subIndex 25 drops the stat box and clears messageShown.
                if (subIndex == 25) {
                    if (statBox != null) {
                        statBox = null;
                        System.gc();
                    }
                    messageShown = false;
                }
                break;
            }

            case 75:
                this.infoMenu.draw(g);
                if (frame <= 1) frame++;
                break;

            default:
                break;
        }
        switch (gameMode) {
            case 10: {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (bufferImage == null) {
                    g.setColor(whiteColor);
                    g.drawString("正在加载...", 5, 5, 20);
                    break;
                }
                // Text is drawn into bufferImage and then copied to the screen, so bufferImage
                // must be a mutable image; getGraphics on an immutable one throws.
                Graphics dg = bufferImage.getGraphics();
                if (loadDone) {
                    // labelOffsets[itemCount - 1] counts revealed characters of the current text,
                    // laid out 8 per row. entityHeight is the row and textCol the column.
                    // itemCount is 1-based. The bound check keeps the substring calls below inside
                    // the string.
                    if (labelNames != null && itemCount <= labelNames.length && labelNames[itemCount - 1] != null && labelOffsets[itemCount - 1] < labelNames[itemCount - 1].length()) {
                        this.entityHeight = labelOffsets[itemCount - 1] / 8;
                        this.textCol = labelOffsets[itemCount - 1] % 8;
                        // Once the text is past row 4 and a new row begins, the reveal holds for 7
                        // paints showing the last buffer. It then scrolls up one row by raising
                        // selectOffset.
                        if (this.entityHeight > 4 && this.textCol == 0) {
                            if (textPause < 7) {
                                textPause++;
                                this.animTick = 0;
                                g.drawImage(bufferImage, 0, 0, 0x14);
                                break;
                            } else {
                                textPause = 0;
                                selectOffset++;
                            }
                        }
                        dg.setColor(0);
                        dg.fillRect(0, 0, screenWidth, screenHeight);
                        if (backdropImage != null) {
                            dg.drawImage(this.backdropImage, (screenWidth - this.backdropImage.getWidth()) / 2, 20, 0x14);
                        }

                        dg.setColor(redColor);
                        dg.setFont(font);
                        dg.setClip(0, 90, screenWidth, screenHeight - 90);
                        this.entityHeight = labelOffsets[itemCount - 1] / 8;
                        this.textCol = labelOffsets[itemCount - 1] % 8;
                        if (entityHeight >= 0 && textCol >= 0) {
                            // Rows before entityHeight are complete, so each takes exactly 8
                            // characters, and the current row takes textCol + 1. An offset of 19
                            // gives row 2, column 3: rows 0 and 1 are full and row 2 shows
                            // characters 16 to 19.
                            for (int i = selectOffset; i <= entityHeight - 1; i++) {
                                drawOutlinedText(dg, "" + labelNames[itemCount - 1].substring(i * 8, (i * 8) + 8), 20, 90 + (i - selectOffset) * 21, 0x96, whiteColor);
                            }
                            drawOutlinedText(dg, "" + labelNames[itemCount - 1].substring(entityHeight * 8, (entityHeight * 8) + 1 + this.textCol), 20, 90 + (entityHeight - selectOffset) * 21, 0x96, whiteColor);
                        }
                        this.animTick = 0;
                        // One more character is revealed per paint.
                        labelOffsets[itemCount - 1]++;
                    }
                    if (bufferImage != null) {
                        g.drawImage(bufferImage, 0, 0, 0x14);
                        if (itemCount <= labelNames.length && labelOffsets[itemCount - 1] < labelNames[itemCount - 1].length() - 1) {
                            for (int i = 0; i < 2; i++) {
                                if (i == 1) {
                                    int zt = 0;
                                    if (this.entityHeight > 0) {
                                        zt = this.entityHeight * 8;
                                    }
                                    drawOutlinedText(dg, "" + labelNames[itemCount - 1].substring(zt, (this.entityHeight * 8) + 1 + this.textCol), 20, 90 + (this.entityHeight - selectOffset) * 21, 0x96, whiteColor);
                                }
                            }
                        }
                    }
                    if (labelOffsets[itemCount - 1] >= labelNames[itemCount - 1].length()) {
                        // animTick 10 marks the whole text as revealed.
                        this.animTick = 10;
                    }
                }
                break;
            }

            case 101: {
                g.drawImage(maIcon, 0, 0, 0x14);
                g.drawImage(buttonImage, 0, 0, 0x14);
                String ss = activeScreen.items[activeScreen.getSelectedIndex()];
                int textWidth = measureText(ss, font);
                int xr = (screenWidth - textWidth) / 2;
                // The two markers bob by animTick % 3 in opposite directions on each side of the
                // text; the right one is mirrored.
                drawImageAt(g, alIcon, xr - 10 + this.animTick % 3, 0x5d);
                drawImageAnchored(g, alIcon, xr + 5 - this.animTick % 3 + textWidth, 0x5d, FLIP_X);
                // The noneIndex entry shows a fixed message in yellow instead of its item text.
                if (activeScreen.getSelectedIndex() == activeScreen.noneIndex) {
                    drawOutlinedText(g, "没有存档", xr, 90, 0, yellowColor);
                    break;
                }
                drawOutlinedText(g, ss, xr, 90, 0, whiteColor);
                break;
            }

            case 102:
                g.drawImage(maIcon, 0, 0, 0x14);
                g.drawImage(endImage, (screenWidth - endImage.getWidth()) / 2, 15, 0x14);
                helpBox.draw(g);
                break;

            default:
                break;
        }
    }
}
